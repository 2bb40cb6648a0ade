/*
 * Builds and runs an audit-log viewer page: a JavaFX layout with a search box, From/To date
 * fields, area and user combo boxes, a table and a "show more" row. _initialize builds the nodes
 * and must run before _activate, which reads the total count, reloads the combo choices and fills
 * the table. Every filter change ends in _refresh, which asks the audit module for one page of
 * rows plus one. It keeps each row's full map in _rows keyed by id, for the double-click detail
 * dialog, and updates the subtitle. Keystrokes are debounced through a sequence counter, combo
 * events are ignored while _loading is set, and callSub dispatches subs by name.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.Button;

public class pageaudit extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Shared by every instance: loaded from the class on the first initialization, then handed to
     * each later instance's BA.
     */
    public static HashMap<String, Method> htSubs;

    /**
     * Creates the FxBA only once per instance, then runs class_globals, by reflection in shell
     * mode and through raiseEvent2 otherwise. That resets every field, so it has to happen before
     * _initialize touches any control.
     */
    private void innerInitialize(BA ba) throws Exception {
        if (this.ba == null) {
            this.ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pageaudit", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", pageaudit.class).invoke(this, new Object[]{null});
        } else {
            this.ba.raiseEvent2(null, true, "class_globals", false);
        }
    }
    @Override
    public Object callSub(String sub, Object sender, Object[] args) throws Exception {
		BA.senderHolder.set(sender);
        if (BA.fastSubCompare(sub,"ACTIVATE"))
			return _activate();
		else if (BA.fastSubCompare(sub,"REFRESH"))
			return _refresh();
		else if (BA.fastSubCompare(sub,"ROOT"))
			return _root();
		else if (BA.fastSubCompare(sub,"SUBTITLE"))
			return _subtitle();
		else if (BA.fastSubCompare(sub,"TESTACTION"))
			return _testaction((String) args[0],args[1]);
		else if (BA.fastSubCompare(sub,"TITLE"))
			return _title();
		return BA.SubDelegator.SubNotFound;
    }
public anywheresoftware.b4a.keywords.Common __c = null;
public JFX _fx = null;
public JavaObject _rootnode = null;
public TableViewWrapper _tv = null;
public TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
public TextInputControlWrapper.TextFieldWrapper _tffrom = null;
public TextInputControlWrapper.TextFieldWrapper _tfto = null;
public ComboBoxWrapper _cbarea = null;
public ComboBoxWrapper _cbuser = null;
public anywheresoftware.b4a.objects.collections.List _areakeys = null;
public anywheresoftware.b4a.objects.collections.List _userkeys = null;
/**
 * Number of rows shown. It starts at 500, grows by 500 per "more" click and goes back to 500
 * whenever a filter changes.
 */
public int _pagelimit = 0;
public anywheresoftware.b4j.objects.LabelWrapper _lblmore = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnmore = null;
/**
 * Maps each shown row's id to its full row map from the last refresh, so the dialog can show
 * fields that the table cuts short.
 */
public anywheresoftware.b4a.objects.collections.Map _rows = null;
/**
 * Set while _fillfilters rebuilds the combos, so the selection events that rebuild fires do not
 * each start a refresh.
 */
public boolean _loading = false;
/**
 * Bumped on every keystroke in a filter field. A pending debounced refresh runs only if its ticket
 * is still the latest.
 */
