/*
 * Screen for creating a calendar: it loads locally stored contacts, lets the user tick assigned
 * and related contacts in two dialog lists, and sends the name plus the chosen contact IDs to a
 * SOAP web service. The contact array and the two boolean selection arrays are built together when
 * the screen opens and share indexes, so position i in each refers to the same contact. The
 * service call runs on a background thread behind a non-cancelable progress dialog, and each user
 * message from that thread is posted back with runOnUiThread. The activity finishes on success or
 * on an unrecognised reply, and stays open after a reported error or an exception.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class NewCalendar extends Activity{

    /**
     * Result code handed to setResult when the service reply has neither a SUCCESS nor an ERROR
     * key.
     */
    private final static int NEWCALENDARFAILURE = 123461;
	private EditText calendarName;
	private SQLiteDatabase myDB;
	/**
	 * Contacts read from the Contacts table; its length fixes the length of both selection arrays
	 * below.
	 */
	private ItemContact[] allContacts;
	/**
	 * One flag per entry in allContacts; a true flag puts that contact's ID in the
	 * relatedResources list sent to the service.
	 */
	private boolean[] relatedResources;
	/**
	 * One flag per entry in allContacts; a true flag puts that contact's ID in the
	 * assignedResources list sent to the service.
	 */
	private boolean[] assignedResources;
	private TextView assignedText;
	private TextView relatedText;
	private SharedPreferences settings;
	private helper helperMethods;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_calendar);
        settings = getSharedPreferences("DefaultSettings",0);
        helperMethods = new helper(this);
        // Opened here and closed in onDestroy; getContactsFromDatabase on the next line needs it
        // open, and its error path needs helperMethods, which is created just above.
        myDB = openOrCreateDatabase("OnSite Calendars", MODE_PRIVATE, null);
        getContactsFromDatabase();
        
        RelativeLayout assignedResourcesButton = (RelativeLayout) findViewById(R.id.assignedResources);
        RelativeLayout relatedResourcesButton = (RelativeLayout) findViewById(R.id.relatedResources);
        Button createCalendar = (Button) findViewById(R.id.createCalendarButton);
        calendarName = (EditText) findViewById(R.id.calendarName);
        assignedText = (TextView) findViewById(R.id.numassignedresources);
        relatedText = (TextView) findViewById(R.id.numrelatedresources);
        
        assignedResourcesButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getAssignedResources();
				
			}});
        
        relatedResourcesButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getRelatedResources();
				
			}});
        
        createCalendar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				createEvent();
				
			}});

        
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with openOrCreateDatabase in onCreate.
        myDB.close();
    }
    
    private void getAssignedResources(){
		// The adapter receives this same assignedResources array instance, and createEvent later
		// reads that array, so choices made in this dialog reach the request only through it.
		final ContactListMultiAdapter assignedAdapterSettings = new ContactListMultiAdapter(NewCalendar.this,allContacts, assignedResources);
		final Dialog newd1 = new Dialog(NewCalendar.this,android.R.style.Theme_Translucent);
		newd1.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final LinearLayout dialogLayout = (LinearLayout) ((LayoutInflater) newd1.getContext().getSystemService(
		        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_list_layout, null);
		((TextView)dialogLayout.findViewById(R.id.relatedContactText)).setText("Assigned Contacts");
		ListView list = (ListView) dialogLayout.findViewById(R.id.contactListView);
		list.setAdapter(assignedAdapterSettings);
		Button dismissal = (Button) dialogLayout.findViewById(R.id.contactOkay);
		dismissal.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				assignedAdapterSettings.setCheckedSelected();
				// The label shows the count reported by the adapter, not a count taken from the
				// array.
				assignedText.setText(""+assignedAdapterSettings.getNumPicked());
				DialogDismisser.handleDismiss(newd1);
			}
			
		});
		newd1.setContentView(dialogLayout);
		newd1.show();
	}
    
    private void getRelatedResources(){
		// Same dialog as getAssignedResources, but bound to relatedResources and updating
		// relatedText.
		final ContactListMultiAdapter assignedAdapterSettings = new ContactListMultiAdapter(NewCalendar.this, allContacts, relatedResources);
		final Dialog newd1 = new Dialog(NewCalendar.this,android.R.style.Theme_Translucent);
		newd1.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final LinearLayout dialogLayout = (LinearLayout) ((LayoutInflater) newd1.getContext().getSystemService(
		        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_list_layout, null);
		((TextView)dialogLayout.findViewById(R.id.relatedContactText)).setText("Related Contacts");
		ListView list = (ListView) dialogLayout.findViewById(R.id.contactListView);
		list.setAdapter(assignedAdapterSettings);
		Button dismissal = (Button) dialogLayout.findViewById(R.id.contactOkay);
		dismissal.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				assignedAdapterSettings.setCheckedSelected();
				relatedText.setText(""+assignedAdapterSettings.getNumPicked());
				DialogDismisser.handleDismiss(newd1);
			}
			
		});
		newd1.setContentView(dialogLayout);
		newd1.show();

	}
	
	
    
    private void createEvent(){
    	// An empty name stops here with a message and no network call; a name made only of spaces
    	// passes this check.
    	if ( calendarName.getText().toString().equals("")){
    		helperMethods.displayMessage("Calendar must have a name", getApplicationContext());
    	} else {
    	
    	final ProgressDialog d = new ProgressDialog(NewCalendar.this);
    	d.setMessage("Creating Calendar");
    	// Non-cancelable, so the screen cannot be used while the request is running; the thread
    	// dismisses it at its end if it is still showing.
    	d.setCancelable(false);
    	d.show();
    	
    	Thread background = new Thread(new Runnable() {

            @Override
            public void run() {
            	Looper.prepare(); //For Preparing Message Pool for the child Thread
            	SoapObject request = new SoapObject("http://www.service-host.example/service/", "NewCalendar");
            	
            	// An empty string is sent when no EMAIL setting is stored.
            	request.addProperty("email", settings.getString("EMAIL", ""));
            	request.addProperty("name", calendarName.getText().toString());
            	
            	request.addProperty("isPrivate", false);
            	
            	int i;
            	String assignedResourcesString="";
            	// Builds a comma-separated list of the IDs of flagged contacts in allContacts
            	// order, with no leading comma: flags true, false, true over IDs 4, 7, 9 give
            	// "4,9", and no flags give an empty string.
            	for (i=0; i<assignedResources.length; i++){
            		if ( assignedResources[i]){
            			if ( assignedResourcesString.equals(""))
            				assignedResourcesString=assignedResourcesString+allContacts[i].getID();
            			else
            				assignedResourcesString=assignedResourcesString+","+allContacts[i].getID();
            		}
            	}
            	request.addProperty("assignedResources", assignedResourcesString);
            	
            	String relatedResourcesString="";
            	// Same joining rule as above, applied to the related contacts.
            	for (i=0; i<relatedResources.length; i++){
            		if ( relatedResources[i]){
            			if ( relatedResourcesString.equals(""))
            				relatedResourcesString=relatedResourcesString+allContacts[i].getID();
            			else
            				relatedResourcesString=relatedResourcesString+","+allContacts[i].getID();
            		}
            	}
            	request.addProperty("relatedResources", relatedResourcesString);
            	
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Switches ksoap2 to its .NET compatibility mode, matching the .asmx endpoint
                // below.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE se = new HttpTransportSE("http://www.service-host.example/service/onsite.asmx");
                
                try{
        			se.call("http://www.service-host.example/service/NewCalendar", envelope);
        			// The SOAP response text is parsed as JSON; text that is not valid JSON throws
        			// and lands in the catch below.
        			final JSONObject response = new JSONObject(envelope.getResponse().toString());
        			// Only the presence of the key is checked; its value is not read.
        			if ( response.has("SUCCESS")){
        				if (d != null && d.isShowing())
        					DialogDismisser.handleDismiss(d);
        				runOnUiThread(new Runnable() {

        		            @Override
        		            public void run() {
        		            	helperMethods.displayMessage("New Event Created", getApplicationContext());
        		    		}
        		    		});
        				
        				// Closes the screen without setting a result code.
        				finish();
        			} else if (response.has("ERROR")){
        				// An ERROR reply keeps the screen open with its inputs so the user can
        				// retry, and the server's text is shown inside the message.
        				runOnUiThread(new Runnable() {

        		            @Override
        		            public void run() {
        		            	try {
									helperMethods.displayMessage("Error: "+response.getString("ERROR")+" Please try again.", getApplicationContext());
								} catch (JSONException e) {
									e.printStackTrace();
								}
        		    		}
        		    		});
        			} else {
        				runOnUiThread(new Runnable() {

        		            @Override
        		            public void run() {
        		            	helperMethods.displayMessage("An unknown error occurred. Please try again later.", getApplicationContext());
        		            	
        		    		}
        		    		});
        				// An unrecognised reply closes the screen and reports NEWCALENDARFAILURE
        				// to the caller.
        				setResult(NEWCALENDARFAILURE, null);
                		finish();
        			} 
        			
            	}catch (Exception e){
            		e.printStackTrace();
            		// Timeouts get their own message; every other exception, including JSON
            		// parsing failures, gets the generic one.
            		if (e instanceof SocketTimeoutException){
            			runOnUiThread(new Runnable() {

            	            @Override
            	            public void run() {
            	            	helperMethods.displayMessage("Server Connection Timeout. Please try again.", getApplicationContext());
            	            	
            	    		}
            	    		});
            		} else {
            			runOnUiThread(new Runnable() {

            	            @Override
            	            public void run() {
            	            	helperMethods.displayMessage("Could not create calendar. Please check all fields and try again.", getApplicationContext());
            	            	
            	    		}
            	    		});
            		}
            		//Write the stack trace in a string
            		StringWriter sw = new StringWriter();
            		// The full stack trace, not just the message, is sent to the online error log.
            		e.printStackTrace(new PrintWriter(sw));
            		String stacktrace = sw.toString();
            		helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
            		
            	}
                  
                // Covers the error, unknown-reply and exception paths; on success the dialog was
                // already dismissed, and the isShowing check stops a second dismiss.
                if (d != null && d.isShowing())
                	DialogDismisser.handleDismiss(d);
            }
        });
        background.start();
    	
    	}
    }
    
    private void getContactsFromDatabase(){
    	try{
    		// Creating the table first lets the SELECT succeed on a fresh install, giving zero
    		// contacts instead of an error.
    		myDB.execSQL("CREATE TABLE IF NOT EXISTS Contacts (CONTACT_ID VARCHAR PRIMARY KEY, CONTACT_NAME VARCHAR, CONTACT_STRING VARCHAR, ONLINE VARCHAR);");
    		Cursor c = myDB.rawQuery("SELECT * FROM Contacts",null);
    		startManagingCursor(c);
        	// All three arrays are sized to the row count here, which keeps their indexes aligned;
        	// with no rows they are empty, and createEvent then sends empty ID lists.
        	allContacts=new ItemContact[c.getCount()];
        	relatedResources=new boolean[c.getCount()];
        	assignedResources=new boolean[c.getCount()];
        	if ( c.moveToFirst()){
	        	int i;
	        	// Walks the rows in query order; each contact is built only from the
	        	// CONTACT_STRING column.
	        	for ( i=0; i < allContacts.length; i++){
	        		allContacts[i]=new ItemContact(c.getString(c.getColumnIndex("CONTACT_STRING")));
	        		c.moveToNext();
	        	}		
        	}
    	} catch(Exception e){

    		//Write the stack trace in a string
    		StringWriter sw = new StringWriter();
    		e.printStackTrace(new PrintWriter(sw));
    		String stacktrace = sw.toString();
    		// Logs the failure online first, then tells the user.
    		helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
    		
    		helperMethods.displayMessage("Error loading contacts from database.", NewCalendar.this);
    		
    	}
    }
    
}
