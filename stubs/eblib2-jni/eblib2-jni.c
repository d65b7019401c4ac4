/*
 * eblib2-jni.c - a STAND-IN for EBPocket's native dictionary engine "eblib2-jni".
 *
 * The real engine (an EPWING/EB reader with PDIC, SQLite, StarDict and MDict back ends) cannot be
 * had, so this small library gives info.lantador.ebpocket.Dictionary its ebx* natives over a plain
 * text dictionary format of its own. It is written from the Java callers only and does no more
 * than they use.
 *
 * BOOK SET. A folder holding a CATALOGS file: UTF-8 lines "SUBFOLDER TITLE" (one per book; '#'
 * starts a comment line). Book N (counting from 0) is the N-th such line; its text is
 * SUBFOLDER/DATA/HONMON or SUBFOLDER/DATA/HONMON.ebz (also lower case), read through zlib, so it
 * may be plain or gzip-compressed. These books have type T_EPWING (1).
 *
 * BOOK TEXT (plain form). UTF-8 lines. A line starting with '#' is a comment. A line starting
 * with one of these directives opens a record that runs up to the next one:
 *   @entry HEADWORD     an entry; HEADWORD is HTML. Inside it:
 *     @word W           another index word (one per line) for searches 0/1/2/6; the headword's
 *                       plain text is always one.
 *     @keyword K        a keyword (one per line) for cross (3) and keyword (4) search.
 *     @set KEY VALUE    the entry's value for complex-search item KEY.
 *     every other line  body HTML, one output line each (joined with <BR>).
 *   @copyright / @menu / @graphic   HTML lines of the copyright, the menu, the graphic menu.
 *   @complex TITLE      a complex-search group (up to 5), followed by up to five lines
 *     @item KEY TITLE   an item; it has a candidate list when a "@list KEY" exists.
 *   @list NAME          candidates, one per line: "WORD" (a leaf) or "LABEL >LIST" (a sub-list).
 *   @file NAME          base64 lines of a file that is written beside the book's text (as NAME in
 *                       the folder of HONMON) when it is not there yet: how a book copied as one
 *                       file carries its pictures and sounds.
 *   @title TITLE        book title (used by .ebd files; CATALOGS titles win).
 * Other lines starting with '@' inside a record are ignored; write &#64; for a literal '@'.
 * Marks in headwords, bodies and menus:
 *   {{see:TARGET|LABEL}}  link to the entry having TARGET as an index word, followed by the app
 *                         through window.android.jumpPage('PPPPPPPP:OOOO') (hex address).
 *   {{gaiji:CODE}}        external character; replaced through the gaiji map named by the book's
 *                         GAIJIMAP in profile.ini, else shown as a visible mark (a "geta" sign).
 *   {{image:FILE|LABEL}}  picture beside the text: window.android.image('file://...'); the face
 *                         is LABEL or the picture itself.
 *   {{sound:FILE}}        window.android.mediaPlayer('file://...') with <img src="sound.png">.
 *   {{movie:FILE.mp4}}    window.android.moviePlayer('file://...' without .mp4), movie.png.
 * Addresses: page = byte position of the record / 2048 + 1, offset = position % 2048.
 * Searches (ASCII case-insensitive, one hit per entry): 0 forward, 1 backward, 2 exact on index
 * words; 3 cross: every query word begins a keyword or index word; 4 keyword: every query word
 * is a keyword; 5 full text: the query occurs in the body's plain text; 6 auto: exact, else
 * forward; incremental: forward. Complex search: entries whose @set value of each item contains
 * that item's non-empty word. The last entry's text ends with "<!-- EOF -->".
 *
 * GAIJI MAP (a file in <data path>/files): lines "CODE VALUE"; VALUE is uXXXX / U+XXXXX (a code
 * point, any plane) or literal HTML. '#' starts a comment line.
 * PROFILE <data path>/files/profile.ini (MS932, as Profile.java writes; read as bytes, so only
 * ASCII names match): "[name]" sections with DICT=<dir name>, GAIJIMAP=<map file>, STOP,
 * STOPCOUNT. STOP/STOPCOUNT are kept but have no meaning here: the plain form marks entry ends.
 * GROUP FILE <data path>/files/<group name>: lines "CATALOG-PATH<TAB>BOOK-NUMBER" (no number: all
 * books of that catalog); CATALOG-PATH may also be a one-file book (.ebd, .dic, .idx, .ifo, .mdx).
 * DSL: ebxCreateDSLIndex turns a .dsl / .dsl.dz (UTF-8 or UTF-16 with BOM) into "<x>.dsl.ebd",
 * a book in the same plain form (entries with @word alternates and one HTML body line,
 * [ref]x[/ref] -> <A HREF="#x">). An .ebd opens as one book of type T_SQL (5) whose addresses
 * are (row, 0), row = record number + 1.
 * ONE-FILE BOOKS. A .dic (PDIC), .idx or .ifo (StarDict) or .mdx (MDict) file is not parsed in
 * its real format: it opens like an .ebd, as one book in the plain form, with the type that
 * Dictionary gives that kind (T_PDIC 4, T_STAR 6, T_MDICT 7), so that the app's own branches for
 * those types run.
 * Settings with no meaning here, only kept: continuous mode, PDIC phonetic, romakana, Unicode,
 * inflection, unaccented, Wikipedia, font size, BMP colours. maxHit caps the hits of each book
 * (0: no cap). ebxPreOpen does nothing: books are read when added.
 * ebxGetPage/ebxGetOffs give the address of the current entry: the item ebxSelectItem chose, or
 * the entry a text call (by item, address or row, next, previous) last returned.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <zlib.h>

#define JF(ret, n, ...) JNIEXPORT ret JNICALL Java_info_lantador_ebpocket_Dictionary_##n(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define T_EPWING 1
#define T_PDIC 4
#define T_SQL 5
#define T_STAR 6
#define T_MDICT 7
enum { R_ENTRY, R_LIST, R_COPY, R_MENU, R_GRAPH, R_CPLX, R_FILE, R_TITLE };
static const char *DIRS[] = { "@entry", "@list", "@copyright", "@menu", "@graphic", "@complex", "@file", "@title", NULL };

typedef struct { char *s; size_t n, cap; } Buf;
typedef struct { int kind, first, last; long pos; char *plain; } Rec;
typedef struct { char *key, *title; } Item;
typedef struct { char *title; Item it[5]; int n; } Cplx;
typedef struct {
	char *catalog, *dir, *title, *dname, *text, **ln;
	int doc, type, nln, nr, copy, menu, graph, haskw, nent, ncx;
	size_t len; Rec *r; Cplx cx[5];
} Book;
typedef struct { int b, r; char *title; } Hit;
typedef struct Map { char *name, **code, **val; int n; struct Map *next; } Map;
typedef struct { int sec; char *key, *val; } PKV;

static Book **g_b; static int g_nb, g_cur;
static Hit *g_h; static int g_nh, g_item = -1;
static int g_wb = -1, g_wr = -1;                    /* current entry for text walks: book, record */
static char *g_path[2], *g_data, *g_grp; static int g_find = 1;
static int g_maxhit = 1000, g_method, g_all, g_incr, g_hlon, g_cont, g_phon, g_roma, g_ucs,
	g_infl, g_unacc, g_wiki, g_font, g_color[6];
static char *g_hl[8]; static int g_nhl;
static volatile int g_stop;
static Map *g_maps;
static PKV *g_pk; static int g_npk; static char **g_sec; static int g_nsec;