public int _typeseq = 0;
public int _totalcount = 0;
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
public String  _activate() throws Exception{
// The count is read before _refresh so the "in total" part of the subtitle uses the current
// figure.
_totalcount = _audit._count();
_fillfilters();
_refresh();
return "";
}
public String  _areafilter() throws Exception{
// Index 0 ("All areas") maps to the empty key, and an index outside the key list (for example -1
// with nothing selected) also gives "", meaning no area filter.
if (_cbarea.getSelectedIndex()<0 || _cbarea.getSelectedIndex()>=_areakeys.getSize()) { 
if (true) return "";
 }else {
if (true) return BA.ObjectToString(_areakeys.Get(_cbarea.getSelectedIndex()));
 };
return "";
}
public String  _class_globals() throws Exception{
_fx = new JFX();
_rootnode = new JavaObject();
_tv = new TableViewWrapper();
_tfsearch = new TextInputControlWrapper.TextFieldWrapper();
_tffrom = new TextInputControlWrapper.TextFieldWrapper();
_tfto = new TextInputControlWrapper.TextFieldWrapper();
_cbarea = new ComboBoxWrapper();
_cbuser = new ComboBoxWrapper();
_areakeys = new anywheresoftware.b4a.objects.collections.List();
_userkeys = new anywheresoftware.b4a.objects.collections.List();
_pagelimit = (int) (500);
_lblmore = new anywheresoftware.b4j.objects.LabelWrapper();
_btnmore = new anywheresoftware.b4j.objects.ButtonWrapper();
_rows = new anywheresoftware.b4a.objects.collections.Map();
_loading = false;
_typeseq = 0;
_totalcount = 0;
return "";
}
public int  _exportto(String _fullpath) throws Exception{
int _n = 0;
_n = _audit._exportcsv(_fullpath,_tfsearch.getText(),_tffrom.getText(),_tfto.getText(),_areafilter(),_userfilter());
// The detail text gets " (filtered)" unless all five filters are empty; for example 42 rows
// written with search "bob" gives "42 entries (filtered)".
_audit._rec("Audit log","Exported",__c.File.GetName(_fullpath),BA.NumberToString(_n)+" entries"+((_tfsearch.getText().equals("") && _tffrom.getText().equals("") && _tfto.getText().equals("") && _areafilter().equals("") && _userfilter().equals(""))?"":" (filtered)"));
if (true) return _n;
return 0;
}
public String  _fillfilters() throws Exception{
String _keep = "";
String _keepu = "";
String _s = "";
BA.IterableList group8;
int index8;
int groupLen8;
BA.IterableList group17;
int index17;
int groupLen17;
_loading = __c.True;
// remember the current selections so they survive the reload
_keep = "";
_keepu = "";
// Only indexes above 0 are kept, because index 0 is the "All" entry whose key is empty anyway.
if (_cbarea.getSelectedIndex()>0) { 
_keep = BA.ObjectToString(_areakeys.Get(_cbarea.getSelectedIndex()));};
if (_cbuser.getSelectedIndex()>0) { 
_keepu = BA.ObjectToString(_userkeys.Get(_cbuser.getSelectedIndex()));};
_cbarea.getItems().Clear();
_areakeys.Clear();
_cbarea.getItems().Add((Object)("All areas"));
_areakeys.Add((Object)(""));
group8 = _audit._areas();
index8 = 0;
groupLen8 = group8.getSize();
for (; index8 < groupLen8; index8++) {
_s = BA.ObjectToString(group8.Get(index8));
_cbarea.getItems().Add((Object)(_s));
_areakeys.Add((Object)(_s));
 }
;
// If the remembered area is gone from the new list, IndexOf returns -1 and Max turns that into 0,
// so the combo falls back to "All areas".
_cbarea.setSelectedIndex((int) (__c.Max(0,_areakeys.IndexOf((Object)(_keep)))));
_cbuser.getItems().Clear();
_userkeys.Clear();
_cbuser.getItems().Add((Object)("All users"));
_userkeys.Add((Object)(""));
group17 = _audit._usernames();
index17 = 0;
groupLen17 = group17.getSize();
for (; index17 < groupLen17; index17++) {
_s = BA.ObjectToString(group17.Get(index17));
_cbuser.getItems().Add((Object)(_s));
_userkeys.Add((Object)(_s));
 }
;
_cbuser.setSelectedIndex((int) (__c.Max(0,_userkeys.IndexOf((Object)(_keepu)))));
// Cleared only after both combos have their final selection, so later user picks do refresh.
_loading = __c.False;
return "";
}
public void  _flt_textchanged(String _old,String _new) throws Exception{
ResumableSub_flt_TextChanged rsub = new ResumableSub_flt_TextChanged(this,_old,_new);
rsub.resume(ba, null);
}
public static class ResumableSub_flt_TextChanged extends BA.ResumableSub {
public ResumableSub_flt_TextChanged(com.elranex.garmedor.pageaudit parent,String _old,String _new) {
this.parent = parent;
this._old = _old;
this._new = _new;
}
com.elranex.garmedor.pageaudit parent;
String _old;
String _new;
int _myseq = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
// Each call takes a ticket and sleeps 300 ms. If three keys arrive within that time, the tickets
// are 1, 2 and 3 and only the third call goes on to refresh.
parent._typeseq = (int) (parent._typeseq+1);
_myseq = parent._typeseq;
// wait for typing to pause before refreshing
parent.__c.Sleep(ba,this,300);
this.state = 7;
return;
case 7:
this.state = 1;
;
if (true) break;

case 1:
this.state = 6;
// skip if another keystroke came in or the page is no longer shown
if (_myseq!=parent._typeseq || parent._main._currentpage.equals("audit")==false) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
 if (true) return;
if (true) break;

case 6:
this.state = -1;
;
// A changed filter starts paging again from the first 500 rows.
parent._pagelimit = (int) (500);
parent._refresh();
if (true) break;

            }
        }
    }
}
public String  _fltcb_selectedindexchanged(int _index,Object _value) throws Exception{
// Selection changes made by _fillfilters are ignored; user picks reset paging and refresh at once,
// with no debounce.
if (_loading) { 
if (true) return "";};
_pagelimit = (int) (500);
_refresh();
return "";
}
public String  _initialize(BA ba) throws Exception{
innerInitialize(ba);
JavaObject _toolbar = null;
JavaObject _srow = null;
JavaObject _frow = null;
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
anywheresoftware.b4j.objects.ButtonWrapper _b2 = null;
JavaObject _morerow = null;
_areakeys.Initialize();
_userkeys.Initialize();
_rows.Initialize();
_rootnode = _ui._newvbox(14);
_toolbar = new JavaObject();
_toolbar = _ui._newtoolbar();
_srow = new JavaObject();
_srow = _ui._newhbox(8);
// All three text fields share the event prefix "flt", so any edit goes to _flt_textchanged. The
// combos share "fltcb", and the buttons share "tb" and are told apart by their Tag.
_tfsearch.Initialize(this.ba,"flt");
_tfsearch.setPromptText("Search user, PC, action, cardholder, details");
_ui._addclass((_tfsearch.getObject()),"search");
_ui._prefsize((_tfsearch.getObject()),(double) (300),(double) (-1));
_ui._add((_srow.getObject()),(_tfsearch.getObject()));
_tffrom.Initialize(this.ba,"flt");
_tffrom.setPromptText("From YYYY-MM-DD");
_ui._prefsize((_tffrom.getObject()),(double) (130),(double) (-1));
_ui._add((_srow.getObject()),(_tffrom.getObject()));
_tfto.Initialize(this.ba,"flt");
_tfto.setPromptText("To YYYY-MM-DD");
_ui._prefsize((_tfto.getObject()),(double) (130),(double) (-1));
_ui._add((_srow.getObject()),(_tfto.getObject()));
_frow = new JavaObject();
_frow = _ui._newhbox(8);
_cbarea.Initialize(this.ba,"fltcb");
_ui._prefsize((_cbarea.getObject()),(double) (190),(double) (-1));
_ui._add((_frow.getObject()),(_cbarea.getObject()));
_cbuser.Initialize(this.ba,"fltcb");
_ui._prefsize((_cbuser.getObject()),(double) (190),(double) (-1));
_ui._add((_frow.getObject()),(_cbuser.getObject()));
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(this.ba,"tb");
_b.setTag((Object)("export"));
_ui._btn(_b,"Export CSV","download","");
_ui._noshrink((_b.getObject()));
_ui._add((_frow.getObject()),(_b.getObject()));
_b2 = new anywheresoftware.b4j.objects.ButtonWrapper();
_b2.Initialize(this.ba,"tb");
_b2.setTag((Object)("refresh"));
_ui._iconbtn(_b2,"refresh","Read the audit log again");
_ui._add((_frow.getObject()),(_b2.getObject()));
_ui._add((_toolbar.getObject()),(_srow.getObject()));
_ui._add((_toolbar.getObject()),(_frow.getObject()));
_ui._add((_rootnode.getObject()),(_toolbar.getObject()));
_tv.Initialize(this.ba,"tv");
// Seven visible columns; each row array built in _refresh also carries the entry id as an eighth
// element after them.
_tv.SetColumns(__c.ArrayToList(new String[]{"Date / time","User","PC","Area","Action","What","Details"}));
_ui._smartsort(_tv);
_tv.SetColumnWidth((int) (0),150.0);
_tv.SetColumnWidth((int) (1),120.0);
_tv.SetColumnWidth((int) (2),120.0);
_tv.SetColumnWidth((int) (3),120.0);
_tv.SetColumnWidth((int) (4),150.0);
_tv.SetColumnWidth((int) (5),220.0);
_tv.SetColumnWidth((int) (6),420.0);
_ui._tableplaceholder(_tv,"No audit entries match.");
_ui._add((_rootnode.getObject()),(_tv.getObject()));
_ui._vgrow((_tv.getObject()));
_morerow = new JavaObject();
_morerow = _ui._newhbox(10);
_ui._align((_morerow.getObject()),"CENTER_LEFT");
_lblmore = _ui._lbl("","muted small");
_ui._add((_morerow.getObject()),(_lblmore.getObject()));
_btnmore.Initialize(this.ba,"tb");
_btnmore.setTag((Object)("more"));
// The label's 500 matches the step added to _pagelimit when this button is clicked.
_ui._btn(_btnmore,"Show 500 more","down","btn-ghost");
_ui._add((_morerow.getObject()),(_btnmore.getObject()));
_ui._add((_morerow.getObject()),(_ui._spacer().getObject()));
_ui._add((_morerow.getObject()),(_ui._lbl("Double-click an entry for its full details. Entries are never edited or deleted.","muted small").getObject()));
_ui._add((_rootnode.getObject()),(_morerow.getObject()));
return "";
}
public String  _refresh() throws Exception{
anywheresoftware.b4a.objects.collections.List _results = null;
boolean _more = false;
anywheresoftware.b4a.objects.collections.Map _m = null;
String _id = "";
int _i = 0;
int step33;
int limit33;
_tv.getItems().Clear();
_rows.Clear();
// one extra row tells whether more entries exist beyond the page limit
_results = new anywheresoftware.b4a.objects.collections.List();
_results = _audit._rows(_tfsearch.getText(),_tffrom.getText(),_tfto.getText(),_areafilter(),_userfilter(),(int) (_pagelimit+1));
_more = _results.getSize()>_pagelimit;
step33 = 1;
// The last index is min(size, pagelimit) - 1. With a limit of 500 and 501 results, rows 0 to 499
// are shown and _more is true; with 20 results, rows 0 to 19; with none, the limit is -1 and the
// loop is skipped.
limit33 = (int) (__c.Min(_results.getSize(),_pagelimit)-1);
_i = (int) (0) ;
for (;_i <= limit33 ;_i = _i + step33 ) {
_m = new anywheresoftware.b4a.objects.collections.Map();
_m.setObject((java.util.Map)(_results.Get(_i)));
_id = _db._nz(_m.Get((Object)("id")));
_rows.Put((Object)(_id),_m.getObject());
// Newlines in the detail become spaces and the text is cut to 300 by _db._cut for the table; the
// full text stays in _rows.
_tv.getItems().Add((Object)(new Object[]{_m.Get((Object)("ts")),_db._nz(_m.Get((Object)("user_name"))),_db._nz(_m.Get((Object)("pc"))),_db._nz(_m.Get((Object)("area"))),_db._nz(_m.Get((Object)("action"))),_db._nz(_m.Get((Object)("target"))),_db._cut(_db._nz(_m.Get((Object)("detail"))).replace("\n"," "),(int) (300)),_id}));
 }
;
_ui._resorttable(_tv);
_lblmore.setText(BA.ObjectToString((_more?"Showing the newest "+BA.NumberToString(_tv.getItems().getSize())+" - search, filter or set dates to find older entries.":"")));
_btnmore.setVisible(_more);
// Gives for example "500+ entries - 1200 in total". Max keeps the total from showing less than the
// rows on screen when the count read earlier is lower.
_main._setsubtitle(BA.NumberToString(_tv.getItems().getSize())+BA.ObjectToString((_more?"+":""))+" entries  -  "+BA.NumberToString(__c.Max(_totalcount,_tv.getItems().getSize()))+" in total");
return "";
}
public Object  _root() throws Exception{
if (true) return _rootnode.getObject();
return null;
}
public String  _subtitle() throws Exception{
if (true) return "Every change - who, when, on which PC and what";
return "";
}
public String  _tb_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
anywheresoftware.b4j.objects.FileChooserWrapper _fc = null;
String _path = "";
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
// The clicked button is taken from the event sender, and its Tag picks the action.
_b = (anywheresoftware.b4j.objects.ButtonWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(),(Button) __c.Sender(ba)));
switch (BA.switchObjectToInt(_b.getTag(),(Object)("more"),(Object)("refresh"),(Object)("export"))) {
case 0:
_pagelimit = (int) (_pagelimit+500);
_refresh();
 break;
case 1:
// Re-reads the count and the filter choices but keeps the current page size.
_totalcount = _audit._count();
_fillfilters();
_refresh();
 break;
case 2:
_fc = new anywheresoftware.b4j.objects.FileChooserWrapper();
_fc.Initialize();
_fc.setInitialFileName("audit-log-"+_db._today()+".csv");
_fc.SetExtensionFilter("CSV",__c.ArrayToList(new String[]{"*.csv"}));
_path = _fc.ShowSave(_main._mainform);
// An empty path means the save dialog was cancelled, so nothing is exported.
if ((_path).equals("")) { 
if (true) return "";};
_main._toast("Exported "+BA.NumberToString(_exportto(_path))+" audit entries","success");
 break;
}
;
return "";
}
public Object  _testaction(String _op,Object _value) throws Exception{
// Scripted operations: "search" only sets the search text, "count" returns the number of table
// rows, "export" returns the number of entries written, and any other op returns "".
switch (BA.switchObjectToInt(_op,(Object)("refresh"),(Object)("search"),(Object)("count"),(Object)("export"))) {
case 0:
_fillfilters();
_refresh();
 break;
case 1:
_tfsearch.setText(BA.ObjectToString(_value));
 break;
case 2:
if (true) return (Object)(_tv.getItems().getSize());
 break;
case 3:
if (true) return (Object)(_exportto(BA.ObjectToString(_value)));
 break;
}
;
return "";
}
public String  _title() throws Exception{
if (true) return "Audit log";
return "";
}
public String  _tv_mouseclicked(NodeWrapper.MouseEventWrapper _eventdata) throws Exception{
Object[] _r = null;
anywheresoftware.b4a.objects.collections.Map _m = null;
com.elranex.garmedor.dialog _d = null;
// Acts only on a double click with a selected row. The row is found in _rows by its id; if it is
// missing, the map stays uninitialized and nothing opens.
if (_eventdata.getClickCount()==2 && _tv.getSelectedRow()>=0) { 
_r = _tv.getSelectedRowValues();
_m = new anywheresoftware.b4a.objects.collections.Map();
_m.setObject((java.util.Map)(_rows.Get((Object)(_db._nz(_ui._rowkey(_r))))));
if (_m.IsInitialized()==__c.False) { 
if (true) return "";};
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Audit entry "+_db._nz(_m.Get((Object)("id"))),_db._nz(_m.Get((Object)("ts")))+"  -  "+_db._nz(_m.Get((Object)("user_name")))+" on "+_db._nz(_m.Get((Object)("pc"))),560.0);
// "; " separators in the detail text are shown as separate lines in the dialog.
_d._alertkind("info",_db._nz(_m.Get((Object)("area")))+" - "+_db._nz(_m.Get((Object)("action")))+"\n"+_db._nz(_m.Get((Object)("target")))+"\n"+"\n"+_db._nz(_m.Get((Object)("detail"))).replace("; ","\n"));
if (true) return "";
 };
return "";
}
public String  _userfilter() throws Exception{
// Same rule as _areafilter: "All users" and an out-of-range index both give "".
if (_cbuser.getSelectedIndex()<0 || _cbuser.getSelectedIndex()>=_userkeys.getSize()) { 
if (true) return "";
 }else {
if (true) return BA.ObjectToString(_userkeys.Get(_cbuser.getSelectedIndex()));
 };
return "";
}
}
