/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package net.java.ao;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The entities whose foreign key (a getter returning this entity) points at this one. */
@Retention(RetentionPolicy.RUNTIME)
public @interface OneToMany {
}
