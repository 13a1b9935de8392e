/*
 * Holds one player's saved progress and preferences as a Serializable object: per-set level
 * results, counts of completed levels and awards, which skins are unlocked, and where the player
 * last was. The constructor sizes the twelve per-set level arrays and the skin table from
 * DataManager, so DataManager must be ready before a new User is built. setLevelCompleted and
 * setAwardAchievedAt are the only methods that keep the counters in step with the arrays they
 * summarise. getLevelCompleted and setLevelCompleted pick one of the twelve arrays by set index
 * through the same switch.
 */
package com.melberen.helpout.jewels.resources.v1;

import com.melberen.helpout.jewels.resources.Constants;
import com.melberen.helpout.jewels.resources.DataManager;

import java.io.Serializable;
import java.util.Date;

public class User implements Serializable
{
	
	/**
	 * Fixed so saved profiles still deserialize after the class is recompiled; changing it makes
	 * previously stored users unreadable.
	 */
	private static final long serialVersionUID = -9016917399596034392L;

	/**
	 * Count of distinct awards, raised only by setAwardAchievedAt when an award changes from false
	 * to true.
	 */
	protected short											nAwardsAchieved;
	protected short											lastSkinSelected;
	/**
	 * One array per level set, sized from DataManager; setLevelCompleted treats a stored 0 as a
	 * level not yet counted in nLevelsAchieved.
	 */
	protected short[] 										levelsCompletedSet0;
	protected short[] 										levelsCompletedSet1;
	protected short[] 										levelsCompletedSet2;
	protected short[] 										levelsCompletedSet3;
	protected short[] 										levelsCompletedSet4;
	protected short[] 										levelsCompletedSet5;
	protected short[]                                       levelsCompletedSet6;
	protected short[]                                       levelsCompletedSet7;
	protected short[]                                       levelsCompletedSet8;
	protected short[]                                       levelsCompletedSet9;
	protected short[]                                       levelsCompletedSet10;
	protected short[]                                       levelsCompletedSet11;
	/**
	 * Per-set count of counted levels, indexed by set number and kept in step with the arrays
	 * above by setLevelCompleted.
	 */
	protected int[] 										nLevelsAchieved;
	protected int											score;
	protected String										name;
	/**
	 * Fixed at 44 entries by the constructor; indexes passed to setAwardAchievedAt and
	 * getAwardsAchievedAt must stay in 0..43.
	 */
	protected boolean[] 									awardsAchieved;
	/**
	 * Per-set award count; Utility.isSetBlocked reads it to decide whether the following set is
	 * unlocked.
	 */
	protected short[] 										awardsAchievedPerSet;
	protected boolean[] 									availableSkins;
	
	/**
	 * Both start at -1 in the constructor and keep that value until a caller records a level.
	 */
	protected short                                             lastLevelSet;
	protected int                                               lastLevel;
	protected boolean                                           viewDialog;
	protected int 												numAction;
	protected String											lastMessageCode;
	protected String                                            lastCrossMarketingCode;
	protected int 												crossMarketingCounter;
	protected boolean											random;
	protected Date 												lastAccessSolutionDate;
	protected Date                                              lastAccessDate;
	protected int                                               daysOfUnblocking;

	protected boolean 											instructions;

