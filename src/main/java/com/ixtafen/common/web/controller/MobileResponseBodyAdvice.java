/*
 * Post-processes every controller response body. When the request carries a platform header naming
 * android, ios or wp (case ignored), the body is wrapped in a success Message with error code "0"
 * and the original body as its result. Requests without a recognised header, and handlers whose
 * declared return type is already a Message, pass through unchanged. When Spring picked the string
 * converter, the wrapped message is serialized to JSON text so that converter still receives a
 * String.
 */
package com.ixtafen.common.web.controller;

import com.ixtafen.common.base.pojo.message.MessageConstants;
import com.ixtafen.common.util.collections.CollectionUtil;
import com.ixtafen.common.util.json.JsonUtils;
import com.ixtafen.common.util.lang.StringUtil;
import com.ixtafen.common.web.Message;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 移动端统一返回消息
 */
@ControllerAdvice(annotations={RestController.class, Controller.class})
@Order(1)
public class MobileResponseBodyAdvice implements ResponseBodyAdvice<Object> {
    /**
     * 返回成功.
     */
    private static final String CODE_SUCCESS = "0";

    /**
     * 移动端消息类型（须保持有序，供二分查找）。
     */
    private static final String[] platforms = new String[]{"android", "ios", "wp"};

    /**
     * 请求头消息参数标识，标识为移动端消息。
     */
    private static final String HEADER_PLATFORM_PARAMS = "platform" ;

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Returns true for every handler and converter, so the platform and type checks all happen
        // in beforeBodyWrite.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        HttpHeaders headers = request.getHeaders();
        // 非移动端调用
        if(!headers.containsKey(HEADER_PLATFORM_PARAMS)){
            return body ;
        }

        // Only the first header value is used. Objects.toString turns a null into the text "null",
        // which is not blank but is also not a listed platform, so it still falls through at the
        // search below.
        String platform = Objects.toString(CollectionUtil.getFirst(headers.get(HEADER_PLATFORM_PARAMS)));

        // 不合规的移动端类型。
        if(StringUtil.isBlank(platform)){
            return body ;
        }

        // 不合规的移动端类型。
        if(Arrays.binarySearch(platforms,platform.toLowerCase())<0){
            return body ;
        }

        Class<?> parameterType = returnType.getParameterType();

        // Checks the declared return type, not the runtime body, so a handler declared to return
        // Object that hands back a Message is still wrapped.
        if(Message.class.isAssignableFrom(parameterType)){
            return body ;
        }

        // 包装公共移动端返回结构。
        Message message=  new Message(MessageConstants.Type.success, "");

        message.setErrorCode(CODE_SUCCESS);

        message.addResult(body);

        // 字符串转换器只能写出字符串。
        if(StringHttpMessageConverter.class.isAssignableFrom(selectedConverterType)){
            return JsonUtils.toJson(message);
        }

        return message;
    }// End Of beforeBodyWrite
}
