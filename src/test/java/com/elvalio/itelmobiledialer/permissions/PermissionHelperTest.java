/*
 * Checks the runtime permission flow for the contacts group. A first request, with nothing held,
 * opens PermissionDialogActivity, which asks for the whole group and answers the callback only
 * after the user responds. An answer that grants only part of the group reaches the callback as a
 * denial. Once every permission is held, a later request answers granted at once and opens no
 * activity.
 */
package com.elvalio.itelmobiledialer.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void aMissingPermissionIsAskedForAndOnlyAFullGrantCountsAsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // Each callback answer is appended in order, so the list's string form shows both which
        // answers came and how many of them.
        final List<String> answers = new ArrayList<>();
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onGranted() {
                answers.add("granted");
            }

            @Override
            public void onDenied() {
                answers.add("denied");
            }
        };

        PermissionHelper.CONTACTS.with(app).request(null, callback);
        // With no permission held yet, the request must start the dialog activity instead of
        // answering the callback directly.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionDialogActivity.class.getName(), asked.getComponent().getClassName());
        PermissionDialogActivity dialog = Robolectric.buildActivity(PermissionDialogActivity.class, asked).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
        assertArrayEquals(PermissionHelper.CONTACTS_PERMISSIONS, request.requestedPermissions);
        // This is a mixed answer, with the first permission granted and the second denied. It must
        // finish the dialog and reach the callback as onDenied, never onGranted.
        dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(dialog.isFinishing());
        assertEquals("[denied]", answers.toString());

        // With the whole group now held, a fresh request should answer onGranted directly. The
        // earlier started activities are cleared first, so the null check below proves that no new
        // dialog was opened.
        shadowOf(app).grantPermissions(PermissionHelper.CONTACTS_PERMISSIONS);
        shadowOf(app).clearNextStartedActivities();
        PermissionHelper.PermissionChecker.check(app).request(null, callback);
        assertEquals("[denied, granted]", answers.toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
