package com.galribex.common.model;

/**
 * One network of the mediation configuration: its network type (997, 998) and its name.
 */
public class AdRation {
	public int type;
	public String name;

	public AdRation(int type, String name) {
		this.type = type;
		this.name = name;
	}
}
