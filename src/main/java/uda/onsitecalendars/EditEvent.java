/*
 * Shows an edit dialog for one existing calendar event, fills it from that event, and saves or
 * deletes the event through a SOAP web service and a local SQLite database. editEvent is the entry
 * point: it stores the activity and the event in static fields. createDialog then opens the
 * database, loads contacts and wires the views, and setData copies the event into those views and
 * into the parallel resource flags. Saving runs on a worker thread: online it sends
 * UpdateCalendarEvent and, on success, rewrites the local Events row; offline it queues the same
 * properties in a FailedUploads table and rewrites the row anyway. Deleting is offered only
 * online, and because all state is static, a later editEvent call replaces the fields of the
 * previous session.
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

/**
 * Holds no instance state; every member is static and the class is driven through editEvent,
 * setMyOnDismissListener and deletedOrSaved.
 */
public class EditEvent{

/**
 * Kept across sessions so that a listener registered before editEvent is attached to each new
 * dialog when createDialog builds it.
 */
private static DialogInterface.OnDismissListener dismissListener;
/**
 * The current edit dialog; createDialog sets it back to null when the database cannot be opened,
 * which is how editEvent knows not to fill or show it.
 */
private static Dialog editDialog;
/**
 * Activity that owns every dialog created here and whose runOnUiThread carries updates from the
 * worker threads back to the screen.
 */
private static Activity currentActivity;
private static helper helperMethods;
private static TextView startTimeText, endTimeText;
/**
 * Working copies of the event's start and end; getTime hands them to the picker, and the save
 * builds both the request and the local row from them.
 */
private static Calendar endTime, startTime;
private static ImageView allDayCheck, privateCheck;
private static EditText eventName, eventDescription;
/**
 * Pads minutes to two digits, so minute 5 is shown as 05.
 */
private static DecimalFormat nf = new DecimalFormat("00");
private static SQLiteDatabase myDB;
private static SharedPreferences settings;
/**
 * calendarID is sent to the service, calendarName is shown in the dialog, and calendarString is
 * parsed as JSON to become the CALENDAR object of the locally stored event.
 */
private static String calendarID, calendarName, calendarString;
/**
 * Parallel to allContacts: index i tells whether allContacts[i] is an assigned or a related
 * resource of the event being edited.
 */
private static boolean[] assignedResources, relatedResources;
/**
 * Refilled from the local Contacts table each time a dialog is built; its order defines the
 * indexes of both flag arrays.
 */
private static ItemContact[] allContacts;
private static EventItem currentEvent;
/**
 * Set true only after a successful online save, a queued offline save, or a delete, and reset to
 * false by editEvent; callers read it through deletedOrSaved.
 */
private static boolean deleteOrSave;

/**
 * Builds the dialog, opens the database with up to 12 attempts, loads contacts and attaches every
 * click handler; it does not fill in event data, which setData does afterwards.
 */
private static void createDialog(){
	editDialog = new Dialog(currentActivity);
	editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	editDialog.setContentView(R.layout.edit_event);
	editDialog.setCanceledOnTouchOutside(true);
	// Cancel, unlike a plain dismiss, fires on the back key or on the outside touch enabled above,
	// so only those paths report that the edits were discarded.
	editDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					helperMethods.displayMessage("Edits were not saved", currentActivity);	
				}
			});
		}
	});
	
	// Attached here because editDialog is a new object each session; setMyOnDismissListener covers
	// a listener that arrives after the dialog exists.
	if(dismissListener != null)
		editDialog.setOnDismissListener(dismissListener);
	settings = currentActivity.getSharedPreferences("DefaultSettings", 0);
	// helperMethods is created here, before its first use in this method; the cancel listener and
	// every later method rely on it.
	helperMethods = new helper(currentActivity);
	boolean databaseError = false;
	boolean opened = false;
	int counter = 0;
	int wastedCounter;
	// retry opening the database a few times, pausing briefly after each failure
	while(!opened && counter < 12){
		opened = false;
		wastedCounter = 0;
		try{
			myDB = currentActivity.openOrCreateDatabase("OnSite Calendars", Context.MODE_PRIVATE, null);
			opened = true;
		}
		catch (SQLException e){
			// Only a failed open counts as an attempt, so the loop ends on the first success or
			// after 12 failures.
			counter++;
			while(wastedCounter < 1000)
				wastedCounter++;
		}
	}
	databaseError = !opened;
	
	// On failure the dialog reference is dropped, so editEvent skips setData and never shows it.
	if(databaseError){
		editDialog = null;
		helperMethods.displayLongMessage("Database could not be opened. Please try again later.", currentActivity);
	}
	else{
		// Both calendars start at the current moment; setData then overwrites their date, hour and
		// minute from the event.
		startTime = Calendar.getInstance();
		endTime = Calendar.getInstance();
		// Must run before setData, which indexes assignedResources and relatedResources by the
		// contacts loaded here.
		getContactsFromDatabase();
		
		RelativeLayout selectedCalendarButton = (RelativeLayout) editDialog.findViewById(R.id.selectedCalendar);
		RelativeLayout assignedResourcesButton = (RelativeLayout) editDialog.findViewById(R.id.assignedResources);
		RelativeLayout relatedResourcesButton = (RelativeLayout) editDialog.findViewById(R.id.relatedResources);
		RelativeLayout allDayEventButton = (RelativeLayout) editDialog.findViewById(R.id.allDayEvent);
		RelativeLayout startButton = (RelativeLayout) editDialog.findViewById(R.id.starts);
		RelativeLayout endButton = (RelativeLayout) editDialog.findViewById(R.id.ends);
		allDayCheck = (ImageView) editDialog.findViewById(R.id.alldaycheck);
		Button createEvent = (Button) editDialog.findViewById(R.id.saveEdits);
		Button deleteEvent = (Button) editDialog.findViewById(R.id.deleteEventButton);
		eventName = (EditText) editDialog.findViewById(R.id.eventName);
		eventDescription = (EditText) editDialog.findViewById(R.id.eventDescription);
		startTimeText = (TextView) editDialog.findViewById(R.id.startstext);
		endTimeText = (TextView) editDialog.findViewById(R.id.endstext);
		
		RelativeLayout privateEventButton = (RelativeLayout) editDialog.findViewById(R.id.privateEvent);
		privateCheck = (ImageView) editDialog.findViewById(R.id.privatecheck);
		
		// The private and all-day rows only toggle the selected state of their check images; that
		// state is read back when times are formatted and when the event is saved.
		privateEventButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				privateCheck.setSelected(!privateCheck.isSelected());
			}
		});
		
		selectedCalendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0){							
				selectCalendar();
			}
		});
		
		assignedResourcesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAssignedResources();
			}
		});
		
		relatedResourcesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getRelatedResources();
			}
		});
		
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTime(startTime, startTimeText);
			}
		});
		
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				
				// Opening the end picker first resets the end to one hour after the start;
				// Calendar is lenient by default, so a start at 23:30 gives an hour of 24 that
				// rolls over to 00:30 on the next day.
				endTime.set(startTime.get(Calendar.YEAR), 
						startTime.get(Calendar.MONTH), 
						startTime.get(Calendar.DATE),
						startTime.get(Calendar.HOUR_OF_DAY) + 1,
						startTime.get(Calendar.MINUTE),
						startTime.get(Calendar.SECOND));
				
				getTime(endTime, endTimeText);
			}
		});
		
		allDayEventButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				
				allDayCheck.setSelected(!allDayCheck.isSelected());
			}
		});
		
		createEvent.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				createEvent();
			}
		});
		
		deleteEvent.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Deletion goes through a confirmation dialog, which itself refuses to open while
				// offline.
				areYouSure();
			}
		});
		
	}
	
	
}

