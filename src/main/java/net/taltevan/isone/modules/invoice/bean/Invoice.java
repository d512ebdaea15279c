/*
 * Plain bean holding an invoice title's id, title text and content as strings, with one getter and
 * one setter per field and no checks.
 */
package net.taltevan.isone.modules.invoice.bean;

/**
 * One of a buyer's invoice titles, stored as JSON.
 */
public class Invoice {
    /**
     * Each field is package-private and null until set, so any of them may be null.
     */
    String id;
    String invoiceTitle;
    String invoiceContent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInvoiceTitle() {
        return invoiceTitle;
    }

    public void setInvoiceTitle(String invoiceTitle) {
        this.invoiceTitle = invoiceTitle;
    }

    public String getInvoiceContent() {
        return invoiceContent;
    }

    public void setInvoiceContent(String invoiceContent) {
        this.invoiceContent = invoiceContent;
    }
}