	public User()
	{
		// Because the class is Serializable, this constructor is not run when a profile is
		// deserialized, so a loaded user keeps the array lengths it was saved with even if
		// DataManager later reports different level counts.
		levelsCompletedSet0 = new short[DataManager.getInstance().getNMaxLevels(0)];
		levelsCompletedSet1 = new short[DataManager.getInstance().getNMaxLevels(1)];
		levelsCompletedSet2 = new short[DataManager.getInstance().getNMaxLevels(2)];
		levelsCompletedSet3 = new short[DataManager.getInstance().getNMaxLevels(3)];
		levelsCompletedSet4 = new short[DataManager.getInstance().getNMaxLevels(4)];
		levelsCompletedSet5 = new short[DataManager.getInstance().getNMaxLevels(5)];
		levelsCompletedSet6 = new short[DataManager.getInstance().getNMaxLevels(6)];
		levelsCompletedSet7 = new short[DataManager.getInstance().getNMaxLevels(7)];
		levelsCompletedSet8 = new short[DataManager.getInstance().getNMaxLevels(8)];
		levelsCompletedSet9 = new short[DataManager.getInstance().getNMaxLevels(9)];
		levelsCompletedSet10 = new short[DataManager.getInstance().getNMaxLevels(10)];
		levelsCompletedSet11 = new short[DataManager.getInstance().getNMaxLevels(11)];
		nLevelsAchieved = new int[Constants.N_SETS];
		name = Constants.DEF_PLAYER_NAME;
		// The award table size is a literal here rather than a constant, so it must match the
		// number of award indexes the game uses.
		awardsAchieved = new boolean[44];
		awardsAchievedPerSet = new short[Constants.N_SETS];
		availableSkins = new boolean[Constants.N_SKINS];
		
		DataManager dm = DataManager.getInstance();
		
		// Skins whose set from DataManager is 0 start unlocked; all others start locked until
		// setAvailableSkinsAt is called.
		for(int i=0; i<Constants.N_SKINS; i++)
			if(dm.getSkinSetAt(i) == 0)
				availableSkins[i] = true;
			else
				availableSkins[i] = false;
		
		lastLevelSet = -1;
		lastLevel = -1;
		viewDialog = true;
		numAction = 0;
		crossMarketingCounter = 0;
		lastAccessSolutionDate = null;
		instructions = false;
	}

	public int getNAchievedLevels(int index)
	{
		return nLevelsAchieved[index];
	}
	
	public int getNAwardsAchieved()
	{
		return nAwardsAchieved;
	}

	public short getLastSkinSelected()
	{
		return lastSkinSelected;
	}

	public void setLastSkinSelected(short lastSkinSelected)
	{
		this.lastSkinSelected = lastSkinSelected;
	}

	/**
	 * Counters move only on the first award of index i, so repeated calls are harmless: awarding
	 * i=3 in set 2 twice leaves nAwardsAchieved at 1 and awardsAchievedPerSet[2] at 1. The set
	 * argument is taken as given and is not checked against i.
	 */
	public void setAwardAchievedAt(int i, int set)
	{
		if(!awardsAchieved[i])
		{
			nAwardsAchieved++;
			awardsAchievedPerSet[set]++;
		}
		awardsAchieved[i] = true;
	}
	
	public boolean getAwardsAchievedAt(int i)
	{
		return awardsAchieved[i];
	}
	
	public void setAvailableSkinsAt(int i)
	{
		availableSkins[i] = true;
	}

	public boolean getAvailableSkinsAt(int i)
	{
		return availableSkins[i];
	}

	public short getAwardsAchievedPerSet(int set)
	{
		return awardsAchievedPerSet[set];
	}
	
	/**
	 * Replaces the whole table without recomputing nAwardsAchieved or awardsAchievedPerSet, so the
	 * caller must keep those counts consistent.
	 */
	public void setAwardsAchieved(boolean[] awardsAchieved)
	{
		this.awardsAchieved = awardsAchieved;
	}

