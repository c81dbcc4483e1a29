/*
 * Holds the authorization data of one endpoint, set once by the constructor and read through
 * getters. AutoScanStarterTest expects it to serialize to JSON with the fields requestName,
 * methodName, isWithoutAuth, isSkipAuth and resourceCodes.
 */
package com.calnelor.autoscan.component;

/**
 * 接口的鉴权信息：请求名称、调用方法、两个跳过标记和资源码。
 */
public class AuthorizationInfo {
    private final String requestName;
    private final String methodName;
    private final boolean isWithoutAuth;
    private final boolean isSkipAuth;
    private final String[] resourceCodes;

    public AuthorizationInfo(String requestName, String methodName, boolean isWithoutAuth, boolean isSkipAuth, String[] resourceCodes) {
        this.requestName = requestName;
        this.methodName = methodName;
        this.isWithoutAuth = isWithoutAuth;
        this.isSkipAuth = isSkipAuth;
        this.resourceCodes = resourceCodes;
    }

    public String getRequestName() {
        return requestName;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * The getter is named getIsWithoutAuth, so Jackson names the JSON property isWithoutAuth.
     */
    public boolean getIsWithoutAuth() {
        return isWithoutAuth;
    }

    public boolean getIsSkipAuth() {
        return isSkipAuth;
    }

    public String[] getResourceCodes() {
        return resourceCodes;
    }
}
