/*
 * A FrameLayout that fits a label sized in mm into the view, draws it with an optional tail, a
 * background bitmap and its elements, lets touches select, move and stretch those elements, and
 * saves, loads, exports and prints the label. Label size and printerPixels feed layoutLabel, which
 * derives proportion, pixelWidth/pixelHeight and originX and tells each element the ratio when
 * these change. Touch handling, drawing, the one-second timer, the file code and the print path
 * all share the controls list and each element's selected flag. Loading must set the printer
 * pixels and size before reading elements, because the stored element pixels are divided by saved
 * proportion over the current one.
 */
package com.galmedex.mtlabel.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import app.label.BarcodeElement
import app.label.BitmapLabel
import app.label.DateTimeElement
import app.label.LabelElement
import app.label.LineElement
import app.label.QrCodeElement
import app.label.ShapeContent
import app.label.TableControl
import app.label.TextElement
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.SizeUtils
import com.galmedex.mtlabel.manager.BitmapHelper
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.model.GoodsModel
import com.galmedex.mtlabel.ui.model.LabelModel
import com.galmedex.mtlabel.ui.model.SheetModel
import com.galmedex.mtlabel.ui.utils.PathAndGeometryUtils
import com.hjq.gson.factory.GsonFactory
import label.model.ControlBitmapModel
import label.model.PrintModel
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.min

class LabelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Outcome of a load: FAIL_OOM when an OutOfMemoryError was caught, FAIL_ERR for any other
     * Throwable.
     */
    enum class SaveResult { SUCCESS, FAIL_OOM, FAIL_ERR }

    /**
     * In SINGLE mode a hit deselects every other element and the selected element's stretch handle
     * can be dragged; in MULTIPLE mode a tap without movement on an already selected element
     * deselects it.
     */
    enum class SelectionMode { SINGLE, MULTIPLE }

    enum class TailDirection(val value: Int) {
        LEFT(0), RIGHT(1), TOP(2), BOTTOM(3);

        companion object {
            /**
             * The value is what the file stores under "tailDirection"; an unknown number such as 7
             * falls back to LEFT.
             */
            fun fromValue(value: Int): TailDirection = values().firstOrNull { it.value == value } ?: LEFT
        }
    }

    /**
     * SINGLE mode reports through onControlSelected, MULTIPLE mode through onSelectionChanged.
     */
    interface SelectionListener {
        fun onControlSelected(control: LabelElement?)
        fun onSelectionChanged(selectedControls: List<LabelElement>)
    }

    interface CanMoveListener {
        /**
         * isLocked is true when the selection has just been made immovable.
         */
        fun onCanMoveChanged(isLocked: Boolean)
    }

    interface DoubleTapListener {
        /**
         * Only called when a double tap happens while some element is selected.
         */
        fun onDoubleTap(labelView: LabelView?)
    }

    interface NameChangeListener {
        fun onLabelNameChanged(name: String?)
    }

    interface SizeChangeListener {
        /**
         * Each method fires only when that dimension really changed, and is given the new value in
         * mm.
         */
        fun onLabelWidthChanged(labelWidth: Int)
        fun onLabelHeightChanged(labelHeight: Int)
    }

    interface TailLengthListener {
        fun onTailLengthChanged(length: Float)
    }

    interface SaveListener {
        fun onSaveStart()
        fun onSaveSuccess()
        fun onSaveFail()
    }

    companion object {
        /** Written as "version"; files without it (0) get the old rotation fix in LabelElement.analysis. */
        const val FILE_VERSION = 1
    }

    /** Elements in insertion order; drawing sorts them by drawIndex. */
    val controls: MutableList<LabelElement> = CopyOnWriteArrayList()
    /**
     * Changing the mode leaves the current selection as it is; it only decides how later touches
     * and notifySelectionListener behave.
     */
    var selectionMode = SelectionMode.SINGLE

    /**
     * A new view starts as a 40 × 30 mm label.
     */
    private var labelWidthValue = 40
    private var labelHeightValue = 30
    /** Label size in mm. */
    val labelWidth: Int get() = labelWidthValue
    val labelHeight: Int get() = labelHeightValue

    /**
     * Starts at 8; setPrinterPixels refits the label and can rescale every element.
     */
    private var printerPixelsValue = 8f
    /** Printer dots per mm. */
    val printerPixels: Float get() = printerPixelsValue

    /** View pixels per printer dot: the label is fitted into the view. */
    var proportion = 1f
        private set
    /** The label spans originX..originX + pixelWidth, originY..originY + pixelHeight; it is centred horizontally. */
    var pixelWidth = 0
        private set
    var pixelHeight = 0
        private set
    var originX = 0f
        private set
    /**
     * Always 0, so the label sits at the view's top edge.
     */
    val originY = 0f
    /**
     * Inside layoutLabel it holds the previous originX for the change test; once layoutLabel
     * returns it equals originX.
     */
    var lastOriginX = 0f
        private set
    /**
     * The shorter label side in view pixels, e.g. 810 for a 1080 × 810 px label.
     */
    val defaultContentSize: Float get() = min(pixelWidth, pixelHeight).toFloat()

    private var labelNameValue = ""
    val labelName: String get() = labelNameValue
    private var fileNameValue: String? = null
    var filePath: String? = null
    /**
     * MD5 of the label JSON without the thumbnail, as last saved or loaded; null means the label
     * was never saved or loaded.
     */
    private var savedJsonHash: String? = null
    private var fileVersionValue = FILE_VERSION
    /** The version of the loaded file. */
    val fileVersion: Int get() = fileVersionValue
    /**
     * Only stored and written to the file, with 128 as default.
     */
    private var concentrationValue = 128
    private var printDirectionValue = 0
    val printDirection: Int get() = printDirectionValue
    var isMirror = false
    private var tailDirectionValue = TailDirection.LEFT
    val tailDirection: TailDirection get() = tailDirectionValue
    private var tailLengthValue = 0f
    /** Tail length in mm. */
    val tailLength: Float get() = tailLengthValue
    /**
     * For example 5 mm × 8 dots × proportion 3.375 = 135 px.
     */
    val tailLengthPx: Float get() = toPixels(tailLength)
    private var backgroundBitmapValue: Bitmap? = null
    val backgroundBitmap: Bitmap? get() = backgroundBitmapValue
    private var backgroundVisible = true
    private var cornerRadiusValue = SizeUtils.dp2px(6f).toFloat()
    val cornerRadius: Float get() = cornerRadiusValue
    val isRulerEnabled = false
    private var serializePositionValue = 1
    val serializePosition: Int get() = serializePositionValue

    var goodsModel: GoodsModel? = null
    /**
     * currentExcel indexes sheets; currentSheet is null when that index is out of range.
     */
    private var sheets: List<SheetModel> = emptyList()
    private var currentExcel = 0
    var currentSheet: SheetModel? = null
        private set
    var excelFileName = ""
        private set

    /**
     * A copy of the latest touch event; the previous copy is recycled on each new event and by
     * release.
     */
    var lastMotionEvent: MotionEvent? = null
        private set
    private var touchEnabled = true
    /**
     * touchControl is the element hit at ACTION_DOWN, stretchControl the selected element whose
     * stretch handle was hit; at most one of them drives a drag.
     */
    private var touchControl: LabelElement? = null
    private var stretchControl: LabelElement? = null
    /**
     * The hit element's selected state before this touch, used at ACTION_UP to toggle it off in
     * MULTIPLE mode.
     */
    private var touchWasSelected = false
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var downX = 0f
    private var downY = 0f
    /**
     * Becomes true once the finger leaves touchSlop of the down point and stays true until the
     * next ACTION_DOWN.
     */
    private var moved = false
    /**
     * How many 2 mm cascade steps addControl offsets the next new element.
     */
    private var nextItemIndex = 0

    private var selectionListener: SelectionListener? = null
    private var canMoveListener: CanMoveListener? = null
    private var doubleTapListener: DoubleTapListener? = null
    private var tailLengthListener: TailLengthListener? = null
    /**
     * Listener lists are copy-on-write, so they can be iterated while listeners are added or
     * removed.
     */
    private val nameChangeListeners: MutableList<NameChangeListener> = CopyOnWriteArrayList()
    private val sizeChangeListeners: MutableList<SizeChangeListener> = CopyOnWriteArrayList()
    private val onDrawListeners: MutableList<ViewTreeObserver.OnDrawListener> = CopyOnWriteArrayList()

    private val timerHandler = Handler(Looper.getMainLooper())
    private var timerRunning = false
    /**
     * Runs on the main looper: each second every element is asked for its next time content, the
     * view is redrawn only if any reported a change, and the task posts itself again, so it keeps
     * ticking until release removes it.
     */
    private val timerTask = object : Runnable {
        override fun run() {
            var changed = false
            for (control in controls) {
                if (control.nextTimeContent()) changed = true
            }
            if (changed) invalidate()
            timerHandler.postDelayed(this, 1000L)
        }
    }

    private val labelRect = RectF()
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val tailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Double taps on empty space are swallowed; the listener only hears about them when a
            // selection exists.
            if (selectedControl != null) doubleTapListener?.onDoubleTap(this@LabelView)
            return true
        }
    })

    init {
        // A ViewGroup skips onDraw by default; without this the label and its elements would not
        // be drawn.
        setWillNotDraw(false)
    }

    /**
     * Both are recomputed on every read in insertion order; selectedControl is the first selected
     * element in that order, or null.
     */
    val selectedControls: List<LabelElement> get() = controls.filter { it.selected }
    val selectedControl: LabelElement? get() = controls.firstOrNull { it.selected }

    /**
     * For example 2 mm × 8 dots × proportion 3.375 = 54 view pixels; toLabelUnits is the inverse
     * and gives mm.
     */
    fun toPixels(mm: Float): Float = mm * printerPixels * proportion

    fun toLabelUnits(px: Float): Float = px / printerPixels / proportion

    fun setSelectionListener(listener: SelectionListener?) {
        selectionListener = listener
    }

    fun setCanMoveListener(listener: CanMoveListener?) {
        canMoveListener = listener
    }

    fun setDoubleTapListener(listener: DoubleTapListener?) {
        doubleTapListener = listener
    }

    fun setTailLengthListener(listener: TailLengthListener?) {
        tailLengthListener = listener
    }

    fun addNameChangeListener(listener: NameChangeListener) {
        nameChangeListeners.add(listener)
    }

    fun addSizeChangeListener(listener: SizeChangeListener) {
        sizeChangeListeners.add(listener)
    }

    fun addOnDrawListener(listener: ViewTreeObserver.OnDrawListener) {
        onDrawListeners.add(listener)
    }

    fun removeOnDrawListener(listener: ViewTreeObserver.OnDrawListener) {
        onDrawListeners.remove(listener)
    }

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    fun setBackgroundVisible(visible: Boolean) {
        backgroundVisible = visible
    }

    fun setCornerRadius(radius: Float) {
        cornerRadiusValue = radius
    }

    fun setSavedJsonHash(hash: String?) {
        savedJsonHash = hash
    }

    fun setFileVersion(version: Int) {
        fileVersionValue = version
    }

    fun setFileName(name: String?) {
        fileNameValue = name
    }

    fun setConcentration(concentration: Int) {
        concentrationValue = concentration
    }

    fun setLabelName(name: String?) {
        // A null name is stored as an empty string, but the listeners get the argument unchanged,
        // null included.
        labelNameValue = name ?: ""
        runOnMain { nameChangeListeners.forEach { it.onLabelNameChanged(name) } }
    }

    fun setPrintDirection(direction: Int) {
        printDirectionValue = direction
    }

    fun setTailDirection(direction: TailDirection) {
        tailDirectionValue = direction
        // postInvalidate is used because LoadTask calls these setters from an IO thread.
        postInvalidate()
    }

    fun setTailLength(length: Float) {
        // Negative lengths clamp to 0, so decreaseTailLength at 0.5 mm gives 0; the listener gets
        // the clamped value.
        tailLengthValue = length.coerceAtLeast(0f)
        runOnMain { tailLengthListener?.onTailLengthChanged(tailLengthValue) }
        postInvalidate()
    }

    fun increaseTailLength() {
        setTailLength(tailLength + 1f)
    }

    fun decreaseTailLength() {
        setTailLength(tailLength - 1f)
    }

    fun setBackgroundBitmap(bitmap: Bitmap?) {
        backgroundBitmapValue = bitmap
        postInvalidate()
    }

    fun setPrinterPixels(pixels: Float) {
        printerPixelsValue = pixels
        layoutLabel()
    }

    fun setSerializePosition(position: Int) {
        serializePositionValue = position
    }

    /**
     * Sets the label size in mm; the view fits the label again and every element is rescaled.
     */
    fun setLabelSize(width: Int, height: Int) {
        // Changes are detected before the fields are overwritten so each size listener fires only
        // for its own dimension; the fit runs on the calling thread, while listeners and
        // requestLayout go to the main thread.
        val widthChanged = width != labelWidthValue
        val heightChanged = height != labelHeightValue
        labelWidthValue = width
        labelHeightValue = height
        layoutLabel()
        runOnMain {
            if (widthChanged) sizeChangeListeners.forEach { it.onLabelWidthChanged(width) }
            if (heightChanged) sizeChangeListeners.forEach { it.onLabelHeightChanged(height) }
            requestLayout()
        }
        postInvalidate()
    }

    fun setFitWidth(width: Int) {
        setLabelSize(width, labelHeight)
    }

    fun setFitHeight(height: Int) {
        setLabelSize(labelWidth, height)
    }

    private fun layoutLabel() {
        // Nothing happens until the view has been measured and the label size is positive, so
        // proportion keeps its last value (1 at first) until then.
        if (width <= 0 || height <= 0 || labelWidth <= 0 || labelHeight <= 0) return
        val lastProportion = proportion
        lastOriginX = originX
        // The label fills the view on its tighter axis: a 1080 × 810 view with a 40 × 30 mm label
        // at 8 dots per mm gives min(1080/320, 810/240) = 3.375, so pixelWidth 1080, pixelHeight
        // 810 and originX 0.
        proportion = min(width / (labelWidth * printerPixels), height / (labelHeight * printerPixels))
        pixelWidth = (labelWidth * printerPixels * proportion).toInt()
        pixelHeight = (labelHeight * printerPixels * proportion).toInt()
        originX = (width - pixelWidth) / 2f
        if (lastProportion != proportion || lastOriginX != originX) {
            // Elements receive old over new proportion, so growing from 1 to 2 passes 0.5; a shift
            // of originX alone also triggers the call.
            controls.forEach { it.noticeProportionChange(lastProportion / proportion) }
        }
        lastOriginX = originX
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        var h = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // Unless the height is fixed, it follows the label's aspect ratio: a 1080 px width and a
        // 40 × 30 mm label give 1080 × 30 / 40 = 810 (integer division), capped by the given
        // height under AT_MOST.
        if (heightMode != MeasureSpec.EXACTLY && labelWidth > 0) {
            val fit = w * labelHeight / labelWidth
            h = if (heightMode == MeasureSpec.AT_MOST) min(fit, h) else fit
        }
        setMeasuredDimension(w, h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new size changes the fit, so proportion, pixel size and origin are derived again here.
        layoutLabel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawing order: tail, white rounded label, background bitmap stretched into the label,
        // elements by ascending drawIndex so higher indices lie on top, then the draw listeners.
        labelRect.set(originX, originY, originX + pixelWidth, originY + pixelHeight)
        // The tail is only drawn for a mirrored label with a positive length, as a grey strip
        // tailLengthPx deep against the chosen side.
        if (isMirror && tailLength > 0) {
            val t = tailLengthPx
            val tail = when (tailDirection) {
                TailDirection.LEFT -> RectF(labelRect.left - t, labelRect.top, labelRect.left, labelRect.bottom)
                TailDirection.RIGHT -> RectF(labelRect.right, labelRect.top, labelRect.right + t, labelRect.bottom)
                TailDirection.TOP -> RectF(labelRect.left, labelRect.top - t, labelRect.right, labelRect.top)
                TailDirection.BOTTOM -> RectF(labelRect.left, labelRect.bottom, labelRect.right, labelRect.bottom + t)
            }
            canvas.drawRect(tail, tailPaint)
        }
        canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, labelPaint)
        if (backgroundVisible) {
            backgroundBitmap?.let { canvas.drawBitmap(it, null, labelRect, null) }
        }
        controls.sortedWith(DrawIndexComparator()).forEach { it.draw(canvas) }
        onDrawListeners.forEach { it.onDraw() }
    }

    // A touch point in the element's own frame, undoing its rotation about rotatePoint.
    private fun localPoint(control: LabelElement, x: Float, y: Float): PointF =
        if (control.rotate % 360 != 0) {
            PathAndGeometryUtils.rotatePointAround(control.rotatePoint, PointF(x, y), -control.rotate)
        } else {
            PointF(x, y)
        }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchEnabled) return false
        lastMotionEvent?.recycle()
        lastMotionEvent = MotionEvent.obtain(event)
        // The detector sees every event before the switch so double taps are found even though
        // this method consumes them itself.
        gestureDetector.onTouchEvent(event)
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y
                lastTouchX = x
                lastTouchY = y
                moved = false
                touchControl = null
                // Stretching is only possible in SINGLE mode and only on the selected element
                // whose handle lies under the finger.
                stretchControl = if (selectionMode == SelectionMode.SINGLE) {
                    selectedControl?.takeIf { c -> localPoint(c, x, y).let { c.judgeClickStretchBitmap(it.x, it.y) } }
                } else null
                if (stretchControl == null) {
                    val before = selectedControls
                    // Sorting by drawIndex and reversing tests the topmost element first; because
                    // firstOrNull stops at the first match, touchWasSelected ends up holding the
                    // hit element's state.
                    val hit = controls.sortedWith(DrawIndexComparator()).reversed().firstOrNull { c ->
                        touchWasSelected = c.selected
                        localPoint(c, x, y).let { c.judgeOnClickCurrentControl(it.x, it.y) }
                    }
                    touchControl = hit
                    if (hit != null && selectionMode == SelectionMode.SINGLE) {
                        // In SINGLE mode every other element loses its selection, so one hit
                        // leaves at most the hit element selected.
                        controls.forEach { if (it !== hit) it.selected = false }
                    }
                    // Listeners are only told when an element was hit and the list of selected
                    // elements differs from before the touch.
                    if (hit != null && before != selectedControls) notifySelectionListener()
                    invalidate()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = x - lastTouchX
                val dy = y - lastTouchY
                if (abs(x - downX) > touchSlop || abs(y - downY) > touchSlop) moved = true
                // lastTouchX/Y stay at the down point until the slop is passed, so the first real
                // move carries the whole distance, e.g. 30 px when the slop is 24.
                if (!moved) return true
                lastTouchX = x
                lastTouchY = y
                val stretch = stretchControl
                if (stretch != null) {
                    stretch.handleStretchBitmap(dx, dy)
                    invalidate()
                } else if (touchControl?.selected == true) {
                    for (control in selectedControls) {
                        control.changeLeftAndTop(dx, dy)
                    }
                    invalidate()
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                stretchControl?.cancelMove()
                stretchControl = null
                val hit = touchControl
                // Only an ACTION_UP without movement counts as a tap: on empty space it clears the
                // selection and reports a click, and in MULTIPLE mode on an element that was
                // already selected it deselects that element.
                if (!moved && event.actionMasked == MotionEvent.ACTION_UP) {
                    if (hit == null) {
                        clearSelection()
                        performClick()
                    } else if (selectionMode == SelectionMode.MULTIPLE && touchWasSelected) {
                        hit.selected = false
                        notifySelectionListener()
                        invalidate()
                    }
                }
                touchControl = null
            }
        }
        return true
    }

    fun notifySelectionListener() {
        // Listeners are always called on the main thread; SINGLE mode reports the first selected
        // element or null, MULTIPLE mode the whole selected list.
        runOnMain {
            if (selectionMode == SelectionMode.SINGLE) {
                selectionListener?.onControlSelected(selectedControl)
            } else {
                selectionListener?.onSelectionChanged(selectedControls)
            }
        }
    }

    /**
     * Adds the element at the next insert position (a 2 mm cascade from the label's top-left) and
     * selects it alone.
     */
    fun addControl(control: LabelElement) {
        // One above the current highest drawIndex, so the new element is drawn on top; an empty
        // label gives 1.
        control.drawIndex = (controls.maxOfOrNull { it.drawIndex } ?: 0) + 1
        val step = toPixels(2f)
        control.setContentRectLeftAndTop(originX + step * nextItemIndex, originY + step * nextItemIndex)
        // With a 54 px step and an 810 px high label the half-height limit is 405, so offsets 0 to
        // 7 steps are used and the index wraps to 0 after the eighth element.
        nextItemIndex = if (step * (nextItemIndex + 1) > pixelHeight / 2) 0 else nextItemIndex + 1
        controls.forEach { it.selected = false }
        control.selected = true
        controls.add(control)
        notifySelectionListener()
        postInvalidate()
    }

    fun resetNextItemPos() {
        nextItemIndex = 0
    }

    fun clearSelection(notify: Boolean = true) {
        controls.forEach {
            it.selected = false
            // Table elements also drop their selected cell, so no cell stays highlighted after the
            // selection is cleared.
            if (it is TableControl) it.setCurrentSelectRectFKey(null)
        }
        if (notify) notifySelectionListener()
        postInvalidate()
    }

    /**
     * Selects every element, or clears the selection when all were selected already. Returns
     * whether everything is selected now.
     */
    fun toggleSelectAll(): Boolean {
        val selectAll = controls.any { !it.selected }
        controls.forEach { it.selected = selectAll }
        notifySelectionListener()
        invalidate()
        // With no elements, any finds nothing, so nothing is selected and false is returned.
        return selectAll && controls.isNotEmpty()
    }

    fun centerSelectedVertically() {
        selectedControls.forEach { it.verticalCenter() }
    }

    fun centerSelectedHorizontally() {
        selectedControls.forEach { it.horizontalCenter() }
    }

    /**
     * Copies of the selected elements, 2 mm down and right of them, become the selection.
     */
    fun duplicateSelected() {
        val offset = toPixels(2f)
        var drawIndex = controls.maxOfOrNull { it.drawIndex } ?: 0
        val copies = selectedControls.map { control ->
            val copy = createElement(elementTypeOf(control))
                .analysis(JSONObject(control.save().toString()), 1f)
            copy.changeLeftAndTop(offset, offset)
            copy.drawIndex = ++drawIndex
            copy
        }
        // With nothing selected the method returns before touching selection or listeners.
        if (copies.isEmpty()) return
        controls.forEach { it.selected = false }
        copies.forEach { it.selected = true }
        controls.addAll(copies)
        notifySelectionListener()
        postInvalidate()
    }

    fun deleteSelected() {
        val selected = selectedControls
        if (selected.isEmpty()) return
        controls.removeAll(selected)
        notifySelectionListener()
        invalidate()
    }

    /**
     * Locks or unlocks the selection: all selected elements take the opposite of the first one's
     * state.
     */
    fun refreshMovable() {
        val selected = selectedControls
        if (selected.isEmpty()) return
        // If the first selected element can move, all selected become fixed and the listener hears
        // isLocked true; otherwise all become movable.
        val canMove = !selected[0].canMove
        selected.forEach { it.canMove = canMove }
        canMoveListener?.onCanMoveChanged(!canMove)
        invalidate()
    }

    fun isTimerRunning(): Boolean = timerRunning

    fun startTimer() {
        // A second call while running is ignored; the first tick comes one second after the start.
        if (timerRunning) return
        timerRunning = true
        timerHandler.postDelayed(timerTask, 1000L)
    }

    fun release() {
        // Stops the timer, drops the draw listeners and recycles the stored touch event.
        timerHandler.removeCallbacks(timerTask)
        timerRunning = false
        onDrawListeners.clear()
        lastMotionEvent?.recycle()
        lastMotionEvent = null
    }

    /**
     * Binds goods data: every element with a goods field takes its value. Outside loading
     * (isLoad false) the selection listener is told again, so an open attribute page shows the
     * goods.
     */
    fun applyGoodsModel(goodsModel: GoodsModel, isLoad: Boolean) {
        this.goodsModel = goodsModel
        controls.forEach {
            // Only elements whose goods barcode type is not NONE take a value from the goods data.
            if (it.goodsBarcodeType != LabelElement.GoodsBarcodeType.NONE) it.refreshGoodsContent()
        }
        if (!isLoad) notifySelectionListener()
        postInvalidate()
    }

    fun setExcelData(activeSheetIndex: Int, excelData: List<SheetModel>?, fileName: String) {
        sheets = excelData ?: emptyList()
        currentExcel = activeSheetIndex
        // An out-of-range activeSheetIndex leaves currentSheet null, so checkExcelBound returns
        // false; the serial position restarts at row 1.
        currentSheet = sheets.getOrNull(activeSheetIndex)
        excelFileName = fileName
        applySerializePosition(1, true)
    }

    /** Whether Excel data is bound to the label. */
    fun checkExcelBound(): Boolean = currentSheet != null

    /**
     * Shows row (or serial number) [position] in every serialized element.
     */
    fun applySerializePosition(position: Int, invalidate: Boolean) {
        serializePositionValue = position
        controls.forEach { it.changeSerializeText(position) }
        if (invalidate) postInvalidate()
    }

    //region files

    private fun elementTypeOf(control: LabelElement): String = when (control) {
        is DateTimeElement -> "date"
        is TextElement -> "text"
        is BarcodeElement -> "barcode"
        is QrCodeElement -> "qrcode"
        is BitmapLabel -> "image"
        is LineElement -> "line"
        is ShapeContent -> "shape"
        is TableControl -> "table"
        else -> throw IllegalArgumentException(control.javaClass.name)
    }

    /**
     * An unknown type throws, which LoadTask and loadLabelModel turn into FAIL_ERR.
     */
    private fun createElement(type: String): LabelElement = when (type) {
        "date" -> DateTimeElement(this, context)
        "text" -> TextElement(this, context)
        "barcode" -> BarcodeElement(this, context)
        "qrcode" -> QrCodeElement(this, context)
        "image" -> BitmapLabel(this, context)
        "line" -> LineElement(this, context)
        "shape" -> ShapeContent(this, context)
        "table" -> TableControl(this, context)
        else -> throw IllegalArgumentException(type)
    }

    private fun controlsToJson(): JSONArray {
        val array = JSONArray()
        // Elements are written in insertion order, each with its type name so createElement can
        // rebuild it.
        controls.forEach { array.put(it.save().put("elementType", elementTypeOf(it))) }
        return array
    }

    private fun excelToJson(): JSONObject? {
        // Returning null makes put("excel", null) leave the key out of the file.
        if (sheets.isEmpty()) return null
        val xlsJson = JSONArray()
        sheets.forEach { sheet ->
            xlsJson.put(JSONObject().apply {
                put("sheetName", sheet.sheetName)
                put("capable", sheet.capable)
                put("column", sheet.column)
                put("columnNames", JSONArray(sheet.columnNames))
                // Missing rows are written as JSON null and come back as null from readExcel,
                // since optJSONArray gives null for them.
                put("data", JSONArray().apply { sheet.data.forEach { put(if (it == null) JSONObject.NULL else JSONArray(it)) } })
            })
        }
        return JSONObject().put("currentExcel", currentExcel).put("fileName", excelFileName).put("xlsJson", xlsJson)
    }

    private fun readExcel(excel: JSONObject?) {
        if (excel == null) return
        // Without a sheet list the earlier Excel state is left as it was.
        val xlsJson = excel.optJSONArray("xlsJson") ?: return
        val list = ArrayList<SheetModel>()
        for (i in 0 until xlsJson.length()) {
            val sheet = xlsJson.getJSONObject(i)
            list.add(SheetModel(sheet.optString("sheetName"), sheet.optInt("capable"), sheet.optInt("column")).apply {
                val names = sheet.optJSONArray("columnNames") ?: JSONArray()
                columnNames = MutableList(names.length()) { names.optString(it) }
                val rows = sheet.optJSONArray("data") ?: JSONArray()
                data = Array(rows.length()) { r ->
                    rows.optJSONArray(r)?.let { row -> MutableList(row.length()) { row.optString(it) } }
                }
            })
        }
        sheets = list
        currentExcel = excel.optInt("currentExcel")
        currentSheet = list.getOrNull(currentExcel)
        excelFileName = excel.optString("fileName")
    }

    /**
     * The label file without its thumbnail. Keys: version, fileName, labelName, width, height (mm),
     * proportion, PRINTER_PIXELS, concentration, printingDirection, mirror, tailDirection,
     * tailLength, serializePosition, backgroundBitmap, goodsModel, excel, controls (each element's
     * save() plus "elementType").
     */
    private fun buildLabelJson(): JSONObject = JSONObject().apply {
        // The JSON reflects the current state, so any edit changes the MD5 that hasUnsavedChanges
        // compares; a null file name or goods model leaves that key out, and goodsModel is stored
        // as a Gson string rather than a nested object.
        put("version", FILE_VERSION)
        put("fileName", fileNameValue)
        put("labelName", labelName)
        put("width", labelWidth)
        put("height", labelHeight)
        put("proportion", proportion)
        put("PRINTER_PIXELS", printerPixels)
        put("concentration", concentrationValue)
        put("printingDirection", printDirection)
        put("mirror", isMirror)
        put("tailDirection", tailDirection.value)
        put("tailLength", tailLength)
        put("serializePosition", serializePosition)
        put("backgroundBitmap", BitmapHelper.encodeToBase64(backgroundBitmap))
        goodsModel?.let { put("goodsModel", GsonFactory.getSingletonGson().toJson(it)) }
        put("excel", excelToJson())
        put("controls", controlsToJson())
    }

    /**
     * Clears the elements and reads the label's Excel data; the elements themselves come from
     * loadLabelElementsScaled.
     */
    fun loadLabelElements(jsonObject: JSONObject) {
        // Resetting nextItemIndex makes new elements cascade from the top-left again.
        controls.clear()
        nextItemIndex = 0
        readExcel(jsonObject.optJSONObject("excel"))
    }

    /**
     * Reads the elements of "controls"; stored pixel values are divided by [scale] (saved
     * proportion / current proportion).
     */
    fun loadLabelElementsScaled(jsonObject: JSONObject, scale: Float) {
        // Elements are appended to whatever the list holds; a missing "elementType" makes
        // getString throw and so fails the load.
        val array = jsonObject.optJSONArray("controls") ?: return
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            controls.add(createElement(item.getString("elementType")).analysis(item, scale))
        }
    }

    fun loadLabel(filePath: String, goodsModel: GoodsModel? = null, callback: (SaveResult) -> Unit) {
        // filePath is set before loading finishes, so a later saveLabel writes back to this file
        // even if loading failed.
        this.filePath = filePath
        ThreadUtils.executeByIo(LoadTask(File(filePath), this, goodsModel, filePath) {
            postInvalidate()
            callback(it)
        })
    }

    /**
     * Opens a label exported by exportToFile, on the calling thread.
     */
    fun loadLabelModel(labelModel: LabelModel, callback: (SaveResult) -> Unit) {
        val result = try {
            // Printer pixels and size are applied before the elements so the scale uses the new
            // proportion; name, tail and goods data are not part of the model and are left as they
            // are.
            isMirror = labelModel.mirrorMode
            setPrintDirection(labelModel.printDirection)
            setPrinterPixels(labelModel.printerPixels)
            setSerializePosition(labelModel.serializePosition)
            setBackgroundBitmap(BitmapHelper.decodeBase64Bitmap(labelModel.backgroundBase46))
            setLabelSize(labelModel.labelWidth, labelModel.labelHeight)
            loadLabelElements(JSONObject().put("excel", labelModel.excelDataJsonString?.let { JSONObject(it) }))
            loadLabelElementsScaled(
                JSONObject().put("controls", JSONArray(labelModel.controlsJsonString ?: "[]")),
                labelModel.proportion / proportion
            )
            SaveResult.SUCCESS
        } catch (e: OutOfMemoryError) {
            Timber.e(e)
            SaveResult.FAIL_OOM
        } catch (e: Throwable) {
            Timber.e(e)
            SaveResult.FAIL_ERR
        }
        callback(result)
    }

    /**
     * Writes the label as a LabelModel (Gson) into the app cache and returns the file's path, or
     * null when it cannot be written.
     */
    fun exportToFile(): String? {
        // The file goes to the app's internal cache as "labelModel_" plus 32 hex digits, so each
        // export creates a new file.
        return try {
            val model = LabelModel(labelWidth, labelHeight).apply {
                mirrorMode = isMirror
                printDirection = this@LabelView.printDirection
                printerPixels = this@LabelView.printerPixels
                proportion = this@LabelView.proportion
                serializePosition = this@LabelView.serializePosition
                controlsJsonString = controlsToJson().toString()
                excelDataJsonString = excelToJson()?.toString()
                backgroundBase46 = BitmapHelper.encodeToBase64(backgroundBitmap)
            }
            val file = File(context.cacheDir, "labelModel_" + PathAndGeometryUtils.generateUuid())
            file.writeText(GsonFactory.getSingletonGson().toJson(model))
            file.absolutePath
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    fun hasUnsavedChanges(): Boolean {
        // A label that was never saved or loaded counts as changed as soon as it holds an element.
        val saved = savedJsonHash ?: return controls.isNotEmpty()
        return EncryptUtils.encryptMD5ToString(buildLabelJson().toString()) != saved
    }

    fun saveLabel(listener: SaveListener?) {
        val path = filePath
        if (path == null) {
            // A new label is saved in the default template folder under its existing or a new UUID
            // file name.
            saveToDirectory(TemplateFileManager.getDefaultTemplateDir(), listener)
        } else {
            saveTo(File(path), listener)
        }
    }

    fun saveLabelAs(folderName: String, labelName: String, listener: SaveListener?) {
        setLabelName(labelName)
        // Clearing the path and file name forces a new UUID file in the chosen subfolder, so the
        // file loaded earlier is left unchanged.
        filePath = null
        fileNameValue = null
        saveToDirectory(TemplateFileManager.getTemplateSubDir(folderName), listener)
    }

    fun saveToDirectory(parentPath: String, listener: SaveListener?) {
        // The chosen name is kept, so later saves to the same folder overwrite the same file.
        val name = fileNameValue ?: PathAndGeometryUtils.generateUuid()
        fileNameValue = name
        saveTo(File(parentPath, name), listener)
    }

    // The thumbnail ("labelViewBack", last key) and the JSON are made on the calling thread, the
    // file is written on an IO thread; the listener hears on the main thread. The thumbnail comes
    // first: drawing lays out table cells, which the JSON holds.
    private fun saveTo(file: File, listener: SaveListener?) {
        runOnMain { listener?.onSaveStart() }
        val json: JSONObject
        val hash: String
        try {
            val thumbnail = BitmapHelper.captureViewAsBase64(this, false)
            json = buildLabelJson()
            // The hash is taken before the thumbnail is added, matching LoadTask, which removes
            // "labelViewBack" before hashing.
            hash = EncryptUtils.encryptMD5ToString(json.toString())
            json.put("labelViewBack", thumbnail)
        } catch (e: Throwable) {
            Timber.e(e)
            runOnMain { listener?.onSaveFail() }
            return
        }
        ThreadUtils.executeByIo(object : ThreadUtils.SimpleTask<String>() {
            override fun doInBackground(): String {
                file.parentFile?.mkdirs()
                file.writeText(json.toString())
                return file.absolutePath
            }

            override fun onSuccess(result: String) {
                // Path and hash change only after a successful write, so a failed save keeps
                // hasUnsavedChanges true.
                filePath = result
                savedJsonHash = hash
                listener?.onSaveSuccess()
            }

            override fun onFail(t: Throwable) {
                Timber.e(t)
                listener?.onSaveFail()
            }
        })
    }

    //endregion

    /**
     * What LabelPrinter prints: label size in mm, print direction, paper-out direction setting,
     * dots per mm, and one bitmap per element (or one of the whole label with the full-image
     * setting or mirroring). Copies are set by the caller.
     */
    fun buildPrintModel(density: Int): PrintModel? {
        // Before the first layout there is no label area to print, so null is returned.
        if (pixelWidth <= 0 || pixelHeight <= 0) return null
        val model = PrintModel()
        model.labelWidth = labelWidth
        model.labelHeight = labelHeight
        model.printDirection = printDirection
        model.reversePaperOut = SPStaticUtils.getBoolean("paperout_direction_key")
        model.printerPixels = printerPixels
        if (SPStaticUtils.getBoolean("total_printf_key") || isMirror) {
            val capture = BitmapHelper.captureView(this, true) ?: return null
            // The capture of the whole view is cut to the label's rectangle and turned into a
            // black-and-white bitmap with the given density.
            val label = Bitmap.createBitmap(capture, originX.toInt(), originY.toInt(), pixelWidth, pixelHeight)
            model.addModel(ControlBitmapModel().apply {
                width = labelWidth.toFloat()
                height = labelHeight.toFloat()
                bitmap = BitmapHelper.thresholdBitmap(label, density, false)
            })
        } else {
            // Elements are added in draw order; those that give no bitmap model are skipped.
            controls.sortedWith(DrawIndexComparator()).forEach { control ->
                control.getControlBitmapModel(density)?.let { model.addModel(it) }
            }
        }
        return model
    }

    private fun runOnMain(action: () -> Unit) {
        // On the main thread the action runs at once, so listener calls keep their order with the
        // caller's code.
        if (ThreadUtils.isMainThread()) action() else ThreadUtils.runOnUiThread(action)
    }


    /**
     * 解析 json 文件，恢复 LabelView 的属性并加载标签元素
     */
    class LoadTask(
        private val file: File,
        private val view: LabelView,
        private val goodsModel: GoodsModel?,
        private val fileName: String,
        private val onLoaded: (SaveResult) -> Unit
    ) : ThreadUtils.SimpleTask<SaveResult>() {

        /**
         * Runs on an IO thread and calls the view's setters directly; each failure is logged and
         * mapped to a SaveResult instead of being thrown.
         */
        override fun doInBackground(): SaveResult {
            try {
                val jsonObject = JSONObject(file.readText())
                // The thumbnail is removed before hashing, so the hash matches the one saveTo
                // takes before adding it.
                jsonObject.remove("labelViewBack")

                view.setSavedJsonHash(
                    EncryptUtils.encryptMD5ToString(jsonObject.toString())
                )

                view.setFileVersion(jsonObject.optInt("version", 0))
                // Files without a stored name take the file name from the path.
                view.setFileName(jsonObject.optString("fileName", FileUtils.getFileName(fileName)))
                // A missing "labelName" throws and makes the whole load FAIL_ERR.
                view.setLabelName(jsonObject.getString("labelName"))
                view.setConcentration(jsonObject.optInt("concentration", 128))
                view.setPrintDirection(jsonObject.optInt("printingDirection", 0))
                view.isMirror = jsonObject.optBoolean("mirror", false)
                view.setTailDirection(
                    TailDirection.fromValue(
                        jsonObject.optInt("tailDirection", TailDirection.LEFT.value)
                    )
                )
                view.setTailLength(jsonObject.optDouble("tailLength", 0.0).toFloat())
                view.setBackgroundBitmap(
                    BitmapHelper.decodeBase64Bitmap(
                        jsonObject.optString("backgroundBitmap")
                    )
                )
                // Set before the size so the fit and proportion below use the file's dots per mm.
                view.setPrinterPixels(
                    jsonObject.optDouble("PRINTER_PIXELS", 8.0).toFloat()
                )
                view.setSerializePosition(
                    jsonObject.optInt("serializePosition", 1)
                )

                // goodsModel 优先用有无对象来判断
                view.goodsModel = if (jsonObject.has("goodsModel")) {
                    try {
                        // Malformed goods JSON is logged and becomes null instead of failing the
                        // load.
                        GsonFactory.getSingletonGson()
                            .fromJson(
                                jsonObject.getString("goodsModel"),
                                GoodsModel::class.java
                            )
                    } catch (e: Exception) {
                        Timber.e(e)
                        null
                    }
                } else null

                val expectedWidth = jsonObject.optInt("width")
                val expectedHeight = jsonObject.optInt("height")
                // A missing width or height reads as 0, so layoutLabel returns early and
                // proportion keeps its previous value.
                view.setLabelSize(expectedWidth, expectedHeight)

                val oldProportion =
                    jsonObject.optDouble("proportion", 1.0).toFloat()

                // Saved over current proportion: a label saved at 4 and opened at 2 gives 2, so
                // stored pixel values are halved.
                val scaleFactor = oldProportion / view.proportion

                // Clearing first and then appending replaces the old elements; both run after
                // setLabelSize so the scale factor reflects the new fit.
                view.loadLabelElements(jsonObject)
                view.loadLabelElementsScaled(jsonObject, scaleFactor)
                goodsModel?.let {
                    // Goods data passed by the caller are applied on the main thread after
                    // loading, with isLoad true so no selection listener is called, and replace
                    // any goods model read from the file.
                    view.post {
                        view.applyGoodsModel(it, true)
                    }
                }

            } catch (e: OutOfMemoryError) {
                Timber.e(e)
                return SaveResult.FAIL_OOM
            } catch (e: Throwable) {
                Timber.e(e)
                return SaveResult.FAIL_ERR
            }
            return SaveResult.SUCCESS
        }

        override fun onSuccess(result: SaveResult) {
            // doInBackground catches everything, so failures also arrive here as FAIL_OOM or
            // FAIL_ERR.
            onLoaded(result)
        }
    }

    class FlingListener : GestureDetector.SimpleOnGestureListener() {
        private val flingThreshold = 80f  //向右或向下滑动超过该距离（像素）时才判定为向右/向下，否则判定为向左/向上

        fun getFlingThreshold(): Float {
            return flingThreshold
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (e1 == null) return false
            // x and y are start minus end, so a finger moving from 100 to 300 gives x = -200,
            // below -80, and counts as right; a shorter move such as -50 counts as left.
            val x = e1.x - e2.x
            val y = e1.y - e2.y
            if (abs(x) > abs(y)) {
                if (x < -flingThreshold) {
                    // 向右
                    Timber.e("向右")
                } else {
                    // 向左
                    Timber.e("向左")
                }
            } else if (y < -flingThreshold) {
                // 向下
                Timber.e("向下")
            } else {
                // 向上
                Timber.e("向上")
            }
            return true
        }
    }

    /**
     * 绘制排序比较器
     * 按照元素绘制顺序（drawIndex）正序排序（从小到大）
     */
    class DrawIndexComparator : Comparator<LabelElement> {
        override fun compare(o1: LabelElement, o2: LabelElement): Int {
            // Ascending drawIndex; sortedWith is stable, so elements with equal indices keep their
            // insertion order.
            return compareValues(o1.drawIndex, o2.drawIndex)
        }
    }
}
