/*
 * Stateless helpers for the label editor: testing whether a path lies directly in the external app
 * cache folder, naming a file's parent folder, rotating a point about a centre in screen
 * coordinates, making dash-free UUIDs, hit-testing a rectangle with a margin, and picking the
 * value of larger magnitude. Each function works only on its arguments, so they can be called in
 * any order.
 */
package com.galmedex.mtlabel.ui.utils

import android.graphics.PointF
import android.graphics.RectF
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.PathUtils
import java.io.File
import java.util.UUID
import kotlin.math.abs

object PathAndGeometryUtils {
    fun isInAppCacheDir(filePath: String?): Boolean {
        if (filePath == null || filePath.isBlank()) {
            return false
        }
        // Only the direct parent is compared, so a file in "<cache>/a.png" matches but one in
        // "<cache>/sub/a.png" does not; a bare name with no separator is never in the cache.
        val lastSeparatorIndex = filePath.lastIndexOf(File.separator)
        if (lastSeparatorIndex == -1) {
            return false
        }
        val parentPath = filePath.substring(0, lastSeparatorIndex)

        return parentPath == PathUtils.getExternalAppCachePath()
    }

    // 返回文件所在目录的名称
    fun getParentFolderName(filePath: String): String? {
        val separatorIndex = filePath.lastIndexOf(File.separator)
        if (separatorIndex == -1) {
            return null
        }
        // For "a/b/c.txt" subPath is "a/b" and the result is "b"; for "c/d" there is no second
        // separator, so the index is -1 and the whole "c" is returned; for "/c.txt" the result is
        // an empty string.
        return try {
            val subPath = filePath.substring(0, separatorIndex)
            val secondSeparatorIndex = subPath.lastIndexOf(File.separator)
            subPath.substring(secondSeparatorIndex + 1, subPath.length)
        } catch (e: Exception) {
            null
        }
    }

    // 将 rotatePoint 绕 midPoint 旋转 angle 度
    fun rotatePointAround(
        midPoint: PointF,
        rotatePoint: PointF,
        angle: Int
    ): PointF {
        var angle = angle.toDouble()
        val x = rotatePoint.x - midPoint.x
        // The y axis is flipped to point up, and the angle is taken as 360 - angle, so on screen a
        // positive angle turns clockwise: with angle 90, a point 1 px right of midPoint gives x=1,
        // y=0, alpha=270°, rotatedX=0, rotatedY=-1, and ends 1 px below midPoint.
        val y = midPoint.y - rotatePoint.y
        angle = 360 - angle
        val alpha = angle * Math.PI / 180
        val cosAngle = Math.cos(alpha)
        val sinAngle = Math.sin(alpha)
        val rotatedX = x * cosAngle - y * sinAngle
        val rotatedY = y * cosAngle + x * sinAngle
        val resultPoint = PointF(rotatePoint.x, rotatePoint.y)
        resultPoint.x = rotatedX.toFloat() + midPoint.x
        resultPoint.y = midPoint.y - rotatedY.toFloat()
        return resultPoint
    }

    fun generateUuid(): String {
        val uuid = UUID.randomUUID().toString()
        // The result is the 32 hex digits of a random UUID without its four dashes.
        return uuid.replace("-", "")
    }

    fun isPointInRect(x: Float, y: Float, rect: RectF): Boolean {
        // The rectangle is widened by 5 dp on every side so that touches just outside a thin
        // element still count; the edges themselves are excluded by the strict comparisons.
        val padding = SizeUtils.dp2px(5f).toFloat()
        return x > rect.left - padding &&
                x < rect.right + padding &&
                y > rect.top - padding &&
                y < rect.bottom + padding
    }

    fun maxAbsValue(a: Float, b: Float): Float {
        // The sign is kept: (-3, 2) gives -3; on equal magnitudes such as (-2, 2) the second
        // argument wins.
        return if (abs(a) > abs(b)) a else b
    }

}
