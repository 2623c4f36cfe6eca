/*
 * Enumerates login modes; the example builds realm keys from BaseLogin's name.
 */
package com.ixtafen.common.base.pojo.security;

/**
 * 登录方式
 */
public enum LoginModeType {
    BaseLogin
}
