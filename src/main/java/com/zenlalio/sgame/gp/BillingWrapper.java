/*
 * Wraps the Google Play Billing client as a lazily created singleton that loads in-app product
 * details, launches purchases, acknowledges and consumes them, and reports outcomes to
 * MainActivity's static callbacks. InitBilling must run first, because only it creates
 * billingClient and the request methods rely on it. Requests made while disconnected are parked in
 * state and replayed by the setup callback in startConnection. Product details from
 * querySkuDetailsAsync are cached in skuDetailsList, and launchBillingFlow only looks for a
 * product there, so a successful query must come before buying that product. Completed purchases
 * arrive through purchasesUpdatedListener or queryPurchases, and both pass them to handlePurchase.
 */
package com.zenlalio.sgame.gp;

import android.app.Activity;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class BillingWrapper {
    private static BillingWrapper _instance = null;
    private BillingClient billingClient;
    /**
     * Set only by the connection callbacks. The request methods check it to decide whether to
     * connect first, so it stays false until setup succeeds.
     */
    private boolean isBillingClientConnection;
    private static final int STATE_NULL = 0;
    private static final int STATE_QUERY = 1;
    private static final int STATE_BUY = 2;
    /**
     * Holds at most one deferred request. If a query is parked and then a buy is made before setup
     * finishes, only STATE_BUY is left, and the query is not replayed.
     */
    private int state = STATE_NULL;
    /**
     * Replaced as a whole on each successful product query and stays null until the first one
     * succeeds; launchBillingFlow searches it by product id.
     */
    private List<ProductDetails> skuDetailsList = null;
    /**
     * Empty until buyStoreItem sets it; launchBillingFlow returns at once while it is empty.
     */
    private String toPurchaseSkuId = "";

    /**
     * Expected as "profileId;accountId", since launchBillingFlow reads indexes 0 and 1 of its ';'
     * split; split drops trailing empty parts, so "p1;" yields only one element.
     */
    private String _payLoadID = "";

    /**
     * Kept so that a query parked for connection can be re-run with the same ids from the setup
     * callback.
     */
    private String[] _productIDList = null;


    private Activity mActivity = null;

    /**
     * Creates the shared instance on the first call; InitBilling still has to be called on it
     * before use.
     */
    public static BillingWrapper getInstance()
    {
        if (_instance == null)
        {
            _instance = new BillingWrapper();
        }

        return _instance;
    }

    /**
     * OK and ITEM_ALREADY_OWNED both pass each returned purchase to handlePurchase as a fresh buy
     * (isQueryPurchases false), and a null list produces no callback. USER_CANCELED reports the
     * debug message, and every other code reports the whole result string, through
     * OnPayFailCallBack.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        MainActivity.ShowToastForStatic("yt---PayTest---onPurchasesUpdated start："+ billingResult.toString() +"--Code:" + billingResult.getResponseCode());

        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    MainActivity.ShowToastForStatic("yt---PayTest---onPurchasesUpdated purchases size："+ purchases.size());

                    for (Purchase purchase : purchases) {

                        handlePurchase(purchase, false);
                        MainActivity.ShowToastForStatic("yt---PayTest---onPurchasesUpdated OK："+ purchase.toString());
                    }
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:

                if (purchases != null) {
                    MainActivity.ShowToastForStatic("yt---PayTest---onPurchasesUpdated purchases size："+ purchases.size());
                    for (Purchase purchase : purchases) {
                        MainActivity.ShowToastForStatic("yt---PayTest---onPurchasesUpdated.handlePurchase："+ purchase.toString());

                        handlePurchase(purchase, false);
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                MainActivity.ShowToastForStatic("yt---PayTest---onPurchasesUpdated failed. USER_CANCELED："+ billingResult.getDebugMessage());
                MainActivity.GetInstance().OnPayFailCallBack(billingResult.getDebugMessage());
                break;
            default:
                MainActivity.ShowToastForStatic("yt---PayTest---onPurchasesUpdated failed："+ billingResult.toString());
                MainActivity.GetInstance().OnPayFailCallBack(billingResult.toString());
                break;
        }
    };

    /**
     * Joins token, order id, original JSON and signature with ';', e.g. token T, order O, JSON J
     * and signature S give "T;O;J;S".
     */
    private String GetPurchaseStrData(Purchase purchase) {
        String dataStr = purchase.getPurchaseToken() + ";";
        dataStr += purchase.getOrderId() + ";";
        dataStr += purchase.getOriginalJson() + ";";
        dataStr += purchase.getSignature();
        return dataStr;
    }

    /**
     * Builds a client with pending purchases enabled and the update listener attached, clears any
     * parked request, and connects at once.
     */
    public void InitBilling(Activity activity) {
        mActivity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        state = STATE_NULL;
        startConnection();
    }

    /**
     * Fetches currently owned INAPP purchases and routes each through handlePurchase with
     * isQueryPurchases true, so results surface through OnQueryPurchasesCallBackToC. The readiness
     * check only shows a toast; the query is issued either way.
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            MainActivity.ShowToastForStatic("yt---PayTest---queryPurchases: BillingClient is not ready");
        }
        MainActivity.ShowToastForStatic("yt---PayTest---queryPurchases: INAPP");

        billingClient.queryPurchasesAsync(
                BillingClient.ProductType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (list != null) {
                            MainActivity.ShowToastForStatic("yt---PayTest---queryPurchases: " + list.size());
                            for(int i = 0; i < list.size(); i++) {
                                Purchase purchase = list.get(i);
                                MainActivity.ShowToastForStatic("yt---PayTest---onPurchasesUpdated.handlePurchase："+ purchase.toString());
                                handlePurchase(purchase, true);
                            }
                        }
                        else {
                            MainActivity.ShowToastForStatic("yt---PayTest---queryPurchases: with no purchases");
                        }
                    }
                }
        );
    }

    /**
     * Only PURCHASED purchases are processed, and any other state, such as pending, produces no
     * callback. An unacknowledged purchase is acknowledged first and reported from the
     * acknowledgement callback; an acknowledged one is reported straight away. isQueryPurchases
     * picks the channel: OnQueryPurchasesCallBackToC with token, product id, account id and order
     * id, or OnPaySuccessCallBackGameHaus with the string from GetPurchaseStrData.
     */
    void handlePurchase(Purchase purchase, boolean isQueryPurchases) {
        MainActivity.ShowToastForStatic("yt---PayTest---handlePurchase:" + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            AccountIdentifiers tempAccountData = purchase.getAccountIdentifiers();
            // Only the element at index 0 is passed on, so a purchase covering several products
            // reports just its first product id.
            List<String> tempProductID = purchase.getProducts();
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchase != null) {
                                if (isQueryPurchases) {
                                    MainActivity.ShowToastForStatic("yt---PayTest---isQueryPurchases.OnPaySuccessCallBackGameHaus ："+ billingResult.toString());
                                    MainActivity.GetInstance().OnQueryPurchasesCallBackToC(purchase.getPurchaseToken(), tempProductID.get(0), tempAccountData.getObfuscatedAccountId(), purchase.getOrderId());
                                } else {
                                    MainActivity.ShowToastForStatic("yt---PayTest---not isQueryPurchases.OnPaySuccessCallBackGameHaus ："+ billingResult.toString());
                                    String dataStr = GetPurchaseStrData(purchase);
                                    MainActivity.GetInstance().OnPaySuccessCallBackGameHaus(dataStr);
                                }
                            }
                            else {
                                // Failure is reported first in every case. ITEM_ALREADY_OWNED then
                                // also gets the success report, so the game can receive both
                                // callbacks for one purchase.
                                MainActivity.GetInstance().OnPayFailCallBack(billingResult.toString());
                                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                    MainActivity.ShowToastForStatic("yt---PayTest---onAcknowledgePurchaseResponse ："+ billingResult.toString());
                                }
                                else {
                                    MainActivity.ShowToastForStatic("yt---PayTest---ITEM_ALREADY_OWNED ："+ billingResult.toString());

                                    if (isQueryPurchases) {
                                        MainActivity.GetInstance().OnQueryPurchasesCallBackToC(purchase.getPurchaseToken(), tempProductID.get(0), tempAccountData.getObfuscatedAccountId(), purchase.getOrderId());
                                    }
                                    else {
                                        String dataStr = GetPurchaseStrData(purchase);
                                        MainActivity.GetInstance().OnPaySuccessCallBackGameHaus(dataStr);
                                    }
                                }
                            }
                        }
                    };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
            else {
                MainActivity.ShowToastForStatic("yt---PayTest---onAcknowledgePurchaseResponse not isAcknowledged："+ "");
                if (isQueryPurchases) {
                    MainActivity.GetInstance().OnQueryPurchasesCallBackToC(purchase.getPurchaseToken(), tempProductID.get(0), tempAccountData.getObfuscatedAccountId(), purchase.getOrderId());
                } else {
                    String dataStr = GetPurchaseStrData(purchase);
                    MainActivity.GetInstance().OnPaySuccessCallBackGameHaus(dataStr);
                }
            }
        }
    }

    /**
     * On success it sets the connection flag, replays the parked request, then clears state. On
     * failure state is left as is, so the parked request runs after a later successful connection.
     * A disconnect only clears the flag, and nothing reconnects until the next query or buy call.
     */
    public void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready; run the request that was waiting for the connection.
                    isBillingClientConnection = true;

                    MainActivity.ShowToastForStatic("yt---PayTest---The BillingClient is ready.");

                    if (state == STATE_QUERY) {
                        querySkuDetailsAsync(_productIDList);
                    } else if (state == STATE_BUY) {
                        launchBillingFlow();
                    }
                    state = STATE_NULL;
                } else {
                    isBillingClientConnection = false;
                    MainActivity.ShowToastForStatic("yt---PayTest---" + billingResult.getDebugMessage() + " responseCode = " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The connection is restarted on the next request to
                // Google Play by calling the startConnection() method.
                isBillingClientConnection = false;
            }
        });
    }

    /**
     * Turns each id into an INAPP product entry in array order; an empty array gives an empty
     * product list.
     */
    private QueryProductDetailsParams GetAllProductDetailsParams(String[] prodectIdList_) {
        MainActivity.ShowToastForStatic("GetAllProductDetailsParams.prodectIdList_.length:" + prodectIdList_.length);

        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for (int i = 0; i < prodectIdList_.length; ++i) {
            skuList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(prodectIdList_[i])
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }
        MainActivity.ShowToastForStatic("GetAllProductDetailsParams.skuList.size:" + skuList.size());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(skuList)
                        .build();

        return queryProductDetailsParams;
    }


    /**
     * 查询商品
     */
    public void querySkuDetailsAsync(String[] prodectIdList_) {
        MainActivity.ShowToastForStatic("querySkuDetailsAsync.productIDList_.length:" + prodectIdList_.length);
        // The ids are stored before the connection check so that the setup callback can re-run
        // this method with them.
        _productIDList = prodectIdList_;

        // When disconnected, the query is parked and a connection is started, and the method
        // returns; the product details arrive only after setup succeeds and replays the query.
        if (!isBillingClientConnection) {
            state = STATE_QUERY;
            startConnection();
            return;
        }

        MainActivity.ShowToastForStatic("querySkuDetailsAsync:start");
        billingClient.queryProductDetailsAsync(
                GetAllProductDetailsParams(_productIDList),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        // A successful answer replaces the cache and sends one string to
                        // OnSkuInfoCallBackToC, with entries "id:price:currency" joined by '|'.
                        // For example, products a and b give "a:$0.99:USD|b:$1.99:USD". A failure
                        // only shows a toast and keeps the old cache.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            skuDetailsList = productDetailsList;
                            MainActivity.ShowToastForStatic("yt---PayTest---productDetailsList.Cnt:"+productDetailsList.size());
                            String skuInfo="";

                            for (ProductDetails skuDetails : skuDetailsList) {
                                MainActivity.ShowToastForStatic("yt---PayTest---skuDetailsList:" + skuDetails.toString());
                                if (!skuInfo.isEmpty())
                                {
                                    skuInfo += "|";
                                }
                                String productID = skuDetails.getProductId();

                                // Read as a one-time offer, matching the INAPP type that
                                // GetAllProductDetailsParams gives every queried product.
                                ProductDetails.OneTimePurchaseOfferDetails offerDetail = skuDetails.getOneTimePurchaseOfferDetails();
                                String formattedPrice = offerDetail.getFormattedPrice();
                                String priceCurrencyCode = offerDetail.getPriceCurrencyCode();

                                skuInfo = skuInfo + productID + ":" + formattedPrice+":" + priceCurrencyCode;
                            }

                            MainActivity.GetInstance().OnSkuInfoCallBackToC(skuInfo);

                            MainActivity.ShowToastForStatic("yt---PayTest---Google billingClient.querySkuDetailsAsync succeed.");
                        } else {
                            MainActivity.ShowToastForStatic("yt---PayTest---Google billingClient.querySkuDetailsAsync failed. responseCode = " + responseCode);
                        }
                    }
                }
        );
    }

    /**
     * Stores the target and payload, then either launches now or parks a buy for the setup
     * callback. The trailing toast runs in both cases, before any purchase result exists.
     */
    public void buyStoreItem(String productID_, String payloadID_) {
        toPurchaseSkuId = productID_;
        _payLoadID = payloadID_;
        if (!isBillingClientConnection) {
            state = STATE_BUY;

            startConnection();
        } else {
            launchBillingFlow();
        }


        MainActivity.ShowToastForStatic("yt---PayTest---billingClient.buyStoreItem");
    }

    /**
     * Returns silently, with no failure callback, when no product is chosen or its details are not
     * in the cache. On a cache hit, the first payload part becomes the profile id and the second
     * the account id.
     */
    private void launchBillingFlow() {
        MainActivity.ShowToastForStatic("yt---PayTest---launchBillingFlow - 1");
        if (toPurchaseSkuId.isEmpty()) return;
        ProductDetails skuDetails = null;
        if (skuDetailsList != null) {
            for (ProductDetails sku : skuDetailsList) {
                MainActivity.ShowToastForStatic("yt---PayTest---sku:" + sku.getProductId() + "--toPurchaseSkuId:" + toPurchaseSkuId);
                if (sku.getProductId().equals(toPurchaseSkuId)) {
                    skuDetails = sku;
                    break;
                }
            }
        }
        if (skuDetails == null) return;

        String[] tempStrGroup = _payLoadID.split(";");

        MainActivity.ShowToastForStatic("yt---PayTest---tempStrGroup[0]:" + tempStrGroup[0] );
        MainActivity.ShowToastForStatic("yt---PayTest---tempStrGroup[1]:" + tempStrGroup[1] );

        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(skuDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedProfileId(tempStrGroup[0])
                        .setObfuscatedAccountId(tempStrGroup[1])
                        .build();

        MainActivity.ShowToastForStatic("yt---PayTest---launchBillingFlow");
        // The purchase outcome comes back through purchasesUpdatedListener, not as a return value
        // of this call.
        billingClient.launchBillingFlow(mActivity, billingFlowParams);
    }

    /**
     * Consumes a purchase by token, which lets the same in-app product be bought again; the result
     * is only shown as a toast and nothing is reported to MainActivity.
     */
    public void consumeAsync(String token) {
        MainActivity.ShowToastForStatic("yt---PayTest---consumeAsync.token:" + token);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    MainActivity.ShowToastForStatic("yt---PayTest---onConsumeResponse successful. token:" + purchaseToken);
                } else {
                    MainActivity.ShowToastForStatic("yt---PayTest---onConsumeResponse failed. responseCode = " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }
}
