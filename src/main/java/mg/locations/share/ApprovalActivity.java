/*
 * Shows a three-choice permission dialog for a location request whose details arrive as Intent
 * extras, and turns the choice into either nothing or a launch of batteryact. onCreate hands the
 * launching intent to onNewIntent, which copies the extras into fields that the nested button
 * listeners read after it returns. "Always allow" asks for confirmation, then stores the contact
 * through DBHelper if checkContact does not find it, and starts batteryact. "Allow once" asks the
 * same question but skips the database. Every final choice, including Cancel and "Don't Allow",
 * ends with finish().
 */
package mg.locations.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ApprovalActivity extends Activity {
	/**
	 * These fields hold the extras of the most recent intent and are read later by the dialog
	 * listeners, so a new onNewIntent call overwrites what a still-open dialog will use.
	 */
	String ContactId;
	Intent myIntent;
	String str;
	String senderTel;
	String contactName;
	Context ctx;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notificitionactivity);
		// The launch intent goes through onNewIntent, so the first launch and any later delivery
		// share one setup path.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// ctx is this activity; the nested listeners use it for the second dialog, DBHelper and
		// the batteryact intent.
		ctx = ApprovalActivity.this;
		myIntent = intent;
		if (intent.getExtras() != null) {
			Log.i("Extrs", "Not Equal Null");
		} else {
			Log.i("Extrs", "Equal Null");
		}

		// The launching component must supply str, senderTel, ContactId and ContactName;
		// NotificationId is read only later, by the OK handlers.
		Log.i("Contact id", intent.getStringExtra("ContactId"));
		str = intent.getExtras().getString("str");
		Log.i("str", str);
		senderTel = intent.getExtras().getString("senderTel");
		if (senderTel != null) {
			Log.i("Sender Tel", senderTel);
		} else {
			Log.i("Sender Tel", "Null");
		}
		ContactId = intent.getExtras().getString("ContactId");
		Log.i("Contact ID", ContactId);
		contactName = intent.getExtras().getString("ContactName");

		// create() gives a bare AlertDialog; setButton, setButton2 and setButton3 fill its
		// positive, negative and neutral slots.
		final AlertDialog dialog = new AlertDialog.Builder(ApprovalActivity.this)
				.create();
		dialog.setMessage(contactName
				+ getString(R.string.permssion_inverstial_dialog));
		// Positive choice: the first dialog is dismissed and a second dialog asks for confirmation
		// before anything is stored.
		dialog.setButton(getString(R.string.always_allow),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialog.dismiss();
						final AlertDialog LastDialog = new AlertDialog.Builder(ctx)
								.create();
						LastDialog.setMessage("your location will be sent to "
								+ contactName);
						LastDialog.setButton("ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface,
											int i) {
										// remember the contact so later requests are allowed
										DBHelper Db = new DBHelper(ctx);
										Db.open();
										// The contact is inserted only when checkContact reports
										// it absent, so choosing "always allow" twice does not add
										// a second row for the same ContactId.
										if (!Db.checkContact(ContactId)) {
											Db.insertContact(ContactId, contactName,
													senderTel);
										}
										Db.close();
										Intent launch = new Intent(ctx,
												batteryact.class);
										// With SINGLE_TOP and CLEAR_TOP, an existing batteryact is
										// brought forward and receives this intent instead of a
										// second instance being stacked. NEW_TASK lets the start
										// succeed from a non-Activity context.
										launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_SINGLE_TOP
												| Intent.FLAG_ACTIVITY_CLEAR_TOP);
										// Most extras are read again from myIntent, while
										// senderTel comes from the field; both were set in the
										// same onNewIntent call.
										launch.putExtra("str", myIntent.getExtras()
												.getString("str"));
										launch.putExtra("ContactId", myIntent
												.getExtras().getString("ContactId"));
										launch.putExtra("ContactName",
												myIntent.getExtras().getString(
														"ContactName"));
										launch.putExtra("senderTel", senderTel);
										launch.putExtra("NotificationId", myIntent
												.getExtras().getInt("NotificationId"));
										startActivity(launch);
										LastDialog.dismiss();
										dialog.dismiss();
										finish();
									}
								});
						LastDialog.setButton2("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface,
											int i) {
										LastDialog.dismiss();
										finish();
									}
								});
						LastDialog.show();
					}
				});
		// Negative slot: the same confirmation as "always allow", but no DBHelper call is made.
		dialog.setButton2(getString(R.string.allow_once), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialog.dismiss();
				final AlertDialog LastDialog = new AlertDialog.Builder(ApprovalActivity.this).create();
				LastDialog.setMessage("your location will be sent to " + contactName);
				LastDialog.setButton("ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								Intent launch = new Intent(ctx, batteryact.class);
								launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								launch.putExtra("str", myIntent.getExtras().getString("str"));
								// one-time permission, the contact is not stored
								launch.putExtra("ContactId","-3000"); 
								launch.putExtra("ContactName", myIntent.getExtras().getString("ContactName"));
								launch.putExtra("NotificationId", myIntent.getExtras().getInt("NotificationId"));
								launch.putExtra("senderTel", senderTel);
								ApprovalActivity.this.startActivity(launch);
								LastDialog.dismiss();

								finish();
							}
						});
				LastDialog.setButton2("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								LastDialog.dismiss();
								dialog.dismiss();
								finish();
							}
						});
				LastDialog.show();
			}
		});
		// Neutral slot: closes the screen without storing anything or starting batteryact.
		dialog.setButton3("Don't Allow", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}
}
