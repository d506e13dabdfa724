package com.elvalia.crossstitch.bean;

import android.content.Context;
import android.graphics.Point;

import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.util.FileUtils;

public class Work {
	private  int copyright;
	private  int enable;
	private  String path;
	private  int price;
	private String srcPath;

	public int getCopyright() {
		return copyright;
	}

	public void setCopyright(int copyright) {
		this.copyright = copyright;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String file) {
		this.path = file;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int resource) {
		this.price = resource;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public Design getModel(Context context){
		Design m = new Design();
		Point p = new Point();
		try {
			// A failing copy is only logged. If the first copy throws, the name stays unset and p
			// stays at 0,0, so zoom and page become 0.
			m.setName(FileUtils.copyAssetWithSize(context, path, "pixels_bitmap", p));
			m.setPreview(FileUtils.copyAssetToLocal(context, srcPath, "source_bitmap"));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		m.setZoom(p.x);
		m.setPage(p.y);
		m.setFlags(32);
		m.setLastOpened(System.currentTimeMillis());
		m.setTotalStitches(copyright);
		m.setRows(price);
		m.setColorCount(enable);
		m.setColumns(0);
		m.setSortOrder(Integer.valueOf(0));
		m.setId(null);
		m.setNote("share_link");
		return m;
	}
}
