/*
 * Converts a frame of raw per-pixel temperature values into Celsius readings for a point, a line,
 * a rectangle or the whole frame. It also declares further native calibration and correction
 * routines along with the plain structs they take. A caller builds it with the frame size, copies
 * each frame in through settempdata, then asks for a measurement. Each measurement fills a small
 * struct, calls a native routine on the shared byte buffer, divides the raw result by scale and
 * subtracts 273.15. Line measurement alone switches to the device when the static uvcCamera is
 * set, and then reads values the camera computes in sixteenths instead of the local buffer.
 */
package com.dalvitro.iruvc.sdkisp;

import android.graphics.Point;
import android.graphics.Rect;

import com.dalvitro.iruvc.usb.UVCCamera;
import com.dalvitro.iruvc.utils.Line;

public class Libirtemp {
    private static final String TAG = "Libirtemp";
    public final static int SINGLE_POINT = 0x00;
    public final static int DOUBLE_POINT = 0x01;

    public final static int TEMP_NORMAL = 0x00;
    public final static int OVER_HEAT = 0x01;
    public final static int OVER_COLD = 0x02;

    public static final int IRTEMP_LOG_DEBUG = 0x00;
    public static final int IRTEMP_LOG_ERROR = 0x01;
    public static final int IRTEMP_LOG_NO_PRINT = 0x02;

    /**
     * Status codes: zero for success, negative values for errors.
     */
    public static final int IRTEMP_SUCCESS = 0x00;
    public static final int IRTEMP_ERROR_PARAM = -0x01;
    public static final int MEMORY_ALLOC_FAIL = -0x02;
    public static final int FILE_OPERATION_FAIL = -0x03;

    /**
     * Shared by every instance: when non-null, getTemperatureOfLine asks this camera for its
     * results instead of reading the local buffer, while point and rect measurements ignore it.
     */
    public static UVCCamera uvcCamera;
    /**
     * Divisor that turns raw buffer values into kelvin; with 64, a raw 19200 is 300 K, reported as
     * 26.85 °C. It is not applied on the camera path, which always divides by 16.
     */
    public int scale = 64;

    public void setScale(int scale) {
        this.scale = scale;
    }

    static {
        // Loads the native irtemp library when the class is first initialized, so every native
        // method below is bound before use.
        System.loadLibrary("irtemp");
    }

    /**
     * Frame buffer handed to the native routines, two bytes per pixel; length counts pixels, not
     * bytes.
     */
    public byte[] data;
    public int length;
    public TempDataRes_t tempDataRes_t;

    public Libirtemp(int width, int height) {

        tempDataRes_t = new TempDataRes_t();
        // Width and height are stored as char, so they must lie in 0..65535 or they wrap.
        tempDataRes_t.width = (char) width;
        tempDataRes_t.height = (char) height;
        length = width * height;
        // A 256 x 192 frame gives length 49152 and a 98304-byte buffer.
        data = new byte[length * 2];

    }

    /**
     * Leaves data and tempDataRes_t null, so settempdata and every measurement need the sizing
     * constructor.
     */
    public Libirtemp() {

    }
    /**
     * Copies exactly length * 2 bytes over the whole buffer; tmpdata must hold at least that many
     * or arraycopy throws, and the caller's array itself is not kept.
     */
    public void settempdata(byte[] tmpdata) {
        System.arraycopy(tmpdata, 0, data, 0, length * 2);
    }


    public static native String irtemp_version();

    public static int TYPE_GLOBAL = 0x03;
    public static int TYPE_POINT = 0x00;
    public static int TYPE_LINE = 0x01;
    public static int TYPE_RECT = 0x02;

    /**
     * Inner class, so each result is bound to the Libirtemp that builds it; for a point, min, max
     * and average all hold the same value.
     */
    public class TemperatureSampleResult {
        public Point minTemperaturePixel;
        public float minTemperature;
        public Point maxTemperaturePixel;
        public float maxTemperature;
        public float averageTemperature;

