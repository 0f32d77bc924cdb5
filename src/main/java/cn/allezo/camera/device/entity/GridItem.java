/*
 * Mutable holder for one file in the recorder's list, with a getter and setter per field and no
 * checks on the values; LiveBackPlayActivity reads getName from the application's cached list to
 * title its player.
 */
package cn.allezo.camera.device.entity;

/**
 * 记录仪文件列表里的一个文件。
 */
public class GridItem {
	/** 文件名 */
	private String mName;
	/** 分组的日期 */
	private String mDate;
	/** 开始时间 HH:mm:ss */
	private String mTime;
	/** 结束时间 yyyyMMddHHmmss */
	private String mEndTime;
	/** 时长 mm:ss */
	private String mDuration;
	/**
	 * The icon and download addresses are stored exactly as set; nothing here builds or checks
	 * them.
	 */
	private String mIconURL;
	private String mDownVideoURL;
	/** 记录仪上的相对路径 */
	private String mVideoPath;
	private int mSection;
	private boolean mSelect;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		mTime = time;
	}

	public String getEndTime() {
		return mEndTime;
	}

	public void setEndTime(String endTime) {
		mEndTime = endTime;
	}

	public String getDuration() {
		return mDuration;
	}

	public void setDuration(String duration) {
		mDuration = duration;
	}

	public String getIconURL() {
		return mIconURL;
	}

	public void setIconURL(String iconURL) {
		mIconURL = iconURL;
	}

	public String getDownVideoURL() {
		return mDownVideoURL;
	}

	public void setDownVideoURL(String downVideoURL) {
		mDownVideoURL = downVideoURL;
	}

	public String getVideoPath() {
		return mVideoPath;
	}

	public void setVideoPath(String videoPath) {
		mVideoPath = videoPath;
	}

	public int getSection() {
		return mSection;
	}

	public void setSection(int section) {
		mSection = section;
	}

	public boolean getSelect() {
		return mSelect;
	}

	public void setSelect(boolean select) {
		mSelect = select;
	}
}
