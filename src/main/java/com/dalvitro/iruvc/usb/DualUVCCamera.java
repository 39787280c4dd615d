/*
 * Wraps a native object that drives an infrared and a visible-light UVC camera together. The
 * constructor creates that object and keeps its handle in mNativePtr, which each method passes to
 * a static native call, so every operation acts on the one native instance. addUVCCamera sets
 * command 1 before handing over both cameras' native handles, and the other methods forward their
 * return codes unchanged.
 */
package com.dalvitro.iruvc.usb;

public class DualUVCCamera {

    private static final String TAG = "DualUVCCamera";

    private static boolean isLoaded;

    static {
        // Loads the native library before nativeCreate can run in the constructor.
        if (!isLoaded) {
            System.loadLibrary("DualUVCCamera");
            isLoaded = true;
        }
    }
    /**
     * Handle returned by nativeCreate; nothing here reassigns it, so all calls reach the same
     * native object.
     */
    protected long mNativePtr;
    private static final boolean DEBUG = true;

    public DualUVCCamera() {
        mNativePtr = nativeCreate();
    }

    /**
     * start preview
     */
    public int startPreview() {
        return nativeStartPreview(mNativePtr);
    }

    /**
     * stop preview
     */
    public int stopPreview() {
        return nativeStopPreview(mNativePtr);
    }

    /**
     * set frame capture and analysis callback
     */
    public int setFrameCallback(IFrameCallback callback) {
        return nativeSetFrameCallback(mNativePtr,callback);
    }

    /**
     * 设置参数 (cmd 1 = 0) 并添加红外与可见光两路相机
     *
     * @param irCamera  infrared camera
     * @param rgbCamera visible light camera
     */
    public int addUVCCamera(UVCCamera irCamera, UVCCamera rgbCamera) {
        // Command 1 with one value, 0, is set before the cameras are added; only the add call's
        // status is returned.
        int[] args = {0x00};
        setargs(1, 1, args);
        // Both cameras must be non-null, since their nativePtr fields are read here.
        return nativeAddUVCCamera(mNativePtr, irCamera.nativePtr, rgbCamera.nativePtr);
    }

    /**
     * set parameters
     *
     * @param nCMD   cmd command
     * @param nLen   command len
     * @param pBytes values
     */
    public int setargs(int nCMD, int nLen, int[] pBytes) {
        return nativeSetargs(mNativePtr, nCMD, nLen, pBytes);
    }

    /**
     * get parameters
     *
     * @param nCMD   cmd
     * @param pBytes result
     */
    public int getargs(int nCMD, int[] pBytes) {
        return nativeGetargs(mNativePtr, nCMD, pBytes);
    }

    private final native long nativeCreate();


    private static final native int nativeStartPreview(long id_camera);

    private static final native int nativeStopPreview(long id_camera);

    private static final native int nativeAddUVCCamera(long id_camera_twin, long irCamera,
                                                       long rgbCamera);

    private static final native int nativeSetFrameCallback(long id_camera, IFrameCallback callback
                                                          );
    private static final native int nativeSetargs(long id_camera, int nCMD, int nLen,
                                                  int[] pBytes);

    private static final native int nativeGetargs(long id_camera, int nCMD, int[] data);
}
