package net.taltevan.isone.modules.businessruleEx.rule.bean;

/**
 * One step of a point promotion rule. Nothing reads its values yet.
 */
public class UserPromoteRange {
}
