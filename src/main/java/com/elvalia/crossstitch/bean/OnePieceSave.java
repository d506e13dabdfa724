/*
 * Stored form of a piece without its bitmap. toOnePiece rebuilds the bitmap by tinting a colors
 * bitmap.
 */
package com.elvalia.crossstitch.bean;

import android.graphics.Bitmap;

import com.elvalia.crossstitch.util.BitmapTinter;

import java.io.Serializable;

public class OnePieceSave implements Serializable {
	private char mChar;
	private int color;
	private int remainNum;
	
	public OnePiece toOnePiece(Bitmap colors) {
		return new OnePiece(mChar, color, BitmapTinter.tint(colors, color), remainNum);
	}
}
