package cn.allezo.camera.device.tool;

/**
 * 记录仪命令通道的客户端。
 */
public class AVAPIs {

	public static AVAPIs IOCTL_Initialize() {
		return new AVAPIs();
	}
}
