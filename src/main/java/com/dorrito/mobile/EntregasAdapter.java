/*
 * Binds delivery and pickup records to list rows and narrows them with a text search and a
 * postal-code choice. Two list references are kept: mValues is the full set and mValuesFiltrados
 * is what getCount, getItem and getView read, so every position the adapter hands out is a
 * position in the filtered list. PropiedadFilter rebuilds mValuesFiltrados from mValues on a
 * background thread and publishes it back, after which the list redraws. A position-keyed
 * selection set is kept alongside, while the highlight each row shows comes from the record's own
 * "selected" field.
 */
package com.dorrito.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Maneja la visualización de las entregas en la lista
 * 
 */
public class EntregasAdapter extends ArrayAdapter<Record> implements Filterable {

	/**
	 * Full set of records; it starts as the same list object passed to the constructor and to
	 * ArrayAdapter, so changes through one are seen by the other until addAll swaps in another
	 * list.
	 */
	public List<Record> mValues;
	/**
	 * Records currently shown; this is the same object as mValues until a filter result is
	 * published, after which it is a separate list, and add or remove on mValues stays hidden
	 * until the next filtering.
	 */
	public List<Record> mValuesFiltrados;
	int mTextViewResourceId;
	/**
	 * Positions toggled on; only true entries are ever stored, so its size is the number of
	 * selected positions.
	 */
	private SparseBooleanArray selectedItems;

	public EntregasAdapter(Activity context, int textViewResourceId, List<Record> objects) {
		super(context, textViewResourceId, objects);

		mTextViewResourceId = textViewResourceId;
		mValues = objects;
		mValuesFiltrados = objects;
		selectedItems = new SparseBooleanArray();
	}

	/**
	 * Sustituye la lista de valores y la lista filtrada por la indicada
	 * 
	 * @param pRecords nuevos valores
	 */
	public void addAll(List<Record> pRecords) {
		// Both references point at the given list, dropping any earlier filter result; the list
		// held by ArrayAdapter itself is not touched here.
		mValues = pRecords;
		mValuesFiltrados = pRecords;
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		// super.clear empties the list held by ArrayAdapter, which is the same object as mValues
		// until addAll replaces it; mValues is then cleared explicitly to cover the case where it
		// has been replaced.
		super.clear();
		mValues.clear();
		// Pointing the shown list back at mValues discards any stale filter result, so getCount
		// drops to 0 at once.
		mValuesFiltrados = mValues;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Counts only filtered records, so the list shows nothing beyond the current filter.
		return mValuesFiltrados.size();
	}

	@Override
	public Record getItem(int position) {
		return mValuesFiltrados.get(position);
	}

	public List<Record> getItems() {
		return mValuesFiltrados;
	}

	@Override
	public void add(Record item) {
		// Only the full list changes; the row shows at once only while mValuesFiltrados is still
		// the same object as mValues, otherwise after the next filter run.
		mValues.add(item);
		notifyDataSetChanged();
	}

	@Override
	public void remove(Record item) {
		mValues.remove(item);
		notifyDataSetChanged();
	}

	/**
	 * Builds the whole key list on each call, so the cost grows with the number of selected
	 * positions.
	 */
	public boolean isSelected(int position) {
		return getSelectedItems().contains(position);
	}

	public void toggleSelection(int position) {
		// A stored position means selected; deleting instead of storing false keeps size() equal
		// to the selected count. Example: toggling 3 twice leaves the set empty.
		if (selectedItems.get(position, false)) {
			selectedItems.delete(position);
		} else {
			selectedItems.put(position, true);
		}
		notifyDataSetChanged();
	}

	public void clearSelection() {
		selectedItems.clear();
		notifyDataSetChanged();
	}

	public int getSelectedItemCount() {
		return selectedItems.size();
	}

	public List<Integer> getSelectedItems() {
		// SparseBooleanArray keeps its keys sorted, so the returned positions are ascending;
		// toggling 5 and then 2 gives [2, 5].
		List<Integer> items = new ArrayList(selectedItems.size());
		for (int i = 0; i < selectedItems.size(); i++) {
			items.add(selectedItems.keyAt(i));
		}
		return items;
	}

