/*
 * Shows the print history as a filterable, paged table with admin tools for removing entries. A
 * search field and two date fields feed the db module's log query, and _refresh rebuilds the table
 * from that query and _pagelimit. Activation, data-refresh events, debounced typing and every
 * toolbar action end in _refresh. All toolbar buttons raise the shared "tb" event, and their tags
 * tell them apart. Delete and clear are hidden from non-admins on activation and checked again on
 * click. callSub lets the host call the page's subs by name.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

import java.util.HashMap;

public class pagelog extends B4AClass.ImplB4AClass implements BA.SubDelegator{
	/**
	 * Static, so it is filled by the first instance and reused by every later one.
	 */
	public static HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        // Only the first initialize builds the FxBA. A second call keeps the existing context and
        // only reruns class_globals.
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pagelog", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        // Both branches run the class_globals sub, which creates the control wrappers that
        // _initialize then configures.
        if (BA.isShellModeRuntimeCheck(ba))
            this.getClass().getMethod("_class_globals", pagelog.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

    @Override
    public java.lang.Object callSub(String sub, java.lang.Object sender, java.lang.Object[] args) throws Exception {
        // Stored so that Sender(ba) inside the called sub sees the caller.
        BA.senderHolder.set(sender);
        if (BA.fastSubCompare(sub, "ACTIVATE"))
            return _activate();
        if (BA.fastSubCompare(sub, "DATAREFRESHED"))
            return _datarefreshed();
        if (BA.fastSubCompare(sub, "REFRESH"))
            return _refresh();
        if (BA.fastSubCompare(sub, "ROOT"))
            return _root();
        if (BA.fastSubCompare(sub, "SUBTITLE"))
            return _subtitle();
        if (BA.fastSubCompare(sub, "TESTACTION"))
            return _testaction((String) args[0], args[1]);
        if (BA.fastSubCompare(sub, "TITLE"))
            return _title();
        return BA.SubDelegator.SubNotFound;
    }
public anywheresoftware.b4a.keywords.Common __c = null;
public com.elranex.garmedor.quickmenu _quick = null;
public anywheresoftware.b4j.objects.JFX _fx = null;
public anywheresoftware.b4j.object.JavaObject _rootnode = null;
public anywheresoftware.b4j.objects.TableViewWrapper _tv = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tffrom = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfto = null;
/**
 * True when _ui._richcolumn set up the Status column. It decides whether _refresh builds rich
 * pills or pill nodes.
 */
public boolean _richcells = false;
/**
 * Rows shown per refresh. Each filter change resets it to 500, and each "more" click adds 500.
 */
public int _pagelimit = 0;
public anywheresoftware.b4j.objects.LabelWrapper _lblmore = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnmore = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btndelete = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnclear = null;
/**
 * Keystroke counter used by the debounce in ResumableSub_flt_TextChanged.
 */
public int _typeseq = 0;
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
 * Admin rights are re-read on every activation, so button visibility follows the current user
 * before the table reloads.
 */
public String  _activate() throws Exception{
_btndelete.setVisible(_auth._isadmin());
_btnclear.setVisible(_auth._isadmin());
_refresh();
return "";
}
/**
 * Every button made here raises the "tb" event, so clicks reach _tb_click and are told apart only
 * by the tag. The button is returned so callers can keep it for later visibility changes.
 */
public anywheresoftware.b4j.objects.ButtonWrapper  _addtb(anywheresoftware.b4j.object.JavaObject _hb,String _tag,String _txt,String _icon,String _extra) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)(_tag));
_ui._btn(_b,_txt,_icon,_extra);
_ui._add(_hb.getObject(),_b.getObject());
if (true) return _b;
return null;
}
public String  _class_globals() throws Exception{
_quick = new com.elranex.garmedor.quickmenu();
_fx = new anywheresoftware.b4j.objects.JFX();
_rootnode = new anywheresoftware.b4j.object.JavaObject();
_tv = new anywheresoftware.b4j.objects.TableViewWrapper();
_tfsearch = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tffrom = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tfto = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_richcells = false;
_pagelimit = (int) (500);
_lblmore = new anywheresoftware.b4j.objects.LabelWrapper();
_btnmore = new anywheresoftware.b4j.objects.ButtonWrapper();
_btndelete = new anywheresoftware.b4j.objects.ButtonWrapper();
_btnclear = new anywheresoftware.b4j.objects.ButtonWrapper();
_typeseq = 0;
return "";
}
public String  _datarefreshed() throws Exception{
_refresh();
return "";
}
/**
 * Runs the same filters as the table with a 1,000,000-row cap instead of _pagelimit, so the file
 * holds every matching row up to that cap, not just the visible page. Returns the number of rows
 * written.
 */
