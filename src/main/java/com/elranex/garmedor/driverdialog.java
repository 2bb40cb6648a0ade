/*
 * Shows a modal window of a printer driver's options and returns the values the user saves. _show
 * asks the engine on _main for the printer's option panel as JSON, then _build sorts the options
 * into section pages with a sidebar. Each option gets a label, radio group, combo box, check box
 * or slider, and its record is kept in _mctl under the option key. _collect, _restoredefaults and
 * the slider handler all read controls back through _mctl. Call _initialize before _show. _show
 * blocks until the window closes and returns the saved settings, an empty map when nothing was
 * saved, or an error map.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.CheckboxWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.SliderWrapper;
import anywheresoftware.b4j.objects.collections.JSONParser;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;

public class driverdialog extends B4AClass.ImplB4AClass implements BA.SubDelegator{
	/**
	 * Sub lookup table shared by every instance: the first instance fills it from the class, and
	 * each later instance's BA reuses it.
	 */
	public static HashMap<String, Method> htSubs;
	public Common __c = null;
	public JFX _fx = null;
	public Form _mfrm = null;
	/**
	 * Printer queue name, passed to every engine call (panel and status) and shown in the header
	 * text.
	 */
	public String _mprinter = "";
	/**
	 * Settings string stored with the profile; it is parsed only when it starts with "cups:", and
	 * the rest is JSON.
	 */
	public String _mstored = "";
	public String _mprofile = "";
	/**
	 * Initial tick of the orientation box on the Advanced page; Save reports the box's state, not
	 * this field.
	 */
	public boolean _mapporient = false;
	/**
	 * Decides which side choice app-set options show (through _bothorfront) and the sidebar's
	 * sided label.
	 */
	public boolean _mtwosided = false;
	/**
	 * JSON object from the engine's panel reply; "model", "queue" and "uri" feed the header and
	 * the Printer card, and "options" becomes _mopts.
	 */
	public Map _minfo = null;
	/**
	 * Each option is a map read by name: section, key, text, label, control, choices (each with v
	 * and t), current, def, ppdDef, on, off, min, max, byApp, appRole and appValue.
	 */
	public List _mopts = null;
	public Map _msaved = null;
	/**
	 * Maps an option key to a record whose "kind" (fixed, check, radio, combo, slider) says which
	 * other entries hold the control; a record with "byApp" is skipped by _collect and
	 * _restoredefaults.
	 */
	public Map _mctl = null;
	/**
	 * Section names in sidebar order; the page at index 0 is shown first.
	 */
	public List _msections = null;
	/**
	 * Section name to its built page node; _mnav uses the same keys for the sidebar buttons.
	 */
	public Map _mpages = null;
	public Map _mnav = null;
	public JavaObject _mscroll = null;
	/**
	 * Slider option key to the label that shows the slider's current value name.
	 */
	public Map _mvaluelbls = null;
	/**
	 * Built only on the Advanced page; Save reads its tick and Restore defaults ticks it.
	 */
	public CheckboxWrapper _mchkorient = null;
	/**
	 * Returned by _show; stays empty unless Save is clicked.
	 */
	public Map _mresult = null;
	/**
	 * True while a status check runs, so a second click on Printer status starts nothing.
	 */
	public boolean _mstatusbusy = false;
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
 * Creates this instance's BA once and loads the sub table once per class. It then runs
 * class_globals, by reflection when the shell-mode check holds and as an event otherwise, so the
 * fields are reset before _initialize sets them.
 */
private void innerInitialize(BA _ba) throws Exception{
if (this.ba == null) {
this.ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.driverdialog", this);
if (htSubs == null) {
this.ba.loadHtSubs(this.getClass());
htSubs = this.ba.htSubs;
}
this.ba.htSubs = htSubs;
}
if (BA.isShellModeRuntimeCheck(this.ba)) {
this.getClass().getMethod("_class_globals", driverdialog.class).invoke(this, new Object[] {null});
} else {
this.ba.raiseEvent2(null, true, "class_globals", false);
}
}
/**
 * Shared note for the check and choice editors of options whose appRole is backRotation.
 */
public String  _backrotationnote() throws Exception{
return "Set by ID Badge Designer for each job: no rotation here. The back is turned by Rotate back 180° on the printer profile or in Print badges - the same setting as on Windows, so tick it there.";
}
/**
 * Checks only the first Card back option with colour or color in its text whose start value
 * matches one of its choices, and returns right after that match, whether or not it warned.
 * Example: start value "Mono" with text "Monochrome" gives "mono monochrome", which contains
 * "mono", so the banner is added to page _b.
 */
public String  _backwarning(JavaObject _b) throws Exception{
Map _o = null;
String _text = "";
String _v = "";
Map _c = null;
String _shown = "";
LabelWrapper _l = null;
// Warns when the colour option of the card back is set to a monochrome format
{
final BA.IterableList group2 = _mopts;
final int groupLen2 = group2.getSize();
for (int index2 = 0;(int) (index2)<groupLen2 ;index2++){
_o = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group2.Get(index2))));
if ((_o.Get((Object)("section"))).equals((Object)("Card back"))) { 
_text = _db._nz(_o.Get((Object)("text"))).toLowerCase(Common.stringLocale);
if (_text.contains("colour") || _text.contains("color")) { 
_v = _startvalue(_o);
{
final BA.IterableList group8 = (List)(AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_o.Get((Object)("choices")))));
final int groupLen8 = group8.getSize();
for (int index8 = 0;(int) (index8)<groupLen8 ;index8++){
_c = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group8.Get(index8))));
if ((_c.Get((Object)("v"))).equals((Object)(_v))) { 
_shown = (_v+" "+BA.ObjectToString(_c.Get((Object)("t")))).toLowerCase(Common.stringLocale);
if (_shown.contains("mono") || _shown.contains("k only")) { 
_l = _ui._lbl("The back is set to "+BA.ObjectToString(_c.Get((Object)("t")))+" - colour backgrounds and photos on the back are left out. Choose a colour format to print the back in colour.","banner banner-warn");
_l.setWrapText(Common.True);
_ui._add(_b.getObject(),_l.getObject());
 };
return "";
 }
}
};
 };
 };
}
};
return "";
}
/**
 * Picks the choice that fits the profile's sidedness, testing choices in order so that the first
 * hit wins. The test runs on the lowercased "v t" text: both, notumble or long for two-sided;
 * front, none, off or simplex for single-sided.
 */
public String  _bothorfront(Map _o) throws Exception{
Map _c = null;
String _t = "";
{
final BA.IterableList group2 = (List)(AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_o.Get((Object)("choices")))));
final int groupLen2 = group2.getSize();
for (int index2 = 0;(int) (index2)<groupLen2 ;index2++){
_c = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group2.Get(index2))));
_t = (BA.ObjectToString(_c.Get((Object)("v")))+" "+BA.ObjectToString(_c.Get((Object)("t")))).toLowerCase(Common.stringLocale);
// Example: a single-sided profile with choice v "None", t "Off" gives "none off", so "None" is
// returned; with no hit in any choice the start value is used.
if (_mtwosided && (_t.contains("both") || _t.contains("notumble") || _t.contains("long"))) { 
return BA.ObjectToString(_c.Get((Object)("v")));
 }else if(_mtwosided==Common.False && (_t.contains("front") || _t.contains("none") || _t.contains("off") || _t.contains("simplex"))) { 
return BA.ObjectToString(_c.Get((Object)("v")));
 };
}
};
return _startvalue(_o);
}
/**
 * Runs once from _show after _mopts is loaded. It builds every section page up front, so
 * navigation later only swaps the scroll pane's content.
 */
