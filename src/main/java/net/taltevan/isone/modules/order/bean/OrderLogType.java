/*
 * Twenty-seven operation codes, OLT100 through OLT126; ordinals follow the suffixes, so inserting
 * a code shifts later ordinals.
 */
package net.taltevan.isone.modules.order.bean;

/**
 * 操作类型
 */
public enum OrderLogType {
    OLT100, OLT101,
    OLT102, OLT103,
    OLT104, OLT105,
    OLT106, OLT107,
    OLT108, OLT109,
    OLT110, OLT111,
    OLT112, OLT113,
    OLT114, OLT115,
    OLT116, OLT117,
    OLT118, OLT119, 
    OLT120, OLT121,
    OLT122, OLT123,
    OLT124, OLT125,
    OLT126
}
