/*
 * Runs a modal window that resets an account's password with a one-time code, in three steps. show
 * gets a nonce from currentnonce, turns it into a request string through the engine's
 * licenceResetRequest and builds the window; Copy puts requesttext on the clipboard. Check calls
 * checkcode, which validates the pasted code against the nonce, fills the account combo box with
 * the parallel userids and usernames lists, and reveals step 3. Set calls setpassword, which
 * validates again, resets the password through auth, clears the stored nonce and closes the
 * window, so show returns that username in _done or an empty string.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.Button;

public class adminreset extends B4AClass.ImplB4AClass implements BA.SubDelegator{
/**
 * Static, so the reflection table of subs is loaded by the first instance and reused by every
 * later one.
 */
public static HashMap<String, Method> htSubs;
/**
 * Creates the BA only on the first call, then runs class_globals, directly by reflection in shell
 * mode or otherwise as a raised event, which replaces every field with a fresh object.
 */
private void innerInitialize(BA _ba) throws Exception {
if (ba == null) {
ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.adminreset", this);
if (htSubs == null) {
ba.loadHtSubs(this.getClass());
htSubs = ba.htSubs;
}
ba.htSubs = htSubs;
}
if (BA.isShellModeRuntimeCheck(ba))
this.getClass().getMethod("_class_globals", com.elranex.garmedor.adminreset.class).invoke(this, new Object[] {null});
else
ba.raiseEvent2(null, true, "class_globals", false);
}
public Common __c = null;
public JFX _fx = null;
public Form _frm = null;
/**
 * Nonce used for this window; both code checks send it with the pasted code, so a code only
 * validates against the same nonce the request was built from.
 */
public String _nonce = "";
/**
 * Request string shown in step 1, copied by requesttext and written into the detail text that
 * setpassword passes to auth.
 */
public String _request = "";
public TextInputControlWrapper.TextAreaWrapper _tacode = null;
public LabelWrapper _lblmsg = null;
public ComboBoxWrapper _cbuser = null;
public TextInputControlWrapper.TextFieldWrapper _pfnew = null;
public TextInputControlWrapper.TextFieldWrapper _pfagain = null;
public JavaObject _stepbox = null;
/**
 * Kept index-aligned with the combo box items so the selected index finds the account's id here
 * and its username in _usernames.
 */
public List _userids = null;
public List _usernames = null;
/**
 * Result of the last successful check; after class_globals it is a new, uninitialized Map, which
 * keeps setpassword from running before checkcode succeeds.
 */
public Map _codeinfo = null;
/**
 * Username of the account that was reset; stays empty unless setpassword succeeds, and is what
 * show returns.
 */
public String _done = "";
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
 * All four buttons share the event name arbtn, so the clicked button's tag picks the action; a tag
 * outside the four maps to no case and nothing happens.
 */
