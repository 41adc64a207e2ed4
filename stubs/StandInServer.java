// Stand-in server, JDK only, for the log collector that SendLogKit posts to and for the game's
// GACCT (payment-account) server; neither is rebuilt here. It answers on this machine only.
// Start: java stubs/StandInServer.java PORT DIR
//   POST /log                 prints each log of the JSON array it gets, answers 200
//   GET  /<name>              the file DIR/<name> (for SendLogKit.downloadConfigFile), or 404
//   POST /gacct/age           remembers the birth date, answers {}
//   GET  /gacct/charge_limit  {"age": whole years since that date (0 before one is given),
//                              "accept_prices": [each price asked], "reject_prices": []}
//   POST /gacct/verify        answers unpaid: {"is_error": true, "reasons": "unpaid"}
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static LocalDate birthDate;

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String answer;
            if (method.equals("POST") && path.equals("/log")) {
                for (String log : elements(body)) {
                    System.out.println("log: " + log);
                }
                answer = "";
            } else if (method.equals("POST") && path.equals("/gacct/age")) {
                birthDate = LocalDate.of(number(body, "birth_year"), number(body, "birth_month"), number(body, "birth_day"));
                answer = "{}";
            } else if (method.equals("GET") && path.equals("/gacct/charge_limit")) {
                List<String> prices = new ArrayList<>();
                String query = exchange.getRequestURI().getQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("price=")) {
                        prices.add(pair.substring("price=".length()));
                    }
                }
                int age = birthDate == null ? 0 : Period.between(birthDate, LocalDate.now()).getYears();
                answer = "{\"age\": " + age + ", \"accept_prices\": [" + String.join(", ", prices) + "], \"reject_prices\": []}";
            } else if (method.equals("POST") && path.equals("/gacct/verify")) {
                answer = "{\"is_error\": true, \"reasons\": \"unpaid\"}";
            } else {
                Path file = dir.resolve(path.substring(1)).normalize();
                if (method.equals("GET") && file.startsWith(dir) && Files.isRegularFile(file)) {
                    answer = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    answer = "not found: " + path;
                }
            }
            System.out.println(method + " " + exchange.getRequestURI() + " -> " + status + " " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("StandInServer on http://localhost:" + args[0] + "/ serving " + dir);
    }

    private static int number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\d+)").matcher(json);
        if (!m.find()) {
            throw new IllegalArgumentException("no " + key + " in " + json);
        }
        return Integer.parseInt(m.group(1));
    }

    /** The top-level elements of a JSON array, as text. */
    private static List<String> elements(String array) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (++depth == 2) {
                    start = i;
                }
            } else if (c == '}' || c == ']') {
                if (depth-- == 2) {
                    out.add(array.substring(start, i + 1));
                }
            }
        }
        return out;
    }
}
