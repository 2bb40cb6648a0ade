package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

public class pagedesigner extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public anywheresoftware.b4a.keywords.Common __c = null;
    public anywheresoftware.b4j.objects.ComboBoxWrapper _cbzoom = null;
    public anywheresoftware.b4j.objects.ComboBoxWrapper _cbrecord = null;
    public anywheresoftware.b4a.objects.collections.List _tplids = null;
    public String _pendingreckey = "";
    public anywheresoftware.b4a.objects.collections.List _filteredrecs = null;
    public int _recpos = 0;
    public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfrecsearch = null;
    public int _tplid = 0;
    public anywheresoftware.b4a.objects.collections.Map _tpl = null;
    public String _side = "";
    public int _selindex = 0;
    public boolean _dirty = false;
    public anywheresoftware.b4j.objects.PaneWrapper.ConcretePaneWrapper _cardpane = null;
    public anywheresoftware.b4j.objects.ListViewWrapper _lvlayers = null;
    public anywheresoftware.b4a.objects.collections.Map _propctl = null;
    public boolean _updatingprops = false;
    public boolean _updatinglayers = false;
    public boolean _loading = false;
    public anywheresoftware.b4a.objects.collections.List _undostack = null;
    public anywheresoftware.b4a.objects.collections.List _redostack = null;
    public com.elranex.garmedor.main _main = null;
    public com.elranex.garmedor.db _db = null;
    public com.elranex.garmedor.ui _ui = null;
