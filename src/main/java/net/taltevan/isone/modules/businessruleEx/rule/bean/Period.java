/*
 * Period unit names for promotion rules. They are instance fields, not static, so reading them
 * needs a Period object.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

/**
 *  用于晋升
 */
public class Period {
    public final String unlimited="unlimited";
    public final String once="once";
    public final String day="day";
    public final String week="week";
    public final String month="month";
    public final String year="year";
}
