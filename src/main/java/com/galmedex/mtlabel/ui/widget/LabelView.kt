package com.galmedex.mtlabel.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import app.label.LabelElement
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.a0_2
import com.blankj.utilcode.util.c0_2
import com.galmedex.mtlabel.manager.BitmapHelper
import com.galmedex.mtlabel.ui.model.GoodsModel
import gson.GsonProvider
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import kotlin.math.abs

class LabelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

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

        override fun doInBackground(): SaveResult {
            try {
                val jsonObject = JSONObject(file.readText())
                // Removed before hashing, so the saved hash never covers this key.
                jsonObject.remove("labelViewBack")

                view.setSavedJsonHash(
                    a0_2.V(jsonObject.toString())
                )

                view.setFontSize(jsonObject.optInt("version", 0))
                view.setFileName(jsonObject.optString("fileName", c0_2.S(fileName)))
                // getString throws when labelName is missing, so the load returns FAIL_ERR.
                view.setLabelName(jsonObject.getString("labelName"))
                view.setConcentration(jsonObject.optInt("concentration", 128))
                view.setPrintDirection(jsonObject.optInt("printingDirection", 0))
                view.setMirror(jsonObject.optBoolean("mirror", false))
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
                view.setPrinterPixels(
                    jsonObject.optDouble("PRINTER_PIXELS", 8.0).toFloat()
                )
                view.setSerializePosition(
                    jsonObject.optInt("serializePosition", 1)
                )

                // goodsModel 优先用有无对象来判断
                view.goodsModel = if (jsonObject.has("goodsModel")) {
                    try {
                        GsonProvider.get()
                            .fromJson(
                                jsonObject.getString("goodsModel"),
                                GoodsModel::class.java
                            )
                    } catch (e: Exception) {
                        Timber.f(e)
                        null
                    }
                } else null

                // optInt yields 0 for a missing width or height.
                val expectedWidth = jsonObject.optInt("width")
                val expectedHeight = jsonObject.optInt("height")
                view.setLabelSize(expectedWidth, expectedHeight)

                val oldProportion =
                    jsonObject.optDouble("proportion", 1.0).toFloat()

                // A file saved at proportion 2.0 and loaded at 4.0 gives a factor of 0.5.
                val scaleFactor = oldProportion / view.getProportion()

                view.loadLabelElements(jsonObject)
                view.loadLabelElementsScaled(jsonObject, scaleFactor)
                // The goodsModel passed in, not the one parsed above, is applied on the view's
                // thread once loading is done.
                goodsModel?.let {
                    view.post {
                        view.applyGoodsModel(it, true)
                    }
                }

            } catch (e: OutOfMemoryError) {
                Timber.f(e)
                return SaveResult.FAIL_OOM
            } catch (e: Throwable) {
                Timber.f(e)
                return SaveResult.FAIL_ERR
            }
            return SaveResult.SUCCESS
        }

        /**
         * doInBackground never throws, so failures also arrive here as a SaveResult.
         */
        override fun onSuccess(result: SaveResult) {
            onLoaded(result)
        }
    }

    class FlingListener : GestureDetector.SimpleOnGestureListener() {
        private val flingThreshold = 80f  //向右或向下滑动超过该距离（像素）时才判定为向右/向下，否则判定为向左/向上

        fun getFlingThreshold(): Float {
            return flingThreshold
        }

        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // Start minus end, so a negative value means the finger moved right or down.
            val x = e1.x - e2.x
            val y = e1.y - e2.y
            // Horizontal wins only when strictly larger; equal distances are treated as vertical.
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
            // Every fling is consumed, whatever direction was logged.
            return true
        }
    }

    /**
     * 绘制排序比较器
     * 按照元素绘制顺序（drawIndex）正序排序（从小到大）
     */
    class DrawIndexComparator : Comparator<LabelElement> {
        override fun compare(o1: LabelElement, o2: LabelElement): Int {
            // Equal drawIndex values compare as 0, so a stable sort keeps their existing order.
            return compareValues(o1.drawIndex, o2.drawIndex)
        }
    }
}