	/**
	 * Returns the stored value for a level; a level index outside the chosen set's array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public short getLevelCompleted(short levelSet, int level)
	{
		short[] tmp;
		
		switch(levelSet)
		{
		case 0:
			tmp = levelsCompletedSet0;
			break;
		case 1:
			tmp = levelsCompletedSet1;
			break;	
		case 2:
			tmp = levelsCompletedSet2;
			break;	
		case 3:
			tmp = levelsCompletedSet3;
			break;	
		case 4:
			tmp = levelsCompletedSet4;
			break;	
		case 5:
			tmp = levelsCompletedSet5;
			break;	
		case 6:
			tmp = levelsCompletedSet6;
			break;	
		case 7:
			tmp = levelsCompletedSet7;
			break;	
		case 8:
			tmp = levelsCompletedSet8;
			break;
		case 9:
			tmp = levelsCompletedSet9;
			break;	
		case 10:
			tmp = levelsCompletedSet10;
			break;	
		case 11:
			tmp = levelsCompletedSet11;
			break;	
		// Any set index outside 0..11 reads from set 0 instead of failing.
		default:
			tmp = levelsCompletedSet0;
			break;
		}
		
		return tmp[level];
	}
	
	public void setLevelCompleted(short levelSet, int level, short levelValue)
	{
		short[] tmp;
		
		switch(levelSet)
		{
		case 0:
			tmp = levelsCompletedSet0;
			break;
		case 1:
			tmp = levelsCompletedSet1;
			break;	
		case 2:
			tmp = levelsCompletedSet2;
			break;	
		case 3:
			tmp = levelsCompletedSet3;
			break;	
		case 4:
			tmp = levelsCompletedSet4;
			break;	
		case 5:
			tmp = levelsCompletedSet5;
			break;	
		case 6:
			tmp = levelsCompletedSet6;
			break;	
		case 7:
			tmp = levelsCompletedSet7;
			break;	
		case 8:
			tmp = levelsCompletedSet8;
			break;
		case 9:
			tmp = levelsCompletedSet9;
			break;	
		case 10:
			tmp = levelsCompletedSet10;
			break;	
		case 11:
			tmp = levelsCompletedSet11;
			break;	
		default:
			tmp = levelsCompletedSet0;
			break;
		}
		
		// The count grows only when the previous value is 0, so rewriting an already nonzero
		// entry, such as raising a result from 1 to 3, leaves nLevelsAchieved unchanged.
		if(tmp[level] == 0)
			nLevelsAchieved[levelSet]++;
		tmp[level] = levelValue;
	}

	public int getScore()
	{
		return score;
	}

	public void setScore(int score)
	{
		this.score = score;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public short getLastLevelSet()
	{
		return lastLevelSet;
	}

	public void setLastLevelSet(short lastLevelSet)
	{
		this.lastLevelSet = lastLevelSet;
	}

	public int getLastLevel()
	{
		return lastLevel;
	}

	public void setLastLevel(int lastLevel)
	{
		this.lastLevel = lastLevel;
	}
	
	public boolean getViewDialog()
	{
		return viewDialog;
	}
	
	public void setViewDialog(boolean viewDialog)
	{
		this.viewDialog = viewDialog;
	}
	
	public int getNumAction()
	{
		return numAction;
	}
	
	public void setNumAction(int numAction)
	{
		this.numAction = numAction;
	}
	
	public String getLastMessageCode()
	{
		return lastMessageCode;
	}
	
	public void setLastMessageCode(String lastMessageCode)
	{
		this.lastMessageCode = lastMessageCode;
	}
	
	public String getLastCrossMarketingCode()
	{
		return lastCrossMarketingCode;
	}
	
	public void setLastCrossMarketingCode(String lastCrossMarketingCode)
	{
		this.lastCrossMarketingCode = lastCrossMarketingCode;
	}
	
	public int getCrossMarketingCounter()
	{
		return crossMarketingCounter;
	}
	
	public void setCrossMarketingCounter(int crossMarketingCounter)
	{
		this.crossMarketingCounter = crossMarketingCounter;
	}
	
	public boolean isRandom()
	{
		return random;
	}

	public void setRandom(boolean random)
	{
		this.random = random;
	}
	
	public Date getLastAccessSolutionDate()
	{
		return lastAccessSolutionDate;
	}

	public void setLastAccessSolutionDate(Date lastAccessSolutionDate)
	{
		this.lastAccessSolutionDate = lastAccessSolutionDate;
	}
	
	public Date getLastAccessDate()
	{
		return lastAccessDate;
	}

	public void setLastAccessDate(Date lastAccessDate)
	{
		this.lastAccessDate = lastAccessDate;
	}
	
	public int getDaysOfUnblocking()
	{
		return daysOfUnblocking;
	}

	public void setDaysOfUnblocking(int daysOfUnblocking)
	{
		this.daysOfUnblocking = daysOfUnblocking;
	}
	
	public boolean getInstructions()
	{
		return instructions;
	}

	public void setInstructions(boolean instructions)
	{
		this.instructions = instructions;
	}
}
