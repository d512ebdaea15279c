/*
 * Checked exception whose four constructors pass a message, a cause or both straight to Exception.
 */
package net.taltevan.isone.modules.interaction.exception;

/**
 * 文件操作异常类.
 */
public class FileException extends Exception {

    public FileException() {
        super();
    }

    public FileException(String err) {
        super(err);
    }

    public FileException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public FileException(Throwable throwable) {
        super(throwable);
    }
}
