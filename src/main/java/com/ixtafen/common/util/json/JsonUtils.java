/*
 * Converts between objects and JSON text with one shared Jackson ObjectMapper, turning Jackson's
 * checked errors into unchecked ones.
 */
package com.ixtafen.common.util.json;

import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具（Jackson）
 */
public class JsonUtils {

    /**
     * ObjectMapper is thread-safe once configured, so one instance serves all calls.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // JsonProcessingException is an IOException, so it fits UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T toObject(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
