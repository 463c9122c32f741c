/*
 * Loads and saves the word list behind an AutoCompleteTextView, one file per list, on external
 * storage or in internal memory. getListaAutocomplete reads the list and attaches it to the view.
 * saveListaAutocomplete takes the view's current text, moves or inserts it in the list, trims the
 * list to a maximum and writes it back. Both methods choose the storage the same way.
 */
package com.dorrito.mobile.lib;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.dorrito.mobile.lib.log.Logs;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AutocompleteUtil {

    public static final int MAXIMO = 1000;

    public enum Localizacion {localeAuto, localeInSD, localeInMemorianterna};


    public static List<String> getListaAutocomplete(Context context, AutoCompleteTextView pAutocompleteTextview, int pLayoutId, String filename, Localizacion local) {

        List<String> palabras = null;
        boolean sd = false;
        FileUtil f = new FileUtil();

        // localeInMemorianterna leaves sd false; localeAuto follows whatever FileUtil reports in
        // sd_rw.
        if (local == Localizacion.localeInSD){
            sd = true;
        } else if (local == Localizacion.localeAuto) {
            sd = f.sd_rw;
        }

        if (sd) {
            palabras = f.ReadSD(filename);
        } else {
            palabras = f.ReadMenInterna(context, filename);
        }

        // A null read result becomes an empty list, so this method never returns null, and the
        // returned list is the one given to the adapter.
        if (palabras == null) palabras = new ArrayList<String>();
        if (pAutocompleteTextview != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, pLayoutId, palabras);
            pAutocompleteTextview.setAdapter(adapter);
        }
        return palabras;
    }

	public static void saveListaAutocomplete(Context context, AutoCompleteTextView pAutocompleteTextview, String filename, List<String> palabras, Localizacion local, int pMaximo){
		try {
			
			// Nothing is saved when the list is empty and the view is absent or has no text.
			if (Util.isEmpty(palabras) && (pAutocompleteTextview == null || Util.isEmpty(pAutocompleteTextview.getText().toString()))){
				return;
			}
			
			if (palabras == null) palabras = new ArrayList<String>();

			if (pAutocompleteTextview != null){
				String autocomplete = pAutocompleteTextview.getText().toString().trim().toUpperCase();

				if (Util.isNotEmpty(autocomplete)) {
					
					int index = palabras.indexOf(autocomplete);
					
					if (index == -1){
						try {
                            // A new word goes to a random slot below min(pMaximo, size), so it is
                            // never appended at the end. Math.max keeps the bound at least 1: an
                            // empty list gives slot 0, and a list of 10 gives slots 0 to 9.
                            index = new Random().nextInt(Math.max(1, Math.min(pMaximo, palabras.size())));
                        }catch (Throwable ex){
                            Logs.add(Logs.ERROR, "AutocompleteUtil.saveListaAutocomplete", "index erroneo", ex);
                            throw ex;
                        }
					}else{
						// A known word moves up one place and its later copies are dropped. With
						// [A, B, C] and C, C is removed, index becomes 1, and the add gives [A, C,
						// B]. A word already first stays first.
						if (index > 0){
							palabras.remove(index);
							index--;
						}
						int _index = palabras.indexOf(autocomplete);
						while (_index > -1) {
                            palabras.remove(_index);
                            _index = palabras.indexOf(autocomplete);
                        }
					}
					
					palabras.add(index, autocomplete);
					//cortamos hasta maximo
					while (palabras.size() > pMaximo){
						palabras.remove(palabras.size()-1);
					}

					FileUtil f = new FileUtil();

					boolean sd = false;

					if (local == Localizacion.localeInSD){
						sd = true;
					}else if (local == Localizacion.localeAuto) {
						sd = f.sd_rw;
					}


					if (sd) {
						f.WriteSD(palabras, filename);
					} else {
						f.WriteMenInterna(context, filename, palabras);
					}
					
				}				
			}
			
		}catch (Throwable ex) {
			// Every failure, including the rethrow above, ends here and is only logged at DEBUG,
			// so callers cannot tell whether the save happened.
			Logs.add(Logs.DEBUG, "AutocompleteUtil.saveListaAutocomplete", null, ex);
		}
	}
	
}
