/*
 * Mutable bean for the scan request. The mappings arrive already serialized as a JSON string in
 * aaMap, so a reader parses them a second time, as AutoScanStarterTest does; resourceItemList
 * stays a nested array.
 */
package com.calnelor.autoscan.component;

import java.util.List;

/**
 * 自动扫描接口的请求体：映射信息（JSON字符串）和资源码树。
 */
public class AutoScanBody {
    private String aaMap;
    private List<ResourceItem> resourceItemList;

    public String getAaMap() {
        return aaMap;
    }

    public void setAaMap(String aaMap) {
        this.aaMap = aaMap;
    }

    public List<ResourceItem> getResourceItemList() {
        return resourceItemList;
    }

    public void setResourceItemList(List<ResourceItem> resourceItemList) {
        this.resourceItemList = resourceItemList;
    }
}