/**
 * Passes the current calendarID and the open database to the chooser; when the chooser closes, its
 * chosen ID, name and JSON string replace the three calendar fields and the name is shown in the
 * edit dialog.
 */
private static void selectCalendar(){
	
	final CalendarSelectionDialog calendarDialog = new CalendarSelectionDialog(currentActivity, calendarID, myDB, false);
	calendarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				calendarID = calendarDialog.getSelectedCalendars();
				calendarName = calendarDialog.getSelectedName();
				calendarString = calendarDialog.getSingleSelectCalendarString();
				((TextView) editDialog.findViewById(R.id.assignedcalendar)).setText(calendarName);
			} catch (Exception e) {
				// A failure while reading the chooser is logged online with its stack trace, and
				// any calendar fields already assigned before the failure keep their new values.
				StringWriter sw = new StringWriter();
		        e.printStackTrace(new PrintWriter(sw));
		        String stacktrace = sw.toString();
				helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
				helperMethods.displayMessage("Error selecting calendar.", currentActivity);
			}
		}
	});
	calendarDialog.showDialog();
}

/**
 * Shows the contact list in a translucent dialog over the shared assignedResources array, and on
 * OK refreshes the assigned count in the edit dialog from the adapter's getNumPicked.
 */
private static void getAssignedResources(){
	// The adapter receives the same array object that setData filled and that createEvent reads
	// when building the request.
	final ContactListMultiAdapter assignedAdapterSettings = new ContactListMultiAdapter(currentActivity, allContacts, assignedResources);
	final Dialog resourceDialog = new Dialog(currentActivity, android.R.style.Theme_Translucent);
	resourceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	LinearLayout dialogLayout = (LinearLayout) ((LayoutInflater) resourceDialog.getContext()
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_list_layout, null);
	((TextView) dialogLayout.findViewById(R.id.relatedContactText)).setText("Assigned Contacts");
	ListView list = (ListView) dialogLayout.findViewById(R.id.contactListView);
	list.setAdapter(assignedAdapterSettings);
    Button dismissal = (Button) dialogLayout.findViewById(R.id.contactOkay);
    dismissal.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			assignedAdapterSettings.setCheckedSelected();
			currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					((TextView) editDialog.findViewById(R.id.numassignedresources)).setText(assignedAdapterSettings.getNumPicked() + "");
				}
			});
			DialogDismisser.handleDismiss(resourceDialog);
		}
    });
	resourceDialog.setContentView(dialogLayout);
	resourceDialog.show();
}

/**
 * Same flow as getAssignedResources but on relatedResources and the related count; the local
 * adapter keeps the name assignedAdapterSettings here too.
 */
private static void getRelatedResources(){
	final ContactListMultiAdapter assignedAdapterSettings = new ContactListMultiAdapter(currentActivity, allContacts, relatedResources);
	final Dialog resourceDialog = new Dialog(currentActivity, android.R.style.Theme_Translucent);
	resourceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	LinearLayout dialogLayout = (LinearLayout) ((LayoutInflater) resourceDialog.getContext()
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_list_layout, null);
	((TextView) dialogLayout.findViewById(R.id.relatedContactText)).setText("Related Contacts");
	ListView list = (ListView) dialogLayout.findViewById(R.id.contactListView);
	list.setAdapter(assignedAdapterSettings);
    Button dismissal = (Button) dialogLayout.findViewById(R.id.contactOkay);
    dismissal.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			assignedAdapterSettings.setCheckedSelected();
			currentActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					((TextView) editDialog.findViewById(R.id.numrelatedresources)).setText(assignedAdapterSettings.getNumPicked() + "");
				}
			});
			DialogDismisser.handleDismiss(resourceDialog);
		}
    });
	resourceDialog.setContentView(dialogLayout);
	resourceDialog.show();
}

/**
 * Opens a date-time picker on the given calendar; when it closes, the matching text is refreshed,
 * and if the start was edited and now lies after the end, the end moves to one hour past the start
 * so the pair stays ordered.
 */
