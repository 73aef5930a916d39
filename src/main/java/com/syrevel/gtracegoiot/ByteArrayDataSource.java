/*
 * Wraps a byte array as a read-only DataSource for JavaMail's DataHandler; each getInputStream
 * call returns a new stream over the same array, so the content can be read more than once, and
 * writing always throws.
 */
package com.syrevel.gtracegoiot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource {
    private byte[] data;
    private String contentType;
    final MailSender owner;

    public ByteArrayDataSource(MailSender mailsender, byte[] data, String contentType) {
        owner = mailsender;
        this.data = data;
        this.contentType = contentType;
    }

    public String getContentType() {
        // A null type falls back to the generic binary MIME type.
        if (contentType == null)
            return "application/octet-stream";
        else
            return contentType;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    public String getName() {
        return "ByteArrayDataSource";
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("OutputStream Not Supported");
    }
}