/* ---- small helpers ---- */
static void bput(Buf *b, const char *s, size_t n)
{
	if (b->n + n + 1 > b->cap) { b->cap = (b->n + n + 1) * 2 + 64; b->s = realloc(b->s, b->cap); }
	memcpy(b->s + b->n, s, n); b->n += n; b->s[b->n] = 0;
}
static void bputs(Buf *b, const char *s) { bput(b, s, strlen(s)); }
static void bprintf(Buf *b, const char *f, ...)
{
	char t[256]; va_list a; int n;
	va_start(a, f); n = vsnprintf(t, sizeof t, f, a); va_end(a);
	if (n > 0) bput(b, t, n < (int)sizeof t ? (size_t)n : sizeof t - 1);
}
static char *bdone(Buf *b) { if (!b->s) bput(b, "", 0); return b->s; }
static char *cat3(const char *a, const char *b, const char *c)
{
	Buf o = {0}; bputs(&o, a); bputs(&o, b); bputs(&o, c); return bdone(&o);
}
static char *dirof(const char *p)
{
	const char *s = strrchr(p, '/'); char *d = strdup(p);
	d[s ? (s == p ? 1 : s - p) : 0] = 0; if (!*d) strcpy(d, ".");
	return d;
}
static const char *base(const char *p) { const char *s = strrchr(p, '/'); return s ? s + 1 : p; }
static int lc(int c) { return c >= 'A' && c <= 'Z' ? c + 32 : c; }
static int ci_n(const char *a, const char *b, size_t n)
{
	for (; n; n--, a++, b++) if (lc((unsigned char)*a) != lc((unsigned char)*b)) return 1;
	return 0;
}
static const char *ci_find(const char *h, const char *q)
{
	size_t n = strlen(q);
	for (; *h; h++) if (!ci_n(h, q, n)) return h;
	return NULL;
}
static int ends_ci(const char *s, const char *e)
{
	size_t a = strlen(s), b = strlen(e); return a >= b && !ci_n(s + a - b, e, b);
}
/* the type of a one-file book by its name; 0: not one (a CATALOGS file) */
static int file_type(const char *p)
{
	return ends_ci(p, ".ebd") ? T_SQL : ends_ci(p, ".dic") ? T_PDIC : ends_ci(p, ".idx") || ends_ci(p, ".ifo") ? T_STAR
		: ends_ci(p, ".mdx") ? T_MDICT : 0;
}
static int exists(const char *p) { struct stat st; return !stat(p, &st); }
static void putu8(Buf *b, unsigned u)
{
	char t[4]; int n;
	if (u < 0x80) { t[0] = u; n = 1; }
	else if (u < 0x800) { t[0] = 0xC0 | u >> 6; t[1] = 0x80 | (u & 63); n = 2; }
	else if (u < 0x10000) { t[0] = 0xE0 | u >> 12; t[1] = 0x80 | (u >> 6 & 63); t[2] = 0x80 | (u & 63); n = 3; }
	else { t[0] = 0xF0 | u >> 18; t[1] = 0x80 | (u >> 12 & 63); t[2] = 0x80 | (u >> 6 & 63); t[3] = 0x80 | (u & 63); n = 4; }
	bput(b, t, n);
}
static char *readall(const char *path, size_t *len)
{
	gzFile f = gzopen(path, "rb"); Buf b = {0}; char t[65536]; int n;
	if (!f) return NULL;
	while ((n = gzread(f, t, sizeof t)) > 0) bput(&b, t, n);
	gzclose(f);
	if (n < 0) { free(b.s); return NULL; }
	if (len) *len = b.n;
	return bdone(&b);
}

/* ---- JNI strings: Java UTF-16 <-> standard UTF-8 (JNI's modified UTF-8 is avoided) ---- */
static char *jutf(JNIEnv *env, jstring s)
{
	Buf b = {0}; jsize n, i; const jchar *c;
	if (!s || !(c = (*env)->GetStringChars(env, s, NULL))) return NULL;
	n = (*env)->GetStringLength(env, s);
	for (i = 0; i < n; i++) {
		unsigned u = c[i];
		if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
			u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
		putu8(&b, u);
	}
	(*env)->ReleaseStringChars(env, s, c);
	return bdone(&b);
}
static jstring jstr(JNIEnv *env, const char *s)
{
	const unsigned char *p = (const unsigned char *)s; jchar *w; size_t k = 0; jstring r;
	if (!s) return NULL;
	w = malloc((strlen(s) + 1) * sizeof(jchar));
	while (*p) {
		unsigned u = *p++; int x = u < 0x80 ? 0 : (u & 0xE0) == 0xC0 ? 1 : (u & 0xF0) == 0xE0 ? 2 : (u & 0xF8) == 0xF0 ? 3 : -1;
		if (x < 0) u = 0xFFFD;
		else if (x) {
			u &= 0x3F >> x;
			for (; x && (*p & 0xC0) == 0x80; x--) u = u << 6 | (*p++ & 63);
			if (x) u = 0xFFFD;
		}
		if (u >= 0x10000) { u -= 0x10000; w[k++] = 0xD800 + (u >> 10); w[k++] = 0xDC00 + (u & 0x3FF); }
		else w[k++] = u;
	}
	r = (*env)->NewString(env, w, k); free(w);
	return r;
}
static jstring jstr_free(JNIEnv *env, char *s) { jstring r = jstr(env, s); free(s); return r; }

/* ---- profile.ini and gaiji maps ---- */
static void prof_load(void)
{
	char *path, *t, *l, *e; int i;
	for (i = 0; i < g_npk; i++) { free(g_pk[i].key); free(g_pk[i].val); }
	for (i = 0; i < g_nsec; i++) free(g_sec[i]);
	g_npk = g_nsec = 0;
	if (!g_data) return;
	path = cat3(g_data, "/files/", "profile.ini"); t = readall(path, NULL); free(path);
	for (l = t; l && *l; l = e) {
		char *s, *v;
		e = l + strcspn(l, "\r\n"); if (*e) *e++ = 0;
		while (*l == ' ' || *l == '\t') l++;
		for (s = l + strlen(l); s > l && (s[-1] == ' ' || s[-1] == '\t'); ) *--s = 0;
		if (*l == '[' || !g_nsec) {
			g_sec = realloc(g_sec, (g_nsec + 1) * sizeof *g_sec); g_sec[g_nsec++] = strdup("");
			if (*l == '[') continue;
		}
		if (!*l || *l == '#' || !(v = strchr(l, '='))) continue;
		*v++ = 0; v[strcspn(v, "=")] = 0;       /* "a=b=c" keeps b, as Profile.load does */
		if (!strcmp(l, "DICT")) { free(g_sec[g_nsec - 1]); g_sec[g_nsec - 1] = strdup(v); continue; }
		g_pk = realloc(g_pk, (g_npk + 1) * sizeof *g_pk);
		g_pk[g_npk].sec = g_nsec - 1; g_pk[g_npk].key = strdup(l); g_pk[g_npk++].val = strdup(v);
	}
	free(t);
}
static const char *prof_get(const char *dict, const char *key)
{
	int i;
	for (i = 0; i < g_npk; i++)
		if (!strcmp(g_pk[i].key, key) && !strcmp(g_sec[g_pk[i].sec], dict)) return g_pk[i].val;
	return NULL;
}
static void maps_free(void)
{
	while (g_maps) {
		Map *m = g_maps; int i; g_maps = m->next;
		for (i = 0; i < m->n; i++) { free(m->code[i]); free(m->val[i]); }
		free(m->code); free(m->val); free(m->name); free(m);
	}
}
static const char *gaiji(Book *b, const char *code)
{
	const char *name = prof_get(b->dname, "GAIJIMAP"); Map *m; int i;
	if (!name || !*name || !g_data) return NULL;
	for (m = g_maps; m && strcmp(m->name, name); m = m->next) ;
	if (!m) {
		char *path = cat3(g_data, "/files/", name), *t = readall(path, NULL), *l, *e;
		m = calloc(1, sizeof *m); m->name = strdup(name); m->next = g_maps; g_maps = m; free(path);
		for (l = t; l && *l; l = e) {
			char *v, *h; Buf o = {0};
			e = l + strcspn(l, "\r\n"); if (*e) *e++ = 0;
			if (*l == '#' || !*(v = l + strcspn(l, " \t"))) continue;
			*v++ = 0; v += strspn(v, " \t");
			h = v + 1 + (v[1] == '+');                   /* uXXXX or U+XXXX: one code point */
			if ((*v == 'u' || *v == 'U') && *h && !h[strspn(h, "0123456789abcdefABCDEF")])
				putu8(&o, strtoul(h, NULL, 16));
			else bputs(&o, v);
			m->code = realloc(m->code, (m->n + 1) * sizeof(char *)); m->val = realloc(m->val, (m->n + 1) * sizeof(char *));
			m->code[m->n] = strdup(l); m->val[m->n++] = bdone(&o);
		}
		free(t);
	}
	for (i = 0; i < m->n; i++) if (!strcasecmp(m->code[i], code)) return m->val[i];
	return NULL;
}

