/*
 * A flat record of one recording, with its ids, channel, time span, size and type, and no request
 * or response wrapper of its own.
 */
package com.syvoria.video.openapi.entity;

/** One recording in the playback list; recordType 1 is a recording on the device's SD card. */
public class RecordsData {
    public int recordType;
    public String recordId;
    public String channelID;
    public String beginTime;
    public String endTime;
    public long fileLength;
    public String type;
}
