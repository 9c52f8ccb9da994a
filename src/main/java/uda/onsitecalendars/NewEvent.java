/*
 * Builds and runs a static, single-instance dialog for creating a calendar event, and saves the
 * result either through a SOAP web service or into an offline upload queue. newEvent resets the
 * saved flag, then calls createDialog, which reads the default calendar from preferences, opens
 * the local SQLite database, loads contacts and calendars into shared static arrays and wires the
 * dialog's buttons. The pickers and toggles write into shared static Calendars, arrays and
 * checkbox views. createEvent later reads all of these on a background thread. Every field is
 * static, so only one event dialog can be live at a time, and each newEvent call replaces the
 * previous dialog's state.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class NewEvent {

	private static Activity currentActivity;
	private static Dialog newDialog;
	private static helper helperMethods;
	private static SQLiteDatabase myDB;

	// Calendars and resources
	private static ItemContact[] allContacts;
	/**
	 * Index-aligned with allContacts: entry i is true when contact i is picked as related or
	 * assigned. Both arrays are rebuilt all-false each time the dialog is created.
	 */
	private static boolean[] relatedResources, assignedResources;
	/**
	 * Rows of the Calendars table, index-aligned; filled in getCalendarsFromDatabase.
	 */
	private static String[] calendarNames, calendarIDs;

	// Views
	private static EditText eventName, eventDescription;
	private static ImageView allDayCheck, privateCheck;
	private static TextView startTimeText, endTimeText;

	// Shared Preferences
	private static String calendarID, calendarName, calendarString;
	/**
	 * The "DefaultSettings" preferences. They supply the default calendar, the "online" switch,
	 * the e-mail address sent with uploads and the failedUploads flag.
	 */
	private static SharedPreferences settings;

	// Time
	private static Calendar startTime, endTime;
	/**
	 * Two-digit formatter for minutes, so a minute of 5 shows as "05".
	 */
	private static DecimalFormat nf = new DecimalFormat("00");
	/**
	 * When true, the end-time logic resets the end to one hour after the start instead of keeping
	 * it.
	 */
	private static boolean endTimeNotSet;
	
	/**
	 * Kept so that createDialog can attach it to each newly built dialog, not only to the one that
	 * exists when setOnDismissListener is called.
	 */
	private static DialogInterface.OnDismissListener dismissListener;
	
	/**
	 * Set to true only after an event is stored online or queued offline. It is set before the
	 * dialog is dismissed, so a dismiss listener can check deletedOrSaved.
	 */
	private static boolean deleteOrSave;

	// Called by 'newEvent' method
	private static void createDialog() {

		// Create Dialog
		newDialog = new Dialog(currentActivity);
		// The no-title feature must be requested before setContentView, or Android throws.
		newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		newDialog.setContentView(R.layout.new_event);
		newDialog.setCanceledOnTouchOutside(true);
		// Cancelling (back key or a touch outside) only shows a notice; nothing entered is stored.
		newDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				currentActivity.runOnUiThread(new Runnable() {

					public void run() {
						helperMethods.displayMessage("Edits were not saved",
								currentActivity);
					}
				});
			}

		});
		
		// A new Dialog is built on every call, so a listener registered earlier has to be attached
		// again here.
		if(dismissListener != null){
			newDialog.setOnDismissListener(dismissListener);
		}

		// Shared Preferences
		settings = currentActivity.getSharedPreferences("DefaultSettings", 0);
		// Falls back to calendar ID "G", named "General", when no default has been saved.
		// getCalendarsFromDatabase relies on calendarID being non-null, so this read must come
		// before it.
		calendarID = settings.getString("defaultCalendarID", "G");
		calendarName = settings.getString("defaultCalendarName", "General");
		((TextView)newDialog.findViewById(R.id.assignedcalendar)).setText(calendarName);
		// Helper
		helperMethods = new helper(currentActivity);
		// Opening the database must come before the two loaders below, which both query it.
		// helperMethods is also created first because their error paths use it.
		myDB = currentActivity.openOrCreateDatabase("OnSite Calendars",
				Context.MODE_PRIVATE, null);
		
		// Both start and end begin as the current moment. newEvent may overwrite them with a
		// preset time afterwards.
		startTime = Calendar.getInstance();
		endTime = Calendar.getInstance();


		// Contacts and Resources
		getContactsFromDatabase();
		// Needs calendarID from preferences to build calendarString for the selected calendar.
		getCalendarsFromDatabase();

		// Layouts
		RelativeLayout selectedCalendarButton = (RelativeLayout) newDialog
				.findViewById(R.id.selectedCalendar);
		RelativeLayout assignedResourcesButton = (RelativeLayout) newDialog
				.findViewById(R.id.assignedResources);
		RelativeLayout relatedResourcesButton = (RelativeLayout) newDialog
				.findViewById(R.id.relatedResources);
		RelativeLayout allDayEventButton = (RelativeLayout) newDialog
				.findViewById(R.id.allDayEvent);
		RelativeLayout startButton = (RelativeLayout) newDialog
				.findViewById(R.id.starts);
		RelativeLayout endButton = (RelativeLayout) newDialog
				.findViewById(R.id.ends);
		allDayCheck = (ImageView) newDialog.findViewById(R.id.alldaycheck);
		Button createEvent = (Button) newDialog
				.findViewById(R.id.createEventButton);
		eventName = (EditText) newDialog.findViewById(R.id.eventName);
		eventDescription = (EditText) newDialog
				.findViewById(R.id.eventDescription);
		startTimeText = (TextView) newDialog.findViewById(R.id.startstext);
		endTimeText = (TextView) newDialog.findViewById(R.id.endstext);
		RelativeLayout privateEventButton = (RelativeLayout) newDialog
				.findViewById(R.id.privateEvent);
		privateCheck = (ImageView) newDialog.findViewById(R.id.privatecheck);
		
		
		privateEventButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The selected state of the check image is the only record of the private flag;
				// createEvent reads it directly.
				privateCheck.setSelected(!privateCheck.isSelected());
			}
		});

		// OnClick Listeners
		selectedCalendarButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				selectCalendar();
			}

		});

		assignedResourcesButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				getAssignedResources();
			}

		});

		relatedResourcesButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				getRelatedResources();
			}

		});

		startButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				getTime(startTime, startTimeText);
			}
		});
		
		endButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Before the end picker opens, the end moves to one hour after the start if it is
				// earlier than the start (or marked unset). Calendar is lenient by default, so
				// HOUR_OF_DAY + 1 = 24 rolls over: a start of 23:15 gives an end of 00:15 on the
				// next day.
				if (startTime.compareTo(endTime) > 0 || endTimeNotSet) {
					endTime.set(startTime.get(Calendar.YEAR), startTime
							.get(Calendar.MONTH), startTime
							.get(Calendar.DAY_OF_MONTH), startTime
							.get(Calendar.HOUR_OF_DAY) + 1, startTime
							.get(Calendar.MINUTE), startTime
							.get(Calendar.SECOND));
				}
				// Cleared so that only the first opening of the end picker forces the one-hour
				// default.
				endTimeNotSet = false;
				getTime(endTime, endTimeText);
			}
		});

		allDayEventButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				allDayCheck.setSelected(!allDayCheck.isSelected());
			}

		});

		createEvent.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				createEvent();
			}

		});

	}

	private static void selectCalendar() {

		// See 'CalendarSelectionDialog' class
		SharedPreferences.Editor editor = settings.edit();
		// Clears the default_calendar_selection preference before the selector opens, so this
		// choice applies only to this event.
		editor.putBoolean("default_calendar_selection", false);
		editor.commit();
		final CalendarSelectionDialog selectionDialog = new CalendarSelectionDialog(
				currentActivity, calendarID, myDB, false);

		selectionDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					public void onDismiss(DialogInterface dialog) {
						try{
							// Reads back the ID, display name and JSON calendar string chosen in
							// the selector. calendarString is what createEvent later embeds as the
							// event's CALENDAR object.
							calendarID = selectionDialog.getSelectedCalendars();
							calendarName = selectionDialog.getSelectedName();
							calendarString = selectionDialog.getSingleSelectCalendarString();
							((TextView)newDialog.findViewById(R.id.assignedcalendar)).setText(calendarName);
						}catch(Exception e){
							// Any failure is converted to a stack trace string, sent to the online
							// error log and shown to the user. The previously selected calendar
							// stays as it was.
							StringWriter errors = new StringWriter();
							e.printStackTrace(new PrintWriter(errors));
							String stacktrace = errors.toString();
							helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
							helperMethods.displayMessage("Error selecting calendar.", currentActivity);
						}
					}
				});
		selectionDialog.showDialog();
	}
	
	private static void getAssignedResources() {
		// The adapter gets allContacts and the shared assignedResources array. createEvent later
		// reads that same array, position by position, to find the assigned contacts.
		final ContactListMultiAdapter assignedAdapterSettings = new ContactListMultiAdapter(
				currentActivity, allContacts, assignedResources);

		// A translucent full-screen dialog that is layered over the event dialog, which stays open
		// underneath.
		final Dialog newd1 = new Dialog(currentActivity,
				android.R.style.Theme_Translucent);
		newd1.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout dialogLayout = (LinearLayout) ((LayoutInflater) newd1
				.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.contact_list_layout, null);
		((TextView) dialogLayout.findViewById(R.id.relatedContactText))
				.setText("Assigned Contacts");

		ListView list;
		list = (ListView) dialogLayout.findViewById(R.id.contactListView);
		list.setAdapter(assignedAdapterSettings);

		Button dismissal = (Button) dialogLayout.findViewById(R.id.contactOkay);
		dismissal.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// On OK the adapter commits its checked rows, and the count label on the event
				// dialog is refreshed to the number picked.
				assignedAdapterSettings.setCheckedSelected();
				currentActivity.runOnUiThread(new Runnable(){

					public void run() {
						((TextView) newDialog
								.findViewById(R.id.numassignedresources))
								.setText("" + assignedAdapterSettings.getNumPicked());
					}
					
				});
				
				// Only the contact list closes; the event dialog stays open.
				DialogDismisser.handleDismiss(newd1);
			}

		});

		newd1.setContentView(dialogLayout);
		newd1.show();
	}

	private static void getRelatedResources() {
		// Same flow as getAssignedResources, but bound to relatedResources and the related-count
		// label.
		final ContactListMultiAdapter assignedAdapterSettings = new ContactListMultiAdapter(
				currentActivity, allContacts, relatedResources);

		final Dialog newd1 = new Dialog(currentActivity,
				android.R.style.Theme_Translucent);
		newd1.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout dialogLayout = (LinearLayout) ((LayoutInflater) newd1
				.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.contact_list_layout, null);
		((TextView) dialogLayout.findViewById(R.id.relatedContactText))
				.setText("Related Contacts");

		ListView list;
		list = (ListView) dialogLayout.findViewById(R.id.contactListView);
		list.setAdapter(assignedAdapterSettings);

		Button dismissal = (Button) dialogLayout.findViewById(R.id.contactOkay);
		dismissal.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				assignedAdapterSettings.setCheckedSelected();
				currentActivity.runOnUiThread(new Runnable(){

					public void run() {
						((TextView) newDialog
								.findViewById(R.id.numrelatedresources))
								.setText("" + assignedAdapterSettings.getNumPicked());
					}
					
				});
				
				DialogDismisser.handleDismiss(newd1);
			}

		});

		newd1.setContentView(dialogLayout);
		newd1.show();
	}

	private static void getTime(final Calendar timeToFill, final TextView timeToFillText) {
		// The picker is handed the very Calendar object to edit, either startTime or endTime.
		final DateTimePicker picker = new DateTimePicker(currentActivity,
				timeToFill);
		picker.setOnDismissListener(new DialogInterface.OnDismissListener(){

			public void onDismiss(DialogInterface dialog) {
				// The return value is ignored; setTimeText next reads timeToFill itself, so the
				// label shows whatever that shared Calendar now holds.
				picker.getTime();
				setTimeText(timeToFillText, timeToFill);
				// A reference comparison tells the start picker apart from the end picker. After a
				// start change, an end that now comes before the start is pushed to start plus one
				// hour, with the same day rollover as the end button.
				if (timeToFill == startTime
						&& (startTime.compareTo(endTime) > 0 || endTimeNotSet)) {
					endTime
							.set(startTime.get(Calendar.YEAR), startTime
									.get(Calendar.MONTH), startTime
									.get(Calendar.DAY_OF_MONTH), startTime
									.get(Calendar.HOUR_OF_DAY) + 1, startTime
									.get(Calendar.MINUTE), startTime
									.get(Calendar.SECOND));
					setTimeText(endTimeText, endTime);
				}
			}
			
		});
		picker.showDialog();
	}

	private static void setTimeText(TextView timeToFillText, Calendar timeToFill) {
		// Formats a Calendar as "Mon d, yyyy", with " h:mm AM/PM" appended unless the all-day
		// check is selected.
		String month = "", ampm, minute;
		int hour, day, year;
		// Maps the 0-based Calendar month constant to a three-letter English abbreviation.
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
		day = timeToFill.get(Calendar.DAY_OF_MONTH);
		year = timeToFill.get(Calendar.YEAR);

		if (timeToFill.get(Calendar.AM_PM) == Calendar.AM) {
			ampm = "AM";
		} else {
			ampm = "PM";
		}
		if (allDayCheck.isSelected()) {

			timeToFillText.setText(month + " " + day + ", " + year);
		} else {
			// Calendar.HOUR is 0 to 11, so midnight and noon give 0, which is shown as 12.
			hour = timeToFill.get(Calendar.HOUR);
			if (hour == 0) {
				hour = 12;
			}
			int temp = timeToFill.get(Calendar.MINUTE);
			// Shows the minute rounded to the nearest quarter hour. For minute 22, 22 + 7 = 29 and
			// 29 / 15 * 15 = 15. For minute 23, 23 + 7 = 30, which stays 30. The stored Calendar
			// is not changed.
			temp = (temp + 7) % 60;
			minute = nf.format(temp / 15 * 15);

			timeToFillText.setText(month + " " + day + ", " + year + " " + hour
					+ ":" + minute + " " + ampm);
		}
	}

	private static void createEvent() {
		// The checks run in order and only the first failure is reported. Nothing is uploaded
		// until all of them pass.
		if (eventName.getText().toString().equals("")) {
			helperMethods.displayMessage("Event must have a name",
					currentActivity);
		} else if (calendarID == null || calendarID.equals("")) {
			helperMethods.displayMessage(
					"Event must have an assigned Calendar", currentActivity);
		} else if (!allDayCheck.isSelected() && startTime == null
				&& endTime == null) {
			helperMethods
					.displayMessage(
							"Event must have a start time and end time or must be all day",
							currentActivity);
		} else if (startTime.compareTo(endTime) > 0) {
			helperMethods.displayMessage(
					"Error: Event start time is after end time.", currentActivity);
		} else {
			final ProgressDialog progressDialog = new ProgressDialog(currentActivity);
			progressDialog.setMessage("Uploading Event");
			// Not cancelable, so the user cannot touch the form while the worker thread is still
			// reading its views and fields.
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			Thread background = new Thread(new Runnable(){
				public void run(){
					// Looper.prepare gives this worker thread a message queue, which Android
					// requires before a Handler or Toast is created on the thread.
					Looper.prepare();
					// Four-digit formatter for minutes-of-day in the local storage keys. It
					// shadows the two-digit field of the same name inside this thread.
					final DecimalFormat nf = new DecimalFormat("0000");
					// Uploads directly only when the "online" preference (default true) is set and
					// the device reports connectivity. Otherwise the request is queued in
					// FailedUploads.
					if(settings.getBoolean("online", true) && helperMethods.isOnline(currentActivity)){
						final SoapObject request = new SoapObject("http://www.service.example/service/", "NewCalendarEvent");
						request.addProperty("email", settings.getString("EMAIL",""));
						request.addProperty("name", eventName.getText().toString());
						request.addProperty("calendarID", calendarID);
						request.addProperty("isAllDay", allDayCheck.isSelected());
						// Dates go out as M/D/YYYY with a 1-based month. Times go out as minutes
						// since midnight: 2:30 PM becomes 14 * 60 + 30 = 870.
						request.addProperty("startDate",(startTime.get(Calendar.MONTH)+1)+"/"+startTime.get(Calendar.DAY_OF_MONTH)+"/"+startTime.get(Calendar.YEAR));
						request.addProperty("endDate",(endTime.get(Calendar.MONTH)+1)+"/"+endTime.get(Calendar.DAY_OF_MONTH)+"/"+endTime.get(Calendar.YEAR));
						request.addProperty("startTime", startTime.get(Calendar.HOUR_OF_DAY)*60+startTime.get(Calendar.MINUTE));
						request.addProperty("endTime", endTime.get(Calendar.HOUR_OF_DAY)*60+endTime.get(Calendar.MINUTE));
						request.addProperty("description", eventDescription.getText().toString());
						request.addProperty("isPrivate", privateCheck.isSelected());
						try{
							String assignedResourcesString = "";
						    JSONArray assignedJson = new JSONArray();
						    int i;
						    // Builds a comma-joined ID list and a JSON array of {ID, NAME} from
						    // the selected contacts. If contacts 0 and 2 are selected, the string
						    // is their two IDs joined by one comma, with no trailing comma.
						    for(i = 0; i < assignedResources.length; i++){
						    	if(assignedResources[i]){
						    		if(assignedResourcesString.equals(""))
						    			assignedResourcesString += allContacts[i].getID();
						    		else
						    			assignedResourcesString += "," + allContacts[i].getID();
						    		
						    		JSONObject item = new JSONObject();
									item.put("ID", allContacts[i].getID());
									item.put("NAME", allContacts[i].getName());
									assignedJson.put(item);
						    	}
						    }
						    request.addProperty("assignedResources", assignedResourcesString);
						    Log.v("Assigned Resource String", assignedResourcesString);
						    
						    String relatedResourcesString = "";
						    JSONArray relatedJson = new JSONArray();
						    for(i = 0; i < relatedResources.length; i++){
						    	if(relatedResources[i]){
						    		if(relatedResourcesString.equals(""))
						    			relatedResourcesString += allContacts[i].getID();
						    		else
						    			relatedResourcesString += "," + allContacts[i].getID();
						    		
						    		JSONObject item = new JSONObject();
									item.put("ID", allContacts[i].getID());
									item.put("NAME", allContacts[i].getName());
									relatedJson.put(item);
						    	}
						    }
						    request.addProperty("relatedResources", relatedResourcesString);
						    Log.v("Related Resource String", relatedResourcesString);
						    
						    
							SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
									SoapEnvelope.VER11);
							// Asks ksoap2 to serialize the request in the form that .NET (.asmx)
							// web services expect.
							envelope.dotNet = true;
							
							
							envelope.setOutputSoapObject(request);
							HttpTransportSE androidHttpTransport = new HttpTransportSE(
									"https://www.service.example/service/onsite.asmx");

							androidHttpTransport.call(
									"http://www.service.example/service/NewCalendarEvent",
									envelope);
							// The SOAP result is expected to be a JSON string holding either
							// SUCCESS, with the new event ID, or ERROR, with a message.
							final JSONObject response = new JSONObject(envelope.getResponse().toString());
							if(response.has("SUCCESS")){
								String id = response.getString("SUCCESS");
								
								// Rebuilds the event as the JSON record stored locally, using the
								// server-assigned ID. All-day events get empty START_TIME and
								// END_TIME.
								JSONObject item = new JSONObject();
								item.put("ID", id);
								item.put("NAME",eventName.getText().toString());
								item.put("CREATOR", new JSONObject("{\"ID\": \"\", \"NAME\": \"\" }"));
								item.put("ASSIGNED_RESOURCES", assignedJson);
								item.put("RELATED_RESOURCES", relatedJson);
								item.put("IS_ALLDAY", (allDayCheck.isSelected()) ? "True" : "False");
								item.put("START_DATE", (startTime.get(Calendar.MONTH)+1)+"/"+startTime.get(Calendar.DAY_OF_MONTH)+"/"+startTime.get(Calendar.YEAR));
								item.put("END_DATE", (endTime.get(Calendar.MONTH)+1)+"/"+endTime.get(Calendar.DAY_OF_MONTH)+"/"+endTime.get(Calendar.YEAR));
								if(allDayCheck.isSelected()){
									item.put("START_TIME", "");
									item.put("END_TIME", "");
								}else{
									item.put("START_TIME", startTime.get(Calendar.HOUR_OF_DAY)*60+startTime.get(Calendar.MINUTE));
									item.put("END_TIME", endTime.get(Calendar.HOUR_OF_DAY)*60+endTime.get(Calendar.MINUTE));
								}
								item.put("CALENDAR", new JSONObject(calendarString));
								item.put("DESCRIPTION", eventDescription.getText().toString());
								item.put("IS_PRIVATE", privateCheck.isSelected());
								item.put("USER_CAN_EDIT", "True");
								
								
								// Builds a sortable key of the form yyyyMMdd plus the minute of
								// day in four digits. Month 3, day 5 and end time 870 give the
								// year followed by "03050870". An all-day event gets "0000". From
								// here on, the local strings endTime, startTime and calendarID
								// shadow the static fields.
								String[] date = item.getString("END_DATE").split("/");
								if(Integer.parseInt(date[1]) < 10)
									date[1] = "0" + date[1];
								if(Integer.parseInt(date[0]) < 10)
									date[0] = "0" + date[0];
								String endTime = date[2]+""+date[0]+""+date[1];
								if(!item.getString("END_TIME").equals(""))
									endTime += ""+nf.format(item.getLong("END_TIME"));
								else
									endTime += "0000";
								// The calendar key is the TYPE from calendarString. The ID is
								// appended after a dash unless it is "G" or "D": TYPE "X" with ID
								// "12" gives "X-12".
								String calendarID = item.getJSONObject("CALENDAR").getString("TYPE");
								
								date = item.getString("START_DATE").split("/");
								if(Integer.parseInt(date[1]) < 10)
									date[1] = "0" + date[1];
								if(Integer.parseInt(date[0]) < 10)
									date[0] = "0" + date[0];
								String startTime = date[2]+""+date[0]+""+date[1];
								if(!item.getString("START_TIME").equals(""))
									startTime += ""+nf.format(item.getLong("START_TIME"));
								else
									startTime += "0000";
								
								if(!item.getJSONObject("CALENDAR").getString("ID").equals("G") && !item.getJSONObject("CALENDAR").getString("ID").equals("D"))
									calendarID += "-"+item.getJSONObject("CALENDAR").getString("ID");
								
								Log.v("Start, End, ID", startTime+", "+endTime+", "+calendarID);
								// INSERT OR REPLACE lets a repeat of the same event ID overwrite
								// its cached row instead of failing.
								myDB
								.execSQL("INSERT OR REPLACE INTO Events "
										+ "(EVENT_ID, EVENT_NAME, EVENT_START_DATE, EVENT_END_DATE, EVENT_ALL_DAY, EVENT_CALENDAR_ID, EVENT_STRING, ONLINE) VALUES "
										+ "(?, ?, ?, ?, ?, ?, ?, ?);",
										new Object[] { item.getString("ID"), item.getString("NAME"), startTime, endTime,
												item.getString("IS_ALLDAY"), calendarID, item.toString(), String.valueOf(true) });
								currentActivity.runOnUiThread(new Runnable(){
									public void run(){
										helperMethods.displayMessage("Event Changes Saved", currentActivity);
									}
								});
								// The flag is set before the dismiss, so the dismiss listener sees
								// a successful save.
								deleteOrSave = true;
								DialogDismisser.handleDismiss(newDialog);
							}else if(response.has("ERROR")){
								// The form stays open so the user can correct it and retry.
								currentActivity.runOnUiThread(new Runnable(){
									public void run(){
										try {
											helperMethods.displayMessage("Error: " + response.getString("ERROR") + " Please try again.", currentActivity);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}else{
								// The form is closed without setting deleteOrSave, so listeners
								// see this as not saved.
								currentActivity.runOnUiThread(new Runnable(){
									public void run(){
										helperMethods.displayMessage("An unknown error occurred. Please try again later.", currentActivity);
									}
								});
								DialogDismisser.handleDismiss(newDialog);
							}
						
						}catch(Exception e){
							// A socket timeout gets its own message. Every exception is also sent
							// to the online error log, and the form stays open.
							e.printStackTrace();
							if(e instanceof SocketTimeoutException){
								currentActivity.runOnUiThread(new Runnable(){
									public void run(){
										helperMethods.displayMessage("Server Connection Timeout. Please try again.", currentActivity);
									}
								});
							}else{
								currentActivity.runOnUiThread(new Runnable(){
									public void run(){
										helperMethods.displayMessage("Could not create event. Please check all fields and try again.", currentActivity);
									}
								});
							}
							StringWriter errors = new StringWriter();
							e.printStackTrace(new PrintWriter(errors));
							String stacktrace = errors.toString();
							helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
						}
						// Runs after all the online outcomes above, so the progress dialog never
						// stays open.
						if(progressDialog != null && progressDialog.isShowing())
							DialogDismisser.handleDismiss(progressDialog);
					}else{
						// Creates the queue table on first use. Each row holds a queue ID, the
						// service name and the request properties flattened into one string.
						myDB.execSQL("CREATE TABLE IF NOT EXISTS FailedUploads (ID VARCHAR PRIMARY KEY, SERVICE VARCHAR, PROPERTIES VARCHAR)");
						// Flattens the same properties as the SOAP request into alternating name
						// and value pairs. The Java literal "\\|" puts a backslash followed by a
						// pipe between the fields.
						String request = "email\\|"+settings.getString("EMAIL","")+"\\|name\\|"+eventName.getText().toString()+"\\|calendarID\\|"+calendarID+
								"\\|isAllDay\\|"+allDayCheck.isSelected()+"\\|startDate\\|"+(startTime.get(Calendar.MONTH)+1)+"/"+startTime.get(Calendar.DAY_OF_MONTH)+"/"+startTime.get(Calendar.YEAR)+
								"\\|endDate\\|"+(endTime.get(Calendar.MONTH)+1)+"/"+endTime.get(Calendar.DAY_OF_MONTH)+"/"+endTime.get(Calendar.YEAR)+
								"\\|startTime\\|"+(startTime.get(Calendar.HOUR_OF_DAY)*60+startTime.get(Calendar.MINUTE))+"\\|endTime\\|"+(endTime.get(Calendar.HOUR_OF_DAY)*60+endTime.get(Calendar.MINUTE))+
								"\\|description\\|+"+eventDescription.getText().toString()+"\\|isPrivate\\|"+privateCheck.isSelected();
						try{
							String assignedResourcesString = "";
						    JSONArray assignedJson = new JSONArray();
						    int i;
						    for(i = 0; i < assignedResources.length; i++){
						    	if(assignedResources[i]){
						    		if(assignedResourcesString.equals(""))
						    			assignedResourcesString += allContacts[i].getID();
						    		else
						    			assignedResourcesString += "," + allContacts[i].getID();
						    		
						    		JSONObject item = new JSONObject();
									item.put("ID", allContacts[i].getID());
									item.put("NAME", allContacts[i].getName());
									assignedJson.put(item);
						    	}
						    }
						    request += "\\|assignedResources\\|+"+assignedResourcesString;
						    
						    String relatedResourcesString = "";
						    JSONArray relatedJson = new JSONArray();
						    for(i = 0; i < relatedResources.length; i++){
						    	if(relatedResources[i]){
						    		if(relatedResourcesString.equals(""))
						    			relatedResourcesString += allContacts[i].getID();
						    		else
						    			relatedResourcesString += "," + allContacts[i].getID();
						    		
						    		JSONObject item = new JSONObject();
									item.put("ID", allContacts[i].getID());
									item.put("NAME", allContacts[i].getName());
									relatedJson.put(item);
						    	}
						    }
						    request += "\\|relatedResources\\|+"+relatedResourcesString;
						    
						    // A queue ID of "F" plus the current epoch milliseconds marks a
						    // locally created event. The same ID keys both the FailedUploads row
						    // and the cached Events row.
						    String id = "F"+Calendar.getInstance().getTimeInMillis();
						    String service = "NewCalendarEvent";
						    Log.v("ID, Service, Request", id+", "+service+", "+request);
						    // The local event is cached right away, so it shows up before the
						    // queued upload is sent.
						    myDB.execSQL("INSERT OR REPLACE INTO FailedUploads (ID, SERVICE, PROPERTIES) VALUES (?, ?, ?)",
									new Object[] { id, service, request });
						    
						    /**
						     * Create Offline Added Event
						     */
						    JSONObject item = new JSONObject();
							// Same local record and key building as the online branch, but using
							// the temporary "F" ID.
							item.put("ID", id);
							item.put("NAME",eventName.getText().toString());
							item.put("CREATOR", new JSONObject("{\"ID\": \"\", \"NAME\": \"\" }"));
							item.put("ASSIGNED_RESOURCES", assignedJson);
							item.put("RELATED_RESOURCES", relatedJson);
							item.put("IS_ALLDAY", (allDayCheck.isSelected()) ? "True" : "False");
							item.put("START_DATE", (startTime.get(Calendar.MONTH)+1)+"/"+startTime.get(Calendar.DAY_OF_MONTH)+"/"+startTime.get(Calendar.YEAR));
							item.put("END_DATE", (endTime.get(Calendar.MONTH)+1)+"/"+endTime.get(Calendar.DAY_OF_MONTH)+"/"+endTime.get(Calendar.YEAR));
							if(allDayCheck.isSelected()){
								item.put("START_TIME", "");
								item.put("END_TIME", "");
							}else{
								item.put("START_TIME", startTime.get(Calendar.HOUR_OF_DAY)*60+startTime.get(Calendar.MINUTE));
								item.put("END_TIME", endTime.get(Calendar.HOUR_OF_DAY)*60+endTime.get(Calendar.MINUTE));
							}
							item.put("CALENDAR", new JSONObject(calendarString));
							item.put("DESCRIPTION", eventDescription.getText().toString());
							item.put("IS_PRIVATE", privateCheck.isSelected());
							item.put("USER_CAN_EDIT", "True");
							
							
							String[] date = item.getString("END_DATE").split("/");
							if(Integer.parseInt(date[1]) < 10)
								date[1] = "0" + date[1];
							if(Integer.parseInt(date[0]) < 10)
								date[0] = "0" + date[0];
							String endTime = date[2]+""+date[0]+""+date[1];
							if(!item.getString("END_TIME").equals(""))
								endTime += ""+nf.format(item.getLong("END_TIME"));
							else
								endTime += "0000";
							String calendarID = item.getJSONObject("CALENDAR").getString("TYPE");
							
							date = item.getString("START_DATE").split("/");
							if(Integer.parseInt(date[1]) < 10)
								date[1] = "0" + date[1];
							if(Integer.parseInt(date[0]) < 10)
								date[0] = "0" + date[0];
							String startTime = date[2]+""+date[0]+""+date[1];
							if(!item.getString("START_TIME").equals(""))
								startTime += ""+nf.format(item.getLong("START_TIME"));
							else
								startTime += "0000";
							
							if(!item.getJSONObject("CALENDAR").getString("ID").equals("G") && !item.getJSONObject("CALENDAR").getString("ID").equals("D"))
								calendarID += "-"+item.getJSONObject("CALENDAR").getString("ID");
							
							myDB
							.execSQL("INSERT OR REPLACE INTO Events "
									+ "(EVENT_ID, EVENT_NAME, EVENT_START_DATE, EVENT_END_DATE, EVENT_ALL_DAY, EVENT_CALENDAR_ID, EVENT_STRING, ONLINE) VALUES "
									+ "(?, ?, ?, ?, ?, ?, ?, ?);",
									new Object[] { item.getString("ID"), item.getString("NAME"), startTime, endTime,
											item.getString("IS_ALLDAY"), calendarID, item.toString(), String.valueOf(true) });
							currentActivity.runOnUiThread(new Runnable(){
								public void run(){
									helperMethods.displayMessage("Event changes saved. Edits will be uploaded when connection to COL is re-established.", currentActivity);
								}
							});
							
							// Records that queued uploads exist, and marks the form as saved
							// before closing it.
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("failedUploads", true);
						    editor.commit();
						    deleteOrSave = true;
						    DialogDismisser.handleDismiss(newDialog);
						}catch(Exception e){
							// On failure, nothing marks the event as saved and the form stays
							// open.
							e.printStackTrace();
							StringWriter errors = new StringWriter();
							e.printStackTrace(new PrintWriter(errors));
							String stacktrace = errors.toString();
							helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
							helperMethods.displayMessage("Error: Event could not be saved.", currentActivity);
						}
						// Closes the progress dialog whether the offline save succeeded or failed.
						if(progressDialog != null && progressDialog.isShowing())
							DialogDismisser.handleDismiss(progressDialog);
					}
				}
			});
			background.start();
			

		}
	}
	

	private static void getCalendarsFromDatabase() {
		try {
			// IF NOT EXISTS lets a fresh install read an empty table, which leaves both arrays at
			// length zero.
			myDB
					.execSQL("CREATE TABLE IF NOT EXISTS "
							+ "Calendars "
							+ "(CALENDAR_ID VARCHAR PRIMARY KEY, CALENDAR_NAME VARCHAR, CALENDAR_TYPE VARCHAR, CALENDAR_STRING VARCHAR, ONLINE VARCHAR);");
			Cursor c = myDB.rawQuery("SELECT * FROM Calendars", null);
			// The activity manages the cursor's lifecycle, so it is not closed here.
			currentActivity.startManagingCursor(c);

			calendarNames = new String[c.getCount()];
			calendarIDs = new String[c.getCount()];
			// Fallback calendar JSON built from calendarID. "X-12" gives TYPE "X" and ID "12". An
			// ID with no dash, such as "G", gives "G" for both.
			calendarString = "{\"TYPE\": \"" + calendarID.replaceAll("-.*", "") + "\", \"ID\": \"" + calendarID.replaceAll(".*-", "") + "\"}";
			if (c.moveToFirst()) {
				for (int i = 0; i < calendarIDs.length; i++) {
					calendarNames[i] = c.getString(c
							.getColumnIndex("CALENDAR_NAME"));
					calendarIDs[i] = c.getString(c
							.getColumnIndex("CALENDAR_ID"));
					// When a stored row matches the selected calendar, its stored string and the
					// first letter of its type replace the fallback JSON.
					if (calendarIDs[i].equals(calendarID)) {
						final CalendarItem ci = new CalendarItem(c.getString(c
								.getColumnIndex("CALENDAR_STRING")), c.getString(c
								.getColumnIndex("CALENDAR_TYPE")).charAt(0));
						calendarString = ci.toString();
					}
					c.moveToNext();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String stacktrace = errors.toString();
			helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
			helperMethods.displayMessage("Error loading calendars from database.",
					currentActivity);
		}
	}

	private static void getContactsFromDatabase() {
		try {
			myDB
					.execSQL("CREATE TABLE IF NOT EXISTS "
							+ "Contacts "
							+ "(CONTACT_ID VARCHAR PRIMARY KEY, CONTACT_NAME VARCHAR, CONTACT_STRING VARCHAR, ONLINE VARCHAR);");
			Cursor c = myDB.rawQuery("SELECT * FROM Contacts", null);
			currentActivity.startManagingCursor(c);

			// Sized to the row count, so allContacts and both selection arrays share the same
			// indices. Each dialog gets fresh all-false selections.
			allContacts = new ItemContact[c.getCount()];
			relatedResources = new boolean[c.getCount()];
			assignedResources = new boolean[c.getCount()];
			if (c.moveToFirst()) {
				for (int i = 0; i < allContacts.length; i++) {
					// Each contact is built only from its stored CONTACT_STRING column.
					allContacts[i]= new ItemContact(c.getString(c.getColumnIndex("CONTACT_STRING")));
					c.moveToNext();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			String stacktrace = errors.toString();
			helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
			helperMethods.displayMessage("Error loading contacts from database.",
					currentActivity);
		}
	}
	
	/**
	 * Sets the listener run after the event dialog is dismissed.
	 */
	public static void setOnDismissListener(DialogInterface.OnDismissListener listen){
		// Stored so that the dialog built by the next newEvent call also receives it.
		dismissListener = listen;
		if(newDialog != null){
			newDialog.setOnDismissListener(listen);
		}
	}
	
	public static boolean deletedOrSaved(){
		// True only if the most recent dialog stored its event online or queued it offline;
		// newEvent resets it to false.
		return deleteOrSave;
	}
	
	/**
	 * Entry point: timeT is epoch milliseconds for a preset start. 0 leaves both times at "now"
	 * and their labels unset.
	 */
	public static void newEvent(Activity activity, long timeT){
		currentActivity = activity;
		deleteOrSave = false;
		createDialog();
		if(timeT != 0){
			startTime.setTimeInMillis(timeT);
			int temp = startTime.get(Calendar.MINUTE);
			// Rounds the start to the nearest quarter hour. Minute 37 gives (37 + 7) / 15 * 15 =
			// 30. Minute 53 gives 60, so the hour is advanced and the minute set to 0.
			temp = (temp+7)/15*15;
			if(temp == 60){
				startTime.add(Calendar.HOUR_OF_DAY, 1);
				startTime.set(Calendar.MINUTE, 0);
			}else{
				startTime.set(Calendar.MINUTE, temp);
			}
			setTimeText((TextView)newDialog.findViewById(R.id.startstext), startTime);
			// The end is timeT plus one hour, rounded to a quarter hour the same way.
			endTime.setTimeInMillis(timeT);
			endTime.add(Calendar.HOUR_OF_DAY, 1);
			temp = (endTime.get(Calendar.MINUTE)+7)/15*15;
			if(temp == 60){
				endTime.add(Calendar.HOUR_OF_DAY, 1);
				endTime.set(Calendar.MINUTE, 0);
			}else{
				endTime.set(Calendar.MINUTE, temp);
			}
			setTimeText((TextView)newDialog.findViewById(R.id.endstext), endTime);
		}
		// Shown only after the preset times are filled in, so the labels are correct when the
		// dialog first appears.
		newDialog.show();
	}
	
	private static void clearFields(){
		eventName.setText("");
		eventDescription.setText("");
		endTimeNotSet = true;
		((TextView) newDialog.findViewById(R.id.numrelatedresources)).setText("");
		((TextView) newDialog.findViewById(R.id.numassignedresources)).setText("");
		allDayCheck.setSelected(false);
		privateCheck.setSelected(false);
	}

}
