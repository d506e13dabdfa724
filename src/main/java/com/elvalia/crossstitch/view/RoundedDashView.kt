/*
 * Draws one dotted white line through the middle of the view, horizontal or vertical. The path is
 * rebuilt on every draw from the current size, so the line always spans the full width or height.
 * Changing the orientation triggers a redraw.
 */
package com.elvalia.crossstitch.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class RoundedDashView : View {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    var orientation: Orientation = Orientation.HORIZONTAL
        set(value) {
            field = value
            invalidate()
        }

    constructor(context: Context?) : super(context) {
        initPaint()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs,
        defStyleAttr) {
        initPaint()
    }

    private fun initPaint() {
        paint.apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 5.0f
            color = Color.WHITE
            // Dashes are 3 px with 8 px gaps. Round caps add 2.5 px at each end, so each dash is
            // about 8 px long with a 3 px gap and reads as a dot.
            pathEffect = DashPathEffect(floatArrayOf(3f, 8f), 0f)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        path.reset()
        if (orientation == Orientation.VERTICAL) {
            path.moveTo(width / 2f, 0f)
            // The control point lies on the line itself, so the curve is straight. For example, on
            // a 20×100 view it runs from (10,0) to (10,100).
            path.quadTo(width / 2f, height / 2f, width / 2f, height.toFloat())
        } else {
            path.moveTo(0f, height / 2f)
            path.quadTo(width / 2f, height / 2f, width.toFloat(), height / 2f)
        }
        canvas.drawPath(path, paint)

    }

    enum class Orientation {
        VERTICAL, HORIZONTAL
    }
}
