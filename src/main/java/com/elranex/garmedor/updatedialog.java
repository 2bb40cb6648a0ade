/*
 * Shows a modal update window that compares the running version with the offered one, lists
 * release notes and mirrors the download state held by the updates module. Initialization reads
 * the offered version and notes, builds the header, body and footer into a border pane, fills the
 * notes, draws the current state and then sizes the window to the drawn content. Show starts a 250
 * ms timer whose ticks call refresh, which redraws only when the state, percent or error changes.
 * Show then blocks until the window closes, stops the timer and asks main to restart if the main
 * button requested it. Clicks toggle note detail, close the window, start the download, request
 * the restart or open the download.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

public class updatedialog extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Shared by every instance; the first instance to initialize fills it and later instances
     * reuse that table.
     */
    public static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    /**
     * Creates the BA only once per instance, then runs class_globals, through reflection in shell
     * mode or as a raised event otherwise, so every field holds a fresh wrapper before _initialize
     * reads or builds anything.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.updatedialog", this);
                if (htSubs == null) {
                    ba.loadHtSubs(this.getClass());
                    htSubs = ba.htSubs;
                }
            ba.htSubs = htSubs;
                
        }
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", com.elranex.garmedor.updatedialog.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 
    public anywheresoftware.b4a.keywords.Common __c = null;
    public anywheresoftware.b4j.objects.JFX _fx = null;
    public anywheresoftware.b4j.objects.Form _frm = null;
    public anywheresoftware.b4j.objects.LabelWrapper _lblstate = null;
    public anywheresoftware.b4j.objects.LabelWrapper _lblstatus = null;
    public anywheresoftware.b4j.objects.LabelWrapper _lblhint = null;
    public anywheresoftware.b4j.objects.LabelWrapper _lblnews = null;
    public anywheresoftware.b4j.objects.ProgressIndicatorWrapper.ProgressBarWrapper _bar = null;
    public anywheresoftware.b4j.object.JavaObject _notesbody = null;
    public anywheresoftware.b4j.objects.ButtonWrapper _btnmain = null;
    public anywheresoftware.b4j.objects.ButtonWrapper _btnlater = null;
    public anywheresoftware.b4j.objects.ButtonWrapper _btndetails = null;
    public anywheresoftware.b4a.objects.Timer _tmrupd = null;
    /**
     * False shows the short notes; the details button flips it and fillnotes rebuilds the list.
     */
    public boolean _showfull = false;
    /**
     * Offered version, read from the updates module's available map during _initialize.
     */
    public String _newver = "";
    /**
     * Parsed release entries, each a map with ver, date and items keys as read by notestoshow and
     * fillnotes.
     */
    public anywheresoftware.b4a.objects.collections.List _releases = null;
    /**
     * Key of the last drawn state; its start value "-" can never equal a key, which always
     * contains "|", so the first refresh always draws.
     */
    public String _drawn = "";
    /**
     * Set by the main button in the ready state and read by show after ShowAndWait returns.
     */
    public boolean _restart = false;
    /**
     * Layout width of 640 used for the form, the root node and the preferred-height query.
     */
    public double _win_w = 0;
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
 * Builds the body top to bottom: version row, status block, optional warning banner, notes heading
 * with the details toggle, and the notes scroll area. It assigns the labels, bar, details button
 * and notes container that refresh and fillnotes write to, so it must run before either of them.
 */
