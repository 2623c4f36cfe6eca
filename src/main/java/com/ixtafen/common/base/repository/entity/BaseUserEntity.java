/*
 * Mutable user record with Lombok accessors; the example store builds its users from it.
 */
package com.ixtafen.common.base.repository.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 用户基础数据
 */
@Getter
@Setter
public class BaseUserEntity {

    private Long id;

    private String account;

    private String name;
}
