/*
 * Holds the text fields for one picture in a cloud album: the album it belongs to, its name, its
 * download address, its uploader and its thumbnail. The constructor sets all five fields and each
 * setter replaces one. Nothing is checked, so null or empty strings are stored as given.
 */
package cn.allezo.camera.tencentyun.player.up;

/***
 * 云相册数据结构，用于表示一张图片
 *
 */
public class PhotoInfo {

    private static final String TAG = "PhotoInfo";
    private String photo_pid;// 图片属于那个相册
    private String photo_name;// 图片名字
    private String photo_uri;// 图片下载
    private String photo_username; // 图片上传者
    private String photo_thumbnail; // 图片缩略图

    /**
     * Arguments are taken in the same order the fields are declared, so swapping two strings at a
     * call site compiles but files the values under the wrong fields.
     */
    public PhotoInfo(String photo_pid, String photo_name, String photo_uri, String photo_username, String photo_thumbnail) {
        super();
        this.photo_pid = photo_pid;
        this.photo_name = photo_name;
        this.photo_uri = photo_uri;
        this.photo_username = photo_username;
        this.photo_thumbnail = photo_thumbnail;
    }

    public String getPhoto_pid() {
        return photo_pid;
    }

    public void setPhoto_pid(String photo_pid) {
        this.photo_pid = photo_pid;
    }

    public String getPhoto_name() {
        return photo_name;
    }

    public void setPhoto_name(String photo_name) {
        this.photo_name = photo_name;
    }

    public String getPhoto_uri() {
        return photo_uri;
    }

    public void setPhoto_uri(String photo_uri) {
        this.photo_uri = photo_uri;
    }

    public String getPhoto_username() {
        return photo_username;
    }

    public void setPhoto_username(String photo_username) {
        this.photo_username = photo_username;
    }

    public String getPhoto_thumbnail() {
        return photo_thumbnail;
    }

    public void setPhoto_thumbnail(String photo_thumbnail) {
        this.photo_thumbnail = photo_thumbnail;
    }

    @Override
    public String toString() {
        // The thumbnail field is left out of this text, so two objects that differ only in
        // thumbnail print the same.
        return "PhotoInfo [  photo_pid=" + photo_pid + ", photo_name=" + photo_name + ", photo_uri=" + photo_uri
                + ", photo_username=" + photo_username
                + "]";
    }


}
