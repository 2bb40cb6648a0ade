package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class pagedesigner extends B4AClass.ImplB4AClass implements BA.SubDelegator{
public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbrecord = null;
public anywheresoftware.b4a.objects.collections.List _recordkeys = null;
public anywheresoftware.b4a.objects.collections.Map _pendingopen = null;
public String _pendingreckey = "";
public anywheresoftware.b4a.objects.collections.List _filteredrecs = null;
public int _recpos = 0;
public int _combostart = 0;
public anywheresoftware.b4a.objects.collections.Map _tpl = null;
public anywheresoftware.b4a.objects.collections.Map _propctl = null;
public anywheresoftware.b4a.objects.collections.Map _propnum = null;
public anywheresoftware.b4a.objects.collections.Map _propswatch = null;
public boolean _updatingprops = false;
public boolean _loading = false;
public String _lastfieldsig = "";
public anywheresoftware.b4a.objects.collections.List _sourceoptids = null;
public anywheresoftware.b4a.objects.collections.List _undostack = null;
public anywheresoftware.b4a.objects.collections.List _redostack = null;
public String _lastundokey = "";
public long _lastundotime = 0L;
public com.elranex.garmedor.main _main = null;
public com.elranex.garmedor.db _db = null;
public com.elranex.garmedor.ui _ui = null;
public Object  _pfile(String _pname) throws Exception{
JavaObject _row = null;
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
anywheresoftware.b4j.objects.ButtonWrapper _be = null;
anywheresoftware.b4j.objects.ButtonWrapper _bg = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _t = null;
_row = new JavaObject();
_row = _ui._newhbox((double) (4));
_ui._align(_row.getObject(),"CENTER_LEFT");
_t = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_t.Initialize(ba,"ptf");
_t.setTag((Object)(_pname));
_t.setText(_valstr(_pname));
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"pbrowse");
_b.setTag((Object)(_pname));
_ui._iconbtn(_b,"folder","Choose image");
_be = new anywheresoftware.b4j.objects.ButtonWrapper();
_be.Initialize(ba,"pedit");
_be.setTag((Object)(_pname));
_ui._iconbtn(_be,"edit","Edit image (crop, rotate, resize, adjust)");
_ui._add(_row.getObject(),_t.getObject());
_ui._hgrow(_t.getObject());
// Only the background image gets the library button, placed before browse and edit.
if ((_pname).equals("bgImage")) { 
_bg = new anywheresoftware.b4j.objects.ButtonWrapper();
_bg.Initialize(ba,"pbglib");
_bg.setTag((Object)(_pname));
_ui._iconbtn(_bg,"image","Backgrounds library - the demo backgrounds and any you add");
_ui._add(_row.getObject(),_bg.getObject());
 };
_ui._add(_row.getObject(),_b.getObject());
_ui._add(_row.getObject(),_be.getObject());
// Registering the field lets _ptf_textchanged accept its edits.
_propctl.Put((Object)(_pname),_t.getObject());
if (true) return _row.getObject();
return null;
}
public String  _pins_selectedindexchanged(int _idx,Object _value) throws Exception{
anywheresoftware.b4j.objects.ComboBoxWrapper _cb = null;
String _key = "";
String _text = "";
Object _txt = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper _ta = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _t = null;
// Index 0 is the prompt entry. Resetting to it at the end fires this handler again, and this guard
// ignores that call.
if (_idx<=0 || _updatingprops) { 
if (true) return "";};
_cb = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cb = (anywheresoftware.b4j.objects.ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ComboBoxWrapper(), (ComboBox)(Common.Sender(ba)));
_key = BA.ObjectToString(_cb.getTag());
_text = BA.ObjectToString(_value);
if (__c.Not(_propctl.ContainsKey((Object)(_key)))) { 
if (true) return "";};
_txt = _propctl.Get((Object)(_key));
if (_txt instanceof TextArea) { 
_ta = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper();
_ta = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper(), (TextArea)(_txt));
// A text area gets a space before the token; a text field gets it appended directly. Both are
// trimmed, so "Hi" gives "Hi {FullName}" in an area and "Hi{FullName}" in a field.
_ta.setText((_ta.getText()+" "+_text).trim());
 }else {
_t = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_t = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (TextField)(_txt));
_t.setText((_t.getText()+_text).trim());
 };
