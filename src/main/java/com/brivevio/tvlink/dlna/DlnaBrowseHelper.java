package com.brivevio.tvlink.dlna;

import com.brivevio.tvlink.files.BaseFileBrowser;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.fourthline.cling.c.a.e;
import org.fourthline.cling.c.d.d;
import org.fourthline.cling.c.d.f;
import org.fourthline.cling.c.d.l;
import org.fourthline.cling.c.d.m;
import org.fourthline.cling.c.d.n;
import org.fourthline.cling.c.d.o;
import org.fourthline.cling.c.h.ae;
import org.fourthline.cling.c.h.ag;
import org.fourthline.cling.f.b.b.g;
import org.fourthline.cling.f.b.b.h;
import org.fourthline.cling.f.b.b.i;
import org.fourthline.cling.f.b.b_2;

/**
 * helper class that provides media browsing functionality via DLNA
 */
public final class DlnaBrowseHelper {

    /**
     * callback used when a new device has been added or removed
     */
    public static abstract class DeviceCallback {

        // device added to network list
        public abstract void onDeviceAdded(final l device);

        // device removed from network list
        public abstract void onDeviceRemoved(final l device);

        /**
         * detects the type of input device
         * @return 2 for a media server, 1 for a Samsung remote control device, 0 otherwise
         */
        public static byte detectDeviceType(l device) {

            // Returns 0 for a null device or one whose type lacks either part. A media-server
            // match is checked first, so the Samsung service scan only runs for other devices.
            byte type = 0;

            if (device != null) {

                final n[] services = device.q();
                org.fourthline.cling.c.h.l deviceType = device.c();

                // make sure we have the minimum required data for detection
                if (deviceType != null && deviceType.a() != null && deviceType.b() != null) {

                    // The domain and type compare ignoring case. This branch falls through to the
                    // final return with 2, while a Samsung match returns 1 at once.
                    if (deviceType.a().equalsIgnoreCase("schemas-upnp-org") && deviceType.b().equalsIgnoreCase("MediaServer")) {

                        type = 2;
                    } else {

                        // check services
                        for (o service : services) {
                            // A null service, or one with no type, is skipped; the scan goes on to
                            // the next.
                            if (service != null && service.f() != null) {

                                String namespace = service.f().a();

                                // This namespace check is exact and case-sensitive, unlike the
                                // device-type check above.
                                if (namespace != null && namespace.equals("samsung.com") && service.e() != null) {

                                    String id = service.e().b();

                                    // Either service id is enough, and the first match ends the
                                    // scan with 1.
                                    if (id != null && (id.equals("TestRCRService") || id.equals("MultiScreenService"))) {

                                        return 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return type;
        }
    }

    /**
     * Class representing device information
     */
    public static class DeviceInfo {
        public String id;
        public String name;
        public String iconUrl;
    }

    /**
     * listener that passes registry callbacks to an external callback
     */
    public static class DeviceListener extends org.fourthline.cling.e.a_2 {
        public org.fourthline.cling.android.c registry;
        public final DlnaBrowseHelper.DeviceCallback callback;

        public DeviceListener(DlnaBrowseHelper.DeviceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void a(org.fourthline.cling.e.d upnp, l device) {
            // Every added device is forwarded unfiltered, including those detectDeviceType rates
            // 0, so the callback must do its own filtering.
            this.callback.onDeviceAdded(device);
        }

        @Override
        public void b(org.fourthline.cling.e.d upnp, l device) {
            this.callback.onDeviceRemoved(device);
        }
    }

    /**
     * converts an l device to a more accessible DeviceInfo class
     * @param ldevice device to extract data from
     * @return new DeviceInfo, or null if the device lacks the required data
     */
    public static DeviceInfo toDeviceInfo(final l ldevice) {

        // Id and name are required, or the result is null. The icon is optional, and iconUrl stays
        // null when any step toward it is missing.
        if (ldevice != null) {

            DeviceInfo device = new DeviceInfo();
            m meta = (m) ldevice.a();
            d description = ldevice.d();

            if (meta != null && description != null) {

                ae udn = meta.a();
                if (udn != null) {

                    String name = description.b();
                    // The id is the string form of the udn, which is what callers receive as
                    // DeviceInfo.id.
                    String id = udn.toString();

                    if (name != null && id != null) {

                        device.id = id;
                        device.name = name;

                        // Only the first listed icon is used, even when the device offers several.
                        f[] icons = ldevice.e();
                        if (icons != null && icons.length > 0 && icons[0] != null) {

                            URI iconPathUri = icons[0].e();
                            if (iconPathUri != null) {

                                URL iconUrl = ldevice.a(iconPathUri);
                                if (iconUrl != null) {

                                    String url = iconUrl.toString();
                                    if (url != null) {

                                        device.iconUrl = url;
                                    }
                                }
                            }
                        }

                        return device;
                    }
                }
            }
        }

        return null;
    }

    /**
     * locate the browse action of the content directory service
     * @param ldevice device to parse
     * @return the browse action, or null if none was found
     */
    private static org.fourthline.cling.c.d.a_2<n> findBrowseAction(final l ldevice)
    {
        n[] services = ldevice.q();
        for (n service : services) {

            // The service type compares ignoring case. The first ContentDirectory service that has
            // a browse action wins.
            if (service.e().b().equalsIgnoreCase("ContentDirectory")) {

                org.fourthline.cling.c.d.a_2<n>[] actions = service.h();

                if (actions.length > 0) {

                    // locate a browse option
                    for (org.fourthline.cling.c.d.a_2<n> svc : actions) {

                        String name = svc.a();

                        // Matching ignores case, so "Browse" also matches; the first match ends
                        // the search.
                        if (name.equalsIgnoreCase("browse")) {

                            return service.a(name);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * builds the browse action invocation
     * @param ldevice device to parse
     * @param contentId folder or item id to retrieve information about
     * @param browseFlag flag for browsing (basic or metadata)
     * @param filterStr filter
     * @param startIndex start index
     * @param requestCount request count
     * @param sortStr sort string
     * @return the invocation, or null if the device has no browse action
     */
    private static e<n> buildBrowseAction(l ldevice, String contentId, String browseFlag, String filterStr
            , int startIndex, int requestCount, String sortStr) {

        final org.fourthline.cling.c.d.a_2<n> action = findBrowseAction(ldevice);

        // Stays null when the device has no browse action, and callers must check for that before
        // invoking.
        e<n> callback = null;

        if (action != null) {

            callback = new e<>(action);

            // setup indices
            ag i_start = new ag(startIndex);
            ag i_requestCt = new ag(requestCount);

            // sanitize input data
            if (filterStr == null || filterStr.equals("")) {

                // In ContentDirectory "*" asks for all properties, so a missing filter returns
                // full metadata rather than sending an empty filter.
                filterStr = "*";
            }

            // sanitize input data
            if (contentId == null || contentId.equals("")) {

                // "0" is the ContentDirectory root container, so a null or empty id browses from
                // the top.
                contentId = "0";
            }

            // browse arguments
            callback.a("ObjectID", contentId);
            // browseFlag and sortStr are passed as given, with none of the defaulting applied to
            // the filter and id.
            callback.a("BrowseFlag", browseFlag);
            callback.a("Filter", filterStr);
            callback.a("StartingIndex", i_start);
            callback.a("RequestedCount", i_requestCt);
            callback.a("SortCriteria", sortStr);
        }

        return callback;
    }

    /**
     * creates a browse invocation for the device
     * @param ldevice device
     * @param contentId ID
     * @param browseFlag flag
     * @param filterStr filter
     * @return the invocation, or null if the device has no browse action
     */
    public static e<n> createBrowseAction(l ldevice, String contentId, String browseFlag, String filterStr) {

        // Starts at 0 with a requested count of 0, which ContentDirectory treats as "return all
        // entries". The empty sort string leaves ordering to the server.
        return buildBrowseAction(ldevice, contentId, browseFlag, filterStr, 0, 0, "");
    }

    /**
     * parses string representation of duration into an integer
     * @param str string version
     * @return int value
     */
    private static int parseDuration(String str) {
        // Result is whole seconds. Null, empty, colon-free or malformed input gives 0. Example:
        // "1:02:03.500" loses the fraction, then 3 + 2*60 + 1*3600 = 3723; "4:05" gives 5 + 4*60 =
        // 245.
        int length = 0;
        try {
            if (str != null && str.length() > 0) {
                if (str.contains(".")) {
                    String[] split = str.split("\\.");
                    str = split[0];
                }
                if (str.contains(":")) {
                    String[] split = str.split(":");
                    // Three parts read as h:m:s. Any other count reads the first two as m:s and
                    // ignores the rest, and a lone part throws and leaves 0.
                    if (split.length == 3) {
                        int seconds = Integer.parseInt(split[2]);
                        int mins = Integer.parseInt(split[1]);
                        int hrs = Integer.parseInt(split[0]);
                        length = (seconds + (mins * 60) + ((hrs * 60) * 60));
                    } else {
                        int seconds = Integer.parseInt(split[1]);
                        int mins = Integer.parseInt(split[0]);
                        length = (seconds + (mins * 60));
                    }
                }
            }
        } catch (Exception e) {
        }
        return length;
    }

    /**
     * Parses supported containers and items into file entries
     * @return supported entries, or null on failure
     */
    public static BaseFileBrowser.FileEntry[] parseItems(String dir) {

        // Stays null, not empty, when the whole document fails to parse. An empty array means the
        // parse succeeded but nothing was kept.
        BaseFileBrowser.FileEntry[] entries = null;

        try {

            ArrayList<BaseFileBrowser.FileEntry> items = new ArrayList<>();

            // first, convert the data from the device
            b_2 service = (new org.fourthline.cling.f.a.a_2()).a(dir);

            // next, we need to parse the client response
            for (org.fourthline.cling.f.b.a.b container : service.a()) {

                // create directory object
                BaseFileBrowser.FileEntry item = new BaseFileBrowser.FileEntry();
                // Containers are always kept, come before items, and use type 0.
                item.key = container.a();
                item.name = container.c();
                item.isFolder = true;

                if (container.a(org.fourthline.cling.f.b.c.b.d.c_2.class)) {

                    item.imageUrl = ((URI) container.c(org.fourthline.cling.f.b.c.b.d.c_2.class)).toString();
                }

                item.type = 0;
                items.add(item);
            }

            // directories are complete, get some details
            for (org.fourthline.cling.f.b.b.e item : service.b()) {

                // Each item has its own try, so one bad item is dropped without losing the others.
                try {

                    BaseFileBrowser.FileEntry entry = new BaseFileBrowser.FileEntry();

                    boolean ok = false;
                    // The class checks set type to 0, 2 or 1, and artist (into album) and album (into
                    // extra) are read only for the first group, where the file browser reads them. An item matching no group is skipped.
                    if (g.k.a(item) || org.fourthline.cling.f.b.b.a_2.k.a(item)
                            || org.fourthline.cling.f.b.b.b.k.a(item) || org.fourthline.cling.f.b.b.c.l.a(item)) {

                        entry.type = 0;
                        ok = true;

                        if (item.a(org.fourthline.cling.f.b.c.b.d.d_2.class)) {

                            entry.album = (item.c(org.fourthline.cling.f.b.c.b.d.d_2.class)).toString();
                        }
                        if (item.a(org.fourthline.cling.f.b.c.b.d.b_2.class)) {

                            entry.extra = (item.c(org.fourthline.cling.f.b.c.b.d.b_2.class)).toString();
                        }
                    } else if (org.fourthline.cling.f.b.b.d.k.a(item) || i.l.a(item)) {

                        entry.type = 2;
                        ok = true;
                    } else if (org.fourthline.cling.f.b.b.m.l.a(item) || org.fourthline.cling.f.b.b.f.k.a(item)
                            || h.k.a(item) || org.fourthline.cling.f.b.b.l.k.a(item)) {

                        entry.type = 1;
                        ok = true;
                    }

                    if (ok) {

                        String info;

                        // Each non-null resource overwrites size (the duration) and location, so the
                        // last one wins.
                        for (org.fourthline.cling.f.b.i res : item.g()) {

                            if (res != null) {

                                // set the length
                                try {
                                    // Duration and resource are guarded separately, so a failure
                                    // in one still keeps the other.
                                    info = res.a();
                                    entry.size = parseDuration(info);
                                } catch (Exception e) {
                                }

                                // set the resource value
                                try {
                                    entry.location = res.b();
                                } catch (Exception e) {
                                }
                            }
                        }

                        entry.key = item.a();
                        entry.name = item.c();
                        entry.isFolder = false;

                        if (item.a(org.fourthline.cling.f.b.c.b.d.c_2.class)) {

                            entry.imageUrl = item.c(org.fourthline.cling.f.b.c.b.d.c_2.class).toString();
                        }

                        // An item with no non-empty resource is dropped even when its class
                        // matched.
                        if (entry.location != null && entry.location.length() > 0) {

                            items.add(entry);
                        }
                    }
                } catch (Exception e) {
                }
            }

            final int size = items.size();
            entries = new BaseFileBrowser.FileEntry[size];
            for (int c = 0; c < size; c++) {

                entries[c] = items.get(c);
            }

        } catch (Exception e) {
        }

        return entries;
    }
}
