/*
 * Resolves controller parameters to the current user. This covers parameters whose declared type
 * Principal can be assigned to, Object included, and parameters marked with @CurrentUser. The user
 * comes from SecurityUtil, with a fallback to a Principal stored in the Shiro session under
 * SESSION_USER_KEY. An annotated parameter of some other type receives the one property named by
 * the annotation value. Otherwise the whole Principal is passed, or null when no user is found.
 */
package com.ixtafen.common.web.spring.resolver;

import com.ixtafen.common.base.pojo.security.Principal;
import com.ixtafen.common.util.lang.StringUtil;
import com.ixtafen.common.web.security.shiro.SecurityUtil;
import com.ixtafen.common.web.spring.resolver.annotation.CurrentUser;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class CurrentUserMethodArgumentResolver implements HandlerMethodArgumentResolver {
    private static final Logger LOG = LoggerFactory.getLogger(CurrentUserMethodArgumentResolver.class);

    /**
     * 适配参数判断
     *
     * @param parameter
     * @return true：进入处理 false：走下一个load
     */
    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        Class<?> clazz = parameter.getParameterType();
        // The test runs in this direction: it is true for Principal and its supertypes such as
        // Object, but false for subclasses of Principal.
        if (clazz.isAssignableFrom(Principal.class)) {
            return true;
        }
        if (parameter.hasParameterAnnotation(CurrentUser.class)) {
            return true;
        }
        return false;
    }

    /**
     * 参数组装
     */
    @Override
    public Object resolveArgument(MethodParameter parameter,//获得controller入参对象
                                  ModelAndViewContainer mavContainer, //获得视图和model,通常为空
                                  NativeWebRequest webRequest,//获得request
                                  WebDataBinderFactory binderFactory //通过它创建WebDataBinder
                                  ) throws Exception {

        Object result = null;
        Principal principal = SecurityUtil.getPrincipal();
        if (principal == null) {
            // Used only when the security context holds no principal. A session attribute of any
            // other type is ignored.
            Object sessionUser = SecurityUtil.getSubject().getSession().getAttribute(SecurityUtil.SESSION_USER_KEY);
            if (sessionUser != null && sessionUser instanceof Principal) {
                principal = (Principal) sessionUser;
            }
        }
        // An annotated parameter typed as Principal or one of its supertypes still gets the whole
        // Principal. When no principal is found, every parameter gets null, whatever its
        // annotation says.
        if (principal != null && parameter.hasParameterAnnotation(CurrentUser.class) && !parameter.getParameterType().isAssignableFrom(Principal.class)) {
            //通过注解的值返回当前用户数据
            CurrentUser currentUserAnnotation = parameter.getParameterAnnotation(CurrentUser.class);
            String annVal = currentUserAnnotation.value();
            // Four values are handled directly. Any other value is treated as a property path on
            // the Principal.
            switch (annVal) {
                case "id":
                    result = principal.getId();
                    break;
                case "name":
                    result = principal.getName();
                    break;
                case "account":
                    result = principal.getAccount();
                    break;
                case "userEntity":
                    //实体对象获取
                    result = principal.getUserEntity();
                    break;
                default: {
                    // A blank value returns the id, just as "id" does.
                    if (StringUtil.isBlank(annVal)) {
                        result = principal.getId();
                        break;
                    }
                    //通过反射获取
                    try {
                        // annVal may be a dotted path such as "a.b", read getter by getter. A
                        // missing property, or a null partway along the path, throws, and the
                        // catch below turns that into null.
                        result = BeanUtilsBean.getInstance().getPropertyUtils().getNestedProperty(principal, annVal);
                    } catch (Exception e) {
                        //报错不处理
                        LOG.warn("获取用户属性【" + annVal + "】异常，返回【null】处理！", e);
                        result = null;
                    }
                    break;
                }
            }

        } else {
            //默认返回Principal
            result = principal;
        }
        return result;
    }
}
