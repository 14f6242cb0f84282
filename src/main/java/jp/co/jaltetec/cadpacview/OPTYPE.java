/*
 * Defines integer codes for drawing and edit operations and their sub-states, links toolbar
 * positions to those codes and to drawable ids, and picks the hint string for an operation's
 * current step. toolbar_cmdArr and toolbar_imgArr are parallel by index: getToolbar_ItemIndex
 * turns a drawable id into a position, which then indexes the command array. Sub-state codes reuse
 * 0 and 1, so they only have meaning together with an operation code.
 */
package jp.co.jaltetec.cadpacview;

import android.app.Activity;

public final class OPTYPE {
	static public final int OPTYPE_NULL = -1;
	static public final int OPTYPE_LINE = 0;
	static public final int OPTYPE_RECT = 1;
	static public final int OPTYPE_CIRCLE = 2;
	static public final int OPTYPE_POLYLINE = 3;
	/**
	 * Declaration order differs from value order here; only the values matter to the switches
	 * below.
	 */
	static public final int OPTYPE_COMMENT = 5;
	static public final int OPTYPE_TEXT = 4;
	static public final int OPTYPE_LENGTHMEASUREMENT = 6;
	static public final int OPTYPE_SELECTPOINT = 7;
	static public final int OPTYPE_PORTVIEW = 8;
	static public final int OPTYPE_HANDLE = 9;
	static public final int OPTYPE_MOVEZOOM = 10;
	static public final int OPTYPE_NEWDRAWING = 11;
	static public final int OPTYPE_DRAWBASEMODE = 12;
	static public final int OPTYPE_TESTMODE = 13;
	static public final int OPTYPE_HSCOMM = 14;
	static public final int OPTYPE_DELETE = 15;
	
	/**
	 * Position i holds the command for the toolbar button whose image is toolbar_imgArr[i]. Both
	 * arrays have 16 entries, and position 0 and positions 10 onward carry OPTYPE_NULL.
	 */
	public static final int[] toolbar_cmdArr = {OPTYPE_NULL,	
									OPTYPE_LINE,				
									OPTYPE_RECT,				
									OPTYPE_CIRCLE,			
									OPTYPE_POLYLINE,				
									OPTYPE_COMMENT,				
									OPTYPE_TEXT,				
									OPTYPE_LENGTHMEASUREMENT,	
									OPTYPE_HANDLE		,		
									OPTYPE_DELETE,				
									OPTYPE_NULL,
									OPTYPE_NULL,
									OPTYPE_NULL,
									OPTYPE_NULL,
									OPTYPE_NULL,
									OPTYPE_NULL
											};
	
	/**
	 * Linear search that returns the first position whose drawable id equals ImgID, or -1 when
	 * none does. toolbar_imgArr is declared further down, which works because all static fields
	 * are set during class initialization, before this can be called from outside.
	 */
	public static int getToolbar_ItemIndex(int ImgID){
		 for (int i=0; i< toolbar_imgArr.length; i++ ){
			 if (toolbar_imgArr[i] == ImgID){
				return i;
			 }
		 }
		 return -1;
	}
	
	//sub-states of an edit operation.
	final static public class OPSUB {
		/**
		 * Values overlap: 0 means Move, DataReady, CenterPoint, FirstPoint, TextPos, PolylineFirst
		 * or MoveTo depending on the operation. A case label therefore only selects within its own
		 * operation's switch.
		 */
		static public final int OPSUB_Move = 0;
		static public final int OPSUB_Zoom = 1;
		static public final int OPSUB_DataReady = 0;	
		static public final int OPSUB_Show = 1;
		static public final int OPSUB_CenterPoint = 0;
		static public final int OPSUB_SecondPoint = 1;
		static public final int OPSUB_Radius = 1;
		static public final int OPSUB_FirstPoint = 0;
		static public final int OPSUB_LineTo = 1;
		static public final int OPSUB_Text = 1;
		static public final int OPSUB_TextPos = 0;
		static public final int OPSUB_PolylineFirst = 0;
		static public final int OPSUB_PolylineNext = 1;
		static public final int OPSUB_MoveTo = 0;
	}
	public static final int[] toolbar_imgArr = {
								R.drawable.toolbar_00_zentai_hyouji, 
								R.drawable.toolbar_01_line,			
								R.drawable.toolbar_02_ku_kei,			
								R.drawable.toolbar_03_circle,						
								R.drawable.toolbar_04_polyline,	
								R.drawable.toolbar_05_comment,				
								R.drawable.toolbar_06_text,		
								R.drawable.toolbar_07_measurement,
								R.drawable.toolbar_08_handle,
								R.drawable.toolbar_09_delete,			
								R.drawable.toolbar_10_undo,
								R.drawable.toolbar_11_redo,
								R.drawable.toolbar_12_prev,		
								R.drawable.toolbar_13_next,
								R.drawable.toolbar_14_mailto,
								R.drawable.toolbar_15_save
								};
	