public anywheresoftware.b4j.object.JavaObject  _buildbody() throws Exception{
anywheresoftware.b4j.object.JavaObject _body = null;
anywheresoftware.b4j.object.JavaObject _versions = null;
anywheresoftware.b4j.object.JavaObject _arrow = null;
anywheresoftware.b4j.object.JavaObject _mgmt = null;
String _min = "";
anywheresoftware.b4j.object.JavaObject _notesbox = null;
anywheresoftware.b4j.object.JavaObject _notesscroll = null;
_body = new anywheresoftware.b4j.object.JavaObject();
_body = ui._newvbox(BA.numberCast(double.class, 14));
_ui._addclass((java.lang.Object)(_body.getObject()),"modal-body");
 //installed version -> offered version, plus the state tag
_versions = new anywheresoftware.b4j.object.JavaObject();
_versions = ui._newhbox(BA.numberCast(double.class, 18));
_ui._addclass((java.lang.Object)(_versions.getObject()),"upd-box");
_ui._add((java.lang.Object)(_versions.getObject()),(java.lang.Object)(_versioncolumn("THIS PC",_main._app_version,"upd-ver").getObject()));
_arrow = new anywheresoftware.b4j.object.JavaObject();
_arrow = _ui._icon("next",BA.numberCast(double.class, 22));
_ui._addclass((java.lang.Object)(_arrow.getObject()),"upd-arrow");
_ui._add((java.lang.Object)(_versions.getObject()),(java.lang.Object)(_arrow.getObject()));
_ui._add((java.lang.Object)(_versions.getObject()),(java.lang.Object)(_versioncolumn("NEW VERSION",_newver,"upd-ver upd-ver-new").getObject()));
_ui._add((java.lang.Object)(_versions.getObject()),(java.lang.Object)(_ui._spacer().getObject()));
_lblstate = _ui._lbl("","upd-state");
// Keeps the state tag at full width while the spacer before it absorbs the free space in the row.
_ui._noshrink((javafx.scene.Node)(_lblstate.getObject()));
_ui._add((java.lang.Object)(_versions.getObject()),(java.lang.Object)(_lblstate.getObject()));
_ui._add((java.lang.Object)(_body.getObject()),(java.lang.Object)(_versions.getObject()));
 //status line, progress bar and hint
_mgmt = new anywheresoftware.b4j.object.JavaObject();
_mgmt = _ui._newvbox(BA.numberCast(double.class, 8));
_lblstatus = _wrapped("","upd-status");
_ui._add((java.lang.Object)(_mgmt.getObject()),(java.lang.Object)(_lblstatus.getObject()));
// Initialized with no event name, so the bar raises no events.
_bar.Initialize(ba,"");
_ui._maxwidthinfinite(_bar.getObject());
_ui._add((java.lang.Object)(_mgmt.getObject()),(java.lang.Object)(_bar.getObject()));
_lblhint = _wrapped("","muted small");
_ui._add((java.lang.Object)(_mgmt.getObject()),(java.lang.Object)(_lblhint.getObject()));
_ui._add((java.lang.Object)(_body.getObject()),(java.lang.Object)(_mgmt.getObject()));
 //warn when the running version is below the published minimum
_min = _db._nz(_updates._available.Get((Object)("minimum")));
// An empty minimum skips the version comparison entirely, so no banner is added.
if ((_min).equals("") == false && _updates._isnewer(_min,_main._app_version)) { 
_ui._add((java.lang.Object)(_body.getObject()),(java.lang.Object)(_wrapped("ID Badge Designer "+_main._app_version+" is no longer supported - please update.","banner banner-warn").getObject()));
 };
_notesbox = new anywheresoftware.b4j.object.JavaObject();
_notesbox = _ui._newhbox(BA.numberCast(double.class, 10));
_lblnews = _ui._lbl("","form-section");
_ui._maxwidthinfinite(_lblnews.getObject());
_ui._hgrow((javafx.scene.Node)(_lblnews.getObject()));
_ui._add((java.lang.Object)(_notesbox.getObject()),(java.lang.Object)(_lblnews.getObject()));
// The event name routes clicks to _upddetails_click.
_btndetails.Initialize(ba,"upddetails");
_ui._btn(_btndetails,"Show full details","","btn-ghost upd-link");
_ui._noshrink((javafx.scene.Node)(_btndetails.getObject()));
_ui._add((java.lang.Object)(_notesbox.getObject()),(java.lang.Object)(_btndetails.getObject()));
_ui._add((java.lang.Object)(_body.getObject()),(java.lang.Object)(_notesbox.getObject()));
// Left empty here; fillnotes clears it and adds one card per release on every call.
_notesbody = _ui._newvbox(BA.numberCast(double.class, 16));
_ui._addclass((java.lang.Object)(_notesbody.getObject()),"upd-notes-body");
_notesscroll = new anywheresoftware.b4j.object.JavaObject();
_notesscroll = _ui._newscroll((java.lang.Object)(_notesbody.getObject()));
// With horizontal scrolling off, the wrapping labels made by _wrapped break their lines inside the
// viewport width.
_notesscroll.RunMethod("setHbarPolicy",new Object[]{_ui._enumvalue("javafx.scene.control.ScrollPane$ScrollBarPolicy","NEVER")});
// 260 is the starting viewport height; vgrow lets the notes take any extra height when the window
// is resized.
_notesscroll.RunMethod("setPrefViewportHeight",new Object[]{(Object)(260.0)});
_ui._addclass((java.lang.Object)(_notesscroll.getObject()),"upd-notes");
_ui._vgrow((javafx.scene.Node)(_notesscroll.getObject()));
_ui._add((java.lang.Object)(_body.getObject()),(java.lang.Object)(_notesscroll.getObject()));
return _body;
}
/**
 * Later is marked as the cancel button, so Escape fires it, and the main button as the default, so
 * Enter fires it. The captions set here are replaced by setbuttons on the first refresh.
 */
