/*
 * Holds one shared video or picture record taken from a server reply by field name. It is
 * Serializable, so a whole record can be stored or handed on as one object, and only the thumbnail
 * address and state can be changed after it is built.
 */
package cn.allezo.camera.common;

import java.io.Serializable;

/**
 * 一条分享记录（视频或图片），字段名即服务器回复的JSON键
 */
public class FileRecord implements Serializable {
	/**
	 * Changing this value makes previously serialized records fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String file_id;
	/** 分享者（手机号） */
	private String user_name;
	/** 分享者头像的地址 */
	private String user_image;
	private String date;
	private String description;
	/** 播放（浏览）数 */
	private String play_num;
	/** 点赞数 */
	private int up_count;
	/** 评论数 */
	private int comment_count;
	/** 视频或图片的地址 */
	private String url;
	/** 缩略图的地址 */
	private String thumjbnail;
	/** normal、encoding、in_review、blocked、fail */
	private String state;

	public String getFile_id() {
		return file_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getUser_image() {
		return user_image;
	}

	public String getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public String getPlay_num() {
		return play_num;
	}

	public int getUp_count() {
		return up_count;
	}

	public int getComment_count() {
		return comment_count;
	}

	public String getUrl() {
		return url;
	}

	public String getThumjbnail() {
		return thumjbnail;
	}

	public void setThumjbnail(String thumjbnail) {
		this.thumjbnail = thumjbnail;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