        public int type;
        public int index;

        public TemperatureSampleResult() {
            minTemperaturePixel = new Point();
            maxTemperaturePixel = new Point();
        }
    }

    //功能点测温
    public TemperatureSampleResult getTemperatureOfPoint(Point pointSample) {
        TemperatureSampleResult temperatureSampleResult = new TemperatureSampleResult();
        temperatureSampleResult.type = TYPE_POINT;

        // One-element out array; get_point_temp leaves the raw value in temp[0].
        char temp[] = new char[1];
        Dot_t inputpoint = new Dot_t();
        inputpoint.x = pointSample.x;
        inputpoint.y = pointSample.y;

        get_point_temp(data, tempDataRes_t, inputpoint, temp);
        // Widening the char to float keeps the division fractional; with scale 64, a raw 19232
        // gives 300.5 - 273.15 = 27.35 °C.
        float sampletemperature = temp[0];
        temperatureSampleResult.minTemperature = (float) (sampletemperature / scale - 273.15);
        temperatureSampleResult.maxTemperature = temperatureSampleResult.minTemperature;
        temperatureSampleResult.averageTemperature = temperatureSampleResult.minTemperature;
        // Both pixel fields reference the caller's Point object, so later changes to pointSample
        // show through the result.
        temperatureSampleResult.minTemperaturePixel = pointSample;
        temperatureSampleResult.maxTemperaturePixel= pointSample;
        return temperatureSampleResult;
    }

