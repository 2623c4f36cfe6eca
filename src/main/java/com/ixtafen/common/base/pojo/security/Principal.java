/*
 * Immutable user identity with Lombok getters and a constructor taking every field.
 */
package com.ixtafen.common.base.pojo.security;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 登录用户身份（记住我cookie中序列化保存）
 */
@Getter
@AllArgsConstructor
public class Principal implements Serializable {

    private Long id;

    private String account;

    /**
     * 密码，经过md5以后的值
     */
    private String password;

    private String name;

    /**
     * 用户实体标识
     */
    private String userEntity;

    private LoginModeType loginMode;

    /**
     * Builds a principal without a password; the password field stays null.
     */
    public Principal(Long id, String account, String name, String userEntity, LoginModeType loginMode) {
        this(id, account, null, name, userEntity, loginMode);
    }
}
