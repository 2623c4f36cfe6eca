/*
 * Shared message keys and response helpers for the Shiro filters. The helpers write a JSON 401 or
 * 200 Message to the response obtained through WebUtil, or redirect to a login URL.
 */
package com.ixtafen.common.web.security.shiro.filter;

import com.ixtafen.common.util.json.JsonUtils;
import com.ixtafen.common.util.lang.StringUtil;
import com.ixtafen.common.web.Message;
import com.ixtafen.common.web.WebUtil;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.shiro.web.util.WebUtils;

public class FilterConstants {
    public static final String MESSAGE_SUCCESS = "common.login.success";
    public static final String MESSAGE_FAIL = "common.login.fail";
    public static final String MESSAGE_ACCESS_DENIED = "No login or unauthorized";

    public static void responseMessageAccessDenied() throws Exception {
        // 返回401无权限消息
        Message message = Message.error(MESSAGE_ACCESS_DENIED);
        message.setErrorCode(Objects.toString(401));
        // The HTTP status and the message's errorCode both carry 401, so clients can read it from
        // either.
        WebUtils.toHttp(WebUtil.getResponse()).setStatus(401);
        WebUtil.responseJson(JsonUtils.toJson(message));
    }

    public static void responseSuccessMessage() {
        // 返回成功消息
        Message message = Message.success("");
        WebUtils.toHttp(WebUtil.getResponse()).setStatus(200);
        WebUtil.responseJson(JsonUtils.toJson(message));
    }



    public static void redirectToLogin(ServletRequest request, ServletResponse response, String loginUrl) throws IOException {
        if(request instanceof HttpServletRequestWrapper){
            HttpServletRequestWrapper requestWrapper = (HttpServletRequestWrapper) request ;
            String queryString = requestWrapper.getQueryString() ;
            if(StringUtil.isNotBlank(queryString)){
                // The original query string is appended with '?' or '&' as needed: "/login" with
                // "a=1" gives "/login?a=1", and "/login?x=2" gives "/login?x=2&a=1". Requests that
                // are not HttpServletRequestWrapper instances are redirected without it.
                loginUrl += (loginUrl.contains("?") ? "&" : "?") + queryString  ;
            }
        }

        WebUtils.issueRedirect(request, response, loginUrl);
    }

}
