/*
 * Shows order failure info as it is: showInfo returns its argument unchanged, so null stays null.
 */
package net.taltevan.isone.modules.order.orderfailureresultpolice.impl;

import net.taltevan.isone.modules.order.orderfailureresultpolice.IOrderFailureResultView;

public class NormalOrderFailureResultView implements IOrderFailureResultView {
    public String showInfo(String originalInfo) throws Exception {
        return originalInfo;
    }
}
