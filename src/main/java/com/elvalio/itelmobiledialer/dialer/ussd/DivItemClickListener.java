/*
 * Handles a tap on one item of a parsed USSD menu page. WebLink items open their link in
 * WebViewActivity; Navigation items show every div in the parsed menu body whose divId matches the
 * item's target, ignoring case. Any other item type does nothing.
 */
package com.elvalio.itelmobiledialer.dialer.ussd;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.WebViewActivity;
import com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo.Div;
import com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo.DivItem;

final class DivItemClickListener implements View.OnClickListener {
    final DivItem item;
    final AdvancedUSSDMenuActivity.DivAdapter.DivItemHolder parent;

    DivItemClickListener(AdvancedUSSDMenuActivity.DivAdapter.DivItemHolder parent, DivItem item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        if (item.type == DivItem.Type.WebLink){
            WebViewActivity.launch(item.link, item.title);
            return;
        }
        // Navigation needs both the raw and the parsed menu; until both are set, a tap is ignored.
        if (parent.menu.activity.menuData == null || parent.menu.activity.parsedMenu == null) return;
        // navigate to the div whose id matches the item's target
        for (Div div : parent.menu.activity.parsedMenu.body.divs) {
            // The loop does not stop at a match, so showDiv is called once for each div with a
            // matching id.
            if (item.type == DivItem.Type.Navigation && item.to != null && item.to.equalsIgnoreCase(div.divId)) {
                parent.menu.activity.showDiv(div);
            }
        }
    }
}
