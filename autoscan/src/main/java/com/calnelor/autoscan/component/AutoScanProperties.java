/*
 * Holds the auto-scan settings as plain strings, filled from configuration through the properties
 * bean, with a default for every field except routeIds.
 */
package com.calnelor.autoscan.component;

public class AutoScanProperties {
    /**
     * Has no default; a blank value makes the scan fail before any request is sent.
     */
    private String routeIds;
    /**
     * Holds a port only, which is joined to the local host address to probe /request_mappings.
     */
    private String localHost = "8080";

    private String invokeUrl = "http://tenant-service:8080";
    /**
     * Sent unchanged as the isServicePackage query parameter.
     */
    private String isServicePackage = "1";

    private String enabled = "false";

    private String yamlPath = "resourcecode.yml";

    public String getRouteIds() {
        return routeIds;
    }

    public void setRouteIds(String routeIds) {
        this.routeIds = routeIds;
    }

    public String getInvokeUrl() {
        return invokeUrl;
    }

    public void setInvokeUrl(String invokeUrl) {
        this.invokeUrl = invokeUrl;
    }

    public String getLocalHost() {
        return localHost;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public String getIsServicePackage() {
        return isServicePackage;
    }

    public void setIsServicePackage(String isServicePackage) {
        this.isServicePackage = isServicePackage;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getYamlPath() {
        return yamlPath;
    }

    public void setYamlPath(String yamlPath) {
        this.yamlPath = yamlPath;
    }
}
