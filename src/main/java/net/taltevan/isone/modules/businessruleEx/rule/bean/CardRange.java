/*
 * Extends Range with a list of card batches, each a GeneralObject entry shaped like the id and
 * display-text pairs in the field note.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

public class CardRange extends Range {
    List<GeneralObject> cardBatches;   //{"id": "840832", "displayText": "梦幻水漾面膜"},{"id": "840831", "displayText": "清雅芦荟面膜"}

    public List<GeneralObject> getCardBatches() {
        return cardBatches;
    }

    public void setCardBatches(List<GeneralObject> cardBatches) {
        this.cardBatches = cardBatches;
    }

}