/* ---- books ---- */
static const char *arg(const char *l)
{
	while (*l && *l != ' ' && *l != '\t') l++;
	while (*l == ' ' || *l == '\t') l++;
	return l;
}
static int isdir(const char *l, const char *d)
{
	size_t n = strlen(d); return !strncmp(l, d, n) && (!l[n] || l[n] == ' ' || l[n] == '\t');
}
static void plain(Buf *o, const char *s)     /* text without tags; marks give their label */
{
	while (*s) {
		const char *e;
		if (*s == '<' && (e = strchr(s, '>'))) s = e + 1;
		else if (s[0] == '{' && s[1] == '{' && (e = strstr(s, "}}"))) {
			const char *bar = memchr(s, '|', e - s), *col = memchr(s, ':', e - s);
			if (bar) bput(o, bar + 1, e - bar - 1);
			else if (col && !strncmp(s, "{{see:", 6)) bput(o, col + 1, e - col - 1);
			s = e + 2;
		}
		else if (!strncmp(s, "&amp;", 5)) { bputs(o, "&"); s += 5; }
		else if (!strncmp(s, "&lt;", 4)) { bputs(o, "<"); s += 4; }
		else if (!strncmp(s, "&gt;", 4)) { bputs(o, ">"); s += 4; }
		else bput(o, s++, 1);
	}
}
static void free_book(Book *b)
{
	int i;
	if (!b) return;
	for (i = 0; i < b->nr; i++) free(b->r[i].plain);
	free(b->r); free(b->ln); free(b->text); free(b->catalog); free(b->dir); free(b->title); free(b->dname); free(b);
}
static void parse(Book *b)
{
	char *p = b->text; int i, k, cur = -1;
	for (b->nln = b->len && b->text[b->len - 1] != '\n', p = b->text; *p; p++) if (*p == '\n') b->nln++;
	b->ln = malloc((b->nln + 1) * sizeof(char *)); b->r = malloc((b->nln + 1) * sizeof(Rec));
	for (i = 0, p = b->text; i < b->nln; i++) {
		char *e = strchr(p, '\n'), *t;
		b->ln[i] = p;
		if (e) *e = 0;
		for (t = p + strlen(p); t > p && (t[-1] == '\r' || t[-1] == ' ' || t[-1] == '\t'); ) *--t = 0;
		p = e ? e + 1 : p + strlen(p);
	}
	for (i = 0; i < b->nln; i++) {
		char *l = b->ln[i];
		if (*l != '@') continue;
		for (k = 0; DIRS[k] && !isdir(l, DIRS[k]); k++) ;
		if (!DIRS[k]) {
			if (isdir(l, "@keyword") && cur >= 0 && b->r[cur].kind == R_ENTRY) b->haskw = 1;
			if (isdir(l, "@item") && cur >= 0 && b->r[cur].kind == R_CPLX) {
				Cplx *c = &b->cx[b->ncx - 1]; char *key = (char *)arg(l), *t = key + strcspn(key, " \t");
				if (c->n < 5 && *key) { c->it[c->n].key = key; c->it[c->n++].title = (char *)arg(t); *t = 0; }
			}
			continue;
		}
		if (cur >= 0) b->r[cur].last = i;
		cur = -1;
		if (k == R_TITLE) { if (!b->title) b->title = strdup(arg(l)); continue; }
		if (k == R_CPLX) { if (b->ncx == 5) continue; b->cx[b->ncx].title = (char *)arg(l); b->cx[b->ncx++].n = 0; }
		cur = b->nr++;
		b->r[cur].kind = k; b->r[cur].first = i; b->r[cur].pos = l - b->text; b->r[cur].plain = NULL;
		if (k == R_ENTRY) { Buf o = {0}; plain(&o, arg(l)); b->r[cur].plain = bdone(&o); b->nent++; }
		if (k == R_COPY && b->copy < 0) b->copy = cur;
		if (k == R_MENU && b->menu < 0) b->menu = cur;
		if (k == R_GRAPH && b->graph < 0) b->graph = cur;
	}
	if (cur >= 0) b->r[cur].last = b->nln;
}
static int b64(int c)
{
	return c >= 'A' && c <= 'Z' ? c - 'A' : c >= 'a' && c <= 'z' ? c - 'a' + 26 : c >= '0' && c <= '9' ? c - '0' + 52 : c == '+' ? 62 : c == '/' ? 63 : -1;
}
static void extract(Book *b)
{
	int r, i;
	for (r = 0; r < b->nr; r++) {
		const char *name = arg(b->ln[b->r[r].first]), *s; char *path; Buf o = {0}; unsigned acc = 0; int bits = 0; FILE *f;
		if (b->r[r].kind != R_FILE || !*name || *name == '.' || strchr(name, '/')) continue;
		if (exists(path = cat3(b->dir, "/", name))) { free(path); continue; }
		for (i = b->r[r].first + 1; i < b->r[r].last; i++)
			for (s = b->ln[i]; *s; s++) {
				int v = b64((unsigned char)*s);
				if (v < 0) continue;
				acc = (acc << 6 | v) & 0xFFFFFF; bits += 6;
				if (bits >= 8) { char c = acc >> (bits -= 8) & 0xFF; bput(&o, &c, 1); }
			}
		if ((f = fopen(path, "wb"))) { fwrite(o.s, 1, o.n, f); fclose(f); }
		free(path); free(o.s);
	}
}
/* sub == NULL: a one-file book (file_type); else book "sub" of CATALOGS file cat */
static Book *load_book(const char *cat, int doc, const char *sub, const char *title)
{
	static const char *names[] = { "/DATA/HONMON", "/DATA/HONMON.ebz", "/data/honmon", "/data/honmon.ebz", NULL };
	Book *b = calloc(1, sizeof *b); char *tp = NULL; int i;
	b->catalog = strdup(cat); b->doc = doc; b->copy = b->menu = b->graph = -1;
	if (!sub) { b->type = file_type(cat); tp = strdup(cat); b->dname = strdup(base(cat)); }
	else {
		char *d = dirof(cat), *bd = cat3(d, "/", sub);
		b->type = T_EPWING; b->dname = strdup(sub);
		for (i = 0; names[i] && !exists(tp = cat3(bd, names[i], "")); i++) { free(tp); tp = NULL; }
		free(d); free(bd);
	}
	if (!tp || !(b->text = readall(tp, &b->len))) { free(tp); free_book(b); return NULL; }
	b->dir = dirof(tp); free(tp);
	parse(b);
	if (title && *title) { free(b->title); b->title = strdup(title); }
	if (!b->title) { char *t = strdup(b->dname), *x = strstr(t, ".dsl.ebd"); if (x || (x = strstr(t, ".ebd"))) *x = 0; b->title = t; }
	extract(b);
	return b;
}
static Book *bk(int d) { return d >= 0 && d < g_nb ? g_b[d] : NULL; }
static void hl_set(char **w, int n)
{
	int i;
	for (i = 0; i < g_nhl; i++) free(g_hl[i]);
	for (g_nhl = 0; g_nhl < n && g_nhl < 8; g_nhl++) g_hl[g_nhl] = strdup(w[g_nhl]);
}
static void hits_clear(void)
{
	int i;
	for (i = 0; i < g_nh; i++) free(g_h[i].title);
	free(g_h); g_h = NULL; g_nh = 0; g_item = -1;
}
static void hit_add(Hit **h, int *n, int b, int r, const char *title)
{
	*h = realloc(*h, (*n + 1) * sizeof(Hit));
	(*h)[*n].b = b; (*h)[*n].r = r; (*h)[(*n)++].title = title ? strdup(title) : NULL;
}
static void group_changed(void) { hits_clear(); g_wb = g_wr = -1; if (g_cur >= g_nb) g_cur = 0; }
static int has_book(const char *cat, int doc)
{
	int i;
	for (i = 0; i < g_nb; i++) if (!strcmp(g_b[i]->catalog, cat) && g_b[i]->doc == doc) return 1;
	return 0;
}
static int add_book(Book *b)
{
	if (!b) return 0;
	g_b = realloc(g_b, (g_nb + 1) * sizeof *g_b); g_b[g_nb++] = b; return 1;
}
/* adds book `only` (or all books when only < 0) of a CATALOGS file or a one-file book; returns the number added */
static int add_catalog(const char *path, int only)
{
	char *rp = realpath(path, NULL), *t, *l, *e; int n = 0, doc = 0;
	if (!rp) return -1;
	if (file_type(rp)) { if (!has_book(rp, 0)) n = add_book(load_book(rp, 0, NULL, NULL)); free(rp); return n; }
	if (!(t = readall(rp, NULL))) { free(rp); return -1; }
	for (l = t; *l; l = e) {
		char *sub, *title;
		e = l + strcspn(l, "\r\n"); if (*e) *e++ = 0;
		sub = l + strspn(l, " \t");
		if (!*sub || *sub == '#') continue;
		title = sub + strcspn(sub, " \t"); if (*title) *title++ = 0;
		title += strspn(title, " \t");
		if ((only < 0 || only == doc) && !has_book(rp, doc)) n += add_book(load_book(rp, doc, sub, title));
		doc++;
	}
	free(t); free(rp);
	return n;
}
static void scan(const char *dir, int depth)
{
	struct dirent **nl; int n = dir && *dir ? scandir(dir, &nl, NULL, alphasort) : -1, i, found = 0;
	struct stat st;
	for (i = 0; i < n; i++) {
		char *p = cat3(dir, "/", nl[i]->d_name);
		if (!strcasecmp(nl[i]->d_name, "catalogs") && !stat(p, &st) && S_ISREG(st.st_mode)) { add_catalog(p, -1); found = 1; }
		free(p);
	}
	for (i = 0; i < n; i++) {
		char *p = cat3(dir, "/", nl[i]->d_name);
		if (!found && depth < 3 && nl[i]->d_name[0] != '.' && !stat(p, &st) && S_ISDIR(st.st_mode)) scan(p, depth + 1);
		free(p); free(nl[i]);
	}
	if (n >= 0) free(nl);
}
static int load_group(void)
{
	char *path, *t, *l, *e;
	while (g_nb) free_book(g_b[--g_nb]);
	if (g_grp && *g_grp && g_data) {
		path = *g_grp == '/' ? strdup(g_grp) : cat3(g_data, "/files/", g_grp);
		t = readall(path, NULL); free(path);
		for (l = t; l && *l; l = e) {
			char *tab;
			e = l + strcspn(l, "\r\n"); if (*e) *e++ = 0;
			if (!*l || *l == '#') continue;
			if ((tab = strrchr(l, '\t'))) *tab++ = 0;
			add_catalog(l, tab ? atoi(tab) : -1);
		}
		free(t);
	}
	if (g_find) { scan(g_path[0], 0); scan(g_path[1], 0); }
	group_changed();
	return g_nb;
}

