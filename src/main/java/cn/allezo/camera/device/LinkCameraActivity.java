/*
 * Connects to one camera device in three steps before opening the live screen. A polling thread
 * adds the device and reads its state. On success, mHandler starts a second thread that sets the
 * device clock, and after that an AsyncTask reads a comma-separated status reply, stores its
 * fields through DVConfig and opens LiveCameraActivity. Each step reports to mHandler by message
 * code, so the next step is always started on the UI thread, and message 99 from any step closes
 * the screen.
 */
package cn.allezo.camera.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 正在链接界面 */
public class LinkCameraActivity extends Activity {
    private static final String TAG = "LinkCameraActivity";
    /** 任务线程池 */
    private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    /** 链接状态图标 */
    private ImageView iv_link_camera_wait;
    /** 链接提示语 */
    private TextView tv_link_state;
    /** 系统时间 */
    private String SystemTime = "";
    /**
     * Held so that at most one polling loop is started and onDestroy can stop it; it is set back
     * to null when stopped.
     */
    private DeviceStateThread mDeviceStateThread;
    /**
     * Same role for the clock thread: it guards against a second sync loop and is cleared by
     * stopSynchronousSystemTimeThread.
     */
    private SynchronousSystemTime mSystemTime;
    /** 取消 */
    private ImageView iv_cancel;
    /** 连接设备任务 */
    private LinkCameraTask mCameraTask;
    /** 音视频接口 */
    private AVAPIs mAvapIs;
    /** 全局变量：上下文引用 */
    private BaseApplication mApplication;
    /** 配置文件 */
    private DVConfig mConfig;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_camera);

        mApplication = BaseApplication.getInstance();
        // Read once here; DeviceStateThread fetches it again on each pass while it is still null.
        mAvapIs = mApplication.getAvapIs();
        mConfig = new DVConfig(this);

        iv_link_camera_wait = (ImageView) findViewById(R.id.iv_wait_progress);
        tv_link_state = (TextView) findViewById(R.id.tv_link_state);

        // Only the first step starts here; the clock sync and status read are started later from
        // mHandler.
        startDeviceStateThread();
    }

    @SuppressLint("SimpleDateFormat")
    private String getSystemTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    private void startSynchronousSystemTimeThread() {
        // The flag is set before start() so that the loop in run sees it true on its first check;
        // otherwise run would end at once.
        if (null == mSystemTime) {
            mSystemTime = new SynchronousSystemTime();
            mSystemTime.startSynchronousSystemTimeThread();
            mSystemTime.start();
        }
    }

    private void stopSynchronousSystemTimeThread() {
        // Only clears the flag and drops the reference; a thread already inside a send or sleep
        // finishes that step before it sees the flag.
        if (null != mSystemTime) {
            mSystemTime.stopSynchronousSystemTimeThread();
            mSystemTime = null;
        }
    }

    private void sleepThread(long millis) {
        // An interrupt only cuts the current sleep short: the exception is printed and swallowed,
        // the interrupt status is left cleared, and the caller's loop goes on.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /***************************** 同步系统时间 **************************************/
    private class SynchronousSystemTime extends Thread {
        /**
         * False by default, so run does nothing unless startSynchronousSystemTimeThread is called
         * before start.
         */
        private boolean isRuning;

        @SuppressLint("NewApi")
        private SynchronousSystemTime() {
            // The constructor runs on the thread that creates the object, here the UI thread
            // inside mHandler, which is why it may update the text view.
            tv_link_state.setText(getString(R.string.synchronization_system_time));
        }

        @SuppressWarnings("unused")
        public void startSynchronousSystemTimeThread() {
            isRuning = true;
        }


        public void stopSynchronousSystemTimeThread() {
            isRuning = false;
        }

        public void run() {
            super.run();
            // Counts failed replies, whether null or not "1". The fourth failure posts 99, so at
            // most four requests go out, with about 400 ms of sleep around each failed one.
            int count = 0;
            while (isRuning) {
                if (count < 5) {
                    mAvapIs.avSendIOCtrl(0, mAvapIs.DATE_TIME_SET, getSystemTime(), 0);
                    sleepThread(200);
                    String str = mAvapIs.avRecvIOCtrl(0, mAvapIs.DATE_TIME_SET);
                    if (null != str) {
                        // A reply of "1" means the device accepted the time. If every attempt
                        // fails, message 99 gives up and closes the screen.
                        if (str.equals("1")) {
                            mHandler.sendEmptyMessage(2);// 同步时间成功
                            break;
                        } else {
                            if (++count == 4) {
                                mHandler.sendEmptyMessage(99);// 同步时间失败
                                break;
                            }
                        }
                    } else {
                        if (++count == 4) {
                            mHandler.sendEmptyMessage(99);// 同步时间失败
                            break;
                        }
                    }
                    sleepThread(200);
                } else {
                    break;
                }
            }
        }

    }

    /***************************** 链接设备状态 **************************************/
    class DeviceStateThread extends Thread {
        /**
         * Set false by the constructor and true by startDeviceStateThread; run loops only while it
         * is true.
         */
        boolean isRuning;

        @SuppressLint("NewApi")
        DeviceStateThread() {
            // Starts the wait animation held as the image view's background; that background must
            // be an AnimationDrawable or this cast throws. Like the text update, this runs on the
            // UI thread that builds the object.
            AnimationDrawable animationDrawable = (AnimationDrawable) iv_link_camera_wait.getBackground();// 链接状态
            animationDrawable.start();
            tv_link_state.setText(getString(R.string.are_connected_devices));
            this.isRuning = false;
        }

        public void startDeviceStateThread() {
            isRuning = true;
        }

        public void stopDeviceStateThread() {
            isRuning = false;
        }

        public void run() {
            // Post-increment: the check sees the old value, so 99 is posted on the 16th failed
            // poll (old value 15), after roughly 16 one-second sleeps.
            int count = 0;
            while (isRuning) {
                if (null == mAvapIs)
                    mAvapIs = mApplication.getAvapIs();
                // The device is added again on every pass before its state is read; only a state
                // of 1 counts as connected.
                mAvapIs.Add_Device(BaseApplication.DEVICE_ID);
                int linkSte = mAvapIs.GetDeviceState(BaseApplication.DEVICE_ID);
                // The pause comes after the state is read, so even a first-pass success waits one
                // second before message 1 is sent.
                sleepThread(1000);
                Logger.e(TAG, "linkSte:" + linkSte);
                if (linkSte == 1) {
                    mHandler.sendEmptyMessage(1);// 连接成功
                    break;
                } else {
                    if (count++ == 15) {// 超过重试次数
                        mHandler.sendEmptyMessage(99);// 连接失败
                        break;
                    }
                }
            }
        }
    }

    /** 异步任务 */
    private class LinkCameraTask extends AsyncTask<Void, Void, String> {
        protected void onPreExecute() {
            tv_link_state.setText(getString(R.string.get_device_info));
        }

        @Override
        protected String doInBackground(Void... params) {
            // With no AVAPIs object the task returns "", which onPostExecute treats as a failure.
            // Otherwise it asks for the status up to four times, about 100 ms apart, and accepts
            // the first reply that holds both ':' and '-'. After the fourth miss it returns that
            // last reply, which may be null. Cancellation stops the loop before the next request.
            if (mAvapIs != null) {
                String str = "";
                int count = 0;
                while (true) {
                    if (count < 5 && !isCancelled()) {
                        mAvapIs.avSendIOCtrl(0, mAvapIs.DEVICE_STATUS_GET, " ", 0);
                        sleepThread(100);
                        str = mAvapIs.avRecvIOCtrl(0, mAvapIs.DEVICE_STATUS_GET);
                        Logger.e(TAG, "device info :" + str);
                        if (str != null && str.contains(":") && str.contains("-")) {
                            break;
                        } else {
                            if (++count == 4)
                                break;
                        }
                    } else
                        break;
                }
                return str;
            }
            return "";
        }

        protected void onPostExecute(String result) {
            // Returns without any toast or navigation once onDestroy has cancelled the task.
            if (isCancelled())
                return;

            // Uses the same acceptance test as doInBackground, so a null or empty result shows the
            // failure toast and closes the screen.
            if (result != null && result.contains(":") && result.contains("-")) {
                Toast.makeText(LinkCameraActivity.this, getString(R.string.connection_is_successful), Toast.LENGTH_SHORT).show();
                try {
                    // The reply must split on ',' into at least 19 fields, indexes 0 to 18. A
                    // shorter reply throws here before the field-15 check, and the catch below
                    // shows the same toast and closes the screen without storing anything.
                    String[] resultAry = result.split(",");
                    String videoResolution = resultAry[0];// 录像分辨率
                    String extraFlag = resultAry[1];// 多余标志为0
                    String videoTime = resultAry[2];// 视频录制时长
                    String osdState = resultAry[3];// OSD状态
                    String recordState = resultAry[4];// 录像状态
                    String gSensorState = resultAry[5];// g-sensor状态
                    String volume = resultAry[6];// 音量大小
                    String sdCardSpace = resultAry[7];// SD卡空间
                    String setTime = resultAry[8];// 设置时间
                    String version = resultAry[9];// 版本号
                    String devIp = resultAry[10];// 设备IP
                    String devFrequency = resultAry[11];// 设备频率
                    String sdCardDistribution = resultAry[12];
                    String cvbsState = resultAry[13];// CVBS状态
                    String parkingMonitor = resultAry[14];// 停车监控
                    String sdCardFree = resultAry[16];// SD卡剩余
                    String sdCardWrite = resultAry[17];
                    String sdCardLifeTime = resultAry[18];// SD卡使用寿命

                    // Field 15 is read apart from the settings. If it is not exactly this literal,
                    // a toast is shown, the screen closes and the live screen is not opened.
                    String flag = resultAry[15];// 防伪字符
                    if (!flag.equals("HZ2!%6")) {
                        Toast.makeText(LinkCameraActivity.this, getString(R.string.flag_haizhen), Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    // SetCamParameters writes DVConfig field by field. A non-numeric volume or
                    // frequency makes Integer.parseInt throw after the earlier settings are
                    // already stored, and the catch then closes the screen without opening the
                    // live one.
                    SetCamParameters(videoResolution, extraFlag, videoTime, osdState, recordState, gSensorState, volume, sdCardSpace, setTime, version, devIp, devFrequency, sdCardDistribution, cvbsState, parkingMonitor, sdCardFree, sdCardWrite, sdCardLifeTime);
                    // Only a space value of exactly "0" sets the shared static flag false; any
                    // other text, including an empty field, sets it true.
                    if (!sdCardSpace.equals("0")) {
                        BaseApplication.CAMERA_CDCARD_STATE = true;
                    } else {
                        BaseApplication.CAMERA_CDCARD_STATE = false;
                    }
                    Intent intent = new Intent(LinkCameraActivity.this, LiveCameraActivity.class);
                    startActivity(intent);
                    // Finishing after startActivity removes this screen from the back stack once
                    // the live screen opens.
                    finish();
                } catch (Exception e) {
                    Toast.makeText(LinkCameraActivity.this, getString(R.string.flag_haizhen), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Toast.makeText(LinkCameraActivity.this, getString(R.string.connection_is_failure), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * 设置配置文件
     *
     * @param videoResolution
     *            录像分辨率
     * @param extraFlag
     *            多余的标志位
     * @param videoTime
     *            视频录制时长
     * @param osdState
     *            osd开关
     * @param recordState
     *            录像开关
     * @param gSensorState
     *            g-sensor开关
     * @param volume
     *            音量大小
     * @param sdCardSpace
     *            sd卡空间
     */
    private void SetCamParameters(String videoResolution, String extraFlag, String videoTime, String osdState, String recordState, String gSensorState, String volume, String sdCardSpace, String setTime, String version, String devIp, String devFrequency, String sdCardDistribution, String cvbsState, String parkingMonitor, String sdCardFree, String sdCardWrite, String sdCardLifeTime) {
        // Maps the reply's text codes onto DVConfig. Resolution "0"–"2" is stored as is and any
        // other value as 99. Video time "1", "3" and "5" minutes become indexes 0, 1 and 2 (for
        // example "3" stores 1), and any other value leaves the stored time untouched. OSD,
        // record, CVBS and parking store 0 only for "0" and 1 for anything else. The g-sensor
        // takes "0"–"3" and ignores other values.
        if (videoResolution.equals("0")) {// 录像分辨率
            mConfig.setVideoResolution(0);
        } else if (videoResolution.equals("1")) {
            mConfig.setVideoResolution(1);
        } else if (videoResolution.equals("2")) {
            mConfig.setVideoResolution(2);
        } else {
            mConfig.setVideoResolution(99);
        }

        if (extraFlag.equals("0")) { // 多余的标志位

        }

        if (videoTime.equals("1")) {// 视频录制时长 1 3 5：1分钟 3分钟 5分钟
            mConfig.setVideoTime(0);
        } else if (videoTime.equals("3")) {
            mConfig.setVideoTime(1);
        } else if (videoTime.equals("5")) {
            mConfig.setVideoTime(2);
        }

        if (osdState.equals("0")) { // osd状态
            mConfig.setOSDState(0);
        } else {
            mConfig.setOSDState(1);
        }

        if (recordState.equals("0")) {// 录像状态
            mConfig.setRecordState(0);
        } else {
            mConfig.setRecordState(1);
        }

        if (gSensorState.equals("0")) {// g-sensor
            mConfig.setG_sensorState(0);
        } else if (gSensorState.equals("1")) {
            mConfig.setG_sensorState(1);
        } else if (gSensorState.equals("2")) {
            mConfig.setG_sensorState(2);
        } else if (gSensorState.equals("3")) {
            mConfig.setG_sensorState(3);
        }

        if (cvbsState.equals("0")) {// cvbs
            mConfig.setCVBSState(0);
        } else {
            mConfig.setCVBSState(1);
        }

        if (parkingMonitor.equals("0")) {// 停车监控
            mConfig.setParkingMonitor(0);
        } else {
            mConfig.setParkingMonitor(1);
        }

        // Volume and frequency are parsed as decimal integers; the SD, time, version and IP fields
        // are stored as raw text.
        mConfig.setVolume(Integer.parseInt(volume)); // 音量设置
        mConfig.setSDCardSpace(sdCardSpace); // SD卡空间
        mConfig.setSDCardFree(sdCardFree);
        mConfig.setSDCardWrite(sdCardWrite);
        mConfig.setSDCardLifeTime(sdCardLifeTime);
        mConfig.setSDCardDistribution(sdCardDistribution);
        mConfig.setSetTime(setTime); // 设置时间
        mConfig.setVersion(version); // 固件版本
        mConfig.setDevIp(devIp); // ip地址
        mConfig.setDevFrequency(Integer.parseInt(devFrequency)); // 设备频率
    }

    /** 处理UI 线程 */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // Bound to the main looper because the field is initialized while the activity is built on
        // the UI thread. Overriding dispatchMessage means posted Runnables would not run; only the
        // message codes below are acted on.
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // Starts a new polling loop only if none is held.
                case 0:
                    startDeviceStateThread();
                    break;
                case 1:
                    startSynchronousSystemTimeThread();
                    break;
                case 2:// 第二步：同步系统时间成功
                    // A new task is built each time because an AsyncTask instance can run only
                    // once; it is kept so that onDestroy can cancel it.
                    mCameraTask = new LinkCameraTask();
                    mCameraTask.executeOnExecutor(FULL_TASK_EXECUTOR);
                    break;
                case 99:
                    // Finishing leads to onDestroy, which stops any loop still running.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    private void startDeviceStateThread() {
        if (null == mDeviceStateThread) {
            mDeviceStateThread = new DeviceStateThread();
            // Must come before start(); the constructor leaves the flag false, so run would exit
            // at once.
            mDeviceStateThread.startDeviceStateThread();
            mDeviceStateThread.start();
        }
    }

    private void stopDeviceStateThread() {
        if (null != mDeviceStateThread) {
            mDeviceStateThread.stopDeviceStateThread();
            mDeviceStateThread = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping both loops and the task keeps them from posting to mHandler or opening the
        // live screen after the screen is gone.
        stopDeviceStateThread();
        stopSynchronousSystemTimeThread();
        // cancel(false) does not interrupt doInBackground; its loop stops before the next request
        // once isCancelled turns true.
        if (mCameraTask != null)
            mCameraTask.cancel(false);
    }

}