	public long getItemId(int position) {
		// The row id is just the filtered position, so the same record can get a different id
		// after refiltering.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// Only freshly inflated rows look up their child views; recycled rows reuse the holder
		// stored in the tag.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(mTextViewResourceId, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.item_tabla = (TextView) v.findViewById(R.id.ruta_item_tabla);
			viewHolder.item_etiqueta = (TextView) v.findViewById(R.id.ruta_item_etiqueta);
			viewHolder.item_bultos = (TextView) v.findViewById(R.id.ruta_item_bultos);
			viewHolder.item_nombre = (TextView) v.findViewById(R.id.ruta_item_nombre);
			viewHolder.item_domicilio = (TextView) v.findViewById(R.id.ruta_item_domicilio);
			viewHolder.item_postal = (TextView) v.findViewById(R.id.ruta_item_postal);
			viewHolder.item_servicio = (TextView) v.findViewById(R.id.ruta_item_servicio);
			viewHolder.item_estado = (TextView) v.findViewById(R.id.ruta_item_estado);
			viewHolder.item_concertado = (TextView) v.findViewById(R.id.ruta_item_concertado);
			viewHolder.item_franja_horaria = (TextView) v.findViewById(R.id.ruta_item_franja_horaria);
			viewHolder.item_horario = (TextView) v.findViewById(R.id.ruta_item_horario);
			viewHolder.item_mensaje = (ImageView) v.findViewById(R.id.ruta_item_img_mensaje);
			viewHolder.item_horario_pendiente = (ImageView) v.findViewById(R.id.ruta_item_img_horario);
			viewHolder.chkSelected = (CheckBox) v.findViewById(R.id.ruta_item_check);
			// The row's original background is kept so that a recycled row that was greyed for a
			// status can be restored later.
			viewHolder.fondo = v.getBackground();

			v.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) v.getTag();
		Record lRecord = this.getItem(position);

