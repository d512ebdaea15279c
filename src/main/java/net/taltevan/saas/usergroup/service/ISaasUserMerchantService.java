/*
 * Declares the two-way link between users and merchants: adding and removing it, paging a user's
 * merchant ids or a merchant's user ids, and counting a merchant's users.
 */
package net.taltevan.saas.usergroup.service;

import java.util.List;

public interface ISaasUserMerchantService {
    public void addUser2Merchant(String userId, String merchantId) throws Exception;

    public void removeUserFromMerchant(String userId, String merchantId) throws Exception;

    public List<String> getMerchantIdsOfUser(String userId, int from, int number) throws Exception;

    public long getUsersOfMerchantCount(String merchantId) throws Exception;

    public List<String> getUsersOfMerchant(String merchantId, int from, int count) throws Exception;
}