private static void getTime(final Calendar timeToFill, final TextView timeToFillText){
			
			final DateTimePicker picker = new DateTimePicker(currentActivity, timeToFill);
			picker.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface arg0) {
					picker.getTime();					
					setTimeText(timeToFillText, timeToFill);
					// The reference comparison tells which of the two static calendars was passed
					// in; an edit of the end is never adjusted here.
					if(timeToFill == startTime){
						if(startTime.compareTo(endTime) > 0){
							endTime.set(startTime.get(Calendar.YEAR),
									startTime.get(Calendar.MONTH),
									startTime.get(Calendar.DATE),
									startTime.get(Calendar.HOUR_OF_DAY) + 1,
									startTime.get(Calendar.MINUTE),
									startTime.get(Calendar.SECOND));
							setTimeText(endTimeText, endTime);
						}
					}
				}
			});
			picker.showDialog();
}

/**
 * Formats a calendar as "Mon D, YYYY" when the all-day check is selected, otherwise as "Mon D,
 * YYYY h:mm AM/PM" on a 12-hour clock with quarter-hour minutes.
 */
private static void setTimeText(TextView timeToFillText, Calendar timeToFill){
	String month = "";
	String ampm;
	switch(timeToFill.get(Calendar.MONTH)){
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
	if(timeToFill.get(Calendar.AM_PM) == Calendar.AM)
		ampm = "AM";
	else
		ampm = "PM";
	
	if(allDayCheck.isSelected())
		timeToFillText.setText(month + " " + timeToFill.get(Calendar.DATE) 
				+ ", " + timeToFill.get(Calendar.YEAR));
	else{
		// Calendar.HOUR runs from 0 to 11, so midnight and noon both come back as 0 and are shown
		// as 12.
		int hour = timeToFill.get(Calendar.HOUR);
		if(hour == 0)
			hour = 12;
		
		// round the displayed minutes to a quarter hour
		int minute = timeToFill.get(Calendar.MINUTE);
		// Adding 7 before the integer division by 15 picks the nearest quarter: minute 8 gives
		// 15/15*15 = 15, minute 22 gives 29/15*15 = 15, and minute 23 gives 30/15*15 = 30.
		minute = (minute + 7) % 60/15 * 15;
		
		timeToFillText.setText(month + " " + timeToFill.get(Calendar.DATE)
				+ ", " + timeToFill.get(Calendar.YEAR) + " " 
				+ hour + ":" + nf.format(minute) + " " 
				+ ampm);
	}
}

/**
 * Validates the form on the UI thread, then saves on a worker thread behind a non-cancelable
 * progress dialog, either online through UpdateCalendarEvent or offline into FailedUploads; both
 * paths rewrite the local Events row, the online one only after a SUCCESS reply.
 */
private static void createEvent(){
	// The checks run in this order and only the first failing one is reported; a start after the
	// end is rejected before any network or database work begins.
	if(eventName.getText().toString().equals(""))
		helperMethods.displayMessage("Event must have a name", currentActivity);
	else if (calendarID == null || calendarID.equals(""))
		helperMethods.displayMessage("Event must have an assigned Calendar", currentActivity);
	else if(!allDayCheck.isSelected() && (startTime == null && endTime == null)){
		helperMethods.displayMessage("Event must have a start time and end time or must be all day", currentActivity);
	}
	else if(startTime.compareTo(endTime) > 0){
		helperMethods.displayMessage("Error: Event start time is after end time.", currentActivity);
	}
	else{
		final ProgressDialog progressDialog = new ProgressDialog(currentActivity);
	    progressDialog.setMessage("Saving Changes");
	    progressDialog.setCancelable(false);
	    progressDialog.show();
	    // Everything in this runnable runs off the UI thread and reads the static fields and view
	    // contents at the moment each line executes.
	    final Thread background = new Thread(new Runnable() {
            public void run() {
	        	// Gives this worker thread a message queue, which Android requires before code on
	        	// that thread creates a Handler.
	        	Looper.prepare();
	        	// The stored "online" setting defaults to true, so the network path is taken
	        	// unless that setting is off or the device reports no connection.
	        	if(settings.getBoolean("online", true) && helperMethods.isOnline(currentActivity)){
	        		SoapObject request = new SoapObject("http://www.calendar-service.example/service/", "UpdateCalendarEvent");
		        	request.addProperty("email", settings.getString("EMAIL", ""));
		        	request.addProperty("eventID", currentEvent.getID());
		        	Log.v("EventID", currentEvent.getID());
		        	request.addProperty("name", eventName.getText().toString());
		        	request.addProperty("calendarID", calendarID);
		        	
		        	Log.v("Edited Event Calendar ID", calendarID + ", " + calendarName);
		        	
		        	request.addProperty("isAllDay", allDayCheck.isSelected());
		        	// Dates are sent as month/day/year with a 1-based month, since Calendar.MONTH
		        	// is 0-based; month index 2 and day 5 become "3/5/" followed by the year.
		        	request.addProperty("startDate", (startTime.get(Calendar.MONTH) + 1) + "/" + startTime.get(Calendar.DATE) 
		        		+ "/" + startTime.get(Calendar.YEAR));
		        	request.addProperty("endDate", (endTime.get(Calendar.MONTH) + 1) + "/" + endTime.get(Calendar.DATE) 
			        		+ "/" + endTime.get(Calendar.YEAR));
		        	// Times are sent as minutes since midnight: 9:45 becomes 9*60+45 = 585.
		        	request.addProperty("startTime", startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(Calendar.MINUTE));
		        	request.addProperty("endTime", endTime.get(Calendar.HOUR_OF_DAY) * 60 + endTime.get(Calendar.MINUTE));
		        	request.addProperty("description", eventDescription.getText().toString());
		        	request.addProperty("isPrivate", privateCheck.isSelected());        	
		        	        	
		        		try{
		        			// Builds two forms of the selection at once: a comma-joined ID string
		        			// for the request, with no comma before the first ID, and a JSON array
		        			// of ID and NAME objects for the local copy; IDs 4 and 9 give "4,9".
		        			String assignedResourcesString = "";
		        	        JSONArray assignedJson = new JSONArray();
		        			for(int i = 0; i < assignedResources.length; i++){
		        	        	if(assignedResources[i]){
		        	        		if(assignedResourcesString.equals(""))
		        	        			assignedResourcesString += allContacts[i].getID();
		        	        		else
		        	        			assignedResourcesString += "," + allContacts[i].getID();
		        	        		JSONObject contactJson = new JSONObject();
		        	        		contactJson.put("ID", allContacts[i].getID());
		        	        		contactJson.put("NAME", allContacts[i].getName());
		        	        		assignedJson.put(contactJson);
		        	        	}
		        	        }
		        	        request.addProperty("assignedResources", assignedResourcesString);
		        	        
		        	        Log.v("Assigned Resource String", assignedResourcesString);
		        	        
		        	        String relatedResourcesString = "";
		        	        JSONArray relatedJson = new JSONArray();
		        	        for(int i = 0; i < relatedResources.length; i++){
		        	        	if(relatedResources[i]){
		        	        		if(relatedResourcesString.equals(""))
		        	        			relatedResourcesString += allContacts[i].getID();
		        	        		else
		        	        			relatedResourcesString += "," + allContacts[i].getID();
		        	        		JSONObject contactJson = new JSONObject();
		        	        		contactJson.put("ID", allContacts[i].getID());
		        	        		contactJson.put("NAME", allContacts[i].getName());
		        	        		relatedJson.put(contactJson);
		        	        	}
		        	        }	
		        	        request.addProperty("relatedResources", relatedResourcesString);

		        	        Log.v("Related Resource String", relatedResourcesString);
			        		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				    	        		SoapEnvelope.VER11);
				    	    // Tells ksoap2 to encode the envelope in the form ASP.NET web services
				    	    // expect.
				    	    envelope.dotNet = true;
				    	    envelope.setOutputSoapObject(request);
				    	    HttpTransportSE androidHttpTransport = new HttpTransportSE("http://www.calendar-service.example/service/onsite.asmx");
	
				        	androidHttpTransport.call("http://www.calendar-service.example/service/UpdateCalendarEvent", envelope);
				        	// The reply is read as JSON text; a SUCCESS key means the event was
				        	// saved, an ERROR key carries a message to show, and anything else is
				        	// treated as an unknown error.
				        	final JSONObject response = new JSONObject( envelope.getResponse().toString());
				        	if(response.has("SUCCESS")){
				        		JSONObject eventJson = new JSONObject();
				        		eventJson.put("ID", currentEvent.getID());
				        		eventJson.put("NAME", eventName.getText().toString());
				        		// The edited event is rebuilt in the JSON shape stored in the
				        		// EVENT_STRING column, with an empty CREATOR and USER_CAN_EDIT set
				        		// to "True".
				        		eventJson.put("CREATOR", new JSONObject("{\"ID\": \"\", \"NAME\": \"\" }"));
				        		eventJson.put("ASSIGNED_RESOURCES", assignedJson);
				        		eventJson.put("RELATED_RESOURCES", relatedJson);
				        		eventJson.put("IS_ALLDAY", allDayCheck.isSelected() ? "True": "False");
				        		eventJson.put("START_DATE", (startTime.get(Calendar.MONTH) + 1) + "/" + startTime.get(Calendar.DATE) 
				        		+ "/" + startTime.get(Calendar.YEAR));
				        		eventJson.put("END_DATE", (endTime.get(Calendar.MONTH) + 1) + "/" + endTime.get(Calendar.DATE) 
				        				+ "/" + endTime.get(Calendar.YEAR));
				        		// All-day events store empty START_TIME and END_TIME, which the
				        		// key building below turns into 0000.
				        		if(allDayCheck.isSelected()){
				        			eventJson.put("START_TIME", "");
				        			eventJson.put("END_TIME", "");
				        		}
				        		else{
				        			eventJson.put("START_TIME", startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(Calendar.MINUTE));
				        			eventJson.put("END_TIME", endTime.get(Calendar.HOUR_OF_DAY) * 60 + endTime.get(Calendar.MINUTE));
				        		}
				        		eventJson.put("CALENDAR", new JSONObject(calendarString));
				        		eventJson.put("DESCRIPTION", eventDescription.getText().toString());
				        		eventJson.put("IS_PRIVATE", privateCheck.isSelected());
				        		eventJson.put("USER_CAN_EDIT", "True");
				        		
				        		// build sortable yyyyMMddmmmm keys for the local Events table
				        		String[] date = eventJson.getString("END_DATE").split("/");
								if(Integer.parseInt(date[1]) < 10)
									date[1] = "0" + date[1];
								if(Integer.parseInt(date[0]) < 10)
									date[0] = "0" + date[0];
								// Each local declaration here (endTime, nf, calendarID, startTime)
								// shadows the static field of the same name for the rest of this
								// block.
								String endTime = date[2] + date[0] + date[1];
								DecimalFormat nf = new DecimalFormat("0000");
								if(!eventJson.getString("END_TIME").equals("")){
									endTime += nf.format(eventJson.getLong("END_TIME"));
								}
								else
									endTime += "0000";
								// The local calendar key is the calendar's TYPE, with "-" and its
								// ID appended unless the ID is empty, "G" or "D"; a TYPE of X with
								// ID 12 gives "X-12".
								String calendarID = eventJson.getJSONObject("CALENDAR").getString("TYPE");
								
								date = eventJson.getString("START_DATE").split("/");
								if(Integer.parseInt(date[1]) < 10)
									date[1] = "0" + date[1];
								if(Integer.parseInt(date[0]) < 10)
									date[0] = "0" + date[0];
								String startTime = date[2] + date[0] + date[1];
								if(!eventJson.getString("START_TIME").equals("")){
									startTime += nf.format(eventJson.getLong("START_TIME"));
								}
								else
									startTime += "0000";
								
								if(!eventJson.getJSONObject("CALENDAR").getString("ID").equals("") &&
			        					!eventJson.getJSONObject("CALENDAR").getString("ID").equals("G") &&
			        					!eventJson.getJSONObject("CALENDAR").getString("ID").equals("D") )
									calendarID += "-" + eventJson.getJSONObject("CALENDAR").getString("ID");
								
								// The whole rebuilt JSON goes into EVENT_STRING next to the sort
								// keys, and ONLINE is stored as the text "true".
								myDB.execSQL("INSERT OR REPLACE INTO Events (EVENT_ID, EVENT_NAME, EVENT_START_DATE," +
									" EVENT_END_DATE, EVENT_ALL_DAY, EVENT_CALENDAR_ID, EVENT_STRING, ONLINE) VALUES (?, ?, ?, ?, ?, ?, ?, ?);",
									new Object[]{eventJson.getString("ID"), eventJson.getString("NAME"), startTime,
										endTime, eventJson.getString("IS_ALLDAY"), calendarID, eventJson.toString(),
										String.valueOf(true)});
								currentActivity.runOnUiThread(new Runnable(){
				    		    	public void run(){
				    		    		helperMethods.displayMessage("Event Changes Saved", currentActivity);
				    		    	}
				    		    });
								// Set before the dialog is dismissed, so a dismiss listener
								// calling deletedOrSaved already sees true.
								deleteOrSave = true;
								DialogDismisser.handleDismiss(editDialog);
									
				        	}
				        	
				        	else if(response.has("ERROR")){
			        			// An ERROR reply leaves the edit dialog open so the user can try
			        			// again, whereas the unknown-reply branch below closes it.
			        			currentActivity.runOnUiThread(new Runnable(){
			    		    		public void run(){
			    		    			try {
											helperMethods.displayMessage("Error: " + response.getString("ERROR") + " Please try again.", currentActivity);
										} catch (JSONException e) {
											e.printStackTrace();
										}
			    		    		}
			    		    	});
			        		}
			        		
			        		else{
			        			currentActivity.runOnUiThread(new Runnable(){
			    		    		public void run(){
			    		    			helperMethods.displayMessage("An unknown error occurred. Please try again later.", currentActivity);
			    		    		}
			    		    	});
			        			DialogDismisser.handleDismiss(editDialog);
			        		}
		        		}
		        		catch (Exception e){
		        			e.printStackTrace();
		        			// Any exception, including a reply that is not valid JSON, lands here;
		        			// only a socket timeout gets its own message, and every exception,
		        			// timeouts included, is also written to the online error log.
		        			if(e instanceof SocketTimeoutException)
		        				currentActivity.runOnUiThread(new Runnable(){
		        		    		public void run(){
		        		    			helperMethods.displayMessage("Server Connection Timeout. Please try again.", currentActivity);
		        		    		}
		        				});
		        			else
		        				currentActivity.runOnUiThread(new Runnable(){
		        		    		public void run(){
		        		    			helperMethods.displayMessage("Could not create event. Please check all fields and try again.", currentActivity);
		        		    		}
		        				});	        		
		        				StringWriter sw = new StringWriter();
		        		        e.printStackTrace(new PrintWriter(sw));
		        		        String stacktrace = sw.toString();
		        				helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);    			
		        		}
		        		
		        	// The progress dialog is closed after all online outcomes, once the branches
		        	// above have finished.
		        	if(progressDialog != null && progressDialog.isShowing())
		    	    	DialogDismisser.handleDismiss(progressDialog);
	        	}
	        	
	        	else{
	        		// offline: queue the update for a later upload and save the edit locally
	        		myDB.execSQL("CREATE TABLE IF NOT EXISTS FailedUploads (ID VARCHAR PRIMARY KEY, SERVICE VARCHAR, PROPERTIES VARCHAR)");
	        		// Offline, the request properties are flattened into one string of key and
	        		// value pairs, each separated by a backslash and a pipe, in the same order as
	        		// the online request.
	        		String request = "email\\|" + settings.getString("EMAIL", "") + "\\|eventID\\|" + currentEvent.getID() + "\\|name\\|" + eventName.getText().toString() 
	        				+ "\\|calendarID\\|" + calendarID + 
	        				"\\|isAllDay\\|" + allDayCheck.isSelected() +
		        			 "\\|startDate\\|" + (startTime.get(Calendar.MONTH) + 1) + "/" + startTime.get(Calendar.DATE) 
		        		+ "/" + startTime.get(Calendar.YEAR) + "\\|endDate\\|" + (endTime.get(Calendar.MONTH) + 1) + "/" + endTime.get(Calendar.DATE) 
			        		+ "/" + endTime.get(Calendar.YEAR) + "\\|startTime\\|" + (startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(Calendar.MINUTE))
			        		+ "\\|endTime\\|" + (endTime.get(Calendar.HOUR_OF_DAY) * 60 + endTime.get(Calendar.MINUTE)) +
			        		"\\|description\\|+" + eventDescription.getText().toString() +
			        		"\\|isPrivate\\|" + privateCheck.isSelected();
	        		
	        		Log.v("Calendar ID", calendarID + " " + calendarString);
	        		try {
	        			String assignedResourcesString = "";
	        	        
	        	        JSONArray assignedJson = new JSONArray();
	        			for(int i = 0; i < assignedResources.length; i++){
	        	        	if(assignedResources[i]){
	        	        		if(assignedResourcesString.equals(""))
	        	        			assignedResourcesString += allContacts[i].getID();
	        	        		else
	        	        			assignedResourcesString += "," + allContacts[i].getID();
	        	        		JSONObject contactJson = new JSONObject();
	        	        		contactJson.put("ID", allContacts[i].getID());
	        	        		contactJson.put("NAME", allContacts[i].getName());
	        	        		assignedJson.put(contactJson);
	        	        	}
	        	        }
	        	        request += "\\|assignedResources\\|+" + assignedResourcesString;
	        	        String relatedResourcesString = "";
	        	        JSONArray relatedJson = new JSONArray();
	        	        for(int i = 0; i < relatedResources.length; i++){
	        	        	if(relatedResources[i]){
	        	        		if(relatedResourcesString.equals(""))
	        	        			relatedResourcesString += allContacts[i].getID();
	        	        		else
	        	        			relatedResourcesString += "," + allContacts[i].getID();
	        	        		JSONObject contactJson = new JSONObject();
	        	        		contactJson.put("ID", allContacts[i].getID());
	        	        		contactJson.put("NAME", allContacts[i].getName());
	        	        		relatedJson.put(contactJson);
	        	        	}
	        	        }
	        	        request += "\\|relatedResources\\|+" + relatedResourcesString;
	        	        // Each queued update gets a fresh key made of F followed by the current
	        	        // time in milliseconds.
	        	        String id = "F" + Calendar.getInstance().getTimeInMillis();
	        	        String service = "UpdateCalendarEvent";
	        	        // An event whose ID contains F is queued under its own ID as
	        	        // NewCalendarEvent, so INSERT OR REPLACE on the FailedUploads primary key
	        	        // overwrites that ID's queued row instead of adding a second one.
	        	        if(currentEvent.getID().contains("F")){
	        	        	id = currentEvent.getID();
	        	        	service = "NewCalendarEvent";
	        	        }
	        	        myDB.execSQL("INSERT OR REPLACE INTO FailedUploads (ID, SERVICE, PROPERTIES) VALUES (?, ?, ?)",
				        			new Object[]{id, service, request});
	        	        	
	        	        // Builds the same local JSON and sort keys as the online path, so the
	        	        // Events row has the same form whichever path saved it.
	        	        JSONObject eventJson = new JSONObject();
			        	eventJson.put("ID", currentEvent.getID());
	        			eventJson.put("NAME", eventName.getText().toString());
	        			eventJson.put("CREATOR", new JSONObject("{\"ID\": \"\", \"NAME\": \"\" }"));
	        			eventJson.put("ASSIGNED_RESOURCES", assignedJson);
	        			eventJson.put("RELATED_RESOURCES", relatedJson);
	        			eventJson.put("IS_ALLDAY", allDayCheck.isSelected() ? "True": "False");
	        			eventJson.put("START_DATE", (startTime.get(Calendar.MONTH) + 1) + "/" + startTime.get(Calendar.DATE) 
	        		+ "/" + startTime.get(Calendar.YEAR));
	        			eventJson.put("END_DATE", (endTime.get(Calendar.MONTH) + 1) + "/" + endTime.get(Calendar.DATE) 
	        				+ "/" + endTime.get(Calendar.YEAR));
	        			if(allDayCheck.isSelected()){
	        				eventJson.put("START_TIME", "");
	        				eventJson.put("END_TIME", "");
	        			}
	        			else{
	        				eventJson.put("START_TIME", startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(Calendar.MINUTE));
	        				eventJson.put("END_TIME", endTime.get(Calendar.HOUR_OF_DAY) * 60 + endTime.get(Calendar.MINUTE));
	        			}
	        			eventJson.put("CALENDAR", new JSONObject(calendarString));
	        			eventJson.put("DESCRIPTION", eventDescription.getText().toString());
	        			eventJson.put("IS_PRIVATE", privateCheck.isSelected());
	        			eventJson.put("USER_CAN_EDIT", "True");
	        			
	        			String[] date = eventJson.getString("END_DATE").split("/");
						if(Integer.parseInt(date[1]) < 10)
							date[1] = "0" + date[1];
						if(Integer.parseInt(date[0]) < 10)
							date[0] = "0" + date[0];
						String endTime = date[2] + date[0] + date[1];
						DecimalFormat nf = new DecimalFormat("0000");
						if(!eventJson.getString("END_TIME").equals("")){
							endTime += nf.format(eventJson.getLong("END_TIME"));
						}
						else
							endTime += "0000";
						String calendarID = eventJson.getJSONObject("CALENDAR").getString("TYPE");
						
						date = eventJson.getString("START_DATE").split("/");
						if(Integer.parseInt(date[1]) < 10)
							date[1] = "0" + date[1];
						if(Integer.parseInt(date[0]) < 10)
							date[0] = "0" + date[0];
						String startTime = date[2] + date[0] + date[1];
						if(!eventJson.getString("START_TIME").equals("")){
							startTime += nf.format(eventJson.getLong("START_TIME"));
						}
						else
							startTime += "0000";
						
						if(!eventJson.getJSONObject("CALENDAR").getString("ID").equals("") &&
	        					!eventJson.getJSONObject("CALENDAR").getString("ID").equals("G") &&
	        					!eventJson.getJSONObject("CALENDAR").getString("ID").equals("D") )
							calendarID += "-" + eventJson.getJSONObject("CALENDAR").getString("ID");
						
						// Stored with ONLINE set to "true", exactly as on the online path.
						myDB.execSQL("INSERT OR REPLACE INTO Events (EVENT_ID, EVENT_NAME, EVENT_START_DATE," +
							" EVENT_END_DATE, EVENT_ALL_DAY, EVENT_CALENDAR_ID, EVENT_STRING, ONLINE) VALUES (?, ?, ?, ?, ?, ?, ?, ?);",
							new Object[]{eventJson.getString("ID"), eventJson.getString("NAME"), startTime,
								endTime, eventJson.getString("IS_ALLDAY"), calendarID, eventJson.toString(),
								String.valueOf(true)});
						
								
	    		    		currentActivity.runOnUiThread(new Runnable(){
	    		    			public void run(){
	    		    				helperMethods.displayLongMessage("Event changes saved. Edits will be uploaded when connection to COL is re-established.", currentActivity);
	    		    			}
	    		    		});
	    		    		
	    		    		// The failedUploads preference marks that FailedUploads holds pending
	    		    		// work; commit writes it before the dialog closes.
	    		    		SharedPreferences.Editor editor = settings.edit();
	    		    		editor.putBoolean("failedUploads", true);
	    		    		editor.commit();
	    		    		deleteOrSave = true;
								DialogDismisser.handleDismiss(editDialog);
	        		} catch (JSONException e) {
	        			e.printStackTrace();
	    				StringWriter sw = new StringWriter();
		        		e.printStackTrace(new PrintWriter(sw));
		        		String stacktrace = sw.toString();
	    				helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);  
	        			helperMethods.displayMessage("Error: event could not be saved.", currentActivity);
	        			
	    			}
	        		if(progressDialog != null && progressDialog.isShowing())
		    	    	DialogDismisser.handleDismiss(progressDialog);
	        	}
			}
			
	
		});
		background.start();
	}
}

