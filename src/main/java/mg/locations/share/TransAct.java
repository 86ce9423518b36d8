/*
 * Shows a dialog telling the user that a new location update has arrived. onCreate passes the
 * launch intent to onNewIntent, so the first launch and any later intent are handled the same way.
 * For each intent it cancels the notification named by the NotificationId extra and drops that
 * entry from ChatService's tracking lists. It then shows a dialog whose View Location button opens
 * LocationsView for the intent's Number.
 */
package mg.locations.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

public class TransAct extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transact);
		
		Log.i("signalr","transact");
		// Routing the launch intent through onNewIntent keeps one code path for showing the
		// dialog.
		onNewIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.transact, menu);
		return true;
	}
	
	
	@Override
	public void onNewIntent(Intent intent) {
        Log.i("signalr","Inside Recive ");
    	final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage("New Location Update Received");
        
        dialog.setButton("View Location", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                finish();
                Intent viewintent = new Intent(TransAct.this, LocationsView.class);
                // The number comes from the intent this dialog shows, the launch or a later one.
                viewintent.putExtra("Number2", intent.getStringExtra("Number"));
				startActivity(viewintent);
                dialog.hide();
                dialog.dismiss();
            }
        });
		NotificationManager notificationmanager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Log.i("Notification ID",intent.getIntExtra("NotificationId", 0)+"");
	    // getIntExtra returns 0 when the NotificationId extra is absent.
	    notificationmanager.cancel(intent.getIntExtra("NotificationId", 0));

		try{
			int notificationId=intent.getExtras().getInt ("NotificationId");
			Log.i("Notification ID",notificationId+"");
			// The three ChatService lists are aligned by index, so the position of notificationId
			// in randoms2 is removed from notifications2 and contacts2 first. randoms2 is trimmed
			// last, because removing it earlier would make the later lookups miss.
			ChatService.notifications2.remove(ChatService.randoms2.indexOf(notificationId));
			ChatService.contacts2.remove(ChatService.randoms2.indexOf(notificationId));
			ChatService.randoms2.remove(ChatService.randoms2.indexOf(notificationId));}
		catch(Exception e)
		{
			e.printStackTrace();
		}

        // Cancel closes the dialog and the activity without opening LocationsView.
        dialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int whichButton) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
	}

}
