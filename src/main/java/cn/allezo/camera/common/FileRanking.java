/*
 * Holds one leaderboard entry read from a server reply by field name, so renaming a field, even
 * the spelling rangking, breaks that mapping; only the rank can be changed afterwards.
 */
package cn.allezo.camera.common;

/**
 * 排行榜的一项，字段名即服务器回复的JSON键
 */
public class FileRanking {
	/** 用户（手机号） */
	private String user_name;
	/** 头像的地址 */
	private String image;
	/** 名次，从1开始 */
	private int rangking;

	public String getUser_name() {
		return user_name;
	}

	public String getImage() {
		return image;
	}

	public int getRangking() {
		return rangking;
	}

	public void setRangking(int rangking) {
		this.rangking = rangking;
	}
}
