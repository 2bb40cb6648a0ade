/*
 * Shows the configured cardholder data sources in a table and lets the user create, import, copy,
 * edit, delete, test and activate them from a two-row toolbar. _initialize builds the vbox layout
 * and must run before _refresh, which fills _tv. Every toolbar button raises the shared "tb" click
 * event, and its tag chooses the branch of a resumable state machine that waits on the wizard,
 * importer, copy dialog and connection test. Changes go through the db module, then main reloads
 * sources, updates the side footer and shows a toast, and the table is refreshed. callSub exposes
 * activate, refresh, root, subtitle, testaction and title by name.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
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

public class pagesources extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Static, so the sub table is loaded once for the class and then shared by every later
     * instance's BA.
     */
    public static HashMap<String, Method> htSubs;
    public Common __c = null;
    public JFX _fx = null;
    public JavaObject _rootnode = null;
    public TableViewWrapper _tv = null;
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
     * Creates the FxBA only on the first call, then runs class_globals: by reflection in shell
     * mode, otherwise as a raised event.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pagesources", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", com.elranex.garmedor.pagesources.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 
    /**
     * Reloads the table each time the page is activated; the empty string is the sub's return
     * value.
     */
    public String  _activate() throws Exception{
_refresh();
return "";
}
/**
 * Every button is initialised with the event name "tb", so all of them land in _tb_click, and the
 * id stored in the tag is what that handler switches on.
 */
public ButtonWrapper _addtb(JavaObject _bar,String _id,String _text,String _icon,String _variant) throws Exception{
ButtonWrapper _b = null;
_b = new ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)(_id));
_ui._btn(_b,_text,_icon,_variant);
_ui._noshrink(_b.getObject());
_ui._add(_bar.getObject(),_b.getObject());
return _b;
}
/**
 * Creates empty wrappers only; _initialize later replaces _rootnode with the page's vbox and
 * initialises _tv.
 */
public String  _class_globals() throws Exception{
_fx = new JFX();
_rootnode = new JavaObject();
_tv = new TableViewWrapper();
return "";
}
/**
 * The tb_click path reaches this only when a row is selected. _row[0] is the Name column, shown in
 * quotes in the prompt, and the delete uses the key that _ui._rowkey takes from the whole row.
 */
public String  _delete() throws Exception{
Object[] _row = null;
dialog _dlg = null;
_row = _tv.getSelectedRowValues();
_dlg = new dialog();
_dlg._initialize(ba,"Delete data source","",(double) (480));
if (_dlg._confirm("Delete "+BA.ObjectToString(__c.QUOTE)+BA.ObjectToString(_row[(int) (0)])+BA.ObjectToString(__c.QUOTE)+" and any photos cached for it? The external database is not touched.","Delete",__c.True)) { 
// The admin check runs after the user confirms; if it reports true, nothing is deleted and nothing
// is refreshed.
if (_auth._lostadmin()) { 
return "";};
_db._deletesource((int) (BA.ObjectToNumber(_ui._rowkey(_row))));
_main._reloadsources();
_main._refreshsidefooter();
_main._toast("Data source deleted","success");
_refresh();
 };
return "";
}
/**
 * An id of 0 opens an empty "New data source" dialog, and a positive id loads and edits that row;
 * _db._savesource receives the same id, so one method covers both insert and update.
 */
