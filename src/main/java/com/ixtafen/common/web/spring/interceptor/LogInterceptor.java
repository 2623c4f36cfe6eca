/*
 * Writes one access-log line per request through the "web-access" logger. The caller identity, a
 * fresh log id, the session id and, if the properties enable them, the URI, client IP, chosen
 * headers and parameters are put into SLF4J's MDC for the log layout to print. preHandle stores
 * the start time in a thread-local and fills the MDC. postHandle measures the elapsed time, warns
 * above the slow-request threshold and clears the MDC, and afterCompletion clears it again. The
 * MDC and the thread-local are per thread, so these calls must run on the request's thread in that
 * order.
 */
package com.ixtafen.common.web.spring.interceptor;

import com.ixtafen.common.base.pojo.security.Principal;
import com.ixtafen.common.util.json.JsonUtils;
import com.ixtafen.common.web.WebUtil;
import com.ixtafen.common.web.security.shiro.SecurityUtil;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.NamedThreadLocal;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 请求访问日志拦截器
 **
 */
public class LogInterceptor extends HandlerInterceptorAdapter {
    private static final String LOG_CFG = "common.web.spring.interceptor.log";

    /**
     * MDC使用的KEY
     */
    private static final String LOGIN_USER_NAME = "loginUserName";
    /**
     * Values are stored in the MDC under these keys, so any layout that prints them must use the
     * same names.
     */
    private static final String LOG_ID = "logId";
    private static final String SESSION_ID = "sessionId";
    private static final String REQUEST_URI = "requestURI";
    private static final String REQUEST_IP = "requestIp";
    private static final String REQUEST_HEADERS = "requestHeaders";
    private static final String REQUEST_PARAMS = "requestParams";

    /**
     * 访问日志记录器
     */
    private static final Logger ACCESS_LOG = LoggerFactory.getLogger("web-access");

    private static final Logger logger = LoggerFactory.getLogger(LogInterceptor.class);

    /**
     * 判定慢请求的评定阈值
     */
    @Value("${" + LOG_CFG + ".slow.request.millis" + ":5000}")
    private Long slowRequestMillis;

    /**
     * Each print flag defaults to true when its property is absent.
     */
    @Value("${" + LOG_CFG + ".print.detail" + ":true}")
    private Boolean isPrintDetail;

    @Value("${" + LOG_CFG + ".print.request.uri" + ":true}")
    private Boolean isPrintRequestURI;

    @Value("${" + LOG_CFG + ".print.request.ip" + ":true}")
    private Boolean isPrintRequestIp;

    @Value("${" + LOG_CFG + ".print.request.headers" + ":true}")
    private Boolean isPrintRequestHeaders;

    @Value("${" + LOG_CFG + ".print.request.params" + ":true}")
    private Boolean isPrintRequestParams;

    /**
     * Unlike the flags, this placeholder has no default. The header names listed here are the only
     * ones getHeaders writes.
     */
    @Value("${" + LOG_CFG + ".print.header.vars" + "}")
    private String[] printHeaderVars;

