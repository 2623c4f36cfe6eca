/*
 * Static helpers over Shiro's SecurityUtils for logging in the current subject from an HTTP
 * request and for reading its principal. Both login methods build the same ExtAuthenticationToken
 * from the given account and password plus request data. That data is the userEntity and loginMode
 * attributes, the captchaId, captcha, isCaptcha and rememberMe parameters, the User-Agent header
 * and the remote host. The userEntity attribute must be set on the request before either method is
 * called.
 */
package com.ixtafen.common.web.security.shiro;

import com.ixtafen.common.base.pojo.security.LoginModeType;
import com.ixtafen.common.base.pojo.security.Principal;
import com.ixtafen.common.util.lang.StringUtil;
import com.ixtafen.common.web.security.shiro.token.ExtAuthenticationToken;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.WebUtils;
import org.springframework.util.Assert;

public class SecurityUtil extends SecurityUtils {

    /**
     * 用户session key
     */
    public static final String SESSION_USER_KEY = "session_User_Key_413sdfasd";

    /**
     * 登陆_通过帐号获取验证码校验
     *
     * @param account 帐号
     * @param pwd 密码
     * @param request HttpRequest
     */
    @Deprecated
    public static void loginForCode(String account, String pwd, HttpServletRequest request) {
        // A missing userEntity attribute makes Assert.notNull throw IllegalArgumentException
        // before any login attempt.
        Assert.notNull(request.getAttribute("userEntity"));
        String userEntity = StringUtil.toString(request.getAttribute("userEntity"));
        //后端会对该值做不同判断
        LoginModeType loginMode =
                LoginModeType.valueOf(StringUtil.toString(StringUtil.checkObj(request.getAttribute("loginMode")) ? request.getAttribute("loginMode") : LoginModeType.BaseLogin));
        String captchaId = request.getParameter("captchaId");
        String captcha = request.getParameter("captcha");
        String sBrowserType = request.getHeader("User-Agent");
        String host = request.getRemoteHost();

        // Three-state: null when isCaptcha is absent, otherwise true or false as parsed by
        // WebUtils.isTrue.
        Boolean isCaptcha = request.getParameter("isCaptcha") != null ? WebUtils.isTrue(request, "isCaptcha") : null;

        // 记住帐号密码标志，可自行更改为cookie方式处理
        Boolean rememberMe = WebUtils.isTrue(request, "rememberMe");
        // 密码登陆
        ExtAuthenticationToken token = new ExtAuthenticationToken(account, pwd, captchaId, captcha, rememberMe, host, sBrowserType, userEntity, loginMode, isCaptcha);
        // Shiro's login throws an AuthenticationException when the token is rejected, so callers
        // handle failure by catching it.
        SecurityUtil.getSubject().login(token); //登录验证
    }


    /**
     * 登陆_通过RSA帐号获取验证码校验
     *
     * @param account 帐号
     * @param rsaPwd 密码
     * @param request HttpRequest
     */
    @Deprecated
    public static void loginRSAForCode(String account, String rsaPwd, HttpServletRequest request) {
        Assert.notNull(request.getAttribute("userEntity"));
        String userEntity = StringUtil.toString(request.getAttribute("userEntity"));
        //后端会对该值做不同判断
        LoginModeType loginMode =
                LoginModeType.valueOf(StringUtil.toString(StringUtil.checkObj(request.getAttribute("loginMode")) ? request.getAttribute("loginMode") : LoginModeType.BaseLogin));
        String captchaId = request.getParameter("captchaId");
        String captcha = request.getParameter("captcha");
        String sBrowserType = request.getHeader("User-Agent");
        String host = request.getRemoteHost();

        Boolean isCaptcha = request.getParameter("isCaptcha") != null ? WebUtils.isTrue(request, "isCaptcha") : null;

        // 记住帐号密码标志，可自行更改为cookie方式处理
        Boolean rememberMe = WebUtils.isTrue(request, "rememberMe");
        // 密码登陆
        ExtAuthenticationToken token = new ExtAuthenticationToken(account, rsaPwd, captchaId, captcha, rememberMe, host, sBrowserType, userEntity, loginMode, isCaptcha);
        // Builds the same token as loginForCode, with rsaPwd passed in the password position.
        SecurityUtil.getSubject().login(token); //登录验证
    }

    /**
     * 获取principal
     *
     * @return principal实例
     */
    public static <T extends Principal> T getPrincipal() {
        T principal = null;
        Subject subject = SecurityUtil.getSubject();
        if (subject != null)
            principal = (T) subject.getPrincipal();
        return principal;
    }

}
