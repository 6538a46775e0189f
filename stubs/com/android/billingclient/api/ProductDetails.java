// Stand-in for Google Play Billing's ProductDetails (com.android.billingclient.api): a one-time
// product of the stand-in's catalogue (billing-products.csv) with its price text and currency.
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offerDetails;

    ProductDetails(String productId, String formattedPrice, String priceCurrencyCode) {
        this.productId = productId;
        this.offerDetails = new OneTimePurchaseOfferDetails(formattedPrice, priceCurrencyCode);
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        // Never null in this stub; the library returns null for products with no one-time offer,
        // such as subscriptions.
        return offerDetails;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", price=" + offerDetails.formattedPrice
                + " " + offerDetails.priceCurrencyCode + "}";
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
