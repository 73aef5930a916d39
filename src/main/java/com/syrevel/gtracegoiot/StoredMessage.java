/*
 * A plain data holder with no behaviour. TcpClientTask treats an id of zero or less as "no event
 * found".
 */
package com.syrevel.gtracegoiot;

/**
 * A row of events_queue: one event line waiting to be sent to the gateway.
 */
public class StoredMessage {
    public long id;
    public String createdAt;
    public String event;
    public int sent;
}