public String  _edit(int _id) throws Exception{
Map _src = null;
dialog _dlg = null;
int _showoptimise = 0;
String _oprefkey = "";
boolean _optimisewas = false;
Map _v = null;
String _a = "";
_src = new Map();
_src.Initialize();
// For a new source _src stays empty, so Get yields nothing and GetDefault supplies the JDBC, SQL
// Server, BadgeView query and EmployeeID defaults.
if (_id>0) { 
_src = _db._queryone("SELECT * FROM sources WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)}));};
_dlg = new dialog();
_dlg._initialize(ba,BA.ObjectToString((_id>0?(Object)("Edit data source"):(Object)("New data source"))),"Connect ID Badge Designer to your HR, payroll or access-control database.",(double) (640));
_dlg._addtext("name","Name",_src.Get((Object)("name")),__c.True,__c.True);
// Each combo option is written as "value|label", the value before the bar and the visible text
// after it.
_dlg._addcombo("kind","Type",_src.GetDefault((Object)("kind"),(Object)("jdbc")),__c.ArrayToList(new Object[]{(Object)("local|Local SQLite (built in)"),(Object)("jdbc|JDBC database"),(Object)("jrdc2|jRDC2 server")}),__c.True,__c.True);
_dlg._addcombo("driver","JDBC driver class",_src.GetDefault((Object)("driver"),(Object)("com.microsoft.sqlserver.jdbc.SQLServerDriver")),__c.ArrayToList(new Object[]{(Object)("com.microsoft.sqlserver.jdbc.SQLServerDriver|SQL Server (mssql-jdbc)"),(Object)("org.mariadb.jdbc.Driver|MySQL / MariaDB"),(Object)("org.postgresql.Driver|PostgreSQL"),(Object)("org.sqlite.JDBC|SQLite file"),(Object)("garmedor.engine.OdbcJdbc|ODBC (this computer's ODBC drivers)"),(Object)("oracle.jdbc.OracleDriver|Oracle")}),__c.False,__c.False);
_dlg._addtext("url","Connection URL / jRDC2 link",_src.Get((Object)("url")),__c.False,__c.False);
_dlg._addhint("url","jdbc:sqlserver://server:1433;databaseName=HR;encrypt=true;trustServerCertificate=true   jdbc:mariadb://server:3306/hr   jdbc:postgresql://server:5432/hr   jdbc:odbc:DSN=HR   or   https://server:17178/rdc");
_dlg._addtext("username","Username",_src.Get((Object)("username")),__c.False,__c.True);
_dlg._addpassword("password","Password",_src.Get((Object)("password")),__c.True);
_dlg._addmultiline("query","SQL query (JDBC) or command name (jRDC2)",_src.GetDefault((Object)("query"),(Object)("SELECT EmployeeID, FirstName, LastName, JobTitle, Department, CardNumber, ValidUntil, Photo FROM BadgeView")),__c.False);
_dlg._addtext("key_field","Key field",_src.GetDefault((Object)("key_field"),(Object)("EmployeeID")),__c.False,__c.True);
_dlg._addtext("notes","Notes",_src.Get((Object)("notes")),__c.False,__c.True);
// The photo option is offered only for existing JDBC sources that are not SQLite files
_showoptimise = (int) (((_id>0) && _db._nz(_src.Get((Object)("kind"))).equals("jdbc") && !_db._nz(_src.Get((Object)("url"))).toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale).startsWith("jdbc:sqlite:"))?1:0);
// The setting key is per source, e.g. id 7 gives "photoOptimise.7"; only the value "on" counts as
// enabled, and a missing setting reads as "" and so as off.
_oprefkey = "photoOptimise."+BA.NumberToString(_id);
_optimisewas = BA.ObjectToBoolean((_db._getsetting(_oprefkey,"")).equals("on"));
if (_showoptimise!=0) { 
_dlg._addcheck("photo_optimise","Save smaller copies of large photos back into this database after a download (every PC downloads faster; the originals are kept on this PC)",_optimisewas,__c.False);};
_dlg._addinfo("Drivers included: SQL Server, MySQL / MariaDB, PostgreSQL, SQLite and ODBC (jdbc:odbc:DSN=name - this computer's ODBC drivers; Oracle needs its driver added to the app). Easier: Connect to a database. Passwords are stored in the local database - use an account with only the rights the app needs.",__c.True);
_v = new Map();
_v = _dlg._show();
// An uninitialised map means the dialog was cancelled, so nothing is saved.
if (anywheresoftware.b4a.keywords.Common.Not(_v.IsInitialized())) { 
return "";};
// The admin check sits after the dialog and before any write, so a failed check discards the
// entered values.
if (_auth._lostadmin()) { 
return "";};
_db._savesource(_id,_v);
// The setting is written only when the checkbox was shown and its value changed, and it is set to
// the opposite of the old state. For example, old "on" and an unticked box write "off" and audit
// "Smaller photos: no".
if (_showoptimise!=0 && _v.ContainsKey((Object)("photo_optimise"))) { 
if (BA.ObjectToBoolean(_db._istrue(_v.Get((Object)("photo_optimise"))))!=_optimisewas) { 
_db._putsetting(_oprefkey,BA.ObjectToString((_optimisewas?((Object)("off")):((Object)("on")))));
_a = BA.ObjectToString((_optimisewas?((Object)("Smaller photos: no")):((Object)("Smaller photos: yes"))));
_audit._rec("Data sources",_a,_db._nz(_v.Get((Object)("name"))),"set in Edit data source");
 }};
_main._reloadsources();
_main._toast("Data source saved","success");
_refresh();
return "";
}
/**
 * innerInitialize must come first so ba and the wrappers from class_globals exist before the
 * layout is built on them.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
JavaObject _toolbar = null;
JavaObject _bar1 = null;
JavaObject _bar2 = null;
LabelWrapper _hint = null;
_rootnode = _ui._newvbox((double) (14));
_toolbar = _ui._newtoolbar();
_bar1 = _ui._newhbox((double) (8));
// The ids passed here must match the tag strings switched on in ResumableSub_tb_Click; a tag it
// does not list ends the handler without doing anything.
_addtb(_bar1,"wizard","Connect to a database","database","btn-primary");
_addtb(_bar1,"csv","Import CSV","upload","");
_addtb(_bar1,"add","New (manual)","add","");
_addtb(_bar1,"edit","Edit","edit","");
_addtb(_bar1,"delete","Delete","delete","");
_bar2 = _ui._newhbox((double) (8));
_addtb(_bar2,"copy","Copy cardholders","copy","");
_addtb(_bar2,"test","Test connection","refresh","");
_addtb(_bar2,"activate","Use this source","check","");
_ui._add(_toolbar.getObject(),_bar1.getObject());
_ui._add(_toolbar.getObject(),_bar2.getObject());
_ui._add(_rootnode.getObject(),_toolbar.getObject());
_hint = new LabelWrapper();
_hint = _ui._lbl("Connect to your HR / access-control database, or Import CSV to build a new SQLite database from a spreadsheet export (its columns become the fields). People in a SQLite file or a plain SELECT from one table can be edited here. Alias your columns to the merge names, e.g. SELECT emp_no AS EmployeeID, forename AS FirstName, surname AS LastName, dept AS Department, photo AS Photo FROM staff  (or name AS FullName when there is only a full name)","banner");
_hint.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_rootnode.getObject(),_hint.getObject());
// The event prefix "tv" routes double-clicks to _tv_mouseclicked. The five column names line up
// with the first five values of each row added in _refresh, and the widths are set by those same
// indexes 0 to 4.
_tv.Initialize(ba,"tv");
_tv.SetColumns(anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"Name","Type","Connection","Key field","Status"}));
_ui._smartsort(_tv);
_tv.SetColumnWidth((int) (0),(double) (220));
_tv.SetColumnWidth((int) (1),(double) (110));
_tv.SetColumnWidth((int) (2),(double) (420));
_tv.SetColumnWidth((int) (3),(double) (120));
_tv.SetColumnWidth((int) (4),(double) (110));
_ui._add(_rootnode.getObject(),_tv.getObject());
_ui._vgrow(_tv.getObject());
return "";
}
/**
 * Each click builds a fresh resumable sub and starts it at state 0, so waits from one click do not
 * share locals with another.
 */
public void  _tb_click() throws Exception{
ResumableSub_tb_Click rsub = new ResumableSub_tb_Click(this);
rsub.resume(ba, null);
}
/**
 * Empty; the resumable handler receives the "complete" results through resume's result array, not
 * through this method.
 */
public void  _complete(boolean _copied) throws Exception{
}

/**
 * Locals are fields so they survive the returns made at each WaitFor. state holds the next step,
 * and -1 ends the run.
 */
public static class ResumableSub_tb_Click extends BA.ResumableSub {
public ResumableSub_tb_Click(com.elranex.garmedor.pagesources parent) {
this.parent = parent;
}
com.elranex.garmedor.pagesources parent;
ButtonWrapper _b = null;
com.elranex.garmedor.sourcewizard _w = null;
com.elranex.garmedor.csvimporter _ci = null;
com.elranex.garmedor.copyholders _ch = null;
boolean _copied = false;
Map _m = null;
String _res = "";
dialog _d = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
state = 1;
_b = new ButtonWrapper();
// Sender is the clicked button; wrapping it gives access to the tag that selects the action.
_b = (ButtonWrapper)(AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(), (Button)(anywheresoftware.b4a.keywords.Common.Sender(ba))));
break;

case 1:
state = 4;
// Only add, wizard, csv and copy work without a selection; any other tag with no selected row goes
// to state 3, which shows a toast and returns.
if (anywheresoftware.b4a.keywords.Common.Not((_b.getTag().equals((Object)("add")) || _b.getTag().equals((Object)("wizard")) || _b.getTag().equals((Object)("csv")) || _b.getTag().equals((Object)("copy")))) && parent._tv.getSelectedRow()<0) { 
state = 3;
}break;

case 3:
state = 4;
parent._main._toast("Select a data source first","");
return;

case 4:
state = 49;
// The index order maps wizard to 6, csv to 12, copy to 18, add to 26, edit to 28, delete to 30,
// test to 32 and activate to 42; no match keeps state 49 and ends.
switch (BA.switchObjectToInt(_b.getTag(),(Object)("wizard"),(Object)("csv"),(Object)("copy"),(Object)("add"),(Object)("edit"),(Object)("delete"),(Object)("test"),(Object)("activate"))) {
case 0: {
state = 6;
continue;
}
case 1: {
state = 12;
continue;
}
case 2: {
state = 18;
continue;
}
case 3: {
state = 26;
continue;
}
case 4: {
state = 28;
continue;
}
case 5: {
state = 30;
continue;
}
case 6: {
state = 32;
continue;
}
case 7: {
state = 42;
continue;
}
}
break;

case 6:
state = 7;
_w = new com.elranex.garmedor.sourcewizard();
_w._initialize(ba);
break;

case 7:
state = 10;
// The table and side footer are refreshed only when the wizard's _show returns true.
if (_w._show()) { 
state = 9;
}break;

case 9:
state = 10;
parent._refresh();
parent._main._refreshsidefooter();
break;

case 10:
state = 49;
break;

case 12:
state = 13;
_ci = new com.elranex.garmedor.csvimporter();
_ci._initialize(ba);
break;

case 13:
state = 16;
if (_ci._show()) { 
state = 15;
}break;

case 15:
state = 16;
parent._refresh();
parent._main._refreshsidefooter();
break;

case 16:
state = 49;
break;

case 18:
state = 19;
_ch = new com.elranex.garmedor.copyholders();
_ch._initialize(ba);
// Execution stops here, and resume later re-enters at case 51 with the copy dialog's Boolean in
// result[0].
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, (Object)(_ch._show()));
this.state = 51;
return;
case 51:
this.state = 19;
_copied = (Boolean) result[0];
break;

