/*
 * Per-merchant blacklists of stored cards, built on AbstractBlacklist, which supplies the engine
 * field and the content-key prefix. Each blacklist record is listed under its own merchant and
 * under one other list: the owning card's merchant when the record belongs to "head_merchant", and
 * otherwise "head_merchant". Removing a record deletes both list entries and then clears its
 * content.
 */
package net.taltevan.isone.modules.storedcard.service.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.blacklist.bean.Blacklist;
import net.taltevan.isone.modules.blacklist.service.impl.AbstractBlacklist;
import net.taltevan.isone.modules.storedcard.bean.StoredCard;
import net.taltevan.isone.modules.storedcard.bean.StoredCardState;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;

public class StoredCardBlacklistImpl extends AbstractBlacklist {

	public StoredCardBlacklistImpl () {
		// The prefix "sCardBlack_" is set in the constructor, so it is in place before any
		// inherited method uses it.
		setPrefix();
	}

	@Override
	public ISortList getBlacklists(String merchantId) throws Exception {
		String listName = "sCardBlacklists_" + merchantId;
		return pigeon.getListFactory().getList(listName, true);
    }

	@Override
	public void removeObjFromBlacklist(String id) throws Exception {
		Blacklist blacklist = getBlacklistObjById(id);
		if (blacklist == null) {
			return;
		}

		SortListObject sobj = new SortListObject();
		sobj.setObjid(blacklist.getId());
		// The key must equal the one used when the record was added: creation time at width 13.
		sobj.setKey(CommonTools.getComparableString(blacklist.getCreateTime(), 13));

		String objType = StoredCardState.TYPE.objType_storedCard.name();
		// The card is found by its number to get the merchant that owns it. That merchant's list
		// is used only when the blacklist belongs to "head_merchant".
		String sCardId = IsoneModulesEngine.storedCardService.getId(objType, blacklist.getCardNumber());
		StoredCard storedCard = IsoneModulesEngine.storedCardService.getStoredCard(sCardId);
		String belongToMerId = storedCard.getMerchantId();
		//用户所属商家的黑名单
		getBlacklists(blacklist.getMerchantId()).delete(sobj);

		if(StringUtils.equals(blacklist.getMerchantId(),"head_merchant")){
			getBlacklists(belongToMerId).delete(sobj);
		}else{
                        //head_merchant黑名单
                        getBlacklists("head_merchant").delete(sobj);
                }

		// Content is cleared only after both list entries are deleted.
		pigeon.getFlexObjectFactory().saveContent(blacklist.getId(), null);
	}

        public void setPigeon(IPigeonEngine pigeon) {
                this.pigeon = pigeon;
        }

        public void setPrefix() {
                prefix = "sCardBlack_";
        }
}
