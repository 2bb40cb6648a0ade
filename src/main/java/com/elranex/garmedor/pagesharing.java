/*
 * Builds and runs the Sharing page, where the active data source can be set up for sharing and
 * connected to other databases, and where invitations between companies are managed. _initialize
 * lays out four cards. _refresh reads state from the sharing module, updates the labels and
 * buttons, and rebuilds the partner, available and company tables. Every toolbar button raises the
 * same "tb" click, and _tb_click dispatches on the button's tag. It refuses all clicks while
 * _working is set. Longer actions run as resumable state machines: each sets _working around its
 * awaited sharing call, then ends with _refresh or a quiet server check.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.Button;

/**
 * One page object. It implements SubDelegator so that callSub can reach a fixed set of its methods
 * by name.
 */
public class pagesharing extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Static, so every instance shares it. It is filled from the first instance's class and handed
     * to the BA of each later instance.
     */
    public static HashMap<String, Method> htSubs;
    /**
     * Creates the FxBA only when this instance has none yet. It then always runs class_globals,
     * either by reflection in shell mode or through raiseEvent2, so every field is reset to a
     * fresh wrapper before _initialize builds the page.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (this.ba == null) {
            this.ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pagesharing", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(this.getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            this.getClass().getMethod("_class_globals", com.elranex.garmedor.pagesharing.class).invoke(this, new Object[] {null});
        } else
            this.ba.raiseEvent2(null, true, "class_globals", false);
    }
    public Common __c = null;
    public JFX _fx = null;
    public JavaObject _rootnode = null;
    public LabelWrapper _lblstatus = null;
    public LabelWrapper _lblthis = null;
    public LabelWrapper _lblcode = null;
    public ButtonWrapper _btnsetup = null;
    public ButtonWrapper _btnrename = null;
    public ButtonWrapper _btncheck = null;
    public ButtonWrapper _btnstop = null;
    public TableViewWrapper _tvpartners = null;
    public TableViewWrapper _tvavail = null;
    public TableViewWrapper _tvcompanies = null;
    public LabelWrapper _lblpartnersnote = null;
    public LabelWrapper _lblavailnote = null;
    public LabelWrapper _lblcompaniesnote = null;
    /**
     * Guard flag. It is set to true just before each awaited sharing call and to false once the
     * result arrives. While it is true, _tb_click rejects every button and _checkquietly does
     * nothing.
     */
    public boolean _working = false;
    /**
     * Id of the active data source. It is reread from main only at the start of _refresh, so every
     * action uses the value from the most recent refresh.
     */
    public int _srcid = 0;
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
     * Refreshes first so the page shows local state at once. It then starts a quiet server check,
     * which returns without doing anything if a check ran within the last minute or another action
     * is running.
     */
    public String  _activate() throws Exception{
_refresh();
_checkquietly();
return "";
}
/**
 * Starts the resumable run and returns at its first wait. The accept flag chooses both the dialog
 * wording and the answer sent.
 */
public void  _answerinvite(boolean _accept) throws Exception{
ResumableSub_AnswerInvite rsub = new ResumableSub_AnswerInvite(this,_accept);
rsub.resume(ba, null);
}
/**
 * State machine for answering an invitation. Each case sets the next state and breaks to loop
 * again, and a return inside a case suspends or ends the run. After the awaited answer completes,
 * the run resumes at case 37 with the result in result[0].
 */
public static class ResumableSub_AnswerInvite extends BA.ResumableSub {
public ResumableSub_AnswerInvite(com.elranex.garmedor.pagesharing parent,boolean _accept) {
this.parent = parent;
this._accept = _accept;
}
com.elranex.garmedor.pagesharing parent;
boolean _accept;
Map _p = null;
com.elranex.garmedor.dialog _d = null;
String _msg = "";
Map _res = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
_p = new Map();
// When no company row is selected, _selectedcompany shows a toast and returns an uninitialized
// map, which makes case 1 end the run.
_p = parent._selectedcompany();
if (true) break;

case 1:
this.state = 6;
if (_p.IsInitialized()==Common.False) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
if (true) break;

case 7:
// only an incoming invitation that still waits for an answer
this.state = 10;
// Only a row whose dir is "in" and whose status is "asked" can be answered. Outgoing invitations
// and approved companies get the toast below.
if ((parent._db._nz(_p.Get((Object)("dir")))).equals("in")==false || (parent._db._nz(_p.Get((Object)("status")))).equals("asked")==false) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 10;
parent._main._toast("That isn't an invitation waiting for your answer","");
return;

case 10:
this.state = 11;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,BA.ObjectToString(_accept ? (Object)("Accept the invitation") : (Object)("Decline the invitation")),parent._db._nz(_p.Get((Object)("company"))),(double)(540));
_msg = (parent._db._nz(_p.Get((Object)("company"))))+" ("+(parent._db._nz(_p.Get((Object)("email"))))+") would like to share cardholder changes with you.";
if (true) break;

case 11:
this.state = 16;
// The other company's note is appended only when it is not empty.
if ((parent._db._nz(_p.Get((Object)("note")))).equals("")==false) { 
this.state = 13;
}if (true) break;

case 13:
this.state = 16;
_msg = _msg+Common.CRLF+Common.CRLF+"Their note: "+(parent._db._nz(_p.Get((Object)("note"))));
if (true) break;

case 16:
this.state = 17;
if (true) break;

case 17:
this.state = 22;
if (_accept) { 
this.state = 19;
}if (true) break;

case 19:
this.state = 22;
_msg = _msg+Common.CRLF+Common.CRLF+"Accepting lets your databases and theirs see each other on the Sharing page. Nothing is shared until a database is connected - by you or by them - and every change waits for review.";
if (true) break;

case 22:
this.state = 23;
if (true) break;

case 23:
this.state = 28;
// The third confirm argument is true when declining and false when accepting. If the user cancels,
// the run ends and no check is started.
if (Common.Not(_d._confirm(_msg,BA.ObjectToString(_accept ? (Object)("Accept") : (Object)("Decline")),Common.Not(_accept)))) { 
this.state = 25;
}if (true) break;

case 25:
this.state = 28;
return;

case 28:
this.state = 29;
parent._working = Common.True;
// Suspends the run until the sharing module's answer raises "complete". _working stays true in the
// meantime, so no other button can start an action.
Common.WaitFor("complete", ba, this, parent._sharing._answer(BA.ObjectToLongNumber(_p.Get((Object)("id"))),_accept,parent._db._nz(_p.Get((Object)("company")))));
this.state = 37;
return;
case 37:
this.state = 29;
_res = (Map) result[0];
parent._working = Common.False;
if (true) break;

case 29:
this.state = 36;
// An uninitialized result map means there was no usable reply. In that case the error text comes
// from sharing._lasterror instead of the map's "error" entry.
if (_res.IsInitialized() && parent._db._istrue(_res.Get((Object)("ok")))) { 
this.state = 31;
}else {
this.state = 33;
}if (true) break;

case 31:
this.state = 36;
parent._main._toast(parent._db._nz(_res.Get((Object)("message"))),"success");
if (true) break;

case 33:
this.state = 36;
parent._main._toast(BA.ObjectToString((_res.IsInitialized()?parent._db._nz(_res.Get((Object)("error"))):parent._sharing._lasterror)),"error");
if (true) break;

case 36:
this.state = -1;
// Runs after both success and failure. It sends hello without the one-minute limit, so the company
// table shows the new status straight away.
parent._checkquietlynow();
if (true) break;
}
}
}
}
public void  _complete(Map _r) throws Exception{
}
public void  _checknow() throws Exception{
ResumableSub_CheckNow rsub = new ResumableSub_CheckNow(this);
rsub.resume(ba, null);
}
/**
 * State machine for Check now. When this PC has no sharing points, only hello is sent: any error
 * is toasted and the run ends at case 15. The full check at case 16 is reached only when points
 * exist.
 */
