// Stand-in for Play Billing's client (not the store): it answers unpaid. Only a test's own call,
// through owned or paid, makes it report a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import billing.BillingSetupListener;
import billing.ConsumeListener;
import billing.ConsumeParams;
import billing.ProductDetailsListener;
import billing.PurchaseUpdateListener;
import billing.PurchasesListener;
import billing.QueryPurchasesParams;

public class a_2 {
    /** The purchases the store holds for this user: none, unless a test adds one. */
    public static final List<Purchase> owned = new ArrayList<>();
    /** Whether the purchase flow is paid: false, unless a test sets it. */
    public static boolean paid;

    private PurchaseUpdateListener purchaseUpdateListener;

    public static a_2 c(Context context) {
        return new a_2();
    }

    public a_2 c(PurchaseUpdateListener listener) {
        purchaseUpdateListener = listener;
        return this;
    }

    /** Enables pending purchases; the stand-in has none. */
    public a_2 b() {
        return this;
    }

    public a_2 a() {
        return this;
    }

    /** Connects; setup finishes later on the main thread, as the store answers. */
    public void f(BillingSetupListener listener) {
        // Setup here always ends with response 0 and onDisconnected is never called, while Play
        // Billing's connection can finish with an error code or disconnect.
        new Handler(Looper.getMainLooper()).post(() -> listener.onSetupFinished(new d_2(0)));
    }

    public void e(QueryPurchasesParams params, PurchasesListener listener) {
        listener.onPurchases(new d_2(0), new ArrayList<>(owned));
    }

    public void d(f_2 params, ProductDetailsListener listener) {
        List<e_2> details = new ArrayList<>();
        for (f_2.b_2 product : params.products) {
            details.add(new e_2(product.productId));
        }
        listener.onProductDetails(new d_2(0), details);
    }

    /** Unpaid answers 1 (user cancelled); paid answers 0 with a new purchase, not acknowledged. */
    public void b(Activity activity, c_2 params) {
        if (!paid) {
            purchaseUpdateListener.onPurchasesUpdated(new d_2(1), null);
            return;
        }
        Purchase purchase = new Purchase(UUID.randomUUID().toString(), 1, false);
        owned.add(purchase);
        purchaseUpdateListener.onPurchasesUpdated(new d_2(0), Collections.singletonList(purchase));
    }

    public void a(ConsumeParams params, ConsumeListener listener) {
        owned.removeIf(purchase -> purchase.c().equals(params.purchaseToken));
        listener.onConsumed(new d_2(0));
    }
}
