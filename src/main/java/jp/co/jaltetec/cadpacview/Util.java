/*
 * Gathers stateless static helpers: placeholder substitution in strings, conversion of layer
 * scales to and from text, flattening of point arrays, and file operations such as copying,
 * deleting, size and type checks and content comparison. isInSystemPath reads the app's current
 * directory through AppCADPACView.getCurrentDir. Many failures are caught and returned as false,
 * 0, -1 or null rather than thrown.
 */
package jp.co.jaltetec.cadpacview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Locale;

public class Util {
    /**
     * Replaces the first "{i}" with args[i] for each index in turn, so Format("{0} of {1}", "3",
     * "5") gives "3 of 5"; a placeholder with no matching argument stays in the text.
     */
    public static String Format(String str, String... args) {
        for (int i = 0; i < args.length; i++) {
            str = str.replaceFirst("\\{" + i + "\\}", args[i]);
        }
        return str;
    }

    /**
     * Replaces each "%s" in order with the next argument, so sFormat("%s/%s", "1", "4") gives
     * "1/4"; surplus arguments are ignored and surplus markers are kept.
     */
    public static String sFormat(String str, String... args) {
        for (int i = 0; i < args.length; i++) {
            str = str.replaceFirst("%s", args[i]);
        }
        return str;
    }

    /**
     * Lays the points out as x0, y0, x1, y1, …, so the array is twice as long as the point count.
     */
    public static double[] toDoubles(PointF[] path) {
        double[] pathDoubles = new double[path.length * 2];
        for (int i = 0; i < path.length; i++) {
            pathDoubles[i * 2] = path[i].x;
            pathDoubles[(i * 2) + 1] = path[i].y;
        }
        return pathDoubles;
    }

    public static boolean isZero(double dVal) {
        return dVal >= -1.0E-4d && dVal <= 1.0E-4d;
    }

    /**
     * Accepts a plain number or a fraction split at the first slash, so "1/4" gives 0.25;
     * unparsable text on either side leaves the result at 0.
     */
    public static double TranslateStringToDouble(String strText) {
        double dResult = 0.0d;
        if (strText.equals("") || strText.length() == 0) {
            return 0.0d;
        }
        int nPos = strText.indexOf("/");
        try {
            if (nPos < 0) {
                dResult = Double.parseDouble(strText);
            } else {
                dResult = Double.parseDouble(strText.substring(0, nPos)) / Double.parseDouble(strText.substring(nPos + 1, strText.length()));
            }
        } catch (Exception e) {
        }
        return dResult;
    }

    public static String TranslateDoubleToString(double dLayerScale) {
        String strRet;
        int nA = 1;
        int nB = 1;
        // First case: the reciprocal is a whole number. For example, 0.25 gives 1 / 0.25 = 4, so
        // the fraction starts as 1/4.
        double ft = 1.0d / dLayerScale;
        int nt = (int) ft;
        if (Math.abs(nt - ft) < 1.0E-6d) {
            nB = nt;
        } else {
            // Second case: multiply by powers of ten until the value is whole. For example, 0.75
            // becomes 7.5 at ×10 and 75 at ×100, giving 75/100.
            int nScaled = (int) dLayerScale;
            double dScaled = dLayerScale;
            int nRate = 1;
            // Multiplies by 10 until the scaled value is within 1e-6 of an int, at most up to 10^9,
            // the largest power of ten that an int holds; a value that does not become integral by
            // then fails the check below and is shown with six decimals.
            while (Math.abs(nScaled - dScaled) > 1.0E-6d && nRate < 1000000000) {
                nRate *= 10;
                nScaled = (int) (dLayerScale * nRate);
                dScaled = dLayerScale * nRate;
            }
            nA = (int) dScaled;
            nB = nRate;
        }
        // Reduce the fraction nA/nB by common divisors
        boolean bFound = true;
        // Each pass divides both parts by the first common divisor from 2 to 100, then tries
        // again. A pass stops without dividing once a quotient reaches 0, which sets i to 101, and
        // the loop's increment then makes it 102. For 75/100 the passes divide by 5 and then by 5
        // again, giving 3/4.
        while (bFound) {
            int i;
            for (i = 2; i <= 100; i++) {
                int nRA = nA / i;
                int nRB = nB / i;
                if (i * nRA == nA && i * nRB == nB) {
                    break;
                }
                if (nRA == 0 || nRB == 0) {
                    i = 101;
                }
            }
            if (i <= 101) {
                nA /= i;
                nB /= i;
            } else {
                bFound = false;
            }
        }
        float dValue = (nA * 1.0f) / nB;
        // The fraction is used only when it reproduces the scale within 1e-6 and is below one. So
        // 0.75 gives "3/4", while 1.0 (1/1) falls through to the decimal form, "1.000000" in a
        // locale that writes a point.
        if (Math.abs(dValue - dLayerScale) <= 1.0E-6d && nA < nB) {
            strRet = String.format(Locale.getDefault(), "%d/%d", nA, nB);
        } else {
            strRet = String.format(Locale.getDefault(), "%.6f", dLayerScale);
        }
        return strRet;
    }

