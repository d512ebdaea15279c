package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 *  购物行为中的金额条件， 包括产品条件
 *  例如 ：梦幻水漾面膜 or 【面膜】【美容护肤】【梳妆用品】
 */
public class CategoryCondition {

    List<GeneralObject> categories;    //[{"id": "840831", "displayText": "面膜"},{"id": "840831", "displayText": "美容护肤"},{"id": "840832", "displayText": "梳妆用品"}]

    /**
     * Null until set. The field example above shows the id and displayText shape of each entry.
     */
    public List<GeneralObject> getCategories() {
        return categories;
    }

    public void setCategories(List<GeneralObject> categories) {
        this.categories = categories;
    }
}
