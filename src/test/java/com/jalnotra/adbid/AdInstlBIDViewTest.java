/*
 * Tests AdInstlBIDView on its own. load serves an ad with a confirm flag and the given fields,
 * creates the view, which requests at once, and waits for its first callback. The tests show it in
 * a dialog or popup and click it with touch events. They check expiry, the confirm dialog, long
 * presses and HTML link handling through the server's request log and the activities started.
 */
package com.jalnotra.adbid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.jalnotra.TestAdServer;
import com.jalnotra.interfaces.AdInstlListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdInstlBIDViewTest {
	private static final String LAND = "http://example.com/land";
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private Activity activity;

	@Before
	public void setUp() {
		TestAdServer.reset();
		TestAdServer.answers.put("/img/a.png", TestAdServer.PNG);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Serves the ad (JSON fields) with the confirm flag, and creates the view as an app does. */
	private AdInstlBIDView load(int cf, String fields) {
		// The fields are spliced into the single ad object, so callers choose the ad kind ("at")
		// and its content.
		TestAdServer.answer("/agent/ad/998", "{\"res\":1,\"msg\":\"\",\"cf\":" + cf + ",\"ad\":[{\"adi\":\"7\",\"al\":\"" + LAND + "\"," + fields + "}]}");
		AdInstlBIDView view = new AdInstlBIDView(activity, "key1", true);
		view.setInstlAdListener(listener());
		// The result reaches the listener through the main looper, so setting it right after
		// construction is early enough for idleUntil to see it.
		assertTrue(TestAdServer.idleUntil(() -> !events.isEmpty()));
		return view;
	}

	/** Notes each callback, with the reason of a failure. */
	private AdInstlListener listener() {
		return (AdInstlListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AdInstlListener.class },
				(p, m, a) -> events.add(m.getName() + (a.length > 1 ? ":" + a[1] : "")));
	}

	private AdInstlBIDView imageAd(int cf) {
		return load(cf, "\"at\":0,\"aih\":\"" + TestAdServer.BASE + "/img/\",\"api\":[\"a.png\"]");
	}

	/**
	 * A 100 ms press counts as a click, and a 5000 ms one is ignored as a long press.
	 */
	private static void press(View v, long pressMs) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + pressMs, MotionEvent.ACTION_UP, 12, 11, 0));
	}

	private String nextView() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void imageAdIsShownClickedAndClosed() {
		AdInstlBIDView view = imageAd(0);
		assertEquals("[onReceivedAd]", events.toString());
		assertEquals(1, TestAdServer.requestsTo("/agent/ad/998").size());
		assertTrue(TestAdServer.requestsTo("/img/a.png").get(0).startsWith("GET"));
		// The view with id 20002 is visible when the switcher is left alone; clicking it closes
		// the popup in a later test.
		assertEquals(View.VISIBLE, ((View) view.getDialogView().findViewById(20002)).getVisibility());

		assertTrue(view.showInstl(activity));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertSame(view.getDialogView(), dialog.findViewById(20001).getParent().getParent());
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/display").size() == 1));
		// The activity is held in portrait while the ad shows and goes back to unspecified once
		// the click closes it.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		press(dialog.findViewById(20001), 100);
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/click").size() == 1));
		assertEquals(LAND, nextView());
		assertFalse(dialog.isShowing());
		assertEquals("[onReceivedAd, onAdClicked, onAdClose]", events.toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void popupModeShowsTheInstlSizeAndTheCloseButtonClosesOnce() {
		AdInstlBIDView view = imageAd(0);
		view.setDisplayMode(AdInstlBIDView.DISPLAYMODE_POPUPWINDOWS);
		assertTrue(view.showInstl(activity));
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertSame(view.getDialogView(), popup.getContentView());
		// The popup takes its size from the ad's instl width and height.
		assertEquals(view.adsBean.getInstlWidth(), popup.getWidth());
		assertEquals(view.adsBean.getInstlHeight(), popup.getHeight());
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/display").size() == 1));

		view.getDialogView().findViewById(20002).performClick();
		assertFalse(popup.isShowing());
		// A second close after the button adds no second onAdClose.
		view.closeInstl();
		assertEquals("[onReceivedAd, onAdClose]", events.toString());
	}

	@Test
	public void expiredAdIsNotShownAndAFailureGivesItsReason() {
		AdInstlBIDView view = imageAd(0);
		// An ad received 21 minutes ago is refused and no dialog appears.
		view.adsBean.setReceivedTime(System.currentTimeMillis() - 21 * 60 * 1000);
		assertFalse(view.showInstl(activity));
		assertNull(ShadowDialog.getLatestDialog());

		events.clear();
		TestAdServer.answer("/agent/ad/998", "{\"res\":0,\"msg\":\"NO_AD\"}");
		new AdInstlBIDView(activity, "key1", true).setInstlAdListener(listener());
		assertTrue(TestAdServer.idleUntil(() -> !events.isEmpty()));
		assertEquals("[onConnectFailed:NO_AD]", events.toString());
	}

	@Test
	public void confirmFlagAsksBeforeTheClickAndLongPressesAreNoClicks() throws Exception {
		// With cf 1 a long press does nothing and a short one opens a confirm dialog. No click is
		// reported, even after 300 ms, until the positive button is pressed.
		AdInstlBIDView view = imageAd(1);
		assertTrue(view.showInstl(activity));
		Dialog dialog = ShadowDialog.getLatestDialog();
		View content = dialog.findViewById(20001);
		press(content, 5000);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialog.isShowing());

		press(content, 100);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		Thread.sleep(300);
		assertEquals(0, TestAdServer.requestsTo("/agent/click").size());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/click").size() == 1));
		assertEquals(LAND, nextView());

		// clickAd sends a second click report and opens the landing page without the confirm
		// button being pressed.
		view.clickAd();
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/click").size() == 2));
		assertEquals(LAND, nextView());
	}

	@Test
	public void htmlAdLinksGoThroughTheWebViewClientWhenIntercepted() throws Exception {
		// An "at" 4 HTML ad with "ci" 1 loads its markup into the WebView with id 20004. Its
		// client takes over links, reports a click and opens the link. After setClickIntercept(0)
		// it returns false and does neither.
		AdInstlBIDView view = load(0, "\"at\":4,\"ci\":1,\"xs\":\"<a href='http://example.com/x'>go</a>\"");
		assertEquals("[onReceivedAd]", events.toString());
		assertTrue(view.showInstl(activity));
		WebView page = ShadowDialog.getLatestDialog().findViewById(20004);
		assertNotNull(shadowOf(page).getLastLoadData());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/x"));
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/click").size() == 1));
		assertEquals("http://example.com/x", nextView());

		view.adsBean.setClickIntercept(0);
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/y"));
		Thread.sleep(300);
		assertEquals(1, TestAdServer.requestsTo("/agent/click").size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
