/*
 * Describes the outcome of a coupon-use rule: the available card records, the cards used, and the
 * display text built from the available records. calculateUserFriendlyMessages groups the
 * non-recommended records by batch name and sums their amounts per name. It then renders one line
 * per group, either in a fixed format or from the rule's tips template, and appends the base
 * class's recommendation strings. getUserFriendlyMessages and getRecommendStrings only delegate to
 * the base class.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;

import org.apache.commons.lang.StringUtils;

public class UseCardResult extends RuleResult {
    List<CardRecord> availableCardRules;

    List<Card> usedCards;

    public List<Card> getUsedCards() {
        return usedCards;
    }

    public void setUsedCards(List<Card> usedCards) {
        this.usedCards = usedCards;
    }

    public List<CardRecord> getAvailableCardRules() {
        return availableCardRules;
    }

    public void setAvailableCardRules(List<CardRecord> availableCardRules) {
        this.availableCardRules = availableCardRules;
    }


    /**
     * availableCardRules must be set before this is called, because the loop dereferences it;
     * HashMap iteration order is unspecified, so the order of the group lines can vary.
     */
    public List<String> calculateUserFriendlyMessages() {
        HashMap<String, Integer> cardBatchTotal = new HashMap<String, Integer>();

        for (CardRecord cardRecord : availableCardRules) {

            if (cardRecord == null) continue;
            // Recommended records are left out of the totals; recommendations are appended at the
            // end from getRecommendStrings.
            if (cardRecord.isRecommend()) continue;

            String name = null;
            if (cardRecord.getSelectedBatch() != null) {
                name = cardRecord.getSelectedBatch().getName();
            }


            // Without a named selected batch, the available batches name the record.
            if (name == null) {
                if (cardRecord.getAvailableBatches() != null && cardRecord.getAvailableBatches().size() > 0) {

                    // All available batch names are joined with " 或 ", e.g. batches A and B give
                    // "A 或 B", so records offering the same choice fall into one group.
                    for (int i = 0; i < cardRecord.getAvailableBatches().size(); i++) {
                        if (name == null) {
                            name = cardRecord.getAvailableBatches().get(i).getName();
                        } else {
                            name += " 或 " + cardRecord.getAvailableBatches().get(i).getName();
                        }
                    }
                }
            }

            // Every blank name shares this one fallback key, so all nameless records are summed
            // together.
            if (StringUtils.isBlank(name)) {
                name = "出错了，卡批次没有名字。";
            }

            Integer total = cardBatchTotal.get(name);
            if (total == null) {
                total = 0;
                cardBatchTotal.put(name, total);
            }

            // Example: two records named A with amounts 3 and 2 leave A mapped to 5.
            total += cardRecord.getAmount();
            cardBatchTotal.put(name, total);

        }

        List<String> messages = new ArrayList<String>();

        if (StringUtils.isBlank(getRule().getTips())) {
            String firstLine = getRule().getName();

            for (Map.Entry entry : cardBatchTotal.entrySet()) {
                // firstLine puts the rule name on the first rendered line only and is set to null
                // afterwards.
                if (firstLine != null) {
                    // The unit is 张 when the rule type is OURC and 元 otherwise, e.g. rule R, group
                    // A, total 5, type OURC gives "R：可使用（A）5张".
                    String msg = firstLine + "：可使用（" + entry.getKey() + "）" + entry.getValue() + (getRule().getType().equals("OURC") ? "张" : "元");
                    firstLine = null;
                    messages.add(msg);

                } else {
                    String msg = "可使用（" + entry.getKey() + "）" + entry.getValue() + (getRule().getType().equals("OURC") ? "张" : "元");
                    messages.add(msg);
                }
            }

            // Still non-null only when there were no groups, so the rule name alone becomes the
            // message.
            if(firstLine!=null){
                messages.add(firstLine);
            }


        } else {
            // n numbers the groups from 1, so a template can use {1ruleName}, {2ruleName} and so
            // on for each line; when there are no groups, this branch adds no lines.
            int n = 1;
            if (cardBatchTotal.size() > 0) {
                for (Map.Entry entry : cardBatchTotal.entrySet()) {

                    String msg = getRule().getTips();

                    String ruleName = getRule().getName();
                    if(ruleName==null){
                        ruleName = "出错了，优惠规则没有名称";
                    }
                    msg = msg.replace("{ruleName}",ruleName );
                    msg = msg.replace("{" + n + "ruleName}", ruleName);
                    msg = msg.replace("{cardBatch}", entry.getKey().toString());
                    msg = msg.replace("{amount}", entry.getValue().toString());
                    messages.add(msg);
                    n++;
                }
            }
        }

        // Base-class recommendation strings always follow the rule lines.
        List<String> recommends = this.getRecommendStrings();
        messages.addAll(recommends);
        return messages;
    }

    @Override
    public List<String> getRecommendStrings() {
        return super.getRecommendStrings();
    }

    @Override
    public List<String> getUserFriendlyMessages() {
        return super.getUserFriendlyMessages();
    }

    @Override
    public String getActionType() {
        return "用券";
    }
}
