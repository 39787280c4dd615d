/*
 * Stand-in for the camera, a device these machines lack: a Robolectric shadow of DualUVCCamera
 * that pairs two simulated cameras of the UVCCamera stand-in under one handle.
 */
package com.dalvitro.iruvc.usb;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps a pair per handle: preview fails with -1 until nativeAddUVCCamera links the ir camera,
 * then sends that camera's captured frames to whatever callback the pair holds as each frame
 * arrives; stopping clears the route, and Setargs stores copies that Getargs returns.
 */
@Implements(DualUVCCamera.class)
public class ShadowDualUVCCamera {

    private static final Map<Long, Pair> pairs = new HashMap<>();

    private static class Pair {
        ShadowUVCCamera.Camera ir;
        IFrameCallback callback;
        final Map<Integer, int[]> args = new HashMap<>();
    }

    @Implementation
    protected long nativeCreate() {
        long handle = pairs.size() + 1;
        pairs.put(handle, new Pair());
        return handle;
    }

    @Implementation
    protected static int nativeAddUVCCamera(long id_camera_twin, long irCamera, long rgbCamera) {
        Pair pair = pairs.get(id_camera_twin);
        ShadowUVCCamera.Camera ir = ShadowUVCCamera.camera(irCamera);
        if (pair == null || ir == null || ShadowUVCCamera.camera(rgbCamera) == null) {
            return -1;
        }
        pair.ir = ir;
        return 0;
    }

    @Implementation
    protected static int nativeSetFrameCallback(long id_camera, IFrameCallback callback) {
        pairs.get(id_camera).callback = callback;
        return 0;
    }

    @Implementation
    protected static int nativeStartPreview(long id_camera) {
        Pair pair = pairs.get(id_camera);
        if (pair.ir == null) {
            return -1;
        }
        pair.ir.preview = frame -> {
            if (pair.callback != null) {
                pair.callback.onFrame(frame);
            }
        };
        return 0;
    }

    @Implementation
    protected static int nativeStopPreview(long id_camera) {
        Pair pair = pairs.get(id_camera);
        if (pair.ir != null) {
            pair.ir.preview = null;
        }
        return 0;
    }

    @Implementation
    protected static int nativeSetargs(long id_camera, int nCMD, int nLen, int[] pBytes) {
        pairs.get(id_camera).args.put(nCMD, Arrays.copyOf(pBytes, nLen));
        return 0;
    }

    @Implementation
    protected static int nativeGetargs(long id_camera, int nCMD, int[] data) {
        int[] values = pairs.get(id_camera).args.get(nCMD);
        if (values == null) {
            return -1;
        }
        System.arraycopy(values, 0, data, 0, values.length);
        return 0;
    }
}
