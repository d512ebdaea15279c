/*
 * Holds one page-collection service, one publication service and one URL-mapping service for the
 * module. They are wired in through instance setters but stored in static fields. Any instance's
 * setter therefore changes what every getter and every direct reader of the fields sees, and the
 * last setter call wins.
 */
package net.taltevan.isone.modules.appEditor20;

import net.taltevan.isone.modules.appEditor20.service.IPageCollectionService;
import net.taltevan.isone.modules.appEditor20.service.IPublicationService;
import net.taltevan.isone.modules.appEditor20.service.IUrlMappingService;

public class IsoneAppEditor2Engine {

    /**
     * These fields are public and static, so other code can read them without an engine instance.
     * Each stays null until its matching setter has run on some instance.
     */
    public static IPageCollectionService pageCollectionService;
    public static IPublicationService publicationService;
    public static IUrlMappingService urlMappingService;

	public IPageCollectionService getPageCollectionService() {
		return pageCollectionService;
	}

	public void setPageCollectionService(IPageCollectionService pageCollectionService) {
		IsoneAppEditor2Engine.pageCollectionService = pageCollectionService;
	}

	public IPublicationService getPublicationService() {
		return publicationService;
	}

	public void setPublicationService(IPublicationService publicationService) {
		IsoneAppEditor2Engine.publicationService = publicationService;
	}

	public IUrlMappingService getUrlMappingService() {
		return urlMappingService;
	}

	public void setUrlMappingService(IUrlMappingService urlMappingService) {
		IsoneAppEditor2Engine.urlMappingService = urlMappingService;
	}
}
