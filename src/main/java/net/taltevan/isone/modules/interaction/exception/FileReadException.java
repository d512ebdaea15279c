/*
 * Exception for a failed file read. Only the three-argument constructor records the path, so
 * getFilePath returns null after any other constructor.
 */
package net.taltevan.isone.modules.interaction.exception;

/**
 * 文件读取异常类.
 */
public class FileReadException extends FileException {
    private String filePath;

    public FileReadException() {
        super();
    }

    public FileReadException(String err) {
        super(err);
    }

    public FileReadException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public FileReadException(Throwable throwable) {
        super(throwable);
    }

    public FileReadException(String s, Throwable throwable, String filePath) {
        super(s, throwable);
        this.filePath = filePath;
    }

    // 获取错误文件路径
    public String getFilePath() {
        return filePath;
    }
}
