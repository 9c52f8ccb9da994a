/*
 * Supplies the cells of a seven-column month grid: leading cells for the previous month's trailing
 * days, then one cell per day of this month, each with three event slots and a "more" label.
 * getView draws a day in two passes: it redraws events already marked as showing in their
 * remembered slot, then fills free slots with events not yet showing. It records the slot and
 * starting cell on the MonthEventItem itself, so what a cell shows depends on which cells were
 * drawn before it. placeItem draws a bar that starts in the cell, placeShowingItem draws a bar
 * carried over from an earlier cell, and setViewInvisible blanks a slot; the first two also attach
 * a popup that opens a view dialog or the editor.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MonthGridViewAdapter extends BaseAdapter {
	private Activity currentActivity;
	/**
	 * One list per day of the month, index 0 being day 1; its size sets how many day cells follow
	 * the leading cells.
	 */
	private ArrayList<ArrayList<MonthEventItem>> events;
	private int numberOfDays;
	/**
	 * Number of leading cells before day 1; day d sits at position offset + d - 1.
	 */
	private int offset;
	/**
	 * Leading cell p shows firstOfPrevious - (offset - p) + 1, so the last leading cell shows
	 * firstOfPrevious itself.
	 */
	private int firstOfPrevious;
	private final int currentMonth;
	private final int currentYear;
	/**
	 * 1-based day drawn with the selected background; it starts at 0, which matches no day, so
	 * nothing is highlighted until setSelectedDay is called.
	 */
	private int currentDay;
		
	public MonthGridViewAdapter(Activity activity, ArrayList<ArrayList<MonthEventItem>> events, int currentOffset, int firstOfPrevious,  int month, int year) {
		currentActivity = activity;
		this.events = events;
		this.numberOfDays = events.size();
		this.offset = currentOffset;
		this.firstOfPrevious = firstOfPrevious;
		this.currentMonth = month;
		this.currentYear = year;
	}
	
	/**
	 * For example 31 days with offset 3 gives 34 cells.
	 */
	public int getCount() {
		return numberOfDays + offset;
	}

	public Object getItem(int position) {
		// Leading cells have no item and return null; position 5 with offset 3 maps to index 2,
		// day 3.
		return position < offset ? null : events.get(position - offset);
	}

	public long getItemId(int position) {
		return position;
	}

    /**
     * Rebinds the grid only when the day actually changes, so selecting the same day again redraws
     * nothing.
     */
    public void setSelectedDay(int day) {
        if(day != currentDay) {
            this.currentDay = day;
            notifyDataSetChanged();
        }
    }

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell may still hold another day's content; both branches below reset the date
		// text, its colour and the background.
		View v = convertView;
		/* Initialize Each Day */
		if(v == null) {
			LayoutInflater vi = currentActivity.getLayoutInflater();
			v = vi.inflate(R.layout.month_view_day, null);
		}
		
		// For example offset 3 and firstOfPrevious 30: positions 0, 1 and 2 show 28, 29 and 30.
		if(position < offset) {
			/* Days of the previous month: show the date greyed out and hide all event slots */
			((TextView)v.findViewById(R.id.date)).setText("" + (firstOfPrevious - (offset - position) + 1));
			((TextView)v.findViewById(R.id.date)).setTextColor(Color.parseColor("#a7a9ac"));
			v.setBackgroundDrawable(currentActivity.getResources().getDrawable(R.drawable.phone_month_strokes));
			((TextView)v.findViewById(R.id.moreEvents)).setVisibility(View.INVISIBLE);
			// Slots 0 to 2 are the only event slots a cell has; all are hidden here.
			for(int i = 0; i < 3;i++) {
				setViewInvisible(i, v);
			}
		}
		else {
			/* Else Update each element to display its respective event items */
			((TextView)v.findViewById(R.id.date)).setText("" + (position - offset + 1));
			((TextView)v.findViewById(R.id.date)).setTextColor(Color.parseColor("#000000"));
            // Day number is position - offset + 1; when it equals currentDay the cell gets the
            // selected border.
            if(position - offset + 1 == currentDay)
                v.setBackgroundDrawable(currentActivity.getResources().getDrawable(R.drawable.phone_month_strokes_selected));
            else
                v.setBackgroundDrawable(currentActivity.getResources().getDrawable(R.drawable.phone_month_strokes));
			ArrayList<MonthEventItem> eventList = events.get(position - offset);
			// When the day's list is null, the slots and the "more" label keep whatever the view
			// already shows.
			if(eventList != null) {
				/* Flag to see which positions have been filled*/
				boolean[] posFilled = new boolean[]{false,false,false};
				/* First place all the items that are continuations of a previously placed item */
				for(int i = 0; i < eventList.size();i++) {
					// First pass: an item marked showing was given a slot by an earlier draw, so
					// it is redrawn in that same slot to keep a multi-day bar on one row.
					MonthEventItem mei = eventList.get(i);
					// A different firstPosition means the bar started in an earlier cell and this
					// is a continuation; an equal one means this cell is where it starts.
					if(mei.isShowing() && mei.getFirstPosition() != position) {
						// (position + 1) % 7 == 1 means position % 7 == 0, the first column, where
						// the name is repeated; the last column ((position + 1) % 7 == 0, e.g.
						// position 13) or the grid's last cell gets the right arrow; endDay
						// decides whether the bar closes here.
						placeShowingItem(mei, mei.getPosition(), v, ((position + 1) % 7 == 1) ? true : false,
								((((position + 1) % 7) == 0) || position == getCount() - 1) ? true : false, 
								mei.endDay(currentMonth,currentYear, ((position - offset) + 1)));
						// If two showing items carry the same slot, the later one overwrites the
						// earlier in this cell.
						posFilled[mei.getPosition()] = true;
					}
					else if(mei.isShowing() && mei.getFirstPosition() == position) {
						// The bar is left open on the right when the event spans more than one
						// day, unless the cell is in the last column.
						placeItem(mei, mei.getPosition(), v, (mei.getNumDays() > 1) ? true : false, (((position + 1) % 7) == 0) ? true : false);
						posFilled[mei.getPosition()] = true;
					}
				}
				/* Now place the items that have not been placed yet */
				int tempcount = 0;
				// Second pass over free slots. tempcount is shared across slots: it skips items
				// already showing, and each item placed is then marked showing, so the next slot's
				// scan steps past it. E.g. [A showing in slot 0, B, C]: slot 1 takes B and slot 2
				// takes C. Afterwards the label counts events beyond three, e.g. 5 events give "2
				// more".
				for(int i = 0; i < 3; i++)
					if(!posFilled[i]) {
						while(tempcount < eventList.size() && eventList.get(tempcount).isShowing() == true) {
							tempcount++;
						}
						if(tempcount < eventList.size()) {
							MonthEventItem mei = eventList.get(tempcount);
							// Here the bar is left open when getNumDays() is at least 1 and endDay
							// is false for this day; the last-column test then adds the right
							// arrow.
							placeItem(mei, i, v, (((mei.getNumDays() >= 1) && !mei.endDay(currentMonth, currentYear, ((position - offset) + 1))) ? true : false), (((position + 1) % 7) == 0) ? true : false);
							// Recording slot and starting cell on the item lets any later cell
							// whose list holds the same object continue the bar in the same slot
							// through the first pass.
							mei.setIsShowing(true);
							mei.setPosition(i);
							mei.setFirstPosition(position);
						}
						else {
							// No unplaced items remain, so the slot is blanked.
							setViewInvisible(i,v);
						}
					}
				/* If the eventList size is greater than 3, update the more events */
				if(eventList.size() > 3) {
					((TextView)v.findViewById(R.id.moreEvents)).setText((eventList.size() - 3) + " more");
					((TextView)v.findViewById(R.id.moreEvents)).setVisibility(View.VISIBLE);
				}
				else
					((TextView)v.findViewById(R.id.moreEvents)).setVisibility(View.INVISIBLE);
			}
		}
		
		return v;
	}
	
	/**
	 * Draws an event that starts in this cell into slot place (0 to 2; any other value leaves the
	 * view untouched) and wires its popup. Edges by case: multi-day and not at the row end hides
	 * the right border and both arrows so the bar runs into the next cell; multi-day at the row
	 * end shows the right border and right arrow; single-day shows the right border only.
	 */
	private synchronized void placeItem(MonthEventItem mei, int place, View v, boolean hasMultipleDays, boolean atEnd) {
		final EventItem ei = mei.getEvent();
		TextView tv = null;
		ImageView top = null;
		ImageView bottom = null;
		ImageView left = null;
		ImageView right = null;
		ImageView rightArrow = null;
		ImageView leftArrow = null;
		RelativeLayout posLayout = null;
		// Maps the slot index to that slot's text, border, arrow and layout views.
		switch(place) {
			case 0:
				tv = (TextView)v.findViewById(R.id.positionOne);
				top = (ImageView)v.findViewById(R.id.topOne);
				bottom = (ImageView)v.findViewById(R.id.bottomOne);
				left = (ImageView)v.findViewById(R.id.leftOneText);
				right = (ImageView)v.findViewById(R.id.rightOneText);
				rightArrow = (ImageView)v.findViewById(R.id.rightarrowone);
				leftArrow = (ImageView)v.findViewById(R.id.leftarrowone);
				posLayout = (RelativeLayout)v.findViewById(R.id.positionOneLayout);
				break;
			case 1:
				tv = (TextView)v.findViewById(R.id.positionTwo);
				top = (ImageView)v.findViewById(R.id.topTwo);
				bottom = (ImageView)v.findViewById(R.id.bottomTwo);
				left = (ImageView)v.findViewById(R.id.leftTwoText);
				right = (ImageView)v.findViewById(R.id.rightTwoText);
				rightArrow = (ImageView)v.findViewById(R.id.rightarrowtwo);
				leftArrow = (ImageView)v.findViewById(R.id.leftarrowtwo);
				posLayout = (RelativeLayout)v.findViewById(R.id.positionTwoLayout);
				break;
			case 2:
				tv = (TextView)v.findViewById(R.id.positionThree);
				top = (ImageView)v.findViewById(R.id.topThree);
				bottom = (ImageView)v.findViewById(R.id.bottomThree);
				left = (ImageView)v.findViewById(R.id.leftThreeText);
				right = (ImageView)v.findViewById(R.id.rightThreeText);
				rightArrow = (ImageView)v.findViewById(R.id.rightarrowthree);
				leftArrow = (ImageView)v.findViewById(R.id.leftarrowthree);
				posLayout = (RelativeLayout)v.findViewById(R.id.positionThreeLayout);
				break;
			default:
				break;
		}
		// Every part is made visible first, since setViewInvisible or an earlier draw of a
		// recycled cell may have hidden any of them.
		if(tv != null) {
			tv.setVisibility(View.VISIBLE);
			top.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
			leftArrow.setVisibility(View.VISIBLE);
			posLayout.setVisibility(View.VISIBLE);
			tv.setText(ei.getName());
			// Color.parseColor throws IllegalArgumentException for a colour string it cannot
			// parse.
			tv.setBackgroundColor(Color.parseColor(ei.getColor()));
			int edgeColor = Color.parseColor(ei.getBorderColor());
			top.setBackgroundColor(edgeColor);
			bottom.setBackgroundColor(edgeColor);
			left.setBackgroundColor(edgeColor);
			right.setBackgroundColor(edgeColor);
			posLayout.setBackgroundColor(edgeColor);
			left.setVisibility(View.VISIBLE);
			/* Place arrows or not */
			if(hasMultipleDays) {
				if(!atEnd) {
					right.setVisibility(View.GONE);
					leftArrow.setVisibility(View.GONE);
					rightArrow.setVisibility(View.GONE);
				} else {
					right.setVisibility(View.VISIBLE);
					rightArrow.setVisibility(View.VISIBLE);
					leftArrow.setVisibility(View.GONE);
				}
			} else {
				right.setVisibility(View.VISIBLE);
				leftArrow.setVisibility(View.GONE);
				rightArrow.setVisibility(View.GONE);
			}
			/* Create the Quick Action List for each item here */
			final MyQuickActionVertical eventList = new MyQuickActionVertical(currentActivity, 1);
			final MyActionItem eventItem = new MyActionItem();
			eventItem.setTitle(ei.getName());
			// Start and end are minutes since midnight in decimal text; a time range is shown only
			// when both are non-empty and the event is not all-day, otherwise "All Day".
			// Integer.parseInt throws NumberFormatException on non-numeric text.
			if(!ei.getStartTime().equals("") && !ei.getEndTime().equals("") && !ei.isAllDay()) {
				String startAPM = "";
				int stime = Integer.parseInt(ei.getStartTime()); 
				// 12*60 = 720 minutes is noon; from then on the suffix is PM.
				if(stime >= 12*60) startAPM = "PM"; else startAPM = "AM";
				String endAPM = "";
				int etime = Integer.parseInt(ei.getEndTime());
				if(etime >= 12*60) endAPM = "PM"; else endAPM = "AM";
				// Pads minutes to two digits, so 5 becomes "05".
				DecimalFormat df = new DecimalFormat("00");
				// 12-hour clock: 810 minutes gives hour 13 and (13 - 1) % 12 + 1 = 1, so "1:30
				// PM"; hour 12 gives 12. For hour 0 Java's remainder makes (-1) % 12 + 1 equal 0,
				// so this branch writes 12 instead: 15 minutes shows "12:15 AM".
				if(((stime/60) -1) % 12 + 1 == 0) {
					if(((etime/60) - 1) % 12 + 1 == 0) {
						eventItem.setTime("12:" + df.format(stime%60) + " " + startAPM + " to " + "12:" + df.format(etime%60) + " " + endAPM);
					} else
						eventItem.setTime("12:" + df.format(stime%60) + " " + startAPM + " to " + (((etime/60) -1) % 12 + 1) + ":" + df.format(etime%60) + " " + endAPM);
				} else {
					if(((etime/60) - 1) % 12 + 1 == 0) {
						eventItem.setTime((((stime/60) -1) % 12 + 1) + ":" + df.format(stime%60) + " " + startAPM + " to " + "12:" + df.format(etime%60) + " " + endAPM);
					} else
						eventItem.setTime((((stime/60) -1) % 12 + 1) + ":" + df.format(stime%60) + " " + startAPM + " to " + (((etime/60) -1) % 12 + 1) + ":" + df.format(etime%60) + " " + endAPM);
				}
			} else
				eventItem.setTime("All Day");
			eventItem.setCalendarName(ei.getCalendarName());
			// The icon label follows whether the event can be edited.
			eventItem.setIcon((ei.canEdit()) ? "Edit" : "View");
			
			eventList.addActionItem(eventItem);
			// Tapping the popup entry opens a read-only dialog, posted to the UI thread, for
			// events that cannot be edited, and hands editable ones to EditEvent.editEvent.
			eventList.setOnActionItemClickListener(new MyQuickActionVertical.OnActionItemClickListener() {
				public void onItemClick(MyQuickActionVertical source, int pos, int actionId) {
					if(!ei.canEdit()) {
						currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								ViewEventDialog.displayEvent(ei, currentActivity);
							}
						});
					}
					else {
                        EditEvent.editEvent(ei, currentActivity);
					}
				}
			});
			
			// Each bind replaces the listener, so the popup belongs to whichever event was last
			// drawn in this slot.
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					eventList.show(arg0);
				}
			});
		}
	}
	
	/**
	 * Draws the continuation of a bar that started in an earlier cell, in its remembered slot. In
	 * the first column (hasBeginDay) the name is repeated after two spaces with the left border
	 * and left arrow; elsewhere the text is a single space and the left edge is hidden so the bar
	 * joins the previous cell. hasMoreDays shows the right border and right arrow; otherwise atEnd
	 * alone decides the right border, shown where the event ends and hidden where it runs on.
	 */
	private synchronized void placeShowingItem(MonthEventItem mei, int place, View v, boolean hasBeginDay, boolean hasMoreDays, boolean atEnd) {
		final EventItem ei = mei.getEvent();
		TextView tv = null;
		ImageView top = null;
		ImageView bottom = null;
		ImageView left = null;
		ImageView right = null;
		ImageView rightArrow = null;
		ImageView leftArrow = null;
		RelativeLayout posLayout = null;
		switch(place) {
			case 0:
				tv = (TextView)v.findViewById(R.id.positionOne);
				top = (ImageView)v.findViewById(R.id.topOne);
				bottom = (ImageView)v.findViewById(R.id.bottomOne);
				left = (ImageView)v.findViewById(R.id.leftOneText);
				right = (ImageView)v.findViewById(R.id.rightOneText);
				rightArrow = (ImageView)v.findViewById(R.id.rightarrowone);
				leftArrow = (ImageView)v.findViewById(R.id.leftarrowone);
				posLayout = (RelativeLayout)v.findViewById(R.id.positionOneLayout);
				break;
			case 1:
				tv = (TextView)v.findViewById(R.id.positionTwo);
				top = (ImageView)v.findViewById(R.id.topTwo);
				bottom = (ImageView)v.findViewById(R.id.bottomTwo);
				left = (ImageView)v.findViewById(R.id.leftTwoText);
				right = (ImageView)v.findViewById(R.id.rightTwoText);
				rightArrow = (ImageView)v.findViewById(R.id.rightarrowtwo);
				leftArrow = (ImageView)v.findViewById(R.id.leftarrowtwo);
				posLayout = (RelativeLayout)v.findViewById(R.id.positionTwoLayout);
				break;
			case 2:
				tv = (TextView)v.findViewById(R.id.positionThree);
				top = (ImageView)v.findViewById(R.id.topThree);
				bottom = (ImageView)v.findViewById(R.id.bottomThree);
				left = (ImageView)v.findViewById(R.id.leftThreeText);
				right = (ImageView)v.findViewById(R.id.rightThreeText);
				rightArrow = (ImageView)v.findViewById(R.id.rightarrowthree);
				leftArrow = (ImageView)v.findViewById(R.id.leftarrowthree);
				posLayout = (RelativeLayout)v.findViewById(R.id.positionThreeLayout);
				break;
			default:
				break;
		}
		// As in placeItem, every part is made visible before edges are chosen, undoing any earlier
		// hiding on a recycled cell.
		if(tv != null) {
			tv.setVisibility(View.VISIBLE);
			top.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
			leftArrow.setVisibility(View.VISIBLE);
			posLayout.setVisibility(View.VISIBLE);
			tv.setBackgroundColor(Color.parseColor(ei.getColor()));
			int edgeColor = Color.parseColor(ei.getBorderColor());
			top.setBackgroundColor(edgeColor);
			bottom.setBackgroundColor(edgeColor);
			left.setBackgroundColor(edgeColor);
			right.setBackgroundColor(edgeColor);
			posLayout.setBackgroundColor(edgeColor);
			
			if(hasBeginDay) {
				tv.setText("  " + ei.getName());
				leftArrow.setVisibility(View.VISIBLE);
				left.setVisibility(View.VISIBLE);
			}
			else{
				left.setVisibility(View.GONE);
				tv.setText(" ");
				leftArrow.setVisibility(View.GONE);
			}
			if(hasMoreDays) {
				right.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			}
			else {
				if(atEnd)
					right.setVisibility(View.VISIBLE);
				else
					right.setVisibility(View.GONE);
				rightArrow.setVisibility(View.GONE);
			}
			/* Create the Quick Action List for each item here */
			final MyQuickActionVertical eventList = new MyQuickActionVertical(currentActivity, 1);
			final MyActionItem eventItem = new MyActionItem();
			eventItem.setTitle(ei.getName());
			// Same 12-hour formatting as placeItem: 540 to 1020 minutes gives "9:00 AM to 5:00
			// PM".
			if(!ei.getStartTime().equals("") && !ei.getEndTime().equals("") && !ei.isAllDay()) {
				String startAPM = "";
				int stime = Integer.parseInt(ei.getStartTime()); 
				if(stime >= 12*60) startAPM = "PM"; else startAPM = "AM";
				String endAPM = "";
				int etime = Integer.parseInt(ei.getEndTime());
				if(etime >= 12*60) endAPM = "PM"; else endAPM = "AM";
				DecimalFormat df = new DecimalFormat("00");
				if(((stime/60) - 1) % 12 + 1 == 0) {
					if(((etime/60) - 1) % 12 + 1 == 0) {
						eventItem.setTime("12:" + df.format(stime%60) + " " + startAPM + " to " + "12:" + df.format(etime%60) + " " + endAPM);
					} else
						eventItem.setTime("12:" + df.format(stime%60) + " " + startAPM + " to " + (((etime/60) - 1) % 12 + 1) + ":" + df.format(etime%60) + " " + endAPM);
				} else {
					if(((etime/60) - 1) % 12 + 1 == 0) {
						eventItem.setTime((((stime/60) - 1) % 12 + 1) + ":" + df.format(stime%60) + " " + startAPM + " to " + "12:" + df.format(etime%60) + " " + endAPM);
					} else
						eventItem.setTime((((stime/60) - 1) % 12 + 1) + ":" + df.format(stime%60) + " " + startAPM + " to " + (((etime/60) - 1) % 12 + 1) + ":" + df.format(etime%60) + " " + endAPM);
				}
			} else
				eventItem.setTime("All Day");
			eventItem.setCalendarName(ei.getCalendarName());
			eventItem.setIcon((ei.canEdit()) ? "Edit" : "View");
			
			eventList.addActionItem(eventItem);
			// Same dispatch as placeItem: read-only events open the view dialog, editable ones
			// open the editor.
			eventList.setOnActionItemClickListener(new MyQuickActionVertical.OnActionItemClickListener() {
				public void onItemClick(MyQuickActionVertical source, int pos, int actionId) {
					Intent callEvent = new Intent(currentActivity, EditEvent.class);
					if(!ei.canEdit()) {
						currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								ViewEventDialog.displayEvent(ei, currentActivity);
							}
						});
					}
					else {
                        EditEvent.editEvent(ei, currentActivity);
					}
				}
			});
			
			// Tapping the bar opens the single-entry popup anchored to the tapped view.
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					eventList.show(arg0);
				}
			});
		}
	}
	
	/**
	 * Blanks one slot (0 to 2; other values do nothing). INVISIBLE rather than GONE keeps the
	 * slot's space in the layout, and the text is replaced with a space so no old name remains.
	 */
	private synchronized void setViewInvisible(int place, View v) {
		TextView tv = null;
		RelativeLayout eventLayout = null;
		ImageView top = null;
		ImageView bottom = null;
		ImageView left = null;
		ImageView right = null;
		ImageView rightArrow = null;
		ImageView leftArrow = null;
		switch(place) {
			case 0:
				tv = (TextView)v.findViewById(R.id.positionOne);
				top = (ImageView)v.findViewById(R.id.topOne);
				bottom = (ImageView)v.findViewById(R.id.bottomOne);
				left = (ImageView)v.findViewById(R.id.leftOneText);
				right = (ImageView)v.findViewById(R.id.rightOneText);
				rightArrow = (ImageView)v.findViewById(R.id.rightarrowone);
				leftArrow = (ImageView)v.findViewById(R.id.leftarrowone);
				eventLayout = (RelativeLayout)v.findViewById(R.id.positionOneLayout);
				break;
			case 1:
				tv = (TextView)v.findViewById(R.id.positionTwo);
				top = (ImageView)v.findViewById(R.id.topTwo);
				bottom = (ImageView)v.findViewById(R.id.bottomTwo);
				left = (ImageView)v.findViewById(R.id.leftTwoText);
				right = (ImageView)v.findViewById(R.id.rightTwoText);
				rightArrow = (ImageView)v.findViewById(R.id.rightarrowtwo);
				leftArrow = (ImageView)v.findViewById(R.id.leftarrowtwo);
				eventLayout = (RelativeLayout)v.findViewById(R.id.positionTwoLayout);
				break;
			case 2:
				tv = (TextView)v.findViewById(R.id.positionThree);
				top = (ImageView)v.findViewById(R.id.topThree);
				bottom = (ImageView)v.findViewById(R.id.bottomThree);
				left = (ImageView)v.findViewById(R.id.leftThreeText);
				right = (ImageView)v.findViewById(R.id.rightThreeText);
				rightArrow = (ImageView)v.findViewById(R.id.rightarrowthree);
				leftArrow = (ImageView)v.findViewById(R.id.leftarrowthree);
				eventLayout = (RelativeLayout)v.findViewById(R.id.positionThreeLayout);
				break;
			default:
				break;
		}
		if(tv != null) {
			tv.setText(" ");
			tv.setVisibility(View.INVISIBLE);
			top.setVisibility(View.INVISIBLE);
			bottom.setVisibility(View.INVISIBLE);
			left.setVisibility(View.INVISIBLE);
			right.setVisibility(View.INVISIBLE);
			rightArrow.setVisibility(View.INVISIBLE);
			leftArrow.setVisibility(View.INVISIBLE);
			eventLayout.setVisibility(View.INVISIBLE);
		}
	}

}
