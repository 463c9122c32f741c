/*
 * Captures freehand drawing from touch input: each press-to-release sequence is gathered into the
 * current PodList, which moves into the lists collection on release while a fresh black, width-1
 * stroke starts. onDraw paints white and then every finished stroke plus the one in progress.
 * rescaleBitmap renders the finished strokes into a new bitmap of another size, and onMeasure
 * sizes the view to the largest 4:3 box that fits.
 */
package com.dorrito.mobile.pod;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dorrito.mobile.lib.Util;

import java.util.ArrayList;

public class PodView extends ImageView{
	
	/**
	 * The stroke being drawn now; it joins lists only at ACTION_UP.
	 */
	public PodList list;
	public ArrayList<PodList> lists;
	
	public void init_datos() {
		setDrawingCacheEnabled(true);
		lists = new ArrayList<PodList>();
		list = new PodList(Color.BLACK, 1f);
	}
	
	public PodView(Context context) {
		super(context);
		init_datos();
	}
	
	public PodView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_datos();
	}
	
	public PodView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_datos();
	}
	
	/**
	 * clearLists empties the previous collection object before the new one is stored, so anyone
	 * still holding the old list sees it empty.
	 */
	public void setLists(ArrayList<PodList> newlist) {
		clearLists();
		this.lists = newlist;
	}
	
	public synchronized void clearLists() {
		// Locks the same collection that the ACTION_UP branch of onTouchEvent locks when it adds a
		// stroke.
		synchronized (lists) {
			lists.clear();
			list = new PodList(Color.BLACK, 1f);
		}
		postInvalidate();
	}
	
	/**
	 * Counts finished strokes only; points of the stroke in progress are left out.
	 */
	public int getNumeroPuntos() {
		int nPuntos = 0;
		for (PodList l :lists ) {
			nPuntos = nPuntos+l.size();
		}
		return nPuntos;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		 // Clearing to transparent and then filling white covers whatever super.onDraw painted, so
		 // strokes always sit on a plain white background.
		 canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		 canvas.drawColor(Color.WHITE);		 
		Util.Log_i(getClass().getSimpleName(), "draw lists "+lists.size());
		for (PodList l : lists) {
			Util.Log_i(getClass().getSimpleName(), "draw  list "+l.size());
			l.draw(canvas);
		}
		list.draw(canvas);
	}

	@Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    int tamx = MeasureSpec.getSize(widthMeasureSpec);  
        int tamy = MeasureSpec.getSize(heightMeasureSpec);  

        // Keep a 4:3 aspect ratio within the available space
        if (tamx * 3 <= tamy * 4)
        	tamy = (tamx * 3) / 4;
        else
        	tamx = (tamy * 4) / 3;

        // E.g. 800x900 available: 2400 <= 3600, so height becomes 600 for 800x600; 1200x600 fails
        // the test and width becomes 800 for 800x600.
        setMeasuredDimension(tamx, tamy);
	}

	 public boolean onTouchEvent(MotionEvent event) {
		    Util.Log_i(getClass().getSimpleName(), "onTouch x:"+event.getX()+" y:"+event.getY());
	        // Down, move and up each add the touch position, so a stroke starts at the press point
	        // and ends at the release point.
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	list.addPoint(new PodPoint(event.getX(), event.getY()));
	        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	            list.addPoint(new PodPoint(event.getX(), event.getY()));
	        } else if (event.getAction() == MotionEvent.ACTION_UP) {
	            list.addPoint(new PodPoint(event.getX(), event.getY()));
	            synchronized (lists)
                {
	            	lists.add(list);
	            	list = new PodList(Color.BLACK, 1f);
                }
	        }
		    Util.Log_i(getClass().getSimpleName(), "list "+list.size()+" lists "+lists.size());
	        postInvalidate();
	        return true;
	     }
	 
	 public Bitmap rescaleBitmap(int newWidth,int newHeight,int background_color,int pencil_color) {
			Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
		    // Scale factors map view coordinates onto the bitmap, e.g. a 400-pixel-wide view drawn
		    // into 200 pixels gives distX 0.5.
		    float distX = (float)newWidth/(float)this.getWidth();
		    float distY = (float)newHeight/(float)this.getHeight();
		    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		    canvas.drawColor(background_color);
		    // Only finished strokes are rendered; the stroke still in progress does not appear in
		    // the bitmap.
		    for (PodList l : lists) {
				l.draw_rescale(canvas,pencil_color,distX,distY);
			}
			return bitmap;
		}
	

}
