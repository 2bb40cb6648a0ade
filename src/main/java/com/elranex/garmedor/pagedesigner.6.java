package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FileChooserWrapper;
import anywheresoftware.b4j.objects.ListViewWrapper;
import anywheresoftware.b4j.objects.PaneWrapper;

import javafx.scene.control.Button;

public class pagedesigner extends B4AClass.ImplB4AClass implements BA.SubDelegator {
public Common __c = null;
public ComboBoxWrapper _cbtpl = null;
public ComboBoxWrapper _cbzoom = null;
public List _tplids = null;
public int _tplid = 0;
public Map _tpl = null;
public int _selindex = 0;
public boolean _dirty = false;
public PaneWrapper.ConcretePaneWrapper _cardpane = null;
public ListViewWrapper _lvlayers = null;
public boolean _updatinglayers = false;
public boolean _loading = false;
public main _main = null;
public db _db = null;
public ui _ui = null;
public Object _keys_event(String _eventname,Object[] _args) throws Exception{
JavaObject _ev = null;
String _key = "";
boolean _ctrl = false;
boolean _shift = false;
String _entryfield = "";
boolean _cardfocused = false;
boolean _layersfocused = false;
boolean _handled = false;
double _step = 0;
// Keys are ignored while another page is showing.
if (_main._currentpage .equals("designer") == false) { 
return __c.Null;};
_ev = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _args[(int) (0)]);
_key = BA.ObjectToString(_ev.RunMethod("getCode",(Object[])(__c.Null)));
_ctrl = BA.ObjectToBoolean(_ev.RunMethod("isShortcutDown",(Object[])(__c.Null)));
_shift = BA.ObjectToBoolean(_ev.RunMethod("isShiftDown",(Object[])(__c.Null)));
// While a numeric property field has focus, the arrow keys step its value
_entryfield = _focusednumkey();
if ((_entryfield).equals("") == false) { 
if ((_key).equals("UP") || (_key).equals("DOWN")) { 
// Up adds 1 and Down subtracts 1. Shift is passed through to the step size.
_stepprop(_entryfield,(int) (BA.ObjectToNumber((_key.equals("UP") ? (Object)(1) : (Object)(-1)))),_shift);
_ev.RunMethod("consume",(Object[])(__c.Null));
 };
return __c.Null;
 };
if ((_key).equals("PAGE_UP") || (_key).equals("PAGE_DOWN")) { 
// When the focused control scrolls, Page Up and Page Down are left to it. Otherwise they step
// through the records.
if (_focusscrolls()==__c.False) { 
_steprecord((int) (BA.ObjectToNumber((_key.equals("PAGE_UP") ? (Object)(-1) : (Object)(1)))));
_ev.RunMethod("consume",(Object[])(__c.Null));
return __c.Null;
 };
 };
_cardfocused = BA.ObjectToBoolean(_ui._j((Object)(_cardpane.getObject())).RunMethod("isFocused",(Object[])(__c.Null)));
_layersfocused = BA.ObjectToBoolean(_ui._j((Object)(_lvlayers.getObject())).RunMethod("isFocused",(Object[])(__c.Null)));
// Editing shortcuts only apply while the card or the layer list has focus; save works everywhere
if (_cardfocused==__c.False && _layersfocused==__c.False) { 
if (_ctrl && _key.equals("S")) { 
_savetemplate();
_ev.RunMethod("consume",(Object[])(__c.Null));
 };
return __c.Null;
 };
_handled = __c.True;
// The nudge step is 0.5, or 2 with Shift held. For example, Shift+Left lowers x by 2.
_step = BA.ObjectToNumber((_shift ? (Object)(2) : (Object)(0.5)));
if (_ctrl && _key.equals("Z")) { 
_undo();
 }else if(_ctrl && _key.equals("Y")) { 
_redo();
 }else if(_ctrl && _key.equals("S")) { 
_savetemplate();
 }else if(_ctrl && _key.equals("D")) { 
_duplicateelement();
 }else if((_key).equals("DELETE") || (_key).equals("BACK_SPACE")) { 
_deleteelement();
 }else if((_key).equals("ESCAPE")) { 
_selectelement((int) (-1));
 }else if((_key).equals("LEFT")) { 
_nudge(-_step,0);
 }else if((_key).equals("RIGHT")) { 
_nudge(_step,0);
 }else if((_key).equals("UP") && _cardfocused) { 
_nudge(0,-_step);
 }else if((_key).equals("DOWN") && _cardfocused) { 
_nudge(0,_step);
 }else {
// Keys that are not consumed go on to the focused control's default handling.
_handled = __c.False;
 };
if (_handled) { 
_ev.RunMethod("consume",(Object[])(__c.Null));};
return __c.Null;
}
public String  _layerbtn(JavaObject _p,String _code,String _icon,String _tip) throws Exception{
ButtonWrapper _b = null;
_b = new ButtonWrapper();
// All layer buttons share one event name, and the tag tells the click handler which action to run.
_b.Initialize(ba,"layerbtn");
_b.setTag((Object)(_code));
_ui._iconbtn(_b,_icon,_tip);
_ui._add(_p.getObject(),(Object)(_b.getObject()));
return "";
}
public String  _layerbtn_click() throws Exception{
ButtonWrapper _b = null;
Map _e = null;
_b = new ButtonWrapper();
_b.setObject((Button)(__c.Sender(ba)));
switch (BA.switchObjectToInt(_b.getTag(),(Object)("up"),(Object)("down"),(Object)("dup"),(Object)("del"),(Object)("lock"))) {
case 0:
// Up moves the element one index later in the list of elements. The layer list shows the last
// element first, so that element moves up a row.
_movelayer((int) (1));
 break;
case 1:
_movelayer((int) (-1));
 break;
case 2:
_duplicateelement();
 break;
case 3:
_deleteelement();
 break;
case 4:
_e = _selel();
if (_e.IsInitialized()) { 
_pushundo("lock");
// This toggles the lock flag. The undo step is pushed first so undo can restore the previous
// state.
_e.Put((Object)("locked"),(Object)(__c.Not(_db._istrue(_e.Get((Object)("locked"))))));
_markdirty();
_refreshlayers();
_buildprops();};
break;
default:
break;
}
;
return "";
}
public String  _layers_selectedindexchanged(int _i) throws Exception{
int _idx = 0;
// Changes made while the list is being rebuilt are ignored, so refreshing it does not re-render or
// move the selection. An index below 0 means nothing is selected.
if (_updatinglayers || _i<0) { 
return "";};
// The layer list shows the topmost element first
_idx = _elements().getSize()-1-_i;
// Selecting the element that is already selected skips the re-render.
if (_idx==_selindex) { 
return "";};
_selindex = _idx;
_render();
_buildprops();
return "";
}
public void  _loadcardfields() throws Exception{
new ResumableSub_LoadCardFields(this).resume(ba, null);
}
public void  _complete(List _list) throws Exception{
}
public void  _loadrecords() throws Exception{
new ResumableSub_LoadRecords(this).resume(ba, null);
}
public String  _loadtemplatelist(int _selectid) throws Exception{
boolean _wasloading = false;
int _sel = 0;
BA.IterableList _group = null;
int _groupsize = 0;
Map _t = null;
int _id = 0;
// The old value is restored instead of being cleared to false. A caller that had already set
// _loading keeps it set after this nested call.
_wasloading = _loading;
_loading = __c.True;
_cbtpl.getItems().Clear();
_tplids.Clear();
_sel = 0;
_group = _db._templates();
_groupsize = _group.getSize();
for (int _index = 0; _index < _groupsize; _index++) {
_t = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_group.Get(_index)));
_cbtpl.getItems().Add(_t.Get((Object)("name")));
_id = (int) (BA.ObjectToNumber(_t.Get((Object)("id"))));
_tplids.Add((Object)(_id));
if (_id==_selectid) { 
// If no template has the requested id, the first item is selected. If ids repeat, the last match
// wins.
_sel = _tplids.getSize()-1;};
}
;
// An empty list has no index to select.
if (_cbtpl.getItems().getSize()>0) { 
_cbtpl.setSelectedIndex(_sel);};
_loading = _wasloading;
return "";
}
public String  _markdirty() throws Exception{
_dirty = __c.True;
_main._setsubtitle(_subtitle());
return "";
}
public String  _movelayer(int _delta) throws Exception{
int _target = 0;
Object _el = null;
if (_selindex<0) { 
return "";};
_target = _selindex+_delta;
// Moving past either end of the list does nothing and records no undo step.
if (_target<0 || _target>=_elements().getSize()) { 
return "";};
// The undo snapshot is taken before the list changes, so undo restores the old order.
_pushundo("order");
_el = _elements().Get(_selindex);
_elements().RemoveAt(_selindex);
_elements().InsertAt(_target,_el);
_selindex = _target;
_markdirty();
_render();
_refreshlayers();
return "";
}
public Map  _newelement(String _kind) throws Exception{
double _cx = 0;
double _cy = 0;
int _n = 0;
FileChooserWrapper _fc = null;
String _path = "";
String _src = "";
Map _mag = null;
_cx = _cardw()/(double)2;
_cy = _cardh()/(double)2;
// The number in the default name comes from the element count. After a deletion, a new name can
// repeat an existing one.
_n = (int) (_elements().getSize()+1);
switch (BA.switchObjectToInt(_kind,"text","field","photo","logo","barcode","qr","rect","ellipse","line","magstripe","chip")) {
case 0:
// Placing the element at centre minus half its size centres it. On a card 85 wide, x = 42.5 - 20 =
// 22.5.
return __c.createMap(new Object[] {(Object)("type"),(Object)("text"),(Object)("name"),(Object)("Text "+BA.NumberToString(_n)),(Object)("x"),(Object)(_cx-20),(Object)("y"),(Object)(_cy-3.5),(Object)("w"),(Object)(40),(Object)("h"),(Object)(7),(Object)("text"),(Object)("Your text"),(Object)("font"),(Object)("SansSerif"),(Object)("size"),(Object)(10),(Object)("color"),(Object)("#0F172A"),(Object)("align"),(Object)("left"),(Object)("valign"),(Object)("middle"),(Object)("wrap"),(Object)(__c.True),(Object)("textFit"),(Object)("shrink")});
case 1:
return __c.createMap(new Object[] {(Object)("type"),(Object)("text"),(Object)("name"),(Object)("Field "+BA.NumberToString(_n)),(Object)("x"),(Object)(_cx-20),(Object)("y"),(Object)(_cy-3.5),(Object)("w"),(Object)(40),(Object)("h"),(Object)(7),(Object)("text"),(Object)("{FirstName} {LastName}"),(Object)("font"),(Object)("SansSerif"),(Object)("size"),(Object)(11),(Object)("bold"),(Object)(__c.True),(Object)("color"),(Object)("#0F172A"),(Object)("align"),(Object)("left"),(Object)("valign"),(Object)("middle"),(Object)("wrap"),(Object)(__c.False),(Object)("textFit"),(Object)("shrink")});
case 2:
return __c.createMap(new Object[] {(Object)("type"),(Object)("photo"),(Object)("name"),(Object)("Photo"),(Object)("x"),(Object)(4),(Object)("y"),(Object)(_cy-15),(Object)("w"),(Object)(23),(Object)("h"),(Object)(30),(Object)("field"),(Object)("Photo"),(Object)("fit"),(Object)("cover"),(Object)("radius"),(Object)(1.5)});
case 3:
_fc = new FileChooserWrapper();
_fc.Initialize();
_fc.setTitle("Choose logo or image");
_fc.SetExtensionFilter("Images",__c.ArrayToList(new String[]{"*.png","*.jpg","*.jpeg","*.gif","*.bmp"}));
_path = _fc.ShowOpen(_main._mainform);
// Cancelled: an uninitialized map means nothing is added
if ((_path).equals("")) { 
return new Map();};
_src = _importasset(_path);
return __c.createMap(new Object[] {(Object)("type"),(Object)("logo"),(Object)("name"),(Object)(File.GetName(_path)),(Object)("x"),(Object)(3),(Object)("y"),(Object)(3),(Object)("w"),(Object)(14),(Object)("h"),(Object)(14),(Object)("src"),(Object)(_src),(Object)("fit"),(Object)("contain")});
case 4:
// The barcode sits 14 above the bottom edge and is 10 high, leaving a 4 margin below it.
return __c.createMap(new Object[] {(Object)("type"),(Object)("barcode"),(Object)("name"),(Object)("Barcode"),(Object)("x"),(Object)(_cx-15),(Object)("y"),(Object)(_cardh()-14),(Object)("w"),(Object)(30),(Object)("h"),(Object)(10),(Object)("format"),(Object)("CODE128"),(Object)("data"),(Object)("{EmployeeID}"),(Object)("color"),(Object)("#000000")});
case 5:
// The element is 18 square and placed at width minus 21, leaving a 3 margin on the right and at
// the bottom.
return __c.createMap(new Object[] {(Object)("type"),(Object)("qr"),(Object)("name"),(Object)("QR code"),(Object)("x"),(Object)(_cardw()-21),(Object)("y"),(Object)(_cardh()-21),(Object)("w"),(Object)(18),(Object)("h"),(Object)(18),(Object)("data"),(Object)("{EmployeeID}"),(Object)("ecc"),(Object)("M"),(Object)("color"),(Object)("#000000")});
case 6:
return __c.createMap(new Object[] {(Object)("type"),(Object)("rect"),(Object)("name"),(Object)("Rectangle "+BA.NumberToString(_n)),(Object)("x"),(Object)(_cx-15),(Object)("y"),(Object)(_cy-7.5),(Object)("w"),(Object)(30),(Object)("h"),(Object)(15),(Object)("fill"),(Object)("#E2E8F0"),(Object)("stroke"),(Object)(""),(Object)("strokeWidth"),(Object)(0),(Object)("radius"),(Object)(1)});
case 7:
return __c.createMap(new Object[] {(Object)("type"),(Object)("ellipse"),(Object)("name"),(Object)("Ellipse "+BA.NumberToString(_n)),(Object)("x"),(Object)(_cx-7.5),(Object)("y"),(Object)(_cy-7.5),(Object)("w"),(Object)(15),(Object)("h"),(Object)(15),(Object)("fill"),(Object)("#DBEAFE"),(Object)("stroke"),(Object)("#2563EB"),(Object)("strokeWidth"),(Object)(0.3)});
case 8:
return __c.createMap(new Object[] {(Object)("type"),(Object)("line"),(Object)("name"),(Object)("Line "+BA.NumberToString(_n)),(Object)("x"),(Object)(_cx-15),(Object)("y"),(Object)(_cy),(Object)("w"),(Object)(30),(Object)("h"),(Object)(0),(Object)("stroke"),(Object)("#94A3B8"),(Object)("strokeWidth"),(Object)(0.3)});
case 9:
// The magstripe element is built from the template's own "mag" settings.
_mag = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_tpl.Get((Object)("mag"))));
return _db._newmagstripe(_tpl,_mag);
case 10:
// At width minus 19 and 16 wide, the chip keeps the same 3 margin from the right edge as the QR
// code.
return __c.createMap(new Object[] {(Object)("type"),(Object)("chip"),(Object)("name"),(Object)("NFC / RFID chip"),(Object)("x"),(Object)(_cardw()-19),(Object)("y"),(Object)(3),(Object)("w"),(Object)(16),(Object)("h"),(Object)(10),(Object)("enabled"),(Object)(__c.True),(Object)("data"),(Object)("{EmployeeID}"),(Object)("dataFormat"),(Object)("text"),(Object)("sector"),(Object)(1),(Object)("key"),(Object)("FFFFFFFFFFFF"),(Object)("keyType"),(Object)("A")});
default:
return new Map();
}
}
public String  _newtemplatedlg() throws Exception{
dialog _dlg = null;
List _starts = null;
Map _res = null;
String _start = "";
Map _t = null;
int _id = 0;
_dlg = new dialog();
_dlg._initialize(ba,"New template","Start from a blank card or one of the presets.",520);
_dlg._addtext("name","Template name","",__c.True,__c.False);
// Each entry is "value|label"; other values are asset file names
_starts = __c.ArrayToList(new Object[]{(Object)("blank-l|Blank - landscape CR80"),(Object)("blank-p|Blank - portrait CR80"),(Object)("tpl_staff_landscape.json|Preset - staff ID landscape (double-sided)"),(Object)("tpl_staff_portrait.json|Preset - staff ID portrait"),(Object)("tpl_visitor.json|Preset - visitor pass"),(Object)("copy|Copy of the current template")});
_dlg._addcombo("start","Start from","blank-l",_starts,__c.True,__c.False);
_dlg._setsavebutton("Create","add",__c.False);
_res = _dlg._show();
if (_res.IsInitialized()==__c.False) { 
return "";};
_start = BA.ObjectToString(_res.Get((Object)("start")));
switch (BA.switchObjectToInt(_start,"blank-l","blank-p","copy")) {
case 0:
_t = _db._newtemplate(BA.ObjectToString(_res.Get((Object)("name"))),__c.False);
break;
case 1:
_t = _db._newtemplate(BA.ObjectToString(_res.Get((Object)("name"))),__c.True);
break;
case 2:
// A deep copy is used, so the new template shares no maps with the one that is open.
_t = _db._deepcopy(_tpl);
break;
default:
// Any other start value is a preset JSON file read from the assets and normalised.
_t = _db._normalisetemplate(_db._parsejson(File.ReadString(File.getDirAssets(),_start)));
break;
}
;
// The typed name replaces the name in the copy or preset as well.
_t.Put((Object)("name"),_res.Get((Object)("name")));
// The id returned by the save is used to select and open the new template.
_id = _db._savetemplate((int) (0),_t);
_loadtemplatelist(_id);
_opentemplate(_id);
_main._toast("Template created","success");
return "";
}
public String  _nudge(double _dx,double _dy) throws Exception{
Map _e = null;
_e = _selel();
// Locked elements cannot be nudged, and nothing is pushed to undo for them.
if (_e.IsInitialized()==__c.False || _db._istrue(_e.Get((Object)("locked")))) { 
return "";};
_pushundo("prop:nudge");
_e.Put((Object)("x"),(Object)(_ui._todouble(_e.Get((Object)("x")),0)+_dx));
_e.Put((Object)("y"),(Object)(_ui._todouble(_e.Get((Object)("y")),0)+_dy));
_markdirty();
_render();
_syncgeometryfields();
return "";
}
public String  _onresize() throws Exception{
// Only the fit-to-window zoom depends on the window size
if (_cbzoom.getSelectedIndex()==0) { 
_render();};
return "";
}
public String  _openimported(int _id) throws Exception{
dialog _dlg = null;
if (_dirty && _tpl.IsInitialized()) { 
_dlg = new dialog();
_dlg._initialize(ba,"Unsaved changes","",480);
// Choosing Save saves the changes first. Choosing Cancel discards them and opens the import
// anyway.
if (_dlg._confirm("Save the changes to "+"\""+BA.ObjectToString(_tpl.Get((Object)("name")))+"\""+" before opening the imported design? Choose Cancel to discard them.","Save",__c.False)) { 
if (_savechecked()==__c.False) { 
// If the save fails, the combo box is put back on the current template and the import is not
// opened.
_loadtemplatelist(_tplid);
return "";
 };
 };
 };
_loadtemplatelist(_id);
_opentemplate(_id);
return "";
}
}
