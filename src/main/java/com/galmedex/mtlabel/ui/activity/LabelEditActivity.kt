/*
 * Hosts the label editor: a LabelView canvas, plus a bottom tab strip kept in step with a
 * ViewPager of four pages (label menu, insert menu, attribute page, layout menu). Selection events
 * from LabelView choose which attribute fragment fills page 2, and fill the operate bar with the
 * element's position, size, rotation and lock state. With nothing selected, the bar shows either
 * the Excel row position or the label name. Callers open the editor through the start overloads,
 * which register a result listener that turns the returned code and "filePath" extra into
 * OnTemplateChangedListener calls. New label, back, save, upload and print run LabelView work in
 * IO coroutines and switch to Main for dialogs; new label and back first check for unsaved
 * changes.
 */
package com.galmedex.mtlabel.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.app.BaseFormFragment
import com.galmedex.base.click.ThrottleClickListener
import com.galmedex.base.click.setOnThrottleClickListener
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.NumberUtils
import com.blankj.utilcode.util.ThreadUtils
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.galmedex.base.BaseActivity
import com.galmedex.base.BaseDialog
import com.galmedex.base.HomePagerAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.http.api.TemplateLeftGetApi
import com.galmedex.mtlabel.http.api.TemplateUploadApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.ui.adapter.BottomTabAdapter
import com.galmedex.mtlabel.ui.dialog.InputDialog
import com.galmedex.mtlabel.ui.dialog.InputTextDialog
import com.galmedex.mtlabel.ui.dialog.SaveDialog
import com.galmedex.mtlabel.ui.dialog.SelectDialog
import com.galmedex.mtlabel.ui.dialog.TipsDialog
import com.galmedex.mtlabel.ui.fragment.edit.AttributeBarcodeFragment
import com.galmedex.mtlabel.ui.fragment.edit.AttributeBitmapFragment
import com.galmedex.mtlabel.ui.fragment.edit.AttributeBaseFragment
import com.galmedex.mtlabel.ui.fragment.edit.AttributeDateFragment
import com.galmedex.mtlabel.ui.fragment.edit.AttributeFormFragment
import com.galmedex.mtlabel.ui.fragment.edit.AttributeLabelFragment
import com.galmedex.mtlabel.ui.fragment.edit.AttributeLineFragment
import com.galmedex.mtlabel.ui.fragment.edit.AttributeLogoFragment
import com.galmedex.mtlabel.ui.fragment.edit.AttributeQrCodeFragment
import com.galmedex.mtlabel.ui.fragment.edit.AttributeShapeFragment
import com.galmedex.mtlabel.ui.fragment.edit.AttributeTextFragment
import com.galmedex.mtlabel.ui.fragment.edit.MenuInsertFragment
import com.galmedex.mtlabel.ui.fragment.edit.MenuLabelFragment
import com.galmedex.mtlabel.ui.fragment.edit.MenuLayoutFragment
import com.galmedex.mtlabel.ui.model.GoodsModel
import com.galmedex.mtlabel.ui.model.SheetModel
import com.galmedex.mtlabel.ui.widget.LabelView
import com.galmedex.mtlabel.ui.widget.LabelView.SelectionMode
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.label.BarcodeElement
import app.label.BitmapLabel
import app.label.DateTimeElement
import app.label.LabelElement
import app.label.LineElement
import app.label.QrCodeElement
import app.label.ShapeContent
import app.label.TableControl
import app.label.TextElement
import permission.Permissions
import timber.log.Timber
import com.blankj.utilcode.util.FileUtils
import com.google.zxing.BarcodeFormat
import com.galmedex.base.BaseActivity.ActivityResultListener
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.dialog.ConfirmDialog
import com.galmedex.mtlabel.ui.dialog.ScanResultDialog

