/*
 * Works out how an event fills the 48 half-hour rows of one day view. The constructor parses the
 * event's "month/day/year" dates and its start and end times in minutes, then finds the number of
 * days the event spans. It also works out, for the day encoded in calendarTime, which row the
 * event starts on and how many rows it covers. The layout code marks rows through the broken flags
 * and the position setters, and getStringToDisplay and setTopVisible use those marks to choose
 * each row's label.
 */
package uda.onsitecalendars;

import java.text.DecimalFormat;
import java.util.Calendar;

public class DayEventItem {
	
	private EventItem event;
	private boolean isShowing;
	private DecimalFormat nf;
	private int numHalfHourSlots;
	private int firstPos;
	private int horizontalPosition;
	private int numDays;
	private int endMonth, endDay, endYear;
	private int startTime, endTime;
	/**
	 * One flag per half-hour row of the day. A true flag at pos makes the next rows show "Cont:"
	 * with the event name, the start time and the end time.
	 */
	private boolean[] broken;
	private int numViewsWithText;

	public DayEventItem(EventItem event, long calendarTime)
	{
		this.event = event;
		isShowing = false;
		nf = new DecimalFormat("00");
		
		broken = new boolean[48];
		for(int i = 0; i < 48; i++)
			broken[i] = false;
		
		String[] start = event.getStartDate().split("/");
		String[] end = event.getEndDate().split("/");
		
		Calendar c = Calendar.getInstance();
		endYear = Integer.parseInt(end[2]);
		endMonth = Integer.parseInt(end[0]) - 1;
		endDay = Integer.parseInt(end[1]);
		c.set(endYear, endMonth, endDay);
		
		Calendar c2 = Calendar.getInstance();
		c2.set(Integer.parseInt(start[2]), Integer.parseInt(start[0])-1, Integer.parseInt(start[1]));
		
		
		if(start[2].equals(end[2]))
			numDays = c.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR);
		else
			// Spans a year boundary: days left in the start year plus days into the end year.
			numDays = c.get(Calendar.DAY_OF_YEAR) + (c2.getActualMaximum(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR));
		
		if(!event.getEndTime().equals(""))
		{
			endTime = Integer.parseInt(event.getEndTime());
		}
		else
			endTime = 0;
		
		if(!event.getStartTime().equals(""))
		{
			startTime = Integer.parseInt(event.getStartTime());
		}
		else
			startTime = 0;
		
		// Times are minutes after midnight, so 540 (9:00) gives row 18.
		firstPos = startTime/30;
		
		// calendarTime / 10000 is compared as the number yyyymmdd. The digits below those four are
		// dropped.
		if(calendarTime/10000 > (Integer.parseInt(start[2]) * 10000) + (Integer.parseInt(start[0]) * 100) + Integer.parseInt(start[1]))
		{
			//If this is true, then we're on a day later than the start day.
			firstPos = 0;
			int dayTemp = (int) (calendarTime/10000 % 100);
			int monthTemp = (int) (calendarTime/1000000 % 100);
			int yearTemp = (int) (calendarTime/100000000);
			if(yearTemp == endYear && monthTemp == endMonth + 1 && dayTemp ==  endDay)
			{
				// On the end day the event fills rows from 0, rounded up. For example, an end time
				// of 645 gives 21 + 1 = 22 rows.
				numHalfHourSlots = endTime/30;
				if(endTime%30 > 0)
					numHalfHourSlots++;	
			}
			else
				numHalfHourSlots = 48;
		}
		else if(calendarTime/10000 == (Integer.parseInt(start[2]) * 10000) + (Integer.parseInt(start[0]) * 100) + Integer.parseInt(start[1]))
		{
			if(numDays > 0)
				numHalfHourSlots= 48 - firstPos;
			else
				numHalfHourSlots = endTime/30 - firstPos;
			if(numDays == 0 && endTime%30 > 0)
				numHalfHourSlots++;
		}

		horizontalPosition = -1;
	}
	

	
	public boolean endDay(int m, int y, int d)
	{
		if(d == endDay && m == endMonth && y == endYear)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * True only when the end time falls strictly inside the half hour after t, for example t = 600
	 * with an end time of 615.
	 */
	public boolean endTime(int t)
	{
		if(endTime > t && endTime < (t+30))
		{
			return true;
		}
		return false;
	}
	
	public int getNumHalfHourSlots()
	{
		return numHalfHourSlots;
	}
	
	public boolean isBroken(int pos)
	{
		return broken[pos];
	}
	
	public void setIsBroken(boolean b, int pos)
	{
		broken[pos] = b;
	}
	
	public boolean isShowing()
	{
		return isShowing;
	}
	
	public void setIsShowing(boolean in)
	{
		isShowing = in;
	}
	
	public void setFirstPosition(int pos)
	{
		firstPos = pos;
	}
	
	public int getFirstPosition()
	{
		return firstPos;
	}
	
	public void setHorizontalPosition(int pos)
	{
		horizontalPosition = pos;
	}
	
	public int getHorizontalPosition()
	{
		return horizontalPosition;
	}
	
	public int getNumDays()
	{
		return numDays;
	}
	
	public EventItem getEvent()
	{
		return event;
	}
	
	public String getStringToDisplay(int pos)
	{
		if(pos == firstPos)
			return event.getName();
		else if(pos == firstPos + 1)
			if((startTime/60 -1)%12 + 1 == 0)
				return "12:"+nf.format(startTime%60);
			else
				return (((startTime/60 -1)%12 + 1)) + ":" + nf.format(startTime%60);
		else if(pos == firstPos + 2)
			if((endTime/60 -1)%12 + 1 == 0)
				return "to 12:" + nf.format(endTime%60);
			else
				return "to " + (((endTime/60 -1)%12 + 1)) + ":" + nf.format(endTime%60);
		else if(pos-1>=0 && broken[pos-1])
			return "Cont: " + event.getName();
		else if(pos-2>=0 && broken[pos-2])
			if((startTime/60 -1)%12 + 1 == 0)
				return "12:"+nf.format(startTime%60);
			else
				return (((startTime/60 -1)%12 + 1)) + ":" + nf.format(startTime%60);
		else if(pos-3>=0 && broken[pos-3])
		{
			if((endTime/60 -1)%12 + 1 == 0)
				return "to 12:" + nf.format(endTime%60);
			else
				return "to " + (((endTime/60 -1)%12 + 1)) + ":" + nf.format(endTime%60);
		}
		else
			return "";
	}
	
	/**
	 * The top edge shows on the event's first row and on a row just after a broken one.
	 */
	public boolean setTopVisible(int pos)
	{
		if((pos-1>=0 && broken[pos-1]) || pos == firstPos)
			return true;
		
		return false;
	}
	
	@Override
	public String toString()
	{
		return event.toString();
	}
}
