/*
 * Draws one stroked shape for a label element: a plain rectangle, a rounded rectangle, a circle or
 * an oval, fitted inside contentRect. The stroke width is stored in pixels in shapeLineWidth and
 * converted to label units through labelView for the public property and the step methods. Every
 * width change has to run updatePaint, which syncs the paint and the minimum size, before
 * invalidateView redraws. analysis restores the width, style and type from the same JSON keys that
 * save writes.
 */
package app.label

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import com.galmedex.mtlabel.ui.widget.LabelView
import org.json.JSONObject

class ShapeContent(labelView: LabelView, context: Context) : ContentLabel(labelView, context) {
    enum class ShapeType(val value: Int) {
        RIGHT_RECTANGLE(0),
        ROUND_RECTANGLE(1),
        CIRCLE(2),
        OVAL(3);
        companion object {
            /**
             * Any unknown code falls back to RIGHT_RECTANGLE, so a stored 7 loads as a plain
             * rectangle.
             */
            fun fromValue(value: Int): ShapeType = when (value) {
                1 -> ROUND_RECTANGLE
                2 -> CIRCLE
                3 -> OVAL
                else -> RIGHT_RECTANGLE
            }
        }
    }
    enum class LineStyle(val value: Int) {
        SOLID(0),
        DOTTED(1);
        companion object {
            /**
             * Any value other than 1 loads as SOLID.
             */
            fun fromValue(value: Int): LineStyle = when (value) {
                1 -> DOTTED
                else -> SOLID
            }
        }
    }

    /**
     * This pixel value drives the drawing; shapeLineWidthMM only converts to and from it.
     */
    private var shapeLineWidth = 0f
    var shapeLineWidthMM:Float
    get() = labelView.toLabelUnits(shapeLineWidth)
    set(value) {
        val size = labelView.toPixels(value)
        // An unchanged width skips the repaint.
        if (size != shapeLineWidth) {
            shapeLineWidth = size
            updatePaint()
            invalidateView()
        }
    }
    private val shapePaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
    }
    var shapeType = ShapeType.RIGHT_RECTANGLE
    set(value) {
        if (field!=value) {
            field = value
            invalidateView()
        }
    }
    var shapeLineStyle = LineStyle.SOLID
    set(value: LineStyle) {
        if (field != value) {
            field = value
            shapePaint.pathEffect = if (value == LineStyle.SOLID) null else DashPathEffect(floatArrayOf(10f, 10f), 0f)
            invalidateView()
        }
    }
    private fun updatePaint() {
        // The minimum size is twice the stroke so that both half-stroke insets fit. For example, a
        // 4 px stroke gives an 8 px minimum.
        minWidth = shapeLineWidth * 2
        minHeight = shapeLineWidth * 2
        shapePaint.strokeWidth = shapeLineWidth
        shapePaint.pathEffect = if (shapeLineStyle == LineStyle.SOLID)
            null else DashPathEffect(floatArrayOf(10f, 10f), 0f)
    }
    init {
        canChangeContent = false
        equalScaling = false
        contentWidth = labelView.pixelWidth/2f
        contentHeight = labelView.pixelHeight/2f
        // A new shape starts at the smallest allowed line width.
        shapeLineWidth = labelView.toPixels(minLineWidth)
        updatePaint()
    }

    override fun analysis(jsonObject: JSONObject, scale: Float): LabelElement {
        super.analysis(jsonObject, scale)
        // The stored width is divided by scale, so 6 with scale 2 becomes 3 px.
        shapeLineWidth = jsonObject.optDouble("linkWidth", labelView.toPixels(minLineWidth).toDouble()).toFloat() / scale
        shapeLineStyle = LineStyle.fromValue(jsonObject.optInt("shapeLineStyle", LineStyle.SOLID.value))
        shapeType = ShapeType.fromValue(jsonObject.optInt("shapeType", ShapeType.RIGHT_RECTANGLE.value))
        updatePaint()
        return this
    }
    override fun drawContent(canvas: Canvas) {
        val rectF = RectF().apply {
            // The stroke is centred on the path, so insetting by half its width keeps the outer
            // edge inside contentRect. For example, a 4 px stroke is inset by 2 px on each side.
            left = contentRect.left + shapeLineWidth / 2f
            top = contentRect.top + shapeLineWidth / 2f
            right = contentRect.right - shapeLineWidth / 2f
            bottom = contentRect.bottom - shapeLineWidth / 2f
        }

        when (shapeType) {
            ShapeType.CIRCLE -> {
                // The smaller side sets the radius, so a 100×60 rect gives a centred circle of
                // radius 30.
                val radius = rectF.height().coerceAtMost(rectF.width()) / 2f
                canvas.drawCircle((rectF.right + rectF.left) / 2f, (rectF.top + rectF.bottom) / 2f, radius, shapePaint)
            }
            ShapeType.OVAL -> {
                canvas.drawOval(rectF, shapePaint)
            }
            ShapeType.ROUND_RECTANGLE -> {
                // The corner radius is a fixed 10 px, whatever the shape's size.
                canvas.drawRoundRect(rectF, 10f, 10f, shapePaint)
            }
            else -> {
                canvas.drawRect(rectF, shapePaint)
            }
        }
    }

    override fun save(): JSONObject {
        // super.save() fills jsonObject first; the shape keys are added to that same object.
        super.save()
        jsonObject.put("linkWidth", shapeLineWidth)
        jsonObject.put("shapeLineStyle", shapeLineStyle.value)
        jsonObject.put("shapeType", shapeType.value)
        return jsonObject
    }
    // Line width bounds in millimetres
    companion object {
        var minLineWidth = 0.3f
        var maxLineWidth = 5f
    }

    fun addShapeWidth():Float? {
        // The check is made in label units against the bound, so at 4.95 a step of 0.1 would
        // exceed 5 and the method returns null with no change.
        if (shapeLineWidthMM + 0.1f > maxLineWidth) {
            return null
        }
        shapeLineWidth += labelView.toPixels(0.1f)
        updatePaint()
        invalidateView()
        return shapeLineWidthMM
    }

    fun lessShapeWidth():Float? {
        // If a step would go below minLineWidth, it returns null. Otherwise it returns the new
        // width in label units.
        if (shapeLineWidthMM - 0.1f < minLineWidth) {
            return null
        }
        shapeLineWidth -= labelView.toPixels(0.1f)
        updatePaint()
        invalidateView()
        return shapeLineWidthMM
    }
}
