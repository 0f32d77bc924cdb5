/*
 * Keeps the recorder's settings and status as typed entries in one private SharedPreferences file,
 * so every DVConfig instance, wherever it is created, reads the same values. Getters return a
 * fixed default until a setter has run. Setters write through apply, which updates memory at once
 * and saves to disk in the background. The firmware version is also copied into the default
 * preferences.
 */
package cn.allezo.camera.device.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 记录仪的设置：连接时从状态行读到，设置成功后更新，存在 SharedPreferences 里。
 */
public class DVConfig {

	private static final String NAME = "DVConfig";
	private final Context mContext;
	private final SharedPreferences mPreferences;

	public DVConfig(Context context) {
		// Only the application context is kept, so an instance held after an activity closes does
		// not retain that activity.
		mContext = context.getApplicationContext();
		mPreferences = mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private void put(String key, int value) {
		// apply makes the new value visible to later reads at once, even before the disk write
		// finishes.
		mPreferences.edit().putInt(key, value).apply();
	}

	private void put(String key, String value) {
		mPreferences.edit().putString(key, value).apply();
	}

	/** 录像分辨率：0 1080P，1 720P，2 VGA，99 未知 */
	public int getVideoResolution() {
		return mPreferences.getInt("VideoResolution", 99);
	}

	public void setVideoResolution(int value) {
		put("VideoResolution", value);
	}

	/** 录像分段：0 1分钟，1 3分钟，2 5分钟 */
	public int getVideoTime() {
		// Defaults to 0, the one-minute segment, until a value is stored.
		return mPreferences.getInt("VideoTime", 0);
	}

	public void setVideoTime(int value) {
		put("VideoTime", value);
	}

	/** 时间水印 */
	public int getOSDState() {
		return mPreferences.getInt("OSDState", 0);
	}

	public void setOSDState(int value) {
		put("OSDState", value);
	}

	/** 录音 */
	public int getRecordState() {
		return mPreferences.getInt("RecordState", 0);
	}

	public void setRecordState(int value) {
		put("RecordState", value);
	}

	/** G-sensor：0 关，1 高，2 中，3 低 */
	public int getG_sensorState() {
		return mPreferences.getInt("G_sensorState", 0);
	}

	public void setG_sensorState(int value) {
		put("G_sensorState", value);
	}

	public int getCVBSState() {
		return mPreferences.getInt("CVBSState", 0);
	}

	public void setCVBSState(int value) {
		put("CVBSState", value);
	}

	/** 电源频率：5 为 50Hz，6 为 60Hz */
	public int getDevFrequency() {
		return mPreferences.getInt("DevFrequency", 5);
	}

	public void setDevFrequency(int value) {
		put("DevFrequency", value);
	}

	public void setParkingMonitor(int value) {
		put("ParkingMonitor", value);
	}

	public void setVolume(int value) {
		put("Volume", value);
	}

	public void setSDCardSpace(String value) {
		put("SDCardSpace", value);
	}

	public void setSDCardFree(String value) {
		put("SDCardFree", value);
	}

	public void setSDCardWrite(String value) {
		put("SDCardWrite", value);
	}

	public void setSDCardLifeTime(String value) {
		put("SDCardLifeTime", value);
	}

	/** 紧急录像占卡的百分比 */
	public void setSDCardDistribution(String value) {
		put("SDCardDistribution", value);
	}

	public void setSetTime(String value) {
		put("SetTime", value);
	}

	/** 固件版本；“我的”界面从默认 SharedPreferences 的 DV_VERSION 读它 */
	public String getVersion() {
		return mPreferences.getString("Version", "");
	}

	public void setVersion(String value) {
		put("Version", value);
		// Each call writes the same value to DV_VERSION in the default preferences as well as to
		// this file.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("DV_VERSION", value).apply();
	}

	/** 记录仪的 IP，文件列表的地址用它 */
	public String getDevIp() {
		return mPreferences.getString("DevIp", "");
	}

	public void setDevIp(String value) {
		put("DevIp", value);
	}

	/** 最新下载的录像（缩略图的文件名） */
	public void setDownLoadNewVidFile(String value) {
		put("DownLoadNewVidFile", value);
	}
}
