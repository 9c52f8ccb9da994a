/*
 * Holds the four strings of one event row in MyQuickActionVertical's popup, which shows the title,
 * time, calendar name and icon text as separate lines in that order, with the title bold and the
 * icon text tinted.
 */
package uda.onsitecalendars;

public class MyActionItem {

	private String title;
	private String time;
	private String calendarName;
	private String icon;	//"Edit" or "View": what a tap on the event does

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}
}
