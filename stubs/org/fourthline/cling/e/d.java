/*
 * Part of the cling stand-in: the registry of the devices found on the network, by UDN, and its
 * listeners, which it tells of each device added or removed (on the network thread that found it).
 */
package org.fourthline.cling.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.c.d.l;

public final class d {

    private final Map<String, l> devices = new LinkedHashMap<>();
    private final List<a_2> listeners = new CopyOnWriteArrayList<>();

    public void a(a_2 listener) {
        listeners.add(listener);
    }

    public void b(a_2 listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<l> c() {
        return new ArrayList<>(devices.values());
    }

    public synchronized Collection<org.fourthline.cling.c.d.c> d() {
        return new ArrayList<org.fourthline.cling.c.d.c>(devices.values());
    }

    public synchronized boolean contains(String udn) {
        return devices.containsKey(udn);
    }

    public void addDevice(l device) {
        synchronized (this) {
            String udn = device.a().a().toString();
            if (devices.containsKey(udn)) {
                return;
            }
            devices.put(udn, device);
        }
        for (a_2 listener : listeners) {
            listener.a(this, device);
        }
    }

    public void removeDevice(String udn) {
        l device;
        synchronized (this) {
            device = devices.remove(udn);
        }
        if (device != null) {
            for (a_2 listener : listeners) {
                listener.b(this, device);
            }
        }
    }
}
