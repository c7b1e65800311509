package com.galribex.screen;

import com.galribex.common.model.AdRation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The mediation configuration: the rations in priority order, read from
 * {"rations":[{"type":998,"name":"bid"},...]}. A missing or bad answer gives no rations.
 */
public class AdConfigManager {
	private final List<AdRation> rations = new ArrayList<AdRation>();
	private int next = 0;

	public AdConfigManager(String json) {
		try {
			JSONArray array = new JSONObject(json).getJSONArray("rations");
			List<AdRation> list = new ArrayList<AdRation>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				list.add(new AdRation(item.getInt("type"), item.optString("name", "")));
			}
			rations.addAll(list);
		} catch (Exception e) {
			// null, not JSON or not the expected shape: no rations
		}
	}

	/** The first ration, or null. The rollover continues after it. */
	public synchronized AdRation getRation() {
		next = 1;
		return rations.isEmpty() ? null : rations.get(0);
	}

	/** The ration after the last one handed out, or null when none is left. */
	public synchronized AdRation getRollover() {
		if (next >= rations.size()) {
			return null;
		}
		return rations.get(next++);
	}
}
