/*
 * Prints one page of a serial print run, then chains to the next position through
 * startPrintSerialize. The progress dialog is created on the first call and reused afterwards. Its
 * status gates each step: the chain continues only while it stays ING. The last position is
 * rangeEnd when a page range is enabled, otherwise printCount.
 */
package com.galmedex.mtlabel.ui.activity

import com.galmedex.mtlabel.ui.dialog.PrintDialog

import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import label.model.PrintModel

internal suspend fun PrintSettingsActivity.printSerializeCoroutine(position: Int){
    if (printDialog == null) {
        printDialog = PrintDialog(this)
        showPrintDialog(position)
    } else if (printDialog!!.isShowing) {
        // Past the last position, the dialog is marked finished and nothing prints.
        if (position > (if(isPageRangeEnabled) rangeEnd else printCount)) {
            printDialog!!.setStatus(PrintDialog.Status.FINISH)
            return
        } else if (!bluetoothClient.isConnected) {
            printDialog!!.setStatus(PrintDialog.Status.DISCONNECTED)
            return
        } else {
            // Progress counts from the range start: with rangeStart 3 and position 5 it shows 3.
            printDialog!!.setProgress(if(isPageRangeEnabled) position - rangeStart+1 else position)
        }
    } else {
        showPrintDialog(position)
    }
    currentPage = position
    withContext(Dispatchers.IO){
        delay(50)
        val density: Int = 128 + (25 * (printDensity - 1))
        // If no model can be built, this page ends without chaining, so the run stops here.
        val labelData: PrintModel = labelView.buildPrintModel(density) ?: return@withContext
        // With a page range, each page prints printCount copies; otherwise, each position prints
        // one copy.
        labelData.copies = if(isPageRangeEnabled) printCount else 1
        printerManager.print(labelData) {
            submitPrintRequest(1, labelData.labelHeight)
            if (it) {
                if (printDialog!!.getStatus() != PrintDialog.Status.ING) return@print
                startPrintSerialize(position + 1)
            } else {
                if (position <= (if(isPageRangeEnabled) rangeEnd else printCount)) {
                    if (printDialog!!.getStatus() != PrintDialog.Status.ING) return@print
                    // Sets the failure status through the UI thread instead of directly from this
                    // callback.
                    runOnUiThread {
                        printDialog!!.setStatus(PrintDialog.Status.FAIL)
                    }
                }
            }
        }
    }
}