public anywheresoftware.b4j.object.JavaObject  _buildfooter() throws Exception{
anywheresoftware.b4j.object.JavaObject _foot = null;
_foot = new anywheresoftware.b4j.object.JavaObject();
_foot = _ui._newhbox(BA.numberCast(double.class, 10));
_ui._addclass((java.lang.Object)(_foot.getObject()),"modal-footer");
_btnlater.Initialize(ba,"updlater");
_ui._btn(_btnlater,"Later","","");
_ui._noshrink((javafx.scene.Node)(_btnlater.getObject()));
_ui._j((java.lang.Object)(_btnlater.getObject())).RunMethod("setCancelButton",new Object[]{(Object)(true)});
_ui._add((java.lang.Object)(_foot.getObject()),(java.lang.Object)(_btnlater.getObject()));
_btnmain.Initialize(ba,"updmain");
_ui._btn(_btnmain,"Download now","download","btn-primary");
_ui._noshrink((javafx.scene.Node)(_btnmain.getObject()));
_ui._j((java.lang.Object)(_btnmain.getObject())).RunMethod("setDefaultButton",new Object[]{(Object)(true)});
_ui._add((java.lang.Object)(_foot.getObject()),(java.lang.Object)(_btnmain.getObject()));
return _foot;
}
/**
 * Holds an icon badge and two title lines; hgrow gives the titles all remaining width in the row.
 */
public anywheresoftware.b4j.object.JavaObject  _buildheader() throws Exception{
anywheresoftware.b4j.object.JavaObject _head = null;
anywheresoftware.b4j.object.JavaObject _badge = null;
anywheresoftware.b4j.object.JavaObject _titles = null;
_head = new anywheresoftware.b4j.object.JavaObject();
_head = _ui._newhbox(BA.numberCast(double.class, 14));
_ui._addclass((java.lang.Object)(_head.getObject()),"modal-header");
_ui._align((java.lang.Object)(_head.getObject()),"CENTER_LEFT");
_badge = new anywheresoftware.b4j.object.JavaObject();
_badge = _ui._newstack();
_ui._addclass((java.lang.Object)(_badge.getObject()),"modal-badge");
_ui._add((java.lang.Object)(_badge.getObject()),(java.lang.Object)(_ui._icon("refresh",BA.numberCast(double.class, 20)).getObject()));
_ui._add((java.lang.Object)(_head.getObject()),(java.lang.Object)(_badge.getObject()));
_titles = new anywheresoftware.b4j.object.JavaObject();
_titles = _ui._newvbox(BA.numberCast(double.class, 2));
_ui._add((java.lang.Object)(_titles.getObject()),(java.lang.Object)(_ui._lbl("Update ID Badge Designer","modal-title").getObject()));
_ui._add((java.lang.Object)(_titles.getObject()),(java.lang.Object)(_ui._lbl("From updates.examplesoft.example - checked and signed by Examplesoft","muted").getObject()));
_ui._add((java.lang.Object)(_head.getObject()),(java.lang.Object)(_titles.getObject()));
_ui._hgrow((javafx.scene.Node)(_titles.getObject()));
return _head;
}
/**
 * Replaces every field with a new wrapper and resets the state; innerInitialize runs it before
 * _initialize does anything else.
 */
public String  _class_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
_frm = new anywheresoftware.b4j.objects.Form();
_lblstate = new anywheresoftware.b4j.objects.LabelWrapper();
_lblstatus = new anywheresoftware.b4j.objects.LabelWrapper();
_lblhint = new anywheresoftware.b4j.objects.LabelWrapper();
_lblnews = new anywheresoftware.b4j.objects.LabelWrapper();
_bar = new anywheresoftware.b4j.objects.ProgressIndicatorWrapper.ProgressBarWrapper();
_notesbody = new anywheresoftware.b4j.object.JavaObject();
_btnmain = new anywheresoftware.b4j.objects.ButtonWrapper();
_btnlater = new anywheresoftware.b4j.objects.ButtonWrapper();
_btndetails = new anywheresoftware.b4j.objects.ButtonWrapper();
_tmrupd = new anywheresoftware.b4a.objects.Timer();
_showfull = false;
_newver = "";
_releases = new anywheresoftware.b4a.objects.collections.List();
_drawn = "-";
_restart = false;
_win_w = (double) (640);
return "";
}
/**
 * Case-insensitive prefix test on the whole item. For example "README: typo" matches, while "Fixed
 * readme" does not, because only the start of the item counts.
 */
