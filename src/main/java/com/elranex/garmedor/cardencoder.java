/*
 * Runs a modal card-reader dialog in one of three modes and returns a Map describing the outcome.
 * _encode/_encodewith, _read and _writetest set _mode and the shared holder and chip state, then
 * call _build to make the window and _run to show it. _run starts a job with _startjob and blocks
 * in ShowAndWait. While the window is open, _tmrpoll_tick polls the engine and hands a finished
 * job to _showdone or _showerror; a keyboard-style reader typing into the text field goes to
 * _wedge_action instead. _cebtn_click closes the window and decides what stays in _result; after
 * the window closes, _run stops polling and cancels the NFC job.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.Node;
import javafx.scene.control.Button;

/**
 * One instance serves one dialog at a time, because every entry point overwrites the shared fields
 * and rebuilds _frm.
 */
public class cardencoder extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Static, so the sub table is loaded from the first instance and reused by every later one.
     */
    public static HashMap<String, Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        // ba is created only once per instance, so calling _initialize again does not rebuild the
        // sub table.
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.cardencoder", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        // Both branches end up running _class_globals, which resets every field to its default.
        if (BA.isShellModeRuntimeCheck(ba)) 
            this.getClass().getMethod("_class_globals", cardencoder.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX _fx = null;
public anywheresoftware.b4j.objects.Form _frm = null;
public anywheresoftware.b4a.objects.Timer _tmrpoll = null;
public anywheresoftware.b4a.objects.Timer _tmrauto = null;
public String _mode = "";
public anywheresoftware.b4j.object.JavaObject _outerbox = null;
public anywheresoftware.b4j.object.JavaObject _icbox = null;
public anywheresoftware.b4j.object.JavaObject _rowsbox = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblstate = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblmsg = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblreader = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfwedge = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnagain = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnok = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btncancel = null;
/**
 * Value returned by _run. It is reset to an unfilled new Map when a run starts, on cancel before
 * an outcome, and when linking fails, so callers must check it before reading keys.
 */
public anywheresoftware.b4a.objects.collections.Map _result = null;
public anywheresoftware.b4a.objects.collections.Map _holderrec = null;
public anywheresoftware.b4a.objects.collections.Map _chipel = null;
public String _holderkey = "";
public String _holdername = "";
public String _empid = "";
public int _srcid = 0;
/**
 * True once a job has an outcome. Cancel only wipes _result while this is false.
 */
public boolean _finished = false;
/**
 * Holder key that _showowner fills when the record can be opened. Done copies it into _result
 * under "_open".
 */
public String _openkey = "";
/**
 * Last raw JSON string from nfcPoll, compared on each tick to skip unchanged states.
 */
public String _lastpoll = "";
/**
 * Preferred width of wrapped labels. _build sets it to 366, replacing the 382 default.
 */
public double _textw = 0;
/**
 * Minimum window width passed to _sizelimits, which is 470 + 40 = 510 after _build.
 */
public double _basew = 0;
public anywheresoftware.b4j.objects.Form _ownerfrm = null;
public boolean _hasowner = false;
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
 * Adds a caption and value row to _rowsbox. Callers clear _rowsbox first; rows only accumulate
 * otherwise.
 */
public String  _addrow(String _lbl,String _val) throws Exception{
anywheresoftware.b4j.objects.LabelWrapper _t = null;
anywheresoftware.b4j.objects.LabelWrapper _v = null;
anywheresoftware.b4j.object.JavaObject _r = null;
// An empty value adds no row, so callers can pass optional fields without checking them.
if ((_val).equals("")) { 
return "";}
_r = _ui._newhbox(8.0);
_ui._align(_r.getObject(),"TOP_LEFT");
_t = _ui._lbl(_lbl,"muted small");
_ui._prefsize(_t.getObject(),118.0,-1.0);
_ui._minwidth(_t.getObject(),118.0);
_ui._add(_r.getObject(),_t.getObject());
// With _textw at 366, the value label's preferred width works out to 366 - 126 = 240.
_v = _ui._lbl(_val,"");
_v.setWrapText(Common.True);
// value takes what is left after the 118 wide caption and the 8 gap
_ui._j(_v.getObject()).RunMethod("setPrefWidth",new Object[]{_textw-126.0});
_ui._maxwidthinfinite(_v.getObject());
_ui._hgrow(_v.getObject());
_ui._add(_r.getObject(),_v.getObject());
_ui._add(_rowsbox.getObject(),_r.getObject());
return "";
}
/**
 * Must run before _run, because _startjob and the poll handlers write to the labels, rows box and
 * buttons created here. _frm is initialized again on each call.
 */
public String  _build(String _title,String _instruction) throws Exception{
double _w = 0;
anywheresoftware.b4j.objects.LabelWrapper _li = null;
anywheresoftware.b4j.objects.LabelWrapper _lt = null;
anywheresoftware.b4j.objects.LabelWrapper _wln = null;
anywheresoftware.b4j.object.JavaObject _st = null;
anywheresoftware.b4j.object.JavaObject _box = null;
anywheresoftware.b4j.object.JavaObject _txt = null;
anywheresoftware.b4j.object.JavaObject _top = null;
anywheresoftware.b4j.object.JavaObject _wedgebox = null;
anywheresoftware.b4j.object.JavaObject _rowbtns = null;
// card content width
_w = 470.0;
// The window is 40 wider than the card because the outer box adds 20 of padding on each side,
// giving 510.
_frm.Initialize(ba,"frm",_w+40.0,320.0);
_frm.setTitle(_title);
_frm.setResizable(Common.False);
// _setowner has to be called before the mode entry point; otherwise the main form is used as the
// owner.
if (_hasowner) { 
_frm.SetOwner(_ownerfrm);}
else {
_frm.SetOwner(_main._mainform);};
_ui._themeform(_frm);
_st = _ui._j(_frm).GetFieldJO("stage");
// The stage is application-modal with a transparent style, and the scene fill and root background
// are cleared so nothing is drawn around the styled card.
_st.RunMethod("initModality",new Object[]{_ui._enumvalue("javafx.stage.Modality","APPLICATION_MODAL")});
_st.RunMethod("initStyle",new Object[]{_ui._enumvalue("javafx.stage.StageStyle","TRANSPARENT")});
_st.RunMethodJO("getScene",(Object[]) Common.Null).RunMethod("setFill",new Object[]{Common.Null});
_frm.getRootPane().setStyle("-fx-background-color: transparent;");
// 470 - 44 - 44 - 16 = 366.
_textw = _w-44.0-44.0-16.0;
_box = _ui._newvbox(16.0);
_ui._addclass(_box.getObject(),"msg-card");
_top = _ui._newhbox(16.0);
_ui._align(_top.getObject(),"TOP_LEFT");
_icbox = _ui._newstack();
_ui._addclass(_icbox.getObject(),"msg-icon kind-info");
_ui._add(_icbox.getObject(),_ui._icon("contactless",24.0).getObject());
_ui._add(_top.getObject(),_icbox.getObject());
_txt = _ui._newvbox(5.0);
_lt = _ui._lbl(_title,"msg-title");
_ui._add(_txt.getObject(),_lt.getObject());
_li = _ui._lbl(_instruction,"muted small");
_li.setWrapText(Common.True);
_fixw(_li);
_ui._add(_txt.getObject(),_li.getObject());
// The state, message and reader labels start empty and are filled by _startjob, _showreaderline
// and the poll handlers.
_lblstate = _ui._lbl("","card-title");
_lblstate.setWrapText(Common.True);
_fixw(_lblstate);
_ui._padding(_lblstate.getObject(),8.0,0.0,0.0,0.0);
_ui._add(_txt.getObject(),_lblstate.getObject());
_lblmsg = _ui._lbl("","msg-text");
_lblmsg.setWrapText(Common.True);
_fixw(_lblmsg);
_ui._add(_txt.getObject(),_lblmsg.getObject());
_rowsbox = _ui._newvbox(4.0);
_ui._add(_txt.getObject(),_rowsbox.getObject());
_lblreader = _ui._lbl("","muted small");
_lblreader.setWrapText(Common.True);
_fixw(_lblreader);
_ui._add(_txt.getObject(),_lblreader.getObject());
_ui._hgrow(_txt.getObject());
_ui._add(_top.getObject(),_txt.getObject());
_ui._add(_box.getObject(),_top.getObject());
_wedgebox = _ui._newvbox(5.0);
_wln = _ui._lbl("Keyboard-style reader (125 kHz prox, magnetic stripe): click the box, then tap or swipe the card","muted small");
_wln.setWrapText(Common.True);
_ui._add(_wedgebox.getObject(),_wln.getObject());
// The event name "wedge" routes this field's Enter/action event to _wedge_action.
_tfwedge.Initialize(ba,"wedge");
_tfwedge.setPromptText("Card number appears here...");
_ui._add(_wedgebox.getObject(),_tfwedge.getObject());
_ui._add(_box.getObject(),_wedgebox.getObject());
_rowbtns = _ui._newhbox(8.0);
_ui._align(_rowbtns.getObject(),"CENTER_RIGHT");
// All three buttons share the event name "cebtn", and _cebtn_click tells them apart by tag. Again
// and Done stay hidden until a job ends.
_btnagain.Initialize(ba,"cebtn");
_btnagain.setTag("again");
// The caption depends on mode: read gives "Read another", test gives "Write another", and encode
// falls through to "Try again".
_ui._btn(_btnagain,BA.ObjectToString(_mode.equals("read") ? "Read another" : _mode.equals("test") ? "Write another" : "Try again"),"refresh","");
_ui._noshrink(_btnagain.getObject());
_show(_btnagain.getObject(),Common.False);
_ui._add(_rowbtns.getObject(),_btnagain.getObject());
_btncancel.Initialize(ba,"cebtn");
_btncancel.setTag("cancel");
_ui._btn(_btncancel,"Cancel","","");
_ui._noshrink(_btncancel.getObject());
// As the JavaFX cancel button, it also fires on the Escape key.
_ui._j(_btncancel.getObject()).RunMethod("setCancelButton",new Object[]{Common.True});
_ui._add(_rowbtns.getObject(),_btncancel.getObject());
_btnok.Initialize(ba,"cebtn");
_btnok.setTag("ok");
_ui._btn(_btnok,"Done","check","btn-primary");
_ui._noshrink(_btnok.getObject());
_show(_btnok.getObject(),Common.False);
_ui._add(_rowbtns.getObject(),_btnok.getObject());
_ui._add(_box.getObject(),_rowbtns.getObject());
_outerbox = _ui._newstack();
_ui._padding(_outerbox.getObject(),20.0,20.0,20.0,20.0);
// The accent colour is passed to the card's CSS as a looked-up variable on the outer stack.
_ui._style(_outerbox.getObject(),"-fx-background-color: transparent; -bs-accent: "+_main._accent+";");
_ui._add(_outerbox.getObject(),_box.getObject());
// A height of -1 leaves the height to _fitheight.
_frm.getRootPane().AddNode((Node) _outerbox.getObject(),0.0,0.0,_w+40.0,-1.0);
_ui._anchor(_outerbox.getObject(),0.0,0.0,0.0,0.0);
_frm.setWindowWidth(_w+40.0);
_basew = _w+40.0;
// The reader line must be set before _fitheight so its text is counted in the measured height.
_showreaderline();
_fitheight();
_ui._edgeresize(_frm,20.0);
return "";
}
/**
 * Handles all three dialog buttons, switching on the tag set in _build.
 */
public String  _cebtn_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(), (Button) Common.Sender(ba));
switch (BA.switchObjectToInt(_b.getTag(),"cancel","again","ok")) {
case 0:
// Cancelling while a job is still running returns an empty result. After an outcome the window
// closes and keeps whatever _showdone or _wedge_action stored.
if (Common.Not(_finished)) { 
_result = new Map();};
_frm.Close();
 break;
case 1:
// Again restarts the job in the same window without rebuilding it.
_startjob();
 break;
case 2:
// Done adds "_open" only when _showowner found an openable record. A result reset with new Map()
// is not yet initialized, so it is initialized before the put.
if ((_openkey).equals("") == false) { 
if (Common.Not(_result.IsInitialized())) {
_result.Initialize();}
_result.Put("_open",_openkey);};
_frm.Close();
 break;
}
;
return "";
}
/**
 * Field defaults, run from innerInitialize. The width defaults 382 and 510 apply only until _build
 * recalculates them.
 */
