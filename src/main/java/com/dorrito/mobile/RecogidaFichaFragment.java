/*
 * Shows one collection record (recogida) on the recogida_ficha layout. The lifecycle overrides
 * only call through, apart from onActivityCreated, which passes the saved bundle to
 * restoreInstanceState. The host calls cargaDatos with a Record once the view exists. cargaDatos
 * fills always-shown fields through Util.SetTextView and the RecogidasDao getters, and shows or
 * hides the optional ones by whether they hold data.
 */
package com.dorrito.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrito.mobile.dao.RecogidasDao;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;

/**
 * Inherits mApplication from RouteFragment, which is set only when the host is a RouteActivity or
 * RouteActionBarActivity.
 */
public class RecogidaFichaFragment extends RouteFragment
{
	@Override
	public void onCreate(Bundle pState) {
        super.onCreate(pState);
    }

    @Override
    public void onActivityCreated(Bundle pState) {
        super.onActivityCreated(pState);
        // pState is null on a first creation, so restoreInstanceState has to accept null.
        restoreInstanceState(pState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle pState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.recogida_ficha, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

	@Override
	public void onSaveInstanceState(Bundle pState) {
		super.onSaveInstanceState(pState);
	}

	public void restoreInstanceState(Bundle pState) {
	}

    /**
     * Views are looked up through the activity, so this must run once the fragment's layout is
     * attached. Empty fields hide their label and value or their row. Fields with data make them
     * visible again, so reloading a record that has a field after one that lacked it shows it.
     */
    protected void cargaDatos(Record pRecogida)
    {
		// Every lookup searches the whole activity hierarchy rather than this fragment's root
		// view, so these ids must not be reused elsewhere in the activity, or the first match is
		// the one filled.
		TextView lblEstado = (TextView) getActivity().findViewById(R.id.recogida_lbl_estado);

		TextView lblAlbaranEtiqueta = (TextView) getActivity().findViewById(R.id.recogida_lbl_albaran_etiqueta);
		TextView lblAlbaranValor = (TextView) getActivity().findViewById(R.id.recogida_lbl_albaran_valor);
		TextView lblContactoEtiqueta = (TextView) getActivity().findViewById(R.id.recogida_lbl_contacto_etiqueta);
		TextView lblContactoValor = (TextView) getActivity().findViewById(R.id.recogida_lbl_contacto_valor);
		TextView lblDestinatarioEtiqueta = (TextView) getActivity().findViewById(R.id.recogida_lbl_destinatario_etiqueta);
		TextView lblDestinatarioValor = (TextView) getActivity().findViewById(R.id.recogida_lbl_destinatario_valor);
		LinearLayout lytBultos = (LinearLayout) getActivity().findViewById(R.id.recogida_lyt_bultos);
		TextView lblBultosValor = (TextView) getActivity().findViewById(R.id.recogida_lbl_bultos_valor);
		LinearLayout lytPeso = (LinearLayout) getActivity().findViewById(R.id.recogida_lyt_peso);
		TextView lblPesoValor = (TextView) getActivity().findViewById(R.id.recogida_lbl_peso_valor);
		TextView lblHorarioEtiqueta = (TextView) getActivity().findViewById(R.id.recogida_lbl_horario_etiqueta);
		TextView lblHorarioValor = (TextView) getActivity().findViewById(R.id.recogida_lbl_horario_valor);
		LinearLayout lytCobrar = (LinearLayout) getActivity().findViewById(R.id.recogida_lyt_cobrar);
		TextView lblCobrarValor = (TextView) getActivity().findViewById(R.id.recogida_lbl_cobrar_valor);
		TextView lblObservacionesEtiqueta = (TextView) getActivity().findViewById(R.id.recogida_lbl_observaciones_etiqueta);
		TextView lblObservacionesValor = (TextView) getActivity().findViewById(R.id.recogida_lbl_observaciones_valor);

		// Numeric fields go through the same Util.isNotEmpty test as the strings below, and the
		// observaciones come as bytes turned into text by Util.toString.
		String lAlbaran = pRecogida.getAsString("albaran");
		String lContacto = pRecogida.getAsString("remitente_contacto");
		String lDestinatario = pRecogida.getAsString("destinatario");
		Integer lBultos = pRecogida.getAsInteger("bultos");
		Double lPeso = pRecogida.getAsDouble("peso");
		String lEstado = pRecogida.getAsString("estado");
		String lEstadoDescripcion = pRecogida.getAsString("estado_descripcion");
		// The schedule text is built by RouteCore from the whole record rather than read from a
		// single field.
		String lHorario = RouteCore.getRecogidaHorarioAsString(pRecogida);
		Double lCobrar = pRecogida.getAsDouble("cobrar");
		String lObservaciones = Util.toString(pRecogida.getAsByteArray("observaciones"));

		// Visibility depends on the estado code, while the text shown is estado_descripcion.
		if (Util.isNotEmpty(lEstado)) {
			lblEstado.setText(lEstadoDescripcion);
			lblEstado.setVisibility(View.VISIBLE);
		} else {
			lblEstado.setVisibility(View.GONE);
		}
		// Fields set through Util.SetTextView have no hide branch, so they always keep their place
		// in the layout.
		Util.SetTextView(getActivity(), R.id.recogida_lbl_valor, RecogidasDao.getR_etiqueta(pRecogida));
		if (Util.isNotEmpty(lAlbaran)) {
			lblAlbaranValor.setText(lAlbaran);
			lblAlbaranEtiqueta.setVisibility(View.VISIBLE);
			lblAlbaranValor.setVisibility(View.VISIBLE);
		} else {
			lblAlbaranEtiqueta.setVisibility(View.GONE);
			lblAlbaranValor.setVisibility(View.GONE);
		}
		// Bultos, peso and cobrar hide their whole row layout, whereas the other optional fields
		// hide a label and value pair.
		if (Util.isNotEmpty(lBultos)) {
			lblBultosValor.setText(lBultos.toString());
			lytBultos.setVisibility(View.VISIBLE);
		} else {
			lytBultos.setVisibility(View.GONE);
		}
		if (Util.isNotEmpty(lPeso)) {
			// String.format uses the default locale, so 12.5 shows as "12,50 Kg." on a Spanish
			// device and "12.50 Kg." on an English one; the same holds for the amount in euros.
			lblPesoValor.setText(String.format("%.2f", lPeso) + " Kg.");
			lytPeso.setVisibility(View.VISIBLE);
		} else {
			lytPeso.setVisibility(View.GONE);
		}
		Util.SetTextView(getActivity(), R.id.recogida_lbl_servicio_valor, RecogidasDao.getR_servicio_nombre(pRecogida));
		Util.SetTextView(getActivity(), R.id.recogida_lbl_remitente, RecogidasDao.getR_remitente(pRecogida));
    	Util.SetTextView(getActivity(), R.id.recogida_lbl_domicilio, RecogidasDao.getR_remitente_domicilio(pRecogida));
    	// The postal code and town are always joined with ", ", for example a code and "Madrid"
    	// become the code, a comma and the town, even when one part is empty.
    	Util.SetTextView(getActivity(), R.id.recogida_lbl_poblacion, RecogidasDao.getR_remitente_postal(pRecogida) + ", " + RecogidasDao.getR_remitente_poblacion(pRecogida));
		if (Util.isNotEmpty(lContacto)) {
			lblContactoValor.setText(lContacto);
			lblContactoValor.setVisibility(View.VISIBLE);
			lblContactoEtiqueta.setVisibility(View.VISIBLE);
		} else {
			lblContactoValor.setVisibility(View.GONE);
			lblContactoEtiqueta.setVisibility(View.GONE);
		}
		if (Util.isNotEmpty(lDestinatario)) {
			lblDestinatarioValor.setText(lDestinatario);
			lblDestinatarioEtiqueta.setVisibility(View.VISIBLE);
			lblDestinatarioValor.setVisibility(View.VISIBLE);
		} else {
			lblDestinatarioEtiqueta.setVisibility(View.GONE);
			lblDestinatarioValor.setVisibility(View.GONE);
		}
		if (Util.isNotEmpty(lCobrar)) {
			lblCobrarValor.setText(String.format("%.2f", lCobrar) + " Eur");
			lytCobrar.setVisibility(View.VISIBLE);
		} else {
			lytCobrar.setVisibility(View.GONE);
		}
		if (Util.isNotEmpty(lHorario)) {
			// The value text carries its own "Horario: " prefix in addition to the separate label
			// view.
			lblHorarioValor.setText("Horario: " + lHorario);
			lblHorarioEtiqueta.setVisibility(View.VISIBLE);
			lblHorarioValor.setVisibility(View.VISIBLE);
		} else {
			lblHorarioEtiqueta.setVisibility(View.GONE);
			lblHorarioValor.setVisibility(View.GONE);
		}
		if (Util.isNotEmpty(lObservaciones)) {
			lblObservacionesValor.setText(lObservaciones);
			lblObservacionesEtiqueta.setVisibility(View.VISIBLE);
			lblObservacionesValor.setVisibility(View.VISIBLE);
		} else {
			lblObservacionesEtiqueta.setVisibility(View.GONE);
			lblObservacionesValor.setVisibility(View.GONE);
		}
    }
}
