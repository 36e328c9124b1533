/*
 * Part of the cling stand-in: reads a DIDL-Lite document (a ContentDirectory Browse result) into its
 * containers and items, with the properties the app reads (upnp:albumArtURI, upnp:artist,
 * upnp:album) and the items' res elements.
 */
package org.fourthline.cling.f.a;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.Xml;
import org.fourthline.cling.f.b.b.e;
import org.fourthline.cling.f.b.b_2;
import org.fourthline.cling.f.b.c;
import org.fourthline.cling.f.b.i;
import org.w3c.dom.Element;

/**
 * Unlike cling's DIDLParser, this builds only generic containers and items, keeps just three
 * properties and, of each res, only its URL and duration; all other elements and attributes are
 * dropped.
 */
public final class a_2 {

    public b_2 a(String xml) throws Exception {
        Element root = Xml.parse(xml).getDocumentElement();
        List<org.fourthline.cling.f.b.a.b> containers = new ArrayList<>();
        for (Element container : Xml.children(root, "container")) {
            containers.add(new org.fourthline.cling.f.b.a.b(container.getAttribute("id"), Xml.text(container, "title"),
                    Xml.text(container, "class"), properties(container)));
        }
        List<e> items = new ArrayList<>();
        for (Element item : Xml.children(root, "item")) {
            List<i> resources = new ArrayList<>();
            for (Element res : Xml.children(item, "res")) {
                resources.add(new i(res.getTextContent().trim(), res.hasAttribute("duration") ? res.getAttribute("duration") : null));
            }
            items.add(new e(item.getAttribute("id"), Xml.text(item, "title"), Xml.text(item, "class"),
                    properties(item), resources));
        }
        return new b_2(containers, items);
    }

    private static Map<Class<?>, Object> properties(Element object) {
        Map<Class<?>, Object> properties = new HashMap<>();
        String art = Xml.text(object, "albumArtURI");
        if (art != null) {
            properties.put(c.b.d.c_2.class, URI.create(art));
        }
        String artist = Xml.text(object, "artist");
        if (artist != null) {
            properties.put(c.b.d.d_2.class, artist);
        }
        String album = Xml.text(object, "album");
        if (album != null) {
            properties.put(c.b.d.b_2.class, album);
        }
        return properties;
    }
}
