/*
 * Keeps a newest-first list of at most ten user keys as one JSON string in Bandana, under a
 * plugin-specific context and key. push prepends a key and trims the older entries to nine, while
 * pop reads the list and returns its leading entries.
 */
package de.telnevia.confluence.fus.component;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service class to query and store user keys in Bandana storage
 */
@Component
public class LastUserKeyManager {
    private static final String BANDANA_LAST_USER_KEYS = "last-user-keys";

    @ComponentImport
    private final BandanaManager bandanaManager;

    private final ConfluenceBandanaContext BANDANA_CONTEXT = new ConfluenceBandanaContext("telnevia-fus-last-user-keys-context");

    @Autowired
    public LastUserKeyManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    private List<String> get() {
        Gson gson = new Gson();
        Object obj = bandanaManager.getValue(BANDANA_CONTEXT, BANDANA_LAST_USER_KEYS);

        // When nothing is stored yet, an empty mutable list is returned, so callers can size it
        // and add to it.
        if (obj == null)
            return Lists.newArrayList();

        // Gson turns the stored JSON string array back into a list of strings.
        return gson.fromJson((String)obj, List.class);
    }

    private void set(List<String> userKeys) {
        Gson gson = new Gson();
        String userKeysJson = gson.toJson(userKeys);

        bandanaManager.setValue(BANDANA_CONTEXT, BANDANA_LAST_USER_KEYS, userKeysJson);
    }

    public void push(String userKey) {
        if (StringUtils.isNotBlank(userKey)) {
            List<String> newKeys = Lists.newArrayList();
            newKeys.add(userKey);
            // Keeping nine earlier entries caps the stored list at ten; for example, stored [a..j]
            // followed by push("k") gives [k,a..i]. A key that is already present is not removed,
            // so it can appear twice.
            newKeys.addAll(pop(9));
            set(newKeys);
        }
    }

    public List<String> pop(Integer size) {
        List<String> userKeys = get();

        // With fewer than size entries the whole list is returned; otherwise the first size
        // entries, which are the newest, are returned.
        if (userKeys.size() < size)
            return userKeys;

        return get().subList(0, size);
    }
}
