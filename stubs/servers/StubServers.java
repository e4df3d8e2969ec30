/*
 * Stand-ins for the two outside servers, over https with stubs/localhost.p12: the pairing service
 * (start, poll, and POST /approve?code=USERCODE in place of the cabinet page) and a subscription
 * server answering /sub/ with base64 share links and a subscription-userinfo header.
 * Run from the project root: java stubs/servers/StubServers.java [port]
 */
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import java.net.InetSocketAddress;
import java.security.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.net.ssl.*;

/**
 * start issues a random device code and a twelve-hex-digit user code and stores a Ticket under the
 * device code in a shared map; approve finds the ticket by user code and marks it approved; poll
 * pulls the device code from the JSON body with a regex and answers invalid for unknown or expired
 * tickets, complete with a /sub/ link once approved, slow_down when polled within the interval
 * since the last poll, else pending. Every poll of a known ticket resets its last-poll time. main
 * uses port 8443 unless given one, and a 5-second interval.
 */
public final class StubServers {
    public static final String PAIR = "/api/customer/android/pair/";
    private static final Pattern DEVICE_CODE = Pattern.compile("\"deviceCode\"\\s*:\\s*\"([^\"]+)\"");
    private static final int EXPIRES_SECONDS = 300;
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final int intervalSeconds;

    private static final class Ticket {
        final String userCode;
        final long expiresAt = System.currentTimeMillis() + EXPIRES_SECONDS * 1000L;
        long lastPoll = System.currentTimeMillis();
        volatile boolean approved;

        Ticket(String userCode) {
            this.userCode = userCode;
        }
    }

    public StubServers(int port, int intervalSeconds) throws Exception {
        this.intervalSeconds = intervalSeconds;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PAIR + "start", this::start);
        server.createContext(PAIR + "poll", this::poll);
        server.createContext("/approve", this::approve);
        server.createContext("/sub/", this::subscription);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void start(HttpExchange exchange) throws IOException {
        byte[] device = new byte[32];
        random.nextBytes(device);
        String deviceCode = Base64.getUrlEncoder().withoutPadding().encodeToString(device);
        String userCode = String.format("%012X", random.nextLong() & 0xFFFFFFFFFFFFL);
        tickets.put(deviceCode, new Ticket(userCode));
        send(exchange, 200, "{\"state\":\"pending\",\"deviceCode\":\"" + deviceCode + "\",\"userCode\":\"" + userCode
            + "\",\"expiresInSeconds\":" + EXPIRES_SECONDS + ",\"intervalSeconds\":" + intervalSeconds + "}");
    }

    private void poll(HttpExchange exchange) throws IOException {
        Matcher matcher = DEVICE_CODE.matcher(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        Ticket ticket = matcher.find() ? tickets.get(matcher.group(1)) : null;
        long now = System.currentTimeMillis();
        String state;
        if (ticket == null || now > ticket.expiresAt) {
            state = "invalid\"";
        } else if (ticket.approved) {
            state = "complete\",\"subscriptionUrl\":\"https://localhost:" + port() + "/sub/" + matcher.group(1) + "\"";
        } else if (now - ticket.lastPoll < intervalSeconds * 1000L) {
            state = "slow_down\"";
        } else {
            state = "pending\"";
        }
        if (ticket != null) ticket.lastPoll = now;
        send(exchange, 200, "{\"state\":\"" + state + "}");
    }

    private void approve(HttpExchange exchange) throws IOException {
        String code = String.valueOf(exchange.getRequestURI().getQuery()).replace("code=", "");
        Ticket ticket = tickets.values().stream().filter(t -> t.userCode.equals(code)).findFirst().orElse(null);
        if (ticket != null) ticket.approved = true;
        send(exchange, ticket == null ? 404 : 200, "");
    }

    private void subscription(HttpExchange exchange) throws IOException {
        String user = UUID.randomUUID().toString();
        String links = "vless://" + user + "@localhost:" + port() + "?security=tls&type=tcp#Auto\n"
            + "trojan://" + user + "@localhost:1?security=tls#Backup%20server\n";
        exchange.getResponseHeaders().add("subscription-userinfo", "upload=1073741824; download=1073741824; total=10737418240; expire=1893456000");
        send(exchange, 200, Base64.getEncoder().encodeToString(links.getBytes(UTF_8)));
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServers servers = new StubServers(args.length > 0 ? Integer.parseInt(args[0]) : 8443, 5);
        System.out.println("Pairing base: https://localhost:" + servers.port() + PAIR);
    }
}
