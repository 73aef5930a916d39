/*
 * Plain public fields for one stored task, filled and read by other classes.
 */
package com.syrevel.gtracegoiot;

/**
 * A row of media_transfer_tasks: a group of media files to send, with where and when it was made.
 */
public class MediaTask {
    public long id;
    public String createdAt;
    public String sysUtc;
    public String gpsDate;
    public String option;
    public String param1;
    public String param2;
    public String param3;
    public String mediaGroupType;
    /**
     * Start as empty strings rather than null, so a task built without a position still holds text
     * here.
     */
    public String latitude = "";
    public String longitude = "";
    public String mnc;
    public String mcc;
    public String gsmLac;
    public String gsmCellId;
    public String cdmaSid;
    public String cdmaNid;
    public String cdmaBid;
    public int mediaCount;
    public int sendErrorsCount;
    public int uncertainGpsStatus;
}
