package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

public class pagedesigner extends B4AClass.ImplB4AClass implements BA.SubDelegator{
	public Common __c = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbrecord = null;
public anywheresoftware.b4a.objects.collections.List _recordkeys = null;
public anywheresoftware.b4a.objects.collections.List _filteredrecs = null;
public int _recpos = 0;
public int _combostart = 0;
public int _combo_window = 0;
public anywheresoftware.b4a.objects.collections.Map _tpl = null;
public String _side = "";
public double _pxpermm = 0;
public anywheresoftware.b4j.objects.PaneWrapper.ConcretePaneWrapper _cardpane = null;
public anywheresoftware.b4a.objects.collections.Map _propnum = null;
public boolean _loading = false;
public boolean _keyshooked = false;
public com.elranex.garmedor.main _main = null;
public com.elranex.garmedor.audit _audit = null;
public com.elranex.garmedor.db _db = null;
public com.elranex.garmedor.templateio _templateio = null;
public com.elranex.garmedor.ui _ui = null;
public anywheresoftware.b4a.objects.collections.List  _elements() throws Exception{
anywheresoftware.b4a.objects.collections.Map _sidemap = null;
// the elements list of the side being edited
_sidemap = (anywheresoftware.b4a.objects.collections.Map) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_tpl.Get((Object)(_side))));
return (anywheresoftware.b4a.objects.collections.List) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_sidemap.Get((Object)("elements"))));
}
public String  _exporttemplate() throws Exception{
String _path = "";
int _pics = 0;
anywheresoftware.b4j.objects.FileChooserWrapper _fc = null;
com.elranex.garmedor.dialog _d = null;
_fc = new anywheresoftware.b4j.objects.FileChooserWrapper();
_fc.Initialize();
_fc.setTitle("Export card design");
// Every character outside letters, digits, underscore and hyphen becomes "_" in the suggested file
// name.
_fc.setInitialFileName(__c.Regex.Replace("[^A-Za-z0-9_-]",BA.ObjectToString(_tpl.Get((Object)("name"))),"_")+".badge");
_fc.SetExtensionFilter("Card design",__c.ArrayToList(new String[]{"*.badge"}));
_path = _fc.ShowSave(_main._mainform);
// An empty path means the save dialog was cancelled.
if ((_path).equals("")) { 
return "";};
// Either extension is kept as typed. Any other name gets ".badge" appended.
if (__c.Not(_path.toLowerCase(__c.stringLocale).endsWith(".badge")) && __c.Not(_path.toLowerCase(__c.stringLocale).endsWith(".json"))) { 
_path = _path+".badge";};
try {
_pics = _exporttemplateto(_path);
 } 
       catch (Exception e) {
			ba.setLastException(e);
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Export failed","",500.0);
_d._alert("The design could not be written to "+_path+": "+__c.LastException(ba).getMessage());
return "";
 };
// A non-empty note from the export turns the success toast into a warning dialog.
if ((_templateio._lastnote).equals("") == false) { 
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Design exported","",540.0);
_d._alertkind("warning","Exported, but "+_templateio._lastnote+".");
 }else {
_main._toast("Design exported with "+BA.NumberToString(_pics)+" picture(s) - import it on any ID Badge Designer","success");
 };
return "";
}
public int  _exporttemplateto(String _path) throws Exception{
int _pics = 0;
_pics = _templateio._exportpackage(_tpl,_path);
// The audit detail carries the path, the picture count and any export note.
_audit._rec("Card designs","Exported",_db._nz(_tpl.Get((Object)("name"))),_path+" ("+BA.NumberToString(_pics)+" pictures)"+BA.ObjectToString((_templateio._lastnote).equals("")==false ? " - "+_templateio._lastnote : ""));
return _pics;
}
public String  _f2(Object _v) throws Exception{
return __c.NumberFormat2(_ui._todouble(_v,0),(int) (1),(int) (2),(int) (0),__c.False);
}
public String  _fieldsig() throws Exception{
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
anywheresoftware.b4a.BA.IterableList _names;
int _idx;
int _count;
String _f = "";
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
// Gives source id, a colon, then each field name followed by a comma, e.g. "3:name,id,". It
// changes whenever the source or its field list changes.
_sb.Append(BA.NumberToString(_cds()._sourceid())).Append(":");
_names = _cds()._fieldnames();
_count = _names.getSize();
for (_idx = 0; _idx < _count; _idx++) {
_f = BA.ObjectToString(_names.Get(_idx));
_sb.Append(_f).Append(",");
}
return _sb.ToString();
}
public String  _fillrecordcombo() throws Exception{
int _s = 0;
int _last = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
int _i = 0;
boolean _wasloading = false;
_s = 0;
_last = 0;
_i = 0;
_r = new anywheresoftware.b4a.objects.collections.Map();
_wasloading = _loading;
_loading = __c.True;
_s = (int) (0);
// the combo only holds one window of records, starting at a multiple of combo_window
if (_recpos>=0) { 
// Rounds the position down to its window start, e.g. recpos 57 with combo_window 25 gives 50. A
// negative recpos keeps the start at 0.
_s = (int) (__c.Floor(_recpos/(double)_combo_window)*_combo_window);};
// The items are rebuilt only when the window start moves. Within one window only the selection
// changes.
if (_s!=_combostart) { 
_combostart = _s;
_cbrecord.getItems().Clear();
_recordkeys.Clear();
// The last window may be short. With 60 filtered records and start 50, last is min(60, 75) - 1 =
// 59.
_last = (int) (__c.Min(_filteredrecs.getSize(),_s+_combo_window)-1);
for (_i = _s; _i <= _last; _i++) {
_r.Initialize();
_r.setObject((java.util.Map)(_filteredrecs.Get(_i)));
_cbrecord.getItems().Add(_recordlabel(_r));
// recordkeys stays index-aligned with the combo items, so item i is record combostart + i.
_recordkeys.Add(_r.getObject());
 }
 };
// Selects only when recpos falls inside the loaded items. Otherwise the combo keeps its current
// selection.
if (_recpos>=0 && _recpos-_combostart<_cbrecord.getItems().getSize()) { 
_cbrecord.setSelectedIndex(_recpos-_combostart);};
// Restores the earlier value rather than False, so a caller that was already loading stays in
// loading mode.
_loading = _wasloading;
return "";
}
public String  _fixbands() throws Exception{
int _isl = 0;
Object _olde = null;
int _ei = 0;
anywheresoftware.b4a.objects.collections.Map _e = null;
// A square card counts as landscape.
_isl = (int) ((_cardw()>=_cardh())?1:0);
{
final anywheresoftware.b4a.BA.IterableList group2 = _elements();
final int groupLen2 = group2.getSize()
;int index2 = 0;
;
for (; index2 < groupLen2;index2++){
_olde = group2.Get(index2);
_e = new anywheresoftware.b4a.objects.collections.Map();
_e.setObject((java.util.Map)(_olde));
// Elements are edited in place inside tpl, so the change reaches the template without a separate
// save step.
if ((_db._nz(_e.Get((Object)("type")))).equals("magstripe")) { 
// landscape: the stripe spans the full width; portrait: the full height
if (_isl!=0) { 
// The -1 default makes a missing coordinate always differ, so it gets written.
if (_ui._todouble(_e.Get((Object)("x")),-1)!=0) { 
_e.Put((Object)("x"),(Object)(0.0));};
if (_ui._todouble(_e.Get((Object)("w")),-1)!=_cardw()) { 
_e.Put((Object)("w"),(Object)(_cardw()));};
 }else {
if (_ui._todouble(_e.Get((Object)("y")),-1)!=0) { 
_e.Put((Object)("y"),(Object)(0.0));};
if (_ui._todouble(_e.Get((Object)("h")),-1)!=_cardh()) { 
_e.Put((Object)("h"),(Object)(_cardh()));};
 };
// Magstripe elements never keep a rotation, so the band stays axis-aligned.
if (_e.ContainsKey((Object)("rotation"))) { 
_e.Remove((Object)("rotation"));};
 }}
};
return "";
}
public String  _focusednumkey() throws Exception{
String _k = "";
anywheresoftware.b4a.BA.IterableList _keys;
int _idx;
int _count;
anywheresoftware.b4j.object.JavaObject _tf = null;
_keys = _propnum.Keys();
_count = _keys.getSize();
for (_idx = 0; _idx < _count; _idx++) {
_k = BA.ObjectToString(_keys.Get(_idx));
_tf = new anywheresoftware.b4j.object.JavaObject();
_tf.setObject((java.lang.Object)(_propnum.Get((Object)(_k))));
// Returns the key of the first focused numeric field, or "" when none has focus.
if (BA.ObjectToBoolean(_tf.RunMethod("isFocused",(Object[]) __c.Null))) { 
return _k;}
}
return "";
}
public boolean  _focusscrolls() throws Exception{
anywheresoftware.b4j.object.JavaObject _sc = null;
Object _fo = null;
anywheresoftware.b4j.object.JavaObject _cls = null;
String _s = "";
try {
_sc = new anywheresoftware.b4j.object.JavaObject();
_sc = _ui._j((Object)(_cardpane.getObject())).RunMethodJO("getScene",(Object[]) __c.Null);
_fo = _sc.RunMethod("getFocusOwner",(Object[]) __c.Null);
if (_fo== null) { 
return __c.False;};
_cls = new anywheresoftware.b4j.object.JavaObject();
_cls = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _ui._j(_fo).RunMethod("getStyleClass",(Object[]) __c.Null));
_s = BA.ObjectToString(_cls.RunMethod("toString",(Object[]) __c.Null));
// This is a substring match on the printed style-class list. A missing focus owner or any failure
// gives False.
return _s.contains("text-area") || _s.contains("list-view") || _s.contains("table-view");
 } 
       catch (Exception e) {
			ba.setLastException(e); };
