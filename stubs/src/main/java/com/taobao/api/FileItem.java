/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api;

/** A file sent as a multipart part of an upload call. */
public class FileItem {

    private final String fileName;
    private final byte[] content;

    public FileItem(String fileName, byte[] content) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getContent() {
        return content;
    }
}
