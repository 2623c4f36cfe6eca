package com.ixtafen.common.web.security.shiro.validate;

import com.ixtafen.common.base.repository.entity.BaseUserEntity;
import com.ixtafen.common.web.security.shiro.token.ExtAuthenticationToken;

import java.io.Serializable;

/**
 * 用于提供权限认证需要用到的一些验证信息的封装
 * 但是可以通过扩展的方式注入一些检查的逻辑（例如由于密码输入错误次数过多而被锁定）
 */
public interface AuthenticationValidate {

    /**
     * 扩展验证
     *
     * @param token ExtAuthenticationToken
     * @param user  用户信息
     */
    default void validate(ExtAuthenticationToken token, BaseUserEntity user) {
    }

    /**
     * 扩展验证
     *
     * @param id          用户的ID
     * @param md5Password 密码，不是原密码，是经过md5以后的值
     */
    default void validate(Serializable id, String md5Password) {
    }
}