public String  _arbtn_click() throws Exception{
ButtonWrapper _b = null;
_b = new ButtonWrapper();
_b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(_b, (Button) (__c.Sender(ba)));
switch (BA.switchObjectToInt(_b.getTag(),(Object)("copy"),(Object)("check"),(Object)("set"),(Object)("close"))) {
case 0: 
JFX.ClipboardWrapper.SetString(_requesttext());
_lblmsg.setText("Request copied - paste it into an email to "+main._app_support_email+".");
 break;
case 1: 
_checkcode();
 break;
case 2: 
_setpassword();
 break;
case 3: 
_frm.Close();
 break;
}
;
return "";
}
public String  _checkcode() throws Exception{
Map _m = null;
BA.IterableList _rows = null;
Map _row = null;
boolean _isadmin = false;
boolean _disabled = false;
String _rolenote = "";
_m = new Map();
// The engine returns the check result as JSON text, parsed into a Map with ok, error, by and note
// keys.
_m = _db._parsejson(BA.ObjectToString(_main._eng.RunMethod("licenceResetCheck",new Object[]{(Object)(_tacode.getText()),(Object)(_nonce)})));
// Anything other than the text true under ok counts as a failed check, including a missing key.
if ((_db._nz(_m.Get((Object)("ok")))).equals("true") == false) { 
_lblmsg.setText(_db._nz(_m.Get((Object)("error"))));
// Hides step 3 again in case an earlier successful check had revealed it.
_showstep(__c.False);
 return "";
 };
_codeinfo = _m;
// All three collections are cleared together so repeated checks cannot leave the lists and the
// combo items out of step.
_userids.Clear();
_usernames.Clear();
_cbuser.getItems().Clear();
_rows = new List();
// Administrators come first, then the rest by username ignoring case, so index 0 is an
// administrator whenever one exists.
_rows = _db._query("SELECT id, username, full_name, role, active FROM users ORDER BY CASE WHEN role = 'admin' THEN 0 ELSE 1 END, username COLLATE NOCASE",(List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(__c.Null)));
{
final anywheresoftware.b4a.BA.IterableList group16 = _rows;
final int groupLen16 = group16.getSize();
for (int index16 = 0;index16 < groupLen16 ;index16++){
_row = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group16.Get(index16)));
_isadmin = (_db._nz(_row.Get((Object)("role")))).equals(_auth._role_admin);
// Only an active value of exactly 1 counts as enabled; any other value, including an empty one,
// marks the row disabled.
_disabled = (_db._nz(_row.Get((Object)("active")))).equals("1") == false;
// For example a disabled administrator is listed as "administrator, disabled - turned back on", an
// active one as "administrator", and any other role as "becomes an administrator".
_rolenote = BA.ObjectToString((_isadmin ?(_disabled ? ((Object)("administrator, disabled - turned back on")) : ((Object)("administrator"))) : ((Object)("becomes an administrator"))));
_cbuser.getItems().Add((Object)(_db._nz(_row.Get((Object)("username")))+"  -  "+_db._nz(_row.Get((Object)("full_name")))+"  ("+_rolenote+")"));
_userids.Add(_row.Get((Object)("id")));
_usernames.Add((Object)(_db._nz(_row.Get((Object)("username")))));
 }
};
// With no accounts the step stays hidden and nothing is selected, so Set has nothing to submit.
if (_cbuser.getItems().getSize()==0) { 
_lblmsg.setText("The code is right, but this database has no accounts - close this window: the sign-in page creates the administrator.");
return "";
 };
_cbuser.setSelectedIndex((int) (0));
// With by X and no note the text reads "(from X)"; with note Y it reads "(from X - Y)".
_lblmsg.setText(("The code is right (from "+_db._nz(_m.Get((Object)("by")))+BA.ObjectToString((_db._nz(_m.Get((Object)("note")))).equals("")?"":" - "+_db._nz(_m.Get((Object)("note"))))+"). Choose the account and its new password."));
_showstep(__c.True);
_pfnew.RequestFocus();
return "";
}
public String  _class_globals() throws Exception{
_fx = new JFX();
_frm = new Form();
_nonce = "";
_request = "";
_tacode = new TextInputControlWrapper.TextAreaWrapper();
_lblmsg = new LabelWrapper();
_cbuser = new ComboBoxWrapper();
_pfnew = new TextInputControlWrapper.TextFieldWrapper();
_pfagain = new TextInputControlWrapper.TextFieldWrapper();
_stepbox = new JavaObject();
_userids = new List();
_usernames = new List();
_codeinfo = new Map();
_done = "";
return "";
}
/**
 * Returns the cached nonce while it is younger than the limit, otherwise asks the engine for a new
 * one and stores it with the current tick count.
 */
public String  _currentnonce() throws Exception{
String _cached = "";
String _stamp = "";
String _gen = "";
long _mins = 0L;
_cached = _db._localget("resetNonce","");
_stamp = _db._localget("resetNonceAt","0");
_mins = (long) (0);
if (__c.IsNumber(_stamp)) { 
// A stamp that is not a number leaves _mins at 0, so the age equals the whole current tick count
// and the cached nonce is treated as expired.
_mins = (long) (Double.parseDouble(_stamp));};
// a stored nonce is reused for up to seven days
if ((_cached).equals("") == false && (__c.DateTime.getNow()-_mins)<=7*__c.DateTime.TicksPerDay) { 
return _cached;
 };
_gen = BA.ObjectToString(_main._eng.RunMethod("licenceResetNonce",(Object[])(__c.Null)));
_db._localput("resetNonce",_gen);
_db._localput("resetNonceAt",BA.NumberToString(__c.DateTime.getNow()));
return _gen;
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
// Must follow innerInitialize, because class_globals replaces both lists with new, uninitialized
// ones.
_userids.Initialize();
_usernames.Initialize();
return "";
}
/**
 * Creates a JavaFX PasswordField by reflection and wraps it as a TextFieldWrapper, which works
 * because PasswordField extends TextField, so getText reads the masked input.
 */
