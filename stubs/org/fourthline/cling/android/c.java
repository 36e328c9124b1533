/*
 * Part of the cling stand-in: the binder AndroidUpnpServiceImpl hands to the screens that bind it;
 * it gives the registry and the control point.
 */
package org.fourthline.cling.android;

import android.os.Binder;

import org.fourthline.cling.b.b;
import org.fourthline.cling.e.d;

public class c extends Binder {

    private final d registry;
    private final b controlPoint;

    public c(d registry, b controlPoint) {
        this.registry = registry;
        this.controlPoint = controlPoint;
    }

    public d a() {
        return registry;
    }

    public b b() {
        return controlPoint;
    }
}
