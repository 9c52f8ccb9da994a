/*
 * Shows a full-screen dialog listing the calendars stored in the Calendars table, letting the user
 * tick several or pick one depending on multiSelect. Construction loads rows into calendars and
 * selectedCalendars, marking ids found in the comma-separated selection, then builds the adapter.
 * The adapter flattens them into display rows with section headers and copies the flags into
 * adapterTempSelected by row position. Clicks change only adapterTempSelected (plus
 * singleSelectCalendar in single mode); getSelectedCalendars maps rows back into selectedCalendars
 * and joins the chosen ids. notifyDataSetChanged reloads from the database and rebuilds the rows.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CalendarSelectionDialog {

	private Dialog dialog;
	private Activity currentActivity;
	private String selectedIDs;
	private CalendarItem[] calendars;
	private boolean[] selectedCalendars;
	private myAdapter adapter;
	private boolean[] adapterTempSelected;
	private helper helperMethods;
	private SQLiteDatabase myDB;
	private boolean multiSelect;
	/**
	 * Request code for starting NewCalendar, so the calling activity can recognize the result in
	 * onActivityResult.
	 */
	private static final int NEWCALENDAR = 12346;
	private CalendarItem singleSelectCalendar;
	private boolean changeMade;



	/**
	 * Instantiate a new calendarSelectionDialog
	 * @param active - the current active activity
	 * @param selected - a comma separated list of calendar id's that are checkmarked as the calendars to display
	 * @param db - the database in which the calendars are stored
	 * @param selectMultiple - boolean value for if multiple are selectable or only one
	 */
	public CalendarSelectionDialog(Activity active, String selected, SQLiteDatabase db, boolean selectMultiple){ 		
		currentActivity=active;
		myDB=db;
		selectedIDs=selected;
		multiSelect=selectMultiple;
		helperMethods=new helper(active);
		getCalendarsFromDatabase();
		adapter=new myAdapter();
		changeMade = false;
		createDialog();
	}	

	/**
	 * Creates the dialog
	 */
	private void createDialog() {		
		dialog=new Dialog(currentActivity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.calendar_list);	
		Button viewCalendar = (Button) dialog.findViewById(R.id.viewCalendarButton);
		// Single-select mode hides both buttons; there, picking a row dismisses the dialog instead
		// (see getView).
		if(!multiSelect)
			viewCalendar.setVisibility(View.GONE);
		else
			viewCalendar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogDismisser.handleDismiss(dialog);	
				}
			});


		ListView list = (ListView) dialog.findViewById(R.id.calendarlistview); // get the listview
		list.setAdapter(adapter);

		Button newCalendar = (Button) dialog.findViewById(R.id.newCalendar);
		if(!multiSelect)
			newCalendar.setVisibility(View.GONE);
		else
			newCalendar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					SharedPreferences settings = currentActivity.getSharedPreferences("DefaultSettings", 0);
					// Creating a calendar needs both the "online" preference (default true) and a
					// live connection; otherwise a message is shown and the dialog stays open.
					if(settings.getBoolean("online", true) && helperMethods.isOnline(currentActivity)){
						Intent i = new Intent(currentActivity, NewCalendar.class);
						currentActivity.startActivityForResult(i, NEWCALENDAR);
						DialogDismisser.handleDismiss(dialog);	
					}
					else
						helperMethods.displayMessage("Feature unavailable offline", currentActivity);					
				}
			});	

	}

	/**
	 * Preload the items from the database
	 */
	private void getCalendarsFromDatabase() {
		try{
			// Creating the table first lets the query on a fresh database return zero rows instead
			// of failing.
			myDB.execSQL(CalendarItem.CALENDAR_TABLE_DECLARATION);
			Cursor cursor = myDB.rawQuery("SELECT * FROM Calendars ORDER BY CALENDAR_TYPE, CALENDAR_NAME", null);		  
			// Ties the cursor's lifetime to the activity, so it is closed along with it.
			currentActivity.startManagingCursor(cursor);
			Log.v("Cursor count", cursor.getCount() + "");
			calendars = new CalendarItem[cursor.getCount()];
			selectedCalendars = new boolean[cursor.getCount()];
			// The three extra slots match the adapter's row arrays, which reserve room for header
			// rows.
			adapterTempSelected = new boolean[cursor.getCount()+3];

			if (cursor.moveToFirst())							//move to the first element
				for(int i = 0; i<calendars.length;i++){			//for each element
					calendars[i] = new CalendarItem(cursor.getString(cursor.getColumnIndex("CALENDAR_STRING")), cursor.getString(cursor.getColumnIndex("CALENDAR_TYPE")).charAt(0));
					Log.v("Calendar retreived from db", calendars[i].getName());
					// Wrapping both sides in commas forces whole-id matches: selection "L-12,G"
					// becomes ",L-12,G,", which contains ",G," but not ",L-1,".
					selectedCalendars[i] = (","+selectedIDs+",").contains(","+calendars[i].getID()+",");
					Log.v("Calendar Added", calendars[i].getID()+", "+calendars[i].getType());
					// If several ids match in single-select mode, the last one loaded wins.
					if(!multiSelect&&selectedCalendars[i])
						singleSelectCalendar=calendars[i];
					cursor.moveToNext();
				}
		}
		catch(Exception e){
			// Failures are sent to the online error log with the full stack trace and also shown
			// to the user as a message.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
			helperMethods.displayMessage("Error loading calendars from database.", currentActivity);
		}		
	}

	/**
	 * Returns the selected Calendars
	 * @return a comma separated list of the selected calendar IDs
	 */
	public String getSelectedCalendars(){
		Log.v("Getting selected calendars","now");
		// Single mode returns the picked id, or "G" when nothing is picked. Multi mode first
		// copies the adapter's row flags back into selectedCalendars.
		if(!multiSelect){
			if(singleSelectCalendar!=null)
				return singleSelectCalendar.getID();
			return "G";
		}
		adapter.setSelectedCalendars();
		int count;
		// Finds the first selected index, so the joined list starts without a leading comma; no
		// selection gives "". Example: flags [false,true,true] give "id1,id2".
		for(count = 0; count<selectedCalendars.length&&!selectedCalendars[count];count++);
		Log.v("Count",""+count);
		Log.v("selectedCalendars.length", selectedCalendars.length+"");
		if(count==selectedCalendars.length)
			return "";
		else{
			String idstring="";
			idstring+=calendars[count].getID();
			for(int i = count+1;i<selectedCalendars.length;i++){
				if(selectedCalendars[i]){
					idstring+=","+calendars[i].getID();
					Log.v("Calendar Name", calendars[i].getName());
				}
			}
			return idstring;					
		}
	}

	/**
	 * With nothing picked, matches selectedIDs as one whole id against each calendar and returns
	 * that calendar's JSON, or "" if none matches.
	 */
	public String getSingleSelectCalendarString(){
		Log.v("Single select null?", (singleSelectCalendar==null)+"");
		Log.v("Calendars.length", calendars.length+"");
		if(singleSelectCalendar==null){
			for(int i = 0; i<calendars.length;i++){
				Log.v("Calendar ID", calendars[i].getID());
				if(calendars[i].getID().equals(selectedIDs))
					return calendars[i].toString();
			}
		}
		return singleSelectCalendar!=null?singleSelectCalendar.toString():"";
	}

	public boolean changeMade(){
		return changeMade;
	}

	public String getSelectedName() {
		if(multiSelect)
			return "";
		return singleSelectCalendar!=null?singleSelectCalendar.getName():"General";
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener){
		dialog.setOnDismissListener(listener);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener){
		dialog.setOnCancelListener(listener);	
	}

	public void showDialog(){ 	
		// Reset so changeMade reports only edits made during this showing.
		changeMade = false;
		if(dialog!=null)
			dialog.show();

	}

	/**
	 * The new ids must be stored before reloading, and the reload must precede the adapter
	 * rebuild, which reads calendars and selectedCalendars.
	 */
	public void notifyDataSetChanged(String ids) {
		selectedIDs=ids;
		getCalendarsFromDatabase();
		adapter.notifyDataSetChanged();
	}



	/**
	 * Rows live in parallel text and id arrays of length calendars.length+3. Row 0 is the "Custom
	 * Calendars" header, an empty id marks any header row, and realTotal counts the filled rows.
	 */
	public class myAdapter extends BaseAdapter {
		private String[] text;
		private String[] id;
		private int realTotal;

		public myAdapter(){
			text=new String[calendars.length+3]; //Will need more depending on how many different types of calendars
			id=new String[text.length];
			Log.v("Real Length",calendars.length+" "+text.length);
			realTotal=0;
			text[0]="Custom Calendars";
			id[0]="";
			realTotal++;
			if(calendars.length!=0){
				// Starting from the first calendar's type means no header precedes the first
				// group. Because the query orders by CALENDAR_TYPE, types C,C,P,S yield header, C,
				// C, "Project Calendars", P, "Schedules", S: seven rows, within 4+3.
				char previousType = calendars[0].getType();
				Log.v("Previous Type", previousType+"");
				for(int i = 0; i<calendars.length;i++){
					// Single-select mode leaves out schedules and any calendar named "Sample".
					if(!multiSelect&&calendars[i].getType()==CalendarItem.SCHEDULETYPE)
						continue;

					Log.i("Calendar, type, ID", calendars[i].getName()+", "+calendars[i].getType()+", "+calendars[i].getID());
					if(!multiSelect&&calendars[i].getName().equals("Sample")){
						continue;
					}

					// insert a section header when the calendar type changes
					if(previousType!=calendars[i].getType()){
						Log.v("Previous Type", previousType+"");
						// Only the project and schedule kinds get a header label.
						if(calendars[i].getType()==CalendarItem.PROJECTTYPE)
							text[realTotal]="Project Calendars";
						else if(calendars[i].getType()==CalendarItem.SCHEDULETYPE)
							text[realTotal]="Schedules";
						id[realTotal]="";
						realTotal++;
					}


					Log.v("RealTotal", realTotal+"");	

					// A calendar that would not fit in the arrays is dropped and reported to the
					// online error log.
					if(realTotal>=text.length){
						Log.v("HelperMethods null?", (helperMethods==null)+"");
						helperMethods.addOnlineErrorLogEntry("Real total bigger than text length","Real Total: "+realTotal+" Text Length: "+text.length+" Text of last row: "+text[text.length-1]);
						continue;
					}
					text[realTotal]=calendars[i].getName();
					Log.v("Calendar Added",text[realTotal]);
					id[realTotal]=calendars[i].getID();
					// adapterTempSelected is indexed by row position, not by calendar index.
					adapterTempSelected[realTotal]=selectedCalendars[i];
					realTotal++;
					// Updated only when a calendar is added, so skipped calendars do not change
					// the grouping.
					previousType = calendars[i].getType();
				}}
		}

		@Override
		public int getCount() {
			return realTotal;
		}

		@Override
		public String getItem(int position) {
			return text[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Walks rows in step with calendars, stepping over one header row before reading and
		 * stopping at the first unfilled row. Example: rows [hdr, C1, hdr, P1] give i=0 reading
		 * row 1 and i=1 reading row 3. This lines up only when every calendar has its own row, as
		 * in multi-select mode.
		 */
		public void setSelectedCalendars(){
			int iterator = 0;
			for(int i = 0; i<selectedCalendars.length;i++){
				if(id[iterator]==null){
					Log.v("i, iterator", i+", "+iterator);
					break;
				}
				// skip section header rows
				if(id[iterator].equals(""))
					iterator++;					
				Log.v("setSelectedCalendars "+i+" is selected", adapterTempSelected[iterator]+"");
				selectedCalendars[i]=adapterTempSelected[iterator];
				iterator++;
			}
		}

		@Override
		public void notifyDataSetChanged() {
			text=new String[calendars.length+3]; //Will need more depending on how many different types of calendars
			id=new String[text.length];
			Log.v("Real Length",calendars.length+" "+text.length);
			realTotal=0;
			text[0]="Custom Calendars";
			id[0]="";
			realTotal++;
			if(calendars.length!=0){
				char previousType = calendars[0].getType();
				Log.v("Previous Type", previousType+"");
				for(int i = 0; i<calendars.length;i++){
					if(!multiSelect&&calendars[i].getType()==CalendarItem.SCHEDULETYPE)
						continue;
					if(!multiSelect&&calendars[i].getName().equals("Sample")){
						continue;
					}

					// insert a section header when the calendar type changes
					if(previousType!=calendars[i].getType()){
						Log.v("Previous Type", previousType+"");
						if(calendars[i].getType()==CalendarItem.PROJECTTYPE)
							text[realTotal]="Project Calendars";
						else if(calendars[i].getType()==CalendarItem.SCHEDULETYPE)
							text[realTotal]="Schedules";
						id[realTotal]="";
						realTotal++;
					}


					Log.v("RealTotal", realTotal+"");	

					if(realTotal>=text.length){
						helperMethods.addOnlineErrorLogEntry("Real total bigger than text length","Real Total: "+realTotal+" Text Length: "+text.length+" Text of last row: "+text[text.length-1]);
						continue;
					}
					text[realTotal]=calendars[i].getName();
					Log.v("Calendar Added",text[realTotal]);
					id[realTotal]=calendars[i].getID();
					adapterTempSelected[realTotal]=selectedCalendars[i];
					realTotal++;
					previousType = calendars[i].getType();
				}
			}
			// Posting through runOnUiThread makes the ListView refresh happen on the UI thread,
			// whichever thread called this.
			currentActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// Calls BaseAdapter's version rather than this override, which would otherwise
					// recurse.
					myAdapter.super.notifyDataSetChanged();

				}

			});

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			if (convertView == null){
				if(multiSelect)
					vi = currentActivity.getLayoutInflater().inflate(R.layout.my_list_item, null);
				else
					vi = currentActivity.getLayoutInflater().inflate(R.layout.my_list_item_single, null);
			}

			CompoundButton check = (CompoundButton) vi.findViewById(R.id.contactCheckBox);
			// Header rows get no checkbox and a transparent background.
			if(position==0||id[position].equals("")){
				check.setVisibility(View.GONE);
				vi.setBackgroundResource(android.R.color.transparent);
			}
			else{
				// The background depends on neighbours: the first row in a group gets top, the
				// last gets bottom, a lone row gets topbottom, and the rest get middle.
				if(id[position-1].equals("")){
					if(position+1==realTotal||id[position+1].equals(""))
						vi.setBackgroundResource(R.drawable.topbottom);
					else
						vi.setBackgroundResource(R.drawable.top);
				}
				else if(position+1==realTotal||id[position+1].equals(""))
					vi.setBackgroundResource(R.drawable.bottom);
				else
					vi.setBackgroundResource(R.drawable.middle);
				check.setVisibility(View.VISIBLE);
				// Recycled views carry old state, so the check and its listener are set afresh for
				// each position.
				check.setChecked(adapterTempSelected[position]);
				check.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						if(!multiSelect){
							// Looks for this row's calendar at calendars[position-2], then
							// position-1, then position, matching on id. On a match it clears all
							// flags, marks only this row and records the pick; the dialog is
							// dismissed either way.
							for(int i = 2; i>=0;i--){
								if(position-i>=0&&calendars[position-i].getID().equals(id[position])){
									singleSelectCalendar = calendars[position-i];
									for(int j = 0; j<adapterTempSelected.length;j++)
										adapterTempSelected[j]=false;									
									adapterTempSelected[position]=true;
									break;
								}
							}
							DialogDismisser.handleDismiss(dialog);
						}
						else{
							// In multi mode a click only toggles this row's flag and records that
							// a change was made.
							changeMade=true;
							Log.v("Clicked", position+"");
							adapterTempSelected[position]=!adapterTempSelected[position];
						}
					}

				});
			}
			TextView name = (TextView) vi.findViewById(R.id.contactNameText); 
			name.setText(text[position]);			
			return vi;
		}

	}
}
