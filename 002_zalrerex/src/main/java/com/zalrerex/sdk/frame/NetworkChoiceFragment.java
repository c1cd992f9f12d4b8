/*
 * Dialog that lists network lines in a grid and reports the chosen one. setData turns a JSON array
 * into NetItems and must run before the view is built, because onCreateView hands that list to the
 * adapter. The listener from setOnSelectedListener must be set before a new item is tapped. The
 * selected index is static, so every instance shares it and it persists between showings; the
 * adapter reads it to pick each cell's background.
 */
package com.zalrerex.sdk.frame;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrerex.media.player.util.ResourceUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 切换网络显示DialogFragment
 *
 */

public class NetworkChoiceFragment extends DialogFragment {
    /**
     * Null only for an instance made by the empty constructor; onCreateView treats that case as a
     * signal to close.
     */
    private WeakReference<Context> mContext;
    private GridView gridView;
    private List<NetItem> list;
    /**
     * Starts at 0, so the first line is shown as selected until the user picks another.
     */
    public static int selectItemPosition = 0;
    private OnNetworkSelectedListener listener;

    /**
     * For the system, which recreates a shown dialog after a rotation or a restart. That copy has
     * no lines and no listener, so it closes; the SDK shows its own again when asked.
     */
    public NetworkChoiceFragment() {
    }

    public NetworkChoiceFragment(Context context) {
        mContext = new WeakReference<>(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mContext == null) {
            dismiss();
            return null;
        }
        // Removes the dialog title; a window feature must be requested before content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = mContext.get();
        int layoutId = ResourceUtil.getLayoutId(context, "ht_network_choice");
        View rootView = inflater.inflate(layoutId, container);
        gridView = rootView.findViewById(ResourceUtil.getViewId(context, "grid_view"));
        // The adapter holds the same list object, so the setData refill reaches it.
        final NetworkAdapter networkAdapter = new NetworkAdapter(context, list);
        gridView.setAdapter(networkAdapter);

        ImageView ivClose = rootView.findViewById(ResourceUtil.getViewId(context, "close_iv"));
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Tapping the item already selected only closes the dialog. A new item updates the
                // shared index, notifies the listener with its NetItem and redraws the
                // backgrounds.
                if(selectItemPosition != position) {
                    selectItemPosition = position;
                    listener.onNetworkSelected(list.get(position));
                    networkAdapter.notifyDataSetChanged();
                }
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * A null array is ignored and keeps the previous lines. Otherwise the list is reused and
     * cleared, entries that are not JSON objects are skipped, and each key is looked up as a
     * mipmap name. The context must be set and alive at this point.
     */
    public void setData(JSONArray jsonArray) {
        if(jsonArray == null) {
            return;
        }
        if(list == null) {
            list = new ArrayList<>();
        }else {
            list.clear();
        }
        int length = jsonArray.length();
        for(int i = 0; i < length; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if(jsonObject == null) {
                continue;
            }
            NetItem netItem = new NetItem(jsonObject.optString("name"), jsonObject.optString("key"));
            Context context = mContext.get();
            String key = jsonObject.optString("key");
            int iconId = context.getResources().getIdentifier(key, "mipmap", context.getPackageName());
            // getIdentifier returns 0 for an unknown name, so the item keeps no icon.
            if(iconId != 0) {
                netItem.setIconId(iconId);
            }
            list.add(netItem);
        }
    }

    public void setOnSelectedListener(OnNetworkSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows NetItems in the grid using the view-holder pattern, so recycled cells skip the view
     * lookups.
     */
    static final class NetworkAdapter extends BaseAdapter{
        private List<NetItem> items;
        private WeakReference<Context> contextRef;

        public NetworkAdapter(Context context, List<NetItem> items) {
            this.items = items;
            contextRef = new WeakReference<>(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no id of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Context context = contextRef.get();
            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "ht_network_item"), null);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(ResourceUtil.getViewId(context, "name_tv"));
                holder.iconView = convertView.findViewById(ResourceUtil.getViewId(context, "icon_iv"));
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            NetItem netItem = (NetItem) getItem(position);
            if(netItem != null) {
                holder.nameView.setText(netItem.getName());
                // GONE rather than INVISIBLE, so a cell without an icon gives the name the freed
                // space.
                if(netItem.getIconId() != 0) {
                    holder.iconView.setImageResource(netItem.getIconId());
                    holder.iconView.setVisibility(View.VISIBLE);
                }else {
                    holder.iconView.setVisibility(View.GONE);
                }
            }

            // The background is chosen on every bind, so a recycled cell never keeps a stale
            // highlight.
            if(position == selectItemPosition) {
                convertView.setBackgroundResource(ResourceUtil.getDrawableId(context, "ht_change_network_selected_item_bg"));
            }else {
                convertView.setBackgroundResource(ResourceUtil.getDrawableId(context, "ht_change_network_unselected_item_bg"));
            }
            return convertView;
        }

        static final class ViewHolder {
            TextView nameView;
            ImageView iconView;
        }
    }

    public interface OnNetworkSelectedListener{
        void onNetworkSelected(NetItem item);
    }
}