    //功能线测温：有相机时由设备计算，否则用本地温度数据
    public TemperatureSampleResult getTemperatureOfLine(Line lineSample) {
        TemperatureSampleResult temperatureSampleResult = new TemperatureSampleResult();
        temperatureSampleResult.type = TYPE_LINE;

        Line_t lineSample_t = new Line_t();
        lineSample_t.start_x = lineSample.start.x;
        lineSample_t.start_y = lineSample.start.y;
        lineSample_t.end_x = lineSample.end.x;
        lineSample_t.end_y = lineSample.end.y;

        TempInfo_t temp = new TempInfo_t();

        // The camera path never touches data or scale, so it works even if settempdata was never
        // called.
        if (uvcCamera != null) {
            // Coordinates are narrowed to char, so negative values wrap to large positive ones.
            char[] str_line={(char)lineSample.start.x,(char)lineSample.start.y,(char)lineSample.end.x,(char)lineSample.end.y};
            char[] tempCode = new char[7];
            // The device fills tempCode as average, max and min, then max x/y and min x/y, in the
            // order read below.
            Libircmd.tpd_get_line_temp_info(str_line, tempCode, uvcCamera.nativePtr);
            // Codes are in 1/16 K; dividing by 16.0f keeps the fraction. 4807 / 16.0f gives
            // 300.4375, which is 27.2875 °C.
            temperatureSampleResult.minTemperature = (float) (tempCode[2] / 16.0f - 273.15);
            temperatureSampleResult.maxTemperature = (float) (tempCode[1] / 16.0f - 273.15);
            temperatureSampleResult.averageTemperature = (float) (tempCode[0] / 16.0f - 273.15);

            temperatureSampleResult.maxTemperaturePixel.x =tempCode[3];
            temperatureSampleResult.maxTemperaturePixel.y = tempCode[4];
            temperatureSampleResult.minTemperaturePixel.x = tempCode[5];
            temperatureSampleResult.minTemperaturePixel.y = tempCode[6];
        }else {
            // Native code fills temp's raw min, max and average plus their pixel coordinates from
            // the local buffer.
            get_line_temp(data, tempDataRes_t, lineSample_t, temp);
            // Adding 0.0 turns the char into a double, so the division by scale is not integer
            // division.
            temperatureSampleResult.minTemperature = (float) ((temp.min_temp + 0.0) / scale - 273.15);
            temperatureSampleResult.maxTemperature = (float) ((temp.max_temp + 0.0) / scale - 273.15);
            temperatureSampleResult.averageTemperature = (float) ((temp.avr_temp + 0.0) / scale - 273.15);

            temperatureSampleResult.minTemperaturePixel.x = temp.min_cord.x;
            temperatureSampleResult.minTemperaturePixel.y = temp.min_cord.y;
            temperatureSampleResult.maxTemperaturePixel.x =temp.max_cord.x;
            temperatureSampleResult.maxTemperaturePixel.y = temp.max_cord.y;

        }
        return temperatureSampleResult;
    }

//功能区域测温
    public TemperatureSampleResult getTemperatureOfRect(Rect areaSample) {
        TemperatureSampleResult temperatureSampleResult = new TemperatureSampleResult();
        temperatureSampleResult.type = TYPE_RECT;

        TempInfo_t temp = new TempInfo_t();
        Area_t areaSample_t = new Area_t();
        // A negative left or top is clamped to 0.
        areaSample_t.start_x = (areaSample.left > 0 ? areaSample.left : 0);
        areaSample_t.start_y = (areaSample.top > 0 ? areaSample.top : 0);
        // Width is right - start_x when right lies inside the frame, otherwise it stops at the
        // last column: in a 256-wide frame, left -5 and right 300 give start 0 and width 255,
        // while left 10 and right 100 give width 90. Height follows the same rule with bottom.
        areaSample_t.width = (areaSample.right < tempDataRes_t.width ? areaSample.right - areaSample_t.start_x : tempDataRes_t.width - 1 - areaSample_t.start_x);
        areaSample_t.height = (areaSample.bottom < tempDataRes_t.height ? areaSample.bottom - areaSample_t.start_y : tempDataRes_t.height - 1 - areaSample_t.start_y);

        // Native code writes into temp, which is then scaled exactly like the line path.
        get_rect_temp(data, tempDataRes_t, areaSample_t, temp);

        temperatureSampleResult.minTemperature = (float) ((temp.min_temp + 0.0) / scale - 273.15);
        temperatureSampleResult.maxTemperature = (float) ((temp.max_temp + 0.0) / scale - 273.15);
        temperatureSampleResult.averageTemperature = (float) ((temp.avr_temp + 0.0) / scale - 273.15);

        temperatureSampleResult.minTemperaturePixel.x = temp.min_cord.x;
        temperatureSampleResult.minTemperaturePixel.y = temp.min_cord.y;
        temperatureSampleResult.maxTemperaturePixel.x = temp.max_cord.x;
        temperatureSampleResult.maxTemperaturePixel.y = temp.max_cord.y;

        return temperatureSampleResult;
    }

    //全局测温
    public TemperatureSampleResult getTemperatureOfGlobal() {
        // Right and bottom are the last column and row, so the rect path takes its in-frame
        // branch; 256 x 192 gives width 255 and height 191.
        Rect areaSample = new Rect(0, 0, tempDataRes_t.width - 1, tempDataRes_t.height - 1);
        return getTemperatureOfRect(areaSample);
    }

    public static native void irtemp_log_register(int ir_log_level);

    public class TempDataRes_t {
        public char width;
        public char height;
    }

    public class Dot_t {
        public int x;
        public int y;
    }

    public class Line_t {
        int start_x;
        int start_y;
        int end_x;
        int end_y;
    }

    public class Area_t {
        public int start_x;
        public int start_y;
        public int width;
        public int height;
    }

    /**
     * Raw results of the native line and rect routines, in buffer units; the callers divide by
     * scale.
     */
    public class TempInfo_t {
        public char max_temp;
        public Dot_t max_cord;

        public char min_temp;
        public Dot_t min_cord;

        public char avr_temp;

        /**
         * The coordinate holders exist before the native call, since callers read their x and y
         * afterward without null checks.
         */
        public TempInfo_t() {
            max_cord = new Dot_t();
            min_cord = new Dot_t();
        }
    }

