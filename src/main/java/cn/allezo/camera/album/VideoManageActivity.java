/*
 * Shows the loop and emergency video recordings in two tabs, each a sticky-header grid filled from
 * a directory that BaseApplication names. The user can play one video, or select several and
 * delete them. Loading scans the directory, parses a timestamp out of each file name, sorts the
 * entries and numbers them by date, so items with the same date share a section. A tap either
 * starts playback by handing the whole list to the application, or, in edit mode, toggles a
 * selection flag on the FileEntity. Deletion runs on a DeleteThread that removes the files and
 * posts progress and completion to mHandler, which then removes the deleted entries from the list
 * and leaves edit mode.
 */
package cn.allezo.camera.album;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.album.adapter.FileManageAdapter;
import cn.allezo.camera.album.entity.FileEntity;
import cn.allezo.camera.album.view.StickyGridHeadersGridView;
import cn.allezo.camera.device.util.ScreenUtil;
import cn.allezo.camera.utils.DialogStyle;
import cn.allezo.camera.utils.SystemStatusManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/*
 * 描述：视频预览
 *
 */
public class VideoManageActivity extends TabActivity
{
	private static final String TAG = "VideoManageActivity";
	private ImageView mBack;
	private ProgressBar mProgressBar;
	private TextView mTitle, mSelect, tv_delete, tv_check_all, tv_progress_num;
	private RelativeLayout rl_bottom_menu;
	// 分组号
	private static int section = 1;
	/**
	 * Next section number for the emergency list. Like section, it is static, so every instance
	 * shares it and counting continues where the last scan stopped, while locksectionMap belongs
	 * to one instance.
	 */
	private static int locksection = 1;
	private int ScreenWidth;
	private int ScreenHigh;
	private BaseApplication mApplication;
	private StickyGridHeadersGridView mVideGridView, mLockVideGridView;// 循环视频和紧急视频
	private List<FileEntity> mVideoList = new ArrayList<FileEntity>();// 循环视频
	private List<FileEntity> mLockVideoList = new ArrayList<FileEntity>();// 紧急视频
	/**
	 * Maps a formatted date such as 1234年56月78日 to the section number given to the first entry
	 * with that date in mVideoList; locksectionMap does the same for mLockVideoList.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	private Map<String, Integer> locksectionMap = new HashMap<String, Integer>();
	private FileManageAdapter mAdapter;// 循环视频
	private FileManageAdapter mLockAdapter;// 紧急视频
	/**
	 * One flag for both tabs: true while the current tab's grid is in selection mode. Switching
	 * tabs, finishing a delete or tapping mSelect again resets it.
	 */
	private boolean EditorMode;
	private LinearLayout ll_cancel;
	/**
	 * Volatile because the UI thread sets it and DeleteThread reads it in its loop condition; the
	 * DeleteThread constructor resets it.
	 */
	private volatile boolean mDeleteCanceled;// 删除进度框里点了取消

	private TabHost tabHost;
	/**
	 * Progress dialog for the current delete, rebuilt by initProgressDialog each time a
	 * DeleteThread is constructed.
	 */
	private DialogStyle mDialogStyle = null;