public String  _class_globals() throws Exception{
_fx = new JFX();
_frm = new Form();
_tmrpoll = new Timer();
_tmrauto = new Timer();
// "encode" / "read" / "test"
_mode = "";
_outerbox = new JavaObject();
_icbox = new JavaObject();
_rowsbox = new JavaObject();
_lblstate = new LabelWrapper();
_lblmsg = new LabelWrapper();
_lblreader = new LabelWrapper();
_tfwedge = new TextInputControlWrapper.TextFieldWrapper();
_btnagain = new ButtonWrapper();
_btnok = new ButtonWrapper();
_btncancel = new ButtonWrapper();
_result = new Map();
_holderrec = new Map();
_chipel = new Map();
_holderkey = "";
_holdername = "";
_empid = "";
_srcid = 0;
_finished = false;
_openkey = "";
_lastpoll = "";
_textw = 382.0;
_basew = 510.0;
_ownerfrm = new Form();
_hasowner = false;
return "";
}
/**
 * Uses the design's "chip" element. If there is none, an empty but initialized map is used so
 * _startjob reports "card number only".
 */
public anywheresoftware.b4a.objects.collections.Map  _encode(anywheresoftware.b4a.objects.collections.Map _holderrec,anywheresoftware.b4a.objects.collections.Map _chipel,String _holderkey,String _holdername,int _srcid) throws Exception{
anywheresoftware.b4a.objects.collections.Map _ce = null;
_ce = _db._findelement(_chipel,"chip");
if (Common.Not(_ce.IsInitialized())) { 
_ce.Initialize();};
return _encodewith(_holderrec,_ce,_holderkey,_holdername,_srcid,"For "+_holdername+"  -  card design "+Common.QUOTE+_db._nz(_chipel.Get("name"))+Common.QUOTE);
}
public anywheresoftware.b4a.objects.collections.Map  _encodewith(anywheresoftware.b4a.objects.collections.Map _holderrec,anywheresoftware.b4a.objects.collections.Map _chipel,String _holderkey,String _holdername,int _srcid,String _subtitle) throws Exception{
// Outside test mode a failed licence check returns an empty Map without building or showing any
// window.
if (Common.Not(_main._testmode)) { 
if (Common.Not(_licence._requireprint("Encoding cards"))) { 
return new Map();};};
_mode = "encode";
this._holderrec = _holderrec;
this._chipel = _chipel;
this._holderkey = _holderkey;
this._holdername = _holdername;
// The employee ID is taken from the holder record's "EmployeeID" and later used for linking and
// for the audit subject on failure.
this._empid = _db._nz(_holderrec.Get("EmployeeID"));
this._srcid = _srcid;
_build("Encode card",_subtitle);
return _run();
}
/**
 * Re-measures the card and sizes the window to it; it is called after each content change.
 */
