/*
 * A JNI bridge to the native "ircmd" library for an infrared camera module: it holds integer
 * selector constants, declares native commands that each take the camera handle `id_camera` as
 * their last argument, and adds two Java routines built on those natives. `flash_status_check`
 * identifies the SPI flash chip by manufacturer ID and clears a status register. `updatefirmwear`
 * chains the xdata, reset, SPI erase, write and read natives to reflash a 256 KiB image. The steps
 * run in order: switch the device into ROM mode, check the flash, erase, verify the erase, write,
 * verify the write, then tag the flash and reset.
 */
package com.dalvitro.iruvc.sdkisp;

import android.util.Log;

public class Libircmd {
    /**
     * Log tag used by the `Log.d` calls in `updatefirmwear`.
     */
    private static final String TAG = "Libircmd";
    /**
     * `ircmd_version` returns this Java-side string; the loaded native library is not queried for
     * it.
     */
    private static final String IRCMD_VERSION = "0.5.0";
    static {
        System.loadLibrary("ircmd");
    }
    public static String ircmd_version() {return IRCMD_VERSION;}
    /**
     * These selector groups are `static` but not `final`, so they are not compile-time constants
     * and cannot be used as switch case labels.
     */
    public static int VDCMD_USB_VDCMD      = 0,
    VDCMD_I2C_USB_VDCMD = 1,
            VDCMD_I2C_VDCMD     = 2,
            VDCMD_UART_VDCMD    = 3;
    /**
     * `cfg_type` values for `save_cfg` and `restore_default_cfg`.
     */
    public static int DEF_CFG_ALL = 0, // restore all default cfg
    DEF_CFG_TECLESS_K = 1, // restore default tecless & K cfg
    DEF_CFG_TPD = 2, // restore default TPD cfg
    DEF_CFG_PROP_PAGE = 3; // restore prop page params
    /**
     * `prop_sel` values for `load_prop_default_params`, one per property page.
     */
    public static int PROP_SEL_SHUTTER = 0, // Auto shutter setting property
    PROP_SEL_IMAGE = 1, // Image property
    PROP_SEL_OVEREXPOSURE = 2, // Overexposure property
    PROP_SEL_TPD = 3; // TPD property
    /**
     * `prop_id` values for `set_prop_image_params` and `get_prop_image_params`.
     */
    public static int IMAGE_PROP_LEVEL_TNR = 0,
            IMAGE_PROP_LEVEL_SNR = 1,
            IMAGE_PROP_LEVEL_DDE = 2,
            IMAGE_PROP_LEVEL_BRIGHTNESS= 3,
            IMAGE_PROP_LEVEL_CONTRAST = 4,
            IMAGE_PROP_MODE_AGC = 5,
            IMAGE_PROP_LEVEL_MAX_GAIN = 6,
            IMAGE_PROP_LEVEL_BOS = 7,
            IMAGE_PROP_ONOFF_AGC = 8,
            IMAGE_PROP_SEL_MIRROR_FLIP = 9;
    public static int OVEXP_PROP_SWITCH = 0,
            OVEXP_PROP_PIX_THRESHOLD = 1,
            OVEXP_PROP_CNT_THRESHOLD = 2,
            OVEXP_PROP_CNT_DELAY_CLOSE = 3;
    /**
     * `prop_id` values for the `set_prop_tpd_params` and `get_prop_tpd_params` pair.
     */
    public static int TPD_PROP_DISTANCE = 0,
            TPD_PROP_TU = 1,
            TPD_PROP_TA = 2,
            TPD_PROP_EMS = 3,
            TPD_PROP_TAU = 4,
            TPD_PROP_GAIN_SEL = 5,
            TPD_PROP_DIST_COR_FACT = 6,
            TPD_PROP_ENV_CORRECT_SEL = 7,
            TPD_PROP_DIST_CORRECT_SEL = 8,
            TPD_PROP_TEMP_MAP_SEL = 9;
    public static int PREVIEW_PATH0 = 0,
            PREVIEW_PATH1 = 1;
    /**
     * `mode` values for `y16_preview_start`, choosing which stage's Y16 data is previewed.
     */
    public static int Y16_MODE_TEMPERATURE = 0,
            Y16_MODE_IR            = 1,
            Y16_MODE_KBC           = 2,
            Y16_MODE_HBC_DPC       = 3,
            Y16_MODE_VBC           = 4,
            Y16_MODE_TNR           = 5,
            Y16_MODE_SNR           = 6,
            Y16_MODE_AGC           = 7,
            Y16_MODE_DDE           = 8,
            Y16_MODE_GAMMA         = 9,
            Y16_MODE_MIRROR        = 10;
    public static int SHUTTER_CTL_DIS = 0,
            SHUTTER_CTL_EN  = 1;
    public static int HIGH_TEMP   = 0,
            NORMAL_TEMP = 1,
            LOW_TEMP = 2;
    public static int NO_MIRROR_FLIP = 0,
            ONLY_MIRROR     = 1,
            ONLY_FLIP       = 2,
            MIRROR_FLIP     = 3;
    /**
     * `GUARD` (12) follows the last real mode, `MODE_11`, so valid modes are 0 to 11.
     */
    public static int PSEUDO_COLOR_BYPASS   = 0,
            PSEUDO_COLOR_MODE_1 = 1,
            PSEUDO_COLOR_MODE_2 = 2,
            PSEUDO_COLOR_MODE_3 = 3,
            PSEUDO_COLOR_MODE_4 = 4,
            PSEUDO_COLOR_MODE_5 = 5,
            PSEUDO_COLOR_MODE_6 = 6,
            PSEUDO_COLOR_MODE_7 = 7,
            PSEUDO_COLOR_MODE_8 = 8,
            PSEUDO_COLOR_MODE_9 = 9,
            PSEUDO_COLOR_MODE_10 = 10,
            PSEUDO_COLOR_MODE_11 = 11,
            PSEUDO_COLOR_MODE_GUARD = 12;
    /**
     * Zoom steps start at 1, unlike the other zero-based selector groups.
     */
    public static int ZOOM_STEP1 = 1,
            ZOOM_STEP2 = 2,
            ZOOM_STEP3 = 3,
            ZOOM_STEP4 = 4;
    /**
     * Compared in `updatefirmwear` against the status byte read from xdata address 0x0C: `CACHE`
     * triggers a reset, and `ROM` is the state the update waits for.
     */
    public static int DEV_STATUS_NULL  = 0,
            DEV_STATUS_ROM   = 1,
            DEV_STATUS_CACHE = 2;
    /**
     * Compared with byte 2 of the `spi_read_id` result after masking with 0xff, because Java bytes
     * are signed; 0xC2 read as a byte is -62 and would never equal 0xC2 unmasked.
     */
    public static int MXIC_MANU_ID = 0xC2;
    public static int WINBOND_MANU_ID = 0xEF;
    public static int GIGADEVICE_MANU_ID = 0xC8;
    /**
     * 4096 stored as a `char` (unsigned 16-bit); it widens to `int` when used as an array length
     * or multiplied, so 64 * 4096 = 262144 does not overflow.
     */
    public static  char SECTOR_LEN = 4*1024;