		// Every text and visibility below is set in each branch because a recycled row keeps
		// whatever the previous record left on it.
		if (lRecord != null) {
			String lTabla = lRecord.getAsString("tabla");
			String lServicioHora = lRecord.getAsString("servicio_hora");
			boolean lValija = lRecord.getAsBoolean("valija");
			String lFechaConcertada = lRecord.getAsString("fecha_concertada");
			String lHorarioConcertado = lRecord.getAsString("horario_concertado");
			String lEstadoDescripcion = lRecord.getAsString("estado_descripcion");
			String lConcertarOpcion = lRecord.getAsString("concertar_opcion");
			int lHorarioIndicar = 0;
			// horario_indicar and punto_id are read only when Util.getBoolean accepts the tabla
			// value against "E"; otherwise both stay 0.
			if (Util.getBoolean(lTabla, "E", true)) {
				lHorarioIndicar = lRecord.getAsInteger("horario_indicar");
			}
			String lHorarioInicio = lRecord.getAsString("horario_inicio");
			String lHorarioFin = lRecord.getAsString("horario_fin");
			String lHorario = null;
			// The pickup schedule text is built only for the "R" table; for other rows lHorario
			// stays null and the schedule line is hidden further down.
			if (Util.getBoolean(lTabla, "R", true)) {
				lHorario = RouteCore.getRecogidaHorarioAsString(lRecord);
			}
			String lEtiqueta = lRecord.getAsString("etiqueta");
			int lPuntoId = 0;

			if (Util.getBoolean(lTabla, "E", true)) {
				lPuntoId = lRecord.getAsInteger("punto_id");
			}

			// Selected
			Boolean lSelected = Util.isNotEmpty(lRecord.getAsBoolean("selected"));

			holder.item_tabla.setText("");
			// Icon precedence: a service time wins, then the "R" table, then the valija flag, else
			// the generic icon. A valija record with servicio_hora set therefore gets the services
			// icon.
			if (Util.isNotEmpty(lServicioHora)) {
				holder.item_tabla.setBackgroundResource(R.drawable.ic_ruta_servicios);
			} else {
				if (Util.getBoolean(lTabla, "R", true)) {
					holder.item_tabla.setBackgroundResource(R.drawable.ic_ruta_recogidas);
				} else {
					if (lValija) {
						holder.item_tabla.setBackgroundResource(R.drawable.ic_ruta_valijas);
					} else {
						holder.item_tabla.setBackgroundResource(R.drawable.ic_ruta_todas);
					}
				}
			}
			holder.item_etiqueta.setText(lEtiqueta);
			holder.item_bultos.setText("B." + Util.NullToBlank(lRecord.getAsInteger("bultos")));
			// Rows on the "E" side show recipient fields, each hidden when empty, and the city
			// line needs both postal and town. Other rows show the sender fields unconditionally.
			if (Util.getBoolean(lTabla, "E", true)) {
				String lDestinatario = lRecord.getAsString("destinatario");
				String lDomicilio = lRecord.getAsString("destinatario_domicilio");
				String lPostal = lRecord.getAsString("destinatario_postal");
				String lPoblacion = lRecord.getAsString("destinatario_poblacion");

				if (Util.isNotEmpty(lDestinatario)) {
					holder.item_nombre.setText(lDestinatario);
					holder.item_nombre.setVisibility(View.VISIBLE);
				} else
					holder.item_nombre.setVisibility(View.GONE);

				if (Util.isNotEmpty(lDomicilio)) {
					holder.item_domicilio.setText(lDomicilio);
					holder.item_domicilio.setVisibility(View.VISIBLE);
				} else
					holder.item_domicilio.setVisibility(View.GONE);

				if (Util.isNotEmpty(lPoblacion) && Util.isNotEmpty(lPostal)) {
					holder.item_postal.setText(lPostal + " - " + lPoblacion);
					holder.item_postal.setVisibility(View.VISIBLE);
				} else
					holder.item_postal.setVisibility(View.GONE);
			} else {
				String lRemitente = lRecord.getAsString("remitente");
				String lDomicilio = lRecord.getAsString("remitente_domicilio");
				String lPostal = lRecord.getAsString("remitente_postal");
				String lPoblacion = lRecord.getAsString("remitente_poblacion");

				holder.item_nombre.setText(lRemitente);
				holder.item_nombre.setVisibility(View.VISIBLE);

				holder.item_domicilio.setText(lDomicilio);
				holder.item_domicilio.setVisibility(View.VISIBLE);

				holder.item_postal.setText(lPostal + " - " + lPoblacion);
				holder.item_postal.setVisibility(View.VISIBLE);
			}
			holder.item_servicio.setText(Util.NullToBlank(lServicioHora));
			// Visibility follows the text actually set, so a null service time becomes blank and
			// hides the line.
			if (Util.isEmptyString(holder.item_servicio.getText().toString())) {
				holder.item_servicio.setVisibility(View.GONE);
			} else {
				holder.item_servicio.setVisibility(View.VISIBLE);
			}

			// A non-empty concertar_opcion picks one of the known arrangement messages and shows
			// the message icon; for "fecha" the text mentions a point when Util.isNotEmpty accepts
			// punto_id.
			if (Util.isNotEmpty(lConcertarOpcion)) {
				if ("pendiente".equals(lConcertarOpcion)) {
					holder.item_concertado.setText("NO ENTREGAR. Pendiente de concertar la entrega por ATC.");
				} else if ("fecha".equals(lConcertarOpcion)) {
					if (Util.isNotEmpty(lPuntoId)) {
						holder.item_concertado.setText("El destinatario ha solicitado la entrega en PUNTO para fecha " + lFechaConcertada);
					} else {
						holder.item_concertado.setText("El destinatario ha solicitado la entrega para fecha " + lFechaConcertada);
					}
				} else if ("direccion".equals(lConcertarOpcion)) {
					holder.item_concertado.setText("El destinatario ha solicitado la entrega en nueva dirección.");
				} else if ("punto".equals(lConcertarOpcion)) {
					holder.item_concertado.setText("El destinatario ha solicitado la entrega en Punto de Cercanía.");
				} else if ("horario".equals(lConcertarOpcion)) {
					if (Util.isNotEmpty(lHorarioConcertado)) {
						holder.item_concertado.setText("El destinatario ha solicitado la entrega en el horario " + lHorarioConcertado);
					} else
						holder.item_concertado.setText("El destinatario ha solicitado la entrega más tarde");
				}
				holder.item_mensaje.setVisibility(View.VISIBLE);
				holder.item_concertado.setVisibility(View.VISIBLE);
			} else {
				// Without an arrangement, a point id alone still shows "Entrega en Punto"; the
				// message icon is set INVISIBLE, not GONE, so its space stays reserved.
				if (Util.isNotEmpty(lPuntoId)) {
					holder.item_concertado.setText("Entrega en Punto");
					holder.item_mensaje.setVisibility(View.INVISIBLE);
					holder.item_concertado.setVisibility(View.VISIBLE);
				} else {
					holder.item_mensaje.setVisibility(View.INVISIBLE);
					holder.item_concertado.setVisibility(View.GONE);
				}
			}
			// A status description greys the row; rows without one get the saved background back,
			// which matters when the view was recycled from a greyed row.
			if (Util.isEmptyString(lEstadoDescripcion)) {
				holder.item_estado.setVisibility(View.GONE);
				v.setBackgroundDrawable(holder.fondo);
			} else {
				holder.item_estado.setVisibility(View.VISIBLE);
				holder.item_estado.setText(lEstadoDescripcion);
				v.setBackgroundResource(R.color.grisD);
			}
			// A non-zero horario_indicar shows the pending-time icon in place of the time window;
			// the window itself needs both a start and an end.
			if (lHorarioIndicar != 0) {
				holder.item_horario_pendiente.setVisibility(View.VISIBLE);
				holder.item_franja_horaria.setVisibility(View.GONE);
			} else {
				holder.item_horario_pendiente.setVisibility(View.INVISIBLE);
				if (Util.isNotEmpty(lHorarioInicio) && Util.isNotEmpty(lHorarioFin)) {
					holder.item_franja_horaria.setVisibility(View.VISIBLE);
					holder.item_franja_horaria.setText("Franja horario de paso: " + lHorarioInicio + " - " + lHorarioFin);
				} else {
					holder.item_franja_horaria.setVisibility(View.GONE);
				}
			}
			if (Util.isNotEmpty(lHorario)) {
				holder.item_horario.setText("Horario: " + lHorario);
				holder.item_horario.setVisibility(View.VISIBLE);
			} else
				holder.item_horario.setVisibility(View.GONE);

			// The row highlight comes from the record's selected field, not from selectedItems.
			v.setSelected(lSelected);
		} else {
			// Null record: every field is blanked so content from a recycled row does not show.
			holder.item_tabla.setText("");
			holder.item_etiqueta.setText("");
			holder.item_bultos.setText("");
			holder.item_nombre.setText("");
			holder.item_domicilio.setText("");
			holder.item_postal.setText("");
			holder.item_servicio.setText("");
			holder.item_estado.setVisibility(View.GONE);
			holder.item_concertado.setVisibility(View.GONE);
			holder.item_franja_horaria.setVisibility(View.GONE);
			holder.item_mensaje.setVisibility(View.INVISIBLE);
			holder.item_horario_pendiente.setVisibility(View.INVISIBLE);
			holder.item_horario.setVisibility(View.GONE);
			holder.chkSelected.setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * Created lazily by getFilter and then reused, so the chosen postal stays in place between
	 * searches.
	 */
	private PropiedadFilter filter;

	class ViewHolder {

		protected TextView item_tabla;
		protected TextView item_etiqueta;
		protected TextView item_bultos;
		protected TextView item_nombre;
		protected TextView item_domicilio;
		protected TextView item_postal;
		protected TextView item_servicio;
		protected TextView item_estado;
		protected TextView item_concertado;
		protected TextView item_franja_horaria;
		protected ImageView item_mensaje;
		protected ImageView item_horario_pendiente;
		protected TextView item_horario;
		protected CheckBox chkSelected;
		protected Drawable fondo;

	}

	/**
	 * The postal is set before filter() starts the background run, so that run reads the new
	 * value.
	 */
	public void filtrar(String pPostal, String pSearch) {
		getFilter().setPostal(pPostal);
		getFilter().filter(pSearch);
	}

	@Override
	public PropiedadFilter getFilter() {
		if (filter == null) {
			filter = new PropiedadFilter();
		}
		return filter;
	}

	public class PropiedadFilter extends Filter {
		/**
		 * Sentinel postal meaning no postal restriction; the activity inserts the same text as the
		 * spinner's first entry.
		 */
		public static final String mTodos = "Todos";
		protected String mPostal = mTodos;

		public void setPostal(String pPostal) {
			mPostal = pPostal;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence pConstraint) {
			FilterResults lResult = new FilterResults();
			// The query is upper-cased with the device locale before matching; an empty query
			// skips text matching and keeps the full list.
			String constraint_find = pConstraint.toString().toUpperCase(Locale.getDefault());
			// Filtering always starts from mValues, so both narrowing and widening the query work
			// from the full set.
			List<Record> filt = mValues;

			if (Util.isNotEmpty(constraint_find)) {
				try {
					filt = (List<Record>) Util.filterlistByProps(filt, new String[] { "referencia", "etiqueta", "albaran", "remitente",
							"destinatario", "destinatario_domicilio", "destinatario_poblacion", "numero",
							"etiqueta", "remitente", "remitente_domicilio", "remitente_poblacion",
							"remitente_contacto", "destinatario" }, constraint_find);
				} catch (Exception e) {
					// On any failure the text match is dropped and filt stays the full list, so an
					// error does not empty the list.
					Logs.add(Logs.ERROR, "EntregasAdapter.performFiltering", null, e);
				}
			}

			// Postal narrowing runs after the text search and keeps records whose postal
			// Util.getBoolean accepts against mPostal; for example, query "CALLE" with postal
			// "28001" leaves only text matches in 28001.
			if (!mTodos.equals(mPostal)) {
				// Recorre la lista filtrada y guarda en una nueva los elementos del postal seleccionado
				List<Record> filt2 = new ArrayList<Record>();
				int l = filt.size();

				for (int i = 0; i < l; i++) {
					Record m = filt.get(i);

					if (Util.getBoolean(m.getAsString("postal"), mPostal, true))
						filt2.add(m);
				}
				lResult.count = filt2.size();
				lResult.values = filt2;
			} else {
				lResult.count = filt.size();
				lResult.values = filt;
			}
			return lResult;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// Runs on the main thread and replaces the shown list; positions from then on,
			// including those held in selectedItems, refer to this new list.
			mValuesFiltrados = (List<Record>) results.values;
			notifyDataSetChanged();
		}
	}
}
