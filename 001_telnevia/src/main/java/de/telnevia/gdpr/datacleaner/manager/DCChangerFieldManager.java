/*
 * Describes the content fields the data cleaner can change and maps each field key to the changer
 * component that handles it. Two fixed key lists, text fields and user fields, drive everything.
 * The descriptor methods turn each key into a key/value/description model, using i18n message keys
 * built from the list kind and the key. The union of the lists gives all field names, and
 * getFieldChangers returns a fresh map from the same keys to the injected changers. Shared-object
 * fields and changers are not provided here; those methods return null.
 */
package de.telnevia.gdpr.datacleaner.manager;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import com.google.common.collect.Lists;
import de.telnevia.gdpr.datacleaner.service.changer.DCAttachmentAuthorChanger;
import de.telnevia.gdpr.datacleaner.service.changer.DCBodyContentChanger;
import de.telnevia.gdpr.datacleaner.service.changer.DCCommentAuthorChangerNew;
import de.telnevia.gdpr.datacleaner.service.changer.DCCommentChanger;
import de.telnevia.gdpr.datacleaner.service.changer.DCCreatorUpdaterChanger;
import de.telnevia.gdpr.datacleaner.service.changer.DCLikeChanger;
import de.telnevia.gdpr.datacleaner.service.changer.DCTitleChanger;
import de.telnevia.gdpr.datacleaner.service.changer.DCWatcherChangerNew;
import de.telnevia.gdpr.shared.datacleaner.manager.IDCChangerFieldManager;
import de.telnevia.gdpr.shared.datacleaner.model.DCKeyValueModel;
import de.telnevia.gdpr.shared.datacleaner.model.fieldchanger.IDCFieldChanger;
import de.telnevia.gdpr.shared.datacleaner.model.sharedchanger.IDCSharedObjectChanger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DCChangerFieldManager implements IDCChangerFieldManager {

    @ComponentImport
    private final I18nResolver i18n;

    private final DCTitleChanger dcTitleChanger;
    private final DCLikeChanger dcLikeChanger;
    private final DCWatcherChangerNew dcWatcherChangerNew;
    private final DCCreatorUpdaterChanger dcCreatorUpdaterChanger;
    private final DCCommentChanger dcCommentChanger;
    private final DCCommentAuthorChangerNew dcCommentAuthorChangerNew;
    private final DCBodyContentChanger dcBodyContentChanger;
    private final DCAttachmentAuthorChanger dcAttachmentAuthorChanger;

    /**
     * These keys must match the keys put into getFieldChangers and the lists in
     * DCFieldObjectTypeManager, so a new text field has to be added in all three places.
     */
    private final List<String> textFields = Lists.newArrayList("title", "body", "comment");
    /**
     * User-related keys; the same matching rule with getFieldChangers and DCFieldObjectTypeManager
     * applies.
     */
    private final List<String> userFields = Lists.newArrayList("author", "comment-author", "attach-author", "like", "watcher");


    @Autowired
    public DCChangerFieldManager(I18nResolver i18n, DCTitleChanger dcTitleChanger, DCLikeChanger dcLikeChanger, DCWatcherChangerNew dcWatcherChangerNew, DCCreatorUpdaterChanger dcCreatorUpdaterChanger, DCCommentChanger dcCommentChanger, DCCommentAuthorChangerNew dcCommentAuthorChangerNew, DCBodyContentChanger dcBodyContentChanger, DCAttachmentAuthorChanger dcAttachmentAuthorChanger) {
        this.i18n = i18n;
        this.dcTitleChanger = dcTitleChanger;
        this.dcLikeChanger = dcLikeChanger;
        this.dcWatcherChangerNew = dcWatcherChangerNew;
        this.dcCreatorUpdaterChanger = dcCreatorUpdaterChanger;
        this.dcCommentChanger = dcCommentChanger;
        this.dcCommentAuthorChangerNew = dcCommentAuthorChangerNew;
        this.dcBodyContentChanger = dcBodyContentChanger;
        this.dcAttachmentAuthorChanger = dcAttachmentAuthorChanger;
    }

    @Override
    public List<DCKeyValueModel> getTextFields() {
        // Keeps the list order, title, body, comment; each key becomes a model whose value and
        // desc are looked up as i18n messages.
        return textFields
            .stream()
            .map(this::getTextFieldDescriptor)
            .collect(Collectors.toList());
    }

    @Override
    public List<DCKeyValueModel> getUserFields() {
        return userFields
            .stream()
            .map(this::getUserFieldDescriptor)
            .collect(Collectors.toList());
    }

    @Override
    public List<String> getAllContentFieldNames() {
        // Text keys first, then user keys, eight names in all; ListUtils.union appends the second
        // list to a copy of the first, so duplicates would be kept.
        return ListUtils.union(textFields, userFields);
    }

    @Override
    public List<DCKeyValueModel> getSharedObjectFields() {
        return null;
    }

    @Override
    public List<String> getAllSharedObjectFieldNames() {
        return null;
    }

    @Override
    public Map<String, IDCFieldChanger> getFieldChangers() {
        // A new map is built on every call, so changes a caller makes to it do not affect later
        // calls; it holds all eight keys from the two lists.
        Map<String, IDCFieldChanger> changerMap = new HashMap<>();
        changerMap.put("title", dcTitleChanger);
        changerMap.put("body", dcBodyContentChanger);
        changerMap.put("author", dcCreatorUpdaterChanger);
        changerMap.put("comment", dcCommentChanger);
        changerMap.put("comment-author", dcCommentAuthorChangerNew);
        changerMap.put("like", dcLikeChanger);
        changerMap.put("watcher", dcWatcherChangerNew);
        changerMap.put("attach-author", dcAttachmentAuthorChanger);

        return changerMap;
    }

    @Override
    public Map<String, IDCSharedObjectChanger> getSharedObjectChangers() {
        return null;
    }

    /**
     * Message keys follow data-cleaner.fields.text.value.<key> and
     * data-cleaner.fields.text.desc.<key>; for "body" the value key is
     * data-cleaner.fields.text.value.body.
     */
    private DCKeyValueModel getTextFieldDescriptor(String key) {
        return DCKeyValueModel
            .builder()
            .key(key)
            .value(i18n.getText("data-cleaner.fields.text.value." + key))
            .desc(i18n.getText("data-cleaner.fields.text.desc." + key))
            .build();
    }

    /**
     * Same pattern with a "user" segment; for "comment-author" the desc key is
     * data-cleaner.fields.user.desc.comment-author.
     */
    private DCKeyValueModel getUserFieldDescriptor(String key) {
        return DCKeyValueModel
            .builder()
            .key(key)
            .value(i18n.getText("data-cleaner.fields.user.value." + key))
            .desc(i18n.getText("data-cleaner.fields.user.desc." + key))
            .build();
    }
}
