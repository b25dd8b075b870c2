// Stand-in for Play Billing's purchase (not the store).
package com.android.billingclient.api;

public class Purchase {
    private final String token;
    private final int state;
    private final boolean acknowledged;

    /**
     * Play Billing's constructor instead parses purchase JSON and a signature.
     */
    public Purchase(String token, int state, boolean acknowledged) {
        this.token = token;
        this.state = state;
        this.acknowledged = acknowledged;
    }

    /** 1 is purchased. */
    public int b() {
        return state;
    }

    public String c() {
        return token;
    }

    public boolean e() {
        return acknowledged;
    }
}
