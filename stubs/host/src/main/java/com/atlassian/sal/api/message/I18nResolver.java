/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.util.Locale;

import standin.Host;

/** Texts from the plug-in's i18n properties; a key without a text answers itself. */
public class I18nResolver {
    private final Host host;

    public I18nResolver(Host host) {
        this.host = host;
    }

    public String getText(String key) {
        return host.getText(key);
    }

    public String getText(String key, Serializable... arguments) {
        return host.getText(key, (Object[]) arguments);
    }

    public String getText(Locale locale, String key) {
        return host.getText(key);
    }

    public String getText(Message message) {
        return host.getText(message.getKey(), (Object[]) message.getArguments());
    }

    public String getRawText(String key) {
        return host.getText(key);
    }
}
