/*
 * Feeds a RecyclerView with one ColorSelectorView per entry of the listener's color array. The
 * constructor decodes four drawables once, and every holder's view gets those same four bitmaps.
 * Binding reads each color and its selected, done and protected flags from the listener. Clicks go
 * from the holder to the ColorSelectListener, which gets the clicked index.
 */
package com.elvalia.crossstitch.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.view.ColorSelectorView;
import com.elvalia.crossstitch.view.CrossStitchListener;

public class ColorAdapter extends RecyclerView.Adapter {
	CrossStitchListener listener;
	ColorSelectListener selectListener;
	Bitmap clickBitmap;
	Bitmap preventBitmap;
	Bitmap shadowBitmap;
	Bitmap ballBitmap;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only ever returns holders built by
		// createHolder.
		bindHolder((ColorViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createHolder(viewGroup, i);
	}

	public class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		ColorSelectorView selector;
		CrossStitchListener listener;
		ColorSelectListener selectListener;
		/**
		 * The index given by the last bind call, which onClick reads, so a recycled holder reports
		 * its current row.
		 */
		int position;

		ColorViewHolder(CrossStitchListener listener, ColorSelectListener selectListener, ColorSelectorView view) {
			super(view);
			this.listener = listener;
			this.selectListener = selectListener;
			selector = view;
			selector.setOnClickListener(this);
		}

		void bind(int position) {
			this.position = position;
			// The index itself is cast to the char label, so row 65 gets char 65. The row shows as
			// selected only when it equals the listener's selected index.
			selector.setData(listener.getColors()[position], (char)position, position == listener.getSelectedIndex(), 
					listener.isColorDone(position), listener.isColorProtected(position));
		}

		@Override
		public void onClick(View v) {
			// A tap on the color that is already selected does nothing unless unpick mode is on.
			// For example, with index 3 selected, tapping 3 is ignored and tapping 5 marks 5 and
			// reports 5.
			if (listener.getSelectedIndex() != position || listener.isUnpickMode()) {
				selector.setSelected(true);
				selectListener.onColorSelected(position);
			}
		}
	}

	public interface ColorSelectListener {
		void onColorSelected(int position);
	}

	public ColorAdapter(CrossStitchListener listener, ColorSelectListener selectListener) {
		this.listener = listener;
		this.selectListener = selectListener;
		clickBitmap = BitmapFactory.decodeResource(listener.getResources(), R.drawable.ic_click);
		preventBitmap = BitmapFactory.decodeResource(listener.getResources(), R.drawable.ic_prevent);
		shadowBitmap = BitmapFactory.decodeResource(listener.getResources(), R.drawable.ic_ashadow);
		ballBitmap = BitmapFactory.decodeResource(listener.getResources(), R.drawable.ic_colorball);
	}

	public ColorViewHolder createHolder(ViewGroup viewGroup, int i) {
		return new ColorViewHolder(listener, selectListener, new ColorSelectorView(listener, 
				ballBitmap, clickBitmap, preventBitmap, shadowBitmap, 
				listener.getColorItemHeight()));
	}

	public void bindHolder(ColorViewHolder holder, int i) {
		holder.bind(i);
	}

	@Override
	public int getItemCount() {
		// The length is read from the listener on each call, so the count follows whatever array
		// it currently holds.
		return listener.getColors().length;
	}

}
