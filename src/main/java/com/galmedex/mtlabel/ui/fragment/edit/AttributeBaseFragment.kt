/*
 * Edits how one label element held in `item` gets its content: typed by hand, built as a serial
 * number from prefix, suffix and step, or taken from a spreadsheet column. initViews binds the
 * views and wires the data-type group, the step buttons and the click targets. updateUi then reads
 * the element's serializeType back into the selected tab and the visible areas, and installs a
 * listener that mirrors content changes into the current-content text. onClick sends taps to input
 * dialogs, the column and goods-type choosers, the scanner or the spreadsheet picker. A picked
 * file is parsed off the main thread by parseWorkbook into SheetModel lists, broadcast as an
 * "excelDataChange" event, and then the column chooser opens.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.FileUtils
import com.google.zxing.BarcodeFormat
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.ui.activity.ExcelActivity
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import com.galmedex.mtlabel.ui.activity.ScanActivity
import com.galmedex.mtlabel.ui.dialog.InputDialog
import com.galmedex.mtlabel.ui.dialog.ListDialog
import com.galmedex.mtlabel.ui.model.SheetModel
import com.galmedex.mtlabel.widget.ButtonGroup
import app.label.LabelElement
import com.galmedex.mtlabel.app.BaseFormFragment
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.galmedex.base.click.ThrottleClickListener
import com.galmedex.base.click.setOnThrottleClickListener
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.FormulaEvaluator
import org.apache.poi.ss.util.NumberToTextConverter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import timber.log.Timber

abstract class AttributeBaseFragment<T : LabelElement> : BaseFormFragment<LabelEditActivity>() {

    private var dataTypeGroup: ButtonGroup? = null
    private var prefixSuffixArea: LinearLayout? = null
    private var incrementArea: LinearLayout? = null
    private var excelFileArea: LinearLayout? = null
    private var excelColumnArea: LinearLayout? = null
    private var goodsArea: LinearLayout? = null
    private var excelNameText: TextView? = null
    private var excelColumnNameText: TextView? = null
    private var prefixText: TextView? = null
    private var suffixText: TextView? = null
    private var incrementText: TextView? = null
    private var incrementSubButton: ImageView? = null
    private var incrementAddButton: ImageView? = null
    private var goodsNameText: TextView? = null
    private var currentContentText: TextView? = null
    private var scanImage: ImageView? = null

    /**
     * Assigning a different element detaches the content listener from the previous one, so it
     * stops writing into this fragment's text view; the new element only gets a listener when
     * updateUi runs.
     */
    var item: T? = null
        set(value) {
            if (field != null && field != value) {
                field?.contentChangeLister = null
            }
            field = value
        }

    init {
        // The arguments bundle is set at construction, before the fragment is attached, with
        // "refresh" set to true.
        arguments = Bundle().apply { putBoolean("refresh", true) }
    }

    /**
     * Lazy because getString needs an attached context; it is first built when the goods chooser
     * or updateUi uses it. mapOf keeps insertion order, so the keys and values lists taken from it
     * line up index by index.
     */
    private val goodsTypeLabels: Map<LabelElement.GoodsBarcodeType, String> by lazy {
        mapOf(
            LabelElement.GoodsBarcodeType.NONE to getString(R.string.label_edit_attribute_goods_none),
            LabelElement.GoodsBarcodeType.GOODSNAME to getString(R.string.label_edit_attribute_goods_name),
            LabelElement.GoodsBarcodeType.BARCODE to getString(R.string.label_edit_attribute_goods_barcode),
            LabelElement.GoodsBarcodeType.PRICE to getString(R.string.label_edit_attribute_goods_price),
            LabelElement.GoodsBarcodeType.BRAND to getString(R.string.label_edit_attribute_goods_brand),
            LabelElement.GoodsBarcodeType.SUPPLIER to getString(R.string.label_edit_attribute_goods_supplier),
            LabelElement.GoodsBarcodeType.STANDARD to getString(R.string.label_edit_attribute_goods_standard)
        )
    }

    /**
     * Hides only the data-type group and the four source areas; the goods area, scan icon and
     * current-content text keep their state.
     */
    fun hideAllLayouts() {
        dataTypeGroup?.visibility = View.GONE
        prefixSuffixArea?.visibility = View.GONE
        incrementArea?.visibility = View.GONE
        excelFileArea?.visibility = View.GONE
        excelColumnArea?.visibility = View.GONE
    }

    /**
     * initViews reads this once for the goods area's starting visibility; updateUi later shows or
     * hides the area again depending on whether labelView has a goodsModel.
     */
    open fun shouldShowGoodsArea(): Boolean = false

    //当前内容被点击
    private var currentContentClickListener: OnCurrentContentClickListener? = null

    /**
     * Called only from onClick, when the current-content text is tapped; no input dialog opens in
     * that case.
     */
    interface OnCurrentContentClickListener {
        fun onCurrentContentClick()
    }

    fun setOnCurrentContentClickListener(listener: OnCurrentContentClickListener) {
        this.currentContentClickListener = listener
    }

    /**
     * Does nothing without an item or a current sheet. Blank header names are left out of the
     * list, so a list position can differ from the sheet column index. The listener therefore maps
     * the picked name back through columnNames.indexOf. For example, names ["Name", "", "Code"]
     * list as ["Name", "Code"], and picking "Code" reads data index 2. The pre-selection is -1
     * when the element's column is not listed.
     */
    private fun showColumnChooser() {
        val currentSheet = item?.labelView?.currentSheet ?: return
        val availableColumns = currentSheet.columnNames.filter { it.isNotBlank() }

        ListDialog.ListDialogBuilder(getAttachActivity()!!, availableColumns)
            .setSelection(availableColumns.indexOf(item!!.columnName))
            .setListener { data, position ->
                if (position != null && currentSheet.data[currentSheet.columnNames.indexOf(data)] != null) {
                    // After storing the name, the element is told to rebuild its serialized text
                    // and redraw so the label reflects the chosen column.
                    item?.columnName = data ?: ""
                    excelColumnNameText?.text = data
                    item?.changeSerializeText()
                    item?.invalidateView()
                }
            }
            .show()
    }

    private fun showGoodsBarcodeTypeChooser() {
        // Both lists come from the same ordered map, so the chosen position indexes types and
        // labels alike. With no item the current type counts as NONE.
        val types = goodsTypeLabels.keys.toList()
        val labels = goodsTypeLabels.values.toList()
        val currentType = item?.goodsBarcodeType ?: LabelElement.GoodsBarcodeType.NONE
        val currentIndex = types.indexOf(currentType)

        ListDialog.ListDialogBuilder(getAttachActivity()!!, labels)
            .setSelection(currentIndex)
            .setListener { data, position ->
                if (position != null) {
                    item?.goodsBarcodeType = types[position]
                    item?.refreshGoodsContent()
                    goodsNameText?.text = data
                }
            }
            .show()
    }

    /**
     * type picks the target: 0 is prefix, 1 is suffix and 2 is step. Only 2 gets a numeric
     * keyboard. The same resource serves as both title and hint.
     */
    private fun showInputDialog(content: String?, @StringRes hintType: Int, type: Int) {
        InputDialog.InputBuilder(getAttachActivity()!!)
            .setTitle(hintType)
            .setMessage(content)
            .setHint(hintType)
            .setInputType(if (type != 2) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_NUMBER)
            .setListener(object : InputDialog.InputListener {
                override fun onConfirm(baseDialog: BaseDialog?, inputData: String) {
                    when (type) {
                        0 -> {
                            prefixText?.text = inputData
                            item?.prefix = inputData
                        }
                        1 -> {
                            suffixText?.text = inputData
                            item?.suffix = inputData
                        }
                        2 -> {
                            // Input that is not an Int, such as empty text or a value too large
                            // for Int, leaves both the text view and the element unchanged.
                            inputData.toIntOrNull()?.let {
                                incrementText?.text = inputData
                                item?.incrementValue = it
                            }
                        }
                    }
                }
            })
            .show()
    }

    /**
     * Works in two passes. Views bound to fields are matched by identity first. Then view ids
     * registered through setOnClickListener are matched; field views fall into the id pass's else
     * branch and return there.
     */
    @Throttle
    override fun onClick(view: View) {
        when (view) {
            excelNameText -> {
                ExcelActivity.start(
                    getAttachActivity()!!,
                    object : ExcelActivity.OnExcelSelectListener {
                    override fun onExcelSelected(filePath: String?) {
                        // Without a path nothing happens, and the loading dialog is never shown.
                        val path = filePath ?: return
                        showDialog(getString(R.string.common_loading))
                        // Reading the workbook is blocking file work, so it runs on the IO
                        // dispatcher. parseWorkbook returns -1 and null on any exception, which
                        // this check catches.
                        lifecycleScope.launch(Dispatchers.IO) {
                            val (activeSheetIndex, sheets) = parseWorkbook(path)
                            if (sheets == null || activeSheetIndex == -1) {
                                hideDialog()
                                toast(R.string.label_edit_attribute_read_data_fail)
                                return@launch
                            }

                            val filename = FileUtils.getFileName(path)
                            // The event carries every parsed sheet, the workbook's active sheet
                            // index and the file name. It is sent before the Main block opens the
                            // column chooser from item's current sheet.
                            sendEvent(
                                "excelDataChange",
                                Bundle().apply {
                                    putParcelableArrayList("excelData", sheets)
                                    putInt("activeSheetIndex", activeSheetIndex)
                                    putString("fileName", filename)
                                }
                            )

                            // The dialog and view updates go back to the main thread.
                            withContext(Dispatchers.Main) {
                                hideDialog()
                                excelNameText?.text = filename
                                showColumnChooser()
                            }
                        }
                    }
                })
            }

            excelColumnNameText -> showColumnChooser()
            goodsNameText -> showGoodsBarcodeTypeChooser()
            scanImage -> ScanActivity.start(
                getAttachActivity()!!,
                object : ScanActivity.OnScanResultListener {
                    override fun onResult(text: String, format: BarcodeFormat) {
                        // Only the scanned text is used; the barcode format is ignored.
                        item?.changeContent(text)
                    }
                }
            )
        }

        // Handles ids registered with setOnClickListener.
        val (content, hint, type) = when (view.id) {
            // Each Triple holds the current value to prefill, the title and hint resource, and the
            // target code for showInputDialog.
            R.id.ll_attribute_base_prefix -> Triple(item?.prefix, R.string.label_edit_attribute_pls_input_serial_prefix, 0)
            R.id.ll_attribute_base_suffix -> Triple(item?.suffix, R.string.label_edit_attribute_pls_input_serial_suffix, 1)
            // The step is turned into a string so the dialog opens prefilled with it.
            R.id.ll_attribute_base_increment -> Triple(item?.incrementValue?.toString(), R.string.label_edit_attribute_pls_input_increment_value, 2)
            R.id.tv_attribute_base_current_content -> {
                currentContentClickListener?.onCurrentContentClick()
                return
            }
            else -> return
        }
        showInputDialog(content, hint, type)
    }

    /**
     * Refreshing simply redraws everything from the current element.
     */
    override fun refreshData() {
        updateUi()
    }

    /**
     * Formula cells are evaluated and their result is read by its type. Any exception is logged
     * and yields an empty string, so one bad cell does not abort the sheet.
     */
    private fun readCellText(cell: Cell, evaluator: FormulaEvaluator): String = try {
        if (cell.cellTypeEnum == CellType.FORMULA) {
            // evaluateInCell replaces the formula in the in-memory cell with its result. That way
            // readCellValueAsString sees the result's type instead of FORMULA; the workbook is
            // never saved.
            readCellValueAsString(evaluator.evaluateInCell(cell))
        } else {
            readCellValueAsString(cell)
        }
    } catch (e: Exception) {
        Timber.e(e)
        ""
    }

    /**
     * Numbers go through NumberToTextConverter, so 12.0 reads as "12" rather than "12.0". An error
     * cell yields its numeric error code. Every other type, including blank cells, falls to
     * stringCellValue, and that text is trimmed.
     */
    private fun readCellValueAsString(cell: Cell): String = try {
        when (cell.cellTypeEnum) {
            CellType.BOOLEAN -> cell.booleanCellValue.toString()
            CellType.NUMERIC -> NumberToTextConverter.toText(cell.numericCellValue)
            CellType.ERROR -> cell.errorCellValue.toString()
            else -> cell.stringCellValue.trim()
        }
    } catch (e: Exception) {
        Timber.e(e)
        ""
    }

    /**
     * Returns the active sheet index and one SheetModel per sheet, or -1 and null if anything
     * throws. The format is chosen by extension: exactly "xls", case-sensitive, opens as HSSF, and
     * anything else as XSSF.
     */
    private fun parseWorkbook(path: String): Pair<Int, ArrayList<SheetModel>?> = try {
        val sheets = ArrayList<SheetModel>()
        val workbook = if (FileUtils.getFileExtension(path) == "xls") {
            // The workbook constructors read the whole stream, so it can be closed right after the
            // workbook is built.
            FileInputStream(path).use { HSSFWorkbook(it) }
        } else {
            FileInputStream(path).use { XSSFWorkbook(it) }
        }

        val evaluator = workbook.creationHelper.createFormulaEvaluator()
        val sheetCount = workbook.numberOfSheets
        val activeSheetIndex = workbook.activeSheetIndex

        repeat(sheetCount) { sheetIndex ->
            val sheet = workbook.getSheetAt(sheetIndex) ?: return@repeat
            // The model is added to the list first and filled in place while its rows are read;
            // column starts at 0 and grows to the widest row.
            val sheetModel = SheetModel(
                sheetName = sheet.sheetName,
                capable = sheet.lastRowNum,
                column = 0
            )
            sheets.add(sheetModel)

            // Indexed by column. Each slot holds that column's values from row 1 onward, and slots
            // stay null until some row has a cell there.
            var columnValues = arrayOfNulls<MutableList<String>?>(0)

            // lastRowNum is inclusive. Rows missing from the sheet, or whose lookup throws, are
            // skipped.
            for (rowIndex in 0..sheet.lastRowNum) {
                val row = try {
                    sheet.getRow(rowIndex)
                } catch (e: Exception) {
                    Timber.e(e)
                    null
                } ?: continue
                // lastCellNum is one past the last cell index, or -1 for a row with no cells, in
                // which case the inner loop never runs.
                val lastCellNum = row.lastCellNum.toInt()

                if (sheetModel.column < lastCellNum) {
                    sheetModel.column = lastCellNum
                    // Widening keeps the existing lists and pads with nulls; narrower rows never
                    // shrink it. For example, a 3-cell row gives size 4, and a later 5-cell row
                    // gives size 6.
                    columnValues = columnValues.copyOf(lastCellNum + 1)
                }

                for (colIndex in 0 until lastCellNum) {
                    val cell = try {
                        row.getCell(colIndex)
                    } catch (e: Exception) {
                        Timber.e(e)
                        null
                    } ?: continue

                    // The list is created even for a header cell, so a column that has only a
                    // header ends up with an empty list rather than null. showColumnChooser's null
                    // check tells these two cases apart.
                    if (columnValues[colIndex] == null) {
                        columnValues[colIndex] = ArrayList()
                    }

                    val text = readCellText(cell, evaluator)
                    //第一行作为列名
                    if (rowIndex == 0) {
                        // If the sheet's first row is missing, no names are added and columnNames
                        // stays empty.
                        sheetModel.columnNames.add(text)
                    } else {
                        columnValues[colIndex]?.add(text)
                    }
                }
            }

            // data is set once every row has been read.
            sheetModel.data = columnValues
        }

        // The workbook is closed only after all sheets have been copied into the models.
        workbook.close()
        activeSheetIndex to sheets
    } catch (e: Exception) {
        Timber.e(e)
        -1 to null
    }

    override fun initViews() {
        // All later methods reach views through these fields. Before this runs they are null, and
        // the safe calls silently do nothing.
        dataTypeGroup = findViewById(R.id.bg_attribute_base_data_type)
        prefixSuffixArea = findViewById(R.id.ll_attribute_base_prefix_and_suffix_area)
        excelFileArea = findViewById(R.id.ll_attribute_base_excel_file_area)
        excelNameText = findViewById(R.id.tv_attribute_base_excel_name)
        excelColumnArea = findViewById(R.id.ll_attribute_base_excel_column_area)
        excelColumnNameText = findViewById(R.id.tv_attribute_base_excel_column_name)
        prefixText = findViewById(R.id.tv_attribute_base_prefix)
        suffixText = findViewById(R.id.tv_attribute_base_suffix)
        incrementArea = findViewById(R.id.ll_attribute_base_increment_area)
        incrementText = findViewById(R.id.tv_attribute_base_increment)
        incrementSubButton = findViewById(R.id.iv_attribute_base_increment_sub)
        incrementAddButton = findViewById(R.id.iv_attribute_base_increment_add)
        goodsArea = findViewById(R.id.ll_attribute_base_goods_area)
        goodsNameText = findViewById(R.id.tv_attribute_base_goods_name)
        currentContentText = findViewById(R.id.tv_attribute_base_current_content)
        scanImage = findViewById(R.id.iv_attribute_base_scan_to_input)

        // The tab order sets positions 0 manual, 1 serial and 2 spreadsheet, the same codes
        // updateUi passes to selectItem.
        dataTypeGroup?.setTextsByRes(
            R.string.label_edit_attribute_data_type_manual,
            R.string.label_edit_attribute_data_type_serial,
            R.string.label_edit_attribute_data_type_excel
        )
        // Picking a tab switches the element's serializeType and the visible areas; the
        // current-content text cannot be tapped in spreadsheet mode.
        dataTypeGroup?.setSelectListener { _, position ->
            when (position) {
                1 -> {
                    currentContentText?.isEnabled = true
                    incrementArea?.visibility = View.VISIBLE
                    prefixSuffixArea?.visibility = View.VISIBLE
                    excelFileArea?.visibility = View.GONE
                    excelColumnArea?.visibility = View.GONE
                    scanImage?.visibility = View.VISIBLE
                    item?.apply {
                        serializeType = LabelElement.SerializeType.NUMBER
                        prefixText?.text = prefix
                        suffixText?.text = suffix
                        incrementText?.text = incrementValue.toString()
                    }
                }

                2 -> {
                    currentContentText?.isEnabled = false
                    incrementArea?.visibility = View.GONE
                    prefixSuffixArea?.visibility = View.GONE
                    excelFileArea?.visibility = View.VISIBLE
                    excelColumnArea?.visibility = View.VISIBLE
                    scanImage?.visibility = View.GONE
                    item?.apply {
                        serializeType = LabelElement.SerializeType.EXCEL
                        // A blank file name becomes null text, so the view falls back to its hint.
                        excelNameText?.text = labelView.excelFileName.takeIf { it.isNotBlank() }
                        excelColumnNameText?.text = columnName
                        changeSerializeText()
                    }
                }

                else -> {
                    item?.serializeType = LabelElement.SerializeType.NONE
                    incrementArea?.visibility = View.GONE
                    prefixSuffixArea?.visibility = View.GONE
                    excelFileArea?.visibility = View.GONE
                    excelColumnArea?.visibility = View.GONE
                    scanImage?.visibility = View.VISIBLE
                    currentContentText?.isEnabled = true
                }
            }
        }

        incrementSubButton?.let {
            it.setOnThrottleClickListener(
                object : ThrottleClickListener() {
                    override fun onThrottleClick() {
                        item?.apply {
                            // The step never drops below 1: from 2 it goes to 1, and at 1 a tap
                            // does nothing.
                            if (incrementValue > 1) {
                                incrementValue--
                                incrementText?.text = incrementValue.toString()
                            }
                        }
                    }
                }
            )
        }
        incrementAddButton?.let {
            it.setOnThrottleClickListener(
                object : ThrottleClickListener() {
                    override fun onThrottleClick() {
                        item?.apply {
                            // There is no upper limit on the step.
                            incrementValue++
                            incrementText?.text = incrementValue.toString()
                        }
                    }
                }
            )
        }

        goodsArea?.visibility = if (shouldShowGoodsArea()) View.VISIBLE else View.GONE
        // These ids are matched by view.id in onClick's second pass, while the views passed below
        // are matched by identity in the first.
        setOnClickListener(
            R.id.ll_attribute_base_prefix,
            R.id.ll_attribute_base_suffix,
            R.id.ll_attribute_base_increment,
            R.id.tv_attribute_base_current_content
        )
        setOnClickListener(excelNameText, excelColumnNameText, goodsNameText, scanImage)
    }


    override fun updateUi() {
        // Nothing is refreshed while no element is set.
        item?.let { labelItem ->
            dataTypeGroup?.let { group ->
                val position = when (labelItem.serializeType) {
                    LabelElement.SerializeType.NUMBER -> {
                        prefixText?.text = labelItem.prefix
                        suffixText?.text = labelItem.suffix
                        currentContentText?.isEnabled = true
                        incrementText?.text = labelItem.incrementValue.toString()
                        prefixSuffixArea?.visibility = View.VISIBLE
                        incrementArea?.visibility = View.VISIBLE
                        excelFileArea?.visibility = View.GONE
                        excelColumnArea?.visibility = View.GONE
                        scanImage?.visibility = View.VISIBLE
                        1
                    }

                    LabelElement.SerializeType.EXCEL -> {
                        currentContentText?.isEnabled = false
                        excelNameText?.text = labelItem.labelView.excelFileName.takeIf { it.isNotBlank() }
                        // A blank column name becomes null so the view shows its hint.
                        excelColumnNameText?.text =
                            labelItem.columnName.takeIf { it.isNotBlank() }
                        prefixSuffixArea?.visibility = View.GONE
                        incrementArea?.visibility = View.GONE
                        excelFileArea?.visibility = View.VISIBLE
                        excelColumnArea?.visibility = View.VISIBLE
                        scanImage?.visibility = View.GONE
                        2
                    }

                    LabelElement.SerializeType.NONE -> {
                        currentContentText?.isEnabled = true
                        prefixSuffixArea?.visibility = View.GONE
                        incrementArea?.visibility = View.GONE
                        excelFileArea?.visibility = View.GONE
                        excelColumnArea?.visibility = View.GONE
                        scanImage?.visibility = View.VISIBLE
                        0
                    }
                }
                group.selectItem(position)
            }

            // The goods area appears only when the label has a goodsModel. With type NONE only the
            // prompt hint is set, and the text itself is not changed.
            labelItem.labelView.goodsModel?.apply {
                if (labelItem.goodsBarcodeType == LabelElement.GoodsBarcodeType.NONE) {
                    goodsNameText?.hint = getString(R.string.label_edit_attribute_pls_select_goods_info)
                } else {
                    goodsNameText?.text = goodsTypeLabels[labelItem.goodsBarcodeType]
                }
                goodsArea?.visibility = View.VISIBLE
            } ?: run {
                goodsArea?.visibility = View.GONE
            }

            // Shows the element's original content first; after that, the listener keeps the text
            // in step with content changes. This replaces any listener the element had before.
            currentContentText?.text = labelItem.originalContent
            labelItem.contentChangeLister = object : LabelElement.ContentChangeListener {
                override fun onContentChanged(content: String?) {
                    currentContentText?.text = content
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching here keeps the element from writing into views that belong to the destroyed
        // view hierarchy.
        item?.contentChangeLister = null
    }

}