public boolean  _docsonly(String _line) throws Exception{
String _l = "";
_l = _line.toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale);
return (_l.startsWith("project.md") || _l.startsWith("readme") || _l.startsWith("changelog"));
}
/**
 * Rebuilds the notes area from scratch, so it can be called again after the detail mode flips.
 */
public String  _fillnotes() throws Exception{
anywheresoftware.b4a.objects.collections.List _notes = null;
anywheresoftware.b4a.objects.collections.Map _n = null;
anywheresoftware.b4j.object.JavaObject _card = null;
anywheresoftware.b4j.object.JavaObject _head = null;
String _d = "";
anywheresoftware.b4a.objects.collections.List _items = null;
int _i = 0;
String _it = "";
String _lead = "";
String _body = "";
anywheresoftware.b4j.object.JavaObject _line = null;
_ui._clear((java.lang.Object)(_notesbody.getObject()));
_notes = new anywheresoftware.b4a.objects.collections.List();
_notes = _notestoshow();
// With more than one release shown, the heading counts from the running version; with a single
// release, it names the offered version.
_lblnews.setText(BA.ObjectToString((_notes.getSize()>1?("WHAT'S NEW SINCE "+_main._app_version):("WHAT'S NEW IN "+_newver))));
_btndetails.setText(BA.ObjectToString((_showfull?("Show short version"):("Show full details"))));
// No releases leaves only a notice and hides the details toggle, since there is nothing to expand.
if (_notes.getSize()==0) { 
_ui._add((java.lang.Object)(_notesbody.getObject()),(java.lang.Object)(_wrapped("No release notes were published with this version.","muted").getObject()));
_btndetails.setVisible(anywheresoftware.b4a.keywords.Common.False);
if (true) return "";
 };
{
final BA.IterableList _notes_group = _notes;
final int _notes_size = _notes_group.getSize();
for (int _notes_index = 0;_notes_index < _notes_size;_notes_index++) {
_n = new anywheresoftware.b4a.objects.collections.Map();
// Each entry is wrapped as a Map to read its ver, date and items keys.
_n = (anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_notes_group.Get(_notes_index))));
_card = new anywheresoftware.b4j.object.JavaObject();
_card = _ui._newvbox(BA.numberCast(double.class, 8));
_head = new anywheresoftware.b4j.object.JavaObject();
_head = _ui._newhbox(BA.numberCast(double.class, 10));
_ui._add((java.lang.Object)(_head.getObject()),(java.lang.Object)(_ui._lbl("Version "+BA.ObjectToString(_n.Get((Object)("ver"))),"upd-rel").getObject()));
// _nicedate returns an empty string for a missing or unparseable date, so the date label is
// skipped.
_d = _nicedate(BA.ObjectToString(_n.Get((Object)("date"))));
if ((_d).equals("") == false) { 
_ui._add((java.lang.Object)(_head.getObject()),(java.lang.Object)(_ui._lbl(_d,"muted small").getObject()));};
_ui._add((java.lang.Object)(_card.getObject()),(java.lang.Object)(_head.getObject()));
_items = new anywheresoftware.b4a.objects.collections.List();
_items = (anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_n.Get((Object)("items")))));
{
final int step23 = 1;
final int limit23 = (int) (_items.getSize()-1);
_i = (int) (0) ;
// The inclusive limit is size minus one, so an empty item list gives a limit of -1 and the loop
// does not run.
for (;_i <= limit23 ;_i = _i + step23 ) {
_it = BA.ObjectToString(_items.Get(_i));
 //the short view hides items that only touch documentation
if (_showfull==anywheresoftware.b4a.keywords.Common.False && _docsonly(_it)) { 
if (true) continue;};
_lead = "";
_body = _it;
// A non-empty lead means the body becomes the trimmed text after the first ": "; for example
// "Printing (beta): fixed margins" gives the body "fixed margins".
_lead = _updates._notelead(_it);
if ((_lead).equals("") == false) { 
_body = _it.substring((int) (_it.indexOf(": ")+2)).trim();};
if (_showfull==anywheresoftware.b4a.keywords.Common.False) { 
 //drop parenthesised parts from the lead in the short view
_lead = anywheresoftware.b4a.keywords.Common.Regex.Replace("\\s*\\([^()]*\\)",_lead,"");
_body = _updates._noteshort(_body);
 }else {
if (_body.length()>0) { 
// The length check keeps substring off an empty body; "fixed margins" becomes "Fixed margins".
_body = _body.substring((int) (0),(int) (1)).toUpperCase(anywheresoftware.b4a.keywords.Common.stringLocale)+_body.substring((int) (1));};
 };
_line = new anywheresoftware.b4j.object.JavaObject();
_line = _ui._newvbox(BA.numberCast(double.class, 2));
_ui._addclass((java.lang.Object)(_line.getObject()),"upd-item");
if ((_lead).equals("") == false) { 
_ui._add((java.lang.Object)(_line.getObject()),(java.lang.Object)(_wrapped(_lead,"upd-lead").getObject()));};
if ((_body).equals("") == false) { 
_ui._add((java.lang.Object)(_line.getObject()),(java.lang.Object)(_wrapped(_body,"upd-text").getObject()));};
_ui._add((java.lang.Object)(_card.getObject()),(java.lang.Object)(_line.getObject()));
 }
};
// The card is added even when the short view filtered out all of its items, so the version header
// still shows.
_ui._add((java.lang.Object)(_notesbody.getObject()),(java.lang.Object)(_card.getObject()));
 }
};
return "";
}
/**
 * Order matters: the base init comes first, then version and notes, the form, the modality and the
 * root, then the notes and state are drawn before the window is sized, so the height measurement
 * includes that content.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
anywheresoftware.b4j.object.JavaObject _root = null;
double _shown = 0;
double _scrw = 0;
double _scrh = 0;
double _winw = 0;
double _winh = 0;
_newver = _db._nz(_updates._available.Get((Object)("version")));
_releases = _updates._releasenotes(_db._nz(_updates._available.Get((Object)("notes"))),_newver);
_frm.Initialize(ba,"updfrm",_win_w,560.0);
_frm.setTitle("Update ID Badge Designer");
_frm.setResizable(anywheresoftware.b4a.keywords.Common.True);
_frm.SetOwner(_main._mainform);
_ui._themeform(_frm);
// Modality has to be set before the stage is first shown, so it is set here rather than in show.
_ui._j(_frm).GetFieldJO("stage").RunMethod("initModality",new Object[]{_ui._enumvalue("javafx.stage.Modality","APPLICATION_MODAL")});
_root = new anywheresoftware.b4j.object.JavaObject();
_root = _ui._newborder();
_ui._addclass((java.lang.Object)(_root.getObject()),"modal-root");
_ui._style((java.lang.Object)(_root.getObject()),"-bs-accent: "+_main._accent+";");
_root.RunMethod("setTop",new Object[]{(Object)(_buildheader().getObject())});
_root.RunMethod("setCenter",new Object[]{(Object)(_buildbody().getObject())});
_root.RunMethod("setBottom",new Object[]{(Object)(_buildfooter().getObject())});
_frm.getRootPane().AddNode((javafx.scene.Node)(_root.getObject()), (double) (0), (double) (0), _win_w,(double) (560));
// Anchoring all four edges to zero makes the root follow the window when it is resized.
_ui._anchor((javafx.scene.Node)(_root.getObject()),(double) (0),(double) (0),(double) (0),(double) (0));
_fillnotes();
_refresh();
 //size the window to its content, capped by the primary screen
_root.RunMethod("applyCss",(Object[])(anywheresoftware.b4a.keywords.Common.Null));
_shown = BA.ObjectToNumber(_root.RunMethod("prefHeight",new Object[]{(Object)(_win_w)}));
_scrw = anywheresoftware.b4j.objects.JFX.getPrimaryScreen().getMaxX()-anywheresoftware.b4j.objects.JFX.getPrimaryScreen().getMinX();
_scrh = anywheresoftware.b4j.objects.JFX.getPrimaryScreen().getMaxY()-anywheresoftware.b4j.objects.JFX.getPrimaryScreen().getMinY();
// Example: the width is 640 plus 16 = 656 unless the screen is narrower. A preferred height of 500
// gives 540, which a 1080-pixel screen allows (its cap is about 950), while a 600-pixel screen
// caps it at 528.
_winw = anywheresoftware.b4a.keywords.Common.Min(_win_w+16,_scrw);
_winh = anywheresoftware.b4a.keywords.Common.Min(_shown+40,_scrh*0.88);
_frm.setWindowWidth(_winw);
_frm.setWindowHeight(_winh);
_ui._sizelimits(_frm,_winw,_winh);
return "";
}
/**
 * Divides by 1,048,576 and always shows exactly one decimal with no grouping; 5,242,880 bytes
 * gives "5.0 MB" and 1,572,864 gives "1.5 MB".
 */
