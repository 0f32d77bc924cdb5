package cn.allezo.camera.device.entity;

/**
 * 记录仪文件列表里的一个文件。
 */
public class GridItem {
	/** 文件名 */
	private String name;
	/** 分组的日期 */
	private String date;
	/** 开始时间 HH:mm:ss */
	private String time;
	/** 结束时间 yyyyMMddHHmmss */
	private String endTime;
	/** 时长 mm:ss */
	private String duration;
	private String iconURL;
	private String downVideoURL;
	/** 记录仪上的相对路径 */
	private String videoPath;
	private int section;
	private boolean select;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getDownVideoURL() {
		return downVideoURL;
	}

	public void setDownVideoURL(String downVideoURL) {
		this.downVideoURL = downVideoURL;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	public boolean getSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
