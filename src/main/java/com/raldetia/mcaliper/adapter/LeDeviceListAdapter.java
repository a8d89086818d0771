/*
 * Backs a RecyclerView list of Bluetooth devices in which each device appears once, added at the
 * end or the top. A row shows the address and the name, or a localized fallback text. Tapping a
 * row passes its device to the listener given at construction.
 */
package com.raldetia.mcaliper.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldetia.mcaliper.R;
import com.raldetia.mcaliper.util.Is;

import java.util.ArrayList;

public class LeDeviceListAdapter extends RecyclerView.Adapter {
    /**
     * Raw list holding BluetoothDevice objects; getItem casts on read, and contains() uses
     * BluetoothDevice equality to block duplicates.
     */
    private ArrayList mLeDevices;
    private OnDeviceChosenListener listener;

    public interface OnDeviceChosenListener {
        void onDeviceChosen(BluetoothDevice device);
    }

    private String unknownDeviceText;

    public LeDeviceListAdapter(Context ctx, OnDeviceChosenListener listener) {
        mLeDevices = new ArrayList<>();
        this.listener = listener;
        unknownDeviceText = ctx.getString(R.string.unknown_device);
    }

    @Override
    public LeDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.list_item_device, null);

        final LeDeviceViewHolder viewHolder = new LeDeviceViewHolder(itemView);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION (-1) while the list is being updated;
                // getItem then returns null and the tap is ignored.
                BluetoothDevice device = getItem(viewHolder.getAdapterPosition());
                if (device != null) listener.onDeviceChosen(device);
            }
        });
        return viewHolder;
    }

    // The raw adapter type binds plain view holders; delegate to the typed variant.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((LeDeviceViewHolder) holder, position);
    }

    public void onBindViewHolder(LeDeviceViewHolder holder, int position) {
        final BluetoothDevice device = getItem(position);
        holder.deviceAddress.setText(device.getAddress());
        final String deviceName = device.getName();
        // A device may report a null or empty name, so the unknown-device string read in the
        // constructor is shown instead.
        holder.deviceName.setText( !Is.empty(deviceName) ? deviceName : unknownDeviceText);
    }

    @Override
    public int getItemCount() {
        return mLeDevices.size();
    }

    public void addDevice(BluetoothDevice device) {
        // A device already present is skipped, so repeated scan results neither duplicate rows nor
        // refresh the view.
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device);
            notifyDataSetChanged();
        }
    }

    public void addDeviceTop(BluetoothDevice device) {
        if (!mLeDevices.contains(device)) {
            // Inserting at index 0 shifts every existing row down one place; notifyDataSetChanged
            // redraws them all.
            mLeDevices.add(0, device);
            notifyDataSetChanged();
        }
    }

    private BluetoothDevice getItem(int position) {
        // Only negative positions are mapped to null; a position at or past the list size still
        // throws from ArrayList.get.
        final BluetoothDevice device = position >= 0 ?
                (BluetoothDevice) mLeDevices.get(position) : null;
        return device;
    }

    public class LeDeviceViewHolder extends RecyclerView.ViewHolder {
        TextView deviceAddress;
        TextView deviceName;

        public LeDeviceViewHolder(View itemView) {
            super(itemView);
            deviceAddress = (TextView) itemView.findViewById(R.id.list_item_device_address);
            deviceName = (TextView) itemView.findViewById(R.id.list_item_device_name);
        }
    }
}
