/*
 * Keeps the list it is given and binds each position into a recycled row through a ViewHolder,
 * turning the stored text values into a date, a distance and a duration. A tap packs the same ride
 * into a Bundle under the Constants keys; the track, held here as a list of points, is first
 * turned back into JSON text.
 */
package com.ixdelor.skywalker.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdelor.skywalker.R;
import com.ixdelor.skywalker.utils.ChangeToHour;
import com.ixdelor.skywalker.utils.Constants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动列表的适配器: one row per ride with its date, distance and time. A tap opens the ride in
 * ActivitiesToHistory.
 */
public class MyListViewAdapters extends BaseAdapter {
    private Context mContext;
    private List<ActivitiesInfo.ActivitiesBean> mList;

    public MyListViewAdapters(Context context, List<ActivitiesInfo.ActivitiesBean> list) {
        this.mContext = context;
        // The list is kept by reference, so changes made to it show up after notifyDataSetChanged.
        this.mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView still expect it to be set.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: a new row is inflated and its views are looked up once, and later
        // binds reuse the holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_activities, parent, false);
            holder = new ViewHolder();
            holder.date = convertView.findViewById(R.id.item_activities_date);
            holder.distance = convertView.findViewById(R.id.item_activities_distance);
            holder.time = convertView.findViewById(R.id.item_activities_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ActivitiesInfo.ActivitiesBean bean = mList.get(position);
        // The start is stored in epoch seconds.
        holder.date.setText(ChangeToHour.changeTimeToDate(Long.valueOf(bean.getTimeInterval()) * 1000));
        // Rounds to one decimal, for example "12.34" gives "12.3 km"; String.format uses the
        // default locale, so the separator may be a comma.
        holder.distance.setText(String.format("%.1f", Double.valueOf(bean.getDistance())) + " km");
        // Integer.valueOf throws on an empty or non-integer time.
        holder.time.setText(ChangeToHour.changeTomin(Integer.valueOf(bean.getTime())));

        // The listener is replaced on every bind, so a recycled row always opens the ride it now
        // shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHistory(bean);
            }
        });
        return convertView;
    }

    /**
     * Opens the detail screen with the extras it reads, as stored.
     */
    private void openHistory(ActivitiesInfo.ActivitiesBean bean) {
        Intent intent = new Intent(mContext, ActivitiesToHistory.class);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.PREFERENCES_TIMEINTERVAL, bean.getTimeInterval());
        bundle.putString(Constants.PREFERENCES_DISTANCE, bean.getDistance());
        bundle.putString(Constants.PREFERENCES_TOP_SPEED, bean.getTopSpeed());
        bundle.putString(Constants.PREFERENCES_AVG_SPEED, bean.getAvgSpeed());
        bundle.putString(Constants.PREFERENCES_TIME, bean.getTime());
        // The detail screen takes the track as JSON text, and the bean holds it as a list, so it
        // is serialised again here.
        bundle.putString(Constants.PREFERENCES_JSON_ARRAY, toJson(bean.getLocation()));
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * Builds the track as GPSActivity stores it: [{"altitude":..,"longitude":..,"latitude":..}].
     * A ride without points gives "[]".
     */
    private static String toJson(List<ActivitiesInfo.ActivitiesBean.LocationBean> location) {
        JSONArray jsonArray = new JSONArray();
        if (location != null) {
            for (ActivitiesInfo.ActivitiesBean.LocationBean point : location) {
                JSONObject json = new JSONObject();
                try {
                    // Each stored text becomes a number, so "30.5" is written as 30.5 in the JSON
                    // and not as the string "30.5".
                    json.put("altitude", Double.valueOf(point.getAltitude()));
                    json.put("longitude", Double.valueOf(point.getLongitude()));
                    json.put("latitude", Double.valueOf(point.getLatitude()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(json);
            }
        }
        return jsonArray.toString();
    }

    private static class ViewHolder {
        TextView date;
        TextView distance;
        TextView time;
    }
}
