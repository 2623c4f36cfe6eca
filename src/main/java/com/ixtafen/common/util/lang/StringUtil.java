/*
 * Wraps the Commons Lang blank checks and a null-keeping string conversion.
 */
package com.ixtafen.common.util.lang;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isBlank(CharSequence str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(CharSequence str) {
        return StringUtils.isNotBlank(str);
    }

    public static String toString(Object obj) {
        // Returns null, not the text "null", for a null object.
        return Objects.toString(obj, null);
    }

    /**
     * 对象非空且其文本非空白
     */
    public static boolean checkObj(Object obj) {
        // Goes by the object's toString: "  " gives false, the number 0 gives true.
        return obj != null && isNotBlank(obj.toString());
    }
}