public String  _build() throws Exception{
Map _o = null;
String _sec = "";
double _sw = 0;
double _sh = 0;
double _w = 0;
double _h = 0;
JavaObject _ostage = null;
JavaObject _root = null;
JavaObject _header = null;
JavaObject _hbadge = null;
JavaObject _text = null;
String _model = "";
LabelWrapper _intro = null;
JavaObject _mid = null;
JavaObject _sidebar = null;
ButtonWrapper _nav = null;
JavaObject _pf = null;
LabelWrapper _pn = null;
JavaObject _content = null;
JavaObject _foot = null;
ButtonWrapper _bs = null;
ButtonWrapper _bd = null;
ButtonWrapper _bx = null;
ButtonWrapper _bo = null;
// Known sections first, in a fixed order
{
final String[] group1 = new String[]{"Printer","Card front","Card back","Encoding","Image","Advanced"};
final int groupLen1 = group1.length;
for (int index1 = 0;(int) (index1)<groupLen1 ;index1++){
_sec = group1[index1];
{
final BA.IterableList group5 = _mopts;
final int groupLen5 = group5.getSize();
for (int index5 = 0;(int) (index5)<groupLen5 ;index5++){
_o = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group5.Get(index5))));
// IndexOf keeps each known section once, though the inner loop meets it on every option of that
// section.
if ((_o.Get((Object)("section"))).equals((Object)(_sec)) && _msections.IndexOf((Object)(_sec))<0) { 
_msections.Add((Object)(_sec));
 };
}
};
}
};
// Then any other section the driver reports
{
final BA.IterableList group8 = _mopts;
final int groupLen8 = group8.getSize();
for (int index8 = 0;(int) (index8)<groupLen8 ;index8++){
_o = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group8.Get(index8))));
// Unknown sections are appended in the order their first option appears, after all the known ones
// present.
if (_msections.IndexOf(_o.Get((Object)("section")))<0) { 
_msections.Add(_o.Get((Object)("section")));};
}
};
// Printer and Advanced pages exist even when no option names them, because they carry the info
// card and the orientation box. A missing Printer goes first; a missing Advanced goes last.
if (_msections.IndexOf((Object)("Printer"))<0) { 
_msections.InsertAt((int) (0),(Object)("Printer"));};
if (_msections.IndexOf((Object)("Advanced"))<0) { 
_msections.Add((Object)("Advanced"));};
// The window fits the primary screen: width at most 900, height at most 720 and at most 90% of the
// screen. Example: a 1366 × 768 screen gives 900 × 691.2.
_sw = _fx.getPrimaryScreen().getMaxX()-_fx.getPrimaryScreen().getMinX();
_sh = _fx.getPrimaryScreen().getMaxY()-_fx.getPrimaryScreen().getMinY();
_w = Common.Min(900,_sw);
_h = Common.Min(720,_sh*0.9);
_mfrm.Initialize(ba,"drvfrm",_w,_h);
_mfrm.setTitle("Driver settings");
_mfrm.setResizable(Common.True);
_mfrm.SetOwner(_main._mainform);
_ui._themeform(_mfrm);
_ostage = new JavaObject();
// The stage is taken from the form's stage field so it can be made application-modal; JavaFX
// accepts initModality only before the stage is first shown.
_ostage = _ui._j(_mfrm).GetFieldJO("stage");
_ostage.RunMethod("initModality",new Object[]{_ui._enumvalue("javafx.stage.Modality","APPLICATION_MODAL")});
_root = new JavaObject();
_root = _ui._newborder();
_ui._addclass(_root.getObject(),"modal-root");
// The main module's accent colour is passed to the theme as a CSS variable on the root.
_ui._style(_root.getObject(),"-bs-accent: "+_main._accent+";");
_header = new JavaObject();
_header = _ui._newhbox((double) (14));
_ui._addclass(_header.getObject(),"modal-header");
_ui._align(_header.getObject(),"CENTER_LEFT");
_hbadge = new JavaObject();
_hbadge = _ui._newstack();
_ui._addclass(_hbadge.getObject(),"modal-badge");
_ui._add(_hbadge.getObject(),_ui._icon("printer",20).getObject());
_ui._add(_header.getObject(),_hbadge.getObject());
_text = new JavaObject();
_text = _ui._newvbox((double) (2));
_model = _db._nz(_minfo.Get((Object)("model")));
_ui._add(_text.getObject(),_ui._lbl("Driver settings"+BA.ObjectToString((_model.equals("")?"":" - "+_model)),"modal-title").getObject());
_intro = new LabelWrapper();
_intro = _ui._lbl(_mprinter+" on this computer - saved with the profile "+"\""+_mprofile+"\""+" and used for its print jobs (Windows keeps its own)","muted");
_intro.setWrapText(Common.True);
_ui._add(_text.getObject(),_intro.getObject());
_ui._add(_header.getObject(),_text.getObject());
_ui._hgrow(_text.getObject());
_root.RunMethod("setTop",new Object[]{(Object)(_header.getObject())});
_mid = new JavaObject();
_mid = _ui._newhbox((double) (0));
_ui._align(_mid.getObject(),"TOP_LEFT");
_sidebar = new JavaObject();
_sidebar = _ui._newvbox((double) (4));
_ui._addclass(_sidebar.getObject(),"sidebar");
_ui._prefsize(_sidebar.getObject(),196,-1);
_ui._minwidth(_sidebar.getObject(),196);
{
final BA.IterableList group50 = _msections;
final int groupLen50 = group50.getSize();
for (int index50 = 0;(int) (index50)<groupLen50 ;index50++){
_sec = BA.ObjectToString(group50.Get(index50));
_nav = new ButtonWrapper();
// Every nav button shares the drvnav event and carries its section in the tag, which _drvnav_click
// passes to _showsection.
_nav.Initialize(ba,"drvnav");
_nav.setTag((Object)(_sec));
_ui._btn(_nav,_sec,_sectionicon(_sec),"nav-btn");
_ui._maxwidthinfinite(_nav.getObject());
_ui._add(_sidebar.getObject(),_nav.getObject());
_mnav.Put((Object)(_sec),(Object)(_nav.getObject()));
// The page is built now and kept under the same key as its nav button.
_mpages.Put((Object)(_sec),(Object)(_buildpage(_sec).getObject()));
 }
};
_ui._add(_sidebar.getObject(),_ui._spacer().getObject());
_pf = new JavaObject();
_pf = _ui._newvbox((double) (3));
_ui._addclass(_pf.getObject(),"side-footer");
_ui._add(_pf.getObject(),_ui._lbl("Profile","side-footer-title").getObject());
_pn = new LabelWrapper();
_pn = _ui._lbl(_mprofile,"side-footer-value");
_pn.setWrapText(Common.True);
_ui._add(_pf.getObject(),_pn.getObject());
_ui._add(_pf.getObject(),_ui._lbl(BA.ObjectToString(_mtwosided ? "Double-sided" : "Single-sided"),"side-footer-title").getObject());
_ui._add(_sidebar.getObject(),_pf.getObject());
_ui._add(_mid.getObject(),_sidebar.getObject());
_content = new JavaObject();
_content = _ui._newvbox((double) (0));
// The scroll pane starts around an empty box; _showsection replaces its content with a page.
_mscroll = _ui._newscroll(_content.getObject());
_mscroll.RunMethod("setHbarPolicy",new Object[]{_ui._enumvalue("javafx.scene.control.ScrollPane$ScrollBarPolicy","NEVER")});
_ui._add(_mid.getObject(),_mscroll.getObject());
_ui._hgrow(_mscroll.getObject());
_root.RunMethod("setCenter",new Object[]{(Object)(_mid.getObject())});
_foot = new JavaObject();
_foot = _ui._newhbox((double) (10));
_ui._addclass(_foot.getObject(),"modal-footer");
_bs = new ButtonWrapper();
// The footer buttons share the drvbtn event, and their tags (status, defaults, cancel, save)
// select the action in _drvbtn_click.
_bs.Initialize(ba,"drvbtn");
_bs.setTag((Object)("status"));
_ui._btn(_bs,"Printer status...","info","");
_bd = new ButtonWrapper();
_bd.Initialize(ba,"drvbtn");
_bd.setTag((Object)("defaults"));
_ui._btn(_bd,"Restore defaults","refresh","");
_ui._tooltip(_bd.getObject(),"Put every setting back to the driver's own default");
_bx = new ButtonWrapper();
_bx.Initialize(ba,"drvbtn");
_bx.setTag((Object)("cancel"));
_ui._btn(_bx,"Cancel","","");
// Marked as the cancel button so Escape fires it, closing the window with an empty result.
_ui._j(_bx.getObject()).RunMethod("setCancelButton",new Object[]{(Object)(Common.True)});
_bo = new ButtonWrapper();
_bo.Initialize(ba,"drvbtn");
_bo.setTag((Object)("save"));
_ui._btn(_bo,"Save","check","btn-primary");
_ui._add(_foot.getObject(),_bs.getObject());
_ui._add(_foot.getObject(),_bd.getObject());
_ui._add(_foot.getObject(),_ui._spacer().getObject());
_ui._add(_foot.getObject(),_bx.getObject());
_ui._add(_foot.getObject(),_bo.getObject());
_root.RunMethod("setBottom",new Object[]{(Object)(_foot.getObject())});
// The root is added at the window size and then anchored to all four edges so it follows resizing.
_mfrm.getRootPane().AddNode((Node)(_root.getObject()),0,0,_w,_h);
_ui._anchor(_root.getObject(),0,0,0,0);
// The minimum size never exceeds the starting size on small screens.
_ui._sizelimits(_mfrm,Common.Min(760,_w),Common.Min(560,_h));
// Index 0 is Printer, from the ordering above.
_showsection(BA.ObjectToString(_msections.Get((int) (0))));
return "";
}
/**
 * Builds one section's page: title, lead text, the Printer info card, then the section's options
 * split into choice, check and slider cards. Only cards that received an option are added.
 */
