/*
 * Walks the direct children of a GET_MENU element once, collecting each MenuItem in document order
 * and building a Body from the Body element; text nodes and other elements are skipped.
 */
package com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;

/**
 * The GET_MENU element: its MenuItems (USSD codes, operations, links) and its Body, the pages
 * (Div) of the menu screen.
 */
public final class UssdMenu {
    public final ArrayList<MenuItem> items = new ArrayList<>();
    public Body body;

    public UssdMenu(Element menu) {
        for (Node node = menu.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            Element element = (Element) node;
            if (element.getTagName().equals("MenuItem")) {
                items.add(new MenuItem(element));
            } else if (element.getTagName().equals("Body")) {
                // With several Body elements the last one wins; with none, body stays null, which
                // the menu screen checks before showing a page.
                body = new Body(element);
            }
        }
    }

    public static final class Body {
        public final ArrayList<Div> divs = new ArrayList<>();

        Body(Element body) {
            for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Only direct Div children become pages; Divs nested any deeper are not read.
                if (node instanceof Element && ((Element) node).getTagName().equals("Div")) {
                    divs.add(new Div((Element) node));
                }
            }
        }
    }
}
