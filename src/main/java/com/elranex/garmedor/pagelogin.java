/*
 * Builds and drives a JavaFX sign-in screen: a fixed-width card inside a root stack that is
 * rebuilt on every show call, either as a first-run form that creates the administrator account or
 * as a sign-in form. _initialize must run first to create the root and card. _show then clears and
 * refills the card, makes the root visible and queues a focus call. The Go button leads to
 * _submit, whose resumable state machine validates input, disables the button, pauses, calls the
 * auth module, and then shows an error or hands over to main's post-sign-in step. _busy is shared
 * by _submit and the reset button to block re-entry while an attempt runs.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.CheckboxWrapper;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.TextField;

public class pagelogin extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Static, so it is loaded once by the first instance's BA and reused by every later instance.
     */
    public static HashMap<String, Method> htSubs;
    public Common __c = null;
    public JFX _fx = null;
    public JavaObject _rootnode = null;
    public JavaObject _cardbox = null;
    public LabelWrapper _lblerr = null;
    public TextInputControlWrapper.TextFieldWrapper _tfuser = null;
    public TextInputControlWrapper.TextFieldWrapper _tfname = null;
    public TextInputControlWrapper.TextFieldWrapper _pfpass = null;
    public TextInputControlWrapper.TextFieldWrapper _pfconfirm = null;
    public CheckboxWrapper _chkremember = null;
    public ButtonWrapper _btngo = null;
    /**
     * True when auth reports no users; it selects the form layout, button text, focus target and
     * which auth call submit makes.
     */
    public boolean _firstrun = false;
    public boolean _busy = false;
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
     * Creates the BA only when this instance has none, then runs class_globals. In shell mode that
     * call goes through reflection, otherwise through raiseEvent2.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pagelogin", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", pagelogin.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

    public String _class_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
_rootnode = new JavaObject();
_cardbox = new JavaObject();
_lblerr = new anywheresoftware.b4j.objects.LabelWrapper();
_tfuser = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tfname = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_pfpass = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_pfconfirm = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_chkremember = new anywheresoftware.b4j.objects.CheckboxWrapper();
_btngo = new anywheresoftware.b4j.objects.ButtonWrapper();
_firstrun = false;
_busy = false;
return "";
}
/**
 * Appends a wrapping, full-width label to the card; warn adds the extra style class.
 */
public String  _addbanner(String _txt,boolean _warn) throws Exception{
anywheresoftware.b4j.objects.LabelWrapper _l = null;
_l = new anywheresoftware.b4j.objects.LabelWrapper();
_l = _ui._lbl(_txt,"banner");
if (_warn) { 
_ui._addclass(_l.getObject(),"banner-warn");};
_l.setWrapText(__c.True);
_ui._maxwidthinfinite(_l.getObject());
_ui._add(_cardbox.getObject(),_l.getObject());
return "";
}
/**
 * In first-run mode focus goes to the name field; otherwise it goes to the username if that is
 * empty, else to the password.
 */
public String  _focusfirst() throws Exception{
if (_firstrun) { 
_tfname.RequestFocus();}
else if(_tfuser.getText().equals("")) { 
_tfuser.RequestFocus();}
else {
_pfpass.RequestFocus();};
return "";
}
/**
 * The IsInitialized checks let this run before show has built the controls. Dropping the
 * default-button flag stops Enter from firing sign-in while hidden, and the password fields are
 * emptied so a reused page keeps no secrets.
 */
public String  _hide() throws Exception{
if (_btngo.IsInitialized()) { 
_ui._j(_btngo.getObject()).RunMethod("setDefaultButton",new Object[]{(Object)(__c.False)});};
if (_pfpass.IsInitialized()) { 
_pfpass.setText("");};
if (_pfconfirm.IsInitialized()) { 
_pfconfirm.setText("");};
_rootnode.RunMethod("setVisible",new Object[]{(Object)(__c.False)});
return "";
}
/**
 * The root starts hidden; show makes it visible.
 */
