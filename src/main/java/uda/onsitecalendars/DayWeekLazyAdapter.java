/*
 * Supplies the 48 half-hour cells of a one-day calendar grid to an Android adapter view, taking
 * each cell's events from the list of lists passed in. getView picks one of three layouts for each
 * cell: an empty slot, a single event drawn in its calendar colours with borders, or a bold "N
 * Events" summary cell. Each event cell gets a popup listing its events' names, 12-hour time
 * ranges and calendars. Tapping an entry opens the view dialog or the edit screen, depending on
 * canEdit. The single-event layout reads and updates state kept on each WeekEventItem (showing
 * flag, first position, broken mark), so that state carries from one rendered cell to the next.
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
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class DayWeekLazyAdapter extends BaseAdapter {

    /**
     * Colour int for empty slots, parsed once here; Color.parseColor throws
     * IllegalArgumentException in the constructor if backgroundColorIn is not a colour string it
     * accepts.
     */
    private int backgroundColor;
    /**
     * One inner list per half-hour slot, indexed by adapter position; getView reads position and
     * position + 1, so the outer list needs an entry for each of the 48 positions.
     */
    private ArrayList<ArrayList<WeekEventItem>> events;
    private Activity currentActivity;
    private helper helperMethods;
    private LayoutInflater li;
    /**
     * Two-digit pattern, so a minute value such as 5 prints as "05" in the popup times.
     */
    private DecimalFormat nf;
    private SharedPreferences settings;

    public DayWeekLazyAdapter(Activity activity, ArrayList<ArrayList<WeekEventItem>> weekEvents, String backgroundColorIn) {
        currentActivity = activity;
        events = weekEvents;
        li = currentActivity.getLayoutInflater();
        settings = currentActivity.getSharedPreferences("DefaultSettings", 0);
        helperMethods = new helper(activity);
        nf = new DecimalFormat("00");
        backgroundColor = Color.parseColor(backgroundColorIn);
    }

    /**
     * Fixed at 48 half-hour slots for the day, whatever events.size() is.
     */
    public int getCount() {
        return 48;
    }

    /**
     * Returns the slot's whole event list, not a single event.
     */
    public Object getItem(int position) {
        return events.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each branch below sets all four border visibilities and the click
        // listener itself rather than relying on the inflated defaults.
        View v = convertView;
        if (v == null) {
            v = li.inflate(R.layout.bordered_text_view, null);
        }

        try {
            TextView tv = (TextView) v.findViewById(R.id.text);
            ImageView top = (ImageView) v.findViewById(R.id.top);
            ImageView bottom = (ImageView) v.findViewById(R.id.bottom);
            ImageView left = (ImageView) v.findViewById(R.id.left);
            ImageView right = (ImageView) v.findViewById(R.id.right);

            final ArrayList<WeekEventItem> eventsThisHour = events.get(position);

            // Two or more events share this slot, so they are summarised in one cell and their
            // details move into a popup.
            if (eventsThisHour.size() > 1) {
                final MyQuickActionVertical eventList = new MyQuickActionVertical(currentActivity, 1);
                for (int h = 0; h < eventsThisHour.size(); h++) {
                    MyActionItem actionItem = new MyActionItem();
                    // Each overlapping event is marked broken at this position; the single-event
                    // branch calls setIsBroken(false, ...) when it first shows an event.
                    eventsThisHour.get(h).setIsBroken(true, position);

                    final EventItem ei = eventsThisHour.get(h).getEvent();
                    actionItem.setTitle(ei.getName());


                    //AM PM Stuff

                    int startMinutes = Integer.parseInt(ei.getStartTime());
                    String startAMPM;
                    // Times are minutes since midnight, and 720 (12:00) or above is PM;
                    // getStartTime turns an empty value into "0" so parseInt does not fail on it.
                    if (startMinutes >= 720) {
                        startAMPM = "PM";
                    } else {
                        startAMPM = "AM";
                    }

                    int endMinutes = Integer.parseInt(ei.getEndTime());
                    String endAMPM;
                    if (endMinutes >= 720) {
                        endAMPM = "PM";
                    } else {
                        endAMPM = "AM";
                    }

                    // (m / 60 - 1) % 12 + 1 gives the 12-hour clock: 780 gives (13-1)%12+1 = 1 and
                    // 720 gives 12. For 0 to 59, Java's remainder keeps the sign, so (0-1)%12+1 =
                    // 0. Only that midnight hour lands here and is printed as 12, e.g. 30 becomes
                    // "12:30 AM".
                    if (((startMinutes / 60 - 1) % 12 + 1) == 0) {
                        if (((endMinutes / 60 - 1) % 12 + 1) == 0) {
                            actionItem.setTime("12:" + nf.format(startMinutes % 60) + " " + startAMPM + " to 12:" + nf.format(endMinutes % 60) + " " + endAMPM);
                        } else {
                            actionItem.setTime("12:" + nf.format(startMinutes % 60) + " " + startAMPM + " to " + ((endMinutes / 60 - 1) % 12 + 1) + ":" + nf.format(endMinutes % 60) + " " + endAMPM);
                        }
                    } else {
                        if (((endMinutes / 60 - 1) % 12 + 1) == 0) {
                            actionItem.setTime(((startMinutes / 60 - 1) % 12 + 1) + ":" + nf.format(startMinutes % 60) + " " + startAMPM + " to 12:" + nf.format(endMinutes % 60) + " " + endAMPM);
                        } else {
                            actionItem.setTime(((startMinutes / 60 - 1) % 12 + 1) + ":" + nf.format(startMinutes % 60) + " " + startAMPM + " to " + ((endMinutes / 60 - 1) % 12 + 1) + ":" + nf.format(endMinutes % 60) + " " + endAMPM);
                        }
                    }

                    actionItem.setCalendarName(ei.getCalendarName());
                    actionItem.setIcon((ei.canEdit()) ? "Edit" : "View");
                    eventList.addActionItem(actionItem);
                }
                // pos indexes eventsThisHour because the action items were added in the same
                // order. Read-only events open ViewEventDialog on the UI thread, and editable ones
                // go to EditEvent.
                eventList.setOnActionItemClickListener(new MyQuickActionVertical.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyQuickActionVertical source, int pos, int actionId) {
                        final EventItem e = eventsThisHour.get(pos).getEvent();

                        if (!e.canEdit()) {
                            currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ViewEventDialog.displayEvent(e, currentActivity);
                                }
                            });
                        } else {
                            EditEvent.editEvent(e, currentActivity);
                        }
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        eventList.show(v);
                    }
                });
                // The summary cell uses fixed white-on-blue bold centred text and hides all four
                // borders.
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                tv.setText(eventsThisHour.size() + " Events");
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                tv.setBackgroundColor(Color.parseColor("#0077AA"));
                top.setVisibility(View.GONE);
                bottom.setVisibility(View.GONE);
                left.setVisibility(View.GONE);
                right.setVisibility(View.GONE);

            } else if (eventsThisHour.size() == 1) {
                final WeekEventItem wei = eventsThisHour.get(0);
                final EventItem ei = wei.getEvent();

                final MyQuickActionVertical eventList = new MyQuickActionVertical(currentActivity, 1);
                MyActionItem actionItem = new MyActionItem();
                actionItem.setTitle(ei.getName());

                //AM PM Stuff

                int startMinutes = Integer.parseInt(ei.getStartTime());
                String startAMPM;
                if (startMinutes >= 720) {
                    startAMPM = "PM";
                } else {
                    startAMPM = "AM";
                }

                int endMinutes = Integer.parseInt(ei.getEndTime());
                String endAMPM;
                if (endMinutes >= 720) {
                    endAMPM = "PM";
                } else {
                    endAMPM = "AM";
                }

                // Same 12-hour conversion as the multi-event branch; only a start or end below 60
                // minutes yields 0 and is printed as 12.
                if (((startMinutes / 60 - 1) % 12 + 1) == 0) {
                    if (((endMinutes / 60 - 1) % 12 + 1) == 0) {
                        actionItem.setTime("12:" + nf.format(startMinutes % 60) + " " + startAMPM + " to 12:" + nf.format(endMinutes % 60) + " " + endAMPM);
                    } else {
                        actionItem.setTime("12:" + nf.format(startMinutes % 60) + " " + startAMPM + " to " + ((endMinutes / 60 - 1) % 12 + 1) + ":" + nf.format(endMinutes % 60) + " " + endAMPM);
                    }

                } else {
                    if (((endMinutes / 60 - 1) % 12 + 1) == 0) {
                        actionItem.setTime(((startMinutes / 60 - 1) % 12 + 1) + ":" + nf.format(startMinutes % 60) + " " + startAMPM + " to 12:" + nf.format(endMinutes % 60) + " " + endAMPM);
                    } else {
                        actionItem.setTime(((startMinutes / 60 - 1) % 12 + 1) + ":" + nf.format(startMinutes % 60) + " " + startAMPM + " to " + ((endMinutes / 60 - 1) % 12 + 1) + ":" + nf.format(endMinutes % 60) + " " + endAMPM);
                    }

                }

                actionItem.setCalendarName(ei.getCalendarName());
                actionItem.setIcon((ei.canEdit()) ? "Edit" : "View");
                eventList.addActionItem(actionItem);

                // With a single item in the popup, pos is ignored and the captured ei is used
                // directly.
                eventList.setOnActionItemClickListener(new MyQuickActionVertical.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyQuickActionVertical source, int pos, int actionId) {
                        if (!ei.canEdit()) {
                            currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ViewEventDialog.displayEvent(ei, currentActivity);
                                }
                            });
                        } else {
                            EditEvent.editEvent(ei, currentActivity);
                        }
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        eventList.show(v);
                    }
                });

                // Text area takes the calendar background colour; the borders and the row behind
                // them take the border colour.
                tv.setBackgroundColor(Color.parseColor(ei.getColor()));
                int color = Color.parseColor(ei.getBorderColor());
                top.setBackgroundColor(color);
                bottom.setBackgroundColor(color);
                left.setBackgroundColor(color);
                right.setBackgroundColor(color);
                v.setBackgroundColor(color);

                left.setVisibility(View.VISIBLE);
                right.setVisibility(View.VISIBLE);
                tv.setGravity(Gravity.LEFT);
                tv.setTextColor(Color.parseColor("#000000"));

                // Draw the bottom border on the event's last slot, or when the next slot holds
                // several events, because that summary cell hides its own borders. Example:
                // firstPosition 10 with 3 slots gives 12 - 10 + 1 = 3 at position 12. The position
                // != 47 test keeps events.get(48) from being read.
                if ((position - wei.getFirstPosition() + 1 == wei.getNumHalfHourSlots()) || (position != 47 && events.get(position + 1).size() > 1)) {
                    bottom.setVisibility(View.VISIBLE);
                } else {
                    bottom.setVisibility(View.GONE);
                }

                // An event already flagged showing keeps the firstPosition recorded when it was
                // first drawn, and only its text and top border are refreshed for this slot.
                if (wei.isShowing()) {
                    tv.setText(wei.getStringToDisplay(position));
                    // setTopVisible's boolean result decides whether this slot draws a top border.
                    if (wei.setTopVisible(position)) {
                        top.setVisibility(View.VISIBLE);
                    } else {
                        top.setVisibility(View.GONE);
                    }
                    // Bold only when this slot's text contains the event name, so slots that show
                    // other text stay in the normal weight.
                    if (tv.getText().toString().contains(ei.getName())) {
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        tv.setTypeface(Typeface.DEFAULT);
                    }
                } else {
                    // First time this event is drawn: clear the broken mark for this position,
                    // flag it as showing and record this position as its first slot. The
                    // bottom-border test uses that slot in later cells.
                    wei.setIsBroken(false, position);
                    wei.setIsShowing(true);
                    wei.setFirstPosition(position);

                    tv.setText(wei.getStringToDisplay(position));
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    if (wei.setTopVisible(position)) {
                        top.setVisibility(View.VISIBLE);
                    } else {
                        top.setVisibility(View.GONE);
                    }
                }


            } else {
                // Empty slot: the listener is cleared so a recycled row does not open an earlier
                // cell's popup, and only a grey bottom divider is drawn.
                v.setOnClickListener(null);
                tv.setText("");
                tv.setBackgroundColor(backgroundColor);
                top.setVisibility(View.GONE);
                left.setVisibility(View.GONE);
                right.setVisibility(View.GONE);
                bottom.setVisibility(View.VISIBLE);
                bottom.setBackgroundColor(Color.parseColor("#C1C3C5"));
            }
        } catch (Exception e) {
            // Any exception while binding is sent to the online error log with its stack trace as
            // text; the view is still returned, possibly only partly updated.
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            helperMethods.addOnlineErrorLogEntry(e.getMessage(), stacktrace);
        }
        return v;
    }
}
