/*
 * Declares an order service type with no methods, so implementers need supply nothing.
 */
package net.taltevan.thirdinterface.angjie.service;

public interface IOperateAngJieOrderService {
}
