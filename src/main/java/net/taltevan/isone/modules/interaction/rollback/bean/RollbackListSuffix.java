/*
 * Names the two suffixes, ERP and local, used for rollback list keys.
 */
package net.taltevan.isone.modules.interaction.rollback.bean;

/*
 * 异常列表对象后缀
 */
public enum RollbackListSuffix {
    _erp_invRBList,
    _local_invRBList;
}
