/*
 * Adapts a Vector of News to list rows built from the news_element layout, showing the title, a
 * formatted date, the image and the text. NotificationResponse reads the Vector back through
 * getNews to find the tapped entry by position.
 */
package com.melberen.helpout.jewels.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melberen.helpout.jewels.NotificationResponse;
import com.melberen.helpout.jewels.R;

import java.util.Vector;

public class NewsAdapter extends ArrayAdapter<News> {

    /**
     * This is the same Vector passed to the constructor, so positions here match those used by
     * getNews callers.
     */
    private Vector<News> news;
    private Context ctx;
    
    public NewsAdapter(Context context, int textViewResourceId, Vector<News> items) {
            super(context, textViewResourceId, items);
            this.news = items;
            this.ctx = context;
    }
    
    @Override
    public int getCount() {
        return this.news.size();
	}

    public Vector<News> getNews() {
        return this.news;
	}

    @Override
    public News getItem(int position) {
         return this.news.get(position);
    }

    @Override
    public long getItemId(int position) {
         return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            
            News n = news.get(position);
            
            // The context must be a NotificationResponse or this cast throws. The entry uses it to
            // post its image to the UI thread.
            n.setActivity((NotificationResponse)ctx);
            
            	LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			// convertView is ignored, so each call inflates a new row and the entry rebinds to
    			// that row's ImageView.
    			View v = li.inflate(R.layout.news_element, null);
            
            	TextView tt;
            	ImageView ii;
            	
            	tt = (TextView)v.findViewById(R.id.txtTitolo);
    			if (tt!=null) {
    				tt.setText(n.getTitolo());						
    			}
            	
    			tt = (TextView)v.findViewById(R.id.txtData);
    			if (tt!=null) {
    				tt.setText(date_db2human(n.getData()));						
    			}

    			ii = (ImageView)v.findViewById(R.id.imgNews);
    			if (ii!=null) {
    				n.setImageView(ii);						
    			}
            	
    			tt = (TextView)v.findViewById(R.id.txtTesto);
    			if (tt!=null) {
    				tt.setText(n.getTesto());						
    			}
            
            return v;
    }
    
    /**
     * Turns a string laid out as year-month-day, with characters 0-3, 5-6 and 8-9, into
     * day/month/year: YYYY-MM-DD becomes DD/MM/YYYY. Null or empty input gives an empty string.
     * Any other string shorter than ten characters throws StringIndexOutOfBoundsException.
     */
    public String date_db2human(String db_date) {
        String ret = "";
        
        if (db_date != null && !db_date.equals("")) {
        	ret = db_date.substring(8, 10) + "/" + db_date.substring(5, 7) + "/" + db_date.substring(0, 4);
        }
        
        return ret;		        
	}
}
