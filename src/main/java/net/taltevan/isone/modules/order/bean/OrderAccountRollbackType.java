/*
 * Seven rollback account kinds; ticket, integral and eWallet also have ForUp forms.
 */
package net.taltevan.isone.modules.order.bean;

public enum OrderAccountRollbackType {
    ticket, integral, eWallet, myWallet, ticketForUp, integralForUp, eWalletForUp
}
