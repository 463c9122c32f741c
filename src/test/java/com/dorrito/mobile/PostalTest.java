/*
 * Covers the postal-code lookup in two ways. The first test opens DatosAdicionalesActivity for the
 * catalogue's "NUEVA DIRECCION" action. A postal code with one town fills the town field directly,
 * while one with two towns shows a chooser. Accepting then returns the address upper-cased with
 * the chosen code and town. The second test calls RestGeonamesService directly against the fake
 * server and checks both the parsed towns and the query it sent.
 */
package com.dorrito.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.ws.RestGeonamesService;

import java.util.List;

/** The postal-code lookup of the extra-data screen, and the GeoNames lookup. */
public class PostalTest extends AppTestBase {

    @Test
    public void newAddressFillsTheTownFromThePostalCode() {
        login("123456", "1234");
        // Action 14 is read from the local table, so the test waits until the action list is
        // loaded.
        waitUntil(() -> "Cargada la lista de acciones".equals(ShadowToast.getTextOfLatestToast()));
        // "NUEVA DIRECCION" of the catalogue (menu 1), as BuscarEntregar2Activity starts the screen
        Record accion = app().getDataset().getTablaAcciones().selectById(app().getDataset().getWritableDatabase(), 14);
        // The accion_contacto and pod_data extras are explicitly null, as for an action with no
        // proof and no contact.
        Intent intent = new Intent(app(), DatosAdicionalesActivity.class)
                .putExtra("hora", RouteApplication.getFechaHora())
                .putExtra("accion", (Parcelable) accion)
                .putExtra("pod_tipo", 0)
                .putExtra("pod_data", (byte[]) null)
                .putExtra("accion_contacto", (Parcelable) null);
        DatosAdicionalesActivity datos = Robolectric.buildActivity(DatosAdicionalesActivity.class, intent).setup().get();
        EditText postal = (EditText) datos.findViewById(R.id.datos_adicionales_txt_postal);
        EditText poblacion = (EditText) datos.findViewById(R.id.datos_adicionales_txt_poblacion);

        postal.setText("28100");
        // 28100 has one town, so it is written into the field with no dialog.
        waitUntil(() -> "ALCOBENDAS".equals(poblacion.getText().toString()));

        postal.setText("28190");
        // 28190 has two towns, so the screen waits on a chooser instead of filling the field.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        // Picks the second town; its name must then appear in the field.
        shadowOf(chooser).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("PRADENA DEL RINCON", poblacion.getText().toString());

        ((EditText) datos.findViewById(R.id.datos_adicionales_txt_direccion)).setText("calle real 3");
        shadowOf(datos).clickMenuItem(R.id.datos_adicionales_mnu_aceptar);
        assertEquals(Activity.RESULT_OK, shadowOf(datos).getResultCode());
        Intent result = shadowOf(datos).getResultIntent();
        // The address typed in lower case comes back upper-cased.
        assertEquals("CALLE REAL 3", result.getStringExtra("direccion"));
        assertEquals("28190", result.getStringExtra("postal"));
        assertEquals("PRADENA DEL RINCON", result.getStringExtra("poblacion"));
    }

    @Test
    public void geonamesFindsTheTownsOfAPostalCode() throws Throwable {
        RestGeonamesService geonames = new RestGeonamesService(true, 1024);
        // Points the service at the fake server instead of the public GeoNames endpoint.
        geonames.setEndpoint(server.getGeonamesUrl());
        List<Record> codes = geonames.findByPostalCode("ES", "28190");
        assertEquals(2, codes.size());
        assertEquals("MONTEJO DE LA SIERRA", codes.get(0).getAsString("placeName"));
        // The postal code travels as the postalcode parameter of postalCodeLookupJSON.
        assertEquals("28190", server.received("postalCodeLookupJSON").get(0).get("postalcode").getAsString());
    }
}
