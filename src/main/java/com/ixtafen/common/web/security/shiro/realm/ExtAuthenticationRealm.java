/*
 * Authenticates and authorizes Shiro subjects by choosing pluggable strategies from injected maps
 * keyed on user type and login mode. At login, doGetAuthenticationInfo loads the user, runs the
 * validators, records a log entry and wraps a principal built by principalBuilderService.
 * doGetAuthorizationInfo later reads that principal's user type and mode back to fetch its
 * permission strings. The login path reads its three maps without null checks, so they must be set
 * before the first login.
 */
package com.ixtafen.common.web.security.shiro.realm;

import com.ixtafen.common.base.pojo.security.LoginModeType;
import com.ixtafen.common.base.pojo.security.Principal;
import com.ixtafen.common.base.repository.entity.BaseUserEntity;
import com.ixtafen.common.web.security.shiro.principal.PrincipalBuilderService;
import com.ixtafen.common.web.security.shiro.principal.impl.PrincipalBuilderServiceImpl;
import com.ixtafen.common.web.security.shiro.token.ExtAuthenticationToken;
import com.ixtafen.common.web.security.shiro.validate.AuthenticationValidate;
import com.ixtafen.common.web.security.shiro.validate.ObtainUserAuthoritie;
import com.ixtafen.common.web.security.shiro.validate.ObtainUserData;
import com.ixtafen.common.web.security.shiro.validate.UpdateLog;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.util.Assert;

/**
 * 扩展的AuthenticationRealm，我们对shiro的AuthorizingRealm进行了拓展
 */
public class ExtAuthenticationRealm extends AuthorizingRealm {

    /**
     * 获取用户数据实现类映射（格式:userEntity.loginMode:ObtainUserData）
     */
    private Map<String, ObtainUserData> obtainUserData;

    /**
     * 记录用户登录日志实现类映射
     */
    private Map<String, UpdateLog> updateLog;

    /**
     * 用户数据验证 （key格式:userEntity.loginMode）
     */
    private Map<String, List<AuthenticationValidate>> authenticationValidate;

    /**
     * 获取用户权限实现类映射 （key格式:userEntity.loginMode）
     */
    private Map<String, ObtainUserAuthoritie> obtainUserAuthoritie;

    /**
     * Defaults to the plain Principal builder; set another service to store a Principal subclass
     * instead.
     */
    @Setter
    @Getter
    private PrincipalBuilderService principalBuilderService = new PrincipalBuilderServiceImpl();

    public Map<String, ObtainUserData> getObtainUserData() {
        return obtainUserData;
    }

    public void setObtainUserData(Map<String, ObtainUserData> obtainUserData) {
        this.obtainUserData = obtainUserData;
    }

    public Map<String, UpdateLog> getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(Map<String, UpdateLog> updateLog) {
        this.updateLog = updateLog;
    }

    public Map<String, List<AuthenticationValidate>> getAuthenticationValidate() {
        return authenticationValidate;
    }

    public void setAuthenticationValidate(Map<String, List<AuthenticationValidate>> authenticationValidate) {
        this.authenticationValidate = authenticationValidate;
    }

    public Map<String, ObtainUserAuthoritie> getObtainUserAuthoritie() {
        return obtainUserAuthoritie;
    }

    public void setObtainUserAuthoritie(Map<String, ObtainUserAuthoritie> obtainUserAuthoritie) {
        this.obtainUserAuthoritie = obtainUserAuthoritie;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // Takes the first principal this realm stored, which is the object built in
        // doGetAuthenticationInfo, so the cast to Principal holds for it.
        Principal principal = (Principal) principals.fromRealm(getName()).iterator().next();
        if (principal != null) {
            String userEntity = principal.getUserEntity();
            LoginModeType loginMode = principal.getLoginMode();
            // A char added to a String concatenates, so userEntity admin and a mode m give the key
            // admin.m, the same form used at login.
            String key = userEntity + '.' + loginMode;
            // With no authority map configured, the subject gets no permissions instead of an
            // error.
            if (null == getObtainUserAuthoritie()) {
                return null;
            }
            ObtainUserAuthoritie authoritie = getObtainUserAuthoritie().get(key);
            // A configured map without this key is a setup error, and Spring's Assert throws
            // IllegalArgumentException.
            Assert.notNull(authoritie, "必须配置对应权限获取方法");
            List<String> authorities = authoritie.findAuthorities(principal.getId());
            // A null list leaves the subject with no permissions; an empty list still returns an
            // info object with none added.
            if (authorities != null) {
                SimpleAuthorizationInfo authorizationInfo = new SimpleAuthorizationInfo();
                authorizationInfo.addStringPermissions(authorities);
                return authorizationInfo;
            }
        }
        return null;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {
        // Only ExtAuthenticationToken carries the user type and login mode; any other token type
        // makes this cast throw ClassCastException.
        ExtAuthenticationToken token = (ExtAuthenticationToken) authenticationToken;
        String userEntity = token.getUserEntity();
        LoginModeType loginMode = token.getLoginMode();
        String key = userEntity + '.' + loginMode;
        // Fails fast with IllegalArgumentException when no user loader is registered for this user
        // type and mode.
        Assert.notNull(obtainUserData.get(key), "必须配置对应用户获取方法");
        //查询用户信息
        BaseUserEntity user = obtainUserData.get(key).getUser(token);
        //验证用户合法性
        List<AuthenticationValidate> validates = authenticationValidate.get(key);
        // Validators run in list order and can reject a login only by throwing, which stops it
        // before any log entry is written.
        if (validates != null) {
            for (AuthenticationValidate item : validates) {
                item.validate(token, user);
            }
        }
        //记录登录成功的日志信息
        UpdateLog updateLog = this.updateLog.get(userEntity);
        // Reached only after every validator returns normally; unlike the other maps, this one is
        // keyed by userEntity alone, so one logger serves every login mode of a user type.
        if (updateLog != null) {
            updateLog.record(token, user);
        }
        //把用户信息封装成一个Shiro的AuthenticationInfo
        String password = token.getPassword() == null ? "" : new String(token.getPassword());
        // A null password has already become an empty string, so the principal always gets an MD5
        // hex digest rather than failing on null.
        Principal principal = principalBuilderService.newPrincipal(user, userEntity, DigestUtils.md5Hex(password), loginMode);
        // The credentials given to Shiro are the submitted plain text, while the principal keeps
        // only its MD5 digest.
        return new SimpleAuthenticationInfo(principal, password, getName());
    }

}
