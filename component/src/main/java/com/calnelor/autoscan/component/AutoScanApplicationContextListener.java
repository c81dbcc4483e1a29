/*
 * Runs a one-time auto-scan after the Spring context is first refreshed, off the startup thread.
 * The background task collects resource codes from a YAML file and asks
 * AutoScanRequestMappingsServlet to build the handler-mapping map, checked against those codes. It
 * then polls the local /request_mappings endpoint until it answers with status 200. Once it does,
 * it posts the mappings and resource items as JSON to the configured invoke URL with the local
 * host and route ids. Any exception in the task is logged and not rethrown.
 */
package com.calnelor.autoscan.component;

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

/**
 * 网关服务接口自动扫描功能.
 *
 */
public class AutoScanApplicationContextListener implements ApplicationListener<ContextRefreshedEvent> {
    @Resource
    private AutoScanRequestMappingsServlet autoScanRequestMappingsServlet;
    private static final Logger log = LoggerFactory.getLogger(AutoScanApplicationContextListener.class);
    /**
     * Only the first refresh event flips this from false to true; every later event sees true and
     * returns before anything is queued.
     */
    private AtomicBoolean myLock = new AtomicBoolean(false);
    @Resource
    private AutoScanProperties autoScanProperties;
    /**
     * Holds exactly one task: it is shut down right after the first execute, so a second execute
     * would be rejected, which is why the lock check must come first.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        boolean result = myLock.compareAndSet(false, true);
        if (!result) {
            // 不是第一次进来进行相关操作
            log.info("该事件已经被执行。");
            return;
        }
        log.info("进入应用监听方法。");
        // 使用异步方式，不阻塞原来流程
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
        // Index 1 of RestTemplate's default converter list is its String converter; replacing it
        // makes String bodies go out and come back as UTF-8.
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));

        if (StringUtils.isBlank(autoScanProperties.getRouteIds())) {
            throw new RuntimeException("启动自动扫描，却没配置路由routeIds.");
        }
        // Commas become dots before encoding, e.g. "r1,r2" is sent as "r1.r2", so the whole list
        // travels as one query value.
        String routeIds = autoScanProperties.getRouteIds().replace(",", ".");
        // String属性自动UTF-8编码.
        String encodeRouteId = URLEncoder.encode(routeIds, "utf-8");
        // The same address goes into the host parameter and into getBody's probe URL, so the
        // gateway is told the address that was checked.
        String host = InetAddress.getLocalHost().getHostAddress();
        String encodeHost = URLEncoder.encode(host, "utf-8");
        String path = "/api/global/routes/batchScan?host=" + encodeHost + "&routeIds=" +
                encodeRouteId + "&isServicePackage=" + autoScanProperties.getIsServicePackage();
        String url = autoScanProperties.getInvokeUrl() + path;

        // A null or empty result leaves resourceCodeSet empty, and the servlet then skips its
        // resource-code check.
        List<ResourceItem> resourceItems = ResourceCodeUtils.readYmlResource(autoScanProperties.getYamlPath());
        // yml文件里的所有合法的resourceCode列表
        Set<String> resourceCodeSet = new HashSet<>();
        if (!CollectionUtils.isEmpty(resourceItems)) {
            for (ResourceItem item : resourceItems) {
                addResourceCode(resourceCodeSet, item);
            }
        }
        // Throws if any @ResourceInfo code is missing from resourceCodeSet; the scan then stops
        // here and nothing is posted.
        Map<AuthorizationUri, AuthorizationInfo> aaMap = autoScanRequestMappingsServlet.getAuthorizationUriAuthorizationInfoMap(resourceCodeSet);

        AutoScanBody autoScanBody = new AutoScanBody();
        // 获取RequestMapping信息
        autoScanBody.setAaMap(JsonUtils.obj2json(aaMap));
        //增加读取资源码yml文件的内容
        autoScanBody.setResourceItemList(resourceItems);
        // 验证一下 request_mappings接口的连通性
        String body = getBody(restTemplate, host);
        if (StringUtils.isBlank(body)) {
            log.info("测试接口未成功。url=={}");
            return;
        }

        log.info("调用自动扫描接口。url=={}", url);
        // aaMap was already turned into a JSON string, so it is nested as a string inside this
        // JSON body.
        ResponseEntity<String> result = restTemplate.postForEntity(url, JsonUtils.obj2json(autoScanBody), String.class);
        log.error("调用自动扫描结果，statusCode=={},result=={}", result.getStatusCode(), result.getBody());
    }

    /**
     * Depth-first walk adding each item's code and those of all its descendants; repeated codes
     * collapse in the set.
     */
    private void addResourceCode(Set<String> resourceCodeSet, ResourceItem resourceItem) {
        resourceCodeSet.add(resourceItem.getResourceCode());
        if (!CollectionUtils.isEmpty(resourceItem.getChildren())) {
            for (ResourceItem item : resourceItem.getChildren()) {
                addResourceCode(resourceCodeSet, item);
            }
        }
    }

    /**
     * Sleeps before every attempt, so the first probe happens 30 s after the task starts. Errors
     * such as a refused connection or a non-2xx status are logged and the loop goes on. It returns
     * the body of the first 200 response.
     */
    private String getBody(RestTemplate restTemplate, String host) {
        // 模拟网关路由发现模式,确保request_mappings已生效
        String url = "http://" + host + ":" + autoScanProperties.getLocalHost() + "/request_mappings";
        // 尝试测试20次，每次间隔30秒，等请求mapping完成，很久之后也没ready，则可能有异常。
        for (int i = 0; i < 20; i++) {
            try {
                TimeUnit.SECONDS.sleep(30L);
                log.info("进行测试循环,i=={}", i);
                ResponseEntity<String> resp = restTemplate.getForEntity(url, String.class);
                if (resp != null && resp.getStatusCode().value() == HttpStatus.OK.value()) {
                    return resp.getBody();
                }
            } catch (Exception e) {
                log.error("执行测试异常", e);
            }
        }
        return null;
    }
}
