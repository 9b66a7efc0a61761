/*
 * Stand-in for the app's API server (its maker's, not to be had here). It serves POST /third/post on this
 * machine over HTTPS, by the form field module: ThirdService.auth checks tel and auth against
 * accounts.csv and issues a token; ThirdService.unlocklog records deviceid for a token that it issued.
 * Both host names of the app reach it through stubs/hosts; api.p12 holds its key and is the app's trust store.
 * Start from the project's folder: java stubs/server/api/ApiServer.java [port] (443 by default).
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer implements HttpHandler {
    static final String DIR = "stubs/server/api/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final List<String> unlocks = Collections.synchronizedList(new ArrayList<String>());
    private HttpsServer https;

    public static void main(String[] args) throws Exception {
        new ApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
    }

    public void start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "api.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/third/post", this);
        https.start();
    }

    public void stop() {
        https.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String module = form.getOrDefault("module", "");
        String answer;
        if (module.equals("ThirdService.auth"))
            answer = auth(form.get("tel"), form.get("auth"));
        else if (module.equals("ThirdService.unlocklog"))
            answer = unlocklog(cookie(exchange.getRequestHeaders().getFirst("Cookie"), "token"), form.get("deviceid"));
        else
            answer = "{\"state\":\"500\",\"msg\":\"未知的接口\"}";
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String auth(String tel, String password) throws IOException {
        for (String line : Files.readAllLines(Paths.get(DIR + "accounts.csv"), StandardCharsets.UTF_8)) {
            String[] account = line.split(",");
            if (!line.startsWith("#") && account.length == 4 && account[0].equals(tel) && account[1].equals(password)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, tel);
                return "{\"state\":\"000\",\"msg\":\"登录成功\",\"data\":{\"token\":\"" + token
                        + "\",\"des\":\"" + account[2] + "," + account[3] + "\"}}";
            }
        }
        return "{\"state\":\"001\",\"msg\":\"账号或密码错误\"}";
    }

    private String unlocklog(String token, String deviceid) {
        String tel = token == null ? null : tokens.get(token);
        if (tel == null)
            return "{\"state\":\"001\",\"msg\":\"登录已失效，请重新登录\"}";
        unlocks.add(tel + "," + deviceid);
        System.out.println("unlock " + tel + " " + deviceid);
        return "{\"state\":\"000\",\"msg\":\"已记录\"}";
    }

    private static String cookie(String header, String name) {
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name))
                    return kv[1];
            }
        }
        return null;
    }
}
