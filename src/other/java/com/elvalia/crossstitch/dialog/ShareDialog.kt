/*
 * Sets up a share dialog for one saved work: construction inflates the layout, loads the work and
 * its gallery picture, and sizes the preview to fit the screen. When the work has a record and a
 * cross-stitch id, a handler message sent after a delay starts the publish animation. A failed
 * animation can be retried by deleting the work through the same handler. If no gallery picture
 * exists yet, a broadcast receiver waits for the gallery update action and then fills in the
 * preview. Copying the link animates the link row out and the share row in, and the share buttons
 * save the picture to the cache and pass it to a share intent.
 */
package com.elvalia.crossstitch.dialog

import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.elvalia.crossstitch.R
import com.elvalia.crossstitch.dao.model.Work
import com.elvalia.crossstitch.helper.CornerBackgroundDrawable
import com.elvalia.crossstitch.service.CrossStitchRepository
import com.elvalia.crossstitch.service.GalleryService
import com.elvalia.crossstitch.service.WorkRepository
import com.elvalia.crossstitch.util.BitmapUtils
import com.elvalia.crossstitch.view.PublishAnimatorBgView
import com.elvalia.crossstitch.view.PublishAnimatorView
import com.elvalia.photogameutil.core.BitmapSaver
import com.elvalia.photogameutil.core.ShareHelper
import java.io.File

/**
 * A crossStitchId of 0 makes the work be looked up by workId instead; workId alone keys the
 * gallery lookup and the shared marks.
 */
