/*
 * Plain string adapter for a spinner whose drop-down list hides one entry, while the closed
 * spinner still shows every item normally.
 */
package uda.onsitecalendars;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerArrayAdapterCOL extends ArrayAdapter<String>{

    private int hiddenItemIndex;
	
	public SpinnerArrayAdapterCOL(Context context, int textViewResourceId, String[] strings, int hiddenItemIndexIn) {
        super(context, textViewResourceId, strings);
        hiddenItemIndex = hiddenItemIndexIn;
	}

	
	 @Override
	    public View getDropDownView(
	        final int position, final View convertView, final ViewGroup parent) {

	      final View v;
	      // The hidden position gets an empty TextView set to GONE, so it takes no space; passing
	      // null as convertView makes the base class inflate a fresh row instead of recycling a
	      // view that could be that hidden TextView.
	      if (position == hiddenItemIndex) {
	        //Trick to hide the item
	        final TextView tv = new TextView(getContext());
	        tv.setVisibility(View.GONE);
	        v = tv;
	      } else {
	        v = super.getDropDownView(position, null, parent);
	      }
	      return v;
	    }
}
