package com.galribex;

import com.galribex.screen.interstitial.adapters.AdFillAdapter;
import com.galribex.screen.interstitial.adapters.AdViewBIDAdapter;
import com.galribex.screen.spreadscreen.adapters.AdFillSpreadAdapter;
import com.galribex.screen.spreadscreen.adapters.AdViewBIDSpreadAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * The adapter class of each network type. Interstitial and splash adapters use the same types
 * (997, 998), so each kind has its own map.
 */
public class AdNetworkRegistry {
	private static AdNetworkRegistry instance = null;

	private final Map<Integer, Class> instlAdapters = new HashMap<Integer, Class>();
	private final Map<Integer, Class> spreadAdapters = new HashMap<Integer, Class>();

	private AdNetworkRegistry() {
		AdFillAdapter.load(this);
		AdViewBIDAdapter.load(this);
		AdFillSpreadAdapter.load(this);
		AdViewBIDSpreadAdapter.load(this);
	}

	public static synchronized AdNetworkRegistry getInstance() {
		if (instance == null) {
			instance = new AdNetworkRegistry();
		}
		return instance;
	}

	/** Registers an interstitial adapter. */
	public synchronized void register(int type, Class adapterClass) {
		instlAdapters.put(type, adapterClass);
	}

	/** Registers a splash adapter. */
	public synchronized void registerAdapter(Integer type, Class adapterClass) {
		spreadAdapters.put(type, adapterClass);
	}

	/** The interstitial adapter of a type, or null. */
	public synchronized Class getInstlAdapter(int type) {
		return instlAdapters.get(type);
	}

	/** The splash adapter of a type, or null. */
	public synchronized Class getSpreadAdapter(int type) {
		return spreadAdapters.get(type);
	}
}
