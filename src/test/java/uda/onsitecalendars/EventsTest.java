/*
 * Creates calendars and events through the app's screens against the service, then checks what the
 * service stored and what the month popup shows; other tests drive the NewEvent and DateTimePicker
 * dialogs in a bare activity. Shared steps: openViewing opens the calendar and ticks one calendar,
 * setTime and click drive the picker, openCell taps an event and returns the popup's text, dialog
 * waits for a dialog by its text, and tick finds a list row by name. Accounts are named from the
 * first and last name in lower case and looked up by email.
 */
package uda.onsitecalendars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

/** Issue 9: new calendar, new, edit, delete and read-only events, and DateTimePicker. A phone tall enough to show
 *  the whole month grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h823dp")
public class EventsTest {
	private final ServiceStandIn service = ServiceStandIn.start();
	private final LocalDate today = LocalDate.now();

	@Test
	public void newCalendarWithContactsAppearsInThePicker() throws Exception {
		String ann = account("Ann", "Calnine"), rob = account("Rob", "Calnine");
		Radio_Group rg = Host.openCalendar("newcalendar9@example.com");
		Dialog picker = dialog("View Calendars");
		picker.findViewById(R.id.newCalendar).performClick();
		Activity nc = Host.openNext();
		// Creating with no name is refused with a toast, and the activity stays open.
		nc.findViewById(R.id.createCalendarButton).performClick();
		assertEquals("Calendar must have a name", ShadowToast.getTextOfLatestToast());
		((EditText) nc.findViewById(R.id.calendarName)).setText("Crane plan");
		nc.findViewById(R.id.assignedResources).performClick();
		tick(dialog("Assigned Contacts"), R.id.contactListView, "Ann Calnine");
		nc.findViewById(R.id.relatedResources).performClick();
		tick(dialog("Related Contacts"), R.id.contactListView, "Rob Calnine");
		// Only Ann is assigned, since Rob went to related, so the assigned count is 1.
		assertEquals("1", ((TextView) nc.findViewById(R.id.numassignedresources)).getText().toString());
		nc.findViewById(R.id.createCalendarButton).performClick();
		// The activity finishes on success; returnResult then hands its result to the calendar
		// screen, after which a dialog must show Crane plan.
		Host.waitFor("NewCalendar to finish", nc::isFinishing);
		Host.returnResult(nc, rg);
		dialog("Crane plan");
		// Both contacts, the assigned one and the related one, see the calendar in their own
		// calendar lists.
		for (String member : new String[] { ann, rob })
			assertTrue(service.call("GetCalendars_v2", "email", member).contains("\"NAME\": \"Crane plan\""));
	}

	@Test
	public void newEventIsSavedAndShownWithItsTimes() throws Exception {
		String dana = account("Dana", "Eventnine"), me = account("Test", "Newevent");
		// \\D strips every non-digit from the reply, leaving the new id, which gains L- as a
		// custom calendar does.
		String roofing = "L-" + service.call("NewCalendar", "email", me, "name", "Roofing", "isPrivate", "false",
				"assignedResources", "", "relatedResources", "").replaceAll("\\D", "");
		Radio_Group rg = openViewing(me, "Roofing");
		rg.findViewById(R.id.btnCreateNew).performClick();
		Dialog ne = ShadowDialog.getLatestDialog();
		((EditText) ne.findViewById(R.id.eventName)).setText("Roof inspection");
		ne.findViewById(R.id.selectedCalendar).performClick();
		tick(ShadowDialog.getLatestDialog(), R.id.calendarlistview, "Roofing");
		assertEquals("Roofing", text(ne, R.id.assignedcalendar));
		// Slider steps are 15 minutes: 58 gives 14:30, that is 870 minutes, and 62 gives 15:30,
		// that is 930, both on the 20th.
		setTime(ne, R.id.starts, 20, 58);
		setTime(ne, R.id.ends, 20, 62);
		// Toggles privacy on, which is saved as True.
		ne.findViewById(R.id.privateEvent).performClick();
		ne.findViewById(R.id.assignedResources).performClick();
		tick(dialog("Assigned Contacts"), R.id.contactListView, "Dana Eventnine");
		ne.findViewById(R.id.createEventButton).performClick();
		Host.waitFor("the event to be saved", () -> !ne.isShowing());

		Map<String, String> saved = event("Roof inspection");
		String day = today.getMonthValue() + "/20/" + today.getYear();
		// The saved month and year come from today, because setTime only rolled the day.
		assertEquals(day + " " + day + " 870 930 " + roofing, saved.get("START_DATE") + " " + saved.get("END_DATE") + " "
				+ saved.get("START_TIME") + " " + saved.get("END_TIME") + " " + saved.get("CALENDAR"));
		// ASSIGNED wraps the ids in commas, ,id, for a single contact.
		assertEquals("True ," + id(dana) + ",", saved.get("IS_PRIVATE") + " " + saved.get("ASSIGNED"));
		// The row reads Edit because the user made this event; the read-only test below shows
		// View.
		assertEquals("Roof inspection\n2:30 PM to 3:30 PM\nRoofing\nEdit\n", openCell(rg, "Roof inspection"));
	}

	@Test
	public void editedSampleEventIsSavedAndShown() throws Exception {
		String me = account("Test", "Editnine");
		// D is the sample calendar, listed in the picker as Sample.
		addEvent(me, "Pour slab", "D", "");
		Radio_Group rg = openViewing(me, "Sample");
		openCell(rg, "Pour slab");
		clickRow();
		Dialog edit = dialog("Edit Event");
		assertEquals("Pour slab", text(edit, R.id.eventName));
		assertEquals("Sample", text(edit, R.id.assignedcalendar));
		// addEvent puts events at 9:00 to 10:00 AM, so the start text ends with the year and 9:00
		// AM.
		assertTrue(text(edit, R.id.startstext).endsWith(today.getYear() + " 9:00 AM"));
		((EditText) edit.findViewById(R.id.eventName)).setText("Pour footings");
		// Toggles all day on, so the saved event must read True and the popup must show All Day.
		edit.findViewById(R.id.allDayEvent).performClick();
		edit.findViewById(R.id.saveEdits).performClick();
		Host.waitFor("the edit to be saved", () -> !edit.isShowing());

		Map<String, String> saved = event("Pour footings");
		assertEquals("D True", saved.get("CALENDAR") + " " + saved.get("IS_ALLDAY"));
		assertEquals("Pour footings\nAll Day\nSample\nEdit\n", openCell(rg, "Pour footings"));
	}

	@Test
	public void deletedEventLeavesServiceAndViews() throws Exception {
		String me = account("Test", "Deletenine");
		addEvent(me, "Skip hire", "G", "");
		Radio_Group rg = openViewing(me, "General");
		openCell(rg, "Skip hire");
		clickRow();
		dialog("Edit Event").findViewById(R.id.deleteEventButton).performClick();
		dialog("Are you sure").findViewById(R.id.delete).performClick();
		// The whole window is searched, so the event must be gone from every visible cell and
		// popup.
		Host.waitFor("the event to leave the month", () -> find(rg.getWindow().getDecorView(), "Skip hire") == null);
		assertNull(event("Skip hire"));
	}

	@Test
	public void readOnlySharedEventOpensInViewEventDialog() throws Exception {
		String owner = account("Olga", "Ownernine"), me = account("Rita", "Readernine");
		String tower = service.addProject(owner, "Tower nine");
		service.addMember(tower, me);
		// The owner creates the event and assigns the reader, who sees it through the shared
		// project.
		addEvent(owner, "Crane lift", tower, id(me));
		Radio_Group rg = openViewing(me, "Tower nine");
		// View here leads to the read-only dialog below instead of Edit Event.
		assertEquals("Crane lift\n9:00 AM to 10:00 AM\nTower nine\nView\n", openCell(rg, "Crane lift"));
		clickRow();
		// Back to Calendar is text in the read-only dialog and tells it apart from the edit
		// dialog.
		Dialog view = dialog("Back to Calendar");
		String date = today.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US));
		// In this dialog numassignedresources holds the assigned names, not a count.
		assertEquals("Crane lift Tower nine Rita Readernine", text(view, R.id.eventName) + " " + text(view, R.id.assignedcalendar) + " " + text(view, R.id.numassignedresources));
		assertEquals(date + " 9:00 AM - " + date + " 10:00 AM", text(view, R.id.startstext) + " - " + text(view, R.id.endstext));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void newEventRefusesNoNameAndAStartAfterItsEnd() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Opened straight from NewEvent in a bare activity, at the current time.
		NewEvent.newEvent(a, Calendar.getInstance().getTimeInMillis());
		Dialog ne = ShadowDialog.getLatestDialog();
		ne.findViewById(R.id.createEventButton).performClick();
		assertEquals("Event must have a name", ShadowToast.getTextOfLatestToast());
		((EditText) ne.findViewById(R.id.eventName)).setText("Backwards");
		// Start at 14:30 and end at 14:00 on the 20th, from slider steps 58 and 56.
		setTime(ne, R.id.starts, 20, 58);
		setTime(ne, R.id.ends, 20, 56);
		ne.findViewById(R.id.createEventButton).performClick();
		assertEquals("Error: Event start time is after end time.", ShadowToast.getTextOfLatestToast());
		// A refused save leaves the dialog open.
		assertTrue(ne.isShowing());
	}

	@Test
	public void pickerRollsMonthsAndDaysAndKeepsYearsInRange() throws Exception {
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		c.set(Calendar.MONTH, Calendar.DECEMBER);
		c.set(Calendar.DAY_OF_MONTH, 31);
		new DateTimePicker(Robolectric.buildActivity(Activity.class).setup().get(), c).showDialog();
		Dialog p = ShadowDialog.getLatestDialog();
		// Month up from December wraps to January in the same year; the day is still 31 and then
		// wraps up to 1.
		click(p, R.id.monthpickup, 1);
		assertEquals("Jan 1 " + y, click(p, R.id.daypickup, 1));
		// Seven months down from January reach June, and day down from 1 wraps to June's last day,
		// the 30th.
		click(p, R.id.monthpickdown, 7);
		assertEquals("Jun 30 " + y, click(p, R.id.daypickdown, 1));
		assertEquals("Jun 1 " + y, click(p, R.id.daypickup, 1));
		// Four months down reach February, and day down from 1 wraps to the 29th in a leap year or
		// the 28th otherwise.
		click(p, R.id.monthpickdown, 4);
		assertEquals("Feb " + (y % 4 == 0 ? 29 : 28) + " " + y, click(p, R.id.daypickdown, 1));
		// Twenty clicks stop at six years ahead and at five years back, and a 29th falls to the
		// 28th in a year without one.
		assertEquals("Feb 28 " + (y + 6), click(p, R.id.yearpickup, 20));
		assertEquals("Feb 28 " + (y - 5), click(p, R.id.yearpickdown, 20));
	}

	@Test
	public void timeSliderSetsTheTimeAndCancelKeepsTheOldOne() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		NewEvent.newEvent(a, new GregorianCalendar(2026, Calendar.MAY, 4, 9, 0).getTimeInMillis());
		Dialog ne = ShadowDialog.getLatestDialog();
		ne.findViewById(R.id.starts).performClick();
		Dialog p = ShadowDialog.getLatestDialog();
		SeekBar slider = (SeekBar) p.findViewById(R.id.timeslider);
		// Each slider step is 15 minutes, so 0 is midnight and 95 is 23:45.
		slider.setProgress(0);
		assertEquals("12:00 AM", text(p, R.id.slidertime));
		slider.setProgress(95);
		assertEquals("11:45 PM", text(p, R.id.slidertime));
		// Cancel leaves the start at the dialog's original 9:00 AM.
		p.findViewById(R.id.cancelButton).performClick();
		Host.idle();
		assertEquals("May 4, 2026 9:00 AM", text(ne, R.id.startstext));
		// 51 steps is 765 minutes, 12:45 PM, on the 4th that it already shows.
		setTime(ne, R.id.starts, 4, 51);
		assertEquals("May 4, 2026 12:45 PM", text(ne, R.id.startstext));
	}

	@Test
	public void newEventKeepsTicksWhenRowsAreRedrawnAndIsSavedWithoutItsDefaultCalendarStored() throws Exception {
		String ann = account("Ann", "Redrawnine"), me = account("Test", "Nocalnine");
		Radio_Group rg = openViewing(me, "General");
		SQLiteDatabase db = rg.openOrCreateDatabase("OnSite Calendars", 0, null);
		// Removes the default General calendar from local storage, yet the save below must still
		// go to G.
		db.execSQL("DELETE FROM Calendars WHERE CALENDAR_ID = 'G'");
		db.close();
		rg.findViewById(R.id.btnCreateNew).performClick();
		Dialog ne = ShadowDialog.getLatestDialog();
		((EditText) ne.findViewById(R.id.eventName)).setText("Scaffold check");
		ne.findViewById(R.id.assignedResources).performClick();
		Dialog contacts = dialog("Assigned Contacts");
		ListView list = contacts.findViewById(R.id.contactListView);
		int p = 0;
		while (!((ItemContact) list.getItemAtPosition(p)).getName().equals("Ann Redrawnine")) p++;
		// Binding the row for position p, ticking it, then rebinding the same view tests whether
		// the tick survives recycling rather than living only in the view.
		View row = list.getAdapter().getView(p, null, list);
		row.findViewById(R.id.contactCheckBox).performClick();
		assertTrue(((CheckBox) list.getAdapter().getView(p, row, list).findViewById(R.id.contactCheckBox)).isChecked());
		contacts.findViewById(R.id.contactOkay).performClick();
		// Clears earlier toasts so the wait below sees only the save's answer.
		ShadowToast.reset();
		ne.findViewById(R.id.createEventButton).performClick();
		Host.waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Event Changes Saved", ShadowToast.getTextOfLatestToast());
		assertFalse(ne.isShowing());
		assertEquals("G ," + id(ann) + ",", event("Scaffold check").get("CALENDAR") + " " + event("Scaffold check").get("ASSIGNED"));
	}

	@Test
	public void pickerRoundsMinutesUpIntoTheHourAndKeepsTheDayInAShorterMonth() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// 10:55 rounds up to the next quarter hour, 11:00 AM.
		new DateTimePicker(a, new GregorianCalendar(2026, Calendar.MAY, 4, 10, 55)).showDialog();
		assertEquals("11:00 AM", text(ShadowDialog.getLatestDialog(), R.id.slidertime));
		NewEvent.newEvent(a, new GregorianCalendar(2026, Calendar.JANUARY, 31, 9, 0).getTimeInMillis());
		Dialog ne = ShadowDialog.getLatestDialog();
		ne.findViewById(R.id.starts).performClick();
		Dialog p = ShadowDialog.getLatestDialog();
		// January 31 moved into February becomes the 28th in 2026, which has no 29th.
		click(p, R.id.monthpickup, 1);
		p.findViewById(R.id.setTimeButton).performClick();
		Host.idle();
		assertEquals("Feb 28, 2026 9:00 AM", text(ne, R.id.startstext));
	}

	// ---- steps ----

	/** Opens the calendar, and in the first picker ticks the calendar to view. */
	private Radio_Group openViewing(String email, String calendar) throws Exception {
		Radio_Group rg = Host.openCalendar(email);
		Dialog picker = dialog("View Calendars");
		tick(picker, R.id.calendarlistview, calendar);
		picker.findViewById(R.id.viewCalendarButton).performClick();
		return rg;
	}

	/** Opens DateTimePicker from the NewEvent row, rolls the day to the given one, slides the time, and sets it. */
	private static void setTime(Dialog event, int row, int day, int slider) {
		// Rolls the day up until it reads the target, wrapping at the month's end, so it reaches
		// any day the month has.
		event.findViewById(row).performClick();
		Dialog p = ShadowDialog.getLatestDialog();
		while (!text(p, R.id.daypicktext).equals("" + day)) p.findViewById(R.id.daypickup).performClick();
		((SeekBar) p.findViewById(R.id.timeslider)).setProgress(slider);
		p.findViewById(R.id.setTimeButton).performClick();
		Host.idle();
	}

	/** Clicks a DateTimePicker button some times; returns the date it then shows. */
	private static String click(Dialog p, int button, int times) {
		// Returns the month abbreviation, day and year separated by spaces, such as Jun 30
		// followed by the year.
		for (int i = 0; i < times; i++) p.findViewById(button).performClick();
		return text(p, R.id.monthpicktext) + " " + text(p, R.id.daypicktext) + " " + text(p, R.id.yearpicktext);
	}

	/** Waits for the month view to show the event, taps its cell and returns the text of the popup's rows. */
	private static String openCell(Activity a, String name) throws InterruptedException {
		// find() matches the exact text and skips hidden views, so the wait ends once the event's
		// label is visible in the month.
		Host.waitFor(name + " in the month", () -> find(a.getWindow().getDecorView(), name) != null);
		find(a.getWindow().getDecorView(), name).performClick();
		Host.idle();
		return Host.text(popup());
	}

	/**
	 * Taps the first popup row, which opens the dialog for that event.
	 */
	private static void clickRow() {
		((ViewGroup) popup()).getChildAt(0).performClick();
		Host.idle();
	}

	private static View popup() { return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(); }

	/** Waits for a shown dialog whose text holds the given text. */
	private static Dialog dialog(String text) throws InterruptedException {
		// A one-slot array lets the lambda record its match.
		Dialog[] found = new Dialog[1];
		Host.waitFor("a dialog with " + text, () -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// Searches newest first, so a dialog stacked on top wins over one beneath it with the
			// same text.
			for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--)
				if (shown.get(i).isShowing() && Host.text(shown.get(i).getWindow().getDecorView()).contains(text)) found[0] = shown.get(i);
			return found[0] != null;
		});
		return found[0];
	}

	/** Clicks the check box of the list row that shows the name, and for a contact list the dialog's OK. */
	private static void tick(Dialog d, int list, String name) {
		ListView l = (ListView) d.findViewById(list);
		for (int p = 0; p < l.getCount(); p++) {
			// Scrolls each position into view first, since only drawn rows exist as children; the
			// child index is the position minus the first visible one.
			l.setSelection(p);
			Host.idle();
			View row = l.getChildAt(p - l.getFirstVisiblePosition());
			if (((TextView) row.findViewById(R.id.contactNameText)).getText().toString().trim().equals(name)) {
				row.findViewById(R.id.contactCheckBox).performClick();
				// Contact lists need OK to apply the tick, while calendar pickers have no such
				// button.
				if (d.findViewById(R.id.contactOkay) != null) d.findViewById(R.id.contactOkay).performClick();
				Host.idle();
				return;
			}
		}
		fail("no row " + name);
	}

	private static View find(View v, String text) {
		// Hidden subtrees are skipped entirely, so text in a view that is not visible is never
		// found; the search is depth first.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	private static String text(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

	// ---- the service's side ----

	private String account(String first, String last) {
		String email = (first + "." + last + "@example.com").toLowerCase();
		service.call("UserSignUp", "firstname", first, "lastname", last, "username", email, "password", "secret", "userAgent", "test");
		return email;
	}

	private String id(String email) {
		// Returns null when no account has the email.
		for (Map<String, String> a : service.getAccounts()) if (a.get("EMAIL").equals(email)) return a.get("ID");
		return null;
	}

	/** Adds today's 9 to 10 AM event, made by the given account. */
	private void addEvent(String email, String name, String calendar, String assigned) {
		// m/d/yyyy without padding, as events are sent to the service; 540 to 600 is 9:00 to 10:00
		// AM.
		String day = today.getMonthValue() + "/" + today.getDayOfMonth() + "/" + today.getYear();
		service.call("NewCalendarEvent", "email", email, "name", name, "calendarID", calendar, "isAllDay", "false", "startDate", day,
				"endDate", day, "startTime", "540", "endTime", "600", "description", "", "isPrivate", "false",
				"assignedResources", assigned, "relatedResources", "");
	}

	private Map<String, String> event(String name) {
		// The first event with exactly that name, or null when there is none, as the delete test
		// checks.
		for (Map<String, String> e : service.getEvents()) if (e.get("NAME").equals(name)) return e;
		return null;
	}
}
