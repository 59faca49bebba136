/*
 * Snapshot of a device's edit-screen fields, which restoreDraft writes back when editing is
 * abandoned.
 */
package com.syvoria.unica;

/**
 * The values of a device as they stood when its edit screen opened.
 */
class DeviceDraft {
    String deviceName;
    String location;
    String model;
    String communication;
    String phoneNumber;
    String ip;
    String locIp;
    String code;
    String user;
    String password;
}