/**
 * Sends DeleteCalendarEvent on a worker thread behind a non-cancelable progress dialog; the local
 * Events row is deleted and the edit dialog closed when the call returns without throwing, since
 * the reply is not examined.
 */
private static void deleteEvent(){
	final ProgressDialog progressDialog = new ProgressDialog(currentActivity);
    progressDialog.setMessage("Deleting Event");
    progressDialog.setCancelable(false);
    progressDialog.show();
	final Thread background = new Thread(new Runnable() {
        public void run() {
        	SoapObject request = new SoapObject("http://www.calendar-service.example/service/", "DeleteCalendarEvent");
        	request.addProperty("email", settings.getString("EMAIL", ""));
        	request.addProperty("eventID", currentEvent.getID());

    		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
    	        		SoapEnvelope.VER11);
    	    envelope.dotNet = true;
    	    envelope.setOutputSoapObject(request);
    	    HttpTransportSE transport = new HttpTransportSE("http://www.calendar-service.example/service/onsite.asmx");
    	    
    	    try
    	    {
    	    	transport.call("http://www.calendar-service.example/service/DeleteCalendarEvent", envelope);
    	    	// The deletion is logged online with the event's name and ID before the local row
    	    	// is removed.
    	    	helperMethods.addOnlineUsageLogEntry("Deleted " + currentEvent.getName() + " " + currentEvent.getID());
    	    	myDB.execSQL("DELETE FROM Events WHERE EVENT_ID = ?", new Object[]{currentEvent.getID()});
    	    	deleteOrSave = true;
    	    	DialogDismisser.handleDismiss(editDialog);
    	    }
    	    catch (Exception e)
        	{
        		e.printStackTrace();
        		StringWriter sw = new StringWriter();
        		e.printStackTrace(new PrintWriter(sw));
        		String stacktrace = sw.toString();
				helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
    			helperMethods.displayMessage("Error deleting event.", currentActivity);   		
        	}
    	    
    	    if(progressDialog != null && progressDialog.isShowing())
    	    	DialogDismisser.handleDismiss(progressDialog);
        }
        
        });
	background.start();
}

