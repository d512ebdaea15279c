/*
 * Captures the output of an included page. include wraps the response in CapturingResponse,
 * dispatches to the URL, and returns the text the page wrote through the writer, the output stream
 * or both. Calls other than getWriter and getOutputStream go through the wrapper to the real
 * response.
 */
package net.taltevan.isone.commons;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Runs another page of the web application (JSP or servlet) inside the current request and
 * returns what it wrote.
 */
public class Includer {

    public static String include(ServletContext context, HttpServletRequest request,
                                 HttpServletResponse response, String url) throws Exception {
        CapturingResponse capture = new CapturingResponse(response);
        // The included page writes into the wrapper, so nothing from it reaches the real response
        // body.
        context.getRequestDispatcher(url).include(request, capture);
        return capture.getText();
    }

    private static class CapturingResponse extends HttpServletResponseWrapper {
        private final CharArrayWriter chars = new CharArrayWriter();
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private PrintWriter writer;
        private ServletOutputStream stream;

        CapturingResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public PrintWriter getWriter() {
            // One writer is created on first use and returned on every later call, so all text
            // ends up in chars.
            if (writer == null) {
                writer = new PrintWriter(chars);
            }
            return writer;
        }

        @Override
        public ServletOutputStream getOutputStream() {
            if (stream == null) {
                // Bytes written to the stream are kept in memory, so the stream is always ready
                // and the write listener is ignored.
                stream = new ServletOutputStream() {
                    public void write(int b) {
                        bytes.write(b);
                    }

                    public boolean isReady() {
                        return true;
                    }

                    public void setWriteListener(WriteListener listener) {
                    }
                };
            }
            return stream;
        }

        String getText() throws UnsupportedEncodingException {
            if (writer != null) {
                // Flushing makes sure all text sent through the writer has reached chars before it
                // is read.
                writer.flush();
            }
            // The bytes are decoded with the response's character encoding, or with UTF-8 when
            // none is set.
            String encoding = getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding();
            // Writer text always comes before stream text, so if a page used both, the order in
            // which it wrote them is lost.
            return chars.toString() + bytes.toString(encoding);
        }
    }
}
