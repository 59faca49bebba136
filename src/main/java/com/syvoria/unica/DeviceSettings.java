/*
 * Plain holder for one device's name, location, model, communication, user and numeric fields.
 */
package com.syvoria.unica;

public class DeviceSettings {
    String deviceName;
    String location;
    String communication;
    public String model;
    int password;
    int ip;
    int locIp;
    int phoneNumber;
    String user;
    int code;
}
