/*
 * Serves the example endpoints that SecurityJobsTest drives: a form login, the current user's data
 * through @CurrentUser parameters, an escaped echo, and fixed answers (plain text, a Message
 * subclass, a record and a thrown exception) that exercise the library's answer wrapping and
 * exception handling.
 */
package com.ixtafen.common.example;

import com.ixtafen.common.base.pojo.message.MessageConstants;
import com.ixtafen.common.base.pojo.security.Principal;
import com.ixtafen.common.web.Message;
import com.ixtafen.common.web.security.shiro.SecurityUtil;
import com.ixtafen.common.web.security.shiro.filter.FilterConstants;
import com.ixtafen.common.web.spring.editor.XSSPropertyEditorSupport;
import com.ixtafen.common.web.spring.resolver.annotation.CurrentUser;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The example's controller: the caller's part of login, the current user, escaped text, plain text, messages, a record and a failure.
 */
@RestController
public class ExampleController {

    /**
     * Bound to the name "text", so only the echo parameter is escaped; the test expects
     * "<b>hi</b>" to become "&lt;b&gt;hi&lt;/b&gt;" and blank text to bind as null.
     */
    @InitBinder("text")
    public void initBinder(WebDataBinder binder) {
        binder.registerCustomEditor(String.class, new XSSPropertyEditorSupport());
    }

    @PostMapping("/login")
    public void login(String account, String password, HttpServletRequest request) {
        // Set before loginForCode so the login sees the user entity "user", the prefix of the
        // realm keys built in ExampleApplication.
        request.setAttribute("userEntity", "user");
        SecurityUtil.loginForCode(account, password, request);
        FilterConstants.responseSuccessMessage();
    }

    /**
     * For admin the test expects id 1, name Administrator, account admin, userEntity user,
     * "LoginModeType" for the property path that walks from the enum to its class name, and null
     * for the unknown "missing".
     */
    @GetMapping("/me")
    public Map<String, Object> me(Principal principal, @CurrentUser Long id, @CurrentUser("name") String name,
                                  @CurrentUser("account") String account, @CurrentUser("userEntity") String userEntity,
                                  @CurrentUser("loginMode.declaringClass.simpleName") String loginModeType,
                                  @CurrentUser("missing") String missing) {
        Map<String, Object> me = new HashMap<>();
        me.put("principalId", principal.getId());
        me.put("id", id);
        me.put("name", name);
        me.put("account", account);
        me.put("userEntity", userEntity);
        me.put("loginModeType", loginModeType);
        me.put("missing", missing);
        return me;
    }

    @GetMapping("/echo")
    public Message echo(String text) {
        return Message.success(text);
    }

    @GetMapping("/hello")
    public String hello() {
        return "hello";
    }

    /**
     * A Message of the application's own kind.
     */
    @GetMapping("/notice")
    public Message notice() {
        // The empty braces make an anonymous subclass: the object is a Message, but its class is
        // not Message itself.
        return new Message(MessageConstants.Type.success, "notice") { };
    }

    /**
     * A record, as many answers are: not Serializable.
     */
    public record Greeting(String text) { }

    @GetMapping("/greeting")
    public Greeting greeting() {
        return new Greeting("hello");
    }

    /**
     * The test expects status 500 with the body common.message.error, or a JSON error message when
     * the request is ajax.
     */
    @GetMapping("/fail")
    public String fail() {
        throw new IllegalStateException("example failure");
    }
}
