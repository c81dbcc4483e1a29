/*
 * Reads every Spring MVC handler mapping from the application context. It turns each pair of URL
 * pattern and HTTP method into an AuthorizationInfo holding a display name, a "Class.method" name,
 * two skip flags and the @ResourceInfo codes. A GET on /request_mappings builds this map with no
 * resource-code set and writes it as JSON. The auto-scan listener calls the same method with codes
 * read from YAML and gets an exception if a handler declares a code not in that set.
 * setApplicationContext must have run before either path, since the bean lookup goes through the
 * stored context.
 */
package com.calnelor.autoscan.component;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@WebServlet(name = "RequestMappingsServlet", urlPatterns = "/request_mappings")
public class AutoScanRequestMappingsServlet extends HttpServlet implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(AutoScanRequestMappingsServlet.class);

    /**
     * Filled by setApplicationContext and used on every map build to fetch the
     * RequestMappingHandlerMapping bean.
     */
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Passing null turns off resource-code validation, so this endpoint never throws for
        // undeclared codes.
        Map<AuthorizationUri, AuthorizationInfo> mappings = getAuthorizationUriAuthorizationInfoMap(null);
        writeJson(mappings, response);
    }

    /**
     * 收集所有RequestMapping接口的鉴权信息，resourceCodeSet非空时校验资源码
     **/
    public Map<AuthorizationUri, AuthorizationInfo> getAuthorizationUriAuthorizationInfoMap(Set<String> resourceCodeSet) {
        RequestMappingHandlerMapping requestMappingHandlerMapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
        Map<AuthorizationUri, AuthorizationInfo> mappings = null;

        if (mappings == null) {
            mappings = new ConcurrentHashMap<>();
//            RequestMappingInfo, HandlerMethod 这个就相当于标有@RequestMapping最终会解析为一个RequestMappingInfo 实例，
//            其中包含了有关@RequestMapping注解的信息
            Map<RequestMappingInfo, HandlerMethod> handlerMethods = requestMappingHandlerMapping.getHandlerMethods();
            Iterator entryIterator = handlerMethods.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<RequestMappingInfo, HandlerMethod> requestMappingInfoEntry = (Map.Entry) entryIterator.next();
                RequestMappingInfo requestMappingInfo = requestMappingInfoEntry.getKey();
                String requestName = null;
                HandlerMethod handlerMethod = (HandlerMethod) requestMappingInfoEntry.getValue();
                // The name is taken first from @ApiOperation's value, then from the mapping's own
                // name, which may still be null.
                if (handlerMethod.hasMethodAnnotation(ApiOperation.class)) {
                    ApiOperation apiOperation = handlerMethod.getMethodAnnotation(io.swagger.annotations.ApiOperation.class);
                    if (apiOperation != null) {
                        requestName = apiOperation.value();
                    }
                }
                // 如果ApiOperation没有配置，则采取RequestMapping的name
                if (requestName == null) {
                    requestName = requestMappingInfo.getName();
                }
                // 接口调用方法
                String methodName = handlerMethod.getBeanType().getSimpleName() + "."
                        + handlerMethod.getMethod().getName();

                // Yields one entry per pattern × method: patterns {/a, /b} with methods {GET,
                // POST} give four keys sharing one info. A mapping with no method condition gives
                // an empty methods set and therefore no entries.
                Set<String> patterns = requestMappingInfo.getPatternsCondition().getPatterns();
                Iterator patternIterator = patterns.iterator();
                while (patternIterator.hasNext()) {
                    String pattern = (String) patternIterator.next();
                    Set<RequestMethod> methods = requestMappingInfo.getMethodsCondition().getMethods();
                    Iterator methodIterator = methods.iterator();
                    while (methodIterator.hasNext()) {
                        RequestMethod method = (RequestMethod) methodIterator.next();
                        // isWithoutAuth reflects @SkipAuthorization and isSkipAuth reflects
                        // @SkipAuthentication; both depend only on the handler.
                        boolean isWithoutAuth = false;
                        boolean isSkipAuth = false;
                        if (handlerMethod.hasMethodAnnotation(SkipAuthorization.class)) {
                            isWithoutAuth = true;
                        }
                        if (handlerMethod.hasMethodAnnotation(SkipAuthentication.class)) {
                            isSkipAuth = true;
                        }
                        AuthorizationUri authorizationUri = new AuthorizationUri(pattern, method);
                        // Stays null when the handler has no @ResourceInfo, and that null is
                        // stored in the AuthorizationInfo.
                        String[] resourceCodes = null;
                        if (handlerMethod.hasMethodAnnotation(ResourceInfo.class)) {
                            ResourceInfo authorization = handlerMethod.getMethodAnnotation(ResourceInfo.class);
                            if (authorization != null) {
                                resourceCodes = authorization.value();
                            }
                        }
                        // 主要校验resourceCode的yml里是否有定义
                        if (!CollectionUtils.isEmpty(resourceCodeSet) && resourceCodes != null && resourceCodes.length > 0) {
                            boolean notExpect = Arrays.stream(resourceCodes).anyMatch(resourceCode -> {
                                return !resourceCodeSet.contains(resourceCode);
                            });
                            if (notExpect) {
                                log.warn("yml文件不全resourceCodeSet=={},resourceCodes=={}", JsonUtils.obj2json(resourceCodeSet), JsonUtils.obj2json(resourceCodes));
                                throw new RuntimeException("资源码配置有误，yml文件不全");
                            }
                        }

                        AuthorizationInfo authorizationInfo = new AuthorizationInfo(requestName, methodName,
                                isWithoutAuth, isSkipAuth, resourceCodes);
                        // A later pair with an equal AuthorizationUri replaces the earlier entry
                        // in the map.
                        mappings.put(authorizationUri, authorizationInfo);
                    }
                }
            }
        }
        return mappings;
    }

    /**
     * Sends the serialized map with a UTF-8 JSON content type; the status is left at the container
     * default and the flush commits the response.
     */
    private void writeJson(Map<AuthorizationUri, AuthorizationInfo> mappings, HttpServletResponse response) throws IOException {
        String json = JsonUtils.obj2json(mappings);
        response.setContentType("application/json;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.write(json);
        out.flush();
    }
}
