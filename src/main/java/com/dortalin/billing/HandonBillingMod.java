/*
 * Runs a Google Play in-app purchase from product lookup through to a reported result. A single
 * shared instance is configured through chained setters, and then start() connects to the store. A
 * successful connection queries the configured product IDs and opens a purchase screen for each
 * product returned. Purchase results come back through purchaseUpdatedListener and are routed by
 * PRODUCT_TYPE: in-app items are consumed, and subscriptions are acknowledged. In-app outcomes
 * reach the host through HandonSDK.callSDKResult, which targets the static objName and objMethod.
 * The receipt travels from handlePurchaseINAPP to the consume callback in the originalJson field.
 */
package com.dortalin.billing;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dortalin.HandonLog;
import com.dortalin.HandonSDK;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HandonBillingMod {
  private static final String LOG_TAG = "HandonSDK billingMod";
  /**
   * Created on the first getInstance call and then returned to every caller, so configuration set
   * by one caller is seen by all.
   */
  private static HandonBillingMod INSTANCE = null;
  private Activity activity;
  private List<String> sku_contents_list;
  /**
   * Decides only how a finished purchase is handled in handlePurchase. The constructor's "inapp"
   * is the same string as BillingClient.SkuType.INAPP, so the in-app branch is the default.
   */
  private String PRODUCT_TYPE = "";
  private BillingClient billingClient;
  //BillingResult 콜백 인터페이스
  private HandonBillingCallback billingModuleCallback;
  /**
   * Static, so one pair of values is shared by every report this class sends. Each
   * HandonSDK.callSDKResult call here passes them as its first two arguments.
   */
  private static String objName = "";
  private static String objMethod = "";
  private HandonBillingMod() {
    PRODUCT_TYPE = "inapp";
  }

  public static HandonBillingMod getInstance() {
    if (null == INSTANCE) {
      INSTANCE = new HandonBillingMod();
    }
    return INSTANCE;
  }

  /**
   * Although it is called on the instance, it writes the static fields, so the change applies to
   * all later results.
   */
  public void setObjString(String objName , String objMethod){
    HandonBillingMod.objName = objName;
    HandonBillingMod.objMethod = objMethod;
  }

  /**
   * The setters return this so that configuration can be chained before start().
   */
  public HandonBillingMod whereToUse(Activity activity) {
    this.activity = activity;
    return this;
  }

  public HandonBillingMod setContentsList(List<String> productContentsList) {
    this.sku_contents_list = productContentsList;
    return this;
  }

  public HandonBillingMod setPurchaseType(String type) {
    this.PRODUCT_TYPE = type;
    return this;
  }

  public HandonBillingMod setBillingModuleCallback(HandonBillingCallback callback) {
    this.billingModuleCallback = callback;
    return this;
  }

  /**
   * The activity and a non-empty product list must be set first, or an IllegalArgumentException is
   * thrown before anything connects. The client is built only once, so a repeated start() reuses
   * it and only reconnects.
   */
  public HandonBillingMod start() {
    if (activity == null) {
      throw new IllegalArgumentException("activity must be 'Not Null'");
    }
    if (sku_contents_list == null) {
      throw new IllegalArgumentException("sku product list must be 'not Null'");
    }
    if (sku_contents_list.size() == 0) {
      throw new IllegalArgumentException("sku product list size greater than '0'");
    }
    if (billingClient == null) {
      // The listener registered here receives every purchase result, including results from the
      // flows that showBilling launches later.
      billingClient = BillingClient.newBuilder(activity).setListener(purchaseUpdatedListener).enablePendingPurchases().build();
    }
    // The connection is asynchronous, so start() returns before the store has answered. Later
    // steps run from the callbacks.
    this.getStoreBillingConnection();
    return this;
  }

  //구글스토어 연결
  private void getStoreBillingConnection() {
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        // Only an OK response moves on to the product query. Any other code reports
        // CONNECTION_FAIL, and the purchase stops there.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          //Google Play에 성공적으로 연결됨
          if (billingModuleCallback != null) {
            billingModuleCallback.onStoreConnection(HandonBillingMod.this, HandonBillingCallback.OpenStore.CONNECTION_OK);
          }
          getProduct();
          return;
        }
        if (billingModuleCallback != null) {
          billingModuleCallback.onStoreConnection(HandonBillingMod.this, HandonBillingCallback.OpenStore.CONNECTION_FAIL);
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // A disconnect is reported as CONNECTION_CANCEL and nothing reconnects here. Calling
        // start() again opens a new connection on the same client.
        if (billingModuleCallback != null) {
          billingModuleCallback.onStoreConnection(HandonBillingMod.this, HandonBillingCallback.OpenStore.CONNECTION_CANCEL);
        }
      }
    });
  }

  //상품 확인
  private void getProduct() {
    HandonLog.d(LOG_TAG , "getProduct - sku_contents_list:"+sku_contents_list.toString()+",size():"+sku_contents_list.size());
    if (this.sku_contents_list == null || this.sku_contents_list.size() == 0) {
      return;
    }
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    // The query always uses the in-app type. PRODUCT_TYPE plays no part here and only affects how
    // purchases are handled afterwards.
    params.setSkusList(this.sku_contents_list).setType(BillingClient.SkuType.INAPP);
    billingClient.querySkuDetailsAsync(params.build(), getProductCallback);
  }

  /**
   * For an OK response, the three product cases are a null list (PRODUCT_NULL), an empty list
   * (PRODUCT_EMPTY) and anything else (PRODUCT_GET). Only in the last case does it go on to open
   * purchase screens. For example, two returned products give PRODUCT_GET followed by two
   * launchBillingFlow calls in list order.
   */
  private SkuDetailsResponseListener getProductCallback = new SkuDetailsResponseListener() {
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, @Nullable List<SkuDetails> list) {
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        //상품리스트를 받아옴
        if (list == null) {
          if (billingModuleCallback != null) {
            billingModuleCallback.onCheckProduct(HandonBillingMod.this, HandonBillingCallback.CheckProduct.PRODUCT_NULL);
          }
          return;
        }
        if (list.size() == 0) {
          if (billingModuleCallback != null) {
            billingModuleCallback.onCheckProduct(HandonBillingMod.this, HandonBillingCallback.CheckProduct.PRODUCT_EMPTY);
          }
          return;
        }
        if (billingModuleCallback != null) {
          billingModuleCallback.onCheckProduct(HandonBillingMod.this, HandonBillingCallback.CheckProduct.PRODUCT_GET);
        }
        for (SkuDetails skuDetails : list) {
          showBilling(skuDetails);
        }
        return;
      }
      //실패
      if (billingModuleCallback != null) {
        // A query that is not OK is reported with the same CONNECTION_FAIL value that the
        // connection step uses.
        billingModuleCallback.onCheckProduct(HandonBillingMod.this, HandonBillingCallback.CheckProduct.CONNECTION_FAIL);
      }
    }
  };

  private void showBilling(SkuDetails skuDetails) {
    HandonLog.d(LOG_TAG , "showBilling :"+skuDetails.toString());
    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
    // The flow opens on the activity set by whereToUse. Its result arrives later in
    // purchaseUpdatedListener, not here.
    billingClient.launchBillingFlow(this.activity, billingFlowParams);
  }


  private PurchasesUpdatedListener purchaseUpdatedListener = new PurchasesUpdatedListener() {
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
      // An OK response with a null list does not match this branch. It falls through to the
      // generic FAIL branch, reporting the OK code with the debug message.
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
        for (Purchase purchase : list) {
          handlePurchase(purchase);
        }
      } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
        //사용자가 결제 취소
        //결과 콜백처리
        JSONObject jsonObject = new JSONObject();
        try{
        // If a put throws, the exception is only printed, and the object is still sent with
        // whatever keys were added.
        jsonObject.put("code" , billingResult.getResponseCode());
        jsonObject.put("message" , "USER_CANCELED");
        }catch(JSONException e){
          e.printStackTrace();
        }
        HandonSDK.callSDKResult(objName , objMethod , "IAP" , "FAIL" , jsonObject.toString());
      } else {
        // 오류처리
          JSONObject jsonObject = new JSONObject();
          try {
            jsonObject.put("code", billingResult.getResponseCode());
            jsonObject.put("message", billingResult.getDebugMessage());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          HandonSDK.callSDKResult(objName, objMethod, "IAP", "FAIL", jsonObject.toString());
      }
    }
  };

  private String originalJson = "";

  private void handlePurchase(Purchase purchase) {
    // Any type other than "inapp" or "subs" throws from inside the purchase listener.
    switch (PRODUCT_TYPE) {
      case BillingClient.SkuType.INAPP:
        handlePurchaseINAPP(purchase);
        break;
      case BillingClient.SkuType.SUBS:
        handlePurchaseSUBS(purchase);
        break;
      default:
        throw new IllegalArgumentException("Undefined purchase type!");
    }
  }

  //인앱상품을 처리
  private void handlePurchaseINAPP(Purchase purchase) {
    // Only completed purchases go on to be reported. A pending or unspecified purchase returns
    // here with no result sent to the host.
    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
      //결제 대기 또는 알수 없음
      return;
    }
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("payload" , purchase.getDeveloperPayload());
      jsonObject.put("orderID" , purchase.getOrderId());
      // The store's purchase JSON is nested as an object. If it fails to parse, the catch leaves
      // purchaseToken, signature and sku unset, while payload and orderID stay in the receipt.
      jsonObject.put("OriginalJson" , new JSONObject(purchase.getOriginalJson()));
      jsonObject.put("purchaseToken" , purchase.getPurchaseToken());
      jsonObject.put("signature" , purchase.getSignature());
      jsonObject.put("sku" , purchase.getSku());
    }catch(JSONException e){
      e.printStackTrace();
    }
    // This one field carries the receipt into consumeResponseListener, which sends it and then
    // resets it to an empty string.
    originalJson = jsonObject.toString();
    HandonLog.i(LOG_TAG , "receipt:"+purchase.getOrderId());
    // Consuming the purchase lets the same in-app product be bought again. The host learns the
    // outcome only when the consume callback fires.
    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
    billingClient.consumeAsync(params, consumeResponseListener);
  }

  private ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // Either way the receipt built in handlePurchaseINAPP is sent, and only the SUCCESS or
        // FAIL status tells the two outcomes apart.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
          //성공시
          HandonSDK.callSDKResult(objName , objMethod , "IAP" , "SUCCESS" , originalJson);
          originalJson = "";
        }else{
          //실패시
          HandonSDK.callSDKResult(objName , objMethod , "IAP" , "FAIL" , originalJson);
          originalJson = "";
        }
    }
  };

  private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
      // Only the response code is read, so acknowledging a subscription sends nothing to the host.
      int responseCode = billingResult.getResponseCode();
    }
  };

  //구독상품을 처리
  private void handlePurchaseSUBS(Purchase purchase) {
    // A subscription is acknowledged once, when it is purchased and not yet acknowledged. The
    // pending and unspecified branches take no action.
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      if (!purchase.isAcknowledged()) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
      }
    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
      //결제 대기
    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
      //알수 없음
    }
  }

  private void showToast(String text) {
    Toast.makeText(this.activity, text, Toast.LENGTH_SHORT).show();
  }
}
