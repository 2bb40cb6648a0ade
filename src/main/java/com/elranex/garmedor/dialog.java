package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.CheckboxWrapper;
import anywheresoftware.b4j.objects.ColorPickerWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FileChooserWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

/**
 * Implements BA.SubDelegator so that callSub can dispatch sub names to this instance's methods.
 */
public class dialog extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    /**
     * Static, so every dialog instance shares the one sub table loaded by the first instance that
     * initializes.
     */
    public static HashMap<String, Method> htSubs;
	
/**
 * Creates this instance's FxBA only once, reusing the shared sub table, then runs class_globals to
 * set every field to its default. _initialize calls this before touching any collection, so the
 * fields are never read before their defaults exist.
 */
private void innerInitialize(BA _ba) throws Exception {
    if (this.ba == null) {
        this.ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.dialog", this);
        if (htSubs == null) {
            this.ba.loadHtSubs(this.getClass());
            htSubs = this.ba.htSubs;
        }
        this.ba.htSubs = htSubs;
    }
    // In shell mode class_globals is invoked by reflection; otherwise it is raised as an event.
    // Either way the result is the field reset in _class_globals.
    if (BA.isShellModeRuntimeCheck(this.ba))
            this.getClass().getMethod("_class_globals", dialog.class).invoke(this, new Object[] {null});
        else
            this.ba.raiseEvent2(null, true, "class_globals", false);
}

public Common __c = null;
public JFX _fx = null;
public Form _frm = null;
/**
 * Besides being the window title, the lowercased title drives the message kind guessed in _alert,
 * the header icon in _headericonname and the saved-size key in _sizekey.
 */
public String _mtitle = "";
public String _msubtitle = "";
/**
 * Form width in pixels. _build derives split-row widths from it (_mwidth - 58) and uses it for the
 * preferred-height measurement.
 */
public double _mwidth = 0;
/**
 * Each entry is a raw java.util.Map with at least "key", "type", "value" and "half". Order here is
 * render order and validation order.
 */
public List _specs = null;
/**
 * Maps a spec key to its JavaFX input node. For "action" specs it holds the hint label instead,
 * and for "colour" specs it holds the hex text field.
 */
public Map _controls = null;
/**
 * Maps a photo key to its current bytes, or to null when empty. _collectvalues returns these
 * entries as photo values.
 */
public Map _photos = null;
public Map _swatches = null;
public Map _photoviews = null;
/**
 * What _show returns. It is reset to an uninitialized map before showing and is set only by Save,
 * a footer option or a test-mode save.
 */
public Map _result = null;
/**
 * Error line shown in the footer (form mode) or hidden (message mode). _fail writes validation
 * messages here.
 */
public LabelWrapper _lblerror = null;
public String _savetext = "";
public String _saveclass = "";
public String _saveicon = "";
/**
 * Set by _build or _buildmessage. Once set, later _show calls reuse the same window and nodes.
 */
public boolean _built = false;
public List _extranodes = null;
/**
 * Only started in test mode, to close the dialog automatically after 250 ms.
 */
public Timer _tmrauto = null;
public Form _ownerform = null;
public boolean _hasownerform = false;
/**
 * When set, the next test-mode timer tick closes the window without saving. _showwitherror sets it
 * from test mode.
 */
public boolean _autocancelnext = false;
/**
 * Each entry is a String[4] of tag, label, icon and tooltip. Footer buttons are tagged "opt:" plus
 * the tag, and clicking one returns the tag as "_choice".
 */
public List _footerbuttons = null;
/**
 * A non-empty kind switches _build to the borderless message layout built by _buildmessage.
 */
public String _msgkind = "";
public String _msgtext = "";
/**
 * Defaults to true in class_globals. _alertkind clears it so a plain alert shows only its OK
 * button.
 */
public boolean _showcancel = false;
public boolean _photoside = false;
public boolean _compact = false;
/**
 * Width of the side photo column; the photo frame is this wide and 4/3 as tall, so the default 150
 * gives 200.
 */
public double _side_w = 0;
public String _headicon = "";
/**
 * Set by _build to the body ScrollPane. _fitheight does nothing while it is uninitialized, which
 * is the case for message dialogs.
 */
public JavaObject _bodyscroll = null;
/**
 * Default window size computed by _build. Saved sizes are clamped against these values, and
 * _remembersize compares the final size to them.
 */
public double _defw = 0;
public double _defh = 0;
/**
 * Raised while code refills or retypes a choice combo, so that the text and hidden listeners
 * ignore the changes this makes.
 */
public boolean _choicebusy = false;
/**
 * Per choice key, the last lowercased text that _filterchoice acted on. A repeat of the same text
 * is skipped.
 */
public Map _choicelast = null;
/**
 * Type-ahead buffer for plain combos: the accumulated text, the combo tag it belongs to and the
 * time (ms) of the last key.
 */
public String _typedtext = "";
public String _typedkey = "";
public long _typedat = 0L;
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

// an uninitialized list, so AddSpec stores no "options" entry
private List _nooptions() {
return (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null);
}
/**
 * Adds a button row whose label is _text. Clicking it (tag "act:" + key) calls _sub on _target
 * with this dialog and the unvalidated values from _collectvalues(false). _hint is shown beside
 * the button and can be changed later with _setactiontext.
 */
public String  _addaction(String _key,String _label,String _text,String _icon,String _hint,Object _target,String _sub) throws Exception{
Map _sp = null;
_sp = _addspec(_key,_label,"action",(Object)(_text),_nooptions(),false,false);
_sp.Put((Object)("icon"),(Object)(_icon));
_sp.Put((Object)("hint"),(Object)(_hint));
_sp.Put((Object)("target"),_target);
_sp.Put((Object)("sub"),(Object)(_sub));
return "";
}
/**
 * Registers a checkbox. It is never required, and _collectvalues skips the required test for
 * checks anyway.
 */
public String  _addcheck(String _key,String _label,boolean _checked,boolean _half) throws Exception{
_addspec(_key,_label,"check",(Object)(_checked),_nooptions(),_half,false);
return "";
}
/**
 * Registers an editable, searchable combo. _items are stored as "options"; _choiceitems later
 * turns them into the trimmed, de-duplicated "items" list that the combo, the filter and
 * validation all share. With _allownew false, text that matches no item fails validation.
 */
public String  _addchoice(String _key,String _label,String _current,List _items,boolean _allownew,boolean _required,boolean _half) throws Exception{
Map _sp = null;
_sp = _addspec(_key,_label,"choice",(Object)(_current),_items,_half,_required);
_sp.Put((Object)("allownew"),(Object)(_allownew));
return "";
}
public String  _addcolour(String _key,String _label,String _hex,boolean _half) throws Exception{
_addspec(_key,_label,"colour",(Object)(_hex),_nooptions(),_half,false);
return "";
}
/**
 * Registers a read-only combo. Options may be "value|display text", and _collectvalues returns the
 * value part of the selected option.
 */
public String  _addcombo(String _key,String _label,Object _current,List _items,boolean _required,boolean _half) throws Exception{
_addspec(_key,_label,"combo",_current,_items,_half,_required);
return "";
}
/**
 * The hint becomes the field's prompt text. _collectvalues rejects non-empty text that fails the
 * \d{4}-\d{2}-\d{2} pattern.
 */
public String  _adddate(String _key,String _label,Object _iso,boolean _required,boolean _half) throws Exception{
Map _sp = null;
_sp = _addspec(_key,_label,"date",_iso,_nooptions(),_half,_required);
_sp.Put((Object)("hint"),(Object)("YYYY-MM-DD"));
return "";
}
/**
 * _filters are stored as the spec's "options" and used as extension patterns (e.g. "*.csv") by the
 * Browse button. The field is never split.
 */
public String  _addfile(String _key,String _label,String _value,List _filters,boolean _required) throws Exception{
_addspec(_key,_label,"file",(Object)(_value),_filters,false,_required);
return "";
}
/**
 * Must be called before the first _show, because the footer is built only once.
 */
public String  _addfooterbutton(String _tag,String _label,String _icon,String _tip) throws Exception{
_footerbuttons.Add((Object)(new String[]{_tag,_label,_icon,_tip}));
return "";
}
/**
 * Changes the hint of every spec with this key, and does nothing if none matches. It only affects
 * rendering if called before _build.
 */
public String  _addhint(String _key,String _hint) throws Exception{
Map _sp = null;
final BA.IterableList _list = _specs;
final int _count = _list.getSize();
for (int _i = 0;_i < _count ;_i++){
_sp = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_list.Get(_i)));
if ((_sp.Get((Object)("key"))).equals((Object)(_key))) { 
_sp.Put((Object)("hint"),(Object)(_hint));};
 };
return "";
}
/**
 * Empty key, so _collectvalues skips it. With _warn set, the banner gets the "banner-warn" class.
 */
public String  _addinfo(String _text,boolean _warn) throws Exception{
Map _sp = null;
_sp = _addspec("","","info",(Object)(_text),_nooptions(),false,false);
_sp.Put((Object)("warn"),(Object)(_warn));
return "";
}
public String  _addmultiline(String _key,String _label,Object _value2,boolean _required) throws Exception{
_addspec(_key,_label,"multiline",_value2,_nooptions(),false,_required);
return "";
}
/**
 * Adds a caller-built node as is, with no label or control registration. Any node spec stops
 * _fitheight from growing the window.
 */
public String  _addnode(Object _n) throws Exception{
_specs.Add((Object)(Common.createMap(new Object[] {(Object)("key"),(Object)(""),(Object)("type"),(Object)("node"),(Object)("node"),_n,(Object)("half"),(Object)(false)}).getObject()));
return "";
}
public String  _addnumber(String _key,String _label,Object _value2,boolean _required,boolean _half) throws Exception{
_addspec(_key,_label,"number",_value2,_nooptions(),_half,_required);
return "";
}
public String  _addpassword(String _key,String _label,Object _value2,boolean _half) throws Exception{
_addspec(_key,_label,"password",_value2,_nooptions(),_half,false);
return "";
}
/**
 * _bytes may be null. _buildfield then starts the photo empty and records null in _photos.
 */
public String  _addphoto(String _key,String _label,byte[] _bytes) throws Exception{
_addspec(_key,_label,"photo",(Object)(_bytes),_nooptions(),false,false);
return "";
}
/**
 * The text is used as both label and value; _buildfield shows the value upper-cased as a section
 * heading.
 */
public String  _addsection(String _text) throws Exception{
_addspec("",_text,"section",(Object)(_text),_nooptions(),false,false);
return "";
}
/**
 * Returns the wrapper around the same map that was added to _specs, so callers can Put extra keys
 * (icon, hint, allownew…) afterwards and the change is seen by _build. Every spec starts with hint
 * "".
 */
public Map  _addspec(String _key,String _label,String _type,Object _value2,List _opts,boolean _half,boolean _required) throws Exception{
Map _sp = null;
_sp = Common.createMap(new Object[] {(Object)("key"),(Object)(_key),(Object)("label"),(Object)(_label),(Object)("type"),(Object)(_type),(Object)("value"),_value2,(Object)("half"),(Object)(_half),(Object)("required"),(Object)(_required),(Object)("hint"),(Object)("")});
// Only initialized option lists are stored; _nooptions yields an uninitialized one, so most types
// get no "options" key.
if (_opts.IsInitialized()) { 
_sp.Put((Object)("options"),_opts.getObject());};
_specs.Add((Object)(_sp.getObject()));
return _sp;
}
public String  _addtext(String _key,String _label,Object _value2,boolean _required,boolean _half) throws Exception{
_addspec(_key,_label,"text",_value2,_nooptions(),_half,_required);
return "";
}
/**
 * Example: the title "Save failed" contains "fail" and gives "error"; "Backup complete" gives
 * "success". The error test runs first, so "Not saved" is an error even though it contains
 * "saved".
 */
public String  _alert(String _message) throws Exception{
String _t = "";
String _kind = "";
// the message kind is guessed from the title
_t = _mtitle.toLowerCase(Common.stringLocale);
_kind = "info";
if (_t.contains("fail") || _t.contains("error") || _t.contains("not ") || _t.contains("can't") || _t.contains("cannot")) { 
_kind = "error";
 }else if(_t.contains("warn") || _t.startsWith("some ")) { 
_kind = "warning";
 }else if(_t.contains("done") || _t.contains("saved") || _t.contains("complete") || _t.contains("restart")) { 
_kind = "success";
 };
_alertkind(_kind,_message);
return "";
}
/**
 * Hides Cancel before asking; the boolean result of _ask is ignored.
 */