public static class ResumableSub_CheckNow extends BA.ResumableSub {
public ResumableSub_CheckNow(com.elranex.garmedor.pagesharing parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesharing parent;
boolean _ok;
boolean _ok2;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 6;
// _needlicence shows its own dialog and returns true when sharing is not allowed, so the run
// simply stops.
if (parent._needlicence()) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
if (true) break;

case 7:
this.state = 16;
if (parent._sharing._haspoints()==Common.False) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 10;
parent._working = Common.True;
Common.WaitFor("complete", ba, this, parent._sharing._hello());
this.state = 25;
return;
case 25:
this.state = 10;
_ok = (Boolean) result[0];
parent._working = Common.False;
// Refreshes before the ok test so the status line is updated even when hello failed.
parent._refresh();
if (true) break;

case 10:
this.state = 15;
if (_ok==Common.False) { 
this.state = 12;
}if (true) break;

case 12:
this.state = 15;
parent._main._toast(parent._sharing._lasterror,"error");
if (true) break;

// Ends the run whether hello succeeded or not. A PC without points therefore never reaches
// sharing._checknow.
case 15:
this.state = 16;
return;

case 16:
this.state = 17;
parent._main._toast("Checking for changes...","");
// This text shows only while the check runs; the _refresh after the wait replaces the status line.
parent._lblstatus.setText("Checking...");
parent._working = Common.True;
Common.WaitFor("complete", ba, this, parent._sharing._checknow(Common.True));
this.state = 26;
return;
case 26:
this.state = 17;
_ok2 = (Boolean) result[0];
parent._working = Common.False;
parent._refresh();
if (true) break;

case 17:
this.state = 24;
if (_ok2) { 
this.state = 19;
}else {
this.state = 21;
}if (true) break;

case 19:
this.state = 24;
parent._main._toast("Checked - "+parent._sharing._lastnote,"success");
if (true) break;

case 21:
this.state = 24;
// Uses the sharing module's last error when there is one, otherwise a fixed message about the
// server.
parent._main._toast(BA.ObjectToString((!(parent._sharing._lasterror).equals("")?parent._sharing._lasterror:"The licence server can't be reached")),"error");
if (true) break;

case 24:
this.state = -1;
if (true) break;
}
}
}
}
public void  _checkquietly() throws Exception{
ResumableSub_CheckQuietly rsub = new ResumableSub_CheckQuietly(this);
rsub.resume(ba, null);
}
/**
 * Background check with no toast. It does nothing while the sharing module is busy or this page is
 * working, or when the last check was less than 60000 ms ago.
 */
public static class ResumableSub_CheckQuietly extends BA.ResumableSub {
public ResumableSub_CheckQuietly(com.elranex.garmedor.pagesharing parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesharing parent;
boolean _ok;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 6;
if (parent._sharing._busy || parent._working) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
if (true) break;

case 7:
// checked within the last minute: nothing to do
this.state = 12;
// Times are in milliseconds. With the last check at 10:00:00 and now at 10:00:45, the difference
// is 45000 and the run stops. At 10:01:00.001 it is 60001 and hello is sent. A last check of 0
// always passes.
if (DateTime.getNow()-parent._sharing._lastcheck<60000L) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 12;
return;

case 12:
this.state = -1;
parent._working = Common.True;
Common.WaitFor("complete", ba, this, parent._sharing._hello());
this.state = 13;
return;
case 13:
this.state = -1;
_ok = (Boolean) result[0];
parent._working = Common.False;
parent._refresh();
if (true) break;
}
}
}
}
public void  _checkquietlynow() throws Exception{
ResumableSub_CheckQuietlyNow rsub = new ResumableSub_CheckQuietlyNow(this);
rsub.resume(ba, null);
}
/**
 * Same hello and refresh as ResumableSub_CheckQuietly, but without the busy and one-minute guards.
 * Actions that change things on the server call it so the tables show the change immediately.
 */
public static class ResumableSub_CheckQuietlyNow extends BA.ResumableSub {
public ResumableSub_CheckQuietlyNow(com.elranex.garmedor.pagesharing parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesharing parent;
boolean _ok;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = -1;
parent._working = Common.True;
Common.WaitFor("complete", ba, this, parent._sharing._hello());
this.state = 1;
return;
case 1:
this.state = -1;
_ok = (Boolean) result[0];
parent._working = Common.False;
parent._refresh();
if (true) break;
}
}
}
}
/**
 * Runs from innerInitialize on every initialization. It replaces the controls with fresh,
 * uninitialized wrappers and resets _working and _srcid. _initialize then builds the real
 * controls.
 */
public String  _class_globals() throws Exception{
_fx = new JFX();
_rootnode = new JavaObject();
_lblstatus = new LabelWrapper();
_lblthis = new LabelWrapper();
_lblcode = new LabelWrapper();
_btnsetup = new ButtonWrapper();
_btnrename = new ButtonWrapper();
_btncheck = new ButtonWrapper();
_btnstop = new ButtonWrapper();
_tvpartners = new TableViewWrapper();
_tvavail = new TableViewWrapper();
_tvcompanies = new TableViewWrapper();
_lblpartnersnote = new LabelWrapper();
_lblavailnote = new LabelWrapper();
_lblcompaniesnote = new LabelWrapper();
_working = false;
_srcid = 0;
return "";
}
public void  _connectone() throws Exception{
ResumableSub_ConnectOne rsub = new ResumableSub_ConnectOne(this);
rsub.resume(ba, null);
}
/**
 * State machine for connecting to the selected available database. It checks in order: the
 * licence, that this data source has its own point, and that a row is selected. It then asks for
 * confirmation, awaits sharing._connect, and refreshes whatever the outcome.
 */
public static class ResumableSub_ConnectOne extends BA.ResumableSub {
public ResumableSub_ConnectOne(com.elranex.garmedor.pagesharing parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesharing parent;
String _pid = "";
Map _v = null;
com.elranex.garmedor.dialog _d = null;
String _err = "";

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 6;
if (parent._needlicence()) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
if (true) break;

case 7:
this.state = 10;
// An empty map from _pointof means this data source has not been set up. _refresh uses the same
// size test.
if (parent._sharing._pointof(parent._srcid).getSize()==0) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 10;
parent._main._toast("Set up sharing for this database first","");
return;

case 10:
this.state = 13;
if (parent._tvavail.getSelectedRow()<0) { 
this.state = 12;
}if (true) break;

case 12:
this.state = 13;
parent._main._toast("Select a database first","");
return;

case 13:
this.state = 14;
// The last element of each available row is the pid put there by _fillavail. That pid then fetches
// the entry's details from the server information through _visible.
_pid = BA.ObjectToString(parent._ui._rowkey(parent._tvavail.getSelectedRowValues()));
_v = new Map();
_v = parent._sharing._visible(_pid);
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Connect",parent._db._nz(_v.Get((Object)("label"))),(double)(560));
_d._seticon("share");
if (true) break;

case 14:
this.state = 19;
// The security code is computed by main's engine method shareFingerprint from the entry's "pub"
// value, so the user can compare it before connecting.
if (_d._confirm("Share cardholder changes between this database and "+"\""+parent._db._nz(_v.Get((Object)("label")))+"\" "+"("+parent._db._nz(_v.Get((Object)("company")))+")?"+Common.CRLF+Common.CRLF+"Its security code: "+BA.ObjectToString(parent._main._eng.RunMethod("shareFingerprint",new Object[]{_v.Get((Object)("pub"))}))+Common.CRLF+Common.CRLF+"First both databases compare their lists - people both have are matched by Employee ID (or by name). Then each side reviews what the other has: new people, different details, photos. Nothing is written until you apply it.","Connect",Common.False)==Common.False) { 
this.state = 16;
}if (true) break;

case 16:
this.state = 19;
return;

case 19:
this.state = 20;
parent._working = Common.True;
// The result is text. Empty or "-" counts as success, and any other text is an error message.
Common.WaitFor("complete", ba, this, parent._sharing._connect(parent._srcid,_pid));
this.state = 26;
return;
case 26:
this.state = 20;
_err = (String) result[0];
parent._working = Common.False;
if (true) break;

case 20:
// "-" means nothing had to be sent
this.state = 25;
// For example, "" and "-" both lead to the Connected toast, while "timeout" leads to "Connected,
// but sending failed for now: timeout".
if (_err.equals("")==Common.False && _err.equals("-")==Common.False) { 
this.state = 24;
}else {
this.state = 22;
}if (true) break;

case 22:
this.state = 25;
parent._main._toast("Connected - "+parent._db._nz(_v.Get((Object)("label")))+" compares the lists when it next checks (within 5 minutes while it is open)","success");
if (true) break;

case 24:
this.state = 25;
parent._main._toast("Connected, but sending failed for now: "+_err,"error");
if (true) break;

case 25:
this.state = -1;
// Runs after either toast, since the connection is recorded in both cases.
parent._refresh();
if (true) break;
}
}
}
}
/**
 * Disconnects without any server wait, so _working is neither needed nor changed. When no partner
 * is selected, _selectedpartner has already shown a toast and returned "".
 */
