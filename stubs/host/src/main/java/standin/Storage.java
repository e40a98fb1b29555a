/* Stand-in host core (stubs/): storage-format bodies: their structured macros, and the host's plain page view that renders them. */
package standin;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.UserResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;

public final class Storage {
    private static final String MACRO = "ac:structured-macro";
    private static final String BODY = "ac:rich-text-body";
    private static final String PARAMETER = "ac:parameter";
    private static final String USER = "ri:user";

    private Storage() {
    }

    /** Hands each structured macro (inner ones first) with its definition to the action; returns the storage it leaves. */
    public static String eachMacro(String storage, BiConsumer<Element, MacroDefinition> action) {
        Document document = Jsoup.parse(storage == null ? "" : storage, "", Parser.xmlParser());
        document.outputSettings().prettyPrint(false);
        List<Element> macros = new ArrayList<>(document.getElementsByTag(MACRO));
        List<MacroDefinition> definitions = new ArrayList<>();
        for (Element macro : macros) {
            Map<String, String> parameters = new LinkedHashMap<>();
            Map<String, Object> typedParameters = new LinkedHashMap<>();
            macro.children().stream().filter(e -> e.tagName().equals(PARAMETER)).forEach(e -> {
                parameters.put(e.attr("ac:name"), e.text());
                List<UserResourceIdentifier> users = new ArrayList<>();
                e.getElementsByTag(USER).forEach(u -> users.add(UserResourceIdentifier.create(new UserKey(u.attr("ri:userkey")))));
                typedParameters.put(e.attr("ac:name"), users.isEmpty() ? e.text() : users.size() == 1 ? users.get(0) : users);
            });
            Element body = body(macro);
            Element plain = macro.children().stream().filter(e -> e.tagName().equals("ac:plain-text-body")).findFirst().orElse(null);
            definitions.add(new MacroDefinition(macro.attr("ac:name"), parameters, typedParameters, body != null ? body.html() : plain != null ? plain.wholeText() : "",
                    macro.hasAttr("ac:macro-id") ? MacroId.fromString(macro.attr("ac:macro-id")) : null));
        }
        for (int i = macros.size() - 1; i >= 0; i--) {
            action.accept(macros.get(i), definitions.get(i));
        }
        return document.html();
    }

    public static void setBody(Element macro, String storage) {
        (body(macro) == null ? macro.appendElement(BODY) : body(macro)).html(storage);
    }

    /** Writes the definition's parameters in place of the macro's: users (typed) as ri:user elements, others as text. */
    public static void setParameters(Element macro, MacroDefinition definition) {
        macro.children().stream().filter(e -> e.tagName().equals(PARAMETER)).forEach(Element::remove);
        List<Element> parameters = new ArrayList<>();
        definition.getParameters().forEach((name, text) -> {
            Element parameter = new Element(PARAMETER).attr("ac:name", name);
            Object typed = definition.getTypedParameters().get(name);
            List<?> users = typed instanceof UserResourceIdentifier ? List.of(typed) : typed instanceof List ? (List<?>) typed : List.of();
            users.forEach(u -> parameter.appendElement(USER).attr("ri:userkey", ((UserResourceIdentifier) u).getUserKey().getStringValue()));
            if (users.isEmpty()) {
                parameter.text(text);
            }
            parameters.add(parameter);
        });
        macro.insertChildren(0, parameters);
    }

    private static Element body(Element macro) {
        return macro.children().stream().filter(e -> e.tagName().equals(BODY)).findFirst().orElse(null);
    }

    /** The host's plain page view: the page's storage body, each macro rendered by the plug-in's enabled macro module of its name. */
    public static WebResponse viewPage(Host host, long pageId) {
        ContentEntityObject content = host.getStore().content(pageId);
        if (content == null) {
            return WebResponse.status(404, "no page " + pageId);
        }
        String body = eachMacro(content.getBodyAsString(), (element, definition) -> element.replaceWith(new DataNode(render(host, content, element, definition))));
        String title = Entities.escape(String.valueOf(content.getTitle()));
        return WebResponse.html("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>\n<div class=\"wiki-content\">" + body + "</div></body></html>");
    }

    /**
     * Only this plug-in's enabled xhtml-macro modules render here, and any other macro stays as
     * its stored XML. The host renders macros of other plug-ins and its own, and shows a
     * placeholder for a macro it does not know.
     */
    private static String render(Host host, ContentEntityObject content, Element element, MacroDefinition definition) {
        PluginAccessor plugins = host.getHostContext().getBean(PluginAccessor.class);
        for (org.w3c.dom.Element module : host.getDescriptor().modules("xhtml-macro")) {
            if (module.getAttribute("name").equals(definition.getName())
                    && plugins.isPluginModuleEnabled(host.getDescriptor().getPluginKey() + ":" + module.getAttribute("key"))) {
                DefaultConversionContext context = new DefaultConversionContext(content.toPageContext());
                context.setProperty("macroDefinition", definition);
                // Here the macro gets its rich-text body as storage XML, with inner macros already
                // rendered, and an empty body when it has a plain-text body. The host converts a
                // rich-text body to its view form and passes a plain-text body as written.
                Element body = body(element);
                try {
                    Macro macro = (Macro) host.create(host.loadClass(module.getAttribute("class")));
                    return macro.execute(definition.getParameters(), body == null ? "" : body.html(), context);
                } catch (MacroExecutionException e) {
                    return "<div class=\"error\">" + Entities.escape(e.getMessage()) + "</div>";
                }
            }
        }
        return element.outerHtml();
    }
}
