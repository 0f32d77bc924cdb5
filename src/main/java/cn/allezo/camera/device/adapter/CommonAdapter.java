/*
 * Lists a fixed array of option strings and marks the row whose index matches the current setting
 * in DVConfig, with the mItem code given at construction choosing which setting is read. Rows are
 * recycled through a ViewHolder kept as the view tag. Codes 1, 2 and 9 compare the stored value
 * with the row index directly, while code 7 maps the power frequency onto rows 0 and 1.
 */
package cn.allezo.camera.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.R;
import cn.allezo.camera.device.data.DVConfig;

public class CommonAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private String[] mData;
    private DVConfig mConfig;
    //mItem==0, 无效值
    //mItem==1, 分辨率
    //mItem==2, 时长
    private int mItem;


    /**
     * Value must be non-null, since getCount reads its length; Item picks the branch in getView,
     * and a code with no branch draws the text only.
     */
    public CommonAdapter(Context context, String[] Value, int Item) {
        mContext = context;
        mData = Value;
        mInflater = LayoutInflater.from(mContext);
        mConfig = new DVConfig(mContext);
        mItem = Item;
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public Object getItem(int position) {
        return mData[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View layoutView = convertView;

        // A new row is inflated against parent without being attached, and its child views are
        // cached in the tag; recycled rows reuse that cached holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            layoutView = mInflater.inflate(R.layout.common_item, parent, false);
            viewHolder.mValue = (TextView) layoutView.findViewById(R.id.tv_value);
            viewHolder.mSelect = (ImageView) layoutView.findViewById(R.id.iv_select);
            layoutView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.mValue.setText(mData[position].toString());

        // Each handled branch sets either the selected or the unselected icon, because a recycled
        // row still shows the icon of the row it last held. For codes with no branch the icon is
        // left as it was.
        switch (mItem) {
            case 1:
                if (mConfig.getVideoResolution() == position) {
                    viewHolder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_selected));
                } else {
                    viewHolder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_unselected));
                }
                break;
            case 2:
                if (mConfig.getVideoTime() == position) {
                    viewHolder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_selected));
                } else {
                    viewHolder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_unselected));
                }
                break;
            case 7:
                // Frequency 5 selects row 0 and any other value row 1; for example a stored 6
                // gives 1, marking the second option.
                if (((mConfig.getDevFrequency() != 5) ? 1 : 0) == position) {
                    viewHolder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_selected));
                } else {
                    viewHolder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_unselected));
                }
                break;
            case 9:
                if (mConfig.getG_sensorState() == position) {
                    viewHolder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_selected));
                } else {
                    viewHolder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_unselected));
                }
                break;
        }
        return layoutView;
    }

    public static class ViewHolder {
        TextView mValue;
        ImageView mSelect;
    }
}