    /**
     * Negative results of `updatefirmwear`, one per stage: reset to ROM, flash check, erase check,
     * write check.
     */
    public static int FWUP_ERROR_RE2FW = -1,
            FWUP_ERROR_CHECK_SPI = -2,
            FWUP_ERROR_CHECK_ERASE = -3,
            FWUP_ERROR_CHECK_FW = -4;

    public static int SHUTTER_PROP_SWITCH = 0,
            SHUTTER_PROP_MIN_INTERVAL = 1,
            SHUTTER_PROP_MAX_INTERVAL = 2,
            SHUTTER_PROP_TEMP_THRESHOLD_OOC = 3,
            SHUTTER_PROP_TEMP_THRESHOLD_B = 4;

    /**
     * `recal_mode` values for `set_tpd_recal`; a two-point recal has separate first-point and
     * end-point values.
     */
    public static int RECAL_1_POINT = 0, // Shutter RECAL : 1 Point
            RECAL_2_POINT_FIRST = 1,// Shutter RECAL : 2 Point first point
        RECAL_2_POINT_END = 2;// Shutter RECAL : 2 Point end point
    /**
     * The two SET selectors reuse 0 and 1, the same values as CHIP_ID and FW_COMPILE_DATE, so only
     * the call they are passed to tells them apart.
     */
    public static int DEV_INFO_CHIP_ID = 0,
            DEV_INFO_FW_COMPILE_DATE = 1,
            DEV_INFO_DEV_QUALIFICATION = 2,
            DEV_INFO_IR_INFO           = 3,
            DEV_INFO_PROJECT_INFO      = 4,
            DEV_INFO_FW_BUILD_VERSION_INFO = 5,
            DEV_INFO_GET_PN           = 6,
            DEV_INFO_GET_SN           = 7,
            DEV_INFO_SET_PN           = 0,
            DEV_INFO_SET_SN           = 1;
    /**
     * `update_type` values for `ooc_b_update`.
     */
    public static int B_UPDATE = 0,
            OOC_UPDATE = 1,
            OOC_B_UPDATE = 2;
    public static int SHUTTER_OPEN = 0,
            SHUTTER_CLOSE = 1;
    // Save current config
    // cfg_type: 0:all, config file; 1: config file of tecless & K; 2: config file of TPD; 3: PROPPAGE
    public static final native int save_cfg(int cfg_type, long id_camera);
    /**
     * Takes the same `cfg_type` values as `save_cfg`.
     */
    public static final native int restore_default_cfg(int cfg_type, long id_camera);
    /* PropPage command */
    public static final native int load_prop_default_params(int prop_sel, long id_camera);
    /**
     * Setters pass the value as a Java `char` (unsigned 16-bit, 0 to 65535); getters take a `char`
     * array instead of a scalar, the way a Java caller receives a value back from native code.
     */
    public static final native int set_prop_auto_shutter_params(int prop_id, char value, long id_camera);
    public static final native int get_prop_auto_shutter_params(int prop_id, char[] value, long id_camera);
    public static final native int set_prop_image_params(int prop_id, char value, long id_camera);
    public static final native int get_prop_image_params(int prop_id, char[] value, long id_camera);
    public static final native int set_prop_overexposure_params(int prop_id, char value, long id_camera);
    public static final native int get_prop_overexposure_params(int prop_id, char[] value, long id_camera);
    public static final native int set_prop_tpd_params(int prop_id, char value, long id_camera);
    public static final native int get_prop_tpd_params(int prop_id, char[] value, long id_camera);
    public static final native int set_tpd_recal(int recal_mode, int param, long id_camera);
    public static final native int get_device_info(int info_type, byte[] info, long id_camera);
    public static final native int get_pn(byte[] pn, long id_camera);
    public static final native int set_pn(byte[] pn, long id_camera);
    public static final native int get_sn(byte[] sn, long id_camera);
    public static final native int set_sn(byte[] sn, long id_camera);