public String  _mb(long _bytes) throws Exception{
return anywheresoftware.b4a.keywords.Common.NumberFormat2((double)(_bytes/(double)(1024*1024)),(int) (1),(int) (1),(int) (1),anywheresoftware.b4a.keywords.Common.False)+" MB";
}
public String  _nicedate(String _iso) throws Exception{
anywheresoftware.b4a.keywords.Regex.MatcherWrapper _m = null;
String[] _months = null;
int _mo = 0;
int _d = 0;
 //yyyy-mm-dd -> d Mon yyyy, or "" when no date is found
_m = new anywheresoftware.b4a.keywords.Regex.MatcherWrapper();
// Find searches anywhere in the text, so a timestamp that contains a date in this pattern still
// matches.
_m = anywheresoftware.b4a.keywords.Common.Regex.Matcher("(\\d{4})-(\\d{2})-(\\d{2})",_iso);
if (_m.Find()==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
_months = new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
_mo = (int) (Double.parseDouble(_m.Group((int) (2))));
// The numeric conversion drops leading zeros, so day 05 in month 03 prints as "5 Mar" followed by
// the year group. The day is not range-checked.
_d = (int) (Double.parseDouble(_m.Group((int) (3))));
// Month 00 or 13 would fall outside the twelve-name array, so it returns an empty string instead.
if (_mo<1 || _mo>12) { 
if (true) return "";};
return BA.NumberToString(_d)+" "+_months[(int) (_mo-1)]+" "+_m.Group((int) (1));
}
/**
 * Keeps the releases whose version is newer than the running one and not newer than the offered
 * one, in their original order.
 */
public anywheresoftware.b4a.objects.collections.List  _notestoshow() throws Exception{
anywheresoftware.b4a.objects.collections.List _out = null;
anywheresoftware.b4a.objects.collections.Map _n = null;
String _v = "";
_out = new anywheresoftware.b4a.objects.collections.List();
_out.Initialize();
 //releases newer than the running version, up to the offered one
{
final BA.IterableList _releases_group = _releases;
final int _releases_size = _releases_group.getSize();
for (int _releases_index = 0;_releases_index < _releases_size;_releases_index++) {
_n = new anywheresoftware.b4a.objects.collections.Map();
_n = (anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_releases_group.Get(_releases_index))));
_v = BA.ObjectToString(_n.Get((Object)("ver")));
if (_updates._isnewer(_v,_main._app_version)) { 
if (_updates._isnewer(_v,_newver)==anywheresoftware.b4a.keywords.Common.False) { 
_out.Add(_n.getObject());};};
 }
};
// When nothing falls in that range but notes exist, the first release entry is shown so the list
// is not empty.
if (_out.getSize()==0 && _releases.getSize()>0) { 
_out.Add(_releases.Get((int) (0)));};
return _out;
}
public String  _refresh() throws Exception{
String _key = "";
long _all = 0L;
String _s = "";
// Example key: "downloading|42|" for a download at 42 percent with no error.
_key = _updates._state+"|"+BA.NumberToString(_updates._percent)+"|"+_updates._lasterror;
 //nothing changed since the last draw
if ((_key).equals(_drawn)) { 
if (true) return "";};
_drawn = _key;
// Cases map to available, downloading, ready and managed; any other state, including an empty one,
// takes the default "Up to date" branch.
switch (BA.switchObjectToInt(_updates._state,"available","downloading","ready","managed")) {
case 0: {
_showstate("Ready to download","upd-state-new");
if ((_updates._lasterror).equals("") == false) { 
_lblstatus.setText(BA.ObjectToString("The download didn't finish ("+_updates._lasterror+") - try again."));
 }else {
_all = _updates._downloadsize();
// A size of zero or less is treated as unknown, and the plain text is shown instead of a size.
_lblstatus.setText(BA.ObjectToString((_all>0?("Download size "+_mb(_updates._downloadsize())+"."):("Ready to download."))));
 };
_showbar(anywheresoftware.b4a.keywords.Common.False,(double) (0));
_lblhint.setText(BA.ObjectToString("It downloads in the background while you keep working, then installs when you restart ID Badge Designer."));
_setbuttons("Download now","download",anywheresoftware.b4a.keywords.Common.True,"Later");
 break; }
case 1: {
_showstate("Downloading","upd-state-busy");
_s = "Downloading... "+BA.NumberToString(_updates._percent)+"%";
// Byte counts are added only when the total is known, for example "Downloading... 42%  -  2.1 MB
// of 5.0 MB".
if (_updates._bytesall>0) { 
_s = _s+"  -  "+_mb(_updates._bytesdone)+" of "+_mb(_updates._bytesall);};
_lblstatus.setText(BA.ObjectToString(_s));
 //without a known total the bar runs indeterminate
if (_updates._bytesall>0) { 
// The percent becomes a 0 to 1 fraction, so 42 gives 0.42.
_showbar(anywheresoftware.b4a.keywords.Common.True,_updates._percent/(double)100);}
else {
_showbar(anywheresoftware.b4a.keywords.Common.True,(double) (-1));};
_lblhint.setText(BA.ObjectToString("You can close this window and keep working - the download carries on, and the top bar shows how far it is."));
// The main button is disabled while downloading, and the secondary caption becomes Close because
// the download keeps running after the window closes.
_setbuttons("Restart to update","refresh",anywheresoftware.b4a.keywords.Common.False,"Close");
 break; }
case 2: {
_showstate("Ready to install","upd-state-ready");
_lblstatus.setText(BA.ObjectToString("Downloaded and checked - ready to install."));
// A full bar marks the finished download.
_showbar(anywheresoftware.b4a.keywords.Common.True,(double) (1));
// The hint depends on the installer kind reported by the updates module.
if (_updates._ismsicopy()) { 
_lblhint.setText(BA.ObjectToString("Restart to update saves your work, closes ID Badge Designer, asks Windows for permission (administrator), installs the update and opens ID Badge Designer again. Or leave it: it installs when you close ID Badge Designer."));
 }else if(_updates._ismacpkg()) { 
_lblhint.setText(BA.ObjectToString("Restart to update saves your work and closes ID Badge Designer, then macOS asks for this Mac's password, installs the update and opens ID Badge Designer again. Or leave it: it installs when you close ID Badge Designer."));
 }else {
_lblhint.setText(BA.ObjectToString("Restart to update saves your work, installs the update and opens ID Badge Designer again. Or leave it: it installs when you close ID Badge Designer."));
 };
_setbuttons("Restart to update","refresh",anywheresoftware.b4a.keywords.Common.True,"Later");
 break; }
case 3: {
_showstate("Installed by IT","upd-state-it");
if ((_updates._platform()).equals("mac")) { 
_lblstatus.setText(BA.ObjectToString("On this Mac ID Badge Designer is installed by IT (Jamf) or another user, so it can't replace itself - your IT department deploys the new version."));
 }else {
_lblstatus.setText(BA.ObjectToString("This copy can't install updates itself (installed by IT, or in a folder it may not change). Download and install it, or ask your IT department."));
 };
_showbar(anywheresoftware.b4a.keywords.Common.False,(double) (0));
_lblhint.setText(BA.ObjectToString("Download opens the installer in your web browser."));
// The main button stays enabled; in this state _updmain_click opens the download instead of
// installing.
_setbuttons("Download","download",anywheresoftware.b4a.keywords.Common.True,"Close");
 break; }
default: {
_showstate("Up to date","upd-state-ready");
_lblstatus.setText(BA.ObjectToString("Nothing to install."));
_showbar(anywheresoftware.b4a.keywords.Common.False,(double) (0));
_lblhint.setText(BA.ObjectToString(""));
// The main button is disabled because there is nothing to install.
_setbuttons("Restart to update","refresh",anywheresoftware.b4a.keywords.Common.False,"Close");
 break; }
}
;
return "";
}
/**
 * The enabled flag and the secondary caption are applied on every call, not only when the caption
 * changes.
 */
