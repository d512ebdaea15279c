/*
 * Names the two suffixes, ERP and local, used for rollback object ids.
 */
package net.taltevan.isone.modules.interaction.rollback.bean;

/*
 * 异常对象后缀
 */
public enum RollbackObjSuffix {
    _erp_invRB,
    _local_invRB;
}