public String  _alertkind(String _kind,String _message) throws Exception{
_showcancel = false;
_ask(_kind,_message,"OK",false);
return "";
}
/**
 * Restores the "WxH" size stored by _remembersize, clamping each side between the default and the
 * smaller of the screen size and twice the default. Example: _defw 500, screen 1920, saved 1200
 * gives max(500, min(1200, min(1920, 1000))) = 1000.
 */
public String  _applysavedsize(double _screenw,double _screenh) throws Exception{
String[] _v = null;
if (_main._testmode) return "";
_v = Regex.Split("x",_db._localget(_sizekey(),""));
// Any value that does not split into exactly two numbers (including the empty "forgotten" value)
// leaves the default size.
if (_v.length!=2 || Common.Not(Common.IsNumber(_v[0])) || Common.Not(Common.IsNumber(_v[1]))) { 
return "";};
_frm.setWindowWidth(Common.Max(_defw,Common.Min(Double.parseDouble(_v[0]),Common.Min(_screenw,_defw*2))));
_frm.setWindowHeight(Common.Max(_defh,Common.Min(Double.parseDouble(_v[1]),Common.Min(_screenh,_defh*2))));
return "";
}
/**
 * True only for Save; Cancel returns "cancel" and a footer option returns its tag, so both give
 * false unless that tag happens to be "ok".
 */
public boolean  _ask(String _kind,String _message,String _savetxt,boolean _danger) throws Exception{
return _askchoice(_kind,_message,_savetxt,_danger).equals("ok");
}
/**
 * Puts the dialog in message mode and shows it. The Save button gets no icon, and _danger switches
 * its style to "btn-danger".
 */
public String  _askchoice(String _kind,String _message,String _savetxt,boolean _danger) throws Exception{
Map _r = null;
_msgkind = _kind;
_msgtext = _message;
_setsavebutton(_savetxt,"",_danger);
_r = _show();
// An uninitialized result means the window closed without Save or an option, e.g. Cancel or the
// window close button.
if (_r.IsInitialized()==false) { 
return "cancel";
 }else if(_r.ContainsKey((Object)("_choice"))) { 
return BA.ObjectToString(_r.Get((Object)("_choice")));
 }else {
return "ok";
 }
}
/**
 * Lays out the form window: header with badge icon, title and subtitle; a scrolling body of
 * fields; a footer with the error label, option buttons, Cancel and Save. It then sizes the window
 * from the content's preferred height.
 */
public String  _build() throws Exception{
JavaObject _root = null;
JavaObject _header = null;
JavaObject _badge = null;
JavaObject _txt = null;
LabelWrapper _sub = null;
double _gap = 0;
JavaObject _body = null;
JavaObject _cur = null;
double _w = 0;
String _photokey = "";
Map _sp = null;
JavaObject _prow = null;
JavaObject _row = null;
double _used = 0;
int _cols = 0;
Object _n = null;
JavaObject _scroll = null;
JavaObject _footer = null;
ButtonWrapper _ob = null;
String[] _f = null;
ButtonWrapper _cx = null;
ButtonWrapper _b = null;
double _h = 0;
double _screenh = 0;
double _screenw = 0;
if (_built) return "";
// Message dialogs are built by _buildmessage, which sets _built itself.
if ((_msgkind).equals("") == false) { 
_buildmessage();
return "";};
_built = true;
// The 400 height is only a starting value; the real height is measured at the end of this method.
_frm.Initialize(ba,"frm",_mwidth,400);
_frm.setTitle(_mtitle);
_frm.setResizable(true);
if (_hasownerform) { 
_frm.SetOwner(_ownerform);}
else {
_frm.SetOwner(_main._mainform);};
_ui._themeform(_frm);
// The stage field is reached through the form object to make the window application-modal, so
// other windows of the app don't take input while it is open.
_ui._j(_frm).GetFieldJO("stage").RunMethod("initModality",new Object[]{_ui._enumvalue("javafx.stage.Modality","APPLICATION_MODAL")});
_root = _ui._newborder();
_ui._addclass(_root.getObject(),"modal-root");
// Defines the accent colour as the CSS variable -bs-accent for every node inside the dialog.
_ui._style(_root.getObject(),"-bs-accent: "+_main._accent+";");
_header = _ui._newhbox(14);
_ui._addclass(_header.getObject(),"modal-header");
_ui._align(_header.getObject(),"CENTER_LEFT");
_badge = _ui._newstack();
_ui._addclass(_badge.getObject(),"modal-badge");
_ui._add(_badge.getObject(),_ui._icon(_headericonname(),20).getObject());
_ui._add(_header.getObject(),_badge.getObject());
_txt = _ui._newvbox(2);
_ui._add(_txt.getObject(),_ui._lbl(_mtitle,"modal-title").getObject());
if ((_msubtitle).equals("") == false) { 
_sub = _ui._lbl(_msubtitle,"muted");
_sub.setWrapText(true);
_ui._add(_txt.getObject(),_sub.getObject());
 };
_ui._add(_header.getObject(),_txt.getObject());
_ui._hgrow(_txt.getObject());
_root.RunMethod("setTop",new Object[]{_header.getObject()});
// Compact layout tightens field spacing from 14 to 10 pixels.
_gap = _compact ? 10 : 14;
_body = _ui._newvbox(_gap);
_ui._addclass(_body.getObject(),"modal-body");
if (_compact) { 
_ui._addclass(_body.getObject(),"modal-compact");};
_cur = _body;
// Width available to split rows; e.g. _mwidth 600 gives 542.
_w = _mwidth-58;
_photokey = "";
// side-by-side layout: the first photo field goes in a column left of the other fields
if (_photoside) { 
final BA.IterableList _list = _specs;
final int _count = _list.getSize();
for (int _i = 0;_i < _count ;_i++){
_sp = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_list.Get(_i)));
if ((_sp.Get((Object)("type"))).equals((Object)("photo"))) { 
_photokey = BA.ObjectToString(_sp.Get((Object)("key")));
_prow = _ui._newhbox(22);
_ui._align(_prow.getObject(),"TOP_LEFT");
_ui._add(_prow.getObject(),_buildsidephoto(_sp));
_cur = _ui._newvbox(_gap);
_ui._add(_prow.getObject(),_cur.getObject());
_ui._hgrow(_cur.getObject());
_ui._add(_body.getObject(),_prow.getObject());
_w = _mwidth-58-_side_w-22;
break;
 };
 }
 };
// Placeholder; a real row is created before the first split field is added because _used starts at
// 1.
_row = new JavaObject();
// fraction of the current row already used by split fields
_used = 1;
// A spec's column count comes from "span" if set, else 2 when "half", else 1. Full-width fields
// set _used to 1 so the next split field opens a new row. A split field opens a new row when its
// share would push _used past 1 (the 1.001 allows float rounding, e.g. three thirds). Example:
// three half fields give row 1 = two fields, row 2 = one.
final BA.IterableList _all = _specs;
final int _allcount = _all.getSize();
for (int _i = 0;_i < _allcount ;_i++){
_sp = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_all.Get(_i)));
// Skips only the photo already placed in the side column; other photos render inline.
if (_photokey.equals("") || !(_sp.Get((Object)("type"))).equals((Object)("photo")) || !(_sp.Get((Object)("key"))).equals((Object)(_photokey))) { 
_cols = 1;
if (_sp.ContainsKey((Object)("span"))) { 
_cols = (int) BA.ObjectToNumber(_sp.Get((Object)("span")));}
else if (_db._istrue(_sp.Get((Object)("half")))) { 
_cols = 2;};
_n = _buildfield(_sp);
if (_cols<=1) { 
_ui._add(_cur.getObject(),_n);
_used = 1;
 }else {
if (_used+1.0/_cols>1.001) { 
_row = _ui._newhbox(_gap+2);
_ui._align(_row.getObject(),"TOP_LEFT");
_ui._add(_cur.getObject(),_row.getObject());
_used = 0;
 };
_ui._add(_row.getObject(),_n);
_ui._hgrow(_n);
// Each split field gets an equal share of the row minus the gaps between fields; e.g. _w 542, gap
// 14, two columns gives (542 - 16) / 2 = 263.
_ui._prefsize(_n,(_w-(_gap+2)*(_cols-1))/_cols,-1);
_used = _used+(1.0/_cols);
 };
 };
 }
;
_scroll = _ui._newscroll(_body.getObject());
_bodyscroll = _scroll;
// Fields are laid out to the body width, so horizontal scrolling is disabled and only vertical
// scrolling remains.
_scroll.RunMethod("setHbarPolicy",new Object[]{_ui._enumvalue("javafx.scene.control.ScrollPane$ScrollBarPolicy","NEVER")});
_root.RunMethod("setCenter",new Object[]{(Object)(_scroll.getObject())});
_footer = _ui._newhbox(10);
_ui._addclass(_footer.getObject(),"modal-footer");
// The error label takes the free footer space, pushing the buttons to the right.
_lblerror = _ui._lbl("","field-error");
_lblerror.setWrapText(true);
_ui._add(_footer.getObject(),(Object)(_lblerror.getObject()));
_ui._hgrow((Object)(_lblerror.getObject()));
_ui._maxwidthinfinite((Object)(_lblerror.getObject()));
final BA.IterableList _buttons = _footerbuttons;
final int _buttoncount = _buttons.getSize();
// Footer options come before Cancel and Save and share the "dlgbtn" click handler through their
// "opt:" tags.
for (int _i = 0;_i < _buttoncount ;_i++){
_f = (String[])(_buttons.Get(_i));
_ob = new ButtonWrapper();
_ob.Initialize(ba,"dlgbtn");
_ob.setTag((Object)("opt:"+_f[0]));
_ui._btn(_ob,_f[1],_f[2],_f[3]);
_ui._noshrink((Object)(_ob.getObject()));
_ui._add(_footer.getObject(),(Object)(_ob.getObject()));
 };
_cx = new ButtonWrapper();
_cx.Initialize(ba,"dlgbtn");
_cx.setTag((Object)("cancel"));
_ui._btn(_cx,"Cancel","","");
// Cancel is the scene's cancel button, so Escape clicks it and closes the window with no result.
_j(_cx.getObject()).RunMethod("setCancelButton",new Object[]{(Object)(true)});
_b = new ButtonWrapper();
_b.Initialize(ba,"dlgbtn");
_b.setTag((Object)("save"));
// In form mode Save is not the default button; Enter in a single-line text field saves through
// _dlgtf_action instead.
_ui._btn(_b,_savetext,_saveicon,_saveclass);
_ui._add(_footer.getObject(),(Object)(_cx.getObject()));
_ui._add(_footer.getObject(),(Object)(_b.getObject()));
_root.RunMethod("setBottom",new Object[]{_footer.getObject()});
_frm.getRootPane().AddNode((Node)(_root.getObject()),0,0,_mwidth,400);
_ui._anchor(_root.getObject(),0,0,0,0);
// CSS must be applied before prefHeight so that stylesheet paddings and fonts count in the
// measurement.
_root.RunMethod("applyCss",(Object[])(Common.Null));
_h = BA.ObjectToNumber(_root.RunMethod("prefHeight",new Object[]{(Object)(_mwidth)}));
_screenh = _fx.getPrimaryScreen().getMaxY()-_fx.getPrimaryScreen().getMinY();
_screenw = _fx.getPrimaryScreen().getMaxX()-_fx.getPrimaryScreen().getMinX();
// Height is the content's preferred height plus 40, capped at 88% of the screen; e.g. content 500
// on a 1040-high screen gives min(540, 915.2) = 540.
_defh = Common.Min(_h+40,_screenh*0.88);
_defw = Common.Min(_mwidth+16,_screenw);
_frm.setWindowHeight(_defh);
_frm.setWindowWidth(_defw);
_ui._sizelimits(_frm,_defw,_defh);
// Runs after the defaults are set, because the saved size is clamped against them.
_applysavedsize(_screenw,_screenh);
return "";
}
/**
 * Creates the node for one spec and, for input types, registers its control in _controls (or
 * _photoviews/_swatches) under the spec key so _collectvalues and the event handlers can find it.
 * Required fields get " *" appended to their label.
 */
