/*
 * Builds a result from a DOM node by scanning only its direct element children and copying the
 * text of known tags into fields, while a GET_MENU child becomes a nested UssdMenu. Unknown tags
 * are logged and skipped. A tag absent from the input leaves its field null, and a repeated tag
 * keeps its last value.
 */
package com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo;

import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.ussd.XmlParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class OperationResult {

    private String resultCode;
    private String errorMsg;
    private String errorCode;
    public UssdMenu menu;

    public OperationResult(Node parentNode) {
        NodeList childNodes = parentNode.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); ++i) {
            Node item = childNodes.item(i);
            // Text, comment and other non-element children are skipped, so the cast to Element
            // below cannot fail.
            if (item.getNodeType() != Node.ELEMENT_NODE) continue;
            Element ctr = (Element) item;
            switch (ctr.getTagName()) {
                case "ERROR_CODE":
                    errorCode = XmlParser.getValue(ctr);
                    break;
                case "ERROR_MSG":
                    errorMsg = XmlParser.getValue(ctr);
                    break;
                case "RESULT_CODE":
                    resultCode = XmlParser.getValue(ctr);
                    break;
                case "GET_MENU":
                    menu = new UssdMenu(ctr);
                    break;
                default:
                    Log.e("xmlParser", "OperationResult: not handled" + ctr.getTagName());
            }
        }
    }


    @Override
    public String toString() {
        return "OperationResult{" +
                "resultCode='" + resultCode + '\'' +
                ", errorMsg='" + errorMsg + '\'' +
                ", menu=" + menu +
                ", errorCode='" + errorCode + '\'' +
                '}';
    }


}
