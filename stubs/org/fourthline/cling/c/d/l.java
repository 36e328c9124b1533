/*
 * Part of the cling stand-in: a device found on the network, read from its device description (the
 * root device's type, details and icons; the services of the root and its embedded devices).
 */
package org.fourthline.cling.c.d;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.Xml;
import org.fourthline.cling.c.h.ae;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class l extends c {

    private final m identity;
    private final URL base;
    private final org.fourthline.cling.c.h.l type;
    private final d details;
    private final f[] icons;
    private final n[] services;

    private l(m identity, URL base, org.fourthline.cling.c.h.l type, d details, f[] icons, n[] services) {
        this.identity = identity;
        this.base = base;
        this.type = type;
        this.details = details;
        this.icons = icons;
        this.services = services;
    }

    /** Reads the device from the description fetched at location. */
    public static l read(URL location, Document description) throws MalformedURLException {
        Element root = description.getDocumentElement();
        String urlBase = Xml.text(root, "URLBase");
        URL base = urlBase == null || urlBase.isEmpty() ? location : new URL(urlBase);
        Element device = Xml.child(root, "device");

        List<Element> iconList = Xml.children(Xml.child(device, "iconList"), "icon");
        f[] icons = new f[iconList.size()];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = new f(URI.create(Xml.text(iconList.get(i), "url")));
        }

        List<n> services = new ArrayList<>();
        for (Element service : elements(root, "service")) {
            services.add(new n(new org.fourthline.cling.c.h.l(Xml.text(service, "serviceType")),
                    new org.fourthline.cling.c.h.l(Xml.text(service, "serviceId")),
                    new URL(base, Xml.text(service, "SCPDURL")), new URL(base, Xml.text(service, "controlURL"))));
        }

        return new l(new m(new ae(Xml.text(device, "UDN")), location), base,
                new org.fourthline.cling.c.h.l(Xml.text(device, "deviceType")),
                new d(Xml.text(device, "friendlyName"), Xml.text(device, "serialNumber"), new i(Xml.text(device, "modelName"))),
                icons, services.toArray(new n[0]));
    }

    private static List<Element> elements(Element root, String name) {
        List<Element> found = new ArrayList<>();
        org.w3c.dom.NodeList list = root.getElementsByTagNameNS("*", name);
        for (int i = 0; i < list.getLength(); i++) {
            found.add((Element) list.item(i));
        }
        return found;
    }

    public m a() {
        return identity;
    }

    public org.fourthline.cling.c.h.l c() {
        return type;
    }

    public d d() {
        return details;
    }

    public f[] e() {
        return icons;
    }

    /** The services of this device and of its embedded devices. */
    public n[] q() {
        return services;
    }

    /** Resolves a URI of the description against the device's base URL. */
    public URL a(URI uri) {
        try {
            return new URL(base, uri.toString());
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
