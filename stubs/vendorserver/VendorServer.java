/*
 * Stand-in for the vendor's servers (www.vendor.example, www.service.example, www.appserver.example),
 * which are not rebuilt here: a small HTTP server on loopback answering the paths the app calls, in the
 * app's reply form {"code", "msg", "data"}. It is a billing and licence server that never sells: every
 * premium, trial and order check answers unpaid. Point the app at it with the setting or system
 * property "vendor_server" = getBaseUrl().
 */
package vendorserver;

import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class VendorServer {
    private HttpServer http;

    /** Starts on a free loopback port. */
    public VendorServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // app config: no update offered
        reply("/tincat/v1/app/config", 200, "{\"config\":\"{\\\"version\\\":{\\\"canUpdate\\\":false}}\"}");
        reply("/tincat/v1/app/ytBlockUrlList", 200,
                "{\"urlList\":[\"doubleclick.net\",\"/pagead/\"],\"playerUrlList\":[\"/api/stats/ads\"]}");
        http.createContext("/user/v1/account/signinGoogle",
                ex -> send(ex, 200, "{\"sid\":\"" + UUID.randomUUID() + "\"}"));
        // a session is needed; with one, the answer is always: not premium
        http.createContext("/tincat/v1/account/checkPremium/", ex -> send(ex, signedIn(ex) ? 402 : 401, "{}"));
        reply("/tincat/v1/order/trial", 402, "{}");
        reply("/tincat/v1/order/price/", 200, "{\"priceList\":[{\"code\":\"month\",\"title\":\"1 Month\",\"price\":2.99,"
                + "\"discountPrice\":0},{\"code\":\"year\",\"title\":\"1 Year\",\"price\":24.99,\"discountPrice\":19.99}]}");
        http.createContext("/tincat/v1/order/create-online", ex -> send(ex, signedIn(ex) ? 200 : 401,
                "{\"orderId\":\"" + UUID.randomUUID() + "\"}"));
        http.createContext("/tincat/v1/order/checkOrder/", ex -> {
            String id = ex.getRequestURI().getPath().replaceFirst(".*/", "");
            send(ex, 200, "{\"orderId\":\"" + id + "\",\"status\":\"UNPAID\",\"payUrl\":\"" + getBaseUrl() + "/pay/" + id + "\"}");
        });
        http.createContext("/pay/", ex -> write(ex, "text/html",
                "<html><head><title>Order unpaid</title></head><body>No payment is taken here: the order stays unpaid.</body></html>"));
        reply("/player/v1/app/subtitle/account", 200, "{\"username\":\"guest\",\"password\":\"guest\"}");
        http.start();
        return this;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Lets a test answer a path its own way. */
    public void handle(String path, HttpHandler handler) {
        http.removeContext(path);
        http.createContext(path, handler);
    }

    public void stop() {
        http.stop(0);
    }

    private void reply(String path, int code, String data) {
        http.createContext(path, ex -> send(ex, code, data));
    }

    private static boolean signedIn(HttpExchange ex) {
        List<String> sid = ex.getRequestHeaders().get("Sid");
        return sid != null && !sid.get(0).isEmpty();
    }

    public static void send(HttpExchange ex, int code, String data) throws IOException {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("msg", code == 200 ? "ok" : code == 401 ? "please sign in" : "not paid");
        body.put("data", JSONObject.parseObject(data));
        write(ex, "application/json", body.toJSONString());
    }

    private static void write(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getRequestBody().readAllBytes();
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
