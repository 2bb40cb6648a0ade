/*
 * Builds and drives the cardholders page: a JavaFX table of the records loaded from main._ds,
 * filter controls, a missing-data check strip, a download progress strip and a badge preview card
 * on the right. _initialize lays out the controls once; _activate refills the department and
 * template lists and the edit-button states each time the page is shown, then calls _refresh.
 * _refresh runs ResumableSub_Refresh, which bumps _loadseq, waits for main._ds._loadrecords and
 * rebuilds _records and the table rows through _addrow, dropping any result that a later refresh
 * has overtaken. Toolbar clicks arrive in _tb_click and lead to local edits (_editlocal), edits of
 * other sources (ResumableSub_EditRecord), CSV import and export, and the access-control and check
 * menus. The _loading flag, _selkey, _check and _waitargs are state shared by those paths, so the
 * order in which they are set matters.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FileChooserWrapper;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.MenuItemWrapper;
import anywheresoftware.b4j.objects.ProgressIndicatorWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;

// Cardholders workspace: the records of the active data source in a table, with filters,
// missing-data checks and access-control actions.
public class pageholders extends B4AClass.ImplB4AClass implements BA.SubDelegator{
/**
 * Static, so every instance shares it: innerInitialize fills it once from this class's methods and
 * then hands the same table to each new FxBA.
 */
public static HashMap<String, Method> htSubs;
public Common __c = null;
public quickmenu _quick = null;
public JFX _fx = null;
public JavaObject _rootnode = null;
public TableViewWrapper _tv = null;
public TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
public ComboBoxWrapper _cbdept = null;
public ComboBoxWrapper _cbstatus = null;
public ComboBoxWrapper _cbtpl = null;
/**
 * Runs in step with _cbdept's items: the id at index i belongs to the item at index i, and index 0
 * holds 0 for "All departments", which Refresh treats as no department filter.
 */
public List _deptids = null;
/**
 * Runs in step with _cbtpl's items, so a combo index can be turned into a template id by index.
 */
public List _tplids = null;
/**
 * Key-to-record map of every row the last load returned, filled by _addrow before it applies the
 * department and check filters, so it also holds rows the table hides.
 */
public Map _records = null;
public LabelWrapper _lblbanner = null;
/**
 * Buttons whose enabled state _activate sets from their tag; buttons left out of this list (Photo,
 * Missing data, Export and others) are never disabled by it.
 */
public List _editbuttons = null;
public ImageViewWrapper _ivpreview = null;
public LabelWrapper _lblname = null;
public LabelWrapper _lblmeta = null;
public ButtonWrapper _btnfront = null;
public ButtonWrapper _btnback = null;
/**
 * Card side passed to renderPng; set from the Front/Back buttons' tags, "front" after
 * _class_globals.
 */
public String _side = "";
/**
 * Key of the selected person; it outlives table refills so Refresh can select the same row again,
 * and it is cleared after deletes or when the table ends up empty.
 */
public String _selkey = "";
/**
 * True while _activate refills the combo boxes; their change events would otherwise start
 * refreshes and preview renders with half-built lists.
 */
public boolean _loading = false;
/**
 * Start template id seen at the last activation; -1 from _class_globals, so the first activation
 * always selects the start template.
 */
public int _seenstarttpl = 0;
/**
 * True only when all three rich columns (avatar, department pill, status) could be set up; _addrow
 * then hands plain values to those columns instead of building nodes.
 */
public boolean _richcells = false;
/**
 * Incremented by each refresh; a load whose number is no longer current when its rows arrive is
 * thrown away.
 */
public int _loadseq = 0;
/**
 * Set by _focuskey so the next refresh scrolls to _selkey, or widens the status filter when that
 * person is not listed.
 */
public boolean _scrolltosel = false;
/**
 * Context of the open edit dialog for the WriteIdCard action: _editkey and _editname identify the
 * person, _editidfield names the ID field and _editsavedid holds its stored value.
 */
public String _editkey = "";
public String _editname = "";
public String _editidfield = "";
public String _editsavedid = "";
/**
 * Source being edited; _nextfreeid reads its used IDs and _writeidcard its source id.
 */
public datasource _editds = null;
public ButtonWrapper _btnaccess = null;
/**
 * Keys selected when the access-control menu opened; the menu's action handler runs later and
 * reads them from here.
 */
public List _ackeys = null;
public JavaObject _dlstrip = null;
public LabelWrapper _lbldl = null;
public LabelWrapper _lbldldetail = null;
public ProgressIndicatorWrapper.ProgressBarWrapper _bardl = null;
/**
 * True from the start of a refresh until its load returns; only then do _partialrows batches reach
 * the table.
 */
public boolean _waiting = false;
/**
 * Search text, department id and status of the pending load, so streamed partial rows are filtered
 * the same way as the final list.
 */
public Map _waitargs = null;
/**
 * Active missing-data check: "" for none, "any", "empty" or one key from _checklist.
 */
public String _check = "";
public JavaObject _checkstrip = null;
public LabelWrapper _lblcheck = null;
public LabelWrapper _lblcheckdetail = null;
/**
 * Rows of the last finished load; _countchecks counts over these rather than over the table.
 */
public List _loadedrows = null;
/**
 * Department id of the last finished load; 0 means all departments.
 */
public int _loadeddept = 0;
/**
 * Field the "id" check looks at; _preparechecks sets it before each count or refresh.
 */
public String _ckidfield = "";
/**
 * Site field of main._ds, or "" when it has none; "" drops the "site" check.
 */
public String _cksitefield = "";
/**
 * Checks offered in the menu, filled by _countchecks; "any" and _checkwords walk this list.
 */
public List _ckshown = null;
public main _main = null;
public auth _auth = null;
public archive _archive = null;
public accesssync _accesssync = null;
public audit _audit = null;
public db _db = null;
public diag _diag = null;
public licence _licence = null;
public printerio _printerio = null;
public sharing _sharing = null;
public templateio _templateio = null;
public ui _ui = null;
public updates _updates = null;
public httputils2service _httputils2service = null;
/**
 * Runs on the first call only: creates the FxBA and loads the sub table once per class, then gives
 * this instance the shared table.
 */
private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pageholders", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        // In shell mode class_globals is found and invoked through reflection; otherwise it is
        // raised as an event; either way the fields get their defaults before _initialize builds
        // anything.
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", com.elranex.garmedor.pageholders.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

/**
 * Opens the access-control popup for the selected rows, or shows a hint when nothing is selected.
 * The keys are stored in _ackeys first because ResumableSub_acm_Action runs only when an item is
 * picked, after the popup has closed.
 */
public String  _accessmenu(anywheresoftware.b4j.objects.ButtonWrapper _src) throws Exception{
List _keys = null;
anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper _menu = null;
String _systemname = "";
anywheresoftware.b4j.object.JavaObject _jw = null;
_keys = _selectedrowkeys();
if (_keys.getSize()==0) { 
_main._toast("Select one or more cardholders first","");
return "";
 };
_ackeys = _keys;
// The configured system's name is put into the item captions.
_systemname = _accesssync._systemname(_accesssync._config());
_menu = new anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper();
_menu.Initialize(ba,"acm");
// Caption example: one selected key gives "Send to X", three give "Send 3 people to X".
_acitem(_menu,"send",BA.ObjectToString((_keys.getSize()==1?("Send to "+_systemname):("Send "+BA.NumberToString(_keys.getSize())+" people to "+_systemname))),"key",__c.True);
// Enabled only for exactly one person, because the handler passes only the first key on to
// _lostcard.
_acitem(_menu,"lost","Card lost or stolen...","lock",_keys.getSize()==1);
_acitem(_menu,"leaver",BA.ObjectToString((_keys.getSize()==1?"Leaver - end their access...":"Leavers - end "+BA.NumberToString(_keys.getSize())+" people's access...")),"close",__c.True);
try {
// the menu opens below the button that was clicked
_jw = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _menu.getObject());
_jw.RunMethod("show",new Object[]{(Object)(_src.getObject()),_ui._enumvalue("javafx.geometry.Side","BOTTOM"),(Object)(0.0),(Object)(0.0)});
 } 
       catch (Exception e8) {
			ba.setLastException(e8);
__c.LogImpl("071237649","Access control menu: "+__c.LastException(ba).getMessage(),0);
 };
return "";
}
/**
 * Every item shares the event name "acm"; the tag ("send", "lost" or "leaver") is what the handler
 * switches on.
 */
public String  _acitem(anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper _menu,String _tag,String _text,String _glyph,boolean _enabled) throws Exception{
anywheresoftware.b4j.objects.MenuItemWrapper.ConcreteMenuItemWrapper _mi = null;
_mi = new anywheresoftware.b4j.objects.MenuItemWrapper.ConcreteMenuItemWrapper();
_mi.Initialize(ba,_text,"acm");
_mi.setTag((Object)(_tag));
_mi.setEnabled(_enabled);
_ui._j(_mi.getObject()).RunMethod("setGraphic",new Object[]{(Object)(_ui._icon(_glyph,(double)(16)).getObject())});
_menu.getMenuItems().Add((Object)(_mi.getObject()));
return "";
}
/**
 * Starts the resumable handler; it returns at once if the chosen action has to wait.
 */
public void  _acm_action() throws Exception{
new ResumableSub_acm_Action(this).resume(ba, null);
}
public void  _complete(boolean _cancelled) throws Exception{
}
/**
 * Called each time the page is shown. _loading is held true while the combos are rebuilt, so their
 * change events neither refresh nor render; the edit buttons and the banner are then set for
 * main._ds, and one refresh runs at the end.
 */
public String  _activate() throws Exception{
boolean _on = false;
int _kept = 0;
int _want = 0;
Map _d = null;
int _id = 0;
int _start = 0;
int _keptt = 0;
Map _tpl = null;
boolean _local = false;
boolean _canwrite = false;
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
String _tag = "";
_loading = __c.True;
// Access-control button is shown and laid out only while access sync is on; setManaged(false) also
// gives up its space in the row.
_on = _accesssync._ison();
_btnaccess.setVisible(_on);
_ui._j(_btnaccess.getObject()).RunMethod("setManaged",new Object[]{(Object)(_on)});
_kept = (int) (0);
// The department is remembered by id, not by index, because the list is rebuilt; "All departments"
// (index 0) leaves _kept at 0.
if (_cbdept.getSelectedIndex()>0) { 
_kept = (int)(BA.ObjectToNumber(_deptids.Get(_cbdept.getSelectedIndex())));};
_cbdept.getItems().Clear();
_deptids.Clear();
_cbdept.getItems().Add((Object)("All departments"));
_deptids.Add((Object)(0));
_want = (int) (0);
{
final BA.IterableList group31 = _db._departments();
final int groupLen31 = group31.getSize()
;int index31 = 0;
;
for (; index31 < groupLen31;index31++){
_d = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) group31.Get(index31));
_cbdept.getItems().Add(_d.Get((Object)("name")));
_id = (int)(BA.ObjectToNumber(_d.Get((Object)("id"))));
_deptids.Add((Object)(_id));
// Example: a kept id 7 that now lands at list position 3 gives _want = 3; if id 7 is gone, _want
// stays 0 and All departments is chosen.
if (_id==_kept) { 
_want = (int) (_deptids.getSize()-1);};
 }
};
_cbdept.setSelectedIndex(_want);
// On the first visit _seenstarttpl is -1, so the start template is chosen even when a template was
// picked before.
_start = _db._starttemplateid();
_keptt = _start;
// keep the chosen template unless the start template has changed since the last visit
if (_cbtpl.getSelectedIndex()>=0 && _start==_seenstarttpl) { 
_keptt = (int)(BA.ObjectToNumber(_tplids.Get(_cbtpl.getSelectedIndex())));};
_seenstarttpl = _start;
_cbtpl.getItems().Clear();
_tplids.Clear();
_want = (int) (0);
{
final BA.IterableList group47 = _db._templates();
final int groupLen47 = group47.getSize()
;int index47 = 0;
;
for (; index47 < groupLen47;index47++){
_tpl = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) group47.Get(index47));
_cbtpl.getItems().Add(_tpl.Get((Object)("name")));
_id = (int)(BA.ObjectToNumber(_tpl.Get((Object)("id"))));
_tplids.Add((Object)(_id));
if (_id==_keptt) { 
_want = (int) (_tplids.getSize()-1);};
 }
};
// With no templates the selection stays at -1, and _currenttemplate then falls back to a blank
// template.
if (_cbtpl.getItems().getSize()>0) { 
_cbtpl.setSelectedIndex(_want);};
// Cleared before the refresh below, which would otherwise return at once.
_loading = __c.False;
_local = _main._ds._islocal();
_canwrite = _main._ds._canwrite();
_b = new ButtonWrapper();
{
final anywheresoftware.b4a.BA.IterableList group62 = _editbuttons;
final int groupLen62 = group62.getSize()
;int index62 = 0;
;
// The tag decides the rule: the two import buttons follow the source type, all other listed
// buttons (New, Edit, Delete and the strip's Delete selected) follow _canwrite.
for (; index62 < groupLen62;index62++){
_b.setObject((Button)(group62.Get(index62)));
_tag = BA.ObjectToString(_b.getTag());
if ((_tag).equals("import") || (_tag).equals("dbimport")) { 
// imports only work with the built-in database; the database import also needs an admin
_b.setEnabled(_local);
if ((_tag).equals("dbimport")) { 
_b.setEnabled(_b.getEnabled() && _auth._isadmin());};
 }else {
_b.setEnabled(_canwrite);
 };
 }
};
// The banner is shown only for external sources; it gets the warning style only when that source
// is also read-only.
_lblbanner.setVisible(__c.Not(_local));
_ui._j(_lblbanner.getObject()).RunMethod("setManaged",new Object[]{(Object)(__c.Not(_local))});
_ui._setclass((Object)(_lblbanner.getObject()),"banner-warn",(boolean)(__c.Not(_local)&&__c.Not(_canwrite)));
if (__c.Not(_local) && _canwrite) { 
_lblbanner.setText("Records come from "+__c.QUOTE+_main._ds._name()+__c.QUOTE+". New, Edit, Delete and photos are saved straight into that database.");
 }else if(__c.Not(_local)) { 
_lblbanner.setText("Records come from "+__c.QUOTE+_main._ds._name()+__c.QUOTE+" and are read-only here ("+_main._ds._writereason()+"). Photos you take are saved locally and used when printing.");
 };
// Not forced: main._ds may hand back rows it already holds.
_refresh(__c.False);
return "";
}
/**
 * Adds the shared expiry controls to an edit dialog: a months/rule combo preset to _row, a date
 * picker preset to the stored expiry date, and a line showing the issue date. Both edit paths read
 * the results back through _expiryfromform.
 */
public String  _addexpiryfields(dialog _d,String _row,String _expirydate,String _issuedate) throws Exception{
String _issue = "";
_d._addcombo("_expiry","Card expiry",_row,_db._expirychoices(),__c.True,__c.True);
_d._adddate("_expiryDate","Expiry date",_db._datekey(_expirydate),__c.False,__c.True);
_d._addhint("_expiryDate","Months: set when the card is printed");
_issue = _db._datekey(_issuedate);
// An issue date that gives an empty key is shown as "not printed yet"; otherwise it is shown as
// DD/MM/YYYY by _formatdate.
_d._addinfo("Issue date: "+BA.ObjectToString((_issue.equals("")?"not printed yet":(_formatdate(_issue))))+" - the day the card is printed. 12 / 24 / 36 months count from the first print; printing again keeps an expiry date that hasn't passed.",__c.False);
return "";
}
/**
 * Reached through callSub's ADDNEW; unlike the toolbar's add, which calls _edit directly, it
 * checks write access first and shows the reason when it is missing.
 */
public String  _addnew() throws Exception{
if (_main._ds._canwrite()) { 
_edit("");
 }else {
_main._toast("The active data source is read-only: "+_main._ds._writereason(),"error");
 };
return "";
}
/**
 * Stores one record in _records and, if it passes the filters, appends a table row. _scope is the
 * department id of the load (0 = all) and _notefield the site field, whose value goes into the
 * Site column.
 */
public String  _addrow(Map _r,int _scope,String _notefield) throws Exception{
String _key = "";
String _note = "";
Object _avatar = null;
Object _statusview = null;
Object _deptview = null;
anywheresoftware.b4j.object.JavaObject _jo = null;
LabelWrapper _av = null;
_key = BA.ObjectToString(_r.Get((Object)("_key")));
// Stored before any filter, so _records also holds people hidden by the department or check
// filter; exports and _checksel see them.
_records.Put((Object)(_key),(Object)(_r.getObject()));
if (_scope>0) { 
// external sources are filtered here by the selected department's name
if (_main._ds._islocal()==__c.False) { 
if ((_db._nz(_r.Get((Object)("Department")))).equals(BA.ObjectToString(_cbdept.getItems().Get(_cbdept.getSelectedIndex())))==__c.False) { 
return "";
 };
 };
 };
// With a check active, only records that lack the checked field are listed; _checkpasses returns
// true for those.
if ((_check).equals("") == false && _checkpasses(_r)==__c.False) { 
return "";
 };
_note = "";
if ((_notefield).equals("") == false) { 
_note = _db._nz(_r.Get((Object)(_notefield)));};
_statusview = new Object();
_deptview = new Object();
// Rich columns take plain values and draw them; otherwise the avatar, department pill and status
// pill are built as nodes here.
if (_richcells) { 
_avatar = _ui._richavatar(_db._nz(_r.Get((Object)("FullName"))),_initials(_r),_db._nz(_r.Get((Object)("DeptColour"))));
_deptview = _ui._richpill(_db._nz(_r.Get((Object)("Department"))),_db._nz(_r.Get((Object)("DeptColour"))));
_statusview = _db._nz(_r.Get((Object)("Status")));
 }else {
_jo = _ui._newhbox((double)(8));
_av = _ui._lbl(_initials(_r),"pill");
// The initials circle takes the record's DeptColour as background; DeptColour is inserted into the
// style text as it is.
_ui._style(_av.getObject(),("-fx-background-color: "+BA.ObjectToString(_r.Get((Object)("DeptColour")))+"; -fx-background-radius: 14; -fx-min-width: 28; -fx-min-height: 28; -fx-alignment: center; -fx-padding: 0;"));
_ui._add((Object)(_jo.getObject()),_av.getObject());
_ui._add((Object)(_jo.getObject()),_ui._lbl(BA.ObjectToString(_r.Get((Object)("FullName"))),"").getObject());
_avatar = _jo.getObject();
_deptview = (Object)("");
// A record without a department gets an empty cell instead of an empty pill.
if ((_db._nz(_r.Get((Object)("Department")))).equals("") == false) { 
_deptview = _ui._pill(BA.ObjectToString(_r.Get((Object)("Department"))),BA.ObjectToString(_r.Get((Object)("DeptColour")))).getObject();};
_statusview = _ui._statuspill(BA.ObjectToString(_r.Get((Object)("Status")))).getObject();
 };
// Eleven values: ten for the columns set in _initialize and the record key last, which row-key
// lookups and selection restore rely on.
_tv.getItems().Add((Object)(new Object[]{_avatar,_r.Get((Object)("EmployeeID")),_r.Get((Object)("JobTitle")),(Object)(_note),_deptview,_r.Get((Object)("CardNumber")),(Object)(_formatdate(_r.Get((Object)("IssueDate")))),(Object)(_formatdate(_r.Get((Object)("ExpiryDate")))),_statusview,_db._nz(_r.Get((Object)("PrintCount"))),(Object)(_key)}));
return "";
}
/**
 * Makes a toolbar button whose tag is _key and whose click raises "tb"; _tb_click switches on the
 * tag, so several buttons with the same tag (edit, photo, delete) run the same action.
 */
public anywheresoftware.b4j.objects.ButtonWrapper  _addtb(anywheresoftware.b4j.object.JavaObject _box,String _key,String _glyph,String _hint,String _cls) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)(_key));
_ui._btn(_b,_glyph,_hint,_cls);
_ui._noshrink((Object)(_b.getObject()));
_ui._add((Object)(_box.getObject()),_b.getObject());
return _b;
}
/**
 * Turns a field name into a label. Examples: "EmployeeID" becomes "Employee ID" after the first
 * pattern; "HTMLParser" becomes "HTML Parser" after the second; "badge_id" becomes "badge id".
 */
