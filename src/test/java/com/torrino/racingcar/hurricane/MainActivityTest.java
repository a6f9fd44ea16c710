/*
 * Drives MainActivity, its dialogs and the more-games page under Robolectric against a new
 * loopback AdServer per test. The checks cover what is fetched and saved at start, when the pop ad
 * may show, what the buttons of the pop-ad and quit dialogs start, and how the web page handles
 * links, cache, progress and errors. Helpers reuse GameStart's open and pressBack. They can also
 * write a custom catalogue to a temporary folder through the adserver.catalogue property and
 * back-date the last pop-ad show in the plpopad preferences. With the default catalogue the server
 * offers the skyjump app, as the expected package and image sizes show.
 */
package com.torrino.racingcar.hurricane;

import static com.torrino.racingcar.hurricane.GameStart.open;
import static com.torrino.racingcar.hurricane.GameStart.pressBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mopub.mobileads.MoPubInterstitial;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String SKYJUMP = "com.example.skyjump";
	/**
	 * Starts with a tab, so it can be appended straight after a catalogue line's url column to
	 * fill the three image columns.
	 */
	private static final String SKYJUMP_IMAGES = "\tskyjump_pop.png\tskyjump_popl.png\tskyjump_quit.png";

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();
	private AdServer adServer;
	private Application app;

	@Before
	public void startAdServer() throws Exception {
		// Each test gets a new server on a new port, which also resets the ad address properties.
		adServer = new AdServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopAdServer() {
		adServer.stop();
		// Clearing the property makes the next test's server read the default catalogue again.
		System.clearProperty("adserver.catalogue");
	}

	private static void close(ActivityController<MainActivity> controller) {
		controller.pause().stop().destroy();
	}

	/**
	 * True only when this opening shows a new dialog that is a PopADDialog; comparing with the
	 * dialog from before keeps an earlier one from counting. Closing the activity again makes each
	 * call a separate opening.
	 */
	private static boolean opensPopAd() throws InterruptedException {
		Dialog before = ShadowDialog.getLatestDialog();
		ActivityController<MainActivity> controller = open();
		Dialog latest = ShadowDialog.getLatestDialog();
		close(controller);
		return latest != before && latest instanceof PopADDialog;
	}

	/**
	 * Expects a BitmapDrawable in the view; its bitmap can still be null, as the no-server test
	 * checks.
	 */
	private static Bitmap image(Dialog dialog, int id) {
		return ((BitmapDrawable) ((ImageView) dialog.findViewById(id)).getDrawable()).getBitmap();
	}

	/**
	 * Takes the next activity the application started and gives its data address; it expects one
	 * to have been started.
	 */
	private Uri nextStarted() {
		return shadowOf(app).getNextStartedActivity().getData();
	}

	/** Brings a catalogue of the given apps.tsv lines, with the images of the one in stubs/. */
	private void catalogue(String... apps) throws Exception {
		Path folder = folders.newFolder().toPath();
		Files.write(folder.resolve("apps.tsv"), (String.join("\n", apps) + "\n").getBytes("UTF-8"));
		// trim drops the leading tab of SKYJUMP_IMAGES, leaving the three image names to copy, so
		// any line may name them.
		for (String name : SKYJUMP_IMAGES.trim().split("\t")) {
			Files.copy(Paths.get("stubs/adserver/catalogue", name), folder.resolve(name));
		}
		// The server reads this property on every request, so the catalogue counts from the next
		// download on.
		System.setProperty("adserver.catalogue", folder.toString());
	}

	private void minutesSinceLastShow(int minutes) {
		// Stores the last show as whole minutes since the epoch in an int; for example, with now
		// at 29,000,000 and minutes 5, it writes 28,999,995, which reads as a show five minutes
		// ago.
		int now = (int) (System.currentTimeMillis() / (60 * 1000));
		app.getSharedPreferences("plpopad", 0).edit().putInt(AdVariable.POPTIMEDIFF, now - minutes).commit();
	}

	@Test
	public void popAdIsFetchedAtStartAndShownFromTheSecondOpening() throws Exception {
		// The first opening only counts itself and fetches; the ad first shows on the second
		// opening.
		assertFalse(opensPopAd());
		assertEquals(1, app.getSharedPreferences("plpopad", 0).getInt(AdVariable.OPENAPPCOUNT, 0));
		assertTrue(opensPopAd());
		assertEquals(SKYJUMP, AdVariable.PopPackage);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "download/skyjump_pop.png").isFile());
	}

	@Test
	public void imageNamesWithFoldersAreSavedAndShownFromTheDownloadFolder() throws Exception {
		// Every image name carries a ../ prefix, and the checks below expect the files in
		// download/ under their bare names, not in its parent.
		catalogue(SKYJUMP + "\tGet it\tClose\t\t../skyjump_pop.png\t../skyjump_popl.png\t../skyjump_quit.png");
		File storage = Environment.getExternalStorageDirectory();
		// download/ exists beforehand, so a kept ../ name would reach the storage root and the
		// first two checks would catch it.
		new File(storage, "download").mkdirs();
		MainActivity activity = open().get();
		assertFalse(new File(storage, "skyjump_pop.png").exists());
		assertFalse(new File(storage, "skyjump_quit.png").exists());
		assertTrue(new File(storage, "download/skyjump_pop.png").isFile());
		// 200 is the height of the default catalogue's quit image.
		assertEquals(200, image(pressBack(activity), R.id.quit_image).getHeight());
	}

	@Test
	public void popDialogShowsTheAdRecordsTheShowAndDownloadOpensTheMarket() throws Exception {
		close(open());
		MainActivity activity = open().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The button text is the download text of the default catalogue's skyjump line.
		assertEquals("Get Sky Jump free", ((Button) dialog.findViewById(R.id.btn_down)).getText().toString());
		assertEquals(320, image(dialog, R.id.img_ad).getHeight());
		// Showing the dialog records one show for the package and the show time in minutes; the
		// delta of 1 lets the minute turn between the two clock reads.
		assertEquals(1, PopadStoreTest.popnum(SKYJUMP));
		int now = (int) (System.currentTimeMillis() / (60 * 1000));
		assertEquals(now, app.getSharedPreferences("plpopad", 0).getInt(AdVariable.POPTIMEDIFF, 0), 1);

		dialog.findViewById(R.id.btn_down).performClick();
		assertFalse(dialog.isShowing());
		// The download button raises the count to 3, the count at which the waiting test sees the
		// ad stop.
		assertEquals(3, PopadStoreTest.popnum(SKYJUMP));
		assertEquals(Uri.parse("market://details?id=" + SKYJUMP), nextStarted());

		// A PopADDialog built without a style also opens the market page of the package last
		// fetched.
		Dialog plain = new PopADDialog(activity);
		plain.show();
		plain.findViewById(R.id.btn_down).performClick();
		assertEquals(Uri.parse("market://details?id=" + SKYJUMP), nextStarted());
		// With activity checks on, starting an activity that nothing handles throws, so the last
		// click passes only if the dialog copes with no market app.
		shadowOf(app).checkActivities(true);
		new PopADDialog(activity, R.style.popad_dialog).show();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_down).performClick();
	}

	@Test
	public void popDialogCloseDismissesAndAUrlIsOpenedBeforeTheMarket() throws Exception {
		// Gives a url in the fourth column and Later as the close text.
		catalogue("com.example.tankfront\tPlay\tLater\thttp://tankfront.example/get" + SKYJUMP_IMAGES);
		close(open());
		ActivityController<MainActivity> second = open();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Closing only dismisses; no activity is started.
		dialog.findViewById(R.id.btn_close).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());

		close(second);
		// Back-dates the last show by the five minutes needed for the third opening to show the ad
		// again.
		minutesSinceLastShow(5);
		open();
		// With a url in the catalogue, tapping the image opens that url instead of the market
		// page.
		ShadowDialog.getLatestDialog().findViewById(R.id.img_ad).performClick();
		assertEquals(Uri.parse("http://tankfront.example/get"), nextStarted());
	}

	@Test
	public void popAdWaitsFiveMinutesAndStopsAfterThreeShows() throws Exception {
		close(open());
		// Trace: the first opening shows nothing and the count is 0; this makes it 1, the next
		// opening shows and makes it 2, four minutes later is too soon, five minutes later shows
		// and makes it 3, and after that nothing shows even past the wait.
		new DownloadImage(app).addPopnum(SKYJUMP);
		assertTrue(opensPopAd());
		minutesSinceLastShow(4);
		assertFalse(opensPopAd());
		minutesSinceLastShow(5);
		assertTrue(opensPopAd());
		minutesSinceLastShow(5);
		assertFalse(opensPopAd());
	}

	@Test
	public void popAdNeedsAPackageOtherThanTheGame() throws Exception {
		// Neither a line with an empty package nor one naming the game itself may bring a pop ad.
		catalogue("\tGet it\tClose\t" + SKYJUMP_IMAGES);
		close(open());
		assertFalse(opensPopAd());
		catalogue(app.getPackageName() + "\tGet it\tClose\t" + SKYJUMP_IMAGES);
		assertFalse(opensPopAd());
	}

	/** Android's BitmapFactory, which gives no bitmap for no stream where Robolectric's legacy one throws. */
	@Implements(BitmapFactory.class)
	public static class ShadowAndroidBitmapFactory extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeStream(InputStream is) {
			return is == null ? null : ShadowBitmapFactory.decodeStream(is, null, null);
		}
	}

	@Test
	@Config(shadows = ShadowAndroidBitmapFactory.class)
	public void withNoServerNoPopAdShowsAndTheQuitDialogStillOpens() throws Exception {
		// With the server gone before any opening, both image downloads fail.
		adServer.stop();
		close(open());
		ActivityController<MainActivity> controller = open();
		// No dialog has been shown in this test, so null means the pop ad stayed away.
		assertNull(ShadowDialog.getLatestDialog());
		Dialog dialog = pressBack(controller.get());
		assertTrue(dialog instanceof QuitADDialog);
		// After the failed download the quit image view holds a BitmapDrawable with no bitmap.
		assertNull(image(dialog, R.id.quit_image));
	}

	@Test
	public void quitAdIsFetchedAtStart() throws Exception {
		open();
		// The quit ad is fetched on the first opening too; no second opening is needed.
		assertEquals(SKYJUMP, AdVariable.QdPackage);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "download/skyjump_quit.png").isFile());
	}

	@Test
	public void backKeyShowsTheQuitDialogWhoseDownloadOpensTheAdsMarketPage() throws Exception {
		MainActivity activity = open().get();
		Dialog dialog = pressBack(activity);
		assertTrue(dialog instanceof QuitADDialog);
		assertEquals(200, image(dialog, R.id.quit_image).getHeight());
		dialog.findViewById(R.id.quit_download_btn).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Uri.parse("market://details?id=" + SKYJUMP), nextStarted());
	}

	@Test
	public void quitDialogBackRateAndQuit() throws Exception {
		MainActivity activity = open().get();
		Dialog dialog = pressBack(activity);
		dialog.findViewById(R.id.quit_back_btn).performClick();
		assertFalse(dialog.isShowing());
		// Back only dismisses the dialog.
		assertNull(shadowOf(app).getNextStartedActivity());

		pressBack(activity).findViewById(R.id.quit_rate_btn).performClick();
		// Rate opens the market page of the game's own package, not the ad's.
		assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), nextStarted());

		pressBack(activity).findViewById(R.id.quit_quit_btn).performClick();
		// Quit starts the home screen instead of only closing the dialog.
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		// As in the pop-ad test, the last two clicks must not throw when no activity handles them.
		shadowOf(app).checkActivities(true);
		pressBack(activity).findViewById(R.id.quit_rate_btn).performClick();
		pressBack(activity).findViewById(R.id.quit_download_btn).performClick();
	}

	private WebView openMoreGames() {
		WebViewActivity moreGames = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class)).setup().get();
		return moreGames.findViewById(R.id.ww_webview);
	}

	@Test
	public void moreGamesLoadsItsPageAndHandsAMarketLinkOn() throws Exception {
		open();
		WebView webView = openMoreGames();
		// The page address carries the game's package as its p parameter.
		assertEquals("http://www.games.example/AndroidAppList/game.aspx?p=com.torrino.racingcar.hurricane",
				shadowOf(webView).getLastLoadedUrl());
		// A market link loaded inside the page is handed to an activity.
		shadowOf(webView).getWebViewClient().onLoadResource(webView, "market://details?id=" + SKYJUMP);
		assertEquals(Uri.parse("market://details?id=" + SKYJUMP), nextStarted());
	}

	@Test
	public void moreGamesCacheApkLinksProgressAndErrors() throws Exception {
		open();
		WebView webView = openMoreGames();
		// The first page clears the WebView cache, and a second one opened at once does not.
		assertTrue(shadowOf(webView).wasClearCacheCalled());
		assertFalse(shadowOf(openMoreGames()).wasClearCacheCalled());
		// Sets webTime 9 hours back (1000 * 60 * 60 * 9 = 32,400,000 ms), which makes the next
		// page clear the cache again.
		app.getSharedPreferences("gs.p", 0).edit().putLong("webTime", System.currentTimeMillis() - 1000 * 60 * 60 * 9).commit();
		assertTrue(shadowOf(openMoreGames()).wasClearCacheCalled());

		// An .apk link is handed to an activity, and other resources, such as a .png, are not.
		shadowOf(webView).getWebViewClient().onLoadResource(webView, "http://games.example/x.apk");
		assertEquals(Uri.parse("http://games.example/x.apk"), nextStarted());
		shadowOf(webView).getWebViewClient().onLoadResource(webView, "http://games.example/list.png");
		assertNull(shadowOf(app).getNextStartedActivity());

		ProgressBar progress = ((View) webView.getParent()).findViewById(R.id.pb_progress);
		// Page progress feeds the progress bar, which is hidden once the page has finished.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(40, progress.getProgress());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://games.example/");
		assertEquals(View.GONE, progress.getVisibility());

		WebView failing = openMoreGames();
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the error hides the bar and shows its description
		// as a toast.
		shadowOf(failing).getWebViewClient().onReceivedError(failing, -2, "net::ERR_NAME_NOT_RESOLVED", "http://games.example/");
		assertEquals(View.GONE, ((View) failing.getParent()).findViewById(R.id.pb_progress).getVisibility());
		assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());

		// With activity checks on, the market and .apk links must not throw when no activity
		// handles them.
		shadowOf(app).checkActivities(true);
		shadowOf(webView).getWebViewClient().onLoadResource(webView, "market://details?id=" + SKYJUMP);
		shadowOf(webView).getWebViewClient().onLoadResource(webView, "http://games.example/x.apk");
	}

	@Test
	public void loadedInterstitialIsShownAndGoesWithTheActivity() throws Exception {
		ActivityController<MainActivity> controller = open();
		boolean loaded = false;
		// Searches every broadcast sent for a POPADB whose popad extra is 2, the report that the
		// interstitial has loaded.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			loaded |= AdVariable.POPADB.equals(intent.getAction()) && intent.getIntExtra("popad", 0) == 2;
		}
		assertTrue(loaded);
		Field field = InterstitalsAd.class.getDeclaredField("mMoPubInterstitial");
		field.setAccessible(true);
		// Not ready, because that broadcast made the activity show the ad, and MoPubInterstitial's
		// show clears its ready flag.
		assertFalse(((MoPubInterstitial) field.get(controller.get().interstitalsAd)).isReady());

		close(controller);
		// Destroying the activity unregisters its receiver.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(AdVariable.POPADB)).isEmpty());
	}
}