public Object  _buildfield(Map _sp) throws Exception{
String _key = "";
String _type = "";
String _label = "";
String _v = "";
LabelWrapper _lbl = null;
LabelWrapper _h = null;
JavaObject _hb = null;
JavaObject _jo = null;
JavaObject _cbj = null;
JavaObject _ed = null;
JavaObject _stack = null;
JavaObject _vb = null;
JavaObject _swatch = null;
ButtonWrapper _bt = null;
ButtonWrapper _bf = null;
ButtonWrapper _b2 = null;
ButtonWrapper _b3 = null;
ButtonWrapper _b4 = null;
TextInputControlWrapper.TextFieldWrapper _tf = null;
TextInputControlWrapper.TextAreaWrapper _ta = null;
ComboBoxWrapper _cb = null;
CheckboxWrapper _chk = null;
ColorPickerWrapper _colp = null;
ImageViewWrapper _iv = null;
List _opt = null;
List _allitems = null;
int _select = 0;
int _i = 0;
String _item = "";
String _k = "";
String _txt = "";
byte[] _bytes = null;
Object _listener = null;
_key = BA.ObjectToString(_sp.Get((Object)("key")));
_type = BA.ObjectToString(_sp.Get((Object)("type")));
_label = BA.ObjectToString(_sp.Get((Object)("label")));
if (_db._istrue(_sp.Get((Object)("required")))) { 
_label = _label+" *";};
_v = _db._nz(_sp.Get((Object)("value")));
// The switch index follows this string list; unknown types fall to the default "?" label.
switch (BA.switchObjectToInt(_type,"info","node","section","action","text","number","date","password","multiline","combo","choice","check","colour","file","photo")) {
// Info banners wrap and stretch to the full width; no control is registered.
case 0: {
_lbl = _ui._lbl(_v,"banner");
if (_db._istrue(_sp.Get((Object)("warn")))) { 
_ui._addclass(_lbl.getObject(),"banner-warn");};
_lbl.setWrapText(true);
_ui._maxwidthinfinite(_lbl.getObject());
return (Object)(_lbl.getObject());
 }
case 1: {
return _sp.Get((Object)("node"));
 }
case 2: {
_lbl = _ui._lbl(_v.toUpperCase(Common.stringLocale),"form-section");
_ui._maxwidthinfinite(_lbl.getObject());
return (Object)(_lbl.getObject());
 }
// The button's text is the spec value; its tag "act:" + key routes the click to the spec's target
// and sub.
case 3: {
_hb = _ui._newhbox(10);
_ui._align(_hb.getObject(),"CENTER_LEFT");
_bt = new ButtonWrapper();
_bt.Initialize(ba,"dlgbtn");
_bt.setTag((Object)("act:"+_key));
_ui._btn(_bt,_v,_db._nz(_sp.Get((Object)("icon"))),"");
_ui._noshrink((Object)(_bt.getObject()));
_ui._add(_hb.getObject(),(Object)(_bt.getObject()));
_h = _ui._lbl(_db._nz(_sp.Get((Object)("hint"))),"muted small");
_h.setWrapText(true);
_ui._add(_hb.getObject(),(Object)(_h.getObject()));
_ui._hgrow((Object)(_h.getObject()));
// the hint label is stored so SetActionText can change it
_controls.Put((Object)(_key),(Object)(_h.getObject()));
return (Object)(_fld(_label,_hb.getObject()).getObject());
 }
// Text, number and date all use a TextField with event prefix "dlgtf", so Enter in them triggers
// _dlgtf_action and tries to save.
case 4: 
case 5: 
case 6: {
_tf = new TextInputControlWrapper.TextFieldWrapper();
_tf.Initialize(ba,"dlgtf");
_tf.setText(_v);
_tf.setPromptText(BA.ObjectToString(_sp.Get((Object)("hint"))));
_controls.Put((Object)(_key),(Object)(_tf.getObject()));
// A field button added by _setfieldbutton sits after the field; its "fbt:" tag calls the spec's
// fbtarget/fbsub with the key.
if (_sp.ContainsKey((Object)("fbicon"))) { 
_hb = _ui._newhbox(6);
_ui._align(_hb.getObject(),"CENTER_LEFT");
_ui._add(_hb.getObject(),(Object)(_tf.getObject()));
_ui._hgrow((Object)(_tf.getObject()));
_bf = new ButtonWrapper();
_bf.Initialize(ba,"dlgbtn");
_bf.setTag((Object)("fbt:"+_key));
_ui._iconbtn(_bf,BA.ObjectToString(_sp.Get((Object)("fbicon"))),_db._nz(_sp.Get((Object)("fbtip"))));
_ui._noshrink((Object)(_bf.getObject()));
_ui._add(_hb.getObject(),(Object)(_bf.getObject()));
return (Object)(_fld(_label,_hb.getObject()).getObject());
 }
return (Object)(_fld(_label,(Object)(_tf.getObject())).getObject());
 }
// PasswordField is created by reflection and wrapped as a TextField, its superclass. It has no
// event prefix and no prompt text, so Enter does not save from it.
case 7: {
_jo = new JavaObject();
_jo.InitializeNewInstance("javafx.scene.control.PasswordField",(Object[])(Common.Null));
_tf = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(), (TextField)(_jo.getObject()));
_tf.setText(_v);
_controls.Put((Object)(_key),(Object)(_tf.getObject()));
return (Object)(_fld(_label,(Object)(_tf.getObject())).getObject());
 }
case 8: {
_ta = new TextInputControlWrapper.TextAreaWrapper();
_ta.Initialize(ba,"");
_ta.setText(_v);
_ta.setWrapText(true);
// Only the height is fixed: 56 pixels compact, 80 otherwise.
_ui._prefsize((Object)(_ta.getObject()),-1,_compact ? 56 : 80);
_controls.Put((Object)(_key),(Object)(_ta.getObject()));
return (Object)(_fld(_label,(Object)(_ta.getObject())).getObject());
 }
// Display texts go into the combo in option order, so the selected index also indexes "options" in
// _collectvalues. Example: "M|Male" shows "Male" and is selected when the value is "M".
case 9: {
_cb = new ComboBoxWrapper();
_cb.Initialize(ba,"");
_opt = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_sp.Get((Object)("options"))));
_select = -1;
// an option may be "value|display text"
for (_i = 0 ; _i <= _opt.getSize()-1 ; _i++) {
_item = BA.ObjectToString(_opt.Get(_i));
_txt = _item;
_k = _item;
if (_item.contains("|")) { 
_k = _item.substring(0,_item.indexOf("|"));
_txt = _item.substring(_item.indexOf("|")+1);
 };
_cb.getItems().Add((Object)(_txt));
if ((_k).equals(_v)) { 
_select = _i;};
 };
// With no matching value, a required combo selects its first option; an optional one stays empty
// (index -1).
if (_select==-1 && _opt.getSize()>0) { 
if (_db._istrue(_sp.Get((Object)("required")))) { 
_select = 0;};};
_cb.setSelectedIndex(_select);
_cb.setTag((Object)(_key));
// Adds letter type-ahead; the combo's tag carries the key that keeps each combo's search buffer
// separate.
_typeahead(_cb);
_controls.Put((Object)(_key),(Object)(_cb.getObject()));
return (Object)(_fld(_label,(Object)(_cb.getObject())).getObject());
 }
// Editable combo whose items come from _choiceitems. Its editor and the combo both carry the key
// as user data so the listeners can find the spec. Typing filters through _choicetext_event, and
// closing the popup runs _choicehidden_event.
case 10: {
_cb = new ComboBoxWrapper();
_cb.Initialize(ba,"");
_cb.setTag((Object)(_key));
_allitems = _choiceitems(_sp);
_cb.getItems().AddAll(_allitems);
_cbj = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _cb.getObject());
_cbj.RunMethod("setEditable",new Object[]{(Object)(true)});
_cbj.RunMethod("setVisibleRowCount",new Object[]{(Object)(12)});
_ed = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _cbj.RunMethod("getEditor",(Object[])(Common.Null)));
_ed.RunMethod("setText",new Object[]{(Object)(_v.trim())});
_ed.RunMethod("setUserData",new Object[]{(Object)(_key)});
_ed.RunMethod("setPromptText",new Object[]{(Object)((_db._istrue(_sp.Get((Object)("allownew")))) ? "Type to search, or type a new one" : "Type to search")});
// Selection needs an exact, case-sensitive match of the trimmed value; otherwise the text is shown
// with nothing selected.
_select = _allitems.IndexOf((Object)(_v.trim()));
if (_select>=0) { 
_cb.setSelectedIndex(_select);};
// Seeding the last-filtered text with the current value makes _filterchoice skip the first change
// if it repeats what is already shown.
_choicelast.Put((Object)(_key),(Object)(_v.trim().toLowerCase(Common.stringLocale)));
_listener = _ed.CreateEventFromUI(ba,"javafx.beans.value.ChangeListener","choicetext",Common.Null);
_ed.RunMethodJO("textProperty",(Object[])(Common.Null)).RunMethod("addListener",new Object[]{_listener});
_cbj.RunMethod("setUserData",new Object[]{(Object)(_key)});
_cbj.RunMethod("setOnHidden",new Object[]{_cbj.CreateEventFromUI(ba,"javafx.event.EventHandler","choicehidden",Common.Null)});
// A small preferred and minimum width lets the combo fit narrow split rows; _fld later lets it
// stretch.
_ui._prefsize((Object)(_cb.getObject()),120,-1);
_ui._minwidth((Object)(_cb.getObject()),60);
_controls.Put((Object)(_key),(Object)(_cb.getObject()));
if (_sp.ContainsKey((Object)("fbicon"))) { 
_hb = _ui._newhbox(6);
_ui._align(_hb.getObject(),"CENTER_LEFT");
_ui._add(_hb.getObject(),(Object)(_cb.getObject()));
_ui._hgrow((Object)(_cb.getObject()));
_ui._maxwidthinfinite((Object)(_cb.getObject()));
_b2 = new ButtonWrapper();
_b2.Initialize(ba,"dlgbtn");
_b2.setTag((Object)("fbt:"+_key));
_ui._iconbtn(_b2,BA.ObjectToString(_sp.Get((Object)("fbicon"))),_db._nz(_sp.Get((Object)("fbtip"))));
_ui._noshrink((Object)(_b2.getObject()));
_ui._add(_hb.getObject(),(Object)(_b2.getObject()));
return (Object)(_fld(_label,_hb.getObject()).getObject());
 }
return (Object)(_fld(_label,(Object)(_cb.getObject())).getObject());
 }
// The checkbox shows the raw label without the " *" marker and is not wrapped by _fld. The
// 20-pixel top padding lines it up with labelled fields beside it.
case 11: {
_chk = new CheckboxWrapper();
_chk.Initialize(ba,"");
_chk.setText(BA.ObjectToString(_sp.Get((Object)("label"))));
_chk.setChecked(_db._istrue(_sp.Get((Object)("value"))));
_controls.Put((Object)(_key),(Object)(_chk.getObject()));
_vb = _ui._newvbox(0);
_ui._padding(_vb.getObject(),20,0,0,0);
_ui._add(_vb.getObject(),(Object)(_chk.getObject()));
if ((_db._nz(_sp.Get((Object)("hint")))).equals("") == false) { 
_h = _ui._lbl(BA.ObjectToString(_sp.Get((Object)("hint"))),"muted small");
_h.setWrapText(true);
_ui._padding((Object)(_h.getObject()),2,0,0,28);
_ui._add(_vb.getObject(),(Object)(_h.getObject()));
 };
return (Object)(_vb.getObject());
 }
// The hex text field is tagged with the key, and its "dlgcoltf" events recolour the swatch. The
// colour picker is also tagged with the key, and its "dlgcol" events write hex into the text
// field. _collectvalues reads the text field.
case 12: {
_hb = _ui._newhbox(8);
_ui._align(_hb.getObject(),"CENTER_LEFT");
_tf = new TextInputControlWrapper.TextFieldWrapper();
_tf.Initialize(ba,"dlgcoltf");
_tf.setTag((Object)(_key));
_tf.setText(_v);
_tf.setPromptText("#2563EB");
_colp = new ColorPickerWrapper();
_colp.Initialize(ba,"dlgcol");
_colp.setTag((Object)(_key));
_swatch = _ui._colourswatch(_colp,_v);
_ui._add(_hb.getObject(),(Object)(_tf.getObject()));
_ui._hgrow((Object)(_tf.getObject()));
_ui._add(_hb.getObject(),(Object)(_swatch.getObject()));
_controls.Put((Object)(_key),(Object)(_tf.getObject()));
_swatches.Put((Object)(_key),_swatch.getObject());
return (Object)(_fld(_label,_hb.getObject()).getObject());
 }
