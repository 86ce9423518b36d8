/*
 * Shows a short waiting screen before InteristialSample. It checks whether the GPS and network
 * location providers are on, offers the location settings when both are off, and otherwise asks
 * the network provider for a single fix. The nested listener geocodes that fix on a background
 * thread into the activity's Street, Area, City and Country fields, then posts a UI-thread update
 * that writes them into four labels. A timer enables the close button after four seconds, and
 * either that button or the no-location button starts InteristialSample and finishes this
 * activity. onDestroy cancels the timer and unregisters the listener.
 */
package mg.locations.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PreInteristial extends Activity {
	/**
	 * The listener's background thread fills these and the UI thread reads them back; each stays
	 * empty when geocoding gives no value for it.
	 */
	String Street = "", Area = "", City = "", Country = "";
	boolean gps_enabled, network_enabled;
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private TextView tv1;
	/**
	 * Set only when a network update is requested, so onDestroy can tell whether there is a
	 * request to remove.
	 */
	MyLocationListenerNetWork listener;
	/**
	 * One timer per activity; its single task enables the close button, and onDestroy cancels it
	 * if the activity goes first.
	 */
	Timer timer = new Timer();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_interistial);
		final Button button = (Button) findViewById(R.id.btn_close);
		LinearLayout linear=(LinearLayout)findViewById(R.id.live);
		// Alpha runs from 0 to 255, so 60 leaves the panel about a quarter opaque (60 / 255 ≈
		// 0.24); onResume applies it again.
		linear.getBackground().setAlpha(60);//0 is fully transparent
		
		LocationManager locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
		boolean gpsOn=false;
		boolean networkOn=false;
		// Any exception leaves the flag false, so a provider that cannot be queried counts as off.
		try {
			gpsOn=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception ex) {
		}
		try {
			networkOn=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception ex) {
		}
		// With both providers off, the system location settings are offered; the dialog does not
		// block, so onCreate carries on below it.
		if(!gpsOn && !networkOn)
		{
			AlertDialog.Builder dialog=new AlertDialog.Builder(PreInteristial.this);
			dialog.setTitle("Location Settings");
			String msg=getResources().getString(R.string.locsettings);
			dialog.setMessage(msg);
			String yes=getResources().getString(R.string.yes);
			dialog.setPositiveButton(yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface,
						int paramInt) {
					paramDialogInterface.dismiss();
					Intent myIntent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent);
				}
			});
			String no=getResources().getString(R.string.no);
			dialog.setNegativeButton(no,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface,
						int paramInt) {
					paramDialogInterface.dismiss();
				}
			});
			dialog.create().show();
		}
		// Only the network provider is asked. When only GPS is on, no update is requested and
		// listener stays null.
		if(networkOn)
		{
			// A null Looper delivers the callback on this thread's looper, the main thread. The
			// listener geocodes on a thread of its own and sets the views back on this one.
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener = new MyLocationListenerNetWork(PreInteristial.this), null);
		}
		// With no provider at all, the loading view gives way to the no-location text and a button
		// that goes straight to InteristialSample.
		if(!networkOn && !gpsOn)
		{
			LinearLayout linearlayoutloading=(LinearLayout)findViewById(R.id.l_loading);
			linearlayoutloading.setVisibility(View.GONE);
			TextView textviewnolocation =(TextView)findViewById(R.id.tv_nolocation);
			textviewnolocation.setVisibility(View.VISIBLE);
			Button btn=(Button)findViewById(R.id.btn_viewads);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View paramView) {
					Intent screns = new Intent(PreInteristial.this, InteristialSample.class);
					startActivity(screns);
					finish();
				}
			});
		}
			

		// tv_nolocation gets its text on every path, though only the no-location paths make it
		// visible.
		tv1=(TextView)findViewById(R.id.tv_nolocation);
		tv1.setText(getResources().getString(R.string.str_nolocation));
		// The close button starts disabled and greyed, and the timer below undoes both.
		button.setText("Please wait...");
		button.setEnabled(false);
		
	
        // Toggle the button color using a Color Filter.
        button.getBackground().setColorFilter(Color.LTGRAY,
                                              PorterDuff.Mode.MULTIPLY);
        // Timer runs on its own thread, so the button changes are posted back to the UI thread.
        // After 4000 ms the button is enabled and relabelled. onDestroy cancels it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        button.setEnabled(true);
                        button.setText(getResources().getString(R.string.yes));
                        button.getBackground().setColorFilter(null);
                    }
                });
            }
        }, 4000); 

		// Once the timer has enabled it, this button leads on to InteristialSample and finishes
		// this activity, so Back does not return here.
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent screns = new Intent(PreInteristial.this, InteristialSample.class);
				startActivity(screns);
				finish();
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
		LinearLayout linear=(LinearLayout)findViewById(R.id.live);
		linear.getBackground().setAlpha(60);//0 is fully transparent			
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling keeps the pending task from touching the button of a destroyed activity, and
		// removeUpdates drops the single-update request if no fix has arrived yet.
		timer.cancel();
		if (listener != null)
			((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(listener);
	}	

	/**
	 * A static nested class holds the activity in a field, and its callback writes that activity's
	 * address fields and views.
	 */
	static class MyLocationListenerNetWork implements LocationListener 
	{
		final PreInteristial activity;
		MyLocationListenerNetWork(PreInteristial activity) 
		{
		    this.activity = activity;
		}
		@Override
		public void onLocationChanged(final Location loc)
		{
			// Geocoding may ask the network, so it runs off the main thread.
			new Thread(new Runnable() { public void run() {
			if(loc!=null)
			{
				double lat=loc.getLatitude();
				double lon=loc.getLongitude();
				// The Geocoder uses the device's default locale, so the address lines and country
				// name come back in that language.
				Geocoder gcd = new Geocoder(activity,Locale.getDefault());
				List<Address> addresses =null;
				try
				{
					// This asks for at most one result. An empty list makes get(0) below throw
					// IndexOutOfBoundsException, which lands in the catch.
					addresses= gcd.getFromLocation(lat, lon, 1);
					if(addresses!=null)
					{
						if(addresses.get(0).getAddressLine(0) !=null && addresses.get(0)!=null && addresses.get(0).getAddressLine(0) !="")
						{
							activity.Street=addresses.get(0).getAddressLine(0);
						}
						else
						{
							activity.Street="";
						}
					}
					else
					{
						activity.Street="";
					}
					if(addresses!=null)
					{
						if(addresses.get(0).getAddressLine(1) !=null  && addresses.get(0).getAddressLine(1) !="")
						{
							activity.Area=addresses.get(0).getAddressLine(1);
						}
						else
						{
							activity.Area="";
						}
					}
					else
					{
						activity.Area="";
					}
					if(addresses!=null)
					{
						if(addresses.get(0).getAddressLine(2) !=null && addresses.get(0).getAddressLine(2) !="")
						{
							activity.City=addresses.get(0).getAddressLine(2);
						}
						else
						{
							activity.City="";
						}
					}
					else
					{
						activity.City="";
					}
					if(addresses!=null)
					{
						if(addresses.get(0).getCountryName() !=null && addresses.get(0).getCountryName() !="" )
						{
							activity.Country=addresses.get(0).getCountryName();
						}
						else
						{
							activity.Country="";
						}
					}
					else
					{
						activity.Country="";
					}
					
				}
				catch(Exception ex)
				{
					// When geocoding fails, the loading view is swapped for the no-location text
					// and a button to InteristialSample, posted to the UI thread because only that
					// thread may change views.
					activity.runOnUiThread(new Runnable() { public void run() {
					LinearLayout linearlayoutloading=(LinearLayout)activity.findViewById(R.id.l_loading);
					linearlayoutloading.setVisibility(View.GONE);
					TextView textviewnolocation =(TextView)activity.findViewById(R.id.tv_nolocation);
					textviewnolocation.setVisibility(View.VISIBLE);
					Button btn=(Button)activity.findViewById(R.id.btn_viewads);
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View paramView) {
							Intent screns = new Intent(activity, InteristialSample.class);
							activity.startActivity(screns);
							activity.finish();
						}
					});
					}});
				}
              
				// This runs after the catch as well as after a normal try, so the four labels are
				// written even on failure, showing whatever the fields hold at that point.
				activity.runOnUiThread(new Runnable() { public void run() {
				TextView Street=(TextView)activity.findViewById(R.id.tv_street);
				TextView Area=(TextView)activity.findViewById(R.id.tv_area);
				TextView City=(TextView)activity.findViewById(R.id.tv_city);
				TextView Country=(TextView)activity.findViewById(R.id.tv_country);
				
				Street.setText("Street: "+activity.Street);
				Area.setText("Area: "+activity.Area);
				City.setText("City: "+activity.City);
				Country.setText("Country: "+activity.Country);
				}});

			}			
			}}).start();
		}
		/**
		 * The other callbacks stay empty because only the single location fix is used.
		 */
		@Override
		public void onProviderDisabled(String arg0) {
		}

		@Override
		public void onProviderEnabled(String arg0) {
		}

		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		}
	}

	
}
