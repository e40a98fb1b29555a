/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.user.security.password;

public final class Credential {
    private final String password;

    private Credential(String password) {
        this.password = password;
    }

    public static Credential unencrypted(String password) {
        return new Credential(password);
    }

    public String getCredential() {
        return password;
    }
}
