/*
 * An AuthorizationException subtype for denied access, with the four usual constructors passing
 * message and cause to the parent.
 */
package com.ixtafen.common.web.security.shiro.filter;

import org.apache.shiro.authz.AuthorizationException;

/**
 * 描述：无权限访问异常
 *
 */
public class AccessDeniedShiroException extends AuthorizationException {


    public AccessDeniedShiroException() {
    }

    public AccessDeniedShiroException(String message) {
        super(message);
    }

    public AccessDeniedShiroException(Throwable cause) {
        super(cause);
    }

    public AccessDeniedShiroException(String message, Throwable cause) {
        super(message, cause);
    }

}
