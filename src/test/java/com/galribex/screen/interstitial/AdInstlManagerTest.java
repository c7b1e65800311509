/*
 * Tests AdInstlManager against the local TestAdServer. Each test serves a config that lists
 * rations (a type number with a name) and an ad answer per type, then calls requestAd and
 * showInstal. It then checks the callbacks noted by a proxy listener and the requests the server
 * logged. setUp zeroes the static lastRequestTime by reflection. tearDown destroys the manager and
 * puts back the three static AdViewTargeting modes, so a mode set in one test does not leak into
 * the next.
 */
package com.galribex.screen.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.galribex.AdViewTargeting;

import com.galribex.screen.interstitial.adapters.AdViewBIDAdapter;
import com.jalnotra.TestAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdInstlManagerTest {
	/**
	 * A successful one-image ad answer; its image host is built from the server's BASE, so the
	 * image download hits the "/img/a.png" bytes served in setUp.
	 */
	private static final String AD = "{\"res\":1,\"msg\":\"\",\"cf\":0,\"ad\":[{\"adi\":\"7\",\"at\":0,\"al\":\"http://example.com/land\",\"aih\":\""
			+ TestAdServer.BASE + "/img/\",\"api\":[\"a.png\"]}]}";
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds the second argument of each onReceivedAd in arrival order, so received.get(1) is the
	 * view from a second request.
	 */
	private final List<View> received = new ArrayList<View>();
	private Activity activity;
	private AdInstlManager manager;

	@Before
	public void setUp() throws Exception {
		TestAdServer.reset();
		TestAdServer.answers.put("/img/a.png", TestAdServer.PNG);
		// The one-request-a-second limit is static; each test starts as if none was made.
		Field last = AdInstlManager.class.getDeclaredField("lastRequestTime");
		last.setAccessible(true);
		last.setLong(null, 0);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new AdInstlManager(activity, "key1");
		// Every listener call is noted as "name" or "name:firstArgument"; for onReceivedAd the
		// first argument shows up as the ration type, as in "onReceivedAd:998".
		manager.setAdInstlInterface((AdInstlInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { AdInstlInterface.class }, (p, m, a) -> {
					if (m.getName().equals("onReceivedAd"))
						received.add((View) a[1]);
					events.add(m.getName() + (a == null ? "" : ":" + a[0]));
					return null;
				}));
	}

	@After
	public void tearDown() {
		manager.destroy();
		AdViewTargeting.setInstlDisplayMode(AdViewTargeting.InstlDisplayMode.DIALOG_MODE);
		AdViewTargeting.setInstlControlMode(AdViewTargeting.InstlControlMode.UNSPECIFIED);
		AdViewTargeting.setInstlSwitcher(AdViewTargeting.InstlSwitcher.CANCLOSED);
	}

	/**
	 * Fails with the whole event list in the message when the event has not appeared by the time
	 * idleUntil gives up after ten seconds.
	 */
	private void await(String event) {
		assertTrue(event + " in " + events, TestAdServer.idleUntil(() -> events.contains(event)));
	}

	@Test
	public void bidAdIsReceivedShownClickedAndClosedWithItsReports() {
		// Ration 998 is listed first and delivers, so 997 is never asked for, as checked below.
		TestAdServer.answer("/config/key1", "{\"rations\":[{\"type\":998,\"name\":\"bid\"},{\"type\":997,\"name\":\"fill\"}]}");
		TestAdServer.answer("/agent/ad/998", AD);
		manager.requestAd();
		await("onReceivedAd:998");
		// The view handed to the app is the dialog view of the adapter's static adInstlBIDView,
		// and no dialog exists until showInstal is called.
		assertSame(AdViewBIDAdapter.adInstlBIDView.getDialogView(), received.get(0));
		assertNull(ShadowDialog.getLatestDialog());

		manager.showInstal(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/mediation/impression").size() == 1));
		// The exact report is method, path, query with key, type, name and package, then a
		// trailing space because the body is empty.
		assertEquals("GET /mediation/impression key=key1&type=998&name=bid&package=" + activity.getPackageName() + " ",
				TestAdServer.requestsTo("/mediation/impression").get(0));

		long t = SystemClock.uptimeMillis();
		View content = dialog.findViewById(20001);
		// A down and an up 100 ms apart on the view with id 20001 counts as a click. It sends a
		// mediation click report and closes the dialog, giving onClickAd and then onAdDismiss.
		content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		content.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 12, 11, 0));
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/mediation/click").size() == 1));
		assertTrue(TestAdServer.requestsTo("/mediation/click").get(0).contains("key=key1&type=998&name=bid"));
		assertFalse(dialog.isShowing());
		assertEquals("[onReceivedAd:998, onDisplayAd, onClickAd, onAdDismiss]", events.toString());
		assertEquals(1, TestAdServer.requestsTo("/config/key1").size());
		assertEquals(0, TestAdServer.requestsTo("/agent/ad/997").size());

		// After destroy the adapter's dialog view is null, and a later impressionAdReport sends no
		// second impression.
		manager.destroy();
		assertNull(AdViewBIDAdapter.adInstlBIDView.getDialogView());
		manager.impressionAdReport();
		assertEquals(1, TestAdServer.requestsTo("/mediation/impression").size());
	}

	@Test
	public void userControlLeavesShowAndReportsToTheAppAndPopupModeShowsAnUnclosableAdInAPopup() throws Exception {
		TestAdServer.answer("/config/key1", "{\"rations\":[{\"type\":998,\"name\":\"bid\"}]}");
		TestAdServer.answer("/agent/ad/998", AD);
		// USERCONTROL makes showInstal show nothing; the app reports display and click itself.
		// Each report fires its callback, sends agent and mediation requests, and the click opens
		// the landing page.
		AdViewTargeting.setInstlControlMode(AdViewTargeting.InstlControlMode.USERCONTROL);
		AdViewTargeting.setInstlDisplayMode(AdViewTargeting.InstlDisplayMode.POPWINDOW_MODE);
		AdViewTargeting.setInstlSwitcher(AdViewTargeting.InstlSwitcher.UNCANCLOSED);
		manager.requestAd();
		await("onReceivedAd:998");
		// UNCANCLOSED leaves the view with id 20002 GONE in the received ad.
		assertEquals(View.GONE, received.get(0).findViewById(20002).getVisibility());
		manager.showInstal(activity);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity.getApplication()).getLatestPopupWindow());

		manager.impressionAdReport();
		long t = SystemClock.uptimeMillis();
		manager.clickAdReport(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("[onReceivedAd:998, onDisplayAd, onClickAd]", events.toString());
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/display").size() == 1
				&& TestAdServer.requestsTo("/agent/click").size() == 1 && TestAdServer.requestsTo("/mediation/click").size() == 1
				&& TestAdServer.requestsTo("/mediation/impression").size() == 1));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://example.com/land", view.getAction() + " " + view.getDataString());

		// The limit is reset again, or the second requestAd would be refused as REQUEST_TOO_SHORT.
		// POPWINDOW_MODE stays set, so the ad now shows in a popup whose content is the received
		// view.
		AdViewTargeting.setInstlControlMode(AdViewTargeting.InstlControlMode.UNSPECIFIED);
		Field last = AdInstlManager.class.getDeclaredField("lastRequestTime");
		last.setAccessible(true);
		last.setLong(null, 0);
		manager.requestAd();
		assertTrue(TestAdServer.idleUntil(() -> received.size() == 2));
		manager.showInstal(activity);
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertSame(received.get(1), popup.getContentView());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void showAskedBeforeTheConfigShowsTheAdOfTheNextRationThatDelivers() {
		// 998 answers NO_AD and 997 delivers. showInstal is asked before any ad has arrived, and
		// the 997 ad is shown when it comes, with its own type in the impression report.
		TestAdServer.answer("/config/key1", "{\"rations\":[{\"type\":5,\"name\":\"unknown\"},{\"type\":998,\"name\":\"bid\"},{\"type\":997,\"name\":\"fill\"}]}");
		TestAdServer.answer("/agent/ad/998", "{\"res\":0,\"msg\":\"NO_AD\"}");
		TestAdServer.answer("/agent/ad/997", AD);
		manager.requestAd();
		manager.showInstal();
		await("onDisplayAd");
		assertEquals("[onReceivedAd:997, onDisplayAd]", events.toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, TestAdServer.requestsTo("/agent/ad/998").size());
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/mediation/impression").size() == 1));
		assertTrue(TestAdServer.requestsTo("/mediation/impression").get(0).contains("type=997&name=fill"));
	}

	@Test
	public void noRationLeftFailsAndASecondRequestInTheSameSecondIsRefused() {
		TestAdServer.answer("/config/key1", "{\"rations\":[{\"type\":998,\"name\":\"bid\"}]}");
		TestAdServer.answer("/agent/ad/998", "{\"res\":0,\"msg\":\"NO_AD\"}");
		// The second call comes at once and is refused with REQUEST_TOO_SHORT before the first
		// fails. Only one config fetch is made.
		manager.requestAd();
		manager.requestAd();
		await("onReceivedAdFailed:All_AD_FAILED");
		assertEquals("[onReceivedAdFailed:REQUEST_TOO_SHORT, onReceivedAdFailed:All_AD_FAILED]", events.toString());
		assertEquals(1, TestAdServer.requestsTo("/config/key1").size());
	}

	@Test
	public void noConfigurationFailsAtOnce() {
		// No config is served, so the server answers an empty 200; the manager fails without any
		// /agent/ request.
		manager.requestAd();
		await("onReceivedAdFailed:All_AD_FAILED");
		assertEquals("[onReceivedAdFailed:All_AD_FAILED]", events.toString());
		assertEquals(0, TestAdServer.requestsTo("/agent/").size());
	}
}
