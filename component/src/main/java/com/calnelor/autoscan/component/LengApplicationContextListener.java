/*
 * On each Spring context refresh, sends this host's local IP address and the configured route ids
 * to a remote batch-scan endpoint with an HTTP GET and logs the response body. The RestTemplate is
 * injected when a bean exists, otherwise created on the first event, and the properties supply the
 * base URL and route ids.
 */
package com.calnelor.autoscan.component;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class LengApplicationContextListener implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger log = LoggerFactory.getLogger(LengApplicationContextListener.class);

    /**
     * Optional so the listener still works without a RestTemplate bean; the event handler creates
     * one when this is null.
     */
    @Autowired(required = false)
    private RestTemplate restTemplate;
    @Resource
    private AutoScanProperties autoScanProperties;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        try {
            // A refresh event can fire more than once, so the lock keeps concurrent handlers from
            // each building their own template.
            synchronized (this) {
                if (this.restTemplate == null) {
                    this.restTemplate = new RestTemplate();
                }
            }
            String ip = InetAddress.getLocalHost().getHostAddress();
            log.error("auto我测试一下InetAddress.getLocalHost().getHostAddress()=={}", ip);
            // Query values are URL-encoded so characters such as commas or ampersands in route ids
            // don't split the query; for example "a,b" becomes "a%2Cb".
            String routeIds = encode(autoScanProperties.getRouteIds());
            String host = encode(ip);
            String url = autoScanProperties.getInvokeUrl() + "/api/global/routes/batchScan?host=" + host + "&routeIds=" + routeIds;
            // Passing a URI rather than a string keeps RestTemplate from encoding the
            // already-escaped percent signs a second time.
            ResponseEntity<String> result = this.restTemplate.getForEntity(URI.create(url), String.class);
            log.error("result=={}", result.getBody());
        } catch (UnknownHostException | RestClientException e) {
            log.error("auto报错", e);
        }
        log.error("auto我测试一下。。。。");
    }

    /**
     * Uses form encoding, so spaces become "+"; if UTF-8 were unsupported the raw value would be
     * returned unchanged.
     */
    private String encode(String value) {
        try {
            value = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }
}
