/*
 * Describes a printer by model, serial number, Bluetooth name and address, and its paper state,
 * paper type and command language, each enum starting at UNKNOWN.
 */
package label.model

class PrinterInfo {
    var printerModel: String? = null
    var serialNumber: String? = null
    var bluetoothName: String? = null
    var bluetoothAddress: String? = null
    var paperState = PaperState.UNKNOWN
    var paperType = PaperType.UNKNOWN
    var commandType = CommandType.UNKNOWN

    override fun toString(): String {
        return "PrinterInfoModel(printerModel=$printerModel, serialNumber=$serialNumber, bluetoothName=$bluetoothName," +
                " bluetoothAddress=$bluetoothAddress, paperState=$paperState, paperType=$paperType, commandType=$commandType)"
    }

    enum class PaperState {
        UNKNOWN,
        NORMAL,
        OUT_OF_PAPER
    }

    enum class PaperType {
        UNKNOWN,
        CONTINUOUS,
        GAP
    }

    enum class CommandType {
        UNKNOWN,
        TSPL,
        ESC,
        CPCL
    }
}
