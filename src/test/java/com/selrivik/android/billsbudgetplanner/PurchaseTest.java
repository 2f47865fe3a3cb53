/*
 * Robolectric tests for the paid upgrade and its purchase screen. They check that gated settings
 * and list entries open an upgrade dialog whose button starts InAppPurchase, and how that screen
 * answers no store payment, an existing upgrade, and owned purchases that are foreign-signed or
 * pending. BillingClient.ownedPurchases is a static list that a test fills before building the
 * screen and that is cleared after each test. Security.verifyPurchase is checked directly with
 * freshly made RSA keys and SHA1withRSA signatures in Base64.
 */
package com.selrivik.android.billsbudgetplanner;

import static com.selrivik.android.billsbudgetplanner.LanguageAndCurrencyTest.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.selrivik.android.billsbudgetplanner.billing.InAppPurchase;
import com.selrivik.android.billsbudgetplanner.billing.Security;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @After
    public void storeOwnsNothingAgain() {
        // ownedPurchases is static, so it outlives each activity; clearing it stops one test's
        // purchases from reaching the next test.
        BillingClient.ownedPurchases.clear();
    }

    /** Checks the upgrade dialog is up with nothing opened behind it, and that Upgrade opens the purchase. */
    static void upgradeThroughTheDialog(Activity from) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(from.getString(R.string.download_pro), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // Before the dialog is answered, nothing may have been started, so the gated feature did
        // not open anyway.
        assertNull(shadowOf(from).getNextStartedActivity());
        dialog.findViewById(R.id.bmessageDialogYes).performClick();
        assertFalse(dialog.isShowing());
        // Only after Upgrade is pressed must InAppPurchase be the screen started from this
        // activity.
        TestApp.started(from, InAppPurchase.class);
    }

    @Test
    public void eachUpgradedOnlyEntryAsksForTheUpgradeWhoseButtonOpensThePurchase() {
        ActivityController<HomeSingleLayout> home = SettingsTest.openHome();
        Preferences settings = SettingsTest.openSettings(home);
        // Each of these six settings entries must stop at the upgrade dialog instead of opening
        // its feature.
        int[] gated = { R.string.preference_security, R.string.preference_gdrive_sync, R.string.preference_sd_restore,
                R.string.preference_bulk_delete, R.string.preference_export, R.string.preference_import };
        for (int key : gated) {
            clickPreference(settings, key);
            upgradeThroughTheDialog(settings);
        }
        // The recurrent entries of the income and expense lists and of the accounts list.
        int[] tiles = { R.id.menu_income, R.id.menu_expense, R.id.menu_accounts };
        for (int i = 0; i < 3; i++) {
            // The first two tiles lead to the payment lists and the third leads to the accounts
            // list.
            Class<? extends Activity> screen = i < 2 ? PaymentsListFragmentActivity.class : AccountFragmentActivity.class;
            home.get().findViewById(tiles[i]).performClick();
            Activity list = Robolectric.buildActivity(screen, TestApp.started(home.get(), screen)).setup().get();
            while (shadowOf(list).getNextStartedActivity() != null) ;
            list.findViewById(R.id.recurrent).performClick();
            upgradeThroughTheDialog(list);
        }
        // The settings' own Upgrade entry goes straight to the purchase.
        clickPreference(settings, R.string.preference_upgrade);
        TestApp.started(settings, InAppPurchase.class);
    }

    @Test
    public void theStoreTakesNoPaymentSoThePurchaseEndsWithoutTheUpgrade() {
        Preferences settings = SettingsTest.openSettings(SettingsTest.openHome());
        clickPreference(settings, R.string.preference_upgrade);
        InAppPurchase buy = Robolectric.buildActivity(InAppPurchase.class,
                TestApp.started(settings, InAppPurchase.class)).setup().get();
        // With no owned purchase the store call fails, the toast carries that exact message, and
        // no alert dialog is shown.
        assertEquals("Error 3 : No store here: nothing was paid", ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.getIsUpgraded(buy));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void onceUpgradedTheScreenSaysItIsAlreadyBoughtAndCloses() {
        Preferences.setIsUpgraded(TestApp.context(), true);
        // The screen is built with no intent; the stored upgrade flag alone makes it say the
        // product is already bought.
        InAppPurchase buy = Robolectric.buildActivity(InAppPurchase.class).setup().get();
        AlertDialog said = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(buy.getString(R.string.already_purchased), shadowOf(said).getMessage().toString());
        said.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The screen closes only after the neutral button is handled, so the test waits until it
        // is finishing.
        TestApp.waitFor(buy::isFinishing);
        assertTrue(Preferences.getIsUpgraded(buy));
    }

    @Test
    public void anOwnedPurchaseIsRefusedUnlessSignedByTheAppsKeyAndAPendingOneWaits() throws Exception {
        KeyPair notTheStore = rsa();
        String bought = purchaseJson(0);
        // The purchase data is signed with a freshly generated key, not the app's key, so it must
        // be refused.
        BillingClient.ownedPurchases.add(new Purchase(bought, sign(notTheStore, bought)));
        Robolectric.buildActivity(InAppPurchase.class).setup();
        assertEquals("Error : Invalid Purchase", ShadowToast.getTextOfLatestToast());
        assertEquals("Invalid Purchase", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Preferences.getIsUpgraded(TestApp.context()));

        BillingClient.ownedPurchases.clear();
        // A purchaseState of 4 brings the pending message, even with the same foreign signature,
        // and still no upgrade.
        BillingClient.ownedPurchases.add(new Purchase(purchaseJson(4), sign(notTheStore, purchaseJson(4))));
        Robolectric.buildActivity(InAppPurchase.class).setup();
        assertEquals("Purchase is Pending. Please complete Transaction", ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.getIsUpgraded(TestApp.context()));
    }

    @Test
    public void verifyPurchaseTakesOnlyTheKeysSignatureOfTheseVeryData() throws Exception {
        KeyPair key = rsa();
        // The public key is passed as Base64 of its encoded form without line breaks, the same
        // form the signatures use.
        String publicKey = Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);
        String json = purchaseJson(0);
        assertTrue(Security.verifyPurchase(publicKey, json, sign(key, json)));
        // Each false case changes one input: other data, another key's signature, an empty
        // signature, or text that is not Base64.
        assertFalse(Security.verifyPurchase(publicKey, purchaseJson(4), sign(key, json)));
        assertFalse(Security.verifyPurchase(publicKey, json, sign(rsa(), json)));
        assertFalse(Security.verifyPurchase(publicKey, json, ""));
        assertFalse(Security.verifyPurchase(publicKey, json, "not base64 at all!"));
    }

    private static String purchaseJson(int state) {
        // For example, state 0 gives
        // {"productId":…,"purchaseState":0,"purchaseToken":"token","acknowledged":true}. Only the
        // state changes between calls, so signing one state and checking another fails.
        return "{\"productId\":\"" + InAppPurchase.PRODUCT_ID + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\",\"acknowledged\":true}";
    }

    private static KeyPair rsa() throws Exception {
        // Each call makes a new 2048-bit pair, so two calls never share a key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String sign(KeyPair key, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        // The signature covers the UTF-8 bytes of the exact string, which is why any change to the
        // data fails verification.
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }
}