case 19:
state = 24;
if (_copied) { 
state = 21;
}break;

case 21:
state = 24;
parent._refresh();
break;

case 24:
state = 49;
break;

case 26:
state = 49;
parent._edit((int) (0));
break;

case 28:
state = 49;
// Opens the editor for the selected row's key, the same path as a double-click.
parent._edit((int) (BA.ObjectToNumber(parent._ui._rowkey(parent._tv.getSelectedRowValues()))));
break;

case 30:
state = 49;
parent._delete();
break;

case 32:
state = 33;
_m = new Map();
_m = parent._db._queryone("SELECT * FROM sources WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{parent._ui._rowkey(parent._tv.getSelectedRowValues())}));
parent._main._toast("Testing "+BA.ObjectToString(_m.Get((Object)("name")))+"...","");
// The test result is a String delivered to case 52; the "Testing" toast is shown first because the
// call returns before the result arrives.
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, (Object)(parent._main._ds._test(_m)));
this.state = 52;
return;
case 52:
this.state = 33;
_res = (String) result[0];
break;

case 33:
state = 40;
// "OK:" followed by a count, e.g. "OK:250", becomes "Connected - 250 records"; an empty string
// means the local database; any other text is shown as the error in an alert.
if (_res.startsWith("OK:")) { 
state = 35;
}else if (_res.equals("")) {
state = 37;
}else {
state = 39;
}break;

