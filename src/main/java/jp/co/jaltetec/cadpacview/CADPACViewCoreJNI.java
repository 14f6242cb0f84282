/*
 * Declares the Java side of a native drawing engine as static native calls, with no Java logic of
 * its own. Apart from SetVectorFontManager and newHandle, each call takes a long engine handle
 * first, so every piece of state the calls share lives behind that value. Callers move between
 * file loading, coordinate conversion, paging, drawing into a Bitmap, command handling, undo and
 * redo, and style settings, all keyed by the same handle. The setViewCoord call is the one that
 * takes two handles, dest and src.
 */
package jp.co.jaltetec.cadpacview;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

/**
 * Has no fields or instance members, so nothing here can be called until the native library behind
 * these methods is loaded; otherwise the JVM throws UnsatisfiedLinkError.
 */
public class CADPACViewCoreJNI {
    
    /**
     * Takes no handle, so the AssetManager is its only input, unlike most calls here.
     */
    public static final native void SetVectorFontManager(
        AssetManager mgr);

    /**
     * Returns a new engine handle that must later be released with DestroyHandle; it is passed as
     * handle to the other calls.
     */
    public static final native long newHandle(); 

    /**
     * Takes an existing handle as srcHandle, so that handle must not yet have gone through
     * DestroyHandle.
     */
    public static final native long newHandleWithData(
            long srcHandle);
    
    /**
     * After this call the handle value must not be passed to any other method in this class.
     */
    public static final native void DestroyHandle(           
        long handle);

    /**
     * Reports its outcome only through the int result, as SaveFile and SaveMailFile do.
     */
    public static final native int LoadFile(
        long handle,
        String filename);
    
    /**
     * Takes three points as x/y pairs, p1, p2 and p3.
     */
    public static final native void CombineCoord(
        long handle,
        double p1x,
        double p1y,
        double p2x,
        double p2y,
        double p3x,
        double p3y);

    public static final native void SetCoord(
        long handle);

    public static final native void ResetCoord(
        long handle);

    public static final native double GetDrawingScale(
        long handle);

    public static final native void SetDrawingScale(
        long handle,
        double scale);

    /**
     * Returns void, so any converted point can come back only through the PointF it is given or
     * through engine state; toScreenPt has the same shape.
     */
    public static final native void toPaperPt(
        long handle,
        PointF pt);

    public static final native void toScreenPt(
        long handle,
        PointF pt);

    /**
     * The length counterparts of toPaperPt and toScreenPt return the converted value directly
     * instead of writing into an argument.
     */
    public static final native double toPaperLength(
        long handle,
        double val);

    public static final native double toScreenLength(
        long handle,
        double val);

    public static final native void GetTextPos(
        long handle,
        PointF pt);

    public static final native void ChangeToCommand(
        long handle,
        int command);

    /**
     * Scales by fct about the point (xs, ys); RotateCoord below turns by rad about (xb, yb) in the
     * same way.
     */
    public static final native void ScaleWithPoint(
        long handle,
        double fct,
        double xs,
        double ys);

    public static final native void RotateCoord(
        long handle,
        double rad,
        double xb,
        double yb);

    public static final native boolean DrawHS(
        long handle);

    public static final native void DrawHSWithText(
        long handle,
        Bitmap bmp);
    
    public static final native void NewDrawing(
        long handle,
        double w,
        double h);

    public final static native int GetCurrentCommandType(
        long handle);

    public static final native void Clear(
        long handle);
    
    public static final native boolean IsModified(
        long handle);

    public static final native int GetPageCount(
        long handle);

    public static final native void JumpPageTo(
        long handle,
        int pageNo);

    public static final native void JumpNextPage(
        long handle);

    public static final native int GetCurrentPageNo(
        long handle);

    public static final native String GetCurrentPageName(
        long handle);

    public static final native int GetCurrentPageWidth(
        long handle);

    public static final native int GetCurrentPageHeight(
        long handle);

    /**
     * Width and height go in as long, while the page size getters return int.
     */
    public static final native void SetViewRect(
        long handle,
        long w,
        long h);

    /**
     * Draws into the Bitmap passed in and reports a boolean, as DrawHS does without a bitmap.
     */
    public static final native boolean getDraw(
        long handle,
        Bitmap bmp);

    public static final native void Scroll(
        long handle,
        double dx,
        double dy);

    /**
     * Command calls come as a set: PushToCommand, PopToCommand, CommitCommand and CancelCommand;
     * DlgScaleSetting pushes the length measurement, later pops it, and cancels when the dialog is
     * dismissed.
     */
    public static final native void PushToCommand(
        long handle,
        int command);

    public static final native void SetText(
        long handle,
        String text);

    public static final native void PopToCommand(
        long handle);

    public static final native void CommitCommand(
        long handle);

    public static final native void CancelCommand(
        long handle);

    public static final native void SetShowResult(
        long handle,
        int show);

    public static final native boolean IsEmpty(
        long handle);

    /**
     * CanUnDo and CanReDo let a caller check before calling UnDo or ReDo, which also return
     * boolean.
     */
    public final static native boolean CanUnDo(
        long handle);

    public final static native boolean CanReDo(
        long handle);

    public static final native boolean UnDo(
        long handle);

    public static final native boolean ReDo(
        long handle);

    public static final native void SetDensity(
        long handle,
        double d);

    public static final native void setImgViewAndControler(
        long handle,
        Activity activity,
        View imgView);

    /**
     * Color comes as four floats for the line (color_lr to color_la) and four for the fill
     * (color_fr to color_fa), followed by sLineTerm and eLineTerm for the two ends.
     */
    public static final native void setLineStyleValue(
        long handle,
        float lineWidth,
        int lineType,
        float color_lr,
        float color_lg,
        float color_lb,
        float color_la,
        float color_fr,
        float color_fg,
        float color_fb,
        float color_fa,
        int sLineTerm,
        int eLineTerm);

    public static final native void setStringStyleValue(
        long handle,
        String fontName,
        float fontHeight,
        float color_r,
        float color_g,
        float color_b,
        float color_a
        );

    /**
     * The dest and src handles are both engine handles; dScale, dScaleX and dScaleY are passed
     * alongside them.
     */
    public static final native void setViewCoord(
        long dest,
        long src,
        double dScale,
        double dScaleX,
        double dScaleY);

    public final static native void SetLasterPoint(
        long handle,
        double px,
        double py);

    public static final native int SaveFile(
        long handle,
        String filename);
    
    public static final native int SaveMailFile(
        long handle,
        String filename);

    /**
     * The touch calls share one shape: a points array with count entries and a gesture type, the
     * same shape for down, up, move and cancel.
     */
    public static final native void actionDown(
        long handle,
        double[] points,
        int count,
        int type);

    public static final native void actionUp(
        long handle,
        double[] points,
        int count,
        int type);

    public static final native void actionMove(
        long handle,
        double[] points,
        int count,
        int type);

    public static final native void actionCancelled(
        long handle,
        double[] points,
        int count,
        int type);

}
