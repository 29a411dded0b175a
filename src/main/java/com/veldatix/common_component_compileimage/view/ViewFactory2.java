/*
 * Contract a camera preview view offers its host: lifecycle hooks, camera switching, flash and
 * focus-marker control, photo and single-frame capture, and flash availability queries and
 * callbacks.
 */
package com.veldatix.common_component_compileimage.view;

import com.veldatix.common_component_compileimage.utils.CameraUtils2;

public interface ViewFactory2 {

    void onAcResume();

    void onAcPause();

    void refreshCamera();

    boolean needShowFlash();

    void switchCamera();

    void openFLash(boolean open);

    boolean canCamera2();

    void showFocusRect(boolean show);

    void takePhoto(String path, boolean isSound, CameraUtils2.TakePhotoCallBack callBack);

    void saveOneFrame(CameraUtils2.OneFrameCallBack callBack);

    boolean hasFlash();

    void hasFlashCallBack(CameraUtils2.FlashCallBack flashCallBack);
}
