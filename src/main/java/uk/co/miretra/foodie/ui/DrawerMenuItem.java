package uk.co.miretra.foodie.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import uk.co.miretra.foodie.R;

/**
 * One entry of the navigation drawer: a title, an icon and the action Main runs when it is tapped.
 */
public class DrawerMenuItem {
	public enum ACTIONS {SEARCHWEB, SEARCHES, SEARCHDB, FAVORITES, DELETE, ABOUT, OPTIONS}

	private final int mTitle;
	private final int mIcon;
	private final ACTIONS mAction;

	public DrawerMenuItem(int title, int icon, ACTIONS action) {
		mTitle = title;
		mIcon = icon;
		mAction = action;
	}

	public ACTIONS getAction() {
		return mAction;
	}

	/**
	 * Each row is a single TextView with the icon drawn on its left.
	 */
	public static class DrawerMenuAdapter extends ArrayAdapter<DrawerMenuItem> {
		public DrawerMenuAdapter(Context context, DrawerMenuItem[] items) {
			super(context, R.layout.drawer_item, items);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			TextView row = (TextView) (convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.drawer_item, parent, false));
			DrawerMenuItem item = getItem(position);
			row.setText(item.mTitle);
			row.setCompoundDrawablesWithIntrinsicBounds(item.mIcon, 0, 0, 0);
			return row;
		}
	}
}