public JavaObject  _buildpage(String _sec) throws Exception{
JavaObject _page = null;
LabelWrapper _lead = null;
JavaObject _info = null;
JavaObject _cchoice = null;
JavaObject _ccheck = null;
JavaObject _cslid = null;
Map _o = null;
int _nc = 0;
int _nt = 0;
int _ns = 0;
String _c = "";
JavaObject _ca = null;
LabelWrapper _ai = null;
_page = new JavaObject();
_page = _ui._newvbox((double) (14));
_ui._padding(_page.getObject(),18,22,22,22);
_ui._add(_page.getObject(),_ui._lbl(_sec,"modal-title").getObject());
_lead = new LabelWrapper();
_lead = _ui._lbl(_sectionlead(_sec),"muted");
_lead.setWrapText(Common.True);
_ui._add(_page.getObject(),_lead.getObject());
if ((_sec).equals("Printer")) { 
_info = new JavaObject();
_info = _ui._card("This printer");
// An empty model means there is no driver file, and the card says the queue's options are all
// there is.
_inforow(_info,"Model",BA.ObjectToString((_db._nz(_minfo.Get((Object)("model")))).equals("") ? "(no driver file - the queue's options only)" : _minfo.Get((Object)("model"))));
_inforow(_info,"Queue",_db._nz(_minfo.Get((Object)("queue"))));
_inforow(_info,"Connection",_db._nz(_minfo.Get((Object)("uri"))));
_ui._add(_page.getObject(),_info.getObject());
 };
// Choices, check boxes and sliders each get their own card
_cchoice = new JavaObject();
_cchoice = _ui._card("");
_ccheck = new JavaObject();
_ccheck = _ui._card("");
_cslid = new JavaObject();
_cslid = _ui._card("");
_nc = 0;
_nt = 0;
_ns = 0;
{
final BA.IterableList group15 = _mopts;
final int groupLen15 = group15.getSize();
for (int index15 = 0;(int) (index15)<groupLen15 ;index15++){
_o = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group15.Get(index15))));
if ((_o.Get((Object)("section"))).equals((Object)(_sec)) == false) { 
continue;};
_c = BA.ObjectToString(_o.Get((Object)("control")));
// An option with exactly one choice becomes a fixed label whatever its control, since there is
// nothing to pick, and it goes to the choice card.
if (((List)(AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_o.Get((Object)("choices")))))).getSize()==1) { 
_c = "fixed";};
// Anything other than check or slider, including fixed and radio, is passed on with its control
// name; _choicefor makes a label, radio group or combo box from it.
switch (BA.switchObjectToInt(_c,"check","slider")) {
case 0: {
_ui._add(_ccheck.getObject(),_checkfor(_o).getObject());
_nt = (int) (_nt+1);
 break; }
case 1: {
_ui._add(_cslid.getObject(),_sliderfor(_o).getObject());
_ns = (int) (_ns+1);
 break; }
default: {
_ui._add(_cchoice.getObject(),_choicefor(_o,_c).getObject());
_nc = (int) (_nc+1);
 break; }
}
;
 }
};
if ((_sec).equals("Card back")) { 
// Called before the cards are added, so its banner sits above them.
_backwarning(_page);};
if (_nc>0) { 
_ui._add(_page.getObject(),_cchoice.getObject());};
if (_nt>0) { 
_ui._add(_page.getObject(),_ccheck.getObject());};
if (_ns>0) { 
_ui._add(_page.getObject(),_cslid.getObject());};
if ((_sec).equals("Advanced")) { 
_ca = new JavaObject();
_ca = _ui._card("Orientation");
// Initialized with no event. Save and Restore defaults use this box, and _build always adds an
// Advanced section, so the box is built before the dialog shows.
_mchkorient.Initialize(ba,"");
_mchkorient.setText("Application determines orientation");
_mchkorient.setChecked(_mapporient);
_ui._add(_ca.getObject(),_mchkorient.getObject());
_ai = new LabelWrapper();
_ai = _ui._lbl("Ticked: ID Badge Designer turns landscape cards onto the printer's portrait card. Unticked: the landscape page goes to the driver as it is. Saved with the profile.","muted");
_ai.setWrapText(Common.True);
_ui._add(_ca.getObject(),_ai.getObject());
_ui._add(_page.getObject(),_ca.getObject());
 };
