/*
 * Stand-in for the SDK's certification server, which can't be had here. It serves the POST /certify
 * that AccountManager sends (form fields access_token, name, idcard) with {"code":N,"msg":"..."}:
 * code 0 when the token is not empty, the name is not blank and idcard is an 18-character ID number
 * whose last character is its GB 11643 check digit. Run it from the project's root:
 * java stubs/CertifyServer.java (it listens at server_url of src/main/resources/union_sdk.properties).
 */
package com.galratro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CertifyServer {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_DIGITS = "10X98765432";

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/union_sdk.properties")) {
            settings.load(in);
        }
        start(URI.create(settings.getProperty("server_url")).getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/certify", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = new HashMap<>();
                for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] pair = field.split("=", 2);
                    form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                            pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
                }
                String msg = check(form);
                byte[] reply = ("{\"code\":" + (msg == null ? 0 : 1) + ",\"msg\":\"" + (msg == null ? "认证成功" : msg) + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * The message of the first check that fails, or null when all pass.
     */
    private static String check(Map<String, String> form) {
        if (form.getOrDefault("access_token", "").isEmpty()) {
            return "登录凭证为空";
        }
        if (form.getOrDefault("name", "").trim().isEmpty()) {
            return "姓名不能为空";
        }
        String id = form.getOrDefault("idcard", "");
        if (!id.matches("\\d{17}[\\dX]")) {
            return "身份证号须为17位数字加1位数字或X";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_DIGITS.charAt(sum % 11) == id.charAt(17) ? null : "身份证号校验位不符";
    }
}
