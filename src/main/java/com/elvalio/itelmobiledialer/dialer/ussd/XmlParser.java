package com.elvalio.itelmobiledialer.dialer.ussd;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reading of the operator's menu XML.
 */
public final class XmlParser {

    /** The element's text, trimmed; "" for an empty element. */
    public static String getValue(Element element) {
        return element.getTextContent().trim();
    }

    /** The text of the first direct child named name, or null without one. */
    public static String getChildValue(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
                return getValue((Element) node);
            }
        }
        return null;
    }
}
