/*
 * Shows two modal JavaFX windows. The first is a terms dialog that reads a small markdown-like
 * file and lays it out as wrapped labels. The second is a text dialog that shows a given body in a
 * read-only monospaced text area, with copy, save and print buttons. Both reuse the same form,
 * auto-close timer and text-mode fields. _showtext stores the body and suggested file name, and
 * _tvbtn_click later reads them to decide what copy, print and save work on. _initialize must run
 * before either dialog, because it creates the form, timer and text area through _class_globals.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

import java.lang.reflect.Method;
import java.util.HashMap;

public class termsviewer extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Static, so every instance shares one sub table. The first instance to initialise fills it by
     * reflection and later instances reuse it.
     */
    public static HashMap<String, Method> htSubs;
    /**
     * The BA object is created only once per instance, but the globals step below runs on every
     * call. Calling _initialize again therefore replaces the form, timer and text area and resets
     * the flags.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new anywheresoftware.b4j.objects.FxBA("com.elranex.garmedor", "com.elranex.garmedor.termsviewer", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba)) {
			this.getClass().getMethod("_class_globals", com.elranex.garmedor.termsviewer.class).invoke(this, new Object[] {null});
		}
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX _fx = null;
public anywheresoftware.b4j.objects.Form _frm = null;
public anywheresoftware.b4a.objects.Timer _tmrauto = null;
/**
 * Content width shared by the terms dialog: the window is _w+16 wide (776) and rendered text is
 * _w-60 wide (700).
 */
public double _w = 0;
/**
 * Chooses what the save button writes. Only _showtext sets it to true, and only _class_globals
 * sets it back to false.
 */
public boolean _textmode = false;
/**
 * Read only by _showtext. When true, the text dialog queues GoToEnd so the caret starts after the
 * last character.
 */
public boolean _scrolltoend = false;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper _textarea1 = null;
/**
 * Body shown by _showtext; the copy, print and text-mode save actions all use this string.
 */
public String _textbody = "";
/**
 * File name proposed by the save chooser in text mode.
 */
public String _textfile = "";
public com.elranex.garmedor.main _main = null;
public com.elranex.garmedor.auth _auth = null;
public com.elranex.garmedor.archive _archive = null;
public com.elranex.garmedor.accesssync _accesssync = null;
public com.elranex.garmedor.audit _audit = null;
public com.elranex.garmedor.db _db = null;
public com.elranex.garmedor.diag _diag = null;
public com.elranex.garmedor.licence _licence = null;
public com.elranex.garmedor.printerio _printerio = null;
public com.elranex.garmedor.sharing _sharing = null;
public com.elranex.garmedor.templateio _templateio = null;
public com.elranex.garmedor.ui _ui = null;
public com.elranex.garmedor.updates _updates = null;
public com.elranex.garmedor.httputils2service _httputils2service = null;
/**
 * Builds a styled label through _ui, pins it to the given width so it wraps, and appends it to the
 * parent container.
 */
public String  _addtext(anywheresoftware.b4j.object.JavaObject _parent,String _text,String _cssclass,double _w1) throws Exception{
anywheresoftware.b4j.objects.LabelWrapper _l = null;
_l = new anywheresoftware.b4j.objects.LabelWrapper();
_l = _ui._lbl(_text,_cssclass);
_fixw(_l,_w1);
_ui._add(_parent.getObject(),_l.getObject());
return "";
}
/**
 * Resets every instance field to a fresh object or default. innerInitialize runs it on each
 * initialisation.
 */
public String  _class_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
_frm = new anywheresoftware.b4j.objects.Form();
_tmrauto = new anywheresoftware.b4a.objects.Timer();
_w = 760;
_textmode = false;
_scrolltoend = false;
_textarea1 = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper();
_textbody = "";
_textfile = "";
return "";
}
/**
 * Setting both the preferred and the maximum width to the same value forces the label to wrap at
 * exactly that width instead of growing wider.
 */
public String  _fixw(anywheresoftware.b4j.objects.LabelWrapper _l,double _width) throws Exception{
anywheresoftware.b4j.object.JavaObject _region = null;
_l.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._j(_l.getObject()).RunMethod("setPrefWidth",new Object[]{(Object)(_width)});
_ui._j(_l.getObject()).RunMethod("setMaxWidth",new Object[]{(Object)(_width)});
_region = new anywheresoftware.b4j.object.JavaObject();
_region.InitializeStatic("javafx.scene.layout.Region");
// let the label grow vertically to fit its wrapped text
_ui._j(_l.getObject()).RunMethod("setMinHeight",new Object[]{_region.GetField("USE_PREF_SIZE")});
return "";
}
/**
 * Emits the buffered paragraph as one label and then empties the buffer. An empty buffer is a
 * no-op, so runs of blank lines or headings do not create empty labels.
 */