    // Manual capture
    public static final native int start_capture(long id_camera);
    public static final native int get_capture_data(long id_camera);
    public static final native int exit_capture(long id_camera);

    /**
     * Non-static inner class, so an instance can only be created with an enclosing `Libircmd`
     * instance; `width` and `height` are unsigned 16-bit `char`s and the other fields are signed
     * bytes. It is the parameter type of `preview_start`.
     */
    class PreviewStartParam_t {
        byte path;                  // Preview path
        byte source;                // Video channel
        char width;                 // Width
        char height;                // Height
        byte fps;                   // Preview FPS
        byte mode;                  // Y16 mode
    }

    /**
     * Unlike `preview_start`, which takes a `PreviewStartParam_t`, this takes the preview path and
     * a Y16 mode as plain ints.
     */
    public static final native int y16_preview_start(int path, int mode, long id_camera);
    public static final native int y16_preview_stop(int path, long id_camera);
    public static final native int preview_start(PreviewStartParam_t param, long id_camera);
    public static final native int preview_stop(int path, long id_camera);

    public static final native int ooc_b_update(int update_type, long id_camera);
    public static final native int tiny1b_shutter_manual(long id_camera);
    public static final native int shutter_sta_set(int state, long id_camera);
    public static final native int shutter_manual_switch(int state, long id_camera);
    public static final native int shutter_vtemp_get(char[] temp, long id_camera);
    public static final native int cur_vtemp_get(char[] temp, long id_camera);
    public static final native int lens_vtemp_get(char[] temp, long id_camera);
    public static final native int tecless_temp_area_get(byte[] area, long id_camera);