/**
 * Offers deletion only when the "online" setting is on and the device is connected; deleteEvent
 * has no offline path, unlike createEvent.
 */
private static void areYouSure(){
	if(settings.getBoolean("online", true) && helperMethods.isOnline(currentActivity)){
		final Dialog confirmDialog = new Dialog(currentActivity);
		confirmDialog.setTitle("Delete Event");
		confirmDialog.setContentView(R.layout.are_you_sure);
		Button delete = (Button) confirmDialog.findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// deleteEvent starts its worker thread and returns at once, so the confirmation
				// closes while the delete is still running.
				deleteEvent();
				DialogDismisser.handleDismiss(confirmDialog);
			}
		});
		Button cancel = (Button) confirmDialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DialogDismisser.handleDismiss(confirmDialog);
			}
		});
		confirmDialog.show();
	}
	else
		helperMethods.displayMessage("Feature unavailable offline", currentActivity);
}

/**
 * Loads every row of Contacts into allContacts and allocates both flag arrays with the same
 * length, all false, so one index means the same contact in all three arrays.
 */
private static void getContactsFromDatabase(){
	try{
		// Creating the table when it is absent lets the query succeed on first use, giving zero
		// contacts and empty arrays.
		myDB.execSQL("CREATE TABLE IF NOT EXISTS Contacts (CONTACT_ID VARCHAR PRIMARY KEY, CONTACT_NAME VARCHAR, CONTACT_STRING VARCHAR, ONLINE VARCHAR);");
		Cursor c = myDB.rawQuery("SELECT * FROM Contacts", null);
		// The activity takes over the cursor's lifecycle, so the cursor is not closed here.
		currentActivity.startManagingCursor(c);
		allContacts = new ItemContact[c.getCount()];
		relatedResources = new boolean[c.getCount()];
		assignedResources = new boolean[c.getCount()];
		// On an empty table moveToFirst returns false and the arrays stay empty; otherwise each
		// row's CONTACT_STRING is parsed into an ItemContact in query order.
		if(c.moveToFirst())
			for(int i = 0; i < allContacts.length; i++){	
				allContacts[i] = new ItemContact(c.getString(c.getColumnIndex("CONTACT_STRING")));
				c.moveToNext();
			}
	}
	catch (SQLException e){
		e.printStackTrace();
		StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String stacktrace = sw.toString();
		helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
		helperMethods.displayMessage("Error loading contacts from database.", currentActivity);
	}
}

