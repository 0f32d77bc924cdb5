/*
 * Read-only holder of the newest app version with no setters, so every value comes from the server
 * reply, and the size is kept as text that callers must parse.
 */
package cn.allezo.camera.common;

import java.io.Serializable;

/**
 * 服务器上最新的app版本（由Gson从服务器的回复生成，交给UpdateActivity）
 */
public class VersionInfo implements Serializable {
	/**
	 * Changing this value stops older serialized instances from being read back.
	 */
	private static final long serialVersionUID = 1L;
	/** 版本号，例如 1.1 */
	private String version;
	/** 安装文件的下载地址 */
	private String version_url;
	/** 安装文件的字节数 */
	private String version_size;
	/** 更新说明，各行以 "/r/n" 分隔 */
	private String description;

	public String getVersion() {
		return version;
	}

	public String getVersion_url() {
		return version_url;
	}

	public String getVersion_size() {
		return version_size;
	}

	public String getDescription() {
		return description;
	}
}
