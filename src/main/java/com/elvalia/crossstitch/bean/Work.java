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

	public void setPath(String path) {
		this.path = path;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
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
			// A failing copy is only logged. If the first copy throws, the pixels bitmap stays unset
			// and p stays at 0,0, so width and height become 0.
			m.setPixelsBitmap(FileUtils.copyAssetWithSize(context, path, "pixels_bitmap", p));
			// Runs only if the pixels copy returned. If only this copy throws, the pixels bitmap
			// and size are already set but the source bitmap is not.
			m.setSrcBitmap(FileUtils.copyAssetToLocal(context, srcPath, "source_bitmap"));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// p is the out-parameter that copyAssetWithSize fills with the pixel asset's size.
		m.setWidth(p.x);
		m.setHeight(p.y);
		m.setColors(32);
		// The id is the current time in milliseconds at the moment of conversion.
		m.setUniqueId(System.currentTimeMillis());
		m.setCopyright(copyright);
		m.setPrice(price);
		m.setEnable(enable);
		m.setFinished(0);
		m.setShared(Integer.valueOf(0));
		m.setId(null);
		m.setFileBaseData("share_link");
		return m;
	}
}