public String  _caption(String _key) throws Exception{
String _s = "";
// split camel case and runs of capitals into words
_s = __c.Regex.Replace("([a-z])([A-Z])",_key,"$1 $2");
_s = __c.Regex.Replace("([A-Z]+)([A-Z][a-z])",_s,"$1 $2");
return _s.replace("_"," ");
}
/**
 * Menu item for one check, raising "chkm" with the check key as tag; the active check gets a tick
 * icon.
 */
public String  _checkitem(anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper _menu,String _tag,String _text,boolean _enabled) throws Exception{
anywheresoftware.b4j.objects.MenuItemWrapper.ConcreteMenuItemWrapper _mi = null;
_mi = new anywheresoftware.b4j.objects.MenuItemWrapper.ConcreteMenuItemWrapper();
_mi.Initialize(ba,_text,"chkm");
_mi.setTag((Object)(_tag));
_mi.setEnabled(_enabled);
if ((_tag).equals(_check)) { 
_ui._j(_mi.getObject()).RunMethod("setGraphic",new Object[]{(Object)(_ui._icon("check",(double)(14)).getObject())});
 };
_menu.getMenuItems().Add((Object)(_mi.getObject()));
return "";
}
/**
 * Menu wording for a check key, e.g. "job" gives "No job title" and "empty" names the current ID
 * caption.
 */
public String  _checklabel(String _k) throws Exception{
switch (BA.switchObjectToInt(_k,"empty","any","")) {
case 0: {
return "Empty records (no name, "+_idcaption()+" or photo)";
 }
case 1: {
return "Missing any of these";
 }
case 2: {
return "Everyone";
 }
default: {
return "No "+_checknoun(_k);
 }
}
}
/**
 * Check keys in menu order: the first four always, job, department and card number for the
 * built-in database or when the source has that field, site only when a site field is known,
 * expiry always.
 */
public List  _checklist() throws Exception{
List _l = null;
boolean _printoff = false;
List _cols = null;
_l = new List();
_l.Initialize();
_l.AddAll(__c.ArrayToList(new String[]{"empty","name","id","photo"}));
// external sources only offer checks for the fields they have
_printoff = _main._ds._islocal()==__c.False;
_cols = _main._ds._fieldnames();
if (_printoff==__c.False || _cols.IndexOf((Object)("JobTitle"))>=0) { 
_l.Add((Object)("job"));};
if (_printoff==__c.False || _cols.IndexOf((Object)("Department"))>=0) { 
_l.Add((Object)("dept"));};
if ((_cksitefield).equals("") == false) { 
_l.Add((Object)("site"));};
if (_printoff==__c.False || _cols.IndexOf((Object)("CardNumber"))>=0) { 
_l.Add((Object)("card"));};
_l.Add((Object)("expiry"));
return _l;
}
/**
 * Opens the missing-data menu with a count per check. _preparechecks must run first, because
 * _checklist and _lacks read the ID and site fields it sets, and _countchecks must run before the
 * loop because it refills _ckshown.
 */
public String  _checkmenu(anywheresoftware.b4j.objects.ButtonWrapper _src) throws Exception{
anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper _menu = null;
Map _cnt = null;
String _k = "";
int _n = 0;
anywheresoftware.b4j.object.JavaObject _sep = null;
anywheresoftware.b4j.object.JavaObject _jw = null;
_preparechecks();
_cnt = _countchecks();
_menu = new anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper();
_menu.Initialize(ba,"chkm");
// The "Everyone" item has tag "", so picking it clears the check.
_checkitem(_menu,"","Everyone ("+BA.ObjectToString(_cnt.Get((Object)("all")))+")",__c.True);
try {
_sep = new anywheresoftware.b4j.object.JavaObject();
// The separator is added through the underlying JavaFX menu; if that fails the menu still opens
// without it.
_sep.InitializeNewInstance("javafx.scene.control.SeparatorMenuItem",(Object[]) __c.Null);
_jw = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _menu.getObject());
_jw.RunMethodJO("getItems",(Object[]) __c.Null).RunMethod("add",new Object[]{(Object)(_sep.getObject())});
 } 
       catch (Exception e6) {
			ba.setLastException(e6);
__c.LogImpl("073859084","Missing data menu: "+__c.LastException(ba).getMessage(),0);
 };
final BA.IterableList group16 = _ckshown;
final int groupLen16 = group16.getSize()
;int index16 = 0;
;
for (; index16 < groupLen16;index16++){
_k = BA.ObjectToString(group16.Get(index16));
// Checks that no record fails are missing from the counts map, so they default to 0.
_n = (int) (BA.ObjectToNumber(_cnt.GetDefault((Object)(_k),(Object)(0))));
// an item stays enabled while it is the active check, even with nothing left to show
_checkitem(_menu,_k,_checklabel(_k)+" ("+BA.NumberToString(_n)+")",_n>0 || (_check).equals(_k));
 }
;
_n = (int) (BA.ObjectToNumber(_cnt.Get((Object)("any"))));
// The "any" item counts each person once, however many shown checks they fail.
_checkitem(_menu,"any",_checklabel("any")+" ("+BA.NumberToString(_n)+")",_n>0 || (_check).equals("any"));
try {
// If the popup cannot be shown, the failure is logged and the click does nothing else.
_jw = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _menu.getObject());
_jw.RunMethod("show",new Object[]{(Object)(_src.getObject()),_ui._enumvalue("javafx.geometry.Side","BOTTOM"),(Object)(0.0),(Object)(0.0)});
 } 
       catch (Exception e14) {
			ba.setLastException(e14);
__c.LogImpl("073859096","Missing data menu: "+__c.LastException(ba).getMessage(),0);
 };
