/*
 * Splash screen that opens MainscreenActivity after 100 ms, unless Back was pressed first. With
 * the SignalR method and no own number stored under "-2", it first asks for the user's number. It
 * stores that number stripped of spaces, hyphens and parentheses as recent contact, contact,
 * tracking and tracked-by entries, marks it Active and starts TrackerManagerService.
 */
package mg.locations.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;

public class SplashScreen extends Activity {
DBHelper dbhelp;
String m_Text="";
boolean mIsBackButtonPressed;
@Override
public void onBackPressed() {
    // The delayed runnables read this flag to skip opening the main screen.
    mIsBackButtonPressed = true;
    super.onBackPressed();
}
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.splash);
	final Handler handler = new Handler();
	if ( Via.WhichMethod(getApplicationContext()).equals("SignalR") )
	{
		dbhelp = new DBHelper(SplashScreen.this);
		dbhelp.open();
		
		// A false result means no own number is stored yet, so the prompt is shown.
		if (!dbhelp.checkRecent("-2"))
		{
		
			final AlertDialog dialog = new AlertDialog.Builder(SplashScreen.this).create();
			dialog.setTitle("Enter Your Phone Number");
			final EditText text = new EditText(SplashScreen.this);
			text.setInputType(InputType.TYPE_CLASS_TEXT);
			dialog.setView(text);
			dialog.setCancelable(false); // OK or Cancel closes it, so the database is closed
			dialog.setButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	
		          m_Text = text.getText().toString();
		          dbhelp.insertRecentContact("-2", "My Phone", m_Text.replaceAll("[\\s\\-()]", ""));
					Handler handler = new Handler();
					dialog.dismiss();
					 handler.postDelayed(new Runnable(){
						    public void run(){
						        // The splash ends either way; the main screen and the database
						        // writes happen only if Back was not pressed.
						        finish();
						        // Skip if the BACK key has been pressed by the user
						        if( ! mIsBackButtonPressed ){
									dbhelp.insertContact("-2", "My Phone", m_Text.replaceAll("[\\s\\-()]", ""));
									dbhelp.insertTracking((m_Text.replaceAll("[\\s\\-()]", "")));
									// The tracked-by entry is added only when it is absent; the
									// next check then sets it Active and starts the tracker
									// service.
									if (!dbhelp.checkTrackedBy((m_Text.replaceAll("[\\s\\-()]", ""))))
									dbhelp.insertTrackedBy(m_Text.replaceAll("[\\s\\-()]", ""));
					          if (dbhelp.checkTrackedBy(m_Text.replaceAll("[\\s\\-()]", "")))
					          {
					           dbhelp.ModifyTrackedBy(m_Text.replaceAll("[\\s\\-()]", ""), "Active");
					           Intent serviceIntent = new Intent(getApplicationContext()
			        			  , TrackerManagerService.class);
			        			  startService(serviceIntent);
					          }
								 Intent myIntent = new Intent(SplashScreen.this, MainscreenActivity.class);
						         startActivity(myIntent);
						        } 
						        // The database is closed on both paths of the delayed run.
						        dbhelp.close();
						
						
						        }
						 }, 100); 
		    
		    }});
			dialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		   // Cancel closes the database without scheduling the main screen.
		   dbhelp.close();
		            dialog.dismiss();      

		    }});
			dialog.show();

		}
		else
		{
		
			
			// The database is closed before the delay because this path writes nothing.
			dbhelp.close();
			 handler.postDelayed(new Runnable(){
				    public void run(){
				        finish();
				        // Skip if the BACK key has been pressed by the user
				        if(!mIsBackButtonPressed ) {
							 Intent myIntent = new Intent(SplashScreen.this, MainscreenActivity.class);
					         startActivity(myIntent);
				        }
				 }
				 }, 100); 
		}
	}
	else
	{
	
		 handler.postDelayed(new Runnable(){
			    public void run(){
			        finish();
			        // Skip if the BACK key has been pressed by the user
			        if(!mIsBackButtonPressed ) {
						 Intent myIntent = new Intent(SplashScreen.this, MainscreenActivity.class);
				         startActivity(myIntent);
			        }
			 }
			 }, 100);}
}
}
