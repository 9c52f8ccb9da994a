/*
 * Drives the app's settings page and launchpad drawer under Robolectric. Each test checks the
 * outcome on screen, in the app's own database and preferences, and in the accounts, events and
 * recorded calls of a ServiceStandIn. Most tests first call openSettings, which opens the calendar
 * for an email, views General in the first calendar picker, waits for the app's dialogs to close,
 * forgets any activities started so far and picks row 5 of the view picker. Clicks go through
 * click, which runs Host.idle after each one. Work that finishes later is awaited through
 * Host.waitFor, either directly or through settle and waitForToast. DeviceContacts gives the share
 * tests fixed rows as the device's contacts provider.
 */
package uda.onsitecalendars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.ServiceStandIn;

/** Issue 11: the settings page (child 3 of myVF, reached through the view picker's Settings) and the launchpad drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JUnit builds a new test instance for every test method, so ServiceStandIn.start() runs once
	 * per test, and each test reads its accounts, events and recorded calls back through this
	 * field.
	 */
	private final ServiceStandIn service = ServiceStandIn.start();

	/** The device's contacts (name, email) as ContactsContract's Email rows: display_name, data1 (address), data4 (its label). */
	public static class DeviceContacts extends ContentProvider {
		/**
		 * This is static because Robolectric.setupContentProvider creates the provider instance
		 * itself, so the rows can reach query only through the class.
		 */
		static String[][] rows;
		static void register(String[][] contacts) {
			rows = contacts;
			// rows is assigned before the provider is set up, so the first query already sees the
			// new contacts.
			Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		}
		public boolean onCreate() { return true; }
		/**
		 * Returns every row on each call, whatever uri, projection, selection or order is asked
		 * for. The third column is always null, and an empty rows array gives an empty cursor,
		 * which shareWithNoDeviceContactsSaysSo relies on.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME });
			for (String[] row : rows) c.addRow(new String[] { row[0], row[1], null });
			return c;
		}
		/**
		 * The remaining operations change nothing and report null or 0; query is the only one that
		 * supplies data.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void showsTheUserAndTheChosenDefaultCalendarGoesToNewEvents() throws Exception {
		signUp("default11@example.com");
		String tower = service.addProject("default11@example.com", "Tower");
		Radio_Group rg = openSettings("default11@example.com");
		// Before any choice is made, the page names General as the default calendar, right after
		// the logged-in line.
		assertTrue(Host.text(rg.findViewById(R.id.myVF)).startsWith("Logged in as default11@example.com\nDefault Calendar\nGeneral\n"));
		click(rg.findViewById(R.id.defaultCalendars));
		ListView list = latest().findViewById(R.id.calendarlistview);
		assertEquals("Calendars\nCustom Calendars\nGeneral\nProject Calendars\nTower\n", Host.text(latest().getWindow().getDecorView()));
		// Child 3 is the Tower row, which the next assertion confirms through defaultCalendarText;
		// General sits at child 1, the row openSettings ticks.
		click(list.getChildAt(3).findViewById(R.id.contactCheckBox));
		assertEquals("Tower", Host.text(rg.findViewById(R.id.defaultCalendarText)).trim());
		click(rg.findViewById(R.id.btnCreateNew));
		// The new-event form already shows Tower under Calendar before the event is named, so the
		// chosen default carries over.
		assertTrue(Host.text(latest().getWindow().getDecorView()).contains("Calendar\nTower\n"));
		((EditText) latest().findViewById(R.id.eventName)).setText("Site walk");
		click(latest().findViewById(R.id.createEventButton));
		// The save reaches the service later, so the test polls for an event that matches both the
		// name and the calendar id that addProject returned.
		Host.waitFor("the new event", () -> service.getEvents().stream().anyMatch(e -> e.get("NAME").equals("Site walk") && e.get("CALENDAR").equals(tower)));
	}

	@Test
	public void timeZoneIsReadFromTheServiceAndSetThere() throws Exception {
		signUp("zone11@example.com");
		// The offset is set on the service before the page opens, so the page can show it only by
		// reading it from there.
		service.call("SetUserTimezone", "email", "zone11@example.com", "newOffset", "-5", "setAutomatically", "false");
		Radio_Group rg = openSettings("zone11@example.com");
		// Polled because the page fills in the time zone after the read returns, not during
		// openSettings.
		Host.waitFor("the time zone", () -> Host.text(rg.findViewById(R.id.timeZone)).contains("(GMT -5) Eastern Time"));
		// In the time zone list, row 3 shows as (GMT -10) Hawaii and row 0 as Set Automatically,
		// as the assertions after each choice check.
		chooseTimeZone(rg, 3);
		assertEquals("Time Zone\n(GMT -10) Hawaii\n", Host.text(rg.findViewById(R.id.timeZone)));
		// Choosing a fixed zone sends offset -10 with AUTO false to the service. Choosing row 0
		// afterwards flips AUTO to true, and OFFSET is not checked then.
		assertEquals("-10", account("zone11@example.com").get("OFFSET"));
		assertEquals("false", account("zone11@example.com").get("AUTO"));
		chooseTimeZone(rg, 0);
		assertEquals("Time Zone\nSet Automatically\n", Host.text(rg.findViewById(R.id.timeZone)));
		assertEquals("true", account("zone11@example.com").get("AUTO"));
	}

	@Test
	public void syncBringsWhatChangedOnTheService() throws Exception {
		Radio_Group rg = openSettings("sync11@example.com");
		// Formats the date as month/day/four-digit year without leading zeros, the form the
		// service call below takes for startDate and endDate.
		String today = new SimpleDateFormat("M/d/yyyy").format(new Date());
		// The event is created on the service after the page has loaded, so it can reach the month
		// view only through the sync tap. Calendar G matches the General calendar that
		// openSettings chose to view.
		service.call("NewCalendarEvent", "email", "sync11@example.com", "name", "Pour concrete", "calendarID", "G", "isAllDay", "true", "startDate", today, "endDate", today);
		click(rg.findViewById(R.id.syncText));
		// Row 2 of the view picker is the month view, whose pager text is polled for the event.
		pickView(rg, 2);
		Host.waitFor("the synced event", () -> Host.text(rg.findViewById(R.id.monthViewPager)).contains("Pour concrete"));
	}

	@Test
	public void syncWithoutAConnectionOrOfflineSaysWhyNot() throws Exception {
		Radio_Group rg = openSettings("offline11@example.com");
		// With no active network, the first sync tap gets the connection message.
		shadowOf((ConnectivityManager) rg.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(rg.findViewById(R.id.syncText));
		assertEquals("Please check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
		// The network is still missing after the switch to offline mode, so the second message
		// shows that the offline check is reported ahead of the connection check.
		click(rg.findViewById(R.id.offline));
		click(rg.findViewById(R.id.syncText));
		assertEquals("Must be working online to sync.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logOutClearsTheUsersDataAndLoggingInAgainOpensTheCalendarWithTheLaunchpad() throws Exception {
		Radio_Group rg = openSettings("logout11@example.com");
		click(rg.findViewById(R.id.logoutText));
		assertTrue(rg.isFinishing());
		// The stored email is blanked to an empty string rather than removed; a missing key would
		// return the null default and fail this assertion.
		assertEquals("", rg.getSharedPreferences("DefaultSettings", 0).getString("EMAIL", null));
		// Counts sqlite_master rows with those table names, so 0 means all three tables are gone,
		// not just emptied.
		assertEquals(0, rows(rg, "SELECT name FROM sqlite_master WHERE name IN ('Events', 'Calendars', 'Contacts')"));
		// The login screen is the activity that logout started, and Host.openNext brings it up.
		LoginActivity login = (LoginActivity) Host.openNext();
		logIn(login, "logout11@example.com", "secret");
		// Logging in finishes in the background, so the test polls until an activity start is
		// queued before opening it.
		Host.waitFor("the calendar", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Radio_Group again = (Radio_Group) Host.openNext();
		assertEquals("Logged in as logout11@example.com", Host.text(again.findViewById(R.id.loggedInAsText)).trim());
		// After a fresh login, the calendar comes up with the launchpad drawer already open.
		assertTrue(((DrawerLayout) again.findViewById(R.id.drawerOuterLayout)).isDrawerOpen(again.findViewById(R.id.drawerInnerLayout)));
	}

	@Test
	public void logInWithAWrongPasswordShowsItsMessage() throws Exception {
		signUp("wrong11@example.com");
		LoginActivity login = (LoginActivity) Host.open(new Intent(app(), LoginActivity.class));
		Host.closePlainHttp();
		logIn(login, "wrong11@example.com", "guess");
		// The rejection is matched against the app's invalid_password_message string as the exact
		// latest toast.
		waitForToast(login.getString(R.string.invalid_password_message));
		Host.openPlainHttp();
		// Nothing was started after the failed login; otherwise started() would return the queued
		// intent.
		assertNull(started());
	}

	@Test
	public void shareWithAServiceContact() throws Exception {
		// signUp gives this account the name Fran Friend, the name waited for below.
		signUp("friend11@example.com");
		Radio_Group rg = openSettings("share11@example.com");
		// The service's contacts land in the app's Contacts table in the background, so the test
		// waits for the row before looking for the name in the share list.
		Host.waitFor("the contacts", () -> rows(rg, "SELECT * FROM Contacts WHERE CONTACT_NAME = 'Fran Friend'") == 1);
		// BUTTON_NEGATIVE chooses the service's contacts.
		share(rg, DialogInterface.BUTTON_NEGATIVE, "Fran Friend");
		Map<String, String> shared = last(service.getRecorded("ShareApp"));
		// A service contact is sent through ShareApp by account ID under contactSearch. A device
		// contact is sent through ShareApp_v2 by address under toEmail, as the next test shows.
		assertEquals("share11@example.com " + account("friend11@example.com").get("ID"), shared.get("email") + " " + shared.get("contactSearch"));
	}

	@Test
	public void shareWithADeviceContact() throws Exception {
		DeviceContacts.register(new String[][] { { "Ann Able", "ann@example.com" }, { "Bob Baker", "bob@example.com" } });
		Radio_Group rg = openSettings("device11@example.com");
		// The positive button takes the device list built from DeviceContacts; Bob is found by
		// name and shared by his address.
		share(rg, DialogInterface.BUTTON_POSITIVE, "Bob Baker");
		Map<String, String> shared = last(service.getRecorded("ShareApp_v2"));
		assertEquals("device11@example.com bob@example.com", shared.get("email") + " " + shared.get("toEmail"));
	}

	@Test
	public void shareWithNoDeviceContactsSaysSo() throws Exception {
		// An empty provider makes the positive button end in a toast instead of a contact list.
		DeviceContacts.register(new String[][] {});
		Radio_Group rg = openSettings("nocontacts11@example.com");
		click(rg.findViewById(R.id.sendToText));
		// Only the positive (device) button is pressed, so the service's list is not involved
		// here.
		click(((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("No device contacts found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactSupportSendsTheMessageAndThanks() throws Exception {
		Radio_Group rg = openSettings("support11@example.com");
		// Tapping opens a dialog whose text box has the same id, supportText, as this settings
		// row. The next line therefore looks the id up through latest() to reach the dialog's
		// EditText.
		click(rg.findViewById(R.id.supportText));
		((EditText) latest().findViewById(R.id.supportText)).setText("The week view is blank");
		click(latest().findViewById(R.id.send));
		waitForToast("Thank you for your feedback.");
		// The recorded message holds the text as a quoted MESSAGE field, so the test checks for
		// that pair rather than the whole body.
		assertTrue(last(service.getSupportMessages()).get("message").contains("\"MESSAGE\":\"The week view is blank\""));
	}

	@Test
	public void aboutAndRateOpenTheirPages() throws Exception {
		Radio_Group rg = openSettings("about11@example.com");
		click(rg.findViewById(R.id.rateText));
		// Rate starts its market intent right away, so the intent is read straight after the
		// click; About is polled for below because its start comes later.
		assertEquals("market://details?id=uda.onsitecalendars", started().getDataString());
		click(rg.findViewById(R.id.aboutText));
		Host.waitFor("the about page", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent about = started();
		// Action and address are joined into one string, so a failure shows both.
		assertEquals(Intent.ACTION_VIEW + " http://builddesk.example/", about.getAction() + " " + about.getDataString());
	}

	@Test
	public void theLaunchpadDrawerOpensAnInstalledAppOrItsStorePage() throws Exception {
		ComponentName video = new ComponentName("uda.onsitevideo", "uda.onsitevideo.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		ShadowPackageManager packages = shadowOf(app().getPackageManager());
		packages.addActivityIfNotPresent(video); // installed, with a launcher activity
		// The filter gives the video app a MAIN/LAUNCHER activity, the kind Android's
		// launch-intent lookup resolves. uda.onsitedialog gets no such registration, and the
		// drawer answers it with its store page.
		packages.addIntentFilterForActivity(video, launcher);
		Radio_Group rg = openSettings("drawer11@example.com");
		click(rg.findViewById(R.id.buttonLaunchpadDrawer));
		click(rg.findViewById(R.id.video));
		assertEquals(video, started().getComponent());
		click(rg.findViewById(R.id.dialog_download));
		assertEquals("market://details?id=uda.onsitedialog", started().getDataString());
	}

	private void signUp(String email) {
		// firstname is Fran only for emails starting with friend, which gives the Fran Friend
		// contact that the service share test looks for; every other account is Test Friend.
		service.call("UserSignUp", "firstname", email.startsWith("friend") ? "Fran" : "Test", "lastname", "Friend", "username", email, "password", "secret", "userAgent", "test");
	}

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so successive calls step through the
	 * started activities and give null once none remain.
	 */
	private static Intent started() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Opens the calendar, views General in the first-time calendar picker, then picks Settings in the view picker. */
	private Radio_Group openSettings(String email) throws Exception {
		Radio_Group rg = Host.openCalendar(email);
		// The picker opens once the calendar has loaded, so the test polls for a dialog that holds
		// viewCalendarButton instead of taking whichever dialog is latest.
		Host.waitFor("the calendar picker", () -> latest() != null && latest().findViewById(R.id.viewCalendarButton) != null);
		Dialog picker = latest();
		click(((ListView) picker.findViewById(R.id.calendarlistview)).getChildAt(1).findViewById(R.id.contactCheckBox));
		click(picker.findViewById(R.id.viewCalendarButton));
		// settle lets the calendar finish loading before the view picker is used.
		settle();
		// Drops the intents started while opening, so started() in a test sees only what that
		// test's own taps start.
		shadowOf(app()).clearNextStartedActivities();
		// Row 5 of the view picker is Settings; the assertion below fails early if the rows move.
		pickView(rg, 5);
		assertEquals("Settings", Host.text(rg.findViewById(R.id.currentView)).trim());
		return rg;
	}

	private static void pickView(Radio_Group rg, int row) {
		// The picker appears as Robolectric's latest popup window, and its content's children are
		// the rows, indexed from 0.
		click(rg.findViewById(R.id.currentView));
		click(((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(row));
	}

	/** Taps the time zone row and picks the row of the spinner's dialog; waits for the app to say it was set. */
	private void chooseTimeZone(Radio_Group rg, int row) throws Exception {
		click(rg.findViewById(R.id.timeZone));
		ListView list = ((AlertDialog) latest()).getListView();
		// Position and id are both passed as row, so the listener gets the row number whichever of
		// the two it reads.
		list.performItemClick(list.getChildAt(row), row, row);
		// Waits for the save's dialog to close before the toast is read.
		settle();
		assertEquals("Time Zone Set.", ShadowToast.getTextOfLatestToast());
	}

	/** Share, then BuildDesk (negative) or Device (positive) contacts, then the contact's row (after the hidden 0) of the spinner's dialog. */
	private void share(Radio_Group rg, int source, String name) throws Exception {
		click(rg.findViewById(R.id.sendToText));
		click(((AlertDialog) latest()).getButton(source));
		ListView list = ((AlertDialog) latest()).getListView();
		int row = 1;
		while (!Host.text(list.getAdapter().getView(row, null, list)).startsWith(name + "\n")) row++;
		// The click uses a view that the adapter builds for that position rather than a list
		// child, so rows not laid out as children can still be chosen.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		settle();
		// Both sources end with the same shared toast.
		assertEquals("OnSite Calendar shared.", ShadowToast.getTextOfLatestToast());
	}

	private static void logIn(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		click(login.findViewById(R.id.buttonLogin));
	}

	private static void click(android.view.View view) {
		view.performClick();
		// Every click in this class goes through here, so Host.idle runs before the next step
		// reads the screen.
		Host.idle();
	}

	/** Waits until the app's progress dialogs are gone: its background work is done. */
	private static void settle() throws InterruptedException {
		// Checks every dialog shown so far, not only progress dialogs, so any dialog left open
		// keeps the wait going.
		Host.waitFor("the app's dialogs to close", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	private static void waitForToast(String text) throws InterruptedException {
		// Only the latest toast counts, and an earlier toast with the same text already satisfies
		// the wait.
		Host.waitFor("\"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static int rows(Activity a, String query) {
		// Opens the app's database by its name through the activity, so the counts come from the
		// same file the app writes.
		try (Cursor c = a.openOrCreateDatabase("OnSite Calendars", 0, null).rawQuery(query, null)) {
			return c.getCount();
		}
	}

	private Map<String, String> account(String email) {
		// Scans every account for an exact email match. With no match it returns null, and the
		// caller's get then throws NullPointerException.
		for (Map<String, String> a : service.getAccounts()) if (a.get("EMAIL").equals(email)) return a;
		return null;
	}

	private static Map<String, String> last(List<Map<String, String>> l) {
		// An empty list makes get(-1) throw IndexOutOfBoundsException, so a call that was never
		// recorded fails the test here.
		return l.get(l.size() - 1);
	}

	@Test
	public void aTimeZoneAnsweredWhileTheSettingsPageShowsIsShown() throws Exception {
		signUp("latezone11@example.com");
		service.call("SetUserTimezone", "email", "latezone11@example.com", "newOffset", "-5", "setAutomatically", "false");
		Radio_Group rg;
		// The lock object is read from the system properties, and the calendar opens and Settings
		// is picked while it is held; the time zone is awaited only after release. If the property
		// is unset, get returns null and synchronized throws NullPointerException.
		synchronized (System.getProperties().get("standin.state")) { // the service answers once the settings page shows
			rg = Host.openCalendar("latezone11@example.com");
			// Settings is picked straight away here, without the calendar picker step that
			// openSettings goes through.
			pickView(rg, 5);
		}
		Host.waitFor("the time zone", () -> Host.text(rg.findViewById(R.id.timeZone)).contains("(GMT -5) Eastern Time"));
		// Position 8 is the spinner entry that the page shows as (GMT -5) Eastern Time, so the
		// selection follows the late answer as well as the label.
		assertEquals(8, ((android.widget.Spinner) rg.findViewById(R.id.timeZoneSpinner)).getSelectedItemPosition());
	}
}
