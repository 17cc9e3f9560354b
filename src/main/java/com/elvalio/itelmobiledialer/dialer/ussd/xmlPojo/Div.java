package com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;

/**
 * One page of the menu screen: its id, which Navigation items point to, and its items.
 */
public final class Div {
    public String divId;
    public final ArrayList<DivItem> items = new ArrayList<>();

    Div(Element div) {
        divId = div.getAttribute("id");
        for (Node node = div.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals("Item")) {
                items.add(new DivItem((Element) node));
            }
        }
    }
}
