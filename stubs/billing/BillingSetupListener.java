// Stand-in for Play Billing's listener (not the store).
package billing;

import com.android.billingclient.api.d_2;

public interface BillingSetupListener {
    void onSetupFinished(d_2 billingResult);

    void onDisconnected();
}
