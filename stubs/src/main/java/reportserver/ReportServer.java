// Stand-in for the report server behind https://api.example (POST /rhine/app/sdk and
// /ocpcapi/app/log), which can't be had here. It serves one id and app key: it decodes each body's
// `data` with the app key, checks `sign`, prints what it received and answers the result code that
// the library's HttpClient reads ({"code": 0} when both check out). Told to fail, it answers
// /rhine/app/sdk with result code 500 and the HTTP status it is given (503 when started with `fail`),
// so that the library's retry and error report run.
//
// Run: mvn -q -pl stubs compile exec:java -Dexec.mainClass=reportserver.ReportServer -Dexec.args="PORT ID APP_KEY [fail]"
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReportServer {
    public static final String ACTION_PATH = "/rhine/app/sdk";
    public static final String LOG_PATH = "/ocpcapi/app/log";

    private final long id;
    private final String appKey;
    private final byte[] key;
    private volatile int failStatus;
    private HttpServer server;
    /** Each request's decoded data, with "path" added; only those whose key and sign check out. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** The path of every request that came, accepted or not. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ReportServer(long id, String appKey) throws GeneralSecurityException {
        this.id = id;
        this.appKey = appKey;
        this.key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(appKey.getBytes(StandardCharsets.UTF_8)), 16);
    }

    /** 0 answers as usual; another HTTP status, such as 503 or 200, goes with result code 500. */
    public void setFailing(int status) {
        this.failStatus = status;
    }

    /** Listens on 127.0.0.1 at the port (0 takes a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ACTION_PATH, this::handle);
        server.createContext(LOG_PATH, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        int status = 200;
        int code = 0;
        String msg = "ok";
        try {
            JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String data = body.getString("data");
            if (failStatus != 0 && ACTION_PATH.equals(path)) {
                status = failStatus;
                code = 500;
                msg = "told to fail";
            } else if (body.optLong("id") != id) {
                code = 1001;
                msg = "unknown id " + body.opt("id");
            } else if (!signOk(data, body.getString("sign"))) {
                code = 1002;
                msg = "sign does not match";
            } else {
                JSONObject decoded = decode(data);
                decoded.put("path", path);
                received.add(decoded);
                System.out.println("[report-server] " + path + " id=" + id + "\n" + decoded.toString(2));
            }
        } catch (Exception e) {
            code = 1003;
            msg = "data can't be read with the app key: " + e;
        }
        if (code != 0) {
            System.out.println("[report-server] " + path + " refused: " + msg);
        }
        byte[] answer = ("{\"code\":" + code + ",\"msg\":" + JSONObject.quote(msg) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** sign is base64 of "hash(data),base64(key),hash(hash(data) + id + appKey + base64(key))". */
    private boolean signOk(String data, String sign) throws GeneralSecurityException {
        String[] parts = new String(Base64.getDecoder().decode(sign), StandardCharsets.UTF_8).split(",");
        String encodedKey = Base64.getEncoder().encodeToString(key);
        return parts.length == 3 && parts[0].equals(md5(data)) && parts[1].equals(encodedKey)
                && parts[2].equals(md5(parts[0] + id + appKey + parts[1]));
    }

    /** data is base64 of an IV and the AES-CBC cipher text of the gzipped JSON. */
    private JSONObject decode(String data) throws Exception {
        byte[] raw = Base64.getDecoder().decode(data);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(raw, 0, 16));
        byte[] zipped = cipher.doFinal(raw, 16, raw.length - 16);
        return new JSONObject(new String(readAll(new GZIPInputStream(new ByteArrayInputStream(zipped))), StandardCharsets.UTF_8));
    }

    private static String md5(String text) throws GeneralSecurityException {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ReportServer PORT ID APP_KEY [fail]");
            System.exit(2);
        }
        ReportServer server = new ReportServer(Long.parseLong(args[1]), args[2]);
        server.setFailing(args.length > 3 && "fail".equals(args[3]) ? 503 : 0);
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("[report-server] listening on http://127.0.0.1:" + port + " for id " + args[1]);
    }
}
