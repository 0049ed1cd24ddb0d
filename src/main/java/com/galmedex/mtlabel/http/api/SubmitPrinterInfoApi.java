package com.galmedex.mtlabel.http.api;

import com.blankj.utilcode.util.d_2;
import com.galmedex.mtlabel.manager.LocationManager;
import com.galmedex.mtlabel.printer.LabelPrinter;

import config.AppInfo;

import label.model.PrinterInfo;

import r2.e_2;

public class SubmitPrinterInfoApi implements e_2 {

    /**
     * The version is appended with no separator. For example, prefix "X" and version "1.2" give
     * "X1.2".
     */
    @g5.e_2
    private final String applicationName
            = d_2.l() + AppInfo.INSTANCE.getVersionName();

    @g5.e_2
    private final String appName = d_2.l() + "Android";

    /**
     * This value is fixed and does not depend on the printer.
     */
    @g5.e_2
    private final String electricity = "100";

    @g5.e_2
    private final String clientType = "1";

    @g5.e_2
    private final String latitude;

    @g5.e_2
    private final String longitude;

    @g5.e_2
    private final String printerModel;
    @g5.e_2
    private final String serialNumber;
    @g5.e_2
    private String bluetoothName;
    @g5.e_2
    private String bluetoothAddress;

    @Override
    @g5.e_2
    public String f() {
        return "MHT/submitPrinterInfo";
    }

    /**
     * Snapshots the location and printer status at construction. Every null is replaced with "",
     * so no field is null.
     */
    public SubmitPrinterInfoApi() {
        LocationManager locationManager = LocationManager.Companion.getInstance();
        Double lat = locationManager.getLatitude();
        // Uses Double.toString. For example, 31.5 becomes "31.5".
        this.latitude = lat != null ? lat.toString() : "";
        Double longi = locationManager.getLongitude();
        this.longitude = longi != null ? longi.toString() : "";
        LabelPrinter labelPrinter = LabelPrinter.Companion.getInstance();
        // The status is used without a null check, so getStatus must return non-null.
        PrinterInfo status = labelPrinter.getStatus();
        this.printerModel = status.getPrinterModel() != null ? status.getPrinterModel() : "";
        this.serialNumber = status.getSerialNumber() != null ? status.getSerialNumber() : "";
        this.bluetoothName = status.getBluetoothName() != null ? status.getBluetoothName() : "";
        this.bluetoothAddress = status.getBluetoothAddress() != null ? status.getBluetoothAddress() : "";
    }

}
