package label.model

import android.graphics.Bitmap
import android.graphics.PointF

/**
 * One element of a print job: its place and size in mm, its black-and-white bitmap, its rotation
 * in degrees and the rotation pivot in mm (null: the centre).
 */
class ControlBitmapModel {
    var x = 0f
    var y = 0f
    var width = 0f
    var height = 0f
    var bitmap: Bitmap? = null
    var rotation = 0
    var center: PointF? = null
}