public String  _fitheight() throws Exception{
double _h = 0;
// applyCss and layout must run first so prefHeight reflects the current labels and rows, not stale
// sizes.
_outerbox.RunMethod("applyCss",(Object[]) Common.Null);
_outerbox.RunMethod("layout",(Object[]) Common.Null);
// The height is measured for the current window width, so wrapped text is counted at the width
// actually shown.
_h = BA.ObjectToNumber(_outerbox.RunMethod("prefHeight",new Object[]{_frm.getWindowWidth()}));
_ui._sizelimits(_frm,_basew,_h);
_frm.setWindowHeight(_h);
return "";
}
/**
 * Gives a wrapping label the shared text width. Setting the minimum height to USE_PREF_SIZE keeps
 * the layout from squeezing it below the height its wrapped lines need.
 */
public String  _fixw(anywheresoftware.b4j.objects.LabelWrapper _j) throws Exception{
anywheresoftware.b4j.object.JavaObject _rgn = null;
_ui._j(_j.getObject()).RunMethod("setPrefWidth",new Object[]{_textw});
_ui._maxwidthinfinite(_j.getObject());
_rgn = new JavaObject();
_rgn.InitializeStatic("javafx.scene.layout.Region");
_ui._j(_j.getObject()).RunMethod("setMinHeight",new Object[]{_rgn.GetField("USE_PREF_SIZE")});
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
return "";
}
/**
 * An uninitialized chip element is replaced by an empty one. The holder record is emptied because
 * a read links nothing.
 */