	/**
	 * Builds the two tabs, wires the views and loads only the loop videos; the emergency list is
	 * loaded on the first switch to tab 1, while mLockAdapter is still null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTranslucentStatus(this);
		setContentView(R.layout.video_album);
		mApplication = BaseApplication.getInstance();
		ScreenWidth = ScreenUtil.ScreenWidth(this);
		ScreenHigh = ScreenUtil.ScreenHeight(this);

		tabHost = getTabHost();

		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				// 设置第一个标签页
				.setIndicator(getResources().getString(R.string.camera_loop_video))
				.setContent(R.id.play_local_video_listview));

		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				// 设置第二个标签页
				.setIndicator(getResources().getString(R.string.camera_emergency_video))
				.setContent(R.id.play_local_gsensor_video_listview));

		// Selecting tab 0 before updateTabStyle runs makes that first styling pass colour the loop
		// tab as the current one.
		tabHost.setCurrentTab(0);
		// Must run before setTitle and the loaders, since they use mTitle and the grid views that
		// initView looks up.
		initView();
		updateTabStyle(tabHost);
		setTitle(getString(R.string.loop_video));
		// 选项卡切换监听
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{

			@Override
			public void onTabChanged(String arg0)
			{
				// Restyles on every change so the green title follows the current tab.
				updateTabStyle(tabHost);
				switch (tabHost.getCurrentTab())
				{
				case 0:
					setTitle(getString(R.string.loop_video));
					// Leaving edit mode hides the bottom menu, and ShowDeleteWidget(false) clears
					// the selections in both lists, so no selection carries over to the other tab.
					if (EditorMode) {
						ShowDeleteWidget(false, 0);
						ShowDeleteWidget(false, 1);
						EditorMode = false;
					}
					break;
				case 1:
					setTitle(getString(R.string.emergency_video));
					if (EditorMode) {
						ShowDeleteWidget(false, 0);
						ShowDeleteWidget(false, 1);
						EditorMode = false;
					}
					// Lazy load: the emergency directory is scanned only once, the first time tab
					// 1 is shown.
					if (mLockAdapter == null)
					{
						getLockVideoThumbnail();// 加载紧急视频
					}
					break;
				default:
					break;
				}
			}
		});
		getVideoThumbnail();// 加载循环视频
	}

	/**
	 * 描述：更改Tab的样式.
	 *
	 * @param tabHost
	 *            the new tab style
	 */
	private void updateTabStyle(TabHost tabHost)
	{
		final TabWidget tabWidget = tabHost.getTabWidget();
		// For each tab: white background, 15sp title, no strip, centred title, and green text for
		// the current tab or gray for the rest.
		for (int i = 0; i < tabWidget.getChildCount(); i++)
		{
			RelativeLayout rLayout = (RelativeLayout) tabHost.getTabWidget().getChildAt(i);
			rLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
			TextView tv = (TextView) tabWidget.getChildAt(i)
					.findViewById(android.R.id.title);
			tv.setTextSize(15);
			tabWidget.setStripEnabled(false);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
			// An addRule value of 0 removes the ALIGN_PARENT_BOTTOM rule, and RelativeLayout.TRUE
			// centres the title inside its tab.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			if (tabHost.getCurrentTab() == i)
			{
				tv.setTextColor(getResources().getColor(R.color.sm_text_green));
			}
			else
			{
				tv.setTextColor(getResources().getColor(R.color.sm_text_gray));
			}
		}
	}

	public void setTranslucentStatus(Activity activity)
	{
		// FLAG_TRANSLUCENT_STATUS exists only from KITKAT (API 19). On older versions the window
		// is left unchanged, but the tint manager below is set up in both cases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			Window win = activity.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemStatusManager tintManager = new SystemStatusManager(activity);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);

	}

	/**
	 * Looks up the header, grid and bottom-menu views and attaches a listener to each clickable
	 * one; it must run before anything reads mTitle, mSelect or the grids.
	 */
	private void initView()
	{
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new BackOnClick());
		mTitle = (TextView) findViewById(R.id.titile);
		mSelect = (TextView) findViewById(R.id.tv_select);
		mSelect.setText(getString(R.string.mine_select));
		mSelect.setOnClickListener(new SelectOnClick());
		mVideGridView = (StickyGridHeadersGridView) findViewById(R.id.play_local_video_listview);
		mVideGridView.setOnItemClickListener(new VideoGridOnItemOnClick());
		mLockVideGridView = (StickyGridHeadersGridView) findViewById(R.id.play_local_gsensor_video_listview);
		mLockVideGridView.setOnItemClickListener(new LockVideoGridOnItemOnClick());