public int  _exportto(String _f) throws Exception{
anywheresoftware.b4a.objects.collections.List _lines = null;
anywheresoftware.b4a.objects.collections.Map _m = null;
anywheresoftware.b4a.objects.StringUtils _su = null;
anywheresoftware.b4a.BA.IterableList group3;
int index3;
int groupLen3;
_lines = new anywheresoftware.b4a.objects.collections.List();
_lines.Initialize();
_m = new anywheresoftware.b4a.objects.collections.Map();
group3 = _db._printlogpage(_tfsearch.getText(),_tffrom.getText(),_tfto.getText(),(int) (1000000));
index3 = 0;
groupLen3 = group3.getSize();
while (index3 < groupLen3) {
_m = (anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group3.Get(index3))));
index3++;
// The ten cells pass through _csvcell in the same order as the header list passed to SaveCSV2.
_lines.Add((Object)(new String[]{_db._csvcell(_m.Get((Object)("ts"))),_db._csvcell(_m.Get((Object)("holder_name"))),_db._csvcell(_m.Get((Object)("holder_key"))),_db._csvcell(_m.Get((Object)("template"))),_db._csvcell(_m.Get((Object)("printer"))),_db._csvcell(_m.Get((Object)("copies"))),_db._csvcell(_m.Get((Object)("duplex"))),_db._csvcell(_m.Get((Object)("status"))),_db._csvcell(_m.Get((Object)("detail"))),_db._csvcell(_m.Get((Object)("printed_by")))}));
 }
;
_su = new anywheresoftware.b4a.objects.StringUtils();
// SaveCSV2 takes a folder and a name, so the chosen path is split into its parent and file name.
_su.SaveCSV2(anywheresoftware.b4a.keywords.Common.File.GetFileParent(_f),anywheresoftware.b4a.keywords.Common.File.GetName(_f),BA.ObjectToChar(","),_lines,anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"Timestamp","Cardholder","Key","Template","Printer","Copies","Duplex","Status","Detail","Printed by"}));
// The detail text is the row count plus " (filtered)" when any of the three fields has text. For
// example, 42 rows with search "smith" records "42 entries (filtered)".
_audit._rec("Print history","Exported CSV",anywheresoftware.b4a.keywords.Common.File.GetName(_f),BA.NumberToString(_lines.getSize())+" entries"+BA.ObjectToString((((_tfsearch.getText().equals("") && _tffrom.getText().equals("")) && _tfto.getText().equals(""))?"":" (filtered)")));
if (true) return _lines.getSize();
return 0;
}
/**
 * The search, from and to fields all use the "flt" event name, so a change in any of them lands
 * here.
 */
public void  _flt_textchanged(String _old,String _new) throws Exception{
ResumableSub_flt_TextChanged rsub = new ResumableSub_flt_TextChanged(this,_old,_new);
rsub.resume(ba, null);
}
public static class ResumableSub_flt_TextChanged extends BA.ResumableSub {
public ResumableSub_flt_TextChanged(com.elranex.garmedor.pagelog parent,String _old,String _new) {
this.parent = parent;
this._old = _old;
this._new = _new;
}
com.elranex.garmedor.pagelog parent;
String _old;
String _new;
int _myseq = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return ;

