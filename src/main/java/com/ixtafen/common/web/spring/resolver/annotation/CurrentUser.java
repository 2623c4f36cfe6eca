/*
 * Marks controller parameters for the library's current-user argument resolver.
 */
package com.ixtafen.common.web.spring.resolver.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入当前用户数据：id、name、account、userEntity或属性路径，空值为id
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface CurrentUser {
    /**
     * A property path such as "loginMode.declaringClass.simpleName" also works, as
     * SecurityJobsTest shows.
     */
    String value() default "";
}
