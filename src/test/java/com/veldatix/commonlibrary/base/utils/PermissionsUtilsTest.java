/*
 * Robolectric tests of PermissionsUtils.requestPerissions that record each callback answer as a
 * string, in order. An already granted permission answers success straight away. A denied one
 * shows a dialog carrying the given tip, and its confirm button answers error with openSetting
 * true and opens the app's system details page.
 */
package com.veldatix.commonlibrary.base.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilsTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    /**
     * The list keeps call order, and its toString gives forms such as [success] or [error true],
     * which the assertions compare as whole strings.
     */
    private final List<String> answers = new ArrayList<>();
    private final PermissionsUtils.CallBack callBack = new PermissionsUtils.CallBack() {
        @Override
        public void onSuccess() {
            answers.add("success");
        }

        @Override
        public void onError(boolean openSetting) {
            answers.add("error " + openSetting);
        }
    };

    @Test
    public void grantedPermissionAnswersSuccess() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.setupActivity(Activity.class);
        PermissionsUtils.requestPerissions(activity, CAMERA, "tip", callBack);
        assertEquals("[success]", answers.toString());
    }

    @Test
    public void refusedPermissionShowsTheRationaleThatLeadsToSettings() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShadowActivity shadow = shadowOf(activity);
        PermissionsUtils.requestPerissions(activity, CAMERA, "camera is needed", callBack);
        shadowOf(activity.getMainLooper()).idle();
        // the system asks; the user refuses and ticks "don't ask again"
        Intent ask = shadow.getNextStartedActivityForResult().intent;
        // The platform's permission request reaches the shadow as an activity started for result;
        // answering it with the permission names and a DENIED grant stands in for the system
        // dialog.
        shadow.receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, CAMERA)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // Idling runs whatever that result posted on the main looper before the dialog is looked
        // up.
        shadowOf(activity.getMainLooper()).idle();

        Dialog dialog = null; // the permission dialog (a thread left by an earlier test may show another one)
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Only the permission dialog has a tvMsg view, so any other shown dialog is skipped;
            // if several match, the last one wins.
            if (shown.findViewById(com.veldatix.commonlibrary.base.R.id.tvMsg) != null) {
                dialog = shown;
            }
        }
        assertTrue(dialog.isShowing());
        assertEquals("camera is needed", ((TextView) dialog.findViewById(com.veldatix.commonlibrary.base.R.id.tvMsg)).getText().toString());
        // No answer yet, because the callback waits for the user's choice in the dialog.
        assertEquals("[]", answers.toString());
        // Clicking tvYes must answer error with openSetting true and start the application-details
        // settings screen.
        dialog.findViewById(com.veldatix.commonlibrary.base.R.id.tvYes).performClick();
        assertEquals("[error true]", answers.toString());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
    }
}
