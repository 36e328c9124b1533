/*
 * Part of the cling stand-in: the control point. It finds UPnP devices by SSDP (M-SEARCH sent to, and
 * NOTIFY heard on, 239.255.255.250:1900 over the interface it is given, or the default one), reads
 * each new device's description and its services' descriptions over HTTP into the registry, and
 * invokes actions by SOAP.
 */
package org.fourthline.cling.b;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fourthline.cling.Ssdp;
import org.fourthline.cling.Xml;
import org.fourthline.cling.c.a.e;
import org.fourthline.cling.c.c.j;
import org.fourthline.cling.c.d.l;
import org.fourthline.cling.c.d.n;
import org.fourthline.cling.e.d;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Finds devices by SSDP and invokes their actions by SOAP, all on a cached thread pool. open, run
 * first by start and again by each search, opens the two sockets at most once under the lock and
 * starts one listener per socket; b sends an ssdp:all M-SEARCH from the search socket. Listeners
 * skip messages without USN and other searches, key devices by the USN part before "::", drop them
 * on ssdp:byebye and otherwise fetch the description at LOCATION, with pending allowing one fetch
 * per UDN at a time. invoke posts the input arguments, copies each child of the reply element into
 * the output, and calls exactly one callback method. stop closes the sockets, which ends the
 * listener loops, and shuts the pool down.
 */
public final class b {

    private final d registry;
    private final String interfaceAddress;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    private MulticastSocket searchSocket;
    private MulticastSocket notifySocket;
    private boolean stopped;

    /**
     * @param interfaceAddress address of the network interface to search on (e.g. "127.0.0.1"), or
     *                         null for the default one
     */
    public b(d registry, String interfaceAddress) {
        this.registry = registry;
        this.interfaceAddress = interfaceAddress;
    }

    public void start() {
        executor.execute(new Runnable() {
            public void run() {
                open();
            }
        });
    }

    public synchronized void stop() {
        stopped = true;
        if (searchSocket != null) {
            searchSocket.close();
            notifySocket.close();
        }
        executor.shutdownNow();
    }

    /** Searches the network for all devices. */
    public void b() {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    Ssdp.send(open(), "M-SEARCH * HTTP/1.1\r\nHOST: " + Ssdp.GROUP + ":" + Ssdp.PORT
                            + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: ssdp:all\r\n\r\n", new InetSocketAddress(Ssdp.GROUP, Ssdp.PORT));
                } catch (IOException | RuntimeException e) {
                    // no network: nothing found
                }
            }
        });
    }

    /** Executes the callback's action invocation by SOAP, on a worker thread. */
    public void a(final a_2 callback) {
        executor.execute(new Runnable() {
            public void run() {
                invoke(callback);
            }
        });
    }

    /** Opens the sockets once and starts listening on them; returns the search socket. */
    private synchronized MulticastSocket open() {
        if (searchSocket == null && !stopped) {
            try {
                InetAddress address = interfaceAddress == null || interfaceAddress.isEmpty()
                        ? null : InetAddress.getByName(interfaceAddress);
                NetworkInterface networkInterface = address == null ? null : NetworkInterface.getByInetAddress(address);
                notifySocket = new MulticastSocket(Ssdp.PORT);
                searchSocket = address == null ? new MulticastSocket() : new MulticastSocket(new InetSocketAddress(address, 0));
                if (networkInterface != null) {
                    searchSocket.setNetworkInterface(networkInterface);
                }
                notifySocket.joinGroup(new InetSocketAddress(Ssdp.GROUP, Ssdp.PORT), networkInterface);
            } catch (IOException e) {
                searchSocket = null;
                return null;
            }
            listen(searchSocket);
            listen(notifySocket);
        }
        return searchSocket;
    }

    /** Reads search answers and announcements from the socket until it closes. */
    private void listen(final MulticastSocket socket) {
        executor.execute(new Runnable() {
            public void run() {
                for (DatagramPacket packet; (packet = Ssdp.receive(socket)) != null; ) {
                    Map<String, String> headers = Ssdp.headers(packet);
                    String usn = headers.get("USN");
                    if (usn == null || headers.get("").startsWith("M-SEARCH")) {
                        continue;
                    }
                    String udn = usn.split("::")[0];
                    if ("ssdp:byebye".equals(headers.get("NTS"))) {
                        registry.removeDevice(udn);
                    } else if (headers.get("LOCATION") != null) {
                        found(udn, headers.get("LOCATION"));
                    }
                }
            }
        });
    }

    /** Reads the description of a device not yet known, then adds it to the registry. */
    private void found(final String udn, final String location) {
        if (registry.contains(udn) || !pending.add(udn)) {
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(location);
                    l device = l.read(url, Xml.fetch(url));
                    for (n service : device.q()) {
                        try {
                            service.setActions(Xml.fetch(service.getDescriptionUrl()));
                        } catch (Exception e) {
                            // a service whose description can't be read offers no actions
                        }
                    }
                    registry.addDevice(device);
                } catch (Exception e) {
                    // unreadable description: the next announcement tries again
                } finally {
                    pending.remove(udn);
                }
            }
        });
    }

    private void invoke(a_2 callback) {
        e<?> invocation = callback.getInvocation();
        j response = null;
        String failure = null;
        try {
            n service = (n) invocation.getAction().getService();
            String action = invocation.getAction().a();
            String serviceType = service.f().toString();
            StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                    + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:")
                    .append(action).append(" xmlns:u=\"").append(serviceType).append("\">");
            for (Map.Entry<String, String> argument : invocation.getInput().entrySet()) {
                body.append('<').append(argument.getKey()).append('>').append(Xml.escape(argument.getValue()))
                        .append("</").append(argument.getKey()).append('>');
            }
            body.append("</u:").append(action).append("></s:Body></s:Envelope>");

            HttpURLConnection connection = (HttpURLConnection) service.getControlUrl().openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
            try {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        Element reply = Xml.child(findElement(Xml.parse(in), "Body"), "*");
                        for (Element argument : Xml.children(reply, "*")) {
                            invocation.setOutput(argument.getLocalName(), argument.getTextContent());
                        }
                    }
                } else {
                    failure = connection.getResponseMessage();
                    try (InputStream error = connection.getErrorStream()) {
                        String description = Xml.text(findElement(Xml.parse(error), "UPnPError"), "errorDescription");
                        failure = description != null ? description : failure;
                    } catch (Exception ex) {
                        // no UPnP error in the reply: the HTTP message stands
                    }
                    response = new j(status, failure);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception ex) {
            failure = ex.toString();
        }
        if (failure == null) {
            callback.a(invocation);
        } else {
            callback.a(invocation, response, failure);
        }
    }

    private static Element findElement(Document document, String name) {
        return (Element) document.getElementsByTagNameNS("*", name).item(0);
    }
}
