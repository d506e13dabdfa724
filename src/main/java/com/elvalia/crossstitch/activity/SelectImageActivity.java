/*
 * Turns a picked gallery image into a cross-stitch grid that the user tunes with two seek bars,
 * then saves it as a Design and opens it in CrossStitchActivity. A worker thread decodes the
 * picked file in loadSourceImage, sets the scale range and posts message 239. That message sets
 * the stitches bar and calls prepareImage, whose worker shrinks the source and posts 0x204; the
 * main thread then clamps the colors bar and quantizes into pixelBitmap. Subscribers save
 * directly; others get an import dialog whose coin, free and store choices end in saveAndOpen.
 * Editing state is kept in an ImportRetainFragment across recreation, and two static flags rebuild
 * a prompt that was open.
 */
package com.elvalia.crossstitch.activity;

import android.Manifest;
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
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalia.crossstitch.R;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.dialog.ImportDialog;
import com.elvalia.crossstitch.dialog.PurchaseCoinsDialog;
import com.elvalia.crossstitch.dialog.PurchaseCoinsGridDialog;
import com.elvalia.crossstitch.dialog.SubscriptionDialog;
import com.elvalia.crossstitch.fragment.ImportRetainFragment;
import com.elvalia.crossstitch.quantization.Quantizer;
import com.elvalia.crossstitch.repository.WorkRepository;
import com.elvalia.crossstitch.manager.BillingManager;
import com.elvalia.crossstitch.manager.PurchaseDialog;
import com.elvalia.crossstitch.util.AppSettings;
import com.elvalia.crossstitch.util.BitmapTinter;
import com.elvalia.crossstitch.util.FileUtils;
import com.elvalia.crossstitch.util.PermissionUtil;
import com.elvalia.crossstitch.util.PrefsUtil;
import com.elvalia.crossstitch.util.SubscriptionChecker;
import com.elvalia.crossstitch.util.UriUtils;
import com.elvalia.crossstitch.util.UserStats;
import com.elvalia.crossstitch.view.OnPurchaseListener;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as the listener for both seek bars, the subscription dialog, billing, the coin store's
 * dismissal and the import dialog's choices.
 */
