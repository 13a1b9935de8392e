/*
 * Shows one image cell per entry of DataManager's award picture array. For each position it picks
 * the won or the plain picture using the player's flag in UserManager. The position is used as the
 * same award index into both picture arrays and into that flag.
 */
package com.melberen.helpout.jewels.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melberen.helpout.jewels.resources.DataManager;
import com.melberen.helpout.jewels.resources.UserManager;

/**
 * One cell per award of the awards page: the won picture for awards already achieved, the
 * not-yet-won picture otherwise.
 */
public class AwardAdapter extends BaseAdapter {

	/**
	 * Used only to build a new ImageView when the grid offers no view to recycle.
	 */
	private Context context;

	public AwardAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// The cell count follows the plain picture array, so getAwardsTaken must hold at least as
		// many entries, because getView indexes it by the same position.
		return DataManager.getInstance().getAwards().length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view can be cast safely because this adapter only ever returns ImageViews.
		ImageView imageView = (convertView == null) ? new ImageView(context) : (ImageView) convertView;
		// For example, with award 1 achieved, position 1 shows getAwardsTaken()[1] and position 0
		// shows getAwards()[0].
		if (UserManager.getInstance().getAwardsAchievedAt(position))
			imageView.setImageResource(DataManager.getInstance().getAwardsTaken()[position]);
		else
			imageView.setImageResource(DataManager.getInstance().getAwards()[position]);
		return imageView;
	}
}
