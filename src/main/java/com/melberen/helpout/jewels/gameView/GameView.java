/*
 * ImageView that forwards every touch to an external drag listener and paints the attached
 * WorldModel over its own image. Both are assigned from outside, and nothing is drawn or forwarded
 * while they are null.
 */
package com.melberen.helpout.jewels.gameView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.melberen.helpout.jewels.HelpOutJewels;

public class GameView extends ImageView {

	public WorldModel wm;
	public HelpOutJewels.GVDragListener gvdl;
	
	public GameView(Context context) {
		super(context);
	}

	public GameView(Context context, AttributeSet atts) {
		super(context, atts);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gvdl != null) {
			gvdl.receiveEvent(event);
		}
		// Returns true even with no listener, so the view consumes every touch.
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(wm!=null)
			wm.draw(canvas);
	}

	public void setWm(WorldModel wm){
		this.wm=wm;
	}

}
