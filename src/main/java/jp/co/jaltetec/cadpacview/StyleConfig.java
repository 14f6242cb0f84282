/*
 * Holds the drawing styles for lines and for text as mutable objects whose colours are kept as
 * separate 0–255 alpha, red, green and blue fields and are packed into Android colour ints only
 * when read. Each constructor calls init, so a new object starts at the defaults, and calling init
 * again resets it. LineStyle starts at width 2.0, type 0, opaque blue and code 0 at both line
 * ends; StringStyle starts with the "Default" font at 10 points in opaque black.
 */
package jp.co.jaltetec.cadpacview;

import android.graphics.Color;

public class StyleConfig {

    public static class LineStyle {
        /**
         * Two colour groups are kept: init sets the color_f* group, but no method here reads it;
         * getLineColor, setLineColor and getColorToString use only the color_l* group.
         */
        public int color_fa;
        public int color_fb;
        public int color_fg;
        public int color_fr;
        public int color_la;
        public int color_lb;
        public int color_lg;
        public int color_lr;
        public int eLineTerm;
        public int lineType;
        public float lineWidth;
        public int sLineTerm;

        public LineStyle() {
            init();
        }

        public void init() {
            this.lineWidth = 2.0f;
            this.lineType = 0;
            this.color_lr = 0;
            this.color_lg = 0;
            this.color_lb = 255;
            this.color_la = 255;
            this.color_fr = 0;
            this.color_fg = 0;
            this.color_fb = 255;
            this.color_fa = 255;
            this.sLineTerm = 0;
            this.eLineTerm = 0;
        }

        /**
         * Packs the color_l* components into one ARGB int, the reverse of setLineColor, so setting
         * a colour and reading it back gives the same int.
         */
        public int getLineColor() {
            return Color.argb(this.color_la, this.color_lr, this.color_lg, this.color_lb);
        }

        public void setLineColor(int clr) {
            this.color_la = Color.alpha(clr);
            this.color_lr = Color.red(clr);
            this.color_lg = Color.green(clr);
            this.color_lb = Color.blue(clr);
        }

        /**
         * "#" and eight hex digits, ARGB, whatever the alpha. For example, opaque blue gives
         * "#ff0000ff".
         */
        public String getColorToString() {
            return String.format("#%08x", Color.argb(this.color_la, this.color_lr, this.color_lg, this.color_lb));
        }
    }

    public static class StringStyle {
        /**
         * Static, so one value is shared by every StringStyle; nothing in this class reads it.
         */
        public static float density = 1.0f;
        public String cFontName;
        protected int color_a;
        protected int color_b;
        protected int color_g;
        protected int color_r;
        protected float fFontHeight;

        public StringStyle() {
            init();
        }

        public void init() {
            this.cFontName = "Default";
            this.fFontHeight = 10.0f;
            this.color_r = 0;
            this.color_g = 0;
            this.color_b = 0;
            this.color_a = 255;
        }

        public final String getFontHeightToString() {
            // The cast truncates, so 10.5 points is shown as "10pt".
            return (int) this.fFontHeight + "pt";
        }

        // Converts the point size to millimetres, rounded to the nearest whole value
        public final float getFontHeightMM() {
            // Worked for the 10-point default: 10 × 25.4 / 72 ≈ 3.53, plus 0.5 is 4.03, and
            // truncation gives 4.
            return (int) ((this.fFontHeight * 25.4d) / 72.0d + 0.5d);
        }

        public final float getFontHeightPoint() {
            return this.fFontHeight;
        }

        public void setFontHeight(float fHeight) {
            this.fFontHeight = fHeight;
        }

        public final int getFontColor() {
            return Color.argb(this.color_a, this.color_r, this.color_g, this.color_b);
        }

        public void setFontColor(int clr) {
            this.color_a = Color.alpha(clr);
            this.color_r = Color.red(clr);
            this.color_g = Color.green(clr);
            this.color_b = Color.blue(clr);
        }

        /**
         * "#" and eight hex digits, ARGB, as for the line colour.
         */
        public final String getColorToString() {
            return String.format("#%08x", Color.argb(this.color_a, this.color_r, this.color_g, this.color_b));
        }
    }
}
