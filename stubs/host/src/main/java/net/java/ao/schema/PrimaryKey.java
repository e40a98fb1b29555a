/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PrimaryKey {
    String value();
}
