/*
 * Two categories, normal and improper, that IASYNEventService uses to separate event lists.
 */
package net.taltevan.isone.modules.order.ordereventbus.bean;

public enum ASYNDealType {
    normal, improper;

}
