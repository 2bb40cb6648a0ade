/*
 * Builds a departments page: a toolbar with a search field and New/Edit/Delete buttons above a
 * five-column table of departments read from the database. _initialize has to run first, because
 * it creates the node tree and the table. _refresh rebuilds every row from _db._departments(),
 * filtered by the search text. It runs after each save, delete, activation and search keystroke.
 * All toolbar buttons share one "tb" handler that tells them apart by their Tag, a double-click on
 * a row also opens the editor, and callSub and _testaction let callers drive the page by name.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

public class pagedepartments extends B4AClass.ImplB4AClass implements BA.SubDelegator{

    //constructors
    public pagedepartments() {}
    /**
     * Static, so the sub table is loaded by the first instance only and then handed to every later
     * instance's ba.
     */
    public static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pagedepartments", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
            
        }
        // Running class_globals, by reflection in shell mode or as an event otherwise, creates
        // _fx, _rootnode, _tv and _tfsearch, so it must finish before _initialize touches them.
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", pagedepartments.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX _fx = null;
public anywheresoftware.b4j.object.JavaObject _rootnode = null;
public anywheresoftware.b4j.objects.TableViewWrapper _tv = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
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
public String  _activate() throws Exception{
_refresh();
return "";
}
/**
 * Every button gets the event prefix "tb", so all of them route to _tb_click, which switches on
 * the action string stored here as the Tag.
 */