public String  _disconnectone() throws Exception{
String _pid = "";
String _label = "";
com.elranex.garmedor.dialog _d = null;
_pid = _selectedpartner();
if ((_pid).equals("")) { 
return "";}
_label = _sharing._partnerlabel(_srcid,_pid);
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Disconnect",_label,(double)(520));
if (Common.Not(_d._confirm("This database stops sharing with "+"\""+_label+"\""+": what it sends is ignored and its changes waiting for review are removed. The cardholders stay as they are."+Common.CRLF+Common.CRLF+"Connect again later to start again (people both have are recognised).","Disconnect",Common.True))) { 
return "";}
// Reached only after the confirm returns true. The table is then rebuilt so the row disappears.
_sharing._disconnect(_srcid,_pid);
_refresh();
return "";
}
public void  _endcompany() throws Exception{
ResumableSub_EndCompany rsub = new ResumableSub_EndCompany(this);
rsub.resume(ba, null);
}
/**
 * State machine for ending sharing with the selected company. It confirms, awaits
 * sharing._endcompany with the company's id and name, toasts the outcome and always finishes with
 * a forced quiet check.
 */
public static class ResumableSub_EndCompany extends BA.ResumableSub {
public ResumableSub_EndCompany(com.elranex.garmedor.pagesharing parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesharing parent;
Map _p = null;
com.elranex.garmedor.dialog _d = null;
Map _res = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
_p = new Map();
_p = parent._selectedcompany();
if (true) break;

case 1:
this.state = 6;
if (_p.IsInitialized()==Common.False) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Stop sharing with a company",parent._db._nz(_p.Get((Object)("company"))),(double)(540));
if (true) break;

case 7:
this.state = 12;
if (_d._confirm("Stop sharing with "+parent._db._nz(_p.Get((Object)("company")))+"? Your databases and theirs no longer see each other, and packages waiting between you are deleted on the server. The cardholders stay as they are.","Stop sharing",Common.True)==Common.False) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 12;
return;

case 12:
this.state = 13;
parent._working = Common.True;
// The company's "id" entry is converted to a long before it is passed.
Common.WaitFor("complete", ba, this, parent._sharing._endcompany(BA.ObjectToLongNumber(_p.Get((Object)("id"))),parent._db._nz(_p.Get((Object)("company")))));
this.state = 21;
return;
case 21:
this.state = 13;
_res = (Map) result[0];
parent._working = Common.False;
if (true) break;

case 13:
this.state = 20;
if (_res.IsInitialized() && parent._db._istrue(_res.Get((Object)("ok")))) { 
this.state = 15;
}else {
this.state = 17;
}if (true) break;

case 15:
this.state = 20;
parent._main._toast("Sharing with "+parent._db._nz(_p.Get((Object)("company")))+" stopped","success");
if (true) break;

case 17:
this.state = 20;
// Error text comes from the reply map when there was one, otherwise from sharing._lasterror.
parent._main._toast(BA.ObjectToString((_res.IsInitialized()?parent._db._nz(_res.Get((Object)("error"))):parent._sharing._lasterror)),"error");
if (true) break;

case 20:
this.state = -1;
parent._checkquietlynow();
if (true) break;
}
}
}
}
/**
 * Rebuilds the table of databases that can be connected. From the server's "points" list it leaves
 * out this data source's own pid, pids it already shares with, and any pid that already has a
 * local share_point row. Each row is label, company, licence kind, last seen, app and pid, with
 * the pid as the sixth element behind the five visible columns.
 */
public String  _fillavail(boolean _hasownpoint,Map _ownpoint) throws Exception{
BA.IterableList _pts = null;
Map _p = null;
Map _ownlisted = null;
String _ownpid = "";
String _pid = "";
BA.IterableList _partners = null;
long _seen = 0L;
_tvavail.getItems().Clear();
// Without server information the table stays empty, and its placeholder text shows.
if (_sharing._info.IsInitialized()==Common.False) { 
return "";}
// databases this one already shares with are not offered again
_ownlisted = new Map();
_ownlisted.Initialize();
// Partners are gathered only when this data source has a point. Partners in state "off" are left
// out of the set, so they can be offered again.
if (_hasownpoint) { 
_partners = _sharing._partners(_srcid);
{
final int limit18 = _partners.getSize();
for (int _i = 0;_i < limit18 ;_i++) {
_p = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_partners.Get(_i)));
if ((_db._nz(_p.Get((Object)("state"))).equals("off")==false)) { 
_ownlisted.Put((Object)(_db._nz(_p.Get((Object)("pid")))),(Object)(Common.True));}
 }
}
}
_ownpid = _db._nz(_ownpoint.Get((Object)("pid")));
_pts = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_sharing._info.Get((Object)("points"))));
{
int groupLen20 = _pts.getSize();
for (int index20 = 0;index20 < groupLen20;index20++){
_p = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_pts.Get(index20)));
_pid = _db._nz(_p.Get((Object)("pid")));
// our own point
if ((_pid).equals(_ownpid)) { 
continue;}
if (_ownlisted.ContainsKey((Object)(_pid))) { 
continue;}
// Runs one COUNT query per point. The row is added only when the result equals "0", that is, when
// no local share_point row has this pid.
if ((_db._scalar("SELECT COUNT(*) FROM share_point WHERE pid = ?",Common.ArrayToList(new Object[]{(Object)(_pid)})).equals(BA.NumberToString(0)))) { 
// A missing lastSeen defaults to 0, which leaves the cell empty. Otherwise the date is followed by
// the first five characters of the time text, so a time of "14:32:07" shows as "14:32".
_seen = BA.ObjectToLongNumber(_p.GetDefault((Object)("lastSeen"),(Object)(0)));
_tvavail.getItems().Add((Object)(new Object[]{_p.Get((Object)("label")),_p.Get((Object)("company")),BA.ObjectToString(_db._istrue(_p.Get((Object)("own")))?(Object)("Yours"):(Object)("Shared company")),(Object)((_seen>0?BA.ObjectToString(DateTime.Date(_seen))+" "+DateTime.Time(_seen).substring((int) (0),(int) (5)):"")),_p.Get((Object)("app")),(Object)(_pid)}));
 }
 }
}
return "";
}
/**
 * Rebuilds the company table from the server's "partners" list. Status "approved" shows as
 * "Sharing". Any other status shows as "Invited you - Accept or Decline" when dir is "in",
 * otherwise as waiting for them. A created value of 0 or a missing one leaves Since empty.
 */
public String  _fillcompanies() throws Exception{
BA.IterableList _ps = null;
Map _p = null;
String _status = "";
long _created = 0L;
_tvcompanies.getItems().Clear();
if (_sharing._info.IsInitialized()==Common.False) { 
return "";}
_ps = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_sharing._info.Get((Object)("partners"))));
{
int groupLen3 = _ps.getSize();
for (int index3 = 0;index3 < groupLen3;index3++){
_p = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_ps.Get(index3)));
_status = _db._nz(_p.Get((Object)("status")));
if ((_status).equals("approved")) { 
_status = "Sharing";
 }else {
if ((_db._nz(_p.Get((Object)("dir")))).equals("in")) { 
_status = "Invited you - Accept or Decline";}
else {
_status = "Invited - waiting for them to accept";}
 }
_created = BA.ObjectToLongNumber(_p.GetDefault((Object)("created"),(Object)(0)));
// The last element is the whole company map, so _selectedcompany can later read its id, dir,
// status, note and email.
_tvcompanies.getItems().Add((Object)(new Object[]{_p.Get((Object)("company")),_p.Get((Object)("email")),(Object)(_status),(Object)((_created>0?DateTime.Date(_created):"")),(Object)(_p.getObject())}));
 }
}
return "";
}
/**
 * Rebuilds the partner table for the active data source and keeps the user's selection. Partners
 * in state "off" are skipped. When server information is loaded, a partner the server no longer
 * lists shows "Not shared any more" under Sending. A changed key replaces the security code cell
 * with "CHANGED - check" and the new code, and is counted for the note.
 */