return "";
}

    // Human-readable name of a data check.
    public String _checknoun(String key) throws Exception {
        // Keys not listed here ("name", "photo", "site" and so on) are used as their own noun.
        switch (BA.switchObjectToInt(key, "id", "job", "dept", "card", "expiry")) {
            case 0:
                return _idcaption();
            case 1:
                return "job title";
            case 2:
                return "department";
            case 3:
                return "card number";
            case 4:
                return "expiry date";
            default:
                return key;
        }
    }

    // True if the record fails the active check ("any" means any of the shown checks except "empty").
    public boolean _checkpasses(Map record) throws Exception {
        // Example: with shown checks empty, name, id, card, a record with a name but no card fails
        // on "card"; "empty" is skipped because a record can only be empty if it also lacks a
        // name.
        if (_check.equals("any")) {
            int size = _ckshown.getSize();
            for (int i = 0; i < size; i++) {
                String key = BA.ObjectToString(_ckshown.Get(i));
                if (!key.equals("empty") && _lacks(record, key)) {
                    return true;
                }
            }
            return false;
        }
        // Any other active check is tested on its own; _addrow calls this only when _check is not
        // "".
        return _lacks(record, _check);
    }

    public boolean _checksel() throws Exception {
        // The key must still be in _records, so a selection that the last load no longer returned
        // is refused with the same hint as no selection.
        if (!_selkey.equals("")) {
            if (_records.ContainsKey(_selkey)) {
                return true;
            }
        }
        main._toast("Select a cardholder first", "");
        return false;
    }

    // Joins the shown checks into a phrase like "an ID, job title or department".
    public String _checkwords() throws Exception {
        // Example: shown checks empty, name, id, photo give the nouns name, Employee ID, photo and
        // the phrase "a name, Employee ID or photo"; only the first noun gets an article.
        StringBuilderWrapper sb = new StringBuilderWrapper();
        sb.Initialize();
        List nouns = new List();
        nouns.Initialize();
        int size = _ckshown.getSize();
        for (int i = 0; i < size; i++) {
            String key = BA.ObjectToString(_ckshown.Get(i));
            if (!key.equals("empty")) {
                nouns.Add(_checknoun(key));
            }
        }
        // With one noun the loop adds it alone; with none, last is -1 and the result is "".
        int last = nouns.getSize() - 1;
        for (int i = 0; i <= last; i++) {
            if (i > 0) {
                sb.Append(BA.ObjectToString(i == nouns.getSize() - 1 ? " or " : ", "));
            }
            sb.Append(BA.ObjectToString(i == 0 ? _witharticle(BA.ObjectToString(nouns.Get(i))) : nouns.Get(i)));
        }
        return sb.ToString();
    }

    /**
     * The sender is the clicked item of the missing-data menu; its tag becomes the active check,
     * and "" (Everyone) clears it.
     */
    public String _chkm_action() throws Exception {
        MenuItemWrapper.ConcreteMenuItemWrapper item = new MenuItemWrapper.ConcreteMenuItemWrapper();
        _check = BA.ObjectToString(((MenuItemWrapper.ConcreteMenuItemWrapper) AbsObjectWrapper.ConvertToWrapper(item,
                (MenuItem) Common.Sender(ba))).getTag());
        _refresh(false);
        return "";
    }

    /**
     * Resets every field to its default; runs from innerInitialize before _initialize adds the
     * controls.
     */
    public String _class_globals() throws Exception {
        _quick = new quickmenu();
        _fx = new JFX();
        _rootnode = new JavaObject();
        _tv = new TableViewWrapper();
        _tfsearch = new TextInputControlWrapper.TextFieldWrapper();
        _cbdept = new ComboBoxWrapper();
        _cbstatus = new ComboBoxWrapper();
        _cbtpl = new ComboBoxWrapper();
        _deptids = new List();
        _tplids = new List();
        _records = new Map();
        _lblbanner = new LabelWrapper();
        _editbuttons = new List();
        _ivpreview = new ImageViewWrapper();
        _lblname = new LabelWrapper();
        _lblmeta = new LabelWrapper();
        _btnfront = new ButtonWrapper();
        _btnback = new ButtonWrapper();
        _side = "front";
        _selkey = "";
        _loading = false;
        _seenstarttpl = -1;
        _richcells = false;
        _loadseq = 0;
        _scrolltosel = false;
        _editkey = "";
        _editname = "";
        _editidfield = "";
        _editsavedid = "";
        _editds = new datasource();
        _btnaccess = new ButtonWrapper();
        _ackeys = new List();
        _dlstrip = new JavaObject();
        _lbldl = new LabelWrapper();
        _lbldldetail = new LabelWrapper();
        _bardl = new ProgressIndicatorWrapper.ProgressBarWrapper();
        _waiting = false;
        _waitargs = new Map();
        _check = "";
        _checkstrip = new JavaObject();
        _lblcheck = new LabelWrapper();
        _lblcheckdetail = new LabelWrapper();
        _loadedrows = new List();
        _loadeddept = 0;
        _ckidfield = "";
        _cksitefield = "";
        _ckshown = new List();
        return "";
    }

    // Counts failing records per check, plus "any" (records failing a shown check) and "all" (records in the department).
    public Map _countchecks() throws Exception {
        // Walks _loadedrows twice. The first pass counts, for each record in the selected
        // department, every check it fails and the total; the second pass, after _ckshown is
        // rebuilt, counts records that fail at least one shown check other than "empty".
        Map counts = new Map();
        counts.Initialize();
        List checks = _checklist();
        int total = 0;
        // Before the first load finishes, _loadedrows is not initialized and every count stays 0.
        if (_loadedrows.IsInitialized()) {
            int size = _loadedrows.getSize();
            for (int i = 0; i < size; i++) {
                Map record = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _loadedrows.Get(i));
                if (_deptok(record)) {
                    total++;
                    int checkCount = checks.getSize();
                    for (int j = 0; j < checkCount; j++) {
                        String key = BA.ObjectToString(checks.Get(j));
                        if (_lacks(record, key)) {
                            // Counts are stored as doubles and read back through ObjectToNumber.
                            counts.Put(key, BA.ObjectToNumber(counts.GetDefault(key, 0)) + 1.0);
                        }
                    }
                }
            }
        }
        // Card and expiry checks are hidden when every record fails them, unless currently selected.
        _ckshown.Clear();
        int checkCount = checks.getSize();
        for (int i = 0; i < checkCount; i++) {
            String key = BA.ObjectToString(checks.Get(i));
            int failing = (int) BA.ObjectToNumber(counts.GetDefault(key, 0));
            // Read as (neither card nor expiry) or failing != total or active. Example: total 40
            // and all 40 lack a card: card is hidden unless it is the active check. With total 0
            // every count is 0, so card and expiry are hidden too.
            if (!key.equals("card") && !key.equals("expiry") || failing != total || _check.equals(key)) {
                _ckshown.Add(key);
            }
        }
        int anyFailing = 0;
        if (_loadedrows.IsInitialized()) {
            int size = _loadedrows.getSize();
            for (int i = 0; i < size; i++) {
                Map record = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _loadedrows.Get(i));
                if (_deptok(record)) {
                    int shownCount = _ckshown.getSize();
                    for (int j = 0; j < shownCount; j++) {
                        String key = BA.ObjectToString(_ckshown.Get(j));
                        if (!key.equals("empty") && _lacks(record, key)) {
                            anyFailing++;
                            // One failing check is enough; break so the person is counted once.
                            break;
                        }
                    }
                }
            }
        }
        // "any" and "all" are plain ints, while the per-check counts are doubles.
        counts.Put("any", anyFailing);
        counts.Put("all", total);
        return counts;
    }

    public Map _currenttemplate() throws Exception {
        // No template chosen (none exist): a new blank template stands in, so preview and encoding
        // still have dimensions.
        if (_cbtpl.getSelectedIndex() < 0) {
            return db._newtemplate("Blank", false);
        }
        return db._templatejson((int) BA.ObjectToNumber(_tplids.Get(_cbtpl.getSelectedIndex())));
    }

    /**
     * Reached through callSub's DATAREFRESHED; refreshes without forcing a reload.
     */
    public String _datarefreshed() throws Exception {
        _refresh(false);
        return "";
    }

    /**
     * Deletes the selected people. External sources take the asynchronous path; the built-in
     * database confirms, deletes and refreshes in one go.
     */
    public String _delete() throws Exception {
        if (!main._ds._islocal()) {
            _deleteexternal();
            return "";
        }
        // Works on all selected rows, not only _selkey.
        List rows = ui._tableselectedrows(_tv);
        if (rows.getSize() == 0) {
            main._toast("Select one or more cardholders first", "");
            return "";
        }
        List keys = new List();
        keys.Initialize();
        int size = rows.getSize();
        for (int i = 0; i < size; i++) {
            Object[] row = (Object[]) rows.Get(i);
            keys.Add(BA.ObjectToString(ui._rowkey(row)));
        }
        dialog confirmDialog = new dialog();
        confirmDialog._initialize(ba, "Delete cardholder" + BA.ObjectToString(keys.getSize() == 1 ? "" : "s"), "", 500.0);
        String question = "Permanently delete " + BA.NumberToString(keys.getSize()) + " cardholder"
                + BA.ObjectToString(keys.getSize() == 1 ? "" : "s") + " and their photo"
                + BA.ObjectToString(keys.getSize() == 1 ? "" : "s") + "?" + _deletenames(keys);
        if (confirmDialog._confirm(question, "Delete", true)) {
            // Records are collected before deletion so access sync can be told who was removed.
            List deleted = _recordsof(keys);
            // An empty result means success; any text is shown and nothing else changes.
            String error = db._deleteholders(keys);
            if (!error.equals("")) {
                main._toast("Nothing deleted - " + error, "error");
                return "";
            }
            // Cleared because the person is gone; Refresh will then select the first row.
            _selkey = "";
            main._toast("Deleted " + BA.NumberToString(keys.getSize()), "success");
            // Told only after the delete succeeded, using the copies taken before it.
            accesssync._peopledeleted(main._ds, deleted);
            _refresh(false);
        }
        return "";
    }

    public void _deleteexternal() throws Exception {
        new ResumableSub_DeleteExternal(this).resume(ba, null);
    }

    // Lists up to five names of the records to delete, then summarises the rest and the empty ones.
    public String _deletenames(List keys) throws Exception {
        // Builds the list of names added under the delete question. Example: nine keys, seven with
        // a name or ID and two without, give five name lines, "... and 2 more" and "2 empty
        // records (no name or ID)".
        StringBuilderWrapper sb = new StringBuilderWrapper();
        sb.Initialize();
        int named = 0;
        int empty = 0;
        int size = keys.getSize();
        for (int i = 0; i < size; i++) {
            String key = BA.ObjectToString(keys.Get(i));
            String label = _personlabel((Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                    (java.util.Map) _records.Get(key)));
            if (label.equals("")) {
                empty++;
            } else {
                // Only the first five labels are written, but every label is counted so the "more"
                // line has the right number.
                if (named < 5) {
                    sb.Append("\n").Append("  -  ").Append(label);
                }
                named++;
            }
        }
        if (named > 5) {
            sb.Append("\n").Append("  ... and ").Append(BA.NumberToString(named - 5)).Append(" more");
        }
        if (empty > 0) {
            sb.Append("\n").Append("  -  ").Append(BA.NumberToString(empty))
                    .Append(BA.ObjectToString(empty == 1 ? " empty record" : " empty records")).Append(" (no name or ID)");
        }
        return sb.ToString();
    }

    // Merges known departments, the source's choice values and the current value, de-duplicated case-insensitively.
    public List _deptchoices(datasource ds, String field, String current) throws Exception {
        // Builds one sorted list of department names keyed by lower case, so "Sales" and "sales"
        // appear once. The department list's spelling wins over the source's values, and the
        // current value is added only if neither has it.
        Map byLower = new Map();
        byLower.Initialize();
        List departments = db._departments();
        int size = departments.getSize();
        for (int i = 0; i < size; i++) {
            Map dept = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) departments.Get(i));
            String name = db._nz(dept.Get("name")).trim();
            if (!name.equals("")) {
                // Blank names are skipped; names are trimmed before being stored and compared.
                byLower.Put(name.toLowerCase(Common.stringLocale), name);
            }
        }
        List values = ds._choicevalues(field);
        if (values.IsInitialized()) {
            int count = values.getSize();
            for (int i = 0; i < count; i++) {
                String value = BA.ObjectToString(values.Get(i));
                // Source values are not trimmed, and a source value only adds a name that is not
                // there yet.
                if (!byLower.ContainsKey(value.toLowerCase(Common.stringLocale))) {
                    byLower.Put(value.toLowerCase(Common.stringLocale), value);
                }
            }
        }
        if (!current.trim().equals("")) {
            if (!byLower.ContainsKey(current.trim().toLowerCase(Common.stringLocale))) {
                byLower.Put(current.trim().toLowerCase(Common.stringLocale), current.trim());
            }
        }
        List choices = new List();
        choices.Initialize();
        BA.IterableList names = byLower.Values();
        int count = names.getSize();
        for (int i = 0; i < count; i++) {
            choices.Add(BA.ObjectToString(names.Get(i)));
        }
        // Example: departments "Sales", source value "sales" and current "HR" give HR, Sales.
        choices.SortCaseInsensitive(true);
        return choices;
    }

    // External sources load all rows, so the department filter is applied here.
    public boolean _deptok(Map record) throws Exception {
        // Only when a department is chosen and main._ds is not the built-in database; it compares
        // by the combo's current text, the same test _addrow applies, so counts match what the
        // table can show.
        if (_loadeddept != 0) {
            if (!main._ds._islocal()) {
                return db._nz(record.Get("Department"))
                        .equals(BA.ObjectToString(_cbdept.getItems().Get(_cbdept.getSelectedIndex())));
            }
        }
        return true;
    }

    /**
     * Updates the download strip from a progress map (ds, done, head, fraction, detail); reports
     * for any other source than main._ds are ignored.
     */
    public String _downloadprogress(Map progress) throws Exception {
        if (!progress.Get("ds").equals(main._ds)) {
            return "";
        }
        // When done, the strip is hidden and its labels keep their last text.
        boolean showStrip = !db._istrue(progress.Get("done"));
        if (showStrip) {
            _lbldl.setText(BA.ObjectToString(progress.Get("head")));
            _bardl.setProgress(BA.ObjectToNumber(progress.Get("fraction")));
            _lbldldetail.setText(BA.ObjectToString(progress.Get("detail")));
            // While the table is still empty the headline also becomes the table placeholder, so
            // the user sees progress where the rows will appear.
            if (_tv.getItems().getSize() == 0) {
                ui._tableplaceholder(_tv, BA.ObjectToString(progress.Get("head")));
            }
        }
        _dlstrip.RunMethod("setVisible", new Object[]{showStrip});
        _dlstrip.RunMethod("setManaged", new Object[]{showStrip});
        return "";
    }

    /**
     * Opens the edit dialog; an empty key means a new person. External sources run asynchronously
     * and set the selection themselves; the built-in path returns the saved key or "" on cancel.
     */
    public String _edit(String key) throws Exception {
        if (!main._ds._islocal()) {
            _editexternal(key);
            return "";
        }
        String savedKey = _editlocal(key);
        if (!savedKey.equals("")) {
            _selkey = savedKey;
        }
        // Refreshes even after a cancel, so other users' changes that are now in the database show
        // up.
        _refresh(false);
        return "";
    }

    public void _editexternal(String key) throws Exception {
        new ResumableSub_EditExternal(this, key).resume(ba, null);
    }

    /**
     * Shows the built-in database's edit form and saves it; returns the saved key, or "" when
     * cancelled. The loop re-shows the dialog with an error until the input is valid or the user
     * cancels.
     */
    public String _editlocal(String key) throws Exception {
        // Sets the source that _nextfreeid reads IDs from while the dialog is open.
        _editds = main._ds;
        String savedKey = "";
        boolean isNew = key.equals("");
        Map holder = new Map();
        holder.Initialize();
        byte[] photo = new byte[0];
        String version = "";
        // set once the user has been warned that someone else changed the record
        boolean conflictWarned = false;
        if (!isNew) {
            // The key is the holder id as text; the version read here is compared with the stored
            // one when saving.
            holder = db._holder((int) Double.parseDouble(key));
            photo = db._holderphoto((int) Double.parseDouble(key));
            version = db._nz(db._holderversion((int) Double.parseDouble(key)).Get("v"));
        } else {
            // A new person starts Active with Standard access and an empty Employee ID.
            holder.Put("status", "Active");
            holder.Put("access_level", "Standard");
            holder.Put("employee_id", "");
        }
        List departments = new List();
        departments.Initialize();
        // Combo items are "value|label"; "|(none)" gives an empty department id.
        departments.Add("|(none)");
        BA.IterableList departmentRows = db._departments();
        int size = departmentRows.getSize();
        for (int i = 0; i < size; i++) {
            Map department = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) departmentRows.Get(i));
            departments.Add(BA.ObjectToString(department.Get("id")) + "|" + BA.ObjectToString(department.Get("name")));
        }
        dialog dialogVar = new dialog();
        String title = isNew ? "New cardholder" : "Edit cardholder";
        String subtitle;
        if (isNew) {
            subtitle = "Add a person who needs an ID card.";
        } else {
            subtitle = db._displayname(holder);
        }
        dialogVar._initialize(ba, title, subtitle, 800.0);
        dialogVar._setlayout(true, true);
        dialogVar._addphoto("photo", "Photo", photo);
        dialogVar._addsection("Person");
        dialogVar._addtext("first_name", "First name", holder.Get("first_name"), false, true);
        dialogVar._addtext("last_name", "Last name", holder.Get("last_name"), false, true);
        dialogVar._addtext("full_name", "Full name (optional)", holder.Get("full_name"), false, false);
        dialogVar._addhint("full_name", "Leave blank to use first + last name");
        dialogVar._addsection("Work");
        dialogVar._addtext("employee_id", "Employee ID", holder.Get("employee_id"), false, true);
        dialogVar._addhint("employee_id", "Blank = next free ID");
        // The "+" button calls UseNextId through callSub, with the dialog and the field name.
        dialogVar._setfieldbutton("employee_id", "add", "Use the next free Employee ID", this, "UseNextId");
        // A pick list only when _localjobtitles returned titles (at most 150); otherwise free
        // text.
        List jobTitles = _localjobtitles();
        if (jobTitles.getSize() > 0) {
            String jobTitle = db._nz(holder.Get("job_title"));
            dialogVar._addchoice("job_title", "Job title", jobTitle, jobTitles, true, false, true);
        } else {
            dialogVar._addtext("job_title", "Job title", holder.Get("job_title"), false, true);
        }
        String departmentId = db._nz(holder.Get("department_id"));
        dialogVar._addcombo("department_id", "Department", departmentId, departments, false, true);
        dialogVar._addtext("email", "Email", holder.Get("email"), false, true);
        dialogVar._addtext("phone", "Phone", holder.Get("phone"), false, true);
        dialogVar._addsection("Card");
        List statuses = ui._arrtolist(Regex.Split(",", db._statuses));
        dialogVar._addcombo("status", "Status", holder.Get("status"), statuses, true, true);
        // Expiry rule stored for this person; empty for a new key.
        String expiryRule = db._expiryruletext(main._ds._sourceid(), key);
        String validUntil = db._nz(holder.Get("valid_until"));
        _addexpiryfields(dialogVar, expiryRule, validUntil, db._nz(holder.Get("valid_from")));
        List accessLevels = Common.ArrayToList(new Object[]{"Standard", "Restricted", "All areas", "Contractor", "Visitor"});
        dialogVar._addcombo("access_level", "Access level", holder.Get("access_level"), accessLevels, true, true);
        dialogVar._addtext("card_number", "Card / mag number", holder.Get("card_number"), false, true);
        // The NFC action needs a saved person, so only existing holders get it, together with the
        // context _writeidcard reads.
        if (!isNew) {
            _editkey = key;
            _editname = db._displayname(holder);
            _editidfield = "employee_id";
            _editsavedid = db._nz(holder.Get("employee_id"));
            dialogVar._addaction("nfc", "NFC card", "Write to NFC card", "nfc",
                    "Writes the Employee ID to the card on the reader and links the card to this person", this,
                    "WriteIdCard");
        }
        dialogVar._addsection("More");
        dialogVar._addtext("custom1", db._getsetting("Custom1Label", "Custom 1"), holder.Get("custom1"), false, true);
        dialogVar._addtext("custom2", db._getsetting("Custom2Label", "Custom 2"), holder.Get("custom2"), false, true);
        dialogVar._addtext("custom3", db._getsetting("Custom3Label", "Custom 3"), holder.Get("custom3"), false, true);
        dialogVar._addmultiline("notes", "Notes", holder.Get("notes"), false);
        String[] spanFields = {"employee_id", "job_title", "department_id", "status", "_expiry", "_expiryDate",
                "access_level", "card_number", "custom1", "custom2", "custom3"};
        // These fields take three grid columns each in the two-column layout.
        for (String field : spanFields) {
            dialogVar._setspan(field, 3);
        }
        Map result = dialogVar._show();
        // the dialog returns an uninitialized map when cancelled
        while (result.IsInitialized()) {
            // A name is needed only when all three name fields are blank.
            if (db._nz(result.Get("first_name")).trim().equals("")) {
                if (db._nz(result.Get("last_name")).trim().equals("")) {
                    if (db._nz(result.Get("full_name")).trim().equals("")) {
                        result = dialogVar._showwitherror("A name is required - enter a first name, last name or full name.");
                        continue;
                    }
                }
            }
            if (db._nz(result.Get("employee_id")).trim().equals("")) {
                // A blank ID is allowed only if the user accepts the offered next free ID, which
                // _offernextid writes into result.
                boolean offered = _offernextid(dialogVar, result, "employee_id", "Employee ID");
                if (!offered) {
                    result = dialogVar._showwitherror("Employee ID is required - type one, or click + for the next free one.");
                    continue;
                }
            }
            // Example: editing holder 12 whose ID is found on holder 12 is fine; found on holder
            // 15 it is refused; for a new person (holderId 0) any match is refused.
            int existingId = db._findholderbyemployeeid(BA.ObjectToString(result.Get("employee_id")));
            int holderId = 0;
            if (!isNew) {
                holderId = (int) Double.parseDouble(key);
            }
            if (existingId > 0 && existingId != holderId) {
                result = dialogVar._showwitherror("Employee ID " + BA.ObjectToString(result.Get("employee_id"))
                        + " is already used by another cardholder.");
                continue;
            }
            if (holderId > 0) {
                // The version is checked only until the user has been warned once; the next save
                // goes through and overwrites the other user's change.
                if (!conflictWarned) {
                    // detect edits made by another user while the form was open
                    Map current = db._holderversion(holderId);
                    // An empty version map means the row no longer exists.
                    if (current.getSize() == 0) {
                        result = dialogVar._showwitherror("This cardholder was deleted by another user. Cancel to close this form.");
                        continue;
                    }
                    if (!db._nz(current.Get("v")).equals(version)) {
                        conflictWarned = true;
                        String updatedBy = db._nz(current.Get("updated_by"));
                        result = dialogVar._showwitherror("Changed by " + updatedBy + " at " + db._nz(current.Get("updated_at"))
                                + " while this form was open. Save again to replace their changes with yours, or Cancel and reopen to see them.");
                        continue;
                    }
                }
            }
            String[] expiry = _expiryfromform(result, expiryRule, db._nz(holder.Get("valid_until")));
            // Index 2 holds the error text; see _expiryfromform.
            if (!expiry[2].equals("")) {
                result = dialogVar._showwitherror(expiry[2]);
                continue;
            }
            // The issue date is not on the form, so the stored value is passed through unchanged.
            result.Put("valid_from", db._nz(holder.Get("valid_from")));
            result.Put("valid_until", expiry[1]);
            // holderId 0 adds a new row; the returned id keys the expiry rule and the selection.
            int savedId = db._saveholder(holderId, result);
            db._setexpiryrule(main._ds._sourceid(), BA.NumberToString(savedId), expiry[0]);
            if (!isNew) {
                // Given the status from before the edit, so access sync can compare it with the
                // saved one; new people are not reported here.
                accesssync._personsaved(main._ds, BA.NumberToString(savedId), db._nz(holder.Get("status")));
            }
            savedKey = BA.NumberToString(savedId);
            main._toast(isNew ? "Cardholder added" : "Cardholder saved", "success");
            break;
        }
        return savedKey;
    }

    /**
     * Opens the image editor on the selected person's photo and saves the result. _withphoto adds
     * the "Photo" bytes that the loaded records do not carry.
     */
    public String _editphoto() throws Exception {
        Map record = main._ds._withphoto((Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                (java.util.Map) _records.Get(_selkey)));
        if (!record.ContainsKey("Photo")) {
            main._toast("This cardholder has no photo yet - use Photo first", "");
            return "";
        }
        byte[] photo = (byte[]) record.Get("Photo");
        imageeditor editor = new imageeditor();
        editor._initialize(ba);
        // The editor gets the photo and the aspect and size values also used when cropping
        // imported photos (0.75 and 900).
        byte[] edited = editor._show(main._mainform, photo, 0.75, 900,
                "Edit photo - " + BA.ObjectToString(record.Get("FullName")));
        // an empty result means the editor was cancelled
        if (edited.length > 0) {
            main._ds._setphoto((Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _records.Get(_selkey)),
                    edited);
            main._toast("Photo updated", "success");
            _refresh(false);
        }
        return "";
    }

    /**
     * Starts the edit routine and returns its handle, so callers can wait for "complete"; the
     * routine runs until its first wait before this returns.
     */
    public Common.ResumableSubWrapper _editrecord(datasource datasource, String str, Map map) throws Exception {
        ResumableSub_EditRecord resumableSub_EditRecord = new ResumableSub_EditRecord(this, datasource, str, map);
        resumableSub_EditRecord.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), resumableSub_EditRecord);
    }

    public String _encodecard() throws Exception {
        // The record of the selected person; callers check _checksel first.
        Map record = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _records.Get(_selkey));
        cardencoder encoder = new cardencoder();
        encoder._initialize(ba);
        Map template = _currenttemplate();
        String fullName = db._nz(record.Get("FullName"));
        // An initialized result means a card was written or linked; only then is the preview
        // redrawn and success shown.
        if (encoder._encode(record, template, _selkey, fullName, main._ds._sourceid()).IsInitialized()) {
            _updatepreview();
            main._toast("Card linked to " + db._nz(record.Get("FullName")), "success");
        }
        return "";
    }

    // Returns {expiry option, valid-until date, error message}.
    public String[] _expiryfromform(Map map, String rule, String previousUntil) throws Exception {
        // An empty option counts as "default".
        String option = db._nz(map.Get("_expiry"));
        if (option.equals("")) {
            option = "default";
        }
        String enteredDate = db._nz(map.Get("_expiryDate")).trim();
        String enteredKey = db._datekey(enteredDate);
        String previousKey = db._datekey(previousUntil);
        // Typed but not a date: the error triple keeps the stored expiry date.
        if (!enteredDate.equals("") && enteredKey.equals("")) {
            return new String[]{option, previousKey, "The expiry date isn't a date - use YYYY-MM-DD, or pick it."};
        }
        // a changed date means a fixed expiry date unless "never" was chosen
        if (!enteredKey.equals("") && !enteredKey.equals(previousKey) && !option.equals("0")) {
            option = "-1";
        }
        String validUntil = "";
        // "-1" means a fixed date, which needs a date.
        if (option.equals("-1")) {
            if (enteredKey.equals("")) {
                return new String[]{option, previousKey, "Choose the expiry date, or another Card expiry option."};
            }
            validUntil = enteredKey;
        } else if (option.equals("0")) {
            validUntil = "";
        } else if (option.equals(rule) && !enteredKey.equals("")) {
            validUntil = previousKey;
        }
        return new String[]{option, validUntil, ""};
    }

    /**
     * Asks for a target file named after today's date; a cancelled chooser returns "" and nothing
     * is written.
     */
    public String _exportcsv() throws Exception {
        FileChooserWrapper chooser = new FileChooserWrapper();
        chooser.Initialize();
        chooser.setInitialFileName("cardholders-" + db._today() + ".csv");
        chooser.SetExtensionFilter("CSV", Common.ArrayToList(new String[]{"*.csv"}));
        String path = chooser.ShowSave(main._mainform);
        if (path.equals("")) {
            return "";
        }
        main._toast("Exported " + BA.NumberToString(_exportcsvto(path)) + " cardholders", "success");
        return "";
    }

    /**
     * Writes every record in _records (the whole last load, including rows hidden by the
     * department or check filter) with fixed columns, adds an audit entry, and returns the row
     * count.
     */
    public int _exportcsvto(String path) throws Exception {
        List columns = Common.ArrayToList(new Object[]{"EmployeeID", "FirstName", "LastName", "JobTitle", "Department",
                "Email", "Phone", "CardNumber", "AccessLevel", "ValidFrom", "ValidUntil", "Status", "Custom1",
                "Custom2", "Custom3", "FullName"});
        List rows = new List();
        rows.Initialize();
        BA.IterableList values = _records.Values();
        int size = values.getSize();
        for (int i = 0; i < size; i++) {
            Map record = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) values.Get(i));
            String[] row = new String[columns.getSize()];
            Arrays.fill(row, "");
            int last = columns.getSize() - 1;
            for (int c = 0; c <= last; c++) {
                // A record without a column's key still gets a cell through _csvcell, so every row
                // has the same width as the headers.
                row[c] = db._csvcell(record.Get(columns.Get(c)));
            }
            rows.Add(row);
        }
        String[] headers = new String[columns.getSize()];
        Arrays.fill(headers, "");
        int lastHeader = columns.getSize() - 1;
        for (int c = 0; c <= lastHeader; c++) {
            headers[c] = BA.ObjectToString(columns.Get(c));
        }
        // SaveCSV2 takes folder and file name separately, so the chosen path is split.
        StringUtils.SaveCSV2(File.GetFileParent(path), File.GetName(path), BA.ObjectToChar(","), rows, Common.ArrayToList(headers));
        audit._rec("Cardholders", "Exported CSV", path, BA.NumberToString(rows.getSize()) + " people from " + main._ds._name());
        return rows.getSize();
    }

    /**
     * Search box changes reload at once; the load-sequence check drops results of earlier
     * keystrokes that come back late.
     */
    public String _flt_textchanged(String str, String str2) throws Exception {
        _refresh(false);
        return "";
    }

    /**
     * Department and status combos share this handler; during _activate Refresh returns at once
     * because _loading is set.
     */
    public String _fltcb_selectedindexchanged(int i, Object obj) throws Exception {
        _refresh(false);
        return "";
    }

    /**
     * Selects a person and makes sure they become visible: the check, search and department
     * filters are cleared and the refresh scrolls to them.
     */
    public String _focuskey(String key) throws Exception {
        _selkey = key;
        _scrolltosel = true;
        _check = "";
        // clear filters that could hide the focused record
        if (!_tfsearch.getText().equals("")) {
            _tfsearch.setText("");
        }
        if (_cbdept.getSelectedIndex() > 0) {
            _cbdept.setSelectedIndex(0);
        }
        // Index 0 (current) and 1 (all statuses) are kept; a specific status is reset to current.
        // If the person is still missing, Refresh switches to all statuses itself.
        if (_cbstatus.getSelectedIndex() > 1) {
            _cbstatus.setSelectedIndex(0);
        }
        _refresh(false);
        return "";
    }

    // Converts YYYY-MM-DD to DD/MM/YYYY; other values are returned unchanged.
    public String _formatdate(Object value) throws Exception {
        String text = db._nz(value);
        // The pattern allows anything after the date, so a trailing time is dropped: characters
        // 8-9 are the day, 5-6 the month and 0-3 the year.
        if (Regex.IsMatch("\\d{4}-\\d{2}-\\d{2}.*", text)) {
            return text.substring(8, 10) + "/" + text.substring(5, 7) + "/" + text.substring(0, 4);
        }
        return text;
    }

    public boolean _hasdeptfield(List list) throws Exception {
        BA.IterableList fields = list;
        int size = fields.getSize();
        for (int i = 0; i < size; i++) {
            // Case-insensitive, so "department" or "DEPARTMENT" also count as having the field.
            if (BA.ObjectToString(fields.Get(i)).equalsIgnoreCase("Department")) {
                return true;
            }
        }
        return false;
    }

    public String _headerkey(String header) throws Exception {
        // Example: "Employee-ID" and "employee_id" both give "employeeid", the form the import
        // aliases use.
        return header.toLowerCase(Common.stringLocale).replace(" ", "").replace("_", "").replace("-", "");
    }

    public String _idcaption() throws Exception {
        // A custom ID field name is shown as it is; the default and an unset field both read
        // "Employee ID".
        if (!_ckidfield.equals("") && !_ckidfield.equals("EmployeeID")) {
            return _ckidfield;
        }
        return "Employee ID";
    }

    // Picks the field whose normalised name ranks best among the known ID column names.
    public String _idfieldof(List list) throws Exception {
        // Earlier names rank higher. Example: fields "Staff No" and "Employee_ID" normalise to
        // "staffno" (rank 5) and "employeeid" (rank 0), so "Employee_ID" is returned; no known
        // name gives "".
        List knownNames = Common.ArrayToList(new Object[]{"employeeid", "empid", "employeeno", "employeenumber", "empno",
                "staffid", "staffno", "staffnumber", "payrollno", "payrollnumber", "personnelno", "badgeid"});
        String best = "";
        int bestRank = 999;
        BA.IterableList fields = list;
        int size = fields.getSize();
        for (int i = 0; i < size; i++) {
            String field = BA.ObjectToString(fields.Get(i));
            int rank = knownNames.IndexOf(Regex.Replace("[^a-z0-9]", field.toLowerCase(Common.stringLocale), ""));
            // Strictly less than, so of two fields with the same rank the first one wins.
            if (rank >= 0 && rank < bestRank) {
                best = field;
                bestRank = rank;
            }
        }
        return best;
    }

    /**
     * Refuses CSV import when main._ds is not the built-in database, since imports write there.
     */
    public String _import() throws Exception {
        if (main._ds._islocal()) {
            _importcsv();
        } else {
            main._toast("The active data source is read-only", "error");
        }
        return "";
    }

    /**
     * Collects the file, separator and update option, runs _importcsvfrom and reports. Results
     * that start with "ERROR:" go to an alert; anything else is a summary shown as a toast.
     */
    public String _importcsv() throws Exception {
        dialog dlg = new dialog();
        dlg._initialize(ba, "Import cardholders", "Load people from a CSV file (first row = column headings).",
                600.0);
        List fileTypes = Common.ArrayToList(new Object[]{"*.csv", "*.txt"});
        dlg._addfile("file", "CSV file", "", fileTypes, true);
        // "value|label" items; "TAB" is turned into a real tab below.
        List separators = Common.ArrayToList(new Object[]{",|Comma", ";|Semicolon", "TAB|Tab"});
        dlg._addcombo("sep", "Separator", ",", separators, true, true);
        dlg._addcheck("update", "Update existing (match on Employee ID)", true, true);
        dlg._addinfo("Recognised headings: EmployeeID, FirstName, LastName, FullName (or Name), JobTitle, Department, Email, Phone, CardNumber, AccessLevel, ValidFrom, ValidUntil, Status, Custom1-3, Notes, PhotoFile (image path, absolute or relative to the CSV). Unknown departments are created automatically.",
                false);
        dlg._setsavebutton("Import", "upload", false);
        Map values = dlg._show();
        // Not initialized when the dialog was cancelled
        if (!values.IsInitialized()) {
            return "";
        }
        String path = BA.ObjectToString(values.Get("file"));
        String separator = BA.ObjectToString(values.Get("sep"));
        if (separator.equals("TAB")) {
            separator = "\t";
        }
        String message = _importcsvfrom(path, separator, BA.ObjectToBoolean(values.Get("update")));
        if (message.startsWith("ERROR:")) {
            dialog failDlg = new dialog();
            failDlg._initialize(ba, "Import failed", "", 480.0);
            // substring(6) removes the "ERROR:" prefix.
            failDlg._alert(message.substring(6).trim());
            // Refreshed even on failure, because batches committed before the error are already
            // saved.
            _refresh(false);
            return "";
        }
        main._toast(message, "success");
        _refresh(false);
        return "";
    }

    /**
     * Imports a CSV into the built-in database. Headings are mapped to holder fields through
     * aliases; each data row becomes a holder map that adds a new person or, matched by employee
     * ID, updates one. Saves run in transactions committed every 200 people; the result is a
     * summary line or text starting "ERROR:".
     */
    public String _importcsvfrom(String path, String separator, boolean updateExisting) throws Exception {
        List headers = new List();
        headers.Initialize();
        List rows = new List();
        rows.Initialize();
        try {
            // csvRows gives one string array per line; the first is the heading row and the rest
            // are data rows.
            List parsed = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    (java.util.List) main._eng.RunMethod("csvRows", new Object[]{path, separator}));
            if (parsed.getSize() > 0) {
                String[] headerCells = (String[]) parsed.Get(0);
                for (String cell : headerCells) {
                    headers.Add(cell);
                }
                int last = parsed.getSize() - 1;
                for (int r = 1; r <= last; r++) {
                    rows.Add(parsed.Get(r));
                }
            }
        } catch (Exception e) {
            ba.setLastException(e);
            // Nothing has been saved when the file cannot be read.
            return "ERROR: Could not read the file: " + Common.LastException(ba).getMessage();
        }
        // Normalised heading -> holder field
        Map aliases = Common.createMap(new Object[]{"employeeid", "employee_id", "empid", "employee_id", "staffid",
                "employee_id", "id", "employee_id", "payrollno", "employee_id", "firstname", "first_name", "forename",
                "first_name", "first", "first_name", "givenname", "first_name", "lastname", "last_name", "surname",
                "last_name", "last", "last_name", "familyname", "last_name", "fullname", "full_name", "name",
                "full_name", "displayname", "full_name", "employeename", "full_name", "staffname", "full_name",
                "jobtitle", "job_title", "title", "job_title", "role", "job_title", "position", "job_title",
                "department", "department", "dept", "department", "email", "email", "phone", "phone", "mobile", "phone",
                "cardnumber", "card_number", "card", "card_number", "cardno", "card_number", "accesslevel",
                "access_level", "validfrom", "valid_from", "startdate", "valid_from", "validuntil", "valid_until",
                "validto", "valid_until", "expiry", "valid_until", "expires", "valid_until", "status", "status",
                "custom1", "custom1", "custom2", "custom2", "custom3", "custom3", "company", "custom1", "host",
                "custom2", "notes", "notes", "photofile", "photofile", "photo", "photofile", "image", "photofile"});
        List fields = new List();
        fields.Initialize();
        BA.IterableList headerList = headers;
        int headerCount = headerList.getSize();
        for (int h = 0; h < headerCount; h++) {
            // Unknown headings map to "" and their column is ignored.
            fields.Add(aliases.GetDefault(_headerkey(BA.ObjectToString(headerList.Get(h))), ""));
        }
        // When several columns map to the same field, keep one; an exact heading match wins over an alias
        Map fieldColumn = new Map();
        fieldColumn.Initialize();
        int lastField = fields.getSize() - 1;
        // Example: headings "Name" and "FullName" both map to full_name. Column 0 is kept first;
        // column 1 normalises to "fullname", which is full_name without underscores, while "name"
        // does not, so column 0 is dropped and column 1 wins. Two alias-only headings keep the
        // first one.
        for (int col = 0; col <= lastField; col++) {
            String field = BA.ObjectToString(fields.Get(col));
            if (!field.equals("")) {
                if (!fieldColumn.ContainsKey(field)) {
                    fieldColumn.Put(field, col);
                } else if (_headerkey(BA.ObjectToString(headers.Get(col))).equals(field.replace("_", ""))
                        && !_headerkey(BA.ObjectToString(headers.Get((int) BA.ObjectToNumber(fieldColumn.Get(field)))))
                        .equals(field.replace("_", ""))) {
                    fields.Set((int) BA.ObjectToNumber(fieldColumn.Get(field)), "");
                    fieldColumn.Put(field, col);
                } else {
                    fields.Set(col, "");
                }
            }
        }
        // Without any name column every row would be skipped, so the import stops and lists the
        // headings that were found.
        if (fields.IndexOf("first_name") == -1 && fields.IndexOf("last_name") == -1 && fields.IndexOf("full_name") == -1) {
            StringBuilderWrapper found = new StringBuilderWrapper();
            found.Initialize();
            BA.IterableList foundList = headers;
            int foundCount = foundList.getSize();
            for (int h = 0; h < foundCount; h++) {
                String heading = BA.ObjectToString(foundList.Get(h));
                if (found.getLength() > 0) {
                    found.Append(", ");
                }
                found.Append(heading);
            }
            return "ERROR: The file needs a name column (FirstName / LastName, or FullName). Found: "
                    + found.ToString();
        }
        // With only a full-name column, first and last name are blanked on every row below, so an
        // update also clears the old split names.
        boolean fullNameOnly = fields.IndexOf("full_name") > -1 && fields.IndexOf("first_name") == -1
                && fields.IndexOf("last_name") == -1;
        int added = 0;
        int updated = 0;
        int skipped = 0;
        int committed = 0;
        // One transaction for all rows, with a commit and a new transaction after every 200 saved
        // people.
        db._sql1.BeginTransaction();
        try {
            BA.IterableList rowList = rows;
            int rowCount = rowList.getSize();
            for (int r = 0; r < rowCount; r++) {
                Object row = rowList.Get(r);
                // Commit every 200 saved people
                if (added + updated > committed && (added + updated) % 200 == 0) {
                    db._sql1.TransactionSuccessful();
                    committed = added + updated;
                    db._sql1.BeginTransaction();
                }
                String[] cells = (String[]) row;
                Map holder = new Map();
                holder.Initialize();
                String photoFile = "";
                // Shorter rows leave the missing fields unset; extra cells beyond the headings are
                // ignored.
                int lastCol = (int) (Common.Min(cells.length, fields.getSize()) - 1.0);
                for (int col = 0; col <= lastCol; col++) {
                    String field = BA.ObjectToString(fields.Get(col));
                    if (!field.equals("")) {
                        String value = cells[col].trim();
                        // Drop the quote that guards formula-like values
                        if (value.length() > 1 && value.startsWith("'") && "=+-@".contains(value.substring(1, 2))) {
                            value = value.substring(1);
                        }
                        if (field.equals("department")) {
                            // Department names are stored as an id; the import dialog's note says
                            // unknown names are created.
                            holder.Put("department_id", db._departmentidbyname(value));
                        } else if (field.equals("photofile")) {
                            photoFile = value;
                        } else {
                            holder.Put(field, value);
                        }
                    }
                }
                if (db._nz(holder.Get("first_name")).equals("")) {
                    if (db._nz(holder.Get("last_name")).equals("")) {
                        if (db._nz(holder.Get("full_name")).equals("")) {
                            skipped++;
                            continue;
                        }
                    }
                }
                if (fullNameOnly) {
                    holder.Put("first_name", "");
                    holder.Put("last_name", "");
                }
                // A blank status cell is left out, so an update keeps the existing person's
                // status; new people get Active below.
                if (db._nz(holder.Get("status")).equals("")) {
                    holder.Remove("status");
                }
                if (!photoFile.equals("")) {
                    String photoPath = photoFile;
                    String photoDir = File.GetFileParent(photoPath);
                    // Fall back to a path relative to the CSV file
                    if (!File.Exists(photoDir, File.GetName(photoPath))) {
                        // A relative photo path is looked up next to the CSV file; if neither
                        // place has the file, the row is saved without a photo.
                        photoPath = File.Combine(File.GetFileParent(path), photoFile);
                    }
                    String dir = File.GetFileParent(photoPath);
                    if (File.Exists(dir, File.GetName(photoPath))) {
                        JavaObject eng = main._eng;
                        Object[] cropArgs = new Object[6];
                        // The photo bytes are cropped with the same aspect and size values the
                        // image editor uses.
                        cropArgs[0] = main._eng.RunMethod("fileBytes", new Object[]{photoPath});
                        cropArgs[1] = 0.75;
                        cropArgs[2] = 1;
                        cropArgs[3] = 0;
                        cropArgs[4] = 0;
                        cropArgs[5] = 900;
                        // A picture that can't be decoded crops to null; it is left out so it
                        // doesn't clear a stored photo.
                        Object cropped = eng.RunMethod("cropImage", cropArgs);
                        if (cropped != null) {
                            holder.Put("photo", cropped);
                        }
                    }
                }
                int existingId = 0;
                // Rows without an employee ID are never matched, so each one adds a new person.
                if (!db._nz(holder.Get("employee_id")).equals("")) {
                    existingId = db._findholderbyemployeeid(BA.ObjectToString(holder.Get("employee_id")));
                }
                if (existingId > 0) {
                    if (updateExisting) {
                        // Cells from the file overwrite the stored values, and fields missing from
                        // the file keep theirs.
                        Map existing = db._holder(existingId);
                        BA.IterableList keys = holder.Keys();
                        int keyCount = keys.getSize();
                        for (int k = 0; k < keyCount; k++) {
                            String key = BA.ObjectToString(keys.Get(k));
                            existing.Put(key, holder.Get(key));
                        }
                        // The stored photo is removed from the map before saving and only a new
                        // one from the file is put back.
                        existing.Remove("photo");
                        if (holder.ContainsKey("photo")) {
                            existing.Put("photo", holder.Get("photo"));
                        }
                        db._saveholder(existingId, existing);
                        updated++;
                    } else {
                        skipped++;
                    }
                } else {
                    // New people without a status cell start Active.
                    if (!holder.ContainsKey("status")) {
                        holder.Put("status", "Active");
                    }
                    db._saveholder(0, holder);
                    added++;
                }
            }
            db._sql1.TransactionSuccessful();
        } catch (Exception e) {
            ba.setLastException(e);
            // Only the open batch is rolled back; earlier batches stay saved, and the message and
            // audit entry say how many.
            db._sql1.Rollback();
            if (committed > 0) {
                String fileName = File.GetName(path);
                String savedCount = BA.NumberToString(committed);
                audit._rec("Cardholders", "Imported CSV (stopped)", fileName,
                        savedCount + " saved before: " + Common.LastException(ba).getMessage());
            }
            return "ERROR: " + Common.LastException(ba).getMessage()
                    + BA.ObjectToString(committed > 0 ? " (the first " + BA.NumberToString(committed) + " people were saved)" : "");
        }
        // The audit entry notes when existing people were left unchanged because updating was off.
        audit._rec("Cardholders", "Imported CSV", File.GetName(path),
                BA.NumberToString(added) + " added, " + BA.NumberToString(updated) + " updated, " + BA.NumberToString(skipped)
                + " skipped" + BA.ObjectToString(updateExisting ? "" : " (existing people not updated)"));
        return "Imported: " + BA.NumberToString(added) + " added, " + BA.NumberToString(updated) + " updated, "
                + BA.NumberToString(skipped) + " skipped";
    }

