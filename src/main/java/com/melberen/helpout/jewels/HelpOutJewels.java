/*
 * Runs a sliding-block puzzle game on one activity. The flow is a splash screen, then a home
 * screen with a skin carousel, score and awards pages, a carousel of level sets, a level grid, the
 * game board, a solution replay, and pause and completion overlays; screens swap through
 * setContentView and the child indices of ViewAnimators. Fields shared by all screens hold the
 * game state: levelSet, level, skin, random, nMoves, moves, appStatus, and a WorldModel attached
 * to a GameView. Board touches arrive through IGVDragListener; releases start BlockAdjuster
 * threads, which post END_ADJUSTMENT back to MessageHandler on the main thread. Progress goes to
 * UserManager and is saved after nearly every change.
 */
package com.melberen.helpout.jewels;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melberen.helpout.jewels.adapters.AwardAdapter;
import com.melberen.helpout.jewels.adapters.LevelAdapter;
import com.melberen.helpout.jewels.gameView.GameView;
import com.melberen.helpout.jewels.gameView.Move;
import com.melberen.helpout.jewels.gameView.WorldModel;
import com.melberen.helpout.jewels.resources.CommManager;
import com.melberen.helpout.jewels.resources.Constants;
import com.melberen.helpout.jewels.resources.DataManager;
import com.melberen.helpout.jewels.resources.ImageResourceManager;
import com.melberen.helpout.jewels.resources.News;
import com.melberen.helpout.jewels.resources.UserManager;
import com.melberen.helpout.jewels.utility.Utility;
import com.melberen.helpout.jewels.utility.media.ImageLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements AdListener only to reload ads after a failure, and CommListener to receive the
 * downloaded info messages and cross-marketing entries.
 */
public class HelpOutJewels extends Activity implements AdListener,  CommManager.CommListener {
	/**
	 * Message codes for MessageHandler; WAKEUP, END_ADJUSTMENT, MESSAGE_DOWNLOADED and
	 * CROSS_MARKETING_DOWNLOADED are all dispatched by the same switch.
	 */
	private static final int WAKEUP = Constants.MSG_END_INIT_GAME;
	
	/**
	 * Values of appStatus. PLAYING is the only state that lets board drags through and shows the
	 * options menu; LEVEL_WON marks a completed level and stops undo, pause and solution.
	 */
	private static final int PLAYING = Constants.APP_ST_GAME_VIEW;
	
	/**
	 * Set by endAdjustment once the level is won; undo(View), pause(View) and showSolution ignore
	 * taps while it holds.
	 */
	private static final int LEVEL_WON = Constants.APP_ST_LEVEL_COMPLETED;
	
	/**
	 * Paused state; pause() checks for it so the pause overlay is never added twice.
	 */
	private static final int PAUSED = Constants.APP_ST_PAUSE;
	
	private static final int SHOWING_SOLUTION = Constants.APP_ST_SOLUTION;
	
	/**
	 * Opener codes passed to showAlertDialog and routed by PositiveButtonListener; the exit
	 * confirmation uses the literal 5 for the same switch.
	 */
	private static final int BACK_TO_LEVELS = 1;
	
	private static final int RESET_LEVEL = 2;
	
	private static final int SHOW_SOLUTION = 3;
	
	private static final int RESET_LEVEL_FROM_CM = 4;
	
	/**
	 * Posted by BlockAdjuster when an animated move ends; it shares value 1 with BACK_TO_LEVELS, but
	 * the two live in separate switches.
	 */
	private static final int END_ADJUSTMENT = Constants.MSG_END_ADJUST_BLOCK;
	
	private static final int MESSAGE_DOWNLOADED = Constants.MSG_MESSAGES_RECEIVED;
	
	private static final int CROSS_MARKETING_DOWNLOADED = Constants.MSG_CROSS_MARKETING_RECEIVED;
	
	/**
	 * Indicator dots, one per level set, indexed by levelSet; the 12 entries match the 12 sets
	 * looped over in openScore and accendiPoint.
	 */
	private final int[] points = {R.id.RLpoint0, R.id.RLpoint1, R.id.RLpoint2, R.id.RLpoint3, R.id.RLpoint4, R.id.RLpoint5,
			R.id.RLpoint6, R.id.RLpoint7, R.id.RLpoint8, R.id.RLpoint9, R.id.RLpoint10, R.id.RLpoint11};
	
	/**
	 * Digit images indexed by digit value, so cifre[7] draws a 7; setInfoAllLevels uses them to
	 * show counts.
	 */
	private final int[] cifre = {R.drawable.n0, R.drawable.n1, R.drawable.n2, R.drawable.n3, R.drawable.n4, R.drawable.n5,
			R.drawable.n6, R.drawable.n7, R.drawable.n8, R.drawable.n9};
	
	/**
	 * Fling detector for the home skin carousel, wired to the flipper through homeGestureListener.
	 */
	private GestureDetector homeGestureDetector; 
	
	private View.OnTouchListener homeGestureListener;
	
	/**
	 * Fling detector for the level-set carousel, attached in initScreenAllLevels.
	 */
	private GestureDetector allLevelsGestureDetector; 
    
	private View.OnTouchListener allLevelsGestureListener;
	
	/**
	 * Height in pixels worked out by setLevel; menuShowSolution reuses it to place the solution
	 * background, so it holds a useful value only after setLevel has run.
	 */
	private int cHeight;
	
	private Animation inFromRight;
	
	private Animation outtoLeft;

	private Animation inFromLeft;
	
	private Animation outtoRight;
	
	/**
	 * Used only once, to schedule the splash delay.
	 */
	private Timer timer;
	
	private MessageHandler handler;
	
	/**
	 * Runs initGame on the UI thread when the splash delay ends.
	 */
	private Runnable Timer_Tick;
	
	private Typeface typeFontFace;
	
	/**
	 * Created on the first locked-skin tap and reused afterwards, so repeated taps show the same
	 * toast instance.
	 */
	private Toast skinLockedToast;
	
	private GoogleAnalyticsTracker tracker;
	
	private CommManager msgCommManager;
	
	private CommManager crossCommManager;
	
	private WorldModel wm;
	
	/**
	 * Set by recordAchievements when this win earned a new award, and consumed and reset by
	 * endAdjustment.
	 */
	private boolean justAwarded;
	
	/**
	 * Set by endAdjustment on an award win; gameLevelNext reads it to decide whether to jump to
	 * the next set.
	 */
	private boolean jumpAway;
	
	/**
	 * True while an undo or solution step is being animated; MessageHandler clears it on
	 * END_ADJUSTMENT. While true, undo and solution steps are refused.
	 */
	private boolean adjusting;
	
	/**
	 * Last touch coordinates, used to tell the direction of each drag step.
	 */
	private int oldX;
	private int oldY;
	/**
	 * Index of the block under the finger, or -1 when no drag is active.
	 */
	private int idBlockClicked = -1;
	/**
	 * Grid position at touch-down; receiveDragUp compares against it to decide whether a move
	 * happened.
	 */
	private int oldGridX;
	private int oldGridY;
	/**
	 * Distance from the touch point to the block origin, passed to the model so the block does not
	 * jump under the finger.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Axis lock for the current drag; only one of the two is different from -1, depending on
	 * whether the block is vertical or horizontal.
	 */
	private int movingCol;
	private int movingRow;
	
	/**
	 * Built on the first rename and reused for later ones.
	 */
	private Dialog dialogChangePlayerName;
	
	/**
	 * Current skin index. The value 13 stands for the random page of the carousel, and then random
	 * is true.
	 */
	private short skin;
	
	/**
	 * Level set 0..11 and level index within that set; together they select the data from
	 * DataManager and the global level number from Utility.globalLevel.
	 */
	private short levelSet;
	
	private int level;
	
	/**
	 * Copied from UserManager on each setLevel; showSolution checks it for the 30-minute wait.
	 */
	private Date lastAccessSolutionDate;
	
	/**
	 * Level whose solution was last opened, or -1. Asking again on that same level skips the wait.
	 */
	private int lastAccessLevel;
	
	private boolean random;
	
	/**
	 * Stack of player moves for undo. nMoves normally matches its size, but it also counts the
	 * final exit move on a win and serves as the step index during solution replay.
	 */
	private ArrayList<Move> moves;
	
	private int nMoves;
	
	/**
	 * Found the first time setLevel or menuShowSolution runs, and nulled by goHomeFromFarAway
	 * because setContentView replaces the views.
	 */
	private GameView gameView;
	
	private GameView gameViewSolution;
	
	/**
	 * Overlays inflated once and added to RLGameMain when needed.
	 */
	private RelativeLayout rlPause;
	
	private RelativeLayout levelCompleted;
	
	private int appStatus;
	
	private AdRequest request;
	
	/**
	 * Last cross-marketing entry received; checkCrossMarketingAlert and displayCrossMarketingAlert
	 * read these fields.
	 */
	private String crossCode;
	
	private String crossTitle;
	
	private String crossText;
	
	private String crossLink;
	
	private String crossIcon;
	
	/**
	 * Link for the info message dialog's positive button, stored in a field for the anonymous
	 * listener to read.
	 */
	private String messageInfoLink;
	
	/**
	 * Locale codes published statically for other classes, with an "en"/"US" fallback.
	 */
	public static String countryCode;
    
