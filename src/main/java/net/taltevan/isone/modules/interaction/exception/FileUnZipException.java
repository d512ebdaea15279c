/*
 * Exception for a failed unzip that can carry the archive's file name and the output path. Both
 * are set only by the four-argument constructor and are otherwise null, while message and cause go
 * to FileException.
 */
package net.taltevan.isone.modules.interaction.exception;

/**
 * 文件解压缩异常类.
 */
public class FileUnZipException extends FileException {
    private String fileName;
    private String outputPath;

    public FileUnZipException() {
        super();
    }

    public FileUnZipException(String err) {
        super(err);
    }

    public FileUnZipException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public FileUnZipException(Throwable throwable) {
        super(throwable);
    }

    public FileUnZipException(String s, Throwable throwable, String fileName, String outputPath) {
        super(s, throwable);
        this.fileName = fileName;
        this.outputPath = outputPath;
    }

    // 获取出错文件名
    public String getFileName() {
        return fileName;
    }

    // 获取出错输出文件路径
    public String getOutputPath() {
        return outputPath;
    }
}