// Printer and Advanced always get a card, so only other sections need the empty note.
if (_nc+_nt+_ns==0 && (_sec).equals("Advanced")==Common.False && (_sec).equals("Printer")==Common.False) { 
_ui._add(_page.getObject(),_ui._lbl("No settings in this section.","muted").getObject());
 };
return _page;
}
/**
 * Builds a check box that is ticked when the start value equals the option's "on" value. The
 * record keeps "on" and "off" so that _collect and _restoredefaults can turn the tick back into a
 * driver value.
 */
public JavaObject  _checkfor(Map _o) throws Exception{
String _key = "";
CheckboxWrapper _chk = null;
JavaObject _row = null;
JavaObject _box = null;
LabelWrapper _note = null;
_key = BA.ObjectToString(_o.Get((Object)("key")));
_chk = new CheckboxWrapper();
_chk.Initialize(ba,"");
_chk.setText(BA.ObjectToString(_o.Get((Object)("label"))));
_chk.setChecked(_startvalue(_o).equals(BA.ObjectToString(_o.Get((Object)("on")))));
_mctl.Put((Object)(_key),(Object)(__c.createMap(new Object[] {(Object)("kind"),(Object)("check"),(Object)("check"),(Object)(_chk.getObject()),(Object)("on"),_o.Get((Object)("on")),(Object)("off"),_o.Get((Object)("off"))}).getObject()));
_row = new JavaObject();
_row = _ui._newhbox((double) (8));
_ui._add(_row.getObject(),_chk.getObject());
// The driver's text is shown in brackets only when it differs from the label.
if (!_db._nz(_o.Get((Object)("label"))).equals(_db._nz(_o.Get((Object)("text"))))) { 
_ui._add(_row.getObject(),_ui._lbl("("+BA.ObjectToString(_o.Get((Object)("text")))+")","muted").getObject());
 };
// The back rotation is set by the app per job, so the box only shows that value
if (BA.ObjectToBoolean(_o.Get((Object)("byApp"))) && _db._nz(_o.Get((Object)("appRole"))).equals("backRotation")) { 
// The app's value replaces the start value, the box is disabled, and the record's byApp marker
// keeps it out of save and restore.
_chk.setChecked(_db._nz(_o.Get((Object)("appValue"))).equals(BA.ObjectToString(_o.Get((Object)("on")))));
_chk.setEnabled(Common.False);
((Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_mctl.Get((Object)(_key)))))).Put((Object)("byApp"),(Object)(Common.True));
_box = new JavaObject();
_box = _ui._newvbox((double) (6));
_ui._add(_box.getObject(),_row.getObject());
_note = new LabelWrapper();
_note = _ui._lbl(_backrotationnote(),"banner");
_note.setWrapText(Common.True);
_ui._add(_box.getObject(),_note.getObject());
// Returned in place of the row so that the note sits under it.
return _box;
 };
return _row;
}
/**
 * Builds the editor for a choice option and wraps it in a labelled row through _optrow; the kind
 * is fixed, radio, or anything else for a combo box.
 */
public JavaObject  _choicefor(Map _o,String _kind) throws Exception{
String _key = "";
List _choices = null;
String _start = "";
boolean _byapp = false;
String _role = "";
JavaObject _editor = null;
Map _c = null;
JavaObject _grp = null;
List _radios = null;
ButtonWrapper.RadioButtonWrapper _rb = null;
ComboBoxWrapper _cmb = null;
LabelWrapper _note = null;
_key = BA.ObjectToString(_o.Get((Object)("key")));
_choices = (List)(AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_o.Get((Object)("choices")))));
_start = _startvalue(_o);
_byapp = BA.ObjectToBoolean(_o.Get((Object)("byApp")));
_role = _db._nz(_o.Get((Object)("appRole")));
// Options set by the app show the value it will use for the job
if (_byapp) { 
if (_role.equals("backRotation")) { 
_start = _db._nz(_o.Get((Object)("appValue")));
 }else { 
_start = _bothorfront(_o);
 };
 };
if (_kind.equals("fixed")) { 
_c = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_choices.Get((int) (0)))));
_editor = _ui._newvbox((double) (0));
_ui._add(_editor.getObject(),_ui._lbl(BA.ObjectToString(_c.Get((Object)("t"))),"").getObject());
// The record keeps the only value, and _collect returns it unchanged.
_mctl.Put((Object)(_key),(Object)(__c.createMap(new Object[] {(Object)("kind"),(Object)("fixed"),(Object)("value"),_c.Get((Object)("v"))}).getObject()));
 }else if(_kind.equals("radio")) { 
_editor = _ui._newvbox((double) (7));
_grp = new JavaObject();
// A ToggleGroup, created through reflection, makes the radios exclusive.
_grp.InitializeNewInstance("javafx.scene.control.ToggleGroup",(Object[])(Common.Null));
_radios = new List();
_radios.Initialize();
{
final BA.IterableList group20 = _choices;
final int groupLen20 = group20.getSize();
for (int index20 = 0;(int) (index20)<groupLen20 ;index20++){
_c = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group20.Get(index20))));
_rb = new ButtonWrapper.RadioButtonWrapper();
_rb.Initialize(ba,"");
_rb.setText(BA.ObjectToString(_c.Get((Object)("t"))));
// The tag holds the driver value; _collect and _restoredefaults read it back.
_rb.setTag(_c.Get((Object)("v")));
_ui._add(_editor.getObject(),_rb.getObject());
_ui._j(_rb.getObject()).RunMethod("setToggleGroup",new Object[]{_grp.getObject()});
_rb.setSelected((_c.Get((Object)("v"))).equals((Object)(_start)));
_rb.setEnabled(!_byapp);
_radios.Add((Object)(_rb.getObject()));
 }
};
_mctl.Put((Object)(_key),(Object)(__c.createMap(new Object[] {(Object)("kind"),(Object)("radio"),(Object)("list"),(Object)(_radios.getObject())}).getObject()));
 }else { 
_editor = _ui._newvbox((double) (0));
_cmb = new ComboBoxWrapper();
_cmb.Initialize(ba,"");
{
final BA.IterableList group30 = _choices;
final int groupLen30 = group30.getSize();
for (int index30 = 0;(int) (index30)<groupLen30 ;index30++){
_c = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group30.Get(index30))));
// The items are the choice texts in choice order, so an item index is also an index into the
// option's choices list; _collect and _restoredefaults rely on this.
_cmb.getItems().Add(_c.Get((Object)("t")));
if ((_c.Get((Object)("v"))).equals((Object)(_start))) { 
// When several choices equal the start value, the last one stays selected; when none does, nothing
// is selected and _collect falls back to the start value.
_cmb.setSelectedIndex(_cmb.getItems().getSize()-1);};
 }
};
_cmb.setEnabled(!_byapp);
_ui._minwidth(_cmb.getObject(),240);
_ui._add(_editor.getObject(),_cmb.getObject());
_mctl.Put((Object)(_key),(Object)(__c.createMap(new Object[] {(Object)("kind"),(Object)("combo"),(Object)("combo"),(Object)(_cmb.getObject())}).getObject()));
 };
