// Stand-in for Play Billing's result (not the store).
package com.android.billingclient.api;

public class d_2 {
    private final int responseCode;

    d_2(int responseCode) {
        this.responseCode = responseCode;
    }

    /** 0 is OK, 1 user cancelled. */
    public int b() {
        return responseCode;
    }
}