public anywheresoftware.b4a.objects.collections.Map  _read(anywheresoftware.b4a.objects.collections.Map _chipel) throws Exception{
_mode = "read";
if (_chipel.IsInitialized()) { 
this._chipel = _chipel;}
else {
this._chipel.Initialize();};
_holderrec.Initialize();
_build("Read card","Tap a card on the reader (or a keyboard-style reader) to see whose it is");
return _run();
}
/**
 * Runs the dialog that _build prepared and blocks until it closes.
 */
public anywheresoftware.b4a.objects.collections.Map  _run() throws Exception{
// Reset before the job starts, so a window closed without an outcome returns an empty Map.
_result = new Map();
_main._hidecardpopup();
_startjob();
// In test mode the counters record the dialog, and _startjob has not started the reader or the
// poll timer.
if (_main._testmode) { 
_main._testdialogcount = _main._testdialogcount+1;
_main._testlastdialog = _frm.getTitle();
// closes the dialog on its own in test mode
_tmrauto.Initialize(ba,"tmrAuto",600L);
_tmrauto.setEnabled(Common.True);
 };
_main._setoverlay(Common.True);
// ShowAndWait blocks here, while the timers and button handlers run on the UI thread.
_frm.ShowAndWait();
_main._setoverlay(Common.False);
// Whatever closed the window, polling stops and the NFC job is cancelled before returning.
_tmrpoll.setEnabled(Common.False);
_main._eng.RunMethod("nfcCancel",(Object[]) Common.Null);
return _result;
}
/**
 * Only the four listed kind classes are removed, so a kind outside that set would leave two
 * classes on the icon box.
 */
public String  _setkind(String _kind,String _icon) throws Exception{
for (String _k : new String[]{"kind-info","kind-success","kind-warning","kind-error"}) {
_ui._removeclass(_icbox.getObject(),_k);
}
_ui._addclass(_icbox.getObject(),"kind-"+_kind);
_ui._clear(_icbox.getObject());
_ui._add(_icbox.getObject(),_ui._icon(_icon,24.0).getObject());
return "";
}
/**
 * Must be called before an entry point, because _build reads _hasowner.
 */
