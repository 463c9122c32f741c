/*
 * Scales bitmaps and writes them as JPEG, either to a file or to memory to measure the compressed
 * size.
 */
package com.dorrito.mobile.lib;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageUtil {

	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    // Casting to float avoids integer division; 400 wide to 200 gives 0.5. A zero width or
	    // height in the source gives an infinite or NaN scale.
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    // matriz usada para escalar el bitmap
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale(scaleWidth, scaleHeight);
	    
	    // volver al mapa de bits
	    Bitmap resizedBitmap = Bitmap.createBitmap(
	        bm, 0, 0, width, height, matrix, true);
	    
	    // Logs original and resulting sizes; the filtered scale may differ by a pixel from the
	    // requested size through rounding.
	    Util.Log_i("imageutil","bitmap org:"+width+"x"+height+" new:"+resizedBitmap.getWidth()+"x"+resizedBitmap.getHeight());
	    
	    return resizedBitmap;      
	}
	
	/**
	 * Resizes, then compresses to JPEG at the given quality (0 to 100) in memory only to count
	 * bytes; returns the byte count, while the log shows whole kilobytes, so 1500 bytes logs as
	 * 1kb.
	 */
	static public int CalcularSize(Bitmap bm, int newWidth, int newHeight, int compress) {
		Bitmap bitmap = ImageUtil.getResizedBitmap(bm, newWidth, newHeight);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, compress, stream);
		
		Util.Log_i("file size:", (stream.size()/1024) + "kb.");
		
		return stream.size();      
	}
	
	/**
	 * Compresses at fixed quality 90 into memory before opening the file, so a compression failure
	 * leaves no file touched; errors are logged, not thrown.
	 */
	static public void SaveToFileJPG(Bitmap bitmap, String filename) {
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

        	File f = new File(filename);
        	f.createNewFile();
       	
        	//write the bytes in file
        	FileOutputStream fo = new FileOutputStream(f);
        	try {
        	    fo.write(bos.toByteArray());
        	} finally {
        	    fo.close();
        	}
		} catch(Exception e) {
			Util.Log_e("ImageUtil", "error", e);
		}
	}
	/**
	 * Same as the String version but takes a File; createNewFile does nothing if it already
	 * exists, and the stream then overwrites it.
	 */
	static public void SaveToFileJPG(Bitmap bitmap, File file) {
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

        	file.createNewFile();
       	
        	//write the bytes in file
        	FileOutputStream fo = new FileOutputStream(file);
        	try {
        	    fo.write(bos.toByteArray());
        	} finally {
        	    fo.close();
        	}
		} catch(Exception e) {
			Util.Log_e("ImageUtil", "error", e);
		}
	}
}
