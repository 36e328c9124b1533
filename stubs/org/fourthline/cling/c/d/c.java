/*
 * Part of the cling stand-in: a UPnP device, the type under which the registry lists its devices
 * (all of them are devices found on the network, see l).
 */
package org.fourthline.cling.c.d;

public abstract class c {
}
