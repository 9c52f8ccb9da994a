/*
 * Checks, without the service, how CalendarItem turns JSON and a type letter into an id and a name
 * and how it sorts, how EventItem reads one event's JSON, and how CalendarSelectionDialog matches
 * a selected id against the stored calendars table. The last test builds that table in a bare
 * activity's database with CalendarItem's own declaration.
 */
package uda.onsitecalendars;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the calendar views rest on: calendar ids and ordering, and how an event of the service's JSON is read. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {
	@Test
	public void calendarsAreIdentifiedByKindAndOrderedGeneralFirstThenByKindAndId() {
		// Custom calendars G and D keep their ids as they are, while other custom ids gain an L-
		// prefix.
		CalendarItem general = new CalendarItem("{\"ID\": \"G\", \"NAME\": \"General\"}", 'C');
		CalendarItem sample = new CalendarItem("{\"ID\": \"D\", \"NAME\": \"Sample\"}", 'C');
		// The doubled quote in the name is read back as a single one, as the assertion below
		// expects.
		CalendarItem custom = new CalendarItem("{\"ID\": \"8\", \"NAME\": \"Crew''s\"}", 'C');
		CalendarItem project = new CalendarItem("{\"ID\": \"7\", \"NAME\": \"Tower\"}", 'P');
		// A schedule with an empty name reads as General and carries its project's id.
		CalendarItem schedule = new CalendarItem("{\"ID\": \"9\", \"NAME\": \"\", \"PROJECT_ID\": \"7\"}", 'S');
		// Project ids gain P-, and schedule ids gain L- like custom ones.
		assertEquals(Arrays.asList("G", "D", "L-8", "P-7", "L-9"),
				Arrays.asList(general.getID(), sample.getID(), custom.getID(), project.getID(), schedule.getID()));
		assertEquals("Crew's", custom.getName());
		assertEquals("General", schedule.getName());
		assertEquals("7", schedule.getProjectID());

		// Given in roughly reverse order, so the sort has to move items to reach the expected
		// order.
		List<CalendarItem> calendars = new ArrayList<CalendarItem>(Arrays.asList(schedule, project, sample, custom, general));
		Collections.sort(calendars);
		List<String> ids = new ArrayList<String>();
		for (CalendarItem c : calendars) ids.add(c.getID());
		assertEquals(Arrays.asList("G", "D", "L-8", "P-7", "L-9"), ids);
	}

	@Test
	public void aTimedEventOfTheServiceIsReadWithItsCalendarColoursAndPeople() {
		// Times come as numbers of minutes and are returned as given; colours come under
		// COLOR_BACKGROUND and COLOR_BORDER.
		EventItem e = new EventItem("{\"ID\": \"5\", \"NAME\": \"Pour\", \"START_DATE\": \"1/2/2027\", \"END_DATE\": \"1/4/2027\","
				+ " \"START_TIME\": 480, \"END_TIME\": 960, \"IS_ALLDAY\": \"False\", \"CALENDAR\": {\"TYPE\": \"P\", \"ID\": \"7\","
				+ " \"NAME\": \"Tower\", \"COLOR_BACKGROUND\": \"#3366CC\", \"COLOR_BORDER\": \"#DC3912\"}, \"CREATOR\": {\"ID\": \"2\", \"NAME\": \"Boss\"},"
				+ " \"ASSIGNED_RESOURCES\": [{\"ID\": \"3\", \"NAME\": \"Ann\"}, {\"ID\": \"4\", \"NAME\": \"Bob\"}], \"RELATED_RESOURCES\": [],"
				+ " \"DESCRIPTION\": \"Level 1\", \"IS_PRIVATE\": \"False\", \"USER_CAN_EDIT\": \"False\"}");
		assertFalse(e.isAllDay());
		assertFalse(e.canEdit());
		assertFalse(e.isPrivate());
		assertEquals("1/2/2027 480 1/4/2027 960", e.getStartDate() + " " + e.getStartTime() + " " + e.getEndDate() + " " + e.getEndTime());
		// A project calendar id gains P- here as in CalendarItem.
		assertEquals("P-7 Tower #3366CC #DC3912", e.getCalendarID() + " " + e.getCalendarName() + " " + e.getColor() + " " + e.getBorderColor());
		// Resources are read from the arrays; together the ids and names read ,3,4, Ann, Bob.
		assertEquals(",3,4, Ann, Bob", e.getAssignedResourceIDs() + " " + e.getAssignedResourceNames());
		// Empty arrays give empty text for both the ids and the names.
		assertEquals("", e.getRelatedResourceIDs() + e.getRelatedResourceNames());
		assertEquals("Boss", e.getCreatorName());
	}

	@Test
	public void anAllDayEventHasNoTimesAndItsBuiltInCalendarIsNamedByType() {
		// The %s slots take the calendar type, id and name; colours here use the keys BACKGROUND
		// and BORDER, and are still read.
		String event = "{\"ID\": \"6\", \"NAME\": \"Site visit\", \"START_DATE\": \"12/10/2026\", \"END_DATE\": \"12/10/2026\","
				+ " \"START_TIME\": \"\", \"END_TIME\": \"\", \"IS_ALLDAY\": \"True\", \"CALENDAR\": {\"TYPE\": \"%s\", \"ID\": \"%s\","
				+ " \"NAME\": \"%s\", \"BACKGROUND\": \"#99CCEE\", \"BORDER\": \"#336699\"}, \"CREATOR\": {\"ID\": \"1\", \"NAME\": \"Me\"},"
				+ " \"ASSIGNED_RESOURCES\": [], \"RELATED_RESOURCES\": [], \"DESCRIPTION\": \"\", \"IS_PRIVATE\": \"True\", \"USER_CAN_EDIT\": \"True\"}";
		// A G calendar with an empty id and name still reads as G General.
		EventItem general = new EventItem(String.format(event, "G", "", ""));
		assertTrue(general.isAllDay());
		assertTrue(general.canEdit());
		assertTrue(general.isPrivate());
		// The empty times of an all-day event read as 0.
		assertEquals("0 0", general.getStartTime() + " " + general.getEndTime());
		assertEquals("G General #99CCEE #336699", general.getCalendarID() + " " + general.getCalendarName() + " " + general.getColor() + " " + general.getBorderColor());
		assertEquals("D", new EventItem(String.format(event, "D", "", "Sample")).getCalendarID());
		// A custom L calendar with id 9 reads as L-9 under its given name.
		EventItem schedule = new EventItem(String.format(event, "L", "9", "Level 2"));
		assertEquals("L-9 Level 2", schedule.getCalendarID() + " " + schedule.getCalendarName());
	}

	@Test
	public void aSelectedCalendarIdMarksOnlyTheCalendarOfThatWholeId() {
		// A bare activity gives a database under the app's database name without starting the
		// calendar screen.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SQLiteDatabase db = a.openOrCreateDatabase("OnSite Calendars", 0, null);
		db.execSQL(CalendarItem.CALENDAR_TABLE_DECLARATION);
		db.execSQL("INSERT INTO Calendars VALUES ('L-77', 'Crew A', 'C', '{\"ID\": \"77\", \"NAME\": \"Crew A\"}', 'true')");
		// L-7 is a prefix of L-77, so matching by prefix instead of by whole id would pick both.
		db.execSQL("INSERT INTO Calendars VALUES ('L-7', 'Crew B', 'C', '{\"ID\": \"7\", \"NAME\": \"Crew B\"}', 'true')");
		assertEquals("L-77", new CalendarSelectionDialog(a, "L-77", db, true).getSelectedCalendars());
		assertEquals("Crew A", new CalendarSelectionDialog(a, "L-77", db, false).getSelectedName());
	}
}