// Browse is tagged "file:" + key; the chosen path is written into the text field, which is what
// gets collected.
case 13: {
_hb = _ui._newhbox(8);
_tf = new TextInputControlWrapper.TextFieldWrapper();
_tf.Initialize(ba,"");
_tf.setText(_v);
_bt = new ButtonWrapper();
_bt.Initialize(ba,"dlgbtn");
_bt.setTag((Object)("file:"+_key));
_ui._btn(_bt,"Browse","folder","");
_ui._add(_hb.getObject(),(Object)(_tf.getObject()));
_ui._hgrow((Object)(_tf.getObject()));
_ui._add(_hb.getObject(),(Object)(_bt.getObject()));
_controls.Put((Object)(_key),(Object)(_tf.getObject()));
return (Object)(_fld(_label,_hb.getObject()).getObject());
 }
// Inline photo editor: a 120×160 (3:4) frame with four buttons whose tag prefixes cam/img/edt/clr
// are handled in _dlgbtn_click. The view must be registered before _setphoto, which looks it up by
// key.
case 14: {
_hb = _ui._newhbox(16);
_ui._align(_hb.getObject(),"CENTER_LEFT");
_stack = _ui._newstack();
_ui._addclass(_stack.getObject(),"photo-frame");
_ui._prefsize(_stack.getObject(),120,160);
_j(_stack.getObject()).RunMethod("setMaxWidth",new Object[]{(Object)(120.0)});
_iv = new ImageViewWrapper();
_iv.Initialize(ba,"");
_ui._fitimageview(_iv,116,156);
_ui._add(_stack.getObject(),(Object)(_iv.getObject()));
_photoviews.Put((Object)(_key),_iv.getObject());
_bytes = new byte[0];
// A null value starts the photo empty; _setphoto then records null in _photos.
if (_sp.Get((Object)("value"))!= null) { 
_bytes = (byte[])(_sp.Get((Object)("value")));};
_setphoto(_key,_bytes);
_vb = _ui._newvbox(8);
_ui._add(_vb.getObject(),(Object)(_ui._lbl(_label,"field-label").getObject()));
_bt = new ButtonWrapper();
_bt.Initialize(ba,"dlgbtn");
_bt.setTag((Object)("cam:"+_key));
_ui._btn(_bt,"Take photo","camera","");
_b2 = new ButtonWrapper();
_b2.Initialize(ba,"dlgbtn");
_b2.setTag((Object)("img:"+_key));
_ui._btn(_b2,"Choose file","upload","");
_b3 = new ButtonWrapper();
_b3.Initialize(ba,"dlgbtn");
_b3.setTag((Object)("edt:"+_key));
_ui._btn(_b3,"Edit / crop","edit","");
_b4 = new ButtonWrapper();
_b4.Initialize(ba,"dlgbtn");
_b4.setTag((Object)("clr:"+_key));
_ui._btn(_b4,"Remove","delete","btn-ghost");
_ui._add(_vb.getObject(),(Object)(_bt.getObject()));
_ui._add(_vb.getObject(),(Object)(_b2.getObject()));
_ui._add(_vb.getObject(),(Object)(_b3.getObject()));
_ui._add(_vb.getObject(),(Object)(_b4.getObject()));
_ui._add(_vb.getObject(),(Object)(_ui._lbl("Photos are cropped to 3:4 and stored in the database.","muted small").getObject()));
_ui._add(_hb.getObject(),_stack.getObject());
_ui._add(_hb.getObject(),_vb.getObject());
return (Object)(_hb.getObject());
 }
default: {
return (Object)(_ui._lbl("?","").getObject());
 }
}
}
/**
 * Builds the message-mode window: a transparent, borderless, non-resizable stage holding a card
 * with a kind icon, title, optional subtitle, message and buttons. The card is 440 wide unless the
 * buttons need more room, and it fades and slides in.
 */
public String  _buildmessage() throws Exception{
double _w = 0;
double _usable = 0;
JavaObject _stage = null;
JavaObject _card = null;
JavaObject _row = null;
JavaObject _icon = null;
JavaObject _txt = null;
List _labels = null;
LabelWrapper _l = null;
LabelWrapper _s = null;
LabelWrapper _m = null;
JavaObject _scroll = null;
JavaObject _footer = null;
ButtonWrapper _ob = null;
String[] _f = null;
boolean _danger = false;
ButtonWrapper _cx = null;
ButtonWrapper _b = null;
JavaObject _padded = null;
double _maxneed = 0;
double _maxu = 0;
double _h = 0;
JavaObject _dur = null;
JavaObject _fade = null;
JavaObject _slide = null;
_built = true;
_w = 440;
_frm.Initialize(ba,"frm",_w+40,220);
_frm.setTitle(_mtitle);
_frm.setResizable(false);
// The owner is the form set by _setownerform, else the main form.
if (_hasownerform) { 
_frm.SetOwner(_ownerform);}
else {
_frm.SetOwner(_main._mainform);};
_ui._themeform(_frm);
_stage = _ui._j(_frm).GetFieldJO("stage");
_stage.RunMethod("initModality",new Object[]{_ui._enumvalue("javafx.stage.Modality","APPLICATION_MODAL")});
// borderless window with a transparent scene; the card draws its own frame
_stage.RunMethod("initStyle",new Object[]{_ui._enumvalue("javafx.stage.StageStyle","TRANSPARENT")});
// The scene fill is cleared and the root made transparent so that only the card and its padding
// draw.
_stage.RunMethodJO("getScene",(Object[])(Common.Null)).RunMethod("setFill",new Object[]{Common.Null});
_frm.getRootPane().setStyle("-fx-background-color: transparent;");
_card = _ui._newvbox(18);
_ui._addclass(_card.getObject(),"msg-card");
_row = _ui._newhbox(16);
_ui._align(_row.getObject(),"TOP_LEFT");
_icon = _ui._newstack();
_ui._addclass(_icon.getObject(),"msg-icon kind-"+_msgkind);
_ui._add(_icon.getObject(),(Object)(_ui._icon(_kindicon(_msgkind),22).getObject()));
_ui._add(_row.getObject(),_icon.getObject());
// Width for the wrapping labels: 440 - 44 - 44 - 16 = 336.
_usable = _w-44-44-16;
_labels = new List();
_labels.Initialize();
_txt = _ui._newvbox(6);
_l = _ui._lbl(_mtitle,"msg-title");
_l.setWrapText(true);
_fixwidth(_l,_usable);
_labels.Add(_l.getObject());
_ui._add(_txt.getObject(),(Object)(_l.getObject()));
if ((_msubtitle).equals("") == false) { 
_s = _ui._lbl(_msubtitle,"muted small");
_s.setWrapText(true);
_fixwidth(_s,_usable);
_labels.Add(_s.getObject());
_ui._add(_txt.getObject(),(Object)(_s.getObject()));
 };
_m = _ui._lbl(_msgtext,"msg-text");
_m.setWrapText(true);
_fixwidth(_m,_usable);
_labels.Add(_m.getObject());
// long messages scroll instead of growing the window
if (_msgtext.length()>700 || Regex.Split("\n",_msgtext).length>14) { 
_scroll = _ui._newscroll((Object)(_m.getObject()));
_scroll.RunMethod("setFitToWidth",new Object[]{(Object)(true)});
_scroll.RunMethod("setPrefViewportHeight",new Object[]{(Object)(300.0)});
_scroll.RunMethod("setHbarPolicy",new Object[]{_ui._enumvalue("javafx.scene.control.ScrollPane$ScrollBarPolicy","NEVER")});
_ui._addclass(_scroll.getObject(),"msg-scroll");
_ui._vgrow(_scroll.getObject());
_ui._add(_txt.getObject(),_scroll.getObject());
 }else {
_ui._add(_txt.getObject(),(Object)(_m.getObject()));
 };
// The error label is hidden and unmanaged, so it takes no layout space in message mode.
_lblerror = _ui._lbl("","field-error");
_lblerror.setVisible(false);
_ui._j(_lblerror.getObject()).RunMethod("setManaged",new Object[]{(Object)(false)});
_ui._add(_txt.getObject(),(Object)(_lblerror.getObject()));
_ui._hgrow(_txt.getObject());
_ui._add(_row.getObject(),_txt.getObject());
_ui._vgrow(_row.getObject());
_ui._add(_card.getObject(),_row.getObject());
_footer = _ui._newhbox(8);
_ui._align(_footer.getObject(),"CENTER_RIGHT");
final BA.IterableList _buttons = _footerbuttons;
final int _buttoncount = _buttons.getSize();
for (int _i = 0;_i < _buttoncount ;_i++){
_f = (String[])(_buttons.Get(_i));
_ob = new ButtonWrapper();
_ob.Initialize(ba,"dlgbtn");
_ob.setTag((Object)("opt:"+_f[0]));
_ui._btn(_ob,_f[1],_f[2],_f[3]);
_ui._noshrink((Object)(_ob.getObject()));
_ui._add(_footer.getObject(),(Object)(_ob.getObject()));
 };
// A danger button is not made the default button, so Enter does not activate it.
_danger = (_saveclass).equals("btn-danger");
if (_showcancel) { 
_cx = new ButtonWrapper();
_cx.Initialize(ba,"dlgbtn");
_cx.setTag((Object)("cancel"));
_ui._btn(_cx,"Cancel","","");
_ui._noshrink((Object)(_cx.getObject()));
_j(_cx.getObject()).RunMethod("setCancelButton",new Object[]{(Object)(true)});
_ui._add(_footer.getObject(),(Object)(_cx.getObject()));
 };
_b = new ButtonWrapper();
_b.Initialize(ba,"dlgbtn");
_b.setTag((Object)("save"));
_ui._btn(_b,_savetext,_saveicon,_saveclass);
_ui._noshrink((Object)(_b.getObject()));
if (Common.Not(_danger)) { 
_j(_b.getObject()).RunMethod("setDefaultButton",new Object[]{(Object)(true)});};
// Without Cancel, Save is also the cancel button. Escape then clicks Save, _collect returns an
// initialized empty map (message dialogs have no specs), and _askchoice returns "ok".
if (Common.Not(_showcancel)) { 
_j(_b.getObject()).RunMethod("setCancelButton",new Object[]{(Object)(true)});};
_ui._add(_footer.getObject(),(Object)(_b.getObject()));
_ui._add(_card.getObject(),_footer.getObject());
_padded = _ui._newstack();
_ui._padding(_padded.getObject(),20,20,20,20);
_ui._style(_padded.getObject(),"-fx-background-color: transparent; -bs-accent: "+_main._accent+";");
_ui._add(_padded.getObject(),_card.getObject());
_frm.getRootPane().AddNode((Node)(_padded.getObject()),0,0,_w+40,-1);
_ui._anchor(_padded.getObject(),0,0,0,0);
_padded.RunMethod("applyCss",(Object[])(Common.Null));
// widen the card when the footer buttons need more room
_maxneed = BA.ObjectToNumber(_footer.RunMethod("prefWidth",new Object[]{(Object)(-1.0)}))+44+4;
_maxu = (_fx.getPrimaryScreen().getMaxX()-_fx.getPrimaryScreen().getMinX())*0.9-40;
if (_maxneed>_w) { 
_w = Common.Min(_maxneed,_maxu);
final BA.IterableList _all = _labels;
final int _count = _all.getSize();
for (int _i = 0;_i < _count ;_i++){
_fixwidth((LabelWrapper) AbsObjectWrapper.ConvertToWrapper(new LabelWrapper(), (Label)(_all.Get(_i))),_w-44-44-16);
 };
_padded.RunMethod("applyCss",(Object[])(Common.Null));
 };
// Height is measured at the final outer width so wrapped labels are counted.
_h = BA.ObjectToNumber(_padded.RunMethod("prefHeight",new Object[]{(Object)(_w+40)}));
_ui._sizelimits(_frm,_w+40,_h);
_frm.setWindowWidth(_w+40);
_frm.setWindowHeight(_h);
_ui._edgeresize(_frm,20);
// The 140 ms fade from 0 to 1 and the 8-pixel upward slide play together on the card; any failure
// is only logged.
try {
_dur = new JavaObject();
_dur.InitializeStatic("javafx.util.Duration");
_fade = new JavaObject();
_fade.InitializeNewInstance("javafx.animation.FadeTransition",new Object[]{_dur.RunMethod("millis",new Object[]{(Object)(140.0)}),_card.getObject()});
_fade.RunMethod("setFromValue",new Object[]{(Object)(0.0)});
_fade.RunMethod("setToValue",new Object[]{(Object)(1.0)});
_slide = new JavaObject();
_slide.InitializeNewInstance("javafx.animation.TranslateTransition",new Object[]{_dur.RunMethod("millis",new Object[]{(Object)(140.0)}),_card.getObject()});
_slide.RunMethod("setFromY",new Object[]{(Object)(8.0)});
_slide.RunMethod("setToY",new Object[]{(Object)(0.0)});
_fade.RunMethod("play",(Object[])(Common.Null));
_slide.RunMethod("play",(Object[])(Common.Null));
 } 
       catch (Exception e) {
			ba.setLastException(e);
Common.LogImpl("025559173","Dialog animation: "+Common.LastException(ba).getMessage(),0);
 };
return "";
}
/**
 * Builds the side photo column: a _side_w-wide 3:4 frame and a full-width Take photo button. Below
 * them sits a row of icon buttons for choose, edit and remove, with a spacer pushing remove to the
 * right. Example: _side_w 150 gives a 150×200 frame and a 146×196 image view.
 */
