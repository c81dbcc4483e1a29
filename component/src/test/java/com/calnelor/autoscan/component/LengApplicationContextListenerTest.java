/*
 * Tests LengApplicationContextListener against a MockRestServiceServer bound to a RestTemplate
 * that the test registers as a bean, so the gateway call never leaves the JVM. The first test pins
 * the exact GET to batchScan, with this machine's address as host and the route ids URL-encoded.
 * The second test makes the gateway fail and checks that the context still starts.
 */
package com.calnelor.autoscan.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.calnelor.autoscan.TenantSsoAutoConfiguration;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

class LengApplicationContextListenerTest {

    @Test
    void refreshSendsHostAndRouteIdsToTheGatewayWithTheHostsRestTemplate() throws Exception {
        RestTemplate restTemplate = new RestTemplate();
        MockRestServiceServer gateway = MockRestServiceServer.bindTo(restTemplate).build();
        // The comma in a,b is expected to be percent-encoded as %2C, and host is the address from
        // InetAddress.getLocalHost().
        gateway.expect(requestTo("http://gateway.test/api/global/routes/batchScan?host="
                        + InetAddress.getLocalHost().getHostAddress() + "&routeIds=a%2Cb"))
                .andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess("ok", MediaType.TEXT_PLAIN));
        // The run lambda only verifies, so the request must already have been made while the
        // context was refreshing.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class, TenantSsoAutoConfiguration.class))
                .withPropertyValues("tenant.center.autoscan.route-ids=a,b", "tenant.center.autoscan.invoke-url=http://gateway.test")
                .withBean(RestTemplate.class, () -> restTemplate)
                .withUserConfiguration(LengApplicationContextListener.class)
                .run(context -> gateway.verify());
    }

    @Test
    void aGatewayErrorDoesNotStopTheHostsStartUp() {
        RestTemplate restTemplate = new RestTemplate();
        MockRestServiceServer gateway = MockRestServiceServer.bindTo(restTemplate).build();
        // Matches any GET and answers it with a 500.
        gateway.expect(method(HttpMethod.GET)).andRespond(withServerError());
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class, TenantSsoAutoConfiguration.class))
                .withPropertyValues("tenant.center.autoscan.route-ids=a", "tenant.center.autoscan.invoke-url=http://gateway.test")
                .withBean(RestTemplate.class, () -> restTemplate)
                .withUserConfiguration(LengApplicationContextListener.class)
                .run(context -> {
                    // hasNotFailed means the 500 was handled inside the listener instead of
                    // aborting the refresh.
                    assertThat(context).hasNotFailed();
                    // verify still confirms that the call was made.
                    gateway.verify();
                });
    }
}