/* ---- records, addresses, rendering ---- */
static void addr(Book *b, int r, int *p, int *o)
{
	if (b->type != T_EPWING) { *p = r + 1; *o = 0; }
	else { *p = (int)(b->r[r].pos / 2048) + 1; *o = (int)(b->r[r].pos % 2048); }
}
static int rec_at(Book *b, int page, int offs)
{
	long pos = (long)(page - 1) * 2048 + offs; int lo = 0, hi = b->nr - 1, a = -1;
	if (page <= 0 || offs < 0) return -1;
	if (b->type != T_EPWING) return page <= b->nr ? page - 1 : -1;
	if (pos >= (long)b->len) return -1;
	while (lo <= hi) { int m = (lo + hi) / 2; if (b->r[m].pos <= pos) { a = m; lo = m + 1; } else hi = m - 1; }
	return a;
}
static int next_entry(Book *b, int r, int d)
{
	for (r += d; r >= 0 && r < b->nr; r += d) if (b->r[r].kind == R_ENTRY) return r;
	return -1;
}
static int wmatch(const char *w, const char *q, int mode)   /* 0 prefix, 1 suffix, 2 exact */
{
	size_t lw = strlen(w), lq = strlen(q);
	if (lq > lw || (mode == 2 && lq != lw)) return 0;
	return !ci_n(mode == 1 ? w + lw - lq : w, q, lq);
}
/* which: 1 index words, 2 keywords */
static int anyword(Book *b, int r, const char *q, int mode, int which)
{
	Rec *e = &b->r[r]; int i;
	if ((which & 1) && wmatch(e->plain, q, mode)) return 1;
	for (i = e->first + 1; i < e->last; i++) {
		const char *l = b->ln[i];
		if (((which & 1) && isdir(l, "@word")) || ((which & 2) && isdir(l, "@keyword")))
			if (wmatch(arg(l), q, mode)) return 1;
	}
	return 0;
}
static const char *entry_set(Book *b, int r, const char *key)
{
	int i; size_t n = strlen(key);
	for (i = b->r[r].first + 1; i < b->r[r].last; i++) {
		const char *a = arg(b->ln[i]);
		if (isdir(b->ln[i], "@set") && !strncmp(a, key, n) && (a[n] == ' ' || a[n] == '\t')) return arg(a);
	}
	return NULL;
}
static int find_word(Book *b, const char *w)
{
	int r;
	for (r = 0; r < b->nr; r++) if (b->r[r].kind == R_ENTRY && anyword(b, r, w, 2, 1)) return r;
	return -1;
}
static int find_list(Book *b, const char *name)
{
	int r;
	for (r = 0; r < b->nr; r++) if (b->r[r].kind == R_LIST && !strcmp(arg(b->ln[b->r[r].first]), name)) return r;
	return -1;
}
static void esc_js(Buf *o, const char *s)    /* for a JS string inside a double-quoted attribute */
{
	for (; *s; s++)
		bputs(o, *s == '\'' ? "\\'" : *s == '\\' ? "\\\\" : *s == '"' ? "&quot;" : *s == '&' ? "&amp;" : *s == '<' ? "&lt;" : (char[2]){ *s, 0 });
}
static void mark(Buf *o, Book *b, const char *s, size_t n)
{
	char *m = strndup(s, n), *a = strchr(m, ':'), *lab, *path;
	if (!a) { bputs(o, "{{"); bputs(o, m); bputs(o, "}}"); free(m); return; }
	*a++ = 0;
	if ((lab = strchr(a, '|'))) *lab++ = 0;
	path = cat3(b->dir, "/", a);
	if (!strcmp(m, "see")) {
		int r = find_word(b, a), p, q;
		if (r >= 0) { addr(b, r, &p, &q); bprintf(o, "<a href=\"#\" onclick=\"window.android.jumpPage('%08X:%04X')\">", p, q); }
		bputs(o, lab ? lab : a);
		if (r >= 0) bputs(o, "</a>");
	} else if (!strcmp(m, "gaiji")) {
		const char *g = gaiji(b, a);
		if (g) bputs(o, g); else { bputs(o, "<span class=\"gaiji\" title=\""); esc_js(o, a); bputs(o, "\">\xE3\x80\x93</span>"); }
	} else if (!strcmp(m, "image") || !strcmp(m, "sound") || !strcmp(m, "movie")) {
		int img = *m == 'i';
		if (*m == 'm' && ends_ci(path, ".mp4")) path[strlen(path) - 4] = 0;
		bputs(o, "<a href=\"#\" onclick=\"window.android.");
		bputs(o, img ? "image" : *m == 's' ? "mediaPlayer" : "moviePlayer");
		bputs(o, "('file://"); esc_js(o, path); bputs(o, "')\">");
		if (lab) bputs(o, lab);
		else if (img) { bputs(o, "<img src=\"file://"); esc_js(o, path); bputs(o, "\">"); }
		else bputs(o, *m == 's' ? "<img src=\"sound.png\">" : "<img src=\"movie.png\">");
		bputs(o, "</a>");
	} else { bputs(o, "{{"); bput(o, s, n); bputs(o, "}}"); }
	free(path); free(m);
}
static void rline(Buf *o, Book *b, const char *s)
{
	const char *e;
	while (*s) {
		if (s[0] == '{' && s[1] == '{' && (e = strstr(s + 2, "}}"))) { mark(o, b, s + 2, e - s - 2); s = e + 2; }
		else bput(o, s++, 1);
	}
}
static void list_menu(Buf *o, Book *b, int r)
{
	int i, p = 0, q = 0;
	for (i = b->r[r].first + 1; i < b->r[r].last; i++) {
		const char *l = b->ln[i], *gt = strstr(l, " >");
		if (!*l || *l == '#' || *l == '@') continue;
		p = q = 0;
		if (gt) { int s = find_list(b, gt + 2 + strspn(gt + 2, " ")); if (s >= 0) addr(b, s, &p, &q); }
		bputs(o, "<MENU>"); bput(o, l, gt ? (size_t)(gt - l) : strlen(l));
		bprintf(o, "]>%08X:%04X</MENU[", p, q);
	}
}
static void highlight(Buf *o, const char *s)
{
	while (*s) {
		const char *e; size_t best = 0, n; int i;
		if (*s == '<' && (e = strchr(s, '>'))) { bput(o, s, e - s + 1); s = e + 1; continue; }
		if (*s == '&' && (e = s + 1 + strspn(s + 1, "#abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789")) && *e == ';') {
			bput(o, s, e - s + 1); s = e + 1; continue;
		}
		for (i = 0; i < g_nhl; i++) if ((n = strlen(g_hl[i])) > best && !ci_n(s, g_hl[i], n)) best = n;
		if (best) { bputs(o, "<span class=\"key\">"); bput(o, s, best); bputs(o, "</span>"); s += best; }
		else bput(o, s++, 1);
	}
}
/* raw: no highlight and no EOF mark */
static char *render(Book *b, int r, int raw)
{
	Buf o = {0}, h = {0}; Rec *e = &b->r[r]; int i;
	if (e->kind == R_LIST) { list_menu(&o, b, r); return bdone(&o); }
	if (e->kind == R_ENTRY) { bputs(&o, "<span class=\"head\">"); rline(&o, b, arg(b->ln[e->first])); bputs(&o, "</span><BR>\n"); }
	for (i = e->first + 1; i < e->last; i++) {
		const char *l = b->ln[i];
		if (*l == '#' || *l == '@' || e->kind == R_CPLX || e->kind == R_FILE) continue;
		rline(&o, b, l); bputs(&o, "<BR>\n");
	}
	if (raw || e->kind != R_ENTRY) return bdone(&o);
	if (next_entry(b, r, 1) < 0) bputs(&o, "<!-- EOF -->");
	if (!g_hlon || !g_nhl) return bdone(&o);
	highlight(&h, bdone(&o)); free(o.s);
	return bdone(&h);
}
static jstring text_of(JNIEnv *env, int d, int r)
{
	Book *b = bk(d);
	if (!b || r < 0 || r >= b->nr) return NULL;
	g_wb = d; g_wr = r;
	return jstr_free(env, render(b, r, 0));
}
static char *section(int d, int which)
{
	Book *b = bk(d); int r = !b ? -1 : which == R_COPY ? b->copy : which == R_MENU ? b->menu : b->graph;
	return r < 0 ? NULL : render(b, r, 1);
}

