/*
 * Keeps each user's invoices in the pigeon store. Each invoice is saved as JSON bytes under its
 * own id and listed in a per-user sort list, and a separate content entry per user holds the id of
 * the default invoice. The pigeon engine must be injected through setPigeon before any method
 * runs.
 */
package net.taltevan.isone.modules.invoice.impl;

import java.util.List;

import net.taltevan.isone.modules.invoice.IInvoiceService;
import net.taltevan.isone.modules.invoice.bean.Invoice;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.saasadmin.util.Util;

import org.apache.commons.lang.StringUtils;

public class NormalInvoiceService implements IInvoiceService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    String getListName(String userId) {
        return "userInv_" + userId;
    }

    ISortList getSortList(String userId) throws Exception {
        return pigeon.getListFactory().getList(getListName(userId), true);
    }

    public List<Invoice> getUserInvoiceList(String userId) throws Exception {
        return Util.getObjects(getSortList(userId), 0, -1, Invoice.class, pigeon.getFlexObjectFactory());
    }

    public void deleteInvoice(String userId, String invoiceId) throws Exception {
        // The stored bytes are overwritten with an empty array, and then the list entry is
        // removed. The entry is matched by the id, which serves as both key and object id, as it
        // was when added.
        pigeon.getFlexObjectFactory().saveBytes(invoiceId, new byte[0]);
        getSortList(userId).delete(new SortListObject(invoiceId,invoiceId));

    }

    public String addInvoice(String userId, Invoice invoice) throws Exception {
        // The generated number is prefixed so the result doubles as the storage key. The id is set
        // on the bean before serializing, so the stored JSON carries it.
        String invoiceId = "invoice_" + pigeon.getIdGenerator().getId("invoice");
        invoice.setId(invoiceId);
        pigeon.getFlexObjectFactory().saveBytes(invoiceId, Util.beanToJson(invoice));
        getSortList(userId).add(new SortListObject(invoiceId,invoiceId));
        return invoiceId;
    }

    public void updateInvoice(String invoiceId, Invoice invoice) throws Exception {
        // Only the stored object is rewritten; list membership and the default pointer stay as
        // they are.
        pigeon.getFlexObjectFactory().saveBytes(invoiceId, Util.beanToJson(invoice));
    }

    public void setDefaultInvoice(String userId, String invoiceId) throws Exception {
        String defaultId = "defaultInvoiceId_" + userId;
        pigeon.getFlexObjectFactory().saveContent(defaultId, invoiceId);

    }

    public Invoice getDefaultInvoice(String userId) throws Exception {
        String defaultId = "defaultInvoiceId_" + userId;
        String invoiceId = pigeon.getFlexObjectFactory().getContent(defaultId);
        // A user with no default saved has blank content here, so null is returned without a
        // lookup.
        if (StringUtils.isBlank(invoiceId)) return null;
        return Util.getObject(invoiceId, Invoice.class, pigeon.getFlexObjectFactory());
    }
}