public String  _fillpartners(boolean _haspoint) throws Exception{
Object _key = null;
int _changed = 0;
Map _p = null;
int _review = 0;
String _send = "";
int _visible = 0;
String _fp = "";
String _note = "";
// Reads the selected key before the clear, because clearing the items drops the selection.
_key = _ui._rowkey(_tvpartners.getSelectedRowValues());
_tvpartners.getItems().Clear();
if (_haspoint==Common.False) { 
_lblpartnersnote.setText("");
return "";
 }
_changed = 0;
{
BA.IterableList group5 = _sharing._partners(_srcid);
int groupLen5 = group5.getSize();
for (int index5 = 0;index5 < groupLen5;index5++){
_p = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group5.Get(index5)));
if ((_db._nz(_p.Get((Object)("state"))).equals("off"))) { 
continue;}
// A count of 0 is shown as an empty cell: 3 waiting changes show 3, and none shows nothing.
_review = (int) (BA.ObjectToNumber(_p.Get((Object)("review"))));
_send = BA.ObjectToString(_db._istrue(_p.Get((Object)("auto")))?(Object)("Automatic"):(Object)("When I choose"));
if (_sharing._info.IsInitialized()) { 
_visible = _sharing._visible(BA.ObjectToString(_p.Get((Object)("pid")))).getSize();
if (_visible==0) { 
_send = "Not shared any more";}
 }
_fp = _db._nz(_p.Get((Object)("fp")));
if (_db._istrue(_p.Get((Object)("keyChanged")))) { 
_fp = "CHANGED - check "+_db._nz(_p.Get((Object)("newFp")));
_changed = (int) (_changed+1);
 }
// Seven visible columns plus the pid as the eighth element. _selectedpartner, _testaction and the
// reselection below all rely on it.
_tvpartners.getItems().Add((Object)(new Object[]{_p.Get((Object)("label")),_p.Get((Object)("company")),(Object)((_review>0 ? (Object)(_review) : (Object)(""))),(Object)(_shorttime(_p.Get((Object)("last_in")))),(Object)(_shorttime(_p.Get((Object)("last_out")))),(Object)(_send),(Object)(_fp),_p.Get((Object)("pid"))}));
 }
}
// keep the earlier selection after the rows are rebuilt
if (_key!= null) { 
_ui._tableselectkey(_tvpartners,_key);}
_note = "Automatic: this database's changes go to it every 5 minutes while someone is signed in, and what it sends is collected. Changes it sends always wait for review.";
// With one or more changed codes, the warning is put in front of the usual note about automatic
// sending.
if (_changed>0) { 
_note = "A database's security code has changed - nothing is exchanged with it until you check the new code with them and choose Trust new security code. "+_note;}
_lblpartnersnote.setText(_note);
return "";
}
/**
 * innerInitialize must run first, because it resets every control field. The page is an outer vbox
 * holding a banner and four cards: this database, connected databases, available databases and
 * companies. The three tables get the event prefixes "tvp", "tva" and "tvc". Only setup, check,
 * rename and stop are kept in fields; the other buttons act through their tags alone.
 */
public String  _initialize(BA ba) throws Exception{
innerInitialize(ba);
JavaObject _toolbar = null;
JavaObject _card = null;
JavaObject _outer = null;
LabelWrapper _banner = null;
int[] _cw = null;
_outer = _ui._newvbox((double)(16));
_ui._padding(_outer.getObject(),(double)(0),(double)(4),(double)(8),(double)(0));
_banner = _ui._lbl("Share cardholder changes with another ID Badge Designer database - another site of yours, or another company you work with. Only the changes travel: people added, details changed, photos and people removed. Nothing is written here until you review it. Packages are encrypted on this PC for the other database alone; the Brightmoor server passes them on and deletes them once they are collected.","banner");
_banner.setWrapText(Common.True);
_ui._add(_outer.getObject(),_banner.getObject());
_card = _ui._card("This database");
_lblthis = _ui._lbl("","");
_lblthis.setWrapText(Common.True);
_ui._add(_card.getObject(),_lblthis.getObject());
_lblcode = _ui._lbl("","muted");
_lblcode.setWrapText(Common.True);
_ui._add(_card.getObject(),_lblcode.getObject());
_toolbar = _ui._newtoolbar();
_btnsetup = _tb(_toolbar,"setup","Set up sharing for this database","share","btn-primary");
_btncheck = _tb(_toolbar,"check","Check now","refresh","");
_btnrename = _tb(_toolbar,"rename","Rename","edit","");
_btnstop = _tb(_toolbar,"stop","Stop sharing this database","close","");
_ui._add(_card.getObject(),_toolbar.getObject());
_lblstatus = _ui._lbl("","muted");
_lblstatus.setWrapText(Common.True);
_ui._add(_card.getObject(),_lblstatus.getObject());
_ui._add(_outer.getObject(),_card.getObject());
_card = _ui._card("Databases this one shares with");
// The "tvp" prefix routes double clicks to _tvp_mouseclicked.
_tvpartners.Initialize(this.ba,"tvp");
_tvpartners.SetColumns(Common.ArrayToList(new String[]{"Database","Company","To review","Last received","Last sent","Sending","Security code"}));
// One width per column, in the order of SetColumns above. The loop runs over indexes 0 to 6, so
// the two arrays must stay the same length.
_cw = new int[]{(int) (240),(int) (180),(int) (90),(int) (140),(int) (140),(int) (120),(int) (150)};
{
final int limit37 = (int) (_cw.length-1);
for (int _i = 0;_i <= limit37 ;_i++) {
_tvpartners.SetColumnWidth(_i,_cw[_i]);
 }
}
_ui._tableplaceholder(_tvpartners,"Not sharing with any database yet - connect to one below.");
_ui._prefsize(_tvpartners.getObject(),(double)(-1),(double)(190));
_ui._add(_card.getObject(),_tvpartners.getObject());
_toolbar = _ui._newtoolbar();
_tb(_toolbar,"review","Review changes","check","btn-primary");
_tb(_toolbar,"send","Send changes now","upload","");
_tb(_toolbar,"auto","Automatic on / off","refresh","");
_tb(_toolbar,"trust","Trust new security code","key","");
_tb(_toolbar,"more","More...","settings","");
_tb(_toolbar,"disconnect","Disconnect","close","");
_ui._add(_card.getObject(),_toolbar.getObject());
_lblpartnersnote = _ui._lbl("","muted");
_lblpartnersnote.setWrapText(Common.True);
_ui._add(_card.getObject(),_lblpartnersnote.getObject());
_ui._add(_outer.getObject(),_card.getObject());
_card = _ui._card("Databases you can connect to");
// The "tva" prefix routes double clicks to _tva_mouseclicked.
_tvavail.Initialize(this.ba,"tva");
_tvavail.SetColumns(Common.ArrayToList(new String[]{"Database","Company","Licence","Last seen","Version"}));
_cw = new int[]{(int) (300),(int) (220),(int) (160),(int) (150),(int) (90)};
{
final int limit49 = (int) (_cw.length-1);
for (int _i = 0;_i <= limit49 ;_i++) {
_tvavail.SetColumnWidth(_i,_cw[_i]);
 }
}
_ui._tableplaceholder(_tvavail,"No other database to connect to yet - set up sharing on the other PC too (same licence), or invite a company below.");
_ui._prefsize(_tvavail.getObject(),(double)(-1),(double)(160));
_ui._add(_card.getObject(),_tvavail.getObject());
_toolbar = _ui._newtoolbar();
_tb(_toolbar,"connect","Connect","share","btn-primary");
_ui._add(_card.getObject(),_toolbar.getObject());
_lblavailnote = _ui._lbl("Databases on your own licence are listed by themselves. Another company's appear once one of you has invited the other and the invitation is accepted.","muted");
_lblavailnote.setWrapText(Common.True);
_ui._add(_card.getObject(),_lblavailnote.getObject());
_ui._add(_outer.getObject(),_card.getObject());
_card = _ui._card("Companies you share with");
_tvcompanies.Initialize(this.ba,"tvc");
_tvcompanies.SetColumns(Common.ArrayToList(new String[]{"Company","Email","Status","Since"}));
_cw = new int[]{(int) (300),(int) (260),(int) (260),(int) (150)};
{
final int limit65 = (int) (_cw.length-1);
for (int _i = 0;_i <= limit65 ;_i++) {
_tvcompanies.SetColumnWidth(_i,_cw[_i]);
 }
}
_ui._tableplaceholder(_tvcompanies,"No other company yet.");
_ui._prefsize(_tvcompanies.getObject(),(double)(-1),(double)(150));
_ui._add(_card.getObject(),_tvcompanies.getObject());
_toolbar = _ui._newtoolbar();
_tb(_toolbar,"invite","Invite a company...","add","btn-primary");
_tb(_toolbar,"accept","Accept","check","");
_tb(_toolbar,"decline","Decline","close","");
_tb(_toolbar,"endco","Stop sharing with this company","delete","");
_ui._add(_card.getObject(),_toolbar.getObject());
_lblcompaniesnote = _ui._lbl("Invite a company by the email address its ID Badge Designer licence is registered to. They accept on their Sharing page; either of you can stop it at any time.","muted");
_lblcompaniesnote.setWrapText(Common.True);
_ui._add(_card.getObject(),_lblcompaniesnote.getObject());
_ui._add(_outer.getObject(),_card.getObject());
// Everything is wrapped in a scroll container, which _root hands out as the page node.
_rootnode = _ui._newscroll(_outer.getObject());
return "";
}
public void  _invitecompany() throws Exception{
ResumableSub_InviteCompany rsub = new ResumableSub_InviteCompany(this);
rsub.resume(ba, null);
}
/**
 * State machine for inviting a company. An invalid address, a failed call or a refusal from the
 * server shows the same dialog again with the error and loops back to case 7. Only a cancel or a
 * success leaves the loop, and both end with a forced quiet check.
 */