/* ---- search ---- */
static int can(Book *b, int m)
{
	if (!b) return 0;
	if (b->type != T_EPWING && m != 0 && m != 1 && m != 2 && m != 5 && m != 6 && m != 10) return 0;
	switch (m) {
	case 0: case 1: case 2: case 5: case 6: case 10: return b->nent > 0;
	case 3: case 4: return b->haskw;
	case 7: return b->ncx > 0;
	case 8: return b->menu >= 0;
	case 9: return b->graph >= 0;
	}
	return 0;
}
static int split_words(char *q, char **w)
{
	int n = 0; char *p = q;
	for (;;) {
		while (*p == ' ' || *p == '\t' || !strncmp(p, "\xE3\x80\x80", 3)) { if (*p == ' ' || *p == '\t') *p++ = 0; else { memset(p, 0, 3); p += 3; } }
		if (!*p || n == 8) break;
		w[n++] = p;
		while (*p && *p != ' ' && *p != '\t' && strncmp(p, "\xE3\x80\x80", 3)) p++;
	}
	return n;
}
static int match(Book *b, int r, int m, const char *q, char **w, int nw)
{
	int i;
	if (m <= 2) return anyword(b, r, q, m, 1);
	if (m == 3 || m == 4) {
		for (i = 0; i < nw; i++) if (!(m == 3 ? anyword(b, r, w[i], 0, 3) : anyword(b, r, w[i], 2, 2))) return 0;
		return nw > 0;
	}
	{
		Buf o = {0}; int ok;
		for (i = b->r[r].first + 1; i < b->r[r].last; i++)
			if (*b->ln[i] != '#' && *b->ln[i] != '@') { plain(&o, b->ln[i]); bputs(&o, " "); }
		ok = o.s && ci_find(o.s, q) != NULL; free(o.s);
		return ok;
	}
}
static int search(JNIEnv *env, jobject self, const char *q)
{
	Hit *h = NULL; int n = 0, d, method = g_incr ? 0 : g_method, nw, total = 0, done = 0, at = 0, k = 0;
	char *copy = strdup(q), *w[8]; jmethodID cb = NULL;
	nw = split_words(copy, w);
	if (method == 3 || method == 4) hl_set(w, nw); else hl_set((char **)&q, 1);
	if (method == 5) {
		jclass c = (*env)->GetObjectClass(env, self);
		if (!(cb = (*env)->GetMethodID(env, c, "seachCallback", "(II)V"))) (*env)->ExceptionClear(env);
		for (d = 0; d < g_nb; d++) if ((g_all || d == g_cur) && can(g_b[d], 5)) total += (int)(g_b[d]->len / 2048 + 1);
	}
	for (d = 0; d < g_nb && !g_stop; d++) {
		Book *b = g_b[d]; int m = method == 6 ? 2 : method, per, r;
		if ((!g_all && d != g_cur) || !can(b, method)) continue;
again:
		for (per = r = 0; r < b->nr && !g_stop; r++) {
			if (b->r[r].kind != R_ENTRY) continue;
			at = done + (int)(b->r[r].pos / 2048);
			if (cb && ++k % 16 == 0) {
				(*env)->CallVoidMethod(env, self, cb, at, total);
				if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); cb = NULL; }
			}
			if (!match(b, r, m, q, w, nw)) continue;
			hit_add(&h, &n, d, r, NULL);
			if (++per == g_maxhit) break;
		}
		if (method == 6 && m == 2 && !per) { m = 0; goto again; }
		done += (int)(b->len / 2048 + 1);
	}
	if (cb) { (*env)->CallVoidMethod(env, self, cb, g_stop ? at : total, total); (*env)->ExceptionClear(env); }
	free(copy);
	hits_clear(); g_h = h; g_nh = n;
	return n;
}

