/*
 * Runs a single in-app purchase through the Google Play billing service, bound over AIDL with API
 * version 3, and reports each stage to CollectApi. pay stores the parameter list and binds the
 * service. Once connected, the binder recovers and consumes purchases still owned, starts a price
 * lookup, checks billing support and then launches the buy intent with request code 1001. The
 * hosting activity must pass its result to handleActivityResult, which saves, consumes and
 * verifies a successful purchase, or reports cancel, already-owned or error outcomes through the
 * stored PayCallback. Purchase and price records are written to local stores before they are
 * consumed, verified or uploaded, and disconnect unbinds the service.
 */
package com.valrelia.android.pay.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.valrelia.android.SdkLoader;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.GooglePayTask;
import com.valrelia.android.api.HostConfig;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.PurchaseReportThread;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.AppsFlyerPurchase;
import com.valrelia.android.model.AppsFlyerPurchasePreference;
import com.valrelia.android.pay.interfaces.PayCallback;
import com.valrelia.android.pay.interfaces.PayProvider;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.GooglePayInfoStore;
import com.valrelia.android.pay.model.IabException;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.pay.model.PurchaseStore;
import com.valrelia.android.pay.utils.PayExecutor;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePay implements PayProvider{
	/**
	 * Billing stub set in onServiceConnected and cleared in onServiceDisconnected; only
	 * loadSkuDetails checks it for null, so the other billing calls are valid only after the
	 * service has connected.
	 */
	private IInAppBillingService mService;
	/**
	 * Used for stores, the package name and binding; startPurchase casts it to Activity, so it
	 * must be the activity that receives the buy intent result.
	 */
	Context mContext;
	/**
	 * True from onServiceConnected until onServiceDisconnected or disconnect; disconnect unbinds
	 * only while it is true.
	 */
	boolean connected=false;
	private ServiceConnection mServiceConn;
	/**
	 * Copy of the pay arguments, read by position: 0 is the recharge order number (also sent as
	 * the developer payload), 1 the product id, 2 the user id, 3 the total fee. Everything after
	 * pay reads it, so pay must run first and the list needs at least four entries.
	 */
	private List<String> payParams;
	PayCallback callback;
	/**
	 * Result list handed to callbacks; reset by bindBillingService and verifyPurchase.
	 */
	List<String> resultList;
	/**
	 * Passed as the first argument of every Purchase built here; no code in this class assigns it.
	 */
	private String extraTag="";
	public GooglePay(Context context){
		this.mContext=context;
	}
	/**
	 * Saves the order number and fee as a pending report entry before binding, so the entry exists
	 * even if the purchase never starts; the rest of the flow continues from the service
	 * connection.
	 */
	@Override
	public void pay(List<String> params, PayCallback callback) {
		this.callback=callback;
		payParams=new ArrayList<String>(params);
		String rechargeOrderNo=payParams.get(0);
		String totalFee=payParams.get(3);
		saveAppsFlyerPurchase(rechargeOrderNo,totalFee);
		bindBillingService();
	}

	/**
	 * Reads RESPONSE_CODE as Integer or Long, narrowing a Long to int (7L gives 7). An absent key
	 * counts as 0, the success code, and any other type raises GooglePayException with code 6.
	 */
	private int parseBundleCode(Bundle bundle) throws GooglePayException{
		if(bundle == null){
			throw new GooglePayException(6,"BUNDLE ISN'T ASSIGNED");
		}

		int resposeCode=0;
		Object responseObject = bundle.get("RESPONSE_CODE");
		if(responseObject==null)return resposeCode;
		if (responseObject instanceof Integer) {
			resposeCode = ((Integer)responseObject).intValue();
		} else if (responseObject instanceof Long) {
			resposeCode = (int)((Long)responseObject).longValue();
		} else {
			throw new GooglePayException(6,
					"RESPONSE CODE TYPE FROM BUNDLE IS INVALID , TYPE:"
							+ responseObject.getClass().getName());
		}
		return resposeCode;
	}
	/**
	 * Same decoding as parseBundleCode, applied to the result intent's extras; a null intent
	 * raises code 6, and a missing code again counts as success.
	 */
	public int parseIntentCode(Intent data) throws GooglePayException{
		if(data==null){
			throw new GooglePayException(6,"INTENT ISN'T ASSIGNED");
		}
		
		int resposeCode=0;
		Bundle bundle=data.getExtras();
		Object responseObject = bundle.get("RESPONSE_CODE");
		if(responseObject==null)return resposeCode;
		if (responseObject instanceof Integer) {
			resposeCode = ((Integer) responseObject).intValue();
		} else if (responseObject instanceof Long) {
			resposeCode = (int)((Long)responseObject).longValue();
		} else {
			throw new GooglePayException(6,
					"RESPONSE CODE TYPE FROM INTENT IS INVALID , TYPE:"
							+ responseObject.getClass().getName());
		}
		return resposeCode;
	}
	/**
	 * Returns the entry from popPurchase only while pay reporting is enabled and a dev key is set,
	 * the same guard used when the entry is saved; otherwise null.
	 */
	AppsFlyerPurchase findAppsFlyerPurchase(String rechargeOrderNo){
		if(HostConfig.getInstance().isPayReportEnabled()&&!TextUtils.isEmpty(AppInfo.appsFlyerDevKey)){
			return new AppsFlyerPurchasePreference(mContext).popPurchase(rechargeOrderNo);
		}
		return null;
	}
	void archivePurchase(Purchase purchase){
		new PurchaseStore(mContext).archivePurchase(purchase);
	}
	private void savePrePurchase(Purchase purchase){
		LogUtils.e("GooglePay","savePreStorePurchase: "+purchase.getDeveloperPayload());
		new PurchaseStore(mContext).savePurchase(purchase);
	}
	/**
	 * Stores the purchase and also starts a PurchaseReportThread for it, unlike savePrePurchase,
	 * which only stores.
	 */
	void savePurchaseForResend(Purchase purchase){
		new PurchaseStore(mContext).savePurchase(purchase);
		new PurchaseReportThread(mContext,purchase).start();
	}
	private void saveAppsFlyerPurchase(String rechargeOrderNo,String totalFee){
		if(HostConfig.getInstance().isPayReportEnabled()&&!TextUtils.isEmpty(AppInfo.appsFlyerDevKey)){
			AppsFlyerPurchase appsFlyerPurchase=new AppsFlyerPurchase();
			appsFlyerPurchase.setRechargeOrderNo(rechargeOrderNo);
			appsFlyerPurchase.setTotalFee(totalFee);
			LogUtils.e("GooglePay","saveAppsFlyerPurchaseInfo: "+appsFlyerPurchase.getRechargeOrderNo());
			new AppsFlyerPurchasePreference(mContext).savePurchase(appsFlyerPurchase);
		}
	}
	/**
	 * The pending entry of a canceled order is removed by matching its order number alone, so no
	 * fee is set on the lookup object.
	 */
	private void markAppsFlyerOrderCanceled(String rechargeOrderNo){
		if(HostConfig.getInstance().isPayReportEnabled()&&!TextUtils.isEmpty(AppInfo.appsFlyerDevKey)){
			AppsFlyerPurchase appsFlyerPurchase=new AppsFlyerPurchase();
			appsFlyerPurchase.setRechargeOrderNo(rechargeOrderNo);
			new AppsFlyerPurchasePreference(mContext).removePurchase(appsFlyerPurchase);
		}
	}

	private void storePayInfo(GooglePayInfo googlePayInfo){
		LogUtils.e("GooglePay","savePreStorePayInfo: "+googlePayInfo.getRechargeOrderNo());
		new GooglePayInfoStore(mContext).savePayInfo(googlePayInfo);
	}
	private Purchase parsePurchase(Intent data) throws JSONException {
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		LogUtils.e("GooglePay","handleActivityResult: googeldata-->"+purchaseData);
		LogUtils.e("GooglePay","handleActivityResult: dataSignature-->"+dataSignature);
		return new Purchase(extraTag,"inapp",purchaseData,dataSignature);
	}
	private void archivePayInfo(GooglePayInfo googlePayInfo){
		new GooglePayInfoStore(mContext).archivePayInfo(googlePayInfo);
	}
	/**
	 * Saves again and starts a GooglePayTask; uploadPayInfo calls this only after the direct
	 * upload fails with an I/O or HTTP error or code -100099.
	 */
	private void savePayInfoAndUpload(GooglePayInfo googlePayInfo){
		new GooglePayInfoStore(mContext).savePayInfo(googlePayInfo);
		new GooglePayTask(mContext,googlePayInfo).start();
	}
	/**
	 * Consumes on a new thread so the blocking AIDL call stays off the caller's thread; consuming
	 * is what lets the same product be bought again.
	 */
	private void consumePurchase(final Purchase purchase){
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response = 0;
				String sku="";
				CollectApi collectApi=new CollectApi(mContext);
				try {
					try {
						String token = purchase.getToken();
						sku=purchase.getSku();
						// An empty token cannot be consumed; this IabException is caught by the
						// inner catch below like any other failure.
						if (token == null || token.equals("")) {
							throw new IabException(response, "Error consuming sku " + sku);
						}
						response = mService.consumePurchase(3, mContext.getPackageName(), token);
						// Only 0 means consumed and reports 3000. The inner catch also catches the
						// IabException thrown for a non-zero code, so a response of 8 reports
						// 3001, then 3002 with -9999, then 3003 from the outer catch.
						if (response == 0) {
							LogUtils.e("GooglePay","");
							collectApi.reportGooglePay(purchase.getDeveloperPayload(),purchase.getOrderId(),purchase.getToken(),3000,"consuming_sku_succeed",response,"","google");
						} else {
							collectApi.reportGooglePay(purchase.getDeveloperPayload(),purchase.getOrderId(),purchase.getToken(),3001,"consuming_sku_failed:"+sku,response,"","google");
							throw new IabException(response, "Error consuming sku " + sku);
						}
					} catch (Exception e) {
						collectApi.reportGooglePay(purchase.getDeveloperPayload(),purchase.getOrderId(),purchase.getToken(),3002,"consuming_sku_failed:"+sku,-9999,e.getMessage(),"google");
						throw new IabException(response,"Error consuming sku "+sku);
					}
					LogUtils.e("GooglePay","");
				} catch (IabException e){
					collectApi.reportGooglePay(purchase.getDeveloperPayload(),purchase.getOrderId(),purchase.getToken(),3003,"consuming_sku_failed",-9999,e.getMessage(),"google");
					e.printStackTrace();
					LogUtils.e("GooglePay","");
				}
			}
		}).start();
	}
	/**
	 * Unbinds at most once per connection, since connected is cleared after unbindService; a
	 * failure there is logged instead of thrown.
	 */
	public void disconnect() {
		try{
			if (mServiceConn != null) {
				LogUtils.e("GooglePay", "disconnect: 斷開service連接");
				if (connected & mContext != null) {
					mContext.unbindService(mServiceConn);
					connected = false;
				}
			}
		}catch (Exception e){
			LogUtils.printExceptionStackTrace(e);
		}

	}
	/**
	 * Requests a buy intent for product payParams[1] with the order number as developer payload.
	 * On 0 it reports 1000 and launches the Play dialog, with no callback yet. Code 7 first
	 * recovers and consumes owned purchases, then reports status 4; other codes report status 2.
	 */
	private void startPurchase(){
		try{
			Bundle buyIntentBundle=mService.getBuyIntent(3,mContext.getPackageName(), payParams.get(1), "inapp",payParams.get(0));
			int response=parseBundleCode(buyIntentBundle);
			LogUtils.e("GooglePay","pay: respose-->"+response);
			if(response==0){
				new CollectApi(mContext).reportGooglePay(payParams.get(0),"","",1000,"google_pay_dialog_launch_succeed",response,"","google");
				// Request code 1001 must match the check in handleActivityResult; the empty
				// fill-in intent and zero flags leave the pending intent unchanged.
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				((Activity)mContext).startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(),0, 0, 0);
			}else{
				if(response==7){
					queryOwnedPurchases();
					callback.onCallBack(new ArrayList<String>(),4,1004,"billing_response_result_item_already_owned",response,"billing response result item already owned","google");
				}else {
					callback.onCallBack(new ArrayList<String>(),2,1001,"getBuyIntent_response_code_is_error",response,"","google");
				}
			}
		}catch(RemoteException e) {
			LogUtils.printExceptionStackTrace(e);
			callback.onCallBack(new ArrayList<String>(),2,1001,"getBuyIntent_has_exception",-9999,e.getMessage(),"google");
		} catch (IntentSender.SendIntentException e) {
			LogUtils.printExceptionStackTrace(e);
			callback.onCallBack(new ArrayList<String>(),2,1001,"startIntentSenderForResult_has_exception",-9999,e.getMessage(),"google");
		}catch(GooglePayException e){
			LogUtils.printExceptionStackTrace(e);
			callback.onCallBack(new ArrayList<String>(),6,1008,"google_pay_has_exception",-9999,e.getMessage(),"google");
		}
	}

	/*verify google_purchase*/
	private void verifyPurchase(Purchase purchase){
		// Shows the progress dialog, then starts VerifyPurchaseTask on the shared SDK executor
		// with this instance and the purchase.
		DialogUtils.showProgress(mContext, null, ResourceIds.StringIds.progressMessage,true,false);
		resultList=new ArrayList<String>();
		LogUtils.e("GooglePay","verify: data-->"+purchase.getOriginalJson());
		LogUtils.e("GooglePay","verify: sign-->"+purchase.getSignature());
		new VerifyPurchaseTask(this,purchase).executeOnExecutor(SdkLoader.executor);

	}
	/*request sku details to get the specific payment price rate*/
	private void loadSkuDetails(final String productId){
		// The Runnable is wrapped in a Thread object but handed to PayExecutor, which runs it as a
		// task; start is never called on it.
		Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				// Does nothing when not bound, so a lookup queued before connection or after a
				// disconnect uploads no price.
				if(connected&&mService!=null){
					ArrayList<String> skuList = new ArrayList<String> ();
					skuList.add(productId);
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					CollectApi collectApi=new CollectApi(mContext);
					Bundle skuDetails = null;
					try {
						skuDetails = mService.getSkuDetails(3,mContext.getPackageName(), "inapp", querySkus);
					}catch(RemoteException e){
						LogUtils.printExceptionStackTrace(e);
						// Upload codes: 2001 for a remote failure, 1001 for a usable detail list,
						// 2002 when an item lacks price fields, 2003 for a null list, and 2004 for
						// a non-OK code or no DETAILS_LIST.
						collectApi.reportGooglePayUpload(payParams.get(0),"","","2001");
						return;
					}

					if(skuDetails==null)return;
					int response = skuDetails.getInt("RESPONSE_CODE");
					if(response==0&&skuDetails.containsKey("DETAILS_LIST")){
						collectApi.reportGooglePayUpload(payParams.get(0),"","","1001");
						ArrayList<String> responseList=skuDetails.getStringArrayList("DETAILS_LIST");
						if(responseList!=null){
							for(String skuItem:responseList){
								try {
									// price_amount_micros is the price in millionths of the
									// currency unit, so 1.99 arrives as 1990000; the string is
									// uploaded as received.
									JSONObject object = new JSONObject(skuItem);
									String microsPrice = object.getString("price_amount_micros");
									String currencyCode = object.getString("price_currency_code");
									GooglePayInfo googlePayInfo=new GooglePayInfo();
									googlePayInfo.setUid(payParams.get(2));
									googlePayInfo.setRechargeOrderNo(payParams.get(0));
									googlePayInfo.setPrice(microsPrice);
									googlePayInfo.setPriceCurrencyCode(currencyCode);
									uploadPayInfo(googlePayInfo);
								}catch(JSONException e){
									LogUtils.printExceptionStackTrace(e);
									collectApi.reportGooglePayUpload(payParams.get(0),"","","2002");
									return;
								}
							}
						}else {
							collectApi.reportGooglePayUpload(payParams.get(0), "", "", "2003");
						}

					}else {
						collectApi.reportGooglePayUpload(payParams.get(0),"","","2004");
					}
				}
			}
		});
		PayExecutor.getInstance().execute(thread);
	}
	/*upload info including pay rate to service*/
	private void uploadPayInfo(GooglePayInfo info){
		LogUtils.e("GooglePay","uploadPayInfo: "+info.toString());
		final GooglePayInfo googlePayInfo=info;
		storePayInfo(googlePayInfo);
		final CollectApi collectApi=new CollectApi(mContext);
		collectApi.reportGooglePayUpload(info.getRechargeOrderNo(),info.getPrice(),info.getPriceCurrencyCode(),"");
		new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				try {
					return SdkLoader.authApi.checkPaySupport(mContext, googlePayInfo.getRechargeOrderNo(), googlePayInfo.getUid(), googlePayInfo.getPrice(),googlePayInfo.getPriceCurrencyCode());
				} catch (ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
					collectApi.reportGooglePayUpload(googlePayInfo.getRechargeOrderNo(),googlePayInfo.getPrice(),googlePayInfo.getPriceCurrencyCode(),"");
					if(e.mCode==-100099){
						savePayInfoAndUpload(googlePayInfo);
					}
				} catch (IOException e) {
					LogUtils.printExceptionStackTrace(e);
					savePayInfoAndUpload(googlePayInfo);
				} catch (HttpException e) {
					LogUtils.printExceptionStackTrace(e);
					savePayInfoAndUpload(googlePayInfo);
				}
				// Reached only after a caught exception; onPostExecute treats null like false.
				return null;
			}

			@Override
			protected void onPostExecute(Boolean uploaded) {
				if(uploaded!=null&&uploaded){
					collectApi.reportGooglePayUpload(googlePayInfo.getRechargeOrderNo(),googlePayInfo.getPrice(),googlePayInfo.getPriceCurrencyCode(),"");
					archivePayInfo(googlePayInfo);
				}else{
					collectApi.reportGooglePayUpload(googlePayInfo.getRechargeOrderNo(),googlePayInfo.getPrice(),googlePayInfo.getPriceCurrencyCode(),"");
				}
			}
		}.executeOnExecutor(SdkLoader.executor);

	}
	/*query all purchases of user,using when the user's purchase hadn't been consume yet*/
	private void queryOwnedPurchases(){
		try{
			Bundle ownedItems = mService.getPurchases(3,mContext.getPackageName(), "inapp", null);
			ArrayList<String> googleDataList=ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> googleDataSignatureList=ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if(googleDataList!=null) {
				LogUtils.e("GooglePay", "getPurchase: purchaseDataList size--》" + googleDataList.size());
			}
			// Data and signature lists are paired by index; entries with empty data are skipped.
			for(int i=0;i<googleDataList.size();i++){
				String googleData=googleDataList.get(i);
				String googleDataSignature=googleDataSignatureList.get(i);
				if(!TextUtils.isEmpty(googleData)) {
					Purchase purchase=new Purchase(extraTag,"inapp",googleData,googleDataSignature);
					LogUtils.e("GooglePay","getPurchase: orderId-->"+purchase.getOrderId());
					LogUtils.e("GooglePay","getPurchase: mDeveloperPayload-->"+purchase.getDeveloperPayload());
					LogUtils.e("GooglePay","getPurchase: mPurchaseState-->"+purchase.getPurchaseState());
					savePrePurchase(purchase);
					// The purchase is saved before consuming starts, so the record stays on the
					// device even if the consume thread fails.
					consumePurchase(purchase);
					new QueryPurchaseTask(this,purchase).executeOnExecutor(SdkLoader.executor);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Binds only if the Play Store package offers the billing service. No match reports status 3,
	 * and a false bindService reports status 7; on success the flow continues in
	 * ServiceBinder.onServiceConnected.
	 */
	private void bindBillingService() {
		resultList = new ArrayList<String>();
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> list = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (list != null&&!list.isEmpty()) {
			// A new connection object is made on each call, and disconnect unbinds the one created
			// last.
			mServiceConn = new ServiceBinder();
			boolean success=mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			LogUtils.e("billing service start , "+(success ? "successfully" : "failed"));
			if(!success)callback.onCallBack(resultList, 7,1007,"google_pay_launch_failed",-9999,"","google");
		}else{
			callback.onCallBack(resultList, 3,1003,"google_play_service_error",-9999,"","google");
		}
	}
	/**
	 * Drives the purchase once bound. Owned-purchase recovery is started before startPurchase, so
	 * an earlier unconsumed item may be consumed while the new buy intent is requested.
	 */
	class ServiceBinder implements ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			connected=true;
			mService = IInAppBillingService.Stub.asInterface(service);
			queryOwnedPurchases();
			// The price lookup runs on PayExecutor and may finish before or after the purchase.
			loadSkuDetails(payParams.get(1));
			String packageName = mContext.getPackageName();
			try {
				int response = mService.isBillingSupported(3, packageName, "inapp");
				LogUtils.e("GooglePay","onServiceConnected response:"+response);
				if(response==0){
					LogUtils.e("GooglePay", "onServiceConnected: 初始化成功");
					startPurchase();
				}else {
					callback.onCallBack(resultList, 3,1003,"Billing_not_support",response,"","google");
				}
			} catch (RemoteException e) {
				LogUtils.printExceptionStackTrace(e);
				callback.onCallBack(resultList, 2,1001,"pay_failed",-9999,e.getMessage(),"google");
			}

		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			connected=false;
			mService = null;
			callback.onCallBack(resultList, 2,1001,"onServiceDisconnected",-9999,"","google");
		}

	}
	/**
	 * Always returns true, and every result is reported with code 1010 before branching. Only
	 * request 1001 with RESULT_OK and response 0 counts as paid: the purchase is saved, its price
	 * looked up, then it is consumed and verified, and no callback is made on that path in this
	 * method.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			int respose = parseIntentCode(data);
			LogUtils.e("GooglePay", "handleActivityResult: responseCode-->"+respose);
			final Purchase purchase=parsePurchase(data);
			CollectApi collectApi=new CollectApi(mContext);
			collectApi.reportGooglePay(payParams.get(0),purchase.getOrderId(),"",1010,"handleActivityResult:google_pay_has_result",respose,"google_purchase_time:"+purchase.getPurchaseTime()+";google_purchase_state:"+purchase.getPurchaseState(),"google");
			if(requestCode==1001&&resultCode==Activity.RESULT_OK&&respose==0){
				savePrePurchase(purchase);
				collectApi.reportGooglePay(purchase.getDeveloperPayload(),purchase.getOrderId(),purchase.getToken(),1001,"handleActivityResult:user_has_paid_money",respose,"billing_response_result_ok","google");
				loadSkuDetails(purchase.getSku());
				consumePurchase(purchase);
				verifyPurchase(purchase);
				return true;
			}else {
				// Response 1 drops the pending report entry for the order, 7 recovers owned
				// purchases before reporting status 4, and any other code reports status 2.
				if(respose==1){
					markAppsFlyerOrderCanceled(payParams.get(0));
					callback.onCallBack(new ArrayList<String>(),1,1002,"handleActivityResult:user_cancel_pay",respose,"","google");
				}else{
					if(respose==7){
						queryOwnedPurchases();
						callback.onCallBack(new ArrayList<String>(),4,1004,"handleActivityResult:billing_response_result_item_already_owned",respose,"billing_response_result_item_already_owned","google");
					}else {
						callback.onCallBack(new ArrayList<String>(),2,1001,"handleActivityResult:response_error",respose,"","google");
					}
				}
				return true;
			}
		} catch (JSONException e) {
			// Unreadable purchase JSON still triggers owned-purchase recovery, so a paid purchase
			// can be picked up again from the store's owned list.
			LogUtils.printExceptionStackTrace(e);
			queryOwnedPurchases();
			callback.onCallBack(new ArrayList<String>(), 5,1005,"handleActivityResult:json_parse_error",-9999,e.getMessage(),"google");
		} catch(GooglePayException e){
			LogUtils.printExceptionStackTrace(e);
			callback.onCallBack(new ArrayList<String>(), 6,1008,"handleActivityResult:google_pay_has_exception",-9999,e.getMessage(),"google");
		}catch(Throwable throwable){
			// Any other failure reports status 6 with code 1009 and appends the raw purchase data
			// to the message.
			String purchaseData="";
			if(data!=null){
				purchaseData= data.getStringExtra("INAPP_PURCHASE_DATA");
			}
			callback.onCallBack(new ArrayList<String>(), 6,1009,"handleActivityResult:google_pay_has_exception",-9999,throwable.getMessage()+";purchase_data:"+purchaseData,"google");
		}
		return true;
	}

	/**
	 * Inner non-static class, so each instance needs an enclosing GooglePay. Every throw in this
	 * class uses code 6, and the handlers here report only its message, with their own codes.
	 */
	public class GooglePayException extends Exception{
		private int errorCode;
		public GooglePayException(int errorCode) {
			this.errorCode = errorCode;
		}
		public GooglePayException(int errorCode,String message) {
			super(message);
			this.errorCode = errorCode;
		}
		public int getErrorCode() {
			return errorCode;
		}
	}



}