public String  _initialize(anywheresoftware.b4a.BA ba) throws Exception{
innerInitialize(ba);
JavaObject _region = null;
_rootnode = _ui._newstack();
_ui._addclass(_rootnode.getObject(),"login-bg");
_cardbox = _ui._newvbox(12);
_ui._addclass(_cardbox.getObject(),"login-card");
// Region.USE_PREF_SIZE keeps the card's height at its preferred size
_region = new JavaObject();
_region.InitializeStatic("javafx.scene.layout.Region");
_cardbox.RunMethod("setMaxSize",new Object[]{(Object)(430.0),(Object)(BA.ObjectToNumber(_region.GetField("USE_PREF_SIZE")))});
// Matches the 430 maximum width, so the card stays exactly 430 wide.
_cardbox.RunMethod("setPrefWidth",new Object[]{(Object)(430.0)});
_ui._add(_rootnode.getObject(),_cardbox.getObject());
_rootnode.RunMethod("setVisible",new Object[]{(Object)(__c.False)});
return "";
}
public boolean  _isshowing() throws Exception{
return BA.ObjectToBoolean(_rootnode.RunMethod("isVisible",(Object[])(__c.Null)));
}
public String  _lgbtn_click() throws Exception{
_submit();
return "";
}
/**
 * Ignored while a submit is running. The dialog returns a username, or an empty string when
 * nothing was reset, which ends here with no change. On success it audits the reset, fills the
 * username, clears the password and error, and focuses the password.
 */
public String  _lgreset_click() throws Exception{
adminreset _r = null;
String _uname = "";
if (_busy) { 
return "";};
_r = new adminreset();
_r._initialize(ba);
_uname = "";
_uname = _r._show();
if ((_uname).equals("")) { 
return "";};
_audit._rec("Sign-in","Administrator password reset",_uname,"with a Nordvale support code");
_tfuser.setText(_uname);
_pfpass.setText("");
_lblerr.setText("");
_main._toast("Password set for "+_uname+" - sign in with it","success");
_pfpass.RequestFocus();
return "";
}
/**
 * Creates a JavaFX PasswordField by reflection and wraps it as a TextFieldWrapper, which works
 * because PasswordField extends TextField; input is masked but uses the same text API.
 */
public TextInputControlWrapper.TextFieldWrapper  _newpasswordfield() throws Exception{
JavaObject _j = null;
_j = new JavaObject();
_j.InitializeNewInstance("javafx.scene.control.PasswordField",(Object[])(__c.Null));
return (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(),(TextField)(_j.getObject()));
}
public Object  _root() throws Exception{
return (Object)(_rootnode.getObject());
}
/**
 * If reading the accounts fails, the form falls back to sign-in mode. The error replaces the
 * caller's notice, so it appears as a warning banner.
 */
