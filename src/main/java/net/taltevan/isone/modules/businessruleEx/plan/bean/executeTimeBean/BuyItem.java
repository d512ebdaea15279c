/*
 * Holds one item being bought while business rules run: its product, SKU and price-policy
 * identifiers, quantity, and unit and total amounts for money, integral, points, deposit, balance
 * and tax. It also holds discounts, weight and volume, nested combination items and attached rule
 * results. Almost every member is a plain accessor over a package-private field, so code in the
 * same package can also read and write the fields directly. Two methods derive values:
 * calculatePrice fetches prices through PricePolicyHelper and fills totalPrice, unitPrice and the
 * status fields, and getTotalPayPrice subtracts totalDiscount from totalPrice. productId,
 * buyUserId, merchantId and number have to be set before calculatePrice is called.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyItem extends RuleResultKeeper {
    String cartId;

    String itemId;
    String skuId;
    String realSkuId;
    String productId;

    boolean hasMultiSkus;

    String productVersionId;

    /**
     * Quantity. calculatePrice passes only its integer part, via intValue, to the price lookup, so
     * 2.7 is looked up as 2. A null value makes that call throw NullPointerException.
     */
    BigDecimal number;
    BigDecimal marketUnitPrice;
    
    /**
     * Filled by calculatePrice from the entry's unitPrice divided by 100, or set directly through
     * setUnitPrice.
     */
    BigDecimal unitPrice;
    /**
     * Starts at zero, like every other BigDecimal here that has an initialiser. Their getters
     * return zero rather than null until a setter replaces the value.
     */
    BigDecimal integralPrice= BigDecimal.ZERO;

    /**
     * moneyTypeId and moneyTypeName are separate fields, and setting one never updates the other.
     */
    String moneyTypeId;
    String moneyTypeName;

    /**
     * Null until it is set or filled by calculatePrice. getTotalPayPrice reads it and falls back
     * to it on error.
     */
    BigDecimal totalPrice;
    BigDecimal totalIntegralPrice= BigDecimal.ZERO;
    
    String priceId;
    String priceVersionId;
    String priceValueId;
    String priceEntityId;
    String priceEntityTypeId;



    String itemType;

    String ruleId;

    String relatedSkuId;

    String relatedProductId;

    boolean isSpecialPrice;

    boolean isCombiProduct;

    boolean isIntegralProduct;
    String combiProductId;
    BigDecimal combiNumber;

    boolean isFreeGroupProduct;

    String productName;

    /**
     * attrsString and attrs are stored independently, and nothing here parses one into the other.
     */
    String attrsString;

    JSONObject attrs;

    /**
     * calculatePrice sets this to true on its failure paths. Together with isGood false and
     * calculateErrMsg, it marks an item whose price could not be found.
     */
    boolean isCalculated;

    boolean isGood;

    /**
     * Milliseconds since the epoch from System.currentTimeMillis, taken at the end of each
     * calculatePrice run on both the success and the failure paths.
     */
    long calculatedTime;

    String calculateErrMsg;

    String buyUserId;

    String merchantId;

    boolean present;

    String itemKey;

    BigDecimal totalPoints= BigDecimal.ZERO;

    BigDecimal unitPoints= BigDecimal.ZERO;

    String icon;

    /**
     * Nested items, each a full BuyItem, so item trees can be built. The field is null until
     * setCombiItems is called.
     */
    List<BuyItem> combiItems;
            
    /**
     * getTotalPayPrice subtracts this from totalPrice. If it is set to null, that method returns
     * totalPrice unchanged.
     */
    BigDecimal totalDiscount= BigDecimal.ZERO;
    
    String brandId;
    String columnId;
    String columnIds;
    
    String sellUnitName;
    /**
     * Deposit and balance amounts, per unit and in total, all starting at zero. No code here
     * derives the totals from the unit values and number, so callers must set each one.
     */
    BigDecimal depositPrice= BigDecimal.ZERO;

    BigDecimal balancePrice= BigDecimal.ZERO;
    
    BigDecimal totalDepositPrice= BigDecimal.ZERO;
    
    BigDecimal totalBalancePrice= BigDecimal.ZERO;

    /**
     * Tax rate and tax amounts start at zero and are only stored here, never computed from each
     * other.
     */
    BigDecimal taxRate = BigDecimal.ZERO;
    BigDecimal taxPrice= BigDecimal.ZERO;
    BigDecimal totalTaxPrice= BigDecimal.ZERO;
            
    int limitCount;
    
    
    /**
     * Weight and volume are whole long values that start at 0. The totals are set separately and
     * are not multiplied out from the unit values.
     */
    long unitWeight;
    
    long totalWeight;
    
    long unitVolume;

    long totalVolume;
            
    
    boolean checked;

    JSONObject bomsAttrs;
    
    String objType;
    
    String objId;
    
    String objName;
    
    String cardBatchId;
    
    boolean isNeedDelivery ;
    
    BigDecimal sharedItemDiscount= BigDecimal.ZERO;
    
    BigDecimal sharedOrderDiscount= BigDecimal.ZERO;

    /**
     * Unlike the amounts above, the deal prices have no initialiser and stay null until their
     * setters run.
     */
    BigDecimal totalDealPrice;
    
    BigDecimal unitDealPrice;
    
    
    BigDecimal effectiveTotalDealPrice;
    
    BigDecimal effectiveUnitDealPrice ;
    
    boolean publishState;
   
    String resellerId;
    
    long addTime;
    
    BigDecimal addPrice ;
    
    public String getResellerId() {
		return resellerId;
	}

	public void setResellerId(String resellerId) {
		this.resellerId = resellerId;
	}

	public String getCombiProductId() {
		return combiProductId;
	}

	public void setCombiProductId(String combiProductId) {
		this.combiProductId = combiProductId;
	}

	public BigDecimal getCombiNumber() {
		return combiNumber;
	}

	public void setCombiNumber(BigDecimal combiNumber) {
		this.combiNumber = combiNumber;
	}

	/**
	 * Under JavaBean naming this getter exposes a property called hasMultiSkus. Tools that map
	 * beans by reflection rely on that name.
	 */
	public boolean isHasMultiSkus() {
        return hasMultiSkus;
    }

    public void setHasMultiSkus(boolean hasMultiSkus) {
        this.hasMultiSkus = hasMultiSkus;
    }
    
    /**
     * Declared among the methods but an ordinary field. It stays null until setReadableAttributes
     * is called.
     */
    List<ReadableAttribute> readableAttributes;

	public List<ReadableAttribute> getReadableAttributes() {
		return readableAttributes;
	}

	public void setReadableAttributes(List<ReadableAttribute> readableAttributes) {
		this.readableAttributes = readableAttributes;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public JSONObject getBomsAttrs() {
		return bomsAttrs;
	}

	public void setBomsAttrs(JSONObject bomsAttrs) {
		this.bomsAttrs = bomsAttrs;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getObjName() {
		return objName;
	}

	public void setObjName(String objName) {
		this.objName = objName;
	}

	public String getCardBatchId() {
		return cardBatchId;
	}

	public void setCardBatchId(String cardBatchId) {
		this.cardBatchId = cardBatchId;
	}

	/**
	 * The getter shares its name with the field, and under JavaBean naming the property is
	 * needDelivery.
	 */
	public boolean isNeedDelivery() {
		return isNeedDelivery;
	}

	public void setNeedDelivery(boolean isNeedDelivery) {
		this.isNeedDelivery = isNeedDelivery;
	}

	public boolean isPublishState() {
		return publishState;
	}

	public void setPublishState(boolean publishState) {
		this.publishState = publishState;
	}

	public String getCartId() {
		return cartId;
	}

	public void setCartId(String cartId) {
		this.cartId = cartId;
	}
	
	public BigDecimal getTotalDealPrice() {
		return totalDealPrice;
	}

	public void setTotalDealPrice(BigDecimal totalDealPrice) {
		this.totalDealPrice = totalDealPrice;
	}

	public BigDecimal getUnitDealPrice() {
		return unitDealPrice;
	}

	public void setUnitDealPrice(BigDecimal unitDealPrice) {
		this.unitDealPrice = unitDealPrice;
	}

	public BigDecimal getEffectiveTotalDealPrice() {
		return effectiveTotalDealPrice;
	}

	public void setEffectiveTotalDealPrice(BigDecimal effectiveTotalDealPrice) {
		this.effectiveTotalDealPrice = effectiveTotalDealPrice;
	}

	public BigDecimal getEffectiveUnitDealPrice() {
		return effectiveUnitDealPrice;
	}

	public void setEffectiveUnitDealPrice(BigDecimal effectiveUnitDealPrice) {
		this.effectiveUnitDealPrice = effectiveUnitDealPrice;
	}

	public BigDecimal getSharedItemDiscount() {
		return sharedItemDiscount;
	}

	public void setSharedItemDiscount(BigDecimal sharedItemDiscount) {
		this.sharedItemDiscount = sharedItemDiscount;
	}

	public BigDecimal getSharedOrderDiscount() {
		return sharedOrderDiscount;
	}

	public void setSharedOrderDiscount(BigDecimal sharedOrderDiscount) {
		this.sharedOrderDiscount = sharedOrderDiscount;
	}

	public String getSellUnitName() {
		return sellUnitName;
	}

	public void setSellUnitName(String sellUnitName) {
		this.sellUnitName = sellUnitName;
	}
	

	public BigDecimal getMarketUnitPrice() {
		return marketUnitPrice;
	}

	public void setMarketUnitPrice(BigDecimal marketUnitPrice) {
		this.marketUnitPrice = marketUnitPrice;
	}

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	public String getColumnIds() {
		return columnIds;
	}

	public void setColumnIds(String columnIds) {
		this.columnIds = columnIds;
	}

	public int getLimitCount() {
		return limitCount;
	}

	public void setLimitCount(int limitCount) {
		this.limitCount = limitCount;
	}

	public String getMoneyTypeName() {
		return moneyTypeName;
	}

	public void setMoneyTypeName(String moneyTypeName) {
		this.moneyTypeName = moneyTypeName;
	}

	public String getPriceId() {
		return priceId;
	}

	public void setPriceId(String priceId) {
		this.priceId = priceId;
	}

	public String getPriceVersionId() {
		return priceVersionId;
	}

	public void setPriceVersionId(String priceVersionId) {
		this.priceVersionId = priceVersionId;
	}

	public String getPriceValueId() {
		return priceValueId;
	}

	public void setPriceValueId(String priceValueId) {
		this.priceValueId = priceValueId;
	}

	public String getPriceEntityId() {
		return priceEntityId;
	}

	public void setPriceEntityId(String priceEntityId) {
		this.priceEntityId = priceEntityId;
	}

	public String getPriceEntityTypeId() {
		return priceEntityTypeId;
	}

	public void setPriceEntityTypeId(String priceEntityTypeId) {
		this.priceEntityTypeId = priceEntityTypeId;
	}

	public long getUnitWeight() {
		return unitWeight;
	}

	public void setUnitWeight(long unitWeight) {
		this.unitWeight = unitWeight;
	}


	public long getUnitVolume() {
		return unitVolume;
	}

	public void setUnitVolume(long unitVolume) {
		this.unitVolume = unitVolume;
	}

	public long getTotalVolume() {
		return totalVolume;
	}

	public void setTotalVolume(long totalVolume) {
		this.totalVolume = totalVolume;
	}

	public long getTotalWeight() {
		return totalWeight;
	}

	public void setTotalWeight(long totalWeight) {
		this.totalWeight = totalWeight;
	}

	public BigDecimal getTotalDiscount() {
		return totalDiscount;
	}

	public void setTotalDiscount(BigDecimal totalDiscount) {
		this.totalDiscount = totalDiscount;
	}

	/**
	 * Returns totalPrice minus totalDiscount: 100.00 with a discount of 15.00 gives 85.00. With
	 * totalDiscount null it returns totalPrice as is.
	 */
	public BigDecimal getTotalPayPrice() {
        try {
            if (totalDiscount!=null){
                return totalPrice.add(totalDiscount.negate());
            }else {
                return totalPrice;
            }
        } catch (Exception e) {
            System.out.println("...............BuyItem.java...Execution..productId="+productId+".....skuId="+skuId+".....realSkuId="+realSkuId);
            e.printStackTrace();
            return totalPrice;
        }
	}
	

	public String getItemKey() {
		return itemKey;
	}

	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List<BuyItem> getCombiItems() {
		return combiItems;
	}

	public void setCombiItems(List<BuyItem> combiItems) {
		this.combiItems = combiItems;
	}

	public BigDecimal getTotalPoints() {
		return totalPoints;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setTotalPoints(BigDecimal totalPoints) {
		this.totalPoints = totalPoints;
	}

	public BigDecimal getUnitPoints() {
		return unitPoints;
	}

	public void setUnitPoints(BigDecimal unitPoints) {
		this.unitPoints = unitPoints;
	}

	public String getAttrsString() {
		return attrsString;
	}

	public void setAttrsString(String attrsString) {
		this.attrsString = attrsString;
	}

	public JSONObject getAttrs() {
		return attrs;
	}

	public void setAttrs(JSONObject attrs) {
		this.attrs = attrs;
	}

	public boolean isPresent() {
        return present;
    }


    public void setPresent(boolean present) {
        this.present = present;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getProductVersionId() {
        return productVersionId;
    }

    public void setProductVersionId(String productVersionId) {
        this.productVersionId = productVersionId;
    }

    public String getRealSkuId() {
        return realSkuId;
    }

    public void setRealSkuId(String realSkuId) {
        this.realSkuId = realSkuId;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public BigDecimal getNumber() {
        return number;
    }

    public void setNumber(BigDecimal number) {
        this.number = number;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getMoneyTypeId() {
        return moneyTypeId;
    }

    public void setMoneyTypeId(String moneyTypeId) {
        this.moneyTypeId = moneyTypeId;
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRelatedSkuId() {
        return relatedSkuId;
    }

    public void setRelatedSkuId(String relatedSkuId) {
        this.relatedSkuId = relatedSkuId;
    }

    public String getRelatedProductId() {
        return relatedProductId;
    }

    public void setRelatedProductId(String relatedProductId) {
        this.relatedProductId = relatedProductId;
    }

    /**
     * The bean property here is specialPrice, not isSpecialPrice, and the same holds for the other
     * is-prefixed boolean fields below. Reflection-based mapping sees those shorter names.
     */
    public boolean isSpecialPrice() {
        return isSpecialPrice;
    }

    public void setSpecialPrice(boolean specialPrice) {
        isSpecialPrice = specialPrice;
    }

    public boolean isCombiProduct() {
        return isCombiProduct;
    }

    public void setCombiProduct(boolean combiProduct) {
        isCombiProduct = combiProduct;
    }

    public boolean isIntegralProduct() {
        return isIntegralProduct;
    }

    public void setIntegralProduct(boolean integralProduct) {
		isIntegralProduct = integralProduct;
	}

	public boolean isFreeGroupProduct() {
        return isFreeGroupProduct;
    }

    public void setFreeGroupProduct(boolean freeGroupProduct) {
        isFreeGroupProduct = freeGroupProduct;
    }

    public boolean isCalculated() {
        return isCalculated;
    }

    /**
     * calculatePrice uses this setter on its failure paths while it writes the other status fields
     * directly.
     */
    public void setCalculated(boolean calculated) {
        isCalculated = calculated;
    }

    public boolean isGood() {
        return isGood;
    }

    public void setGood(boolean good) {
        isGood = good;
    }

    public long getCalculatedTime() {
        return calculatedTime;
    }

    public void setCalculatedTime(long calculatedTime) {
        this.calculatedTime = calculatedTime;
    }

    public String getCalculateErrMsg() {
        return calculateErrMsg;
    }

    public void setCalculateErrMsg(String calculateErrMsg) {
        this.calculateErrMsg = calculateErrMsg;
    }

    /**
     * Rule results for this item, declared among the accessors. The field is null until
     * setRuleResults is called.
     */
    List<RuleResult> ruleResults;

    public List<RuleResult> getRuleResults() {
        return ruleResults;
    }

    public void setRuleResults(List<RuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }

    public String getBuyUserId() {
        return buyUserId;
    }

    public void setBuyUserId(String buyUserId) {
        this.buyUserId = buyUserId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * Looks up prices under the policy named normalPricePolicy for the current productId,
     * buyUserId, merchantId and quantity, then stores one entry's amounts. A missing price is
     * reported through calculateErrMsg, isGood and isCalculated rather than as an exception.
     * JSONException is declared for building the context.
     */
    public void calculatePrice() throws JSONException {

        // Context that lists two price factories in order, the first flagged as the base price.
        // Keys and values are unquoted, which the lenient org.json parser accepts.
        String priceContext="{factories:[{factory:MF,isBasePrice:true},{factory:RPF}]}";
        JSONObject jContext=new JSONObject(priceContext) ;
        // The parsed context goes to the helper as a Map.
        Map cxt= jContext.getObjectMap();
        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, buyUserId, merchantId, number.intValue(), cxt,"normalPricePolicy");

        // A null or empty price list ends the run as a failure: the error message is set, isGood
        // becomes false, the timestamp is taken and the item is marked calculated.
        if (prices == null || prices.size() == 0) {
            calculateErrMsg = "错误，商品没有可支付价格!";
            isGood = false;
            calculatedTime = System.currentTimeMillis();
            setCalculated(true);
            return;
        }
        // Uses the entry at index 1, the second in the list, as the price to pay.
        JSONObject jRealPayPriceValue = prices.get(1);

        // A null entry, or one with no keys, fails the same way as an empty list.
        if (jRealPayPriceValue == null || jRealPayPriceValue.length() == 0) {
            calculateErrMsg = "错误，商品没有可支付价格!";
            isGood = false;
            calculatedTime = System.currentTimeMillis();
            setCalculated(true);
            return;
        }

        // Amounts arrive as long values in hundredths, so 12345 becomes 123.45 after dividing by
        // 100. optLong yields 0 for a missing key, which gives a price of 0. Dividing by 100
        // always terminates, so divide without a MathContext raises no ArithmeticException.
        long totalPrice = jRealPayPriceValue.optLong("totalPrice");
        this.totalPrice = new BigDecimal(totalPrice).divide(new BigDecimal(100));

        this.unitPrice = new BigDecimal(jRealPayPriceValue.optLong("unitPrice")).divide(new BigDecimal(100));



        // Once both prices are stored, isGood is set to true and the timestamp is taken.
        isGood = true;
        calculatedTime = System.currentTimeMillis();
    }

	/**
	 * Integral amounts per unit and in total. They start at zero and calculatePrice never writes
	 * them.
	 */
	public BigDecimal getIntegralPrice() {
		return integralPrice;
	}

	public void setIntegralPrice(BigDecimal integralPrice) {
		this.integralPrice = integralPrice;
	}

	public BigDecimal getTotalIntegralPrice() {
		return totalIntegralPrice;
	}

	public void setTotalIntegralPrice(BigDecimal totalIntegralPrice) {
		this.totalIntegralPrice = totalIntegralPrice;
	}

	public BigDecimal getDepositPrice() {
		return depositPrice;
	}

	public void setDepositPrice(BigDecimal depositPrice) {
		this.depositPrice = depositPrice;
	}

	public BigDecimal getBalancePrice() {
		return balancePrice;
	}

	public void setBalancePrice(BigDecimal balancePrice) {
		this.balancePrice = balancePrice;
	}

	public BigDecimal getTotalDepositPrice() {
		return totalDepositPrice;
	}

	public void setTotalDepositPrice(BigDecimal totalDepositPrice) {
		this.totalDepositPrice = totalDepositPrice;
	}

	public BigDecimal getTotalBalancePrice() {
		return totalBalancePrice;
	}

	public void setTotalBalancePrice(BigDecimal totalBalancePrice) {
		this.totalBalancePrice = totalBalancePrice;
	}

	public BigDecimal getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
	}

	public BigDecimal getTaxPrice() {
		return taxPrice;
	}

	public void setTaxPrice(BigDecimal taxPrice) {
		this.taxPrice = taxPrice;
	}

	public BigDecimal getTotalTaxPrice() {
		return totalTaxPrice;
	}

	public void setTotalTaxPrice(BigDecimal totalTaxPrice) {
		this.totalTaxPrice = totalTaxPrice;
	}

	public long getAddTime() {
		return addTime;
	}

	public void setAddTime(long addTime) {
		this.addTime = addTime;
	}

	/**
	 * addPrice has no initialiser and stays null until set, while addTime above is a long that
	 * starts at 0.
	 */
	public BigDecimal getAddPrice() {
		return addPrice;
	}

	public void setAddPrice(BigDecimal addPrice) {
		this.addPrice = addPrice;
	}	
	
	
}
