/*
 * Exposes PreviewFileView to React Native and ties each view to the host lifecycle.
 */
package com.teldelin.PreviewFileView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class PreviewFileViewManager extends SimpleViewManager<PreviewFileView> {
    @Override
    public String getName() {
        return "PreviewFileView";
    }

    @Override
    public PreviewFileView createViewInstance(ThemedReactContext context) {
        PreviewFileView fileView = new PreviewFileView(context);
        // Registering the view lets it receive host resume, pause and destroy events while it
        // exists.
        context.addLifecycleEventListener(fileView);
        return fileView;
    }

    @Override
    public void onDropViewInstance(PreviewFileView view) {
        ((ThemedReactContext) view.getContext()).removeLifecycleEventListener(view);
        // Unregisters first and then calls onHostDestroy, so a dropped view gets its destroy
        // handling even though the host is still alive.
        view.onHostDestroy();
    }
}