public anywheresoftware.b4j.objects.ButtonWrapper  _addtb(anywheresoftware.b4j.object.JavaObject _bar,String _action,String _text,String _icon,String _cls) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _x = null;
_x = new anywheresoftware.b4j.objects.ButtonWrapper();
_x.Initialize(ba,"tb");
_x.setTag((Object)(_action));
_ui._btn(_x,_text,_icon,_cls);
_ui._add(_bar.getObject(),_x.getObject());
return _x;
}
public String  _class_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
_rootnode = new anywheresoftware.b4j.object.JavaObject();
_tv = new anywheresoftware.b4j.objects.TableViewWrapper();
_tfsearch = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
return "";
}
public String  _delete() throws Exception{
com.elranex.garmedor.dialog _m = null;
int _n = 0;
int _k = 0;
Object[] _x = null;
String _msg = "";
// With no row selected, the user gets a toast and nothing else happens.
if (_tv.getSelectedRow()<0) { 
_main._toast("Select a department first","");
return "";};
_x = _tv.getSelectedRowValues();
_k = (int) (BA.ObjectToNumber(_ui._rowkey(_x)));
// column 3 holds the cardholder count
_n = (int) (BA.ObjectToNumber(_x[(int) (3)]));
_m = new com.elranex.garmedor.dialog();
_m._initialize(ba,"Delete department","",(double) (480));
_msg = "Delete "+__c.QUOTE+BA.ObjectToString(_x[(int) (1)])+__c.QUOTE+"? This cannot be undone.";
// With a count of 3, the message gains two line breaks and "3 cardholder(s) will be left without a
// department."; with a count of 0 the warning is left out.
if (_n>0) { 
_msg = _msg+__c.CRLF+__c.CRLF+BA.NumberToString(_n)+" cardholder(s) will be left without a department.";};
// The delete and the refresh happen only when the user confirms; declining leaves the table as it
// was.
if (_m._confirm(_msg,"Delete",__c.True)) { 
_db._deletedepartment(_k);
_main._toast("Department deleted","success");
_refresh();
 };
return "";
}
public String  _edit(int _id) throws Exception{
anywheresoftware.b4a.objects.collections.Map _d = null;
com.elranex.garmedor.dialog _m = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
_d = new anywheresoftware.b4a.objects.collections.Map();
_d.Initialize();
// An id of 0 or below means a new department, so the map stays empty and every field starts blank
// or at its default.
if (_id>0) { 
_d = _db._queryone("SELECT * FROM departments WHERE id = ?",__c.ArrayToList(new Object[]{(Object)(_id)}));};
_m = new com.elranex.garmedor.dialog();
_m._initialize(ba,BA.ObjectToString(((_id>0)?"Edit department":"New department")),("Departments appear on badges via {Department}, {DeptCode} and {DeptColour}."),(double) (520));
_m._addtext("name","Department name",_d.Get((Object)("name")),__c.True,__c.False);
_m._addtext("code","Short code",_d.Get((Object)("code")),__c.False,__c.True);
// When the map has no colour key, which is always the case for a new department, the field starts
// at "#2563EB".
_m._addcolour("colour","Badge colour",_db._nz(_d.GetDefault((Object)("colour"),(Object)("#2563EB"))),__c.True);
_m._addmultiline("notes","Notes",_d.Get((Object)("notes")),__c.False);
_r = new anywheresoftware.b4a.objects.collections.Map();
_r = _m._show();
// keep re-showing the dialog with an error until the save succeeds or the user cancels
while (_r.IsInitialized()) {
try { 
// An empty colour on submit is replaced by the same default before saving.
if ((_db._nz(_r.Get((Object)("colour")))).equals("")) { 
_r.Put((Object)("colour"),(Object)("#2563EB"));};
_db._savedepartment(_id,_r);
// The id, not the result of the save, picks between the "updated" and "created" toasts.
_main._toast(BA.ObjectToString(((_id>0)?"Department updated":"Department created")),"success");
break;
 } 
       catch (Exception e) {
			ba.setLastException(e);
// A taken name is reported as such, any other failure with its own message. The loop ends only
// on success or when the re-shown dialog returns an uninitialized map (cancel).
_r = _m._showwitherror((BA.ObjectToString(__c.LastException(ba).getMessage()).contains("UNIQUE") ? "A department with that name already exists." : __c.LastException(ba).getMessage()));
 };
 }
;
// Runs after a save and after a cancel alike, so the table always reflects the database when the
// dialog closes.
_refresh();
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
// Must come first, since the wrapper fields are created by class_globals inside it.
innerInitialize(_ba);
anywheresoftware.b4j.object.JavaObject _bar = null;
_rootnode = _ui._newvbox((double) (14));
_bar = new anywheresoftware.b4j.object.JavaObject();
_bar = _ui._newhbox((double) (8));
_tfsearch.Initialize(ba,"search");
_tfsearch.setPromptText("Search departments");
_ui._addclass(_tfsearch.getObject(),"search");
// Width 300; the -1 height leaves the height unset.
_ui._prefsize(_tfsearch.getObject(),(double) (300),(double) (-1));
_ui._add(_bar.getObject(),_tfsearch.getObject());
_ui._add(_bar.getObject(),_ui._spacer().getObject());
_addtb(_bar,"add","New department","add","btn-primary");
_addtb(_bar,"edit","Edit","edit","");
_addtb(_bar,"delete","Delete","delete","");
_ui._add(_rootnode.getObject(),_bar.getObject());
_tv.Initialize(ba,"tv");
// Five visible columns; the arrays added in _refresh carry a sixth, trailing id value read through
// _ui._rowkey.
_tv.SetColumns(__c.ArrayToList(new String[]{"Colour","Department","Code","Cardholders","Notes"}));
_ui._smartsort(_tv);
_tv.SetColumnWidth((int) (0),(double) (110));
_tv.SetColumnWidth((int) (1),(double) (260));
_tv.SetColumnWidth((int) (2),(double) (110));
_tv.SetColumnWidth((int) (3),(double) (120));
_tv.SetColumnWidth((int) (4),(double) (380));
_ui._tableplaceholder(_tv,"No departments yet - click New department.");
_ui._add(_rootnode.getObject(),_tv.getObject());
_ui._vgrow(_tv.getObject());
return "";
}
public String  _refresh() throws Exception{
String _q = "";
anywheresoftware.b4a.BA.IterableList _l = null;
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _d = null;
String _cl = "";
// Clearing first makes every call a full rebuild, so repeated refreshes never duplicate rows.
_tv.getItems().Clear();
// The query is trimmed and lowercased once; an empty query shows every department.
_q = _tfsearch.getText().trim().toLowerCase(__c.stringLocale);
_d = new anywheresoftware.b4a.objects.collections.Map();
_l = _db._departments();
{
final int step8 = 1;
// For an empty list the limit is -1, so the loop never runs and the table's placeholder text
// shows.
final int limit8 = _l.getSize()-1;
_i = (int) (0) ;
for (;_i <= limit8 ;_i = _i + step8 ) {
_d = (anywheresoftware.b4a.objects.collections.Map) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_l.Get(_i))));
if ((_q).equals("") == false) { 
// The name and code are joined with a space and lowercased before matching, so "ops" matches
// "Operations" and "hr" matches a code of "HR".
if ((_db._nz(_d.Get((Object)("name")))+" "+_db._nz(_d.Get((Object)("code")))).toLowerCase(__c.stringLocale).contains(_q)==__c.False) { 
continue;}; };
// The colour string serves as both arguments to _ui._pill.
_cl = _db._nz(_d.Get((Object)("colour")));
// the extra trailing value carries the department id used as the row key
_tv.getItems().Add((Object)(new Object[]{(Object)(_ui._pill(_cl,_cl).getObject()),_d.Get((Object)("name")),(Object)(_db._nz(_d.Get((Object)("code")))),_d.Get((Object)("holders")),(Object)(_db._nz(_d.Get((Object)("notes")))),_d.Get((Object)("id"))}));
 }
};
return "";
}
public Object  _root() throws Exception{
return _rootnode.getObject();
}
public String  _search_textchanged(String _oldval,String _newval) throws Exception{
_refresh();
return "";
}
public String  _subtitle() throws Exception{
return "Group cardholders and drive badge colours with {Department} and {DeptColour}";
}
public String  _tb_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
// The sender is the clicked toolbar button; its Tag was set by _addtb.
_b = (anywheresoftware.b4j.objects.ButtonWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (javafx.scene.control.Button)(__c.Sender(ba))));
switch (BA.switchObjectToInt(_b.getTag(),"add","edit","delete")) {
case 0: {
// 0 is passed as the id, so _edit opens an empty "New department" dialog.
_edit((int) (0));
 break; }
case 1: {
// Edit, like Delete, requires a selected row.
if (_tv.getSelectedRow()<0) { 
_main._toast("Select a department first","");
return "";};
_edit((int) (BA.ObjectToNumber(_ui._rowkey(_tv.getSelectedRowValues()))));
 break; }
case 2: {
_delete();
 break; }
}
;
return "";
}
/**
 * Returns "" for actions that produce no value and for unknown action names, which match no case.
 */
