/*
 * Draws and edits a table element on a label: a grid of text cells inside the element's content
 * rectangle, each cell a RectF with its own TextElement. Cell text is held twice, in formContents
 * as row lists of strings and in allRectFs as cells keyed "row,col", and the row and column counts
 * decide which keys are walked. padFormContents fills formContents to the counts, layoutCells
 * places cells from it, and syncFormContents copies cell text back after JSON is loaded. A first
 * tap selects the element and a later tap on a cell selects that cell, after which edits to text,
 * size and column name go to that cell. Drag handles on inner edges resize single rows or columns,
 * and moves or resizes of the whole element are passed on to every cell.
 */
package app.label

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.blankj.utilcode.util.SizeUtils
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.BitmapHelper
import com.galmedex.mtlabel.ui.utils.PathAndGeometryUtils
import com.galmedex.mtlabel.ui.widget.LabelView
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class TableControl : ContentLabel {
    constructor(labelView: LabelView, context: Context) : super(labelView, context) {

        // The default content area is two thirds of the label height and four fifths of its width;
        // for a label of 300 by 500 pixels that gives 200 by 400.
        contentHeight = labelView.pixelHeight.div(3).times(2f)
        contentWidth = labelView.pixelWidth.toFloat() - labelView.pixelWidth.div(5f)

        // initView fills formContents to the default 3 by 3 with placeholder text; layoutCells
        // creates the cells themselves.
        initView(context)
    }

    /**
     * The row count is the list size and the column count is the first row's size, so an empty
     * list throws on index 0. Nothing is padded here, so layoutCells places cells only for strings
     * that are present.
     */
    private fun loadFormContents(newFormContents: MutableList<MutableList<String>>) {
        rows = newFormContents.size
        columns = newFormContents[0].size
        formContents = newFormContents
        layoutCells()
    }

    /**
     * cellKey(1, 2) gives "1,2"; changeContent splits a key on the comma to get the indices back.
     */
    private fun cellKey(row: Int, column: Int) = "$row,$column"

    private var textControlSelectedBitmap: Bitmap? = null
    /**
     * Drawing and cell hit tests walk this list, so a cell in allRectFs is shown or tapped only if
     * its position exists here.
     */
    private var formContents = mutableListOf<MutableList<String>>()
    /**
     * addRow, lessRow, addColumn and lessColumn keep the counts between 1 and 10; setRows,
     * setColumns and analysis write them without that range check.
     */
    private var rows: Int = 3
    private var columns: Int = 3
    /**
     * When true, drawContent skips the cell outlines and draws only the text.
     */
    private var isHiddenLines: Boolean = false
    /**
     * 当前选中子框的 key
     */
    private var currentSelectRectFKey: String? = null

    /**
     * 所有的矩阵子框
     */
    private var allRectFs: HashMap<String, CellRect> = hashMapOf()


    //region 初始化

    private fun initView(context: Context) {
        equalScaling = false
        textControlSelectedBitmap = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.label_edit_form_selected_ic
        )
        padFormContents()
    }

    /**
     * 内容网格补齐 + 占位
     */
    private fun padFormContents() {
        val defaultText = context.getString(R.string.label_edit_text_content)
        // Rows and columns are only appended, never trimmed; changeColumnCount and changeRowCount
        // remove extras before calling this. Example: an empty list with rows 2 and columns 3 ends
        // as two rows of three placeholder strings.
        for (i in 0 until rows) {
            // An existing row is extended in place; a missing row is built here and appended,
            // which matches index i because rows are visited in order.
            val row = formContents.getOrNull(i) ?: mutableListOf()
            for (j in 0 until columns) {
                if (j >= row.size) {
                    row.add(defaultText)
                }
            }
            if (i >= formContents.size) {
                formContents.add(row)
            }
        }
    }

    /**
     * 布局子框
     */
    private fun layoutCells() {

        // Cell 0,0 is the size template, reused if present, and is set to one grid step at the
        // content's top-left. With contentWidth 400 and 4 columns each cell is 100 wide, and cell
        // 1,2 starts at contentRect.left + 200 and contentRect.top + h.
        val sample = allRectFs["0,0"]
            ?: CellRect(labelView, context, context.getString(R.string.label_edit_text_content))
        sample.top = contentRect.top
        sample.left = contentRect.left
        sample.bottom = sample.top + this.contentHeight / rows
        sample.right = sample.left + this.contentWidth / columns

        allRectFs["0,0"] = sample
        val h = sample.height()
        val w = sample.width()
        var text = context.getString(R.string.label_edit_text_content)
        // The template is stored before this check, so an empty grid still leaves cell 0,0 in the
        // map.
        if (formContents.isEmpty()) {
            return
        }
        formContents.indices.forEach { i ->
            formContents[i].indices.forEach { j ->
                try {
                    // If the lookup throws, text keeps the previous cell's value.
                    text = formContents[i][j]
                } catch (e: Exception) {
                    Timber.e(e)
                }
                val key = cellKey(i, j)
                val rectF = allRectFs[key]
                // Existing cells are moved and given new text but keep their TextElement and its
                // style; new cells copy the template bounds and are shifted. Either way every cell
                // ends up the same size, so widths and heights changed by dragging are reset.
                if (rectF != null) {
                    rectF.top = sample.top + i * h
                    rectF.bottom = sample.bottom + i * h
                    rectF.left = sample.left + j * w
                    rectF.right = sample.right + j * w
                    rectF.setText(text)
                } else {
                    val cellRect = CellRect(labelView, context, sample, text)
                    cellRect.top += i * h
                    cellRect.bottom += i * h
                    cellRect.left += j * w
                    cellRect.right += j * w
                    allRectFs[key] = cellRect
                }
            }
        }
    }

    /**
     * allRectFs → formContents 同步
     */
    private fun syncFormContents() {
        // Builds a rows by columns list from each cell's TextElement content. A missing key leaves
        // that row shorter rather than adding a blank, and any exception keeps the old
        // formContents.
        val newFormContent = try {
            val result = arrayListOf<MutableList<String>>()
            for (i in 0 until rows) {
                val row = mutableListOf<String>()
                for (j in 0 until columns) {
                    val cell = allRectFs[cellKey(i, j)]
                    if (cell != null) {
                        row.add(cell.getTextControl().content)
                    }
                }
                result.add(row)
            }
            result
        } catch (e: Exception) {
            null
        }
        newFormContent?.let {
            formContents = it
        }
    }

    //endregion

    private var columnsChangeListener: ColumnsChangeListener? = null

    private var rowsChangeListener: RowsChangeListener? = null

    //region 生命周期
    override fun drawSelectRect(canvas: Canvas) {
        // Handles are drawn only on inner edges: the range ends at rows - 2, so a single row or
        // column draws none. A row handle sits on the bottom edge of the row's first cell at the
        // content's horizontal centre, and a column handle on the right edge of the top cell at
        // the vertical centre; judgeClickStretchBitmap tests the same places.
        if (selected) {
            val size: Float = this.stretchBitmapSize.toFloat()
            var cx = (contentRect.left + contentRect.right) / 2f
            for (i in 0..rows - 2) {
                allRectFs[cellKey(i, 0)]?.apply {
                    val top = this.bottom
                    BitmapHelper.drawBitmapRect(
                        canvas, stretchBottomBitmap, size, size,
                        cx - (this@TableControl.stretchBitmapSize / 2), top - (this@TableControl.stretchBitmapSize / 2), bitmapPaint
                    )
                }
            }
            var cy = (contentRect.top + contentRect.bottom) / 2f
            for (i in 0..columns - 2) {
                allRectFs[cellKey(0, i)]?.apply {
                    val left = this.right
                    BitmapHelper.drawBitmapRect(
                        canvas, stretchRightBitmap, size, size,
                        left - (this@TableControl.stretchBitmapSize / 2), cy - (this@TableControl.stretchBitmapSize / 2), bitmapPaint
                    )
                }
            }
        }
        // The base selection frame is drawn after the handles, on top of them.
        super.drawSelectRect(canvas)
    }

    override fun drawContent(canvas: Canvas) {
        // The outline is drawn with bitmapPaint before the cell's text.
        formContents.indices.forEach { row ->
            formContents[row].indices.forEach { col ->
                val cellRect = allRectFs[cellKey(row, col)]
                if (cellRect != null) {
                    if (!isHiddenLines)
                        canvas.drawRect(cellRect, bitmapPaint)
                    cellRect.draw(canvas)
                }
            }
        }

        // The selected-cell image is scaled to the whole cell and drawn last, so it covers that
        // cell's outline and text.
        currentSelectRectFKey?.let { it ->
            allRectFs[it]?.let {
                BitmapHelper.drawBitmapRect(
                    canvas, textControlSelectedBitmap,
                    it.width(), it.height(), it.left, it.top,
                    bitmapPaint
                )
            }
        }
    }

    /**
     * With a cell selected, the column name belongs to that cell's TextElement. With no selection,
     * or a key that has no cell, the element's own value is read.
     */
    override var columnName: String
        get() {
            val key = currentSelectRectFKey ?: return super.columnName
            return allRectFs[key]?.getTextControl()?.columnName
                ?: super.columnName
        }
        set(columnName) {
            // The element's own value is written only when no cell is selected; with a selected
            // key that has no cell, the value goes nowhere.
            val key = currentSelectRectFKey ?: return run { super.columnName = columnName }
            allRectFs[key]?.getTextControl()?.columnName = columnName
        }

    /**
     * Only the selected cell is edited: its key is parsed back into indices, and formContents and
     * the cell's text are both updated so they stay in step. Null content or no selected cell
     * changes nothing, and the base content is not touched.
     */
    override fun changeContent(content: String?) {
        if (content == null) {
            return
        }
        currentSelectRectFKey?.let { key ->
            val cellRect = allRectFs[key]
            if (cellRect != null) {
                val (row, col) = key.split(",")
                val r = row.toInt()
                val c = col.toInt()
                formContents[r][c] = content
                cellRect.setText(content)
                invalidateView()
            }
        }
    }

    /**
     * Reads the selected cell's text; the setter always writes the element's own content, never a
     * cell.
     */
    override var content: String
        get() {
            val key = currentSelectRectFKey ?: return super.content
            return allRectFs[key]?.getTextControl()?.content
                ?: super.content
        }
        set(value) {
            super.content = value
        }

    /**
     * With a cell selected its text size goes up by 2. Otherwise the run block grows the whole
     * table by labelView.toPixels(0.5f) in width and height, and notifySelectChange spreads that
     * over the cells.
     */
    override fun addContentSize() {
        getCurrentTextControl()?.addTextSize(2) ?: run {
            val plus = labelView.toPixels(0.5f)
            notifySelectChange(plus, plus, false)
        }
    }

    /**
     * Mirror of addContentSize: the selected cell's text shrinks by 2, or the whole table shrinks
     * by the same step.
     */
    override fun minusContentSize() {
        getCurrentTextControl()?.lessTextSize(2) ?: run {
            val plus = -labelView.toPixels(0.5f)
            notifySelectChange(plus, plus, false)
        }
    }

    /**
     * Advances serial content by shift on every cell in the map; only EXCEL and NUMBER cells get
     * new content.
     */
    override fun changeSerializeText(shift: Int) {
        for (it in allRectFs.values) {
            val textControl = it.getTextControl()
            val serializeType = textControl.serializeType
            when (serializeType) {
                SerializeType.EXCEL -> {
                    val generateExcelSerializeText =
                        textControl.generateExcelSerializeText(shift)
                    textControl.changeSerializeContent(generateExcelSerializeText)
                }
                SerializeType.NUMBER -> {
                    val generateNumberSerializeText =
                        textControl.generateNumberSerializeText(shift)
                    textControl.changeSerializeContent(generateNumberSerializeText)
                }
                else -> {
                }
            }
        }
    }

    /**
     * 获取正在被选中的CellRect的文字控制器
     */
    fun getCurrentTextControl(): TextElement? {
        // Null when no cell is selected or the key has no cell.
        currentSelectRectFKey ?: return null
        return allRectFs[currentSelectRectFKey]?.getTextControl()
    }

    override fun handleStretchBitmap(offsetX: Float, offsetY: Float): Boolean {
        if (super.handleStretchBitmap(offsetX, offsetY)) {
            return true
        }
        val stretchBitmapClickType = stretchBitmapClickType
        // judgeClickStretchBitmap sets the codes: 21 and up name the bottom edge of row code - 21,
        // and 11 to 20 name the right edge of column code - 11. Example: for 22, it = 2, so
        // stretchRowBottom changes the bottoms of row 1. Only if no cell would collapse does
        // moveRowTop move the tops of row 2 by the same amount, which keeps the two rows touching.
        if (stretchBitmapClickType > 20) {
            //底边拉伸
            stretchBitmapClickType.rem(20).let {
                // The offset is whichever of the two values maxAbsValue returns. It is negated at
                // 90 and 180 degrees so that it follows the element's own downward direction.
                var offsetY = PathAndGeometryUtils.maxAbsValue(offsetX, offsetY)
                if (rotate == 90 || rotate == 180) {
                    offsetY = -offsetY
                }
                if (stretchRowBottom(it, offsetY)) {
                    moveRowTop(it, offsetY)
                }
            }
            // true is returned even when stretchRowBottom refuses the change, so the drag is still
            // handled here.
            return true

        } else if (stretchBitmapClickType > 10) {
            //右边拉伸
            (stretchBitmapClickType - 10).let {
                // Columns work the same way: for code 11, it = 1, so the right edges of column 0
                // move and then the left edges of column 1. The sign flips at 180 and 270 degrees.
                var offsetX = PathAndGeometryUtils.maxAbsValue(offsetX, offsetY)
                if (rotate == 180 || rotate == 270) {
                    offsetX = -offsetX
                }
                if (stretchColumnRight(it, offsetX)) {
                    this.moveColumnLeft(it, offsetX)
                }
            }
            return true
        } else {
            return false
        }
    }

    override fun judgeClickStretchBitmap(x: Float, y: Float): Boolean {
        if (super.judgeClickStretchBitmap(x, y)) {
            return true
        }
        // The touch point is taken from labelView.lastMotionEvent, not from x and y, and with no
        // event the method returns false. When rotated, the point is turned back by -rotate around
        // rotatePoint so it can be compared with the unrotated cell bounds.
        labelView.lastMotionEvent?.let { event ->
            var x = event.x
            var y = event.y
            // Each handle's hit box is a square reaching 5 dp on each side of its centre.
            val padding = SizeUtils.dp2px(5f).toFloat()
            if (rotate % 360 != 0) {
                val newPoint = PointF()
                newPoint.x = x
                newPoint.y = y
                val originPoint = rotatePoint
                val rotatePoint = PathAndGeometryUtils.rotatePointAround(
                    originPoint, newPoint, -rotate
                )
                x = rotatePoint.x
                y = rotatePoint.y
            }
            // The code is incremented before each test, so row i gets 21 + i. The loop includes
            // the last row, whose outer edge has no drawn handle; dragging there changes only that
            // row's bottom, because moveRowTop finds no cells in row rows.
            var bitmapType = 20
            // 检查是否点中行底边的拉伸按钮
            for (i in 0..rows - 1) {
                ++bitmapType
                allRectFs[cellKey(i, 0)]?.let {
                    val rect = RectF()
                    val b = it.bottom
                    rect.top = b - padding
                    rect.bottom = b + padding
                    val cx = (contentRect.left + contentRect.right) / 2
                    rect.left = cx - padding
                    rect.right = cx + padding
                    if (PathAndGeometryUtils.isPointInRect(x, y, rect)) {
                        stretchBitmapClickType = bitmapType
                        return true
                    }
                }
            }

            // 检查是否点中列右边的拉伸按钮
            bitmapType = 10
            // Column i gets 11 + i. With at most 10 columns, the cap in addColumn, these codes
            // stay at or below 20 and are never read as row codes.
            for (i in 0..columns - 1) {
                ++bitmapType
                allRectFs[cellKey(0, i)]?.let {
                    val rect = RectF()
                    val b = it.right
                    rect.left = b - padding
                    rect.right = b + padding
                    val cy = (contentRect.bottom + contentRect.top) / 2
                    rect.top = cy - padding
                    rect.bottom = cy + padding
                    if (PathAndGeometryUtils.isPointInRect(x, y, rect)) {
                        stretchBitmapClickType = bitmapType
                        return true
                    }
                }

            }
        }
        return false
    }

    /**
     * selected is captured before the base call, so the check uses the state from before this tap.
     * A cell is picked only when the element was already selected and the tap hits it, and the
     * cell test uses x and y unrotated. Every tap that picks no cell clears the cell selection.
     */
    override fun judgeOnClickCurrentControl(x: Float, y: Float): Boolean {
        val selected = selected
        val judgeOnClickCurrentControl = super.judgeOnClickCurrentControl(x, y)
        if (selected && judgeOnClickCurrentControl) {
            // 检查一下是否要选择子节点 选择子框
            for (row in formContents.indices) {
                for (col in formContents[row].indices) {
                    val key = cellKey(row, col)
                    val rectF = allRectFs[key]
                    if (rectF != null && PathAndGeometryUtils.isPointInRect(x, y, rectF)) {
                        currentSelectRectFKey = key
                        labelView.notifySelectionListener()
                        return true
                    }
                }
            }
        }
        currentSelectRectFKey = null
        return judgeOnClickCurrentControl
    }

    /**
     * After the base size is set, cells are laid out again from formContents at equal sizes.
     */
    override fun initSize() {
        super.initSize()
        layoutCells()
    }

    /**
     * Each column widens by changeX / columns: column col's left moves col steps and its right col
     * + 1 steps, so neighbouring edges stay together. Example: changeX 30 over 3 columns gives a
     * step of 10; column 1's left moves 10 and its right moves 20. Rows are handled the same way
     * with changeY. If the base call returns false, the cells are left unchanged.
     */
    override fun notifySelectChange(changeX: Float, changeY: Float, resetBaseData: Boolean): Boolean {
        if (!super.notifySelectChange(changeX, changeY, false)) {
            return false
        }
        if (changeX != 0f) {
            val step = changeX / columns
            for (row in 0 until rows) {
                for (col in 0 until columns) {
                    allRectFs[cellKey(row, col)]?.let {
                        it.left += col * step
                        it.right += (col + 1) * step
                    }
                }
            }
        }

        if (changeY != 0f) {
            val step = changeY / rows
            for (col in 0 until columns) {
                for (row in 0 until rows) {
                    allRectFs[cellKey(row, col)]?.let {
                        it.top += row * step
                        it.bottom += (row + 1) * step
                    }
                }
            }
        }
        invalidateView()
        return true
    }

    //endregion

    //region json处理

    override fun save(): JSONObject {
        // super.save() fills this.jsonObject first; the table then adds its counts, the line flag
        // and a lattice array with one entry per cell in the map.
        super.save()
        this.jsonObject.put("row", rows)
        this.jsonObject.put("column", columns)
        this.jsonObject.put("hiddenLines", isHiddenLines)
        val jsonArray = JSONArray()
        allRectFs.entries.forEach {
            val jsonObject = JSONObject()
            val key = it.key
            val value = it.value
            jsonObject.put("index", key)

            // Bounds are stored relative to labelView.originX and originY; analysis reads them
            // back through getRectFByJson with a scale.
            val rectF = RectF()
            rectF.left = value.left - labelView.originX
            rectF.top = value.top - labelView.originY
            rectF.right = value.right - labelView.originX
            rectF.bottom = value.bottom - labelView.originY

            jsonObject.put("coordinate", rectF)
            jsonObject.put("content", value.getText())
            jsonObject.put("textControl", value.getTextControl().save())
            jsonArray.put(jsonObject)
            // The table's serializeType becomes EXCEL if any cell is EXCEL, otherwise NUMBER if
            // any cell is NUMBER; a later NUMBER cell never replaces EXCEL. If no cell has either
            // type, the value from before the call stays.
            if (value.getTextControl().serializeType == SerializeType.NUMBER) {
                if (serializeType != SerializeType.EXCEL) {
                    this.serializeType = SerializeType.NUMBER
                }
            } else if (value.getTextControl().serializeType == SerializeType.EXCEL) {
                this.serializeType = SerializeType.EXCEL
            }
        }
        this.jsonObject.put("serializeType", serializeType.value)
        this.jsonObject.put("lattice", jsonArray)
        return this.jsonObject
    }

    /**
     * Counts default to 1 when absent. Each lattice entry must have index, coordinate, content and
     * textControl, or getString or getJSONObject throws JSONException.
     */
    override fun analysis(jsonObject: JSONObject, scale: Float): LabelElement {
        super.analysis(jsonObject, scale)
        rows = jsonObject.optInt("row", 1)
        columns = jsonObject.optInt("column", 1)
        isHiddenLines = jsonObject.optBoolean("hiddenLines", false)
        // Without a lattice array the method returns with no cells loaded and formContents is not
        // rebuilt.
        val optJSONArray = jsonObject.optJSONArray("lattice") ?: return this

        val itemTotal = optJSONArray.length()
        var index = 0
        while (index < itemTotal) {
            val cellJson = optJSONArray.getJSONObject(index)
            val rowAndColumn = cellJson.getString("index")
            val coordinate = cellJson.getString("coordinate")
            val cellBounds = getRectFByJson(coordinate, scale)
            val content = cellJson.getString("content")
            val textControl = cellJson.getJSONObject("textControl")
            val cellControl = TextElement(labelView, context)
            cellControl.analysis(textControl, scale)
            // Each cell keeps its parsed TextElement, so saved style and serial settings come
            // back. Like initTextControl, this turns off the control's own selection frame.
            cellControl.showSelectRect = false

            allRectFs[rowAndColumn] = CellRect(labelView, context, cellBounds, content, cellControl)
            index++
        }
        // Rebuilds formContents from the loaded cells using the counts read above.
        syncFormContents()
        return this
    }

    //endregion

    //region 行列增减

    /**
     * 增加列数量
     */
    fun addColumn() {
        // The cap of 10 also keeps column handle codes below the row codes in handleStretchBitmap.
        if (columns < 10) {
            changeColumnCount(columns + 1)
            invalidateView()
        }
    }

    /**
     * 增加行数量
     */
    fun addRow() {

        // At most 10 rows, so row handle codes run from 21 to 30.
        if (rows < 10) {
            changeRowCount(rows + 1)

            invalidateView()
        }
    }

    /***
     * 减少列数量
     */
    fun lessColumn() {
        if (columns > 1) {
            changeColumnCount(columns - 1)
            invalidateView()
        }
    }

    /**
     * 减少行数量
     */
    fun lessRow() {
        if (rows > 1) {
            changeRowCount(rows - 1)
            invalidateView()
        }
    }

    /**
     * After the base class moves the content rectangle, every cell in the map moves by the same
     * amount; a zero move returns early.
     */
    override fun changeContentRectLeftAndTop(changedLeft: Float, changeTop: Float) {
        super.changeContentRectLeftAndTop(changedLeft, changeTop)
        if (changedLeft == 0f && changeTop == 0f) {
            return
        }
        allRectFs.values.forEach {
            it.top += changeTop
            it.bottom += changeTop
            it.left += changedLeft
            it.right += changedLeft
        }
    }

    /**
     * The base is always called with changeActual true and may return a different move than the
     * one asked for. The cells follow the returned offsets, so they stay aligned with the element.
     */
    override fun changeLeftAndTop(changedLeft: Float, changeTop: Float, changeActual: Boolean): FloatArray {
        val leftAndTop = super.changeLeftAndTop(changedLeft, changeTop, true)
        val resultLeft = leftAndTop[0]
        val resultTop = leftAndTop[1]
        if (resultLeft == 0f && resultTop == 0f) {
            return leftAndTop
        }
        allRectFs.values.forEach {
            it.top += resultTop
            it.bottom += resultTop
            it.left += resultLeft
            it.right += resultLeft
        }
        return leftAndTop
    }

    /**
     * A RectF holding the cell's place on the canvas, together with its text and the TextElement
     * that draws it. TableControl moves the bounds directly, and draw copies them into the
     * TextElement.
     */
    class CellRect : RectF {
        private var text: String = ""

        private lateinit var textControl: TextElement
        private lateinit var context: Context
        private lateinit var labelView: LabelView

        constructor(
            labelView: LabelView,
            context: Context,
            source: RectF,
            text: String
        ) : super(source) {
            this.text = text
            this.context = context
            this.labelView = labelView
            initTextControl()
        }

        /**
         * Uses a TextElement built elsewhere, as analysis does, so its loaded settings are kept
         * rather than replaced with defaults.
         */
        constructor(
            labelView: LabelView,
            context: Context,
            source: RectF,
            text: String,
            textControl: TextElement
        ) : super(source) {
            this.text = text
            this.context = context
            this.labelView = labelView
            this.textControl = textControl
        }

        /**
         * Bounds start empty; layoutCells sets them.
         */
        constructor(labelView: LabelView, context: Context, text: String) : super() {
            this.context = context
            this.text = text
            this.labelView = labelView
            initTextControl()
        }

        /**
         * New cells get text size 40, centred text and no selection frame of their own.
         */
        private fun initTextControl() {
            textControl =
                TextElement(
                    labelView,
                    context,
                    text = text
                )
            textControl.textSize = 40f
            textControl.showSelectRect = false
            textControl.alignType = TextElement.Align.CENTER
        }

        /**
         * Keeps the stored text, which save writes out, in step with what the TextElement shows.
         */
        fun setText(text: String) {
            this.text = text
            getTextControl().changeContent(text)
        }

        fun getText() = text

        fun getTextControl(): TextElement {
            return textControl
        }

        /**
         * Bounds can change between draws through stretching, resizing or moving, so the
         * TextElement's size, rectangle and midpoint are reset from the cell before every draw.
         * The canvas is clipped to the cell, and save/restore keeps that clip from affecting later
         * drawing.
         */
        fun draw(canvas: Canvas) {
            canvas.save()
            canvas.clipRect(this)
            getTextControl().contentHeight = height()
            getTextControl().contentWidth = width()

            getTextControl().contentRect = RectF(this)
            getTextControl().initMidpoint()
            getTextControl().initSelectRectByContentRect()
            getTextControl().changeTexts()
            getTextControl().drawContent(canvas)
            canvas.restore()
        }
    }

    /**
     * When shrinking, the last strings of each row are removed; going from 4 to 3 drops every
     * row's fourth entry. padFormContents handles growth, layoutCells then gives all cells equal
     * widths, and the listener gets the new count. An equal count changes nothing.
     */
    private fun changeColumnCount(newColumns: Int) {
        if (columns != newColumns) {
            if (newColumns < columns) {
                for (row in formContents.indices) {
                    // 从后往前删除该行的该列数据
                    for (i in 0 until (columns - newColumns)) {
                        formContents[row].removeAt(formContents[row].size - 1)
                    }
                }
            }
            columns = newColumns
            padFormContents()
            layoutCells()
            columnsChangeListener?.onColumnsChanged(columns)
        }
    }

    /**
     * When shrinking, rows are removed from the end. Then the same pad, layout and listener steps
     * run as for columns.
     */
    private fun changeRowCount(newRows: Int) {
        if (rows != newRows) {
            if (newRows < rows) {
                // 删除多余的行
                for (i in 0 until (rows - newRows)) {
                    formContents.removeAt(formContents.size - 1)
                }
            }
            rows = newRows
            padFormContents()
            layoutCells()
            rowsChangeListener?.onRowsChanged(rows)
        }
    }

    /**
     * 移动该行的上边
     */
    private fun moveRowTop(row: Int, value: Float): Boolean {
        // Moves only the top edges of one row, so its cells get shorter as the row above grows; a
        // row with no cells is a no-op.
        for (j in 0 until columns) {
            allRectFs[cellKey(row, j)]?.let { rect ->
                rect.top += value
            }
        }
        return true
    }


    /**
     * Changes the row above: for row 1 it moves the bottoms of row 0. It returns false when a
     * bottom would reach or pass its own top, which keeps heights positive; missing cells are
     * skipped.
     */
    private fun stretchRowBottom(row: Int, value: Float): Boolean {
        val lastRow = row - 1
        for (x in 0 until columns) {
            val allRectF = allRectFs[cellKey(lastRow, x)] ?: continue
            val bottom = allRectF.bottom
            if ((bottom + value) <= allRectF.top) {
                return false;
            }
            allRectF.bottom = bottom + value
        }
        return true
    }

    /**
     * Changes the column to the left, for example column 0 when given 1, and refuses any right
     * edge that would reach its own left.
     */
    private fun stretchColumnRight(column: Int, value: Float): Boolean {
        val lastColumn = column - 1
        for (x in 0 until rows) {
            val allRectF = allRectFs[cellKey(x, lastColumn)]
            if (allRectF != null) {
                val right = allRectF.right
                if (right + value <= allRectF.left) {
                    return false;
                }
                allRectF.right = right + value
            }
        }
        return true
    }

    /**
     * Moves the left edges of one column; handleStretchBitmap calls it only after
     * stretchColumnRight succeeds.
     */
    private fun moveColumnLeft(column: Int, value: Float) {
        for (x in 0 until rows) {
            val allRectF = allRectFs[cellKey(x, column)]
            if (allRectF != null) {
                var left = allRectF.left
                allRectF.left = left + value
            }
        }
    }

    /**
     * Stores the count only; formContents and the cells are not reshaped until padFormContents or
     * layoutCells run.
     */
    fun setRows(row: Int) {
        this.rows = row
    }

    fun setColumns(column: Int) {
        this.columns = column
    }

    /**
     * Keys follow cellKey's "row,col" form, which changeContent parses.
     */
    fun setCurrentSelectRectFKey(key: String?) {
        this.currentSelectRectFKey = key
    }

    fun setRowsChangeListener(listener: RowsChangeListener?) {
        this.rowsChangeListener = listener
    }

    fun setColumnsChangeListener(listener: ColumnsChangeListener?) {
        this.columnsChangeListener = listener
    }

    fun getRows(): Int {
        return rows
    }

    fun getColumns(): Int {
        return columns
    }

    /**
     * 是否隐藏表格线
     */
    fun isHiddenLines() = isHiddenLines

    /**
     * The view is redrawn at once so the change shows.
     */
    fun setHiddenLines(isHiddenLines: Boolean) {
        this.isHiddenLines = isHiddenLines
        invalidateView()
    }

    /**
     * 行数变化监听接口
     */
    interface RowsChangeListener {
        fun onRowsChanged(rows: Int)
    }

    /**
     * 列数变化监听接口
     */
    interface ColumnsChangeListener {
        fun onColumnsChanged(columns: Int)
    }

    /**
     * 绑定表格数据
     */
    fun bindExcelData() {
        // With no current sheet nothing changes. The table becomes two rows: the sheet's column
        // names, and a row of the first value from each non-empty data row. That second row's
        // length follows the number of data rows, while the column count comes from the header.
        val sheet = labelView.currentSheet ?: return
        val headerRow = ArrayList<String>(sheet.columnNames)
        val dataRow = ArrayList<String>()
        for (row in sheet.data) {
            if (row != null && row.size > 0) {
                dataRow.add(row[0]) // 取第一条
            }
        }
        val newData = ArrayList<MutableList<String>>()
        newData.add(headerRow)
        newData.add(dataRow)
        // loadFormContents also lays out the cells, so the keys for row 1 used below exist.
        loadFormContents(newData)
        val dataRowIndex = newData.size - 1
        // Each data-row cell is given its header's column name, and as serial content the first
        // value of sheet.data at that column index; a column with no cell is skipped.
        for (colIdx in 0 until columns) {
            val key = cellKey(dataRowIndex, colIdx)
            val cell = allRectFs[key] ?: continue
            val textControl = cell.getTextControl()
            textControl.columnName = headerRow[colIdx]
            val content = sheet.data[colIdx]?.get(0)
            textControl.changeSerializeContent(content)
        }
    }
//endregion
}
