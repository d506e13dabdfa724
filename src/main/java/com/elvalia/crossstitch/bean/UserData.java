/*
 * Serializable user record whose group ids are stored as one comma-separated string.
 */
package com.elvalia.crossstitch.bean;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class UserData implements Serializable {
	
	private String name;
	private int coins;
	private int imports;
	private int clears;
	private String groups;
	
	public int getCoins() {
		return coins;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setCoins(int coins) {
		this.coins = coins;
	}
	public int getImports() {
		return imports;
	}
	public void setImports(int imports) {
		this.imports = imports;
	}
	public int getClears() {
		return clears;
	}
	public void setClears(int clears) {
		this.clears = clears;
	}
	public Set<Integer> getGroups() {
		if (groups == null) {
			groups = "";
		}
		// Empty tokens are skipped and unparseable ones are only logged. So null becomes an empty
		// set, and "0,4,x" gives {0, 4}.
		String[] g = groups.split(",");
		Set<Integer> result = new HashSet<Integer>();
		for (String s : g) {
			if (!"".equals(s)) {
				try {
					int i = Integer.parseInt(s);
					result.add(i);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	public void setGroups(Set<Integer> groupSet) {
		StringBuffer sb = new StringBuffer();
		// "0" is always written first and 0 is removed from the passed set, which changes the
		// caller's set. So {0, 5} is stored as "0,5", and getGroups then always contains 0. Null
		// elements are skipped.
		sb.append("0");
		groupSet.remove(0);
		for (Integer i : groupSet) {
			if (i != null) {
				sb.append(',').append(i);
			}
		}
		this.groups = sb.toString();
	}
}