public Object  _testaction(String _a,Object _v) throws Exception{
switch (BA.switchObjectToInt(_a,"refresh","search","edit","select","delete","count")) {
case 0: {
_refresh();
 break; }
case 1: {
// Sets the search text and then refreshes explicitly, so the filter is applied before the action
// returns.
_tfsearch.setText(BA.ObjectToString(_v));
_refresh();
 break; }
case 2: {
_edit((int) (BA.ObjectToNumber(_v)));
 break; }
case 3: {
return _ui._tableselectkey(_tv,_v);
 }
case 4: {
_delete();
 break; }
case 5: {
// Counts the rows currently shown, which is after the search filter, not the total number of
// departments.
return (Object)(_tv.getItems().getSize());
 }
}
;
return "";
}
public String  _title() throws Exception{
return "Departments";
}
public String  _tv_mouseclicked(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _ev) throws Exception{
// Only a double-click on a selected row opens the editor; single clicks just select the row.
if (_ev.getClickCount()==2 && _tv.getSelectedRow()>=0) { 
_edit((int) (BA.ObjectToNumber(_ui._rowkey(_tv.getSelectedRowValues()))));};
return "";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
// Storing the sender lets __c.Sender return it inside the called sub.
BA.senderHolder.set(sender);
// Only these six names can be dispatched; any other name returns SubNotFound.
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
