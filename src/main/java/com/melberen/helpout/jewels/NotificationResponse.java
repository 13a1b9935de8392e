/*
 * Shows a list of news entries that a CommManager fetches. onCreate registers the activity as a
 * listener and asks for news newer than the date Utility has stored. The onNewsReceived callback
 * passes the Vector to a Handler, and its handleMessage calls newsReceived. newsReceived installs
 * a NewsAdapter and swaps which child of the news frame is visible. Tapping a row opens that
 * entry's link with ACTION_VIEW.
 */
package com.melberen.helpout.jewels;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.melberen.helpout.jewels.resources.CommManager;
import com.melberen.helpout.jewels.resources.MoreGame;
import com.melberen.helpout.jewels.resources.News;
import com.melberen.helpout.jewels.resources.NewsAdapter;
import com.melberen.helpout.jewels.utility.Utility;

import java.util.Vector;

public class NotificationResponse extends ListActivity implements CommManager.CommListener {
	private CommManager newsCommManager;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    boolean ret = true;
	    
	    // Only the first back press is handled here. It sends the task to the background, finishes
	    // the activity and returns true so the event is consumed; repeats and other keys get the
	    // default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	this.moveTaskToBack(true);
	    	finish();
	    }
	    else {
	    	ret = super.onKeyDown(keyCode, event);
	    }
	    
	  	return ret;
	 }
	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Handler di notifiche
		handler = new MessageHandler();
		
		// The handler is created just above and before loadNews, because onNewsReceived posts
		// through it. Built without a looper argument, it delivers on the thread that runs
		// onCreate.
		newsCommManager = new CommManager(getApplicationContext());
		newsCommManager.addListener(this);	
		newsCommManager.loadNews(Utility.readNewsLastDate());
		// newsReceived runs from the message queue rather than inside loadNews, so this layout is
		// already set when it looks up news_framelayout.
		setContentView(R.layout.news);
	}
	
	private MessageHandler handler;

	// HANDLER CALLBACKS
	private class MessageHandler extends Handler {	
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message message) {	
			switch (message.what) {
	            // 11 is the same what value that onNewsReceived passes to obtainMessage; any other
	            // value is ignored.
	            case 11: newsReceived((Vector<News>) message.obj);
	        		break;
	            default:
	        		break;
			}
		}
	};
	
	public void onMessagesReceived(Vector<String> messages) {
		// nop
	}
	
	public void onMoreGamesReceived(Vector<MoreGame> results) {
		// nop
	}
	
	public void onCrossMarketingReceived(Vector<String> crossPromotion) {
		// nop
	}
	
	public void onMoreGamesHPReceived(Vector<MoreGame> results) {
		// nop
	}
	
	public void onNewsReceived(Vector<News> results) {
		// Posting the result, instead of calling newsReceived directly, moves the view work onto
		// the handler's thread.
		Message message = handler.obtainMessage(11, results);
     	handler.sendMessage(message);
	} 
	
	public void onNewsCountReceived(Vector<Integer> results) {
		// nop
	}	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		News n = ((NewsAdapter)getListAdapter()).getNews().get(position);
	    
		Intent in = new Intent(Intent.ACTION_VIEW); 
		in.setData(Uri.parse(n.getLink()));
		// If no installed app handles the link, the exception is swallowed and the click does
		// nothing.
		try {
			startActivity(in);
		} catch (ActivityNotFoundException e) {
		}
	}
	
	private void newsReceived(Vector<News> news) {
		Utility.deleteNewsLockFile();
		
		setListAdapter(new NewsAdapter(this, R.layout.news_element, news));

		FrameLayout fl = (FrameLayout)findViewById(R.id.news_framelayout);
		// Once the list has content, the frame's first child is hidden and its second child is
		// shown.
		fl.getChildAt(0).setVisibility(View.INVISIBLE);
		fl.getChildAt(1).setVisibility(View.VISIBLE);
		fl.setBackgroundColor(Color.WHITE);
		
		getListView().setDivider(new ColorDrawable(0x999999FF));
		getListView().setDividerHeight(1);
		fl.requestLayout();
    }
}
