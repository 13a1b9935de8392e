/*
 * Feeds a seven-column grid that draws a level map: even rows hold four level tiles with narrow
 * connector cells between them, and odd rows hold strips linking each tile to the one directly
 * below. getView turns each position into a level index and sends it to getViewLevelsNew for real
 * content or to getViewPadding for blank filler. Tiles are filled through getLevelInfo and
 * setImage, and connector lines appear only when hasConnection finds a dependency. Level data
 * comes from DataManager and progress from UserManager on every bind, so a changed levelSet shows
 * on the next bind.
 */
package com.melberen.helpout.jewels.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melberen.helpout.jewels.R;
import com.melberen.helpout.jewels.resources.DataManager;
import com.melberen.helpout.jewels.resources.UserManager;
import com.melberen.helpout.jewels.utility.Utility;

public class LevelAdapter extends BaseAdapter {

	private short levelSet;
	private LayoutInflater layoutInflater;

	private Typeface typeFontFace;

	/**
	 * Cell shapes: 11 is a full tile, 13 a full-width strip one third high, 31 a one-third-wide
	 * full-height strip, and 33 a small one-third square.
	 */
	private AbsListView.LayoutParams glp11;
	private AbsListView.LayoutParams glp13;
	private AbsListView.LayoutParams glp31;
	private AbsListView.LayoutParams glp33;
	private int cellSize;
	
	public LevelAdapter(short levelSet, Context context, int width, Typeface tff) {
		this.levelSet = levelSet;
		this.typeFontFace = tff;
		// A level row spans five cell widths (four tiles plus three one-third connectors) after 20
		// pixels are held back, so a width of 520 gives a cellSize of 100.
		cellSize = (width - 20) / 5;

		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.glp11 = new AbsListView.LayoutParams(cellSize, cellSize);
		this.glp13 = new AbsListView.LayoutParams(cellSize, cellSize / 3);
		this.glp31 = new AbsListView.LayoutParams(cellSize / 3, cellSize);
		this.glp33 = new AbsListView.LayoutParams(cellSize / 3, cellSize / 3);

	}

	/**
	 * Does not refresh the grid itself; getCount and getView read the new set the next time the
	 * list asks.
	 */
	public void setLevelSet(short levelSet){
		this.levelSet = levelSet;
	}

	
	/**
	 * Counts cells in rows of 7: seven per full level row, two per leftover level, one connector
	 * row per gap between level rows, plus 21 cells (three rows) of padding; for 8 levels that is
	 * 14 + 0 + 7 + 21 = 42 cells, six rows.
	 */
	@Override
	public int getCount() {
		int nLevel = DataManager.getInstance().getNMaxLevels(this.levelSet); 
		return (nLevel/4*7)+(nLevel%4)*2 + ((nLevel%4==0?(nLevel/4-1):(nLevel/4))*7)+21 ;
	}

