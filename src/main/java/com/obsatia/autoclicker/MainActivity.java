package com.obsatia.autoclicker;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Main screen that requests the overlay and accessibility permissions and stores the finger count,
 * tap speed and interval choices in shared preferences.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Each request code tells onActivityResult which settings screen has returned, so the two
     * values must stay distinct.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    public static int ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE = 5470;

    Button btnGetOverlary;
    Button btnGetAccessibility;
    Button btnStartService;

    boolean isRunning;

    RadioButton mRadioButtonFinger1;
    RadioButton mRadioButtonFinger2;
    RadioButton mRadioButtonFinger3;

    RadioButton mRadioButtonFast;
    RadioButton mRadioButtonMedium;
    RadioButton mRadioButtonSlow;

    RadioButton mRadioButtonInterShort;
    RadioButton mRadioButtonInterMedium;
    RadioButton mRadioButtonInterLong;

    final static public String PREFS_NAME = "com.obsatia.AutoClicker";

    /**
     * Matches on the fully qualified class name of each running service.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnGetOverlary = findViewById(R.id.getOverlary);
        btnGetAccessibility = findViewById(R.id.getAccessibility);

        mRadioButtonFinger1 = findViewById(R.id.radioFinger1);
        mRadioButtonFinger2 = findViewById(R.id.radioFinger2);
        mRadioButtonFinger3 = findViewById(R.id.radioFinger3);
        
        mRadioButtonFast = findViewById(R.id.radioSpeedFast);
        mRadioButtonMedium = findViewById(R.id.radioSpeedMedium);
        mRadioButtonSlow = findViewById(R.id.radioSpeedSlow);

        mRadioButtonInterShort = findViewById(R.id.radioInterShort);
        mRadioButtonInterMedium = findViewById(R.id.radioInterMedium);
        mRadioButtonInterLong = findViewById(R.id.radioInterLong);

        // A permission button stays enabled only while that permission is missing.
        if(!checkOverlayPermissions()) btnGetOverlary.setEnabled(true);
        else btnGetOverlary.setEnabled(false);

        if(!checkAccessibilityPermissions()) btnGetAccessibility.setEnabled(true);
        else btnGetAccessibility.setEnabled(false);

        btnGetOverlary.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkOverlayPermissions()) setOverlayPermssions();
            }
        });

        btnGetAccessibility.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkAccessibilityPermissions()) setAccessibilityPermissions();
            }
        });

        // This runs on every onCreate, so earlier choices are reset to 1 finger, speed 100 and
        // interval 100 each time the activity is created.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        //기본 설정값 지정
        editor.putInt("intFingers", 1);
        editor.putInt("intTapSpeed", 100);
        editor.putInt("intInterTime", 100);
        editor.commit();

        //손가락 관련 선택
        final RadioGroup radio = findViewById(R.id.radioFingerGroup);

        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The id is turned into the button's position among the group's children, so the
                // mapping depends on the child order in the layout.
                View view = radio.findViewById(checkedId);
                int id = radio.indexOfChild(view);

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Only positions 1 to 3 write a value; any other position leaves the stored finger
                // count unchanged.
                switch (id){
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

        final RadioGroup radioSpeed = findViewById(R.id.radioSpeedGroup);

        radioSpeed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View view = radioSpeed.findViewById(checkedId);
                int id = radioSpeed.indexOfChild(view);

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Position 1 stores 100, 2 stores 500 and 3 stores 1000; any other position leaves
                // the speed unchanged.
                switch (id){
                    case 1:
                        editor.putInt("intTapSpeed", 100);
                        editor.commit();
                        break;
                    case 2:
                        editor.putInt("intTapSpeed", 500);
                        editor.commit();
                        break;
                    case 3:
                        editor.putInt("intTapSpeed", 1000);
                        editor.commit();
                        break;
                }
            }
        });

        final RadioGroup radioInterTime = findViewById(R.id.radioIntervalTimeGroup);

        radioInterTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View view = radioInterTime.findViewById(checkedId);
                int id = radioInterTime.indexOfChild(view);

                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // Same mapping as the speed group: 1 stores 100, 2 stores 500, 3 stores 1000, and
                // anything else leaves the interval unchanged.
                switch (id){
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
    }

    /**
     * resultCode is not consulted; the permission state is queried again, because the settings
     * screens only show whether it changed when checked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (!checkOverlayPermissions()) {
                btnGetOverlary.setEnabled(true);
            } else {
                btnGetOverlary.setEnabled(false);
            }
        } else if (requestCode == ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE) {
            if (!checkAccessibilityPermissions()) {
                btnGetAccessibility.setEnabled(true);
            } else {
                btnGetAccessibility.setEnabled(false);
            }
        }
    }

    /**
     * Below Android M the overlay permission is granted at install, so this reports true and the
     * overlay button, whose settings screen does not exist there, stays disabled.
     */
    public boolean checkOverlayPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this.getApplicationContext());
        }

        return true;
    }

    public void setOverlayPermssions() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI makes the settings screen open on this app's own entry.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
    }

    /**
     * True when any enabled accessibility service from this app's package is found.
     */
    public boolean checkAccessibilityPermissions() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Only services that declare spoken feedback are listed, so a service from this package
        // with another feedback type is not counted.
        List<AccessibilityServiceInfo> list = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);

        for (int i = 0; i < list.size(); i++) {
            AccessibilityServiceInfo info = list.get(i);
            if (info.getResolveInfo().serviceInfo.packageName.equals(getApplication().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A confirmation dialog is shown first; the user must then enable the service by hand in the
     * system accessibility settings.
     */
    public void setAccessibilityPermissions() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setTitle("접근성 권한 설정");
        alertBuilder.setMessage("접근성 권한을 필요로 합니다");

        alertBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Opens the general accessibility list rather than this app's entry, and the
                // result arrives under the accessibility request code.
                startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), ACTION_MANAGE_ACCESSIBILITY_PERMISSION_REQUEST_CODE);
            }
        });

        alertBuilder.create().show();
    }
}
