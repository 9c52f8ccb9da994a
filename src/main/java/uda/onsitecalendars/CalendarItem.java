/*
 * Wraps one calendar's JSON text together with the kind it was loaded as (project, calendar or
 * schedule). Construction normalizes the JSON's TYPE and ID fields, and getters derive a prefixed
 * ID, a display name, a color and a project id from it. The string constants name the columns of
 * the Calendars SQLite table declared here, which stores this JSON under CALENDAR_STRING. JSON
 * errors are printed and swallowed, so getters fall back to empty strings or defaults instead of
 * throwing.
 */
package uda.onsitecalendars;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarItem implements Comparable<CalendarItem>{
	
	private JSONObject theCalendar;
	private char type;
	public static final String TYPE="CALENDAR_TYPE";
	public static final String NAME="CALENDAR_NAME";
	public static final String ID="CALENDAR_ID";
	public static final String STRING="CALENDAR_STRING";
	public static final String ONLINE="ONLINE";
	public static final String CALENDAR_TABLE_DECLARATION="CREATE TABLE IF NOT EXISTS Calendars (CALENDAR_ID VARCHAR PRIMARY KEY, CALENDAR_NAME VARCHAR, CALENDAR_TYPE VARCHAR, CALENDAR_STRING VARCHAR, ONLINE VARCHAR);";
	public final static char PROJECTTYPE='P';
	public final static char CALENDARTYPE='C';
	public final static char SCHEDULETYPE='S';

	public CalendarItem(String inString, char type){
		try {
			theCalendar = new JSONObject(inString);
			// Without a TYPE field, IDs "G" and "D" become their own type, and others get "L" for
			// calendar or schedule kinds and "P" for projects. A missing ID throws, and the catch
			// below leaves TYPE unset.
			if(!theCalendar.has("TYPE")){
				if(theCalendar.getString("ID").equals("G"))
					theCalendar.put("TYPE", "G");
				else if(theCalendar.getString("ID").equals("D"))
					theCalendar.put("TYPE", "D");
				else if(type==CalendarItem.CALENDARTYPE || type==CalendarItem.SCHEDULETYPE)
					theCalendar.put("TYPE", "L");
				else if(type==CalendarItem.PROJECTTYPE)
					theCalendar.put("TYPE", "P");
			}
			else if(theCalendar.getString("ID").equals("")&&theCalendar.getString("TYPE").equals("G")){
				// An empty ID with TYPE "G" is turned into the general calendar, named General.
				theCalendar.put("ID", "G");
				theCalendar.put("NAME", "General");
			}
			else if(theCalendar.getString("ID").equals("")&&theCalendar.getString("TYPE").equals("D"))
				theCalendar.put("ID", "D");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Assigned after the try, so the kind is recorded even when the JSON could not be parsed.
		this.type=type;
	}
	
	public String getID(){
		try {
			String start="";
			// Example: calendar ID "42" gives "L-42" and project ID "7" gives "P-7". "G" and "D"
			// stay unprefixed, as does any other kind.
			if(type==CALENDARTYPE||type==SCHEDULETYPE){
			if(!(theCalendar.getString("ID").equals("G")||theCalendar.getString("ID").equals("D")))
				start="L-";
			}
			else if(type==PROJECTTYPE)
					start="P-";
			return start + theCalendar.getString("ID");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return "";		
	}
	public String getName(){		
		try {
			if(theCalendar.getString("NAME").equals(""))
				return "General";
			// Pairs of single quotes stored in the name are collapsed back to one quote for
			// display.
			return theCalendar.getString("NAME").replace("''", "'");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return "";
	}
	public char getType(){
		return type;
	}
	public String getProjectID(){
		if(type==SCHEDULETYPE)
			try {
				return theCalendar.getString("PROJECT_ID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return "";
	}
	
	public String getColor(){
		try{			
			if(theCalendar.has("COLOR"))
			{
				String color = theCalendar.getString("COLOR");
				return color;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Color used when the JSON has no COLOR key or reading it fails.
		return "#99CCEE";

	}
	@Override
	public String toString(){
		return theCalendar.toString();
	}

	@Override
	public int compareTo(CalendarItem other) {
		// "G" sorts before everything, then "S". Same-kind items compare prefixed IDs as strings,
		// so "L-10" precedes "L-9". Different kinds order by character code: 'C' before 'P' before
		// 'S'.
		if(getID().equals("G"))
			return -1;
		else if(other.getID().equals("G"))
			return 1;
		else if(getID().equals("S"))
			return -1;
		else if(other.getID().equals("S"))
			return 1;
		else if(getType()==other.getType())
			return getID().compareTo(other.getID());
		else
			return getType()-other.getType();
	}
}
