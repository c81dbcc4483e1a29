/*
 * Spring configuration that wires the auto-scan feature. It binds settings under the
 * "tenant.center.autoscan" prefix and exposes the mapping servlet at /request_mappings. It also
 * picks the context-refresh listener: when enabled, the real listener is returned, which later
 * reads that servlet's mappings and posts them; otherwise a listener that does nothing is
 * registered.
 */
package com.calnelor.autoscan;

import com.calnelor.autoscan.component.AutoScanApplicationContextListener;
import com.calnelor.autoscan.component.AutoScanProperties;
import com.calnelor.autoscan.component.AutoScanRequestMappingsServlet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;

@Configuration
public class TenantSsoAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(TenantSsoAutoConfiguration.class);

    @Bean
    public ApplicationListener autoScanApplicationContextListener(AutoScanProperties autoScanProperties) {
        // The switch matches only the exact, case-sensitive string "true", so "TRUE" or "yes"
        // leave the scan off. A null properties bean also counts as off.
        if (autoScanProperties != null && StringUtils.equals(autoScanProperties.getEnabled(), "true")) {
            log.info("开关已经打开。");
            return new AutoScanApplicationContextListener();
        } else {
            log.info("开关未打开。");
            return (ApplicationListener<ContextRefreshedEvent>) event -> {
            };
        }
    }

    @Bean
    public AutoScanRequestMappingsServlet autoScanRequestMappingsServlet() {
        return new AutoScanRequestMappingsServlet();
    }

    @Bean
    public ServletRegistrationBean getServletRegistrationBean(AutoScanRequestMappingsServlet autoScanRequestMappingsServlet) {
        // This wraps the same servlet bean that the listener injects, so HTTP requests and direct
        // Java calls go to one instance.
        ServletRegistrationBean bean = new ServletRegistrationBean(autoScanRequestMappingsServlet);
        bean.addUrlMappings("/request_mappings");
        return bean;
    }

    @Bean
    @ConfigurationProperties("tenant.center.autoscan")
    public AutoScanProperties autoScanProperties() {
        return new AutoScanProperties();
    }
}
