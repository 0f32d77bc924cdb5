/*
 * Holds one comment on a shared file, filled from a server reply by field name; the file id,
 * commenter id, name and text can also be set locally, while the avatar address and date only come
 * from the reply.
 */
package cn.allezo.camera.common;

/**
 * 一条评论，字段名即服务器回复的JSON键
 */
public class FileReview {
	private String file_id;
	/** 评论者的手机号 */
	private String user_id;
	private String user_name;
	private String user_image;
	private String content;
	private String date;

	public String getFile_id() {
		return file_id;
	}

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_image() {
		return user_image;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}
}