/* ---- DSL ---- */
static void esc(Buf *o, int c, int js)      /* js: 0 HTML, 1 JS string in an attribute, 2 raw */
{
	char ch = (char)c;
	if (js == 2 || (js && (c == '\'' || c == '\\'))) { if (js == 1) bputs(o, "\\"); bput(o, &ch, 1); }
	else bputs(o, c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '{' ? "&#123;" : c == '"' ? "&quot;" : (char[2]){ (char)c, 0 });
}
/* plain DSL text: escapes resolved, [tags] dropped; keep: 0 drop {..} parts, 1 keep their text */
static void dsl_text(Buf *o, const char *s, size_t n, int js, int keep)
{
	const char *e = s + n, *t;
	while (s < e) {
		if (*s == '\\' && s + 1 < e) { esc(o, (unsigned char)s[1], js); s += 2; }
		else if (*s == '[' && (t = memchr(s, ']', e - s))) s = t + 1;
		else if (*s == '{' || *s == '}') { if (!keep && *s == '{' && (t = memchr(s, '}', e - s))) s = t; s++; }
		else esc(o, (unsigned char)*s++, js);
	}
}
static void dsl_ref(Buf *o, const char *s, size_t n)
{
	bputs(o, "<A HREF=\"#"); dsl_text(o, s, n, 1, 1); bputs(o, "\">"); dsl_text(o, s, n, 0, 1); bputs(o, "</A>");
}
static void dsl_body(Buf *o, const char *s, const char *head)
{
	static const char *simple[] = { "b", "i", "u", "sup", "sub", "p", NULL };
	int div = 0, i;
	while (*s == ' ' || *s == '\t') s++;
	while (*s) {
		const char *e;
		if (*s == '\\' && s[1]) { esc(o, (unsigned char)s[1], 0); s += 2; }
		else if (s[0] == '{' && s[1] == '{') { e = strstr(s + 2, "}}"); s = e ? e + 2 : s + strlen(s); }
		else if (s[0] == '<' && s[1] == '<' && (e = strstr(s + 2, ">>"))) { dsl_ref(o, s + 2, e - s - 2); s = e + 2; }
		else if (*s == '~') { bputs(o, head); s++; }
		else if (*s == '[' && (e = strchr(s, ']'))) {
			const char *t = s + 1 + (s[1] == '/'), *x; char tag[16]; int cl = s[1] == '/';
			size_t n = strcspn(t, " ]");
			snprintf(tag, sizeof tag, "%.*s", (int)n, t);
			s = e + 1;
			if (tag[0] == 'm' && (!tag[1] || (isdigit((unsigned char)tag[1]) && !tag[2]))) {
				if (cl) bputs(o, "</div>");
				else { div = 1; bprintf(o, tag[1] > '0' ? "<div class=\"i%d\">" : "<div>", tag[1] - '0' + 1); }
			} else if (!cl && (!strcmp(tag, "ref") || !strcmp(tag, "s"))) {
				const char *close = *tag == 'r' ? "[/ref]" : "[/s]", *c = strstr(s, close);
				size_t len = c ? (size_t)(c - s) : strlen(s);
				if (*tag == 'r') dsl_ref(o, s, len);
				else if ((x = memchr(s, '.', len)) && (!ci_n(x, ".png", 4) || !ci_n(x, ".jpg", 4) || !ci_n(x, ".gif", 4) || !ci_n(x, ".bmp", 4))) {
					bputs(o, "<IMG SRC=\""); dsl_text(o, s, len, 0, 1); bputs(o, "\">");
				} else { bputs(o, "<A HREF=\""); dsl_text(o, s, len, 0, 1); bputs(o, "\"><img src=\"sound.png\"></A>"); }
				s += len + (c ? strlen(close) : 0);
			} else if (!strcmp(tag, "c")) {
				if (cl) bputs(o, "</font>");
				else if (t[1] == ' ') { bputs(o, "<font color=\""); dsl_text(o, t + 2, e - t - 2, 0, 1); bputs(o, "\">"); }
				else bputs(o, "<font color=\"green\">");
			} else
				for (i = 0; simple[i]; i++)
					if (!strcmp(tag, simple[i])) bprintf(o, "<%s%s>", cl ? "/" : "", *tag == 'p' ? "i" : tag);
		}
		else esc(o, (unsigned char)*s++, 0);
	}
	if (!div) bputs(o, "<BR>");
}
static char *u16(const unsigned char *p, size_t n, int be)
{
	Buf o = {0}; size_t i;
	for (i = 0; i + 1 < n; i += 2) {
		unsigned u = be ? p[i] << 8 | p[i + 1] : p[i] | p[i + 1] << 8, v;
		if (u >= 0xD800 && u < 0xDC00 && i + 3 < n) {
			v = be ? p[i + 2] << 8 | p[i + 3] : p[i + 2] | p[i + 3] << 8;
			if (v >= 0xDC00 && v < 0xE000) { u = 0x10000 + ((u - 0xD800) << 10) + (v - 0xDC00); i += 2; }
		}
		putu8(&o, u);
	}
	return bdone(&o);
}
static int dsl_flush(FILE *f, Buf *head, Buf *words, Buf *body)
{
	const char *b = body->s ? body->s : "";
	if (!head->n) return 0;
	if (body->n >= 4 && !strcmp(body->s + body->n - 4, "<BR>")) body->s[body->n -= 4] = 0;
	fprintf(f, "@entry %s\n%s%s%s\n", head->s, words->s ? words->s : "", *b == '@' ? "&#64;" : *b == '#' ? "&#35;" : "", b + (*b == '@' || *b == '#'));
	head->n = words->n = body->n = 0;
	return 1;
}
static int dsl_index(const char *src, const char *dst, int maxTerm, int maxWord)
{
	size_t n; unsigned char *raw = (unsigned char *)readall(src, &n); char *t, *l, *e; FILE *f;
	Buf head = {0}, words = {0}, body = {0}; int cards = 0, inbody = 0, started = 0, bad;
	if (!raw) return 1;
	if (n >= 2 && ((raw[0] == 0xFF && raw[1] == 0xFE) || (raw[0] == 0xFE && raw[1] == 0xFF))) t = u16(raw + 2, n - 2, raw[0] == 0xFE);
	else if (n >= 2 && raw[0] && !raw[1]) t = u16(raw, n, 0);
	else t = strdup((char *)raw + (n >= 3 && !memcmp(raw, "\xEF\xBB\xBF", 3) ? 3 : 0));
	free(raw);
	if (!(f = fopen(dst, "w"))) { free(t); return 2; }
	fprintf(f, "# EBPocket stand-in index (.ebd) of %s (maxTerm %d, maxWord %d)\n", src, maxTerm, maxWord);
	for (l = t; *l; l = e) {
		e = l + strcspn(l, "\n"); if (*e) *e++ = 0;
		if (*l && l[strlen(l) - 1] == '\r') l[strlen(l) - 1] = 0;
		if (!*l) continue;
		if (*l == '#' && !started) {
			if (!strncmp(l, "#NAME", 5)) { char *q = l + 5 + strspn(l + 5, " \t\""); q[strcspn(q, "\"")] = 0; fprintf(f, "@title %s\n", q); }
			continue;
		}
		if (*l == ' ' || *l == '\t') { if (head.n) { dsl_body(&body, l, head.s); inbody = 1; } continue; }
		if (inbody) { cards += dsl_flush(f, &head, &words, &body); inbody = 0; }
		started = 1;
		if (!head.n) dsl_text(&head, l, strlen(l), 0, 1);
		bputs(&words, "@word "); dsl_text(&words, l, strlen(l), 2, 0); bputs(&words, "\n");
	}
	cards += dsl_flush(f, &head, &words, &body);
	bad = ferror(f); bad |= fclose(f);
	free(t); free(head.s); free(words.s); free(body.s);
	if (bad || !cards) { remove(dst); return bad ? 2 : 3; }
	return 0;
}

