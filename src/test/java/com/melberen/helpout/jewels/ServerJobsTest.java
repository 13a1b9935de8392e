package com.melberen.helpout.jewels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melberen.helpout.jewels.resources.News;
import com.melberen.helpout.jewels.resources.NewsAdapter;
import com.melberen.helpout.jewels.resources.UserManager;
import com.melberen.helpout.jewels.utility.XmlLoader;
import com.melberen.helpout.jewels.utility.media.AsyncImageLoaderGET;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The jobs that talk to the game's server (info message and cross-marketing, news list), against
 * the stand-in in stubs/server, which answers from its data by action and language.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// the first level opened goes straight to the board
		UserManager.getInstance().setInstructions(true);
	}

	@After
	public void tearDown() {
		// the other test classes run as with a server that is down
		StubServer.stop();
	}

	/** Runs what is posted and waits for the loader threads, until nothing is left to run. */
	private static void settle() throws InterruptedException {
		do {
			shadowOf(Looper.getMainLooper()).idle();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof XmlLoader || t instanceof AsyncImageLoaderGET) t.join(10000);
			}
		} while (!shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Starts the game and lets the 3 s splash pass, up to the server's answers. */
	private static HelpOutJewels launch() throws InterruptedException {
		HelpOutJewels a = Robolectric.buildActivity(HelpOutJewels.class).setup().get();
		for (int i = 0; i < 100 && a.findViewById(R.id.underview) == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		settle();
		return a;
	}

	/** Opens the first level of the first set, then restarts it: n level starts. */
	private static void startLevels(HelpOutJewels a, int n) throws InterruptedException {
		a.play(null);
		a.levelsSetSelected(null);
		((GridView) a.findViewById(R.id.gridView2)).performItemClick(null, 0, 0);
		for (int i = 1; i < n; i++) a.gameResetLevel();
		settle();
	}

	/** The codes and count the player kept from earlier runs. */
	private static void storedUser(String messageCode, String crossCode, int counter) {
		UserManager um = UserManager.getInstance();
		um.setLastMessageCode(messageCode);
		um.setLastCrossMarketingCode(crossCode);
		um.setCrossMarketingCounter(counter);
	}

	@Test
	public void infoMessageThenCrossMarketingAlertWithIcon() throws Exception {
		storedUser(null, null, 5);
		HelpOutJewels a = launch();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(info).getTitle());
		assertEquals("New level sets are coming soon.", shadowOf(info).getMessage());
		assertEquals(View.GONE, info.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals("OK", info.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();

		// the stored count goes on: the entry's arrival makes 6, each level start one more; the alert is at 8
		startLevels(a, 1);
		assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
		a.gameResetLevel();
		AlertDialog cross = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Try our other puzzle game.", shadowOf(cross).getMessage());
		ImageView icon = (ImageView) shadowOf(cross).getCustomTitleView();
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		// no: that code counts no more
		cross.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		a.gameResetLevel();
		assertEquals(8, UserManager.getInstance().getCrossMarketingCounter());
	}

	@Test
	public void linkMessageThenANewCrossMarketingCodeStartsOver() throws Exception {
		Locale.setDefault(Locale.ITALIAN);
		storedUser(null, "201", 7);
		HelpOutJewels a = launch();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ciao", shadowOf(info).getTitle());
		assertEquals("Cancel", info.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("http://www.gamestudio.example/news/102", shadowOf(a).getNextStartedActivity().getDataString());

		// the stored count of code 201 goes: code 202 counts from its arrival, the alert comes at 8
		startLevels(a, 7);
		AlertDialog cross = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Un altro gioco", shadowOf(cross).getTitle());
		cross.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("market://details?id=com.example.other", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void seenMessageIsSkipped() throws Exception {
		storedUser("101", null, 0);
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// the cross-marketing entry came at once: its arrival counts
		assertEquals(1, UserManager.getInstance().getCrossMarketingCounter());
	}

	@Test
	public void answerNotXmlLeavesTheGameWithoutDialog() throws Exception {
		// the stand-in has no German message: it answers plain text
		Locale.setDefault(Locale.GERMAN);
		storedUser(null, null, 0);
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serverDownLeavesTheGameWithoutDialog() throws Exception {
		storedUser(null, null, 0);
		StubServer.stop();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static File newsFile(String name, String text) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "helpoutjewels/" + name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	private static NotificationResponse news() throws Exception {
		NotificationResponse n = Robolectric.buildActivity(NotificationResponse.class).setup().get();
		settle();
		return n;
	}

	@Test
	public void newsListShowsTheNewsAndOpensTheTappedOne() throws Exception {
		File lock = newsFile("news.lock", "");
		NotificationResponse n = news();
		assertFalse(lock.exists());
		ListView list = n.getListView();
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Winter levels", ((TextView) row.findViewById(R.id.txtTitolo)).getText().toString());
		assertEquals("20/12/2024", ((TextView) row.findViewById(R.id.txtData)).getText().toString());
		assertEquals("Twelve new levels for the holidays.", ((TextView) row.findViewById(R.id.txtTesto)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.imgNews)).getDrawable());

		shadowOf(list).performItemClick(1);
		assertEquals("http://www.gamestudio.example/news/2", shadowOf(n).getNextStartedActivity().getDataString());
		n.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(n.isFinishing());
	}

	@Test
	public void newsAfterTheStoredDateOnlyAndNoneLeavesAnEmptyList() throws Exception {
		newsFile("news_last_date", "2024-03-01 00:00:00");
		assertEquals(2, news().getListAdapter().getCount());
		newsFile("news_last_date", "2025-01-01 00:00:00");
		NotificationResponse n = news();
		assertEquals(0, n.getListAdapter().getCount());
		assertEquals(View.VISIBLE, n.getListView().getVisibility());
	}

	@Test
	public void newsDateReadsDayMonthYear() {
		NewsAdapter na = new NewsAdapter(RuntimeEnvironment.getApplication(), R.layout.news_element, new Vector<News>());
		assertEquals("15/03/2020", na.date_db2human("2020-03-15 10:00:00"));
		assertEquals("", na.date_db2human(null));
		assertEquals("", na.date_db2human(""));
	}
}