public static class ResumableSub_InviteCompany extends BA.ResumableSub {
public ResumableSub_InviteCompany(com.elranex.garmedor.pagesharing parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesharing parent;
com.elranex.garmedor.dialog _d = null;
Map _r = null;
String _email = "";
Map _res = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 6;
if (parent._needlicence()) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Invite a company","To share cardholder changes with their database",(double)(580));
_d._seticon("people");
_d._addtext("email","Their licence email address","",Common.True,Common.False);
_d._addhint("email","The address their ID Badge Designer licence is registered to (Settings > Licence on their PC)");
_d._addmultiline("note","Note for them (optional)","",Common.False);
_d._addinfo("They get an email and accept on their Sharing page. Until then nothing is shared - and even after, each database only connects to the ones its administrator chooses.",Common.False);
_d._setsavebutton("Send invitation","upload",Common.False);
_r = new Map();
_r = _d._show();
if (true) break;

case 7:
// the dialog is shown again with an error until it is sent or cancelled
this.state = 21;
// An uninitialized result means the dialog was cancelled. It jumps to case 21, so the quiet check
// still runs.
if (_r.IsInitialized()) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 10;
_email = parent._db._nz(_r.Get((Object)("email"))).trim();
if (true) break;

case 10:
this.state = 13;
if (Common.Not(Regex.IsMatch("[^@\\s]+@[^@\\s]+\\.[^@\\s]+",_email))) { 
this.state = 12;
}if (true) break;

case 12:
_r = _d._showwitherror("Enter an email address");
this.state = 7;
if (true) break;

case 13:
this.state = 14;
parent._working = Common.True;
Common.WaitFor("complete", ba, this, parent._sharing._invite(_email,parent._db._nz(_r.Get((Object)("note"))).trim()));
this.state = 22;
return;
case 22:
this.state = 14;
_res = (Map) result[0];
parent._working = Common.False;
if (true) break;

case 14:
this.state = 17;
// No reply map means the call itself failed, so the dialog shows sharing._lasterror.
if (_res.IsInitialized()==Common.False) { 
this.state = 16;
}if (true) break;

case 16:
_r = _d._showwitherror(parent._sharing._lasterror);
this.state = 7;
if (true) break;

case 17:
this.state = 20;
if (parent._db._istrue(_res.Get((Object)("ok")))==Common.False) { 
this.state = 19;
}if (true) break;

case 19:
_r = _d._showwitherror(parent._db._nz(_res.Get((Object)("error"))));
this.state = 7;
if (true) break;

case 20:
parent._main._toast(parent._db._nz(_res.Get((Object)("message"))),"success");
this.state = 21;
if (true) break;

case 21:
this.state = -1;
parent._checkquietlynow();
if (true) break;
}
}
}
}
public void  _more() throws Exception{
ResumableSub_More rsub = new ResumableSub_More(this);
rsub.resume(ba, null);
}
/**
 * State machine for the More dialog on the selected partner. askchoice returns the tag of the
 * footer button pressed. "resend" marks everything for sending again and then sends. "declined"
 * clears the turned-down entries and records the count in the audit. Any other choice, including
 * Close, only refreshes.
 */
public static class ResumableSub_More extends BA.ResumableSub {
public ResumableSub_More(com.elranex.garmedor.pagesharing parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesharing parent;
String _pid = "";
Map _p = null;
com.elranex.garmedor.dialog _d = null;
String _c = "";
String _err = "";
int _n = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
_pid = parent._selectedpartner();
if (true) break;

case 1:
this.state = 6;
if ((_pid).equals("")) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
_p = new Map();
_p = parent._partnerrow(_pid);
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"More",parent._db._nz(_p.Get((Object)("label"))),(double)(580));
_d._addfooterbutton("resend","Send everything again","upload","");
_d._addfooterbutton("declined","Offer turned-down people again","refresh","");
_c = _d._askchoice("info","Send everything again: the next package has every person whose details differ from that database's, even when they were sent before (when packages got lost). People they already have are recognised - nothing is duplicated."+Common.CRLF+Common.CRLF+"Offer turned-down people again: people from that database you chose not to add, and deletions you chose to keep, are offered again.","Close",Common.False);
if (true) break;

case 7:
this.state = 20;
// An unmatched choice gives -1, so the state stays 20 and only the refresh runs.
switch (BA.switchObjectToInt(_c,"resend","declined")) {
case 0: {
this.state = 9;
 break; }
case 1: {
this.state = 19;
 break; }
}
if (true) break;

case 9:
this.state = 10;
// Marks everything for resending through main's engine before sending, so the send that follows
// has the full set. Both send flags are true, unlike in _review.
parent._main._eng.RunMethod("shareResendAll",new Object[]{(Object)(parent._sharing._dbpath()),(Object)(parent._srcid),(Object)(_pid)});
parent._working = Common.True;
Common.WaitFor("complete", ba, this, parent._sharing._sendto(parent._srcid,_pid,Common.True,Common.True));
this.state = 21;
return;
case 21:
this.state = 10;
_err = (String) result[0];
parent._working = Common.False;
if (true) break;

case 10:
this.state = 17;
if (_err.equals("")==Common.False && _err.equals("-")==Common.False) { 
this.state = 14;
}else {
this.state = 12;
}if (true) break;

case 12:
this.state = 17;
parent._main._toast("Sent","success");
if (true) break;

case 14:
this.state = 17;
parent._main._toast(_err,"error");
if (true) break;

case 17:
this.state = 20;
if (true) break;

case 19:
this.state = 20;
// The engine returns how many entries were cleared. That number goes into both the audit record
// and the toast, for example "4 cleared".
_n = (int) (BA.ObjectToNumber(parent._main._eng.RunMethod("shareClearDeclined",new Object[]{(Object)(parent._sharing._dbpath()),(Object)(parent._srcid),(Object)(_pid)})));
parent._audit._rec("Sharing","Turned-down people offered again",parent._db._nz(_p.Get((Object)("label"))),BA.NumberToString(_n)+" cleared");
parent._main._toast(BA.NumberToString(_n)+" cleared - they come back with the next package from "+parent._db._nz(_p.Get((Object)("label"))),"success");
if (true) break;

case 20:
this.state = -1;
parent._refresh();
if (true) break;
}
}
}
}
/**
 * Returns true when sharing is blocked, and callers stop. Only the states "licensed" and "lapsed"
 * pass. Every other state, empty included, shows the licence dialog and offers the Licence window.
 */