    public static final native int pseudo_color_get(int mode, byte[] table, long id_camera);
    public static final native int pseudo_color_set(int mode, int value, long id_camera);

    /*********************************** DDA_TPD ***************************************/
    public static final native int tpd_distance_get(char[] distance, long id_camera);
    public static final native int tpd_distance_set(char[] distance, long id_camera);
    public static final native int tpd_ems_get(byte[] ems, long id_camera);
    public static final native int tpd_ems_set(byte[] ems, long id_camera);
    public static final native int tpd_get_max_temp(char[] temp, long id_camera);
    public static final native int tpd_get_min_temp(char[] temp, long id_camera);
    public static final native int tpd_get_max_min_temp_info(char[] info, long id_camera);
    public static final native int tpd_get_point_temp_info(char[] point, char[] info, long id_camera);
    public static final native int tpd_get_line_temp_info(char[] line, char[] info, long id_camera);
    public static final native int tpd_get_rect_temp_info(char[] rect, char[] info, long id_camera);
    public static final native int tpd_set_rect_temp_thd(char[] thd, long id_camera);
    /**
     * Each show call has a matching hide call that takes the same `index`; only the show calls
     * take the point or rect coordinates.
     */
    public static final native int tpd_show_point_temp(int index, byte color, char[] point, long id_camera);
    public static final native int tpd_hide_point_temp(int index, byte color, long id_camera);
    public static final native int tpd_show_rect_temp(int index, byte color, char[] rect, long id_camera);
    public static final native int tpd_hide_rect_temp(int index, byte color, long id_camera);
    public static final native int tpd_show_frame_temp(int index, byte[] frame, long id_camera);
    public static final native int tpd_hide_frame_temp(int index, long id_camera);

    public static final native int zoom_center_up(int step, int value, long id_camera);
    public static final native int zoom_center_down(int step, int value, long id_camera);
    public static final native int zoom_position_up(int step, int value, char[] position, long id_camera);
    public static final native int zoom_position_down(int step, int value, char[] position, long id_camera);

    /*********************************** control ***************************************/
    public static final native int xdata_read(char addr, byte len, byte[] data, long id_camera);
    /**
     * `addr` is an unsigned 16-bit `char`; `len` is a signed Java byte, so lengths above 127 have
     * to be passed as cast negative bytes.
     */
    public static final native int xdata_write(char addr, byte len, byte[] data, long id_camera);

    /**
     * `addr` and `len` are ints; `updatefirmwear` reads one 4096-byte sector at a time into its
     * own buffer.
     */
    public static final native int spi_read(int addr, int len, byte[] data, long id_camera);
    public static final native int spi_write(int addr, int len, byte[] data, long id_camera);
    /**
     * `updatefirmwear` calls this once with start address 0 and a count of 64 sectors.
     */
    public static final native int spi_erase_sector(int addr, char sector_num, long id_camera);
    public static final native int spi_erase_fw(long id_camera);

