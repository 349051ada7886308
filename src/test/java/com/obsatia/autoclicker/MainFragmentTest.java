/*
 * Tests MainFragment as it runs inside StartActivity, opened with the app's launcher intent.
 * Before each test the open count is set to 1 and AsyncTask work runs inline. Each call to open()
 * is a fresh screen that reads and bumps the stored state. Permissions stands in for the system
 * granting permissions, FakeStore stands in for the billing service, and the ads come from the
 * stub SDK, which logs each request. The tests check the intro and help, the permission flows,
 * stored tap settings, the test button, ad requests and the no-ads purchase.
 */
package com.obsatia.autoclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AutoClickerService.PREFS_NAME, Context.MODE_PRIVATE);

    /**
     * Every test but the first-open one opens a screen that has been opened before. The billing
     * setup's background task runs at once.
     */
    @Before
    public void openedBefore() {
        // A count of 1 means the intro popup is not started; the first-open test clears this to
        // see it.
        prefs.edit().putInt("intOpenCount", 1).commit();
        // Background tasks run on the calling thread, so the billing results are already in place
        // when open() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the screen as Android's launcher does. */
    private StartActivity open() {
        // The intent is resolved from the manifest's launcher entry, so these tests open the
        // screen the way a user's tap would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obsatia.autoclicker");
        // Each call builds a new activity, and each one counts as another open of the screen.
        return Robolectric.buildActivity(StartActivity.class, launch).setup().get();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static CharSequence message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    private static void pressPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a permission button and its dialog's OK, which opens the system settings for a result. */
    private static IntentForResult askFor(StartActivity activity, View button) {
        button.performClick();
        pressPositive(latestAlert());
        // Gives null if nothing was started for a result.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Chooses each button of a group in turn; each stores its value, and reopening shows it. */
    private void assertChoicesStored(String key, int[] buttons, int[] values) {
        for (int i = 0; i < buttons.length; i++) {
            // Each button is chosen on a fresh screen, and a second fresh screen must then show it
            // checked, which proves the stored value is read back on open.
            open().findViewById(buttons[i]).performClick();
            assertEquals(values[i], prefs.getInt(key, 0));
            assertTrue(((RadioButton) open().findViewById(buttons[i])).isChecked());
        }
    }

    @Test
    public void launcherOpensTheSettingsScreen() {
        StartActivity activity = open();
        for (int id : new int[] {R.id.btnHowToUse, R.id.getOverlary, R.id.getAccessibility, R.id.radioFinger1,
                R.id.radioSpeedFast, R.id.seekBarTapSpeed, R.id.radioInterShort, R.id.btnTest}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void introOnFirstOpenOnlyAndHelpGoneFromTheFourthOpen() {
        // With no count stored, this open is the first one, so the intro is started.
        prefs.edit().clear().commit();
        Intent intro = shadowOf(open()).getNextStartedActivity();
        assertEquals(InitPopupActivity.class.getName(), intro.getComponent().getClassName());
        InitPopupActivity popup = Robolectric.buildActivity(InitPopupActivity.class, intro).setup().get();
        popup.findViewById(R.id.btnClose).performClick();
        assertTrue(popup.isFinishing());

        // The second open starts no intro. The help button still shows on the third open, is gone
        // on the fourth, and the count ends at 4.
        assertNull(shadowOf(open()).getNextStartedActivity());
        assertEquals(View.VISIBLE, open().findViewById(R.id.btnHowToUse).getVisibility());
        assertEquals(View.GONE, open().findViewById(R.id.btnHowToUse).getVisibility());
        assertEquals(4, prefs.getInt("intOpenCount", 0));
    }

    @Test
    public void helpOpensTheGuideInTheBrowser() {
        StartActivity activity = open();
        activity.findViewById(R.id.btnHowToUse).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://blog.example/357"), intent.getData());
    }

    @Test
    public void overlayButtonAsksForThePermissionAndHidesOnceGranted() {
        StartActivity activity = open();
        View button = activity.findViewById(R.id.getOverlary);
        IntentForResult request = askFor(activity, button);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(Uri.parse("package:com.obsatia.autoclicker"), request.intent.getData());
        // The support library puts the fragment's index in the upper 16 bits of the request code,
        // so only the lower 16 are compared.
        assertEquals(MainFragment.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE, request.requestCode & 0xffff);

        Permissions.grantOverlay();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, button.getVisibility());
        // Granting a permission must not touch the ad flag.
        assertFalse(prefs.contains("mBooleanNoAds"));
    }

    @Test
    public void accessibilityButtonAsksForThePermissionAndHidesOnceGranted() {
        StartActivity activity = open();
        View button = activity.findViewById(R.id.getAccessibility);
        IntentForResult request = askFor(activity, button);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, request.intent.getAction());
        assertEquals(MainFragment.ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE, request.requestCode & 0xffff);

        Permissions.grantAccessibility();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(prefs.contains("mBooleanNoAds"));
        // A fresh screen also hides the button, so the permission is checked on open and not only
        // when a result arrives.
        assertEquals(View.GONE, open().findViewById(R.id.getAccessibility).getVisibility());
    }

    @Test
    public void fingerCountIsStoredForTheService() {
        assertChoicesStored("intFingers", new int[] {R.id.radioFinger2, R.id.radioFinger3, R.id.radioFinger1}, new int[] {2, 3, 1});
    }

    @Test
    public void intervalIsStoredForTheService() {
        assertChoicesStored("intInterTime", new int[] {R.id.radioInterShort, R.id.radioInterMedium, R.id.radioInterLong},
                new int[] {100, 500, 1000});
    }

    @Test
    public void tapSpeedPresetsMoveTheSeekBarAndTheSeekBarStoresItsValue() {
        assertChoicesStored("intTapSpeed", new int[] {R.id.radioSpeedFast, R.id.radioSpeedMedium, R.id.radioSpeedSlow},
                new int[] {100, 500, 1000});
        StartActivity activity = open();
        DiscreteSeekBar seekBar = activity.findViewById(R.id.seekBarTapSpeed);
        // Pressing a preset moves the seek bar to its value (Fast gives 100) and shows the speed
        // notice.
        activity.findViewById(R.id.radioSpeedFast).performClick();
        assertEquals(100, seekBar.getProgress());
        assertEquals(activity.getString(R.string.str_notice_speed), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        long now = SystemClock.uptimeMillis();
        // A press at a quarter of the bar's width lands between the presets. The exact value
        // depends on the bar's range and padding, so only the range is checked.
        float x = seekBar.getWidth() / 4f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        int value = seekBar.getProgress();
        assertTrue(value > 100 && value < 500);
        // The seek bar stores its own value under the same key that the presets use.
        assertEquals(value, prefs.getInt("intTapSpeed", 0));
        assertEquals(activity.getString(R.string.str_notice_speed), ShadowToast.getTextOfLatestToast());

        StartActivity reopened = open();
        assertEquals(value, ((DiscreteSeekBar) reopened.findViewById(R.id.seekBarTapSpeed)).getProgress());
        // A custom value matches no preset, so the reopened group has nothing checked (-1) while
        // the bar shows the value.
        assertEquals(-1, ((RadioGroup) reopened.findViewById(R.id.radioSpeedGroup)).getCheckedRadioButtonId());
    }

    @Test
    public void testButtonOpensDrawCircleOnlyWithBothPermissions() {
        StartActivity activity = open();
        View button = activity.findViewById(R.id.btnTest);
        button.performClick();
        // With neither permission granted, the test button only shows the permission alert.
        assertEquals(activity.getString(R.string.title_permission), message(latestAlert()).toString());
        Permissions.grantOverlay();
        button.performClick();
        // The overlay permission alone is still not enough to open DrawCircle.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Permissions.grantAccessibility();
        button.performClick();
        assertEquals(DrawCircle.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adsAreRequestedOnlyWithoutTheNoAdsFlag() {
        open();
        // One open makes two ad requests, each counted by the stub's log line.
        assertEquals(2, ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals("Starting ad request.")).count());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // A loading dialog is created, but it is not showing by the time open() returns.
        assertFalse(loading.isShowing());

        ShadowLog.clear();
        // Clearing the logs and dialogs means the next checks see only the second open.
        ShadowDialog.reset();
        prefs.edit().putBoolean("mBooleanNoAds", true).commit();
        open();
        // With the no-ads flag stored, the screen requests no ads and creates no loading dialog.
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void closedInterstitialOffersTheNoAdsPurchase() {
        FakeStore store = FakeStore.install();
        StartActivity activity = open();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The interstitial is private, so its listener is reached by reflection and its close
        // callback is fired directly.
        InterstitialAd interstitial = ReflectionHelpers.getField(fragment, "mInterstitialAd");
        interstitial.getAdListener().onAdClosed();
        AlertDialog offer = latestAlert();
        assertEquals(activity.getString(R.string.str_setting_alert_title), message(offer).toString());
        // OK on the offer asks the store to buy remove_ad. FakeStore gives no purchase intent, so
        // the flag stays unset.
        pressPositive(offer);
        assertEquals("remove_ad", store.buying);
        assertFalse(prefs.contains("mBooleanNoAds"));
    }

    @Test
    public void purchaseOwnedAtTheStoreIsRecordedAndRemovesTheAds() {
        FakeStore.install().owned = true;
        open();
        // A remove_ad purchase the store already owns is written as the no-ads flag during open.
        assertTrue(prefs.getBoolean("mBooleanNoAds", false));
        ShadowLog.clear();
        open();
        // From the next open on, no ad requests are made.
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
    }

    @Test
    public void billingProcessorIsBoundOnOpenAndReleasedOnDestroy() {
        FakeStore.install();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        // Exactly one service is bound on open, which is the billing connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        controller.destroy();
        // Destroying the activity unbinds that same connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
