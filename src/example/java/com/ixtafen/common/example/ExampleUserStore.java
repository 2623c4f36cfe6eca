/*
 * Backs the example's login with fixed in-memory data: getUser finds a user by account, validate
 * compares an md5 of the typed password with the hash stored under the user's id, findAuthorities
 * gives the permission list, and record logs each login with the client host. PASSWORDS is a
 * mutable ConcurrentHashMap copy, so a test can swap a hash and restore it; the other maps are
 * immutable.
 */
package com.ixtafen.common.example;

import com.ixtafen.common.base.repository.entity.BaseUserEntity;
import com.ixtafen.common.web.security.shiro.token.ExtAuthenticationToken;
import com.ixtafen.common.web.security.shiro.validate.AuthenticationValidate;
import com.ixtafen.common.web.security.shiro.validate.ObtainUserAuthoritie;
import com.ixtafen.common.web.security.shiro.validate.ObtainUserData;
import com.ixtafen.common.web.security.shiro.validate.UpdateLog;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example's in-memory store of two users: admin / admin123 may upload, guest / guest123 may not.
 * It serves the realm's user lookup, password checks, permissions and login log.
 */
public class ExampleUserStore implements ObtainUserData, AuthenticationValidate, ObtainUserAuthoritie, UpdateLog {

    private static final Logger LOG = LoggerFactory.getLogger(ExampleUserStore.class);

    /**
     * md5 passwords by user id
     */
    public static final Map<Long, String> PASSWORDS =
            new ConcurrentHashMap<>(Map.of(1L, DigestUtils.md5Hex("admin123"), 2L, DigestUtils.md5Hex("guest123")));

    /**
     * Keyed by account, which getUser takes from the token's username.
     */
    private static final Map<String, BaseUserEntity> USERS = Map.of("admin", user(1L, "admin", "Administrator"), "guest", user(2L, "guest", "Guest"));

    /**
     * The guest's empty list, not a missing entry, means no permissions; an unknown id makes
     * findAuthorities return null.
     */
    private static final Map<Long, List<String>> PERMISSIONS = Map.of(1L, List.of("upload"), 2L, List.of());

    private static BaseUserEntity user(Long id, String account, String name) {
        BaseUserEntity user = new BaseUserEntity();
        user.setId(id);
        user.setAccount(account);
        user.setName(name);
        return user;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BaseUserEntity> T getUser(ExtAuthenticationToken token) {
        BaseUserEntity user = USERS.get(token.getUsername());
        // An unknown account such as "nobody" fails here, before any password check.
        if (user == null) {
            throw new UnknownAccountException(token.getUsername());
        }
        return (T) user;
    }

    @Override
    public void validate(ExtAuthenticationToken token, BaseUserEntity user) {
        // Hashes the typed password, e.g. "admin123" for admin, and checks it against the hash
        // stored for id 1.
        validate(user.getId(), DigestUtils.md5Hex(new String(token.getPassword())));
    }

    @Override
    public void validate(Serializable id, String md5Password) {
        // The id must be a Long to equal the map's keys; an unknown id yields null, which fails
        // for any non-null hash.
        if (!Objects.equals(PASSWORDS.get(id), md5Password)) {
            throw new IncorrectCredentialsException();
        }
    }

    @Override
    public List<String> findAuthorities(Long userId) {
        return PERMISSIONS.get(userId);
    }

    @Override
    public void record(ExtAuthenticationToken token, BaseUserEntity user) {
        LOG.info("login: {} from {}", user.getAccount(), token.getHost());
    }
}
