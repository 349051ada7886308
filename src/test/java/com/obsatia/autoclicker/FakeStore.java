/*
 * Fake in-app billing binder for the tests. install() registers it with Robolectric, so that when
 * the app binds with the store's billing intent it is connected to this object. Tests set owned
 * before opening the screen and read buying afterwards. Every answer carries response code 0
 * except a buy request, and every method not listed below returns 0 or null.
 */
package com.obsatia.autoclicker;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The store's billing service, which this machine lacks: it lists "remove_ad", owns it only when a
 * test says so, and records what the app asks to buy, which the user then cancels.
 */
class FakeStore extends IInAppBillingService.Stub {

    /**
     * Read on each getPurchases call, so it must be set before the screen that queries purchases
     * is opened.
     */
    boolean owned;
    /**
     * Stays null until getBuyIntent is called, then holds the last sku that was asked for.
     */
    String buying;

    static FakeStore install() {
        FakeStore store = new FakeStore();
        // The app's bind intent must have this action and package to be connected to the store.
        // The component name is only what the connection callback receives.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Billing"), store);
        return store;
    }

    /**
     * Values are always stored as a string list under key; with no values the list is empty, not
     * missing.
     */
    private static Bundle answer(int responseCode, String key, String... values) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        bundle.putStringArrayList(key, new ArrayList<String>(Arrays.asList(values)));
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        // Ignores the skus that were asked for and always lists the one JSON entry.
        return answer(0, "DETAILS_LIST", "{\"productId\":\"remove_ad\",\"type\":\"inapp\"}");
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        // Subscription queries and a store that owns nothing both get an empty purchase list.
        return owned && type.equals("inapp") ? answer(0, "INAPP_PURCHASE_DATA_LIST", "{\"productId\":\"remove_ad\"}")
                : answer(0, "INAPP_PURCHASE_DATA_LIST");
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        buying = sku;
        // Gives a nonzero response code and an empty BUY_INTENT list, so there is no intent for
        // the app to launch.
        return answer(1, "BUY_INTENT");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // 0 is the billing API's OK code, so billing counts as supported for every type.
        return 0;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String token) {
        return 0;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku, String type, String payload) {
        return null;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload, Bundle extraParams) {
        return null;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String token, Bundle extraParams) {
        return null;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return 0;
    }
}
