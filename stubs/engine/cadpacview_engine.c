/*
 * Stand-in for the native drawing engine (libCADPACView) that CADPACViewCoreJNI calls.
 * The real engine (drawing-file reader, renderer, editing commands) is not part of this project;
 * this plain C file takes its place so that the app's own code runs. It keeps drawings in memory,
 * reads and writes one plain text format, renders pages into the Bitmap it is given and carries
 * out the commands and touches that the app sends, as shared/ENGINE.md describes.
 *
 * File format:  DRAWING 2 / PAGE w h name / LINE|RECT|CIRCLE|POLYLINE|TEXT|COMMENT colour width ...
 */
#define _GNU_SOURCE
#include <jni.h>
#include <locale.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_jp_co_jaltetec_cadpacview_CADPACViewCoreJNI_##name
#define HIT_PX 20.0

enum { LINE = 0, RECT = 1, CIRCLE = 2, POLYLINE = 3, TEXT = 4, COMMENT = 5, MEASURE = 6,
       HANDLE = 9, MOVEZOOM = 10, DELETE = 15 };
static const char *KIND_NAMES[] = { "LINE", "RECT", "CIRCLE", "POLYLINE", "TEXT", "COMMENT" };

typedef struct {
    int kind;
    unsigned int color;
    double width;      /* line width in px; text height in mm for TEXT and COMMENT */
    int n;             /* number of points in pts */
    double *pts;       /* x,y pairs in paper mm; CIRCLE: centre then radius in pts[2] */
    char *text;
} Shape;

typedef struct { char *name; double w, h; Shape *shapes; int count; } Page;
typedef struct { int page; Shape *shapes; int count; } Snapshot;
typedef struct { Snapshot *items; int count; } Stack;

typedef struct {
    Page *pages; int npages, cur, modified, clears;
    double vw, vh, dpi, k, ox, oy, scale;
    int cmd, pushed, has_pushed, show_result;
    double *in; int nin;                   /* input points placed so far (paper) */
    int down, pan, zoom, text_pending;
    double downx, downy, curx, cury;       /* view px */
    double zmx, zmy, zd0, zr;
    int hs, hp; Snapshot hold;             /* handle: shape, point and the state before */
    unsigned int line_color; double line_width; int line_type, sterm, eterm; float fill[4];
    unsigned int str_color; double str_height;
    double tx, ty;
    Stack undo, redo;
    jint *pix; int pw, ph;
} Engine;

static jobject g_act = NULL;

/* ---------------------------------------------------------------- data */

static void free_shapes(Shape *s, int n) {
    for (int i = 0; i < n; i++) { free(s[i].pts); free(s[i].text); }
    free(s);
}

static Shape *copy_shapes(const Shape *s, int n) {
    Shape *c = calloc(n ? n : 1, sizeof(Shape));
    for (int i = 0; i < n; i++) {
        c[i] = s[i];
        int m = s[i].kind == CIRCLE ? 3 : s[i].n * 2;
        c[i].pts = malloc(sizeof(double) * (m ? m : 1));
        memcpy(c[i].pts, s[i].pts, sizeof(double) * m);
        c[i].text = s[i].text ? strdup(s[i].text) : NULL;
    }
    return c;
}

static void stack_clear(Stack *st) {
    for (int i = 0; i < st->count; i++) free_shapes(st->items[i].shapes, st->items[i].count);
    free(st->items); st->items = NULL; st->count = 0;
}

static void stack_push(Stack *st, Snapshot s) {
    st->items = realloc(st->items, sizeof(Snapshot) * (st->count + 1));
    st->items[st->count++] = s;
}

static Snapshot snapshot(Engine *e) {
    Page *p = &e->pages[e->cur];
    Snapshot s = { e->cur, copy_shapes(p->shapes, p->count), p->count };
    return s;
}

static void clear_all(Engine *e) {
    for (int i = 0; i < e->npages; i++) { free(e->pages[i].name); free_shapes(e->pages[i].shapes, e->pages[i].count); }
    free(e->pages); e->pages = NULL; e->npages = 0; e->cur = 0; e->modified = 0;
    stack_clear(&e->undo); stack_clear(&e->redo);
    free(e->in); e->in = NULL; e->nin = 0;
    free(e->pix); e->pix = NULL; e->pw = e->ph = 0;
    e->scale = 1;
}

static Shape *add_shape(Page *p) {
    p->shapes = realloc(p->shapes, sizeof(Shape) * (p->count + 1));
    Shape *s = &p->shapes[p->count++];
    memset(s, 0, sizeof(Shape));
    return s;
}

/* ---------------------------------------------------------------- file */

