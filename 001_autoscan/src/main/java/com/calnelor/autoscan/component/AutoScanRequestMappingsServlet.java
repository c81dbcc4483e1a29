/*
 * Servlet that lists the application's Spring MVC endpoints with their authorization metadata. The
 * map builder walks every handler method in RequestMappingHandlerMapping and adds one entry per
 * pattern and HTTP method pair. Each entry holds a display name, "Class.method", two skip flags
 * and the resource codes. doGet serves this map as JSON with the code check turned off. The
 * listener calls the same builder directly with the codes read from the yml. setApplicationContext
 * must have run before either path is used.
 */
package com.calnelor.autoscan.component;

import io.geewit.web.utils.JsonUtils;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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

/**
 * The path here matches the URL mapping added by the ServletRegistrationBean in the configuration.
 */
@WebServlet(name = "RequestMappingsServlet", urlPatterns = "/request_mappings")
public class AutoScanRequestMappingsServlet extends HttpServlet implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(AutoScanRequestMappingsServlet.class);

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring sets this because the servlet is a bean. The handler mapping is looked up from it
        // on each call rather than cached.
        this.applicationContext = applicationContext;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Passing null turns off the resource-code check below, so this endpoint does not throw
        // for codes missing from the yml.
        Map<AuthorizationUri, AuthorizationInfo> mappings = getAuthorizationUriAuthorizationInfoMap(null);
        writeJson(mappings, response);
    }

    public Map<AuthorizationUri, AuthorizationInfo> getAuthorizationUriAuthorizationInfoMap(Set<String> resourceCodeSet) {
        // This lookup is by type, so it fails when the context has no RequestMappingHandlerMapping
        // bean or more than one.
        RequestMappingHandlerMapping requestMappingHandlerMapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
        Map<AuthorizationUri, AuthorizationInfo> mappings = new HashMap<>();
        Map<RequestMappingInfo, HandlerMethod> handlerMethods = requestMappingHandlerMapping.getHandlerMethods();
        for (Map.Entry<RequestMappingInfo, HandlerMethod> requestMappingInfoHandlerMethodEntry : handlerMethods.entrySet()) {
            RequestMappingInfo requestMappingInfo = requestMappingInfoHandlerMethodEntry.getKey();
            HandlerMethod handlerMethod = requestMappingInfoHandlerMethodEntry.getValue();
            String requestName = null;
            // The name comes from @ApiOperation's value when that annotation is present, otherwise
            // from the mapping's name, and it may remain null.
            if (handlerMethod.hasMethodAnnotation(ApiOperation.class)) {
                @SuppressWarnings("ConstantConditions")
                ApiOperation apiOperation = handlerMethod.getMethodAnnotation(ApiOperation.class);
                if (apiOperation != null) {
                    requestName = apiOperation.value();
                }
            }
            if (requestName == null) {
                requestName = requestMappingInfo.getName();
            }
            // For example "UserController.list": the bean's simple class name and the Java method
            // name.
            String methodName = handlerMethod.getBeanType().getSimpleName() + "." + handlerMethod.getMethod().getName();
            Set<String> patterns = requestMappingInfo.getPatternsCondition().getPatterns();
            for (String pattern : patterns) {
                // A mapping that declares no HTTP methods has an empty set here, so the inner loop
                // does not run and that endpoint adds no entry.
                Set<RequestMethod> methods = requestMappingInfo.getMethodsCondition().getMethods();
                for (RequestMethod method : methods) {
                    // @SkipAuthorization sets isWithoutAuth and @SkipAuthentication sets
                    // isSkipAuth, in that pairing.
                    boolean isWithoutAuth = false;
                    boolean isSkipAuth = false;
                    if (handlerMethod.hasMethodAnnotation(SkipAuthorization.class)) {
                        isWithoutAuth = true;
                    }
                    if (handlerMethod.hasMethodAnnotation(SkipAuthentication.class)) {
                        isSkipAuth = true;

                    }
                    AuthorizationUri authorizationUri = new AuthorizationUri(pattern, method);
                    String[] resourceCodes = null;
                    if (handlerMethod.hasMethodAnnotation(ResourceInfo.class)) {
                        @SuppressWarnings("ConstantConditions")
                        ResourceInfo authorization = handlerMethod.getMethodAnnotation(ResourceInfo.class);
                        if (authorization != null) {
                            resourceCodes = authorization.value();
                        }
                    }

                    // The check runs only when a non-empty set is given and the handler declares
                    // codes. A single unknown code aborts the whole map: with set {a, b} and codes
                    // {a, c}, "c" is missing and this throws.
                    if (!CollectionUtils.isEmpty(resourceCodeSet) && resourceCodes != null && resourceCodes.length > 0) {
                        boolean notExpect = Arrays.stream(resourceCodes).anyMatch(resourceCode -> !resourceCodeSet.contains(resourceCode));
                        if(notExpect){
                            log.warn("yml文件不全resourceCodeSet=={},resourceCodes=={}", JsonUtils.toJson(resourceCodeSet), JsonUtils.toJson(resourceCodes));
                            throw new RuntimeException("资源码配置有误，yml文件不全");
                        }
                    }
                    AuthorizationInfo authorizationInfo = new AuthorizationInfo(requestName, methodName, isWithoutAuth, isSkipAuth, resourceCodes);
                    // If two handlers yield AuthorizationUri keys that compare equal, the later
                    // put replaces the earlier entry.
                    mappings.put(authorizationUri, authorizationInfo);
                }
            }
        }
        return mappings;
    }

    private void writeJson(Map<AuthorizationUri, AuthorizationInfo> mappings, HttpServletResponse response) throws IOException {
        String json = JsonUtils.toJson(mappings);
        // The content type with its charset is set before getWriter, so the writer encodes the
        // JSON as UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.write(json);
        out.flush();
    }
}
