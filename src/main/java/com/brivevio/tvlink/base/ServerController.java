/*
 * Owns two ServerHandle instances: a communication server on port 32784 and a media server on port
 * 32785, each created by its start method and configured right after creation. The other methods
 * forward calls to the matching server's handler and do nothing when that server has not started
 * or failed to start, so callers may invoke them at any time. Only the comm server receives the
 * UploadListener; the media server is created without one. A failure to create either server is
 * shown to the user as a long toast and not thrown.
 */
package com.brivevio.tvlink.base;

import android.content.Context;
import android.widget.Toast;

import com.brivevio.tvlink.camera.CameraHelper;
import com.brivevio.tvlink.gallery.GalleryLoader;
import com.brivevio.tvlink.http.ServerHandle;
import com.brivevio.tvlink.http.UploadListener;
import com.brivevio.tvlink.music.list.MediaQuery;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Keeps track of the communication and media servers and their state,
 * and forwards calls to them once they are started.
 */
class ServerController {

    private final Context context;
    private final UploadListener eventListener;
    private final String mediaRoot;
    private final String mediaDescription;
    private final String deviceName;
    private final boolean isTablet;
    private final boolean allowRemote;

    /**
     * Null until the matching start method creates it; the comm forwards test it directly, while
     * most media forwards rely on mediaStarted.
     */
    private ServerHandle commServer;
    private ServerHandle mediaServer;
    private boolean mediaStarted = false;
    private boolean commStarted = false;

    public ServerController(final Context context,
                            final UploadListener updateListener,
                            final boolean isTablet,
                            final boolean allowRemote,
                            final String deviceName,
                            final String mediaRoot,
                            final String mediaDescription) {

        this.context          = context;
        this.eventListener       = updateListener;
        this.mediaRoot        = mediaRoot;
        this.mediaDescription = mediaDescription;
        this.deviceName       = deviceName;
        this.isTablet         = isTablet;
        this.allowRemote      = allowRemote;

    }

    /**
     * Every comm forward repeats this null check, so calls made before startComm, or after it
     * failed, are dropped without effect.
     */
    public void pauseComm() {
        if (this.commServer != null && this.commServer.commHandler != null) {
            this.commServer.commHandler.pause();
        }
    }

    public void resumeComm() {
        if (this.commServer != null && this.commServer.commHandler != null) {
            this.commServer.commHandler.resume();
        }
    }

    public void addHost(final String host) {
        if (this.commServer != null && this.commServer.commHandler != null) {
            this.commServer.commHandler.addHost(host);
        }
    }

    public void updateHostState(final String host, final JSONObject state) {
        if (this.commServer != null && this.commServer.commHandler != null) {
            this.commServer.commHandler.updateHostState(host, state);
        }
    }

    public void setHostIp(final String ip) {
        if (this.commServer != null && this.commServer.commHandler != null) {
            this.commServer.commHandler.setHostIp(ip);
        }
    }

    public void queueCommand(final String command) {
        if (this.commServer != null && this.commServer.commHandler != null) {
            this.commServer.commHandler.queueCommand(command);
        }
    }

    public void startComm(final boolean requireAuthenticationCode) {

        // The flag is set before the attempt, so later calls do not retry after a failure;
        // commServer then stays null and all comm forwards become no-ops.
        if (!this.commStarted) {

            boolean serverFailed = false;
            this.commStarted = true;

            try {
                this.commServer = new ServerHandle(32784, this.eventListener, this.deviceName, "comm");
            } catch (Exception e) {
                serverFailed = true;
            }

            if (!serverFailed) {

                // set server options
                try {

                    // The inner try stops a failure in setLicensed from skipping the device type
                    // and camera settings below; the outer try swallows failures of those two.
                    try { this.commServer.commHandler.setLicensed(requireAuthenticationCode); } catch (Exception e) {}

                    // The device type string comes from the constructor's tablet flag, and the
                    // camera is enabled only when remote access was allowed.
                    this.commServer.commHandler.setDeviceType((isTablet ? "tablet" : "phone"));
                    this.commServer.commHandler.setCameraEnabled(allowRemote);

                } catch(Exception e) { }

            } else {
                Toast.makeText(this.context, "Could not start server, please restart TV Link.", Toast.LENGTH_LONG).show();
            }

        }

    }

    public void startMedia() {

        if (!this.mediaStarted) {

            final String root = this.mediaRoot;

            try {
                this.mediaServer = new ServerHandle(32785, null, this.deviceName, "media");
                // Unlike startComm, the flag is set only after construction succeeds, so a failed
                // attempt shows the toast and the next call tries again.
                this.mediaStarted = true;
            } catch(Exception e) {}

            if (this.mediaStarted) {
                this.mediaServer.mediaHandler.setContext(this.context);
                this.mediaServer.mediaHandler.setMediaRoot(root);
                this.mediaServer.mediaHandler.setMediaDescription(this.mediaDescription);
            } else {
                Toast.makeText(this.context, "Could not start server, please restart TV Link.", Toast.LENGTH_LONG).show();
            }

        }

    }

    public void sendNowPlaying(final String image) {
        // This is the only media forward that also checks mediaServer; the others rely on
        // mediaStarted, which becomes true only after mediaServer is assigned.
        if (this.mediaStarted && this.mediaServer != null) {
            this.mediaServer.mediaHandler.sendNowPlaying(image);
        }
    }

    public void sendMediaMap(final HashMap<String, String> contents) {
        if (this.mediaStarted) {
            this.mediaServer.mediaHandler.sendMediaMap(contents);
        }
    }

    public void sendDropboxSession(final DropboxAPI<AndroidAuthSession> sessionHandle) {
        if (this.mediaStarted) {
            this.mediaServer.mediaHandler.sendDropboxSession(sessionHandle);
        }
    }

    public void sendMusicLabels(final MediaQuery.CountLabel[] musicLabels) {
        if (this.mediaStarted) {
            this.mediaServer.mediaHandler.sendMusicLabels(musicLabels);
        }
    }

    public void sendMusicTracks(final MediaQuery.MediaItem[] musicItems) {
        if (this.mediaStarted) {
            this.mediaServer.mediaHandler.sendMusicTracks(musicItems);
        }
    }

    public void sendGalleryImages(final GalleryLoader.ImageItem[] imageItems) {
        if (this.mediaStarted) {
            this.mediaServer.mediaHandler.sendGalleryImages(imageItems);
        }
    }

    public void sendMediaPath(final String message) {
        if (this.mediaStarted) {
            this.mediaServer.mediaHandler.sendMediaPath(message);
        }
    }

    public int sendScene(final CameraHelper.SceneHolder sceneHolder) {

        // Returns the handler's result once started, and 0 while the media server is not running,
        // e.g. before startMedia.
        return (this.mediaStarted) ? this.mediaServer.mediaHandler.sendScene(sceneHolder) : 0;

    }

}
