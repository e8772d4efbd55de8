// Stand-in for the business's server, not its real code: HTTPS on 127.0.0.1:443 with the key in
// server.p12, answering the app's form POSTs from the customer list in musteriler.txt
// ("number|name" lines). Start it from the project root: java stubs/BusinessServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BusinessServer {
    static final int PAGE_SIZE = 3;
    static List<String> customers;

    public static void main(String[] args) throws Exception {
        customers = Files.readAllLines(Path.of("stubs/musteriler.txt"), StandardCharsets.UTF_8);
        customers.removeIf(String::isBlank);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", BusinessServer::handle);
        server.start();
        System.out.println("BusinessServer on https://127.0.0.1:443 with " + customers.size() + " customers");
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String reply;
        int status = 200;
        if (form.containsKey("syf")) {
            reply = page(Integer.parseInt(form.get("syf").trim()));
        } else if (form.containsKey("arynNO")) {
            String number = form.get("arynNO");
            System.out.println(exchange.getRequestURI().getPath() + " call " + number + " ekod=" + form.get("ekod")
                    + " tnm=" + form.get("tnm") + " sim=" + form.get("sim"));
            String name = nameOf(number);
            reply = name != null ? name : "KAYITSIZ#" + number;
        } else {
            status = 400;
            reply = "arynNO or syf expected";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Page syf of the list as "number|name[|]" entries; past the last page the end marker. */
    static String page(int syf) {
        int from = syf * PAGE_SIZE;
        if (syf < 0 || from >= customers.size()) {
            return syf + "#BITTISON#";
        }
        StringBuilder out = new StringBuilder();
        for (String line : customers.subList(from, Math.min(from + PAGE_SIZE, customers.size()))) {
            out.append(line.trim()).append("[|]");
        }
        return out.toString();
    }

    static String nameOf(String number) {
        String wanted = lastTen(number);
        for (String line : customers) {
            String[] parts = line.split("\\|", 2);
            if (parts.length == 2 && wanted.length() == 10 && lastTen(parts[0]).equals(wanted)) {
                return parts[1].trim();
            }
        }
        return null;
    }

    static String lastTen(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