public boolean  _needlicence() throws Exception{
String _state = "";
com.elranex.garmedor.dialog _d = null;
_state = _db._nz(_licence._status.Get((Object)("state")));
if ((_state).equals("licensed") || (_state).equals("lapsed")) { 
return Common.False;}
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Sharing needs a licence","",(double)(520));
_d._seticon("key");
if (_d._ask("info","Sharing cardholder changes between databases needs a licence on this PC - it isn't available during the trial.","Licence...",Common.False)) { 
_licence._showdialog();}
return Common.True;
}
/**
 * Linear search of this data source's partners by pid. When none matches, it returns an
 * initialized empty map, so callers' lookups find no keys and their defaults apply.
 */
public Map  _partnerrow(String _pid) throws Exception{
Map _p = null;
{
BA.IterableList group2 = _sharing._partners(_srcid);
int groupLen2 = group2.getSize();
for (int index2 = 0;index2 < groupLen2;index2++){
_p = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group2.Get(index2)));
if ((_db._nz(_p.Get((Object)("pid"))).equals(_pid))) { 
return _p;}
 }
}
_p = new Map();
_p.Initialize();
return _p;
}
/**
 * Central redraw, called after almost every action. It reads the data source id and point first,
 * because the labels, button visibility and all three fills depend on them. The badge is refreshed
 * last.
 */
public String  _refresh() throws Exception{
Map _pt = null;
boolean _haspoint = false;
String _note = "";
String _s = "";
String _state = "";
int _n = 0;
_srcid = _main._ds._sourceid();
_pt = new Map();
_pt = _sharing._pointof(_srcid);
_haspoint = _pt.getSize()>0;
_note = "";
// The read-only note is appended to whichever "this database" text follows.
if (_main._ds._canwrite()==Common.False) { 
_note = Common.CRLF+"\""+_main._ds._name()+"\""+" is read-only here ("+_main._ds._writereason()+"): this database can send its people to others, but changes from them can't be written to it.";
 }
if (_haspoint) { 
_lblthis.setText("Data source "+"\""+_main._ds._name()+"\""+" shares as "+"\""+_db._nz(_pt.Get((Object)("label")))+"\""+"."+_note);
_lblcode.setText("Security code "+_db._nz(_pt.Get((Object)("fp")))+" - the other database sees this code for it. When you connect to another company, you can read your codes to each other to be sure.");
 }else {
_lblthis.setText("Data source "+"\""+_main._ds._name()+"\""+" doesn't share yet. Set it up, then connect it to another database (sharing works for the data source that is active on this PC)."+_note);
_lblcode.setText("");
 }
// hidden buttons also give up their place in the toolbar
_btnsetup.setVisible(Common.Not(_haspoint));
// setManaged(false) makes JavaFX leave the button out of layout, so it takes no space. Setup shows
// only without a point, and rename and stop only with one.
_ui._j(_btnsetup.getObject()).RunMethod("setManaged",new Object[]{(Object)(Common.Not(_haspoint))});
for (ButtonWrapper _b : new ButtonWrapper[]{_btnrename,_btnstop}) {
_b.setVisible(_haspoint);
_ui._j(_b.getObject()).RunMethod("setManaged",new Object[]{(Object)(_haspoint)});
 }
_s = "";
_state = _db._nz(_licence._status.Get((Object)("state")));
// The status line takes the first of these that applies: a missing licence, no check yet (the last
// error or "Not checked"), or the time of the last check with its note, any problem and the
// waiting package count. For example, an inbox of 1 gives "1 package waiting" and 3 gives "3
// packages waiting".
if ((_state).equals("licensed")==false && (_state).equals("lapsed")==false) { 
_s = "Sharing needs a licence on this PC (Settings > Licence) - it isn't available during the trial.";
 }else 
{ if (_sharing._lastcheck==0) { 
if ((_sharing._lasterror).equals("")==Common.False) { 
_s = _sharing._lasterror;}
else {
_s = "Not checked with the server yet.";}
 }else {
_s = "Checked "+DateTime.Time(_sharing._lastcheck)+(_sharing._lastnote.equals("")==Common.False?" - "+_sharing._lastnote:"")+"."+(_sharing._lasterror.equals("")==Common.False?"  Problem: "+_sharing._lasterror:"");
if (_sharing._info.IsInitialized()) { 
_n = (int) (BA.ObjectToNumber(_sharing._info.GetDefault((Object)("inbox"),(Object)(0))));
if (_n>0) { 
_s = _s+"  "+BA.NumberToString(_n)+" package"+BA.ObjectToString(_n==1?(Object)(""):(Object)("s"))+" waiting to be collected - Check now.";}
 }
 }}
_lblstatus.setText(_s);
_fillpartners(_haspoint);
_fillavail(_haspoint,_pt);
_fillcompanies();
_sharing._refreshbadge();
return "";
}
public void  _renamepoint() throws Exception{
ResumableSub_RenamePoint rsub = new ResumableSub_RenamePoint(this);
rsub.resume(ba, null);
}
/**
 * State machine for renaming this data source's point. The dialog starts with the current label. A
 * cancel ends the run. Otherwise the trimmed label is sent, and the page is refreshed whatever the
 * result.
 */
public static class ResumableSub_RenamePoint extends BA.ResumableSub {
public ResumableSub_RenamePoint(com.elranex.garmedor.pagesharing parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesharing parent;
Map _pt = null;
com.elranex.garmedor.dialog _d = null;
Map _r = null;
boolean _ok = false;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
_pt = new Map();
_pt = parent._sharing._pointof(parent._srcid);
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Rename","How the other databases see this one",(double)(520));
_d._addtext("label","Name",parent._db._nz(_pt.Get((Object)("label"))),Common.True,Common.False);
_r = new Map();
_r = _d._show();
if (true) break;

case 1:
this.state = 6;
if (_r.IsInitialized()==Common.False) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
return;

case 6:
this.state = -1;
parent._working = Common.True;
Common.WaitFor("complete", ba, this, parent._sharing._rename(parent._srcid,parent._db._nz(_r.Get((Object)("label"))).trim()));
this.state = 7;
return;
case 7:
this.state = -1;
_ok = (Boolean) result[0];
parent._working = Common.False;
parent._refresh();
if (true) break;
}
}
}
}
public void  _review() throws Exception{
ResumableSub_Review rsub = new ResumableSub_Review(this);
rsub.resume(ba, null);
}
/**
 * State machine for reviewing a partner's changes. It stops with a toast when the review count is
 * 0. Otherwise it awaits the review window, refreshes, and, only when something was applied, sends
 * this database's changes to that partner. A successful send gives no toast of its own.
 */
public static class ResumableSub_Review extends BA.ResumableSub {
public ResumableSub_Review(com.elranex.garmedor.pagesharing parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesharing parent;
String _pid = "";
Map _p = null;
int _n = 0;
com.elranex.garmedor.sharingreview _rv = null;
boolean _applied = false;
String _err = "";

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
_pid = parent._selectedpartner();
if (true) break;

case 1:
this.state = 6;
if ((_pid).equals("")) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
_p = new Map();
_p = parent._partnerrow(_pid);
// A missing review entry counts as 0.
_n = (int) (BA.ObjectToNumber(_p.GetDefault((Object)("review"),(Object)(0))));
if (true) break;

case 7:
this.state = 10;
if (_n==0) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 10;
// The hint about Check now is added only while no check has run (last check 0).
parent._main._toast("Nothing from "+parent._db._nz(_p.Get((Object)("label")))+" to review"+BA.ObjectToString((parent._sharing._lastcheck==0 ? (Object)(" - Check now collects what it sent") : (Object)(""))),"");
return;

case 10:
this.state = 11;
_rv = new com.elranex.garmedor.sharingreview();
_rv._initialize(ba,parent._srcid,_pid,parent._db._nz(_p.Get((Object)("label"))));
Common.WaitFor("complete", ba, this, _rv._show());
this.state = 21;
return;
case 21:
this.state = 11;
_applied = (Boolean) result[0];
parent._refresh();
if (true) break;

case 11:
this.state = 20;
if (_applied) { 
this.state = 13;
}if (true) break;

case 13:
this.state = 14;
parent._working = Common.True;
// Both send flags are false here. _sendnow passes true for the last one.
Common.WaitFor("complete", ba, this, parent._sharing._sendto(parent._srcid,_pid,Common.False,Common.False));
this.state = 22;
return;
case 22:
this.state = 14;
_err = (String) result[0];
parent._working = Common.False;
if (true) break;

case 14:
this.state = 19;
// "" and "-" both count as a successful send, so only real error text is toasted.
if (_err.equals("")==Common.False && _err.equals("-")==Common.False) { 
this.state = 16;
}if (true) break;

case 16:
this.state = 19;
parent._main._toast("Applied - sending this database's changes failed for now: "+_err,"error");
if (true) break;

case 19:
this.state = 20;
parent._refresh();
if (true) break;

case 20:
this.state = -1;
if (true) break;
}
}
}
}
public Object  _root() throws Exception{
return _rootnode.getObject();
}
/**
 * Shows a toast and returns an uninitialized map when no company row is selected. Callers must
 * test IsInitialized before reading it.
 */
