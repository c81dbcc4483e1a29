/*
 * Boots a full web app on a fixed port with a small controller and checks the autoscan starter end
 * to end: the /request_mappings endpoint, the start-up POST to a fake gateway, the resource-code
 * check and the YAML reader. ports() runs before the context starts. It opens a JDK HttpServer
 * that records each batchScan call in GATEWAY_CALLS and reserves a free port for the app. All the
 * tests share one context, so the start-up scan happens once and only one test takes its queued
 * call.
 */
package com.calnelor.autoscan.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * DEFINED_PORT makes the app listen on the server.port that ports() sets, so the URLs in the tests
 * use the same number. The route ids a,b are expected to reach the gateway joined as a.b.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, classes = AutoScanStarterTest.TestApplication.class,
        properties = {"tenant.center.autoscan.enabled=true", "tenant.center.autoscan.route-ids=a,b"})
class AutoScanStarterTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** method, query and body of each call that the gateway receives */
    private static final BlockingQueue<String[]> GATEWAY_CALLS = new LinkedBlockingQueue<>();
    // Static because @DynamicPropertySource methods are static and run before any test instance
    // exists. The tests read the same value afterwards.
    private static int port;

    @Autowired
    private AutoScanRequestMappingsServlet servlet;

    @DynamicPropertySource
    static void ports(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the OS pick a free port, and the gateway URL is later read back from
        // getAddress().
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/api/global/routes/batchScan", exchange -> {
            GATEWAY_CALLS.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(),
                    StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8)});
            // A length of -1 sends status 200 with an empty response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        gateway.start();
        // The socket is closed at once so that the app can bind the port it just found.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        registry.add("server.port", () -> port);
        // The starter's local-host property gets the app port, the same value as server.port.
        registry.add("tenant.center.autoscan.local-host", () -> port);
        registry.add("tenant.center.autoscan.invoke-url", () -> "http://127.0.0.1:" + gateway.getAddress().getPort());
    }

    @Test
    void requestMappingsListsOneEntryPerPatternAndMethod() throws IOException {
        // The starter serves /request_mappings on the app's own port.
        String json = new RestTemplate().getForObject("http://127.0.0.1:" + port + "/request_mappings", String.class);
        JsonNode mappings = MAPPER.readTree(json);
        // There is one key per pattern and method pair. view() has two paths and two methods,
        // which give four keys; named() adds POST /c. any() has neither an HTTP method nor any
        // starter annotation, and it is expected to be absent.
        assertEquals(new HashSet<>(Arrays.asList("GET /a", "POST /a", "GET /b", "POST /b", "POST /c")), fieldNames(mappings));
        JsonNode view = mappings.get("POST /b");
        // requestName comes from the value of @ApiOperation here.
        assertEquals("查看示例", view.get("requestName").asText());
        // methodName is the simple class name, a dot, and the method name.
        assertEquals("TestController.view", view.get("methodName").asText());
        // The @SkipAuthorization on view() is expected to set isWithoutAuth, not isSkipAuth.
        assertTrue(view.get("isWithoutAuth").asBoolean());
        assertEquals(false, view.get("isSkipAuth").asBoolean());
        assertEquals("demo.view", view.get("resourceCodes").get(0).asText());
        JsonNode named = mappings.get("POST /c");
        // Without @ApiOperation, the name attribute of the mapping becomes requestName.
        assertEquals("cName", named.get("requestName").asText());
        assertEquals(false, named.get("isWithoutAuth").asBoolean());
        // @SkipAuthentication sets isSkipAuth.
        assertTrue(named.get("isSkipAuth").asBoolean());
        assertTrue(named.get("resourceCodes").isNull());
    }

    @Test
    void startUpScanPostsMappingsAndResourceTreeToTheGateway() throws Exception {
        // Waits up to 90 seconds for the call that the gateway handler recorded; poll returns null
        // on timeout.
        String[] call = GATEWAY_CALLS.poll(90, TimeUnit.SECONDS);
        assertNotNull(call, "no scan reached the gateway");
        assertEquals("POST", call[0]);
        // The route ids a,b arrive as a.b, followed by isServicePackage=1.
        assertTrue(call[1].contains("routeIds=a.b&isServicePackage=1"), call[1]);
        JsonNode body = MAPPER.readTree(call[2]);
        // Only key sets are compared: the sent aaMap must list the same pattern-method keys as the
        // map that the servlet builds from a null code set.
        assertEquals(fieldNames(MAPPER.readTree(MAPPER.writeValueAsString(servlet.getAuthorizationUriAuthorizationInfoMap(null)))),
                fieldNames(MAPPER.readTree(body.get("aaMap").asText())));
        // The resource tree travels as structured JSON. The first child of the first root is
        // demo.view, from resourcecode.yml.
        assertEquals("demo.view", body.at("/resourceItemList/0/children/0/resourceCode").asText());
    }

    @Test
    void unknownResourceCodeFailsTheMap() {
        // The only known code is demo, so the demo.view of view() is unknown and the build must
        // throw.
        assertThrows(RuntimeException.class, () -> servlet.getAuthorizationUriAuthorizationInfoMap(Collections.singleton("demo")));
    }

    @Test
    void readYmlResourceGivesTheCodeTreeOrNull() {
        // Reads resourcecode.yml from the test classpath.
        List<ResourceItem> items = ResourceCodeUtils.readYmlResource("resourcecode.yml");
        assertEquals(1, items.size());
        assertEquals("demo", items.get(0).getResourceCode());
        assertEquals("示例", items.get(0).getResourceName());
        ResourceItem child = items.get(0).getChildren().get(0);
        assertEquals("demo.view", child.getResourceCode());
        assertEquals("查看", child.getResourceName());
        assertTrue(child.getChildren().isEmpty());
        // A missing file yields null, not an empty list or an exception.
        assertNull(ResourceCodeUtils.readYmlResource("missing.yml"));
    }

    // Collects the field names of a JSON object into a set, so that key order does not matter in
    // the comparisons.
    private static HashSet<String> fieldNames(JsonNode node) {
        HashSet<String> names = new HashSet<>();
        node.fieldNames().forEachRemaining(names::add);
        return names;
    }

    // A minimal boot configuration with no component scan; @Import registers TestController as the
    // only controller.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(TestController.class)
    static class TestApplication {
    }

    @RestController
    static class TestController {

        @ApiOperation("查看示例")
        @ResourceInfo("demo.view")
        @SkipAuthorization
        @RequestMapping(value = {"/a", "/b"}, method = {RequestMethod.GET, RequestMethod.POST})
        public String view() {
            return "view";
        }

        @SkipAuthentication
        @PostMapping(value = "/c", name = "cName")
        public String named() {
            return "named";
        }

        @RequestMapping("/any")
        public String any() {
            return "any";
        }
    }
}
