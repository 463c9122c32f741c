package com.dorrito.mobile;

import android.os.Bundle;
import android.view.View;

/**
 * Condiciones de uso de la ubicación. Aceptar devuelve RESULT_OK; Rechazar o volver atrás no.
 */
public class TerminosActivity extends RouteActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terminos);
	}

	public void onAceptarClick(View pView) {
		setResult(RESULT_OK);
		finish();
	}

	public void onRechazarClick(View pView) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
