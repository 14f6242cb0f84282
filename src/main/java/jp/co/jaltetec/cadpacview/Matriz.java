/*
 * Maps points, lengths and rectangles between screen and paper coordinates in two ways. The outer
 * class forwards each call, with its stored native handle, to CADPACViewCoreJNI. The nested
 * fmCoord keeps its own 2x3 affine transform in Java and, after every change, recomputes the
 * inverse through setDivPara so that paper conversions need no division. Any mutator that changes
 * the six forward values must end by calling setDivPara, or toPaperPoint keeps using the old
 * inverse. combinTo passes an fmCoord's six values to a Matriz, which links the two paths.
 */
package jp.co.jaltetec.cadpacview;

import android.graphics.PointF;
import android.graphics.RectF;

public class  Matriz {

	public Matriz(long handleCoord) {
		mlHandle = handleCoord;
	}
	/**
	 * Field initializers run before the constructor body, so the handle set there replaces this 0
	 * even though the declaration comes later.
	 */
	private long mlHandle = 0;
	
	public double toPaperLength(double dScreenLength){
		return CADPACViewCoreJNI.toPaperLength(mlHandle, dScreenLength);
	}
	public double toScreenLength(double dPaperLength){
		return CADPACViewCoreJNI.toScreenLength(mlHandle, dPaperLength);
	}
	
	/**
	 * The PointF itself is passed, not a copy. toPaperRect and toScreenRect read their points back
	 * after such calls, so they rely on the native side writing the result into it.
	 */
	public void toPaperPoint(PointF pf){
		CADPACViewCoreJNI.toPaperPt(mlHandle, pf);
	}
	public void toScreenPoint(PointF pf){
		CADPACViewCoreJNI.toScreenPt(mlHandle, pf);
	}
	
	/**
	 * Only the two given corners are converted, and the argument is overwritten. Under a rotated
	 * transform the result is not the bounding box of all four corners, and left may end up
	 * greater than right because nothing re-sorts them.
	 */
	public void toPaperRect(RectF rtScreen){
		PointF ptTopLeft = new PointF(rtScreen.left,rtScreen.top);
		PointF ptBottRight = new PointF(rtScreen.right,rtScreen.bottom);
		CADPACViewCoreJNI.toPaperPt(mlHandle, ptTopLeft);
		CADPACViewCoreJNI.toPaperPt(mlHandle, ptBottRight);
		rtScreen.set(ptTopLeft.x, ptTopLeft.y, ptBottRight.x, ptBottRight.y);
	}
	public void toScreenRect(RectF rtPaper){
		PointF ptTopLeft = new PointF(rtPaper.left,rtPaper.top);
		PointF ptBottRight = new PointF(rtPaper.right,rtPaper.bottom);
		CADPACViewCoreJNI.toScreenPt(mlHandle, ptTopLeft);
		CADPACViewCoreJNI.toScreenPt(mlHandle, ptBottRight);
		rtPaper.set(ptTopLeft.x, ptTopLeft.y, ptBottRight.x, ptBottRight.y);
	}
	
	public void setViewCoord(long lPrintWinWidth, double fPrintDPI, double dPrintScale, double dPortDPI) {
		CADPACViewCoreJNI.setViewCoord(mlHandle, lPrintWinWidth, fPrintDPI, dPrintScale, dPortDPI);
	}
	public void ScaleWithPoint(double dScale,double dCenterX,double dCenterY){
		CADPACViewCoreJNI.ScaleWithPoint(mlHandle, dScale, dCenterX, dCenterY);
	}
	public void Scroll(double offset_x,double offset_y){
		CADPACViewCoreJNI.Scroll(mlHandle, offset_x, offset_y);
	}
	public void CombineCoord(double myCoord_SxCos,double myCoord_SxSin,double myCoord_SySin,double myCoord_SyCos,double myCoord_dx,double myCoord_dy){
		CADPACViewCoreJNI.CombineCoord(mlHandle, myCoord_SxCos, myCoord_SxSin, myCoord_SySin, myCoord_SyCos, myCoord_dx, myCoord_dy);
	}
	
