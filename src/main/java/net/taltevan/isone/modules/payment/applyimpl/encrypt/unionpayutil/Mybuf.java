/*
 * Holds a byte array alongside a separate int size; both fields are public and are set by the
 * constructor.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.unionpayutil;

class Mybuf  {
    public  byte[]      buf;

    public  int         size    ;

    public Mybuf(byte[] buf, int size){
        this.buf = buf;
        this.size = size;
    }
}
