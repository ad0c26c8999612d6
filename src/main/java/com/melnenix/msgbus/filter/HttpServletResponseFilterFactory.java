package com.melnenix.msgbus.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Gives the stream that a servlet writes its answer to.  The body is held until the stream is closed; it is then
 * sent gzipped, with Content-Encoding: gzip, when compression is on and the body is larger than the compression
 * threshold in bytes, and as it is otherwise.
 */
public class HttpServletResponseFilterFactory {

    private final HttpServletResponse response;
    private int compressionThreshold;
    private boolean doCompress;

    public HttpServletResponseFilterFactory(HttpServletResponse response) {
        this.response = response;
    }

    public void setCompressionThreshold(int compressionThreshold) {
        this.compressionThreshold = compressionThreshold;
    }

    public void setDoCompress(boolean doCompress) {
        this.doCompress = doCompress;
    }

    public OutputStream getOutputStream() throws IOException {

        return new ByteArrayOutputStream() {

            @Override
            public void close() throws IOException {

                OutputStream out = response.getOutputStream();
                if (doCompress && size() > compressionThreshold) {
                    response.setHeader("Content-Encoding", "gzip");
                    out = new GZIPOutputStream(out);
                } else {
                    response.setContentLength(size());
                }
                writeTo(out);
                out.close();
            }
        };
    }
}
