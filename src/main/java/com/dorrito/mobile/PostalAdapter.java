/*
 * Shows a list of postal-code strings in a spinner, with one layout for the closed spinner and
 * another for its drop-down rows. getView and getDropDownView both hand off to getCustomView and
 * differ only in the layout and label ids they pass.
 */
package com.dorrito.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner of postal codes (plain strings), drawn like AccionesAdapter.
 */
public class PostalAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

	public PostalAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, R.layout.spinner_dropdown_item, R.id.spinner_dropdown_item_label);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, R.layout.spinner_item, R.id.spinner_item_label);
	}

	/**
	 * Reuses convertView when it is given. A newly inflated row stores its label TextView as its
	 * tag, so later binds skip findViewById and only set the text of the item at position.
	 */
	public View getCustomView(int position, View convertView, int pResourceLayoutId, int pResourceTextViewId) {
		View v = convertView;
		if (v == null) {
			LayoutInflater ltInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = ltInflater.inflate(pResourceLayoutId, null);
			v.setTag(v.findViewById(pResourceTextViewId));
		}
		((TextView) v.getTag()).setText(getItem(position));
		return v;
	}
}
