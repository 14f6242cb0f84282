/*
 * Runs a popup that lets the user set the engine's drawing scale, reached through the
 * application's core object. Its inner DlgContain switches between a show layout (mMode 0 or
 * below), where the scale is typed directly, and a set layout (mMode above 0), where a scale
 * factor is derived from a base distance and a measured length. The measure link pushes a
 * length-measurement command and hides the popup. set() later pops that command, keeps the
 * measured length, builds a mode 2 DlgContain and shows it again. OK in the set layout folds
 * measured/base into calculate_scale and returns to the show layout. OK there applies the scale,
 * cancels the engine command and closes.
 */
package jp.co.jaltetec.cadpacview;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class DlgScaleSetting {

	protected PopupWindow mDlgPopupWin = null;
	protected LinearLayout mContainWin = null;
	protected DlgContain dlg = null;
	protected BaseActivity mActParent = null;
	/**
	 * Static so the measured length outlives hide() and the rebuilt DlgContain in set(); it is
	 * reset to 0 after the final OK or cancel.
	 */
	protected static double ReturnLengthMeasurementResult_dLength = 0;
	/**
	 * Factor that getScaleText multiplies into the engine's current scale; it builds up over
	 * successive set-layout OKs and returns to 1.0 when the dialog closes.
	 */
	protected static double calculate_scale = 1.0;
	
    /**
     * Popup size in dp, converted with dipToPixel when shown.
     */
    protected static final int popWinHeight = 160;
    protected static final int popWinWidth = 250;
    
	public DlgScaleSetting(BaseActivity act) {
		mActParent = act;
		mContainWin = new LinearLayout(mActParent);
		mContainWin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * Returns an empty string without an activity. Example: an engine scale of 0.5 times dscale
	 * 1.2 gives 0.6, which is below 1, so it is cut to five decimals (0.1234567 becomes 12345 /
	 * 100000 = 0.12345). A value of 2.5 gives "2.500000" in the default locale, which may use a
	 * comma.
	 */
	public String getScaleText(double dscale) {
        String szScale = "";
        if (mActParent == null) {
            return szScale;
        }
        
        double scale = ((AppCADPACView)mActParent.getApplication()).getCore().GetDrawingScale() * dscale;
        
        if (scale < 1.0) {
            
            szScale = Util.TranslateDoubleToString((double)((int)(scale * 100000)) / 100000);
            
        } else {

            szScale = String.format(Locale.getDefault(), "%.6f", scale);
        }
        
        return szScale;
	}
	
	/**
	 * A length under 1e-6 in magnitude is ignored, leaving the measurement command on the engine
	 * and the popup as it was.
	 */
	public void set(double dlength)
	{
		if(Math.abs(dlength) < 1e-6)
            return;
		
        AppCADPACView app = (AppCADPACView)mActParent.getApplication();
        CADPACViewCore jniCore = app.getCore();
        
        jniCore.PopToCommand();
        
        ReturnLengthMeasurementResult_dLength = dlength;
        // A new DlgContain replaces the earlier one, so nothing typed into the old view is carried
        // over.
        dlg = new DlgContain(this);
        // Mode 2 marks that a measured length exists; updateSet then colors the link purple and
        // updateSetData fills in the value.
        dlg.mMode = 2;
        dlg.updateSetData();
		
        show();
	}
	
	/**
	 * With a popup already open, this swaps the current dlg.view into the container and updates
	 * it; otherwise a missing dlg starts in mode -1, which gives the show layout.
	 */
	public void show() {
		if(mDlgPopupWin != null)
		{
	        mContainWin.removeAllViews();
	        mContainWin.addView(dlg.view);
		    mDlgPopupWin.update();
		} else  {
		    if (dlg == null) {
		        dlg = new DlgContain(this);
		        dlg.prepare();
		    }
		    showView(dlg.view);
		}
	}
	
	/**
	 * Cancels the engine command before closing, and runs on both final OK and final cancel.
	 */
	public void destroy() {

        AppCADPACView app = (AppCADPACView)mActParent.getApplication();
        CADPACViewCore jniCore = app.getCore();
        jniCore.CancelCommand();
        
        hide();
	}
	
	/**
	 * Needs an open popup; afterwards both the container and the window are null.
	 */
	public void hide() {
		mDlgPopupWin.dismiss();
		mContainWin = null;
		mDlgPopupWin = null;
	}

    /**
     * A scale under 1e-6 in magnitude changes nothing; otherwise the scale is set and DrawHS
     * redraws, and its boolean result is ignored.
     */
    public void setData(double scale) {

        AppCADPACView app = (AppCADPACView)mActParent.getApplication();
        CADPACViewCore jniCore = app.getCore();
        
        if (Math.abs(scale) < 1.0E-6) {

            return;
        }

        jniCore.SetDrawingScale(scale);
        jniCore.DrawHS();
    }
    
    protected void showView(View v) {
    	
    	mContainWin.addView(v);
		// The fourth argument makes the popup focusable, so its EditText fields can take input.
		mDlgPopupWin = new PopupWindow(mContainWin, 
				BaseActivity.dipToPixel(popWinWidth), BaseActivity.dipToPixel(popWinHeight), true);
        int[] position = new int[2];
        mActParent.getContentView().getLocationOnScreen(position);
        Point Pos = new Point();
        // Centers the popup in the content view. Example: content 1080 px wide, and 250 dp at a
        // density of 2 is 500 px, so x = 540 - 250 = 290; y adds the title bar height.
        Pos.x = mActParent.getContentView().getWidth() / 2 -BaseActivity.dipToPixel(popWinWidth) / 2 ;
        Pos.y = mActParent.getContentView().getHeight() / 2 - BaseActivity.dipToPixel(popWinHeight) / 2; 
        Rect frame = new Rect();
        mActParent.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        mDlgPopupWin.showAtLocation(mActParent.getContentView(), Gravity.TOP | Gravity.LEFT, Pos.x, Pos.y + mActParent.getTitleBarHeight());
    }
    
	/**
	 * mMode is -1 before the set layout has been visited, 0 after returning from it, 1 in the set
	 * layout before a measurement, and 2 after one.
	 */
	protected static class DlgContain implements View.OnClickListener {
		
		public ViewGroup view = null;
		public DlgScaleSetting parent = null;
		protected int mMode = -1;
		
		protected DlgContain(DlgScaleSetting owner){

			parent = owner;
			view = null; 
		}

		/**
		 * Inflates a fresh layout on every call, so text typed earlier, such as the base distance,
		 * is lost.
		 */
		public void prepare(){
		    if (mMode > 0) {
		        updateSet();
		    } else {
		        updateShow();
		    }
		}

		/**
		 * Does nothing in the show modes; otherwise it shows the measured length in mm with six
		 * decimals.
		 */
		public void updateSetData() {
		    if (mMode > 0) {
		        
		        prepare();
    		    TextView tv = (TextView)view.findViewById(R.id.dlg_set_btn_measureDistanceValue);
    	        if(tv != null) {
    		        tv.setText(String.format(Locale.getDefault(), "%.6f(mm)", ReturnLengthMeasurementResult_dLength));
    		        tv.setVisibility(View.VISIBLE);
    	        }
    		    parent.show();
		    }
		}
		
		private void updateShow()
		{
			if(view != null) 
				view.removeAllViews();
            view = (ViewGroup)LayoutInflater.from(parent.mActParent).inflate(R.layout.dlg_scale_setting_show,
            		null);
            
            TextView scaleTitle = (TextView)view.findViewById(R.id.dlg_show_tv_scaleTitle);
            if (scaleTitle != null) {
            	scaleTitle.setText(parent.mActParent.getString(R.string.str_show_tv_scaleTitle) + ":  ");
            }
            

            TextView btnLink = (TextView)view.findViewById(R.id.dlg_show_btn_custScale);
            // The link is blue while the set layout has never been visited (mode -1) and purple
            // after that.
            if(mMode < 0)
            	btnLink.setTextColor(Color.argb(255, 0x00, 0x40, 0x80));
            else
            	btnLink.setTextColor(Color.argb(255, 128, 0, 128));
            
            EditText inputText = (EditText)view.findViewById(R.id.dlg_show_et_scaleValue);
            if (inputText != null) {
                // Prefills the current engine scale times calculate_scale.
                inputText.setText(parent.getScaleText(calculate_scale));
            }
            
            view.findViewById(R.id.dlg_button_ok).setOnClickListener(this);
            view.findViewById(R.id.dlg_button_cancel).setOnClickListener(this);
            view.findViewById(R.id.dlg_show_btn_custScale).setOnClickListener(this);
		}
		
		private void updateSet()
		{
			if(view != null) 
				view.removeAllViews();
            view = (ViewGroup)LayoutInflater.from(parent.mActParent).inflate(R.layout.dlg_scale_setting_set,
            		null);
            
            TextView scaleTitle = (TextView)view.findViewById(R.id.dlg_set_tv_baseDistance);
            if (scaleTitle != null) {
            	scaleTitle.setText(parent.mActParent.getString(R.string.str_set_tv_baseDistance) + ":  ");
            }
            TextView btnLink = (TextView)view.findViewById(R.id.dlg_set_btn_measureDistance);
            // Blue in mode 1, before any measurement; purple in mode 2.
            if (mMode < 2) {
            	btnLink.setTextColor(Color.argb(255, 0x00, 0x40, 0x80));
            }else {
            	btnLink.setTextColor(Color.argb(255, 128, 0, 128));
            }
            
            view.findViewById(R.id.dlg_button_ok).setOnClickListener(this);
            view.findViewById(R.id.dlg_button_cancel).setOnClickListener(this);
            view.findViewById(R.id.dlg_set_btn_measureDistance).setOnClickListener(this);
		}
		
		/**
		 * Empty text gives 0; text that Double.parseDouble rejects throws NumberFormatException.
		 */
		private double getBaseDistance() {
			double d = 0;
			// The base distance is read in modes 1 and 2, where the set layout that holds it shows.
			if (mMode > 0) {
			    EditText tv = (EditText)view.findViewById(R.id.dlg_set_et_baseDistanceValue);
			    String szText = tv.getText().toString();
			    if (szText.equals("") || szText.length() == 0) {
					return d;
				}
				d = Double.parseDouble(szText);
			}
		    return d;
		}
		
        @Override
        public void onClick(View v) {

            int resId = v.getId();
            switch (resId) {
            
            // Switches to the set layout without any engine command; only the measure link pushes
            // one.
            case R.id.dlg_show_btn_custScale:
            	((TextView)v).setTextColor(Color.argb(255, 128, 0, 128));
            	mMode = 1;
            	prepare();
            	parent.show();
            	break;
            case R.id.dlg_set_btn_measureDistance:
            	((TextView)v).setTextColor(Color.argb(255, 128, 0, 128));
                AppCADPACView app = (AppCADPACView)parent.mActParent.getApplication();
                CADPACViewCore jniCore = app.getCore();
                // Pushes the length measurement with results hidden and closes the popup; the
                // measurement comes back later through set().
                jniCore.PushToCommand(OPTYPE.OPTYPE_LENGTHMEASUREMENT);
                jniCore.SetShowResult(0);
                parent.hide();
            	break;
            case R.id.dlg_button_ok:
            	if (mMode > 0) {
	            	double dBaseLength = getBaseDistance();
	                if(	Math.abs(dBaseLength) > 0.0001){
	                	
	                	// Example: measured 50 mm over a base of 100 gives 0.5, so calculate_scale
	                	// goes from 1.0 to 0.5. A base of 0.0001 or less in magnitude leaves it
	                	// unchanged but still returns to the show layout.
	                	dBaseLength = ReturnLengthMeasurementResult_dLength / dBaseLength;
	                	calculate_scale *= dBaseLength;
	                }
	            	mMode = 0;
	            	prepare();
	            	parent.show();
            	}else
            	{
            	    EditText inputText = (EditText)view.findViewById(R.id.dlg_show_et_scaleValue);
    	            String szText = inputText.getText().toString();
                    double s = Util.TranslateStringToDouble(szText);
                    // A zero or unreadable value shows a toast instead of applying a scale; either
                    // way the dialog closes and both static values are reset.
                    if (!Util.isZero(s)) {
                        this.parent.setData(s);
                    } else {
                        Toast.makeText(parent.mActParent, "Invalid input value!!", Toast.LENGTH_LONG).show();
                    }
                    parent.destroy();                    
         			ReturnLengthMeasurementResult_dLength = 0;
        			calculate_scale = 1.0;
            	}
            	break;
            case R.id.dlg_button_cancel:
            	// Cancel in the set layout returns to the show layout and keeps calculate_scale;
            	// in the show layout it closes and resets.
            	if (mMode > 0) {
            		mMode = 0;
            		prepare();
            		parent.show();
            	}else
            	{
            		parent.destroy();
            		ReturnLengthMeasurementResult_dLength = 0;
        			calculate_scale = 1.0;
            	}
            	break;
            default:
            	break;
            }
        }
	}
}
