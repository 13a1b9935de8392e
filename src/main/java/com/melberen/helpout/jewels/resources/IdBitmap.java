/*
 * Pairs an integer id with a Bitmap; after recycle frees the bitmap, it cannot be drawn.
 */
package com.melberen.helpout.jewels.resources;

import android.graphics.Bitmap;

public class IdBitmap {
	public int 		id;
	public Bitmap 	bitmap;
	
	public IdBitmap(int id, Bitmap bitmap) {
		this.id		 = id;
		this.bitmap  = bitmap;
	}
	
	public void recycle() {
		bitmap.recycle();
	}
}
