/*
 * Shows the signed-in user's calendar events in day, week and month pagers held in a ViewFlipper,
 * caches events, calendars and contacts from a SOAP web service in a local SQLite database, and
 * hosts a settings page, a tablet quick-add form and an app-launcher drawer. onCreate stores the
 * login, clearing the cache when the account changes, and then calls setUpMyUI, which wires the
 * listeners and starts refresh or doFailedUploads. Those start worker threads (getCalendars,
 * getContacts, getEvents) that write to the database and post back to the UI thread to rebuild the
 * visible pager's adapter. The page-change listeners keep currentlySelectedDate and the three
 * pager positions in step, so switching views lands on the same date, while preference flags
 * record which pagers are stale and which view is current. Events created offline are queued in a
 * FailedUploads table and replayed before the next download, and every view change is pushed onto
 * an application-wide back stack that onBackPressed unwinds.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Every field is shared between the UI thread and the worker threads started below. Those threads
 * read settings and myDB directly and post UI changes back with runOnUiThread. flippedTo lets code
 * move a pager without the page-change listeners treating the move as a user swipe.
 */
public class Radio_Group extends Activity {
	/**
	 * Child indexes used throughout: 0 day, 1 week, 2 month, 3 settings page. View number 5 maps
	 * to child 3.
	 */
	private ViewFlipper vf; //container for different view types
	/**
	 * All three pagers follow one convention: the item index is an offset from a fixed item that
	 * stands for today, and the matching position field below records where the user is now.
	 */
	private ViewPager dayPager;
	private ViewPager monthPager;
	private ViewPager weekPager;
	/**
	 * The date the user is looking at. The page-change listeners rebuild it from the current time
	 * plus the pager's offset. It seeds the selected day of new adapters, the time of new events,
	 * the quick-add times and the event download window.
	 */
	private Calendar currentlySelectedDate;
	/**
	 * Item 2009 is today because the day listener sets the date to now plus (item - 2009) days.
	 * The month and week listeners shift this by the number of days they move, so the day pager
	 * opens on the same date.
	 */
	private int dayPosition; //day pager position (starts at 2009)
	/**
	 * Item 66 is the current month, because the month listener adds item - 66 months. The week and
	 * day listeners move it by one step when a change crosses a month boundary.
	 */
	private int monthPosition; //month pager position (starts at 66)
	/**
	 * Item 287 is the current week, because the week listener adds item - 287 weeks. The month and
	 * day listeners advance it by the number of week boundaries a change crosses.
	 */
	private int weekPosition; //week pager position (starts at 287)
	/**
	 * True while code itself sets an adapter or current item, so the onPageSelected handlers skip
	 * their position bookkeeping. Every block that sets it true sets it back to false when done.
	 */
	private boolean flippedTo;
	/**
	 * Raised only for the duration of onConfigurationChanged. getCalendars and getEvents do
	 * nothing while it is true.
	 */
	private boolean orientationChange;
	private Spinner timeZoneSpinner;
	private helper helperMethods;
	/**
	 * Spinner index into timeZones. Index 0 means set automatically, and any index k above 0
	 * corresponds to timeZoneValues[k - 1].
	 */
	private int timeZone;
	/**
	 * Becomes true only when the user taps the time zone row. Selections the spinner reports
	 * before that, such as the one getTimeZone applies, therefore do not send an update to the
	 * service.
	 */
	private boolean setTimeZone;
	/**
	 * Number of getEvents download threads still running, across overlapping batches. Each batch
	 * adds its size before starting any thread and each thread decrements once, so the thread that
	 * brings it to zero is the one that rebuilds the visible pager.
	 */
	private final AtomicInteger backgroundProcessCount = new AtomicInteger();
	/**
	 * One preference file holds both the signed-in user's credentials and UI state such as
	 * currentViewNum, current, online, failedUploads and the per-pager out-of-date flags. Worker
	 * threads read it too.
	 */
	private SharedPreferences settings;
	/**
	 * The Events, Calendars, Contacts and FailedUploads tables are created with CREATE TABLE IF
	 * NOT EXISTS where they are first written, because a change of user or a logout drops them.
	 */
	private SQLiteDatabase myDB; //Database used to store calendar events and calendars so they can be quickly displayed
	/**
	 * Every dialog this activity shows is appended here so onDestroy can dismiss any still on
	 * screen. Entries are only added, never removed.
	 */
	private ArrayList<Dialog> allDialogs;
	/**
	 * Month bounds encoded as year * 100 + month number. onCreate sets them around the current
	 * date and refresh only ever widens them.
	 */
	private int monthRangeStart;
	private int monthRangeEnd;
	/**
	 * Calendar picker behind the tablet quick-add form. Its selection supplies the calendarID of
	 * quick-added events, and getCalendars refreshes its list after each calendar download.
	 */
	private CalendarSelectionDialog quickAddCalendarDialog;
	
	/**
	 * NEWCALENDAR and FIRST_RUN are request codes checked in onActivityResult. NEWCALENDARFAILURE
	 * is a result code that skips the calendar reload.
	 */
	private static final int NEWCALENDAR = 12346;
	private static final int NEWCALENDARFAILURE = 123461;
	private static final int FIRST_RUN = 112211;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		//get preferences
		settings = getSharedPreferences("DefaultSettings", Context.MODE_PRIVATE);
		
		orientationChange = false;		
		// Phones are held in portrait. onConfigurationChanged applies the same rule again on every
		// configuration change and lets tablets follow the sensor.
		if (getResources().getBoolean(R.bool.isPhone)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Created before any dialog can appear, since loadView and refresh append to it during
		// setUpMyUI.
		allDialogs = new ArrayList<Dialog>();
		
		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);		
		
		//diagonal length of screen
		float diagonal = (float)Math.sqrt(Math.pow(display.heightPixels/display.ydpi,2) + Math.pow(display.widthPixels/display.xdpi,2));
		// The screen diagonal is in inches: pixel counts are divided by dots per inch. For example
		// 800 x 1280 pixels at 320 dpi on both axes gives sqrt(2.5² + 4²), about 4.7 inches. That
		// is below the 6.5 threshold, so isTablet is false and the phone layout is used.
		SharedPreferences.Editor tabletEditor = settings.edit();
		tabletEditor.putBoolean("isTablet", diagonal > 6.5);
		tabletEditor.commit();
		
		// The layout choice reads the flag just committed. The tablet layout carries the quick-add
		// form, which setUpQuickAdd and onWindowFocusChanged only touch when isTablet is true.
		if (settings.getBoolean("isTablet", false) == false) {
			setContentView(R.layout.radio_group);
		} else {
			setContentView(R.layout.radio_group_tablet);
		}

		//open connection to database and instantiate helper methods
		myDB = openOrCreateDatabase("OnSite Calendars", MODE_PRIVATE, null);
		// The helper is built right after the database opens. Both must exist before the
		// user-change branch below drops tables and before setUpMyUI loads data and shows the
		// first view.
		helperMethods = new helper(this);
		
		monthPager = (ViewPager)findViewById(R.id.monthViewPager);
		dayPager = (ViewPager)findViewById(R.id.dayViewPager);
		weekPager = (ViewPager)findViewById(R.id.weekViewPager);

		// Resetting the date to now and each position to its today item keeps the three pagers and
		// the date consistent before any listener runs.
		currentlySelectedDate = Calendar.getInstance();
		dayPosition = 2009;
		weekPosition = 287;
		monthPosition = 66;

		// Example: when the current month is index 0 (January) of year Y, going back two months
		// gives November of Y-1, stored as (Y-1)*100 + 11. Going forward four months from there
		// gives March of Y, stored as Y*100 + 3, so the range spans two months either side of now.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -2);
		monthRangeStart = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
		c.add(Calendar.MONTH, 4);
		monthRangeEnd = c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
		
		//has just logged in, set up preferences and initialize activity
		Intent intent = getIntent();
		// The launching screen is expected to pass EMAIL and PASSWORD extras. An empty email marks
		// the user inactive and closes the activity.
		String emailL = intent.getStringExtra("EMAIL");
		String passL = intent.getStringExtra("PASSWORD");
		
