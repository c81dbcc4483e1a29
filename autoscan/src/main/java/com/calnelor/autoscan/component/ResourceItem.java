/*
 * One node of the resource-code tree that ResourceCodeUtils reads from YAML: a code, a display
 * name and child nodes, filled through setters.
 */
package com.calnelor.autoscan.component;

import java.util.List;

/**
 * 资源码yml文件中的一项：资源码、名称和子资源。
 */
public class ResourceItem {
    private String resourceCode;
    private String resourceName;
    /**
     * Each child is itself a ResourceItem, so the tree can be of any depth; readers walk it
     * recursively.
     */
    private List<ResourceItem> children;

    public String getResourceCode() {
        return resourceCode;
    }

    public void setResourceCode(String resourceCode) {
        this.resourceCode = resourceCode;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public List<ResourceItem> getChildren() {
        return children;
    }

    public void setChildren(List<ResourceItem> children) {
        this.children = children;
    }
}
