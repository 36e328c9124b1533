/*
 * Shows images from the device's own gallery: items come from app.getGalleryItems, each page's
 * image is loaded straight from the item's path, and selecting a page tells the remote to show it
 * by its index.
 */
package com.brivevio.tvlink.images;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivevio.tvlink.gallery.GalleryLoader.ImageItem;

import org.json.JSONObject;

public class LocalImageViewerActivity extends BaseImageViewerActivity {

    /**
     * Holds the same array that setItems hands to the base class, so loadImageAt can look up a
     * page's path by pager position.
     */
    private ImageItem[] items;

    @Override
    public void loadGalleryItems() {
        //get local gallery items
        items = app.getGalleryItems();

        //load items
        setItems(items);
    }

    /**
     * A local file needs no download, so the item's path goes straight to the pager adapter.
     */
    @Override
    public void loadImageAt(int position, ImageView imageView, ProgressBar progressBar) {
        //get path
        String imagePath = items[position].path;

        //load image
        loadImage(position, imagePath, imageView, progressBar);
    }

    @Override
    public boolean showsLoadingIndicator() {
        return false;
    }

    @Override
    public void showImageOnTv(int position) {
        //create json object
        JSONObject obj = new JSONObject();
        // Any exception, including one from put, is swallowed, and then no command is sent for
        // this page.
        try {
            obj.put("index", position);
            commandSender.sendCommandWithParams("SHOW_GALLERY_IMAGE", obj);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public boolean isRemote() {
        // Returning false makes the base class send the image set to the remote once per activity.
        return false;
    }

    @Override
    public boolean hasTransparentBars() {
        return false;
    }

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    protected boolean hasTransitions() {
        return false;
    }
}