	public void SetCoord(){
		CADPACViewCoreJNI.SetCoord(mlHandle);
	}
	public void ResetCoord(){
		CADPACViewCoreJNI.ResetCoord(mlHandle);
	}
	
	public void RotateCoord(double dAngle,double dOrigX,double dOrigY){
		CADPACViewCoreJNI.RotateCoord(mlHandle, dAngle, dOrigX, dOrigY);
	}
	
	/**
	 * This is separate from mlHandle; its values reach the native side only through combinTo.
	 */
	public fmCoord coord = new fmCoord();
	
	public static class fmCoord{
		private double m_dSxCos;
		private double m_dSxSin;
		private double m_dSySin;
		private double m_dSyCos;
		private double m_dx;
		private double m_dy;
		
		private double m_dDivPara;
		private double m_dSxCosDiv;
		private double m_dSxSinDiv;
		private double m_dSySinDiv;
		private double m_dSyCosDiv;
		private double m_dxDiv;
		private double m_dyDiv;
		
	    public fmCoord () {
	    	initCoord();
	    }
	    public fmCoord (double SxCos, double SxSin,	
                        double SySin, double SyCos, 
                        double x, double y ) {
	    	m_dSxCos = SxCos;
			m_dSxSin = SxSin;
			m_dSySin = SySin;
			m_dSyCos = SyCos;
			m_dx = x;
			m_dy = y;
	    	setDivPara();
	    }
		public void initCoord () {
			m_dSxCos = 1;
			m_dSxSin = 0;
			m_dSySin = 0;
			m_dSyCos = 1;
			m_dx = 0;
			m_dy = 0;
	    	setDivPara();
		}
		public void set(fmCoord Matrix){
			m_dSxCos = Matrix.m_dSxCos;
			m_dSxSin = Matrix.m_dSxSin;
			m_dSySin = Matrix.m_dSySin;
			m_dSyCos = Matrix.m_dSyCos;
			m_dx = Matrix.m_dx;
			m_dy = Matrix.m_dy;
	    	setDivPara();
		}
		public void combinTo(Matriz toObj){
			toObj.CombineCoord(m_dSxCos, m_dSxSin, m_dSySin, m_dSyCos, m_dx, m_dy);
		}
		
		public PointF toPaperPoint(PointF ptScreen){
			PointF ptPaper = new PointF();
			// Applies the cached inverse. With scale 2 and offset (100,0), the inverse is scale
			// 0.5 with offset (-50,0), so screen (300,40) maps to paper (100,20).
			ptPaper.x = (float)(ptScreen.x * m_dSxCosDiv + ptScreen.y * m_dSySinDiv + m_dxDiv);
			ptPaper.y = (float)(ptScreen.x * m_dSxSinDiv + ptScreen.y* m_dSyCosDiv + m_dyDiv);  
			return ptPaper;
		}
		public PointF toScreenPoint(PointF ptPaper){
			PointF ptScreen = new PointF();
			ptScreen.x = (float)(ptPaper.x * m_dSxCos + ptPaper.y * m_dSySin + m_dx);
			ptScreen.y = (float)(ptPaper.x * m_dSxSin + ptPaper.y * m_dSyCos + m_dy);
			return ptScreen;
		};
		public RectF toPaperRect(RectF rtScreen){
			PointF ptTopLeft = toPaperPoint(new PointF(rtScreen.left,rtScreen.top));
			PointF ptBottRight = toPaperPoint(new PointF(rtScreen.right,rtScreen.bottom));
			return new RectF(ptTopLeft.x, ptTopLeft.y, ptBottRight.x, ptBottRight.y); // left, top, right, bottom
		};
		public RectF toScreenRect(RectF rtPaper){
			PointF ptTopLeft = toScreenPoint(new PointF(rtPaper.left,rtPaper.top));
			PointF ptBottRight = toScreenPoint(new PointF(rtPaper.right,rtPaper.bottom));
			return new RectF(ptTopLeft.x, ptTopLeft.y, ptBottRight.x, ptBottRight.y); // left, top, right, bottom
		}

