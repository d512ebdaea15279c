/*
 * Turns the card grants of a rule result into user messages. calculateUserFriendlyMessages, which
 * getUserFriendlyMessages delegates to, totals the non-recommended CardRecords per batch name. It
 * prints the totals either in a default layout or through the rule's tips template. If that yields
 * nothing, getRecommendStrings builds hints from the recommended records instead. The resulting
 * list is also stored on RuleResult through setUserFriendlyMessages.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;

import org.apache.commons.lang.StringUtils;

public class GiveCardResult extends RuleResult {
    List<CardRecord> giveCards;

    public List<CardRecord> getGiveCards() {
        return giveCards;
    }

    public void setGiveCards(List<CardRecord> giveCards) {
        this.giveCards = giveCards;
    }

    public List<String> calculateUserFriendlyMessages(){
        // Totals card amounts per display name, so two records naming the same batch with amounts
        // 1 and 2 become one entry of 3. HashMap iteration order is not defined, so the order of
        // the output lines can vary.
        HashMap<String,Integer> cardBatchTotal=new HashMap<String,Integer>();
        // giveCards must be set before this runs, since the loop iterates it directly.
        for(CardRecord cardRecord:giveCards){
            if(cardRecord==null)  continue;
            if(cardRecord.isRecommend()) continue;
            String name=null;
            if(cardRecord.getSelectedBatch()!=null){
                name=cardRecord.getSelectedBatch().getName();
            }
            // With no selected batch name, all available batch names are joined with the "or"
            // separator, so A and B give "A 或 B". With no names at all, a fixed error text is used
            // as the name.
            if(name==null){
                if(cardRecord.getAvailableBatches()!=null&&cardRecord.getAvailableBatches().size()>0){
                    for(int i=0;i<cardRecord.getAvailableBatches().size();i++){
                        if(name==null){
                            name=cardRecord.getAvailableBatches().get(i).getName();
                        }else{
                            name=name+" 或 "+cardRecord.getAvailableBatches().get(i).getName();
                        }
                    }
                }
            }
            if(name==null){
                name="出错了，卡批次没有名字。";
            }
            Integer total=cardBatchTotal.get(name);
            if(total==null){
                total=0;
                cardBatchTotal.put(name,total);
            }
            total=total+cardRecord.getAmount();
            cardBatchTotal.put(name,total);
        }

        List<String> messages=new ArrayList<>();
        if(StringUtils.isBlank(getRule().getTips())){
            if(cardBatchTotal.size()>0){
                int i=0;
                for (Map.Entry<String, Integer> entry : cardBatchTotal.entrySet()) {
                    // Only the first line carries the rule name and lead-in text; later entries
                    // are printed as bare name-and-count lines.
                    if(i==0){
                        String msg=getRule().getName()+"。"+"订单完成后，您可获得以下券:";
                        msg+="（"+entry.getKey()+"）"+entry.getValue()+"张";
                        messages.add(msg);
                    }else{
                        String msg="（"+entry.getKey()+"）"+entry.getValue()+"张";
                        messages.add(msg);
                    }
                    ++i;
                }
            }
        }else {
            int n=1;
            if(cardBatchTotal.size()>0){
                for (Map.Entry<String, Integer> entry : cardBatchTotal.entrySet()) {
                    if(entry==null||entry.getKey()==null||entry.getValue()==null) continue;
                    String msg=getRule().getTips();
                    msg=msg.replace("{ruleName}", getRule().getName());
                    // n counts the entries that passed the null check, so the first line replaces
                    // {1ruleName}, the second {2ruleName}, and so on. Each entry produces one full
                    // copy of the template.
                    msg=msg.replace("{"+n+"ruleName}", getRule().getName());
                    msg=msg.replace("{cardBatch}", entry.getKey().toString());
                    msg=msg.replace("{amount}", entry.getValue().toString());
                    messages.add(msg);
                    ++n;
                }
            }
        }
        // The list is empty only when no non-null, non-recommended record was counted, so the
        // recommendation hints are shown instead.
        if(messages.isEmpty()){
            messages=this.getRecommendStrings();
        }
        super.setUserFriendlyMessages(messages);
        return messages;
    }

    @Override
    public List<String> getRecommendStrings(){
        List<String> result=new ArrayList<>();
        for(CardRecord cardRecord:this.getGiveCards()){
            if(cardRecord==null) continue;
            if(!cardRecord.isRecommend()) continue;
            String name=null;
            if(cardRecord.getSelectedBatch()!=null){
                name=cardRecord.getSelectedBatch().getName();
            }
            if(name==null){
                if(cardRecord.getAvailableBatches()!=null&&cardRecord.getAvailableBatches().size()>0){
                    for(int i=0;i<cardRecord.getAvailableBatches().size();i++){
                        if(name==null){
                            name=cardRecord.getAvailableBatches().get(i).getName();
                        }else{
                            name=name+" 或 "+cardRecord.getAvailableBatches().get(i).getName();
                        }
                    }
                }
            }
            if(name==null){
                name="出错了，卡批次没有名字。";
            }

            // Only recommended records with a positive moreAmount give a hint. For example,
            // moreAmount 20 and amount 1 give one line saying 20 more buys one card of that batch.
            if(cardRecord.getMoreAmount().compareTo(BigDecimal.ZERO)>0){
                if(StringUtils.isBlank(getRule().getRecommend())){
                    String msg="  还差"+cardRecord.getMoreAmount()+"元,即可获得券（"+name+"）"+cardRecord.getAmount()+"张";
                    msg=getRule().getName()+"。"+msg;
                    result.add(msg);
                }else{
                    String msg=getRule().getRecommend();
                    msg=msg.replace("{more}",""+cardRecord.getMoreAmount());
                    if(name!=null) {
                        msg=msg.replace("{cardBatch}", name);
                    }
                    msg=msg.replace("{amount}",""+cardRecord.getAmount());
                    result.add(msg);
                }
            }
        }
        return result;
    }

    @Override
    public List<String> getUserFriendlyMessages() {
        return calculateUserFriendlyMessages();
    }

    @Override
    public String getActionType(){
        return "赠券";
    }
}
