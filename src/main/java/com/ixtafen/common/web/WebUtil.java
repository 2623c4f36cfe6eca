/*
 * Helpers for the current servlet exchange: get the response bound to the thread, write JSON to
 * it, detect ajax calls and pick the client IP.
 */
package com.ixtafen.common.web;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Web工具
 */
public class WebUtil {

    /**
     * 当前请求的响应（RequestContextHolder）
     */
    public static HttpServletResponse getResponse() {
        // Throws IllegalStateException when no request is bound to the thread, for example outside
        // RequestContextFilter's scope.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
    }

    /**
     * 向当前响应写出json
     */
    public static void responseJson(String json) {
        HttpServletResponse response = getResponse();
        // Set before getWriter so the writer uses UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        try {
            response.getWriter().write(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean isAjaxRequest(HttpServletRequest request) {
        // A missing header gives null and so false; the value is compared ignoring case.
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }

    /**
     * 客户端IP：X-Forwarded-For中的第一个地址，否则为远程地址
     */
    public static String getIpAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            return StringUtils.substringBefore(forwarded, ",").trim();
        }
        return request.getRemoteAddr();
    }
}
