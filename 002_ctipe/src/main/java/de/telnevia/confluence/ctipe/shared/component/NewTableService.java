/*
 * Replaces the body of one macro on a Confluence page with new table storage markup and saves the
 * page as a new version. saveNewTable walks every macro definition in the page body and matches
 * the target by the id that getMacroId gives. That id is the macro's own identifier when it has
 * one, and otherwise a SHA-512 hex digest of its body. The id handed back is recomputed from the
 * new table, so a hash-based id changes whenever the table content changes.
 */
package de.telnevia.confluence.ctipe.shared.component;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NewTableService {

	@ComponentImport
	private final PageManager pageManager;
	@ComponentImport
	private final XhtmlContent xhtmlContent;


	@Autowired
	public NewTableService(PageManager pageManager, XhtmlContent xhtmlContent) {
		this.pageManager = pageManager;
		this.xhtmlContent = xhtmlContent;
	}

	public String saveNewTable(Long pageId, String macroId, String table) throws XhtmlException {
		Page page = this.pageManager.getPage(pageId);
		DefaultConversionContext pageContext = new DefaultConversionContext(page.toPageContext());
		// A one-element array lets the lambda record the new id, because captured locals must be
		// effectively final; it starts as the incoming id, so when no macro matches the caller
		// gets back the id it sent.
		String[] newMacroId = new String[1];
		newMacroId[0] = macroId;
		String bodyAsString = this.xhtmlContent.updateMacroDefinitions(page.getBodyAsString(), pageContext, (macroDefinition) -> {
			String macroBody = macroDefinition.getStorageBodyText();
			String defMacroId = this.getMacroId(macroDefinition, macroBody);
			if (StringUtils.equalsIgnoreCase(defMacroId, macroId)) {
				// For a macro without its own identifier this is the hash of the new table, so
				// callers must use the returned id to find the macro afterwards.
				newMacroId[0] = this.getMacroId(macroDefinition, table);
				Streamable streamable = Streamables.from(table);
				macroDefinition.setBody(RichTextMacroBody.withStorage(streamable));
			}

			return macroDefinition;
		});
		// The updated body is applied inside the save callback, which the page manager runs while
		// creating the new version.
		this.pageManager.saveNewVersion(page, (savedPage) -> {
			page.setBodyAsString(bodyAsString);
		}, DefaultSaveContext.DEFAULT);
		return newMacroId[0];
	}

	/**
	 * orElse is evaluated eagerly, so the digest is always computed, even when the macro has a
	 * stored identifier; two identifier-less macros with identical bodies get the same id.
	 */
	public String getMacroId(MacroDefinition macroDefinition, String storage) {
		String hash = DigestUtils.sha512Hex(storage);
		String macroId = ((MacroId)macroDefinition.getMacroIdentifier().orElse(MacroId.fromString(hash))).getId();
		return macroId;
	}
}