class ShareDialog(
        private val activity: Activity,
        private val workId: Long,
        private val crossStitchId: Long
) : AlertDialog.Builder(activity), View.OnClickListener {

    private var dialog: AlertDialog? = null
    private var image: ImageView? = null
    private var animatorView: PublishAnimatorView? = null
    private var animatorBgView: PublishAnimatorBgView? = null

    private var shareView: View? = null
    private var linkLinear: View? = null
    private var shareLinear: View? = null
    private var loadingView: View? = null
    private var copyLinkView: View? = null
    private var shareOp: View? = null

    private var work: Work? = null
    private var loading: Boolean = false
    /**
     * Set to 139 when the work has no record, or to 642 when the animation is scheduled; only the
     * value 139 makes the preview image show straight away.
     */
    private var statusCode = 0
    /**
     * Taken first from the pixel image, then replaced by the gallery picture's size when that
     * decodes; resizeImage leaves the layout alone while either is 0.
     */
    private var imageWidth = 0
    private var imageHeight = 0
    private var bitmap: Bitmap? = null
    private var receiver: BroadcastReceiver? = null
    private var shared = false
    /**
     * Ensures the swap from link row to share row happens once per run of animateLinkOut, which
     * resets it at the start.
     */
    private var animating = false

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so delayed
     * steps such as the animation start run back on that thread.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Start the publish animation
                36 -> animatorView?.startAnimator()

                // Work removed, restart the animation
                649 -> {
                    loadingView?.visibility = View.GONE
                    copyLinkView?.isEnabled = true
                    loading = false
                    animatorView?.startAnimator()
                }

                // Animation failed, offer a reload
                278 -> {
                    loadingView?.visibility = View.GONE
                    loading = false
                    val alertDialogBuilder = AlertDialog.Builder(activity)
                    alertDialogBuilder.setMessage(R.string.animation_failed)
                    alertDialogBuilder.setPositiveButton(R.string.reload) { _, _ ->
                        loading = true
                        loadingView?.visibility = View.VISIBLE
                        removeWork()
                    }
                    alertDialogBuilder.setNegativeButton(R.string.cancel, null)
                    alertDialogBuilder.h {
                        if (!loading) {
                            copyLinkView?.isEnabled = true
                            statusCode = 139
                            image?.visibility = View.VISIBLE
                        }
                    }
                    val alertDialog = alertDialogBuilder.show()
                    alertDialog.setCanceledOnTouchOutside(false)
                }

                // Remove the work
                247 -> removeWork()
            }
        }
    }

    /**
     * The animated value runs from 0 to 2. Below 1 the link row slides down by i*v and fades out;
     * from 1 on the share row rises from offset i back to 0 and fades in. With i = 200, v = 0.5
     * puts the link row at 100 px with alpha 0.5, and v = 1.5 puts the share row at 100 px with
     * alpha 0.5.
     */
    private fun updateLinkAnimation(i: Int, valueAnimator: ValueAnimator) {
        val v = valueAnimator.animatedValue as Float
        if (v < 1f) {
            linkLinear!!.translationY = i * v
            linkLinear!!.alpha = 1 - v
        } else {
            if (!animating) {
                animating = true
                linkLinear!!.visibility = View.INVISIBLE
                shareLinear!!.alpha = 0f
                shareLinear!!.visibility = View.VISIBLE
            }
            shareLinear!!.translationY = i * (2 - v)
            shareLinear!!.alpha = v - 1
        }
    }

    private fun animateLinkOut() {
        animating = false
        // i is the gap between the link row's bottom and its parent's bottom, so the rows slide
        // exactly to the parent's lower edge.
        val i = (linkLinear!!.parent as View).height - linkLinear!!.bottom
        val valueAnimator = ValueAnimator.ofFloat(0f, 2f)
        valueAnimator.addUpdateListener { v -> updateLinkAnimation(i, v) }
        valueAnimator.interpolator = AccelerateDecelerateInterpolator()
        valueAnimator.duration = 400
        valueAnimator.start()
    }

    init {
        initView()
    }

    private fun initView() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null)
        val drawable = CornerBackgroundDrawable(BitmapUtils.getBitmap(context, R.drawable.background_pattern), 35f)
        view.findViewById<View>(R.id.rate_background).background = drawable

        image = view.findViewById(R.id.img)
        linkLinear = view.findViewById(R.id.link_linear)
        shareLinear = view.findViewById(R.id.share_linear)
        shareView = view.findViewById(R.id.share_view)
        animatorView = view.findViewById(R.id.animator_view)
        animatorBgView = view.findViewById(R.id.animator_bg)
        loadingView = view.findViewById(R.id.loading)
        copyLinkView = view.findViewById(R.id.copy_link)
        shareOp = view.findViewById(R.id.share_op)

        copyLinkView?.setOnClickListener(this)
        view.findViewById<View>(R.id.close).setOnClickListener(this)
        view.findViewById<View>(R.id.shareFb).setOnClickListener(this)
        view.findViewById<View>(R.id.shareIns).setOnClickListener(this)
        view.findViewById<View>(R.id.shareTwi).setOnClickListener(this)
        view.findViewById<View>(R.id.shareMore).setOnClickListener(this)

        loadWorkData()

        setView(view)
    }

    /**
     * Deletes the current work, then posts 649, which hides the loading view, re-enables copy link
     * and restarts the animation.
     */
    private fun removeWork() {
        WorkRepository().deleteWork(work)
        handler.sendEmptyMessage(649)
    }

    /**
     * Order matters here: statusCode is set before the gallery branch reads it, and the image
     * sizes are filled in before resizeImage uses them.
     */
    private fun loadWorkData() {
        val workRepository = WorkRepository()
        work = if (crossStitchId == 0L) {
            workRepository.findWork(workId)
        } else {
            workRepository.findWorkByCrossStitchId(crossStitchId)
        }
        loading = false
        if (work?.record == null) {
            statusCode = 139
        } else {
            if (work?.crossStitchId != null) {
                statusCode = 642
                // The order list from the cross-stitch record is handed to the animator before the
                // start message arrives 1000 ms later.
                val response = CrossStitchRepository().getById(work!!.crossStitchId.toLong())
                if (response != null) {
                    animatorView?.setOrderList(response.orderList)
                }
                handler.sendEmptyMessageDelayed(36, 1000)
            }
        }

        val galleryItem = GalleryService().getByWorkId(workId)
        // Kept hidden here; the code below shows it only when statusCode is 139.
        image?.visibility = View.INVISIBLE

        // The pixel image feeds both animator views and serves as a first preview, and its size
        // stays in use when no gallery picture decodes.
        val animatorBgBitmap = BitmapFactory.decodeFile(work?.pixelImagePath)
        if (animatorBgBitmap != null) {
            animatorBgView?.setPixelBitmap(animatorBgBitmap)
            animatorView?.setPixelBitmap(animatorBgBitmap)

            imageWidth = animatorBgBitmap.width
            imageHeight = animatorBgBitmap.height
            image?.setImageBitmap(animatorBgBitmap)
        }

        if (galleryItem != null) {
            // After an OutOfMemoryError, the decode is retried once after requesting garbage
            // collection; a second error is not caught.
            try {
                bitmap = BitmapFactory.decodeFile(galleryItem.imagePath)
            } catch (error: OutOfMemoryError) {
                System.gc()
                bitmap = BitmapFactory.decodeFile(galleryItem.imagePath)
            }

            // Ends here when the gallery file does not decode, so the pixel image remains as the
            // preview.
            if (bitmap == null) {
                return
            }
            imageWidth = bitmap!!.width
            imageHeight = bitmap!!.height
            // The sizes are read before transformBitmap, so the layout follows the proportions of
            // the picture as decoded.
            bitmap = BitmapUtils.transformBitmap(bitmap)
            image?.setImageBitmap(bitmap)
            // Nothing animates without a record, so the picture shows at once.
            if (statusCode == 139) {
                image?.visibility = View.VISIBLE
            }
        } else {
            // The receiver looks the gallery item up again on each broadcast and unregisters
            // itself only once an item exists, so earlier broadcasts leave it waiting.
            loadingView?.visibility = View.VISIBLE
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val galleryItem = GalleryService().getByWorkId(workId)
                    if (galleryItem != null) {
                        bitmap = BitmapFactory.decodeFile(galleryItem.imagePath)
                        bitmap = BitmapUtils.transformBitmap(bitmap)
                        image?.setImageBitmap(bitmap)
                        if (statusCode == 139) {
                            image?.visibility = View.VISIBLE
                        }
                        activity.unregisterReceiver(receiver)
                        receiver = null
                    }
                }
            }

            val filter = IntentFilter()
            filter.addAction(activity.getString(R.string.action_gallery_update))
            activity.registerReceiver(receiver, filter)
        }

        resizeImage()
    }

    /**
     * Fits the picture inside a box that is the screen width minus 100 wide and half the screen
     * height tall, keeping the aspect ratio with integer division. On a 1080x1920 screen the box
     * is 980x960: a 400x300 picture gives height1 = 735 < 960, so 980x735; a 300x600 picture gives
     * height1 = 1960, so 480x960.
     */
    private fun resizeImage() {
        val width: Int
        val height: Int
        val point = Point()
        activity.windowManager.defaultDisplay.getSize(point)
        val imageMaxHeight = point.y / 2
        val imageMaxWidth = point.x - 100
        val params = shareView?.layoutParams as ViewGroup.MarginLayoutParams?
        // Without a picture yet there is no size to fit, and the layout size stays.
        if (params != null && imageWidth > 0 && imageHeight > 0) {
            val height1 = imageMaxWidth * imageHeight / imageWidth
            if (imageMaxHeight > height1) {
                width = imageMaxWidth
                height = height1
            } else {
                width = imageWidth * imageMaxHeight / imageHeight
                height = imageMaxHeight
            }
            params.width = width
            params.height = height
            params.topMargin = 50
        }
    }

    /**
     * Creates the dialog first so its window can be dimmed at 0.9 and given a transparent
     * background before it shows; assigning flags keeps only FLAG_DIM_BEHIND. The stored dialog is
     * what the close button dismisses.
     */
    override fun show(): AlertDialog {
        dialog = super.create()
        dialog!!.window?.let {
            val params = it.attributes
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            params.dimAmount = 0.9f
            it.attributes = params
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog?.show()
        return dialog!!
    }

    override fun onClick(v: View?) {
        // The same text is used for the clipboard and as the share message.
        val text = activity.getString(R.string.app_tag) + " " +
                activity.getString(R.string.share_text) + "\n"

        when (v?.id) {
            null -> { }

            R.id.close -> {
                if (dialog != null && dialog!!.isShowing) {
                    dialog!!.dismiss()
                }
            }

            R.id.copy_link -> {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
                Toast.makeText(activity, R.string.copy_successfully, Toast.LENGTH_SHORT).show()

                animateLinkOut()
            }

            // Only a single missing folder level is created by mkdir; the clicked view id is
            // passed on to ShareHelper along with the saved file path.
            R.id.shareFb, R.id.shareIns, R.id.shareTwi, R.id.shareMore -> {

                // Set up output target file
                val outputDir = File(activity.cacheDir, activity.getString(R.string.cache_folder_name))
                if (!outputDir.exists()) {
                    outputDir.mkdir()
                }
                val targetFile  = File(outputDir, activity.getString(R.string.shared_file_name))

                // Save bitmap
                BitmapSaver.save(bitmap, targetFile)

                // Fire share intent
                val hasShare = ShareHelper.share(v!!.id, activity, targetFile.absolutePath, text)

                // The work is marked as shared in both stores, and the flag is set, only when
                // ShareHelper reports that a share happened.
                if (hasShare) {
                    WorkRepository().markShared(workId)
                    GalleryService().markShared(workId)
                    shared = true
                }
            }
        }
    }

}
