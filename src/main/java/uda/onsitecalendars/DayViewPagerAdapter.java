/*
 * Fills a ViewPager with one page per calendar day. Each page shows that day's events, read from a
 * SQLite Events table. instantiateItem inflates a day_view page, sets its date header, and starts
 * a worker thread. For each calendar ID listed in the "viewedCalendarIDs" preference, that thread
 * reads the timed events, sorts them into 48 half-hour slots, and hands the slots to a
 * DayLazyAdapter on the UI thread. A second thread adds the day's all-day events as clickable
 * rows. The calendarIDs field is shared by these threads. It is re-read from preferences by
 * notifyDataSetChanged, by the day worker and by getEvents.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DayViewPagerAdapter extends PagerAdapter
{
	private Activity currentActivity;
	private SQLiteDatabase myDB;
	private ViewPager currentPager;
	private Calendar today;
	private LayoutInflater li;
	public static final int EDITEVENT = 12347;
	/**
	 * Pager position of the current date. Position p shows the date p - 2009 days away from now.
	 */
	private final int TODAY = 2009;
	private helper helperMethods;
	private SharedPreferences settings;
	/**
	 * Comma-split "viewedCalendarIDs" preference. An empty preference splits to the one-element
	 * array {""}, which the query loops test through element 0 so that they skip every query.
	 */
	private String [] calendarIDs;
	
	public DayViewPagerAdapter(Activity a, ViewPager p, Calendar c, SQLiteDatabase db)
	{
		currentActivity = a;
		helperMethods = new helper( a );
		myDB = db;
		currentPager = p;
		today = c;
		// Mode 0 is Context.MODE_PRIVATE.
		settings = a.getSharedPreferences( "DefaultSettings", 0 );
		li = currentActivity.getLayoutInflater();
		calendarIDs = settings.getString( "viewedCalendarIDs", "" ).split( "," );
	}
	/**
	 * Refreshes the calendar selection before super notifies the pager, so pages rebuilt after the
	 * notification query the current set of calendars.
	 */
	public void notifyDataSetChanged(){
		calendarIDs = settings.getString( "viewedCalendarIDs", "" ).split( "," );
		super.notifyDataSetChanged();
	}
	@Override
	public int getCount()
	{
		// Twice TODAY, so positions 0 to 4017 cover 2009 days before today through 2008 days
		// after.
		return 4018;
	}
	
	@Override
	public Object instantiateItem(View collection, int position)
	{
		
		// The page is inflated with no parent; it is attached to the pager at the end of this
		// method.
		final LinearLayout view = (LinearLayout) li.inflate(R.layout.day_view, null);
		
		Calendar c = Calendar.getInstance( );
		
		// Calendar.add carries across month and year ends. Position 2010 gives tomorrow; position
		// 0 gives 2009 days ago.
		c.add( Calendar.DAY_OF_YEAR ,  position - TODAY);
		
		setTextView( c, (TextView) view.findViewById( R.id.currentDate ) );
		
		
		DecimalFormat nf = new DecimalFormat("00");
		// Builds the day start as yyyyMMdd followed by "0000". For 5 March 2012 this is
		// "201203050000", so sTime is 201203050000.
		String sTimeString = c.get( Calendar.YEAR ) + nf.format(  c.get( Calendar.MONTH ) + 1 ) + nf.format( c.get( Calendar.DAY_OF_MONTH ) ) + "0000";
		final long sTime = Long.parseLong(  sTimeString );
		
		// Database reads run off the UI thread. The page is added to the pager right away, and its
		// lists fill in when the threads finish.
		Thread bg = new Thread(new Runnable(){
			public void run() {
				// Gives this worker thread a Looper, which Android requires before code on the
				// thread creates a Handler.
				Looper.prepare();
				try
				{
					
					//Set up all day events
					setUpAllDayEvents( (LinearLayout) view.findViewById( R.id.allDayList ), sTime, sTime + 1440);
					
					//Get a list of the events for the day
					ArrayList<EventItem> list = new ArrayList<EventItem>();
					long startDate = sTime;
					long endDate = sTime + 1440;
					// Re-reads the selection so this page reflects the latest preference, even if
					// notifyDataSetChanged was not called.
					calendarIDs = settings.getString( "viewedCalendarIDs", "" ).split( "," );
					for ( int i = 0; i < calendarIDs.length; i++ ){
						//Get the events in the range from the database
						if ( ! calendarIDs[ 0 ].equals( "" )){
							// Matches a timed event if it starts in the window, ends in the
							// window, or covers the whole window. The dates are compared as quoted
							// text, and only the calendar ID is bound as a parameter.
							Cursor c = myDB.rawQuery( "SELECT * FROM Events WHERE " +
									"((EVENT_START_DATE >= '" + startDate + "' AND EVENT_START_DATE <= '" + endDate + "') OR " +
									"(EVENT_END_DATE >= '" + startDate + "' AND EVENT_END_DATE <= '" + endDate + "') OR " +
									"(EVENT_START_DATE <= '" + startDate + "' AND EVENT_END_DATE >= '" + endDate + "')) AND " +
									"EVENT_CALENDAR_ID = ? AND " +
									"EVENT_ALL_DAY = 'False'", new String[]{ calendarIDs[ i ] });
						
							// The cursor is registered with the activity only while it is read,
							// then unregistered and closed, so no cursor stays open after the
							// loop.
							currentActivity.startManagingCursor( c );
							int eff = c.getCount();
							if (eff!=0){
								//Add the events to the list of events for the day
								c.moveToFirst();
								for (int j = 0; j < eff; j++){
									list.add( new EventItem( c.getString( c.getColumnIndex( "EVENT_STRING" ) ) ) );
									c.moveToNext();
								}//end for
							}//end if
							currentActivity.stopManagingCursor( c );
							c.close();
						}//end if
					}//end for
				
					//Generate a list of lists of event items, one list per half-hour slot
					ArrayList<ArrayList<DayEventItem>> eventList = new ArrayList<ArrayList<DayEventItem>>();
					// Slot i covers the i-th half hour of the day, so the page's list has 48 rows.
					for (int i = 0; i < 48; i++){
						eventList.add( new ArrayList<DayEventItem>() );
					}
					EventItem ei;
					DayEventItem wei;
					for ( int i = 0; i < list.size(); i++ )
					{
						ei = list.get( i );
						wei = new DayEventItem( ei, sTime );
						int startPosition = wei.getFirstPosition();
						// Adds the event to each slot it occupies. The j < 48 check drops slots
						// past the end of the day: first position 46 with 4 slots fills only slots
						// 46 and 47.
						for (int j = startPosition; j < wei.getNumHalfHourSlots() + startPosition; j++)
							if (j < eventList.size()){
								eventList.get( j ).add( wei );
							}
					}
					// The ListView may only be touched on the UI thread, so the adapter is set
					// through runOnUiThread.
					currentActivity.runOnUiThread(new Runnable(){
						public void run() {
							ListView eventListView = (ListView) view.findViewById( R.id.eventTable );
							
							DayLazyAdapter adapter = new DayLazyAdapter( currentActivity, eventList );
					        
					        eventListView.setAdapter( adapter );
						}
					});
				}
				catch(Exception e){
					// Any failure while building the page is printed, sent with its stack trace
					// through addOnlineErrorLogEntry, and reported to the user. The page then
					// keeps its empty event list.
					e.printStackTrace();
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter( sw );
					e.printStackTrace( pw );
					String stacktrace = sw.toString();
					helperMethods.addOnlineErrorLogEntry( e.getMessage(), stacktrace );
					helperMethods.displayMessage( "Error setting up day.",
							currentActivity );
				}
			}//end run
		});
		
		bg.start();
		
		((ViewPager) collection).addView( view, 0 );
		
		return view;
		
	}
	/**
	 * Formats a header such as "Monday, March 5, 2012" from the weekday, month name, day of month
	 * and year.
	 */
	private void setTextView( Calendar c, TextView t )
	{
		int day = c.get( Calendar.DAY_OF_WEEK );
		String text = "";
		switch(day){
			case Calendar.SUNDAY:
				text += "Sunday, ";
				break;
			case Calendar.MONDAY:
				text += "Monday, ";
				break;
			case Calendar.TUESDAY:
				text += "Tuesday, ";
				break;
			case Calendar.WEDNESDAY:
				text += "Wednesday, ";
				break;
			case Calendar.THURSDAY:
				text += "Thursday, ";
				break;
			case Calendar.FRIDAY:
				text += "Friday, ";
				break;
			case Calendar.SATURDAY:
				text += "Saturday, ";
				break;
		
		}//end switch
		day = c.get( Calendar.MONTH );
		switch( day ){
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
				
		}//end switch
		day = c.get( Calendar.DAY_OF_MONTH );
		
		text += day + ", ";
		
		day = c.get(Calendar.YEAR);
		
		text += day;
		final TextView myText = t;
		final String text2 = text;
		// Posted to the UI thread so the method also works when called from a worker thread. On
		// the UI thread, runOnUiThread runs the Runnable at once.
		currentActivity.runOnUiThread(new Runnable(){
			public void run() {
				myText.setText( text2 );
			}
		});
		
	}
	
	@Override
    public void destroyItem(View collection, int position, Object view) {
      // The object made by instantiateItem is the page view itself, so it can be removed directly.
      View v = (View) view;
      ((ViewPager)collection).removeView(v);
    }
    
    @Override
    public void finishUpdate(View container) {
      
    }

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// Identity test, valid because instantiateItem returns the inflated view as the page key.
		return view == ((View)obj);
	}
	
	@Override
    public void restoreState(Parcelable state, ClassLoader loader) {
      
    }
	@Override
    public Parcelable saveState() {
      // No pager state is saved, so after a restore every page is rebuilt from its position alone.
      return null;
    }
    
    

	 @Override
	  public void startUpdate(View container) {}
	
	 /**
	  * Appends the day's timed events for the viewed calendars to the caller's list, using the
	  * same query and selection refresh as the day worker in instantiateItem. On an error the list
	  * keeps whatever rows were added before the failure.
	  */
	 private void getEvents(ArrayList<EventItem> list, Long startDate, Long endDate)
		{
			try
			{
				calendarIDs = settings.getString( "viewedCalendarIDs", "" ).split( "," );
				for ( int i = 0; i < calendarIDs.length; i++ ){
					//Get the events in the range from the database
					if ( ! calendarIDs[ 0 ].equals( "" )){
						Cursor c = myDB.rawQuery( "SELECT * FROM Events WHERE " +
								"((EVENT_START_DATE >= '" + startDate + "' AND EVENT_START_DATE <= '" + endDate + "') OR " +
								"(EVENT_END_DATE >= '" + startDate + "' AND EVENT_END_DATE <= '" + endDate + "') OR " +
								"(EVENT_START_DATE <= '" + startDate + "' AND EVENT_END_DATE >= '" + endDate + "')) AND " +
								"EVENT_CALENDAR_ID = ? AND " +
								"EVENT_ALL_DAY = 'False'", new String[]{ calendarIDs[ i ] });
						
						currentActivity.startManagingCursor( c );
						int eff = c.getCount();
						if (eff!=0){
							//Add the events to the list of events for the day
							c.moveToFirst();
							for (int j = 0; j < eff; j++){
								list.add( new EventItem( c.getString( c.getColumnIndex( "EVENT_STRING" ) ) ) );
								c.moveToNext();
							}//end for
						}//end if
						currentActivity.stopManagingCursor( c );
						c.close();
					}//end if
				}//end for
			
			}
			catch(Exception e){
				e.printStackTrace();
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter( sw );
				e.printStackTrace( pw );
				String stacktrace = sw.toString();
				helperMethods.addOnlineErrorLogEntry( e.getMessage(), stacktrace );
				helperMethods.displayMessage( "Error loading events from database.",
						currentActivity );
			}
			
			
		}
	 
	//THREAD!
	private void setUpAllDayEvents( final LinearLayout l, final long startDate, final long endDate )
	{
		// Runs on its own thread, started from the day worker. It uses the calendarIDs value
		// already in the field and does not re-read preferences.
		Thread bg = new Thread(new Runnable(){

			public void run() {
				
				//Get all day events for the day
				ArrayList<EventItem> list = new ArrayList<EventItem>();
				try
				{
					
					
					for ( int i = 0; i < calendarIDs.length; i++ ){
						//Get the events in the range from the database
						if ( ! calendarIDs[ 0 ].equals( "" )){
							// Same overlap test as the timed-event query, but selects rows whose
							// EVENT_ALL_DAY is 'True'.
							Cursor c = myDB.rawQuery( "SELECT * FROM Events WHERE " +
									"((EVENT_START_DATE >= '" + startDate + "' AND EVENT_START_DATE <= '" + endDate + "') OR " +
									"(EVENT_END_DATE >= '" + startDate + "' AND EVENT_END_DATE <= '" + endDate + "') OR " +
									"(EVENT_START_DATE <= '" + startDate + "' AND EVENT_END_DATE >= '" + endDate + "')) AND " +
									"EVENT_CALENDAR_ID = ? AND " +
									"EVENT_ALL_DAY = 'True'", new String[]{ calendarIDs[ i ] });
						
							currentActivity.startManagingCursor( c );
							int eff = c.getCount();
							if (eff!=0){
								//Add the events to the list of events for the day
								c.moveToFirst();
								for (int j = 0; j < eff; j++){
									list.add( new EventItem( c.getString( c.getColumnIndex( "EVENT_STRING" ) ) ) );
									c.moveToNext();
								}//end for
							}//end if
							currentActivity.stopManagingCursor( c );
							c.close();
						}//end if
					}//end for
				}
				catch(Exception e){
					// A failed query is reported, but any events read before the failure are still
					// shown by the loop below.
					e.printStackTrace();
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter( sw );
					e.printStackTrace( pw );
					String stacktrace = sw.toString();
					helperMethods.addOnlineErrorLogEntry( e.getMessage(), stacktrace );
					helperMethods.displayMessage( "Error loading events from database.",
							currentActivity );
				}
				DecimalFormat nf = new DecimalFormat("00");
				for(int index=0;index<list.size();index++)
				{
					//Add all day events to the screen
					final EventItem ei = list.get(index);
					View v = li.inflate(R.layout.all_day_event, null);
					((TextView) v.findViewById( R.id.allDayEventName )).setText( ei.getName() );
					// Each row gets a one-item quick-action popup labelled "All Day". Its icon is
					// "Edit" or "View", depending on whether the event can be edited.
					MyActionItem ai = new MyActionItem();
					ai.setTitle(ei.getName());
					ai.setTime("All Day");
					ai.setCalendarName(ei.getCalendarName());
					ai.setIcon( ei.canEdit() ? "Edit" : "View" );
					final MyQuickActionVertical  eventList = new MyQuickActionVertical( currentActivity );
					eventList.addActionItem(ai);
					eventList.setOnActionItemClickListener(new MyQuickActionVertical.OnActionItemClickListener() {			
						public void onItemClick(MyQuickActionVertical source,
								int pos, int actionId) {
							
							// Events that cannot be edited open the read-only dialog on the UI
							// thread. Editable events go straight to the edit screen.
							if ( ! ei.canEdit() ){
								currentActivity.runOnUiThread( new Runnable(){
									public void run(){
										//Show the event read-only
										ViewEventDialog.displayEvent( ei, currentActivity );
									}
								});
							}else{
								//Go to the edit event screen
								EditEvent.editEvent( ei, currentActivity );
							}
							
						}
					});
					
					
					// Tapping the row opens its popup anchored to that row.
					v.setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
					    	eventList.show(v);
					    }
					});
					
					final LinearLayout lFinal = l;
					final View vFinal = v;
					// Rows are built on the worker thread but attached to the layout on the UI
					// thread, one post per event, in query order.
					currentActivity.runOnUiThread( new Runnable(){
						public void run()
						{
							lFinal.addView(vFinal);
						}
					});
				}//end for
			}//end run
		});
		bg.start();
		
		
	}
	
	//Get information about all day events
	private void getAllDayEvents(ArrayList<EventItem> list, long startDate, long endDate)
	{
		// Errors are reported as in the other loaders, leaving the list partly filled.
		try
		{
			for ( int i = 0; i < calendarIDs.length; i++ ){
				//Get the events in the range from the database
				if ( ! calendarIDs[ 0 ].equals( "" )){
					Cursor c = myDB.rawQuery( "SELECT * FROM Events WHERE " +
							"((EVENT_START_DATE >= '" + startDate + "' AND EVENT_START_DATE <= '" + endDate + "') OR " +
							"(EVENT_END_DATE >= '" + startDate + "' AND EVENT_END_DATE <= '" + endDate + "') OR " +
							"(EVENT_START_DATE <= '" + startDate + "' AND EVENT_END_DATE >= '" + endDate + "')) AND " +
							"EVENT_CALENDAR_ID = ? AND " +
							"EVENT_ALL_DAY = 'True'", new String[]{ calendarIDs[ i ] });
				
					currentActivity.startManagingCursor( c );
					int eff = c.getCount();
					if (eff!=0){
						//Add the events to the list of events for the day
						c.moveToFirst();
						for (int j = 0; j < eff; j++){
							list.add( new EventItem( c.getString( c.getColumnIndex( "EVENT_STRING" ) ) ) );
							c.moveToNext();
						}//end for
					}//end if
					currentActivity.stopManagingCursor( c );
					c.close();
				}//end if
			}//end for
		}
		catch(Exception e){
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			e.printStackTrace( pw );
			String stacktrace = sw.toString();
			helperMethods.addOnlineErrorLogEntry( e.getMessage(), stacktrace );
			helperMethods.displayMessage( "Error loading events from database.",
					currentActivity );
		}

	}
	
}
