/* Stand-in host core (stubs/): reads a plug-in's atlassian-plugin.xml (plain working form). */
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Descriptor {
    private final Element root;

    public Descriptor(InputStream in) {
        try (in) {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            root = document.getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("atlassian-plugin.xml can't be read", e);
        }
    }

    public String getPluginKey() {
        return root.getAttribute("key");
    }

    public String getName() {
        return root.getAttribute("name");
    }

    /** The module elements of this kind (direct children of the root), e.g. "rest", "servlet", "xwork". */
    public List<Element> modules(String tag) {
        return children(root, tag);
    }

    /** Every module key of the plug-in. */
    public List<String> moduleKeys() {
        List<String> keys = new ArrayList<>();
        for (Element module : children(root, null)) {
            if (module.hasAttribute("key")) {
                keys.add(module.getAttribute("key"));
            }
        }
        return keys;
    }

    public Element module(String key) {
        return children(root, null).stream().filter(e -> key.equals(e.getAttribute("key"))).findFirst().orElse(null);
    }

    public static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (tag == null || tag.equals(((Element) node).getTagName()))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    public static List<String> texts(Element parent, String tag) {
        List<String> result = new ArrayList<>();
        for (Element element : children(parent, tag)) {
            result.add(element.getTextContent().trim());
        }
        return result;
    }

    public static String text(Element parent, String tag) {
        List<String> texts = texts(parent, tag);
        return texts.isEmpty() ? null : texts.get(0);
    }
}
