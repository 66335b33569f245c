/*
 * Stand-in for CyberLink UPnP's ControlPoint: sends SSDP M-SEARCH over UDP, reads the LOCATION of
 * each answer, loads that device description and tells the DeviceChangeListeners. The search
 * address host:port comes from the system property "upnp.search.address" (default the SSDP
 * multicast group 239.255.255.250:1900), so runs and tests can stay on loopback.
 */
package org.cybergarage.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.upnp.device.DeviceChangeListener;

public class ControlPoint {

    private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<>();
    /** Devices found so far, by description location. */
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private volatile DatagramSocket socket;

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    /** Opens the socket the searches go out on and a thread that reads the answers. */
    public synchronized void start() throws SocketException {
        if (socket != null) {
            return;
        }
        DatagramSocket s = new DatagramSocket();
        socket = s;
        Thread t = new Thread(() -> receive(s), "ssdp-search");
        t.setDaemon(true);
        t.start();
    }

    public void search() throws IOException {
        String address = System.getProperty("upnp.search.address", "239.255.255.250:1900");
        int colon = address.lastIndexOf(':');
        String msg = "M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\n"
                + "ST: upnp:rootdevice\r\n\r\n";
        byte[] data = msg.getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(data, data.length,
                InetAddress.getByName(address.substring(0, colon)), Integer.parseInt(address.substring(colon + 1))));
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void receive(DatagramSocket s) {
        byte[] buf = new byte[4096];
        while (!s.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                s.receive(packet);
                String location = header(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8), "LOCATION");
                if (location == null || devices.containsKey(location)) {
                    continue;
                }
                Device device = Device.load(location);
                devices.put(location, device);
                for (DeviceChangeListener l : listeners) {
                    l.deviceAdded(device);
                }
            } catch (Exception e) {
                // A closed socket ends the loop; a bad answer or description is skipped.
                if (!s.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
