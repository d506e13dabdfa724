/*
 * Lets the user pick or receive an image and turn it into a down-sampled, color-reduced stitch
 * grid using two seek bars, then save it as a new work after a subscription, free-import or coin
 * check. A worker thread decodes the image path and posts message 239, so the UI thread resets the
 * stitch bar and calls computeColorCount. That method's worker resamples the image, counts its
 * colors and posts 516, whose handler sets the color bar's range and calls quantizeColors.
 * Bitmaps, scales and color settings are put into a retained fragment in onDestroy and read back
 * in initData, and two static flags reopen the save or coin dialog after recreation. Saving goes
 * through save(), the ImportDialog callbacks and openCrossStitch, which writes the bitmap and the
 * database row off the UI thread.
 */
package com.elvalia.crossstitch.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.FragmentManager;

import com.elvalia.crossstitch.R;
import com.bugsnag.android.Bugsnag;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.dialog.ImportDialog;
import com.elvalia.crossstitch.dialog.PermissionDeniedDialog;
import com.elvalia.crossstitch.dialog.PurchaseCoinsDialog;
import com.elvalia.crossstitch.dialog.SubscriptionDialog;
import com.elvalia.crossstitch.fragment.ImportRetainFragment;
import com.elvalia.crossstitch.manager.BillingManager;
import com.elvalia.crossstitch.manager.PurchaseDialog;
import com.elvalia.crossstitch.quantization.Quantizer;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.BitmapTinter;
import com.elvalia.crossstitch.util.FileUtils;
import com.elvalia.crossstitch.util.PermissionUtil;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.PriceFormatter;
import com.elvalia.crossstitch.util.SubscriptionChecker;
import com.elvalia.crossstitch.util.UriUtils;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.view.OnPurchaseListener;
import com.elvalia.photogameutil.core.SettingsLauncher;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as its own listener for both seek bars, the purchase and subscription dialogs, billing
 * results and the settings button, so all these callbacks share the fields below.
 */
