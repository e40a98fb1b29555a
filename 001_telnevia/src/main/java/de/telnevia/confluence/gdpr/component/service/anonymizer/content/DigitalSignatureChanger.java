/*
 * Rewrites digital signature macros in a page and in all its earlier versions so that a source
 * user's entries are carried over to a target user. isAffected walks the version chain built by
 * getVersionList and asks isAffectedInVersion about each version. That method parses the body
 * inside a transaction and checks the macro's signers and notified parameters, plus the signature
 * record kept in Bandana under a hash of page id, title and body. changeIssues repeats the check
 * per version, rewrites the string and typed parameters, moves the entries in the stored record,
 * saves through saveNewEntity and reports the issue id in a ContentChangerResult.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.content;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.UserResourceIdentifier;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.persistence.ContentEntityObjectDao;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ChangeIndexer;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.google.common.collect.Lists;

import de.telnevia.confluence.gdpr.model.ContentChangerResult;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class DigitalSignatureChanger extends BasicContentChanger {


    private static final Logger log = LoggerFactory.getLogger(DigitalSignatureChanger.class);

    private static final String NAME = "digitalSignature";
    public static final String GROUP = "page";
    /**
     * Macro names are compared against this value ignoring case, so signature and Signature both
     * match.
     */
    private static final String DIGITAL_SIGNATURE_MACRO_NAME = "signature";
    /**
     * Also handed to the base class; each per-version check and each per-version rewrite runs in
     * its own execute callback.
     */
    private final TransactionTemplate transactionTemplate;
    private final PageManager pageManager;
    /**
     * Used only by saveNewEntity, for content whose version number is 1.
     */
    private ContentEntityObjectDao entityObjectDao;
    /**
     * Holds the signature records in the global context under keys of the form signature. followed
     * by a SHA-256 hex digest.
     */
    private final BandanaManager bandanaManager;
    private final XhtmlContent xhtmlContent;
    /**
     * Re-indexes all versions of the page after every per-version save.
     */
    private ChangeIndexer changeIndexer;

    @Autowired
    protected DigitalSignatureChanger(PluginSettingsFactory pluginSettingsFactory,
                                      @ComponentImport TransactionTemplate transactionTemplate,
                                      @ComponentImport PageManager pageManager,
                                      @ComponentImport ContentEntityObjectDao entityObjectDao,
                                      @ComponentImport BandanaManager bandanaManager,
                                      @ComponentImport XhtmlContent xhtmlContent,
                                      @ComponentImport ChangeIndexer changeIndexer) {
        super(pluginSettingsFactory, transactionTemplate);
        this.transactionTemplate = transactionTemplate;
        this.pageManager = pageManager;
        this.entityObjectDao = entityObjectDao;
        this.bandanaManager = bandanaManager;
        this.xhtmlContent = xhtmlContent;
        this.changeIndexer = changeIndexer;
    }

    /**
     * Returns true as soon as any version references the user, starting with the given entity and
     * going back through its previous versions. The issue must be a ContentEntityObject, or the
     * cast throws.
     */
    @Override
    public boolean isAffected(EntityObject issue, ConfluenceUser user) {

        List<ContentEntityObject> versionIssues = getVersionList((ContentEntityObject) issue);
        int size = versionIssues.size();
        for (ContentEntityObject version : versionIssues) {
            boolean isAffected = isAffectedInVersion(version, user);
            if (isAffected) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reloads the version by id inside a transaction and walks its signature macros. The
     * one-element array lets the inner macro callback set a flag that the outer transaction
     * callback then returns.
     */
    private boolean isAffectedInVersion(EntityObject version, ConfluenceUser user) {

        return transactionTemplate.execute(() -> {
            ContentEntityObject ceo = pageManager.getById(version.getId());
            Long pageId = ceo.getId();
            Boolean[] isFound = {false};
            try {
                xhtmlContent.handleMacroDefinitions(ceo.getBodyAsString(), new DefaultConversionContext(ceo.toPageContext()), macroDefinition -> {
                    if(StringUtils.equalsIgnoreCase(macroDefinition.getName(), DIGITAL_SIGNATURE_MACRO_NAME)){

                        String signers = macroDefinition.getParameter("signers");
                        String notified = macroDefinition.getParameter("notified");
                        String title = macroDefinition.getParameter("title");
                        String body = macroDefinition.getBodyText();
                        // The record key hashes id:title:body. For example, page 42 with title
                        // Contract and body Terms gives signature. plus sha256Hex of
                        // 42:Contract:Terms, so a changed title or body gives a different key, and
                        // a missing title becomes the text null.
                        String signatureKey = "signature." + DigestUtils.sha256Hex(pageId + ":" +
                                title + ":" + body);
                        Object signatureData = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, signatureKey);
                        if(signatureData != null){
                            try {
                                // The record's class is not referenced at compile time, so its
                                // signatures map, missingSignatures set and notified set are read
                                // by reflection. A match on the user name in any of the three
                                // marks the version.
                                Field signaturesField = ReflectionUtils.findField(signatureData.getClass(), "signatures");
                                ReflectionUtils.makeAccessible(signaturesField);
                                Map<String, Date> signaturesSign = (Map<String, Date>) signaturesField.get(signatureData);
                                Field missingSignaturesField = ReflectionUtils.findField(signatureData.getClass(), "missingSignatures");
                                ReflectionUtils.makeAccessible(missingSignaturesField);
                                Set<String> missingSignaturesSign = (Set<String>) missingSignaturesField.get(signatureData);
                                Field notifiedField = ReflectionUtils.findField(signatureData.getClass(), "notified");
                                ReflectionUtils.makeAccessible(notifiedField);
                                Set<String> notifiedSign = (Set<String>) notifiedField.get(signatureData);

                                if(signaturesSign.containsKey(user.getName())
                                        || missingSignaturesSign.contains(user.getName())
                                        || notifiedSign.contains(user.getName())){
                                    isFound[0] = true;
                                }

                            } catch (IllegalAccessException e1) {
                                e1.printStackTrace();
                            }
                        }

                        // A name listed in signers or notified marks the version even when the
                        // record did not match. Otherwise the early return only ends this macro's
                        // callback and leaves any earlier match in place.
                        if (listsUserName(signers, user.getName()) || listsUserName(notified, user.getName())) {
                            isFound[0] = true;
                        } else {
                            return;
                        }

                    }
                });
            } catch (XhtmlException e) {
                e.printStackTrace();
                // A body that cannot be parsed counts as affected, so changeIssues still attempts
                // that version.
                isFound[0] = true;
            }
            return isFound[0];
        });

    }

    /**
     * Always builds a fresh identifier. It carries the target's key when the identifier's key
     * equals the source user's key ignoring case, and the unchanged key otherwise.
     */
    private UserResourceIdentifier updateUserIdentifier(UserResourceIdentifier identifier, ConfluenceUser sourceUser, ConfluenceUser targetUser) {
        UserKey userKey = identifier.getUserKey();
        if (StringUtils.equalsIgnoreCase(userKey.getStringValue(), sourceUser.getKey().getStringValue())) {
            userKey = targetUser.getKey();
        }
        UserResourceIdentifier newSigners = UserResourceIdentifier.create(userKey);
        return newSigners;
    }

    /**
     * The issue id goes into the total once when any version is affected. Each entry ends with a
     * comma and a space, e.g. "42, ", so several results can be concatenated.
     */
    @Override
    public ContentChangerResult changeIssues(String currentJobId, EntityObject issue, ConfluenceUser sourceUser, ConfluenceUser targetUser) {

        setJobMessage(currentJobId, "Updating page creator...");
        String changesTotal = "";
        String changesSuccess = "";
        String changesFail = "";
        if (isAffected(issue, sourceUser)) {
            changesTotal += issue.getId()+ ", ";

            // The version chain is walked again so that each affected version gets its own
            // transaction. Unaffected versions are neither rewritten nor saved.
            List<ContentEntityObject> versionIssues = getVersionList((ContentEntityObject) issue);
            for (ContentEntityObject version : versionIssues) {
                boolean isAffected = isAffectedInVersion(version, sourceUser);
                if (isAffected) {
                    boolean isSuccess = transactionTemplate.execute(() -> {
                        ContentEntityObject ceo = pageManager.getById(version.getId());
                        try {
                            ConversionContext conversionContext = new DefaultConversionContext(ceo.toPageContext());
                            // updateMacroDefinitions passes every macro in the body to the updater
                            // and serialises the returned definitions into the new body string.
                            // Macros that are not signature macros are returned unchanged.
                            String newBodyAsString = xhtmlContent.updateMacroDefinitions(ceo.getBodyAsString(), conversionContext, new MacroDefinitionUpdater() {
                                @Override
                                public MacroDefinition update(MacroDefinition macroDefinition) {
                                    if (StringUtils.equalsIgnoreCase(macroDefinition.getName(), DIGITAL_SIGNATURE_MACRO_NAME)) {
                                        Boolean hasChanges = false;

                                        Map<String, String> parameters = macroDefinition.getParameters();
                                        Map<String, Object> typedParameters = macroDefinition.getTypedParameters();
                                        // Both the plain string parameters and the typed
                                        // parameters are rewritten, because either form may carry
                                        // the signers or notified value.
                                        if (parameters.containsKey("signers")) {
                                            // string based
                                            String signers = parameters.get("signers");
                                            // Only a comma-separated part that equals the source
                                            // name after trimming is replaced; see
                                            // replaceUserName.
                                            signers = replaceUserName(signers, sourceUser.getName(), targetUser.getName());
                                            parameters.replace("signers", signers);
                                            hasChanges = true;
                                        }


                                        if (typedParameters.containsKey("signers")) {
                                            // typed-param based
                                            Object signers = typedParameters.get("signers");

                                            // A single identifier and a list of identifiers are
                                            // each replaced with newly built identifiers. A value
                                            // of any other type stays as it was, though hasChanges
                                            // is still set.
                                            if (signers instanceof UserResourceIdentifier) {
                                                UserResourceIdentifier newSigners = updateUserIdentifier((UserResourceIdentifier) signers, sourceUser, targetUser);
                                                typedParameters.replace("signers", newSigners);
                                            }


                                            // Every list element is cast to
                                            // UserResourceIdentifier, and the new list keeps the
                                            // original order.
                                            if (signers instanceof List) {
                                                List newSigners = Lists.newArrayList();
                                                ((List<UserResourceIdentifier>) signers).forEach((s) -> {
                                                    newSigners.add(updateUserIdentifier(s, sourceUser, targetUser));
                                                });
                                                typedParameters.replace("signers", newSigners);
                                            }


                                            hasChanges = true;
                                        }

                                        if (parameters.containsKey("notified")) {
                                            // string based
                                            String notified = parameters.get("notified");
                                            notified = replaceUserName(notified, sourceUser.getName(), targetUser.getName());
                                            parameters.replace("notified", notified);
                                            hasChanges = true;
                                        }

                                        // Handled the same way as the typed signers value above.
                                        if (typedParameters.containsKey("notified")) {
                                            // typed-param based
                                            Object notified = typedParameters.get("notified");
                                            if (notified instanceof UserResourceIdentifier) {
                                                UserResourceIdentifier newNotified = updateUserIdentifier((UserResourceIdentifier) notified, sourceUser, targetUser);
                                                typedParameters.replace("notified", newNotified);
                                            }


                                            if (notified instanceof List) {
                                                List newNotified = Lists.newArrayList();
                                                ((List<UserResourceIdentifier>) notified).forEach((n) -> {
                                                    newNotified.add(updateUserIdentifier(n, sourceUser, targetUser));
                                                });
                                                typedParameters.replace("notified", newNotified);
                                            }


                                            hasChanges = true;
                                        }

                                        // The maps are written back only when at least one of the
                                        // four parameter keys was present.
                                        if (hasChanges) {
                                            macroDefinition.setParameters(parameters);
                                            macroDefinition.setTypedParameters(typedParameters);
                                        }

                                        // move the stored signature data from the source to the target user
                                        hasChanges = false;
                                        String title = macroDefinition.getParameter("title");
                                        String body = macroDefinition.getBodyText();
                                        // The parameter rewrite leaves the title and body alone,
                                        // so this key matches the one isAffectedInVersion computes
                                        // for the same version.
                                        String signatureKey = "signature." + DigestUtils.sha256Hex(ceo.getId() + ":" +
                                                title + ":" + body);
                                        Object signatureData = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, signatureKey);
                                        if(signatureData != null){
                                            try {
                                                Field signaturesField = ReflectionUtils.findField(signatureData.getClass(), "signatures");
                                                ReflectionUtils.makeAccessible(signaturesField);
                                                Map<String, Date> signaturesSign = (Map<String, Date>) signaturesField.get(signatureData);
                                                // The source's signing date moves to the target. If
                                                // the target already signed, the target's own date
                                                // is kept and the source entry is simply dropped.
                                                if(signaturesSign.containsKey(sourceUser.getName())){
                                                    Date tmp = signaturesSign.get(sourceUser.getName());
                                                    signaturesSign.remove(sourceUser.getName());

                                                    if(!signaturesSign.containsKey(targetUser.getName())){
                                                        signaturesSign.put(targetUser.getName(), tmp);
                                                    }
                                                    signaturesField.set(signatureData, signaturesSign);
                                                    hasChanges = true;
                                                }

                                                Field missingSignaturesField = ReflectionUtils.findField(signatureData.getClass(), "missingSignatures");
                                                ReflectionUtils.makeAccessible(missingSignaturesField);
                                                Set<String> missingSignaturesSign = (Set<String>) missingSignaturesField.get(signatureData);
                                                // The set entries move the same way: the source is
                                                // removed and the target is added only if absent, so
                                                // the target never appears twice.
                                                if(missingSignaturesSign.contains(sourceUser.getName())){
                                                    missingSignaturesSign.remove(sourceUser.getName());

                                                    if(!missingSignaturesSign.contains(targetUser.getName())){
                                                        missingSignaturesSign.add(targetUser.getName());
                                                    }
                                                    missingSignaturesField.set(signatureData, missingSignaturesSign);
                                                    hasChanges = true;
                                                }

                                                Field notifiedField = ReflectionUtils.findField(signatureData.getClass(), "notified");
                                                ReflectionUtils.makeAccessible(notifiedField);
                                                Set<String> notifiedSign = (Set<String>) notifiedField.get(signatureData);

                                                if(notifiedSign.contains(sourceUser.getName())){
                                                    notifiedSign.remove(sourceUser.getName());

                                                    if(!notifiedSign.contains(targetUser.getName())){
                                                        notifiedSign.add(targetUser.getName());
                                                    }
                                                    notifiedField.set(signatureData, notifiedSign);
                                                    hasChanges = true;
                                                }

                                                // The record is stored back only when at least one
                                                // of the three collections changed.
                                                if(hasChanges){
                                                    bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, signatureKey, signatureData);
                                                }

                                            } catch (IllegalAccessException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    return macroDefinition;
                                }
                            });
                            // The new body is saved even when no macro changed, because this
                            // version was already found affected.
                            ceo.setBodyAsString(newBodyAsString);
                            saveNewEntity(ceo, ceo);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    });
                    // Historical versions are rewritten too. Only the version whose id equals its
                    // latest version id decides whether the issue id goes to success or to fail.
                    if(version.getId() == version.getLatestVersionId()) {
                        if (isSuccess) {
                            changesSuccess += issue.getId() + ", ";
                        } else {
                            changesFail += issue.getId() + ", ";
                        }
                    }
                }
            }
        }
        return new ContentChangerResult(getChangerName(), changesTotal, changesSuccess, changesFail);
    }

    @Override
    public String getChangerName() {
        return NAME;
    }

    @Override
    public String getChangerGroup() {
        return GROUP;
    }

    /**
     * Any version other than 1 is saved without changing the last modifier and without autowatch
     * or notifications; version 1 is written through the DAO's saveRaw instead. Afterwards every
     * version of lastVersionEntity is re-indexed, and changeIssues passes the same entity for both
     * arguments.
     */
    private void saveNewEntity(ContentEntityObject currentEntity, ContentEntityObject lastVersionEntity) {
        if (currentEntity.getVersion() != 1) {
            pageManager.saveContentEntity(
                    currentEntity,
                    DefaultSaveContext.builder().updateLastModifier(false).suppressAutowatch(true).suppressNotifications(true).build());
        } else {
            entityObjectDao.saveRaw(currentEntity);
        }

        changeIndexer.reIndexAllVersions(lastVersionEntity);
    }

    /**
     * Replaces whole comma-separated entries equal to the source name after trimming. The match is
     * exact and case-sensitive. For example, "alice, bob," with bob → carol gives "alice, carol,".
     */
    private static String replaceUserName(String names, String sourceName, String targetName) {
        // The limit of -1 keeps trailing empty parts, so every separator survives the join.
        String[] parts = names.split(",", -1);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().equals(sourceName)) {
                // Replacing inside the untrimmed part keeps its surrounding spaces, e.g. " bob"
                // becomes " carol".
                parts[i] = parts[i].replace(sourceName, targetName);
            }
        }
        return String.join(",", parts);
    }

    /**
     * Tells whether any comma-separated entry equals the name, ignoring case and surrounding
     * spaces; for example, "Alice, bob" lists BOB. Null input becomes an empty string, which gives
     * a single empty entry, so a non-empty name never matches.
     */
    private static boolean listsUserName(String names, String name) {
        for (String part : StringUtils.defaultString(names).split(",")) {
            if (StringUtils.equalsIgnoreCase(part.trim(), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the given entity followed by each previous version until getPreviousVersion returns
     * null. The list therefore runs from the passed version back to the oldest and always holds at
     * least the passed entity.
     */
    private List<ContentEntityObject> getVersionList(ContentEntityObject versionPage) {
        List<ContentEntityObject> versions = Lists.newArrayList();
        versions.add(versionPage);
        while ((versionPage = pageManager.getPreviousVersion(versionPage)) != null) {
            versions.add(versionPage);
        }
        return versions;
    }

}
