package com.td.lib;

import android.os.Environment;

/** SD卡(外部存储)的状态 */
public class CommonUtils {
	/** 录音至少要的剩余空间 */
	private static final long MIN_FREE_BYTES = 1024 * 1024;

	/** SD卡已挂载(可写或只读) */
	public static boolean isSdCardAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** SD卡只读 */
	public static boolean isSdCardReadOnly() {
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	/** SD卡还有足够的剩余空间 */
	public static boolean isSdCardStorageAvailable() {
		return Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_BYTES;
	}
}
