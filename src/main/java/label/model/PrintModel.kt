package label.model

class PrintModel {
    var left = 0
    var top = 0
    var angle = 0
    var locked = false
    var strokeWidth = 8f
    var zOrder = 0

    private val models: MutableList<ControlBitmapModel> = ArrayList()

    fun addModel(model: ControlBitmapModel) {
        models.add(model)
    }

    /**
     * Returns the backing list itself, so later addModel calls show through it.
     */
    fun getModels(): List<ControlBitmapModel> {
        return models
    }
}