	    public void setCoord(RectF rtScreen, RectF rtPaper){
	    	initCoord();
	    	// Takes the ratio with the smaller magnitude so the whole paper rect fits, then
	    	// centres it. For example, screen (0,0,800,600) and paper (0,0,400,400) give ratios 2
	    	// and 1.5, so the scale is 1.5. The paper centre (200,200) lands at (300,300), so the
	    	// offset becomes (100,0).
	    	double dRatioX = rtScreen.width() * 1.0 / rtPaper.width();
	    	double dRatioY = rtScreen.height() * 1.0 / rtPaper.height();
	    	double dRatio = (Math.abs(dRatioX) < Math.abs(dRatioY))? dRatioX:dRatioY;
	    	// A near-zero ratio becomes 0, which multiplyScale ignores, so the identity scale from
	    	// initCoord stays.
	    	if (dRatio < 0.00001 && dRatio > -0.00001){
	    		dRatio = 0;
	    	}
	    	multiplyScale(dRatio); //set scale
	    	PointF pfScreenCenter = toScreenPoint(new PointF(rtPaper.centerX(),rtPaper.centerY()));
	    	m_dx = rtScreen.centerX() - pfScreenCenter.x;
	    	m_dy = rtScreen.centerY() - pfScreenCenter.y;
			if (m_dx < 0.00001 && m_dx > -0.00001){
	    		m_dx = 0;
	    	}
			if (m_dy < 0.00001 && m_dy > -0.00001){
	    		m_dy = 0;
	    	} 
			setDivPara();
	    }
	    public void scroll(double dx, double dy){
	    	m_dx += dx;
	    	m_dy += dy;
	    	setDivPara();
	    }
	    /**
	     * Keeps the paper point under ptScreenOrig at the same place on screen. The point is
	     * converted before scaling and mapped back after, and the drift between the two is added
	     * to the offset.
	     */
	    public void scaleWithPoint(PointF ptScreenOrig, double dScale){
	    	PointF ptPaper = toPaperPoint(ptScreenOrig);
	    	multiplyScale(dScale);
	    	PointF ptScreen = toScreenPoint(ptPaper); 
	    	m_dx += (ptScreenOrig.x - ptScreen.x);
	    	m_dy += (ptScreenOrig.y - ptScreen.y);
	    	setDivPara();
	    }
	    /**
	     * Scales about the screen origin, because the offset is scaled along with the matrix.
	     * Ratios within ±0.00001 leave the transform unchanged, and offsets that small snap to 0.
	     */
	    public void multiplyScale(double dRatio){
    		if ((dRatio < 0.00001 && dRatio > -0.00001)){
    			return;
    		}
    		m_dSxCos *= dRatio; //set scale
    		m_dSxSin *= dRatio;
    		m_dSySin *= dRatio;
    		m_dSyCos *= dRatio;
    		
    		m_dx *= dRatio;
    		m_dy *= dRatio;
			if (m_dx < 0.00001 && m_dx > -0.00001){
	    		m_dx = 0;
	    	}
			if (m_dy < 0.00001 && m_dy > -0.00001){
	    		m_dy = 0;
	    	} 
	    	setDivPara();
    	}
	    
