/*
 * Holds the blocks of a sliding-block puzzle on a 6×6 grid, built from a level string, and
 * converts between touch pixels and grid cells. Drag handlers call moveBlock, which clamps a
 * block's pixel position against walls and other blocks through checkFreeCell.
 * getBlockGridAlignment then snaps the pixel position to the nearest cell and stores it as the
 * grid position, which the collision tests read. The autoMove methods animate a block in 3-pixel
 * steps with a short sleep per step. draw must run before any conversion, because draw is what
 * sizes the border and the cells from the canvas width.
 */
package com.melberen.helpout.jewels.gameView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.melberen.helpout.jewels.resources.ImageResourceManager;

import java.util.ArrayList;

public class WorldModel{
	
	/**
	 * The index in this list is the block id taken by every method; the last block parsed is the
	 * player block.
	 */
	private ArrayList<Block> arrayBlocks;
	private int cellDimension;
	private int borderDimension;
	private Bitmap bitmap;
	/**
	 * Stays true until the first draw sizes the board and loads the background; until then
	 * borderDimension and cellDimension are 0.
	 */
	boolean firstDraw;
	private int skin;
	private int level;
	/**
	 * Set when the player block ends with its origin in column 4, either by moveBlock or by
	 * autoMoveBlockRight.
	 */
	boolean winner;

	
	public WorldModel(int skin, int level, String startLevel) {
		this.skin =skin;
		this.level=level;
		firstDraw=true;
		winner=false;
		// Only the part before the first "-" describes blocks, and its length must be a multiple
		// of 4, or substring throws StringIndexOutOfBoundsException. Example: "V302H214" gives a
		// vertical three-cell block at (0,2) and a horizontal two-cell player block at (1,4).
		startLevel = startLevel.split("-")[0];
		int counter = 0;
		arrayBlocks = new ArrayList<Block>();
		
		// each block is encoded in 4 chars: orientation, length, grid x, grid y
		while (counter<startLevel.length()){
			boolean isHorizontal = false;
			boolean isTwoDim = false;
			boolean isPlayer = false;
			
			String block = startLevel.substring(counter, counter+4);
			
			if(block.substring(0,1).equals("H"))
				isHorizontal=true;
			// Any length digit other than 2 makes a three-cell block, matching dim in moveBlock.
			if(Integer.parseInt(block.substring(1,2))==2)
				isTwoDim=true;
			if((counter+4)==startLevel.length())
				isPlayer=true;

			arrayBlocks.add(new Block(isTwoDim,isPlayer,isHorizontal, Integer.parseInt(block.substring(2, 3)), Integer.parseInt(block.substring(3, 4))));
			
			counter=counter+4;
		}
		
	}

	/**
	 * Sets the pixel Y directly, with no collision checks, in 3-pixel steps while i stays at or
	 * below finish. Example: start 100, finish 130 gives 100, 103, …, 130, which is 11 frames. It
	 * uses postInvalidate, which may be called from a non-UI thread, and the 5 ms sleeps would
	 * stall the UI thread if run there.
	 */
	public void autoMoveBlockUp(int idBlock, int start, int finish, int final_col, View view) {
		Block b = arrayBlocks.get(idBlock);
		for (int i=start; i<=finish; i=i+3){
			b.setPositionViewY(i);

			postInvalidateCol(final_col,view);
			sleep();
		}
	}
	
	/**
	 * Unlike the auto version, each 3-pixel step goes through moveBlock, so obstacles clamp the
	 * block; jump is subtracted from each step first. invalidate must be called on the UI thread.
	 */
	public void moveBlockUp(int idBlock, int start, int finish,int jump,int final_col, View view) {
		for (int i=start; i<=finish; i=i+3){
			moveBlock(idBlock,(int)getArrayBlocks().get(idBlock).getPositionViewX(), i-jump);
			
			invalidateCol(final_col,view);
		}
	}

	/**
	 * Mirrors autoMoveBlockUp but counts down by 3; if start is below finish, no frame is drawn.
	 */
	public void autoMoveBlockDown(int idBlock, int start, int finish, int final_col, View view) {
		Block b = arrayBlocks.get(idBlock);
		for (int i=start; i>=finish; i=i-3){
			b.setPositionViewY(i);
			
			postInvalidateCol(final_col,view);
			sleep();
		}
	}

	public void moveBlockDown(int idBlock, int start, int finish, int jump,int final_col, View view) {
		for (int i=start; i>=finish; i=i-3){
			moveBlock(idBlock,(int)getArrayBlocks().get(idBlock).getPositionViewX(), i-jump);
			
			invalidateCol(final_col,view);
		}
	}

	public void autoMoveBlockLeft(int idBlock, int start, int finish, int final_row, View view) {
		Block b = arrayBlocks.get(idBlock);
		for (int i=start; i>=finish; i=i-3){
			b.setPositionViewX(i);
			
			postInvalidateRow(final_row,view);
			sleep();
		}
	}
	
