/*
 * Exercises InstlAdView, which sends an XML request to an agent path at TestAdServer.TLS_ADDRESS
 * and reads an XML answer wrapped in a response element. load sets that answer, builds the view
 * and waits for the listener to log a new event. Tests then show the dialog, touch or click its
 * children by id, and check the opened intent, the events list and the reports sent to AGENT2 and
 * /agent/display.
 */
package com.jalnotra.galribex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.TestAdServer;
import com.jalnotra.interfaces.AdInstlListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstlAdViewTest {
	private static final String AGENT1 = "/nusoap/nusoap_agent1.php";
	private static final String AGENT2 = "/nusoap/nusoap_agent2.php";
	private final List<String> events = new CopyOnWriteArrayList<>();
	private Activity activity;
	/**
	 * A test may set this to null before load, to build a view without an app id.
	 */
	private String appId = "app7";

	@Before
	public void setUp() {
		TestAdServer.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private InstlAdView load(String path, String ad, boolean isTest) {
		if (ad != null) {
			TestAdServer.answer(path, "<?xml version=\"1.0\"?><response>" + ad + "</response>");
		}
		TestAdServer.answers.put("/img.png", TestAdServer.PNG);
		// Counting from the current size lets load run twice in one test and still wait for the
		// second view's own event.
		int before = events.size();
		InstlAdView view = new InstlAdView(activity, appId, TestAdServer.TLS_ADDRESS, 3, 0, Color.RED, "Ad", isTest);
		view.setInstlAdListener(new AdInstlListener() {
			public void onReceivedAd(KyAdBaseView v) { events.add("received"); }
			public void onConnectFailed(KyAdBaseView v, String msg) { events.add("failed " + msg); }
			public void onAdReady(KyAdBaseView v) { }
			public void onDisplayed(KyAdBaseView v) { }
			public void onAdClicked(KyAdBaseView v) { events.add("clicked"); }
			public void onAdClose(KyAdBaseView v) { events.add("closed"); }
			public void onAdClosedByUser(KyAdBaseView v) { }
			public void onAdNotifyCustomCallback(ViewGroup l, int r, int d) { }
		});
		// The wait's result is not asserted; each test's own check on events catches a missing
		// event.
		TestAdServer.idleUntil(() -> events.size() > before);
		return view;
	}

	private static String ad(int type, String extra) {
		return "<ad><adid>a1</adid><type>" + type + "</type><imageurls>img.png</imageurls><imagebaseurl>" + TestAdServer.BASE
				+ "/</imagebaseurl><clickurl>http://land.example/p?a=1&amp;b=2</clickurl>" + extra + "</ad>";
	}

	private TextView logo(InstlAdView view) {
		// The logo is the last child of the dialog view's first child.
		ViewGroup area = (ViewGroup) ((ViewGroup) view.getDialogView()).getChildAt(0);
		return (TextView) area.getChildAt(area.getChildCount() - 1);
	}

	private String opened() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getAction() + " " + intent.getDataString();
	}

	@Test
	public void showsTheAdAndReportsItsImpressionClickAndClose() {
		InstlAdView view = load(AGENT1, ad(2, ""), false);
		assertEquals(List.of("received"), events);
		// Receiving the ad sends one report to AGENT2 naming the ad id; the click later sends a
		// second one with type 1.
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo(AGENT2).size() == 1));
		assertTrue(TestAdServer.requestsTo(AGENT2).get(0).contains("<adid>a1</adid>"));

		assertTrue(view.showDialog(activity));
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/display").size() == 1));
		assertEquals("Ad", logo(view).getText().toString());
		assertEquals(Color.RED, logo(view).getCurrentTextColor());

		WebView image = view.getDialogView().findViewById(20001);
		// A lone ACTION_UP on the image is enough to open the click address.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(Intent.ACTION_VIEW + " http://land.example/p?a=1&b=2", opened());
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo(AGENT2).size() == 2));
		assertTrue(TestAdServer.requestsTo(AGENT2).get(1).contains("<type>1</type>"));

		// Clicking id 20002 fires closed, after the earlier clicked.
		view.getDialogView().findViewById(20002).performClick();
		TestAdServer.idleUntil(() -> events.contains("closed"));
		assertEquals(List.of("received", "clicked", "closed"), events);
	}

	@Test
	public void writesTheRequestAndReadsTheAnswerWithTypesOneAndTwoSwapped() {
		// The test flag selects the _test agent path and sends istest 1 alongside appid and
		// adcategory.
		InstlAdView view = load("/nusoap/nusoap_agent1_test.php", ad(1, "<confirm>1</confirm>"), true);
		String request = TestAdServer.requestsTo("/nusoap/nusoap_agent1_test.php").get(0);
		assertTrue(request.contains("<appid>app7</appid>") && request.contains("<adcategory>3</adcategory>")
				&& request.contains("<istest>1</istest>"));
		// Answer type 1 is stored as ad type 2.
		assertEquals(2, view.adsBean.getAdType());
		assertEquals(1, view.retAdBean.getConfirmFlag());

		// type 2 lays out the image with its click strip; the confirm flag asks first
		view.showDialog(activity);
		view.getDialogView().findViewById(20005).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(null, opened());
		// Nothing opens until the dialog's positive button is pressed.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestAdServer.idleUntil(() -> events.contains("clicked")));
		assertEquals(Intent.ACTION_VIEW + " http://land.example/p?a=1&b=2", opened());
	}

	@Test
	public void aLinkInAnHtmlAdIsClickedWithoutAskingWhenNoConfirmIsSet() {
		InstlAdView view = load(AGENT1, ad(4, "<html>&lt;a href='x'&gt;go&lt;/a&gt;</html><clickmode>1</clickmode>"), false);
		assertEquals(List.of("received"), events);
		WebView html = view.getDialogView().findViewById(20004);
		// Following any link in the HTML ad returns true, opens the ad's clickurl rather than the
		// link, and fires clicked without a dialog.
		assertTrue(shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "http://link.example/"));
		assertEquals(Intent.ACTION_VIEW + " http://land.example/p?a=1&b=2", opened());
		assertEquals(List.of("received", "clicked"), events);
	}

	@Test
	public void anEmptyAnswerOrOneWithoutAnAdFails() {
		load(AGENT1, null, false);
		load(AGENT1, "<error>no ad</error>", false);
		// A load with no answer fails with RESULT IS NULL; an answer holding no ad element fails
		// with XMLCP IS NULL.
		assertEquals(List.of("failed RESULT IS NULL", "failed XMLCP IS NULL"), events);
	}

	@Test
	public void anImageIsFetchedFromItsOwnSecureAddress() {
		// An absolute image address is fetched as given, not joined to imagebaseurl, so /img.png
		// is requested exactly once.
		load(AGENT1, ad(2, "").replace("img.png", "https://" + TestAdServer.TLS_ADDRESS + "/img.png"), false);
		assertEquals(List.of("received"), events);
		assertEquals(1, TestAdServer.requestsTo("/img.png").size());
	}

	@Test
	public void anAppWithoutAnIdStillAsksAndADialogViewThatItSetsIsShown() {
		// With the app's metadata cleared and appId null, the ad is still requested and received.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
		appId = null;
		InstlAdView view = load(AGENT1, ad(2, ""), false);
		assertEquals(List.of("received"), events);
		RelativeLayout own = new RelativeLayout(activity);
		view.setDialogView(own);
		assertTrue(view.showDialog(activity));
		// The view passed to setDialogView ends up inside the shown dialog's window.
		assertSame(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), own.getRootView());
	}
}
