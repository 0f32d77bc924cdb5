/*
 * Plain holder for one album entry that is also its own Comparator, so any instance can be passed
 * to a sort to order entries newest first. The date, time and sort-key strings are set from
 * outside; nothing here derives them.
 */
package cn.allezo.camera.album.entity;

import java.util.Comparator;

/**
 * 相册里的一个文件（视频或图片）。日期和时间从文件名得来。
 * 也是排序用的比较器：按 dateSequence（"yyyy年MM月dd日-HH:mm:ss"）从新到旧。
 */
public class FileEntity implements Comparator<FileEntity> {

	private String mName;
	private String mFilepath;
	/** 时间 HH:mm:ss */
	private String mFileTime;
	/** 日期 yyyy年MM月dd日，同一天的文件在同一分组 */
	private String mDate;
	/** 日期-时间，用于排序 */
	private String mDateSequence;
	/** 分组号 */
	private int mSection;
	private boolean mSelect;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getFilepath() {
		return mFilepath;
	}

	public void setFilepath(String filepath) {
		mFilepath = filepath;
	}

	public String getFileTime() {
		return mFileTime;
	}

	public void setFileTime(String fileTime) {
		mFileTime = fileTime;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public String getDateSequence() {
		return mDateSequence;
	}

	public void setDateSequence(String dateSequence) {
		mDateSequence = dateSequence;
	}

	public int getSection() {
		return mSection;
	}

	public void setSection(int section) {
		mSection = section;
	}

	public boolean isSelect() {
		return mSelect;
	}

	public void setSelect(boolean select) {
		mSelect = select;
	}

	/** 新的在前 */
	@Override
	public int compare(FileEntity lhs, FileEntity rhs) {
		// Compares dateSequence strings in reverse. Zero-padded fields make text order match time
		// order, so "…-10:00:00" sorts before "…-09:00:00". Throws NullPointerException if either
		// dateSequence is unset.
		return rhs.getDateSequence().compareTo(lhs.getDateSequence());
	}
}