	public void moveBlockLeft(int idBlock, int start, int finish, int jump, int final_row, View view) {
		for (int i=start; i>=finish; i=i-3){
			moveBlock(idBlock,i-jump,(int)getArrayBlocks().get(idBlock).getPositionViewY());
			
			invalidateRow(final_row,view);
		}
	}
	
	/**
	 * The win test after the animation reads the grid X, not the pixel X.
	 */
	public void autoMoveBlockRight(int idBlock, int start, int finish, int final_row, View view) {
		Block b = arrayBlocks.get(idBlock);
		for (int i=start; i<=finish; i=i+3){
			b.setPositionViewX(i);
			
			postInvalidateRow(final_row,view);
			sleep();
		}	
		if(b.isPlayer() && b.getPositionGridX()==4) 
			winner=true;
	}
	
	public void moveBlockRight(int idBlock, int start, int finish,int jump,int final_row,View view) {
		for (int i=start; i<=finish; i=i+3){
			moveBlock(idBlock,i-jump,(int)getArrayBlocks().get(idBlock).getPositionViewY());
			
			invalidateRow(final_row,view);
		}
	}
	

	/**
	 * The dirty rectangle is one column across the full board height. Example: with border 9 and
	 * cell 77, column 2 gives x 163 to 240 and y 9 to 471.
	 */
	private void invalidateCol(int final_col, View view){
		view.invalidate(borderDimension+cellDimension*final_col	, borderDimension, 	borderDimension+cellDimension*(final_col+1)	, borderDimension+cellDimension*6);
	}
	
	private void invalidateRow(int final_row, View view){
		view.invalidate(borderDimension					, borderDimension+cellDimension*(final_row), 	borderDimension+cellDimension*6		, borderDimension+cellDimension*(final_row+1));
	}
	
	/**
	 * The row rectangle reaches one border further to the right and bottom than invalidateRow's.
	 */
	private void postInvalidateRow(int final_row, View view){
		view.postInvalidate(borderDimension					, borderDimension+cellDimension*(final_row), 	borderDimension+cellDimension*6+borderDimension		, borderDimension+cellDimension*(final_row+1)+borderDimension);
	}

	private void postInvalidateCol(int final_col, View view){
		view.postInvalidate(borderDimension+cellDimension*final_col	, borderDimension, 	borderDimension+cellDimension*(final_col+1)	, borderDimension+cellDimension*6);
	}
	
	
	public void draw(Canvas canvas) {
		
		if(firstDraw){
			int width_canvas = canvas.getWidth();
			// Example: a width of 480 gives a border of 9 (the division is already integer, so
			// floor changes nothing) and a cell of (480 − 18) / 6 = 77, so the board spans pixels
			// 9 to 471.
			borderDimension = (int)Math.floor(width_canvas/50);
			cellDimension = (int)Math.floor((width_canvas-borderDimension*2)/6);
			firstDraw=false; 
			
			bitmap = ImageResourceManager.getInstance().getBackgroundImage(canvas,skin,level);
		}
		
		// Blocks are drawn after the background so they sit on top, in list order.
		Paint paintBackGround = new Paint();
		
		canvas.drawBitmap(bitmap, 0, 0, paintBackGround);
		
		
		for (Block b : arrayBlocks) {
			b.draw(canvas, cellDimension,skin,level);
		}
	}

	private void sleep() {
		try {
			// An interruption is only logged, and the animation goes on with the next frame.
			Thread.sleep(5);
			} catch (InterruptedException e) {
			  e.printStackTrace();
			}
	}

	public int checkIfIsBlock(int action_x, int action_y) {
		// Floor conversion picks the cell that contains the point. A block covers its origin and
		// the next cell along its axis, plus a third cell when it is not two-cell. The method
		// returns the first matching index or -1; touches outside the board map to -1 or 6 and
		// match nothing.
		Point p = fromViewToGrid(action_x,action_y,false);
		for (int i=0;i<arrayBlocks.size();i++) {
			Block b = arrayBlocks.get(i);
			if((b.getPositionGridX()==p.x && b.getPositionGridY()==p.y) ||
					(b.isHorizontal() && b.getPositionGridY()==p.y && p.x-1==b.getPositionGridX()) ||
					(b.isHorizontal() && b.getPositionGridY()==p.y && !b.isTwoDim() && p.x-2==b.getPositionGridX()) ||
					(!b.isHorizontal() && b.getPositionGridX()==p.x && p.y-1==b.getPositionGridY()) ||
					(!b.isHorizontal() && b.getPositionGridX()==p.x && !b.isTwoDim() && p.y-2==b.getPositionGridY()))
				return i;

		}
		return -1;
	}