public Object  _buildsidephoto(Map _sp) throws Exception{
String _key = "";
JavaObject _vb = null;
JavaObject _stack = null;
ImageViewWrapper _iv = null;
byte[] _bytes = null;
ButtonWrapper _b = null;
JavaObject _row = null;
_key = BA.ObjectToString(_sp.Get((Object)("key")));
_vb = _ui._newvbox(8);
_ui._prefsize(_vb.getObject(),_side_w,-1);
_ui._minwidth(_vb.getObject(),_side_w);
_stack = _ui._newstack();
_ui._addclass(_stack.getObject(),"photo-frame");
_ui._prefsize(_stack.getObject(),_side_w,_side_w*4/3.0);
_j(_stack.getObject()).RunMethod("setMaxWidth",new Object[]{(Object)(_side_w)});
_iv = new ImageViewWrapper();
_iv.Initialize(ba,"");
_ui._fitimageview(_iv,_side_w-4,_side_w*4/3.0-4);
_ui._add(_stack.getObject(),(Object)(_iv.getObject()));
_photoviews.Put((Object)(_key),_iv.getObject());
_bytes = new byte[0];
if (_sp.Get((Object)("value"))!= null) { 
_bytes = (byte[])(_sp.Get((Object)("value")));};
_setphoto(_key,_bytes);
_ui._add(_vb.getObject(),_stack.getObject());
_b = new ButtonWrapper();
_b.Initialize(ba,"dlgbtn");
_b.setTag((Object)("cam:"+_key));
_ui._btn(_b,"Take photo","camera","");
_ui._maxwidthinfinite(_b.getObject());
_ui._add(_vb.getObject(),(Object)(_b.getObject()));
_row = _ui._newhbox(6);
_phototool(_row,"img:"+_key,"upload","Choose a photo file");
_phototool(_row,"edt:"+_key,"edit","Edit / crop the photo");
_ui._add(_row.getObject(),(Object)(_ui._spacer().getObject()));
_phototool(_row,"clr:"+_key,"delete","Remove the photo");
_ui._add(_vb.getObject(),_row.getObject());
return _vb.getObject();
}
/**
 * When a filtered choice popup closes and the typed text equals an item ignoring case, the list is
 * refilled with that item selected. Clearing _choicelast first makes _filterchoice accept the same
 * text again.
 */
public Object  _choicehidden_event(String _ename,Object[] _args) throws Exception{
JavaObject _e = null;
JavaObject _cbj = null;
String _key = "";
Map _sp = null;
List _items = null;
ComboBoxWrapper _cb = null;
String _typed = "";
int _i = 0;
// ignore the hide caused by our own refilling
if (_choicebusy) { 
return Common.Null;};
_e = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _args[0]);
_cbj = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _e.RunMethod("getSource",(Object[])(Common.Null)));
_key = _db._nz(_cbj.RunMethod("getUserData",(Object[])(Common.Null)));
if ((_key).equals("") || Common.Not(_controls.ContainsKey((Object)(_key)))) { 
return Common.Null;};
_sp = _specfor(_key);
if (_sp.ContainsKey((Object)("items"))==false) { 
return Common.Null;};
_items = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_sp.Get((Object)("items"))));
_cb = (ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new ComboBoxWrapper(), (ComboBox)(_controls.Get((Object)(_key))));
// the list is not filtered, nothing to restore
if (_cb.getItems().getSize()==_items.getSize()) { 
return Common.Null;};
_typed = _db._nz(_cbj.RunMethodJO("getEditor",(Object[])(Common.Null)).RunMethod("getText",(Object[])(Common.Null))).trim();
for (_i = 0 ; _i <= _items.getSize()-1 ; _i++) {
if (_db._nz(_items.Get(_i)).equalsIgnoreCase(_typed)) { 
_choicelast.Put((Object)(_key),(Object)(""));
_filterchoice(_cb,_key,_typed);
break;
 };
 };
return Common.Null;
}
/**
 * Builds the choice list once: trimmed, non-empty options without exact duplicates, in given
 * order. A current value missing from it is inserted before the first item that compares greater
 * in lowercase. Example: ["Alpha", "Delta"] with value "Beta" gives ["Alpha", "Beta", "Delta"]. An
 * empty value counts as present and is not inserted.
 */
public List  _choiceitems(Map _sp) throws Exception{
List _items = null;
String _v = "";
boolean _has = false;
List _opts = null;
String _x = "";
int _p = 0;
int _i = 0;
// the sorted, de-duplicated list is cached in the spec
if (_sp.ContainsKey((Object)("items"))) { 
return (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_sp.Get((Object)("items"))));
 };
_items = new List();
_items.Initialize();
_v = _db._nz(_sp.Get((Object)("value"))).trim();
_has = (_v).equals("");
_opts = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_sp.Get((Object)("options"))));
final BA.IterableList _all = _opts;
final int _count = _all.getSize();
for (int _index = 0;_index < _count ;_index++){
_x = _db._nz(_all.Get(_index)).trim();
// De-duplication is case-sensitive, so "Anna" and "anna" are both kept.
if ((_x).equals("") == false && _items.IndexOf((Object)(_x))<0) { 
_items.Add((Object)(_x));
if ((_x).equals(_v)) { 
_has = true;};
 };
 };
// a current value missing from the options is inserted in sort position
if (Common.Not(_has)) { 
_p = _items.getSize();
for (_i = 0 ; _i <= _items.getSize()-1 ; _i++) {
_x = BA.ObjectToString(_items.Get(_i));
if ((_x).equals("") == false && _x.toLowerCase(Common.stringLocale).compareTo(_v.toLowerCase(Common.stringLocale))>0) { 
_p = _i;
break;
 };
 };
_items.InsertAt(_p,(Object)(_v));
 };
// The cached list is the one later filtered, searched by _findchoice and extended by
// _selectchoice.
_sp.Put((Object)("items"),_items.getObject());
return _items;
}
/**
 * Change-listener callback: args[0] is the editor's text property, getBean returns the editor, and
 * its user data is the choice key. The new text is then filtered into that key's combo.
 */
public Object  _choicetext_event(String _ename,Object[] _args) throws Exception{
JavaObject _prop = null;
JavaObject _ed = null;
String _key = "";
ComboBoxWrapper _c = null;
if (_choicebusy) { 
return Common.Null;};
_prop = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _args[0]);
_ed = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _prop.RunMethod("getBean",(Object[])(Common.Null)));
_key = _db._nz(_ed.RunMethod("getUserData",(Object[])(Common.Null)));
if ((_key).equals("") || Common.Not(_controls.ContainsKey((Object)(_key)))) { 
return Common.Null;};
_c = (ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new ComboBoxWrapper(), (ComboBox)(_controls.Get((Object)(_key))));
_filterchoice(_c,_key,_db._nz(_ed.RunMethod("getText",(Object[])(Common.Null))));
return Common.Null;
}
/**
 * Default values for every field; Save defaults to "Save", "btn-primary" and the "check" icon, and
 * Cancel is shown by default.
 */
public String  _class_globals() throws Exception{
_fx = new JFX();
_frm = new Form();
_mtitle = "";
_msubtitle = "";
_mwidth = 0;
_specs = new List();
_controls = new Map();
_photos = new Map();
_swatches = new Map();
_photoviews = new Map();
_result = new Map();
_lblerror = new LabelWrapper();
_savetext = "Save";
_saveclass = "btn-primary";
_saveicon = "check";
_built = false;
_extranodes = new List();
_tmrauto = new Timer();
_ownerform = new Form();
_hasownerform = false;
_autocancelnext = false;
_footerbuttons = new List();
_msgkind = "";
_msgtext = "";
_showcancel = true;
_photoside = false;
_compact = false;
_side_w = 150;
_headicon = "";
_bodyscroll = new JavaObject();
_defw = 0;
_defh = 0;
_choicebusy = false;
_choicelast = new Map();
_typedtext = "";
_typedkey = "";
_typedat = 0L;
return "";
}
public Map  _collect() throws Exception{
return _collectvalues(true);
}
/**
 * Walks the specs in order and reads each keyed control into a map keyed by spec key. With
 * _validate false every value is returned unchecked (used by action buttons). With _validate true
 * the first failure returns _fail's uninitialized map and shows its message.
 */
public Map  _collectvalues(boolean _validate) throws Exception{
Map _out = null;
Map _sp = null;
String _key = "";
String _type = "";
String _label = "";
Object _val = null;
ComboBoxWrapper _cb = null;
String _opt = "";
JavaObject _cj = null;
String _typed = "";
List _items = null;
String _matched = "";
String _x = "";
_out = new Map();
_out.Initialize();
final BA.IterableList _list = _specs;
final int _count = _list.getSize();
for (int _index = 0;_index < _count ;_index++){
_sp = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_list.Get(_index)));
_key = BA.ObjectToString(_sp.Get((Object)("key")));
// info and section rows have no key
if ((_key).equals("")) continue;
_type = BA.ObjectToString(_sp.Get((Object)("type")));
// Action rows register a hint label, not an input, so they have no value.
if ((_type).equals("action")) continue;
_label = BA.ObjectToString(_sp.Get((Object)("label")));
// Placeholder kept for any type the switch does not handle.
_val = new Object();
switch (BA.switchObjectToInt(_type,"text","number","date","colour","file","password","multiline","combo","choice","check","photo")) {
case 0: 
case 1: 
case 2: 
case 3: 
case 4: {
// Text, number, date, colour and file values are trimmed; the password (next case) is returned as
// typed.
_val = (Object)(((TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(), (TextField)(_controls.Get((Object)(_key))))).getText().trim());
break; }
case 5: {
_val = (Object)(((TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(), (TextField)(_controls.Get((Object)(_key))))).getText());
break; }
case 6: {
_val = (Object)(((TextInputControlWrapper.TextAreaWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextAreaWrapper(), (TextArea)(_controls.Get((Object)(_key))))).getText().trim());
break; }
// The selected index points into "options" because _buildfield added display texts in option
// order. Only the value part before "|" is returned, or "" when nothing is selected.
case 7: {
_cb = (ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new ComboBoxWrapper(), (ComboBox)(_controls.Get((Object)(_key))));
_val = (Object)("");
if (_cb.getSelectedIndex()>=0) { 
_opt = BA.ObjectToString(((List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_sp.Get((Object)("options"))))).Get(_cb.getSelectedIndex()));
if (_opt.contains("|")) { 
_opt = _opt.substring(0,_opt.indexOf("|"));};
_val = (Object)(_opt);
 };
break; }
// Text matching no item is kept as typed, and it is rejected only when validating a choice that
// does not allow new entries. An empty choice passes here and is left to the required test.
case 8: {
_cj = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _controls.Get((Object)(_key)));
_typed = _db._nz(_cj.RunMethodJO("getEditor",(Object[])(Common.Null)).RunMethod("getText",(Object[])(Common.Null))).trim();
// a case-insensitive match takes the list's spelling
_items = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_sp.Get((Object)("items"))));
_matched = "";
final BA.IterableList _all = _items;
final int _itemcount = _all.getSize();
for (int _i = 0;_i < _itemcount ;_i++){
_x = BA.ObjectToString(_all.Get(_i));
if (_x.equalsIgnoreCase(_typed)) { 
_matched = _x;
break;
 };
 };
_val = (Object)(_typed);
if ((_matched).equals("") == false) { 
_val = (Object)(_matched);};
if (_validate && (_typed).equals("") == false && (_matched).equals("")) { 
if (_db._istrue(_sp.Get((Object)("allownew")))==false) { 
return _fail(_label+": choose one from the list - type part of the name to find it.");};
 };
