/*
 * Builds a map from each endpoint pattern and HTTP method to its handler's name, method,
 * authorization flags and resource codes. It does this by reading the handler methods registered
 * with Spring MVC's request-mapping handler mapping. The same map serves two callers. A GET to the
 * servlet returns it as JSON with no code check. The auto-scan listener asks for it with the YAML
 * code set, and any handler code outside that set fails the build. The application context must be
 * set before either call, since the lookup goes through it.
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

import org.apache.commons.lang3.StringUtils;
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

    private static final Logger logger = LoggerFactory.getLogger(AutoScanRequestMappingsServlet.class);

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<AuthorizationUri, AuthorizationInfo> mappings = getAuthorizationUriAuthorizationInfoMap(null);
        writeJson(mappings, response);
    }

    public Map<AuthorizationUri, AuthorizationInfo> getAuthorizationUriAuthorizationInfoMap(Set<String> resourceCodeSet) {
        // Looks the bean up by the name "requestMappingHandlerMapping", which is the simple class
        // name with a lower-case first letter.
        RequestMappingHandlerMapping requestMappingHandlerMapping = applicationContext.getBean(StringUtils.uncapitalize(RequestMappingHandlerMapping.class.getSimpleName()), RequestMappingHandlerMapping.class);
        Map<AuthorizationUri, AuthorizationInfo> mappings = new HashMap<>();
        Map<RequestMappingInfo, HandlerMethod> handlerMethods = requestMappingHandlerMapping.getHandlerMethods();
        for (Map.Entry<RequestMappingInfo, HandlerMethod> requestMappingInfoHandlerMethodEntry : handlerMethods.entrySet()) {
            RequestMappingInfo requestMappingInfo = requestMappingInfoHandlerMethodEntry.getKey();
            HandlerMethod handlerMethod = requestMappingInfoHandlerMethodEntry.getValue();
            String requestName = null;
            // The ApiOperation text wins as the request name. Without it, the name falls back to
            // the mapping's own name, which may be null.
            if(handlerMethod.hasMethodAnnotation(ApiOperation.class)) {
                ApiOperation apiOperation = handlerMethod.getMethodAnnotation(ApiOperation.class);
                if(apiOperation != null) {
                    requestName = apiOperation.value();
                }
            }
            if(requestName == null) {
                requestName = requestMappingInfo.getName();
            }
            // Gives, for example, "OrderController.list" for method list on bean type
            // OrderController.
            String methodName = handlerMethod.getBeanType().getSimpleName() + "." + handlerMethod.getMethod().getName();
            Set<String> patterns = requestMappingInfo.getPatternsCondition().getPatterns();
            for (String pattern : patterns) {
                // The entry key is each pattern crossed with each HTTP method. Two patterns with
                // GET and POST give four entries, while a mapping that names no method gives none.
                Set<RequestMethod> methods = requestMappingInfo.getMethodsCondition().getMethods();
                for (RequestMethod method : methods) {
                    boolean isWithoutAuth = false;
                    boolean isSkipAuth = false;
                    // SkipAuthorization sets isWithoutAuth and SkipAuthentication sets isSkipAuth;
                    // a handler can carry both.
                    if (handlerMethod.hasMethodAnnotation(SkipAuthorization.class)) {
                        isWithoutAuth = true;
                    }
                    if (handlerMethod.hasMethodAnnotation(SkipAuthentication.class)) {
                        isSkipAuth = true;
                    }
                    AuthorizationUri authorizationUri = new AuthorizationUri(pattern, method);
                    String[] resourceCodes = null;
                    if (handlerMethod.hasMethodAnnotation(ResourceInfo.class)) {
                        ResourceInfo authorization = handlerMethod.getMethodAnnotation(ResourceInfo.class);
                        if(authorization != null) {
                            resourceCodes = authorization.value();
                        }
                    }
                    // The check runs only when a non-empty code set is given and the handler
                    // declares at least one code. So the GET path and handlers without
                    // ResourceInfo always pass.
                    if(!CollectionUtils.isEmpty(resourceCodeSet) && resourceCodes != null && resourceCodes.length > 0) {
                        //如果resourceCodeSet没有包含某个resourceCode，则直接报运行时异常
                        boolean notExpect = Arrays.stream(resourceCodes).anyMatch(resourceCode -> !resourceCodeSet.contains(resourceCode));
                        if(notExpect) {
                            logger.warn("yml文件不全, Java代码【resourceCodes=={}】", JsonUtils.toJson(resourceCodes));
                            throw new RuntimeException("资源码配置有误，yml文件不全");
                        }
                    }
                    AuthorizationInfo authorizationInfo = new AuthorizationInfo(requestName, methodName, isWithoutAuth, isSkipAuth, resourceCodes);
                    // If two keys compare equal, the later put replaces the earlier entry.
                    mappings.put(authorizationUri, authorizationInfo);
                }
            }
        }
        return mappings;
    }
    private void writeJson(Map<AuthorizationUri, AuthorizationInfo> mappings, HttpServletResponse response) throws IOException {
        String json = JsonUtils.toJson(mappings);
        // The content type and its charset are set before getWriter, so the writer encodes the
        // JSON as UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.write(json);
        out.flush();
    }

}