public String  _setowner(anywheresoftware.b4j.objects.Form _f) throws Exception{
_ownerfrm = _f;
_hasowner = Common.True;
return "";
}
/**
 * Visibility and managed state change together, so a hidden button also takes no space in the
 * button row.
 */
public String  _show(Object _o,boolean _b) throws Exception{
_ui._j(_o).RunMethod("setVisible",new Object[]{_b});
_ui._j(_o).RunMethod("setManaged",new Object[]{_b});
return "";
}
/**
 * Shows a completed NFC job. _r is the parsed poll map, read here for uid, uidHex, cardType,
 * warning, written and data.
 */
public String  _showdone(anywheresoftware.b4a.objects.collections.Map _r) throws Exception{
String _uidhex = "";
String _uid = "";
String _ctype = "";
String _warn = "";
boolean _written = false;
String _from = "";
anywheresoftware.b4a.objects.collections.Map _owner = null;
_finished = Common.True;
_uidhex = _db._nz(_r.Get("uidHex"));
_uid = _db._nz(_r.Get("uid"));
_ctype = _db._nz(_r.Get("cardType"));
_warn = _db._nz(_r.Get("warning"));
_ui._clear(_rowsbox.getObject());
// If uid "0042" and uidHex "A1B2", the row reads "0042   (UID A1B2)"; when the two match or uidHex
// is empty, only the uid is shown.
_addrow("Card number",_uid+BA.ObjectToString(((_uid).equals(_uidhex)) || ((_uidhex).equals("")) ? "" : ("   (UID "+_uidhex+")")));
_addrow("Card type",_ctype);
if ((_mode).equals("encode")) { 
_written = _db._istrue(_r.Get("written"));
if (_written) { 
_addrow("Written",_db._nz(_r.Get("data"))+"  -  verified");};
// The written data is passed to _db._linkcard only when the card was actually written; otherwise
// an empty string is sent.
_from = _db._linkcard(_srcid,_holderkey,_holdername,_empid,_uidhex,_uid,_ctype,BA.ObjectToString(_written ? _db._nz(_r.Get("data")) : ""),_written);
// a leading "!" means the link failed; the rest is the reason
if (_from.startsWith("!")) { 
_addrow("Linked to","NOT LINKED - "+_from.substring(1));
_lblstate.setText(BA.ObjectToString(_written ? "Card encoded but not linked" : "Card read but not linked"));
_lblmsg.setText("The card could not be linked to "+_holdername+" - try again.");
_setkind("warning","warning");
// A failed link leaves an empty result, so Done or Close returns nothing to the caller.
_result = new Map();
 }else {
// Remembered so the next encode for a different holder passes this UID to nfcStart through
// _startjob.
_main._lastencodeduid = _uidhex;
_main._lastencodedkey = _holderkey;
// A non-empty return names the previous link, for example "(was X)".
_addrow("Linked to",_holdername+BA.ObjectToString((_from).equals("") ? "" : ("   (was "+_from+")")));
_lblstate.setText(BA.ObjectToString(_written ? "Card encoded" : "Card number captured"));
_lblmsg.setText(_warn);
if ((_warn).equals("") == false) { 
_setkind("warning","warning");}
else {
_setkind("success","success");};
_result = _r;
// The caller's map is the poll map itself with "linkedFrom" added.
_result.Put("linkedFrom",_from);
_accesssync._cardlinked(_srcid,_holderkey);
 }
 }else if((_mode).equals("test")) { 
_written = _db._istrue(_r.Get("written"));
// Test writes are audited, with the written data cut by _db._cut at 100.
_audit._rec("Cards",BA.ObjectToString(_written ? "Test card written" : "Test write - card number read"),_uid,_ctype+BA.ObjectToString(_written ? ", wrote "+_db._cut(_db._nz(_r.Get("data")),100) : ""));
if (_written) { 
_addrow("Written",_db._nz(_r.Get("data"))+"  -  read back and verified");};
_lblstate.setText(BA.ObjectToString(_written ? "Test card written and verified" : "Card number read - nothing written"));
_lblmsg.setText(_warn);
if ((_warn).equals("") == false) { 
_setkind("warning","warning");}
else {
_setkind("success","success");};
_result = _r;
 }else {
if ((_db._nz(_r.Get("data"))).equals("") == false) { 
_addrow("Data on chip",_db._nz(_r.Get("data")));};
// Read mode looks up the owner by both UID forms, audits the read, then lets _showowner set the
// state line.
_owner = _db._cardownerany(_uidhex,_uid);
_audit._rec("Cards","Card read",_uid,_ctype+" - "+BA.ObjectToString(_owner.getSize()>0 ? "belongs to "+_db._nz(_owner.Get("holder_name")) : "not linked"));
_showowner(_owner);
// The warning only overwrites _showowner's message when it is non-empty.
if ((_warn).equals("") == false) { 
_lblmsg.setText(_warn);};
_result = _r;
 };
// Both Again and Done become available, and Cancel becomes Close because the job is over.
_show(_btnagain.getObject(),Common.True);
_show(_btnok.getObject(),Common.True);
_btncancel.setText("Close");
return "";
}
/**
 * Audits the failure with a subject that depends on mode. For encode it is the employee ID and
 * holder name, trimmed, so an empty ID leaves just the name; otherwise it is the card uid.
 */