return __c.False;
}
public String  _handleat(anywheresoftware.b4a.objects.collections.Map _e,double _dx,double _dy) throws Exception{
double _ex = 0;
double _ey = 0;
double _ew = 0;
double _eh = 0;
double _tol = 0;
double _ang = 0;
double _cx = 0;
double _cy = 0;
double _lx = 0;
double _ly = 0;
boolean _nl = false;
boolean _nr = false;
boolean _nt = false;
boolean _nb = false;
boolean _nmx = false;
boolean _nmy = false;
_ex = _ui._todouble(_e.Get((Object)("x")),0);
_ey = _ui._todouble(_e.Get((Object)("y")),0);
_ew = _ui._todouble(_e.Get((Object)("w")),0);
_eh = _ui._todouble(_e.Get((Object)("h")),0);
// The hit tolerance is 9 pixels converted through pxpermm, but never below 1.2. At 4 px/mm it is
// 2.25; at 10 px/mm the 1.2 floor applies.
_tol = __c.Max(1.2,9/(double)_pxpermm);
// A line has only two handles, its start (x, y) and its end (x + w, y + h). It is not rotated into
// a frame first.
if (_e.Get((Object)("type")).equals((Object)("line"))) { 
if (__c.Abs(_dx-_ex)<_tol && __c.Abs(_dy-_ey)<_tol) { 
return "start";};
if (__c.Abs(_dx-(_ex+_ew))<_tol && __c.Abs(_dy-(_ey+_eh))<_tol) { 
return "end";};
return "";
 };
_ang = _ui._todouble(_e.Get((Object)("rotation")),0);
_cx = _ex+_ew/(double)2;
_cy = _ey+_eh/(double)2;
// rotate the point back into the element's unrotated frame
_lx = _cx+(_dx-_cx)*__c.CosD(-_ang)-(_dy-_cy)*__c.SinD(-_ang);
_ly = _cy+(_dx-_cx)*__c.SinD(-_ang)+(_dy-_cy)*__c.CosD(-_ang);
_nl = __c.Abs(_lx-_ex)<_tol;
_nr = __c.Abs(_lx-(_ex+_ew))<_tol;
_nt = __c.Abs(_ly-_ey)<_tol;
_nb = __c.Abs(_ly-(_ey+_eh))<_tol;
_nmx = __c.Abs(_lx-_cx)<_tol;
_nmy = __c.Abs(_ly-_cy)<_tol;
// Corners are tested before edge midpoints, so a point near both resolves to the corner. An empty
// result means no handle is hit.
if (_nt && _nl) { 
return "nw";};
if (_nt && _nr) { 
return "ne";};
if (_nb && _nl) { 
return "sw";};
if (_nb && _nr) { 
return "se";};
if (_nt && _nmx) { 
return "n";};
if (_nb && _nmx) { 
return "s";};
if (_nl && _nmy) { 
return "w";};
if (_nr && _nmy) { 
return "e";};
return "";
}
public String  _hookkeys() throws Exception{
anywheresoftware.b4j.object.JavaObject _h = null;
anywheresoftware.b4j.object.JavaObject _j = null;
Object _f = null;
anywheresoftware.b4j.object.JavaObject _ke = null;
// The flag is set before the filter is added, so later calls never register a second handler.
if (_keyshooked) { 
return "";};
_keyshooked = __c.True;
_h = new anywheresoftware.b4j.object.JavaObject();
_h = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), pagedesigner.this);
// Key presses arrive as the "Keys" event of this class.
_f = _h.CreateEvent(ba,"javafx.event.EventHandler","Keys",__c.Null);
_j = new anywheresoftware.b4j.object.JavaObject();
_j = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _ui._j((Object)(_main._mainform.getRootPane().getObject())).RunMethod("getScene",(Object[]) __c.Null));
_ke = new anywheresoftware.b4j.object.JavaObject();
_ke.InitializeStatic("javafx.scene.input.KeyEvent");
// a scene-wide filter sees the keys before the focused control does
_j.RunMethod("addEventFilter",new Object[]{_ke.GetField("KEY_PRESSED"),_f});
return "";
}
public String  _iconfor(String _t) throws Exception{
// Logo and image share an icon, magstripe maps to "card" and chip to "nfc". Any unknown type falls
// back to "rect".
switch (BA.switchObjectToInt(_t,"text","photo","logo","image","barcode","qr","ellipse","line","magstripe","chip")) {
case 0: {
return "text";
 }
case 1: {
return "photo";
 }
case 2: 
case 3: {
return "image";
 }
case 4: {
return "barcode";
 }
case 5: {
return "qr";
 }
case 6: {
return "ellipse";
 }
case 7: {
return "line";
 }
case 8: {
return "card";
 }
case 9: {
return "nfc";
 }
default: {
return "rect";
 }
}
}
public String  _importasset(String _src) throws Exception{
String _stored = "";
// The current time prefix keeps repeated imports of the same file name from overwriting each
// other. Unsafe characters become "_".
_stored = BA.NumberToString(__c.DateTime.getNow())+"_"+__c.Regex.Replace("[^A-Za-z0-9_.-]",__c.File.GetName(_src),"_");
__c.File.Copy(__c.File.GetFileParent(_src),__c.File.GetName(_src),_db._assetsdir,_stored);
return _stored;
}
public String  _importfromdatabase(String _path) throws Exception{
anywheresoftware.b4a.objects.collections.List _designs = null;
com.elranex.garmedor.dialog _d = null;
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _upd = "";
anywheresoftware.b4a.objects.collections.Map _picked = null;
int _assets = 0;
int _good = 0;
anywheresoftware.b4a.keywords.StringBuilderWrapper _probs = null;
int _a = 0;
_designs = new anywheresoftware.b4a.objects.collections.List();
_designs = _templateio._designsin(_path);
// An uninitialized list means the file could not be read, and lasterror gives the reason. An empty
// list means it holds no designs.
if (_designs.IsInitialized()==__c.False || _designs.getSize()==0) { 
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,BA.ObjectToString(_designs.IsInitialized() ? "No card designs" : "Import failed"),"",500.0);
if (_designs.IsInitialized()) { 
_d._alert("There are no card designs in "+"\""+__c.File.GetName(_path)+"\""+".");
 }else {
_d._alert("\""+__c.File.GetName(_path)+"\""+" can't be used: "+_templateio._lasterror+".");
 };
return "";
 };