break; }
case 9: {
_val = (Object)(((CheckboxWrapper) AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(), (CheckBox)(_controls.Get((Object)(_key))))).getChecked());
break; }
// Null when the photo was removed or never set.
case 10: {
_val = _photos.Get((Object)(_key));
break; }
default:
break;
}
;
if (_validate==false) { 
_out.Put((Object)(_key),_val);
continue;};
// Required applies to every type except checks and photos, so an empty photo never blocks saving.
if (_db._istrue(_sp.Get((Object)("required"))) && (_type).equals("check") == false && (_type).equals("photo") == false) {
if (_db._nz(_val).equals("")) { 
return _fail(_label+" is required.");}; };
if ((_type).equals("number") && _db._nz(_val).equals("")==false && Common.IsNumber(BA.ObjectToString(_val))==false) { 
return _fail(_label+" must be a number.");};
if ((_type).equals("date") && _db._nz(_val).equals("")==false && Regex.IsMatch("\\d{4}-\\d{2}-\\d{2}",BA.ObjectToString(_val))==false) { 
return _fail(_label+" must be in YYYY-MM-DD format.");};
if ((_type).equals("colour") && _db._nz(_val).equals("")==false && Regex.IsMatch("#[0-9A-Fa-f]{6}",BA.ObjectToString(_val))==false) { 
return _fail(_label+" must be a hex colour such as #2563EB.");};
_out.Put((Object)(_key),_val);
 };
return _out;
}
/**
 * Picks the icon kind: "question" unless dangerous. A dangerous "Delete card" label gives
 * "delete", and "Overwrite" gives "warning".
 */
public boolean  _confirm(String _message,String _savetxt,boolean _danger) throws Exception{
String _kind = "";
String _t = "";
_kind = "question";
if (_danger) { 
_t = _savetxt.toLowerCase(Common.stringLocale);
if (_t.contains("delete") || _t.contains("remove") || _t.contains("clear") || _t.contains("discard")) { 
_kind = "delete";}
else {
_kind = "warning";};
 };
return _ask(_kind,_message,_savetxt,_danger);
}
/**
 * Shared click handler for every dialog button; the tag prefix decides the action and the text
 * after the prefix is the spec key or option tag.
 */
public String  _dlgbtn_click() throws Exception{
ButtonWrapper _b = null;
String _tag = "";
Map _r = null;
Map _sp = null;
photodialog _p = null;
byte[] _bytes = null;
FileChooserWrapper _fd = null;
String _file = "";
String _key = "";
byte[] _cur = null;
imageeditor _editor = null;
byte[] _edited = null;
FileChooserWrapper _fc = null;
List _options = null;
String[] _ext = null;
int _i = 0;
_b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(), (Button)(Common.Sender(ba)));
_tag = BA.ObjectToString(_b.getTag());
// Closing without setting _result makes _show return the uninitialized map it reset before
// showing.
if ((_tag).equals("cancel")) { 
_frm.Close();
 }else if(_tag.startsWith("opt:")) { 
_result = Common.createMap(new Object[]{(Object)("_choice"),(Object)(_tag.substring(4))});
_frm.Close();
 }else if(_tag.equals("save")) { 
// A validation failure leaves the window open with the message in _lblerror.
_r = _collect();
if (_r.IsInitialized()) { 
_result = _r;
_frm.Close();};
 }else if(_tag.startsWith("fbt:")) { 
_sp = _specfor(_tag.substring(4));
if (_sp.ContainsKey((Object)("fbtarget"))) { 
// Calls the spec's field-button sub with this dialog and the field key.
Common.CallSubNew3(ba,_sp.Get((Object)("fbtarget")),BA.ObjectToString(_sp.Get((Object)("fbsub"))),this,_tag.substring(4));};
 }else if(_tag.startsWith("act:")) { 
_sp = _specfor(_tag.substring(4));
if (_sp.ContainsKey((Object)("target"))) { 
// Action subs receive unvalidated values, so they work even when required fields are still empty.
Common.CallSubNew3(ba,_sp.Get((Object)("target")),BA.ObjectToString(_sp.Get((Object)("sub"))),this,_collectvalues(false));};
 }else if(_tag.startsWith("cam:")) { 
// The capture dialog is owned by this form; an empty or null result leaves the photo unchanged.
_p = new photodialog();
_p._initialize(ba,_frm);
_bytes = _p._capture();
if (_bytes!= null && _bytes.length>0) { 
_setphoto(_tag.substring(4),_bytes);};
 }else if(_tag.startsWith("img:")) { 
_fd = new FileChooserWrapper();
_fd.Initialize();
_fd.setTitle("Choose photo");
_fd.SetExtensionFilter("Images",Common.ArrayToList(new String[]{"*.jpg","*.jpeg","*.png","*.bmp","*.gif"}));
_file = _fd.ShowOpen(_frm);
if ((_file).equals("") == false) { 
_p = new photodialog();
_p._initialize(ba,_frm);
_bytes = _p._cropfile(_file);
if (_bytes!= null && _bytes.length>0) { 
_setphoto(_tag.substring(4),_bytes);};
 };
 }else if(_tag.startsWith("edt:")) { 
// Editing needs an existing photo; otherwise a hint is shown in the error label.
_key = _tag.substring(4);
_cur = new byte[0];
if (_photos.ContainsKey((Object)(_key)) && _photos.Get((Object)(_key))!= null) { 
_cur = (byte[])(_photos.Get((Object)(_key)));};
if (_cur.length==0) { 
_lblerror.setText("Add a photo first (Take photo or Choose file).");
 }else {
_editor = new imageeditor();
_editor._initialize(ba);
_edited = _editor._show(_frm,_cur,0.75,900,"Edit photo");
if (_edited.length>0) { 
_setphoto(_key,_edited);};
 };
 }else if(_tag.startsWith("clr:")) { 
// Removing stores null in _photos and clears the view.
_setphoto(_tag.substring(4),new byte[0]);
 }else if(_tag.startsWith("file:")) { 
_key = _tag.substring(5);
_sp = _specfor(_key);
_fc = new FileChooserWrapper();
_fc.Initialize();
// Each stored option becomes an extension pattern of one "Files" filter.
if (_sp.ContainsKey((Object)("options"))) { 
_options = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_sp.Get((Object)("options"))));
_ext = new String[_options.getSize()];
Arrays.fill(_ext,"");
for (_i = 0 ; _i <= _options.getSize()-1 ; _i++) {
_ext[_i] = BA.ObjectToString(_options.Get(_i));
 };
_fc.SetExtensionFilter("Files",Common.ArrayToList(_ext));
 };
_file = _fc.ShowOpen(_frm);
if ((_file).equals("") == false) { 
((TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(), (TextField)(_controls.Get((Object)(_key))))).setText(_file);};
 };
return "";
}
/**
 * Same save path as the Save button; Enter in text fields reaches it through _dlgtf_action.
 */
public String  _dlgbtn_click_save() throws Exception{
Map _r = null;
_r = _collect();
if (_r.IsInitialized()) { 
_result = _r;
_frm.Close();};
return "";
}
/**
 * The picker's tag is the colour key. Writing the hex into the text field also fires
 * _dlgcoltf_textchanged, which updates the swatch.
 */
public String  _dlgcol_valuechanged(JFX.PaintWrapper _c) throws Exception{
ColorPickerWrapper _p = null;
TextInputControlWrapper.TextFieldWrapper _tf = null;
String _hex = "";
_p = (ColorPickerWrapper) AbsObjectWrapper.ConvertToWrapper(new ColorPickerWrapper(), (ColorPicker)(Common.Sender(ba)));
if (_controls.ContainsKey(_p.getTag())==false) { 
return "";};
_tf = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(), (TextField)(_controls.Get(_p.getTag())));
_hex = _ui._colourtohex(_c);
// avoid rewriting the text when it already names this colour
if (_ui._samecolour(_tf.getText(),_hex)) { 
return "";};
_tf.setText(_hex);
return "";
}
/**
 * Fired for the colour hex field (tag = key) on every edit, passing the raw new text to
 * _ui._setswatch.
 */
public String  _dlgcoltf_textchanged(String _old,String _new) throws Exception{
TextInputControlWrapper.TextFieldWrapper _tf = null;
_tf = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(), (TextField)(Common.Sender(ba)));
if (_swatches.ContainsKey(_tf.getTag())) { 
_ui._setswatch((JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _swatches.Get(_tf.getTag())),_new);};
return "";
}
public String  _dlgtf_action() throws Exception{
_dlgbtn_click_save();
return "";
}
/**
 * Callers return this result directly, so validation stops at the first failing field.
 */
public Map  _fail(String _message) throws Exception{
_lblerror.setText(_message);
// an uninitialized map keeps the form open
return new Map();
}
/**
 * Refilters a choice combo to items whose lowercase text contains the typed text. Example: items
 * [Anna, Hannah, Bob] and typed "ann" list Anna and Hannah. An exact match such as "bob" restores
 * the full list and selects it instead.
 */
public String  _filterchoice(ComboBoxWrapper _c,String _key,String _typed) throws Exception{
Map _sp = null;
List _items = null;
String _s = "";
JavaObject _cj = null;
JavaObject _ed = null;
int _exact = 0;
List _list = null;
int _i = 0;
String _t = "";
boolean _open = false;
int _caret = 0;
_sp = _specfor(_key);
if (_sp.ContainsKey((Object)("items"))==false) { 
return "";};
_s = _typed.trim().toLowerCase(Common.stringLocale);
// The same text as last time is ignored, which stops loops when refilling fires the text listener
// again.
if (_db._nz(_choicelast.Get((Object)(_key))).equals(_s)) { 
return "";};
_choicelast.Put((Object)(_key),(Object)(_s));
_items = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_sp.Get((Object)("items"))));
_cj = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _c.getObject());
_ed = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _cj.RunMethod("getEditor",(Object[])(Common.Null)));
_exact = -1;
_list = new List();
_list.Initialize();
for (_i = 0 ; _i <= _items.getSize()-1 ; _i++) {
_t = _db._nz(_items.Get(_i)).toLowerCase(Common.stringLocale);
// Empty text keeps every item; an exact match remembers the last matching index.
if (_t.equals(_s)) { 
_exact = _i;};
if (_s.equals("") || _t.contains(_s)) { 
_list.Add(_items.Get(_i));};
 };
// keeps the listeners from reacting to our own changes
_choicebusy = true;
try {
_open = BA.ObjectToBoolean(_cj.RunMethod("isShowing",(Object[])(Common.Null)));
// While the popup is showing, an exact match leaves the items untouched. _choicebusy is reset on
// each early return because returning inside the try skips the reset after it.
if (_exact>=0 && _open) { 
_choicebusy = false;
return "";};
if (_exact>=0) { 
if (_c.getItems().getSize()!=_items.getSize()) { 
_cj.RunMethodJO("getSelectionModel",(Object[])(Common.Null)).RunMethod("clearSelection",(Object[])(Common.Null));
_c.getItems().Clear();
_c.getItems().AddAll(_items);
 };
_c.setSelectedIndex(_exact);
// Remembers the item's own lowercase text so the next identical edit is skipped.
_choicelast.Put((Object)(_key),(Object)(_db._nz(_items.Get(_exact)).toLowerCase(Common.stringLocale)));
_choicebusy = false;
return "";};
// The caret position is saved before the refill and restored after it, clamped to the typed
// length.
_caret = (int) (BA.ObjectToNumber(_ed.RunMethod("getCaretPosition",(Object[])(Common.Null))));
_cj.RunMethodJO("getSelectionModel",(Object[])(Common.Null)).RunMethod("clearSelection",(Object[])(Common.Null));
_c.getItems().Clear();
_c.getItems().AddAll(_list);
// refilling the items clears the editor text, so put it back
_ed.RunMethod("setText",new Object[]{(Object)(_typed)});
_ed.RunMethod("positionCaret",new Object[]{(Object)((int) Common.Min(Common.Max(_caret,0),_typed.length()))});
// Only a focused combo reopens its popup, and only when something matches, so the popup shows the
// refiltered list.
if (BA.ObjectToBoolean(_cj.RunMethod("isFocused",(Object[])(Common.Null)))) { 
_cj.RunMethod("hide",(Object[])(Common.Null));
if (_list.getSize()>0) { 
_cj.RunMethod("show",(Object[])(Common.Null));};
 };
 } 
       catch (Exception e) {
			ba.setLastException(e);
Common.LogImpl("023986230","Choice search: "+Common.LastException(ba).getMessage(),0);
 };
_choicebusy = false;
return "";
}
/**
 * Case-insensitive lookup of the trimmed name in the cached items, returning the list's spelling;
 * "" when nothing matches or the spec has no items yet.
 */
public String  _findchoice(String _key,String _name) throws Exception{
Map _sp = null;
String _x = "";
_sp = _specfor(_key);
if (_sp.IsInitialized() && _sp.ContainsKey((Object)("items"))) { 
final BA.IterableList _items = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_sp.Get((Object)("items"))));
final int _count = _items.getSize();
for (int _i = 0;_i < _count ;_i++){
_x = BA.ObjectToString(_items.Get(_i));
if (_x.equalsIgnoreCase(_name.trim())) { 
return _x;};
 };
