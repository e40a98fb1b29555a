/*
 * Renders a rich-text Confluence macro through a Velocity template. It reads the storage body from
 * the macro definition in the conversion context and converts it to editor format. It then passes
 * the editor and rendered bodies to the template twice, once raw as HtmlFragment and once as
 * Base64 of their URI-encoded text. An empty body in preview output short-circuits to a
 * placeholder template. Otherwise the macro id comes from the definition, or else from a SHA-512
 * hash of the body, and the table options are parsed from the parameters with defaults.
 */
package de.telnevia.confluence.ctipe.shared.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.velocity.htmlsafe.HtmlFragment;

import de.telnevia.confluence.ctipe.shared.encoder.URIEncoder;

import java.util.Base64;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Macro for rendering an Interactive Table; the velocity template gets passed
 * values inside the context map.
 * <p>
 * Properties:
 * <ul>
 * <li>macroEditorBody - The editor format content of the table</li>
 * <li>macroEditorBodyBase64 - The Base64 string of the URI encoded
 * macroEditorBody</li>
 * <li>macroRenderedBody - The rendered content of the table</li>
 * <li>macroRenderedBodyBase64 - The Base64 string of the URI encoded
 * macroRenderedBody</li>
 * <li>macroId - The id of the macro</li>
 * <li>the table configuration parameters</li>
 * </ul>
 */
public class IteTableMacro implements Macro {
    /**
     * The format converter is fetched by name from the Spring container once per macro instance
     * instead of being injected.
     */
    private final FormatConverter defaultFormatConverter = (FormatConverter) ContainerManager.getComponent("formatConverter");

    @Override
    public String execute(Map<String, String> parameters, String renderedMacroBody, ConversionContext conversionContext) throws MacroExecutionException {
        // The conversion context must carry a "macroDefinition" property; the cast and the body
        // lookup below depend on it.
        MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        String rawMacroBody = macroDefinition.getStorageBodyText();
        String editorMacroBody = defaultFormatConverter.convertToEditorFormat(rawMacroBody, new PageContext());
        String macroId;
        Map<String, Object> context;

        // Only an empty body in preview takes this path; an empty body in any other output type
        // still renders the full template.
        if (StringUtils.isEmpty(rawMacroBody) && conversionContext.getOutputType().equals("preview")) {
            // an empty body in preview is rendered with a placeholder template
            return VelocityUtils.getRenderedTemplate("/templates/ite-table-macro-preview.vm", MacroUtils.defaultVelocityContext());
        }

        String hash = DigestUtils.sha512Hex(rawMacroBody);
        // generate id if none available
        macroId = macroDefinition.getMacroIdentifier().orElse(MacroId.fromString(hash)).getId();
        context = MacroUtils.defaultVelocityContext();

        String renderedMacroBodyURI = URIEncoder.encodeURIComponent(renderedMacroBody);
        String editorMacroBodyURI = URIEncoder.encodeURIComponent(editorMacroBody);
        // URI-encoding first leaves only ASCII characters, since non-ASCII text became %XX
        // escapes. This makes getBytes with the platform default charset give the same bytes on
        // any ASCII-compatible charset.
        String macroRenderedBodyBase64 = Base64.getEncoder().encodeToString(renderedMacroBodyURI.getBytes());
        String macroEditorBodyBase64 = Base64.getEncoder().encodeToString(editorMacroBodyURI.getBytes());

        // HtmlFragment marks the body as HTML, so the Velocity html-safe layer inserts it without
        // escaping.
        context.put("macroRenderedBody", new HtmlFragment(renderedMacroBody));
        context.put("macroRenderedBodyBase64", macroRenderedBodyBase64);
        context.put("macroEditorBody", new HtmlFragment(editorMacroBody));
        context.put("macroEditorBodyBase64", macroEditorBodyBase64);
        context.put("macroId", macroId);

        // config parameters
        boolean enableInlineEdit = Boolean.valueOf(parameters.getOrDefault("enableInlineEdit", "true"));
        boolean enableFiltering = Boolean.valueOf(parameters.getOrDefault("enableFiltering", "true"));
        boolean enableSorting = Boolean.valueOf(parameters.getOrDefault("enableSorting", "true"));
        boolean enableExport = Boolean.valueOf(parameters.getOrDefault("enableExport", "true"));
        boolean enableDragAndDrop = Boolean.valueOf(parameters.getOrDefault("enableDragAndDrop", "true"));
        boolean enableCompactTheme = Boolean.valueOf(parameters.getOrDefault("enableCompactTheme", "false"));
        boolean enableRowNumbers = Boolean.valueOf(parameters.getOrDefault("enableRowNumbers", "false"));
        boolean enableAutoStretch = Boolean.valueOf(parameters.getOrDefault("enableAutoStretch", "false"));
        // Unparsable input falls back to 0, and the clamps give e.g. "-5" → 0, "12" → 30, "abc" →
        // 0, "250" → 250.
        int tableHeight = NumberUtils.toInt(parameters.getOrDefault("tableHeight", "0"), 0);
        if (tableHeight < 0) tableHeight = 0;
        if (tableHeight > 0 && tableHeight < 30) tableHeight = 30;

        context.put("enableInlineEdit", enableInlineEdit);
        context.put("enableFiltering", enableFiltering);
        context.put("enableSorting", enableSorting);
        context.put("enableExport", enableExport);
        context.put("enableDragAndDrop", enableDragAndDrop);
        context.put("enableCompactTheme", enableCompactTheme);
        context.put("enableRowNumbers", enableRowNumbers);
        context.put("enableAutoStretch", enableAutoStretch);
        context.put("tableHeight", tableHeight);

        // Every config value above is put into the context, even when it equals its default, so
        // the template can rely on each key being present.
        return VelocityUtils.getRenderedTemplate("/templates/ite-table-macro.vm", context);
    }

    private String convertTextToBase64(String str) {
        return Base64.getEncoder().encodeToString(str.getBytes());
    }

    @Override
    public Macro.BodyType getBodyType() {
        // The rich-text body arrives in execute as renderedMacroBody, while its storage form is
        // read separately from the macro definition.
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }
}
