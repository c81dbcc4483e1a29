/*
 * Loads resourcecode.yml from the classpath into a tree of ResourceItem. Each top-level key
 * becomes a root item. Inside an item's map, "name" gives its name and each map-valued entry holds
 * child items keyed by code, which are read recursively. A missing file, an empty document or any
 * error while reading gives null instead of an exception, so callers must handle null.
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
     * 读取资源码结果文件
     */
    public static List<ResourceItem> readYmlResource() {
        Yaml yaml = new Yaml();

        try {
            ClassPathResource resource = new ClassPathResource("resourcecode.yml");
            // A missing file gives null, which the listener treats like an empty list.
            if(!resource.exists()){
                log.warn("没有获取到resourcecode.yml文件");
                return null;
            }
            Map rootMap;
            // try-with-resources closes the stream even when parsing fails.
            try (InputStream inputStream = resource.getInputStream()) {
                rootMap = yaml.loadAs(inputStream, Map.class);
            }
            if (rootMap == null || rootMap.isEmpty()) {
                return null;
            }
            List<ResourceItem> resourceItemList = new ArrayList<>(rootMap.size());
            for(Object key : rootMap.keySet()){
                // Keys must be Strings and values must be maps. A non-String key or a scalar value
                // throws ClassCastException, which the catch below turns into null for the whole
                // file.
                resourceItemList.add(getResourceItem((String) key, (Map) rootMap.get(key)));
            }
            return resourceItemList;
        }catch (Exception e){
            log.error("读取资源码结果文件异常", e);
            return null;
        }
    }

    /**
     * The map given here is the item's own map; each map value under it is a group of children.
     */
    private static ResourceItem getResourceItem(String resourceCode, Map rootMap) {
        ResourceItem resourceItem = new ResourceItem();
        resourceItem.setResourceCode(resourceCode);

        // A key with no fields loads as null, and calling size on it throws. That exception
        // reaches readYmlResource's catch and yields null.
        List<ResourceItem> valueList = new ArrayList<>(rootMap.size());

        for(Object key : rootMap.keySet()){
            String keyStr = (String) key;
            Object value = rootMap.get(key);
            // For example, "order: {name: Orders, items: {order.view: {name: View}}}" gives root
            // "order" named "Orders" with one child "order.view" named "View". Scalar values under
            // any key other than "name" are ignored.
            if(StringUtils.equals(keyStr, "name")){
                resourceItem.setResourceName((String)value);
                continue;
            }
            // 判断value的类型
            if(value instanceof Map){
                Map valueMap = (Map) value;
                for(Object key2 : valueMap.keySet()){
                    // Each child is read from its own map, valueMap.get(key2), which must also be a map.
                    valueList.add(getResourceItem((String)key2, (Map) valueMap.get(key2)));
                }
            }
        }
        resourceItem.setChildren(valueList);
        return resourceItem;
    }

    /**
     * Runs the reader once by hand. The result is discarded, so only its log output shows what
     * happened.
     */
    public static void main(String[] args) {
        ResourceCodeUtils.readYmlResource();
    }
}
