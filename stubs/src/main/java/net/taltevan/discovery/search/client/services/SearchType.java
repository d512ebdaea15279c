/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.services;

/** A kind of indexed object; its toString() names the index. */
public interface SearchType {
}