	public void moveBlock(int block, int action_x, int action_y) {
		int maxFree=0,minFree=0;
		Point newFreeP;
		Block b = arrayBlocks.get(block);
		int dim = b.isTwoDim() ? 2 : 3;
		
		if(b.isHorizontal()){
			int oldFreeP = getArrayBlocks().get(block).getPositionGridX();
			newFreeP = fromViewToGrid(action_x, action_y,false);
			
			// Scans left from the cell beside the block toward the target; the first occupied cell
			// i stops the block at i + 1.
			for (int i=oldFreeP-1; i>=newFreeP.x; i--) {
				if (checkFreeCell(block,i,newFreeP.y)==false) {
					minFree = i+1;
					action_x = fromGridToView(minFree,newFreeP.y).x;
					break;
				}
			}	
			// Scans right, testing cell i + dim, the first cell past the block's far end if its
			// origin were i. Example: a two-cell block at x = 1 dragged to column 3 with a block
			// in column 4: i = 1 tests 3 (free), i = 2 tests 4 (occupied), so the origin stops at
			// 2. With no obstacle, action_x is kept and the block follows the finger.
			for (int i=oldFreeP; i<=newFreeP.x; i++) {
				if (checkFreeCell(block,i+dim,newFreeP.y)==false) {
					maxFree = i;
					// Off-board columns count as occupied, so a two-cell player reaching origin 4
					// tests column 6, is stopped there and sets winner.
					if(b.isPlayer() && i==4) 
						winner=true;
					action_x = fromGridToView(maxFree,newFreeP.y).x;
					break;
				}
			}
			b.setPositionViewX(action_x);	
			
		}
		else{
			// The same two scans along Y; vertical moves never set winner.
			int oldFreeP = getArrayBlocks().get(block).getPositionGridY();
			newFreeP = fromViewToGrid(action_x, action_y,false);
			
			for (int i=oldFreeP-1; i>=newFreeP.y; i--) {
				if (checkFreeCell(block,newFreeP.x,i)==false) {
					minFree = i+1;
					action_y = fromGridToView(newFreeP.x,minFree).y;
					break;
				}
			}	
			for (int i=oldFreeP; i<=newFreeP.y; i++) {
				if (checkFreeCell(block,newFreeP.x,i+dim)==false) {
					maxFree = i;
					action_y = fromGridToView(newFreeP.x,maxFree).y;
					break;
				}
			}
			b.setPositionViewY(action_y);
		}
	}

	/**
	 * Rounds rather than floors, so a block more than half a cell along snaps forward. Example:
	 * with border 9 and cell 77, pixel X 130 gives 121 / 77 ≈ 1.57, so column 2, and the method
	 * returns 163. The returned pixel lies along the block's axis.
	 */
	public int getBlockGridAlignment(int block) {
		Block b = arrayBlocks.get(block);
		
		//align
		b.setPositionGridX(fromViewToGrid((int)b.getPositionViewX(), (int)b.getPositionViewY(), true).x);
		b.setPositionGridY(fromViewToGrid((int)b.getPositionViewX(), (int)b.getPositionViewY(), true).y);
	
		return b.isHorizontal() ? fromGridToView(b.getPositionGridX(), b.getPositionGridY()).x : fromGridToView(b.getPositionGridX(), b.getPositionGridY()).y;
	
	}

	public boolean checkFreeCell(int block, int x, int y) {
		// Cells outside 0 to 5 count as occupied, which is what stops blocks at the walls; the
		// moving block is skipped so it never blocks itself.
		if (x<0 || x>5 || y<0 || y>5)
			return false;
		for (int i=0;i<arrayBlocks.size();i++) {
			if(i!=block){
				Block b = arrayBlocks.get(i);
				if((b.getPositionGridX()==x && b.getPositionGridY()==y) ||
						(b.isHorizontal() && b.getPositionGridY()==y && x-1==b.getPositionGridX()) ||
						(b.isHorizontal() && b.getPositionGridY()==y && !b.isTwoDim() && x-2==b.getPositionGridX()) ||
						(!b.isHorizontal() && b.getPositionGridX()==x && y-1==b.getPositionGridY()) ||
						(!b.isHorizontal() && b.getPositionGridX()==x && !b.isTwoDim() && y-2==b.getPositionGridY()))
					return false;
			}
		}
		return true;
	}

	public Point fromViewToGrid(int x, int y, boolean withApproximation) {
		int x_p, y_p;
		// Points left of or above the board give -1 and points past its far edge give 6, and
		// checkFreeCell rejects both.
		if(x<borderDimension) x_p = -1;
		else if(x>borderDimension+cellDimension*6) x_p=6;
		
		else if(withApproximation) x_p = (int) Math.round((double)(x-borderDimension)/cellDimension);
		else x_p = (int) Math.floor((x-borderDimension)/cellDimension);
		
		if(y<borderDimension) y_p = -1;
		else if(y>borderDimension+cellDimension*6) y_p=6;
		
		else if(withApproximation) y_p = (int) Math.round((double)(y-borderDimension)/cellDimension);
		else y_p = (int) Math.floor((y-borderDimension)/cellDimension);

		return new Point(x_p,y_p);
	}
	

	/**
	 * Returns the top-left pixel of the cell.
	 */
	public Point fromGridToView(int x, int y) {
		int x_p = borderDimension+cellDimension*x;
		int y_p = borderDimension+cellDimension*y;
		return new Point(x_p,y_p);
	}

	public int getCellDimension() {
		return cellDimension;
	}


	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Block> getArrayBlocks() {
		return arrayBlocks;
	}


	public boolean isWinner() {
		return winner;
	}

	
}
