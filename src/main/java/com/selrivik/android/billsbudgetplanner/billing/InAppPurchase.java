/*
 * Runs the one-time premium purchase through Google Play Billing and records the outcome in the
 * upgraded flag in Preferences. onCreate stops early if the flag is already set. Otherwise it
 * connects and queries existing in-app purchases, then either restores from them through
 * handlePurchases or clears the flag and calls purchase(). Results of a new purchase arrive in
 * onPurchasesUpdated, which also goes through handlePurchases. There each matching purchase is
 * signature-checked and then either acknowledged, with ackPurchase setting the flag, or, if
 * already acknowledged, sets the flag directly. Every alert dialog finishes the activity when
 * dismissed.
 */
package com.selrivik.android.billsbudgetplanner.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchase extends Activity implements PurchasesUpdatedListener {
	static final String TAG_IN_APP_PURCHASE = "InAppLogs";

	static final String ITEM_SKU = "com.selrivik.android.billsbudgetplanner.premium";
	public static final String PRODUCT_ID = "com.selrivik.android.billsbudgetplanner.premium";

	boolean isPurchased = false;
	boolean isNoTitleCalled = false;

	static final String publickey = "YOUR_BASE64_PUBLIC_KEY";

	static final int RC_REQUEST = 13 + 2000;
	private BillingClient billingClient;

	private static InAppPurchase pContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Requests the no-title feature only once per instance; any exception it throws is
		// ignored.
		if (!isNoTitleCalled) {
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {
			}
			isNoTitleCalled = true;
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		pContext = this;

		// On this early return billingClient is never built, which is why onDestroy checks it for
		// null.
		if (Preferences.getIsUpgraded(getBaseContext())) {
			alert(getString(R.string.already_purchased));
			return;
		}

		// setListener(this) sends purchase-flow results to onPurchasesUpdated;
		// enablePendingPurchases lets PENDING purchases be reported, and handlePurchases handles
		// them.
		billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {

				logger("Billing Result ");
				// If setup fails, only a toast is shown and the activity stays open with no
				// purchase attempted.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					logger("Billing Result OK");
					billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
								@Override
								public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> list) {
									logger("onQueryPurchasesResponse ");
									// A failed query or a null list leads to nothing further. A
									// non-empty list is treated as a restore, and an empty one
									// resets the flag to false before the purchase flow starts.
									if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
										logger("onQueryPurchasesResponse True");
										if (list.size() > 0) {
											logger("onQueryPurchasesResponse True 2");
											handlePurchases(list, true);
										} else {
											logger("onQueryPurchasesResponse Purchase");
											savePurchaseValueToPref(false);
											purchase();
										}
									}
								}
							}
					);
				} else {
					Toast.makeText(getApplicationContext(), "==== Result" + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
					logger("Billing Result Failed " + billingResult.toString());

				}
			}

			// No reconnection happens here; purchase() builds a new client if the current one is
			// not ready.
			@Override
			public void onBillingServiceDisconnected() {

			}
		});

	}


	/**
	 * An OK result with a list is handled as a fresh purchase (isRestore false).
	 * ITEM_ALREADY_OWNED queries the owned purchases again and handles them as a restore.
	 * USER_CANCELED is ignored silently, and any other code shows an error toast.
	 */
	@Override
	public void onPurchasesUpdated(final BillingResult billingResult, @Nullable final List<Purchase> list) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
			handlePurchases(list, false);
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(final BillingResult billingResult1, final List<Purchase> list1) {

							if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK && list1 != null) {
								handlePurchases(list1, true);
							}
						}
					}
			);
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
		} else {
			Toast.makeText(getApplicationContext(), "Error 3 : " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles only purchases whose SKUs include PRODUCT_ID; other SKUs fall through every branch
	 * untouched. Only the PURCHASED state grants the upgrade, PENDING just shows a toast, and
	 * UNSPECIFIED_STATE clears the flag.
	 */
	void handlePurchases(List<Purchase> purchases, boolean isRestore) {
		logger("handlePurchases " + purchases.size());
		for (Purchase purchase : purchases) {
			logger("handlePurchases Purchase string - " + purchase.toString());
			logger("handlePurchases Purchase state - " + purchase.getPurchaseState());
			logger("handlePurchases " + purchase.getSkus());
			logger("handlePurchases " + PRODUCT_ID.toLowerCase());
			logger("handlePurchases " + purchase.getSkus().contains(PRODUCT_ID.toLowerCase()));
			if (purchase.getSkus().contains(PRODUCT_ID.toLowerCase()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

				logger("handlePurchases verifyValidSignature 1");

				// A failed signature check shows an alert and returns at once, so later purchases
				// in the same list are not processed.
				if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
					logger("handlePurchases Invalid Purchase");
					Toast.makeText(getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
					alert("Invalid Purchase");
					return;
				}
				logger("handlePurchases verifyValidSignature Done");

				// For an unacknowledged purchase the flag is not set here; ackPurchase sets it
				// only after Play confirms the acknowledgement.
				if (!purchase.isAcknowledged()) {
					logger("handlePurchases isAcknowledged false");
					AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
					billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
				} else {
					logger("handlePurchases isAcknowledged true");
					logger("handlePurchases getPurchaseValueFromPref " + getPurchaseValueFromPref());
					// An already-acknowledged purchase sets the flag and shows a dialog only when
					// the flag was still false, so repeated restores show no extra dialog.
					if (!getPurchaseValueFromPref()) {
						savePurchaseValueToPref(true);
						// isRestore picks the restore message or the success message.
						if (isRestore)
							alert(getString(R.string.inapppurchase_restoremessage));
						else
							alert(getString(R.string.inapppurchase_successfullmessage));
					}
				}


			} else if (purchase.getSkus().contains(PRODUCT_ID.toLowerCase()) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
				Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
			} else if (purchase.getSkus().contains(PRODUCT_ID.toLowerCase()) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
				// An unknown purchase state takes the upgrade away before the alert.
				savePurchaseValueToPref(false);
				Toast.makeText(getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
				alert("Purchase Status Unknown");
			}
		}

	}


	/**
	 * Uses the current client if it is connected. Otherwise it builds a new client with the same
	 * settings and starts the purchase only after that setup reports OK.
	 */
	public void purchase() {
		if (billingClient.isReady()) {
			// Query for available products to purchase
			initiatePurchase();
		} else {
			billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();

			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						initiatePurchase();
					} else {
						Toast.makeText(getApplicationContext(),
								"Error 1 : "+billingResult.getDebugMessage(),
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onBillingServiceDisconnected() {

				}
			});
		}

	}


	/**
	 * Queries details for the single product id and launches the billing flow with the first
	 * SkuDetails returned. An empty result or an error code shows a toast instead. The outcome of
	 * the flow comes back through onPurchasesUpdated.
	 */
	private void initiatePurchase() {
		List<String> skuList = new ArrayList<>();
		skuList.add(PRODUCT_ID);
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
						// Process the result.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							if (skuDetailsList != null && skuDetailsList.size() > 0) {
								BillingFlowParams flowParams = BillingFlowParams.newBuilder()
										.setSkuDetails(skuDetailsList.get(0))
										.build();
								billingClient.launchBillingFlow(InAppPurchase.this, flowParams);
							} else {
								Toast.makeText(getApplicationContext(),
										"Purchase Item not Found", Toast.LENGTH_SHORT).show();

							}
						} else {

							Toast.makeText(getApplicationContext(),
									" Error 2 : "+billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
						}
						}
				});
	}



	//get purchase value from Preferences

	private boolean getPurchaseValueFromPref() {
		// Reads the same upgraded flag that onCreate checks and that every purchase path writes.
		return Preferences.getIsUpgraded(getBaseContext());
	}

	//Save purchase value into Preferences

	private void savePurchaseValueToPref(boolean value) {
		Preferences.setIsUpgraded(getBaseContext(), value);
	}


	/**
	 * Only an OK acknowledgement sets the upgraded flag and shows the success dialog; any other
	 * code leaves the flag unchanged and shows nothing.
	 */
	AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				savePurchaseValueToPref(true);
				alert(getString(R.string.inapppurchase_successfullmessage));
			}
		}
	};


	/**
	 * Any exception from Security.verifyPurchase is treated as an invalid signature, so
	 * handlePurchases rejects the purchase instead of crashing.
	 */
	private boolean verifyValidSignature(String signedData, String signature) {
		try {
			return Security.verifyPurchase(publickey, signedData, signature);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Ends the billing connection only if a client was built; it is null when onCreate returned
	 * early for an upgraded user.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (billingClient != null) {
			billingClient.endConnection();
		}
	}

	private void launchApplication() {
		finish();
	}

	/**
	 * runOnUiThread lets billing callbacks call this from any thread. The dialog cannot be
	 * cancelled, so the only way out is Ok, which finishes the activity through launchApplication.
	 */
	void alert(final String message) {
		logger("Alert Message");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder1 = new AlertDialog.Builder(InAppPurchase.this);
				builder1 = new AlertDialog.Builder(InAppPurchase.this);
				builder1.setMessage(message);
				builder1.setCancelable(false);
				builder1.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						launchApplication();
					}
				});
				AlertDialog alert11 = builder1.create();
				alert11.show();
			}

		});
		logger("Alert Message show");
	}


	// Logging is disabled
	void logger(String str) {
	}

}
