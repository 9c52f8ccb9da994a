/*
 * Supplies the cells of a month grid on a tablet, one cell per grid position, with up to five
 * event bars in each day cell. Positions before `offset` show the closing days of the previous
 * month in grey with every slot hidden. Positions from `offset` on show day numbers, and `getView`
 * walks that day's `MonthEventItem` list. Entries already placed on an earlier cell continue as
 * bars through `placeShowingItem` in the same slot, and free slots take entries not yet shown
 * through `placeItem`. Placing an entry marks it showing and stores its slot and first cell, so
 * what a cell draws depends on which cells were drawn before it.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MonthGridViewAdapterTablet extends BaseAdapter {
	/**
	 * Set from the size of the list given to the constructor; `myNotifyDataSetChanged` replaces
	 * the list but leaves this count as it was.
	 */
	private int numberOfDays;
	/**
	 * Number of leading grid cells before day 1 of the month; day d sits at position `offset + d -
	 * 1`.
	 */
	private int offset; // startDay
	/**
	 * Used as the previous month's final day number, counted back from. With a value of 31 and
	 * `offset` 3, positions 0, 1 and 2 show 29, 30 and 31.
	 */
	private int firstOfPrevious; // last day of previous month
	private final int currentMonth;
	private final int currentYear;
	/**
	 * 1-based day number of the selected day, compared with `position - offset + 1` to pick the
	 * highlighted background.
	 */
	private int currentDay;

	private Activity currentActivity;
	/**
	 * One list per day of the month, where index 0 is day 1. A null inner list makes `getView`
	 * skip that day's event slots.
	 */
	private ArrayList<ArrayList<MonthEventItem>> events;

	public MonthGridViewAdapterTablet(Activity a,
			ArrayList<ArrayList<MonthEventItem>> eventOrBlank, int start,
			int lastDay, int month, int year, int day) {
		currentActivity = a;
		events = eventOrBlank;
		numberOfDays = events.size();
		offset = start;
		firstOfPrevious = lastDay;
		currentMonth = month;
		currentYear = year;
		currentDay = day;
	}

	@Override
	public int getCount() {
		// Leading cells plus month days, with no cells after the last day. For example, an offset
		// of 3 and 30 days gives 33 cells.
		return numberOfDays + offset;
	}

	@Override
	public Object getItem(int position) {
		// Leading cells have no item; other positions map to the list for day `position - offset +
		// 1`.
		return position < offset ? null : events.get(position - offset);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setSelectedDay(int day)
	{
		// Redraws only when the selection really changes, so setting the same day again costs
		// nothing.
		if(day != currentDay)
		{
			currentDay = day;
			notifyDataSetChanged();
		}
	}
	
	// replaces the per-day event lists and redraws the grid
	public void myNotifyDataSetChanged(ArrayList<ArrayList<MonthEventItem>> newEvents)
	{
		// `getCount` still uses `numberOfDays` from the constructor, so the new list is expected
		// to cover the same number of days.
		events = newEvents;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps whatever text, colours and visibility an earlier position gave it,
		// so each branch below resets what it uses.
		View view = convertView;
		if (view == null)
			view = currentActivity.getLayoutInflater().inflate(
					R.layout.month_view_day_tablet, null);
		// Leading cell belonging to the previous month.
		if (position < offset) {
			((TextView) view.findViewById(R.id.date)).setText("" + (firstOfPrevious - (offset - position) + 1));
			((TextView) view.findViewById(R.id.date)).setTextColor(Color.parseColor("#a7a9ac"));
			view.setBackgroundDrawable(currentActivity.getResources().getDrawable(
					R.drawable.phone_month_strokes));
			((TextView) view.findViewById(R.id.moreEvents)).setVisibility(View.INVISIBLE);
			// Hides all five slots, because a recycled view may still hold bars from a day cell.
			for (int i = 0; i < 5; i++)
				setViewInvisible(i, view);
		} else {
			((TextView) view.findViewById(R.id.date)).setText("" + (position
					- offset + 1));
			((TextView) view.findViewById(R.id.date)).setTextColor(Color.parseColor("#000000"));
			// The selected day gets the highlighted stroke background; every other day gets the
			// plain one.
			if (position - offset + 1 == currentDay)
				view.setBackgroundDrawable(currentActivity.getResources().getDrawable(
						R.drawable.phone_month_strokes_selected));
			else
				view.setBackgroundDrawable(currentActivity.getResources().getDrawable(
						R.drawable.phone_month_strokes));
			ArrayList<MonthEventItem> eventList = events
					.get(position - offset);

			// A null list leaves the slots and the more-events label as they are in the view.
			if (eventList != null) {
				// Tracks which of the five slots were already claimed by entries placed on this or
				// an earlier cell.
				boolean[] filledPositions = { false, false, false, false, false };
				for (int i = 0; i < eventList.size(); i++) {
					MonthEventItem entry = eventList.get(i);
					// The entry was first placed on another cell, so here it is drawn as a
					// continuation of that bar in the slot it already owns.
					if (entry.isShowing()
							&& entry.getFirstPosition() != position) // showing
																		// arrow
					{
						// `endDay` is asked with this cell's day number. Its answer decides
						// whether the bar closes on its right side here.
						boolean finalDay = entry.endDay(currentMonth,
								currentYear, position - offset + 1);
						// `begin` is true in the first column (positions 0, 7, 14 and so on), so
						// the name is repeated at the start of each row. `last` is true in the
						// last column (positions 6, 13 and so on) or in the final cell while the
						// event goes on, so a right arrow is shown.
						placeShowingItem(
								entry,
								entry.getPosition(),
								view,
								(position + 1) % 7 == 1,
								((position + 1) % 7 == 0 || position == getCount() - 1)
										&& !finalDay, finalDay);
						filledPositions[entry.getPosition()] = true;
					} else if (entry.isShowing()
							&& entry.getFirstPosition() == position) {
						// Multi-day is judged by `getNumDays() > 1`. The right edge is the last
						// column. The left arrow shows only on day 1's cell (`position == offset`)
						// for an event that `startBeforeMonth` reports as starting earlier.
						placeItem(
								entry,
								entry.getPosition(),
								view,
								entry.getNumDays() > 1,
								(position + 1) % 7 == 0,
								entry.startBeforeMonth(currentMonth)
										&& position == offset);
						filledPositions[entry.getPosition()] = true;
					}
				}
				// `tempcount` is not reset between slots, so the scan moves forward through the
				// list and each unplaced entry is offered to at most one free slot.
				int tempcount = 0;
				for (int i = 0; i < 5; i++) {
					if (filledPositions[i] == false) {
						// Skips entries already showing, including the ones this loop has just
						// placed, since they were marked showing.
						while (tempcount < eventList.size()
								&& eventList.get(tempcount).isShowing())
							tempcount++;
						// If no unplaced entry is left, the slot is hidden.
						if (tempcount < eventList.size()) {
							MonthEventItem fillIn = eventList.get(tempcount);
							// Here the open right side is chosen by `getNumDays() >= 1` together
							// with `endDay` being false for this day, rather than by the day count
							// alone as above.
							placeItem(
									fillIn,
									i,
									view,
									fillIn.getNumDays() >= 1
											&& !fillIn.endDay(currentMonth,
													currentYear, position - offset+1),
									(position + 1) % 7 == 0,
									fillIn.startBeforeMonth(currentMonth)
											&& position == offset);
							fillIn.setIsShowing(true);
							fillIn.setPosition(i);
							fillIn.setFirstPosition(position);
						} else
							setViewInvisible(i, view);
					}
				}
				// The count beyond five counts every entry in the list, whether or not it was
				// drawn. For example, seven entries give "2 more".
				if (eventList.size() > 5) {
					((TextView) view.findViewById(R.id.moreEvents))
							.setText((eventList.size() - 5) + " more");
					((TextView) view.findViewById(R.id.moreEvents)).setVisibility(View.VISIBLE);
				} else
					((TextView) view.findViewById(R.id.moreEvents)).setVisibility(View.INVISIBLE);
			}

		}
		return view;
	}

	/**
	 * Draws a bar with the event's name into slot `place` (0 to 4) of a day cell and attaches the
	 * tap popup. Any other slot value finds no views and does nothing.
	 */
	private void placeItem(MonthEventItem mei, int place, View view,
			boolean multidayB, boolean rightEdge, boolean leftArrowb) {
		EventItem event = mei.getEvent();
		TextView text = null;
		ImageView top = null;
		ImageView bottom = null;
		ImageView left = null;
		ImageView right = null;
		ImageView rightArrow = null;
		ImageView leftArrow = null;
		RelativeLayout layout = null;
		// Each slot has its own set of views: the name text, four border strips, two arrows and a
		// wrapping layout.
		switch (place) {
		case 0:
			text = ((TextView) view.findViewById(R.id.positionOne));
			top = ((ImageView) view.findViewById(R.id.topOne));
			bottom = ((ImageView) view.findViewById(R.id.bottomOne));
			left = ((ImageView) view.findViewById(R.id.leftOneText));
			right = ((ImageView) view.findViewById(R.id.rightOneText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowone));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowone));
			layout = ((RelativeLayout) view.findViewById(R.id.positionOneLayout));
			break;
		case 1:
			text = ((TextView) view.findViewById(R.id.positionTwo));
			top = ((ImageView) view.findViewById(R.id.topTwo));
			bottom = ((ImageView) view.findViewById(R.id.bottomTwo));
			left = ((ImageView) view.findViewById(R.id.leftTwoText));
			right = ((ImageView) view.findViewById(R.id.rightTwoText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowtwo));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowtwo));
			layout = ((RelativeLayout) view.findViewById(R.id.positionTwoLayout));
			break;
		case 2:
			text = ((TextView) view.findViewById(R.id.positionThree));
			top = ((ImageView) view.findViewById(R.id.topThree));
			bottom = ((ImageView) view.findViewById(R.id.bottomThree));
			left = ((ImageView) view.findViewById(R.id.leftThreeText));
			right = ((ImageView) view.findViewById(R.id.rightThreeText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowthree));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowthree));
			layout = ((RelativeLayout) view.findViewById(R.id.positionThreeLayout));
			break;
		case 3:
			text = ((TextView) view.findViewById(R.id.positionFour));
			top = ((ImageView) view.findViewById(R.id.topFour));
			bottom = ((ImageView) view.findViewById(R.id.bottomFour));
			left = ((ImageView) view.findViewById(R.id.leftFourText));
			right = ((ImageView) view.findViewById(R.id.rightFourText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowfour));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowfour));
			layout = ((RelativeLayout) view.findViewById(R.id.positionFourLayout));
			break;
		case 4:
			text = ((TextView) view.findViewById(R.id.positionFive));
			top = ((ImageView) view.findViewById(R.id.topFive));
			bottom = ((ImageView) view.findViewById(R.id.bottomFive));
			left = ((ImageView) view.findViewById(R.id.leftFiveText));
			right = ((ImageView) view.findViewById(R.id.rightFiveText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowfive));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowfive));
			layout = ((RelativeLayout) view.findViewById(R.id.positionFiveLayout));
			break;
		}
		// Only true when `place` matched one of the five cases.
		if (text != null) {
			// Everything is made visible first so parts hidden by an earlier use of a recycled
			// view come back. The flags below then hide what this bar does not need.
			text.setVisibility(View.VISIBLE);
			top.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
			leftArrow.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);

			text.setText(event.getName());
			// `Color.parseColor` throws `IllegalArgumentException` for a colour string it cannot
			// parse, and this stops the whole cell from drawing.
			text.setBackgroundColor(Color.parseColor(event.getColor()));
			int borderColor = Color.parseColor(event.getBorderColor());
			top.setBackgroundColor(borderColor);
			bottom.setBackgroundColor(borderColor);
			left.setBackgroundColor(borderColor);
			right.setBackgroundColor(borderColor);
			layout.setBackgroundColor(borderColor);
			left.setVisibility(View.VISIBLE);
			// A single-day bar is closed on both sides and shows no arrows.
			if (!multidayB) {
				right.setVisibility(View.VISIBLE);
				leftArrow.setVisibility(View.GONE);
				rightArrow.setVisibility(View.GONE);
			} else {
				// A multi-day bar that is not in the last column drops its right border so it runs
				// into the next cell. In the last column it is closed and shows a right arrow,
				// because it carries on in the next row.
				if (!rightEdge) {
					right.setVisibility(View.GONE);
					rightArrow.setVisibility(View.GONE);
				} else {
					right.setVisibility(View.VISIBLE);
					rightArrow.setVisibility(View.VISIBLE);
				}
				if (leftArrowb)
					leftArrow.setVisibility(View.VISIBLE);
				else {
					leftArrow.setVisibility(View.GONE);
				}
			}
			// Popup that lists this one event and opens when the bar is tapped.
			final MyQuickActionVertical eventList = new MyQuickActionVertical(
					currentActivity, 1);
			MyActionItem item1 = new MyActionItem();
			item1.setTitle(event.getName());

			if (event.isAllDay()) {
				item1.setTime("All Day");
			} else {
				String AMPM1;
				String AMPM2;
				// Start and end are read as minutes since midnight, and a non-numeric string
				// throws `NumberFormatException`. 720 minutes is 12:00, where PM begins.
				int start = Integer.parseInt(event.getStartTime());
				if (start >= 720) {
					AMPM1 = "PM";
				} else {
					AMPM1 = "AM";
				}
				int end = Integer.parseInt(event.getEndTime());
				if (end >= 720) {
					AMPM2 = "PM";
				} else {
					AMPM2 = "AM";
				}
				// Pads minutes to two digits, so 5 becomes "05".
				DecimalFormat numberFormat = new DecimalFormat("00");
				// `(m / 60 - 1) % 12 + 1` turns the hour into 12-hour form. 780 (13:00) gives 1
				// and 720 gives 12. Hour 0 gives `(-1 % 12) + 1 = 0` in Java, so that case is
				// written as "12" instead.
				if ((start / 60 - 1) % 12 + 1 == 0) {
					if((end / 60 - 1) % 12 + 1 == 0) {
						item1.setTime("12:" + numberFormat.format(start % 60)
								+ " " + AMPM1 + " to 12:"
								+ numberFormat.format(end % 60) + " " + AMPM2);
					}
					else{
						item1.setTime("12:" + numberFormat.format(start % 60)
								+ " " + AMPM1 + " to " + ((end / 60 - 1) % 12 + 1)
								+ ":" + numberFormat.format(end % 60) + " " + AMPM2);
					}
				}
			
				else{
					if((end / 60 - 1) % 12 + 1 == 0) {
						item1.setTime( ((start / 60 - 1) % 12 + 1) + ":" + numberFormat.format(start % 60)
								+ " " + AMPM1 + " to 12:" + numberFormat.format(end % 60) + " " + AMPM2);
					} else {
						// For example, start 540 and end 630 give "9:00 AM to 10:30 AM".
						item1.setTime(((start / 60 - 1) % 12 + 1) + ":"
								+ numberFormat.format(start % 60) + " " + AMPM1 + " to "
								+ ((end / 60 - 1) % 12 + 1) + ":"
								+ numberFormat.format(end % 60)
								+ " " + AMPM2);
					}
				}
			}
			item1.setCalendarName(event.getCalendarName());
			// The icon tag follows the same `canEdit()` test that the click handler uses to choose
			// between viewing and editing.
			item1.setIcon((event.canEdit() ? "Edit" : "View"));
			eventList.addActionItem(item1);
			// A read-only event opens the view dialog, posted to the UI thread through
			// `runOnUiThread`. An editable event goes straight to `EditEvent.editEvent`.
			eventList
			.setOnActionItemClickListener(new MyQuickActionVertical.OnActionItemClickListener() {
				@Override
				public void onItemClick(MyQuickActionVertical source, int pos,
						int actionId) {
					if (!event.canEdit()) {
						currentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ViewEventDialog.displayEvent(event,
										currentActivity);
							}

						});
					} else {
						EditEvent.editEvent(event, currentActivity);
					}
				}
			});
			// Each call sets a new listener and popup, so a recycled slot only opens the popup for
			// the event drawn last.
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					eventList.show(v);
				}
			});
		}
	}

	/**
	 * Draws the continuation of a multi-day bar in a later day cell. `begin` marks the first
	 * column of a row, `last` marks a row end or the final cell while the event goes on, and
	 * `ends` marks the event's last day.
	 */
	private void placeShowingItem(MonthEventItem mei, int place, View view,
			boolean begin, boolean last, boolean ends) {
		EventItem event = mei.getEvent();
		TextView text = null;
		ImageView top = null;
		ImageView bottom = null;
		ImageView left = null;
		ImageView right = null;
		ImageView rightArrow = null;
		ImageView leftArrow = null;
		RelativeLayout layout = null;
		switch (place) {
		case 0:
			text = ((TextView) view.findViewById(R.id.positionOne));
			top = ((ImageView) view.findViewById(R.id.topOne));
			bottom = ((ImageView) view.findViewById(R.id.bottomOne));
			left = ((ImageView) view.findViewById(R.id.leftOneText));
			right = ((ImageView) view.findViewById(R.id.rightOneText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowone));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowone));
			layout = ((RelativeLayout) view.findViewById(R.id.positionOneLayout));
			break;
		case 1:
			text = ((TextView) view.findViewById(R.id.positionTwo));
			top = ((ImageView) view.findViewById(R.id.topTwo));
			bottom = ((ImageView) view.findViewById(R.id.bottomTwo));
			left = ((ImageView) view.findViewById(R.id.leftTwoText));
			right = ((ImageView) view.findViewById(R.id.rightTwoText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowtwo));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowtwo));
			layout = ((RelativeLayout) view.findViewById(R.id.positionTwoLayout));
			break;
		case 2:
			text = ((TextView) view.findViewById(R.id.positionThree));
			top = ((ImageView) view.findViewById(R.id.topThree));
			bottom = ((ImageView) view.findViewById(R.id.bottomThree));
			left = ((ImageView) view.findViewById(R.id.leftThreeText));
			right = ((ImageView) view.findViewById(R.id.rightThreeText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowthree));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowthree));
			layout = ((RelativeLayout) view.findViewById(R.id.positionThreeLayout));
			break;
		case 3:
			text = ((TextView) view.findViewById(R.id.positionFour));
			top = ((ImageView) view.findViewById(R.id.topFour));
			bottom = ((ImageView) view.findViewById(R.id.bottomFour));
			left = ((ImageView) view.findViewById(R.id.leftFourText));
			right = ((ImageView) view.findViewById(R.id.rightFourText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowfour));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowfour));
			layout = ((RelativeLayout) view.findViewById(R.id.positionFourLayout));
			break;
		case 4:
			text = ((TextView) view.findViewById(R.id.positionFive));
			top = ((ImageView) view.findViewById(R.id.topFive));
			bottom = ((ImageView) view.findViewById(R.id.bottomFive));
			left = ((ImageView) view.findViewById(R.id.leftFiveText));
			right = ((ImageView) view.findViewById(R.id.rightFiveText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowfive));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowfive));
			layout = ((RelativeLayout) view.findViewById(R.id.positionFiveLayout));
			break;
		}
		// Only true when `place` matched one of the five cases.
		if (text != null) {
			// All parts are made visible first so nothing hidden by an earlier use of a recycled
			// view stays hidden. The flags then hide the edges that should join up.
			text.setVisibility(View.VISIBLE);
			top.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
			leftArrow.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);

			// Only the fill colour is set here; the text depends on `begin` below.
			text.setBackgroundColor(Color.parseColor(event.getColor()));

			int borderColor = Color.parseColor(event.getBorderColor());
			top.setBackgroundColor(borderColor);
			bottom.setBackgroundColor(borderColor);
			left.setBackgroundColor(borderColor);
			right.setBackgroundColor(borderColor);
			layout.setBackgroundColor(borderColor);

			// At the start of a row the bar shows its name again, with two spaces before it, and a
			// closed left side with an arrow. Elsewhere the text is blank and the left border is
			// gone, so the bar seems to carry on from the cell before.
			if (begin) {
				text.setText("  " + event.getName());
				leftArrow.setVisibility(View.VISIBLE);
				left.setVisibility(View.VISIBLE);
			} else {
				left.setVisibility(View.GONE);
				text.setText(" ");
				leftArrow.setVisibility(View.GONE);
			}
			// At a row end, or in the final cell, the bar closes with a right arrow. Otherwise the
			// right border shows only on the event's last day, and is gone so the bar runs on into
			// the next cell.
			if (last) {
				right.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			} else {
				if (ends) {
					right.setVisibility(View.VISIBLE);
				} else
					right.setVisibility(View.GONE);
				rightArrow.setVisibility(View.GONE);
			}
			// Builds the same one-item popup as `placeItem`, with the same time text and the same
			// tap routing.
			final MyQuickActionVertical eventList = new MyQuickActionVertical(
					currentActivity, 1);
			MyActionItem item1 = new MyActionItem();
			item1.setTitle(event.getName());
			if (event.isAllDay()) {
				item1.setTime("All Day");
			} else {
				String AMPM1;
				String AMPM2;
				int start = Integer.parseInt(event.getStartTime());
				if (start >= 720) {
					AMPM1 = "PM";
				} else {
					AMPM1 = "AM";
				}
				int end = Integer.parseInt(event.getEndTime());
				
				if (end >= 720) {
					AMPM2 = "PM";
				} else {
					AMPM2 = "AM";
				}
				DecimalFormat numberFormat = new DecimalFormat("00");
				// The same 12-hour conversion as in `placeItem`, where hour 0 gives 0 and is shown
				// as "12".
				if ((start / 60 - 1) % 12 + 1 == 0) {
					if((end / 60 - 1) % 12 + 1 == 0) {
						item1.setTime("12:" + numberFormat.format(start % 60)
								+ " " + AMPM1 + " to 12:"
								+ numberFormat.format(end % 60) + " " + AMPM2);
					}
					else {
						item1.setTime("12:" + numberFormat.format(start % 60)
								+ " " + AMPM1 + " to " + ((end / 60 - 1) % 12 + 1)
								+ ":" + numberFormat.format(end % 60) + " " + AMPM2);
					}
				}
				else {
					if ((end / 60 - 1) % 12 + 1 == 0) {
						item1.setTime(((start / 60 - 1) % 12 + 1) + ":" + numberFormat.format(start % 60)
								+ " " + AMPM1 + " to 12:" + numberFormat.format(end % 60) + " " + AMPM2);
					} else {
						item1.setTime(((start / 60 - 1) % 12 + 1) + ":"
								+ numberFormat.format(start % 60) + " " + AMPM1 + " to "
								+ ((end / 60 - 1) % 12 + 1) + ":"
								+ numberFormat.format(end % 60) + " " + AMPM2);
					}
				}
			}
			item1.setCalendarName(event.getCalendarName());
			item1.setIcon((event.canEdit() ? "Edit" : "View"));
			eventList.addActionItem(item1);

			eventList
					.setOnActionItemClickListener(new MyQuickActionVertical.OnActionItemClickListener() {
						@Override
						public void onItemClick(MyQuickActionVertical source,
								int pos, int actionId) {
							Intent planner = new Intent(currentActivity,
									EditEvent.class);
							if (!event.canEdit()) {
								currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ViewEventDialog.displayEvent(event,
												currentActivity);
									}
								});
							} else {
								EditEvent.editEvent(event, currentActivity);
							}
						}
					});
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					eventList.show(v);
				}
			});
		}
	}

	/**
	 * Blanks slot `place` (0 to 4), and any other value does nothing. It is used for leading cells
	 * and for free slots with nothing to fill them.
	 */
	private void setViewInvisible(int place, View view) {
		TextView text = null;
		RelativeLayout layout = null;
		ImageView top = null;
		ImageView bottom = null;
		ImageView left = null;
		ImageView right = null;
		ImageView rightArrow = null;
		ImageView leftArrow = null;
		switch (place) {
		case 0:
			text = ((TextView) view.findViewById(R.id.positionOne));
			top = ((ImageView) view.findViewById(R.id.topOne));
			bottom = ((ImageView) view.findViewById(R.id.bottomOne));
			left = ((ImageView) view.findViewById(R.id.leftOneText));
			right = ((ImageView) view.findViewById(R.id.rightOneText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowone));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowone));
			layout = ((RelativeLayout) view.findViewById(R.id.positionOneLayout));
			break;
		case 1:
			text = ((TextView) view.findViewById(R.id.positionTwo));
			top = ((ImageView) view.findViewById(R.id.topTwo));
			bottom = ((ImageView) view.findViewById(R.id.bottomTwo));
			left = ((ImageView) view.findViewById(R.id.leftTwoText));
			right = ((ImageView) view.findViewById(R.id.rightTwoText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowtwo));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowtwo));
			layout = ((RelativeLayout) view.findViewById(R.id.positionTwoLayout));
			break;
		case 2:
			text = ((TextView) view.findViewById(R.id.positionThree));
			top = ((ImageView) view.findViewById(R.id.topThree));
			bottom = ((ImageView) view.findViewById(R.id.bottomThree));
			left = ((ImageView) view.findViewById(R.id.leftThreeText));
			right = ((ImageView) view.findViewById(R.id.rightThreeText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowthree));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowthree));
			layout = ((RelativeLayout) view.findViewById(R.id.positionThreeLayout));
			break;
		case 3:
			text = ((TextView) view.findViewById(R.id.positionFour));
			top = ((ImageView) view.findViewById(R.id.topFour));
			bottom = ((ImageView) view.findViewById(R.id.bottomFour));
			left = ((ImageView) view.findViewById(R.id.leftFourText));
			right = ((ImageView) view.findViewById(R.id.rightFourText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowfour));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowfour));
			layout = ((RelativeLayout) view.findViewById(R.id.positionFourLayout));
			break;
		case 4:
			text = ((TextView) view.findViewById(R.id.positionFive));
			top = ((ImageView) view.findViewById(R.id.topFive));
			bottom = ((ImageView) view.findViewById(R.id.bottomFive));
			left = ((ImageView) view.findViewById(R.id.leftFiveText));
			right = ((ImageView) view.findViewById(R.id.rightFiveText));
			rightArrow = ((ImageView) view.findViewById(R.id.rightarrowfive));
			leftArrow = ((ImageView) view.findViewById(R.id.leftarrowfive));
			layout = ((RelativeLayout) view.findViewById(R.id.positionFiveLayout));
			break;
		}
		if (text != null) {
			text.setText(" ");
			// `INVISIBLE` rather than `GONE` keeps the slot's space, so bars in the slots below
			// stay in line with the same slots in the next cells.
			text.setVisibility(View.INVISIBLE);
			top.setVisibility(View.INVISIBLE);
			bottom.setVisibility(View.INVISIBLE);
			left.setVisibility(View.INVISIBLE);
			right.setVisibility(View.INVISIBLE);
			rightArrow.setVisibility(View.INVISIBLE);
			leftArrow.setVisibility(View.INVISIBLE);
			layout.setVisibility(View.INVISIBLE);
		}
	}

}
