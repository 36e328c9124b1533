package com.brivevio.tvlink.base;

import com.brivevio.tvlink.connection.protocol.NetworkUtils;
import com.brivevio.tvlink.connection.protocol.NetworkUtils.DeviceProfile;

/**
 * Registry for connections to other devices.
 */
class ConnectionRegistry {

    /**
     * The array is replaced on every add or remove and is never changed in place. getConnections
     * hands out the current array itself.
     */
    private DeviceProfile[]     connections;

    public ConnectionRegistry() {
        this.connections = new DeviceProfile[0];
    }

    /** Gets the complete registry
     * @return a list of {@link com.brivevio.tvlink.connection.protocol.NetworkUtils.DeviceProfile}
     * */
    public DeviceProfile[] getConnections() { return this.connections; }

    /** Gets the count of devices in the registry. */
    public int getCount() {
        return this.connections != null ? this.connections.length : 0;
    }

    /**
     * Returns the device profile matching the reference, or represented by the reference
     *
     * @param reference reference to retrieve
     * @return the profile in the array, or null if not found
     */
    public NetworkUtils.DeviceProfile findConnection(final String reference) {

        if (this.connections != null) {
            for (DeviceProfile profile : this.connections) {
                // Every stored profile must have a non-null reference. A null argument matches
                // nothing.
                if (profile.reference.equals(reference)) {
                    return profile;
                }
            }
        }

        return null;

    }

    /**
     * Adds a device unless one with the same reference is already registered
     *
     * @param profile profile of the device
     * @return false if a device with the same reference already exists, otherwise true. */
    public boolean addConnection(final DeviceProfile profile) {

        // The constructor and every replacement assign an array, so this branch always runs.
        if (this.connections != null) {

            final int oldSize = this.connections.length;

            // check for existing, return if found
            for (DeviceProfile existing : this.connections) {
                if (existing.reference.equals(profile.reference)) {
                    return false;
                }
            }

            // create new array and add to original
            final DeviceProfile[] temp = new DeviceProfile[oldSize + 1];
            // Grows by one, for example from 3 entries to 4, with the new profile at index 3.
            System.arraycopy(this.connections, 0, temp, 0, oldSize);

            // add new item
            temp[oldSize] = profile;
            this.connections = temp;

        }

        return true;

    }

    /**
     * Removes a device from the array, or does nothing if the reference is not found.
     */
    public void removeConnection(final String reference) {

        if (this.connections != null && this.connections.length > 0 && reference != null) {

            final int oldSize = this.connections.length;

            boolean found = false;
            for (DeviceProfile existing : this.connections) {
                if (existing.reference.equals(reference)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return;
            }

            // The one remaining entry matched, so the registry becomes empty.
            if (oldSize <= 1) {
                this.connections = new DeviceProfile[0];
                return;
            }

            try {

                // create new array without the removed device
                int pos = 0;
                // Sized for exactly one removal. addConnection rejects duplicate references, so at
                // most one entry matches: for example 4 entries become 3.
                final DeviceProfile[] temp = new DeviceProfile[oldSize - 1];

                for (DeviceProfile existing : this.connections) {
                    if (!existing.reference.equals(reference)) {
                        temp[pos] = existing;
                        pos++;
                    }
                }

                this.connections = temp;

            } catch(Exception e) { }

        }

    }

}
