/*
 * Plain public fields for one stored file; taskId holds the id of its MediaTask row.
 */
package com.syrevel.gtracegoiot;

/**
 * A row of media_items_transfer: one file of a media task.
 */
public class MediaItem {
    public long id;
    public long taskId;
    public String createdAt;
    public String sysUtc;
    public String mediaType;
    public String mediaPath;
    public String mediaFilename;
    public int sequence;
    public int sendErrorsCount;
}