public String  _setbuttons(String _main1,String _icon,boolean _enabled,String _later) throws Exception{
 //the icon is only replaced when the caption changes
if ((_btnmain.getText()).equals(_main1) == false) { 
_btnmain.setText(BA.ObjectToString(_main1));
_ui._j((java.lang.Object)(_btnmain.getObject())).RunMethod("setGraphic",new Object[]{_ui._icon(_icon,BA.numberCast(double.class, 16)).getObject()});
 };
_btnmain.setEnabled(_enabled);
_btnlater.setText(BA.ObjectToString(_later));
return "";
}
/**
 * The 250 ms timer raises tmrUpd ticks, which call refresh while the window is open. ShowAndWait
 * blocks until the window closes; then the overlay is cleared, the timer stops, and only then is
 * the restart started.
 */
public String  _show() throws Exception{
_tmrupd.Initialize(ba,"tmrUpd",(long) (250));
_tmrupd.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_main._setoverlay(anywheresoftware.b4a.keywords.Common.True);
_frm.ShowAndWait();
_main._setoverlay(anywheresoftware.b4a.keywords.Common.False);
_tmrupd.setEnabled(anywheresoftware.b4a.keywords.Common.False);
if (_restart) { 
_main._restartforupdate();};
return "";
}
/**
 * Turning off managed as well as visibility removes the hidden bar from layout, so it takes no
 * space. The progress is written only when the bar is shown; -1 makes it indeterminate.
 */
