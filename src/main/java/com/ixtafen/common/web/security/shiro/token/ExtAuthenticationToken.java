/*
 * Extends Shiro's username-password token with captcha, browser, user-entity and login-mode data,
 * all fixed at construction.
 */
package com.ixtafen.common.web.security.shiro.token;

import com.ixtafen.common.base.pojo.security.LoginModeType;

import lombok.Getter;
import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * 扩展的登录凭证：验证码、浏览器类型、用户实体标识与登录方式
 */
@Getter
public class ExtAuthenticationToken extends UsernamePasswordToken {

    private final String captchaId;

    private final String captcha;

    private final String browserType;

    private final String userEntity;

    private final LoginModeType loginMode;

    private final Boolean isCaptcha;

    public ExtAuthenticationToken(String account, String password, String captchaId, String captcha, Boolean rememberMe, String host,
                                  String browserType, String userEntity, LoginModeType loginMode, Boolean isCaptcha) {
        // The superclass takes a primitive boolean, so rememberMe is unboxed and must not be null;
        // the superclass keeps the account, the password as characters, and the host.
        super(account, password, rememberMe, host);
        this.captchaId = captchaId;
        this.captcha = captcha;
        this.browserType = browserType;
        this.userEntity = userEntity;
        this.loginMode = loginMode;
        this.isCaptcha = isCaptcha;
    }
}
