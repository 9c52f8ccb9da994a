/*
 * Holds the title and icon drawable for one QuickAction row, which draws the icon to the left of
 * the title text.
 */
package uda.onsitecalendars;

import android.graphics.drawable.Drawable;

public class ActionItem {

	private String title;
	private Drawable icon;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}
}