if (_byapp) { 
_note = new LabelWrapper();
// A back rotation option gets the shared rotation note; other app-set options state the profile's
// sidedness.
_note = _ui._lbl(BA.ObjectToString(_role.equals("backRotation") ? _backrotationnote() : "Set by ID Badge Designer for each job - this profile is "+BA.ObjectToString(_mtwosided ? "double-sided, so cards print on both sides." : "single-sided, so cards print on the front only.")+" Print badges can change it per job."),"banner");
_note.setWrapText(Common.True);
_ui._add(_editor.getObject(),_note.getObject());
((Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_mctl.Get((Object)(_key)))))).Put((Object)("byApp"),(Object)(Common.True));
 };
return _optrow(BA.ObjectToString(_o.Get((Object)("text"))),_editor.getObject());
}
/**
 * Resets every field. The maps and lists made here are not initialized; _initialize does that
 * before use.
 */
public String  _class_globals() throws Exception{
_fx = new JFX();
_mfrm = new Form();
_mprinter = "";
_mstored = "";
_mprofile = "";
_mapporient = false;
_mtwosided = false;
_minfo = new Map();
_mopts = new List();
_msaved = new Map();
_mctl = new Map();
_msections = new List();
_mpages = new Map();
_mnav = new Map();
_mscroll = new JavaObject();
_mvaluelbls = new Map();
_mchkorient = new CheckboxWrapper();
_mresult = new Map();
_mstatusbusy = false;
return "";
}
/**
 * Reads each control back into a map of option key to driver value. Options with no record and
 * app-set options are left out, so the app's per-job values never reach the profile.
 */
public Map  _collect() throws Exception{
Map _result = null;
Map _o = null;
String _k = "";
Map _m = null;
String _val = "";
List _list = null;
ButtonWrapper.RadioButtonWrapper _r = null;
CheckboxWrapper _ck = null;
ComboBoxWrapper _cb = null;
List _choices = null;
SliderWrapper _sl = null;
_result = new Map();
_result.Initialize();
{
final BA.IterableList group6 = _mopts;
final int groupLen6 = group6.getSize();
for (int index6 = 0;(int) (index6)<groupLen6 ;index6++){
_o = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group6.Get(index6))));
_k = BA.ObjectToString(_o.Get((Object)("key")));
if (_mctl.ContainsKey((Object)(_k))==Common.False) { 
continue;};
_m = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_mctl.Get((Object)(_k)))));
if (_m.ContainsKey((Object)("byApp"))) { 
continue;};
_val = "";
switch (BA.switchObjectToInt(_m.Get((Object)("kind")),"fixed","check","radio","combo","slider")) {
case 0: {
_val = BA.ObjectToString(_m.Get((Object)("value")));
 break; }
case 1: {
_ck = (CheckboxWrapper)(AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(), (CheckBox)(_m.Get((Object)("check")))));
// The tick picks the stored "on" or "off" value.
_val = BA.ObjectToString(_ck.getChecked() ? _m.Get((Object)("on")) : _m.Get((Object)("off")));
 break; }
case 2: {
_list = (List)(AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_m.Get((Object)("list")))));
{
final BA.IterableList group20 = _list;
final int groupLen20 = group20.getSize();
for (int index20 = 0;(int) (index20)<groupLen20 ;index20++){
_r = (ButtonWrapper.RadioButtonWrapper)(AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper.RadioButtonWrapper(), (RadioButton)(group20.Get(index20))));
if (_r.getSelected()) { 
// Only the selected radio's tag is used; with none selected the value stays empty.
_val = BA.ObjectToString(_r.getTag());};
 }
};
 break; }
case 3: {
_cb = (ComboBoxWrapper)(AbsObjectWrapper.ConvertToWrapper(new ComboBoxWrapper(), (ComboBox)(_m.Get((Object)("combo")))));
_choices = (List)(AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_o.Get((Object)("choices")))));
if (_cb.getSelectedIndex()>=0) { 
// A selected index points into the option's choices; -1 leaves the value empty.
_val = BA.ObjectToString(((Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_choices.Get(_cb.getSelectedIndex()))))).Get((Object)("v")));};
 break; }
case 4: {
_sl = (SliderWrapper)(AbsObjectWrapper.ConvertToWrapper(new SliderWrapper(), (Slider)(_m.Get((Object)("slider")))));
// The slider value is rounded and looked up in byNum; a position between choice numbers finds
// nothing. Example: 2.6 rounds to 3 and gives the value whose leading number is 3.
_val = BA.ObjectToString(((Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_m.Get((Object)("byNum")))))).GetDefault((Object)((int) Common.Round(_sl.getValue())),(Object)("")));
 break; }
}
;
// An empty reading falls back to the start value, so a control with no choice keeps what the
// dialog opened with.
if ((_val).equals("")) { 
_val = _startvalue(_o);};
_result.Put((Object)(_k),(Object)(_val));
 }
};
// Marks the settings as saved by this app
_result.Put((Object)("_app"),(Object)(_main._app_version));
return _result;
}
public String  _drvbtn_click() throws Exception{
String _a = "";
ButtonWrapper _b = null;
_b = new ButtonWrapper();
_b = (ButtonWrapper)(AbsObjectWrapper.ConvertToWrapper(_b, (Button)(__c.Sender(ba))));
_a = BA.ObjectToString(_b.getTag());
switch (BA.switchObjectToInt(_a,"cancel","save","defaults","status")) {
case 0: {
_mfrm.Close();
 break; }
case 1: {
// The settings string is "cups:" followed by the collected map as JSON, the form that _initialize
// parses back from a stored profile.
_mresult = __c.createMap(new Object[] {(Object)("settings"),(Object)("cups:"+_db._tojson(_collect())),(Object)("appOrientation"),(Object)(_mchkorient.getChecked())});
_mfrm.Close();
 break; }
case 2: {
_restoredefaults();
// Only the controls change; nothing is kept until Save.
_main._toast("The driver's defaults are back - Save to keep them","");
 break; }
case 3: {
_printerstatus();
 break; }
}
;
return "";
}
public String  _drvnav_click() throws Exception{
ButtonWrapper _b = null;
_b = new ButtonWrapper();
_b = (ButtonWrapper)(AbsObjectWrapper.ConvertToWrapper(_b, (Button)(__c.Sender(ba))));
_showsection(BA.ObjectToString(_b.getTag()));
return "";
}
/**
 * Runs as a slider moves and updates its value label with the name for the rounded position.
 */