class LabelEditActivity : AppActivity(), BottomTabAdapter.OnTabSelectedListener,
    ViewPager.OnPageChangeListener, MenuInsertFragment.InsertMenuListener,
    MenuLabelFragment.LabelMenuListener, MenuLayoutFragment.LayoutListener,
    LabelView.SelectionListener, LabelView.CanMoveListener, LabelView.DoubleTapListener {

    /**
     * Intent extra keys and the start overloads. Whether an Intent carries EXTRA_FILE_PATH decides
     * which branch initData takes: loading a file or creating a new label.
     */
    companion object {
        /**
         * Used both as the input extra and as the result extra written by SaveResultListener. Both
         * result listeners read the literal "filePath", so this value must stay equal to it.
         */
        private const val EXTRA_FILE_PATH: String = "filePath"
        private const val EXTRA_LABEL_NAME: String = "labelName"
        private const val EXTRA_LABEL_WIDTH: String = "labelWidth"
        private const val EXTRA_LABEL_HEIGHT: String = "labelHeight"
        private const val EXTRA_PRINT_DIRECTION: String = "printDirection"
        private const val EXTRA_IMAGE_FILE_PATH: String = "imageFilePath"

        /**
         * The caller's listener gets the path saved by SaveResultListener (null when nothing was
         * saved), or onTemplateChanged when the file could not be read.
         */

        @AppLog
        fun start(
            activity: BaseActivity,
            fileName: String?,
            listener: OnTemplateChangedListener?
        ) {
            // Opens an existing template for editing. EditResultListener maps the result, so the
            // -2 code reaches onTemplateChanged.
            val intent: Intent = Intent(activity, LabelEditActivity::class.java)
            intent.putExtra(EXTRA_FILE_PATH, fileName)
            activity.startActivityForResult(intent, EditResultListener(listener))
        }

        /**
         * 从图片中创建模板
         */
        @AppLog
        fun start(
            activity: BaseActivity,
            imageFilePath: String?,
            labelName: String?,
            labelWidth: Int?,
            labelHeight: Int?,
            printDirection: Int?,
            listener: OnTemplateChangedListener?
        ) {
            // Creates a new label and places the image at imageFilePath on it. No file path is
            // put, so initData takes the new-label branch and fits the image to the view after
            // layout.
            val intent: Intent = Intent(activity, LabelEditActivity::class.java)
            intent.putExtra(EXTRA_LABEL_NAME, labelName)
            intent.putExtra(EXTRA_LABEL_WIDTH, labelWidth)
            intent.putExtra(EXTRA_LABEL_HEIGHT, labelHeight)
            intent.putExtra(EXTRA_PRINT_DIRECTION, printDirection)
            intent.putExtra(EXTRA_IMAGE_FILE_PATH, imageFilePath)
            activity.startActivityForResult(intent, NewLabelResultListener(listener))
        }

        /**
         * Creates an empty new label. initData reads the size and direction extras with defaults
         * of 40, 30 and 0.
         */
        @AppLog
        fun start(
            activity: BaseActivity,
            labelName: String?,
            labelWidth: Int?,
            labelHeight: Int?,
            printDirection: Int?,
            listener: OnTemplateChangedListener?
        ) {
            val intent: Intent = Intent(activity, LabelEditActivity::class.java)
            intent.putExtra(EXTRA_LABEL_NAME, labelName)
            intent.putExtra(EXTRA_LABEL_WIDTH, labelWidth)
            intent.putExtra(EXTRA_LABEL_HEIGHT, labelHeight)
            intent.putExtra(EXTRA_PRINT_DIRECTION, printDirection)
            activity.startActivityForResult(intent, NewLabelResultListener(listener))
        }

        /**
         * Opens a template bound to goods data. The "goodsModel" key is a literal here and in
         * initData, so the two must be changed together.
         */
        @AppLog
        fun start(
            activity: BaseActivity,
            filePath: String?,
            goodsModel: GoodsModel?,
            listener: OnTemplateChangedListener?
        ) {
            val intent: Intent = Intent(activity, LabelEditActivity::class.java)
            intent.putExtra(EXTRA_FILE_PATH, filePath)
            intent.putExtra("goodsModel", goodsModel)
            activity.startActivityForResult(intent, EditResultListener(listener))
        }
    }

    /**
     * Public and set in initView. The nested listener and callback classes reach the canvas
     * through the activity, so nothing may use it before initView.
     */
    lateinit var labelView: LabelView
    private var bottomTabAdapter: BottomTabAdapter? = null
    /**
     * Holds four pages in the order they are added in initView. Slot 2 is swapped between
     * attribute fragments by showFragment.
     */
    private var pagerAdapter: HomePagerAdapter<BaseFormFragment<*>>? = null
    /**
     * The default occupant of page 2, shown when the canvas itself is clicked or the single
     * selection is deleted.
     */
    private lateinit var attributeLabelFragment: AttributeLabelFragment
    /**
     * Each view is resolved on first access and may be null. Every use goes through ?., so a
     * layout without that id silently skips the update.
     */
    private val operateLayout: LinearLayout? by lazy { findViewById(R.id.ll_edit_operate) }
    private val excelPreviewLayout: RelativeLayout? by lazy { findViewById(R.id.rl_excel_preview) }
    /**
     * Public so that other code can reach the preview text. In initView and updateBottomPanel it
     * shows either "position/capacity" or the label name.
     */
    val excelPreviewCount: TextView? by lazy { findViewById(R.id.tv_excel_preview_count) }
    private val excelPreviewLabelSize: TextView? by lazy { findViewById(R.id.tv_excel_preview_label_size) }
    private val choiceIcon: ImageView? by lazy { findViewById(R.id.iv_edit_choice) }
    private val choiceText: TextView? by lazy { findViewById(R.id.tv_edit_choice) }
    private val lockIcon: ImageView? by lazy { findViewById(R.id.iv_edit_lock) }
    private val lockText: TextView? by lazy { findViewById(R.id.tv_edit_lock) }
    private val elementXText: TextView? by lazy { findViewById(R.id.tv_edit_element_x) }
    private val elementYText: TextView? by lazy { findViewById(R.id.tv_edit_element_y) }
    private val elementWidthText: TextView? by lazy { findViewById(R.id.tv_edit_element_width) }
    private val elementHeightText: TextView? by lazy { findViewById(R.id.tv_edit_element_height) }
    private val elementRotateText: TextView? by lazy { findViewById(R.id.tv_edit_element_rotate) }
    private val bottomTabList: RecyclerView? by lazy { findViewById(R.id.rv_edit_bottom_tab) }
    private val editMenuPager: ViewPager? by lazy { findViewById(R.id.vp_edit_menu) }
    private val zoomOutLayout: RelativeLayout? by lazy { findViewById(R.id.rl_edit_zoom_out) }
    private val zoomInLayout: RelativeLayout? by lazy { findViewById(R.id.rl_edit_zoom_in) }
    /**
     * One reusable instance per element type. onControlSelected points one at the selected
     * element, and showFragment puts it into page 2.
     */
    private val menuLayoutFragment: MenuLayoutFragment = MenuLayoutFragment()
    private val textEditFragment: AttributeTextFragment<TextElement> = AttributeTextFragment()
    private val barcodeEditFragment: AttributeBarcodeFragment = AttributeBarcodeFragment()
    private val qrCodeEditFragment: AttributeQrCodeFragment = AttributeQrCodeFragment()
    private val bitmapEditFragment: AttributeBitmapFragment = AttributeBitmapFragment()
    private val lineEditFragment: AttributeLineFragment = AttributeLineFragment()
    private val logoEditFragment: AttributeLogoFragment = AttributeLogoFragment()
    private val shapeEditFragment: AttributeShapeFragment = AttributeShapeFragment()
    private val formEditFragment: AttributeFormFragment = AttributeFormFragment()
    private val dateEditFragment: AttributeDateFragment = AttributeDateFragment()
    /**
     * Shared by saveLabel and SaveAsNameCallback. The true flag makes a successful save show the
     * success tip.
     */
    val saveResultListener: SaveResultListener = SaveResultListener(this, true)

    override fun getLayoutId(): Int {
        return R.layout.label_edit_activity
    }

    /**
     * labelView must be found before the fragments are built, because attributeLabelFragment needs
     * it. Fragments are added in page order 0 to 3, which showEditPage and the tab titles in
     * initData rely on.
     */
    override fun initView() {
        labelView = findViewById<LabelView>(R.id.label_view)!!
        attributeLabelFragment = AttributeLabelFragment()
        attributeLabelFragment.setLabelView(labelView)
        pagerAdapter = HomePagerAdapter(this)
        pagerAdapter?.addFragment(MenuLabelFragment.create(this))
        pagerAdapter?.addFragment(MenuInsertFragment.create(this))
        pagerAdapter?.addFragment(attributeLabelFragment)
        pagerAdapter?.addFragment(menuLayoutFragment)

        editMenuPager?.adapter = pagerAdapter
        // Swipes call onPageSelected, which moves the tab highlight; onTabSelected moves the pager
        // the other way.
        editMenuPager?.addOnPageChangeListener(this)

        bottomTabAdapter = BottomTabAdapter(this)
        bottomTabList?.adapter = bottomTabAdapter

        labelView.setSelectionListener(this)
        labelView.setDoubleTapListener(this)
        labelView.setCanMoveListener(this)
        // Each callback gets the changed side and reads the other side from labelView. For
        // example, a height change to 30 on a 40 mm wide label shows "40x30mm".
        labelView.addSizeChangeListener(object : LabelView.SizeChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onLabelHeightChanged(labelHeight: Int) {
                excelPreviewLabelSize?.text =
                    labelView.labelWidth.toString() + "x" + labelHeight + "mm"
            }

            @SuppressLint("SetTextI18n")
            override fun onLabelWidthChanged(labelWidth: Int) {
                excelPreviewLabelSize?.text =
                    labelWidth.toString() + "x" + labelView.labelHeight + "mm"
            }
        })

        labelView.addNameChangeListener(object : LabelView.NameChangeListener {
            // While Excel data is bound, the same TextView shows the row position instead, so a
            // rename does not overwrite it.
            override fun onLabelNameChanged(name: String?) {
                if (!labelView.checkExcelBound()) {
                    excelPreviewCount?.text = name
                }
            }
        })

        zoomOutLayout?.setOnThrottleClickListener(object : ThrottleClickListener() {
            override fun onThrottleClick() {
                this@LabelEditActivity.decreaseContentSize()
            }
        })

        zoomInLayout?.setOnThrottleClickListener(object : ThrottleClickListener() {
            override fun onThrottleClick() {
                this@LabelEditActivity.increaseContentSize()
            }
        })

        menuLayoutFragment.listener = this
        // Content taps in the text, barcode and QR attribute pages open the same input dialog as a
        // double tap on the canvas.
        textEditFragment.setOnCurrentContentClickListener(object : AttributeBaseFragment.OnCurrentContentClickListener {
            override fun onCurrentContentClick() {
                this@LabelEditActivity.editCurrentControl()
            }
        })
        barcodeEditFragment.setOnCurrentContentClickListener(object : AttributeBaseFragment.OnCurrentContentClickListener {
            override fun onCurrentContentClick() {
                this@LabelEditActivity.editCurrentControl()
            }
        })
        qrCodeEditFragment.setOnCurrentContentClickListener(object : AttributeBaseFragment.OnCurrentContentClickListener {
            override fun onCurrentContentClick() {
                this@LabelEditActivity.editCurrentControl()
            }
        })
        // All of these ids are dispatched in onClick.
        setOnClickListener(
            R.id.iv_edit_back, R.id.label_view, R.id.tv_excel_preview_count,
            R.id.tv_excel_preview_label_size, R.id.rl_edit_delete, R.id.rl_edit_rotation,
            R.id.rl_edit_choice, R.id.rl_edit_lock, R.id.rl_edit_copy, R.id.tv_edit_print
        )

        // Fragment result carrying Excel sheets. A missing index reads as 0 (Bundle default) and a
        // missing file name becomes an empty string.
        addResultListener("excelDataChange") { _, result: Bundle ->
            val excelData = result.getParcelableArrayList<SheetModel>("excelData")
            val activeSheetIndex: Int = result.getInt("activeSheetIndex")
            val fileName: String? = result.getString("fileName")
            labelView.setExcelData(activeSheetIndex, excelData, fileName ?: "")
        }
        addResultListener("logoSelect") { _, result: Bundle ->
            val imageUrl: String? = result.getString("imageUrl")
            // Glide's submit().get() blocks, so it runs on ThreadUtils' IO pool. A load failure is
            // logged and yields null, which onSuccess ignores.
            ThreadUtils.executeByIo(object : ThreadUtils.SimpleTask<Bitmap?>() {
                override fun doInBackground(): Bitmap? {
                    return try {
                        Glide.with(this@LabelEditActivity).asBitmap().load(imageUrl).submit().get()
                    } catch (e: Exception) {
                        Timber.e(e)
                        null
                    }
                }

                override fun onSuccess(result: Bitmap?) {
                    if (result == null) {
                        return
                    }
                    val logoControl: LabelElement = BitmapLabel(labelView, context, result)
                    // The logo starts as a square a quarter of defaultContentSize on each side;
                    // for example, 200 gives 50 by 50.
                    logoControl.contentWidth = labelView.defaultContentSize / 4.0f
                    logoControl.contentHeight = labelView.defaultContentSize / 4.0f
                    labelView.addControl(logoControl)
                }
            })
        }
    }

    override fun initData() {
        // With a file path the saved label is loaded; otherwise a new label is set up from the
        // size, name, direction and optional image extras.
        val filePath: String? = getString(EXTRA_FILE_PATH)
        if (filePath != null) {
            showDialog(getString(R.string.common_loading))
            // Loading is posted so it runs after the view has been laid out. The loading dialog
            // shown just before is left for LabelViewResultHandler to deal with.
            labelView.post {
                val goodsModel: GoodsModel? = getSerializable("goodsModel")
                labelView.loadLabel(filePath, goodsModel, LabelViewResultHandler(this))
            }
        } else {
            // New labels get a fixed printer pixel value of 8.0f before the name and direction are
            // applied.
            labelView.setPrinterPixels(8.0f)
            var labelName: String? = getString(EXTRA_LABEL_NAME)
            if (labelName == null) {
                labelName = getString(R.string.template_create_label_name_hint)
            }
            labelView.setLabelName(labelName)
            labelView.setPrintDirection(getInt(EXTRA_PRINT_DIRECTION, 0))
            // Posted because the image fit below needs labelView.width and height, which are only
            // known after layout.
            labelView.post {
                labelView.setLabelSize(getInt(EXTRA_LABEL_WIDTH, 40), getInt(EXTRA_LABEL_HEIGHT, 30))
                val imageFilePath: String? = getString(EXTRA_IMAGE_FILE_PATH)
                if (imageFilePath != null) {
                    val imageSize: IntArray = ImageUtils.getSize(imageFilePath)
                    val imageWidth = imageSize[0]
                    val imageHeight = imageSize[1]
                    if (imageWidth != 0 && imageHeight != 0) {
                        val width: Int
                        val height: Int
                        // fit the image inside the label view, keeping its aspect ratio
                        if (imageWidth.toFloat() / imageHeight > labelView.width.toFloat() / labelView.height) {
                            // Worked case: a 1000x500 image in an 800x600 view has ratio 2.0,
                            // above 1.33, so width becomes 800 and height 500*800/1000 = 400.
                            // Integer division truncates.
                            width = labelView.width
                            height = imageHeight * width / imageWidth
                        } else {
                            height = labelView.height
                            width = imageWidth * height / imageHeight
                        }
                        val bitmap = ImageUtils.scale(BitmapFactory.decodeFile(imageFilePath), width, height)
                        // The EXIF rotation is applied after scaling, around the scaled bitmap's
                        // centre.
                        val degree = ImageUtils.getRotateDegree(imageFilePath)
                        val rotatedBitmap = if (degree != 0) {
                            ImageUtils.rotate(bitmap, degree, width / 2.0f, height / 2.0f)
                        } else {
                            bitmap
                        }
                        labelView.addControl(BitmapLabel(labelView, context, rotatedBitmap))
                    } else {
                        hideDialog()
                    }
                }
            }
            // A new label has nothing selected, so the panel shows the name or preview rather than
            // the operate bar.
            updateBottomPanel(false)
        }

        // Tab titles are added in the same order as the pager pages, so that tab position equals
        // page index.
        bottomTabAdapter?.addItem(getString(R.string.label_edit_label))
        bottomTabAdapter?.addItem(getString(R.string.label_edit_insert))
        bottomTabAdapter?.addItem(getString(R.string.label_edit_attribute))
        bottomTabAdapter?.addItem(getString(R.string.label_edit_layout))
        bottomTabAdapter?.setOnTabListener(this)

        // The editor opens on the Insert page.
        showEditPage(1)
    }

    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig()
            .statusBarColor(R.color.white)
            .fitsSystemWindows(true)
    }

    /**
     * Multi-selection callback. The layout page gets the whole list, and a non-empty selection
     * jumps to page 3 (layout).
     */
    override fun onSelectionChanged(selectedControls: List<LabelElement>) {
        this.menuLayoutFragment.selectedItems = selectedControls
        if (selectedControls.isNotEmpty()) {
            updateBottomPanel(true)
            showEditPage(3)
        } else {
            updateBottomPanel(false)
        }
    }

    override fun onCanMoveChanged(isLocked: Boolean) {
        this.updateLockState(isLocked)
    }

    override fun onDoubleTap(labelView: LabelView?) {
        this.editCurrentControl()
    }

    /**
     * Single-selection callback. Null clears the layout selection and returns the panel to preview
     * mode. Otherwise the operate bar is bound and the matching attribute fragment is put into
     * page 2.
     */
    override fun onControlSelected(control: LabelElement?) {
        if (control == null) {
            menuLayoutFragment.selectedItems = null
            updateBottomPanel(false)
            return
        }
        updateBottomPanel(true)
        menuLayoutFragment.selectedItems = mutableListOf(control)
        bindControlInfo(control)

        val fragment: BaseFormFragment<*>
        // Types are tested in this order and the first match wins. TextElement is only tried in
        // the final branch.
        if (control is BarcodeElement) {
            barcodeEditFragment.item = control
            fragment = barcodeEditFragment
        } else if (control is QrCodeElement) {
            qrCodeEditFragment.item = control
            fragment = qrCodeEditFragment
        } else if (control is BitmapLabel) {
            bitmapEditFragment.bitmapElement = control
            fragment = bitmapEditFragment
        } else if (control is LineElement) {
            lineEditFragment.line = control
            fragment = lineEditFragment
        } else if (control is ShapeContent) {
            shapeEditFragment.shape = control
            fragment = shapeEditFragment
        } else if (control is TableControl) {
            // A table with an active cell is edited as plain text through the text fragment.
            // Without one, the whole table goes to the form fragment.
            val textControl: TextElement? = control.getCurrentTextControl()
            if (textControl == null) {
                formEditFragment.formModel = control
                fragment = formEditFragment
            } else {
                textEditFragment.item = textControl
                fragment = textEditFragment
            }
        } else if (control is DateTimeElement) {
            dateEditFragment.item = control
            fragment = dateEditFragment
        } else {
            // An unrecognised element type leaves page 2's current fragment in place and only
            // switches to that page.
            if (control !is TextElement) {
                showEditPage(2)
                return
            }
            textEditFragment.item = control
            fragment = textEditFragment
        }

        this.showFragment(fragment)
        showEditPage(2)
    }

    override fun onInsertItemSelected(index: Int) {
        val control: LabelElement
        // Insert menu indices: 0 text, 1 barcode, 2 QR code, 3 image picker, 4 logo page, 5 line,
        // 6 shape, 7 table, 8 date, 9 scan, 10 goods scan. Items that do not create a control
        // right away return early; unknown indices do nothing.
        when (index) {
            0 -> {
                control = TextElement(labelView, context)
            }

            1 -> {
                control = BarcodeElement(labelView, context)
            }

            2 -> {
                control = QrCodeElement(labelView, context)
            }

            3 -> {
                ImageSelectActivity.start(this, object : ImageSelectActivity.ImageSelectListener {
                    override fun onSelected(data: List<String>) {
                        this@LabelEditActivity.showDialog(
                            this@LabelEditActivity.getString(R.string.common_loading)
                        )
                        // Decoding and scaling the picked image runs off the main thread;
                        // insertImage then hides the loading dialog.
                        lifecycleScope.launch(Dispatchers.IO) {
                            insertImage(data)
                        }
                    }
                })
                return
            }

            4 -> {
                showFragment(logoEditFragment)
                showEditPage(2)
                return
            }

            5 -> {
                control = LineElement(labelView, context)
            }

            6 -> {
                control = ShapeContent(labelView, context)
            }

            7 -> {
                control = TableControl(labelView, context)
            }

            8 -> {
                control = DateTimeElement(labelView, context)
            }

            9 -> {
                this.scanIt()
                return
            }

            10 -> {
                this.goodsScan()
                return
            }

            else -> return
        }
        labelView.addControl(control)
    }

    /**
     * Four cases follow from toggleSelectAll's result. Selected in SINGLE mode switches to
     * MULTIPLE and keeps the selection. Selected in MULTIPLE does nothing. Cleared in SINGLE does
     * nothing. Cleared in MULTIPLE switches back to SINGLE.
     */
    override fun onSelectAll() {
        val isSelected: Boolean = labelView.toggleSelectAll()
        if (isSelected && labelView.selectionMode != SelectionMode.MULTIPLE) {
            toggleMultipleChoice(false)
            return
        }
        if (isSelected) {
            return
        }
        if (labelView.selectionMode == SelectionMode.SINGLE) {
            return
        }
        toggleMultipleChoice(false)
    }

    override fun onAlignVertical() {
        labelView.centerSelectedVertically()
    }

    override fun onAlignHorizontal() {
        labelView.centerSelectedHorizontally()
    }

    override fun onLabelMenuSelected(index: Int) {
        // Label menu indices: 0 new label, 1 save, 2 save as (folder, then name), 3 upload.
        when (index) {
            0 -> newLabel()
            1 -> saveLabel()
            2 -> showNameSelector()
            3 -> uploadTemplateBeforeToSave()
        }
    }

    /**
     * Returning true lets the adapter treat the tap as handled.
     */
    override fun onTabSelected(recyclerView: RecyclerView?, position: Int): Boolean {
        editMenuPager?.currentItem = position
        return true
    }

    override fun onPageSelected(position: Int) {
        this.bottomTabAdapter?.setSelectedPosition(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * true shows the operate bar for a selected element. false shows the preview bar. With Excel
     * bound it shows "position/capacity", for example "3/10", with capacity 1 when there is no
     * current sheet; otherwise it shows the label name without icons.
     */
    @SuppressLint("SetTextI18n")
    fun updateBottomPanel(isShow: Boolean) {
        if (isShow) {
            operateLayout?.visibility = View.VISIBLE
            excelPreviewLayout?.visibility = View.GONE
            return
        }
        excelPreviewLabelSize?.visibility = View.VISIBLE
        excelPreviewLayout?.visibility = View.VISIBLE
        operateLayout?.visibility = View.GONE
        if (labelView.checkExcelBound()) {
            excelPreviewCount?.text =
                labelView.serializePosition.toString() + "/" + (labelView.currentSheet?.capable ?: 1)
            excelPreviewCount?.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.template_local_excel_file_ic, 0, R.drawable.label_edit_down_arrow_ic, 0
            )
        } else {
            excelPreviewCount?.text = labelView.labelName
            excelPreviewCount?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    /**
     * Puts the fragment into page slot 2. When replaceFragment returns false, the fragment is
     * asked to refreshData instead, so it shows the element it was just given.
     */
    private fun showFragment(fragment: BaseFormFragment<*>) {
        val adapter = pagerAdapter
        if (adapter != null && !adapter.replaceFragment(fragment, 2)) {
            fragment.refreshData()
        }
    }

    /**
     * Flips between SINGLE and MULTIPLE; the button text names the mode a further tap would enter.
     * The choice button passes true to drop the selection, while onSelectAll passes false to keep
     * it. The coordinate fields are cleared either way.
     */
    private fun toggleMultipleChoice(resetSelection: Boolean) {
        if (labelView.selectionMode == SelectionMode.SINGLE) {
            labelView.selectionMode = SelectionMode.MULTIPLE
            choiceIcon?.isSelected = true
            choiceText?.text = getString(R.string.label_edit_single_choice)
            toast(R.string.label_edit_enter_multiple_mode)
        } else if (labelView.selectionMode == SelectionMode.MULTIPLE) {
            labelView.selectionMode = SelectionMode.SINGLE
            choiceIcon?.isSelected = false
            choiceText?.text = getString(R.string.label_edit_multiple_choice)
            toast(R.string.label_edit_enter_single_mode)
        }
        if (resetSelection) {
            labelView.clearSelection()
        }
        this.clearControlInfo()
    }

    /**
     * Clicking the canvas view clears the selection and returns page 2 to the label attributes on
     * the Label page.
     */
    private fun onLabelViewClick() {
        Timber.i("LabelView Click")
        labelView.clearSelection()
        this.clearControlInfo()
        showFragment(attributeLabelFragment)
        showEditPage(1)
    }

    private fun copy() {
        showDialog(getString(R.string.common_loading))
        // duplicateSelected runs on the IO dispatcher, and the loading dialog is hidden from the
        // same coroutine.
        lifecycleScope.launch(Dispatchers.IO) {
            labelView.duplicateSelected()
            hideDialog()
        }
    }

    /**
     * In SINGLE mode, page 2 is first switched back to the label attributes when something is
     * selected, so it no longer shows the element being deleted. In MULTIPLE mode every element
     * with its selected flag set is removed straight from the controls list and the view is
     * redrawn.
     */
    private fun deleteSelected() {
        if (labelView.selectionMode == SelectionMode.SINGLE) {
            if (labelView.selectedControl != null) {
                showFragment(attributeLabelFragment)
                showEditPage(1)
            }
            labelView.deleteSelected()
        } else if (labelView.selectionMode == SelectionMode.MULTIPLE) {
            labelView.controls.removeAll(SelectedItemPredicate)
            labelView.invalidate()
        }

        // Once the canvas is empty, the panel, page and next-insert position are all reset.
        if (labelView.controls.isEmpty()) {
            clearControlInfo()
            updateBottomPanel(false)
            showEditPage(1)
            labelView.resetNextItemPos()
        }
    }

    private fun newLabel() {
        showDialog(getString(R.string.common_loading))
        // hasUnsavedChanges runs on IO; the result is handed to the main thread because
        // newLabelAfterCheck shows dialogs.
        lifecycleScope.launch(Dispatchers.IO) {
            val modified: Boolean = labelView.hasUnsavedChanges()
            withContext(Dispatchers.Main) {
                newLabelAfterCheck(modified)
            }
        }
    }

    /**
     * Only removes elements, resets the next-insert position, redraws and resets the panel; name,
     * size and file path stay as they are.
     */
    private fun clearLabel() {
        labelView.controls.clear()
        labelView.resetNextItemPos()
        labelView.invalidate()
        updateBottomPanel(false)
    }

    private fun showEditPage(position: Int) {
        // Skips the work when both the tab and the pager are already on this page. Setting
        // currentItem also fires onPageSelected, which sets the tab position a second time.
        if (bottomTabAdapter?.getSelectedPosition() == position && editMenuPager?.currentItem == position) {
            return
        }
        bottomTabAdapter?.setSelectedPosition(position)
        editMenuPager?.currentItem = position
    }

    @SuppressLint("SetTextI18n")
    private fun bindControlInfo(control: LabelElement) {
        val pos: FloatArray = control.getActualLeftTopMM()
        elementXText?.text = NumberUtils.format(pos[0], 2)
        elementYText?.text = NumberUtils.format(pos[1], 2)
        // The initial size comes from getTrueWidthMM/getTrueHeightMM, while size-change updates
        // below use getActualWidthMM/getActualHeightMM.
        elementWidthText?.text = NumberUtils.format(control.getTrueWidthMM(), 2)
        elementHeightText?.text = NumberUtils.format(control.getTrueHeightMM(), 2)
        elementRotateText?.text = control.rotate.toString() + "°"

        control.positionChangeLister = object : LabelElement.PositionChangeListener {
            override fun onPositionChanged(changedControl: LabelElement?) {
                if (changedControl == null) {
                    return
                }
                if (labelView.selectionMode == SelectionMode.SINGLE) {
                    val p: FloatArray = changedControl.getActualLeftTopMM()
                    elementXText?.text = NumberUtils.format(p[0], 2)
                    elementYText?.text = NumberUtils.format(p[1], 2)
                }
            }
        }

        control.contentSizeChangeLister = object : LabelElement.ContentSizeChangeListener {
            override fun onContentSizeChanged(changedControl: LabelElement?) {
                if (changedControl == null) {
                    return
                }
                if (labelView.selectionMode == SelectionMode.SINGLE) {
                    elementWidthText?.text = NumberUtils.format(changedControl.getActualWidthMM(), 2)
                    elementHeightText?.text = NumberUtils.format(changedControl.getActualHeightMM(), 2)
                }
            }
        }

        control.rotateChangeListener = object : LabelElement.RotateChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onRotateChanged(rotate: Int) {
                if (labelView.selectionMode == SelectionMode.SINGLE) {
                    elementRotateText?.text = rotate.toString() + "°"
                }
            }
        }

        // A locked element is one whose canMove is false.
        updateLockState(!control.canMove)
    }

    /**
     * Empties the coordinate fields and shows the unlocked state; used when the selection or
     * selection mode changes.
     */
    fun clearControlInfo() {
        elementXText?.text = ""
        elementYText?.text = ""
        elementWidthText?.text = ""
        elementHeightText?.text = ""
        elementRotateText?.text = ""

        updateLockState(false)
    }

    /**
     * The text names the action available: a locked element shows the unlock label, and an
     * unlocked one shows the lock label.
     */
    private fun updateLockState(isLocked: Boolean) {
        if (isLocked) {
            lockIcon?.isSelected = true
            lockText?.text = getString(R.string.label_edit_unlock)
        } else {
            lockIcon?.isSelected = false
            lockText?.text = getString(R.string.label_edit_lock)
        }
    }

    /**
     * Shrinks the single selected element, or every selected element in MULTIPLE mode; nothing
     * happens with no selection.
     */
    private fun decreaseContentSize() {
        if (labelView.selectionMode == SelectionMode.SINGLE) {
            labelView.selectedControl?.minusContentSize()
        } else if (labelView.selectionMode == SelectionMode.MULTIPLE) {
            for (control in labelView.selectedControls) {
                control.minusContentSize()
            }
        }
    }

    private fun increaseContentSize() {
        if (labelView.selectionMode == SelectionMode.SINGLE) {
            labelView.selectedControl?.addContentSize()
        } else if (labelView.selectionMode == SelectionMode.MULTIPLE) {
            for (control in labelView.selectedControls) {
                control.addContentSize()
            }
        }
    }

    /**
     * With unsaved changes the label is saved first through SaveTemplateTask. Otherwise the
     * category dialog opens directly on the main thread.
     */
    private fun uploadTemplateBeforeToSave() {
        showDialog(getString(R.string.common_loading))
        lifecycleScope.launch(Dispatchers.IO) {
            val modified: Boolean = labelView.hasUnsavedChanges()
            hideDialog()

            if (modified) {
                labelView.saveLabel(SaveTemplateTask(this@LabelEditActivity))
            } else {
                withContext(Dispatchers.Main) {
                    CategoryDialogLauncher(this@LabelEditActivity).run()
                }
            }
        }
    }

    /**
     * A null path does nothing. The category is sent as the template type and the file as the
     * template.
     */
    fun uploadTemplate(category: String, filePath: String?) {
        if (filePath == null) return
        showDialog(getString(R.string.label_edit_uploading))

        EasyHttp.post(this)
            .api(
                TemplateUploadApi()
                    .setTempType(category)
                    .setTemp(filePath)
            )
            .request(object : OnHttpListener<HttpData<String>> {
                override fun onSucceed(result: HttpData<String>?) {
                    hideDialog()
                    Timber.i("template upload success")
                    TipsDialog.Builder(this@LabelEditActivity)
                        .setIcon(R.drawable.tips_finish_ic)
                        .setMessage(R.string.label_edit_upload_success)
                        .show()
                }

                override fun onFail(e: Exception?) {
                    hideDialog()
                    toast(R.string.label_edit_upload_fail)
                }
            })
    }

    /**
     * The loading dialog is hidden before the callback, whether the request succeeded or not.
     */
    private fun getCategories(callback: (Boolean, ArrayList<String>?) -> Unit) {
        showDialog(getString(R.string.label_edit_getting_category))
        EasyHttp.post(this)
            .api(TemplateLeftGetApi())
            .request(UserTempCallback { isOk, categories ->
                hideDialog()
                callback(isOk, categories)
            })
    }

    /**
     * A failed request and a null list each end with a toast. A non-null list, even an empty one,
     * opens the selector, and UploadFolderSelectCallback handles the choice.
     */
    fun showCategoryDialog() {
        getCategories { isOk: Boolean, categories: ArrayList<String>? ->
            if (!isOk) {
                toast(R.string.label_edit_get_category_fail)
                return@getCategories
            }

            if (categories == null) {
                toast(R.string.label_edit_category_is_empty)
                return@getCategories
            }
            SelectDialog.Builder(this)
                .setList(categories)
                .setListener(UploadFolderSelectCallback(this))
                .show()
        }
    }

    /**
     * Requires the CAMERA permission through the annotation. ScanCodeListener offers the scanned
     * text as a text, barcode or QR element.
     */
    @Permissions("android.permission.CAMERA")
    private fun scanIt() {
        ScanActivity.start(this, ScanCodeListener(this))
    }

    /**
     * The scanned goods code looks the goods up and binds them to the label.
     */
    @Permissions("android.permission.CAMERA")
    private fun goodsScan() {
        ScanActivity.start(
            this,
            BarcodeScanCallback(this),
            R.string.label_edit_goods_barcode_recognition,
            R.string.label_edit_scan_goods_barcode_prompt
        )
    }

    @Throttle
    private fun print() {
        // The file is exported on IO, and printCoroutine opens print settings on Main.
        showDialog(getString(R.string.common_loading), 1000L)
        lifecycleScope.launch(Dispatchers.IO) {
            printCoroutine()
        }
    }

    private fun rotateControl() {
        if (labelView.selectionMode == SelectionMode.SINGLE) {
            // Rotation advances in 90° steps and wraps with % 360; for example, 270 becomes 0.
            labelView.selectedControl?.let { control ->
                control.changeRotate((control.rotate + 90) % 360)
            }
        } else if (labelView.selectionMode == SelectionMode.MULTIPLE) {
            for (control in labelView.selectedControls) {
                control.changeRotate((control.rotate + 90) % 360)
            }
        }
    }

    private fun saveLabel() {
        // Uses the shared listener, so a successful save sets RESULT_OK with the file path and
        // shows the success tip.
        labelView.saveLabel(saveResultListener)
    }

    /**
     * Save-as picks a folder from TemplateFileManager, then asks for a name. SaveAsNameCallback
     * receives the chosen folder name.
     */
    private fun showNameSelector() {
        SelectDialog.Builder(this)
            .setList(TemplateFileManager.getFolderNames())
            .setListener(object : SelectDialog.OnListener<String> {
                override fun onSelected(dialog: BaseDialog?, position: Int, data: String) {
                    InputDialog.InputBuilder(this@LabelEditActivity)
                        .setMessage(R.string.label_edit_attribute_label_name_input_hint)
                        .setHint(R.string.label_edit_attribute_label_name_input_hint)
                        .setMessage(labelView.labelName)
                        .setListener(SaveAsNameCallback(this@LabelEditActivity, data))
                        .show()
                }
            })
            .show()
    }

    /**
     * Confirm saves through LabelEditDoneCallbackTask, which is given the caller's listener and
     * the dialog. Cancel is forwarded to the caller's listener directly.
     */
    private fun showSaveDialog(listener: SaveDialog.OnListener?) {
        SaveDialog.Builder(this)
            .setListener(object : SaveDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    labelView.saveLabel(LabelEditDoneCallbackTask(this@LabelEditActivity, listener, dialog))
                }

                override fun onCancel(dialog: BaseDialog?) {
                    listener?.onCancel(dialog)
                }
            })
            .show()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_edit_back -> onBackPressed()
            R.id.label_view -> this.onLabelViewClick()
            R.id.rl_edit_choice -> this.toggleMultipleChoice(true)
            R.id.rl_edit_copy -> this.copy()
            R.id.rl_edit_delete -> this.deleteSelected()
            R.id.rl_edit_lock -> labelView.refreshMovable()
            R.id.rl_edit_rotation -> this.rotateControl()
            R.id.tv_edit_print -> this.print()
            // Both preview fields open the same handler: a rename dialog without Excel data, or
            // the print preview with it.
            R.id.tv_excel_preview_count, R.id.tv_excel_preview_label_size -> this.startPrintPreviewAllActivity()
        }
    }

    /**
     * Without Excel data the preview bar acts as a rename prompt, and blank input is ignored. With
     * Excel data the label is exported on IO and the preview opens on Main.
     */
    private fun startPrintPreviewAllActivity() {
        if (!labelView.checkExcelBound()) {
            InputDialog.InputBuilder(this)
                .setMessage(R.string.label_edit_attribute_label_name_input_hint)
                .setMessage(labelView.labelName)
                .setHint(R.string.label_edit_attribute_label_name_input_hint)
                .setInputType(InputType.TYPE_CLASS_TEXT)
                .setListener(object : InputDialog.InputListener {
                    override fun onConfirm(dialog: BaseDialog?, content: String) {
                        if (content.isNotBlank()) {
                            labelView.setLabelName(content)
                        }
                    }
                })
                .show()
            return
        }
        showDialog(getString(R.string.common_loading))
        lifecycleScope.launch(Dispatchers.IO) {
            val filePath = labelView.exportToFile()
            withContext(Dispatchers.Main) {
                PrintPreviewLauncher(this@LabelEditActivity, filePath).run()
            }
        }
    }

    /**
     * Does nothing when no element is selected. Tables get a 50 ms delay before their current cell
     * is read, and the edit is dropped if no cell is active then. The dialog starts from the
     * original content, and the result goes to the selected element's changeContent.
     */
    private fun editCurrentControl() {
        val control: LabelElement = labelView.selectedControl ?: return
        val delay: Long = if (control is TableControl) 50L else 0L
        postDelayed({
            var originalContent: String? = control.originalContent
            if (control is TableControl) {
                val textControl: TextElement = control.getCurrentTextControl() ?: return@postDelayed
                originalContent = textControl.originalContent
            }

            InputTextDialog.InputTextBuilder(this)
                .setInputText(originalContent)
                .setInputListener { content: String -> control.changeContent(content) }
                .show()
        }, delay)
    }

    /**
     * Uses the same fit-to-view rule as initData. For example, a 300x600 image in an 800x600 view
     * has ratio 0.5, not above 1.33, so height becomes 600 and width 300*600/600 = 300. A zero
     * size means the file could not be measured, and only the loading dialog is hidden.
     */
    private fun loadImageContent(path: String) {
        val selectImageSize: IntArray = ImageUtils.getSize(path)
        val w = selectImageSize[0]
        val h = selectImageSize[1]
        if (w == 0 || h == 0) {
            this.hideDialog()
        } else {
            val width: Int
            val height: Int

            // fit the image inside the label view, keeping its aspect ratio
            if (w.toFloat() / h > labelView.width.toFloat() / labelView.height) {
                width = labelView.width
                height = h * width / w
            } else {
                height = labelView.height
                width = w * height / h
            }

            var bitmap = ImageUtils.scale(BitmapFactory.decodeFile(path), width, height)
            val degree = ImageUtils.getRotateDegree(path)
            if (degree != 0) {
                bitmap = ImageUtils.rotate(bitmap, degree, width / 2f, height / 2f)
            }

            val bitmapElement = BitmapLabel(labelView, context, bitmap)
            labelView.addControl(bitmapElement)
        }
    }

    override fun onDestroy() {
        // The canvas is released before the base class tears down the activity.
        labelView.release()
        super.onDestroy()
    }

    /**
     * Replaces the immediate close: unsaved changes are checked on IO, and finishAfterCheck
     * decides on Main whether to offer saving.
     */
    override fun onBackPressed() {
        showDialog(getString(R.string.common_loading))
        lifecycleScope.launch(Dispatchers.IO) {
            val modified: Boolean = labelView.hasUnsavedChanges()
            withContext(Dispatchers.Main) {
                finishAfterCheck(modified)
            }
        }
    }

    /**
     * onTemplateChanged (the file could not be read) has a no-op default. start() passes only the
     * file path, so isDeleted keeps its default of false.
     */
    interface OnTemplateChangedListener {
        fun onTemplateChanged(filePath: String?) {}

        /**
         * Both result listeners call this with null when the editor closed without RESULT_OK.
         */
        fun onTemplateSucceed(filePath: String?, isDeleted: Boolean = false)
    }

    /**
     * The default save callback. Success sets RESULT_OK with the label's current file path but
     * does not finish; that result reaches the caller whenever the activity closes. onSaveStart
     * hides its saving dialog after 500 ms, whether or not the save has finished.
     */
    open class SaveResultListener(private val activity: LabelEditActivity, private val showTips: Boolean) : LabelView.SaveListener {
        override fun onSaveSuccess() {
            activity.hideDialog()
            val intent: Intent = Intent()
            activity.setResult(Activity.RESULT_OK, intent.putExtra(EXTRA_FILE_PATH, activity.labelView.filePath))
            if (showTips) {
                TipsDialog.Builder(activity)
                    .setIcon(R.drawable.tips_finish_ic)
                    .setMessage(R.string.label_edit_save_success)
                    .setDuration(1000)
                    .show()
            }
        }

        override fun onSaveFail() {
            activity.hideDialog()
            TipsDialog.Builder(activity)
                .setIcon(R.drawable.tips_error_ic)
                .setMessage(R.string.label_edit_save_fail)
                .setDuration(1000)
                .show()
        }

        override fun onSaveStart() {
            activity.showDialog(activity.getString(R.string.label_edit_saving))
            activity.postDelayed({ activity.hideDialog() }, 500L)
        }
    }

    /**
     * Maps the editor's result for existing templates. A null callback ignores the result. Code -2
     * goes to onTemplateChanged, any other non-OK code reports null, and RESULT_OK reports the
     * saved path.
     */
    class EditResultListener(private val callback: OnTemplateChangedListener?) : ActivityResultListener {
        override fun onActivityResult(resultCode: Int, data: Intent?) {
            callback ?: return
            val filePath = data?.getStringExtra("filePath")
            if (resultCode == -2) {
                callback.onTemplateChanged(filePath)
            } else if (resultCode != Activity.RESULT_OK) {
                callback.onTemplateSucceed(null)
            } else {
                callback.onTemplateSucceed(filePath)
            }
        }
    }

    /**
     * Predicate for removeAll in deleteSelected; matches every element whose selected flag is set.
     */
    object SelectedItemPredicate : (LabelElement) -> Boolean {
        override fun invoke(item: LabelElement): Boolean {
            return item.selected
        }
    }

    /**
     * Lets the user choose how to insert the scanned text: type 0 is text, 1 is barcode and 2 is
     * QR code, and any other type inserts nothing. Text and QR use content!!, which throws on null
     * content, while the barcode passes it through unchanged.
     */
    class ScanCodeListener(private val activity: LabelEditActivity) :
        ScanActivity.OnScanResultListener {
        override fun onResult(text: String, format: BarcodeFormat) {
            ScanResultDialog.Builder(activity)
                .showCodeResult(text, format)
                .setResultCallback { content, type ->
                    when (type) {
                        0 -> TextElement(
                            activity.labelView,
                            activity.context,
                            content!!
                        )

                        1 -> BarcodeElement(
                            activity.labelView,
                            activity.context,
                            content
                        )

                        2 -> QrCodeElement(
                            activity.labelView,
                            activity.context,
                            content!!
                        )

                        else -> return@setResultCallback
                    }.apply {
                        activity.labelView.addControl(this)
                    }
                }
                .show()
        }
    }

    /**
     * Only the first picked path is used, so the list must not be empty, or data[0] throws.
     */
    private fun insertImage(data: List<String>) {
        val path = data[0]
        loadImageContent(path)
        hideDialog()
    }

    /**
     * Clears the canvas whichever save choice is made; confirm also starts the save inside
     * showSaveDialog.
     */
    private fun newLabelAfterCheck(needSave: Boolean) {
        hideDialog()
        if (needSave) {
            showSaveDialog(object : SaveDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    clearLabel()
                }

                override fun onCancel(dialog: BaseDialog?) {
                    clearLabel()
                }
            })
        } else clearLabel()
    }

    /**
     * Confirm starts the save in showSaveDialog and finishes 1100 ms later; cancel finishes at
     * once, dropping the changes.
     */
    private fun finishAfterCheck(needSave: Boolean) {
        hideDialog()
        if (needSave) {
            showSaveDialog(object : SaveDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    postDelayed({ finish() }, 1100L)
                }

                override fun onCancel(dialog: BaseDialog?) {
                    finish()
                }
            })
        } else finish()
    }

    /**
     * Maps the result for new labels and image labels: only RESULT_OK passes the saved path; every
     * other code reports null.
     */
    class NewLabelResultListener(private val callback: OnTemplateChangedListener?) :
        ActivityResultListener {
        override fun onActivityResult(resultCode: Int, data: Intent?) {
            callback ?: return
            val filePath = data?.getStringExtra("filePath")
            // Any other result code, including -2, reports null here, unlike
            // EditResultListener.
            if (resultCode == Activity.RESULT_OK) {
                callback.onTemplateSucceed(filePath)
            } else {
                callback.onTemplateSucceed(null)
            }
        }
    }

    /**
     * Save-as handler. It renames the label and clears its file path and file name before
     * saveToDirectory writes into the chosen folder's template directory. The outcome is reported
     * through the shared saveResultListener.
     */
    class SaveAsNameCallback(private val activity: LabelEditActivity, private val folderName: String) :
        InputDialog.InputListener {
        override fun onCancel(dialog: BaseDialog?) {
            super.onCancel(dialog)
        }

        override fun onConfirm(dialog: BaseDialog?, content: String) {
            activity.labelView.setLabelName(content)
            val parentPath = TemplateFileManager.getTemplateSubDir(folderName)
            activity.labelView.filePath = null
            activity.labelView.setFileName(null)
            activity.labelView.saveToDirectory(parentPath, activity.saveResultListener)
        }
    }

    /**
     * Runs on the IO dispatcher from print. It exports the label, then on Main hides the loading
     * dialog and opens print settings with the exported file. If print settings cannot analyse the
     * template, the file it reports is deleted.
     */
    private suspend fun printCoroutine() {
        val filePath = labelView.exportToFile()
        withContext(Dispatchers.Main) {
            hideDialog()
            PrintSettingsActivity.startWithLabelModel(
                this@LabelEditActivity,
                filePath,
                object : PrintSettingsActivity.OnTemplateAnalysisFailListener {
                    override fun onTemplateAnalysisFail(filePath: String?) {
                        // A null file path is ignored.
                        filePath?.let { FileUtils.delete(it) }
                    }
                })
        }
    }
}
