/*
 * Holds a slideshow's speed, effect code, repeat flag and the image items it shows.
 */
package com.brivevio.tvlink.slideshow;

import com.brivevio.tvlink.gallery.GalleryLoader;

/**
 * slideshow settings and its images
 */
public class SlideshowData {
    public String speed;
    public int effect;
    public boolean repeat;
    public GalleryLoader.ImageItem[] images;
}
