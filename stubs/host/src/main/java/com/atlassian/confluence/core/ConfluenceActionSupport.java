/* Stand-in of the Confluence host API (stubs/): only the members the plug-ins call. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Base of the host's actions; the host sets its services by name and calls execute(). */
public class ConfluenceActionSupport {
    public static final String SUCCESS = "success";
    public static final String INPUT = "input";
    public static final String ERROR = "error";
    public static final String NONE = "none";
    public static final String LOGIN = "login";

    protected SettingsManager settingsManager;
    protected I18nResolver i18nResolver;
    private final List<String> actionErrors = new ArrayList<>();
    private final List<String> actionMessages = new ArrayList<>();
    /**
     * Nothing in this stub adds to this map, so it stays empty unless a caller fills the returned
     * map; Confluence actions fill it through addFieldError.
     */
    private final Map<String, List<String>> fieldErrors = new LinkedHashMap<>();

    public String execute() throws Exception {
        return SUCCESS;
    }

    public String doDefault() throws Exception {
        return INPUT;
    }

    /**
     * Always true in this stub, with no permission check, unlike Confluence's base action, which
     * checks the current user's permission.
     */
    public boolean isPermitted() {
        return true;
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public Settings getGlobalSettings() {
        return settingsManager.getGlobalSettings();
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public void setI18nResolver(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    public String getText(String key) {
        return i18nResolver == null ? key : i18nResolver.getText(key);
    }

    public String getText(String key, Object[] args) {
        if (i18nResolver == null) {
            return key;
        }
        java.io.Serializable[] serializable = new java.io.Serializable[args == null ? 0 : args.length];
        for (int i = 0; i < serializable.length; i++) {
            serializable[i] = args[i] == null ? null : String.valueOf(args[i]);
        }
        return i18nResolver.getText(key, serializable);
    }

    public String getText(String key, List<?> args) {
        return getText(key, args == null ? null : args.toArray());
    }

    public void addActionError(String key, Object... args) {
        actionErrors.add(getText(key, args));
    }

    public void addActionError(String message) {
        actionErrors.add(getText(message));
    }

    public Collection<String> getActionErrors() {
        return actionErrors;
    }

    /** Field name to its error messages. */
    public Map<String, List<String>> getFieldErrors() {
        return fieldErrors;
    }

    public boolean hasActionErrors() {
        return !actionErrors.isEmpty();
    }

    public void addActionMessage(String message) {
        actionMessages.add(message);
    }

    public Collection<String> getActionMessages() {
        return actionMessages;
    }
}
