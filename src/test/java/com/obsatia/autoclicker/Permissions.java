/*
 * Does in Robolectric what the system does once the user grants the overlay and accessibility
 * permissions in its settings. The tests call these between a settings request and the result that
 * answers it. They also call them before pressing buttons that check both grants.
 */
package com.obsatia.autoclicker;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;

/**
 * What the system does once the user grants the two permissions in its settings.
 */
class Permissions {

    static void grantOverlay() {
        // Sets Robolectric's flag, so Settings.canDrawOverlays reports true from then on.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * The service as the system reads it from the manifest and its config, enabled.
     */
    static AccessibilityServiceInfo grantAccessibility() {
        Context context = RuntimeEnvironment.getApplication();
        // GET_META_DATA is needed because the info constructor reads the service's config from its
        // meta-data. get(0) takes the first matching service and throws if the manifest declares
        // none.
        ResolveInfo resolveInfo = context.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        // This constructor is hidden, so it is called by reflection. It builds the info from the
        // service's manifest entry and config.
        AccessibilityServiceInfo info = ReflectionHelpers.callConstructor(AccessibilityServiceInfo.class,
                ClassParameter.from(ResolveInfo.class, resolveInfo), ClassParameter.from(Context.class, context));
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Replaces the enabled list with just this service, which the app then reads as the
        // accessibility grant.
        shadowOf(manager).setEnabledAccessibilityServiceList(Collections.singletonList(info));
        return info;
    }
}
