/*
 * Holds the dependencies shared by the player page fragments; the pager adapter pushes them in
 * through initialize each time it hands out or restores a fragment.
 */
package com.brivevio.tvlink.hqcp.player.fragments;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.brivevio.tvlink.hqcp.player.BaseHQCPPlayerActivity;

import java.util.concurrent.ExecutorService;

@SuppressWarnings("UnusedDeclaration")
public class PlayerBaseFragment extends Fragment {

    protected BaseHQCPPlayerActivity.PlayerControls activityCallback;
    protected ExecutorService executor;
    protected Handler handler;
    protected Context context;

    /**
     * Each call overwrites all four fields; they stay null until the first call.
     */
    public void initialize(Context ctx, BaseHQCPPlayerActivity.PlayerControls callback,
                           ExecutorService executor, Handler handler) {
        activityCallback = callback;
        context = ctx;
        this.executor = executor;
        this.handler = handler;
    }
}
