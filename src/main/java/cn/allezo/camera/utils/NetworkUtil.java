package cn.allezo.camera.utils;

/**
 * 网络连接的标志：0 未知（启动时），1 断开，2 已连接。由NetworkCheckService更新。
 */
public class NetworkUtil {
	/**
	 * volatile so that a value written by the service is seen by threads that read it afterwards.
	 */
	private static volatile int connFlag = 0;

	public static int getConnFlag() {
		return connFlag;
	}

	public static void setConnFlag(int flag) {
		connFlag = flag;
	}
}
