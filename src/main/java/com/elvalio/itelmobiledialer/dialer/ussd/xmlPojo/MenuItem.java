package com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo;

import com.elvalio.itelmobiledialer.dialer.ussd.XmlParser;

import org.w3c.dom.Element;

/**
 * One MenuItem: its label (title), operation and, for a web page such as the payment page, its
 * link. A missing child stays null.
 */
public final class MenuItem {
    public String title;
    public String operation;
    public String link;

    public MenuItem(Element item) {
        title = XmlParser.getChildValue(item, "Label");
        operation = XmlParser.getChildValue(item, "Operation");
        link = XmlParser.getChildValue(item, "Link");
    }
}
