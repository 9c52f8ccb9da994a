/*
 * Wraps one calendar event held as a JSON object and exposes its fields through typed getters. The
 * constructor un-escapes the text, parses it and builds a CalendarItem from the nested CALENDAR
 * object; getCalendarID and getCalendarName read from that object. Most getters return null or
 * false and print the stack trace when a key is missing, while the two colour getters fall back to
 * a fixed default silently. The static constants name the columns of an Events table, and give its
 * CREATE statement and the start of an INSERT OR REPLACE statement.
 */
package uda.onsitecalendars;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventItem {

    public static final String EVENT_TABLE_DECLARATION = "CREATE TABLE IF NOT EXISTS Events (EVENT_ID VARCHAR PRIMARY KEY, EVENT_NAME VARCHAR, EVENT_START_DATE NUMERIC, EVENT_END_DATE NUMERIC, EVENT_ALL_DAY VARCHAR, EVENT_CALENDAR_ID VARCHAR, EVENT_STRING VARCHAR, ONLINE VARCHAR);";
    public static final String ID = "EVENT_ID";
    public static final String NAME = "EVENT_NAME";
    public static final String START_DATE = "EVENT_START_DATE";
    public static final String END_DATE = "EVENT_END_DATE";
    public static final String ALL_DAY = "EVENT_ALL_DAY";
    public static final String CALENDAR = "EVENT_CALENDAR_ID";
    public static final String STRING = "EVENT_STRING";
    public static final String ONLINE = "ONLINE";
    /**
     * Ends inside the first quoted value, so callers append the remaining values, quotes and the
     * closing parenthesis themselves.
     */
    public static final String EVENT_INSERT = "INSERT OR REPLACE INTO Events " +
            "(EVENT_ID, EVENT_NAME, EVENT_START_DATE, EVENT_END_DATE, EVENT_ALL_DAY, EVENT_CALENDAR_ID, EVENT_STRING, ONLINE) " +
            "VALUES ('";

    private CalendarItem calendar;
    /**
     * Stays null if the constructor's parse fails; every getter then throws NullPointerException,
     * since each one catches only JSONException.
     */
    private JSONObject event;

    public EventItem(String event) {
        try {
            // Turns each doubled single quote into one and each "&amp;" into "&" before parsing.
            this.event = new JSONObject(event.replaceAll("''", "'").replaceAll("&amp;", "&"));
            // Only the first character of CALENDAR.TYPE counts: 'P' stays 'P' and any other letter
            // becomes 'C'. An empty TYPE makes toCharArray()[0] throw
            // ArrayIndexOutOfBoundsException, which this catch does not handle.
            char type = this.event.getJSONObject("CALENDAR").getString("TYPE").toCharArray()[0];
            if (type == 'P') {
                // getString on the nested object passes CalendarItem the object's JSON text.
                calendar = new CalendarItem(this.event.getString("CALENDAR"), 'P');
            } else {
                calendar = new CalendarItem(this.event.getString("CALENDAR"), 'C');
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getID() {
        String id;

        try {
            id = event.getString("ID");
        } catch (JSONException e) {
            id = null;
            e.printStackTrace();
        }
        return id;
    }

    public boolean isAllDay() {
        boolean result;

        try {
            result = event.getBoolean("IS_ALLDAY");
        } catch (JSONException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    public String getName() {
        String name;

        try {
            name = event.getString("NAME");
        } catch (JSONException e) {
            name = null;
            e.printStackTrace();
        }
        return name;
    }

    public String getDescription() {
        String description;

        try {
            description = event.getString("DESCRIPTION");
        } catch (JSONException e) {
            description = null;
            e.printStackTrace();
        }
        return description;
    }

    public String getStartDate() {
        String startDate;

        try {
            startDate = event.getString("START_DATE");
        } catch (JSONException e) {
            startDate = null;
            e.printStackTrace();
        }
        return startDate;
    }

    public String getStartTime() {
        String startTime;

        try {
            // An empty START_TIME becomes "0", so the adapter's Integer.parseInt reads it as
            // minute 0 instead of throwing.
            startTime = (event.getString("START_TIME").equals("")) ? "0" : event.getString("START_TIME");
        } catch (JSONException e) {
            startTime = null;
            e.printStackTrace();
        }
        return startTime;
    }

    public String getEndDate() {
        String endDate;

        try {
            endDate = event.getString("END_DATE");
        } catch (JSONException e) {
            endDate = null;
            e.printStackTrace();
        }
        return endDate;
    }

    public String getEndTime() {
        String endTime;

        try {
            // Same empty-to-"0" rule as getStartTime.
            endTime = (event.getString("END_TIME").equals("")) ? "0" : event.getString("END_TIME");
        } catch (JSONException e) {
            endTime = null;
            e.printStackTrace();
        }
        return endTime;
    }

    public boolean canEdit() {
        boolean result;

        try {
            // A missing USER_CAN_EDIT counts as read-only, so the adapter opens the view dialog
            // rather than the editor.
            result = event.getBoolean("USER_CAN_EDIT");
        } catch (JSONException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    public String getCalendarID() {
        // Delegates to the CalendarItem built in the constructor, so it throws
        // NullPointerException if that was never set.
        return calendar.getID();
    }

    public String getCalendarName() {
        return calendar.getName();
    }

    public JSONObject getCalendar() {
        JSONObject cal;

        try {
            cal = event.getJSONObject("CALENDAR");
        } catch (JSONException e) {
            e.printStackTrace();
            cal = null;
        }
        return cal;
    }

    public String getColor() {
        String color = "#99CCEE";

        try {
            // COLOR_BACKGROUND wins over BACKGROUND. If CALENDAR or the fallback key is missing,
            // the default "#99CCEE" stays and nothing is printed.
            color = (!event.getJSONObject("CALENDAR").has("COLOR_BACKGROUND")) ? event.getJSONObject("CALENDAR").getString("BACKGROUND") : event.getJSONObject("CALENDAR").getString("COLOR_BACKGROUND");
        } catch (JSONException e) {
        }

        return color;
    }

    public String getBorderColor() {
        String color = "#99CCEE";

        try {
            // Same lookup order and silent default as getColor, using COLOR_BORDER and then
            // BORDER.
            color = (!event.getJSONObject("CALENDAR").has("COLOR_BORDER")) ? event.getJSONObject("CALENDAR").getString("BORDER") : event.getJSONObject("CALENDAR").getString("COLOR_BORDER");
        } catch (JSONException e) {
        }

        return color;
    }

    public String getAssignedResourceIDs() {
        String assignedResources;

        try {
            assignedResources = "";
            JSONArray assignedResourcesArray = event.getJSONArray("ASSIGNED_RESOURCES");
            // Every ID is wrapped in commas, e.g. IDs 4 and 9 give ",4,9,", so a substring check
            // for ",4," cannot match 14. An empty array gives "" with no commas.
            if (assignedResourcesArray.length() > 0) {
                for (int i = 0; i < assignedResourcesArray.length(); i++) {
                    assignedResources += "," + assignedResourcesArray.getJSONObject(i).getString("ID");
                }
                assignedResources += ",";
            }
        } catch (JSONException e) {
            // A missing array or any entry without ID makes the whole result null, not a partial
            // list.
            assignedResources = null;
            e.printStackTrace();
        }
        return assignedResources;
    }

    public String getAssignedResourceNames() {
        String assignedResources;

        try {
            assignedResources = "";
            JSONArray assignedResourcesArray = event.getJSONArray("ASSIGNED_RESOURCES");
            if (assignedResourcesArray.length() > 0) {
                // Names are joined with ", " and no surrounding commas, e.g. "A, B"; an empty
                // array gives "".
                assignedResources += assignedResourcesArray.getJSONObject(0).getString("NAME");
                for (int i = 1; i < assignedResourcesArray.length(); i++) {
                    assignedResources += ", " + assignedResourcesArray.getJSONObject(i).getString("NAME");
                }
            }
        } catch (JSONException e) {
            assignedResources = null;
            e.printStackTrace();
        }
        return assignedResources;
    }

    public JSONArray getAssignedResources() {
        JSONArray assignedResources;

        try {
            assignedResources = event.getJSONArray("ASSIGNED_RESOURCES");
        } catch (JSONException e) {
            assignedResources = null;
            e.printStackTrace();
        }
        return assignedResources;
    }

    public String getRelatedResourceIDs() {
        String relatedResources;

        try {
            relatedResources = "";
            JSONArray relatedResourcesArray = event.getJSONArray("RELATED_RESOURCES");
            // Same comma-wrapped format as getAssignedResourceIDs, e.g. ",4,9,".
            if (relatedResourcesArray.length() > 0) {
                for (int i = 0; i < relatedResourcesArray.length(); i++) {
                    relatedResources += "," + relatedResourcesArray.getJSONObject(i).getString("ID");
                }
                relatedResources += ",";
            }
        } catch (JSONException e) {
            relatedResources = null;
            e.printStackTrace();
        }
        return relatedResources;
    }

    public String getRelatedResourceNames() {
        String relatedResources;

        try {
            relatedResources = "";
            JSONArray relatedResourcesArray = event.getJSONArray("RELATED_RESOURCES");
            if (relatedResourcesArray.length() > 0) {
                // Same ", " joining as getAssignedResourceNames.
                relatedResources += relatedResourcesArray.getJSONObject(0).getString("NAME");
                for (int i = 1; i < relatedResourcesArray.length(); i++) {
                    relatedResources += ", " + relatedResourcesArray.getJSONObject(i).getString("NAME");
                }
            }
        } catch (JSONException e) {
            relatedResources = null;
            e.printStackTrace();
        }
        return relatedResources;
    }

    public JSONArray getRelatedResources() {
        JSONArray relatedResources;

        try {
            relatedResources = event.getJSONArray("RELATED_RESOURCES");
        } catch (JSONException e) {
            relatedResources = null;
            e.printStackTrace();
        }
        return relatedResources;
    }

    public String getCreatorID() {
        String creatorID;

        try {
            JSONObject creatorObject = event.getJSONObject("CREATOR");
            creatorID = creatorObject.getString("ID");
        } catch (JSONException e) {
            e.printStackTrace();
            creatorID = null;
        }
        return creatorID;
    }

    public String getCreatorName() {
        String creatorName;

        try {
            JSONObject creatorObject = event.getJSONObject("CREATOR");
            creatorName = creatorObject.getString("NAME");
        } catch (JSONException e) {
            e.printStackTrace();
            creatorName = null;
        }
        return creatorName;
    }

    public JSONObject getCreator() {
        JSONObject creator;

        try {
            creator = event.getJSONObject("CREATOR");
        } catch (JSONException e) {
            creator = null;
            e.printStackTrace();
        }
        return creator;
    }

    public boolean isPrivate() {
        boolean isPrivate;

        try {
            isPrivate = event.getBoolean("IS_PRIVATE");
        } catch (JSONException e) {
            isPrivate = false;
            e.printStackTrace();
        }

        return isPrivate;
    }

    /**
     * Returns the parsed object serialised again, so it holds the un-escaped text, not the
     * constructor's input string.
     */
    public String toString() {
        return event.toString();
    }
}
