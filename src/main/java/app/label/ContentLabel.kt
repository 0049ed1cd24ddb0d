/*
 * Base for elements drawn as a content block of set width and height. Resizing moves both sides by
 * the same pixel step, then rebuilds the content, select and stretch rects in that order.
 * Selection recenters the content on the select rect and keeps rotated content in place.
 */
package app.label

import android.content.Context
import android.graphics.Canvas
import com.galmedex.mtlabel.ui.utils.PathAndGeometryUtils
import com.galmedex.mtlabel.ui.widget.LabelView

/**
 * 使用图片来绘制内容的
 */
abstract class ContentLabel(labelView: LabelView, context: Context) : LabelElement(labelView, context) {

    override fun addContentSize() {
        // Half a label unit turned into pixels; there is no upper limit on growth.
        val step = labelView.toPixels(0.5f)//移动的距离
        contentWidth += step
        contentHeight += step
        initContentRectByContentSize()
        initSelectRectByContentRect()
        initStretchRect()
        super.minusContentSize()
        invalidateView()
    }

    /**
     * 减少尺寸
     */
    override fun minusContentSize() {
        val step = labelView.toPixels(0.5f)//移动的距离
        // The whole shrink is refused if either side would drop below its minimum, e.g. width 10,
        // minimum 9.5, step 1 leaves both sides unchanged.
        if (contentWidth - step < minWidth || contentHeight - step < minHeight) {
            return
        }
        contentWidth -= step
        contentHeight -= step
        initContentRectByContentSize()
        initSelectRectByContentRect()
        initStretchRect()
        invalidateView()
        super.minusContentSize()
    }

    /**
     * 重新设置内容矩阵,其实就是重新给contentRect赋值
     * 用于点击选中的时候使内容矩阵和选择矩阵得中心位置重合
     */
    open fun resetContentRect(x: Float, y: Float) {
        // x and y are not used; centering uses selectRect alone, e.g. select 0 to 100 with width
        // 40 gives left 30 and right 70.
        val centerX = (selectRect.right + selectRect.left) / 2f
        contentRect.left = centerX - contentWidth / 2f
        contentRect.right = centerX + contentWidth / 2f
        val centerY = (selectRect.bottom + selectRect.top) / 2f
        contentRect.top = centerY - contentHeight / 2f
        contentRect.bottom = centerY + contentHeight / 2f
        //这里重新计算旋转后的矩阵，因为角度不变，但是位置变化了
        initMidpoint()
        //////////////////////这里是旋转的处理/////////////////////////
        val pivotBefore = PathAndGeometryUtils.rotatePointAround(rotatePoint, midPoint, rotate)
        // pivotBefore and pivotAfter use the pivot before and after initRotatePoint; with zero rotation the pivot
        // is kept, so they match.
        if (rotate != 0) {
            initRotatePoint()
        }
        val pivotAfter = PathAndGeometryUtils.rotatePointAround(rotatePoint, midPoint, rotate)
        // A changed pivot would shift the rotated content on screen; moving left and top by pivotBefore
        // minus pivotAfter cancels that shift.
        if (pivotBefore != pivotAfter) {
            changeLeftAndTop(pivotBefore.x - pivotAfter.x, pivotBefore.y - pivotAfter.y, false)
        }
        //////////////////////////End////////////////////////////////
    }

    abstract override fun drawContent(canvas: Canvas)

    override fun notifySelectChange(x: Float, y: Float, isRefresh: Boolean): Boolean {
        // The parent is asked not to redraw, so at most one redraw follows the recentering.
        return if (super.notifySelectChange(x, y, false)) {
            resetContentRect(x, y)
            if (isRefresh) {
                invalidateView()
            }
            true
        } else {
            false
        }
    }
}
