/*
 * Opens the Facebook share dialog for ChatService.ToShare, using the "TextMessage" extra as
 * caption and description, and forwards lifecycle calls to UiLifecycleHelper.
 */
package mg.locations.share;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

public class ShareFB extends Activity{
	  Session session1;
	  private UiLifecycleHelper uiHelper;
		
	   
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_mainscreen); 
	uiHelper = new UiLifecycleHelper(this, null);
	uiHelper.onCreate(savedInstanceState);
Log.i("osad", "outside dialog");
// The MainscreenActivity.inthesameApp flag is raised before any dialog is shown.
MainscreenActivity.inthesameApp=true;

	if (FacebookDialog.canPresentShareDialog(getApplicationContext(), 
		    FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
		Log.i("osad", "inside dialog");
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
		.setLink(ChatService.ToShare)
		.setCaption(getIntent().getExtras().getString("TextMessage"))
		.setDescription(getIntent().getExtras().getString("TextMessage"))
		.build();
		uiHelper.trackPendingDialogCall(shareDialog.present());
		// The link is cleared once the dialog is presented.
		ChatService.ToShare ="";
		
		
		// Finishes only when the share dialog could be shown; otherwise the activity stays open on
		// the main layout.
		finish();
	}
	
}
@Override
public void onDestroy() {
    super.onDestroy();
    uiHelper.onDestroy();
}
@Override
public void onPause() {
    super.onPause();
    uiHelper.onPause();
}

@Override
public void onResume() {
    super.onResume();
    uiHelper.onResume();
}
}