	/**
	 * No item objects exist; every cell is built from its position alone.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;

	}

	// [0] blocked flag, [1] award, [2] completion state, [3] global level number
	private String[] getLevelInfo(int levelPos) {

		// Flags are kept as strings so setImage can compare them with "0", "1" and "2"; field [1]
		// is copied raw from DataManager and stays null when the level has no award.
		String[] ret = new String[4];
		DataManager dm = DataManager.getInstance();
		UserManager um = UserManager.getInstance();

		String[] info = dm.getLevelInfo(levelSet,levelPos);

		ret[0] = Utility.isLevelBlocked(levelSet, levelPos) ? "1" : "0";
		ret[1] = info[1];
		ret[2] = String.valueOf(um.getLevelCompleted(levelSet,levelPos));
		ret[3] = String.valueOf(Utility.globalLevel(levelSet,levelPos));
		return ret;
	}

	/**
	 * True when level l2 lists l1 among the comma-separated entries in field [2] of its info; when
	 * field [0] is "0" that list is not read. An index below zero or past the last level gives
	 * false, so a link toward a missing level stays hidden.
	 */
	private boolean hasConnection(int l1, int l2) {
		DataManager dm = DataManager.getInstance();
		if (l1 < 0 || l2 >= dm.getNMaxLevels(this.levelSet))
			return false;
		String[] info2 = dm.getLevelInfo(levelSet, l2);
		if (!"0".equals(info2[0])) {
			String[] rctBlockers = info2[2].split(",");
			for (int i = 0; i < rctBlockers.length; i++)
				if (Integer.parseInt(rctBlockers[i]) == l1) {
					return true;
				}
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Column is position - row*7 and row/2 counts level rows, so index = row/2*4 + column/2;
		// position 16 (row 2, column 2) is level 5. Odd rows map onto the level row above them, so
		// a connector row is drawn as content while that row has a level in that column.
		if (position/7/2*4+(position - ((position/7)*7))/2 <DataManager.getInstance().getNMaxLevels(levelSet)){
			return getViewLevelsNew(position, convertView, parent);
		}else{
			return getViewPadding(position, convertView, parent);
		}
	}

	
	private View getViewLevelsNew(int position, View convertView, ViewGroup parent) {
		
		// The tag records the shape last applied to a reused view; "N" marks a fresh inflate, so
		// the first branch taken always sets layout params.
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.level_adapter_all, null);
			convertView.setTag("N");
		}
		int numRiga = position / 7;
		// Because a row is 7 cells wide, position parity matches column parity only in even rows;
		// in odd rows the odd positions fall on columns 0, 2, 4 and 6.
		if (numRiga % 2 == 0) {
			if (position % 2 == 0) {	
				// Full-size tile; position 6 is level 3.
				int li = numRiga / 2 * 4 + (position - (numRiga * 7)) / 2;
				
				// Layout params are replaced only when the shape changes, so a view reused for the
				// same shape keeps its params untouched.
				if (!convertView.getTag().equals("E")) {
					convertView.setLayoutParams(glp11);
					convertView.setMinimumWidth(cellSize);
					convertView.setTag("E");
				}
				setImage(getLevelInfo(li), convertView);
			} else {
				
				// Narrow strip between two tiles: li1 is the tile on its left and li2 the one on
				// its right, so position 1 links levels 0 and 1.
				int li1 = numRiga / 2 * 4 + (position - 1 - (numRiga * 7)) / 2;
				int li2 = numRiga / 2 * 4 + (position + 1 - (numRiga * 7)) / 2;

				if (!convertView.getTag().equals("V")) {
					convertView.setLayoutParams(glp31);
					convertView.setTag("V");
				}
				// The line shows only if the right-hand level depends on the left-hand one; image,
				// award and number table are cleared because the reused view may have been a tile.
				if (numRiga / 2 * 4 + (position - (numRiga * 7)) / 2 < DataManager.getInstance().getNMaxLevels(levelSet) && hasConnection(li1, li2)) {
					convertView.findViewById(R.id.verticalLine).setVisibility(
							View.VISIBLE);
				} else {
					convertView.findViewById(R.id.verticalLine).setVisibility(
							View.INVISIBLE);
				}
				((ImageView)convertView.findViewById(R.id.img)).setImageResource(R.drawable.empty);
				convertView.findViewById(R.id.LALImageViewAward).setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.LALTableLayout).setVisibility(View.INVISIBLE);

			}
		} else {
			if (position % 2 == 0) {
				// Small corner square between connectors; it is always blank.
				if (!convertView.getTag().equals("S")) {
					convertView.setLayoutParams(glp33);
					convertView.setTag("S");
				}
				convertView.findViewById(R.id.verticalLine).setVisibility(View.INVISIBLE);
				((ImageView)convertView.findViewById(R.id.img)).setImageResource(R.drawable.empty);
				convertView.findViewById(R.id.LALImageViewAward).setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.LALTableLayout).setVisibility(View.INVISIBLE);
			} else {
				// Strip linking the tile above (position - 7) to the tile below (position + 7);
				// position 9 links level 1 to level 5.
				int li1 = (numRiga-1) / 2 * 4 + (position - 7 - ((numRiga-1) * 7)) / 2;
				int li2 = (numRiga+1) / 2 * 4 + (position + 7 - ((numRiga+1) * 7)) / 2;
				if (!convertView.getTag().equals("H")) {
					convertView.setLayoutParams(glp13);
					convertView.setTag("H");
				}
				if (hasConnection(li1, li2)) {
					convertView.findViewById(R.id.verticalLine).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.verticalLine).setVisibility(View.INVISIBLE);
				}
				
				((ImageView)convertView.findViewById(R.id.img)).setImageResource(R.drawable.empty);
				ImageView iwAward = (ImageView) convertView.findViewById(R.id.LALImageViewAward);
				TableLayout tbLevel = (TableLayout) convertView.findViewById(R.id.LALTableLayout);

				iwAward.setVisibility(View.INVISIBLE);
				tbLevel.setVisibility(View.INVISIBLE);
			}}
		convertView.invalidate();
		return convertView;
	}

	
	/**
	 * Blank filler past the last level: every cell shows the empty image with every overlay
	 * hidden. Even rows use the thin H and S shapes instead of full tiles, so trailing rows shrink
	 * to one third of a tile's height.
	 */
	private View getViewPadding(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.level_adapter_all, null);
			convertView.setTag("N");
		}
		int numRiga = position / 7;
		// Same parity rule as getViewLevelsNew: in even rows the even positions are the wide
		// columns, in odd rows the odd ones.
		if (numRiga % 2 == 0) {
			if (position % 2 == 0) {	
				if (!convertView.getTag().equals("H")) {
					convertView.setLayoutParams(glp13);
					convertView.setTag("H");
				}
				ImageView img = (ImageView) convertView.findViewById(R.id.img);
				img.setImageResource(R.drawable.empty);

				ImageView iwAward = (ImageView) convertView.findViewById(R.id.LALImageViewAward);
				TableLayout tbLevel = (TableLayout) convertView.findViewById(R.id.LALTableLayout);

				iwAward.setVisibility(View.INVISIBLE);
				tbLevel.setVisibility(View.INVISIBLE);

				convertView.findViewById(R.id.verticalLine).setVisibility(View.INVISIBLE);
				
			} else {
				if (!convertView.getTag().equals("S")) {
					convertView.setLayoutParams(glp33);
					convertView.setTag("S");
				}
				convertView.findViewById(R.id.verticalLine).setVisibility(View.INVISIBLE);
				((ImageView)convertView.findViewById(R.id.img)).setImageResource(R.drawable.empty);
				convertView.findViewById(R.id.LALImageViewAward).setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.LALTableLayout).setVisibility(View.INVISIBLE);
			}
		} else {
			if (position % 2 == 0) {
				if (!convertView.getTag().equals("S")) {
					convertView.setLayoutParams(glp33);
					convertView.setTag("S");
				}
				convertView.findViewById(R.id.verticalLine).setVisibility(View.INVISIBLE);
				((ImageView)convertView.findViewById(R.id.img)).setImageResource(R.drawable.empty);
				convertView.findViewById(R.id.LALImageViewAward).setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.LALTableLayout).setVisibility(View.INVISIBLE);
			} else {
				if (!convertView.getTag().equals("H")) {
					convertView.setLayoutParams(glp13);
					convertView.setTag("H");
				}
				ImageView img = (ImageView) convertView.findViewById(R.id.img);
				img.setImageResource(R.drawable.empty);

				ImageView iwAward = (ImageView) convertView.findViewById(R.id.LALImageViewAward);
				TableLayout tbLevel = (TableLayout) convertView.findViewById(R.id.LALTableLayout);

				iwAward.setVisibility(View.INVISIBLE);
				tbLevel.setVisibility(View.INVISIBLE);

				convertView.findViewById(R.id.verticalLine).setVisibility(View.INVISIBLE);
			}}
		convertView.invalidate();
		return convertView;
	}

	/**
	 * Expects the array built by getLevelInfo and a view inflated from level_adapter_all.
	 */
	public void setImage(String[] st,View cv){
		ImageView img = (ImageView) cv.findViewById(R.id.img);
		
		ImageView iwAward = (ImageView) cv.findViewById(R.id.LALImageViewAward);
		TableLayout tbLevel = (TableLayout) cv.findViewById(R.id.LALTableLayout);	
		TableRow table = (TableRow) cv.findViewById(R.id.LALTableLevels);
		// Made visible first because a reused view may still have it hidden from a locked level.
		table.setVisibility(View.VISIBLE);
		
		// With no award, an unlocked tile shows its global number in the custom typeface; a locked
		// tile's text is not set here.
		if (st[1] == null) {
			if (st[0].equals("0")) {
				TextView textScore = (TextView) table.getChildAt(0);
				textScore.setText(st[3]);
				textScore.setTypeface(typeFontFace);
			}
			iwAward.setVisibility(View.INVISIBLE);
			tbLevel.setVisibility(View.VISIBLE);
		} else {
			iwAward.setVisibility(View.VISIBLE);
			// Field [1] indexes the award icon array; the completed branches below swap in the
			// matching taken icon.
			iwAward.setImageResource(DataManager.getInstance().getAwards()[Integer.parseInt(st[1])]);
			tbLevel.setVisibility(View.INVISIBLE);
		}

		// Not completed: normal or locked
		if (st[2].equals("0")) {
			// A locked level shows the lock image and hides the number row.
			if (st[0].equals("0"))
				img.setImageResource(R.drawable.block_normal);
			else
			{
				img.setImageResource(R.drawable.block_lock);
				table.setVisibility(View.INVISIBLE);
			}
		}
		// Completato
		else if (st[2].equals("1")) {
			// States "1" and "2" differ only in the tile image; any other state leaves the image
			// from the previous bind.
			img.setImageResource(R.drawable.block_completed);
			if (st[1] != null) {
				iwAward.setImageResource(DataManager.getInstance().getAwardsTaken()[Integer.parseInt(st[1])]);
			}
		}
		// Completato - perfecto !
		else if (st[2].equals("2")) {
			img.setImageResource(R.drawable.block_completed_perfect);
			if (st[1] != null) {
				iwAward.setImageResource(DataManager.getInstance().getAwardsTaken()[Integer.parseInt(st[1])]);
			}
		}
	}
}
