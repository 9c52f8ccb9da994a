/*
 * Shows a pager of month grids, 66 pages back from the current month and 65 forward, each filled
 * with stored events from the calendars chosen in the shared preferences. For each page,
 * instantiateItem inflates the layout and sets the month title at once, then a background thread
 * loads that month's events and groups them by day. It then hands the grid adapter to the UI
 * thread and wires day clicks that move the day pager to the chosen date. The views list tracks
 * live pages so setDaySelected can update the highlight on each of them, and destroyItem removes
 * pages from it.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MonthViewPagerAdapter extends PagerAdapter {
	private LayoutInflater li;
	private ViewPager dayPager;
	private SQLiteDatabase myDB;
	private Activity currentActivity;
	private SharedPreferences settings;
	/**
	 * Day of the month to highlight; the tablet grid adapter gets it when a page is built, and
	 * setDaySelected changes it.
	 */
	private int currentlySelectedDay;
	
	/**
	 * Pages currently held by the pager, each with its position, added in instantiateItem and
	 * removed in destroyItem.
	 */
	private ArrayList<MyViews> views;
	
	/**
	 * Calendar IDs read from a comma-separated preference; an empty preference splits into a
	 * single empty string.
	 */
	private String[] calendarIDs; 
	
	/**
	 * Position that maps to the current month: a page is offset by position - TODAY months, so
	 * position 65 is last month and 67 is next month.
	 */
	private final static int TODAY = 66;
	/**
	 * Pads month and day numbers to two digits, so 3 becomes "03", to build the numeric date keys.
	 */
	private DecimalFormat nf = new DecimalFormat("00");
	
	public MonthViewPagerAdapter(Activity a, ViewPager dP, SQLiteDatabase mydb, int currentDay) {
		currentActivity = a;
		dayPager = dP;
		myDB = mydb;
    	settings = a.getSharedPreferences("DefaultSettings", 0);
		li = currentActivity.getLayoutInflater();
		calendarIDs = settings.getString("viewedCalendarIDs", "").split(",");
		currentlySelectedDay = currentDay;
		views = new ArrayList<MyViews>();
	}

	@Override
	public void notifyDataSetChanged() {
		// Re-reads the viewed calendars so that pages built after this call query the updated
		// list.
		calendarIDs = settings.getString("viewedCalendarIDs", "").split(",");
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return 132; // 66 months backwards and forwards
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		final View view = li.inflate(R.layout.month_view, null);
		final Calendar tempCal = Calendar.getInstance();
		// tempCal holds this page's month. The background thread and the click handler both read
		// it later and also change it.
		tempCal.add(Calendar.MONTH, (position - TODAY));
		switch (tempCal.get(Calendar.MONTH)) {
			case Calendar.JANUARY:
				((TextView) view.findViewById(R.id.monthText)).setText("January " + tempCal.get(Calendar.YEAR));
				break;
			case Calendar.FEBRUARY:
				((TextView) view.findViewById(R.id.monthText)).setText("February " + tempCal.get(Calendar.YEAR));
				break;
			case Calendar.MARCH:
				((TextView) view.findViewById(R.id.monthText)).setText("March " + tempCal.get(Calendar.YEAR));
				break;
			case Calendar.APRIL:
				((TextView) view.findViewById(R.id.monthText)).setText("April " + tempCal.get(Calendar.YEAR));
				break;
			case Calendar.MAY:
				((TextView) view.findViewById(R.id.monthText)).setText("May " + tempCal.get(Calendar.YEAR));
				break;
			case Calendar.JUNE:
				((TextView) view.findViewById(R.id.monthText)).setText("June " + tempCal.get(Calendar.YEAR));
				break;
			case Calendar.JULY:
				((TextView) view.findViewById(R.id.monthText)).setText("July " + tempCal.get(Calendar.YEAR));
				break;
			case Calendar.AUGUST:
				((TextView) view.findViewById(R.id.monthText)).setText("August " + tempCal.get(Calendar.YEAR));
				break;
			case Calendar.SEPTEMBER:
				((TextView) view.findViewById(R.id.monthText)).setText("September " + tempCal.get(Calendar.YEAR));
				break;
			case Calendar.OCTOBER:
				((TextView) view.findViewById(R.id.monthText)).setText("October " + tempCal.get(Calendar.YEAR));
				break;
			case Calendar.NOVEMBER:
				((TextView) view.findViewById(R.id.monthText)).setText("November " + tempCal.get(Calendar.YEAR));
				break;
			case Calendar.DECEMBER:
				((TextView) view.findViewById(R.id.monthText)).setText("December " + tempCal.get(Calendar.YEAR));
				break;
			default: 
				break;
		}
	
		Thread bg = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				final ArrayList<ArrayList<MonthEventItem>> list = new ArrayList<ArrayList<MonthEventItem>>();	
				// One bucket per day of this month; bucket i holds the events shown on day i + 1.
				for (int i = 0; i < tempCal.getActualMaximum(Calendar.DAY_OF_MONTH); i++) { // Init
					list.add(new ArrayList<MonthEventItem>());
				}
				
				final ArrayList<EventItem> eventList = new ArrayList<EventItem>();
				// Keys have the form year, month, day, then four time digits; the range runs from
				// day 01 with time 0000 to the month's last day with time 1440.
				String sTimeString = tempCal.get(Calendar.YEAR) + nf.format(tempCal.get(Calendar.MONTH) + 1) + "010000";
				String eTimeString = tempCal.get(Calendar.YEAR) + nf.format(tempCal.get(Calendar.MONTH) + 1) + nf.format(tempCal.getActualMaximum(Calendar.DAY_OF_MONTH)) + "1440";
				long startDate = Long.parseLong(sTimeString); // Start of first day
				long endDate = Long.parseLong(eTimeString); // End of last day
				
				// Make sure the events table exists
				myDB.execSQL("CREATE TABLE IF NOT EXISTS Events (EVENT_ID VARCHAR PRIMARY KEY, EVENT_NAME VARCHAR, EVENT_START_DATE NUMERIC, EVENT_END_DATE NUMERIC, EVENT_ALL_DAY VARCHAR, EVENT_CALENDAR_ID VARCHAR, EVENT_STRING VARCHAR, ONLINE VARCHAR);");
				
				for (int i = 0; i < calendarIDs.length; i++) {
					if (!calendarIDs[0].equals("")) { // In case we haven't added any calendars yet
						// Matches events that start inside the range, end inside it, or span the
						// whole range, for one calendar at a time; the calendar ID is passed as a
						// bound argument.
						String query = "SELECT * FROM Events WHERE ((EVENT_START_DATE >= '" + startDate + "' AND EVENT_START_DATE <= '" + 
						endDate + "') OR (EVENT_END_DATE > '" + startDate + "' AND EVENT_END_DATE < '" + endDate + "') OR (EVENT_START_DATE <= '" +
						startDate + "' AND EVENT_END_DATE > '" + endDate + "')) AND EVENT_CALENDAR_ID = ?";
						Cursor c = myDB.rawQuery(query, new String[] { calendarIDs[i] });
		    			// The cursor is registered with the activity only while it is read, then
		    			// unregistered before it is closed.
		    			currentActivity.startManagingCursor(c);
						
		    			int eff = c.getCount();
						if (eff != 0) { // There are events, let's parse them!
			    			c.moveToFirst();
			    			for (int j = 0; j < eff; j++) {
			    				eventList.add(new EventItem(c.getString(c.getColumnIndex("EVENT_STRING"))));
			    				c.moveToNext();
			    			}
			    		}
						currentActivity.stopManagingCursor(c);
						c.close();
					}
				}
				for (int i = 0; i < eventList.size(); i++) {
					EventItem ei = eventList.get(i);
					String str [] = ei.getStartDate().split("/");
					// An event whose start month is not this page's month began earlier, so it
					// fills from day 1; likewise the end defaults to the last day. Only the month
					// number is compared here, not the year.
					int start = 1;
					if (Integer.parseInt(str[0]) == tempCal.get(Calendar.MONTH) + 1) start = Integer.parseInt(str[1]);
					str = ei.getEndDate().split("/");
					int end = tempCal.getActualMaximum(Calendar.DAY_OF_MONTH);
					if (Integer.parseInt(str[0]) == tempCal.get(Calendar.MONTH) + 1) end = Integer.parseInt(ei.getEndDate().split("/")[1]);
					
					// A timed event ending at time 0 does not fill its end day. An event from day
					// 2 to day 5 at time 0 fills buckets 1..3, which are days 2, 3 and 4.
					if (!ei.isAllDay() && Integer.parseInt(ei.getEndTime()) == 0 && Integer.parseInt(str[0]) == tempCal.get(Calendar.MONTH) + 1) end--; // Event ends at 12:00 AM this month
					MonthEventItem mei = new MonthEventItem(ei);
					for (int j = start - 1; j < end; j++) {
						list.get(j).add(mei);
					}
				}
				
				tempCal.set(Calendar.DAY_OF_MONTH, 1);	
				final int mo = tempCal.get(Calendar.MONTH);
				final int yr = tempCal.get(Calendar.YEAR);
				// Number of leading grid cells taken by the previous month: 0 when the month
				// starts on a Sunday, 3 when it starts on a Wednesday.
				final int offset = tempCal.get(Calendar.DAY_OF_WEEK) - 1;
				tempCal.add(Calendar.DAY_OF_YEAR, -1);
				// Stepping back one day from day 1 gives the previous month's length, which the
				// grid uses to number its leading cells.
				final int fop = tempCal.get(Calendar.DAY_OF_MONTH); // Last day of previous month
				currentActivity.runOnUiThread(new Runnable() {
					public void run() {
		   				// The adapter is set on the UI thread; only the tablet adapter receives
		   				// the highlighted day.
		   				if (settings.getBoolean("isTablet", false))
		   					((GridView) view.findViewById(R.id.monthGrid)).setAdapter(new MonthGridViewAdapterTablet(currentActivity, list, offset, fop, mo, yr, currentlySelectedDay));
		   				else
		   					((GridView) view.findViewById(R.id.monthGrid)).setAdapter(new MonthGridViewAdapter(currentActivity, list, offset, fop, mo, yr));
						
					}
				});
				// Puts tempCal back on day 1 of this page's month, because the click handler reads
				// its year and sets its day from this state.
				tempCal.add(Calendar.DAY_OF_YEAR, 1); // Switch back to this page's month
				tempCal.get(Calendar.MONTH);
				((GridView) view.findViewById(R.id.monthGrid)).setFastScrollEnabled(true);
				((GridView) view.findViewById(R.id.monthGrid)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
						// Day of the month is position - offset + 1; with offset 3, position 3 is
						// day 1.
						if (position >= offset) { // We selected a day on this month, rather than the previous
							
							Calendar c = Calendar.getInstance();
							int totalDiff = 0;
							// totalDiff becomes the signed number of days from today to the
							// clicked day.
							int yearDiff = (c.get(Calendar.YEAR) - tempCal.get(Calendar.YEAR));
							tempCal.set(Calendar.DAY_OF_MONTH,(position - offset + 1));
							// Earlier year: today's day of year, plus every full year in between,
							// plus the days left in the clicked year, then negated. Today as day
							// 10 and the clicked day as day 360 of a 365-day year just before
							// gives -(10 + 5) = -15.
							if (yearDiff > 0) { // tempCal is earlier than C
								totalDiff = c.get(Calendar.DAY_OF_YEAR);
								c.add(Calendar.YEAR, -1);
								for (int i = 1; i < yearDiff; i++) {
									totalDiff += c.getActualMaximum(Calendar.DAY_OF_YEAR);
									c.add(Calendar.YEAR, -1);
								}
								totalDiff += (tempCal.getActualMaximum(Calendar.DAY_OF_YEAR) - tempCal.get(Calendar.DAY_OF_YEAR));
								totalDiff *= -1;
							}	
							else if (yearDiff < 0) { // temp Cal is later than C
								// Later year: the clicked day of year, plus the full years in
								// between, plus the days left in the current year. tempCal is
								// stepped back while the full years are counted, so the next step
								// restores its year.
								totalDiff = tempCal.get(Calendar.DAY_OF_YEAR);
								tempCal.add(Calendar.YEAR, -1);
								for (int i = 1; i < -yearDiff; i++) {
									totalDiff += tempCal.getActualMaximum(Calendar.DAY_OF_YEAR);
									tempCal.add(Calendar.YEAR, -1);
								}
								tempCal.add(Calendar.YEAR, -yearDiff); // Restore this page's year
								totalDiff += c.getActualMaximum(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR);
							}
							else { // Same year 
								totalDiff = (tempCal.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR));
							}
							// The day pager's adapter is created on first use, starting at today.
							// Once it exists, it is only refreshed while the out-of-date flag is
							// true, and that flag counts as true when it is unset.
							if (dayPager.getAdapter() == null) {
								dayPager.setAdapter(new DayViewPagerAdapter(currentActivity, dayPager, Calendar.getInstance(), myDB));
							}
							else {
								if (settings.getBoolean("dayPagerOutOfDate", true)) {
									dayPager.getAdapter().notifyDataSetChanged();
									
								}
							}
							// Records that the day view was opened from a month click and that the
							// day pager is now current.
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("current", 0);
							editor.putBoolean("dayPagerOutOfDate", false);
							editor.putBoolean("dateClickedMonth", true);
							editor.commit();
							
							// Day pager items are indexed as 2009 plus the day difference from
							// today.
							dayPager.setCurrentItem(totalDiff + 2009);
							setDaySelected((position - offset + 1)); // Set the new selected (highlighted) day
							
							((ViewFlipper)view.getParent().getParent()).setDisplayedChild(0); // Display day view
							
							pushViewNum(0);
						}
					}				
				});
			}
		});
		bg.start();

		((ViewPager) collection).addView(view, 0);
		MyViews myViews = new MyViews();
			myViews.view = view;
			myViews.position = position;
		views.add(myViews);
		return view;
	}
	
	/**
	 * Pushes the view number onto the app-wide back stack unless it is already on top, so the same
	 * view is never stacked twice in a row.
	 */
	private void pushViewNum(int num) {
		if (((AppContainer)currentActivity.getApplication()).RadioGroupBackStack.empty())
    		((AppContainer)currentActivity.getApplication()).RadioGroupBackStack.push(num);
    	else if (((AppContainer)currentActivity.getApplication()).RadioGroupBackStack.peek() != num) 
    		((AppContainer)currentActivity.getApplication()).RadioGroupBackStack.push(num);
	}
	
	public void setDaySelected(int day) {
		// Does nothing if the day is unchanged. Otherwise it pushes the day to every tracked page
		// whose grid adapter has been set; a page whose background load has not finished is
		// skipped. The adapter cast follows the isTablet preference.
		if(currentlySelectedDay != day) {
			currentlySelectedDay = day;
			for (int i = 0; i < views.size(); i++) {
				View pageView = views.get(i).view;
				BaseAdapter baseAdapter = ((BaseAdapter)((GridView) pageView.findViewById(R.id.monthGrid)).getAdapter());
				if (baseAdapter != null) {
					if (settings.getBoolean("isTablet", false))
						((MonthGridViewAdapterTablet) baseAdapter).setSelectedDay(day);
					else
						((MonthGridViewAdapter) baseAdapter).setSelectedDay(day);
				}
			}
		}
	}
	
	@Override
	public void destroyItem(View collection, int position, Object object) {
		View view = (View) object;
		((ViewPager) collection).removeView(view);
		// Drops the first tracked entry for this position, so setDaySelected stops touching the
		// removed page.
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i).position == position) {
				views.get(i).view = null;
				views.remove(i);
				break;
			}
		}
	}

	@Override
	public void finishUpdate(View arg0) {
	
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so a page matches only its own
		// view.
		return view == ((View) object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved, and restoreState does nothing, so pages are rebuilt from the
		// current month each time.
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}

	/**
	 * Runs the same per-calendar range query as the page loader and appends each row's event
	 * string to the caller's list; any exception is printed and loading stops at that point.
	 */
	private void getEvents(ArrayList<EventItem> list, long startDate, long endDate) {
		try {
			for (int i = 0; i < calendarIDs.length; i++) {
				if (!calendarIDs[0].equals("")) { // In case we haven't added any calendars yet
					String query = "SELECT * FROM Events WHERE ((EVENT_START_DATE >= '" + startDate + "' AND EVENT_START_DATE <= '" + 
					endDate + "') OR (EVENT_END_DATE > '" + startDate + "' AND EVENT_END_DATE < '" + endDate + "') OR (EVENT_START_DATE <= '" +
					startDate + "' AND EVENT_END_DATE > '" + endDate + "')) AND EVENT_CALENDAR_ID = ?";
					Cursor c = myDB.rawQuery(query, new String[] { calendarIDs[i] });
	    			currentActivity.startManagingCursor(c);
					
	    			int eff = c.getCount();
					if (eff != 0) { // There are events, let's parse them!
		    			c.moveToFirst();
		    			for (int j = 0; j < eff; j++) {
		    				list.add(new EventItem(c.getString(c.getColumnIndex("EVENT_STRING"))));
		    				c.moveToNext();
		    			}
		    		}
					currentActivity.stopManagingCursor(c);
					c.close();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Pairs a live page view with its pager position so destroyItem can find it.
	 */
	private class MyViews {
		public View view;
		public int position;
	}
}
