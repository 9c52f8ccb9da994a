/*
 * Spinner adapter for contacts in which each row shows a name and an email taken from two parallel
 * arrays at the same position. Both the closed spinner view and the drop-down rows inflate a fresh
 * contact_spinner_view on every call, and the row at hiddenItemIndex is made invisible in both.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class SpinnerArrayAdapter extends ArrayAdapter<String> {

    private int hiddenItemIndex;
    private final Spinner spin;
    private Activity currentContext;
    private String[] allNames;
    private String[] allEmails;
	
	/**
	 * emails must have at least as many entries as names, because the item count comes from names
	 * and each row reads emails at the same position.
	 */
	public SpinnerArrayAdapter(Activity context, Spinner spinnerRef, int textViewResourceId, String[] names, String[] emails, int hiddenItemIndex) {
        super(context, textViewResourceId, names);
        currentContext = context;
        allNames = names;
        allEmails = emails;
        this.hiddenItemIndex = hiddenItemIndex;
        spin = spinnerRef;   
	}

	 @Override
	    public View getDropDownView(
	        final int position, final View convertView, final ViewGroup parent) {

		 View v = (currentContext.getLayoutInflater()).inflate(R.layout.contact_spinner_view, parent, false);
		 TextView name = ((TextView) v.findViewById(R.id.spinnerNameField));
		 name.setText(allNames[position]);
		 TextView email = ((TextView) v.findViewById(R.id.spinnerEmailField));
		 email.setText(allEmails[position]);
		  // INVISIBLE keeps the row's height, so the hidden entry leaves a blank gap instead of
		  // collapsing.
		  if ( position == hiddenItemIndex)
			  v.setVisibility(View.INVISIBLE);
		 	      
	      return v;
	 }
	     
		 @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
			 
			 View v = LayoutInflater.from(currentContext).inflate(R.layout.contact_spinner_view, parent, false);
			 TextView name = ((TextView) v.findViewById(R.id.spinnerNameField));
			 name.setText(allNames[position]);
			 TextView email = ((TextView) v.findViewById(R.id.spinnerEmailField));
			 email.setText(allEmails[position]);
			 if ( position == hiddenItemIndex)
				  v.setVisibility(View.INVISIBLE);
						 	      
			 return v;
		 }


	
}
