/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.event.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an event the publisher may hand to its listeners on another thread (this host hands it over at once). */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AsynchronousPreferred {
}
