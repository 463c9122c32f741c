/*
 * Holds one freehand stroke as an ordered list of PodPoint touch points with a colour and stroke
 * width, and draws it onto a Canvas as a smoothed path, either at its own coordinates or scaled
 * and in a given pen colour. As a Parcelable it writes colour, size and then the points, and the
 * CREATOR reads them back in that same order.
 */
package com.dorrito.mobile.pod;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PodList implements Serializable, Parcelable{

	private static final long serialVersionUID = 1L;

    /**
     * Points in touch order; getPoints returns this list itself, so callers can change the stroke
     * through it.
     */
    private List<PodPoint> points;

	private float size;
	private int color;
	
	public PodList(int color, float size) {
		points = new ArrayList<PodPoint>();
		this.color = color;
		this.size = size;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public void setSize(float size) {
		this.size = size;
	}
	
	public int getColor() {
		return(this.color);
	}
	
	public int size() {
		return(points.size());
	}
	
	public float getSize() {
		return(this.size);
	}
	
	public void addPoint(PodPoint point) {
		// Null points are ignored, so addPoint never puts null into the list.
		if (point != null)
			points.add(point);
	}
	
	public List<PodPoint> getPoints() {
		return points;
	}

	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(this.color);
		paint.setStrokeWidth(this.size);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		
		// An empty stroke draws nothing.
		if(points.size() > 0) {
			Path path = new Path();
			path.reset();	
		path.moveTo(points.get(0).getX(), points.get(0).getY());
		
		for (int i = 1; i < points.size(); i++) {
			PodPoint p_last = points.get(i-1);
			PodPoint p = points.get(i);
			// The previous point is the control point and the curve ends at the midpoint between
			// previous and current, e.g. (0,0) then (10,20) gives a curve ending at (5,10), which
			// smooths jagged touch input.
			path.quadTo(p_last.getX(), p_last.getY(),(p.getX()+p_last.getX())/2,(p.getY()+p_last.getY())/2);
		}

		PodPoint p = points.get(points.size()-1);
		// The midpoint curves stop halfway to the last point, so a straight line closes that gap;
		// a one-point stroke gets only the moveTo and this lineTo to the same spot.
		path.lineTo(p.getX(), p.getY());
		
		
		
		canvas.drawPath(path, paint);
		}
	}
	
	/**
	 * Builds the same curve as draw but multiplies every x by distX and every y by distY and uses
	 * pencil_color instead of the stored colour; the stroke width is not scaled.
	 */
	public void draw_rescale(Canvas canvas,int pencil_color, float distX,float distY) {
		Paint paint = new Paint();
		paint.setColor(pencil_color);
		paint.setStrokeWidth(this.size);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		if(points.size() > 0) {
			Path path = new Path();
			path.reset();			
			path.moveTo(points.get(0).getX()*distX, points.get(0).getY()*distY);

			for (int i = 1; i < points.size(); i++) {
				PodPoint p_last = points.get(i-1);
				PodPoint p = points.get(i);
				path.quadTo(p_last.getX()*distX, p_last.getY()*distY,(p.getX()*distX+p_last.getX()*distX)/2,(p.getY()*distY+p_last.getY()*distY)/2);
			}

			PodPoint p = points.get(points.size()-1);
			path.lineTo(p.getX()*distX, p.getY()*distY);


			canvas.drawPath(path, paint);
		}
	}

    public int describeContents() {
        return 0;
    } 

    public void writeToParcel(Parcel dest, int flags) {
        // The colour and size are written first, then the points.
        dest.writeInt(color);
        dest.writeFloat(size);
        dest.writeList(points);
    }

    public static final Parcelable.Creator<PodList> CREATOR = new Parcelable.Creator<PodList>() {
        public PodList createFromParcel(Parcel in) {
            PodList list = new PodList(in.readInt(), in.readFloat());
            // Points go into the empty list the constructor just made, using PodPoint's class
            // loader to rebuild them.
            in.readList(list.points, PodPoint.class.getClassLoader());
            return list;
        }

        public PodList[] newArray(int n) {
            return new PodList[n];
        }
    };
}
