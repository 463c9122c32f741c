/*
 * Collects a proof of delivery, either an on-screen signature or a camera photo, and returns it to
 * the calling activity as JPEG bytes together with the caller's hora and acción. onCreate reads
 * the requested types from the intent extras and drops the photo option when no writable folder is
 * found. establecerVistas then adds one ViewFlipper page per enabled type and records each page's
 * index. The photo page sends the system camera to a file, and onActivityResult downsamples and
 * recompresses it into mFotoData. aceptar validates the visible page and returns RESULT_OK,
 * cancelar asks before leaving, and the instance-state methods carry the selection, strokes and
 * photo across recreation.
 */
package com.dorrito.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dorrito.mobile.lib.Record;
import com.dorrito.mobile.lib.Util;
import com.dorrito.mobile.lib.log.Logs;
import com.dorrito.mobile.lib.scanner.BarcodeActivity;
import com.dorrito.mobile.pod.PodView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PodActivity extends BarcodeActivity {

	/**
	 * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState; each
	 * value must be read under the key it was written with.
	 */
	public static final String SAVE_POD_TIPOS = "pod_tipos";
	public static final String SAVE_POD_OBLIGATORIO = "pod_obligatorio";
	public static final String SAVE_SELECTED_INDEX = "selected_index";
	public static final String SAVE_FIRMA = "firma";
	public static final String SAVE_FOTO_DATA = "foto_data";
	public static final String SAVE_ACCION = "accion";
	public static final String SAVE_HORA = "hora";
	public static final String SAVE_FOTO_ARCHIVO = "foto_archivo";
	public static final String SAVE_FOTO_LANZADA = "foto_lanzada";
	public static final String SAVE_FOTO_CHEQUEAR = "foto_chequear";


	public static final String dorrito_captura_jpg = "dorrito_captura.jpg";


	/**
	 * Intent extra keys shared with the caller: acción, hora, pod_tipo and pod_obligatorio are
	 * read from the launch intent, and pod_tipo, pod_data, hora and acción go back in the result.
	 */
	public static final String EXTRA_ACCION = "accion";
	public static final String EXTRA_HORA = "hora";
	public static final String EXTRA_POD_TIPO = "pod_tipo";
	public static final String EXTRA_POD_OBLIGATORIO = "pod_obligatorio";
	public static final String EXTRA_POD_DATA = "pod_data";


	/**
	 * Holds one child page per enabled proof type; child positions match mFirmaIndex and
	 * mFotoIndex.
	 */
	protected ViewFlipper viewFlipper;

	//
	// firma
	protected PodView pvFirma;

    protected ImageButton btnFirma;
	protected ImageButton btnFirmaLimpiar;

	//
	// foto

    // indica si ya se ha lanzado la cámara.
    private boolean mFotoLanzada;

	protected ImageView imgFoto;
	protected TextView lblFotoMensaje;
	protected ImageButton btnFoto;
	protected ImageButton btnFotoCapturar;

	//
	// controles
	protected ImageButton btnAceptar;

	/**
	 * Bit set of enabled proof types, tested with the RouteApplication.OPT_POD_TIPO_* masks; when
	 * it equals OPT_POD_TIPO_FOTO alone, the activity opens the camera by itself and accepts as
	 * soon as the photo returns.
	 */
	protected int mPodTipos;
	protected boolean mPodObligatorio;
	private String mHora;
	protected Record mAccion = null;
	/**
	 * JPEG bytes of the last processed photo; null until onActivityResult stores one or state is
	 * restored.
	 */
	protected byte[] mFotoData;
	/**
	 * Absolute path the camera writes to, chosen once in onCreate; null when no folder passed
	 * checkFolder.
	 */
	protected String mFotoFile;
	/**
	 * mSelectedIndex is the visible page; mFirmaIndex and mFotoIndex stay -1 when that type is not
	 * enabled.
	 */
	protected int mSelectedIndex = -1;
	protected int mFirmaIndex = -1;
	protected int mFotoIndex = -1;
    /**
     * When false, aceptar skips the empty-photo check.
     */
    private boolean mFotoChequear = true;

	/**
	 * Builds the pages in a fixed order, signature first and photo second, handing out indexes
	 * from lIndex. With both enabled the signature is page 0 and the photo page 1; with only the
	 * photo it is page 0. A disabled type has its toolbar button hidden. The page controls are
	 * found with this.findViewById after addView, which works because the flipper is already in
	 * the content view.
	 */
	protected void establecerVistas() {
		int lIndex = 0;

		this.viewFlipper = this.findViewById(R.id.pod_flipper);

        this.btnFirma = this.findViewById(R.id.pod_btn_firma);
        this.btnFirma.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored when no signature page exists.
				if (mFirmaIndex != -1) activarOpcion(mFirmaIndex);
			}
		});
        this.btnFoto = this.findViewById(R.id.pod_btn_foto);
        this.btnFoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFotoIndex != -1) activarOpcion(mFotoIndex);
			}
		});
        this.btnAceptar = this.findViewById(R.id.pod_btn_ok);
        this.btnAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PodActivity.this.aceptar(mFotoChequear);
			}
		});

		if ((mPodTipos & RouteApplication.OPT_POD_TIPO_FIRMA_PANTALLA) != 0) { // ********** Firma
			mFirmaIndex = lIndex++;

			LinearLayout lytFirma = (LinearLayout) getLayoutInflater().inflate(R.layout.pod_firma, null);
			this.viewFlipper.addView(lytFirma, mFirmaIndex);

			this.pvFirma = this.findViewById(R.id.pod_firma_view);
			this.btnFirmaLimpiar = this.findViewById(R.id.pod_firma_btn_clear);
			this.btnFirmaLimpiar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the drawn strokes so a new signature can start.
					PodActivity.this.pvFirma.clearLists();
				}
			});
		} else {
            this.btnFirma.setEnabled(false);
			this.btnFirma.setVisibility(View.GONE);
		}

		if ((mPodTipos & RouteApplication.OPT_POD_TIPO_FOTO) != 0) { // ********** Foto
			mFotoIndex = lIndex++;

			RelativeLayout lytFoto = (RelativeLayout) getLayoutInflater().inflate(R.layout.pod_foto, null);
			this.viewFlipper.addView(lytFoto, mFotoIndex);

			this.imgFoto = this.findViewById(R.id.pod_foto_imagen);
			this.lblFotoMensaje = this.findViewById(R.id.pod_foto_texto);
            this.btnFotoCapturar = this.findViewById(R.id.pod_foto_btn_capture);
			this.btnFotoCapturar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Camera failures are only logged; the page stays as it was.
					try {
						lanza_foto_uri();
					} catch (Exception e) {
						Logs.add(Logs.ERROR, "PodActivity.btnFotoCapturar.onClick", "No se ha podido realizar la foto", e);
					}
				}
			});
		} else {
            this.btnFoto.setEnabled(false);
			this.btnFoto.setVisibility(View.GONE);
		}

		// Always starts on the first page that was added.
		activarOpcion(0);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pod);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();

		Bundle params = getIntent().getExtras();
		// With extras, the types default to the session default and the proof is mandatory unless
		// the caller says otherwise; with no extras the session default is used and the proof is
		// optional.
		if (Util.isNotEmpty(params)) {              // Valores establecidos en la llamada.
			mHora = params.getString(EXTRA_HORA);
			mAccion = params.getParcelable(EXTRA_ACCION);
			mPodTipos = params.getInt(EXTRA_POD_TIPO, mApplication.mSesion.mPodDefecto);
			mPodObligatorio = params.getBoolean(EXTRA_POD_OBLIGATORIO, true);
		} else {                                    // Valores por defecto en el onCreate.
			mPodTipos = mApplication.mSesion.mPodDefecto;
			mPodObligatorio = false;
		}

		mFotoFile = null;

		// desactivando foto si no hay ruta
		if ((mPodTipos & RouteApplication.OPT_POD_TIPO_FOTO) != 0) {
			File lFile = getOutputPhotoFile();

			if (Util.isNotEmpty(lFile)) {
				mFotoFile = lFile.getAbsolutePath();
			}

			// With no output path, mPodTipos is decremented.
			if (Util.isEmpty(mFotoFile)) {
				mPodTipos--;
			}

			// Zero types left means nothing can be captured, so the activity returns RESULT_OK at
			// once with type 0, null proof data and the caller's hora and acción, and the caller's
			// action goes on.
			if (mPodTipos == 0) {
				Intent lIntent = new Intent();

				// almacenar los valores de la acción
				lIntent.putExtra(EXTRA_POD_TIPO, 0);
				lIntent.putExtra(EXTRA_HORA, mHora);
				lIntent.putExtra(EXTRA_ACCION, (Parcelable) mAccion);
				lIntent.putExtra(EXTRA_POD_DATA, (byte[]) null);

				setResult(RESULT_OK, lIntent);
				finish();
			}

		}
		establecerVistas();
		this.configuraControles();
		// Default result until aceptar or cancelar sets another one.
		setResult(RESULT_CANCELED);
	}

	// Activity lo llama cuando se esta volviendo a la actividad, tanto una paradita, como venir de editar..
    @Override
	public void onResume() {
        super.onResume();

        // In photo-only mode the camera opens on the first resume. mFotoLanzada is saved with the
        // instance state, so a recreation does not open the camera a second time.
        if (mPodTipos == RouteApplication.OPT_POD_TIPO_FOTO) {

            if (! mFotoLanzada) {
                try {
                    lanza_foto_uri();
                    mFotoLanzada = true;

                } catch (Exception e) {
                    Logs.add(Logs.ERROR, "PodActivity.btnFotoCapturar.onClick", "No se ha podido realizar la foto", e);
                }
            }
        }
	}

	//---------------------------------------------
	//	Override
	//---------------------------------------------

	// llamado antes de que se destruya la actividad ** sobre un objeto Bundle
    @Override
	public void onSaveInstanceState(Bundle savedInstance) {
		// Saves the page, signature strokes (only when a signature view exists), photo bytes and
		// path, the caller's acción and hora, and both photo flags. A failure is logged and the
		// values after it are not saved.
		try {
            super.onSaveInstanceState(savedInstance);

			savedInstance.putInt(SAVE_POD_TIPOS, mPodTipos);
			savedInstance.putBoolean(SAVE_POD_OBLIGATORIO, mPodObligatorio);
			savedInstance.putInt(SAVE_SELECTED_INDEX, mSelectedIndex);

			if (Util.isNotEmpty(this.pvFirma)) {
				savedInstance.putParcelableArrayList(SAVE_FIRMA, this.pvFirma.lists);
			}
			savedInstance.putByteArray(SAVE_FOTO_DATA, mFotoData);

			savedInstance.putString(SAVE_FOTO_ARCHIVO, mFotoFile);
			savedInstance.putParcelable(SAVE_ACCION, mAccion);
			savedInstance.putString(SAVE_HORA, mHora);
            savedInstance.putBoolean(SAVE_FOTO_LANZADA, mFotoLanzada);
			savedInstance.putBoolean(SAVE_FOTO_CHEQUEAR, mFotoChequear);
        } catch (Throwable e) {
			Logs.add(Logs.ERROR, "PodActivity.onSaveInstanceState", null, e);
		}
	}

    @Override
	public void onRestoreInstanceState(Bundle savedInstance) {
		try {
            super.onRestoreInstanceState(savedInstance);

            // Runs after onCreate has rebuilt the pages, so the saved values are laid over fresh
            // views. The saved photo is decoded back into imgFoto with its hint hidden, and the
            // saved strokes replace the current ones.
            mAccion = savedInstance.getParcelable(SAVE_ACCION);

            mPodTipos = savedInstance.getInt(SAVE_POD_TIPOS);
			mPodObligatorio = savedInstance.getBoolean(SAVE_POD_OBLIGATORIO);
			mHora = savedInstance.getString(SAVE_HORA);
			mFotoData= savedInstance.getByteArray(SAVE_FOTO_DATA);
			mFotoFile = savedInstance.getString(SAVE_FOTO_ARCHIVO);
            mFotoLanzada = savedInstance.getBoolean(SAVE_FOTO_LANZADA);
            mFotoChequear = savedInstance.getBoolean(SAVE_FOTO_CHEQUEAR);
			if (Util.isNotEmpty(mFotoData)) {
				Bitmap bmp = BitmapFactory.decodeByteArray(mFotoData, 0, mFotoData.length);
				imgFoto.setImageBitmap(bmp);
				Util.SetViewVisible(lblFotoMensaje, false);
			}
			// en SaveInstance se salva también la firma y mSelectedIndex.
			if (Util.isNotEmpty(this.pvFirma)) {
				this.pvFirma.clearLists();
				this.pvFirma.lists = savedInstance.getParcelableArrayList(SAVE_FIRMA);
			}

			// A missing key reads as 0, the first page.
			mSelectedIndex = savedInstance.getInt(SAVE_SELECTED_INDEX);

			// al recuperar la instancia actualiza los botones.
			configuraControles();
			// muestra el selected index.
			activarOpcion(mSelectedIndex);

		}catch (Throwable e) {
			Logs.add(Logs.ERROR, "PodActivity.onRestoreInstanceState", null, e);
		}
	}

	public void configuraControles() {
		// por implementar
	}

    @Override
	public void onBackPressed() {
		// Back never leaves directly; it goes through the confirmation dialog.
		cancelar();
	}

	//---------------------------------------------
	//	General
	//---------------------------------------------
	protected void activarOpcion(int pIndex) {
		// Disables the toolbar button of the page now shown and enables the other one, so a button
		// only switches to the page not on screen; buttons of absent types are left untouched.
		viewFlipper.setDisplayedChild(pIndex);
		if (mFirmaIndex != -1) {
			btnFirma.setEnabled((mFirmaIndex != pIndex));
		}
		if (mFotoIndex != -1) {
			btnFoto.setEnabled((mFotoIndex != pIndex));
		}
		// Kept for aceptar and for saving state.
		mSelectedIndex = pIndex;
	}

	protected void cancelar() {
		// The wording of the question depends on whether the proof is mandatory.
		AlertDialog dlgCancelar = new AlertDialog.Builder(this).create();
		dlgCancelar.setTitle("Cancelar");
		dlgCancelar.setMessage((mPodObligatorio ? "Es obligatorio tomar un comprobante ¿Deseas cancelar la acción?"
                                                : "¿Deseas cancelar la toma de comprobante?"));
		// If btn si press
		dlgCancelar.setButton(DialogInterface.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent lIintent = new Intent();

                // A mandatory proof cancels the caller's action; an optional one returns RESULT_OK
                // with the caller's hora and acción and no proof, so the action goes on.
                if (mPodObligatorio) {
                    setResult(RESULT_CANCELED);
                } else {
                    lIintent.putExtra(EXTRA_HORA, mHora);
                    lIintent.putExtra(EXTRA_ACCION, (Parcelable) mAccion);
                    setResult(RESULT_OK, lIintent);
                }
                finish();
            }
        });
		// if btn No press
		dlgCancelar.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {

                // si es foto obligatoriamente lanza
                if (mPodTipos == RouteApplication.OPT_POD_TIPO_FOTO) {

                    // Launches only once; if the camera was already opened, No just closes the
                    // dialog.
                    if (! mFotoLanzada) {
                        try {
                            lanza_foto_uri();
                            mFotoLanzada = true;

                        } catch (Exception e) {
                            Logs.add(Logs.ERROR, "PodActivity.btnFotoCapturar.onClick", "No se ha podido realizar la foto", e);
                        }
                    }
                }


            }
        });
        dlgCancelar.show();
	}

	// chequea los diferentes tipos de componentes para recuperar datos obligatorios.
	public void aceptar(boolean  pFotoChequear) {
		// Validates only the visible page. A signature needs more than 20 recorded points, so 20
		// is rejected and 21 accepted. A photo page fails only while pFotoChequear is true and
		// mFotoData is empty. On failure a toast shows the message and the activity stays open.
		String lMensaje = null;
		boolean lDatosOk = true;

		if (mSelectedIndex == mFirmaIndex) {
			// Firma
            int lNumeroPuntos = pvFirma.getNumeroPuntos();
            if (lNumeroPuntos <= 20) {
                lDatosOk = false;
                lMensaje = "Debes realizar una firma";
                Logs.add(Logs.DEBUG, "PodActivity.aceptar", "firma " + Integer.toString(lNumeroPuntos));
            }
        } else if (mSelectedIndex == mFotoIndex && pFotoChequear) {

            //Foto
            if (Util.isEmpty(mFotoData)) {
                lDatosOk = false;
            } else {
                lDatosOk = true;
            }
            // Set even when a photo is present, but shown only when lDatosOk is false.
            lMensaje = "Debe tomar una foto";
            Logs.add(Logs.DEBUG, "PodActivity.aceptar", "foto vacia");
        }
        // **** si algo no va bien
		if (lDatosOk != true) {
			Toast.makeText(this, lMensaje, Toast.LENGTH_LONG).show();
		} else {
			Intent lIntent = new Intent();
			lIntent.putExtra(EXTRA_POD_TIPO, getOptionSelected(mSelectedIndex));
			if (mSelectedIndex == mFirmaIndex) {
                // The strokes are drawn at the fixed RouteApplication signature size with
                // Color.WHITE and Color.BLACK, then compressed to JPEG at the configured quality.
                Bitmap new_bitmap = this.pvFirma.rescaleBitmap(RouteApplication.OPT_POD_FIRMA_WIDTH, RouteApplication.OPT_POD_FIRMA_HEIGHT, Color.WHITE, Color.BLACK);

				ByteArrayOutputStream lBos = new ByteArrayOutputStream();
                new_bitmap.compress(Bitmap.CompressFormat.JPEG, RouteApplication.OPT_POD_FIRMA_QUALITIY, lBos);
				lIntent.putExtra(EXTRA_POD_DATA, lBos.toByteArray());
			} else if (mSelectedIndex == mFotoIndex) {
				// Sends the bytes already recompressed in onActivityResult; this is null if the
				// check was skipped and no photo was stored.
				lIntent.putExtra(EXTRA_POD_DATA, mFotoData);
			}
			// almacenar los valores de la acción
			lIntent.putExtra(EXTRA_HORA, mHora);
			lIntent.putExtra(EXTRA_ACCION, (Parcelable) mAccion);

			setResult(RESULT_OK, lIntent);
			finish();
		}
	}


	public int getOptionSelected(int pIndex) {
		// Maps a page index to the type code returned in EXTRA_POD_TIPO: 1 for the photo page, 32
		// for the signature page and for any other index.
		int lOption = 32;

		if (pIndex == mFotoIndex) {
			lOption = 1;
		} else if (pIndex == mFirmaIndex) {
			lOption = 32;
		}
		return lOption;
	}


    ////////////////////////////////////////////////////////////////////
    //*****************                       **********************/
    //*****************       CAMARA           **********************/
    ///////////////////////////////////////////////////////////////////

    // lanza la cámara para que guarde la foto en mFotoFile.
    protected void lanza_foto_uri() throws Exception {

        // Does nothing when mFotoFile is empty. EXTRA_OUTPUT makes the camera write the full image
        // to that file, and the result arrives in onActivityResult under ACTIVITY_CAMERA_URI.
        if (Util.isNotEmpty(mFotoFile)) {

            File lFile = new File(mFotoFile);
            Uri lFileUri = Uri.fromFile(lFile);

            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, lFileUri);

            startActivityForResult(intent, RouteApplication.ACTIVITY_CAMERA_URI);
        }
    }


    // calcular el tamaño en base a la imagen. (dorrito captura).
    public static int calculateInSampleSize (BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Returns the largest power of two that keeps both halved sides at or above the request.
        // For a 4000x3000 image and a 1000x750 request the halves are 2000 and 1500. With 1 both
        // pass, so it becomes 2; with 2 they are 1000 and 750, still passing, so it becomes 4;
        // with 4 height gives 375 and fails, so 4 is returned and decodes 1000x750. The result is
        // 1 when both sides are below the request.
        if (height >= reqHeight || width >= reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width /2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /**
     * Tries Downloads, then DCIM, then Pictures, and names the file "route" plus a timestamp to
     * the second. It returns null when no folder passes checkFolder, and onCreate treats that as
     * no photo path.
     */
    private File getOutputPhotoFile() {

        final String lTimeStamp = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        File lPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (checkFolder(lPath)) {
            return new File(lPath, "route" + lTimeStamp + ".jpg");
        }

        lPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (checkFolder(lPath)) {
            return new File(lPath, "route" + lTimeStamp + ".jpg");
        }

        lPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (checkFolder(lPath)) {
            return new File(lPath, "route" + lTimeStamp + ".jpg");
        }

        return null;
    }

    private boolean checkFolder(File lPath) {

        // Creates lPath, then writes a small test.txt at the root of external storage and deletes
        // it. Returns true unless creating or writing that file throws an IOException.
        byte[] data = new byte[4];
        data[0] = 1;
        data[1] = 1;
        boolean lOk = false;

        try {

            lPath.mkdirs();
            File file = new File(Environment.getExternalStorageDirectory(), "test.txt");

            file.createNewFile();
            if (file.exists()) {
                OutputStream fo = new FileOutputStream(file);
                try {
                    fo.write(data);
                } finally {
                    fo.close();
                }
            }
            file.delete();
            lOk = true;

        } catch (FileNotFoundException ex) {
        } catch (IOException e) {
        }

        return lOk;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == RouteApplication.ACTIVITY_CAMERA_URI) {

			// OK en el caso de que se trate de la captura de imágen
			if (resultCode == RESULT_OK) {

                // Cleared while the file is processed and set back to true only after mFotoData is
                // stored. If loading fails, the flag stays false and aceptar will not demand a
                // photo.
                mFotoChequear = false;

				try{
					// Recuperamos el archivo.
					File lFile = new File(mFotoFile);

					if (lFile.exists()) {

                        // The first pass reads only the dimensions. A landscape image is matched
                        // against the session's width and height, a portrait one against the
                        // swapped pair, so the image's long side is always compared with
                        // getFotoWidth.
                        BitmapFactory.Options lOptions = new BitmapFactory.Options();
						lOptions.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(lFile.getAbsolutePath(), lOptions);

                        int lWitdth = (lOptions.outWidth > lOptions.outHeight ? mApplication.mSesion.getFotoWidth() : mApplication.mSesion.getFotoHeigth());

						// Calcular inSampleSize
					    lOptions.inSampleSize = calculateInSampleSize(lOptions,
                                lWitdth, (lOptions.outWidth > lOptions.outHeight ? mApplication.mSesion.getFotoHeigth() : mApplication.mSesion.getFotoWidth()));

						// recuperar mapa de bits
						lOptions.inJustDecodeBounds = false;
						Bitmap lBmp =BitmapFactory.decodeFile(lFile.getAbsolutePath(), lOptions);

						// establecer en la imagen
						imgFoto.setImageBitmap(lBmp);

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// Recompressed at the session's quality so the returned bytes follow the
						// downsampled size rather than the camera's file.
						lBmp.compress(Bitmap.CompressFormat.JPEG, mApplication.mSesion.getFotoQtyCompress(), stream);
						mFotoData = stream.toByteArray();

						lblFotoMensaje.setVisibility(View.INVISIBLE);

                        // The full-size camera file is deleted once its bytes are held in memory.
                        lFile.delete();
                        mFotoChequear = true;
					} else {
						Logs.add(Logs.ERROR, "PodActivity.onActivityResult", "no existe el fichero indicado");
					}
				} catch (Exception e) {
					Logs.add(Logs.ERROR, "PodActivity.onActivityResult", "error recuperando foto fichero", e);
				}

				// si solo se pide foto, se acepta directamente.
				if (mPodTipos == RouteApplication.OPT_POD_TIPO_FOTO) {
					aceptar(mFotoChequear);
				}
			}// resultcode OK
			if (resultCode == RESULT_CANCELED) {
				// In photo-only mode, backing out of the camera cancels the whole proof without
				// the confirmation dialog; with other types enabled the user stays on the page.
				if (mPodTipos == RouteApplication.OPT_POD_TIPO_FOTO) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		}// captura de imagen
	}
}
