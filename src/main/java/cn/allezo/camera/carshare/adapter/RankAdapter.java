/*
 * Turns FileRanking entries into item_rank rows with a name passed through
 * ValidatorTool.hidPhoneNum, a rank number, a head image, up to three crown icons and a background
 * that alternates with the rank. The list is filled through addItem and emptied through
 * clearAllItem, and getView reads it by position using a ViewHolder cached in the row tag. Head
 * images come from the application's shared ImageLoader unless the entry has no image URL.
 */
package cn.allezo.camera.carshare.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.carshare.loader.ImageLoader;
import cn.allezo.camera.common.FileRanking;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.ValidatorTool;

import java.util.ArrayList;
import java.util.List;

public class RankAdapter extends BaseAdapter {
	private final String TAG = RankAdapter.class.getSimpleName();
	private List<FileRanking> fileRankings = new ArrayList<FileRanking>();
	private Context context;
	public boolean isGridViewIdle = true;
	private ImageLoader mImageLoader;
	private Drawable mHeadDefaultBitmapDrawable;
	/**
	 * The head image size is used as both target dimensions for bindBitmap.
	 */
	private final int ICON_PIX = 60;

	public RankAdapter(Context context) {
		this.context = context;
		this.mImageLoader = BaseApplication.getInstance().getLoader();

		mHeadDefaultBitmapDrawable = this.context.getResources().getDrawable(
				R.drawable.default_head_icon);
	}

	@Override
	public int getCount() {
		return fileRankings.size();
	}

	@Override
	public Object getItem(int position) {
		return fileRankings.get(position);
	}

	/**
	 * Nothing is notified here; the caller must call notifyDataSetChanged after adding.
	 */
	public void addItem(List<FileRanking> fileRankings) {
		this.fileRankings.addAll(fileRankings);
		Logger.d(TAG, "<<<==addItem==>>>");
	}

	public void clearAllItem() {
		this.fileRankings.clear();
		this.notifyDataSetChanged();
	}

	@SuppressWarnings("unused")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Logger.d(TAG, "<<<==getView==>>>");
		ViewHolder holder = null;
		final FileRanking fileRanking = fileRankings.get(position);

		// Child views are inflated and looked up only for a new row; recycled rows get their
		// holder back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_rank, parent, false);
			holder = new ViewHolder();
			holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.iv_rank_crown1 = (ImageView) convertView
					.findViewById(R.id.iv_rank_crown1);
			holder.iv_rank_crown2 = (ImageView) convertView
					.findViewById(R.id.iv_rank_crown2);
			holder.iv_rank_crown3 = (ImageView) convertView
					.findViewById(R.id.iv_rank_crown3);
			holder.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
			holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
			holder.ll_rank_item = (LinearLayout) convertView
					.findViewById(R.id.ll_rank_item);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_nick
				.setText(ValidatorTool.hidPhoneNum(fileRanking.getUser_name()));
		// The rank is converted with String.valueOf because passing an int to setText would be
		// read as a string resource id.
		holder.tv_rank.setText(String.valueOf(fileRanking.getRangking()));
		ImageView iv = holder.iv_head;
		String previousUrl = (String) iv.getTag();
		String currentUrl = fileRanking.getImage();

		iv.setTag(currentUrl);
		// A null or empty image URL shows the default head drawable without a loader call, while
		// the tag still records the current URL.
		if (currentUrl == null || currentUrl.equals("")) {
			// set default head portrait data
			iv.setImageDrawable(mHeadDefaultBitmapDrawable);
			Logger.d(TAG, "<<<==显示默认头像==>>>");
		} else {
			mImageLoader.bindBitmap(currentUrl, iv, ICON_PIX, ICON_PIX,
					isGridViewIdle, mHeadDefaultBitmapDrawable);
		}
		// rank crown
		switch (fileRanking.getRangking()) {
		// Every case sets all three crowns, because a recycled row would otherwise keep the crowns
		// of the rank it showed before. Rank 2, for example, shows crowns 1 and 2 and hides 3,
		// while rank 0, negative ranks and anything above 3 hide all three. INVISIBLE keeps the
		// space of hidden crowns in the layout.
		case 1:// first to show three crowns
			holder.iv_rank_crown1.setVisibility(View.VISIBLE);
			holder.iv_rank_crown2.setVisibility(View.VISIBLE);
			holder.iv_rank_crown3.setVisibility(View.VISIBLE);
			break;
		case 2:// second place to show two crowns
			holder.iv_rank_crown1.setVisibility(View.VISIBLE);
			holder.iv_rank_crown2.setVisibility(View.VISIBLE);
			holder.iv_rank_crown3.setVisibility(View.INVISIBLE);
			break;
		case 3:// third place to display a crown
			holder.iv_rank_crown1.setVisibility(View.VISIBLE);
			holder.iv_rank_crown2.setVisibility(View.INVISIBLE);
			holder.iv_rank_crown3.setVisibility(View.INVISIBLE);
			break;
		default:
			holder.iv_rank_crown1.setVisibility(View.INVISIBLE);
			holder.iv_rank_crown2.setVisibility(View.INVISIBLE);
			holder.iv_rank_crown3.setVisibility(View.INVISIBLE);
			break;
		}
		// even ranks get an alternate background color
		if (fileRanking.getRangking() % 2 == 0) {
			Log.e(TAG, "fileRanking.getRangking()="
					+ fileRanking.getRangking()
					+ ",fileRanking.getRangking()%2="
					+ fileRanking.getRangking() % 2);
			// Rank 4 gives 4 % 2 == 0 and so this grey background, while rank 7 gives 1 and takes
			// the white branch. A negative odd rank gives -1 and is also white.
			holder.ll_rank_item.setBackgroundColor(Color
					.parseColor("#F7F8F8"));
		} else {
			// Both branches set a colour, so a recycled row never keeps the background of its
			// previous rank.
			holder.ll_rank_item.setBackgroundColor(Color.WHITE);
		}
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		ImageView iv_head, iv_rank_crown1, iv_rank_crown2, iv_rank_crown3;
		TextView tv_nick, tv_rank;
		LinearLayout ll_rank_item;
	}
}
