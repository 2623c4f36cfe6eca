/*
 * Restores remember-me principals from the cookie as the Shiro base class does, then checks them
 * before use. The primary principal's id and password are passed to an optional
 * AuthenticationValidate. Any RuntimeException raised while reading, converting, casting or
 * validating goes to the base failure handler, and that handler's result is returned instead of
 * the principals.
 */
package com.ixtafen.common.web.security.shiro.web.mgt;

import com.ixtafen.common.base.pojo.security.Principal;
import com.ixtafen.common.web.security.shiro.validate.AuthenticationValidate;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SubjectContext;
import org.apache.shiro.web.mgt.CookieRememberMeManager;

/**
 * 扩展记住我
 *
 */
public class ExtCookieRememberMeManager extends CookieRememberMeManager {

    /**
     * 认证校验
     */
    AuthenticationValidate authenticationValidate;

    public AuthenticationValidate getAuthenticationValidate() {
        return authenticationValidate;
    }

    public void setAuthenticationValidate(AuthenticationValidate authenticationValidate) {
        this.authenticationValidate = authenticationValidate;
    }

    @Override
    public PrincipalCollection getRememberedPrincipals(SubjectContext subjectContext) {
        PrincipalCollection principals = null;
        try {
            byte[] bytes = getRememberedSerializedIdentity(subjectContext);
            //only call convertBytesToPrincipals if bytes exist:
            if (bytes != null && bytes.length > 0) {
                principals = convertBytesToPrincipals(bytes, subjectContext);
                // The cast requires the primary principal to be a Principal. Any other type raises
                // ClassCastException, which the catch below sends down the failure path.
                Principal principal = (Principal) principals.getPrimaryPrincipal();
                //校验
                if (principal != null && (principal.getId() != null)) {
                    // Validation is skipped when no validator was set or the id is null, and the
                    // principals are then returned unchecked.
                    if (authenticationValidate != null) {
                        authenticationValidate.validate(principal.getId(), principal.getPassword());
                    }
                }
            }
        } catch (RuntimeException re) {
            // A RuntimeException thrown by validate lands here too, so a failed check discards the
            // remembered identity.
            principals = onRememberedPrincipalFailure(re, subjectContext);
        }
        return principals;
    }


}
