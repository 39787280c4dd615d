package com.dalvitro.iruvc.usb;

/**
 * Implemented by the library's caller and handed to DualUVCCamera.setFrameCallback.
 */
public interface IFrameCallback {
    /**
     * Called with each frame while the preview runs.
     */
    void onFrame(byte[] frame);
}
