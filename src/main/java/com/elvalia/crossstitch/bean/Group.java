/*
 * A seed record that getModel turns into a Group2 row; the Context is needed only to copy the
 * cover from the assets into local storage.
 */
package com.elvalia.crossstitch.bean;

import android.content.Context;

import com.elvalia.crossstitch.dao.entity.Group2;
import com.elvalia.crossstitch.util.FileUtils;

import java.util.List;

/**
 * A group of works as res/raw seed data describes it; XmlParser fills the fields by tag name.
 */
public class Group {
	private String name;
	private String cover;
	private int price;
	private int enable;
	private int uniqueid;
	private int date;
	private List<Work> res;

	public List<Work> getRes() {
		return res;
	}

	/**
	 * The database row: the cover picture is copied from the assets, the size is the number of
	 * works.
	 */
	public Group2 getModel(Context context) {
		Group2 m = new Group2();
		m.setName(name);
		// Without a cover no copy is made, and the row's cover is left unset.
		if (cover != null) {
			m.setCover(FileUtils.copyAssetToLocal(context, cover, "source_bitmap"));
		}
		m.setPrice(price);
		// A missing list counts as zero works instead of failing.
		m.setSize(res == null ? 0 : res.size());
		m.setEnabled(enable);
		m.setUniqueId(uniqueid);
		m.setDate(date);
		return m;
	}
}
