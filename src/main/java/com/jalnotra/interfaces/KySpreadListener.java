package com.jalnotra.interfaces;

/**
 * Callbacks of a splash view; they are those of AdInstlListener.
 */
public interface KySpreadListener extends AdInstlListener {
}
