/*
 * Shows a list of Wi-Fi scan results in a RecyclerView. Each row gets a signal icon bucketed from
 * the RSSI level, a lock icon when WifiConnector reports a nonzero security type, a 5 GHz label
 * and the SSID. A click on a row is forwarded to the listener with the row's position. The list is
 * held by reference, and setResults only swaps that reference, so the caller must notify the
 * adapter itself.
 */
package com.valratix.voicebox.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valratix.voicebox.R;
import com.valratix.voicebox.wiaget.WifiConnector;

import java.util.List;

public class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.WifiViewHolder> {

    private Context context;
    private List<ScanResult> results;

    private OnItemClickListener listener;

    @Override
    public void onBindViewHolder(WifiViewHolder holder, int i) {
        bindWifiViewHolder(holder, i);
    }

    @Override
    public WifiViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createWifiViewHolder(viewGroup, i);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does not call notifyDataSetChanged, so rows already shown stay stale until the caller
     * notifies the adapter.
     */
    public void setResults(List<ScanResult> results) {
        this.results = results;
    }

    public WifiAdapter(Context context, List<ScanResult> results) {
        this.context = context;
        this.results = results;
    }

    public WifiViewHolder createWifiViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_wifi_layout, parent, false);
        return new WifiViewHolder(view);
    }

    public void bindWifiViewHolder(WifiViewHolder holder, int position) {

        // The position captured by the click listener below is the one at bind time, so it only
        // matches the list while the rows are rebound after each change.
        final ScanResult result = results.get(position);
        holder.levelIcon.setBackgroundResource(getLevelIconRes(result.level));
        // A security type of 0 is treated as an open network, which hides the lock icon.
        holder.encryptionIcon.setVisibility(WifiConnector.getSecurityType(result) == 0 ? View.GONE : View.VISIBLE);
        holder.typeText.setVisibility(WifiConnector.is5GHz(result.frequency) ? View.VISIBLE : View.GONE);
        holder.nameText.setText(result.SSID);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so a listener set after the rows
                // were bound still receives clicks.
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // The list must be non-null from construction or from setResults, or this throws.
        return results.size();
    }

    /**
     * Maps RSSI in dBm to four icons, with inclusive lower bounds: -20 gives level four, -50 gives
     * level three, -75 gives level two, and -80 gives level one.
     */
    private int getLevelIconRes(int level) {
        if (level >= -25) {
            return R.mipmap.ic_wifi_level_four;
        } else if (level < -25 && level >= -50) {
            return R.mipmap.ic_wifi_level_three;
        } else if (level < -50 && level >= -75) {
            return R.mipmap.ic_wifi_level_two;
        } else {
            return R.mipmap.ic_wifi_level_one;
        }

    }

    /**
     * Looks each child view up once per inflated row, so rebinding reuses the references without
     * searching again.
     */
    public class WifiViewHolder extends RecyclerView.ViewHolder {

        View root;
        TextView nameText;
        ImageView levelIcon;
        ImageView encryptionIcon;
        TextView typeText;

        public WifiViewHolder(View view) {
            super(view);
            root = view;
            nameText = root.findViewById(R.id.wifi_name_tv);
            levelIcon = root.findViewById(R.id.wifi_level_icon_iv);
            encryptionIcon = root.findViewById(R.id.wifi_encryption_icon_iv);
            typeText = root.findViewById(R.id.wifi_type_tv);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }
}
