package drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View

/**
 *    desc   : 带箭头的气泡背景（箭头朝向 orientation，沿边的位置 gravity）
 */
class BubbleDrawable private constructor(
    private val orientation: Int, private val gravity: Int, private val arrowSize: Int, color: Int, private val radius: Float
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val path = Path()

    override fun draw(canvas: Canvas) {
        val b = bounds
        val body = RectF(b)
        when (orientation) {
            Gravity.TOP -> body.top += arrowSize
            Gravity.BOTTOM -> body.bottom -= arrowSize
            Gravity.START, Gravity.LEFT -> body.left += arrowSize
            else -> body.right -= arrowSize
        }
        path.reset()
        path.addRoundRect(body, radius, radius, Path.Direction.CW)
        val vertical = orientation == Gravity.TOP || orientation == Gravity.BOTTOM
        // The arrow's middle along its edge: start, centre or end of the body.
        val along = when (gravity) {
            Gravity.START, Gravity.LEFT, Gravity.TOP -> (if (vertical) body.left else body.top) + radius + arrowSize
            Gravity.END, Gravity.RIGHT, Gravity.BOTTOM -> (if (vertical) body.right else body.bottom) - radius - arrowSize
            else -> if (vertical) body.centerX() else body.centerY()
        }
        when (orientation) {
            Gravity.TOP -> arrow(along - arrowSize, body.top, along, b.top.toFloat(), along + arrowSize, body.top)
            Gravity.BOTTOM -> arrow(along - arrowSize, body.bottom, along, b.bottom.toFloat(), along + arrowSize, body.bottom)
            Gravity.START, Gravity.LEFT -> arrow(body.left, along - arrowSize, b.left.toFloat(), along, body.left, along + arrowSize)
            else -> arrow(body.right, along - arrowSize, b.right.toFloat(), along, body.right, along + arrowSize)
        }
        canvas.drawPath(path, paint)
    }

    private fun arrow(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        path.moveTo(x1, y1)
        path.lineTo(x2, y2)
        path.lineTo(x3, y3)
        path.close()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    class Builder(private val context: Context) {
        private var orientation = Gravity.TOP
        private var gravity = Gravity.CENTER
        private var size = 0
        private var color = 0

        fun setOrientation(orientation: Int) = apply { this.orientation = orientation }

        fun setGravity(gravity: Int) = apply { this.gravity = gravity }

        fun setSize(size: Int) = apply { this.size = size }

        fun setBackgroundColor(color: Int) = apply { this.color = color }

        fun build() = BubbleDrawable(orientation, gravity, size, color, context.resources.displayMetrics.density * 4)

        /** Sets the bubble as the view's background and pads the view's content clear of the arrow. */
        fun apply(view: View) {
            view.background = build()
            when (orientation) {
                Gravity.TOP -> view.setPadding(view.paddingLeft, view.paddingTop + size, view.paddingRight, view.paddingBottom)
                Gravity.BOTTOM -> view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom + size)
                Gravity.START, Gravity.LEFT -> view.setPadding(view.paddingLeft + size, view.paddingTop, view.paddingRight, view.paddingBottom)
                else -> view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight + size, view.paddingBottom)
            }
        }
    }
}
