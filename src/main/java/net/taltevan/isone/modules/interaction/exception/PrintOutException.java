/*
 * Checked exception for print-output failures. Its four constructors only forward message and
 * cause to Exception and add no state.
 */
package net.taltevan.isone.modules.interaction.exception;

/**
 * 打印输出异常类.
 */
public class PrintOutException extends Exception {
    public PrintOutException() {
        super();
    }

    public PrintOutException(String err) {
        super(err);
    }

    public PrintOutException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public PrintOutException(Throwable throwable) {
        super(throwable);
    }
}