static int load_file(Engine *e, const char *path) {
    FILE *f = fopen(path, "r");
    if (!f) return 1;
    char line[4096]; int version = 0, ret = 0;
    if (!fgets(line, sizeof line, f) || sscanf(line, "DRAWING %d", &version) != 1) { fclose(f); return 2; }
    if (version == 1) { fclose(f); return 12; }
    clear_all(e);
    while (ret == 0 && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        char kind[16]; int off = 0;
        if (sscanf(line, "%15s%n", kind, &off) != 1) continue;
        char *rest = line + off;
        if (!strcmp(kind, "PAGE")) {
            double w, h; int o2 = 0;
            if (sscanf(rest, "%lf %lf %n", &w, &h, &o2) < 2 || w <= 0 || h <= 0) { ret = 3; break; }
            e->pages = realloc(e->pages, sizeof(Page) * (e->npages + 1));
            Page *p = &e->pages[e->npages++];
            memset(p, 0, sizeof(Page)); p->w = w; p->h = h; p->name = strdup(rest + o2);
            continue;
        }
        int k = -1;
        for (int i = 0; i < 6; i++) if (!strcmp(kind, KIND_NAMES[i])) k = i;
        if (k < 0) { ret = 3; break; }
        if (e->npages == 0) { ret = 4; break; }
        unsigned int color; double width; int o2 = 0;
        if (sscanf(rest, "%x %lf %n", &color, &width, &o2) < 2) { ret = 3; break; }
        rest += o2;
        int n = k == CIRCLE ? 3 : (k == TEXT || k == COMMENT) ? 2 : 4;
        if (k == POLYLINE) {
            if (sscanf(rest, "%d %n", &n, &o2) < 1 || n < 2) { ret = 3; break; }
            rest += o2; n *= 2;
        }
        double *v = malloc(sizeof(double) * n);
        for (int i = 0; i < n; i++) {
            if (sscanf(rest, "%lf %n", &v[i], &o2) < 1) { ret = 3; break; }
            rest += o2;
        }
        if (ret) { free(v); break; }
        Shape *s = add_shape(&e->pages[e->npages - 1]);
        s->kind = k; s->color = color; s->width = width; s->pts = v;
        s->n = k == CIRCLE ? 1 : n / 2;
        if (k == TEXT || k == COMMENT) s->text = strdup(rest);
    }
    fclose(f);
    if (ret == 0 && e->npages == 0) ret = 2;
    if (ret) clear_all(e);
    return ret;
}

static int save_file(Engine *e, const char *path) {
    FILE *f = fopen(path, "w");
    if (!f) return 1;
    fprintf(f, "DRAWING 2\n");
    for (int i = 0; i < e->npages; i++) {
        Page *p = &e->pages[i];
        fprintf(f, "PAGE %.10g %.10g %s\n", p->w, p->h, p->name);
        for (int j = 0; j < p->count; j++) {
            Shape *s = &p->shapes[j];
            fprintf(f, "%s %08x %.10g", KIND_NAMES[s->kind], s->color, s->width);
            int m = s->kind == CIRCLE ? 3 : s->n * 2;
            if (s->kind == POLYLINE) fprintf(f, " %d", s->n);
            for (int q = 0; q < m; q++) fprintf(f, " %.10g", s->pts[q]);
            if (s->text) fprintf(f, " %s", s->text);
            fprintf(f, "\n");
        }
    }
    return fclose(f) == 0 ? 0 : 1;
}

/* ---------------------------------------------------------------- view */

static void to_screen(Engine *e, double x, double y, double *sx, double *sy) { *sx = x * e->k + e->ox; *sy = y * e->k + e->oy; }
static void to_paper(Engine *e, double x, double y, double *px, double *py) { *px = (x - e->ox) / e->k; *py = (y - e->oy) / e->k; }

static void set_coord(Engine *e) {
    if (e->npages == 0 || e->vw <= 0 || e->vh <= 0) return;
    Page *p = &e->pages[e->cur];
    e->k = fmin(e->vw / p->w, e->vh / p->h);
    e->ox = (e->vw - p->w * e->k) / 2;
    e->oy = (e->vh - p->h * e->k) / 2;
}

/* ---------------------------------------------------------------- callbacks */

static int failed(JNIEnv *env) { return (*env)->ExceptionCheck(env); }

static int command(JNIEnv *env, int mode, const double *v, int n) {
    if (!g_act || failed(env)) return -1;
    jclass c = (*env)->GetObjectClass(env, g_act);
    jmethodID m = (*env)->GetMethodID(env, c, "Command", "(I[D)I");
    jdoubleArray arr = NULL;
    if (v) { arr = (*env)->NewDoubleArray(env, n); (*env)->SetDoubleArrayRegion(env, arr, 0, n, v); }
    int r = (*env)->CallIntMethod(env, g_act, m, mode, arr);
    if (arr) (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, c);
    return failed(env) ? -1 : r;
}

static void call_void(JNIEnv *env, const char *name, const char *sig, int a, int b, int c2, int d) {
    if (!g_act || failed(env)) return;
    jclass c = (*env)->GetObjectClass(env, g_act);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (sig[1] == ')') (*env)->CallVoidMethod(env, g_act, m);
    else (*env)->CallVoidMethod(env, g_act, m, a, b, c2, d);
    (*env)->DeleteLocalRef(env, c);
}

static void full_refresh(JNIEnv *env) { call_void(env, "SetFullRefresh", "()V", 0, 0, 0, 0); }
static void part_refresh(JNIEnv *env, double l, double t, double w, double h) {
    call_void(env, "SetPartRefresh", "(IIII)V", (int)lround(l), (int)lround(t), (int)lround(w), (int)lround(h));
}

