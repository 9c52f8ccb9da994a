/*
 * Collects event rows through addActionItem, then show() builds a dropdown under the anchor with
 * one vertical row of four text lines per item, in the order the items were added. Tapping a row
 * closes the popup and passes the row's index to the listener. The list is rebuilt on every
 * show(), so items added after a show appear only on the next call.
 */
package uda.onsitecalendars;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A popup, under the tapped cell, listing its events (MyActionItems) one row each. */
public class MyQuickActionVertical {

	public interface OnActionItemClickListener {
		public void onItemClick(MyQuickActionVertical source, int pos, int actionId);
	}

	private Context context;
	private ArrayList<MyActionItem> items = new ArrayList<MyActionItem>();
	private OnActionItemClickListener listener;

	public MyQuickActionVertical(Context context) {
		this.context = context;
	}

	public MyQuickActionVertical(Context context, int orientation) {
		this(context);	//always a vertical list
	}

	public void addActionItem(MyActionItem item) {
		items.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.parseColor("#333333"));
		// Final so each row's click listener can dismiss it; the fourth argument makes the popup
		// focusable.
		final PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		for (int i = 0; i < items.size(); i++) {
			// Copied into a final local so the anonymous listener can capture it; it is the row's
			// index in items.
			final int pos = i;
			MyActionItem item = items.get(i);
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(20, 15, 20, 15);
			addText(row, item.getTitle()).setTypeface(Typeface.DEFAULT_BOLD);
			addText(row, item.getTime());
			addText(row, item.getCalendarName());
			addText(row, item.getIcon()).setTextColor(Color.parseColor("#33B5E5"));
			row.setClickable(true);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popup.dismiss();
					// With no listener a tap only closes the popup; the index goes in as both pos
					// and actionId, so row 2 reports (2, 2).
					if (listener != null)
						listener.onItemClick(MyQuickActionVertical.this, pos, pos);
				}
			});
			list.addView(row);
		}
		popup.setOutsideTouchable(true);
		// A background drawable is set alongside outside-touchable so a touch outside can close
		// the popup; being transparent, it leaves the list's grey visible.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.showAsDropDown(anchor);
	}

	private TextView addText(LinearLayout row, String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		row.addView(tv);
		return tv;
	}
}
