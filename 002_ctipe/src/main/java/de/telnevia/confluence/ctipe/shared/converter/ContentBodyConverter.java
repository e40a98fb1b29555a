package de.telnevia.confluence.ctipe.shared.converter;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.editor.EditorConverter;
import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * It is a converter class that converts content bodies into editor format,
 * using the given page as conversion context.
 */
@Component
public class ContentBodyConverter {
    @ComponentImport
    private final EditorConverter converter;

    @Autowired
    public ContentBodyConverter(@Qualifier("editorConverter") EditorConverter converter) {
        this.converter = converter;
    }

    /**
     * Converts the body of a piece of confluence content to editor format.
     * 
     * @param fromContent the body
     * @param contentToConvert the page providing the conversion context
     * @return the body converted to Confluence Editor format
     * @throws XhtmlException if the conversion fails
     */
    public String convert(String fromContent, Page contentToConvert) throws XhtmlException {

        return converter.convert(fromContent,
                new DefaultConversionContext(contentToConvert.toPageContext()));
    }
}