public String  _flush(anywheresoftware.b4j.object.JavaObject _parent,anywheresoftware.b4a.keywords.StringBuilderWrapper _para,double _w1) throws Exception{
if (_para.getLength()==0) { 
if (true) return "";};
_addtext(_parent,_para.ToString(),"msg-text",_w1);
_para.Remove((int) (0),_para.getLength());
return "";
}
/**
 * Reached through callSub after CallSubDelayed. Focus is requested first so the moved caret is
 * visible in the text area.
 */
public String  _gotoend() throws Exception{
anywheresoftware.b4j.object.JavaObject _j = null;
_textarea1.RequestFocus();
_j = new anywheresoftware.b4j.object.JavaObject();
_j = _ui._j(_textarea1.getObject());
// move the caret to the end of the text
_j.RunMethod("end",(Object[])(anywheresoftware.b4a.keywords.Common.Null));
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
return "";
}
/**
 * Returns the first candidate that appears in JavaFX's installed family list, checked in the
 * array's order. The match must be an exact name equal to a list entry.
 */
public String  _monofamily() throws Exception{
anywheresoftware.b4j.object.JavaObject _font = null;
anywheresoftware.b4a.objects.collections.List _installed = null;
String[] _cand = null;
String _f = "";
_font = new anywheresoftware.b4j.object.JavaObject();
_installed = new anywheresoftware.b4a.objects.collections.List();
_font.InitializeStatic("javafx.scene.text.Font");
_installed.setObject((java.util.List)(_font.RunMethod("getFamilies",(Object[])(anywheresoftware.b4a.keywords.Common.Null))));
_cand = new String[]{"Consolas","Menlo","DejaVu Sans Mono","Liberation Mono","Courier New"};
{
final String[] group = _cand;
final int groupLen = group.length
;int index = 0;
;
for (; index < groupLen;index++){
_f = group[index];
if (_installed.IndexOf((Object)(_f))>=0) { 
if (true) return _f;};
 }
};
// JavaFX's own logical monospaced font
return "Monospaced";
}
/**
 * Splits text into pages of at most maxlines lines, each at most maxchars characters. maxchars is
 * raised to at least 10 and maxlines to at least 1.
 */
public anywheresoftware.b4a.objects.collections.List  _paginate(String _text,int _maxchars,int _maxlines) throws Exception{
int _w1 = 0;
int _lim = 0;
anywheresoftware.b4a.objects.collections.List _pages = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _page = null;
int _n = 0;
String[] _lines = null;
String _ln = "";
String _seg = "";
_w1 = (int) (anywheresoftware.b4a.keywords.Common.Max(10,_maxchars));
_lim = (int) (anywheresoftware.b4a.keywords.Common.Max(1,_maxlines));
_pages = new anywheresoftware.b4a.objects.collections.List();
_pages.Initialize();
_page = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_page.Initialize();
_n = (int) (0);
// Tabs are expanded before splitting, so each tab counts as four columns when lines are measured.
_lines = anywheresoftware.b4a.keywords.Common.Regex.Split("\\r?\\n",_text.replace("\t","    "));
{
final String[] group = _lines;
final int groupLen = group.length
;int index = 0;
;
for (; index < groupLen;index++){
_ln = group[index];
// wrap long lines
while (_ln.length()>_w1) {
// Example with width 10 and a 25-character line. The first segment takes characters 0–9. The
// remainder becomes 2 spaces plus 15 characters (17), so the next segment is 2 spaces plus 8
// characters. What is left is 2 spaces plus 7 characters (9), which fits on the last line.
_seg = _ln.substring((int) (0),_w1);
// start a new page once the current one is full
if (_n==_lim) { 
_pages.Add((Object)(_page.ToString()));
_page.Initialize();
_n = (int) (0);
 };
_page.Append(_seg).Append(anywheresoftware.b4a.keywords.Common.CRLF);
_n = (int) (_n+1);
// continuation lines are indented by two spaces
_ln = "  "+_ln.substring(_w1);
 }
;
// A page is closed only when another line is about to be added. A page therefore holds exactly lim
// lines before a new one starts.
if (_n==_lim) { 
_pages.Add((Object)(_page.ToString()));
_page.Initialize();
_n = (int) (0);
 };
_page.Append(_ln).Append(anywheresoftware.b4a.keywords.Common.CRLF);
_n = (int) (_n+1);
 }
};
// Adds the last, partly filled page. Without this, text shorter than one page would produce no
// pages at all.
if (_page.getLength()>0) { 
_pages.Add((Object)(_page.ToString()));};
return _pages;
}
/**
 * Turns the markdown-like terms into plain text. It removes bold markers, drops comment lines,
 * removes the "# " prefix, and turns "## " headings into upper case with a blank line before them.
 */