public String  _drvsl_valuechange(double _v) throws Exception{
SliderWrapper _sl = null;
Map _m = null;
_sl = new SliderWrapper();
_sl = (SliderWrapper)(AbsObjectWrapper.ConvertToWrapper(_sl, (Slider)(__c.Sender(ba))));
_m = new Map();
_m = (Map)(AbsObjectWrapper.ConvertToWrapper(_m, (java.util.Map)(_mctl.Get(_sl.getTag()))));
// _sliderfor sets the slider's value before it puts the record in _mctl, so an event fired by that
// setup finds no record and stops here.
if (_m.IsInitialized()==__c.False) { 
return "";};
((LabelWrapper)(AbsObjectWrapper.ConvertToWrapper(new LabelWrapper(), (Label)(_mvaluelbls.Get(_sl.getTag()))))).setText(_slidertext((Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_m.Get((Object)("names"))))),(int) __c.Round(_v)));
return "";
}
/**
 * Adds a two-column row to the parent: a muted label 110 wide, then a wrapping value.
 */
public String  _inforow(JavaObject _parent,String _label,String _value) throws Exception{
JavaObject _row = null;
LabelWrapper _l = null;
LabelWrapper _v = null;
_row = new JavaObject();
_row = _ui._newhbox((double) (12));
_l = new LabelWrapper();
_l = _ui._lbl(_label,"muted");
_ui._prefsize(_l.getObject(),110,-1);
_ui._minwidth(_l.getObject(),110);
_ui._add(_row.getObject(),_l.getObject());
_v = new LabelWrapper();
_v = _ui._lbl(_value,"");
_v.setWrapText(Common.True);
_ui._add(_row.getObject(),_v.getObject());
_ui._add(_parent.getObject(),_row.getObject());
return "";
}
/**
 * Must run before _show. Stored settings are parsed only when they carry the "cups:" prefix;
 * otherwise _msaved stays empty and every option starts from the driver's current value.
 */
public String  _initialize(BA _ba,String _printer,String _stored,String _profile,boolean _apporient,boolean _twosided) throws Exception{
innerInitialize(_ba);
_mprinter = _printer;
_mstored = _stored;
_mprofile = _profile;
_mapporient = _apporient;
_mtwosided = _twosided;
_msaved.Initialize();
if (_mstored.startsWith("cups:")) { 
_msaved = _db._parsejson(_mstored.substring((int) (("cups:").length())));};
_mctl.Initialize();
_msections.Initialize();
_mpages.Initialize();
_mnav.Initialize();
_mvaluelbls.Initialize();
return "";
}
/**
 * Reads an optional minus sign and the digits at the start of the text. Examples: "300dpi" gives
 * 300, "-2" gives -2, and "High" gives 0.
 */
public int  _leadingint(String _s) throws Exception{
Regex.MatcherWrapper _m = null;
_m = new Regex.MatcherWrapper();
_m = Regex.Matcher("^(-?\\d+)",_s);
if (_m.Find()) { 
return (int)(Double.parseDouble(_m.Group((int) (1))));};
return (int) (0);
}
/**
 * Lays out a 190-wide wrapping label column beside an editor that takes the remaining width.
 */
public JavaObject  _optrow(String _text,Object _editor) throws Exception{
JavaObject _row = null;
LabelWrapper _l = null;
_row = new JavaObject();
_row = _ui._newhbox((double) (14));
_ui._align(_row.getObject(),"TOP_LEFT");
_l = new LabelWrapper();
_l = _ui._lbl(_text,"field-label");
_l.setWrapText(Common.True);
_ui._prefsize(_l.getObject(),190,-1);
_ui._minwidth(_l.getObject(),190);
_ui._padding(_l.getObject(),3,0,0,0);
_ui._add(_row.getObject(),_l.getObject());
_ui._add(_row.getObject(),_editor);
_ui._hgrow(_editor);
return _row;
}
/**
 * Starts the status check and returns at once; the check carries on between sleeps on this thread.
 */
