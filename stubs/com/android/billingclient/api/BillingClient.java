// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api) and the Play
// Store behind it. The connection always succeeds; products come from billing-products.csv on the
// class path; a purchase flow answers USER_CANCELED unless a test has called setPaid(true), and
// then makes a PURCHASED, unacknowledged purchase that is owned until consumed. Owned purchases
// are kept in memory for the process. Every listener is called on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    private static final String PRODUCTS_FILE = "/billing-products.csv";

    // The store's side: purchases owned on this device by token, the order counter, the key that
    // signs purchases, and whether a purchase flow is paid.
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int orderCount = 0;
    private static KeyPair signingKey;
    private static boolean paid = false;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Tests only: whether purchase flows are paid (false: the user cancels). */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Tests only: forgets owned purchases and makes purchase flows unpaid again. */
    public static void reset() {
        owned.clear();
        paid = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        Map<String, ProductDetails> catalogue = readCatalogue();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && ProductType.INAPP.equals(product.productType)) {
                found.add(details);
            }
        }
        mainHandler.post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        for (Purchase purchase : owned.values()) {
            if (purchase.getProducts().contains(productId)) {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                notifyUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), purchases);
                return result(BillingResponseCode.OK, "");
            }
        }
        if (!paid) {
            notifyUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
            return result(BillingResponseCode.OK, "");
        }
        Purchase purchase = makePurchase(productId, params);
        owned.put(purchase.getPurchaseToken(), purchase);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        notifyUpdated(result(BillingResponseCode.OK, ""), purchases);
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = owned.get(params.purchaseToken);
        BillingResult billingResult;
        if (purchase == null) {
            billingResult = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token.");
        } else {
            purchase.acknowledged = true;
            billingResult = result(BillingResponseCode.OK, "");
        }
        mainHandler.post(() -> ackListener.onAcknowledgePurchaseResponse(billingResult));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener purchasesListener) {
        List<Purchase> list = new ArrayList<>();
        if (ProductType.INAPP.equals(productType)) {
            list.addAll(owned.values());
        }
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.purchaseToken;
        BillingResult billingResult = owned.remove(token) != null
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token.");
        mainHandler.post(() -> consumeListener.onConsumeResponse(billingResult, token));
    }

    private void notifyUpdated(BillingResult billingResult, List<Purchase> purchases) {
        mainHandler.post(() -> listener.onPurchasesUpdated(billingResult, purchases));
    }

    private Purchase makePurchase(String productId, BillingFlowParams params) {
        String token = UUID.randomUUID().toString();
        String orderId = String.format(Locale.ROOT, "GPA.3300-0000-0000-%05d", ++orderCount);
        String json;
        try {
            json = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", context.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", token)
                    .put("obfuscatedAccountId", params.obfuscatedAccountId)
                    .put("obfuscatedProfileId", params.obfuscatedProfileId)
                    .put("quantity", 1)
                    .put("acknowledged", false)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Purchase(productId, token, orderId, json, sign(json),
                new AccountIdentifiers(params.obfuscatedAccountId));
    }

    // SHA256withRSA signature of the purchase JSON with the store's key (made once per process).
    private static String sign(String json) {
        try {
            if (signingKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                signingKey = generator.generateKeyPair();
            }
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(signingKey.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // Lines "id,price text,currency"; blank lines and lines starting with "#" are skipped.
    private static Map<String, ProductDetails> readCatalogue() {
        Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
        try (InputStream in = BillingClient.class.getResourceAsStream(PRODUCTS_FILE)) {
            if (in == null) {
                throw new IllegalStateException(PRODUCTS_FILE + " is not on the class path");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split(",");
                catalogue.put(fields[0].trim(), new ProductDetails(fields[0].trim(), fields[1].trim(), fields[2].trim()));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return catalogue;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        // Accepted as the real client requires; the stand-in never makes pending purchases.
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }
}
