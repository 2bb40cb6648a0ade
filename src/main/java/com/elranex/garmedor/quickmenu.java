/*
 * Shows a right-click context menu for a cardholder row and carries out the chosen action.
 * handleclick filters for secondary clicks and stores the row's key, name, data source and
 * template id in fields. showmenu reads those fields to build items tagged with action names, and
 * qm_action switches on the clicked item's tag. Editing and status changes run as resumable subs
 * that wait for "complete" events and then notify the owner through DataRefreshed. initialize must
 * run first, because it creates the BA that the menu items and events depend on.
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
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.MenuItemWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.MenuItem;

public class quickmenu extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Static, so every instance shares one sub table, loaded by the first instance to initialize.
     */
    public static HashMap<String, Method> htSubs;
    public Common __c = null;
    public JFX _fx = null;
/**
 * Object told about data changes through its DataRefreshed sub, if it has one; set by initialize.
 */
public Object _owner = null;
/**
 * The fields from here to _templateid describe the row of the last handled click and are read by
 * the menu, the actions and both resumable subs.
 */
public datasource _ds = null;
public String _key = "";
public String _personname = "";
public int _templateid = 0;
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
 * Creates the FxBA only once per instance, then runs the class globals reflectively in shell mode
 * or through an event otherwise.
 */
private void innerInitialize(BA ba) throws Exception {
    if (this.ba == null) {
        this.ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.quickmenu", this);
        if (htSubs == null) {
            this.ba.loadHtSubs(getClass());
            htSubs = this.ba.htSubs;
        }
        this.ba.htSubs = htSubs;
    }
    if (BA.isShellModeRuntimeCheck(this.ba)) {
        getClass().getMethod("_class_globals", quickmenu.class).invoke(this, new Object[]{null});
    } else {
        this.ba.raiseEvent2(null, true, "class_globals", false);
    }
}

/**
 * Resets the per-click state; it runs inside innerInitialize, before initialize assigns _owner, so
 * the owner survives.
 */
public String _class_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
_owner = new Object();
_ds = new com.elranex.garmedor.datasource();
_key = "";
_personname = "";
_templateid = 0;
return "";
}
/**
 * Starts the edit state machine; the call returns at the first WaitFor, and the rest runs when the
 * awaited "complete" event arrives.
 */
public void  _editperson() throws Exception{
ResumableSub_EditPerson rsub = new ResumableSub_EditPerson(this);
rsub.resume(ba, null);
}
// Target of the "complete" events awaited by the resumable subs.
public void  _complete(anywheresoftware.b4a.objects.collections.Map _b) throws Exception{
}
/**
 * Returns false for anything but a secondary click, so the caller can handle ordinary clicks.
 * Otherwise it returns true, even when an empty row or empty key means no menu is shown.
 */
public boolean  _handleclick(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e,com.elranex.garmedor.datasource _d,int _keycol,int _namecol,int _tplid) throws Exception{
Object[] _vals = null;
int _idx = 0;
if (!com.elranex.garmedor.ui._issecondaryclick(_e)) { 
return false;};
_vals = com.elranex.garmedor.ui._rowatevent(_e);
if (_vals.length==0) { 
return true;};
// A key column outside the row falls back to the last value, e.g. keycol -1 with 5 values gives
// index 4.
_idx = _keycol;
if (_idx<0 || _idx>=_vals.length) { 
_idx = _vals.length-1;};
_key = com.elranex.garmedor.db._nz(_vals[_idx]);
if ((_key).equals("")) { 
return true;};
_personname = "";
// A name column outside the row leaves the name empty; showmenu may fill it from the record later.
if (_namecol>=0 && _namecol<_vals.length) { 
_personname = com.elranex.garmedor.db._nz(_vals[_namecol]);};
_ds = _d;
// An uninitialized data source argument falls back to the main module's shared data source.
if (!_ds.IsInitialized()) { 
_ds = com.elranex.garmedor.main._ds;};
_templateid = _tplid;
// A template id of zero or less is replaced by the start template from db.
if (_templateid<=0) { 
_templateid = com.elranex.garmedor.db._starttemplateid();};
_showmenu(_e);
return true;
}
/**
 * Must be called before handleclick; _ow is the object that later receives DataRefreshed.
 */
