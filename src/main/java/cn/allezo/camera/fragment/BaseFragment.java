/*
 * Gives the app's fragments shared helpers: toast and dialog calls are passed on to the
 * BaseApplication singleton that onCreateView caches, and any toast is cancelled when the fragment
 * stops. It also declares empty hooks for sort order, index or sort changes, network connection
 * and refresh, which subclasses override and which host code such as CarShareFragment calls on its
 * children.
 */
package cn.allezo.camera.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.utils.Logger;

/**
 * fragment的基类,提供公共的方法接口：
 * 1、使用BaseApplication的实例来显示Toast和对话框。
 * 2、定义对文件排序的回调（OnSortOrderChang）；
 * 3、定义对媒体文件索引或排序方式发生改变的回调（onIndexOrSortChang）。
 */
public class BaseFragment extends Fragment {
	/**
	 * Set only in this class's onCreateView, so a subclass that overrides onCreateView without
	 * calling super leaves it null, and the toast helpers then skip their call.
	 */
	private BaseApplication mappApplication;
	private final String TAG = BaseFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mappApplication = BaseApplication.getInstance();
		Logger.e(TAG,"<<<==onCreateView==>>>");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs after super.onStop so that a toast still on screen is cleared when this fragment
		// leaves the foreground.
		cancleToast();
	}

	/**
	 * 显示Toast
	 */
	public void showToast(String msg){
		if(mappApplication!=null)mappApplication.showToast(msg);
	}
	/**
	 * 关闭消息Toast
	 */
	public void cancleToast(){
		if(mappApplication!=null)mappApplication.cancleToast();
	}
	
	/** 简单确认和取消的非阻塞型对话框。
	 * @param context:界面上下文。
	 * @param title:标题。
	 * @param message:正文内容。
	 * @param positive:确定按钮的名字。
	 * @param negative:取消按钮的名字。
	 * @param mesageCallBack:回调。
	 */
	public void ShowMessageDialog(Context context, String title, String message, String positive, String negative, BaseApplication.MessageCallBack mesageCallBack){
		mappApplication.ShowMessageDialog(context, title, message, positive, negative, mesageCallBack);
	}
	/**
	 * 简单的提示框。
	 * @param context:界面上下文。
	 * @param message:正文内容。
	 * @param buttonText:按钮的名字。
	 * @param messageCallBack:回调。
	 */
	public void ShowPromptDialog(Context context, String message, String buttonText, BaseApplication.MessageCallBack messageCallBack){
		mappApplication.ShowPromptDialog(context, message, buttonText, messageCallBack);
	}
	
	
	/**排序方式发生改变的回调*/
	public void OnSortOrderChang(String sortOrder){
		
	}
	/**查看媒体文件的索引方式或者排序方式发生改变的回调*/
	public void onIndexOrSortChang(int newIndex, String newSortOrder){
		
	}
	/**网络是否连接*/
	public void isConnected(){
		
	}

	/**
	 * Does nothing here; a subclass has to override it for a refresh to have any effect.
	 */
	public void refreshData() {

	}
}
