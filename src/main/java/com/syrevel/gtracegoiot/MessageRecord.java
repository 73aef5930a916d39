/*
 * Plain public fields. MessageAdapter reads direction 1 as sent and viewStatus 0 as unread, and
 * shows message as HTML with <br> line breaks.
 */
package com.syrevel.gtracegoiot;

/**
 * A row of messages: a text message to or from the gateway.
 */
public class MessageRecord {
    public long id;
    public String createdAt;
    public String viewDate;
    public String messageDate;
    public String validityDate;
    public String gmtLocal;
    public String gmtRemote;
    public String sender;
    public String senderId;
    public String message;
    public int controlValidity;
    public int validityPeriod;
    public int direction;
    public int viewStatus;
}
