/*
 * Takes a snapshot, at construction, of the app name and version, the device location and the
 * current label printer status. It holds these as strings for the request path. Nothing in the
 * class changes them after the constructor. A null from the location or printer sources becomes an
 * empty string.
 */
package com.galmedex.mtlabel.http.api;

import org.jetbrains.annotations.NotNull;

import com.blankj.utilcode.util.AppUtils;
import com.galmedex.mtlabel.manager.LocationManager;
import com.galmedex.mtlabel.printer.LabelPrinter;

import com.galmedex.mtlabel.config.AppConfig;

import label.model.PrinterInfo;

import com.hjq.http.config.IRequestApi;

public class SubmitPrinterInfoApi implements IRequestApi {

    /**
     * The app name and version name are joined with no separator between them.
     */
    @NotNull
    private final String applicationName
            = AppUtils.getAppName() + AppConfig.INSTANCE.getVersionName();

    @NotNull
    private final String appName = AppUtils.getAppName() + "Android";

    @NotNull
    private final String electricity = "100";

    @NotNull
    private final String clientType = "1";

    @NotNull
    private final String latitude;

    @NotNull
    private final String longitude;

    @NotNull
    private final String printerModel;
    @NotNull
    private final String serialNumber;
    @NotNull
    private String bluetoothName;
    @NotNull
    private String bluetoothAddress;

    @Override
    @NotNull
    public String getApi() {
        return "MHT/submitPrinterInfo";
    }

    public SubmitPrinterInfoApi() {
        LocationManager locationManager = LocationManager.Companion.getInstance();
        Double lat = locationManager.getLatitude();
        // A latitude of 31.5 becomes "31.5" through Double.toString, and a missing one becomes "".
        this.latitude = lat != null ? lat.toString() : "";
        Double longi = locationManager.getLongitude();
        this.longitude = longi != null ? longi.toString() : "";
        LabelPrinter labelPrinter = LabelPrinter.Companion.getInstance();
        PrinterInfo status = labelPrinter.getStatus();
        // Each status getter is called twice, once for the null test and once for the value.
        this.printerModel = status.getPrinterModel() != null ? status.getPrinterModel() : "";
        this.serialNumber = status.getSerialNumber() != null ? status.getSerialNumber() : "";
        this.bluetoothName = status.getBluetoothName() != null ? status.getBluetoothName() : "";
        this.bluetoothAddress = status.getBluetoothAddress() != null ? status.getBluetoothAddress() : "";
    }

}
