/*
 * Runs the user-management page: a search field, a toolbar of five tagged buttons and a six-column
 * table of accounts. _initialize builds the node tree, and _refresh reloads rows from
 * _auth._users, filters them by the search text and keeps the current selection by row key.
 * Toolbar clicks reach _tb_click, which checks admin rights, reads the button tag and dispatches
 * to _edit, _resetpassword, _toggleactive or _delete. Each of these looks the account up again,
 * confirms or validates the input in a dialog, checks _auth._lostadmin just before writing, then
 * saves and refreshes the table.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.Button;

public class pageusers extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Static, so it is shared by every instance: the first instance fills it from this class's
     * methods and later instances reuse that table.
     */
    public static HashMap<String, Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        // The BA object is created only on the first call, so initializing again keeps the
        // existing one.
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pageusers", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
            
        }
        // Both branches run the class_globals sub, which creates fresh wrappers for _tv and
        // _tfsearch; _initialize relies on this happening before it uses them.
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", pageusers.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public Common __c = null;
public JFX _fx = null;
public JavaObject _rootnode = null;
public TableViewWrapper _tv = null;
public TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
/**
 * True only when the table accepted all three rich column types; _refresh uses it to choose which
 * kind of cell values to build.
 */
public boolean _richcells = false;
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
  @Override
  public Object callSub(String sub, Object sender, Object[] args) throws Exception {
// The sender is stored so that Common.Sender can read it inside the called sub; any name not
// matched below returns SubNotFound.
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "ACTIVATE"))
	return _activate();
if (BA.fastSubCompare(sub, "REFRESH"))
	return _refresh();
if (BA.fastSubCompare(sub, "ROOT"))
	return _root();
if (BA.fastSubCompare(sub, "SUBTITLE"))
	return _subtitle();
// testaction expects args[0] to be the action name as a String; args[1] is passed on unchanged.
if (BA.fastSubCompare(sub, "TESTACTION"))
	return _testaction((String) args[0], args[1]);
if (BA.fastSubCompare(sub, "TITLE"))
	return _title();
return BA.SubDelegator.SubNotFound;
  }
