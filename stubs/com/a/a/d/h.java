/*
 * Stand-in for the OneDrive SDK 1.x (see u): the request builder of a page of a folder's items.
 */
package com.a.a.d;

import android.os.AsyncTask;

import com.a.a.b.c;
import com.a.a.c.b;

import java.util.ArrayList;
import java.util.List;

public final class h {

    private static final int PAGE_SIZE = 100;

    private final com.a.a.a.f authenticator;
    private final String id;
    private final int start;

    h(com.a.a.a.f authenticator, String id, int start) {
        this.authenticator = authenticator;
        this.id = id;
        this.start = start;
    }

    public Request a() {
        return new Request();
    }

    /** The request of the page. */
    public final class Request {

        /** Gets the page on a worker thread and tells the callback there. */
        public void a(final c<f> callback) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    DriveFolder drive = authenticator.getDrive();
                    List<p> items;
                    try {
                        if (drive == null) {
                            throw new b("unauthenticated");
                        }
                        items = drive.children(id);
                    } catch (b failure) {
                        callback.a(failure);
                        return;
                    }
                    int end = Math.min(items.size(), start + PAGE_SIZE);
                    callback.a(new f(new ArrayList<>(items.subList(Math.min(start, end), end)),
                            end < items.size() ? new h(authenticator, id, end) : null));
                }
            });
        }
    }
}
