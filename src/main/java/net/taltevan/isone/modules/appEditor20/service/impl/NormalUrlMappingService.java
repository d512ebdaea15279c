/*
 * Publishes a merchant's URL-to-page map. setCurrentPublication walks a publication's collections
 * and pages, builds a map from each URL to its page, and saves that map as JSON together with the
 * current publication id. getPage later reads the saved map, so later edits to pages do not show
 * until setCurrentPublication runs again. The publication service, the page-collection service and
 * the pigeon engine must all be set first.
 */
package net.taltevan.isone.modules.appEditor20.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.appEditor.bean.Page;
import net.taltevan.isone.modules.appEditor20.bean.Publication;
import net.taltevan.isone.modules.appEditor20.service.IPageCollectionService;
import net.taltevan.isone.modules.appEditor20.service.IPublicationService;
import net.taltevan.isone.modules.appEditor20.service.IUrlMappingService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalUrlMappingService implements IUrlMappingService {
	
	IPublicationService publicationService;
	IPageCollectionService pageCollectionService;
	
	IPigeonEngine pigeon;
	
	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	
	public IPublicationService getPublicationService() {
		return publicationService;
	}

	public void setPublicationService(IPublicationService publicationService) {
		this.publicationService = publicationService;
	}

	public IPageCollectionService getPageCollectionService() {
		return pageCollectionService;
	}

	public void setPageCollectionService(IPageCollectionService pageCollectionService) {
		this.pageCollectionService = pageCollectionService;
	}

	String getUrlMapKey(String mid){
		return "ape20_urlMaps_" + mid;
	}
	
	@Override
	public void setCurrentPublication(String merchantId, String publicationId) throws Exception {
		Publication p = publicationService.getPublication(publicationId);
		Map urlMap = new HashMap();
		// The publication must exist. Its collection ids are walked in turn, and a URL claimed by
		// several pages maps to the last page visited.
		for( String collectionId : p.getPageCollectionIds() ) {
			List<Page> pages = pageCollectionService.getPages(collectionId, 0, -1);
			for( Page page : pages ){
				String urlString = page.getUrl();
				if( StringUtils.isBlank(urlString) ){
					continue;
				}
				// A page can list several URLs separated by semicolons. For example, "/a;;/b"
				// gives the keys /a and /b, and the empty middle part is skipped.
				String[] urls = urlString.split(";");
				for( String url : urls ) {
					if( !StringUtils.isBlank(url) ) {
						urlMap.put(url, page);
					}
				}
			}
		}
		// This is put after the loop, so it replaces any page mapped at the URL "id". getPage then
		// finds a string there, not an object, and returns null.
		urlMap.put("id", getUrlMapKey(merchantId));
		String content = new String(Util.beanToJson(urlMap),"utf-8");
		pigeon.getFlexObjectFactory().saveContent(getUrlMapKey(merchantId), content);
		// Saved after the map, so an exception while building or saving the map leaves the
		// previous current publication id in place.
		pigeon.getFlexObjectFactory().saveContent("ape20_cur_publ_" + merchantId, publicationId);
	}

	@Override
	public Publication getCurrentPublication(String merchantId) throws Exception {
		String publicationId = pigeon.getFlexObjectFactory().getContent("ape20_cur_publ_" + merchantId);
		if( publicationId == null ) {
			return null;
		}
		return publicationService.getPublication(publicationId);
	}

	@Override
	public Page getPage(String merchantId, String url) throws Exception {
		String mapString = pigeon.getFlexObjectFactory().getContent(getUrlMapKey(merchantId));
		if( StringUtils.isBlank(mapString) ) {
			return null;
		}
		JSONObject jMap = new JSONObject(mapString);
		JSONObject jPage = jMap.optJSONObject(url);
		if( jPage == null ) {
			return null;
		}
		// The page is rebuilt from the snapshot saved by setCurrentPublication, not from the
		// page's current stored content.
		return Util.string2Bean(jPage.toString(),new Page());
	}

}
