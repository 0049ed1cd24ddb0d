/*
 * Builds a horizontal row of text buttons, one per string given to setTexts or setTextsByRes, and
 * tracks which of them are selected. Selection is stored only as each button's View selected
 * state, which drives both the text colour list and the background selectors. A click runs
 * onButtonClicked, which toggles through selectItem and then reports the new state and index to
 * the listener. The singleSelect flag, read once from XML, decides whether choosing one button
 * clears the others. setTexts must run before getSelectedText, because textArray has no value
 * until then.
 */
package com.galmedex.mtlabel.widget

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.galmedex.mtlabel.R

/**
 * 择一选择按钮组合
 */
class ButtonGroup @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * This is the last index passed to selectItem or setItemChecked. In multi-select mode that
     * index may have just been turned off, so it does not prove the button is selected.
     */
    private var selectedIndex = 0
    /**
     * It is assigned only in setTexts, so reading it earlier, for example through getSelectedText,
     * throws.
     */
    private lateinit var textArray: Array<String>
    /**
     * It receives the button's selected state after the toggle, then its index. Only taps call it;
     * direct calls to selectItem or setItemChecked do not.
     */
    private var selectListener: ((Boolean, Int) -> Unit)? = null
    /**
     * Position i here matches textArray[i], because createButtons adds both in the same loop
     * order.
     */
    private val buttons = ArrayList<View>()
    private val singleSelect: Boolean

    init {
        orientation = HORIZONTAL
        background = ContextCompat.getDrawable(context, R.drawable.button_group_bg)
        val a = context.obtainStyledAttributes(attrs, R.styleable.ButtonGroup)
        // When the attribute is absent, single selection applies.
        singleSelect = a.getBoolean(R.styleable.ButtonGroup_singleSelect, true)
        a.recycle()
    }

    //创建按钮组合
    private fun createButtons() {
        // With three texts the backgrounds go start, common, end. With a single text i is 0, so it
        // gets only the start selector.
        for (i in textArray.indices) {
            val button = TextView(context)
            button.textSize = 15f
            button.text = textArray[i]
            // Every button has weight 1, so the leftover row width is split evenly among them.
            button.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f
            )
            button.gravity = Gravity.CENTER
            button.maxLines = 1
            button.ellipsize = TextUtils.TruncateAt.END
            // Grey while not selected and white while selected, through the state list built in
            // applyTextColors.
            applyTextColors(button, ContextCompat.getColor(context, R.color.gray_66), ContextCompat.getColor(context, R.color.white))
            //根据当前按钮位置，应用不同的背景样式(左侧起始位置，右侧末到末尾位置，中间位置)
            button.background = ContextCompat.getDrawable(context, when {
                i==0->{R.drawable.button_group_start_selector}
                i<textArray.size-1->{R.drawable.button_group_common_selector}
                else->{R.drawable.button_group_end_selector}
            })
            //设置垂直方向内边距
            val padding = context.resources.getDimensionPixelSize(R.dimen.dp_5)
            button.setPadding(0, padding, 0, padding)
            // Adding to the list and to the layout in the same step keeps indices in step with the
            // child order.
            buttons.add(button)
            addView(button)
        }
    }

    //处理选择的事件
    private fun onButtonClicked(buttonIndex: Int) {
        // The toggle runs first, so the listener sees the state after the click.
        selectItem(buttonIndex)
        selectListener?.invoke(buttons[buttonIndex].isSelected, buttonIndex)
    }

    //为每个选项添加点击监听器(调用方法设置点击事件)
    private fun bindClickListeners() {
        for (i in buttons.indices) {
            val view = buttons[i]
            // Each lambda captures its own i, so every button reports its own position.
            view.setOnClickListener{
                onButtonClicked(i)
            }
        }
    }

    //为button应用不同的颜色
    private fun applyTextColors(button: TextView, @ColorInt normalColor: Int, @ColorInt selectedColor: Int) {
        //定义了两种颜色的数组,(色1,色2),这里 normalColor 通常用于非选中状态的文字颜色，selectedColor 用于选中状态的文字颜色
        val colors = intArrayOf(
            //未选中状态显示灰色
            normalColor,
            //选中状态显示白色
            selectedColor
        )
        //接着我们定义了两种状态的数组，这里包含了两个状态，一个表示按钮未被选中（！状态选择），另一个表示按钮被选中
        val states = arrayOf(
            //非选中状态选中第一个参数
            intArrayOf(-android.R.attr.state_selected),
            //选中状态选中第二个参数
            intArrayOf(android.R.attr.state_selected)
        )
        // ColorStateList uses the first spec that matches. A negated attribute matches when the
        // view is not selected, so unselected gives grey and selected gives white.
        val colorStateList = ColorStateList(states, colors)
        //接着我们创建了一个ColorStateList对象，这个对象根据按钮的不同状态返回相应的颜色,然后将创建的ColorStateList对象应用到按钮的文字颜色上
        button.setTextColor(colorStateList)
    }

    fun getSelectedText(): String {
        // selectedIndex may point at a button that is no longer selected; the text at that index
        // is returned anyway.
        return textArray[selectedIndex]
    }

    /**
     * 设置按钮组合显示
     * @param texts 按钮名称字符串资源ID
     */
    fun setTextsByRes(@StringRes vararg texts:Int){
        // An empty call leaves the current buttons untouched.
        if (texts.isEmpty()){
            return
        }
        //将String类型文本数组成存储
        val textStr = texts.map {
            context.getString(it)
        }.toTypedArray()
        setTexts(*textStr)
    }

    /**
     * 设置按钮组合显示
     * @param texts 按钮名称
     */
    fun setTexts(vararg texts: String) {
        if (texts.isEmpty()) return
        textArray = arrayOf(*texts)
        createButtons()
        bindClickListeners()
    }

    /**
     * 选择当前项
     */
    fun selectItem(index: Int) {
        // Out-of-range indices are ignored; before setTexts the list is empty, so every index is
        // ignored.
        if (index < 0 || index >= buttons.size){
            return
        }
        selectedIndex = index
        // In single mode all buttons are cleared and the target is then flipped from false to
        // true, so tapping the selected button keeps it selected. In multi mode only the target
        // flips, so a second tap deselects it.
        if (singleSelect) {
            for (i in buttons.indices) {
                //遍历所有按钮，设置按钮的选中状态为false（未选中状态）
                buttons[i].isSelected = false
            }
        }
        //切换指定按钮的选中状态
        val itemView = buttons[index]
        itemView.isSelected = !itemView.isSelected
    }

    fun setSelectListener(listener: (Boolean, Int) -> Unit) {
        selectListener = listener
    }

    /**
     * This sets an explicit state instead of toggling, and it never calls the listener. In single
     * mode every button first gets !checked, then the target gets checked.
     */
    fun setItemChecked(index: Int, checked: Boolean) {
        selectedIndex = index
        if (singleSelect) {
            for (i in buttons.indices) {
                buttons[i].isSelected = !checked
            }
        }
        buttons[index].isSelected = checked
    }

}
