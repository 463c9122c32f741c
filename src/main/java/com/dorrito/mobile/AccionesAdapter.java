/*
 * Feeds a spinner with Record items, showing each item's "descripcion" value as its label. The
 * closed spinner and its dropdown rows use different layouts, but both go through getCustomView,
 * which inflates a row only when no recycled view is given and reuses the label cached in the
 * row's tag.
 */
package com.dorrito.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dorrito.mobile.lib.Record;

import java.util.List;

public class AccionesAdapter extends ArrayAdapter<Record> implements SpinnerAdapter {
	
	public AccionesAdapter(Context context, int textViewResourceId, List<Record> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent, R.layout.spinner_dropdown_item, R.id.spinner_dropdown_item_label);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent, R.layout.spinner_item, R.id.spinner_item_label);
	}
	
	public View getCustomView(int position, View convertView, ViewGroup parent, int pResourceLayoutId, int pResourceTextViewId) {
		View v = convertView;
		TextView lblDescripcion = null;
		if (v == null) {
			LayoutInflater ltInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = ltInflater.inflate(pResourceLayoutId, null);
			lblDescripcion = (TextView) v.findViewById(pResourceTextViewId);
			// The label is kept in the tag so recycled rows skip findViewById; a recycled view
			// must come from a layout that set this tag.
			v.setTag(lblDescripcion);
		} else {
			lblDescripcion = (TextView) v.getTag();
		}
		Record dato = getItem(position);
		// With a null item the label is not set, so a recycled row keeps whatever text it showed
		// before.
		if (dato != null) {
			lblDescripcion.setText(dato.getAsString("descripcion"));
		}
		return v;
	}

}
