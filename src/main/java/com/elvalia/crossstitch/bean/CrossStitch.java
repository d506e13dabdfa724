/*
 * Serializable snapshot of a stitching session. It holds grid arrays of piece chars, fills, errors
 * and error pieces, some counters, a per-color protect array, and a map from char to saved piece
 * data. The getters hand out the field arrays themselves.
 */
package com.elvalia.crossstitch.bean;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CrossStitch implements Serializable {
	private int state;
	private int offsetX;
	private int offsetY;
	private int remainNum;
	private int errorNum;
	private char charPos;
	private boolean[] protectes;
	private char[][] pieces;
	private boolean[][] fills;
	private boolean[][] errors;
	private char[][] errorPieces;
	private Map<Character, OnePieceSave> map;

	public char[][] getPieces() {
		return pieces;
	}
	public boolean[][] getFills() {
		return fills;
	}
	public boolean[][] getErrors() {
		return errors;
	}
	public char[][] getErrorPieces() {
		return errorPieces;
	}
	
	public int getState() {
		return state;
	}
	public int getOffsetX() {
		return offsetX;
	}
	public int getOffsetY() {
		return offsetY;
	}
	public int getRemainNum() {
		return remainNum;
	}
	public int getErrorNum() {
		return errorNum;
	}
	public char getCharPos() {
		return charPos;
	}
	public boolean[] getProtectes() {
		return protectes;
	}

	/**
	 * Rebuilds live pieces by turning each saved entry into a OnePiece tinted from the given
	 * colors bitmap, under the same char key. If map is null, map.size() throws.
	 */
	public Map<Character, OnePiece> buildPieces(Bitmap colors) {
		Map<Character, OnePiece> result = new HashMap<Character, OnePiece>(map.size());
		for (Character key : map.keySet()) {
			result.put(key, map.get(key).toOnePiece(colors));
		}
		return result;
	}
}
