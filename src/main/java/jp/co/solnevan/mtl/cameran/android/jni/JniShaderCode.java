/*
 * Fetches vertex and fragment shader source strings from the native glfilter library when an
 * instance is constructed, then serves them by integer key. The constructor passes two fixed-size
 * string arrays to one native call and copies each slot into a SparseArray keyed by its array
 * index. The Key_V_* and Key_F_* constants are therefore those indices, and the vertex and
 * fragment keys are separate numbering spaces that both start at zero.
 */
package jp.co.solnevan.mtl.cameran.android.jni;

import android.util.SparseArray;

public class JniShaderCode {

	private static final String TAG = JniShaderCode.class.getSimpleName();

	 // shader code keys
    public static final int Key_V_TwoInputTexture = 0;
    public static final int Key_V_PassThrough = 1;
    public static final int Key_V_GaussianBlur = 2;
    public static final int Key_V_BoxBlur = 3;
    public static final int Key_V_NearbyTexelSampling = 4;

    /**
     * Fragment keys restart at zero and only mean something to getFragmentShaderCode. For example,
     * Key_F_Brightness and Key_V_TwoInputTexture are both 0 but select different shaders.
     */
    public static final int Key_F_Brightness = 0;
    public static final int Key_F_Contrast = 1;
    public static final int Key_F_Level = 2;
    public static final int Key_F_MultiplyBlend = 3;
    public static final int Key_F_PassThrough = 4;
    public static final int Key_F_RGB = 5;
    public static final int Key_F_Saturation = 6;
    public static final int Key_F_ScreenBlend = 7;
    public static final int Key_F_NormalBlend = 8;
    public static final int Key_F_SoftLightBlend = 9;
    public static final int Key_F_LightenBlend= 10;
    public static final int Key_F_Gokusai = 11;
    public static final int Key_F_HighlightShadow = 12;
	public static final int Key_F_Face = 13;
	public static final int Key_F_AlphaBlend = 14;
	public static final int Key_F_HardLightBlend = 15;
	public static final int Key_F_OverlayBlend = 16;
	public static final int Key_F_GaussianSelectiveBlur = 17;
	public static final int Key_F_GaussianBlur = 18;
	public static final int Key_F_TiltShiftRotation = 19;
	public static final int Key_F_BoxBlur = 20;
	public static final int Key_F_ColorDodgeBlend = 21;
	public static final int Key_F_Gokusai_Kai = 22;  //新五彩
	public static final int Key_F_Alpha = 23;
	public static final int Key_F_Luminance = 24;
	public static final int Key_F_Median = 25;
	public static final int Key_F_Levels = 26; // Levels
	public static final int Key_F_BihadaBlend = 27; //美肌
	public static final int Key_F_Bilateral = 28; // 双边滤波
	public static final int Key_F_Bilateral2 = 29; // 双边滤波2
	public static final int Key_F_DarkenBlend = 30; // darken
	public static final int Key_F_Exposure = 31; // Exposure

	/**
	 * Filled once by loadFromJni in the constructor with keys 0 to 4. The map is not modified
	 * after that.
	 */
	private SparseArray<String> vertexShaderCodes;
	/**
	 * Filled once in the constructor with keys 0 to 31, matching the Key_F_* constants.
	 */
	private SparseArray<String> fragmentShaderCodes;

	static {
        System.loadLibrary("glfilter");
    }

	/**
	 * Each instance makes its own native call and builds its own maps, so nothing is cached or
	 * shared between instances.
	 */
	public JniShaderCode() {
		loadFromJni();
	}

	/**
	 * SparseArray.get returns null for a key outside 0 to 4. It also returns null for a slot that
	 * the native call left unfilled.
	 */
	public String getVertexShaderCode(int key) {
		return vertexShaderCodes.get(key);
	}

	/**
	 * This returns null for any key outside 0 to 31, such as 32, and for any slot the native call
	 * left empty.
	 */
	public String getFragmentShaderCode(int key) {
		return fragmentShaderCodes.get(key);
	}

