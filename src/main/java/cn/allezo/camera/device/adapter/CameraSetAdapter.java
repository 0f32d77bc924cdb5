/*
 * Builds the camera settings list. Rows are added as plain items or separators, and getView draws
 * each row from its position, using a fixed table of labels, icons and DVConfig values rather than
 * the stored strings. The strings in data only set the row count and, through the separator index
 * set, which of the two layouts each row gets. Toggle rows report user changes to the registered
 * CommandListener with the row position, and ShowSetValue turns stored config codes into display
 * text. Positions and layouts must agree: rows 0 and 5 only use the name field, so every other row
 * up to 13 must be added with addItem.
 */
package cn.allezo.camera.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.allezo.camera.R;
import cn.allezo.camera.device.data.DVConfig;

import java.util.ArrayList;
import java.util.TreeSet;

public class CameraSetAdapter extends BaseAdapter {

    /**
     * Row strings in insertion order; their text is never drawn, only their count and indices
     * matter.
     */
    private ArrayList<String> data = new ArrayList<String>();

    /**
     * Appends a normal row at index size-before-add, so rows keep the order in which addItem and
     * addSeparatorItem are called.
     */
    public void addItem(String item) {
        data.add(item);
    }

    private LayoutInflater inflater;
    /**
     * getItemViewType must return ids from 0 up to TYPE_MAX_COUNT minus one, so the count is the
     * highest id plus one, here 2.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    /**
     * A TreeSet holds each separator index once, so adding the same index twice still counts as
     * one header.
     */
    private TreeSet<Integer> set = new TreeSet<Integer>();//set.contains(position)来判断布局类型
    private DVConfig mConfig;
    private Context mContext;

