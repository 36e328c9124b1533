package com.brivevio.tvlink.http;

import android.content.Intent;

/**
 * Listener for status codes, results and intents.
 */
public interface UploadListener {
	/**
	 * Each callback carries a numeric code; onResult also returns the caller's tag.
	 */
	void onMessage(int event, String param);
	void onState(int event);
	void onResult(int code, Object tag);
    void onIntent(Intent intent);
}
