// Stand-in for the camera registration server. Start: java stubs/RegistrationServer.java <port> <code>...
// POST /register {"pairing_code", "name", "url", "token"} takes each code once: {"camera_id", "secret"};
// unknown code 404, used 409, missing field 400, each {"error"}. GET /cameras lists the registrations.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Set<String> codes = new HashSet<>();
    private static final Set<String> used = new HashSet<>();
    private static final List<String> cameras = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        codes.addAll(List.of(args).subList(1, args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/register", RegistrationServer::register);
        server.createContext("/cameras", exchange -> {
            synchronized (RegistrationServer.class) {
                reply(exchange, 200, "[" + String.join(",", cameras) + "]");
            }
        });
        server.start();
        System.out.println("Servidor de registro en el puerto " + args[0] + ", códigos: " + codes);
    }

    private static synchronized void register(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, error("POST requerido"));
            return;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (matcher.find()) fields.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
        String code = fields.get("pairing_code");
        if (code == null || !fields.keySet().containsAll(List.of("name", "url", "token"))) {
            reply(exchange, 400, error("Faltan campos: pairing_code, name, url y token"));
        } else if (used.contains(code)) {
            reply(exchange, 409, error("Código de emparejamiento ya usado"));
        } else if (!codes.contains(code)) {
            reply(exchange, 404, error("Código de emparejamiento desconocido"));
        } else {
            used.add(code);
            int id = cameras.size() + 1;
            String secret = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            cameras.add("{\"camera_id\":" + id + ",\"name\":" + quote(fields.get("name")) + ",\"url\":" + quote(fields.get("url")) + "}");
            System.out.println("Cámara registrada: " + cameras.get(id - 1));
            reply(exchange, 200, "{\"camera_id\":" + id + ",\"secret\":\"" + secret + "\"}");
        }
    }

    private static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
