/*
 * Wraps one Dropbox file as a one-shot HTTP entity body: writeTo downloads the file at path
 * through the client straight into the request's output stream. The length is reported as unknown
 * and getContent returns null, so writeTo is the only way the data flows. It can run only once,
 * since the entity is not repeatable. The finished flag, set by writeTo or consumeContent, turns
 * isStreaming false.
 */
package com.brivevio.tvlink.http;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

/**
 * Streaming http entity whose content is a Dropbox file, written straight
 * into the output stream.
 */
class UploadEntity extends AbstractHttpEntity implements Cloneable {

	private final String path;
	private final DropboxAPI<AndroidAuthSession> client;
	private boolean finished = false;
	public UploadEntity(DropboxAPI<AndroidAuthSession> client, String path) {
		super();
		this.path = path;
		this.client = client;
	}

	public Header getContentType() {
		// The type is always empty, so no Content-Type header is ever returned.
		String contentType = "";
		if (contentType.length() > 0) {
			return new BasicHeader(HTTP.CONTENT_TYPE, contentType);
		} else {
			return null;
		}
	}

	public long getContentLength() {
		return -1;
	}

	public boolean isRepeatable() {
		return false;
	}

	public InputStream getContent() {
		return null;
	}

	public void writeTo(final OutputStream out) {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		try {
			client.getFile(path, null, out, null);
		} catch (DropboxException error) {
			/* download errors are ignored */
		}
		// Set even when the download throws, so a failed entity also stops streaming.
		finished = true;
	}

	public boolean isStreaming() {
		return !finished;
	}

	public void consumeContent() {
		finished = true;
	}

}
