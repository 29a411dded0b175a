package com.veldatix.ebag.ui.live.camera;

/**
 * 旋转回调接口
 */
public interface CameraRotationCallback {
    /**
     * 旋转回调结果
     *
     * @param rotation 各角度值可参看 {@link android.view.Surface}中的常量定义
     */
    void onRotationChanged(final int rotation);
}