	private void loadFromJni() {
		// The array lengths must cover every key constant: 5 vertex slots for keys 0 to 4 and 32
		// fragment slots for keys 0 to 31. Adding a key means enlarging the array and adding a
		// matching put call.
		String[] vertexShaderCodes = new String[5];
		String[] fragmentShaderCodes = new String[32];
		// The native method writes into these arrays in place. Any slot it does not set stays null
		// and is stored in the map as null.
		loadShaderCodes(vertexShaderCodes, fragmentShaderCodes);
		this.vertexShaderCodes = new SparseArray<String>();
		this.vertexShaderCodes.put(0, vertexShaderCodes[0]);
		this.vertexShaderCodes.put(1, vertexShaderCodes[1]);
		this.vertexShaderCodes.put(2, vertexShaderCodes[2]);
		this.vertexShaderCodes.put(3, vertexShaderCodes[3]);
		this.vertexShaderCodes.put(4, vertexShaderCodes[4]);

		this.fragmentShaderCodes = new SparseArray<String>();
		this.fragmentShaderCodes.put(0, fragmentShaderCodes[0]);
		this.fragmentShaderCodes.put(1, fragmentShaderCodes[1]);
		this.fragmentShaderCodes.put(2, fragmentShaderCodes[2]);
		this.fragmentShaderCodes.put(3, fragmentShaderCodes[3]);
		this.fragmentShaderCodes.put(4, fragmentShaderCodes[4]);
		this.fragmentShaderCodes.put(5, fragmentShaderCodes[5]);
		this.fragmentShaderCodes.put(6, fragmentShaderCodes[6]);
		this.fragmentShaderCodes.put(7, fragmentShaderCodes[7]);
		this.fragmentShaderCodes.put(8, fragmentShaderCodes[8]);
		this.fragmentShaderCodes.put(9, fragmentShaderCodes[9]);
		this.fragmentShaderCodes.put(10, fragmentShaderCodes[10]);
		this.fragmentShaderCodes.put(11, fragmentShaderCodes[11]);
		this.fragmentShaderCodes.put(12, fragmentShaderCodes[12]);
		this.fragmentShaderCodes.put(13, fragmentShaderCodes[13]);
		this.fragmentShaderCodes.put(14, fragmentShaderCodes[14]);
		this.fragmentShaderCodes.put(15, fragmentShaderCodes[15]);
		this.fragmentShaderCodes.put(16, fragmentShaderCodes[16]);
		this.fragmentShaderCodes.put(17, fragmentShaderCodes[17]);
		this.fragmentShaderCodes.put(18, fragmentShaderCodes[18]);
		this.fragmentShaderCodes.put(19, fragmentShaderCodes[19]);
		this.fragmentShaderCodes.put(20, fragmentShaderCodes[20]);
		this.fragmentShaderCodes.put(21, fragmentShaderCodes[21]);
		this.fragmentShaderCodes.put(22, fragmentShaderCodes[22]);
		this.fragmentShaderCodes.put(23, fragmentShaderCodes[23]);
		this.fragmentShaderCodes.put(24, fragmentShaderCodes[24]);
		this.fragmentShaderCodes.put(25, fragmentShaderCodes[25]);
		this.fragmentShaderCodes.put(26, fragmentShaderCodes[26]);
		this.fragmentShaderCodes.put(27, fragmentShaderCodes[27]);
		this.fragmentShaderCodes.put(28, fragmentShaderCodes[28]);
		this.fragmentShaderCodes.put(29, fragmentShaderCodes[29]);
		this.fragmentShaderCodes.put(30, fragmentShaderCodes[30]);
		this.fragmentShaderCodes.put(31, fragmentShaderCodes[31]);
	}

	/**
	 * This must place the source for key i at index i of the matching array, because loadFromJni
	 * copies the arrays by position.
	 */
	private native void loadShaderCodes(String[] vertexShaderCodes, String[] fragmentShaderCodes);
}
