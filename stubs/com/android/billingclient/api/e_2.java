// Stand-in for Play Billing's product details (not the store).
package com.android.billingclient.api;

public class e_2 {
    final String productId;

    e_2(String productId) {
        this.productId = productId;
    }
}
