// Stand-in for the ad server, which can't be had here: a plain HTTP server on 127.0.0.1 that answers
// ad requests with ads made for each request, serves their videos and takes their tracking calls.
package adserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Answers the POST to AD_PATH with {"code":200,"data":{...}} (or {"code":400} for a body that isn't
 * JSON or has no imp.tagid), serves GET /video/TAG.mp4 and answers 200 to /track/ and /landing.
 * Every request it gets is kept.
 */
public class AdServer {
    public static final String AD_PATH = "/kwai/ad_json";
    private static final int VIDEO_SIZE = 4096;

    /** One request as it came in. */
    public static class Request {
        public final String method;
        public final String path;
        public final String tm;
        public final String sign;

        Request(String method, String path, String tm, String sign) {
            this.method = method;
            this.path = path;
            this.tm = tm;
            this.sign = sign;
        }

        @Override
        public String toString() {
            return method + " " + path + (tm == null ? "" : " tm=" + tm + " sign=" + sign);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private Integer nextCode;
    private String nextBody;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The next ad request gets this HTTP code and body instead of an ad. */
    public synchronized void setNextAnswer(int code, String body) {
        nextCode = code;
        nextBody = body;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        boolean adRequest = method.equals("POST") && path.equals(AD_PATH);
        int code = 200;
        String answer = null;
        synchronized (this) {
            requests.add(new Request(method, query == null ? path : path + "?" + query,
                    exchange.getRequestHeaders().getFirst("tm"), exchange.getRequestHeaders().getFirst("sign")));
            if (adRequest && nextCode != null) {
                code = nextCode;
                answer = nextBody;
                nextCode = null;
            }
        }
        if (answer != null) {
            send(exchange, code, answer.getBytes(StandardCharsets.UTF_8));
        } else if (adRequest) {
            send(exchange, 200, adFor(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.startsWith("/video/")) {
            send(exchange, 200, videoFor(path.substring("/video/".length())));
        } else {
            boolean tracking = method.equals("GET") && (path.startsWith("/track/") || path.equals("/landing"));
            send(exchange, tracking ? 200 : 404, new byte[0]);
        }
    }

    private String adFor(String request) {
        String tagid;
        try {
            JsonObject imp = JsonParser.parseString(request).getAsJsonObject().getAsJsonObject("imp");
            JsonElement tag = imp == null ? null : imp.get("tagid");
            tagid = tag == null || tag.isJsonNull() ? "" : tag.getAsString();
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            tagid = "";
        }
        JsonObject answer = new JsonObject();
        if (tagid.isEmpty()) {
            answer.addProperty("code", 400);
            return answer.toString();
        }
        String tag = URLEncoder.encode(tagid, StandardCharsets.UTF_8);
        String video = url("/video/" + tag + ".mp4");
        JsonObject data = new JsonObject();
        data.addProperty("xml", "<VAST version=\"3.0\"><Ad id=\"" + tag + "\"><InLine>"
                + "<AdSystem>ad server stand-in</AdSystem><AdTitle>" + tag + "</AdTitle>"
                + "<Impression><![CDATA[" + url("/track/impression?tagid=" + tag) + "]]></Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:15</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"720\" height=\"1280\">"
                + "<![CDATA[" + video + "]]></MediaFile></MediaFiles></Linear></Creative></Creatives>"
                + "</InLine></Ad></VAST>");
        data.add("MediaFiles", list(video));
        data.add("Impression", list(url("/track/impression?tagid=" + tag)));
        data.add("ClickTracking", list(url("/track/click?tagid=" + tag)));
        data.add("CustomClick", list(url("/track/custom_click?tagid=" + tag)));
        data.addProperty("ClickThrough", url("/landing?tagid=" + tag));
        data.addProperty("skip", 1);
        data.addProperty("skipmin", 5);
        answer.addProperty("code", 200);
        answer.add("data", data);
        return answer.toString();
    }

    private static JsonArray list(String url) {
        JsonArray array = new JsonArray();
        array.add(url);
        return array;
    }

    /** A few kilobytes that stand for the video of one tag. */
    private static byte[] videoFor(String name) {
        byte[] seed = ("stand-in video " + name + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] video = new byte[VIDEO_SIZE];
        for (int i = 0; i < video.length; i++) {
            video[i] = seed[i % seed.length];
        }
        return video;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