static double text_width_px(JNIEnv *env, const char *text, double height_px) {
    if (!g_act || failed(env)) return 0;
    jclass c = (*env)->GetObjectClass(env, g_act);
    jmethodID m = (*env)->GetMethodID(env, c, "GetStringSize", "(Ljava/lang/String;D)[I");
    jstring s = (*env)->NewStringUTF(env, text);
    jintArray r = (*env)->CallObjectMethod(env, g_act, m, s, height_px);
    jint w = 0;
    if (!failed(env) && r) (*env)->GetIntArrayRegion(env, r, 0, 1, &w);
    (*env)->DeleteLocalRef(env, s); (*env)->DeleteLocalRef(env, c);
    if (r) (*env)->DeleteLocalRef(env, r);
    return w;
}

/* ---------------------------------------------------------------- rendering */

static void stamp(Engine *e, double x, double y, double width, unsigned int color) {
    int half = (int)(width / 2), size = width < 1 ? 1 : (int)lround(width);
    int x0 = (int)floor(x) - half, y0 = (int)floor(y) - half;
    for (int j = y0; j < y0 + size; j++)
        for (int i = x0; i < x0 + size; i++)
            if (i >= 0 && j >= 0 && i < e->pw && j < e->ph) e->pix[j * e->pw + i] = (jint)color;
}

static void draw_line(Engine *e, double x0, double y0, double x1, double y1, double width, unsigned int color) {
    /* clip the segment to the image (with a margin for the width) before stepping along it */
    double t0 = 0, t1 = 1, dx = x1 - x0, dy = y1 - y0, m = width + 2;
    double p[4] = { -dx, dx, -dy, dy }, q[4] = { x0 + m, e->pw + m - x0, y0 + m, e->ph + m - y0 };
    for (int i = 0; i < 4; i++) {
        if (p[i] == 0) { if (q[i] < 0) return; continue; }
        double r = q[i] / p[i];
        if (p[i] < 0) { if (r > t1) return; if (r > t0) t0 = r; }
        else { if (r < t0) return; if (r < t1) t1 = r; }
    }
    double ax = x0 + t0 * dx, ay = y0 + t0 * dy, bx = x0 + t1 * dx, by = y0 + t1 * dy;
    int steps = (int)ceil(fmax(fabs(bx - ax), fabs(by - ay)));
    for (int i = 0; i <= steps; i++) {
        double t = steps ? (double)i / steps : 0;
        stamp(e, ax + (bx - ax) * t, ay + (by - ay) * t, width, color);
    }
}

static void draw_rect(Engine *e, double x0, double y0, double x1, double y1, double w, unsigned int c) {
    draw_line(e, x0, y0, x1, y0, w, c); draw_line(e, x1, y0, x1, y1, w, c);
    draw_line(e, x1, y1, x0, y1, w, c); draw_line(e, x0, y1, x0, y0, w, c);
}

static void draw_circle(Engine *e, double cx, double cy, double r, double w, unsigned int c) {
    int n = (int)fmin(fmax(16, r), 4000);
    for (int i = 0; i < n; i++) {
        double a0 = 2 * M_PI * i / n, a1 = 2 * M_PI * (i + 1) / n;
        draw_line(e, cx + r * cos(a0), cy + r * sin(a0), cx + r * cos(a1), cy + r * sin(a1), w, c);
    }
}

/* text box of a TEXT or COMMENT shape in view px: x, y, width, height */
static void text_box(JNIEnv *env, Engine *e, const Shape *s, double *b) {
    to_screen(e, s->pts[0], s->pts[1], &b[0], &b[1]);
    b[3] = s->width * e->k;
    b[2] = text_width_px(env, s->text, b[3]);
}

static void draw_shape(JNIEnv *env, Engine *e, const Shape *s, unsigned int c) {
    double x0, y0, x1, y1;
    switch (s->kind) {
    case LINE: case RECT:
        to_screen(e, s->pts[0], s->pts[1], &x0, &y0); to_screen(e, s->pts[2], s->pts[3], &x1, &y1);
        if (s->kind == LINE) draw_line(e, x0, y0, x1, y1, s->width, c); else draw_rect(e, x0, y0, x1, y1, s->width, c);
        break;
    case CIRCLE:
        to_screen(e, s->pts[0], s->pts[1], &x0, &y0);
        draw_circle(e, x0, y0, s->pts[2] * e->k, s->width, c);
        break;
    case POLYLINE:
        for (int i = 0; i + 1 < s->n; i++) {
            to_screen(e, s->pts[2 * i], s->pts[2 * i + 1], &x0, &y0);
            to_screen(e, s->pts[2 * i + 2], s->pts[2 * i + 3], &x1, &y1);
            draw_line(e, x0, y0, x1, y1, s->width, c);
        }
        break;
    default: {
        double b[4];
        text_box(env, e, s, b);
        draw_rect(e, b[0], b[1], b[0] + b[2], b[1] + b[3], 1, c);
    }
    }
}

