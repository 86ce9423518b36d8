package mg.locations.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the hub stand-in on 127.0.0.1 and the launcher SplashScreen under Robolectric, with the
 * own number from -Dphone. It answers the number prompt, waits for the main screen, prints each
 * activity that opened and writes target/mainscreen.png.
 * Run: mvn -q test -Dtest=StartApp -Dphone=555-0100
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		Phone.hub();
		StartTest.answer(StartTest.launch(phone), System.getProperty("phone", "555-0100"));
		phone.await(() -> phone.find(MainscreenActivity.class) != null && ChatService.proxy != null);
		for (String name : phone.opened)
			System.out.println("opened " + name);
		Activity main = phone.find(MainscreenActivity.class);
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/mainscreen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("main screen: target/mainscreen.png");
		phone.off();
	}
}
