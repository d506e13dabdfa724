/*
 * One palette entry: its char, color and tinted bitmap, plus a remaining count that callers raise,
 * lower or reset.
 */
package com.elvalia.crossstitch.bean;

import android.graphics.Bitmap;

import java.io.Serializable;

public class OnePiece implements Serializable {
	private char mChar;
	private int color;
	private int remainNum;
	private Bitmap bitmap;
	public OnePiece(char c, int color, Bitmap b, int remainNum) {
		this.mChar = c;
		this.color = color;
		this.bitmap = b;
		this.remainNum = remainNum;
	}
	public char getChar() {
		return mChar;
	}
	public int getColor() {
		return color;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public int getRemainNum() {
		return remainNum;
	}
	public void incrementRemainNum() {
		remainNum++;
	}
	public void decrementRemainNum() {
		// There is no lower bound, so decrementing at 0 gives -1.
		remainNum--;
	}
	public void resetRemainNum() {
		remainNum = 0;
	}
}