    /**
     * Creates sfPath as a single directory level if it is absent, then copies fFile into it as
     * strFileName. Returns -1 if the source is missing, the directory still does not exist, or the
     * name is null or empty. Returns 0 once a copy was attempted, even if an exception was caught
     * and printed.
     */
    public static long forTransfer(File fFile, String strFileName, File sfPath) {
        long lRet = -1;
        if (fFile.exists()) {
            if (!sfPath.exists()) {
                sfPath.mkdir();
            }
            if (sfPath.exists() && strFileName != null && !strFileName.equals("") && strFileName.length() != 0) {
                try (FileInputStream fromFileStream = new FileInputStream(fFile);
                     FileOutputStream toFileStream = new FileOutputStream(new File(sfPath, strFileName))) {
                    FileChannel srcChannel = fromFileStream.getChannel();
                    FileChannel dstChannel = toFileStream.getChannel();
                    // transferTo may move fewer bytes than asked and does not change the source
                    // position, so the position is advanced by hand until the whole file has been
                    // copied.
                    while (srcChannel.position() < srcChannel.size()) {
                        int len = (int) srcChannel.transferTo(srcChannel.position(), srcChannel.size() - srcChannel.position(), dstChannel);
                        srcChannel.position(len + srcChannel.position());
                    }
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                lRet = 0;
            }
        }
        return lRet;
    }

    public static boolean isEmptyString(String sz) {
        return sz == null || sz.equals("") || sz.length() == 0;
    }

    /**
     * True when the canonical path lies inside the app's current directory, compared without
     * regard to case. An IOException gives false.
     */
    public static boolean isInSystemPath(String strPath) {
        boolean result = false;
        try {
            // The trailing separator stops a sibling such as ".../data2" from matching ".../data".
            // It also makes the directory itself count as outside, because its canonical path
            // lacks the separator and is shorter.
            String strSystem = new File(AppCADPACView.getCurrentDir()).getCanonicalPath() + File.separator;
            String strEx = new File(strPath).getCanonicalPath();
            if (strSystem.length() <= strEx.length()) {
                result = strEx.substring(0, strSystem.length()).equalsIgnoreCase(strSystem);
            }
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Streams the file in 8 KB blocks through MD5; returns null if the path is not a regular file
     * or if reading fails.
     */
    public static String getFileMD5(File file) {
        if (file.isFile()) {
            byte[] buffer = new byte[8192];
            try (FileInputStream fis = new FileInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                while (true) {
                    int len = fis.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    digest.update(buffer, 0, len);
                }
                // BigInteger drops leading zeros, so a digest whose first hex digit is 0 gives
                // fewer than 32 characters.
                return new BigInteger(1, digest.digest()).toString(16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static boolean isTooBigFile(String strFile) {
        boolean result = false;
        if (!(strFile == null || strFile.isEmpty())) {
            File srcF = new File(strFile);
            // 10485760 bytes is 10 × 1024 × 1024; a missing path or a directory never counts as
            // too big.
            if (srcF.exists() && srcF.isFile() && srcF.length() > 10485760) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isSameFile(String strSrc, String strDst) {
        boolean result = false;
        if (!(strSrc == null || strSrc.isEmpty() || strDst == null || strDst.isEmpty())) {
            File srcF = new File(strSrc);
            File dstF = new File(strDst);
            // The cheap checks come first: both paths must be existing regular files of equal
            // length before paths or contents are compared.
            if (srcF.exists() && srcF.isFile() && dstF.exists() && dstF.isFile() && srcF.length() == dstF.length()) {
                try {
                    if (srcF.getCanonicalPath().equals(dstF.getCanonicalPath())) {
                        result = true;
                    }
                } catch (IOException e) {
                }
                // If the canonical paths differ, or the path lookup failed, the MD5 digests of the
                // contents are compared instead; a null digest makes the files count as different.
                if (!result) {
                    String srcMD5 = getFileMD5(srcF);
                    String dstMD5 = getFileMD5(dstF);
                    if (!(srcMD5 == null || dstMD5 == null)) {
                        result = srcMD5.equals(dstMD5);
                    }
                }
            }
        }
        return result;
    }

    public static boolean isSupportFile(String strFile) {
        // With no dot, lastIndexOf gives -1 and the whole name is taken as the extension, so a
        // bare "fdc" also passes; case is ignored.
        String szFileExt = strFile.substring(strFile.lastIndexOf('.') + 1, strFile.length());
        if (szFileExt.equalsIgnoreCase("fdc") || szFileExt.equalsIgnoreCase("fdd") || szFileExt.equalsIgnoreCase("fde")) {
            return true;
        }
        return false;
    }

    public static boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With bAll set, the version code is appended in parentheses, as "versionName (versionCode)";
     * if the package lookup fails, the fixed string "2.0.1" is returned.
     */
    public static String getVersionName(Context context, boolean bAll) {
        String strvRet;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (!bAll) {
                strvRet = packageInfo.versionName;
            } else {
                strvRet = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            }
            return strvRet;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "2.0.1";
        }
    }

    public static boolean deleteFile(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // Returns true whenever a regular file was found, whatever delete() itself returns.
        if (file.isFile() && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }

    public static boolean copyFile(String oldPath, String newPath) {
        boolean bRet;
        try {
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                try (InputStream inStream = new FileInputStream(oldPath);
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int byteread = inStream.read(buffer);
                        if (byteread == -1) {
                            break;
                        }
                        fs.write(buffer, 0, byteread);
                    }
                }
            }
            // Also reached when oldPath does not exist, so a missing source returns true with
            // nothing copied; any exception while opening, reading or writing gives false.
            bRet = true;
        } catch (Exception e) {
            bRet = false;
        }
        return bRet;
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
