/*
 * Lifecycle and control actions for a camera preview: restart, refresh, switch, flash.
 */
package com.veldatix.common_component_compileimage.view;

public interface ViewFactory {
    void onRestartCamera();

    void refreshCamera();

    void switchCamera();

    void openFLash(boolean open);
}
