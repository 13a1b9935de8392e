package com.melberen.helpout.jewels.gameView;

/**
 * One move of a block along its own axis: the grid column (horizontal blocks) or row (vertical
 * blocks) before and after the move.
 */
public class Move {
	private int blockId;
	private int startPos;
	private int endPos;

	public Move(int blockId, int startPos, int endPos) {
		this.blockId = blockId;
		this.startPos = startPos;
		this.endPos = endPos;
	}

	public int getBlockId() {
		return blockId;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}
}
