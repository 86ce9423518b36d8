// Plain stand-in for the Facebook SDK's UiLifecycleHelper: it keeps the pending share dialog call
// and hands its result to the callback; there is no Facebook session behind it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		if (pendingCall == null || pendingCall.requestCode != requestCode)
			return;
		if (resultCode == Activity.RESULT_OK)
			callback.onComplete(pendingCall, data == null ? new Bundle() : data.getExtras());
		else
			callback.onError(pendingCall, new Exception("share dialog canceled"), new Bundle());
		pendingCall = null;
	}
}
