/*
 * Turns exceptions thrown by handlers into a Message through a pluggable converter, then answers
 * in one of two ways. Normal page requests get the mapped error view, with any configured status
 * code applied and the message under the model key "message". Ajax requests, as WebUtil judges
 * them, get a JSON view whose model holds the message's own serialized fields. When no view name
 * is mapped for the exception, it returns null so Spring can try the next resolver.
 */
package com.ixtafen.common.web.spring.exception;

import com.ixtafen.common.service.exception.ExceptionMessageConverter;
import com.ixtafen.common.service.exception.impl.ExceptionMessageConverterImpl;
import com.ixtafen.common.util.json.JsonUtils;
import com.ixtafen.common.web.Message;
import com.ixtafen.common.web.WebUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * 扩展SimpleMappingExceptionResolver，收集异常消息（ajax返回json格式数据，html返回结果）
 *
 */
public class ExtSimpleMappingExceptionResolver extends SimpleMappingExceptionResolver {

    private Logger logger = LoggerFactory.getLogger(ExtSimpleMappingExceptionResolver.class);

    /**
     * Defaults to ExceptionMessageConverterImpl, so the setter is only needed to plug in a
     * different converter.
     */
    private ExceptionMessageConverter exceptionMessageConverter = new ExceptionMessageConverterImpl();

    public ExceptionMessageConverter getExceptionMessageConverter() {
        return exceptionMessageConverter;
    }

    public void setExceptionMessageConverter(ExceptionMessageConverter exceptionMessageConverter) {
        this.exceptionMessageConverter = exceptionMessageConverter;
    }

    @Override
    protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {

        //处理异常
        String viewName = determineViewName(ex, request);
        // The message is built before the view check, so the converter runs even when null is
        // returned below.
        Message message = exceptionMessageConverter.throwable2Message(ex);
        // The mapped view name decides whether this resolver handles the exception at all. An Ajax
        // request whose exception has no mapping also gets null.
        if (viewName != null) {
            // Apply HTTP status code for error views, if specified.
            // Only apply it if we're processing a top-level request.
            if (!WebUtil.isAjaxRequest(request)) {
                // Spring's lookup gives the status code mapped to this view name, or the default
                // status code if one is set.
                Integer statusCode = determineStatusCode(request, viewName);
                if (statusCode != null) {
                    applyStatusCodeIfPossible(request, response, statusCode);
                }
                ModelAndView view = getModelAndView(viewName, ex, request);
                view.addObject("message", message);
                return view;
            } else {
                MappingJackson2JsonView view = new MappingJackson2JsonView();
                ModelAndView modelAndView = new ModelAndView(view);
                // Round-trips the Message through JSON into a Map, so each serialized field of the
                // message becomes a top-level model attribute that MappingJackson2JsonView then
                // renders as one JSON object.
                modelAndView.addAllObjects((Map<String, ?>) JsonUtils.toObject(JsonUtils.toJson(message), Map.class));
                return modelAndView;
            }
        } else {
            return null;
        }
    }


}
