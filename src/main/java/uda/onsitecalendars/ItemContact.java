/*
 * Parses one pipe-delimited contact string, ID first and name second, and declares the matching
 * Contacts table and its column names.
 */
package uda.onsitecalendars;

public class ItemContact {

    public static final String CONTACT_TABLE_DECLARATION = "CREATE TABLE IF NOT EXISTS Contacts (CONTACT_ID VARCHAR PRIMARY KEY, CONTACT_NAME VARCHAR, CONTACT_STRING VARCHAR, ONLINE VARCHAR);";
    public static final String ID = "CONTACT_ID";
    public static final String NAME = "CONTACT_NAME";
    public static final String STRING = "CONTACT_STRING";
    public static final String ONLINE = "ONLINE";
    private String[] contact;

    public ItemContact(String contact) {
        // split takes a regex, so the pipe is escaped; getName throws
        // ArrayIndexOutOfBoundsException if there is no second field.
        this.contact = contact.split("\\|");
    }

    public String getID() {
        return contact[0].replace("\\", "");
    }

    public String getName() {
        return contact[1].replace("\\", "");
    }
}