public String  _show(String _notice) throws Exception{
JavaObject _hb = null;
anywheresoftware.b4j.objects.ImageViewWrapper _img = null;
anywheresoftware.b4j.objects.LabelWrapper _l = null;
JavaObject _txt = null;
anywheresoftware.b4j.objects.ButtonWrapper _resetbtn = null;
_hb = new JavaObject();
_img = new anywheresoftware.b4j.objects.ImageViewWrapper();
_l = new anywheresoftware.b4j.objects.LabelWrapper();
_txt = new JavaObject();
_resetbtn = new anywheresoftware.b4j.objects.ButtonWrapper();
try {
_firstrun = _auth._nousers();
 } 
       catch (Exception e8) {
			ba.setLastException(e8);
_firstrun = __c.False;
_notice = "Can't read the accounts: "+__c.LastException(ba).getMessage();
 }
;
// The card is emptied first so repeated calls don't stack duplicate controls.
_ui._clear(_cardbox.getObject());
_hb = _ui._newhbox(12);
_ui._align(_hb.getObject(),"CENTER_LEFT");
_img.Initialize(ba,"");
_img.SetImage(_fx.LoadImage(__c.File.getDirAssets(),"logo.png").getObject());
_ui._fitimageview(_img,(double) (46),(double) (46));
_txt = _ui._newvbox((double) (0));
_ui._add(_txt.getObject(),_ui._lbl("Tidewell","login-title").getObject());
_ui._add(_txt.getObject(),_ui._lbl("ID Badge Designer  -  "+_main._app_version,"muted small").getObject());
_ui._add(_hb.getObject(),_img.getObject());
_ui._add(_hb.getObject(),_txt.getObject());
_ui._add(_cardbox.getObject(),_hb.getObject());
_l = new anywheresoftware.b4j.objects.LabelWrapper();
_l = _ui._lbl(BA.ObjectToString((_firstrun?"Welcome! Create the administrator account. The administrator adds the other users and can change every setting.":"Sign in to continue.")),"muted");
_l.setWrapText(__c.True);
_ui._add(_cardbox.getObject(),_l.getObject());
// Banners appear in order: notice, database startup warning, schema warning, each only when
// non-empty.
if ((_notice).equals("") == false) { 
_addbanner(_notice,__c.True);};
if ((_db._startupwarning).equals("") == false) { 
_addbanner(_db._startupwarning,__c.True);};
if ((_db._schemawarning).equals("") == false) { 
_addbanner(_db._schemawarning,__c.True);};
// Fresh controls on every show so earlier input isn't carried over; both password fields become
// new PasswordField instances.
_tfname.Initialize(ba,"");
_tfuser.Initialize(ba,"");
_pfpass = _newpasswordfield();
_pfconfirm = _newpasswordfield();
if (_firstrun) { 
_tfname.setPromptText("e.g. Jane Doe");
_ui._add(_cardbox.getObject(),_ui._field("Your name",_tfname.getObject()).getObject());
_tfuser.setPromptText("e.g. jdoe");
_ui._add(_cardbox.getObject(),_ui._field("Username",_tfuser.getObject()).getObject());
_ui._add(_cardbox.getObject(),_ui._field("Password (at least "+BA.NumberToString(_auth._min_password)+" characters)",_pfpass.getObject()).getObject());
_ui._add(_cardbox.getObject(),_ui._field("Repeat password",_pfconfirm.getObject()).getObject());
 }else {
// Prefills the last username, or "" when none is stored, so focusfirst can jump straight to the
// password.
_tfuser.setText(_db._localget("lastUser",""));
_ui._add(_cardbox.getObject(),_ui._field("Username",_tfuser.getObject()).getObject());
_ui._add(_cardbox.getObject(),_ui._field("Password",_pfpass.getObject()).getObject());
_chkremember.Initialize(ba,"");
_chkremember.setText("Keep me signed in on this PC");
_ui._add(_cardbox.getObject(),_chkremember.getObject());
 };
_lblerr = _ui._lbl("","field-error");
_lblerr.setWrapText(__c.True);
_ui._add(_cardbox.getObject(),_lblerr.getObject());
// Event name lgbtn routes clicks to _lgbtn_click, which calls _submit; as the default button,
// Enter also submits.
_btngo.Initialize(ba,"lgbtn");
_ui._btn(_btngo,BA.ObjectToString((_firstrun?"Create account and sign in":"Sign in")),BA.ObjectToString((_firstrun?"user":"check")),"btn-primary btn-lg");
_ui._maxwidthinfinite(_btngo.getObject());
_ui._j(_btngo.getObject()).RunMethod("setDefaultButton",new Object[]{(Object)(__c.True)});
_ui._add(_cardbox.getObject(),_btngo.getObject());
// Shows where the data lives; the forgotten-password hint is added only in sign-in mode.
_l = _ui._lbl(BA.ObjectToString((_db._shared?"Shared data: "+_db._datadir:"Data on this PC: "+_db._datadir))+BA.ObjectToString((_firstrun?"":"\nForgotten your password? An administrator can reset it (profile menu > Manage users).")),"muted small");
_l.setWrapText(__c.True);
_ui._add(_cardbox.getObject(),_l.getObject());
// The code-based reset is offered only when accounts exist.
if (__c.Not(_firstrun)) { 
_resetbtn = new anywheresoftware.b4j.objects.ButtonWrapper();
_resetbtn.Initialize(ba,"lgreset");
_ui._btn(_resetbtn,"No administrator can sign in? Reset with a code from Nordvale","key","btn-ghost");
_ui._add(_cardbox.getObject(),_resetbtn.getObject());
 };
_busy = __c.False;
_rootnode.RunMethod("setVisible",new Object[]{(Object)(__c.True)});
// Deferred so focusing happens after the current event finishes and the new controls are in the
// scene.
__c.CallSubDelayed(ba,this,"FocusFirst");
return "";
}
public void  _submit() throws Exception{
ResumableSub_Submit rsub = new ResumableSub_Submit(this);
rsub.resume(ba, null);
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "FOCUSFIRST"))
	return _focusfirst();
if (BA.fastSubCompare(sub, "ROOT"))
	return _root();
