package de.telnevia.gdpr.newDC.service.scope;

import com.atlassian.confluence.internal.pages.TrashManagerInternal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.telnevia.gdpr.datacleaner.service.DCTrashedCustomSearchIterator;
import de.telnevia.gdpr.shared.newDC.model.template.TemplateScopeType;

import org.springframework.stereotype.Component;

/** Scope "trash": the trashed pages and blog posts of the spaces whose ids the scope value lists. */
@Component
public class TrashScopeDC extends SearchIteratorScopeDC {

	public TrashScopeDC(@ComponentImport TrashManagerInternal trashManager) {
		super(TemplateScopeType.TRASH, () -> new DCTrashedCustomSearchIterator(trashManager));
	}
}