// Reset to the "+ Insert data field..." prompt entry
_cb.setSelectedIndex((int) (0));
return "";
}
public Object  _pinsertfield(String _key) throws Exception{
anywheresoftware.b4j.objects.ComboBoxWrapper _cb = null;
String _f = "";
anywheresoftware.b4a.BA.IterableList _fields = null;
int _j = 0;
_cb = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cb.Initialize(ba,"pins");
_cb.setTag((Object)(_key));
// Entry 0 is a prompt, not a field. With no field names only the prompt is listed.
_cb.getItems().Add((Object)("+ Insert data field..."));
_fields = _cds()._fieldnames();
{
final int step4 = 1;
final int limit4 = (int) (_fields.getSize()-1);
_j = (int) (0) ;
for (;_j <= limit4 ;_j = _j + step4 ) {
_f = BA.ObjectToString(_fields.Get(_j));
_cb.getItems().Add((Object)("{"+_f+"}"));
 }
};
_cb.setSelectedIndex((int) (0));
if (true) return _cb.getObject();
return null;
}
public String  _pmagiso_click() throws Exception{
anywheresoftware.b4a.objects.collections.Map _el = null;
anywheresoftware.b4a.objects.collections.Map _def = null;
anywheresoftware.b4a.objects.collections.Map _newel = null;
String _geom = null;
int _gi = 0;
_el = new anywheresoftware.b4a.objects.collections.Map();
_el = _selel();
if (_el.IsInitialized()==__c.False) { 
if (true) return "";};
// Only magstripe elements are affected.
if (_db._nz(_el.Get((Object)("type"))).equals("magstripe") == false) { 
if (true) return "";};
_def = new anywheresoftware.b4a.objects.collections.Map();
_newel = new anywheresoftware.b4a.objects.collections.Map();
_newel = _db._newmagstripe(_tpl,_def);
// The undo snapshot must be taken before the element changes.
_pushundo("prop:iso");
// Copy only the geometry of a fresh magstripe onto the selected element
{
final String[] group16 = new String[]{"x","y","w","h"};
final int groupLen16 = group16.length
;int index16 = 0;
;
for (; index16 < groupLen16;index16++){
_geom = group16[index16];
// All other properties of the element are kept.
_el.Put((Object)(_geom),_newel.Get((Object)(_geom)));
 }
};
_markdirty();
_render();
_syncgeometryfields();
return "";
}
public Object  _pnum(String _pname) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _t = null;
JavaObject _row = null;
JavaObject _side = null;
anywheresoftware.b4j.objects.ButtonWrapper _bp = null;
anywheresoftware.b4j.objects.ButtonWrapper _bm = null;
double _bigstep = 0;
double _pmin = 0;
double _pmax = 0;
_t = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_t = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (TextField)(_ptext(_pname,__c.False)));
_propnum.Put((Object)(_pname),_t.getObject());
try {
_bigstep = _bigstepfor(_pname);
// The bounds are whatever _clampprop returns for extreme inputs of -1,000,000 and 1,000,000.
_pmin = _clampprop(_pname,-1000000);
_pmax = _clampprop(_pname,1000000);
// These angles get a fixed range of -360 to 360 whatever _clampprop gives.
if ((_pname).equals("rotation") || (_pname).equals("shadowAngle")) { 
_pmin = -360;
_pmax = 360;
 };
_main._eng.RunMethod("installWheelStepper",new Object[]{(Object)(_t.getObject()),(Object)(_stepfor(_pname)),(Object)(_bigstep),(Object)(_pmin),(Object)(_pmax)});
 } 
       catch (Exception e40) {
			// If the stepper cannot be installed, the field and its step buttons still work; only
			// wheel stepping is lost.
			ba.setLastException(e40);__c.LogImpl("033488910","Wheel stepping unavailable: "+__c.LastException(ba).getMessage(),0);};
