package uda.onsitecalendars;

import java.util.Calendar;

/**
 * Wraps an EventItem with the state the month view needs: span length, display flag and positions.
 */
public class MonthEventItem {
	//event item
	private EventItem event;
	//starting month
	private int startMonth;
	//number of days event will be displayed
	private int numDays;
	//is this event currently displayed?
	private boolean isShowing;
	//year, month, and day of end date
	private int endYear;
	private int endMonth;
	private int endDay;
	private int position;
	private int firstPos;
	
	public MonthEventItem(EventItem e)
	{
		//init vars
		event = e;
		//get start date
		String sDate = e.getStartDate();
		// Dates are split as month/day/year, with a 1-based month.
		String[] sDateSplit = sDate.split("/");
		startMonth = Integer.parseInt(sDateSplit[0]);
		//get end date
		String eDate = e.getEndDate();
		String[] eDateSplit = eDate.split("/");
		Calendar end = Calendar.getInstance();
		endYear = Integer.parseInt(eDateSplit[2]);
		// Calendar months are 0-based, so endMonth is stored 0-based while startMonth stays
		// 1-based. endDay() and startBeforeMonth() take months in those two bases.
		endMonth = Integer.parseInt(eDateSplit[0])-1;
		endDay = Integer.parseInt(eDateSplit[1]);
		end.set(endYear, endMonth, endDay);
		//create calendar date objects to compare days
		Calendar start = Calendar.getInstance();
		start.set(Integer.parseInt(sDateSplit[2]), Integer.parseInt(sDateSplit[0])-1, Integer.parseInt(sDateSplit[1]));
		//compare days
		//start and end year are the same
		if(sDateSplit[2].equals(eDateSplit[2]))
		{
			// This is a difference, so an event that starts and ends on the same day gives 0, and
			// 1/30 to 2/2 gives 33 - 30 = 3.
			numDays = end.get(Calendar.DAY_OF_YEAR) - start.get(Calendar.DAY_OF_YEAR);
		}
		//years are different
		else
		{
			//days left in the start year plus days into the end year
			numDays = (start.getActualMaximum(Calendar.DAY_OF_YEAR) - start.get(Calendar.DAY_OF_YEAR)) + end.get(Calendar.DAY_OF_YEAR);
		}
		//a timed event ending at midnight takes one day less
			if(!event.isAllDay())
			{
				// A non-numeric end time throws NumberFormatException, and "0000" parses to 0.
				if (Integer.parseInt(event.getEndTime()) == 0)
				{
					--numDays;
				}
			}
		firstPos = 0;
	}
	
	//is this the last day?
	public boolean endDay(int month, int year, int day)
	{
		return endDay == day && endMonth == month && endYear == year ? true : false;
	}
	
	//did the event start before this month?
	public boolean startBeforeMonth(int month)
	{
		return startMonth < month ? true : false;
	}
	
	//return status of is_showing
	public boolean isShowing()
	{
		return isShowing;
	}
	
	//set whether this event is displayed
	public void setIsShowing(boolean showing)
	{
		isShowing = showing;
	}
	
	//set first position to start on when this event is displayed
	public void setFirstPosition(int position)
	{
		firstPos = position;
	}
	
	public int getFirstPosition()
	{
		return firstPos;
	}
	
	//get position
	public int getPosition()
	{
		return position;
	}
	
	public int getNumDays() {
		return numDays;
	}
	
	public void setPosition(int p)
	{
		position = p;
	}
	
	public EventItem getEvent()
	{
		return event;
	}
	
	
}
