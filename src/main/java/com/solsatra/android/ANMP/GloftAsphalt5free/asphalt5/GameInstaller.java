/*
 * Downloads the game's data files to external storage and then starts the game activity. All of
 * the work runs on one background thread, a frame loop of state changes. onStart starts run(),
 * which calls repaintView and update about thirty times a second. update reads the state field
 * together with touch and menu input, checks storage and missing files, handles the Wi-Fi or
 * mobile-network choice, and then streams one file per frame out of a single compressed archive.
 * The files, fileSizes, pendingFiles, resumeIndex and dataStream fields are shared by the download
 * steps and must stay in step with each other. When the loop reaches STATE_FINISH, run starts the
 * main activity only if errorCode is STATUS_OK and shouldLaunch is set, and then finishes this
 * activity.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.installer.utils.SUtils;
import com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.installer.utils.Tracker;
import com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.utils.HttpConnection;
import com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.utils.LicenseFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

public class GameInstaller extends Activity implements Runnable
{
	private static final boolean DEBUG = false;
	private static final String DATA_DIR = "/data/data/com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5/";
	/**
	 * LICENSE_FILE is read by checkLicense and FREE_LICENSE_FILE by checkFreeLicense. Both live in
	 * the app's private data directory rather than on external storage.
	 */
	private static final String LICENSE_FILE = "/data/data/com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5/drwmfl.bin";
	private static final String FREE_LICENSE_FILE = "/data/data/com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5/armdkf.bin";
	/**
	 * Both license checks read and write buffers of exactly this many bytes. checkFreeLicense
	 * keeps its launch counter at offset 12, so this size must stay above 12.
	 */
	private static final int LICENSE_BYTES = 512;
	private static final int UNUSED_COUNT = 2;

	private static final String PRODUCT_ID = "953";
	private static final String VALIDATE_URL = "http://confirmation.example/partners/android/validate_key.php?key=#KEY#&product=#PRODUCT_ID#";
	private static final boolean SHOW_PROGRESS = true;
	
	/**
	 * Values of the state field that update switches on. run starts in STATE_SET_LOCALE, and its
	 * loop stops as soon as the state becomes STATE_FINISH.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_NO_WIFI = 1;
	public static final int STATE_WAIT = 2;
	public static final int STATE_SPLASH = 3;
	public static final int STATE_SET_LOCALE = 4;
	public static final int STATE_ASK_DOWNLOAD = 5;
	public static final int STATE_DOWNLOADING = 6;
	public static final int STATE_DOWNLOAD_SUCCESS = 7;
	public static final int STATE_RETRY = 8;
	public static final int STATE_CONFIRM_EXIT = 9;
	public static final int STATE_FINISH = 10;
	public static final int STATE_CHECK_FILES = 11;
	public static final int STATE_NO_STORAGE = 12;
	public static final int STATE_WAIT_WIFI = 13;
	public static final int STATE_NO_DATA_NET = 14;
	public static final int STATE_CONFIRM_3G = 15;
	public static final int STATE_NO_WIFI_DETECTED = 16;
	public static final int STATE_SEARCH_WIFI = 17;
	public static final int STATE_EXIT_WAIT = 18;
	public static final int STATE_LAUNCH = 19;
	public static final int STATE_NOT_SUPPORTED = 20;
	
	private static final boolean SAVE_LICENSE = true;
	private static final boolean ENABLE_LOGS = false;
	private static final int MAX_CHUNK_BYTES = 524288;
	
	static final String PACKAGE_NAME = "com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5";
	static final String MAIN_ACTIVITY = "com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.Asphalt5";
	static final String ONE_TOUCH_ACTIVITY = "com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.Asphalt5_oneTouch";
	
	/**
	 * Archive address chosen in onCreate from the device maker. isWifiConnected and
	 * isMobileDataAlive also connect to this address to decide whether a network is really usable.
	 */
	static String url;
	/**
	 * Filled by the first download step from the promotion text: the text before the link, the
	 * link's label, and the text after it. Without a link, the whole text sits in the first slot
	 * and the other two are empty.
	 */
	public static String[] promoParts;
	public static String promoText = "";
	public static String promoLink = "";
	
	// module status
	static final int STATUS_OK = 0;
	/**
	 * Error codes kept in errorCode. The helper checks checkStorageMounted, hasEnoughSpace and
	 * collectMissingFiles use a different convention: they return 1 for a failed or positive
	 * result and never return these negative values.
	 */
	static final int STATUS_NET_ERROR = -1;
	static final int STATUS_FILE_ERROR = -2;
	static final int STATUS_NO_STORAGE = -3;
	
	// touch action codes
	public static final int ACTION_MOVE = 0;
	/**
	 * Values of touchAction written by onTouchEvent. A value of -1 means no touch is pending.
	 */
	public static final int ACTION_DOWN = 1;
	public static final int ACTION_UP = 2;
	public static final int TOUCH_MOVE_CODE = 0;
	public static final int TOUCH_DOWN_CODE = 1;
	
	/**
	 * Written on the UI thread by onTouchEvent and read on the installer thread by the touch
	 * helpers. cleanTouch resets all three to -1 so that a single release is not handled twice by
	 * consecutive states.
	 */
	public static int touchX = -1;
	public static int touchY = -1;
	public static int touchAction = -1;
	
	public static final int MAX_BYTES_CHUNK = 10000;
	
	/**
	 * Target frame time in whole milliseconds. 1000 / 30 truncates to 33, so run pads each pass
	 * out to about 33 ms.
	 */
	public static final int FRAME_MS = 1000 / 30;
	
	public static final int REPLY_NONE = 0;
	public static final int REPLY_BACK = 1;
	public static final int REPLY_OK = 2;
	
	// choices reported by the installer view
	public static int BUTTON_NONE = 0;
	/**
	 * Compared with what installerView.updateMenu returns. These are mutable statics rather than
	 * constants, so changing one changes how every menu state reads its input.
	 */
	public static int BUTTON_BACK = 1;
	public static int BUTTON_OK = 2;
	public static int ACTION_CANCEL = 3;
	
	/**
	 * Set false in onCreate when the display is narrower than 800 pixels. Such devices skip the
	 * file check, show the splash, and end in STATE_NOT_SUPPORTED.
	 */
	public static boolean largeScreen;

	WifiManager wifiManager;
	public TelephonyManager telephonyManager;
	ConnectivityManager connectivityManager;
	int errorCode;
	InstallerView installerView;
	AssetManager assets;
	/**
	 * Point to either the PVRT or the ATC lists, chosen in onCreate. The two arrays must have the
	 * same length and the same order, because fileSizes[i] is the exact byte count of files[i]
	 * inside the archive.
	 */
	String[] files;
	int[] fileSizes;
	boolean usingPvrtPackage;
	
	//locale stuff
	public static int localeIndex = 0;

	// locale table: three letter language code, then an alternate language code
	//               or, for Portuguese, the three letter country code.
	// english is at position 0, and so is default
	public static final String[][] localeTable =
	{
		{"eng", ""}, // English
		{"fra", "fre"}, // French
		{"deu", "ger"}, // German
		{"esl", "spa"}, // Spanish
		{"ita", ""}, // Italian
		{"jpn", ""}, // Japanese
		{"por", "BRA"}, // Portuguese
		{"por", "PRT"} // Portuguese
	};

	// two letter language codes
	public static final String[] localeCodes =
	{
		"EN", "FR", "DE", "ES", "IT", "EN", "BZ", "PT"
	};

	// define locale indices here:
	public static final int LOCALE_EN = 0;
	/**
	 * Indices into localeTable and localeCodes. findLocaleIndex returns one of 0 to 7, and
	 * resolveStringId uses that value to pick a block of localized strings.
	 */
	public static final int LOCALE_FR = 1;
	public static final int LOCALE_DE = 2;
	public static final int LOCALE_ES = 3;
	public static final int LOCALE_IT = 4;
	public static final int LOCALE_JA = 5;
	public static final int LOCALE_PT_BR = 6;
	public static final int LOCALE_PT_PT = 7;
	public static final int LOCALE_OTHER = 8;

	public static final int LOCALE_DEFAULT = LOCALE_DE;
	public static final int LOCALE_NONE = LOCALE_EN;
	
	/**
	 * The downloaded archive is read as these files stored back to back in exactly this order. An
	 * entry may only be added, removed or moved together with its size in pvrtSizes and a matching
	 * archive.
	 */
	String[] pvrtFiles =
	{
		"gamecfg.bar", "ia.bar", 
		"package_general.bar_001.cnk", "package_general.bar_002.cnk", "package_general.bar_003.cnk", "package_general.bar_004.cnk", "package_general.bar_005.cnk", "package_general.bar_006.cnk", "package_general.bar_007.cnk", "package_general.bar_008.cnk", "package_general.bar_009.cnk", 
		"package_general.bar_010.cnk", "package_general.bar_011.cnk", "package_general.bar_012.cnk", "package_general.bar_013.cnk", "package_general.bar_014.cnk", "package_general.bar_015.cnk", "package_general.bar_016.cnk", "package_general.bar_017.cnk", "package_general.bar_018.cnk", "package_general.bar_019.cnk", 
		"package_general.bar_020.cnk", "package_general.bar_021.cnk", "package_general.bar_022.cnk", "package_general.bar_023.cnk", "package_general.bar_024.cnk", "package_general.bar_025.cnk", "package_general.bar_026.cnk", "package_general.bar_027.cnk", "package_general.bar_028.cnk", "package_general.bar_029.cnk", 
		"package_general.bar_030.cnk", "package_general.bar_031.cnk", "package_general.bar_032.cnk", "package_general.bar_033.cnk", "package_general.bar_034.cnk", "package_general.bar_035.cnk", "package_general.bar_036.cnk", "package_general.bar_037.cnk", "package_general.bar_038.cnk", "package_general.bar_039.cnk", 
		"package_general.bar_040.cnk", "package_general.bar_041.cnk", "package_general.bar_042.cnk", "package_general.bar_043.cnk", "package_general.bar_044.cnk", "package_general.bar_045.cnk", "package_general.bar_046.cnk", "package_general.bar_047.cnk", "package_general.bar_048.cnk", "package_general.bar_049.cnk", 
		"package_general.bar_050.cnk", "package_general.bar_051.cnk", "package_general.bar_052.cnk", "package_general.bar_053.cnk", "package_general.bar_054.cnk", "package_general.bar_055.cnk", "package_general.bar_056.cnk", "package_general.bar_057.cnk", "package_general.bar_058.cnk", "package_general.bar_059.cnk", 
		"package_general.bar_060.cnk", "package_general.bar_061.cnk", "package_general.bar_062.cnk", "package_general.bar_063.cnk", "package_general.bar_064.cnk", "package_general.bar_065.cnk", "package_general.bar_066.cnk", "package_general.bar_067.cnk", "package_general.bar_068.cnk", "package_general.bar_069.cnk", 
		"package_general.bar_070.cnk", "package_general.bar_071.cnk", "package_general.bar_072.cnk", "package_general.bar_073.cnk", "package_general.bar_074.cnk", "package_general.bar_075.cnk", "package_general.bar_076.cnk", "package_general.bar_077.cnk", "package_general.bar_078.cnk", "package_general.bar_079.cnk", 
		"package_general.bar_080.cnk", "package_general.bar_081.cnk", "package_general.bar_082.cnk", "package_general.bar_083.cnk", "package_general.bar_084.cnk", "package_general.bar_085.cnk", "package_general.bar_086.cnk", "package_general.bar_087.cnk", "package_general.bar_088.cnk",
		"raw_000.glsnd", "raw_001.glsnd", "raw_002.glsnd", "raw_003.glsnd", "raw_004.glsnd", "raw_005.glsnd", "raw_006.glsnd", "raw_007.glsnd", "raw_008.glsnd", "raw_009.glsnd",
		"raw_010.glsnd", "raw_011.glsnd", "raw_012.glsnd", "raw_013.glsnd", "raw_014.glsnd", "raw_015.glsnd", "raw_016.glsnd", "raw_017.glsnd", "raw_018.glsnd", "raw_019.glsnd",
		"raw_020.glsnd", "raw_021.glsnd", "raw_022.glsnd", "raw_023.glsnd", "raw_024.glsnd", "raw_025.glsnd", "raw_026.glsnd", "raw_027.glsnd", "raw_028.glsnd", "raw_029.glsnd",
		"raw_030.glsnd", "raw_031.glsnd", "raw_032.glsnd", "raw_033.glsnd", "raw_034.glsnd", "raw_035.glsnd", "raw_036.glsnd", "raw_037.glsnd", "raw_038.glsnd", "raw_039.glsnd",
		"raw_040.glsnd", "raw_041.glsnd", "raw_042.glsnd", "raw_043.glsnd", "raw_044.glsnd", "raw_045.glsnd", "raw_046.glsnd", "raw_047.glsnd", "raw_048.glsnd", "raw_049.glsnd",
		"raw_050.glsnd", "raw_051.glsnd", "raw_052.glsnd", "raw_053.glsnd", "raw_054.glsnd", "raw_055.glsnd", "raw_056.glsnd", "raw_057.glsnd", "raw_058.glsnd", "raw_059.glsnd",
		"raw_060.glsnd", "raw_061.glsnd", "raw_062.glsnd", "raw_063.glsnd", "raw_064.glsnd", "raw_065.glsnd", "raw_066.glsnd", "raw_067.glsnd", "raw_068.glsnd", "raw_069.glsnd",
		"raw_070.glsnd", "raw_071.glsnd", "raw_072.glsnd", "raw_073.glsnd", "raw_074.glsnd", "raw_075.glsnd", "raw_076.glsnd", "raw_077.glsnd", "raw_078.glsnd", "raw_079.glsnd",
		"raw_080.glsnd", "raw_081.glsnd", "raw_082.glsnd", "raw_083.glsnd", "raw_084.glsnd", "raw_085.glsnd", "raw_086.glsnd", "raw_087.glsnd", "raw_088.glsnd", "raw_089.glsnd",
		"raw_090.glsnd", "raw_091.glsnd", "raw_092.glsnd", "raw_093.glsnd", "raw_094.glsnd", "raw_095.glsnd", "raw_096.glsnd", "raw_097.glsnd", "raw_098.glsnd", "raw_099.glsnd",
		"raw_100.glsnd", "raw_101.glsnd", "raw_102.glsnd", "raw_103.glsnd", "raw_104.glsnd", "raw_105.glsnd", "raw_106.glsnd", "raw_107.glsnd", "raw_108.glsnd", "raw_109.glsnd",
		"raw_110.glsnd", "raw_111.glsnd", "raw_112.glsnd", "raw_113.glsnd", "raw_114.glsnd", "raw_115.glsnd", "raw_116.glsnd", "raw_117.glsnd", "raw_118.glsnd", "raw_119.glsnd",
		"raw_120.glsnd", "raw_121.glsnd", "raw_122.glsnd", "raw_123.glsnd", "raw_124.glsnd", "raw_125.glsnd", "raw_126.glsnd", "raw_127.glsnd", "raw_128.glsnd", "raw_129.glsnd",
		"raw_130.glsnd", "raw_131.glsnd", "raw_132.glsnd", "raw_133.glsnd", "raw_134.glsnd", "raw_135.glsnd", "raw_136.glsnd", "raw_137.glsnd", "raw_138.glsnd", "raw_139.glsnd",
		"raw_140.glsnd", "raw_141.glsnd", "raw_142.glsnd", "raw_143.glsnd", "raw_144.glsnd", "raw_145.glsnd", "raw_146.glsnd", "raw_147.glsnd", "raw_148.glsnd", "raw_149.glsnd",
		"raw_150.glsnd", "raw_151.glsnd", "raw_152.glsnd", "raw_153.glsnd", "raw_154.glsnd", "raw_155.glsnd", "raw_156.glsnd", "raw_157.glsnd", "raw_158.glsnd", "raw_159.glsnd",
		"raw_160.glsnd", "raw_161.glsnd", "raw_162.glsnd", "raw_163.glsnd", "raw_164.glsnd", "raw_165.glsnd", "raw_166.glsnd", "raw_167.glsnd", "raw_168.glsnd", "raw_169.glsnd",
		"raw_170.glsnd", "raw_171.glsnd", "raw_172.glsnd", "raw_173.glsnd", "raw_174.glsnd", "raw_175.glsnd", "raw_176.glsnd", "raw_177.glsnd", "raw_178.glsnd", "raw_179.glsnd",
		"raw_180.glsnd", "raw_181.glsnd", "raw_182.glsnd", "raw_183.glsnd", "raw_184.glsnd", "raw_185.glsnd", "raw_186.glsnd", "shaderSettings.bar"
	};
	/**
	 * Exact byte length of the pvrtFiles entry at the same index. needsDownload treats a file of
	 * any other length as missing, and downloadFile reads exactly this many bytes from the stream.
	 */
	int[] pvrtSizes =
	{
		4256, 576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 896600, 536727, 92737, 39350, 136610, 472241, 517721, 571511,
		468982, 623247, 647934, 447775, 484692, 547181, 508496, 527977, 517403, 395039, 458584, 8336, 7267, 12141,
		10040, 12521, 6950, 7430, 7808, 7444, 7240, 7299, 6720, 11735, 21062, 18476, 18587, 6918, 9365, 5838, 5469,
		5428, 10850, 7763, 7668, 9623, 7574, 12590, 8029, 16456, 9869, 31642, 9018, 8995, 15861, 9716, 9841, 13383,
		8578, 6948, 13887, 11114, 10115, 14348, 9691, 10592, 7630, 9796, 14201, 6555, 11635, 5090, 8771, 12453,
		15266, 11923, 16981, 7289, 8812, 6838, 8135, 7245, 8266, 5376, 6948, 6294, 6949, 6356, 14348, 8386, 6684,
		6556, 6374, 6118, 5433, 6387, 9376, 11675, 5233, 19474, 14717, 20911, 10577, 9800, 6653, 5618, 6979, 6525,
		6439, 6096, 13407, 19236, 21189, 7464, 29674, 34394, 33304, 5839, 6476, 5136, 7794, 4646, 19933, 12077,
		10409, 9435, 14952, 6379, 7248, 11604, 9754, 9073, 7638, 7105, 6124, 7479, 8855, 7036, 4501, 4933, 11574,
		6081, 4964, 5301, 11406, 13327, 12367, 12485, 13808, 10515, 24522, 4671, 4759, 5428, 4386, 3910, 7251, 6789,
		38200, 37583, 55635, 55429, 33073, 33040, 43278, 42525, 62434, 60943, 51861, 50320, 36041, 35888, 67758,
		35750, 76949, 37267, 58141, 55457, 52401, 73996, 25917, 11270, 11297, 9963, 12514, 11661, 11368, 10913,
		14462, 12101, 3200
	};
	/**
	 * ATC variant of the file list, holding one package chunk fewer than pvrtFiles. The same
	 * ordering rule applies against atcSizes and the ATC archive.
	 */
	String[] atcFiles =
	{
			"gamecfg.bar","ia.bar",
			"package_general.bar_001.cnk","package_general.bar_002.cnk","package_general.bar_003.cnk","package_general.bar_004.cnk","package_general.bar_005.cnk","package_general.bar_006.cnk","package_general.bar_007.cnk","package_general.bar_008.cnk","package_general.bar_009.cnk",
			"package_general.bar_010.cnk","package_general.bar_011.cnk","package_general.bar_012.cnk","package_general.bar_013.cnk","package_general.bar_014.cnk","package_general.bar_015.cnk","package_general.bar_016.cnk","package_general.bar_017.cnk","package_general.bar_018.cnk","package_general.bar_019.cnk",
			"package_general.bar_020.cnk","package_general.bar_021.cnk","package_general.bar_022.cnk","package_general.bar_023.cnk","package_general.bar_024.cnk","package_general.bar_025.cnk","package_general.bar_026.cnk","package_general.bar_027.cnk","package_general.bar_028.cnk","package_general.bar_029.cnk",
			"package_general.bar_030.cnk","package_general.bar_031.cnk","package_general.bar_032.cnk","package_general.bar_033.cnk","package_general.bar_034.cnk","package_general.bar_035.cnk","package_general.bar_036.cnk","package_general.bar_037.cnk","package_general.bar_038.cnk","package_general.bar_039.cnk",
			"package_general.bar_040.cnk","package_general.bar_041.cnk","package_general.bar_042.cnk","package_general.bar_043.cnk","package_general.bar_044.cnk","package_general.bar_045.cnk","package_general.bar_046.cnk","package_general.bar_047.cnk","package_general.bar_048.cnk","package_general.bar_049.cnk",
			"package_general.bar_050.cnk","package_general.bar_051.cnk","package_general.bar_052.cnk","package_general.bar_053.cnk","package_general.bar_054.cnk","package_general.bar_055.cnk","package_general.bar_056.cnk","package_general.bar_057.cnk","package_general.bar_058.cnk","package_general.bar_059.cnk",
			"package_general.bar_060.cnk","package_general.bar_061.cnk","package_general.bar_062.cnk","package_general.bar_063.cnk","package_general.bar_064.cnk","package_general.bar_065.cnk","package_general.bar_066.cnk","package_general.bar_067.cnk","package_general.bar_068.cnk","package_general.bar_069.cnk",
			"package_general.bar_070.cnk","package_general.bar_071.cnk","package_general.bar_072.cnk","package_general.bar_073.cnk","package_general.bar_074.cnk","package_general.bar_075.cnk","package_general.bar_076.cnk","package_general.bar_077.cnk","package_general.bar_078.cnk","package_general.bar_079.cnk",
			"package_general.bar_080.cnk","package_general.bar_081.cnk","package_general.bar_082.cnk","package_general.bar_083.cnk","package_general.bar_084.cnk","package_general.bar_085.cnk","package_general.bar_086.cnk","package_general.bar_087.cnk",

			"raw_000.glsnd","raw_001.glsnd","raw_002.glsnd","raw_003.glsnd","raw_004.glsnd","raw_005.glsnd","raw_006.glsnd","raw_007.glsnd","raw_008.glsnd","raw_009.glsnd",
			"raw_010.glsnd","raw_011.glsnd","raw_012.glsnd","raw_013.glsnd","raw_014.glsnd","raw_015.glsnd","raw_016.glsnd","raw_017.glsnd","raw_018.glsnd","raw_019.glsnd",
			"raw_020.glsnd","raw_021.glsnd","raw_022.glsnd","raw_023.glsnd","raw_024.glsnd","raw_025.glsnd","raw_026.glsnd","raw_027.glsnd","raw_028.glsnd","raw_029.glsnd",
			"raw_030.glsnd","raw_031.glsnd","raw_032.glsnd","raw_033.glsnd","raw_034.glsnd","raw_035.glsnd","raw_036.glsnd","raw_037.glsnd","raw_038.glsnd","raw_039.glsnd",
			"raw_040.glsnd","raw_041.glsnd","raw_042.glsnd","raw_043.glsnd","raw_044.glsnd","raw_045.glsnd","raw_046.glsnd","raw_047.glsnd","raw_048.glsnd","raw_049.glsnd",
			"raw_050.glsnd","raw_051.glsnd","raw_052.glsnd","raw_053.glsnd","raw_054.glsnd","raw_055.glsnd","raw_056.glsnd","raw_057.glsnd","raw_058.glsnd","raw_059.glsnd",
			"raw_060.glsnd","raw_061.glsnd","raw_062.glsnd","raw_063.glsnd","raw_064.glsnd","raw_065.glsnd","raw_066.glsnd","raw_067.glsnd","raw_068.glsnd","raw_069.glsnd",
			"raw_070.glsnd","raw_071.glsnd","raw_072.glsnd","raw_073.glsnd","raw_074.glsnd","raw_075.glsnd","raw_076.glsnd","raw_077.glsnd","raw_078.glsnd","raw_079.glsnd",
			"raw_080.glsnd","raw_081.glsnd","raw_082.glsnd","raw_083.glsnd","raw_084.glsnd","raw_085.glsnd","raw_086.glsnd","raw_087.glsnd","raw_088.glsnd","raw_089.glsnd",
			"raw_090.glsnd","raw_091.glsnd","raw_092.glsnd","raw_093.glsnd","raw_094.glsnd","raw_095.glsnd","raw_096.glsnd","raw_097.glsnd","raw_098.glsnd","raw_099.glsnd",
			"raw_100.glsnd","raw_101.glsnd","raw_102.glsnd","raw_103.glsnd","raw_104.glsnd","raw_105.glsnd","raw_106.glsnd","raw_107.glsnd","raw_108.glsnd","raw_109.glsnd",
			"raw_110.glsnd","raw_111.glsnd","raw_112.glsnd","raw_113.glsnd","raw_114.glsnd","raw_115.glsnd","raw_116.glsnd","raw_117.glsnd","raw_118.glsnd","raw_119.glsnd",
			"raw_120.glsnd","raw_121.glsnd","raw_122.glsnd","raw_123.glsnd","raw_124.glsnd","raw_125.glsnd","raw_126.glsnd","raw_127.glsnd","raw_128.glsnd","raw_129.glsnd",
			"raw_130.glsnd","raw_131.glsnd","raw_132.glsnd","raw_133.glsnd","raw_134.glsnd","raw_135.glsnd","raw_136.glsnd","raw_137.glsnd","raw_138.glsnd","raw_139.glsnd",
			"raw_140.glsnd","raw_141.glsnd","raw_142.glsnd","raw_143.glsnd","raw_144.glsnd","raw_145.glsnd","raw_146.glsnd","raw_147.glsnd","raw_148.glsnd","raw_149.glsnd",
			"raw_150.glsnd","raw_151.glsnd","raw_152.glsnd","raw_153.glsnd","raw_154.glsnd","raw_155.glsnd","raw_156.glsnd","raw_157.glsnd","raw_158.glsnd","raw_159.glsnd",
			"raw_160.glsnd","raw_161.glsnd","raw_162.glsnd","raw_163.glsnd","raw_164.glsnd","raw_165.glsnd","raw_166.glsnd","raw_167.glsnd","raw_168.glsnd","raw_169.glsnd",
			"raw_170.glsnd","raw_171.glsnd","raw_172.glsnd","raw_173.glsnd","raw_174.glsnd","raw_175.glsnd","raw_176.glsnd","raw_177.glsnd","raw_178.glsnd","raw_179.glsnd",
			"raw_180.glsnd","raw_181.glsnd","raw_182.glsnd","raw_183.glsnd","raw_184.glsnd","raw_185.glsnd","raw_186.glsnd",
			
			"shaderSettings.bar"
	};
	/**
	 * Byte lengths matching atcFiles by index. They are used exactly as pvrtSizes are, both for
	 * the presence check and for skipping and reading the stream.
	 */
	int[] atcSizes =
	{
		4256, 576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576,
		1048576, 1048576, 1048576, 1048576, 547156, 536727, 92737, 39350, 136610, 472241, 517721, 571511, 468982,
		623247, 647934, 447775, 484692, 547181, 508496, 527977, 517403, 395039, 458584, 8336, 7267, 12141, 10040,
		12521, 6950, 7430, 7808, 7444, 7240, 7299, 6720, 11735, 21062, 18476, 18587, 6918, 9365, 5838, 5469, 5428,
		10850, 7763, 7668, 9623, 7574, 12590, 8029, 16456, 9869, 31642, 9018, 8995, 15861, 9716, 9841, 13383, 8578,
		6948, 13887, 11114, 10115, 14348, 9691, 10592, 7630, 9796, 14201, 6555, 11635, 5090, 8771, 12453, 15266,
		11923, 16981, 7289, 8812, 6838, 8135, 7245, 8266, 5376, 6948, 6294, 6949, 6356, 14348, 8386, 6684, 6556,
		6374, 6118, 5433, 6387, 9376, 11675, 5233, 19474, 14717, 20911, 10577, 9800, 6653, 5618, 6979, 6525, 6439,
		6096, 13407, 19236, 21189, 7464, 29674, 34394, 33304, 5839, 6476, 5136, 7794, 4646, 19933, 12077, 10409,
		9435, 14952, 6379, 7248, 11604, 9754, 9073, 7638, 7105, 6124, 7479, 8855, 7036, 4501, 4933, 11574, 6081,
		4964, 5301, 11406, 13327, 12367, 12485, 13808, 10515, 24522, 4671, 4759, 5428, 4386, 3910, 7251, 6789,
		38200, 37583, 55635, 55429, 33073, 33040, 43278, 42525, 62434, 60943, 51861, 50320, 36041, 35888, 67758,
		35750, 76949, 37267, 58141, 55457, 52401, 73996, 25917, 11270, 11297, 9963, 12514, 11661, 11368, 10913,
		14462, 12101, 3200
	};
	
	/**
	 * Set in onStart so that only one installer thread is ever started. Cleared in onDestroy,
	 * which makes run's loop stop at its next pass.
	 */
	private boolean installerStarted = false;
	/**
	 * True when the game activity already existed at creation. In that case no view is built and
	 * run's loop exits at once. run also sets it after launching the game.
	 */
	private boolean gameStarted = false;
	
	public boolean busy = false;
	/**
	 * Slot 0 holds the storage result: first whether storage is mounted, then whether there is
	 * enough free space. Slot 1 holds whether any files are missing. STATE_CHECK_FILES fills both
	 * slots and STATE_SPLASH reads them.
	 */
	public int[] checkResults = {STATUS_OK, STATUS_OK};
	public int state;
	public int subState;
	/**
	 * currentFileIndex indexes files and fileSizes, while downloadIndex indexes pendingFiles. The
	 * two differ whenever some files are already present.
	 */
	public int currentFileIndex;
	public int downloadIndex;
	/**
	 * Number of pending files, fixed when a download attempt begins. It is the total shown in the
	 * progress display and the count at which the download is complete.
	 */
	public int len;
	public int splashFrame;
	
	int currentNetType = -1;
	/**
	 * Index in files of the file that sits at the current position of dataStream. downloadFile
	 * skips every file from here up to the wanted one. It must go back to 0 whenever a new stream
	 * is opened at the start of the archive.
	 */
	int resumeIndex = 0;
	/**
	 * Sum of the sizes of the pending files, rebuilt by collectMissingFiles. It feeds the
	 * free-space check and the size shown in messages. The whole list totals well under the int
	 * limit.
	 */
	int totalBytes = 0;
	/**
	 * Integer indices into files for the entries still to download. collectMissingFiles appends
	 * them in ascending order, and that order lets the stream be read forward only.
	 */
	Vector pendingFiles = new Vector();
	HttpConnection connection;
	public DataInputStream dataStream;

	public boolean frameDone = false;
	/**
	 * Decides at the end of run whether the game activity starts. run sets it to true, and every
	 * quit path in update sets it back to false.
	 */
	public boolean shouldLaunch = true;
	public int storageState = STATUS_OK;
	/**
	 * Current step, 0 to 4, of connectWifiStep. It returns to 0 after either success or giving up.
	 */
	public int wifiStep = 0;
	public int retryCount = 0;
	/**
	 * Limit on the one-second waits in the last two Wi-Fi steps. Giving up happens on the 31st
	 * failed wait, so each attempt lasts a little over thirty seconds.
	 */
	public final int MAX_RETRIES = 10 * 3;
	NetworkInfo netInfo = null;
	/**
	 * Created and acquired by connectWifiStep, and released in onDestroy if still held.
	 */
	WifiManager.WifiLock wifiLock;
	
	public String currentFileName;
	public String statusMessage;
	
	BroadcastReceiver wifiReceiver = null;
	/**
	 * Set by moveToBackground while the activity waits for Wi-Fi behind other apps. It changes
	 * what happens on download success (the activity brings itself back) and on failure (it
	 * returns to searching instead of showing a menu).
	 */
	public boolean inBackground = false;
	
	private static boolean flagUnused = false;
	private static int counterUnused = 0;
	public boolean unusedFlag = false;
	public boolean receiverIdle = true;
	
	static String htcUrl = "http://dl.example/hdplus/android/asphalt5_demo/htc/ml/3.4.0/Asphalt5_HTC_Market_v340.zip";
	static String motorolaUrl = "http://dl.example/hdplus/android/asphalt5_demo/motorola/ml/3.4.0/Asphalt5_Market_v340.zip";
	/**
	 * Every downloaded file is written directly under this directory. collectMissingFiles creates
	 * the directory when it is absent.
	 */
	static String storageDir = "/sdcard/solsatra/games/asphalt5/";
	
	public GameInstaller()
	{
		pendingFiles.clear();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		log("onCreate");
		super.onCreate(savedInstanceState);
		// System services are fetched once here and used later on the installer thread for Wi-Fi
		// control and network checks.
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		telephonyManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Full-screen and keep-screen-on flags stop the display from sleeping during a long
		// download.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Must come before setContentView below, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		log("MANUFACTURER: " + Build.MANUFACTURER);
		log("MODEL: " + Build.MODEL);
		log("PRODUCT: " + Build.PRODUCT);
		log("CPU_ABI: " + Build.CPU_ABI);
		log("TAGS: " + Build.TAGS);
		// Devices whose lower-cased maker string contains the first tested name, or whose maker
		// and model contain the other two tested names, get the ATC file set and the ATC archive
		// URL. Every other device gets the PVRT set. The test matches substrings, so longer maker
		// names also qualify.
		if (Build.MANUFACTURER.toLowerCase().indexOf("htc") != -1 || (Build.MANUFACTURER.toLowerCase().indexOf("sony") != -1 && Build.MODEL.toLowerCase().indexOf("x10") != -1))
		{
			log("Using ATC package");
			usingPvrtPackage = false;
			files = atcFiles;
			fileSizes = atcSizes;
			url = htcUrl;
		}
		else
		{
			log("Using PVRT package");
			usingPvrtPackage = true;
			files = pvrtFiles;
			fileSizes = pvrtSizes;
			url = motorolaUrl;
		}
	
		errorCode = STATUS_OK;
		// Only a provisional value. run sets shouldLaunch back to true when the installer thread
		// begins.
		shouldLaunch = false;

		Display display = getWindowManager().getDefaultDisplay();
		// A width of 800 pixels or more counts as a large screen. For example, a 480-pixel-wide
		// display sets largeScreen to false.
		int screenWidth = display.getWidth();
		largeScreen = true;
		if(screenWidth < 800)
		{
		 	largeScreen = false;
		}

		// Reads the game activity's static instance. When it is already set, the installer has
		// nothing to show.
		gameStarted = (Asphalt5.instance != null);
		
		log("GameStarted: " + gameStarted);
		notifyFileName("GameStarted: " + gameStarted);
		
		// When the game already runs, no view is set, run's loop does not run at all, and the
		// thread goes straight to launching the game.
		if(!gameStarted)
		{
			installerView = new InstallerView(this);
			setContentView(installerView);
		}

		// Gives SUtils this activity as its context before the installer thread starts in onStart.
		SUtils.setContext(this);
	}

	@Override
	protected void onDestroy()
	{
		log("onDestroy");
		super.onDestroy();
		// the installer thread and PromoTask end at their next pass, launching nothing, before the view and the connection go
		installerStarted = false;
		shouldLaunch = false;
		state = STATE_FINISH;
		// The receiver and the Wi-Fi lock are released here so they do not outlive the activity.
		unregisterWifiListener();
		if(wifiLock != null && wifiLock.isHeld())
		{
			wifiLock.release();
		}
		// Closing the connection makes any read blocked on the installer thread end with an
		// exception.
		if(connection != null)
		{
			connection.close();
			connection = null;
		}
		// The view is released only after state and flags are cleared, so the loop does not start
		// another frame expecting a view.
		if(installerView !=null)
		{
			installerView.release();
			installerView = null;
		}
		assets = null;
		gameStarted = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume and camera keys return false so the system still handles them. Every other key,
		// Back included, is consumed and has no effect on the installer.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Applies the same rule to key release, so consumed keys never reach default handling on
		// either edge.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP|| keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			return false;
		}
		
		return true;
	}

	@Override
	protected void onPause()
	{
		log("onPause");
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		log("onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		log("onResume");
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		log("onStart");
		log("mInstallerStarted: " + installerStarted);
		super.onStart();
		// Only the first onStart starts the thread. Later starts of a stopped activity reuse the
		// running thread, because installerStarted stays true until onDestroy.
		if(!installerStarted)
		{
			installerStarted = true;
			// assets is set here and cleared by run and onDestroy when the installer ends.
			assets = getAssets();
			
			Thread t = new Thread(this);
			t.start();
		}
	}

	@Override
	protected void onStop()
	{
		log("onStop");
		super.onStop();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Coordinates are stored even for actions not mapped below. In that case touchAction keeps
		// whatever value it already had.
		touchX = (int) event.getX();
		touchY = (int) event.getY();
	
		//Handle A touch event
		if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			touchAction = ACTION_MOVE;
		}
		else if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			touchAction = ACTION_DOWN;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			touchAction = ACTION_UP;
		}
		return true;
	}
	
	public final void log(final String message)
	{
		// Mirrors the message into the view's log lines when a view exists. Before the view is
		// built, or after it is released, only the debug output receives it.
		GLDebug.debugMessage(0, "GameInstaller", message);
		
		if(installerView != null)
		{
			installerView.addLogLine(message);
		}
	}

	public final void logError(final String error)
	{
		// Same as log but at the error level, with the prefix added only to the debug output.
		GLDebug.debugMessage(3, "GameInstaller", "ERROR: " + error);
		
		if(installerView != null)
		{
			installerView.addLogLine(error);
		}
	}
	
	public int checkStorageMounted()
	{
		// Returns STATUS_OK when external storage is mounted, read-only included, and 1 otherwise.
		int rc = STATUS_OK;

		String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			rc = 1;
		}

		return rc;
	}

	public int hasEnoughSpace()
	{
		int rc = STATUS_OK;

		StatFs fileStat = new StatFs(Environment.getExternalStorageDirectory().getPath());

		long blockSize = fileStat.getBlockSize();
		long blocks = fileStat.getAvailableBlocks();

		// Needed space is rounded up to the next whole MiB. For example, 92,000,000 bytes is 87
		// MiB by integer division, so 88 are required.
		long neededMB = (totalBytes / (1024 * 1024)) + 1;
		long freeMB = (blocks * blockSize) / (1024 * 1024);

		// Returns 1 when free space is below that need, and STATUS_OK otherwise.
		if(freeMB < neededMB)
		{
			rc = 1;
		}

		return rc;
	}
	
	public boolean isUrlReachable(String urlStr)
	{
		boolean isReachable = false;
		// Opens and drops a connection to urlStr. Any IOException counts as unreachable. The call
		// blocks the installer thread until the connect succeeds or fails.
		try
		{
			URL url = new URL(urlStr);
			URLConnection urlConnection = url.openConnection();
			
			urlConnection.connect();
			((HttpURLConnection) urlConnection).disconnect();
			isReachable = true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return isReachable;
	}
	
	public boolean isWifiConnected()
	{
		// Also stores the active network in netInfo, which connectWifiStep reads when it gives up.
		netInfo = connectivityManager.getActiveNetworkInfo();
		if(netInfo != null)
			GLDebug.debugMessage(0, "GameInstaller", "mNetInfo.getTypeName(): " + netInfo.getTypeName());
		else
			GLDebug.debugMessage(0, "GameInstaller", "mNetInfo = null, thus no connection");

		// True only when the active network is Wi-Fi and the archive URL can be reached.
		return (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && isUrlReachable(url));
	}

	public boolean isMobileDataAlive()
	{
		netInfo = connectivityManager.getActiveNetworkInfo();
		
		if(netInfo != null)
			GLDebug.debugMessage(0, "GameInstaller::isOtherNetAlive()", "mNetInfo.getTypeName(): " + netInfo.getTypeName());
		else
			GLDebug.debugMessage(0, "GameInstaller::isOtherNetAlive()", "mNetInfo = null, thus no connection");

		// Same test for the mobile network, used before a download over mobile data is started.
		return (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE && isUrlReachable(url));
	}
	
	public static boolean isAirplaneModeOn(final Context context)
	{
		// Reads the global airplane-mode setting. 0 is used when the setting is missing.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	public static void cleanTouch()
	{
		touchX = -1;
		touchY = -1;
		touchAction = -1;
	}
	
	public static boolean isTouchOver(int positionX, int positionY, int width, int height)
	{
		// Bounds are inclusive. A box at (0,0) with width 480 and height 800 accepts touches from
		// 0 to 480 and from 0 to 800. Before any touch, touchX of -1 falls outside every box that
		// starts at 0 or above.
		return !(touchX < positionX || touchX > positionX + width || touchY < positionY || touchY > positionY + height);
	}
	
	public static boolean isTouchReleased()
	{
		// True only for the last recorded action. cleanTouch is what stops a stale release from
		// being seen again.
		return touchAction == ACTION_UP;
	}
	
	// one step of bringing Wi-Fi up: returns 1 when connected, -1 on giving up, 0 otherwise
	public int connectWifiStep()
	{
		// ack becomes 1 on success, or STATUS_NET_ERROR (-1) when a waiting step gives up.
		int ack = 0;

		// Each call handles one step. A step that is not done yet decrements wifiStep, so the
		// increment at the end leaves it on the same step for the next frame.
		switch(wifiStep)
		{
			case 0:
				// Step 0 turns Wi-Fi on and repeats until the manager reports it as enabled.
				if(!wifiManager.isWifiEnabled())
				{
					wifiManager.setWifiEnabled(true);
					wifiStep--;
				}
				break;

			case 1:
				// Step 1 creates a full-mode Wi-Fi lock only once. The lock is kept across
				// attempts and released in onDestroy.
				if(wifiLock == null)
				{
					wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
					wifiStep--;
				}
				break;

			case 2:
				// Step 2 acquires the lock so that Wi-Fi stays up during the download.
				if(!wifiLock.isHeld())
				{
					wifiLock.acquire();
					wifiStep--;
				}
				break;

			case 3:
				// Step 3 waits one second per call while the manager has no connection info.
				if(wifiManager.getConnectionInfo() == null)
				{
					wifiStep--;
					retryCount++;

					try
					{
						Thread.sleep(1000);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					// Example: the 31st failed wait makes retryCount 31, which is greater than 30,
					// so the step gives up and reports a network error.
					if(retryCount > MAX_RETRIES)
					{
						if(connection != null)
						{
							connection.close();
							connection = null;
						}

						ack = STATUS_NET_ERROR;
						// -1 plus the final increment puts the sequence back at step 0 for the
						// next attempt.
						wifiStep = -1;
						retryCount = 0;
					}
				}
				else
				{
					retryCount = 0;
				}
				break;

			case 4:
				// Step 4 waits until isWifiConnected also reaches the archive URL. It shares
				// retryCount with step 3, which resets it to 0 on success.
				if(!isWifiConnected())
				{
					wifiStep--;
					retryCount++;

					try
					{
						Thread.sleep(1000);
					}
					catch(Exception e)
					{
					}

					if(retryCount > MAX_RETRIES)
					{
						if(netInfo == null)
						{
							if (connection != null)
							{
								connection.close();
								connection = null;
							}
							ack = STATUS_NET_ERROR;
						}
						else
						{
							ack = STATUS_NET_ERROR;
						}

						cleanTouch();
						wifiStep = -1;
						retryCount = 0;
					}
				}
				else
				{
					// On success the installer moves straight into downloading and returns 1.
					// wifiStep ends back at 0.
					retryCount = -1;
					wifiStep = -1;
					currentNetType = ConnectivityManager.TYPE_WIFI;
					statusMessage = getMessage(R.string.DOWNLOADING);
					subState = 0;
					state = STATE_DOWNLOADING;
					ack = 1;
				}
				break;
		}
		wifiStep++;
		return ack;
	}
	
	public void registerWifiListener(Context context)
	{
		log("start wifi listener");
		// The receiver is handed this installer and is registered for network state changes. It is
		// only added when the installer goes to the background.
		wifiReceiver = new WifiStateReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Registration uses the given context, but unregisterWifiListener uses this activity.
		// Callers therefore pass this activity, as moveToBackground does.
		context.registerReceiver(wifiReceiver, filter);
	}
	
	public void unregisterWifiListener()
	{
		// A second call does nothing, because wifiReceiver is cleared after the first.
		if(wifiReceiver != null)
		{
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
	}
	
	public void closeStreams(DataInputStream dataStream, InputStream inputStream, FileOutputStream fileOutputStream, HttpConnection connection)
	{
		// Closes each non-null argument in the order given. An exception stops the remaining
		// closes and is only printed.
		try
		{
			if(dataStream != null)
			{
				dataStream.close();
			}
			if(inputStream != null)
			{
				inputStream.close();
			}
			if(fileOutputStream != null)
			{
				fileOutputStream.close();
			}
			if(connection != null)
			{
				connection.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean needsDownload(String fileName, long fileSize)
	{
		boolean download = false;

		String path = storageDir + fileName;
		File file = new File(path);

		// A .glsnd entry may already exist under the same base name with .ogg. For example,
		// raw_005.ogg is renamed to raw_005.glsnd and then counts as present without its length
		// being checked.
		if(fileName.endsWith(".glsnd"))
		{
			String oggPath = path.substring(0, path.lastIndexOf('.')) + ".ogg";
			File oggFile = new File(oggPath);

			if(oggFile.exists())
			{
				oggFile.renameTo(file);
				log("renaming file: " + oggPath);
			}
			else
			{
				// Otherwise a file counts as missing when it is absent or its length differs from
				// the listed size. This means a partly written file from an interrupted run is
				// fetched again.
				download = !file.exists() || file.length() != fileSize;
			}
		}
		else
		{
			download = !file.exists() || file.length() != fileSize;
		}

		return download;
	}

	private int downloadFile(String fileName)
	{
		FileOutputStream fileOutputStream = null;
		int rc = 0;

		try
		{
			String filePath = storageDir + fileName;
			File file = new File(filePath);

			if(!file.exists())
			{
				file.createNewFile();
			}
			
			// The whole file is read in one piece of exactly this size, so the stream must sit at
			// a file boundary.
			int fileSize = fileSizes[currentFileIndex];
			int skipBytes = 0;

			// the stream holds all files back to back, skip the ones not needed
			if (resumeIndex < currentFileIndex)
			{
				// Example: with resumeIndex 0 and currentFileIndex 2, skipBytes is 4256 + 576 =
				// 4832, which passes over the first two files in the stream.
				for (int i = resumeIndex; i < currentFileIndex; i++)
				{
					skipBytes += fileSizes[i];
				}
			}

			log("Downloading " + filePath + " size: " + fileSize);
			fileOutputStream = new FileOutputStream(filePath);
			// The whole file is buffered in memory at once. The largest entries are 1,048,576-byte
			// chunks.
			byte[] buffer = new byte[fileSize];

			dataStream.skip(skipBytes);
			// readFully blocks until the full size arrives. An early end of stream throws an
			// IOException, which is handled below as a network error.
			dataStream.readFully(buffer);
			fileOutputStream.write(buffer);
			fileOutputStream.close();

			// The stream now sits right after this file, so the next call skips only the files in
			// between.
			resumeIndex = currentFileIndex + 1;
			rc = 1;
		}
		catch(SocketException e)
		{
			e.printStackTrace();
			logError("downloading " + e.getMessage());
			// Socket failures and timeouts count as network errors, which select the no-network
			// message and allow a retry.
			errorCode = STATUS_NET_ERROR;
		}
		catch(SocketTimeoutException e)
		{
			e.printStackTrace();
			logError("downloading " + e.getMessage());
			errorCode = STATUS_NET_ERROR;
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			logError("downloading " + e.getMessage());
			// A file that cannot be opened for writing counts as a file error, which shows the
			// generic retry message.
			errorCode = STATUS_FILE_ERROR;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			logError("downloading " + e.getMessage());
			errorCode = STATUS_NET_ERROR;
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
			logError("downloading " + e.getMessage());
			errorCode = STATUS_FILE_ERROR;
		}

		// On failure the stream and the connection are closed. A new stream has to be opened from
		// the start of the archive before downloading again.
		if(rc == 0)
		{
			closeStreams(dataStream, null, fileOutputStream, connection);
		}

		return rc;
	}

	private int collectMissingFiles()
	{
		int total = files.length;
		int status = STATUS_OK;

		File dir = new File(storageDir);
		// Creates storageDir and any missing parents before presence is checked.
		dir.mkdirs();

		// pendingFiles is only appended to here, so callers clear it first, as STATE_CHECK_FILES
		// and STATE_NO_STORAGE do.
		totalBytes = 0;

		for(int i = 0; i < total; i++)
		{
			if(needsDownload(files[i], fileSizes[i]))
			{
				pendingFiles.add(Integer.valueOf(i));
				totalBytes += fileSizes[i];
				
				GLDebug.debugMessage(0, "GameInstaller", "File required: " + files[i]);
			}
		}

		// Returns 1 when at least one file is pending, and STATUS_OK when every file is already
		// present.
		if(pendingFiles.size() == files.length || pendingFiles.size() > 0)
		{
			status = 1;
		}

		return status;
	}

	private boolean openDownloadStream()
	{
		InputStream inputStream = null;

		try
		{
			log("downloading: " + url);
			
			// Needs connection to exist. The first download substate creates it just before this
			// call.
			inputStream = connection.openStream(url);
			if(inputStream == null)
			{
				errorCode = STATUS_FILE_ERROR;
				return false;
			}
			// The archive is inflated on the fly as a zlib stream, so it can only be read forward.
			// This is why downloadFile skips bytes instead of seeking.
			dataStream = new DataInputStream(new InflaterInputStream(inputStream));
			
			return true;
		}
		catch(SocketException e)
		{
			e.printStackTrace();
			logError("downloading " + e.getMessage());
			errorCode = STATUS_NET_ERROR;
		}
		catch(SocketTimeoutException e)
		{
			e.printStackTrace();
			logError("downloading " + e.getMessage());
			errorCode = STATUS_NET_ERROR;
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			logError("downloading " + e.getMessage());
			errorCode = STATUS_FILE_ERROR;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			logError("downloading " + e.getMessage());
			errorCode = STATUS_NET_ERROR;
		}

		// Reached only on an exception. The stream and connection are closed, and errorCode
		// already tells update which message to show.
		closeStreams(dataStream, inputStream, null, connection);

		return false;
	}

	public int downloadFileAt(int index)
	{
		// index is a position in pendingFiles. Progress shows index + 1 out of len, so the first
		// of 40 pending files shows 1 of 40.
		updateProgress(index + 1, len);
		currentFileIndex = ((Integer) pendingFiles.get(index)).intValue();
		currentFileName = files[currentFileIndex];
		notifyFileName(currentFileName);

		if(downloadFile(currentFileName) == 0)
		{
			log("Downloading of file " + currentFileName + " failed");
		}
		else
		{
			errorCode = STATUS_OK;
			log("Downloading of file " + currentFileName + " was succesful.");
		}

		// Returns STATUS_OK on success, or the code that downloadFile set when it caught an
		// exception.
		return errorCode;
	}

	public boolean checkFreeLicense()
	{
		File freeLicenseFile = new File(FREE_LICENSE_FILE);
		new String(telephonyManager.getDeviceId());
		log("Checking for Free");
		boolean allowed;

		if(freeLicenseFile.exists())
		{
			try
			{
				byte[] buffer = new byte[LICENSE_BYTES];
				LicenseFile license = new LicenseFile(FREE_LICENSE_FILE);
				license.read(buffer);
				license.close();

				// byte 12 counts the launches, the rest is filled with noise
				byte count = (byte) (buffer[12] + 1);
				for(int i = 0; i < LICENSE_BYTES; i++)
				{
					// Noise values lie between 0 and 127. The counter is stored back at offset 12
					// afterwards, so the noise never replaces it.
					buffer[i] = (byte) (int) (Math.random() * 128.0);
				}
				allowed = count > 0 && count <= 2;
				buffer[12] = count;
				license.write(buffer);
				license.close();
			}
			catch(Exception e)
			{
				// Any read or write failure refuses the launch.
				allowed = false;
			}
		}
		else
		{
			// A missing file counts as the first launch: it is created with counter 1 and the call
			// returns true. If writing fails, the result stays false.
			log("Free license not found, creating one");
			allowed = false;
			try
			{
				LicenseFile license = new LicenseFile(FREE_LICENSE_FILE);
				byte[] buffer = new byte[LICENSE_BYTES];
				for(int i = 0; i < LICENSE_BYTES; i++)
				{
					buffer[i] = (byte) (int) (Math.random() * 128.0);
				}
				buffer[12] = 1;
				license.write(buffer);
				license.close();
				allowed = true;
			}
			catch(Exception e)
			{
			}
		}

		return allowed;
	}

	public boolean hasLicenseFile()
	{
		// Only checks that the file exists, without reading its contents.
		return new File(LICENSE_FILE).exists();
	}

	public boolean checkLicense()
	{
		File licenseFile = new File(LICENSE_FILE);
		String uid = new String(telephonyManager.getDeviceId());
		log("Checking License");
		boolean wellLicensed;

		if(licenseFile.exists())
		{
			try
			{
				byte[] buffer = new byte[LICENSE_BYTES];
				LicenseFile license = new LicenseFile(LICENSE_FILE);
				license.read(buffer);
				license.close();
				log("File found");
				// The license is valid when the file's bytes, read as a string, begin with the
				// device id. For example, a 15-character id must match the first 15 characters of
				// the file.
				wellLicensed = uid.regionMatches(0, new String(buffer), 0, uid.length());
			}
			catch(Exception e)
			{
				e.printStackTrace();
				wellLicensed = false;
			}
		}
		else
		{
			log("File not found");
			wellLicensed = false;
		}

		return wellLicensed;
	}

	public void repaintView()
	{
		// Called every frame by run. It relies on installerView being set, which is the case only
		// when onCreate built the view.
		installerView.repaint();
	}

	public final void updateProgress(int current, int total)
	{
		if(installerView != null)
		{
			// Progress is passed straight to the view as a count pair. The view does any scaling.
			installerView.setProgress(current, total);
		}
	}

	// ids above this one are localized, one block of strings per language
	public int resolveStringId(int baseId)
	{
		// Example: with localeIndex 2, an id above the threshold is shifted by 2 * 31 + 1 = 63.
		// With localeIndex 0 it is not shifted. Ids at or below the threshold are shared by all
		// languages. The arithmetic assumes each language's strings follow in id order in blocks
		// of this size.
		return baseId > 2131034213 ? baseId +localeIndex * 31 + (localeIndex > 0 ? 1 : 0) : baseId;
	}

	public int findLocaleIndex(String language3, String country3)
	{
		for(int i = 0; i < localeTable.length; i++)
		{
			for(int j = 0; j < 2; j++)
			{
				// Both columns are compared with the language, so "fra" and "fre" both select
				// French.
				if(language3.compareToIgnoreCase(localeTable[i][j]) == 0)
				{
					// Portuguese rows also need the country. "por" with "BRA" gives 6, "por" with
					// "PRT" gives 7, and any other country falls through to English.
					if(i == LOCALE_PT_BR || i == LOCALE_PT_PT)
					{
						if(country3.compareToIgnoreCase(localeTable[i][1]) == 0)
						{
							return i;
						}
					}
					else
					{
						// Japanese maps to English text.
						return i == LOCALE_JA ? LOCALE_EN : i;
					}
				}
			}
		}

		// Any unlisted language falls back to English.
		return LOCALE_EN;
	}

	public String getMessage(int resId)
	{
		String text = GLResLoader.getString(resolveStringId(resId), this);
		String sizeStr = "";

		switch(resId)
		{
			case R.string.DOWNLOADING:
			{
				// Sizes here use decimal units: 2,500,000 bytes shows as "2MB" and 45,000 bytes as
				// "45KB". The mobile-network prompt in update uses 1024-based units, so the two
				// texts can show different numbers for the same download.
				if(totalBytes < 1000)
				{
					sizeStr = totalBytes + "B";
				}
				else if(totalBytes < 1000000)
				{
					sizeStr = (totalBytes / 1000) + "KB";
				}
				else
				{
					sizeStr = (totalBytes / 1000000) + "MB";
				}
				
				log("currentNetUsed: " + currentNetType);

				String net = GLResLoader.getString(resolveStringId(R.string.WIFI), this);
				// The carrier network name is used only when the download runs over mobile data.
				// In every other case the Wi-Fi name is shown.
				if(currentNetType == ConnectivityManager.TYPE_MOBILE)
				{
					log("SETTING : 0");
					net = GLResLoader.getString(resolveStringId(R.string.CARRIER_NETWORK), this);
				}

				// "%" becomes the size and "@" becomes the network name. Every other id returns
				// its localized text unchanged.
				text = text.replace("%", sizeStr);
				text = text.replace("@", net);
				break;
			}

			default:
				break;
		}

		return text;
	}

	public String formatSizeMb(String text)
	{
		String replaceString = "$";
		// Every "$" becomes the whole megabytes needed, computed as in hasEnoughSpace. For
		// example, 92,000,000 bytes gives 87 + 1 = 88.
		long neededMB = (totalBytes / (1024 * 1024) + 1);

		return text.replace(replaceString, "" + neededMB);
	}

	public void setErrorMessage()
	{
		// Chooses the storage, network or generic retry text from errorCode, localized through
		// resolveStringId.
		statusMessage = GLResLoader.getString(
								resolveStringId(errorCode == STATUS_NO_STORAGE ? R.string.DOWNLOAD_NO_EXTERNAL_STORAGE :
								(errorCode == STATUS_NET_ERROR ? R.string.DOWNLOAD_NO_NETWORK : R.string.DOWNLOADING_ERROR_RETRY)), this);
	}

	public void setRetryState()
	{
		// Storage errors go back to the full file check, while other errors restart the download
		// from its first substate.
		if(errorCode == STATUS_NO_STORAGE)
		{
			state = STATE_CHECK_FILES;
		}
		else
		{
			subState = 0;
			state = STATE_DOWNLOADING;
		}
	}

	public final void notifyFileName(String fileName)
	{
		if(installerView != null)
		{
			installerView.setFileName(fileName);
		}
	}

	public void moveToBackground()
	{
		inBackground = true;
		// Called every frame in STATE_SEARCH_WIFI. The wifiReceiver check makes only the first
		// call stop sounds, hide the task and register the listener.
		if(wifiReceiver == null)
		{
			receiverIdle = true;

			GLMediaPlayer.stopAllSounds();

			//send the app to background
			moveTaskToBack(true);

			registerWifiListener(this);
		}
	}

	public void update()
	{
		// Runs once per frame on the installer thread. Each state reads menu or touch input and at
		// most moves to another state, so long work is split across frames.
		switch(state)
		{
			// no Wi-Fi: wait for it, use the mobile network or quit
			case STATE_NO_WIFI:
			{
				// OK waits for Wi-Fi, Back offers the mobile network with the download size, and
				// cancel quits without launching.
				int user = installerView.updateMenu();

				if(user == BUTTON_OK)
				{
					statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_WAIT_WIFI), this);
					state = STATE_WAIT_WIFI;
				}
				else if(user == BUTTON_BACK)
				{
					String sizeString = "";
					// 1024-based units: 92,000,000 bytes shows as "87MB".
					if(totalBytes < 1024)
					{
						sizeString = totalBytes + "B";
					}
					else if(totalBytes < 1024 * 1024)
					{
						sizeString = (totalBytes / 1024) + "KB";
					}
					else
					{
						sizeString = (totalBytes / (1024 * 1024)) + "MB";
					}

					statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_CONFIRM_3G), this).replace("%", sizeString);
					state = STATE_CONFIRM_3G;
				}
				else if(user == ACTION_CANCEL)
				{
					state = STATE_FINISH;
					shouldLaunch = false;
				}

				break;
			}

			// splash screen, then report the result of the file check
			case STATE_SPLASH:
			{
				// splashFrame counts frames shown. updateSplash returns true once the splash is
				// over, and only then is the check result acted on.
				if(installerView.updateSplash(splashFrame++))
				{
					// Small screens always end here, because they never ran the file check.
					if (!largeScreen)
					{
						state = STATE_NOT_SUPPORTED;
						statusMessage = GLResLoader.getString(resolveStringId(R.string.DEVICE_NOT_SUPPORTED), this);
						break;
					}
					// A storage failure, meaning unmounted storage or too little space, leads to
					// STATE_NO_STORAGE with the needed megabytes filled into the "$" placeholder.
					if(checkResults[0] != STATUS_OK)
					{
						state = STATE_NO_STORAGE;
						errorCode = STATUS_NO_STORAGE;
						setErrorMessage();
						statusMessage = formatSizeMb(statusMessage);
					}
					else
					{
						if(checkResults[1] != STATUS_OK)
						{
							statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_FILES), this);
						}
						statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_FILES), this);
						state = STATE_ASK_DOWNLOAD;
					}
					
					// The looped background sound starts once, when the splash ends, whichever
					// state follows.
					GLMediaPlayer.playSoundBig(0, 1.0f);
					GLMediaPlayer.setLoopBig(0, true);
				}

				break;
			}

			case STATE_SET_LOCALE:
			{
				// The locale is chosen before any string is loaded, so every later message uses
				// localeIndex.
				installerView.reset();

				Locale locale = Locale.getDefault();
				String language = locale.getISO3Language();
				String country = locale.getISO3Country();

				localeIndex = findLocaleIndex(language, country);
				
				if (!largeScreen)
				{
					state = STATE_SPLASH;
				}
				else
				{
					state = STATE_CHECK_FILES;
				}
				break;
			}

			// ask whether to download the files
			case STATE_ASK_DOWNLOAD:
			{
				int user = installerView.updateMenu();

				if(user == BUTTON_OK)
				{
					// isWifiConnected also connects to the archive URL, so this frame can take as
					// long as a connection attempt.
					if(!isWifiConnected())
					{
						state = STATE_NO_WIFI;
						statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_NO_WIFI), this);
					}
					else
					{
						currentNetType = ConnectivityManager.TYPE_WIFI;
						statusMessage = getMessage(R.string.DOWNLOADING);
						subState = 0;
						state = STATE_DOWNLOADING;
					}
				}
				else if(user == BUTTON_BACK)
				{
					statusMessage = GLResLoader.getString(resolveStringId(R.string.CLOSE_APPLICATION), this);
					state = STATE_CONFIRM_EXIT;
				}
				
				// Clears the touch so the same tap does not also act on the next screen.
				cleanTouch();
				break;
			}

			// downloading
			case STATE_DOWNLOADING:
			{
				switch(subState)
				{
					case 0:
					{
						promoText = Tracker.GetPromoteText();
						
						String text = promoText.replaceAll("\u0080", "\u20ac");
						if (text.indexOf("<link=http://") != -1)
						{
							String firstPart = text.substring(0, text.indexOf("<link="));
							String linkText = text.substring(text.indexOf(">") + 1, text.indexOf("</link>"));
							int index = text.indexOf("</link>");
							String lastPart = text.substring(index + ("</link>").length());
							
							int linkIndex = text.indexOf("http://", text.indexOf("<link="));
							int indexStop = text.indexOf(">");
							promoLink = text.substring(linkIndex, indexStop);
							
							promoParts = new String[] { firstPart, linkText, lastPart };
						}
						else
						{
							promoParts = new String[] { text, "", "" };
							promoLink = "";
						}

						// A fresh connection is made for every attempt. errorCode is reset so that
						// downloadFileAt reports only this attempt, and len fixes the number of
						// pending files.
						connection = new HttpConnection();
						errorCode = STATUS_OK;
						len = pendingFiles.size();
						subState = 1;
						System.out.println("mSubstate = SUBSTATE_CHECK_MASTER_FILE");
						
						if(!promoLink.equals(""))
						{
							// PromoTask runs on its own thread, and only when a link was found.
							new Thread(new PromoTask(this, this)).start();
						}
						
						break;
					}

					case 1:
					{
						// Opening the stream failed, so the retry menu shows the message chosen
						// from errorCode and the connection is dropped.
						if(openDownloadStream())
						{
							subState = 2;
							break;
						}
						state = STATE_RETRY;
						setErrorMessage();
						if(connection != null)
						{
							connection.close();
							connection = null;
						}
						break;
					}

					case 2:
					{
						// One pending file per frame, so progress and touches update between
						// files.
						if(downloadFileAt(downloadIndex) == STATUS_OK)
						{
							downloadIndex++;
							if(downloadIndex == len)
							{
								statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOADING_DOWNLOAD_SUCCES), this);
								cleanTouch();
								state = STATE_DOWNLOAD_SUCCESS;
								// If the user sent the app away, this activity's own intent is
								// started again with reorder flags to bring it back in front.
								// Failures to do so are ignored.
								if(inBackground)
								{
									log("Success download, opening app: " + getClass().getName());
									Intent intent = getIntent();
									try
									{
										intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
										intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
									}
									catch(Exception e)
									{
									}
								}
							}
							break;
						}
						state = STATE_RETRY;
						setErrorMessage();
						if(connection != null)
						{
							connection.close();
							connection = null;
						}
						break;
					}

					default:
						break;
				}

				// In the background a failure skips the retry menu and goes back to searching for
				// Wi-Fi. resumeIndex returns to 0 because the next attempt opens a new stream at
				// the start of the archive. downloadIndex is kept, so files already saved are only
				// skipped in the stream, not written again.
				if(inBackground && state == STATE_RETRY)
				{
					log("Error: downloading in background, send to waitting for Wi-fi");
					resumeIndex = 0;
					statusMessage = GLResLoader.getString(resolveStringId(R.string.SEARCHING_WIFI), this);
					state = STATE_SEARCH_WIFI;
				}
				break;
			}

			// download finished, a tap starts the game
			case STATE_DOWNLOAD_SUCCESS:
			{
				// A release anywhere on the screen starts the game.
				if(isTouchOver(0, 0, InstallerView.screenWidth, InstallerView.screenHeight) && isTouchReleased())
				{
					state = STATE_FINISH;
					shouldLaunch = true;
				}
				break;
			}

			// download failed: retry or quit
			case STATE_RETRY:
			{
				int user = installerView.updateMenu();

				if(user == BUTTON_OK)
				{
					// Same reason as above: a new stream starts at the archive's first file.
					// downloadIndex is unchanged, so the download continues with the pending file
					// that failed.
					resumeIndex = 0;

					if(isWifiConnected())
					{
						statusMessage = getMessage(R.string.DOWNLOADING);
						subState = 0;
						state = STATE_DOWNLOADING;
					}
					else
					{
						state = STATE_NO_WIFI;
						statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_NO_WIFI), this);
						cleanTouch();
					}
				}
				else if(user == BUTTON_BACK)
				{
					state = STATE_FINISH;
					shouldLaunch = false;
				}
				break;
			}

			// confirm closing the application
			case STATE_CONFIRM_EXIT:
			{
				int user = installerView.updateMenu();

				if(user == BUTTON_OK)
				{
					shouldLaunch = false;
					state = STATE_FINISH;
				}
				else if(user == BUTTON_BACK)
				{
					statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_FILES), this);
					state = STATE_ASK_DOWNLOAD;
				}

				break;
			}

			// check the storage and the files already present
			case STATE_CHECK_FILES:
			{
				checkResults[0] = checkStorageMounted();
				pendingFiles.clear();
				downloadIndex = 0;
				checkResults[1] = collectMissingFiles();

				// Space is only checked when storage is mounted and something is missing. Its
				// result overwrites slot 0, so a lack of space is reported as a storage problem.
				if(checkResults[0] == STATUS_OK && checkResults[1] != STATUS_OK)
				{
					checkResults[0] = hasEnoughSpace();
				}

				if(checkResults[0] == STATUS_OK && checkResults[1] == STATUS_OK)
				{
					// Nothing to download, so run launches the game directly with the shouldLaunch
					// value it set, and no splash is shown.
					state = STATE_FINISH;
					break;
				}
				state = STATE_SPLASH;
				break;
			}

			// storage missing or full
			case STATE_NO_STORAGE:
			{
				int user = installerView.updateMenu();
				if(user == BUTTON_OK)
				{
					// Only STATUS_NO_STORAGE is handled. The returns end the frame without
					// reaching the Back check.
					switch(errorCode)
					{
						case STATUS_NO_STORAGE:
						{
							storageState = checkStorageMounted();

							if(storageState == STATUS_OK)
							{
								downloadIndex = 0;
								pendingFiles.clear();
								checkResults[1] = collectMissingFiles();

								if(checkResults[1] != STATUS_OK)
								{
									// Still not enough space, so the state stays the same and the
									// prompt shows the updated need.
									if(hasEnoughSpace() != STATUS_OK)
									{
										errorCode = STATUS_NO_STORAGE;
										statusMessage = formatSizeMb(statusMessage);
										return;
									}

									if(!isWifiConnected())
									{
										state = STATE_NO_WIFI;
										statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_NO_WIFI), this);
										cleanTouch();
									}
									else
									{
										statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_FILES), this);
										state = STATE_ASK_DOWNLOAD;
									}
								}
								else
								{
									state = STATE_FINISH;
									errorCode = STATUS_OK;
								}

								// errorCode is cleared on every branch where storage became
								// available, so a later launch or download starts clean.
								errorCode = STATUS_OK;
							}
							return;
						}

						default:
							return;
					}
				}
				if(user == BUTTON_BACK)
				{
					shouldLaunch = false;
					state = STATE_FINISH;
				}

				break;
			}

			// waiting for Wi-Fi to come up
			case STATE_WAIT_WIFI:
			{
				// Advances the Wi-Fi sequence by one step per frame. On success, connectWifiStep
				// has already switched the state to downloading.
				int result = connectWifiStep();
				if(inBackground)
				{
					// In the background, success only removes the listener, and giving up returns
					// to the background search instead of showing a menu.
					if(result > 0)
					{
						log("internet found start to download");
						unregisterWifiListener();
						break;
					}
					if(result < 0)
					{
						log("no internet found");
						statusMessage = GLResLoader.getString(resolveStringId(R.string.SEARCHING_WIFI), this);
						state = STATE_SEARCH_WIFI;
					}
					break;
				}
				// In the foreground, giving up shows the no-Wi-Fi-detected menu.
				if(result < 0)
				{
					statusMessage = GLResLoader.getString(resolveStringId(R.string.NO_WIFI_DETECTED), this);
					state = STATE_NO_WIFI_DETECTED;
				}
				break;
			}

			// no data network
			case STATE_NO_DATA_NET:
			{
				int user = installerView.updateMenu();

				if(user == BUTTON_OK)
				{
					statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_WAIT_WIFI), this);
					state = STATE_WAIT_WIFI;
				}
				else if(user == BUTTON_BACK)
				{
					state = STATE_FINISH;
					shouldLaunch = false;
				}

				break;
			}

			// confirm downloading over the mobile network
			case STATE_CONFIRM_3G:
			{
				int user = installerView.updateMenu();

				if(user == BUTTON_OK)
				{
					if(isMobileDataAlive())
					{
						currentNetType = ConnectivityManager.TYPE_MOBILE;
						// Wi-Fi is turned off so that the transfer goes over mobile data.
						wifiManager.setWifiEnabled(false);
						statusMessage = getMessage(R.string.DOWNLOADING);
						subState = 0;
						state = STATE_DOWNLOADING;
					}
					else
					{
						statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_NO_DATA_NET), this);
						state = STATE_NO_DATA_NET;
					}
				}
				else if(user == BUTTON_BACK)
				{
					state = STATE_NO_WIFI;
					statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_NO_WIFI), this);
				}

				break;
			}

			// no Wi-Fi detected: keep searching in background or go back
			case STATE_NO_WIFI_DETECTED:
			{
				int user = installerView.updateMenu();

				if(user == BUTTON_OK)
				{
					statusMessage = GLResLoader.getString(resolveStringId(R.string.SEARCHING_WIFI), this);
					state = STATE_SEARCH_WIFI;
				}
				else if(user == BUTTON_BACK)
				{
					state = STATE_NO_WIFI;
					statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_NO_WIFI), this);
				}

				break;
			}

			// searching for Wi-Fi in background
			case STATE_SEARCH_WIFI:
			{
				moveToBackground();
				
				// Only cancel leaves the search. Success is reached through the Wi-Fi wait
				// elsewhere, which moves the state on.
				if(installerView.updateMenu() == ACTION_CANCEL)
				{
					inBackground = false;
					unregisterWifiListener();
					log("End waitting for wifi");
					state = STATE_NO_WIFI;
					statusMessage = GLResLoader.getString(resolveStringId(R.string.DOWNLOAD_NO_WIFI), this);
				}
	
				break;
			}

			case STATE_NOT_SUPPORTED:
			{
				// OK quits without launching. There is nothing else to do on an unsupported
				// screen.
				if(installerView.updateMenu() == BUTTON_OK)
				{
					state = STATE_FINISH;
					shouldLaunch = false;
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public void run() 
	{
		state = STATE_SET_LOCALE;
		subState = 0;
		errorCode = STATUS_OK;
		// Set true here so that a run with nothing to download launches the game. Every path that
		// quits sets it false again.
		shouldLaunch = true;
		
		// The loop ends on STATE_FINISH, when the game is already running, or when onDestroy
		// clears installerStarted.
		while(state != STATE_FINISH && !gameStarted && installerStarted)
		{
			frameDone = false;
			long stamp = System.currentTimeMillis();

			repaintView();
			update();

			// Example: a frame whose work took 10 ms sleeps for 23 ms. A frame that took more than
			// 33 ms does not sleep at all.
			long sleepTime = FRAME_MS - (System.currentTimeMillis() - stamp);

			if(sleepTime > 0)
			{
				try
				{
					Thread.sleep(sleepTime);
				}
				catch(Exception e)
				{
				}
			}
			
			frameDone = true;
		}

		// Both conditions are needed. A pending error or a user's choice to quit stops the launch
		// even after the loop has ended.
		if(errorCode == STATUS_OK && shouldLaunch)
		{
			//launch the game
			Intent intent = new Intent();
			intent.setClassName(getPackageName(), MAIN_ACTIVITY);
			// CLEAR_TOP makes the game activity replace any copies of it already on the back
			// stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			gameStarted = true;
		}
		else
		{
			log("Can't Install or Choose not to install");
		}

		assets = null;
		
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		am.restartPackage("com.solsatra.game.launcher");
		
		// The activity finishes whether or not the game launched, and the installer thread ends
		// right after.
		finish();
	}
}
