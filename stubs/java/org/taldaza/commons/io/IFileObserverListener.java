package org.taldaza.commons.io;

/** Stand-in for the maker's library class (not served anywhere): receives the FileObserver events; written from the project's callers. */
@FunctionalInterface
public interface IFileObserverListener {

    /**
     * @param event FileObserver.CREATE (256), FileObserver.DELETE (512) or FileObserver.MODIFY (2)
     * @param path  path of the file, the watched folder joined to the file's name
     */
    void onEvent(int event, String path);
}
