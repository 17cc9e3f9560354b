/*
 * Decides whether the current device needs a prompt about a vendor's app-protection settings. If
 * it does, it shows a custom dialog built from that brand's BrandInfo. showBrandDialogIfNeeded
 * asks OemBrandHelper.hasSettingsActivity first, so showBrandDialog runs only for a brand with a
 * map entry and a resolvable settings activity. Confirming stores a preference flag and opens the
 * vendor screen; either button dismisses the dialog.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.util.Locale;

public final class ProtectedAppDialog {

    public final void showBrandDialogIfNeeded(Context context) {

        String MODEL = Build.MODEL;
        // Upper-cased with Locale.ROOT exactly as OemBrandHelper does, so the key passed to
        // showBrandDialog matches a brandInfoMap key.
        String BRAND = Build.BRAND.toUpperCase(Locale.ROOT);
        Log.e("push: ", "device name: " + MODEL + " brand" + BRAND);

        if (OemBrandHelper.hasSettingsActivity(context)) {
            Log.e("show pop up ", "called");
            showBrandDialog(context, BRAND);
        }
    }

    private void showBrandDialog(final Context context, final String brandType) {
        // Not null on the path from showBrandDialogIfNeeded, because every brand in
        // protectedBrands is also a key of this map.
        final BrandInfo brandInfo = OemBrandHelper.brandInfoMap.get(brandType);
        Log.e("push", " mobile type: " + brandType);
        final Dialog dialog = new Dialog(context);
        // requestWindowFeature must run before setContentView. The transparent window background
        // lets the layout's own shape show through.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setContentView(R.layout.dialog_signup_blue);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvConfirmationText);
        tvTitle.setText(brandInfo.brand);
        // For example, with app name X the 'Auto Start' entry yields "X requires to be enabled in
        // 'Auto Start' to function properly." followed by a newline.
        tvMsg.setText(String.format(brandInfo.message, context.getString(R.string.app_name)));
        dialog.setCancelable(true);
        View yesBtn = dialog.findViewById(R.id.dialog_yes_btn);
        View noBtn = dialog.findViewById(R.id.dialog_no_btn);
        TextView dialog_yes_txt = (TextView) dialog.findViewById(R.id.dialog_yes_btn_text);
        TextView tvDialogSignupMobile = (TextView) dialog.findViewById(R.id.signup_number);
        // The signup dialog layout is reused, so its phone-number field is hidden and its bell
        // icon is shown.
        tvDialogSignupMobile.setVisibility(View.GONE);
        dialog_yes_txt.setText(AppContextHolder.appContext.getString(R.string.ok_button));
        ImageView ivBellIcon = (ImageView) dialog.findViewById(R.id.ivBellIcon);
        ivBellIcon.setVisibility(View.VISIBLE);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // commit writes the flag synchronously, before the settings activity is started.
                context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).edit().putBoolean("key_is_first_run_protected", false).commit();

                String model = Build.MODEL;
                try {
                    Log.e("device: ", model);
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(brandInfo.packageName, brandInfo.activityName));
                    // Skips the start when the component does not resolve. The catch below covers
                    // a start that still fails.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    Log.e("activity couldn't ", "be started");
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
