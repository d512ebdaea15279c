/*
 * Holds one buyer's cart or order while rules run against it, and derives its money figures from
 * the items, the selected delivery rule and payment, and the amounts covered by deposit, wallet,
 * points, barcode and cards; order-level presents, used cards and executed rule results come from
 * RuleResultKeeper. Many totals are computed on each call from the items and presents rather than
 * stored, so they follow any change to items, presents or the selected delivery rule id.
 * calculateDealPrice is the mutating path: it reads the deal-price mode, allocates item-level
 * shared discounts for every item, then order-level shares per executed rule result, and finally
 * writes total and unit deal prices onto items, combination sub-items and presents, dropping
 * presents whose number is zero. The allocation steps share state only through sharedItemDiscount
 * and sharedOrderDiscount on items and presents, so item-level allocation must run before
 * order-level allocation, and deal prices must be read only after both.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.Card;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardBatch;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.StoredCard;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderSystemArgusUtil;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends RuleResultKeeper, whose getFreePresents, getLowPricePresents, getUsedCards, getGiveCards
 * and getExecutedRuleResults supply the order-level lists that the totals and discount allocations
 * below merge with the per-item lists.
 */
public class BuyOrderOrCart extends RuleResultKeeper {
	/**
	 * Device labels for buyingDevice; the field is a free string and nothing in this class checks
	 * it against these values.
	 */
	public static final String BuyingDevice_PC = "pc" ;
	public static final String BuyingDevice_Mobile = "mobile" ;

	String spec;
	String depositPoints;
    String buyerId;
    String userName;
    String merchantId;
    String payMerchantId;
    List<BuyItem> buyItems;
    List<RuleResult> ruleResults;
    String cartType;
    Address deliveryAddress;
    String cartKey;
    BigDecimal totalDeliveryFee;
    BigDecimal totalPrice;
    /**
     * Weight, volume and both discount totals start at zero rather than null, so sums and
     * comparisons on them work before any setter runs.
     */
    BigDecimal totalWeight = BigDecimal.ZERO;
    BigDecimal totalVolume = BigDecimal.ZERO;
    /**
     * getTotalOrderDiscount calls setScale on this field directly, so setting it to null would
     * make that getter throw, along with getTotalPayPrice and every total built on it.
     */
    BigDecimal totalOrderDiscount = BigDecimal.ZERO;
    /**
     * Sign matters here: getFinalDeliveryFee subtracts a zero or positive value from the fee,
     * while any negative value makes the fee zero outright.
     */
    BigDecimal totalDeliveryFeeDiscount = BigDecimal.ZERO;
    /**
     * The amounts paid by deposit, wallet, points and barcode may stay null; their getters turn
     * null into zero, so the payment sums treat an unset amount as nothing paid.
     */
    BigDecimal useDepositAmount;
    BigDecimal useMyWalletAmount;
    BigDecimal usePointAmount;
    BigDecimal barcodePayAmount;
    BigDecimal totalIntegralPrice;
    BigDecimal totalTaxPrice;
    /**
     * When positive, this figure is returned as is by getTotalUseCardAmount instead of summing the
     * used cards, and it is not capped there.
     */
    BigDecimal cardTotalAmount;
	
	public BigDecimal getCardTotalAmount() {
		return cardTotalAmount;
	}

	public void setCardTotalAmount(BigDecimal cardTotalAmount) {
		this.cardTotalAmount = cardTotalAmount;
	}

	/**
	 * Fields for region, delivery time, delivery rule and delivery point hold the buyer's choices;
	 * getSelectedDeliveryRuleResult matches selectedDeliveryRuleId against
	 * availableDeliveryRuleResults to find the fee.
	 */
	String regionId;
    String selectedDeliveryTime;
    String selectedDeliveryRuleId;
    String selectedDeliveryPointId;
    String deliveryPointRegionId;
    boolean notDelivery;
    List<DeliveryTime> availableDeliveryTimes;
    String selectedPaymentId;

    String selectedPaymentName;

    List<PresentRecord> allPresents = new ArrayList<PresentRecord>();
    List<DeliveryRuleResult> availableDeliveryRuleResults;

    /**
     * Card batch list and the card amount and count limits are set from outside;
     * getCanUseCardAmount caps the amount at the current pay price when it is read.
     */
    List<CardBatch> allCardBatches;
    BigDecimal canUseCardAmount;
    int canUseCardNumber;

    OrderType orderType;
    
    String merchantName;
    Map invoiceInfo;
    String description;
    boolean isGift = false;	
    String giftRegionId;
    boolean enableCOD = true;//货到付款是否可用
    
    /** 是否购买时自动使用代金券支付 */
    boolean autoUseCard;
    /** 代金券id */
    List<String>  selectedCardIds; //选择的抵用券
    
    /** 每个代金券对应的使用额度(Map<代金券ID, 使用代金券金额>) */
    JSONObject selectedCardBatchUseAmount;
    
    BigDecimal IntegralProportion;
    
    public BigDecimal getIntegralProportion() {
		return IntegralProportion;
	}

	public void setIntegralProportion(BigDecimal integralProportion) {
		IntegralProportion = integralProportion;
	}
	
	public boolean isFastDelivery() {
		return isFastDelivery;
	}

	public boolean  isGift() {
		return isGift;
	}

	public void setIsGift(boolean isGift) {
		this.isGift = isGift;
	}
	public String getGiftRegionId() {
		return giftRegionId;
	}

	public void setGiftRegionId(String giftRegionId) {
		this.giftRegionId = giftRegionId;
	}

