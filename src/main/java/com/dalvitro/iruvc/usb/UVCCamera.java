/*
 * Loads the UVCCamera native library when the class is initialized, before any constructor can
 * call nativeCreate, and stores the handle that call returns.
 */
package com.dalvitro.iruvc.usb;

/**
 * One opened camera. Its native handle is what Libircmd and DualUVCCamera pass on.
 */
public class UVCCamera {

    static {
        System.loadLibrary("UVCCamera");
    }
    public long nativePtr;

    public UVCCamera() {
        nativePtr = nativeCreate();
    }

    private final native long nativeCreate();
}
