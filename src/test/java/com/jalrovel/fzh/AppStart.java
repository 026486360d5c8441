package com.jalrovel.fzh;

import static com.jalrovel.fzh.QuoteTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalrovel.fzh.activity.MainActivity;
import com.jalrovel.fzh.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's start (not a test): starts the stand-in quote server, opens StartActivity in
 * Robolectric, follows it to MainActivity with its first tab showing, and saves a PNG of each
 * screen it reaches under the build directory's screens/ (target/screens).
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		try (QuoteTestSupport q = QuoteTestSupport.start()) {
			StartActivity start = q.open(StartActivity.class, null);
			save(start, "1-start");
			q.startServices(true);
			View loading = start.findViewById(R.id.load_layout);
			if (waitFor(() -> loading.getVisibility() == View.VISIBLE || start.isFinishing(), 60000)
					&& !start.isFinishing())
				save(start, "2-start-loading");
			waitFor(start::isFinishing, 60000);
			MainActivity main = q.open(MainActivity.class, shadowOf(start).getNextStartedActivity());
			waitFor(() -> false, 3000); // lets the first tab's quotes arrive
			save(main, "3-main");
		}
	}

	private static void save(Activity a, String name) throws Exception {
		waitFor(() -> true, 0);
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		Properties p = new Properties();
		try (InputStream in = AppStart.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
			p.load(in);
		}
		File dir = new File(new File(p.getProperty("android_resource_apk")).getParentFile(), "screens");
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + f);
	}
}
