/*
 * Stores publications through the pigeon engine as JSON content under generated ids. Each id is
 * indexed in two sorted lists: apePubs for all publications, and apePubs_ plus the merchant id for
 * one merchant. Adding writes the content and then both list entries. Deleting reads the
 * publication back to find its merchant list, then removes both entries and the content.
 */
package net.taltevan.isone.modules.appEditor20.service.impl;

import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.appEditor20.bean.PageCollection;
import net.taltevan.isone.modules.appEditor20.bean.Publication;
import net.taltevan.isone.modules.appEditor20.service.IPublicationService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

public class NormalPublicationService implements IPublicationService {
	
	IPigeonEngine pigeon;
	
	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	ISortList getPublicationsList() throws Exception {
		return pigeon.getListFactory().getList("apePubs", true);
	}
	
	
	ISortList getPublicationsListByMerchant( String merchantId ) throws Exception {
		return pigeon.getListFactory().getList("apePubs_" + merchantId, true);
	}
	
	@Override
	public String addPublication(Publication publication) throws Exception {
		String id = "apePublication_" + pigeon.getIdGenerator().getId("apePublication");
		publication.setId(id);
		pigeon.getFlexObjectFactory().addContent(id, Util.beanToJson(publication));
		SortListObject sobj = new SortListObject(id,id);
		getPublicationsList().add(sobj);
		// The same SortListObject goes into both lists. The publication's merchant id must be set
		// before this call, because it selects the per-merchant list.
		getPublicationsListByMerchant(publication.getMerchantId()).add(sobj);
		return id;
	}

	@Override
	public List<Publication> getPublications(int from, int number)	throws Exception {
		return Util.getObjects(getPublicationsList(), from, number, Publication.class, pigeon.getFlexObjectFactory() );
	}

	@Override
	public void update(Publication publication) throws Exception {
		// Rewrites the content only, so if the merchant id has changed, the publication stays in
		// the old merchant's list.
		pigeon.getFlexObjectFactory().addContent(publication.getId(), Util.beanToJson(publication));
	}

	@Override
	public void delete(String id) throws Exception {
		Publication publication = getPublication(id);
		// For an id with no stored publication, nothing is removed, and any list entries pointing
		// at that id stay in place.
		if( publication == null ) {
			return;
		}
		getPublicationsList().delete(new SortListObject(id,id));
		getPublicationsListByMerchant(publication.getMerchantId()).delete(new SortListObject(id,id));
		pigeon.getFlexObjectFactory().deleteContent(id);
	}

	@Override
	public Publication getPublication(String id) throws Exception {
		return (Publication) Util.getObject(id, Publication.class, pigeon.getFlexObjectFactory());
	}

	@Override
	public List<PageCollection> getPageCollections(String publicationId) throws Exception {
		// Returns null, not an empty list, when the publication is missing. Otherwise its
		// pageCollectionIds are loaded from the object factory.
		Publication p = getPublication(publicationId);
		if( p != null ){
			return Util.getObjects(p.getPageCollectionIds(), PageCollection.class, pigeon.getFlexObjectFactory());
		}
		return null;
	}

	@Override
	public List<Publication> getPublicationsByMerchant(String merchantId, int from, int number) throws Exception {
		return Util.getObjects(getPublicationsListByMerchant(merchantId), from, number, Publication.class, pigeon.getFlexObjectFactory() );
	}
}
