// Stand-in for Play Billing's purchase query parameters (not the store); it is its own builder.
package billing;

public class QueryPurchasesParams {
    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    /** The stand-in has in-app products only. */
    public QueryPurchasesParams setProductType(String productType) {
        return this;
    }

    public QueryPurchasesParams build() {
        return this;
    }
}
