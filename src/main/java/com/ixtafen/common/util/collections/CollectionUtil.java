/*
 * Offers a null-tolerant way to take a list's first element.
 */
package com.ixtafen.common.util.collections;

import java.util.List;

/**
 * 集合工具
 */
public class CollectionUtil {

    /**
     * 第一个元素，列表为空时返回null
     */
    public static <T> T getFirst(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
