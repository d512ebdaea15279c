/*
 * Builds index documents for services. getDoc looks up each id given to the constructor through
 * IsoneIMEngine.serviceSservice.getService and keeps the id and name from the JSON it returns. Ids
 * with no service produce no document, so getDoc can return fewer entries than getKeys, which
 * returns the ids as given.
 */
package net.taltevan.isone.lucene.search.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.im.IsoneIMEngine;
import net.taltevan.isone.lucene.search.SearchTypes;

import org.json.JSONObject;

/**
 * Implements DocumentBuilder directly, so it must supply getSearchTypeString as well as
 * getSearchType.
 */
public class ServiceDocumentBuilder implements DocumentBuilder {

    private Collection<String> ids;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.SERVICE;
    }

    @Override
    public String getSearchTypeString() {
        // Derived from getSearchType, so the two cannot disagree.
        return getSearchType().toString();
    }

    public ServiceDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List docs = new ArrayList();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            // Ids whose lookup returned null are left out of the result.
            if (doc != null)
                docs.add(doc);
        }
        return docs;
    }

    private JSONObject getDocument(String id) {
        System.out.println("indexing service : " + id);
        JSONObject doc = null;
        try {
            JSONObject service = IsoneIMEngine.serviceSservice.getService(id);
            if (service == null) {
                return null;
            }
            doc = new JSONObject();
            // optString gives an empty string for a missing key, so both fields are always present
            // even if the service JSON lacks them.
            doc.put(ServiceSearchFields.Keyword.ID, service.optString("id"));
            doc.put(ServiceSearchFields.Keyword.NAME, service.optString("name"));
        } catch (Exception e) {
            // Errors are printed and not rethrown, so one failing lookup does not stop the batch.
            e.printStackTrace();
        }
        return doc;
    }
}
