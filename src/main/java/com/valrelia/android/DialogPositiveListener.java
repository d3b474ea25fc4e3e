/*
 * Turns a tap on the network-error dialog's confirm button into error 2002, with the same code and
 * message as the cancel path, sent to the task's listener.
 */
package com.valrelia.android;

import android.content.DialogInterface;

import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.utils.ResourceIds;

class DialogPositiveListener implements DialogInterface.OnClickListener {
	
	final ShowErrorDialogTask task;
	
	DialogPositiveListener(ShowErrorDialogTask task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {
      task.listener.onError(new ValreLiaError(2002, task.sdk.context.getResources().getString(ResourceIds.StringIds.network_error_cancel)));
    }
}