static void render(JNIEnv *env, Engine *e, int w, int h) {
    if (w != e->pw || h != e->ph || !e->pix) { free(e->pix); e->pix = malloc(sizeof(jint) * (size_t)(w > 0 ? w : 1) * (h > 0 ? h : 1)); e->pw = w; e->ph = h; }
    for (int i = 0; i < w * h; i++) e->pix[i] = (jint)0xff808080;
    if (e->npages == 0) return;
    Page *p = &e->pages[e->cur];
    double x0, y0, x1, y1;
    to_screen(e, 0, 0, &x0, &y0); to_screen(e, p->w, p->h, &x1, &y1);
    for (int j = (int)fmax(0, ceil(y0)); j < fmin(h, ceil(y1)); j++)
        for (int i = (int)fmax(0, ceil(x0)); i < fmin(w, ceil(x1)); i++) e->pix[j * w + i] = (jint)0xffffffff;
    for (int i = 0; i < p->count; i++) draw_shape(env, e, &p->shapes[i], p->shapes[i].color);
    /* the shape being drawn, from the points placed so far to the finger */
    if (e->cmd >= LINE && e->cmd <= MEASURE && e->nin > 0) {
        Shape band = { e->cmd == MEASURE ? LINE : e->cmd, 0xffff0000, 1, 0, NULL, NULL };
        double pts[512]; int n = 0;
        for (int i = 0; i < e->nin && n < 508; i++) { pts[n++] = e->in[2 * i]; pts[n++] = e->in[2 * i + 1]; }
        if (e->down) to_paper(e, e->curx, e->cury, &pts[n], &pts[n + 1]), n += 2;
        band.pts = pts; band.n = n / 2;
        if (band.kind == CIRCLE && n >= 4) pts[2] = hypot(pts[2] - pts[0], pts[3] - pts[1]);
        if (n >= 4) draw_shape(env, e, &band, band.color);
    }
}

static void put_pixels(JNIEnv *env, Engine *e, jobject bmp) {
    jclass c = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V");
    jintArray arr = (*env)->NewIntArray(env, e->pw * e->ph);
    (*env)->SetIntArrayRegion(env, arr, 0, e->pw * e->ph, e->pix);
    (*env)->CallVoidMethod(env, bmp, m, arr, 0, e->pw, 0, 0, e->pw, e->ph);
    (*env)->DeleteLocalRef(env, arr); (*env)->DeleteLocalRef(env, c);
}

static void bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h) {
    jclass c = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, c);
}

/* ---------------------------------------------------------------- editing */

static void changed(Engine *e, Snapshot before) {
    stack_push(&e->undo, before);
    stack_clear(&e->redo);
    e->modified = 1;
}

static void drop_input(Engine *e) {
    free(e->in); e->in = NULL; e->nin = 0;
    e->down = e->pan = e->zoom = e->text_pending = 0;
    if (e->hs >= 0) { free_shapes(e->hold.shapes, e->hold.count); e->hold.shapes = NULL; }
    e->hs = -1;
}

static void add_input(Engine *e, double x, double y) {
    e->in = realloc(e->in, sizeof(double) * 2 * (e->nin + 1));
    to_paper(e, x, y, &e->in[2 * e->nin], &e->in[2 * e->nin + 1]);
    e->nin++;
}

static int is_drawing(int c) { return (c >= LINE && c <= MEASURE) || c == HANDLE || c == DELETE; }

static void change_command(JNIEnv *env, Engine *e, int c) {
    drop_input(e);
    e->cmd = c;
    if (is_drawing(c)) { double tip[2] = { c, 0 }; command(env, 3, tip, 2); }
}

/* adds a shape of the current command from the input points; then Command(1) */
static void commit_shape(JNIEnv *env, Engine *e, int kind, const double *pts, int npts, const char *text) {
    Snapshot before = snapshot(e);
    Shape *s = add_shape(&e->pages[e->cur]);
    s->kind = kind;
    s->color = kind >= TEXT ? e->str_color : e->line_color;
    s->width = kind >= TEXT ? e->str_height : e->line_width;
    s->n = kind == CIRCLE ? 1 : npts;
    int m = kind == CIRCLE ? 3 : npts * 2;
    s->pts = malloc(sizeof(double) * m);
    memcpy(s->pts, pts, sizeof(double) * (kind == CIRCLE ? 2 : m));
    if (kind == CIRCLE) s->pts[2] = hypot(pts[2] - pts[0], pts[3] - pts[1]);
    s->text = text ? strdup(text) : NULL;
    changed(e, before);
    drop_input(e);
    command(env, 1, NULL, 0);
}

static double seg_dist(double px, double py, double ax, double ay, double bx, double by) {
    double dx = bx - ax, dy = by - ay, l = dx * dx + dy * dy;
    double t = l > 0 ? fmax(0, fmin(1, ((px - ax) * dx + (py - ay) * dy) / l)) : 0;
    return hypot(px - ax - t * dx, py - ay - t * dy);
}