	public void setIsFastDelivery(boolean isFastDelivery) {
		this.isFastDelivery = isFastDelivery;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getBuyingDevice() {
		return buyingDevice;
	}

	public void setBuyingDevice(String buyingDevice) {
		this.buyingDevice = buyingDevice;
	}

	public boolean isNotDelivery() {
		return notDelivery;
	}

	public void setNotDelivery(boolean notDelivery) {
		this.notDelivery = notDelivery;
	}

	public String getPayMerchantId() {
		return payMerchantId;
	}

	public void setPayMerchantId(String payMerchantId) {
		this.payMerchantId = payMerchantId;
	}

	/**
	 * Items that are not published are skipped, so only published items can make this false. An
	 * empty list gives true, and a null buyItems list makes the loop throw NullPointerException.
	 */
	public boolean isAllChecked(){
		for(BuyItem buyItem : buyItems){
			if(!buyItem.isPublishState()){
				continue;
			}
			if(!buyItem.isChecked())
				return false;
		}
		return true;
	}

	public boolean isEnableCOD() {
		return enableCOD;
	}

	public void setEnableCOD(boolean enableCOD) {
		this.enableCOD = enableCOD;
	}

	
	
	public boolean isAutoUseCard() {
		return autoUseCard;
	}
	public void setAutoUseCard(boolean autoUseCard) {
		this.autoUseCard = autoUseCard;
	}

	
	public List<String> getSelectedCardIds() {
		return selectedCardIds;
	}

	public void setSelectedCardIds(List<String> selectedCardIds) {
		this.selectedCardIds = selectedCardIds;
	}

	public JSONObject getSelectedCardBatchUseAmount() {
		return selectedCardBatchUseAmount;
	}

	public void setSelectedCardBatchUseAmount(
			JSONObject selectedCardBatchUseAmount) {
		this.selectedCardBatchUseAmount = selectedCardBatchUseAmount;
	}

	public String getDepositPoints() {
		return depositPoints;
	}

	public void setDepositPoints(String depositPoints) {
		this.depositPoints = depositPoints;
	}


	public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    

	public String getSelectedPaymentId() {
		return selectedPaymentId;
	}

	public void setSelectedPaymentId(String selectedPaymentId) {
		this.selectedPaymentId = selectedPaymentId;
	}

	public String getSelectedPaymentName() {
		return selectedPaymentName;
	}

	public void setSelectedPaymentName(String selectedPaymentName) {
		this.selectedPaymentName = selectedPaymentName;
	}

	/**
	 * Sums the points of every item, checked or not; items whose total points are null add
	 * nothing, and a cart with no points returns zero.
	 */
	public BigDecimal getTotalGivePoints() {
		BigDecimal givePoints = BigDecimal.ZERO;
		for (BuyItem item : this.getBuyItems()) {
			if (item.getTotalPoints()!=null) {

				givePoints = givePoints.add(item.getTotalPoints());
			}
		}
		return givePoints;
	}

    /**
     * The fee comes from the selected delivery rule result, found by a scan of
     * availableDeliveryRuleResults on each call. With no selected rule, or a rule whose total
     * price is null, the fee is zero.
     */
    public BigDecimal getFinalDeliveryFee(){
      BigDecimal totalDeliveryFee = BigDecimal.ZERO;
      if (getSelectedDeliveryRuleResult()==null||getSelectedDeliveryRuleResult().getTotalPrice()==null) {
            return totalDeliveryFee;
      }
      totalDeliveryFee = getSelectedDeliveryRuleResult().getTotalPrice();
        
      // A zero or positive discount is subtracted and the result floored at zero: a fee of 12 with
      // a discount of 5 gives 7, with a discount of 15 gives -3, floored to 0. A null discount
      // leaves the full fee.
      if(getTotalDeliveryFeeDiscount()!=null && getTotalDeliveryFeeDiscount().compareTo(BigDecimal.ZERO) >= 0){
          totalDeliveryFee =  totalDeliveryFee.add(getTotalDeliveryFeeDiscount().negate());
          if (totalDeliveryFee.compareTo(BigDecimal.ZERO)<0) { //运费不能为负
			totalDeliveryFee=BigDecimal.ZERO;
		}
      }else if(getTotalDeliveryFeeDiscount()!=null && getTotalDeliveryFeeDiscount().compareTo(BigDecimal.ZERO) < 0 ){
          totalDeliveryFee =BigDecimal.ZERO;
      }
      return totalDeliveryFee;
    }
    
    /**
     * Pay price for the goods plus the fee after its discount, before any deposit, wallet, point,
     * barcode or card payment is taken off. Any exception, such as a null buyItems list, is
     * printed and null is returned, so callers must handle null.
     */
    public BigDecimal getFinalPayAmount(){
        try {
            BigDecimal result =getTotalPayPrice();
            BigDecimal totalDeliveryFee = getFinalDeliveryFee();
            
            result = result.add(totalDeliveryFee);
            
            return result;
        } catch (Exception e) {
        	e.printStackTrace();
            return null;
        }
    }
    /**
     * 还需支付的金额（货品金额+运费-使用预存款-使用钱包-使用积分-条码支付-使用代金券）
     */
    public BigDecimal getFinalNeedPayAmount(){
        // Goods pay price and fee are read once and reused, so the card cap below compares against
        // the same pay price that went into the sum.
        try {
            BigDecimal totalPayPrice = getTotalPayPrice();
            BigDecimal totalDeliveryFee = getFinalDeliveryFee();
            
            BigDecimal result = totalPayPrice.add(totalDeliveryFee);
            
            // Unset amounts come back from their getters as zero, so each subtraction takes off
            // nothing for a payment method that was not used.
            if (this.getUseDepositAmount()!=null) {
                result = result.add(getUseDepositAmount().negate());
            }
            if (this.getUseMyWalletAmount()!=null) {
                result = result.add(getUseMyWalletAmount().negate());
            }
            if (this.getUsePointAmount()!=null) {
                result = result.add(getUsePointAmount().negate());
            }
            if (this.getBarcodePayAmount()!=null) {
                result = result.add(getBarcodePayAmount().negate());
            }
            // Cards are capped at the goods pay price so they never cover the delivery fee. With a
            // pay price of 100, a fee of 10, a deposit of 20 and cards worth 120, the cards count
            // as 100 and the result is 110 - 20 - 100 = -10, which the floor below turns into 0.
            BigDecimal totalUseCardAmount = getTotalUseCardAmount();
            if (totalUseCardAmount!=null) {
				// getTotalUseCardAmount caps only the summed card amounts; a positive
				// cardTotalAmount reaches here uncapped, so this cap is what holds it to the pay
				// price.
				if (totalUseCardAmount.compareTo(totalPayPrice)>0) {
					totalUseCardAmount = totalPayPrice;
				}
				result=result.add(totalUseCardAmount.negate());
            }
            // Payments that exceed the amount due give a negative result; the buyer then owes zero
            // rather than a refund figure.
            if(result.compareTo(BigDecimal.ZERO)<0){
            	result = BigDecimal.ZERO;
            }
            
            return result;
        } catch (Exception e) {
        	e.printStackTrace();
            return null;
        }
    }
    /**
     * 已支付的全部金额（使用预存款+使用钱包+使用积分+条码支付+使用代金券+积分抵扣金额）
     */
    public BigDecimal getAlreadyPaidAmount(){
        // Sums every payment source plus the integral amount, floored at zero. Any exception is
        // printed and the result reset to zero, unlike getFinalNeedPayAmount, which returns null
        // on failure.
        BigDecimal result = new BigDecimal(0);
        try {
        	if (this.getUseDepositAmount()!=null) {
        		result = result.add(getUseDepositAmount());
        	}
        	if (this.getUseMyWalletAmount()!=null) {
        		result = result.add(getUseMyWalletAmount());
        	}
        	if (this.getUsePointAmount()!=null) {
        		result = result.add(getUsePointAmount());
        	}
        	if (this.getBarcodePayAmount()!=null) {
        		result = result.add(getBarcodePayAmount());
        	}
        	// getTotalUseCardAmount is called twice here, and each call sums the used cards again
        	// and re-reads the pay price.
        	if (this.getTotalUseCardAmount()!=null) {
				result = result.add(getTotalUseCardAmount());
			}
        	if (this.getTotalIntegralAmount()!=null) {
				result = result.add(getTotalIntegralAmount());
			}
        	if(result.compareTo(BigDecimal.ZERO)<0){
        		result = BigDecimal.ZERO;
        	}
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new BigDecimal(0);
        }
        return result;
    }

    public BigDecimal getTotalUseCardAmount(){
    	// A null, zero or negative cardTotalAmount falls through to summing the cards.
    	BigDecimal cardTotalAmount = this.getCardTotalAmount(); //已设置卡支付总额时直接返回该值
    	if (cardTotalAmount!=null && cardTotalAmount.compareTo(BigDecimal.ZERO)>0) {
    		return cardTotalAmount;
		}
        // Sums the amounts of item-level and order-level used cards and caps the total at the
        // goods pay price: cards of 30 and 50 against a pay price of 60 give 60. A card with a
        // null amount makes the sum throw.
        BigDecimal useCardMoneyAmount = BigDecimal.ZERO;
        for (Card card : getAllUsedCards()) {
            useCardMoneyAmount = useCardMoneyAmount.add(card.getAmount());
        }
        BigDecimal totalPayPrice = getTotalPayPrice();
        if (useCardMoneyAmount.compareTo(totalPayPrice) > 0) {
            useCardMoneyAmount = totalPayPrice;
        }
        
        return useCardMoneyAmount;
    }

    //计算总的优惠金额(不包含代金券)：金额满减优惠、总费用满减优惠、物流费满减优惠
    public BigDecimal getTotalDiscountIncludeDeliveryFeeDiscount(){
        // Item discounts that are null are skipped. A positive delivery discount is added as is,
        // even when it is larger than the fee; a negative one counts the whole selected fee
        // instead, so a fee of 12 with a discount of -1 adds 12. A zero delivery discount adds
        // nothing.
        BigDecimal totalDiscount = BigDecimal.ZERO;
        if(this.getBuyItems() != null){
            for(BuyItem item : this.getBuyItems()){
                if(item.getTotalDiscount() != null)
                    totalDiscount = totalDiscount.add(item.getTotalDiscount());
            }
        }
        if(this.getTotalOrderDiscount() != null)
            totalDiscount = totalDiscount.add(this.getTotalOrderDiscount());
        if(this.getTotalDeliveryFeeDiscount() != null && this.getTotalDeliveryFeeDiscount().compareTo(BigDecimal.ZERO) > 0)
            totalDiscount = totalDiscount.add(this.getTotalDeliveryFeeDiscount());
        else if(this.getTotalDeliveryFeeDiscount() != null
                && this.getTotalDeliveryFeeDiscount().compareTo(BigDecimal.ZERO) < 0
                && this.getSelectedDeliveryRuleResult() != null
                && this.getSelectedDeliveryRuleResult().getTotalPrice() != null){
            totalDiscount = totalDiscount.add(this.getSelectedDeliveryRuleResult().getTotalPrice());
        }
        return totalDiscount;
    }
    
    //计算总的优惠金额(不包含代金券)：金额满减优惠、总费用满减优惠
    public BigDecimal getTotalProductDiscount() throws Exception{
    	// The same mode switch as calculateDealPrice: with mode "1" the result is the sum of item
    	// discounts plus the rounded order discount, otherwise only the rounded order discount.
    	// Whatever getDealPriceMode throws is passed on to the caller.
    	String mode = OrderSystemArgusUtil.getDealPriceMode();
    	if(StringUtils.equals(mode, "1")){
    		BigDecimal totalDiscount = BigDecimal.ZERO;
	        if(this.getBuyItems() != null){
	            for(BuyItem item : this.getBuyItems()){
	                if(item.getTotalDiscount() != null)
	                    totalDiscount = totalDiscount.add(item.getTotalDiscount());
	            }
	        }
	        if(this.getTotalOrderDiscount() != null)
	            totalDiscount = totalDiscount.add(this.getTotalOrderDiscount());
	        return totalDiscount;
    		
    	}else{
    		return getTotalOrderDiscount();
    	}
    }

    public List<CardRecord> getAllGiveCards(){
        // Returns a new list of item-level give cards followed by order-level ones. When buyItems
        // is null the method returns early, so order-level give cards are not included in that
        // case.
        List<CardRecord> result = new ArrayList<CardRecord>();
        if(this.getBuyItems() == null) return result;

        for(BuyItem item : this.getBuyItems()){
            if(item.getGiveCards() != null){
                result.addAll(item.getGiveCards());
            }
        }
        if(this.getGiveCards() != null){
            result.addAll(this.getGiveCards());
        }
        return result;
    }

    public List<CardBatch> getAllCardBatches() {
        return allCardBatches;
    }

    public void setAllCardBatches(List<CardBatch> allCardBatches) {
        this.allCardBatches = allCardBatches;
    }

    public BigDecimal getCanUseCardAmount() {
        // A null limit is returned as null. A limit above the current pay price is capped and the
        // capped value is written back into the field, so a later rise in pay price does not
        // restore the earlier limit: a limit of 80 read while the pay price is 50 stays 50
        // afterwards.
        BigDecimal totalPayPrice = this.getTotalPayPrice();
        if (canUseCardAmount != null && canUseCardAmount.compareTo(totalPayPrice) > 0){
            canUseCardAmount = totalPayPrice;
        }
        return canUseCardAmount;
    }

    public void setCanUseCardAmount(BigDecimal canUseCardAmount) {
        this.canUseCardAmount = canUseCardAmount;
    }

    public int getCanUseCardNumber() {
        return canUseCardNumber;
    }

    public void setCanUseCardNumber(int canUseCardNumber) {
        this.canUseCardNumber = canUseCardNumber;
    }

    public BigDecimal getUseDepositAmount() {
        // Returns zero instead of null so the payment sums can add without null checks; the
        // getters for wallet, point and barcode amounts follow the same rule.
        if (useDepositAmount == null) {
            return BigDecimal.ZERO;
        }
        return useDepositAmount;
    }

    public void setUseDepositAmount(BigDecimal useDepositAmount) {
        this.useDepositAmount = useDepositAmount;
    }

    public BigDecimal getUseMyWalletAmount() {
        if (useMyWalletAmount == null) {
            return BigDecimal.ZERO;
        }
        return useMyWalletAmount;
    }

    public void setUseMyWalletAmount(BigDecimal useMyWalletAmount) {
        this.useMyWalletAmount = useMyWalletAmount;
    }

    public BigDecimal getUsePointAmount() {
        if (usePointAmount == null) {
            return BigDecimal.ZERO;
        }
        return usePointAmount;
    }
    
    public void  setBarcodePayAmount(BigDecimal barcodePayAmount){
    	this.barcodePayAmount = barcodePayAmount;
    }
    
    public BigDecimal getBarcodePayAmount(){
    	if (barcodePayAmount==null) {
			return BigDecimal.ZERO;
		}else {
			return barcodePayAmount;
		}
    	        
    }

    public BigDecimal getUsePointAmountIntegral() throws Exception {

        // Passes the point amount as a double to AccountFunction.getAccountDeductionAmount and
        // wraps the double it returns in a BigDecimal; exceptions from that call reach the caller.
        return new BigDecimal(AccountFunction.getAccountDeductionAmount(getUsePointAmount().doubleValue()));
    }

    public void setUsePointAmount(BigDecimal usePointAmount) {
        this.usePointAmount = usePointAmount;
    }

    public String getSelectedDeliveryPointId() {
        return selectedDeliveryPointId;
    }

    public void setSelectedDeliveryPointId(String selectedDeliveryPointId) {
        this.selectedDeliveryPointId = selectedDeliveryPointId;
    }
    public String getSelectedDeliveryTime() {
        return selectedDeliveryTime;
    }

    public DeliveryRuleResult getSelectedDeliveryRuleResult() {
        // Returns the first entry whose rule id equals selectedDeliveryRuleId, compared with
        // StringUtils.equals, so a null selection matches only a rule with a null id. Returns null
        // when the list is null or nothing matches; every fee method relies on this lookup.
        if (availableDeliveryRuleResults == null) {
            return null;
        }
        for (DeliveryRuleResult r : availableDeliveryRuleResults) {
            if (StringUtils.equals(r.getRuleId(), selectedDeliveryRuleId)) {
                return r;
            }
        }
        return null;
    }

    public void setSelectedDeliveryTime(String selectedDeliveryTime) {
        this.selectedDeliveryTime = selectedDeliveryTime;
    }

    public String getSelectedDeliveryRuleId() {
        return selectedDeliveryRuleId;
    }

    public void setSelectedDeliveryRuleId(String selectedDeliveryRuleId) {
        this.selectedDeliveryRuleId = selectedDeliveryRuleId;
    }

    public List<DeliveryRuleResult> getAvailableDeliveryRuleResults() {
        return availableDeliveryRuleResults;
    }

    public void setAvailableDeliveryRuleResults(List<DeliveryRuleResult> availableDeliveryRuleResults) {
        this.availableDeliveryRuleResults = availableDeliveryRuleResults;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public List<PresentRecord> getAllPresents() {
        // Builds a fresh list on every call, item free and low-price presents first and then
        // order-level ones, so adding to the returned list changes nothing stored on the order.
        List<PresentRecord> prs=new ArrayList<PresentRecord>();
        if (this.getBuyItems() != null) {
            for (BuyItem item:this.getBuyItems()){
                if (item.getFreePresents()!=null)
                    prs.addAll(item.getFreePresents());
                if (item.getLowPricePresents()!=null)
                    prs.addAll(item.getLowPricePresents());
            }
        }
        if (this.getFreePresents()!=null)
            prs.addAll(this.getFreePresents());
        if (this.getLowPricePresents()!=null)
            prs.addAll(this.getLowPricePresents());
        return prs;
    }

    public BigDecimal getTotalDeliveryFeeDiscount() {
        return totalDeliveryFeeDiscount;
    }

    public void setTotalDeliveryFeeDiscount(BigDecimal totalDeliveryFeeDiscount) {
        this.totalDeliveryFeeDiscount = totalDeliveryFeeDiscount;
    }

    public BigDecimal getTotalOrderDiscount() {
        // Rounds half up to two places on every read while the stored value keeps its full scale:
        // a stored 3.455 reads as 3.46. Every total that takes off the order discount uses this
        // rounded figure.
        return totalOrderDiscount.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public void setTotalOrderDiscount(BigDecimal totalOrderDiscount) {
        this.totalOrderDiscount = totalOrderDiscount;
    }

    public BigDecimal getTotalOrderProductPrice() {
      // Adds the original total price of each checked item that is published or a combination
      // product, plus its low-price presents at price times number; order-level low-price presents
      // are always added. The result is rounded half even, so 10.125 becomes 10.12.
      BigDecimal totalPrice = BigDecimal.ZERO;
      List<BuyItem> buyItems = this.getBuyItems();
      if (buyItems == null || buyItems.size() == 0) {
        return totalPrice;
      }
      for (BuyItem item:buyItems) {
    	//只统计已勾选且已上架(或组合商品)的项目
        if (item.isChecked() && (item.isPublishState()||item.isCombiProduct())) {
          if (item.getTotalPrice()!=null) {
            totalPrice = totalPrice.add(item.getTotalPrice());
          }
          // Item low-price present lists are iterated without a null check, so each counted item
          // must carry a list, possibly empty.
          for(PresentRecord pr : item.getLowPricePresents()){
        	  totalPrice = totalPrice.add(pr.getPrice().multiply(pr.getNumber()));
          }
        }
      }
	  if(this.getLowPricePresents() != null)
	        for(PresentRecord pr : this.getLowPricePresents()) {
	      	  totalPrice = totalPrice.add(pr.getPrice().multiply(pr.getNumber()));
	        }
        totalPrice= totalPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN);
      return totalPrice;
    }

    void calculateItemSharedDiscount(BuyItem item){//处理明细项及其赠品的分摊优惠
        // Spreads the item's whole discount, original value of item and presents minus what is
        // paid for them, over the item and its presents in proportion to original value. Item
        // total 100 paid 80, a free present worth 20, a low-price present worth 30 sold at 10 x 1:
        // origin 150, paid 90, discount 60, ratio 0.4, so shares are 40, 8 and 12 with nothing
        // left over.
        BigDecimal totalOrigin = item.getTotalPrice();
        BigDecimal totalItemPayAmount = item.getTotalPayPrice();
        for(PresentRecord p : item.getFreePresents()){
            totalOrigin = totalOrigin.add(p.getOriginTotalPrice() == null? BigDecimal.ZERO : p.getOriginTotalPrice());
        }
        for(PresentRecord p : item.getLowPricePresents()){
            totalOrigin = totalOrigin.add(p.getOriginTotalPrice() == null? BigDecimal.ZERO : p.getOriginTotalPrice());
            totalItemPayAmount = totalItemPayAmount.add(p.getPrice().multiply(p.getNumber()));
        }

        // For free presents only the origin counts as value, since nothing is paid for them;
        // low-price presents add their paid price times number to the paid side.
        BigDecimal allDiscount = totalOrigin.add(totalItemPayAmount.negate());
        BigDecimal ratio = BigDecimal.ZERO;
        // With a zero total origin the ratio stays zero, so every present share is zero and the
        // whole difference reaches the item through the remainder step below.
        if(totalOrigin.compareTo(BigDecimal.ZERO) > 0){
            ratio = allDiscount.divide(totalOrigin,9,BigDecimal.ROUND_HALF_EVEN);
        }
        BigDecimal share = ratio.multiply(item.getTotalPrice());
        share = share.setScale(2,BigDecimal.ROUND_HALF_UP);

        BigDecimal remainedDiscount = allDiscount;
        item.setSharedItemDiscount(share);
        remainedDiscount = remainedDiscount.add(share.negate());

        // The share loops multiply each present's origin total directly, so unlike the summing
        // loops above they need a non-null origin on every present.
        for(PresentRecord p : item.getFreePresents()){
            share = ratio.multiply(p.getOriginTotalPrice());
            share = share.setScale(2,BigDecimal.ROUND_HALF_UP);
            p.setSharedItemDiscount(share);
            remainedDiscount = remainedDiscount.add(share.negate());
        }
        for(PresentRecord p : item.getLowPricePresents()){
            share = ratio.multiply(p.getOriginTotalPrice());
            share = share.setScale(2,BigDecimal.ROUND_HALF_UP);
            p.setSharedItemDiscount(share);
            remainedDiscount = remainedDiscount.add(share.negate());
        }
        // Rounding each share to two places can leave a few cents unassigned; they are added to
        // the item itself so that item and present shares sum exactly to the whole discount.
        if(remainedDiscount.compareTo(BigDecimal.ZERO) != 0){
            item.setSharedItemDiscount(item.getSharedItemDiscount().add(remainedDiscount));
        }
    }

    void calculateItemSharedDiscountByRealPrice(BuyItem item){//按实付金额计算明细项的分摊优惠
        // Real-price mode: the item's share is simply its original total minus its pay price. If
        // either is null the subtraction throws, the exception is swallowed and the share stays
        // zero.
        BigDecimal share = BigDecimal.ZERO;
    	try {
            share = item.getTotalPrice().subtract(item.getTotalPayPrice());
		} catch (Exception e) {
		}
        item.setSharedItemDiscount(share);

        // A free present's share is its whole origin total, so its deal price later comes out as
        // zero.
        for(PresentRecord p : item.getFreePresents()){
            share = (p.getOriginTotalPrice() == null? BigDecimal.ZERO : p.getOriginTotalPrice());
            p.setSharedItemDiscount(share);
        }
        
        // A low-price present's share is origin minus price times number, floored at zero: origin
        // 30 sold at 10 x 1 gives 20, while origin 5 sold at 10 x 1 gives 0.
        for(PresentRecord p : item.getLowPricePresents()){
            share = (p.getOriginTotalPrice() == null? BigDecimal.ZERO : p.getOriginTotalPrice()).subtract(p.getPrice().multiply(p.getNumber()));
            if(share.compareTo(BigDecimal.ZERO) < 0) {
            	p.setSharedItemDiscount(BigDecimal.ZERO);
            	continue;
            }
            p.setSharedItemDiscount(share);
        }
    }
    
    //获取实付
    BigDecimal getTotalRealPrice(){
        // Sums the pay price of every item, checked or not, plus item and order-level low-price
        // presents at price times number; this is the base for the whole-order real-price
        // allocation.
        BigDecimal totalOrigin = BigDecimal.ZERO;
        for(BuyItem item : this.getBuyItems()){
            totalOrigin = totalOrigin.add(item.getTotalPayPrice());
            for(PresentRecord p : item.getLowPricePresents()){
                totalOrigin = totalOrigin.add(p.getPrice().multiply(p.getNumber()));
            }
        }
        for(PresentRecord p : this.getLowPricePresents()){
            totalOrigin = totalOrigin.add(p.getPrice().multiply(p.getNumber()));
        }
        return totalOrigin;
    }
    
    private BigDecimal getTotalOriginPrice() {
        // Sums original value net of item-level shares for items and their presents, plus the full
        // origin of order-level presents; item shares must already be set, since a null share
        // makes negate throw.
        BigDecimal totalOrigin = BigDecimal.ZERO;
        for(BuyItem item : this.getBuyItems()){
            totalOrigin = totalOrigin.add(item.getTotalPrice()).add(item.getSharedItemDiscount().negate());
            for(PresentRecord p : item.getFreePresents()){
                totalOrigin = totalOrigin.add(p.getOriginTotalPrice()).add(p.getSharedItemDiscount().negate());
            }
            for(PresentRecord p : item.getLowPricePresents()){
                totalOrigin = totalOrigin.add(p.getOriginTotalPrice()).add(p.getSharedItemDiscount().negate());
            }
        }
        for(PresentRecord p : this.getFreePresents()){
            totalOrigin = totalOrigin.add(p.getOriginTotalPrice());
        }
        for(PresentRecord p : this.getLowPricePresents()){
            totalOrigin = totalOrigin.add(p.getOriginTotalPrice());
        }

        return totalOrigin;
    }
    
    private BigDecimal getItemsTotalRealPrice(List<String> itemIds){
    	// Same sum as getTotalRealPrice, limited to items whose id appears in itemIds; order-level
    	// presents are not included.
    	BigDecimal totalPrice = BigDecimal.ZERO;
    	for (BuyItem buyItem : this.getBuyItems()) {
    		String itemId = buyItem.getItemId();
    		if (!itemIds.contains(itemId)) {
				continue;
            }else {
            	totalPrice = totalPrice.add(buyItem.getTotalPayPrice());
                for(PresentRecord p : buyItem.getLowPricePresents()){
                    totalPrice = totalPrice.add(p.getPrice().multiply(p.getNumber()));
                }
			}
		}
    	return totalPrice;
    }

    private BigDecimal getItemsTotalOriginPrice(List<String> itemIds){
    	// Original value net of item-level shares, limited to the listed items and their own
    	// presents; it is the base for each rule's ratio in calculateOrderSharedDiscountNew, so
    	// item shares must be allocated first.
    	BigDecimal totalPrice = BigDecimal.ZERO;
    	for (BuyItem buyItem : this.getBuyItems()) {
    		String itemId = buyItem.getItemId();
    		if (!itemIds.contains(itemId)) {
				continue;
            }else {
            	totalPrice = totalPrice.add(buyItem.getTotalPrice()).add(buyItem.getSharedItemDiscount().negate());
                for(PresentRecord p : buyItem.getFreePresents()){
                    totalPrice = totalPrice.add(p.getOriginTotalPrice()).add(p.getSharedItemDiscount().negate());
                }
                for(PresentRecord p : buyItem.getLowPricePresents()){
                    totalPrice = totalPrice.add(p.getOriginTotalPrice()).add(p.getSharedItemDiscount().negate());
                }
            }
		}
    	return totalPrice;
    }

    
    //重置订单优惠分摊
    protected void resetOrderSharedDiscount(){
        // The per-rule allocations add to whatever sharedOrderDiscount already holds, so every
        // target starts from zero here; without this, a second run would stack on the first.
        for(BuyItem item : this.getBuyItems()){
            item.setSharedOrderDiscount(BigDecimal.ZERO);
            for(PresentRecord p : item.getLowPricePresents()){
                p.setSharedOrderDiscount(BigDecimal.ZERO);
            }
            for(PresentRecord p : item.getFreePresents()){
                p.setSharedOrderDiscount(BigDecimal.ZERO);
            }
        }
        for(PresentRecord p : this.getLowPricePresents()){
            p.setSharedOrderDiscount(BigDecimal.ZERO);
        }
        for(PresentRecord p : this.getFreePresents()){
            p.setSharedOrderDiscount(BigDecimal.ZERO);
        }
    }
    
    //按原价计算订单优惠分摊
    protected void calculateOrderSharedDiscountNew(){
        // Shares each executed rule's discount over its listed items in proportion to their value
        // net of item shares. For rule "ods" with extraInfo "10" over items A (60) and B (40) the
        // ratio is 0.1, giving 6 and 4. With three items of 30 each the ratio is 0.111111111, each
        // gets 3.33, and the leftover 0.01 goes to the item listed last.
        resetOrderSharedDiscount();
        for (RuleResult ruleResult : this.getExecutedRuleResults()) {
        	// Only rule types "ods", "opr" and "olpbr" are handled; other executed rule results
        	// are passed over.
        	if(ruleResult.getType().equals("ods")||ruleResult.getType().equals("opr")||ruleResult.getType().equals("olpbr")){
        		List<String> itemIds = ruleResult.getItemIds();
        		String discountStr =  null;
        		// The amount to share: for "ods" the numeric text in extraInfo; for "opr" the
        		// origin total of order-level free presents carrying this rule id; for "olpbr"
        		// origin minus paid price of order-level low-price presents carrying this rule id.
        		if(ruleResult.getType().equals("ods")) {
	            	discountStr = ruleResult.getExtraInfo();
        		}else if(ruleResult.getType().equals("opr")) {
        			BigDecimal discount = BigDecimal.ZERO;
        			for (PresentRecord p : this.getFreePresents()) {
	            		if(StringUtils.equals(p.getRuleId(), ruleResult.getRuleId())) {
	            			discount = discount.add(p.getOriginTotalPrice());
						}
					}
	            	discountStr = discount.toString();
        		}else {
        			BigDecimal discount = BigDecimal.ZERO;
        			for (PresentRecord p : this.getLowPricePresents()) {
	            		if(StringUtils.equals(p.getRuleId(), ruleResult.getRuleId())) {
	            			discount = discount.add(p.getOriginTotalPrice()).add(p.getPrice().multiply(p.getNumber()).negate());
						}
					}
	            	discountStr = discount.toString();
				}
        		
        		// Rules with no listed items, a string that Util.isNumb rejects, or an amount of
        		// zero or less are skipped. Because of short-circuit evaluation the BigDecimal is
        		// only built after isNumb accepts the string.
        		if(itemIds==null||itemIds.size()==0||!Util.isNumb(discountStr)||new BigDecimal(discountStr).compareTo(BigDecimal.ZERO)<=0) {
    		        continue;
    		    }
				
		        BigDecimal originTotalPrice = getItemsTotalOriginPrice(itemIds);// 计算商品的总原价
		        
			    // The presents whose value makes up the discount are added to the base as well, so
			    // they take a share of it alongside the listed items.
			    if (ruleResult.getType().equals("opr")) {
        			for (PresentRecord p : this.getFreePresents()) {
	            		if(StringUtils.equals(p.getRuleId(), ruleResult.getRuleId())) {
	            			originTotalPrice = originTotalPrice.add( p.getOriginTotalPrice());
						}
					}
				}else if(ruleResult.getType().equals("olpbr")) {
					for (PresentRecord p : this.getLowPricePresents()) {
	            		if(StringUtils.equals(p.getRuleId(), ruleResult.getRuleId())) {
	            			originTotalPrice = originTotalPrice.add(p.getOriginTotalPrice()).add(p.getPrice().multiply(p.getNumber()).negate());
						}
					}
				}
		        
		        BigDecimal discount = new BigDecimal(discountStr); // 优惠总额
		        BigDecimal ratio = BigDecimal.ZERO;
		        // A zero base leaves the ratio at zero, so the whole discount ends up on one item
		        // through the remainder step.
		        if(originTotalPrice.compareTo(BigDecimal.ZERO) > 0){
		            ratio = discount.divide(originTotalPrice,9,BigDecimal.ROUND_HALF_EVEN);
		        }
		        
		        BigDecimal remainedDiscount = discount;
		        for (BuyItem item : this.getBuyItems()) {
		        	String itemId = item.getItemId();
		        	if (!itemIds.contains(itemId)) {
						continue;
					}else {
						// The base for an item is its original total minus its item-level share,
						// which is why item-level allocation has to run before this method.
						BigDecimal sharedDiscount = item.getTotalPrice().add(item.getSharedItemDiscount().negate()).multiply(ratio);
			            sharedDiscount = sharedDiscount.setScale(2,BigDecimal.ROUND_HALF_UP);
			            BigDecimal alreadySharedDiscount = item.getSharedOrderDiscount();
			            // Shares from several rules add up on the same item; a null running value
			            // is replaced by this rule's share.
			            alreadySharedDiscount = alreadySharedDiscount==null?sharedDiscount:alreadySharedDiscount.add(sharedDiscount);
			            item.setSharedOrderDiscount(alreadySharedDiscount);
			            remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
			            
			            for(PresentRecord p : item.getFreePresents()){
			            	sharedDiscount = shareDiscountByOriginPrice(p, ratio);
			                remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
			            }
			            for(PresentRecord p : item.getLowPricePresents()){
			            	sharedDiscount = shareDiscountByOriginPrice(p, ratio);
			                remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
			            }
					}
				}
		        
		        // Order-level presents carrying this rule id also take a share, after the listed
		        // items and their own presents.
		        for(PresentRecord p : this.getLowPricePresents()){
		        	if (StringUtils.equals(p.getRuleId(), ruleResult.getRuleId())) {
		        		BigDecimal sharedDiscount = shareDiscountByOriginPrice(p, ratio);
		        		remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
					}
		        }
		        
		        for(PresentRecord p : this.getFreePresents()){
		        	if (StringUtils.equals(p.getRuleId(), ruleResult.getRuleId())) {
		        		BigDecimal sharedDiscount = shareDiscountByOriginPrice(p, ratio);
		        		remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
					}
		        }
		        
		        // Leftover cents go to the buy item whose id is last in itemIds; when no buy item
		        // has that id, they go to the last buy item in the list.
		        if(remainedDiscount.compareTo(BigDecimal.ZERO) != 0){
		        	String chooseItemId = itemIds.get(itemIds.size()-1);
		        	BuyItem chooseItem = null;
		        	for (BuyItem item : this.getBuyItems()) {
			        	String itemId = item.getItemId();
			        	if (StringUtils.equals(itemId, chooseItemId)) {
			        		chooseItem = item;
			        		break;
						}
					}
		        	if (chooseItem!=null) {
		        		chooseItem.setSharedOrderDiscount(remainedDiscount.add(chooseItem.getSharedOrderDiscount()));
		        	}else {//找不到对应项目时,剩余优惠计入最后一个项目
		        		BuyItem item = this.getBuyItems().get(this.getBuyItems().size()-1);
		        		item.setSharedOrderDiscount(remainedDiscount.add(item.getSharedOrderDiscount()));
					}
		        }
			}
		}
    }

    private BigDecimal shareDiscountByOriginPrice(PresentRecord p,BigDecimal ratio){
    	// Multiplies the present's origin total by the ratio, rounds half up to two places, adds
    	// the result to the present's running order share and returns it so the caller can take it
    	// off the remainder. With a null present or ratio nothing is written and zero is returned.
    	if (p!=null&&ratio!=null) {
			BigDecimal sharedDiscount = p.getOriginTotalPrice().multiply(ratio);
			sharedDiscount = sharedDiscount.setScale(2,BigDecimal.ROUND_HALF_UP);
			BigDecimal alreadySharedDiscount = p.getSharedOrderDiscount();
			alreadySharedDiscount = alreadySharedDiscount==null?sharedDiscount:alreadySharedDiscount.add(sharedDiscount);
			p.setSharedOrderDiscount(alreadySharedDiscount);
			return sharedDiscount;
		}
    	return BigDecimal.ZERO;
    }
    
    private BigDecimal shareDiscountByRealPrice(PresentRecord p,BigDecimal ratio){
    	// Same as shareDiscountByOriginPrice but based on the paid amount, price times number: a
    	// present sold at 5 x 2 with ratio 0.09 gets 0.90.
    	if (p!=null&&ratio!=null) {
			BigDecimal sharedDiscount = p.getPrice().multiply(p.getNumber()).multiply(ratio);
			sharedDiscount = sharedDiscount.setScale(2,BigDecimal.ROUND_HALF_UP);
			BigDecimal alreadySharedDiscount = p.getSharedOrderDiscount();
			alreadySharedDiscount = alreadySharedDiscount==null?sharedDiscount:alreadySharedDiscount.add(sharedDiscount);
			p.setSharedOrderDiscount(alreadySharedDiscount);
			return sharedDiscount;
		}
    	return BigDecimal.ZERO;
    }
    
    //按实付金额计算订单优惠分摊
    protected void calculateOrderSharedDiscountByRealPriceNew(){
    	// Real-price mode: item-level shares of order-level presents are set first, then each
    	// "ods" or "ofnds" rule's amount is shared over its listed items by pay price. For a
    	// discount of 9 over item A paid 50 and item B paid 40 whose low-price present is sold at
    	// 10 x 1, the base is 100, the ratio 0.09, and the shares are 4.50, 3.60 and 0.90.
    	resetOrderSharedDiscount();
    	BigDecimal share = new BigDecimal(0);
        
        //首先计算赠品的分摊优惠
        for(PresentRecord p : this.getFreePresents()){
        	// Order-level free presents get their whole origin as item-level share and low-price
        	// ones origin minus paid price floored at zero, the same rules
        	// calculateItemSharedDiscountByRealPrice applies to presents attached to items.
        	share = (p.getOriginTotalPrice() == null? BigDecimal.ZERO :p.getOriginTotalPrice());
            p.setSharedItemDiscount(share);
        }
        for(PresentRecord p : this.getLowPricePresents()){
        	share = (p.getOriginTotalPrice() == null? BigDecimal.ZERO : p.getOriginTotalPrice()).subtract(p.getPrice().multiply(p.getNumber()));
            if(share.compareTo(BigDecimal.ZERO) < 0) {
            	p.setSharedItemDiscount(BigDecimal.ZERO);
            	continue;
            }
        	p.setSharedItemDiscount(share);
        }
        for (RuleResult ruleResult : this.getExecutedRuleResults()) {
        	// Null entries are skipped, and the type is compared with the literal first, so a null
        	// type does not throw here.
        	if(ruleResult==null) continue;
        	if("ods".equals(ruleResult.getType()) || "ofnds".equals(ruleResult.getType())){
        		List<String> itemIds = ruleResult.getItemIds();
        		String discountStr =  ruleResult.getExtraInfo();
        		
        		if(itemIds==null||itemIds.size()==0||!Util.isNumb(discountStr)||new BigDecimal(discountStr).compareTo(BigDecimal.ZERO)<=0) {
    		        continue;
    		    }
				
		        BigDecimal realTotalPrice = getItemsTotalRealPrice(itemIds);// 计算商品的总实付
		        
		        BigDecimal discount = new BigDecimal(discountStr); // 优惠总额
		        BigDecimal ratio = BigDecimal.ZERO;
		        if(realTotalPrice.compareTo(BigDecimal.ZERO) > 0){
		            ratio = discount.divide(realTotalPrice,9,BigDecimal.ROUND_HALF_EVEN);
		        }
		        
		        BigDecimal remainedDiscount = discount;
		        for (BuyItem item : this.getBuyItems()) {
		        	String itemId = item.getItemId();
		        	if (!itemIds.contains(itemId)) {
						continue;
					}else {
						// The base for an item is its pay price, so the item-level shares do not
						// take part in this allocation.
						BigDecimal sharedDiscount = item.getTotalPayPrice().multiply(ratio);
			            sharedDiscount = sharedDiscount.setScale(2,BigDecimal.ROUND_HALF_UP);
			            
			            BigDecimal alreadySharedDiscount = item.getSharedOrderDiscount();
			            alreadySharedDiscount = alreadySharedDiscount==null?sharedDiscount:alreadySharedDiscount.add(sharedDiscount);
			            item.setSharedOrderDiscount(alreadySharedDiscount);
			            remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
			            
			            // Free presents take no part in the order discount in this mode; their
			            // share is set to zero.
			            for(PresentRecord p : item.getFreePresents()){
			            	p.setSharedOrderDiscount(BigDecimal.ZERO);
			            }
			            for(PresentRecord p : item.getLowPricePresents()){
			            	sharedDiscount = shareDiscountByRealPrice(p, ratio);
			            	remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
			            }
					}
				}
		        
		        for(PresentRecord p : this.getLowPricePresents()){
		        	// Order-level low-price presents are matched by their item id against the
		        	// rule's item list, not by rule id as in the original-price allocation.
		        	if (itemIds.contains(p.getItemId())) {
		        		BigDecimal sharedDiscount = shareDiscountByRealPrice(p, ratio);
		        		remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
					}
		        }
		        
		        for(PresentRecord p : this.getFreePresents()){
		        	if (itemIds.contains(p.getItemId())) {
		        		p.setSharedOrderDiscount(BigDecimal.ZERO);//赠品不参与订单优惠分摊
					}
		        }
		        
		        
		        // Leftover cents go to the item listed last in itemIds, or to the last buy item
		        // when none has that id.
		        if(remainedDiscount.compareTo(BigDecimal.ZERO) != 0){
		        	String chooseItemId = itemIds.get(itemIds.size()-1);
		        	BuyItem chooseItem = null;
		        	for (BuyItem item : this.getBuyItems()) {
			        	String itemId = item.getItemId();
			        	if (StringUtils.equals(itemId, chooseItemId)) {
			        		chooseItem = item;
			        		break;
						}
					}
		        	if (chooseItem!=null) {
		        		chooseItem.setSharedOrderDiscount(remainedDiscount.add(chooseItem.getSharedOrderDiscount()));
		        	}else {//找不到对应项目时,剩余优惠计入最后一个项目
		        		BuyItem item = this.getBuyItems().get(this.getBuyItems().size()-1);
		        		item.setSharedOrderDiscount(remainedDiscount.add(item.getSharedOrderDiscount()));
					}
		        }
			}
		}
    }
    
    //按原价计算订单优惠分摊
    protected void calculateOrderSharedDiscount(){
        // Whole-order allocation by original value: the amount shared is the rounded order
        // discount plus the origin of order-level free presents and the discounted portion of
        // order-level low-price presents. Every buy item takes part, checked or not. The base
        // comes from getTotalOriginPrice, so item shares must be set first.
        BigDecimal discount = getTotalOrderDiscount();

        for(PresentRecord p : this.getFreePresents()){
            discount = discount.add(p.getOriginTotalPrice());
        }
        for(PresentRecord p : this.getLowPricePresents()){
            discount = discount.add(p.getOriginTotalPrice()).add(p.getPrice().multiply(p.getNumber()).negate());
        }
        
        BigDecimal originTotalPrice = getTotalOriginPrice();// 计算总原价
        BigDecimal ratio = BigDecimal.ZERO;
        if(originTotalPrice.compareTo(BigDecimal.ZERO) > 0){
            ratio = discount.divide(originTotalPrice,9,BigDecimal.ROUND_HALF_EVEN);
        }

        BigDecimal remainedDiscount = discount;
        for(BuyItem item : this.getBuyItems()){
            // Items and their own presents are weighted by value net of item shares, while
            // order-level presents below are weighted by their full origin.
            BigDecimal sharedDiscount = item.getTotalPrice().add(item.getSharedItemDiscount().negate()).multiply(ratio);
            sharedDiscount = sharedDiscount.setScale(2,BigDecimal.ROUND_HALF_UP);
            item.setSharedOrderDiscount(sharedDiscount);
            remainedDiscount = remainedDiscount.add(sharedDiscount.negate());

            for(PresentRecord p : item.getFreePresents()){
                sharedDiscount = p.getOriginTotalPrice().add(p.getSharedItemDiscount().negate()).multiply(ratio);
                sharedDiscount = sharedDiscount.setScale(2,BigDecimal.ROUND_HALF_UP);
                p.setSharedOrderDiscount(sharedDiscount);
                remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
            }
            for(PresentRecord p : item.getLowPricePresents()){
                sharedDiscount = p.getOriginTotalPrice().add(p.getSharedItemDiscount().negate()).multiply(ratio);
                sharedDiscount = sharedDiscount.setScale(2,BigDecimal.ROUND_HALF_UP);
                p.setSharedOrderDiscount(sharedDiscount);
                remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
            }
        }
        for(PresentRecord p : this.getLowPricePresents()){
            BigDecimal sharedDiscount = p.getOriginTotalPrice().multiply(ratio);
            sharedDiscount = sharedDiscount.setScale(2,BigDecimal.ROUND_HALF_UP);
            p.setSharedOrderDiscount(sharedDiscount);
            remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
        }
        
        for(PresentRecord p : this.getFreePresents()){
            BigDecimal sharedDiscount = p.getOriginTotalPrice().multiply(ratio);
            sharedDiscount = sharedDiscount.setScale(2,BigDecimal.ROUND_HALF_UP);
            p.setSharedOrderDiscount(sharedDiscount);
            remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
        }

        // Rounding leftovers go to the last buy item; an empty item list makes get(-1) throw
        // IndexOutOfBoundsException when a leftover remains.
        if(remainedDiscount.compareTo(BigDecimal.ZERO) != 0){
            BuyItem item = this.getBuyItems().get(this.getBuyItems().size()-1);
            item.setSharedOrderDiscount(remainedDiscount.add(item.getSharedOrderDiscount()));
        }
    }
    
    //按实付金额计算订单优惠分摊
    protected void calculateOrderSharedDiscountByRealPrice(){
    	// Whole-order allocation by pay price: order-level presents first get their item-level
    	// shares, then the rounded order discount is shared over every buy item's pay price and
    	// the paid price of low-price presents, with free presents set to zero.
    	BigDecimal discount = getTotalOrderDiscount();
    	BigDecimal share = new BigDecimal(0);

        //首先计算赠品的分摊优惠
        for(PresentRecord p : this.getFreePresents()){
        	share = (p.getOriginTotalPrice() == null? BigDecimal.ZERO :p.getOriginTotalPrice());
            p.setSharedItemDiscount(share);
        }
        for(PresentRecord p : this.getLowPricePresents()){
        	share = (p.getOriginTotalPrice() == null? BigDecimal.ZERO : p.getOriginTotalPrice()).subtract(p.getPrice().multiply(p.getNumber()));
            if(share.compareTo(BigDecimal.ZERO) < 0) {
            	p.setSharedItemDiscount(BigDecimal.ZERO);
            	continue;
            }
        	p.setSharedItemDiscount(share);
        }
        
        //下面进行订单的优惠分摊
        BigDecimal realTotalPrice = getTotalRealPrice();// 计算总实付
        BigDecimal ratio = BigDecimal.ZERO;
        if(realTotalPrice.compareTo(BigDecimal.ZERO) > 0){
            ratio = discount.divide(realTotalPrice,9,BigDecimal.ROUND_HALF_EVEN);
        }

        BigDecimal remainedDiscount = discount;
        for(BuyItem item : this.getBuyItems()){
            BigDecimal sharedDiscount = item.getTotalPayPrice().multiply(ratio);
            sharedDiscount = sharedDiscount.setScale(2,BigDecimal.ROUND_HALF_UP);
            item.setSharedOrderDiscount(sharedDiscount);
            remainedDiscount = remainedDiscount.add(sharedDiscount.negate());

            for(PresentRecord p : item.getFreePresents()){
                p.setSharedOrderDiscount(BigDecimal.ZERO);
            }
            for(PresentRecord p : item.getLowPricePresents()){
                sharedDiscount = p.getPrice().multiply(p.getNumber()).multiply(ratio);
                sharedDiscount = sharedDiscount.setScale(2,BigDecimal.ROUND_HALF_UP);
                p.setSharedOrderDiscount(sharedDiscount);
                remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
            }
        }
        
        for(PresentRecord p : this.getLowPricePresents()){
            BigDecimal sharedDiscount = p.getPrice().multiply(p.getNumber()).multiply(ratio);
            sharedDiscount = sharedDiscount.setScale(2,BigDecimal.ROUND_HALF_UP);
            p.setSharedOrderDiscount(sharedDiscount);
            remainedDiscount = remainedDiscount.add(sharedDiscount.negate());
        }
        
        for(PresentRecord p : this.getFreePresents()){
            p.setSharedOrderDiscount(BigDecimal.ZERO);//赠品不参与订单优惠分摊
        }

        if(remainedDiscount.compareTo(BigDecimal.ZERO) != 0){
            BuyItem item = this.getBuyItems().get(this.getBuyItems().size()-1);
            item.setSharedOrderDiscount(remainedDiscount.add(item.getSharedOrderDiscount()));
        }
    }
    
    public BigDecimal getTotalOrderDeliveryPrice() {
      // Returns the selected rule's total price, which may itself be null; callers such as
      // getTotalOrderPriceWithoutDiscount check for that.
      if (this.getSelectedDeliveryRuleResult()!=null) {
        return this.getSelectedDeliveryRuleResult().getTotalPrice();
      }
      return BigDecimal.ZERO;
    }

    public BigDecimal getTotalOrderPriceWithoutDiscount(){
        // Original goods value plus the delivery fee, before any item, order or delivery discount.
        BigDecimal result = getTotalOrderProductPrice();
        if(result == null) result = BigDecimal.ZERO;
        if(this.getTotalOrderDeliveryPrice() != null)
            result = result.add(this.getTotalOrderDeliveryPrice());
        return result;
    }

    public BigDecimal getTotalPayPrice() {
        // Uses the same item filter as getTotalOrderProductPrice but adds pay prices, then
        // subtracts the rounded order discount and rounds half even. Items paid 90 plus a
        // low-price present sold at 10 x 1 with an order discount of 5 give 95.00. The result is
        // not floored, so a large order discount can make it negative.
        BigDecimal totalPrice = BigDecimal.ZERO;
        for (BuyItem item:this.getBuyItems()) {
        	//只统计已勾选且已上架(或组合商品)的项目
          if (item.isChecked() && (item.isPublishState()||item.isCombiProduct())) {
            if (item.getTotalPayPrice()!=null) {
              totalPrice = totalPrice.add(item.getTotalPayPrice());
            }
            for(PresentRecord pr : item.getLowPricePresents()){
          	  totalPrice = totalPrice.add(pr.getPrice().multiply(pr.getNumber()));
            }
          }
        }
        if(this.getLowPricePresents() != null)
	        for(PresentRecord pr : this.getLowPricePresents()) {
	      	  totalPrice = totalPrice.add(pr.getPrice().multiply(pr.getNumber()));
	        }

        totalPrice = totalPrice.add(this.getTotalOrderDiscount().negate());

        totalPrice = totalPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN);
        return totalPrice;
    }

    public BigDecimal getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(BigDecimal totalWeight) {
        this.totalWeight = totalWeight;
    }

    public BigDecimal getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(BigDecimal totalVolume) {
        this.totalVolume = totalVolume;
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    public BigDecimal getTotalDeliveryFee() {
        // Derived from the selected delivery rule on each call; the totalDeliveryFee field is not
        // read here.
        return getTotalOrderDeliveryPrice();
    }

    public void setTotalDeliveryFee(BigDecimal totalDeliveryFee) {
        this.totalDeliveryFee = totalDeliveryFee;
    }

    public String getCartKey() {
        return cartKey;
    }

    public void setCartKey(String cartKey) {
        this.cartKey = cartKey;
    }

    public String getCartType() {
        return cartType;
    }

    public void setCartType(String cartType) {
        this.cartType = cartType;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public List<BuyItem> getBuyItems() {
        return buyItems;
    }

    public void setBuyItems(List<BuyItem> buyItems) {
        this.buyItems = buyItems;
    }

    public List<RuleResult> getRuleResults() {
        return ruleResults;
    }

    public void setRuleResults(List<RuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }

    public Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(Address deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public int getTotalGoodsNum(){
        // Counts units of every item, checked or not, plus their own free and low-price presents;
        // order-level presents are not counted. intValue truncates, so a number of 2.5 counts as
        // 2.
        int result = 0;
        for(BuyItem item : this.getBuyItems()){
            result += item.getNumber().intValue();
            for(PresentRecord pr : item.getFreePresents()){
                result += pr.getNumber().intValue();
            }
            for(PresentRecord pr : item.getLowPricePresents()){
                result += pr.getNumber().intValue();
            }
        }
        return result;
    }

    public List<Card> getAllUsedCards(){
        // Item-level used cards first, then order-level ones; crossMerchantUsedCards and
        // usedStoredCards are not part of this list.
        List<Card> result = new ArrayList<Card>();
        for(BuyItem item : this.getBuyItems()){
            if(item.getUsedCards() != null)
                result.addAll(item.getUsedCards());
        }
        if(this.getUsedCards() != null)
            result.addAll(this.getUsedCards());
        return result;
    }

    public BigDecimal getAllUsedCardMoney(){
        // Unlike getTotalUseCardAmount, this sum is not capped at the pay price and ignores
        // cardTotalAmount.
        List<Card> cards = getAllUsedCards();
        BigDecimal money = BigDecimal.ZERO;
        for(Card card : cards){
            money = money.add(card.getAmount());
        }
        return money;
    }

    public void allocateDiscount(){
        // Item-level shares must be set for every item before the order-level pass, since it
        // weights items by original value net of those shares.
        for(BuyItem item : this.getBuyItems()){
            calculateItemSharedDiscount(item);
        }
        calculateOrderSharedDiscountNew();
    }

    public void allocateDiscountByRealPrice() {
    	// Real-price counterpart of allocateDiscount; here the order-level pass weights by pay
    	// price, so it does not read the item shares of items.
    	for(BuyItem item : this.getBuyItems()){
            calculateItemSharedDiscountByRealPrice(item);
        }
    	calculateOrderSharedDiscountByRealPriceNew();
	}

    
    public void calculateDealPrice() throws Exception {
    	// Mode "1" allocates by original value, any other mode by pay price. A deal price is
    	// original total minus item share minus order share: total 100, item share 40, order share
    	// 6 and number 3 give 54 and a unit price of 18.00. A zero item number makes the division
    	// throw ArithmeticException.
    	String mode = OrderSystemArgusUtil.getDealPriceMode();
    	if(StringUtils.equals(mode, "1")){
    		allocateDiscount();
    	}else{
    		allocateDiscountByRealPrice();
    	}
        for (BuyItem item : this.getBuyItems()) {
            item.setTotalDealPrice(item.getTotalPrice().add(item.getSharedItemDiscount().negate().add(item.getSharedOrderDiscount().negate())));
            item.setUnitDealPrice(item.getTotalDealPrice().divide(item.getNumber(), 2, BigDecimal.ROUND_HALF_UP));
            // Combination items pass their deal figures down to their sub-items right after their
            // own deal price is set.
            shareSubItemDiscount(item);
            Iterator<PresentRecord> it = item.getFreePresents().iterator();
            while (it.hasNext()) {
                PresentRecord p = it.next();
                // Presents with a number of zero are removed through the iterator, which avoids a
                // ConcurrentModificationException and keeps the unit price division from dividing
                // by zero.
                if (p.getNumber().compareTo(new BigDecimal(0)) == 0){
                    it.remove();
                    continue;
                }
                p.setTotalDealPrice(p.getOriginTotalPrice().add(p.getSharedItemDiscount().negate().add(p.getSharedOrderDiscount().negate())));
                // Present unit prices keep six places, rounded half even, while item unit prices
                // are rounded to two places half up.
                p.setUnitDealPrice(p.getTotalDealPrice().divide(p.getNumber(), 6, BigDecimal.ROUND_HALF_EVEN));
            }
            Iterator<PresentRecord> it1 = item.getLowPricePresents().iterator();
            while (it1.hasNext()) {
            	PresentRecord p = it1.next();
            	if (p.getNumber().compareTo(new BigDecimal(0)) == 0) {
					it1.remove();
					continue;
				}
                p.setTotalDealPrice(p.getOriginTotalPrice().add(p.getSharedItemDiscount().negate().add(p.getSharedOrderDiscount().negate())));
                p.setUnitDealPrice(p.getTotalDealPrice().divide(p.getNumber(), 6, BigDecimal.ROUND_HALF_EVEN));
            }
        }
        Iterator<PresentRecord> it = this.getFreePresents().iterator();
        while (it.hasNext()) {
            PresentRecord p = it.next();
        	if (p.getNumber().compareTo(new BigDecimal(0)) == 0){
                it.remove();
                continue;
        	}
            
            // Order-level presents may have no shares or origin yet, so nulls become zero before
            // the deal price is computed; presents attached to items get no such defaulting.
            if(p.getSharedItemDiscount() == null) p.setSharedItemDiscount(BigDecimal.ZERO);
            if(p.getSharedOrderDiscount() == null) p.setSharedOrderDiscount(BigDecimal.ZERO);
            if(p.getOriginTotalPrice() == null) p.setOriginTotalPrice(BigDecimal.ZERO);
            
            p.setTotalDealPrice(p.getOriginTotalPrice().add(p.getSharedItemDiscount().negate().add(p.getSharedOrderDiscount().negate())));
            
            p.setUnitDealPrice(p.getTotalDealPrice().divide(p.getNumber(), 6, BigDecimal.ROUND_HALF_EVEN));
        }
        Iterator<PresentRecord> it1 = this.getLowPricePresents().iterator();
        while (it1.hasNext()) {
            PresentRecord p = it1.next();
            if (p.getNumber().compareTo(new BigDecimal(0)) == 0){
                it1.remove();
                continue;
            }
            
            if(p.getSharedItemDiscount() == null) p.setSharedItemDiscount(BigDecimal.ZERO);
            if(p.getSharedOrderDiscount() == null) p.setSharedOrderDiscount(BigDecimal.ZERO);
            if(p.getOriginTotalPrice() == null) p.setOriginTotalPrice(BigDecimal.ZERO);
            
            p.setTotalDealPrice(p.getOriginTotalPrice().add(p.getSharedItemDiscount().negate().add(p.getSharedOrderDiscount().negate())));
            p.setUnitDealPrice(p.getTotalDealPrice().divide(p.getNumber(), 6, BigDecimal.ROUND_HALF_EVEN));
        }
    }
    
  private void shareSubItemDiscount(BuyItem buyItem) {
	// Only combination items that have sub-items are handled. Each sub-item's ratio is its total
	// price over the parent's, rounded to two places, so a third becomes 0.33. The last sub-item
	// takes the leftover price and leftover discounts, so the parts always sum to the parent:
	// parent 100, sub-items 30 and 70, item discount 10 give 3.00 and then 7.
	if(buyItem==null || !buyItem.isCombiProduct()) return ;
    
	List<BuyItem> combiItems = buyItem.getCombiItems();
    
    if(combiItems==null || combiItems.size() == 0) return;

    BigDecimal parentTotalPrice = buyItem.getTotalPrice();
    
    BigDecimal itemDiscount = buyItem.getSharedItemDiscount();
    BigDecimal orderDiscount = buyItem.getSharedOrderDiscount();
    
    BigDecimal leftTotalPrice = parentTotalPrice;
    int i = 1;
    for(BuyItem subItem : combiItems) {
      BigDecimal totalPrice = subItem.getTotalPrice();
      // The last sub-item's total price is overwritten with whatever the parent price has left, so
      // sub-item prices that do not add up to the parent are corrected here.
      if(i == combiItems.size()) {
        totalPrice = leftTotalPrice;
        subItem.setTotalPrice(totalPrice);
      }
      leftTotalPrice = leftTotalPrice.subtract(totalPrice);
      // A parent total price of zero makes this division throw ArithmeticException.
      BigDecimal ratio = totalPrice.divide(parentTotalPrice, 2, BigDecimal.ROUND_HALF_UP);
      
      if(itemDiscount.compareTo(BigDecimal.ZERO) != 0){
        BigDecimal shareItemDiscount = itemDiscount.multiply(ratio).setScale(2, BigDecimal.ROUND_HALF_UP);
        if(i == combiItems.size()) { shareItemDiscount = itemDiscount; }
        subItem.setSharedItemDiscount(shareItemDiscount);
        itemDiscount = itemDiscount.subtract(shareItemDiscount);
      } else {
        subItem.setSharedItemDiscount(BigDecimal.ZERO);
      }
      
      if(orderDiscount.compareTo(BigDecimal.ZERO) != 0){
        BigDecimal shareOrderDiscount = orderDiscount.multiply(ratio).setScale(2, BigDecimal.ROUND_HALF_UP);
        if(i == combiItems.size()) { shareOrderDiscount = orderDiscount; }
        subItem.setSharedOrderDiscount(shareOrderDiscount);
        orderDiscount = orderDiscount.subtract(shareOrderDiscount);
      } else {
        subItem.setSharedOrderDiscount(BigDecimal.ZERO);
      }
      
      BigDecimal itemTotalPrice = subItem.getTotalPrice().add(subItem.getSharedItemDiscount().negate().add(subItem.getSharedOrderDiscount().negate())).setScale(2, BigDecimal.ROUND_HALF_UP);
      subItem.setTotalDealPrice(itemTotalPrice);
      // Unit deal price divides by number times combiNumber, so it is a price per single unit
      // across all sets bought.
      BigDecimal totalAmount = subItem.getNumber().multiply(subItem.getCombiNumber());
      subItem.setUnitDealPrice(subItem.getTotalDealPrice().divide(totalAmount, 2, BigDecimal.ROUND_HALF_UP));
      i++;
    }
  }
    

    private void calculateDealPriceBak() throws Exception {
        String mode = OrderSystemArgusUtil.getDealPriceMode();
        if(StringUtils.equals(mode, "1")){
            allocateDiscount();
            for (BuyItem item : this.getBuyItems()) {
                item.setTotalDealPrice(item.getTotalPrice().add(item.getSharedItemDiscount().negate().add(item.getSharedOrderDiscount().negate())));
                item.setUnitDealPrice(item.getTotalDealPrice().divide(item.getNumber(), 6, BigDecimal.ROUND_HALF_EVEN));
                for(PresentRecord p : item.getFreePresents()){
                    p.setTotalDealPrice(p.getOriginTotalPrice().add(p.getSharedItemDiscount().negate().add(p.getSharedOrderDiscount().negate())));
                    p.setUnitDealPrice(p.getTotalDealPrice().divide(p.getNumber(), 6, BigDecimal.ROUND_HALF_EVEN));
                }
                for(PresentRecord p : item.getLowPricePresents()){
                    p.setTotalDealPrice(p.getOriginTotalPrice().add(p.getSharedItemDiscount().negate().add(p.getSharedOrderDiscount().negate())));
                    p.setUnitDealPrice(p.getTotalDealPrice().divide(p.getNumber(), 6, BigDecimal.ROUND_HALF_EVEN));
                }
            }
            for(PresentRecord p : this.getFreePresents()){
                if(p.getSharedItemDiscount() == null) p.setSharedItemDiscount(BigDecimal.ZERO);
                if(p.getSharedOrderDiscount() == null) p.setSharedOrderDiscount(BigDecimal.ZERO);
                if(p.getOriginTotalPrice() == null) p.setOriginTotalPrice(BigDecimal.ZERO);
                
                p.setTotalDealPrice(p.getOriginTotalPrice().add(p.getSharedItemDiscount().negate().add(p.getSharedOrderDiscount().negate())));
                p.setUnitDealPrice(p.getTotalDealPrice().divide(p.getNumber(), 6, BigDecimal.ROUND_HALF_EVEN));
            }
            for(PresentRecord p : this.getLowPricePresents()){
                if(p.getSharedItemDiscount() == null) p.setSharedItemDiscount(BigDecimal.ZERO);
                if(p.getSharedOrderDiscount() == null) p.setSharedOrderDiscount(BigDecimal.ZERO);
                if(p.getOriginTotalPrice() == null) p.setOriginTotalPrice(BigDecimal.ZERO);
                
                p.setTotalDealPrice(p.getOriginTotalPrice().add(p.getSharedItemDiscount().negate().add(p.getSharedOrderDiscount().negate())));
                p.setUnitDealPrice(p.getTotalDealPrice().divide(p.getNumber(), 3));
            }
        }else{
        	for (BuyItem item : this.getBuyItems()) {
        		item.setTotalDealPrice(item.getTotalPayPrice());
        		item.setUnitDealPrice(item.getTotalDealPrice().divide(item.getNumber(), 6, BigDecimal.ROUND_HALF_EVEN));
        		for(PresentRecord p : item.getFreePresents()){
        			p.setTotalDealPrice(BigDecimal.ZERO);
        			p.setUnitDealPrice(BigDecimal.ZERO);
        		}
        		for(PresentRecord p : item.getLowPricePresents()){
        			p.setTotalDealPrice(p.getPrice().multiply(p.getNumber()));
        			p.setUnitDealPrice(p.getTotalDealPrice().divide(p.getNumber(), 6, BigDecimal.ROUND_HALF_EVEN));
        		}
			}
        	
        	for(PresentRecord p : this.getFreePresents()){
                p.setTotalDealPrice(BigDecimal.ZERO);;
                p.setUnitDealPrice(BigDecimal.ZERO);
            }
        	
        	for(PresentRecord p : this.getLowPricePresents()){
        		p.setTotalDealPrice(p.getPrice().multiply(p.getNumber()));
        		p.setUnitDealPrice(p.getTotalDealPrice().divide(p.getNumber(), 6, BigDecimal.ROUND_HALF_EVEN));
            }
		}
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public Map getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(Map invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

	public String getDeliveryPointRegionId() {
		return deliveryPointRegionId;
	}

	public void setDeliveryPointRegionId(String deliveryPointRegionId) {
		this.deliveryPointRegionId = deliveryPointRegionId;
	}

	public List<DeliveryTime> getAvailableDeliveryTimes() {
        // Built lazily on first read. Options come from the flex content under
        // "config_DeliveryTime_" + 100 as a JSON object whose "values" array holds id and name
        // pairs; when that content is blank, three local options are used instead.
        if (availableDeliveryTimes == null) {
            //初始化可选送货时间集合（1.可以线上配置;2.假如没有线上配置,则本地初始化3个选项.）
            try {
                // The list is assigned before parsing, so if parsing throws, the exception is
                // swallowed and the empty or partly filled list is kept; because the field is then
                // non-null it is never reloaded.
                availableDeliveryTimes = new ArrayList<>();
                String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("config_DeliveryTime_" + 100);// 配置策略ID写死.
                if (StringUtils.isNotBlank(s)) {
                    JSONObject jObj = new JSONObject(s);
                    JSONArray jResult = jObj.optJSONArray("values");
                    if (jResult != null) {
                        for (int i = 0; i < jResult.length(); i++) {
                            JSONObject jDT = jResult.optJSONObject(i);
                            // Entries that are not JSON objects are skipped, and a missing id or
                            // name becomes the empty string through optString.
                            if (jDT != null) {
                                DeliveryTime deliveryTime = new DeliveryTime();
                                deliveryTime.setId(jDT.optString("id"));
                                deliveryTime.setName(jDT.optString("name"));
                                availableDeliveryTimes.add(deliveryTime);
                            }
                        }
                    }
                }else {
                    // 假如没有线上配置,则本地初始化3个选项.
                    DeliveryTime deliveryTime = new DeliveryTime();
                    deliveryTime.setId("everyday");
                    deliveryTime.setName("工作日、周末及假日均可送货");
                    availableDeliveryTimes.add(deliveryTime);
                    
                    deliveryTime = new DeliveryTime();
                    deliveryTime.setId("m2f");
                    deliveryTime.setName("仅工作日送货");
                    availableDeliveryTimes.add(deliveryTime);
                    
                    deliveryTime = new DeliveryTime();
                    deliveryTime.setId("s2s");
                    deliveryTime.setName("仅周末或假日送货");
                    availableDeliveryTimes.add(deliveryTime);
                }
            } catch (Exception e) {}
        }
    	return availableDeliveryTimes;
    }

	public void setAvailableDeliveryTimes(List<DeliveryTime> availableDeliveryTime) {

		this.availableDeliveryTimes = availableDeliveryTime;
	}

	List<StoredCard> usedStoredCards;

	public List<StoredCard> getUsedStoredCards() {
		return usedStoredCards;
	}

	public void setUsedStoredCards(List<StoredCard> usedStoredCards) {
		this.usedStoredCards = usedStoredCards;
	}

	public BigDecimal getUsedStoredCardAmount() {
		// Sums the used amount of each stored card; a null list makes the loop throw
		// NullPointerException.
		List<StoredCard> cards = getUsedStoredCards();
        BigDecimal money = BigDecimal.ZERO;
        for(StoredCard card : cards){
            money = money.add(card.getUsedAmount());
        }
        return money;
	}

	// 可使用支付方式
	List<JSONObject> canUsePayments;

	public List<JSONObject> getCanUsePayments() {
		return canUsePayments;
	}

	public void setCanUsePayments(List<JSONObject> canUsePayments) {
		this.canUsePayments = canUsePayments;
	}
	
	public String getStoredCardType() {
		return storedCardType;
	}

	public void setStoredCardType(String storedCardType) {
		this.storedCardType = storedCardType;
	}

	/**
	 * Stored only; no calculation in this class reads it.
	 */
	String storedCardType; //指定使用储值卡类型
	
	String reserveName;// 预约姓名
	long reserveBeginTime;// 预约起始时间
	long reserveEndTime;// 预约结束时间
	String reserveMobile;// 预约手机号码
	String reservePhone;// 预约电话
	
	
	public String getReserveName() {
		return reserveName;
	}

	public void setReserveName(String reserveName) {
		this.reserveName = reserveName;
	}

	public long getReserveBeginTime() {
		return reserveBeginTime;
	}

	public void setReserveBeginTime(long reserveBeginTime) {
		this.reserveBeginTime = reserveBeginTime;
	}

	public long getReserveEndTime() {
		return reserveEndTime;
	}

	public void setReserveEndTime(long reserveEndTime) {
		this.reserveEndTime = reserveEndTime;
	}

	public String getReserveMobile() {
		return reserveMobile;
	}

	public void setReserveMobile(String reserveMobile) {
		this.reserveMobile = reserveMobile;
	}

	public String getReservePhone() {
		return reservePhone;
	}

	public void setReservePhone(String reservePhone) {
		this.reservePhone = reservePhone;
	}
	public BigDecimal getTotalIntegralPrice() {
		// Recomputed on every read from checked and published items, overwriting the field, so a
		// value passed to the setter lasts only until the next read. Unlike the pay totals,
		// combination items count only when published.
		totalIntegralPrice = BigDecimal.ZERO;
	    for(BuyItem item :this.getBuyItems()){
           if(!item.isChecked() || !item.isPublishState() || item.getTotalIntegralPrice() == null) continue;
           totalIntegralPrice = totalIntegralPrice.add(item.getTotalIntegralPrice());
        }

        totalIntegralPrice = totalIntegralPrice.setScale(2,BigDecimal.ROUND_HALF_UP);
       return totalIntegralPrice;
	}

	public void setTotalIntegralPrice(BigDecimal totalIntegralPrice) {
		this.totalIntegralPrice = totalIntegralPrice;
	}
	

	public BigDecimal getTotalIntegralAmount(){
		try {
			// Passes the integral price to OrderAddHelper.getIntegral2RMBAmount and the result to
			// PriceUtil.divide100; any exception is printed and zero is returned, so
			// getAlreadyPaidAmount never fails because of it.
			BigDecimal integralAmount = new BigDecimal(OrderAddHelper.getIntegral2RMBAmount(getTotalIntegralPrice()));
			return PriceUtil.divide100(integralAmount);
		} catch (Exception e) {
			e.printStackTrace();
			return BigDecimal.ZERO;
		}
	}
	
	public BigDecimal getTotalDepositPrice() {
		 // Deposit, balance and tax totals use the same filter: checked and published items only,
		 // null values skipped, rounded half up to two places.
		 BigDecimal totalPrice = BigDecimal.ZERO;
		  for (BuyItem item:this.getBuyItems()) {
		        if (item.isChecked()&&item.isPublishState()) {
		            if (item.getTotalDepositPrice()!=null) {
		              totalPrice = totalPrice.add(item.getTotalDepositPrice());
		            }
		          }
		        }
		       totalPrice = totalPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		      return totalPrice;
	}
	
	public BigDecimal getTotalBalancePrice() {
		 BigDecimal totalPrice = BigDecimal.ZERO;
		  for (BuyItem item:this.getBuyItems()) {
		        if (item.isChecked()&&item.isPublishState()) {
		          if (item.getTotalBalancePrice()!=null) {
		              totalPrice = totalPrice.add(item.getTotalBalancePrice());
		            }
		          }
		        }
		       totalPrice= totalPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		       return totalPrice;
	}
	
	String preSaleMobile;// 预占货预约手机号码
	
	public String getPreSaleMobile() {
		return preSaleMobile;
	}

	public void setPreSaleMobile(String preSaleMobile) {
		this.preSaleMobile = preSaleMobile;
	}
	
	boolean isPayDeposit;
	String buyingDevice;
	boolean isCrossBorder;
	boolean isCrossDirectMail;
	boolean isFastDelivery;
	boolean isB2BOrder;
	/**
	 * Tax is collected by default; only setCollectTax(false) turns it off.
	 */
	boolean isCollectTax = Boolean.TRUE; //是否计算商品税金,默认计算
	
	public boolean isPayDeposit() {
		return isPayDeposit;
	}

	public void setIsPayDeposit(boolean isPayDeposit) {
		this.isPayDeposit = isPayDeposit;
	}
	
	public boolean hasCheckedItem(){
		// True when any item is checked, whether or not it is published; a null or empty list
		// gives false.
		if (this.getBuyItems() == null
                || this.getBuyItems().size() == 0) {
          return false;
        }
        for (BuyItem buyItem:this.getBuyItems()) {
        	if (buyItem.isChecked()) {
				return true;
			}
        }
		return false;
	}

	public boolean isCrossBorder() {
		return isCrossBorder;
	}

	public void setIsCrossBorder(boolean isCrossBorder) {
		this.isCrossBorder = isCrossBorder;
	}

	public boolean getIsCrossBorder() {
		return isCrossBorder;
	}

	public boolean isCrossDirectMail() {
		return isCrossDirectMail;
	}

	public void setIsCrossDirectMail(boolean isCrossDirectMail) {
		this.isCrossDirectMail = isCrossDirectMail;
	}

	public boolean getIsCrossDirectMail() {
		return isCrossDirectMail;
	}
	
	public BigDecimal getTotalTaxPrice() {
		BigDecimal taxPrice = BigDecimal.ZERO;
		  for (BuyItem item:this.getBuyItems()) {
		        if (item.isChecked()&&item.isPublishState()) {
		            if (item.getTotalTaxPrice()!=null) {
		            	taxPrice = taxPrice.add(item.getTotalTaxPrice());
		            }
		          }
		        }
		       taxPrice = taxPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
		      return taxPrice;
	}

	public void setTotalTaxPrice(BigDecimal totalTaxPrice) {
		this.totalTaxPrice = totalTaxPrice;
	}

	public boolean getIsB2BOrder() {
		return isB2BOrder;
	}

	public void setIsB2BOrder(boolean isB2BOrder) {
		this.isB2BOrder = isB2BOrder;
	}

	public boolean isCollectTax() {
		return isCollectTax;
	}

	public void setCollectTax(boolean collectTax) {
		isCollectTax = collectTax;
	}
	
	/**
	 * Cards from other merchants are kept apart from getAllUsedCards, so they do not enter the
	 * card totals computed here.
	 */
	List<Card> crossMerchantUsedCards;
	
	public List<Card> getCrossMerchantUsedCards() {
		return crossMerchantUsedCards;
	}

	public void setCrossMerchantUsedCards(List<Card> crossMerchantUsedCards) {
		this.crossMerchantUsedCards = crossMerchantUsedCards;
	}
}
