// Stand-in for the OpenSubtitles XML-RPC server, for runs and tests: LogIn, SearchSubtitles and the
// ZipDownloadLink files, on the loopback address at a free port. Point the app at getUrl() through the
// system property opensubtitles.url (read by the opensub4j stand-in).
package opensubtitles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public final class SubtitleServer {

    private static final class Subtitle {
        final String fileName;
        final String language;
        final byte[] content;
        final AtomicInteger downloads = new AtomicInteger();

        Subtitle(String fileName, String language, byte[] content) {
            this.fileName = fileName;
            this.language = language;
            this.content = content;
        }
    }

    private final String username;
    private final String password;
    private final HttpServer http;
    private final List<Subtitle> subtitles = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Starts at once; only this account can log in. */
    public SubtitleServer(String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/xml-rpc", this::handleRpc);
        http.createContext("/zip/", this::handleZip);
        http.start();
    }

    /** language is the three-letter code the app sends as sublanguageid, e.g. "eng". */
    public void addSubtitle(String fileName, String language, byte[] content) {
        subtitles.add(new Subtitle(fileName, language, content));
    }

    public String getUrl() {
        return baseUrl() + "/xml-rpc";
    }

    public void stop() {
        http.stop(0);
    }

    private String baseUrl() {
        InetSocketAddress address = http.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    private void handleRpc(HttpExchange exchange) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            String method = child(call, "methodName").getTextContent().trim();
            List<Object> params = new ArrayList<>();
            Element paramsElement = child(call, "params");
            if (paramsElement != null) {
                for (Element param : children(paramsElement)) {
                    params.add(decode(child(param, "value")));
                }
            }
            if (method.equals("LogIn")) {
                logIn(params, answer);
            } else if (method.equals("SearchSubtitles")) {
                search(params, answer);
            } else {
                // Other methods, such as DownloadSubtitles, which OpenSubtitles serves, get only
                // this status here.
                answer.put("status", "405 Method not allowed");
            }
        } catch (Exception e) {
            answer.put("status", "400 Bad request: " + e);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodResponse><params><param>");
        encode(answer, xml);
        xml.append("</param></params></methodResponse>");
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        send(exchange, 200, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void logIn(List<Object> params, Map<String, Object> answer) {
        // Only the first two params are read; the language and user agent that OpenSubtitles'
        // LogIn also takes are ignored.
        if (username.equals(params.get(0)) && password.equals(params.get(1))) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer.put("token", token);
            answer.put("status", "200 OK");
        } else {
            answer.put("status", "401 Unauthorized");
        }
    }

    /** Every given criterion must match: each word of query in the file name (any case), language in sublanguageid. */
    private void search(List<Object> params, Map<String, Object> answer) {
        if (!tokens.contains(params.get(0))) {
            answer.put("status", "401 Unauthorized");
            return;
        }
        List<Object> data = new ArrayList<>();
        for (Object item : (List<?>) params.get(1)) {
            Map<?, ?> criteria = (Map<?, ?>) item;
            // Only query and sublanguageid are checked: criteria such as moviehash, moviebytesize
            // or imdbid are ignored, so a hash-only search matches every stored subtitle in the
            // language, where OpenSubtitles would match on the hash.
            String query = (String) criteria.get("query");
            String languages = (String) criteria.get("sublanguageid");
            for (int id = 0; id < subtitles.size(); id++) {
                Subtitle subtitle = subtitles.get(id);
                boolean queryOk = true;
                for (String word : query == null ? new String[0] : query.toLowerCase().split("\\s+")) {
                    queryOk &= subtitle.fileName.toLowerCase().contains(word);
                }
                // The value "all", which OpenSubtitles takes for any language, is compared as a
                // plain code here and matches nothing unless a subtitle was added under it.
                boolean languageOk = languages == null || Arrays.asList(languages.split(",")).contains(subtitle.language);
                if (queryOk && languageOk) {
                    data.add(row(id, subtitle));
                }
            }
        }
        answer.put("status", "200 OK");
        answer.put("data", data);
    }

    private Map<String, Object> row(int id, Subtitle subtitle) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("IDSubtitleFile", String.valueOf(id));
        row.put("SubFileName", subtitle.fileName);
        row.put("SubLanguageID", subtitle.language);
        row.put("SubFormat", subtitle.fileName.substring(subtitle.fileName.lastIndexOf('.') + 1));
        row.put("SubSize", String.valueOf(subtitle.content.length));
        row.put("SubRating", "0.0");
        row.put("SubDownloadsCnt", String.valueOf(subtitle.downloads.get()));
        // Rows carry only these fields; OpenSubtitles also returns more, such as SubDownloadLink
        // and movie details.
        row.put("ZipDownloadLink", baseUrl() + "/zip/" + id);
        return row;
    }

    /** GET /zip/ID: a zip holding the one subtitle file under its own name. */
    private void handleZip(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/zip/".length());
        Subtitle subtitle;
        try {
            subtitle = subtitles.get(Integer.parseInt(id));
        } catch (RuntimeException e) {
            send(exchange, 404, new byte[0]);
            return;
        }
        subtitle.downloads.incrementAndGet();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(subtitle.fileName));
            zip.write(subtitle.content);
            zip.closeEntry();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        send(exchange, 200, bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        for (Element element : children(parent)) {
            if (element.getTagName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    /** XML-RPC value to String, Integer, Double, Boolean, List or Map; an untyped value is a string. */
    private static Object decode(Element value) {
        List<Element> typed = children(value);
        if (typed.isEmpty()) {
            return value.getTextContent();
        }
        Element element = typed.get(0);
        String text = element.getTextContent().trim();
        switch (element.getTagName()) {
            case "int":
            case "i4":
                return Integer.valueOf(text);
            case "double":
                return Double.valueOf(text);
            case "boolean":
                return text.equals("1");
            case "array":
                List<Object> list = new ArrayList<>();
                for (Element item : children(child(element, "data"))) {
                    list.add(decode(item));
                }
                return list;
            case "struct":
                Map<String, Object> map = new LinkedHashMap<>();
                for (Element member : children(element)) {
                    map.put(child(member, "name").getTextContent().trim(), decode(child(member, "value")));
                }
                return map;
            default:
                return element.getTextContent();
        }
    }

    /** Writes strings, lists and maps, the only kinds this server answers with. */
    private static void encode(Object value, StringBuilder xml) {
        xml.append("<value>");
        if (value instanceof Map) {
            xml.append("<struct>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                xml.append("<member><name>").append(entry.getKey()).append("</name>");
                encode(entry.getValue(), xml);
                xml.append("</member>");
            }
            xml.append("</struct>");
        } else if (value instanceof List) {
            xml.append("<array><data>");
            for (Object item : (List<?>) value) {
                encode(item, xml);
            }
            xml.append("</data></array>");
        } else {
            String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            xml.append("<string>").append(text).append("</string>");
        }
        xml.append("</value>");
    }
}