public class SelectImageActivity extends BaseActivity
        implements SeekBar.OnSeekBarChangeListener, SubscriptionDialog.SubscriptionListener, BillingManager.PurchaseListener, PurchaseDialog.DismissListener, OnPurchaseListener {

    /**
     * Quantized grid that is shown in the image view and saved by saveAndOpen; it is the same size
     * as scaledBitmap and is filled by Quantizer.quantize.
     */
    private Bitmap pixelBitmap;
    private int colorCount;
    /**
     * Decoded, EXIF-rotated picture at sampled resolution; the rotate button replaces it.
     */
    private Bitmap sourceBitmap;
    /**
     * Source shrunk to one pixel per stitch; this is the input Quantizer reads.
     */
    private Bitmap scaledBitmap;
    /**
     * Source pixels per stitch; the grid size is the source size divided by this, truncated.
     */
    private float currentScale;
    /**
     * lastScale and lastColorCount snapshot the values when a drag starts, so onStopTrackingTouch
     * can tell which bar changed.
     */
    private float lastScale;
    private int lastColorCount;
    /**
     * Bounds for currentScale: minScale gives 160 stitches along the long side, maxScale gives 60.
     */
    private float minScale;
    private float maxScale;
    /**
     * True after the user chose to pay with coins but had fewer than 500; the store's dismissal
     * then charges the coins and saves instead of reopening the save prompt.
     */
    private boolean spendAfterPurchase = false;
    /**
     * Distinct colors in scaledBitmap, written by the prepareImage worker before it posts 0x204
     * and read when that message is handled.
     */
    private int uniqueColorCount;
    private PurchaseDialog purchaseHelper;

    ImportRetainFragment retainFragment;
    /**
     * Static so they outlive activity recreation; initData reads them to rebuild a dialog that was
     * open, and each dialog's dismiss listener clears its flag.
     */
    private static boolean savePromptShown;
    private static boolean purchasePromptShown;


    /**
     * Created with no Looper, so it runs on the thread that builds the activity, the main thread;
     * worker threads post their results here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 239: {
                    // Progress 4 with fromUser true makes onProgressChanged recompute currentScale
                    // and the stitch text. For example, a 1200-pixel long side gives minScale 7.5
                    // and maxScale 20, so currentScale = 20 - 12.5*4/10 = 15 and the grid is 80
                    // stitches long.
                    stitchesSeekBar.setProgress(4);
                    onProgressChanged(stitchesSeekBar, 4, true);
                    prepareImage();
                    break;
                }

                case 0x204: {
                    scaledBitmap = ((Bitmap[]) msg.obj)[0];
                    pixelBitmap = ((Bitmap[]) msg.obj)[1];
                    // may be negative when the image has fewer than 8 colors; the text then shows the real count
                    int limit = (uniqueColorCount - 8) < 24 ? (uniqueColorCount - 8) : 24;
                    // Colors range from 8 to 8 + max, so max caps the bar at 24 steps. With 50
                    // unique colors, limit = min(42, 24) = 24 and counts run 8..32; with 20 unique
                    // colors, limit = 12 and counts run 8..20.
                    int max = limit < 0 ? 0 : limit;

                    // Progress is read before setMax because setMax clamps the progress when the
                    // new max is smaller.
                    int progress = colorsSeekBar.getProgress();
                    colorsSeekBar.setMax(max);
                    // Keeps the user's choice when it still fits; progress equal to max falls to
                    // the else branch, which gives the same count unless limit is negative.
                    if (progress < max) {
                        colorsSeekBar.setProgress(progress);
                        colorsText.setText("" + (progress + 8));
                        colorCount = progress + 8;
                    } else {
                        colorsSeekBar.setProgress(max);
                        colorsText.setText("" + (limit + 8));
                        colorCount = limit + 8;
                    }

                    // Quantization always follows a new scaled bitmap, so a scale change also
                    // reapplies the current color count.
                    applyQuantization(colorCount);
                    break;
                }
            }
        }
    };

    /**
     * Clears spendAfterPurchase so the next dismissal goes back to the save prompt, then reopens the
     * coin store.
     */
    @Override
    public void onAddCoins() {
        spendAfterPurchase = false;
        // Only one PurchaseDialog stays registered: the old one is unregistered before it is
        // replaced.
        if (purchaseHelper != null) {
            purchaseHelper.unregister();
        }

        purchaseHelper = new PurchaseDialog(this);
        purchaseHelper.setListener(this);
        // Uses PurchaseCoinsDialog in portrait and PurchaseCoinsGridDialog otherwise; the dismiss
        // listener goes on the Dialog returned by create().
        Dialog dialog = portrait ? new PurchaseCoinsDialog(this, purchaseHelper).create() :
                new PurchaseCoinsGridDialog(this, purchaseHelper).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                purchasePromptShown = false;
            }
        });
        // Set after the dismiss listener is attached; a recreated activity reads it in
        // initData to reopen the store.
        purchasePromptShown = true;
    }

    @Override
    public void onFreeOption() {
        // Uses up one import from the counter, then saves with enable 1, the same as a coin
        // import.
        UserStats.decrementImports();
        saveAndOpen(false);
    }

    @Override
    public void onDialogDismissed(int dismissReason) {
        // Set only by onPayWithCoins when coins fell short and cleared by onAddCoins; when set,
        // closing the store charges 500 coins and saves, otherwise the save prompt comes back.
        if (spendAfterPurchase) {
            UserStats.spendCoins(500);
            saveAndOpen(false);
        } else {
            save();
        }
    }

    @Override
    public void onMonthlyClick() {
        BillingManager.getInstance().launchPurchaseFlow(this, BillingManager.SUBSCRIPTION_MONTHLY, this, false);
    }

    @Override
    public void onYearlyClick() {
        BillingManager.getInstance().launchPurchaseFlow(this, BillingManager.SUBSCRIPTION_YEARLY, this, false);
    }

    @Override
    public void onPurchaseError(int resId) {
        // Shows resId as the message with a single button; the button is tinted after show()
        // because getButton returns the button only once the dialog is shown.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(resId);
        alert.setPositiveButton(R.string.sure, null);
        AlertDialog dialog = alert.show();
        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(R.color.dialog_posi));
    }

    @Override
    public void onPurchaseSuccess(int what, String purchaseID) {
    }

    @Override
    public void onSubscribe() {
        // && binds tighter, so this is (portrait && shouldShowDialogInPortrait) || shouldShowDialog.
        if (portrait && SubscriptionChecker.shouldShowDialogInPortrait(this) || SubscriptionChecker.shouldShowDialog(this)) {
            SubscriptionDialog dialog = new SubscriptionDialog(this);
            dialog.setListener(this);
            dialog.show();
        } else {
            // Otherwise the full subscribe page opens with a slide-up transition.
            Intent intent = new Intent(this, SubscribeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
        }
    }

    @Override
    public void onSubscriptionChanged(boolean subscribed, String productId) {
        // Grants VIP only when a product id is present, subscribed is true and the app flag
        // already agrees; the grant is also stored under vip_user.
        if (productId != null && subscribed && AppSettings.isSubscribed) {
            PrefsUtil.putBoolean(this, "vip_user", true);
            AppSettings.isVip = true;
        }
    }

    /**
     * 绑定监听
     */
    @Override
    protected void initData() {
        // Both bars share onProgressChanged and the touch callbacks, which tell the bars apart by
        // identity.
        stitchesSeekBar.setOnSeekBarChangeListener(this);
        colorsSeekBar.setOnSeekBarChangeListener(this);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No grid exists until the first 0x204 message, so an early tap does nothing.
                if(pixelBitmap == null)
                    return;

                save();
            }
        });

        boolean freshStart = false;
        FragmentManager fm = getSupportFragmentManager();
        // Finding a fragment under this tag means the activity was recreated, so its state may be
        // restored.
        retainFragment = (ImportRetainFragment) fm.findFragmentByTag("import_retain_fragment");

        if (retainFragment == null) {
            retainFragment = new ImportRetainFragment();
            freshStart = true;
            fm.beginTransaction().add(retainFragment, "import_retain_fragment").commit();
        }

        // A new fragment, or one holding no source, means no image has loaded yet; the picker
        // opens and the rest is skipped.
        if (freshStart || retainFragment.getSourceBitmap() == null) {
            requestImagePick();
            return;
        }

        // Restores the fields that onDestroy stored, then redraws the text and grid without
        // rerunning prepareImage.
        sourceBitmap = retainFragment.getSourceBitmap();
        scaledBitmap = retainFragment.getScaledBitmap();
        minScale = retainFragment.getMinScale();
        maxScale = retainFragment.getMaxScale();
        currentScale = retainFragment.getCurrentScale();
        colorCount = retainFragment.getColorCount();
        lastScale = retainFragment.getLastScale();
        lastColorCount = retainFragment.getLastColorCount();
        pixelBitmap = retainFragment.getPixelBitmap();
        spendAfterPurchase = retainFragment.isSpendAfterPurchase();
        int height = (int) (sourceBitmap.getHeight() / currentScale);
        stitchesText.setText((int) (sourceBitmap.getWidth() / currentScale) + " x " + height);
        colorsText.setText(String.valueOf(colorCount));

        Drawable replicaDrawable = new BitmapDrawable(getResources(), pixelBitmap);
        // With filtering off, each stitch pixel stays a hard-edged block when the view enlarges
        // it.
        replicaDrawable.setFilterBitmap(false);
        imageView.setImageDrawable(replicaDrawable);

        // Rebuilds a save prompt that was open before recreation; the flag stays set until that
        // dialog is dismissed.
        if (savePromptShown) {
            ImportDialog dialog = new ImportDialog(this);
            dialog.setPrice(500);
            dialog.setPurchaseListener(this);
            dialog.create().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    savePromptShown = false;
                }
            });
        }

        // Likewise rebuilds the coin store, replacing any PurchaseDialog that is still registered.
        if (purchasePromptShown) {
            if (purchaseHelper != null) {
                purchaseHelper.unregister();
            }

            purchaseHelper = new PurchaseDialog(this);
            purchaseHelper.setListener(this);
            Dialog dialog = portrait ? new PurchaseCoinsDialog(this, purchaseHelper).create() :
                    new PurchaseCoinsGridDialog(this, purchaseHelper).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    purchasePromptShown = false;
                }
            });
        }
    }

    /**
     * 布局文件id
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_menu;
    }

    /**
     * 初始化View
     */
    @Override
    protected void initViews() {

        stitchesSeekBar = (AppCompatSeekBar) findViewById(R.id.seek_bar_stitches);
        colorsSeekBar = (AppCompatSeekBar) findViewById(R.id.seek_bar_colors);
        stitchesText = (TextView) findViewById(R.id.text_stitches);
        colorsText = (TextView) findViewById(R.id.text_colors);
        imageView = (ImageView) findViewById(R.id.img);

        findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotates by 90 degrees about the centre; createBitmap with this matrix returns a
                // bitmap with width and height swapped.
                Matrix m = new Matrix();
                m.setRotate(90, sourceBitmap.getWidth() / 2f, sourceBitmap.getHeight() / 2f);
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), m, true);
                float ratio = (float) sourceBitmap.getWidth() / (float) sourceBitmap.getHeight();
                // Rotation keeps the long side, so the range keeps its value but is recomputed
                // from the new size; message 239 then resets the bars and rebuilds the grid.
                minScale = ((ratio < 1.f ? sourceBitmap.getHeight() : sourceBitmap.getWidth()) / 160f);
                maxScale = ((ratio < 1.f ? sourceBitmap.getHeight() : sourceBitmap.getWidth()) / 60f);
                handler.sendEmptyMessage(239);
            }
        });
    }

    private void save() {
        // Subscribers save directly with enable 2; others get the import dialog priced at 500,
        // whose choices return to this activity as its purchase listener.
        if (AppSettings.isSubscribed) {
            saveAndOpen(true);
        } else {
            ImportDialog dialog = new ImportDialog(this);
            dialog.setPrice(500);
            dialog.setPurchaseListener(this);
            dialog.create().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    savePromptShown = false;
                }
            });
            // Set once the dialog is built, so initData can rebuild it if the activity is
            // recreated meanwhile.
            savePromptShown = true;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the exit uses these animations instead of the default
        // ones.
        overridePendingTransition(R.anim.main_activity_in_enter, R.anim.main_activity_in_exit);

    }

    @Override
    protected void setupToolbarTitle() {
        toolbar.setTitle(R.string.edit);
    }

    @Override
    public boolean hasToolbar() {
        return true;
    }

    /**
     * Heavy work runs on a worker thread. The bitmaps built here reach their fields on the main
     * thread with 0x204.
     */
    private void prepareImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Grid size is the source size divided by currentScale, truncated; a 1200 x 900
                // source at scale 15 gives 80 x 60.
                int width = (int) (sourceBitmap.getWidth() / currentScale);
                int height = (int) (sourceBitmap.getHeight() / currentScale);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Drawing the whole source into the smaller rectangle resamples it to one pixel
                // per stitch.
                canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()),
                        new Rect(0, 0, width, height), null);
                // The new bitmaps go to the fields on the main thread with 0x204, so the main
                // thread never reads a bitmap while it is being replaced.
                Bitmap scaled = BitmapTinter.opaqueCopy(bitmap);

                // Blank target of the same size, which Quantizer fills later on the main thread.
                Bitmap pixels = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                // Every pixel's ARGB value of the opaque copy is counted; the count caps the
                // colors bar.
                Set<Integer> uniqueColors = new HashSet<>();
                for (int x = 0; x < scaled.getWidth(); x++) {
                    for (int y = 0; y < scaled.getHeight(); y++) {
                        uniqueColors.add(scaled.getPixel(x, y));
                    }
                }

                uniqueColorCount = uniqueColors.size();
                handler.obtainMessage(0x204, new Bitmap[] {scaled, pixels}).sendToTarget();
                bitmap.recycle();
            }
        }).start();
    }

    private void applyQuantization(int colorCount) {
        // Reads scaledBitmap and writes pixelBitmap, then wraps the result in a new drawable so
        // the view shows it.
        Quantizer.quantize(scaledBitmap, pixelBitmap, colorCount);
        Drawable replicaDrawable = new BitmapDrawable(getResources(), pixelBitmap);
        replicaDrawable.setFilterBitmap(false);
        imageView.setImageDrawable(replicaDrawable);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags change state; setProgress calls arrive with fromUser false and are ignored,
        // which is why message 239 calls this method directly with true.
        if (fromUser) {
            if (seekBar == stitchesSeekBar) {
                // Progress 0 gives maxScale and progress 10 gives minScale, so higher progress
                // means more stitches.
                currentScale = maxScale - ((maxScale - minScale) * progress) / 10;
                // sourceBitmap is null until an image has loaded.
                if (sourceBitmap != null) {
                    int height = (int) (sourceBitmap.getHeight() / currentScale);
                    stitchesText.setText((int) (sourceBitmap.getWidth() / currentScale) + " x " + height);
                }
            } else {
                // Colors start at 8, so progress 0 means 8 colors.
                colorCount = progress + 8;
                colorsText.setText(String.valueOf(colorCount));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        lastScale = currentScale;
        lastColorCount = colorCount;
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A scale change rebuilds the grid, which also quantizes with the current color count, so
        // the color check matters only when the scale stayed the same.
        if (currentScale != lastScale) {
            prepareImage();
        } else if (lastColorCount != colorCount) {
            applyQuantization(colorCount);
        }
    }

    /**
     * Bound in initViews.
     */
    private AppCompatSeekBar stitchesSeekBar;
    private AppCompatSeekBar colorsSeekBar;
    private TextView stitchesText;
    private TextView colorsText;
    private ImageView imageView;

    /**
     * Writes the grid to a timestamped file and stores a Design with colors set to its color count,
     * width and height to its size, and enable set to 2 for a full import, otherwise
     * 1.
     */
    private void saveAndOpen(boolean fullImport) {
        // Captured now so the worker saves the grid shown at tap time, even if a later 0x204
        // replaces the field.
        final Bitmap pixelBitmap = this.pixelBitmap;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Files go under pixels_bitmap, which SplashActivity creates on first launch, and
                // are named by the current millisecond.
                String bitmapPath = getFilesDir().getAbsolutePath() + File.separator
                        + "pixels_bitmap" + File.separator + System.currentTimeMillis();
                FileUtils.saveBitmapToFile(pixelBitmap, new File(bitmapPath));
                WorkRepository workRepository = new WorkRepository();
                // Stores the actual number of distinct colors in the saved grid, not colorCount.
                Set<Integer> uniqueColors = new HashSet<>();
                for (int x = 0; x < pixelBitmap.getWidth(); x++) {
                    for (int y = 0; y < pixelBitmap.getHeight(); y++) {
                        uniqueColors.add(pixelBitmap.getPixel(x, y));
                    }
                }

                Design design = new Design();
                design.setColors(uniqueColors.size());
                design.setWidth(pixelBitmap.getWidth());
                design.setHeight(pixelBitmap.getHeight());
                design.setUniqueId(System.currentTimeMillis());
                design.setEnable(fullImport ? 2 : 1);
                design.setShared(0);
                design.setFileBaseData("share_link");
                design.setPixelsBitmap(bitmapPath);
                design.setTime(System.currentTimeMillis());
                // The new row's id goes in the intent so CrossStitchActivity can load it; the
                // import extra is set to true.
                long id = workRepository.insertWork(design);

                Intent intent = new Intent(getBaseContext(), CrossStitchActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("import", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_in_bg);
            }
        }).start();
    }

    private void loadSourceImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float ratio = (float) options.outWidth / (float) options.outHeight;
        int sampleRate = 1;
        // Doubles the sample size until the long side divided by 160, then by the sample size, is
        // at most 2, using integer steps. For a 4000-pixel long side this gives 25, 12, 6, 3, then
        // 1 at size 16, so the image decodes at 250 pixels.
        while ((ratio < 1.f ? options.outHeight : options.outWidth) / 160 / sampleRate > 2) {
            sampleRate *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleRate;
        sourceBitmap = BitmapFactory.decodeFile(path, options);

        // A file that fails to decode reopens the picker.
        if (sourceBitmap == null) {
            requestImagePick();
            return;
        }

        // The EXIF orientation is applied before the scale range is computed, so the range follows
        // the shape as displayed.
        int orientation = readExifOrientation(path);
        sourceBitmap = BitmapTinter.rotate(sourceBitmap, orientation);
        ratio = (float) sourceBitmap.getWidth() / (float) sourceBitmap.getHeight();

        // The scale range comes from the long side: 1200 pixels gives 7.5 to 20 pixels per stitch,
        // which is 160 to 60 stitches.
        minScale = ((ratio < 1.f ? sourceBitmap.getHeight() : sourceBitmap.getWidth()) / 160f);
        maxScale = ((ratio < 1.f ? sourceBitmap.getHeight() : sourceBitmap.getWidth()) / 60f);
        handler.sendEmptyMessage(239);
    }

    private int readExifOrientation(String imageFilePath) {
        // Stays 0 when the file can't be read or has no orientation tag.
        int orientation = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imageFilePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return orientation;
    }

    @Override
    public void onBackPressed() {
        // Back reopens the picker instead of closing; cancelling the picker then finishes the
        // activity.
        requestImagePick();
    }

    public void requestImagePick() {
        // The picker opens only when the read-permission check returns true.
        if (PermissionUtil.requestReadStoragePermission(this)) {
            startGalleryPicker(229);
        }
    }

    @Override
    public void onPayWithCoins() {
        // With fewer than 500 coins, this opens the store and sets spendAfterPurchase so the
        // store's dismissal completes the import.
        if (UserStats.getCoins() < 500) {
            spendAfterPurchase = true;
            if (purchaseHelper != null) {
                purchaseHelper.unregister();
            }

            purchaseHelper = new PurchaseDialog(this);
            purchaseHelper.setListener(this);
            Dialog dialog = portrait ? new PurchaseCoinsDialog(this, purchaseHelper).create() :
                    new PurchaseCoinsGridDialog(this, purchaseHelper).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    purchasePromptShown = false;
                }
            });
            purchasePromptShown = true;
        } else {
            // With enough coins, this charges 500 and saves with enable 1.
            UserStats.spendCoins(500);
            saveAndOpen(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 229: // the picker's own request
            case 261: {
                // A grant opens the picker; a denial shows a toast and closes the screen, because
                // it cannot work without an image.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGalleryPicker(229);
                } else {
                    Toast.makeText(this, R.string.permission_storage, Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(R.anim.main_activity_in_enter, R.anim.main_activity_in_exit);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void startGalleryPicker(int requestCode) {
        // Before Android M no runtime request is needed; otherwise the picker starts only when
        // requestPermission returns true, and requestCode is passed so a grant reaches
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                PermissionUtil.requestPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        requestCode)) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            try {
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
            } catch (ActivityNotFoundException x) {
                Toast.makeText(getBaseContext(), getString(R.string.save_image_lib_no_gallery), Toast
                        .LENGTH_SHORT).show();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Stores the editing state in the retained fragment, so a recreated activity restores it
        // in initData instead of asking for a new image.
        retainFragment.saveState(sourceBitmap, scaledBitmap, minScale, maxScale, currentScale,
                colorCount, lastScale, lastColorCount, spendAfterPurchase, pixelBitmap);
        if (purchaseHelper != null) {
            purchaseHelper.unregister();
        }
        BillingManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 229: {
                // A result without data finishes without the custom animation; a cancelled pick
                // finishes with it.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // UriUtils turns the content Uri into a file path; decoding runs on a
                        // worker thread, and loadSourceImage posts 239 to continue on the main
                        // thread.
                        final String path = UriUtils.getPath(this, data.getData());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadSourceImage(path);
                            }
                        }).start();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                    overridePendingTransition(R.anim.main_activity_in_enter, R.anim.main_activity_in_exit);
                }
                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
