package com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo;

import org.w3c.dom.Element;

/**
 * One item of a menu page: a Navigation item opens the page named by to, a WebLink opens link,
 * an Input item asks for a value and sends it as the operation named by key.
 */
public final class DivItem {
    public enum Type {
        Navigation, WebLink, Input
    }

    public Type type;
    public String to;
    public String link;
    public String title;
    public String key;

    DivItem(Element item) {
        // An unknown type is kept as null, so the item shows but does nothing.
        for (Type t : Type.values()) {
            if (t.name().equalsIgnoreCase(item.getAttribute("type"))) type = t;
        }
        to = item.getAttribute("to");
        link = item.getAttribute("link");
        title = item.getAttribute("title");
        key = item.getAttribute("key");
    }
}
