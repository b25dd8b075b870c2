// Stand-in for Play Billing's listener (not the store).
package billing;

import com.android.billingclient.api.d_2;

import java.util.List;

public interface ProductDetailsListener {
    void onProductDetails(d_2 billingResult, List details);
}
