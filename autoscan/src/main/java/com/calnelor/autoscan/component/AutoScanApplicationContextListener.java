/*
 * Runs a one-time scan after the Spring context first refreshes. It collects resource codes from a
 * YAML file and builds the endpoint map from the request-mappings servlet. It then waits until the
 * local server answers on /request_mappings and posts both to the batch-scan endpoint at
 * invokeUrl. The work runs on one background thread, so the refresh is not held up by the wait.
 */
package com.calnelor.autoscan.component;

import io.geewit.web.utils.JsonUtils;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

public class AutoScanApplicationContextListener implements ApplicationListener<ContextRefreshedEvent> {
    @Resource
    private AutoScanRequestMappingsServlet autoScanRequestMappingsServlet;
    private static final Logger logger = LoggerFactory.getLogger(AutoScanApplicationContextListener.class);
    /**
     * Flips to true on the first event. The executor is shut down after that event, so a second
     * submit would be rejected; this flag keeps that submit from happening.
     */
    private final AtomicBoolean locker = new AtomicBoolean(false);
    @Resource
    private AutoScanProperties autoScanProperties;
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Handle an application event.
     *
     * @param contextRefreshedEvent the event to respond to
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        // Only the first caller wins the swap; every later refresh event logs and returns.
        boolean result = locker.compareAndSet(false, true);
        if (!result) {
            logger.info("该事件已经被执行。");
            return;
        }

        logger.info("进入应用监听方法。");
        // Any exception in the scan, such as a blank routeIds or a failed resource-code check, is
        // logged here and stops the scan.
        executorService.execute(() -> {
            try {
                logger.info("进入调用自动扫描功能方法。");
                doAutoScan();
            } catch (Exception e) {
                logger.error("调用自动扫描功能失败。", e);
            }
        });
        // The one scan is queued; shutdown lets the worker thread end once it is done.
        executorService.shutdown();

    }

    private void doAutoScan() throws Exception {
        RestTemplate restTemplate = new RestTemplate();
        // Index 1 of the default converter list holds the String converter. Swapping it for a
        // UTF-8 one makes the JSON string posted below go out as UTF-8.
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));

        if (StringUtils.isBlank(autoScanProperties.getRouteIds())) {
            throw new RuntimeException("启动自动扫描，却没配置路由routeIds.");
        }
        // Commas become dots before encoding, so "r1,r2" is sent as routeIds=r1.r2.
        String routeIds = autoScanProperties.getRouteIds().replace(",", ".");
        String encodeRouteId = URLEncoder.encode(routeIds, StandardCharsets.UTF_8.name());
        String host = InetAddress.getLocalHost().getHostAddress();
        String encodeHost = URLEncoder.encode(host, StandardCharsets.UTF_8.name());
        String path = "/api/global/routes/batchScan?host=" + encodeHost + "&routeIds=" + encodeRouteId
                + "&isServicePackage=" + autoScanProperties.getIsServicePackage();
        // A missing or unreadable file yields null. That leaves the code set empty, which turns
        // off the servlet's resource-code check.
        List<ResourceItem> resourceItems = ResourceCodeUtils.readYmlResource(autoScanProperties.getYamlPath());
        Set<String> resourceCodeSet = new HashSet<>();
        if (!CollectionUtils.isEmpty(resourceItems)) {
            resourceItems.forEach(item -> {
                addResourceCode(resourceCodeSet, item);
            });
        }
        // Throws when a handler names a resource code that is not in the YAML tree, which ends the
        // scan before any request is sent.
        Map<AuthorizationUri, AuthorizationInfo> aaMap = autoScanRequestMappingsServlet.getAuthorizationUriAuthorizationInfoMap(resourceCodeSet);

        AutoScanBody autoScanBody = new AutoScanBody();
        autoScanBody.setAaMap(JsonUtils.toJson(aaMap));
        autoScanBody.setResourceItemList(resourceItems);
        //测试如果不成功，十分钟后，则直接退出
        String body = getBody(restTemplate, host);
        // Null after twenty failed tries, or an empty response body, ends the scan without
        // posting.
        if (StringUtils.isBlank(body)) {
            logger.info("测试接口未成功");
            return;
        }
        String url = autoScanProperties.getInvokeUrl() + path;
        logger.info("调用自动扫描接口。url=={}", url);
        ResponseEntity<String> result = restTemplate.postForEntity(url,
                JsonUtils.toJson(autoScanBody), String.class);

        logger.info("调用自动扫描结果, statusCode=={}, result=={}", result.getStatusCode(), result.getBody());
    }

    /**
     * Walks the tree depth first and adds each node's code; repeated codes collapse in the set.
     */
    private void addResourceCode(Set<String> resourceCodeSet, ResourceItem resourceItem) {
        resourceCodeSet.add(resourceItem.getResourceCode());
        if (!CollectionUtils.isEmpty(resourceItem.getChildren())) {
            resourceItem.getChildren().forEach(item -> {
                addResourceCode(resourceCodeSet, item);
            });
        }
    }

    private String getBody(RestTemplate restTemplate, String host) {
        String url = "http://" + host + ":" + autoScanProperties.getLocalHost() + "/request_mappings";
        // Each attempt sleeps first, so the first probe comes 30 seconds after the scan starts and
        // twenty attempts span at least ten minutes. A non-200 status or an exception moves on to
        // the next attempt, and the body of the first 200 response is returned.
        for (int i = 0; i < 20; i++) {
            try {
                TimeUnit.SECONDS.sleep(30);
                logger.info("进行测试循环,i=={}", i);
                ResponseEntity<String> resp = restTemplate.getForEntity(url, String.class);
                if (resp.getStatusCode().value() != HttpStatus.OK.value()) {
                    continue;
                }
                return resp.getBody();
            } catch (Exception e) {
                logger.error("执行测试异常", e);
            }
        }
        return null;
    }

}
