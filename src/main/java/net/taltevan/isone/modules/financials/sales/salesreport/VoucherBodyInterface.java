/*
 * Contract to build a voucher body and its list of entries.
 */
package net.taltevan.isone.modules.financials.sales.salesreport;

public interface VoucherBodyInterface {
    /**
     * 构造凭证体
     */
    public void createVoucherBody();

    public void createVoucherBodyEntryList();
}
