/*
 * Reports a cancelled network-error dialog, such as one dismissed with the back key, as error 2002
 * to the listener of the ShowErrorDialogTask that built it.
 */
package com.valrelia.android;

import android.content.DialogInterface;

import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.utils.ResourceIds;

class DialogCancelListener implements DialogInterface.OnCancelListener {
	final ShowErrorDialogTask task;
	
	DialogCancelListener(ShowErrorDialogTask task) {
		this.task = task;
	}

	public void onCancel(DialogInterface dialog) {
		task.listener.onError(new ValreLiaError(2002, task.sdk.context.getResources().getString(ResourceIds.StringIds.network_error_cancel)));
	}
}
