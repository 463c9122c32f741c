/*
 * On-screen keypad for typing a code by hand. Ten CompactKeyboardButton keys share one click
 * listener that appends the button's key. They also share one long-click listener that opens a
 * small dialog of alternative characters near the pressed button. All listeners edit the same
 * buffer mLectura and mirror it into mTxtLectura. Delete drops the last character, and Enter
 * returns a buffer accepted by Util.isNotEmpty as EXTRA_RESULT with RESULT_OK and finishes.
 */
package com.dorrito.mobile.lib.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrito.mobile.R;
import com.dorrito.mobile.RouteActionBarActivity;
import com.dorrito.mobile.lib.Util;

public class CompactKeyboardActivity extends RouteActionBarActivity {
	
	/**
	 * Result extra key; CompactKeyboardBarcodeScanner.getCodigoFromIntent reads the code back
	 * under it.
	 */
	public final static String EXTRA_RESULT = "barcode_result";
	
	protected TextView mTxtLectura;

	protected CompactKeyboardButton mBtnNumero1;
	protected CompactKeyboardButton mBtnNumero2;
	protected CompactKeyboardButton mBtnNumero3;
	protected CompactKeyboardButton mBtnNumero4;
	protected CompactKeyboardButton mBtnNumero5;
	protected CompactKeyboardButton mBtnNumero6;
	protected CompactKeyboardButton mBtnNumero7;
	protected CompactKeyboardButton mBtnNumero8;
	protected CompactKeyboardButton mBtnNumero9;
	protected CompactKeyboardButton mBtnNumero0;
	protected ImageButton mBtnDelete;
	protected ImageButton mBtnEnter;
	
