/*
 * Edits one line element's style and direction with two button groups, each holding two buttons.
 * initViews labels the groups and makes each selection write straight to the line set through the
 * public property. updateUi, which refreshData also runs, reads the line back into the groups. A
 * null line leaves the buttons unbound.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.os.Bundle
import com.galmedex.mtlabel.app.BaseFormFragment
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import com.galmedex.mtlabel.widget.ButtonGroup
import app.label.LineElement

class AttributeLineFragment : BaseFormFragment<LabelEditActivity>() {

    private var styleGroup: ButtonGroup? = null
    private var directionGroup: ButtonGroup? = null

    var line: LineElement? = null

    /**
     * The arguments bundle is created when the fragment is constructed, with its refresh flag set
     * to true.
     */
    init {
        val bundle = Bundle()
        bundle.putBoolean("refresh", true)
        setArguments(bundle)
    }

    override fun getLayoutId(): Int {
        return R.layout.edit_attribute_line_fragment
    }

    override fun updateUi() {
        line?.let {
            // Only the default values map to index 0. Any other style or direction shows as index
            // 1, and choosing index 1 writes the dashed or vertical value.
            styleGroup?.selectItem(if (it.lineStyle == LineElement.defaultStyle) 0 else 1)
            directionGroup?.selectItem(if (it.lineDirection == LineElement.defaultDirection) 0 else 1)
        }
    }

    override fun initViews() {
        directionGroup = findViewById(R.id.bg_attribute_line_direction)
        styleGroup = findViewById(R.id.bg_attribute_line_style)

        styleGroup?.setTextsByRes(R.string.label_edit_attribute_line_type_solid, R.string.label_edit_attribute_line_type_dotted)
        styleGroup?.setSelectListener { _, position -> line?.setLineStyle(if (position == 0) LineElement.defaultStyle else LineElement.dashedStyle) }
        directionGroup?.setTextsByRes(R.string.label_edit_attribute_line_direction_horizontal, R.string.label_edit_attribute_line_direction_vertical)
        directionGroup?.setSelectListener { _, position -> line?.setLineDirection(if (position == 0) LineElement.defaultDirection else LineElement.verticalDirection) }
    }

    override fun refreshData() {
        updateUi()
    }
}