public String  _initialize(anywheresoftware.b4a.BA ba, Object _ow) throws Exception{
innerInitialize(ba);
_owner = _ow;
return "";
}
/**
 * The "qm" event prefix routes clicks to qm_action, which reads the tag set here; icons are drawn
 * at 16 pixels.
 */
public String  _item(anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper _cm,String _tag,String _text,String _icon,boolean _enabled) throws Exception{
anywheresoftware.b4j.objects.MenuItemWrapper.ConcreteMenuItemWrapper _mi = null;
_mi = new anywheresoftware.b4j.objects.MenuItemWrapper.ConcreteMenuItemWrapper();
_mi.Initialize(ba,_text,"qm");
_mi.setTag((Object)(_tag));
_mi.setEnabled(_enabled);
com.elranex.garmedor.ui._j(_mi.getObject()).RunMethod("setGraphic",new Object[]{(Object)(com.elranex.garmedor.ui._icon(_icon,16.0).getObject())});
_cm.getMenuItems().Add(_mi.getObject());
return "";
}
/**
 * Common.Sender is the clicked MenuItem. switchObjectToInt gives the tag's position in the list,
 * so edit is 0 and copyname is 11; an unlisted tag matches no case and does nothing.
 */
public String  _qm_action() throws Exception{
String _tag = "";
anywheresoftware.b4a.objects.collections.List _keys = null;
anywheresoftware.b4j.objects.MenuItemWrapper.ConcreteMenuItemWrapper _mi = null;
_mi = (anywheresoftware.b4j.objects.MenuItemWrapper.ConcreteMenuItemWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.MenuItemWrapper.ConcreteMenuItemWrapper(), (MenuItem)(Common.Sender(ba)));
_tag = BA.ObjectToString(_mi.getTag());
switch (BA.switchObjectToInt(_tag,"edit","print","design","show","activate","deactivate","history","acsend","acleaver","aclost","copyid","copyname")) {
case 0: {
_editperson();
 break; }
case 1: {
_keys = new anywheresoftware.b4a.objects.collections.List();
_keys.Initialize();
_keys.Add((Object)(_key));
// PrintPeople is called only if the page switch actually left "print" as the current page.
com.elranex.garmedor.main._showpage("print");
if ((com.elranex.garmedor.main._currentpage).equals("print")) { 
Common.CallSubNew2(ba,(Object)(com.elranex.garmedor.main._getpage("print")),"PrintPeople",(Object)(_keys));};
 break; }
case 2: {
// Opens the designer on the front side of the stored template, with the clicked record as its
// data.
com.elranex.garmedor.main._opendesigner(Common.createMap(new Object[]{(Object)("id"),(Object)(_templateid),(Object)("side"),(Object)("front"),(Object)("rec"),(Object)(_key)}));
 break; }
case 3: {
com.elranex.garmedor.main._opencardholder(_key);
 break; }
case 4: {
_setactive(true);
 break; }
case 5: {
_setactive(false);
 break; }
case 6: {
_showhistory();
 break; }
// acsend and acleaver share the one-key list; the break inside the if leaves the switch before
// leaver runs.
case 7: 
case 8: {
_keys = new anywheresoftware.b4a.objects.collections.List();
_keys.Initialize();
_keys.Add((Object)(_key));
if ((_tag).equals("acsend")) { 
com.elranex.garmedor.accesssync._sendnow(_ds,_keys);
 break; }
com.elranex.garmedor.accesssync._leaver(_ds,_keys);
 break; }
case 9: {
com.elranex.garmedor.accesssync._lostcard(_ds,_key);
 break; }
case 10: {
// Prefer the employee ID, falling back to the record key.
String _empid = _key;
// For a local source the key is parsed as a number, so "12" reads holder 12; a non-numeric key
// throws here.
if (_ds._islocal()) { 
String _localid = com.elranex.garmedor.db._nz(com.elranex.garmedor.db._holder((int) (Double.parseDouble(_key))).Get((Object)("employee_id")));
if (!(_localid).equals("")) { 
_empid = _localid;};}
else {
// For other sources the record comes from peekrecord and is used only if it is initialized and has
// a non-empty EmployeeID.
anywheresoftware.b4a.objects.collections.Map _one = _ds._peekrecord(_key);
if (_one.IsInitialized()) { 
if (!(com.elranex.garmedor.db._nz(_one.Get((Object)("EmployeeID")))).equals("")) { 
_empid = com.elranex.garmedor.db._nz(_one.Get((Object)("EmployeeID")));};};};
JFX.ClipboardWrapper.SetString(_empid);
com.elranex.garmedor.main._toast("Copied "+_empid,"success");
 break; }
case 11: {
// The menu disables this item when the name is empty.
JFX.ClipboardWrapper.SetString(_personname);
com.elranex.garmedor.main._toast("Copied "+_personname,"success");
 break; }
}
;
return "";
}
/**
 * Called after a saved edit or a status change; owners without a DataRefreshed sub are skipped.
 */
