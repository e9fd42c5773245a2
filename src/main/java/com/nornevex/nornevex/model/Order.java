package com.nornevex.nornevex.model;

/**
 * One order of a patient, as Gson fills it from the server's JSON (keys are the field names).
 */
public class Order {
    public String orderId;
    public String orderCode;
    public String status;
    public String currentStatus;
    public String patientName;
    public String patientPhone;
    public String labTest;
    public String serviceDate;
    public String room;
    public String address;
    public String drawTime;
    public String elapsed_time;
    public int stat_order;
    public int barcodeprinting;
    public int drawtimepicture;
    public int warningstatus;
}
