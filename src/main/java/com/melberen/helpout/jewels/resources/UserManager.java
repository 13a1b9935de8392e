/*
 * Keeps one in-memory User for the whole process and exposes its fields through pass-through
 * getters and setters. loadUserFromStorage replaces that User with one read by Java serialization
 * from a private app file, and saveUserToStorage writes the current one back to the same file.
 * Changes made through the setters stay in memory until saveUserToStorage runs. Both storage
 * methods use the Context stored by getInstance(Context), so that call must come first.
 */
package com.melberen.helpout.jewels.resources;

import android.content.Context;

import com.melberen.helpout.jewels.resources.v1.User;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Date;

public class UserManager
{
	
	/**
	 * Overwritten by every getInstance(Context) call and null until the first one.
	 */
	private Context	context;
	private User user;
	
	/**
	 * Starts with a freshly constructed User, which is what the getters see if loadUserFromStorage
	 * is never called or fails.
	 */
	private UserManager()
	{
		user = new User();
		
	}
	
	
	public static UserManager getInstance(Context context)
	{
		UserManager um = UserManagerHolder.INSTANCE;
		
		um.context = context;
		return um;
	}
	
	public static UserManager getInstance()
	{
		return UserManagerHolder.INSTANCE;
	}
	
	/**
	 * If the file is absent, openFileInput throws FileNotFoundException, an IOException, and the
	 * current user stays in place. The finally block closes the file stream even when building the
	 * ObjectInputStream or reading the object throws.
	 */
	public void loadUserFromStorage() throws IOException, ClassNotFoundException
	{
		FileInputStream fos = context.openFileInput(Constants.USER_FILENAME_V1);
		Object user;
		try {
			ObjectInputStream in = new ObjectInputStream(fos);
			user = in.readObject();
			in.close();
		} finally {
			fos.close();
		}
		// Assigned only after a complete read, so a failed read leaves the previous User. A file
		// holding another class makes this cast throw ClassCastException.
		this.user = (User) user;
	}
	
	/**
	 * MODE_PRIVATE replaces any earlier file contents with the newly serialized User. writeObject
	 * succeeds only if the User and everything it references are Serializable.
	 */
	public void saveUserToStorage() throws IOException
	{
		FileOutputStream fos = context.openFileOutput(Constants.USER_FILENAME_V1, Context.MODE_PRIVATE);
		try {
			ObjectOutput out = new ObjectOutputStream(fos);
			out.writeObject(user);
			out.close();
		} finally {
			fos.close();
		}
	}
	
	public int getNAchievedLevels(int index)
	{
		return user.getNAchievedLevels(index);
	}
	
	public int getNAwardsAchieved()
	{
		return user.getNAwardsAchieved();
	}
	
	public short getLastSkinSelected()
	{
		return user.getLastSkinSelected();
	}

	
	public void setLastSkinSelected(short lastSkinSelected)
	{
		user.setLastSkinSelected(lastSkinSelected);
	}
	
	/**
	 * Like the other setters, this only changes the in-memory User; saveUserToStorage must run for
	 * the change to survive a restart.
	 */
	public void setLevelCompleted(short levelSet, int level, short levelValue)
	{
		user.setLevelCompleted(levelSet, level, levelValue);
	}
	
	public short getLevelCompleted(short levelSet, int level)
	{
		return user.getLevelCompleted(levelSet,level);
	}
	
	public void setAwardAchievedAt(int iAward, int iSet)
	{
		user.setAwardAchievedAt(iAward,iSet);
	}
	
	public short getAwardsAchievedPerSet(int set)
	{
		return user.getAwardsAchievedPerSet(set);
	}
	
	public int getScore()
	{
		return user.getScore();
	}
	
	public void setScore(int score)
	{
		user.setScore(score);
	}
	
	public String getName()
	{
		return user.getName();
	}
	
	public void setName(String name)
	{
		user.setName(name);
	}
	
	public boolean getAwardsAchievedAt(int i)
	{
		return user.getAwardsAchievedAt(i);
	}
	
	public void setAvailableSkinsAt(int i)
	{
		user.setAvailableSkinsAt(i);
	}
	
	public boolean getAvailableSkinsAt(int i)
	{
		return user.getAvailableSkinsAt(i);
	}
	
	public short getLastLevelSet()
	{
		return user.getLastLevelSet();
	}

	public void setLastLevelSet(short lastLevelSet)
	{
		user.setLastLevelSet(lastLevelSet);
	}

	public int getLastLevel()
	{
		return user.getLastLevel();
	}

	public void setLastLevel(int lastLevel)
	{
		user.setLastLevel(lastLevel);
	}

	public boolean getViewDialog()
	{
		return user.getViewDialog();
	}

	public void setViewDialog(boolean viewDialog)
	{
		user.setViewDialog(viewDialog);
	}

	public int getNumAction()
	{
		return user.getNumAction();
	}

	public void setNumAction(int numAction)
	{
		user.setNumAction(numAction);
	}

	public String getLastMessageCode()
	{
		return user.getLastMessageCode();
	}

	public void setLastMessageCode(String lastMessageCode)
	{
		user.setLastMessageCode(lastMessageCode);
	}
	
	public String getLastCrossMarketingCode()
	{
		return user.getLastCrossMarketingCode();
	}

	public void setLastCrossMarketingCode(String lastCrossMarketingCode)
	{
		user.setLastCrossMarketingCode(lastCrossMarketingCode);
	}
	
	public int getCrossMarketingCounter()
	{
		
		return user.getCrossMarketingCounter();
	}

	public void setCrossMarketingCounter(int crossMarketingCounter)
	{
		user.setCrossMarketingCounter(crossMarketingCounter);
	}
	
	public boolean isRandom()
	{
		return user.isRandom();
	}
	
	public void setRandom(boolean random)
	{
		user.setRandom(random);
	}
	
	public Date getLastAccessSolutionDate()
	{
		return user.getLastAccessSolutionDate();
	}
	
	public void setLastAccessSolutionDate(Date lastAccessSolutionDate)
	{
		user.setLastAccessSolutionDate(lastAccessSolutionDate);
	}
	
	public Date getLastAccessDate()
	{
		return user.getLastAccessDate();
	}
	
	public void setLastAccessDate(Date lastAccessDate)
	{
		user.setLastAccessDate(lastAccessDate);
	}
	
	public int getDaysOfUnblocking()
	{
		return user.getDaysOfUnblocking();
	}
	
	public void setDaysOfUnblocking(int daysOfUnblocking)
	{
		user.setDaysOfUnblocking(daysOfUnblocking);
	}
	
	public boolean getInstructions()
	{
		return user.getInstructions();
	}

	public void setInstructions(boolean instructions)
	{
		user.setInstructions(instructions);
	}

	
	
	/**
	 * The single UserManager is created once, when getInstance first touches this holder, and
	 * class initialization keeps concurrent callers from creating two.
	 */
	private static class UserManagerHolder
	{
		private static final UserManager	INSTANCE	= new UserManager();
	}

	
	
}
