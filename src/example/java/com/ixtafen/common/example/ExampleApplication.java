/*
 * Starts an embedded Jetty server and wires the security and MVC layers around one
 * ExampleUserStore. Each request passes RequestContextFilter, then a Shiro filter that shiroFilter
 * builds from a realm, a remember-me manager and per-path filter chains, then reaches the Spring
 * MVC context that ExampleWebConfig configures. start returns the running server, so a caller can
 * read its port or stop it; main blocks on it.
 */
package com.ixtafen.common.example;

import com.ixtafen.common.base.pojo.security.LoginModeType;
import com.ixtafen.common.web.WebUtil;
import com.ixtafen.common.web.security.shiro.filter.FilterConstants;
import com.ixtafen.common.web.security.shiro.realm.ExtAuthenticationRealm;
import com.ixtafen.common.web.security.shiro.web.mgt.ExtCookieRememberMeManager;

import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.web.filter.authc.UserFilter;
import org.apache.shiro.web.filter.mgt.DefaultFilterChainManager;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.apache.shiro.web.util.WebUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.RequestContextFilter;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The example web application: the host's part only. Embedded Jetty on 127.0.0.1 with Spring's
 * RequestContextFilter, Shiro's filter and the DispatcherServlet, wiring the library's parts as an
 * application does. Port: system property "port", 8080 by default.
 */
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        // join blocks the main thread until the server stops.
        start(Integer.getInteger("port", 8080)).join();
    }

    /**
     * Starts the application on the given port (0 for a free one).
     */
    public static Server start(int port) throws Exception {
        // Port 0 makes the OS pick a free port, which callers then read from the server's first
        // connector.
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        // SESSIONS turns on servlet sessions, which Shiro's web security manager uses by default
        // to keep the logged-in subject between requests.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        EnumSet<DispatcherType> requests = EnumSet.of(DispatcherType.REQUEST);
        // Added before Shiro's filter so the request and response are bound to the thread (what
        // WebUtil.getResponse reads) by the time Shiro's filter runs; both filters see only
        // original requests, not forwards or error dispatches.
        context.addFilter(RequestContextFilter.class, "/*", requests);
        context.addFilter(new FilterHolder(shiroFilter()), "/*", requests);
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(ExampleWebConfig.class);
        ServletHolder dispatcher = new ServletHolder(new DispatcherServlet(spring));
        // StandardServletMultipartResolver, declared in ExampleWebConfig, needs this servlet
        // multipart config to parse uploads.
        dispatcher.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
        context.addServlet(dispatcher, "/");
        server.setHandler(context);
        server.start();
        return server;
    }

    private static Filter shiroFilter() {
        ExampleUserStore store = new ExampleUserStore();
        // An enum's toString gives the constant's name, so the key is "user.BaseLogin"; its "user"
        // part is the value the controller stores as the request's userEntity attribute.
        String key = "user." + LoginModeType.BaseLogin;
        ExtAuthenticationRealm realm = new ExtAuthenticationRealm();
        // One store object fills every realm map: user lookup, the validator list, authorities
        // and, keyed by "user" alone, the login log.
        realm.setObtainUserData(Map.of(key, store));
        realm.setAuthenticationValidate(Map.of(key, List.of(store)));
        realm.setObtainUserAuthoritie(Map.of(key, store));
        realm.setUpdateLog(Map.of("user", store));
        ExtCookieRememberMeManager rememberMeManager = new ExtCookieRememberMeManager();
        // SecurityJobsTest expects a remembered user whose stored md5 password has changed to be
        // refused and the cookie deleted.
        rememberMeManager.setAuthenticationValidate(store);
        DefaultWebSecurityManager securityManager = new DefaultWebSecurityManager(realm);
        securityManager.setRememberMeManager(rememberMeManager);

        // A logged-in or remembered user passes; otherwise an ajax request gets the 401 JSON and a
        // page is sent to the login URL with its query string.
        UserFilter access = new UserFilter() {
            @Override
            protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
                if (WebUtil.isAjaxRequest(WebUtils.toHttp(request))) {
                    FilterConstants.responseMessageAccessDenied();
                } else {
                    FilterConstants.redirectToLogin(request, response, getLoginUrl());
                }
                // Returning false stops the filter chain, so the request never reaches the
                // controller.
                return false;
            }
        };
        access.setLoginUrl("/login");
        DefaultFilterChainManager chains = new DefaultFilterChainManager();
        chains.addFilter("access", access);
        chains.createChain("/login", "anon");
        chains.createChain("/admin/**", "access, perms[upload]");
        chains.createChain("/**", "access");
        PathMatchingFilterChainResolver resolver = new PathMatchingFilterChainResolver();
        resolver.setFilterChainManager(chains);

        // AbstractShiroFilter is abstract, so the empty braces create a bare subclass.
        AbstractShiroFilter filter = new AbstractShiroFilter() {
        };
        filter.setSecurityManager(securityManager);
        filter.setFilterChainResolver(resolver);
        return filter;
    }
}
