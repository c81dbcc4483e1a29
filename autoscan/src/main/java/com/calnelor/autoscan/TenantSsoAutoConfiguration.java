/*
 * Wires the autoscan feature into a Spring Boot app. It binds settings under
 * tenant.center.autoscan and uses the enabled flag to pick either the scanning context listener or
 * a do-nothing one. It also publishes a servlet at /request_mappings for reading the scanned
 * mapping data.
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

/**
 * 功能描述：autoscan自动装载.
 *
 **/
@Configuration
public class TenantSsoAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(TenantSsoAutoConfiguration.class);

    /**
     * @return ApplicationListener
     * @description 注册应用上下文监听器，开关未打开时返回空监听器
     */
    @Bean
    public ApplicationListener autoScanApplicationContextListener(AutoScanProperties autoScanProperties) {
        // The switch counts as on when enabled ends with "true" in any letter case, e.g. "TRUE"; a
        // null value makes the check false and takes the off branch.
        if (autoScanProperties != null &&
                StringUtils.endsWithIgnoreCase(autoScanProperties.getEnabled(), true + "")) {
            logger.info("开关已经打开。");
            return new AutoScanApplicationContextListener();
        } else {
            logger.info("开关未打开。");
            // A no-op listener still fills the bean slot, so this bean is defined whether or not
            // the switch is on.
            return (ApplicationListener<ContextRefreshedEvent>) event -> {
            };
        }
    }

    @Bean
    public AutoScanRequestMappingsServlet autoScanRequestMappingsServlet() {
        return new AutoScanRequestMappingsServlet();
    }

    /**
     * 通过新增的servlet（"autoScanRequestMappingsServlet"）来查询扫描出来的映射信息
     */
    @Bean
    public ServletRegistrationBean getServletRegistrationBean(AutoScanRequestMappingsServlet autoScanRequestMappingsServlet){
        ServletRegistrationBean registration = new ServletRegistrationBean(autoScanRequestMappingsServlet);
        // Requests to this path go to the servlet bean built above.
        registration.addUrlMappings("/request_mappings");
        return registration;
    }

    /**
     * 注册autoScanProperties配置
     */
    @ConfigurationProperties(prefix = "tenant.center.autoscan")
    @Bean
    public AutoScanProperties autoScanProperties() {
        return new AutoScanProperties();
    }

}
