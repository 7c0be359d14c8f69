/*
 * Supplies rows for a widget's plurk list: setPlurkList swaps the backing list and caches its
 * size, and getView binds each Plurk into a recycled or newly inflated row. Text is formatted with
 * the plugin context. The avatar loads through UrlDrawable with the host context, forced to a
 * square of PROFILE_ICON_SIZE and showing mIcon until the image is ready.
 */
package com.htc.PlurkWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.text.util.HtcStringUtils;

import java.util.ArrayList;

public class PlurkAdapter extends BaseAdapter {
    private static final String LOG_TAG ="PlurkAdapter";
    /**
     * Static, so it is shared by every adapter and reassigned by each constructor from a host
     * dimension resource.
     */
    private static int PROFILE_ICON_SIZE;

    /**
     * Reported by getCount; stays 0 until setPlurkList runs, even though mPlurkList starts as an
     * empty list.
     */
    private int mItemCount;
    public Context hostContext;
    public Context pluginContext;
    public LayoutInflater mInflater;
    Bitmap mIcon;

    public static class ViewHolder {
        TextView content;
        TextView date_source;
        ImageView icon;
        Plurk plurk;
    }

    ArrayList<Plurk> mPlurkList = new ArrayList<Plurk>();

    PlurkAdapter(Context context, Context pContext, ImageCache c){
        mInflater = (LayoutInflater) context.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        hostContext = context;
        pluginContext = pContext;
        // mIcon and PROFILE_ICON_SIZE are read by numeric id from the host context's resources, so
        // those ids must exist there.
        mIcon= BitmapFactory.decodeResource(context.getResources(), 33686727);
        PROFILE_ICON_SIZE = context.getResources().getDimensionPixelSize(34275406);
    }
    /**
     * The caller's list is kept by reference; after changing it, call setPlurkList again so
     * mItemCount and observers catch up.
     */
    public void setPlurkList(ArrayList<Plurk> aList){
        mPlurkList = aList;
        mItemCount = mPlurkList.size();
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View res;
        ViewHolder holder;

        // Check if we can re-use an old view. Otherwise inflate a new one.
        if (convertView == null) {
            res = mInflater.inflate(
                R.layout.view_plurk_group_inflater, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) res.findViewById(R.id.icon);
            holder.content = (TextView) res.findViewById(R.id.content);
            holder.date_source = (TextView) res.findViewById(R.id.date_source);
            res.setTag(holder);
        } else {
            res = convertView;
            holder = (ViewHolder) res.getTag();
        }

        Plurk p = mPlurkList.get(position);

        holder.content.setText(p.getFormattedContent(pluginContext));
        // p.posted must be non-null, since its time in milliseconds feeds the relative time
        // string.
        holder.date_source.setText(HtcStringUtils.getTimeStr(
            pluginContext, HtcStringUtils.SOCIAL_NETWORK_RELATIVE_TIME,
            p.posted.getTime()));
        holder.plurk = p;
        try {
            UrlDrawable.Options options = new UrlDrawable.Options();
            options.forceDim.width =options.forceDim.height = PROFILE_ICON_SIZE;
            options.defaultBitmap = mIcon;

            UrlDrawable d = new UrlDrawable(hostContext, p.avatar, options);
            // The old drawable's callback is cleared after the new one is set, so when a recycled
            // row's previous avatar finishes loading it no longer redraws this ImageView.
            Drawable oldDrawable = holder.icon.getDrawable();
            holder.icon.setImageDrawable(d);
            if(oldDrawable!=null) {
                oldDrawable.setCallback(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public int getCount() {
        return mItemCount;
    }
    public Plurk getItem(int position) {
        return mPlurkList.get(position);
    }

    /**
     * Ids are positions, so they change meaning whenever a new list is set.
     */
    public long getItemId(int position) {
        return position;
    }
}