		SharedPreferences.Editor userEditor = settings.edit();	
		if(emailL.equals("")) {
			//no user, mark inactive and close
			userEditor.putBoolean("activeUser", false);
			userEditor.commit();
			// finish only schedules the close, so the usage log call at the end of onCreate still
			// runs on this path.
			finish();
		} else {
			//a user has successfully logged in
			if (!settings.getString("EMAIL", "").equals(emailL)) {
				//different user than the one stored, clear cached data
				myDB.execSQL("DROP TABLE IF EXISTS Events");
				myDB.execSQL("DROP TABLE IF EXISTS Calendars");
				myDB.execSQL("DROP TABLE IF EXISTS Contacts");
				// Resetting to the General calendar (id G) and an empty viewed list has two
				// effects. refresh downloads only the General calendar, and getCalendars opens the
				// calendar picker for the new user.
				userEditor.putString("defaultCalendarName", "General");
				userEditor.putString("defaultCalendarID", "G");
				userEditor.putString("viewedCalendarIDs", "");
			}
			
			//reset user's preferences
			userEditor.putString("EMAIL", emailL);
			// The stored email is the account every SOAP request below sends. The date-click flags
			// are cleared so the first day-pager change updates the week and month positions, and
			// online mode is switched back on at each login.
			userEditor.putString("PASSWORD", passL);
			userEditor.putBoolean("activeUser", true);
			userEditor.putBoolean("dateClickedWeek", false);
			userEditor.putBoolean("dateClickedMonth", false);
			userEditor.putBoolean("online", true);
			userEditor.commit();
			
			// The back stack lives on the Application object, so it survives this activity being
			// recreated. It is created only once per process.
			if (((AppContainer)getApplication()).RadioGroupBackStack == null) {
				((AppContainer)getApplication()).RadioGroupBackStack = new Stack<Integer>();
			}
			
			// This call needs the database, helper, pagers and positions to be set up first,
			// because it loads the stored view and starts the first data download.
			setUpMyUI();		
					
			final DrawerLayout drawerOuterLayout = (DrawerLayout) findViewById(R.id.drawerOuterLayout);
	        final RelativeLayout drawerInnerLayout = (RelativeLayout) findViewById(R.id.drawerInnerLayout);
			initializeDrawerButtons();
			
			// When the caller sets displayLaunchpad, the app drawer is shown at start and mHandler
			// closes it 5000 ms later.
			boolean displayLaunchpad = intent.getBooleanExtra("displayLaunchpad", false);
	        if (displayLaunchpad) {
		        drawerOuterLayout.openDrawer(drawerInnerLayout);
		        mHandler.postDelayed(new Runnable() {
				     public void run() {
				    	 drawerOuterLayout.closeDrawer(drawerInnerLayout);
				     }
				}, 5000);
	        }
		}
		helperMethods.addOnlineUsageLogEntry("Opened OnSite Calendars"); //once the user's email is stored, which the entry sends
	}	
	
	/**
	 * Created during construction on the main thread, so the runnable posted in onCreate runs on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler(); // Set Launchpad to close after 5 seconds
	
	//sets current view text based on view number
	private void setCurrentViewText(int currentViewNum) {
		// Only view numbers 0, 1, 2 and 5 change the label. View 3, which opens the calendar
		// picker, leaves the previous label in place.
		TextView currentView = (TextView)findViewById(R.id.currentView);
		
		switch (currentViewNum) {
			case 0:
				currentView.setText("Day");
				break;
			case 5:
				currentView.setText("Settings");
				break;
			case 1:
				currentView.setText("Week");
				break;
			case 2:
				currentView.setText("Month");
				break;
		}
	}
	
	//on activity result handles the result of new calendar activity or login/create new user activity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception while handling the result goes to the online error log with its stack
		// trace instead of ending the activity.
		try {
			switch (requestCode) {
				case NEWCALENDAR:
					// Any result other than NEWCALENDARFAILURE downloads the calendar list again
					// so the pickers list the new calendar.
					if (resultCode != NEWCALENDARFAILURE)
						getCalendars();			
				break;
				case FIRST_RUN:
					// Result codes 2 and 1111 close the activity. Any other result marks the user
					// active and rebuilds the whole UI, which also restarts the data download.
					if (resultCode == 2 || resultCode == 1111) {
						finish();
					} else {
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("activeUser", true);
						editor.commit();
						setUpMyUI();
						if (vf.getDisplayedChild() == 2) {
							((TextView)findViewById(R.id.currentView)).setText("Month");
						}
						helperMethods.addOnlineUsageLogEntry("Logged into OSCal");
					}
					break;
				}
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
		}
	}

	//function to switch between views, sets proper parameters in onPageSelected based on current view and if view has been flipped to or not
	private void loadView(int viewNum, boolean forceRefreshFlag) {
		// View numbers are -1 for the stored default (month), 0 day, 1 week, 2 month, 3 the
		// calendar picker and 5 settings. A pager adapter is rebuilt only when forceRefreshFlag is
		// set or its out-of-date flag is true, which is also the case when the flag was never
		// written. onBackPressed calls this with false; the calendar picker calls it with true
		// when it closes.
		vf = (ViewFlipper)findViewById(R.id.myVF);
		
		SharedPreferences.Editor editor = settings.edit();
		
		TextView currentDisplay = (TextView)findViewById(R.id.currentView);
				
		// -1 only flips to the month child without touching its adapter. After that it is treated
		// as 2 for the label, the stored view and the back stack.
		if (viewNum == -1) {
			vf.setDisplayedChild(2);
			viewNum = 2;
		} else {
			if (viewNum == 0) {
				// A rebuilt adapter starts from the current time, so positions stay measured from
				// the today item 2009.
				if (forceRefreshFlag) {
					dayPager.setAdapter(new DayViewPagerAdapter(this, dayPager, Calendar.getInstance(), myDB));
				} else {
					if (settings.getBoolean("dayPagerOutOfDate", true)) {
						dayPager.setAdapter(new DayViewPagerAdapter(this, dayPager, Calendar.getInstance(), myDB));						
					}
				}
				
				editor.putBoolean("dayPagerOutOfDate", false);
				// Jumps straight to the tracked day, without animation, so the day pager shows the
				// same date as the other views.
				dayPager.setCurrentItem(dayPosition, false);
				vf.setDisplayedChild(0);
				editor.putInt("current", 0);	
				editor.putInt("currentViewNum", 0);	
				editor.commit();
				flippedTo = false;
			} else if (viewNum == 1) {
				// Set before the adapter and item change so the week listener does not treat the
				// jump as a swipe and move the positions a second time.
				flippedTo = true;
				if (forceRefreshFlag) {
					// The progress dialog is created and registered here, then passed to the
					// adapter together with the day pager and the selected weekday.
					ProgressDialog p = new ProgressDialog(this);
					p.setMessage("Loading Events");
					p.show();
					allDialogs.add(p);
					weekPager.setAdapter(new WeekViewPagerAdapter(this, dayPager, Calendar.getInstance(), myDB, p, currentlySelectedDate.get(Calendar.DAY_OF_WEEK)));
					editor.putBoolean("weekPagerOutOfDate", false);
				} else {
					if (settings.getBoolean("weekPagerOutOfDate", true)) {
						ProgressDialog p = new ProgressDialog(this);
						p.setMessage("Loading Events");
						p.show();
						allDialogs.add(p);
						weekPager.setAdapter(new WeekViewPagerAdapter(this, dayPager, Calendar.getInstance(), myDB, p, currentlySelectedDate.get(Calendar.DAY_OF_WEEK)));
						editor.putBoolean("weekPagerOutOfDate", false);
					}
				}		
				
				// A jump of more than one page calls the adapter's showDialog before moving.
				// Example: from item 287 to 290, 288 < 290 triggers it; a move to 288 does not.
				if (weekPager.getCurrentItem() + 1 < weekPosition || weekPager.getCurrentItem() - 1 > weekPosition) {
					((WeekViewPagerAdapter)weekPager.getAdapter()).showDialog();
				}
				
				// The selected weekday is applied after the jump so it refers to the page now
				// shown.
				weekPager.setCurrentItem(weekPosition, false);
				((WeekViewPagerAdapter)weekPager.getAdapter()).setDaySelected(currentlySelectedDate.get(Calendar.DAY_OF_WEEK));
				currentDisplay.setText("Week");
				vf.setDisplayedChild(1);
				editor.putInt("current", 1);	
				editor.putInt("currentViewNum", 1);	
				flippedTo = false;
			} else if (viewNum == 2) {
				flippedTo = true;
				if (forceRefreshFlag) {
					// The month adapter receives the day pager and the selected day of month. Like
					// the other two, it is rebuilt only when forced or stale.
					monthPager.setAdapter(new MonthViewPagerAdapter(this, dayPager, myDB, currentlySelectedDate.get(Calendar.DAY_OF_MONTH)));
					editor.putBoolean("monthPagerOutOfDate", false);
				} else {
					if (settings.getBoolean("monthPagerOutOfDate", true)) {
						monthPager.setAdapter(new MonthViewPagerAdapter(this, dayPager, myDB, currentlySelectedDate.get(Calendar.DAY_OF_MONTH)));	
						editor.putBoolean("monthPagerOutOfDate", false);
					}
				}		
				monthPager.setCurrentItem(monthPosition, false);
				((MonthViewPagerAdapter)monthPager.getAdapter()).setDaySelected(currentlySelectedDate.get(Calendar.DAY_OF_MONTH));
				currentDisplay.setText("Month");
				vf.setDisplayedChild(2);
				editor.putInt("current", 2);	
				editor.putInt("currentViewNum", 2);	
				flippedTo = false;
			} else if (viewNum == 3) {
				selectNewCalendars();
			} else if (viewNum == 5) {
				vf.setDisplayedChild(3);
			}
		}
		
		// Shared tail: label, stored view number and back stack. A load caused by the back key is
		// not pushed again, and backPressed is cleared for the next call.
		setCurrentViewText(viewNum);
		editor.putInt("currentViewNum", viewNum);	
		editor.commit();
		if (!backPressed) {
			pushViewNum(viewNum);
		}
		backPressed = false;
	}
	
	//function to switch between views, always rebuilding the pager adapter of the selected view
	private void loadView(int viewNum) {
		// Startup variant used by setUpMyUI. It takes the same view numbers as the two-argument
		// loadView but always builds a fresh adapter for the chosen pager and marks it up to date.
		vf = (ViewFlipper)findViewById(R.id.myVF);
		
		SharedPreferences.Editor editor = settings.edit();
		
		TextView currentDisplay = (TextView)findViewById(R.id.currentView);
				
		if (viewNum == -1) {
			vf.setDisplayedChild(2);
			viewNum = 2;
		} else {
			if (viewNum == 0) {
				// Always rebuilt here, unlike the two-argument version, which first checks the
				// out-of-date flag.
				dayPager.setAdapter(new DayViewPagerAdapter(this, dayPager, Calendar.getInstance(), myDB));
				editor.putBoolean("dayPagerOutOfDate", false);
				dayPager.setCurrentItem(dayPosition, false);
				vf.setDisplayedChild(0);
				editor.putInt("current", 0);	
				editor.commit();
				flippedTo = false;
			} else if (viewNum == 1) {
				flippedTo = true;
				ProgressDialog p = new ProgressDialog(this);
				p.setMessage("Loading Events");
				p.show();
				allDialogs.add(p);
				weekPager.setAdapter(new WeekViewPagerAdapter(this, dayPager, Calendar.getInstance(), myDB, p, currentlySelectedDate.get(Calendar.DAY_OF_WEEK)));
				editor.putBoolean("weekPagerOutOfDate", false);
				if (weekPager.getCurrentItem() + 1 < weekPosition || weekPager.getCurrentItem() - 1 > weekPosition) {
					((WeekViewPagerAdapter)weekPager.getAdapter()).showDialog();
				}
				weekPager.setCurrentItem(weekPosition, false);
				((WeekViewPagerAdapter)weekPager.getAdapter()).setDaySelected(currentlySelectedDate.get(Calendar.DAY_OF_WEEK));
				currentDisplay.setText("Week");
				vf.setDisplayedChild(1);
				editor.putInt("current", 1);	
				flippedTo = false;
			} else if (viewNum == 2) {
				flippedTo = true;
				monthPager.setAdapter(new MonthViewPagerAdapter(this, dayPager, myDB, currentlySelectedDate.get(Calendar.DAY_OF_MONTH)));
				editor.putBoolean("monthPagerOutOfDate", false);
				monthPager.setCurrentItem(monthPosition, false);
				((MonthViewPagerAdapter)monthPager.getAdapter()).setDaySelected(currentlySelectedDate.get(Calendar.DAY_OF_MONTH));
				currentDisplay.setText("Month");
				vf.setDisplayedChild(2);
				editor.putInt("current", 2);	
				flippedTo = false;
			} else if (viewNum == 3) {
				selectNewCalendars();
			} else if (viewNum == 5) {
				vf.setDisplayedChild(3);
			}
		}
		
		setCurrentViewText(viewNum);
		editor.putInt("currentViewNum", viewNum);	
		editor.commit();
		if (!backPressed) {
			pushViewNum(viewNum);
		}
		backPressed = false;
	}

	private void pushViewNum(int num) {
		// Pushes only when the stack is empty or its top differs, so choosing the current view
		// again adds nothing. peek returns an Integer that is unboxed before the comparison.
		// Example: [2, 0] plus 0 stays [2, 0]; plus 2 becomes [2, 0, 2].
		if (((AppContainer)getApplication()).RadioGroupBackStack.empty()) {
			((AppContainer)getApplication()).RadioGroupBackStack.push(num);
		} else if (((AppContainer)getApplication()).RadioGroupBackStack.peek() != num) {
			((AppContainer)getApplication()).RadioGroupBackStack.push(num);
		}
	}
	
	/**
	 * Called at logout so the next session starts with no view history.
	 */
	private void clearBackStack() {
		((AppContainer)getApplication()).RadioGroupBackStack.clear();
	}
	
	//set up user interface
	private void setUpMyUI() {
		// The order matters. The settings page and quick-add form are wired first, then data
		// loading starts, then the stored view is shown, and finally the menu and pager listeners
		// are attached.
		setUpSettingsPage();
		setUpQuickAdd();
				
		// current names the pager that refresh and the end of getEvents rebuild. Month is assumed
		// until loadView records the stored view.
		SharedPreferences.Editor e = settings.edit();
		e.putInt("current", 2);
		e.commit();
		
		//get all events/calendars/contacts for initial page load
		if (settings.getBoolean("failedUploads", false)) {
			// Queued offline changes are uploaded before anything is fetched, so the download
			// includes them. doFailedUploads calls refresh itself when it finishes.
			doFailedUploads(true, true);
		} else {
			refresh(true, true);
		}
		
		// A closing event dialog triggers a refresh only when the event was saved or deleted.
		// Passing false rebuilds the visible pager from the cache at once, without progress
		// dialogs.
		NewEvent.setOnDismissListener(new OnDismissListener() {
			//when a new event is created, refresh all events/calendars/contacts
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (NewEvent.deletedOrSaved()) {
					if (settings.getBoolean("failedUploads", false)) {
						doFailedUploads(false, false);
					} else {
						refresh(false, false);
					}
				}
			}
		});
		
		EditEvent.setMyOnDismissListener(new OnDismissListener() {
			//when an existing event is edited, refresh all events/calendars/contacts
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (EditEvent.deletedOrSaved()) {
					if (settings.getBoolean("failedUploads", false)) {
						doFailedUploads(false, false);
					} else {
						refresh(false, false);
					}
				}
			}
		});

		vf = (ViewFlipper)findViewById(R.id.myVF);
		// -1 when no view was stored; loadView shows it as month.
		int currentViewNum = settings.getInt("currentViewNum", -1);	
		
		final TextView currentDisplay = (TextView)findViewById(R.id.currentView);		
		loadView(currentViewNum);
		
		//set up view picker items
		ActionItem day = new ActionItem();
		// The order of the addActionItem calls below defines the positions handled in onItemClick:
		// 0 day, 1 week, 2 month, 3 calendars, 4 refresh, 5 settings, 6 launchpad.
		day.setTitle(getResources().getString(R.string.Day));
		day.setIcon(getResources().getDrawable(R.drawable.day_view));
		
		ActionItem week = new ActionItem();
		week.setTitle(getResources().getString(R.string.Week));
		week.setIcon(getResources().getDrawable(R.drawable.week_view));
		
		ActionItem month = new ActionItem();
		month.setTitle(getResources().getString(R.string.Month));
		month.setIcon(getResources().getDrawable(R.drawable.month_view));
		
		ActionItem switchCalendars = new ActionItem();
		switchCalendars.setTitle(getResources().getString(R.string.Calendars));
		switchCalendars.setIcon(getResources().getDrawable(R.drawable.calendar_list));
		
		ActionItem refresh = new ActionItem();
		refresh.setTitle(getResources().getString(R.string.Refresh));
		refresh.setIcon(getResources().getDrawable(R.drawable.refresh));
		
		// This local named settings hides the preferences field inside the listener below. That is
		// why the listener reaches the preferences as Radio_Group.this.settings.
		ActionItem settings = new ActionItem();
		settings.setTitle(getResources().getString(R.string.Settings));
		settings.setIcon(getResources().getDrawable(R.drawable.settings));
		
		ActionItem launchpad = new ActionItem();
		launchpad.setTitle(getResources().getString(R.string.OnSite_Apps));
		launchpad.setIcon(getResources().getDrawable(R.drawable.launchpad_btn_iphone_white_small_sharp));
		
		// All seven items are added in the fixed order that the positions in onItemClick rely on.
		final QuickAction actions = new QuickAction(getApplicationContext(), 1);
		actions.addActionItem(day);
		actions.addActionItem(week);
		actions.addActionItem(month);
		actions.addActionItem(switchCalendars);
		actions.addActionItem(refresh);
		actions.addActionItem(settings);
		actions.addActionItem(launchpad); 
		
		actions.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			public void onItemClick(QuickAction source, int pos, int actionId) {		
				// One editor collects the preference changes of whichever case runs, and it is
				// committed once after the switch.
				final SharedPreferences.Editor editor = Radio_Group.this.settings.edit();

				switch (pos) {
				case 0: //day view
					flippedTo = true;
					// The adapter is rebuilt when it is stale or when this pager has never had
					// one, which happens when another view was loaded at startup.
					if (Radio_Group.this.settings.getBoolean("dayPagerOutOfDate", true) || dayPager.getAdapter() == null) {
						dayPager.setAdapter(new DayViewPagerAdapter(Radio_Group.this, dayPager, Calendar.getInstance(), myDB));
					}
					editor.putBoolean("dayPagerOutOfDate", false);
					dayPager.setCurrentItem(dayPosition, false);
					currentDisplay.setText("Day");
					vf.setDisplayedChild(0);
					editor.putInt("current", 0);	
					editor.putInt("currentViewNum", 0);		
					// The menu switches views directly rather than through loadView, so it records
					// its own back stack entry.
					pushViewNum(0);	
					flippedTo = false;
					break;
				case 1: //week view
					flippedTo = true;
					if (Radio_Group.this.settings.getBoolean("weekPagerOutOfDate", true) || weekPager.getAdapter() == null) {
						ProgressDialog p = new ProgressDialog(Radio_Group.this);
						p.setMessage("Loading Events");
						p.show();
						allDialogs.add(p);
						weekPager.setAdapter(new WeekViewPagerAdapter(Radio_Group.this, dayPager, Calendar.getInstance(), myDB, p, currentlySelectedDate.get(Calendar.DAY_OF_WEEK)));
						editor.putBoolean("weekPagerOutOfDate", false);
					}
					if (weekPager.getCurrentItem() + 1 < weekPosition || weekPager.getCurrentItem() - 1 > weekPosition) {
						((WeekViewPagerAdapter)weekPager.getAdapter()).showDialog();
					}
					weekPager.setCurrentItem(weekPosition, false);
					((WeekViewPagerAdapter)weekPager.getAdapter()).setDaySelected(currentlySelectedDate.get(Calendar.DAY_OF_WEEK));
					currentDisplay.setText("Week");
					vf.setDisplayedChild(1);
					editor.putInt("current", 1);	
					editor.putInt("currentViewNum", 1);		
					pushViewNum(1);	
					flippedTo = false;
					break;
				case 2: //month view					
					flippedTo = true;
					if (Radio_Group.this.settings.getBoolean("monthPagerOutOfDate", true) || monthPager.getAdapter() == null) {
						monthPager.setAdapter(new MonthViewPagerAdapter(Radio_Group.this, dayPager, myDB, currentlySelectedDate.get(Calendar.DAY_OF_MONTH)));
						editor.putBoolean("monthPagerOutOfDate", false);
					}
					monthPager.setCurrentItem(monthPosition, false);
					((MonthViewPagerAdapter)monthPager.getAdapter()).setDaySelected(currentlySelectedDate.get(Calendar.DAY_OF_MONTH));
					currentDisplay.setText("Month");
					vf.setDisplayedChild(2);
					editor.putInt("current", 2);	
					editor.putInt("currentViewNum", 2);	
					pushViewNum(2);	
					flippedTo = false;
					break;
				case 3: //manage calendars
					// Stores 3 as the current view before opening the picker. The picker's dismiss
					// listener then reloads a view.
					editor.putInt("currentViewNum", 3);
					selectNewCalendars();			
					break;
				case 4: //refresh
					// Manual refresh: queued uploads go first when there are any, followed by a
					// full download with progress dialogs.
					if (Radio_Group.this.settings.getBoolean("failedUploads", false)) {
						doFailedUploads(true, true);
					} else {
						refresh(true, true);
					}
					break;
				case 5: //settings
					currentDisplay.setText("Settings");
					// Child 3 is the settings page. View number 5 is the value the back stack and
					// the label use for it.
					vf.setDisplayedChild(3);
					editor.putInt("currentViewNum", 5);
					pushViewNum(5);
					break;
				case 6: //launchpad
	    			// Opens the app drawer that initializeDrawerButtons fills.
	    			DrawerLayout drawerOuterLayout = (DrawerLayout) findViewById(R.id.drawerOuterLayout);
	    	        RelativeLayout drawerInnerLayout = (RelativeLayout) findViewById(R.id.drawerInnerLayout);
	    	        drawerOuterLayout.openDrawer(drawerInnerLayout);
				}
				
		    	editor.commit();
			}			
		});

		ImageView dropDown = (ImageView)findViewById(R.id.dropDown);
		dropDown.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The arrow and the label both open the same menu, anchored on the label.
				actions.show(currentDisplay);
			}
		});	
	    
		currentDisplay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actions.show(currentDisplay);
			}
		});	
		
		ImageView newEvent = (ImageView)findViewById(R.id.btnCreateNew);
		newEvent.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {				
					// The new-event screen is seeded with the selected date's time in
					// milliseconds. Failures here are only printed.
					NewEvent.newEvent(Radio_Group.this, currentlySelectedDate.getTimeInMillis());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		//handles what happens when user flips between months in month view
		monthPager.setOnPageChangeListener(new OnPageChangeListener() {
			// Last page seen, used to tell forward swipes from backward ones. It starts at 66, the
			// item the month pager is placed on when loading.
			int previous = 66;
			
			@Override
			public void onPageSelected(int position) {
				// A user swipe. The date moves to the same day in the new month, clamped to that
				// month's last day. The day and week positions then move by the exact number of
				// days between the old and new dates.
				if (!flippedTo) {
					int dayOfWeekBefore = currentlySelectedDate.get(Calendar.DAY_OF_WEEK); 
					int numDaysThisMonth =  currentlySelectedDate.getActualMaximum(Calendar.DAY_OF_MONTH);
					
					int temp = currentlySelectedDate.get(Calendar.DAY_OF_MONTH);
					int tempMax =  currentlySelectedDate.getActualMaximum(Calendar.DAY_OF_MONTH);
					// The new month is computed from now plus the page's offset from 66, not from
					// the old date.
					currentlySelectedDate = Calendar.getInstance();
					currentlySelectedDate.add(Calendar.MONTH, monthPager.getCurrentItem() - 66);		
					
					boolean actMax = false;
					
					// Clamp example: the 31st moving to a 30-day month lands on the 30th, and
					// actMax records that the day was clamped.
					if (temp > currentlySelectedDate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
						actMax = true;
					}
					
					currentlySelectedDate.set(Calendar.DAY_OF_MONTH, (actMax ? currentlySelectedDate.getActualMaximum(Calendar.DAY_OF_MONTH) : temp));
					
					// Forward case. Without clamping, the distance is the old month's length: the
					// 15th to the 15th of the next month after a 31-day month is 31 days. With
					// clamping, it is the new month's length plus the days left in the old month:
					// the 31st of a 31-day month to the 28th of a 28-day month is 28 + 31 - 31 =
					// 28 days.
					if (position > previous) { //next month
						if (actMax)
							numDaysThisMonth = currentlySelectedDate.getActualMaximum(Calendar.DAY_OF_MONTH) + tempMax - temp;	
						
						dayPosition += numDaysThisMonth;
						// Weekdays run from SUNDAY = 1 to SATURDAY = 7, so a remainder that pushes
						// the weekday past 7 crosses one more week boundary. Example: 31 days from
						// a Thursday (5) gives remainder 3, and 5 + 3 = 8 > 7, so weekPosition
						// grows by 31 / 7 + 1 = 5.
						int t = numDaysThisMonth % 7;
						if (dayOfWeekBefore + t > 7) {
							weekPosition += numDaysThisMonth / 7 + 1;
						} else {
							weekPosition += numDaysThisMonth / 7;
						}
					} else {	
						// Backward case. The distance is the new month's length: the 15th back to
						// the 15th of a preceding 28-day month is 28 days. When clamped, it is the
						// old day number itself: the 31st back to the 28th of a 28-day month is 31
						// days.
						if (!actMax)
							numDaysThisMonth = currentlySelectedDate.getActualMaximum(Calendar.DAY_OF_MONTH);
						else
							numDaysThisMonth = temp;
						
						dayPosition -= numDaysThisMonth;
						int t = numDaysThisMonth % 7;
						// Mirror of the forward case. If stepping back by the remainder takes the
						// weekday below 1, a week boundary was crossed. Example: 31 days back from
						// a Tuesday (3) gives 3 - 3 = 0 < 1, so weekPosition drops by 5.
						if (dayOfWeekBefore - t < 1) {
							weekPosition -= numDaysThisMonth / 7 + 1;
						} else {
							weekPosition -= numDaysThisMonth / 7;
						}
					}
					
					// Moves by the number of pages actually turned rather than always by one.
					monthPosition += position - previous;
				}
								
				((MonthViewPagerAdapter)monthPager.getAdapter()).setDaySelected(currentlySelectedDate.get(Calendar.DAY_OF_MONTH));
				// The highlight call above runs even while flippedTo is set, so a programmatic
				// move still marks the selected day. previous then moves to this page so the next
				// swipe's direction is judged from here.
				previous = position;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		//handles what happens when user flips between weeks in week view
		weekPager.setOnPageChangeListener(new OnPageChangeListener() {
			// Starts at 287, the item the week pager is placed on when loading.
			int previous = 287;
			
			@Override
			public void onPageSelected(int position) {
				Log.e("Before Week", dayPosition + ", " + weekPosition + ", " + monthPosition);
				
				if (!flippedTo) { //pager is not in process of flipping
					int monthBefore = currentlySelectedDate.get(Calendar.MONTH);
			
					//save day of week
					int temp = currentlySelectedDate.get(Calendar.DAY_OF_WEEK);
					
					//change currently selected date
					currentlySelectedDate = Calendar.getInstance();
					// The new date keeps the old weekday within the week at now + (item - 287)
					// weeks. The day position moves seven days per week turned.
					currentlySelectedDate.add(Calendar.WEEK_OF_YEAR, weekPager.getCurrentItem() - 287);		
					
					//set day to same day of week
					currentlySelectedDate.set(Calendar.DAY_OF_WEEK, temp);
					
					int monthAfter = currentlySelectedDate.get(Calendar.MONTH);
			
					// diff is measured from the stored weekPosition, so a multi-page jump moves
					// the day position by the full amount: two pages forward add 14 to
					// dayPosition.
					int diff = weekPager.getCurrentItem() - weekPosition;
					
					//change stored week and day positions
					weekPosition = weekPager.getCurrentItem();
					dayPosition += (diff * 7);
					
					if (monthBefore != monthAfter) {
						// Any month change counts as exactly one step. December to January, or a
						// month number one higher, is forward; any other change is backward.
						if ((monthBefore == Calendar.DECEMBER && monthAfter == Calendar.JANUARY) || monthAfter - monthBefore == 1) { //next month
							monthPosition++;
						} else {
							monthPosition--;
						}
					}
				}
				
				Log.e("After Week", dayPosition + ", " + weekPosition + ", " + monthPosition);
				previous = position;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		//handles what happens when user flips between days in day view
		dayPager.setOnPageChangeListener(new OnPageChangeListener() {		
			// Starts at 2009, the item the day pager is placed on when loading.
			int previous = 2009;
			@Override
			public void onPageSelected(int position) {	
				Log.e("Before Day", dayPosition + ", " + weekPosition + ", " + monthPosition);
				
				if (!flippedTo) { //pager is not in process of flipping
					// The day pager is also handed to the week and month adapters, so a page
					// change can arrive while another label is shown. In that case the label is
					// switched to Day.
					if (!currentDisplay.getText().toString().equals("Day")) {
						currentDisplay.setText("Day");
					}
					
					int monthBefore = currentlySelectedDate.get(Calendar.MONTH);
			
					//save day of week
					int temp = currentlySelectedDate.get(Calendar.DAY_OF_WEEK);
					
					//change currently selected date
					currentlySelectedDate = Calendar.getInstance();
					// The date is rebuilt from now plus the new item's offset from 2009. diff is
					// the number of days moved from the stored position.
					currentlySelectedDate.add(Calendar.DAY_OF_YEAR, dayPager.getCurrentItem() - 2009);		
					
					int monthAfter = currentlySelectedDate.get(Calendar.MONTH);
			
					int diff = dayPager.getCurrentItem() - dayPosition;
					
					//change stored day position
					dayPosition = dayPager.getCurrentItem();
					
					//day of week after the change
					int temp2 = currentlySelectedDate.get(Calendar.DAY_OF_WEEK);
					
					//change stored week positions if neccesary
					if (!Radio_Group.this.settings.getBoolean("dateClickedWeek", false)) { //did not change week in week pager by clicking a date
						// Both diff / 7 and diff % 7 truncate toward zero, so the remainder has
						// the same sign as diff. Going forward, a weekday number that decreased
						// means a week boundary was crossed. Example: Friday (6) plus 3 days is
						// Monday (2), so one extra week is added.
						int totalDiff = diff/7;
						int remainder = (diff) % 7;
						Log.v("Totaldiff, remainder", totalDiff + ", " + remainder);
						
						if (remainder > 0 && remainder < 7 && temp2 < temp) { //future dates
							weekPosition += totalDiff + 1;
						} else if (remainder < 0 && remainder > -7 && temp2 > temp) { //past dates
							// Going backward, a weekday number that increased means a boundary was
							// crossed. Example: diff -10 from a Monday gives totalDiff -1 and
							// remainder -3, landing on a Friday, so weekPosition -= 1 - (-1), two
							// weeks back.
							weekPosition -= (1 - totalDiff);
						} else {
							weekPosition += totalDiff;
						}
						
					}
			
					// Month changes count as one step either way, as in the week listener. Each
					// adjustment is skipped while its matching date-clicked preference is true.
					if (!Radio_Group.this.settings.getBoolean("dateClickedMonth", false)) { //did not change month in month pager by clicking a date					
						//change stored month positions if neccesary
						Log.v("Before, After Month", monthBefore + ", " + monthAfter);
						if (monthBefore != monthAfter) {
							
							if ((monthBefore == Calendar.DECEMBER && monthAfter == Calendar.JANUARY) || monthAfter - monthBefore == 1) { //next month
								monthPosition++;
							} else {
								monthPosition--;
							}
						}
					}
					
					// Both date-clicked flags are cleared after every user-driven day change, so
					// each flag affects at most one change.
					SharedPreferences.Editor editor = Radio_Group.this.settings.edit();
					editor.putBoolean("dateClickedWeek", false);
					editor.putBoolean("dateClickedMonth", false);			
					editor.commit();
				}
							
				Log.e("After Day", dayPosition + ", " + weekPosition + ", " + monthPosition);				
				previous = position;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	private void setUpSettingsPage() {
		// Fills the settings child of the flipper and wires its rows. Rows that need the service
		// check the online preference first and then connectivity, and show a message when either
		// fails.
		TextView loggedInText = (TextView)findViewById(R.id.loggedInAsText);
		loggedInText.setText("Logged in as " + settings.getString("EMAIL", ""));
		
		TextView logout = (TextView)findViewById(R.id.logoutText);
		logout.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Logout clears the credentials, the chosen calendars and the stored view; -1
				// reopens the month view next time. It then drops the cached tables and the back
				// stack and replaces this activity with the login screen.
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("EMAIL", "");
				edit.putString("PASSWORD", "");
				edit.putString("defaultCalendarName", "General");
				edit.putString("defaultCalendarID", "G");
				edit.putString("viewedCalendarIDs", "");
				edit.putInt("currentViewNum", -1);
				edit.commit();		
				myDB.execSQL("DROP TABLE IF EXISTS Events");
				myDB.execSQL("DROP TABLE IF EXISTS Calendars");
				myDB.execSQL("DROP TABLE IF EXISTS Contacts");
				clearBackStack();
				finish();
				Intent i = new Intent(Radio_Group.this, LoginActivity.class);
				startActivity(i);
			}
		});
		
		TextView sync = (TextView)findViewById(R.id.syncText);
		sync.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Sync needs online mode and a connection. It then runs the same
				// upload-then-download sequence as the menu's refresh.
				if (!settings.getBoolean("online", true)) { //must be working online
					helperMethods.displayMessage("Must be working online to sync.", Radio_Group.this);
				} else if (!helperMethods.isOnline(Radio_Group.this, false)) { //no internet connection
					helperMethods.displayMessage("Please check your internet connection and try again.", Radio_Group.this);
				} else { //get all events/calendars/contacts again
					if (settings.getBoolean("failedUploads", false)) {
						doFailedUploads(true, true);
					} else {
						refresh(true, true);
					}
				}
			}
		});
	
		RelativeLayout defaultCalendars = (RelativeLayout)findViewById(R.id.defaultCalendars);
		
		TextView defaultCalendarsText = (TextView)findViewById(R.id.defaultCalendarText);
		defaultCalendarsText.setText(settings.getString("defaultCalendarName", "General"));
		
		defaultCalendars.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = settings.edit();
				// This flag is set true for the default-calendar dialog. setUpQuickAdd sets it
				// false before building its own calendar dialogs.
				editor.putBoolean("default_calendar_selection", true);
				editor.commit();
				
				final CalendarSelectionDialog d = new CalendarSelectionDialog(Radio_Group.this, settings.getString("defaultCalendarID", "G"), myDB, false);
				d.setOnDismissListener(new OnDismissListener() {					
					@Override
					public void onDismiss(DialogInterface arg0) {							
						//set default calendar name and id and put in editor
						SharedPreferences.Editor editor = settings.edit();
						// The chosen id and name are stored whenever the dialog closes, whether or
						// not the selection changed.
						editor.putString("defaultCalendarID", d.getSelectedCalendars());
						editor.putString("defaultCalendarName", d.getSelectedName());
						editor.commit();
						TextView defaultCalendarsText = (TextView)findViewById(R.id.defaultCalendarText);
						defaultCalendarsText.setText(d.getSelectedName());
					}
				});
				d.showDialog();
			}
		});
		
		RelativeLayout offlineCheck = (RelativeLayout)findViewById(R.id.offline);
		offlineCheck.setOnClickListener(new OnClickListener() {			
			// Toggles online mode. The checkmark is set from the value before the flip, so it ends
			// up selected exactly when the app is now offline. Switching back online checks the
			// connection and runs a full sync.
			@Override
			public void onClick(View v) {
				((ImageView)findViewById(R.id.offlineCheck)).setSelected(settings.getBoolean("online", true));		
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("online", !settings.getBoolean("online", true));
				editor.commit();
				boolean online = settings.getBoolean("online", true);
				if (online) {
					if (!settings.getBoolean("online", true)) { //must be working online
						helperMethods.displayMessage("Must be working online to sync.", Radio_Group.this);
					} else if (!helperMethods.isOnline(Radio_Group.this, false)) { //no internet connection
						helperMethods.displayMessage("Please check your internet connection and try again.", Radio_Group.this);
					} else { //get all events/calendars/contacts again
						if (settings.getBoolean("failedUploads", false)) {
							doFailedUploads(true, true);
						} else {
							refresh(true, true);
						}
					}
				}
			}
		});
		
		ImageView offlineCheck2 = (ImageView)findViewById(R.id.offlineCheck);
		offlineCheck2.setOnClickListener(new OnClickListener() {			
			// Same toggle as the row above, so tapping the checkmark image behaves like tapping
			// its row.
			@Override
			public void onClick(View v) {
				((ImageView)findViewById(R.id.offlineCheck)).setSelected(settings.getBoolean("online", true));		
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("online", !settings.getBoolean("online", true));
				editor.commit();
				boolean online = settings.getBoolean("online", true);
				if (online) {
					if (!settings.getBoolean("online", true)) { //must be working online
						helperMethods.displayMessage("Must be working online to sync.", Radio_Group.this);
					} else if (!helperMethods.isOnline(Radio_Group.this, false)) { //no internet connection
						helperMethods.displayMessage("Please check your internet connection and try again.", Radio_Group.this);
					} else { //get all events/calendars/contacts again
						if (settings.getBoolean("failedUploads", false)) {
							doFailedUploads(true, true);
						} else {
							refresh(true, true);
						}
					}
				}
			}
		});

		// Cleared here so that spinner callbacks during setup, and the selection getTimeZone
		// applies, do not upload a time zone.
		setTimeZone = false;
		timeZoneSpinner = (Spinner)findViewById(R.id.timeZoneSpinner);
		// The spinner lists timeZones, and its position is the timeZone index described on that
		// field.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_spinner_item, timeZones);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		timeZoneSpinner.setPrompt("Select a time zone:");
		timeZoneSpinner.setAdapter(adapter); 
		timeZoneSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {	
				// A selection is sent only after the user has tapped the time zone row. Position 0
				// asks the service to set the zone automatically.
				if (setTimeZone) {
					Log.v("setTimeZone", "" + setTimeZone);
					timeZone = position;
					final ProgressDialog d = new ProgressDialog(Radio_Group.this);
					d.setMessage("Setting Time Zone");
					d.setCancelable(false);
					Radio_Group.this.runOnUiThread(new Runnable() {
						public void run() {
							d.show();
							allDialogs.add(d);
						}
					});				
					Thread bg = new Thread(new Runnable() {					
						@Override
						public void run() {
							try {
								// Gives this worker thread a Looper, which Android requires before
								// anything on the thread creates a Handler. The same step opens
								// every worker in this class.
								Looper.prepare();
								
								SoapObject request = new SoapObject("http://www.builddesk.example/service/",
								"SetUserTimezone");
						
								request.addProperty("email", settings.getString("EMAIL", ""));
								// A chosen zone sends its hour offset. Example: position 10, (GMT
								// -3:30), sends timeZoneValues[9] = -3.5.
								if (timeZone > 0) {
									request.addProperty("newOffset", "" + timeZoneValues[timeZone - 1]);
									request.addProperty("setAutomatically", false);
								} else {	
									// Automatic mode sends the device's standard offset in whole
									// hours. getRawOffset is in milliseconds and excludes daylight
									// saving, so -18000000 becomes -5.
									TimeZone z = SimpleTimeZone.getDefault();			
									request.addProperty("newOffset", "" + z.getRawOffset()/3600000);				
									Log.v("Offset", "" + z.getRawOffset()/3600000);
									request.addProperty("setAutomatically", true);
								}
								
								SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
								SoapEnvelope.VER11);
								// dotNet makes ksoap2 format the request the way ASP.NET web
								// services expect. Every SOAP call in this class sets it.
								envelope.dotNet = true;					
								envelope.setOutputSoapObject(request);
								HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
								
								androidHttpTransport.call("http://www.builddesk.example/service/SetUserTimezone", envelope);
						
								String responseFromServer = envelope.getResponse().toString();
								// The reply is matched by substring: True, False or ERROR each
								// show a message, and any other reply shows nothing.
								if (responseFromServer.contains("True")) {
									Radio_Group.this.runOnUiThread(new Runnable() {									
										public void run() {
											helperMethods.displayMessage("Time Zone Set.", Radio_Group.this);
											((TextView)findViewById(R.id.timeZoneText)).setText(timeZones[timeZone]);
											
											// After a successful change, the label shows the new
											// zone and calendars, contacts and events are
											// downloaded again with progress dialogs.
											if (settings.getBoolean("failedUploads", false)) {
												doFailedUploads(false, true);
											} else {
												refresh(false, true);
											}
										}
									});
								} else if (responseFromServer.contains("False")) {
									Radio_Group.this.runOnUiThread(new Runnable() {									
										public void run() {
											helperMethods.displayMessage("Time Zone was not set.", Radio_Group.this);
										}
									});
								} else if (responseFromServer.contains("ERROR")) {
									Radio_Group.this.runOnUiThread(new Runnable() {									
										public void run() {
											helperMethods.displayMessage("A server error occurred. Please try again.", Radio_Group.this);
										}
									});
								}
								
							} catch (Exception e) {
								Radio_Group.this.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										helperMethods.displayMessage("An unknown error occurred. Please try again.", Radio_Group.this);
									}
								});
								e.printStackTrace();
							}
							
							// The progress dialog is closed on every path: success, refusal or
							// exception.
							if (d != null && d.isShowing()) DialogDismisser.handleDismiss(d);
						}
					});
					bg.start();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
		});
		
		// Loads the stored setting now, while setTimeZone is still false, so the spinner position
		// it applies is not sent back to the service.
		getTimeZone();
		
		RelativeLayout timeZone = (RelativeLayout)findViewById(R.id.timeZone);
		timeZone.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// Changing the zone needs online mode and a connection. performClick then opens
				// the spinner's list.
				if (!settings.getBoolean("online", true)) {
					helperMethods.displayMessage("Must be working online to change Time Zones.", Radio_Group.this);
				} else if (!helperMethods.isOnline(Radio_Group.this, false)) {
					helperMethods.displayMessage("Please check your internet connection and try again.", Radio_Group.this);					
				} else {
					setTimeZone = true;
					timeZoneSpinner.performClick();				
				}
			}
		});
		
		TextView aboutText = (TextView)findViewById(R.id.aboutText);
		aboutText.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The browser is launched from a worker thread. The cancelable progress dialog is
				// closed once startActivity returns, or after it throws.
				final ProgressDialog dialog = new ProgressDialog(Radio_Group.this); 
				dialog.setCancelable(true);
				dialog.setMessage("Opening...");
				dialog.show();
				allDialogs.add(dialog);
				Thread background = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://builddesk.example/"));
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							startActivity(intent);
							
							if (dialog!= null && dialog.isShowing()) {
								DialogDismisser.handleDismiss(dialog);
							}
						} catch (Exception e) {
							Log.e("Error", e.getMessage());
							try {
								if (dialog != null && dialog.isShowing()) DialogDismisser.handleDismiss(dialog);
							} catch (Exception ex) {
								System.out.println(ex.getMessage());
							}
						}
					}
				});
				
				background.start();				
			}
		});
		
		TextView share = (TextView)findViewById(R.id.sendToText);
		share.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Both flags are reset so the first selection each share spinner reports after
				// getting its adapter is ignored. Only a pick by the user sends an invitation.
				spinnerFirstRun = true;
				spinner2FirstRun = true;
				if (!settings.getBoolean("online", true)) { //must be working online
					helperMethods.displayMessage("Must be working online to share OnSite Calendars.", Radio_Group.this);
				} else if (!helperMethods.isOnline(Radio_Group.this, false)) { //no internet connection
					helperMethods.displayMessage("Please check your internet connection and try again.", Radio_Group.this);
				} else {
					// Lets the user share from the device's own contacts or from the contacts
					// cached from the service.
					AlertDialog.Builder modal = new AlertDialog.Builder(Radio_Group.this);
					modal.setCancelable(true);
					modal.setTitle("Use BuildDesk or Device contacts?");
					modal.setPositiveButton("Device", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendToDeviceContact();
						}
					});	
					modal.setNegativeButton("BuildDesk", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendToFriend();
						}
					});
					modal.show();
				}
			}
		});
		
		TextView rate = (TextView)findViewById(R.id.rateText);
		rate.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Opens this app's store listing. NO_HISTORY keeps the store page off the back
				// stack.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitecalendars"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
			}
		});
		
		TextView support = (TextView)findViewById(R.id.supportText);
		support.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Support messages need online mode and a connection before the form is shown.
				if (!settings.getBoolean("online", true)) { //must be working online
					helperMethods.displayMessage("Must be working online to contact support.", Radio_Group.this);
				} else if (!helperMethods.isOnline(Radio_Group.this, false)) { //no internet connection
					helperMethods.displayMessage("Please check your internet connection and try again.", Radio_Group.this);
				} else {		
					sendSupportMessage();
				}
			}
		});
	}
	
	private void sendToDeviceContact() {
		// Builds a contact list from the device's email rows and lets the user pick one to share
		// with. The name and address lists are filled in parallel, so a spinner position indexes
		// both. spinner2FirstRun swallows the selection reported when the adapter is set, so only
		// a user pick sends ShareApp_v2.
		ContentResolver resolver = getContentResolver();
		boolean first = true;
		try {
			Cursor results = resolver.query(CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
			// A query with no rows closes the cursor and reports that no contacts were found. The
			// cursor is also closed on the other branch, after the loop.
			if (results.getCount() > 0) {
				final ArrayList<String> contactNamesLocal = new ArrayList<String>();
				final ArrayList<String> contactEmails = new ArrayList<String>();
				while (results.moveToNext()) {
					int columnTest1 = results.getColumnIndex(CommonDataKinds.Email.DISPLAY_NAME);
					// Rows lacking either the display name or the address column are skipped.
					if (columnTest1 != -1) {
						int columnTest2 = results.getColumnIndex(CommonDataKinds.Email.DATA);
						if (columnTest2 != -1) {
							contactNamesLocal.add( results.getString(results.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)));
							contactEmails.add(results.getString(results.getColumnIndex(CommonDataKinds.Email.DATA)));
							
							// The first usable row is added a second time, so positions 0 and 1
							// hold the same contact. The spinner is started on position 1.
							if (first) {
								contactNamesLocal.add(results.getString(results.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)));
								contactEmails.add(results.getString(results.getColumnIndex(CommonDataKinds.Email.DATA)));		
								first = false;
							}
						}
					}
				}
				results.close();
				
				if (contactNamesLocal.size() > 0) {
					final Spinner s = (Spinner)findViewById(R.id.contactSpinner);
					String[] nameArray = contactNamesLocal.toArray(new String[contactNamesLocal.size()]);
					String[] emailArray = contactEmails.toArray(new String[contactEmails.size()]);
					SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(this, s, android.R.layout.simple_spinner_item, nameArray, emailArray, 0);
					
					s.setPrompt("Select a contact to share OnSite Calendar with:");
					s.setAdapter(adapter); 
					// Starts on position 1, the first listing of the first contact. The selection
					// event this triggers is the one spinner2FirstRun swallows.
					s.setSelection(1);
					
					s.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
							// The first callback after the adapter is set is skipped; later
							// callbacks come from user picks.
							if (spinner2FirstRun) {
								spinner2FirstRun = false;
							} else {
								final ProgressDialog d = new ProgressDialog(Radio_Group.this);
								d.setMessage("Sending OnSite Calendar to " + contactNamesLocal.get(position));
								// Not cancelable, so the dialog stays up until the worker
								// dismisses it.
								d.setCancelable(false);
								Radio_Group.this.runOnUiThread(new Runnable() {
									public void run() {
										d.show();
										allDialogs.add(d);										
									}
								});
								Thread bg = new Thread(new Runnable() {					
									@Override
									public void run() {
										try {
											Looper.prepare();
											
											SoapObject request = new SoapObject("http://www.builddesk.example/service/",
											"ShareApp_v2");
											request.addProperty("email", settings.getString("EMAIL", ""));
											// Device contacts are sent as contactSearch 0 plus the
											// address. sendToFriend instead sends the cached
											// contact id and no address.
											request.addProperty("contactSearch", 0);
											request.addProperty("toEmail", contactEmails.get(position)); 
											request.addProperty("appName", "cal"); 
										
									
											SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
											SoapEnvelope.VER11);
											envelope.dotNet = true;					
											envelope.setOutputSoapObject(request);
											HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
											
											androidHttpTransport.call("http://www.builddesk.example/service/ShareApp_v2", envelope);
										
											String responseFromServer = envelope.getResponse().toString();
											// Replies are matched by substring, in order, so
											// SUCCESS is checked first. The pattern ontact matches
											// messages mentioning either Contact or contact.
											if (responseFromServer.contains("SUCCESS")) {
												Radio_Group.this.runOnUiThread(new Runnable() {									
													public void run() {
														helperMethods.displayMessage("OnSite Calendar shared.", Radio_Group.this);
													}
												});
											} else if (responseFromServer.contains("ontact")) { //contact is inactive
												Radio_Group.this.runOnUiThread(new Runnable() {									
													public void run() {
														helperMethods.displayMessage("Selected contact is inactive.", Radio_Group.this);
													}
												});
											} else if (responseFromServer.contains("User has not been activated")) { //contact has not been activated
												Radio_Group.this.runOnUiThread(new Runnable() {									
													public void run() {
														helperMethods.displayMessage("Selected contact has not been activated.", Radio_Group.this);
													}
												});
											} else if (responseFromServer.contains("Error")) {
												Radio_Group.this.runOnUiThread(new Runnable() {									
													public void run() {
														helperMethods.displayMessage("A server error occurred. Please try again.", Radio_Group.this);
													}
												});
											}
											
										} catch (Exception e) {
											Radio_Group.this.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													helperMethods.displayMessage("An unknown error occurred. Please try again.", Radio_Group.this);
												}
											});
											e.printStackTrace();
											StringWriter sw = new StringWriter();
											e.printStackTrace(new PrintWriter(sw));
											String stacktrace = sw.toString();
											helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
										}
										if (d != null && d.isShowing()) DialogDismisser.handleDismiss(d);
									}
								});
								bg.start();
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}
					});
					
					// Opens the dropdown immediately so the user can pick a contact.
					s.performClick();
				} else {
					helperMethods.displayMessage("No device contacts found.", this);
				}
			} else {
				results.close();
				helperMethods.displayMessage("No device contacts found.", this);
			}
		} catch (Exception ex) {
			helperMethods.displayMessage(ex.getMessage(), this);
		}
	}
	
	private void sendToFriend() {
		// Shares using the contacts cached in the Contacts table. getContactsFromDatabase fills
		// contactNames and contactIDs, which stay index-aligned, and a pick sends ShareApp with
		// the contact id. spinnerFirstRun ignores the selection reported when the adapter is set.
		final Spinner s = (Spinner)findViewById(R.id.contactSpinner);
		getContactsFromDatabase();
		SpinnerArrayAdapterCOL adapter = new SpinnerArrayAdapterCOL(this, android.R.layout.simple_spinner_item, contactNames, 0);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		s.setPrompt("Select a contact to share OnSite Calendar with:");
		s.setAdapter(adapter); 

		s.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				if (spinnerFirstRun) {
					spinnerFirstRun = false;
				} else {													
					timeZone = position;
					final ProgressDialog d = new ProgressDialog(Radio_Group.this);
					d.setMessage("Sending OnSite Calendar to " + contactNames[position]);
					d.setCancelable(false);
					Radio_Group.this.runOnUiThread(new Runnable() {
						public void run() {
							d.show();
							allDialogs.add(d);										
						}
					});
					Thread bg = new Thread(new Runnable() {					
						@Override
						public void run() {
							try {
								Looper.prepare();
								
								SoapObject request = new SoapObject("http://www.builddesk.example/service/",
								"ShareApp");
								request.addProperty("email", settings.getString("EMAIL", ""));
								// The service looks the contact up by the id cached from
								// GetContactList, so no address is sent.
								request.addProperty("contactSearch", contactIDs[position]);
								request.addProperty("appName", "cal"); 
								
								SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
								SoapEnvelope.VER11);
								envelope.dotNet = true;					
								envelope.setOutputSoapObject(request);
								HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
								
								androidHttpTransport.call("http://www.builddesk.example/service/ShareApp", envelope);
										
								String responseFromServer = envelope.getResponse().toString();
								if (responseFromServer.contains("SUCCESS")) {
									Radio_Group.this.runOnUiThread(new Runnable() {									
										public void run() {
											helperMethods.displayMessage("OnSite Calendar shared.", Radio_Group.this);
										}
									});
								} else if (responseFromServer.contains("ontact")) { //contact is inactive
									Radio_Group.this.runOnUiThread(new Runnable() {									
										public void run() {
											helperMethods.displayMessage("Selected contact is inactive.", Radio_Group.this);
										}
									});
								} else if (responseFromServer.contains("User has not been activated")) { //contact has not been activated
									Radio_Group.this.runOnUiThread(new Runnable() {									
										public void run() {
											helperMethods.displayMessage("Selected contact has not been activated.", Radio_Group.this);
										}
									});
								} else if (responseFromServer.contains("Error")) {
									Radio_Group.this.runOnUiThread(new Runnable() {									
										public void run() {
											helperMethods.displayMessage("A server error occurred. Please try again.", Radio_Group.this);
										}
									});
								}
							} catch (Exception e) {
								Radio_Group.this.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										helperMethods.displayMessage("An unknown error occurred. Please try again.", Radio_Group.this);
									}
								});
								e.printStackTrace();
								StringWriter sw = new StringWriter();
								e.printStackTrace(new PrintWriter(sw));
								String stacktrace = sw.toString();
								helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
							}
							if (d != null && d.isShowing()) DialogDismisser.handleDismiss(d);
						}
					});
					bg.start();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				int i = 0;
				int j = i + 1;
			}
		});
		
		s.performClick();
	}
	
	private void getTimeZone() {
		// Reads the account's time zone from the service on a worker thread and reflects it in the
		// spinner and label. Nothing happens when offline mode is on or there is no connection.
		if (settings.getBoolean("online", true)) {
			if(helperMethods.isOnline(Radio_Group.this)) {
				Thread bg = new Thread(new Runnable() {					
					@Override
					public void run() {
						try {
							Looper.prepare();
							SoapObject request = new SoapObject("http://www.builddesk.example/service/",
							"GetUserTimezone");
							
							request.addProperty("email", settings.getString("EMAIL", ""));
							
							SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
							envelope.dotNet = true;			
	
							envelope.setOutputSoapObject(request);
							HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
							
							androidHttpTransport.call("http://www.builddesk.example/service/GetUserTimezone", envelope);
					
							String responseFromServer = envelope.getResponse().toString();
							// An ERROR reply is only logged, leaving the label and spinner
							// unchanged.
							if (responseFromServer.contains("ERROR")) {
								helperMethods.addOnlineErrorLogEntry(responseFromServer, "GetUserTimezone problem");		
							} else {
								JSONObject j = new JSONObject(responseFromServer);
								// A manual setting is matched by exact equality against
								// timeZoneValues and mapped one index up. Example: OFFSET 5.75
								// matches index 22 and selects position 23, (GMT +5:45). An offset
								// with no match leaves timeZone as it was.
								if (!j.getBoolean("SET_AUTOMATICALLY")) {
									//parse the offset and set the spinner to the specific time zone
									double offset = j.getDouble("OFFSET");
									for (int i = 0; i < timeZoneValues.length; i++) {
										if (offset == timeZoneValues[i]) {
											timeZone = i + 1; //1 up because set automatically is in 0
											Radio_Group.this.runOnUiThread(new Runnable() {
												public void run() {
													timeZoneSpinner.setSelection(timeZone);
												}
											});
											break;
										}
									}
								} else {
									timeZone = 0;
								}
								
								// The label is updated in both cases and shows Set Automatically
								// when timeZone is 0.
								Radio_Group.this.runOnUiThread(new Runnable() {								
									@Override
									public void run() {
										((TextView)findViewById(R.id.timeZoneText)).setText(timeZones[timeZone]);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							String stacktrace = sw.toString();
							helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
							Radio_Group.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									helperMethods.displayMessage("An Unknown Error Occurred.", Radio_Group.this);
								}
							});
						}
					}
				});
				
				bg.start();			
			}
		}
	}
	
	private void sendSupportMessage() {
		// Shows a small form. Send starts a worker that posts the text, with app and device
		// details, to ContactSupport, and closes the form right away; replies appear later as
		// messages.
		final Dialog d = new Dialog(this);
		d.setContentView(R.layout.support);
		d.setTitle("Send Support Message");
		
		Button send = (Button)d.findViewById(R.id.send);
		send.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Thread background2 = new Thread(new Runnable() {
					public void run() {
						try {
							Looper.prepare();							
							
							SoapObject request = new SoapObject("http://www.builddesk.example/service/",
							"ContactSupport");
										
							request.addProperty("email", settings.getString("EMAIL", ""));
							
							JSONObject message = new JSONObject();
							// The message is a JSON object holding the text, app name and version,
							// device and model, screen size in pixels and inches, Android release,
							// and the local time formatted as yyyy-MM-dd HH:mm:ss.
							message.put("MESSAGE", ((EditText)d.findViewById(R.id.supportText)).getText().toString());
							message.put("APP_NAME", "OnSite Calendars");
							message.put("APP_VERSION", Radio_Group.this.getPackageManager().getPackageInfo(Radio_Group.this.getPackageName(), 0).versionName);
							message.put("PHONE_TYPE", Build.DEVICE + " " + Build.MODEL);
							
							DisplayMetrics display = new DisplayMetrics();
							Radio_Group.this.getWindowManager().getDefaultDisplay().getMetrics(display);		
							
							//diagonal length of screen
							float diagonal = (float)Math.sqrt(Math.pow(display.heightPixels/display.ydpi,2) + Math.pow(display.widthPixels/display.xdpi,2));
							
							message.put("SCREEN_SIZE", display.widthPixels + "x" +display.heightPixels  +" " + diagonal +"in");
							message.put("ADROID_VERSION", Build.VERSION.RELEASE);
							
							String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
							
							SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
							message.put("DATE", sdf.format(Calendar.getInstance().getTime()));		
							
							request.addProperty("message", message.toString());
												
							SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
							envelope.dotNet = true;		
							envelope.setOutputSoapObject(request);
							
							HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
							
							androidHttpTransport.call("http://www.builddesk.example/service/ContactSupport", envelope);
					
							String responseFromServer = envelope.getResponse().toString();	
							if (responseFromServer.contains("True")) {
								Radio_Group.this.runOnUiThread(new Runnable() {									
									public void run() {
										helperMethods.displayMessage("Thank you for your feedback.", Radio_Group.this);
									}
								});
							} else if (responseFromServer.contains("False")) {
								Radio_Group.this.runOnUiThread(new Runnable() {									
									public void run() {
										helperMethods.displayMessage("Message not sent.", Radio_Group.this);
									}
								});
							} else if (responseFromServer.contains("ERROR")) {
								Radio_Group.this.runOnUiThread(new Runnable() {									
									public void run() {
										helperMethods.displayMessage("A server error occurred. Please try again.", Radio_Group.this);
									}
								});
							}
						} catch (final Exception e) {
							e.printStackTrace();
							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							String stacktrace = sw.toString();
							helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
							Radio_Group.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									helperMethods.displayMessage(e.getMessage() + " occurred while sending message. Please try again.", Radio_Group.this.getApplicationContext());
								}
							});
						}
					}
				});
				
				background2.start();
				// The form closes as soon as the worker starts, and the outcome is reported by
				// message.
				DialogDismisser.handleDismiss(d);
			}
		});
		
		Button cancel = (Button)d.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				DialogDismisser.handleDismiss(d);
			}
		});

		d.show();
		allDialogs.add(d);
	}
	
	//get all events, calendars, and contacts, query offline database if not online
	private void refresh(boolean calendarsToo, boolean refreshView) {
		// Two paths. With refreshView set, online mode on and a connection, calendars and contacts
		// download on their own threads and events are fetched with progress dialogs. Otherwise
		// the visible pager is rebuilt at once from the cached database and the other two are
		// marked stale.
		if (refreshView && (settings.getBoolean("online", true) && helperMethods.isOnline(Radio_Group.this, settings.getBoolean("online", true)))) {
			getCalendars();	
			getContacts();		
		} else {
			// flippedTo guards the setAdapter and setCurrentItem calls so the listeners do not
			// shift any positions.
			flippedTo = true;
			SharedPreferences.Editor edit = settings.edit();	
			// current selects the pager to rebuild: 0 day, 1 week, 2 month. Each rebuild marks the
			// other two pagers stale, so loadView and the menu rebuild them the next time they are
			// shown.
			switch (settings.getInt("current", 2)) {
				case 0: //day view
					dayPager.setAdapter(new DayViewPagerAdapter(Radio_Group.this, dayPager, Calendar.getInstance(), myDB));
					dayPager.setCurrentItem(dayPosition,false);
					edit.putBoolean("dayPagerOutOfDate", false);
					edit.putBoolean("weekPagerOutOfDate", true);
					edit.putBoolean("monthPagerOutOfDate", true);
					break;
				case 1: //week view
					ProgressDialog p = new ProgressDialog(this);
					p.setMessage("Loading Events");
					p.show();
					allDialogs.add(p);
					weekPager.setAdapter(new WeekViewPagerAdapter(Radio_Group.this, dayPager, Calendar.getInstance(), myDB, p, currentlySelectedDate.get(Calendar.DAY_OF_WEEK)));
					weekPager.setCurrentItem(weekPosition,false);
					edit.putBoolean("dayPagerOutOfDate", true);
					edit.putBoolean("weekPagerOutOfDate", false);
					edit.putBoolean("monthPagerOutOfDate", true);
					break;
				case 2: //month view				
					monthPager.setAdapter(new MonthViewPagerAdapter(Radio_Group.this, dayPager, myDB, currentlySelectedDate.get(Calendar.DAY_OF_MONTH)));
					monthPager.setCurrentItem(monthPosition,false);
					edit.putBoolean("dayPagerOutOfDate", true);
					edit.putBoolean("weekPagerOutOfDate", true);
					edit.putBoolean("monthPagerOutOfDate", false);
					break;
			}
			edit.commit();
			flippedTo = false;
			
			// When offline or unreachable, the cached rebuild above is all that happens. When
			// online, events are still downloaded, without a dialog.
			if (!settings.getBoolean("online", true) || !helperMethods.isOnline(Radio_Group.this, settings.getBoolean("online", true))) {
				return;
			}
		}
		
		// Event window around the selected date: from the first day of the same month two years
		// earlier to the last day of the same month two years later. Example: a date in June of
		// year Y gives 6/1/(Y-2) and 6/30/(Y+2).
		Calendar c = Calendar.getInstance();
		c.set(currentlySelectedDate.get(Calendar.YEAR), currentlySelectedDate.get(Calendar.MONTH), currentlySelectedDate.get(Calendar.DAY_OF_MONTH));
		c.add(Calendar.YEAR, -2);

		String startDate = c.get(Calendar.MONTH) + 1 + "/1/" + c.get(Calendar.YEAR);
		int tempStart =  c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
		
		// The month range is only ever widened here.
		if (tempStart < monthRangeStart) {
			monthRangeStart = tempStart;
		}
				
		c.add(Calendar.YEAR, 4);	
		
		String endDate = c.get(Calendar.MONTH) + 1 + "/" + c.getActualMaximum(Calendar.DAY_OF_MONTH) + "/" + c.get(Calendar.YEAR);
		int tempEnd =  c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH);
		
		if (tempEnd > monthRangeEnd) {
			monthRangeEnd = tempEnd;
		}
		
		// If no calendars have been chosen yet, only the General calendar (id G) is downloaded.
		// Otherwise the stored comma-separated ids are split and each one gets its own download
		// thread.
		if (settings.getString("viewedCalendarIDs", "").equals("")) {
			getEvents(startDate, endDate, new String[] {"G"}, refreshView); //hasn't looked at any calendars yet
		} else {	
			String[] ids = settings.getString("viewedCalendarIDs", "").split(",");			
			getEvents(startDate, endDate, ids, refreshView);		
		}
	}
	
	private void setUpQuickAdd() {
		// Tablet-only quick-add form, hidden until onWindowFocusChanged shows it. startsCal and
		// endsCal are shared by the focus, date and button handlers. The add handler either posts
		// NewCalendarEvent and caches the returned event, or, when offline, queues the request in
		// FailedUploads and caches a temporary copy.
		findViewById(R.id.quickAdd).setVisibility(View.GONE);
		
		if (settings.getBoolean("isTablet", false)) {			
			final EditText eventName = (EditText)findViewById(R.id.quickAddSubject);
			final EditText startDate = (EditText)findViewById(R.id.quickAddStartDate);
			final TextView endDate = (TextView)findViewById(R.id.quickAddEndDate);
			final TextView calendar = (TextView)findViewById(R.id.quickAddCalendarText);
			RelativeLayout allDay = (RelativeLayout)findViewById(R.id.quickAddAllDayEvent);
			Button addButton = (Button)findViewById(R.id.quickAddButton);
			
			final Calendar startsCal = Calendar.getInstance();
			final Calendar endsCal = Calendar.getInstance();

			//round minutes to the nearest quarter hour
			int temp = startsCal.get(Calendar.MINUTE);
			// (m + 7) / 15 * 15 rounds to the nearest quarter hour: 7 gives 0, 8 gives 15, 52
			// gives 45, and 53 gives 60, which becomes the next hour with minute 0.
			temp = (temp + 7)/15*15;
			
			if (temp == 60) {
				startsCal.add(Calendar.HOUR_OF_DAY, 1);
				startsCal.set(Calendar.MINUTE, 0);
			} else {
				startsCal.set(Calendar.MINUTE, temp);
			}
						
			temp = (endsCal.get(Calendar.MINUTE) + 7)/15*15;
			
			if (temp == 60) {
				endsCal.add(Calendar.HOUR_OF_DAY, 1);
				endsCal.set(Calendar.MINUTE, 0);
			} else {
				endsCal.set(Calendar.MINUTE, temp);
			}
			
			eventName.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On first focus with no start chosen, start becomes the selected date at the
					// current clock time and end one hour later. Calendar's lenient fields roll
					// hour 24 into the next day.
					if (hasFocus && startDate.getText().toString().equals("")) {
						Calendar tempCal = Calendar.getInstance();
						if (startDate.getText().toString().equals("")) {
							startsCal.set(currentlySelectedDate.get(Calendar.YEAR), currentlySelectedDate.get(Calendar.MONTH), currentlySelectedDate.get(Calendar.DAY_OF_MONTH)
									, tempCal.get(Calendar.HOUR_OF_DAY), tempCal.get(Calendar.MINUTE));
						}
						
						if (endDate.getText().toString().equals("")) {
							endsCal.set(startsCal.get(Calendar.YEAR), startsCal.get(Calendar.MONTH), startsCal.get(Calendar.DAY_OF_MONTH), startsCal.get(Calendar.HOUR_OF_DAY)+1
									, startsCal.get(Calendar.MINUTE));
						}
						
						int temp = startsCal.get(Calendar.MINUTE);
						temp = (temp + 7)/15*15;
					
						if (temp == 60) {
							startsCal.add(Calendar.HOUR_OF_DAY, 1);
							startsCal.set(Calendar.MINUTE, 0);
						} else {
							startsCal.set(Calendar.MINUTE, temp);
						}
									
						temp = (endsCal.get(Calendar.MINUTE) + 7)/15*15;					
						
						if (temp == 60) {
							endsCal.add(Calendar.HOUR_OF_DAY, 1);
							endsCal.set(Calendar.MINUTE, 0);
						} else {
							endsCal.set(Calendar.MINUTE, temp);
						}
						
						setTimeText(startDate, startsCal, findViewById(R.id.alldaycheck).isSelected());
						setTimeText(endDate, endsCal, findViewById(R.id.alldaycheck).isSelected());
					}
				}
			});
			
			startDate.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Calendar tempCal = Calendar.getInstance();
					if (startDate.getText().toString().equals("")) {
						startsCal.set(currentlySelectedDate.get(Calendar.YEAR), currentlySelectedDate.get(Calendar.MONTH), currentlySelectedDate.get(Calendar.DAY_OF_MONTH)
								, tempCal.get(Calendar.HOUR_OF_DAY), tempCal.get(Calendar.MINUTE));
					}
					
					if (endDate.getText().toString().equals("")) {
						endsCal.set(startsCal.get(Calendar.YEAR), startsCal.get(Calendar.MONTH), startsCal.get(Calendar.DAY_OF_MONTH), startsCal.get(Calendar.HOUR_OF_DAY)+1
								, startsCal.get(Calendar.MINUTE));
					}
					
					// The picker edits startsCal directly; its text is written when the picker
					// closes.
					final DateTimePicker picker = new DateTimePicker(Radio_Group.this, startsCal);
					picker.setOnDismissListener(new OnDismissListener() {						
						@Override
						public void onDismiss(DialogInterface arg0) {
							picker.getTime();
							picker.setTimeText(startDate, startsCal, findViewById(R.id.alldaycheck).isSelected());
						
							// End is kept only if it is still after start and already filled in.
							// Otherwise it is reset to one hour after start, including seconds.
							if (startsCal.compareTo(endsCal) < 0 && !endDate.getText().toString().equals("")) return;
							
							endsCal.set(startsCal.get(Calendar.YEAR), startsCal.get(Calendar.MONTH), startsCal.get(Calendar.DAY_OF_MONTH), startsCal.get(Calendar.HOUR_OF_DAY)+1
									, startsCal.get(Calendar.MINUTE), startsCal.get(Calendar.SECOND));
							picker.setTimeTextRegardless(endDate, endsCal, findViewById(R.id.alldaycheck).isSelected());		
						}
					});
					picker.showDialog();
				}
			});
			
			endDate.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Calendar tempCal = Calendar.getInstance();
					// Choosing the end first fills in a start from the selected date and rounds
					// it.
					if (startDate.getText().toString().equals("")) {
						startsCal.set(currentlySelectedDate.get(Calendar.YEAR), currentlySelectedDate.get(Calendar.MONTH), currentlySelectedDate.get(Calendar.DAY_OF_MONTH)
								, tempCal.get(Calendar.HOUR_OF_DAY), tempCal.get(Calendar.MINUTE));
						
						int temp = startsCal.get(Calendar.MINUTE);
						temp = (temp + 7)/15*15;
						
						if (temp == 60) {
							startsCal.add(Calendar.HOUR_OF_DAY, 1);
							startsCal.set(Calendar.MINUTE, 0);
						} else {
							startsCal.set(Calendar.MINUTE, temp);
						}
						
						setTimeText(startDate, startsCal, findViewById(R.id.alldaycheck).isSelected());
					}
					
					// End is reset to start plus one hour when it is empty or earlier than start,
					// before the picker opens on it.
					if (endDate.getText().toString().equals("") || startsCal.compareTo(endsCal) > 0) {
						endsCal.set(startsCal.get(Calendar.YEAR), startsCal.get(Calendar.MONTH), startsCal.get(Calendar.DAY_OF_MONTH), startsCal.get(Calendar.HOUR_OF_DAY)+1
								, startsCal.get(Calendar.MINUTE));
					}
									
					final DateTimePicker picker = new DateTimePicker(Radio_Group.this, endsCal);
					picker.setOnDismissListener(new OnDismissListener() {						
						@Override
						public void onDismiss(DialogInterface arg0) {
							picker.getTime();
							picker.setTimeText(endDate, endsCal, findViewById(R.id.alldaycheck).isSelected());
						}
					});
					
					picker.showDialog();
				}
			});
			
			calendar.setText(settings.getString("defaultCalendarName", "General"));
			
			// Quick add picks its calendar with this flag false, unlike the default-calendar
			// dialog on the settings page.
			settings.edit().putBoolean("default_calendar_selection", false).commit();
			
			// Built now so the add button and getCalendars can use it even if the user never opens
			// it. The dismiss listener copies the chosen name into the label.
			quickAddCalendarDialog = new CalendarSelectionDialog(this, settings.getString("defaultCalendarID", "G"), myDB, false);
			final OnDismissListener showCalendarName = new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					calendar.setText(quickAddCalendarDialog.getSelectedName());
				}
			};
			quickAddCalendarDialog.setOnDismissListener(showCalendarName);
			
			calendar.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Each tap builds a fresh dialog seeded from defaultCalendarID, so the picker
					// opens on the default calendar rather than on the previous pick.
					settings.edit().putBoolean("default_calendar_selection", false).commit();
					
					quickAddCalendarDialog = new CalendarSelectionDialog(Radio_Group.this, settings.getString("defaultCalendarID", "G"), myDB, false);
					quickAddCalendarDialog.setOnDismissListener(showCalendarName);
					quickAddCalendarDialog.showDialog();
				}
			});
						
			allDay.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The selected state of this image is the all-day flag read by the date texts
					// and by the upload.
					findViewById(R.id.alldaycheck).setSelected(!findViewById(R.id.alldaycheck).isSelected());		
				}
			});
			
			addButton.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Validation runs on the UI thread. A name is required, and start may not be
					// after end; equal times pass.
					if (eventName.getText().toString().equals("")) {
						helperMethods.displayMessage("Event must have a name", Radio_Group.this);
						return;
					}
					
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
										
					// compareTo looks at the full instants, so an end on an earlier day is
					// rejected even if its clock time is later.
					if (startsCal.compareTo(endsCal) > 0) {
						helperMethods.displayMessage("Error: Event start time is after end time.", Radio_Group.this);
						return;
					}
					
					final ProgressDialog pd = new ProgressDialog(Radio_Group.this);
					pd.setMessage("Uploading Event");
					// Not cancelable, so the dialog stays until the worker closes it.
					pd.setCancelable(false);
					Radio_Group.this.runOnUiThread(new Runnable() {
						public void run() {
							pd.show();
							allDialogs.add(pd);
							helperMethods.addOnlineUsageLogEntry("Created Calendar Event using Quick Add");
						}
					});
					
					Thread background = new Thread(new Runnable() {					
						@Override
						public void run() {
							// The whole upload runs on a worker thread with its own Looper, and
							// results are posted back with runOnUiThread.
							Looper.prepare();
							
							// The online path posts the event. Times are minutes since midnight:
							// 14:30 is 14 * 60 + 30 = 870.
							if (settings.getBoolean("online", true) && helperMethods.isOnline(Radio_Group.this)) {
								SoapObject request = new SoapObject("http://www.builddesk.example/service/", "NewCalendarEvent");
								request.addProperty("email", settings.getString("EMAIL", ""));
								request.addProperty("name", eventName.getText().toString());
								request.addProperty("calendarID", quickAddCalendarDialog.getSelectedCalendars());
								request.addProperty("isAllDay", findViewById(R.id.alldaycheck).isSelected());
								request.addProperty("startDate", startsCal.get(Calendar.MONTH) + 1 + "/" + startsCal.get(Calendar.DAY_OF_MONTH) +"/" + startsCal.get(Calendar.YEAR));
								request.addProperty("endDate", endsCal.get(Calendar.MONTH) + 1 + "/" + endsCal.get(Calendar.DAY_OF_MONTH) +"/" + endsCal.get(Calendar.YEAR));
								request.addProperty("startTime", startsCal.get(Calendar.HOUR_OF_DAY) * 60 + startsCal.get(Calendar.MINUTE)); //in minutes of day
								request.addProperty("endTime", endsCal.get(Calendar.HOUR_OF_DAY) * 60 + endsCal.get(Calendar.MINUTE)); //in minutes of day
								request.addProperty("description", "");
								request.addProperty("isPrivate", false);
								request.addProperty("assignedResources", "");
								request.addProperty("relatedResources", "");	
								
								SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
								envelope.dotNet = true;
								envelope.setOutputSoapObject(request);								
								HttpTransportSE androidHttpTransport = new HttpTransportSE("http://www.builddesk.example/service/onsite.asmx");
								try {
									androidHttpTransport.call("http://www.builddesk.example/service/NewCalendarEvent", envelope);
									final JSONObject response = new JSONObject(envelope.getResponse().toString());
									
									// SUCCESS carries the new event id. The event is rebuilt in
									// the same JSON shape the service returns so the pagers can
									// show it from the cache before the next download.
									if (response.has("SUCCESS")) { //event was added online, add to database using result as an id
										JSONArray a = new JSONArray();
										JSONArray r = new JSONArray();
										
										JSONObject j = new JSONObject();
										j.put("ID", response.getString("SUCCESS"));
										j.put("NAME", eventName.getText().toString());
										// The creator is left as an empty id and name, and the
										// assigned and related resource lists are empty, matching
										// what the request sent.
										j.put("CREATOR", new JSONObject("{\"ID\": \"\", \"NAME\": \"\" }"));
										j.put("ASSIGNED_RESOURCES", a);
										j.put("RELATED_RESOURCES", r);
										j.put("IS_ALLDAY", (findViewById(R.id.alldaycheck).isSelected()) ? "True" : "False");
										j.put("START_DATE", startsCal.get(Calendar.MONTH) + 1 + "/" + startsCal.get(Calendar.DAY_OF_MONTH) +"/" + startsCal.get(Calendar.YEAR));
										j.put("END_DATE", endsCal.get(Calendar.MONTH) + 1 + "/" + endsCal.get(Calendar.DAY_OF_MONTH) +"/" + endsCal.get(Calendar.YEAR));
										if (findViewById(R.id.alldaycheck).isSelected()) {
											j.put("START_TIME", "");
											j.put("END_TIME", "");
										} else {
											j.put("START_TIME", startsCal.get(Calendar.HOUR_OF_DAY) * 60 + startsCal.get(Calendar.MINUTE));
											j.put("END_TIME", endsCal.get(Calendar.HOUR_OF_DAY) * 60 + endsCal.get(Calendar.MINUTE));
										}										
										// The selected calendar's JSON supplies the TYPE and ID
										// used for the cached row's calendar id.
										j.put("CALENDAR", new JSONObject(quickAddCalendarDialog.getSingleSelectCalendarString()));	
										j.put("DESCRIPTION", "");
										j.put("IS_PRIVATE", false);
										j.put("USER_CAN_EDIT", "True");
										
										// Sort keys are yyyyMMdd followed by the time as four
										// digits. Example: END_DATE 3/7/YYYY with END_TIME 870
										// gives YYYY03070870; all-day events append 0000.
										String[] date = j.getString("END_DATE").split("/");
										if (Integer.parseInt(date[1]) < 10) date[1] = "0" + date[1];
										if (Integer.parseInt(date[0]) < 10) date[0] = "0" + date[0];
										String endTime = date[2] + date[0] + date[1];
										
										DecimalFormat nf = new DecimalFormat("0000");
										if (!j.getString("END_TIME").equals("")) {
											endTime += nf.format(j.getLong("END_TIME"));
										} else {
											endTime += "0000";
										}
										
										String calendarID = j.getJSONObject("CALENDAR").getString("TYPE");									
										
										date = j.getString("START_DATE").split("/");
										if (Integer.parseInt(date[1]) < 10) date[1] = "0" + date[1];
										if (Integer.parseInt(date[0]) < 10) date[0] = "0" + date[0];
										String startTime = date[2] + date[0] + date[1];
										
										if (!j.getString("START_TIME").equals("")) {
											startTime += nf.format(j.getLong("START_TIME"));
										} else {
											startTime += "0000";
										}																		
										
										// The cached calendar id is TYPE alone for General, Sample
										// or an empty id, and TYPE-ID otherwise.
										if (!j.getJSONObject("CALENDAR").getString("ID").equals("") && !j.getJSONObject("CALENDAR").getString("ID").equals("G") && !j.getJSONObject("CALENDAR").getString("ID").equals("D")) {
											calendarID += "-" + j.getJSONObject("CALENDAR").getString("ID");
										}
																		
										myDB.execSQL("INSERT OR REPLACE INTO Events (EVENT_ID, EVENT_NAME, EVENT_START_DATE, EVENT_END_DATE, EVENT_ALL_DAY, EVENT_CALENDAR_ID, EVENT_STRING, ONLINE) VALUES ('" 
												+ j.getString("ID") + "', '" + j.getString("NAME").replace("'", "''") + "', '" + startTime + "', '" + endTime + "', '" + j.getString("IS_ALLDAY") + "', '" + calendarID + "', '" + j.toString().replace("'", "''") + "', '" 
												+ true + "');");										
										
										Radio_Group.this.runOnUiThread(new Runnable() {									
											public void run() {									
												helperMethods.displayMessage("Event Changes Saved", Radio_Group.this);
												eventName.setText("");
												startDate.setText("");
												endDate.setText("");
												if (settings.getBoolean("failedUploads", false)) {
													doFailedUploads(false, false);
												} else {
													refresh(false, false);
												}	
											}
										});
							
										// The dialog is closed here on success and again after the
										// try block; both calls check isShowing.
										if (pd != null && pd.isShowing()) DialogDismisser.handleDismiss(pd);							
									} else if (response.has("ERROR")){
										Radio_Group.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													helperMethods.displayMessage("Error: " + response.getString("ERROR") + " Please try again.", Radio_Group.this);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
									} else { //unrecognized response
										Radio_Group.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												helperMethods.displayMessage("An unknown error occurred. Please try again later.", Radio_Group.this);
											}
										});
									}
								} catch (Exception e) {
									e.printStackTrace();
									StringWriter sw = new StringWriter();
									e.printStackTrace(new PrintWriter(sw));
									String stacktrace = sw.toString();
									helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
									// Timeouts get their own message. Every other failure asks the
									// user to check the fields.
									if (e instanceof SocketTimeoutException) {
										Radio_Group.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												helperMethods.displayMessage("Server Connection Timeout. Please try again.", Radio_Group.this);
											}
										});
									} else {
										Radio_Group.this.runOnUiThread(new Runnable() {
											public void run() {									
												helperMethods.displayMessage("Could not create event. Please check all fields and try again.", Radio_Group.this);
											}
										});
									}
								}
								
								if (pd != null && pd.isShowing()) DialogDismisser.handleDismiss(pd);
							} else { //offline, cant add event online					
								// Offline path. The request is queued under a temporary id, F plus
								// the current milliseconds, and a copy is cached in Events under
								// the same id so it appears at once.
								myDB.execSQL("CREATE TABLE IF NOT EXISTS FailedUploads (ID VARCHAR PRIMARY KEY, SERVICE VARCHAR, PROPERTIES VARCHAR)");
								
								String request = "";
								String service = "NewCalendarEvent";
								String id = "F" + Calendar.getInstance().getTimeInMillis();
								
								// Properties are stored as name, value pairs joined by a backslash
								// followed by a pipe. doFailedUploads splits on the pipe and
								// strips backslashes, so email\|x\|name\|Lunch becomes email=x and
								// name=Lunch.
								request += "email" + "\\|" + settings.getString("EMAIL", "");
								request += "\\|name\\|" + eventName.getText().toString();
								request += "\\|calendarID\\|" + quickAddCalendarDialog.getSelectedCalendars();
								request += "\\|isAllDay\\|" + findViewById(R.id.alldaycheck).isSelected();
								request += "\\|startDate\\|" + (startsCal.get(Calendar.MONTH) + 1) + "/" + startsCal.get(Calendar.DAY_OF_MONTH) +"/" + startsCal.get(Calendar.YEAR);
								request += "\\|endDate\\|" + (endsCal.get(Calendar.MONTH) + 1) + "/" + endsCal.get(Calendar.DAY_OF_MONTH) +"/" + endsCal.get(Calendar.YEAR);
								request += "\\|startTime\\|" + (startsCal.get(Calendar.HOUR_OF_DAY) * 60 + startsCal.get(Calendar.MINUTE)); //in minutes of day
								request += "\\|endTime\\|" + (endsCal.get(Calendar.HOUR_OF_DAY) * 60 + endsCal.get(Calendar.MINUTE)); //in minutes of day
								// A lone + stands for an empty value. doFailedUploads removes a
								// leading + before sending.
								request += "\\|description\\|" + "+";
								request += "\\|isPrivate\\|false";
								
								try {
									JSONArray a = new JSONArray();
									request += "\\|assignedResources\\|" + "+";
									JSONArray r = new JSONArray();
									request += "\\|relatedResources\\|" + "+";
									
									// The queue row is written before the cached copy is built.
									// failedUploads is set only after both have succeeded.
									myDB.execSQL("INSERT OR REPLACE INTO FailedUploads (ID, SERVICE, PROPERTIES) VALUES ('" + id  + "', '" + service + "', '" + request.replace("'", "''") + "')");
									
									JSONObject j = new JSONObject();
									j.put("ID", id);
									j.put("NAME", eventName.getText().toString());
									j.put("CREATOR", new JSONObject("{\"ID\": \"\", \"NAME\": \"\" }"));
									j.put("ASSIGNED_RESOURCES", a);
									j.put("RELATED_RESOURCES", r);
									j.put("IS_ALLDAY", (findViewById(R.id.alldaycheck).isSelected()) ? "True" : "False");
									j.put("START_DATE", startsCal.get(Calendar.MONTH) + 1 + "/" + startsCal.get(Calendar.DAY_OF_MONTH) +"/" + startsCal.get(Calendar.YEAR));
									j.put("END_DATE", endsCal.get(Calendar.MONTH) + 1 + "/" + endsCal.get(Calendar.DAY_OF_MONTH) +"/" + endsCal.get(Calendar.YEAR));
									if (findViewById(R.id.alldaycheck).isSelected()) {
										j.put("START_TIME", "");
										j.put("END_TIME", "");
									} else {
										j.put("START_TIME", startsCal.get(Calendar.HOUR_OF_DAY) * 60 + startsCal.get(Calendar.MINUTE));
										j.put("END_TIME", endsCal.get(Calendar.HOUR_OF_DAY) * 60 + endsCal.get(Calendar.MINUTE));
									}										
									j.put("CALENDAR", new JSONObject(quickAddCalendarDialog.getSingleSelectCalendarString()));	
									j.put("DESCRIPTION", "");
									j.put("IS_PRIVATE", false);
									j.put("USER_CAN_EDIT", "True");
									
									String[] date = j.getString("END_DATE").split("/");
									if (Integer.parseInt(date[1]) < 10) date[1] = "0" + date[1];
									if (Integer.parseInt(date[0]) < 10) date[0] = "0" + date[0];
									String endTime = date[2] + date[0] + date[1];
									
									DecimalFormat nf = new DecimalFormat("0000");
									if (!j.getString("END_TIME").equals("")) {
										endTime += nf.format(j.getLong("END_TIME"));
									} else {
										endTime += "0000";
									}
									
									String calendarID = j.getJSONObject("CALENDAR").getString("TYPE");									
									
									date = j.getString("START_DATE").split("/");
									if (Integer.parseInt(date[1]) < 10) date[1] = "0" + date[1];
									if (Integer.parseInt(date[0]) < 10) date[0] = "0" + date[0];
									String startTime = date[2] + date[0] + date[1];
									
									if (!j.getString("START_TIME").equals("")) {
										startTime += nf.format(j.getLong("START_TIME"));
									} else {
										startTime += "0000";
									}																		
									
									if (!j.getJSONObject("CALENDAR").getString("ID").equals("") && !j.getJSONObject("CALENDAR").getString("ID").equals("G") && !j.getJSONObject("CALENDAR").getString("ID").equals("D")) {
										calendarID += "-" + j.getJSONObject("CALENDAR").getString("ID");
									}
									
									myDB.execSQL("INSERT OR REPLACE INTO Events (EVENT_ID, EVENT_NAME, EVENT_START_DATE, EVENT_END_DATE, EVENT_ALL_DAY, EVENT_CALENDAR_ID, EVENT_STRING, ONLINE) VALUES ('" 
											+ j.getString("ID") + "', '" + j.getString("NAME").replace("'", "''") + "', '" + startTime + "', '" + endTime + "', '" + j.getString("IS_ALLDAY") + "', '" + calendarID + "', '" + j.toString().replace("'", "''") + "', '" 
											+ true + "');");										
									
									Radio_Group.this.runOnUiThread(new Runnable() {									
										public void run() {									
											helperMethods.displayMessage("Event saved. Event will be uploaded when connection to BuildDesk is re-established.", Radio_Group.this);
											eventName.setText("");
											startDate.setText("");
											endDate.setText("");
											refresh(false, false);
										}
									});
									
									// Setting failedUploads routes the next refresh through
									// doFailedUploads first.
									SharedPreferences.Editor e = settings.edit();
									e.putBoolean("failedUploads", true);
									e.commit();
								} catch (Exception e) {
									e.printStackTrace();
									StringWriter sw = new StringWriter();
									e.printStackTrace(new PrintWriter(sw));
									String stacktrace = sw.toString();
									helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
									helperMethods.displayMessage("Event could not be saved.", getApplicationContext());
								}
								
								if (pd != null && pd.isShowing()) DialogDismisser.handleDismiss(pd);
							}
						}
					});
					
					background.start();
				}
			});
		}
	}
	
	//sets text of time text box, includes am/pm
	public void setTimeText(TextView timeToFillText, Calendar timeToFill, boolean isAllDay) {
		// Formats a date as Mon d, yyyy, adding h:mm AM/PM for timed events; 14:30 on the 7th of
		// March shows Mar 7, YYYY 2:30 PM.
		String month = "";
		switch (timeToFill.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			month = "Jan";
			break;
		case Calendar.FEBRUARY:
			month = "Feb";
			break;
		case Calendar.MARCH:
			month = "Mar";
			break;
		case Calendar.APRIL:
			month = "Apr";
			break;
		case Calendar.MAY:
			month = "May";
			break;
		case Calendar.JUNE:
			month = "Jun";
			break;
		case Calendar.JULY:
			month = "Jul";
			break;
		case Calendar.AUGUST:
			month = "Aug";
			break;
		case Calendar.SEPTEMBER:
			month = "Sep";
			break;
		case Calendar.OCTOBER:
			month = "Oct";
			break;
		case Calendar.NOVEMBER:
			month = "Nov";
			break;
		case Calendar.DECEMBER:
			month = "Dec";
			break;
		}
		
		String ampm = "";
		
		if (timeToFill.get(Calendar.AM_PM) == Calendar.AM) {
			ampm = "AM";
		} else {
			ampm = "PM";
		}
		
		if (isAllDay) {
			timeToFillText.setText(month + " " +  timeToFill.get(Calendar.DAY_OF_MONTH) + ", " + timeToFill.get(Calendar.YEAR));
		} else {
			//fix hours
			int hour = timeToFill.get(Calendar.HOUR);
			// Calendar.HOUR runs from 0 to 11, so noon and midnight read 0 and are shown as 12.
			if (hour == 0) hour = 12;
			int minute= timeToFill.get(Calendar.MINUTE);
			// Minutes are rounded to a quarter hour for display: 8 shows 15 and 52 shows 45.
			// Callers round the Calendar first, so values are normally multiples of 15 already.
			minute = (minute + 7) % 60/15*15;
			String minS = minute + "";
			
			if (minute < 10) minS = "0" + minute;
			
			timeToFillText.setText(month + " " +  timeToFill.get(Calendar.DAY_OF_MONTH) + ", " + timeToFill.get(Calendar.YEAR) + " " + hour + ":" + minS + " " + ampm);
		}
	}
	
	//upload failed events
	private void doFailedUploads(final boolean calendarsToo, final boolean refreshView) {
		// Replays queued offline requests before refreshing; when offline it only calls refresh.
		// Otherwise a worker sends each FailedUploads row to the service named in the row.
		// failedUploads is then set from the rows left, and refresh runs on the UI thread with the
		// same arguments.
		if (settings.getBoolean("online", true) && helperMethods.isOnline(this)) {
			// Not cancelable, and shown only if the queue has rows.
			final ProgressDialog dialog1 = new ProgressDialog(this); 
			dialog1.setCancelable(false);
			dialog1.setMessage("Uploading Saved Changes");
			
			Thread bg = new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					myDB.execSQL("CREATE TABLE IF NOT EXISTS FailedUploads (ID VARCHAR PRIMARY KEY, SERVICE VARCHAR, PROPERTIES VARCHAR)");
					
					final Cursor c = myDB.rawQuery("SELECT * FROM FailedUploads", null);
					// startManagingCursor ties the cursor to the activity lifecycle.
					startManagingCursor(c);
					
					if (c.moveToFirst()) {
						Radio_Group.this.runOnUiThread(new Runnable() {
							public void run() {
								dialog1.show();
								allDialogs.add(dialog1);
							}
						});
						
						// Walks the rows, with the row count as an upper bound, and stops when
						// moveToNext fails.
						for (int i = 0; i < c.getCount(); i++) {
							String id = c.getString(c.getColumnIndex("ID"));
							String service = c.getString(c.getColumnIndex("SERVICE"));
							// Splitting on the pipe leaves each name and each value with a
							// trailing backslash, which is removed below. The stored string is
							// expected to hold complete name, value pairs.
							String[] properties = c.getString(c.getColumnIndex("PROPERTIES")).split("\\|");
							
							Log.v("ID, Service, Properties", id + ", " + service + ", " + c.getString(c.getColumnIndex("PROPERTIES")));
							
							SoapObject request = new SoapObject("http://www.builddesk.example/service/", service);
							// Pairs are read two at a time: even indexes are names and odd indexes
							// are values, with a leading + stripped.
							for (int j = 0; j < properties.length; j+= 2) {
								request.addProperty(properties[j].replace("\\", ""), properties[j+1].replaceFirst("^\\+", "").replace("\\", ""));
							}
							
							SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
							envelope.dotNet = true;
							envelope.setOutputSoapObject(request);								
							HttpTransportSE androidHttpTransport = new HttpTransportSE("http://www.builddesk.example/service/onsite.asmx");
							
							try {
								androidHttpTransport.call("http://www.builddesk.example/service/" + service, envelope);
								String response = envelope.getResponse().toString();
								
								if (response.contains("ERROR")) {
									// Rows the service rejects stay queued and are retried on the
									// next sync. A thrown exception keeps the row the same way.
									helperMethods.addOnlineErrorLogEntry(response, service + " " + c.getColumnIndex("PROPERTIES"));
								} else {
									helperMethods.addOnlineUsageLogEntry("Created Event " + response);
									// The service's copy of the event arrives with the following
									// refresh, so the temporary F-id row is removed here.
									myDB.execSQL("DELETE FROM FailedUploads WHERE ID = '" + id + "'");
									myDB.execSQL("DELETE FROM Events WHERE EVENT_ID = '" + id + "'");
								}
							} catch (Exception e) {
								e.printStackTrace();
								final StringWriter sw = new StringWriter();
								e.printStackTrace(new PrintWriter(sw));
								String stacktrace = sw.toString();
								helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
							}
							
							if (!c.moveToNext()) break;
						}
						
						SharedPreferences.Editor e = settings.edit();
						e.putBoolean("failedUploads", DatabaseUtils.queryNumEntries(myDB, "FailedUploads") > 0); //failed ones wait for the next sync
						e.commit();
						
						Radio_Group.this.runOnUiThread(new Runnable() {
							public void run() {
								if (dialog1 != null && dialog1.isShowing()) DialogDismisser.handleDismiss(dialog1);							
								refresh(calendarsToo, refreshView);
							}
						});
					} else {
						Radio_Group.this.runOnUiThread(new Runnable() {
							public void run() {
								refresh(calendarsToo, refreshView);
							}
						});
					}
				}
			});
			
			bg.start();
		} else {
			refresh(calendarsToo, refreshView);
		}
	}
	
	//download contacts from web service and then add to offline database
	private void getContacts() {
		// Downloads the contact list on a worker thread and stores it with addContacts. The
		// application's wait counter is decremented whether or not the download succeeded.
		if(settings.getBoolean("online", true) && helperMethods.isOnline(Radio_Group.this)) {
			Thread background2 = new Thread(new Runnable() {
			public void run() {
				try {
					Looper.prepare();
					SoapObject request = new SoapObject(
							"http://www.builddesk.example/service/",
						"GetContactList");
					
					PropertyInfo emailProperty =new PropertyInfo();
					emailProperty.setName("email");
					emailProperty.setValue(settings.getString("EMAIL", ""));
					request.addProperty(emailProperty);
			
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
					
					androidHttpTransport.call("http://www.builddesk.example/service/GetContactList", envelope);
		
					String responseFromServer = envelope.getResponse().toString();
						
					addContacts(responseFromServer);					
				} catch (final Exception e) {
					e.printStackTrace();
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String stacktrace = sw.toString();
					helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
					Radio_Group.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							helperMethods.displayMessage(e.getMessage() + " in setupContacts", getApplicationContext());
						}
					});
				}
				((AppContainer)getApplication()).decrementWaitNum();
			}});
					
			background2.start();
		}
	}
		
	private void getCalendars() 
	{
		// Skipped when offline or during a configuration change. Otherwise it downloads the
		// calendar list, stores it with addCalendars, updates any open picker dialogs, and opens
		// the calendar picker when the user has not chosen calendars yet.
		if (settings.getBoolean("online", true) && helperMethods.isOnline(this) && !orientationChange) {
			final ProgressDialog d = new ProgressDialog(this);
			d.setMessage("Loading Calendars...");
			d.setCancelable(false);
			Radio_Group.this.runOnUiThread(new Runnable() {
				public void run() {
					d.show();
					allDialogs.add(d);
				}
			});
			
			Thread background2 = new Thread(new Runnable() {
				public void run() {
				try {
					Looper.prepare();
					SoapObject request = new SoapObject(
							"http://www.builddesk.example/service/",
						"GetCalendars_v2");
					
					PropertyInfo emailProperty =new PropertyInfo();
					emailProperty.setName("email");
					emailProperty.setValue(settings.getString("EMAIL", ""));
					request.addProperty(emailProperty);
			
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
					
					androidHttpTransport.call("http://www.builddesk.example/service/GetCalendars_v2", envelope);
						
					String responseFromServer = envelope.getResponse().toString();	
					if (responseFromServer.contains("ERROR")) { //server error, store empty calendar lists
						helperMethods.addOnlineErrorLogEntry(responseFromServer, "2415");
						// With empty lists, addCalendars keeps only the General (G) and Sample (D)
						// rows and deletes every other cached calendar.
						JSONObject j = new JSONObject();
						j.put("PROJECTS", new JSONArray());
						j.put("CUSTOM_CALS", new JSONArray());
						j.put("SCHEDULES", new JSONArray());
						j.put("GENERAL_COLORS", new JSONObject());
						j.put("SAMPLE_COLORS", new JSONObject());

						responseFromServer = j.toString();
					}
					addCalendars(responseFromServer);	
					
					// Open pickers are refreshed with the current selections so they list the
					// calendars just stored.
					if (calendarListDialog != null) {
						calendarListDialog.notifyDataSetChanged(settings.getString("viewedCalendarIDs", ""));
					}
					
					if (quickAddCalendarDialog != null) {
						quickAddCalendarDialog.notifyDataSetChanged(settings.getString("defaultCalendarID", "G"));
					}
				} catch (final Exception e) {
					e.printStackTrace();
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String stacktrace = sw.toString();
					helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
					Radio_Group.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							helperMethods.displayMessage(e.getMessage() + " in getCalendars", getApplicationContext());
						}
					});
				}
				
				// A user with no chosen calendars is sent straight to the picker. Closing it
				// stores the choice and downloads events.
				if (settings.getString("viewedCalendarIDs", "").equals("")) {
					Radio_Group.this.runOnUiThread(new Runnable() {			
						@Override
						public void run() {
							selectNewCalendars();		
						}
					});
				}
				
				if (d != null && d.isShowing()) DialogDismisser.handleDismiss(d);	
				((AppContainer)getApplication()).decrementWaitNum();
			}});
			
			background2.start();		
		}
	}
	
	/**
	 * Calendars still downloading, shown in the progress message. It grows by each batch's size
	 * and shrinks as each download finishes.
	 */
	private int numCalendars;
	
	//download events from web service and adds to offline database for quick display
	private void getEvents(final String startDate, final String endDate, final String[] calendarIDs, final boolean showDialog) {
		// Starts one worker thread per calendar id; each downloads that calendar's events and
		// replaces its cached rows through addEvents. With showDialog, a progress dialog counts
		// the calendars down, and the thread that finishes last rebuilds the visible pager on the
		// UI thread.
		if (settings.getBoolean("online", true) && helperMethods.isOnline(Radio_Group.this) && !orientationChange) {
			final ProgressDialog dialog = new ProgressDialog(Radio_Group.this); 
			dialog.setMessage("Loading Events from " + calendarIDs.length + " calendars");
			numCalendars += calendarIDs.length;
			dialog.setCancelable(false);
			if (showDialog)
				Radio_Group.this.runOnUiThread(new Runnable() {
					public void run() {
						dialog.show();
						allDialogs.add(dialog);
					}
				});									
			
			// Counted before any thread starts, so an early finisher cannot see zero while its
			// siblings are still pending.
			backgroundProcessCount.addAndGet(calendarIDs.length);		
			
			ArrayList<Thread> threads = new ArrayList<Thread>();
			
			for (int i = 0; i < calendarIDs.length; i++) {	
				final int j = i;
				Thread background2 = new Thread(new Runnable() {
					@Override
					public void run() {	
						Looper.prepare();					
						try {
							SoapObject request = new SoapObject("http://www.builddesk.example/service/",
							"GetCalendarEvents");
							
							PropertyInfo emailProperty =new PropertyInfo();
							emailProperty.setName("email");
							emailProperty.setValue(settings.getString("EMAIL", ""));
							request.addProperty(emailProperty);
							
							PropertyInfo startDateProperty =new PropertyInfo();
							startDateProperty.setName("startDate");
							startDateProperty.setValue("");
							request.addProperty(startDateProperty);
							
							PropertyInfo endDateProperty =new PropertyInfo();
							endDateProperty.setName("endDate");
							endDateProperty.setValue("");
							request.addProperty(endDateProperty);
							
							PropertyInfo calendarIdProperty =new PropertyInfo();
							calendarIdProperty.setName("calendarID");
							calendarIdProperty.setValue(calendarIDs[j]);
							
							Log.v("Calendar ID", calendarIDs[j]);
							
							request.addProperty(calendarIdProperty);
							
							SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
							envelope.dotNet = true;
				
							envelope.setOutputSoapObject(request);
							HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
							
							androidHttpTransport.call("http://www.builddesk.example/service/GetCalendarEvents", envelope);
							
							Log.v("Done", j + "");
							
							String responseFromServer = envelope.getResponse().toString();								
				
							final String whereClause;
							// The where clause limits the offline marking in addEvents to this
							// calendar's rows.
							whereClause = "WHERE EVENT_CALENDAR_ID = '" + calendarIDs[j] + "'";
							
							if (showDialog) {
								Radio_Group.this.runOnUiThread(new Runnable() {
									public void run() {
										// Counts down as each calendar finishes: a batch of 3
										// shows 3, then 2, 1 and 0.
										dialog.setMessage("Loading Events from " + (--numCalendars) + " calendars");
									}
								});									
							}
							
							// An ERROR reply becomes an empty event list, so that calendar's
							// cached events are marked offline and then deleted.
							if (responseFromServer.contains("ERROR")) { 
								helperMethods.addOnlineErrorLogEntry(responseFromServer, "calendar id: " + calendarIDs[j]);
								JSONObject emptyEvents = new JSONObject();
								emptyEvents.put("EVENTS", new JSONArray());
								responseFromServer = emptyEvents.toString();
							}
							
							addEvents(responseFromServer, whereClause);
						} catch (final Exception e) {
							e.printStackTrace();
							final StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							String stacktrace = sw.toString();
							helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
							Radio_Group.this.runOnUiThread(new Runnable() {
								public void run() {
									helperMethods.displayMessage(e.getMessage() + " in getEvents", getApplicationContext());
								}
							});
						}
						
						// Decremented on success and failure alike, so the count always returns to
						// zero once every thread has run.
						backgroundProcessCount.decrementAndGet();
						if (showDialog) {
							if (backgroundProcessCount.get() == 0) { //on last thread to finish downloading events, time to load the pager!
								//start loading events into pager
								if (!flippedTo) {									
									// If a programmatic move is already in progress, the rebuild
									// is skipped. Setting the flag here on the worker, before
									// posting, keeps page changes during the rebuild from being
									// taken as swipes.
									flippedTo = true;
									Radio_Group.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											flippedTo = true;
											SharedPreferences.Editor edit = settings.edit();
											// The same per-view rebuild as the cached path in
											// refresh, marking the other two pagers stale.
											switch (settings.getInt("current", 2)) {
												case 0: //day view
													dayPager.setAdapter(new DayViewPagerAdapter(Radio_Group.this, dayPager, Calendar.getInstance(), myDB));
													dayPager.setCurrentItem(dayPosition,false);
													edit.putBoolean("dayPagerOutOfDate", false);
													edit.putBoolean("weekPagerOutOfDate", true);
													edit.putBoolean("monthPagerOutOfDate", true);
													break;
												case 1: //week view
													ProgressDialog p = new ProgressDialog(Radio_Group.this);
													p.setMessage("Loading Events");
													p.show();
													allDialogs.add(p);
													weekPager.setAdapter(new WeekViewPagerAdapter(Radio_Group.this, dayPager, Calendar.getInstance(), myDB, p, currentlySelectedDate.get(Calendar.DAY_OF_WEEK)));
													weekPager.setCurrentItem(weekPosition,false);
													edit.putBoolean("dayPagerOutOfDate", true);
													edit.putBoolean("weekPagerOutOfDate", false);
													edit.putBoolean("monthPagerOutOfDate", true);
													break;
												case 2: //month view
													monthPager.setAdapter(new MonthViewPagerAdapter(Radio_Group.this, dayPager, myDB, currentlySelectedDate.get(Calendar.DAY_OF_MONTH)));
													monthPager.setCurrentItem(monthPosition,false);
													edit.putBoolean("dayPagerOutOfDate", true);
													edit.putBoolean("weekPagerOutOfDate", true);
													edit.putBoolean("monthPagerOutOfDate", false);
													break;
											}
											edit.commit();
				
											flippedTo = false;
				
											if (dialog!= null && dialog.isShowing()) {
												DialogDismisser.handleDismiss(dialog);
											}
										}
									});
								}
							} 
						}
						
						Log.v("j, bpc", j + ", " + backgroundProcessCount);
						
						// Whichever thread sees the counter at zero closes the dialog, whether or
						// not showDialog was set.
						if (backgroundProcessCount.get() == 0) {
							Log.v("Dismissing", "Dismissed");
							if (dialog!= null && dialog.isShowing()) {
								DialogDismisser.handleDismiss(dialog);
							}
						}
						
						// Each worker then waits until the counter reaches zero and dismisses the
						// dialog. Any exception there is only printed.
						try {
							while (backgroundProcessCount.get() > 0);
							DialogDismisser.handleDismiss(dialog);
						} catch (Exception e ) {
							System.out.println(e.getMessage());
						}
					}
				});
				
				threads.add(background2);
				background2.start();
			}
		}
	}
	
	@Override 
	public void onConfigurationChanged (Configuration newConfig) {
		// The flags are raised only while this call runs. Tablets follow the sensor and phones
		// stay in portrait.
		orientationChange = true;
		flippedTo = true;
		super.onConfigurationChanged(newConfig);
		if (settings.getBoolean("isTablet", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	
		orientationChange = false;
		flippedTo = false;
	}
	
	private boolean backPressed = false;
	
	@Override
    public void onBackPressed() {
		// The top of the stack is the view on screen. It is popped and the new top is reloaded
		// without forcing adapters: [2, 0, 1] shows view 0 and leaves [2, 0]. backPressed stops
		// loadView from pushing that view again, and an emptied stack falls through to the default
		// back action.
		backPressed = true;
		Stack<Integer> s = ((AppContainer)getApplication()).RadioGroupBackStack;
		s.pop();
		
		if (s.size() > 0) {
			int previousViewNum = s.peek();
			loadView(previousViewNum, false);
		} else {
			super.onBackPressed();
		}
    }
	
	//show user the calendar selection dialog
	private CalendarSelectionDialog calendarListDialog;
	private void selectNewCalendars() {
		// The picker is built once and reused. When it closes after a changed selection, the ids
		// are stored as viewedCalendarIDs and events are downloaded again, uploading queued
		// changes first. A warning is shown when working offline or without a connection.
		if (calendarListDialog == null) {
			calendarListDialog = new CalendarSelectionDialog(this, settings.getString("viewedCalendarIDs", ""), myDB, true);
			calendarListDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (calendarListDialog.changeMade()) { //if a user changed the selected calendars
						if (!settings.getBoolean("online", true)) {
							helperMethods.displayMessage("Working offline. Unable to retrieve most recent events.", Radio_Group.this);
						} else if (!helperMethods.isOnline(Radio_Group.this, false)) {
							helperMethods.displayMessage("No internet connection. Unable to retrieve most recent events.", Radio_Group.this);
						}	
						
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("viewedCalendarIDs", calendarListDialog.getSelectedCalendars());
						editor.commit();
						
						if (settings.getBoolean("failedUploads", false)) {
							doFailedUploads(false, true);
						} else {
							refresh(false, true);
						}
						helperMethods.addOnlineUsageLogEntry("Viewed calendars " + settings.getString("viewedCalendarIDs", ""));
					}
					// Falls back to the current preference when the first key holds nothing (-1).
					// Every close, changed or not, reloads a view with forced adapters.
					int currentView = settings.getInt("CurrentViewNum", -1);
					if (currentView == -1) currentView = settings.getInt("current", -1);										
					loadView(currentView, true);
				}
			});
		}
		
		calendarListDialog.showDialog();		
	}
		
	//add contacts from web service to offline database
	private void addContacts(String contactList) {	
		try {
			// Mark and sweep: every row is marked offline, each downloaded pair is upserted as
			// online, and rows still offline are deleted. The reply has the form id|name|id|name.
			// Quotes are doubled for the SQL literals and &amp; is decoded, so 12|Ann|15|Bob gives
			// rows 12 Ann and 15 Bob.
			myDB.execSQL("CREATE TABLE IF NOT EXISTS Contacts (CONTACT_ID VARCHAR PRIMARY KEY, CONTACT_NAME VARCHAR, CONTACT_STRING VARCHAR, ONLINE VARCHAR);");			
			myDB.execSQL("UPDATE Contacts SET ONLINE = 'false'");
			String[] temp = contactList.replace("'", "''").replace("&amp;", "&").split("\\|");
			// An empty or single-field reply skips the upsert and the delete, so the existing rows
			// stay, marked offline.
			if (temp.length >= 2) {
				for (int i = 0; i < temp.length; i+=2) {				
					myDB.execSQL("INSERT OR REPLACE INTO Contacts (CONTACT_ID, CONTACT_NAME, CONTACT_STRING, ONLINE) VALUES ('" + temp[i] + "', '" + temp[i+1] + "', '" + temp[i] + "\\|" + temp[i+1] + "', 'true');");
				}
				myDB.execSQL("DELETE FROM Contacts WHERE ONLINE = 'false'");
			}
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
		}
	}
	
	//add calendars from web service to the offline database
	private void addCalendars(String calendarList) {
		try 
		{			
			// The same mark and sweep as addContacts, over the JSON reply. Cached ids are P- plus
			// the id for projects (type P), L- plus the id for custom calendars (type C) and for
			// schedules (type S), and the fixed rows G General and D Sample, both type C.
			myDB.execSQL("CREATE TABLE IF NOT EXISTS Calendars (CALENDAR_ID VARCHAR PRIMARY KEY, CALENDAR_NAME VARCHAR, CALENDAR_TYPE VARCHAR, CALENDAR_STRING VARCHAR, ONLINE VARCHAR);");
			
			// Quotes are doubled before parsing, so every string taken from the parsed JSON is
			// already escaped for the SQL literals below. Removing amp; turns &amp; into &.
			JSONObject calendarObject = new JSONObject(calendarList.replaceAll("'", "''").replaceAll("amp;", ""));
			
			myDB.execSQL("UPDATE Calendars SET ONLINE = 'false'"); //mark all rows offline; rows not re-inserted below
																//get deleted at the end
			
			JSONArray calendarTemp = calendarObject.getJSONArray("PROJECTS");
			int i = 0;

			for (i = 0; i < calendarTemp.length(); i++) {
				JSONObject temp = calendarTemp.getJSONObject(i);
				myDB.execSQL("INSERT OR REPLACE INTO Calendars (CALENDAR_ID, CALENDAR_NAME, CALENDAR_TYPE, CALENDAR_STRING, ONLINE) VALUES ('P-" + temp.getString("ID") + "', '" + temp.getString("NAME") + "', 'P', '" 
						+ temp.toString()	+ "', 'true');");
			}		
			
			JSONObject g = calendarObject.getJSONObject("GENERAL_COLORS");
			// The General and Sample rows get their ids and names here and store the colour
			// objects from the reply as their strings.
			g.put("ID", "G");
			g.put("NAME", "General");
			myDB.execSQL("INSERT OR REPLACE INTO Calendars (CALENDAR_ID, CALENDAR_NAME, CALENDAR_TYPE, CALENDAR_STRING, ONLINE) VALUES ('G', 'General', 'C', '" 
              + g.toString() + "', 'true');");
			
			JSONObject j = calendarObject.getJSONObject("SAMPLE_COLORS");
			j.put("ID", "D");
			j.put("NAME", "Sample");
			myDB.execSQL("INSERT OR REPLACE INTO Calendars (CALENDAR_ID, CALENDAR_NAME, CALENDAR_TYPE, CALENDAR_STRING, ONLINE) VALUES ('D', 'Sample', 'C', '" 
	              + j.toString() + "', 'true');");
			
			calendarTemp = calendarObject.getJSONArray("CUSTOM_CALS");
			for (i = 0; i < calendarTemp.length(); i++) {
				JSONObject temp = calendarTemp.getJSONObject(i);
				myDB.execSQL("INSERT OR REPLACE INTO Calendars (CALENDAR_ID, CALENDAR_NAME, CALENDAR_TYPE, CALENDAR_STRING, ONLINE) VALUES ('L-" + temp.getString("ID") + "', '" + temp.getString("NAME") + "', 'C', '" 
						+ temp.toString()	+ "', 'true');");
			}		
			
			calendarTemp = calendarObject.getJSONArray("SCHEDULES");
			for (i = 0; i < calendarTemp.length(); i++) {
				JSONObject temp = calendarTemp.getJSONObject(i);
				myDB.execSQL("INSERT OR REPLACE INTO Calendars (CALENDAR_ID, CALENDAR_NAME, CALENDAR_TYPE, CALENDAR_STRING, ONLINE) VALUES ('L-" + temp.getString("ID") + "', '" + temp.getString("NAME") + "', 'S', '" 
						+ temp.toString()	+ "', 'true');");
			}		
			
			// Any cached calendar absent from this reply is removed.
			myDB.execSQL("DELETE FROM Calendars WHERE ONLINE = 'false'");
			
		} catch (Exception ex) {
			ex.printStackTrace();
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			helperMethods.addOnlineErrorLogEntry(ex.getMessage(), stacktrace);
		}
	}
	
	//add events from web service to offline database based on calendar id
	private void addEvents(String eventList, String whereClause) {
		try 
		{
			// Parses EVENTS and caches each event with sortable start and end keys. whereClause
			// restricts which rows are first marked offline, and the final delete removes the rows
			// still marked.
			myDB.execSQL("CREATE TABLE IF NOT EXISTS Events (EVENT_ID VARCHAR PRIMARY KEY, EVENT_NAME VARCHAR, EVENT_START_DATE NUMERIC, EVENT_END_DATE NUMERIC, EVENT_ALL_DAY VARCHAR, EVENT_CALENDAR_ID VARCHAR, EVENT_STRING VARCHAR, ONLINE VARCHAR);");
			
			JSONObject calendarObject = new JSONObject(eventList.replaceAll("'", "''").replaceAll("amp;", ""));
			JSONArray calendarTemp = calendarObject.getJSONArray("EVENTS");
			
			// Only rows matching whereClause are marked offline before the upsert, so rows outside
			// it keep their online mark.
			myDB.execSQL("UPDATE Events SET ONLINE = 'false' " + whereClause);
			DecimalFormat nf = new DecimalFormat("0000");
			String[] date;
			
			for (int i = 0; i < calendarTemp.length(); i++) {
				JSONObject temp = calendarTemp.getJSONObject(i);				
				
				// Keys are yyyyMMdd plus the minutes of the day padded to four digits. Example:
				// START_DATE 3/7/YYYY with START_TIME 870 gives YYYY03070870, and an empty time
				// appends 0000. The columns are NUMERIC, so the keys sort in time order.
				date = temp.getString("END_DATE").split("/");
				if (Integer.parseInt(date[1]) < 10) date[1] = "0" + date[1];
				if (Integer.parseInt(date[0]) < 10) date[0] = "0" + date[0];
				String endTime = date[2] + date[0] + date[1];
				
				if (!temp.getString("END_TIME").equals("")) {
					endTime += nf.format(temp.getLong("END_TIME"));
				} else {
					endTime += "0000";
				}
				
				String calendarID = temp.getJSONObject("CALENDAR").getString("TYPE");		
				date = temp.getString("START_DATE").split("/");
				if (Integer.parseInt(date[1]) < 10) date[1] = "0" + date[1];
				if (Integer.parseInt(date[0]) < 10) date[0] = "0" + date[0];
				String startTime = date[2] + date[0] + date[1];
				
				if (!temp.getString("START_TIME").equals("")) {
					startTime += nf.format(temp.getLong("START_TIME"));
				}	else {
					startTime += "0000";
				}
				
				// The event's calendar id is TYPE-ID, or just TYPE when the id is empty.
				if (!temp.getJSONObject("CALENDAR").getString("ID").equals("")) {
					calendarID += "-" + temp.getJSONObject("CALENDAR").getString("ID");
				}
				
				myDB.execSQL("INSERT OR REPLACE INTO Events (EVENT_ID, EVENT_NAME, EVENT_START_DATE, EVENT_END_DATE, EVENT_ALL_DAY, EVENT_CALENDAR_ID, EVENT_STRING, ONLINE) VALUES ('" + temp.getString("ID") + "', '" + temp.getString("NAME") + "', '" 
					+ 	startTime + "', '" + endTime + "', '" + temp.getString("IS_ALLDAY") + "', '" + calendarID + "', '" + temp.toString() + "', 'true');");
			}
			
			// Rows still marked offline are deleted.
			myDB.execSQL("DELETE FROM Events WHERE ONLINE = 'false'");
		} catch (Exception ex) {
			ex.printStackTrace();
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			helperMethods.addOnlineErrorLogEntry(ex.getMessage(), stacktrace);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On tablets, the quick-add form becomes visible once the window has focus, and the
		// start-date field is given focus.
		if (settings.getBoolean("isTablet", false)) {
			if (hasFocus) findViewById(R.id.quickAdd).setVisibility(View.VISIBLE);	
			requestedFocus = true;
			findViewById(R.id.quickAddStartDate).requestFocus();
			requestedFocus = false;
		}
	}

	private boolean requestedFocus;
	
	/**
	 * Swallows the first selection the cached-contact spinner reports after sendToFriend sets its
	 * adapter.
	 */
	private boolean spinnerFirstRun = true;
	
	/**
	 * Index-aligned names and ids for the spinner in sendToFriend, filled by
	 * getContactsFromDatabase.
	 */
	private String[] contactNames;
	private String[] contactIDs;
	//retrieve contacts from database; index 0 repeats the first contact
	private void getContactsFromDatabase() {	
		try {	
			// The arrays are one longer than the row count and the cursor is not advanced after
			// index 0, so rows A, B, C give [A, A, B, C]. With no rows, both arrays have length 1
			// and hold null. Doubled quotes are restored for display.
			myDB.execSQL("CREATE TABLE IF NOT EXISTS Contacts (CONTACT_ID VARCHAR PRIMARY KEY, CONTACT_NAME VARCHAR, CONTACT_STRING VARCHAR, ONLINE VARCHAR);");	
			
			Cursor c = myDB.rawQuery("SELECT * FROM Contacts", null);	
			startManagingCursor(c);
			contactNames = new String[c.getCount()+1];	
			contactIDs = new String[c.getCount()+1];
			
			if (c.moveToFirst()) {
				for (int i = 0; i < contactNames.length; i++) {
					contactNames[i] = c.getString(c.getColumnIndex("CONTACT_NAME")).replace("''", "'");
					contactIDs[i] = c.getString(c.getColumnIndex("CONTACT_ID"));	
					if (i != 0) {
						c.moveToNext();
					}
				}
			}		 
		} catch (SQLException e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Any dialog still showing is dismissed before the activity goes away.
		for (int i = 0; i < allDialogs.size(); i++) { //make sure all windows are closed before going away
			Dialog d = allDialogs.get(i);
			if (d != null && d.isShowing()) {
				DialogDismisser.handleDismiss(d);
			}
		}
		
		// The database is closed last, after the dialogs are gone.
		myDB.close();
		
		super.onDestroy();
	}
	
	/**
	 * Swallows the first selection the device-contact spinner reports after sendToDeviceContact
	 * sets its adapter.
	 */
	private boolean spinner2FirstRun = true;
	
	/**
	 * Service endpoint used by most calls. Quick add and doFailedUploads pass their own endpoint
	 * string.
	 */
	final String URL = " http://builddesk.example/service/onsite.asmx";
	/**
	 * Spinner labels. Index 0 is automatic, and index k pairs with timeZoneValues[k - 1].
	 */
	private String[] timeZones = new String[] { "Set Automatically", "(GMT -12) Eniwetok, Kwajalein", "(GMT -11) Midway Island, Samoa", "(GMT -10) Hawaii",
			   "(GMT -9) Alaska", "(GMT -8) Pacific Time (US & Canada)", "(GMT -7) Mountain Time (US & Canada)", "(GMT -6) Central Time (US & Canada), Mexico City",
			   "(GMT -5) Eastern Time (US & Canada), Bogota, Lima", "(GMT -4)Atlantic Time (Canada), Caracas, La Paz", "(GMT -3:30) Newfoundland",
			   "(GMT -3) Brazil, Buenos Aires, Georgetown", "(GMT -2) Mid-Atlantic", "(GMT -1) Azores, Cape Verde Islands",
			   "(GMT) Western Europe, London, Lisbon, Casablanca", "(GMT +1) Brussels, Copenhagen, Madrid, Paris", "(GMT +2) Kaliningrad, South Africa"
			   , "(GMT +3) Baghdad, Riyadh, Moscow, St. Petersburg", "(GMT +3:30) Tehran", "(GMT +4) Abu Dhabi, Muscat, Baku, Tbilisi", "(GMT +4:30) Kabul", 
			   "(GMT +5) Ekaterinburg, Islamabad, Karachi, Tashkent", "(GMT +5:30) Bombay, Calcutta, Madras, New Delhi", 
			   "(GMT +5:45) Kathmandu", "(GMT +6) Almaty, Dhaka, Colombo", "(GMT +7) Bankok, Hanoi, Jakarta", "(GMT +8) Beijing, Perth, Singapore, Hong Kong", 
			   "(GMT +9) Tokyo, Seoul, Osaka, Sapporo, Yakutsk", "(GMT +9:30) Adelaide, Darwin", "(GMT +10) Eastern Australia, Guam, Vladivostok",
			   "(GMT +11) Magadan, Solomon Islands, New Caledonia", "(GMT +12) Auckland, Wellington, Fiji, Kamchatka"  };
	
	/**
	 * Hour offsets, with fractions for half and quarter hours such as 5.75 for +5:45. The array is
	 * one entry shorter than timeZones.
	 */
	private double[] timeZoneValues = new double[] {  -12, -11, -10, -9, -8, -7, -6, -5, -4, -3.5, -3, -2, -1, 0, 1, 2, 3,
			3.5, 4, 4.5, 5, 5.5, 5.75, 6, 7, 8, 9, 9.5, 10, 11, 12 };
	
	private void printOutAllEvents() {
		// Writes every cached event row to the verbose log; exceptions are only printed.
		try {
			Cursor c = myDB.rawQuery("SELECT * FROM Events ",null);
			c.moveToFirst();
			do {
				Log.v("Event " + c.getString(c.getColumnIndex("EVENT_ID")), c.getString(c.getColumnIndex("EVENT_STRING")) + c.getString(c.getColumnIndex("EVENT_START_DATE")) +
							" " + c.getString(c.getColumnIndex("EVENT_END_DATE")));
			} while (c.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    //initialize drawer buttons
    public void initializeDrawerButtons() {
    	// The drawer button opens the drawer. For each companion app, an installed package hides
    	// its download button and launches the app; otherwise the download button opens the store
    	// page.
    	Button buttonLaunchpadDrawer = (Button) findViewById(R.id.buttonLaunchpadDrawer);
    	final DrawerLayout layoutDrawerOuter = (DrawerLayout) findViewById(R.id.drawerOuterLayout);
        final RelativeLayout layoutDrawerInner = (RelativeLayout) findViewById(R.id.drawerInnerLayout);
        buttonLaunchpadDrawer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				layoutDrawerOuter.openDrawer(layoutDrawerInner);
			}
        });

        //Video
        ImageButton drawerButtonVideoDownload = (ImageButton) findViewById(R.id.video_download);
        // The same install-or-download pattern repeats for each companion package below.
        if (appInstalled("uda.onsitevideo") == true) {
        	drawerButtonVideoDownload.setVisibility(View.GONE);
        	ImageButton drawerButtonVideo = (ImageButton) findViewById(R.id.video);
        	drawerButtonVideo.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			PackageManager manager = getPackageManager();
        			Intent LaunchIntent = manager.getLaunchIntentForPackage("uda.onsitevideo");
        			startActivity(LaunchIntent);
        		}
        	});
        
        } else {
        	drawerButtonVideoDownload.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitevideo"));
        			startActivity(intent);
        		}
        	});
        }
        
        //Dialogs        
        ImageButton drawerButtonDialogDownload = (ImageButton) findViewById(R.id.dialog_download);
        if (appInstalled("uda.onsitedialog") == true) {
        	drawerButtonDialogDownload.setVisibility(View.GONE);
        	ImageButton drawerButtonDialog = (ImageButton) findViewById(R.id.dialog);
        	drawerButtonDialog.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			PackageManager manager = getPackageManager();
        			Intent LaunchIntent = manager.getLaunchIntentForPackage("uda.onsitedialog");
        			startActivity(LaunchIntent);
        		}
        	});
        } else {
        	drawerButtonDialogDownload.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitedialog"));
        			startActivity(intent);
        		}
        	});
        }

        //Files  
        ImageButton drawerButtonFilesDownload = (ImageButton) findViewById(R.id.files_download);
        if (appInstalled("uda.onsitefiles") == true) {
        	drawerButtonFilesDownload.setVisibility(View.GONE);
        	ImageButton drawerButtonFiles = (ImageButton) findViewById(R.id.files);
        	drawerButtonFiles.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			PackageManager manager = getPackageManager();
        			Intent LaunchIntent = manager.getLaunchIntentForPackage("uda.onsitefiles");
        			startActivity(LaunchIntent);
        		}
        	});
        } else {
        	drawerButtonFilesDownload.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitefiles"));
        			startActivity(intent);
        		}
        	});
        }
        
        //Logging        
        ImageButton drawerButtonLoggingDownload = (ImageButton) findViewById(R.id.logging_download);
        if (appInstalled("uda.projectlogging") == true) {
        	drawerButtonLoggingDownload.setVisibility(View.GONE);
        	ImageButton drawerButtonLogging = (ImageButton) findViewById(R.id.logging);
	        drawerButtonLogging.setOnClickListener(new OnClickListener() {
	        	public void onClick(View view) {
	        		PackageManager manager = getPackageManager();
	        		Intent LaunchIntent = manager.getLaunchIntentForPackage("uda.projectlogging");
	        		startActivity(LaunchIntent);
	        	}
	        });
        } else {
        	drawerButtonLoggingDownload.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitelogging"));
        			startActivity(intent);
        		}
        	});
        }

        //To-Do
        ImageButton drawerButtonTodosDownload = (ImageButton) findViewById(R.id.todos_download);
        if (appInstalled("uda.onsitetodos") == true) {
        	drawerButtonTodosDownload.setVisibility(View.GONE);
        	ImageButton drawerButtonTodos = (ImageButton) findViewById(R.id.todos);
	        drawerButtonTodos.setOnClickListener(new OnClickListener() {
	        	public void onClick(View view) {
	        		PackageManager manager = getPackageManager();
	        		Intent LaunchIntent = manager.getLaunchIntentForPackage("uda.onsitetodos");
	        		startActivity(LaunchIntent);
	        	}
	        });
        } else {
        	drawerButtonTodosDownload.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitetodos"));
        			startActivity(intent);
        		}
        	});
        }
        
        //PlanRoom
        ImageButton drawerButtonPlanRoomDownload = (ImageButton) findViewById(R.id.planroom_download);
        if (appInstalled("uda.onsiteplanroom") == true) {
        	drawerButtonPlanRoomDownload.setVisibility(View.GONE);
        	ImageButton drawerButtonPlanRoom = (ImageButton) findViewById(R.id.planroom);
	        drawerButtonPlanRoom.setOnClickListener(new OnClickListener() {
	        	public void onClick(View view) {
	        		PackageManager manager = getPackageManager();
	        		Intent LaunchIntent = manager.getLaunchIntentForPackage("uda.onsiteplanroom");
	        		startActivity(LaunchIntent);
	        	}
	        });
        } else {
        	drawerButtonPlanRoomDownload.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsiteplanroom"));
        			startActivity(intent);
        		}
        	});
        }

        //Punchlist        
        ImageButton drawerButtonPunchlistDownload = (ImageButton) findViewById(R.id.punchlist_download);
        if (appInstalled("uda.onsitepunchlist") == true) {
        	drawerButtonPunchlistDownload.setVisibility(View.GONE);
        	ImageButton drawerButtonPunchlist = (ImageButton) findViewById(R.id.punchlist);
	        drawerButtonPunchlist.setOnClickListener(new OnClickListener() {
	        	public void onClick(View view) {
	        		PackageManager manager = getPackageManager();
	        		Intent LaunchIntent = manager.getLaunchIntentForPackage("uda.onsitepunchlist");
	        		startActivity(LaunchIntent);
	        	}
	        });
        } else {
        	drawerButtonPunchlistDownload.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitepunchlist"));
        			startActivity(intent);
        		}
        	});
        }
        
        //Photo        
        ImageButton drawerButtonPhotoDownload = (ImageButton) findViewById(R.id.photo_download);
        if (appInstalled("uda.onsitephoto") == true) {
        	drawerButtonPhotoDownload.setVisibility(View.GONE);
        	ImageButton drawerButtonPhoto = (ImageButton) findViewById(R.id.photo);
	        drawerButtonPhoto.setOnClickListener(new OnClickListener() {
	        	public void onClick(View view) {
	        		PackageManager manager = getPackageManager();
	        		Intent LaunchIntent = manager.getLaunchIntentForPackage("uda.onsitephoto");
	        		startActivity(LaunchIntent);
	        	}
	        });
        } else {
        	drawerButtonPhotoDownload.setOnClickListener(new OnClickListener() {
        		public void onClick(View view) {
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=uda.onsitephoto"));
        			startActivity(intent);
        		}
        	});
        }
        
        //Web site
        ImageButton col = (ImageButton) findViewById(R.id.col);
        // The site and pro-features buttons open browser pages with a left slide transition.
        col.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
        		Intent intent = new Intent();
        		intent.setAction(Intent.ACTION_VIEW);
        		intent.addCategory(Intent.CATEGORY_BROWSABLE);
        		intent.setData(Uri.parse("http://www.builddesk.example"));
        		startActivity(intent);
        		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        	}
        });

        //PRO FEATURES
        ImageButton pro = (ImageButton) findViewById(R.id.pro_features);
        pro.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
        		Intent intent = new Intent();
        		intent.setAction(Intent.ACTION_VIEW);
        		intent.addCategory(Intent.CATEGORY_BROWSABLE);
        		intent.setData(Uri.parse("http://www.builddesk.example/pro_features_overview.html"));
        		startActivity(intent);
        		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        	}
        });
    }
    
	//Check if specified app is installed on the device
	private boolean appInstalled(String uri) {
		// getPackageInfo throws NameNotFoundException for a package that is not installed, and
		// that is the only way this method returns false.
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
    //Get a file location path from a Uri
    public String getPath(Uri uri) {
    	// Returns the MediaStore DATA column of the first row for the URI, the URI's own path when
    	// the query returns no cursor, or null for a null URI.
    	String s = null;
    	if (uri != null) {
	        String[] projection = { MediaStore.Images.Media.DATA };
	        // managedQuery ties the cursor to the activity lifecycle.
	        Cursor cursor = managedQuery(uri, projection, null, null, null);
	        if(cursor!=null){
	        	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        	cursor.moveToFirst();	        
	        	s = cursor.getString(column_index);
	        } else {
	        	s = uri.getPath();
	        }
    	}
    	return s;
    }
    
}
