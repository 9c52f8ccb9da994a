/*
 * Supplies the pages of a swiped week view, where each of 574 pages is one week offset from the
 * current week's page 287 and shows seven day columns filled from the local Events table.
 * instantiateItem inflates a page, labels it and starts two background threads per day: one for
 * all-day events and one for timed events placed into 48 half-hour slots. Each thread posts its
 * views back through runOnUiThread and counts down a static counter, and the progress dialog is
 * dismissed when that counter reaches zero. Tapping a day header highlights that weekday on every
 * live page, stores flags in shared preferences and jumps a separate day pager to the matching
 * date.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class WeekViewPagerAdapter extends PagerAdapter {	

	/**
	 * Page index of the current week. getCount returns twice this value, so positions 0 to 573
	 * reach 287 weeks back and 286 weeks ahead.
	 */
	private final int TODAY = 287;
	/**
	 * Optional progress dialog. Every use checks it for null, and the loader thread that ends last
	 * dismisses it.
	 */
	private ProgressDialog dialog;
	private SQLiteDatabase myDB;
	private SharedPreferences settings;
	private Activity currentActivity;
	/**
	 * Ids from the comma-separated viewedCalendarIDs preference. An empty preference splits into
	 * one empty string, which every query loop treats as no calendars.
	 */
	private String[] calendarIDs;
	/**
	 * Day-by-day pager that a tap on a day header switches to. Its adapter is created on the first
	 * tap if it has none.
	 */
	private ViewPager dayPager;
	private helper helperMethods;
	/**
	 * Weekday, as a Calendar.DAY_OF_WEEK value, whose header border is shown on each tracked page.
	 * setDaySelected keeps it in step with the visible borders, and new pages read it when they
	 * are built.
	 */
	private int dayOfWeek;
	private Calendar today;
	/**
	 * Shared by every adapter instance. instantiateItem adds 14 per page and each loader thread
	 * subtracts one, so the count reaches zero only after every started loader has ended.
	 */
	private static AtomicInteger numThreadsLoading = new AtomicInteger();
	private LayoutInflater li;
	/**
	 * Zero-pads month and day to two digits when the numeric day keys are built, so month field 0
	 * plus one becomes "01".
	 */
	private DecimalFormat nf = new DecimalFormat("00");
	
	public final static int EDITEVENT = 12347;
	/**
	 * Pages currently attached to the pager. setDaySelected restyles each of them, and destroyItem
	 * removes them.
	 */
	private ArrayList<MyViews> views;
	/**
	 * Pairs an inflated page with its pager position, which destroyItem uses as the lookup key.
	 */
	private class MyViews {
		View view;
		int position;
	}
	
	/**
	 * Stores the shared database, the day pager and the dialog, and reads the calendar id list
	 * once. dayOfWeek sets which weekday starts highlighted. Mode 0 opens the DefaultSettings
	 * preferences as private to the app.
	 */
	public WeekViewPagerAdapter(Activity context, ViewPager passedInDayPager, Calendar today, SQLiteDatabase passedInDB, ProgressDialog progressDialog, int dayOfWeek) {
		currentActivity = context;
		helperMethods = new helper(context);
		myDB = passedInDB;
		dayPager = passedInDayPager;
		this.today = today;
		settings = context.getSharedPreferences("DefaultSettings", 0);
		calendarIDs = settings.getString("viewedCalendarIDs", "").split(",");
		li = currentActivity.getLayoutInflater();
		dialog = progressDialog;
		views = new ArrayList<MyViews>();
		this.dayOfWeek = dayOfWeek;
	}
	
	/**
	 * Fixed size, so the pager never grows and swiping stops 287 weeks back or 286 weeks ahead.
	 */
	@Override
	public int getCount() {
		// today is page 287
		return 574;
	}
	
	/**
	 * Shows the loading dialog if one was supplied. The loader threads dismiss it once
	 * numThreadsLoading reaches zero.
	 */
	public void showDialog() {
		if(dialog != null)
			dialog.show();
	}
	
	/**
	 * Rereads the calendar id preference before notifying the pager, so pages built afterwards
	 * query the new calendar list.
	 */
	public void notifyDataSetChanged() {
		calendarIDs = settings.getString("viewedCalendarIDs", "").split(",");
		super.notifyDataSetChanged();
	}

	/**
	 * instantiateItem returns the page view itself as its key, so an identity comparison is
	 * enough.
	 */
	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == ((View) obj);
	}

	/**
	 * Builds the page for one week. It inflates the layout and computes that week's Sunday. Then,
	 * for each day in turn, it sets the label, starts the two loader threads and wires the header
	 * tap. Finally it shows the border on the highlighted weekday. The counter is raised before
	 * any thread starts, so an early finisher cannot drive it to zero while this page is still
	 * loading.
	 */
	public Object instantiateItem(View container, final int position) {
		// two loader threads (all day events and timed events) per day of the week
		numThreadsLoading.addAndGet(14);
		// Create a new two-way view and add it to the ViewPager.
		View pageView;
		// The tablet flag picks one of two layouts. Both layouts must provide every view id looked
		// up below, or the casts and calls fail.
		if(settings.getBoolean("isTablet", false))
			pageView = (LinearLayout) li.inflate(R.layout.week_view_tablet,null);
		else
			pageView = (LinearLayout) li.inflate(R.layout.week_view,null);
		((ViewPager) container).addView(pageView, 0);
		MyViews mv = new MyViews();
		mv.view = pageView;
		mv.position = position;
		// Registering the page lets later setDaySelected calls update its borders.
		views.add(mv);
		// Final copy captured by the seven header listeners so they can reach the enclosing
		// ViewFlipper.
		final View view = pageView;
		// get current day
		Calendar tempCal = Calendar.getInstance();
		// Moves from now by the page's offset in weeks. Page 285 is two weeks back and page 290 is
		// three weeks ahead.
		tempCal.add(Calendar.WEEK_OF_YEAR, position-TODAY);
		// Snaps to the Sunday of that week. tempCal is then advanced one day at a time for each
		// later column, so the order of the blocks below matters.
		tempCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		// setBigText moves tempCal to Saturday and back again, so it leaves tempCal on Sunday for
		// the columns that follow.
		setBigText(tempCal, (TextView)pageView.findViewById(R.id.weekText));
		// Initialize time slots list view
		String[] timeSlots = new String[]{"12 AM","","1 AM","","2 AM","","3 AM","",
				"4 AM","","5 AM","","6 AM","","7 AM","","8 AM","","9 AM","","10 AM","",
				"11 AM","","12 PM","","1 PM","","2 PM","","3 PM","","4 PM","","5 PM","",
				"6 PM","","7 PM","","8 PM","","9 PM","","10 PM","","11 PM",""};
		// The 48 labels give one row per half hour, matching the 48 event buckets built in
		// setUpDay. The empty strings are the half-past rows.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(currentActivity,R.layout.day_text, R.id.text, timeSlots);
		ListView timeSlotList = (ListView) pageView.findViewById(R.id.timeSlots);
		timeSlotList.setAdapter(adapter);
		// Initialize Sundays events
		TextView sunday = (TextView) pageView.findViewById(R.id.sunday);
		setTextView(tempCal,sunday);
		// The day key is the year, two-digit month and two-digit day, then "0000". Month field 0
		// and day 5 give the four-digit year followed by "01050000", parsed as one long.
		String sTimeString = tempCal.get(Calendar.YEAR) + nf.format((tempCal.get(Calendar.MONTH)+1)) + nf.format(tempCal.get(Calendar.DAY_OF_MONTH)) + "0000";				
		
		// The all-day window runs from the key to the key plus 1440, the same span that setUpDay
		// uses for timed events.
		setUpAllDayEvents((LinearLayout)pageView.findViewById(R.id.sundayAllDayEvents), Long.parseLong(sTimeString), Long.parseLong(sTimeString)+1440);
		ListView sundayList = (ListView) pageView.findViewById(R.id.sundayEvents);
		// Sunday and Saturday pass one background color string, and the weekday columns pass
		// another.
		setUpDay(sTimeString,sundayList,"#E5EFF5");
		// Tapping the Sunday header opens the day pager on that date. The six listeners below
		// follow the same steps, each with its own weekday constant.
		pageView.findViewById(R.id.tosunday).setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {
        		int dayOfWeekIn = Calendar.SUNDAY;
        		setDaySelected(dayOfWeekIn);
        		// The offset is counted from the real current weekday, not from this page's
        		// Sunday, because the day pager is positioned relative to today.
        		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        		// Both branches come to weeks*7 + (dayOfWeekIn - currentDay). On page 285 with
        		// today a Wednesday (4), tapping Sunday (1) gives -14 - 3 = -17 days.
        		int num = position - TODAY;
        		if(num < 0)
        			num = (num * 7) - (currentDay - dayOfWeekIn);
        		else
        			num = (num * 7) + (dayOfWeekIn - currentDay);
        		// The day pager's adapter is created if missing. Otherwise it is refreshed only
        		// when dayPagerOutOfDate, which defaults to true when absent, is set.
        		if(dayPager.getAdapter() == null) {
					dayPager.setAdapter(new DayViewPagerAdapter(currentActivity, dayPager, 
							Calendar.getInstance(), myDB));
				} else if(settings.getBoolean("dayPagerOutOfDate", true))
					dayPager.getAdapter().notifyDataSetChanged();
				// Records that the day pager is current and that the jump came from the week view.
				// The next tap then skips the refresh unless dayPagerOutOfDate is set again.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("current", 0);
				editor.putBoolean("dayPagerOutOfDate", false);
				editor.putBoolean("dateClickedWeek", true);
				editor.commit();
        		// A zero offset maps to page 2009, so the -17 day example above lands on page
        		// 1992. The adapter must already be set for this to take effect, which is why it
        		// is created first.
        		dayPager.setCurrentItem(num+2009);
        		// Casts the page's grandparent to ViewFlipper and shows its child 0. A different
        		// nesting would throw ClassCastException here.
        		ViewFlipper flipper = (ViewFlipper)view.getParent().getParent();
        		flipper.setDisplayedChild(0);
        	}
		});
		// initialize Mondays events
		tempCal.add(Calendar.DAY_OF_WEEK, 1);
		TextView monday = (TextView)pageView.findViewById(R.id.monday);
		setTextView(tempCal,monday);
		sTimeString = tempCal.get(Calendar.YEAR) + nf.format((tempCal.get(Calendar.MONTH)+1)) + nf.format(tempCal.get(Calendar.DAY_OF_MONTH)) + "0000";
		setUpAllDayEvents((LinearLayout)pageView.findViewById(R.id.mondayAllDayEvents), Long.parseLong(sTimeString), Long.parseLong(sTimeString)+1440);
		ListView mondayList = (ListView) pageView.findViewById(R.id.mondayEvents);
		setUpDay(sTimeString,mondayList,"#FBFDFE");
		pageView.findViewById(R.id.tomonday).setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {
        		int dayOfWeekIn = Calendar.MONDAY;
        		setDaySelected(dayOfWeekIn);
        		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        		int num = position - TODAY;
        		if(num < 0)
        			num = (num * 7) - (currentDay - dayOfWeekIn);
        		else
        			num = (num * 7) + (dayOfWeekIn - currentDay);
        		if(dayPager.getAdapter() == null) {
					dayPager.setAdapter(new DayViewPagerAdapter(currentActivity, dayPager, 
							Calendar.getInstance(), myDB));
				} else if(settings.getBoolean("dayPagerOutOfDate", true))
					dayPager.getAdapter().notifyDataSetChanged();
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("current", 0);
				editor.putBoolean("dayPagerOutOfDate", false);
				editor.putBoolean("dateClickedWeek", true);
				editor.commit();
        		dayPager.setCurrentItem(num+2009);
        		ViewFlipper flipper = (ViewFlipper)view.getParent().getParent();
        		flipper.setDisplayedChild(0);
        	}
        });	
		// initialize Tuesdays events
		tempCal.add(Calendar.DAY_OF_WEEK, 1);
		TextView tuesday = (TextView)pageView.findViewById(R.id.tuesday);
		setTextView(tempCal,tuesday);
		sTimeString = tempCal.get(Calendar.YEAR) + nf.format((tempCal.get(Calendar.MONTH)+1)) + nf.format(tempCal.get(Calendar.DAY_OF_MONTH)) + "0000";
		setUpAllDayEvents((LinearLayout)pageView.findViewById(R.id.tuesdayAllDayEvents), Long.parseLong(sTimeString), Long.parseLong(sTimeString)+1440);
		ListView tuesdayList = (ListView) pageView.findViewById(R.id.tuesdayEvents);
		setUpDay(sTimeString,tuesdayList,"#FBFDFE");
		pageView.findViewById(R.id.totuesday).setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {
        		int dayOfWeekIn = Calendar.TUESDAY;
        		setDaySelected(dayOfWeekIn);
        		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        		int num = position - TODAY;
        		if(num < 0)
        			num = (num * 7) - (currentDay - dayOfWeekIn);
        		else
        			num = (num * 7) + (dayOfWeekIn - currentDay);
        		if(dayPager.getAdapter() == null) {
					dayPager.setAdapter(new DayViewPagerAdapter(currentActivity, dayPager, 
							Calendar.getInstance(), myDB));
				} else if(settings.getBoolean("dayPagerOutOfDate", true))
					dayPager.getAdapter().notifyDataSetChanged();
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("current", 0);
				editor.putBoolean("dayPagerOutOfDate", false);
				editor.putBoolean("dateClickedWeek", true);
				editor.commit();
				dayPager.setCurrentItem(num+2009);
				ViewFlipper flipper = (ViewFlipper)view.getParent().getParent();
        		flipper.setDisplayedChild(0);
        	}
        });	
		// initialize Wednesdays events
		tempCal.add(Calendar.DAY_OF_WEEK, 1);
		TextView wednesday = (TextView)pageView.findViewById(R.id.wednesday);
		setTextView(tempCal,wednesday);
		sTimeString = tempCal.get(Calendar.YEAR) + nf.format((tempCal.get(Calendar.MONTH)+1)) + nf.format(tempCal.get(Calendar.DAY_OF_MONTH)) + "0000";
		setUpAllDayEvents((LinearLayout)pageView.findViewById(R.id.wednesdayAllDayEvents), Long.parseLong(sTimeString), Long.parseLong(sTimeString)+1440);
		ListView wednesdayList = (ListView) pageView.findViewById(R.id.wednesdayEvents);
		setUpDay(sTimeString,wednesdayList,"#FBFDFE");
		pageView.findViewById(R.id.towednesday).setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {
        		int dayOfWeekIn = Calendar.WEDNESDAY;
        		setDaySelected(dayOfWeekIn);
        		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        		int num = position - TODAY;
        		if(num < 0)
        			num = (num * 7) - (currentDay - dayOfWeekIn);
        		else
        			num = (num * 7) + (dayOfWeekIn - currentDay);
        		if(dayPager.getAdapter() == null) {
					dayPager.setAdapter(new DayViewPagerAdapter(currentActivity, dayPager, 
							Calendar.getInstance(), myDB));
				} else if(settings.getBoolean("dayPagerOutOfDate", true))
					dayPager.getAdapter().notifyDataSetChanged();
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("current", 0);
				editor.putBoolean("dayPagerOutOfDate", false);
				editor.putBoolean("dateClickedWeek", true);
				editor.commit();
				dayPager.setCurrentItem(num+2009);
				ViewFlipper flipper = (ViewFlipper)view.getParent().getParent();
        		flipper.setDisplayedChild(0);
        	}
        });	
		// initialize Thursdays events
		tempCal.add(Calendar.DAY_OF_WEEK, 1);
		TextView thursday = (TextView)pageView.findViewById(R.id.thursday);
		setTextView(tempCal,thursday);
		sTimeString = tempCal.get(Calendar.YEAR) + nf.format((tempCal.get(Calendar.MONTH)+1)) + nf.format(tempCal.get(Calendar.DAY_OF_MONTH)) + "0000";
		setUpAllDayEvents((LinearLayout)pageView.findViewById(R.id.thursdayAllDayEvents), Long.parseLong(sTimeString), Long.parseLong(sTimeString)+1440);
		ListView thursdayList = (ListView) pageView.findViewById(R.id.thursdayEvents);
		setUpDay(sTimeString,thursdayList,"#FBFDFE");
		pageView.findViewById(R.id.tothursday).setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {
        		int dayOfWeekIn = Calendar.THURSDAY;
        		setDaySelected(dayOfWeekIn);
        		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        		int num = position - TODAY;
        		if(num < 0)
        			num = (num * 7) - (currentDay - dayOfWeekIn);
        		else
        			num = (num * 7) + (dayOfWeekIn - currentDay);
        		if(dayPager.getAdapter() == null) {
					dayPager.setAdapter(new DayViewPagerAdapter(currentActivity, dayPager, 
							Calendar.getInstance(), myDB));
				} else if(settings.getBoolean("dayPagerOutOfDate", true))
					dayPager.getAdapter().notifyDataSetChanged();
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("current", 0);
				editor.putBoolean("dayPagerOutOfDate", false);
				editor.putBoolean("dateClickedWeek", true);
				editor.commit();
				dayPager.setCurrentItem(num+2009);
				ViewFlipper flipper = (ViewFlipper)view.getParent().getParent();
        		flipper.setDisplayedChild(0);
        	}
        });	
		// initialize Fridays events
		tempCal.add(Calendar.DAY_OF_WEEK, 1);
		TextView friday = (TextView)pageView.findViewById(R.id.friday);
		setTextView(tempCal,friday);
		sTimeString = tempCal.get(Calendar.YEAR) + nf.format((tempCal.get(Calendar.MONTH)+1)) + nf.format(tempCal.get(Calendar.DAY_OF_MONTH)) + "0000";
		setUpAllDayEvents((LinearLayout)pageView.findViewById(R.id.fridayAllDayEvents), Long.parseLong(sTimeString), Long.parseLong(sTimeString)+1440);
		ListView fridayList = (ListView) pageView.findViewById(R.id.fridayEvents);
		setUpDay(sTimeString,fridayList,"#FBFDFE");
		pageView.findViewById(R.id.tofriday).setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {
        		int dayOfWeekIn = Calendar.FRIDAY;
        		setDaySelected(dayOfWeekIn);
        		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        		int num = position - TODAY;
        		if(num < 0)
        			num = (num * 7) - (currentDay - dayOfWeekIn);
        		else
        			num = (num * 7) + (dayOfWeekIn - currentDay);
        		if(dayPager.getAdapter() == null) {
					dayPager.setAdapter(new DayViewPagerAdapter(currentActivity, dayPager, 
							Calendar.getInstance(), myDB));
				} else if(settings.getBoolean("dayPagerOutOfDate", true))
					dayPager.getAdapter().notifyDataSetChanged();
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("current", 0);
				editor.putBoolean("dayPagerOutOfDate", false);
				editor.putBoolean("dateClickedWeek", true);
				editor.commit();
				dayPager.setCurrentItem(num+2009);
				ViewFlipper flipper = (ViewFlipper)view.getParent().getParent();
        		flipper.setDisplayedChild(0);
        	}
        });	
		// initialize Saturdays events
		tempCal.add(Calendar.DAY_OF_WEEK, 1);
		TextView saturday = (TextView)pageView.findViewById(R.id.saturday);
		setTextView(tempCal,saturday);
		sTimeString = tempCal.get(Calendar.YEAR) + nf.format((tempCal.get(Calendar.MONTH)+1)) + nf.format(tempCal.get(Calendar.DAY_OF_MONTH)) + "0000";
		setUpAllDayEvents((LinearLayout)pageView.findViewById(R.id.saturdayAllDayEvents), Long.parseLong(sTimeString), Long.parseLong(sTimeString)+1440);
		ListView saturdayList = (ListView) pageView.findViewById(R.id.saturdayEvents);
		setUpDay(sTimeString,saturdayList,"#E5EFF5");
		pageView.findViewById(R.id.tosaturday).setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {
        		int dayOfWeekIn = Calendar.SATURDAY;
        		setDaySelected(dayOfWeekIn);
        		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        		int num = position - TODAY;
        		if(num < 0)
        			num = (num * 7) - (currentDay - dayOfWeekIn);
        		else
        			num = (num * 7) + (dayOfWeekIn - currentDay);
        		if(dayPager.getAdapter() == null) {
					dayPager.setAdapter(new DayViewPagerAdapter(currentActivity, dayPager, 
							Calendar.getInstance(), myDB));
				} else if(settings.getBoolean("dayPagerOutOfDate", true))
					dayPager.getAdapter().notifyDataSetChanged();
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("current", 0);
				editor.putBoolean("dayPagerOutOfDate", false);
				editor.putBoolean("dateClickedWeek", true);
				editor.commit();
				dayPager.setCurrentItem(num+2009);
				ViewFlipper flipper = (ViewFlipper)view.getParent().getParent();
        		flipper.setDisplayedChild(0);
        	}
        });
		// Shows the four border images on the header of the initially highlighted weekday.
		// Sunday's image ids have no suffix, and Monday through Saturday use the suffixes 2 to 7.
		View tempView;
		switch(dayOfWeek) {
		case Calendar.SUNDAY:
			tempView = pageView.findViewById(R.id.tosunday);
			((ImageView)tempView.findViewById(R.id.top)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.bottom)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.left)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.right)).setVisibility(View.VISIBLE);
			break;
		case Calendar.MONDAY:
			tempView = pageView.findViewById(R.id.tomonday);
			((ImageView)tempView.findViewById(R.id.top2)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.bottom2)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.left2)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.right2)).setVisibility(View.VISIBLE);
			break;
		case Calendar.TUESDAY:
			tempView = pageView.findViewById(R.id.totuesday);
			((ImageView)tempView.findViewById(R.id.top3)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.bottom3)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.left3)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.right3)).setVisibility(View.VISIBLE);
			break;
		case Calendar.WEDNESDAY:
			tempView = pageView.findViewById(R.id.towednesday);
			((ImageView)tempView.findViewById(R.id.top4)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.bottom4)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.left4)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.right4)).setVisibility(View.VISIBLE);
			break;
		case Calendar.THURSDAY:
			tempView = pageView.findViewById(R.id.tothursday);
			((ImageView)tempView.findViewById(R.id.top5)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.bottom5)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.left5)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.right5)).setVisibility(View.VISIBLE);
			break;
		case Calendar.FRIDAY:
			tempView = pageView.findViewById(R.id.tofriday);
			((ImageView)tempView.findViewById(R.id.top6)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.bottom6)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.left6)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.right6)).setVisibility(View.VISIBLE);
			break;
		case Calendar.SATURDAY:
			tempView = pageView.findViewById(R.id.tosaturday);
			((ImageView)tempView.findViewById(R.id.top7)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.bottom7)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.left7)).setVisibility(View.VISIBLE);
			((ImageView)tempView.findViewById(R.id.right7)).setVisibility(View.VISIBLE);
			break;
		}
		// The page view is the key object that isViewFromObject and destroyItem receive back.
		return pageView;
	}
	
	/**
	 * Writes a short label such as "Jan 5", made of a three-letter month chosen from the Calendar
	 * month constant and the unpadded day of month.
	 */
	private void setTextView(Calendar tempCal, TextView myText) {
		String text = "";
		switch(tempCal.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			text += "Jan ";
			break;
		case Calendar.FEBRUARY:
			text += "Feb ";
			break;
		case Calendar.MARCH:
			text += "Mar ";
			break;
		case Calendar.APRIL:
			text += "Apr ";
			break;
		case Calendar.MAY:
			text += "May ";
			break;
		case Calendar.JUNE:
			text += "Jun ";
			break;
		case Calendar.JULY:
			text += "Jul ";
			break;
		case Calendar.AUGUST:
			text += "Aug ";
			break;
		case Calendar.SEPTEMBER:
			text += "Sep ";
			break;
		case Calendar.OCTOBER:
			text += "Oct ";
			break;
		case Calendar.NOVEMBER:
			text += "Nov ";
			break;
		case Calendar.DECEMBER:
			text += "Dec ";
			break;
		}
		text += tempCal.get(Calendar.DAY_OF_MONTH);
		myText.setText(text);
	}
	
	/**
	 * Writes the page heading from this Sunday to the Saturday of the same week, such as "March 29
	 * to April 4, " followed by the year. The year is read after the move to Saturday, so a week
	 * that crosses into January shows the new year.
	 */
	private void setBigText(Calendar tempCal, TextView myText) {
		String text = "";
		switch(tempCal.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			text += "January ";
			break;
		case Calendar.FEBRUARY:
			text += "February ";
			break;
		case Calendar.MARCH:
			text += "March ";
			break;
		case Calendar.APRIL:
			text += "April ";
			break;
		case Calendar.MAY:
			text += "May ";
			break;
		case Calendar.JUNE:
			text += "June ";
			break;
		case Calendar.JULY:
			text += "July ";
			break;
		case Calendar.AUGUST:
			text += "August ";
			break;
		case Calendar.SEPTEMBER:
			text += "September ";
			break;
		case Calendar.OCTOBER:
			text += "October ";
			break;
		case Calendar.NOVEMBER:
			text += "November ";
			break;
		case Calendar.DECEMBER:
			text += "December ";
			break;
		}
		text += tempCal.get(Calendar.DAY_OF_MONTH) + " to ";
		// Moves to the Saturday of the calendar's current week. Its month can differ from
		// Sunday's, so the month switch is repeated.
		tempCal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		switch(tempCal.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			text += "January ";
			break;
		case Calendar.FEBRUARY:
			text += "February ";
			break;
		case Calendar.MARCH:
			text += "March ";
			break;
		case Calendar.APRIL:
			text += "April ";
			break;
		case Calendar.MAY:
			text += "May ";
			break;
		case Calendar.JUNE:
			text += "June ";
			break;
		case Calendar.JULY:
			text += "July ";
			break;
		case Calendar.AUGUST:
			text += "August ";
			break;
		case Calendar.SEPTEMBER:
			text += "September ";
			break;
		case Calendar.OCTOBER:
			text += "October ";
			break;
		case Calendar.NOVEMBER:
			text += "November ";
			break;
		case Calendar.DECEMBER:
			text += "December ";
			break;
		}
		text += tempCal.get(Calendar.DAY_OF_MONTH) + ", " + tempCal.get(Calendar.YEAR);
		// Restores Sunday because the caller keeps stepping tempCal forward a day at a time from
		// it.
		tempCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		myText.setText(text);
	}
	
	/**
	 * Detaches the page and drops the first tracked entry with this position, so setDaySelected no
	 * longer touches the page.
	 */
	public void destroyItem(View container, int position, Object object) {
		View view = (View) object;
		((ViewPager) container).removeView(view);
		for(int i=0; i<views.size(); ++i) {
			if(views.get(i).position == position) {
				views.get(i).view = null;
				views.remove(i);
				break;
			}
		}
	}

	/**
	 * No work is grouped around page updates, so this override and startUpdate are empty.
	 */
	@Override
	public void finishUpdate(View container) {
		
	}

	@Override
	public void restoreState(Parcelable bundle, ClassLoader cl) {
		
	}

	/**
	 * Returning null gives the pager no adapter state to keep, and restoreState ignores whatever
	 * it receives.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}
	
	/**
	 * Moves the highlight to another weekday on every tracked page. The new day's four border
	 * images become visible, the old day's become invisible, and then dayOfWeek is updated so that
	 * later pages match. Passing the weekday already selected does nothing.
	 */
	public void setDaySelected(int dayOfWeekIn) {
		if(dayOfWeek != dayOfWeekIn) {
			View tempView, oldView;
			for(int i=0; i<views.size(); ++i) {
				View view = views.get(i).view;
				switch(dayOfWeekIn) {
				case Calendar.SUNDAY:
					tempView = view.findViewById(R.id.tosunday);
					((ImageView)tempView.findViewById(R.id.top)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.bottom)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.left)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.right)).setVisibility(View.VISIBLE);
					break;
				case Calendar.MONDAY:
					tempView = view.findViewById(R.id.tomonday);
					((ImageView)tempView.findViewById(R.id.top2)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.bottom2)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.left2)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.right2)).setVisibility(View.VISIBLE);
					break;
				case Calendar.TUESDAY:
					tempView = view.findViewById(R.id.totuesday);
					((ImageView)tempView.findViewById(R.id.top3)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.bottom3)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.left3)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.right3)).setVisibility(View.VISIBLE);
					break;
				case Calendar.WEDNESDAY:
					tempView = view.findViewById(R.id.towednesday);
					((ImageView)tempView.findViewById(R.id.top4)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.bottom4)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.left4)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.right4)).setVisibility(View.VISIBLE);
					break;
				case Calendar.THURSDAY:
					tempView = view.findViewById(R.id.tothursday);
					((ImageView)tempView.findViewById(R.id.top5)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.bottom5)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.left5)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.right5)).setVisibility(View.VISIBLE);
					break;
				case Calendar.FRIDAY:
					tempView = view.findViewById(R.id.tofriday);
					((ImageView)tempView.findViewById(R.id.top6)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.bottom6)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.left6)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.right6)).setVisibility(View.VISIBLE);
					break;
				case Calendar.SATURDAY:
					tempView = view.findViewById(R.id.tosaturday);
					((ImageView)tempView.findViewById(R.id.top7)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.bottom7)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.left7)).setVisibility(View.VISIBLE);
					((ImageView)tempView.findViewById(R.id.right7)).setVisibility(View.VISIBLE);
					break;
				}
				// The old borders are found through dayOfWeek, which still holds the previous
				// weekday until the assignment after the loop.
				switch(dayOfWeek) {
				case Calendar.SUNDAY:
					oldView = view.findViewById(R.id.tosunday);
					((ImageView)oldView.findViewById(R.id.top)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.bottom)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.left)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.right)).setVisibility(View.INVISIBLE);
					break;
				case Calendar.MONDAY:
					oldView = view.findViewById(R.id.tomonday);
					((ImageView)oldView.findViewById(R.id.top2)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.bottom2)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.left2)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.right2)).setVisibility(View.INVISIBLE);
					break;
				case Calendar.TUESDAY:
					oldView = view.findViewById(R.id.totuesday);
					((ImageView)oldView.findViewById(R.id.top3)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.bottom3)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.left3)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.right3)).setVisibility(View.INVISIBLE);
					break;
				case Calendar.WEDNESDAY:
					oldView = view.findViewById(R.id.towednesday);
					((ImageView)oldView.findViewById(R.id.top4)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.bottom4)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.left4)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.right4)).setVisibility(View.INVISIBLE);
					break;
				case Calendar.THURSDAY:
					oldView = view.findViewById(R.id.tothursday);
					((ImageView)oldView.findViewById(R.id.top5)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.bottom5)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.left5)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.right5)).setVisibility(View.INVISIBLE);
					break;
				case Calendar.FRIDAY:
					oldView = view.findViewById(R.id.tofriday);
					((ImageView)oldView.findViewById(R.id.top6)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.bottom6)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.left6)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.right6)).setVisibility(View.INVISIBLE);
					break;
				case Calendar.SATURDAY:
					oldView = view.findViewById(R.id.tosaturday);
					((ImageView)oldView.findViewById(R.id.top7)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.bottom7)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.left7)).setVisibility(View.INVISIBLE);
					((ImageView)oldView.findViewById(R.id.right7)).setVisibility(View.INVISIBLE);
					break;
				}
			}
			dayOfWeek = dayOfWeekIn;
		}
	}
	
	/**
	 * Collects the timed events for one day key into list, running one query per viewed calendar.
	 * An event matches if it starts inside the window, ends strictly inside it, or spans past both
	 * ends. The bounds are inlined as quoted text while the calendar id is bound as a parameter.
	 * On failure the error is logged online and shown to the user, and rows already added stay in
	 * list.
	 */
	private void getEvents(ArrayList<EventItem> list, long startDate) {
		// The window end is the key plus 1440, written in the same numeric form as the key.
		long endDate = startDate + 1440;
		try {
			for(int i=0; i<calendarIDs.length; ++i) {
				// The test reads element 0 on every pass, so the whole loop does nothing when the
				// stored list was empty and split left a single empty string.
				if(calendarIDs[0].equals("")) {
					// do nothing
				} else {
					Cursor c = myDB.rawQuery("SELECT * FROM Events WHERE ((" +
							"EVENT_START_DATE >= '" + startDate + "' AND " +
							"EVENT_START_DATE <= '" + endDate + "') OR " +
							"(EVENT_END_DATE > '" + startDate + "' AND " +
							"EVENT_END_DATE < '" + endDate + "') OR " +
							"(EVENT_START_DATE <= '" + startDate + "' AND " +
							"EVENT_END_DATE > '" + endDate + "')) AND " +
							"EVENT_CALENDAR_ID = ? AND " +
							"EVENT_ALL_DAY = 'False'", new String[] { calendarIDs[i] });
					// The cursor is registered with the activity only while it is read, then
					// unregistered and closed below.
					currentActivity.startManagingCursor(c);
					// Rows are read by count, not by the return value of moveToNext, and each
					// EVENT_STRING becomes one EventItem.
					int eff = c.getCount();
					if(eff != 0) {
						c.moveToFirst();
						for(int j = 0; j< eff; ++j) {
							list.add(new EventItem(c.getString(c.getColumnIndex("EVENT_STRING"))));
							c.moveToNext();
						}
					}
					currentActivity.stopManagingCursor(c);
					c.close();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
			helperMethods.displayMessage("Error loading events from database.", currentActivity);
		}
	}
	
	/**
	 * Loads one day's all-day events on a new thread and appends one tappable row per event to
	 * layout. Each row opens a vertical quick-action menu with a single item whose icon reflects
	 * edit permission, and choosing that item views or edits the event. Rows are added through
	 * runOnUiThread because only the UI thread may change the layout.
	 */
	private void setUpAllDayEvents(final LinearLayout layout, final long startDate, final long endDate) {
		Thread bg = new Thread(new Runnable() {
			public void run() {
				try {
					// get all events
					ArrayList<EventItem> list = new ArrayList<EventItem>();
					getAllDayEvents(list, startDate, endDate);
					for(int i=0; i<list.size(); ++i) {
						final EventItem ei = list.get(i);
						final View v = li.inflate(R.layout.all_day_event, null);
						((TextView)v.findViewById(R.id.allDayEventName)).setText(ei.getName());
						// The single menu item carries the event's name, "All Day" as its time,
						// and its calendar name.
						MyActionItem ai = new MyActionItem();
						ai.setTitle(ei.getName());
						ai.setTime("All Day");
						ai.setCalendarName(ei.getCalendarName());
						ai.setIcon(ei.canEdit()?"Edit":"View");
						final MyQuickActionVertical eventList = new MyQuickActionVertical(currentActivity);
						eventList.addActionItem(ai);
						eventList.setOnActionItemClickListener(new MyQuickActionVertical.OnActionItemClickListener() {			
							@Override
							// when a quick option is clicked
							public void onItemClick(MyQuickActionVertical source, int pos,	int actionId) {
								// Read-only events open the view dialog on the UI thread, and
								// editable events go to the edit screen.
								if(!ei.canEdit()) {
									// user can't edit, so they can only view
									currentActivity.runOnUiThread(new Runnable() {
										public void run() {
											ViewEventDialog.displayEvent(ei, currentActivity);
										}
									});
								} else {
									// user can edit, so allow them to edit
									EditEvent.editEvent(ei, currentActivity);
								}
							}
						});
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								eventList.show(v);
							}
						});
						// One task is posted per event, so rows are added in the order the queries
						// returned them.
						currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								layout.addView(v);
							}
						});
					}
				} catch(Exception e) {
					// Failures are logged and reported, but control still reaches the counting
					// below.
					e.printStackTrace();
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String stacktrace = sw.toString();
					helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
					helperMethods.displayMessage("Error setting up all day events.", currentActivity);
				}
				// This runs after the try, so each thread decrements exactly once whether it
				// succeeded or caught a failure. The thread that brings the count to zero
				// dismisses the dialog if it is still showing. The application-wide wait count is
				// then lowered as well.
				if(numThreadsLoading.decrementAndGet() == 0 && dialog != null && dialog.isShowing())
					DialogDismisser.handleDismiss(dialog);
				// decrement threads currently waiting on database operations
				((AppContainer)currentActivity.getApplication()).decrementWaitNum();
			}
		});
		bg.start();
	}
	
	/**
	 * Uses the same query, cursor handling and error reporting as getEvents, but for rows flagged
	 * EVENT_ALL_DAY = 'True', with the window end passed in by the caller.
	 */
	private void getAllDayEvents(ArrayList<EventItem> list, long startDate, long endDate) {
		try {
			for(int i=0; i<calendarIDs.length; ++i) {
				if(calendarIDs[0].equals("")) {
					// do nothing
				} else {
					Cursor c = myDB.rawQuery("SELECT * FROM Events WHERE ((" +
							"EVENT_START_DATE >= '" + startDate + "' AND " +
							"EVENT_START_DATE <= '" + endDate + "') OR " +
							"(EVENT_END_DATE > '" + startDate + "' AND " +
							"EVENT_END_DATE < '" + endDate + "') OR " +
							"(EVENT_START_DATE <= '" + startDate + "' AND " +
							"EVENT_END_DATE > '" + endDate + "')) AND " +
							"EVENT_CALENDAR_ID = ? AND " +
							"EVENT_ALL_DAY = 'True'", new String[] { calendarIDs[i] });
					currentActivity.startManagingCursor(c);
					int eff = c.getCount();
					if(eff != 0) {
						c.moveToFirst();
						for(int j = 0; j< eff; ++j) {
							list.add(new EventItem(c.getString(c.getColumnIndex("EVENT_STRING"))));
							c.moveToNext();
						}
					}
					currentActivity.stopManagingCursor(c);
					c.close();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
			helperMethods.displayMessage("Error loading all day events from database.", currentActivity);
		}
	}
	
	/**
	 * Loads one day's timed events on a new thread and sorts them into 48 half-hour buckets. It
	 * then installs an adapter on the day's list on the UI thread and counts down like
	 * setUpAllDayEvents. The query loop repeats the one in getEvents inline.
	 */
	private void setUpDay(final String sTimeString, final ListView dayEventsList, final String backgroundColorIn) {
		Thread bg = new Thread(new Runnable() {
			public void run() {
				try {
					// get all events
					ArrayList<EventItem> list = new ArrayList<EventItem>();
					long startDate = Long.parseLong(sTimeString);
					long endDate = startDate + 1440;
					for(int i=0; i<calendarIDs.length; ++i) {
						if(calendarIDs[0].equals("")) {
							// do nothing
						} else {
							Cursor c = myDB.rawQuery("SELECT * FROM Events WHERE ((" +
									"EVENT_START_DATE >= '" + startDate + "' AND " +
									"EVENT_START_DATE <= '" + endDate + "') OR " +
									"(EVENT_END_DATE > '" + startDate + "' AND " +
									"EVENT_END_DATE < '" + endDate + "') OR " +
									"(EVENT_START_DATE <= '" + startDate + "' AND " +
									"EVENT_END_DATE > '" + endDate + "')) AND " +
									"EVENT_CALENDAR_ID = ? AND " +
									"EVENT_ALL_DAY = 'False'", new String[] { calendarIDs[i] });
							currentActivity.startManagingCursor(c);
							int eff = c.getCount();
							if(eff != 0) {
								c.moveToFirst();
								for(int j = 0; j< eff; ++j) {
									list.add(new EventItem(c.getString(c.getColumnIndex("EVENT_STRING"))));
									c.moveToNext();
								}
							}
							currentActivity.stopManagingCursor(c);
							c.close();
						}
					}
					// One bucket per row of the time-slot list, so index 0 lines up with the "12
					// AM" row.
					ArrayList<ArrayList<WeekEventItem>> eventList = new ArrayList<ArrayList<WeekEventItem>>();
					for(int i=0; i<48; ++i) {
						eventList.add(new ArrayList<WeekEventItem>());
					}
					for(int i=0; i<list.size(); ++i) {
						// Each event is wrapped with this day's key and copied into every bucket
						// it covers. A first position of 18 with 3 slots fills buckets 18, 19 and
						// 20, so a long event appears in several rows.
						WeekEventItem wei = new WeekEventItem(list.get(i), Long.parseLong(sTimeString));
						int startPosition = wei.getFirstPosition();
						// The j < size check clips events whose slots would run past bucket 47.
						for(int j=startPosition; j<(wei.getNumHalfHourSlots()+startPosition) && j < eventList.size(); ++j)
							eventList.get(j).add(wei);
					}
					// The adapter is set through runOnUiThread because the list view belongs to
					// the UI thread.
					currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							dayEventsList.setAdapter(new DayWeekLazyAdapter(currentActivity,eventList, backgroundColorIn));
						}
					});
				} catch(Exception e) {
					e.printStackTrace();
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String stacktrace = sw.toString();
					helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
					helperMethods.displayMessage("Error setting up day.", currentActivity);
				}
				// Same single decrement as in setUpAllDayEvents, reached after success or a caught
				// failure. Whichever of a page's 14 threads ends last may be the one that
				// dismisses the dialog.
				if(numThreadsLoading.decrementAndGet() == 0 && dialog != null && dialog.isShowing())
					DialogDismisser.handleDismiss(dialog);
				// decrement threads currently waiting on database operations
				((AppContainer)currentActivity.getApplication()).decrementWaitNum();
			}
		});
		bg.start();
	}

}
