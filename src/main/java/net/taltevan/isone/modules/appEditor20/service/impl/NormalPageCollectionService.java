/*
 * Stores pages and page collections through the pigeon engine. Each object is kept as JSON content
 * under a generated id, and sorted lists keyed by the owner's id hold the member ids for paging.
 * Pages are listed per collection and collections per merchant. Reads go through Util, which
 * resolves list ids against the same object factory. A pigeon engine must be set before any method
 * is called.
 */
package net.taltevan.isone.modules.appEditor20.service.impl;

import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.appEditor.bean.Page;
import net.taltevan.isone.modules.appEditor20.bean.PageCollection;
import net.taltevan.isone.modules.appEditor20.service.IPageCollectionService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

public class NormalPageCollectionService implements IPageCollectionService {
	
	IPigeonEngine pigeon;
	
	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	
	/**
	 * Builds the id from a fixed prefix plus a value from the id generator's appEditorPage
	 * sequence. Collections use their own prefix and their own sequence.
	 */
	String newPageId() throws Exception {
		return "apPage_" + pigeon.getIdGenerator().getId("appEditorPage");
	}
	
	ISortList getPagesSortList( String collectionId ) throws Exception {
		return pigeon.getListFactory().getList("apePages_" + collectionId, true);
	}
	
	@Override
	public String addPage(String pageCollectionId, Page page) throws Exception {
		// The id is set on the bean before it is serialized, so the stored JSON carries it. The
		// list entry uses the id for both fields of the SortListObject.
		String id = newPageId();
		page.setId(id);
		getPagesSortList(pageCollectionId).add(new SortListObject(id,id));
		pigeon.getFlexObjectFactory().addContent(id, Util.beanToJson(page));
		return id;
	}

	@Override
	public void removePage(String pageCollectionId, String pageId)	throws Exception {
		// Removes the list entry first, then writes null bytes under the page id. The stored
		// content of the collection itself is not touched.
		getPagesSortList(pageCollectionId).delete(new SortListObject(pageId,pageId));
		pigeon.getFlexObjectFactory().saveBytes(pageId, null);
	}

	@Override
	public void updatePage(Page page) throws Exception {
		// Overwrites the content by id, so the page must already carry the id that addPage
		// assigned; nothing here sets one.
		pigeon.getFlexObjectFactory().addContent(page.getId(), Util.beanToJson(page));
	}

	@Override
	public List<Page> getPages(String pageCollectionId, int from, int number)	throws Exception {
		return Util.getObjects(getPagesSortList(pageCollectionId), from, number, Page.class, pigeon.getFlexObjectFactory() );
	}

	ISortList getMerchantPageCollectionList( String merchantId ) throws Exception {
		return pigeon.getListFactory().getList("pageCollections_" + merchantId, true);
	}
	
	@Override
	public String addCollection(String merchantId, PageCollection collection) throws Exception {
		String id = "pageCollection_" + pigeon.getIdGenerator().getId("pageCollection");
		collection.setId(id);
		// The merchant id is kept on the stored collection so that deleteCollection can later find
		// which merchant list to remove it from.
		collection.setMerchantId(merchantId);
		getMerchantPageCollectionList(merchantId).add(new SortListObject(id,id));
		pigeon.getFlexObjectFactory().addContent(id, Util.beanToJson(collection));
		return id;
	}

	@Override
	public void updateCollection(PageCollection collection) throws Exception {
		// Writes through saveBytes under the collection's existing id and leaves its merchant list
		// as it is.
		pigeon.getFlexObjectFactory().saveBytes(collection.getId(), Util.beanToJson(collection));
	}

	@Override
	public void deleteCollection(String pageCollectionId) throws Exception {
		// Reads the stored collection to learn its merchant. If none is stored, the list removal
		// is skipped, but deleteContent still runs.
		PageCollection c = getPageCollection(pageCollectionId);
		if( c != null ) {
			getMerchantPageCollectionList(c.getMerchantId()).delete(new SortListObject(pageCollectionId,pageCollectionId));
		}
		pigeon.getFlexObjectFactory().deleteContent(pageCollectionId);
	}

	@Override
	public PageCollection getPageCollection(String id) throws Exception {
		return (PageCollection) Util.getObject(id, PageCollection.class, pigeon.getFlexObjectFactory());
	}

	@Override
	public List<PageCollection> getCollections(String merchantId, int from, int number) throws Exception {
		return Util.getObjects(getMerchantPageCollectionList(merchantId), from, number, PageCollection.class, pigeon.getFlexObjectFactory() );
	}
}
