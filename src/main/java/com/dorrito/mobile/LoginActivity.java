/*
 * Takes a six-character user code and a four-character PIN, logs in through the application on a
 * worker thread and finishes with a result code for the caller. LoginThread shows a progress
 * dialog, runs the login, then on the UI thread dismisses the dialog and routes every outcome
 * through cerrar. A null response is a connection error and a false Ok flag ends with 0. On
 * success the session's clock offset is checked against minimum and maximum thresholds before
 * returning RESULT_OK or 0. cerrar shows any message first, then sets the result and finishes.
 */
package com.dorrito.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.ws.WebServiceResponse;

//*** Login (Bootstrap) ***

public class LoginActivity extends RouteActionBarActivity {
  EditText txtUsuario, txtPin;
  Button btnEntrar;
  TextView lblVersion;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);

    // ocultamos toda la action bar
    getSupportActionBar().hide();
    // solo se va a soportar modo vertical.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    
    establecerVistas();
  }

  public void establecerVistas() {
    txtUsuario = (EditText) findViewById(R.id.login_txt_usuario);
    txtPin = (EditText) findViewById(R.id.login_txt_pin);
    btnEntrar = (Button) findViewById(R.id.login_btn_entrar);
    lblVersion = (TextView) findViewById(R.id.login_lbl_version);
    
    // A user code already held in the session is prefilled, and focus moves to the PIN.
    String usuario = mApplication.mSesion.usuario.codigo;
    if(!(Util.isEmpty(usuario))) {
      txtUsuario.setText(usuario);
      txtPin.requestFocus();
    } else {
      txtUsuario.requestFocus();
    }

    lblVersion.setText("Versión: " + mApplication.getVersionName());
  }

  public void onEntrarClick(View view) {
    String lUsuario = txtUsuario.getText().toString().trim();
    String lPin = txtPin.getText().toString().trim();
    // Input of any other length is ignored without feedback; for example, user "12345" with PIN
    // "1234" starts no thread.
    if (lUsuario.length() == 6 && lPin.length() == 4) {
      LoginThread loginThread = new LoginThread(lUsuario, lPin);
      loginThread.start();
    }
  }

  public void mostrarAbout() {
    AlertDialog lAlertDialog = new AlertDialog.Builder(LoginActivity.this).create();
    lAlertDialog.setTitle("Acerca de....");
    // The license line shows the value returned by the application's getIMEI.
    lAlertDialog.setMessage("Acme ROUTE\n2013-2016 Acme Logistica S.L."
      + "\n\nLicencia: " + mApplication.getIMEI()
      + "\nVersión: " + mApplication.getVersionName() + "." + mApplication.getVersionCode());
    lAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    lAlertDialog.show();
  }

  // Action bar:
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.login, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    // Handle item selection
    if (item.getItemId() == R.id.login_mnu_about) {
      mostrarAbout();
    }
    // Every item is reported as handled; only the about item has an action.
    return true;
  }

  class LoginThread extends Thread {
    private ProgressDialog mDialog;
    private String mUsuario, mPin;
    private Record mLogin;

    public LoginThread(String pUsuario, String pPin) {
      mUsuario = pUsuario;
      mPin = pPin;
    }

    /**
     * Zero means we've aborted, -1 means we've continued.
     * 
     * @param pResultCode
     */
    protected void cerrar(final int pResultCode, final String pTitulo, final String pMensaje) {
      // With a message, finishing waits until the user dismisses the alert; without one, the
      // result is set and the activity finishes at once.
      if (Util.isNotEmpty(pMensaje)) {
        AlertDialog lDialog = RouteApplication.getAlertDialog(LoginActivity.this, pTitulo, pMensaje, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent returnIntent = new Intent();
            LoginActivity.this.setResult(pResultCode, returnIntent);
            LoginActivity.this.finish();
          }
        });
        lDialog.show();
      } else {
        Intent returnIntent = new Intent();
        LoginActivity.this.setResult(pResultCode, returnIntent);
        LoginActivity.this.finish();
      }
    }

    @Override
    public void run() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (Util.isEmpty(mDialog)) {
            mDialog = new ProgressDialog(LoginActivity.this);
          }
          mDialog.setTitle("Accediendo");
          mDialog.setMessage("Espere un momento...");
          mDialog.show();
        }
      });

      // Blocks this worker thread; a null result is treated below as a connection failure.
      mLogin = mApplication.login(mUsuario, mPin);

      // mostrar al usuario el resultado del acceso
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            if (Util.isNotEmpty(mDialog) && mDialog.isShowing()) {
              mDialog.dismiss();
            }
          } catch (Throwable t) {
          }

          if (mLogin != null) {
            // y mostrar mensaje al usuario o cerrar la aplicacion
            boolean lOk = WebServiceResponse.getAsBoolean(mLogin, "Ok");
            final String lMensaje = WebServiceResponse.getAsString(mLogin, "Mensaje");
            if (lOk) {
              // ¿se ha desviado bastante el tiempo?
              if (Math.abs(mApplication.mSesion.mDiferenciaHora) > mApplication.mSesion.mDiferenciaHoraMinimoSegundos) {
                AlertDialog.Builder lDialog = new AlertDialog.Builder(LoginActivity.this);
                lDialog.setTitle("Aviso");
                lDialog.setCancelable(false);
                lDialog.setMessage("Route ha detectado que el teléfono tiene la fecha/hora mal establecidas "
                  + "¿Quieres cambiarla ahora?");
                lDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // Choosing Yes opens the date settings and ends the login with code 0 either
                    // way.
                    Intent lIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
                    startActivity(lIntent);
                    cerrar(0, "Route", lMensaje);
                  }
                });
                lDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // comprobar si es suficiente con lo que se ha desviado o si no puede entrar a la aplicacion
                    if (Math.abs(mApplication.mSesion.mDiferenciaHora) > mApplication.mSesion.mDiferenciaHoraMaximoSegundos) {
                      AlertDialog lDialog = RouteApplication.getAlertDialog(LoginActivity.this, "Fecha y hora",
                        "Debes ajustar la hora para poder entrar a la aplicación",
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            cerrar(0, "Route", lMensaje);
                          }
                        });
                      lDialog.show();
                    } else { // se ha desviado el reloj, pero no demasiado
                      cerrar(RESULT_OK, "Route", lMensaje);
                    }
                  }
                });
                lDialog.show();
              } else { // todo correcto
                cerrar(RESULT_OK, "Route", lMensaje);
              }
            } else { // lOk == false, -> error: cerramos
              // The server's message is shown under an error title before finishing with 0.
              cerrar(0, "ERROR", lMensaje);
            }
          } else { // response == null, -> error de conexion
            cerrar(0, "ERROR", "ERROR DE CONEXION");
          }
        }
      });

    }
  }

}
