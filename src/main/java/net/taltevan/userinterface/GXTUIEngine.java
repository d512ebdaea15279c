/*
 * Holds one static IWorkspaceService; the instance setter writes that static field, so every
 * caller sees the last value set.
 */
package net.taltevan.userinterface;

public class GXTUIEngine {
    public static IWorkspaceService workspaceService;

    public IWorkspaceService getWorkspaceService() {
        return workspaceService;
    }

    public void setWorkspaceService(IWorkspaceService workspaceService) {
        GXTUIEngine.workspaceService = workspaceService;
    }
}
