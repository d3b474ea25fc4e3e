package com.valrelia.android;

import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.helper.PayHelper;
import com.valrelia.android.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the order off the caller's thread and reports one outcome, keyed by gameTransNo. Result
 * 1 leads to onSuccess with bs_trade_no. Any other result leads to onFailed with the server's
 * error fields. A null, empty or unparsable response leads to onError 2001. When offline, a dialog
 * is shown and OrderRetryCallback forwards its outcome.
 */
class CreateOrderThread extends Thread{
  final ValreLia sdk;
  final String username;
  final String gameServerId;
  final String gameRoleId;
  final String gameRoleName;
  final int amount;
  final int gameAmount;
  final String gameTransNo;
  final String productTicketId;
  final String productName;
  final String productDesc;
  final String bsExtendData;
  final String amountBase ;
  final String payGameToken;
  final OrderCallbackListener payEventListener;

CreateOrderThread(ValreLia sdk,
		String uid,
		String gameServerId,
		String gameRoleId,
		String gameRoleName,
		int amount,
		int gameAmount,
		String gameTransNo,
		String productTicketId,
		String productName,
		String productDesc,
		String bsExtendData,
		String amountBase ,
		String payGameToken,
		OrderCallbackListener payEventListener
) {
	this.sdk = sdk;
	// The uid parameter is stored as username and passed to requestPay unchanged.
	this.username = uid;
	this.gameServerId = gameServerId;
	this.gameRoleId = gameRoleId;
	this.gameRoleName = gameRoleName;
	this.amount = amount;
	this.gameAmount = gameAmount;
	this.gameTransNo = gameTransNo;
	this.productTicketId = productTicketId;
	this.productName = productName;
	this.productDesc = productDesc;
	this.bsExtendData = bsExtendData;
	this.amountBase = amountBase ;
	this.payGameToken = payGameToken;
	this.payEventListener = payEventListener;
  }

  public void run() {
	  LogUtils.d("-------------------->" + username + " " + gameServerId + " " + gameRoleId);
	  if(SdkLoader.utils.isConnectingToInternet(sdk.context)) {
		  PayHelper helper = new PayHelper(sdk.context);
		  String responseJson = helper.requestPay(username, gameServerId, gameRoleId, gameRoleName, amount, gameAmount, gameTransNo, productTicketId, productName, productDesc, bsExtendData, amountBase ,payGameToken);
		  try {
			  if (responseJson != null && !responseJson.equalsIgnoreCase("")) {
				  JSONObject response = new JSONObject(responseJson);
				  if (1 == response.getInt("result")) {
					  // A missing bs_trade_no throws JSONException, so even a result of 1 then
					  // ends in onError 2001.
					  String bsTransactionNo = response.getString("bs_trade_no");
					  payEventListener.onSuccess(gameTransNo, bsTransactionNo);
					  return;
				  }

				  payEventListener.onFailed(gameTransNo, new ValreLiaError(response.getInt("error_code"), response.getString("error_msg")));
				  return;
			  }
		  } catch (JSONException e) {
			  LogUtils.printExceptionStackTrace(e);
		  }
		  payEventListener.onError(gameTransNo, new ValreLiaError(2001, sdk.defaultErrorMsg));
	  } else {
		  sdk.showErrorDialog(new OrderRetryCallback(this));
	  }
  }

}
