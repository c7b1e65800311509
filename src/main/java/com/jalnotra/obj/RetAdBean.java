package com.jalnotra.obj;

/**
 * The server's answer around the ad.
 */
public class RetAdBean {
	private int confirmFlag;
	private int requestStatus;
	private int resultCode;

	/** 1: a click asks the user before it opens the ad. */
	public int getConfirmFlag() { return confirmFlag; }
	public void setConfirmFlag(int confirmFlag) { this.confirmFlag = confirmFlag; }

	public int getRequestStatus() { return requestStatus; }
	public void setRequestStatus(int requestStatus) { this.requestStatus = requestStatus; }

	public int getResultCode() { return resultCode; }
	public void setResultCode(int resultCode) { this.resultCode = resultCode; }
}
