/*
 * Adds a status panel on top of a FrameLayout's content, with an icon or Lottie animation, a
 * message and an optional retry button. The panel is inflated only on the first showContainer
 * call, and the icon, message and retry views are found at that moment. Until then the icon and
 * message setters do nothing, because their views are null. setRetryListener only stores the
 * listener while the panel is hidden. The retry button shows only when a listener is present; this
 * is checked in showContainer and, while the panel is visible, again in setRetryListener.
 * hideContainer makes the panel invisible but keeps it inflated, along with its text and icon.
 */
package com.galmedex.mtlabel.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.galmedex.mtlabel.R

class StatusLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * It stays null until the first showContainer, and the three child views are assigned in that
     * same call.
     */
    private var container: ViewGroup? = null
    private var messageView: TextView? = null
    private var iconView: LottieAnimationView? = null
    private var retryView: TextView? = null
    private var retryListener: RetryListener? = null

    // ----------------------------------初始化逻辑--------------------------------------------//
    //处理布局的填充和视图绑定,布局填充（Inflation)
    private fun inflateView() {
        //使用LayoutInflater将R.layout.widget_status_layout解析为一个View对象layout(这一步是将布局文件转换为可以在代码中使用的视图对象)
        val layout = LayoutInflater.from(context).inflate(R.layout.widget_status_layout, this, false)
        // Inflating with attachToRoot false makes the layout root the return value, which is then
        // added at the end of this method.
        container = layout as ViewGroup
        //使用findViewById方法，通过找到视图（例如，R.id.iv_status_icon的LottieAnimationView等）
        iconView = container?.findViewById(R.id.iv_status_icon)
        messageView = container?.findViewById(R.id.iv_status_text)
        retryView = container?.findViewById(R.id.iv_status_retry)
        // With no background of its own, the panel gets the theme's windowBackground and is made
        // clickable, so taps land on the panel instead of the views below it.
        if (container?.background == null) {
            val array = context.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
            container?.background = array.getDrawable(0)
            container?.isClickable = true
            array.recycle()
        }
        // retryClickListener is created during construction, and this method runs only later from
        // showContainer, so it is set by now.
        retryView!!.setOnClickListener(retryClickListener)
        //最后将将填充并初始化好的布局添加到当前View中
        addView(container)
    }

    //--------------容器的显示逻辑--------------
    // 隐藏容器
    //如果容器不为空，并且当前可见，则使用container.visibility = View.INVISIBLE方法将其设置为不可见
    fun hideContainer() {
        // Only visibility changes; message, icon and listener all stay in place for the next
        // showContainer.
        if (container != null && isContainerVisible) {
            container?.visibility = View.INVISIBLE
        }
    }
    // 判断容器是否可见
    val isContainerVisible: Boolean
        get() = container != null && container?.visibility == View.VISIBLE

    // ----------------------是否在获取视图显示icon文字-----------------------------------
    // 设置图标动画
    fun setIconAnimation( @RawRes iconRes: Int) {
        // Before the panel is inflated iconView is null, and the animation is silently skipped.
        iconView?.let {
            it.setAnimation(iconRes)
            // A running animation is not restarted from the beginning.
            if (!it.isAnimating()) {
                it.playAnimation()
            }
        }
    }

    //输入一个字符串资源ID，并设置状态显示的消息文本，调用了setMessage。
    fun setMessageRes(@StringRes resId: Int) {
        setMessage(resources.getString(resId)) // 将资源ID转换为字符串，并传递给setMessage方法
    }

    //将字符串状态显示的消息文本设置为message(如果message为null则设置为空字符串）
    fun setMessage(message: CharSequence?) {
        // A null message is shown as empty text; before inflation this does nothing.
        messageView?.let {
            it.text = message ?: ""
        }
    }

    //输入一个图片资源ID，并设置状态显示的图标，调用了setIconDrawable。
    fun setIconRes( @DrawableRes iconRes: Int) {
        setIconDrawable(ContextCompat.getDrawable(context, iconRes))
    }

    // 设置图标
    //首先检查动画是否正在播放，如果正在播放，则调用 cancelAnimation() 方法停止动画。
    // 然后使用 setImageDrawable 方法将 drawable 设置为图标视图的图标。
    fun setIconDrawable(drawable: Drawable?) {
        iconView?.let {
            // A running animation is stopped before the static drawable replaces it.
            if (it.isAnimating()) {
                it.cancelAnimation()
            }
            //就是setImageDrawable设置当前图标
            it.setImageDrawable(drawable)
        }
    }

    // 设置重试事件监听器
    fun setRetryListener(callback: RetryListener?) {
        retryListener = callback
        // While the panel is hidden, the new listener is used for visibility on the next
        // showContainer.
        if (isContainerVisible) {
            //如果callback为null，则将 retryView 设置为不可见，否则设置为可见。
            retryView!!.visibility = if (retryListener == null) View.INVISIBLE else View.VISIBLE
        }
    }

    // 重试点击事件
    private val retryClickListener = View.OnClickListener{
        // retryListener is read at tap time, so a listener set later takes effect without
        // rebinding the click handler.
        retryListener?.onRetry(this)
    }

    // 重试回调接口
    fun interface RetryListener {
        //它表示当用户点击重试按钮时执行的操作
        fun onRetry(layout: StatusLayout)
    }

    // 显示容器
    fun showContainer() {
        //首先判断 是否container 为 null 来确定是否需要初始化布局
        if (container == null) {
            inflateView()
        }
        // A panel that is already visible returns here without checking the retry button again;
        // setRetryListener handles that case itself.
        if (isContainerVisible) {
            return
        }
        //然后，根据 retryListener 是否为 null 来设置retryView的可见性
        retryView!!.visibility = if (retryListener == null) View.INVISIBLE else View.VISIBLE
        //最后，将container设置为可见（VISIBLE）：
        container!!.visibility = View.VISIBLE

    }
}
