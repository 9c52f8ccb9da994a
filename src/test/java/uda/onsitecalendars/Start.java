package uda.onsitecalendars;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.ServiceStandIn;

/** The start: brings up the service stand-in, launches the launcher activity as Android would, follows the
 *  activities it opens, then saves a screenshot of what shows to target/start.png and prints its text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		ServiceStandIn.start();
		Activity top = Host.open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("uda.onsitecalendars"));
		// Follows each activity the one before started until none is left; top is the last.
		for (Activity next = Host.openNext(); next != null; next = Host.openNext()) top = next;
		View screen = top.getWindow().getDecorView();
		// createBitmap throws if the window has zero width or height.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels need the NATIVE graphics mode set on the class.
		screen.draw(new Canvas(shot));
		// FileOutputStream fails if the target folder does not exist.
		new File("target").mkdirs();
		try (FileOutputStream png = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("On the screen (" + top.getClass().getSimpleName() + "), saved to target/start.png:\n" + Host.text(screen));
	}
}
