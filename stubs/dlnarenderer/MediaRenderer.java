/*
 * Stand-in DLNA media renderer for tries and tests (not part of any library): answers SSDP M-SEARCH on
 * a loopback UDP port with the LOCATION of its own small HTTP server, which serves a MediaRenderer
 * device description with an AVTransport service and accepts SOAP control posts, recording the
 * arguments of each action it receives.
 */
package dlnarenderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MediaRenderer {

    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final int ssdpPort;
    private DatagramSocket ssdp;
    private HttpServer http;
    private volatile String lastAction;
    private final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();

    /** ssdpPort 0 picks a free port; getSsdpPort() tells which. */
    public MediaRenderer(int ssdpPort) {
        this.ssdpPort = ssdpPort;
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/description.xml", this::describe);
        http.createContext("/control/AVTransport", this::control);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
        Thread t = new Thread(this::answerSearches, "renderer-ssdp");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public String getLocation() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort()
                + "/description.xml";
    }

    /** Name of the last action posted, e.g. "Play". */
    public String getLastAction() {
        return lastAction;
    }

    /** Arguments of the last post of this action (name to value), or null if never received. */
    public Map<String, String> getArguments(String action) {
        return received.get(action);
    }

    private void answerSearches() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                ssdp.receive(packet);
                String msg = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!msg.startsWith("M-SEARCH")) {
                    continue;
                }
                // Echoes back whatever ST was asked, so every M-SEARCH gets an answer; a UPnP
                // device answers only ssdp:all or targets it actually offers.
                String st = "upnp:rootdevice";
                for (String line : msg.split("\r?\n")) {
                    if (line.regionMatches(true, 0, "ST:", 0, 3)) {
                        st = line.substring(3).trim();
                    }
                }
                String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getLocation()
                        + "\r\nSERVER: Java UPnP/1.0 MediaRenderer/1.0\r\nST: " + st
                        + "\r\nUSN: uuid:stub-renderer::" + st + "\r\n\r\n";
                byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // Closing the socket ends the loop.
            }
        }
    }

    private void describe(HttpExchange ex) throws IOException {
        // AVTransport.xml and event/AVTransport are advertised but have no context here, so the
        // HTTP server gives 404 for the service description and event subscriptions that a UPnP
        // renderer serves.
        send(ex, 200, "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>Stub Renderer</friendlyName><manufacturer>dlnarenderer</manufacturer>"
                + "<modelName>MediaRenderer</modelName><UDN>uuid:stub-renderer</UDN><serviceList><service>"
                + "<serviceType>" + AV_TRANSPORT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>AVTransport.xml</SCPDURL>"
                + "<controlURL>control/AVTransport</controlURL><eventSubURL>event/AVTransport</eventSubURL>"
                + "</service></serviceList></device></root>");
    }

    /** Takes the action from the SOAP body; answers a UPnP fault if SOAPACTION names another one. */
    private void control(HttpExchange ex) throws IOException {
        Element action;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element body = (Element) f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement()
                    .getElementsByTagNameNS(SOAP_NS, "Body").item(0);
            action = firstElement(body.getFirstChild());
        } catch (Exception e) {
            send(ex, 400, "bad request");
            return;
        }
        String name = action.getLocalName();
        String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION");
        if (soapAction == null || !soapAction.replace("\"", "").equals(AV_TRANSPORT + "#" + name)) {
            send(ex, 500, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"" + SOAP_NS + "\"><s:Body><s:Fault>"
                    + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
                    + "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>"
                    + "</s:Body></s:Envelope>");
            return;
        }
        // Any action name is accepted and only recorded: no transport state changes, and the
        // response carries no output arguments, which a UPnP renderer returns for actions such as
        // GetTransportInfo.
        Map<String, String> args = new LinkedHashMap<>();
        for (Element a = firstElement(action.getFirstChild()); a != null; a = firstElement(a.getNextSibling())) {
            args.put(a.getLocalName(), a.getTextContent());
        }
        received.put(name, args);
        lastAction = name;
        send(ex, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"" + SOAP_NS + "\"><s:Body><u:" + name
                + "Response xmlns:u=\"" + AV_TRANSPORT + "\"/></s:Body></s:Envelope>");
    }

    private static Element firstElement(Node n) {
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
