/*
 * onCreate wires up the list and both buttons, then routes its starting intent through
 * onNewIntent, which sets Number and calls RefreshLocations. RefreshLocations fills the locations
 * list and the adapter in the same order, so a row's position indexes its ContactLocation. Track
 * and Stop queue a text and restart ChatService.
 */
package mg.locations.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The positions received from one number ("Number2"), newest first; a row opens its map link.
 * Track and Stop ask that number to start or stop sending its position.
 */
public class LocationsView extends Activity {
	public static boolean Locationsactivityontop = false;
	public static LocationsView staticact;
	String Number;
	ArrayList<ContactLocation> locations = new ArrayList<ContactLocation>();
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locations);
		// Must be set before onNewIntent below, because the static RefreshLocations reaches the
		// activity only through this field.
		staticact = this;
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.locationsList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactLocation l = locations.get(position);
				// Builds the map query from the stored text, so lat 1.5 and lon 2.5 give
				// q=1.5,2.5.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + l.Lat + "," + l.Lon)));
			}
		});
		((Button) findViewById(R.id.btnTrack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendTrackMessage("Track");
			}
		});
		((Button) findViewById(R.id.btnStop)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendTrackMessage("Stop");
			}
		});
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		Number = intent.getStringExtra("Number2");
		RefreshLocations();
	}

	public static void RefreshLocations() {
		LocationsView act = staticact;
		DBHelper db = new DBHelper(act);
		db.open();
		// Creates the locations table if needed, so reading before any location has arrived gives
		// an empty list.
		db.execSQL();
		act.locations = db.getLocations(act.Number);
		db.close();
		act.adapter.clear();
		for (ContactLocation l : act.locations)
			act.adapter.add(l.Street + " " + l.Area + " " + l.City + " " + l.Country + "\nBattery: " + l.Bat + "%\n"
					+ l.txtMessage + "\n" + l.LocationDate);
	}

	/**
	 * Queues the text for Number and restarts ChatService, which sends it once connected.
	 */
	void SendTrackMessage(String text) {
		DBHelper db = new DBHelper(this);
		db.open();
		// The own number is the contact saved under id "-2". Spaces, hyphens and parentheses are
		// stripped from both numbers, so (555) 031-1 becomes 5550311.
		String own = db.getContact("-2").phone;
		db.close();
		Utilities.outboundTrackMessage.add(new TrackMessage(own.replaceAll("[\\s\\-()]", ""),
				Number.replaceAll("[\\s\\-()]", ""), text));
		stopService(new Intent(this, ChatService.class));
		startService(new Intent(this, ChatService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Locationsactivityontop = true;
	}

	@Override
	protected void onPause() {
		Locationsactivityontop = false;
		super.onPause();
	}
}
