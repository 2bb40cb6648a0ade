package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.MenuItemWrapper;
import anywheresoftware.b4j.objects.ProgressIndicatorWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.Button;

// Cardholders workspace: the records of the active data source in a table, with filters,
// missing-data checks and access-control actions.
public class pageholders extends B4AClass.ImplB4AClass implements BA.SubDelegator{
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
public List _deptids = null;
public List _tplids = null;
public Map _records = null;
public LabelWrapper _lblbanner = null;
public List _editbuttons = null;
public ImageViewWrapper _ivpreview = null;
public LabelWrapper _lblname = null;
public LabelWrapper _lblmeta = null;
public ButtonWrapper _btnfront = null;
public ButtonWrapper _btnback = null;
public String _side = "";
public String _selkey = "";
public boolean _loading = false;
public int _seenstarttpl = 0;
public boolean _richcells = false;
public int _loadseq = 0;
public boolean _scrolltosel = false;
public String _editkey = "";
public String _editname = "";
public String _editidfield = "";
public String _editsavedid = "";
public datasource _editds = null;
public ButtonWrapper _btnaccess = null;
public List _ackeys = null;
public JavaObject _dlstrip = null;
public LabelWrapper _lbldl = null;
public LabelWrapper _lbldldetail = null;
public ProgressIndicatorWrapper.ProgressBarWrapper _bardl = null;
public boolean _waiting = false;
public Map _waitargs = null;
public String _check = "";
public JavaObject _checkstrip = null;
public LabelWrapper _lblcheck = null;
public LabelWrapper _lblcheckdetail = null;
public List _loadedrows = null;
public int _loadeddept = 0;
public String _ckidfield = "";
public String _cksitefield = "";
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
private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pageholders", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", com.elranex.garmedor.pageholders.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

/**
 * Keys come from the table selection. With none selected, a toast is shown and no menu opens.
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
// The selection is kept in _ackeys for the acm menu handler, which runs after this method has
// returned.
_ackeys = _keys;
_systemname = _accesssync._systemname(_accesssync._config());
_menu = new anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper();
_menu.Initialize(ba,"acm");
// The label counts the people. One key gives "Send to " plus the system name; three keys give
// "Send 3 people to " plus the name.
_acitem(_menu,"send",BA.ObjectToString((_keys.getSize()==1?("Send to "+_systemname):("Send "+BA.NumberToString(_keys.getSize())+" people to "+_systemname))),"key",__c.True);
// Reporting a lost or stolen card is enabled only when exactly one cardholder is selected.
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
 * Every item raises the same "acm" event, so the tag is the only thing that tells the actions
 * apart.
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
public void  _acm_action() throws Exception{
new ResumableSub_acm_Action(this).resume(ba, null);
}
public void  _complete(boolean _cancelled) throws Exception{
}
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
// _loading stays true for the whole rebuild of the department and template lists and is cleared
// once both are filled.
_loading = __c.True;
_on = _accesssync._ison();
_btnaccess.setVisible(_on);
// Turning off setManaged as well as visibility means the hidden button takes no space in the
// layout.
_ui._j(_btnaccess.getObject()).RunMethod("setManaged",new Object[]{(Object)(_on)});
_kept = (int) (0);
if (_cbdept.getSelectedIndex()>0) { 
// Index 0 is "All departments" with id 0, so only a real department id is remembered.
_kept = (int)(BA.ObjectToNumber(_deptids.Get(_cbdept.getSelectedIndex())));};
_cbdept.getItems().Clear();
// _deptids is kept index-for-index with the combo items. Both are cleared here and refilled in the
// same order.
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
if (_id==_kept) { 
// The remembered department is reselected by id, not by position. For example, with ids [0, 3, 7,
// 5] and 5 remembered, index 3 is chosen. If the department has gone, _want stays 0, which is "All
// departments".
_want = (int) (_deptids.getSize()-1);};
 }
};
_cbdept.setSelectedIndex(_want);
_start = _db._starttemplateid();
_keptt = _start;
// keep the chosen template unless the start template has changed since the last visit
if (_cbtpl.getSelectedIndex()>=0 && _start==_seenstarttpl) { 
// With no template selected (index -1), the start template is used.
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
// With no templates, nothing is selected and the combo stays empty.
if (_cbtpl.getItems().getSize()>0) { 
_cbtpl.setSelectedIndex(_want);};
_loading = __c.False;
_local = _main._ds._islocal();
_canwrite = _main._ds._canwrite();
_b = new ButtonWrapper();
{
final anywheresoftware.b4a.BA.IterableList group62 = _editbuttons;
final int groupLen62 = group62.getSize()
;int index62 = 0;
;
for (; index62 < groupLen62;index62++){
_b.setObject((Button)(group62.Get(index62)));
_tag = BA.ObjectToString(_b.getTag());
// Import buttons depend on the source being local. Every other edit button depends only on whether
// the source can be written.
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
_lblbanner.setVisible(__c.Not(_local));
_ui._j(_lblbanner.getObject()).RunMethod("setManaged",new Object[]{(Object)(__c.Not(_local))});
// The warning style applies only to an external source that is read-only. A local source hides the
// banner entirely.
_ui._setclass((Object)(_lblbanner.getObject()),"banner-warn",(boolean)(__c.Not(_local)&&__c.Not(_canwrite)));
if (__c.Not(_local) && _canwrite) { 
_lblbanner.setText("Records come from "+__c.QUOTE+_main._ds._name()+__c.QUOTE+". New, Edit, Delete and photos are saved straight into that database.");
 }else if(__c.Not(_local)) { 
_lblbanner.setText("Records come from "+__c.QUOTE+_main._ds._name()+__c.QUOTE+" and are read-only here ("+_main._ds._writereason()+"). Photos you take are saved locally and used when printing.");
 };
_refresh(__c.False);
return "";
}
public String  _addexpiryfields(dialog _d,String _row,String _expirydate,String _issuedate) throws Exception{
String _issue = "";
_d._addcombo("_expiry","Card expiry",_row,_db._expirychoices(),__c.True,__c.True);
_d._adddate("_expiryDate","Expiry date",_db._datekey(_expirydate),__c.False,__c.True);
_d._addhint("_expiryDate","Months: set when the card is printed");
_issue = _db._datekey(_issuedate);
// An empty issue date is shown as "not printed yet" instead of a formatted date.
_d._addinfo("Issue date: "+BA.ObjectToString((_issue.equals("")?"not printed yet":(_formatdate(_issue))))+" - the day the card is printed. 12 / 24 / 36 months count from the first print; printing again keeps an expiry date that hasn't passed.",__c.False);
return "";
}
public String  _addnew() throws Exception{
if (_main._ds._canwrite()) { 
_edit("");
 }else {
_main._toast("The active data source is read-only: "+_main._ds._writereason(),"error");
 };
return "";
}
public String  _addrow(Map _r,int _scope,String _notefield) throws Exception{
String _key = "";
String _note = "";
Object _avatar = null;
Object _statusview = null;
Object _deptview = null;
anywheresoftware.b4j.object.JavaObject _jo = null;
LabelWrapper _av = null;
_key = BA.ObjectToString(_r.Get((Object)("_key")));
// Every record is stored by key before any filter runs, so rows that are hidden by a filter can
// still be found in _records.
_records.Put((Object)(_key),(Object)(_r.getObject()));
if (_scope>0) { 
// external sources are filtered here by the selected department's name
if (_main._ds._islocal()==__c.False) { 
// The record's department is compared with the text of the selected combo item, so this depends on
// the names matching exactly.
if ((_db._nz(_r.Get((Object)("Department")))).equals(BA.ObjectToString(_cbdept.getItems().Get(_cbdept.getSelectedIndex())))==__c.False) { 
return "";
 };
 };
 };
// When a missing-data check is active, only records that fail to pass it are skipped.
if ((_check).equals("") == false && _checkpasses(_r)==__c.False) { 
return "";
 };
_note = "";
if ((_notefield).equals("") == false) { 
_note = _db._nz(_r.Get((Object)(_notefield)));};
_statusview = new Object();
_deptview = new Object();
// Rich cells pass plain values (status as text) for the table to render. Otherwise the avatar,
// department pill and status pill are built here as nodes.
if (_richcells) { 
_avatar = _ui._richavatar(_db._nz(_r.Get((Object)("FullName"))),_initials(_r),_db._nz(_r.Get((Object)("DeptColour"))));
_deptview = _ui._richpill(_db._nz(_r.Get((Object)("Department"))),_db._nz(_r.Get((Object)("DeptColour"))));
_statusview = _db._nz(_r.Get((Object)("Status")));
 }else {
_jo = _ui._newhbox((double)(8));
_av = _ui._lbl(_initials(_r),"pill");
_ui._style(_av.getObject(),("-fx-background-color: "+BA.ObjectToString(_r.Get((Object)("DeptColour")))+"; -fx-background-radius: 14; -fx-min-width: 28; -fx-min-height: 28; -fx-alignment: center; -fx-padding: 0;"));
_ui._add((Object)(_jo.getObject()),_av.getObject());
_ui._add((Object)(_jo.getObject()),_ui._lbl(BA.ObjectToString(_r.Get((Object)("FullName"))),"").getObject());
_avatar = _jo.getObject();
_deptview = (Object)("");
// A record with an empty department gets an empty string instead of a pill.
if ((_db._nz(_r.Get((Object)("Department")))).equals("") == false) { 
_deptview = _ui._pill(BA.ObjectToString(_r.Get((Object)("Department"))),BA.ObjectToString(_r.Get((Object)("DeptColour")))).getObject();};
_statusview = _ui._statuspill(BA.ObjectToString(_r.Get((Object)("Status")))).getObject();
 };
// There are 11 values in table column order, with the record key last. Any change here must match
// the table's columns.
_tv.getItems().Add((Object)(new Object[]{_avatar,_r.Get((Object)("EmployeeID")),_r.Get((Object)("JobTitle")),(Object)(_note),_deptview,_r.Get((Object)("CardNumber")),(Object)(_formatdate(_r.Get((Object)("IssueDate")))),(Object)(_formatdate(_r.Get((Object)("ExpiryDate")))),_statusview,_db._nz(_r.Get((Object)("PrintCount"))),(Object)(_key)}));
return "";
}
/**
 * Toolbar buttons all raise "tb" events, and the key is stored as the tag to identify them.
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
public String  _caption(String _key) throws Exception{
String _s = "";
// split camel case and runs of capitals into words
_s = __c.Regex.Replace("([a-z])([A-Z])",_key,"$1 $2");
_s = __c.Regex.Replace("([A-Z]+)([A-Z][a-z])",_s,"$1 $2");
return _s.replace("_"," ");
}
public String  _checkitem(anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper _menu,String _tag,String _text,boolean _enabled) throws Exception{
anywheresoftware.b4j.objects.MenuItemWrapper.ConcreteMenuItemWrapper _mi = null;
_mi = new anywheresoftware.b4j.objects.MenuItemWrapper.ConcreteMenuItemWrapper();
_mi.Initialize(ba,_text,"chkm");
_mi.setTag((Object)(_tag));
_mi.setEnabled(_enabled);
// The active check gets a tick. Everyone uses the tag "", so it is ticked when no check is active.
if ((_tag).equals(_check)) { 
_ui._j(_mi.getObject()).RunMethod("setGraphic",new Object[]{(Object)(_ui._icon("check",(double)(14)).getObject())});
 };
_menu.getMenuItems().Add((Object)(_mi.getObject()));
return "";
}
public String  _checklabel(String _k) throws Exception{
// "" means no check (Everyone). Any key other than "empty" or "any" is labelled "No " plus its
// noun.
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
public List  _checklist() throws Exception{
List _l = null;
boolean _printoff = false;
List _cols = null;
_l = new List();
_l.Initialize();
// These four checks are always offered.
_l.AddAll(__c.ArrayToList(new String[]{"empty","name","id","photo"}));
// external sources only offer checks for the fields they have
_printoff = _main._ds._islocal()==__c.False;
_cols = _main._ds._fieldnames();
if (_printoff==__c.False || _cols.IndexOf((Object)("JobTitle"))>=0) { 
_l.Add((Object)("job"));};
if (_printoff==__c.False || _cols.IndexOf((Object)("Department"))>=0) { 
_l.Add((Object)("dept"));};
if ((_cksitefield).equals("") == false) { 
// The site check is offered only when a site field has been found.
_l.Add((Object)("site"));};
if (_printoff==__c.False || _cols.IndexOf((Object)("CardNumber"))>=0) { 
_l.Add((Object)("card"));};
// The expiry check is always offered.
_l.Add((Object)("expiry"));
return _l;
}
public String  _checkmenu(anywheresoftware.b4j.objects.ButtonWrapper _src) throws Exception{
anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper _menu = null;
Map _cnt = null;
String _k = "";
int _n = 0;
anywheresoftware.b4j.object.JavaObject _sep = null;
anywheresoftware.b4j.object.JavaObject _jw = null;
// The checks are prepared before counting, so that the counts and the listed items come from the
// same state.
_preparechecks();
_cnt = _countchecks();
_menu = new anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper();
_menu.Initialize(ba,"chkm");
_checkitem(_menu,"","Everyone ("+BA.ObjectToString(_cnt.Get((Object)("all")))+")",__c.True);
try {
_sep = new anywheresoftware.b4j.object.JavaObject();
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
// A check with no entry in the counts is treated as 0.
_n = (int) (BA.ObjectToNumber(_cnt.GetDefault((Object)(_k),(Object)(0))));
// an item stays enabled while it is the active check, even with nothing left to show
_checkitem(_menu,_k,_checklabel(_k)+" ("+BA.NumberToString(_n)+")",_n>0 || (_check).equals(_k));
 }
;
_n = (int) (BA.ObjectToNumber(_cnt.Get((Object)("any"))));
_checkitem(_menu,"any",_checklabel("any")+" ("+BA.NumberToString(_n)+")",_n>0 || (_check).equals("any"));
try {
_jw = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _menu.getObject());
_jw.RunMethod("show",new Object[]{(Object)(_src.getObject()),_ui._enumvalue("javafx.geometry.Side","BOTTOM"),(Object)(0.0),(Object)(0.0)});
 } 
       catch (Exception e14) {
			ba.setLastException(e14);
__c.LogImpl("073859096","Missing data menu: "+__c.LastException(ba).getMessage(),0);
 };
return "";
}
}
