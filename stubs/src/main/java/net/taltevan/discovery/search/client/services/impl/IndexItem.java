/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.services.impl;

/**
 * Where one search type lives: its own index (indexName), or, when inAll, rows of a shared index
 * told apart by name.
 */
public class IndexItem {
    private String name;
    private String indexName;
    private boolean inAll;
    private boolean saas;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public boolean isInAll() {
        return inAll;
    }

    public void setInAll(boolean inAll) {
        this.inAll = inAll;
    }

    public void setSaas(boolean saas) {
        this.saas = saas;
    }
}
