/*
 * Holds the module's service implementations in static fields so any code can reach them, as
 * InstallerProcess does with installer. The instance getters and setters read and write those same
 * static fields, so a value set through any instance, or assigned directly, is seen by every
 * instance and by code reading the fields statically. Each field starts null until set, and
 * nothing here checks for that, so every caller depends on the wiring being done before first use.
 */
package net.taltevan.isone.modules.appmarket;

import net.taltevan.isone.modules.appmarket.service.IAppContextService;
import net.taltevan.isone.modules.appmarket.service.IAppInstaller;
import net.taltevan.isone.modules.appmarket.service.IAppMarketClientService;
import net.taltevan.isone.modules.appmarket.service.IAppPages;
import net.taltevan.isone.modules.appmarket.service.IPageExecutor;
import net.taltevan.isone.modules.appmarket.service.IPrivatePageService;
import net.taltevan.isone.modules.appmarket.service.IUrlRuleService;

public class Is1AppMarketEngine {

    /**
     * Read directly by InstallerProcess.run; if it is still null there, that run fails with a
     * NullPointerException.
     */
    public static IAppInstaller installer;
    public static IAppMarketClientService appMarketClientService;
    public static IAppContextService appContextService;
    public static IPrivatePageService privatePageService;
    public static IUrlRuleService urlRuleService;
    public static IPageExecutor pageExecutor;
    public static IAppPages appPages;

    public IPageExecutor getPageExecutor() {
        return pageExecutor;
    }

    public void setPageExecutor(IPageExecutor pageExecutor) {
        // Although written through this, the target is the static field, so the change replaces
        // the executor for every user of the class.
        this.pageExecutor = pageExecutor;
    }


    public IUrlRuleService getUrlRuleService() {
        return urlRuleService;
    }

    public void setUrlRuleService(IUrlRuleService urlRuleService) {
        this.urlRuleService = urlRuleService;
    }

    public IPrivatePageService getPrivatePageService() {
        return privatePageService;
    }

    public void setPrivatePageService(IPrivatePageService privatePageService) {
        this.privatePageService = privatePageService;
    }

    public IAppContextService getAppContextService() {
        return appContextService;
    }

    public void setAppContextService(IAppContextService appContextService) {
        this.appContextService = appContextService;
    }

    public IAppMarketClientService getAppMarketClientService() {
        return appMarketClientService;
    }

    public void setAppMarketClientService(IAppMarketClientService appMarketClientService) {
        this.appMarketClientService = appMarketClientService;
    }

    public IAppInstaller getInstaller() {
        return installer;
    }

    public void setInstaller(IAppInstaller installer) {
        this.installer = installer;
    }

    public IAppPages getAppPages() {
        return appPages;
    }

    public void setAppPages(IAppPages appPages) {
        this.appPages = appPages;
    }
}
