/*
 * Configures the Spring MVC side of the example. It scans the library's controllers and the
 * example's own, registers the log interceptor and the @CurrentUser argument resolver, and turns
 * exceptions into the "error" view, which a bean-name view resolver maps to the error bean defined
 * here.
 */
package com.ixtafen.common.example;

import com.ixtafen.common.web.Message;
import com.ixtafen.common.web.spring.exception.ExtSimpleMappingExceptionResolver;
import com.ixtafen.common.web.spring.interceptor.LogInterceptor;
import com.ixtafen.common.web.spring.resolver.CurrentUserMethodArgumentResolver;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The example's Spring MVC configuration: the library's controllers, interceptor, argument resolver
 * and exception resolver, with properties from config.properties.
 */
@Configuration
@EnableWebMvc
@ComponentScan({"com.ixtafen.common.web.controller", "com.ixtafen.common.example"})
@PropertySource("classpath:config.properties")
public class ExampleWebConfig implements WebMvcConfigurer {

    @Bean
    public LogInterceptor logInterceptor() {
        return new LogInterceptor();
    }

    // DispatcherServlet finds the multipart resolver by the bean name multipartResolver; it
    // depends on the servlet's multipart config set in ExampleApplication.
    @Bean
    public MultipartResolver multipartResolver() {
        return new StandardServletMultipartResolver();
    }

    /**
     * The error view: the converted message's content as plain text.
     */
    @Bean
    public View error() {
        return (model, request, response) -> {
            response.setContentType("text/plain;charset=UTF-8");
            // Assumes the exception resolver puts a Message under "message"; the test expects the
            // body common.message.error.
            response.getWriter().write(((Message) model.get("message")).getContent());
        };
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Calling a @Bean method inside a @Configuration class returns the container's singleton,
        // so the registered interceptor is the managed bean.
        registry.addInterceptor(logInterceptor());
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(new CurrentUserMethodArgumentResolver());
    }

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        // Resolves a view name to the bean of the same name, which is how "error" reaches the
        // error bean.
        registry.beanName();
    }

    @Override
    public void extendHandlerExceptionResolvers(List<HandlerExceptionResolver> resolvers) {
        ExtSimpleMappingExceptionResolver resolver = new ExtSimpleMappingExceptionResolver();
        resolver.setDefaultErrorView("error");
        // Added after Spring's default exception resolvers; its fallback is the view "error" with
        // status 500.
        resolver.setDefaultStatusCode(500);
        resolvers.add(resolver);
    }
}