public String  _refreshowner() throws Exception{
if (_owner!= null && Common.SubExists(ba,_owner,"DataRefreshed")) { 
Common.CallSubNew(ba,_owner,"DataRefreshed");};
return "";
}
/**
 * The separator is made through JavaObject and added to the menu as a raw JavaFX item.
 */
public String  _sep(anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper _cm) throws Exception{
anywheresoftware.b4j.object.JavaObject _sp = null;
_sp = new anywheresoftware.b4j.object.JavaObject();
_sp.InitializeNewInstance("javafx.scene.control.SeparatorMenuItem",(Object[]) Common.Null);
_cm.getMenuItems().Add(_sp.getObject());
return "";
}
public void  _setactive(boolean _active) throws Exception{
ResumableSub_SetActive rsub = new ResumableSub_SetActive(this,_active);
rsub.resume(ba, null);
}
/**
 * Lists up to 25 print_log rows for the key, newest first, one per line, as "ts   template on
 * printer   -   status   (printed_by)". Newlines go only between rows. With no rows, the message
 * uses the name or "this person".
 */
public String  _showhistory() throws Exception{
anywheresoftware.b4a.objects.collections.List _rows = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
anywheresoftware.b4a.objects.collections.Map _row = null;
com.elranex.garmedor.dialog _d = null;
BA.IterableList group25;
int index25;
int groupLen25;
_rows = com.elranex.garmedor.db._query("SELECT ts, template, printer, copies, status, printed_by FROM print_log WHERE holder_key = ? ORDER BY id DESC LIMIT 25",Common.ArrayToList(new Object[]{_key}));
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
group25 = _rows;
groupLen25 = group25.getSize();
for (index25 = 0;index25 < groupLen25;index25++) {
_row = (anywheresoftware.b4a.objects.collections.Map) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group25.Get(index25)));
if (_sb.getLength()>0) { 
_sb.Append("\n");};
_sb.Append(com.elranex.garmedor.db._nz(_row.Get((Object)("ts")))).Append("   ").Append(com.elranex.garmedor.db._nz(_row.Get((Object)("template")))).Append(" on ").Append(com.elranex.garmedor.db._nz(_row.Get((Object)("printer"))));
_sb.Append("   -   ").Append(com.elranex.garmedor.db._nz(_row.Get((Object)("status")))).Append("   (").Append(com.elranex.garmedor.db._nz(_row.Get((Object)("printed_by")))).Append(")");
 }
