package com.ixtafen.common.web.security.shiro.validate;

import com.ixtafen.common.base.repository.entity.BaseUserEntity;
import com.ixtafen.common.web.security.shiro.token.ExtAuthenticationToken;

/**
 * 用于记录用户登录后，日志信息的记录
 */
public interface UpdateLog {

    /**
     * 记录日志
     *
     * @param token ExtAuthenticationToken
     * @param user  用户数据
     */
    void record(ExtAuthenticationToken token, BaseUserEntity user);
}