		tv_delete = (TextView) findViewById(R.id.tv_delete);
		tv_check_all = (TextView) findViewById(R.id.tv_check_all);
		rl_bottom_menu = (RelativeLayout) findViewById(R.id.rl_bottom_menu);
		tv_delete.setOnClickListener(new deleteOnClick());
		tv_check_all.setOnClickListener(new CheckAllOnClick());
		
	}

	private void setTitle(String str)
	{
		mTitle.setText(str);
	}

	/**
	 * 描述：是否选择了
	 *
	 * @param items
	 *            the items
	 * @return true, if is select item
	 */
	private boolean isSelectItem(List<FileEntity> items)
	{
		boolean bret = false;
		if (items != null || items.size() != 0)
		{
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).isSelect())
				{
					bret = true;
				}
			}
		}

		return bret;
	}

	/**
	 * 描述：循环视频的缩略图.
	 */
	private void getVideoThumbnail()
	{

		// The directory path comes from BaseApplication; each file in it that passes the name
		// check below becomes one FileEntity in mVideoList.
		File dir = new File(mApplication.getVidDir());
		File[] files = dir.listFiles();
		for (File file : files)
		{
			FileEntity fileBean = new FileEntity();
			String strHour;
			String strDate;
			String strSecond;
			String strMinute;

			String filepath = file.getPath();
			String filename = file.getName();
			// The name must hold at least 14 characters between its first and last underscore.
			// Characters 0-3, 4-5 and 6-7 become the 年/月/日 date, and 8-9, 10-11 and 12-13 become
			// the three time parts joined with ":". A file with a shorter segment, or a name without
			// two underscores, is skipped.
			if (filename.lastIndexOf("_") - filename.indexOf("_") <= 14)
				continue;
			// Example: for the segment 12345678901234 between the underscores, strDate is
			// 1234年56月78日 and the time parts are 90, 12 and 34. That gives fileTime 90:12:34 and
			// dateSequence 1234年56月78日-90:12:34. Characters past index 13 of the segment are
			// ignored.
			strDate = filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_")).substring(0, 4)
					+ "年"
					+ filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_")).substring(4, 6)
					+ "月"
					+ filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_")).substring(6, 8)
					+ "日";

			strHour = filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_"))
					.substring(8, 10);
			strMinute = filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_"))
					.substring(10, 12);
			strSecond = filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_"))
					.substring(12, 14);

			fileBean.setFileTime(strHour + ":" + strMinute + ":" + strSecond);
			fileBean.setDate(strDate);
			fileBean.setDateSequence(strDate + "-" + strHour + ":" + strMinute + ":"
					+ strSecond);
			fileBean.setName(filename);
			fileBean.setFilepath(filepath);
			mVideoList.add(fileBean);
		}
		// 排序
		Collections.sort(mVideoList, new FileEntity());

		// Sections are numbered after sorting, so dates are numbered in the order they first
		// appear in the list as ordered by the FileEntity comparator. Example: sorted dates A, A,
		// B, A get sections 1, 1, 2, 1 when section starts at 1.
		ListIterator<FileEntity> iterator = mVideoList.listIterator();
		while (iterator.hasNext())
		{
			FileEntity temp = iterator.next();
			String date = temp.getDate();
			if (!sectionMap.containsKey(date))
			{
				temp.setSection(section);
				sectionMap.put(date, section);
				section++;
			}
			else
			{
				temp.setSection(sectionMap.get(date));
			}
		}
		// The adapter is built over mVideoList and the screen size. ShowDeleteWidget and
		// CheckAllOnClick later call notifyDataSetChanged on it after changing selection flags.
		mAdapter = new FileManageAdapter(this, mVideoList, ScreenWidth, ScreenHigh, mVideGridView);
		mVideGridView.setAdapter(mAdapter);
	}

	/**
	 * 描述：紧急视频的缩略图.
	 */
	private void getLockVideoThumbnail()
	{

		// Same scan, parse, sort and section numbering as getVideoThumbnail, but over the
		// emergency directory, using mLockVideoList, locksectionMap and locksection.
		File dir = new File(mApplication.getLockDir());
		File[] files = dir.listFiles();
		for (File file : files)
		{
			FileEntity fileBean = new FileEntity();
			String strHour;
			String strDate;
			String strSecond;
			String strMinute;

			String filepath = file.getPath();
			String filename = file.getName();
			// The same name layout as the loop videos applies here: at least 14 characters between
			// the first and last underscore; other files are skipped.
			if (filename.lastIndexOf("_") - filename.indexOf("_") <= 14)
				continue;
			strDate = filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_")).substring(0, 4)
					+ "年"
					+ filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_")).substring(4, 6)
					+ "月"
					+ filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_")).substring(6, 8)
					+ "日";

			strHour = filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_"))
					.substring(8, 10);
			strMinute = filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_"))
					.substring(10, 12);
			strSecond = filename.substring(filename.indexOf("_") + 1, filename.lastIndexOf("_"))
					.substring(12, 14);

			fileBean.setFileTime(strHour + ":" + strMinute + ":" + strSecond);
			fileBean.setDate(strDate);
			fileBean.setDateSequence(strDate + "-" + strHour + ":" + strMinute + ":"
					+ strSecond);
			fileBean.setName(filename);
			fileBean.setFilepath(filepath);
			mLockVideoList.add(fileBean);
		}
		// 排序
		Collections.sort(mLockVideoList, new FileEntity());

		ListIterator<FileEntity> iterator = mLockVideoList.listIterator();
		while (iterator.hasNext())
		{
			FileEntity temp = iterator.next();
			String date = temp.getDate();
			if (!locksectionMap.containsKey(date))
			{
				temp.setSection(locksection);
				locksectionMap.put(date, locksection);
				locksection++;
			}
			else
			{
				temp.setSection(locksectionMap.get(date));
			}
		}
		mLockAdapter = new FileManageAdapter(this, mLockVideoList, ScreenWidth, ScreenHigh, mVideGridView);
		mLockVideGridView.setAdapter(mLockAdapter);
	}

	/**
	 * 描述：文件管理，点击切换选择模式
	 *
	 * 
	 */
	class SelectOnClick implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// Toggles edit mode for the current tab only. With an empty list the tap is ignored
			// and the label stays as it is.
			if (tabHost.getCurrentTab() == 0) {
				if (mVideoList == null || mVideoList.size() == 0)
					return;
				EditorMode = !EditorMode;
				if (EditorMode)
				{
					ShowDeleteWidget(true, 0);
				}
				else
				{
					ShowDeleteWidget(false, 0);
				}
			} else {
				if (mLockVideoList == null || mLockVideoList.size() == 0)
					return;
				EditorMode = !EditorMode;
				if (EditorMode)
				{
					ShowDeleteWidget(true, 1);
				}
				else
				{
					ShowDeleteWidget(false, 1);
				}
			}
		}
	}

	/**
	 * 描述：文件管理_紧急视频管理item监听事件
	 *
	 * 
	 */
	class LockVideoGridOnItemOnClick implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// In edit mode the tap flips the item's selection flag and updates the tapped cell's
			// views directly through its ViewHolder (check icon and a translucent black overlay)
			// instead of refreshing the adapter. The check-all label is then recomputed.
			if (EditorMode)
			{
				FileManageAdapter.ViewHolder holder = (FileManageAdapter.ViewHolder) view.getTag();
				if (mLockVideoList.get(position).isSelect())
				{
					holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_not_select);
					holder.mIcon.setColorFilter(null);
					mLockVideoList.get(position).setSelect(false);
					if (isSelectItem(mLockVideoList))
					{
						ChageDeleteTextColor(true);
					}
					else
					{
						ChageDeleteTextColor(false);
					}
				}
				else
				{
					holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_select);
					holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
					mLockVideoList.get(position).setSelect(true);
					if (isSelectItem(mLockVideoList))
					{
						ChageDeleteTextColor(true);
					}
					else
					{
						ChageDeleteTextColor(false);
					}
				}
				ChageAllSelectShow(1);
			}
			else
			{
				// Outside edit mode the player gets the list through BaseApplication and the
				// tapped index through the intent extra "position", and this activity finishes.
				mApplication.setFileList(mLockVideoList);
				Intent it = new Intent(VideoManageActivity.this, VideoPlayActivity.class);
				it.putExtra("position", position);
				startActivity(it);
				finish();
			}
		}
	}

	/**
	 * 描述：循环视频管理item监听事件
	 *
	 */
	class VideoGridOnItemOnClick implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Same handling as the emergency grid, applied to mVideoList and tab 0.
			if (EditorMode)
			{
				FileManageAdapter.ViewHolder holder = (FileManageAdapter.ViewHolder) view.getTag();
				if (mVideoList.get(position).isSelect())
				{
					holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_not_select);
					holder.mIcon.setColorFilter(null);
					mVideoList.get(position).setSelect(false);
					if (isSelectItem(mVideoList))
					{
						ChageDeleteTextColor(true);
					}
					else
					{
						ChageDeleteTextColor(false);
					}
				}
				else
				{
					holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_select);
					holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
					mVideoList.get(position).setSelect(true);
					if (isSelectItem(mVideoList))
					{
						ChageDeleteTextColor(true);
					}
					else
					{
						ChageDeleteTextColor(false);
					}
				}

				ChageAllSelectShow(0);
			}
			else
			{
				mApplication.setFileList(mVideoList);
				Intent it = new Intent(VideoManageActivity.this, VideoPlayActivity.class);
				it.putExtra("position", position);
				startActivity(it);
				finish();
			}
		}
	}

	/**
	 * 描述：返回按钮监听事件
	 *
	 * 
	 */
	class BackOnClick implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			finish();
		}
	}

	/**
	 * 描述：显示或隐藏删除
	 *
	 * 
	 * @param bVisibity
	 *            the visibity
	 */
	private void ShowDeleteWidget(boolean bVisibity, int table)
	{
		// The bottom menu and the mSelect label are shared by both tabs, so they change whatever
		// table is. The editor model applies only to that table's adapter, and an adapter not yet
		// built (tab 1 never shown) is skipped.
		rl_bottom_menu.setVisibility(bVisibity ? View.VISIBLE : View.GONE);
		mSelect.setText(bVisibity ? getString(R.string.mine_cancel) : getString(R.string.mine_select));
		tv_check_all.setText(R.string.check_all);
		if (table == 0) {
			if (mAdapter != null)
			{
				mAdapter.SetEditorModel(bVisibity);
				mAdapter.notifyDataSetChanged();
			}
		} else if (table == 1) {
			if (mLockAdapter != null)
			{
				mLockAdapter.SetEditorModel(bVisibity);
				mLockAdapter.notifyDataSetChanged();
			}
		}
		
		// Hiding clears every selection flag in the list for table (0 means loop, any other value
		// emergency), so edit mode starts again with nothing selected.
		if (!bVisibity)
		{
			if (table == 0) {
				if (mVideoList != null || mVideoList.size() != 0)
				{
					for (int i = 0; i < mVideoList.size(); i++)
					{
						mVideoList.get(i).setSelect(false);
					}
				}
			} else {
				if (mLockVideoList != null || mLockVideoList.size() != 0)
				{
					for (int i = 0; i < mLockVideoList.size(); i++)
					{
						mLockVideoList.get(i).setSelect(false);
					}
				}
			}
			ChageDeleteTextColor(false);
		}
	}

	/**
	 * 描述：当前标签页的列表中是否有选中项
	 *
	 * @param table
	 *            0-循环视频，其他-紧急视频
	 */
	private boolean isSelectItem(int table)
	{
		// Any-selected check for one tab: 0 reads mVideoList and any other value mLockVideoList.
		// The result turns true at the first set flag, though the scan runs to the end.
		if (table == 0) {
			if (mVideoList != null || mVideoList.size() != 0)
			{
				boolean bret = false;
				for (int i = 0; i < mVideoList.size(); i++)
				{
					if (mVideoList.get(i).isSelect())
					{
						bret = true;
					}
				}
				return bret;
			}
		} else {
			if (mLockVideoList != null || mLockVideoList.size() != 0)
			{
				boolean bret = false;
				for (int i = 0; i < mLockVideoList.size(); i++)
				{
					if (mLockVideoList.get(i).isSelect())
					{
						bret = true;
					}
				}
				return bret;
			}
		}
		return false;
	}

	/**
	 * 描述：Delete按钮的监听事件.
	 *
	 * 
	 */
	class deleteOnClick implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// Captured when Delete is tapped and handed to DeleteThread, which deletes from the
			// list of that tab.
			final int table = tabHost.getCurrentTab();
			
			if (table == 0) {
				// With nothing selected only a toast is shown and no dialog opens.
				if (!isSelectItem(0))
				{
					Toast.makeText(VideoManageActivity.this,
							getString(R.string.not_select), Toast.LENGTH_SHORT)
							.show();
					return;
				}
			} else {
				if (!isSelectItem(1))
				{
					Toast.makeText(VideoManageActivity.this,
							getString(R.string.not_select), Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
			
			// Only the OK callback starts deletion; cancel leaves the selection and edit mode as
			// they are.
			mApplication.ShowMessageDialog(VideoManageActivity.this,
							getString(R.string.mine_prompt),
							getString(R.string.mine_isdelete),
							getString(R.string.ok),
							getString(R.string.cancel),
							new BaseApplication.MessageCallBack()
							{

								@Override
								public void onMessageCallBackOK()
								{
									new DeleteThread(table).start();
								}

								@Override
								public void onMessageCallBackNO()
								{

								}
							});
		}
	}

	private void initProgressDialog()
	{
		// Builds and shows a new progress dialog on each call. mProgressBar and tv_progress_num
		// are rebound to its views, so the handler updates the dialog opened by the latest
		// DeleteThread.
		View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
		mDialogStyle = new DialogStyle(this, 0, 0, view, R.style.dialog_style);
		mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener()
		{

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Returning false consumes no key and leaves key handling to the dialog's
				// defaults.
				return false;
			}
		});
		mProgressBar = (ProgressBar) mDialogStyle.findViewById(R.id.mProgressBar);
		ll_cancel = (LinearLayout) mDialogStyle.findViewById(R.id.ll_cancel);
		ll_cancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Closes the dialog, and a running DeleteThread stops before its next file.
				mDeleteCanceled = true;
				mDialogStyle.dismiss();
			}
		});
		TextView tv_message = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		tv_message.setText("正在删除文件...");

		tv_progress_num = (TextView) mDialogStyle.findViewById(R.id.tv_progress_num);
		// The numeric progress text is hidden; only the bar moves.
		tv_progress_num.setVisibility(View.GONE);

		mDialogStyle.show();
	}

	/**
	 * @Description：删除文件
	 *
	 * 
	 * @param url
	 * @return
	 */
	public static boolean deleteFileByUrl(String url)
	{
		// Returns true only when the file existed and File.delete succeeded. A path that no longer
		// exists returns false, so DeleteThread keeps that entry in the list.
		boolean bret = false;
		File file = new File(url);
		if (file.exists())
		{
			if (file.delete())
			{
				bret = true;
			}
			else
			{
				bret = false;
			}
		}
		return bret;
	}

	/**
	 * 描述：删除线程
	 *
	 * 
	 */
	class DeleteThread extends Thread
	{
		int mTable;
		/**
		 * Runs in the caller's thread before start(): it clears the cancel flag and opens the
		 * progress dialog, so both are in place before run() begins.
		 */
		public DeleteThread(int table){
			mDeleteCanceled = false;
			initProgressDialog();
			mTable = 0;
			mTable = table;
		}
		public void run()
		{
			// Holds the entries whose files were removed; it is passed as obj of the completion
			// message.
			List<FileEntity> deleted = new ArrayList<FileEntity>();
			if (mTable == 0) {
				if (mVideoList != null && mVideoList.size() > 0)
				{
					int select = 0;
					// The loop checks mDeleteCanceled before each index, so a cancel stops it
					// between files. The completion message is still sent with the entries deleted
					// up to then.
					for (int i = 0; i < mVideoList.size() && !mDeleteCanceled; i++)
					{
						if (mVideoList.get(i).isSelect())
						{
							if (deleteFileByUrl(mVideoList.get(i).getFilepath()))
							{
								// The adapter reads the list on the UI thread, so the item is
								// removed there (what=1). A file that fails to delete stays in the
								// list, and its selection is cleared later by ShowDeleteWidget(false).
								deleted.add(mVideoList.get(i));
							}
							// Progress is sent for every selected item, deleted or not. arg1
							// counts the selected items handled before this one, so three selected
							// items send 0, 1 and 2.
							Message msg = Message.obtain();
							msg.what = 0;
							msg.arg1 = select;
							mHandler.sendMessage(msg);
							select++;
						}
					}
					// what=1 signals completion, and arg1 carries the tab index so the handler
					// leaves edit mode on the same tab; obj carries the deleted items.
					Message msg = Message.obtain();
					msg.what = 1;
					msg.arg1 = 0;
					msg.obj = deleted;
					mHandler.sendMessage(msg);
				}
			} else {
				// Same loop for the emergency list; arg1 of the completion message is 1, so the
				// handler edits mLockVideoList.
				if (mLockVideoList != null && mLockVideoList.size() > 0)
				{
					int select = 0;
					for (int i = 0; i < mLockVideoList.size() && !mDeleteCanceled; i++)
					{
						if (mLockVideoList.get(i).isSelect())
						{
							if (deleteFileByUrl(mLockVideoList.get(i).getFilepath()))
							{
								deleted.add(mLockVideoList.get(i));
							}
							Message msg = Message.obtain();
							msg.what = 0;
							msg.arg1 = select;
							mHandler.sendMessage(msg);
							select++;
						}
					}

					Message msg = Message.obtain();
					msg.what = 1;
					msg.arg1 = 1;
					msg.obj = deleted;
					mHandler.sendMessage(msg);
				}
			}
			
		}
	}

	/**
	 * Created during field initialisation on the activity's main thread, so its messages run on
	 * that thread's looper. It treats what=0 as progress and what=1 as completion.
	 */
	private Handler mHandler = new Handler()
	{
		public void dispatchMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case 0:
				mProgressBar.setProgress(msg.arg1);
				break;
			case 1:

				// Closes the dialog on normal completion; after a cancel the dialog was already
				// closed by the Cancel button.
				mDialogStyle.dismiss();

				// arg1 picks the list: 0 means mVideoList and anything else mLockVideoList.
				// Removal comes before ShowDeleteWidget, so its notifyDataSetChanged redraws the
				// grid without the deleted entries and clears the remaining flags.
				int table = msg.arg1;
				// 列表只在UI线程里改
				(table == 0 ? mVideoList : mLockVideoList).removeAll((List<?>) msg.obj);
				ShowDeleteWidget(false, table);
				EditorMode = false;
				break;
			default:
				break;
			}
		};
	};

	/**
	 * @Description： 是否全选中
	 *
	 * @return
	 */
	private boolean IsAllSelect(int table)
	{
		boolean bret = false;
		if (table == 0) {
			if (mVideoList == null || mVideoList.size() == 0)
				return bret;

			for (int i = 0; i < mVideoList.size(); i++)
			{
				if (mVideoList.get(i).isSelect())
				{
					bret = true;
				}
				else
				{
					bret = false;
					break;
				}
			}
		} else {
			if (table != 1 || mLockVideoList == null || mLockVideoList.size() == 0)
				return bret;

			for (int i = 0; i < mLockVideoList.size(); i++)
			{
				if (mLockVideoList.get(i).isSelect())
				{
					bret = true;
				}
				else
				{
					bret = false;
					break;
				}
			}
		}

		return bret;
	}

	/**
	 * @Description：全选或取消全选
	 *
	 * 
	 * @param isSelect
	 */
	private void setAllSelect(final boolean isSelect, int table)
	{
		// Sets every selection flag in the tab's list to isSelect. Empty lists and tables other
		// than 0 or 1 are left alone, and the caller refreshes the adapter.
		if (table == 0) {
			if (mVideoList == null || mVideoList.size() == 0)
				return;

			for (int i = 0; i < mVideoList.size(); i++)
			{
				mVideoList.get(i).setSelect(isSelect);
			}
		} else if (table == 1) {
			if (mLockVideoList == null || mLockVideoList.size() == 0)
				return;

			for (int i = 0; i < mLockVideoList.size(); i++)
			{
				mLockVideoList.get(i).setSelect(isSelect);
			}
		}
		
	}

	private void ChageDeleteTextColor(final boolean bEnable)
	{
	}

	/**
	 * @Description：全选按钮的监听事件
	 *
	 * 
	 */
	class CheckAllOnClick implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// Toggles: if every item is selected it clears them all, otherwise it selects all, so
			// 2 of 3 selected becomes 3 of 3. The adapter refresh is needed because, unlike item
			// taps, no cell is updated directly here.
			int table = tabHost.getCurrentTab();
			if (IsAllSelect(table))
			{
				setAllSelect(false, table);
			}
			else
			{
				setAllSelect(true, table);
			}
			if (table == 0) {
				mAdapter.notifyDataSetChanged();
			} else {
				mLockAdapter.notifyDataSetChanged();
			}
			
			ChageAllSelectShow(table);
		}
	}

	/**
	 * @Description：全选改变文字显示
	 *
	 * 
	 * @param table
	 */
	private void ChageAllSelectShow(int table)
	{
		// The label offers cancel-all only while every item of the tab is selected, and select-all
		// otherwise, including when the list is empty.
		if (IsAllSelect(table))
		{
			tv_check_all.setText(R.string.cancel_check_all);
		}
		else
		{
			tv_check_all.setText(R.string.check_all);
		}
	}
}