public class ImportActivity extends BaseActivity
		implements
			SeekBar.OnSeekBarChangeListener,
			SubscriptionDialog.SubscriptionListener,
			BillingManager.PurchaseListener,
			PurchaseDialog.DismissListener,
			OnPurchaseListener,
			View.OnClickListener {

	/**
	 * Decoded, down-sampled and EXIF-rotated image; every stitch size is computed from it, and
	 * rotateImage replaces it.
	 */
	public Bitmap sourceBitmap;
	/**
	 * Grid-sized opaque image built by computeColorCount with one pixel per stitch; it is the
	 * input of quantizeColors.
	 */
	public Bitmap scaledBitmap;
	/**
	 * Grid-sized result shown in imageView and saved by openCrossStitch; it stays null until a 516
	 * message or a restore sets it, which onSaveClick checks.
	 */
	public Bitmap quantizedBitmap;

	public AppCompatSeekBar stitchSeekBar;
	public AppCompatSeekBar colorSeekBar;
	public ImageView imageView;

	public TextView stitchesText;
	public TextView colorsText;

	public ImageView dummyImageView;

	// Zoom parameters
	public float minScale;
	/**
	 * Pixels of sourceBitmap per stitch: minScale gives 160 stitches on the long side, maxScale
	 * gives 60, and currentScale lies between them as set by the stitch bar.
	 */
	public float maxScale;
	public float currentScale;
	/**
	 * previousScale and previousColors are snapshots taken in onStartTrackingTouch and compared in
	 * onStopTrackingTouch to tell whether a drag changed anything.
	 */
	public float previousScale;

	// Color Quantize params
	public int colorCount;
	/**
	 * displayedColors is the color bar's choice, always progress plus 8; colorCount, above, is the
	 * distinct-color count written by the computeColorCount worker and read by the 516 handler.
	 */
	public int displayedColors;
	public int previousColors;

	public TextView coinsText;

	public PurchaseDialog purchaseHelper;

	public FirebaseAnalytics analytics;

	public ImportRetainFragment retainFragment;

	/**
	 * Set when onPayWithCoins opened the coin dialog because the balance was short;
	 * onDialogDismissed then spends the cost instead of reopening the save dialog.
	 */
	public boolean purchaseAfterBuy = false;
	/**
	 * Static so they survive activity recreation; initData reopens the matching dialog while a
	 * flag is still true, and each dismiss listener clears its flag.
	 */
	public static boolean saveDialogOpen = false;
	public static boolean coinDialogOpen = false;
	/**
	 * Created with the activity, so it is bound to the looper of the thread that builds it; worker
	 * threads post 239 and 516 here so the view work runs on that thread.
	 */
	public Handler handler = new ImportHandler();

	@Override
	public int getLayoutId() {
		return R.layout.activity_import;
	}

	@Override
	public void setupToolbarTitle() {
		toolbar.setTitle("");
		toolbar.setNavigationIcon(R.drawable.ic_back_2);
	}

	@Override
	public boolean hasToolbar() {
		return true;
	}

	@Override
	public void initViews() {
		analytics = FirebaseAnalytics.getInstance(this);
		coinsText = findViewById(R.id.coins);
		stitchSeekBar = findViewById(R.id.seek_bar_stitches);
		colorSeekBar = findViewById(R.id.seek_bar_colors);
		stitchesText = findViewById(R.id.text_stitches);
		colorsText = findViewById(R.id.text_colors);
		imageView = findViewById(R.id.img);
		dummyImageView = findViewById(R.id.img_dummy);

		findViewById(R.id.add_coins).setOnClickListener(view -> onAddCoinsClick(view));
		findViewById(R.id.rotate).setOnClickListener(view -> rotateImage(view));
	}

	@Override
	public void initData() {
		stitchSeekBar.setOnSeekBarChangeListener(this);
		colorSeekBar.setOnSeekBarChangeListener(this);

		findViewById(R.id.save).setOnClickListener(view -> onSaveClick(view));

		// The fragment is found by tag after a configuration change; when it is missing this is a
		// fresh start, so retained stays false and an image must be loaded.
		FragmentManager fragmentManager = getSupportFragmentManager();
		boolean retained = true;
		retainFragment = (ImportRetainFragment) fragmentManager.findFragmentByTag("import_retain_fragment");
		if (retainFragment == null) {
			retained = false;
			retainFragment = new ImportRetainFragment();
			fragmentManager.beginTransaction().add(retainFragment, "import_retain_fragment").commit();
		}

		Intent intent = getIntent();
		// Only a fresh start reads the intent, so a recreated screen does not import the shared
		// image a second time.
		if (!retained && intent != null && intent.getType() != null && intent.getType().contains("image/")) {
			if (intent.getExtras() != null) {
				Object obj = intent.getExtras().get(Intent.EXTRA_STREAM);

				Uri imageUri = null;
				// A single shared image arrives as a Uri and a multiple share as a list, of which
				// only the first entry is used.
				if (obj instanceof Uri) {
					imageUri = (Uri) obj;
				} else if (obj instanceof ArrayList && ((ArrayList) obj).get(0) instanceof Uri) {
					imageUri = (Uri) ((ArrayList) obj).get(0);
				}

				// A share without a usable Uri falls back to the gallery picker.
				if (imageUri == null) {
					checkPermissionAndPick();
				} else {
					importFromUri(imageUri);
				}
			} else {
				Uri imageUri = intent.getData();
				importFromUri(imageUri);
			}

		} else if (!retained && retainFragment.getSourceBitmap() == null) {
			// Fresh start with no shared image: ask for storage access, then open the picker.
			checkPermissionAndPick();
		} else {
			// A recreated activity whose fragment holds no image keeps its empty views.
			if (retainFragment.getSourceBitmap() == null) {
				return;
			}

			sourceBitmap = retainFragment.getSourceBitmap();

			if (dummyImageView != null && sourceBitmap != null) {
				dummyImageView.setVisibility(View.GONE);
			}

			scaledBitmap = retainFragment.getScaledBitmap();
			minScale = retainFragment.getMinScale();
			maxScale = retainFragment.getMaxScale();
			currentScale = retainFragment.getCurrentScale();
			displayedColors = retainFragment.getColorCount();
			previousScale = retainFragment.getLastScale();
			previousColors = retainFragment.getLastColorCount();
			quantizedBitmap = retainFragment.getPixelBitmap();
			purchaseAfterBuy = retainFragment.isSpendAfterPurchase();

			// Uses the same truncation as onProgressChanged, so the label matches what it showed
			// before recreation.
			int cutSquareHeight = (int) (sourceBitmap.getHeight() / currentScale);
			int cutSquareWidth = (int) (sourceBitmap.getWidth() / currentScale);
			stitchesText.setText(cutSquareWidth + " x " + cutSquareHeight);
			colorsText.setText(String.valueOf(displayedColors));

			// Filtering is off so each stitch pixel is drawn as a hard-edged block when enlarged.
			Drawable background = new BitmapDrawable(getResources(), quantizedBitmap);
			background.setFilterBitmap(false);
			imageView.setImageDrawable(background);

			// Dialogs do not survive recreation, so the static flags show them again with the same
			// listeners; the new dismiss listeners clear the flags.
			if (saveDialogOpen) {
				ImportDialog saveDialog = new ImportDialog(this);
				saveDialog.setPrice(AppSettings.importCoinCost);
				saveDialog.setPurchaseListener(this);
				Dialog dialog = saveDialog.show();
				dialog.setOnDismissListener(di -> onRestoredSaveDialogDismissed(di));
			}

			if (coinDialogOpen) {
				// The previous helper is unregistered before it is replaced, so only one stays
				// registered.
				if (purchaseHelper != null) {
					purchaseHelper.unregister();
				}
				purchaseHelper = new PurchaseDialog(this);
				purchaseHelper.setListener(this);
				PurchaseCoinsDialog coinDialog = new PurchaseCoinsDialog(this, purchaseHelper);
				Dialog dialog = coinDialog.show();
				dialog.setOnDismissListener(di -> onRestoredCoinDialogDismissed(di));
			}
		}
	}

	public boolean returnFromSettings = false;

	@Override
	public void onResume() {
		super.onResume();

		coinsText.setText(PriceFormatter.format(UserStats.getCoins()));

		analytics.setCurrentScreen(this, "import_screen", null);

		// Set by onClick after the user is sent to the system settings; on return the permission
		// is checked again and the flag is cleared.
		if (returnFromSettings) {
			checkPermissionAndPick();
			returnFromSettings = false;
		}
	}

	@Override
	public void onDestroy() {
		// Runs on every destroy, including rotation, so that initData can restore the whole editor
		// state from the fragment.
		retainFragment.saveState(
				sourceBitmap, scaledBitmap,
				minScale, maxScale, currentScale,
				displayedColors, previousScale, previousColors,
				purchaseAfterBuy, quantizedBitmap);

		if (purchaseHelper != null) {
			purchaseHelper.unregister();
		}
		// Removes this activity from the BillingManager singleton so it gets no callbacks after
		// destruction.
		BillingManager.getInstance().removeListener(this);

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread started by importFromUri, so the toast is posted to the UI thread.
	 */
	public final void loadImageFromPath(String path) {
		if (path == null) {
			runOnUiThread(() -> showImportFailed());
			checkPermissionAndPick();
			return;
		}

		// Get image dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the size, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int width = options.outWidth;
		int height = options.outHeight;
		float ratio = (float) width / (float) height;
		// maxWidth is the longer side, whatever the orientation.
		int maxWidth = (ratio < 1.f) ? height : width;

		// Halve the sample size until the longer side is at most twice 160 pixels per factor
		int factor = 1;
		// For a 4000 pixel long side the loop sees 25, 12, 6, 3 and 1 at factors 1, 2, 4, 8 and
		// 16, so inSampleSize is 16 and the decoded long side is about 250 pixels.
		int half = maxWidth / 160 / factor;
		while (half > 2) {
			factor *= 2;
			half = maxWidth / 160 / factor;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = factor;
		sourceBitmap = BitmapFactory.decodeFile(path, options);
		// A file that cannot be decoded sends the user back to the picker.
		if (sourceBitmap == null) {
			checkPermissionAndPick();
			return;
		}

		// EXIF orientation is applied before the scales are computed because the rotation can swap
		// width and height.
		int orientation = readExifOrientation(path);
		sourceBitmap = BitmapTinter.rotate(sourceBitmap, orientation);
		ratio = (float) sourceBitmap.getWidth() / (float) sourceBitmap.getHeight();

		// Zoom parameters
		minScale = (ratio < 1.f) ? sourceBitmap.getHeight() / 160.f : sourceBitmap.getWidth() / 160.f;
		// With a 250 pixel long side, minScale is 1.5625 and maxScale about 4.17, so the grid
		// holds 60 to 160 stitches along that side.
		maxScale = (ratio < 1.f) ? sourceBitmap.getHeight() / 60.f : sourceBitmap.getWidth() / 60.f;

		// Message 239 makes the handler reset the bars and start the color count on the UI thread.
		handler.sendEmptyMessage(239);
	}

	public void openGallery() {
		// When the permission call returns false this returns at once, and
		// onRequestPermissionsResult opens the gallery once access is granted.
		if (Build.VERSION.SDK_INT >= 23 && !PermissionUtil.requestReadStoragePermission(this)) {
			return;
		}

		Intent intent = new Intent();
		intent.setType("image/*");

		intent.setAction(Intent.ACTION_GET_CONTENT);
		try {
			// Request code 229 is matched in onActivityResult.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), 229);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getBaseContext(), getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();
		}
	}

	private void rotateImage(View sender) {
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			Matrix matrix = new Matrix();
			// Rotates a quarter turn about the center; createBitmap applies the matrix and returns
			// a bitmap with width and height swapped.
			matrix.setRotate(90, sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);
			sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
					sourceBitmap.getHeight(), matrix, true);

			float ratio = (float) sourceBitmap.getWidth() / (float) sourceBitmap.getHeight();
			// The long side does not change under a quarter turn, so the scales come out the same;
			// message 239 then resets the stitch bar to 4 and rebuilds the grid.
			minScale = (ratio < 1.f) ? sourceBitmap.getHeight() / 160.f : sourceBitmap.getWidth() / 160.f;
			maxScale = (ratio < 1.f) ? sourceBitmap.getHeight() / 60.f : sourceBitmap.getWidth() / 60.f;

			handler.sendEmptyMessage(239);
		} else if (Build.VERSION.SDK_INT >= 23) {
			PermissionUtil.requestReadStoragePermission(this);
		}
	}

	private void showImportFailed() {
		Toast.makeText(getBaseContext(), getString(R.string.import_failed), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made in code are ignored; the 239 handler calls this method itself with fromUser
		// true after setProgress.
		if (!fromUser) {
			return;
		}

		if (sourceBitmap == null) {
			return;
		}

		if (seekBar == stitchSeekBar) {
			// Progress 0 gives maxScale and progress 10 gives minScale. With scales 1.5625 and
			// 4.1667 on a 250 by 200 image, progress 4 gives 3.125, shown as 80 x 64.
			currentScale = maxScale - (maxScale - minScale) * progress / 10.0f;
			int cutSquareHeight = (int) (sourceBitmap.getHeight() / currentScale);
			int cutSquareWidth = (int) (sourceBitmap.getWidth() / currentScale);
			stitchesText.setText(cutSquareWidth + " x " + cutSquareHeight);
		} else {
			// Progress 0 means 8 colors; the 516 handler caps the bar at 24, so the most is 32.
			displayedColors = progress + 8;
			colorsText.setText(String.valueOf(displayedColors));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Both bars share these snapshots, so a drag on either bar records both values.
		previousScale = currentScale;
		previousColors = displayedColors;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// A new scale needs a new resample and color count, which ends in quantizing anyway; a
		// color change alone reuses scaledBitmap and only quantizes again. A drag that changed
		// nothing does no work.
		if (currentScale != previousScale) {
			computeColorCount();
		} else if (previousColors != displayedColors) {
			quantizeColors(displayedColors);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 229 :
				// Cancelling the picker closes the screen because there is no image to edit.
				if (resultCode != Activity.RESULT_OK) {
					finish();
					overridePendingTransition(R.anim.main_activity_in_enter, R.anim.main_activity_in_exit);
					return;
				}

				if (data == null) {
					finish();
					return;
				}

				importFromUri(data.getData());

				break;
			default :
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Result of the storage permission request; other codes go to the superclass.
			case 261 :
				// If request is cancelled, the result arrays are empty.
				if (grantResults == null || grantResults.length == 0) {
					finish();
					return;
				}

				// Granted opens the picker; denied shows PermissionDeniedDialog instead.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openGallery();
				} else {
					new PermissionDeniedDialog(this, this).show();
				}

				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void finish() {
		// Every finish plays the same exit animation.
		super.finish();
		overridePendingTransition(R.anim.main_activity_in_enter, R.anim.main_activity_in_exit);
	}

	// Color Quantizer
	public final void quantizeColors(int colors) {
		// Quantizer gets scaledBitmap as the source and quantizedBitmap as the target, both the
		// grid-sized bitmaps delivered by the last 516 message, and the target is then shown.
		Quantizer.quantize(scaledBitmap, quantizedBitmap, colors);

		Drawable quantImage = new BitmapDrawable(getResources(), quantizedBitmap);
		quantImage.setFilterBitmap(false);
		imageView.setImageDrawable(quantImage);
	}

	public void checkPermissionAndPick() {
		if (PermissionUtil.requestReadStoragePermission(this)) {
			openGallery();
		}
	}

	/**
	 * Runs on the thread the handler is bound to: 239 restarts the pipeline for a new or rotated
	 * source image, and 516 installs the bitmaps built by computeColorCount.
	 */
	public class ImportHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 239 :
					// Progress 4 is the starting stitch size; onProgressChanged is called directly
					// to set currentScale and the label, since setProgress reports fromUser as
					// false.
					stitchSeekBar.setProgress(4);
					onProgressChanged(stitchSeekBar, 4, true);

					// Started after currentScale is set because the worker reads it.
					computeColorCount();

					if (dummyImageView != null) {
						dummyImageView.setVisibility(View.GONE);
					}

					break;

				case 516 :
					scaledBitmap = ((Bitmap[]) msg.obj)[0];
					quantizedBitmap = ((Bitmap[]) msg.obj)[1];
					// The bar range is the distinct color count minus 8, capped at 24. With 100
					// colors the bar runs 0 to 24, meaning 8 to 32 colors; with 20 colors it runs
					// to 12, and an earlier progress of 15 is clamped to 12, meaning 20 colors.
					int colorRange = colorCount - 8;
					if (colorRange >= 24) {
						colorRange = 24;
					} else {
						colorRange = colorCount - 8;
					}

					int maxProgress = colorRange;
					// Fewer than 8 distinct colors makes the range negative, so the bar max
					// becomes 0 and the else branch shows colorRange plus 8, the real count: with
					// 5 colors the bar stays at 0 and 5 is shown.
					if (maxProgress < 0) {
						maxProgress = 0;
					}

					int aProgress = colorSeekBar.getProgress();
					colorSeekBar.setMax(maxProgress);
					// The earlier choice is kept while it still fits the new range.
					if (aProgress < maxProgress) {
						colorSeekBar.setProgress(aProgress);
						colorsText.setText(String.valueOf(aProgress + 8));
						displayedColors = aProgress + 8;
					} else {
						colorSeekBar.setProgress(maxProgress);
						colorsText.setText(String.valueOf(colorRange + 8));
						displayedColors = colorRange + 8;
					}

					// Quantizes at once so the picture matches the new grid.
					quantizeColors(displayedColors);
					break;
			}
		}
	}

	public final void computeColorCount() {
		// Compute original image snapshot
		new Thread(new Runnable() {
			// Reads sourceBitmap and currentScale as they are when the thread runs.
			@Override
			public void run() {

				// The grid size is the source size divided by the scale and truncated, matching
				// the stitches label.
				int outWidth = (int) (sourceBitmap.getWidth() / currentScale);
				int outHeight = (int) (sourceBitmap.getHeight() / currentScale);

				Bitmap temporaryBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
				Canvas snapshotCanvas = new Canvas(temporaryBitmap);
				// Drawing the whole source into the smaller rectangle resamples it to one pixel
				// per stitch.
				snapshotCanvas.drawBitmap(sourceBitmap,
						new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()),
						new Rect(0, 0, outWidth, outHeight), null);

				// The new bitmaps go to the fields on the UI thread with message 516, so the UI
				// thread never reads a bitmap while it is being replaced.
				Bitmap scaled = BitmapTinter.opaqueCopy(temporaryBitmap);
				// Left blank here; quantizeColors passes it to Quantizer as the target.
				Bitmap quantized = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

				// Every pixel color goes into a set, so its size is the number of distinct colors;
				// an 80 by 64 grid takes 5120 getPixel calls.
				Set<Integer> colorSet = new HashSet<>();
				for (int x = 0; x < scaled.getWidth(); x++) {
					for (int y = 0; y < scaled.getHeight(); y++) {
						colorSet.add(scaled.getPixel(x, y));
					}
				}

				// Written before the message is sent, so the 516 handler reads this count.
				colorCount = colorSet.size();
				handler.obtainMessage(516, new Bitmap[] {scaled, quantized}).sendToTarget();
				temporaryBitmap.recycle();
			}
		}).start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Opens this app's system settings page and marks the return for onResume.
			case R.id.settings :
				SettingsLauncher.openAppSettings(this);
				returnFromSettings = true;
				break;
		}
	}

	private void onAddCoinsClick(View view) {
		onAddCoins();
	}

	@Override
	public void onAddCoins() {
		// A purchase started here is not tied to an import, so closing the coin dialog leads back
		// to save() instead of spending.
		purchaseAfterBuy = false;

		if (purchaseHelper != null) {
			purchaseHelper.unregister();
		}
		purchaseHelper = new PurchaseDialog(this);
		purchaseHelper.setListener(this);
		PurchaseCoinsDialog coinDialog = new PurchaseCoinsDialog(this, purchaseHelper);
		Dialog dialog = coinDialog.show();
		dialog.setOnDismissListener(di -> onCoinDialogDismissed(di));
		coinDialogOpen = true;

		analytics.logEvent("buy_coin_by_import_trigger", buildAnalyticsBundle());
	}

	/**
	 * Refreshes the balance label for any purchase made in the dialog; the pre-buy and restored
	 * dismiss handlers below do the same.
	 */
	private void onCoinDialogDismissed(DialogInterface dialogInterface) {
		coinDialogOpen = false;

		if (coinsText != null) {
			coinsText.setText(PriceFormatter.format(UserStats.getCoins()));
		}
	}

	@Override
	public void onFreeOption() {
		analytics.logEvent("import_with_free", buildAnalyticsBundle());

		// Uses up one free import and saves it as a non-full import.
		UserStats.decrementImports();
		openCrossStitch(false);
	}

	@Override
	public void onPayWithCoins() {
		// Short balance: coins are bought first, and the import completes in onDialogDismissed.
		if (UserStats.getCoins() < AppSettings.importCoinCost) {
			// Marks that buying coins was started to cover this import, so onDialogDismissed spends
			// the cost and opens the work at once.
			purchaseAfterBuy = true;
			if (purchaseHelper != null) {
				purchaseHelper.unregister();
			}
			purchaseHelper = new PurchaseDialog(this);
			purchaseHelper.setListener(this);
			PurchaseCoinsDialog coinDialog = new PurchaseCoinsDialog(this, purchaseHelper);
			Dialog dialog = coinDialog.show();
			dialog.setOnDismissListener(di -> onPreBuyDialogDismissed(di));
			coinDialogOpen = true;

			analytics.logEvent("pre_purchase", buildAnalyticsBundle());

			analytics.logEvent("buy_coin_by_import_trigger", buildAnalyticsBundle());
		} else {
			// Enough coins: the cost is logged and spent, then the work is opened.
			Bundle params = new Bundle();
			params.putInt("import_coin_spent", AppSettings.importCoinCost);
			analytics.logEvent("coin_spent", params);

			analytics.logEvent("purchase", buildAnalyticsBundle());

			UserStats.spendCoins(AppSettings.importCoinCost);
			openCrossStitch(false);
		}
	}

	private void onPreBuyDialogDismissed(DialogInterface dialogInterface) {
		coinDialogOpen = false;

		if (coinsText != null) {
			coinsText.setText(PriceFormatter.format(UserStats.getCoins()));
		}
	}

	private void onRestoredCoinDialogDismissed(DialogInterface dialogInterface) {
		coinDialogOpen = false;

		if (coinsText != null) {
			coinsText.setText(PriceFormatter.format(UserStats.getCoins()));
		}
	}

	@Override
	public void onPurchaseError(int msgId) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(msgId);
		alertDialogBuilder.setPositiveButton(R.string.sure, null);
		AlertDialog alertDialog = alertDialogBuilder.show();
		// msgId is a string resource id; the button is recolored after show because only then does
		// it exist.
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.buy_coin_text_color));
	}

	@Override
	public void onSubscriptionChanged(boolean success, String message) {
		// Counts as success only when the call succeeded, carried a message and AppSettings
		// already reports a subscription; then the VIP flag is stored and also set in memory.
		if (message != null && success && AppSettings.isSubscribed) {
			PrefsUtil.putBoolean(this, "vip_user", true);
			AppSettings.isVip = true;

			Bundle params = buildAnalyticsBundle();

			analytics.logEvent("subscription_success", params);
		} else {
			Bundle params = buildAnalyticsBundle();

			analytics.logEvent("subscription_fail", params);
		}
	}

	@Override
	public void onPurchaseSuccess(int code, String sku) {
	}

	@Override
	public void onDialogDismissed(int coinAmount) {
		Bundle params = buildAnalyticsBundle();
		params.putLong("purchased_coins", coinAmount);
		analytics.logEvent("coin_purchase_by_import", params);

		if (purchaseAfterBuy) {
			UserStats.spendCoins(AppSettings.importCoinCost);
			openCrossStitch(false);
		} else {
			save();
		}
	}

	private void onSaveClick(View sender) {
		// Saving needs a quantized grid; without one, from API 23 storage access is requested
		// instead.
		if (quantizedBitmap != null) {
			save();
		} else if (Build.VERSION.SDK_INT >= 23) {
			PermissionUtil.requestReadStoragePermission(this);
		}
	}

	public final void save() {
		Bundle params = buildAnalyticsBundle();
		params.putString("action", "import_clicked");
		analytics.logEvent("single_click_event", params);

		// Subscribers skip the price dialog and get a full import; everyone else gets ImportDialog
		// with this activity as its purchase listener.
		if (AppSettings.isSubscribed) {
			openCrossStitch(true);
		} else {
			ImportDialog saveDialog = new ImportDialog(this);
			saveDialog.setPrice(AppSettings.importCoinCost);
			saveDialog.setPurchaseListener(this);
			Dialog dialog = saveDialog.show();
			dialog.setOnDismissListener(di -> onSaveDialogDismissed(di));
			saveDialogOpen = true;
		}
	}

	public final void openCrossStitch(final boolean fullImport) {
		// The current bitmap is captured so that a later 516 message or slider change during the
		// save does not change what is written.
		final Bitmap quantizedBitmap = this.quantizedBitmap;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The file name is the current time in milliseconds, placed under pixels_bitmap in
				// the app's files directory.
				String path = getFilesDir().getAbsolutePath() + File.separator + "pixels_bitmap" + File.separator
						+ System.currentTimeMillis();

				FileUtils.saveBitmapToFile(quantizedBitmap, new File(path));

				WorkRepository workRepository = new WorkRepository();

				// Colors are counted again from the saved grid, so the stored count is the real
				// number of distinct colors after quantizing.
				Set<Integer> pixelSet = new HashSet<>();
				for (int x = 0; x < quantizedBitmap.getWidth(); x++) {
					for (int y = 0; y < quantizedBitmap.getHeight(); y++) {
						pixelSet.add(quantizedBitmap.getPixel(x, y));
					}
				}

				Design crossStitch = new Design();
				crossStitch.setColors(pixelSet.size());
				crossStitch.setWidth(quantizedBitmap.getWidth());
				crossStitch.setHeight(quantizedBitmap.getHeight());
				crossStitch.setTime(System.currentTimeMillis());
				// Type 2 when fullImport is true, which save() passes only while a subscription is
				// active; coin and free imports use 1.
				crossStitch.setEnable(fullImport ? 2 : 1);
				crossStitch.setShared(0);
				crossStitch.setFileBaseData("share_link");
				crossStitch.setPixelsBitmap(path);
				// The unique id also comes from the current time.
				crossStitch.setUniqueId(System.currentTimeMillis());

				// The row id from insertWork and the import flag are passed to
				// CrossStitchActivity.
				long id = workRepository.insertWork(crossStitch);
				Intent openStitchIntent = new Intent(getBaseContext(), CrossStitchActivity.class);
				openStitchIntent.putExtra("id", id);
				openStitchIntent.putExtra("import", true);

				startActivity(openStitchIntent);
				overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
			}
		}).start();
	}

	/**
	 * Both save dialog listeners only clear the static flag.
	 */
	public static void onSaveDialogDismissed(DialogInterface dialogInterface) {
		saveDialogOpen = false;
	}

	public static void onRestoredSaveDialogDismissed(DialogInterface dialogInterface) {
		saveDialogOpen = false;
	}

	@Override
	public void onSubscribe() {
		analytics.logEvent("subscribe_by_import_trigger", buildAnalyticsBundle());
		// The dialog is shown when the screen is in portrait and shouldShowDialogInPortrait is
		// true; in every other case shouldShowDialog decides, and false opens SubscribeActivity
		// instead.
		if (!portrait || !SubscriptionChecker.shouldShowDialogInPortrait(this)) {
			if (!SubscriptionChecker.shouldShowDialog(this)) {
				startActivity(new Intent(this, SubscribeActivity.class));
				overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
			} else {
				showSubscriptionDialog();
			}
		} else {
			showSubscriptionDialog();
		}
	}

	private void showSubscriptionDialog() {
		SubscriptionDialog dialog = new SubscriptionDialog(this);
		dialog.setListener(this);
		dialog.create();
	}

	@Override
	public void onMonthlyClick() {
		Bundle params = buildAnalyticsBundle();
		params.putString("subscription_type", "monthly_subscription");

		analytics.logEvent("subscription_start", params);

		// This activity is passed as the listener for the monthly plan's purchase flow, as it is
		// for the yearly plan below.
		BillingManager.getInstance().launchPurchaseFlow(this, BillingManager.SUBSCRIPTION_MONTHLY, this, false);
	}

	@Override
	public void onYearlyClick() {
		Bundle params = buildAnalyticsBundle();
		params.putString("subscription_type", "yearly_subscription");

		analytics.logEvent("subscription_start", params);

		BillingManager.getInstance().launchPurchaseFlow(this, BillingManager.SUBSCRIPTION_YEARLY, this, false);
	}

	/**
	 * Every analytics event here carries the free import count and the coin balance from this
	 * bundle.
	 */
	public final Bundle buildAnalyticsBundle() {
		Bundle params = new Bundle();
		params.putLong("free_import_count", UserStats.getImportNum());
		params.putLong("coins_count", UserStats.getCoins());
		return params;
	}

	public final int readExifOrientation(String fileName) {
		// Stays 0 when the EXIF data cannot be read; a readable file without the tag gives
		// ORIENTATION_UNDEFINED, which BitmapTinter.rotate receives as is.
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(fileName);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return orientation;
	}

	public final void importFromUri(Uri uri) {
		// The path is resolved on the calling thread and may be null; decoding runs on a new
		// thread, and a null path is also reported to Bugsnag along with the Uri.
		final String path = UriUtils.getPath(this, uri);
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadImageFromPath(path);
			}
		}).start();
		if (path == null) {
			Bugsnag.notify(new Throwable("NULL Path : " + uri));
		}
	}
}
