/*
 * A text view that switches between two styles, checked and unchecked, covering text colour, pixel
 * text size, an optional background and a bottom compound drawable. Kotlin runs property
 * initializers and init blocks in the order they are written. The init block comes last, so every
 * field already holds its default when the XML attributes replace them. It then applies the XML
 * checked value once. After that, callers change the look through applyChecked, which uses its
 * argument and never writes the checked field. The field therefore keeps only the initial XML
 * value.
 */
package com.galmedex.mtlabel.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.galmedex.mtlabel.R

/**
 * 用于切换文本视图的显示样式，例如选中状态和非选中状态下的字体大小、颜色以及背景
 */
class ToggleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    // 定义选中状态的字体颜色
    private var selectedTextColor = ContextCompat.getColor(context, R.color.white)

    // 定义未选中状态的字体颜色
    private var unselectedTextColor = ContextCompat.getColor(context, R.color.gray_99)

    // 定义选中状态的字体大小
    private var selectedTextSize = 0f

    // 定义未选中状态的字体大小
    private var unselectedTextSize = 0f

    // 定义选中状态的背景资源ID
    private var selectedBackgroundRes = 0

    // 定义未选中状态的背景资源ID
    private var unselectedBackgroundRes = 0

    // 定义是否选中状态(布尔类型)
    private var checked = false

    // 应用选中状态的文本和背景样式
    fun applyChecked(checked: Boolean) {
        // 设置文本颜色
        /*
         * 设置文本颜色，根据是否选中状态决定字体的颜色
         * 参数为ColorStateList（multi-state color list）
         */
        setTextColor(ColorStateList.valueOf(if (checked) selectedTextColor else unselectedTextColor))

        // 设置文本大小
        /*
         * 设置文本大小，根据是否选中状态决定字体的大小， 如果选中（checked为true)，则使用选中状态的文本大小（selectedTextSize），否则使用未选中状态的文本大小（unselectedTextSize）。
         * 第一个参数为TypedValue.COMPLEX_UNIT_PX（0），表示文本大小的单位为像素（px），1表示单位为点(dp)
         */
        setTextSize(TypedValue.COMPLEX_UNIT_PX, if (checked) selectedTextSize else unselectedTextSize)

        // 设置背景
        /*
         * 设置背景资源，根据是否选中状态决定选择的背景（如果选中，则使用选中状态的背景资源（selectedBackgroundRes），否则使用未选中状态的背景资源（unselectedBackgroundRes））
         * 只有设置了选中状态的背景资源时才更新背景
         */
        if (selectedBackgroundRes > 0) {
            // Backgrounds change only when the selected background resolved to a real resource ID.
            // With the default -1 the check fails, and the view keeps whatever background it
            // already had.
            var backgroundRes = selectedBackgroundRes
            //如果checked为true，则选择selectedBackgroundRes，否则选择unselectedBackgroundRes
            if (!checked) {
                // In the unchecked state the unselected resource is used; its own default is also
                // -1.
                backgroundRes = unselectedBackgroundRes
            }
            // The drawable is looked up again on every call rather than cached.
            background = ContextCompat.getDrawable(context, backgroundRes)
        }

        // 设置底部图像
        /*
         * setCompoundDrawablesRelativeWithIntrinsicBounds 方法设置文本周围的图像
         * 第一个参数：0 → int 起始侧的图像，设置为0表示没有起始侧图像
         * 第二个参数：0 → int 上方的图像，设置为0表示没有顶部图片
         * 第三个参数：0 → int 末尾侧的图像，设置为0表示没有末尾侧图像
         * 第四个参数：int 下方的图像，根据选中状态决定使用的图片ID
         */
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            0,
            0,
            //这里根据选中状态传入不同的图像资源ID
            //selected为false未选中下使用toggle_view_transparent_bg背景图片，选中状态使用toggle_view_white_bg图片。
            if (checked) R.drawable.toggle_view_white_bg else R.drawable.toggle_view_transparent_bg
        )
    }


    // 构造函数，用于解析从布局文件传递过来的属性值
    init {
        // 获取自定义属性值
        val a = context.obtainStyledAttributes(attrs, R.styleable.ToggleView)

        // 从属性集中读取选中和未选中状态的文本颜色，默认值为白色和gray_99
        selectedTextColor = a.getColor(R.styleable.ToggleView_toggle_selectedTextColor, ContextCompat.getColor(context, R.color.white))
        // The defaults match the field initializers, so a missing attribute leaves the colours as
        // they started: white when checked, gray_99 when not.
        unselectedTextColor = a.getColor(R.styleable.ToggleView_toggle_unselectedTextColor, ContextCompat.getColor(context, R.color.gray_99))
        // 从属性集中读取选中和未选中状态的文本大小，默认值为sp_16和sp_14
        selectedTextSize = a.getDimension(R.styleable.ToggleView_toggle_selectedTextSize, context.resources.getDimension(R.dimen.sp_16))
        // getDimension returns pixels already scaled for density and font size, which matches the
        // COMPLEX_UNIT_PX unit in applyChecked. With no attributes the sizes are sp_16 when
        // checked and sp_14 when not.
        unselectedTextSize = a.getDimension(R.styleable.ToggleView_toggle_unselectedTextSize, context.resources.getDimension(R.dimen.sp_14))
        // 从属性集中读取选中和未选中状态的背景资源，默认值为-1
        selectedBackgroundRes = a.getResourceId(R.styleable.ToggleView_toggle_selectedBackground, -1)
        // -1 means no resource, and it fails the greater-than-zero test in applyChecked.
        unselectedBackgroundRes = a.getResourceId(R.styleable.ToggleView_toggle_unselectedBackground, -1)
        // 从属性集中读取初始选中状态，默认为false
        checked = a.getBoolean(R.styleable.ToggleView_toggle_checked, false)

        // 应用初始化的选中状态（使用自定义属性的XML设置对应的选中状态）
        applyChecked(checked)
        // 回收属性集
        a.recycle()
    }
}
