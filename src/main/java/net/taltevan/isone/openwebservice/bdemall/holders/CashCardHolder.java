/*
 * JAX-RPC holder that carries a CashCard out of a remote call through its public value field.
 */
package net.taltevan.isone.openwebservice.bdemall.holders;

import javax.xml.rpc.holders.Holder;

import net.taltevan.isone.openwebservice.bdemall.CashCard;

public final class CashCardHolder implements Holder {
    public CashCard value;

    public CashCardHolder() {
    }

    public CashCardHolder(CashCard value) {
        this.value = value;
    }
}