	/**
	 * Typed code so far; starts empty and is only changed by the listeners below.
	 */
	protected String mLectura = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compact_keyboard);

		// Needs setContentView to have run first, since it looks up the layout's views.
		establecerVistas();
	}
	
	public void establecerVistas() {
		mTxtLectura = (TextView) findViewById(R.id.compact_keyboard_txt_lectura);
		mBtnNumero1 = (CompactKeyboardButton) findViewById(R.id.compact_keyboard_btn_1);
		// Every digit button gets the same two listener objects; the key to append is read from
		// the view that fired.
		mBtnNumero1.setOnClickListener(onClickListener);
		mBtnNumero1.setOnLongClickListener(onLongClickListener);
		mBtnNumero2 = (CompactKeyboardButton) findViewById(R.id.compact_keyboard_btn_2);
		mBtnNumero2.setOnClickListener(onClickListener);
		mBtnNumero2.setOnLongClickListener(onLongClickListener);
		mBtnNumero3 = (CompactKeyboardButton) findViewById(R.id.compact_keyboard_btn_3);
		mBtnNumero3.setOnClickListener(onClickListener);
		mBtnNumero3.setOnLongClickListener(onLongClickListener);
		mBtnNumero4 = (CompactKeyboardButton) findViewById(R.id.compact_keyboard_btn_4);
		mBtnNumero4.setOnClickListener(onClickListener);
		mBtnNumero4.setOnLongClickListener(onLongClickListener);
		mBtnNumero5 = (CompactKeyboardButton) findViewById(R.id.compact_keyboard_btn_5);
		mBtnNumero5.setOnClickListener(onClickListener);
		mBtnNumero5.setOnLongClickListener(onLongClickListener);
		mBtnNumero6 = (CompactKeyboardButton) findViewById(R.id.compact_keyboard_btn_6);
		mBtnNumero6.setOnClickListener(onClickListener);
		mBtnNumero6.setOnLongClickListener(onLongClickListener);
		mBtnNumero7 = (CompactKeyboardButton) findViewById(R.id.compact_keyboard_btn_7);
		mBtnNumero7.setOnClickListener(onClickListener);
		mBtnNumero7.setOnLongClickListener(onLongClickListener);
		mBtnNumero8 = (CompactKeyboardButton) findViewById(R.id.compact_keyboard_btn_8);
		mBtnNumero8.setOnClickListener(onClickListener);
		mBtnNumero8.setOnLongClickListener(onLongClickListener);
		mBtnNumero9 = (CompactKeyboardButton) findViewById(R.id.compact_keyboard_btn_9);
		mBtnNumero9.setOnClickListener(onClickListener);
		mBtnNumero9.setOnLongClickListener(onLongClickListener);
		mBtnNumero0 = (CompactKeyboardButton) findViewById(R.id.compact_keyboard_btn_0);
		mBtnNumero0.setOnClickListener(onClickListener);
		mBtnNumero0.setOnLongClickListener(onLongClickListener);
		mBtnDelete = (ImageButton) findViewById(R.id.compact_keyboard_btn_del);
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing on an empty buffer; otherwise drops one character, e.g. "123"
				// becomes "12".
				int lLongitud = mLectura.length();
				if (lLongitud > 0) {
					mLectura = mLectura.substring(0, lLongitud - 1);
					mTxtLectura.setText(mLectura);
				}
			}
		});
		mBtnEnter = (ImageButton) findViewById(R.id.compact_keyboard_btn_enter);
		mBtnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enter is ignored unless Util.isNotEmpty accepts the buffer, so the activity
				// stays open with no result set.
				if (Util.isNotEmpty(mLectura)) {
					Intent intent = new Intent();
					intent.putExtra(EXTRA_RESULT, mLectura);
					CompactKeyboardActivity.this.setResult(Activity.RESULT_OK, intent);
					CompactKeyboardActivity.this.finish();
				}
			}
		});
	}
	
	protected android.view.View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the key from the clicked button; the cast limits this listener to
			// CompactKeyboardButton views.
			String lKey = ((CompactKeyboardButton) v).getKey();
			mLectura = mLectura + lKey;
			mTxtLectura.setText(mLectura);
		}
	};

	
	protected android.view.View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		// Reused buffer that getLocationOnScreen fills with the button's x and y.
		int[] lLocation = new int[2];
		@Override
		public boolean onLongClick(View v) {
			// Returns true to consume the long press when alternatives exist. A button without
			// them returns false, so the press still counts as a normal click and appends its key.
			String lKeys = ((CompactKeyboardButton) v).getAlternativeKeys();
			if (Util.isNotEmpty(lKeys)) {
				v.getLocationOnScreen(lLocation);
				showAlternativeKeysDialog(lKeys, lLocation[0], lLocation[1]);
				return true;
			}
			return false;
		}
	};

    /**
     * Builds a dialog with one button per character of pKeys in a horizontal row, e.g. "ABC" gives
     * three buttons. Tapping one appends that character and dismisses the dialog.
     */
    public void showAlternativeKeysDialog(String pKeys, int pX, int pY) {
        final Dialog mDialog = new Dialog(this);
        Button lButton;
        // Creamos el layout auxiliar
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        for (int i = 0; i < pKeys.length(); i++) {
        	String c = String.valueOf(pKeys.charAt(i));
            lButton = new Button(this);
            lButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_keyboard));
            // Button id is the character's index, 0 to length minus one.
            lButton.setId(i);
            lButton.setText(c);
            lButton.setTextColor(getResources().getColor(R.color.blanco));
            lButton.setTextSize(40);
            // The tag carries the character that the click listener appends.
            lButton.setTag(c);
            lButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				String lKey = (String) v.getTag();
    				mLectura = mLectura + lKey;
    				mTxtLectura.setText(mLectura);
    				mDialog.dismiss();
    			}
    		});
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.leftMargin = 6;
            buttonLayoutParams.rightMargin = 6;
            layout.addView(lButton, buttonLayoutParams);
        }
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Añadimos el layout auxiliar al dialogo
        mDialog.setContentView(layout);
        // Le decimos al dialogo que tome las medidas adecuadas
        WindowManager.LayoutParams WMLP = new WindowManager.LayoutParams();
        WMLP.height = WindowManager.LayoutParams.WRAP_CONTENT;
        WMLP.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window is placed 40 px left of and 160 px above the button's screen position, e.g. a
        // button at (300, 900) gives (260, 740).
        WMLP.x = pX - 40;
        WMLP.y = pY - 160;
        mDialog.getWindow().setAttributes(WMLP);
        // se puede cancelar
        mDialog.setCancelable(true);
        // The dialog is cancelable, so dismissing it without a tap appends nothing.
        mDialog.show();
    }

}
