package net.taltevan.isone.modules.filemanagement.util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Reads the lines of a text file, such as a bank's account file, from a stream or from the file
 * system's url.
 */
public class FileReaderUtil {

    /**
     * The lines of the stream as text in the encoding, without their line ends; the stream is left
     * open.
     */
    public static List<String> readTextFromStream(InputStream inputStream, String encoding) throws Exception {
        return IOUtils.readLines(inputStream, encoding);
    }

    public static List<String> readTextFromUrl(String url, String encoding) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        InputStream in = connection.getInputStream();
        try {
            return readTextFromStream(in, encoding);
        } finally {
            in.close();
        }
    }
}
