/*
 * Loads config.properties into one shared Properties object in the static initializer, which runs
 * when the class is first used.
 */
package com.ixtafen.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * 配置：应用在classpath下提供的config.properties，只加载一次
 */
public class ConfigUtils {

    public static final Properties config;

    static {
        try {
            // loadAllProperties merges every config.properties found on the classpath; an
            // IOException here makes class initialization fail.
            config = PropertiesLoaderUtils.loadAllProperties("config.properties");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
