/*
 * Runs the app under Robolectric with the w1280dp-h800dp qualifiers, so the app loads its tablet
 * resources. The tests check tablet sizes in dp, the month grid's adapter and cell backgrounds,
 * the week view, and the quick-add bar. open prepares each test's account on the ServiceStandIn:
 * it signs up, adds a Tower project and a General event today from 540 to 600, opens the calendar,
 * ticks both calendars and waits for the event in the month. Steps then use performClick followed
 * by Host.idle, and saves are awaited through the service's events and the latest toast.
 */
package uda.onsitecalendars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

import standin.ServiceStandIn;

/** Issue 12: on a screen over 6.5 inches the app uses its tablet layouts, and the quick-add bar adds events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class TabletTest {
	private final ServiceStandIn service = ServiceStandIn.start();
	private final LocalDate today = LocalDate.now();
	/**
	 * Month, day and year are joined without zero padding, the same form that the saved START_DATE
	 * and END_DATE are compared against.
	 */
	private final String day = today.getMonthValue() + "/" + today.getDayOfMonth() + "/" + today.getYear();

	/** Signs up, adds a project and a General event for today, opens the calendar and views both calendars. */
	private Radio_Group open(String email) throws Exception {
		service.call("UserSignUp", "firstname", "Tab", "lastname", "User", "username", email, "password", "secret", "userAgent", "t");
		service.addProject(email, "Tower");
		// Times are minutes after midnight (a quick-add start of 10:00 AM saves as 600), so
		// Standup runs from 9:00 to 10:00 today.
		service.call("NewCalendarEvent", "email", email, "name", "Standup", "calendarID", "G", "isAllDay", "false", "startDate", day, "endDate", day,
				"startTime", "540", "endTime", "600", "description", "", "isPrivate", "false", "assignedResources", "", "relatedResources", "");
		Radio_Group rg = Host.openCalendar(email);
		Host.waitFor("the calendar picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.viewCalendarButton) != null);
		Dialog picker = ShadowDialog.getLatestDialog();
		// Rows are ticked by name, so header rows and row order don't matter.
		tick(picker, "General");
		tick(picker, "Tower");
		picker.findViewById(R.id.viewCalendarButton).performClick();
		// Polling here keeps the test from reading the month before both calendars' events have
		// loaded.
		Host.waitFor("Standup in the month", () -> Host.text(rg.findViewById(R.id.monthViewPager)).contains("Standup"));
		rg.onWindowFocusChanged(true); // Android gives the window focus once the dialogs are gone
		return rg;
	}

	/**
	 * Matches row text exactly to the name plus a newline, clicks every matching row, and does
	 * nothing when no row matches; Host.idle runs once after the clicks.
	 */
	private static void tick(Dialog d, String name) {
		ListView list = d.findViewById(R.id.calendarlistview);
		for (int i = 0; i < list.getChildCount(); i++)
			if (Host.text(list.getChildAt(i)).equals(name + "\n")) list.getChildAt(i).findViewById(R.id.contactCheckBox).performClick();
		Host.idle();
	}

	/**
	 * Converts pixels back to dp by the screen density; at density 2, for example, 192 px gives 96
	 * dp.
	 */
	private static float dp(Activity a, float px) {
		return px / a.getResources().getDisplayMetrics().density;
	}

	/**
	 * Only idles after the tap, so callers wait for the upload toast themselves.
	 */
	private void quickAdd(Radio_Group rg, String name) throws Exception {
		((EditText) rg.findViewById(R.id.quickAddSubject)).setText(name);
		rg.findViewById(R.id.quickAddButton).performClick();
		Host.idle();
	}

	@Test
	public void tabletLayoutsShowTheEvents() throws Exception {
		Activity pad = Host.open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("uda.onsitecalendars"));
		// The launch intent opens the launchpad, and its logo height must come within 0.5 of 96
		// dp.
		assertEquals("launchpad_tablet's logo", 96, dp(pad, pad.findViewById(R.id.colImage).getLayoutParams().height), 0.5);

		Radio_Group rg = open("tablet-views@example.com");
		assertEquals(View.VISIBLE, rg.findViewById(R.id.quickAdd).getVisibility());
		GridView grid = rg.findViewById(R.id.monthViewPager).findViewById(R.id.monthGrid);
		assertTrue(grid.getAdapter() instanceof MonthGridViewAdapterTablet);
		// the selected day's cell, scrolled into a leading day of the month before, no longer looks selected
		ViewPager months = rg.findViewById(R.id.monthViewPager);
		// Drawables from the same resource share a ConstantState, so comparing constant states
		// tells which stroke drawable a cell uses.
		Drawable.ConstantState plain = rg.getDrawable(R.drawable.phone_month_strokes).getConstantState();
		View selected = null;
		GridView leading = null;
		// Searches each page that the pager has built. The last cell with the selected background
		// is kept. A page whose first date is not black, meaning a day of the month before, is
		// kept as the leading page.
		for (int p = 0; p < months.getChildCount(); p++) {
			GridView g = months.getChildAt(p).findViewById(R.id.monthGrid);
			// Polled because a page's grid gets its cells only after layout.
			Host.waitFor("the month", () -> g.getChildCount() > 0);
			for (int i = 0; i < g.getChildCount(); i++)
				if (g.getChildAt(i).getBackground().getConstantState() == rg.getDrawable(R.drawable.phone_month_strokes_selected).getConstantState()) selected = g.getChildAt(i);
			if (((TextView) g.getChildAt(0).findViewById(R.id.date)).getCurrentTextColor() != Color.BLACK) leading = g;
		}
		assertNotNull(selected);
		// Rebuilding position 0 of the leading page with the selected cell as convertView must
		// bring back the plain background. If no page had a non-black first date, leading is null
		// and this line throws.
		assertSame(plain, leading.getAdapter().getView(0, selected, leading).getBackground().getConstantState());

		// Row 1 of the dropDown popup is the week view, which is polled for Standup below.
		rg.findViewById(R.id.dropDown).performClick();
		Host.idle();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
		Host.waitFor("Standup in the week", () -> Host.text(rg.findViewById(R.id.weekViewPager)).contains("Standup"));
		TextView weekText = rg.findViewById(R.id.weekViewPager).findViewById(R.id.weekText);
		// getTextSize gives pixels; with the default font scale, sp and dp match, so the week
		// title's 20 comes back as 20.
		assertEquals("week_view_tablet's title", 20, dp(rg, weekText.getTextSize()), 0.5);
	}

	@Test
	public void quickAddSavesTheEventAndTheViewsShowIt() throws Exception {
		Radio_Group rg = open("tablet-quickadd@example.com");
		rg.findViewById(R.id.quickAddStartDate).performClick();
		Dialog time = ShadowDialog.getLatestDialog();
		((SeekBar) time.findViewById(R.id.timeslider)).setProgress(40); // 10:00 AM
		// Progress 40 shows as 10:00 AM and saves as 600 minutes, which works out to 15 minutes
		// per slider step.
		time.findViewById(R.id.setTimeButton).performClick();
		Host.idle();
		// Opens the calendar chooser; ticking Tower makes the quick-add bar name it.
		rg.findViewById(R.id.quickAddCalendarText).performClick();
		Host.idle();
		tick(ShadowDialog.getLatestDialog(), "Tower");
		String bar = Host.text(rg.findViewById(R.id.quickAdd));
		// The end defaults to one hour after the chosen start, 11:00 AM, which saves as 660.
		assertTrue(bar, bar.contains("10:00 AM\n") && bar.contains("11:00 AM\nTower\n"));

		quickAdd(rg, "Crane lift");
		Host.waitFor("the upload", () -> "Event Changes Saved".equals(ShadowToast.getTextOfLatestToast()));
		// The newest event on the service is taken as the one just saved.
		Map<String, String> saved = service.getEvents().get(service.getEvents().size() - 1);
		assertEquals("Crane lift", saved.get("NAME"));
		// Tower's calendar id starts with P-, unlike General's G.
		assertTrue(saved.get("CALENDAR").startsWith("P-"));
		assertEquals(day + " 600 " + day + " 660 False", saved.get("START_DATE") + " " + saved.get("START_TIME") + " " + saved.get("END_DATE") + " " + saved.get("END_TIME") + " " + saved.get("IS_ALLDAY"));
		Host.waitFor("Crane lift in the month", () -> Host.text(rg.findViewById(R.id.monthViewPager)).contains("Crane lift"));
	}

	@Test
	public void quickAddAllDayEvent() throws Exception {
		Radio_Group rg = open("tablet-allday@example.com");
		// All-day is switched on with no calendar chosen, so the event lands in General (G) and
		// saves with IS_ALLDAY True.
		rg.findViewById(R.id.quickAddAllDayEvent).performClick();
		quickAdd(rg, "Inspection");
		Host.waitFor("the upload", () -> "Event Changes Saved".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> saved = service.getEvents().get(service.getEvents().size() - 1);
		assertEquals("Inspection G True", saved.get("NAME") + " " + saved.get("CALENDAR") + " " + saved.get("IS_ALLDAY"));
		Host.waitFor("Inspection in the month", () -> Host.text(rg.findViewById(R.id.monthViewPager)).contains("Inspection"));
	}

	@Test
	public void quickAddNeedsAName() throws Exception {
		Radio_Group rg = open("tablet-noname@example.com");
		// Counts the events before the tap.
		int events = service.getEvents().size();
		quickAdd(rg, "");
		assertEquals("Event must have a name", ShadowToast.getTextOfLatestToast());
		// Checked right after the tap without waiting, so this shows only that nothing reached the
		// service by then.
		assertEquals(events, service.getEvents().size());
	}
}