/* distance in px from the view point to a shape's points or edges */
static double shape_dist(JNIEnv *env, Engine *e, const Shape *s, double x, double y) {
    double d = 1e300, ax, ay, bx, by;
    for (int i = 0; i < s->n; i++) { to_screen(e, s->pts[2 * i], s->pts[2 * i + 1], &ax, &ay); d = fmin(d, hypot(x - ax, y - ay)); }
    switch (s->kind) {
    case LINE: case POLYLINE:
        for (int i = 0; i + 1 < s->n; i++) {
            to_screen(e, s->pts[2 * i], s->pts[2 * i + 1], &ax, &ay); to_screen(e, s->pts[2 * i + 2], s->pts[2 * i + 3], &bx, &by);
            d = fmin(d, seg_dist(x, y, ax, ay, bx, by));
        }
        break;
    case RECT:
        to_screen(e, s->pts[0], s->pts[1], &ax, &ay); to_screen(e, s->pts[2], s->pts[3], &bx, &by);
        d = fmin(d, fmin(fmin(seg_dist(x, y, ax, ay, bx, ay), seg_dist(x, y, bx, ay, bx, by)),
                         fmin(seg_dist(x, y, bx, by, ax, by), seg_dist(x, y, ax, by, ax, ay))));
        break;
    case CIRCLE:
        to_screen(e, s->pts[0], s->pts[1], &ax, &ay);
        d = fmin(d, fabs(hypot(x - ax, y - ay) - s->pts[2] * e->k));
        break;
    default: {
        double b[4];
        text_box(env, e, s, b);
        d = fmin(d, fmin(fmin(seg_dist(x, y, b[0], b[1], b[0] + b[2], b[1]), seg_dist(x, y, b[0] + b[2], b[1], b[0] + b[2], b[1] + b[3])),
                         fmin(seg_dist(x, y, b[0] + b[2], b[1] + b[3], b[0], b[1] + b[3]), seg_dist(x, y, b[0], b[1] + b[3], b[0], b[1]))));
    }
    }
    return d;
}

static void magnifier(JNIEnv *env, Engine *e, double x, double y) {
    double v[6] = { x, y, x - e->vw / 8, y - e->vh / 8, x + e->vw / 8, y + e->vh / 8 };
    command(env, 2, v, 6);
}

static void on_down(JNIEnv *env, Engine *e, const double *p, int n, int type) {
    if (e->npages == 0) return;
    if (type == 2 && n >= 4) {
        if (e->cmd != MOVEZOOM) return;
        e->pan = 0; e->zoom = 1; e->zr = 1;
        e->zmx = (p[0] + p[2]) / 2; e->zmy = (p[1] + p[3]) / 2;
        e->zd0 = hypot(p[2] - p[0], p[3] - p[1]);
        return;
    }
    e->down = 1; e->downx = e->curx = p[0]; e->downy = e->cury = p[1];
    if (e->cmd == MOVEZOOM) { e->pan = 1; return; }
    if (e->cmd == HANDLE) {
        Page *pg = &e->pages[e->cur]; double best = HIT_PX, sx, sy;
        for (int i = 0; i < pg->count; i++)
            for (int j = 0; j < pg->shapes[i].n; j++) {
                to_screen(e, pg->shapes[i].pts[2 * j], pg->shapes[i].pts[2 * j + 1], &sx, &sy);
                if (hypot(sx - p[0], sy - p[1]) <= best) { best = hypot(sx - p[0], sy - p[1]); e->hs = i; e->hp = j; }
            }
        if (e->hs >= 0) e->hold = snapshot(e);
        return;
    }
    if (e->cmd > MEASURE) return;
    magnifier(env, e, p[0], p[1]);
    if ((e->cmd <= CIRCLE || e->cmd == MEASURE) && e->nin == 0) {
        add_input(e, p[0], p[1]);
        double tip[2] = { e->cmd, 1 };
        command(env, 3, tip, 2);
    }
}

static void on_move(JNIEnv *env, Engine *e, const double *p, int n) {
    if (e->zoom && n >= 4) {
        double r = e->zd0 > 0 ? hypot(p[2] - p[0], p[3] - p[1]) / e->zd0 : 1;
        if (r <= 0) return;
        e->zr = r;
        part_refresh(env, e->zmx - e->zmx * r, e->zmy - e->zmy * r, e->vw * r, e->vh * r);
        return;
    }
    if (!e->down) return;
    e->curx = p[0]; e->cury = p[1];
    if (e->pan) { part_refresh(env, p[0] - e->downx, p[1] - e->downy, e->vw, e->vh); return; }
    if (e->cmd == HANDLE && e->hs >= 0) {
        Shape *s = &e->pages[e->cur].shapes[e->hs];
        to_paper(e, p[0], p[1], &s->pts[2 * e->hp], &s->pts[2 * e->hp + 1]);
        full_refresh(env);
        return;
    }
    if (e->cmd <= MEASURE) {
        double v[2] = { p[0], p[1] };
        command(env, 6, v, 2);
        full_refresh(env);
    }
}