    /**
     * `status_reg` selects the register: `flash_status_check` uses register 0 for MXIC and
     * register 1 for Winbond and GigaDevice.
     */
    public static final native int spi_write_status(byte status_reg, byte value, long id_camera);
    public static final native int spi_read_status(byte status_reg, byte[] status, long id_camera);
    public static final native int spi_write_tag(long id_camera);

    /**
     * `flash_status_check` passes a 6-byte buffer and reads the manufacturer ID from index 2.
     */
    public static final native int spi_read_id(byte[] id, long id_camera);
    public static final native int sys_reset_to_update_fw(long id_camera);
    public static final native int sys_reset_to_rom(long id_camera);
    public static final native int i2c_slave_read(char addr, byte len, byte[] data, long id_camera);
    public static final native int ir_read_id(byte[] id, long id_camera);
    public static final native int revcover_disable(long id_camera);
    public static final native int auto_calc_revcover(byte mode, long id_camera);
    public static final native int revcover_enable(long id_camera);
    public static final native int add_dp(char[] dp, long id_camera);
    public static final native int remove_dp(char[] dp, long id_camera);

    /*********************************** APP ***************************************/
    public static byte flash_status_check(long id_camera)
    {
        // The return codes of the natives below are ignored; if nothing is written into this
        // buffer, byte 2 stays 0, matches no manufacturer, and the method returns -1.
        byte[] spi_read_id_reg = new byte[6];
        byte[] spi_read_status_reg= new byte[1];

        spi_read_id(spi_read_id_reg,id_camera);

        // MXIC: write 0 to status register 0 and read it back; this branch succeeds only when the
        // readback is 0.
        if((spi_read_id_reg[2]&0xff) == MXIC_MANU_ID)
        {
            spi_write_status((byte) 0,(byte) 0, id_camera);
            spi_read_status((byte) 0,spi_read_status_reg, id_camera);
            if(spi_read_status_reg[0] == 0)
            {
                return 0;
            }
        }
        else if((spi_read_id_reg[2]&0xff) == WINBOND_MANU_ID)
        {
            // Winbond: clears status register 1 and also accepts a readback of 0x2 as well as 0.
            spi_write_status((byte) 1,(byte) 0, id_camera);
            spi_read_status((byte) 1,spi_read_status_reg, id_camera);
            if(spi_read_status_reg[0] == 0 || spi_read_status_reg[0] == 0x2)
            {
                return 0;
            }
        }
        else if((spi_read_id_reg[2]&0xff) == GIGADEVICE_MANU_ID)
        {
            // GigaDevice uses register 1 like Winbond but accepts only a readback of 0.
            spi_write_status((byte) 1,(byte) 0, id_camera);
            spi_read_status((byte) 1,spi_read_status_reg, id_camera);
            if(spi_read_status_reg[0] == 0)
            {
                return 0;
            }
        }
        // Reached for an unknown manufacturer ID or a readback the branch does not accept.
        return -1;
    }

