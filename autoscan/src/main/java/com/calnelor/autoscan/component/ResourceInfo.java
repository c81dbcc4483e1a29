/*
 * Method annotation kept at runtime. AutoScanStarterTest expects a listed code that is absent from
 * the known-code set to make the mapping build throw.
 */
package com.calnelor.autoscan.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口所属的资源码，须在资源码yml文件中定义。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResourceInfo {
    String[] value();
}