;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Print history",_personname,680.0);
_d._alertkind("info",_rows.getSize()==0 ? "No badge has been printed for "+((_personname).equals("") ? "this person" : _personname)+" yet." : _sb.ToString());
return "";
}
public String  _showmenu(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
String _status = "";
String _empid = "";
anywheresoftware.b4a.objects.collections.Map _h = null;
anywheresoftware.b4a.objects.collections.Map _one = null;
boolean _manage = false;
anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper _cm = null;
anywheresoftware.b4j.object.JavaObject _card = null;
anywheresoftware.b4j.object.JavaObject _hi = null;
anywheresoftware.b4a.objects.collections.Map _cfg = null;
String _slabel = "";
anywheresoftware.b4j.object.JavaObject _e2 = null;
Object _source = null;
double _x = 0;
double _y = 0;
// Status, employee ID and, if handleclick found none, the name come from the local holder or from
// the peeked remote record; an uninitialized remote record leaves them empty.
if (_ds._islocal()) { 
_h = com.elranex.garmedor.db._holder((int) (Double.parseDouble(_key)));
_status = com.elranex.garmedor.db._nz(_h.Get((Object)("status")));
_empid = com.elranex.garmedor.db._nz(_h.Get((Object)("employee_id")));
if ((_personname).equals("")) { 
_personname = com.elranex.garmedor.db._displayname(_h);}}
else {
_one = _ds._peekrecord(_key);
if (_one.IsInitialized()) { 
_status = com.elranex.garmedor.db._nz(_one.Get((Object)("Status")));
_empid = com.elranex.garmedor.db._nz(_one.Get((Object)("EmployeeID")));
if ((_personname).equals("")) { 
_personname = com.elranex.garmedor.db._nz(_one.Get((Object)("FullName")));}}};
// The employee ID falls back to the record key, so the header and the copy item always show some
// ID.
if ((_empid).equals("")) { 
_empid = _key;};
// Edit and the status toggle require both cardholders permission and a writable data source.
_manage = com.elranex.garmedor.auth._canopen("cardholders") && _ds._canwrite();
_cm = new anywheresoftware.b4j.objects.MenuItemWrapper.ContextMenuWrapper();
_cm.Initialize(ba,"qm");
// Header item showing the person's name and ID
_card = com.elranex.garmedor.ui._newvbox(1.0);
com.elranex.garmedor.ui._addclass(_card.getObject(),"menu-head");
com.elranex.garmedor.ui._add(_card.getObject(),com.elranex.garmedor.ui._lbl((_personname).equals("") ? "Cardholder" : _personname,"profile-name").getObject());
com.elranex.garmedor.ui._add(_card.getObject(),com.elranex.garmedor.ui._lbl("ID "+_empid+((_status).equals("") ? "" : "  -  "+_status),"profile-role").getObject());
_hi = new anywheresoftware.b4j.object.JavaObject();
// The false second argument sets hideOnClick off, so clicking the header does not close the menu.
_hi.InitializeNewInstance("javafx.scene.control.CustomMenuItem",new Object[]{(Object)(_card.getObject()),(Object)(false)});
_cm.getMenuItems().Add(_hi.getObject());
_sep(_cm);
_item(_cm,"edit","Edit cardholder...","edit",_manage);
_item(_cm,"print","Print badge...","print",com.elranex.garmedor.auth._canopen("print"));
// Designer access also needs a positive template id, which the start-template fallback may still
// not provide.
_item(_cm,"design","Open the card in the designer","design",com.elranex.garmedor.auth._canopen("designer") && _templateid>0);
// "Show in Cardholders" is offered only when that page is not already current.
if ((com.elranex.garmedor.main._currentpage).equals("cardholders") == false) { 
_item(_cm,"show","Show in Cardholders","people",com.elranex.garmedor.auth._canopen("cardholders"));};
_sep(_cm);
// Only the exact status "Inactive" offers activation; any other value, including empty, offers
// deactivation.
if ((_status).equals("Inactive")) { 
_item(_cm,"activate","Make active","check",_manage);}
else {
_item(_cm,"deactivate","Make inactive (no badge printed)","close",_manage);};
_item(_cm,"history","Print history...","history",true);
_cfg = com.elranex.garmedor.accesssync._config();
// Access-control items appear only when the accesssync config names a system.
if ((com.elranex.garmedor.db._nz(_cfg.Get((Object)("system")))).equals("") == false) { 
_sep(_cm);
_slabel = "Send to "+com.elranex.garmedor.accesssync._systemname(_cfg);
_item(_cm,"acsend",_slabel,"key",true);
_item(_cm,"aclost","Card lost or stolen...","lock",true);
_item(_cm,"acleaver","Leaver - end their access...","close",true);};
_sep(_cm);
_item(_cm,"copyid","Copy employee ID  ("+_empid+")","copy",true);
_item(_cm,"copyname","Copy name","copy",(_personname).equals("")==false);
// The menu is shown at the mouse's screen position, anchored to the event source. A failure is
// logged rather than thrown, so handleclick still returns true.
try {
_e2 = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), (java.lang.Object)(_e.getObject()));
_source = _e2.RunMethod("getSource",(Object[]) Common.Null);
_x = BA.ObjectToNumber(_e2.RunMethod("getScreenX",(Object[]) Common.Null));
_y = BA.ObjectToNumber(_e2.RunMethod("getScreenY",(Object[]) Common.Null));
((anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), (java.lang.Object)(_cm.getObject()))).RunMethod("show",new Object[]{_source,(Object)(_x),(Object)(_y)});
 } 
       catch (Exception e26) {
			ba.setLastException(e26);
Common.LogImpl("090832956","Quick menu: "+Common.LastException(ba).getMessage(),0);
 };
