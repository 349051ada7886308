/*
 * Tests MainActivity, the settings screen that stores its choices where AutoClickerService reads
 * them. The first test checks that opening the screen writes the default values and that each
 * radio button stores its value. The second test steps through both permission requests. Each
 * request is answered by granting through Permissions and then delivering the result, after which
 * the button must be disabled.
 */
package com.obsatia.autoclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AutoClickerService.PREFS_NAME, Context.MODE_PRIVATE);

    @Test
    public void opensWithTheDefaultsAndStoresEachChoice() {
        // Non-default values are stored first to show that opening overwrites them rather than
        // only filling empty keys.
        prefs.edit().putInt("intFingers", 3).putInt("intTapSpeed", 1000).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, prefs.getInt("intFingers", 0));
        assertEquals(100, prefs.getInt("intTapSpeed", 0));
        // intInterTime was never seeded and still reads 100, so opening writes every default.
        assertEquals(100, prefs.getInt("intInterTime", 0));

        activity.findViewById(R.id.radioFinger2).performClick();
        activity.findViewById(R.id.radioSpeedSlow).performClick();
        activity.findViewById(R.id.radioInterMedium).performClick();
        assertEquals(2, prefs.getInt("intFingers", 0));
        assertEquals(1000, prefs.getInt("intTapSpeed", 0));
        // Finger2 stores 2, Slow stores 1000 and the medium interval stores 500.
        assertEquals(500, prefs.getInt("intInterTime", 0));
    }

    @Test
    public void permissionButtonsAskUntilGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View overlay = activity.findViewById(R.id.getOverlary);
        overlay.performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The package URI points the settings page at this app's own overlay switch.
        assertEquals(Uri.parse("package:com.obsatia.autoclicker"), request.intent.getData());
        // The activity's request codes arrive unchanged, unlike a fragment's, which
        // MainFragmentTest has to mask.
        assertEquals(MainActivity.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE, request.requestCode);
        Permissions.grantOverlay();
        // The grant comes first and the result second: the test expects the button to be disabled
        // once the result arrives with the permission already in place.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(overlay.isEnabled());

        View accessibility = activity.findViewById(R.id.getAccessibility);
        assertTrue(accessibility.isEnabled());
        // The accessibility button first shows a dialog, and only its OK button opens the settings
        // page.
        accessibility.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog click, so the settings activity has been started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, request.intent.getAction());
        assertEquals(MainActivity.ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE, request.requestCode);
        Permissions.grantAccessibility();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(accessibility.isEnabled());
    }
}
