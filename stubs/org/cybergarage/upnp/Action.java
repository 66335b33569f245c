/*
 * Stand-in for CyberLink UPnP's Action: collects argument values and posts them as a SOAP control
 * request to the service's control URL.
 */
package org.cybergarage.upnp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Action {

    private static final Pattern ERROR_DESCRIPTION = Pattern.compile("<(?:\\w+:)?errorDescription>([^<]*)<");

    private final Service service;
    private final String name;
    private final Map<String, String> arguments = new LinkedHashMap<>();
    private UPnPStatus status = new UPnPStatus("");

    Action(Service service, String name) {
        this.service = service;
        this.name = name;
    }

    public void setArgumentValue(String argName, String value) {
        // Any name is kept, in the order set; CyberLink drops names its service description lacks
        // and sends arguments in that description's order.
        arguments.put(argName, value);
    }

    public void setArgumentValue(String argName, int value) {
        setArgumentValue(argName, Integer.toString(value));
    }

    /** Returns true when the device answers HTTP 200; otherwise getStatus() says why. */
    public boolean postControlAction() {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"")
                .append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(name).append(" xmlns:u=\"").append(service.serviceType).append("\">");
        for (Map.Entry<String, String> e : arguments.entrySet()) {
            body.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                    .append("</").append(e.getKey()).append('>');
        }
        body.append("</u:").append(name).append("></s:Body></s:Envelope>");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(service.controlURL).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setRequestProperty("SOAPACTION", "\"" + service.serviceType + "#" + name + "\"");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // The response body is not read, so output arguments are never filled as CyberLink
            // fills them.
            if (code == 200) {
                status = new UPnPStatus("OK");
                return true;
            }
            // A UPnP fault carries its reason in errorDescription; else the HTTP reason is used.
            String reason = conn.getResponseMessage();
            InputStream err = conn.getErrorStream();
            if (err != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = err) {
                    in.transferTo(buf);
                }
                Matcher m = ERROR_DESCRIPTION.matcher(buf.toString("UTF-8"));
                if (m.find()) {
                    reason = m.group(1);
                }
            }
            status = new UPnPStatus("HTTP " + code + " " + reason);
        } catch (Exception e) {
            status = new UPnPStatus(e.toString());
        }
        return false;
    }

    public UPnPStatus getStatus() {
        return status;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