return "";
}
/**
 * Reports every sub as not found after recording the sender, so calls fall back to the reflective
 * sub table.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}

/**
 * State machine for editing. Each WaitFor stores the next state and returns, and the "complete"
 * event calls resume with the result array. Local sources edit synchronously through editlocal.
 * Remote records are taken from peekrecord, or awaited from recordbykey, before editrecord is
 * awaited. A non-empty saved key triggers refreshowner.
 */
public static class ResumableSub_EditPerson extends BA.ResumableSub {
    public ResumableSub_EditPerson(com.elranex.garmedor.quickmenu parent) {
        this.parent = parent;
    }
    com.elranex.garmedor.quickmenu parent;
    com.elranex.garmedor.pageholders _ph = null;
    String _saved = "";
    anywheresoftware.b4a.objects.collections.Map _known = null;
    anywheresoftware.b4a.objects.collections.Map _one;
    String _savedkey;

        @Override
    public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
                    return;

case 0:
//C
                    state = 1;
                    _ph = com.elranex.garmedor.main._holderspage();
                    _saved = "";
                    break;

case 1:
//If
                    state = 10;
                    if (parent._ds._islocal()) { 
                        state = 3;
                    }
                    else {
                        state = 5;
                    }
                    break;

case 3:
//C
                    state = 10;
                    _saved = _ph._editlocal(parent._key);
                    break;

case 5:
//C
                    state = 6;
                    _known = parent._ds._peekrecord(parent._key);
                    break;

case 6:
//If
                    state = 9;
                    if (!_known.IsInitialized()) { 
                        state = 8;
                    }
                    break;

case 8:
//C
                    Common.WaitFor("complete", ba, this, parent._ds._recordbykey(parent._key));
                    this.state = 16;
                    return;

case 9:
//C
                    Common.WaitFor("complete", ba, this, _ph._editrecord(parent._ds,parent._key,_known));
                    // State 17 takes result[0] as the saved key; an empty string skips the owner
                    // refresh.
                    this.state = 17;
                    return;

case 10:
//If
                    state = 15;
                    if (_saved.equals("") == false) { 
                        state = 12;
                    }
                    break;

case 12:
//C
                    state = 15;
                    parent._refreshowner();
                    break;

case 15:
//C
                    this.state = -1;
                    break;

case 16:
//C
                    state = 9;
                    _one = (anywheresoftware.b4a.objects.collections.Map) result[0];
                    _known = _one;
                    break;

case 17:
//C
                    state = 10;
                    _savedkey = (String) result[0];
                    _saved = _savedkey;
                    break;
            }
        }
    }
}

/**
 * State machine for making a holder active or inactive. Local holders are changed and saved
 * directly. Remote records are fetched if not cached, then awaited through the data source's
 * _setactive, whose result is an error string. Only success reaches state 25, which writes an
 * audit entry, informs accesssync, shows a toast and refreshes the owner.
 */