            case 0:
this.state = 1;
// Debounce typing: only the last change within 300 ms refreshes the table.
parent._typeseq = (int) (parent._typeseq+1);
// Each call keeps the counter value it created, so after the sleep it can tell whether a newer
// keystroke came in.
_myseq = parent._typeseq;
// Sleep suspends this sub and returns. It resumes in state 7 after 300 ms.
parent.__c.Sleep(ba,this,300);
this.state = 7;
return;
case 7:
this.state = 1;
;
if (true) break;

case 1:
this.state = 6;
// A stale run exits without refreshing. For example, typing two letters quickly sets the counter
// to 1 and then 2. The first run wakes with 1 ≠ 2 and stops, and only the second refreshes. Runs
// also stop if the user has left the "log" page.
if (_myseq!=parent._typeseq || parent._main._currentpage.equals("log")==false) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
if (true) return ;
if (true) break;

case 6:
this.state = -1;
;
// A new filter starts again from the first 500 rows.
parent._pagelimit = (int) (500);
parent._refresh();
if (true) break;

            }
        }
    }
}
/**
 * innerInitialize must come first because it creates the wrappers that the layout code below
 * configures.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
anywheresoftware.b4j.object.JavaObject _tb = null;
anywheresoftware.b4j.object.JavaObject _fb = null;
_quick._initialize(ba,this);
_rootnode = _ui._newvbox(14);
_tb = _ui._newhbox(8);
_tfsearch.Initialize(ba,"flt");
_tfsearch.setPromptText("Search name, template, printer");
_ui._addclass(_tfsearch.getObject(),"search");
_ui._prefsize(_tfsearch.getObject(),280,-1);
_tffrom.Initialize(ba,"flt");
_tffrom.setPromptText("From YYYY-MM-DD");
_ui._prefsize(_tffrom.getObject(),140,-1);
_tfto.Initialize(ba,"flt");
_tfto.setPromptText("To YYYY-MM-DD");
_ui._prefsize(_tfto.getObject(),140,-1);
_ui._add(_tb.getObject(),_tfsearch.getObject());
_ui._add(_tb.getObject(),_tffrom.getObject());
_ui._add(_tb.getObject(),_tfto.getObject());
_ui._add(_tb.getObject(),_ui._spacer().getObject());
// The export button needs no field because it never changes visibility.
_addtb(_tb,"export","Export CSV","download","");
_btndelete = _addtb(_tb,"delete","Delete selected","delete","");
_btnclear = _addtb(_tb,"clear","Clear history","delete","btn-danger");
_ui._add(_rootnode.getObject(),_tb.getObject());
_tv.Initialize(ba,"tv");
// Nine visible columns. Each row array in _refresh carries a tenth value, the entry id, which has
// no column.
_tv.SetColumns(anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"Date / time","Cardholder","ID","Template","Printer","Copies","Sides","Status","By"}));
_ui._smartsort(_tv);
// Column 7 is Status. The return value decides which pill form _refresh builds.
_richcells = _ui._richcolumn(_tv,7,"pill");
_tv.SetColumnWidth(0,160);
_tv.SetColumnWidth(1,200);
_tv.SetColumnWidth(2,110);
_tv.SetColumnWidth(3,190);
_tv.SetColumnWidth(4,200);
_tv.SetColumnWidth(5,70);
_tv.SetColumnWidth(6,80);
_tv.SetColumnWidth(7,100);
_tv.SetColumnWidth(8,170);
_ui._tablemultiselect(_tv);
_ui._tableplaceholder(_tv,"Nothing printed yet.");
_ui._add(_rootnode.getObject(),_tv.getObject());
_ui._vgrow(_tv.getObject());
_fb = _ui._newhbox(10);
_ui._align(_fb.getObject(),"CENTER_LEFT");
_lblmore = _ui._lbl("","muted small");
_ui._add(_fb.getObject(),_lblmore.getObject());
// Also uses the "tb" event. Its tag "more" selects the page-extension branch in _tb_click.
_btnmore.Initialize(ba,"tb");
_btnmore.setTag((Object)("more"));
_ui._btn(_btnmore,"Show 500 more","down","btn-ghost");
_ui._add(_fb.getObject(),_btnmore.getObject());
_ui._add(_rootnode.getObject(),_fb.getObject());
return "";
}
public String  _refresh() throws Exception{
anywheresoftware.b4a.objects.collections.List _items = null;
anywheresoftware.b4a.objects.collections.Map _m = null;
String _st = "";
Object _pill = null;
int _i = 0;
int _n = 0;
boolean _more = false;
_tv.getItems().Clear();
// One row beyond the page limit tells whether older entries exist.
_items = new anywheresoftware.b4a.objects.collections.List();
// Asking for one row past the limit shows whether more exist without a count query. With limit
// 500, a 501-row result sets _more, and only 500 rows are shown.
_items = _db._printlogpage(_tfsearch.getText(),_tffrom.getText(),_tfto.getText(),(int) (_pagelimit+1));
_more = _items.getSize()>_pagelimit;
{
final int step8 = 1;
// Stops at the smaller of the result size and the limit. An empty result gives a limit of -1, so
// the loop never runs.
final int limit8 = (int) (anywheresoftware.b4a.keywords.Common.Min(_items.getSize(),_pagelimit)-1);
for (_i = (int) (0) ; (step8 > 0 && _i <= limit8) || (step8 < 0 && _i >= limit8); _i = ((int)(0 + _i + step8))  ) {
_m = new anywheresoftware.b4a.objects.collections.Map();
_m = (anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_items.Get(_i))));
_st = _db._nz(_m.Get((Object)("status")));
_pill = new Object();
if (_richcells) { 
// "Printed" and "Failed" each get their own color, and every other status, including the empty
// string _nz returns for a missing status, gets a third.
_pill = _ui._richpill(_st,BA.ObjectToString((_st.equals("Printed")?"#059669":_st.equals("Failed")?"#DC2626":"#D97706")));}
else {
_pill = (Object)(_ui._pill(_st,BA.ObjectToString((_st.equals("Printed")?"#059669":_st.equals("Failed")?"#DC2626":"#D97706"))).getObject());};
// Duplex is turned into "Double" or "Single" through _istrue. Key and printed_by pass through _nz,
// while the other fields go in as stored.
_tv.getItems().Add((Object)(new Object[]{_m.Get((Object)("ts")),_m.Get((Object)("holder_name")),(Object)(_db._nz(_m.Get((Object)("holder_key")))),_m.Get((Object)("template")),_m.Get((Object)("printer")),_m.Get((Object)("copies")),(Object)((_db._istrue(_m.Get((Object)("duplex")))?"Double":"Single")),_pill,(Object)(_db._nz(_m.Get((Object)("printed_by")))),_m.Get((Object)("id"))}));
 }
};
// Runs after all rows are replaced, because the item list was cleared and rebuilt.
_ui._resorttable(_tv);
_n = _tv.getItems().getSize();
_lblmore.setText(BA.ObjectToString((_more?"Showing the newest "+BA.NumberToString(_n)+" - search or set dates to find older prints.":"")));
_btnmore.setVisible(_more);
// For example, "500+ entries" when older rows exist, or "37 entries" when they don't.
_main._setsubtitle(BA.NumberToString(_n)+(_more?"+":"")+" entries");
return "";
}
public Object  _root() throws Exception{
if (true) return _rootnode.getObject();
return null;
}
public String  _subtitle() throws Exception{
if (true) return "Every card printed, by whom and where";
return "";
}
public String  _tb_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
com.elranex.garmedor.dialog _dlg = null;
anywheresoftware.b4j.objects.FileChooserWrapper _fc = null;
String _f = "";
anywheresoftware.b4a.objects.collections.List _sel = null;
anywheresoftware.b4a.objects.collections.List _keys = null;
Object[] _row = null;
String _err = "";
anywheresoftware.b4a.BA.IterableList group40;
int index40;
int groupLen40;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
// Every "tb" sender is a Button, and its tag chooses the branch below.
_b.setObject((javafx.scene.control.Button)(anywheresoftware.b4a.keywords.Common.Sender(ba)));
switch (BA.switchObjectToInt(_b.getTag(),(Object)("more"),(Object)("export"),(Object)("delete"),(Object)("clear"))) {
case 0:
// The limit grows from 500 to 1000 on the first click, so the next query asks for 1001 rows.
_pagelimit = (int) (_pagelimit+500);
_refresh();
 break;
case 1:
_fc = new anywheresoftware.b4j.objects.FileChooserWrapper();
_fc.Initialize();
_fc.setInitialFileName("print-history-"+_db._today()+".csv");
_fc.SetExtensionFilter("CSV",anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"*.csv"}));
_f = _fc.ShowSave(_main._mainform);
// ShowSave returns an empty string when the dialog is cancelled, and then nothing is exported.
if ((_f).equals("")) { 
if (true) return "";};
_main._toast("Exported "+BA.NumberToString(_exportto(_f))+" rows","success");
 break;
case 2:
// Checked again here because button visibility is only set on activation.
if (_auth._isadmin()==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
_sel = new anywheresoftware.b4a.objects.collections.List();
_sel = _ui._tableselectedrows(_tv);
if (_sel.getSize()==0) { 
_main._toast("Select one or more rows first","");
 return "";};
_dlg = new com.elranex.garmedor.dialog();
_dlg._initialize(ba,"Delete history entries","",480);
// The message uses "entry" for one row and "entries" otherwise. For example, three rows gives
// "Delete 3 history entries?".
if (_dlg._confirm("Delete "+BA.NumberToString(_sel.getSize())+" history entr"+BA.ObjectToString((_sel.getSize()==1?"y":"ies"))+"?","Delete",anywheresoftware.b4a.keywords.Common.True)) {
_keys = new anywheresoftware.b4a.objects.collections.List();
_keys.Initialize();
group40 = _sel;
index40 = 0;
groupLen40 = group40.getSize();
while (index40 < groupLen40) {
_row = (Object[])(group40.Get(index40));
index40++;
// Each selected row array is turned into the key that _deletelog expects.
_keys.Add(_ui._rowkey(_row));
 }
;
_err = _db._deletelog(_keys);
// _deletelog reports failure as a non-empty message. The table is refreshed whether or not the
// delete succeeded.
if ((_err).equals("") == false) { 
_main._toast("Nothing deleted - "+_err,"error");}
else {
_main._toast("Deleted","success");};
_refresh();
 };
 break;
case 3:
if (_auth._isadmin()==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
_dlg = new com.elranex.garmedor.dialog();
_dlg._initialize(ba,"Clear print history","",480);
if (_dlg._confirm("Delete the entire print history? Export it first if you need an audit trail.","Clear history",anywheresoftware.b4a.keywords.Common.True)) {
// Removes every log row regardless of the current filters.
_db._clearlog();
_main._toast("History cleared","success");
_refresh();
 };
 break;
}
;
return "";
}
/**
 * Drives the page by action name. "dates" expects a two-element array holding from and to.
 * "export" returns the written row count, and "count" returns the table's row count. Every other
 * action returns an empty string.
 */
public Object  _testaction(String _a,Object _v) throws Exception{
Object[] _p = null;
switch (BA.switchObjectToInt(_a,"refresh","search","dates","export","count")) {
case 0:
_refresh();
 break;
case 1:
_tfsearch.setText(BA.ObjectToString(_v));
 break;
case 2:
_p = (Object[])(_v);
_tffrom.setText(BA.ObjectToString(_p[0]));
_tfto.setText(BA.ObjectToString(_p[1]));
 break;
case 3:
if (true) return (Object)(_exportto(BA.ObjectToString(_v)));
 break;
case 4:
if (true) return (Object)(_tv.getItems().getSize());
 break;
}
;
if (true) return (Object)("");
return null;
}
public String  _title() throws Exception{
if (true) return "Print history";
return "";
}
public String  _tv_mouseclicked(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
// Forwards the click with _main._ds and fixed byte arguments to the quick menu set up in
// _initialize.
_quick._handleclick(_e,_main._ds,(byte) (2),(byte) (1),(byte) (0));
return "";
}

}
