/*
 * Declares links between admins and merchants in both directions and from customers to merchants.
 * Its getters return either the sorted list or its entries turned into JSON objects. The add
 * methods declare no checked exceptions, while deletes and reads do.
 */
package net.taltevan.isone.modules.merchant;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IMerchantAccountService {
    public void addAdmin2Merchant(String adminId, String merchantId);

    public void deleteAdmin2Merchant(String adminId, String merchantId) throws Exception;

    public ISortList getAdmin2MerchantList(String adminId) throws Exception;

    public List<JSONObject> getAdmin2MerchantsList(String adminId) throws Exception;

    public void addMerchant2Admin(String merchantId, String adminId);

    public ISortList getMerchant2AdminList(String merchantId) throws Exception;

    public List<JSONObject> getMerchant2AdminsList(String merchantId) throws Exception;

    public List<JSONObject> getEnableMerchant2AdminsList(String merchantId) throws Exception;

    public void deleteMerchant2Admin(String merchantId, String adminId) throws Exception;

    public void addCustomer2Merchant(String customerId, String merchantId);

    /**
     * Pages the customer list by start and size and returns a raw List.
     */
    public List getCustomer2MerchantListData(String merchantId, int start, int size) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> sortList, boolean withDetail) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean withDetail) throws Exception;

}
