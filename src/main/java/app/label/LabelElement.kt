/*
 * Base class for one element on a label canvas. It keeps a content rect in view pixels, a select
 * box one lineWidth larger on each side, two stretch-handle squares, a midpoint and a rotation
 * pivot, and keeps them in step as the element is moved, stretched, rotated, aligned or rescaled.
 * Subclasses draw the content and may override content, serialization and size hooks; draw turns
 * the canvas about rotatePoint and can add a mirrored copy. analysis and save convert the state to
 * and from JSON relative to labelView's origin. Number and Excel serialization rewrite the content
 * for a 1-based position, and getControlBitmapModel renders the content for printing.
 */
package app.label

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PointF
import android.graphics.RectF
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.SizeUtils
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.BitmapHelper
import com.galmedex.mtlabel.ui.utils.PathAndGeometryUtils
import com.galmedex.mtlabel.ui.widget.LabelView
import label.model.ControlBitmapModel
import java.io.Serializable
import java.math.BigDecimal
import kotlin.math.abs
import org.json.JSONObject

/**
 * All geometry is in labelView pixels, including labelView.originX/originY; millimetre values go
 * through labelView.toPixels and toLabelUnits.
 */
abstract class LabelElement(
    val labelView: LabelView,
    val context: Context
) : Serializable {
    /**
     * Values held in stretchBitmapClickType to record which handle a touch started on;
     * handleStretchBitmap reads them and cancelMove resets to none.
     */
    companion object {
        /* 拉伸类型无 */
        const val STRETCH_TYPE_NONE = 0

        /* 拉伸类型右 */
        const val STRETCH_TYPE_RIGHT = 1

        /* 拉伸类型下 */
        const val STRETCH_TYPE_BOTTOM = 2
    }

    /**
     * Chooses which field of labelView.goodsModel refreshGoodsContent copies into the content;
     * NONE yields an empty string.
     */
    var goodsBarcodeType: GoodsBarcodeType = GoodsBarcodeType.NONE
    /**
     * Layer order, written by save as "num" and read back by analysis.
     */
    var drawIndex = 0

    /**
     * save fills this same object on every call and returns it, so callers share one instance with
     * the element.
     */
    val jsonObject = JSONObject()

    /**
     * Step in millimetres used by addLeft, lessLeft, addTop and lessTop.
     */
    private val controlMoveMM = 0.2f

    /**
     * generateNumberSerializeText treats originalContent as numeric when it matches either of
     * these two patterns.
     */
    private val integerRegex = "^(-?[0-9]\\d*)|0$".toRegex()
    private val floatRegex = "^-?([0-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$".toRegex()
    /**
     * Matches a leading run of zeros, optionally after a minus sign; when present, the generated
     * number is left-padded with zeros back to the original length.
     */
    private val zeroRegex = "^(-?0+)".toRegex()

    //    最小宽度
    var minWidth = 1f

    //    最小高度
    var minHeight = 1f

    //    中心点
    var midPoint = PointF()

    //    旋转点
    var rotatePoint = PointF()

    //    旋转角度
    var rotate = 0
        /**
         * Only this class sets the angle; applyRotate also recomputes midPoint and the pivot and
         * notifies listeners, while analysis assigns it silently.
         */
        private set

    //    是否显示选择框
    var showSelectRect = true

    // 内容
    open var content = ""

    //    原始内容
    var originalContent = ""

    // 内容矩形
    var contentRect = RectF()

    // 选择框
    var selectRect = RectF()

    //    画笔
    var bitmapPaint = Paint().apply {
        // Paint passed to BitmapHelper.drawBitmapRect for the stretch-handle icons.
        color = Color.BLACK
        strokeWidth = SizeUtils.dp2px(2.5f).toFloat()
        isAntiAlias = true
        style = Paint.Style.STROKE
    }

    /**
     * Gap between contentRect and selectRect on each side; initSelectRectByContentRect,
     * notifySelectChange and save all rely on the select box being the content rect grown by this
     * amount.
     */
    var lineWidth = SizeUtils.dp2px(1f).toFloat()

    /**
     * Dashed outline, 16 px on and 5 px off, in the colorPrimary resource, used for the selection
     * box.
     */
    private val selectPaint = Paint().apply {
        strokeWidth = lineWidth
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.colorPrimary)
        pathEffect = DashPathEffect(floatArrayOf(16f, 5f), 0f)
    }

    //    是否选中
    var selected = false

    //    是否可以修改大小
    var canChangeSize = true

    //    是否可以移动
    var canMove = true

    //    是否可以修改内容
    var canChangeContent = true

    //    是否可以拉伸
    var canStretchable = true

    //    是否可以拉伸底部
    var canStretchableBottom = true

    // 拉伸按钮尺寸
    var stretchBitmapSize = SizeUtils.dp2px(28f)

    //    右侧拉伸图标区域
    val stretchRightRect = RectF()

    //    底部拉伸图标区域
    val stretchBottomRect = RectF()

    //    等比缩放
    var equalScaling = true
        set(value) {
            // The listener receives the value only after it is stored; analysis also goes through
            // this setter, so loading an element fires it.
            field = value
            equalScalingListener?.onEqualScalingChanged(equalScaling)
        }

    //    拉伸图标
    var stretchRightBitmap: Bitmap? =
        BitmapFactory.decodeResource(context.resources, R.drawable.label_edit_stretch_right_ic)
    var stretchBottomBitmap: Bitmap? =
        BitmapFactory.decodeResource(context.resources, R.drawable.label_edit_stretch_bottom_ic)
    /**
     * Drawn in place of both stretch icons when canMove is false.
     */
    private var stretchLockBitmap: Bitmap? =
        BitmapFactory.decodeResource(context.resources, R.drawable.label_edit_stretch_lock_ic)

    /**
     * Set by judgeClickStretchBitmap; while not NONE, handleStretchBitmap turns drag deltas into
     * size changes.
     */
    var stretchBitmapClickType = STRETCH_TYPE_NONE

    // 序列化类型（1:数字序列化，2:Excel序列化，3:无序列化）
    private var serializeTypeValue: SerializeType = SerializeType.NONE
    /**
     * Assigning the type re-runs refreshContent; analysis writes serializeTypeValue directly, so
     * loading does not trigger a refresh.
     */
    var serializeType: SerializeType
        get() = serializeTypeValue
        set(value) {
            serializeTypeValue = value
            refreshContent()
        }

    // 序列化增量 默认1
    var incrementValue: Int = 1

    // excel序列化表头数据名
    open var columnName: String = ""

    // 序列化前缀
    private var prefixValue: String = ""
    /**
     * Same rule as serializeType: writes through prefix refresh the content, while analysis sets
     * only the backing field.
     */
    var prefix: String
        get() = prefixValue
        set(value) {
            prefixValue = value
            refreshContent()
        }

    // 序列化后缀
    private var suffixValue: String = ""
    /**
     * Writes refresh the content like prefix; analysis sets suffixValue directly.
     */
    var suffix: String
        get() = suffixValue
        set(value) {
            suffixValue = value
            refreshContent()
        }

    /**
     * Does nothing here; subclasses rebuild their displayed content, and the flag is only passed
     * through to overrides.
     */
    open fun refreshContent(resetOriginContent: Boolean = true) {

    }

    // 高度
    var contentHeight: Float = 0f
        set(value) {
            // At 0° only midPoint.y moves, by half the change: height 20→30 moves it down 5. At
            // 180° the same change moves midpoint and pivot up 5 and the rect's top up 10. The
            // field is stored last, so the initContentRectByContentSize call inside
            // changeContentRectLeftAndTop still sees the old height.
            val difference = value - field // 计算高度差
            when (rotate) {
                90 -> {
                    midPoint.x -= difference / 2f
                    rotatePoint.x -= difference / 2f
                    changeContentRectLeftAndTop(-difference / 2f, -difference / 2f)
                }
                270 -> {
                    midPoint.x += difference / 2f
                    rotatePoint.x += difference / 2f
                    changeContentRectLeftAndTop(difference / 2f, -difference / 2f)
                }
                180 -> {
                    midPoint.y -= difference / 2f
                    rotatePoint.y -= difference / 2f
                    changeContentRectLeftAndTop(0f, -difference)
                }
                else -> {
                    // 0：中心点向下移动
                    midPoint.y += difference / 2f
                }
            }
            field = value
        }

    // 宽度
    var contentWidth: Float = 0f
        set(value) {
            // Mirror of the contentHeight setter with the axes swapped: at 0° midPoint.x moves
            // right by half the change, and at 180° width 40→50 moves midpoint and pivot left 5
            // and the rect's left 10.
            val difference = value - field
            when (rotate) {
                270 -> {
                    midPoint.y -= difference / 2f
                    rotatePoint.y -= difference / 2f
                    changeContentRectLeftAndTop(-difference / 2f, -difference / 2f)
                }
                90 -> {
                    midPoint.y += difference / 2f
                    rotatePoint.y += difference / 2f
                    changeContentRectLeftAndTop(-difference / 2f, difference / 2f)
                }
                180 -> {
                    midPoint.x -= difference / 2f
                    rotatePoint.x -= difference / 2f
                    changeContentRectLeftAndTop(-difference, 0f)
                }
                else -> {
                    // 0：中心点向右移动
                    midPoint.x += difference / 2f
                }
            }
            field = value
        }

    // 内容改变监听
    var contentChangeLister: ContentChangeListener? = null

    /**
     * Called by changeContent with the new raw content, only when it is not null.
     */
    interface ContentChangeListener {
        fun onContentChanged(content: String?)
    }

    // 内容大小改变监听
    var contentSizeChangeLister: ContentSizeChangeListener? = null

    /**
     * Called after size changes from notifySelectChange, applyRotate, addContentSize and
     * minusContentSize.
     */
    interface ContentSizeChangeListener {
        fun onContentSizeChanged(element: LabelElement?)
    }

    // 位置改变监听
    var positionChangeLister: PositionChangeListener? = null

    /**
     * Called after each move that changeLeftAndTop actually applies, and from applyRotate.
     */
    interface PositionChangeListener {
        fun onPositionChanged(labelElement: LabelElement?)
    }

    // 旋转角度改变监听
    var rotateChangeListener: RotateChangeListener? = null

    /**
     * Receives the angle just applied by applyRotate.
     */
    interface RotateChangeListener {
        fun onRotateChanged(rotate: Int)
    }

    // 等比缩放状态改变监听
    var equalScalingListener: EqualScalingListener? = null

    /**
     * Called from the equalScaling setter with the stored value.
     */
    interface EqualScalingListener {
        fun onEqualScalingChanged(equalScaling: Boolean)
    }


    //    全部数据反序列化从json中
    open fun analysis(jsonObject: JSONObject, proportion: Float): LabelElement {
        // Stored values are divided by proportion, and positions are offset by
        // labelView.originX/originY to become view pixels. Width and height go through their
        // setters while rotate still holds the element's previous angle, so those setters move
        // points for that old angle.
        contentWidth = jsonObject.optDouble("W", 0.0).toFloat() / proportion
        contentHeight = jsonObject.optDouble("H", 0.0).toFloat() / proportion
        contentRect = getRectFByJson(jsonObject.optString("contentRect"), proportion)
        selectRect = getRectFByJson(jsonObject.optString("selectRect"), proportion)
        // Set directly, so rotateChangeListener is not called while loading.
        rotate = jsonObject.optInt("rotate", 0)
        // A stored 0 means movable; save writes the inverse of canMove.
        canMove = jsonObject.optInt("isHasMoveLabelPermissions", 0) == 0
        drawIndex = jsonObject.optInt("num", 0)
        // optString returns a stored number as text, which toFloat parses; a value that is not
        // numeric throws NumberFormatException out of analysis.
        midPoint.x =
            (jsonObject.optString("rotate_x", "0").toFloat() / proportion) + labelView.originX
        midPoint.y =
            (jsonObject.optString("rotate_y", "0").toFloat() / proportion) + labelView.originY
        rotatePoint.x =
            (jsonObject.optString("rotate_x_new", "0").toFloat() / proportion) + labelView.originX
        rotatePoint.y =
            (jsonObject.optString("rotate_y_new", "0").toFloat() / proportion) + labelView.originY
        equalScaling = jsonObject.optInt("isGeometric", 1) == 1 // 没有等比缩放属性按照等比缩放处理
        // Missing or unknown codes become NONE through fromValue.
        serializeTypeValue =
            SerializeType.fromValue(jsonObject.optInt("serializeType", SerializeType.NONE.value))

        if (serializeTypeValue == SerializeType.NUMBER) {
            val serializeJson = jsonObject.optJSONObject("serializeJSONObject")
            prefixValue = serializeJson?.optString("prefix") ?: ""
            suffixValue = serializeJson?.optString("suffix") ?: ""
            // With no serializeJSONObject the increment becomes 0, and generateNumberSerializeText
            // then returns the content unchanged.
            incrementValue = serializeJson?.optInt("incrementValue") ?: 0
        } else if (serializeTypeValue == SerializeType.EXCEL) {
            // optString gives an empty string when the key is absent.
            columnName = jsonObject.optString("columnName")
        }

        // For a rotated element, rotatePoint is reset to the rect centre and the rect is shifted,
        // unclamped, by how far the rotated pivot moved. This keeps the element where the saved
        // pivot placed it. The step runs only when labelView.fileVersion is 0.
        initMidpoint()
        initStretchRect()
        //  有旋转角度时按新的旋转点修正位置
        if (rotate != 0 && labelView.fileVersion == 0) {
            val lastRotatePoint =
                PathAndGeometryUtils.rotatePointAround(rotatePoint, midPoint, rotate)
            initRotatePoint()
            val currentRotatePoint =
                PathAndGeometryUtils.rotatePointAround(rotatePoint, midPoint, rotate)
            // PointF equality compares coordinates, so a pivot that already sits at the rect
            // centre causes no move.
            if (lastRotatePoint != currentRotatePoint) {
                changeLeftAndTop(
                    lastRotatePoint.x - currentRotatePoint.x,
                    lastRotatePoint.y - currentRotatePoint.y,
                    false
                )
            }
        }
        // Returns this so a caller can load and use the element in one expression.
        return this
    }

    /*绘制*/
    fun draw(canvas: Canvas) {
        // 绘制内容
        if (rotate % 360 != 0) {
            // Angles that are multiples of 360 skip the save/rotate pair; the restore below uses
            // the same test, so saves and restores stay balanced.
            canvas.save()
            canvas.rotate(rotate.toFloat(), rotatePoint.x, rotatePoint.y)
        }
        // Content and selection box share the turned canvas, so the dashed box and handles turn
        // with the element.
        drawContent(canvas)

        drawSelectRect(canvas)
        if (rotate % 360 != 0) {
            canvas.restore()
        }
        // In mirror mode the content is drawn a second time, without a selection box, turned and
        // shifted within a W×H area.
        if (labelView.isMirror) {
            // 镜像绘制内容
            canvas.save()
            // W is the view width and H is pixelHeight plus twice originY; the tail length is
            // taken off or added on the side the tail points to.
            var width = labelView.width.toFloat()
            var height = labelView.pixelHeight + labelView.originY * 2

            val tailLength = labelView.tailLengthPx
            when (labelView.tailDirection) {
                LabelView.TailDirection.LEFT -> {
                    width -= tailLength

                }
                LabelView.TailDirection.RIGHT -> {
                    width += tailLength

                }
                LabelView.TailDirection.TOP -> {
                    height -= tailLength

                }
                LabelView.TailDirection.BOTTOM -> {
                    height += tailLength
                }
                else -> {

                }
            }
            // Each branch turns the copy about midPoint by the element's angle plus 180° modulo
            // 360 (0→180, 90→270, 180→none, 270→90). It then translates so the copy lands
            // point-mirrored through the centre of the W×H area; in the 90° and 270° frames the
            // axes swap, so x uses height and y uses width.
            if (rotate == 0) {
                canvas.rotate(180f, midPoint.x, midPoint.y)
                // With midPoint at the rect centre, each point p maps to (W−p.x, H−p.y). E.g.
                // W=400, H=200, rect 10..50 × 20..40: corner (10,20) lands at (390,180).
                val x = contentRect.left + contentRect.right - width
                val y = contentRect.top + contentRect.bottom - height
                canvas.translate(x, y)
            } else if (rotate == 90) {
                canvas.rotate(270f, midPoint.x, midPoint.y)
                val x = contentRect.top + contentRect.bottom - height
                val y = width - contentRect.left - contentRect.right
                canvas.translate(x, y)
            } else if (rotate == 180) {
                // At 180° the extra half turn cancels the element's own, so the copy is only
                // shifted: its centre moves to W minus the original centre in x, and to H minus it
                // in y.
                val x = width - contentRect.right - contentRect.left
                val y = height - contentRect.bottom - contentRect.top
                canvas.translate(x, y)
            } else if (rotate == 270) {
                canvas.rotate(90f, midPoint.x, midPoint.y)
                val x = height - contentRect.bottom - contentRect.top
                val y = contentRect.right + contentRect.left - width
                canvas.translate(x, y)
            }
            drawContent(canvas)
            canvas.restore()
        }
    }

    /**
     * Subclasses paint inside contentRect; draw and createContentBitmap both call this, the latter
     * after moving contentRect to (0,0).
     */
    abstract fun drawContent(canvas: Canvas)

    /* 判定点击是否在选择框内，在内部则选中并返回true，其他返回false */
    open fun judgeOnClickCurrentControl(
        x: Float,
        y: Float
    ): Boolean {
        // A miss returns false without clearing selected.
        if (PathAndGeometryUtils.isPointInRect(x, y, selectRect)) {
            selected = true
            return true
        }
        return false
    }

    open fun judgeClickStretchBitmap(x: Float, y: Float): Boolean {
        // Handles respond only on a selected element. The right handle is tested first, so it wins
        // where the two overlap; the bottom handle also needs canStretchableBottom.
        if (selected) {
            if (PathAndGeometryUtils.isPointInRect(x, y, stretchRightRect)) {
                stretchBitmapClickType = STRETCH_TYPE_RIGHT
                return true
            } else if (canStretchableBottom && PathAndGeometryUtils.isPointInRect(x,
                    y,
                    stretchBottomRect)
            ) {
                stretchBitmapClickType = STRETCH_TYPE_BOTTOM
                return true
            }
        }
        return false
    }

    open fun noticeProportionChange(lastProportion: Float) {
        // Sizes and offsets are divided by lastProportion, then the rect, select box, handles,
        // midpoint and pivot are rebuilt from them; e.g. width 200 at lastProportion 2 becomes
        // 100. Left is measured from labelView.lastOriginX and re-anchored at originX, while top
        // is measured from originY and re-anchored at originY.
        contentWidth /= lastProportion
        contentHeight /= lastProportion
        var offset = (contentRect.left - labelView.lastOriginX) / lastProportion
        contentRect.left = labelView.originX + offset
        offset = (contentRect.top - labelView.originY) / lastProportion
        contentRect.top = labelView.originY + offset
        initSize()
        initRotatePoint()
    }

    fun cancelMove() {
        // Ends a handle drag; handleStretchBitmap returns false until another handle hit.
        stretchBitmapClickType = STRETCH_TYPE_NONE
    }

    open fun handleStretchBitmap(diffX: Float, diffY: Float): Boolean {
        //        判断是否在拉伸图标上移动
        when (stretchBitmapClickType) {
            STRETCH_TYPE_RIGHT -> {
                // One signed value from the two deltas drives the stretch. For the right handle it
                // is negated when rotate is 136–314, so at 180° a value of 10 becomes a width
                // change of −10.
                val maxValue = PathAndGeometryUtils.maxAbsValue(diffX, diffY)
                notifySelectChange(if (rotate in 136 until 315) -maxValue else maxValue, 0f)
                return true
            }
            STRETCH_TYPE_BOTTOM -> {
                val maxValue = PathAndGeometryUtils.maxAbsValue(diffX, diffY)
                // The bottom handle negates for angles 46–224, so at 90° and 180° a value of 10
                // reduces the height.
                notifySelectChange(0f, if (rotate in 46 until 225) -maxValue else maxValue)
                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Does nothing here; overrides receive the generated text, which can be null for Excel
     * serialization.
     */
    open fun changeSerializeContent(changeContent: String?) {
    }

    /**
     * The position defaults to labelView.serializePosition; for NONE the method returns before
     * changeSerializeContent is called.
     */
    open fun changeSerializeText(newId: Int = labelView.serializePosition) {
        val changeContent = when (serializeType) {
            SerializeType.NUMBER -> {
                generateNumberSerializeText(newId)
            }
            SerializeType.EXCEL -> {
                generateExcelSerializeText(newId)
            }
            else -> return
        }
        changeSerializeContent(changeContent)
    }

    open fun generateExcelSerializeText(newId: Int): String? {
        var changeContent: String? = null
        labelView.currentSheet?.apply {
            // columnNames and data line up by index: the position of this element's column name
            // selects its value list in data.
            val index = columnNames.indexOf(this@LabelElement.columnName) // 头部名在数组中位置
            if (index == -1 || index > data.size - 1) {
                // 没有匹配到列或者索引越界
                return null
            }

            val changeList = data[index] ?: return null

            // newId is a 1-based row number, so newId 1 reads changeList[0]; a row past the end
            // yields null.
            if (newId - 1 > changeList.size - 1) {
                // 没有匹配
                return changeContent
            }
            changeContent = changeList[newId - 1]
        }
        return changeContent
    }

    open fun generateNumberSerializeText(newId: Int): String {
        // Generation needs a positive increment and numeric originalContent; otherwise the
        // displayed content is returned as it is.
        if (incrementValue <= 0 || (!originalContent.matches(integerRegex) && !originalContent.matches(floatRegex))) {
            // 增量不能为负数或原来不为数字不生成序列化数据
            return content
        }
        var changeContent: String? = null
        val containsZero = originalContent.contains(zeroRegex)
        // The step (newId−1)×incrementValue is computed in Int, and BigDecimal keeps the original
        // scale: "1.50" with newId 3 and increment 2 gives "5.50".
        originalContent.toBigDecimalOrNull()?.let { bigDecimal ->
            changeContent =
                bigDecimal.add(BigDecimal((newId - 1) * incrementValue))
                    .toString()
        }
        if (changeContent == null) {
            return content
        }
        // E.g. "007", increment 1, newId 3: 7+2 = 9, placeholders 3−1 = 2, result "009". "0999" at
        // newId 2 gives "1000", and placeholders is then 0, so no padding is added.
        val placeholders = originalContent.length - changeContent!!.length // 计算需要补齐的位数
        if (!containsZero || placeholders <= 0) {
            return changeContent!!
        }
        var result = ""
        for (i in 0 until placeholders) {
            result += '0' // 创建占位字符串
        }
        return result + changeContent
    }

    /**
     * Centres this element on the view in both axes, then redraws. The moves use resetContentSize
     * false, so they are neither clamped nor blocked by canMove.
     */
    fun center() {
        centerTo(this)
        invalidateView()
    }

    /**
     * A null argument falls back to this element; center always passes this.
     */
    private fun centerTo(labelElement: LabelElement?) {
        val target = labelElement ?: this
        centerHorizontallyOn(target)
        centerVerticallyOn(target)
    }

    fun horizontalCenter() {
        centerHorizontallyOn(this)
        invalidateView()
    }

    private fun centerHorizontallyOn(labelElement: LabelElement) {
        // The view width is halved in Int. moving becomes left+right of the horizontal extent, so
        // x is the shift that puts the extent's midpoint on the centre. E.g. width 400, left 20,
        // right 100: x = 200 − 60 = 140. At 90° and 270° the corners are first turned about this
        // element's rotatePoint.
        val labelViewCenterX = labelView.width / 2
        // 获取移动元素旋转格式和被移动元素旋转格式
        var moving = if (rotate == 90 || rotate == 270) {
            PathAndGeometryUtils.rotatePointAround(rotatePoint,
                PointF(labelElement.contentRect.left, labelElement.contentRect.top),
                rotate).x
        } else {
            labelElement.contentRect.left
        }

        moving += if (rotate == 90 || rotate == 270) {
            PathAndGeometryUtils.rotatePointAround(rotatePoint,
                PointF(labelElement.contentRect.right, labelElement.contentRect.bottom),
                rotate).x
        } else {
            labelElement.contentRect.right
        }
        val x = labelViewCenterX - moving / 2
        labelElement.changeLeftAndTop(x, 0f, resetContentSize = false)
    }

    fun verticalCenter() {
        centerVerticallyOn(this)
        invalidateView()
    }

    private fun centerVerticallyOn(labelElement: LabelElement) {
        // The target is the middle of the pixelHeight band starting at originY; y is the shift
        // that brings the midpoint of top and bottom there.
        val labelViewCenterY = labelView.pixelHeight / 2 + labelView.originY
        var moving = if (rotate == 90 || rotate == 270) {
            PathAndGeometryUtils.rotatePointAround(rotatePoint,
                PointF(labelElement.contentRect.left, labelElement.contentRect.top),
                rotate).y
        } else {
            labelElement.contentRect.top
        }

        moving += if (rotate == 90 || rotate == 270) {
            PathAndGeometryUtils.rotatePointAround(rotatePoint,
                PointF(labelElement.contentRect.right, labelElement.contentRect.bottom),
                rotate).y
        } else {
            labelElement.contentRect.bottom
        }

        val y = labelViewCenterY - moving / 2
        labelElement.changeLeftAndTop(0f, y, resetContentSize = false)
    }

    fun alignLeft() {
        alignLeftTo(this)
        invalidateView()
    }

    private fun alignLeftTo(labelElement: LabelElement) {
        // At 90° the turned right-bottom corner, and at 270° the turned left-top corner, is the
        // on-screen left edge; x moves it to originX. E.g. left 35, originX 10: x = −25.
        val moving = if (rotate == 90) {
            PathAndGeometryUtils.rotatePointAround(rotatePoint,
                PointF(labelElement.contentRect.right, labelElement.contentRect.bottom),
                rotate).x
        } else if (rotate == 270) {
            PathAndGeometryUtils.rotatePointAround(rotatePoint,
                PointF(labelElement.contentRect.left, labelElement.contentRect.top),
                rotate).x
        } else {
            labelElement.contentRect.left
        }
        val x = 0 - (moving - labelView.originX)
        labelElement.changeLeftAndTop(x, 0f, resetContentSize = false)
    }

    fun alignTop() {
        alignTopTo(this)
        invalidateView()
    }

    private fun alignTopTo(labelElement: LabelElement) {
        // At 90° the turned left-top corner, and at 270° the turned right-bottom corner, gives the
        // on-screen top; y moves it to originY.
        val moving = if (rotate == 90) {
            PathAndGeometryUtils.rotatePointAround(rotatePoint,
                PointF(labelElement.contentRect.left, labelElement.contentRect.top),
                rotate).y
        } else if (rotate == 270) {
            PathAndGeometryUtils.rotatePointAround(rotatePoint,
                PointF(labelElement.contentRect.right, labelElement.contentRect.bottom),
                rotate).y
        } else {
            labelElement.contentRect.top
        }
        val y = 0 - (moving - labelView.originY)
        labelElement.changeLeftAndTop(0f, y, resetContentSize = false)
    }

    fun alignRight() {
        alignRightTo(this)
        invalidateView()
    }

    private fun alignRightTo(labelElement: LabelElement) {
        // The right limit is the view width minus originX, a margin equal to the left one. x moves
        // the on-screen right edge onto it, using the turned left-top corner at 90° and the turned
        // right-bottom corner at 270°.
        val labelRight = labelView.width.toFloat() - labelView.originX

        val moving = if (rotate == 90) {
            PathAndGeometryUtils.rotatePointAround(rotatePoint,
                PointF(labelElement.contentRect.left, labelElement.contentRect.top),
                rotate).x
        } else if (rotate == 270) {
            PathAndGeometryUtils.rotatePointAround(rotatePoint,
                PointF(labelElement.contentRect.right, labelElement.contentRect.bottom),
                rotate).x
        } else {
            labelElement.contentRect.right
        }

        val x = labelRight - moving
        labelElement.changeLeftAndTop(x, 0f, resetContentSize = false)
    }

    fun alignBottom() {
        alignBottomTo(this)
        invalidateView()
    }

    private fun alignBottomTo(labelElement: LabelElement) {
        // The bottom limit is originY plus pixelHeight. At 90° the turned right-bottom corner, and
        // at 270° the turned left-top corner, is the on-screen bottom.
        val labelBottom = labelView.pixelHeight + labelView.originY
        val moving = if (rotate == 90) {
            PathAndGeometryUtils.rotatePointAround(rotatePoint,
                PointF(labelElement.contentRect.right, labelElement.contentRect.bottom),
                rotate).y
        } else if (rotate == 270) {
            PathAndGeometryUtils.rotatePointAround(rotatePoint,
                PointF(labelElement.contentRect.left, labelElement.contentRect.top),
                rotate).y
        } else {
            labelElement.contentRect.bottom
        }
        val y = labelBottom - moving
        labelElement.changeLeftAndTop(0f, y, resetContentSize = false)
    }

    fun changeRotate(rotate: Int) {
        applyRotate(rotate)
        invalidateView()
    }

    /**
     * midPoint is reset to the rect centre before the angle changes. The pivot is reset only for a
     * non-zero angle, so going back to 0° keeps the old pivot. Listeners then hear rotation,
     * position and size, in that order.
     */
    private fun applyRotate(rotate: Int) {
        initMidpoint()
        if (rotate != 0) {
            initRotatePoint()
        }
        this.rotate = rotate
        rotateChangeListener?.onRotateChanged(rotate)
        positionChangeLister?.onPositionChanged(this)
        contentSizeChangeLister?.onContentSizeChanged(this)
    }

    fun addLeft() {
        // Moves by controlMoveMM from the current left in millimetres; the move goes through the
        // canMove check and clamping.
        moveLeftTo(this, getContentLeftMM() + controlMoveMM)
        invalidateView()
    }

    fun addTop() {
        moveTopTo(this, getContentTopMM() + controlMoveMM)
        invalidateView()
    }

    fun addHeight() {
        // Size steps are 0.1 mm and go through notifySelectChange, so the minimum size, canMove
        // and equal-scaling rules apply; the redraw comes from invalidateView here.
        selfChangeContentHeight(this, getTrueHeightMM() + 0.1f, resetContentSize = false)
        invalidateView()
    }

    fun addWidth() {
        selfChangeContentWidth(this, getTrueWidthMM() + 0.1f, resetContentSize = false)
        invalidateView()
    }

    fun lessLeft() {
        val targetLeft = getContentLeftMM() - controlMoveMM
        moveLeftTo(this, targetLeft)
        invalidateView()
    }

    fun lessTop() {
        val targetTop = getContentTopMM() - controlMoveMM
        moveTopTo(this, targetTop)
        invalidateView()
    }

    fun lessHeight() {
        selfChangeContentHeight(this, getTrueHeightMM() - 0.1f, resetContentSize = false)
        invalidateView()
    }

    fun lessWidth() {
        selfChangeContentWidth(this, getTrueWidthMM() - 0.1f, resetContentSize = false)
        invalidateView()
    }

    /**
     * The target is converted to pixels and the element moves by the difference, e.g. left 80 px
     * and target 84 px gives a 4 px move, subject to clamping.
     */
    private fun moveLeftTo(labelElement: LabelElement?, newLeftMM: Float) {
        val element = labelElement ?: this
        val currentLeft = element.contentRect.left
        val targetLeft = mmToPx(newLeftMM)
        element.changeLeftAndTop(targetLeft - currentLeft, 0f)
    }

    private fun moveTopTo(labelElement: LabelElement?, newTopMM: Float) {
        val element = labelElement ?: this
        val currentTop = element.contentRect.top
        val targetTop = mmToPx(newTopMM)
        element.changeLeftAndTop(0f, targetTop - currentTop)
    }

    private fun selfChangeContentWidth(
        labelElement: LabelElement?,
        widthMM: Float,
        resetContentSize: Boolean = false
    ) {
        val element = labelElement ?: this
        // The millimetre target becomes a pixel delta against the current contentWidth, so
        // notifySelectChange handles it as an ordinary resize.
        element.notifySelectChange(mmToPx(widthMM) - element.contentWidth, 0f, resetContentSize)
    }

    private fun selfChangeContentHeight(
        labelElement: LabelElement?,
        heightMM: Float,
        resetContentSize: Boolean = false
    ) {
        val element = labelElement ?: this
        element.notifySelectChange(0f, mmToPx(heightMM) - element.contentHeight, resetContentSize)
    }

    private fun getContentLeftMM(): Float = pxToMM(contentRect.left)

    private fun getContentTopMM(): Float = pxToMM(contentRect.top)

    /**
     * getContentLeftMM and getContentTopMM convert absolute view coordinates, origin included, and
     * moveLeftTo and moveTopTo convert back the same way.
     */
    private fun mmToPx(value: Float): Float = labelView.toPixels(value)

    private fun pxToMM(value: Float): Float = labelView.toLabelUnits(value)

    /**
     * The order matters: right and bottom come from the sizes, the select box from the rect, the
     * handles from the select box, and the midpoint from the rect. The pivot is not touched.
     */
    open fun initSize() {
        initContentRectByContentSize()
        initSelectRectByContentRect()
        initStretchRect()
        initMidpoint()
    }

    fun invalidateView() {
        labelView.invalidate()
    }

    /**
     * Restores the rule that the select box is contentRect grown by lineWidth on every side.
     */
    fun initSelectRectByContentRect() {
        selectRect.apply {
            left = contentRect.left - lineWidth
            right = contentRect.right + lineWidth
            top = contentRect.top - lineWidth
            bottom = contentRect.bottom + lineWidth
        }
    }

    /**
     * Left and top are kept; only right and bottom follow contentWidth and contentHeight.
     */
    fun initContentRectByContentSize() {
        contentRect.bottom = contentRect.top + contentHeight
        contentRect.right = contentRect.left + contentWidth
    }


    /**
     * Passes resetContentSize true, so the view is redrawn after a successful change.
     */
    open fun notifySelectChange(dWidth: Float, dHeight: Float) {
        notifySelectChange(dWidth, dHeight, true)
    }

    /**
     * 更新选择框大小
     * @param dWidth 选择框宽度增量
     * @param dHeight 选择框高度增量
     */
    open fun notifySelectChange(
        dWidth: Float,
        dHeight: Float,
        resetContentSize: Boolean
    ): Boolean {
        //        判断是否允许缩小
        if ((dWidth < 0 || dHeight < 0) && (selectRect.width() + dWidth < minWidth || selectRect.height() + dHeight < minHeight)) {
            // Shrinking is refused when either resulting side of the select box would fall below
            // minWidth or minHeight; the test uses the select box, which is 2×lineWidth larger
            // than the content.
            return false
        }
        if (dWidth == 0f && dHeight == 0f) {
            return false
        }
        // Locked elements and elements without a visible select box are not resized; nothing has
        // been changed yet at this point.
        if (!canMove || !showSelectRect) return false
        selectRect.right += dWidth
        val right = selectRect.right
        selectRect.bottom += dHeight
        val bottom = selectRect.bottom
        // width and height are the content size implied by the moved select box. E.g. box 0..104,
        // lineWidth 2 and dWidth 10: right becomes 114, so width is 110.
        val width = right - selectRect.left - lineWidth * 2
        val height = bottom - selectRect.top - lineWidth * 2

        // Free scaling copies the new size; the setters also move midPoint, and at non-zero angles
        // the pivot and rect.
        if (!equalScaling) {
            contentWidth = width
            contentHeight = height
        } else {
            // With equal scaling and canChangeSize false, the box keeps its moved edges, the
            // content keeps its size, and true is returned without notifying the size listener.
            if (!canChangeSize) {
                if (resetContentSize) {
                    invalidateView()
                }
                initStretchRect()
                return true
            }
            // The larger change drives and the other follows the aspect ratio. E.g. content
            // 100×50, dWidth 10, dHeight 2: the follow height is 10×50/100 = 5, giving 110×55. The
            // guard applies it only if the implied size moved the same way.
            if (abs(dWidth) > abs(dHeight)) {
                /* 比例缩放 */
                val followDHeight = dWidth * contentHeight / contentWidth
                if ((dWidth > 0 && width > contentWidth) || (dWidth < 0 && width < contentWidth)) {
                    contentWidth += dWidth
                    contentHeight += followDHeight
                }
            } else {
                /* 比例缩放 */
                val followDWidth = dHeight * contentWidth / contentHeight
                if ((dHeight > 0 && height > contentHeight) || (dHeight < 0 && height < contentHeight)) {
                    contentWidth += followDWidth
                    contentHeight += dHeight
                }
            }
            // The select box is rebuilt from the final content size, replacing the raw edge moves
            // made above.
            selectRect.right = selectRect.left + contentWidth + lineWidth * 2
            selectRect.bottom = selectRect.top + contentHeight + lineWidth * 2
        }

        initStretchRect()
        if (resetContentSize) {
            invalidateView()
        }
        contentSizeChangeLister?.onContentSizeChanged(this)
        return true
    }


    /**
     * 初始化拉伸操作图标
     */
    fun initStretchRect() {
        // 更新右侧和底部拉伸图标区域
        if (!canStretchable) {
            // When stretching is off, the handle rects keep their previous values.
            return
        }
        stretchRightRect.apply {
            // Each handle is a stretchBitmapSize square centred on the midpoint of the box's right
            // or bottom edge; stretchBitmapSize is an Int, so halving rounds down. E.g. size 28,
            // right edge 200: left 186, right 214.
            left = (selectRect.right - stretchBitmapSize / 2)
            top = ((selectRect.top + selectRect.bottom) / 2 - stretchBitmapSize / 2)
            right = left + stretchBitmapSize
            bottom = top + stretchBitmapSize
        }
        if (canStretchableBottom) {
            stretchBottomRect.apply {
                left = ((selectRect.left + selectRect.right) / 2 - stretchBitmapSize / 2)
                top = (selectRect.bottom - stretchBitmapSize / 2)
                right = left + stretchBitmapSize
                bottom = top + stretchBitmapSize
            }
        }
    }

    fun initMidpoint() {
        midPoint.x = (contentRect.left + contentRect.right) / 2
        midPoint.y = (contentRect.top + contentRect.bottom) / 2
    }

    /**
     * rotatePoint is reset only here (from applyRotate, analysis and noticeProportionChange) and
     * is otherwise just translated, so after resizes it can differ from midPoint.
     */
    fun initRotatePoint() {
        rotatePoint.x = (contentRect.left + contentRect.right) / 2
        rotatePoint.y = (contentRect.top + contentRect.bottom) / 2
    }

    /**
     * 根据内容框底部更新选择框底部
     */
    fun changeSelectRectBottom() {
        // Only the bottom edge is synced; the other edges of the select box stay as they are.
        selectRect.bottom = contentRect.bottom + lineWidth
    }


    /**
     * 通知内容大小改变，子类可重写
     */
    open fun addContentSize() {
        contentSizeChangeLister?.onContentSizeChanged(this)
    }

    /**
     * 通知内容大小改变，子类可重写
     */
    open fun minusContentSize() {
        contentSizeChangeLister?.onContentSizeChanged(this)
    }

    // 绘制框
    open fun drawSelectRect(canvas: Canvas) {
        // Drawn only for a selected element with showSelectRect on; when canMove is false both
        // handles show the lock icon.
        if (showSelectRect && selected) {
            canvas.drawRect(selectRect, selectPaint)
            if (canStretchable) {
                /* 绘制拉伸按钮 */
                val size = stretchBitmapSize.toFloat()
                val stretchBitmap = if (canMove) stretchRightBitmap else stretchLockBitmap
                BitmapHelper.drawBitmapRect(
                    canvas,
                    stretchBitmap,
                    size,
                    size,
                    stretchRightRect.left,
                    stretchRightRect.top,
                    bitmapPaint
                )


                if (canStretchableBottom) {
                    val stretchBitmap = if (canMove) stretchBottomBitmap else stretchLockBitmap
                    BitmapHelper.drawBitmapRect(
                        canvas,
                        stretchBitmap,
                        size,
                        size,
                        stretchBottomRect.left,
                        stretchBottomRect.top,
                        bitmapPaint
                    )
                }
            }
        }
    }

    /*
    保存为json格式数据
     */
    open fun save(): JSONObject {
        // Sizes are written in view pixels without a proportion factor. put stores each RectF
        // object, and its text form "RectF(l, t, r, b)" relative to the origin is what
        // getRectFByJson parses.
        jsonObject.put("W", contentWidth)
        jsonObject.put("H", contentHeight)
        val rect = RectF()
        rect.left = contentRect.left - labelView.originX
        rect.top = contentRect.top - labelView.originY
        rect.right = contentRect.right - labelView.originX
        rect.bottom = contentRect.bottom - labelView.originY
        jsonObject.put("contentRect", rect)
        jsonObject.put("isGeometric", if (equalScaling) 1 else 0)

        // The saved box is always contentRect grown by lineWidth; afterwards the field is pointed
        // back at the copy taken before, so the live box keeps any other shape.
        val lastSelectRect = RectF(selectRect)
        initSelectRectByContentRect()
        val newRect = RectF()
        newRect.left = selectRect.left - labelView.originX
        newRect.top = selectRect.top - labelView.originY
        newRect.right = selectRect.right - labelView.originX
        newRect.bottom = selectRect.bottom - labelView.originY
        jsonObject.put("selectRect", newRect)
        //            还原原选择框
        selectRect = lastSelectRect
        // 层级关系
        jsonObject.put("num", drawIndex)
        //  旋转角度
        jsonObject.put("rotate", rotate)
        // Midpoint and pivot are stored relative to the origin; analysis reads them back as
        // rotate_x/rotate_y and rotate_x_new/rotate_y_new.
        jsonObject.put("rotate_x", (midPoint.x - labelView.originX))
        jsonObject.put("rotate_y", (midPoint.y - labelView.originY))
        jsonObject.put("rotate_x_new", (rotatePoint.x - labelView.originX))
        jsonObject.put("rotate_y_new", (rotatePoint.y - labelView.originY))

        //                是否可以移动
        jsonObject.put("isHasMoveLabelPermissions", if (canMove) 0 else 1)
        // Only the parameters of the active serialize type are written.
        jsonObject.put("serializeType", serializeType.value)

        if (serializeType == SerializeType.NUMBER) {
            //                序列化参数
            val serializeJSonObject = JSONObject().apply {
                put("prefix", prefix)
                put("suffix", suffix)
                put("incrementValue", incrementValue)
            }
            jsonObject.put("serializeJSONObject", serializeJSonObject)
        } else if (serializeType == SerializeType.EXCEL) {
            jsonObject.put("columnName", columnName)
        }
        return jsonObject
    }


    /**
     * Uses resetContentSize true: the move is clamped to the view and refused for locked elements.
     */
    fun changeLeftAndTop(dLeft: Float, dTop: Float): FloatArray {
        return changeLeftAndTop(dLeft, dTop, true)
    }

    /**
     * 更新内容框和选择框坐标并更新拉伸图标
     *
     * @param dLeft LEFT增量
     * @param dTop  TOP增量
     */

    open fun changeLeftAndTop(
        dLeft: Float,
        dTop: Float,
        resetContentSize: Boolean
    ): FloatArray {
        // Returns the move actually applied; a zero request returns zeros without notifying.
        if (dLeft == 0f && dTop == 0f) {
            return floatArrayOf(0f, 0f)
        }
        var newDLeft = dLeft
        var newDTop = dTop

        // true marks a user move: locked elements stay put and the delta is clamped to the view.
        // false moves freely, as alignment, centring, loading and bitmap rendering do.
        if (resetContentSize) {
            if (!canMove) {
                return floatArrayOf(0f, 0f)
            }

            val clampedDelta = clampMoveDelta(dLeft, dTop)
            newDLeft = clampedDelta[0]
            newDTop = clampedDelta[1]

            if (newDLeft == 0f && newDTop == 0f) {
                return clampedDelta
            }
        }

        // 更新旋转点
        translateRotatePoint(newDLeft, newDTop)
        // Pivot, midpoint, rect and select box all shift by the same delta, so their layout is
        // kept; right and bottom are reapplied from contentWidth and contentHeight.
        translateMidPoint(newDLeft, newDTop)
        // 更新内容框
        contentRect.left += newDLeft
        contentRect.top += newDTop
        initContentRectByContentSize()
        selectRect.apply {
            left += newDLeft
            right += newDLeft
            top += newDTop
            bottom += newDTop
        }
        initStretchRect()
        // Fires for every applied move, including the temporary ones in createContentBitmap.
        positionChangeLister?.onPositionChanged(this)
        return floatArrayOf(newDLeft,newDTop)
    }

    // 限制移动量，使选择框不超出标签视图
    private fun clampMoveDelta(requestedDLeft: Float, requestedDTop: Float): FloatArray {
        // Works on the select box corners as seen on screen. At 90°, 180° and 270° they are turned
        // about rotatePoint and relabelled so that topLeft, bottomLeft and bottomRight name the
        // on-screen corners; other angles use the unturned box.
        var clampedDLeft = requestedDLeft
        var clampedDTop = requestedDTop

        val labelViewWidth = labelView.width
        val labelViewHeight = labelView.height

        var topLeft = PointF(selectRect.left, selectRect.top)
        var bottomLeft = PointF(selectRect.left, selectRect.bottom)
        val topRight = PointF(selectRect.right, selectRect.top)
        var bottomRight = PointF(selectRect.right, selectRect.bottom)

        if (rotate != 0) {
            val rotatedBottomLeft = PathAndGeometryUtils.rotatePointAround(rotatePoint, bottomLeft, rotate)
            val rotatedTopLeft = PathAndGeometryUtils.rotatePointAround(rotatePoint, topLeft, rotate)
            val rotatedTopRight = PathAndGeometryUtils.rotatePointAround(rotatePoint, topRight, rotate)
            val rotatedBottomRight = PathAndGeometryUtils.rotatePointAround(rotatePoint, bottomRight, rotate)

            when (rotate) {
                90 -> {
                    bottomRight = rotatedTopRight
                    topLeft = rotatedBottomLeft
                    bottomLeft = rotatedBottomRight
                }

                180 -> {
                    bottomLeft = rotatedTopRight
                    topLeft = rotatedBottomRight
                    bottomRight = rotatedTopLeft
                }

                270 -> {
                    topLeft = rotatedTopRight
                    bottomRight = rotatedBottomLeft
                    bottomLeft = rotatedTopLeft
                }
            }
        }


        // Right overflow is checked first, e.g. view width 400, right corner at 380 and dLeft 30
        // gives 20; left overflow past 0 is checked only when the right fits. The same is done
        // vertically against the view height.
        if (bottomRight.x + clampedDLeft > labelViewWidth) {
            clampedDLeft = labelViewWidth - bottomRight.x
        } else if (topLeft.x + clampedDLeft < 0) {
            clampedDLeft = -topLeft.x
        }

        if (bottomLeft.y + clampedDTop > labelViewHeight) {
            clampedDTop = labelViewHeight - bottomLeft.y
        } else if (topLeft.y + clampedDTop < 0) {
            clampedDTop = -topLeft.y
        }

        return floatArrayOf(clampedDLeft, clampedDTop)
    }


    private fun translateMidPoint(dLeft: Float, dTop: Float) {
        midPoint.x += dLeft
        midPoint.y += dTop
    }

    private fun translateRotatePoint(dLeft: Float, dTop: Float) {
        rotatePoint.x += dLeft
        rotatePoint.y += dTop
    }

    // 设置内容框左上角，超出标签视图时贴齐右侧和底部
    fun setContentRectLeftAndTop(left: Float, top: Float) {
        // Only right and bottom overflow are corrected, e.g. view width 300, contentWidth 100 and
        // left 250 give left 200; values below 0 are kept. initSize then rebuilds the box, handles
        // and midpoint.
        val labelViewHeight = labelView.height
        val newTop = if (top + contentHeight > labelViewHeight) labelViewHeight - contentHeight else top
        val labelViewWidth = labelView.width
        val newLeft = if (left + contentWidth > labelViewWidth) labelViewWidth - contentWidth else left
        contentRect.left = newLeft
        contentRect.top = newTop
        initSize()
    }

    /**
     * Shifts the rect, select box and handles without touching midPoint or rotatePoint, and
     * without clamping or listeners; the size setters call it and move those points themselves.
     */
    open fun changeContentRectLeftAndTop(dLeft: Float, dTop: Float) {
        if (dLeft == 0f && dTop == 0f) {
            return
        }
        contentRect.left += dLeft
        contentRect.top += dTop
        initContentRectByContentSize()
        selectRect.apply {
            left += dLeft
            right += dLeft
            top += dTop
            bottom += dTop
        }
        initStretchRect()
    }

    open fun changeContent(content: String?) {
        // A null content is ignored; this base method stores originalContent and notifies, but
        // does not assign content.
        if (content != null) {
            originalContent = content
            contentChangeLister?.onContentChanged(content)
        }
    }

    fun refreshGoodsContent() {
        // Does nothing when the view has no goods model; NONE sets the content to an empty string.
        val goods = labelView.goodsModel ?: return
        val goodsContent = when (goodsBarcodeType) {
            GoodsBarcodeType.NONE -> ""
            GoodsBarcodeType.GOODSNAME -> goods.goodsName
            GoodsBarcodeType.BARCODE -> goods.barcode
            GoodsBarcodeType.PRICE -> goods.price
            GoodsBarcodeType.BRAND -> goods.brand
            GoodsBarcodeType.SUPPLIER -> goods.supplier
            GoodsBarcodeType.STANDARD -> goods.standard
        }
        changeContent(goodsContent)
    }

    open fun nextTimeContent(): Boolean {
        return false
    }

    //  将json中的RectF字符串解析为RectF
    fun getRectFByJson(json: String?, proportion: Float): RectF {
        // Null input gives an empty RectF; on a parse error the coordinates set before the failure
        // are returned.
        val rectF = RectF()
        if (json == null) {
            return rectF
        }
        try {
//            json格式，如 RectF(2.16, -2.16, 6.66, 2.186)
            val rectString = json.substring(json.indexOf("(") + 1, json.indexOf(")"))
            val array = rectString.split(",".toRegex()).toTypedArray()

            rectF.left = (array[0].toFloat() / proportion + labelView.originX)
            rectF.top = array[1].toFloat() / proportion + labelView.originY
            rectF.right = array[2].toFloat() / proportion + labelView.originX
            rectF.bottom = array[3].toFloat() / proportion + labelView.originY

        } catch (e: Exception) {
            timber.log.Timber.e(e)
        }
        return rectF
    }

    // 获得选择框实际宽度
    fun getActualWidthMM(): Float {
        // Size along the screen axes: at 90° and 270° the sides swap, so 100×40 px at 90° reports
        // its width from the 40 px.
        val result: Float = when (rotate) {
            90, 270 -> {
                // 在90或270度时宽等于选择数据中的高
                contentHeight
            }
            else -> {
                contentWidth
            }
        }
        return pxToMM(result)
    }

    // 获得实际选择框高度
    fun getActualHeightMM(): Float {
        val result: Float = when (rotate) {
            90, 270 -> {
                // 在90或270度时高等于选择数据中的宽
                contentWidth
            }
            else -> {
                contentHeight
            }
        }
        return pxToMM(result)
    }

    // 不考虑旋转的内容宽度
    fun getTrueWidthMM(): Float = pxToMM(contentWidth)

    // 不考虑旋转的内容高度
    fun getTrueHeightMM(): Float = pxToMM(contentHeight)

    //    将内容转换为Bitmap用于打印
    fun getControlBitmapModel(printDensity: Int): ControlBitmapModel? {
        val contentBitmap = createContentBitmap(printDensity) ?: return null
        ControlBitmapModel().run {
            // x and y are the unturned top-left in millimetres from the origin. center is the
            // pivot relative to the origin divided by proportion and printerPixels, and the angle
            // is passed separately as rotation.
            x = pxToMM(contentRect.left - labelView.originX)
            y = pxToMM(contentRect.top - labelView.originY)
            // Widths under 0.5 mm are sent as 1 mm; height is passed as it is.
            width = if (getTrueWidthMM() < 0.5) {
                1f
            } else {
                getTrueWidthMM()
            }
            height = getTrueHeightMM()
            bitmap = BitmapHelper.thresholdBitmap(contentBitmap, printDensity, false)
            rotation = this@LabelElement.rotate
            center = PointF(
                (this@LabelElement.rotatePoint.x - labelView.originX) / labelView.proportion / labelView.printerPixels,
                (this@LabelElement.rotatePoint.y - labelView.originY) / labelView.proportion / labelView.printerPixels
            )
            return this
        }
    }

    // 处理内容绘制到Bitmap
    private fun createContentBitmap(printDensity: Int): Bitmap? {
        try {
            // 打印绘制前设置阈值
            if (this is BitmapLabel) {
                threshold = printDensity
            }
            val width = contentRect.width()
            val height = contentRect.height()
            // An empty or inverted rect gives no bitmap, so getControlBitmapModel returns null.
            if (width <= 0 || height <= 0) {
                return null
            }

            var originRect = RectF(contentRect)
            //  将原来内容矩阵移动到（0，0）位置
            changeLeftAndTop(-originRect.left, -originRect.top, false)
            // The content has just been moved to (0,0) without clamping, so drawContent paints at
            // the bitmap origin. The bitmap is one pixel larger than the truncated size, e.g.
            // 100.6×40.2 gives 101×41.
            val bitmap =
                Bitmap.createBitmap(width.toInt() + 1, height.toInt() + 1, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawFilter =
                PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            canvas.drawColor(-1) //  白色背景
            drawContent(canvas)
//            还原原始位置
            changeLeftAndTop(originRect.left, originRect.top, false)
            // The element was moved back by the original left and top, which also fired the
            // position listener.
            return bitmap
        } catch (e: Exception) {
            timber.log.Timber.e(e)
        }
        return null
    }

    /**
     * Runs the given action, then redraws the view.
     */
    fun handleSelectControl(handle: () -> Unit) {
        handle.invoke()
        invalidateView()
    }

    private fun getRotatedTopLeft(): PointF {
        // Picks the corner that ends up top-left on screen after turning about rotatePoint:
        // left-bottom at 90°, right-bottom at 180°, right-top at 270°; other angles use the
        // unturned left-top.
        val topLeft = when (rotate) {
            90 -> {
                val leftBottom = PointF(contentRect.left, contentRect.bottom)
                PathAndGeometryUtils.rotatePointAround(rotatePoint, leftBottom, rotate)
            }

            180 -> {
                val rightBottom = PointF(contentRect.right, contentRect.bottom)
                PathAndGeometryUtils.rotatePointAround(rotatePoint, rightBottom, rotate)
            }

            270 -> {
                val rightTop = PointF(contentRect.right, contentRect.top)
                PathAndGeometryUtils.rotatePointAround(rotatePoint, rightTop, rotate)
            }

            else -> {
                PointF(contentRect.left, contentRect.top)
            }
        }
        return topLeft
    }

    private fun getRotatedBottomRight(): PointF {
        // The on-screen bottom-right comes from right-top at 90°, left-top at 180° and left-bottom
        // at 270°; other angles use the unturned right-bottom.
        val bottomRight = when (rotate) {
            90 -> {
                val rightTop = PointF(contentRect.right, contentRect.top)
                PathAndGeometryUtils.rotatePointAround(rotatePoint, rightTop, rotate)
            }

            180 -> {
                val leftTop = PointF(contentRect.left, contentRect.top)
                PathAndGeometryUtils.rotatePointAround(rotatePoint, leftTop, rotate)
            }

            270 -> {
                val leftBottom = PointF(contentRect.left, contentRect.bottom)
                PathAndGeometryUtils.rotatePointAround(rotatePoint, leftBottom, rotate)
            }

            else -> {
                PointF(contentRect.right, contentRect.bottom)
            }
        }
        return bottomRight
    }

    // 获取旋转后的真实内容区域信息
    fun getActualLeftTopMM(): FloatArray {
        // Returns [left, top] in millimetres from the origin, taken after rotation.
        val rotatedTopLeft = getRotatedTopLeft()
        val actualLeft: Float = rotatedTopLeft.x - labelView.originX
        val actualTop: Float = rotatedTopLeft.y - labelView.originY
        return floatArrayOf(pxToMM(actualLeft), pxToMM(actualTop))
    }

    /**
     * Returns [right, bottom] in millimetres from the origin, taken after rotation.
     */
    fun getActualRightBottomMM(): FloatArray {
        val rotatedBottomRight = getRotatedBottomRight()
        val actualRight: Float = rotatedBottomRight.x - labelView.originX
        val actualBottom: Float = rotatedBottomRight.y - labelView.originY
        return floatArrayOf(pxToMM(actualRight), pxToMM(actualBottom))
    }

    /**
     * These codes are what save writes and analysis reads as "serializeType"; fromValue maps any
     * unknown code to NONE.
     */
    enum class SerializeType(val value: Int) {
        NUMBER(1),
        EXCEL(2),
        NONE(3);

        companion object {
            // 枚举的伴生对象
            fun fromValue(value: Int): SerializeType {
                return when (value) {
                    1 -> NUMBER
                    2 -> EXCEL
                    else -> NONE // 默认返回 NONE
                }
            }
        }
    }

    // 商品条码枚举类型
    enum class GoodsBarcodeType {
        NONE,
        GOODSNAME,
        BARCODE,
        PRICE,
        BRAND,
        SUPPLIER,
        STANDARD
    }

}