    /**
     * getTemperatureOfPoint uses only the out array, not the returned int.
     */
    public static native int get_point_temp(byte[] image_data, TempDataRes_t image_res, Dot_t point, char result[]);

    public static native int get_line_temp(byte[] image_data, TempDataRes_t image_res, Line_t line, TempInfo_t result);

    public static native int get_rect_temp(byte[] image_data, TempDataRes_t image_res, Area_t rect, TempInfo_t result);

    public class SearchInfo_t {
        public char start_point;
        public char end_point;
    }

    public class KtInfo_t {
        public char start_addr;
        public char end_addr;
    }

    public class VtempInfo_t {
        public short Ktemp;
        public short Btemp;
        public char Address_CA;
    }

    public class CaliPoint_t {
        public int TH;
        public int TL;
    }

    public class CaliFactor_t {
        public int Kn;
        public int Bn;
    }

    public class VTempSet_t {
        public int VTemp_High;
        public int VTemp_Low;
    }

    public class EnvParam_t {
        public int TAU;
        public int Ta;
        public int Tu;
        public int EMS;
    }

    public class EnvTemp_t {
        public double T_high;
        public double T_low;
    }

    public class EnvFactor_t {
        public int K_E;
        public int B_E;
    }

    public class TempThreshold_t {
        public int upper_limit;
        public int lower_limit;
    }

    public class ReCaliFactor_t {
        public int K;
        public int B;
    }

    public class NucFactor_t {
        public int P2;
        public int P1;
        public int P0;
    }

    public static native int find_start_and_end_addr(char fileBuffer[], SearchInfo_t searchInfo_t, char inputCA, KtInfo_t ktInfo_t);

    public static native int calculate_Kn_and_Bn(VtempInfo_t vtempInfo_t, KtInfo_t ktInfo_t, CaliPoint_t caliPoint_t, CaliFactor_t caliFactor_t);

    public static native int single_point_recalibrate_KB(CaliFactor_t calibratefactors, int aimtempcode, double envtemp, ReCaliFactor_t recalibratefactors);

    public static native int double_point_recalibrate_KB(CaliFactor_t calibratefactors, VTempSet_t vTempSet_t, EnvTemp_t envTemp_t, ReCaliFactor_t recalibratefactors);

    public static native int line_rect_over_threshold_alarm(TempThreshold_t tempThreshold_t, TempInfo_t tempInfo_t);

    public static native int point_over_threshold_alarm(TempThreshold_t tempThreshold_t, char input_temp);


    public static native int env_temp_calculate(CaliFactor_t calibratefactors, ReCaliFactor_t recalibratefactors, char envtemp, double env_result[]);

    public static native int calculate_KE_and_BE(EnvParam_t envParam_t, NucFactor_t nucFactor_t, int envtemp, EnvFactor_t envFactor_t);

    public static native int reverse_calc_NUC_without_env_correct(EnvFactor_t envFactor_t, char aimtempcode, char result_result[]);

    public static native int reverse_calc_NUC_with_env_correct(NucFactor_t nucFactor_t, double fEnvTemp, char result_result[]);

    public static native int calculate_new_KE_and_BE(EnvParam_t envParam_t, NucFactor_t nucFactor_t, int envtemp, EnvFactor_t envFactor_t);

    public static native int recalc_NUC_with_env_correct(EnvFactor_t envFactor_t, char aimtempcode, char result_result[]);

    /**
     * Unlike its neighbours, which return an int, this one returns its char result directly.
     */
    public static native char calculate_tau(char tau_type, char tau, char ta, char ta_5);

    public static native int read_tau(char picture_data[], float resolutionx, float resolutiony, float new_tau, char result_data[]);

    public static native int write_tau(char picture_data[], float resolutionx, float resolutiony, float new_tau, char old_tau);

    public static native int remap_temp(char picture_data[], char aimtempcode, char result_data[]);

    public static native int get_NUC_value(char picture_data[], TempDataRes_t image_res, Dot_t point, char result[]);

}
