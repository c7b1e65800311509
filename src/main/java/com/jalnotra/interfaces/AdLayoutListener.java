/*
 * Callback through which AdLayout reports state 0 once it is attached to a window.
 */
package com.jalnotra.interfaces;

public interface AdLayoutListener {
	void onStateChanged(int what);
}