	    public void Rotate(double dAngle,double dOrigX,double dOrigY){
			fmCoord RotCoord = new fmCoord();
			// Moving the offset by -orig, rotating, then moving it back makes the rotation pivot
			// about the screen point (dOrigX,dOrigY).
			scroll(-dOrigX,-dOrigY);
			
			// degrees to radians
			double dRadian = dAngle * 0.017453292519944444;
			// Positive angles turn +x toward +y: at 90° a point at (1,0) relative to the pivot
			// goes to (0,1).
			RotCoord.m_dSxCos = Math.cos(dRadian);
			RotCoord.m_dSxSin = Math.sin(dRadian);
			RotCoord.m_dSySin = -RotCoord.m_dSxSin;
			RotCoord.m_dSyCos = RotCoord.m_dSxCos;
			RotCoord.m_dx = 0;
			RotCoord.m_dy = 0;
			MultiTrans(RotCoord);
			scroll(dOrigX,dOrigY);
		}
		/**
		 * Composes so that this transform applies first and TransMatrix after it. A null
		 * TransMatrix, or one with a determinant within ±1e-12, leaves this unchanged. The copy
		 * keeps the old values readable while the fields are overwritten.
		 */
		public void MultiTrans(fmCoord TransMatrix){
			if (TransMatrix == null || (TransMatrix.m_dDivPara < 0.000000000001 && TransMatrix.m_dDivPara > -0.000000000001)){
				return;
    		}
			
			fmCoord myCoord = new fmCoord();
			myCoord.set(this);
			
			m_dSxCos = myCoord.m_dSxCos * TransMatrix.m_dSxCos + myCoord.m_dSxSin * TransMatrix.m_dSySin;
			m_dSxSin = myCoord.m_dSxCos * TransMatrix.m_dSxSin + myCoord.m_dSxSin * TransMatrix.m_dSyCos;
			m_dSySin = myCoord.m_dSySin * TransMatrix.m_dSxCos + myCoord.m_dSyCos * TransMatrix.m_dSySin;
			m_dSyCos = myCoord.m_dSySin * TransMatrix.m_dSxSin + myCoord.m_dSyCos * TransMatrix.m_dSyCos;

			m_dx = myCoord.m_dx * TransMatrix.m_dSxCos + myCoord.m_dy * TransMatrix.m_dSySin + TransMatrix.m_dx;
			m_dy = myCoord.m_dx * TransMatrix.m_dSxSin + myCoord.m_dy * TransMatrix.m_dSyCos + TransMatrix.m_dy;
			
			setDivPara();
		}
	    private void setDivPara(){
	    	// Determinant of the 2x2 part. When it is within ±1e-12 the method returns early, so
	    	// the inverse fields keep their earlier values and toPaperPoint goes on using them.
	    	m_dDivPara = m_dSxCos*m_dSyCos - m_dSySin*m_dSxSin;
	    	if (m_dDivPara < 0.000000000001 && m_dDivPara > -0.000000000001)
	    		return;
	    	m_dSxCosDiv = m_dSyCos / m_dDivPara;
	    	m_dSxSinDiv = -m_dSxSin / m_dDivPara;
	    	m_dSySinDiv = -m_dSySin / m_dDivPara;
	    	m_dSyCosDiv = m_dSxCos / m_dDivPara;

	    	m_dxDiv = -(m_dSxCosDiv * m_dx + m_dSySinDiv * m_dy);
	    	m_dyDiv = -(m_dSxSinDiv * m_dx + m_dSyCosDiv * m_dy);
	    	
	    	if (m_dxDiv < 0.00001 && m_dxDiv > -0.00001){
	    		m_dxDiv = 0;
	    	}
	    	if (m_dyDiv < 0.00001 && m_dyDiv > -0.00001){
	    		m_dyDiv = 0;
	    	}
	    }
	    @Override
	    public String toString(){
	    	String data = "{ ";
	    	data += "SxCos:"+ m_dSxCos +", ";
	    	data += "SxSin:"+ m_dSxSin +", ";
	    	data += "SySin:"+ m_dSySin +",";
	    	data += "SyCos:"+ m_dSyCos +", ";
	    	data += "dx:"+ m_dx +", ";
	    	data += "dy:"+ m_dy;
	    	data += " }";
	    	return data;
	    }
	}
}
