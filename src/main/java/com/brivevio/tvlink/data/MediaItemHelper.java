/*
 * Stateless helpers over MediaItem. isSameItem decides whether two items refer to the same thing,
 * comparing by path, album id or catalog id according to their shared type. iconStyleFor picks
 * what to draw for an item: a thumbnail URL when one is set, otherwise album art or a colour and
 * drawable chosen by type, returned together as an IconStyle. MediaItemGroup pairs a type byte
 * with an item array.
 */
package com.brivevio.tvlink.data;

import android.content.Context;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.ExtendedApp;

public final class MediaItemHelper {

    /**
     * imagePath holds a thumbnail, album art or file path, or null. colorRes and drawableRes are 0
     * whenever a thumbnail supplies imagePath.
     */
    public static class IconStyle {

        public final String imagePath;
        public final int colorRes, drawableRes;
        /**
         * iconStyleFor sets this to 0, 1 or 2 depending on the type, and to 1 whenever a thumbnail
         * is used.
         */
        public final byte groupType;

        public IconStyle(String text, int colorRes, int drawableRes, byte groupType) {

            this.imagePath = text;
            this.colorRes = colorRes;
            this.drawableRes = drawableRes;
            this.groupType = groupType;
        }
    }

    /**
     * type is fixed at construction, but items can be replaced afterwards.
     */
    public static class MediaItemGroup {

        public final byte type;
        public MediaItem[] items;

        public MediaItemGroup(byte type, MediaItem[] items) {

            this.type = type;
            this.items = items;
        }
    }

    /**
     * False when either item or either path is null, so two items with null paths never match.
     */
    private static boolean samePath(MediaItem first, MediaItem second) {

        boolean retVal = first != null && second != null && first.path != null && second.path != null;

        if (retVal) {

            retVal = first.path.equals(second.path);
        }

        return retVal;
    }

    /**
     * Items of different types never match, and types missing from the switch, such as 16, always
     * give false. For example, two type 8 items with the same playlist id match even if their
     * titles differ.
     */
    public static boolean isSameItem(MediaItem first, MediaItem second) {

        boolean isSame = first != null && second != null && first.type == second.type;

        if (isSame) {

            switch (first.type) {

                case 0:
                case 1:
                case 2:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:

                    // determined by path
                    isSame = samePath(first, second);
                    break;
                case 3:

                    // determined by catalog album id
                    isSame = first.albumId == second.albumId;
                    break;

                case 4:
                case 5:
                case 6:

                    // determined by catalog id
                    isSame = first.id == second.id;
                    break;

                // nothing to auto match on
                default:
                    isSame = false;
            }
        }

        return isSame;
    }

    /**
     * Returns null for a null context or item. A non-empty thumbHD, then a non-empty thumb, takes
     * precedence over the type, giving group 1 with color and drawable left at 0.
     */
    public static IconStyle iconStyleFor(Context context, MediaItem item) {

        IconStyle temp;

        int color = 0, drawableHolder = 0;
        String text = null;
        byte group = 0;

        if (context != null && item != null) {

            if (item.thumbHD != null && item.thumbHD.length() > 0) {

                text = item.thumbHD;
                group = 1;

            } else if (item.thumb != null && item.thumb.length() > 0) {

                text = item.thumb;
                group = 1;

            } else {

                switch (item.type) {

                    case 0:
                        color = R.color.primary_black;
                        drawableHolder = R.drawable.video_large_inverted;
                        group = 1;
                        break;

                    case 1:
                        color = R.color.primary_black;
                        drawableHolder = R.drawable.video_albums;
                        group = 1;
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:

                        // album art when there is one, else the generic audio icon
                        text = ((ExtendedApp) context.getApplicationContext()).getAlbumArtPath(item.albumId);

                        // An empty art path is reset to null, so imagePath is never "" on this
                        // route.
                        if (text == null || text.length() == 0) {

                            text = null;
                            color = R.color.primary_blue;
                            drawableHolder = R.drawable.audio;
                        }

                        // All audio types get group 2 whether or not album art was found.
                        group = 2;
                        break;

                    case 7:
                        color = R.color.primary_red;
                        drawableHolder = R.drawable.youtube;
                        group = 1;
                        break;

                    case 8:
                        color = R.color.primary_red;
                        drawableHolder = R.drawable.youtube;
                        group = 1;
                        break;

                    case 9:
                        color = R.color.primary_red;
                        drawableHolder = R.drawable.youtube;
                        group = 1;
                        break;

                    case 10:
                        color = R.color.primary_red;
                        drawableHolder = R.drawable.youtube;
                        group = 1;
                        break;

                    case 11:
                        color = R.color.primary_red;
                        drawableHolder = R.drawable.youtube;
                        group = 1;
                        break;

                    case 12:
                        color = R.color.primary_vimeo;
                        drawableHolder = R.drawable.vimeo;
                        group = 1;
                        break;

                    case 13:
                        color = R.color.primary_vimeo;
                        drawableHolder = R.drawable.channel;
                        group = 1;
                        break;

                    case 14:
                        color = R.color.primary_vimeo;
                        drawableHolder = R.drawable.default_user_vimeo;
                        group = 1;
                        break;

                    case 15:
                        color = R.color.primary_vimeo;
                        drawableHolder = R.drawable.default_group_vimeo;
                        group = 1;
                        break;

                    // Type 17 leaves group at 0, and it uses either the path or the fallback icon,
                    // never both.
                    case 17:

                        if (item.path != null) {

                            text = item.path;

                        } else {

                            color = R.color.primary_blue;
                            drawableHolder = R.drawable.image;
                        }

                        break;

                    case 18:

                        // Unlike type 17, type 18 also sets the fallback colour and drawable when
                        // a path is present, so both can be non-empty.
                        if (item.path != null) {

                            text = item.path;
                        }

                        color = R.color.primary_blue;
                        drawableHolder = R.drawable.image;
                        group = 2;

                        break;

                    // Type 21 keeps group 0.
                    case 21:

                        color = R.color.primary_blue_grey;
                        drawableHolder = R.drawable.image;
                        break;

                    case 22:

                        color = R.color.primary_grey;
                        drawableHolder = R.drawable.network;
                        group = 1;
                        break;

                    case 23:

                        color = R.color.primary_grey;
                        drawableHolder = R.drawable.network;
                        group = 2;

                        break;

                    case 24:

                        color = R.color.primary_light_blue;
                        drawableHolder = R.drawable.cloud;
                        group = 2;

                        break;

                    case 25:

                        color = R.color.primary_white;
                        drawableHolder = R.drawable.onedrive;
                        group = 1;
                        break;

                    case 26:

                        color = R.color.primary_white;
                        drawableHolder = R.drawable.dropbox;
                        group = 1;
                        break;

                    case 27:

                        color = R.color.primary_blue_grey;
                        drawableHolder = R.drawable.usb;
                        group = 1;

                        break;

                    case 28:

                        color = R.color.primary_blue_grey;
                        drawableHolder = R.drawable.usb;
                        group = 2;
                        break;

                    case 19:

                        color = R.color.primary_amber;
                        drawableHolder = R.drawable.source_tv;
                        group = 2;
                        break;

                    case 20:
                        color = R.color.primary_amber;
                        drawableHolder = R.drawable.source_tv;
                        group = 2;
                        break;

                    // Unlisted types, including 16 and 29, get group 1 with no image, colour or
                    // drawable.
                    default:
                        group = 1;
                }
            }

            temp = new IconStyle(text, color, drawableHolder, group);

        } else {

            temp = null;
        }

        return temp;
    }

}