    public static int updatefirmwear(byte[] write_data,int length, long id_camera)
    {
        int start_addr = 0;
        // 64 sectors of 4096 bytes, so the image must be exactly 262144 bytes (256 KiB).
        char sector_num = 32*2;
        // A single one-sector buffer, reused for each of the four read-back checks below.
        byte[] r_data = new byte[SECTOR_LEN];
        byte[] dev_status = new byte[1];

        // A handle of 0 is rejected in the same way as a null image.
        if(id_camera == 0 || write_data== null)
        {
            Log.d(TAG,"write_data");
            return -1;
        }
        if(length != sector_num*SECTOR_LEN)
        {
            Log.d(TAG,"write_data");
            return -1;
        }

        // device status is read from xdata address 0x0C
        xdata_read((char)0x0C,(byte)1,dev_status,id_camera);
        // Only this second read decides the branch below, because it overwrites the first read's
        // value.
        xdata_read((char)0x0C,(byte)1,dev_status,id_camera);
        // A device in cache mode is asked to reset into update mode; one already in ROM mode skips
        // the reset, and any other status goes straight to polling.
        if(dev_status[0] == DEV_STATUS_CACHE)
        {
            sys_reset_to_update_fw(id_camera);
        }

        // Polls up to 100 times, sleeping 100 ms after each miss, about 10 s in all, and stops at
        // the first ROM reading. An interrupt is only printed and polling goes on, with the
        // thread's interrupt flag cleared.
        for(int looptime = 0; looptime < 100; looptime++)
        {
            xdata_read((char)0x0C,(byte)1,dev_status,id_camera);
            if(dev_status[0] == DEV_STATUS_ROM)
            {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Read again after the loop so a timed-out loop is caught here.
        xdata_read((char)0x0C,(byte)1,dev_status,id_camera);
        // A device that never reached ROM mode, whatever its status, is treated as failed here.
        if(dev_status[0] != DEV_STATUS_ROM)
        {
            Log.d(TAG,"reset_to_update_fw fail");
            return FWUP_ERROR_RE2FW;
        }


        // Reuses `dev_status` to hold the result, 0 or -1.
        dev_status[0]=flash_status_check(id_camera);
        if(dev_status[0] != 0)
        {
            Log.d(TAG,"flash_status_check");
            return FWUP_ERROR_CHECK_SPI;
        }

        // Erases the whole image region, 64 sectors from address 0, before anything is written.
        spi_erase_sector(start_addr, sector_num, id_camera);
        // Read twice like the status byte; only the second read's data is checked.
        spi_read(start_addr,SECTOR_LEN,r_data,id_camera);
        spi_read(start_addr,SECTOR_LEN,r_data,id_camera);

        // Erased flash reads 0xFF, which is -1 as a signed Java byte, so any other value means the
        // erase did not take.
        for(int j = 0; j < SECTOR_LEN; j++ )
        {
            if(r_data[j] != -1)
            {
                Log.d(TAG,"check first 4k erorr j="+j+":"+r_data[j]);
                return FWUP_ERROR_CHECK_ERASE;
            }
        }

        // The offset of the last sector is (64 - 1) * 4096 = 258048.
        spi_read(start_addr+(sector_num -1)*SECTOR_LEN,SECTOR_LEN,r_data,id_camera);
        for(int j = 0; j < SECTOR_LEN; j++ )
        {
            if(r_data[j] != -1)
            {
                Log.d(TAG,"check last 4k erorr");
                return FWUP_ERROR_CHECK_ERASE;
            }
        }

        // Writes the whole 262144-byte image in one call; only the first and last sectors are read
        // back afterwards, and the middle 62 are not compared.
        spi_write(start_addr,sector_num *SECTOR_LEN, write_data, id_camera);
        spi_read(start_addr,SECTOR_LEN,r_data,id_camera);

        for(int j = 0; j < SECTOR_LEN; j++ )
        {
            if(r_data[j] != write_data[j])
            {
                Log.d(TAG,"check first 4k erorr j="+j+":"+r_data[j]);
                return FWUP_ERROR_CHECK_FW;
            }
        }

        // Omits `start_addr`, which gives the same 258048 only because `start_addr` is 0.
        spi_read((sector_num -1)*SECTOR_LEN,SECTOR_LEN,r_data,id_camera);
        for(int j = 0; j < SECTOR_LEN; j++ )
        {
            if(r_data[j] != write_data[(sector_num -1)*SECTOR_LEN+j])
            {
                Log.d(TAG,"check last 4k erorr");
                return FWUP_ERROR_CHECK_FW;
            }
        }

        // Tag first, then reset to ROM; the result of neither call is checked, so 0 is returned
        // once both have been issued.
        spi_write_tag(id_camera);
        sys_reset_to_rom(id_camera);

        return 0;
    }
}