_row = new JavaObject();
_row = _ui._newhbox((double) (3));
_ui._align(_row.getObject(),"CENTER_LEFT");
_ui._add(_row.getObject(),_t.getObject());
_ui._hgrow(_t.getObject());
_side = new JavaObject();
_side = _ui._newvbox((double) (0));
// Step buttons carry "property|direction" in their tag
_bp = new anywheresoftware.b4j.objects.ButtonWrapper();
_bp.Initialize(ba,"pstep");
// The property name must not contain "|", or _pstep_click splits the tag in the wrong place.
_bp.setTag((Object)(_pname+"|1"));
_bp.setText("");
_ui._j(_bp.getObject()).RunMethod("setGraphic",new Object[]{(Object)(_ui._icon("up",12).getObject())});
_ui._addclass(_bp.getObject(),"step-btn");
// Step buttons take no keyboard focus, so Tab moves between fields.
_ui._j(_bp.getObject()).RunMethod("setFocusTraversable",new Object[]{(Object)(__c.False)});
_bm = new anywheresoftware.b4j.objects.ButtonWrapper();
_bm.Initialize(ba,"pstep");
_bm.setTag((Object)(_pname+"|-1"));
_bm.setText("");
_ui._j(_bm.getObject()).RunMethod("setGraphic",new Object[]{(Object)(_ui._icon("down",12).getObject())});
_ui._addclass(_bm.getObject(),"step-btn");
_ui._j(_bm.getObject()).RunMethod("setFocusTraversable",new Object[]{(Object)(__c.False)});
_ui._add(_side.getObject(),_bp.getObject());
_ui._add(_side.getObject(),_bm.getObject());
_ui._add(_row.getObject(),_side.getObject());
if (true) return _row.getObject();
return null;
}
public String  _prepareopen(anywheresoftware.b4a.objects.collections.Map _ds) throws Exception{
_pendingopen = _ds;
return "";
}
public anywheresoftware.b4j.objects.ComboBoxWrapper  _psourcecombo() throws Exception{
anywheresoftware.b4j.objects.ComboBoxWrapper _cb = null;
int _keep = 0;
int _idx = 0;
anywheresoftware.b4a.objects.collections.Map _s = null;
int _id = 0;
_cb = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cb.Initialize(ba,"psrc");
// _sourceoptids runs parallel to the combo items: item i selects source id _sourceoptids(i). Both
// lists must get or skip an entry together.
_sourceoptids.Clear();
_keep = _tplsourceid();
_idx = (int) (0);
// Entry 0 means "use the active data source"
_cb.getItems().Add((Object)("Active data source  ("+_main._ds._name()+")"));
_sourceoptids.Add((Object)(0));
_s = new anywheresoftware.b4a.objects.collections.Map();
{
final anywheresoftware.b4a.BA.IterableList group5 = _db._sources();
final int groupLen5 = group5.getSize()
;int index5 = 0;
;
for (; index5 < groupLen5;index5++){
_s = (anywheresoftware.b4a.objects.collections.Map) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group5.Get(index5)));
_id = (int) (BA.ObjectToNumber(_s.Get((Object)("id"))));
// Sources named with the "ZZ SelfTest" prefix are left out of both lists.
if (_db._nz(_s.Get((Object)("name"))).startsWith("ZZ SelfTest")) { 
if (true) continue;
 };
_cb.getItems().Add(_s.Get((Object)("name")));
_sourceoptids.Add((Object)(_id));
if (_id==_keep) { 
_idx = (int) (_sourceoptids.getSize()-1);};
 }
};
// If the template's source is not listed, entry 0 (the active source) stays selected.
_cb.setSelectedIndex(_idx);
_propctl.Put((Object)("_source"),(Object)(_cb.getObject()));
if (true) return _cb;
return null;
}
public String  _psrc_selectedindexchanged(int _idx,Object _v) throws Exception{
int _newid = 0;
// Only the combo currently registered under "_source" may change the template. Events from a combo
// of an earlier property panel are dropped.
if (_updatingprops || _idx<0 || _idx>=_sourceoptids.getSize() || _tpl.IsInitialized()==__c.False || _propctl.ContainsKey((Object)("_source"))==__c.False || (_propctl.Get((Object)("_source"))).equals(Common.Sender(ba)) == false) { 
if (true) return "";};
_newid = (int) (BA.ObjectToNumber(_sourceoptids.Get(_idx)));
if (_newid==_tplsourceid()) { 
if (true) return "";};
_pushundo("prop:sourceId");
// Id 0 means the active source, so the key is removed rather than stored as 0.
if (_newid==0) { 
_tpl.Remove((Object)("sourceId"));
 }else {
_tpl.Put((Object)("sourceId"),(Object)(_newid));
 };
_markdirty();
_bindcardsource();
_main._toast("Card data source: "+_cds()._name(),"");
return "";
}
public String  _pstep_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
String[] _parts = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (Button)(Common.Sender(ba)));
// The bar is escaped because Split takes a regular expression. Part 1 is "1" or "-1".
_parts = Common.Regex.Split("\\|",BA.ObjectToString(_b.getTag()));
_stepprop(_parts[(int) (0)],(int) (Double.parseDouble(_parts[(int) (1)])),__c.False);
return "";
}
public String  _pta_textchanged(String _old,String _new) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper _sender = null;
String _key = "";
_sender = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper();
_sender = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper(), (TextArea)(Common.Sender(ba)));
_key = BA.ObjectToString(_sender.getTag());
// Edits apply only when the sender is the control registered for its tag, so controls from a
// rebuilt panel do nothing.
if (_propctl.ContainsKey((Object)(_key)) && (_propctl.Get((Object)(_key))).equals(Common.Sender(ba))) { 
_setprop(_key,(Object)(_new));
 };
