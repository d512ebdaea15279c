/*
 * Links users and merchants through two sorted id lists, one per merchant holding its users and
 * one per user holding its merchants, both reached through the Pigeon engine set by setPigeon.
 * Adding and removing write both lists, and the readers page or count one side.
 */
package net.taltevan.saas.usergroup.service.impl;

import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.saas.usergroup.service.ISaasUserMerchantService;

public class NormalSaasMerchantService implements ISaasUserMerchantService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    ISortList getMerchantUserList(String merchantId) throws Exception {
        return pigeon.getListFactory()
                .getList("merchantUsers_" + merchantId, true);
    }

    ISortList getUserMerchantList(String userId) throws Exception {
        return pigeon.getListFactory()
                .getList("userMerchants_" + userId, true);
    }

    @Override
    public void addUser2Merchant(String userId, String merchantId) throws Exception {
        // The merchant side is written first, then the user side; if the second write throws, the
        // first is not undone.
        getMerchantUserList(merchantId).add(new SortListObject(userId,userId));
        getUserMerchantList(userId).add(new SortListObject(merchantId, merchantId));
    }

    @Override
    public void removeUserFromMerchant(String userId, String merchantId) throws Exception {
        getMerchantUserList(merchantId).delete(new SortListObject(userId, userId));
        getUserMerchantList(userId).delete(new SortListObject(merchantId, merchantId));
    }

    @Override
    public List<String> getMerchantIdsOfUser(String userId,int from,int number) throws Exception {
        // from and number go unchanged to the list's range read, and only the entry ids are
        // returned.
        return Util.getIds(getUserMerchantList(userId).getRange(from, number));
    }

    @Override
    public long getUsersOfMerchantCount(String merchantId) throws Exception {
        // Counts only the merchant side; the interface offers no count of a user's merchants.
        return getMerchantUserList(merchantId).getSize();
    }

    @Override
    public List<String> getUsersOfMerchant(String merchantId, int from, int count) throws Exception {
        return Util.getIds(getMerchantUserList(merchantId).getRange(from, count));
    }
}
