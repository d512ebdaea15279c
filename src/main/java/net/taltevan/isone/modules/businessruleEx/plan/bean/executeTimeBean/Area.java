/*
 * Holds one list of GeneralObject entries for a plan's execute-time area. The getter returns the
 * stored list itself.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;

public class Area {
    List<GeneralObject> area;

    public List<GeneralObject> getArea() {
        return area;
    }

    public void setArea(List<GeneralObject> area) {
        this.area = area;
    }
}
