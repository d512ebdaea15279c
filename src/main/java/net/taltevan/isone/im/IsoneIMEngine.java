/*
 * Keeps the service and service-group implementations in static fields, filled through instance
 * setters, so that other code can reach them without holding this object.
 */
package net.taltevan.isone.im;

import net.taltevan.isone.im.service.IServiceSservice;
import net.taltevan.isone.im.serviceGroup.IServiceGroupService;

public class IsoneIMEngine {

    public static IServiceSservice serviceSservice;
    public static IServiceGroupService serviceGroupSservice;

    public void setServiceSservice(IServiceSservice serviceSservice) {
        IsoneIMEngine.serviceSservice = serviceSservice;
    }

    public void setServiceGroupSservice(IServiceGroupService serviceGroupSservice) {
        IsoneIMEngine.serviceGroupSservice = serviceGroupSservice;
    }



}