public String  _showbar(boolean _on,double _p) throws Exception{
_bar.setVisible(_on);
_ui._j((java.lang.Object)(_bar.getObject())).RunMethod("setManaged",new Object[]{(Object)(_on)});
if (_on) { 
_bar.setProgress(_p);};
return "";
}
/**
 * Sets exactly the matching class out of the four state classes and clears the other three; a
 * class outside the list clears all four.
 */
public String  _showstate(String _text,String _cls) throws Exception{
String[] _all = null;
String _c = "";
_lblstate.setText(BA.ObjectToString(_text));
_all = new String[]{"upd-state-new","upd-state-busy","upd-state-ready","upd-state-it"};
{
final String[] _c_iterator = _all;
final int _c_length = _c_iterator.length;
for (int _c_index = 0;_c_index < _c_length;_c_index++) {
_c = _c_iterator[_c_index];
_ui._setclass(_lblstate.getObject(),_c,(_c).equals(_cls));
 }
};
return "";
}
/**
 * Polls the updates module; refresh skips the redraw when nothing has changed.
 */
public String  _tmrupd_tick() throws Exception{
_refresh();
return "";
}
public String  _upddetails_click() throws Exception{
// Flipping the mode and rebuilding also updates the toggle's caption inside fillnotes.
_showfull = anywheresoftware.b4a.keywords.Common.Not(_showfull);
_fillnotes();
return "";
}
public String  _updlater_click() throws Exception{
// Closing here leaves _restart unchanged, so show returns without restarting.
_frm.Close();
return "";
}
public String  _updmain_click() throws Exception{
// Maps available to starting the download, ready to a restart on close, and managed to opening the
// download. In any other state the click does nothing, and refresh keeps the button disabled
// there.
switch (BA.switchObjectToInt(_updates._state,"available","ready","managed")) {
case 0: {
_updates._startdownload();
// Redraws at once instead of waiting for the next timer tick.
_refresh();
 break; }
case 1: {
_restart = anywheresoftware.b4a.keywords.Common.True;
// Closing makes ShowAndWait return in show, which then calls the restart.
_frm.Close();
 break; }
case 2: {
_updates._opendownload();
 break; }
}
;
return "";
}
/**
 * Caption label above a version label, using the given style classes for the version.
 */