public String  _plaintext(String _text) throws Exception{
anywheresoftware.b4a.keywords.StringBuilderWrapper _s = null;
String[] _lines = null;
String _line = "";
_s = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_s.Initialize();
_lines = anywheresoftware.b4a.keywords.Common.Regex.Split("\\r?\\n",_text);
{
final String[] group = _lines;
final int groupLen = group.length
;int index = 0;
;
for (; index < groupLen;index++){
_line = group[index];
// Unlike _render, the heading checks below test the untrimmed line, so an indented "## " line
// stays as it is.
_line = _line.replace("**","");
if (_line.trim().startsWith("<!--")) { 
if (true) continue;};
if (_line.startsWith("## ")) { 
_line = anywheresoftware.b4a.keywords.Common.CRLF+_line.substring((int) (3)).toUpperCase(anywheresoftware.b4a.keywords.Common.stringLocale);};
if (_line.startsWith("# ")) { 
_line = _line.substring((int) (2));};
_s.Append(_line).Append(anywheresoftware.b4a.keywords.Common.CRLF);
 }
};
// Trimming removes the blank line that a leading "## " heading adds, then exactly one line break
// is appended.
return _s.ToString().trim()+anywheresoftware.b4a.keywords.Common.CRLF;
}
/**
 * Returns "" on success, "cancel" when the print dialog is dismissed, and otherwise a message. The
 * caller relies on these three outcomes, and exceptions are turned into their message rather than
 * thrown.
 */