return "";
 };
return "";
}
/**
 * Searches the items cyclically from _after + 1, skipping entries starting with "+ ". It returns
 * the first item whose lowercase text starts with _typed; for a fresh search (_after < 0) it falls
 * back to the first item containing it. Example: 5 items and _after 3 visit 4, 0, 1, 2, 3. An
 * empty list returns -1.
 */
public int  _finditem(ComboBoxWrapper _c,String _typed,int _after) throws Exception{
int _count = 0;
int _wrap = 0;
int _i = 0;
int _pos = 0;
String _txt = "";
String _t = "";
_count = _c.getItems().getSize();
_wrap = -1;
for (_i = 1 ; _i <= _count ; _i++) {
// search cyclically, starting after the given index
_pos = (_after+_i)%_count;
_txt = BA.ObjectToString(_c.getItems().Get(_pos));
if (_txt.startsWith("+ ")) { 
continue;};
_t = _txt.toLowerCase(Common.stringLocale);
if (_t.startsWith(_typed)) { 
return _pos;};
if (_wrap==-1 && _t.contains(_typed)) { 
_wrap = _pos;};
 };
if (_after>=0) { 
return -1;};
return _wrap;
}
/**
 * Grows a shown form window so the body needs no scrollbar, capped at 88% of the screen. Example:
 * window 540, viewport 400 and content 520 give min(540 + 520 - 400 + 2, cap) = 662, so the window
 * grows by 122 and moves up 61, clamped to the screen.
 */
public String  _fitheight() throws Exception{
JavaObject _st = null;
JavaObject _root = null;
JavaObject _c = null;
JavaObject _b = null;
JavaObject _ins = null;
double _h = 0;
double _w = 0;
double _e = 0;
double _miny = 0;
double _screenh = 0;
double _nh = 0;
double _grow = 0;
if (_bodyscroll.IsInitialized()==false) { 
return "";};
// forms with custom nodes keep their size
final BA.IterableList _list = _specs;
final int _count = _list.getSize();
for (int _i = 0;_i < _count ;_i++){
if (((Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_list.Get(_i)))).Get((Object)("type")).equals((Object)("node"))) { 
return "";};
 };
try {
_st = _ui._j(_frm).GetFieldJO("stage");
if (BA.ObjectToBoolean(_st.RunMethod("isShowing",(Object[])(Common.Null)))==false) { 
return "";};
_root = _st.RunMethodJO("getScene",(Object[])(Common.Null)).RunMethodJO("getRoot",(Object[])(Common.Null));
// CSS and layout are forced first so the viewport and content sizes are current.
_root.RunMethod("applyCss",(Object[])(Common.Null));
_root.RunMethod("layout",(Object[])(Common.Null));
_c = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _bodyscroll.RunMethod("getContent",(Object[])(Common.Null)));
_b = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _bodyscroll.RunMethod("getViewportBounds",(Object[])(Common.Null)));
_h = BA.ObjectToNumber(_b.RunMethod("getHeight",(Object[])(Common.Null)));
_ins = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _bodyscroll.RunMethod("getInsets",(Object[])(Common.Null)));
_w = BA.ObjectToNumber(_bodyscroll.RunMethod("getWidth",(Object[])(Common.Null)))-BA.ObjectToNumber(_ins.RunMethod("getLeft",(Object[])(Common.Null)))-BA.ObjectToNumber(_ins.RunMethod("getRight",(Object[])(Common.Null)));
// A zero-sized viewport means the scene is not laid out yet, so nothing is changed.
if (_w<=0 || _h<=0) { 
return "";};
_e = BA.ObjectToNumber(_c.RunMethod("prefHeight",new Object[]{(Object)(_w)}));
if (_e<=_h+1) { 
return "";};
_miny = _fx.getPrimaryScreen().getMinY();
_screenh = _fx.getPrimaryScreen().getMaxY()-_miny;
_nh = Common.Min(_frm.getWindowHeight()+_e-_h+2,_screenh*0.88);
if (_nh<=_frm.getWindowHeight()+1) { 
return "";};
_grow = _nh-_frm.getWindowHeight();
// The larger height becomes the new default, so size limits, clamping and _remembersize use it.
_defh = Common.Max(_defh,_nh);
_ui._sizelimits(_frm,_defw,_defh);
_frm.setWindowHeight(_nh);
// grow evenly up and down, but stay on the screen
_frm.setWindowTop(Common.Max(_miny,Common.Min(_frm.getWindowTop()-_grow/2.0,_miny+_screenh-_nh)));
 } 
       catch (Exception e) {
			ba.setLastException(e);
Common.LogImpl("023461922","Dialog height: "+Common.LastException(ba).getMessage(),0);
 };
return "";
}
/**
 * Runs a resumable sub that waits 60 ms and then, if the message window shows a scene shorter than
 * the window, sets the window one pixel taller.
 */
public void  _fitmessage() throws Exception{
ResumableSub_FitMessage rsub = new ResumableSub_FitMessage(this);
rsub.resume(ba, null);
}
/**
 * State machine for _fitmessage: state 0 sleeps, then states 3–15 do the check inside a try whose
 * catch state (17) logs the error. State -1 ends it.
 */
public static class ResumableSub_FitMessage extends BA.ResumableSub {
public ResumableSub_FitMessage(com.elranex.garmedor.dialog parent) {
this.parent = parent;
}
com.elranex.garmedor.dialog parent;
JavaObject _stage = null;
boolean _showing = false;
double _sceneh = 0;
double _want = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        try {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
Common.Sleep(ba,this,60);
this.state = 19;
return;
case 19:
this.state = 1;
break;

case 1:
this.state = 18;
this.catchState = 17;
this.state = 3;
break;

case 3:
this.state = 4;
this.catchState = 17;
_stage = new JavaObject();
_stage = parent._ui._j(parent._frm).GetFieldJO("stage");
_showing = BA.ObjectToBoolean(_stage.RunMethod("isShowing",(Object[])(Common.Null)));
break;

case 4:
this.state = 9;
if (_showing==false) { 
this.state = 6;
}
break;

case 6:
this.state = 9;
return;

case 9:
this.state = 10;
_sceneh = BA.ObjectToNumber(_stage.RunMethodJO("getScene",(Object[])(Common.Null)).RunMethod("getHeight",(Object[])(Common.Null)));
_want = parent._frm.getWindowHeight();
break;

case 10:
this.state = 15;
// the scene already fills the window
if (_sceneh+1>=_want) { 
this.state = 12;
}
break;

case 12:
this.state = 15;
return;

case 15:
this.state = 18;
parent._frm.setWindowHeight(_want+1);
break;

case 17:
this.state = 18;
this.catchState = 0;
Common.LogImpl("023527435","Message box size: "+Common.LastException(ba).getMessage(),0);
break;

case 18:
this.state = -1;
this.catchState = 0;
break;
    }
        } catch (Exception e) {
            if (this.catchState == 0) {
                throw e;
            }
            this.state = this.catchState;
            ba.setLastException(e);
        }
}
}
}
/**
 * Fixing the preferred width makes the label wrap at _w, so its preferred height reflects the
 * wrapped text.
 */
public String  _fixwidth(LabelWrapper _l,double _w) throws Exception{
JavaObject _region = null;
_j(_l.getObject()).RunMethod("setPrefWidth",new Object[]{(Object)(_w)});
_ui._maxwidthinfinite((Object)(_l.getObject()));
_region = new JavaObject();
_region.InitializeStatic("javafx.scene.layout.Region");
// the label keeps the height its wrapped text needs
_j(_l.getObject()).RunMethod("setMinHeight",new Object[]{_region.GetField("USE_PREF_SIZE")});
return "";
}
/**
 * Puts the field label above the node with 3 or 5 pixels of spacing and lets the node stretch to
 * the row width.
 */
public JavaObject  _fld(String _text,Object _n) throws Exception{
JavaObject _b = null;
_b = _ui._newvbox(_compact ? 3 : 5);
_ui._add(_b.getObject(),(Object)(_ui._lbl(_text,"field-label").getObject()));
_ui._add(_b.getObject(),_n);
_ui._maxwidthinfinite(_n);
return _b;
}
/**
 * An icon set by _seticon wins. Otherwise the first keyword found in the lowercase title decides,
 * in this order. Example: "Delete cardholder" gives "delete" before the user test, "New card"
 * gives "card" before the "new " test, and anything unmatched gives "edit".
 */
public String  _headericonname() throws Exception{
String _t = "";
if ((_headicon).equals("") == false) { 
return _headicon;};
_t = _mtitle.toLowerCase(Common.stringLocale);
if (_t.contains("delete") || _t.contains("remove") || _t.contains("clear")) { 
return "delete";}
else if(_t.contains("password")) { 
return "key";}
else if(_t.contains("history") || _t.contains("audit") || _t.contains("restore")) { 
return "history";}
else if(_t.contains("cardholder") || _t.contains("user") || _t.contains("person")) { 
return "user";}
else if(_t.contains("print") || _t.contains("driver")) { 
return "printer";}
else if(_t.contains("photo") || _t.contains("picture")) { 
return "camera";}
else if(_t.contains("background")) { 
return "image";}
else if(_t.contains("source") || _t.contains("database") || _t.contains("connection")) { 
return "database";}
else if(_t.contains("folder") || _t.contains("this pc")) { 
return "folder";}
else if(_t.contains("template") || _t.contains("design")) { 
return "design";}
else if(_t.contains("department") || _t.contains("site")) { 
return "building";}
else if(_t.contains("import")) { 
return "upload";}
else if(_t.contains("export") || _t.contains("diagnostic")) { 
return "download";}
else if(_t.contains("update")) { 
return "refresh";}
else if(_t.contains("self-test")) { 
return "check";}
else if(_t.contains("card")) { 
return "card";}
else if(_t.startsWith("new ")) { 
return "add";}
else {
return "edit";}
}
/**
 * Must be called first: it sets up the instance and its defaults, stores title, subtitle and
 * width, and initializes every collection the Add methods write to.
 */
public String  _initialize(BA _ba,String _title,String _subtitle,double _width) throws Exception{
innerInitialize(_ba);
_mtitle = _title;
_msubtitle = _subtitle;
_mwidth = _width;
_specs.Initialize();
_controls.Initialize();
_photos.Initialize();
_swatches.Initialize();
_photoviews.Initialize();
_extranodes.Initialize();
_footerbuttons.Initialize();
_choicelast.Initialize();
return "";
}
public JavaObject  _j(Object _control) throws Exception{
return _ui._j(_control);
}
/**
 * Maps a message kind to its icon name; unknown kinds, including "info", give "info".
 */
public String  _kindicon(String _kind) throws Exception{
switch (BA.switchObjectToInt(_kind,"delete","warning","error","success","question")) {
case 0: 
return "delete";
case 1: 
return "warning";
case 2: 
return "error";
case 3: 
return "success";
case 4: 
return "question";
default:
return "info";
}
}
/**
 * Adds an icon-only button with a tooltip whose tag routes to the "dlgbtn" click handler.
 */
public String  _phototool(JavaObject _cont,String _tag,String _icon,String _tip) throws Exception{
ButtonWrapper _b = null;
_b = new ButtonWrapper();
_b.Initialize(ba,"dlgbtn");
_b.setTag((Object)(_tag));
_ui._iconbtn(_b,_icon,_tip);
_ui._add(_cont.getObject(),(Object)(_b.getObject()));
return "";
}
/**
 * Stores the window size under _sizekey only for form dialogs outside test mode. A size within 6
 * pixels of the default on both sides stores "". Example: default 516×540 and final 520×700 store
 * "520x700". Storage is written only when the value changed.
 */
public String  _remembersize() throws Exception{
int _w = 0;
int _h = 0;
String _v = "";
if ((_msgkind).equals("") == false || _main._testmode) { 
return "";};
_w = (int) (_frm.getWindowWidth());
_h = (int) (_frm.getWindowHeight());
// an empty value forgets the size, so the default is used again
_v = "";
if (Common.Abs(_w-_defw)>6 || Common.Abs(_h-_defh)>6) { 
_v = BA.NumberToString(_w)+"x"+BA.NumberToString(_h);};
if ((_db._localget(_sizekey(),"")).equals(_v) == false) { 
_db._localput(_sizekey(),_v);};
return "";
}
/**
 * For a choice field with a control, selects the typed name, adding it to the cached items before
 * the first greater item when no case-insensitive match exists. It then refills the combo, selects
 * the entry and sets the editor text with the listeners silenced by _choicebusy. Blank text and
 * other field types do nothing.
 */
