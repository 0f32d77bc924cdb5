/*
 * Builds an application signature on a background thread and delivers it on the UI thread.
 * doInBackground computes an expiry one 30-day period ahead and asks FileCloudSign to write the
 * signature into a buffer. onPostExecute then stores the signature in the BizService singleton
 * when no file id was given, and passes it to the listener. An empty result reaches neither.
 */
package cn.allezo.camera.tencentyun.player.up;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.myqcloud.filecloud.FileCloudSign;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UpdateSignTask extends AsyncTask<Void, Integer, String> {

    private final static String TAG = UpdateSignTask.class.getSimpleName();

    private Context mContext;
    private String mSecretId;
    private String mBucket;
    private String mAppid;
    private String mUserid;
    private String mFileId;
    private OnGetSignListener mListener;

    private ProgressDialog mDialog;

    public UpdateSignTask(Context context, String appid, String userid, String secret_id, String bucket, String fileId,
                          OnGetSignListener listener) {
        mContext = context;
        mAppid = appid;
        mUserid = userid;
        mSecretId = secret_id;
        mFileId = fileId;
        mBucket = bucket;
        mListener = listener;
    }

    /**
     * Returns the input unchanged when it is null or empty, or when UTF-8 encoding throws.
     * Otherwise it applies form encoding, which turns a space into '+'.
     */
    private String encodeUrl(String org) {
        if (TextUtils.isEmpty(org)) {
            return org;
        }
        try {
            return URLEncoder.encode(org, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return org;
    }


    @Override
    protected String doInBackground(Void... params) {

        // 30 × 24 × 60 × 60 = 2,592,000 seconds. This fits in int arithmetic before it is widened
        // to long.
        long oneMonth = 30 * 24 * 60 * 60;
        // The expiry is in Unix seconds: the current milliseconds divided by 1000, plus the
        // 2,592,000 above.
        long expired = System.currentTimeMillis() / 1000 + oneMonth;
        StringBuffer buffer = new StringBuffer("");


        // The signature is built from the BizService constants, not from the appid, userid and
        // secret id passed to the constructor. The result arrives through the buffer rather than
        // as a return value.
        FileCloudSign.appSign(BizService.APPID, BizService.SECRETID, BizService.SECRETKEY, expired, BizService.USERID, buffer);
        // 签名本身不写入日志，只记录长度
        Log.e("签名", "签名签名签名:" + buffer.length());

        return buffer.toString();
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String message) {

        Log.e(TAG, "  更新签名  update sign response:" + (message == null ? 0 : message.length()));
        // A null or empty signature skips both the store and the callback, so the listener is
        // never told that signing failed.
        if (!TextUtils.isEmpty(message)) {
            // The signature is saved as the shared one only when no file id was supplied. Either
            // way the listener below still receives it.
            if (TextUtils.isEmpty(mFileId)) {
                BizService.getInstance().updateSign(mAppid, mUserid, mSecretId, mBucket, message);
            }
            if (mListener != null) {
                mListener.onSign(message);
            }
        }
    }

    public interface OnGetSignListener {
        void onSign(String sign);
    }

}