	//tip for edit operation
	static public String ShowOperationTip(Activity actOwner,int subOperation,int subState)
	{
		// The array is read from resources on every call. Indices up to 13 are used, so it needs
		// at least 14 entries, otherwise an ArrayIndexOutOfBoundsException is thrown.
		String [] Tips = actOwner.getResources().getStringArray(R.array.TipStringArr);
		// Returned unchanged for any operation or sub-state without a case, including
		// OPTYPE_MOVEZOOM, whose cases set nothing.
		String sResultTips = "";
		switch(subOperation)
		{
		case OPTYPE_LINE: 
	    	switch (subState){
	    	case OPSUB.OPSUB_FirstPoint:
	    		sResultTips = Tips[0];
	        break;
	    	case OPSUB.OPSUB_LineTo:
	    		sResultTips = Tips[1];
	    	break;
	    	default:
	    	break;
	    	}
	    	break;
		case OPTYPE_RECT: 
		    switch (subState){
		    case OPSUB.OPSUB_FirstPoint:
		    	sResultTips = Tips[2];
		        break;
		    case OPSUB.OPSUB_SecondPoint:
		    	sResultTips = Tips[3];
		    	break;
		    default:
		    	break;
		    }
		    	break;
		case OPTYPE_CIRCLE: 
		    switch (subState){
		    case OPSUB.OPSUB_CenterPoint:
		    	sResultTips = Tips[4];
		        break;
		    case OPSUB.OPSUB_Radius:
		    	sResultTips = Tips[5];
		    	break;
		    default:
		    	break;
		    }
		    	break;
		case OPTYPE_POLYLINE: 
		    switch (subState){
		    case OPSUB.OPSUB_PolylineFirst:
		    	sResultTips = Tips[2];
		        break;
		    case OPSUB.OPSUB_PolylineNext:
		    	sResultTips = Tips[6];
		    	break;
		    default:
		    	break;
		    }
		    	break;
		case OPTYPE_COMMENT: 
		    switch (subState){
		    case OPSUB.OPSUB_TextPos:
		    	sResultTips = Tips[11];
		        break;
		    case OPSUB.OPSUB_Text:
		    	sResultTips = Tips[1];
		    	break;
		    default:
		    	break;
		    }
		    	break;
		case OPTYPE_TEXT: 
		    switch (subState){
		    case OPSUB.OPSUB_TextPos:
		    	sResultTips = Tips[7];
		        break;
		    case OPSUB.OPSUB_Text:
		    	sResultTips = Tips[8];
		    	break;
		    default:
		    	break;
		    }
		    	break;
		case OPTYPE_LENGTHMEASUREMENT: 
		    switch (subState){
		    case OPSUB.OPSUB_FirstPoint:
		    	sResultTips = Tips[9];
		        break;
		    case OPSUB.OPSUB_SecondPoint:
		    	sResultTips = Tips[10];
		    	break;
		    default:
		    	break;
		    }
		    	break;
		// Only OPSUB_Move gets a tip here; other sub-states leave the empty string.
		case OPTYPE_PORTVIEW: 
		    switch (subState){
		    case OPSUB.OPSUB_Move:
		    	sResultTips = Tips[4];
		        break;
		    default:
		    	break;
		    }
		    	break;
		case OPTYPE_HANDLE: 
		    switch (subState){
		    case OPSUB.OPSUB_Move:
		    	sResultTips = Tips[12];
		        break;
		    default:
		    	break;
		    }
		    	break;
		case OPTYPE_DELETE: 
		    switch (subState){
		    case OPSUB.OPSUB_DataReady:
		    	sResultTips = Tips[13];
		        break;
		    default:
		    	break;
		    }
		    	break;
		case OPTYPE_MOVEZOOM: 
		    switch (subState){
		    case OPSUB.OPSUB_Move:
		    case OPSUB.OPSUB_Zoom:
		    	break;
		    default:
		    	break;
		    }
		    	break;
		}
		return sResultTips;
	}
}
