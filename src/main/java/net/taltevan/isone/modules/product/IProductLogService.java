/*
 * Declares five logging calls, each taking only a single content string and throwing Exception.
 */
package net.taltevan.isone.modules.product;

public interface IProductLogService {
    public void recordProductLog(String content) throws Exception;

    public void saveProductButtJointErrorLog(String content) throws Exception;

    public void skuInventoryErrorLog(String content) throws Exception;

    public void lockLedgerErrorLog(String content) throws Exception;

    public void releaseLedgerErrorLog(String content) throws Exception;

}