static void on_up(JNIEnv *env, Engine *e, const double *p, int n, int type) {
    if (e->zoom) {
        if (type == 2 || n < 4) {
            double r = e->zr;
            e->k *= r; e->ox = e->zmx - (e->zmx - e->ox) * r; e->oy = e->zmy - (e->zmy - e->oy) * r;
            e->zoom = 0; e->down = 0;
            full_refresh(env);
        }
        return;
    }
    if (!e->down) return;
    e->down = 0;
    if (e->pan) {
        e->pan = 0; e->ox += p[0] - e->downx; e->oy += p[1] - e->downy;
        full_refresh(env);
        return;
    }
    if (e->cmd == HANDLE) {
        if (e->hs < 0) return;
        if (e->curx == e->downx && e->cury == e->downy) { drop_input(e); return; }
        Snapshot before = e->hold; e->hold.shapes = NULL; e->hs = -1;
        changed(e, before);
        command(env, 1, NULL, 0);
        return;
    }
    if (e->cmd == DELETE) {
        Page *pg = &e->pages[e->cur]; int hit = -1; double best = HIT_PX;
        for (int i = 0; i < pg->count; i++) {
            double d = shape_dist(env, e, &pg->shapes[i], p[0], p[1]);
            if (d <= best) { best = d; hit = i; }
        }
        if (hit < 0) { command(env, 100, NULL, 0); return; }
        Snapshot before = snapshot(e);
        free(pg->shapes[hit].pts); free(pg->shapes[hit].text);
        memmove(&pg->shapes[hit], &pg->shapes[hit + 1], sizeof(Shape) * (pg->count - hit - 1));
        pg->count--;
        changed(e, before);
        command(env, 1, NULL, 0);
        return;
    }
    if (e->cmd > MEASURE) return;
    command(env, 5, NULL, 0);
    int c = e->cmd;
    if (c == POLYLINE) {
        add_input(e, p[0], p[1]);
        double tip[2] = { c, 1 };
        command(env, 3, tip, 2);
    } else if (c == TEXT || c == COMMENT) {
        to_paper(e, p[0], p[1], &e->tx, &e->ty);
        e->text_pending = 1;
        double v[2] = { p[0], p[1] };
        if (command(env, 4, v, 2) == -1) e->text_pending = 0;
    } else if (e->nin == 1) {
        add_input(e, p[0], p[1]);
        double a[4]; memcpy(a, e->in, sizeof a);
        if (c != MEASURE) { commit_shape(env, e, c, a, 2, NULL); return; }
        drop_input(e);
        double dx = (a[2] - a[0]) / e->scale, dy = (a[3] - a[1]) / e->scale;
        double len = hypot(dx, dy), ang = atan2(dy, dx) * 180 / M_PI;
        if (e->show_result) { double v[4] = { dx, dy, len, ang }; command(env, 102, v, 4); }
        else { double v[2] = { len, ang }; command(env, 101, v, 2); }
    }
}

static void undo_redo(Engine *e, Stack *from, Stack *to) {
    Snapshot s = from->items[--from->count];
    Page *p = &e->pages[s.page];
    Snapshot now = { s.page, p->shapes, p->count };
    stack_push(to, now);
    p->shapes = s.shapes; p->count = s.count;
    e->cur = s.page; e->modified = 1;
}

/* ---------------------------------------------------------------- JNI entry points */

#define ENG ((Engine *)(intptr_t)h)

/* The app reads a file on a thread of its own while the UI thread goes on calling the engine: each
 * entry point holds this lock to its end (recursive, as a callback may call back into the engine),
 * and LoadFile takes it only to put the drawing that it has read in place, unless a Clear came
 * in the meantime (the user left the drawing while it was read). */
static pthread_mutex_t g_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static void unlock(int *locked) { pthread_mutex_unlock(&g_lock); }
#define LOCK int locked __attribute__((cleanup(unlock), unused)) = pthread_mutex_lock(&g_lock)

JNIEXPORT void JNICALL FN(SetVectorFontManager)(JNIEnv *env, jclass c, jobject mgr) {}

JNIEXPORT jlong JNICALL FN(newHandle)(JNIEnv *env, jclass c) {
    Engine *e = calloc(1, sizeof(Engine));
    e->scale = 1; e->k = 1; e->cmd = MOVEZOOM; e->show_result = 1; e->hs = -1; e->dpi = 160;
    e->line_color = 0xff0000ff; e->line_width = 2; e->str_color = 0xff000000; e->str_height = 4;
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL FN(DestroyHandle)(JNIEnv *env, jclass c, jlong h) { LOCK;
    if (!h) return;
    drop_input(ENG); clear_all(ENG); free(ENG);
}

JNIEXPORT jint JNICALL FN(LoadFile)(JNIEnv *env, jclass c, jlong h, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    locale_t cl = newlocale(LC_NUMERIC_MASK, "C", (locale_t)0), old = uselocale(cl);
    int clears;
    { LOCK; clears = ENG->clears; }
    Engine *read = calloc(1, sizeof(Engine));
    int r = load_file(read, p);
    uselocale(old); freelocale(cl);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (r == 0) {
        LOCK;
        if (ENG->clears == clears) {   /* a Clear while the file was read drops what was read */
            drop_input(ENG); clear_all(ENG);
            ENG->pages = read->pages; ENG->npages = read->npages;
            read->pages = NULL; read->npages = 0;
        }
    }
    clear_all(read); free(read);
    return r;
}

static jint save(JNIEnv *env, Engine *e, jstring path, int clear_modified) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    locale_t cl = newlocale(LC_NUMERIC_MASK, "C", (locale_t)0), old = uselocale(cl);
    int r = save_file(e, p);
    uselocale(old); freelocale(cl);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (r == 0 && clear_modified) e->modified = 0;
    return r;
}

JNIEXPORT jint JNICALL FN(SaveFile)(JNIEnv *env, jclass c, jlong h, jstring path) { LOCK; return save(env, ENG, path, 1); }
JNIEXPORT jint JNICALL FN(SaveMailFile)(JNIEnv *env, jclass c, jlong h, jstring path) { LOCK; return save(env, ENG, path, 0); }
JNIEXPORT void JNICALL FN(Clear)(JNIEnv *env, jclass c, jlong h) { LOCK; drop_input(ENG); clear_all(ENG); ENG->clears++; }
JNIEXPORT jboolean JNICALL FN(IsEmpty)(JNIEnv *env, jclass c, jlong h) { LOCK; return ENG->npages == 0; }
JNIEXPORT jboolean JNICALL FN(IsModified)(JNIEnv *env, jclass c, jlong h) { LOCK; return ENG->modified != 0; }
JNIEXPORT jint JNICALL FN(GetPageCount)(JNIEnv *env, jclass c, jlong h) { LOCK; return ENG->npages; }
JNIEXPORT jint JNICALL FN(GetCurrentPageNo)(JNIEnv *env, jclass c, jlong h) { LOCK; return ENG->cur; }