public String  _selectchoice(String _key,String _typed) throws Exception{
Map _sp = null;
String _s = "";
List _items = null;
int _p = 0;
int _i = 0;
String _x = "";
ComboBoxWrapper _c = null;
JavaObject _cj = null;
_sp = _specfor(_key);
if (_controls.ContainsKey((Object)(_key))) { 
if ((_db._nz(_sp.Get((Object)("type")))).equals("choice")==false) { 
return "";};
if (_typed.trim().equals("")) { 
return "";};
_items = _choiceitems(_sp);
_s = _findchoice(_key,_typed);
// a new entry is inserted in sort position
if (_s.equals("")) { 
_s = _typed.trim();
_p = _items.getSize();
for (_i = 0 ; _i <= _items.getSize()-1 ; _i++) {
_x = BA.ObjectToString(_items.Get(_i));
if ((_x).equals("") == false && _x.toLowerCase(Common.stringLocale).compareTo(_s.toLowerCase(Common.stringLocale))>0) { 
_p = _i;
break;
 };
 };
_items.InsertAt(_p,(Object)(_s));
 };
_choicebusy = true;
_c = (ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new ComboBoxWrapper(), (ComboBox)(_controls.Get((Object)(_key))));
_c.getItems().Clear();
_c.getItems().AddAll(_items);
_c.setSelectedIndex(_items.IndexOf((Object)(_s)));
_cj = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _c.getObject());
_cj.RunMethodJO("getEditor",(Object[])(Common.Null)).RunMethod("setText",new Object[]{(Object)(_s)});
_choicelast.Put((Object)(_key),(Object)(_s.toLowerCase(Common.stringLocale)));
_choicebusy = false;
 };
return "";
}
/**
 * For action keys _controls holds the hint label created by _buildfield, so this replaces the hint
 * beside the button.
 */
public String  _setactiontext(String _key,String _text) throws Exception{
if (_controls.ContainsKey((Object)(_key))==false) { 
return "";};
((LabelWrapper) AbsObjectWrapper.ConvertToWrapper(new LabelWrapper(), (Label)(_controls.Get((Object)(_key))))).setText(_text);
return "";
}
/**
 * Sets the trailing icon button of every spec with this key; it only appears if called before
 * _build.
 */
public String  _setfieldbutton(String _key,String _icon,String _tip,Object _target,String _sub) throws Exception{
Map _sp = null;
final BA.IterableList _list = _specs;
final int _count = _list.getSize();
for (int _i = 0;_i < _count ;_i++){
_sp = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_list.Get(_i)));
if ((_sp.Get((Object)("key"))).equals((Object)(_key))) { 
_sp.Put((Object)("fbicon"),(Object)(_icon));
_sp.Put((Object)("fbtip"),(Object)(_tip));
_sp.Put((Object)("fbtarget"),_target);
_sp.Put((Object)("fbsub"),(Object)(_sub));
 };
 };
return "";
}
public String  _seticon(String _icon) throws Exception{
_headicon = _icon;
return "";
}
/**
 * Both flags are read by _build; side-by-side only matters when a photo spec exists.
 */
public String  _setlayout(boolean _sideby,boolean _vertcompact) throws Exception{
_photoside = _sideby;
_compact = _vertcompact;
return "";
}
/**
 * Without this, both layouts use the main form as owner.
 */
public String  _setownerform(Form _f) throws Exception{
_ownerform = _f;
_hasownerform = true;
return "";
}
/**
 * The key must already have an image view from _buildfield or _buildsidephoto. Null or empty bytes
 * clear the view and store null.
 */
public String  _setphoto(String _key,byte[] _b) throws Exception{
ImageViewWrapper _iv = null;
_iv = (ImageViewWrapper) AbsObjectWrapper.ConvertToWrapper(new ImageViewWrapper(), (ImageView)(_photoviews.Get((Object)(_key))));
if (_b!= null && _b.length>0) { 
_photos.Put((Object)(_key),(Object)(_b));
_ui._setiv(_iv,_b);
 }else {
_photos.Put((Object)(_key),Common.Null);
_ui._cleariv(_iv);
 };
return "";
}
/**
 * The class is "btn-danger" or "btn-primary"; in message mode the danger class also stops Save
 * from being the default button.
 */
public String  _setsavebutton(String _text,String _icon,boolean _danger) throws Exception{
_savetext = _text;
_saveicon = _icon;
if (_danger) { 
_saveclass = "btn-danger";
 }else {
_saveclass = "btn-primary";
 };
return "";
}
/**
 * A span overrides "half"; e.g. span 3 puts three such fields per row.
 */
public String  _setspan(String _key,int _span) throws Exception{
Map _sp = null;
final BA.IterableList _list = _specs;
final int _count = _list.getSize();
for (int _i = 0;_i < _count ;_i++){
_sp = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_list.Get(_i)));
if ((_sp.Get((Object)("key"))).equals((Object)(_key))) { 
_sp.Put((Object)("span"),(Object)(_span));};
 };
return "";
}
/**
 * Only text, number and date fields are changed; the new text is focused and selected.
 */
public String  _settext(String _key,String _text) throws Exception{
Map _sp = null;
String _t = "";
TextInputControlWrapper.TextFieldWrapper _tf = null;
_sp = _specfor(_key);
_t = _db._nz(_sp.Get((Object)("type")));
if (_controls.ContainsKey((Object)(_key)) && (_t.equals("text") || _t.equals("number") || _t.equals("date"))) { 
_tf = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(), (TextField)(_controls.Get((Object)(_key))));
_tf.setText(_text);
_tf.RequestFocus();
_tf.SelectAll();
 };
return "";
}
/**
 * Builds once, resets the result and error, then blocks in ShowAndWait until the window closes.
 * The delayed fit call runs while the window's wait loop is active. The main form's overlay is
 * shown only for the duration, and the size is remembered afterwards.
 */
public Map  _show() throws Exception{
_build();
// stays uninitialized unless Save or a footer option sets it
_result = new Map();
_lblerror.setText("");
_startauto();
if ((_msgkind).equals("")) { 
Common.CallSubDelayed(ba,this,"FitHeight");
 }else {
Common.CallSubDelayed(ba,this,"FitMessage");
 };
_main._setoverlay(true);
_frm.ShowAndWait();
_main._setoverlay(false);
_remembersize();
return _result;
}
/**
 * Like _show but starts with an error message and skips the height fitting. In test mode it closes
 * without saving and records the message as the dialog's error.
 */
public Map  _showwitherror(String _message) throws Exception{
_build();
_result = new Map();
_lblerror.setText(_message);
_autocancelnext = _main._testmode;
_startauto();
_main._setoverlay(true);
_frm.ShowAndWait();
_main._setoverlay(false);
_remembersize();
return _result;
}
/**
 * Example: "New Cardholder" and "Edit Cardholder" both give "dlgsize.cardholder".
 */
public String  _sizekey() throws Exception{
String _t = "";
// "New x" and "Edit x" dialogs share one saved size
_t = _mtitle;
if (_t.startsWith("New ")) { 
_t = _t.substring(4);};
if (_t.startsWith("Edit ")) { 
_t = _t.substring(5);};
return "dlgsize."+_t.toLowerCase(Common.stringLocale).trim();
}
/**
 * Returns the first spec with this key, or an initialized empty map so callers can call
 * ContainsKey and Get without a check.
 */
public Map  _specfor(String _key) throws Exception{
Map _sp = null;
Map _empty = null;
final BA.IterableList _list = _specs;
final int _count = _list.getSize();
for (int _i = 0;_i < _count ;_i++){
_sp = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_list.Get(_i)));
if ((_sp.Get((Object)("key"))).equals((Object)(_key))) { 
return _sp;};
 };
_empty = new Map();
_empty.Initialize();
return _empty;
}
/**
 * Records the dialog count, title and (for auto-cancel) the shown error, then arms a 250 ms timer
 * that closes the window.
 */
public String  _startauto() throws Exception{
// in test mode the dialog closes itself after a short delay
if (_main._testmode==false) { 
return "";};
_main._testdialogcount++;
_main._testlastdialog = _mtitle;
if (_autocancelnext) { 
_main._testlastdialogerror = _lblerror.getText();
 }else {
_main._testlastdialogerror = "";
 };
_tmrauto.Initialize(ba,"tmrAuto",250L);
_tmrauto.setEnabled(true);
return "";
}
/**
 * One-shot: the timer is disabled first. Auto-cancel closes without a result; a "save" test action
 * collects with validation and records the error on failure; the window always closes.
 */
public String  _tmrauto_tick() throws Exception{
Map _rr = null;
_tmrauto.setEnabled(false);
if (_autocancelnext) { 
_autocancelnext = false;
_frm.Close();
return "";
 };
if ((_main._testdialogaction).equals("save")) { 
_rr = _collect();
if (_rr.IsInitialized()) { 
_result = _rr;
 }else {
_main._testlastdialogerror = _lblerror.getText();
 };
 };
_frm.Close();
return "";
}
/**
 * A KEY_TYPED event filter on the combo sends each typed character to _typeahead_event.
 */
public String  _typeahead(ComboBoxWrapper _c) throws Exception{
JavaObject _kt = null;
Object _handler = null;
_kt = new JavaObject();
_kt.InitializeStatic("javafx.scene.input.KeyEvent");
_handler = _j(_c.getObject()).CreateEventFromUI(ba,"javafx.event.EventHandler","typeahead",Common.Null);
_j(_c.getObject()).RunMethod("addEventFilter",new Object[]{_kt.GetField("KEY_TYPED"),_handler});
return "";
}
/**
 * Selects the combo item matching the characters typed so far. Control characters, DEL and
 * multi-character events are ignored.
 */
public Object  _typeahead_event(String _ename,Object[] _args) throws Exception{
JavaObject _ev = null;
String _ch = "";
ComboBoxWrapper _c = null;
String _t = "";
int _i = 0;
JavaObject _cj = null;
JavaObject _skin = null;
_ev = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _args[0]);
_ch = BA.ObjectToString(_ev.RunMethod("getCharacter",(Object[])(Common.Null)));
if (_ch.length()!=1 || Common.Asc(BA.ObjectToChar(_ch))<32 || Common.Asc(BA.ObjectToChar(_ch))==127) { 
return Common.Null;};
_c = (ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new ComboBoxWrapper(), (ComboBox)(_ev.RunMethod("getSource",(Object[])(Common.Null))));
_t = _db._nz(_c.getTag());
// keys typed within a second on the same field extend the search text
if (DateTime.getNow()-_typedat>1000 || _t.equals(_typedkey)==false) { 
_typedtext = "";};
_typedkey = _t;
_typedat = DateTime.getNow();
_typedtext = _typedtext+_ch.toLowerCase(Common.stringLocale);
_i = _finditem(_c,_typedtext,-1);
if (_i==-1) { 
// repeating one letter cycles through the items starting with it
if (Regex.IsMatch("(.)\\1+",_typedtext)) { 
_typedtext = _typedtext.substring(_typedtext.length()-1);
_i = _finditem(_c,_typedtext,_c.getSelectedIndex());
 };
 };
if (_i<0) { 
return Common.Null;};
_c.setSelectedIndex(_i);
_cj = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _c.getObject());
// An open popup is scrolled to the new item through its skin; failures are only logged.
if (BA.ObjectToBoolean(_cj.RunMethod("isShowing",(Object[])(Common.Null)))) { 
try {
_skin = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _cj.RunMethod("getSkin",(Object[])(Common.Null)));
((JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _skin.RunMethod("getPopupContent",(Object[])(Common.Null)))).RunMethod("scrollTo",new Object[]{(Object)(_i)});
 } 
       catch (Exception e) {
			ba.setLastException(e);
Common.LogImpl("024117275","Drop-down scroll: "+Common.LastException(ba).getMessage(),0);
 };
 };
return Common.Null;
}
/**
 * Gives callers the form, e.g. to own child windows.
 */
public Form  _window() throws Exception{
return _frm;
}
/**
 * Named-sub dispatch: "FITHEIGHT", which _show schedules with CallSubDelayed, runs _fitheight; any
 * other name returns SubNotFound.
 */
@Override
public Object callSub(String _sub, Object _sender, Object[] _args) throws Exception {
// Records the sender so Common.Sender works inside the called sub.
BA.senderHolder.set(_sender);
if (BA.fastSubCompare(_sub, "FITHEIGHT")) {
return _fitheight();
}
return BA.SubDelegator.SubNotFound;
}
}
