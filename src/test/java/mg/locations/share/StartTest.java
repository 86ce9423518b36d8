package mg.locations.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Phone phone = new Phone();

	@After
	public void off() {
		phone.off();
	}

	/** The launcher as a user starts it: SplashScreen asks for the own number. */
	static AlertDialog launch(Phone phone) {
		phone.startActivity(new Intent(phone.app, SplashScreen.class));
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void answer(AlertDialog prompt, String number) {
		((EditText) shadowOf(prompt).getView()).setText(number);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void theOwnNumberIsSavedAndTheMainScreenLists() throws Exception {
		Phone.hub();
		answer(launch(phone), "555-0100");
		phone.await(() -> phone.find(MainscreenActivity.class) != null);

		ListView list = (ListView) phone.find(MainscreenActivity.class).findViewById(R.id.listView1);
		shadowOf(list).populateItems();
		assertEquals("My Phone", ((TextView) list.getChildAt(0).findViewById(R.id.checkBox1)).getText().toString());
		assertEquals(" (5550100)", ((TextView) list.getChildAt(0).findViewById(R.id.txtContactcode)).getText().toString());
		DBHelper db = new DBHelper(phone.app);
		db.open();
		assertEquals("5550100", db.getContact("-2").phone);
		Cursor trackedBy = db.GetAllTrackedBy();
		assertTrue(trackedBy.moveToFirst());
		assertEquals("5550100", trackedBy.getString(0));
		assertEquals("Active", trackedBy.getString(1));
		db.close();
		assertTrue(phone.opened.contains("SplashScreen"));
		assertTrue(phone.services.containsKey(ChatService.class.getName()));
		assertTrue(phone.find(SplashScreen.class) == null);
	}

	@Test
	public void cancelOpensNoMainScreen() throws Exception {
		launch(phone).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		phone.pump();
		assertNull(phone.find(MainscreenActivity.class));
		DBHelper db = new DBHelper(phone.app);
		db.open();
		assertTrue(!db.checkRecent("-2"));
		db.close();
	}
}
