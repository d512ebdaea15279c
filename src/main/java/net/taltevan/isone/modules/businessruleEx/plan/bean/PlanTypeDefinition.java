/*
 * Ties a plan type key to its display name, the class name of its plan bean, the form used to edit
 * it and the service that keeps its plans, as plain properties with no checks.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean;

import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;

/**
 * A plan type: its bean class, its edit form and the service that keeps its plans.
 */
public class PlanTypeDefinition {
    String type;
    String name;
    /**
     * Held as a class name string only; this class neither loads nor checks that class.
     */
    String className;
    String formUrl;
    IBusinessPlanService planService;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFormUrl() {
        return formUrl;
    }

    public void setFormUrl(String formUrl) {
        this.formUrl = formUrl;
    }

    public IBusinessPlanService getPlanService() {
        return planService;
    }

    public void setPlanService(IBusinessPlanService planService) {
        this.planService = planService;
    }
}
