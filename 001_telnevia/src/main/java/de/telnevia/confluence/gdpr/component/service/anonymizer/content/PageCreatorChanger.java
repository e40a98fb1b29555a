/*
 * Concrete page changer that uses the version, draft and relation handling inherited from
 * ContentEntityChanger unchanged, adding only its name and group.
 */
package de.telnevia.confluence.gdpr.component.service.anonymizer.content;

import com.atlassian.confluence.core.persistence.ContentEntityObjectDao;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.search.ChangeIndexer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PageCreatorChanger extends ContentEntityChanger {
    /**
     * Reported as the changer name in every ContentChangerResult from the inherited changeIssues.
     */
    public final static String NAME = "changePageCreator";
    /**
     * Uses the same "page" group value as the attachment and comment changers.
     */
    public static final String GROUP = "page";

    /**
     * Spring autowires this protected constructor with the imported platform components, and all
     * of them are passed straight to the parent.
     */
    @Autowired
    protected PageCreatorChanger(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                 @ComponentImport PageManager pageManager,
                                 @ComponentImport TransactionTemplate transactionTemplate,
                                 @ComponentImport ContentEntityObjectDao entityObjectDao,
                                 @ComponentImport ChangeIndexer changeIndexer,
                                 @ComponentImport EntityManagerProvider entityManagerProvider) {
        super(pluginSettingsFactory, pageManager, transactionTemplate, entityObjectDao, changeIndexer, entityManagerProvider);
    }

    @Override
    public String getChangerName() {
        return NAME;
    }

    @Override
    public String getChangerGroup() {
        return GROUP;
    }
}