public String  _stepprop(String _k,int _direction,boolean _big) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tf = null;
double _step = 0;
double _cur = 0;
if (__c.Not(_propctl.ContainsKey((Object)(_k)))) { 
return "";};
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tf = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_tf, (javafx.scene.control.TextField)(_propctl.Get((Object)(_k)))));
_step = _stepfor(_k);
// The big step replaces the normal step rather than adding to it.
if (_big) { 
_step = _bigstepfor(_k);};
// Empty or unparseable text starts from the key's default. With text "10.5", step 0.5 and
// direction -1, the result is 10. It is rounded to 3 decimals, clamped, and written without
// grouping separators.
_cur = _ui._todouble(_tf.getText(),_defaultfor(_k))+_direction*_step;
_cur = _clampprop(_k,__c.Round2(_cur,(int) (3)));
_tf.setText(__c.NumberFormat2(_cur,(int) (1),(int) (3),(int) (0),__c.False));
// Focus and select-all let the next keystroke overwrite the stepped value.
_ui._j((Object)(_tf.getObject())).RunMethod("requestFocus",(Object[])(__c.Null));
_ui._j((Object)(_tf.getObject())).RunMethod("selectAll",(Object[])(__c.Null));
return "";
}
public String  _steprecord(int _dir) throws Exception{
int _target = 0;
// A pending record key is dropped even when the step does nothing.
_pendingreckey = "";
if (_filteredrecs.getSize()==0) { 
return "";};
_target = (int) (_recpos+_dir);
// steps past either end of the filtered records are ignored
if (_target>=0 && _target<_filteredrecs.getSize()) { 
_showrecord(_target);};
return "";
}
public String  _subtitle() throws Exception{
if (_tpl.IsInitialized()) { 
return BA.ObjectToString(_tpl.Get((Object)("name")))+BA.ObjectToString(_dirty ? "  - unsaved changes" : "");
 };
return "Design front and back of your cards";
}
public String  _switchtemplate(int _targetid) throws Exception{
_loadtemplatelist(_targetid);
_opentemplate(_targetid);
return "";
}
public String  _syncgeometryfields() throws Exception{
String _k = "";
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tf = null;
// This guard is held while field texts are rewritten from the element. Keys without a field are
// skipped.
_updatingprops = __c.True;
{
final String[] group2 = new String[]{"x","y","w","h"};
final int groupLen2 = group2.length
;int index2 = 0;
;
for (; index2 < groupLen2;index2++){
_k = group2[index2];
if (_propctl.ContainsKey((Object)(_k))) { 
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tf = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_tf, (javafx.scene.control.TextField)(_propctl.Get((Object)(_k)))));
_tf.setText(_valstr(_k));
 };
 }
};
_updatingprops = __c.False;
_updatestatus();
return "";
}
public String  _synclayerselection() throws Exception{
anywheresoftware.b4j.object.JavaObject _jv = null;
// While this flag is true, the selection change is being made from code, not by the user.
_updatinglayers = __c.True;
if (_selindex<0) { 
_jv = _ui._j((Object)(_lvlayers.getObject()));
_jv.RunMethodJO("getSelectionModel",(Object[])(__c.Null)).RunMethod("clearSelection",(Object[])(__c.Null));
 }else {
// the layer list shows the topmost element first
_lvlayers.setSelectedIndex((int) (_elements().getSize()-1-_selindex));
 };
_updatinglayers = __c.False;
return "";
}
public anywheresoftware.b4j.objects.ButtonWrapper  _tb(anywheresoftware.b4j.object.JavaObject _parent,String _tag,String _caption,String _icon,String _color) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)(_tag));
_ui._btn(_b,_caption,_icon,_color);
_ui._add(_parent.getObject(),(Object)(_b.getObject()));
return _b;
}
public String  _tb_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_b, (javafx.scene.control.Button)(__c.Sender(ba))));
switch (BA.switchObjectToInt(_b.getTag(),(Object)("recprev"),(Object)("recnext"),(Object)("front"),(Object)("back"),(Object)("undo"),(Object)("redo"),(Object)("al"),(Object)("ac"),(Object)("ar"),(Object)("at"),(Object)("am"),(Object)("ab"),(Object)("save"),(Object)("new"),(Object)("duplicate"),(Object)("props"),(Object)("deltpl"),(Object)("import"),(Object)("export"))) {
case 0: {
_steprecord((int) (-1));
 break; }
case 1: {
_steprecord((int) (1));
 break; }
case 2: 
case 3: {
_side = BA.ObjectToString(_b.getTag());
// -1 means no element is selected.
_selindex = (int) (-1);
_setsidebuttons();
_render();
_refreshlayers();
_buildprops();
 break; }
case 4: {
_undo();
 break; }
case 5: {
_redo();
 break; }
case 6: 
case 7: 
case 8: 
case 9: 
case 10: 
case 11: {
_alignsel(BA.ObjectToString(_b.getTag()));
 break; }
case 12: {
_savetemplate();
 break; }
case 13: {
_newtemplatedlg();
 break; }
case 14: {
_duplicatetemplate();
 break; }
case 15: {
_templateprops();
 break; }
case 16: {
_deletetemplate();
 break; }
case 17: {
_importtemplate();
 break; }
case 18: {
_exporttemplate();
 break; }
}
;
return "";
}
public anywheresoftware.b4j.objects.ButtonWrapper  _tbicon(anywheresoftware.b4j.object.JavaObject _parent,String _tag,String _iconname,String _color) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)(_tag));
_ui._iconbtn(_b,_iconname,_color);
_ui._add(_parent.getObject(),(Object)(_b.getObject()));
return _b;
}
public String  _templateprops() throws Exception{
int _sz = 0;
String _cur = "";
double _mx = 0;
com.elranex.garmedor.dialog _d = null;
anywheresoftware.b4a.objects.collections.Map _m = null;
double _cw = 0;
double _ch = 0;
double _lo = 0;
double _sh = 0;
double _w = 0;
double _h = 0;
// This is 1 when the card is taller than wide. A square card counts as landscape.
_sz = (int) ((_cardh()>_cardw()?1:0));
_cur = "custom";
// the longer side identifies a standard card size
_mx = __c.Max(_cardw(),_cardh());
if (__c.Abs(_mx-85.6)<0.2) { 
_cur = "CR80";};
if (__c.Abs(_mx-83.9)<0.2) { 
_cur = "CR79";};
if (__c.Abs(_mx-98.5)<0.2) { 
_cur = "CR100";};
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Template properties","Name, card size, orientation and sides.",(double) (560));
_d._addtext("name","Template name",_tpl.Get((Object)("name")),__c.True,__c.False);
_d._addmultiline("description","Description",_tpl.Get((Object)("description")),__c.False);
_d._addcombo("size","Card size",_cur,__c.ArrayToList(new Object[]{(Object)("CR80|CR80 - 85.6 x 54 mm (standard ID)"),(Object)("CR79|CR79 - 83.9 x 52.1 mm (adhesive)"),(Object)("CR100|CR100 - 98.5 x 67 mm (oversized)"),(Object)("custom|Custom size")}),__c.True,__c.True);
_d._addcombo("orientation","Orientation",(_sz != 0 ? "portrait" : "landscape"),__c.ArrayToList(new Object[]{(Object)("landscape|Landscape"),(Object)("portrait|Portrait")}),__c.True,__c.True);
_d._addnumber("w","Custom width (mm)",__c.NumberFormat2(_cardw(),(int) (1),(int) (2),(int) (0),__c.False),__c.False,__c.True);
_d._addnumber("h","Custom height (mm)",__c.NumberFormat2(_cardh(),(int) (1),(int) (2),(int) (0),__c.False),__c.False,__c.True);
_d._addcheck("duplex","Double-sided (print the back)",_db._istrue(_tpl.Get((Object)("duplex"))),__c.True);
// This box always starts unchecked. Leaving it unchecked never clears an existing default.
_d._addcheck("default","Default template",__c.False,__c.True);
_m = new anywheresoftware.b4a.objects.collections.Map();
_m = _d._show();
// A cancelled dialog returns before the undo snapshot, so cancelling leaves no history entry.
if (__c.Not(_m.IsInitialized())) { 
return "";};
_pushundo("props");
_tpl.Put((Object)("name"),_m.Get((Object)("name")));
_tpl.Put((Object)("description"),_m.Get((Object)("description")));
_tpl.Put((Object)("duplex"),_m.Get((Object)("duplex")));
_cw = 0;
_ch = 0;
switch (BA.switchObjectToInt(_m.Get((Object)("size")),(Object)("CR80"),(Object)("CR79"),(Object)("CR100"))) {
case 0: {
_cw = 85.6;
_ch = 53.98;
 break; }
case 1: {
_cw = 83.9;
_ch = 52.1;
 break; }
case 2: {
_cw = 98.5;
_ch = 67;
 break; }
default: {
// Each custom side is clamped to 20..200 mm and falls back to CR80 when it cannot be parsed. The
// longer side becomes the width, so 50 x 300 gives 200 x 50 before orientation is applied.
_lo = __c.Max(20,__c.Min(200,_ui._todouble(_m.Get((Object)("w")),85.6)));
_sh = __c.Max(20,__c.Min(200,_ui._todouble(_m.Get((Object)("h")),53.98)));
_cw = __c.Max(_lo,_sh);
_ch = __c.Min(_lo,_sh);
 break; }
}
;
_w = _cw;
_h = _ch;
if ((_m.Get((Object)("orientation"))).equals((Object)("portrait"))) { 
_w = _ch;
_h = _cw;
 };
_tpl.Put((Object)("widthMm"),(Object)(_w));
_tpl.Put((Object)("heightMm"),(Object)(_h));
// The template is saved before it is marked as the default.
_savetemplate();
if (_db._istrue(_m.Get((Object)("default")))) { 
_db._setdefaulttemplate(_tplid);};
_render();
_buildprops();
return "";
}
/**
 * Actions that produce no result return an empty string.
 */
