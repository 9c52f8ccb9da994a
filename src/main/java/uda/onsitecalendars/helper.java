/*
 * Shared helper for an activity: it shows centered toasts, checks network connectivity, posts
 * notifications for uploads in progress, failed and completed, and sends error and usage log
 * entries to a SOAP web service on background threads. The notification methods share a static
 * counter of pending attachment uploads. An upload started with UploadAttachmentNotification is
 * closed by showCompleteNotification or showNotification, and each of these posts its notice only
 * when no other upload is counted. Every notification uses id 1157, so each one replaces the one
 * shown before it. The two log methods check connectivity without a toast, build a request from
 * device, package and preference data, and send it without reading any reply.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class helper   {
	 
	/**
	 * nm holds the manager used for failure and completion notices, and nmUp the one used for
	 * uploading notices; each is looked up again on every call.
	 */
	NotificationManager nm, nmUp; 
	/**
	 * Replaced by a new RemoteViews on every notification call, so it only ever refers to the
	 * layout that was posted last.
	 */
	RemoteViews contentView1; 
 
	/**
	 * Set to true when an attachment upload starts and cleared only when the last counted upload
	 * completes.
	 */
	private boolean uploadingAttachment;
	/**
	 * Static, so all helper instances share one count of pending attachment uploads;
	 * showUploadingNotification resets it to 0.
	 */
	private static int numberUploading; 
	/**
	 * Supplies the context for connectivity, preferences and package info in the two log methods.
	 */
	private Activity currentActivity;
	
	public helper(Activity activity){
		currentActivity = activity;
	}
	
	/**
	 * Shows a short toast centered on screen; like any toast it must be created on a thread that
	 * has a Looper, such as the UI thread.
	 */
	public void displayMessage(String result, Context ctx )
	{
		Toast toast = Toast.makeText(ctx, result, Toast.LENGTH_SHORT);

		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		 
	  
	}
	public void displayLongMessage(String result, Context ctx )
	{
	Toast toast = Toast.makeText(ctx, result, Toast.LENGTH_LONG);

	toast.setGravity(Gravity.CENTER, 0, 0);
	toast.show();
	}
	/**
	 * Returns true while a network is connected or connecting. Otherwise it posts a warning toast
	 * through runOnUiThread, so it can also be called from a background thread.
	 */
	public boolean isOnline(final Activity activity){  
		
		ConnectivityManager cm = (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			activity.runOnUiThread(new Runnable() {  
		        public void run() {
		            Toast.makeText(activity.getApplicationContext(), "Please Check Your Internet Connection!", Toast.LENGTH_SHORT).show();
		        }
		    });
			return false;
		}
	}
	/**
	 * With toastMessage true it delegates to the one-argument version, toast and all; with false
	 * it makes the same check silently.
	 */
	public boolean isOnline(Activity activity, boolean toastMessage){ 
		if (toastMessage){
			return isOnline(activity);
		}
		else{
			ConnectivityManager cm = (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			} else {
				return false;
			}
		}
	} 
	/**
	 * Posts an indeterminate progress notification. It also resets the shared counter, so any
	 * attachment uploads counted earlier are forgotten.
	 */
	public void showUploadingNotification(Activity activity){
		 
		numberUploading = 0; 
		nmUp = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
    	int icon = R.drawable.os_logging_64px;    	
    	CharSequence tickerText = "Uploading Updates...";
    	long when = System.currentTimeMillis();

    	Notification notification = new Notification(icon, tickerText, when);

    	// Tapping the notification opens Radio_Group with startLaunchpad set to "false"; the
    	// failure and completion notices do the same.
    	Intent notificationIntent = new Intent(activity, Radio_Group.class);
    	notificationIntent.putExtra("startLaunchpad", "false");
    	PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0); 
    	notification.contentIntent = contentIntent; 
    	
    	
    	contentView1 = new RemoteViews(activity.getApplicationContext().getPackageName(), R.layout.custom_notification);
    	contentView1.setTextViewText(R.id.text, "Uploading Updates");
    	notification.contentView = contentView1;
    	// A max and progress of 0 with indeterminate true shows a spinning bar with no percentage.
    	contentView1.setProgressBar(R.id.progressBar, 0, 0, true); 
      
    	// Id 1157 is also used by the failure and completion notices, so any of them replaces this
    	// one.
    	nmUp.notify(1157, notification);
	}
	public void showNotification(Activity activity){
		 // While attachment uploads are counted, a failure only lowers the count. The failure
		 // notice appears only when the count is already 0.
		 if (numberUploading != 0){ 
			 numberUploading--; 
		 }
		 else{
			//start the notifiation
			nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    	int icon = R.drawable.os_logging_64px;    	
	    	CharSequence tickerText = "Failed Updates";
	    	long when = System.currentTimeMillis();

	    	Notification notification = new Notification(icon, tickerText, when);

	    	Intent notificationIntent = new Intent(activity, Radio_Group.class);
	    	notificationIntent.putExtra("startLaunchpad", "false");
	    	PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0); 
	    	notification.contentIntent = contentIntent; 
	    	
	    	
	    	contentView1 = new RemoteViews(activity.getApplicationContext().getPackageName(), R.layout.notification);
	    	
	    	notification.contentView = contentView1;
	    	  
	    	nm.notify(1157, notification);
		 }
	} 
	public void showCompleteNotification(Activity activity){
		  
		// The completion notice is posted only when the count is exactly 1 on entry. For example,
		// after two UploadAttachmentNotification calls the count is 2: the first completion drops
		// it to 1 silently, and the second drops it to 0, clears uploadingAttachment and posts
		// "Upload Completed".
		if (numberUploading != 1){
			numberUploading--;
		}
		else{
			numberUploading--;
			uploadingAttachment = false;
			nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    	int icon = R.drawable.os_logging_64px;    	
	    	CharSequence tickerText = "Upload Completed";
	    	long when = System.currentTimeMillis();

	    	Notification notification = new Notification(icon, tickerText, when);

	    	Intent notificationIntent = new Intent(activity, Radio_Group.class);
	    	notificationIntent.putExtra("startLaunchpad", "false");
	    	PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0); 
	    	notification.contentIntent = contentIntent; 	    	
	    	contentView1 = new RemoteViews(activity.getApplicationContext().getPackageName(), R.layout.completenotification);
	    	notification.contentView = contentView1;  
	    	nm.notify(1157, notification);
		}
	} 
	/**
	 * Counts one more pending attachment and shows the same progress notification as
	 * showUploadingNotification, but with the text "Uploading Attachment".
	 */
	public void UploadAttachmentNotification(Activity activity){
		uploadingAttachment = true;
		numberUploading++;
		//start the notifiation
		nmUp = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
    	int icon = R.drawable.os_logging_64px;    	
    	CharSequence tickerText = "Uploading Updates...";
    	long when = System.currentTimeMillis();

    	Notification notification = new Notification(icon, tickerText, when);

    	Intent notificationIntent = new Intent(activity, Radio_Group.class);
    	notificationIntent.putExtra("startLaunchpad", "false");
    	PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0); 
    	notification.contentIntent = contentIntent; 
    	
    	
    	contentView1 = new RemoteViews(activity.getApplicationContext().getPackageName(), R.layout.custom_notification);
    	contentView1.setTextViewText(R.id.text, "Uploading Attachment");
    	notification.contentView = contentView1;
    	contentView1.setProgressBar(R.id.progressBar, 0, 0, true); 
      
    	nmUp.notify(1157, notification);
	}

	/**
	 * Tells callers whether an attachment upload is still counted as pending.
	 */
	public boolean uploadingAttachment() { 
		return uploadingAttachment;
	}
	/**
	 * Sends an ErrorLog entry with the given error text and stack trace. Nothing is sent when
	 * offline, and failures are only printed, so callers never learn whether the entry arrived.
	 */
	public void addOnlineErrorLogEntry(final String error, final String stackTrace) {
		
		// Passing false skips the connectivity toast, so logging an error never shows the user a
		// message.
		if (isOnline(currentActivity, false)){
	    	// The SOAP call does network I/O, so it runs on a new thread, and the method returns
	    	// before the request is sent.
	    	Thread background = new Thread(new Runnable() {
	            public void run() {

	            	try {
               	 
		            	SharedPreferences settings = currentActivity.getSharedPreferences("DefaultSettings", 0);
	            		
		            	// Create a Calendar for today 
		            	Calendar cal1 = Calendar.getInstance();  
		            	
		            	final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
		            	SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW); 
		            
		            	// The entry ID is the current time in milliseconds as text; for example,
		            	// 1000 ms gives "1000". Two entries in the same millisecond get the same
		            	// ID.
		            	String ID = cal1.getTimeInMillis() + "";
		            	String carrier = Build.BRAND;
		            	String device = Build.DEVICE;
		            	String deviceModel = Build.MODEL;
		            	String platform = "Android";
		            	String platformVersion = Build.VERSION.RELEASE;
		            	// getPackageInfo can throw NameNotFoundException; the outer catch handles
		            	// it, and in that case no request is sent.
		            	String application = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).packageName;
		            	String applicatoinVersion = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
		            	// Reads the address saved under EMAIL in DefaultSettings and sends an
		            	// empty string when none is stored.
		            	String email = settings.getString("EMAIL", ""); 
		            	
		            	// Gives this new thread its own Looper; each call starts a fresh thread,
		            	// so this runs only once per thread.
		            	Looper.prepare();
		               	SoapObject request = new SoapObject("http://www.calendarhub.example/service/", "ErrorLog");	  

		            	PropertyInfo p1 = new PropertyInfo();
		            	p1.setName("ID");
		            	p1.setValue(ID);
		            	request.addProperty(p1);
		            	
		            	PropertyInfo p2 = new PropertyInfo();
		            	p2.setName("carrier");
		            	p2.setValue(carrier);
		            	request.addProperty(p2);
		            	
		            	PropertyInfo p3 = new PropertyInfo();
		            	p3.setName("device");
		            	p3.setValue(device);
		            	request.addProperty(p3);
		            	
		            	PropertyInfo p4 = new PropertyInfo();
		            	p4.setName("deviceModel");
		            	p4.setValue(deviceModel);
		            	request.addProperty(p4);
		            	
		            	PropertyInfo p5 = new PropertyInfo();
		            	p5.setName("platform");
		            	p5.setValue(platform);
		            	request.addProperty(p5);
		            	
		            	PropertyInfo p6 = new PropertyInfo();
		            	p6.setName("platformVersion");
		            	p6.setValue(platformVersion);
		            	request.addProperty(p6);
		            	
		            	PropertyInfo p7 = new PropertyInfo();
		            	p7.setName("application");
		            	p7.setValue(application);
		            	request.addProperty(p7);
		            	
		            	PropertyInfo p8 = new PropertyInfo();
		            	p8.setName("applicationVersion");
		            	p8.setValue(applicatoinVersion);
		            	request.addProperty(p8);
		            	
		            	PropertyInfo p9 = new PropertyInfo();
		            	p9.setName("email");
		            	p9.setValue(email);
		            	request.addProperty(p9);
		            	
		            	PropertyInfo p10 = new PropertyInfo();
		            	p10.setName("entryDate");
		            	p10.setValue(sdf.format(cal1.getTime()));
		            	request.addProperty(p10);
		            	
		            	PropertyInfo p11 = new PropertyInfo();
		            	p11.setName("errorString");
		            	p11.setValue(error);
		            	request.addProperty(p11);
		            	
		            	PropertyInfo p12 = new PropertyInfo();
		            	p12.setName("stackTrace");
		            	p12.setValue(stackTrace);
		            	request.addProperty(p12);
		            		
		            	try
		            	{        
		            		// The request is wrapped in a SOAP 1.1 envelope; dotNet set to true
		            		// makes ksoap2 serialize it in the style that .NET web services
		            		// expect.
		            		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		            		envelope.dotNet = true;
		            		envelope.setOutputSoapObject(request);
	
		            		HttpTransportSE androidHttpTransport = new HttpTransportSE(
		            				" https://calendarhub.example/service/onsite.asmx");
		            		// The SOAP action names the ErrorLog operation. The envelope's
		            		// response is never read, so only a thrown exception shows that the
		            		// call failed.
		            		androidHttpTransport.call("http://www.calendarhub.example/service/ErrorLog", envelope);
		            	}
		            	catch (Exception exception) { 
		            		exception.printStackTrace();
		            	}
	            	}
		            	
		            	catch (Exception exception) { 
		            		// Catches failures while gathering the data, such as the package
		            		// lookup, as well as anything thrown while building the request.
		            		exception.printStackTrace();
		            	}
            	}  
            }); 
	
	    	background.start();
		}
	}
	
	/**
	 * Builds the same device, package and preference fields as addOnlineErrorLogEntry, but sends
	 * them to the UsageLog operation with usageType as entryString instead of the error and stack
	 * trace.
	 */
	public void addOnlineUsageLogEntry(final String usageType) {
		
		if (isOnline(currentActivity, false)){
	    	Thread background = new Thread(new Runnable() {
	            public void run() {

	            	try {
	            		// Create a Calendar for today
		            	Calendar cal1 = Calendar.getInstance();
		            	
		            	
		            	
		            	final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
		            	// A new SimpleDateFormat is made on each background thread, so no
		            	// formatter instance is shared between threads.
		            	SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW); 
		            	
		            	
		            	SharedPreferences settings = currentActivity.getSharedPreferences("DefaultSettings", 0);
	            		
	            		//store values for POST 
		            	String entryString = usageType;
		            	// Taken from the same Calendar as entryDate, so the ID and the timestamp
		            	// describe the same moment.
		            	String ID = cal1.getTimeInMillis() + "";
		            	String carrier = Build.BRAND;
		            	String device = Build.DEVICE;
		            	String deviceModel = Build.MODEL;
		            	String platform = "Android";
		            	String platformVersion = Build.VERSION.RELEASE;
		            	String application = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).packageName;
		            	String applicatoinVersion = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
		            	String email = settings.getString("EMAIL", "");
		            	
		            	
		            	
		            	// As in the error logger, this prepares a Looper on the fresh background
		            	// thread before the request is built.
		            	Looper.prepare();
		            		
		               	SoapObject request = new SoapObject("http://www.calendarhub.example/service/", "UsageLog"); 

		            	
		            	PropertyInfo p1 = new PropertyInfo();
		            	p1.setName("ID");
		            	p1.setValue(ID);
		            	request.addProperty(p1);
		            	
		            	PropertyInfo p2 = new PropertyInfo();
		            	p2.setName("carrier");
		            	p2.setValue(carrier);
		            	request.addProperty(p2);
		            	
		            	PropertyInfo p3 = new PropertyInfo();
		            	p3.setName("device");
		            	p3.setValue(device);
		            	request.addProperty(p3);
		            	
		            	PropertyInfo p4 = new PropertyInfo();
		            	p4.setName("deviceModel");
		            	p4.setValue(deviceModel);
		            	request.addProperty(p4);
		            	
		            	PropertyInfo p5 = new PropertyInfo();
		            	p5.setName("platform");
		            	p5.setValue(platform);
		            	request.addProperty(p5);
		            	
		            	PropertyInfo p6 = new PropertyInfo();
		            	p6.setName("platformVersion");
		            	p6.setValue(platformVersion);
		            	request.addProperty(p6);
		            	
		            	PropertyInfo p7 = new PropertyInfo();
		            	p7.setName("application");
		            	p7.setValue(application);
		            	request.addProperty(p7);
		            	
		            	PropertyInfo p8 = new PropertyInfo();
		            	p8.setName("applicationVersion");
		            	p8.setValue(applicatoinVersion);
		            	request.addProperty(p8);
		            	
		            	PropertyInfo p9 = new PropertyInfo();
		            	p9.setName("email");
		            	p9.setValue(email);
		            	request.addProperty(p9);
		            	
		            	PropertyInfo p10 = new PropertyInfo();
		            	p10.setName("entryDate");
		            	p10.setValue(sdf.format(cal1.getTime()));
		            	request.addProperty(p10);
		            	
		            	PropertyInfo p11 = new PropertyInfo();
		            	p11.setName("entryString");
		            	p11.setValue(entryString);
		            	request.addProperty(p11);
		            	
		            
		            	
		            	try
		            	{        
		            		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		            		envelope.dotNet = true;
		            		envelope.setOutputSoapObject(request);
	
		            		HttpTransportSE androidHttpTransport = new HttpTransportSE(
		            			" https://calendarhub.example/service/onsite.asmx");
		            		// Called with the UsageLog SOAP action; as with errors, the reply is
		            		// not inspected.
		            		androidHttpTransport.call("http://www.calendarhub.example/service/UsageLog", envelope);
		            	}
		            	catch (Exception exception) { 
		            		exception.printStackTrace();
		            		String output = "ID\\|" + ID + "\\|carrier\\|" + carrier + "\\|device\\|" + device + "\\|deviceModel\\|" + deviceModel+ "\\|platform\\|" + platform + "\\|platformVersion\\|" + platformVersion + "\\|application\\|" + application + "\\|applicatoinVersion\\|" + applicatoinVersion + "\\|email\\|" + email + "\\|entryDate\\|" + sdf.format(cal1.getTime()) + "\\|entryString\\|" + entryString;
		            	}
	            	}
		            	
		            	catch (Exception exception) { 
		            		// Catches failures in the package lookup or in building the request;
		            		// the entry is then dropped after its stack trace is printed.
		            		exception.printStackTrace();
		            	}
            	} 
            }); 

	    	// Starts the upload and returns at once; callers get no result or callback.
	    	background.start();
		}
	
	}
}
