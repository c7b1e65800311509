/*
 * Drives the bid banner end to end under Robolectric against TestAdServer. Each test sets the JSON
 * answer for /agent/ad/998, builds an AdViewBIDView and waits until the listener logs an event
 * into events. Tests then press child views by id, read the requests TestAdServer recorded for the
 * display and click paths, and check the intents, dialogs and scheduled tasks that follow. Two
 * tests swap KyAdBaseView.reqScheduler for their own executor so they can read, or run by hand,
 * the refresh and retry tasks the view queues.
 */
package com.jalnotra.adbid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.TestAdServer;
import com.jalnotra.interfaces.OnAdViewListener;
import com.jalnotra.obj.AdData;
import com.jalnotra.utils.AdMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdViewBIDViewTest {
	/**
	 * Listener callbacks append here in order, so tests can check both which events fired and
	 * which came first; it is cleared by hand before a second banner in one test.
	 */
	private final List<String> events = new ArrayList<>();
	private Activity activity;

	@Before
	public void setUp() {
		// Clears answers and recorded requests left by earlier tests, then serves the image that
		// imageAd points at.
		TestAdServer.reset();
		TestAdServer.answers.put("/img/ad.png", TestAdServer.PNG);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The answer is set before the view is built because construction starts the request; besides
	 * the ad list, callers vary only the wrapper's cf value. Returns once any listener event
	 * arrives, and fails the test if none does.
	 */
	private AdViewBIDView banner(String ad, int cf) {
		TestAdServer.answer("/agent/ad/998", "{\"res\":1,\"cf\":" + cf + ",\"ad\":[" + ad + "]}");
		AdViewBIDView view = new AdViewBIDView(activity, "key1", AdViewBIDView.BANNER_480X75);
		view.setOnAdViewListener(new OnAdViewListener() {
			public void onAdRecieved(KyAdBaseView v) { events.add("received"); }
			public void onAdRecieveFailed(KyAdBaseView v, String reason) { events.add("failed " + reason); }
			public void onAdDisplayed(KyAdBaseView v) { events.add("displayed"); }
			public void onAdClicked(KyAdBaseView v) { events.add("clicked"); }
			public void onAdClosedAd(KyAdBaseView v) { events.add("closed"); }
		});
		assertTrue(TestAdServer.idleUntil(() -> !events.isEmpty()));
		return view;
	}

	private static String imageAd() {
		// One ad whose image address is aih joined with the single api name, giving BASE +
		// /img/ad.png, which setUp serves.
		return "{\"adi\":\"b1\",\"at\":0,\"aih\":\"" + TestAdServer.BASE + "/img/\",\"api\":[\"ad.png\"],\"al\":\"http://example.test/land\"}";
	}

	/**
	 * Down and up at the same point (20, 10), 100 ms apart, which passes the click rules tried in
	 * clicksOutsideTheRulesAreDropped; the click report carries these coordinates as ux and uy.
	 */
	private static void press(View target) {
		long down = SystemClock.uptimeMillis();
		target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 10, 0));
		target.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 20, 10, 0));
	}

	@Test
	public void imageBannerIsShownReportedAndClicked() {
		AdViewBIDView view = banner(imageAd(), 0);
		assertEquals("received", events.get(0));
		assertTrue(TestAdServer.requestsTo("/agent/ad/998").get(0).contains("aid=key1"));
		// The display report is only expected once the view is on screen, so the view is attached
		// before waiting for /agent/display.
		activity.setContentView(view);
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/display").size() == 1));
		assertTrue(events.contains("displayed"));

		// Pressing the view with id 10001 sends one click report, opens the al address with
		// ACTION_VIEW and fires clicked.
		press(view.findViewById(10001));
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/click").size() == 1));
		assertTrue(TestAdServer.requestsTo("/agent/click").get(0).contains("ux=20&uy=10"));
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.test/land", opened.getDataString());
		assertTrue(events.contains("clicked"));

		// Pressing the view with id 10006 ends in the closed callback.
		press(view.findViewById(10006));
		assertTrue(events.contains("closed"));
	}

	@Test
	public void confirmFlagAsksBeforeTheClick() {
		// With cf set to 1, a press shows an AlertDialog and no click report is sent until its
		// positive button is clicked.
		AdViewBIDView view = banner(imageAd(), 1);
		press(view.findViewById(10001));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(TestAdServer.requestsTo("/agent/click").isEmpty());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/click").size() == 1));
	}

	@Test
	public void textAndHtmlAdsFillTheirViews() {
		// Braces in ati are dropped from the shown text and the part inside them gets one
		// ForegroundColorSpan: Buy {now} shows as Buy now.
		AdViewBIDView text = banner("{\"adi\":\"t\",\"at\":1,\"ati\":\"Buy {now}\"}", 0);
		TextView title = text.findViewById(10002);
		assertEquals("Buy now", title.getText().toString());
		Spanned spanned = (Spanned) title.getText();
		assertEquals(1, spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class).length);

		// Clearing lets banner wait for the second view's own event rather than returning at once
		// on the first view's.
		events.clear();
		AdViewBIDView html = banner("{\"adi\":\"h\",\"at\":4,\"xs\":\"<p>hi</p>\"}", 0);
		// An at 4 ad with xs markup puts an AdMapper under id 20003.
		assertTrue(html.findViewById(20003) instanceof AdMapper);
	}

	@Test
	public void refreshSchedulesTheNextRequest() {
		ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
		// The view queues its next request on this executor, so the test can read the queued
		// task's remaining delay.
		KyAdBaseView.reqScheduler = scheduler;
		TestAdServer.answer("/agent/ad/998", "{\"res\":1,\"ad\":[" + imageAd() + "]}");
		AdViewBIDView view = new AdViewBIDView(activity, "key1", AdViewBIDView.BANNER_480X75);
		view.setReFreshTime(15);
		assertTrue(TestAdServer.idleUntil(() -> view.adsBean != null && view.findViewById(10001) != null));
		long delay = ((ScheduledFuture<?>) scheduler.getQueue().peek()).getDelay(TimeUnit.SECONDS);
		// Refresh is 15 seconds, and some of that passes while idling for the ad, so the remaining
		// delay is at most 15 but should still be above 10.
		assertTrue(delay > 10 && delay <= 15);
	}

	@Test
	public void aBannerStartedOfflineTriesAgainInFifteenSecondsAndLoads() {
		ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
		KyAdBaseView.reqScheduler = scheduler;
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, the constructor queues a retry instead of sending a request; the
		// wait below checks that its delay is above 10 seconds.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		TestAdServer.answer("/agent/ad/998", "{\"res\":1,\"ad\":[" + imageAd() + "]}");
		AdViewBIDView view = new AdViewBIDView(activity, "key1", AdViewBIDView.BANNER_480X75);
		assertTrue(TestAdServer.idleUntil(() -> scheduler.getQueue().peek() != null
				&& ((ScheduledFuture<?>) scheduler.getQueue().peek()).getDelay(TimeUnit.SECONDS) > 10));

		shadowOf(connectivity).setActiveNetworkInfo(online);
		for (int i = 0; i < 2; i++) {
			// the retry, then the request that it schedules, run now instead of in fifteen seconds
			Runnable next = scheduler.getQueue().peek();
			assertNotNull(next);
			// Removing the task before running it keeps the executor from running it a second time
			// when its delay ends.
			scheduler.getQueue().remove(next);
			next.run();
		}
		assertTrue(TestAdServer.idleUntil(() -> view.adsBean != null && view.findViewById(10001) != null));
	}

	@Test
	public void tokenSignsTheRequestsOwnFields() {
		banner(imageAd(), 0);
		java.util.Map<String, String> p = new java.util.HashMap<>();
		// The fourth space-separated field of the recorded request holds the form parameters; the
		// limit of 4 keeps any spaces inside that field together.
		for (String pair : TestAdServer.requestsTo("/agent/ad/998").get(0).split(" ", 4)[3].split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		// The expected token hashes, in this order, the sent bi, aid and as values, the text null
		// and ti; reordering the pieces on either side breaks the match.
		assertEquals(com.jalnotra.utils.HashUtils.hash(p.get("bi") + p.get("aid") + p.get("as") + "null" + p.get("ti")), p.get("to"));
	}

	@Test
	public void clicksOutsideTheRulesAreDropped() throws Exception {
		AdViewBIDView view = banner(imageAd(), 0);
		// Down at x 0 and up at x 200 within 100 ms is a swipe; with up moved back to 0, the same
		// press held for 2500 ms is a long press. isValidClick rejects both.
		view.adsBean.setDownX(0);
		view.adsBean.setUpX(200);
		assertTrue("a swipe is no click", !view.isValidClick(view.adsBean, 100));
		view.adsBean.setUpX(0);
		assertTrue("a long press is no click", !view.isValidClick(view.adsBean, 2500));
		assertTrue("an app click needs its target", !com.jalnotra.utils.SdkUtils.isActionValid(activity, 3, ""));
		// An ad received 21 minutes ago is no longer clickable, so the press below must send no
		// click report and fire no clicked event.
		view.adsBean.setReceivedTime(System.currentTimeMillis() - 21 * 60 * 1000);
		assertTrue(!com.jalnotra.utils.SdkUtils.isClickAllowed(view.adsBean, true));
		press(view.findViewById(10001));
		// Gives any background click request time to reach the server before the empty check.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(TestAdServer.requestsTo("/agent/click").isEmpty());
		assertTrue(!events.contains("clicked"));
	}

	@Test
	public void answerWithoutAdFails() {
		// An empty ad array fails with NO_FILL as the first event.
		banner("", 0);
		assertEquals("failed NO_FILL", events.get(0));
	}

	@Test
	public void answerIsParsedWithItsMonitors() throws Exception {
		String response = "{\"res\":1,\"ad\":[{\"adi\":\"x\",\"at\":4,\"as\":\"600x500\",\"mon\":[{\"s\":\"http://s\"},{\"c\":\"http://c\"}],"
				+ "\"es\":{\"3\":[\"http://e3\"]},\"ec\":[{\"3\":[\"http://e3b\"]},{\"5\":[\"http://e5\"]}]}]}";
		// as 600x500 gives width 600; the s entry in mon becomes the impression URL and the c
		// entry lands under key 0 of the click monitors; es and ec lists under the same key merge,
		// so key 3 holds two URLs, while key 5 comes from ec alone.
		assertTrue(KyAdBaseView.isValidAd(response));
		AdData ad = KyAdBaseView.parseAd(new org.json.JSONArray(KyAdBaseView.getAds(response)).getJSONObject(0));
		assertEquals(600, ad.getAdWidth());
		assertEquals("http://s", ad.getImpressionUrl());
		assertEquals("http://c", ad.getClickMonitors().get("0")[0]);
		assertEquals(2, ad.getDelayedMonitors().get("3").length);
		assertEquals("http://e5", ad.getDelayedMonitors().get("5")[0]);
		assertEquals("sold out", KyAdBaseView.getAdMsg("{\"res\":0,\"msg\":\"sold out\"}"));
		// A res of 0 and a body that is not JSON both count as invalid.
		assertTrue(!KyAdBaseView.isValidAd("{\"res\":0}") && !KyAdBaseView.isValidAd("<html>"));
	}
}
