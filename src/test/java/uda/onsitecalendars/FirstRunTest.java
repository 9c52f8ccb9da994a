/*
 * Drives the app from its launcher as a new user would, under Robolectric, with Host opening each
 * activity the app starts, handing results back and running the main looper while the app's
 * background threads reach the service. The click, type and back helpers act on a view by id.
 * Click and back then idle the looper, so posted work runs before the next assertion. Tests that
 * check the app's TLS path call Host.closePlainHttp, and tearDown reopens plain HTTP so that a
 * failing test cannot leave it closed for the next one.
 */
package uda.onsitecalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

/** Issue 7: the launcher, first run (welcome, sign up, log in) and the launchpad tiles, as a new user runs them. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	/**
	 * Obtained in setUp before each test; the tests read its accounts and usage log to check what
	 * the app sent.
	 */
	private ServiceStandIn service;
	/**
	 * The launcher activity, kept so that calendarAfter can hand first_run's result back to it and
	 * tile can click its tiles.
	 */
	private launchpad pad;

	@Before
	public void setUp() throws Exception {
		service = ServiceStandIn.start();
	}

	/** Opens the launcher as Android does and follows it to first_run. */
	private first_run openFirstRun() throws Exception {
		// Opening the package's launch intent rather than launchpad directly also exercises the
		// launcher entry; the cast to first_run on the next line fails unless the launcher started
		// that activity.
		pad = (launchpad) Host.open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("uda.onsitecalendars"));
		return (first_run) Host.openNext();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs only what the click posted to the main looper; results from the app's own
		// threads still need Host.waitFor.
		Host.idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void back(Activity a) {
		// A key event goes through the activity's own key handling, so first_run's stepping back
		// through pages is what gets tested.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}

	private static int page(Activity a) {
		// The flipper's child index is the form page; the assertions show 0 as the welcome, 1 as
		// the choice, 2 as log in and 3 as sign up.
		return ((ViewFlipper) a.findViewById(R.id.ViewFlipper01)).getDisplayedChild();
	}

	/** Clicks the button, then waits for the toast that the app's thread shows. */
	private static String toastAfter(Activity a, int button) throws InterruptedException {
		// Reset first, so that a toast left by an earlier click cannot satisfy the wait below.
		ShadowToast.reset();
		click(a, button);
		Host.waitFor("a message", () -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Only the fields that a case varies are parameters. Setting text sends nothing until the
	 * sign-up button is clicked.
	 */
	private void signUpForm(first_run run, String email, String password, String confirm) {
		type(run, R.id.create_txtFirstName, "Ann");
		type(run, R.id.create_txtLastName, "Builder");
		type(run, R.id.create_txtEmail, email);
		type(run, R.id.create_txtPassword, password);
		type(run, R.id.create_txtConfirmPassword, confirm);
	}

	/** first_run has finished: hands its result to the launcher and returns the calendar that the launcher opened. */
	private Intent calendarAfter(first_run run) throws Exception {
		// first_run finishes only after its background call answers, so the result is handed over
		// only after waiting.
		Host.waitFor("first run to finish", run::isFinishing);
		Host.returnResult(run, pad);
		// Reading the next started activity consumes it, so this is the launcher's reaction to
		// this result alone.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Radio_Group.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void startWalksTheWelcomeAndBackLeaves() throws Exception {
		first_run run = openFirstRun();
		assertTrue(Host.text(run.getWindow().getDecorView()).contains("Welcome to OnSite Calendars"));
		click(run, R.id.GetStarted);
		assertTrue(Host.text(run.findViewById(R.id.ViewFlipper01)).contains("Create New Account"));
		click(run, R.id.pre_createAccount);
		assertEquals(3, page(run));
		// Back from sign up goes to the choice page, not the welcome: pages 3, then 1, then 0.
		back(run);
		assertEquals(1, page(run));
		back(run);
		assertEquals(0, page(run));
		back(run);
		assertTrue(run.isFinishing());
		// The launcher only sees the cancelled result once it is handed over here.
		Host.returnResult(run, pad);
		assertTrue("a cancelled first run closes the launcher", pad.isFinishing());
	}

	@After
	public void tearDown() {
		// Runs even after a failed assertion, so that a closed proxy port never leaks into the
		// next test.
		Host.openPlainHttp();
	}

	@Test
	public void signUpChecksTheFormThenOpensTheCalendar() throws Exception {
		String email = "firstrun-signup@example.com";
		// With plain HTTP refused, the account creation and usage log below can only reach the
		// service over TLS.
		Host.closePlainHttp();
		first_run run = openFirstRun();
		click(run, R.id.GetStarted);
		click(run, R.id.pre_createAccount);
		// The checks run in order: a malformed email is rejected before the passwords are
		// compared.
		signUpForm(run, "not-an-email", "pw1", "pw1");
		assertEquals("Please Enter A Valid Email Address.", toastAfter(run, R.id.create_btnSignUp));
		signUpForm(run, email, "pw1", "pw2");
		assertEquals("Passwords do not match!", toastAfter(run, R.id.create_btnSignUp));
		signUpForm(run, email, "pw1", "pw1");
		assertEquals("Account has been created!", toastAfter(run, R.id.create_btnSignUp));
		// Confirms the account reached the service with the form's first name, not just that a
		// toast appeared.
		assertEquals("Ann", service.getAccounts().stream().filter(a -> a.get("EMAIL").equals(email)).findFirst().get().get("FIRST_NAME"));
		Intent calendar = calendarAfter(run);
		assertEquals(email, calendar.getStringExtra("EMAIL"));
		// Opening the calendar is what sends the usage entry awaited next.
		assertTrue(Host.open(calendar) instanceof Radio_Group);
		Host.waitFor("the usage log over TLS", () -> service.getUsageLog().stream().anyMatch(e -> e.get("email").equals(email)));
		Host.openPlainHttp();

		// Opened directly, not through the launcher, to sign up again with an email already taken.
		first_run again = (first_run) Host.open(new Intent(RuntimeEnvironment.getApplication(), first_run.class));
		click(again, R.id.GetStarted);
		click(again, R.id.pre_createAccount);
		signUpForm(again, email, "pw1", "pw1");
		assertEquals("An account with this email address already exists.", toastAfter(again, R.id.create_btnSignUp));
		// A refused sign-up leaves first_run open for another try.
		assertFalse(again.isFinishing());
	}

	@Test
	public void logInTellsWrongPasswordAndUnknownAccountThenOpensTheCalendar() throws Exception {
		String email = "firstrun-login@example.com";
		// The account is made directly on the service, so only the login path is under test.
		service.call("UserSignUp", "firstname", "Lee", "lastname", "Site", "username", email, "password", "right", "userAgent", "test");
		Host.closePlainHttp();
		first_run run = openFirstRun();
		click(run, R.id.GetStarted);
		click(run, R.id.pre_login);
		assertEquals(2, page(run));
		type(run, R.id.login_txtEmail, email);
		type(run, R.id.login_txtPassword, "wrong");
		// A known email with the wrong password, then an unknown email that keeps the wrong
		// password, tells the two failure messages apart.
		assertEquals("Invalid Password!", toastAfter(run, R.id.login_btnLogin));
		type(run, R.id.login_txtEmail, "firstrun-nobody@example.com");
		assertEquals("No Such Account Exists!", toastAfter(run, R.id.login_btnLogin));
		type(run, R.id.login_txtEmail, email);
		type(run, R.id.login_txtPassword, "right");
		assertEquals("Welcome!", toastAfter(run, R.id.login_btnLogin));
		Host.openPlainHttp();
		assertEquals(email, calendarAfter(run).getStringExtra("EMAIL"));
	}

	@Test
	public void launchpadTilesOpenTheCalendarTheStoreTheDemoAndTheSite() throws Exception {
		// A stored email with activeUser true makes the launcher skip first run.
		RuntimeEnvironment.getApplication().getSharedPreferences("DefaultSettings", 0).edit()
				.putString("EMAIL", "firstrun-tiles@example.com").putBoolean("activeUser", true).commit();
		pad = (launchpad) Host.open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("uda.onsitecalendars"));
		// Peeking does not consume the started intent, unlike getNextStartedActivity.
		assertNull("no first run for an active user", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		Intent calendar = tile(R.id.calendars);
		assertEquals(Radio_Group.class.getName(), calendar.getComponent().getClassName());
		assertEquals("firstrun-tiles@example.com", calendar.getStringExtra("EMAIL"));
		// Each outside tile is checked only by the data string of the intent it fires.
		assertEquals("market://details?id=uda.onsitevideo", tile(R.id.videoGetApp).getDataString());
		assertEquals("vnd.youtube://0LytJCbisVI", tile(R.id.demo).getDataString());
		assertEquals("http://portal.example/", tile(R.id.constructiononline).getDataString());
	}

	@Test
	public void launchRequestOpensThisAppAndThePasswordGoesOnlyToAppsOfTheSameSigner() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("DefaultSettings", 0).edit().putString("EMAIL", "firstrun-pass@example.com").putString("PASSWORD", "pw").commit();
		// The launchApp extra makes the launcher start the calendar at once, as the next line
		// checks.
		Host.open(new Intent(app, launchpad.class).putExtra("launchApp", true));
		assertEquals(Radio_Group.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(new ComponentName("uda.onsitevideo", "uda.onsitevideo.Radio_Group"));
		packages.getInternalMutablePackageInfo("uda.onsitecalendars").signatures = new Signature[] {new Signature("01")};
		// Different signatures for the two packages, so the video tile must withhold the password.
		packages.getInternalMutablePackageInfo("uda.onsitevideo").signatures = new Signature[] {new Signature("02")};
		pad = (launchpad) Host.open(app.getPackageManager().getLaunchIntentForPackage("uda.onsitecalendars"));
		Intent video = tile(R.id.video);
		assertEquals("firstrun-pass@example.com " + null, video.getStringExtra("EMAIL") + " " + video.getStringExtra("PASSWORD"));
		// With matching signatures the same tile now carries the stored password.
		packages.getInternalMutablePackageInfo("uda.onsitevideo").signatures = new Signature[] {new Signature("01")};
		assertEquals("pw", tile(R.id.video).getStringExtra("PASSWORD"));
	}

	/** Clicks a launchpad tile and returns the intent that its thread fires. */
	private Intent tile(int id) throws InterruptedException {
		click(pad, id);
		// A one-element array lets the lambda store the intent it polls for.
		Intent[] fired = new Intent[1];
		// Each poll consumes whatever was started, so the wait ends on the first intent that the
		// tile's thread fires.
		Host.waitFor("the tile's intent", () -> (fired[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return fired[0];
	}

	@Test
	public void isEmailValidAcceptsOnlyWholeAddresses() {
		assertTrue(first_run.isEmailValid("ann.builder-1@site.example.com"));
		assertFalse(first_run.isEmailValid("ann@site"));
		assertFalse(first_run.isEmailValid("ann builder@site.com"));
		assertFalse(first_run.isEmailValid("@site.com"));
		// A seven-letter final part is rejected, so the check limits that part's length.
		assertFalse(first_run.isEmailValid("ann@site.toolong"));
	}
}
