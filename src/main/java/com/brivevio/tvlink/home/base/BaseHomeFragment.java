/*
 * Base class for the home pages, each of which keeps a host listener, its attach context and an
 * animation config. onAttach stores the context and loads the config from the application object,
 * and onDestroy drops the listener. Subclasses restore and capture their view through applyState
 * and saveState. The static toJson and fromJson helpers turn a DisplayState into a JSON object and
 * back, returning null when the input is null or the JSON fails.
 */
package com.brivevio.tvlink.home.base;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.brivevio.tvlink.base.ExtendedApp;
import com.brivevio.tvlink.data.MediaItemHelper.MediaItemGroup;
import com.brivevio.tvlink.favorites.PlaylistStore.Playlist;
import com.brivevio.tvlink.home.card.NowPlayingHolder.ProgressCallback;
import com.brivevio.tvlink.hqcp.model.JsonMapper.VideoItem;
import com.brivevio.tvlink.util.ThumbnailCache.ColorScheme;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseHomeFragment extends Fragment {

    /**
     * Set from outside through setListener and cleared in onDestroy, so any call through it must
     * first check for null.
     */
    protected HomeFragmentListener listener;
    protected ExtendedApp.AnimationConfig animationConfig;
    protected Context context;

    /**
     * The host of the home pages: the pages, their cards and the pager call it.
     */
    public interface HomeFragmentListener {

        void onCloudProviderSelected(final byte provider);
        void onAction(final byte action);
        void onSeek(final int seconds);
        void onCreatePlaylist(final String name);

        void onQueueCleared();
        void onDlnaHostSelected(final String host);
        void onNext();
        void onProgressCallback(final ProgressCallback callback);
        void onFeatureSelected(final MediaItemGroup group, final int position);
        void onColorSchemeChanged(final ColorScheme scheme);

        void onPrevious();
        void onVimeoVideoSelected(final VideoItem video);
        void onFavouriteSelected(final MediaItemGroup group, final int position);

        void onQueueItemSelected(final int position);

        void onUsbDeviceSelected(final String device);
        void onYouTubeVideoSelected(final VideoItem video);
        void onPlaylistSelected(final Playlist playlist, final int position);
        void onSectionsChanged();
        void onContentChanged();
        void onPowerOff();
        void onPlayPause();

        void onFavouritesSubStateChanged(final boolean open);

        void onColorSchemeCleared();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast requires the application object to be an ExtendedApp; any other Application
        // type throws ClassCastException here.
        this.animationConfig = ((ExtendedApp)context.getApplicationContext()).loadScreenConfig(context, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destroy the page holds no host reference, so later listener calls are skipped by
        // the null checks.
        this.listener = null;
    }

    public void setListener(final HomeFragmentListener listener) {

        this.listener = listener;
    }

    public boolean handleBack() {

        // Defaults to not handling Back; pages with a sub-view override this.
        return false;
    }

    /**
     * Subclasses rebuild their view from a DisplayState; saveState produces the object that can
     * later be passed back here.
     */
    public abstract void applyState(final DisplayState state, final boolean reload);
    public abstract DisplayState saveState();

    /**
     * Plain holder for a page's view state; the JSON keys below differ from these field names.
     */
    public static class DisplayState {

        public byte displayType;
        public int referenceInt;
        public String referenceString;
        public int scrollOffset;
    }

    /**
     * Returns null for a null state or on JSONException. A null referenceString is not written,
     * because org.json's put with a null value removes the key, so fromJson reads it back as null.
     */
    public static JSONObject toJson(final DisplayState state) {

        if (state != null) {

            try {
                final JSONObject object = new JSONObject();

                object.put("displayType", state.displayType);
                object.put("referenceAsInt", state.referenceInt);
                object.put("referenceAsString", state.referenceString);

                object.put("scrollPositionOffset", state.scrollOffset);
                return object;

            } catch (final JSONException e) {}
        }

        return  null;
    }

    /**
     * Missing keys fall back to 0 or null; a malformed string gives null rather than a partly
     * filled state.
     */
    public static DisplayState fromJson(String jsonString) {

        if (jsonString != null) {

            try {
                final JSONObject object = new JSONObject(jsonString);
                final DisplayState state = new DisplayState();

                // The int is narrowed to byte, so values outside -128..127 wrap, e.g. 300 becomes
                // 44.
                state.displayType = object.has("displayType") ? (byte)object.getInt("displayType") : 0;
                state.referenceInt = object.has("referenceAsInt") ? object.getInt("referenceAsInt") : 0;
                state.referenceString = object.has("referenceAsString") ? object.getString("referenceAsString") : null;

                state.scrollOffset = object.has("scrollPositionOffset") ? object.getInt("scrollPositionOffset") : 0;

                return state;

            } catch (final JSONException e) {}
        }

        return null;
    }
}
