// Replacement for the portal's price API, whose server can't be had here: a small HTTPS server that
// answers GET /api/prices/public/today with {currentPrice, maxPrice, minPrice}, computed from a day's
// 24 hourly prices in ct/kWh (one a line, from 00:00) in the file named at its start: the current
// hour's price in Europe/Vienna, and the day's minimum and maximum. It serves i.energy-app.example
// with stubs/priceapi/keystore.p12; stubs/priceapi/hosts points that name at this machine.
// Start it from the project's root: java stubs/priceapi/PriceApiServer.java stubs/priceapi/prices.txt
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PriceApiServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static HttpsServer start(Path pricesFile, int port) throws Exception {
        List<BigDecimal> prices = Files.readAllLines(pricesFile).stream()
                .map(String::trim).filter(line -> !line.isEmpty()).map(BigDecimal::new).toList();
        if (prices.size() != 24) {
            throw new IllegalArgumentException("24 hourly prices expected, found " + prices.size());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/priceapi/keystore.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/prices/public/today", exchange -> {
            int hour = ZonedDateTime.now(ZoneId.of("Europe/Vienna")).getHour();
            String json = String.format("{\"currentPrice\":%s,\"maxPrice\":%s,\"minPrice\":%s}",
                    prices.get(hour), Collections.max(prices), Collections.min(prices));
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), 443);
        System.out.println("Price API on https://i.energy-app.example/api/prices/public/today");
    }
}
