/*
 * Declares per-user invoice operations: listing, adding, updating and deleting a user's invoices,
 * and saving and reading which invoice is the user's default.
 */
package net.taltevan.isone.modules.invoice;

import java.util.List;

import net.taltevan.isone.modules.invoice.bean.Invoice;

public interface IInvoiceService {
    List<Invoice> getUserInvoiceList(String userId) throws Exception;

    void deleteInvoice(String userId, String invoiceId) throws Exception;

    String addInvoice(String userId, Invoice invoice) throws Exception;

    void updateInvoice(String invoiceId, Invoice invoice) throws Exception;

    void setDefaultInvoice(String userId, String invoiceId) throws Exception;

    Invoice getDefaultInvoice(String userId) throws Exception;


}
