/*
 * Shows a rating prompt as a dialog and records in the default shared preferences, by writing
 * showrate as false, that the prompt has been seen. Each of the three dialog buttons writes the
 * flag again. It then either opens the store page or starts a plain-text email, dismisses the
 * dialog and finishes the activity.
 */
package mg.locations.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class RateActivity extends Activity
{

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	Editor e = sp.edit();
    	// The flag is cleared at once, before any choice, so leaving with Back still leaves it
    	// false; commit() writes synchronously.
    	e.putBoolean("showrate", false);
    	e.commit();
    	
		AlertDialog dialog = new AlertDialog.Builder(RateActivity.this).create();
		dialog.setTitle("Please rate the app");
		dialog.setMessage(getResources().getString(R.string.str_ratemsg));
			// setButton fills the positive slot, and setButton2 and setButton3 below fill the
			// negative and neutral slots, which decides where each label sits.
			dialog.setButton(getResources().getString(R.string.str_good),  new DialogInterface.OnClickListener() 
			{
		    public void onClick(DialogInterface dialog, int which) 
		    {
		         Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=mg.locations.track5"));
		         try {
		         	startActivity(intent);
		         } catch (ActivityNotFoundException ex) {
		         	ex.printStackTrace(); // no store app: the rating is skipped
		         }
		         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RateActivity.this);
		     	Editor e = sp.edit();
		     	e.putBoolean("showrate", false);
		     	e.commit();
		        dialog.dismiss();
		        RateActivity.this.finish();
		    } });
		    dialog.setButton3(getResources().getString(R.string.str_dontlike),  new DialogInterface.OnClickListener() 
		   {
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RateActivity.this);
		    	Editor e = sp.edit();
		    	e.putBoolean("showrate", false);
		    	e.commit();
		    	
		    	// ACTION_SEND with type text/plain lets the user pick a mail client, and
		    	// EXTRA_EMAIL takes a String array of recipients.
		    	Intent sendEmail=new Intent(android.content.Intent.ACTION_SEND);
    			String Emails[]={"support@mail.example"};
    			sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL, Emails);
    			sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT,"Needs Improvement!");
    			
    			sendEmail.setType("text/plain");
    			startActivity(sendEmail);
		    	dialog.dismiss();
		    	RateActivity.this.finish();
		    } });
		   
		    dialog.setButton2(getResources().getString(R.string.str_like),  new DialogInterface.OnClickListener() 
		   {
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RateActivity.this);
		    	Editor e = sp.edit();
		    	e.putBoolean("showrate", false);
		    	e.commit();
		    	
		    	Intent sendEmail=new Intent(android.content.Intent.ACTION_SEND);
    			String Emails[]={"support@mail.example"};
    			sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL, Emails);
    			// This button differs from the neutral one only in the subject line.
    			sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT,"Very bad I don't like!");
    			
    			sendEmail.setType("text/plain");
    			startActivity(sendEmail);
		    	dialog.dismiss();
		    	RateActivity.this.finish();
		    } });
		    dialog.show();
	}	
}
