/*
 * Checks which bean TenantSsoAutoConfiguration registers under the name
 * autoScanApplicationContextListener. With the enabled property set, the bean must be the scanning
 * AutoScanApplicationContextListener; without it, a bean of another type must hold the name. Each
 * runner.run builds a fresh context, so the two runs share no state.
 */
package com.calnelor.autoscan;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.autoscan.component.AutoScanApplicationContextListener;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class TenantSsoAutoConfigurationTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(
            AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class, TenantSsoAutoConfiguration.class));

    @Test
    void enabledEndingInTrueGivesTheScanListenerElseTheNoOpOne() {
        // The value is written as TRUE in capitals, and the listener type must still switch.
        runner.withPropertyValues("tenant.center.autoscan.enabled=TRUE").run(context ->
                assertThat(context.getBean("autoScanApplicationContextListener")).isInstanceOf(AutoScanApplicationContextListener.class));
        // With no enabled property at all, the name still resolves, but to a different type.
        runner.run(context ->
                assertThat(context.getBean("autoScanApplicationContextListener")).isNotInstanceOf(AutoScanApplicationContextListener.class));
    }
}