    /**
     * Carries the start time from preHandle to postHandle on the same thread.
     */
    private NamedThreadLocal<Long> startTimeThreadLocal = new NamedThreadLocal<>("executeTimeWatch");

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        //记录执行时间的开始
        long beginTime = System.currentTimeMillis();
        startTimeThreadLocal.set(beginTime);
        logAccess(request);
        // Always returns true, so logging never stops the request chain.
        return true;
    }

    public void logAccess(HttpServletRequest request) {
        String username = getUsername();
        // Gives a 32-character hex id, which is a random 36-character UUID with its four hyphens
        // removed.
        String logId = UUID.randomUUID().toString().replaceAll("-", "");
        MDC.put(LOGIN_USER_NAME, username);
        MDC.put(LOG_ID, logId);
        // getSession() creates a session when the request has none, so every logged request gets a
        // session id.
        MDC.put(SESSION_ID, request.getSession().getId());

        //打印详细日志
        addLogVar(request);
        // The message text is empty. What the line shows depends on the web-access layout printing
        // the MDC values set just before.
        ACCESS_LOG.info("");
    }

    /**
     * Spring skips postHandle when the handler throws, so such requests get no slow-request
     * warning. afterCompletion clears the MDC for them.
     */
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        //记录执行时间的结束并打印日志
        long endTime = System.currentTimeMillis();
        // Elapsed milliseconds since preHandle. For example, start 1000 and end 6200 give 5200,
        // which is above the default 5000 and logs a warning. Exactly 5000 does not.
        long executeTime = endTime - startTimeThreadLocal.get();
        if (executeTime > slowRequestMillis) {
            logger.warn("记录慢请求！请求路径：{} | 执行方法：{} | 耗时：{}ms", request.getRequestURI(), handler, executeTime);
        }
        // Clearing here and again in afterCompletion is harmless, because removing an absent MDC
        // key does nothing.
        clearLogVar();
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        clearLogVar();
    }

    public void addLogVar(HttpServletRequest request) {
        // With detail off, none of the optional keys are set, and clearLogVar skips them the same
        // way.
        if (!isPrintDetail) {
            return;
        }
        if (isPrintRequestURI) {
            MDC.put(REQUEST_URI, request.getRequestURI());
        }
        if (isPrintRequestIp) {
            MDC.put(REQUEST_IP, WebUtil.getIpAddr(request));
        }
        if (isPrintRequestHeaders) {
            String headers = getHeaders(request);
            MDC.put(REQUEST_HEADERS, headers);
        }
        if (isPrintRequestParams) {
            String params = getParams(request);
            MDC.put(REQUEST_PARAMS, params);
        }
    }


    public void clearLogVar() {
        MDC.remove(LOGIN_USER_NAME);
        MDC.remove(LOG_ID);
        MDC.remove(SESSION_ID);
        // Mirrors addLogVar's flag checks, so each optional key removed here is one that addLogVar
        // may have set.
        if (!isPrintDetail) {
            return;
        }
        if (isPrintRequestURI) {
            MDC.remove(REQUEST_URI);
        }
        if (isPrintRequestIp) {
            MDC.remove(REQUEST_IP);
        }
        if (isPrintRequestHeaders) {
            MDC.remove(REQUEST_HEADERS);
        }
        if (isPrintRequestParams) {
            MDC.remove(REQUEST_PARAMS);
        }
    }

    protected String getUsername() {
        Principal principal = SecurityUtil.getPrincipal();
        // Requests with no logged-in principal are labelled with this guest name.
        String username = "游客";
        if (principal != null) {
            // Joins id, name and account with commas, so id 7, name A and account a give "7,A,a".
            // A null field prints as "null".
            username = principal.getId() + "," + principal.getName() + "," + principal.getAccount();
        }
        return username;
    }

    public String getParams(HttpServletRequest request) {
        // The servlet parameter map is immutable, so it is copied into a LinkedHashMap, which
        // keeps its order, before values are masked.
        Map<String, String[]> params = new LinkedHashMap<>(request.getParameterMap());
        // Parameter values are String arrays, so ?q=a serializes as {"q":["a"]}. A parameter whose name holds
        // "password" is logged as ******.
        params.replaceAll((name, values) -> StringUtils.containsIgnoreCase(name, "password") ? new String[]{"******"} : values);
        return JsonUtils.toJson(params);
    }

    /**
     * Each header named in print.header.vars is written as "name:" followed by its values, each
     * value ending in a space, with no other separator. So Host a and Accept b, c give "Host:a Accept:b c ".
     */
    public String getHeaders(HttpServletRequest request) {
        StringBuilder headers = new StringBuilder();
        for (String name : printHeaderVars) {
            headers.append(name).append(":");
            // A header absent from the request still writes "name:" with no values after it.
            Enumeration<String> valueEnumeration = request.getHeaders(name);
            while (valueEnumeration.hasMoreElements()) {
                headers.append(valueEnumeration.nextElement()).append(" ");
            }
        }
        return headers.toString();
    }
}
