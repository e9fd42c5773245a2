package com.nornevex.nornevex.model;

/**
 * One patient row, as Gson fills it from the server's JSON (keys are the field names).
 * ordersArray is the JSON text of the patient's orders, each with orderid, ordercode and labtestcode.
 */
public class Patient {
    public String patientID;
    public String clientID;
    public String orderID;
    public String orderCode;
    public String patientName;
    public String patientDob;
    public String urgency;
    public String room;
    public String status;
    public String statusName;
    public String labTestCode;
    public String totalOrders;
    public String orderValidate;
    public String drawTime;
    public String elapsed_time;
    public String ordersArray;
    public int stat_order;
    public int orderType;
    public int drawTimePicture;
    public int warningStatus;
    public boolean isSelected;
}