return "";
}
public Object  _ptext(String _pname,boolean _multiline) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper _ta = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _t = null;
if (_multiline) { 
_ta = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper();
_ta.Initialize(ba,"pta");
_ta.setTag((Object)(_pname));
_ta.setText(_valstr(_pname));
_ta.setWrapText(__c.True);
_ui._prefsize(_ta.getObject(),-1.0,64.0);
_propctl.Put((Object)(_pname),_ta.getObject());
if (true) return _ta.getObject();
 }else {
_t = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_t.Initialize(ba,"ptf");
_t.setTag((Object)(_pname));
_t.setText(_valstr(_pname));
_propctl.Put((Object)(_pname),_t.getObject());
if (true) return (Object)(_t.getObject());
 };
return null;
}
public String  _ptf_textchanged(String _old,String _new) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _sender = null;
String _key = "";
_sender = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_sender = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (TextField)(Common.Sender(ba)));
_key = BA.ObjectToString(_sender.getTag());
if (_propctl.ContainsKey((Object)(_key)) && (_propctl.Get((Object)(_key))).equals(Common.Sender(ba))) { 
_setprop(_key,(Object)(_new));
if (_propswatch.ContainsKey((Object)(_key))) { 
// Colour properties also update their preview swatch.
_ui._setswatch((JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _propswatch.Get((Object)(_key))),_new);};
 };
return "";
}
/**
 * Each snapshot is the whole template as JSON, taken before the caller changes it, so undo
 * restores the state before the edit.
 */
public String  _pushundo(String _key) throws Exception{
// Repeated edits of the same property within 1.5 s share one undo step
if (_key.startsWith("prop:") && (_key).equals(_lastundokey) && DateTime.getNow()-_lastundotime<1500) { 
// Refreshing the timestamp slides the window forward. Edits of one property spaced under 1.5 s
// apart stay a single undo step however long they go on.
_lastundotime = DateTime.getNow();
if (true) return "";
 };
_lastundokey = _key;
_lastundotime = DateTime.getNow();
_undostack.Add((Object)(_db._tojson(_tpl)));
// The history holds at most 100 snapshots. Pushing the 101st drops the oldest.
if (_undostack.getSize()>100) { 
_undostack.RemoveAt((int) (0));};
// Any new undoable edit makes the redo history unreachable.
_redostack.Clear();
return "";
}
/**
 * The combo shows a window of records, so _idx is relative. The absolute position is _combostart +
 * _idx; with _combostart 40 and _idx 3, record 43 is shown.
 */
