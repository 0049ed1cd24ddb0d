/*
 * Lets the user view and change a TableControl's row and column counts and its hidden-lines flag.
 * The caller assigns formModel. updateUi copies its values into the views and registers change
 * listeners, so counts reported by the model refresh the labels. The four buttons and the switch
 * call straight into the model.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import com.galmedex.mtlabel.app.BaseFormFragment
import app.label.TableControl

class AttributeFormFragment : BaseFormFragment<LabelEditActivity>() {

    private var rowsView: TextView? = null
    private var columnsView: TextView? = null
    private var hideLinesSwitch: SwitchCompat? = null

    /**
     * When this is null, updateUi shows nothing and every button and switch action is skipped.
     */
    var formModel: TableControl? = null

    init {
        val bundle = Bundle()
        // Puts a refresh flag into the arguments at construction. refreshData here simply reruns
        // updateUi.
        bundle.putBoolean("refresh", true)
        setArguments(bundle)
    }

    override fun getLayoutId(): Int {
        return R.layout.edit_attribute_form_fragment
    }

    override fun updateUi() {
        formModel?.let { form ->
            rowsView?.text = form.getRows().toString()
            columnsView?.text = form.getColumns().toString()
            hideLinesSwitch?.isChecked = form.isHiddenLines()
            // The buttons below never set the label text themselves. Only these listeners update
            // the labels, with the counts the model reports.
            form.setRowsChangeListener(object : TableControl.RowsChangeListener {
                override fun onRowsChanged(rows: Int) {
                    rowsView?.text = rows.toString()
                }
            })
            form.setColumnsChangeListener(object : TableControl.ColumnsChangeListener{
                override fun onColumnsChanged(columns: Int) {
                    columnsView?.text = columns.toString()
                }
            })

        }
    }

    override fun initViews() {
        rowsView = findViewById(R.id.tv_attribute_form_rows)
        columnsView = findViewById(R.id.tv_attribute_form_columns)
        hideLinesSwitch = findViewById(R.id.sw_attribute_form_hide_line)
        hideLinesSwitch?.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
            onHideLinesChanged(button, isChecked)
        }
        setOnClickListener(
            R.id.iv_attribute_form_rows_sub,
            R.id.iv_attribute_form_rows_add,
            R.id.iv_attribute_form_columns_sub,
            R.id.iv_attribute_form_columns_add
        )
    }

    /**
     * This handler has no isPressed check, unlike the date fragment. So the isChecked set in
     * updateUi also reaches setHiddenLines, carrying the value just read from the model.
     */
    private fun onHideLinesChanged(button: CompoundButton, isChecked: Boolean) {
        formModel?.setHiddenLines(isChecked)
    }

    override fun onClick(view: View) {
        // The sub buttons map to lessRow and lessColumn, and the add buttons to addRow and
        // addColumn. Any other id does nothing.
        when (view.id) {
            R.id.iv_attribute_form_rows_add -> formModel?.addRow()
            R.id.iv_attribute_form_rows_sub -> formModel?.lessRow()
            R.id.iv_attribute_form_columns_add -> formModel?.addColumn()
            R.id.iv_attribute_form_columns_sub -> formModel?.lessColumn()
        }
    }

    override fun refreshData() {
        updateUi()
    }

}
