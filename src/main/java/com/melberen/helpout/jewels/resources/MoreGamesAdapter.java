/*
 * Adapts a Vector of MoreGame to list rows, inflating one moregame layout per call. Each row shows
 * the description and price text and hands its ImageView to the game, which fills it once the
 * game's image has loaded.
 */
package com.melberen.helpout.jewels.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melberen.helpout.jewels.HelpOutJewels;
import com.melberen.helpout.jewels.R;

import java.util.Vector;

public class MoreGamesAdapter extends ArrayAdapter<MoreGame> {

    /**
     * This is the same Vector passed to the constructor, so getCount and getItem reflect later
     * changes to it.
     */
    private Vector<MoreGame> moreGames;
    private Context ctx;
    
    public MoreGamesAdapter(Context context, int textViewResourceId, Vector<MoreGame> items) {
            super(context, textViewResourceId, items);
            this.moreGames = items;
            this.ctx = context;
    }
    
    public int getCount() {
        return this.moreGames.size();
	}

    public Vector<MoreGame> getMoreGames() {
        return this.moreGames;
	}

    public MoreGame getItem(int position) {
         return this.moreGames.get(position);
    }

    public long getItemId(int position) {
         return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
            
            MoreGame c = moreGames.get(position);
            
            // The context must be a HelpOutJewels activity or this cast throws. The game uses it
            // to post image updates to the UI thread.
            c.setActivity((HelpOutJewels)ctx);
            
            LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is not reused, so every call inflates a fresh row and the game rebinds
            // to the newest ImageView.
            View v = li.inflate(R.layout.moregame, null);
            
            TextView tt;
            ImageView ii;
            
            tt = (TextView)v.findViewById(R.id.txtMoreGame);
            if (tt!=null) {
            	tt.setText(c.getDescription());						
            }
            
            // The view with id lnkMoreGame receives the price, not the link.
            tt = (TextView)v.findViewById(R.id.lnkMoreGame);
            if (tt!=null) {
            	tt.setText(c.getPrice());						
            }
            
            ii = (ImageView)v.findViewById(R.id.imgMoreGame);
            if (ii!=null) {
            	c.setImageView(ii);						
            }
            
            return v;
    }
}