/**
 * Copies currentEvent into the views and working fields; it needs createDialog to have found the
 * views and loaded the contacts, which is why editEvent calls it only after a non-null dialog.
 */
private static void setData(){
	eventName.setText(currentEvent.getName());
	eventDescription.setText(currentEvent.getDescription());
	// Dates are month/day/year; the month is made 0-based for Calendar, and a two-character year
	// field is prefixed with 20, so 31 becomes 2031.
	String[] startTempArray = currentEvent.getStartDate().split("/");
	startTime.set(Calendar.MONTH, Integer.parseInt(startTempArray[0]) - 1);
	startTime.set(Calendar.DATE, Integer.parseInt(startTempArray[1]));
	if(startTempArray[2].length() == 2){
		startTime.set(Calendar.YEAR, Integer.parseInt("20" + startTempArray[2]));
	}
	else
		startTime.set(Calendar.YEAR, Integer.parseInt(startTempArray[2]));
	
	// Times are minutes since midnight, so 870 becomes hour 870/60 = 14 and minute 870%60 = 30; an
	// empty time means midnight.
	String startTemp = currentEvent.getStartTime();
	if(!startTemp.equals("")){
		startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTemp) / 60);
		startTime.set(Calendar.MINUTE, Integer.parseInt(startTemp) % 60);
	}
	else{
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
	}
	
	String[] endTempArray = currentEvent.getEndDate().split("/");
	endTime.set(Calendar.MONTH, Integer.parseInt(endTempArray[0]) - 1);
	endTime.set(Calendar.DATE, Integer.parseInt(endTempArray[1]));
	if(endTempArray[2].length() == 2){
		endTime.set(Calendar.YEAR, Integer.parseInt("20" + endTempArray[2]));
	}
	else
		endTime.set(Calendar.YEAR, Integer.parseInt(endTempArray[2]));
	
	String endTemp = currentEvent.getEndTime();
	if(!endTemp.equals("")){
		endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTemp) / 60);
		endTime.set(Calendar.MINUTE, Integer.parseInt(endTemp) % 60);
	}
	else{
		endTime.set(Calendar.HOUR_OF_DAY, 0);
		endTime.set(Calendar.MINUTE, 0);
	}
	
	String month = "";
	String ampm;
	switch(startTime.get(Calendar.MONTH)){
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
	if(startTime.get(Calendar.AM_PM) == Calendar.AM)
		ampm = "AM";
	else
		ampm = "PM";
	
	// Unlike setTimeText, this uses the event's own all-day flag, since allDayCheck is set only
	// further down, and it shows the exact minute without rounding.
	if(currentEvent.isAllDay())
		startTimeText.setText(month + " " + startTime.get(Calendar.DATE) 
				+ ", " + startTime.get(Calendar.YEAR));
	else{
		String hour = "" + (startTime.get(Calendar.HOUR) == 0 ? "12" : startTime.get(Calendar.HOUR));
		startTimeText.setText(month + " " + startTime.get(Calendar.DATE)
				+ ", " + startTime.get(Calendar.YEAR) + " " 
				+ hour + ":" + nf.format(startTime.get(Calendar.MINUTE)) + " " 
				+ ampm);
	}
	
	month = "";
	switch(endTime.get(Calendar.MONTH)){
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
	if(endTime.get(Calendar.AM_PM) == Calendar.AM)
		ampm = "AM";
	else
		ampm = "PM";
	
	if(currentEvent.isAllDay())
		endTimeText.setText(month + " " + endTime.get(Calendar.DATE) 
				+ ", " + endTime.get(Calendar.YEAR));
	else{
		String hour = "" + (endTime.get(Calendar.HOUR) == 0 ? "12" : endTime.get(Calendar.HOUR));
		endTimeText.setText(month + " " + endTime.get(Calendar.DATE)
				+ ", " + endTime.get(Calendar.YEAR) + " " 
				+ hour + ":" + nf.format(endTime.get(Calendar.MINUTE)) + " " 
				+ ampm);
	}
		
	// The counts come from the length of each of the event's resource lists, with 0 when a list is
	// absent.
	if(currentEvent.getAssignedResources() != null)
		((TextView) editDialog.findViewById(R.id.numassignedresources)).setText(currentEvent.getAssignedResources().length() + "");
	else
		((TextView) editDialog.findViewById(R.id.numassignedresources)).setText("0");
	if(currentEvent.getRelatedResources() != null)
		((TextView) editDialog.findViewById(R.id.numrelatedresources)).setText(currentEvent.getRelatedResources().length() + "");
	else
		((TextView) editDialog.findViewById(R.id.numrelatedresources)).setText("0");
	
	allDayCheck.setSelected(currentEvent.isAllDay());
	
	// The three calendar fields are taken from the event, so a save without choosing a calendar
	// keeps the original one.
	calendarID = currentEvent.getCalendarID();
	calendarName = currentEvent.getCalendarName();
	calendarString = currentEvent.getCalendar().toString();
	((TextView) editDialog.findViewById(R.id.assignedcalendar)).setText(calendarName);
	
	String assignedResource = currentEvent.getAssignedResourceIDs();
	Log.v("Set Data Assigned", assignedResource + " me");
	
	String relatedResource = currentEvent.getRelatedResourceIDs();
	Log.v("Set Data Related", relatedResource + " me");
	
	// A contact is marked when its ID appears in the event's ID string with a comma on both sides:
	// in ",12,7," contact 7 matches but contact 1 does not, since ",1," is absent.
	for(int i = 0; i < allContacts.length; i++){
		String tempID = allContacts[i].getID();
		assignedResources[i] = assignedResource.contains("," + tempID + ",");
		relatedResources[i] = relatedResource.contains("," + tempID + ",");
	}
	
	privateCheck.setSelected(currentEvent.isPrivate());
}

/**
 * Stores the listener for dialogs built later and attaches it at once when a dialog already
 * exists, so it may be called before or after editEvent.
 */
public static void setMyOnDismissListener(DialogInterface.OnDismissListener listener){
	dismissListener = listener;
	if(editDialog != null)
		editDialog.setOnDismissListener(dismissListener);
}

/**
 * True once the current session has saved or deleted the event; still false after a cancel or a
 * failed save.
 */
public static boolean deletedOrSaved(){
	return deleteOrSave;
}

/**
 * Runs one edit session; the order matters, since createDialog needs currentActivity, setData
 * needs currentEvent and the views, and the flag must be reset before any save can set it.
 */
public static void editEvent(EventItem eventItem, Activity activity) {
	currentActivity = activity;
	settings = currentActivity.getSharedPreferences("DefaultSettings", 0);
	currentEvent = eventItem;
	deleteOrSave = false;
	createDialog();	
	// A null dialog means the database could not be opened and the user has already been told, so
	// nothing is shown.
	if(editDialog != null){
		setData();
		editDialog.show();
	}
}

}