JNIEXPORT jstring JNICALL FN(GetCurrentPageName)(JNIEnv *env, jclass c, jlong h) { LOCK;
    return ENG->npages ? (*env)->NewStringUTF(env, ENG->pages[ENG->cur].name) : NULL;
}

JNIEXPORT void JNICALL FN(JumpPageTo)(JNIEnv *env, jclass c, jlong h, jint n) { LOCK;
    if (n >= 0 && n < ENG->npages) { drop_input(ENG); ENG->cur = n; }
}

JNIEXPORT void JNICALL FN(SetViewRect)(JNIEnv *env, jclass c, jlong h, jlong w, jlong ht) { LOCK; ENG->vw = w; ENG->vh = ht; }
JNIEXPORT void JNICALL FN(SetDensity)(JNIEnv *env, jclass c, jlong h, jdouble d) { LOCK; ENG->dpi = d; }
JNIEXPORT void JNICALL FN(SetCoord)(JNIEnv *env, jclass c, jlong h) { LOCK; set_coord(ENG); }
JNIEXPORT void JNICALL FN(Scroll)(JNIEnv *env, jclass c, jlong h, jdouble dx, jdouble dy) { LOCK; ENG->ox += dx; ENG->oy += dy; }
JNIEXPORT jdouble JNICALL FN(toScreenLength)(JNIEnv *env, jclass c, jlong h, jdouble v) { LOCK; return v * ENG->k; }
JNIEXPORT jdouble JNICALL FN(GetDrawingScale)(JNIEnv *env, jclass c, jlong h) { LOCK; return ENG->scale; }
JNIEXPORT void JNICALL FN(SetDrawingScale)(JNIEnv *env, jclass c, jlong h, jdouble s) { LOCK; ENG->scale = s; }

