/*
 * Switches an activity between portrait and landscape from accelerometer readings. init returns
 * one shared instance bound to the application context. start attaches an activity and registers
 * the listener; stop unregisters it and drops the activity. Orientation is requested only when the
 * sensed posture differs from the last one acted on.
 */
package cn.allezo.camera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 按重力感应切换横竖屏：手机转到横着或竖着时，让界面跟着转。
 * 只在感应到的方向改变时切换，点按钮切到全屏后不会被立刻转回去。
 */
public class ScreenSwitchUtils {
	private static ScreenSwitchUtils mInstance;
	private final Context mContext;
	private final SensorManager mSensorManager;
	private Activity mActivity;
	/** 上次感应到的是不是竖着 */
	private boolean mPortrait = true;

	private ScreenSwitchUtils(Context context) {
		mContext = context;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public static ScreenSwitchUtils init(Context context) {
		// A new instance is made only when the application context differs, and a new instance
		// starts its sensed posture over at portrait.
		if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
			mInstance = new ScreenSwitchUtils(context.getApplicationContext());
		}
		return mInstance;
	}

	public void start(Activity activity) {
		mActivity = activity;
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			mSensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void stop() {
		mSensorManager.unregisterListener(mListener);
		mActivity = null;
	}

	private final SensorEventListener mListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Absolute readings on the device's x and y axes, so tilting left or right counts the
			// same.
			float x = Math.abs(event.values[0]), y = Math.abs(event.values[1]);
			boolean portrait;
			// The thresholds leave a dead zone: only a clear upright reading (y > 7, x < 3) or a
			// clear sideways one (x > 7, y < 3) counts. For example, x 2, y 9.5 is portrait; x 5,
			// y 5 changes nothing.
			if (y > 7 && x < 3) {
				portrait = true;
			} else if (x > 7 && y < 3) {
				portrait = false;
			} else {
				return;
			}
			// Acts only when the sensed posture changes, so a manual switch to landscape stays
			// until the phone is actually turned. mPortrait changes only while an activity is
			// attached.
			if (portrait != mPortrait && mActivity != null) {
				mPortrait = portrait;
				mActivity.setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
