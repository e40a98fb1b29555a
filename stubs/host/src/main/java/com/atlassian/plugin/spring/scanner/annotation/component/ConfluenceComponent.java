/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.plugin.spring.scanner.annotation.component;

import org.springframework.stereotype.Component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A bean created only when the host is Confluence, which this host is. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface ConfluenceComponent {
    String value() default "";
}