/**
 * Builds the page once: filter row, toolbar, download and check strips, banner and table on the
 * left, badge preview card on the right. innerInitialize must run first so ba exists for the event
 * names given here.
 */
public String _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
anywheresoftware.b4j.object.JavaObject _main = null;
anywheresoftware.b4j.object.JavaObject _filters = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnrefresh = null;
anywheresoftware.b4j.object.JavaObject _tb = null;
anywheresoftware.b4j.object.JavaObject _edit = null;
anywheresoftware.b4j.object.JavaObject _io = null;
anywheresoftware.b4j.object.JavaObject _dlrow = null;
anywheresoftware.b4j.object.JavaObject _cr = null;
anywheresoftware.b4j.object.JavaObject _crtext = null;
anywheresoftware.b4j.object.JavaObject _crb = null;
anywheresoftware.b4j.object.JavaObject _pc = null;
anywheresoftware.b4j.object.JavaObject _side = null;
anywheresoftware.b4j.object.JavaObject _stack = null;
anywheresoftware.b4j.object.JavaObject _pact = null;
anywheresoftware.b4j.objects.ButtonWrapper _btn = null;
anywheresoftware.b4j.object.JavaObject _cardrow = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnencode = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnread = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnprint = null;
_quick._initialize(ba,this);
_records.Initialize();
_deptids.Initialize();
_tplids.Initialize();
_editbuttons.Initialize();
_rootnode = _ui._newhbox((double) (16));
_ui._align(_rootnode.getObject(),"TOP_LEFT");
_main = _ui._newvbox((double) (12));
_ui._hgrow(_main.getObject());
_filters = _ui._newhbox((double) (8));
_tfsearch.Initialize(ba,"flt");
_tfsearch.setPromptText("Search name, ID, site, card number, email");
_ui._addclass(_tfsearch.getObject(),"search");
_ui._prefsize(_tfsearch.getObject(),(double) (320),(double) (-1));
// department and status filters share one event name
_cbdept.Initialize(ba,"fltcb");
_ui._prefsize(_cbdept.getObject(),(double) (190),(double) (-1));
_cbstatus.Initialize(ba,"fltcb");
// Index 0 and 1 are fixed options; specific statuses follow from index 2, which is how Refresh
// reads the selection.
_cbstatus.getItems().Add((Object)("Current (hide inactive)"));
_cbstatus.getItems().Add((Object)("All statuses"));
for (String _st : anywheresoftware.b4a.keywords.Common.Regex.Split(",",_db._statuses)) {
_cbstatus.getItems().Add((Object)(_st));
}
_ui._prefsize(_cbstatus.getObject(),(double) (190),(double) (-1));
_ui._add(_filters.getObject(),_tfsearch.getObject());
_ui._add(_filters.getObject(),_cbdept.getObject());
_ui._add(_filters.getObject(),_cbstatus.getObject());
_ui._add(_filters.getObject(),_ui._spacer().getObject());
// Its tag "refresh" is the only one _tb_click lets through during a download, and it forces a
// reload.
_btnrefresh = _addtb(_filters,"refresh","","refresh","");
_ui._iconbtn(_btnrefresh,"refresh","Reload records");
_ui._add(_main.getObject(),_filters.getObject());
_tb = _ui._newtoolbar();
_edit = _ui._newhbox((double) (8));
// New, Edit and Delete are added to _editbuttons so _activate can disable them; Photo and Missing
// data are left out and stay enabled.
_editbuttons.Add((Object)(_addtb(_edit,"add","New cardholder","add","btn-primary").getObject()));
_editbuttons.Add((Object)(_addtb(_edit,"edit","Edit","edit","").getObject()));
_editbuttons.Add((Object)(_addtb(_edit,"delete","Delete","delete","").getObject()));
_addtb(_edit,"photo","Photo","camera","");
_addtb(_edit,"check","Missing data","warning","");
_io = _ui._newhbox((double) (8));
_editbuttons.Add((Object)(_addtb(_io,"import","Import CSV","upload","").getObject()));
_editbuttons.Add((Object)(_addtb(_io,"dbimport","Import from database","database","").getObject()));
_addtb(_io,"export","Export CSV","download","");
// Kept in a field so _activate can hide it while access sync is off.
_btnaccess = _addtb(_io,"access","Access control","key","");
_addtb(_io,"print","Print selected","print","btn-primary");
_ui._add(_tb.getObject(),_edit.getObject());
_ui._add(_tb.getObject(),_io.getObject());
_ui._add(_main.getObject(),_tb.getObject());
// download progress strip, hidden until used
_dlstrip = _ui._newvbox((double) (5));
_ui._addclass(_dlstrip.getObject(),"download-strip");
_dlrow = _ui._newhbox((double) (10));
_ui._add(_dlrow.getObject(),_ui._icon("download",(double) (16)).getObject());
_lbldl = _ui._lbl("","download-head");
_ui._add(_dlrow.getObject(),_lbldl.getObject());
_bardl.Initialize(ba,"");
_ui._prefsize(_bardl.getObject(),(double) (200),(double) (-1));
_ui._maxwidthinfinite(_bardl.getObject());
_ui._hgrow(_bardl.getObject());
_ui._add(_dlrow.getObject(),_bardl.getObject());
_ui._add(_dlstrip.getObject(),_dlrow.getObject());
_lbldldetail = _ui._lbl("","muted small");
_ui._add(_dlstrip.getObject(),_lbldldetail.getObject());
_dlstrip.RunMethod("setVisible",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
_dlstrip.RunMethod("setManaged",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
_ui._add(_main.getObject(),_dlstrip.getObject());
// missing-data strip, hidden until used
_checkstrip = _ui._newvbox((double) (8));
_ui._addclass(_checkstrip.getObject(),"download-strip");
_ui._addclass(_checkstrip.getObject(),"check-strip");
_cr = _ui._newhbox((double) (10));
_ui._align(_cr.getObject(),"TOP_LEFT");
_ui._add(_cr.getObject(),_ui._icon("warning",(double) (16)).getObject());
_crtext = _ui._newvbox((double) (2));
_lblcheck = _ui._lbl("","download-head");
_lblcheckdetail = _ui._lbl("","muted small");
_lblcheckdetail.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_crtext.getObject(),_lblcheck.getObject());
_ui._add(_crtext.getObject(),_lblcheckdetail.getObject());
_ui._hgrow(_crtext.getObject());
_ui._add(_cr.getObject(),_crtext.getObject());
_ui._add(_checkstrip.getObject(),_cr.getObject());
_crb = _ui._newhbox((double) (8));
_ui._padding(_crb.getObject(),(double) (0),(double) (0),(double) (0),(double) (26));
_addtb(_crb,"chkall","Select all","check","");
// The strip's Delete selected shares the "delete" tag and the write-access rule of the toolbar's
// Delete.
_editbuttons.Add((Object)(_addtb(_crb,"delete","Delete selected","delete","btn-danger").getObject()));
_addtb(_crb,"chkoff","Show everyone","close","");
_ui._add(_checkstrip.getObject(),_crb.getObject());
_checkstrip.RunMethod("setVisible",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
_checkstrip.RunMethod("setManaged",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
_ui._add(_main.getObject(),_checkstrip.getObject());
_ckshown.Initialize();
_lblbanner = _ui._lbl("","banner banner-warn");
_lblbanner.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_lblbanner.setVisible(anywheresoftware.b4a.keywords.Common.False);
_ui._j(_lblbanner.getObject()).RunMethod("setManaged",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
_ui._add(_main.getObject(),_lblbanner.getObject());
_tv.Initialize(ba,"tv");
// Ten columns; the record key that _addrow appends as an eleventh value has no column.
_tv.SetColumns(anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"Name","Employee ID","Job title","Site","Department","Card number","Issued","Expires","Status","Printed"}));
_tv.SetColumnWidth((int) (0),210);
_tv.SetColumnWidth((int) (1),110);
_tv.SetColumnWidth((int) (2),170);
_tv.SetColumnWidth((int) (3),170);
_tv.SetColumnWidth((int) (4),140);
_tv.SetColumnWidth((int) (5),150);
_tv.SetColumnWidth((int) (6),95);
_tv.SetColumnWidth((int) (7),95);
_tv.SetColumnWidth((int) (8),100);
_tv.SetColumnWidth((int) (9),70);
_ui._smartsort(_tv);
// The tests stop at the first false one, so later columns are left unconfigured; _richcells is
// true only if all three succeeded.
_richcells = (_ui._richcolumn(_tv,(int) (0),"avatar") && _ui._richcolumn(_tv,(int) (4),"pill") && _ui._richcolumn(_tv,(int) (8),"status"));
// Sorted by column 0 at the start; _addrow rows are re-sorted after each fill.
_ui._sorttableby(_tv,(int) (0),anywheresoftware.b4a.keywords.Common.True);
_ui._tablemultiselect(_tv);
_ui._tableplaceholder(_tv,"No cardholders match - click New cardholder or Import CSV.");
_ui._add(_main.getObject(),_tv.getObject());
_ui._vgrow(_tv.getObject());
_ui._add(_rootnode.getObject(),_main.getObject());
// badge preview card on the right
_pc = _ui._card("Badge preview");
_ui._prefsize(_pc.getObject(),(double) (380),(double) (-1));
_ui._minwidth(_pc.getObject(),(double) (380));
// Raises "tplcb", which redraws the preview unless _loading is set.
_cbtpl.Initialize(ba,"tplcb");
_ui._maxwidthinfinite(_cbtpl.getObject());
_ui._add(_pc.getObject(),_cbtpl.getObject());
// This local has the same name as the String field _side and hides it here, so the field keeps
// "front".
_side = _ui._newhbox((double) (0));
_btnfront.Initialize(ba,"side");
_btnfront.setTag((Object)("front"));
// Front starts with toggle-on, matching the default _side.
_ui._btn(_btnfront,"Front","","seg seg-left toggle-on");
_btnback.Initialize(ba,"side");
_btnback.setTag((Object)("back"));
_ui._btn(_btnback,"Back","","seg seg-right");
_ui._add(_side.getObject(),_btnfront.getObject());
_ui._add(_side.getObject(),_btnback.getObject());
_ui._add(_pc.getObject(),_side.getObject());
_stack = _ui._newstack();
_ui._addclass(_stack.getObject(),"canvas-bg");
_ui._prefsize(_stack.getObject(),(double) (348),(double) (300));
_ivpreview.Initialize(ba,"");
_ui._addclass(_ivpreview.getObject(),"card-shadow");
_ui._add(_stack.getObject(),_ivpreview.getObject());
_ui._add(_pc.getObject(),_stack.getObject());
_lblname = _ui._lbl("Select a cardholder","card-title");
_lblmeta = _ui._lbl("","muted");
_lblmeta.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_pc.getObject(),_lblname.getObject());
_ui._add(_pc.getObject(),_lblmeta.getObject());
_pact = _ui._newhbox((double) (8));
_btn = _addtb(_pact,"edit","Edit","edit","");
// The preview's Edit button follows the same write-access rule as the toolbar's.
_editbuttons.Add((Object)(_btn.getObject()));
_addtb(_pact,"photo","Photo","camera","");
_addtb(_pact,"editphoto","Edit photo","edit","");
_ui._add(_pc.getObject(),_pact.getObject());
_cardrow = _ui._newhbox((double) (8));
_btnencode = _addtb(_cardrow,"encode","Encode card","nfc","");
_btnread = _addtb(_cardrow,"readcard","Read card","contactless","");
_ui._hgrow(_btnencode.getObject());
_ui._hgrow(_btnread.getObject());
_ui._maxwidthinfinite(_btnencode.getObject());
_ui._maxwidthinfinite(_btnread.getObject());
_ui._tooltip(_btnencode.getObject(),"Write this person's data to an NFC / RFID card and link the card to them");
_ui._tooltip(_btnread.getObject(),"Tap a card to see who it belongs to");
_ui._add(_pc.getObject(),_cardrow.getObject());
// "printone" prints only _selkey; the toolbar's "print" takes every selected row.
_btnprint = _addtb(_pc,"printone","Print badge","print","btn-primary");
_ui._maxwidthinfinite(_btnprint.getObject());
_ui._add(_rootnode.getObject(),_pc.getObject());
// default: current (set last: its event refreshes the table built above)
_cbstatus.setSelectedIndex((int) (0));
return "";
}
/**
 * Initials from the first letters of FirstName and LastName. Example: "Ann" and "Lee" give "AL";
 * with both empty, the full name is split and its two parts are used instead.
 */
