/*
 * Checks the calendar's offline handling: while offline mode is on, or no network is active, new
 * and edited events are stored in the FailedUploads table of the app's database and shown locally,
 * and turning offline off or tapping sync sends them to the service. Each test opens the calendar
 * through Host.openCalendar, which also creates the account, then ticks the General calendar in
 * the picker dialog. Assertions compare three views of the same data: the service's events
 * filtered by the account's ID, the queued service names read straight from SQLite, and the
 * TextViews visible in the month view.
 */
package uda.onsitecalendars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own reference from
	 * ServiceStandIn.start.
	 */
	private final ServiceStandIn service = ServiceStandIn.start();
	/**
	 * Set by openAndViewGeneral at the start of each test.
	 */
	private Radio_Group rg;

	@Test
	public void newAndEditedEventsWaitOfflineAndAreSentBackOnline() throws Exception {
		String email = "offline-job@example.com";
		service.call("UserSignUp", "firstname", "Test", "lastname", "User", "username", email, "password", "secret", "userAgent", "test");
		Calendar now = Calendar.getInstance();
		// Calendar months start at 0, hence the plus one; the numbers carry no leading zeros,
		// month first.
		String today = (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH) + "/" + now.get(Calendar.YEAR);
		// The event is made on the service before the calendar opens, so it arrives through the
		// normal download.
		service.call("NewCalendarEvent", "email", email, "name", "Site visit", "calendarID", "G", "isAllDay", "true",
				"startDate", today, "endDate", today, "startTime", "0", "endTime", "0");
		openAndViewGeneral(email);
		Host.waitFor("the event shown", () -> shown("Site visit"));

		rg.findViewById(R.id.offline).performClick();
		assertTrue(rg.findViewById(R.id.offlineCheck).isSelected());
		newEvent("Offline meeting");
		Host.waitFor("the new event shown", () -> shown("Offline meeting"));
		edit("Site visit").setText("Site walk");
		ShadowDialog.getLatestDialog().findViewById(R.id.saveEdits).performClick();
		Host.waitFor("the edit shown", () -> shown("Site walk"));
		// Two entries in queue order: the create for the new event, then the update for the event
		// that came from the service.
		assertEquals("[NewCalendarEvent, UpdateCalendarEvent]", queued().toString());
		assertTrue(rg.getSharedPreferences("DefaultSettings", 0).getBoolean("failedUploads", false));
		// While offline, the service still holds only the original name.
		assertEquals("[Site visit]", names(email));

		rg.findViewById(R.id.offline).performClick();
		assertFalse(rg.findViewById(R.id.offlineCheck).isSelected());
		// Turning offline off sends the queue; the service then lists the edited event first and
		// the new one after it.
		Host.waitFor("the queue sent", () -> queued().isEmpty() && names(email).equals("[Site walk, Offline meeting]"));
		assertFalse(rg.getSharedPreferences("DefaultSettings", 0).getBoolean("failedUploads", true));
		Host.waitFor("both shown", () -> shown("Site walk") && shown("Offline meeting"));
	}

	@Test
	public void withNoNetworkTheQueuedPropertiesReachTheServiceAsTyped() throws Exception {
		String email = "offline-nonet@example.com";
		service.call("UserSignUp", "firstname", "Offline", "lastname", "Helper", "username", "offline-helper@example.com", "password", "x", "userAgent", "test");
		openAndViewGeneral(email);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The old network is kept to restore later; with none active the event is queued even
		// though offline mode is off.
		shadowOf(cm).setActiveNetworkInfo(null);

		rg.findViewById(R.id.btnCreateNew).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.eventName)).setText("C++ review");
		((EditText) d.findViewById(R.id.eventDescription)).setText("Bring 2+ boards, call +1 555 0100");
		d.findViewById(R.id.assignedResources).performClick();
		Dialog contacts = ShadowDialog.getLatestDialog();
		ListView list = contacts.findViewById(R.id.contactListView);
		for (int i = 0; i < list.getCount(); i++)
			if (((ItemContact) list.getItemAtPosition(i)).getName().equals("Offline Helper"))
				list.getAdapter().getView(i, null, list).findViewById(R.id.contactCheckBox).performClick();
		contacts.findViewById(R.id.contactOkay).performClick();
		d.findViewById(R.id.createEventButton).performClick();
		// The dialog closes once the event is stored, here in the queue.
		Host.waitFor("the event queued", () -> !d.isShowing());
		assertEquals("[NewCalendarEvent]", queued().toString());
		Host.waitFor("the event shown", () -> shown("C++ review"));

		shadowOf(cm).setActiveNetworkInfo(network);
		// Tapping sync, rather than toggling offline, sends the queue.
		rg.findViewById(R.id.syncText).performClick();
		Host.waitFor("the queue sent", () -> queued().isEmpty() && !names(email).equals("[]"));
		assertEquals("[C++ review]", names(email));
		// The last event the service holds is the one just sent.
		Map<String, String> sent = service.getEvents().get(service.getEvents().size() - 1);
		assertEquals("Bring 2+ boards, call +1 555 0100", sent.get("DESCRIPTION"));
		// Assigned contacts are stored as comma-wrapped IDs, e.g. a helper with ID 4 gives ",4,";
		// with nobody related the field is a lone comma.
		assertEquals("," + account("offline-helper@example.com").get("ID") + ",", sent.get("ASSIGNED"));
		assertEquals(",", sent.get("RELATED"));
	}

	@Test
	public void anEventMadeAndEditedOfflineIsSentOnceWithTheEdit() throws Exception {
		String email = "offline-twice@example.com";
		openAndViewGeneral(email);
		rg.findViewById(R.id.offline).performClick();
		newEvent("Draft");
		Host.waitFor("the new event shown", () -> shown("Draft"));
		edit("Draft").setText("Final");
		ShadowDialog.getLatestDialog().findViewById(R.id.saveEdits).performClick();
		Host.waitFor("the edit shown", () -> shown("Final"));
		// The edit of an event still queued changes the pending create instead of adding an
		// update, so one send carries the final name.
		assertEquals("[NewCalendarEvent]", queued().toString());

		rg.findViewById(R.id.offline).performClick();
		Host.waitFor("the queue sent", () -> queued().isEmpty() && names(email).equals("[Final]"));
	}

	@Test
	public void deletingAndMakingACalendarAreUnavailableOffline() throws Exception {
		openAndViewGeneral("offline-nodelete@example.com");
		rg.findViewById(R.id.offline).performClick();
		newEvent("Keep");
		Host.waitFor("the new event shown", () -> shown("Keep"));
		edit("Keep");
		// Delete is refused while offline, with only a toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteEventButton).performClick();
		Host.idle();
		assertEquals("Feature unavailable offline", ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().dismiss();

		rg.findViewById(R.id.currentView).performClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(3).performClick();
		Host.idle();
		// Reset so the toast checked below can only come from this click.
		ShadowToast.reset();
		ShadowDialog.getLatestDialog().findViewById(R.id.newCalendar).performClick();
		Host.idle();
		assertEquals("Feature unavailable offline", ShadowToast.getTextOfLatestToast());
		// No calendar screen is started, and the queue below gains no entry.
		assertNull(shadowOf(rg).getNextStartedActivity());
		assertEquals("[NewCalendarEvent]", queued().toString());
	}

	@Test
	public void aQueuedEventThatCannotBeSentWaitsForTheNextSync() throws Exception {
		String email = "offline-retry@example.com";
		openAndViewGeneral(email);
		rg.findViewById(R.id.offline).performClick();
		newEvent("Pour slab");
		Host.closePlainHttp(); // the service can't be reached
		rg.findViewById(R.id.offline).performClick();
		// Turning offline off triggers a sync; the toast shows it failed while the service was
		// unreachable.
		Host.waitFor("the sync tried", () -> ShadowToast.showedToast("Connection refused in getEvents"));
		Host.openPlainHttp();
		// The failed send leaves the entry queued and the event still shown.
		assertEquals("[NewCalendarEvent]", queued().toString());
		assertTrue(shown("Pour slab"));
		rg.findViewById(R.id.syncText).performClick();
		Host.waitFor("the queue sent", () -> queued().isEmpty() && names(email).equals("[Pour slab]"));
	}

	private void openAndViewGeneral(String email) throws Exception {
		rg = Host.openCalendar(email);
		// The picker dialog opens once the calendar has loaded.
		Host.waitFor("the calendar picker", () -> ShadowDialog.getLatestDialog() != null);
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup list = picker.findViewById(R.id.calendarlistview);
		for (int i = 0; i < list.getChildCount(); i++)
			if (Host.text(list.getChildAt(i)).equals("General\n")) list.getChildAt(i).findViewById(R.id.contactCheckBox).performClick();
		picker.findViewById(R.id.viewCalendarButton).performClick();
		Host.idle();
	}

	private void newEvent(String name) throws Exception {
		rg.findViewById(R.id.btnCreateNew).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.eventName)).setText(name);
		d.findViewById(R.id.createEventButton).performClick();
		// The create dialog closes once the event is saved.
		Host.waitFor("the new event saved", () -> !d.isShowing());
	}

	/** Taps the event in the month view and opens it for editing; returns its name field. */
	private EditText edit(String name) {
		// The event's TextView in the month view is tapped; the first entry of the popup it opens
		// is edit.
		find(rg.findViewById(R.id.myVF), name).performClick();
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.getChildAt(0).performClick();
		Host.idle();
		return ShadowDialog.getLatestDialog().findViewById(R.id.eventName);
	}

	private boolean shown(String name) {
		return find(rg.findViewById(R.id.myVF), name) != null;
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		// Matches the whole trimmed text, so "Site visit" does not match "Site visit 2".
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				// Depth-first, returning the first visible match.
				if (f != null) return f;
			}
		return null;
	}

	/** The names of the account's events that the service holds. */
	private String names(String email) {
		List<String> l = new ArrayList<String>();
		// Events are matched by CREATOR against the account's ID and kept in the service's order.
		for (Map<String, String> e : service.getEvents()) if (e.get("CREATOR").equals(account(email).get("ID"))) l.add(e.get("NAME"));
		return l.toString();
	}

	private Map<String, String> account(String email) {
		for (Map<String, String> a : service.getAccounts()) if (a.get("EMAIL").equals(email)) return a;
		// Null when no account has that email.
		return null;
	}

	private List<String> queued() {
		List<String> l = new ArrayList<String>();
		// The name must match the app's database, or an empty one would be created here.
		SQLiteDatabase db = rg.openOrCreateDatabase("OnSite Calendars", 0, null);
		// Ordered by ID, so the list reads in the order the assertions expect the entries to be
		// sent.
		Cursor c = db.rawQuery("SELECT SERVICE FROM FailedUploads ORDER BY ID", null);
		while (c.moveToNext()) l.add(c.getString(0));
		c.close();
		db.close();
		return l;
	}
}
