/*
 * Collects scanned readings, stores them in the local readings table and mirrors them in an
 * on-screen list, then sends one or all of them to the route web service. Scanner input arrives
 * through onDataRead, is normalized, then filtered by the session's regexes in anyadirLectura. A
 * reading that passes is inserted into the table and appended to the adapter, whose backing list
 * is the values field. Sending runs on worker threads: each shows a progress dialog on the UI
 * thread and calls the service. On success it deletes the sent rows, then updates the list and
 * shows a toast back on the UI thread.
 */
package com.dorrito.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrito.mobile.dao.LecturasDao;
import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;
import com.dorrito.mobile.lib.scanner.BarcodeActivity;
import com.dorrito.mobile.lib.scanner.IBarcodeScanner;
import com.dorrito.mobile.ws.IRouteService;
import com.dorrito.mobile.ws.RouteService;
import com.dorrito.mobile.ws.WebServiceResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LeerActivity extends BarcodeActivity {

  protected Button btnEnviar;
  protected ListView lstLecturas;
  protected TextView lblBtCheck;
  LecturasAdapter lecturasAdapter;
  /**
   * Backing list of lecturasAdapter, which adds and removes through it, so EnviarLecturasThread
   * copies it to know exactly which readings a batch covered.
   */
  List<Record> values = new ArrayList<Record>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.leer);
    
    establecerVistas();
    
    // Must follow establecerVistas, which creates the lecturasAdapter that cargarDatos fills.
    cargarDatos();    

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  protected void establecerVistas() {
    btnEnviar = (Button) findViewById(R.id.leer_btn_enviar);
    lstLecturas = (ListView) findViewById(R.id.leet_lst_lecturas);
    lblBtCheck = (TextView) findViewById(R.id.leer_lbl_bt);
    setBtCheckView(lblBtCheck);
    
    lecturasAdapter = new LecturasAdapter(this, R.layout.leer_item, values);
    lstLecturas.setAdapter(lecturasAdapter);

    // Long presses on the list open the menu built in onCreateContextMenu and handled in
    // onContextItemSelected.
    registerForContextMenu(lstLecturas);    
  }

  /**
   * Does nothing when a scanner is activated, whether manually or not.
   */
  @Override
  public void onScannerActivate(boolean pEsManual) {
    
  }
  
  /**
   * Loads every stored reading into the adapter when the screen is created. Any failure is only
   * logged, leaving the list with whatever was added before it, and the database is closed in
   * every case.
   */
  protected void cargarDatos() {
    SQLiteDatabase lDatabase = null;
    try {
      lDatabase = mApplication.getDataset().getWritableDatabase();       
      List<Record> datos = mApplication.getDataset().getTablaLecturas().select(lDatabase);
      for(Record dato: datos) {
        lecturasAdapter.add(dato);
      }
    } catch (Throwable e) {
      Logs.add(Logs.ERROR, "LeerActivity.cargarDatos", null, e);
    } finally {
      mApplication.getDataset().close(lDatabase);
    }
  }
  
  public void anyadirLectura(String lectura) {
    SQLiteDatabase lDatabase = null;
    // A reading that matches the full barcode pattern is ignored; only one that fails it but
    // matches the reading pattern is stored.
    if (!lectura.matches(mApplication.mSesion.mBarcodeRegex)) { // no es un dato completo
      if (lectura.matches(mApplication.mSesion.mLecturaRegex)) {
        Record vo = new Record();
        vo.put("barcode", lectura);
        try {
          lDatabase = mApplication.getDataset().getWritableDatabase();
          mApplication.getDataset().getTablaLecturas().insert(lDatabase, vo);
          // The adapter is updated only after the insert returns, so the list does not show a
          // reading the insert rejected.
          lecturasAdapter.add(vo);
        } catch (SQLiteConstraintException e) {
          // A constraint violation on insert is logged only at debug level, and the reading is
          // neither stored nor listed.
          Logs.add(Logs.DEBUG, "LeerActivity.anyadirLectura", "lectura=" + lectura, e);
        } catch (Throwable e) {
          Logs.add(Logs.ERROR, "LeerActivity.anyadirLectura", "lectura=" + lectura, e);
        } finally {
          mApplication.getDataset().close(lDatabase);
        }        
      }
    }
  }
    
  public void onEnviarClick(View view) {
    enviarLecturas();
  }
    
  @Override
  protected void onDataRead(IBarcodeScanner pScanner, String codigo) {
    super.onDataRead(pScanner, codigo);
    
    // normalize code: uppercase & trim
    String lectura = codigo.trim().toUpperCase(Locale.getDefault());
    // For example, the scanned text " ab12 " becomes "AB12" before the regex checks in
    // anyadirLectura.
    anyadirLectura(lectura);
  }
  
  //*** ACTION_BAR ***
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.leer, menu);
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
    // Runs before the menu is shown, so each scanner option appears only while the base class
    // reports that scanner as enabled.
    MenuItem lMenuScanner = menu.findItem(R.id.leer_mnu_scanner_zxing);
    lMenuScanner.setVisible(isScannerZxingEnabled());
    
    lMenuScanner = menu.findItem(R.id.leer_mnu_scanner_keyboard);
    lMenuScanner.setVisible(isScannerKeyboardEnabled());
    
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    // Handle item selection
    int itemId = item.getItemId();
    if(itemId == R.id.leer_mnu_scanner_keyboard) {
      readKeyboard();
    } else if(itemId == R.id.leer_mnu_scanner_zxing) {
      readZxing();
    } 
    // Reports every item as handled, including ids not matched here.
    return true;
  }
  
  // *** CONTEXT MENU *** //
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.leer_item, menu);
  }
  
  public boolean onContextItemSelected(MenuItem item) {
    boolean lOk = true;
    
    // For an ArrayAdapter the item id equals its position, so info.id is the index later passed to
    // getItem.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    int itemId = item.getItemId();
    if(itemId == R.id.leer_item_mnu_borrar) {
      borrarLectura((int)info.id);
    } else if(itemId == R.id.leer_item_mnu_enviar) {
      try {
        // Exceptions from starting the send thread are swallowed; failures during the send itself
        // are handled inside the thread.
        enviarLectura((int)info.id);
      } catch (Throwable e) {
      }
    } else {
      lOk = super.onContextItemSelected(item);
    }
    return lOk;
  } 

  /**
   * id is the adapter position. The row is deleted by its _id column, and the list entry is
   * removed only if that delete does not throw.
   */
  public void borrarLectura(int id) {
    SQLiteDatabase lDatabase = null;
    Record dato = lecturasAdapter.getItem(id);
    try {
      lDatabase = mApplication.getDataset().getWritableDatabase();      
      mApplication.getDataset().getTablaLecturas().deleteById(lDatabase, dato.getAsInteger("_id").intValue());
      lecturasAdapter.remove(dato);
    } catch (Throwable e) {
      Logs.add(Logs.ERROR, "LeerActivity.borrarLectura", null, e);
    } finally {
      mApplication.getDataset().close(lDatabase);
    }    
  }
  
  /**
   * Returns at once; the send, the row delete and the list update happen on EnviarLecturaThread
   * and its UI-thread tasks.
   */
  public void enviarLectura(int id) throws Throwable {
    EnviarLecturaThread enviarLecturaThread = new EnviarLecturaThread(id);
    enviarLecturaThread.start();
  }

  public void enviarLecturas() {
    EnviarLecturasThread enviarLecturasThread = new EnviarLecturasThread();
    enviarLecturasThread.start();
  }
    
    
  
  
  /**
   * Sends the single reading at the given adapter position. When the service accepts it, the
   * thread deletes its row and removes it from the list.
   */
  class EnviarLecturaThread extends Thread {
    private ProgressDialog mDialog;

    /**
     * Stays -1 unless the service reports a count of zero or more and the delete runs. It then
     * holds the number of rows deleted, which picks the result toast.
     */
    private int cuantos = -1;
    protected int mId;
    
    protected Record mDato = null;
    
    public EnviarLecturaThread(int id) {
      mId = id;
    }

    @Override
    public void run() {
      // The dialog is created and shown on the UI thread; this call only posts the task, and the
      // network work below continues on the worker thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (Util.isEmpty(mDialog)) {
            mDialog = new ProgressDialog(LeerActivity.this);
          }
          mDialog.setTitle("Enviando lectura");
          mDialog.setMessage("Espere un momento...");
          mDialog.show();
        }
      });
                      
      SQLiteDatabase lDatabase = null;
      List<String> lLectura = new ArrayList<String>(); 
      try { 
        // obtener la lectura seleccionada
        lDatabase = mApplication.getDataset().getWritableDatabase();
        // Looked up here on the worker thread, by the position captured when the menu item was
        // chosen.
        mDato = lecturasAdapter.getItem(mId);
        String lCodigo = mDato.getAsString("barcode");
        lLectura.add(lCodigo);
        
        // enviar
        IRouteService lRouteService = RouteService.getInstance(
            mApplication.mSesion.mWsEndpoint, 
            mApplication.mSesion.mWsHttpConnection, 
            mApplication.mSesion.mWsHttpConnectionBufferSize);
        lRouteService.setTimeout(mApplication.mSesion.mWsTimeout, mApplication.mSesion.mWsLongTimeout);
        // The one code goes out as a one-element list through the same service call used for
        // batches.
        Record lResponse = lRouteService.lecturas(
            mApplication.mSesion.usuario.codigo, 
            mApplication.mSesion.usuario.centro, 
            RouteApplication.getFechaHora(), 
            lLectura, 
            0,
            mApplication.mSesion.mLector, 
            mApplication.getIMEI());
        
        // Any non-negative Cantidad counts as acceptance and leads to the row delete.
        int lProcesados = WebServiceResponse.getAsInteger(lResponse, "Cantidad").intValue();
        if (lProcesados >= 0) {
          // borrar de la db
          cuantos = LecturasDao.getInstance().deleteById(lDatabase, mDato.getAsInteger("_id").intValue());
        } else {
          Toast.makeText(getBaseContext(), "Se ha producido un error al enviar las lecturas", Toast.LENGTH_SHORT).show();
        }
      } catch (Throwable e) {
        Logs.add(Logs.ERROR, "LeerActivity.enviarLectura", "", e);
      } finally {
        mApplication.getDataset().close(lDatabase);
      }
      // mostrar al usuario el resultado del envio
      runOnUiThread(new Runnable() {
        // Queued after the dialog-showing task on the UI thread, so the dialog already exists when
        // dismissed here.
        @Override
        public void run() {
          if (Util.isNotEmpty(mDialog) && mDialog.isShowing()) {
            mDialog.dismiss();
          }
          
          // The list entry is removed only when the delete ran, keeping list and table in step.
          if (cuantos >= 0) {
            lecturasAdapter.remove(mDato);
            Toast.makeText(getBaseContext(), "Se han enviado 1 lectura", Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(getBaseContext(), "Se ha producido un error al enviar la lectura", Toast.LENGTH_SHORT).show();
          }
          
        }
      });
    }

  }

  /**
   * Sends every pending reading in a single request and, on acceptance, removes those readings from
   * both the table and the list.
   */
  class EnviarLecturasThread extends Thread {
    private ProgressDialog mDialog;
    /**
     * -1 means failure. On success it holds the number of rows deleted, which the toast shows as the
     * number sent.
     */
    private int lEnviados = -1;
    /** Readings pending when the thread was created, copied on the creating (UI) thread. */
    private final List<Record> mPendientes = new ArrayList<Record>(values);

    @Override
    public void run() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if(Util.isEmpty(mDialog)) {
            mDialog = new ProgressDialog(LeerActivity.this);
          }
          mDialog.setTitle("Enviando lecturas");
          mDialog.setMessage("Espere un momento...");
          mDialog.show();                        
        }
      });

      // obtener de values
      // enviar al servidor
      List<String> lecturas = new ArrayList<String>(); 
      try { 
        // obtener las lecturas que hay pendientes
        for(Record record : mPendientes) {
          String lCodigo = record.getAsString("barcode");
          lecturas.add(lCodigo);
        }
        
        // enviar
        IRouteService lRouteService = RouteService.getInstance(
          mApplication.mSesion.mWsEndpoint, 
          mApplication.mSesion.mWsHttpConnection, 
          mApplication.mSesion.mWsHttpConnectionBufferSize);
        lRouteService.setTimeout(mApplication.mSesion.mWsTimeout, mApplication.mSesion.mWsLongTimeout);
        Record lResponse = lRouteService.lecturas(
          mApplication.mSesion.usuario.codigo, 
          mApplication.mSesion.usuario.centro, 
          RouteApplication.getFechaHora(), 
          lecturas, 
          0,
          mApplication.mSesion.mLector, 
          mApplication.getIMEI());
        
        int lProcesados = WebServiceResponse.getAsInteger(lResponse, "Cantidad").intValue();
        // A non-negative Cantidad marks the whole batch as accepted.
        if (lProcesados >= 0) {
          // borrar de la db
          SQLiteDatabase lDatabase = null;
          try {
            lDatabase = mApplication.getDataset().getWritableDatabase();
            // Only the rows just collected are deleted.
            int lBorrados = 0;
            for (Record record : mPendientes) {
              // Sums the deleteById results; for example, three pending readings that each remove
              // one row give lEnviados 3.
              lBorrados += LecturasDao.getInstance().deleteById(lDatabase, record.getAsInteger("_id").intValue());
            }
            lEnviados = lBorrados;
          } catch (Throwable e) {
            Logs.add(Logs.ERROR, "LeerActivity.EnviarLecturasThread.run", null, e);
            // Rethrown so the outer handler logs it too and lEnviados stays -1.
            throw e;
          } finally {
            mApplication.getDataset().close(lDatabase);
          }
          
        }
      } catch (Throwable e) {
        Logs.add(Logs.ERROR, "EnviarLecturasThread.run", null, e);
      }

      // mostrar al usuario el resultado del envio
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // Errors while dismissing are ignored so the result toast still appears.
            if(Util.isNotEmpty(mDialog) && mDialog.isShowing()) {
              mDialog.dismiss();
            }
          } catch(Throwable t) {
          }
          
          if(lEnviados >= 0) {
             // Removes only the sent readings, after their rows were deleted.
             for (Record record : mPendientes) {
               lecturasAdapter.remove(record);
             }
            // The count shown is the number of rows deleted, not the Cantidad returned by the
            // service.
            Toast.makeText(getBaseContext(), "Se han enviado " + lEnviados  + " lecturas", Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(getBaseContext(), "Se ha producido un error al enviar las lecturas", Toast.LENGTH_SHORT).show();
          }
        }
      });      
    }
  }
    
    
  /**
   * Renders each Record as one row showing its barcode, reusing recycled row views.
   */
  public class LecturasAdapter extends ArrayAdapter<Record> {

    public LecturasAdapter(Context context, int textViewResourceId, List<Record> objects) {
      super(context, textViewResourceId, objects);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      // Only a newly inflated row gets a holder stored as its tag, so recycled rows skip the
      // findViewById lookup.
      if (v == null) {
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.leer_item, null);
        final ViewLecturasHolder viewHolder = new ViewLecturasHolder();
        viewHolder.lblLectura = (TextView) v.findViewById(R.id.leer_item_lbl_lectura);
        v.setTag(viewHolder);
      }

      final ViewLecturasHolder holder = (ViewLecturasHolder) v.getTag();
      final Record dato = getItem(position);
      // A null item leaves the label with whatever text the view already had.
      if (dato != null) {
        holder.lblLectura.setText(dato.getAsString("barcode"));
      }
      return v;
    }
  }

  /**
   * Caches the row's label so getView can set the text without searching the row again.
   */
  static class ViewLecturasHolder {
    TextView lblLectura;
  }

}
