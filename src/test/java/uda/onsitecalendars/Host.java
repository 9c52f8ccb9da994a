package uda.onsitecalendars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.ServiceStandIn;

/** Plays Android's part for the start and the tests: opens the activities that the app starts, hands results
 *  back, and runs the main looper while the app's background threads talk to the service stand-in. */
final class Host {
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private Host() {}

	/** Builds, creates, starts and resumes the activity that the intent names, as Android would. */
	static Activity open(Intent intent) throws ClassNotFoundException {
		// The intent must name a component; an implicit intent fails here with a
		// NullPointerException.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, post-create, resume and makes the window visible.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Opens the next activity that the app has started, or returns null when it started none. */
	static Activity openNext() throws ClassNotFoundException {
		// Each intent is removed as it is read, so each started activity is opened once.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : open(next);
	}

	/** Makes an account on the service stand-in and opens the calendar for it, with the intent that the launchpad's
	 *  Calendars tile sends once the user is logged in. */
	static Radio_Group openCalendar(String email) throws ClassNotFoundException {
		ServiceStandIn.start().call("UserSignUp", "firstname", "Test", "lastname", "User", "username", email, "password", "secret", "userAgent", "test");
		// The action, extras and the string "false" for startLaunchpad match what the Calendars
		// tile sends.
		Intent intent = new Intent("mycustomintent").setClassName("uda.onsitecalendars", "uda.onsitecalendars.Radio_Group")
				.putExtra("EMAIL", email).putExtra("PASSWORD", "secret").putExtra("activeUser", true)
				.putExtra("startLaunchpad", "false").putExtra("launchApp", true);
		return (Radio_Group) open(intent);
	}

	/** Hands a finished activity's result back to the activity that started it. */
	static void returnResult(Activity child, Activity parent) {
		// The result is matched to the request by the child's intent, so the parent must have
		// started the child for a result with that same intent.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Closes plain HTTP to the service (its proxy port refuses), so that only calls over TLS get through. */
	static void closePlainHttp() {
		// This is a JVM-wide property, which is why each test class restores it with
		// openPlainHttp.
		System.setProperty("http.proxyPort", "1");
	}

	static void openPlainHttp() {
		System.setProperty("http.proxyPort", String.valueOf(ServiceStandIn.PORT));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's threads work; fails after a minute. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 60_000_000_000 ns is 60 s. nanoTime is used because it is unaffected by clock changes.
		long end = System.nanoTime() + 60_000_000_000L;
		while (true) {
			idle();
			// The looper is idled before each check, so results that threads post to the main
			// thread are already applied.
			if (condition.getAsBoolean()) return;
			if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
			// The sleep gives the app's threads time without a busy spin.
			Thread.sleep(20);
		}
	}

	/** The text of every TextView (and button) shown under the view, one a line. */
	static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Hidden views and everything under them are skipped, so other flipper pages don't count.
		if (view.getVisibility() != View.VISIBLE) return;
		// Buttons are TextViews, so their labels appear too. Empty texts add no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
		}
	}
}