public Map  _selectedcompany() throws Exception{
Map _res = new Map();
if (_tvcompanies.getSelectedRow()<0) { 
_main._toast("Select a company first","");
return _res;
}
// the last column of a company row holds its map
return (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_ui._rowkey(_tvcompanies.getSelectedRowValues())));
}
/**
 * Returns "" after a toast when nothing is selected. Every caller stops on "".
 */
public String  _selectedpartner() throws Exception{
if (_tvpartners.getSelectedRow()<0) { 
_main._toast("Select a database first","");
return "";
 }
return BA.ObjectToString(_ui._rowkey(_tvpartners.getSelectedRowValues()));
}
public void  _sendnow() throws Exception{
ResumableSub_SendNow rsub = new ResumableSub_SendNow(this);
rsub.resume(ba, null);
}
/**
 * State machine for Send changes now. It needs a licence and a selected partner, then awaits
 * sendto with the last flag true. The result is toasted as sent or as an error, and the page is
 * refreshed either way.
 */
public static class ResumableSub_SendNow extends BA.ResumableSub {
public ResumableSub_SendNow(com.elranex.garmedor.pagesharing parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesharing parent;
String _pid = "";
String _err = "";

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 6;
if (parent._needlicence()) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
_pid = parent._selectedpartner();
if (true) break;

case 7:
this.state = 12;
if ((_pid).equals("")) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 12;
return;

case 12:
this.state = 13;
parent._working = Common.True;
parent._main._toast("Sending...","");
Common.WaitFor("complete", ba, this, parent._sharing._sendto(parent._srcid,_pid,Common.False,Common.True));
this.state = 21;
return;
case 21:
this.state = 13;
_err = (String) result[0];
parent._working = Common.False;
if (true) break;

case 13:
this.state = 20;
if (_err.equals("")==Common.False && _err.equals("-")==Common.False) { 
this.state = 17;
}else {
this.state = 15;
}if (true) break;

case 15:
this.state = 20;
parent._main._toast("Sent to "+parent._sharing._partnerlabel(parent._srcid,_pid),"success");
if (true) break;

case 17:
this.state = 20;
parent._main._toast(_err,"error");
if (true) break;

case 20:
this.state = -1;
parent._refresh();
if (true) break;
}
}
}
}
public void  _setup() throws Exception{
ResumableSub_SetUp rsub = new ResumableSub_SetUp(this);
rsub.resume(ba, null);
}
/**
 * State machine for setting up this data source. It needs a licence. The dialog suggests the label
 * from sharing._defaultlabel, and a cancel ends the run. Unlike the send actions, any non-empty
 * result, "-" included, is toasted as the server being unreachable, although the point is set up
 * locally.
 */
public static class ResumableSub_SetUp extends BA.ResumableSub {
public ResumableSub_SetUp(com.elranex.garmedor.pagesharing parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesharing parent;
com.elranex.garmedor.dialog _d = null;
Map _r = null;
String _err = "";

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 6;
if (parent._needlicence()) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Set up sharing","For data source "+"\""+parent._main._ds._name()+"\"",(double)(560));
_d._seticon("share");
_d._addtext("label","Name the other databases see",parent._sharing._defaultlabel(parent._main._ds),Common.True,Common.False);
_d._addinfo("Setting up only makes this database known to your licence account on the Brightmoor server (its name and the public half of its key). Nothing is shared until you connect it to another database.",Common.False);
_d._setsavebutton("Set up","share",Common.False);
_r = new Map();
_r = _d._show();
if (true) break;

case 7:
this.state = 12;
if (_r.IsInitialized()==Common.False) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 12;
return;

case 12:
this.state = 13;
parent._working = Common.True;
Common.WaitFor("complete", ba, this, parent._sharing._setup(parent._main._ds,parent._db._nz(_r.Get((Object)("label"))).trim()));
this.state = 21;
return;
case 21:
this.state = 13;
_err = (String) result[0];
parent._working = Common.False;
if (true) break;

case 13:
this.state = 20;
if (_err.equals("")==Common.False) { 
this.state = 15;
}else {
this.state = 17;
}if (true) break;

case 15:
this.state = 20;
parent._main._toast("Set up here, but the server can't be reached yet: "+_err,"error");
if (true) break;

case 17:
this.state = 20;
parent._main._toast("This database can share - connect it to another one below","success");
if (true) break;

case 20:
this.state = -1;
parent._refresh();
if (true) break;
}
}
}
}
/**
 * Keeps at most the first 16 characters. A 19-character value becomes its first 16, and shorter
 * values are returned unchanged.
 */
public String  _shorttime(Object _v) throws Exception{
String _s = "";
_s = _db._nz(_v);
if (_s.length()>=16) { 
return _s.substring((int) (0),(int) (16));}
return _s;
}
public void  _stoppoint() throws Exception{
ResumableSub_StopPoint rsub = new ResumableSub_StopPoint(this);
rsub.resume(ba, null);
}
/**
 * State machine for stopping sharing for this data source. It has no licence check. It confirms,
 * awaits sharing._stoppoint, treats an empty result as success and refreshes.
 */
public static class ResumableSub_StopPoint extends BA.ResumableSub {
public ResumableSub_StopPoint(com.elranex.garmedor.pagesharing parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesharing parent;
com.elranex.garmedor.dialog _d = null;
String _err = "";

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Stop sharing this database","",(double)(540));
if (true) break;

case 1:
this.state = 6;
if (_d._confirm("This database stops sharing: the other databases can no longer send to it, packages waiting for it are deleted on the server, and its connections and changes waiting for review are removed here."+Common.CRLF+Common.CRLF+"The cardholders stay exactly as they are.","Stop sharing",Common.True)==Common.False) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
parent._working = Common.True;
Common.WaitFor("complete", ba, this, parent._sharing._stoppoint(parent._srcid));
this.state = 15;
return;
case 15:
this.state = 7;
_err = (String) result[0];
parent._working = Common.False;
if (true) break;

case 7:
this.state = 14;
if (_err.equals("")==Common.False) { 
this.state = 9;
}else {
this.state = 11;
}if (true) break;

case 9:
this.state = 14;
parent._main._toast(_err,"error");
if (true) break;

case 11:
this.state = 14;
parent._main._toast("This database no longer shares","success");
if (true) break;

case 14:
this.state = -1;
parent._refresh();
if (true) break;
}
}
}
}
public String  _subtitle() throws Exception{
return "Share cardholder changes with another database - your other sites, or companies you work with";
}
/**
 * Every button gets the event name "tb", so all clicks reach _tb_click. The tag tells the actions
 * apart. The button is added to the given toolbar and returned, so callers can keep it.
 */
public ButtonWrapper  _tb(JavaObject _tb,String _tag,String _text,String _icon,String _cls) throws Exception{
ButtonWrapper _b = null;
_b = new ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag(_tag);
_ui._btn(_b,_text,_icon,_cls);
_ui._noshrink(_b.getObject());
_ui._add(_tb.getObject(),_b.getObject());
return _b;
}
/**
 * The clicked button is taken from Sender. While _working is true, every click is refused with a
 * toast. A tag outside the list gives -1 and does nothing.
 */
