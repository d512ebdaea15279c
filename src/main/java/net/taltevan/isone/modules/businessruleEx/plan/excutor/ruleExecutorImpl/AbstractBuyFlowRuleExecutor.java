/*
 * Helpers shared by buy-flow rule executors: they total the checked items of an order or cart that
 * a rule lets count, test a rule's minimum spend and delivery-region limits, and turn a tiered
 * reward table into the reward reached plus a hint for the next tier. getAmount does most of the
 * work. It walks the rule's Range list in order, asks getEveryRange whether a repeating "every N"
 * tier exists, and calls getAmountByRangeType to turn each tier's amount into a value, either as
 * given or as a discount on a price. The order form of checkMinCost relies on
 * getEffectiveTotalPrice, so both apply the same item filters.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.BusinessRuleUtil;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralOrderBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Range;

public abstract class AbstractBuyFlowRuleExecutor implements IRuleExecutor {

    /**
     * Added to the remaining amount before it is divided by a step size in getAmount, so an exact
     * multiple gives a quotient just above the whole number before rounding.
     */
    final static BigDecimal smallnum = new BigDecimal(0.001);

    /**
     * The base evaluation, for one item or for a list of items, returns null, which means no
     * result, unless a subclass replaces it.
     */
    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {
        return null;
    }

    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, List<BuyItem> items, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {
        return null;
    }

    /**
     * Sums what the customer pays for the checked items the rule lets count, skipping items that
     * carry presents, combined products or special-price products when the rule excludes them. For
     * example, when items with presents are allowed, an item paying 100 with two low-price
     * presents at 5 each adds 110 if the rule counts present prices, and 100 otherwise. An empty
     * list gives zero.
     */
    BigDecimal getEffectiveTotalPrice(List<BuyItem> items, GeneralOrderBuyFlowRule r) {
        BigDecimal effectivePrice = BigDecimal.ZERO;
        for (BuyItem item : items) {
            if (!item.isChecked()) {
                continue;
            }
            //如果不包含赠品
            if (!r.isIncludeProductWithPresent() && ((item.getFreePresents() != null && item.getFreePresents().size() > 0) || (item.getLowPricePresents() != null && item.getLowPricePresents().size() > 0))) {
                continue;
            }
            //如果不包含参与组合商品
            if (!r.isCombinedProductOk() && item.isCombiProduct()) {
                continue;
            }
            //如果不包含参与特价商品
            if (!r.isSpecialPricedProductOk() && item.isSpecialPrice()) {
                continue;
            }
            // A null pay price adds nothing, but the item's low-price presents can still be added
            // below.
            if (item.getTotalPayPrice() != null) {
                effectivePrice = effectivePrice.add(item.getTotalPayPrice());
            }
            //加入换购品的金额
            if (r.isIncludePresentPrice() && item.getLowPricePresents() != null) {
                for (PresentRecord p : item.getLowPricePresents()) {
                    effectivePrice = effectivePrice.add(p.getPrice().multiply(p.getNumber()));
                }
            }
        }
        if (!r.isIncludeUsedCardPrice()) {
        }
        return effectivePrice;
    }

    /**
     * Passes when the rule sets no positive minimum (null, zero or less). Otherwise the item's own
     * pay price must reach the minimum, and a missing pay price fails. For example, with a minimum
     * of 50, a pay price of 50 passes and 49.99 fails.
     */
    boolean checkMinCost(BuyItem item, GeneralBuyFlowRule r) {
        if (r.getMinCost() != null && r.getMinCost().compareTo(BigDecimal.ZERO) > 0) {
            if (item.getTotalPayPrice() != null && item.getTotalPayPrice().compareTo(r.getMinCost()) >= 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Order-level form of the same check, compared against getEffectiveTotalPrice, so items
     * filtered out there do not help reach the minimum.
     */
    boolean checkMinCost(List<BuyItem> items, GeneralOrderBuyFlowRule r) {
        if (r.getMinCost() != null && r.getMinCost().compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal effectiveTotalPrice = getEffectiveTotalPrice(items, r);
            if (effectiveTotalPrice != null && effectiveTotalPrice.compareTo(r.getMinCost()) >= 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Counts units across checked items only and, unlike the price total, applies no rule filters.
     * Each checked item's number is added directly, so it must be non-null.
     */
    BigDecimal getEffectiveTotalNumber(List<BuyItem> items) {
        BigDecimal effectiveNumber = BigDecimal.ZERO;
        for (BuyItem item : items) {
            if (!item.isChecked()) {
                continue;
            }
            effectiveNumber = effectiveNumber.add(item.getNumber());
        }
        return effectiveNumber;
    }


    /**
     * Passes no rangeType, so every tier amount is used as a plain value.
     */
    List<Range> getAmount(BigDecimal effectiveAmount, List<Range> ranges) {
        return getAmount(null,effectiveAmount, ranges);
    }

    /**
     * Returns at most two entries. The first, with beginAmount zero, is the reward already
     * reached; the last, when present, is the next reward, with beginAmount holding how much more
     * is needed. A fixed tier covers [beginAmount, endAmount), an endAmount of -1 has no upper
     * bound, and a tier with a positive everyAmount repeats its amount per step. The walk stops at
     * the first tier that holds or lies above the amount, so tiers are read as ascending. A zero
     * or negative amount gives an empty list.
     */
    List<Range> getAmount(String rangeType,BigDecimal effectiveAmount, List<Range> ranges) {
        // lastAmount and amount carry the end and the reward of the last fixed tier passed over,
        // for a repeating tier that follows.
        BigDecimal lastAmount = new BigDecimal(0);
        BigDecimal amount = new BigDecimal(0);
        List<Range> result = new ArrayList<Range>();
        // Reward of a fixed tier the amount already exceeds, held until a repeating tier decides
        // whether to build on it.
        Range rangePredefine = null;

        if (effectiveAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return result;
        }

        Range everyRange = getEveryRange(ranges);
        for (int i = 0; i < ranges.size(); i++) {
            Range range = ranges.get(i);
            // Tiers with neither a positive step nor both bounds are ignored.
            if ((range.getEveryAmount() == null || range.getEveryAmount().compareTo(BigDecimal.ZERO) == 0) && (range.getBeginAmount() == null || range.getEndAmount() == null)) {
                continue;
            }
            if (range.getEveryAmount() != null && range.getEveryAmount().compareTo(new BigDecimal(0)) > 0) {
                BigDecimal num = null;
                BigDecimal moreAmount = null;
                //因为如果存在固定金额的区间时，如|满200|减20|每满100|减10需要在范围结果中加上每满100|减10的区间，然后给出|200-300|加10，|300-400|加20...的结果
                if (result.size() == 0 && null != rangePredefine) {
                    result.add(rangePredefine);
                }
                // Stops when the passed fixed tier had an end of -1 or a reward of -1.
                if (lastAmount.compareTo(BigDecimal.ONE.negate()) == 0 || amount.compareTo(BigDecimal.ONE.negate()) == 0) {
                    break;
                }
                BigDecimal leftAmount = null;
                boolean hasOneResult = (result.size() > 0);
                // Steps are counted only on the part above the last fixed tier once its reward is
                // recorded. For example, 250 after a tier ending at 200 leaves 50, so 50.001 is
                // divided by the step.
                if (lastAmount.compareTo(BigDecimal.ZERO) > 0 && hasOneResult) {
                    leftAmount = effectiveAmount.add(lastAmount.negate());
                } else {
                    leftAmount = effectiveAmount;
                }
                num = leftAmount.add(smallnum).divide(range.getEveryAmount(), 12, RoundingMode.HALF_EVEN);

                // When a fixed reward is already in place the quotient goes through roundUpToInt;
                // otherwise it goes through roundDownToInt.
                if (hasOneResult) {
                    num = BusinessRuleUtil.roundUpToInt(num);
                } else {
                    num = BusinessRuleUtil.roundDownToInt(num);
                }
                // A step reward of -1 makes the whole effective amount the reward once num is
                // positive. Otherwise only a hint is returned, whose beginAmount is the gap to the
                // next multiple: 70 with step 100 and num 0 gives 100 - 70 = 30.
                if (range.getAmount().compareTo(BigDecimal.ONE.negate()) == 0) {
                    if (num.compareTo(BigDecimal.ZERO) > 0) {
                        Range r = null;
                        if (hasOneResult) {
                            r = result.get(0);
                        } else {
                            r = new Range();
                        }
                        r.setAmount(effectiveAmount);
                        r.setBeginAmount(BigDecimal.ZERO);
                        result.clear();
                        result.add(r);
                        break;
                    }
                    moreAmount = leftAmount.negate().add(num.add(BigDecimal.ONE).multiply(range.getEveryAmount()));
                    Range r = new Range();
                    r.setAmount(leftAmount);
                    r.setBeginAmount(moreAmount);
                    result.add(r);
                    break;
                }
                // Adds num step rewards, on top of the fixed reward held in amount when one was
                // recorded, and the sum replaces the first entry.
                if (num.compareTo(BigDecimal.ZERO) > 0) {
                    Range r = null;
                    BigDecimal resultAmount = getAmountByRangeType(rangeType,range.getEveryAmount(),range.getAmount());
                    if (hasOneResult) {
                        r = result.get(0);
                        amount = amount.add(num.multiply(resultAmount));
                    } else {
                        r = new Range();
                        amount = num.multiply(resultAmount);
                    }
                    r.setAmount(amount);
                    r.setBeginAmount(BigDecimal.ZERO);
                    result.clear();
                    result.add(r);
                }
                // The hint offers one more step's reward. Its beginAmount is the gap to the next
                // multiple: without a fixed reward, left 70, step 100 and num 0 give 30.
                moreAmount = leftAmount.negate().add((hasOneResult ? num : num.add(BigDecimal.ONE)).multiply(range.getEveryAmount()));
                Range r = new Range();
                r.setAmount(range.getAmount());
                r.setBeginAmount(moreAmount);
                result.add(r);
                break;
            } else if (effectiveAmount.compareTo(range.getBeginAmount()) >= 0 && effectiveAmount.compareTo(range.getEndAmount()) < 0) {
                rangePredefine = null;
                Range r = new Range();
                BigDecimal resultAmount = getAmountByRangeType(rangeType,effectiveAmount,range.getAmount());
                r.setAmount(resultAmount);
                r.setBeginAmount(BigDecimal.ZERO);
                result.add(r);

                if (i < ranges.size() - 1) {
                    Range next = ranges.get(i + 1);
                    if (null != next) {
                        if (next.getEveryAmount() != null && next.getEveryAmount().compareTo(BigDecimal.ZERO) > 0) {
                            r = new Range();
                            r.setAmount(next.getAmount());
                            // The gap to a following repeating tier is measured to one past this
                            // tier's end, so end 200 and amount 150 give 51.
                            r.setBeginAmount(range.getEndAmount().add(effectiveAmount.negate()).add(BigDecimal.ONE));
                            // A -1 step reward means the next tier would pay the whole amount, so
                            // the hint is the amount minus what is already earned.
                            if (next.getAmount().compareTo(BigDecimal.ONE.negate()) == 0) {
                                resultAmount = getAmountByRangeType(rangeType,effectiveAmount,range.getAmount());
                                r.setAmount(effectiveAmount.add(resultAmount.negate()));
                            }
                            result.add(r);
                            break;
                        } else if (next.getBeginAmount() != null && next.getBeginAmount().compareTo(BigDecimal.ZERO) > 0 && next.getEndAmount() != null) {
                            r = new Range();
                            resultAmount = getAmountByRangeType(rangeType,effectiveAmount,range.getAmount());
                            r.setAmount(next.getAmount().add(resultAmount.negate()));
                            if (next.getEndAmount().compareTo(BigDecimal.ONE.negate()) == 0) {
                              r.setAmount(effectiveAmount.add(resultAmount.negate()));
                            }
                            r.setBeginAmount(next.getBeginAmount().add(effectiveAmount.negate()));
                            result.add(r);
                        }
                    }
                }
                break;

            } else if (effectiveAmount.compareTo(range.getEndAmount()) >= 0) {
                amount = getAmountByRangeType(rangeType,range.getEndAmount(),range.getAmount());
                lastAmount = range.getEndAmount();
                // Any positive amount reaches a tier whose end is -1, so such a tier has no upper
                // bound and its reward on the full amount is final.
                if (lastAmount.compareTo(new BigDecimal(-1)) == 0) {
                    Range r = new Range();
                    BigDecimal resultAmount = getAmountByRangeType(rangeType,effectiveAmount,range.getAmount());
                    r.setAmount(resultAmount);
                    r.setBeginAmount(BigDecimal.ZERO);
                    result.add(r);
                    return result;
                }
                //给预设的结果赋值
                if (result.size() == 0 && everyRange != null && everyRange.getEveryAmount().compareTo(new BigDecimal(0)) > 0) {
                    rangePredefine = new Range();
                    BigDecimal resultAmount = getAmountByRangeType(rangeType,range.getEndAmount(),range.getAmount());
                    rangePredefine.setAmount(resultAmount);
                    rangePredefine.setBeginAmount(BigDecimal.ZERO);
                }
            } else if (effectiveAmount.compareTo(range.getBeginAmount()) < 0) {
                Range r = new Range();
                BigDecimal resultAmount = getAmountByRangeType(rangeType,range.getBeginAmount(),range.getAmount());
                r.setAmount(resultAmount);
                r.setBeginAmount(range.getBeginAmount().add(effectiveAmount.negate()));
                result.add(r);
                break;
            }
        }
        // Falls back to a passed fixed tier's reward if nothing else was recorded.
        if (result.size() == 0 && null != rangePredefine) {
            result.add(rangePredefine);
        }
        return result;
    }

    /**
     * Returns the first tier with a positive step, or null for a null list or when there is none.
     * getAmount uses it only to decide whether to keep a passed fixed tier's reward aside.
     */
    Range getEveryRange(List<Range> ranges) {
        if (ranges != null) {
            for (Range range : ranges) {
                if (range.getEveryAmount() != null && range.getEveryAmount().compareTo(new BigDecimal(0)) > 0) {
                    return range;
                }
            }
        }
        return null;
    }

    /**
     * A null order fails. An order passes when no regions are configured; otherwise it needs a
     * region id, at least one included region must appear in its area list, and any excluded
     * region that appears makes it fail. For example, include {A}, exclude {B} and areas {A, B}
     * fail.
     */
    boolean isAreaOk(BuyOrderOrCart oc, List<GeneralObject> includedRegions, List<GeneralObject> excludedRegions) {
        if (oc == null) {
            return false;
        }
        if ((includedRegions == null || (includedRegions.size() == 0)) && (excludedRegions == null || excludedRegions.size() == 0)) {
            return true;
        }
        if (oc.getRegionId() == null) {
            return false;
        }
        //符合包含区域 有区域id时，只包含符合的区域id，其他区域id则不包含
        boolean isIncluded = true;
        // Matching uses the delivery address's area list, not the region id checked above, so
        // these nested getters must all return non-null here.
        List<GeneralObject> areas = oc.getDeliveryAddress().getArea().getArea();
        if (includedRegions != null && includedRegions.size() > 0) {
            isIncluded = false;
            for (GeneralObject incArea : includedRegions) {
                if (BusinessRuleUtil.contains(areas, incArea.getId())) {
                    isIncluded = true;
                    break;
                }
            }
        }
        if (!isIncluded) {
            return false;
        }
        //符合排除区域，只要区域id在排除列表当中，则不包含
        boolean isExcluded = false;
        if (excludedRegions != null && excludedRegions.size() > 0) {
            isExcluded = false;
            for (GeneralObject exArea : excludedRegions) {
                if (BusinessRuleUtil.contains(areas, exArea.getId())) {
                    isExcluded = true;
                    break;
                }
            }
        }
        if (isExcluded) {
            return false;
        }

        return true;
    }

    /**
     * For byDiscount, amount is read on a ten-point scale and the result is the part of the price
     * taken off: price 200 with amount 8 gives 200 × (10 − 8) / 10 = 40. Any other type, or a null
     * type or price, returns amount unchanged.
     */
    BigDecimal getAmountByRangeType(String rangeType,BigDecimal totalPrice,BigDecimal amount) {
        if (rangeType != null && totalPrice != null) {
            if (rangeType.equals("byDiscount")) {
                //rangeType值为byDiscount时候，用折扣
                BigDecimal ten = new BigDecimal(10);
                return totalPrice.multiply((ten.add(amount.negate()).divide(ten)));
            } else {
                //当rangeType值为byPrice或者为其他时候, 用直接减去多少钱
                return amount;
            }
        } else {
            //当rangeType为空或者参与参考的totalPrice金额为空时，不处理参考金额为amount,直接返回amount
            return amount;
        }
    }

}
