// Stand-in for the server's release desk: action 0x2002 answers the release last published here (version
// code, url, md5), and the APK file itself is served over HTTP on 127.0.0.1.
package gateway;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class ReleaseDesk {

    private static HttpServer server;

    /** Action 0x2002: the published release, or no version at all when none is published. */
    public static JSONObject version(Gateway gateway, JSONObject request) {
        JSONObject release = gateway.issued("release").get("latest");
        JSONObject answer = new JSONObject();
        answer.put("code", "1");
        if (release != null) {
            for (String key : new String[]{"vercode", "md5", "url", "forceDownload"}) {
                answer.put(key, release.getString(key));
            }
        }
        return answer;
    }

    /** Publishes the file as release vercode: served at the returned record's url, md5 computed from it now. */
    public static synchronized JSONObject publish(String vercode, File apk) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()));
        JSONObject release = new JSONObject();
        release.put("vercode", vercode);
        release.put("md5", Gateway.hex(digest));
        release.put("url", "http://127.0.0.1:" + server().getAddress().getPort() + "/authclient_" + vercode + ".apk");
        release.put("forceDownload", "false");
        release.put("file", apk.getAbsolutePath());
        Gateway.getInstance().issued("release").put("latest", release);
        return release;
    }

    private static HttpServer server() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ReleaseDesk::serve);
            server.start();
        }
        return server;
    }

    private static void serve(HttpExchange exchange) throws java.io.IOException {
        JSONObject release = Gateway.getInstance().issued("release").get("latest");
        String url = release == null ? null : release.getString("url");
        byte[] body = null;
        if (url != null && url.endsWith(exchange.getRequestURI().getPath())) {
            body = Files.readAllBytes(new File(release.getString("file")).toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
