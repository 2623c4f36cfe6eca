package com.ixtafen.common.web.security.shiro.validate;

import java.util.List;

/**
 * 用于获取用户对应权限的接口
 */
public interface ObtainUserAuthoritie {

    /**
     * 查询用户对应权限
     *
     * @param userId 用户编号
     * @return 用户权限列表
     */
    List<String> findAuthorities(Long userId);
}
