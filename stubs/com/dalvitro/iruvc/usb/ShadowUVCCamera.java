/*
 * Stand-in for the camera, a device these machines lack: a Robolectric shadow of UVCCamera whose
 * nativeCreate opens one small simulated camera under a new handle. The Libircmd and DualUVCCamera
 * stand-ins look the camera up by that handle.
 */
package com.dalvitro.iruvc.usb;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.dalvitro.iruvc.sdkisp.Libircmd;

@Implements(UVCCamera.class)
public class ShadowUVCCamera {

    private static final Map<Long, Camera> cameras = new HashMap<>();

    /**
     * One simulated camera. The public fields are what a test or the example may set.
     */
    public static class Camera {
        /** SPI flash of 256 KiB, holding an old firmware. */
        public final byte[] flash = new byte[256 * 1024];
        public boolean tagged;
        /** Flash maker, answered at index 2 of spi_read_id. */
        public int flashMaker = Libircmd.MXIC_MANU_ID;
        /** Status registers 0 and 1 of the flash. */
        public final byte[] flashStatus = new byte[2];
        /** Bits of the flash's status registers that stay set whatever is written. */
        public int stuckStatusBits;
        /** xdata; the device status is at 0x0C. */
        public final byte[] xdata = new byte[0x10000];
        public boolean staysInCache;
        public boolean eraseTakes = true;
        public boolean writeTakes = true;
        /** What the camera sees: width x height codes in 1/16 K, two bytes each, low byte first. */
        public byte[] scene;
        public int sceneWidth;
        public int sceneHeight;
        /** Where captured frames go; set by the DualUVCCamera stand-in while it previews. */
        IFrameCallback preview;

        Camera() {
            for (int i = 0; i < flash.length; i++) {
                flash[i] = (byte) (i * 7);
            }
            xdata[0x0C] = (byte) Libircmd.DEV_STATUS_CACHE;
        }

        /**
         * The camera captures one frame.
         */
        public void capture(byte[] frame) {
            if (preview != null) {
                preview.onFrame(frame);
            }
        }
    }

    public static Camera camera(long handle) {
        return cameras.get(handle);
    }

    @Implementation
    protected long nativeCreate() {
        long handle = cameras.size() + 1;
        cameras.put(handle, new Camera());
        return handle;
    }
}