public String  _activate() throws Exception{
_refresh();
return "";
}
public ButtonWrapper  _addtb(JavaObject _bar,String _key,String _text,String _glyph,String _cls) throws Exception{
ButtonWrapper _fb = null;
_fb = new ButtonWrapper();
// Every toolbar button uses the event name tb, so all of their clicks arrive in _tb_click.
_fb.Initialize(ba,"tb");
// the tag tells tb_Click which action was pressed
_fb.setTag((Object)(_key));
_ui._btn(_fb,_text,_glyph,_cls);
_ui._add(_bar.getObject(),_fb.getObject());
return _fb;
}
public String  _class_globals() throws Exception{
_fx = new JFX();
_rootnode = new JavaObject();
_tv = new TableViewWrapper();
_tfsearch = new TextInputControlWrapper.TextFieldWrapper();
_richcells = false;
return "";
}
public String  _delete(int _id) throws Exception{
Map _u = null;
String _problem = "";
dialog _dlg = null;
String _msg = "";
_u = new Map();
_u = _auth._userbyid(_id);
// An id that no longer resolves to a user ends the method silently.
if (_u.getSize()==0) { 
return "";};
if (_id==_auth._userid()) { 
_main._toast("You can't delete your own account","error");
return "";
 };
// Any non-empty text from _adminproblem blocks the delete and is shown as an error toast.
_problem = _auth._adminproblem(_id,"",Common.False,Common.True);
if ((_problem).equals("") == false) { 
_main._toast(_problem,"error");return "";};
_dlg = new dialog();
_dlg._initialize(ba,"Delete user","",480d);
_msg = "Delete the account of "+_auth._displayname(_u)+" ("+BA.ObjectToString(_u.Get((Object)("username")))+")?"+"\n"+"\n"+"Print history keeps their name. To keep the account for later, use Disable instead.";
if (_dlg._confirm(_msg,"Delete",Common.True)==Common.False) { 
return "";};
// This is checked after the confirmation dialog closes and before the write; if it returns true,
// nothing is deleted.
if (_auth._lostadmin()) { 
return "";};
_problem = _auth._deleteuser(_id);
if ((_problem).equals("") == false) { 
_main._toast(_problem,"error");return "";};
_main._toast("User deleted","success");
_refresh();
return "";
}
public String  _edit(int _id) throws Exception{
boolean _isnew = false;
Map _u = null;
byte[] _avatar = null;
boolean _self = false;
dialog _d = null;
Map _r = null;
String _problem = "";
String _l1 = "";
String _l2 = "";
String _l3 = "";
boolean _active = false;
int _newid = 0;
// id 0 means a new user
_isnew = _id==0;
_u = new Map();
_u.Initialize();
// A new user starts with an empty picture; an existing user's picture is loaded from
// _auth._avatar.
_avatar = new byte[(int) (0)];
if (_isnew) { 
_u.Put((Object)("role"),(Object)(_auth._role_operator));
_u.Put((Object)("active"),(Object)("1"));
 }else {
_u = _auth._userbyid(_id);
if (_u.getSize()==0) { 
_main._toast("That user no longer exists","error");
_refresh();
return "";
 };
_avatar = _auth._avatar(_id);
 };
// True only when an existing account is being edited by that same signed-in user.
_self = _isnew==Common.False && _id==_auth._userid();
_d = new dialog();
_d._initialize(ba,BA.ObjectToString((_isnew ? (Object)("New user") : (Object)("Edit user"))),BA.ObjectToString((_isnew ? (Object)("They sign in with this username and password on any PC using this data.") : (Object)("Changes apply on every PC within 30 seconds."))),620d);
_d._addphoto("avatar","Profile picture",_avatar);
_d._addtext("full_name","Full name",_u.Get((Object)("full_name")),Common.True,Common.True);
_d._addtext("username","Username",_u.Get((Object)("username")),Common.True,Common.True);
_d._addcombo("role","Role",_u.Get((Object)("role")),Common.ArrayToList(new Object[]{(Object)("admin|Administrator"),(Object)("operator|Operator")}),Common.True,Common.True);
_d._addcolour("colour","Initials colour (no picture)",_db._nz(_u.Get((Object)("colour"))),Common.True);
_d._addcheck("active","Account active (can sign in)",_db._istrue(_u.Get((Object)("active"))),Common.False);
// Password fields appear only for new users; existing accounts change their password through
// _resetpassword.
if (_isnew) { 
_d._addpassword("password","Password (at least "+BA.NumberToString(_auth._min_password)+" characters)","",Common.True);
_d._addpassword("password2","Repeat password","",Common.True);
 };
_r = new Map();
_r = _d._show();
// the dialog is shown again with the problem until the input is valid or cancelled
while (_r.IsInitialized()) {
// Each check runs only while _problem is still empty, so the first failure wins. For example, a
// new user with a valid username and the passwords abc12345 and abc12346 passes the strength check
// and then gets "The two passwords are different."
_problem = _auth._usernameproblem(_db._nz(_r.Get((Object)("username"))).trim(),_id);
if ((_problem).equals("") && _isnew) { 
_l1 = BA.ObjectToString(_r.Get((Object)("password")));
_l2 = BA.ObjectToString(_r.Get((Object)("password2")));
_problem = _auth._passwordproblem(_l1);
if ((_problem).equals("") && (_l1).equals(_l2) == false) { 
_problem = "The two passwords are different.";};
 };
_l3 = BA.ObjectToString(_r.Get((Object)("role")));
_active = BA.ObjectToBoolean(_r.Get((Object)("active")));
if ((_problem).equals("") && _self) { 
// When editing yourself, both the admin role and the active flag must stay; switching yourself to
// operator or unticking active is refused.
if ((_l3.equals(_auth._role_admin) && _active)==Common.False) { 
_problem = "You can't remove your own administrator rights or disable your own account - ask another administrator.";
 };
 };
if ((_problem).equals("")) { 
_problem = _auth._adminproblem(_id,_l3,_active,Common.False);};
if ((_problem).equals("")) { 
// The repeat field is dropped so that only the checked password goes into the map passed to
// _saveuser.
_r.Remove((Object)("password2"));
if (_auth._lostadmin()) { 
return "";};
// Its result is used as the row key to select the saved row once the table has been rebuilt.
_newid = _auth._saveuser(_id,_r);
_main._toast(BA.ObjectToString((_isnew ? (Object)("User added") : (Object)("User saved"))),"success");
if (_self) { 
// Editing your own account notifies the main module so it can update the signed-in profile.
_main._profilechanged();};
_refresh();
_ui._tableselectkey(_tv,(Object)(_newid));
return "";
 }else {
_r = _d._showwitherror(_problem);
 };
 }
;
return "";
}
public String  _initialize(BA _ba) throws Exception{
// Must run first: it creates ba and the _tv and _tfsearch wrappers that are initialized below.
innerInitialize(_ba);
JavaObject _bar = null;
LabelWrapper _hint = null;
_rootnode = _ui._newvbox(14.0);
_bar = new JavaObject();
_bar = _ui._newhbox(8.0);
// The event name search routes text changes to _search_textchanged, which rebuilds the table on
// every keystroke.
_tfsearch.Initialize(ba,"search");
_tfsearch.setPromptText("Search users");
_ui._addclass(_tfsearch.getObject(),"search");
_ui._prefsize(_tfsearch.getObject(),(double) (300),(double) (-1));
_ui._add(_bar.getObject(),_tfsearch.getObject());
_ui._add(_bar.getObject(),_ui._spacer().getObject());
_addtb(_bar,"add","New user","add","btn-primary");
_addtb(_bar,"edit","Edit","edit","");
_addtb(_bar,"password","Reset password","key","");
_addtb(_bar,"toggle","Disable / enable","lock","");
_addtb(_bar,"delete","Delete","delete","");
_ui._add(_rootnode.getObject(),_bar.getObject());
_hint = new LabelWrapper();
_hint = _ui._lbl("Operators: cardholders, photos, printing and print history.  Administrators: also card designs, printers, data sources, departments, settings and users.","muted small");
_hint.setWrapText(Common.True);
_ui._add(_rootnode.getObject(),_hint.getObject());
// The event name tv routes mouse clicks to _tv_mouseclicked.
_tv.Initialize(ba,"tv");
// Only six columns are visible; each row also carries the user id as an extra seventh value.
_tv.SetColumns(Common.ArrayToList(new String[]{"Name","Username","Role","Status","Last sign-in","Changed by"}));
_ui._smartsort(_tv);
// rich cells are used only when all three columns support them
_richcells = _ui._richcolumn(_tv,(int) (0),"avatar") && _ui._richcolumn(_tv,(int) (2),"pill") && _ui._richcolumn(_tv,(int) (3),"status");
// Widths are set by column index and follow the column order set above.
_tv.SetColumnWidth((int) (0),260d);
_tv.SetColumnWidth((int) (1),(double) (160));
_tv.SetColumnWidth((int) (2),(double) (130));
_tv.SetColumnWidth((int) (3),(double) (110));
_tv.SetColumnWidth((int) (4),(double) (170));
_tv.SetColumnWidth((int) (5),(double) (220));
_ui._tableplaceholder(_tv,"No users yet - click New user.");
_ui._add(_rootnode.getObject(),_tv.getObject());
_ui._vgrow(_tv.getObject());
return "";
}
public String  _refresh() throws Exception{
Object _keepkey = null;
String _s = "";
Map _u = null;
String _nm = "";
String _hay = "";
String _roleid = "";
String _rolelabel = "";
String _rolecolour = "";
String _status = "";
String _you = "";
Object _nameno = null;
Object _roleno = null;
Object _statusno = null;
_keepkey = new Object();
_keepkey = Common.Null;
// The selected row's key is remembered before the rows are cleared so the same user can be
// selected again afterwards; with no selection it stays Null and the reselect step is skipped.
if (_tv.getSelectedRow()>=0) { 
_keepkey = _ui._rowkey(_tv.getSelectedRowValues());};
_tv.getItems().Clear();
// Trimmed and lowercased; an empty search keeps every user.
_s = _tfsearch.getText().trim().toLowerCase(Common.stringLocale);
_u = new Map();
{
final BA.IterableList _users = _auth._users();
final int _count = _users.getSize()
;int _index = 0;
;
for (; _index < _count;_index++){
_u = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _users.Get(_index));
_nm = _auth._displayname(_u);
if ((_s).equals("") == false) { 
// Matches case-insensitively against the display name and username joined together, so the search
// "ann" finds the username "hannah".
_hay = (_nm+" "+_db._nz(_u.Get((Object)("username")))).toLowerCase(Common.stringLocale);
if (_hay.contains(_s)==Common.False) { 
continue;};
 };
_roleid = _db._nz(_u.Get((Object)("role")));
_rolelabel = _auth._rolename(_roleid);
_rolecolour = BA.ObjectToString(((_roleid).equals(_auth._role_admin)) ? (Object)("#7C3AED") : (Object)("#0891B2"));
_status = BA.ObjectToString(((_db._istrue(_u.Get((Object)("active")))) ? (Object)("Active") : (Object)("Disabled")));
// The signed-in user's row gets the suffix "(you)"; the id is compared as text against the number
// from _auth._userid.
_you = BA.ObjectToString(((_db._nz(_u.Get((Object)("id")))).equals(BA.NumberToString(_auth._userid()))) ? (Object)("  (you)") : (Object)(""));
_nameno = new Object();
_roleno = new Object();
_statusno = new Object();
// Rich cells receive plain values that the custom columns render; otherwise the pill nodes are
// built here and placed straight into the cells.
if (_richcells) { 
_nameno = _ui._richavatar(_nm+_you,_auth._initialsof(_u),_auth._colourof(_u));
_roleno = _ui._richpill(_rolelabel,_rolecolour);
_statusno = (Object)(_status);
 }else {
_nameno = (Object)(_nm+_you);
_roleno = (Object)(_ui._pill(_rolelabel,_rolecolour).getObject());
_statusno = (Object)(_ui._statuspill(_status).getObject());
 };
// the last value is the row key (user id)
_tv.getItems().Add((Object)(new Object[]{_nameno,(Object)(_db._nz(_u.Get((Object)("username")))),_roleno,_statusno,(Object)(_db._nz(_u.Get((Object)("last_login")))),(Object)(_db._nz(_u.Get((Object)("updated_by")))),_u.Get((Object)("id"))}));
 }
};
// Rows are re-sorted after all of them have been added, then the remembered key is selected again.
_ui._resorttable(_tv);
if (_keepkey!= null) { 
_ui._tableselectkey(_tv,_keepkey);};
// The count is the number of rows shown after filtering; 1 gives "1 user", while 0 or 2 give "0
// users" or "2 users".
_main._setsubtitle(BA.NumberToString(_tv.getItems().getSize())+" user"+BA.ObjectToString(((_tv.getItems().getSize()==1) ? (Object)("") : (Object)("s"))));
return "";
}
public String  _resetpassword(int _id) throws Exception{
Map _u = null;
dialog _d = null;
Map _r = null;
String _p1 = "";
String _p2 = "";
String _problem = "";
_u = new Map();
_u = _auth._userbyid(_id);
if (_u.getSize()==0) { 
return "";};
_d = new dialog();
_d._initialize(ba,"Reset password",_auth._displayname(_u)+" ("+BA.ObjectToString(_u.Get((Object)("username")))+") - any saved sign-in on a PC ends too",500d);
_d._addpassword("password","New password (at least "+BA.NumberToString(_auth._min_password)+" characters)","",Common.False);
_d._addpassword("password2","Repeat new password","",Common.False);
_d._setsavebutton("Reset password","key",Common.False);
_r = new Map();
_r = _d._show();
// The same loop as in _edit: the dialog returns an uninitialized map on cancel, which ends the
// loop; invalid input shows the dialog again with the error.
while (_r.IsInitialized()) {
_p1 = BA.ObjectToString(_r.Get((Object)("password")));
_p2 = BA.ObjectToString(_r.Get((Object)("password2")));
_problem = _auth._passwordproblem(_p1);
if ((_problem).equals("") && (_p1).equals(_p2) == false) { 
_problem = "The two passwords are different.";};
if ((_problem).equals("")) { 
// Checked right before the write; when it returns true, the password is left unchanged.
if (_auth._lostadmin()) { 
return "";};
_auth._setpassword(_id,_p1);
_main._toast("Password reset for "+_auth._displayname(_u),"success");
_refresh();
return "";
 }else {
_r = _d._showwitherror(_problem);
 };
 }
;
return "";
}
public Object  _root() throws Exception{
return _rootnode.getObject();
}
public String  _search_textchanged(String _oldtext,String _newtext) throws Exception{
_refresh();
return "";
}
public int  _selectedid() throws Exception{
// With no selection it shows a hint and returns 0, and every caller treats only ids above 0 as a
// real user.
if (_tv.getSelectedRow()<0) { 
_main._toast("Select a user first","");
return (int) (0);
 };
return (int) (BA.ObjectToNumber(_ui._rowkey(_tv.getSelectedRowValues())));
}
public String  _subtitle() throws Exception{
return "Who can sign in, and what they can do";
}
public String  _tb_click() throws Exception{
Object _key = null;
ButtonWrapper _fb = null;
int _id = 0;
// Clicks from non-administrators are ignored, so none of the actions below can run for them.
if (_auth._isadmin()==Common.False) { 
return "";};
_fb = new ButtonWrapper();
// The sender is the clicked toolbar button; its tag holds the action key set in _addtb.
_fb.setObject((Button)(Common.Sender(ba)));
_key = new Object();
_key = _fb.getTag();
// The index follows the order of the keys listed here, which matches cases 0 to 4; a tag not in
// the list matches no case and does nothing.
switch (BA.switchObjectToInt(_key,(Object)("add"),(Object)("edit"),(Object)("password"),(Object)("toggle"),(Object)("delete"))) {
case 0: {
// Id 0 opens the dialog in new-user mode.
_edit((int) (0));
 break; }
case 1: {
_id = _selectedid();
if (_id>0) { 
_edit(_id);};
 break; }
case 2: {
_id = _selectedid();
if (_id>0) { 
_resetpassword(_id);};
 break; }
case 3: {
_id = _selectedid();
if (_id>0) { 
_toggleactive(_id);};
 break; }
case 4: {
_id = _selectedid();
if (_id>0) { 
_delete(_id);};
 break; }
}
;
return "";
}
public Object  _testaction(String _action,Object _a) throws Exception{
// A small command interface reached through callSub: refresh rebuilds the table, count returns the
// number of rows, select passes a key to _tableselectkey, and anything else returns an empty
// string.
if ((_action).equals("refresh")) { 
_refresh();};
if ((_action).equals("count")) { 
return (Object)(_tv.getItems().getSize());};
if ((_action).equals("select")) { 
return _ui._tableselectkey(_tv,_a);};
return "";
}
public String  _title() throws Exception{
return "Users";
}
public String  _toggleactive(int _id) throws Exception{
Map _u = null;
boolean _wasactive = false;
String _problem = "";
_u = new Map();
_u = _auth._userbyid(_id);
if (_u.getSize()==0) { 
return "";};
_wasactive = _db._istrue(_u.Get((Object)("active")));
// Disabling your own account is refused.
if (_wasactive && _id==_auth._userid()) { 
_main._toast("You can't disable your own account","error");
return "";
 };
if (_wasactive) { 
// Only the disabling direction is checked against _adminproblem; enabling an account is always
// allowed through.
_problem = _auth._adminproblem(_id,_db._nz(_u.Get((Object)("role"))),Common.False,Common.False);
if ((_problem).equals("") == false) { 
_main._toast(_problem,"error");return "";};
 };
// The flag is flipped on the loaded map, and that whole map is then saved through _saveuser.
_u.Put((Object)("active"),(Object)(Common.Not(_wasactive)));
// Checked right before the save; when it returns true, the account keeps its current state.
if (_auth._lostadmin()) { 
return "";};
_auth._saveuser(_id,_u);
_main._toast(_auth._displayname(_u)+BA.ObjectToString(((_wasactive) ? (Object)(" disabled - signed out on every PC within 30 seconds") : (Object)(" can sign in again"))),"success");
_refresh();
return "";
}
public String  _tv_mouseclicked(NodeWrapper.MouseEventWrapper _eventdata) throws Exception{
// a double click opens the selected user for editing (administrators only)
if (_eventdata.getClickCount()==2 && _tv.getSelectedRow()>=0 && _auth._isadmin()) { 
_edit((int) (BA.ObjectToNumber(_ui._rowkey(_tv.getSelectedRowValues()))));
 };
return "";
}
}
