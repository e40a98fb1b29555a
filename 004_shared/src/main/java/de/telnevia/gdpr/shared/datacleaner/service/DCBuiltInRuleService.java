/*
 * Loads built-in rule definitions that ship as JSON resources inside the plugin bundle, grouped
 * into phone-number, SSN and other folders. Each public getter gets the plugin from the plugin
 * manager and casts it to an OSGi plugin to list the entries under its folder. It then hands that
 * listing to a shared loop, which reads each entry as UTF-8 text and parses it into a rule model.
 * Lists are built fresh on every call and nothing is cached.
 */
package de.telnevia.gdpr.shared.datacleaner.service;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;

import de.telnevia.gdpr.shared.datacleaner.model.DCBuiltInRuleModel;
import de.telnevia.gdpr.shared.general.manager.IGDPRPluginManager;
import de.telnevia.gdpr.shared.general.util.GDPRJsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

@Component
public class DCBuiltInRuleService {

    /**
     * Folder paths are relative to the bundle root; the loader adds a leading "/" so the same path
     * resolves as a class-path resource.
     */
    public static final String PHONE_NUMBERS_PATH = "assets/built-in/phone-numbers/";
    private static final String SSN_PATH = "assets/built-in/ssn/";
    private static final String OTHER_PATH = "assets/built-in/other/";

    private final IGDPRPluginManager pluginManager;

    public DCBuiltInRuleService(IGDPRPluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    public List<DCBuiltInRuleModel> getPhoneNumbers() {
        Plugin plugin = pluginManager.getPlugin();
        // The cast requires the plugin manager to return an OsgiPlugin; any other Plugin type
        // fails here with a ClassCastException.
        Enumeration<String> entryPaths = ((OsgiPlugin) plugin).getBundle().getEntryPaths(PHONE_NUMBERS_PATH);

        return getTemplateCollection(entryPaths);
    }

    public List<DCBuiltInRuleModel> getSSN() {
        Plugin plugin = pluginManager.getPlugin();
        Enumeration<String> entryPaths = ((OsgiPlugin) plugin).getBundle().getEntryPaths(SSN_PATH);

        return getTemplateCollection(entryPaths);
    }

    public List<DCBuiltInRuleModel> getOther() {
        Plugin plugin = pluginManager.getPlugin();
        Enumeration<String> entryPaths = ((OsgiPlugin) plugin).getBundle().getEntryPaths(OTHER_PATH);

        return getTemplateCollection(entryPaths);
    }

    private List<DCBuiltInRuleModel> getTemplateCollection(Enumeration<String> entryPaths) {
        List<DCBuiltInRuleModel> collection = new ArrayList<>();

        while (entryPaths.hasMoreElements()) {
            // Entry paths carry no leading slash, and adding one makes getResourceAsStream resolve
            // from the class-path root rather than this class's package, e.g.
            // "assets/built-in/ssn/x.json" becomes "/assets/built-in/ssn/x.json".
            String filePath = "/" + entryPaths.nextElement();

            // Each entry becomes one list element, in the order the bundle enumerates them.
            DCBuiltInRuleModel builtInRuleModel = GDPRJsonUtils.fromJson(getFromResource(filePath), DCBuiltInRuleModel.class);
            collection.add(builtInRuleModel);
        }

        return collection;
    }

    private String getFromResource(String pathToResource) {
        // A missing resource gives null here, so the method returns null instead of throwing.
        InputStream inputStream = getClass().getResourceAsStream(pathToResource);

        String result = null;

        if(inputStream != null) {
            try {
                result = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            } catch (IOException e) {
                // On a read failure only the stack trace is printed and null is returned, while
                // the finally block closes the stream on both paths.
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }

        return result;
    }

}
