/*
 * Holds a string constant naming a stock task type.
 */
package net.taltevan.isone.modules.task;

public class EnumStockTaskTypes {
    public static final String SetOrCancelEffectivePlanTask = "setOrCancelEffectviePlanTask";
}