public anywheresoftware.b4j.object.JavaObject  _versioncolumn(String _cap,String _ver,String _cls) throws Exception{
anywheresoftware.b4j.object.JavaObject _col = null;
_col = new anywheresoftware.b4j.object.JavaObject();
_col = _ui._newvbox(BA.numberCast(double.class, 1));
_ui._add((java.lang.Object)(_col.getObject()),(java.lang.Object)(_ui._lbl(_cap,"upd-cap").getObject()));
_ui._add((java.lang.Object)(_col.getObject()),(java.lang.Object)(_ui._lbl(_ver,_cls).getObject()));
return _col;
}
/**
 * Wrapping plus an unbounded max width lets the label fill its container and break long text
 * across lines.
 */
public anywheresoftware.b4j.objects.LabelWrapper  _wrapped(String _text,String _cls) throws Exception{
anywheresoftware.b4j.objects.LabelWrapper _l = null;
_l = new anywheresoftware.b4j.objects.LabelWrapper();
_l = _ui._lbl(_text,_cls);
_l.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._maxwidthinfinite(_l.getObject());
return _l;
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
// Records the sender before dispatch; only REFRESH is handled by name, and any other sub returns
// SubNotFound.
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "REFRESH"))
	return _refresh();
return BA.SubDelegator.SubNotFound;
}
}
