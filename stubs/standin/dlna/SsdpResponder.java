/*
 * Stand-in device part (for the stand-in DLNA media server and the stand-in TV): answers SSDP
 * discovery for one UPnP root device. Given the device's description and the URL it is served at, it
 * announces the device (NOTIFY ssdp:alive on start, ssdp:byebye on stop) to 239.255.255.250:1900 and
 * answers each M-SEARCH for ssdp:all, upnp:rootdevice, the UDN, the device type or one of the service
 * types, on the given network interface (127.0.0.1 on this machine).
 */
package standin.dlna;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.Ssdp;
import org.fourthline.cling.Xml;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class SsdpResponder {

    private final InetAddress iface;
    private final String location;
    private final String udn;
    private final List<String> targets = new ArrayList<>();
    private MulticastSocket socket;

    /**
     * @param iface       address of the network interface to answer on
     * @param location    URL of the device description
     * @param description the device description (UPnP device-1-0 XML)
     */
    public SsdpResponder(InetAddress iface, String location, String description) throws Exception {
        this.iface = iface;
        this.location = location;
        Element device = Xml.child(Xml.parse(description).getDocumentElement(), "device");
        udn = Xml.text(device, "UDN");
        targets.add("upnp:rootdevice");
        targets.add(udn);
        targets.add(Xml.text(device, "deviceType"));
        NodeList services = device.getElementsByTagNameNS("*", "serviceType");
        for (int i = 0; i < services.getLength(); i++) {
            targets.add(services.item(i).getTextContent().trim());
        }
    }

    public void start() throws IOException {
        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(iface);
        socket = new MulticastSocket(Ssdp.PORT);
        socket.setNetworkInterface(networkInterface);
        socket.joinGroup(new InetSocketAddress(Ssdp.GROUP, Ssdp.PORT), networkInterface);
        Thread listener = new Thread(new Runnable() {
            public void run() {
                listen();
            }
        }, "ssdp-responder");
        listener.setDaemon(true);
        listener.start();
        announce("ssdp:alive");
    }

    public void stop() {
        try {
            announce("ssdp:byebye");
        } catch (IOException e) {
            // the socket is closed below all the same
        }
        socket.close();
    }

    private void announce(String kind) throws IOException {
        for (String target : targets) {
            Ssdp.send(socket, "NOTIFY * HTTP/1.1\r\nHOST: " + Ssdp.GROUP + ":" + Ssdp.PORT
                    + "\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + location
                    + "\r\nNT: " + target + "\r\nNTS: " + kind + "\r\nSERVER: Linux/1.0 UPnP/1.0 standin/1.0\r\nUSN: " + usn(target)
                    + "\r\n\r\n", new InetSocketAddress(Ssdp.GROUP, Ssdp.PORT));
        }
    }

    private void listen() {
        for (DatagramPacket packet; (packet = Ssdp.receive(socket)) != null; ) {
            Map<String, String> headers = Ssdp.headers(packet);
            if (!headers.get("").startsWith("M-SEARCH")) {
                continue;
            }
            for (String target : targets) {
                if ("ssdp:all".equals(headers.get("ST")) || target.equals(headers.get("ST"))) {
                    try {
                        Ssdp.send(socket, "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                                + "\r\nSERVER: Linux/1.0 UPnP/1.0 standin/1.0\r\nST: " + target + "\r\nUSN: " + usn(target)
                                + "\r\n\r\n", packet.getSocketAddress());
                    } catch (IOException e) {
                        // the searcher is gone
                    }
                }
            }
        }
    }

    private String usn(String target) {
        return target.equals(udn) ? udn : udn + "::" + target;
    }
}
