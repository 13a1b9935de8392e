/*
 * Static helpers for the game screens: reading and clearing news files on external storage,
 * deciding whether a level set or a single level is still locked from the player's progress in
 * UserManager and the level data in DataManager, turning a set and level into one running level
 * number, and working out which block moved between the current board and the next level's
 * description.
 */
package com.melberen.helpout.jewels.utility;

import com.melberen.helpout.jewels.gameView.Block;
import com.melberen.helpout.jewels.gameView.Move;
import com.melberen.helpout.jewels.resources.Constants;
import com.melberen.helpout.jewels.resources.DataManager;
import com.melberen.helpout.jewels.resources.UserManager;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Utility
{
	/**
	 * Reads the date of the last news seen (yyyy-mm-dd hh:mm:ss) from the external storage; null
	 * when none is stored, so that every news is asked for.
	 */
	public static String readNewsLastDate()
	{
		try
		{
			// Any IOException, including a missing file or missing directory, ends in the catch
			// below and yields null.
			BufferedReader in = new BufferedReader(new FileReader(new File(Environment.getExternalStorageDirectory(), "helpoutjewels/news_last_date")));
			// Only the first line of the file is used.
			String date = in.readLine();
			in.close();
			return date;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Removes the lock kept on the external storage while news wait to be shown.
	 */
	public static void deleteNewsLockFile()
	{
		// The boolean result of delete is ignored, so a missing lock file is not an error.
		new File(Environment.getExternalStorageDirectory(), "helpoutjewels/news.lock").delete();
	}

	/**
	 * Set 0 is always open and set 11 is always locked; any other set opens once the previous set
	 * has at least 4 awards, so set 3 stays blocked while set 2 has only 3.
	 */
	public static boolean isSetBlocked(int levelSet)
	{
		if(levelSet == 0)
			return false;
		if(levelSet == 11)
			return true;
		return (UserManager.getInstance().getAwardsAchievedPerSet(levelSet-1) < 4);
	}
	
	public static boolean isLevelBlocked(short levelSet, int level)
	{
		UserManager um = UserManager.getInstance();
		DataManager dm = DataManager.getInstance();
		String[] levelInfo = dm.getLevelInfo(levelSet, level);
		// A first field of "0" means the level has no prerequisites; otherwise field 2 is a
		// comma-separated list of level indexes in the same set, such as "2,5", and any one of
		// them still at LEVEL_NOT_COMPLETED keeps this level locked.
		if(!"0".equals(levelInfo[0]))
		{
			String[] blockerLevels = levelInfo[2].split(",");
			for(int i=0; i<blockerLevels.length; i++)
				if(um.getLevelCompleted(levelSet, Integer.parseInt(blockerLevels[i])) == Constants.LEVEL_NOT_COMPLETED)
					return true;
			return false;
		}
		return false;
	}
	
	
	/**
	 * Adds the sizes of all earlier sets to the level index and makes the result 1-based: with
	 * sets of 30 and 25 levels, set 2 level 3 gives 3+30+25+1 = 59.
	 */
	public static int globalLevel(int nLevelSet, int nLevel)
	{
		int ret = nLevel;
		for(int i=0; i<nLevelSet; i++)
		{
			ret += DataManager.getInstance().getNMaxLevels(i);
		}
		return ret + 1;
	}
	
	/**
	 * Each block is described by 4 characters, the last two being single-digit grid X and Y.
	 * Expects exactly one block to differ between the two boards; it returns a move of that block
	 * along whichever axis changed, X first.
	 */
	public static Move getMove(ArrayList<Block>sourceBlocks, String nextLevelDescr){
		// Integer division drops any trailing characters that do not make a full 4-character
		// block.
		String[]blocks = new String[nextLevelDescr.length()/4];
		String differentBlock = null;
		int blockNotFound = -1;
		ArrayList<Block>arrayBlocks = new ArrayList<Block>();
		boolean[] founds = new boolean[sourceBlocks.size()];
		
		for(int i = 0; i < sourceBlocks.size(); i++){
			arrayBlocks.add(new Block(sourceBlocks.get(i)));
		}
		
		for(int i = 0; i < blocks.length; i++){
			blocks[i] = nextLevelDescr.substring(i*4, i*4+4);
			
		}
		
		for(int i = 0; i < blocks.length; i++){
			boolean found = false;
			for(int j = 0; j < arrayBlocks.size(); j++){
				if(arrayBlocks.get(j).print().equals(blocks[i])){
					found = true;
					founds[j] = true;
					break;
				}
			}
			
			// If several chunks find no match, the last one is kept.
			if(!found)
				differentBlock = blocks[i];
		}
		
		// The first source block that no chunk matched is taken as the one that moved.
		for(int i =0; i < founds.length; i++){
			if(founds[i] == false){
				blockNotFound = i;
				break;
			
			}
		}
		
		int posX1 = arrayBlocks.get(blockNotFound).getPositionGridX();
		int posY1 = arrayBlocks.get(blockNotFound).getPositionGridY();
		
		int posX2 = Integer.parseInt(differentBlock.substring(2, 3));
		int posY2 = Integer.parseInt(differentBlock.substring(3, 4));
		
		if(posX1 != posX2)
				return new Move(blockNotFound, posX1, posX2);
		else
			return new Move(blockNotFound, posY1, posY2);
			
	}
}