public String  _showerror(anywheresoftware.b4a.objects.collections.Map _r) throws Exception{
_finished = Common.True;
_audit._rec("Cards",BA.ObjectToString(_mode.equals("encode") ? "Encode failed" : _mode.equals("test") ? "Test write failed" : "Read failed"),BA.ObjectToString(_mode.equals("encode") ? (_empid+" "+_holdername).trim() : _db._nz(_r.Get("uid"))),_db._nz(_r.Get("message"))+BA.ObjectToString(!(_db._nz(_r.Get("cardType"))).equals("") ? " ("+_db._nz(_r.Get("cardType"))+")" : ""));
_setkind("error","error");
_lblstate.setText(BA.ObjectToString(_mode.equals("encode") ? "The card was not encoded" : _mode.equals("test") ? "The test write failed" : "The card could not be read"));
_lblmsg.setText(_db._nz(_r.Get("message")));
_ui._clear(_rowsbox.getObject());
// The number and type rows appear only when the failed job reported them.
if ((_db._nz(_r.Get("uid"))).equals("") == false) { 
_addrow("Card number",_db._nz(_r.Get("uid")));};
if ((_db._nz(_r.Get("cardType"))).equals("") == false) { 
_addrow("Card type",_db._nz(_r.Get("cardType")));};
// Done stays hidden on error, and _result is left as it was.
_show(_btnagain.getObject(),Common.True);
_btncancel.setText("Close");
return "";
}
/**
 * An empty owner map means the card is not linked. Otherwise it shows the holder's name, employee
 * ID and encoding details, and may enable Open cardholder.
 */
public String  _showowner(anywheresoftware.b4a.objects.collections.Map _owner) throws Exception{
String _eid = "";
if (_owner.getSize()==0) { 
_lblstate.setText("This card is not linked to anyone");
_setkind("warning","warning");
_lblmsg.setText("Encode it from Cardholders > Encode card to link it to a person.");
return "";
 };
_setkind("success","success");
_lblstate.setText(_db._nz(_owner.Get("holder_name")));
_eid = _db._nz(_owner.Get("employee_id"));
if ((_eid).equals("") == false) { 
_addrow("Employee ID",_eid);};
_addrow("Encoded",_db._nz(_owner.Get("encoded_at"))+"  by "+_db._nz(_owner.Get("encoded_by")));
// the record can only be opened from the data source that is active now
if ((int) _ui._todouble(_owner.Get("source_id"),0.0)==_main._ds._sourceid()) { 
_openkey = _db._nz(_owner.Get("holder_key"));
// Done is relabelled, and clicking it returns _openkey under "_open".
_btnok.setText("Open cardholder");
 }else {
_lblmsg.setText("Linked in another data source - switch to it to open the record.");
 };
return "";
}
/**
 * Picks one of three reader lines: with no readers it shows the engine's error text; with no
 * preferred reader it shows the first reader and a count of the rest; otherwise it shows the
 * preferred name.
 */
public String  _showreaderline() throws Exception{
String _pref = "";
anywheresoftware.b4a.objects.collections.List _rd = null;
_pref = _db._cardreadername();
_rd = new List();
_rd.setObject((java.util.List)(_main._eng.RunMethod("nfcReaders",(Object[]) Common.Null)));
if (_rd.getSize()==0) { 
_lblreader.setText("NFC reader: "+BA.ObjectToString(_main._eng.RunMethod("nfcError",(Object[]) Common.Null)));
 }else if((_pref).equals("")) { 
// Readers ["A","B","C"] with no preference give "NFC reader: any connected (A + 2 more)".
_lblreader.setText("NFC reader: any connected ("+BA.ObjectToString(_rd.Get(0))+BA.ObjectToString(_rd.getSize()>1 ? " + "+BA.NumberToString(_rd.getSize()-1)+" more" : "")+")");
 }else {
// A preferred reader missing from the list is marked "(not connected)".
_lblreader.setText("NFC reader: "+_pref+BA.ObjectToString(_rd.IndexOf(_pref)<0 ? "  (not connected)" : ""));
 };
return "";
}
/**
 * Resets per-attempt state and starts a job. It is used both by _run and by the Again button, so
 * it must leave the window as if freshly opened.
 */
