package com.elvalio.itelmobiledialer.dialer;

import android.text.Html;
import android.text.TextUtils;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.net.URLDecoder;

/* compiled from: ProfileActivity */
final class ProfileActivity$18 implements ProfileManager.ProfileInfoCallback {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$18(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    @Override
    public final void onProfileInfo(ProfileManager.ProfileInfo profileInfo) {
        String str = "NAME_INITIAL";
        String str2 = "FULL_NAME";
        String str3 = "gender";
        // The literal text "null", in any case, is treated like a missing name.
        if (profileInfo.name != null && !profileInfo.name.equalsIgnoreCase("null")) {
            // Gender starting with "1" or "2" picks the male or female initial, which is stripped
            // from the name before showing and storing. Any other gender keeps the name as is and
            // stores no initial.
            if (profileInfo.gender.startsWith("1")) {
                this.this_.genderGroup.getChildAt(0).setEnabled(true);
                // The shown name is URL-decoded and HTML-unescaped, while FULL_NAME stores the
                // undecoded name with only the initial removed.
                this.this_.profileNameEdit.setText(Html.fromHtml(URLDecoder.decode(profileInfo.name).replace(this.this_.getString(R.string.name_initial_male), "").trim()));
                this.this_.prefs3.edit().putString(str3, profileInfo.gender).apply();
                this.this_.prefs3.edit().putString(str, this.this_.getString(R.string.name_initial_male)).apply();
                this.this_.prefs3.edit().putString(str2, profileInfo.name.replace(this.this_.getString(R.string.name_initial_male), "").trim()).apply();
            } else if (profileInfo.gender.startsWith("2")) {
                this.this_.genderGroup.getChildAt(1).setEnabled(true);
                this.this_.profileNameEdit.setText(Html.fromHtml(URLDecoder.decode(profileInfo.name).replace(this.this_.getString(R.string.name_initial_female), "").trim()));
                this.this_.prefs3.edit().putString(str3, profileInfo.gender).apply();
                this.this_.prefs3.edit().putString(str, this.this_.getString(R.string.name_initial_female)).apply();
                this.this_.prefs3.edit().putString(str2, profileInfo.name.replace(this.this_.getString(R.string.name_initial_female), "").trim()).apply();
            } else {
                this.this_.profileNameEdit.setText(Html.fromHtml(URLDecoder.decode(profileInfo.name).trim()));
                this.this_.prefs3.edit().putString(str3, profileInfo.gender).apply();
                this.this_.prefs3.edit().putString(str2, profileInfo.name.trim()).apply();
            }
        }
        if (profileInfo.email != null && !profileInfo.email.equalsIgnoreCase("null")) {
            // Up to three comma-separated entries are read. Entries 0 and 1 go to email and
            // alternative email when valid or empty, else to phone. Entry 2 always goes to phone,
            // overwriting an earlier phone entry. An empty string splits to one empty entry, so
            // index 0 always exists.
            String[] emailsPhonesOrURLs = profileInfo.email.split(",");
            if (NetworkUtil.isValidEmail(emailsPhonesOrURLs[0]) || TextUtils.isEmpty(emailsPhonesOrURLs[0])) {
                this.this_.emailEdit.setText(emailsPhonesOrURLs[0]);
                this.this_.emailStatusIcon.setVisibility(0);
                this.this_.emailStatusIcon.setImageResource(R.drawable.active_status);
            } else {
                this.this_.phoneEdit.setText(emailsPhonesOrURLs[0]);
                this.this_.phoneStatusIcon.setVisibility(0);
                this.this_.phoneStatusIcon.setImageResource(R.drawable.active_status);
            }
            if (emailsPhonesOrURLs.length > 1) {
                if (NetworkUtil.isValidEmail(emailsPhonesOrURLs[1]) || TextUtils.isEmpty(emailsPhonesOrURLs[1])) {
                    this.this_.altEmailEdit.setText(emailsPhonesOrURLs[1]);
                    this.this_.altEmailStatusIcon.setVisibility(0);
                    this.this_.altEmailStatusIcon.setImageResource(R.drawable.active_status);
                } else {
                    this.this_.phoneEdit.setText(emailsPhonesOrURLs[1]);
                    this.this_.phoneStatusIcon.setVisibility(0);
                    this.this_.phoneStatusIcon.setImageResource(R.drawable.active_status);
                }
            }
            if (emailsPhonesOrURLs.length > 2) {
                this.this_.phoneEdit.setText(emailsPhonesOrURLs[2]);
                this.this_.phoneStatusIcon.setVisibility(0);
                this.this_.phoneStatusIcon.setImageResource(R.drawable.active_status);
            }
        }
    }
}
