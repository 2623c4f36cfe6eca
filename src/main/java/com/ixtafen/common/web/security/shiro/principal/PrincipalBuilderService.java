package com.ixtafen.common.web.security.shiro.principal;

import com.ixtafen.common.base.pojo.security.LoginModeType;
import com.ixtafen.common.base.pojo.security.Principal;
import com.ixtafen.common.base.repository.entity.BaseUserEntity;

/**
 * 创建Principal服务接口
 */
public interface PrincipalBuilderService {

    /**
     * 创建Principal
     *
     * @param user       用户基础数据
     * @param userEntity 用户实体标识
     * @param loginMode  登录方式
     * @param <T>        Principal的子类
     * @return 返回principal
     */
    <T extends Principal> T newPrincipal(BaseUserEntity user, String userEntity, LoginModeType loginMode);

    /**
     * 创建Principal
     *
     * @param user       用户基础数据
     * @param userEntity 用户实体标识
     * @param password   密码
     * @param loginMode  登录方式
     * @param <T>        Principal的子类
     * @return 返回principal
     */
    default <T extends Principal> T newPrincipal(BaseUserEntity user, String userEntity, String password, LoginModeType loginMode) {
        return newPrincipal(user, userEntity, loginMode);
    }
}
