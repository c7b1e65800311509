/*
 * Tests AdSpreadManager's splash ad against TestAdServer. setUp serves one bid ration (998) with
 * an image ad whose "sdt" is 3, and makes a FrameLayout the activity's content for the manager to
 * add its view to. Each test requests through a proxy listener, waits for a callback, and then
 * moves the main looper's clock with idleFor. This steps the countdown in exact milliseconds and
 * checks callbacks, the view tree and the logged requests.
 */
package com.galribex.screen.spreadscreen;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galribex.AdViewTargeting;
import com.jalnotra.TestAdServer;
import com.jalnotra.adbid.AdSpreadBIDView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdSpreadManagerTest {
	private static final String LAND = "http://example.com/land";
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final List<View> received = new ArrayList<View>();
	private Activity activity;
	private FrameLayout frame;

	@Before
	public void setUp() {
		TestAdServer.reset();
		TestAdServer.answers.put("/img/a.png", TestAdServer.PNG);
		TestAdServer.answer("/config/key1", "{\"rations\":[{\"type\":998,\"name\":\"bid\"}]}");
		// "sdt":3 shows up below as a countdown starting at "3" and a close after 3000 ms.
		TestAdServer.answer("/agent/ad/998", "{\"res\":1,\"msg\":\"\",\"cf\":0,\"ad\":[{\"adi\":\"7\",\"at\":0,\"sdt\":3,\"al\":\"" + LAND
				+ "\",\"aih\":\"" + TestAdServer.BASE + "/img/\",\"api\":[\"a.png\"]}]}");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		frame = new FrameLayout(activity);
		activity.setContentView(frame);
	}

	/** The app's listener: notes each callback with its numbers or reason. */
	private AdSpreadInterface listener() {
		// Notes "name:reason" for a one-String callback and "name:a[1]:a[2]" for a three-argument
		// one. onAdReceived has one non-String argument, so it is noted by name alone and its view
		// is kept.
		return (AdSpreadInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AdSpreadInterface.class }, (p, m, a) -> {
			if (m.getName().equals("onAdReceived"))
				received.add((View) a[0]);
			events.add(m.getName() + (a != null && a.length == 1 && a[0] instanceof String ? ":" + a[0]
					: a != null && a.length == 3 ? ":" + a[1] + ":" + a[2] : ""));
			return null;
		});
	}

	/** Starts a splash with the notify type as an app does, and waits till its ad is displayed. */
	private AdSpreadManager start(int notifyType, String until) {
		AdSpreadManager manager = new AdSpreadManager(activity, "key1", frame);
		manager.setSpreadNotifyType(activity, notifyType);
		manager.setAdSpreadInterface(listener());
		manager.requestAd();
		assertTrue(TestAdServer.idleUntil(() -> events.contains(until)));
		return manager;
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock by the given ms and runs what falls due, unlike
		// idleUntil, which waits in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private AdSpreadBIDView shown() {
		// The manager appends its ad view to the frame, so the last child is the one just shown.
		return (AdSpreadBIDView) frame.getChildAt(frame.getChildCount() - 1);
	}

	private static View find(ViewGroup group, Class<?> kind) {
		// Looks only at direct children, not nested groups.
		for (int i = 0; i < group.getChildCount(); i++) {
			if (kind.isInstance(group.getChildAt(i)))
				return group.getChildAt(i);
		}
		return null;
	}

	@Test
	public void splashIsShownWithLogoAndCountdownClickedAndClosedWhenTimeIsUp() {
		BitmapDrawable logo = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeByteArray(TestAdServer.PNG, 0, TestAdServer.PNG.length));
		AdSpreadManager manager = new AdSpreadManager(activity, "key1", frame);
		manager.setLogo(logo);
		manager.setBackgroundColor(Color.BLUE);
		manager.setSpreadNotifyType(activity, AdSpreadManager.NOTIFY_NUM);
		manager.setAdSpreadInterface(listener());
		manager.requestAd();
		assertTrue(TestAdServer.idleUntil(() -> events.contains("onAdDisplayAd")));
		assertEquals("[onAdReceived, onAdDisplayAd]", events.toString());
		AdSpreadBIDView view = shown();
		assertSame(view, received.get(0));
		// The ad request carries the key as aid and, by default, settle=CPM.
		assertTrue(TestAdServer.requestsTo("/agent/ad/998").get(0).contains("aid=key1"));
		assertTrue(TestAdServer.requestsTo("/agent/ad/998").get(0).contains("settle=CPM"));
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/display").size() == 1
				&& TestAdServer.requestsTo("/mediation/impression").size() == 1));
		ViewGroup layout = view.getParentLayout();
		assertEquals(Color.BLUE, ((ColorDrawable) layout.getBackground()).getColor());
		// The logo is the layout's first child. The countdown text starts at 3 and reads 2 after
		// one second.
		assertSame(logo, ((ImageView) layout.getChildAt(0)).getDrawable());
		TextView count = (TextView) find(layout, TextView.class);
		assertEquals("3", count.getText().toString());
		idleFor(1000);
		assertEquals("2", count.getText().toString());

		WebView ad = (WebView) find(layout, WebView.class);
		long t = SystemClock.uptimeMillis();
		// Tapping the WebView sends agent and mediation click reports and opens the landing page,
		// but the splash stays up.
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 12, 11, 0));
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/click").size() == 1
				&& TestAdServer.requestsTo("/mediation/click").size() == 1));
		assertEquals(LAND, shadowOf(activity).getNextStartedActivity().getDataString());

		// Together with the 1000 ms above this reaches 3000 ms, when the splash closes.
		idleFor(2000);
		assertEquals("[onAdReceived, onAdDisplayAd, onAdSpreadPrepareClosed]", events.toString());
	}

	@Test
	public void notifyTypesChooseTheCountdownAndASkipOrStopEndsIt() {
		start(AdSpreadManager.NOTIFY_TEXT, "onAdDisplayAd");
		TextView skip = (TextView) find(shown().getParentLayout(), TextView.class);
		assertEquals("跳过", skip.getText().toString());
		// A click on the text ends the splash with onAdClosedByUser, and no timed close comes even
		// ten seconds later.
		skip.performClick();
		idleFor(10000);
		assertEquals("[onAdReceived, onAdDisplayAd, onAdClosedByUser]", events.toString());

		events.clear();
		AdSpreadManager manager = start(AdSpreadManager.NOTIFY_CUSTOM, "onAdDisplayAd");
		assertNull(find(shown().getParentLayout(), TextView.class));
		idleFor(1000);
		// NOTIFY_CUSTOM shows no countdown text; the app gets callbacks whose second number drops
		// each second, 3:3 then 3:2. notifySpreadAdStop ends them with no close callback.
		manager.notifySpreadAdStop();
		idleFor(10000);
		assertEquals("[onAdReceived, onAdDisplayAd, onAdNotifyCustomCallback:3:3, onAdNotifyCustomCallback:3:2]", events.toString());
	}

	@Test
	public void withoutNotifyTheAdClosesWhenItsSecondsAreUp() {
		start(AdSpreadManager.NOTIFY_NULL, "onAdDisplayAd");
		assertNull(find(shown().getParentLayout(), TextView.class));
		// Nothing happens at 2999 ms; one more millisecond brings the close.
		idleFor(2999);
		assertEquals("[onAdReceived, onAdDisplayAd]", events.toString());
		idleFor(1);
		assertEquals("[onAdReceived, onAdDisplayAd, onAdSpreadPrepareClosed]", events.toString());
	}

	@Test
	public void noAdFromAnyRationFailsWithAllFailed() {
		// 997 has no answer, so it gets an empty 200, and 998 answers NO_AD. Both requests carry
		// settle=CPC, nothing is added to the frame, and the static setting is put back in
		// finally.
		TestAdServer.answer("/config/key1", "{\"rations\":[{\"type\":997,\"name\":\"fill\"},{\"type\":998,\"name\":\"bid\"}]}");
		TestAdServer.answer("/agent/ad/998", "{\"res\":0,\"msg\":\"NO_AD\"}");
		AdViewTargeting.setAdSpreadSettleType(AdViewTargeting.AdSpreadSettleType.SPREAD_CPC);
		try {
			start(AdSpreadManager.NOTIFY_NUM, "onAdReceiveFailed:AD_ALL_FAILED");
		} finally {
			AdViewTargeting.setAdSpreadSettleType(AdViewTargeting.AdSpreadSettleType.SPREAD_CPM);
		}
		assertEquals("[onAdReceiveFailed:AD_ALL_FAILED]", events.toString());
		assertEquals(0, frame.getChildCount());
		assertTrue(TestAdServer.requestsTo("/agent/ad/997").get(0).contains("settle=CPC"));
		assertTrue(TestAdServer.requestsTo("/agent/ad/998").get(0).contains("settle=CPC"));
	}
}
