/*
 * Exception for a failed file backup that can also carry the source and destination paths. Only
 * the four-argument constructor sets them; the other constructors pass just message and cause to
 * FileException, and both getters then return null.
 */
package net.taltevan.isone.modules.interaction.exception;

/**
 * 文件备份异常类.
 */
public class FileBackupException extends FileException {
    private String sourceFilePath;
    private String destFilePath;

    public FileBackupException() {
        super();
    }

    public FileBackupException(String err) {
        super(err);
    }

    public FileBackupException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public FileBackupException(Throwable throwable) {
        super(throwable);
    }

    public FileBackupException(String s, Throwable throwable, String sourceFilePath, String destFilePath) {
        super(s, throwable);
        this.sourceFilePath = sourceFilePath;
        this.destFilePath = destFilePath;
    }

    // 获取源文件路径
    public String getSourceFilePath() {
        return sourceFilePath;
    }

    // 获取目的文件路径
    public String getDestFilePath() {
        return destFilePath;
    }
}
