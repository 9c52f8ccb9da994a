/*
 * Renders one day of calendar events as 48 half-hour list rows, each with a time label and three
 * side-by-side event columns. The adapter holds a per-row list of DayEventItem objects and draws
 * each row in one of three ways: an "N Events" summary for more than three events, individual
 * event cells for one to three, or blank cells with a grey bottom line for none. Column assignment
 * is kept in the DayEventItem objects themselves: the first row that draws an event records its
 * first row and column, and later rows read that state to keep the event in the same column with
 * matching borders. Tapping a cell or summary opens a popup list, and choosing an entry opens the
 * event in the viewer or the editor depending on whether it can be edited.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Row layouts are recycled, so every visual property set in one branch of getView is reset or
 * overwritten in the others.
 */
public class DayLazyAdapter extends BaseAdapter{

    /**
     * Indexed by row position, 0 to 47, which getView and the bottom-border check both assume;
     * each inner list holds the events drawn in that row.
     */
    private ArrayList<ArrayList<DayEventItem>> events;
    private Activity currentActivity; 
	private LayoutInflater li;
	private SharedPreferences settings;
	/**
	 * One label per row: even rows carry the hour and odd rows are empty, so only every other row
	 * shows a time.
	 */
	private String[] timeSlots;
	private helper helperMethods;
	/**
	 * Pads minutes to two digits, so 5 becomes "05" in "1:05 PM".
	 */
	private DecimalFormat nf;
	
	public DayLazyAdapter(Activity a, ArrayList<ArrayList<DayEventItem>> d) {
		currentActivity = a;
		events = d;
		li = currentActivity.getLayoutInflater();
		settings = currentActivity.getSharedPreferences("DefaultSettings", 0);
		helperMethods = new helper(a);
		nf = new DecimalFormat("00");
		// 48 entries, one per half-hour row from midnight; getView indexes this directly by
		// position.
		timeSlots = new String[] {"12 AM","","1 AM","","2 AM","","3 AM","","4 AM","","5 AM","","6 AM","",
				"7 AM","","8 AM","","9 AM","","10 AM","","11 AM","","12 PM","",
				"1 PM","","2 PM","","3 PM","","4 PM","","5 PM","","6 PM","",
				"7 PM","","8 PM","","9 PM","","10 PM","","11 PM",""};
	}
	
	/**
	 * Fixed at 48 rows regardless of the size of events, so events must hold at least 48 lists or
	 * events.get in getView throws (and is caught and logged there).
	 */
	public int getCount() {
		return 48;
	}

