/* Stand-in for the maker's pigeon store (not served by any registry): the engine interface, only the members this project calls. */
package net.taltevan.pigeon.adapter;

import net.taltevan.pigeon.filesystem.IFileSystem;
import net.taltevan.pigeon.flexobject.IFlexObjectFactory;
import net.taltevan.pigeon.list.SortListFactory;
import net.taltevan.pigeon.resourcelock.IResourceLock;

public interface IPigeonEngine {

    IFlexObjectFactory getFlexObjectFactory();

    SortListFactory getListFactory();

    IdGenerator getIdGenerator();

    Atom getAtom();

    IResourceLock getLock();

    IFileSystem getFileSystem();
}