public static class ResumableSub_SetActive extends BA.ResumableSub {
    public ResumableSub_SetActive(com.elranex.garmedor.quickmenu parent,boolean _active) {
        this.parent = parent;
        this._active = _active;
    }
    com.elranex.garmedor.quickmenu parent;
    boolean _active;
    String _want = "";
    String _wasstatus = "";
    anywheresoftware.b4a.objects.collections.Map _h = null;
    anywheresoftware.b4a.objects.collections.Map _known = null;
    anywheresoftware.b4a.objects.collections.Map _one;
    String _err;
    com.elranex.garmedor.dialog _d = null;

        @Override
    public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
                    return;

case 0:
//C
                    state = 1;
                    // The wanted status is "Active" or "Inactive", matching the value showmenu
                    // tests.
                    _want = (_active?"Active":"Inactive");
                    _wasstatus = "";
                    break;

case 1:
//If
                    state = 25;
                    if (parent._ds._islocal()) { 
                        state = 3;
                    }
                    else {
                        state = 11;
                    }
                    break;

case 3:
//C
                    state = 4;
                    _h = com.elranex.garmedor.db._holder((int) (Double.parseDouble(parent._key)));
                    break;

case 4:
//If
                    state = 9;
                    // An empty map means no local holder for the key; the sub then returns without
                    // writing anything.
                    if (_h.getSize()==0) { 
                        state = 6;
                    }
                    break;

case 6:
//C
                    state = 9;
                    // Returning without a WaitFor means resume is never called again, so the sub
                    // ends here with nothing audited.
                    return;

case 9:
//C
                    state = 25;
                    // The old status is kept before it is overwritten, so _personsaved can compare
                    // old and new.
                    _wasstatus = com.elranex.garmedor.db._nz(_h.Get((Object)("status")));
                    _h.Put((Object)("status"),(Object)(_want));
                    com.elranex.garmedor.db._saveholder((int) (Double.parseDouble(parent._key)),_h);
                    break;

case 11:
//C
                    state = 12;
                    _known = parent._ds._peekrecord(parent._key);
                    break;

case 12:
//If
                    state = 15;
                    if (!_known.IsInitialized()) { 
                        state = 14;
                    }
                    break;

case 14:
//C
                    Common.WaitFor("complete", ba, this, parent._ds._recordbykey(parent._key));
                    this.state = 26;
                    return;

case 15:
//If
                    state = 20;
                    // If the record is still missing after the fetch, the sub ends silently at
                    // state 17.
                    if (!_known.IsInitialized()) { 
                        state = 17;
                    }
                    break;

case 17:
//C
                    state = 20;
                    return;

case 20:
//C
                    _wasstatus = com.elranex.garmedor.db._nz(_known.Get((Object)("Status")));
                    Common.WaitFor("complete", ba, this, parent._ds._setactive(parent._key,_known,_active));
                    this.state = 27;
                    return;

case 21:
//If
                    state = 24;
                    // A non-empty error shows a warning and ends the sub, skipping the audit,
                    // sync, toast and refresh.
                    if (_err.equals("") == false) { 
                        state = 23;
                    }
                    break;

case 23:
//C
                    state = 24;
                    _d = new com.elranex.garmedor.dialog();
                    _d._initialize(ba,"Not changed","",520.0);
                    _d._alertkind("warning",parent._personname+" could not be made "+_want.toLowerCase(Common.stringLocale)+": "+_err);
                    return;

case 24:
//C
                    state = 25;
                    break;

case 25:
//C
                    this.state = -1;
                    // The status is lowercased with the app locale, so "Inactive" becomes "made
                    // inactive".
                    com.elranex.garmedor.audit._rec("Cardholders","Made "+_want.toLowerCase(Common.stringLocale),parent._personname,"quick action, "+parent._ds._name());
                    // Receives the status from before the change, so accesssync can respond to the
                    // transition.
                    com.elranex.garmedor.accesssync._personsaved(parent._ds,parent._key,_wasstatus);
                    com.elranex.garmedor.main._toast(parent._personname+" is now "+_want.toLowerCase(Common.stringLocale),"success");
                    parent._refreshowner();
                    break;

case 26:
//C
                    state = 15;
                    _one = (anywheresoftware.b4a.objects.collections.Map) result[0];
                    _known = _one;
                    break;

case 27:
//C
                    state = 21;
                    _err = (String) result[0];
                    break;
            }
        }
    }
}
}
