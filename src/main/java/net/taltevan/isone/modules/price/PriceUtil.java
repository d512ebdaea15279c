/*
 * Builds and queries the price records of products, where a record holds, under "values", a map
 * from sku id to slot keys of the form entityTypeId_entityId, each holding a list of price values
 * with an amount in hundredths, a currency, a direction and an optional validity period.
 * generatePrice and generatePriceForUpdate turn form input into skus through pskuService and into
 * price values through setPriceValue. The getPriceValue overloads filter a slot by currency,
 * scope, direction, special flag and time, then pick one value. The remaining methods compare,
 * merge, remove and format values, check prices against a security sell price, and convert between
 * decimal amounts and long hundredths with BigDecimal.
 */
package net.taltevan.isone.modules.price;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless static helpers. The only shared state is the constant divisor below; every other
 * lookup goes through the IsoneModulesEngine and IsoneBaseEngine services.
 */
public class PriceUtil {
	/**
	 * Scale-2 constant used to move between decimal amounts and long hundredths, for example 19.99
	 * × 100.00 = 1999.0000 before it is rounded to a long.
	 */
	private static BigDecimal base100 = new BigDecimal("100.00");


    /**
     * Fills jPrice from the head-sku form values (basePriceValue) and from the per-sku rows
     * (otherPriceValue), creating or updating skus as it goes. Every price value is appended
     * through setPriceValue, so a jPrice that already holds values keeps them and gains new ones.
     * Any exception is printed and swallowed, so a null result means either a null jPrice or a
     * failure part way through, after some sku writes may already have happened.
     */
    public static JSONObject generatePrice(String productId,String merchantId,JSONObject jPrice,JSONObject basePriceValue,JSONArray otherPriceValue) throws Exception {
        try {
            if (jPrice == null) {
                return null;
            }

            // Without basePriceValue the head sku is neither created nor touched, and only the
            // rows in otherPriceValue are processed.
            if (basePriceValue != null) {
                //检查moneyTypeId是否存在，如果不存在，用头商家的默认币种
                String moneyTypeId = basePriceValue.optString("moneyTypeId");
                if (StringUtils.isBlank(moneyTypeId)) {
                    // Only the head merchant's default currency is consulted here;
                    // getDefaultMoneyTypeId can return null, in which case null is stored as
                    // moneyTypeId on every value built below.
                    moneyTypeId = PriceUtil.getDefaultMoneyTypeId("head_merchant");
                }
                //获取会员价，并转换成分为单位
                Double doubleMemberPrice = basePriceValue.optDouble("MemberPrice");
                // Converts the decimal member price to hundredths, so 12.5 becomes 1250 and 19.99
                // becomes 1999 after half-even rounding of the exact binary value.
                long longMemberPrice = PriceUtil.multiply100(doubleMemberPrice);
                //判断是否要继承默认价格
                boolean isInheritPrice = basePriceValue.optBoolean("isInheritPrice");
                // The inherit flag is stored on the record itself, not on any sku or price value.
                jPrice.put("isInheritPrice",isInheritPrice);

                //更新头sku的skuId字段
                String realSkuId = basePriceValue.optString("skuId");
                String barcode = basePriceValue.optString("barcode");
                List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                JSONObject headSku = SkuUtil.getHeadSku(skus);
                String skuId = "";
                // SkuUtil.getHeadSku picks the head sku out of the product's stored skus; when
                // none is found, a new one flagged isHead is created with default display and
                // inventory settings, and the id returned by addSku is used for every value that
                // follows.
                if (headSku == null) {
                    headSku = new JSONObject();
                    headSku.put("isHead",true);
                    headSku.put("inheritDefault","1");
                    headSku.put("isShow","1");
                    headSku.put("inventoryMode","default");
                    if (StringUtils.isNotBlank(realSkuId)) {
                        headSku.put("skuId",realSkuId);
                    }
                    if (StringUtils.isNotBlank(barcode)) {
                        headSku.put("barcode",barcode);
                    }
                    skuId = IsoneModulesEngine.pskuService.addSku(productId,headSku);
                }else{
                    // An existing head sku keeps its stored id, and only skuId and barcode are
                    // overwritten, and only when the form supplies them.
                    skuId = headSku.optString("id");
                    if (StringUtils.isNotBlank(realSkuId)) {
                        String oldRealSkuId = headSku.optString("skuId");
                        // When the form supplies a skuId different from the stored one,
                        // resetRealSkuId2ProductId is called with the old id before the head sku
                        // takes the new one. An empty stored skuId also differs from any non-blank
                        // new one, so the reset call happens then too.
                        if (!oldRealSkuId.equals(realSkuId)) {
                            IsoneModulesEngine.pskuService.resetRealSkuId2ProductId(merchantId,productId,oldRealSkuId);
                        }

                        headSku.put("skuId",realSkuId);
                    }
                    if (StringUtils.isNotBlank(barcode)) {
                        headSku.put("barcode",barcode);
                    }
                    IsoneModulesEngine.pskuService.updateSku(productId,skuId,headSku);
                }

                //更新头sku最小起购量
                int onceMustBuyCount = basePriceValue.optInt("OnceMustBuyCount");
                // The three counts are written on every call; with org.json optInt a missing field
                // yields 0, so an absent count is stored as 0 rather than left unchanged.
                IsoneModulesEngine.pskuService.setOnceMustBuyCount(productId,skuId,onceMustBuyCount);

                //更新头sku可售库存
                int sellableCount = basePriceValue.optInt("SellableCount");
                IsoneModulesEngine.pskuService.setSellableCount(productId,skuId,sellableCount);

                //更新头sku安全可售库存
                int securitySellableCount = basePriceValue.optInt("SecuritySellableCount");
                IsoneModulesEngine.pskuService.setSecuritySellableCount(productId, skuId, securitySellableCount);


                // Each configured other entity (the "values" array of getOtherEntities) is looked
                // up by its id as a key of basePriceValue; entities the form leaves blank get no
                // price value.
                JSONObject jOtherEntities = IsoneModulesEngine.priceService.getOtherEntities();
                JSONArray jOthers = null;
                if(jOtherEntities != null){
                    jOthers = jOtherEntities.optJSONArray("values");

                    //设置其他价格实体的价格值
                    if (jOthers != null) {
                        for(int i=0;i<jOthers.length();i++){
                            JSONObject otherEntity = jOthers.optJSONObject(i);
                            String entityId = otherEntity.optString("id");
                            String sPrice = basePriceValue.optString(entityId);
                            if(StringUtils.isBlank(sPrice)){
                                continue;
                            }
                            // Double.parseDouble throws on a non-numeric string, which the outer
                            // catch turns into a null result.
                            Double doublePrice = Double.parseDouble(sPrice);
                            long longPrice = PriceUtil.multiply100(doublePrice);

                            JSONObject priceValue = new JSONObject();
                            priceValue.put("skuId",skuId);
                            priceValue.put("entityTypeId","entitytype_other");
                            priceValue.put("entityId",entityId);
                            priceValue.put("unitPrice",longPrice);
                            priceValue.put("moneyTypeId",moneyTypeId);
                            // Other-entity values are written with payable "N", unlike the member
                            // group values below, which use "Y".
                            priceValue.put("payable","N");
                            priceValue.put("isSpecialPrice","N");
                            priceValue.put("direction","0");
                            PriceUtil.setPriceValue(jPrice,priceValue,skuId,"entitytype_other",entityId);
                        }
                    }
                }

                //设置普通会员的价格值
                JSONObject priceValue = new JSONObject();
                // The c_101 group value is written on every call, even when the form holds no
                // member price.
                priceValue.put("skuId",skuId);
                priceValue.put("entityTypeId","entitytype_usergroup");
                priceValue.put("entityId","c_101");
                priceValue.put("unitPrice",longMemberPrice);
                priceValue.put("moneyTypeId",moneyTypeId);
                priceValue.put("payable","Y");
                priceValue.put("isSpecialPrice","N");
                priceValue.put("direction","0");
                PriceUtil.setPriceValue(jPrice,priceValue,skuId,"entitytype_usergroup","c_101");

                //设置所有会员组的价格值
                List<JSONObject> memberGroups = IsoneModulesEngine.memberService.getAllMemberGroups("c_101", "c_110", merchantId);
                // Group ids are read with getString, so a group row without an id throws and ends
                // the whole call with null through the catch below.
                for(int i=0;i<memberGroups.size();i++){
                    JSONObject entityObj = memberGroups.get(i);
                    if(entityObj == null){
                        continue;
                    }
                    String entityId = entityObj.getString("id");
                    // A group id is used as the key of basePriceValue; groups the form leaves
                    // blank are skipped.
                    String sPrice = basePriceValue.optString(entityId);
                    if(StringUtils.isBlank(sPrice)){
                        continue;
                    }
                    Double doublePrice = Double.parseDouble(sPrice);
                    long longPrice = PriceUtil.multiply100(doublePrice);

                    priceValue = new JSONObject();
                    priceValue.put("skuId",skuId);
                    priceValue.put("entityTypeId","entitytype_usergroup");
                    priceValue.put("entityId",entityId);
                    priceValue.put("unitPrice",longPrice);
                    priceValue.put("moneyTypeId",moneyTypeId);
                    priceValue.put("payable","Y");
                    priceValue.put("isSpecialPrice","N");
                    priceValue.put("direction","0");
                    PriceUtil.setPriceValue(jPrice,priceValue,skuId,"entitytype_usergroup",entityId);
                }
            }

            // Each row of otherPriceValue describes one non-head sku: a "sku" object with "attrs",
            // an optional moneyTypeId, a SellableCount and a "prices" map from entity id to
            // decimal string.
            if (otherPriceValue != null) {

                // Fetched once and reused for every row and every price key to decide which keys
                // are other entities.
                JSONObject jOtherEntities = IsoneModulesEngine.priceService.getOtherEntities();
                for(int i=0;i<otherPriceValue.length();i++){
                    JSONObject tempPriceValue = (JSONObject)otherPriceValue.get(i);
                    //检查moneyTypeId是否存在，如果不存在，用头商家的默认币种
                    String moneyTypeId = tempPriceValue.optString("moneyTypeId");
                    if (StringUtils.isBlank(moneyTypeId)) {
                        moneyTypeId = PriceUtil.getDefaultMoneyTypeId("head_merchant");
                    }

                    //更新sku
                    JSONObject jSku = tempPriceValue.optJSONObject("sku");
                    // The sku list is reloaded for each row, so a sku added by an earlier row is
                    // visible when a later row is matched by attrs.
                    JSONObject attrs = jSku.optJSONObject("attrs");
                    List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                    // SkuUtil.getSku matches a stored sku by its attrs; no match means the row
                    // becomes a new sku with the same defaults as a new head sku.
                    JSONObject sku = SkuUtil.getSku(skus,attrs);
                    String skuId = "";
                    if (sku == null) {
                        jSku.put("inheritDefault","1");
                        jSku.put("isShow","1");
                        jSku.put("inventoryMode","default");
                        skuId = IsoneModulesEngine.pskuService.addSku(productId,jSku);
                    }else{
                        // The matched stored id is written into the row's sku object so that
                        // updateSku saves it under the existing id.
                        skuId = sku.optString("id");
                        jSku.put("id",skuId);
                        String oldRealSkuId = sku.optString("skuId");
                        String realSkuId = jSku.optString("skuId");
                        if (StringUtils.isNotBlank(realSkuId)) {
                            if (!oldRealSkuId.equals(realSkuId)) {
                                IsoneModulesEngine.pskuService.resetRealSkuId2ProductId(merchantId,productId,oldRealSkuId);
                            }
                        }
                        IsoneModulesEngine.pskuService.updateSku(productId,skuId,jSku);
                    }

                    //更新可售库存
                    int sellableCount = tempPriceValue.optInt("SellableCount");
                    // Only the sellable count is set for these rows; they have no minimum purchase
                    // count or security count.
                    IsoneModulesEngine.pskuService.setSellableCount(productId,skuId,sellableCount);

                    //更新价格
                    JSONObject groupPrices = tempPriceValue.optJSONObject("prices");
                    if (groupPrices != null) {
                        // Values in the prices map are cast to String, so every price in this map
                        // must arrive as a string.
                        Map pricesMap = groupPrices.getObjectMap();
                        Iterator it = pricesMap.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry entry = (Map.Entry) it.next();

                            String key = (String) entry.getKey();
                            String value = (String) entry.getValue();
                            if(StringUtils.isBlank(value)){
                                continue;
                            }
                            Double doublePrice = Double.parseDouble(value);
                            long longPrice = PriceUtil.multiply100(doublePrice);

                            JSONArray jOthers = null;
                            boolean otherFlag = Boolean.FALSE;
                            // A price key equal to an other-entity id becomes an entitytype_other
                            // value with payable "N"; the search stops at the first matching
                            // entity. Example: key entity_marketPrice with value "88" yields
                            // unitPrice 8800 under slot entitytype_other_entity_marketPrice.
                            if(jOtherEntities != null){
                                jOthers = jOtherEntities.optJSONArray("values");
                                if(jOthers != null) {
                                    for(int j=0;j<jOthers.length();j++){
                                        JSONObject otherEntity = jOthers.optJSONObject(j);
                                        String entityId = otherEntity.optString("id");
                                        if(StringUtils.equals(key,entityId)){
                                            String sPrice = groupPrices.optString(entityId);
                                            if(StringUtils.isBlank(sPrice)){
                                                continue;
                                            }

                                            JSONObject priceValue = new JSONObject();
                                            priceValue.put("skuId",skuId);
                                            priceValue.put("entityTypeId","entitytype_other");
                                            priceValue.put("entityId",entityId);
                                            priceValue.put("unitPrice",longPrice);
                                            priceValue.put("moneyTypeId",moneyTypeId);
                                            priceValue.put("payable","N");
                                            priceValue.put("isSpecialPrice","N");
                                            priceValue.put("direction","0");
                                            PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_other", entityId);
                                            otherFlag = Boolean.TRUE;
                                            break;
                                        }
                                    }
                                }
                            }
                            // A key already written as an other-entity value skips the user group
                            // branch, so each key yields one value.
                            if(otherFlag == Boolean.TRUE){
                                continue;
                            }

                            // Any key that is not an other-entity id is treated as a user group
                            // id, without checking that such a group exists.
                            JSONObject priceValue = new JSONObject();
                            priceValue.put("skuId",skuId);
                            priceValue.put("entityTypeId","entitytype_usergroup");
                            priceValue.put("entityId",key);
                            priceValue.put("unitPrice",longPrice);
                            priceValue.put("moneyTypeId",moneyTypeId);
                            priceValue.put("payable","Y");
                            priceValue.put("isSpecialPrice","N");
                            priceValue.put("direction","0");
                            PriceUtil.setPriceValue(jPrice,priceValue,skuId,"entitytype_usergroup",key);
                        }
                    }
                }
            }
            
            return jPrice;
        }catch(Exception e){
        	e.printStackTrace();
        	return null;
        }
    }

	/**
	 * Same input shape as generatePrice, but it clears the head sku's existing price entry,
	 * removes stored non-head skus that no longer appear in otherPriceValue, and lets exceptions
	 * reach the caller instead of returning null.
	 */
	public static JSONObject generatePriceForUpdate(String productId,String merchantId,JSONObject jPrice,JSONObject basePriceValue,JSONArray otherPriceValue) throws Exception {
		if (jPrice == null) {
			return null;
		}

		// This is jPrice's own values object when one exists, so the put below changes jPrice
		// directly; otherwise a detached empty object is used and setPriceValue builds the real
		// one.
		JSONObject values = jPrice.optJSONObject("values");
		if (values == null) {
			values = new JSONObject();
		}

		if (basePriceValue != null) {
			//检查moneyTypeId是否存在，如果不存在，用头商家的默认币种
			String moneyTypeId = basePriceValue.optString("moneyTypeId");
			if (StringUtils.isBlank(moneyTypeId)) {
				moneyTypeId = PriceUtil.getDefaultMoneyTypeId("head_merchant");
			}
            //获取会员价，并转换成分为单位
            Double doubleMemberPrice = basePriceValue.optDouble("MemberPrice");
            long longMemberPrice = PriceUtil.multiply100(doubleMemberPrice);
            boolean isInheritPrice = basePriceValue.optBoolean("isInheritPrice");
            //判断是否要继承默认价格
            jPrice.put("isInheritPrice", isInheritPrice);
            //更新头sku的skuId字段
            String realSkuId = basePriceValue.optString("skuId");
            String barcode = basePriceValue.optString("barcode");
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            String skuId = "";
            // A new head sku is created here without the inventoryMode field that generatePrice
            // sets.
            if (headSku == null) {
                headSku = new JSONObject();
                headSku.put("isHead", true);
                headSku.put("inheritDefault", "1");
                headSku.put("isShow", "1");
                if (StringUtils.isNotBlank(realSkuId)) {
                    headSku.put("skuId", realSkuId);
                }
                if (StringUtils.isNotBlank(barcode)) {
                    headSku.put("barcode", barcode);
                }
                skuId = IsoneModulesEngine.pskuService.addSku(productId, headSku);
            } else {
                skuId = headSku.optString("id");
                if (StringUtils.isNotBlank(realSkuId)) {
                    String oldRealSkuId = headSku.optString("skuId");
                    if (!oldRealSkuId.equals(realSkuId)) {
                        IsoneModulesEngine.pskuService.resetRealSkuId2ProductId(merchantId, productId, oldRealSkuId);
                    }

                    headSku.put("skuId", realSkuId);
                }
                if (StringUtils.isNotBlank(barcode)) {
                    headSku.put("barcode", barcode);
                }
                IsoneModulesEngine.pskuService.updateSku(productId, skuId, headSku);
            }

            //更新头sku最小起购量
            int onceMustBuyCount = basePriceValue.optInt("OnceMustBuyCount");
            IsoneModulesEngine.pskuService.setOnceMustBuyCount(productId, skuId, onceMustBuyCount);

			//更新头sku可售库存
			int sellableCount = basePriceValue.optInt("SellableCount");
			IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, sellableCount);

            //更新头sku安全可售库存
            int securitySellableCount = basePriceValue.optInt("SecuritySellableCount");
            IsoneModulesEngine.pskuService.setSecuritySellableCount(productId, skuId, securitySellableCount);

            JSONObject prices = new JSONObject();
            // Replaces the head sku's entry with an empty object, so when jPrice already has
            // values the price values set below replace the old head sku values instead of adding
            // to them.
            values.put(skuId, prices);

            // The other-entity ids decide which basePriceValue keys become entitytype_other
            // values, exactly as in generatePrice.
            JSONObject jOtherEntities = IsoneModulesEngine.priceService.getOtherEntities();
            JSONArray jOthers = null;
            if (jOtherEntities != null) {
                jOthers = jOtherEntities.optJSONArray("values");

                //设置其他价格实体的价格值
                if (jOthers != null) {
                    for (int i = 0; i < jOthers.length(); i++) {
                        JSONObject otherEntity = jOthers.optJSONObject(i);
                        String entityId = otherEntity.optString("id");
                        String sPrice = basePriceValue.optString(entityId);
                        if (StringUtils.isBlank(sPrice)) {
                            continue;
                        }
                        Double doublePrice = Double.parseDouble(sPrice);
                        long longPrice = PriceUtil.multiply100(doublePrice);

                        JSONObject priceValue = new JSONObject();
                        priceValue.put("skuId", skuId);
                        priceValue.put("entityTypeId", "entitytype_other");
                        priceValue.put("entityId", entityId);
                        priceValue.put("unitPrice", longPrice);
                        priceValue.put("moneyTypeId", moneyTypeId);
                        priceValue.put("payable", "N");
                        priceValue.put("isSpecialPrice", "N");
                        priceValue.put("direction", "0");

                        PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_other", entityId);

                    }
                }
            }
			//设置普通会员的价格值
			JSONObject priceValue = new JSONObject();
			// The c_101 value is rebuilt on every update from MemberPrice, even when that field is
			// absent.
			priceValue.put("skuId", skuId);
			priceValue.put("entityTypeId", "entitytype_usergroup");
			priceValue.put("entityId", "c_101");
			priceValue.put("unitPrice", longMemberPrice);
			priceValue.put("moneyTypeId", moneyTypeId);
			priceValue.put("payable", "Y");
			priceValue.put("isSpecialPrice", "N");
			priceValue.put("direction", "0");
			PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_usergroup", "c_101");
			//设置所有会员组的价格值
			List<JSONObject> memberGroups = IsoneModulesEngine.memberService.getAllMemberGroups("c_101", "c_110", merchantId);
			// Only groups with a non-blank price in basePriceValue get a value; groups left blank
			// have no value after this call, because the head sku entry was emptied above.
			for (int i = 0; i < memberGroups.size(); i++) {
				JSONObject entityObj = memberGroups.get(i);
				if (entityObj == null) {
					continue;
				}
				String entityId = entityObj.getString("id");
                String sPrice = basePriceValue.optString(entityId);
				if (StringUtils.isBlank(sPrice)) {
					continue;
				}
				Double doublePrice = Double.parseDouble(sPrice);
				long longPrice = PriceUtil.multiply100(doublePrice);

				priceValue = new JSONObject();
				priceValue.put("skuId", skuId);
				priceValue.put("entityTypeId", "entitytype_usergroup");
				priceValue.put("entityId", entityId);
				priceValue.put("unitPrice", longPrice);
				priceValue.put("moneyTypeId", moneyTypeId);
				priceValue.put("payable", "Y");
				priceValue.put("isSpecialPrice", "N");
				priceValue.put("direction", "0");
				PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_usergroup", entityId);
			}
		}

		// Two passes run over the rows: the first collects the attrs of every incoming sku, and
		// the second updates or creates skus and writes their prices.
		if (otherPriceValue != null) {

			// Holds attrs objects, not sku objects, and is passed to SkuUtil.getSku as the list to
			// match against.
			List<JSONObject> otherPriceValueSkus = new Vector<JSONObject>();

			for(int i=0;i<otherPriceValue.length();i++) {
				JSONObject tempPriceValue = (JSONObject) otherPriceValue.get(i);
				JSONObject jSku = tempPriceValue.optJSONObject("sku");
				JSONObject attrs = jSku.optJSONObject("attrs");
				otherPriceValueSkus.add(attrs);

			}
			//剔除已不存在skus
			List<JSONObject> resultSkus = new Vector<JSONObject>();
			// The head sku is always kept; any other stored sku whose attrs match none of the
			// incoming rows is removed through removeSku, while its entry under jPrice values is
			// left in place.
			List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
			for (JSONObject sku:skus) {
				JSONObject attrs = sku.optJSONObject("attrs");
				boolean isHead = sku.optBoolean("isHead");
				if (isHead) {
					resultSkus.add(sku);
					continue;
				}
				// Looks a stored sku's attrs up in the incoming attrs list; a match keeps the sku
				// for the second pass.
				JSONObject oldSku = SkuUtil.getSku(otherPriceValueSkus,attrs);
				if (oldSku == null) {
					IsoneModulesEngine.pskuService.removeSku(productId,sku.optString("id"));
				}else {
					resultSkus.add(sku);
				}
			}



			for (int i = 0; i < otherPriceValue.length(); i++) {
				JSONObject tempPriceValue = (JSONObject) otherPriceValue.get(i);
				//检查moneyTypeId是否存在，如果不存在，用头商家的默认币种
				String moneyTypeId = tempPriceValue.optString("moneyTypeId");
				if (StringUtils.isBlank(moneyTypeId)) {
					moneyTypeId = PriceUtil.getDefaultMoneyTypeId("head_merchant");
				}
				//更新sku
				JSONObject jSku = tempPriceValue.optJSONObject("sku");
				JSONObject attrs = jSku.optJSONObject("attrs");
				// Rows are matched only against the skus kept above, so a removed sku is never
				// reused.
				JSONObject sku = SkuUtil.getSku(resultSkus, attrs);
				String skuId = "";
				// A row with no kept match becomes a new sku, again without the inventoryMode
				// default used by generatePrice.
				if (sku == null) {
					jSku.put("inheritDefault", "1");
					jSku.put("isShow", "1");
					skuId = IsoneModulesEngine.pskuService.addSku(productId, jSku);
				} else {
					skuId = sku.optString("id");
					jSku.put("id", skuId);
					String oldRealSkuId = sku.optString("skuId");
					String realSkuId = jSku.optString("skuId");
					if (StringUtils.isNotBlank(realSkuId)) {
						if (!oldRealSkuId.equals(realSkuId)) {
							IsoneModulesEngine.pskuService.resetRealSkuId2ProductId(merchantId, productId, oldRealSkuId);
						}
					}
					IsoneModulesEngine.pskuService.updateSku(productId, skuId, jSku);
				}
                //更新可售库存
                int sellableCount = tempPriceValue.optInt("SellableCount");
                // The sellable count is rewritten for every row, with 0 when the field is missing.
                IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, sellableCount);

                //更新价格
                JSONObject groupPrices = tempPriceValue.optJSONObject("prices");
                if (groupPrices != null) {
                    // As in generatePrice, every map value must be a String for the cast below.
                    Map pricesMap = groupPrices.getObjectMap();
                    Iterator it = pricesMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        if (StringUtils.isBlank(value)) {
                            continue;
                        }
                        Double doublePrice = Double.parseDouble(value);
                        long longPrice = PriceUtil.multiply100(doublePrice);

                        // Only the key entity_marketPrice becomes an entitytype_other value here;
                        // every other key, including other configured entities, is written as a
                        // user group value.
                        if (key.equals("entity_marketPrice")) {
                            JSONObject priceValue = new JSONObject();
                            priceValue.put("skuId", skuId);
                            priceValue.put("entityTypeId", "entitytype_other");
                            priceValue.put("entityId", key);
                            priceValue.put("unitPrice", longPrice);
                            priceValue.put("moneyTypeId", moneyTypeId);
                            priceValue.put("payable", "N");
                            priceValue.put("isSpecialPrice", "N");
                            priceValue.put("direction", "0");
                            PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_other", key);
                            continue;
                        }

                        JSONObject priceValue = new JSONObject();
                        priceValue.put("skuId", skuId);
                        priceValue.put("entityTypeId", "entitytype_usergroup");
                        priceValue.put("entityId", key);
                        priceValue.put("unitPrice", longPrice);
                        priceValue.put("moneyTypeId", moneyTypeId);
                        priceValue.put("payable", "Y");
                        priceValue.put("isSpecialPrice", "N");
                        priceValue.put("direction", "0");
                        PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_usergroup", key);
                    }
                }
			}
		}
		
		return jPrice;
	}	
	
	/**
	 * Builds the slot key inside a sku's price map, for example entitytype_usergroup and c_101
	 * give entitytype_usergroup_c_101.
	 */
	public static String getPriceValueKey(String entityTypeId,String entityId) throws Exception{
		return entityTypeId+"_"+entityId;
	}

	/**
	 * Exact division by 100.00 followed by two-place formatting, so 1999 becomes "19.99", 5
	 * becomes "0.05" and -150 becomes "-1.50".
	 */
	public static String divide100(long price) throws Exception {
		BigDecimal bd = new BigDecimal(price);
		BigDecimal result = bd.divide(base100);
		return result.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString();
	}

	/**
	 * Divides with half-even rounding at the given scale, so divide(1, 3, 2) gives "0.33" and
	 * divide(5, 2, 0) gives "2"; a zero ma2 makes BigDecimal throw ArithmeticException.
	 */
	public static String divide(long ma1, long ma2, int scale) throws Exception {
		BigDecimal bd = new BigDecimal(ma1);
		BigDecimal result = bd.divide(new BigDecimal(ma2), scale, BigDecimal.ROUND_HALF_EVEN);

		return result.setScale(scale, BigDecimal.ROUND_HALF_EVEN).toString();
	}

	/**
	 * Half-even to two places, so 12345 becomes 123.45 and 0.125 becomes 0.12.
	 */
	public static BigDecimal divide100(BigDecimal price) throws Exception {
		return price.divide(base100, 2, BigDecimal.ROUND_HALF_EVEN);
	}

	/**
	 * Keeps the full scale of the product, so 1.5 gives 150.000 rather than a whole number.
	 */
	public static BigDecimal multiply100(BigDecimal price) throws Exception {
		return price.multiply(base100);
	}

	/**
	 * The double is expanded exactly before scaling, then rounded half-even to a whole number:
	 * 19.99 is stored as 19.98999…, times 100 gives 1998.99…, which rounds to 1999.
	 */
	public static long multiply100(double price) throws Exception {
		BigDecimal bd = new BigDecimal(price);
		BigDecimal result = bd.multiply(base100);
		return result.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue();
	}
	
	/**
	 * A null price value formats as "0.00"; otherwise its unitPrice in hundredths is formatted
	 * with two decimals.
	 */
	public static String getMoneyValue(JSONObject priceValue) throws Exception {
		String value = "0.00";
		if(priceValue != null){
			value = PriceUtil.divide100(priceValue.optLong("unitPrice"));
		}
		return value;
	}

    /**
     * Always keeps the two decimal places, so 1200 gives "12.00".
     */
    public static String getMoneyValue(long price) throws Exception {
		return getMoneyValue(price,true);
	}

	/**
	 * 将long类型的值转换成金额值，最多保留两位小数
	 * @param price 分为单位的长整数
	 * @param keep00 是否保留.00结尾
	 * @return 金额值，保留两位小数
	 * @throws Exception
	 */
    public static String getMoneyValue(long price,boolean keep00) throws Exception {
		// 1200 gives "12.00", and without keep00 the replace turns it into "12"; "12.05" has no
		// ".00" and is returned unchanged.
		String value = PriceUtil.divide100(price);
        if(!keep00){
            value = value.replace(".00","");
        }
		return value;
	}

	/**
	 * Returns the literal "none" when the currency map or id is missing or the id is not in the
	 * map; name_or_code names the field read from the matched currency, for example "code".
	 */
	public static String getMoneyTypeName(JSONObject moneyTypes,String moneyTypeId,String name_or_code) throws Exception {
		if(moneyTypes == null){
			return "none";
		}
		if(StringUtils.isBlank(moneyTypeId)){
			return "none";
		}
		JSONObject mt = moneyTypes.optJSONObject(moneyTypeId);
		if(mt != null){
			return mt.optString(name_or_code);
		}
		return "none";
	}
	
	/**
	 * A value flagged isSpecialPrice "Y" is labelled 特价 whatever its entity; otherwise the name
	 * comes from the entity type and id.
	 */
	public static String getEntityName(JSONObject jOtherEntities,JSONObject priceValue) throws Exception {
		//检查特价属性
		String isSpecialPrice = priceValue.optString("isSpecialPrice");
		if(isSpecialPrice.equals("Y")){
			return "特价";
		}
		
		String entityTypeId = priceValue.optString("entityTypeId");
		String entityId = priceValue.optString("entityId");
		return getEntityName(jOtherEntities,entityTypeId,entityId);
	}

    /**
     * Builds a display name by entity type; an unrecognised type returns an empty string.
     */
    public static String getEntityName(JSONObject jOtherEntities,String entityTypeId,String entityId) throws Exception {
        String result = "";
        if(entityTypeId.equals("entitytype_user")){
            // For a single user the name comes from UserUtil.getRealName on the member record.
            JSONObject jUser = IsoneModulesEngine.memberService.getUser(entityId);
            result = UserUtil.getRealName(jUser);
        }else if(entityTypeId.equals("entitytype_usergroup")){
            // For a group the column name is used: the name 普通会员 is replaced by memberPriceName
            // from jOtherEntities or 会员价, and any other name gets 价 appended.
            JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(entityId);
            if(jColumn != null) {
                result = jColumn.optString("name");
                if (result.equals("")) {
                    result = "";
                } else if(result.equals("普通会员")){
					String memberPriceName = jOtherEntities.optString("memberPriceName");
					result = StringUtils.isNotBlank(memberPriceName) ? memberPriceName:"会员价";
                }else{
                    result = result+"价";
                }
            }

            // entity_marketPrice is given the fixed 市场价 label even under the usergroup type,
            // whether or not a column was found.
            if(entityId.equals("entity_marketPrice")){
                result = "市场价";
            }
        }else if(entityTypeId.equals("entitytype_other")){
            // Other entities are named from the configured entity list; an unknown id gives an
            // empty string.
            JSONObject jEntity = getOtherEntity(jOtherEntities,entityId);
            if(jEntity != null){
                result = jEntity.optString("name");
                if (result.equals("")) {
                    result = "";
                }
            }
        }
        return result;
    }

	/**
	 * Linear search of the "values" array of the other-entity config for the first entry whose id
	 * equals entityId; null config or no match gives null.
	 */
	public static JSONObject getOtherEntity(JSONObject jOtherEntities,String entityId) throws Exception{
		if(jOtherEntities == null){
			return null;
		}
		JSONArray jOthers = jOtherEntities.optJSONArray("values");
		if(jOthers != null){
			for(int i=0;i<jOthers.length();i++){
				JSONObject jEntity = jOthers.optJSONObject(i);
				String tempEntityId = jEntity.optString("id");
				if(entityId.equals(tempEntityId)){
					return jEntity;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the map of slot key to price value list for one sku, or null when any level is
	 * absent.
	 */
	public static JSONObject getSkuPrice(JSONObject jPrice,String skuId) throws Exception{
		if(jPrice == null){
			return null;
		}
		
		JSONObject values = jPrice.optJSONObject("values");
		if(values == null){
			return null;
		}
		
		JSONObject prices = values.optJSONObject(skuId);
		if(prices == null){
			return null;
		}
		
		return prices;
	}

    /**
     * Shorthand for any currency, direction "0", special "N" and scope "1" once the overloads
     * below fill in their defaults.
     */
    public static JSONObject getPriceValue(JSONObject jPrice,String skuId,String entityTypeId,String entityId) throws Exception {
		return getPriceValue(jPrice,skuId,entityTypeId,entityId,null,null);
	}

	/**
	 * Null currency means no currency filter; null direction becomes "0" in getMatchPriceValues.
	 */
	public static JSONObject getPriceValue(JSONObject jPrice, String skuId, String entityTypeId, String entityId, String moneyTypeId, String direction) throws Exception {
		return getPriceValue(jPrice,skuId,entityTypeId,entityId,moneyTypeId,direction,"N");
	}

	/**
	 * Same defaults as above except that the caller chooses the scope that appScope entries must
	 * match.
	 */
	public static JSONObject getPriceValueByScope(JSONObject jPrice, String skuId, String entityTypeId, String entityId, String moneyTypeId, String direction,String scope) throws Exception {
		return getPriceValue(jPrice,skuId,entityTypeId,entityId,moneyTypeId,direction,"N",scope);
	}

	/**
	 * Fixes the scope to "1"; isMatchScope treats a value with no appScope as matching any scope.
	 */
	public static JSONObject getPriceValue(JSONObject jPrice, String skuId, String entityTypeId, String entityId, String moneyTypeId, String direction, String isSpecialPrice) throws Exception {
		return getPriceValue(jPrice,skuId,entityTypeId,entityId,moneyTypeId,direction,isSpecialPrice,"1");
	}

	/**
	 * Picks the one price value that applies now for a sku and entity. It filters the slot by
	 * currency, scope, direction, special flag and current validity, prefers the first value with
	 * a current dated period, and then lets any later current dated value with a lower unitPrice,
	 * or an equal one carrying erpPromotionId, take its place. Undated values are only returned
	 * when no dated one is current.
	 */
	public static JSONObject getPriceValue(JSONObject jPrice,String skuId,String entityTypeId,String entityId,String moneyTypeId,String direction,String isSpecialPrice,String scope) throws Exception{
		if(jPrice == null){
			return null;
		}
		
		JSONObject values = jPrice.optJSONObject("values");
		if(values == null){
			return null;
		}
		
		JSONObject prices = values.optJSONObject(skuId);
		if(prices == null){
			return null;
		}
		
		String key = getPriceValueKey(entityTypeId,entityId);
		JSONArray priceValues = prices.optJSONArray(key);
		if(priceValues == null){
			return null;
		}
		//处理过滤币种，销售方向，是否为特价，适用范围
		List<JSONObject> result = getMatchPriceValues(priceValues,moneyTypeId,direction,isSpecialPrice,scope);
		// Nothing passes the filters, for example when every dated value has expired, so null is
		// returned rather than an out-of-date value.
		if(result.size() == 0){
			return null;
		}
		//处理有效期
		JSONObject priceValue = getFirstMatchTimePrice(result);
		
		// Example: filtered list [undated 1000, dated 900, dated 800], both dated values current.
		// The first current dated value is 900; the loop keeps it at i=1 (equal price, no
		// promotion id) and switches to 800 at i=2. Index 0 is skipped here because it was already
		// considered by getFirstMatchTimePrice.
		long currentTime = System.currentTimeMillis(); 
		for(int i=1;i<result.size();i++){
			JSONObject jTempPriceValue = result.get(i);
			long beginDateTime = jTempPriceValue.optLong("beginDateTime");
			long endDateTime = jTempPriceValue.optLong("endDateTime");
		
			if(beginDateTime == 0 && endDateTime == 0){
				continue;
			}else{
				// A period starting exactly now is not yet current; the same strict comparison is
				// used in getMatchPriceValues.
				if(beginDateTime >= currentTime){
					continue;
				}
				
				if(endDateTime == 0 || currentTime < endDateTime){
					// Only dated values compete on price; an undated cheaper value never replaces
					// a current dated one.
					if(jTempPriceValue.optLong("unitPrice") < priceValue.optLong("unitPrice")) {
                        priceValue = jTempPriceValue;
                    }else if(jTempPriceValue.optLong("unitPrice") == priceValue.optLong("unitPrice") && StringUtils.isNotBlank(jTempPriceValue.optString("erpPromotionId"))) {

                        //当价格相同且有促销Id时,返回的价格为该价格
                        priceValue = jTempPriceValue;
                    }
					
				}
			}
		}
		
		return priceValue;
	}

	/**
	 * Returns the first value with a begin or end time set whose period contains now; with none,
	 * the first element of the list is returned, so the list must not be empty.
	 */
	private static JSONObject getFirstMatchTimePrice(List<JSONObject> priceValueList) throws Exception{
		long currentTime = System.currentTimeMillis(); 
		for(JSONObject priceValue:priceValueList){
			long beginDateTime = priceValue.optLong("beginDateTime");
			long endDateTime = priceValue.optLong("endDateTime");
			
			//优先返回设置了有效期且当前有效的价格
			if(beginDateTime == 0 && endDateTime == 0){
				continue;
			}else{
				// A value whose begin is 0 but whose end is set counts as started, so only its end
				// time is checked.
				if(beginDateTime >= currentTime){
					continue;
				}
				
				if(endDateTime == 0 || currentTime < endDateTime){
					return priceValue;	
				}
			}
		}

		return priceValueList.get(0);
	}

	/**
	 * Keeps the values whose currency, scope, direction and special flag match and whose period is
	 * current. A blank moneyTypeId skips the currency check, a blank direction means "0" and a
	 * blank isSpecialPrice means "N".
	 */
	public static List<JSONObject> getMatchPriceValues(JSONArray priceValues, String moneyTypeId, String direction, String isSpecialPrice,String scope) throws Exception{
		List<JSONObject> result = new Vector<JSONObject>();
		long currentTime = System.currentTimeMillis(); 
		for(int i=0;i<priceValues.length();i++){
			JSONObject tempPriceValue = priceValues.optJSONObject(i);
			String tempMoneyTypeId = tempPriceValue.optString("moneyTypeId");
            if(!StringUtils.isNotBlank(moneyTypeId) || tempMoneyTypeId.equals(moneyTypeId)) { // 当无币种类型时不过滤币种类型
                if (isMatchScope(tempPriceValue,scope)) {
                    String tempDirection = tempPriceValue.optString("direction");
                    // The defaults are written back into the parameters, so they apply to every
                    // later value in the loop.
                    if (StringUtils.isBlank(direction)) {
                        direction = "0";
                    }
                    String tempIsSpecialPrice = tempPriceValue.optString("isSpecialPrice");
                    if (StringUtils.isBlank(isSpecialPrice)) {
                        isSpecialPrice = "N";
                    }
                    if (tempDirection.equals(direction) && tempIsSpecialPrice.equals(isSpecialPrice)) {
                        long beginDateTime = tempPriceValue.optLong("beginDateTime");
                        long endDateTime = tempPriceValue.optLong("endDateTime");

                        // Both times 0 means no period, and such a value always passes the time
                        // check.
                        if (beginDateTime == 0 && endDateTime == 0) {
                            result.add(tempPriceValue);
                        } else {
                            // Example with now = 5000: begin 1000 and end 0 pass, begin 1000 and
                            // end 4000 fail, and begin 6000 fails whatever the end.
                            if (beginDateTime < currentTime && (endDateTime == 0 || currentTime < endDateTime)) {
                                result.add(tempPriceValue);
                            }
                        }
                    }
                }
            }
		}
		return result;
	}

	/**
	 * A value with no or empty appScope matches every scope; otherwise one entry's "value" must
	 * equal scope exactly.
	 */
	public static boolean isMatchScope(JSONObject priceValue,String scope) throws Exception {
		JSONArray jAppScopes = priceValue.optJSONArray("appScope");
		if(jAppScopes == null || jAppScopes.length() == 0){
			return true;
		}
		for(int i=0;i<jAppScopes.length();i++){
			JSONObject jAS = jAppScopes.optJSONObject(i);
			if(jAS.optString("value").equals(scope)){
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when appScope holds exactly one entry and its value is "2"; no scope, several
	 * scopes or a different single scope all give false.
	 */
	public static boolean isMobilePriceOnly(JSONObject priceValue) throws Exception {
		JSONArray jAppScopes = priceValue.optJSONArray("appScope");
		if(jAppScopes == null || jAppScopes.length() != 1){
			return false;
		}
		JSONObject jAS = jAppScopes.optJSONObject(0);
		if(jAS.optString("value").equals("2")){
			return true;
		}
		return false;
	}

	/**
	 * Finds one stored value by its priceValueId within a sku and entity slot, without any
	 * filtering by time, currency or direction; a miss prints a diagnostic line to standard output
	 * and returns null.
	 */
	public static JSONObject getPriceValue(JSONObject jPrice,String skuId,String entityTypeId,String entityId,String priceValueId) throws Exception{
		if(jPrice == null){
			return null;
		}
		
		JSONObject values = jPrice.optJSONObject("values");
		if(values == null){
			return null;
		}
		
		JSONObject prices = values.optJSONObject(skuId);
		if(prices == null){
			return null;
		}
		
		String key = getPriceValueKey(entityTypeId,entityId);
		JSONArray priceValues = prices.optJSONArray(key);
		JSONObject jPriceValue = getPriceValueByPriceValueId(priceValues,priceValueId);
		if(jPriceValue == null){
			System.out.println("#######..priceValue is null....priceId="+jPrice.optString("id")+"...skuId="+skuId+"...entityTypeId="+entityTypeId+"...entityId="+entityId+"...priceValueId="+priceValueId);
		}
		return jPriceValue;
	}

	/**
	 * Returns the first value whose priceValueId equals the given id; null list or null id gives
	 * null.
	 */
	public static JSONObject getPriceValueByPriceValueId(JSONArray priceValues,String priceValueId) throws Exception{
		if(priceValues == null || priceValueId == null){
			return null;
		}
		
		for(int i=0;i<priceValues.length();i++){
			JSONObject tempPriceValue = priceValues.optJSONObject(i);
			if(priceValueId.equals(tempPriceValue.optString("priceValueId"))){
				return tempPriceValue;
			}
		}
		
		return null;
	}

	/**
	 * Returns the stored list itself, unfiltered, so changes to it change jPrice.
	 */
	public static JSONArray getPriceValues(JSONObject jPrice,String skuId,String entityTypeId,String entityId) throws Exception{
		if(jPrice == null){
			return null;
		}

		JSONObject values = jPrice.optJSONObject("values");
		if(values == null){
			return null;
		}

		JSONObject prices = values.optJSONObject(skuId);
		if(prices == null){
			return null;
		}

		String key = getPriceValueKey(entityTypeId,entityId);
		return prices.optJSONArray(key);
	}
	
	/**
	 * Appends a value to its sku and entity slot, creating the values map, sku map and list when
	 * missing, and gives it a fresh priceValueId from priceService. It never replaces an existing
	 * value, so repeating the call adds duplicates.
	 */
	public static JSONObject setPriceValue(JSONObject jPrice,JSONObject jPriceValue,String skuId,String entityTypeId,String entityId) throws Exception{
		if(jPrice == null || jPriceValue == null){
			return jPrice;
		}
		
		JSONObject values = jPrice.optJSONObject("values");
		if(values == null){
			values = new JSONObject();
		}
		
		JSONObject prices = values.optJSONObject(skuId);
		if(prices == null){
			prices = new JSONObject();
		}
		
		String key = getPriceValueKey(entityTypeId,entityId);

		JSONArray entityPrices = prices.optJSONArray(key);
		if(entityPrices == null){
			entityPrices = new JSONArray();
		}
		
        // The id is written into the caller's jPriceValue object, which is then stored as is.
        String priceValueId = IsoneModulesEngine.priceService.getPriceValueId();
		jPriceValue.put("priceValueId",priceValueId);
		entityPrices.put(jPriceValue);
		
		// The puts are needed for maps and lists created above; for existing ones they store the
		// same objects again.
		prices.put(key, entityPrices);
		values.put(skuId, prices);
		jPrice.put("values", values);
		
		return jPrice;
	}

	/**
	 * Copies the editable fields of jPriceValue onto the stored value with the same priceValueId;
	 * when the sku, slot or id is missing nothing changes and nothing is reported.
	 */
	public static void updatePriceValue(JSONObject jPrice, JSONObject jPriceValue, String skuId, String entityTypeId, String entityId, String priceValueId) throws Exception {
		if (jPrice == null || jPriceValue == null) {
			return;
		}

		JSONObject values = jPrice.optJSONObject("values");
		if (values == null) {
			return;
		}

		JSONObject prices = values.optJSONObject(skuId);
		if (prices == null) {
			return;
		}

		String key = getPriceValueKey(entityTypeId, entityId);

		JSONArray entityPrices = prices.optJSONArray(key);
		if (entityPrices == null) {
			return;
		}

		for (int i = 0; i < entityPrices.length(); i++) {
			JSONObject entityPrice = entityPrices.optJSONObject(i);
			String tempPriceValueId = entityPrice.optString("priceValueId");
			if (tempPriceValueId.equals(priceValueId)) {
				entityPrice.put("logo",jPriceValue.optString("logo"));
                entityPrice.put("priceName",jPriceValue.optString("priceName"));
                entityPrice.put("salesAmount",jPriceValue.optString("salesAmount"));

                entityPrice.put("direction",jPriceValue.optString("direction"));
				entityPrice.put("payable",jPriceValue.optString("payable"));
				// Fields are copied with optString, so unitPrice and the period times are stored
				// as strings afterwards.
				entityPrice.put("unitPrice",jPriceValue.optString("unitPrice"));

				entityPrice.put("beginDateTime",jPriceValue.optString("beginDateTime"));
				entityPrice.put("endDateTime",jPriceValue.optString("endDateTime"));
				entityPrice.put("isSpecialPrice",jPriceValue.optString("isSpecialPrice"));
				entityPrice.put("moneyTypeId",jPriceValue.optString("moneyTypeId"));
                entityPrice.put("appScope",jPriceValue.optJSONArray("appScope"));

                // A blank limitCount leaves the stored limit unchanged instead of clearing it.
                String limitCount = jPriceValue.optString("limitCount");
                if(StringUtils.isNotBlank(limitCount)){
                    entityPrice.put("limitCount",limitCount);
                }
				break;
			}
		}
	}

	/**
	 * Treats two values as the same price slot when sku, entity type, entity, direction, special
	 * flag and currency match and their validity periods are equal or overlap. unitPrice is not
	 * compared.
	 */
	public static boolean comparePriceValue(JSONObject priceValue1,JSONObject priceValue2) throws Exception{
		if(!priceValue1.optString("skuId").equals(priceValue2.optString("skuId"))){
			return false;
		}
		if(!priceValue1.optString("entityTypeId").equals(priceValue2.optString("entityTypeId"))){
			return false;
		}
		if(!priceValue1.optString("entityId").equals(priceValue2.optString("entityId"))){
			return false;
		}
		if(!priceValue1.optString("direction").equals(priceValue2.optString("direction"))){
			return false;
		}
		if(!priceValue1.optString("isSpecialPrice").equals(priceValue2.optString("isSpecialPrice"))){
			return false;
		}
		if(!priceValue1.optString("moneyTypeId").equals(priceValue2.optString("moneyTypeId"))){
			return false;
		}
		
		long bt1 = priceValue1.optLong("beginDateTime");
		long et1 = priceValue1.optLong("endDateTime");
		long bt2 = priceValue2.optLong("beginDateTime");
		long et2 = priceValue2.optLong("endDateTime");
		
		// Overlap example: [100, 200] against [150, 300] passes because et1 = 200 lies within
		// [150, 300]. An undated [0, 0] against [100, 200] matches none of the checks below and
		// gives false.
		if(bt1 == bt2 && et1 == et2){
			return true;
		}
		
		//有效期交叉就认为是相等
		if(bt1 >= bt2 && bt1 <= et2){
			return true;
		}
		if(et1 >= bt2  && et1 <= et2){
			return true;
		}
		
		// The two checks below catch the case where the second period lies inside the first, for
		// example [100, 400] against [150, 300].
		if(bt2 >= bt1 && bt2 <= et1){
			return true;
		}
		if(et2 >= bt1 && et2 <= et1){
			return true;
		}
		
		return false;
	}
	/**
	 * 比较两个价格值的单价和有效期是否完全相同
	 * @throws Exception
	 */
	public static boolean compareIdenticalPriceValue(JSONObject priceValue1,JSONObject priceValue2) throws Exception{
		if(!priceValue1.optString("skuId").equals(priceValue2.optString("skuId"))){
			return false;
		}
		if(!priceValue1.optString("entityTypeId").equals(priceValue2.optString("entityTypeId"))){
			return false;
		}
		if(!priceValue1.optString("entityId").equals(priceValue2.optString("entityId"))){
			return false;
		}

		if(!priceValue1.optString("direction").equals(priceValue2.optString("direction"))){
			return false;
		}
		if(!priceValue1.optString("isSpecialPrice").equals(priceValue2.optString("isSpecialPrice"))){
			return false;
		}
		if(!priceValue1.optString("moneyTypeId").equals(priceValue2.optString("moneyTypeId"))){
			return false;
		}

		long bt1 = priceValue1.optLong("beginDateTime");
		long et1 = priceValue1.optLong("endDateTime");
		long bt2 = priceValue2.optLong("beginDateTime");
		long et2 = priceValue2.optLong("endDateTime");

		String price1 = priceValue1.optString("unitPrice");
		String price2 = priceValue2.optString("unitPrice");
		// Unlike comparePriceValue, the periods must be exactly equal and the unitPrice strings
		// must match, so 1999 stored as a number and "1999" stored as a string both read as
		// "1999".
		if(price1.equals(price2) && bt1 == bt2 && et1 == et2){
			return true;
		}
		return false;
	}

	/**
	 * When both values belong to the same sku, entity type and entity, each listed property is
	 * compared as a string and every difference is recorded with priceValue2's value. A different
	 * slot gives isChange false and an empty change map, and a null argument gives an empty
	 * result.
	 */
	public static JSONObject comparePriceValueProperties(JSONObject priceValue1,JSONObject priceValue2,String[] properties) throws Exception {
		JSONObject jResult = new JSONObject();
		if(priceValue1 == null || priceValue2 == null){
			return jResult;
		}
		JSONObject jChange = new JSONObject();
		boolean isChange = false;
		if(priceValue1.optString("skuId").equals(priceValue2.optString("skuId"))
				&& priceValue1.optString("entityTypeId").equals(priceValue2.optString("entityTypeId"))
				&& priceValue1.optString("entityId").equals(priceValue2.optString("entityId"))){
			for(String property:properties){
				String p2Property = priceValue2.optString(property);
				if(!priceValue1.optString(property).equals(p2Property)){
					isChange = true;
					jChange.put(property,p2Property);
				}
			}
		}
		jResult.put("isChange",isChange);
		jResult.put("changeProperties",jChange);
		return jResult;
	}

	/**
	 * Looks for an already stored value that comparePriceValue treats as the same slot and period
	 * as jPriceValue and returns its priceValueId, or null when none matches. The new maps created
	 * here are never attached to jPrice.
	 */
	public static String getPriceValueId(JSONObject jPrice,JSONObject jPriceValue,String skuId,String entityTypeId,String entityId) throws Exception {
		if(jPrice == null || jPriceValue == null){
			return null;
		}

		JSONObject values = jPrice.optJSONObject("values");
		if(values == null){
			values = new JSONObject();
		}

		JSONObject prices = values.optJSONObject(skuId);
		if(prices == null){
			prices = new JSONObject();
		}

		String key = getPriceValueKey(entityTypeId,entityId);

		JSONArray entityPrices = prices.optJSONArray(key);
		if(entityPrices != null){
			for(int i=0;i<entityPrices.length();i++){
				JSONObject entityPrice = entityPrices.optJSONObject(i);
				if(comparePriceValue(entityPrice,jPriceValue)){
					return entityPrice.optString("priceValueId");
				}
			}
		}
		return null;
	}
	
	/**
	 * Removes the first value with the given priceValueId, then drops the slot when its list
	 * becomes empty and the sku entry when it has no slots left.
	 */
	public static void removePriceValue(JSONObject jPrice,String skuId,String entityTypeId,String entityId,String priceValueId) throws Exception{
		if(jPrice == null){
			return;
		}

		JSONObject values = jPrice.optJSONObject("values");
		if(values == null){
			return;
		}

		JSONObject prices = values.optJSONObject(skuId);
		if(prices == null){
			return;
		}

		String key = getPriceValueKey(entityTypeId,entityId);

		JSONArray priceValues = prices.optJSONArray(key);
		if(priceValues == null){
			return;
		}
		
		for(int i=0;i<priceValues.length();i++){
			JSONObject tempPriceValue = priceValues.optJSONObject(i);
			if(priceValueId.equals(tempPriceValue.optString("priceValueId"))){
				priceValues.remove(i);
				break;
			}
		}
		
		// This pruning also runs when no value matched, so an already empty list or sku map is
		// removed as well.
		if(priceValues.length() == 0){
			prices.remove(key);
		}
		
		if(prices.getObjectMap().size() == 0){
			values.remove(skuId);
		}
	}
	
	/**
	 * Drops every price value of one sku in a single step.
	 */
	public static void removeSkuPriceValues(JSONObject jPrice,String skuId) throws Exception{
		if(jPrice == null){
			return;
		}
		
		JSONObject values = jPrice.optJSONObject("values");
		if(values == null){
			return;
		}
		
		values.remove(skuId);
	}
	
	/**
	 * True when the sku has a current default-filtered c_101 value or, failing that, a current
	 * value for any group in memberGroups; each group must carry an "id".
	 */
	public static boolean isPriceValue(JSONObject jPrice,String skuId,List<JSONObject> memberGroups) throws Exception{
		boolean isPresence = false;
		JSONObject priceValue = PriceUtil.getPriceValue(jPrice, skuId,"entitytype_usergroup","c_101");
		if(priceValue != null){
			isPresence = true;
		}
		
		if(!isPresence){
			for(int j=0;j<memberGroups.size();j++){
			    JSONObject colObj = memberGroups.get(j);
			    String colId = colObj.getString("id");
			    priceValue = PriceUtil.getPriceValue(jPrice, skuId,"entitytype_usergroup",colId);
			    if(priceValue != null){
			    	isPresence = true;
			    	break;
			    }
		}
		}
		return isPresence;
	}


    /**
     * Formats a price in hundredths as a two-decimal string and, when the system argument
     * HKD_rate_RMB is set, converts it by the rate. The part after the first colon of that
     * argument is parsed as the rate.
     */
    public static String getPrice(long price,String moneyType) throws Exception {
	      DecimalFormat df = new DecimalFormat("#0.00");
	      double  d_price = (double)price;
	      // Example: 10000 gives 100.0 and "100.00" before any conversion.
	      double  price100 =  div(d_price,100,4);
	      
	      String resultPrice = df.format(price100);
	      
	      JSONObject argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_price_config", "HKD_rate_RMB");
	      if(argObj!=null){
	          String value = argObj.optString("value");
	          if(StringUtils.isNotBlank(value)){
	        	    String[] rate = value.split(":");
	        	    double hkRate = Double.parseDouble(rate[1]);
	        	    
	        	    // With rate 0.8 and moneytype_RMB, 100.0 / 0.8 = 125.0, times 100 = 12500,
	        	    // over 100 = 125.0, giving "125.00"; moneytype_HKD multiplies instead, giving
	        	    // "80.00". Any other currency keeps the unconverted string.
	        	    if(moneyType.equals("moneytype_RMB")){
	        	       double rmbPrice = div(price100,hkRate,4);
	        	       double rmbPrice100 = mul(rmbPrice,100);
	        	       resultPrice = df.format(div(rmbPrice100,100,4));
	        	    }else if(moneyType.equals("moneytype_HKD")){
	        	      double hkPrice= mul(price100,hkRate);
	       	          double rmbPrice100 = mul(hkPrice,100);
	        	      resultPrice = df.format(div(rmbPrice100,100,4));
	        	    }
	          }
	      }
        return resultPrice;
    } 
    
    /**
	 * 提供（相对）精确的乘法运算。
	 * @param v1 被乘数
	 * @param v2 乘数
	 * @return 两个参数的积
	 */
	public static double mul(double v1,double v2){
		// Going through Double.toString makes the BigDecimal use the short decimal form, so
		// mul(0.1, 3) returns 0.3 rather than 0.30000000000000004.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.multiply(b2).doubleValue();
	}

	/**
	 * Multiplies two decimal strings and rounds half-even to a whole number, for example "19.99" ×
	 * "3" = 59.97, which becomes 60.
	 */
	public static long mulString(String v1, String v2) {
		BigDecimal b1 = new BigDecimal(v1);
		BigDecimal b2 = new BigDecimal(v2);
		b2 = b1.multiply(b2);
		return b2.setScale(0,BigDecimal.ROUND_HALF_EVEN).longValue();
	}
	/**
	 * Same product kept to two places, so "19.99" × "3" gives "59.97" and "0.125" × "1" gives
	 * "0.12".
	 */
	public static String mulString2(String v1, String v2) {
		BigDecimal b1 = new BigDecimal(v1);
		BigDecimal b2 = new BigDecimal(v2);
		b2 = b1.multiply(b2);
		return b2.setScale(2,BigDecimal.ROUND_HALF_EVEN).toString();
	}
    
	/**
	 * 提供（相对）精确的除法运算，结果按指定小数位数四舍五入。
	 * @param v1 被除数
	 * @param v2 除数
	 * @param scale 保留的小数位数，小于0时取2
	 * @return 两个参数的商
	 */
	public static double div(double v1,double v2, int scale){
		// Rounds half-up, so div(10, 3, 4) gives 3.3333 and div(1, 8, 2) gives 0.13; a zero v2
		// makes BigDecimal throw.
		if (scale < 0) scale = 2;
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.divide(b2, scale ,BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	/**
	 * Whole-number division rounded half-up, so div(7, 2) gives 4 and div(-7, 2) gives -4.
	 */
	public static long div(long v1,long v2){
			BigDecimal b1 = new BigDecimal(String.valueOf(v1));
			BigDecimal b2 = new BigDecimal(String.valueOf(v2));
            return b1.divide(b2, 0, BigDecimal.ROUND_HALF_UP).longValue();
    }

    /**
     * Thin pass-through; callers such as getTargetMoneyType read currency objects keyed by
     * currency id from it.
     */
    public static JSONObject getMoneyTypes(){
        return IsoneModulesEngine.priceService.getMoneyTypes();
    }
    /**
     * 获取指定商家的默认币种的id,如果找不到指定商家的数据，则使用头商家的数据
     * @param merchantId 商家id
     * @return 币种id，如果找不到默认币种，则返回null
     * @throws Exception
     */
    public static String getDefaultMoneyTypeId(String merchantId) throws Exception {
        // Returns the id field of the default currency, or null when no price scale is found for
        // the merchant or for head_merchant.
        JSONObject defaultMoneyType = PriceUtil.getDefaultMoneyType(merchantId);
        if(defaultMoneyType == null){
            return null;
        }
        return defaultMoneyType.optString("id");
    }

    /**
     * 获取指定商家的默认币种信息,如果找不到指定商家的数据，则使用头商家的数据
     * @param merchantId 商家id
     * @return 币种信息，如果找不到默认币种，则返回null
     * @throws Exception
     */
    public static JSONObject getDefaultMoneyType(String merchantId) throws Exception {
        // The merchant's own price scale is tried first; the head_merchant scale is used only when
        // the merchant has none, and a blank merchant id is looked up as is.
        JSONObject priceScale = IsoneModulesEngine.priceService.getProductPriceScale(merchantId);
        if(priceScale == null){
            if(!merchantId.equals("head_merchant")){
                priceScale = IsoneModulesEngine.priceService.getProductPriceScale("head_merchant");
            }
            if(priceScale == null){
                return null;
            }
        }
        return priceScale.optJSONObject("defaultMoneyType");
    }
    /**
     * 判断是否存在价格值
     * @throws Exception
     */
    public static boolean isExistPriceValue(JSONObject jPrice, String skuId) throws Exception {
        // True only when the sku's entry exists and holds at least one slot key; the slot lists
        // themselves are not checked for being empty.
        if (jPrice == null) {
            return false;
        }

        JSONObject values = jPrice.optJSONObject("values");
        if (values == null) {
            return false;
        }

        JSONObject priceValues = values.optJSONObject(skuId);
        if (priceValues == null || priceValues.getObjectMap().size() <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Unlike the double overload, the string is parsed exactly and rounded half-even: "12.345"
     * gives 1234.5, which becomes 1234, while "12.355" becomes 1236.
     */
    public static long multiply100(String price) throws Exception {
        BigDecimal bd = new BigDecimal(price);
        BigDecimal result = bd.multiply(base100);
        return result.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue();
    }

    /**
     * Rounds half-up at the given scale, so ("1234", 2) gives "12.34" and ("5", 1) gives "0.1".
     */
    public static String dv100(String price ,int score) throws Exception {
        BigDecimal bd = new BigDecimal(price);
        BigDecimal result = bd.divide(base100, score, BigDecimal.ROUND_HALF_UP);
        return result.toString();
    }

	/**
	 * 获取币种信息
	 * @param moneyTypeId:币种
	 * @return 币种信息，找不到时返回空对象
	 * @throws Exception
	 */
	public static JSONObject getTargetMoneyType(String moneyTypeId) throws Exception{
		// Never returns null: a blank id, an empty currency map or an unknown id all give an empty
		// object.
		JSONObject jMoneyType = new JSONObject();
		if(StringUtils.isBlank(moneyTypeId)){
			return jMoneyType;
		}
		JSONObject jAllMoneyTypes = PriceUtil.getMoneyTypes();
		if(jAllMoneyTypes == null || jAllMoneyTypes.length() == 0){
			return jMoneyType;
		}
		jMoneyType = jAllMoneyTypes.optJSONObject(moneyTypeId);
		if(jMoneyType == null){
			jMoneyType = new JSONObject();
		}
		return jMoneyType;
	}

    /**
     * 检查是否为特价商品
	 * @param priceValue 价格值信息
     * @return 如果是特价，返回true,否则返回false
     */
    public static boolean isSpecial(JSONObject priceValue){
        // The special flag, payable and direction must all match, ignoring case, before the period
        // is checked; a period starting exactly now is not yet current.
        long currentTime = System.currentTimeMillis();
		boolean flag = false;

		String tempIsSpecialPrice = priceValue.optString("isSpecialPrice");
		String tempPayable = priceValue.optString("payable");
		String tempDirection = priceValue.optString("direction");

		if(StringUtils.isNotBlank(tempIsSpecialPrice) && tempIsSpecialPrice.equalsIgnoreCase("Y")&& tempPayable.equalsIgnoreCase("Y")&& tempDirection.equalsIgnoreCase("0")){
			long beginDateTime = priceValue.optLong("beginDateTime");
			long endDateTime = priceValue.optLong("endDateTime");

			if(beginDateTime == 0 && endDateTime == 0){
				flag = true;
			}else{
				if(beginDateTime < currentTime){
					if(endDateTime == 0 || currentTime < endDateTime){
						flag = true;
					}
				}
			}
		}

        return flag;
    }

	/**
	 * 检查是否存在低于安全售价的价格
	 * @param jPrice 价格信息
	 * @param jSecuritySellPrice 安全售价信息
	 * @return true :存在低于安全售价的价格
	 * @throws Exception
	 */
	public static boolean isExistLowerSecuritySellPrice(JSONObject jPrice,JSONObject jSecuritySellPrice) throws Exception{
		// Scans the whole record against one given security price value; a value whose entityId is
		// not entity_securitySellPrice gives false straight away.
		JSONObject values = jPrice.optJSONObject("values");
		if(values == null){
			return false;
		}

		String entityId = jSecuritySellPrice.optString("entityId");
		if(!entityId.equals("entity_securitySellPrice")){
			return false;
		}

		// The threshold is taken as is from the given value, regardless of its currency.
		long unitPrice = jSecuritySellPrice.optLong("unitPrice");

		Map pricesMap = values.getObjectMap();
		Iterator it = pricesMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry)it.next();
			JSONObject skuPrices = (JSONObject)entry.getValue();
			Map skuPricesMap = skuPrices.getObjectMap();
			Iterator skuPricesIt = skuPricesMap.entrySet().iterator();
			while(skuPricesIt.hasNext()){
				Map.Entry skuPricesEntry = (Map.Entry)skuPricesIt.next();
				JSONArray prices = (JSONArray)skuPricesEntry.getValue();
				for(int i=0;i<prices.length();i++){
					JSONObject priceValue = prices.optJSONObject(i);
					String tempEntityId = priceValue.optString("entityId");
					// Every stored value in every sku and currency is compared, except the
					// security and supply prices and moneytype_INTEGRAL values. Only a strictly
					// lower unitPrice counts, and values are not filtered by period.
					String moneyTypeId = priceValue.optString("moneyTypeId");
					if(tempEntityId.equals("entity_securitySellPrice") || tempEntityId.equals("entity_supplyPrice")|| moneyTypeId.equals("moneytype_INTEGRAL")){
						continue;
					}
					long tempUnitPrice = priceValue.optLong("unitPrice");
					if(tempUnitPrice < unitPrice){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 检查是否存在低于安全售价的价格
	 * @param jPrice 数据库中的价格信息
	 * @param updatePrices 修改的价格值信息
	 * @return true :存在低于安全售价的价格
	 * @throws Exception
	 */
	public static boolean isExistLowerSecuritySellPrice(JSONObject jPrice,JSONArray updatePrices,List<JSONObject> skus) throws Exception{
		// Checks pending updates together with the stored record against the security sell price.
		// The threshold is the head sku's current stored security price, replaced by the last
		// update whose entity is entity_securitySellPrice. Updates are compared first, and stored
		// values whose priceValueId appears in the updates are skipped so an edited value is
		// judged only by its new amount.
		JSONObject values = jPrice.optJSONObject("values");
		if(values == null){
			return false;
		}

        // SkuUtil.getHeadSku must find a head sku in skus, as its id is read straight away.
        JSONObject headSkuTemp = SkuUtil.getHeadSku(skus);
        String headSkuId = headSkuTemp.optString("id");

        JSONObject jSecuritySellPrice = PriceUtil.getPriceValue(jPrice, headSkuId,"entitytype_other","entity_securitySellPrice");
		// When several updates carry the security entity, the last one in the array wins.
		for(int i=0;i<updatePrices.length();i++){
			JSONObject priceValue = updatePrices.optJSONObject(i);
			String tempEntityId = priceValue.optString("entityId");
			if(tempEntityId.equals("entity_securitySellPrice")){
				jSecuritySellPrice = priceValue;
			}
		}

		// With no stored or updated security price there is nothing to compare against, so the
		// check passes.
		if(jSecuritySellPrice == null){
			return false;
		}
		long unitPrice = jSecuritySellPrice.optLong("unitPrice");
		// Records the priceValueId of every update, including the skipped security and supply
		// values, so their stored copies are skipped below.
		JSONObject hasCheckPrices = new JSONObject();
		for(int i=0;i<updatePrices.length();i++){
			JSONObject priceValue = updatePrices.optJSONObject(i);
			String priceValueId = priceValue.optString("priceValueId");
			hasCheckPrices.put(priceValueId,"1");
			String tempEntityId = priceValue.optString("entityId");
			String moneyTypeId = priceValue.optString("moneyTypeId");
			// Among the updated values, moneytype_INTEGRAL values are not compared. The
			// stored-value pass below makes the same exception.
			if(tempEntityId.equals("entity_securitySellPrice") || tempEntityId.equals("entity_supplyPrice")|| moneyTypeId.equals("moneytype_INTEGRAL")){
				continue;
			}
			long tempUnitPrice = priceValue.optLong("unitPrice");
			if(tempUnitPrice < unitPrice){
				return true;
			}
		}
		// Same nested walk as the other overload: every sku, every slot and every value, with no
		// filtering by period.
		Map pricesMap = values.getObjectMap();
		Iterator it = pricesMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry)it.next();
			JSONObject skuPrices = (JSONObject)entry.getValue();
			Map skuPricesMap = skuPrices.getObjectMap();
			Iterator skuPricesIt = skuPricesMap.entrySet().iterator();
			while(skuPricesIt.hasNext()){
				Map.Entry skuPricesEntry = (Map.Entry)skuPricesIt.next();
				JSONArray prices = (JSONArray)skuPricesEntry.getValue();
				for(int i=0;i<prices.length();i++){
					JSONObject priceValue = prices.optJSONObject(i);
					String priceValueId = priceValue.optString("priceValueId");
					String hasCheck = hasCheckPrices.optString(priceValueId);
					if(StringUtils.isNotBlank(hasCheck)){
						continue;
					}

					String tempEntityId = priceValue.optString("entityId");
					String moneyTypeId = priceValue.optString("moneyTypeId");
					if(tempEntityId.equals("entity_securitySellPrice") || tempEntityId.equals("entity_supplyPrice")|| moneyTypeId.equals("moneytype_INTEGRAL")){
						continue;
					}
					long tempUnitPrice = priceValue.optLong("unitPrice");
					if(tempUnitPrice < unitPrice){
						return true;
					}
				}
			}
		}
		return false;
	}

	public static JSONArray getPriceValueListByERPCode(String merchantId,String realSkuId) throws Exception{
		// Resolves the chain merchant and sku code to product, sku and price record; a break at
		// any step returns an empty array rather than null.
		JSONArray result = new JSONArray();
		//获取商品Id
		String productId = IsoneModulesEngine.pskuService.getProductId(merchantId, realSkuId);
		if(StringUtils.isBlank(productId)){
			return result;
		}
		JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
		if(jProduct == null){
			return result;
		}
		//获取sku信息
		List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
		// SkuUtil.getSkuByRealSkuId finds the sku whose skuId equals the given code among the
		// product's skus.
		JSONObject sku = SkuUtil.getSkuByRealSkuId(skus, realSkuId);
		if (sku == null) {
			return result;
		}
		String skuId = sku.optString("id");

		String priceId = jProduct.optString("priceId");
		if(StringUtils.isBlank(priceId)){
			return result;
		}

		JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
		if(jPrice == null){
			return result;
		}

		JSONObject values = jPrice.optJSONObject("values");
		if(values == null){
			return result;
		}

		JSONObject skuPriceValues = values.optJSONObject(skuId);
		if(skuPriceValues == null){
			return result;
		}
        // Both lookups are fetched once, outside the loop, and reused for every price value.
        JSONObject jOtherEntities = IsoneModulesEngine.priceService.getOtherEntities();
        JSONObject moneyTypes = IsoneModulesEngine.priceService.getMoneyTypes();
		Map skuPriceValuesMap = skuPriceValues.getObjectMap();
		Iterator it = skuPriceValuesMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry)it.next();
			// Every slot of the sku is listed, in the iteration order of the sku's price map.
			JSONArray skuPValues = (JSONArray)entry.getValue();
			for(int i=0;i<skuPValues.length();i++){
				JSONObject priceValue = skuPValues.optJSONObject(i);

                String moneyTypeName = PriceUtil.getMoneyTypeName(moneyTypes,priceValue.optString("moneyTypeId"),"code");
                String entityName = PriceUtil.getEntityName(jOtherEntities, priceValue);
                String formatUnitPrice = PriceUtil.getMoneyValue(priceValue.optLong("unitPrice"));
                // Direction "1" is labelled 送 and any other direction 扣; payable and special flags
                // use 是 only for "Y".
                String directionName = "扣";
                if(priceValue.optString("direction").equals("1")){
                    directionName = "送";
                }

                String payableName = "否";
                if(priceValue.optString("payable").equals("Y")){
                    payableName = "是";
                }

                String isSpecialPriceName = "否";
                if(priceValue.optString("isSpecialPrice").equals("Y")){
                    isSpecialPriceName = "是";
                }


                // The display fields are written onto the price value objects taken from the
                // fetched record, and those same objects are added to the result.
                priceValue.put("moneyTypeName",moneyTypeName);
                priceValue.put("formatUnitPrice",formatUnitPrice);
				priceValue.put("entityName",entityName);
                priceValue.put("directionName",directionName);
                priceValue.put("payableName",payableName);
                priceValue.put("isSpecialPriceName",isSpecialPriceName);
				result.put(priceValue);
			}
		}
		return result;
	}

    /**
     * Flattens every value of every sku and slot into one list, skipping null entries and empty
     * slots; the list holds the stored objects themselves.
     */
    public static List<JSONObject> getPriceValueList(JSONObject jPrice){
        List<JSONObject> result = new Vector<JSONObject>();
        if(jPrice == null){
            return result;
        }

        JSONObject values = jPrice.optJSONObject("values");
        if(values == null){
            return result;
        }

        Map valuesMap = values.getObjectMap();
        Iterator valuesIt = valuesMap.entrySet().iterator();
        while(valuesIt.hasNext()){
            Map.Entry valuesEntry = (Map.Entry)valuesIt.next();
            JSONObject prices = (JSONObject)valuesEntry.getValue();
            if(prices == null){
                continue;
            }
            Map pricesMap = prices.getObjectMap();
            Iterator pricesIt = pricesMap.entrySet().iterator();
            while(pricesIt.hasNext()){
                Map.Entry pricesEntry = (Map.Entry)pricesIt.next();
                JSONArray entityPrices = (JSONArray)pricesEntry.getValue();
                if(entityPrices == null || entityPrices.length() == 0){
                    continue;
                }
                int len = entityPrices.length();
                for(int i=0;i<len;i++){
                    JSONObject jPriceValue = entityPrices.optJSONObject(i);
                    if(jPriceValue != null){
                        result.add(jPriceValue);
                    }
                }
            }
        }
        return result;
    }

	/**
	 * Classifies updates against originals by priceValueId and sets changeState: "0" unchanged,
	 * "1" changed with changeProperties, "3" not found among originals, and "2" for originals no
	 * update refers to. Updates with a blank id are dropped. A non-null list passed in is
	 * modified, because matched originals are removed from it.
	 */
	public static List<JSONObject> mergeChangePriceValueList(List<JSONObject> list, List<JSONObject> updateList,String[] properties) throws Exception{
		List<JSONObject> result = new Vector<JSONObject>();
		if(list == null){
			list = new Vector<JSONObject>();
		}
		if(updateList == null){
			updateList = new Vector<JSONObject>();
		}
		for(JSONObject jUpdate:updateList){
			String updatePriceValueId = jUpdate.optString("priceValueId");
			if(StringUtils.isBlank(updatePriceValueId)){
				continue;
			}
			int index = -1;
			int len = list.size();
			// The loop does not stop at a match, so with duplicate ids in list the last match sets
			// index and only that one is removed.
			for(int i=0;i<len;i++){
				JSONObject jOriginal = list.get(i);
				String originalPriceValueId = jOriginal.optString("priceValueId");
				if(!StringUtils.isBlank(originalPriceValueId) &&  originalPriceValueId.equals(updatePriceValueId)){
					index = i;
					// Called with the update first, so changeProperties holds the original's
					// values for each property that differs.
					JSONObject jCompare = comparePriceValueProperties(jUpdate,jOriginal,properties);
					if(!jCompare.optBoolean("isChange")){
						jUpdate.put("changeState","0");
					}else{
						jUpdate.put("changeState","1");
						jUpdate.put("changeProperties",jCompare.optJSONObject("changeProperties"));
					}
				}
			}

			if(index >= 0){
				list.remove(index);
			}else{
				jUpdate.put("changeState","3");
			}
			result.add(jUpdate);
		}

		// Whatever is left in list matched no update, so it is marked as deleted and appended
		// after the updates.
		for(JSONObject jDelete:list){
			jDelete.put("changeState","2");
			result.add(jDelete);
		}

		return result;
	}

	/**
	 * 获取各商品平均价格信息
	 * @param jBomInfo:原始的组合商品信息
	 * @throws Exception
	 */
	public static JSONArray getItemsAveragePrice(JSONObject jBomInfo) throws Exception {
		// Splits a bundle's total (sum, in hundredths) over its items in proportion to each item's
		// unitPrice × amount. Results are written as avgTotalPrice and fAvgTotalPrice, beside
		// totalPrice and fTotalPrice, on a copy of the items, so the argument is left unchanged.
		if(jBomInfo == null || jBomInfo.length() == 0){
			return null;
		}

		// The copy is made by printing and reparsing the JSON, so edits below never reach
		// jBomInfo.
		JSONObject newBomInfo = new JSONObject(jBomInfo.toString());

		long sum = newBomInfo.optLong("sum");
		JSONArray items = newBomInfo.optJSONArray("items");
		if(items == null || items.length() == 0){
			return null;
		}
		// A zero sum returns the copied items before any totals are computed, so they carry no
		// totalPrice fields.
		if(sum == 0){
			return items;
		}

		BigDecimal itemAveragePrice = BigDecimal.ZERO; //物料总价格平均价格
		BigDecimal itemUnitPrice = BigDecimal.ZERO; //物料销售单价
		BigDecimal itemTotalPrice = BigDecimal.ZERO; //物料总价格信息
		BigDecimal itemAmount = BigDecimal.ZERO; //物料数量
		BigDecimal sumPrice = new BigDecimal(sum);
		BigDecimal totalPrice = BigDecimal.ZERO; //总售价
		BigDecimal itemTotalPriceCount = BigDecimal.ZERO;

		BigDecimal average = BigDecimal.ZERO;  //比例

		for(int i=0;i<items.length();i++){
			JSONObject item = items.optJSONObject(i);
			if(item == null || item.length() == 0){
				continue;
			}
			// unitPrice is parsed as a decimal string, so an item with no unitPrice makes new
			// BigDecimal throw.
			itemUnitPrice = new BigDecimal(item.optString("unitPrice"));
			itemAmount = new BigDecimal(item.optInt("amount"));
			// Example: unitPrice 150 and amount 2 give an item total of 300.
			itemTotalPrice = itemUnitPrice.multiply(itemAmount).setScale(0,BigDecimal.ROUND_HALF_EVEN);
			totalPrice = totalPrice.add(itemTotalPrice);

			item.put("totalPrice",itemTotalPrice.toString());
			item.put("fTotalPrice",PriceUtil.divide100(itemTotalPrice) + "");
		}

		// When every item total is zero no ratio can be formed, so items are returned with their
		// totals but no averages.
		if(totalPrice.longValue() == 0){
			return items;
		}

		for(int i=0;i<items.length();i++) {
			JSONObject item = items.optJSONObject(i);
			if(item == null || item.length() == 0){
				continue;
			}

			itemTotalPrice = new BigDecimal(item.optString("totalPrice"));

			// Each item but the last gets sum × its share rounded to 4 places; the last gets
			// whatever is left, so the shares add up to sum exactly. Example: sum 1000 with totals
			// 300 and 600 gives 0.3333 and 333 for the first item, and 1000 − 333 = 667 for the
			// last.
			if(i != items.length()-1){
				average = itemTotalPrice.divide(totalPrice,4,BigDecimal.ROUND_HALF_EVEN);
				itemAveragePrice = sumPrice.multiply(average).setScale(0,BigDecimal.ROUND_HALF_EVEN);
			}else{
				itemAveragePrice = sumPrice.subtract(itemTotalPriceCount).setScale(0,BigDecimal.ROUND_HALF_EVEN);
			}

			itemTotalPriceCount = itemTotalPriceCount.add(itemAveragePrice);
			item.put("avgTotalPrice", itemAveragePrice.toString());
			item.put("fAvgTotalPrice",PriceUtil.divide100(itemAveragePrice) + "");
		}

		// Returns the copied items array, not the whole copied bundle object.
		return items;
	}
}
