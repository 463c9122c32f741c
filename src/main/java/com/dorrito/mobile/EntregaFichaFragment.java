/*
 * Displays the detail sheet of one delivery record. onCreateView only inflates the layout. A
 * caller then passes the record to cargar, which stores it in mEntrega, looks up every label and
 * layout through getView() in estableceVistas, and fills them in cargaDatos. cargar therefore
 * needs the view to exist already, because getView() returns null until onCreateView has returned.
 * Most fields follow one pattern: the label and value are shown and filled when the record's value
 * is non-empty, and set to GONE otherwise. The estado, concertar and horario blocks toggle a whole
 * LinearLayout instead.
 */
package com.dorrito.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrito.mobile.dao.EntregasDao;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;

public class EntregaFichaFragment extends RouteFragment {

	/**
	 * Record currently on screen. cargaDatos reads every value from it, so cargar must set it
	 * before that method runs.
	 */
	protected Record mEntrega;
	
	/**
	 * Fields come in Etiqueta/Valor pairs that cargaDatos mostly hides or shows together; only the
	 * Valor views ever receive text. All of them stay null until estableceVistas runs.
	 */
	TextView lblEtiquetaEtiqueta;
	TextView lblEtiquetaValor;
	TextView lblReferenciaEtiqueta;
	TextView lblReferenciaValor;
	TextView lblAlbaranEtiqueta;
	TextView lblAlbaranValor;
	TextView lblServicioEtiqueta;
	TextView lblServicioValor;
	TextView lblRemitenteEtiqueta;
	TextView lblRemitenteValor;
	TextView lblDestinatarioEtiqueta;
	TextView lblDestinatarioValor;
	TextView lblDomicilioEtiqueta;
	TextView lblDomicilioValor;
	TextView lblPoblacionEtiqueta;
	TextView lblPoblacionValor;
	TextView lblTelefonoEtiqueta;
	TextView lblTelefonoValor;
	TextView lblTelefono2Etiqueta;
	TextView lblTelefono2Valor;
	TextView lblBultosEtiqueta;
	TextView lblBultosValor;
	TextView lblCobrarEtiqueta;
	TextView lblCobrarValor;
	TextView lblObservacionesEtiqueta;
	TextView lblObservacionesValor;
	TextView lblMensajeEtiqueta;
	TextView lblMensajeValor;	
	TextView lblHorarioValor;	
	TextView lblConcertadoValor;
	TextView lblConcertarMensajeValor;
	TextView lblConcertarObservacionesValor;
	TextView lblEstadoEtiqueta;
	TextView lblEstadoValor;
	/**
	 * Containers for the estado, horario and concertar blocks. cargaDatos hides or shows each one
	 * as a unit, on top of any toggling of its children.
	 */
	LinearLayout lytEstado;	
	LinearLayout lytHorario;
	LinearLayout lytConcertar;

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pState) {

		// Passing false leaves it to the fragment framework to add the returned view to
		// pContainer.
		View lRootView = pInflater.inflate(R.layout.entrega_ficha, pContainer, false);

        return lRootView;
    }
	
	/**
	 * Entry point for showing a record. Views are looked up again on every call, so it must come
	 * after onCreateView. Otherwise getView() is null and the first lookup throws
	 * NullPointerException.
	 */
	public void cargar(Record pEntrega) {
		
		mEntrega = pEntrega;
		
		// Order matters here. cargaDatos writes to the view fields, and only estableceVistas
		// assigns them.
		estableceVistas();
		cargaDatos();
		
	}

	/**
	 * Binds each field to its view by resource id. findViewById returns null for an id missing
	 * from the layout, and cargaDatos would then fail on the first call on that view.
	 */
	public void estableceVistas() {

		lytEstado = (LinearLayout)getView().findViewById(R.id.entrega_lyt_estado);
		lblEstadoEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_estado_etiqueta);
		lblEstadoValor = (TextView)getView().findViewById(R.id.entrega_lbl_estado_valor);
		
		lytConcertar = (LinearLayout)getView().findViewById(R.id.entrega_lyt_concertar);
		lblConcertadoValor = (TextView)getView().findViewById(R.id.entrega_lbl_concertado_valor);
		lblConcertarMensajeValor = (TextView)getView().findViewById(R.id.entrega_lbl_concertar_mensaje_valor);
		lblConcertarObservacionesValor = (TextView)getView().findViewById(R.id.entrega_lbl_concertar_observaciones_valor);

		lytHorario = (LinearLayout)getView().findViewById(R.id.entrega_lyt_horario);
		lblHorarioValor = (TextView)getView().findViewById(R.id.entrega_lbl_horario_valor);
		
		lblEtiquetaEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_etiqueta_etiqueta);
		lblEtiquetaValor = (TextView)getView().findViewById(R.id.entrega_lbl_etiqueta_valor);
		lblReferenciaEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_referencia_etiqueta);
		lblReferenciaValor = (TextView)getView().findViewById(R.id.entrega_lbl_referencia_valor);
		lblAlbaranEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_albaran_etiqueta);
		lblAlbaranValor = (TextView)getView().findViewById(R.id.entrega_lbl_albaran_valor);
		lblServicioEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_servicio_etiqueta);
		lblServicioValor = (TextView)getView().findViewById(R.id.entrega_lbl_servicio_valor);
		lblRemitenteEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_remitente_etiqueta);
		lblRemitenteValor = (TextView)getView().findViewById(R.id.entrega_lbl_remitente_valor);
		lblDestinatarioEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_destinatario_etiqueta);
		lblDestinatarioValor = (TextView)getView().findViewById(R.id.entrega_lbl_destinatario_valor);
		lblDomicilioEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_domicilio_etiqueta);
		lblDomicilioValor = (TextView)getView().findViewById(R.id.entrega_lbl_domicilio_valor);
		lblPoblacionEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_poblacion_etiqueta);
		lblPoblacionValor = (TextView)getView().findViewById(R.id.entrega_lbl_poblacion_valor);
		lblTelefonoEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_telefono_etiqueta);
		lblTelefonoValor = (TextView)getView().findViewById(R.id.entrega_lbl_telefono_valor);
		lblTelefono2Etiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_telefono2_etiqueta);
		lblTelefono2Valor = (TextView)getView().findViewById(R.id.entrega_lbl_telefono2_valor);
		lblBultosEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_bultos_etiqueta);
		lblBultosValor = (TextView)getView().findViewById(R.id.entrega_lbl_bultos_valor);
		lblCobrarEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_cobrar_etiqueta);
		lblCobrarValor = (TextView)getView().findViewById(R.id.entrega_lbl_cobrar_valor);
		lblObservacionesEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_observaciones_etiqueta);
		lblObservacionesValor = (TextView)getView().findViewById(R.id.entrega_lbl_observaciones_valor);
		lblMensajeEtiqueta = (TextView)getView().findViewById(R.id.entrega_lbl_mensaje_etiqueta);
		lblMensajeValor = (TextView)getView().findViewById(R.id.entrega_lbl_mensaje_valor);
		
	}
		
	/**
	 * Empty fields hide their views and fields with data show them again, so running this on the
	 * same view for another record shows what the previous record lacked.
	 */
	public void cargaDatos() {

		String lReferencia = mEntrega.getAsString("referencia");
		String lEtiqueta = mEntrega.getAsString("etiqueta");

		String lEstado = mEntrega.getAsString("estado_descripcion");
		
		String lServicioHora = mEntrega.getAsString("servicio_hora");

		String lFechaConcertada = mEntrega.getAsString("fecha_concertada");
		String lHorarioConcertado = mEntrega.getAsString("horario_concertado");

		String lConcertarOpcion = mEntrega.getAsString("concertar_opcion");
		String lConcertarMensaje = mEntrega.getAsString("concertar_mensaje");
		// Free-text values such as this one are read as byte arrays and converted with
		// Util.toString, so the emptiness checks below run on the converted string.
		String lConcertarObservaciones = Util.toString(mEntrega.getAsByteArray("concertar_observaciones"));
		
		// The value is unboxed straight into an int, so the record must hold a value for
		// horario_indicar. A null throws NullPointerException before any view is updated.
		int lHorarioIndicar = mEntrega.getAsInteger("horario_indicar");
		String lHorarioInicio = mEntrega.getAsString("horario_inicio");
		String lHorarioFin = mEntrega.getAsString("horario_fin");

		String lMensaje = Util.toString(mEntrega.getAsByteArray("mensaje"));
		String lObservaciones = Util.toString(mEntrega.getAsByteArray("observaciones"));
		
		Integer lPuntoId = mEntrega.getAsInteger("punto_id");
		
		String lDestinatario = mEntrega.getAsString("destinatario");
		String lDomicilio = mEntrega.getAsString("destinatario_domicilio");
		String lPostal = mEntrega.getAsString("destinatario_postal");
		String lPoblacion = mEntrega.getAsString("destinatario_poblacion");

		
		// estado_descripcion alone decides the estado block. When it is empty, the value view
		// keeps its old text but is hidden together with the layout.
		if (Util.isEmpty(lEstado)) {
			
			lytEstado.setVisibility(View.GONE);
			
		} else {
			
			lblEstadoValor.setText(lEstado);
			lytEstado.setVisibility(View.VISIBLE);
			
		}
		
		
		// The concertar block appears only when concertar_opcion is set. Four options are matched:
		// pendiente, fecha, direccion and horario. Any other value still shows the block, and
		// lblConcertadoValor keeps whatever text it already had.
		if (Util.isNotEmpty(lConcertarOpcion)) {
			
			if ("pendiente".equals(lConcertarOpcion)) {
				
				lblConcertadoValor.setText("NO ENTREGAR. El envío está pendiente de concertar por parte de ATC");
				
			} else if ("fecha".equals(lConcertarOpcion)) {
				
				// A non-zero punto_id changes only the wording of the "fecha" case. The date is
				// appended as stored, unformatted.
				if (Util.isNotEmpty(lPuntoId)) {
					
					lblConcertadoValor.setText("Se ha solicitado entrega en PUNTO DE CERCANCIA en fecha "+lFechaConcertada);
					
				} else {
					
					lblConcertadoValor.setText("Se ha solicitado entrega en la fecha "+lFechaConcertada);
					
				}
				
			} else if ("direccion".equals(lConcertarOpcion)) {
				
				lblConcertadoValor.setText("Se ha solicitado entrega en otra dirección.");
				
			} else if ("horario".equals(lConcertarOpcion)) {
				
				lblConcertadoValor.setText("Se ha solicitado entrega en horario "+lHorarioConcertado);
				
			}
			
			// The message and the observations each toggle their own view inside the block,
			// independently of each other and of the option matched above.
			if (Util.isNotEmpty(lConcertarMensaje)) {
			
				lblConcertarMensajeValor.setText(lConcertarMensaje);
				lblConcertarMensajeValor.setVisibility(View.VISIBLE);
				
			} else {
				
				lblConcertarMensajeValor.setVisibility(View.GONE);
				
			}
			
			if (Util.isNotEmpty(lConcertarObservaciones)) {
				
				lblConcertarObservacionesValor.setText(lConcertarObservaciones);
				lblConcertarObservacionesValor.setVisibility(View.VISIBLE);
				
			} else {
				
				lblConcertarObservacionesValor.setVisibility(View.GONE);
				
			}
			
			lytConcertar.setVisibility(View.VISIBLE);
			
		} else {
			
			lytConcertar.setVisibility(View.GONE);
			
		}

		
		// A non-zero horario_indicar takes precedence over any stored time window. Otherwise the
		// window is shown only when both ends are present. For example, inicio 09:00 and fin 14:00
		// display "Voy a entregar de 09:00 - 14:00". With only one end present, the block is
		// hidden.
		if (lHorarioIndicar!=0) {
			
			lblHorarioValor.setText("PENDIENTE DE INDICAR FRANJA HORARIA DE ENTREGA");
			
			lytHorario.setVisibility(View.VISIBLE);
				
		} else {
			
			if (Util.isNotEmpty(lHorarioInicio) && Util.isNotEmpty(lHorarioFin)) {
				
				lblHorarioValor.setText("Voy a entregar de " + lHorarioInicio + " - " + lHorarioFin);
				lytHorario.setVisibility(View.VISIBLE);
				
			} else {
				
				lytHorario.setVisibility(View.GONE);
				
			}
						
		}

		
		
		// Etiqueta, referencia, albaran, servicio and remitente only receive new text when their
		// value is non-empty. With an empty value, the view keeps the text it already held.
		if (Util.isNotEmpty(lEtiqueta)) lblEtiquetaValor.setText(lEtiqueta);
		
		// Visibility here depends on Util.getBoolean applied to the etiqueta and the referencia
		// together, not on the etiqueta alone. A true result hides both etiqueta views; false
		// shows them.
		if (Util.getBoolean(lEtiqueta, lReferencia)) {
			
			lblEtiquetaEtiqueta.setVisibility(View.GONE);
			lblEtiquetaValor.setVisibility(View.GONE);
			
		} else {
			lblEtiquetaEtiqueta.setVisibility(View.VISIBLE);
			lblEtiquetaValor.setVisibility(View.VISIBLE);
		}
		
		
		if (Util.isNotEmpty(lReferencia)) lblReferenciaValor.setText(lReferencia);
		
		if (Util.isNotEmpty(mEntrega.getAsString("albaran"))) {
			lblAlbaranValor.setText(Util.NullToBlank(mEntrega.getAsString("albaran")));
		}
		
		// The service name is read through an EntregasDao accessor rather than a direct column. It
		// is called once for the check and again for the text.
		if (Util.isNotEmpty(EntregasDao.getR_servicio_nombre(mEntrega))) {
			lblServicioValor.setText(Util.NullToBlank(EntregasDao.getR_servicio_nombre(mEntrega)));
		}
		
		// A non-empty servicio_hora turns the service value red. No other colour is set here, so
		// the view keeps red when a later record is loaded into the same view.
		if (Util.isNotEmpty(lServicioHora)) {
			lblServicioValor.setTextColor(getResources().getColor(R.color.rojo));
		}
		

		if (Util.isNotEmpty(EntregasDao.getR_remitente(mEntrega))) {
			lblRemitenteValor.setText(Util.NullToBlank(EntregasDao.getR_remitente(mEntrega)));
		}

		
		// From here on, every field follows the hide-or-show pattern. An empty value hides views
		// that an earlier record left visible.
		if (Util.isNotEmpty(lDestinatario)) {
			lblDestinatarioValor.setText(lDestinatario);
			lblDestinatarioEtiqueta.setVisibility(View.VISIBLE);
			lblDestinatarioValor.setVisibility(View.VISIBLE);
		}
		else {
			lblDestinatarioEtiqueta.setVisibility(View.GONE);
			lblDestinatarioValor.setVisibility(View.GONE);
		}
		
		
		if (Util.isNotEmpty(lDomicilio)) {
			lblDomicilioValor.setText(lDomicilio);
			lblDomicilioEtiqueta.setVisibility(View.VISIBLE);
			lblDomicilioValor.setVisibility(View.VISIBLE);
		}
		else {
			lblDomicilioEtiqueta.setVisibility(View.GONE);
			lblDomicilioValor.setVisibility(View.GONE);
		}
		

		// Postal code and town are joined only when both exist. For example, 28001 and Madrid
		// display as "28001, Madrid". If either is empty, the whole line is hidden rather than
		// shown half filled.
		if (Util.isNotEmpty(lPostal) && Util.isNotEmpty(lPoblacion))  {
			lblPoblacionValor.setText(lPostal + ", " + lPoblacion);
			lblPoblacionEtiqueta.setVisibility(View.VISIBLE);
			lblPoblacionValor.setVisibility(View.VISIBLE);
		}
		else {
			lblPoblacionEtiqueta.setVisibility(View.GONE);
			lblPoblacionValor.setVisibility(View.GONE);
		}

		// Both phone numbers come from EntregasDao accessors and are checked separately. The
		// second phone can therefore appear while the first is hidden.
		if (Util.isNotEmpty(EntregasDao.getR_destinatario_telefono(mEntrega))) {
			lblTelefonoValor.setText(Util.NullToBlank(EntregasDao.getR_destinatario_telefono(mEntrega)));
			lblTelefonoEtiqueta.setVisibility(View.VISIBLE);
			lblTelefonoValor.setVisibility(View.VISIBLE);
		}
		else {
			lblTelefonoEtiqueta.setVisibility(View.GONE);
			lblTelefonoValor.setVisibility(View.GONE);
		}

		
		if (Util.isNotEmpty(EntregasDao.getR_destinatario_telefono2(mEntrega))) {
			lblTelefono2Valor.setText(Util.NullToBlank(EntregasDao.getR_destinatario_telefono2(mEntrega)));
			lblTelefono2Etiqueta.setVisibility(View.VISIBLE);
			lblTelefono2Valor.setVisibility(View.VISIBLE);
		}
		else {
			lblTelefono2Etiqueta.setVisibility(View.GONE);
			lblTelefono2Valor.setVisibility(View.GONE);
		}
		

		// bultos is read as an Integer. Util.isNotEmpty decides whether it counts as present, and
		// Util.NullToBlank produces the displayed text.
		if (Util.isNotEmpty(mEntrega.getAsInteger("bultos"))) {
			lblBultosValor.setText(Util.NullToBlank(mEntrega.getAsInteger("bultos")));
			lblBultosEtiqueta.setVisibility(View.VISIBLE);
			lblBultosValor.setVisibility(View.VISIBLE);
		}
		else {
			lblBultosEtiqueta.setVisibility(View.GONE);
			lblBultosValor.setVisibility(View.GONE);
		}
		

		// The amount from getR_cobrar is taken through doubleValue(), formatted by
		// Util.FormatNumber, and shown with " €" appended. The accessor runs twice, once for the
		// check and once for the text.
		if (Util.isNotEmpty(EntregasDao.getR_cobrar(mEntrega))) {
			lblCobrarValor.setText(Util.FormatNumber(EntregasDao.getR_cobrar(mEntrega).doubleValue())+" €");
			lblCobrarEtiqueta.setVisibility(View.VISIBLE);
			lblCobrarValor.setVisibility(View.VISIBLE);
		}
		else {
			lblCobrarEtiqueta.setVisibility(View.GONE);
			lblCobrarValor.setVisibility(View.GONE);
		}


		if (Util.isNotEmpty(lObservaciones)) {
			lblObservacionesValor.setText(lObservaciones);
			lblObservacionesEtiqueta.setVisibility(View.VISIBLE);
			lblObservacionesValor.setVisibility(View.VISIBLE);
		}
		else {
			lblObservacionesEtiqueta.setVisibility(View.GONE);
			lblObservacionesValor.setVisibility(View.GONE);
		}


		// Last block. Like observaciones, mensaje is tested on its converted string rather than on
		// the raw byte array read from the record.
		if (Util.isNotEmpty(lMensaje)) {
			lblMensajeValor.setText(lMensaje);
			lblMensajeEtiqueta.setVisibility(View.VISIBLE);
			lblMensajeValor.setVisibility(View.VISIBLE);
		}
		else {
			lblMensajeEtiqueta.setVisibility(View.GONE);
			lblMensajeValor.setVisibility(View.GONE);
		}
		
	}
	
}
