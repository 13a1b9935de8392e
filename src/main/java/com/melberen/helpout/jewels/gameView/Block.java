/*
 * Holds one puzzle block's grid cell, orientation and size flags, and draws it on a canvas. Its
 * pixel position comes from the grid on the first draw unless it was set earlier through the
 * setters. The bitmap is fetched once from ImageResourceManager and reused on every later draw.
 */
package com.melberen.helpout.jewels.gameView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.melberen.helpout.jewels.resources.ImageResourceManager;

public class Block {
	private boolean isTwoDim;
	private boolean isPlayer;
	private boolean isHorizontal;
	private int positionGridX;
	private int positionGridY;

	/**
	 * Random value fixed at construction and passed to ImageResourceManager when the bitmap is
	 * fetched, so a block keeps the same image across draws.
	 */
	private double tipo;
	private double positionViewX;
	private double positionViewY;

	private Bitmap bitmap;
	private Paint paint;

	public Block(boolean isTwoDim, boolean isPlayer, boolean isHorizontal,int positionGridX, int positionGridY) {
		this.isTwoDim=isTwoDim;
		this.isPlayer = isPlayer;
		this.isHorizontal=isHorizontal;
		this.positionGridX = positionGridX;
		this.positionGridY = positionGridY;

		this.tipo = Math.random();
		// -1 in both coordinates marks an unset view position for draw.
		this.positionViewX = -1;
		this.positionViewY = -1;
		this.paint=new Paint();
	}

	/**
	 * Copies only the flags and grid position; tipo and view position stay 0 and paint and bitmap
	 * stay null, so a copy's first draw does not take its position from the grid.
	 */
	public Block(Block b) {
		this.isTwoDim=b.isTwoDim;
		this.isPlayer = b.isPlayer;
		this.isHorizontal=b.isHorizontal;
		this.positionGridX = b.positionGridX;
		this.positionGridY = b.positionGridY;
	}


	public void draw(Canvas canvas, int cellSideLen, int skin, int level) {
		if(positionViewX==positionViewY && positionViewX==-1){
			// Border is the canvas width divided by 50 in integer arithmetic; on a 500-pixel
			// canvas with 40-pixel cells, grid (2,1) lands at (90, 50).
			int bordo = (int) Math.floor(canvas.getWidth()/50);
			positionViewX=(positionGridX) * cellSideLen + bordo;
			positionViewY=(positionGridY) * cellSideLen + bordo;
		}

		// Later calls with another cellSideLen, skin or level reuse this first bitmap.
		if (bitmap == null)
			bitmap = ImageResourceManager.getInstance().getImage(cellSideLen, skin, level, tipo, isTwoDim,isHorizontal,isPlayer);

		canvas.drawBitmap(bitmap,(int)positionViewX+3,(int)positionViewY+3, paint);
	}

	public String print() {
		String s = "";
		s = isHorizontal ? "H" : "V";
		s += isTwoDim ? "2" : "3";
		s += positionGridX;
		s += positionGridY;
		return s;
	}

	public double getPositionViewX() {
		return positionViewX;
	}

	public void setPositionViewX(double positionViewX) {
		this.positionViewX = positionViewX;
	}

	public double getPositionViewY() {
		return positionViewY;
	}

	public void setPositionViewY(double positionViewY) {
		this.positionViewY = positionViewY;
	}

	public boolean isTwoDim() {
		return isTwoDim;
	}

	public void setTwoDim(boolean isTwoDim) {
		this.isTwoDim = isTwoDim;
	}

	public boolean isHorizontal() {
		return isHorizontal;
	}

	public void setHorizontal(boolean isHorizontal) {
		this.isHorizontal = isHorizontal;
	}

	public int getPositionGridX() {
		return positionGridX;
	}

	public void setPositionGridX(int positionGridX) {
		this.positionGridX = positionGridX;
	}

	public int getPositionGridY() {
		return positionGridY;
	}

	public void setPositionGridY(int positionGridY) {
		this.positionGridY = positionGridY;
	}

	public boolean isPlayer() {
		return isPlayer;
	}

}
