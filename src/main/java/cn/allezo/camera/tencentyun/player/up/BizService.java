/*
 * Holds placeholder cloud account constants and a lazily created singleton that remembers the last
 * signature passed to updateSign.
 */
package cn.allezo.camera.tencentyun.player.up;

/**
 * 图片云的账号和当前签名
 */
public class BizService {

    // 图片云账号，发布前填入
    public static final String APPID = "YOUR_APPID";
    public static final String SECRETID = "YOUR_SECRETID";
    public static final String SECRETKEY = "YOUR_SECRETKEY";
    public static final String USERID = "YOUR_USERID";

    private static BizService mInstance;
    private String mSign;

    public static synchronized BizService getInstance() {
        if (mInstance == null) {
            mInstance = new BizService();
        }
        return mInstance;
    }

    public void updateSign(String appid, String userid, String secretId, String bucket, String sign) {
        // Only sign is stored; the other arguments are not kept. getSign returns null until this
        // runs.
        mSign = sign;
    }

    public String getSign() {
        return mSign;
    }
}
