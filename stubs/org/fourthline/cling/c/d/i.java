/*
 * Part of the cling stand-in: a device's model details.
 */
package org.fourthline.cling.c.d;

public final class i {

    private final String modelName;

    public i(String modelName) {
        this.modelName = modelName;
    }

    public String a() {
        return modelName;
    }
}
