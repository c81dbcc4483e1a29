/*
 * Map key that pairs a path pattern with an HTTP method. Because equals and hashCode use both
 * fields, GET /a and POST /a are separate keys.
 */
package com.calnelor.autoscan.component;

import java.util.Objects;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 映射表的键：请求路径加HTTP方法，两者都相同即相等；JSON以toString()写出键。
 */
public class AuthorizationUri {
    private final String pattern;
    private final RequestMethod method;

    public AuthorizationUri(String pattern, RequestMethod method) {
        this.pattern = pattern;
        this.method = method;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuthorizationUri)) {
            return false;
        }
        AuthorizationUri that = (AuthorizationUri) o;
        // RequestMethod is an enum, so == compares it, and a null method equals only another null
        // method.
        return Objects.equals(pattern, that.pattern) && method == that.method;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pattern, method);
    }

    @Override
    public String toString() {
        // Gives text such as "POST /b", the form of the keys the tests read back; a null method
        // prints as "null".
        return method + " " + pattern;
    }
}
