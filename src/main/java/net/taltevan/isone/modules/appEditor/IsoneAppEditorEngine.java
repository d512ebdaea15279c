/*
 * Holds the app editor service in a static field, so setting it through any instance replaces it
 * for all callers.
 */
package net.taltevan.isone.modules.appEditor;

public class IsoneAppEditorEngine {
    public static IAppEditorService appEditorService;

    public IAppEditorService getAppEditorService() {
        return appEditorService;
    }

    public void setAppEditorService(IAppEditorService appEditorService) {
        IsoneAppEditorEngine.appEditorService = appEditorService;
    }

}
