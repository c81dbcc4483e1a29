/*
 * On the first context refresh, runs one background job. The job gathers resource codes from
 * resourcecode.yml and builds the endpoint-to-authorization map from the servlet. It then polls
 * this application's own /request_mappings URL until it answers, and posts the map and the
 * resource tree to the configured invoke URL. The flag and the single-thread executor together
 * make the job start at most once per listener.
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

    private static final Logger log = LoggerFactory.getLogger(AutoScanApplicationContextListener.class);

    private AtomicBoolean locker = new AtomicBoolean(false);

    @Resource
    private AutoScanProperties autoScanProperties;

    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        // Only the first caller flips the flag from false to true. Every later refresh event
        // returns here, which also avoids calling execute on the executor after it has been shut
        // down, a call that would be rejected.
        boolean result = locker.compareAndSet(false, true);
        if (!result) {
            log.info("该事件已经被执行。");
            return;
        }
        log.info("进入应用监听方法。");
        // The scan runs on the worker thread so the waits in getBody do not hold up the event
        // thread. Any exception is logged there and goes no further.
        executorService.execute(() -> {
            try {
                log.info("进入调用自动扫描功能方法。");
                doAutoScan();
            } catch (Exception e) {
                log.error("调用自动扫描功能失败。", e);
            }
        });
        // The one scan is queued; shutdown lets the worker thread end once it is done.
        executorService.shutdown();
    }

    private void doAutoScan() throws Exception {
        RestTemplate restTemplate = new RestTemplate();
        //重置编码类型
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));

        if(StringUtils.isBlank(autoScanProperties.getRouteIds())){
            throw new RuntimeException("启动自动扫描，却没配置路由routeIds.");
        } else {
            // Commas become dots before URL-encoding, e.g. "a,b" is sent as "a.b".
            String routeIds = autoScanProperties.getRouteIds().replace(",", ".");
            String encodeRouteId = URLEncoder.encode(routeIds, StandardCharsets.UTF_8.name());
            // The same local address goes into the query string and into the self-check URL built
            // in getBody.
            String host = InetAddress.getLocalHost().getHostAddress();
            String encodeHost = URLEncoder.encode(host, StandardCharsets.UTF_8.name());
            String path = "/api/global/routes/batchScan?host=" + encodeHost
                    + "&routeIds=" + encodeRouteId
                    + "&isServicePackage=" + autoScanProperties.getIsServicePackage();
            // 读取资源码文件
            List<ResourceItem> resourceItems = ResourceCodeUtils.readYmlResource();
            // Codes are collected from the whole tree so the servlet can check each @ResourceInfo
            // code against them. When the yml is absent, the set stays empty and no check is made.
            Set<String> resourceCodeSet = new HashSet<>();
            if(!CollectionUtils.isEmpty(resourceItems)){
                resourceItems.forEach(item -> addResourceCode(resourceCodeSet, item));
            }
            // This throws if any endpoint names a code missing from the yml, which ends the scan
            // before any remote call.
            Map<AuthorizationUri, AuthorizationInfo> aaMap = autoScanRequestMappingsServlet.getAuthorizationUriAuthorizationInfoMap
                    (resourceCodeSet);
            AutoScanBody autoScanBody = new AutoScanBody();
            autoScanBody.setAaMap(JsonUtils.toJson(aaMap));
            autoScanBody.setResourceItemList(resourceItems);
            // This blocks for up to 20 × 30 s = 10 minutes. The body serves only as a readiness
            // signal: anything non-blank lets the post go ahead.
            String body = getBody(restTemplate, host);
            if(StringUtils.isBlank(body)){
                log.info("测试接口未成功");
                return;
            }
            // invokeUrl is joined to the path as is, with nothing added between them.
            String url = autoScanProperties.getInvokeUrl() + path;
            log.info("调用自动扫描接口。url=={}", url);
            ResponseEntity<String> result = restTemplate.postForEntity(url, JsonUtils.toJson(autoScanBody), String.class);
            log.info("调用自动扫描结果, statusCode=={}, result=={}", result.getStatusCode(), result.getBody());
        }
    }

    /**
     * Walks the tree depth first and adds each item's code and all of its descendants'. Repeated
     * codes collapse in the set.
     */
    private void addResourceCode(Set<String> resourceCodeSet, ResourceItem resourceItem) {
        resourceCodeSet.add(resourceItem.getResourceCode());
        if(!CollectionUtils.isEmpty(resourceItem.getChildren())){
            resourceItem.getChildren().forEach(item -> addResourceCode(resourceCodeSet, item));
        }
    }

    private String getBody(RestTemplate restTemplate, String host) {
        // The localHost property supplies the port of this URL.
        String url = "http://" + host + ":" + autoScanProperties.getLocalHost() + "/request_mappings";
        for(int i = 0; i < 20; i++){
            try {
                // The sleep comes before each attempt, so the first check happens after 30 s. A
                // non-200 status or an exception moves on to the next try, and null is returned
                // after 20 failures.
                TimeUnit.SECONDS.sleep(30);
                log.info("进行测试循环,i=={}", i);
                ResponseEntity<String> resp = restTemplate.getForEntity(url, String.class);
                if(resp.getStatusCode().value() != HttpStatus.OK.value()){
                    continue;
                }
                String body = resp.getBody();
                return body;
            } catch (Exception e) {
                log.error("执行测试异常", e);
            }
        }
        return null;
    }
}
