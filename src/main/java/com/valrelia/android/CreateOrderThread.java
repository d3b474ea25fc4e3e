/*
 * Runs one order request on its own thread for ValreLia.pay, which starts it only after its
 * appChannel check passes, and turns the server's JSON reply into a listener call. It checks
 * connectivity first. When online, it sends every captured field to PayHelper.requestPay. When
 * offline, it hands itself to OrderRetryCallback, so the error dialog's outcome still carries this
 * order's outTradeNo.
 */
package com.valrelia.android;

import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.helper.PayHelper;
import com.valrelia.android.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the order off the caller's thread and reports one outcome, keyed by outTradeNo. Result
 * 1 leads to onSuccess with bs_trade_no. Any other result leads to onFailed with the server's
 * error fields. A null, empty or unparsable response leads to onError 2001. When offline, a dialog
 * is shown and OrderRetryCallback forwards its outcome.
 */
class CreateOrderThread extends Thread{
  /**
   * Captured once in the constructor; OrderRetryCallback later reads payEventListener and
   * outTradeNo from this object.
   */
  final ValreLia sdk;
  final String uid;
  final String username;
  final String role;
  final String zoneId;
  final int money;
  final int gameMoney;
  final String outTradeNo;
  final String itemName;
  final String itemDesc;
  final String orderSign;
  final String productId;
  final String notifyUrl ;
  final String extensionInfo;
  final OrderCallbackListener payEventListener;

CreateOrderThread(ValreLia sdk,
		String uid,
		String username,
		String role,
		String zoneId,
		int money,
		int gameMoney,
		String outTradeNo,
		String itemName,
		String itemDesc,
		String orderSign,
		String productId,
		String notifyUrl ,
		String extensionInfo,
		OrderCallbackListener payEventListener
) {
	this.sdk = sdk;
	this.uid = uid;
	this.username = username;
	this.role = role;
	this.zoneId = zoneId;
	this.money = money;
	this.gameMoney = gameMoney;
	this.outTradeNo = outTradeNo;
	this.itemName = itemName;
	this.itemDesc = itemDesc;
	this.orderSign = orderSign;
	this.productId = productId;
	this.notifyUrl = notifyUrl ;
	this.extensionInfo = extensionInfo;
	this.payEventListener = payEventListener;
  }

  public void run() {
	  LogUtils.d("-------------------->" + uid + " " + username + " " + role);
	  if(SdkLoader.utils.isConnectingToInternet(sdk.context)) {
		  PayHelper helper = new PayHelper(sdk.context);
		  String responseJson = helper.requestPay(uid, username, role, zoneId, money, gameMoney, outTradeNo, itemName, itemDesc, orderSign, productId, notifyUrl ,extensionInfo);
		  try {
			  // Malformed JSON throws JSONException and ends in the 2001 error below. So does a
			  // reply without result, or a reply whose result is not 1 and lacks error_code or
			  // error_msg.
			  if (responseJson != null && !responseJson.equalsIgnoreCase("")) {
				  JSONObject response = new JSONObject(responseJson);
				  if (1 == response.getInt("result")) {
					  String bsTransactionNo = response.getString("bs_trade_no");
					  payEventListener.onSuccess(outTradeNo, bsTransactionNo);
					  // These returns keep a handled reply from also reaching the 2001 fallback.
					  return;
				  }

				  payEventListener.onFailed(outTradeNo, new ValreLiaError(response.getInt("error_code"), response.getString("error_msg")));
				  return;
			  }
		  } catch (JSONException e) {
			  LogUtils.printExceptionStackTrace(e);
		  }
		  // Listener callbacks here run on this worker thread, not on the main thread.
		  payEventListener.onError(outTradeNo, new ValreLiaError(2001, sdk.defaultErrorMsg));
	  } else {
		  // The dialog is only posted through the SDK handler, so run() ends at once and the
		  // outcome arrives later.
		  sdk.showErrorDialog(new OrderRetryCallback(this));
	  }
  }

}
