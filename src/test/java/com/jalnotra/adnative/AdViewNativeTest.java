/*
 * Covers the native ad flow under Robolectric. request sets the JSON answer for /agent/native,
 * calls requestAd(2) and waits until the callback stores either the received list or a failure
 * reason. Tests then call reportImpression and reportClick by ad id and check the display, click
 * and monitor requests TestAdServer records, the activity or download service that gets started,
 * and the signing of each request. setUp binds DownloadService, so a click on a download ad
 * reaches a service the test can drive, whose status changes come back through the same callback.
 */
package com.jalnotra.adnative;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.galribex.DownloadService;
import com.jalnotra.TestAdServer;
import com.jalnotra.interfaces.NativeAdCallBack;
import com.jalnotra.obj.AdData;
import com.jalnotra.obj.NativeAdBean;
import com.jalnotra.utils.HashUtils;
import com.jalnotra.utils.SdkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdViewNativeTest {
	private Activity activity;
	private ServiceController<DownloadService> service;
	/**
	 * Holds the callback's list as given; its entries can be NativeAdBean instances or null.
	 */
	private List received;
	private String failure;
	/**
	 * Download status values, in the order the service reported them.
	 */
	private final List<Integer> statuses = new ArrayList<>();
	private final NativeAdCallBack callback = new NativeAdCallBack() {
		public void onNativeAdReceived(List ads) { received = ads; }
		public void onNativeAdReceiveFailed(String reason) { failure = reason; }
		public void onDownloadStatusChange(int status) { statuses.add(status); }
	};

	@Before
	public void setUp() {
		TestAdServer.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		service = Robolectric.buildService(DownloadService.class).create();
		// Makes bindService calls for DownloadService return this service's own binder, so the SDK
		// talks to the instance that the test drives.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, DownloadService.class), service.get().onBind(null));
	}

	@After
	public void tearDown() {
		// These addresses are static, so restoring each to SdkUtils.SERVER plus its path keeps a
		// REQUEST_URL changed in one test from reaching the next.
		SdkUtils.CLICK_URL = SdkUtils.SERVER + "/agent/click";
		SdkUtils.DISPLAY_URL = SdkUtils.SERVER + "/agent/display";
		SdkUtils.REQUEST_URL = SdkUtils.SERVER + "/agent/native";
	}

	private AdViewNative request(String answer) {
		TestAdServer.answer("/agent/native", answer);
		AdViewNative nativeAd = new AdViewNative(activity, "app1", "pos1", callback);
		// The count 2 is sent as the ac parameter, as requestAndReportsAreSigned checks.
		nativeAd.requestAd(2);
		assertTrue(TestAdServer.idleUntil(() -> received != null || failure != null));
		return nativeAd;
	}

	private static String ads(String... ads) {
		return "{\"res\":1,\"ad\":[" + String.join(",", ads) + "]}";
	}

	@Test
	public void nativeAdsFromRequestToDownload() {
		String b = TestAdServer.BASE;
		// The second ad's al points here; the download only needs some bytes at that path.
		TestAdServer.answers.put("/files/app.apk", TestAdServer.PNG);
		AdViewNative nativeAd = request(ads("{\"adi\":\"a1\",\"al\":\"" + b + "/landing\",\"mon\":[{\"s\":\"" + b + "/mon/show\"},{\"c\":\"" + b
				+ "/mon/click\"}],\"es\":{\"1\":[\"" + b + "/mon/late\"]},\"native\":{\"title\":\"T1\",\"desc\":\"D1\",\"icon\":{\"url\":\"i.png\"},"
				+ "\"images\":[{\"url\":\"m.png\"}],\"ctatext\":\"Go\"}}",
				"{\"adi\":\"a2\",\"act\":2,\"al\":\"" + b + "/files/app.apk\",\"native\":{\"title\":\"T2\"}}"));

		assertEquals(2, received.size());
		NativeAdBean first = (NativeAdBean) received.get(0);
		assertEquals("a1", first.getAdId());
		assertEquals("T1", first.getTitle());
		assertEquals("D1", first.getDesc());
		assertTrue(first.getIcon().contains("i.png") && first.getImages().contains("m.png"));
		assertEquals("Go", first.getCtaText());
		assertEquals("a2", ((NativeAdBean) received.get(1)).getAdId());

		long shown = System.currentTimeMillis();
		nativeAd.reportImpression("a1");
		// The es monitor under key 1 is fired after reportImpression with a delay; the timing
		// check requires at least 900 ms between the call and that request.
		assertTrue(TestAdServer.idleUntil(() -> !TestAdServer.requestsTo("/mon/late").isEmpty()));
		assertTrue(System.currentTimeMillis() - shown >= 900);
		assertTrue(TestAdServer.requestsTo("/agent/display").get(0).contains("adi=a1"));
		// The mon s address is hit exactly once for the impression.
		assertEquals(1, TestAdServer.requestsTo("/mon/show").size());

		nativeAd.reportClick("a1");
		assertTrue(TestAdServer.idleUntil(() -> !TestAdServer.requestsTo("/mon/click").isEmpty()
				&& !TestAdServer.requestsTo("/agent/click").isEmpty()));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(b + "/landing", view.getDataString());

		// An ad with act 2 starts DownloadService with the al address as its data instead of
		// opening an activity.
		nativeAd.reportClick("a2");
		List<Intent> started = shadowOf(activity.getApplication()).getAllStartedServices();
		Intent download = started.get(started.size() - 1);
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals(b + "/files/app.apk", download.getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Starting the command by hand runs the download, which reports STATUS_STARTED and then
		// STATUS_DONE through the callback.
		service.withIntent(download).startCommand(0, 1);
		assertTrue(TestAdServer.idleUntil(() -> statuses.size() == 2));
		assertEquals(List.of(DownloadService.STATUS_STARTED, DownloadService.STATUS_DONE), statuses);
	}

	@Test
	public void failuresGiveTheirReasons() {
		request("{\"res\":1,\"ad\":[]}");
		// An empty ad list fails with no_fill, a res of 0 fails with the answer's msg, and a
		// failed connection gives connection_error.
		assertEquals("no_fill", failure);
		failure = null;
		request("{\"res\":0,\"msg\":\"bad app\"}");
		assertEquals("bad app", failure);
		failure = null;
		// The connection to port 1 on the loopback address fails here, so the request ends with no
		// answer at all; tearDown restores the address.
		SdkUtils.REQUEST_URL = "http://127.0.0.1:1/agent/native";
		request("");
		assertEquals("connection_error", failure);
	}

	@Test
	public void parsingKeepsCloseLevelWithinBoundsAndServiceUrlMovesReports() throws Exception {
		AdViewNative nativeAd = request(ads("{\"adi\":\"a\",\"al\":\"http://example.com/x\",\"cnl\":11,\"as\":\"320x50\",\"src\":\"s1\",\"su\":\"" + TestAdServer.BASE + "/other/\"}",
				"{\"adi\":\"b\",\"cnl\":-1}", "{\"adi\":\"c\",\"cnl\":10}", "{\"adi\":\"d\"}"));
		java.lang.reflect.Field field = AdViewNative.class.getDeclaredField("adsList");
		field.setAccessible(true);
		List<AdData> parsed = (List<AdData>) field.get(nativeAd);
		// cnl values of 11 and -1 fall back to 2, as does a missing one, while 10 is kept as is.
		assertArrayEquals(new int[] { 2, 2, 10, 2 }, parsed.stream().mapToInt(AdData::getCloseLevel).toArray());
		assertEquals(320, parsed.get(0).getAdWidth());
		assertEquals(50, parsed.get(0).getAdHeight());
		// Ad a has no native block, so its slot in the callback list is null even though the
		// parsed AdData keeps its fields.
		assertNull(received.get(0));

		nativeAd.reportClick("a");
		// With su set, the click report goes under su's path and carries the ad's src value.
		assertTrue(TestAdServer.idleUntil(() -> !TestAdServer.requestsTo("/other/agent/click").isEmpty()));
		assertTrue(TestAdServer.requestsTo("/other/agent/click").get(0).contains("src=s1"));
	}

	@Test
	public void requestAndReportsAreSigned() {
		AdViewNative nativeAd = request(ads("{\"adi\":\"a\"}"));
		// The native request's fields are in the fourth space-separated field of the recorded
		// line, while the display report's fields are in the third.
		Map<String, String> sent = params(TestAdServer.requestsTo("/agent/native").get(0).split(" ", 4)[3]);
		assertEquals("2", sent.get("ac"));
		// The token hashes the package name, app id, ud, ti and the text YOUR_SIGN_SALT, in that
		// order. The display report's token below reuses the request's ud but uses its own ti.
		assertEquals(HashUtils.hash(activity.getPackageName() + "app1" + sent.get("ud") + sent.get("ti") + "YOUR_SIGN_SALT"), sent.get("to"));
		nativeAd.reportImpression("a");
		assertTrue(TestAdServer.idleUntil(() -> !TestAdServer.requestsTo("/agent/display").isEmpty()));
		Map<String, String> report = params(TestAdServer.requestsTo("/agent/display").get(0).split(" ")[2]);
		assertEquals(HashUtils.hash(activity.getPackageName() + "app1" + sent.get("ud") + report.get("ti") + "YOUR_SIGN_SALT"), report.get("to"));
	}

	@Test
	public void browserTypeOneAndTheConfirmDialogOpenOnce() {
		AdViewNative nativeAd = request(ads("{\"adi\":\"a\",\"al\":\"http://example.com/x\"}"));
		// Browser type 1 opens the al address directly, with FLAG_ACTIVITY_NEW_TASK set.
		nativeAd.setBrowserType(1);
		nativeAd.reportClick("a");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://example.com/x", opened.getDataString());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		nativeAd.setBrowserType(0);
		nativeAd.createConfirmDialog(activity, "a");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Accepting the dialog sends a second click report and opens the landing address once; the
		// null check below shows no extra activity is started.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestAdServer.idleUntil(() -> TestAdServer.requestsTo("/agent/click").size() == 2));
		assertEquals("http://example.com/x", shadowOf(activity).getNextStartedActivity().getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void anApplicationContextAsksAndOpensTheAdInANewTask() {
		TestAdServer.answer("/agent/native", ads("{\"adi\":\"a\",\"al\":\"http://example.com/x\"}"));
		// Built on the application context rather than the activity; the click still opens the ad,
		// with FLAG_ACTIVITY_NEW_TASK set.
		AdViewNative nativeAd = new AdViewNative(activity.getApplication(), "app1", "pos1", callback);
		nativeAd.requestAd();
		assertTrue(TestAdServer.idleUntil(() -> received != null));
		nativeAd.reportClick("a");
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("http://example.com/x", opened.getDataString());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/**
	 * Splits the query on & and each pair on its first =, so a value may itself contain =; a key
	 * with no = maps to the empty string.
	 */
	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return map;
	}
}