public String  _initials(anywheresoftware.b4a.objects.collections.Map _hm) throws Exception{
String _fn = "";
String _ln = "";
String _s = "";
_fn = _db._nz(_hm.Get((Object)("FirstName")));
_ln = _db._nz(_hm.Get((Object)("LastName")));
_s = "";
if (_fn.length()>0) { 
_s = _s+BA.ObjectToString(_fn.charAt((int) (0)));};
if (_ln.length()>0) { 
_s = _s+BA.ObjectToString(_ln.charAt((int) (0)));};
// fall back to the full name when first and last name are empty
if ((_s).equals("")) { 
final String[] parts = _db._splitfullname(_db._nz(_hm.Get((Object)("FullName"))));
if (parts[(int) (0)].length()>0) { 
_s = _s+BA.ObjectToString(parts[(int) (0)].charAt((int) (0)));};
if (parts[(int) (1)].length()>0) { 
_s = _s+BA.ObjectToString(parts[(int) (1)].charAt((int) (0)));};
 };
// Upper-cased, so lower-case names still give capital initials.
return _s.toUpperCase(anywheresoftware.b4a.keywords.Common.stringLocale);
}
/**
 * True when the record has no value for the check's field after trimming. "empty" needs name, ID
 * and photo all missing; "site" is false when no site field is known; an unknown key is false.
 */
public boolean  _lacks(anywheresoftware.b4a.objects.collections.Map _m,String _check) throws Exception{
switch (BA.switchObjectToInt(_check,"empty","name","id","photo","job","dept","site","card","expiry")) {
case 0: {
if (true) return (_lacks(_m,"name") && _lacks(_m,"id") && _lacks(_m,"photo"));
 break; }
case 1: {
if (true) return _db._nz(_m.Get((Object)("FullName"))).trim().equals("");
 break; }
case 2: {
// Reads the field chosen by _preparechecks, which can be a source's key field instead of
// EmployeeID.
if (true) return _db._nz(_m.Get((Object)(_ckidfield))).trim().equals("");
 break; }
case 3: {
// Photos are judged by the HasPhoto flag, since loaded records carry no photo bytes.
if (true) return __c.Not(_db._istrue(_m.Get((Object)("HasPhoto"))));
 break; }
case 4: {
if (true) return _db._nz(_m.Get((Object)("JobTitle"))).trim().equals("");
 break; }
case 5: {
if (true) return _db._nz(_m.Get((Object)("Department"))).trim().equals("");
 break; }
case 6: {
if (_cksitefield.equals("")==__c.False && _db._nz(_m.Get((Object)(_cksitefield))).trim().equals("")) { 
if (true) return __c.True;
 };
if (true) return __c.False;
 break; }
case 7: {
if (true) return _db._nz(_m.Get((Object)("CardNumber"))).trim().equals("");
 break; }
case 8: {
if (true) return _db._nz(_m.Get((Object)("ExpiryDate"))).trim().equals("");
 break; }
default: {
if (true) return __c.False;
 break; }
}
;
return false;
}
/**
 * Distinct job titles of the built-in database for the edit dialog's pick list; an error is logged
 * and gives an empty list.
 */
public anywheresoftware.b4a.objects.collections.List  _localjobtitles() throws Exception{
anywheresoftware.b4j.objects.SQL.ResultSetWrapper _rs = null;
anywheresoftware.b4a.objects.collections.List _out = null;
_out = new anywheresoftware.b4a.objects.collections.List();
_out.Initialize();
try {
// Groups by lower-cased trimmed title, so "Nurse" and " nurse" become one entry spelled by MIN;
// LIMIT 151 is one more than the cap, so more than 150 titles can be detected.
_rs = _db._sql1.ExecQuery("SELECT MIN(TRIM(job_title)) AS t FROM cardholders WHERE TRIM(IFNULL(job_title, '')) <> '' GROUP BY LOWER(TRIM(job_title)) ORDER BY t COLLATE NOCASE LIMIT 151");
while (_rs.NextRow()) {
_out.Add((Object)(_rs.GetString("t")));
 }
;
_rs.Close();
 } 
       catch (Exception e23) {
			ba.setLastException(e23);
__c.LogImpl("072155146","Job titles: "+__c.LastException(ba).getMessage(),0);
 };
// more than 150 distinct titles: offer none
if (_out.getSize()>150) { 
_out.Clear();};
return _out;
}
/**
 * Field-button handler reached through callSub's NEWSITE: asks for a site name and selects it in
 * the parent dialog's site field, adding the site only when the list does not have it yet.
 */
public String  _newsite(com.elranex.garmedor.dialog _parent,String _tag) throws Exception{
com.elranex.garmedor.dialog _d = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _name = "";
String _id = "";
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"New site","Offered in the Site list from now on - e.g. Mobile, for cleaners who work at many sites.",(double) (480));
_d._setownerform(_parent._window());
_d._addtext("name","Site name","",__c.True,__c.False);
_r = _d._show();
if (_r.IsInitialized()==__c.False) { 
if (true) return "";};
// Inner whitespace is collapsed: "  Mobile   North " becomes "Mobile North".
_name = __c.Regex.Replace("\\s+",_db._nz(_r.Get((Object)("name"))).trim()," ");
if ((_name).equals("")) { 
if (true) return "";};
// An existing choice is reused, so the same site is not added twice.
_id = _parent._findchoice(_tag,_name);
if ((_id).equals("")) { 
_id = _db._addsite(_name);};
_parent._selectchoice(_tag,_id);
return "";
}
/**
 * Next free ID for a field: for employee_id on the built-in database it reads the local IDs,
 * otherwise the IDs _editds reports as used for that field.
 */