/* ---- JNI: set-up, paths, groups ---- */
static void reset(void)
{
	int i;
	while (g_nb) free_book(g_b[--g_nb]);
	hits_clear(); hl_set(NULL, 0); maps_free();
	for (i = 0; i < 2; i++) { free(g_path[i]); g_path[i] = NULL; }
	free(g_data); free(g_grp); g_data = g_grp = NULL;
	g_cur = 0; g_wb = g_wr = -1; g_find = 1;
}
JF(void, ebxInitializeDictionary) { reset(); }
JF(void, ebxFinalizeDictionary) { reset(); prof_load(); }
JF(void, ebxReloadProfile) { prof_load(); }
JF(void, ebxPreOpen) { }
static int set_str(JNIEnv *env, char **dst, jstring s) { free(*dst); *dst = jutf(env, s); return 0; }
JF(jint, ebxSetDictionaryPath, jstring p) { return set_str(env, &g_path[0], p); }
JF(jint, ebxSetDictionaryPath2, jstring p) { return set_str(env, &g_path[1], p); }
JF(jint, ebxSetDataPath, jstring p) { set_str(env, &g_data, p); prof_load(); return 0; }
JF(jint, ebxSelectGroup, jstring name, jboolean find)
{
	set_str(env, &g_grp, name); g_find = find; return load_group();
}
JF(jint, ebxReloadGroup, jstring name) { if (name) set_str(env, &g_grp, name); return load_group(); }
JF(void, ebxSaveGroup, jstring name)
{
	char *n = jutf(env, name), *path; FILE *f; int i;
	if (n && *n && g_data) {
		path = *n == '/' ? strdup(n) : cat3(g_data, "/files/", n);
		if ((f = fopen(path, "w"))) {
			fputs("# EBPocket stand-in group file: catalog path<TAB>book number\n", f);
			for (i = 0; i < g_nb; i++) fprintf(f, "%s\t%d\n", g_b[i]->catalog, g_b[i]->doc);
			fclose(f);
		}
		free(path);
	}
	free(n);
}
JF(jint, ebxGetDictionaryCount) { return g_nb; }
JF(jint, ebxSelectDictionary, jint d) { if (!bk(d)) return -1; g_cur = d; return d; }
JF(jint, ebxGetCurrentDictionaryNumber) { return g_cur; }
JF(jint, ebxGetDictionaryNumber) { return g_item >= 0 ? g_h[g_item].b : g_cur; }
JF(jstring, ebxGetDictionaryName, jint d) { return bk(d) ? jstr(env, g_b[d]->title) : NULL; }
JF(jstring, ebxGetDirName, jint d) { return bk(d) ? jstr(env, g_b[d]->dname) : NULL; }
JF(jstring, ebxGetCatalog, jint d) { return bk(d) ? jstr(env, g_b[d]->catalog) : NULL; }
JF(jint, ebxGetDocID, jint d) { return bk(d) ? g_b[d]->doc : -1; }
JF(jint, ebxGetEBType) { return bk(g_cur) ? g_b[g_cur]->type : -1; }
static jint add_j(JNIEnv *env, jstring cat, int doc)
{
	char *p = jutf(env, cat); int n = p ? add_catalog(p, doc) : -1;
	free(p); if (n > 0) group_changed();
	return n;
}
JF(jint, ebxAddCatalog, jstring cat) { return add_j(env, cat, -1); }
JF(jint, ebxAddDictionary, jstring cat, jint doc) { return add_j(env, cat, doc); }
JF(jint, ebxDelDictionary, jint d)
{
	if (!bk(d)) return -1;
	free_book(g_b[d]); memmove(g_b + d, g_b + d + 1, (g_nb - d - 1) * sizeof *g_b); g_nb--;
	if (g_cur > d) g_cur--;
	group_changed();
	return g_nb;
}
JF(void, ebxMoveDictionary, jint from, jint to)
{
	Book *b;
	if (!bk(from) || !bk(to) || from == to) return;
	b = g_b[from];
	if (from < to) memmove(g_b + from, g_b + from + 1, (to - from) * sizeof *g_b);
	else memmove(g_b + to + 1, g_b + to, (from - to) * sizeof *g_b);
	g_b[to] = b;
	group_changed();
}

