/*
 * Shows a reminder screen with a close button that finishes the activity and a share button that
 * sends a text message plus a store link through the system chooser. It also sets a static flag on
 * MainscreenActivity as soon as it is created.
 */
package mg.locations.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class ReminderActivity extends Activity {

	private TextView tv1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder);

		// This static flag is set on every creation and never cleared here.
		MainscreenActivity.inthesameApp = true;


		tv1=(TextView)findViewById(R.id.tv_nolocation);
		tv1.setText(getResources().getString(R.string.str_nolocation));

		Button btn=(Button)findViewById(R.id.btn_close);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button btn_sharethis=(Button)findViewById(R.id.btn_sharethis);
		btn_sharethis.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try
				{
					// The message gets blank lines before and after it, and the store link is
					// appended to it in EXTRA_TEXT.
					String url = "\n\n"+getApplicationContext().getResources().getString(R.string.str_messagesharemytrip)+"\n\n";
					final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getResources().getString(R.string.str_sharetitle));
					shareIntent.putExtra(Intent.EXTRA_TEXT, url+"https://play.google.com/store/apps/details?id=mg.locations.share");
					// createChooser lets the user pick the sharing app each time, and any
					// exception is swallowed, so a failed share leaves the screen unchanged.
					startActivity(Intent.createChooser(shareIntent,"choose one"));

				}
				catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}	

	
}
