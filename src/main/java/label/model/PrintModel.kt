/*
 * Holds one print job's label size, direction, paper-out mode, printer pixel factor, copy count
 * and its bitmap models in insertion order.
 */
package label.model

class PrintModel {
    var labelWidth = 0
    var labelHeight = 0
    var printDirection = 0
    var reversePaperOut = false
    var printerPixels = 8f
    var copies = 0

    private val models: MutableList<ControlBitmapModel> = ArrayList()

    fun addModel(model: ControlBitmapModel) {
        models.add(model)
    }

    fun getModels(): List<ControlBitmapModel> {
        return models
    }
}