public String  _startjob() throws Exception{
String _kind = "";
String _lastu = "";
String _pre = "";
_finished = Common.False;
_openkey = "";
_lastpoll = "";
_ui._clear(_rowsbox.getObject());
_show(_btnagain.getObject(),Common.False);
_show(_btnok.getObject(),Common.False);
_btncancel.setText("Cancel");
_setkind("info","contactless");
_kind = "read";
_lastu = "";
// Encode and test both start a write job; read mode starts a read job and passes no previous UID.
if ((_mode.equals("encode")) || (_mode.equals("test"))) { 
_kind = "write";
// pass on the last encoded card only when it belonged to someone else
if ((_mode.equals("encode"))) { 
if ((_main._lastencodedkey).equals(_holderkey) == false) { 
_lastu = _main._lastencodeduid;};};
_pre = "";
// A preview is merged only for a non-empty chip element whose "enabled" flag is missing or true.
if (_chipel.getSize()>0) { 
if (Common.Not(_chipel.ContainsKey("enabled")) || _db._istrue(_chipel.Get("enabled"))) { 
_pre = BA.ObjectToString(_main._eng.RunMethod("merge",new Object[]{_db._nz(_chipel.Get("data")),_holderrec.getObject()}));};};
// A blank preview shows a "Nothing" row. The longer hint appears only when there is no chip
// element at all.
if ((_pre.trim()).equals("") == false) { 
_addrow("Will write",_pre);
 }else {
if (_chipel.getSize()==0) { 
_addrow("Will write","Nothing - card number only. Add an NFC / RFID chip to the card design to write data.");}
else {
_addrow("Will write","Nothing - card number only");};
 };
 };
_lblstate.setText("Place the card on the reader");
_lblmsg.setText("");
_tfwedge.setText("");
// The timer is initialized every time, but the reader and polling start only outside test mode.
_tmrpoll.Initialize(ba,"tmrPoll",150L);
if (_main._testmode==Common.False) { 
_main._eng.RunMethod("nfcStart",new Object[]{_kind,_db._cardreadername(),_chipel.getObject(),_holderrec.getObject(),120000,_db._carduidformat(),_lastu});
_tmrpoll.setEnabled(Common.True);
 };
_fitheight();
// Focus goes to the text field so a keyboard-style reader's keystrokes land there.
_ui._j(_tfwedge.getObject()).RunMethod("requestFocus",(Object[]) Common.Null);
return "";
}
/**
 * Disabled first so it fires only once, then it closes the dialog and ends ShowAndWait in _run.
 */
public String  _tmrauto_tick() throws Exception{
_tmrauto.setEnabled(Common.False);
_frm.Close();
return "";
}
/**
 * Reads the engine state every 150 ms and updates the UI only when the JSON differs from the last
 * tick.
 */
public String  _tmrpoll_tick() throws Exception{
String _js = "";
String _ms = "";
anywheresoftware.b4a.objects.collections.Map _m = null;
_js = BA.ObjectToString(_main._eng.RunMethod("nfcPoll",(Object[]) Common.Null));
// nothing to do while the reader state is unchanged
if ((_js).equals(_lastpoll)) { 
return "";};
_lastpoll = _js;
_m = _db._parsejson(_js);
switch (BA.switchObjectToInt(_db._nz(_m.Get("state")),"waiting","working","done","error","cancelled","idle")) {
case 0:
_lblstate.setText("Place the card on the reader");
_ms = _db._nz(_m.Get("message"));
// The engine's message is hidden when it repeats the state line.
_lblmsg.setText(BA.ObjectToString((_ms).equals("Place the card on the reader") ? "" : _ms));
 break;
case 1:
_lblstate.setText(_db._nz(_m.Get("message")));
_lblmsg.setText("Keep the card still on the reader");
 break;
case 2:
// The timer is stopped before the outcome is shown, so a done or error state is handled only once.
_tmrpoll.setEnabled(Common.False);
_showdone(_m);
 break;
case 3:
_tmrpoll.setEnabled(Common.False);
_showerror(_m);
 break;
// Cancelled and idle only stop polling and leave the display as it is. An unknown state changes
// nothing except the height.
case 4:
 case 5:
_tmrpoll.setEnabled(Common.False);
 break;
}
;
_fitheight();
return "";
}
/**
 * Handles input from a keyboard-style reader. It also cancels the NFC job and polling so only one
 * reader produces the outcome. An empty field is ignored.
 */
