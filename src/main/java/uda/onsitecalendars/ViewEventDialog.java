/*
 * Shows a read-only popup with an event's name, calendar, description, resource names, formatted
 * start and end, and all-day mark. The dialog and its activity are held in static fields, so each
 * displayEvent call builds a new dialog and replaces the previous reference. The close button and
 * a touch outside both dismiss it.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ViewEventDialog {
	
private static Dialog displayDialog;
private static Activity currentActivity;

private static void createDialog(){
	
	displayDialog = new Dialog(currentActivity);
	displayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	displayDialog.setContentView(R.layout.view_event);
	displayDialog.setCanceledOnTouchOutside(true);	
	
   	 Button dismissal = (Button) displayDialog.findViewById(R.id.toCalendarButton);
	 dismissal.setOnClickListener(new View.OnClickListener() {

		 @Override
		 public void onClick(View v) {

			 DialogDismisser.handleDismiss(displayDialog);
		  
		 }});
	 
	


}

/**
 * currentActivity must be set before createDialog runs, because createDialog builds the dialog on
 * it.
 */
public static void displayEvent(EventItem event, Activity activity){
	currentActivity = activity;
	createDialog();
	
	((TextView)displayDialog.findViewById(R.id.eventName)).setText(event.getName());
    ((TextView)displayDialog.findViewById(R.id.assignedcalendar)).setText(event.getCalendarName());
    ((TextView)displayDialog.findViewById(R.id.eventDescription)).setText(event.getDescription());
    ((TextView)displayDialog.findViewById(R.id.numassignedresources)).setText(event.getAssignedResourceNames());
    ((TextView)displayDialog.findViewById(R.id.numrelatedresources)).setText(event.getRelatedResourceNames());
    setTimeText(((TextView)displayDialog.findViewById(R.id.startstext)),event.getStartTime(), event.getStartDate());
    setTimeText(((TextView)displayDialog.findViewById(R.id.endstext)),event.getEndTime(), event.getEndDate());
    ((ImageView) displayDialog.findViewById(R.id.alldaycheck)).setSelected(event.isAllDay());
    
    displayDialog.show();
}

/**
 * Builds text such as "Mar <day>, <year> 1:30 PM" from a month/day/year string and a time in
 * minutes since midnight; an empty time gives only the date.
 */
private static void setTimeText(TextView timeToFillText, String startTime, String startDate){
	
	DecimalFormat nf = new DecimalFormat("00");
	
	String month="";
	String [] startDateArray = startDate.split("/");
	// Month numbers outside 1 to 12 leave the month name empty.
	switch (Integer.parseInt(startDateArray[0])){
	case 1:
		month="Jan";
		break;
	case 2:
		month="Feb";
		break;
	case 3:
		month="Mar";
		break;
	case 4:
		month="Apr";
		break;
	case 5:
		month="May";
		break;
	case 6:
		month="Jun";
		break;
	case 7:
		month="Jul";
		break;
	case 8:
		month="Aug";
		break;
	case 9:
		month="Sep";
		break;
	case 10:
		month="Oct";
		break;
	case 11:
		month="Nov";
		break;
	case 12:
		month="Dec";
		break;
	default: break;
	}
	// The date needs three slash-separated parts, or the indexing here throws.
	String timeString= month+" "+startDateArray[1]+", "+startDateArray[2];
	if (!startTime.equals("")){
		String s;
		int startTimeInt=Integer.parseInt(startTime);
		// 720 minutes is noon.
		if ( startTimeInt < 720){
			s="AM";
		}else {
			s="PM";
		}
		// Maps minutes to a 12-hour clock: 810 gives 13 - 1 = 12, 12 % 12 = 0, + 1 = 1, shown as
		// 1:30 PM; under 60 minutes (0 - 1) % 12 is -1 in Java, so hour becomes 0 and is set to 12
		// below.
		int hour=(((startTimeInt/60)-1)%12)+1;
    	if ( hour == 0){
    		hour=12;
    	}
    	timeString=timeString+" "+hour+":"+nf.format(startTimeInt%60)+" "+s;
	}
    timeToFillText.setText(timeString);    
}
}
