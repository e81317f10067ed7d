/*
 * A small stand-in for the game's online score server, used for local runs and tests.
 * Run: java stubs/ScoreServer.java [port]   (default 8765, 0 picks a free port; binds 127.0.0.1)
 * Prints "listening on PORT" when ready. Everything is kept in memory only.
 *
 * Protocol (HTTP GET on any path, parameters URL-encoded UTF-8, answer text/plain UTF-8 lines):
 *   ?op=register&name=N&mail=M        -> "OK" (new, or same mail again) | "TAKEN" (other mail) | "ERR"
 *   ?op=score&name=N&mail=M&score=S   -> "OK\n<best>" (kept only if S beats the best) | "ERR"
 *   ?op=top[&name=N]                  -> "OK\n<rank> <best>\n" then up to ten "<score> <name>\n"
 * Order: score descending, ties by earlier submission. rank is 1-based in the whole order,
 * "0 0" when the name has no score. Names and mails: 1 to 64 chars, no control chars.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    record Entry(String name, int score, long seq) {}

    static final Map<String, String> mails = new HashMap<>();   // name -> mail
    static final Map<String, Entry> best = new HashMap<>();     // name -> best score
    static long seq;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestMethod().equals("GET")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = answer(query(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null)
            return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    // bad escape: parameter dropped
                }
            }
        }
        return q;
    }

    static boolean valid(String s) {
        return s != null && !s.isEmpty() && s.length() <= 64 && s.chars().noneMatch(c -> c < 0x20 || c == 0x7f);
    }

    static synchronized String answer(Map<String, String> q) {
        String name = q.get("name"), mail = q.get("mail");
        switch (q.getOrDefault("op", "")) {
            case "register": {
                if (!valid(name) || !valid(mail))
                    return "ERR\n";
                String held = mails.putIfAbsent(name, mail);
                return held == null || held.equalsIgnoreCase(mail) ? "OK\n" : "TAKEN\n";
            }
            case "score": {
                int score;
                try {
                    score = Integer.parseInt(q.get("score"));
                } catch (NumberFormatException e) {
                    return "ERR\n";
                }
                if (name == null || mail == null || !mail.equalsIgnoreCase(mails.get(name)) || score < 0)
                    return "ERR\n";
                Entry e = best.get(name);
                if (score > (e == null ? 0 : e.score()))
                    best.put(name, e = new Entry(name, score, ++seq));
                return "OK\n" + (e == null ? 0 : e.score()) + "\n";
            }
            case "top": {
                List<Entry> order = new ArrayList<>(best.values());
                order.sort(Comparator.comparingInt(Entry::score).reversed().thenComparingLong(Entry::seq));
                int rank = 0, own = 0;
                for (int i = 0; i < order.size(); i++)
                    if (order.get(i).name().equals(name)) {
                        rank = i + 1;
                        own = order.get(i).score();
                    }
                StringBuilder sb = new StringBuilder("OK\n").append(rank).append(' ').append(own).append('\n');
                for (Entry e : order.subList(0, Math.min(10, order.size())))
                    sb.append(e.score()).append(' ').append(e.name()).append('\n');
                return sb.toString();
            }
            default:
                return "ERR\n";
        }
    }
}