	public Object getItem(int position) {
		return events.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	
	/**
	 * Builds or reuses the row view and draws the three columns for this half-hour; any exception
	 * during drawing is logged and the row is returned as it stands.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View vi=convertView;
        if(vi==null){
            vi = li.inflate(R.layout.day_view_row, null);
        }
        // A recycled row may still carry listeners and backgrounds from another position; clearing
        // them here keeps a blank or summary row from opening an unrelated event's popup.
        vi.setOnClickListener(null);
        for(int id : new int[] {R.id.positionone, R.id.positiontwo, R.id.positionthree}){
            vi.findViewById(id).setOnClickListener(null);
            vi.findViewById(id).setClickable(false);
            vi.findViewById(id).setBackgroundResource(android.R.color.transparent);
        }

		try{
			// The list for this row; its size picks the branch: more than 3, 1 to 3, or 0.
			final ArrayList<DayEventItem> eventsThisHour = events.get(position);
			TextView sideTime = (TextView) vi.findViewById(R.id.sideTimeText);
			sideTime.setText(timeSlots[position]);
			
			// Starts at column one; later code reassigns rl, and some lookups read whatever column
			// rl last pointed to before a switch overrides them.
			RelativeLayout rl = (RelativeLayout) vi.findViewById(R.id.positionone);
			
			// Overflow mode: all three columns become one solid blue block, with the count shown
			// only in the middle column, and the whole row opens a single popup listing every
			// event.
			if(eventsThisHour.size() > 3)
			{ 
				TextView tv = (TextView) rl.findViewById(R.id.text);
				ImageView top = (ImageView)rl.findViewById(R.id.top);
				ImageView bottom = (ImageView)rl.findViewById(R.id.bottom);
				ImageView left = (ImageView)rl.findViewById(R.id.left);
				ImageView right = (ImageView)rl.findViewById(R.id.right);
				tv.setTextColor(Color.parseColor("#FFFFFF"));
				tv.setText("");
				tv.setTypeface(Typeface.DEFAULT_BOLD);
				tv.setGravity(Gravity.CENTER);
				tv.setBackgroundColor(Color.parseColor("#0077AA"));
				
				top.setVisibility(ImageView.GONE);
				bottom.setVisibility(ImageView.GONE);
				left.setVisibility(ImageView.GONE);
				right.setVisibility(ImageView.GONE);
				
				rl = (RelativeLayout) vi.findViewById(R.id.positiontwo);
				tv = (TextView) rl.findViewById(R.id.text2);
				top = (ImageView)rl.findViewById(R.id.top2);
				bottom = (ImageView)rl.findViewById(R.id.bottom2);
				left = (ImageView)rl.findViewById(R.id.left2);
				right = (ImageView)rl.findViewById(R.id.right2);
				
				tv.setTextColor(Color.parseColor("#FFFFFF"));
				tv.setText(eventsThisHour.size() + " Events");
				tv.setTypeface(Typeface.DEFAULT_BOLD);
				tv.setGravity(Gravity.CENTER);
				tv.setBackgroundColor(Color.parseColor("#0077AA"));
				
				top.setVisibility(ImageView.GONE);
				bottom.setVisibility(ImageView.GONE);
				left.setVisibility(ImageView.GONE);
				right.setVisibility(ImageView.GONE);
				
				// One popup shared by all events in this row; item indices match the order events
				// are added in the loop below, which onItemClick relies on.
				final MyQuickActionVertical eventList = new MyQuickActionVertical(currentActivity, 1);
				
				for(int h = 0; h < eventsThisHour.size(); h++){
					
	                final MyActionItem actionItem = new MyActionItem();
	                
	                // Marks each event as broken at this row, so rows below know the event's run
	                // of cells was interrupted by this summary row.
	                eventsThisHour.get(h).setIsBroken(true, position);
	                
					final EventItem ei = eventsThisHour.get(h).getEvent();
	                
	                actionItem.setTitle(ei.getName());
	                // Start and end times are minutes since midnight; 720 (noon) and later count
	                // as PM.
	                int startMinutes = Integer.parseInt(ei.getStartTime());
	                String startAMPM;
	                if(startMinutes >= 720){
	                	startAMPM = "PM";
	                }
	                else{
	                	startAMPM = "AM";
	                }
	                int endMinutes = Integer.parseInt(ei.getEndTime());
	                String endAMPM;
	                if(endMinutes >= 720){
	                	endAMPM = "PM";
	                }
	                else{
	                	endAMPM = "AM";
	                }
	                // Converts the 24-hour hour to a 12-hour clock: for 810 minutes, 810/60=13,
	                // (13-1)%12+1=1, giving "1:30 PM"; for 45 minutes, (0-1)%12 is -1 in Java, so
	                // the result is 0, which is printed as "12:45 AM" by the branches here.
	                if(((startMinutes/60)-1) % 12 + 1 == 0)
	                {
	                	if(((endMinutes/60)-1) % 12 + 1 == 0)
	                		actionItem.setTime("12" + ":" + nf.format(startMinutes%60) + " " + startAMPM + " to 12" + ":" + nf.format(endMinutes%60) + " " + endAMPM);
	                	else
	                		actionItem.setTime("12" + ":" + nf.format(startMinutes%60) + " " + startAMPM + " to " + (((endMinutes/60)-1) % 12 + 1) + ":" + nf.format(endMinutes%60) + " " + endAMPM);
	                }
	                else
	                {
	                	if(((endMinutes/60)-1) % 12 + 1 == 0)
	                		actionItem.setTime((((startMinutes/60)-1) % 12 + 1) + ":" + nf.format(startMinutes%60) + " " + startAMPM + " to 12" + ":" + nf.format(endMinutes%60) + " " + endAMPM);
	                	else
	                		actionItem.setTime((((startMinutes/60)-1) % 12 + 1) + ":" + nf.format(startMinutes%60) + " " + startAMPM + " to " + (((endMinutes/60)-1) % 12 + 1) + ":" + nf.format(endMinutes%60) + " " + endAMPM);
	                }
	                actionItem.setCalendarName(ei.getCalendarName());
	                // The icon string follows edit permission, matching the viewer/editor choice
	                // made on click.
	                actionItem.setIcon(ei.canEdit() ? "Edit" : "View");
	             
	             // Add actionItem to eventList
	                eventList.addActionItem(actionItem);
	                
	                // Column three is painted blank blue like column one, completing the solid
	                // summary block.
	                rl = (RelativeLayout) vi.findViewById(R.id.positionthree);
					tv = (TextView) rl.findViewById(R.id.text3);
					top = (ImageView)rl.findViewById(R.id.top3);
					bottom = (ImageView)rl.findViewById(R.id.bottom3);
					left = (ImageView)rl.findViewById(R.id.left3);
					right = (ImageView)rl.findViewById(R.id.right3);
					
					tv.setTextColor(Color.parseColor("#FFFFFF"));
					tv.setText("");
					tv.setTypeface(Typeface.DEFAULT_BOLD);
					tv.setGravity(Gravity.CENTER);
					tv.setBackgroundColor(Color.parseColor("#0077AA"));
					
					top.setVisibility(ImageView.GONE);
					bottom.setVisibility(ImageView.GONE);
					left.setVisibility(ImageView.GONE);
					right.setVisibility(ImageView.GONE);
				}
				
				
				// setup the action item click listener
        		eventList
			     		.setOnActionItemClickListener(new MyQuickActionVertical.OnActionItemClickListener() {
			     		@Override
			     		public void onItemClick(MyQuickActionVertical source, final int pos, int actionId) {

			     			// pos is the index of the chosen popup item, which equals the event's
			     			// index in eventsThisHour because items were added in that order.
			     			final EventItem e = eventsThisHour.get(pos).getEvent();
			     				
							// Read-only events open in the viewer, editable ones in the editor
							if(!e.canEdit()){
								// Read-only events go through runOnUiThread before showing the
								// viewer; editable events call the editor directly.
								currentActivity.runOnUiThread(new Runnable() {
									public void run() {
										ViewEventDialog.displayEvent(e, currentActivity);
									}
								});
							} 
							else{
								EditEvent.editEvent(e, currentActivity);
							}
			     		}
		        });

				// Unlike the per-column listeners in the other branch, the listener sits on the
				// whole row, so a tap anywhere opens the list.
				vi.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						eventList.show(v);
					}
				});
			}
			
			else if(eventsThisHour.size() != 0){
				// Tracks which of the three columns an already-showing event occupies, so the
				// remaining columns can take new events or be blanked.
				boolean[] filled = {false, false, false};
				
				// Events not yet drawn in any earlier row; they fill free columns left to right
				// after the showing events are placed.
				ArrayList<DayEventItem> unplaced = new ArrayList<DayEventItem>();
				
				for(int i = 0; i < eventsThisHour.size(); i++){
					DayEventItem wei = eventsThisHour.get(i);
					
					// An event already shown in an earlier row keeps its stored column; only new
					// ones wait for a free slot.
					if(wei.isShowing() == false){
						unplaced.add(wei);
					}
					else{
						final EventItem ei = wei.getEvent();
						// Each cell gets its own one-item popup, so tapping a column shows only
						// that column's event.
						final MyQuickActionVertical eventList = new MyQuickActionVertical(currentActivity, 1);

		                final MyActionItem actionItem = new MyActionItem();
		                
		                actionItem.setTitle(ei.getName());
		                int startMinutes = Integer.parseInt(ei.getStartTime());
		                String startAMPM;
		                if(startMinutes >= 720){
		                	startAMPM = "PM";
		                }
		                else{
		                	startAMPM = "AM";
		                }
		                int endMinutes = Integer.parseInt(ei.getEndTime());
		                String endAMPM;
		                if(endMinutes >= 720){
		                	endAMPM = "PM";
		                }
		                else{
		                	endAMPM = "AM";
		                }
		                if(((startMinutes/60)-1) % 12 + 1 == 0)
		                {
		                	if(((endMinutes/60)-1) % 12 + 1 == 0)
		                		actionItem.setTime("12" + ":" + nf.format(startMinutes%60) + " " + startAMPM + " to 12" + ":" + nf.format(endMinutes%60) + " " + endAMPM);
		                	else
		                		actionItem.setTime("12" + ":" + nf.format(startMinutes%60) + " " + startAMPM + " to " + (((endMinutes/60)-1) % 12 + 1) + ":" + nf.format(endMinutes%60) + " " + endAMPM);
		                }
		                else
		                {
		                	if(((endMinutes/60)-1) % 12 + 1 == 0)
		                		actionItem.setTime((((startMinutes/60)-1) % 12 + 1) + ":" + nf.format(startMinutes%60) + " " + startAMPM + " to 12" + ":" + nf.format(endMinutes%60) + " " + endAMPM);
		                	else
		                		actionItem.setTime((((startMinutes/60)-1) % 12 + 1) + ":" + nf.format(startMinutes%60) + " " + startAMPM + " to " + (((endMinutes/60)-1) % 12 + 1) + ":" + nf.format(endMinutes%60) + " " + endAMPM);
		                }
		                actionItem.setCalendarName(ei.getCalendarName());
		                actionItem.setIcon(ei.canEdit() ? "Edit" : "View");
		             
		             // Add actionItem to eventList
		                eventList.addActionItem(actionItem);

						// setup the action item click listener
		        		eventList.setOnActionItemClickListener(new MyQuickActionVertical.OnActionItemClickListener() {
					     		@Override
					     		public void onItemClick(MyQuickActionVertical source, int pos, int actionId) {

									// Read-only events open in the viewer, editable ones in the editor
									if(!ei.canEdit()){
										currentActivity.runOnUiThread(new Runnable() {
											public void run() {
												ViewEventDialog.displayEvent(ei, currentActivity);
											}
										});
									} 
									else{
										EditEvent.editEvent(ei, currentActivity);
									}
					     		}
				        });
						
						// Column recorded when the event was first drawn; a value outside 0 to 2
						// makes filled[pos] throw, and the catch below logs it, leaving the rest
						// of the row undrawn.
						final int pos = wei.getHorizontalPosition();
						
						filled[pos] = true;
									
						// Defaults from the current rl; the switch below always replaces them for
						// columns 0 to 2.
						TextView tv = (TextView) rl.findViewById(R.id.text);
						ImageView top = (ImageView)rl.findViewById(R.id.top);
						ImageView bottom = (ImageView)rl.findViewById(R.id.bottom);
						ImageView left = (ImageView)rl.findViewById(R.id.left);
						ImageView right = (ImageView)rl.findViewById(R.id.right);
						
						switch(pos){
						case 0:
							rl = (RelativeLayout) vi.findViewById(R.id.positionone);
							tv = (TextView) rl.findViewById(R.id.text);
							top = (ImageView)rl.findViewById(R.id.top);
							bottom = (ImageView)rl.findViewById(R.id.bottom);
							left = (ImageView)rl.findViewById(R.id.left);
							right = (ImageView)rl.findViewById(R.id.right);
							break;
						case 1:
							rl = (RelativeLayout) vi.findViewById(R.id.positiontwo);
							tv = (TextView) rl.findViewById(R.id.text2);
							top = (ImageView)rl.findViewById(R.id.top2);
							bottom = (ImageView)rl.findViewById(R.id.bottom2);
							left = (ImageView)rl.findViewById(R.id.left2);
							right = (ImageView)rl.findViewById(R.id.right2);
							break;
						case 2:
							rl = (RelativeLayout) vi.findViewById(R.id.positionthree);
							tv = (TextView) rl.findViewById(R.id.text3);
							top = (ImageView)rl.findViewById(R.id.top3);
							bottom = (ImageView)rl.findViewById(R.id.bottom3);
							left = (ImageView)rl.findViewById(R.id.left3);
							right = (ImageView)rl.findViewById(R.id.right3);
							break;
						}
						
						
						
						rl.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								eventList.show(v);
							}
						});
						
						// Text depends on this row; the code treats a label containing the event
						// name as the title line and sets it bold, while continuation rows get
						// regular type.
						tv.setText(wei.getStringToDisplay(position));
						
						if(wei.setTopVisible(position)){
							top.setVisibility(ImageView.VISIBLE);
						}
						else{
							top.setVisibility(ImageView.GONE);
						}
						
						if(tv.getText().toString().contains(ei.getName())){
							tv.setTypeface(Typeface.DEFAULT_BOLD);
						}
						else{
							tv.setTypeface(Typeface.DEFAULT);
						}
						
						// Color.parseColor throws on a malformed color string, which ends drawing
						// for this row through the catch.
						tv.setBackgroundColor(Color.parseColor(ei.getColor()));
						int color = Color.parseColor(ei.getBorderColor());
						rl.setBackgroundColor(color);
						top.setBackgroundColor(color);
						bottom.setBackgroundColor(color);
						left.setBackgroundColor(color);
						right.setBackgroundColor(color);
						
						left.setVisibility(ImageView.VISIBLE);
						right.setVisibility(ImageView.VISIBLE);
						tv.setGravity(Gravity.LEFT);
						tv.setTextColor(Color.parseColor("#000000"));
						
						// The bottom border closes the cell on the event's last half-hour, for
						// example first row 10 and 3 slots closes at row 12 (12-10+1=3), or when
						// the next row is an overflow row that draws no borders; the position !=
						// 47 check keeps events.get(48) from being called.
						if((position - wei.getFirstPosition() + 1) == wei.getNumHalfHourSlots() || (position != 47 && events.get(position+1).size() > 3))
							bottom.setVisibility(ImageView.VISIBLE);
						else
							bottom.setVisibility(ImageView.GONE);
					}
				}
				
				
				
				// Placeholder views taken from whatever column rl ended on; every use below first
				// reassigns them in the switch.
				TextView tv = (TextView) rl.findViewById(R.id.text);
				ImageView top = (ImageView)rl.findViewById(R.id.top);
				ImageView bottom = (ImageView)rl.findViewById(R.id.bottom);
				ImageView left = (ImageView)rl.findViewById(R.id.left);
				ImageView right = (ImageView)rl.findViewById(R.id.right);
				
				// Walks columns left to right, so new events take the leftmost free column first.
				for(int i = 0; i < 3; i++){
					if(filled[i] == false){
						switch(i){
						case 0:
							rl = (RelativeLayout) vi.findViewById(R.id.positionone);
							tv = (TextView) rl.findViewById(R.id.text);
							top = (ImageView)rl.findViewById(R.id.top);
							bottom = (ImageView)rl.findViewById(R.id.bottom);
							left = (ImageView)rl.findViewById(R.id.left);
							right = (ImageView)rl.findViewById(R.id.right);
							break;
						case 1:
							rl = (RelativeLayout) vi.findViewById(R.id.positiontwo);
							tv = (TextView) rl.findViewById(R.id.text2);
							top = (ImageView)rl.findViewById(R.id.top2);
							bottom = (ImageView)rl.findViewById(R.id.bottom2);
							left = (ImageView)rl.findViewById(R.id.left2);
							right = (ImageView)rl.findViewById(R.id.right2);
							break;
						case 2:
							rl = (RelativeLayout) vi.findViewById(R.id.positionthree);
							tv = (TextView) rl.findViewById(R.id.text3);
							top = (ImageView)rl.findViewById(R.id.top3);
							bottom = (ImageView)rl.findViewById(R.id.bottom3);
							left = (ImageView)rl.findViewById(R.id.left3);
							right = (ImageView)rl.findViewById(R.id.right3);
							break;
						}
						
						// With no new events left, a free column is blanked and keeps only the
						// grey bottom line that separates rows.
						if(unplaced.size() == 0){
							rl.setBackgroundResource(android.R.color.transparent);
							tv.setText("");
							tv.setBackgroundResource(android.R.color.transparent);
							top.setVisibility(ImageView.GONE);
							left.setVisibility(ImageView.GONE);
							right.setVisibility(ImageView.GONE);
							bottom.setVisibility(ImageView.VISIBLE);
							bottom.setBackgroundColor(Color.parseColor("#C1C3C5"));
						}
						else{
							// Takes new events in list order; if there are more new events than
							// free columns, the extras stay undrawn in this row.
							DayEventItem wei = unplaced.remove(0);
							
							final EventItem ei = wei.getEvent();
							
							final MyQuickActionVertical eventList = new MyQuickActionVertical(currentActivity, 1);

			                final MyActionItem actionItem = new MyActionItem();
			                
			                actionItem.setTitle(ei.getName());
			                int startMinutes = Integer.parseInt(ei.getStartTime());
			                String startAMPM;
			                if(startMinutes >= 720){
			                	startAMPM = "PM";
			                }
			                else{
			                	startAMPM = "AM";
			                }
			                int endMinutes = Integer.parseInt(ei.getEndTime());
			                String endAMPM;
			                if(endMinutes >= 720){
			                	endAMPM = "PM";
			                }
			                else{
			                	endAMPM = "AM";
			                }
			                if(((startMinutes/60)-1) % 12 + 1 == 0)
			                {
			                	if(((endMinutes/60)-1) % 12 + 1 == 0)
			                		actionItem.setTime("12" + ":" + nf.format(startMinutes%60) + " " + startAMPM + " to 12" + ":" + nf.format(endMinutes%60) + " " + endAMPM);
			                	else
			                		actionItem.setTime("12" + ":" + nf.format(startMinutes%60) + " " + startAMPM + " to " + (((endMinutes/60)-1) % 12 + 1) + ":" + nf.format(endMinutes%60) + " " + endAMPM);
			                }
			                else
			                {
			                	if(((endMinutes/60)-1) % 12 + 1 == 0)
			                		actionItem.setTime((((startMinutes/60)-1) % 12 + 1) + ":" + nf.format(startMinutes%60) + " " + startAMPM + " to 12" + ":" + nf.format(endMinutes%60) + " " + endAMPM);
			                	else
			                		actionItem.setTime((((startMinutes/60)-1) % 12 + 1) + ":" + nf.format(startMinutes%60) + " " + startAMPM + " to " + (((endMinutes/60)-1) % 12 + 1) + ":" + nf.format(endMinutes%60) + " " + endAMPM);
			                }
			                actionItem.setCalendarName(ei.getCalendarName());
			                actionItem.setIcon(ei.canEdit() ? "Edit" : "View");
			             
			             // Add actionItem to eventList
			                eventList.addActionItem(actionItem);

							// setup the action item click listener
			        		eventList.setOnActionItemClickListener(new MyQuickActionVertical.OnActionItemClickListener() {
						     		@Override
						     		public void onItemClick(MyQuickActionVertical source, int pos, int actionId) {

										// Read-only events open in the viewer, editable ones in the editor
										if(!ei.canEdit()){
											currentActivity.runOnUiThread(new Runnable() {
												public void run() {
													ViewEventDialog.displayEvent(ei, currentActivity);
												}
											});
										} 
										else{
											EditEvent.editEvent(ei, currentActivity);
										}
						     		}
					        });
							
							rl.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									eventList.show(v);
								}
							});
							
							tv.setBackgroundColor(Color.parseColor(ei.getColor()));
							int color = Color.parseColor(ei.getBorderColor());
							rl.setBackgroundColor(color);
							top.setBackgroundColor(color);
							bottom.setBackgroundColor(color);
							left.setBackgroundColor(color);
							right.setBackgroundColor(color);
							
							left.setVisibility(ImageView.VISIBLE);
							right.setVisibility(ImageView.VISIBLE);
							tv.setGravity(Gravity.LEFT);
							tv.setTextColor(Color.parseColor("#000000"));
							
							// Same closing rule as for already-showing events: last slot of the
							// event, or the next row is an overflow summary.
							if((position - wei.getFirstPosition() + 1) == wei.getNumHalfHourSlots() || (position != 47 && events.get(position+1).size() > 3))
								bottom.setVisibility(ImageView.VISIBLE);
							else
								bottom.setVisibility(ImageView.GONE);
							
							// Records this row as the event's first and this column as its place,
							// so later rows find it showing and reuse column i.
							wei.setIsBroken(false, position);
							wei.setIsShowing(true);
							wei.setFirstPosition(position);
							wei.setHorizontalPosition(i);
							
							// Read after the state above is recorded, so the label and top border
							// are computed with this row as the event's first row.
							tv.setText(wei.getStringToDisplay(position));
							tv.setTypeface(Typeface.DEFAULT_BOLD);
							
							if(wei.setTopVisible(position)){
								top.setVisibility(ImageView.VISIBLE);
							}
							else{
								top.setVisibility(ImageView.GONE);
							}
						}
					}
				}
				
				
			}
			else{
				// No events: all three columns are blanked with a grey bottom line, so a recycled
				// row keeps nothing from its previous content.
				TextView tv = (TextView) rl.findViewById(R.id.text);
				ImageView top = (ImageView)rl.findViewById(R.id.top);
				ImageView bottom = (ImageView)rl.findViewById(R.id.bottom);
				ImageView left = (ImageView)rl.findViewById(R.id.left);
				ImageView right = (ImageView)rl.findViewById(R.id.right);
				
				tv.setText("");
				tv.setBackgroundResource(android.R.color.transparent);
				top.setVisibility(ImageView.GONE);
				left.setVisibility(ImageView.GONE);
				right.setVisibility(ImageView.GONE);
				bottom.setVisibility(ImageView.VISIBLE);
				bottom.setBackgroundColor(Color.parseColor("#C1C3C5"));
				
				rl = (RelativeLayout) vi.findViewById(R.id.positiontwo);
				tv = (TextView) rl.findViewById(R.id.text2);
				top = (ImageView)rl.findViewById(R.id.top2);
				bottom = (ImageView)rl.findViewById(R.id.bottom2);
				left = (ImageView)rl.findViewById(R.id.left2);
				right = (ImageView)rl.findViewById(R.id.right2);
				
				tv.setText("");
				tv.setBackgroundResource(android.R.color.transparent);
				top.setVisibility(ImageView.GONE);
				left.setVisibility(ImageView.GONE);
				right.setVisibility(ImageView.GONE);
				bottom.setVisibility(ImageView.VISIBLE);
				bottom.setBackgroundColor(Color.parseColor("#C1C3C5"));
				
				rl = (RelativeLayout) vi.findViewById(R.id.positionthree);
				tv = (TextView) rl.findViewById(R.id.text3);
				top = (ImageView)rl.findViewById(R.id.top3);
				bottom = (ImageView)rl.findViewById(R.id.bottom3);
				left = (ImageView)rl.findViewById(R.id.left3);
				right = (ImageView)rl.findViewById(R.id.right3);
				
				tv.setText("");
				tv.setBackgroundResource(android.R.color.transparent);
				top.setVisibility(ImageView.GONE);
				left.setVisibility(ImageView.GONE);
				right.setVisibility(ImageView.GONE);
				bottom.setVisibility(ImageView.VISIBLE);
				bottom.setBackgroundColor(Color.parseColor("#C1C3C5"));
			}
		}
		catch(Exception ex){
			// Captures the full stack trace as text for the error log; the row view is still
			// returned, possibly partly drawn.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			helperMethods.addOnlineErrorLogEntry(ex.getMessage(), stacktrace);
		}
        // Returned even after an exception, since the list needs a view for every position.
        return vi;
	}
}
