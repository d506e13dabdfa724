/*
 * A seed record whose getModel copies only the name and the unique id into a new Category2; the
 * groups list stays here for callers to read.
 */
package com.elvalia.crossstitch.bean;

import com.elvalia.crossstitch.dao.entity.Category2;

import java.util.List;

/**
 * A category as res/raw/resource.xml describes it; XmlParser fills the fields by tag name.
 */
public class Category {
	private String name;
	private int uniqueid;
	private List<Group> groups;

	public List<Group> getGroups() {
		return groups;
	}

	public Category2 getModel() {
		Category2 m = new Category2();
		m.setName(name);
		m.setUniqueId(uniqueid);
		return m;
	}
}