public void  _printerstatus() throws Exception{
ResumableSub_PrinterStatus rsub = new ResumableSub_PrinterStatus(this);
rsub.resume(ba, null);
}
public static class ResumableSub_PrinterStatus extends BA.ResumableSub {
public ResumableSub_PrinterStatus(driverdialog parent) {
this.parent = parent;
}
driverdialog parent;
int _waited = 0;
boolean _busy = false;
String _res = "";
dialog _d = null;
JavaObject _box = null;
String _line = "";
String[] group20;
int index20;
int groupLen20;
int _p = 0;
String _kind = "";
JavaObject _r = null;
JavaObject _ic = null;
LabelWrapper _t = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
state = 1;
break;

case 1:
// Only one status check at a time
state = 6;
// A request made while a check is running goes to state 3, which returns without starting
// anything.
if (parent._mstatusbusy) { 
state = 3;
}
break;

case 3:
state = 6;
return;

case 6:
state = 7;
parent._mstatusbusy = parent.__c.True;
// The engine runs the check; this code only polls it for busy and then reads the result.
parent._main._eng.RunMethod("driverStatusStart",new Object[]{(Object)(parent._mprinter)});
_waited = (int) (0);
break;

case 7:
// Polls every 150 ms, at most 100 times, until the check is done
state = 16;
// At most 100 polls of 150 ms, about 15 seconds; after that the result is read even if the engine
// still reports busy.
if (_waited<100) {
state = 9;
}
break;

case 9:
state = 10;
// Sleep gives the thread back, and the check resumes in state 33 once the time has passed.
parent.__c.Sleep(ba,this,(int) (150));
this.state = 33;
return;

case 33:
this.state = 10;
_waited = (int) (_waited+1);
// Busy is read only after a sleep, so there is at least one wait before the result.
_busy = BA.ObjectToBoolean(parent._main._eng.RunMethod("driverStatusBusy",(Object[])(parent.__c.Null)));
break;

case 10:
state = 15;
if (_busy==parent.__c.False) { 
state = 12;
}
break;

case 12:
state = 16;
break;

case 15:
state = 7;
break;

case 16:
state = 17;
// The flag is cleared before the result is read, so a later click can start a new check.
parent._mstatusbusy = parent.__c.False;
_res = BA.ObjectToString(parent._main._eng.RunMethod("driverStatusResult",(Object[])(parent.__c.Null)));
_d = new dialog();
// The dialog is owned by the driver window so that it stays above it.
_d._initialize(ba,"Printer status",parent._db._nz(parent._minfo.Get((Object)("model")))+" - checked just now from this computer",(double) (600));
_d._setownerform(parent._mfrm);
break;

case 17:
state = 32;
// An "error:" reply or an empty reply becomes one info line; the prefix is stripped, and an empty
// reply is shown as no answer.
if (_res.startsWith("error:") || (_res).equals("")) { 
state = 19;
}else {
state = 21;
}
break;

case 19:
state = 32;
_d._addinfo("The status could not be read: "+BA.ObjectToString(((_res).equals("")?"no answer":_res.substring((int) ((("error:").length()))))),parent.__c.True);
break;

case 21:
state = 22;
_box = new JavaObject();
_box = parent._ui._newvbox((double) (10));
break;

case 22:
// Each line reads KIND|text
state = 31;
// Each line of the reply becomes one row of the box.
group20 = Regex.Split("\\n",_res);
index20 = 0;
groupLen20 = group20.length;
state = 34;
break;

case 34:
state = 31;
if (index20 < groupLen20) {
state = 24;
_line = group20[index20];
}
break;

case 24:
state = 25;
_p = _line.indexOf("|");
break;

case 25:
state = 30;
// Lines with no bar are skipped.
if (_p<0) { 
this.state = 27;
}
break;

case 27:
this.state = 35;
break;

case 30:
this.state = 35;
// The text before the first bar picks the icon and its fill colour: OK success, INFO info with
// muted text, WARN warning, anything else error. Example: "WARN|Ribbon low" shows a warning icon
// and "Ribbon low".
_kind = _line.substring((int) (0),_p);
_r = new JavaObject();
_r = parent._ui._newhbox((double) (10));
parent._ui._align(_r.getObject(),"TOP_LEFT");
_ic = new JavaObject();
_ic = parent._ui._icon(BA.ObjectToString((_kind).equals("OK") ? "success" : (_kind).equals("INFO") ? "info" : (_kind).equals("WARN") ? "warning" : "error"),(double) (18));
// The fill is set on the icon's first child node.
parent._ui._style(_ic.RunMethodJO("getChildren",(Object[])(parent.__c.Null)).RunMethod("get",new Object[]{0}),"-fx-fill: "+BA.ObjectToString((_kind).equals("OK") ? "#059669" : (_kind).equals("INFO") ? "#64748B" : (_kind).equals("WARN") ? "#D97706" : "#DC2626")+";");
parent._ui._add(_r.getObject(),_ic.getObject());
_t = new LabelWrapper();
_t = parent._ui._lbl(_line.substring((int) (_p+1)),BA.ObjectToString((_kind).equals("INFO") ? "muted" : ""));
_t.setWrapText(parent.__c.True);
parent._ui._add(_r.getObject(),_t.getObject());
parent._ui._hgrow(_t.getObject());
parent._ui._add(_box.getObject(),_r.getObject());
break;

case 35:
state = 34;
index20++;
break;

case 31:
state = 32;
_d._addnode(_box.getObject());
break;

case 32:
state = -1;
// The error path skips the box and comes straight here; both paths end with a Close button and
// show the dialog.
_d._setsavebutton("Close","check",parent.__c.False);
_d._show();
break;

default:
break;
            }
        }
    }
}
/**
 * Sets each control that is not app-set to the option's "def" value, and ticks the orientation box
 * at the end. Fixed options are not in the switch and stay as they are.
 */
public String  _restoredefaults() throws Exception{
Map _o = null;
String _k = "";
Map _m = null;
String _d = "";
CheckboxWrapper _ck = null;
List _list = null;
ButtonWrapper.RadioButtonWrapper _r = null;
ComboBoxWrapper _cb = null;
List _choices = null;
int _i = 0;
SliderWrapper _sl = null;
{
final BA.IterableList group3 = _mopts;
final int groupLen3 = group3.getSize();
for (int index3 = 0;(int) (index3)<groupLen3 ;index3++){
_o = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group3.Get(index3))));
_k = BA.ObjectToString(_o.Get((Object)("key")));
if (_mctl.ContainsKey((Object)(_k))==__c.False) { 
continue;};
_m = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_mctl.Get((Object)(_k)))));
if (_m.ContainsKey((Object)("byApp"))) { 
continue;};
_d = BA.ObjectToString(_o.Get((Object)("def")));
switch (BA.switchObjectToInt(_m.Get((Object)("kind")),"check","radio","combo","slider")) {
case 0: {
_ck = (CheckboxWrapper)(AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(), (CheckBox)(_m.Get((Object)("check")))));
_ck.setChecked((_d).equals(BA.ObjectToString(_m.Get((Object)("on")))));
 break; }
case 1: {
_list = (List)(AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_m.Get((Object)("list")))));
{
final BA.IterableList group16 = _list;
final int groupLen16 = group16.getSize();
for (int index16 = 0;(int) (index16)<groupLen16 ;index16++){
_r = (ButtonWrapper.RadioButtonWrapper)(AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper.RadioButtonWrapper(), (RadioButton)(group16.Get(index16))));
// The radio whose tag equals the default is selected, and all others are cleared.
_r.setSelected((_r.getTag()).equals((Object)(_d)));
 }
};
 break; }
case 2: {
_cb = (ComboBoxWrapper)(AbsObjectWrapper.ConvertToWrapper(new ComboBoxWrapper(), (ComboBox)(_m.Get((Object)("combo")))));
_choices = (List)(AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_o.Get((Object)("choices")))));
{
final int step32 = 1;
final int limit32 = (int) (_choices.getSize()-1);
_i = (int) (0) ;
for (;_i <= limit32 ;_i = _i + step32 ) {
// The last choice equal to the default wins; if none matches, the combo keeps its selection.
if (((Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_choices.Get(_i))))).Get((Object)("v")).equals((Object)(_d))) { 
_cb.setSelectedIndex(_i);};
 }
};
 break; }
case 3: {
_sl = (SliderWrapper)(AbsObjectWrapper.ConvertToWrapper(new SliderWrapper(), (Slider)(_m.Get((Object)("slider")))));
// The slider moves to the default's leading number; for example "300dpi" puts it at 300.
_sl.setValue((double)(_leadingint(_d)));
 break; }
}
;
 }
};
_mchkorient.setChecked(__c.True);
return "";
}
/**
 * Sections without an icon of their own get the edit icon.
 */
public String  _sectionicon(String _sec) throws Exception{
switch (BA.switchObjectToInt(_sec,"Printer","Card front","Card back","Encoding","Image","Advanced")) {
case 0:
return "printer";
case 1:
case 2:
return "card";
case 3:
return "contactless";
case 4:
return "image";
case 5:
return "settings";
default:
return "edit";
}
}
/**
 * An unknown section's lead is built from its name.
 */
public String  _sectionlead(String _sec) throws Exception{
switch (BA.switchObjectToInt(_sec,"Printer","Card front","Card back","Encoding","Image","Advanced")) {
case 0:
return "The printer, its card and what ID Badge Designer sets for every job.";
case 1:
return "Ribbon panels, overcoat and rotation for the front of the card.";
case 2:
return "Used when a card prints on both sides.";
case 3:
return "Magnetic stripe and chip settings of the driver.";
case 4:
return "Colour, printhead power, speed and sharpness.";
case 5:
return "Positions, status checks, rewritable cards and orientation.";
default:
return "The driver's "+_sec+" settings.";
}
}
/**
 * Shows the dialog and returns its outcome: an "error" entry when the engine fails, the map from
 * Save, or an empty map otherwise.
 */
