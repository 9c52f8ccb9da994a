/*
 * Drives the calendar screen end to end against the service. open() signs up two accounts, shares
 * a project and a schedule, posts events, opens the calendar as the first account and waits for
 * the calendar picker, keeping the activity in rg. Each test then ticks calendars with choose(),
 * switches views through pick() or the pagers, and checks what the screen, the popups, the dialogs
 * and the app's own database show. Helpers find the pager page in view, a grid cell by its day
 * number or a list row by its first text, and read the database as comma-ended rows. open() must
 * run before any helper that reads rg.
 */
package uda.onsitecalendars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.ServiceStandIn;

/** Issue 8: the calendar after logging in (phone size): sync on opening, choosing calendars, month, week and day views,
 *  the view picker and back, and an event's cell listing its events. */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewsTest {
	/**
	 * JUnit builds a new instance for each test, so start() runs once per test.
	 */
	private final ServiceStandIn service = ServiceStandIn.start();
	/**
	 * next is the first day of the following month; open() starts Pour at next.plusDays(1), the
	 * 2nd, and puts A1 to D4 on next.plusDays(5), the 6th.
	 */
	private final LocalDate today = LocalDate.now(), next = today.withDayOfMonth(1).plusMonths(1);
	private String project, schedule;
	/**
	 * Set by open(); every screen helper below reads through it, so open() has to come first.
	 */
	private Radio_Group rg;

	/** Two accounts sharing the project Tower and its schedule Level 2; today's Standup (9:00 to 10:00) and Site visit (all day) in General;
	 *  next month Pour (2nd to 4th) and A1..D4 (6th, 10:00 to 11:00) in Tower, made by the other account. */
	private Dialog open(String name) throws Exception {
		// The other account, name-boss, owns the project, and the test account only joins it.
		String email = name + "@example.com", other = name + "-boss@example.com";
		// The boss's last name is the test's name, so open("sync") makes the contact Boss sync
		// that is checked later.
		service.call("UserSignUp", "firstname", "Boss", "lastname", name, "username", other, "password", "p", "userAgent", "t");
		service.call("UserSignUp", "firstname", "Test", "lastname", "User", "username", email, "password", "secret", "userAgent", "t");
		project = service.addProject(other, "Tower");
		service.addMember(project, email);
		schedule = service.addSchedule(project, "Level 2");
		// Times are minutes after midnight, so 540 and 600 are 9:00 and 10:00; empty times make an
		// all-day event.
		event(email, "G", "Standup", today, today, "540", "600");
		event(email, "G", "Site visit", today, today, "", "");
		// 480 to 960 is 8:00 AM to 4:00 PM over the 2nd to the 4th, the span the month popup
		// shows.
		event(other, project, "Pour", next.plusDays(1), next.plusDays(3), "480", "960");
		// Four events in one hour on the 6th give the month cell its 1 more and the day view's 10
		// AM row its 4 Events.
		for (String n : new String[] { "A1", "B2", "C3", "D4" }) event(other, project, n, next.plusDays(5), next.plusDays(5), "600", "660");
		rg = Host.openCalendar(email);
		// Polls for the picker instead of reading it straight away, because it appears only once
		// opening has done its work.
		Host.waitFor("the calendar picker", () -> picker() != null);
		return picker();
	}

	private void event(String email, String calendar, String name, LocalDate from, LocalDate to, String start, String end) {
		// isAllDay is true exactly when start is empty, and then both times go as 0; dates go as
		// m/d/yyyy through mdy().
		String r = service.call("NewCalendarEvent", "email", email, "name", name, "calendarID", calendar, "isAllDay", String.valueOf(start.isEmpty()),
				"startDate", mdy(from), "endDate", mdy(to), "startTime", start.isEmpty() ? "0" : start, "endTime", end.isEmpty() ? "0" : end,
				"description", "", "isPrivate", "false", "assignedResources", "", "relatedResources", "");
		// The response doubles as the failure message, so a refused event stops setup and shows
		// the service's reply.
		assertTrue(r, r.contains("SUCCESS"));
	}

	/** Ticks or unticks the named calendars in the picker and presses View Calendars; waits until the month shows the text. */
	private void choose(Dialog picker, String shows, String... names) throws Exception {
		ListView list = picker.findViewById(R.id.calendarlistview);
		// performClick toggles the box, so naming a ticked calendar unticks it; the second choose
		// of the choosing test relies on this to drop Tower.
		for (String name : names) row(list, name).findViewById(R.id.contactCheckBox).performClick();
		picker.findViewById(R.id.viewCalendarButton).performClick();
		// Waiting on the month's text means the chosen calendars' events are drawn before the
		// caller checks them.
		Host.waitFor(shows, () -> Host.text(rg.findViewById(R.id.monthViewPager)).contains(shows));
	}

	@Test
	public void openingSyncsCalendarsContactsAndEventsAndOpensThePickerTheFirstTime() throws Exception {
		Dialog picker = open("sync");
		ListView list = picker.findViewById(R.id.calendarlistview);
		StringBuilder names = new StringBuilder();
		// The section headers are list items too, which is why they sit among the names in the
		// expected text.
		for (int i = 0; i < list.getCount(); i++) names.append(list.getItemAtPosition(i)).append('\n');
		assertEquals("Custom Calendars\nGeneral\nSample\nProject Calendars\nTower\nSchedules\nLevel 2\n", names.toString());
		// Ordered by type, C then P then S, and by name within a type: G General, D Sample, then
		// Tower, then Level 2.
		assertEquals("G General C,D Sample C," + project + " Tower P," + schedule + " Level 2 S,",
				rows("SELECT CALENDAR_ID, CALENDAR_NAME, CALENDAR_TYPE FROM Calendars ORDER BY CALENDAR_TYPE, CALENDAR_NAME"));
		String boss = service.getAccounts().stream().filter(a -> a.get("EMAIL").equals("sync-boss@example.com")).findFirst().get().get("ID");
		// The count must reach one fewer than the service's accounts, because the user's own
		// account is not a contact.
		Host.waitFor("the contacts", () -> rows("SELECT COUNT(*) FROM Contacts").equals(service.getAccounts().size() - 1 + ","));
		assertEquals("Boss sync,", rows("SELECT CONTACT_NAME FROM Contacts WHERE CONTACT_ID = '" + boss + "'"));
		String day = today.format(DateTimeFormatter.BASIC_ISO_DATE);
		Host.waitFor("the events", () -> rows("SELECT COUNT(*) FROM Events").equals("2,"));
		// Stored dates are yyyyMMdd followed by the minute count padded to four digits, so 540
		// becomes 0540 and an all-day event gets 0000 for both.
		assertEquals("Standup " + day + "0540 " + day + "0600 False G,Site visit " + day + "0000 " + day + "0000 True G,",
				rows("SELECT EVENT_NAME, EVENT_START_DATE, EVENT_END_DATE, EVENT_ALL_DAY, EVENT_CALENDAR_ID FROM Events"));
		List<String> calls = service.getCalls();
		// lastIndexOf of the final sign-up skips the setup calls, so only calls made after the app
		// opened count.
		assertTrue(calls.subList(calls.lastIndexOf("UserSignUp"), calls.size()).containsAll(Arrays.asList("GetCalendars_v2", "GetContactList", "GetCalendarEvents")));
		// Polled, because the log entry may arrive after the checks above.
		Host.waitFor("the usage log", () -> service.getUsageLog().stream().anyMatch(e -> e.get("email").equals("sync@example.com")
				&& e.get("entryString").equals("Opened OnSite Calendars")));
	}

	@Test
	public void chosenCalendarsAreFetchedAndShownAndAnUntickedOneIsNoLongerShown() throws Exception {
		choose(open("choose"), "Standup", "General", "Tower");
		// Position 67 is expected to be next month's page, where Pour falls; the wait shows that
		// its events came from the newly chosen Tower.
		monthPager().setCurrentItem(67, false);
		Host.waitFor("Pour", () -> Host.text(monthPager()).contains("Pour"));
		// rows() ends each row with a comma, which is stripped here to compare the bare calendar
		// id.
		assertEquals(project, rows("SELECT EVENT_CALENDAR_ID FROM Events WHERE EVENT_NAME = 'Pour'").replace(",", ""));
		// Row 3 of the view picker reopens the calendar picker.
		pick(3);
		Dialog picker = picker();
		// The reopened picker keeps the earlier choice, so Tower is still ticked.
		assertTrue(((CompoundButton) row(picker.findViewById(R.id.calendarlistview), "Tower").findViewById(R.id.contactCheckBox)).isChecked());
		// Clicking Tower again unticks it and leaves General, whose Standup the month still shows.
		choose(picker, "Standup", "Tower");
		Host.waitFor("Pour to go", () -> !Host.text(monthPager()).contains("Pour"));
		// The logged entry names the calendar ids still in view, here only G.
		Host.waitFor("the usage log", () -> service.getUsageLog().stream().anyMatch(e -> e.get("email").equals("choose@example.com")
				&& e.get("entryString").equals("Viewed calendars G")));
	}

	@Test
	public void monthShowsEventsOnTheirDaysPagesAndATappedDayOpensTheDayView() throws Exception {
		choose(open("month"), "Standup", "General", "Tower");
		monthPager().setCurrentItem(67, false);
		// page() also checks the title, which is the month name and year in US English.
		View page = page(monthPager(), next.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)));
		Host.waitFor("next month's events", () -> Host.text(page).contains("Pour"));
		GridView grid = page.findViewById(R.id.monthGrid);
		for (int day = 2; day <= 4; day++) { // a bar on each day of Pour, which lists Pour when tapped
			cell(grid, day).findViewById(R.id.positionOne).performClick();
			assertEquals("Pour\n8:00 AM to 4:00 PM\nTower\nView\n", Host.text(popup()));
		}
		// Four events on the 6th leave one beyond what the cell draws, and the cell's moreEvents
		// text counts it.
		assertEquals("1 more", ((TextView) cell(grid, 6).findViewById(R.id.moreEvents)).getText().toString());
		// The popup still showing is the one from the tap on day 4, and its only row opens Pour's
		// dialog.
		popup().getChildAt(0).performClick();
		Host.idle();
		assertEquals("Pour", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.eventName)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		View six = cell(grid, 6);
		// performItemClick stands for a tap on the grid cell itself rather than on an event bar
		// inside it.
		grid.performItemClick(six, grid.getPositionForView(six), 0);
		Host.idle();
		// Flipper child 0 is the day view, 1 the week, 2 the month and 3 settings, as the picker
		// test checks.
		assertEquals(0, flipper().getDisplayedChild());
		assertEquals("Day", current());
		// The day pager keeps today at 2009, so a date n days ahead sits at 2009 plus n; 20 days
		// ahead gives 2029.
		assertEquals(2009 + ChronoUnit.DAYS.between(today, next.plusDays(5)), dayPager().getCurrentItem());
		View day = page(dayPager(), label(next.plusDays(5)));
		ListView rows = day.findViewById(R.id.eventTable);
		Host.waitFor("the day's events", () -> rows.getAdapter() != null);
		// Each row is a half hour, so position 20 is 10:00 AM; row() sees only rows on screen,
		// hence the scroll first.
		rows.setSelection(20);
		Host.idle();
		View ten = row(rows, "10 AM");
		assertTrue(Host.text(ten).contains("4 Events"));
		ten.performClick();
		assertEquals("A1\n10:00 AM to 11:00 AM\nTower\nView\nB2\n10:00 AM to 11:00 AM\nTower\nView\nC3\n10:00 AM to 11:00 AM\nTower\nView\n"
				+ "D4\n10:00 AM to 11:00 AM\nTower\nView\n", Host.text(popup()));
		// Popup rows follow the order listed above, so child 2 is C3.
		popup().getChildAt(2).performClick();
		Host.idle();
		assertEquals("C3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.eventName)).getText().toString());
	}

	@Test
	public void weekShowsEventsInItsColumnsPagesAndATappedDayOpensTheDayView() throws Exception {
		// Only General is ticked; Standup and Site visit both fall in this week.
		choose(open("week"), "Standup", "General");
		pick(1);
		assertEquals("Week", current());
		assertEquals(1, flipper().getDisplayedChild());
		// getValue() % 7 maps Sunday to 0 and Monday to 1, so on a Wednesday (3) sunday is three
		// days back.
		LocalDate sunday = today.minusDays(today.getDayOfWeek().getValue() % 7);
		View week = page(weekPager(), weekLabel(sunday));
		Host.waitFor("the week's events", () -> Host.text(week).contains("Standup") && Host.text(week).contains("Site visit"));
		String[] columns = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
		// The same index picks today's column name, which prefixes the view ids looked up through
		// id().
		String column = columns[today.getDayOfWeek().getValue() % 7];
		// All-day events get their own list for each day, apart from the timed column.
		assertEquals("Site visit\n", Host.text(week.findViewById(id(column + "AllDayEvents"))));
		assertTrue(Host.text(week.findViewById(id(column + "Events"))).startsWith("Standup\n9:00\n"));

		// Position 288 is expected to be the following week, and page() checks it against
		// weekLabel(sunday.plusWeeks(1)).
		weekPager().setCurrentItem(288, false);
		Host.idle();
		View nextWeek = page(weekPager(), weekLabel(sunday.plusWeeks(1)));
		// That week's to<day> button opens the Day view on the same weekday, a week from today.
		nextWeek.findViewById(id("to" + column)).performClick();
		Host.idle();
		assertEquals(0, flipper().getDisplayedChild());
		// Seven days past today's 2009.
		assertEquals(2009 + 7, dayPager().getCurrentItem());
		page(dayPager(), label(today.plusWeeks(1)));
	}

	@Test
	public void dayShowsTimedEventsInTheirRowsAndAllDayEventsInTheirListAndPages() throws Exception {
		choose(open("day"), "Standup", "General");
		pick(0);
		assertEquals("Day", current());
		View day = page(dayPager(), label(today));
		Host.waitFor("the all-day event", () -> Host.text(day).contains("Site visit"));
		// The all-day list holds Site visit and nothing else.
		assertEquals("Site visit\n", Host.text(day.findViewById(R.id.allDayList)));
		ListView rows = day.findViewById(R.id.eventTable);
		Host.waitFor("the day's events", () -> rows.getAdapter() != null);
		// Position 18 is 9:00 AM at two rows an hour; the scroll brings it on screen for row().
		rows.setSelection(18);
		Host.idle();
		assertEquals("9 AM\nStandup\n", Host.text(row(rows, "9 AM")));
		// The next half hour, still inside Standup, shows only the start time and no hour label.
		assertEquals("9:00\n", Host.text(rows.getChildAt(1)));

		// 2010 is tomorrow, one past today's 2009, and Standup must not appear there.
		dayPager().setCurrentItem(2010, false);
		Host.idle();
		assertTrue(Host.text(page(dayPager(), label(today.plusDays(1)))).indexOf("Standup") < 0);
	}

	@Test
	public void theViewPickerSwitchesViewsAndBackReturnsToTheViewBefore() throws Exception {
		choose(open("picker"), "Standup", "General");
		// Month is the view shown after calendars are chosen.
		assertEquals("Month", current());
		pick(0);
		assertEquals(0, flipper().getDisplayedChild());
		pick(2);
		assertEquals("Month", current());
		assertEquals(2, flipper().getDisplayedChild());
		pick(5);
		assertEquals("Settings", current());
		assertEquals(3, flipper().getDisplayedChild());
		// Counts the calls made so far, so the wait below looks only at calls the refresh makes.
		int fetched = service.getCalls().size();
		pick(4);
		Host.waitFor("a refresh", () -> service.getCalls().subList(fetched, service.getCalls().size()).contains("GetCalendarEvents"));
		// Refresh adds no step of its own, so back goes from Settings to Month.
		rg.onBackPressed();
		assertEquals("Month", current());
		assertEquals(2, flipper().getDisplayedChild());
		// A second back goes one step further, to Day, the view shown before Month.
		rg.onBackPressed();
		assertEquals("Day", current());
		assertEquals(0, flipper().getDisplayedChild());
		// Calendars opens the picker instead of a view.
		pick(3);
		assertNotNull(picker());
	}

	/** Walk (3:15 to 4:00 PM) and Night (10:45 PM to 1:00 AM tomorrow) fill each half hour they touch in the day and the week;
	 *  a row that showed Standup, scrolled to an empty hour, drops its border and its tap. */
	@Test
	public void eventsFillEachHalfHourTheyTouchAndARecycledRowForgetsItsEvent() throws Exception {
		Dialog picker = open("slots");
		// 915 to 960 is 3:15 to 4:00 PM; 1365 to 60 on the next day is 10:45 PM to 1:00 AM.
		event("slots@example.com", "G", "Walk", today, today, "915", "960");
		event("slots@example.com", "G", "Night", today, today.plusDays(1), "1365", "60");
		choose(picker, "Standup", "General");
		pick(0);
		ListView rows = page(dayPager(), label(today)).findViewById(R.id.eventTable);
		Host.waitFor("the day's events", () -> rows.getAdapter() != null);
		// Position n is the half hour starting n times 30 minutes after midnight: 30 and 31 cover
		// 3:00 to 4:00 PM for Walk, and 45 to 47 cover 10:30 PM to midnight for Night.
		assertEquals("3 PM\nWalk\n3:15\nNight\n11 PM\n10:45\nto 1:00\n", slots(rows, 30, 31, 45, 46, 47));
		// Binds position 18, Standup's 9 AM row, then rebinds that same view to position 2, which
		// is 1:00 AM and empty, the way scrolling recycles rows.
		View empty = rows.getAdapter().getView(2, rows.getAdapter().getView(18, null, rows), rows).findViewById(R.id.positionone);
		// performClick returns false when no click listener is set, so the row must have dropped
		// Standup's tap.
		assertFalse(empty.performClick());
		// A transparent background shows that Standup's border was cleared as well.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) empty.getBackground()).getColor());

		pick(1);
		String column = new String[] { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" }[today.getDayOfWeek().getValue() % 7];
		// Today's week page, found from its Sunday, and today's timed column within it.
		ListView week = page(weekPager(), weekLabel(today.minusDays(today.getDayOfWeek().getValue() % 7))).findViewById(id(column + "Events"));
		Host.waitFor("the week's events", () -> week.getAdapter() != null);
		// The week column has no hour labels, so only the event text shows for the same slots.
		assertEquals("Walk\n3:15\nNight\n10:45\nto 1:00\n", slots(week, 30, 31, 45, 46, 47));
		// The same recycling check, for the week column.
		assertFalse(week.getAdapter().getView(2, week.getAdapter().getView(18, null, week), week).performClick());
	}

	/** The text of the list's rows at the positions, bound in turn as the list binds them when scrolled. */
	private static String slots(ListView list, int... positions) {
		// Each row is bound fresh with no recycled view, so the text is what that position alone
		// draws.
		StringBuilder b = new StringBuilder();
		for (int p : positions) b.append(Host.text(list.getAdapter().getView(p, null, list)));
		return b.toString();
	}

	// ---- reading the screen ----

	private Dialog picker() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a dialog that is showing and holds the calendar list counts; otherwise null, which
		// open() polls on.
		return d != null && d.isShowing() && d.findViewById(R.id.calendarlistview) != null ? d : null;
	}

	/** Opens the view picker from the current view's name and taps a row: Day, Week, Month, Calendars, Refresh, Settings. */
	private void pick(int row) {
		rg.findViewById(R.id.currentView).performClick();
		// The child index equals the row index, because the popup adds its rows in order.
		popup().getChildAt(row).performClick();
		Host.idle();
	}

	private static ViewGroup popup() {
		// Takes the newest popup window, so popups left from earlier taps are ignored.
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The list row whose first text is the given one. */
	private static View row(ListView list, String first) {
		// Only attached children are searched, so callers scroll the row into view first; the
		// newline stops a label from matching a longer one that starts with it.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Host.text(list.getChildAt(i)).startsWith(first + "\n")) return list.getChildAt(i);
		throw new AssertionError("no row " + first + " in\n" + Host.text(list));
	}

	/** The page that the pager shows (the one at its scroll position), checking that its first text is the title. */
	private static View page(ViewPager pager, String title) {
		// The page whose left edge equals the scroll offset is the one in view; pages kept beside
		// it are skipped.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.isShown()) {
				assertEquals(title, Host.text(pager.getChildAt(i)).split("\n")[0]);
				return pager.getChildAt(i);
			}
		throw new AssertionError("no page shown");
	}

	private static View cell(GridView grid, int day) {
		// Matches the date text exactly, so day 2 is never taken for 12; only drawn cells are
		// searched.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((TextView) grid.getChildAt(i).findViewById(R.id.date)).getText().toString().equals("" + day)) return grid.getChildAt(i);
		throw new AssertionError("no day " + day);
	}

	/** The rows of the app's database that the query selects, a comma after each; none while the table is not made yet. */
	private String rows(String query) {
		StringBuilder b = new StringBuilder();
		// Mode 0 is private; the table may not exist before the sync, and then the exception
		// yields whatever was read so far.
		try (Cursor c = rg.openOrCreateDatabase("OnSite Calendars", 0, null).rawQuery(query, null)) {
			while (c.moveToNext()) {
				// Columns are joined by single spaces, so a row of G, General and C reads G
				// General C, followed by a comma.
				for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : " ").append(c.getString(i));
				b.append(',');
			}
		} catch (SQLiteException noTableYet) {
		}
		return b.toString();
	}

	private String current() { return ((TextView) rg.findViewById(R.id.currentView)).getText().toString(); }
	private ViewFlipper flipper() { return rg.findViewById(R.id.myVF); }
	private ViewPager monthPager() { return rg.findViewById(R.id.monthViewPager); }
	private ViewPager weekPager() { return rg.findViewById(R.id.weekViewPager); }
	private ViewPager dayPager() { return rg.findViewById(R.id.dayViewPager); }
	/**
	 * Looks up a view id by its name, for ids built from a weekday such as mondayEvents.
	 */
	private int id(String name) { return rg.getResources().getIdentifier(name, "id", rg.getPackageName()); }

	/**
	 * No zero padding, so month 1, day 2 reads 1/2/ followed by the year.
	 */
	private static String mdy(LocalDate d) { return d.getMonthValue() + "/" + d.getDayOfMonth() + "/" + d.getYear(); }
	/**
	 * US English day titles of the form weekday, month day, year.
	 */
	private static String label(LocalDate d) { return d.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)); }
	/**
	 * Week page title: the month and day of both ends, then the Saturday's year, so a week that
	 * spans New Year takes the later year.
	 */
	private static String weekLabel(LocalDate sunday) {
		DateTimeFormatter f = DateTimeFormatter.ofPattern("MMMM d", Locale.US);
		return sunday.format(f) + " to " + sunday.plusDays(6).format(f) + ", " + sunday.plusDays(6).getYear();
	}
}
