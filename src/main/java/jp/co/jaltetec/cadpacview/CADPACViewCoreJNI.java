package jp.co.jaltetec.cadpacview;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

/**
 * Static native entry points into the drawing engine; every method except SetVectorFontManager and
 * the two factories takes the engine handle as its first argument.
 */
public class CADPACViewCoreJNI {
    
    public static final native void SetVectorFontManager(
        AssetManager mgr);

    /**
     * Returns a new engine handle that must later be released with DestroyHandle; it is passed as
     * hCharn to the other calls.
     */
    public static final native long newHandle(); 

    public static final native long newHandleWithData(
            long DataLong);
    
    /**
     * Releases a handle from newHandle or newHandleWithData; the handle must not be passed to any
     * other call afterwards.
     */
    public static final native void DestroyHandle(           
        long hCharn);

    public static final native int LoadFile(
        long hCharn,
        String filename);
    
    public static final native void CombineCoord(
        long hCharn,
        double p1x,
        double p1y,
        double p2x,
        double p2y,
        double p3x,
        double p3y);

    public static final native void SetCoord(
        long hCharn);

    public static final native void ResetCoord(
        long hCharn);

    public static final native double GetDrawingScale(
        long hCharn);

    public static final native void SetDrawingScale(
        long hCharn,
        double scale);

    /**
     * Converts pt in place, so the PointF passed in is overwritten with the result.
     */
    public static final native void toPaperPt(
        long hCharn,
        PointF pt);

    /**
     * Converts pt in place, the reverse direction of toPaperPt.
     */
    public static final native void toScreenPt(
        long hCharn,
        PointF pt);

    public static final native double toPaperLength(
        long hCharn,
        double val);

    public static final native double toScreenLength(
        long hCharn,
        double val);

    /**
     * Writes its result into pt rather than returning it.
     */
    public static final native void GetTextPos(
        long hCharn,
        PointF pt);

    public static final native void ChangeToCommand(
        long hCharn,
        int Command);

    public static final native void ScaleWithPoint(
        long hCharn,
        double fct,
        double xs,
        double ys);

    public static final native void RotateCoord(
        long hCharn,
        double rad,
        double xb,
        double yb);

    public static final native boolean DrawHS(
        long hCharn);

    public static final native void DrawHSWithText(
        long hCharn,
        Bitmap bmp);
    
    public static final native void NewDrawing(
        long hCharn,
        double w,
        double h);

    public final static native int GetCurrentCommandType(
        long hCharn);

    public static final native void Clear(
        long hCharn);
    
    public static final native boolean IsModified(
        long hCharn);

    public static final native int GetPageCount(
        long hCharn);

    public static final native void JumpPageTo(
        long hCharn,
        int PageNo);

    public static final native void JumpNextPage(
        long hCharn);

    public static final native int GetCurrentPageNo(
        long hCharn);

    public static final native String GetCurrentPageName(
        long hCharn);

    public static final native int GetCurrentPageWidth(
        long hCharn);

    public static final native int GetCurrentPageHeight(
        long hCharn);

    public static final native void SetViewRect(
        long hCharn,
        long w,
        long h);

    public static final native boolean getDraw(
        long hCharn,
        Bitmap bmp);

    public static final native void Scroll(
        long hCharn,
        double dx,
        double dy);

    /**
     * Command calls come as a set: PushToCommand, PopToCommand, CommitCommand and CancelCommand;
     * DlgScaleSetting pushes 6, later pops it, and cancels when the dialog is dismissed.
     */
    public static final native void PushToCommand(
        long hCharn,
        int command);

    public static final native void SetText(
        long hCharn,
        String text);

    public static final native void PopToCommand(
        long hCharn);

    public static final native void CommitCommand(
        long hCharn);

    public static final native void CancelCommand(
        long hCharn);

    public static final native void SetShowResult(
        long hCharn,
        int show);

    public static final native boolean IsEmpty(
        long hCharn);

    public final static native boolean CanUnDo(
        long hCharn);

    public final static native boolean CanReDo(
        long hCharn);

    public static final native boolean UnDo(
        long hCharn);

    public static final native boolean ReDo(
        long hCharn);

    public static final native void SetDensity(
        long hCharn,
        double d);

    public static final native void setImgViewAndControler(
        long hCharn,
        Activity activity,
        View imgView);

    public static final native void setLineStyleValue(
        long hCharn,
        float dpX,
        int alphas,
        float txtSize,
        float txtShearAngle,
        float hdiv,
        float vdiv,
        float dpPitch,
        float markSize,
        float dimPitch,
        float arrowLength,
        int dx,
        int dy);

    public static final native void setStringStyleValue(
        long hCharn,
        String text,
        float txtWidth,
        float txtHeight,
        float txtPitch,
        float shearAngle,
        float rotAngle
        );

    /**
     * Unlike the other calls, this one takes two handles, dest and src.
     */
    public static final native void setViewCoord(
        long dest,
        long src,
        double dScale,
        double dScaleX,
        double dScaleY);

    public final static native void SetLasterPoint(
        long hCharn,
        double px,
        double py);

    public static final native int SaveFile(
        long hCharn,
        String filename);
    
    public static final native int SaveMailFile(
        long hCharn,
        String filename);

    /**
     * The touch calls share one shape: a points array with count entries and an index, the same
     * shape for down, up, move and cancel.
     */
    public static final native void actionDown(
        long hCharn,
        double[] points,
        int count,
        int index);

    public static final native void actionUp(
        long hCharn,
        double[] points,
        int count,
        int index);

    public static final native void actionMove(
        long hCharn,
        double[] points,
        int count,
        int index);

    public static final native void actionCancelled(
        long hCharn,
        double[] points,
        int count,
        int index);

}