public String  _nextfreeid(String _field) throws Exception{
if ((_field).equals("employee_id") && (_editds.IsInitialized()==__c.False || _editds._islocal())) { 
if (true) return _db._nextidfrom(_db._localemployeeids());
 };
if (true) return _db._nextidfrom(_editds._usedids(_field));
return "";
}

	// Offers the next free id for a record that has none; fills it into the record and the dialog when accepted.
	public boolean _offernextid(dialog editor, Map values, String field, String idnoun) throws Exception {
		// No suggestion (for example no used ID ends in a number) means no offer; the caller then
		// asks for an ID.
		String nextid = _nextfreeid(field);
		if (nextid.equals("")) {
			return false;
		}
		String note = db._nextidnote;
		dialog ask = new dialog();
		ask._initialize(ba, "No " + idnoun + " yet", "", 480.0);
		String notetext;
		if (!note.equals("")) {
			notetext = "\n" + "(" + note + ")";
		} else {
			notetext = "";
		}
		String message = "This person has no " + idnoun + " yet." + "\n" + "\n" + "Use the next free one: " + nextid + "?"
				+ BA.ObjectToString(notetext);
		String okcaption = "Use " + nextid;
		// Only an accepted offer changes the values map and the dialog's field.
		boolean accepted = ask._ask("question", message, okcaption, false);
		if (!accepted) {
			return false;
		}
		values.Put(field, nextid);
		editor._settext(field, nextid);
		return true;
	}

	/**
	 * Batch of rows streamed while main._ds downloads; shown only when it comes from that source
	 * and a refresh is waiting for its load.
	 */
	public String _partialrows(datasource source, List rows) throws Exception {
		if (source.equals(main._ds)) {
			if (_waiting) {
				_showpartial(rows);
				return "";
			}
		}
		return "";
	}

	/**
	 * Label for lists and the preview name: the full name, else the ID with "(no name)", else ""
	 * for an empty or uninitialized record.
	 */
	public String _personlabel(Map record) throws Exception {
		if (!record.IsInitialized()) {
			return "";
		}
		String fullname = db._nz(record.Get("FullName")).trim();
		if (!fullname.equals("")) {
			return fullname;
		}
		// Falls back to EmployeeID when the checks have not been prepared yet.
		String idfield = BA.ObjectToString(_ckidfield.equals("") ? "EmployeeID" : _ckidfield);
		String id = db._nz(record.Get(idfield)).trim();
		if (!id.equals("")) {
			return id + " (no name)";
		}
		return "";
	}

	public String _preparechecks() throws Exception {
		// Run before checks are listed or counted, because _lacks, _checklist and _idcaption read
		// these two fields.
		_ckidfield = "EmployeeID";
		// Remote sources without an EmployeeID column use their key field as the id.
		if (!main._ds._islocal()) {
			if (main._ds._fieldnames().IndexOf("EmployeeID") < 0) {
				_ckidfield = main._ds._keyfield();
			}
		}
		// An empty site field removes the "site" check from _checklist.
		_cksitefield = main._ds._sitefield();
		return "";
	}

	public String _readcard() throws Exception {
		cardencoder encoder = new cardencoder();
		encoder._initialize(ba);
		// Reads the tapped card with the chip settings of the selected template; a result carrying
		// "_open" jumps to that person.
		Map result = encoder._read(db._findelement(_currenttemplate(), "chip"));
		if (result.IsInitialized() && result.ContainsKey("_open")) {
			_focuskey(BA.ObjectToString(result.Get("_open")));
		}
		return "";
	}

	// Copies of the given records without their photo data, each with its "_key".
	public List _recordsof(List keys) throws Exception {
		// Copies without "Photo" and "_photo" bytes, made before a delete so access sync still has
		// the people's data; keys missing from _records are left out.
		List result = new List();
		result.Initialize();
		BA.IterableList keylist = keys;
		int size = keylist.getSize();
		for (int i = 0; i < size; i++) {
			String key = BA.ObjectToString(keylist.Get(i));
			if (_records.ContainsKey(key)) {
				Map record = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _records.Get(key));
				Map copy = new Map();
				copy.Initialize();
				BA.IterableList fields = record.Keys();
				int fieldcount = fields.getSize();
				for (int j = 0; j < fieldcount; j++) {
					String field = BA.ObjectToString(fields.Get(j));
					if (!field.equals("Photo") && !field.equals("_photo")) {
						copy.Put(field, record.Get(field));
					}
				}
				// The key is added when the record does not carry it, so each copy can be matched
				// to its person.
				if (!copy.ContainsKey("_key")) {
					copy.Put("_key", key);
				}
				result.Add(copy.getObject());
			}
		}
		return result;
	}

	public void _refresh(boolean fromdb) throws Exception {
		// Starts the refresh routine; it returns to the caller at the first wait, so code after
		// this call runs before the table is filled.
		new ResumableSub_Refresh(this, fromdb).resume(ba, null);
	}

	public Object _root() throws Exception {
		return _rootnode.getObject();
	}

	public String _searchfor(String text) throws Exception {
		// The check and department are cleared first so the search covers everyone; each change
		// raises its own refresh, and the sequence number keeps only the last one.
		_check = "";
		if (_cbdept.getSelectedIndex() > 0) {
			_cbdept.setSelectedIndex(0);
		}
		_tfsearch.setText(text);
		return "";
	}

	public List _selectedrowkeys() throws Exception {
		List keys = new List();
		keys.Initialize();
		// Keys of all selected rows in selection order; empty when nothing is selected.
		BA.IterableList rows = ui._tableselectedrows(_tv);
		int size = rows.getSize();
		for (int i = 0; i < size; i++) {
			Object[] row = (Object[]) rows.Get(i);
			keys.Add(BA.ObjectToString(ui._rowkey(row)));
		}
		return keys;
	}

	public String _showcheckstrip() throws Exception {
		// The strip is shown only while a check is active; its numbers count the rows in the
		// table, so they already reflect search and department.
		boolean visible = !_check.equals("");
		if (visible) {
			int size = _tv.getItems().getSize();
			String headline;
			String detail;
			switch (BA.switchObjectToInt(_check, "empty", "any")) {
				case 0:
					headline = BA.NumberToString(size) + (size == 1 ? " empty record" : " empty records");
					detail = "No name, " + _idcaption() + " or photo. ";
					break;
				case 1:
					headline = BA.NumberToString(size) + (size == 1 ? " person" : " people")
							+ " missing something";
					detail = "Missing " + _checkwords() + ". ";
					break;
				default:
					headline = BA.NumberToString(size) + (size == 1 ? " person" : " people") + " without "
							+ _witharticle(_checknoun(_check));
					detail = "";
					break;
			}
			// Read-only sources get a pointer to their own database instead of the Delete hint.
			if (!main._ds._canwrite()) {
				String sourcename = main._ds._name();
				detail = detail + "\"" + sourcename + "\"" + " is read-only here - fill in or remove them in the database itself.";
			} else if (_check.equals("empty")) {
				detail = detail + "To delete them: Select all, then Delete selected.";
			} else {
				detail = detail + "Edit to fill it in - or click one (Ctrl+click for more, or Select all) and Delete selected.";
			}
			// Notes when the search or department filter narrows the list further.
			if (!_tfsearch.getText().trim().equals("") || _cbdept.getSelectedIndex() > 0) {
				detail = detail + " Only people matching the search and department are listed.";
			}
			_lblcheck.setText(headline);
			_lblcheckdetail.setText(detail);
		}
		_checkstrip.RunMethod("setVisible", new Object[]{visible});
		_checkstrip.RunMethod("setManaged", new Object[]{visible});
		return "";
	}

	// Adds rows that arrived while the source is still downloading, filtered like the full list.
	public String _showpartial(List rows) throws Exception {
		// Empty batches are ignored.
		if (rows.getSize() == 0) {
			return "";
		}
		String sitefield = main._ds._sitefield();
		if (_tv.getItems().getSize() == 0) {
			// The first batch sets which columns show, before any rows exist.
			_showsourcecolumns(sitefield);
		}
		int dept = (int) BA.ObjectToNumber(_waitargs.Get("dept"));
		BA.IterableList rowlist = rows;
		int size = rowlist.getSize();
		for (int i = 0; i < size; i++) {
			Map record = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) rowlist.Get(i));
			// Rows are filtered with the pending load's arguments, so streamed rows match what the
			// final load will list.
			if (main._ds._matches(record, BA.ObjectToString(_waitargs.Get("search")),
					BA.ObjectToString(_waitargs.Get("status")))) {
				_addrow(record, dept, sitefield);
			}
		}
		ui._resorttable(_tv);
		// Only selects when nothing is selected yet, so streaming does not move the user's
		// selection; the remembered key is tried first, then the first row.
		if (_tv.getSelectedRow() < 0 && _tv.getItems().getSize() > 0) {
			if (!_selkey.equals("")) {
				ui._tableselectkey(_tv, _selkey);
			}
			if (_tv.getSelectedRow() < 0) {
				_tv.setSelectedRow(0);
			}
		}
		// The subtitle is only set while this page is shown.
		if (main._currentpage.equals("cardholders")) {
			String count = BA.NumberToString(_tv.getItems().getSize());
			main._setsubtitle(count + " cardholders so far - downloading from " + main._ds._name());
		}
		return "";
	}

	public String _showsourcecolumns(String sitefield) throws Exception {
		List fieldnames = main._ds._fieldnames();
		// Local sources always show every column; remote ones only those they have.
		boolean remote = !main._ds._islocal();
		// Column 3 (Site) shows only when a site field is known; columns 4 (Department) and 5
		// (Card number) always for the built-in database, and for other sources only if they have
		// that field.
		ui._setcolumnvisible(_tv, 3, !sitefield.equals(""));
		ui._setcolumnvisible(_tv, 4, !remote || fieldnames.IndexOf("Department") >= 0);
		ui._setcolumnvisible(_tv, 5, !remote || fieldnames.IndexOf("CardNumber") >= 0);
		return "";
	}

	/**
	 * Front/Back buttons share this handler; the sender's tag sets the side, the toggle styles
	 * follow it and the preview is redrawn.
	 */
	public String _side_click() throws Exception {
		ButtonWrapper sender = new ButtonWrapper();
		_side = BA.ObjectToString(((ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(sender,
				(Button) Common.Sender(ba))).getTag());
		ui._setclass(_btnfront.getObject(), "toggle-on", _side.equals("front"));
		ui._setclass(_btnback.getObject(), "toggle-on", _side.equals("back"));
		_updatepreview();
		return "";
	}

	// Site names from the source, the known sites and the current value, without case duplicates, sorted.
	public List _sitechoices(datasource source, String field, String current) throws Exception {
		// Site list for the edit dialog: the source's values come first, trimmed and with blanks
		// skipped, and a later spelling of the same name replaces an earlier one; known sites and
		// the current value are added only when not already there; the result is sorted.
		Map bylower = new Map();
		bylower.Initialize();
		List values = source._choicevalues(field);
		if (values.IsInitialized()) {
			BA.IterableList valuelist = values;
			int size = valuelist.getSize();
			for (int i = 0; i < size; i++) {
				String value = BA.ObjectToString(valuelist.Get(i));
				if (!value.trim().equals("")) {
					bylower.Put(value.trim().toLowerCase(Common.stringLocale), value.trim());
				}
			}
		}
		BA.IterableList sites = db._sites();
		int sitecount = sites.getSize();
		for (int i = 0; i < sitecount; i++) {
			String site = BA.ObjectToString(sites.Get(i));
			if (!bylower.ContainsKey(site.toLowerCase(Common.stringLocale))) {
				bylower.Put(site.toLowerCase(Common.stringLocale), site);
			}
		}
		if (!current.trim().equals("")) {
			if (!bylower.ContainsKey(current.trim().toLowerCase(Common.stringLocale))) {
				bylower.Put(current.trim().toLowerCase(Common.stringLocale), current.trim());
			}
		}
		List result = new List();
		result.Initialize();
		BA.IterableList names = bylower.Values();
		int namecount = names.getSize();
		for (int i = 0; i < namecount; i++) {
			result.Add(BA.ObjectToString(names.Get(i)));
		}
		result.SortCaseInsensitive(true);
		return result;
	}

	public boolean _stilldownloading() throws Exception {
		// True (with a hint) while main._ds is still downloading, so toolbar actions and
		// double-click edits wait until the records are complete.
		if (!main._ds._downloading) {
			return false;
		}
		main._toast("Still downloading the cardholders - try again when it has finished (the bar above the list shows how far it got)",
				"");
		return true;
	}

	public String _subtitle() throws Exception {
		return "People who carry your cards";
	}

	/**
	 * Captures a photo for the selected person; an overlay covers the main window while the camera
	 * dialog is open.
	 */
	public String _takephoto() throws Exception {
		photodialog camera = new photodialog();
		camera._initialize(ba, main._mainform);
		main._setoverlay(true);
		byte[] photo = camera._capture();
		main._setoverlay(false);
		// A null or empty capture means cancelled, and nothing is saved.
		if (photo != null && photo.length > 0) {
			main._ds._setphoto((Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _records.Get(_selkey)),
					photo);
			main._toast("Photo saved", "success");
			_refresh(false);
		}
		return "";
	}

	/**
	 * Single handler for every "tb" button; the tag picks the action. During a download only
	 * "refresh" is allowed.
	 */
	public String _tb_click() throws Exception {
		ButtonWrapper sender = new ButtonWrapper();
		ButtonWrapper b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(sender,
				(Button) Common.Sender(this.ba));
		if (!b.getTag().equals("refresh") && _stilldownloading()) {
			return "";
		}
		switch (BA.switchObjectToInt(b.getTag(), "refresh", "add", "edit", "delete", "photo", "editphoto",
				"encode", "readcard", "dbimport", "import", "export", "access", "check", "chkall", "chkoff", "print",
				"printone")) {
			case 0:
				// Refresh forces a reload from the source.
				_refresh(true);
				break;
			case 1:
				_edit("");
				break;
			case 2:
				if (_checksel()) {
					_edit(_selkey);
				}
				break;
			case 3:
				_delete();
				break;
			case 4:
				if (_checksel()) {
					_takephoto();
				}
				break;
			case 5:
				if (_checksel()) {
					_editphoto();
				}
				break;
			case 6:
				if (_checksel()) {
					_encodecard();
				}
				break;
			case 7:
				_readcard();
				break;
			case 8:
				{
					if (auth._lostadmin()) {
						return "";
					}
					sourcewizard w = new sourcewizard();
					w._initialize(this.ba);
					if (w._show()) {
						_activate();
					}
					break;
				}
			case 9:
				_importcsv();
				break;
			case 10:
				_exportcsv();
				break;
			case 11:
				_accessmenu(b);
				break;
			case 12:
				_checkmenu(b);
				break;
			case 13:
				{
					// Selects every row currently in the table, which the check strip uses before
					// Delete selected.
					JavaObject table = ui._j(_tv.getObject());
					JavaObject selection = table.RunMethodJO("getSelectionModel", (Object[]) Common.Null);
					selection.RunMethod("selectAll", (Object[]) Common.Null);
					break;
				}
			case 14:
				_check = "";
				_refresh(false);
				break;
			case 15:
			case 16:
				{
					List targets = new List();
					targets.Initialize();
					// "printone" sends only _selkey; "print" sends the keys of all selected rows.
					if (b.getTag().equals("printone")) {
						if (!_selkey.equals("")) {
							targets.Add(_selkey);
						}
					} else {
						BA.IterableList rows = ui._tableselectedrows(_tv);
						int size = rows.getSize();
						for (int i = 0; i < size; i++) {
							Object[] row = (Object[]) rows.Get(i);
							targets.Add(ui._rowkey(row));
						}
					}
					if (targets.getSize() == 0) {
						main._toast("Select one or more cardholders first", "");
						return "";
					}
					main._showpage("print");
					// The print page must exist and be shown before it receives the keys through
					// Preselect.
					Common.CallSubNew2(this.ba, main._getpage("print"), "Preselect", targets);
					break;
				}
			default:
				break;
		}
		return "";
	}

	// Runs a named page action for automated tests and returns its result.
	public Object _testaction(String cmd, Object arg) throws Exception {
		// Named actions for automated tests: setters change controls (and so raise their events)
		// or state, getters return counts, keys or results. Index arguments beyond a combo's item
		// count are ignored.
		switch (BA.switchObjectToInt(cmd, "refresh", "search", "dept", "status", "deptcount", "tpl", "tplcount", "side",
				"select", "selectkeys", "edit", "add", "delete", "photo", "encode", "readcard", "idfield", "export",
				"import", "count", "check", "shownkeys", "checkcounts", "keys")) {
			case 0:
				_refresh(true);
				break;
			case 1:
				_tfsearch.setText(BA.ObjectToString(arg));
				break;
			case 2:
				if (_cbdept.getItems().getSize() > BA.ObjectToNumber(arg)) {
					_cbdept.setSelectedIndex((int) BA.ObjectToNumber(arg));
				}
				break;
			case 3:
				if (_cbstatus.getItems().getSize() > BA.ObjectToNumber(arg)) {
					_cbstatus.setSelectedIndex((int) BA.ObjectToNumber(arg));
				}
				break;
			case 4:
				return _cbdept.getItems().getSize();
			case 5:
				if (_cbtpl.getItems().getSize() > BA.ObjectToNumber(arg)) {
					_cbtpl.setSelectedIndex((int) BA.ObjectToNumber(arg));
				}
				_updatepreview();
				break;
			case 6:
				return _cbtpl.getItems().getSize();
			case 7:
				_side = BA.ObjectToString(arg);
				ui._setclass(_btnfront.getObject(), "toggle-on", _side.equals("front"));
				ui._setclass(_btnback.getObject(), "toggle-on", _side.equals("back"));
				_updatepreview();
				break;
			case 8:
				_selkey = BA.ObjectToString(arg);
				// Sets _selkey as well as the table selection, because the preview reads _selkey.
				ui._tableselectkey(_tv, arg);
				_updatepreview();
				break;
			case 9:
				{
					List keys = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) arg);
					if (keys.getSize() > 0) {
						_selkey = BA.ObjectToString(keys.Get(0));
					}
					// The first key becomes _selkey; the result of selecting the keys in the table
					// is returned.
					return ui._tableselectkeys(_tv, keys);
				}
			case 10:
				_edit(BA.ObjectToString(arg));
				break;
			case 11:
				_edit("");
				break;
			case 12:
				_delete();
				break;
			case 13:
				_takephoto();
				break;
			case 14:
				_encodecard();
				break;
			case 15:
				_readcard();
				break;
			case 16:
				return _idfieldof((List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) arg));
			case 17:
				return _exportcsvto(BA.ObjectToString(arg));
			case 18:
				{
					Object[] args = (Object[]) arg;
					return _importcsvfrom(BA.ObjectToString(args[0]), BA.ObjectToString(args[1]), BA.ObjectToBoolean(args[2]));
				}
			case 19:
				return _tv.getItems().getSize();
			case 20:
				_check = BA.ObjectToString(arg);
				_refresh(false);
				break;
			case 21:
				{
					List shown = new List();
					shown.Initialize();
					BA.IterableList items = _tv.getItems();
					int size = items.getSize();
					for (int i = 0; i < size; i++) {
						Object[] row = (Object[]) items.Get(i);
						shown.Add(ui._nz(ui._rowkey(row)));
					}
					return shown.getObject();
				}
			case 22:
				// Checks are prepared first, the same order _checkmenu uses.
				_preparechecks();
				return _countchecks().getObject();
			case 23:
				{
					List keys = new List();
					keys.Initialize();
					BA.IterableList recordkeys = _records.Keys();
					int size = recordkeys.getSize();
					for (int i = 0; i < size; i++) {
						keys.Add(BA.ObjectToString(recordkeys.Get(i)));
					}
					return keys.getObject();
				}
			default:
				break;
		}
		return "";
	}

	public String _title() throws Exception {
		return "Cardholders";
	}

	public String _tplcb_selectedindexchanged(int index, Object value) throws Exception {
		// Events raised while Activate refills the list are ignored.
		if (_loading) {
			return "";
		}
		_updatepreview();
		return "";
	}

	// The quick menu takes right-clicks; a double-click edits the clicked person.
	public String _tv_mouseclicked(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper e) throws Exception {
		int tpl = 0;
		// The index is checked against _tplids so a stale selection gives template 0 instead of an
		// error.
		if (_cbtpl.getSelectedIndex() >= 0 && _cbtpl.getSelectedIndex() < _tplids.getSize()) {
			tpl = (int) BA.ObjectToNumber(_tplids.Get(_cbtpl.getSelectedIndex()));
		}
		// Column 0 holds the avatar, not the name, so the menu looks the name up itself.
		if (_quick._handleclick(e, main._ds, -1, -1, tpl)) {
			return "";
		}
		// Double-click edits the selected row, but not while downloading; _checksel also makes
		// sure the key is still loaded.
		if (e.getClickCount() == 2 && _tv.getSelectedRow() >= 0 && !_stilldownloading()) {
			_selkey = BA.ObjectToString(ui._rowkey(_tv.getSelectedRowValues()));
			if (_checksel()) {
				_edit(_selkey);
			}
		}
		return "";
	}

	public String _tv_selectedrowchanged(int row, Object[] values) throws Exception {
		// No row (the table is being refilled) keeps _selkey, so Refresh can select it again.
		if (row < 0 || values == null) {
			return "";
		}
		_selkey = BA.ObjectToString(ui._rowkey(values));
		_updatepreview();
		return "";
	}

	// Renders the selected person on the chosen template side, with the name and a summary below.
	public String _updatepreview() throws Exception {
		// No selection, or a key the last load did not return, clears the image and shows the
		// prompt.
		if (_selkey.equals("") || !_records.ContainsKey(_selkey)) {
			ui._cleariv(_ivpreview);
			_lblname.setText("Select a cardholder");
			_lblmeta.setText("");
			return "";
		}
		Map record = main._ds._withphoto((Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
				(java.util.Map) _records.Get(_selkey)));
		Map template = _currenttemplate();
		double w = BA.ObjectToNumber(template.GetDefault("widthMm", 85.6));
		double h = BA.ObjectToNumber(template.GetDefault("heightMm", 53.98));
		// Fits the 348 x 300 preview area less a margin; rendered at twice that scale for sharpness.
		double scale = Common.Min(332 / w, 284 / h);
		ui._setiv(_ivpreview, (byte[]) main._eng.RunMethod("renderPng",
				new Object[]{template.getObject(), _side, record.getObject(), scale * 2, -1, false}));
		ui._fitimageview(_ivpreview, w * scale, h * scale);
		String name = _personlabel(record);
		_lblname.setText(name.equals("") ? "(no name)" : name);
		StringBuilderWrapper sb = new StringBuilderWrapper();
		sb.Initialize();
		String idfield = _ckidfield.equals("") ? "EmployeeID" : _ckidfield;
		// Non-blank values of ID, job title, department and status are joined with "  -  " on one
		// line.
		for (Object v : new Object[]{record.Get(idfield), record.Get("JobTitle"), record.Get("Department"), record.Get("Status")}) {
			if (!db._nz(v).trim().equals("")) {
				sb.Append(sb.getLength() > 0 ? "  -  " : "").Append(db._nz(v).trim());
			}
		}
		String issued = _formatdate(record.Get("IssueDate"));
		String expires = _formatdate(record.Get("ExpiryDate"));
		// The dates line appears when either date is set; a missing issue date shows "-" and a
		// missing expiry "never".
		if (!issued.equals("") || !expires.equals("")) {
			sb.Append("\n").Append("Issued " + (issued.equals("") ? "-" : issued) + "  -  Expires " + (expires.equals("") ? "never" : expires));
		}
		_lblmeta.setText(sb.ToString());
		return "";
	}

	// Field button "+" of the edit dialog: fills in the next free ID for that field.
	public String _usenextid(dialog d, String field) throws Exception {
		// Field-button handler reached through callSub's USENEXTID; the toast explains why no ID
		// can be suggested.
		String nextid = _nextfreeid(field);
		if (nextid.equals("")) {
			main._toast("No next ID to suggest - none of the IDs in use ends in a number. Type the first one.", "");
			return "";
		}
		d._settext(field, nextid);
		return "";
	}

	// "a " or "an " before a noun by its first letter: "an ID", "an expiry date", "a photo".
	public String _witharticle(String noun) throws Exception {
		// Decided by the first letter only, so "ID" and "Employee ID" take "an".
		if (noun.length() > 0 && "aeiouAEIOU".indexOf(noun.charAt(0)) >= 0) {
			return "an " + noun;
		}
		return "a " + noun;
	}

	// Edit dialog action: writes the person's saved ID to the card on the reader and links the card to them.
	public String _writeidcard(dialog d, Map values) throws Exception {
		// The caption names the field, e.g. "Employee ID" or a source's field name through
		// _caption.
		String caption = _editidfield.equals("employee_id") ? "Employee ID" : _caption(_editidfield);
		String id = _editidfield.equals("") ? "" : db._nz(values.Get(_editidfield)).trim();
		// The card must carry the ID the record holds, so a typed but unsaved change is refused.
		if (_editidfield.equals("")) {
			d._setactiontext("nfc", "This data source has no ID column to write to the card.");
			return "";
		}
		// A typed ID that differs from the stored one is refused, because the card must match what
		// the record holds.
		if (id.equals("") || !id.equals(_editsavedid)) {
			d._setactiontext("nfc", id.equals("") ? "This person has no " + caption + " yet - enter one and Save first."
					: "Save the new " + caption + " first - the card is written with the saved one.");
			return "";
		}
		// The card design's chip settings (sector, key) are kept; what is written is the ID.
		Map chip = db._findelement(_currenttemplate(), "chip");
		if (!chip.IsInitialized()) {
			// Used when the template has no chip element.
			chip = Common.createMap(new Object[]{"sector", 1, "key", "FFFFFFFFFFFF", "keyType", "A"});
		}
		// Whatever the template says, the chip is written as text with the ID in it.
		chip.Put("enabled", true);
		chip.Put("data", "{EmployeeID}");
		chip.Put("dataFormat", "text");
		cardencoder encoder = new cardencoder();
		encoder._initialize(ba);
		encoder._setowner(d._window());
		// The encoder gets a small map with just the ID and name, so "{EmployeeID}" is filled with
		// the ID from the form.
		Map r = encoder._encodewith(Common.createMap(new Object[]{"EmployeeID", id, "FullName", _editname}), chip, _editkey,
				_editname, _editds._sourceid(), "Writes " + caption + " " + id + " for " + _editname);
		if (r.IsInitialized()) {
			// "written" tells whether data went onto the card or only the card's uid was linked to
			// the person.
			d._setactiontext("nfc", (db._istrue(r.Get("written")) ? "Wrote " + id + " to card " : "Linked card ")
					+ db._nz(r.Get("uid")) + " - linked to " + _editname + ".");
		}
		return "";
	}

	@Override
	public Object callSub(String sub, Object sender, Object[] args) throws Exception {
		// Sender is stored before dispatch, so handlers that call Common.Sender get the caller.
		BA.senderHolder.set(sender);
		// Sub names are matched in upper case; each public entry point unpacks its arguments from
		// args in order.
		if (BA.fastSubCompare(sub, "ACTIVATE"))
			return _activate();
		if (BA.fastSubCompare(sub, "ADDNEW"))
			return _addnew();
		if (BA.fastSubCompare(sub, "DATAREFRESHED"))
			return _datarefreshed();
		if (BA.fastSubCompare(sub, "DOWNLOADPROGRESS"))
			return _downloadprogress((Map) args[0]);
		if (BA.fastSubCompare(sub, "FOCUSKEY"))
			return _focuskey((String) args[0]);
		if (BA.fastSubCompare(sub, "NEWSITE"))
			return _newsite((dialog) args[0], (String) args[1]);
		if (BA.fastSubCompare(sub, "PARTIALROWS"))
			return _partialrows((datasource) args[0], (List) args[1]);
		if (BA.fastSubCompare(sub, "ROOT"))
			return _root();
		if (BA.fastSubCompare(sub, "SEARCHFOR"))
			return _searchfor((String) args[0]);
		if (BA.fastSubCompare(sub, "SUBTITLE"))
			return _subtitle();
		if (BA.fastSubCompare(sub, "TESTACTION"))
			return _testaction((String) args[0], args[1]);
		if (BA.fastSubCompare(sub, "TITLE"))
			return _title();
		if (BA.fastSubCompare(sub, "USENEXTID"))
			return _usenextid((dialog) args[0], (String) args[1]);
		if (BA.fastSubCompare(sub, "WRITEIDCARD"))
			return _writeidcard((dialog) args[0], (Map) args[1]);
		// Unknown names return SubNotFound.
		return BA.SubDelegator.SubNotFound;
	}

    // The access-control menu item on the people chosen when the menu opened (_ackeys): send them
    // now, report one person's card lost or stolen, or end the access of leavers.
    public static class ResumableSub_acm_Action extends BA.ResumableSub {
        /**
         * Each resumable class keeps its locals as fields and a numeric state; when a wait starts,
         * resume returns, and resume is later called again with the awaited values in result.
         */
        pageholders parent;
        MenuItemWrapper.ConcreteMenuItemWrapper _mi = null;
        List _keys = null;

        public ResumableSub_acm_Action(pageholders parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = -1;
                        _mi = (MenuItemWrapper.ConcreteMenuItemWrapper) AbsObjectWrapper.ConvertToWrapper(
                                new MenuItemWrapper.ConcreteMenuItemWrapper(), (MenuItem) Common.Sender(ba));
                        // The keys stored when the menu opened are used, not the current
                        // selection.
                        _keys = parent._ackeys;
                        switch (BA.switchObjectToInt(BA.ObjectToString(_mi.getTag()), "send", "lost", "leaver")) {
                            case 0:
                                state = 1;
                                // Only sending waits for completion; state 1 then refreshes so the
                                // list shows the new sync state.
                                Common.WaitFor("complete", ba, this, accesssync._sendnow(main._ds, _keys));
                                return;
                            case 1:
                                // Only the first key is used; the menu enables this item only for
                                // a single person.
                                accesssync._lostcard(main._ds, BA.ObjectToString(_keys.Get(0)));
                                break;
                            case 2:
                                accesssync._leaver(main._ds, _keys);
                                break;
                        }
                        // Lost card and leaver return without a refresh.
                        return;
                    case 1:
                        state = -1;
                        // accesssync reports the outcome itself
                        parent._refresh(false);
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    // Deletes the selected people from an external source: asks first, then removes them through
    // the source's DeleteRecords (queued for SQLite files), tells access sync and refreshes.
    public static class ResumableSub_DeleteExternal extends BA.ResumableSub {
        pageholders parent;
        List _keys = null;
        List _deleted = null;
        dialog _d = null;
        String _err;

        public ResumableSub_DeleteExternal(pageholders parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = -1;
                        // Read-only sources stop with the reason before anything else.
                        if (!main._ds._canwrite()) {
                            main._toast("The data source is read-only: " + main._ds._writereason(), "error");
                            return;
                        }
                        List rows = ui._tableselectedrows(parent._tv);
                        if (rows.getSize() == 0) {
                            main._toast("Select one or more cardholders first", "");
                            return;
                        }
                        _keys = new List();
                        _keys.Initialize();
                        // Keys come from all selected table rows, in selection order.
                        for (int i = 0; i < rows.getSize(); i++) {
                            _keys.Add(BA.ObjectToString(ui._rowkey((Object[]) rows.Get(i))));
                        }
                        _d = new dialog();
                        _d._initialize(ba, "Delete cardholder" + BA.ObjectToString(_keys.getSize() == 1 ? "" : "s"), "", 500.0);
                        // Declining the confirmation ends the routine without changes.
                        if (!_d._confirm("Permanently delete " + BA.NumberToString(_keys.getSize()) + " cardholder"
                                + BA.ObjectToString(_keys.getSize() == 1 ? "" : "s") + " from " + Common.QUOTE + main._ds._name()
                                + Common.QUOTE + "?" + parent._deletenames(_keys), "Delete", true)) {
                            return;
                        }
                        // collected before the delete, so access sync can be told who was removed
                        _deleted = parent._recordsof(_keys);
                        state = 1;
                        // Waits for DeleteRecords; its text result is read in state 1.
                        Common.WaitFor("complete", ba, this, main._ds._deleterecords(_keys));
                        return;
                    case 1:
                        state = -1;
                        // An empty text means success; any other text is shown and nothing is
                        // cleared.
                        _err = (String) result[0];
                        if (!_err.equals("")) {
                            main._toast("Nothing deleted - " + _err, "error");
                            return;
                        }
                        // Selection cleared because the person was removed; Refresh then selects
                        // the first row.
                        parent._selkey = "";
                        main._toast("Deleted " + BA.NumberToString(_keys.getSize()), "success");
                        accesssync._peopledeleted(main._ds, _deleted);
                        parent._refresh(false);
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    // Edits (or adds, with an empty key) a person of an external source, starting from the row
    // already loaded; the saved key becomes the selection.
    public static class ResumableSub_EditExternal extends BA.ResumableSub {
        pageholders parent;
        String _key;
        Map _known = null;
        String _saved;

        public ResumableSub_EditExternal(pageholders parent, String _key) {
            this.parent = parent;
            this._key = _key;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        _known = new Map();
                        _known.Initialize();
                        // The loaded row is the starting point; a new person, or a key that is not
                        // loaded, starts from an empty map.
                        if (parent._records.ContainsKey(_key)) {
                            _known = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) parent._records.Get(_key));
                        }
                        // The routine's "complete" carries the saved key, or "" when cancelled or
                        // refused.
                        Common.WaitFor("complete", ba, this, parent._editrecord(main._ds, _key, _known));
                        return;
                    case 1:
                        state = -1;
                        _saved = db._nz(result[0]);
                        // An empty result means cancelled or refused; the selection stays.
                        if (!_saved.equals("")) {
                            // The saved key becomes the selection, so the refresh selects and
                            // previews that person.
                            parent._selkey = _saved;
                            parent._refresh(false);
                        }
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    // Resumable routine behind the cardholder edit dialog: checks the data source, builds the
    // form fields, shows the dialog until the input is valid and saves the record.
    public static class ResumableSub_EditRecord extends BA.ResumableSub {
        pageholders parent;
        /**
         * The source to edit, the key ("" for new) and the row already loaded for that key.
         */
        datasource _ds;
        String _key;
        Map _known;
        boolean _isnew = false;
        Map _rec = null;
        /**
         * Name of the field recorded under "_badgeAuto" in the record, handled in states 13 to 21.
         */
        String _bk = "";
        String _keyfield = "";
        dialog _d = null;
        byte[] _oldphoto = null;
        List _fields = null;
        String _sitef = "";
        String _idf = "";
        String _isf = "";
        /**
         * _idf is the ID field, _isf and _exf the source's issue and expiry fields, and _f the
         * field the loop is on.
         */
        String _exf = "";
        String _f = "";
        boolean _iskeyf = false;
        String _cur = "";
        List _choices = null;
        boolean _isdept = false;
        boolean _issite = false;
        /**
         * Full text of the first flag option, "value|label"; the value before "|" becomes the
         * default.
         */
        String _yesopt = "";
        List _fo = null;
        /**
         * True while the form offers a Department column that the source does not have yet.
         */
        boolean _deptadd = false;
        List _deptlist = null;
        /**
         * Expiry rule text stored for this person before the edit; _curexp and _curiss are the
         * stored expiry and issue values.
         */
        String _wasrule = "";
        String _curexp = "";
        String _curiss = "";
        Map _r = null;
        dialog _qd = null;
        String _adderr;
        boolean _same = false;
        String[] _exr = null;
        dialog _qx = null;
        String _dateerr;
        String _err;
        String _newkey = "";
        /**
         * Loop variables for walking _fields, advanced in states 212 and 213.
         */
        BA.IterableList group30;
        int index30;
        int groupLen30;

        public ResumableSub_EditRecord(pageholders parent, datasource _ds, String _key, Map _known) {
            this.parent = parent;
            this._ds = _ds;
            this._key = _key;
            this._known = _known;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        continue;
                    case 1:
                        state = 4;
                        // Read-only sources end at once with "" so the caller keeps its selection.
                        if (!_ds._canwrite()) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        main._toast("The data source is read-only: " + _ds._writereason(), "error");
                        Common.ReturnFromResumableSub(this, "");
                        return;
                    case 4:
                        state = 5;
                        // Set before the form is built, so UseNextId looks up IDs in this source.
                        parent._editds = _ds;
                        _isnew = _key.equals("");
                        _rec = new Map();
                        _rec.Initialize();
                        continue;
                    case 5:
                        state = 10;
                        // Only existing people with a loaded row start from it; _withphoto adds
                        // the photo bytes the loaded row lacks.
                        if (!_isnew && _known.IsInitialized() && _known.getSize() > 0) {
                            state = 7;
                        }
                        continue;
                    case 7:
                        state = 10;
                        _rec = _ds._withphoto(_known);
                        continue;
                    case 10:
                        state = 11;
                        continue;
                    case 11:
                        state = 22;
                        // A "_badgeAuto" entry names a field whose value comes from the loaded
                        // row: it is copied back when that row has it and removed otherwise, and
                        // the marker itself is dropped so it never reaches the save.
                        if (_rec.ContainsKey("_badgeAuto")) {
                            state = 13;
                        }
                        continue;
                    case 13:
                        state = 14;
                        _bk = BA.ObjectToString(_rec.Get("_badgeAuto"));
                        continue;
                    case 14:
                        if (_known.ContainsKey(_bk)) {
                            state = 16;
                        } else {
                            state = 18;
                        }
                        continue;
                    case 16:
                        state = 21;
                        _rec.Put(_bk, _known.Get(_bk));
                        continue;
                    case 18:
                        state = 21;
                        _rec.Remove(_bk);
                        continue;
                    case 21:
                        state = 22;
                        _rec.Remove("_badgeAuto");
                        continue;
                    case 22:
                        state = 23;
                        _keyfield = _ds._keyfield();
                        _d = new dialog();
                        _d._initialize(ba, BA.ObjectToString(_isnew ? "New cardholder" : "Edit cardholder"),
                                "Saved into " + "\"" + _ds._name() + "\"", 800.0);
                        _d._setlayout(true, true);
                        _oldphoto = new byte[0];
                        continue;
                    case 23:
                        state = 32;
                        // Photo field only for sources that can store photos; _oldphoto keeps the
                        // current bytes to spot an unchanged photo later.
                        if (_ds._canwritephoto()) {
                            state = 25;
                        }
                        continue;
                    case 25:
                        state = 26;
                        continue;
                    case 26:
                        state = 31;
                        if (_rec.ContainsKey("Photo")) {
                            state = 28;
                        }
                        continue;
                    case 28:
                        state = 31;
                        _oldphoto = (byte[]) _rec.Get("Photo");
                        continue;
                    case 31:
                        state = 32;
                        _d._addphoto("Photo", "Photo", _oldphoto);
                        continue;
                    case 32:
                        state = 33;
                        _fields = new List();
                        _fields = _ds._writablefields();
                        _sitef = _ds._sitefield();
                        // The ID field is found by name ranking in _idfieldof; with no match, the
                        // key field is used if it is writable.
                        _idf = parent._idfieldof(_fields);
                        continue;
                    case 33:
                        state = 38;
                        if (_idf.equals("") && _fields.IndexOf(_keyfield) >= 0) {
                            state = 35;
                        }
                        continue;
                    case 35:
                        state = 38;
                        // the key itself serves as the ID field
                        _idf = _keyfield;
                        continue;
                    case 38:
                        state = 39;
                        _isf = _ds._issuefield();
                        _exf = _ds._expiryfield();
                        continue;
                    case 39:
                        // loop over the writable fields
                        group30 = _fields;
                        index30 = 0;
                        groupLen30 = group30.getSize();
                        state = 212;
                        continue;
                    case 41:
                        state = 42;
                        continue;
                    case 42:
                        state = 47;
                        // issue and expiry dates get their own expiry fields
                        if (_f.equalsIgnoreCase(_isf) || _f.equalsIgnoreCase(_exf)) {
                            state = 44;
                        }
                        continue;
                    case 44:
                        state = 213;
                        continue;
                    case 47:
                        state = 48;
                        // The key field gets no choices and is passed to _addtext with its own
                        // flag.
                        _iskeyf = _f.equalsIgnoreCase(_keyfield);
                        _cur = db._nz(_rec.Get(_f));
                        _choices = new List();
                        continue;
                    case 48:
                        state = 53;
                        if (!_iskeyf) {
                            state = 50;
                        }
                        continue;
                    case 50:
                        state = 53;
                        _choices = _ds._choicevalues(_f);
                        continue;
                    case 53:
                        state = 54;
                        _isdept = _f.equalsIgnoreCase("Department");
                        continue;
                    case 54:
                        state = 59;
                        if (_isdept) {
                            state = 56;
                        }
                        continue;
                    case 56:
                        state = 59;
                        // Department and site fields replace the source's choices with merged,
                        // de-duplicated lists.
                        _choices = parent._deptchoices(_ds, _f, _cur);
                        continue;
                    case 59:
                        state = 60;
                        _issite = !_sitef.equals("") && _f.equalsIgnoreCase(_sitef);
                        continue;
                    case 60:
                        state = 65;
                        if (_issite) {
                            state = 62;
                        }
                        continue;
                    case 62:
                        state = 65;
                        _choices = parent._sitechoices(_ds, _f, _cur);
                        continue;
                    case 65:
                        state = 66;
                        continue;
                    case 66:
                        // Order of the widget choice: flag field (combo of options), field with
                        // choices (pick list), the ID field (text with next-ID button), anything
                        // else plain text.
                        if (!_iskeyf && _ds._isflagfield(_f)) {
                            state = 68;
                        } else if (_choices.IsInitialized() && _choices.getSize() > 0) {
                            state = 74;
                        } else if (_f.equalsIgnoreCase(_idf)) {
                            state = 82;
                        } else {
                            state = 84;
                        }
                        continue;
                    case 68:
                        state = 69;
                        continue;
                    case 69:
                        state = 72;
                        if (_isnew && _cur.equals("")) {
                            state = 71;
                        }
                        continue;
                    case 71:
                        state = 72;
                        // new records default to the first flag option's value
                        _yesopt = BA.ObjectToString(_ds._flagoptions(_f, "").Get(0));
                        _cur = _yesopt.substring(0, _yesopt.indexOf("|"));
                        continue;
                    case 72:
                        state = 85;
                        _fo = new List();
                        _fo = _ds._flagoptions(_f, _cur);
                        _d._addcombo(_f, parent._caption(_f), _cur, _fo, false, true);
                        continue;
                    case 74:
                        state = 75;
                        _d._addchoice(_f, parent._caption(_f), _cur, _choices, !_issite && !_isdept, false, true);
                        continue;
                    case 75:
                        state = 80;
                        if (_issite) {
                            state = 77;
                        }
                        continue;
                    case 77:
                        state = 80;
                        // Site fields get a "+" that opens NewSite through callSub.
                        _d._setfieldbutton(_f, "add", "New site (e.g. Mobile)", parent, "NewSite");
                        continue;
                    case 80:
                        state = 85;
                        continue;
                    case 82:
                        state = 85;
                        _d._addtext(_f, parent._caption(_f), _cur, false, true);
                        // A blank ID is allowed on the form; after Save a next free one is
                        // offered.
                        _d._addhint(_f, "Blank = next free ID");
                        _d._setfieldbutton(_f, "add", "Use the next free " + parent._caption(_f), parent,
                                "UseNextId");
                        continue;
                    case 84:
                        state = 85;
                        _d._addtext(_f, parent._caption(_f), _cur, _iskeyf, true);
                        continue;
                    case 85:
                        state = 90;
                        // With more than six fields, each field spans three grid columns.
                        if (_fields.getSize() > 6) {
                            state = 87;
                        }
                        continue;
                    case 87:
                        state = 90;
                        _d._setspan(_f, 3);
                        continue;
                    case 90:
                        state = 213;
                        continue;
                    case 91:
                        state = 92;
                        // true when a new Department column is offered on the form
                        _deptadd = false;
                        continue;
                    case 92:
                        state = 105;
                        // The Department column is offered only when the source has writable
                        // fields, none is called Department, the source can add columns, and there
                        // are department names to pick.
                        if (_fields.getSize() > 0 && !parent._hasdeptfield(_fields) && _ds._canaddcolumn()) {
                            state = 94;
                        }
                        continue;
                    case 94:
                        state = 95;
                        _deptlist = new List();
                        _deptlist = parent._deptchoices(_ds, "Department", "");
                        continue;
                    case 95:
                        state = 104;
                        if (_deptlist.getSize() > 0) {
                            state = 97;
                        }
                        continue;
                    case 97:
                        state = 98;
                        _deptadd = true;
                        _d._addchoice("Department", "Department", "", _deptlist, false, false, true);
                        _d._addhint("Department", "New: added to " + _ds._name() + " when you save");
                        continue;
                    case 98:
                        state = 103;
                        if (_fields.getSize() > 6) {
                            state = 100;
                        }
                        continue;
                    case 100:
                        state = 103;
                        _d._setspan("Department", 3);
                        continue;
                    case 103:
                        state = 104;
                        continue;
                    case 104:
                        state = 105;
                        continue;
                    case 105:
                        state = 106;
                        // Rule stored for this key before editing; it is what _expiryfromform
                        // compares the chosen option with.
                        _wasrule = db._expiryruletext(_ds._sourceid(), _key);
                        _curexp = "";
                        _curiss = "";
                        continue;
                    case 106:
                        state = 111;
                        if (!_exf.equals("")) {
                            state = 108;
                        }
                        continue;
                    case 108:
                        state = 111;
                        _curexp = db._nz(_rec.Get(_exf));
                        continue;
                    case 111:
                        state = 112;
                        continue;
                    case 112:
                        state = 117;
                        if (!_isf.equals("")) {
                            state = 114;
                        }
                        continue;
                    case 114:
                        state = 117;
                        _curiss = db._nz(_rec.Get(_isf));
                        continue;
                    case 117:
                        state = 118;
                        parent._addexpiryfields(_d, _wasrule, _curexp, _curiss);
                        continue;
                    case 118:
                        state = 121;
                        if (_fields.getSize() > 6) {
                            state = 120;
                        }
                        continue;
                    case 120:
                        state = 121;
                        _d._setspan("_expiry", 3);
                        _d._setspan("_expiryDate", 3);
                        continue;
                    case 121:
                        state = 124;
                        // Only existing people get the NFC action and the edit context that
                        // _writeidcard reads.
                        if (!_isnew) {
                            state = 123;
                        }
                        continue;
                    case 123:
                        state = 124;
                        parent._editkey = _key;
                        parent._editname = db._nz(_rec.Get("FullName"));
                        parent._editidfield = parent._idfieldof(_fields);
                        parent._editsavedid = db._nz(_rec.Get(parent._editidfield));
                        _d._addaction("nfc", "NFC card", "Write to NFC card", "nfc",
                                "Writes the Employee ID to the card on the reader and links the card to this person",
                                parent, "WriteIdCard");
                        continue;
                    case 124:
                        state = 125;
                        _r = new Map();
                        // An uninitialized result means cancelled; every error path below re-shows
                        // the dialog and returns to state 125 to check again.
                        _r = _d._show();
                        continue;
                    case 125:
                        // an uninitialized result means the dialog was cancelled
                        state = 211;
                        if (_r.IsInitialized()) {
                            state = 127;
                        }
                        continue;
                    case 127:
                        state = 128;
                        continue;
                    case 128:
                        state = 135;
                        // A blank ID first triggers the next-ID offer; declining it is an error
                        // only when the ID field is the key field, otherwise the record saves
                        // without an ID.
                        if (!_idf.equals("") && db._nz(_r.Get(_idf)).trim().equals("")) {
                            state = 130;
                        }
                        continue;
                    case 130:
                        state = 131;
                        continue;
                    case 131:
                        state = 134;
                        if (!parent._offernextid(_d, _r, _idf, parent._caption(_idf))
                                && _idf.equalsIgnoreCase(_keyfield)) {
                            state = 133;
                        }
                        continue;
                    case 133:
                        _r = _d._showwitherror(parent._caption(_idf)
                                + " is required - type one, or click + for the next free one.");
                        state = 125;
                        continue;
                    case 134:
                        state = 135;
                        continue;
                    case 135:
                        state = 154;
                        // A Department value for the offered column needs the column first; a
                        // blank value is just dropped.
                        if (_deptadd && _r.ContainsKey("Department")) {
                            state = 137;
                        }
                        continue;
                    case 137:
                        state = 138;
                        continue;
                    case 138:
                        if (db._nz(_r.Get("Department")).trim().equals("")) {
                            state = 140;
                        } else {
                            state = 142;
                        }
                        continue;
                    case 140:
                        state = 153;
                        _r.Remove("Department");
                        continue;
                    case 142:
                        state = 143;
                        _qd = new dialog();
                        _qd._initialize(ba, "Add a Department column?", "", 520.0);
                        continue;
                    case 143:
                        if (_qd._ask("question", _ds._name() + " has no Department column yet." + "\n" + "\n"
                                + "Add one to its table, so each person's department is saved there and every PC shows it? Nothing else in the file changes.",
                                "Add Department", false)) {
                            state = 145;
                        } else {
                            state = 151;
                        }
                        continue;
                    case 145:
                        state = 146;
                        // Waits for the column to be added; resume continues in state 214, which
                        // copies the error text into _adderr and goes on to 146.
                        Common.WaitFor("complete", ba, this, _ds._addcolumn("Department"));
                        state = 214;
                        return;
                    case 146:
                        state = 149;
                        if (!_adderr.equals("")) {
                            state = 148;
                        }
                        continue;
                    case 148:
                        _r = _d._showwitherror("The Department column could not be added: " + _adderr);
                        state = 125;
                        continue;
                    case 149:
                        state = 152;
                        // Once the column exists, later passes through the loop do not ask again.
                        _deptadd = false;
                        continue;
                    case 151:
                        state = 152;
                        _r.Remove("Department");
                        continue;
                    case 152:
                        state = 153;
                        continue;
                    case 153:
                        state = 154;
                        continue;
                    case 154:
                        state = 163;
                        if (_r.ContainsKey("Photo")) {
                            state = 156;
                        }
                        continue;
                    case 156:
                        state = 157;
                        // A photo identical to the stored bytes is dropped, so an unchanged photo
                        // is not written again.
                        _same = BA.ObjectToBoolean(main._eng.RunMethod("sameBytes",
                                new Object[]{_r.Get("Photo"), _oldphoto}));
                        continue;
                    case 157:
                        state = 162;
                        if (_same) {
                            state = 159;
                        }
                        continue;
                    case 159:
                        state = 162;
                        _r.Remove("Photo");
                        continue;
                    case 162:
                        state = 163;
                        continue;
                    case 163:
                        state = 164;
                        // [0] = rule, [1] = expiry date, [2] = error message
                        _exr = parent._expiryfromform(_r, _wasrule, _curexp);
                        continue;
                    case 164:
                        state = 167;
                        if (!_exr[2].equals("")) {
                            state = 166;
                        }
                        continue;
                    case 166:
                        _r = _d._showwitherror(_exr[2]);
                        state = 125;
                        continue;
                    case 167:
                        state = 168;
                        _r.Remove("_expiry");
                        _r.Remove("_expiryDate");
                        continue;
                    case 168:
                        state = 185;
                        // A date to save but no expiry column: the user may add the date columns,
                        // and otherwise must pick a months option or no expiry.
                        if (_ds._expiryfield().equals("") && !_exr[1].equals("")) {
                            state = 170;
                        }
                        continue;
                    case 170:
                        state = 171;
                        continue;
                    case 171:
                        if (_ds._canaddcolumn()) {
                            state = 173;
                        } else {
                            state = 183;
                        }
                        continue;
                    case 173:
                        state = 174;
                        _qx = new dialog();
                        _qx._initialize(ba, "Add IssueDate and ExpiryDate columns?", "", 520.0);
                        continue;
                    case 174:
                        state = 177;
                        if (!_qx._ask("question", _ds._name() + " has no expiry date column yet." + "\n" + "\n"
                                + "Add IssueDate and ExpiryDate to its table, so each card's dates are saved with the person and every PC shows them? Nothing else in the file changes.",
                                "Add the columns", false)) {
                            state = 176;
                        }
                        continue;
                    case 176:
                        _r = _d._showwitherror("The expiry date can't be saved without an ExpiryDate column - choose a months option or No expiry, or add the columns.");
                        state = 125;
                        continue;
                    case 177:
                        state = 178;
                        // Resume continues in state 215 with the error text in _dateerr.
                        Common.WaitFor("complete", ba, this, _ds._adddatecolumns());
                        state = 215;
                        return;
                    case 178:
                        state = 181;
                        if (!_dateerr.equals("")) {
                            state = 180;
                        }
                        continue;
                    case 180:
                        _r = _d._showwitherror("The date columns could not be added: " + _dateerr);
                        state = 125;
                        continue;
                    case 181:
                        state = 184;
                        continue;
                    case 183:
                        _r = _d._showwitherror(_ds._name()
                                + " has no expiry date column and the app can't add one - choose a months option or No expiry.");
                        state = 125;
                        continue;
                    case 184:
                        state = 185;
                        continue;
                    case 185:
                        state = 190;
                        if (!_ds._expiryfield().equals("")) {
                            state = 187;
                        }
                        continue;
                    case 187:
                        state = 190;
                        // The expiry column always gets the computed value, "" included, so
                        // clearing the expiry is saved too.
                        _r.Put(_ds._expiryfield(), _exr[1]);
                        continue;
                    case 190:
                        state = 191;
                        main._toast("Saving to " + _ds._name() + "...", "");
                        // Resume continues in state 216 with the save's error text in _err; an
                        // error re-shows the dialog.
                        Common.WaitFor("complete", ba, this, _ds._saverecord(_key, _r, _rec));
                        state = 216;
                        return;
                    case 191:
                        state = 194;
                        if (!_err.equals("")) {
                            state = 193;
                        }
                        continue;
                    case 193:
                        _r = _d._showwitherror(_err);
                        state = 125;
                        continue;
                    case 194:
                        state = 195;
                        // The key is read back from the saved values; if the form did not hold it,
                        // the old key is kept.
                        _newkey = db._nz(_r.Get(_keyfield));
                        continue;
                    case 195:
                        state = 200;
                        if (_newkey.equals("")) {
                            state = 197;
                        }
                        continue;
                    case 197:
                        state = 200;
                        _newkey = _key;
                        continue;
                    case 200:
                        state = 201;
                        continue;
                    case 201:
                        state = 206;
                        // A changed key moves the stored expiry rule before the new rule is
                        // written under the new key.
                        if (!_key.equals("") && !_newkey.equals(_key)) {
                            state = 203;
                        }
                        continue;
                    case 203:
                        state = 206;
                        db._moveexpiryrule(_ds._sourceid(), _key, _newkey);
                        continue;
                    case 206:
                        state = 207;
                        db._setexpiryrule(_ds._sourceid(), _newkey, _exr[0]);
                        continue;
                    case 207:
                        state = 210;
                        if (!_isnew) {
                            state = 209;
                        }
                        continue;
                    case 209:
                        state = 210;
                        // Access sync is told of a key change and given the status from before the
                        // edit; new people are not reported here.
                        accesssync._keychanged(_ds._sourceid(), _key, _newkey);
                        accesssync._personsaved(_ds, _newkey, db._nz(_rec.Get("Status")));
                        continue;
                    case 210:
                        state = 125;
                        main._toast(BA.ObjectToString(_isnew ? "Cardholder added to " : "Saved to ") + _ds._name(),
                                "success");
                        // The new key is returned to the waiting caller, which selects it.
                        Common.ReturnFromResumableSub(this, _newkey);
                        return;
                    case 211:
                        state = -1;
                        Common.ReturnFromResumableSub(this, "");
                        return;
                    case 212:
                        state = 91;
                        // While items remain, the next field goes to state 41; after the last one,
                        // state 91 adds the Department and expiry parts.
                        if (index30 < groupLen30) {
                            state = 41;
                            _f = BA.ObjectToString(group30.Get(index30));
                        }
                        continue;
                    case 213:
                        state = 212;
                        index30++;
                        continue;
                    case 214:
                        state = 146;
                        _adderr = (String) result[0];
                        continue;
                    case 215:
                        state = 178;
                        _dateerr = (String) result[0];
                        continue;
                    case 216:
                        state = 191;
                        _err = (String) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

public static class ResumableSub_Refresh extends BA.ResumableSub {
    /**
     * Reloads the records for the current filters and rebuilds the table. force is passed on to
     * main._ds._loadrecords.
     */
    public ResumableSub_Refresh(pageholders parent,boolean _force) {
        this.parent = parent;
        this._force = _force;
    }
    pageholders parent;
    boolean _force;
    /**
     * _dept is the chosen department id (0 = all) and _status the status filter ("" = all).
     */
    int _dept = 0;
    String _status = "";
    /**
     * This run's load number; a newer refresh started while this one waits makes it give up when
     * its rows arrive.
     */
    int _myseq = 0;
    /**
     * Rows returned by the load, also kept as _loadedrows for counting.
     */
    List _rows;
    /**
     * Count of people in the department from _countchecks; -1 when no check is active, which picks
     * the plain subtitle.
     */
    int _cktotal = 0;
    Map _cc = null;
    String _sitekey = "";
    /**
     * Table index of _selkey after refilling, -1 if absent.
     */
    int _selindex = 0;
    Map _r = null;
    int _i = 0;
    Object[] _row = null;
    String _rk = "";
    int _showfrom = 0;
    // state of the "For Each r In rows" loop
    BA.IterableList group;
    int index;
    int groupLen;
    // state of the "For i = 0 To tv.Items.Size - 1" loop
    int step;
    int limit;

    @Override
    public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
return;

case 0:
this.state = 1;
//BA.debugLine="Private Sub Refresh(force As Boolean)"
//BA.debugLine="If loading Then Return"
if (true) break;

case 1:
this.state = 6;
// Refreshes raised while _activate refills the combos stop here.
if (parent._loading) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
if (true) return ;
if (true) break;

case 6:
this.state = 7;
;
//BA.debugLine="Dim dept As Int = 0"
_dept = (int) (0);
//BA.debugLine="If cbDept.SelectedIndex > 0 Then dept = deptIds.Get(cbDept.SelectedIndex)"
if (true) break;

case 7:
this.state = 12;
if (parent._cbdept.getSelectedIndex()>0) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 12;
_dept = (int)(BA.ObjectToNumber(parent._deptids.Get(parent._cbdept.getSelectedIndex())));
if (true) break;

case 12:
this.state = 13;
;
//BA.debugLine="Dim status As String = \"\""
_status = "";
//BA.debugLine="If cbStatus.SelectedIndex <= 0 Then"
if (true) break;

case 13:
this.state = 18;
// Index 0 (current) uses the "current" status value; 1 (all statuses) leaves ""; 2 and up use the
// item text as the status.
if (parent._cbstatus.getSelectedIndex()<=0) { 
this.state = 15;
}else if(parent._cbstatus.getSelectedIndex()>1) { 
this.state = 17;
}if (true) break;

case 15:
this.state = 18;
_status = db._status_current;
if (true) break;

case 17:
this.state = 18;
_status = BA.ObjectToString(parent._cbstatus.getItems().Get(parent._cbstatus.getSelectedIndex()));
if (true) break;

case 18:
this.state = 19;
;
//BA.debugLine="loadSeq = loadSeq + 1"
parent._loadseq = (int) (parent._loadseq+1);
//BA.debugLine="Dim mySeq As Int = loadSeq"
_myseq = parent._loadseq;
//BA.debugLine="preparechecks"
parent._preparechecks();
//BA.debugLine="waiting = True"
parent._waiting = Common.True;
//BA.debugLine="waitArgs = CreateMap(\"search\": tfSearch.Text, \"dept\": dept, \"status\": status)"
parent._waitargs = Common.createMap(new Object[] {(Object)("search"),(Object)(parent._tfsearch.getText()),(Object)("dept"),(Object)(_dept),(Object)("status"),(Object)(_status)});
//BA.debugLine="If ds.downloading And ds.partial.IsInitialized Then"
if (true) break;

case 19:
this.state = 22;
// If a download is already under way, the rows received so far are shown at once; _waiting lets
// later batches join through _partialrows.
if (main._ds._downloading && main._ds._partial.IsInitialized()) { 
this.state = 21;
}if (true) break;

case 21:
this.state = 22;
//BA.debugLine="records.Clear"
parent._records.Clear();
//BA.debugLine="tv.Items.Clear"
parent._tv.getItems().Clear();
//BA.debugLine="showPartial(ds.partial)"
parent._showpartial(main._ds._partial);
if (true) break;

case 22:
this.state = 27;
;
//BA.debugLine="If tv.Items.Size = 0 Then"
if (parent._tv.getItems().getSize()==0) { 
this.state = 24;
;}if (true) break;

case 24:
this.state = 27;
//BA.debugLine="ui.TablePlaceholder(tv, IIf(ds.islocal, \"Loading cardholders...\", \"Downloading the cardholders...\"))"
ui._tableplaceholder(parent._tv,BA.ObjectToString((main._ds._islocal()?"Loading cardholders...":"Downloading the cardholders...")));
if (true) break;

case 27:
this.state = 28;
;
//BA.debugLine="Wait For (ds.loadRecords(tfSearch.Text, dept, status, force)) Complete (rows As List)"
Common.WaitFor("complete", ba, this, main._ds._loadrecords(parent._tfsearch.getText(),_dept,_status,_force));
this.state = 84;
return;
case 84:
this.state = 28;
_rows = (List) result[0];
;
//BA.debugLine="If mySeq <> loadSeq Then Return"
if (true) break;

case 28:
this.state = 33;
// A newer refresh has started, so these rows are dropped and _waiting stays as that refresh set
// it.
if (_myseq!=parent._loadseq) { 
this.state = 30;
;}if (true) break;

case 30:
this.state = 33;
if (true) return ;
if (true) break;

case 33:
this.state = 34;
;
//BA.debugLine="waiting = False"
parent._waiting = Common.False;
//BA.debugLine="loadedRows = rows"
parent._loadedrows = _rows;
//BA.debugLine="loadedDept = dept"
parent._loadeddept = _dept;
//BA.debugLine="Dim cktotal As Int = -1"
_cktotal = (int) (-1);
//BA.debugLine="If check <> \"\" Then" - verifies that the remembered check still exists
if (true) break;

case 34:
this.state = 43;
// A remembered check that the current source no longer offers is cleared; "any" always stays.
if (parent._check.equals("") == false) { 
this.state = 36;
}if (true) break;

case 36:
this.state = 37;
//BA.debugLine="If check <> \"any\" And checklist.IndexOf(check) < 0 Then check = \"\""
if (true) break;

case 37:
this.state = 42;
if (parent._check.equals("any")==false && parent._checklist().IndexOf((Object)(parent._check))<0) { 
this.state = 39;
}if (true) break;

case 39:
this.state = 42;
parent._check = "";
if (true) break;

case 42:
this.state = 43;
;
//BA.debugLine="Dim cc As Map = countchecks"
_cc = new Map();
// Counting also rebuilds _ckshown, which the strip's wording and the "any" filter read.
_cc = parent._countchecks();
//BA.debugLine="cktotal = cc.Get(\"all\")"
_cktotal = (int)(BA.ObjectToNumber(_cc.Get((Object)("all"))));
if (true) break;

case 43:
this.state = 44;
;
//BA.debugLine="ui.TablePlaceholder(tv, \"No cardholders match - click New cardholder or Import CSV.\")"
ui._tableplaceholder(parent._tv,"No cardholders match - click New cardholder or Import CSV.");
//BA.debugLine="Dim siteKey As String = ds.siteField"
_sitekey = main._ds._sitefield();
//BA.debugLine="ShowSourceColumns(siteKey)"
parent._showsourcecolumns(_sitekey);
//BA.debugLine="records.Clear"
parent._records.Clear();
//BA.debugLine="tv.Items.Clear"
parent._tv.getItems().Clear();
//BA.debugLine="Dim selIndex As Int = -1"
_selindex = (int) (-1);
if (true) break;

case 44:
this.state = 47;
//BA.debugLine="For Each r As Map In rows"
_r = new Map();
this.group = _rows;
this.index = 0;
this.groupLen = this.group.getSize();
;
this.state = 85;
if (true) break;

case 46:
this.state = 86;
//BA.debugLine="addRow(r, dept, siteKey)"
parent._addrow(_r,_dept,_sitekey);
if (true) break;

case 47:
this.state = 48;
;
//BA.debugLine="ui.ResortTable(tv)"
ui._resorttable(parent._tv);
//BA.debugLine="For i = 0 To tv.Items.Size - 1"
if (true) break;

case 48:
this.state = 55;
this.step = 1;
this.limit = (int) (parent._tv.getItems().getSize()-1);
_i = (int) (0) ;
this.state = 87;
if (true) break;

case 50:
this.state = 51;
_row = (Object[])(parent._tv.getItems().Get(_i));
//BA.debugLine="Dim rk As String = ui.RowKey(row)"
_rk = BA.ObjectToString(ui._rowkey(_row));
if (true) break;

case 51:
this.state = 54;
// The first row whose key equals _selkey is remembered and the search stops.
if (_rk.equals(parent._selkey)) { 
this.state = 53;
}if (true) break;

case 53:
this.state = 54;
_selindex = _i;
this.state = 55;
if (true) break;

case 54:
this.state = 88;
;
if (true) break;

case 55:
this.state = 64;
;
//BA.debugLine="If currentPage = \"cardholders\" Then"
if (main._currentpage.equals("cardholders")) { 
this.state = 57;
}if (true) break;

case 57:
this.state = 58;
//BA.debugLine="If check <> \"\" And cktotal >= 0 Then"
if (true) break;

case 58:
this.state = 63;
// With a check active the subtitle reads "N of M", where M is everyone in the department and N the
// rows left after the check.
if (parent._check.equals("")==false && _cktotal>=0) { 
this.state = 60;
}else {
this.state = 62;
}if (true) break;

case 60:
this.state = 63;
//BA.debugLine="setSubtitle(tv.Items.Size & \" of \" & cktotal & \" cardholders - \" & ds.name)"
main._setsubtitle(BA.NumberToString(parent._tv.getItems().getSize())+" of "+BA.NumberToString(_cktotal)+" cardholders - "+main._ds._name());
if (true) break;

case 62:
this.state = 63;
//BA.debugLine="setSubtitle(tv.Items.Size & \" cardholder\" & IIf(tv.Items.Size = 1, \"\", \"s\") & \" - \" & ds.name)"
main._setsubtitle(BA.NumberToString(parent._tv.getItems().getSize())+" cardholder"+BA.ObjectToString((parent._tv.getItems().getSize()==1?"":"s"))+" - "+main._ds._name());
if (true) break;

case 63:
this.state = 64;
;
if (true) break;

case 64:
this.state = 65;
;
//BA.debugLine="showCheckStrip"
parent._showcheckstrip();
//BA.debugLine="If selIndex < 0 And scrollToSel Then"
if (true) break;

case 65:
this.state = 72;
// The focused person is not listed: the first try switches the status filter to all statuses,
// which raises the combo event and a new refresh with _scrolltosel still set.
if (_selindex<0 && parent._scrolltosel) { 
this.state = 67;
}if (true) break;

case 67:
this.state = 68;
//BA.debugLine="If cbStatus.SelectedIndex <> 1 Then cbStatus.SelectedIndex = 1 : Return"
if (true) break;

case 68:
this.state = 71;
if (parent._cbstatus.getSelectedIndex()!=1) { 
this.state = 70;
}if (true) break;

case 70:
this.state = 71;
parent._cbstatus.setSelectedIndex((int) (1));
if (true) return ;
if (true) break;

case 71:
this.state = 72;
;
//BA.debugLine="scrollToSel = False"
parent._scrolltosel = Common.False;
//BA.debugLine="toast(\"That person is not in \" & QUOTE & ds.name & QUOTE, \"error\")"
main._toast("That person is not in "+"\""+main._ds._name()+"\"","error");
if (true) break;

case 72:
this.state = 83;
// The remembered row is reselected; otherwise the first row is selected, and an empty table clears
// the selection and the preview.
if (_selindex>=0) { 
this.state = 74;
}else if(parent._tv.getItems().getSize()>0) { 
this.state = 80;
}else {
this.state = 82;
}if (true) break;

case 74:
this.state = 75;
//BA.debugLine="tv.SelectedRow = selIndex"
parent._tv.setSelectedRow(_selindex);
//BA.debugLine="If scrollToSel Then"
if (true) break;

case 75:
this.state = 78;
if (parent._scrolltosel) { 
this.state = 77;
}if (true) break;

case 77:
this.state = 78;
//BA.debugLine="scrollToSel = False"
parent._scrolltosel = Common.False;
//BA.debugLine="Dim showFrom As Int = Max(0, selIndex - 3)"
_showfrom = (int) (Common.Max(0,_selindex-3));
//BA.debugLine="j(tv).RunMethod(\"scrollTo\", Array(showFrom))"
ui._j(parent._tv.getObject()).RunMethod("scrollTo",new Object[]{(Object)(_showfrom)});
if (true) break;

case 78:
this.state = 83;
;
if (true) break;

case 80:
this.state = 83;
//BA.debugLine="tv.SelectedRow = 0"
parent._tv.setSelectedRow((int) (0));
if (true) break;

case 82:
this.state = 83;
//BA.debugLine="selKey = \"\""
parent._selkey = "";
//BA.debugLine="updatepreview"
parent._updatepreview();
if (true) break;

case 83:
this.state = -1;
;
//BA.debugLine="End Sub"
if (true) break;

case 85:
this.state = 47;
// While rows remain, state 46 adds the next one; afterwards state 47 sorts.
if (this.index < this.groupLen) {
this.state = 46;
_r = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(this.group.Get(index))));}
if (true) break;

case 86:
this.state = 85;
this.index++;
if (true) break;

case 87:
this.state = 55;
// The search loop runs over every table index; state 53 leaves it early once the key is found.
if ((step > 0 && _i <= limit) || (step < 0 && _i >= limit)) this.state = 50;
if (true) break;

case 88:
this.state = 87;
_i = ((int)(0 + _i + step)) ;
if (true) break;
}
}
}
}
}
