/*
 * Non-cancelable confirmation dialog. The constructor inflates the SDK layout, fills the title,
 * message and button labels, and clears the window background; callers then attach handlers
 * through the two setters.
 */
package com.elvalio.revechatsdk.Utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.revechatsdk.AppResources;

public final class ConfirmationDialog extends Dialog {
    private Context context;
    Button buttonYes, buttonNo;

    /**
     * A false showOkButton removes Yes from the layout and leaves only No. setCancelable(false)
     * blocks back-press dismissal, and nothing here dismisses on click, so the listeners must call
     * dismiss().
     */
    public ConfirmationDialog(final Context context, final String textTitle, final String textMsg, final String textYes, final String textNo, final boolean showOkButton) {
        super(context);
        this.context = context;
        setContentView(AppResources.Layouts.revechatsdk_dialog_confirmation);
        // A zero color is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView textTitleContent = (TextView) findViewById(AppResources.Ids.textTitleContent);
        TextView textMessageContent = (TextView) findViewById(AppResources.Ids.textMessageContent);
        buttonYes = (Button) findViewById(AppResources.Ids.buttonYes);
        buttonNo = (Button) findViewById(AppResources.Ids.buttonNo);

        textTitleContent.setText(textTitle);
        textMessageContent.setText(textMsg);
        buttonYes.setText(textYes);
        buttonNo.setText(textNo);

        if (!showOkButton) {
            buttonYes.setVisibility(View.GONE);
        }

        setCancelable(false);
    }

    /**
     * Buttons are bound in the constructor, so the setters work any time after it. The Yes
     * listener cannot fire while that button is hidden.
     */
    public final void setYesClickListener(final View.OnClickListener listener) {
        buttonYes.setOnClickListener(listener);
    }

    public final void setNoClickListener(final View.OnClickListener listener) {
        buttonNo.setOnClickListener(listener);
    }
}
