/*
 * Shows a dialog for picking a date and a quarter-hour time, then writes the result into a
 * Calendar supplied by the caller. The constructor copies the preset into the month, day, year,
 * hour, am_pm and minute fields, and the dialog's widget listeners then change those fields as the
 * user works. Pressing Set raises the dismissed flag and Cancel clears it. After the dialog
 * closes, the caller runs getTime to write the fields back into the preset, then setTimeText to
 * format it. setTimeText also records in startTimeSet whether a time was accepted, and
 * setTimeTextRegardless checks that flag before it redraws.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Calendar;

public class DateTimePicker {
	
	/**
	 * Built once by the constructor; setOnDismissListener, setOnCancelListener and showDialog all
	 * act on this instance.
	 */
	private Dialog dateTimeDialog;
	private Calendar currentTime;
	
	private Activity currentActivity;
	/**
	 * The same Calendar object the caller passed in, so getTime changes the caller's own instance.
	 */
	private Calendar initialTime;
	
	/**
	 * hour is 0 to 11 (Calendar.HOUR) and am_pm is 0 for AM or 1 for PM; together they equal the
	 * 24-hour clock hour.
	 */
	private int month,day,year,hour,am_pm,minute;
	
	/**
	 * True only after Set was pressed, so getTime and setTimeText act only on an accepted choice
	 * and not on a cancelled one.
	 */
	private boolean dismissed;
	/**
	 * Set by setTimeText when it formats an accepted time; setTimeTextRegardless draws only while
	 * it is true.
	 */
	private boolean startTimeSet;
	
	/**
	 * Limits for the year buttons: from five years before the current year to six years after,
	 * twelve years in all.
	 */
	private int yearMin, yearMax;
		
	//Month abbreviations shown by the month picker.
	private String months[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	
	public DateTimePicker(Activity currentAct, Calendar preset)
	{
		currentActivity = currentAct;
		
		initialTime = preset;
		
		month = preset.get(Calendar.MONTH);
		day = preset.get(Calendar.DAY_OF_MONTH);
		year = preset.get(Calendar.YEAR);
		hour = preset.get(Calendar.HOUR);
		am_pm = preset.get(Calendar.AM_PM);
		minute = preset.get(Calendar.MINUTE);
		// Integer division does the rounding, for example 37 gives 44/15 = 2, so 30, and 38 gives
		// 45/15 = 3, so 45.
		minute = (minute + 7) / 15; //To round off the minutes to the nearest 15 minute value - 00, 15, 30, 45
		minute = minute * 15;
		dismissed = false;
		yearMin = Calendar.getInstance().get(Calendar.YEAR) - 5;
		yearMax = yearMin + 11;
		createDialog();
	}
	
	private void createDialog()
	{
		Log.v("Context null?", ""+(currentActivity == null));
		
		dateTimeDialog = new Dialog(currentActivity);
		dateTimeDialog.setTitle("Set Time");
		// The findViewById lookups below depend on this layout being set first.
		dateTimeDialog.setContentView(R.layout.date_time_picker_layout);
		
		//Used to keep the dialog from being cramped
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		DisplayMetrics display = new DisplayMetrics();
		currentActivity.getWindowManager().getDefaultDisplay().getMetrics(display);
		lp.copyFrom(dateTimeDialog.getWindow().getAttributes());
		// Widens the dialog to the full screen width while keeping the other window attributes
		// copied from the dialog.
		lp.width = display.widthPixels;
		dateTimeDialog.getWindow().setAttributes(lp);
		
		//Here begins the code for the time slider and associated
		//TextView, in the center of the dialog.
		
		SeekBar timeSlider = (SeekBar) dateTimeDialog.findViewById(R.id.timeslider);
		final TextView sliderTime = (TextView) dateTimeDialog.findViewById(R.id.slidertime);
		
		timeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				//The Following changes the text associated with the movement of the slider.				
				hour = progress/4;
				am_pm = hour/12;
				if(hour >= 12)
					hour = hour - 12;
				
				DecimalFormat nf = new DecimalFormat("00");
				minute = progress % 4;
				minute = minute * 15;
				
				String time = hour + ":" + nf.format(minute);
				
				// Hour 0 on the 12-hour clock is shown as 12, as in 12:00 AM for midnight.
				if(hour == 0)
					time = "12:" + nf.format(minute);
				
				if(am_pm == 0)
					time += " AM";
				else
					time += " PM";
				sliderTime.setText(time);
			}
        });
		
		// Turns the preset back into a quarter-hour step. For example, 1:15 PM is (1 + 12) * 4 +
		// 15 / 15 = 53.
		timeSlider.setProgress((hour + (am_pm*12))*4 + (minute/15));
		
		//Here begins the code for the month-picker
		//widget on the dialog. Or rather, the code for
		//its buttons.
		
		Button plusMonth = (Button) dateTimeDialog.findViewById(R.id.monthpickup);
		Button minusMonth = (Button) dateTimeDialog.findViewById(R.id.monthpickdown);
		final EditText monthText = (EditText) dateTimeDialog.findViewById(R.id.monthpicktext);
		
		//Setting up the Spinner popup.
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(currentActivity, android.R.layout.simple_spinner_item, android.R.id.text1, months);
		final Spinner s = (Spinner) dateTimeDialog.findViewById(R.id.monthpicker);
		s.setAdapter(adapter);
		s.setSelection(month);
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Keeps the month field and the text box in step with the spinner choice.
				month = position;
				monthText.setText(months[month]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { } });
		monthText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing or tapping the month text opens the spinner popup at the current month
				// rather than allowing free typing.
				if(hasFocus)
				{
					s.setSelection(month);
					s.performClick();					
				}
			}});
		monthText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				s.setSelection(month);
				s.performClick();
			}});
		monthText.setText(months[month]);
		
		//This will cycle the month forwards, and will 
		//properly cycle to January after December.
		
		plusMonth.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				month = (month + 1) % 12;
				monthText.setText(months[month]);
			}});
		
		//Same as above method, but cycles the other direction.
		
		minusMonth.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Adding 11 steps back one month without a negative remainder: January (0) gives
				// 11, which is December.
				month = (month + 11) % 12;
				monthText.setText(months[month]);
			}});	
		
		//Here begins code for the day-picker.
		
		Button plusDay = (Button) dateTimeDialog.findViewById(R.id.daypickup);
		Button minusDay = (Button) dateTimeDialog.findViewById(R.id.daypickdown);
		final EditText dayText = (EditText) dateTimeDialog.findViewById(R.id.daypicktext);
		
		dayText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) { }
			});
		
		dayText.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) { } });
		
		//Setting the date-text to the correct date.
				
		dayText.setText(""+day);
		
		//This will cycle the day forward, and will roll over to the 1st after the last day on the month
		
		plusDay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The roll-over bound is the number of days in the currently chosen month.
				// February uses year % 4 to choose between 29 and 28 days.
				int mod = 31;
				
				if(month == Calendar.SEPTEMBER || month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.NOVEMBER)
					mod = 30;
				else if(month == Calendar.FEBRUARY)
					mod = year % 4 == 0 ? 29 : 28;
				
				// For example, day 30 with mod 30 gives 0 + 1, so 1, and day 12 gives 13.
				day = (day % mod) + 1;
				dayText.setText(""+day);
			}});
		
		//Same as above method, but cycles the other direction. 
		
		minusDay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int mod = 31;
				
				if(month == Calendar.SEPTEMBER || month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.NOVEMBER)
					mod = 30;
				else if(month == Calendar.FEBRUARY)
					mod = year % 4 == 0 ? 29 : 28;
				
				// Steps back one day and wraps the 1st to the last day. For example, day 1 with
				// mod 30 gives 29 % 30 + 1 = 30, and day 5 gives 33 % 30 + 1 = 4.
				day = (day + mod - 2) % mod;
				day++;				
				dayText.setText(""+day);
			}});
		
		//This begins the code for the year-picker.
		
		Button plusYear = (Button) dateTimeDialog.findViewById(R.id.yearpickup);
		Button minusYear = (Button) dateTimeDialog.findViewById(R.id.yearpickdown);
		final EditText yearText = (EditText) dateTimeDialog.findViewById(R.id.yearpicktext);
		
		yearText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) { }
			});
		
		yearText.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) { } });
		
		//Setting the year-text to the preset year.
		
		yearText.setText(""+year);
		
		//This will cycle the year forwards, within the range of yearMin and yearMax, which are based
		//on the current year.
		plusYear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The year stops at yearMax instead of wrapping, and yearMin works the same way
				// for the minus button.
				if(year < yearMax)
				{
					year++;				
					yearText.setText(""+year);
				}
			}});
		
		//Works the same way as plusYear, but goes backwards. Within the yearMin and yearMax range.
		
		minusYear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(year > yearMin)
				{
					year--;				
					yearText.setText(""+year);
				}
			}});
		
		//Final code for the Dialog buttons.
			
		Button set = (Button) dateTimeDialog.findViewById(R.id.setTimeButton);
		set.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The flag is raised before the dialog is closed, so a dismiss listener running
				// during the close already sees an accepted choice. An exception from the close is
				// printed rather than passed on.
				dismissed = true;
				try {
					DialogDismisser.handleDismiss(dateTimeDialog);
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}});
		
		Button cancel = (Button) dateTimeDialog.findViewById(R.id.cancelButton);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismissed = false;
				// Dialog.cancel runs the cancel listener and also dismisses the dialog, so the
				// dismiss listener runs here too. The cleared flag is what tells the two cases
				// apart.
				dateTimeDialog.cancel();
			}});

	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener)
	{
		dateTimeDialog.setOnDismissListener(listener);
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener listener)
	{
		dateTimeDialog.setOnCancelListener(listener);		
	}
	
	/**
	 * Makes no change unless Set was pressed. The caller's preset then holds the chosen date and
	 * time.
	 */
	public void getTime()
	{
		if(dismissed)
			{
				initialTime.set(Calendar.MINUTE, minute);		//Sets the initial time of the event.
				initialTime.set(Calendar.HOUR, hour);			//Sets the hour
				// AM_PM is written only when it differs from the value already stored.
				if(initialTime.get(Calendar.AM_PM) != am_pm)
					initialTime.set(Calendar.AM_PM, am_pm);			//Sets if it's PM (or not)
				// The day is set to 1 before the month and year change, so a large old day cannot
				// push the date into another month. It is then clamped to the real length of that
				// month, for example 31 in a 30-day month becomes 30.
				initialTime.set(Calendar.DATE, 1);
				initialTime.set(Calendar.MONTH, month);
				initialTime.set(Calendar.YEAR, year);
				initialTime.set(Calendar.DATE, Math.min(day, initialTime.getActualMaximum(Calendar.DATE)));
			}
	}
	
	public void showDialog()
	{
		if(dateTimeDialog != null)
		{
		dateTimeDialog.show();
		// The month text opens the spinner when it gains focus, so starting focus on the day text
		// keeps the spinner closed at first.
		dateTimeDialog.findViewById(R.id.daypicktext).requestFocus();
		}
	}
	
	/**
	 * Formats timeToFill as "Mon D, YYYY" or, when not all-day, adds "h:mm AM/PM". It then clears
	 * dismissed so a later call does nothing until Set is pressed again, and it records the result
	 * in startTimeSet.
	 */
	public void setTimeText(TextView timeToFillText, Calendar timeToFill, boolean isAllDay)
	{
		//Following will only be called if the event was successfully set during the dismissed dialog.
		if(!dismissed)
			startTimeSet = false;
		else
		{
			String month = "";
			switch(timeToFill.get(Calendar.MONTH))
			{
			case Calendar.JANUARY: month = "Jan";
					break;
			case Calendar.FEBRUARY: month = "Feb";
					break;
			case Calendar.MARCH: month = "Mar";
					break;
			case Calendar.APRIL: month = "Apr";
					break;
			case Calendar.MAY: month = "May";
					break;
			case Calendar.JUNE: month = "Jun";
					break;
			case Calendar.JULY: month = "Jul";
					break;
			case Calendar.AUGUST: month = "Aug";
					break;
			case Calendar.SEPTEMBER: month = "Sep";
					break;
			case Calendar.OCTOBER: month = "Oct";
					break;
			case Calendar.NOVEMBER: month = "Nov";
					break;
			case Calendar.DECEMBER: month = "Dec";
					break;
			}
			
			String ampm;
			
			if(timeToFill.get(Calendar.AM_PM) == Calendar.AM)
				ampm = "AM";
			else
				ampm = "PM";
						
			if(isAllDay)
			{
				timeToFillText.setText(month + " " + timeToFill.get(Calendar.DATE) + ", " + timeToFill.get(Calendar.YEAR));
			}
			else
			{
				int hour = timeToFill.get(Calendar.HOUR);				
				if(hour == 0)
					hour = 12;
				int minute = timeToFill.get(Calendar.MINUTE);
				// Rounds to the nearest quarter hour inside one hour. For example, 38 gives 45 /
				// 15 = 3, so 45, and the % 60 keeps the result below 60.
				minute = ((minute + 7) % 60) / 15;
				minute = minute * 15;
				String minS = "" + minute;
				if(minute < 10)				
					minS = "0" + minute;
				timeToFillText.setText(month + " " + timeToFill.get(Calendar.DATE) + ", " + timeToFill.get(Calendar.YEAR) + " " + hour + ":" + minS + " " + ampm);
			}
			
			dismissed = false;
			startTimeSet = true;
		}
	}
	
	/**
	 * Uses the same formatting as setTimeText but gates on startTimeSet, so it redraws any time
	 * after one time was accepted. It leaves both flags as they are.
	 */
	public void setTimeTextRegardless(TextView timeToFillText, Calendar timeToFill, boolean isAllDay)
	{
		if(startTimeSet)
		{
			
			String month = "";
			switch(timeToFill.get(Calendar.MONTH))
			{
			case Calendar.JANUARY: month = "Jan";
					break;
			case Calendar.FEBRUARY: month = "Feb";
					break;
			case Calendar.MARCH: month = "Mar";
					break;
			case Calendar.APRIL: month = "Apr";
					break;
			case Calendar.MAY: month = "May";
					break;
			case Calendar.JUNE: month = "Jun";
					break;
			case Calendar.JULY: month = "Jul";
					break;
			case Calendar.AUGUST: month = "Aug";
					break;
			case Calendar.SEPTEMBER: month = "Sep";
					break;
			case Calendar.OCTOBER: month = "Oct";
					break;
			case Calendar.NOVEMBER: month = "Nov";
					break;
			case Calendar.DECEMBER: month = "Dec";
					break;
			}
			
			String ampm;
			
			if(timeToFill.get(Calendar.AM_PM) == Calendar.AM)
				ampm = "AM";
			else
				ampm = "PM";
						
			if(isAllDay)
			{
				timeToFillText.setText(month + " " + timeToFill.get(Calendar.DATE) + ", " + timeToFill.get(Calendar.YEAR));
			}
			else
			{
				int hour = timeToFill.get(Calendar.HOUR);				
				if(hour == 0)
					hour = 12;
				int minute = timeToFill.get(Calendar.MINUTE);
				minute = ((minute + 7) % 60) / 15;
				minute = minute * 15;
				String minS = "" + minute;
				if(minute < 10)				
					minS = "0" + minute;
				timeToFillText.setText(month + " " + timeToFill.get(Calendar.DATE) + ", " + timeToFill.get(Calendar.YEAR) + " " + hour + ":" + minS + " " + ampm);
			}
		}	
	}

}
