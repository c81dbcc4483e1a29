/*
 * Stand-in for the tenant gateway (invoke-url), a server not to be had here. It takes the
 * batchScan calls on 127.0.0.1: POST from AutoScanApplicationContextListener, GET from
 * LengApplicationContextListener. Start: TenantGatewayStub <port>.
 */
package com.calnelor.autoscan.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TenantGatewayStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** routes registered by the scans, under the route ids they came with */
    private static final Map<String, JsonNode> ROUTES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/global/routes/batchScan", TenantGatewayStub::batchScan);
        server.start();
        System.out.println("tenant gateway stand-in on http://127.0.0.1:" + port);
    }

    private static void batchScan(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("host", query.get("host"));
        answer.put("routeIds", query.get("routeIds"));
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonNode body = MAPPER.readTree(exchange.getRequestBody());
            JsonNode aaMap = MAPPER.readTree(body.path("aaMap").asText("{}"));
            ROUTES.put(query.get("routeIds"), aaMap);
            answer.put("isServicePackage", query.get("isServicePackage"));
            answer.put("mappings", aaMap.size());
            answer.put("resourceCodes", countCodes(body.path("resourceItemList")));
        } else if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        System.out.println(exchange.getRequestMethod() + " batchScan " + answer);
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int countCodes(JsonNode items) {
        int count = 0;
        for (JsonNode item : items) {
            count += 1 + countCodes(item.path("children"));
        }
        return count;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8.name()),
                        URLDecoder.decode(value, StandardCharsets.UTF_8.name()));
            }
        }
        return values;
    }
}
