/*
 * Compile-time constants shared across the game: scoring weights, counts of skins and level sets,
 * level completion states, child indexes, handler message codes, timings, server and
 * authentication settings, swipe thresholds and application state codes. As static final
 * primitives and strings they are inlined into the classes that use them, so changing one requires
 * recompiling those classes.
 */
package com.melberen.helpout.jewels.resources;

public class Constants {

	public static final int SCORE_SET_MUL = 1;
	public static final int SCORE_DAYS_BONUS = 1;
	public static final int SCORE_PERFECT_BONUS = 2;
	public static final int SCORE_AWARD_BONUS = 20;
	
	public static final short N_SKINS = 13;
	public static final short N_SETS = 12;
	
	public static final String FONT_FACE = "sunday_comics.otf";
	public static final String DEF_PLAYER_NAME = "Your name";
	/**
	 * Values rise from not completed to perfectly completed.
	 */
	public static final short LEVEL_NOT_COMPLETED = 0;
	public static final short LEVEL_COMPLETED	= 1;
	public static final short LEVEL_PERFECTLY_COMPLETED	=2;
	public static final String USER_FILENAME_V1 = "userjewels_v1";

	
	/**
	 * Values repeat between names, with 0, 1 and 2 each appearing twice, so a value identifies a
	 * child only together with the container it is used on.
	 */
	public static final int LEVELS_SETS_CHILD = 0;
	public static final int LEVELS_CHILD = 1;
	public static final int SOLUTION_CHILD = 3;
	public static final int GAMEVIEW_CHILD = 2;
	public static final int HOME_CHILD = 0;
	public static final int SCORE_CHILD = 2;
	public static final int AWARDS_CHILD = 1;
	public static final int INSTRUCTIONS_CHILD = 4;
	
	/**
	 * Four distinct codes, 0 to 3, so a handler can switch on them.
	 */
	public static final int MSG_END_INIT_GAME = 0;
	public static final int MSG_END_ADJUST_BLOCK = 1;
	public static final int MSG_MESSAGES_RECEIVED = 2;
	public static final int MSG_CROSS_MARKETING_RECEIVED = 3;
	
	public static final int TIMER_SPLASH1 = 3000;
	public static final int WAIT_SOLUTION_MINUTES = 30;
	
	/**
	 * SERVER_NAME and SERVER_PORT build the AuthScope in CredentialsProviderManager, so the digest
	 * credentials are offered only to that host and port.
	 */
	public static final int SERVER_PORT = 80;
	public static final String SERVER_NAME = "www.blocks-service.example";
	/**
	 * CommManager posts every request to SERVICE_URL; MOBILE_KEY, PLATFORM and APPL_TAG fill the
	 * key, platform and tag elements of each request.
	 */
	public static final String SERVICE_URL = "http://www.blocks-service.example/blocked/xs.android.php";
	public static final String APP_VERSION_NAME = "blocked";
	public static final String PLATFORM = "android";
	public static final String MOBILE_KEY = "YOUR_MOBILE_KEY";
	public static final String APPL_TAG = "1";
	public static final String ANALYTICS_ID = "YOUR_ANALYTICS_ID";
	
	/**
	 * Realm and account for the digest credentials in CredentialsProviderManager.
	 */
	public static final String DIGEST_DOMAIN = "wp";
	public static final String DIGEST_USER = "YOUR_DIGEST_USER";
	public static final String DIGEST_PWD = "YOUR_DIGEST_PASSWORD";
	
	
	public static final int H_SWIPE_MIN_DISTANCE = 60;
	public static final int H_SWIPE_MAX_OFF_PATH = 250;
	public static final int H_SWIPE_THRESHOLD_VELOCITY = 50;
	public static final int H_SWIPE_VELOCITY = 200;

	public static final int AL_SWIPE_MIN_DISTANCE = 60;
	public static final int AL_SWIPE_MAX_OFF_PATH = 250;
	public static final int AL_SWIPE_THRESHOLD_VELOCITY = 50;
	public static final int AL_SWIPE_VELOCITY = 200;
	
	public static final int CONN_TIMEOUT = 1000;
	public static final int MAX_HTTP_RETRY = 5;
	

	/**
	 * Both are false, so these flags unlock nothing.
	 */
	public static final boolean DEBUG_SET_UNBLOCKED = false;
	public static final boolean DEBUG_LEVEL_UNBLOCKED = false;

	
	public static final String URL_HOME = "market://search?q=pub:SamplePublisher";
	public static final String RATE_URI = "http://www.puzzle-publisher.example/game/review.htm";
	
	public static final int FIRST_RATE_DOWNLOADS = 27;
	public static final int FIRST_CROSS_MARKETING = 8;
	public static final int NEXT_RATE_DOWNLOADS = 27;
	public static final int NEXT_CROSS_MARKETING = 24;

	/**
	 * Application state codes, spaced ten apart.
	 */
	public static final int APP_ST_GAME_VIEW = 10;
	public static final int APP_ST_LEVEL_COMPLETED = 20;
	public static final int APP_ST_PAUSE = 30;
	public static final int APP_ST_SOLUTION = 40;

}
