/*
 * Binds the auto-scan settings under the tenant.center.autoscan prefix and exposes the
 * request-mappings servlet at /request_mappings. It also registers a context-refresh listener that
 * runs the scan only when the enabled setting is on. The listener and servlet it creates are the
 * beans the scan code injects, and the readiness probe that the scan runs calls the same path
 * registered here.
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
public class TenantAutoScanConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(TenantAutoScanConfiguration.class);

    @Bean
    public ApplicationListener autoScanApplicationContextListener(final AutoScanProperties autoScanProperties) {
        // The check passes when enabled ends with "true" in any case, so "TRUE" turns the scan on
        // and the default "false" leaves it off.
        if (autoScanProperties != null
                && StringUtils.endsWithIgnoreCase(autoScanProperties.getEnabled(), Boolean.TRUE.toString())) {
            logger.info("开关已经打开。");
            return new AutoScanApplicationContextListener();
        } else {
            logger.info("开关未打开。");
            // The off branch still returns a listener, one that ignores every event, so this bean
            // always exists.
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
