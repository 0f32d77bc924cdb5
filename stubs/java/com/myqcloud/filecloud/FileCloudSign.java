/*
 * 替身（stand-in）：图片云SDK的签名（com.myqcloud.filecloud）在这里拿不到。签名是用密钥对其余各值做的
 * HMAC-SHA1，后接这些值，再做Base64。
 */
package com.myqcloud.filecloud;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FileCloudSign {

	/** 把签名写入 sign，成功返回 0 */
	public static int appSign(String appid, String secretId, String secretKey, long expired, String userid, StringBuffer sign) {
		String plain = "a=" + appid + "&k=" + secretId + "&e=" + expired + "&t=" + System.currentTimeMillis() / 1000
				+ "&r=" + new SecureRandom().nextInt(Integer.MAX_VALUE) + "&u=" + userid;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] hash = mac.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] text = plain.getBytes(StandardCharsets.UTF_8);
			byte[] all = new byte[hash.length + text.length];
			System.arraycopy(hash, 0, all, 0, hash.length);
			System.arraycopy(text, 0, all, hash.length, text.length);
			sign.append(Base64.encodeToString(all, Base64.NO_WRAP));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
}