    public CameraSetAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        // The config object is created once and queried by getView each time a value or toggle row
        // is drawn.
        mConfig = new DVConfig(mContext);
    }

    /**
     * Records the index of the row just appended, which is size minus one after the add; for
     * example the first call on an empty list records 0.
     */
    public void addSeparatorItem(String item) {
        data.add(item);
        set.add(data.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        return set.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }//返回当前位置的类型

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }//返回显示的类型个数

    @Override
    public int getCount() {
        return data.size();
    }//返回listView总个数

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every call inflates a new view and ignores convertView, so no toggle listener or visibility
     * from an earlier row carries over; the holder is set as the tag but not read back here.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        int type = getItemViewType(position);

        ViewHolder holder = new ViewHolder();

        switch (type) {
            case TYPE_ITEM:
                // Only item rows fill icon, arrow, toggle and value fields; a separator holder has
                // only tv_name set and its other fields stay null.
                convertView = inflater.inflate(R.layout.listview_item, null);

                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.iv_Icon = (ImageView) convertView.findViewById(R.id.iv_item_icon);
                holder.iv_more = (ImageView) convertView.findViewById(R.id.iv_more);
                holder.mTogBtn = (ToggleButton) convertView.findViewById(R.id.mTogBtn);
                holder.tv_value = (TextView) convertView.findViewById(R.id.tv_select_value);
                break;

            case TYPE_SEPARATOR:
                convertView = inflater.inflate(R.layout.listview_item_header, null);
                holder.tv_name = (TextView) convertView.findViewById(R.id.item_header);
                break;
        }

        convertView.setTag(holder);

        // The branch is chosen by absolute position, not by layout type, so inserting or
        // reordering rows in the caller shifts every label and value.
        if (position == 0) {
            holder.tv_name.setText(mContext.getString(R.string.video_and_audio));
        } else if (position == 1) {
            holder.tv_name.setText(mContext.getString(R.string.video_resolution));
            holder.iv_Icon.setBackgroundResource(R.drawable.icon_resolution);
            holder.mTogBtn.setVisibility(View.GONE);
            // ShowSetValue codes are not the row positions. Row 1 uses code 1, row 2 code 2, row 7
            // code 6, row 10 code 9.
            holder.tv_value.setText(ShowSetValue(1, mConfig.getVideoResolution()));
            // Value rows show the decoded setting with the more arrow and hide the toggle.
            holder.iv_more.setVisibility(View.VISIBLE);
        } else if (position == 2) {
            holder.tv_name.setText(mContext.getString(R.string.video_segmentation));
            holder.iv_Icon.setBackgroundResource(R.drawable.icon_vidoe_time);
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setText(ShowSetValue(2, mConfig.getVideoTime()));
            holder.iv_more.setVisibility(View.VISIBLE);
        } else if (position == 3) {
            holder.tv_name.setText(mContext.getString(R.string.time_watermark));
            holder.iv_Icon.setBackgroundResource(R.drawable.icon_osd);
            holder.mTogBtn.setVisibility(View.VISIBLE);
            // Any nonzero OSD state shows as on; only 0 means off.
            holder.mTogBtn.setChecked(mConfig.getOSDState() == 0 ? false : true);
            holder.iv_more.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.GONE);

            // The listener is attached after setChecked, so setting the initial state does not
            // call OnCommand; only later changes do, with position 3 and the new state.
            holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (listener != null) {
                        // The listener field is read when the toggle changes, not when the row is
                        // drawn, so a listener set after drawing still receives the event.
                        listener.OnCommand(position, isChecked);
                    }
                }
            });

        } else if (position == 4) {
            holder.tv_name.setText(mContext.getString(R.string.recording));
            holder.iv_Icon.setBackgroundResource(R.drawable.icon_luyin);
            holder.mTogBtn.setVisibility(View.VISIBLE);
            // Any nonzero record state shows as on.
            holder.mTogBtn.setChecked(mConfig.getRecordState() == 0 ? false : true);

            // Same order as row 3: initial state first, then the listener, which reports position
            // 4.
            holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (listener != null) {
                        listener.OnCommand(position, isChecked);
                    }
                }
            });

            holder.iv_more.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.GONE);
        } else if (position == 5) {
            holder.tv_name.setText(mContext.getString(R.string.setting_of_equipment));
        } else if (position == 6) {
            holder.tv_name.setText(mContext.getString(R.string.wifi_pwd));
            holder.iv_Icon.setBackgroundResource(R.drawable.icon_wifi_pwd);
            holder.mTogBtn.setVisibility(View.GONE);
            holder.iv_more.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.GONE);
        } else if (position == 7) {
            holder.tv_name.setText(mContext.getString(R.string.power_frequency));
            holder.iv_Icon.setBackgroundResource(R.drawable.icon_pinlv);
            holder.mTogBtn.setVisibility(View.GONE);
            // Code 6 shows the frequency_60 text only for a stored 6; 5 or any other value shows
            // frequency_50.
            holder.tv_value.setText(ShowSetValue(6, mConfig.getDevFrequency()));
            holder.iv_more.setVisibility(View.VISIBLE);

        } else if (position == 8) {
            holder.tv_name.setText(mContext.getString(R.string.cvbs));
            holder.iv_Icon.setBackgroundResource(R.drawable.icon_cbvs);
            holder.mTogBtn.setVisibility(View.VISIBLE);
            // Any nonzero CVBS state shows as on; the listener attached next reports position 8.
            holder.mTogBtn.setChecked(mConfig.getCVBSState() == 0 ? false : true);
            holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (listener != null) {
                        listener.OnCommand(position, isChecked);
                    }
                }
            });
            holder.tv_value.setVisibility(View.GONE);
            holder.iv_more.setVisibility(View.GONE);
        } else if (position == 9) {
            holder.tv_name.setText(mContext.getString(R.string.sdcard_info));
            holder.iv_Icon.setBackgroundResource(R.drawable.icon_rongliangshezhi);
            holder.mTogBtn.setVisibility(View.GONE);
            // Row 9 clears the value text but leaves the field visible.
            holder.tv_value.setText("");
            holder.iv_more.setVisibility(View.GONE);
        } else if (position == 10) {
            holder.tv_name.setText(mContext.getString(R.string.gsensor));
            holder.iv_Icon.setBackgroundResource(R.drawable.icon_g_sensor);
            holder.mTogBtn.setVisibility(View.GONE);
            // Code 9 maps 0 to close, 1 to high, 2 to middle and any other value to low.
            holder.tv_value.setText(ShowSetValue(9, mConfig.getG_sensorState()));
            holder.iv_more.setVisibility(View.VISIBLE);
        } else if (position == 11) {
            holder.tv_name.setText(mContext.getString(R.string.format_the_TF_card));
            holder.iv_Icon.setBackgroundResource(R.drawable.icon_sdstorage);
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.GONE);
            holder.iv_more.setVisibility(View.VISIBLE);
        } else if (position == 12) {
            holder.tv_name.setText(mContext.getString(R.string.synchronization_of_phone_time));
            holder.iv_Icon.setBackgroundResource(R.drawable.icon_tongbu);
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.GONE);
            holder.iv_more.setVisibility(View.VISIBLE);
        } else if (position == 13) {
            holder.tv_name.setText(mContext.getString(R.string.version_number));
            holder.iv_Icon.setBackgroundResource(R.drawable.icon_version);
            holder.mTogBtn.setVisibility(View.GONE);
            // The version string from DVConfig is shown as is, without going through ShowSetValue.
            holder.tv_value.setText(mConfig.getVersion());
            holder.iv_more.setVisibility(View.GONE);
        }

        // Positions above 13 return the freshly inflated layout with its default content.
        return convertView;
    }

    /**
     * Maps a function code and a stored value to display text through nested conditionals. Each
     * handled code falls back for unknown values; for example code 1 with value 7 gives the VGA
     * text. An unhandled code returns the empty string, and code 10 formats the number as a
     * percentage, so 42 becomes "42%".
     */
    public String ShowSetValue(int Function, int vaule) {
        String str = "";
        if (Function == 1) {
            // Resolution: 0 is 1080p, 1 is 720p, any other value VGA.
            str = (vaule == 0) ? mContext.getString(R.string.resolution1080p) : (vaule == 1) ? mContext.getString(R.string.resolution720p) : mContext.getString(R.string.resolutionvga);
        } else if (Function == 2) {
            // Segment length: 0 is one minute, 1 three minutes, any other value five.
            str = (vaule == 0) ? mContext.getString(R.string.one_min) : (vaule == 1) ? mContext.getString(R.string.three_min) : mContext.getString(R.string.five_min);
        } else if (Function == 9) {
            str = (vaule == 0) ? mContext.getString(R.string.close) : (vaule == 1) ? mContext.getString(R.string.high) : (vaule == 2) ? mContext.getString(R.string.middle) : mContext.getString(R.string.low);
        } else if (Function == 6) {
            str = (vaule == 5) ? mContext.getString(R.string.frequency_50) : (vaule == 6) ? mContext.getString(R.string.frequency_60) : mContext.getString(R.string.frequency_50);
        } else if (Function == 10) {
            str = vaule + "%";
        }

        return str;
    }

    /**
     * Caches a row's child views; which fields are filled depends on the layout type inflated in
     * getView.
     */
    public static class ViewHolder {
        public ImageView iv_Icon;
        public TextView tv_name;
        public ImageView iv_more;
        public ToggleButton mTogBtn;
        public TextView tv_value;
        public TextView tv_value_newline;
    }

    /**
     * May be null, in which case toggles change only on screen and nothing is reported.
     */
    private CommandListener listener;

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for toggle rows; position is the list row (3, 4 or 8), not a ShowSetValue code.
     */
    public interface CommandListener {
        void OnCommand(int position, boolean isChecked);
    }
}
