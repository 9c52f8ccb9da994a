/*
 * Places one event on a day column of a week view made of 48 half-hour slots, given the day being
 * drawn as a yyyymmddhhmm number. The constructor works out how many days the event spans, the
 * slot it starts in and how many slots it covers on that day; callers then mark slots as broken
 * and ask, slot by slot, what text to show. Times are minutes since midnight, and an empty start
 * or end time counts as 0.
 */
package uda.onsitecalendars;

import java.text.DecimalFormat;
import java.util.Calendar;

public class WeekEventItem {
	
	private int firstPos; //must be between 0 and 47
	private int startTime;
	private int endTime;
	private int numDays;
	private EventItem event;
	private DecimalFormat nf;
	private boolean[] broken;
	private boolean isShowing;
	private int endYear;
	private int endMonth;
	private int endDay;
	private int numHalfHourSlots;
	private int numViewsWithText;
	
	public WeekEventItem (EventItem event, long calendarTime){
		
		//calendarTime has yyyymmddhhmm format
		
		this.event=event;
		isShowing=false;
		
		nf = new DecimalFormat("00");
		// One flag per half-hour slot; a broken slot makes the following slots repeat the name and
		// times in getStringToDisplay and marks a new top in setTopVisible.
		broken = new boolean[48];
		int i;
		for ( i=0; i < 48; i++)
			broken[i]=false;
		
		String[] start = event.getStartDate().split("/");
		String[] end = event.getEndDate().split("/");

		//parse date info into calendar items
		Calendar c = Calendar.getInstance();
		endYear=Integer.parseInt(end[2]);
		// Stored zero-based for Calendar.set, so endDay compares against a zero-based month.
		endMonth=Integer.parseInt(end[0])-1;
		endDay=Integer.parseInt(end[1]);
		c.set(endYear,endMonth, endDay);
		
		Calendar c2 = Calendar.getInstance();
		c2.set(Integer.parseInt(start[2]),Integer.parseInt(start[0])-1, Integer.parseInt(start[1]));
		
		// find number of days the event spans
		if ( start[2].equals(end[2])){
			numDays = c.get(Calendar.DAY_OF_YEAR)-c2.get(Calendar.DAY_OF_YEAR);
		} else {
			numDays= c.get(Calendar.DAY_OF_YEAR)+(c2.getActualMaximum(Calendar.DAY_OF_YEAR)-c2.get(Calendar.DAY_OF_YEAR));
		}
		
		if (!event.getEndTime().equals(""))
        	endTime=Integer.parseInt(event.getEndTime());
        else
        	endTime=0;
		
		if (!event.getStartTime().equals(""))
        	startTime=Integer.parseInt(event.getStartTime());
        else
        	startTime=0;

		// set firstpos to be the default start pos
		firstPos = startTime/30;
		
		// situation where the starting date of this event occurred a day or more before the current date
		//calendarTime /10000 = yyyymmdd
		if ((calendarTime/10000)>Integer.parseInt(start[2])*10000+Integer.parseInt(start[0])*100+Integer.parseInt(start[1])){ //started a day or more earlier

			firstPos=0; //start at midnight, display up to the first necessary end time.
			int dayTemp = (int) ((calendarTime/10000) % 100);
			int monthTemp = (int) ((calendarTime/1000000) % 100);
			int yearTemp = (int) ((calendarTime/100000000));
			// monthTemp is one-based while endMonth is zero-based, hence the + 1; (endTime + 15) /
			// 30 rounds to the nearest slot, so an end at 615 minutes gives 630 / 30 = 21 slots
			// from midnight.
			if (yearTemp == endYear && monthTemp == endMonth + 1 && dayTemp == endDay){
				//ends today
				numHalfHourSlots=(endTime+15)/30;
			}
			else{
				//ends on a different day, fills the whole day
				numHalfHourSlots=48;
			}
			
		}
		else if((calendarTime/10000) == Integer.parseInt(start[2])*10000+Integer.parseInt(start[0])*100+Integer.parseInt(start[1])){ //starts today
			
			// Starting today, the slots run to midnight for multi-day events, otherwise to the end
			// time, and a partial last half hour counts as a full slot: 555 to 610 gives firstPos
			// 18, then 610 / 30 - 18 = 2, plus 1 for the 10 extra minutes = 3. A drawn day before
			// the start date matches neither branch and leaves the count at 0.
			if ( numDays > 0){
				numHalfHourSlots=48-firstPos;  // from start time to midnight
			}else {
				numHalfHourSlots=(endTime/30)-firstPos;
			}
			if ( numDays == 0 && (endTime%30) > 0)
				numHalfHourSlots++;
		}
		
	}
	
	/**
	 * mo must be zero-based to match endMonth.
	 */
	public boolean endDay(int mo, int yr, int dy){
		return (dy == endDay) && ((mo == endMonth)) && (yr == endYear);
	}
	
	/**
	 * True only when the end falls strictly inside the half hour starting at time; an end exactly
	 * on a slot boundary gives false.
	 */
	public boolean endTime(int time){
		return endTime>time && endTime<(time+30);
	}
	
	public int getNumHalfHourSlots(){
		return numHalfHourSlots;
	}
	
	public boolean isBroken(int position){
		// Positions outside 0 to 47 throw.
		return broken[position];
	}
	
	public void setIsBroken(boolean isBroken, int position){
		this.broken[position]=isBroken;
	}
	
	public boolean isShowing(){
		return isShowing;
	}
	
	public void setIsShowing(boolean in){
		isShowing=in;
	}
	
	public void setFirstPosition(int pos){
		firstPos=pos;
	}
	
	public int getFirstPosition(){
		return firstPos;
	}
	
	public int getNumDays(){
		return numDays;
	}
	
	public EventItem getEvent(){
		return event;
	}
	
	/**
	 * Slots firstPos, + 1 and + 2 show the name, the start time and the "to" end time; after a
	 * broken slot the next three repeat them, with "Cont:" before the name. Hours use a 12-hour
	 * clock with 0 shown as 12 and no AM or PM.
	 */
	public String getStringToDisplay(int position){
		if ( position == firstPos){
			return event.getName();
		} else if ( position == firstPos+1) {
			return (((startTime/60)-1)%12)+1 == 0 ? "12:" + nf.format(startTime%60) :  (((startTime/60)-1)%12)+1  + ":" + nf.format(startTime%60);
		} else if ( position == firstPos+2) {
			
			return (((endTime/60)-1)%12)+1 == 0 ? "to 12:" + nf.format(endTime%60) :  "to " +((((endTime/60)-1)%12)+1)  + ":" + nf.format(endTime%60);
		} else if ( (position-1 >= 0) && broken[position-1] ) {
			return "Cont: "+event.getName();
		} else if ( (position-2 >= 0) && broken[position-2]){
			return (((startTime/60)-1)%12)+1 == 0 ? "12:" + nf.format(startTime%60) :  (((startTime/60)-1)%12)+1  + ":" + nf.format(startTime%60);
		} else if ( (position-3 >= 0) && broken[position-3]){
			return (((endTime/60)-1)%12)+1 == 0 ? "to 12:" + nf.format(endTime%60) :  "to " +((((endTime/60)-1)%12)+1)  + ":" + nf.format(endTime%60);
		} else {
			return "";
		}
	}
	
	/**
	 * The top of a block is the first slot or the slot just after a broken one.
	 */
	public boolean setTopVisible(int position){
		return ((position - 1 >= 0) && broken[position-1]) || (position == firstPos);
	}
	
	@Override
	public String toString(){
		return event.toString();
	}
	
}
