/*
 * Builds the gift records a buy-flow rule hands out, choosing a concrete sku for each gift and
 * pricing it. convert turns rule presents into records priced on the product's head sku.
 * getPresentRecords resolves a sku per gift, drops gifts whose product or sku cannot be found, and
 * fills name, icon, price and attributes. generatePresentByNumber splits a multi-sku gift into one
 * record per unit, using the user's picks before random ones. The smaller methods filter records
 * by rule and product, copy records, and compute the discounted price.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResultKeeper;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.SelectedSku;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Present;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.ProductPriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.ProductUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GeneralPresentExecutor extends AbstractBuyFlowRuleExecutor {

	/**
	 * 根据productId和规则ID筛选已选的sku
	 * 
	 * @param productId
	 * @param ruleId
	 * @param skus
	 * @return
	 */
	List<SelectedSku> getSelectedSku(String productId, String ruleId, List<SelectedSku> skus) {
		// A null list gives null rather than an empty list; a sku is kept only when both the rule
		// id and the product id match.
		if (skus == null)
			return null;
		List<SelectedSku> result = new ArrayList<SelectedSku>();
		for (SelectedSku sku : skus) {
			if (org.apache.commons.lang.StringUtils.equals(sku.getRuleId(), ruleId)
					&& org.apache.commons.lang.StringUtils.equals(productId, sku.getProductId())) {
				result.add(sku);
			}
		}

		return result;

	}

	List<PresentRecord> getPresentsByRuleId(List<PresentRecord> presents,
			String ruleId) {
		// A null list gives null; otherwise the records of ruleId are kept in their original
		// order.
		if (presents == null)
			return null;
		List<PresentRecord> result = new ArrayList<PresentRecord>();
		for (PresentRecord present : presents) {
			if (org.apache.commons.lang.StringUtils.equals(present.getRuleId(), ruleId))
				result.add(present);
		}
		return result;

	}

	/**
	 * Returns a copy of the first list entry with the same product id. The copy takes the sku ids
	 * and number from present and the other fields from the entry; null when nothing matches.
	 */
	PresentRecord getPresent(List<PresentRecord> presents, PresentRecord present) {
		for (PresentRecord presentRecord : presents) {
			if (org.apache.commons.lang.StringUtils.equals(presentRecord.getProductId(), present.getProductId())) {
				PresentRecord pr = new PresentRecord();
				pr.setItemId(presentRecord.getItemId());
				pr.setCartId(presentRecord.getCartId());
				pr.setRuleId(presentRecord.getRuleId());
				pr.setNeedChooseSku(presentRecord.isNeedChooseSku());

				pr.setId(presentRecord.getId());
				pr.setProductId(presentRecord.getProductId());
				pr.setSkuId(present.getSkuId());
				pr.setRealSkuId(present.getRealSkuId());
				pr.setName(presentRecord.getName());
				pr.setNumber(present.getNumber());
				pr.setAmount(presentRecord.getAmount());
				pr.setPrice(presentRecord.getPrice());
				pr.setLowType(presentRecord.getLowType());
				pr.setSkuIds(presentRecord.getSkuIds());
				return pr;
			}
		}
		return null;

	}

	List<PresentRecord> convert(String lowType,
			List<Present> presents, String itemId, String cartId, String userId, String merchantId)
			throws Exception {
		// Each present becomes a record for one unit. The head sku is used only to price it, and
		// needChooseSku is set when the product has more than one sku.
		List<PresentRecord> result = new ArrayList<PresentRecord>();
		for (Present p : presents) {
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(p
					.getId());
			List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(p
					.getId());
			JSONObject jSku = SkuUtil.getHeadSku(skus);
			String skuId = jSku.optString("id");
			PresentRecord pr = new PresentRecord();
			pr.setCartId(cartId);
			pr.setItemId(itemId);
			pr.setId(p.getId());
			pr.setProductId(p.getId());
			pr.setName(p.getName());
			pr.setNumber(BigDecimal.ONE);
			pr.setAmount(p.getAmount());
			pr.setNeedChooseSku(skus.size() > 1);
			pr.setPrice(getLowBuyPrice(lowType, p.getAmount(), userId,
					merchantId, p.getId(), skuId));
			pr.setLowType(lowType);
			pr.setSkuIds(p.getSkuIds());
			pr.setIcon(ProductUtil.getProductLogo(jProduct, "160X160", ""));
			result.add(pr);
		}
		return result;
	}

	/**
	 * 根据赠品生成赠品记录，未指定sku的赠品会选定一个sku
	 * 
	 * @return
	 * @throws Exception 
	 */
	List<PresentRecord> getPresentRecords(String userId, String merchantId,
			String itemId, String cartId, String ruleId,
			List<PresentRecord> presentProducts, RuleResultKeeper keeper)
			throws Exception {

		List<PresentRecord> presentRecords = new ArrayList<PresentRecord>();

		if (presentProducts == null || presentProducts.size() <= 0) {
			return presentRecords;
		}
		// 搜索同一个product对应的sku
		for (PresentRecord p : presentProducts) {
			if (p == null)
				continue;
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(p.getId());
			if (jProduct == null) {
				continue;
			}
			// 获取商品的全部sku
			List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(p.getId());
			JSONArray jAttrsConfigs = DynaAttrUtil.getProductInventoryPropertyAttrs(jProduct);

			// A blank skuId is filled in on the caller's record itself. It comes from a random
			// product sku when the rule lists no sku ids; otherwise it is the single listed id or
			// a random one of them.
			if (org.apache.commons.lang.StringUtils.isBlank(p.getSkuId())) {
				if (p.getSkuIds() == null || p.getSkuIds().size() == 0) {
					SelectedSku selectedSku = getRandomSku(ruleId, skus, p);
					if (selectedSku == null) {
						continue;
					}
					p.setSkuId(selectedSku.getSkuId());
				} else { // embed sku ids
					List<String> skuIds = p.getSkuIds();
					if (skuIds.size() == 1) {
						p.setSkuId(skuIds.get(0));
					} else {
						Random random = new Random();
						int ranInt = random.nextInt(skuIds.size());
						p.setSkuId(skuIds.get(ranInt));
					}
				}
			}

			// Gifts with a number of zero or less, or whose sku id is not among the product's
			// skus, produce no record.
			long remainAmount = p.getNumber().longValue();

			if (remainAmount <= 0)
				continue;

			JSONObject currentSku = null;
			for (JSONObject jSku : skus) {
				if (org.apache.commons.lang.StringUtils.equals(
						p.getSkuId(), jSku.optString("id"))) {
					currentSku = jSku;
					break;
				}
			}
			if (currentSku == null) {
				// 如果该sku信息不存在则认为没有
				continue;
			}

			String productName = jProduct.optString("name");
			String icon = ProductUtil.getProductLogo(jProduct, "160X160", "");
			PresentRecord pr = new PresentRecord();
			pr.setProductName(productName);
			pr.setItemId(itemId);
			pr.setCartId(cartId);
			pr.setRuleId(ruleId);
			pr.setId(p.getId());
			pr.setProductId(p.getId());
			pr.setSkuId(p.getSkuId());
			// skuId keeps the sku's id field, while realSkuId keeps its skuId field.
			pr.setRealSkuId(currentSku.optString("skuId"));
			pr.setName(p.getName());
			pr.setNumber(new BigDecimal(remainAmount));
			pr.setAmount(p.getAmount());
			pr.setLowType(p.getLowType());
			pr.setIcon(icon);
			pr.setPrice(getLowBuyPrice(p.getLowType(), p.getAmount(), userId,
					merchantId, p.getId(), p.getSkuId()));

			// Attribute text and attrs are filled only for multi-sku products, where the user may
			// change the choice.
			if (skus.size() > 1) {
				pr.setNeedChooseSku(true);
				String attrString = DynaAttrUtil.getAttrStringAndFillSku(jProduct, jAttrsConfigs, currentSku);

				pr.setAttrString(attrString);
				pr.setAttrs(currentSku.optJSONObject("attrs"));
			} else
				pr.setNeedChooseSku(false);

			presentRecords.add(pr);

		}

		return presentRecords;
	}

	BigDecimal getLowBuyPrice(String lowType, BigDecimal price, String userId,
			String merchantId, String productId, String skuId)
			throws Exception {
		// With lowType byDiscount, price is read as a discount out of ten. The real pay price goes
		// through PriceUtil.divide100 and is multiplied by price / 10, so price 8 gives 0.8 of it.
		// Any other lowType returns price unchanged.
		if (lowType != null
				&& org.apache.commons.lang.StringUtils.equals(lowType, "byDiscount")) {// 按当前价格打折
			long unitPrice = ProductPriceUtil.getRealPayPrice(userId, merchantId, productId, skuId);
			BigDecimal ten = new BigDecimal(10);
			return PriceUtil.divide100(new BigDecimal(unitPrice)).multiply(
					price.divide(ten));
		}
		return price;
	}

	SelectedSku getRandomSku(String ruleId, List<JSONObject> skus,
			PresentRecord present) throws Exception{
		// Fetches the skus when none are passed. A single sku gives the head sku, and several give
		// a random non-head sku. An empty list, or one where every sku is head, gives null; a
		// returned selection is for one unit.
		if (skus == null) {
			skus = IsoneModulesEngine.pskuService.getAllList(present.getId());
		}

		JSONObject jSku = null;

		if (skus.size() == 1) { // 没有子sku --直接选择头sku
			jSku = SkuUtil.getHeadSku(skus);
		} else if (skus.size() > 1) { // 选择除了头sku以外的子sku
			List<JSONObject> canSelectSkus = new ArrayList<JSONObject>();
			for (JSONObject sku : skus) {
				if (sku.optBoolean("isHead")) {
					continue;
				}
				canSelectSkus.add(sku);
			}
			if (canSelectSkus.size() == 1) {
				jSku = canSelectSkus.get(0);
			} else if (canSelectSkus.size() > 1){
				Random random = new Random();
				int ranInt = random.nextInt(canSelectSkus.size());
				jSku = canSelectSkus.get(ranInt);
			}
		}

		if (jSku != null) {
			SelectedSku selectedSku = new SelectedSku();
			selectedSku.setSkuId(jSku.optString("id"));
			selectedSku.setProductId(present.getId());
			selectedSku.setRuleId(ruleId);
			selectedSku.setNumber(1L);
			return selectedSku;
		}

		return null;
	}
	
	List<PresentRecord> generatePresentByNumber(PresentRecord present, List<PresentRecord> userSelected) throws Exception {
		List<PresentRecord> result = new ArrayList<PresentRecord>();

		List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(present
				.getId());
		// A single-sku gift is returned as it is, keeping its full number.
		if (skus.size() == 1) { // 没有子sku --直接使用默认
			result.add(present);
		} else {
			int leftNumber = present.getNumber().intValue();

			// Each user pick counts as one unit whatever its number, and the rest is filled with
			// random skus. E.g. number 3 with one pick gives one picked and two random records;
			// with more picks than the number, no random ones are added.
			if (userSelected != null && userSelected.size() > 0) {
				List<PresentRecord> selectedPresents = getSelectedPresentByProductId(userSelected,
						present.getRuleId(), present.getProductId());
				for(PresentRecord presentRecord : selectedPresents){
					result.add(generateOnePresent(present, presentRecord));
				}
				leftNumber -= selectedPresents.size();
			}

			for (int i = 0; i < leftNumber; i++) {
				SelectedSku selectedSku = getRandomSku(present.getRuleId(), skus, present);
				// A null pick is skipped, so the list can hold fewer records than the number.
				if (selectedSku != null) {
					PresentRecord selectedPresent = new PresentRecord();
					selectedPresent.setSkuId(selectedSku.getSkuId());
					selectedPresent.setNumber(new BigDecimal(1));
					result.add(generateOnePresent(present, selectedPresent));
				}
			}
			
		}

		return result;
	}
	
	List<PresentRecord> getSelectedPresentByProductId(List<PresentRecord> userSelected, String ruleId, String productId) throws Exception {
		List<PresentRecord> result = new ArrayList<PresentRecord>();
		for (PresentRecord pr : userSelected) {
			// Here equals is called on productId and ruleId, so both must be non-null.
			if(productId.equals(pr.getProductId()) && ruleId.equals(pr.getRuleId())){
				result.add(pr);
			}
		}
		return result;
	}
	
	PresentRecord generateOnePresent(PresentRecord oriPresent, PresentRecord selectedPresent) throws Exception {
		// Copies the rule and price fields of oriPresent, taking productId from its id, and takes
		// only the sku id and number from the selection.
		PresentRecord pr = new PresentRecord();
		pr.setItemId(oriPresent.getItemId());
		pr.setCartId(oriPresent.getCartId());
		pr.setRuleId(oriPresent.getRuleId());
		pr.setNeedChooseSku(oriPresent.isNeedChooseSku());

		pr.setId(oriPresent.getId());
		pr.setProductId(oriPresent.getId());
		pr.setName(oriPresent.getName());
		pr.setAmount(oriPresent.getAmount());
		pr.setPrice(oriPresent.getPrice());
		pr.setLowType(oriPresent.getLowType());
		pr.setSkuId(selectedPresent.getSkuId());
		pr.setNumber(selectedPresent.getNumber());
		
		return pr;
		
	}
}