return BA.SubDelegator.SubNotFound;
}
// Submit as a resumable state machine: it sleeps once before creating the account or signing in.
public static class ResumableSub_Submit extends BA.ResumableSub {
public ResumableSub_Submit(com.elranex.garmedor.pagelogin parent) {
this.parent = parent;
}
com.elranex.garmedor.pagelogin parent;
/**
 * Holds the button's original caption so it can be restored after the attempt.
 */
String _caption = "";
String _err = "";

/**
 * Each case sets the next state before acting; a return suspends or ends the run, and state -1
 * means finished.
 */
@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        try {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
break;

case 1:
this.state = 6;
// A click during a running attempt goes to state 3, which returns without doing anything.
if (parent._busy) { 
this.state = 3;
}
break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
parent._lblerr.setText("");
break;

case 7:
this.state = 17;
// Only sign-in mode checks fields here; in first-run mode, createfirstadmin's returned message
// reports bad input.
if (Common.Not(parent._firstrun)) { 
this.state = 9;
}
break;

case 9:
this.state = 10;
break;

case 10:
this.state = 13;
// Trimmed, so a username of spaces counts as empty; the password is not trimmed.
if ((parent._tfuser.getText().trim()).equals("")) { 
this.state = 12;
}
break;

case 12:
this.state = 13;
parent._lblerr.setText("Enter your username.");
parent._tfuser.RequestFocus();
return;

case 13:
this.state = 16;
// An empty password only moves focus to the field, with no message.
if ((parent._pfpass.getText()).equals("")) { 
this.state = 15;
}
break;

case 15:
this.state = 16;
parent._pfpass.RequestFocus();
return;

case 16:
this.state = 17;
break;

case 17:
this.state = 18;
parent._busy = Common.True;
parent._btngo.setEnabled(Common.False);
_caption = "";
_caption = parent._btngo.getText();
parent._btngo.setText(BA.ObjectToString((parent._firstrun?(Object)("Creating account..."):(Object)("Signing in..."))));
// The 30 ms sleep yields to the UI thread so the disabled button and new caption are drawn before
// the blocking auth call; it resumes at state 38.
Common.Sleep(ba,this,30);
this.state = 38;
return;
case 38:
this.state = 18;
_err = "";
break;

case 18:
this.state = 29;
// From here on, exceptions thrown by the auth calls are routed by the catch block below to state
// 28.
this.catchState = 28;
this.state = 20;
break;

case 20:
this.state = 21;
this.catchState = 28;
break;

case 21:
this.state = 26;
if (parent._firstrun) { 
this.state = 23;
}else {
this.state = 25;
}
break;

case 23:
this.state = 26;
// An empty return is treated as success: state 30 goes on to aftersignin only when _err is empty.
_err = parent._auth._createfirstadmin(parent._tfuser.getText(),parent._tfname.getText(),parent._pfpass.getText(),parent._pfconfirm.getText());
break;

case 25:
this.state = 26;
_err = parent._auth._signin(parent._tfuser.getText(),parent._pfpass.getText(),parent._chkremember.getChecked());
break;

case 26:
this.state = 29;
break;

case 28:
this.state = 29;
this.catchState = 0;
// A thrown exception becomes an ordinary error message, so it follows the same display path as a
// rejected sign-in.
_err = "Can't reach the ID Badge Designer database: "+Common.LastException(ba).getMessage();
break;

case 29:
// Reached on success, on a returned error and after an exception. It restores the caption,
// re-enables the button and clears _busy, so a failed attempt can be retried.
this.state = 30;
this.catchState = 0;
parent._btngo.setText(_caption);
parent._btngo.setEnabled(Common.True);
parent._busy = Common.False;
break;

case 30:
this.state = 37;
// A non-empty error is shown and the run stops at state 36 without signing in.
if ((_err).equals("") == false) { 
this.state = 32;
}
break;

case 32:
this.state = 33;
parent._lblerr.setText(_err);
break;

case 33:
this.state = 36;
// A failed sign-in clears and refocuses the password; first-run mode keeps all fields so the user
// can correct them.
if (parent._firstrun==Common.False) { 
this.state = 35;
}
break;

case 35:
this.state = 36;
parent._pfpass.setText("");
parent._pfpass.RequestFocus();
break;

case 36:
this.state = 37;
return;

case 37:
this.state = -1;
// Reached only when _err is empty.
parent._main._aftersignin();
break;
}
        } catch (Exception e) {
            // catchState 0 means no handler is active, so the exception propagates. Otherwise it
            // jumps to the catch state and records the exception for LastException to read.
            if (this.catchState == 0)
                throw e;
            this.state = this.catchState;
            ba.setLastException(e);
        }
}
}
}
}
