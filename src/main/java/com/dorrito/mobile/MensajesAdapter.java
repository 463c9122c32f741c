/*
 * Renders each message Record as a list row that shows only its remitente, with a fixed
 * placeholder when the remitente is empty. Rows are recycled: a view is inflated only when
 * convertView is null, and its TextView is cached in a ViewHolder stored as the view's tag.
 */
package com.dorrito.mobile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;

import java.util.List;

public class MensajesAdapter extends ArrayAdapter<Record> {
    public List<Record> mValues;

    public MensajesAdapter(Activity context, int textViewResourceId, List<Record> objects) {
        super(context, textViewResourceId, objects);

        // Keeps the same list reference that was handed to ArrayAdapter.
        mValues = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Inflates a new row and caches its label only when there is no recycled view. A recycled
        // row already carries its ViewHolder tag.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.mensaje_item, null);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.item_remitente = (TextView) v.findViewById(R.id.mensaje_item_remitente);

            v.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) v.getTag();

        Record lRecord = getItem(position);

        if (lRecord != null) {
            String lRemitente = lRecord.getAsString("remitente");
            // An empty remitente is shown as the literal text REMITENTE.
            if( Util.isEmpty( lRemitente ) ){
                lRemitente = "REMITENTE";
            }
            holder.item_remitente.setText(lRemitente);
        } else {
            holder.item_remitente.setText("");
        }

        return v;
    }

    class ViewHolder {
        protected TextView item_remitente;
    }
}
