package com.galribex;

/**
 * Settings the app chooses for the ads; the adapters read them when they build a view.
 */
public class AdViewTargeting {

	/** Whether the user can close an interstitial. */
	public enum InstlSwitcher {
		CANCLOSED, UNCANCLOSED
	}

	/** How an interstitial is shown. */
	public enum InstlDisplayMode {
		DIALOG_MODE, POPWINDOW_MODE
	}

	/** UNSPECIFIED shows a received interstitial on showInstal; USERCONTROL leaves the view to the app. */
	public enum InstlControlMode {
		UNSPECIFIED, USERCONTROL
	}

	public enum RunMode {
		NORMAL, TEST
	}

	/** How the splash ad is paid for. */
	public enum AdSpreadSettleType {
		SPREAD_CPM, SPREAD_CPC
	}

	private static volatile InstlSwitcher instlSwitcher = InstlSwitcher.CANCLOSED;
	private static volatile InstlDisplayMode instlDisplayMode = InstlDisplayMode.DIALOG_MODE;
	private static volatile InstlControlMode instlControlMode = InstlControlMode.UNSPECIFIED;
	private static volatile RunMode runMode = RunMode.NORMAL;
	private static volatile AdSpreadSettleType adSpreadSettleType = AdSpreadSettleType.SPREAD_CPM;

	public static InstlSwitcher getInstlSwitcher() {
		return instlSwitcher;
	}

	public static void setInstlSwitcher(InstlSwitcher switcher) {
		instlSwitcher = switcher;
	}

	public static InstlDisplayMode getInstlDisplayMode() {
		return instlDisplayMode;
	}

	public static void setInstlDisplayMode(InstlDisplayMode mode) {
		instlDisplayMode = mode;
	}

	public static InstlControlMode getInstlControlMode() {
		return instlControlMode;
	}

	public static void setInstlControlMode(InstlControlMode mode) {
		instlControlMode = mode;
	}

	public static RunMode getRunMode() {
		return runMode;
	}

	public static void setRunMode(RunMode mode) {
		runMode = mode;
	}

	public static AdSpreadSettleType getAdSpreadSettleType() {
		return adSpreadSettleType;
	}

	public static void setAdSpreadSettleType(AdSpreadSettleType type) {
		adSpreadSettleType = type;
	}
}
