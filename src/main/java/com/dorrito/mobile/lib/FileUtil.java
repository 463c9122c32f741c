/*
 * Reads and writes text or byte files, either under the external storage root or in the app's
 * private internal storage. The constructor records external storage state in two flags, which
 * callers can query before using the SD methods. Failures are logged and reported as false or null
 * rather than thrown, except for the private-storage write, which only logs.
 */
package com.dorrito.mobile.lib;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileUtil
{
	protected boolean  sd_disponible;
	protected boolean   sd_rw;
		
	/**
	 * The storage state is read once, so the flags can go stale if media is mounted or removed
	 * later.
	 */
	public FileUtil(){
	    String estado = Environment.getExternalStorageState();
	    
	    if (estado.equals(Environment.MEDIA_MOUNTED))
	    {
	        sd_disponible = true;
	        sd_rw = true;
	    }
	    else if (estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
	    {
	        sd_disponible = true;
	        sd_rw = false;
	    }
	    else
	    {
	    	sd_disponible = false;
	        sd_rw = false;
	    }
	}
	
	/** 
	 * Indica si SD es accesible
	 * */
	public boolean getSd_dispobible() { 
		return this.sd_disponible;
	}
	
	/** 
	 * Indica si SD es accesible en modo escritura
	 * */
	public boolean getSd_rw() { 
		return this.sd_rw;
	}

	/**
	 * Escribe el contenido del parametro en la SD
	 * @param contenido datos
	 * @param filename nombe del fichero
	 * @return Si la escritura ha tenido exito o no
	 */
	public boolean WriteSD(List<String> contenido, String filename)  
	{
	    try 
	    {
	        // The file name is taken relative to the external storage root, so a name with
	        // subfolders needs those folders to exist.
	        File ruta_sd = Environment.getExternalStorageDirectory();
	        File f = new File(ruta_sd.getAbsolutePath(), filename);
	        OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(f));
	        try
	        {
            StringBuffer sb = new StringBuffer();
            
            if(contenido!=null) 
            {
		        for(String linea : contenido) 
		        {
		        	// Newlines go only between lines, so {"a","b"} is written as "a\nb" with no
		        	// trailing newline; a null or empty list writes an empty file.
		        	if (sb.length()>0) sb.append("\n");
		        	sb.append(linea);
		        }
            }
            // OutputStreamWriter without a charset uses the platform default encoding.
            fout.write(sb.toString());
	        }
	        finally
	        {
	        	// Closing in finally releases the file even when the write fails; the exception
	        	// still reaches the outer catch.
	        	fout.close();
	        }
	        return true;
	    } 
	    catch (Exception ex) 
	    {
	        // Any failure, including a missing directory or no permission, ends here and the
	        // method returns false.
	        Util.Log_e("FileUtil.Write", "Error al escribir fichero a tarjeta SD " + ex.getMessage());
	    }
	    return false;
	}
	
	public boolean WriteSD(byte[] contenido, String filename)  
	{
		try 
		{
			File ruta_sd = Environment.getExternalStorageDirectory();
			File f = new File(ruta_sd.getAbsolutePath(), filename);
			FileOutputStream fout = new FileOutputStream(f);
			try
			{
			
			// A null array still creates or truncates the file, leaving it empty.
			if(contenido!=null) fout.write(contenido);
			}
			finally
			{
			
			fout.close();
			}
			return true;
		}
		catch (Exception ex) 
		{
			Util.Log_e("FileUtil.Write", "Error al escribir fichero a tarjeta SD " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Returns one element per line with line terminators removed; an empty file gives an empty
	 * list and any failure, such as a missing file, gives null.
	 */
	public List<String> ReadSD(String filename)  
	{
	    try 
	    {
	        File ruta_sd = Environment.getExternalStorageDirectory();
	        File f = new File(ruta_sd.getAbsolutePath(), filename);
	        BufferedReader fin = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
	        try
	        {
	        
            String linea;
            List<String> list = new ArrayList<String>();
            
            while((linea =fin.readLine()) != null)
            {
            	list.add(linea);
            }
            
            return list;
	        }
	        finally
	        {
	        	fin.close();
	        }
	    } 
	    catch (Exception ex) 
	    {
			return null;
	    }
	}
	/**
	 * Each element is written with a newline after it, so {"a","b"} becomes "a\nb\n", unlike
	 * WriteSD; MODE_PRIVATE replaces any existing file.
	 */
	public void WriteMenInterna(Context context, String filename, List<String> contenido)
	{
		String dato;
		FileOutputStream fos;
		
		try
		{
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try
			{
				// A null list throws here, which the catch below only logs.
				Iterator<String> iterator = contenido.iterator();
				while (iterator.hasNext())
				{
					dato = iterator.next();
					fos.write(dato.getBytes());
					fos.write("\n".getBytes());
				}
			}
			finally 
			{
				// Flushing before closing pushes out buffered bytes even when an element failed
				// partway.
				fos.flush();
				fos.close();
			}
		} 
		catch(Exception e)
		{
			Util.Log_e("FileUtil", "Error WriteMenInterna", e);
		}
	}

	/**
	 * Reads the private file line by line; returns null when the file cannot be opened or read.
	 */
	public List<String> ReadMenInterna(Context context, String filename)
	{

		BufferedReader fin;

		
		try
		{
		    
			fin = new BufferedReader(new InputStreamReader(context.openFileInput(filename)));
			try
			{
			
			String linea;
			List<String> list = new ArrayList<String>();
			
            while((linea =fin.readLine()) != null)
            {
            	list.add(linea);
            }	
            		
			return list;
			}
			finally
			{
				fin.close();
			}
		} 
		catch(Exception e)
		{
			Util.Log_e("FileUtil", "Erorr ReadMenInterna", e);
		}
		
		return null;
	}
}
