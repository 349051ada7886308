package com.obsatia.autoclicker;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Main settings screen. It handles the overlay and accessibility permission prompts, stores the
 * finger count, tap speed and interval in shared preferences, and drives ads and the no-ads
 * purchase.
 */
public class MainFragment extends Fragment {
    Button btnHowToUse, btnGetOverlary, btnGetAccessibility, btnTest;
    FirebaseAnalytics mFirebaseAnalytics;
    ProgressDialog dialProgress;

    private int intOpenCount = 0;
    boolean isLoadedAds = false, mBooleanNoAds = false;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    AdRequest adRequest;
    DiscreteSeekBar seekBar;

    /**
     * These codes tell the two settings screens apart in onActivityResult, so they must stay
     * distinct.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    public static int ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE = 5470;


    RadioButton mRadioButtonFinger1, mRadioButtonFinger2, mRadioButtonFinger3, mRadioButtonFast, mRadioButtonMedium, mRadioButtonSlow, mRadioButtonInterShort, mRadioButtonInterMedium, mRadioButtonInterLong;
    private int intFingers = 1, intTapSpeed = 1000, intInterTime = 1000;

    public static final String PREFS_NAME = "com.obsatia.AutoClicker";
    private BillingModule billingModule;
    private BillingProcessor mBillingProcessor;

    View view;
    boolean isRunning;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);

        onLoadBoolNoAds();
        billingModule = new BillingModule(getContext());
        billingModule.initBillingProcessor();
        mBillingProcessor = billingModule.getBillingProcessor();

        // The count is incremented and saved before this check, so a value of 1 means this is the
        // first time the view has ever been created, and the intro screen shows only then.
        onLoadOpenCount();
        if (intOpenCount == 1) {
            startActivity(new Intent(getContext(), InitPopupActivity.class));
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        mAdView = view.findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        if (!mBooleanNoAds) {
            mAdView.loadAd(adRequest);
            mInterstitialAd.loadAd(adRequest);
            // dialProgress is assigned only in this branch. The listener below dismisses it when
            // the interstitial loads or fails to load.
            dialProgress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.str_loading), true);
        }

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // This preloads the next interstitial before offering the purchase prompt, so
                // every close ends in the alert from onLoadAlert.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                isLoadedAds = true;
                onLoadAlert();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (dialProgress.isShowing())
                    dialProgress.dismiss();
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                if (dialProgress.isShowing())
                    dialProgress.dismiss();

                // The interstitial is shown automatically only from the second open on. onAdClosed
                // sets isLoadedAds, so an ad reloaded after closing is not shown again by this
                // fragment instance.
                if (intOpenCount > 1 && mInterstitialAd.isLoaded() & !isLoadedAds) {
                    mInterstitialAd.show();
                }
            }
        });


        btnHowToUse = view.findViewById(R.id.btnHowToUse);
        // The help button is hidden from the fourth open on.
        if (intOpenCount > 3) {
            btnHowToUse.setVisibility(View.GONE);
        }
        btnGetOverlary = view.findViewById(R.id.getOverlary);
        btnGetAccessibility = view.findViewById(R.id.getAccessibility);

        mRadioButtonFinger1 = view.findViewById(R.id.radioFinger1);
        mRadioButtonFinger2 = view.findViewById(R.id.radioFinger2);
        mRadioButtonFinger3 = view.findViewById(R.id.radioFinger3);

        mRadioButtonFast = view.findViewById(R.id.radioSpeedFast);
        mRadioButtonMedium = view.findViewById(R.id.radioSpeedMedium);
        mRadioButtonSlow = view.findViewById(R.id.radioSpeedSlow);
        mRadioButtonInterShort = view.findViewById(R.id.radioInterShort);
        mRadioButtonInterMedium = view.findViewById(R.id.radioInterMedium);
        mRadioButtonInterLong = view.findViewById(R.id.radioInterLong);

        // Each permission button is visible only while its permission is missing. onActivityResult
        // repeats this test when the user returns from the settings screen.
        if (!checkOverlayPermissions()) {
            btnGetOverlary.setEnabled(true);
            btnGetOverlary.setVisibility(View.VISIBLE);
        } else {
            btnGetOverlary.setEnabled(false);
            btnGetOverlary.setVisibility(View.GONE);
        }

        if (!checkAccessibilityPermissions()) {
            btnGetAccessibility.setEnabled(true);
            btnGetAccessibility.setVisibility(View.VISIBLE);
        } else {
            btnGetAccessibility.setEnabled(false);
            btnGetAccessibility.setVisibility(View.GONE);
        }

        btnHowToUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/357"));
                startActivity(intent);
            }
        });

        btnGetOverlary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkOverlayPermissions()) {
                    setOverlayPermssions();
                }
            }
        });

        btnGetAccessibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkAccessibilityPermissions()) {
                    setAccessibilityPermissions();
                }
            }
        });


        btnTest = view.findViewById(R.id.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both permissions are required to start DrawCircle. Otherwise a notice is shown
                // whose button only closes it.
                if (checkOverlayPermissions() & checkAccessibilityPermissions()) {
                    startActivity(new Intent(getContext(), DrawCircle.class));
                } else {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getContext());
                    }
                    builder.setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.title_permission))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            }
        });

        // All of this fragment's settings live in the one file named by PREFS_NAME.
        SharedPreferences pref = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        pref.edit();

        // Defaults when nothing is stored: 1 finger, and 1000 for both tap speed and interval.
        intFingers = pref.getInt("intFingers", 1);
        intTapSpeed = pref.getInt("intTapSpeed", 1000);
        intInterTime = pref.getInt("intInterTime", 1000);

        final RadioGroup radio = view.findViewById(R.id.radioFingerGroup);
        // The finger group is checked before its listener is attached, so restoring the saved
        // value neither writes preferences nor fires callbacks. A stored value outside 1 to 3
        // leaves the layout's default selection.
        switch (intFingers) {
            case 1:
                radio.check(R.id.radioFinger1);
                break;
            case 2:
                radio.check(R.id.radioFinger2);
                break;
            case 3:
                radio.check(R.id.radioFinger3);
                break;
        }

        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = radio.findViewById(checkedId);
                // The index is the button's position among the group's children. Only positions 1
                // to 3 are mapped to finger counts, and any other position saves nothing.
                int index = radio.indexOfChild(radioButton);

                SharedPreferences pref = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                switch (index) {
                    case 1:
                        editor.putInt("intFingers", 1);
                        editor.commit();
                        break;
                    case 2:
                        editor.putInt("intFingers", 2);
                        editor.commit();
                        break;
                    case 3:
                        editor.putInt("intFingers", 3);
                        editor.commit();
                        break;

                }
            }
        });


        seekBar = view.findViewById(R.id.seekBarTapSpeed);
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                SharedPreferences pref = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                // The raw seek bar value is stored without clamping, so its range is whatever the
                // widget allows.
                editor.putInt("intTapSpeed", value);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                Toast.makeText(getContext(), getString(R.string.str_notice_speed), Toast.LENGTH_LONG).show();
            }
        });

        final RadioGroup radioSpeed = view.findViewById(R.id.radioSpeedGroup);

        seekBar.setProgress(intTapSpeed);

        // A speed set with the seek bar to anything other than 100, 500 or 1000 leaves no preset
        // matched here.
        switch (intTapSpeed) {
            case 100:
                radioSpeed.check(R.id.radioSpeedFast);
                break;
            case 500:
                radioSpeed.check(R.id.radioSpeedMedium);
                break;
            case 1000:
                radioSpeed.check(R.id.radioSpeedSlow);
                break;
        }
        radioSpeed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = radioSpeed.findViewById(checkedId);
                int index = radioSpeed.indexOfChild(radioButton);

                SharedPreferences pref = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                Toast.makeText(getContext(), getString(R.string.str_notice_speed), Toast.LENGTH_LONG).show();

                // Positions 1, 2 and 3 map to the presets 100, 500 and 1000. The toast is shown
                // for any change, even one that saves nothing.
                switch (index) {
                    case 1:
                        editor.putInt("intTapSpeed", 100);
                        // This moves the seek bar to the preset, so the two speed controls show
                        // the same value.
                        seekBar.setProgress(100);

                        editor.commit();
                        break;
                    case 2:
                        editor.putInt("intTapSpeed", 500);
                        seekBar.setProgress(500);

                        editor.commit();
                        break;
                    case 3:
                        editor.putInt("intTapSpeed", 1000);
                        seekBar.setProgress(1000);

                        editor.commit();
                        break;

                }
            }
        });

        final RadioGroup radioInterTime = view.findViewById(R.id.radioIntervalTimeGroup);
        // As with speed, only the presets 100, 500 and 1000 select a button. Other stored values
        // leave the group's default.
        switch (intInterTime) {
            case 100:
                radioInterTime.check(R.id.radioInterShort);
                break;
            case 500:
                radioInterTime.check(R.id.radioInterMedium);
                break;
            case 1000:
                radioInterTime.check(R.id.radioInterLong);
                break;
        }
        radioInterTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = radioInterTime.findViewById(checkedId);
                int index = radioInterTime.indexOfChild(radioButton);

                SharedPreferences pref = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                Toast.makeText(getContext(), getString(R.string.str_notice_speed), Toast.LENGTH_LONG).show();

                // Positions 1 to 3 map to intervals 100, 500 and 1000. Other positions save
                // nothing.
                switch (index) {
                    case 1:
                        editor.putInt("intInterTime", 100);
                        editor.commit();
                        break;
                    case 2:
                        editor.putInt("intInterTime", 500);
                        editor.commit();
                        break;
                    case 3:
                        editor.putInt("intInterTime", 1000);
                        editor.commit();
                        break;

                }
            }
        });
        return view;
    }

    /**
     * This dialog is shown after each interstitial closes, and only "yes" starts the purchase
     * flow.
     */
    void onLoadAlert() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getContext());
        }
        builder.setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.str_setting_alert_title))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        purchaseProduct();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                })
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This releases the processor created by initBillingProcessor in onCreateView.
        billingModule.releaseBillingProcessor();
    }


    private void onLoadBoolNoAds() {
        SharedPreferences pref = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mBooleanNoAds = pref.getBoolean("mBooleanNoAds", false);
    }


    /**
     * A service matches when its component class name equals the given class's name. The first
     * match ends the search, and an empty list gives false.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void purchaseProduct() {
        billingModule.purchaseProduct();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (!checkOverlayPermissions()) {
                btnGetOverlary.setEnabled(true);
                btnGetOverlary.setVisibility(View.VISIBLE);
            } else {
                btnGetOverlary.setEnabled(false);
                btnGetOverlary.setVisibility(View.GONE);

            }


        } else if (requestCode == ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE) {
            if (!checkAccessibilityPermissions()) {
                btnGetAccessibility.setEnabled(true);
                btnGetAccessibility.setVisibility(View.VISIBLE);
            } else {
                btnGetAccessibility.setEnabled(false);
                btnGetAccessibility.setVisibility(View.GONE);

            }
        }

        // Billing results are offered for every request code, including the two permission codes
        // handled above. Only a RESULT_OK purchase saves the no-ads flag and hides the banner.
        if (mBillingProcessor.handleActivityResult(requestCode, resultCode, dataIntent)) {
            if (resultCode == Activity.RESULT_OK) {
                mBooleanNoAds = true;
                SharedPreferences pref = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("mBooleanNoAds", mBooleanNoAds);
                editor.commit();
                Toast.makeText(getContext(), getText(R.string.str_noads_success), Toast.LENGTH_LONG).show();
                mAdView.setVisibility(View.GONE);
            }
        }
    }


    public boolean checkOverlayPermissions() {
        // The overlay check needs API 23 (M). On older versions the permission is granted at
        // install, and the settings screen that asks for it does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(getContext().getApplicationContext());
        }
        return true;
    }

    public void setOverlayPermssions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_overlay);
        builder.setMessage(R.string.body_overlay);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // The "package:" URI opens the overlay toggle for this app rather than the list of
                // all apps.
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Any enabled accessibility service whose package matches this app counts as granted. No
     * particular service class is checked.
     */
    public boolean checkAccessibilityPermissions() {
        AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> list = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.DEFAULT);
        for (int i = 0; i < list.size(); i++) {
            AccessibilityServiceInfo info = list.get(i);
            if (info.getResolveInfo().serviceInfo.packageName.equals(getContext().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public void setAccessibilityPermissions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_accessibility);
        builder.setMessage(R.string.body_accessibility);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This opens the general accessibility list, and the user must find this app's
                // service there.
                Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivityForResult(intent, ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * This runs on every view creation, so the count covers re-creation as well as launches.
     * commit writes synchronously, so the new count is on disk before the first-open check uses
     * it.
     */
    private void onLoadOpenCount() {
        SharedPreferences pref = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        intOpenCount = pref.getInt("intOpenCount", 0);

        intOpenCount++;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("intOpenCount", intOpenCount);
        editor.commit();
    }

}