static void convert_point(JNIEnv *env, Engine *e, jobject pt, int paper) {
    jclass c = (*env)->GetObjectClass(env, pt);
    jfieldID fx = (*env)->GetFieldID(env, c, "x", "F"), fy = (*env)->GetFieldID(env, c, "y", "F");
    double x = (*env)->GetFloatField(env, pt, fx), y = (*env)->GetFloatField(env, pt, fy), rx, ry;
    if (paper) to_paper(e, x, y, &rx, &ry); else to_screen(e, x, y, &rx, &ry);
    (*env)->SetFloatField(env, pt, fx, (jfloat)rx); (*env)->SetFloatField(env, pt, fy, (jfloat)ry);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL FN(toPaperPt)(JNIEnv *env, jclass c, jlong h, jobject pt) { LOCK; convert_point(env, ENG, pt, 1); }
JNIEXPORT void JNICALL FN(toScreenPt)(JNIEnv *env, jclass c, jlong h, jobject pt) { LOCK; convert_point(env, ENG, pt, 0); }

JNIEXPORT void JNICALL FN(DrawHSWithText)(JNIEnv *env, jclass c, jlong h, jobject bmp) { LOCK;
    int w, ht;
    bitmap_size(env, bmp, &w, &ht);
    render(env, ENG, w, ht);
    if (!failed(env)) put_pixels(env, ENG, bmp);
}

JNIEXPORT jboolean JNICALL FN(getDraw)(JNIEnv *env, jclass c, jlong h, jobject bmp) { LOCK;
    int w, ht;
    bitmap_size(env, bmp, &w, &ht);
    if (!ENG->pix || w != ENG->pw || ht != ENG->ph) render(env, ENG, w, ht);
    if (!failed(env)) put_pixels(env, ENG, bmp);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(DrawHS)(JNIEnv *env, jclass c, jlong h) { LOCK;
    if (ENG->pix) render(env, ENG, ENG->pw, ENG->ph);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(setImgViewAndControler)(JNIEnv *env, jclass c, jlong h, jobject act, jobject view) { LOCK;
    if (g_act) (*env)->DeleteGlobalRef(env, g_act);
    g_act = act ? (*env)->NewGlobalRef(env, act) : NULL;
}

JNIEXPORT void JNICALL FN(ChangeToCommand)(JNIEnv *env, jclass c, jlong h, jint cmd) { LOCK; change_command(env, ENG, cmd); }
JNIEXPORT jint JNICALL FN(GetCurrentCommandType)(JNIEnv *env, jclass c, jlong h) { LOCK; return ENG->cmd; }

JNIEXPORT void JNICALL FN(PushToCommand)(JNIEnv *env, jclass c, jlong h, jint cmd) { LOCK;
    ENG->pushed = ENG->cmd; ENG->has_pushed = 1;
    change_command(env, ENG, cmd);
}

JNIEXPORT void JNICALL FN(PopToCommand)(JNIEnv *env, jclass c, jlong h) { LOCK;
    ENG->show_result = 1;
    if (!ENG->has_pushed) return;
    ENG->has_pushed = 0;
    change_command(env, ENG, ENG->pushed);
}

JNIEXPORT void JNICALL FN(CancelCommand)(JNIEnv *env, jclass c, jlong h) { LOCK; drop_input(ENG); }

JNIEXPORT void JNICALL FN(CommitCommand)(JNIEnv *env, jclass c, jlong h) { LOCK;
    Engine *e = ENG;
    if (e->cmd == POLYLINE && e->nin >= 2 && e->npages) {
        double *pts = e->in; int n = e->nin;
        e->in = NULL; e->nin = 0;
        commit_shape(env, e, POLYLINE, pts, n, NULL);
        free(pts);
    } else drop_input(e);
}

JNIEXPORT void JNICALL FN(SetShowResult)(JNIEnv *env, jclass c, jlong h, jint show) { LOCK; ENG->show_result = show; }

JNIEXPORT void JNICALL FN(SetText)(JNIEnv *env, jclass c, jlong h, jstring text) { LOCK;
    Engine *e = ENG;
    if (!e->text_pending || !e->npages) return;
    const char *t = (*env)->GetStringUTFChars(env, text, NULL);
    char *copy = strdup(t);
    (*env)->ReleaseStringUTFChars(env, text, t);
    for (char *q = copy; *q; q++) if (*q == '\n' || *q == '\r') *q = ' ';
    double pt[2] = { e->tx, e->ty };
    commit_shape(env, e, e->cmd == COMMENT ? COMMENT : TEXT, pt, 1, copy);
    free(copy);
}

JNIEXPORT jboolean JNICALL FN(CanUnDo)(JNIEnv *env, jclass c, jlong h) { LOCK; return ENG->undo.count > 0; }
JNIEXPORT jboolean JNICALL FN(CanReDo)(JNIEnv *env, jclass c, jlong h) { LOCK; return ENG->redo.count > 0; }

JNIEXPORT jboolean JNICALL FN(UnDo)(JNIEnv *env, jclass c, jlong h) { LOCK;
    if (!ENG->undo.count) return JNI_FALSE;
    drop_input(ENG); undo_redo(ENG, &ENG->undo, &ENG->redo);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(ReDo)(JNIEnv *env, jclass c, jlong h) { LOCK;
    if (!ENG->redo.count) return JNI_FALSE;
    drop_input(ENG); undo_redo(ENG, &ENG->redo, &ENG->undo);
    return JNI_TRUE;
}

static unsigned int rgba(float r, float g, float b, float a) {
    return ((unsigned int)lroundf(a * 255) << 24) | ((unsigned int)lroundf(r * 255) << 16) | ((unsigned int)lroundf(g * 255) << 8) | (unsigned int)lroundf(b * 255);
}

JNIEXPORT void JNICALL FN(setLineStyleValue)(JNIEnv *env, jclass c, jlong h, jfloat width, jint type,
        jfloat lr, jfloat lg, jfloat lb, jfloat la, jfloat fr, jfloat fg, jfloat fb, jfloat fa, jint sterm, jint eterm) { LOCK;
    Engine *e = ENG;
    e->line_width = width; e->line_type = type; e->line_color = rgba(lr, lg, lb, la);
    e->fill[0] = fr; e->fill[1] = fg; e->fill[2] = fb; e->fill[3] = fa; e->sterm = sterm; e->eterm = eterm;
}

JNIEXPORT void JNICALL FN(setStringStyleValue)(JNIEnv *env, jclass c, jlong h, jstring name, jfloat height,
        jfloat r, jfloat g, jfloat b, jfloat a) { LOCK;
    ENG->str_height = height; ENG->str_color = rgba(r, g, b, a);
}

static void touch(JNIEnv *env, jlong h, jdoubleArray arr, jint count, jint type, int what) {
    double p[4] = { 0 };
    int n = count > 4 ? 4 : count;
    (*env)->GetDoubleArrayRegion(env, arr, 0, n, p);
    if (what == 0) on_down(env, ENG, p, n, type);
    else if (what == 1) on_move(env, ENG, p, n);
    else if (what == 2) on_up(env, ENG, p, n, type);
    else { int hs = ENG->hs; Snapshot hold = ENG->hold;
        if (hs >= 0) { Page *pg = &ENG->pages[hold.page]; free_shapes(pg->shapes, pg->count); pg->shapes = hold.shapes; pg->count = hold.count; ENG->hs = -1; }
        drop_input(ENG); }
}

JNIEXPORT void JNICALL FN(actionDown)(JNIEnv *env, jclass c, jlong h, jdoubleArray p, jint n, jint t) { LOCK; touch(env, h, p, n, t, 0); }
JNIEXPORT void JNICALL FN(actionMove)(JNIEnv *env, jclass c, jlong h, jdoubleArray p, jint n, jint t) { LOCK; touch(env, h, p, n, t, 1); }
JNIEXPORT void JNICALL FN(actionUp)(JNIEnv *env, jclass c, jlong h, jdoubleArray p, jint n, jint t) { LOCK; touch(env, h, p, n, t, 2); }
JNIEXPORT void JNICALL FN(actionCancelled)(JNIEnv *env, jclass c, jlong h, jdoubleArray p, jint n, jint t) { LOCK; touch(env, h, p, n, t, 3); }
