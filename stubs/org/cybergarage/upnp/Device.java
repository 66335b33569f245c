/*
 * Stand-in for CyberLink UPnP's Device: a device read from its description XML at the location
 * an SSDP answer gave.
 */
package org.cybergarage.upnp;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Device {

    private final String location;
    private String friendlyName;
    private String deviceType;
    private String manufacture;
    private final List<Service> services = new ArrayList<>();

    private Device(String location) {
        this.location = location;
    }

    /** Fetches and parses the description; relative control URLs resolve against URLBase or the location. */
    static Device load(String location) throws Exception {
        URLConnection conn = new URL(location).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        Element root;
        try (InputStream in = conn.getInputStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        String urlBase = child(root, "URLBase");
        URL base = new URL(urlBase.isEmpty() ? location : urlBase);
        Element dev = (Element) root.getElementsByTagName("device").item(0);
        Device device = new Device(location);
        if (dev == null) {
            return device;
        }
        device.friendlyName = child(dev, "friendlyName");
        device.deviceType = child(dev, "deviceType");
        device.manufacture = child(dev, "manufacturer");
        NodeList list = dev.getElementsByTagName("service");
        for (int i = 0; i < list.getLength(); i++) {
            Element s = (Element) list.item(i);
            device.services.add(new Service(child(s, "serviceType"), new URL(base, child(s, "controlURL")).toString()));
        }
        return device;
    }

    /** Trimmed text of the direct child element with this name, or "". */
    private static String child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    public String getLocation() {
        return location;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getManufacture() {
        return manufacture;
    }

    /** The service of this type, or null if the device has none. */
    public Service getService(String serviceType) {
        for (Service s : services) {
            if (s.serviceType.equals(serviceType)) {
                return s;
            }
        }
        return null;
    }
}