public TextInputControlWrapper.TextFieldWrapper  _newpasswordfield() throws Exception{
JavaObject _pf = null;
TextInputControlWrapper.TextFieldWrapper _w = null;
_pf = new JavaObject();
_pf.InitializeNewInstance("javafx.scene.control.PasswordField",(Object[])(__c.Null));
_w = new TextInputControlWrapper.TextFieldWrapper();
_w = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(_w, (javafx.scene.control.TextField)(_pf.getObject()));
return _w;
}
/**
 * Builds the clipboard text, one CRLF-terminated line each for title, request, PC name, PC id and
 * version, plus an Organisation line only when that setting is non-empty.
 */
public String  _requesttext() throws Exception{
StringBuilderWrapper _b = null;
String _org = "";
_b = new StringBuilderWrapper();
_b.Initialize();
_b.Append("Tidemark ID Badge Designer - administrator reset request").Append(__c.CRLF);
_b.Append("Request code: ").Append(_request).Append(__c.CRLF);
_b.Append("PC: ").Append(BA.ObjectToString(_main._eng.RunMethod("licenceMachineName",(Object[])(__c.Null)))).Append(__c.CRLF);
_b.Append("PC id: ").Append(BA.ObjectToString(_main._eng.RunMethod("licenceMachine",(Object[])(__c.Null)))).Append(__c.CRLF);
_org = _db._getsetting("OrgName","");
if ((_org).equals("") == false) { 
_b.Append("Organisation: ").Append(_org).Append(__c.CRLF);};
_b.Append("Version: ").Append(_main._app_version).Append(__c.CRLF);
return _b.ToString();
}
public String  _setpassword() throws Exception{
Map _m = null;
int _uid = 0;
String _after = "";
String _detail = "";
String _err = "";
// Returns quietly when no check has succeeded yet or no account is selected.
if ( !(_codeinfo.IsInitialized()) || _cbuser.getSelectedIndex()<0) { 
return "";
 };
// the code is checked again before the password is changed
_m = new Map();
_m = _db._parsejson(BA.ObjectToString(_main._eng.RunMethod("licenceResetCheck",new Object[]{(Object)(_tacode.getText()),(Object)(_nonce)})));
if ((_db._nz(_m.Get((Object)("ok")))).equals("true") == false) { 
_lblmsg.setText(_db._nz(_m.Get((Object)("error"))));
_showstep(__c.False);
return "";
 };
// The selected combo index is also the index into the parallel id and username lists filled by
// checkcode.
_uid = (int) (BA.ObjectToNumber(_userids.Get(_cbuser.getSelectedIndex())));
_after = BA.ObjectToString(_usernames.Get(_cbuser.getSelectedIndex()));
// For example request R, code from X with note Y, on PC P gives "request R, code from X (Y), on
// P".
_detail = ("request "+_request+", code from "+_db._nz(_m.Get((Object)("by")))+BA.ObjectToString((_db._nz(_m.Get((Object)("note")))).equals("")?"":" ("+_db._nz(_m.Get((Object)("note")))+")")+", on "+BA.ObjectToString(_main._eng.RunMethod("licenceMachineName",(Object[])(__c.Null))));
// A non-empty result is shown as an error, and the window stays open with focus back on the first
// password field.
_err = _auth._resetwithsupportcode(_uid,_pfnew.getText(),_pfagain.getText(),_detail);
if ((_err).equals("") == false) { 
_lblmsg.setText(_err);
_pfnew.RequestFocus();
return "";
 };
// the used nonce is dropped so the next request gets a new one
_db._localput("resetNonce","");
_db._localput("resetNonceAt","0");
// Set before Close, so the ShowAndWait call in show returns this username.
_done = _after;
_frm.Close();
return "";
}
public String  _show() throws Exception{
JavaObject _modal = null;
JavaObject _header = null;
JavaObject _badge = null;
JavaObject _titles = null;
LabelWrapper _ilbl = null;
JavaObject _body = null;
JavaObject _rowr = null;
LabelWrapper _rl = null;
ButtonWrapper _bcopy = null;
LabelWrapper _helpl = null;
ButtonWrapper _bcheck = null;
ButtonWrapper _bset = null;
JavaObject _footer = null;
ButtonWrapper _bclose = null;
// Cleared first so a window closed without a reset returns an empty string.
_done = "";
// The nonce must exist before the request is built from it and before either code check uses it.
_nonce = _currentnonce();
_request = BA.ObjectToString(_main._eng.RunMethod("licenceResetRequest",new Object[]{(Object)(_nonce)}));
_frm.Initialize(ba,"arfrm",640.0,640.0);
_frm.setTitle("Reset the administrator password");
_frm.SetOwner(_main._mainform);
_ui._themeform(_frm);
// Makes the stage application-modal through its stage field, blocking the other windows while it
// is open.
_ui._j(_frm).GetFieldJO("stage").RunMethod("initModality",new Object[]{(Object)(_ui._enumvalue("javafx.stage.Modality","APPLICATION_MODAL"))});
_modal = new JavaObject();
_modal = _ui._newborder();
_ui._addclass((Object)(_modal.getObject()),"modal-root");
_ui._style((Object)(_modal.getObject()),"-bs-accent: "+_main._accent+";");
_header = new JavaObject();
_header = _ui._newhbox(14);
_ui._addclass((Object)(_header.getObject()),"modal-header");
_badge = new JavaObject();
_badge = _ui._newstack();
_ui._addclass((Object)(_badge.getObject()),"modal-badge");
_ui._add((Object)(_badge.getObject()),_ui._icon("key",20).getObject());
_ui._add((Object)(_header.getObject()),(Object)(_badge.getObject()));
_titles = new JavaObject();
_titles = _ui._newvbox(2);
_ui._add((Object)(_titles.getObject()),(Object)(_ui._lbl("Reset the administrator password","modal-title").getObject()));
_ilbl = new LabelWrapper();
_ilbl = _ui._lbl("For when nobody can sign in as an administrator. Norvale support checks who you are and sends a one-time reset code for this PC.","muted");
_ilbl.setWrapText(__c.True);
_ui._add((Object)(_titles.getObject()),(Object)(_ilbl.getObject()));
_ui._hgrow((Object)(_titles.getObject()));
_ui._add((Object)(_header.getObject()),(Object)(_titles.getObject()));
_modal.RunMethod("setTop",new Object[]{_header.getObject()});
_body = new JavaObject();
_body = _ui._newvbox(10);
_ui._addclass((Object)(_body.getObject()),"modal-body");
_ui._add((Object)(_body.getObject()),(Object)(_ui._lbl("1.  Send Norvale this request ("+_main._app_support_email+")","panel-title").getObject()));
_rowr = new JavaObject();
_rowr = _ui._newhbox(10);
_ui._align((Object)(_rowr.getObject()),"CENTER_LEFT");
_rl = new LabelWrapper();
_rl = _ui._lbl(_request,"login-title");
_ui._add((Object)(_rowr.getObject()),(Object)(_rl.getObject()));
_bcopy = new ButtonWrapper();
_bcopy.Initialize(ba,"arbtn");
_bcopy.setTag((Object)("copy"));
_ui._btn(_bcopy,"Copy request","copy","");
_ui._add((Object)(_rowr.getObject()),(Object)(_bcopy.getObject()));
_ui._add((Object)(_body.getObject()),(Object)(_rowr.getObject()));
_helpl = new LabelWrapper();
_helpl = _ui._lbl("Copy request puts the request, this PC's name and id on the clipboard - paste it into an email to Norvale. The same request stays here until it is used, so you can close this window while you wait.","muted small");
_helpl.setWrapText(__c.True);
_ui._add((Object)(_body.getObject()),(Object)(_helpl.getObject()));
_ui._add((Object)(_body.getObject()),(Object)(_ui._lbl("2.  Paste the reset code from Norvale","panel-title").getObject()));
// An empty event name means the text area raises no events; its text is read only by the two
// checks.
_tacode.Initialize(ba,"");
_tacode.setWrapText(__c.True);
_tacode.setPromptText("The long code from Norvale's email (line breaks don't matter)");
_ui._prefsize((javafx.scene.Node)(_tacode.getObject()),-1,90);
_ui._add((Object)(_body.getObject()),(Object)(_tacode.getObject()));
_bcheck = new ButtonWrapper();
_bcheck.Initialize(ba,"arbtn");
_bcheck.setTag((Object)("check"));
_ui._btn(_bcheck,"Check the code","check","");
_ui._add((Object)(_body.getObject()),(Object)(_bcheck.getObject()));
_lblmsg = _ui._lbl("","muted");
_lblmsg.setWrapText(__c.True);
_ui._add((Object)(_body.getObject()),(Object)(_lblmsg.getObject()));
// step 3 stays hidden until a valid code has been checked
_stepbox = _ui._newvbox(10);
_ui._add((Object)(_stepbox.getObject()),(Object)(_ui._lbl("3.  Choose the account and its new password","panel-title").getObject()));
_cbuser.Initialize(ba,"");
_ui._maxwidthinfinite((javafx.scene.control.Control)(_cbuser.getObject()));
_ui._add((Object)(_stepbox.getObject()),(Object)(_ui._field("Account (it becomes an active administrator)",(javafx.scene.Node)(_cbuser.getObject())).getObject()));
// Both password fields are created fresh on each show, replacing the fields set in class_globals.
_pfnew = _newpasswordfield();
_pfagain = _newpasswordfield();
_ui._add((Object)(_stepbox.getObject()),(Object)(_ui._field("New password (at least "+BA.NumberToString(_auth._min_password)+" characters)",(javafx.scene.Node)(_pfnew.getObject())).getObject()));
_ui._add((Object)(_stepbox.getObject()),(Object)(_ui._field("Repeat the new password",(javafx.scene.Node)(_pfagain.getObject())).getObject()));
_bset = new ButtonWrapper();
_bset.Initialize(ba,"arbtn");
_bset.setTag((Object)("set"));
_ui._btn(_bset,"Set the password","key","btn-primary");
_ui._add((Object)(_stepbox.getObject()),(Object)(_bset.getObject()));
// Hiding alone would still reserve space; turning managed off too removes step 3 from the layout,
// and showstep flips both together.
_stepbox.RunMethod("setVisible",new Object[]{(Object)(__c.False)});
_stepbox.RunMethod("setManaged",new Object[]{(Object)(__c.False)});
_ui._add((Object)(_body.getObject()),(Object)(_stepbox.getObject()));
_modal.RunMethod("setCenter",new Object[]{_ui._newscroll(_body.getObject()).getObject()});
_footer = new JavaObject();
_footer = _ui._newhbox(10);
_ui._addclass((Object)(_footer.getObject()),"modal-footer");
_bclose = new ButtonWrapper();
_bclose.Initialize(ba,"arbtn");
_bclose.setTag((Object)("close"));
_ui._btn(_bclose,"Close","","");
// As the cancel button it also responds to the Escape key, closing the window through the same
// click handler.
_ui._j(_bclose.getObject()).RunMethod("setCancelButton",new Object[]{(Object)(__c.True)});
_ui._add((Object)(_footer.getObject()),(Object)(_bclose.getObject()));
_modal.RunMethod("setBottom",new Object[]{_footer.getObject()});
// The whole layout fills the 640 by 640 root pane, and the anchors keep it stretched to the pane's
// edges.
_frm.getRootPane().AddNode((javafx.scene.Node)(_modal.getObject()),(int) (0),(int) (0),(int) (640),(int) (640));
_ui._anchor(_modal.getObject(),0,0,0,0);
_ui._sizelimits(_frm,640,640);
// In test mode the window is built but never shown, and the method returns an empty string.
if (_main._testmode) { 
return "";};
// Blocks until the window closes, whether by Close, Escape or a successful setpassword.
_frm.ShowAndWait();
return _done;
}
/**
 * Reveals or hides step 3, keeping visibility and layout participation in step.
 */
public String  _showstep(boolean _reveal) throws Exception{
_stepbox.RunMethod("setVisible",new Object[]{(Object)(_reveal)});
_stepbox.RunMethod("setManaged",new Object[]{(Object)(_reveal)});
return "";
}
/**
 * Records the sender and reports every sub name as not found.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
