/*
 * Each handled intent initializes Firebase and requests the instance ID asynchronously. When the
 * ID arrives, its token is saved in the private DialerPref preferences under gcm_registration_id,
 * and only if it differs from the stored value.
 */
package com.elvalio.itelmobiledialer.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FCMRegistrationIntentService extends IntentService {

    public FCMRegistrationIntentService() {
        super("FCM_PUSH");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            FirebaseApp.initializeApp(this);
            // The listener runs after this method returns, so this catch covers only setup
            // failures; failures of the task itself are handled in saveToken.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> saveToken(task));
        } catch (Exception e) {
            Log.e("FCM_PUSH", "Failed to complete token refresh", e);
        }
    }


    private void saveToken(Task task) {
        // getResult throws when the task failed, and the catch below logs that case.
        try {
            // Get new Instance ID token
            if (task.getResult() != null) {
                String token = ((InstanceIdResult) task.getResult()).getToken();
                Log.i("FCM_PUSH", "FCM Registration Token: " + token);
                if (token != null) {
                    // commit writes synchronously; skipping an unchanged token avoids a needless
                    // write.
                    if (!token.equals(getSharedPreferences("DialerPref", MODE_PRIVATE).getString("gcm_registration_id", ""))) {
                        getSharedPreferences("DialerPref", MODE_PRIVATE).edit().putString("gcm_registration_id", token).commit();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FCM_PUSH", "Failed", e);
        }
    }
}