case 35:
state = 40;
parent._main._toast("Connected - "+_res.substring("OK:".length())+" records","success");
break;

case 37:
state = 40;
parent._main._toast("Local database OK","success");
break;

case 39:
state = 40;
_d = new dialog();
_d._initialize(ba,"Connection failed","",(double) (520));
_d._alert(_res);
break;

case 40:
state = 49;
break;

case 42:
state = 43;
break;

case 43:
state = 48;
// If the admin check reports true, state 45 returns and the active source is left unchanged.
if (parent._auth._lostadmin()) { 
state = 45;
}break;

case 45:
state = 48;
return;

case 48:
state = 49;
// The active source is stored first, so main's reload and the table refresh both see the new
// choice and move the "Active on this PC" pill.
parent._db._setactivesource((int) (BA.ObjectToNumber(parent._ui._rowkey(parent._tv.getSelectedRowValues()))));
parent._main._reloadsources();
parent._main._refreshsidefooter();
parent._main._toast("Now using "+parent._main._ds._name(),"success");
parent._refresh();
break;

case 49:
state = -1;
break;
            }
        }
    }
}
/**
 * "jdbc" gives JDBC and "jrdc2" gives jRDC2; every other value, including "local" and an empty
 * kind, is shown as Local SQLite.
 */
