/*
 * Keeps each found reader as a three-string array of name, address and pairing label; getView
 * shows the name and the label. Positions index the same list for getItem and getDeviceInfo.
 */
package com.sydetia.pos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.shop.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索到的刷卡器列表 (name, address, bonded). getDeviceInfo gives the name that openDevice takes.
 */
public class BluetoothAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String[]> devices = new ArrayList<String[]>();

	public BluetoothAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/** Adds a found reader once (call on the UI thread). */
	public void addDevice(String name, String address, boolean bonded) {
		// Duplicates are matched on address (index 1), not name, so two readers with the same name
		// both appear.
		for (String[] d : devices) {
			if (d[1].equals(address)) {
				return;
			}
		}
		// The bonded flag is stored as its display label, not as a boolean.
		devices.add(new String[] { name, address, bonded ? "已配对" : "未配对" });
		notifyDataSetChanged();
	}

	public void clear() {
		devices.clear();
		notifyDataSetChanged();
	}

	public String getDeviceInfo(int position) {
		// Returns the name (index 0), not the address.
		return devices.get(position)[0];
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row view is reused and only its two texts are replaced.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mpos_choose_bluetooth_item, null);
		}
		String[] d = devices.get(position);
		((TextView) convertView.findViewById(R.id.tv_qpos_name)).setText(d[0]);
		((TextView) convertView.findViewById(R.id.tv_bond_status)).setText(d[2]);
		return convertView;
	}
}
