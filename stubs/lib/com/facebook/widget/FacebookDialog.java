// Plain stand-in for the Facebook SDK's share dialog (a sign-in/share service that can't be had here):
// it can present only where the Facebook app is installed, and presenting hands the link and the
// texts to that app.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class FacebookDialog {
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
		public final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		try {
			context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	final Activity activity;
	final Intent intent;

	FacebookDialog(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public PendingCall present() {
		PendingCall call = new PendingCall(0xface);
		activity.startActivityForResult(intent, call.requestCode);
		return call;
	}

	public static class ShareDialogBuilder {
		final Activity activity;
		final Intent intent = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_PACKAGE).setType("text/plain");

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			intent.putExtra(Intent.EXTRA_TEXT, link);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			intent.putExtra(Intent.EXTRA_SUBJECT, caption);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			intent.putExtra(Intent.EXTRA_TITLE, description);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, intent);
		}
	}
}
