/*
 * Collects titled items, each with an optional icon, and show() lays them out as text rows,
 * horizontal or vertical as the constructor's orientation says, in a dropdown under the anchor. A
 * tap closes the popup and reports the row's index to the listener, if one is set. Rows are
 * rebuilt on each show() from the current items.
 */
package uda.onsitecalendars;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A popup list of ActionItems shown under an anchor view; orientation is LinearLayout.HORIZONTAL (0) or VERTICAL (1). */
public class QuickAction {

	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context context;
	private int orientation;
	private ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		this.orientation = orientation;
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(orientation);
		list.setBackgroundColor(Color.parseColor("#333333"));
		final PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		for (int i = 0; i < items.size(); i++) {
			// Captured per row for the listener, so the first item added reports 0 as both pos and
			// actionId.
			final int pos = i;
			TextView row = new TextView(context);
			row.setText(items.get(i).getTitle());
			row.setTextColor(Color.WHITE);
			row.setPadding(20, 20, 20, 20);
			row.setCompoundDrawablePadding(20);
			// A null icon leaves the row as plain text; otherwise the drawable keeps its intrinsic
			// size and sits 20 px from the title.
			row.setCompoundDrawablesWithIntrinsicBounds(items.get(i).getIcon(), null, null, null);
			row.setClickable(true);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popup.dismiss();
					if (listener != null)
						listener.onItemClick(QuickAction.this, pos, pos);
				}
			});
			list.addView(row);
		}
		popup.setOutsideTouchable(true);
		// The transparent background together with outside-touchable lets a touch outside dismiss
		// the popup.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.showAsDropDown(anchor);
	}
}
