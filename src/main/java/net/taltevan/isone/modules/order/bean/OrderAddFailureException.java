/*
 * Checked exception for a failed order add; all four constructors pass message and cause straight
 * to Exception.
 */
package net.taltevan.isone.modules.order.bean;

public class OrderAddFailureException extends Exception {

    public OrderAddFailureException() {
        super();
    }

    public OrderAddFailureException(String err) {
        super(err);
    }

    public OrderAddFailureException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public OrderAddFailureException(Throwable throwable) {
        super(throwable);
    }

}
