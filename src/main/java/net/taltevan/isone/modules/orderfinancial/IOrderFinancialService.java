/*
 * Persistence contract for order financial records. It derives a record id from an order id and a
 * product id. Records can be saved, removed, built from an order JSON, and fetched singly or by id
 * list. Sorted lists of records are exposed overall and per key, each with its own clear method.
 */
package net.taltevan.isone.modules.orderfinancial;

import java.util.List;

import net.taltevan.isone.modules.orderfinancial.bean.FinancialRecord;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IOrderFinancialService {

    public String getOrderFinancialId(String orderId, String productId);

    public void saveOrderFinancial(FinancialRecord orderFinancial) throws Exception;

    public void removeOrderFinancial(FinancialRecord orderFinancial) throws Exception;

    public void saveOrderFinancialFromOrder(JSONObject orderJSON) throws Exception;

    public FinancialRecord getOrderFinancial(String orderFinancialId) throws Exception;

    public List<FinancialRecord> getOrderFinancials(List<String> ids) throws Exception;

    public ISortList getAllFinancialSortList() throws Exception;

    public boolean clearAllFinancialSortList() throws Exception;

    public ISortList getFinancialSortList(String key) throws Exception;

    public boolean clearFinancialSortList(String key) throws Exception;
}
