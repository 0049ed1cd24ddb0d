/*
 * Draws a straight solid or dashed line inside a label content box, either horizontal or vertical.
 * The box's thin side sets the stroke width, and the line runs through the centre along the long
 * side. Changing direction swaps width and height, then rebuilds the content, select and stretch
 * rectangles. Direction and style are stored under "position" and "lineStyle".
 */
package app.label

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import com.blankj.utilcode.util.SizeUtils
import com.galmedex.mtlabel.ui.widget.LabelView
import org.json.JSONObject

class LineElement(labelView: LabelView, context: Context) : ContentLabel(labelView, context) {

    /**
     * Style and direction codes: any style other than defaultStyle draws dashed, and any direction
     * other than defaultDirection draws vertical.
     */
    companion object {
        // 实线
        var defaultStyle : Int = 0
        // 横线
        var defaultDirection: Int = 0
        // 竖线
        var verticalDirection: Int = 1
        // 虚线
        var dashedStyle : Int = 1
    }

    private val linePaint: Paint = Paint()

    var lineStyle : Int = defaultStyle
        private set

    var lineDirection: Int = defaultDirection
        private set


    init {
        // A new line is 200 dp long and 2 dp thick, laid out horizontally.
        contentHeight = SizeUtils.dp2px(2f).toFloat()
        contentWidth = SizeUtils.dp2px(200f).toFloat()
        initLinePaint()
    }

    /**
     * After the swap, a 200 × 2 box becomes 2 × 200. The content rect is rebuilt from the new size
     * before the select and stretch rects.
     */
    private fun refreshAfterSwap() {
        swapContentSize()
        initContentRectByContentSize()
        initSelectRectByContentRect()
        initStretchRect()
        invalidateView()
    }

    private fun initLinePaint() {
        linePaint.isAntiAlias = true
        // This width is provisional; drawContent sets it again from the current size on every
        // draw.
        linePaint.strokeWidth = contentHeight
        linePaint.style = Paint.Style.STROKE
        linePaint.color = Color.BLACK
        // Non-default styles dash the line with 15 px on and 15 px off.
        linePaint.pathEffect = if (lineStyle == defaultStyle) null else  DashPathEffect(floatArrayOf(15f, 15f), 0f)
        equalScaling = false
        canChangeContent = false
    }

    private fun swapContentSize() {
        val temp = contentWidth
        contentWidth = contentHeight
        contentHeight = temp
    }

    override fun analysis(jsonObject: JSONObject, scaleFactor: Float): LabelElement {
        super.analysis(jsonObject, scaleFactor)
        // Reading the direction does not swap sizes; the stored width and height are used as they
        // are.
        lineDirection = jsonObject.optInt("position", defaultDirection)
        lineStyle = jsonObject.optInt("lineStyle", defaultStyle)
        initLinePaint()
        return this
    }

    override fun drawContent(canvas: Canvas) {
        val path = Path()
        // A horizontal line is as thick as the box height and sits at its vertical centre; a
        // vertical line mirrors this with the width.
        if (lineDirection == defaultDirection) {
            linePaint.strokeWidth = contentHeight
            val centerY = (contentRect.top + contentRect.bottom) / 2
            path.moveTo(contentRect.left, centerY)
            path.lineTo(contentRect.right, centerY)
        } else {
            linePaint.strokeWidth = contentWidth
            val centerX = (contentRect.left + contentRect.right) / 2
            path.moveTo(centerX, contentRect.top)
            path.lineTo(centerX, contentRect.bottom)
        }
        canvas.drawPath(path, linePaint)
    }

    override fun save(): JSONObject {
        super.save()
        jsonObject.put("position", lineDirection)
        jsonObject.put("lineStyle", lineStyle)
        return jsonObject
    }

    fun setLineDirection(lineDirection: Int) {
        if (this.lineDirection == lineDirection) return
        this.lineDirection = lineDirection
        refreshAfterSwap()
    }

    fun setLineStyle(lineStyle: Int) {
        if (this.lineStyle == lineStyle)  return
        this.lineStyle = lineStyle
        linePaint.pathEffect = if (lineStyle == defaultStyle) null else DashPathEffect(floatArrayOf(15f, 15f), 0f)
        invalidateView()
    }

}