public String  _reccb_selectedindexchanged(int _idx,Object _value) throws Exception{
if (_loading || _idx<0 || _idx>=_recordkeys.getSize() || _combostart<0) { 
if (true) return "";};
if (_idx!=_cbrecord.getSelectedIndex()) { 
if (true) return "";};
// Picking the record already shown does not reload it.
if (_combostart+_idx==_recpos) { 
if (true) return "";};
_pendingreckey = "";
_showrecord(_combostart+_idx);
return "";
}
public String  _recordlabel(anywheresoftware.b4a.objects.collections.Map _rec) throws Exception{
String _nm = "";
String _eid = "";
_nm = _db._nz(_rec.Get((Object)("FullName")));
_eid = _db._nz(_rec.Get((Object)("EmployeeID")));
if ((_nm).equals("")) { 
_nm = _eid;};
// "Ann" with "E7" gives "Ann  -  E7". A record with only "E7" gives "E7", not "E7  -  E7".
if ((_eid).equals("") == false && (_eid).equals(_nm) == false) { 
_nm = _nm+"  -  "+_eid;};
// With neither a name nor an id, "(no name)" is shown.
if ((_nm).equals("")) { 
_nm = "(no name)";};
if (true) return _nm;
return "";
}
public boolean  _recordmatches(anywheresoftware.b4a.objects.collections.Map _rec,String _filterlc) throws Exception{
String _k = "";
Object _v = null;
{
final anywheresoftware.b4a.BA.IterableList group2 = _rec.Keys();
final int groupLen2 = group2.getSize()
;int index2 = 0;
;
for (; index2 < groupLen2;index2++){
_k = BA.ObjectToString(group2.Get(index2));
// Skip internal, photo and hidden fields
if (_k.startsWith("_") || (_k).equals("Photo") || (_k).equals("HasPhoto") || _cds()._ishiddenfield(_k)) { 
if (true) continue;};
_v = _rec.Get((Object)(_k));
if (_v== null) { 
if (true) continue;};
// Only strings and values that read as numbers are searched. _filterlc must already be lower case;
// an empty filter matches any record with a searchable value.
if (_v instanceof String || __c.IsNumber(BA.ObjectToString(_v))) { 
if (BA.ObjectToString(_v).toLowerCase(Common.stringLocale).contains(_filterlc)) { 
if (true) return __c.True;
 };
 };
 }
};
if (true) return __c.False;
return false;
}
public String  _recsearch_action() throws Exception{
// Enter shows position 0 when the filter left any records, and does nothing otherwise.
if (_filteredrecs.getSize()>0) { 
_showrecord((int) (0));};
return "";
}
public String  _recsearch_textchanged(String _old,String _new) throws Exception{
_applyrecordfilter(__c.False);
return "";
}
public String  _redo() throws Exception{
if (_redostack.getSize()==0) { 
if (true) return "";};
// The current state is pushed straight onto the undo stack rather than through _pushundo, because
// that would clear the redo stack being read here.
_undostack.Add((Object)(_db._tojson(_tpl)));
_tpl = new anywheresoftware.b4a.objects.collections.Map();
_tpl = _db._parsejson(BA.ObjectToString(_redostack.Get((int) (_redostack.getSize()-1))));
_redostack.RemoveAt((int) (_redostack.getSize()-1));
_afterhistory();
return "";
}
public String  _refreshfieldlists() throws Exception{
String _sig = "";
_sig = _fieldsig();
if ((_sig).equals(_lastfieldsig) == false) { 
// The signature is recorded even when the rebuild is skipped, so a later call with the same fields
// does not rebuild.
_lastfieldsig = _sig;
if (_tpl.IsInitialized() && _updatingprops==__c.False) { 
_buildprops();};
 };
return "";
}
}