public String  _tb_click() throws Exception{
ButtonWrapper _b = null;
_b = (ButtonWrapper)(AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(), (Button)(Common.Sender(ba))));
if (_working) { 
_main._toast("Wait a moment - still working","");
return "";
 }
switch (BA.switchObjectToInt(_b.getTag(),"setup","check","rename","stop","review","send","auto","trust","more","disconnect","connect","invite","accept","decline","endco")) {
case 0: {
_setup();
 break; }
case 1: {
_checknow();
 break; }
case 2: {
_renamepoint();
 break; }
case 3: {
_stoppoint();
 break; }
case 4: {
_review();
 break; }
case 5: {
_sendnow();
 break; }
case 6: {
_toggleauto();
 break; }
case 7: {
_trust();
 break; }
case 8: {
_more();
 break; }
case 9: {
_disconnectone();
 break; }
case 10: {
_connectone();
 break; }
case 11: {
_invitecompany();
 break; }
case 12:
case 13: {
// Accept and Decline share one handler. The flag is true only for the "accept" tag.
_answerinvite(_b.getTag().equals((Object)("accept")));
 break; }
case 14: {
_endcompany();
 break; }
}
return "";
}
/**
 * Drives the page by action name. "partners", "available" and "companies" return row counts.
 * "review" and "connect" select the row whose pid equals the argument (the last match wins) and
 * start that action. "accept" answers the first company row. "rows" returns one
 * "label|review|sending" text per partner row, taken from elements 0, 2 and 5, such as "Site
 * B|3|Automatic". Started actions return "" before they finish.
 */
public Object  _testaction(String _action,Object _args) throws Exception{
int _found = 0;
Object[] _r = null;
String _pid = "";
String _pid2 = "";
List _out = null;
switch (BA.switchObjectToInt(_action,"refresh","partners","available","companies","review","connect","accept","rows")) {
case 0: {
_refresh();
 break; }
case 1: {
return (Object)(_tvpartners.getItems().getSize());
 }
case 2: {
return (Object)(_tvavail.getItems().getSize());
 }
case 3: {
return (Object)(_tvcompanies.getItems().getSize());
 }
case 4: {
_found = (int) (-1);
{
final int limit4 = (int) (_tvpartners.getItems().getSize()-1);
for (int _i = 0;_i <= limit4 ;_i++) {
_r = (Object[])(_tvpartners.getItems().Get(_i));
_pid = _db._nz(_ui._rowkey((Object)(_r)));
if ((_pid).equals(_db._nz(_args))) { 
_found = _i;}
 }
}
if (_found<0) { 
// Returned when no row carries the requested pid; nothing is started.
return (Object)("not listed");}
_tvpartners.setSelectedRow(_found);
_review();
 break; }
case 5: {
_found = (int) (-1);
{
final int limit15 = (int) (_tvavail.getItems().getSize()-1);
for (int _i = 0;_i <= limit15 ;_i++) {
_r = (Object[])(_tvavail.getItems().Get(_i));
_pid2 = _db._nz(_ui._rowkey((Object)(_r)));
if ((_pid2).equals(_db._nz(_args))) { 
_found = _i;}
 }
}
if (_found<0) { 
return (Object)("not listed");}
_tvavail.setSelectedRow(_found);
_connectone();
 break; }
case 6: {
if (_tvcompanies.getItems().getSize()==0) { 
return (Object)("none");}
_tvcompanies.setSelectedRow(0);
_answerinvite(Common.True);
 break; }
case 7: {
_out = new List();
_out.Initialize();
{
BA.IterableList group30 = _tvpartners.getItems();
final int groupLen30 = group30.getSize();
for (int _i2 = 0;_i2 < groupLen30 ;_i2++) {
_r = (Object[])(group30.Get(_i2));
_out.Add((Object)(BA.ObjectToString(_r[(int) (0)])+"|"+BA.ObjectToString(_r[(int) (2)])+"|"+BA.ObjectToString(_r[(int) (5)])));
 }
}
return (Object)(_out.getObject());
 }
}
return (Object)("");
}
public String  _title() throws Exception{
return "Sharing";
}
/**
 * Flips the selected partner's automatic sending. It reads the current value, writes the opposite
 * as 1 or 0 through main's engine, records the change in the audit, shows a toast and refreshes.
 * It waits on nothing, so _working is untouched.
 */
public String  _toggleauto() throws Exception{
String _pid = "";
Map _p = null;
boolean _on = false;
String _act = "";
_pid = _selectedpartner();
if ((_pid).equals("")) { 
return "";}
_p = new Map();
_p = _partnerrow(_pid);
_on = Common.Not(_db._istrue(_p.Get((Object)("auto"))));
_main._eng.RunMethod("sharePartnerSet",new Object[]{(Object)(_sharing._dbpath()),(Object)(_srcid),(Object)(_pid),(Object)("auto"),(Object)((_on?1:0))});
_act = BA.ObjectToString(_on?(Object)("Automatic on"):(Object)("Automatic off"));
_audit._rec("Sharing",_act,_db._nz(_p.Get((Object)("label"))),"");
_main._toast(BA.ObjectToString(_on?(Object)("Changes now go to "+_db._nz(_p.Get((Object)("label")))+" automatically"):(Object)("Changes go to "+_db._nz(_p.Get((Object)("label")))+" only when you choose Send changes now")),"success");
_refresh();
return "";
}
/**
 * Accepts a partner's new security code only when its row is marked keyChanged. The old and new
 * codes are shown before confirming. The engine call and the audit record, which stores the new
 * code, happen only after the user confirms.
 */
public String  _trust() throws Exception{
String _pid = "";
Map _p = null;
com.elranex.garmedor.dialog _d = null;
String _label = "";
_pid = _selectedpartner();
if ((_pid).equals("")) { 
return "";}
_p = new Map();
_p = _partnerrow(_pid);
if (_db._istrue(_p.Get((Object)("keyChanged")))==Common.False) { 
_main._toast("The security code of "+_db._nz(_p.Get((Object)("label")))+" hasn't changed","");
return "";}
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Trust the new security code?",_db._nz(_p.Get((Object)("label"))),(double)(560));
_d._seticon("key");
if (_d._confirm("Its security code was "+_db._nz(_p.Get((Object)("fp")))+" and is now "+_db._nz(_p.Get((Object)("newFp")))+"."+Common.CRLF+Common.CRLF+"That happens when that database was set up again (a new PC, a restored backup). Check the new code with whoever looks after it - on their Sharing page - before you trust it.","Trust",Common.False)==Common.False) { 
return "";}
_main._eng.RunMethod("sharePartnerTrust",new Object[]{(Object)(_sharing._dbpath()),(Object)(_srcid),(Object)(_pid)});
_label = _db._nz(_p.Get((Object)("label")));
_audit._rec("Sharing","New security code trusted",_label,_db._nz(_p.Get((Object)("newFp"))));
_refresh();
return "";
}
/**
 * A double click connects only when a row is selected; a single click does nothing.
 */
public String  _tva_mouseclicked(NodeWrapper.MouseEventWrapper _e) throws Exception{
if (_e.getClickCount()==2 && _tvavail.getSelectedRow()>=0) { 
_connectone();}
return "";
}
/**
 * A double click on a partner row opens its review, with the same selection check.
 */
public String  _tvp_mouseclicked(NodeWrapper.MouseEventWrapper _e) throws Exception{
if (_e.getClickCount()==2 && _tvpartners.getSelectedRow()>=0) { 
_review();}
return "";
}
/**
 * Stores the sender first, so Sender works inside the called method. Only these six upper-case
 * names are reachable; any other name returns SubNotFound.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "ACTIVATE"))
	return _activate();
if (BA.fastSubCompare(sub, "REFRESH"))
	return _refresh();
if (BA.fastSubCompare(sub, "ROOT"))
	return _root();
if (BA.fastSubCompare(sub, "SUBTITLE"))
	return _subtitle();
if (BA.fastSubCompare(sub, "TESTACTION"))
	return _testaction((String) args[0], args[1]);
if (BA.fastSubCompare(sub, "TITLE"))
	return _title();
return BA.SubDelegator.SubNotFound;
}
}
