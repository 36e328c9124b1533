/*
 * Part of the cling stand-in: a service of a device found on the network: where its description and
 * its control point are, and the actions its description lists.
 */
package org.fourthline.cling.c.d;

import java.net.URL;
import java.util.List;

import org.fourthline.cling.Xml;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class n extends o {

    private final URL descriptionUrl;
    private final URL controlUrl;
    @SuppressWarnings("unchecked")
    private a_2<n>[] actions = new a_2[0];

    public n(org.fourthline.cling.c.h.l type, org.fourthline.cling.c.h.l id, URL descriptionUrl, URL controlUrl) {
        super(type, id);
        this.descriptionUrl = descriptionUrl;
        this.controlUrl = controlUrl;
    }

    public URL getDescriptionUrl() {
        return descriptionUrl;
    }

    public URL getControlUrl() {
        return controlUrl;
    }

    /** Takes the actions from the service description (SCPD). */
    @SuppressWarnings("unchecked")
    public void setActions(Document description) {
        List<Element> list = Xml.children(Xml.child(description.getDocumentElement(), "actionList"), "action");
        a_2<n>[] read = new a_2[list.size()];
        for (int i = 0; i < read.length; i++) {
            read[i] = new a_2<>(Xml.text(list.get(i), "name"), this);
        }
        actions = read;
    }

    public a_2<n>[] h() {
        return actions;
    }

    /** The action of that name, or null. */
    public a_2<n> a(String name) {
        for (a_2<n> action : actions) {
            if (name.equals(action.a())) {
                return action;
            }
        }
        return null;
    }
}
