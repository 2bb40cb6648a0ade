package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

public class pagedesigner extends B4AClass.ImplB4AClass implements BA.SubDelegator{
 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.object.JavaObject _rootnode = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbzoom = null;
public anywheresoftware.b4a.objects.collections.List _filteredrecs = null;
public int _recpos = 0;
public int _tplid = 0;
public anywheresoftware.b4a.objects.collections.Map _tpl = null;
public String _side = "";
public int _selindex = 0;
public boolean _dirty = false;
public anywheresoftware.b4a.objects.collections.Map _previewrec = null;
public double _pxpermm = 0;
public anywheresoftware.b4j.object.JavaObject _canvashost = null;
public anywheresoftware.b4j.object.JavaObject _shadowbox = null;
public anywheresoftware.b4j.objects.PaneWrapper.ConcretePaneWrapper _cardpane = null;
public anywheresoftware.b4j.objects.ImageViewWrapper _iv = null;
public anywheresoftware.b4j.objects.ImageViewWrapper _ivdrag = null;
public anywheresoftware.b4j.objects.ListViewWrapper _lvlayers = null;
public anywheresoftware.b4j.object.JavaObject _propsbox = null;
public anywheresoftware.b4a.objects.collections.Map _propctl = null;
public anywheresoftware.b4a.objects.collections.Map _target = null;
public boolean _updatingprops = false;
public boolean _updatinglayers = false;
public anywheresoftware.b4j.objects.ButtonWrapper _btnfront = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnback = null;
public String _openedversion = "";
public String _numeric = "";
public com.elranex.garmedor.main _main = null;
public com.elranex.garmedor.db _db = null;
public com.elranex.garmedor.ui _ui = null;
public String  _refreshlayers() throws Exception{
anywheresoftware.b4a.objects.collections.Map _el = null;
anywheresoftware.b4j.object.JavaObject _item = null;
anywheresoftware.b4a.objects.collections.List _elements = null;
int _i = 0;
// The flag stays raised while the list is rebuilt and is cleared before the selection is synced.
_updatinglayers = __c.True;
_lvlayers.getItems().Clear();
_elements = new anywheresoftware.b4a.objects.collections.List();
_elements = _elements();
// topmost element first
{
final int _step = -1;
final int _limit = (int) (0);
// Rows are added in reverse, so list row r shows element size-1-r.
_i = (int) (_elements.getSize()-1) ;
for (;_i >= _limit ;_i = _i + _step ) {
_el = new anywheresoftware.b4a.objects.collections.Map();
_el.setObject((java.util.Map)(_elements.Get(_i)));
_item = new anywheresoftware.b4j.object.JavaObject();
_item = _ui._newhbox((double) (8));
_ui._add(_item.getObject(),_ui._icon(_iconfor(BA.ObjectToString(_el.Get((Object)("type")))),(double) (14)).getObject());
_ui._add(_item.getObject(),_ui._lbl(BA.ObjectToString(_el.GetDefault((Object)("name"),_el.Get((Object)("type")))),"").getObject());
if (_db._istrue(_el.Get((Object)("locked")))) { 
_ui._add(_item.getObject(),_ui._spacer().getObject());
_ui._add(_item.getObject(),_ui._icon("lock",(double) (12)).getObject());
 };
_lvlayers.getItems().Add((Object)(_item.getObject()));
 }
};
_updatinglayers = __c.False;
_synclayerselection();
return "";
}
public String  _render() throws Exception{
double _cvw = 0;
double _cvh = 0;
double _cw = 0;
double _ch = 0;
anywheresoftware.b4j.object.JavaObject _clip = null;
double _r = 0;
if (_tpl.IsInitialized()==__c.False) { 
if (true) return "";};
if (_previewrec.IsInitialized()==__c.False) { 
_previewrec = _db._samplerecord();};
switch (BA.switchObjectToInt(_cbzoom.getSelectedIndex(),(int) (0),(int) (1),(int) (2),(int) (3),(int) (4),(int) (5))) {
case 0: {
// fit the card into the canvas, keeping a margin
_cvw = BA.ObjectToNumber(_ui._j((Object)(_canvashost.getObject())).RunMethod("getWidth",(Object[])(__c.Null)));
_cvh = BA.ObjectToNumber(_ui._j((Object)(_canvashost.getObject())).RunMethod("getHeight",(Object[])(__c.Null)));
// A canvas under 50 px in either direction falls back to a fixed 8 px per mm.
if (_cvw<50 || _cvh<50) { 
_pxpermm = 8;
 }else {
// Leaves 60 px in total, 30 on each side. For example, a 600x400 canvas and an 80x50 mm card give
// min(540/80, 340/50) = min(6.75, 6.8) = 6.75 px/mm.
_pxpermm = __c.Min((_cvw-60)/(double)_cardw(),(_cvh-60)/(double)_cardh());
 };
 break; }
case 1: {
_pxpermm = 4.5;
 break; }
case 2: {
_pxpermm = 6;
 break; }
case 3: {
_pxpermm = 9;
 break; }
case 4: {
_pxpermm = 12;
 break; }
case 5: {
_pxpermm = 18;
 break; }
}
;
// 2 px/mm is the floor, which also covers a zero or negative fit result.
_pxpermm = __c.Max(2,_pxpermm);
_fixbands();
// The image is rendered at 1.5 times the display scale and then fitted back to the card size.
_renderinto(_iv,"all",(int) (-1),_pxpermm*1.5);
_ivdrag.setVisible(__c.False);
_cw = _cardw()*_pxpermm;
_ch = _cardh()*_pxpermm;
_cardpane.setPrefWidth(_cw);
_cardpane.setPrefHeight(_ch);
_ui._j((Object)(_cardpane.getObject())).RunMethod("setMaxSize",new Object[]{(Object)(_cw),(Object)(_ch)});
_ui._j((Object)(_cardpane.getObject())).RunMethod("setMinSize",new Object[]{(Object)(_cw),(Object)(_ch)});
_ui._j((Object)(_shadowbox.getObject())).RunMethod("setMaxSize",new Object[]{(Object)(_cw),(Object)(_ch)});
_ui._j((Object)(_shadowbox.getObject())).RunMethod("setMinSize",new Object[]{(Object)(_cw),(Object)(_ch)});
_ui._j((Object)(_shadowbox.getObject())).RunMethod("setPrefSize",new Object[]{(Object)(_cw),(Object)(_ch)});
// corner radius in mm scaled to pixels
_r = 3.18*_pxpermm;
_ui._style((Object)(_shadowbox.getObject()),"-fx-background-color: white; -fx-background-radius: "+__c.NumberFormat2(_r,(int) (1),(int) (1),(int) (0),__c.False)+";");
_clip = new anywheresoftware.b4j.object.JavaObject();
// Children of the card pane are clipped to a rectangle the size of the card.
_clip.InitializeNewInstance("javafx.scene.shape.Rectangle",new Object[]{(Object)(_cw),(Object)(_ch)});
_ui._j((Object)(_cardpane.getObject())).RunMethod("setClip",new Object[]{(Object)(_clip.getObject())});
_updatefithint();
_updatestatus();
return "";
}
public String  _renderinto(anywheresoftware.b4j.objects.ImageViewWrapper _imgview,String _part,int _idx,double _scale) throws Exception{
Object _jimg = null;
_jimg = _main._eng.RunMethod("renderFx",new Object[]{_tpl.getObject(),(Object)(_side),(Object)(_previewrec.getObject()),(Object)(_scale),(Object)(_selindex),(Object)(__c.True),(Object)(_part),(Object)(_idx)});
_ui._j((Object)(_imgview.getObject())).RunMethod("setImage",new Object[]{_jimg});
_ui._fitimageview(_imgview,_cardw()*_pxpermm,_cardh()*_pxpermm);
// The translation is reset to 0 so the image always sits at the pane origin.
_ui._j((Object)(_imgview.getObject())).RunMethod("setTranslateX",new Object[]{(Object)(0.0)});
_ui._j((Object)(_imgview.getObject())).RunMethod("setTranslateY",new Object[]{(Object)(0.0)});
return "";
}
public Object  _root() throws Exception{
return _rootnode.getObject();
}
public String  _row1(String _label,Object _control) throws Exception{
if ((_label).equals("")) { 
_ui._add(_propsbox.getObject(),_control);
_ui._maxwidthinfinite(_control);
 }else {
_ui._add(_propsbox.getObject(),_ui._field(_label,_control).getObject());
 };
return "";
}
public String  _row2(String _la,Object _ca,String _lb,Object _cb) throws Exception{
anywheresoftware.b4j.object.JavaObject _row = null;
anywheresoftware.b4j.object.JavaObject _ja = null;
anywheresoftware.b4j.object.JavaObject _jb = null;
_row = new anywheresoftware.b4j.object.JavaObject();
_row = _ui._newhbox((double) (8));
_ui._align(_row.getObject(),"TOP_LEFT");
_ja = new anywheresoftware.b4j.object.JavaObject();
_ja = _ui._field(_la,_ca);
_jb = new anywheresoftware.b4j.object.JavaObject();
// an empty box keeps the first field at half width
if (_cb== null) { 
_jb = _ui._newvbox((double) (0));}
else {
_jb = _ui._field(_lb,_cb);};
// Both cells get the same preferred width and both grow, so they share the row evenly.
_ui._prefsize(_ja.getObject(),(double) (130),(double) (-1));
_ui._prefsize(_jb.getObject(),(double) (130),(double) (-1));
_ui._hgrow(_ja.getObject());
_ui._hgrow(_jb.getObject());
_ui._add(_row.getObject(),_ja.getObject());
_ui._add(_row.getObject(),_jb.getObject());
_ui._add(_propsbox.getObject(),_row.getObject());
return "";
}
/**
 * True when two property values count as equal. Numeric keys compare as numbers within 1e-7, so
 * "2" and "2.0" match. If either side reads "true" or "false", both are compared through _istrue.
 * Otherwise the _nz strings are compared.
 */
public boolean  _samevalue(Object _a,Object _b,String _key) throws Exception{
String _sa = "";
String _sb = "";
double _da = 0;
double _dbl = 0;
_sa = _db._nz(_a);
_sb = _db._nz(_b);
// _numeric is a comma-separated key list. Wrapping the key in commas makes this an exact match, so
// ",x," does not match inside ",bgX,". This only works if the list starts and ends with a comma.
if (_numeric.contains(","+_key+",")) { 
if (__c.IsNumber(_sa) && __c.IsNumber(_sb)) { 
_da = (double)(Double.parseDouble(_sa));
_dbl = (double)(Double.parseDouble(_sb));
if (true) return __c.Abs(_da-_dbl)<0.0000001;
 };
 };
if ((_sa).equals("true") || (_sa).equals("false") || (_sb).equals("true") || (_sb).equals("false")) { 
if (true) return _db._istrue(_a)==_db._istrue(_b);
 };
return (_sa).equals(_sb);
}
public boolean  _savebeforeleaving() throws Exception{
String _nm = "";
dialog _save = null;
dialog _discard = null;
// Returns true when there is nothing to save, false when the user cancels both prompts.
if (_dirty==__c.False || _tpl.IsInitialized()==__c.False) { 
if (true) return __c.True;};
_nm = BA.ObjectToString(_tpl.Get((Object)("name")));
_save = new dialog();
_save._initialize(ba,"Unsaved changes","",500);
if (_save._confirm("Save the changes to "+__c.Chr(34)+_nm+__c.Chr(34)+" before signing out?","Save and sign out",__c.False)) { 
if (true) return _savechecked();};
_discard = new dialog();
_discard._initialize(ba,"Unsaved changes","",500);
if (_discard._confirm("Sign out without saving? The changes to "+__c.Chr(34)+_nm+__c.Chr(34)+" will be lost.","Discard and sign out",__c.True)==__c.False) { 
if (true) return __c.False;};
_dirty = __c.False;
// reload the stored version to drop the discarded edits
if (_tplid>0) { 
_opentemplate(_tplid);};
return __c.True;
}
public boolean  _savechecked() throws Exception{
anywheresoftware.b4a.objects.collections.Map _rows = null;
String _whom = "";
dialog _ow = null;
dialog _theirs = null;
// A saved card whose version lookup returns no rows no longer exists in the database, so the id is
// reset to 0 and the save below creates a new card.
if (_tplid>0) { 
if (_db._templateversion(_tplid).getSize()==0) { 
_tplid = (int) (0);
_main._toast("This card was deleted by another user - it is saved as a new card","");
 };
 };
// someone else saved the card after it was opened here
if (_tplid>0 && (_openedversion).equals("") == false) { 
_rows = new anywheresoftware.b4a.objects.collections.Map();
_rows = _db._templateversion(_tplid);
if (_rows.getSize()>0) { 
if ((_db._nz(_rows.Get((Object)("v")))).equals(_openedversion) == false) { 
_whom = _db._nz(_rows.Get((Object)("updated_by")));
if ((_whom).equals("")) { 
_whom = "another user";
 };
_ow = new dialog();
_ow._initialize(ba,"Card changed by someone else","",560);
if (_ow._confirm(__c.Chr(34)+BA.ObjectToString(_tpl.Get((Object)("name")))+__c.Chr(34)+" was saved by "+_whom+" at "+_db._nz(_rows.Get((Object)("updated_at")))+" after you opened it."+__c.CRLF+""+__c.CRLF+"Save yours anyway? Their changes will be replaced.","Save mine",__c.True)==__c.False) { 
_theirs = new dialog();
_theirs._initialize(ba,"Card changed by someone else","",560);
if (_theirs._confirm("Load their version instead? Your unsaved changes to this card will be lost.","Load theirs",__c.False)) { 
_dirty = __c.False;
_opentemplate(_tplid);};
// Nothing is saved on this path, whether the user loaded their version or cancelled, so callers
// treat it as a failed save.
if (true) return __c.False;
 };
 };
 };
 };
_tplid = (int) (_db._savetemplate(_tplid,_tpl));
// The opened version is refreshed after saving, so the next save does not mistake this user's own
// save for someone else's.
_openedversion = _versionof(_tplid);
_db._setlasttemplate(_tplid);
_dirty = __c.False;
return __c.True;
}
public String  _savetemplate() throws Exception{
if (_savechecked()==__c.False) { 
if (true) return "";};
_loadtemplatelist(_tplid);
_main._setsubtitle(_subtitle());
_main._toast("Template saved","success");
return "";
}
public boolean  _saveunsaved() throws Exception{
if (_dirty && _tpl.IsInitialized()) { 
if (true) return _savechecked();};
return __c.True;
}
public String  _selectelement(int _i) throws Exception{
_selindex = _i;
_render();
_synclayerselection();
_buildprops();
return "";
}
public anywheresoftware.b4a.objects.collections.Map  _selel() throws Exception{
// An out-of-range index returns a new Map wrapper that was never initialized, so callers can test
// IsInitialized.
if (_selindex<0 || _selindex>=_elements().getSize()) { 
if (true) return new anywheresoftware.b4a.objects.collections.Map();
 };
return (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_elements().Get(_selindex)));
}
public String  _setbgfield(String _key,String _value) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tf = null;
// Keys with no text field among the property controls are ignored.
if (_propctl.ContainsKey((Object)(_key))==__c.False) { 
if (true) return "";};
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tf = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (javafx.scene.control.TextField)(_propctl.Get((Object)(_key))));
_tf.setText(_value);
return "";
}
public String  _setprop(String _key,Object _value) throws Exception{
String _v = "";
double _n = 0;
// Skipped while the property controls are being filled from code, so loading values creates no
// undo entry and no dirty flag.
if (_updatingprops || _target.IsInitialized()==__c.False) { 
if (true) return "";};
// An unchanged value returns early, before any undo entry is pushed.
if (_samevalue(_target.Get((Object)(_key)),_value,_key)) { 
if (true) return "";};
if (_numeric.contains(","+_key+",")) { 
_v = BA.ObjectToString(_value);
// an empty numeric field removes the property
if ((_v.trim()).equals("")) { 
// The undo snapshot is always taken before the element is changed.
_pushundo("prop:"+_key);
_target.Remove((Object)(_key));
 }else {
// Text that is not a number is dropped without recording undo or changing the element.
if (__c.IsNumber(_v)==__c.False) { 
if (true) return "";};
_pushundo("prop:"+_key);
_n = (double)(Double.parseDouble(_v));
_target.Put((Object)(_key),(Object)(_n));
 };
 }else {
_pushundo("prop:"+_key);
_target.Put((Object)(_key),_value);
 };
_markdirty();
_render();
// Only name and locked appear in the layer list, so only they need a rebuild.
if ((_key).equals("name") || (_key).equals("locked")) { 
_refreshlayers();};
return "";
}
public String  _setsidebuttons() throws Exception{
_ui._setclass((Object)(_btnfront.getObject()),"toggle-on",_side.equals("front"));
_ui._setclass((Object)(_btnback.getObject()),"toggle-on",_side.equals("back"));
return "";
}
public String  _shadowdefaults() throws Exception{
anywheresoftware.b4a.objects.collections.Map _defs = null;
anywheresoftware.b4a.BA.IterableList _keys;
int _keyindex;
int _keycount;
String _k = "";
double _n = 0;
_defs = new anywheresoftware.b4a.objects.collections.Map();
_defs = __c.createMap(new Object[] {(Object)("shadowColor"),(Object)("#000000"),(Object)("shadowOpacity"),(Object)(40),(Object)("shadowDistance"),(Object)(0.8),(Object)("shadowAngle"),(Object)(45),(Object)("shadowBlur"),(Object)(1),(Object)("shadowSize"),(Object)(0)});
_keys = _defs.Keys();
_keyindex = 0;
_keycount = _keys.getSize();
while (_keyindex < _keycount) {
_k = BA.ObjectToString(_keys.Get(_keyindex));
_keyindex++;
// keep values that are already set
if (_target.ContainsKey((Object)(_k)) && (_db._nz(_target.Get((Object)(_k)))).equals("") == false) { 
if (true) continue;};
if ((_k).equals("shadowColor")) { 
_target.Put((Object)(_k),_defs.Get((Object)(_k)));
 }else {
_n = BA.ObjectToNumber(_defs.Get((Object)(_k)));
_target.Put((Object)(_k),(Object)(_n));
 };
 }
;
return "";
}
public String  _showrecord(int _i) throws Exception{
if (_filteredrecs.getSize()==0) { 
if (true) return "";};
// The index is clamped into range. With 5 records, 10 becomes 4 and -3 becomes 0.
_i = (int) (__c.Max(0,__c.Min(_filteredrecs.getSize()-1,_i)));
_recpos = _i;
_fillrecordcombo();
_previewrec = _cds()._withphoto((anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_filteredrecs.Get(_i))));
_updaterecnav();
_render();
return "";
}
public String  _showside(String _s) throws Exception{
if (_side.equals(_s)) { 
if (true) return "";};
_side = _s;
// Element indices belong to one side's list, so the selection is cleared when the side changes.
_selindex = (int) (-1);
_setsidebuttons();
_render();
_refreshlayers();
_buildprops();
return "";
}
public double  _snap(double _v) throws Exception{
// round to the nearest quarter
return (double)(__c.Round(_v*4)/(double)4);
}
public double  _stepfor(String _prop) throws Exception{
switch (BA.switchObjectToInt(_prop,"x","y","w","h","size","rotation","sector","bgScale","shadowAngle","shadowOpacity","bgX","bgY","opacity","lineSpacing","spacing")) {
case 0: 
case 1: 
case 2: 
case 3: 
case 4: {
return 0.5;
 }
case 5: 
case 6: 
case 7: {
return 1;
 }
case 8: {
return 15;
 }
case 9: {
return 5;
 }
case 10: 
case 11: {
return 0.5;
 }
case 12: 
case 13: {
return 0.05;
 }
case 14: {
return 0.01;
 }
// Any property not listed steps by 0.1.
default: {
return 0.1;
 }
}
}
}