public Object  _testaction(String _action,Object _arg) throws Exception{
anywheresoftware.b4a.objects.collections.Map _el = null;
anywheresoftware.b4a.objects.collections.Map _pr = null;
switch (BA.switchObjectToInt(_action,(Object)("open"),(Object)("tplid"),(Object)("getsource"),(Object)("setsource"),(Object)("fields"),(Object)("count"),(Object)("add"),(Object)("addmap"),(Object)("select"),(Object)("setprop"),(Object)("getprop"),(Object)("align"),(Object)("move"),(Object)("dup"),(Object)("del"),(Object)("nudge"),(Object)("undo"),(Object)("redo"),(Object)("side"),(Object)("zoom"),(Object)("record"),(Object)("recsearch"),(Object)("recstep"),(Object)("mag"),(Object)("chip"),(Object)("sideof"),(Object)("props"),(Object)("save"),(Object)("new"),(Object)("duplicate"),(Object)("deltpl"),(Object)("export"),(Object)("import"),(Object)("dirty"),(Object)("hit"))) {
case 0: {
_switchtemplate((int) (BA.ObjectToNumber(_arg)));
 break; }
case 1: {
return (Object)(_tplid);
 }
case 2: {
// bound data source (0 = none)
return (Object)(_tplsourceid());
 }
case 3: {
if ((_arg).equals((Object)(0))) { 
_tpl.Remove((Object)("sourceId"));}
else {
_tpl.Put((Object)("sourceId"),_arg);};
_bindcardsource();
 break; }
case 4: {
return (Object)(_cds()._fieldnames().getObject());
 }
case 5: {
return (Object)(_elements().getSize());
 }
case 6: {
_el = new anywheresoftware.b4a.objects.collections.Map();
_el = _newelement(BA.ObjectToString(_arg));
if (_el.IsInitialized()) { 
_pushundo("add");
_elements().Add(_el.getObject());
_selindex = (int) (_elements().getSize()-1);
_markdirty();
_render();
_refreshlayers();
_buildprops();
 };
 break; }
case 7: {
_pushundo("add");
_elements().Add(_arg);
_selectelement((int) (_elements().getSize()-1));
 break; }
case 8: {
_selectelement((int) (BA.ObjectToNumber(_arg)));
 break; }
case 9: {
Object[] _args = null;
_args = (Object[])(_arg);
// The argument is a two-element array of property key and value.
_setprop(BA.ObjectToString(_args[(int) (0)]),_args[(int) (1)]);
 break; }
case 10: {
_pr = new anywheresoftware.b4a.objects.collections.Map();
_pr = _selel();
if (_pr.IsInitialized()) { 
return _pr.Get(_arg);};
 break; }
case 11: {
_alignsel(BA.ObjectToString(_arg));
 break; }
case 12: {
_movelayer((int) (BA.ObjectToNumber(_arg)));
 break; }
case 13: {
_duplicateelement();
 break; }
case 14: {
_deleteelement();
 break; }
case 15: {
// The same value moves the element along both axes.
_nudge((double) (BA.ObjectToNumber(_arg)),(double) (BA.ObjectToNumber(_arg)));
 break; }
case 16: {
_undo();
 break; }
case 17: {
_redo();
 break; }
case 18: {
_side = BA.ObjectToString(_arg);
_selindex = (int) (-1);
_setsidebuttons();
_render();
_refreshlayers();
_buildprops();
 break; }
case 19: {
_cbzoom.setSelectedIndex((int) (BA.ObjectToNumber(_arg)));
_render();
 break; }
case 20: {
// Indexes past the end of the record list are ignored.
if (_cbrecord.getItems().getSize()>BA.ObjectToNumber(_arg)) { 
_cbrecord.setSelectedIndex((int) (BA.ObjectToNumber(_arg)));};
 break; }
case 21: {
_tfrecsearch.setText(BA.ObjectToString(_arg));
_applyrecordfilter(__c.False);
return (Object)(_filteredrecs.getSize());
 }
case 22: {
_steprecord((int) (BA.ObjectToNumber(_arg)));
return (Object)(_recpos);
 }
case 23: {
_addcardfeature("magstripe");
 break; }
case 24: {
_addcardfeature("chip");
 break; }
case 25: {
return (Object)(_side);
 }
case 26: {
_templateprops();
 break; }
case 27: {
_savetemplate();
 break; }
case 28: {
_newtemplatedlg();
 break; }
case 29: {
_duplicatetemplate();
 break; }
case 30: {
_deletetemplate();
 break; }
case 31: {
return (Object)(_exporttemplateto(BA.ObjectToString(_arg)));
 }
case 32: {
return (Object)(_importtemplatefrom(BA.ObjectToString(_arg)));
 }
case 33: {
return (Object)(_dirty);
 }
case 34: {
// The argument holds the two coordinates in order.
return main._eng.RunMethod("hitTest",new Object[]{_tpl.getObject(),(Object)(_side),(Object)(((Object[])(_arg))[(int) (0)]),(Object)(((Object[])(_arg))[(int) (1)])});
 }
}
;
return "";
}
public String  _title() throws Exception{
return "Card designer";
}
public String  _tool_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
String _t = "";
anywheresoftware.b4a.objects.collections.Map _el = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_b, (javafx.scene.control.Button)(__c.Sender(ba))));
_t = BA.ObjectToString(_b.getTag());
// Card features take their own path and skip the undo push made here.
if ((_t).equals("magstripe") || (_t).equals("chip")) { 
_addcardfeature(_t);return "";};
_el = new anywheresoftware.b4a.objects.collections.Map();
_el = _newelement(_t);
// An uninitialized map means the tag produced no element, so nothing is added.
if (__c.Not(_el.IsInitialized())) { 
return "";};
_pushundo("add");
_elements().Add(_el.getObject());
// The new element is appended, so it is topmost and becomes the selection.
_selindex = (int) (_elements().getSize()-1);
_markdirty();
_render();
_refreshlayers();
_buildprops();
// Focus goes back to the card pane instead of staying on the toolbar button.
_ui._j((Object)(_cardpane.getObject())).RunMethod("requestFocus",(Object[])(__c.Null));
return "";
}
public String  _tplcb_selectedindexchanged(int _index,Object _tag) throws Exception{
int _newid = 0;
com.elranex.garmedor.dialog _d = null;
boolean _doit = false;
_newid = 0;
// Events raised while the list is being filled, or with no row selected (-1), are ignored.
if (_loading || _index<0) { 
return "";};
_newid = (int) (BA.ObjectToNumber(_tplids.Get(_index)));
if (_newid==_tplid) { 
return "";};
// the records being stepped belong to the current template
_pendingreckey = "";
// Cancel in this dialog discards the changes and the switch still goes ahead. Only a failed save
// keeps the current template open.
if (_dirty) { 
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Unsaved changes","",(double) (480));
_doit = _d._confirm("Save the changes to "+__c.QUOTE+BA.ObjectToString(_tpl.Get((Object)("name")))+__c.QUOTE+" before switching? Choose Cancel to discard them.","Save",__c.False);
if (_doit) { 
if (_savechecked()==__c.False) { 
return "";};
 };
 };
// SwitchTemplate reloads the template list, so it is deferred until this combo box's own selection
// event has returned rather than rebuilding the list inside it.
__c.CallSubDelayed2(ba,this,"SwitchTemplate",(Object)(_newid));
return "";
}
public int  _tplsourceid() throws Exception{
String _sid = "";
if (_tpl.IsInitialized()==__c.False) { 
return (int) (0);};
_sid = _db._nz(_tpl.Get((Object)("sourceId")));
// A missing or non-numeric id means no source. A value of 12.7 becomes 12.
if (__c.IsNumber(_sid)) { 
return (int)(Double.parseDouble(_sid));};
return (int) (0);
}
public String  _undo() throws Exception{
// An empty history does nothing.
if (_undostack.getSize()==0) { 
return "";};
_redostack.Add((Object)(_db._tojson(_tpl)));
// The current state goes to the redo stack first. The restored template is a new map parsed from
// the JSON snapshot, so earlier references to the old map no longer point to the open template.
_tpl = _db._parsejson(BA.ObjectToString(_undostack.Get((int) (_undostack.getSize()-1))));
_undostack.RemoveAt((int) (_undostack.getSize()-1));
_afterhistory();
return "";
}
public String  _unsavedtext() throws Exception{
// This is empty when there is nothing to save.
if (_dirty && _tpl.IsInitialized()) { 
return "Card design "+__c.QUOTE+BA.ObjectToString(_tpl.Get((Object)("name")))+__c.QUOTE;};
return "";
}
}
