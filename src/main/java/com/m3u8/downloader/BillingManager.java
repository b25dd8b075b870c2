/*
 * Tracks whether the "full.version.unlock" in-app product is owned and starts its purchase flow
 * for the hosting Activity. The constructor builds billingClient with this object as its
 * PurchaseUpdateListener. Once setup reports 0, it queries existing purchases and the product's
 * details. Purchase lists from both the query and onPurchasesUpdated go through
 * acknowledgePurchases, which sets the unlocked flag for matching purchases and consumes their
 * tokens. Results reach the BillingListener on the UI thread: onQueryComplete after the purchase
 * query, and onUnlocked after a purchase update. launchPurchaseFlow depends on the product details
 * query having returned first.
 */
package com.m3u8.downloader;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;

import java.util.ArrayList;
import java.util.List;

import billing.BillingSetupListener;
import billing.ConsumeListener;
import billing.ConsumeParams;
import billing.ProductDetailsListener;
import billing.PurchaseUpdateListener;
import billing.PurchasesListener;
import billing.QueryPurchasesParams;

public class BillingManager implements PurchaseUpdateListener {
    private Activity activity;
    private BillingListener listener;
    private a_2 billingClient;
    /**
     * Becomes true once any purchase in a result list passes the purchase.b() == 1 check; nothing
     * in this class sets it back to false.
     */
    private boolean unlocked;
    /**
     * Filled by queryProducts; launchPurchaseFlow uses its first element, so it stays unusable
     * until that query has answered.
     */
    private List productDetails;

    /**
     * Both callbacks are posted through activity.runOnUiThread, so implementations may touch views
     * directly.
     */
    public interface BillingListener {
        void onQueryComplete();

        void onUnlocked();
    }

    private void connectBilling() {
        try {
            // Registers this object, as PurchaseUpdateListener, with the client being built.
            a_2 build = a_2.c(activity).c(this).b().a();
            billingClient = build;
            build.f(new BillingSetupListener() {
                @Override
                public void onSetupFinished(d_2 billingResult) {
                    // Only a setup result of 0 starts the two queries; any other result leaves
                    // productDetails null and unlocked false, and onQueryComplete is then never
                    // called.
                    if (billingResult.b() == 0) {
                        queryPurchases();
                        queryProducts();
                    }
                }

                @Override
                public void onDisconnected() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void queryProducts() {
        try {
            List products = new ArrayList<>();
            // Asks for a single product, the "full.version.unlock" item of type "inapp".
            products.add(f_2.b_2.a().b("full.version.unlock").c("inapp").a());
            f_2 queryParams = f_2.a().b(products).a();
            billingClient.d(queryParams, new ProductDetailsListener() {
                @Override
                public void onProductDetails(d_2 billingResult, List details) {
                    // The result code is not checked here; details is stored as delivered.
                    productDetails = details;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void queryPurchases() {
        try {
            QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
            billingClient.e(queryParams, new PurchasesListener() {
                @Override
                public void onPurchases(d_2 billingResult, List purchases) {
                    // Purchases are processed only on result 0, but onQueryComplete is posted
                    // either way so the listener can read isUnlocked.
                    if (billingResult.b() == 0) {
                        acknowledgePurchases(purchases);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryComplete();
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void acknowledgePurchases(List list) {
        // A null list is skipped; any exception while iterating or casting is printed and ends the
        // loop early.
        if (list != null) {
            try {
                for (Purchase purchase : (List<Purchase>) list) {
                    // Only purchases whose b() returns 1 count, and unlocked is set for them
                    // before any consume call.
                    if (purchase.b() == 1) {
                        unlocked = true;
                        // Purchases for which e() is false are consumed with their c() value as
                        // token; the consume result is ignored.
                        if (!purchase.e()) {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.c()).build();
                            billingClient.a(consumeParams, new ConsumeListener() {
                                @Override
                                public void onConsumed(d_2 billingResult) {
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPurchasesUpdated(d_2 billingResult, List purchases) {
        int responseCode = billingResult.b();
        // Both 0 and 7 are accepted here, unlike setup and the purchase query, which accept only
        // 0.
        if (responseCode == 0 || responseCode == 7) {
            acknowledgePurchases(purchases);
            // This checks the cumulative flag, not just this update's purchases, so an earlier
            // unlock also triggers the toast and onUnlocked on any accepted update.
            if (unlocked) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Full version has been unlocked, thank you!", Toast.LENGTH_LONG).show();
                        listener.onUnlocked();
                    }
                });
            }
        }
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void launchPurchaseFlow() {
        try {
            List skuList = new ArrayList<>();
            // With productDetails still null or empty, get(0) throws, the exception is printed,
            // and no purchase flow starts.
            skuList.add(c_2.b_2.a().b((e_2) productDetails.get(0)).a());
            billingClient.b(activity, c_2.a().b(skuList).a());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BillingManager(Activity activity2, BillingListener listener2) {
        // Both fields are assigned before connectBilling, whose asynchronous callbacks read them.
        activity = activity2;
        listener = listener2;
        connectBilling();
    }
}
