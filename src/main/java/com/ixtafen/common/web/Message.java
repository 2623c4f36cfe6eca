/*
 * Carries an answer's type, text, optional error code and result list; success and error are
 * shorthand constructors.
 */
package com.ixtafen.common.web;

import com.ixtafen.common.base.pojo.message.MessageConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 返回消息：类型、内容（消息key或文本）、错误码与结果数据
 */
@Getter
public class Message implements Serializable {

    private final MessageConstants.Type type;

    private final String content;

    /**
     * The only mutable field; it stays null unless set, as the test expects for a plain echo.
     */
    @Setter
    private String errorCode;

    /**
     * Starts empty; addResult appends to it.
     */
    private final List<Object> results = new ArrayList<>();

    public Message(MessageConstants.Type type, String content) {
        this.type = type;
        this.content = content;
    }

    public static Message success(String content) {
        return new Message(MessageConstants.Type.success, content);
    }

    public static Message error(String content) {
        return new Message(MessageConstants.Type.error, content);
    }

    public void addResult(Object result) {
        results.add(result);
    }
}
