/*
 * Backs a multi-select contact list with one checkbox per row. Ticks go into a private copy of the
 * caller's flags, so the caller's array changes only when setCheckedSelected copies them back.
 * That copy also counts the ticked rows for getNumPicked.
 */
package uda.onsitecalendars;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

public class ContactListMultiAdapter extends BaseAdapter {

	private Activity activity;
	private ItemContact[] contactList;
	private boolean[] selected;
	private boolean[] tempSelect;
	private LayoutInflater inflater; 
	private int numPicked;
	
	//Constructor
	public ContactListMultiAdapter(Activity a, ItemContact[] names, boolean[] contactSelected){
		contactList=names;
		activity = a;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selected=contactSelected;
		// selected stays the caller's own array: setCheckedSelected writes into it in place and
		// getSelected returns it.
		tempSelect = new boolean[selected.length];
		for(int i = 0; i<selected.length;i++)
			tempSelect[i]=selected[i];
		numPicked=0;
	}

	//Get number of elements in the list
	@Override
	public int getCount() {
		return contactList.length;
	}

	//Get element at location
	@Override
	public Object getItem(int position) {	
		return contactList[position];
	}

	//Get ID of element at location
	@Override
	public long getItemId(int position) {
		return position;
	}

	//Build the row for the element at location
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.my_list_item, null);

		TextView name = (TextView) vi.findViewById(R.id.contactNameText); 

		name.setText(" "+contactList[position].getName());

		CheckBox check = (CheckBox) vi.findViewById(R.id.contactCheckBox);
		// Rows are recycled, so the stored tick is reapplied for this position.
		check.setChecked(tempSelect[position]);

		check.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				tempSelect[position]=!tempSelect[position];

			}

		});
		return vi;
	}	
	
	/**
	 * numPicked is not cleared first: two calls with three ticked rows give 6.
	 */
	public void setCheckedSelected(){
		for(int i = 0; i<selected.length;i++){
			selected[i]=tempSelect[i];
			if(selected[i])
				numPicked++;
		}
	}
	
	public int getNumPicked(){
		return numPicked;
	}
	
	public boolean[] getSelected(){
		return selected;
	}

}
