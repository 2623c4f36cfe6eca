/*
 * Builds the default Principal from a loaded user record by copying its id, account and name, plus
 * the user type and login mode; the password variant also stores the given password.
 */
package com.ixtafen.common.web.security.shiro.principal.impl;

import com.ixtafen.common.base.pojo.security.LoginModeType;
import com.ixtafen.common.base.pojo.security.Principal;
import com.ixtafen.common.base.repository.entity.BaseUserEntity;
import com.ixtafen.common.web.security.shiro.principal.PrincipalBuilderService;

/**
 * 默认创建PrincipalBuilderService实现类
 */
@SuppressWarnings("unchecked")
public class PrincipalBuilderServiceImpl implements PrincipalBuilderService {

    @Override
    public <T extends Principal> T newPrincipal(BaseUserEntity user, String userEntity,
                                                LoginModeType loginMode) {
        Principal principal = new Principal(user.getId(), user.getAccount(), user.getName(), userEntity, loginMode);
        // The unchecked cast only holds when T is Principal itself; if a caller asks for a
        // subclass, the assignment at the call site throws ClassCastException.
        return (T) principal;
    }

    @Override
    public <T extends Principal> T newPrincipal(BaseUserEntity user, String userEntity, String password, LoginModeType loginMode) {
        Principal principal = new Principal(user.getId(), user.getAccount(), password, user.getName(), userEntity, loginMode);
        return (T) principal;
    }
}