public Map  _show() throws Exception{
String _reply = "";
JSONParser _j = null;
// The engine replies with JSON for the printer's panel or with text starting with "error:".
_reply = BA.ObjectToString(_main._eng.RunMethod("driverCupsPanel",new Object[]{(Object)(_mprinter)}));
if (_reply.startsWith("error:")) { 
// On error no window is built, and the reason without its prefix is returned.
return __c.createMap(new Object[] {(Object)("error"),(Object)(_reply.substring((int) ((("error:").length()))))});};
_j = new JSONParser();
_j.Initialize(_reply);
_minfo = _j.NextObject();
_mopts = (List)(AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_minfo.Get((Object)("options")))));
_build();
// Reset so that closing without Save returns an empty map.
_mresult = new Map();
// The main window's overlay stays on while this modal window is open.
_main._setoverlay(__c.True);
_mfrm.ShowAndWait();
_main._setoverlay(__c.False);
return _mresult;
}
public String  _showsection(String _sec) throws Exception{
BA.IterableList _keys = null;
String _k = "";
ButtonWrapper _b = null;
_keys = _mnav.Keys();
{
final BA.IterableList group2 = _keys;
final int groupLen2 = group2.getSize();
for (int index2 = 0;(int) (index2)<groupLen2 ;index2++){
_k = BA.ObjectToString(group2.Get(index2));
_b = new ButtonWrapper();
_b = (ButtonWrapper)(AbsObjectWrapper.ConvertToWrapper(_b, (Button)(_mnav.Get((Object)(_k)))));
_ui._setclass(_b.getObject(),"nav-active",(_k).equals(_sec));
 }
};
// The page is looked up under the same key as the active nav button, and the view scrolls back to
// the top.
_mscroll.RunMethod("setContent",new Object[]{_mpages.Get((Object)(_sec))});
_mscroll.RunMethod("setVvalue",new Object[]{(Object)(0.0)});
return "";
}
/**
 * Builds a slider between the option's min and max, with the choices placed at their leading
 * numbers and a label showing the current choice's name.
 */
public JavaObject  _sliderfor(Map _o) throws Exception{
String _key = "";
List _choices = null;
int _mn = 0;
int _mx = 0;
Map _bynum = null;
Map _names = null;
String _start = "";
int _saved = 0;
Map _c = null;
int _n = 0;
SliderWrapper _sl = null;
LabelWrapper _vallbl = null;
JavaObject _m = null;
JavaObject _row = null;
_key = BA.ObjectToString(_o.Get((Object)("key")));
_choices = (List)(AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_o.Get((Object)("choices")))));
_mn = (int) (BA.ObjectToNumber(_o.Get((Object)("min"))));
_mx = (int) (BA.ObjectToNumber(_o.Get((Object)("max"))));
_bynum = new Map();
_names = new Map();
_bynum.Initialize();
_names.Initialize();
_start = _startvalue(_o);
// If the start value matches no choice, the slider starts at min.
_saved = _mn;
// Slider positions are the leading numbers of the choice values
{
final BA.IterableList group11 = _choices;
final int groupLen11 = group11.getSize();
for (int index11 = 0;(int) (index11)<groupLen11 ;index11++){
_c = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group11.Get(index11))));
_n = _leadingint(BA.ObjectToString(_c.Get((Object)("v"))));
// Choices with the same leading number share one position, and the last one's value and name are
// kept.
_bynum.Put((Object)(_n),_c.Get((Object)("v")));
_names.Put((Object)(_n),_c.Get((Object)("t")));
if ((_c.Get((Object)("v"))).equals((Object)(_start))) { 
_saved = _n;};
 }
};
_sl = new SliderWrapper();
// The drvsl event with the option key as tag lets _drvsl_valuechange find this record.
_sl.Initialize(ba,"drvsl");
_sl.setTag((Object)(_key));
_sl.setMinValue((double)(_mn));
_sl.setMaxValue((double)(_mx));
_sl.setValue((double)(_saved));
// A block increment of 1 makes each keyboard step move one number.
_ui._j(_sl.getObject()).RunMethod("setBlockIncrement",new Object[]{(Object)(1.0)});
_ui._maxwidthinfinite(_sl.getObject());
_vallbl = new LabelWrapper();
_vallbl = _ui._lbl(_slidertext(_names,_saved),"");
_ui._prefsize(_vallbl.getObject(),70,-1);
_ui._minwidth(_vallbl.getObject(),70);
_mvaluelbls.Put((Object)(_key),(Object)(_vallbl.getObject()));
_mctl.Put((Object)(_key),(Object)(__c.createMap(new Object[] {(Object)("kind"),(Object)("slider"),(Object)("slider"),(Object)(_sl.getObject()),(Object)("byNum"),(Object)(_bynum.getObject()),(Object)("names"),(Object)(_names.getObject())}).getObject()));
_m = new JavaObject();
_m = _ui._newhbox((double) (10));
_ui._add(_m.getObject(),_ui._lbl(BA.NumberToString(_mn),"muted").getObject());
_ui._add(_m.getObject(),_sl.getObject());
_ui._hgrow(_sl.getObject());
_ui._add(_m.getObject(),_ui._lbl(BA.NumberToString(_mx),"muted").getObject());
_ui._add(_m.getObject(),_vallbl.getObject());
_row = new JavaObject();
_row = _optrow(BA.ObjectToString(_o.Get((Object)("text"))),_m.getObject());
return _row;
}
/**
 * Example: the name "300dpi" matches, so it shows "300"; a name such as "3 (Normal)" is shown as
 * it is; a position with no name shows its number.
 */
public String  _slidertext(Map _names,int _n) throws Exception{
String _t = "";
_t = BA.ObjectToString(_names.GetDefault((Object)(_n),(Object)(BA.NumberToString(_n)+"")));
// Names that are just a number (with a unit) show the plain number
if (__c.Regex.IsMatch("^-?\\d+[A-Za-z]*$",_t)) { 
return BA.NumberToString(_n);};
return _t;
}
/**
 * Example: a saved "Mono" equal to ppdDef "Mono", with no "_app" key, is ignored and the driver's
 * current value is returned.
 */
public String  _startvalue(Map _o) throws Exception{
String _key = "";
String _saved = "";
_key = BA.ObjectToString(_o.Get((Object)("key")));
_saved = "";
// Settings saved by this app always apply; others only when they differ from the driver file's default
if (_msaved.ContainsKey((Object)(_key))) { 
_saved = BA.ObjectToString(_msaved.Get((Object)(_key)));
if (_msaved.ContainsKey((Object)("_app"))) { 
return _saved;
 }else if(_saved.equals(_db._nz(_o.Get((Object)("ppdDef"))))==__c.False) { 
return _saved;
 };
 };
return BA.ObjectToString(_o.Get((Object)("current")));
}
/**
 * Records the sender and returns the not-found marker, so no sub is handled in this method.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