public String  _kindname(String _kind) throws Exception{
switch (BA.switchObjectToInt(_kind,"jdbc","jrdc2")) {
case 0:
return "JDBC";
 case 1:
return "jRDC2";
 default:
return "Local SQLite";
}
}
/**
 * Rebuilds every row from _db._sources(); one Map wrapper is re-pointed at each entry, and its
 * values are copied into a new Object[] for each row.
 */
public String  _refresh() throws Exception{
int index2;
int groupLen2;
String _activeid = "";
Map _m = null;
String _kind = "";
String _loc = "";
Object _status = null;
_tv.getItems().Clear();
// Both the active id and each row id pass through _db._nz, so the comparison is between strings.
_activeid = _db._nz(_db._activesource().Get((Object)("id")));
_m = new Map();
{
final anywheresoftware.b4a.BA.IterableList group2 = _db._sources();
index2 = 0;
groupLen2 = group2.getSize();
for (; index2 < groupLen2;index2++){
_m.setObject((java.util.Map)(group2.Get(index2)));
_kind = _db._nz(_m.Get((Object)("kind")));
// Remote URLs go through _db._safeurl before display; local sources show the garmedor.db path
// under the data directory instead.
_loc = _db._safeurl(_db._nz(_m.Get((Object)("url"))));
if (_kind.equals("local")) { 
_loc = File.Combine(_db._datadir,"garmedor.db");};
_status = "";
if ((_db._nz(_m.Get((Object)("id")))).equals(_activeid)) { 
_status = (Object)(_ui._pill("Active on this PC","#059669").getObject());
 };
// The sixth element, the source id, has no column of its own and is carried in the row alongside
// the five visible values.
_tv.getItems().Add((Object)(new Object[]{_m.Get((Object)("name")),(Object)(_kindname(_kind)),(Object)(_loc),(Object)(_db._nz(_m.Get((Object)("key_field")))),_status,_m.Get((Object)("id"))}));
 }
};
return "";
}
public Object  _root() throws Exception{
return _rootnode.getObject();
}
public String  _subtitle() throws Exception{
return "Where cardholder records come from";
}
/**
 * "select" returns the result of _ui._tableselectkey and "count" returns the number of rows;
 * refresh, edit and delete return "", as does any unknown op without doing anything.
 */
public Object  _testaction(String _op,Object _arg) throws Exception{
switch (BA.switchObjectToInt(_op,"refresh","edit","select","delete","count")) {
case 0:
_refresh();
break;
case 1:
_edit((int) (BA.ObjectToNumber(_arg)));
break;
case 2:
return _ui._tableselectkey(_tv,_arg);
case 3:
_delete();
break;
case 4:
return (Object)(_tv.getItems().getSize());
}
;
return (Object)("");
}
public String  _title() throws Exception{
return "Data sources";
}
/**
 * Only a double-click with a selected row opens the editor; single clicks and clicks on empty
 * space are ignored.
 */
public String  _tv_mouseclicked(NodeWrapper.MouseEventWrapper _me) throws Exception{
if (_me.getClickCount()==2 && _tv.getSelectedRow()>=0) { 
_edit((int) (BA.ObjectToNumber(_ui._rowkey(_tv.getSelectedRowValues()))));
 };
return "";
}
/**
 * The sender is stored before dispatch so the called sub can read it; names not listed return
 * SubNotFound.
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
