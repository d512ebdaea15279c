/*
 * Declares storage of publications, listed both globally and per merchant, with offset-and-count
 * paging on the list methods.
 */
package net.taltevan.isone.modules.appEditor20.service;

import java.util.List;

import net.taltevan.isone.modules.appEditor20.bean.PageCollection;
import net.taltevan.isone.modules.appEditor20.bean.Publication;

public interface IPublicationService {
	
	String addPublication( Publication publication ) throws Exception;
	
	List<Publication> getPublications( int from , int number ) throws Exception;
	
	List<Publication> getPublicationsByMerchant( String merchantId , int from , int number ) throws Exception;
	
	void update( Publication publ ) throws Exception;
	
	void delete( String publicationId ) throws Exception;
	
	Publication getPublication( String id ) throws Exception;
	
	/**
	 * Resolves a publication's page collection ids into PageCollection objects.
	 */
	List<PageCollection> getPageCollections( String publicationId ) throws Exception;
}