public String  _printtext(anywheresoftware.b4j.objects.Form _owner,String _heading,String _text) throws Exception{
anywheresoftware.b4j.object.JavaObject _pj = null;
anywheresoftware.b4j.object.JavaObject _printer = null;
anywheresoftware.b4j.object.JavaObject _stage = null;
anywheresoftware.b4j.object.JavaObject _pl = null;
double _prnw = 0;
double _prnh = 0;
anywheresoftware.b4j.object.JavaObject _fnt = null;
Object _f = null;
anywheresoftware.b4j.object.JavaObject _t = null;
anywheresoftware.b4j.object.JavaObject _b = null;
double _chw = 0;
double _lnh = 0;
int _wrapw = 0;
int _linesperpage = 0;
anywheresoftware.b4a.objects.collections.List _pages = null;
int _i = 0;
anywheresoftware.b4j.object.JavaObject _pg = null;
try {
_pj = new anywheresoftware.b4j.object.JavaObject();
_pj.InitializeStatic("javafx.print.PrinterJob");
_printer = new anywheresoftware.b4j.object.JavaObject();
_printer.setObject(_pj.RunMethod("createPrinterJob",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
// createPrinterJob gives no job when no printer is available, which leaves the wrapper
// uninitialised.
if (_printer.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "no printer is installed on this PC";};
_stage = new anywheresoftware.b4j.object.JavaObject();
// The owner's stage is passed so the print dialog opens over the calling window.
_stage = _ui._j(_owner).GetFieldJO("stage");
if (anywheresoftware.b4a.keywords.Common.Not(BA.ObjectToBoolean(_printer.RunMethod("showPrintDialog",new Object[]{(Object)(_stage.getObject())})))) { 
if (true) return "cancel";};
_pl = new anywheresoftware.b4j.object.JavaObject();
_pl.setObject(_printer.RunMethodJO("getJobSettings",(Object[])(anywheresoftware.b4a.keywords.Common.Null)).RunMethod("getPageLayout",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
_prnw = BA.ObjectToNumber(_pl.RunMethod("getPrintableWidth",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
_prnh = BA.ObjectToNumber(_pl.RunMethod("getPrintableHeight",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
_fnt = new anywheresoftware.b4j.object.JavaObject();
_fnt.InitializeStatic("javafx.scene.text.Font");
// All pages use an 8.5-point font from _monofamily, so every character has the same width.
_f = _fnt.RunMethod("font",new Object[]{(Object)(_monofamily()),(Object)(8.5)});
// measure a sample of the font to get the character width and line height
_t = new anywheresoftware.b4j.object.JavaObject();
_t.InitializeNewInstance("javafx.scene.text.Text",new Object[]{(Object)("MMMMMMMMMM")});
_t.RunMethod("setFont",new Object[]{_f});
_b = new anywheresoftware.b4j.object.JavaObject();
_b.setObject(_t.RunMethod("getLayoutBounds",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
// The sample holds ten M characters, so its width divided by 10 gives one character's width. Its
// height is used as the line height.
_chw = BA.ObjectToNumber(_b.RunMethod("getWidth",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
_lnh = BA.ObjectToNumber(_b.RunMethod("getHeight",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
// Example: a printable width of 468 with a sample 51 wide gives a character width of 5.1.
// floor(468/5.1) is 91, minus 1 gives 90 columns. The result is never below 20.
_wrapw = (int) (anywheresoftware.b4a.keywords.Common.Max(20,anywheresoftware.b4a.keywords.Common.Floor(_prnw/(double)(_chw/(double)10))-1));
// Example: a printable height of 648 with a line height of 10 gives floor(64.8) = 64, minus 3
// gives 61 lines. The spare lines leave room for the heading and the blank line each page adds
// above its text. The result is never below 10.
_linesperpage = (int) (anywheresoftware.b4a.keywords.Common.Max(10,anywheresoftware.b4a.keywords.Common.Floor(_prnh/(double)_lnh)-3));
_pages = new anywheresoftware.b4a.objects.collections.List();
_pages = _paginate(_text,_wrapw,_linesperpage);
{
final double step = 1;
final double limit = (double) (_pages.getSize()-1);
// The loop runs from page 0 to size-1. With an empty list the limit is -1, so nothing is printed
// before endJob.
for (_i = (int) (0); (step > 0 && _i <= limit) || (step < 0 && _i >= limit); _i += step) {
_pg = new anywheresoftware.b4j.object.JavaObject();
// Each page is a fresh Text node that starts with the heading and "page i of n". For example, the
// second of five pages shows "page 2 of 5".
_pg.InitializeNewInstance("javafx.scene.text.Text",new Object[]{(Object)(_heading+"   -   page "+BA.NumberToString((_i+1))+" of "+BA.NumberToString(_pages.getSize())+anywheresoftware.b4a.keywords.Common.CRLF+anywheresoftware.b4a.keywords.Common.CRLF+BA.ObjectToString(_pages.Get(_i)))});
_pg.RunMethod("setFont",new Object[]{_f});
// If any page is refused, the whole job is cancelled, so no partial print is committed.
if (anywheresoftware.b4a.keywords.Common.Not(BA.ObjectToBoolean(_printer.RunMethod("printPage",new Object[]{_pg.getObject()})))) { 
_printer.RunMethod("cancelJob",(Object[])(anywheresoftware.b4a.keywords.Common.Null));
if (true) return "the printer did not accept page "+BA.NumberToString((_i+1));};
 }
};
// endJob is reached only after every page was accepted.
_printer.RunMethod("endJob",(Object[])(anywheresoftware.b4a.keywords.Common.Null));
return "";
 } 
       catch (Exception e) {
			ba.setLastException(e);
return anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage();
 }
}
/**
 * Renders the markdown-like text into the parent. Lines are trimmed and bold markers removed. A
 * blank line ends a paragraph, "# " and "## " become styled heading labels, and "- " becomes a
 * bullet row. For example, "Use the app" followed by "carefully." becomes a single label reading
 * "Use the app carefully.".
 */
public String  _render(anywheresoftware.b4j.object.JavaObject _parent,String _md) throws Exception{
double _w1 = 0;
anywheresoftware.b4a.keywords.StringBuilderWrapper _para = null;
String[] _lines = null;
String _ln = "";
String _t = "";
anywheresoftware.b4j.object.JavaObject _row = null;
anywheresoftware.b4j.objects.LabelWrapper _item = null;
_w1 = _w-60;
_para = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_para.Initialize();
_lines = anywheresoftware.b4a.keywords.Common.Regex.Split("\\r?\\n",_md);
{
final String[] group = _lines;
final int groupLen = group.length
;int index = 0;
;
for (; index < groupLen;index++){
_ln = group[index];
_t = _ln.trim().replace("**","");
// HTML comments are not shown
if (_t.startsWith("<!--")) { 
if (true) continue;};
if ((_t).equals("")) { 
// Every block element below flushes the paragraph first, so text keeps its order relative to
// headings and bullets.
_flush(_parent,_para,_w1);
 }else 
{ if (_t.startsWith("# ")) { 
_flush(_parent,_para,_w1);
_addtext(_parent,_t.substring((int) (2)),"modal-title",_w1);
 }else 
{ if (_t.startsWith("## ")) { 
_flush(_parent,_para,_w1);
_addtext(_parent,_t.substring((int) (3)),"terms-h2",_w1);
 }else 
{ if (_t.startsWith("- ")) { 
_flush(_parent,_para,_w1);
_row = new anywheresoftware.b4j.object.JavaObject();
_row = _ui._newhbox((double)(8));
_ui._align(_row.getObject(),"TOP_LEFT");
_ui._add(_row.getObject(),_ui._lbl("\u2022","msg-text").getObject());
_item = new anywheresoftware.b4j.objects.LabelWrapper();
_item = _ui._lbl(_t.substring((int) (2)),"msg-text");
// The item is 16 narrower than a paragraph so the bullet glyph and the 8 spacing of the row fit
// inside the same width.
_fixw(_item,_w1-16);
_ui._add(_row.getObject(),_item.getObject());
// The 6 of left padding indents bullet rows slightly from the paragraphs.
_ui._padding(_row.getObject(),(double)(0),(double)(0),(double)(0),(double)(6));
_ui._add(_parent.getObject(),_row.getObject());
 }else {
// consecutive text lines are joined into one paragraph
if (_para.getLength()>0) { 
_para.Append(" ");};
_para.Append(_t);
 }}}};
 }
};
// Flushes the final paragraph, which otherwise would be lost when the text does not end with a
// blank line.
_flush(_parent,_para,_w1);
return "";
}
/**
 * Loads the terms, renders them into a scrolling body under a header, and adds Save and Close
 * buttons that raise tvbtn events. The call blocks in ShowAndWait until the window closes.
 */
public String  _show(anywheresoftware.b4j.objects.Form _owner) throws Exception{
String _md = "";
anywheresoftware.b4j.object.JavaObject _stage = null;
anywheresoftware.b4j.object.JavaObject _root = null;
anywheresoftware.b4j.object.JavaObject _top = null;
anywheresoftware.b4j.object.JavaObject _body = null;
anywheresoftware.b4j.object.JavaObject _scroll = null;
anywheresoftware.b4j.object.JavaObject _bottom = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnsave = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnclose = null;
double _sh = 0;
_md = _termstext();
_frm.Initialize(ba,"frm",_w+16,(double)(600));
_frm.setTitle("Terms and conditions");
_frm.SetOwner(_owner);
_ui._themeform(_frm);
_stage = new anywheresoftware.b4j.object.JavaObject();
_stage = _ui._j(_frm).GetFieldJO("stage");
// APPLICATION_MODAL blocks input to every other window of the application while this one is open.
_stage.RunMethod("initModality",new Object[]{(Object)(_ui._enumvalue("javafx.stage.Modality","APPLICATION_MODAL"))});
_root = new anywheresoftware.b4j.object.JavaObject();
_root = _ui._newborder();
_ui._addclass(_root.getObject(),"modal-root");
_ui._style(_root.getObject(),"-bs-accent: "+_main._accent+";");
_top = new anywheresoftware.b4j.object.JavaObject();
_top = _ui._newvbox((double)(2));
_ui._addclass(_top.getObject(),"modal-header");
_ui._add(_top.getObject(),_ui._lbl("Terms and conditions for use","modal-title").getObject());
_ui._add(_top.getObject(),_ui._lbl("Acme Pass Creator "+_main._app_version+"  -  "+_main._app_copyright,"muted").getObject());
_root.RunMethod("setTop",new Object[]{(Object)(_top.getObject())});
_body = new anywheresoftware.b4j.object.JavaObject();
_body = _ui._newvbox((double)(10));
_ui._addclass(_body.getObject(),"modal-body");
_render(_body,_md);
_scroll = new anywheresoftware.b4j.object.JavaObject();
_scroll = _ui._newscroll(_body.getObject());
// Labels are pinned to the content width, so a horizontal scrollbar is never needed.
_scroll.RunMethod("setHbarPolicy",new Object[]{(Object)(_ui._enumvalue("javafx.scene.control.ScrollPane$ScrollBarPolicy","NEVER"))});
_root.RunMethod("setCenter",new Object[]{(Object)(_scroll.getObject())});
_bottom = new anywheresoftware.b4j.object.JavaObject();
_bottom = _ui._newhbox((double)(10));
_ui._addclass(_bottom.getObject(),"modal-footer");
_btnsave = new anywheresoftware.b4j.objects.ButtonWrapper();
_btnsave.Initialize(ba,"tvbtn");
_btnsave.setTag((Object)("save"));
_ui._btn(_btnsave,"Save a copy...","download","");
_ui._noshrink(_btnsave.getObject());
_ui._add(_bottom.getObject(),_btnsave.getObject());
_btnclose = new anywheresoftware.b4j.objects.ButtonWrapper();
_btnclose.Initialize(ba,"tvbtn");
_btnclose.setTag((Object)("close"));
_ui._btn(_btnclose,"Close","check","btn-primary");
_ui._noshrink(_btnclose.getObject());
// Close is both the default and the cancel button, so Enter and Escape both close the dialog.
_ui._j(_btnclose.getObject()).RunMethod("setDefaultButton",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.True)});
_ui._j(_btnclose.getObject()).RunMethod("setCancelButton",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.True)});
_ui._add(_bottom.getObject(),_btnclose.getObject());
_root.RunMethod("setBottom",new Object[]{(Object)(_bottom.getObject())});
// The root is added at the form's size and then anchored on all four edges, so it follows the
// window when it is resized.
_frm.getRootPane().AddNode((javafx.scene.Node)(_root.getObject()),(double)(0),(double)(0),_w+16,(double)(600));
_ui._anchor(_root.getObject(),(double)(0),(double)(0),(double)(0),(double)(0));
// Screen height from the primary screen's bounds. For example, 1080 gives a window height of
// 885.6.
_sh = _fx.getPrimaryScreen().getMaxY()-_fx.getPrimaryScreen().getMinY();
// cap the window's height to part of the screen
_frm.setWindowHeight(_sh*0.82);
_frm.setWindowWidth(_w+16);
_ui._sizelimits(_frm,_w+16,_sh*0.82);
// In test mode the dialog is counted and its title recorded, then a 400 ms timer closes it through
// _tmrauto_tick.
if (_main._testmode) { 
_main._testdialogcount = (int) (_main._testdialogcount+1);
_main._testlastdialog = _frm.getTitle();
_tmrauto.Initialize(ba,"tmrAuto",(long) (400));
// dismiss the dialog on its own in test mode
_tmrauto.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
// The overlay is switched on before the blocking ShowAndWait and off once it returns.
_main._setoverlay(anywheresoftware.b4a.keywords.Common.True);
_frm.ShowAndWait();
_main._setoverlay(anywheresoftware.b4a.keywords.Common.False);
return "";
}
/**
 * Shows a body of text in a read-only monospaced area with copy, save, print and close buttons. It
 * first stores the body and suggested file name and sets text mode, and _tvbtn_click reads these
 * later.
 */
public String  _showtext(anywheresoftware.b4j.objects.Form _owner,String _title,String _subtitle,String _body,String _suggested) throws Exception{
anywheresoftware.b4j.object.JavaObject _stage = null;
anywheresoftware.b4j.object.JavaObject _root = null;
anywheresoftware.b4j.object.JavaObject _top = null;
anywheresoftware.b4j.object.JavaObject _holder = null;
anywheresoftware.b4j.object.JavaObject _footer = null;
anywheresoftware.b4j.objects.ButtonWrapper _btncopy = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnsave = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnprint = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnclose = null;
double _sw = 0;
double _sh = 0;
_textmode = anywheresoftware.b4a.keywords.Common.True;
_textbody = _body;
_textfile = _suggested;
// A fixed 940 width, wider than the terms dialog, suits long monospaced lines.
_sw = 940;
_frm.Initialize(ba,"frm",_sw,(double)(600));
_frm.setTitle(_title);
_frm.SetOwner(_owner);
_ui._themeform(_frm);
_stage = new anywheresoftware.b4j.object.JavaObject();
_stage = _ui._j(_frm).GetFieldJO("stage");
_stage.RunMethod("initModality",new Object[]{(Object)(_ui._enumvalue("javafx.stage.Modality","APPLICATION_MODAL"))});
_root = new anywheresoftware.b4j.object.JavaObject();
_root = _ui._newborder();
_ui._addclass(_root.getObject(),"modal-root");
_ui._style(_root.getObject(),"-bs-accent: "+_main._accent+";");
_top = new anywheresoftware.b4j.object.JavaObject();
_top = _ui._newvbox((double)(2));
_ui._addclass(_top.getObject(),"modal-header");
_ui._add(_top.getObject(),_ui._lbl(_title,"modal-title").getObject());
_ui._add(_top.getObject(),_ui._lbl(_subtitle,"muted").getObject());
_root.RunMethod("setTop",new Object[]{(Object)(_top.getObject())});
_textarea1.Initialize(ba,"");
_textarea1.setText(_body);
// read-only but selectable
_textarea1.setEditable(anywheresoftware.b4a.keywords.Common.False);
// Wrapping is off, so monospaced columns stay aligned and long lines scroll sideways instead.
_textarea1.setWrapText(anywheresoftware.b4a.keywords.Common.False);
_ui._style(_textarea1.getObject(),"-fx-font-family: '"+_monofamily()+"'; -fx-font-size: 12.5px;");
_holder = new anywheresoftware.b4j.object.JavaObject();
_holder = _ui._newvbox((double)(0));
_ui._addclass(_holder.getObject(),"modal-body");
_ui._add(_holder.getObject(),_textarea1.getObject());
// Lets the text area take all the vertical space of its holder.
_ui._vgrow(_textarea1.getObject());
_root.RunMethod("setCenter",new Object[]{(Object)(_holder.getObject())});
_footer = new anywheresoftware.b4j.object.JavaObject();
_footer = _ui._newhbox((double)(10));
_ui._addclass(_footer.getObject(),"modal-footer");
_btncopy = new anywheresoftware.b4j.objects.ButtonWrapper();
_btncopy.Initialize(ba,"tvbtn");
_btncopy.setTag((Object)("copy"));
_ui._btn(_btncopy,"Copy all","copy","");
_ui._noshrink(_btncopy.getObject());
_ui._add(_footer.getObject(),_btncopy.getObject());
_btnsave = new anywheresoftware.b4j.objects.ButtonWrapper();
_btnsave.Initialize(ba,"tvbtn");
_btnsave.setTag((Object)("save"));
_ui._btn(_btnsave,"Save as text...","download","");
_ui._noshrink(_btnsave.getObject());
_ui._add(_footer.getObject(),_btnsave.getObject());
_btnprint = new anywheresoftware.b4j.objects.ButtonWrapper();
_btnprint.Initialize(ba,"tvbtn");
_btnprint.setTag((Object)("print"));
_ui._btn(_btnprint,"Print...","print","");
_ui._noshrink(_btnprint.getObject());
_ui._add(_footer.getObject(),_btnprint.getObject());
_btnclose = new anywheresoftware.b4j.objects.ButtonWrapper();
_btnclose.Initialize(ba,"tvbtn");
_btnclose.setTag((Object)("close"));
_ui._btn(_btnclose,"Close","check","btn-primary");
_ui._noshrink(_btnclose.getObject());
_ui._j(_btnclose.getObject()).RunMethod("setDefaultButton",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.True)});
_ui._j(_btnclose.getObject()).RunMethod("setCancelButton",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.True)});
_ui._add(_footer.getObject(),_btnclose.getObject());
_root.RunMethod("setBottom",new Object[]{(Object)(_footer.getObject())});
_frm.getRootPane().AddNode((javafx.scene.Node)(_root.getObject()),(double)(0),(double)(0),_sw,(double)(600));
_ui._anchor(_root.getObject(),(double)(0),(double)(0),(double)(0),(double)(0));
_sh = _fx.getPrimaryScreen().getMaxY()-_fx.getPrimaryScreen().getMinY();
// cap the window's height to part of the screen
_frm.setWindowHeight(_sh*0.82);
_frm.setWindowWidth(_sw);
_ui._sizelimits(_frm,_sw,_sh*0.82);
if (_main._testmode) { 
_main._testdialogcount = (int) (_main._testdialogcount+1);
_main._testlastdialog = _frm.getTitle();
_tmrauto.Initialize(ba,"tmrAuto",(long) (400));
_tmrauto.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
// scroll only once the window is showing
if (_scrolltoend) { 
// Queued rather than called directly, so GoToEnd runs through callSub once ShowAndWait has started
// handling events.
anywheresoftware.b4a.keywords.Common.CallSubDelayed(ba,(Object)(this),"GoToEnd");};
_main._setoverlay(anywheresoftware.b4a.keywords.Common.True);
_frm.ShowAndWait();
_main._setoverlay(anywheresoftware.b4a.keywords.Common.False);
return "";
}
/**
 * A terms.md in the data folder is used before the one in the assets. On any failure, the error
 * message is wrapped as a "# " heading plus a paragraph, so both _render and _plaintext can handle
 * it like normal terms.
 */
public String  _termstext() throws Exception{
try { // a terms file in the data folder takes precedence over the bundled one
if (anywheresoftware.b4a.keywords.Common.File.Exists(_db._datadir,"terms.md")) { 
if (true) return anywheresoftware.b4a.keywords.Common.File.ReadString(_db._datadir,"terms.md");};
return anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"terms.md");
 } 
       catch (Exception e) {
			ba.setLastException(e);
return "# Terms and conditions"+anywheresoftware.b4a.keywords.Common.CRLF+anywheresoftware.b4a.keywords.Common.CRLF+"The terms could not be loaded: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage();
 }
}
/**
 * Disabled first so the timer fires only once. Closing the form ends the ShowAndWait that the
 * dialog is blocked in.
 */
public String  _tmrauto_tick() throws Exception{
_tmrauto.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_frm.Close();
return "";
}
/**
 * Every dialog button shares the tvbtn event. The Sender's Tag chooses the action, in the order
 * close, print, copy, save, and a tag outside these does nothing.
 */
public String  _tvbtn_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
String _e = "";
anywheresoftware.b4j.objects.FileChooserWrapper _fc = null;
String _path = "";
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (javafx.scene.control.Button)(anywheresoftware.b4a.keywords.Common.Sender(ba)));
switch (BA.switchObjectToInt(_b.getTag(),(Object)("close"),(Object)("print"),(Object)("copy"),(Object)("save"))) {
case 0: {
_frm.Close();
 break; }
case 1: {
// The heading combines the lowercased window title, the PC name and the current time. The printed
// text is _textbody.
_e = _printtext(_frm,"Acme Pass Creator "+_frm.getTitle().toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale)+"  -  "+_db._pcname()+"  -  "+_db._now(),_textbody);
if ((_e).equals("")) { 
// The audit entry includes the character count with grouping; for example, 12345 characters are
// written as 12,345 (the separator depends on the locale).
_audit._rec("Diagnostics",_frm.getTitle()+" printed","",anywheresoftware.b4a.keywords.Common.NumberFormat2((double)(1)*_textbody.length(),(int) (1),(int) (0),(int) (0),anywheresoftware.b4a.keywords.Common.True)+" characters");
_main._toast("Sent to the printer","success");
 }else 
{ // a cancelled print dialog is not an error
if ((_e).equals("cancel") == false) { 
_main._toast("Not printed - "+_e,"error");}}
;
 break; }
case 2: {
// Copies the stored body string, not the text area, so any selection in the area is ignored.
_fx.Clipboard.SetString(_textbody);
_main._toast("Copied - paste it into your support email","success");
 break; }
case 3: {
// in text mode save the shown text, otherwise the terms as plain text
if (_textmode) { 
_fc = new anywheresoftware.b4j.objects.FileChooserWrapper();
_fc.Initialize();
_fc.setTitle("Save "+_frm.getTitle().toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale));
_fc.setInitialFileName(_textfile);
_fc.SetExtensionFilter("Text file",anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"*.txt"}));
_path = _fc.ShowSave(_frm);
// An empty path means the chooser was dismissed, so nothing is written and no toast is shown.
if ((_path).equals("")) { 
if (true) return "";};
// The chosen path is split into folder and name because WriteString takes them separately.
anywheresoftware.b4a.keywords.Common.File.WriteString(anywheresoftware.b4a.keywords.Common.File.GetFileParent(_path),anywheresoftware.b4a.keywords.Common.File.GetName(_path),_textbody);
_audit._rec("Diagnostics","Report saved",_path,"");
_main._toast("Saved","success");
 }else {
_fc = new anywheresoftware.b4j.objects.FileChooserWrapper();
_fc.Initialize();
_fc.setTitle("Save the terms and conditions");
_fc.setInitialFileName("Acme Pass Creator terms and conditions.txt");
_path = _fc.ShowSave(_frm);
if ((_path).equals("")) { 
if (true) return "";};
// The terms are read again through _termstext and converted to plain text, rather than taken from
// the rendered labels.
anywheresoftware.b4a.keywords.Common.File.WriteString(anywheresoftware.b4a.keywords.Common.File.GetFileParent(_path),anywheresoftware.b4a.keywords.Common.File.GetName(_path),_plaintext(_termstext()));
_main._toast("Terms saved","success");
 };
 break; }
}
;
return "";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "GOTOEND"))
	return _gotoend();
return BA.SubDelegator.SubNotFound;
}
}
