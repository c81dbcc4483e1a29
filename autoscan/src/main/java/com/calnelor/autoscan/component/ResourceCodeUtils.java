/*
 * Reads a YAML file from the classpath into a tree of resource items. Each mapping key is a
 * resource code, its "name" entry is the display name, and each nested mapping becomes a child.
 * Failures are logged and turned into a null list rather than thrown.
 */
package com.calnelor.autoscan.component;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.yaml.snakeyaml.Yaml;

public class ResourceCodeUtils {

    private static final Logger log = LoggerFactory.getLogger(ResourceCodeUtils.class);

    /**
     * Returns null when the file is missing, empty or fails to parse, or when any top-level value
     * is not a mapping.
     */
    public static List<ResourceItem> readYmlResource(String yamlClassPath) {
        Yaml yaml = new Yaml();
        try{
            ClassPathResource resource = new ClassPathResource(yamlClassPath);
            if(!resource.exists()) {
                String message = "没有获取到" + yamlClassPath + "文件";
                log.warn(message);
                return null;
            }
            Map<String, Object> rootMap;
            try (InputStream inputStream = resource.getInputStream()) {
                rootMap = yaml.loadAs(inputStream, Map.class);
            }
            if(rootMap == null || rootMap.isEmpty()) {
                return null;
            }
            List<ResourceItem> resourceItems = new ArrayList<>(rootMap.size());
            for(String key: rootMap.keySet()) {
                resourceItems.add(getResourceItem(key, (Map<String, Object>)rootMap.get(key)));
            }
            return resourceItems;
        } catch (Exception e) {
            log.error("读取资源码结果文件异常", e);
            return null;
        }
    }

    /**
     * For "sys: {name: System, user: {name: Users}}" this yields code sys, named System, with one
     * child: code user, named Users. Entries other than "name" whose values are not mappings are
     * ignored, and a leaf gets an empty child list.
     */
    private static ResourceItem getResourceItem(String resourceCode, Map<String, Object> rootMap) {
        ResourceItem resourceItem = new ResourceItem();
        resourceItem.setResourceCode(resourceCode);

        List<ResourceItem> children = new ArrayList<>(rootMap.size());
        for(Map.Entry<String,Object> entry: rootMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A "name" value that is not a string makes this cast fail, and through
            // readYmlResource the whole read then returns null.
            if(StringUtils.equals(key, "name")) {
                resourceItem.setResourceName((String)value);
            } else {
                if(value instanceof Map) {
                    Map<String, Object> childrenMap = (Map<String, Object>) value;
                    ResourceItem childResource = getResourceItem(key, childrenMap);
                    children.add(childResource);
                }
            }
        }
        resourceItem.setChildren(children);
        return resourceItem;
    }

}
