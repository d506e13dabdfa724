/*
 * Draws text in a bundled font as several layered passes on one canvas: the plain text, one pass
 * per outer shadow, an optional stroke outline, and inner shadows built on an offscreen bitmap.
 * The effects come from XML attributes read in each constructor, or from addShadow and
 * addBlurShadow. During onDraw the view keeps swapping text colour, shadow layer and compound
 * drawables. It therefore caches the paddings and sets a flag that swallows invalidate and layout
 * requests until the draw ends. Every override keyed on that flag depends on savePaddings running
 * before the first of those changes.
 */
package com.elvalia.crossstitch.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import com.elvalia.crossstitch.R

import java.util.ArrayList

open class MagicTextView : AppCompatTextView {

    // Shadows
    private lateinit var shadows: ArrayList<Shadow>
    /**
     * Inner shadows. Each one costs two text passes onto the offscreen bitmap on every draw.
     */
    private lateinit var blurShadows: ArrayList<Shadow>

    /**
     * Offscreen target for inner shadows. It is reallocated at the view's current size on every
     * draw that has any inner shadow.
     */
    private lateinit var shadowCanvas: Canvas
    private lateinit var shadowBitmap: Bitmap

    // Stroke
    private var strokeWidth: Float = 0.toFloat()
    /**
     * Null means there is no stroke pass. It is set by the strokeColor attribute or by
     * setStrokeColor.
     */
    private var strokeColor: Int? = null
    private var strokeMiter: Float = 0.toFloat()
    private var strokeJoin: Paint.Join = Paint.Join.MITER

    /**
     * Set by savePaddings and cleared at the end of onDraw. While set, invalidate, postInvalidate
     * and requestLayout do nothing, and compound paddings come from the cache.
     */
    private var inDraw: Boolean = false // Dirty flag


    // Cached paddings
    private lateinit var paddings: IntArray

