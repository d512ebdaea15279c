/*
 * Empty class with no members or behaviour.
 */
package net.taltevan.isone.modules.sellCount;

public class SellCountUtil {
}