// the user ticks which designs to import
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Import card designs",BA.NumberToString(_designs.getSize())+" design(s) in "+_path+" - tick the ones to import.",620.0);
for (_i = 0; _i <= _designs.getSize()-1; _i++) {
_r = new anywheresoftware.b4a.objects.collections.Map();
_r.setObject((java.util.Map)(_designs.Get(_i)));
_upd = _db._nz(_r.Get((Object)("updated_at")));
// The check key "d" + index maps each tick back to its position in designs.
_d._addcheck("d"+BA.NumberToString(_i),BA.ObjectToString(_r.Get((Object)("name")))+BA.ObjectToString(((_upd).equals("") ? (Object)("") : (Object)("   (saved "+_upd+")"))),__c.True,__c.False);
 }
_d._addinfo("Each design is added as a new card design (a name already used here gets (2), (3)...). Nothing in the other database is changed.",__c.False);
_d._setsavebutton("Import","upload",__c.False);
_picked = new anywheresoftware.b4a.objects.collections.Map();
_picked.setObject((java.util.Map)(_d._show().getObject()));
// An uninitialized result means the dialog was cancelled.
if (_picked.IsInitialized()==__c.False) { 
return "";};
_assets = (int) (0);
_good = (int) (0);
_probs = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_probs.Initialize();
for (_i = 0; _i <= _designs.getSize()-1; _i++) {
if (_db._istrue(_picked.Get((Object)("d"+BA.NumberToString(_i))))) { 
_r = new anywheresoftware.b4a.objects.collections.Map();
_r.setObject((java.util.Map)(_designs.Get(_i)));
_a = _templateio._importfromdb(_r,_path);
// A positive result means success. assets keeps the value from the last successful import, which
// is what gets opened afterwards.
if (_a>0) { 
_assets = _a;
_good = (int) (_good+1);
if ((_templateio._lastnote).equals("") == false) { 
_probs.Append("\n").Append("- ").Append(BA.ObjectToString(_r.Get((Object)("name")))).Append(": ").Append(_templateio._lastnote);};
 }else {
_probs.Append("\n").Append("- ").Append(BA.ObjectToString(_r.Get((Object)("name")))).Append(": not imported - ").Append(_templateio._lasterror);
 };
 };
 }
if (_assets>0) { 
_openimported(_assets);};
if (_probs.getLength()>0) { 
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Some designs need attention","",600.0);
_d._alertkind("warning",BA.NumberToString(_good)+" design(s) imported."+_probs.ToString());
 }else if(_good>0) { 
_main._toast(BA.NumberToString(_good)+" card design(s) imported","success");
 };
return "";
}
}