public String  _wedge_action() throws Exception{
String _txt = "";
String _uid = "";
String _ctype = "";
String _swiped = "";
anywheresoftware.b4a.keywords.Regex.MatcherWrapper _m1 = null;
anywheresoftware.b4a.keywords.Regex.MatcherWrapper _m2 = null;
String _from = "";
anywheresoftware.b4a.objects.collections.Map _found = null;
_txt = _tfwedge.getText().trim();
if ((_txt).equals("")) { 
return "";};
_main._eng.RunMethod("nfcCancel",(Object[]) Common.Null);
_tmrpoll.setEnabled(Common.False);
_uid = _txt;
_ctype = "Prox / keyboard reader";
_swiped = "";
// Input starting with "%" or ";" is treated as a stripe swipe. For example ";12345?" gives 12345.
// "%ABC?;?" has an empty ";" track, so "ABC" is used. If neither pattern matches, the full text
// stays the number.
if (_txt.startsWith("%") || _txt.startsWith(";")) { 
_ctype = "Magnetic stripe";
_swiped = _txt;
// prefer the ";...?" track, fall back to the "%...?" track
_m1 = Regex.Matcher(";([^?]*)\\?",_txt);
_m2 = Regex.Matcher("%([^?]*)\\?",_txt);
if (_m1.Find() && (_m1.Group(1).trim()).equals("") == false) { 
_uid = _m1.Group(1).trim();}
else if(_m2.Find()) { 
_uid = _m2.Group(1).trim();};
 };
_finished = Common.True;
_ui._clear(_rowsbox.getObject());
_addrow("Card number",_uid);
_addrow("Card type",_ctype);
// The raw swipe is shown only when it differs from the extracted number.
if ((_swiped).equals("") == false && (_swiped).equals(_uid) == false) { 
_addrow("Swiped",_swiped);};
if ((_mode).equals("encode")) { 
// There is no hex UID or written data from this path, so empty values and false are passed.
_from = _db._linkcard(_srcid,_holderkey,_holdername,_empid,"",_uid,_ctype,"",Common.False);
if (_from.startsWith("!")) { 
_addrow("Linked to","NOT LINKED - "+_from.substring(1));
_lblstate.setText("Card number read but not linked");
_lblmsg.setText("The card could not be linked to "+_holdername+" - try again.");
_setkind("warning","warning");
_result = new Map();
 }else {
_addrow("Linked to",_holdername+BA.ObjectToString((_from).equals("") ? "" : ("   (was "+_from+")")));
_lblstate.setText("Card number captured");
_lblmsg.setText("");
_setkind("success","success");
// Unlike the NFC path, the result is built here with an empty uidHex and written set to false.
_result = Common.createMap(new Object[]{"uid",_uid,"uidHex","","cardType",_ctype,"written",Common.False,"linkedFrom",_from});
_accesssync._cardlinked(_srcid,_holderkey);
 }
 }else if((_mode).equals("test")) { 
// Test mode can only report the number, since this reader path writes nothing.
_lblstate.setText("Card number read - keyboard-style readers can't write to cards");
_lblmsg.setText("Test writing with an NFC (PC/SC) reader.");
_setkind("warning","warning");
_result = Common.createMap(new Object[]{"uid",_uid,"uidHex","","cardType",_ctype});
 }else {
// Read mode looks up the owner by number only, then shows it the same way as the NFC path.
_found = _db._findcardbynumber(_uid);
_audit._rec("Cards","Card read (keyboard reader)",_uid,_ctype+" - "+BA.ObjectToString(_found.getSize()>0 ? "belongs to "+_db._nz(_found.Get("holder_name")) : "not linked"));
_showowner(_found);
_result = Common.createMap(new Object[]{"uid",_uid,"uidHex","","cardType",_ctype});
 };
// The field is cleared so the next swipe starts from empty.
_tfwedge.setText("");
_show(_btnagain.getObject(),Common.True);
_show(_btnok.getObject(),Common.True);
_btncancel.setText("Close");
_fitheight();
return "";
}
/**
 * The chip element is used as given, without the IsInitialized check in _read. The holder record
 * is emptied, so the merge in _startjob gets no holder fields.
 */
public anywheresoftware.b4a.objects.collections.Map  _writetest(anywheresoftware.b4a.objects.collections.Map _chipel) throws Exception{
_mode = "test";
this._chipel = _chipel;
_holderrec.Initialize();
_build("Test - write a card","Writes the test data to the card on the reader, then reads it back to check it. Nothing is linked to a cardholder.");
return _run();
}
/**
 * Only FITHEIGHT is dispatched by name; every other sub returns SubNotFound.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "FITHEIGHT"))
	return _fitheight();
return BA.SubDelegator.SubNotFound;
}
}
