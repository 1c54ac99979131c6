package scoreservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the online score service, which cannot be had here: a small HTTP server on this
 * machine. It takes the form-encoded posts of ScoreApi and ScoreSender, keeps the scores it is
 * sent, and answers as ScoreSender reads it: a code in the first three characters (0 for
 * success, positive for a failure), a space, then the message.
 *
 * Start: java -cp target/classes scoreservice.ScoreService [port], 8080 by default.
 */
public final class ScoreService implements HttpHandler {

    private static final String[] COMMON_FIELDS = {"gid", "cid", "cpw", "rxv"};

    private final HttpServer server;

    /** Names and scores, highest score first. */
    private final List<String> names = new ArrayList<String>();

    private final List<Integer> scores = new ArrayList<Integer>();

    public ScoreService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply = answer(form(read(exchange.getRequestBody()))).getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    public synchronized String answer(Map<String, String> form) {
        for (int i = 0; i < COMMON_FIELDS.length; i++) {
            if (!form.containsKey(COMMON_FIELDS[i])) {
                return reply(101, "MISSING " + COMMON_FIELDS[i]);
            }
        }
        String request = form.get("req");
        try {
            if ("scoreadd".equals(request)) {
                return add(need(form, "pid"), Integer.parseInt(need(form, "score")));
            }
            if ("scoreget".equals(request)) {
                Integer.parseInt(need(form, "vw"));
                return list(Integer.parseInt(need(form, "start")), Integer.parseInt(need(form, "end")));
            }
        } catch (IllegalArgumentException e) {
            return reply(102, e.getMessage());
        }
        return reply(103, "UNKNOWN REQUEST " + request);
    }

    private String add(String name, int score) {
        int at = 0;
        while (at < scores.size() && scores.get(at).intValue() >= score) {
            at++;
        }
        names.add(at, name);
        scores.add(at, Integer.valueOf(score));
        return reply(0, "RANK " + (at + 1));
    }

    private String list(int start, int end) {
        StringBuilder rows = new StringBuilder();
        for (int i = Math.max(start, 0); i < end && i < scores.size(); i++) {
            rows.append(names.get(i)).append(';').append(scores.get(i)).append(';');
        }
        return reply(0, rows.toString());
    }

    private static String need(Map<String, String> form, String field) {
        String value = form.get(field);
        if (value == null) {
            throw new IllegalArgumentException("MISSING " + field);
        }
        return value;
    }

    private static String reply(int code, String message) {
        return String.format("%03d %s", Integer.valueOf(code), message);
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String[] pairs = body.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                form.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "ISO-8859-1"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        return body.toString("ISO-8859-1");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new ScoreService(port).start();
        System.out.println("score service on http://localhost:" + port + "/api.php");
    }
}