    public static String languageCode;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        
        if (w != null)
        	w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Each GestureDetector is wrapped in an OnTouchListener so it can be attached to a
        // ViewFlipper with setOnTouchListener.
        this.homeGestureDetector = new GestureDetector(new HomeGestureDetector());
        this.homeGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                    return homeGestureDetector.onTouchEvent(event);
            }
        };
        
        this.allLevelsGestureDetector = new GestureDetector(new AllLevelsGestureDetector());
        this.allLevelsGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                    return allLevelsGestureDetector.onTouchEvent(event);
            }
        };
        
        // Created on the main thread, so messages posted from BlockAdjuster threads or CommManager
        // callbacks are handled on the UI thread.
        handler = new MessageHandler();
        timer = new Timer();
		Timer_Tick = new TimerTaskM();
		
		moves = new ArrayList<Move>();
		
		// The font is loaded once here and applied to most labels.
		typeFontFace = Typeface.createFromAsset(getAssets(),Constants.FONT_FACE);
		
		// The splash layout holds image_logo, whose bitmap startGame recycles before switching
		// layouts.
		setContentView(R.layout.splash1);
		
		// Falls back to "en"/"US" when the default locale or its parts are missing.
		if (Locale.getDefault() != null) {
			languageCode = Locale.getDefault().getLanguage();
			countryCode = Locale.getDefault().getCountry();
			if (languageCode == null)
				languageCode = "en";
			if (countryCode == null)
				countryCode = "US";
		}
		else {
			languageCode = "en";
			countryCode = "US";
		}
		
		// The analytics tracker may be null, and every use checks for that.
		tracker = GoogleAnalyticsTracker.getInstance();
		if (tracker != null) {
			tracker.startNewSession("UA-00000000-0", 10, this);
			tracker.trackPageView("/app_entry_point_andr");
		}
		
		// The rest of startup waits for the splash timer; see startTimerSplash1.
		startTimerSplash1();
	}
	
	/**
	 * Waits 3000 ms. The TimerTask runs on the Timer's background thread, so TimerMethod moves the
	 * work to the UI thread before touching views.
	 */
	private void startTimerSplash1() {
		timer.schedule(new TimerTask() {
			public void run() {
				TimerMethod();
			}

		}, Constants.TIMER_SPLASH1);
	}
	
	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}
	
	/**
	 * Dispatches work posted from other threads back onto the UI thread.
	 */
	private class MessageHandler extends Handler {
    	public void handleMessage(Message message) {
    		switch (message.what) {
    			// The payload is the Vector handed to onMessagesReceived or
    			// onCrossMarketingReceived.
    			case MESSAGE_DOWNLOADED: messagesReceived((Vector<String>)message.obj);
    				break;
    			case CROSS_MARKETING_DOWNLOADED: crossMarketingReceived((Vector<String>)message.obj);
    				break;
    			case WAKEUP: startGame();
    				break;
    			// The flag is cleared before endAdjustment so a new undo or solution step is
    			// accepted right after the animation.
    			case END_ADJUSTMENT: adjusting = false;
    				endAdjustment();
    				break;
    		}
    	}
	}
	
	private class TimerTaskM implements Runnable {
		public void run() {
			initGame();
		}
	}
	
	/**
	 * Starts the services, loads the stored user (on failure the defaults stay), starts the
	 * message download, applies the once-a-day bonus, saves, and posts WAKEUP.
	 */
	private void initGame() {
		
		// Both CommManagers report to this activity. Messages are queried first; cross-marketing
		// is queried only after a message is handled or skipped.
		msgCommManager = new CommManager();
		msgCommManager.addListener(this);
		crossCommManager = new CommManager();
		crossCommManager.addListener(this);
		DataManager.getInstance();
		UserManager.getInstance(getApplicationContext());
		
		try {
			UserManager.getInstance().loadUserFromStorage();
		}
		catch (Exception e) {
			// se non carica restano i valori di default
		}
		
		// The result comes back through onMessagesReceived and then messagesReceived.
		msgCommManager.loadMessages();
		
		// Days are compared as yyyyMMdd strings. A last access at 23:59 followed by a launch at
		// 00:01 counts as a new day; two launches on the same day earn the bonus only once.
		Date lastAccessDate = UserManager.getInstance().getLastAccessDate();
		if (lastAccessDate != null) {
			Calendar calNow = Calendar.getInstance();
			Calendar calAcc = Calendar.getInstance();
			calAcc.setTime(lastAccessDate);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			if (!sdf.format(calNow.getTime())
					.equals(sdf.format(calAcc.getTime()))) {
				UserManager um = UserManager.getInstance();
				um.setDaysOfUnblocking(um.getDaysOfUnblocking()+1);
				um.setScore(um.getScore()+Constants.SCORE_DAYS_BONUS);
			}
		}
		else {
			// First run with no stored date: the unblocking day counter starts at 1 and one score
			// point is added.
			UserManager um = UserManager.getInstance();
			um.setDaysOfUnblocking(1);
			um.setScore(um.getScore()+Constants.SCORE_DAYS_BONUS);
		}
		
		// Written after the comparison so the next launch compares against this one.
		UserManager.getInstance().setLastAccessDate(new Date());
		
		try {
			UserManager.getInstance().saveUserToStorage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		// Posting WAKEUP instead of calling startGame directly runs it on a later pass of the
		// message loop.
		Message message = handler.obtainMessage(WAKEUP);
		handler.sendMessage(message);
	}
	
    private void startGame() {
    	// The splash logo bitmap is recycled before the main layout replaces it.
    	ImageView iv = (ImageView)findViewById(R.id.image_logo);
		final Drawable drawable = iv.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			bitmap.recycle();
		}
		setContentView(R.layout.main);
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.underview);
		
		DataManager dm = DataManager.getInstance();
		UserManager um = UserManager.getInstance();
		short lastSkinSelected = um.getLastSkinSelected();
		boolean lastRandom = um.isRandom();
		
		// Pages 0..12 of the carousel are the skins; the first child of each page gets the locked
		// image when that skin is not available.
		for (int i=0; i<Constants.N_SKINS; i++) {
			ImageView imageView = (ImageView) ((RelativeLayout)viewFlipper.getChildAt(i)).getChildAt(0);
			if (!um.getAvailableSkinsAt(i))
				imageView.setImageResource(dm.getBlockedSkinImageAt(i));;
		}
		
		skin = lastSkinSelected;
		random = lastRandom;
		
		// In random mode the last carousel page is shown and skin is set to 13, matching what the
		// arrow and fling handlers produce.
		if (random) {
			viewFlipper.setDisplayedChild(viewFlipper.getChildCount()-1);
			skin = 13;
		}
		else
			viewFlipper.setDisplayedChild(lastSkinSelected);
		
		viewFlipper.setClickable(true);
		viewFlipper.setOnTouchListener(homeGestureListener);
			
		// Adds the continue button when there is progress to resume.
		checkButtonContinue();
    }
    
    /**
     * Replaces Table2 with the home_bit layout only while rowContinue is absent and a last level
     * set is stored. recordAchievements stores -1 after the final level of set 11, so no continue
     * button appears then.
     */
    private void checkButtonContinue() {
    	UserManager um = UserManager.getInstance();
    	View tmp = findViewById (R.id.rowContinue);
		
		short lastLevelSet = um.getLastLevelSet();
		
		if (tmp == null && lastLevelSet != -1) {
			// c'è un livello da continuare: mostro il pulsante "continua"
			
			TableLayout tl = (TableLayout)findViewById (R.id.Table2);
			RelativeLayout containers = (RelativeLayout)findViewById (R.id.TableContainer);
			containers.removeView(tl);
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(R.layout.home_bit, (RelativeLayout)findViewById (R.id.TableContainer));
		}
	}
    
    // istruzioni
    
    private void showInstructions() {
    	
    	// Child 4 of main2Animation is the instructions page; onBackPressed ignores the back key
    	// there, and screenInstructionsBack starts the chosen level.
    	ViewAnimator animator = (ViewAnimator)findViewById (R.id.main2Animation);
		animator.setDisplayedChild(Constants.INSTRUCTIONS_CHILD);
		
		TextView instructionLabel = (TextView)findViewById (R.id.instructionLabel);
		instructionLabel.setTypeface(typeFontFace);
		
		TextView instructionLabel2 = (TextView)findViewById (R.id.instructionLabel2);
		instructionLabel2.setTypeface(typeFontFace);
	}
    
    public void screenInstructionsBack(View v) {
    	initGameView();
    }
    
    public void play(View v) {
    	playGame(null);
    }
    
    /**
     * A locked skin blocks play unless random mode is on; in that case setLevel picks only
     * available skins.
     */
    public void playGame(View v) {
    	if (!random && !UserManager.getInstance().getAvailableSkinsAt(skin)) {
			if (skinLockedToast == null)
				skinLockedToast = Toast.makeText(getApplicationContext(), R.string.skin_blocked, Toast.LENGTH_SHORT);
			skinLockedToast.show();
		}
		else 
    		initScreenAllLevels();
    }
    
    /**
     * Acts only if HomeButtonContinue is the pressed view. It resumes the stored set and level,
     * and falls back to the level-set carousel when the stored indices are invalid.
     */
    public void contPlay(View v) {
    	if (v.findViewById(R.id.HomeButtonContinue).isPressed()) {
    		
    		if (!random && !UserManager.getInstance().getAvailableSkinsAt(skin)) {
    			if (skinLockedToast == null)
    				skinLockedToast = Toast.makeText(getApplicationContext(), R.string.skin_blocked, Toast.LENGTH_SHORT);
    			skinLockedToast.show();
    		}
    		else {
    			UserManager um = UserManager.getInstance();
    			levelSet = um.getLastLevelSet();
    			level = um.getLastLevel();
    			
    			// Example: stored set 3, level 9, and set 3 has 10 levels, so the game resumes; a
    			// stored level 10 would fall back to playGame.
    			if (levelSet>=0 && level>=0 && DataManager.getInstance().getNMaxLevels(levelSet) > 0 && DataManager.getInstance().getNMaxLevels(levelSet) > level) {
    				// main2 is inflated first because initGameView looks up its views.
    				setContentView(R.layout.main2);
    				initGameView();
    			}
    			else {
    				playGame(v);
    			}
    		}
    	}
    }
	
	//////////////////////////////////////////
	//	HOME SCREEN							//
	//////////////////////////////////////////
	
	public void screenHomeMoveLeft(View v) {
		// Steps one page back and wraps from 0 to the last page; landing on index 13 switches to
		// random mode.
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.underview);
		
		flipper.setInAnimation(inFromLeftAnimation(200));
		flipper.setOutAnimation(outToRightAnimation(200));
		flipper.showPrevious();
		skin--;
		if (skin < 0)
			skin = (short) (flipper.getChildCount()-1);
		if (skin == 13)
			random = true;
		else
			random = false;
	}
	
	public void screenHomeMoveRight(View v) {
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.underview);
		
		flipper.setInAnimation(inFromRightAnimation(200));
		flipper.setOutAnimation(outToLeftAnimation(200));
		flipper.showNext();
		skin++;
		// Wraps forward from the last page back to skin 0.
		if (skin == flipper.getChildCount())
			skin = 0;
		if (skin == 13)
			random = true;
		else
			random = false;
	}
	
	public void screenHomeVisitWebsite(View v) {
		Intent in = new Intent(Intent.ACTION_VIEW);
		// A missing store app throws from startActivity, and the catch leaves the screen
		// unchanged.
		in.setData(Uri.parse("market://search?q=pub:SampleStudio!"));
		try {
			startActivity(in);
		}
		catch (Exception e) {
			// nessun mercato presente (es emulatore)
		}
	}
	
	public void screenHomeScore(View v) {
		// Within mainAnimation, child 0 is home, 1 is awards and 2 is score.
		ViewAnimator animator = (ViewAnimator)findViewById (R.id.mainAnimation);
		animator.setDisplayedChild(Constants.SCORE_CHILD);
		openScore();
	}
	
	public void screenHomeTwitter(View v) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
		intent.setType("text/plain");
		try {
			// The chooser lists share targets; when none exists a toast is shown.
			startActivity(Intent.createChooser(intent,	getString(R.string.share_title)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), R.string.share_no_prog_found, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void screenHomeAwards(View v) {
		// Reacts only when the awards button itself is the pressed view.
		if (v.findViewById (R.id.HomeButtonAwards).isPressed()) {
			ViewAnimator animator = (ViewAnimator)findViewById (R.id.mainAnimation);
			animator.setDisplayedChild(Constants.AWARDS_CHILD);
			openAwards();
		}
	}
	
	/**
	 * Counts, over all 12 sets, completed levels (code 1 or 2) and perfect ones (code 2, shown as
	 * stars). Example: codes 1, 2, 0, 2 give 3 completed and 2 stars.
	 */
	private void openScore() {
		int stars = 0;
		int levelsCompleted = 0;
		UserManager um = UserManager.getInstance();
		
		for (short i=0; i<Constants.N_SETS; i++) {
			for (int j=0; j<DataManager.getInstance().getNMaxLevels(i); j++) {
				// conto i livelli superati e quelli superati perfettamente (stelle)
				if (um.getLevelCompleted(i, j) == Constants.LEVEL_COMPLETED)
					levelsCompleted++;
				else if (um.getLevelCompleted(i, j) == Constants.LEVEL_PERFECTLY_COMPLETED) {
					levelsCompleted++;
					stars++;
				}
			}
		}
		
		TextView txt = (TextView)findViewById (R.id.ScorePlayerLabel);
		txt.setTypeface(typeFontFace);
		Button btn = (Button)findViewById (R.id.ScorePlayerName);
		btn.setTypeface(typeFontFace);
		btn.setText(UserManager.getInstance().getName());
		TextView txt1 = (TextView)findViewById (R.id.ScorePlayerScoreLabel);
		txt1.setTypeface(typeFontFace);
		TextView txt2 = (TextView)findViewById (R.id.ScorePlayerScore);
		txt2.setTypeface(typeFontFace);
		// The total score is shown both in the header and in the overall line.
		txt2.setText(String.valueOf(UserManager.getInstance().getScore()));
		TextView txt3 = (TextView)findViewById (R.id.ScoreTVGood);
		txt3.setTypeface(typeFontFace);
		TextView txt4 = (TextView)findViewById (R.id.ScoreTVNgems);
		txt4.setTypeface(typeFontFace);
		txt4.setText(" x " + String.valueOf(UserManager.getInstance().getNAwardsAchieved()));
		TextView txt5 = (TextView)findViewById (R.id.ScoreTVLevelsCompleted);
		txt5.setTypeface(typeFontFace);
		txt5.setText(getString(R.string.score_levelscompleted) + String.valueOf(levelsCompleted));
		TextView txt6 = (TextView)findViewById (R.id.ScoreTVNstars);
		txt6.setTypeface(typeFontFace);
		txt6.setText(" x " + String.valueOf(stars));
		TextView txt7 = (TextView)findViewById (R.id.ScoreTVDaysUnblocking);
		txt7.setTypeface(typeFontFace);
		txt7.setText(getString(R.string.score_daysofunblocking) + String.valueOf(UserManager.getInstance().getDaysOfUnblocking()));
		TextView txt8 = (TextView)findViewById (R.id.ScoreTVOverallScore);
		txt8.setTypeface(typeFontFace);
		TextView txt9 = (TextView)findViewById (R.id.ScoreTVOverallScoreScore);
		txt9.setTypeface(typeFontFace);
		txt9.setText(String.valueOf(UserManager.getInstance().getScore()));
	}
	
	//////////////////////////////////////////
	//	SCORE SCREEN						//
	//////////////////////////////////////////
	
	public void screenScoreHome(View v) {
		goHome();
	}
	
	public void screenScoreAwards(View v) {
		ViewAnimator animator = (ViewAnimator)findViewById (R.id.mainAnimation);
		animator.setDisplayedChild(Constants.AWARDS_CHILD);
		openAwards();
	}

	//////////////////////////////////////////
	//	AWARDS SCREEN						//
	//////////////////////////////////////////
	
	private void openAwards() {
		
		TextView txt = (TextView)findViewById (R.id.PlayerLabel);
		txt.setTypeface(typeFontFace);
		Button btn = (Button)findViewById (R.id.PlayerName);
		btn.setTypeface(typeFontFace);
		btn.setText(UserManager.getInstance().getName());
		TextView txt1 = (TextView)findViewById (R.id.PlayerScoreLabel);
		txt1.setTypeface(typeFontFace);
		TextView txt2 = (TextView)findViewById (R.id.PlayerScore);
		txt2.setTypeface(typeFontFace);
		txt2.setText(String.valueOf(UserManager.getInstance().getScore()));
	    
		GridView gridview = (GridView) findViewById(R.id.awardsGridView);
	    // The adapter is created once; invalidateViews redraws it so newly earned awards appear.
	    if (gridview.getAdapter() == null)
	    	gridview.setAdapter(new AwardAdapter(this));
	    gridview.setClickable(false);
	    
	    gridview.invalidateViews();
	}
	
	public void screenAwardsHome(View v) {
		goHome();
	}
	
	public void screenAwardsScore(View v) {
		ViewAnimator animator = (ViewAnimator)findViewById (R.id.mainAnimation);
		animator.setDisplayedChild(Constants.SCORE_CHILD);
		openScore();
	}
	
	/**
	 * Passes the id of the name button on the awards page so the dialog can update it.
	 */
	public void changePlayerNameFromAwards(View v) {
		changePlayerName(v, R.id.PlayerName);
	}
	
	public void changePlayerNameFromScore(View v) {
		changePlayerName(v, R.id.ScorePlayerName);
	}
	
	/**
	 * The dialog is built with the current name as its starting text and then reused.
	 */
	public void changePlayerName(View v, int playerName) {
		if (dialogChangePlayerName == null) {
			dialogChangePlayerName = new Dialog(this);
			dialogChangePlayerName.setContentView(R.layout.dialog_change_player_name);
			dialogChangePlayerName.setTitle(R.string.dialogChangePlayerNameTitle);
			EditText newPlayerName = (EditText)dialogChangePlayerName.findViewById(R.id.NewPlayerName);
			Button oldPlayerName = (Button)findViewById(playerName);
			newPlayerName.setText(oldPlayerName.getText().toString());
			Button btn = (Button) dialogChangePlayerName.findViewById(R.id.buttonChangePlayerName);
			btn.setText(R.string.dialogChangePlayerNameButton);
			btn.setOnClickListener(new DialogClickListener(dialogChangePlayerName, playerName));
		}
		dialogChangePlayerName.show();
	}
	
	/**
	 * Saves the typed player name from the rename dialog.
	 */
	private class DialogClickListener implements View.OnClickListener {
		
		private Dialog d;
		
		private int playerName;
		
		public DialogClickListener(Dialog d, int playerName) {
			this.d = d;
			this.playerName = playerName;
		}
		
		/**
		 * Names longer than 15 characters are cut; a 17-character name keeps its first 15. The
		 * button, the stored user and the saved file are all updated before dismissing.
		 */
		public void onClick(View v) {
			EditText ed = (EditText)d.findViewById(R.id.NewPlayerName);
			Button but = (Button)findViewById(playerName);
			String newName = ed.getText().toString();
			if (newName.length() > 15)
				newName = newName.substring(0, 15);
			but.setText(newName);
			UserManager.getInstance().setName(newName);
			try {
				UserManager.getInstance().saveUserToStorage();
			} catch (IOException e) {
				e.printStackTrace();
			}
			d.dismiss();
		}

	}
	
	//////////////////////////////////////////
	//	ALL LEVELS SCREEN					//
	//////////////////////////////////////////
	
	private void initScreenAllLevels() {
		// Inflating main2 resets every dot to its layout default, so only the current set's dot
		// has to be lit here.
		setContentView(R.layout.main2);
		
		ViewFlipper flipper = (ViewFlipper)findViewById (R.id.ALFlipper);
		flipper.setClickable(true);
		flipper.setOnTouchListener(allLevelsGestureListener);
		
		ImageView point = (ImageView) findViewById(points[levelSet]);
		point.setImageResource(R.drawable.setpoint);
		
		setInfoAllLevels();
		
		// serve per non fare ripartire l'animazione quando il flipper passa
		// da invisibile a visibile
		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
		
		flipper.setDisplayedChild(levelSet);
		
		// Requests a collection after the layout change.
		System.gc();
	}
	
	/**
	 * Draws "achieved / max" for the current set with digit images. The achieved count is
	 * right-aligned ("7" fills only the units slot, "42" fills tens and units); the max count is
	 * left-aligned ("40" fills hundreds and tens and blanks units).
	 */
	private void setInfoAllLevels() {
		TableRow table = (TableRow)findViewById (R.id.ALTableLevels);
		
		String userLevel = String.valueOf(UserManager.getInstance().getNAchievedLevels(levelSet));
		String maxLevel = String.valueOf(DataManager.getInstance().getNMaxLevels(levelSet));
		
		int tmp = 0;
		// Character.getNumericValue turns the digit character into the 0..9 index for cifre.
		if (userLevel.length() > 2)
			((ImageView)table.findViewById (R.id.ulCentinaia)).setImageResource(cifre[Character.getNumericValue(userLevel.charAt(tmp++))]);
		else
			((ImageView)table.findViewById (R.id.ulCentinaia)).setImageResource(R.drawable.empty);
		if (userLevel.length() > 1)
			((ImageView)table.findViewById (R.id.ulDecine)).setImageResource(cifre[Character.getNumericValue(userLevel.charAt(tmp++))]);
		else
			((ImageView)table.findViewById (R.id.ulDecine)).setImageResource(R.drawable.empty);
		if (userLevel.length() > 0)
			((ImageView)table.findViewById (R.id.ulUnita)).setImageResource(cifre[Character.getNumericValue(userLevel.charAt(tmp++))]);
		else
			((ImageView)table.findViewById (R.id.ulDecine)).setImageResource(R.drawable.empty);
		
		int[] mlIds = new int[] {R.id.mlCentinaia, R.id.mlDecine, R.id.mlUnita};
		
		// Blanks the slots past the length of maxLevel before the digits are written from the
		// left.
		for (int i=maxLevel.length(); i<mlIds.length; i++)
			((ImageView)table.findViewById (mlIds[i])).setImageResource(R.drawable.empty);
		
		tmp =0;
		if (maxLevel.length() > 2)
			((ImageView)table.findViewById (mlIds[tmp++])).setImageResource(cifre[Character.getNumericValue(maxLevel.charAt(tmp-1))]);
		if (maxLevel.length() > 1)
			((ImageView)table.findViewById (mlIds[tmp++])).setImageResource(cifre[Character.getNumericValue(maxLevel.charAt(tmp-1))]);
		if (maxLevel.length() > 0)
			((ImageView)table.findViewById (mlIds[tmp++])).setImageResource(cifre[Character.getNumericValue(maxLevel.charAt(tmp-1))]);
		
		// Set 11 hides the counter row.
		if (levelSet == 11)
			table.setVisibility(View.INVISIBLE);
		else
			table.setVisibility(View.VISIBLE);
	}
	
	/**
	 * v is the tapped arrow; findViewById on it finds the view itself when the id matches, and
	 * isPressed tells which arrow fired.
	 */
	public void screenAllLevelsMove(View v) {
		ViewFlipper flipper = (ViewFlipper)findViewById (R.id.ALFlipper);
		if ((v.findViewById (R.id.alllevels_right) != null) && (v.findViewById (R.id.alllevels_right)).isPressed()) {
			screenAllLevelsPiu(flipper);
		}
		else if ((v.findViewById (R.id.alllevels_left) != null) && (v.findViewById (R.id.alllevels_left)).isPressed()) {
			screenAllLevelsMeno(flipper);
		}
	}
	
	/**
	 * Clearing the grid adapter makes initLevelSetsGridView build a new LevelAdapter for the new
	 * set. The set index wraps to 0 and the level restarts at 0.
	 */
	private void screenAllLevelsPiu(ViewFlipper flipper) {
    	((GridView)findViewById(R.id.gridView2)).setAdapter(null);
    	flipper.setInAnimation(inFromRightAnimation(200));
		flipper.setOutAnimation(outToLeftAnimation(200));
		flipper.showNext();
		levelSet++;
		if (levelSet == flipper.getChildCount())
			levelSet = 0;
		level = 0;
		accendiPoint(flipper);
	}
	
	/**
	 * Same as screenAllLevelsPiu in the other direction; the set index wraps from 0 to the last
	 * page.
	 */
	private void screenAllLevelsMeno(ViewFlipper flipper) {
    	((GridView)findViewById(R.id.gridView2)).setAdapter(null);
    	flipper.setInAnimation(inFromLeftAnimation(200));
		flipper.setOutAnimation(outToRightAnimation(200));
		flipper.showPrevious();
		levelSet--;
		if (levelSet < 0)
			levelSet = (short) (flipper.getChildCount()-1);
		level = 0;
		accendiPoint(flipper);
	}
	
	/**
	 * Lights the dot matching the displayed page and sets the lock overlays. On a blocked set
	 * other than 11, child 1 shows when the previous set is open and child 2 otherwise. Example:
	 * sets 0-2 open and 3-4 blocked, so page 3 shows child 1 and page 4 shows child 2.
	 */
	private void accendiPoint(ViewFlipper flipper) {
		
		for (int i = 0; i<Constants.N_SETS; i++) 
			if (i == flipper.getDisplayedChild())
				((ImageView)findViewById (points[i])).setImageResource(R.drawable.setpoint);
			else
				((ImageView)findViewById (points[i])).setImageResource(R.drawable.point);
		
		RelativeLayout child = (RelativeLayout)flipper.getChildAt(levelSet);
		ImageView iv1 = (ImageView)child.getChildAt(1);
		ImageView iv2 = (ImageView)child.getChildAt(2);
		if (Utility.isSetBlocked(levelSet) && levelSet != 11) {
			if (levelSet>0 && !Utility.isSetBlocked(levelSet-1)) {
				iv1.setVisibility(View.VISIBLE);
				iv2.setVisibility(View.INVISIBLE);
			}
			else
			{
				iv1.setVisibility(View.INVISIBLE);
				iv2.setVisibility(View.VISIBLE);
			}
		}
		else {
			iv1.setVisibility(View.INVISIBLE);
			iv2.setVisibility(View.INVISIBLE);
		}
		setInfoAllLevels();
	}
	
	public void screenAllLevelsBack(View v) {
		goHomeFromFarAway();
	}
	
	//////////////////////////////////////////
	//	LEVEL SETS SCREEN					//
	//////////////////////////////////////////
	
    private void initLevelSetsGridView() {
    	// Resetting to -1 means the 30-minute solution wait applies again even for the level seen
    	// last.
    	lastAccessLevel = -1;
    	GridView gridview = (GridView) findViewById(R.id.gridView2);
	    if (gridview.getAdapter() == null)
	    	gridview.setAdapter(new LevelAdapter(levelSet, getApplicationContext(),getWindowManager().getDefaultDisplay().getWidth()-16,typeFontFace));
	    else
	    	((LevelAdapter)gridview.getAdapter()).setLevelSet(levelSet);
	    
	    
	    if (gridview.getOnItemClickListener() == null) {
		    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		        	// The grid has 7 columns; levels sit in even cells of even rows, four per row,
		        	// and only rows below nMax/2 count. Example: position 16 gives row 2, column
		        	// 2, so level (2/2)*4 + 2/2 = 5. With 20 levels, rows 0-8 hold levels 0-19.
		        	int numRiga = position/7;
		        	if ( (numRiga < DataManager.getInstance().getNMaxLevels(levelSet) / 2) && ((numRiga % 2) == 0) && ((position % 2) == 0)) {
		        		// le celle in posizione dispari (o nelle righe dispari) sono spazi vuoti
		        		int tmpLevel = (numRiga/2)*4 + ((position - numRiga*7)/2);
		        		if (!Utility.isLevelBlocked(levelSet, tmpLevel)) {
		        			level = tmpLevel;
		        		
		        			// The first level ever opened shows the instructions and stores the
		        			// flag; after that, levels open directly.
		        			if (!UserManager.getInstance().getInstructions()) {
		        				showInstructions();
		        				try {
		        					UserManager.getInstance().setInstructions(true);
		        					UserManager.getInstance().saveUserToStorage();
		        				} catch (IOException e) {
		        				}
		        			}
		        			else 
		        				initGameView();
		                }
		        	}
		        }
		    });
	    }
	    
	    gridview.invalidateViews();
	    	    
    }
    
    /**
     * Opening an unblocked set unlocks the first locked skin tied to that set, selects it, leaves
     * random mode, and then shows the level grid (child 1).
     */
    public void levelsSetSelected(View v) {
    	if (!Utility.isSetBlocked(levelSet)) {
        	boolean modified = false;
        	DataManager dm = DataManager.getInstance();
        	UserManager um = UserManager.getInstance();
        	
        	for (short i=0; i<Constants.N_SKINS; i++)
        		if (!um.getAvailableSkinsAt(i) && dm.getSkinSetAt(i) == levelSet) {
        			um.setAvailableSkinsAt(i);
        			modified = true;
        			skin = i;
        			UserManager.getInstance().setLastSkinSelected(skin);
        			random = false;
        			UserManager.getInstance().setRandom(random);
        			break;
        		}
        	
        	if (modified) {
        		try {
        			UserManager.getInstance().saveUserToStorage();
        		} catch (IOException e) {
        		}
        	}
        	
    		initLevelSetsGridView();
    		
    		ViewAnimator animator = (ViewAnimator)findViewById (R.id.main2Animation);
    		animator.setDisplayedChild(Constants.LEVELS_CHILD);
    	}
	}
	
	/**
	 * Returns to the set carousel (child 0) on the current set, with no animation and with the
	 * dots and locks refreshed.
	 */
	public void screenLevelAllLevels(View v) {
		
		ViewFlipper flipper = (ViewFlipper)findViewById (R.id.ALFlipper);
		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
		flipper.setDisplayedChild(levelSet);
		
		accendiPoint(flipper);
		
		ViewAnimator animator = (ViewAnimator)findViewById (R.id.main2Animation);
		animator.setDisplayedChild(Constants.LEVELS_SETS_CHILD);
	}
	    
    // GAME VIEW ///////////////////////////
    
    public void screenLevelPlay(View v) {
    	initGameView();
    }
    
    private void initGameView() {
    	// Child 2 of main2Animation is the game board. For a fixed skin the backgrounds are set
    	// here; in random mode setLevel sets them after picking a skin.
    	appStatus = PLAYING;
    	TableRow tmp = null;
    	ViewAnimator animator = (ViewAnimator)findViewById (R.id.main2Animation);
		animator.setDisplayedChild(Constants.GAMEVIEW_CHILD);
    	if (!random) {
    		
    		// lo sfondo superiore
    		ImageView upperTableRow = (ImageView)findViewById (R.id.upperTableRow);
    		upperTableRow.setImageResource(ImageResourceManager.getInstance().getUpperBackgrundImage(skin, level));
    		upperTableRow.invalidate();
    		
    		// metto il background solo se lo schermo non è "small"
    	    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL) {
    	    	tmp = (TableRow)findViewById (R.id.bottomButtons);
    	        tmp.setBackgroundResource(ImageResourceManager.getInstance().getLowerBackgrundImage(skin, level));
    	    }
    	}
    	
    	setLevel();
    }
    
    public void gameLevelPrec(View v) {
    	// Allowed only before any move and not on the very first level. Example: from set 3, level
    	// 0, it moves to the last level (nMax - 1) of set 2.
    	if ((levelSet!=0 || level!=0) && nMoves <= 0) {
    		if (level == 0) {
    			levelSet--;
    			level = DataManager.getInstance().getNMaxLevels(levelSet)-1;
    		}
    		else
    			level--;
        	setLevel();
    	}
    }
    
    public void gameLevelNext(View v) {
    	// levelInfo[1] is the award index; recordAchievements reads it the same way.
    	String[] st = DataManager.getInstance().getLevelInfo(levelSet, level);
    	if (st[1] != null) {
    		// livello con premio: si torna ai set o alla griglia dei livelli
    		if (jumpAway && UserManager.getInstance().getAwardsAchievedPerSet(levelSet) == 4) {
    			levelSet++;
    			screenLevelAllLevels(null);
    		}
    		else {
    			ViewAnimator animator = (ViewAnimator)findViewById (R.id.main2Animation);
    			animator.setDisplayedChild(Constants.LEVELS_CHILD);
        		initLevelSetsGridView();
    		}
    	}
    	else {
    		lastAccessLevel = -1;
    		level++;
    		setLevel();
    	}
    }
    
    public void gameResetLevel() {
		resetLevelFromContextualMenu();
    }
    
    /**
     * Refuses on blocked levels; otherwise rebuilds the level from scratch.
     */
    private void resetLevelFromContextualMenu() {
    	if (!blockOperation())
			setLevel();
    }
	
	/**
	 * Runs the action tied to the dialog's opener code when the user confirms.
	 */
	private class PositiveButtonListener implements DialogInterface.OnClickListener {
		
		private int opener;
		
		public PositiveButtonListener(int opener) {
			this.opener = opener;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			switch (opener) {
				case BACK_TO_LEVELS: backToLevels();
					break;
				case RESET_LEVEL: resetLevel();
					break;
				case SHOW_SOLUTION: menuShowSolution();
					break;
				case RESET_LEVEL_FROM_CM: resetLevelFromContextualMenu();
					break;
				case 5: exitApplication();
					break;
			}
		}
	}
    
    /**
     * Non-cancelable yes/no dialog; only "yes" runs the opener action, and "no" just closes it.
     */
    private void showAlertDialog(String message, String title, int opener) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(message)
	           .setCancelable(false)
	           .setTitle(title)
	           .setNeutralButton(null, null)
	           .setPositiveButton(getString(R.string.yes), new PositiveButtonListener(opener))
	           .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	               }
	           });
    	builder.create().show();
    }
    
    /**
     * Central level rebuild: it clears moves, persists the resume point, builds a new WorldModel
     * from the level's solution string, attaches it to gameView, positions the background image
     * and refreshes the labels.
     */
    private void setLevel() {
    	// resetto i movimenti
        nMoves = 0;
        moves.clear();
        
        if (tracker != null)
        	tracker.trackPageView("/open_level_"+level);
        
        lastAccessSolutionDate = UserManager.getInstance().getLastAccessSolutionDate();
        
        // se lo sfondo è di tipo "random" scelgo uno skin a caso
        if (random) {
        	// 13*Math.random() truncates to 0..12; the draw repeats until an available skin comes
        	// up.
        	do  {
        		skin = (short)(Constants.N_SKINS*Math.random());
        	} while (!UserManager.getInstance().getAvailableSkinsAt(skin));
        	
        	// lo sfondo superiore
    		ImageView upperTableRow = (ImageView)findViewById (R.id.upperTableRow);
    		upperTableRow.setImageResource(ImageResourceManager.getInstance().getUpperBackgrundImage(skin, level));
    		upperTableRow.invalidate();
    		
    		// metto il background solo se lo schermo non è "small"
    	    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL) {
    	    	TableRow tmp = (TableRow)findViewById (R.id.bottomButtons);
    	        tmp.setBackgroundResource(ImageResourceManager.getInstance().getLowerBackgrundImage(skin, level));
    	    }
        }
        
        // Each level start advances the cross-marketing counter.
        checkCrossMarketingAlert();
        
        // memorizzo i dati per l'ultimo livello fatto
        try {
			// Persisting skin, set and level here is what contPlay later resumes from.
			UserManager.getInstance().setRandom(random);
			UserManager.getInstance().setLastSkinSelected(skin);
	        UserManager.getInstance().setLastLevelSet(levelSet);
	    	UserManager.getInstance().setLastLevel(level);
			UserManager.getInstance().saveUserToStorage();
		} catch (IOException e) {
		}
			
    	String[] levelInfo = DataManager.getInstance().getLevelInfo(levelSet, level);
    	// The image cache is emptied and the old model references dropped before System.gc, so the
    	// previous level's images are no longer held here.
    	ImageResourceManager.getInstance().emptyCache();
    	// distruggo il vecchio worldmodel
    	if (wm != null)
    		wm = null;
    	// distruggo i vecchi riferimento al vecchio worldmodel
    	if (gameView != null)
			gameView.wm = null;
        // creo il nuovo worldmodel
    	System.gc();
    	// levelInfo[3] is a "-"-separated list of solution steps; its count is the "least" value
    	// shown below and the base of the perfect-score threshold.
    	wm = new WorldModel(skin, Utility.globalLevel(levelSet, level), levelInfo[3]);
    	
    	// istanzio l' ImageResourceManager
    	ImageResourceManager.getInstance(getApplicationContext());
    	
    	// Looked up only once per layout. The drag listener is installed here, and the height is
    	// set to the display width so the board is square.
    	if (gameView == null) {
    		gameView = (GameView) findViewById(R.id.gameView);
    		gameView.gvdl = new IGVDragListener();
            gameView.setMaxHeight (getWindowManager().getDefaultDisplay().getWidth());
            gameView.setMinimumHeight (getWindowManager().getDefaultDisplay().getWidth());
    	}
    	
        gameView.wm = wm;
        gameView.invalidate();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                
        // scalo lo sfondo delle palline
        ImageView upperTableRow = (ImageView)findViewById (R.id.upperTableRow);
        
        // riquadro di informazioni visibile
    	cHeight = (int)(50 * metrics.density);
        if (findViewById (R.id.Table1) != null)
        	cHeight += (int)(78 * metrics.density);
        cHeight += getWindowManager().getDefaultDisplay().getWidth();
        
        // prepara la matrice di scala x quando si gioca in anteprima
    	Matrix m = new Matrix();
    	// The scale is the display width divided by a per-density reference width. Example: 480 px
    	// at 240 dpi gives s = 1, so no scale is added.
    	float s = getWindowManager().getDefaultDisplay().getWidth();
            
        if (metrics.densityDpi == 120)
        	s = s / 240;
        else if (metrics.densityDpi == 160)
        	s = s / 320;
        else if (metrics.densityDpi == 240)
        	s = s / 480;
        
    	if (s != 1) {
    		m.postScale(s, s, 0, 0);
    	}
    				
    	// Example: height 800, width 480 and cHeight 672 shift the image by 800 - 480 - 672 = -352
    	// px, that is, 352 px up.
    	m.postTranslate(0, getWindowManager().getDefaultDisplay().getHeight() - getWindowManager().getDefaultDisplay().getWidth() - cHeight);
    	
        upperTableRow.setImageMatrix(m);

        
        TextView txt = (TextView)findViewById (R.id.txt_level);
        txt.setText(getString(R.string.level) + " " + String.valueOf(Utility.globalLevel(levelSet, level)));
        txt.setMinWidth(getWindowManager().getDefaultDisplay().getWidth()/3);
        txt.setTypeface(typeFontFace);
        
        displayMoves(nMoves);
        
        TextView txt1 = (TextView)findViewById (R.id.txt_least);
        txt1.setText(" " + getString(R.string.least)+ " " + String.valueOf(levelInfo[3].split("-").length));
        txt1.setMinWidth(getWindowManager().getDefaultDisplay().getWidth()/3);
        txt1.setTypeface(typeFontFace);
        
        // No axis is locked until the next touch-down.
        movingCol = -1;
        movingRow = -1;
    }
    
    /////////////////////////
    // GESTIONE DEL DRAG //
	///////////////////////
    
    private void receiveDrag (MotionEvent event) {
    	// Touches are ignored once the model reports a win.
    	if (!wm.isWinner()) {
	    	int eventaction = event.getAction(); 

	        int x = (int)event.getX();
	        int y = (int)event.getY();

	        switch (eventaction ) { 

	            case MotionEvent.ACTION_DOWN:
	            	receiveDragDown (x, y);
	                break; 

	            case MotionEvent.ACTION_MOVE: 
	            	receiveDragMove (x, y);
	                break; 

	            case MotionEvent.ACTION_UP:
	            	receiveDragUp (x, y);
	                break;
	        } 
    	}
    } 
    
    private void receiveDragDown (int x, int y) {
		// checkIfIsBlock returns the index of the block under the point, or -1.
		idBlockClicked = wm.checkIfIsBlock(x,y);
		if (idBlockClicked != -1) {
			
			// controllo se muovo in orizzontale o in verticale
			if (wm.getArrayBlocks().get(idBlockClicked).isHorizontal())
				movingRow = wm.getArrayBlocks().get(idBlockClicked).getPositionGridY();
			else 
				movingCol = wm.getArrayBlocks().get(idBlockClicked).getPositionGridX();
			
			oldGridX = wm.getArrayBlocks().get(idBlockClicked).getPositionGridX();
			oldGridY = wm.getArrayBlocks().get(idBlockClicked).getPositionGridY();
			offsetX = (int)(x - wm.getArrayBlocks().get(idBlockClicked).getPositionViewX());
			offsetY = (int)(y - wm.getArrayBlocks().get(idBlockClicked).getPositionViewY());
			oldX = x;
			oldY = y;
		}
    }
    
    private void receiveDragUp (int x, int y) {
		if (idBlockClicked != -1) {
			
			// getBlockGridAlignment gives the snapped target coordinate; the BlockAdjuster
			// animates from the block's current view coordinate to it on its own thread.
			int newPos = wm.getBlockGridAlignment(idBlockClicked);  
			offsetX = offsetY = 0;
			
			if (movingRow != -1)
				new BlockAdjuster (idBlockClicked, (int)wm.getArrayBlocks().get(idBlockClicked).getPositionViewX(), newPos, false, movingRow, gameView).start();
			else
				new BlockAdjuster (idBlockClicked, (int)wm.getArrayBlocks().get(idBlockClicked).getPositionViewY(), newPos, true, movingCol, gameView).start();
			
			// se il blocco ha cambiato posizione registro la mossa
			if (oldGridX != wm.getArrayBlocks().get(idBlockClicked).getPositionGridX() || 
					oldGridY != wm.getArrayBlocks().get(idBlockClicked).getPositionGridY()) {
				nMoves++;
				Move tmp;
				if (wm.getArrayBlocks().get(idBlockClicked).isHorizontal()) {
					tmp = new Move(idBlockClicked, oldGridX, wm.getArrayBlocks().get(idBlockClicked).getPositionGridX());
					moves.add(tmp);
				}
				else {
					tmp = new Move(idBlockClicked, oldGridY, wm.getArrayBlocks().get(idBlockClicked).getPositionGridY());
					moves.add(tmp);
				}
				displayMoves(nMoves);
			}
			
			// Clears the drag state so the next touch starts fresh.
			idBlockClicked = -1;
			movingRow = -1;
			movingCol = -1;
		}
    }
    
    private void receiveDragMove (int x, int y) {
		if (idBlockClicked != -1) {
			// The direction comes from the previous y against the current one: a larger y calls
			// moveBlockUp and a smaller one moveBlockDown.
			if (movingCol != -1) 
			{ 
				if (oldY<y) {
					wm.moveBlockUp(idBlockClicked, oldY, y, offsetY, movingCol, gameView);
				}
				else {
					wm.moveBlockDown(idBlockClicked, oldY, y, offsetY, movingCol, gameView);
				}
			}
			else {
				if (oldX < x) {
					// Only rightward drags can finish a level. The exit step adds one to nMoves
					// and starts the win animation.
					wm.moveBlockRight(idBlockClicked, oldX, x, offsetX, movingRow, gameView);
					// se tale palla è stata mossa alla fine,
					// allora procedo con la fine del livello
					if (wm.isWinner()) {
						nMoves++;
						startWinAnimation();
					}
				}
				else {
					wm.moveBlockLeft(idBlockClicked, oldX, x, offsetX, movingRow, gameView);
				}
			}
			// aggiorno le ultime coordinate
			oldX = x;
			oldY = y;
		}
    }
    
    private void startWinAnimation() {
    	// The player block is the last element of the block list; it is pushed two cells right
    	// along row 2. This can run on a BlockAdjuster thread.
    	int idPlayer = wm.getArrayBlocks().size()-1;
		// forzo un'ultima mossa destra per far uscire il proprio giocatore
		// dallo schermo
		int startX = (int)wm.getArrayBlocks().get(idPlayer).getPositionViewX();
		
		int viewX = (int)wm.getArrayBlocks().get(idPlayer).getPositionViewX();
		int endX = viewX+wm.getCellDimension()*(2);

		// This adjuster is built after the win, so its alreadyWon is true and on finishing it
		// posts END_ADJUSTMENT, which shows the completion overlay.
		new BlockAdjuster (idPlayer, startX, endX, false, 2, gameView).start();
		
		// memorizzo i successi dell'utente
		recordAchievements();
    }
    
    private void recordAchievements() {
    	String[] levelInfo = DataManager.getInstance().getLevelInfo(levelSet, level);
    	
    	String awardIndex = levelInfo[1];
    	
    	justAwarded = false;
		
    	short levelValue = 0;
		// Perfect when nMoves <= L + ceil(L*L/100), where L is the solution length. Example: L = 8
		// gives threshold 9; L = 12 gives 14. nMoves includes the exit move.
		if ( nMoves <= levelInfo[3].split("-").length +
					   (Math.ceil((double)levelInfo[3].split("-").length * 
						          levelInfo[3].split("-").length / 100.0D)))
			levelValue = Constants.LEVEL_PERFECTLY_COMPLETED;
		else
			levelValue = Constants.LEVEL_COMPLETED;
		
		// recupero lo UserManager
		UserManager um = UserManager.getInstance();
		
		// aggiungo al punteggio i punti guadagnati rispetto all'ultima volta
		// che il livello è stato superato
		
		int completed = um.getLevelCompleted(levelSet, level);
		
		// Base score per set is levelSet + 1. Example: a first perfect clear in set 2 gives 3 + 6
		// = 9; a later perfect replay of a plain clear gives +6; completed stores 0, 1 or 2.
		if (completed == Constants.LEVEL_NOT_COMPLETED) {
			// livello non ancora superato
			um.setScore(um.getScore()+(levelSet+1));
			// se ha fatto "perfect" guadagna dei punti extra
			if (levelValue == Constants.LEVEL_PERFECTLY_COMPLETED)
				um.setScore(um.getScore()+(levelSet+1)*Constants.SCORE_PERFECT_BONUS);
		}
		else if (completed == Constants.LEVEL_COMPLETED) {
			// livello non ancora superato perfettamente
			// se ha fatto "perfect" guadagna dei punti extra
			if (levelValue == Constants.LEVEL_PERFECTLY_COMPLETED)
				um.setScore(um.getScore()+(levelSet+1)*Constants.SCORE_PERFECT_BONUS);
		}
			
		
		// Awards are checked only when the completion grade improves, and each award index pays
		// (levelSet + 1) * 20 only once.
		if (completed < levelValue) {
			um.setLevelCompleted(levelSet, level, levelValue);
			// controllo se è stato premiato
			if (awardIndex != null && (!UserManager.getInstance().getAwardsAchievedAt(Integer.parseInt(awardIndex)))){
				justAwarded = true;
				um.setAwardAchievedAt(Integer.parseInt(awardIndex), levelSet);
				um.setScore(um.getScore()+(levelSet+1)*Constants.SCORE_AWARD_BONUS);
			}
		}
		
		// controllo se è l'ultimo livello del set
		
		if (level == DataManager.getInstance().getNMaxLevels(levelSet)-1) {
			if (levelSet == 11) {
				UserManager.getInstance().setLastLevelSet((short)-1);
				UserManager.getInstance().setLastLevel(-1);
			}
			else {
				UserManager.getInstance().setLastLevelSet((short)(levelSet+1));
				UserManager.getInstance().setLastLevel(0);
			}
		}
		else
			UserManager.getInstance().setLastLevel(level+1);
		
		try {
			um.saveUserToStorage();
		} catch (IOException e) {
		}
    }
    
    /**
     * Runs on every END_ADJUSTMENT but acts only after a win. It shows the completion overlay and
     * sets LEVEL_WON so undo, pause and solution stop.
     */
    private void endAdjustment() {
    	
    	if (wm.isWinner()) {
    		displayMoves(nMoves);
   		    appStatus = LEVEL_WON;
   		    
   		    unregisterForContextMenu(findViewById(R.id.main2Animation));
   		    
    		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       		
    		if (levelCompleted == null)
    			levelCompleted = (RelativeLayout)vi.inflate(R.layout.level_completed, null);
           	
           	RelativeLayout rl = (RelativeLayout)findViewById (R.id.RLGameMain);
           	
           	String[] levelInfo = DataManager.getInstance().getLevelInfo(levelSet, level);
           	
           	ImageView iv = (ImageView)levelCompleted.findViewById (R.id.levelcompleted);
           	// Same perfect threshold as recordAchievements; an award picture below overrides both.
           	if ( nMoves <= levelInfo[3].split("-").length +
		    			   (Math.ceil((double)levelInfo[3].split("-").length * 
		    				          levelInfo[3].split("-").length / 100.0D)))
           		iv.setImageResource(R.drawable.levelcompleted_perfect);
		    else
		    	iv.setImageResource(R.drawable.levelcompleted);
               	
           	// controllo se l'utente ha ottenuto un awards
           	if (justAwarded) {
           		justAwarded = false;
           		jumpAway = true;
           		iv.setImageResource(R.drawable.levelcompleted_award);
           	}
           	else
           		jumpAway = false;
           	
           	// The overlay is reused; removing it first avoids adding a view that already has a
           	// parent, which Android refuses.
           	rl.removeView(levelCompleted);
           	rl.addView(levelCompleted, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
        		LinearLayout.LayoutParams.FILL_PARENT));
           	
           	// Each completed level also counts toward the rate prompt.
           	checkRate();
    	}
    	
    }
    
    // UNDO ///////////////////////////////
    
    public void undo(View v) {
		if (appStatus != LEVEL_WON)
			undo();
	}
	
	private void undo() {
		// Pops the last move and animates the block back. The grid position is reset at once, and
		// adjusting stays true until END_ADJUSTMENT so a second undo cannot overlap.
		if (!blockOperation() && !adjusting) {
			if (nMoves>0) {
				Move tmp = moves.get(moves.size()-1);
				if (wm.getArrayBlocks().get(tmp.getBlockId()).isHorizontal()) {
	    			adjusting = true;
	    			// Only the x of fromGridToView is used for horizontal blocks (y for vertical
	    			// ones); the block's current cross-axis grid value selects the row or column.
	    			new BlockAdjuster (tmp.getBlockId(), wm.fromGridToView(tmp.getEndPos(), 0).x, wm.fromGridToView(tmp.getStartPos(), 0).x, false, wm.getArrayBlocks().get(tmp.getBlockId()).getPositionGridY(), gameView).start();
	    			wm.getArrayBlocks().get(tmp.getBlockId()).setPositionGridX(tmp.getStartPos());
	    		}
	    		else {
	    			adjusting = true;
	    			new BlockAdjuster (tmp.getBlockId(), wm.fromGridToView(0, tmp.getEndPos()).y, wm.fromGridToView(0, tmp.getStartPos()).y, true, wm.getArrayBlocks().get(tmp.getBlockId()).getPositionGridX(), gameView).start();
	    			wm.getArrayBlocks().get(tmp.getBlockId()).setPositionGridY(tmp.getStartPos());
	    		}
				moves.remove(tmp);
    	    	nMoves--;
    		    displayMoves(nMoves);
			}
		}
	}
    
    // SHOW SOLUTION ///////////////////////////////
    
    public void showSolution(View v) {
	    // The wait applies only when asking for a level other than the last one viewed. Example:
	    // viewed at 10:00, asking on another level at 10:20 puts calNow at 9:50, before 10:00, so
	    // it is refused; at 10:31 calNow is 10:01 and it is allowed.
	    if (appStatus != LEVEL_WON) {
    		/*
    		 * Se ho già visto la soluzione di un altro esercizio
    		 * allora dovrà aspettare 30 minuti prima di vedere una nuova soluzione
    		 */
    		if ((lastAccessLevel != level) && (lastAccessSolutionDate != null)) {
    			Calendar calNow = Calendar.getInstance();
    			Calendar calAcc = Calendar.getInstance();
    			calNow.add(Calendar.MINUTE, -Constants.WAIT_SOLUTION_MINUTES);
    			calAcc.setTime(lastAccessSolutionDate);
    			
    			if (calAcc.after(calNow)) {
    				displayMessageAlert(getString(R.string.waitSolutionAlertTitle), getString(R.string.waitSolutionAlertMessage), null);
    				return;
    			}
    		}
    		showAlertDialog(getString(R.string.areYouSureSolutionMessage), getString(R.string.areYouSureSolutionTitle), SHOW_SOLUTION);
		}
    }
    
    /**
     * Stores the current time; the lastAccessSolutionDate field picks it up on the next setLevel.
     */
    private void saveLastAccessSolutionDate() {
		UserManager um = UserManager.getInstance();
		um.setLastAccessSolutionDate(new Date());
		try {
			um.saveUserToStorage();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void menuShowSolution() {
		// Replays the solution on child 3 with a separate GameView and a new WorldModel, so the
		// player's board model is replaced. nMoves becomes the step index.
		if (!blockOperation()) {
			lastAccessLevel = level;
			saveLastAccessSolutionDate();
		    appStatus = SHOWING_SOLUTION;
		    unregisterForContextMenu(findViewById(R.id.main2Animation));
		    ViewAnimator animator = (ViewAnimator)findViewById(R.id.main2Animation);
		    animator.setDisplayedChild(Constants.SOLUTION_CHILD);				
			nMoves = 0;
			String[] levelInfo = DataManager.getInstance().getLevelInfo(levelSet, level);
			ImageResourceManager.getInstance().emptyCache();
			if (wm != null)
				wm = null;
			if (gameViewSolution != null)
				gameViewSolution.wm = null;
			System.gc();
	    	wm = new WorldModel(skin, Utility.globalLevel(levelSet, level), levelInfo[3]);
			TableRow tmp = (TableRow)findViewById (R.id.buttonsRowS);
		    tmp.setBackgroundResource(ImageResourceManager.getInstance().getLowerBackgrundImage(skin, level));
		    
		    if (gameViewSolution == null) {
		    	gameViewSolution = (GameView) findViewById(R.id.gameViewSolution);
		    	gameViewSolution.setMaxHeight (getWindowManager().getDefaultDisplay().getWidth());
		    	gameViewSolution.setMinimumHeight (getWindowManager().getDefaultDisplay().getWidth());
		    }
		    
		    gameViewSolution.wm = wm;
		    gameViewSolution.invalidate();
		    
		    ImageView upperTableRow = (ImageView)findViewById (R.id.upperTableRowS);
			
		    if (upperTableRow != null) {
			    upperTableRow.setImageResource(ImageResourceManager.getInstance().getUpperBackgrundImage(skin, level));
			    
			    Matrix m = new Matrix();
			    DisplayMetrics metrics = new DisplayMetrics();
			    float s = getWindowManager().getDefaultDisplay().getWidth();
			    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
	            // scostamento verticale empirico per densità
	            int mysteriousOffset = 0;
	            if (metrics.densityDpi == 120) {
	            	s = s / 240;
	            	mysteriousOffset = 66;
	            }
	            else if (metrics.densityDpi == 160) {
	            	s = s / 320;
	            	mysteriousOffset = 10;
	            }
	            else if (metrics.densityDpi == 240) {
	            	s = s / 480;
	            	mysteriousOffset = 17;
	            }
	                
	        	if (s != 1) {
	        		m.postScale(s, s, 0, 0);
	        	}
	        				
	        	// Depends on cHeight already set by a previous setLevel.
	        	m.postTranslate(0, getWindowManager().getDefaultDisplay().getHeight() - getWindowManager().getDefaultDisplay().getWidth() - cHeight + mysteriousOffset);
		                
		        upperTableRow.setImageMatrix(m);
		    }
		    movingCol = -1;
		    movingRow = -1;
			
			TextView solutionTitle = (TextView)findViewById (R.id.solution_title);
			if (solutionTitle != null)
				solutionTitle.setTypeface(typeFontFace);
		}
	}
    
    /**
     * setLevel attaches a new model to the game board before child 2 is shown again.
     */
    public void screenSolutionRepeatLevel(View v) {
	    setLevel();
	    appStatus = PLAYING;
	    
	    ViewAnimator animator = (ViewAnimator)findViewById(R.id.main2Animation);
	    animator.setDisplayedChild(Constants.GAMEVIEW_CHILD);
	}
    
    /**
     * Steps back one entry. When the exit step was the last one shown (nMoves == length), the
     * player is slid back to its grid column on row 2; otherwise the entry at nMoves - 1 goes to
     * Utility.getMove and the block is animated between the returned positions.
     */
    public void screenSolutionPrev(View v) {
    	if (!adjusting) {
	    	String[] solutionsPath = DataManager.getInstance().getLevelInfo(levelSet, level)[3].split("-");
			if (nMoves == solutionsPath.length) {
				int idPlayer = wm.getArrayBlocks().size()-1;
				adjusting = true;
				new BlockAdjuster (idPlayer, (int)wm.getArrayBlocks().get(idPlayer).getPositionViewX(), wm.fromGridToView(wm.getArrayBlocks().get(idPlayer).getPositionGridX(), 2).x, false, 2, gameViewSolution).start();
				nMoves--;
	    	}
			else if (nMoves>0) {
				Move tmp = Utility.getMove(wm.getArrayBlocks(), solutionsPath[--nMoves]);
				if (wm.getArrayBlocks().get(tmp.getBlockId()).isHorizontal()) {
	    			adjusting = true;
	    			new BlockAdjuster (tmp.getBlockId(), wm.fromGridToView(tmp.getStartPos(), 0).x, wm.fromGridToView(tmp.getEndPos(), 0).x, false, wm.getArrayBlocks().get(tmp.getBlockId()).getPositionGridY(), gameViewSolution).start();
	    			wm.getArrayBlocks().get(tmp.getBlockId()).setPositionGridX(tmp.getEndPos());
	    		}
	    		else {
	    			adjusting = true;
	    			new BlockAdjuster (tmp.getBlockId(), wm.fromGridToView(0, tmp.getStartPos()).y, wm.fromGridToView(0, tmp.getEndPos()).y, true, wm.getArrayBlocks().get(tmp.getBlockId()).getPositionGridX(), gameViewSolution).start();
	    			wm.getArrayBlocks().get(tmp.getBlockId()).setPositionGridY(tmp.getEndPos());
	    		}
			}
    	}
		
    }
    
    /**
     * Steps forward through the solution, one animated move per tap. Example with 5 entries: taps
     * apply entries 1-4 as nMoves goes from 0 to 4; at 4 (length - 1) the next tap slides the
     * player out to 7 cell widths and nMoves becomes 5.
     */
    public void screenSolutionNext(View v) {
    	if (!adjusting) {
	    	String[] solutionsPath = DataManager.getInstance().getLevelInfo(levelSet, level)[3].split("-");
			if (nMoves == solutionsPath.length-1) {
				int idPlayer = wm.getArrayBlocks().size()-1;
				adjusting = true;
				new BlockAdjuster (idPlayer, (int)wm.getArrayBlocks().get(idPlayer).getPositionViewX(), wm.getCellDimension()*7, false, 2, gameViewSolution).start();
				nMoves++;
	    	}
			else if (nMoves < solutionsPath.length-1) {
				Move tmp = Utility.getMove(wm.getArrayBlocks(), solutionsPath[++nMoves]);
				if (wm.getArrayBlocks().get(tmp.getBlockId()).isHorizontal()) {
	    			adjusting = true;
	    			new BlockAdjuster (tmp.getBlockId(), wm.fromGridToView(tmp.getStartPos(), 0).x, wm.fromGridToView(tmp.getEndPos(), 0).x, false, wm.getArrayBlocks().get(tmp.getBlockId()).getPositionGridY(), gameViewSolution).start();
	    			wm.getArrayBlocks().get(tmp.getBlockId()).setPositionGridX(tmp.getEndPos());
	    		}
	    		else {
	    			adjusting = true;
	    			new BlockAdjuster (tmp.getBlockId(), wm.fromGridToView(0, tmp.getStartPos()).y, wm.fromGridToView(0, tmp.getEndPos()).y, true, wm.getArrayBlocks().get(tmp.getBlockId()).getPositionGridX(), gameViewSolution).start();
	    			wm.getArrayBlocks().get(tmp.getBlockId()).setPositionGridY(tmp.getEndPos());
	    		}
			}
    	}
		
	}
	
	// PAUSE ////////////////////////////////////////
	
	public void pause(View v) {
		// Ignored once the level is completed.
		if (appStatus != LEVEL_WON)
			pause();
	}
	
	private void pause() {
		// The status check keeps the reused pause overlay from being added twice.
		if (appStatus != PAUSED) {
		    appStatus = PAUSED;
		    unregisterForContextMenu(findViewById(R.id.main2Animation));
	    	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       	
	    	if (rlPause == null)
	    		rlPause = (RelativeLayout)vi.inflate(R.layout.pause, null);
	    	RelativeLayout rl = (RelativeLayout)findViewById (R.id.RLGameMain);
	       	rl.addView(rlPause, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}
	}
		
	/**
	 * The button path goes straight back to the levels; the private overload below asks for
	 * confirmation first when moves were made.
	 */
	public void screenPauseLevels(View v) {
		backToLevels();
	}
	
	private void screenPauseLevels() {
		if (nMoves > 0) {
			showAlertDialog(getString(R.string.changeLevelAlert), getString(R.string.changeLevelAlertTitle), BACK_TO_LEVELS);
		}
		else
			backToLevels();
	}
	
	/**
	 * Status 0 is none of the named states, so drags and the options menu stay off until a level
	 * starts again.
	 */
	private void backToLevels() {
		nMoves = 0;
	    appStatus = 0;
	    
	    RelativeLayout rl = (RelativeLayout)findViewById (R.id.RLGameMain);
	    // Removes the view with id RLPause from the board container, if present.
	    RelativeLayout pause = (RelativeLayout)findViewById (R.id.RLPause);
	    rl.removeView(pause);
	    
	    ViewAnimator animator = (ViewAnimator)findViewById(R.id.main2Animation);
	    animator.setDisplayedChild(Constants.LEVELS_CHILD);
	    initLevelSetsGridView();
	}	
	
	public void screenPauseResume(View v) {
		appStatus = PLAYING;
		RelativeLayout rl = (RelativeLayout)findViewById (R.id.RLGameMain);
		RelativeLayout pause = (RelativeLayout)findViewById (R.id.RLPause);
	    rl.removeView(pause);
	}
	
	public void screenPauseRepeat(View v) {
		resetLevel();
	}
	
	/**
	 * Blocked levels refuse with a toast; otherwise the level is rebuilt and the pause overlay
	 * removed.
	 */
	private void resetLevel() {
		if (!blockOperation()) {
			nMoves = 0;
			appStatus = PLAYING;
			setLevel();
			RelativeLayout rl = (RelativeLayout)findViewById (R.id.RLGameMain);
			RelativeLayout pause = (RelativeLayout)findViewById (R.id.RLPause);
			rl.removeView(pause);
		}
	}
	
	/**
	 * Leaves the game for the home screen through goHomeFromFarAway.
	 */
	public void screenPauseInstructions(View v) {
		goHomeFromFarAway();
	}
	
	// LEVEL COMPLETED ////////////////////////////////////////
	
	public void screenLevelCompletedLevels(View v) {
		// Each completion button checks isPressed on itself before acting.
		if (v.findViewById(R.id.levelcompleted_levels).isPressed()) {
			RelativeLayout rl = (RelativeLayout)findViewById (R.id.RLGameMain);
			RelativeLayout levelCompleted = (RelativeLayout)findViewById (R.id.RLLevelCompleted);
			rl.removeView(levelCompleted);
			rl.invalidate();
			ViewAnimator animator = (ViewAnimator)findViewById (R.id.main2Animation);
			animator.setDisplayedChild(Constants.LEVELS_CHILD);
			initLevelSetsGridView();
		}
	}
	
	public void screenLevelCompletedRepeat(View v) {
		if (v.findViewById(R.id.levelcompleted_repeat).isPressed()) {
			appStatus = PLAYING;
			setLevel();
			RelativeLayout rl = (RelativeLayout)findViewById (R.id.RLGameMain);
			RelativeLayout levelCompleted = (RelativeLayout)findViewById (R.id.RLLevelCompleted);
		    rl.removeView(levelCompleted);
		}
	}
	
	/**
	 * nMoves is cleared before gameLevelNext decides between the next level, the grid or the next
	 * set.
	 */
	public void screenLevelCompletedNext(View v) {
		if (v.findViewById(R.id.levelcompleted_next).isPressed()) {
			nMoves = 0;
			RelativeLayout rl = (RelativeLayout)findViewById (R.id.RLGameMain);
			RelativeLayout levelCompleted = (RelativeLayout)findViewById (R.id.RLLevelCompleted);
			rl.removeView(levelCompleted);
		    appStatus = PLAYING;
		    gameLevelNext(v);
		}
	}
	
	///////////
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // Ending the process after destroy means the static managers are rebuilt from storage on
	    // the next launch.
	    System.runFinalizersOnExit(true);
	    System.exit(0);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}
	
	/**
	 * Switches back to the home page inside the main layout; in random mode skin is reset to 13,
	 * because setLevel may have replaced it with a random real skin.
	 */
	private void goHome() {
		ViewAnimator animator = (ViewAnimator)findViewById (R.id.mainAnimation);
		animator.setDisplayedChild(Constants.HOME_CHILD);
		if (random)
			skin = 13;
	}
	
	private void goHomeFromFarAway() {
		// setContentView(main) discards the main2 views, so cached views and overlays are nulled;
		// setLevel then looks up a fresh GameView next time.
		wm = null;
		if (gameView != null) {
			gameView.wm = null;
			gameView = null;
		}
		if (gameViewSolution != null) {
			gameViewSolution.wm = null;
			gameViewSolution = null;
		}
		if (rlPause != null)
			rlPause = null;
		if (levelCompleted != null)
			levelCompleted = null;
		if (random)
			skin = 13;
		
		System.gc();
			
		setContentView(R.layout.main);
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.underview);
		
		DataManager dm = DataManager.getInstance();
		UserManager um = UserManager.getInstance();
		
		// Same rebuild of the skin carousel as startGame, using the current skin.
		for (int i=0; i<Constants.N_SKINS; i++) {
			ImageView imageView = (ImageView) ((RelativeLayout)viewFlipper.getChildAt(i)).getChildAt(0);
			if (!um.getAvailableSkinsAt(i))
				imageView.setImageResource(dm.getBlockedSkinImageAt(i));;
		}
		
		if (random) {
			viewFlipper.setDisplayedChild(viewFlipper.getChildCount()-1);
			skin = 13;
		}
		else
			viewFlipper.setDisplayedChild(skin);
		
		checkButtonContinue();
	}
	
	  private void checkRate() {
	    	// Counts completions while the prompt is enabled. It shows at 27 and at 54, where the
	    	// count rewinds to 28, so after the first prompt it repeats every 26 completions.
	    	boolean ask = UserManager.getInstance().getViewDialog();
	    	if (ask) {
	    		int numAction = UserManager.getInstance().getNumAction();
	    		
	    		numAction++;
	    		if (numAction == Constants.FIRST_RATE_DOWNLOADS || numAction == Constants.NEXT_RATE_DOWNLOADS || numAction == 54) {
	    			if (numAction == 54)
	    				numAction = 28;
	    			
	    			createRateDialog();
	    		}
	    		UserManager.getInstance().setNumAction(numAction);
	    		
	    		try {
					UserManager.getInstance().saveUserToStorage();
				} catch (IOException e) {
				}
	    	}
	    }
	    
	    /**
	     * "Yes" and "never" both turn the prompt off for good; "later" only closes it.
	     */
	    private void createRateDialog() {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(R.string.rate_message)
		           .setCancelable(false)
		           .setTitle(R.string.rate_title)
		           .setPositiveButton(getString(R.string.rate_yes), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   UserManager.getInstance().setViewDialog(false);
		            	   try {
		        				UserManager.getInstance().saveUserToStorage();
		        			} catch (IOException e) {
		        			}
		            	   Intent in = new Intent(Intent.ACTION_VIEW);
		        			in.setData(Uri.parse("http://www.studio.example/helpoutjewels/review.htm"));
		        			startActivity(in);
		                    dialog.dismiss();
		               }
		           })
		           .setNegativeButton(getString(R.string.rate_later), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.dismiss();
		               }
		           })
		           .setNeutralButton(getString(R.string.rate_never), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   UserManager.getInstance().setViewDialog(false);
		            	   try {
		        				UserManager.getInstance().saveUserToStorage();
		        			} catch (IOException e) {
		        			}
		            	   dialog.dismiss();
		               }
		           });
		    builder.show();
	    }
    
	@Override
    public void onBackPressed() {
		// The layout in use is found by which animator exists: mainAnimation only in main,
		// main2Animation only in main2. On the splash screen neither exists and the default back
		// handling runs.
		ViewAnimator mainAnimator = (ViewAnimator)findViewById (R.id.mainAnimation);
		ViewAnimator main2Animator = (ViewAnimator)findViewById (R.id.main2Animation);
		if (mainAnimator != null) {
			// se sono nello score o negli awards
			// torno alla home principale
			if (mainAnimator.getDisplayedChild() == Constants.AWARDS_CHILD || 
				mainAnimator.getDisplayedChild() == Constants.SCORE_CHILD) {
				goHome();
				return;
			}
			else if (mainAnimator.getDisplayedChild() == Constants.HOME_CHILD) {
				// Exit confirmation; "yes" calls finish, which leads to onDestroy.
				showAlertDialog(getString(R.string.exitApplicationMessage), getString(R.string.exitApplicationTitle), 5);
				return;
			}
		}
		else if (main2Animator != null) {
			// se sto mostrando i set di livelli
			// torno alla home
			if (main2Animator.getDisplayedChild() == Constants.LEVELS_SETS_CHILD) {
				goHomeFromFarAway();
				return;
			}
			else if (main2Animator.getDisplayedChild() == Constants.GAMEVIEW_CHILD) {
				// sono nel gioco, torno indietro a seconda
				// del contesto attuale
				
				if (appStatus != LEVEL_WON) {
					if (appStatus == PAUSED) {
						// se sono in pausa allora basta solo fare il
						// resume
						screenPauseResume(null);
					}
					else {
						RelativeLayout rl = (RelativeLayout)findViewById (R.id.RLGameMain);
						RelativeLayout levelCompleted = (RelativeLayout)findViewById (R.id.RLLevelCompleted);
						rl.removeView(levelCompleted);
						rl.invalidate();
						screenPauseLevels();
					}
				}
				return;
			}
			else if (main2Animator.getDisplayedChild() == Constants.LEVELS_CHILD) {
				screenLevelAllLevels(null);
				return;
			}
			else if (main2Animator.getDisplayedChild() == Constants.SOLUTION_CHILD) {
				screenSolutionRepeatLevel(null);
				return;
			}
			else if (main2Animator.getDisplayedChild() == Constants.INSTRUCTIONS_CHILD) {
				return;
			}
		}
		super.onBackPressed();
    };
    
    private void exitApplication() {
    	finish();
    }
	
	/**
	 * Refreshes the move counter label with the same minimum width and font as the other two
	 * labels.
	 */
	private void displayMoves(int moves) {
	    	TextView txt = (TextView)findViewById (R.id.txt_moves);
	    	txt.setText(" " + getString(R.string.moves) + " " + String.valueOf(moves));
	    	txt.setMinWidth(getWindowManager().getDefaultDisplay().getWidth()/3);
	    	txt.setTypeface(typeFontFace);
	    }
	 
	 private void messageToast(String message) {
	    	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	    }
	 
	 	/**
	 	 * Shows a toast and returns true when Utility reports the current level as blocked; reset,
	 	 * undo and solution all go through it.
	 	 */
	 	private boolean blockOperation() {
    	boolean blocked = false;
    	
    	if (Utility.isLevelBlocked(levelSet, level)) {
    		messageToast(getString(R.string.operationNotPermittedLevelBlocked));
    		blocked = true;
    	}
    	
    	return blocked;
    }
	 	
	 	// GESTIONE OPZIONI CONTEXT-MENU ////////////////////////// 
	 	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true while playing lets the menu show; its items are inflated in
		// onPrepareOptionsMenu.
		if (appStatus == PLAYING)
			return true;
		else
			return super.onCreateOptionsMenu(menu);
    }
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflates only into an empty menu; outside play the menu is cleared, so the next play
		// session inflates it again.
		if (appStatus == PLAYING) {
	        if (menu.size() == 0)
	        	getMenuInflater().inflate(R.layout.game_context_menu, menu);
	        return true;
		}
    	else {
    		menu.clear();
    		return super.onPrepareOptionsMenu(menu);
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  
        // Menu items map onto the same private actions as the on-screen buttons.
        switch (item.getItemId())
        {
        	case R.id.menuPause: 
        		pause();
        		break;        
	        case R.id.menuShowSolution:
	            showSolution(null);
	            break;
	        case R.id.menuResetLevel:
	            gameResetLevel();
	            break;
	        case R.id.menuUndo:
	            undo();
	            break;
        }
        return true;
    }
    
    /**
     * Cached after the first call, so the duration argument matters only then; all callers pass
     * 200 ms.
     */
    private Animation inFromRightAnimation(int swipeVelocity) {
        if (inFromRight == null) {
        inFromRight = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
            );
        inFromRight.setDuration(swipeVelocity);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        }
        return inFromRight;
    }

    private Animation outToLeftAnimation(int swipeVelocity) {
        if (outtoLeft == null) {
        outtoLeft = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
            Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
            );
        outtoLeft.setDuration(swipeVelocity);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        }
        return outtoLeft;
    }

	private Animation inFromLeftAnimation(int swipeVelocity) {
		if (inFromLeft == null) {
        inFromLeft = new TranslateAnimation(
           Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
           Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
           );
        inFromLeft.setDuration(swipeVelocity);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        }
        return inFromLeft;
	}

	private Animation outToRightAnimation(int swipeVelocity) {
		if (outtoRight == null) {
        outtoRight = new TranslateAnimation(
           Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
           Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
           );
	    outtoRight.setDuration(swipeVelocity);
	    outtoRight.setInterpolator(new AccelerateInterpolator());
		}
		return outtoRight;
	}

    /**
     * Flips the home skin carousel on a horizontal fling.
     */
    private class HomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	try {
        		// Rejects flings with more than 250 px of vertical drift; a swipe needs more than
        		// 60 px horizontally and a speed over 50 px/s. A leftward swipe shows the next
        		// skin.
        		if (Math.abs(e1.getY() - e2.getY()) > 250)
        			return false;
        		if(e1.getX() - e2.getX() > 60 && Math.abs(velocityX) > 50) {
        			
        			ViewFlipper flipper = (ViewFlipper) findViewById(R.id.underview);
        			
        			flipper.setInAnimation(inFromRightAnimation(200));
        			flipper.setOutAnimation(outToLeftAnimation(200));
        			flipper.showNext();
        			skin++;
        			if (skin == flipper.getChildCount())
        				skin = 0;
        		}
        		else if (e2.getX() - e1.getX() > 60 && Math.abs(velocityX) > 50) {
        			
            		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.underview);
            		
            		flipper.setInAnimation(inFromLeftAnimation(200));
        			flipper.setOutAnimation(outToRightAnimation(200));
        			flipper.showPrevious();
        			skin--;
                    if (skin < 0)
        				skin = (short) (flipper.getChildCount()-1);
                } 
                if (skin == 13)
        			random = true;
                else
        			random = false;
         	}
         	catch (Exception e) {
                }
        	// Always returns false, even after flipping the carousel.
        	return false;
        }
    }
    
    /**
     * Same thresholds as the home detector; handled flings return true.
     */
    private class AllLevelsGestureDetector  extends GestureDetector.SimpleOnGestureListener {
    	@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	try {
        		if (Math.abs(e1.getY() - e2.getY()) > 250)
        			return false;
        		if(e1.getX() - e2.getX() > 60 && Math.abs(velocityX) > 50) {
        			
        			ViewFlipper flipper = (ViewFlipper)findViewById (R.id.ALFlipper);
        			flipper.setInAnimation(inFromRightAnimation(200));
    				flipper.setOutAnimation(outToLeftAnimation(200));
        			screenAllLevelsPiu(flipper);
        			
        			return true;
        		}
        		else if (e2.getX() - e1.getX() > 60 && Math.abs(velocityX) > 50) {
        			
        			ViewFlipper flipper = (ViewFlipper)findViewById (R.id.ALFlipper);
        			flipper.setInAnimation(inFromLeftAnimation(200));
    				flipper.setOutAnimation(outToRightAnimation(200));
        			screenAllLevelsMeno(flipper);
        			
                    return true;
        		}  
         	}
         	catch (Exception e) {
            }
        	return false;
        }
    }
    
    /**
     * Animates one block to a target coordinate along one axis on a background thread, using the
     * model's auto-move methods.
     */
    private class BlockAdjuster extends Thread {
		
		private int idBlock;
		private int start;
		private int end;
		private boolean vertical;
		private int rowOrColumn;
		private GameView gameView;
		private boolean alreadyWon;
		
		public BlockAdjuster (int idBlock, int start, int end, boolean vertical, int rowOrColumn, GameView gameView) {
			this.idBlock = idBlock;
			this.start = start;
			this.end = end;
			this.vertical = vertical;
			this.rowOrColumn = rowOrColumn;
			this.gameView = gameView;
			// controllo se il livello è già winner
			this.alreadyWon = wm.isWinner();
		}
		
		public void run() {
			if (vertical) {
				// Which auto-move runs depends on whether start is above or below end; start ==
				// end moves nothing but still reports completion.
				if (start > end)
					wm.autoMoveBlockDown(idBlock, start, end, rowOrColumn, gameView);
				else if (start < end)
					wm.autoMoveBlockUp(idBlock, start, end, rowOrColumn, gameView);
			}
			else {
				if (start > end)
					wm.autoMoveBlockLeft(idBlock, start, end, rowOrColumn, gameView);
				else if (start < end)
					wm.autoMoveBlockRight(idBlock, start, end, rowOrColumn, gameView);
			}
			
			// A newly reached win starts the exit animation from this thread; otherwise
			// END_ADJUSTMENT is posted so the UI thread clears adjusting and checks for
			// completion.
			if (!alreadyWon && wm.isWinner())
				startWinAnimation();
			else {
				// libera l'adjusting in modo da permettere di andare avanti anche durante la soluzione
				Message message = handler.obtainMessage(END_ADJUSTMENT);
				handler.sendMessage(message);
			}
		}
	}
    
    /**
     * Callback through which GameView passes its touch events to the activity.
     */
    public interface GVDragListener {
		public void receiveEvent (MotionEvent event);
	}
	
	private class IGVDragListener implements GVDragListener  {

		/**
		 * Drags reach the model only while appStatus is PLAYING.
		 */
		public void receiveEvent(MotionEvent event) {
			if (appStatus == PLAYING)
				receiveDrag (event);
		}
	}
	
	// MARKETING 
	
	/**
	 * Each layout holds its ad banners in the containers below; their ad views report to this
	 * activity, which asks for a new ad after a failure.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		for (int id : new int[] {R.id.adMobContainer, R.id.admob, R.id.admobS})
			if (findViewById(id) != null)
				((AdView)findViewById(id).findViewById(R.id.adView)).setAdListener(this);
	}
	
	@Override
	public void onDismissScreen(Ad arg0) {
		
	}


	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// Each failure immediately requests another ad.
		request = new AdRequest();
		arg0.loadAd(request);
	}


	@Override
	public void onLeaveApplication(Ad arg0) {
		
	}


	@Override
	public void onPresentScreen(Ad arg0) {
		
	}


	@Override
	public void onReceiveAd(Ad arg0) {
		
	}
    
    /**
     * Entry 0 is the message code. With 3 entries, entry 2 is the title and entry 1 the text; with
     * 4, entry 3 is the title and entry 2 a link. An already-seen code goes straight to
     * cross-marketing.
     */
    private void messagesReceived (Vector<String> results) {
		if (results.size() > 0) {
			
			// controllo se ho già visualizzato il messaggio
			// nel caso non faccio altro che lanciare
			// la query del cross marketing
			String lastCode = UserManager.getInstance().getLastMessageCode();
			if (lastCode != null && lastCode.equals(results.get(0)))
				// richiama il cross marketing
				crossCommManager.loadCrossMarketing();
			else {
				if (results.size() == 3)
					displayMessageAlert(results.get(2), results.get(1), null);
				else if (results.size() == 4)
					displayMessageAlert(results.get(3), results.get(1), results.get(2));
				// salvo il nr del messaggio per far in modo che l'utente
				// non sia bombardato con troppi messaggi
				UserManager.getInstance().setLastMessageCode(results.get(0));
				try {
					UserManager.getInstance().saveUserToStorage();
				} catch (IOException e) {
				}
			}
		}
		else {
			// richiama il cross marketing
			crossCommManager.loadCrossMarketing();
		}
	}
	
	private void crossMarketingReceived (Vector<String> results) {
		// formato del messaggio:
		// codice, testo, link, titolo [, icon]
		if (results.size() > 0) {
			
			// se il codice è cambiato azzero il cross marketing salvato
			String lastCode = UserManager.getInstance().getLastCrossMarketingCode();
			// A new entry code clears the stored code and the counter.
			if (lastCode != null && !lastCode.equals(results.get(0))) {
				UserManager.getInstance().setLastCrossMarketingCode(null);
				UserManager.getInstance().setCrossMarketingCounter(0);
				try {
					UserManager.getInstance().saveUserToStorage();
				} catch (IOException e) {
				}
			}
			
			crossCode = results.get(0);
			crossTitle = results.get(3);
			crossText = results.get(1);
			crossLink = results.get(2);
			if (results.size() == 5)
				crossIcon = results.get(4);
			
			// richiama il cross marketing
			checkCrossMarketingAlert();
		}
	}
	
	/**
	 * Runs on receipt and at each level start. The counter shows the alert at 8, 24 and 48, where
	 * it rewinds to 25, so later alerts come every 23 levels.
	 */
	private void checkCrossMarketingAlert() {
		if (crossText != null && crossText.length() > 0) {
			String lastCode = UserManager.getInstance().getLastCrossMarketingCode();
			if (lastCode == null || !lastCode.equals(UserManager.getInstance().getLastCrossMarketingCode())) {
				int cmk = UserManager.getInstance().getCrossMarketingCounter();
				cmk++;
				if (cmk == Constants.FIRST_CROSS_MARKETING || cmk == Constants.NEXT_CROSS_MARKETING || cmk == 48) {
					if (cmk == 48)
						cmk = 25;
					displayCrossMarketingAlert();
				}
				UserManager.getInstance().setCrossMarketingCounter(cmk);
				try {
					UserManager.getInstance().saveUserToStorage();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * "Yes" opens the link and "no" only records the code; "later" records nothing.
	 */
	private void displayCrossMarketingAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(crossText)
	           .setCancelable(false)
	           .setTitle(crossTitle)
	           .setPositiveButton(getString(R.string.cross_marketing_yes), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   Intent in = new Intent(Intent.ACTION_VIEW);
	        			in.setData(Uri.parse(crossLink));
	        			startActivity(in);
	        			UserManager.getInstance().setLastCrossMarketingCode(crossCode);
	    				try {
	    					UserManager.getInstance().saveUserToStorage();
	    				} catch (IOException e) {
	    				}
	               }
	           })
	           .setNegativeButton(getString(R.string.cross_marketing_no), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   UserManager.getInstance().setLastCrossMarketingCode(crossCode);
	            	   try {
	   					UserManager.getInstance().saveUserToStorage();
	   				} catch (IOException e) {
	   				}
	               }
	           })
	           .setNeutralButton(getString(R.string.cross_marketing_later), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	               }
	           });
		// When an icon address was supplied, an ImageView with the loaded bitmap replaces the text
		// title.
		if (crossIcon != null) {
			ImageView iv = new ImageView(getApplicationContext());
			
			ImageLoader il = new ImageLoader(crossIcon, 0);
			il.setScale(false);
			il.load();
			iv.setImageBitmap(il.getBitmap());
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setAdjustViewBounds(true);
			builder.setCustomTitle(iv);
		}
		builder.show();
	}
	
	/**
	 * Every button path that closes this dialog with a link or OK also starts the cross-marketing
	 * query, including when it shows the solution wait notice.
	 */
	private void displayMessageAlert(String title, String text, String link) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
	           .setCancelable(false)
	           .setTitle(title)
	           .setNegativeButton(null, null);
		if (link != null) {
			messageInfoLink = link;
			builder.setPositiveButton(getString(R.string.info_message_link), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   Intent in = new Intent(Intent.ACTION_VIEW);
	        			in.setData(Uri.parse(messageInfoLink));
	        			startActivity(in);
	        			crossCommManager.loadCrossMarketing();
	               }
	           })
	           .setNeutralButton(getString(R.string.info_message_cancel), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   dialog.dismiss();
	            	   crossCommManager.loadCrossMarketing();
	               }
	           });
		}
		else
 			builder.setPositiveButton(null, null)
 		           .setNeutralButton(getString(R.string.info_message_ok), new DialogInterface.OnClickListener() {
 		               public void onClick(DialogInterface dialog, int id) {
 		            	  dialog.dismiss();
 		            	  crossCommManager.loadCrossMarketing();
 		               }
 		           });
		builder.show();
	}
	
	@Override
	public void onCrossMarketingReceived(Vector<String> results) {
		// Hands the list to MessageHandler so it is processed on the UI thread.
		Message message = handler.obtainMessage(CROSS_MARKETING_DOWNLOADED, results);
    	handler.sendMessage(message);
	}

	public void onNewsReceived(Vector<News> results) {
		// nop
	}

	@Override
	public void onMessagesReceived(Vector<String> results) {
		// Hands the list to MessageHandler, which calls messagesReceived on the UI thread.
		Message message = handler.obtainMessage(MESSAGE_DOWNLOADED, results);
    	handler.sendMessage(message);
	}
    
}