    /**
     * Destination-out: wherever the source is drawn, colour already on the bitmap is erased, in
     * proportion to the source alpha.
     */
    private var dstOutMode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)

    /**
     * Must run from every constructor because it creates both shadow lists. With null attributes
     * the lists stay empty, no stroke is set and the typeface is not replaced.
     */
    private fun readAttributes(attributes: AttributeSet?) {
        shadows = ArrayList()
        blurShadows = ArrayList()

        if (attributes != null) {
            // A colour given for the inner shadow, the outer shadow or the stroke turns that effect on.
            val style = context.obtainStyledAttributes(attributes, R.styleable.MagicTextView)

            //基本属性
            //字体
            typeface = ResourcesCompat.getFont(context, R.font.luckiestguy_regular)

            //阴影
            if (style.hasValue(R.styleable.MagicTextView_innerShadowColor)) {
                val innerShadowRadius = style.getDimensionPixelSize(R.styleable.MagicTextView_innerShadowRadius, 0).toFloat()
                val innerShadowX = style.getDimensionPixelOffset(R.styleable.MagicTextView_innerShadowDx, 0).toFloat()
                val innerShadowY = style.getDimensionPixelOffset(R.styleable.MagicTextView_innerShadowDy, 0).toFloat()
                // -0x1000000 is 0xFF000000, opaque black, used when the colour can't be read.
                val innerShadowColor = style.getColor(R.styleable.MagicTextView_innerShadowColor, -0x1000000)

                addBlurShadow(innerShadowRadius, innerShadowX, innerShadowY, innerShadowColor)
            }

            if (style.hasValue(R.styleable.MagicTextView_outerShadowColor)) {
                val outShadowRadius = style.getDimensionPixelSize(R.styleable.MagicTextView_outerShadowRadius, 0).toFloat()
                val outShadowX = style.getDimensionPixelOffset(R.styleable.MagicTextView_outerShadowDx, 0).toFloat()
                val outShadowY = style.getDimensionPixelOffset(R.styleable.MagicTextView_outerShadowDy, 0).toFloat()
                val outShadowColor = style.getColor(R.styleable.MagicTextView_outerShadowColor, -0x1000000)

                addShadow(outShadowRadius, outShadowX, outShadowY, outShadowColor)
            }

            //描线
            if (style.hasValue(R.styleable.MagicTextView_strokeColor)) {
                val strokeColor = style.getColor(R.styleable.MagicTextView_strokeColor, -0x1000000)
                val strokeJoin = style.getInt(R.styleable.MagicTextView_strokeJoin, 0)

                var strokeJoinStroke: Paint.Join? = null
                // Maps the attribute to a join: 0 is miter, 1 is bevel and 2 is round. Any other
                // value leaves null, which falls back to miter below.
                when (strokeJoin) {
                    0 -> strokeJoinStroke = Paint.Join.MITER
                    1 -> strokeJoinStroke = Paint.Join.BEVEL
                    2 -> strokeJoinStroke = Paint.Join.ROUND
                }

                // The stroke width is fixed at 1.2 px. Only the colour, the join and the miter
                // (default 10 px) come from XML.
                setStroke(1.2f, strokeColor, strokeJoinStroke
                    ?: Paint.Join.MITER, style.getDimensionPixelSize(R.styleable.MagicTextView_strokeMiter, 10).toFloat())
            }

            style.recycle()
        }
    }


    constructor(context: Context) : super(context) {
        readAttributes(null)
    }

    private fun setStroke(width: Float, color: Int, join: Paint.Join, miter: Float) {
        strokeWidth = width
        strokeColor = color
        strokeJoin = join
        strokeMiter = miter
    }

    /**
     * This turns on the stroke pass even when no stroke attribute was given. In that case
     * strokeWidth is still 0, which Paint draws as a one-pixel hairline.
     */
    fun setStrokeColor(color: Int) {
        strokeColor = color
        invalidate()
    }

    private fun lockDraw() {
        inDraw = true
    }

    private fun unlockDraw() {
        inDraw = false
    }

    /**
     * setTextColor, setShadowLayer and the drawable swaps inside onDraw all end up here. Dropping
     * those calls keeps one draw from scheduling the next.
     */
    override fun invalidate() {
        if (!inDraw) {
            super.invalidate()
        }
    }

    override fun postInvalidate() {
        if (!inDraw) {
            super.postInvalidate()
        }
    }

    /**
     * Removing and restoring the compound drawables during a draw would otherwise request a new
     * layout.
     */
    override fun requestLayout() {
        if (!inDraw) {
            super.requestLayout()
        }
    }

    override fun postInvalidate(left: Int, top: Int, right: Int, bottom: Int) {
        if (!inDraw) {
            super.postInvalidate(left, top, right, bottom)
        }
    }

    // region Padding logic
    override fun getCompoundPaddingLeft(): Int {
        // While drawing, this returns the padding measured before the drawables were removed. That
        // way every pass places the text at the same spot as the first pass.
        return if (!inDraw) super.getCompoundPaddingLeft() else paddings[0]
    }

    override fun getCompoundPaddingRight(): Int {
        return if (!inDraw) super.getCompoundPaddingRight() else paddings[1]
    }

    override fun getCompoundPaddingTop(): Int {
        return if (!inDraw) super.getCompoundPaddingTop() else paddings[2]
    }

    override fun getCompoundPaddingBottom(): Int {
        return if (!inDraw) super.getCompoundPaddingBottom() else paddings[3]
    }

    /**
     * Must run after the first super.onDraw and before any drawable is removed. It also sets the
     * lock, which onDraw clears at its end.
     */
    fun savePaddings() {
        // Store paddings
        paddings = intArrayOf(compoundPaddingLeft, compoundPaddingRight, compoundPaddingTop, compoundPaddingBottom)

        lockDraw() // Padding ready, lock the requestLayout alarm :)
    }
    // endregion

    fun createShadowCanvas() {
        shadowCanvas = Canvas()
        // A new ARGB_8888 bitmap the size of the view is made on each call, so a resize between
        // draws is picked up.
        shadowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        shadowCanvas.setBitmap(shadowBitmap)
    }


    override fun onDraw(canvas: Canvas) {
        // This pass also paints the plain, unshadowed text and any compound drawables, which the
        // later passes draw over.
        super.onDraw(canvas) // DUMMY DRAW to cache padding values and do the hidden properties magic
        savePaddings()

        //local restore
        val background = background
        val back = compoundDrawables
        val tc = currentTextColor

        // The drawables are removed so the extra passes don't draw them again. They are put back
        // at the end.
        setCompoundDrawables(null, null, null, null)

        //outer shadow 外阴影
        if (shadows != null) {
            for (shadow in shadows) {
                // Each outer shadow repeats the whole text draw with only that shadow layer set,
                // so two shadows mean two more full passes.
                setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color)
                super.onDraw(canvas)
            }
        }

        // Clears the last shadow layer so the stroke and inner-shadow passes draw without it.
        setShadowLayer(0f, 0f, 0f, 0)

        setTextColor(tc)

        //描边
        if (strokeColor != null) {
            val textPaint = paint
            // Outline pass: the same glyphs are stroked in strokeColor over the filled text.
            // Afterwards the paint goes back to FILL so later passes fill normally.
            textPaint.style = Paint.Style.STROKE
            textPaint.strokeJoin = strokeJoin
            textPaint.strokeMiter = strokeMiter
            setTextColor(strokeColor!!)
            textPaint.strokeWidth = strokeWidth
            super.onDraw(canvas)
            textPaint.style = Paint.Style.FILL
            setTextColor(tc)
        }

        //inner shadow 内阴影
        if (blurShadows != null && blurShadows.size > 0) {
            createShadowCanvas()

            val textPaint = paint

            // For each inner shadow, the text is first filled in the shadow colour on the bitmap.
            // The same text is then drawn blurred and shifted by dx, dy with DST_OUT, which erases
            // colour wherever the shifted copy lands. What remains is a rim inside the glyphs on
            // the side away from the shift; for example, dy = 3 leaves colour along the top edges.
            for (blur in blurShadows) {
                setTextColor(blur.color)
                super.onDraw(shadowCanvas)
                // Black only gives the erasing draw full alpha. DST_OUT uses the source's alpha,
                // not its colour.
                setTextColor(-0x1000000)
                textPaint.xfermode = dstOutMode
                textPaint.maskFilter = BlurMaskFilter(blur.radius, BlurMaskFilter.Blur.NORMAL)
                shadowCanvas.save()
                shadowCanvas.translate(blur.dx, blur.dy)
                super.onDraw(shadowCanvas)
                shadowCanvas.restore()
                // The bitmap is composited onto the real canvas at 0,0 and then cleared to
                // transparent for the next shadow.
                canvas.drawBitmap(shadowBitmap, 0f, 0f, null)
                shadowCanvas.drawColor(0, PorterDuff.Mode.CLEAR)

                // The xfermode and mask filter sit on the shared text paint. Left set, they would
                // erase or blur the next normal draw.
                textPaint.xfermode = null
                textPaint.maskFilter = null // Reset to null each time
                setTextColor(tc)
                setShadowLayer(0f, 0f, 0f, 0)
            }
        }

        // The drawables come back with their intrinsic bounds, not the bounds they had before
        // removal.
        setCompoundDrawablesWithIntrinsicBounds(back[0], back[1], back[2], back[3])
        setBackgroundDrawable(background)
        setTextColor(tc)
        // The restores above ran while the lock was still set, so they raise no new draw.
        unlockDraw()
    }




    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(attrs)
    }

    fun addBlurShadow(radius: Float, dx: Float, dy: Float, color: Int) {
        // A zero radius is raised to 0.0001 because setShadowLayer treats radius 0 as removing the
        // layer, and a blur mask needs a positive radius. The result is a nearly hard-edged
        // shadow.
        val shadowRadius = if (radius == 0f) 0.0001f else radius
        blurShadows.add(Shadow(shadowRadius, dx, dy, color))
    }

    fun addShadow(radius: Float, dx: Float, dy: Float, color: Int) {
        val shadowRadius = if (radius == 0f) 0.0001f else radius
        shadows.add(Shadow(shadowRadius, dx, dy, color))
    }

    /**
     * Holds one shadow: blur radius, x and y offset in pixels, and ARGB colour.
     */
    private class Shadow internal constructor(val radius: Float, val dx: Float, val dy: Float, val color: Int)
}
