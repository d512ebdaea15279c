/*
 * Holds the four recommendation collaborators, a buy-also-buy service and calculator and a
 * view-also-view service and calculator, in static fields exposed through instance getters and
 * setters. Because the fields are static, a setter called on any instance replaces the value every
 * instance and every direct static reader sees. Each field reads null until its setter has run.
 */
package net.taltevan.isone.modules.machineRecommend;

import net.taltevan.isone.modules.machineRecommend.buyAlsoBuy.IBuyAlsoBuyCalculator;
import net.taltevan.isone.modules.machineRecommend.buyAlsoBuy.IBuyAlsoBuyService;
import net.taltevan.isone.modules.machineRecommend.viewAlsoView.IViewAlsoViewCalculator;
import net.taltevan.isone.modules.machineRecommend.viewAlsoView.IViewAlsoViewService;

public class IsoneMachineRecommendEngine {

    /**
     * Public and static, so code can read or overwrite it without going through this class's
     * accessors.
     */
    public static IBuyAlsoBuyService buyAlsoBuyService;

    public static IBuyAlsoBuyCalculator buyAlsoBuyCalculator;

    public static IViewAlsoViewCalculator viewAlsoViewCalculator;

    public static IViewAlsoViewService viewAlsoViewService;


    public IViewAlsoViewCalculator getViewAlsoViewCalculator() {
        return viewAlsoViewCalculator;
    }

    /**
     * Assigning through this still writes the single shared static field.
     */
    public void setViewAlsoViewCalculator(IViewAlsoViewCalculator viewAlsoViewCalculator) {
        this.viewAlsoViewCalculator = viewAlsoViewCalculator;
    }

    public IViewAlsoViewService getViewAlsoViewService() {
        return viewAlsoViewService;
    }

    public void setViewAlsoViewService(IViewAlsoViewService viewAlsoViewService) {
        this.viewAlsoViewService = viewAlsoViewService;
    }

    public IBuyAlsoBuyService getBuyAlsoBuyService() {
        return buyAlsoBuyService;
    }

    public void setBuyAlsoBuyService(IBuyAlsoBuyService buyAlsoBuyService) {
        this.buyAlsoBuyService = buyAlsoBuyService;
    }

    public IBuyAlsoBuyCalculator getBuyAlsoBuyCalculator() {
        return buyAlsoBuyCalculator;
    }

    public void setBuyAlsoBuyCalculator(IBuyAlsoBuyCalculator buyAlsoBuyCalculator) {
        this.buyAlsoBuyCalculator = buyAlsoBuyCalculator;
    }


}
