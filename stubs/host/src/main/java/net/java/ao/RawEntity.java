/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package net.java.ao;

public interface RawEntity<T> {
    void save();
}