/* ---- JNI: search, items, text ---- */
JF(jint, ebxSearchWord, jstring kw)
{
	char *q = jutf(env, kw); int n = 0;
	g_stop = 0;
	if (q && *q) n = search(env, self, q); else { hits_clear(); hl_set(NULL, 0); }
	free(q);
	return n;
}
JF(void, ebxStop) { g_stop = 1; }
JF(jint, ebxGetCount) { return g_nh; }
JF(jint, ebxGetHitCount, jint d)
{
	int i, n = 0;
	for (i = 0; i < g_nh; i++) n += g_h[i].b == d;
	return n;
}
JF(jint, ebxSelectItem, jint i)
{
	if (i < 0 || i >= g_nh) return -1;
	g_item = i; g_cur = g_h[i].b; g_wb = g_h[i].b; g_wr = g_h[i].r;
	return 0;
}
JF(jstring, ebxGetTitle)
{
	Hit *h = g_item >= 0 ? &g_h[g_item] : NULL; Buf o = {0};
	if (!h) return jstr(env, "");
	if (h->title) return jstr(env, h->title);
	rline(&o, g_b[h->b], arg(g_b[h->b]->ln[g_b[h->b]->r[h->r].first]));
	return jstr_free(env, bdone(&o));
}
static void where(int *p, int *o)
{
	Book *b = bk(g_wb);
	*p = *o = 0;
	if (b && g_wr >= 0 && g_wr < b->nr) addr(b, g_wr, p, o);
}
JF(jint, ebxGetPage) { int p, o; where(&p, &o); return p; }
JF(jint, ebxGetOffs) { int p, o; where(&p, &o); return o; }
JF(jstring, ebxGetText)
{
	jstring s = g_item >= 0 ? text_of(env, g_h[g_item].b, g_h[g_item].r) : NULL;
	return s ? s : jstr(env, "");
}
JF(jstring, ebxGetTextByAddr, jint d, jint page, jint offs)
{
	jstring s = bk(d) ? text_of(env, d, rec_at(g_b[d], page, offs)) : NULL;
	return s ? s : jstr(env, "");
}
JF(jstring, ebxGetRawTextByAddr, jint d, jint page, jint offs)
{
	int r = bk(d) ? rec_at(g_b[d], page, offs) : -1;
	return jstr_free(env, r >= 0 ? render(g_b[d], r, 1) : strdup(""));
}
static jstring walk(JNIEnv *env, int dir)
{
	Book *b = bk(g_wb);
	if (!b) { g_wb = g_cur; g_wr = -1; if (!(b = bk(g_wb))) return NULL; }
	return text_of(env, g_wb, next_entry(b, g_wr < 0 && dir < 0 ? 0 : g_wr, dir));
}
JF(jstring, ebxGetNextText) { return walk(env, 1); }
JF(jstring, ebxGetPrevText) { return walk(env, -1); }
JF(jstring, ebxGetMenu, jint d) { return jstr_free(env, section(d, R_MENU)); }
JF(jstring, ebxGetGraphicMenu, jint d) { return jstr_free(env, section(d, R_GRAPH)); }
JF(jstring, ebxGetCopyright, jint d) { return jstr_free(env, section(d, R_COPY)); }
JF(jint, ebxParseMenu, jint d)
{
	Book *b = bk(d); int i; Hit *h = NULL; int n = 0;
	if (b && b->menu >= 0)
		for (i = b->r[b->menu].first + 1; i < b->r[b->menu].last; i++) {
			const char *s = b->ln[i], *e;
			while ((s = strstr(s, "{{see:")) && (e = strstr(s, "}}"))) {
				char *t = strndup(s + 6, e - s - 6), *lab = strchr(t, '|'); int r;
				if (lab) *lab++ = 0;
				if ((r = find_word(b, t)) >= 0) { Buf o = {0}; plain(&o, lab ? lab : t); hit_add(&h, &n, d, r, bdone(&o)); free(o.s); }
				free(t); s = e + 2;
			}
		}
	hits_clear(); g_h = h; g_nh = n; hl_set(NULL, 0);
	return n;
}

/* ---- JNI: complex search ---- */
static Cplx *cplx(int d, int g) { Book *b = bk(d); return b && g >= 0 && g < b->ncx ? &b->cx[g] : NULL; }
JF(jint, ebxComplexCount, jint d) { return bk(d) ? g_b[d]->ncx : 0; }
JF(jstring, ebxComplexTitle, jint d, jint g) { Cplx *c = cplx(d, g); return jstr(env, c ? c->title : ""); }
JF(jint, ebxComplexItemCount, jint d, jint g) { Cplx *c = cplx(d, g); return c ? c->n : 0; }
JF(jstring, ebxComplexItemTitle, jint d, jint g, jint i)
{
	Cplx *c = cplx(d, g); return jstr(env, c && i >= 0 && i < c->n ? c->it[i].title : "");
}
JF(jstring, ebxComplexCandidate, jint d, jint g, jint i)
{
	Cplx *c = cplx(d, g); int r = c && i >= 0 && i < c->n ? find_list(g_b[d], c->it[i].key) : -1; char *s;
	if (r < 0) return NULL;
	if (!*(s = render(g_b[d], r, 1))) { free(s); return NULL; }
	return jstr_free(env, s);
}
JF(jint, ebxComplexSearch, jint d, jint g, jstring w1, jstring w2, jstring w3, jstring w4, jstring w5)
{
	Cplx *c = cplx(d, g); char *w[5] = { jutf(env, w1), jutf(env, w2), jutf(env, w3), jutf(env, w4), jutf(env, w5) }, *hw[5];
	int i, r, nw = 0, per = 0; Hit *h = NULL; int n = 0;
	for (i = 0; i < 5; i++) if (w[i] && *w[i] && (!c || i < c->n)) hw[nw++] = w[i];
	if (c && nw)
		for (r = 0; r < g_b[d]->nr && per != g_maxhit; r++) {
			int ok = g_b[d]->r[r].kind == R_ENTRY;
			for (i = 0; ok && i < c->n; i++)
				if (w[i] && *w[i]) { const char *v = entry_set(g_b[d], r, c->it[i].key); ok = v && ci_find(v, w[i]); }
			if (ok) { hit_add(&h, &n, d, r, NULL); per++; }
		}
	hits_clear(); g_h = h; g_nh = n; hl_set(hw, nw);
	for (i = 0; i < 5; i++) free(w[i]);
	return n;
}
JF(jint, ebxHaveSearchMethod, jint d, jint m) { return can(bk(d), m); }

/* ---- JNI: SQL-style rows, DSL ---- */
JF(jint, ebxSearchByID, jstring key)
{
	char *k = jutf(env, key); Book *b = bk(g_cur); int r = b && k ? find_word(b, k) : -1;
	free(k);
	return r < 0 ? -1 : r + 1;
}
JF(jstring, ebxGetTextByRowId, jint row) { jstring s = text_of(env, g_cur, row - 1); return s ? s : jstr(env, ""); }
JF(jint, ebxCreateDSLIndex, jstring path, jint maxTerm, jint maxWord)
{
	char *p = jutf(env, path), *dst; int st;
	if (!p) return 1;
	dst = strndup(p, strlen(p) - (ends_ci(p, ".dsl.dz") ? 3 : 0));   /* x.dsl.dz and x.dsl -> x.dsl.ebd */
	dst = realloc(dst, strlen(dst) + 5); strcat(dst, ".ebd");
	st = dsl_index(p, dst, maxTerm, maxWord);
	free(p); free(dst);
	return st;
}

/* ---- JNI: settings kept in variables ---- */
#define SETI(n, v) JF(jint, n, jint x) { int old = v; v = x; return old; }
SETI(ebxSetMaxHit, g_maxhit)
SETI(ebxSetContinuousMode, g_cont)
SETI(ebxSetPDicPhonetic, g_phon)
SETI(ebxSetSearchAllDict, g_all)
SETI(ebxSelectSearchMethod, g_method)
SETI(ebxSetIncrementalSearch, g_incr)
SETI(ebxSetRomakana, g_roma)
SETI(ebxSetUseUnicode, g_ucs)
SETI(ebxSetWordInflect, g_infl)
SETI(ebxSetUnaccentedString, g_unacc)
SETI(ebxSetHighlight, g_hlon)
SETI(ebxSetWikipedia, g_wiki)
SETI(ebxSetFontSize, g_font)
JF(void, ebxSetBMPColor, jint fr, jint fg, jint fb, jint br, jint bg, jint bb)
{
	int c[6] = { fr, fg, fb, br, bg, bb }; memcpy(g_color, c, sizeof c);
}
JF(void, ebxClearGaijiCache) { maps_free(); }
