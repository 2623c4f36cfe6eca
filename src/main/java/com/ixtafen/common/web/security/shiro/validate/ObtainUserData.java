package com.ixtafen.common.web.security.shiro.validate;

import com.ixtafen.common.base.repository.entity.BaseUserEntity;
import com.ixtafen.common.web.security.shiro.token.ExtAuthenticationToken;

/**
 * 用于提供权限认证需要用到的一些用户数据封装
 */
public interface ObtainUserData {

    /**
     * 获取用户基础数据
     *
     * @param token 登录凭证
     * @param <T>   用户实体
     * @return 基础用户数据
     */
    <T extends BaseUserEntity> T getUser(ExtAuthenticationToken token);
}
