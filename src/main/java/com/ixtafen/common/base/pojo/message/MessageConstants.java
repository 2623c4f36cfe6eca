/*
 * Defines the two message types, success and error, that Message carries.
 */
package com.ixtafen.common.base.pojo.message;

/**
 * 消息常量
 */
public class MessageConstants {

    /**
     * 消息类型
     */
    public enum Type {
        success, error
    }
}
