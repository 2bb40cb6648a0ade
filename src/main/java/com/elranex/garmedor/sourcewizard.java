/*
 * Runs a modal wizard that connects to an external database (SQL Server, MySQL or MariaDB,
 * PostgreSQL, SQLite, an ODBC data source or any JDBC driver), lists its tables and maps their
 * columns to the badge fields named in _fields. The result is then either saved as a source or
 * imported into the local cardholder table. _show builds the form, applies the starting kind and
 * authentication, and blocks until the form closes, and every button is routed through _wz_click
 * by its tag. Database work goes through _dbcall, which starts a job on _main._eng and polls until
 * it is done. The resumable subs that call it share the _busy flag so only one job runs at a time;
 * a table clicked meanwhile is parked in _pendingtable and replayed by _runpending. _driver, _url,
 * _user and _pass turn the visible fields for the current _kind into connection arguments, and
 * _generatesql turns the mapping combos into the SELECT in _tasql that preview, import and save
 * all run.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.Node;
import javafx.scene.control.TextField;

/**
 * Each instance keeps its own widgets and state; only the sub lookup table in htSubs is shared
 * across instances.
 */
public class sourcewizard extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Filled by the first instance's innerInitialize and reused by later instances, so the sub
     * table is loaded once per class.
     */
    public static HashMap<String, Method> htSubs;
    /**
     * Creates the runtime context only when none exists yet, then resets every field through
     * _class_globals. _initialize must call this before it initializes the collections, because
     * _class_globals replaces them with new, uninitialized objects.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.sourcewizard", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
            
        }
        // In shell mode _class_globals is invoked by reflection; otherwise it is raised through
        // the runtime by name.
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", sourcewizard.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 @Override
 public Object callSub(String sub, Object sender, Object[] args) throws Exception {
		BA.senderHolder.set(sender);
		return BA.SubDelegator.SubNotFound;
	}

public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX _fx = null;
public anywheresoftware.b4j.objects.Form _frm = null;
/**
 * Current database type, one of the codes in _kinds; after startup it is changed only by _setkind.
 */
public String _kind = "";
/**
 * Either sql or ntlm; set by _setauth and read when the SQL Server URL and the saved note are
 * built.
 */
public String _authmode = "";
/**
 * Maps each authentication mode to its button node so _setauth can move the highlight.
 */
public anywheresoftware.b4a.objects.collections.Map _authbtns = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbkind = null;
/**
 * Kind codes in the same order as the _cbkind items, so a combo index is also an index into this
 * list.
 */
public String _kinds = "";
public anywheresoftware.b4j.object.JavaObject _secodbc = null;
public anywheresoftware.b4j.objects.ListViewWrapper _lvodbc = null;
/**
 * Raw ODBC source rows, kept in the same order as the _lvodbc items so a clicked index finds its
 * row.
 */
public anywheresoftware.b4a.objects.collections.List _odbcrows = null;
/**
 * Set on the first load so that switching back to ODBC does not query the sources again; the
 * Refresh button reloads them.
 */
public boolean _odbcloaded = false;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfodbc = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chkodbcdirect = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblodbc = null;
/**
 * Quoted DSN and driver of the ODBC source whose settings were taken over, or empty; shown in the
 * status message and added to the saved note.
 */
public String _odbcfrom = "";
public anywheresoftware.b4j.object.JavaObject _secsqlite = null;
public anywheresoftware.b4j.object.JavaObject _secmssql = null;
public anywheresoftware.b4j.object.JavaObject _secjdbc = null;
public anywheresoftware.b4j.object.JavaObject _seclogin = null;
public anywheresoftware.b4j.object.JavaObject _secdomain = null;
public anywheresoftware.b4j.object.JavaObject _fielddb = null;
public anywheresoftware.b4j.object.JavaObject _sechost = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tffile = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfserver = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfport = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfdb = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfuser = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfpass = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfdomain = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfhost = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfhostport = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chkssl = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfdriver = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfurl = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chkencrypt = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chktrust = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chkactivate = null;
public anywheresoftware.b4j.objects.ListViewWrapper _lvservers = null;
public anywheresoftware.b4j.objects.ListViewWrapper _lvdbs = null;
public anywheresoftware.b4j.objects.ListViewWrapper _lvtables = null;
/**
 * Raw schema|name|type strings, index-aligned with the _lvtables items.
 */
public anywheresoftware.b4a.objects.collections.List _tableitems = null;
/**
 * Column names of the loaded table in the order the engine listed them; _columntypes holds their
 * type names where one was given.
 */
public anywheresoftware.b4a.objects.collections.List _columns = null;
public anywheresoftware.b4a.objects.collections.Map _columntypes = null;
/**
 * Badge field name to its mapping ComboBox node; index 0 of every combo is (not used).
 */
public anywheresoftware.b4a.objects.collections.Map _mapcombos = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper _tasql = null;
public anywheresoftware.b4j.objects.TableViewWrapper _tvpreview = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfname = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblstatus = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblconn = null;
/**
 * Raw schema|name|type item of the loaded table, or empty when none is loaded.
 */
public String _currenttable = "";
/**
 * True while lists and combos are being refilled, so their selection handlers ignore those
 * changes.
 */
public boolean _loading = false;
/**
 * Set after a save or an import; _show returns it.
 */
public boolean _changed = false;
/**
 * True while an engine call is running; most actions return at once while it is set.
 */
public boolean _busy = false;
/**
 * The last table clicked while busy; _runpending loads it once the running call ends.
 */
public String _pendingtable = "";
/**
 * Badge field names in the order used by the mapping grid and the generated SELECT.
 */
public String _fields = "";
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
 * Fills the form from name=value pairs the engine returned for an ODBC data source the app can
 * read with its own driver, switching the kind and writing a hint to the status line. Each pair is
 * split at its first '=', so a value may hold '=' (password=a=b gives a=b). Items with no '=' or a
 * leading '=' are dropped, and a repeated name keeps its last value.
 */
public String  _applytakeover(String _dsn,String _driver,anywheresoftware.b4a.objects.collections.List _nv,boolean _direct) throws Exception{
anywheresoftware.b4a.objects.collections.Map _m = null;
String _it = "";
int _p = 0;
String _k = "";
String _notdesigner = "";
_m = new anywheresoftware.b4a.objects.collections.Map();
_m.Initialize();
// nv holds "name=value" pairs describing the data source
final anywheresoftware.b4a.BA.IterableList group5 = _nv;
final int groupLen5 = group5.getSize();
for (int index5 = 0;index5 < groupLen5 ;index5++){
_it = BA.ObjectToString(group5.Get(index5));
_p = _it.indexOf("=");
if (_p>0) { 
_m.Put((Object)(_it.substring((int) (0),_p)),(Object)(_it.substring((int) (_p+1))));};
 }
;
// Kinds other than the four listed match no case, so only the user and password below are filled.
_k = BA.ObjectToString(_m.GetDefault((Object)("kind"),(Object)("")));
_setkind(_k);
switch (BA.switchObjectToInt(_k,"mssql","mysql","pgsql","sqlite")) {
case 0:
_tfserver.setText(BA.ObjectToString(_m.GetDefault((Object)("server"),(Object)(""))));
_tfport.setText(BA.ObjectToString(_m.GetDefault((Object)("port"),(Object)(""))));
_tfdb.setText(BA.ObjectToString(_m.GetDefault((Object)("database"),(Object)(""))));
// Any auth value other than ntlm, including a missing one, selects SQL login.
if ((_m.GetDefault((Object)("auth"),(Object)("sql"))).equals((Object)("ntlm"))) { 
_setauth("ntlm");}
else {
_setauth("sql");};
// The checkboxes change only when their pair is present, and only the exact text true ticks them.
if (_m.ContainsKey((Object)("encrypt"))) { 
_chkencrypt.setChecked((_m.Get((Object)("encrypt"))).equals((Object)("true")));};
if (_m.ContainsKey((Object)("trust"))) { 
_chktrust.setChecked((_m.Get((Object)("trust"))).equals((Object)("true")));};
 break;
case 1:
case 2:
_tfhost.setText(BA.ObjectToString(_m.GetDefault((Object)("server"),(Object)(""))));
_tfhostport.setText(BA.ObjectToString(_m.GetDefault((Object)("port"),(Object)(""))));
_tfdb.setText(BA.ObjectToString(_m.GetDefault((Object)("database"),(Object)(""))));
if (_m.ContainsKey((Object)("ssl"))) { 
_chkssl.setChecked((_m.Get((Object)("ssl"))).equals((Object)("true")));};
 break;
case 3:
_tffile.setText(BA.ObjectToString(_m.GetDefault((Object)("file"),(Object)(""))));
 break;
default:
 break;
}
;
// SQLite has no login, so user and password are left as they were.
if ((_k).equals("sqlite") == false) { 
_tfuser.setText(BA.ObjectToString(_m.GetDefault((Object)("user"),(Object)(""))));
_tfpass.setText(BA.ObjectToString(_m.GetDefault((Object)("password"),(Object)(""))));
 };
// Set after _setkind so the note survives; _cbkind_selectedindexchanged clears it only when the
// user picks a different kind.
_odbcfrom = "\""+_dsn+"\""+" ("+_driver+")";
_notdesigner = " Click Connect and list tables.";
// The hint depends on what was just filled: a Windows account needs user, password and domain,
// with an extra tip when the ODBC driver itself is usable; otherwise a blank password is asked
// for.
if ((_k).equals("mssql") && (_authmode).equals("ntlm")) { 
_notdesigner = " Enter the Windows account's user name, password and domain, then click Connect and list tables.";
if (_direct) { 
_notdesigner = _notdesigner+" (To sign in as yourself without a password on this PC: ODBC data source, tick Always use the ODBC driver, click it again.)";};
 }else if((_k).equals("sqlite") == false && (_tfpass.getText()).equals("")) { 
_notdesigner = " Enter the password, then click Connect and list tables.";};
_status("Filled in from the ODBC data source "+_odbcfrom+": ID Badge Designer connects with its own "+_kindlabel(_k)+" driver - no ODBC driver needed, and it works the same on a Mac."+_notdesigner,anywheresoftware.b4a.keywords.Common.False);
return "";
}
/**
 * Creates a segmented button whose tag auth:<mode> is handled at the top of _wz_click, and records
 * its node under the mode for _setauth.
 */
public String  _authbtn(anywheresoftware.b4j.object.JavaObject _parent,String _mode,String _caption,String _cls) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = _btn("auth:"+_mode,_caption,"",_cls);
_authbtns.Put((Object)(_mode),(Object)(_b.getObject()));
_ui._add(_parent.getObject(),_b.getObject());
return "";
}
/**
 * Guesses the column for a badge field. For each alias of the field, in order, it scans all
 * columns and returns the first one whose _norm form equals the alias, so alias order wins over
 * column order. With columns ID and Emp_No, EmployeeID matches empno at index 1 before the alias
 * id is tried. Returns -1 when nothing matches; the caller adds 1, so -1 selects (not used).
 */
public int  _bestcolumn(String _field) throws Exception{
String _cands = "";
anywheresoftware.b4a.objects.collections.Map _aliases = null;
int _j = 0;
_aliases = new anywheresoftware.b4a.objects.collections.Map();
_aliases.Initialize();
// badge field -> normalised column names that are taken for it, best first
_aliases.Put((Object)("EmployeeID"),(Object)("employeeid,empid,empno,employeeno,employeenumber,staffid,staffno,staffnumber,payrollno,payrollnumber,personnelno,personnelnumber,employeecode,staffcode,badgeid,id"));
_aliases.Put((Object)("FirstName"),(Object)("firstname,forename,forenames,givenname,first,fname"));
_aliases.Put((Object)("LastName"),(Object)("lastname,surname,familyname,last,lname"));
_aliases.Put((Object)("FullName"),(Object)("fullname,displayname,employeename,staffname,personname,name"));
_aliases.Put((Object)("JobTitle"),(Object)("jobtitle,title,position,role,job,jobrole"));
_aliases.Put((Object)("Department"),(Object)("department,dept,departmentname,deptname,division,team,deptid"));
_aliases.Put((Object)("Email"),(Object)("email,emailaddress,mail,workemail"));
_aliases.Put((Object)("Phone"),(Object)("phone,telephone,mobile,tel,phonenumber,mobilenumber"));
_aliases.Put((Object)("CardNumber"),(Object)("cardnumber,cardno,card,badgenumber,badgeno,cardid,proxnumber,cardserial"));
_aliases.Put((Object)("AccessLevel"),(Object)("accesslevel,access,accessgroup,securitylevel"));
_aliases.Put((Object)("ValidFrom"),(Object)("validfrom,startdate,start,datefrom,hiredate,joindate"));
_aliases.Put((Object)("ValidUntil"),(Object)("validuntil,validto,expiry,expires,expirydate,enddate,leavedate,leavingdate"));
_aliases.Put((Object)("Status"),(Object)("status,employeestatus,state"));
_aliases.Put((Object)("Custom1"),(Object)("custom1,company,organisation,organization"));
_aliases.Put((Object)("Custom2"),(Object)("custom2,host,visiting"));
_aliases.Put((Object)("Custom3"),(Object)("custom3"));
_aliases.Put((Object)("Photo"),(Object)("photo,picture,image,photograph,img,photoblob,headshot"));
{
final String[] group17 = anywheresoftware.b4a.keywords.Common.Regex.Split(",",BA.ObjectToString(_aliases.GetDefault((Object)(_field),(Object)(""))));
final int groupLen17 = group17.length
;int index17 = 0;
;
for (; index17 < groupLen17;index17++){
_cands = group17[index17];
{
final int step19 = 1;
// With no columns the limit is -1, so the inner loop does not run.
final int limit19 = (int) (_columns.getSize()-1);
_j = (int) (0) ;
for (;(step19 > 0 && _j <= limit19) || (step19 < 0 && _j >= limit19) ;_j = ((int)(0 + _j + step19))) {
if ((_norm(BA.ObjectToString(_columns.Get(_j)))).equals(_cands)) { 
return _j;};
 }
};
 }
};
return (int) (-1);
}
/**
 * Every wizard button raises the wz event, so _wz_click tells them apart only by the tag set here.
 */
public anywheresoftware.b4j.objects.ButtonWrapper  _btn(String _tag,String _text,String _icon,String _cls) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"wz");
_b.setTag((Object)(_tag));
_ui._btn(_b,_text,_icon,_cls);
return _b;
}
/**
 * Creates the whole form once: a connection card with one section per kind, a table list, a
 * mapping grid with the SQL box and preview, and a footer with the name, Use now and the actions.
 * Sections are only created here; _setkind decides which are shown. The stage is made
 * application-modal and owned by the main form, and _sizelimits gets the same 1180 by 780 size as
 * the form.
 */
public String  _build() throws Exception{
JavaObject _body = null;
JavaObject _head = null;
JavaObject _panes = null;
JavaObject _left = null;
JavaObject _hp = null;
JavaObject _authrow = null;
JavaObject _fh = null;
JavaObject _fp = null;
JavaObject _pwd = null;
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
JavaObject _sp = null;
JavaObject _mid = null;
JavaObject _m = null;
JavaObject _grid = null;
String[] _ff = null;
int _i = 0;
int _j = 0;
anywheresoftware.b4j.objects.ComboBoxWrapper _cb = null;
JavaObject _f = null;
JavaObject _gap = null;
JavaObject _sp2 = null;
JavaObject _foot = null;
_frm.Initialize(ba,"frm",1180.0,780.0);
_frm.setTitle("Connect to a database");
_frm.SetOwner(_main._mainform);
_ui._themeform(_frm);
// JavaFX accepts initModality only before a stage is first shown, so it is set while building.
_ui._j(_frm).GetFieldJO("stage").RunMethod("initModality",new Object[]{_ui._enumvalue("javafx.stage.Modality","APPLICATION_MODAL")});
_body = new JavaObject();
_body = _ui._newborder();
_ui._addclass(_body.getObject(),"modal-root");
_head = new JavaObject();
_head = _ui._newvbox(2.0);
_ui._addclass(_head.getObject(),"modal-header");
_ui._add(_head.getObject(),_ui._lbl("Connect to a database","modal-title").getObject());
_ui._add(_head.getObject(),_ui._lbl("Microsoft SQL Server, MySQL / MariaDB, PostgreSQL, another SQLite file, an ODBC data source or any JDBC database. Map its columns to badge fields, then use it live or import the people.","muted").getObject());
_body.RunMethod("setTop",new Object[]{(Object)(_head.getObject())});
_panes = new JavaObject();
_panes = _ui._newhbox(16.0);
_ui._addclass(_panes.getObject(),"modal-body");
_ui._align(_panes.getObject(),"TOP_LEFT");
_left = new JavaObject();
_left = _ui._card("1. Connection");
_ui._prefsize(_left.getObject(),350.0,-1.0);
_ui._minwidth(_left.getObject(),350.0);
// Item order matches _kinds; _cbkind_selectedindexchanged and _setkind both depend on that.
_cbkind.Initialize(ba,"cbkind");
_cbkind.getItems().AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"Microsoft SQL Server","MySQL / MariaDB","PostgreSQL","SQLite file","ODBC data source","Other JDBC database"}));
_ui._maxwidthinfinite(_cbkind.getObject());
_ui._add(_left.getObject(),_ui._field("Database type",_cbkind.getObject()).getObject());
_secsqlite = _ui._newvbox(8.0);
_tffile = _newtf("C:\\path\\to\\database.db");
_hp = new JavaObject();
_hp = _ui._newhbox(6.0);
_ui._add(_hp.getObject(),_tffile.getObject());
_ui._hgrow(_tffile.getObject());
_ui._add(_hp.getObject(),_btn("browse","Browse","folder","").getObject());
_ui._add(_secsqlite.getObject(),_ui._field("Database file",_hp.getObject()).getObject());
_ui._add(_left.getObject(),_secsqlite.getObject());
_secmssql = _ui._newvbox(8.0);
// A backslash separates server and instance; _url splits the text there into serverName and
// instanceName.
_tfserver = _newtf("SERVER or SERVER\\INSTANCE");
_hp = new JavaObject();
_hp = _ui._newhbox(6.0);
_ui._add(_hp.getObject(),_tfserver.getObject());
_ui._hgrow(_tfserver.getObject());
_ui._add(_hp.getObject(),_btn("find","Find","search","").getObject());
_ui._add(_secmssql.getObject(),_ui._field("Server",_hp.getObject()).getObject());
// Filled by _findservers; picking a row copies its server name into _tfserver.
_lvservers.Initialize(ba,"lvsrv");
_ui._prefsize(_lvservers.getObject(),-1.0,90.0);
_ui._add(_secmssql.getObject(),_lvservers.getObject());
_tfport = _newtf("default");
_ui._add(_secmssql.getObject(),_ui._field("Port (blank = default / instance)",_tfport.getObject()).getObject());
_authrow = new JavaObject();
_authrow = _ui._newhbox(0.0);
// The mode strings sql and ntlm become the tags auth:sql and auth:ntlm and the keys of _authbtns.
_authbtn(_authrow,"sql","SQL Server login","seg seg-left");
_authbtn(_authrow,"ntlm","Windows account","seg seg-right");
_ui._add(_secmssql.getObject(),_ui._field("Authentication",_authrow.getObject()).getObject());
// Shown only in ntlm mode, by _setauth.
_secdomain = _ui._newvbox(0.0);
_tfdomain = _newtf("DOMAIN (Windows account)");
_ui._add(_secdomain.getObject(),_ui._field("Domain",_tfdomain.getObject()).getObject());
_ui._add(_secmssql.getObject(),_secdomain.getObject());
_hp = new JavaObject();
_hp = _ui._newhbox(12.0);
// An empty event name means these checkboxes raise no events; their state is read when the URL is
// built.
_chkencrypt.Initialize(ba,"");
_chkencrypt.setText("Encrypt");
_chkencrypt.setChecked(anywheresoftware.b4a.keywords.Common.True);
_chktrust.Initialize(ba,"");
_chktrust.setText("Trust server certificate");
_chktrust.setChecked(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_hp.getObject(),_chkencrypt.getObject());
_ui._add(_hp.getObject(),_chktrust.getObject());
_ui._add(_secmssql.getObject(),_hp.getObject());
_ui._add(_left.getObject(),_secmssql.getObject());
_sechost = _ui._newvbox(8.0);
_tfhost = _newtf("server name or address");
_tfhostport = _newtf("3306");
_hp = new JavaObject();
_hp = _ui._newhbox(8.0);
_fh = new JavaObject();
_fh = _ui._field("Server",_tfhost.getObject());
_fp = new JavaObject();
_fp = _ui._field("Port",_tfhostport.getObject());
_ui._hgrow(_fh.getObject());
_ui._prefsize(_fp.getObject(),90.0,-1.0);
_ui._add(_hp.getObject(),_fh.getObject());
_ui._add(_hp.getObject(),_fp.getObject());
_ui._add(_sechost.getObject(),_hp.getObject());
_chkssl.Initialize(ba,"");
_chkssl.setText("Encrypt the connection (SSL)");
_ui._add(_sechost.getObject(),_chkssl.getObject());
_ui._add(_left.getObject(),_sechost.getObject());
_secjdbc = _ui._newvbox(8.0);
// The texts are prompts, not defaults; _check requires both fields for the jdbc kind.
_tfdriver = _newtf("org.mariadb.jdbc.Driver");
_tfurl = _newtf("jdbc:mariadb://server:3306/hr");
_ui._add(_secjdbc.getObject(),_ui._field("JDBC driver class",_tfdriver.getObject()).getObject());
_ui._add(_secjdbc.getObject(),_ui._field("JDBC URL",_tfurl.getObject()).getObject());
_ui._add(_left.getObject(),_secjdbc.getObject());
_secodbc = _ui._newvbox(8.0);
// Items run parallel to _odbcrows and are filled by _loadodbcsources.
_lvodbc.Initialize(ba,"lvodbc");
_ui._prefsize(_lvodbc.getObject(),-1.0,120.0);
_ui._add(_secodbc.getObject(),_ui._field("ODBC data sources on this computer",_lvodbc.getObject()).getObject());
_hp = new JavaObject();
_hp = _ui._newhbox(6.0);
_ui._add(_hp.getObject(),_btn("odbcrefresh","Refresh","refresh","").getObject());
_ui._add(_hp.getObject(),_btn("odbcadmin","ODBC settings","settings","").getObject());
_ui._add(_secodbc.getObject(),_hp.getObject());
_lblodbc = _ui._lbl("","muted small");
_lblodbc.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_secodbc.getObject(),_lblodbc.getObject());
_chkodbcdirect.Initialize(ba,"");
_chkodbcdirect.setText("Always use the ODBC driver");
_ui._tooltip(_chkodbcdirect.getObject(),"Off: SQL Server, MySQL / MariaDB, PostgreSQL and SQLite data sources use ID Badge Designer's own driver (nothing to install, works on a Mac). On: their ODBC driver - e.g. Windows sign-in to SQL Server without typing a password.");
_ui._add(_secodbc.getObject(),_chkodbcdirect.getObject());
_tfodbc = _newtf("DSN=name   or   Driver={...};Server=...;Database=...");
_ui._add(_secodbc.getObject(),_ui._field("Connection string",_tfodbc.getObject()).getObject());
_ui._add(_left.getObject(),_secodbc.getObject());
_seclogin = _ui._newvbox(8.0);
_tfuser = _newtf("");
// a PasswordField, used through the TextField wrapper so the typed password is masked
_pwd = new JavaObject();
// PasswordField extends TextField, so wrapping it as a TextField lets _tfpass be read and set like
// the other fields.
_pwd.InitializeNewInstance("javafx.scene.control.PasswordField",(Object[])(anywheresoftware.b4a.keywords.Common.Null));
_tfpass = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(), (TextField) _pwd.getObject());
_hp = new JavaObject();
_hp = _ui._newhbox(8.0);
_fh = new JavaObject();
_fh = _ui._field("Username",_tfuser.getObject());
_fp = new JavaObject();
_fp = _ui._field("Password",_tfpass.getObject());
_ui._hgrow(_fh.getObject());
_ui._hgrow(_fp.getObject());
_ui._add(_hp.getObject(),_fh.getObject());
_ui._add(_hp.getObject(),_fp.getObject());
_ui._add(_seclogin.getObject(),_hp.getObject());
_ui._add(_left.getObject(),_seclogin.getObject());
_tfdb = _newtf("database name");
_hp = new JavaObject();
_hp = _ui._newhbox(6.0);
_ui._add(_hp.getObject(),_tfdb.getObject());
_ui._hgrow(_tfdb.getObject());
_ui._add(_hp.getObject(),_btn("dbs","List","database","").getObject());
// Kept in a field so _setkind can hide the database row for kinds that have none.
_fielddb = _ui._field("Database",_hp.getObject());
_ui._add(_left.getObject(),_fielddb.getObject());
// Filled by _listdatabases; a click copies the name into _tfdb.
_lvdbs.Initialize(ba,"lvdb");
_ui._prefsize(_lvdbs.getObject(),-1.0,90.0);
_ui._add(_left.getObject(),_lvdbs.getObject());
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = _btn("connect","Connect and list tables","refresh","btn-primary");
_ui._maxwidthinfinite(_b.getObject());
_ui._add(_left.getObject(),_b.getObject());
_lblconn = _ui._lbl("","muted small");
_lblconn.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_left.getObject(),_lblconn.getObject());
_sp = new JavaObject();
_sp = _ui._newscroll(_left.getObject());
_ui._prefsize(_sp.getObject(),372.0,-1.0);
_ui._minwidth(_sp.getObject(),372.0);
_ui._add(_panes.getObject(),_sp.getObject());
_mid = new JavaObject();
_mid = _ui._card("2. Table or view");
_ui._prefsize(_mid.getObject(),260.0,-1.0);
_ui._minwidth(_mid.getObject(),240.0);
// Its selection handler loads a table by index into _tableitems, not by the text shown.
_lvtables.Initialize(ba,"lvtbl");
_ui._add(_mid.getObject(),_lvtables.getObject());
_ui._vgrow(_lvtables.getObject());
_ui._add(_mid.getObject(),_ui._lbl("Pick the table or view that holds your people.","muted small").getObject());
_ui._add(_panes.getObject(),_mid.getObject());
_m = new JavaObject();
_m = _ui._card("3. Map columns to badge fields");
_ui._hgrow(_m.getObject());
_grid = new JavaObject();
_grid = _ui._newvbox(8.0);
_ff = anywheresoftware.b4a.keywords.Common.Regex.Split(",",_fields);
_i = (int) (0);
// two badge fields per row; an odd last field gets an empty filler beside it
while (_i<_ff.length) {
_hp = new JavaObject();
_hp = _ui._newhbox(10.0);
{
final int step36 = 1;
// With 17 names the last pass has i = 16, so the limit is min(17, 16) = 16 and only Photo is
// added; i + 1 = 17 then exceeds the last index 16, which adds the filler and gives nine rows in
// all.
final int limit36 = (int) (anywheresoftware.b4a.keywords.Common.Min(_i+1,_ff.length-1));
_j = _i ;
for (;(step36 > 0 && _j <= limit36) || (step36 < 0 && _j >= limit36) ;_j = ((int)(0 + _j + step36))) {
_cb = new anywheresoftware.b4j.objects.ComboBoxWrapper();
// All mapping combos share the map event, and each starts on (not used), which index 0 always
// means.
_cb.Initialize(ba,"map");
_cb.getItems().Add((Object)("(not used)"));
_cb.setSelectedIndex((int) (0));
// Stored by field name; _loadtable, _generatesql, _keyfield and _namemapped all look the combos up
// here.
_mapcombos.Put((Object)(_ff[_j]),(Object)(_cb.getObject()));
_f = new JavaObject();
_f = _ui._field(_ff[_j],_cb.getObject());
_ui._hgrow(_f.getObject());
_ui._prefsize(_f.getObject(),200.0,-1.0);
_ui._add(_hp.getObject(),_f.getObject());
 }
}
if (_i+1>_ff.length-1) { 
_gap = new JavaObject();
_gap = _ui._newvbox(0.0);
_ui._hgrow(_gap.getObject());
_ui._prefsize(_gap.getObject(),200.0,-1.0);
_ui._add(_hp.getObject(),_gap.getObject());
 };
_ui._add(_grid.getObject(),_hp.getObject());
_i = (int) (_i+2);
 }
;
_ui._add(_m.getObject(),_grid.getObject());
_hp = new JavaObject();
_hp = _ui._newhbox(8.0);
_ui._add(_hp.getObject(),_ui._lbl("SQL (you can edit it)","field-label").getObject());
_ui._add(_hp.getObject(),_ui._spacer().getObject());
_ui._add(_hp.getObject(),_btn("regen","Rebuild from mapping","refresh","btn-ghost").getObject());
_ui._add(_hp.getObject(),_btn("preview","Preview","eye","").getObject());
_ui._add(_m.getObject(),_hp.getObject());
// _generatesql overwrites this text whenever the mapping changes, and preview, import and save run
// whatever text it holds.
_tasql.Initialize(ba,"");
_tasql.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._prefsize(_tasql.getObject(),-1.0,70.0);
_ui._add(_m.getObject(),_tasql.getObject());
_tvpreview.Initialize(ba,"");
_ui._prefsize(_tvpreview.getObject(),-1.0,170.0);
_ui._tableplaceholder(_tvpreview,"Preview appears here");
_ui._add(_m.getObject(),_tvpreview.getObject());
_sp2 = new JavaObject();
_sp2 = _ui._newscroll(_m.getObject());
_ui._hgrow(_sp2.getObject());
_ui._add(_panes.getObject(),_sp2.getObject());
_body.RunMethod("setCenter",new Object[]{(Object)(_panes.getObject())});
_foot = new JavaObject();
_foot = _ui._newhbox(10.0);
_ui._addclass(_foot.getObject(),"modal-footer");
_lblstatus = _ui._lbl("","muted");
_lblstatus.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_foot.getObject(),_lblstatus.getObject());
_ui._hgrow(_lblstatus.getObject());
_ui._maxwidthinfinite(_lblstatus.getObject());
_tfname = _newtf("Data source name");
_ui._prefsize(_tfname.getObject(),200.0,-1.0);
_ui._add(_foot.getObject(),_tfname.getObject());
_chkactivate.Initialize(ba,"");
_chkactivate.setText("Use now");
_chkactivate.setChecked(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_foot.getObject(),_chkactivate.getObject());
_ui._add(_foot.getObject(),_btn("cancel","Close","","").getObject());
_ui._add(_foot.getObject(),_btn("save","Save as live source","database","").getObject());
_ui._add(_foot.getObject(),_btn("import","Import into local database","download","btn-primary").getObject());
_body.RunMethod("setBottom",new Object[]{(Object)(_foot.getObject())});
// The body is placed at the form's full size and then anchored with zero offsets on all four
// sides.
_frm.getRootPane().AddNode((Node) _body.getObject(),0.0,0.0,1180.0,780.0);
_ui._anchor(_body.getObject(),0.0,0.0,0.0,0.0);
_ui._sizelimits(_frm,1180.0,780.0);
return "";
}
/**
 * The index can fall outside the list, for example -1 when nothing is selected, so it is checked
 * first. Only a real change clears _odbcfrom and calls _setkind; when _setkind itself selects the
 * item, _kind already equals the new code and nothing happens here.
 */
public String  _cbkind_selectedindexchanged(int _index,Object _value) throws Exception{
String[] _k = null;
_k = anywheresoftware.b4a.keywords.Common.Regex.Split(",",_kinds);
if (_index<0 || _index>=_k.length) { 
return "";};
if ((_k[_index]).equals(_kind) == false) { 
_odbcfrom = "";
_setkind(_k[_index]);
 };
return "";
}
/**
 * Checks only the fields the current kind needs and shows the first problem in the status line.
 * The SQLite file must exist, tested as parent folder plus file name. A MySQL or PostgreSQL port
 * may be blank, but when given it must be numeric. ODBC and JDBC only need their text fields to be
 * non-blank.
 */
public boolean  _check() throws Exception{
if ((_kind).equals("sqlite")) { 
if ((_tffile.getText().trim()).equals("") || anywheresoftware.b4a.keywords.Common.File.Exists(anywheresoftware.b4a.keywords.Common.File.GetFileParent(_tffile.getText().trim()),anywheresoftware.b4a.keywords.Common.File.GetName(_tffile.getText().trim()))==anywheresoftware.b4a.keywords.Common.False) { 
_status("Choose an existing SQLite database file.",anywheresoftware.b4a.keywords.Common.True);
return anywheresoftware.b4a.keywords.Common.False;
 };
 };
if ((_kind).equals("mssql") && (_tfserver.getText().trim()).equals("")) { 
_status("Enter or find a server.",anywheresoftware.b4a.keywords.Common.True);
return anywheresoftware.b4a.keywords.Common.False;
 };
if ((_kind.equals("mysql") || _kind.equals("pgsql")) && (_tfhost.getText().trim()).equals("")) { 
_status("Enter the server's name or address.",anywheresoftware.b4a.keywords.Common.True);
return anywheresoftware.b4a.keywords.Common.False;
 };
if ((_kind.equals("mysql") || _kind.equals("pgsql")) && (_tfhostport.getText().trim()).equals("") == false) { 
if (anywheresoftware.b4a.keywords.Common.Not(anywheresoftware.b4a.keywords.Common.IsNumber(_tfhostport.getText().trim()))) { 
_status("The port is a number (MySQL 3306, PostgreSQL 5432).",anywheresoftware.b4a.keywords.Common.True);
return anywheresoftware.b4a.keywords.Common.False;
 };
 };
if ((_kind).equals("jdbc") && ((_tfdriver.getText().trim()).equals("") || (_tfurl.getText().trim()).equals(""))) { 
_status("Enter the JDBC driver class and URL.",anywheresoftware.b4a.keywords.Common.True);
return anywheresoftware.b4a.keywords.Common.False;
 };
if ((_kind).equals("odbc") && (_tfodbc.getText().trim()).equals("")) { 
_status("Pick an ODBC data source, or enter a connection string.",anywheresoftware.b4a.keywords.Common.True);
return anywheresoftware.b4a.keywords.Common.False;
 };
return anywheresoftware.b4a.keywords.Common.True;
}
/**
 * Resets every field to its starting value and replaces the collections with new, uninitialized
 * objects that _initialize then initializes. The wizard starts on SQL Server with SQL login.
 */
public String  _class_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
_frm = new anywheresoftware.b4j.objects.Form();
_kind = "mssql";
_authmode = "sql";
_authbtns = new anywheresoftware.b4a.objects.collections.Map();
_cbkind = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_kinds = "mssql,mysql,pgsql,sqlite,odbc,jdbc";
_secodbc = new anywheresoftware.b4j.object.JavaObject();
_lvodbc = new anywheresoftware.b4j.objects.ListViewWrapper();
_odbcrows = new anywheresoftware.b4a.objects.collections.List();
_odbcloaded = false;
_tfodbc = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_chkodbcdirect = new anywheresoftware.b4j.objects.CheckboxWrapper();
_lblodbc = new anywheresoftware.b4j.objects.LabelWrapper();
_odbcfrom = "";
_secsqlite = new anywheresoftware.b4j.object.JavaObject();
_secmssql = new anywheresoftware.b4j.object.JavaObject();
_secjdbc = new anywheresoftware.b4j.object.JavaObject();
_seclogin = new anywheresoftware.b4j.object.JavaObject();
_secdomain = new anywheresoftware.b4j.object.JavaObject();
_fielddb = new anywheresoftware.b4j.object.JavaObject();
_sechost = new anywheresoftware.b4j.object.JavaObject();
_tffile = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tfserver = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tfport = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tfdb = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tfuser = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tfpass = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tfdomain = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tfhost = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tfhostport = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_chkssl = new anywheresoftware.b4j.objects.CheckboxWrapper();
_tfdriver = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tfurl = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_chkencrypt = new anywheresoftware.b4j.objects.CheckboxWrapper();
_chktrust = new anywheresoftware.b4j.objects.CheckboxWrapper();
_chkactivate = new anywheresoftware.b4j.objects.CheckboxWrapper();
_lvservers = new anywheresoftware.b4j.objects.ListViewWrapper();
_lvdbs = new anywheresoftware.b4j.objects.ListViewWrapper();
_lvtables = new anywheresoftware.b4j.objects.ListViewWrapper();
_tableitems = new anywheresoftware.b4a.objects.collections.List();
_columns = new anywheresoftware.b4a.objects.collections.List();
_columntypes = new anywheresoftware.b4a.objects.collections.Map();
_mapcombos = new anywheresoftware.b4a.objects.collections.Map();
_tasql = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper();
_tvpreview = new anywheresoftware.b4j.objects.TableViewWrapper();
_tfname = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_lblstatus = new anywheresoftware.b4j.objects.LabelWrapper();
_lblconn = new anywheresoftware.b4j.objects.LabelWrapper();
_currenttable = "";
_loading = false;
_changed = false;
_busy = false;
_pendingtable = "";
_fields = "EmployeeID,FirstName,LastName,FullName,JobTitle,Department,Email,Phone,CardNumber,AccessLevel,ValidFrom,ValidUntil,Status,Custom1,Custom2,Custom3,Photo";
return "";
}
/**
 * Removes the exception class prefix so engine error messages read as plain text; other messages
 * pass through unchanged.
 */
public String  _clean(String _m) throws Exception{
return _m.replace("java.lang.RuntimeException: ","");
}
/**
 * Starts the connect-and-list flow and returns at once; the flow continues each time an awaited
 * engine call finishes.
 */
public void  _connectandlisttables() throws Exception{
new ResumableSub_ConnectAndListTables(this).resume(ba, null);
}
public void  _complete(anywheresoftware.b4a.objects.collections.Map _tb) throws Exception {
}
/**
 * Connects and lists tables as a resumable state machine: each call to resume runs states until a
 * WaitFor or an early exit returns, and the runtime calls resume again with the result array when
 * the awaited call completes. It checks the form and the busy flag, opens the connection with an
 * info call, lists the tables, refills the table list and resets every mapping combo.
 */
public static class ResumableSub_ConnectAndListTables extends BA.ResumableSub {
public ResumableSub_ConnectAndListTables(com.elranex.garmedor.sourcewizard parent) {
this.parent = parent;
}
com.elranex.garmedor.sourcewizard parent;
anywheresoftware.b4a.objects.collections.Map _info;
anywheresoftware.b4a.objects.collections.Map _tb;
anywheresoftware.b4a.objects.collections.List _tables = null;
String _tbl = "";
String[] _p = null;
String _shown = "";
String _fld = "";
anywheresoftware.b4j.objects.ComboBoxWrapper _cb = null;
anywheresoftware.b4a.BA.IterableList group32;
int index32;
int groupLen32;
anywheresoftware.b4a.BA.IterableList group43;
int index43;
int groupLen43;

@Override
public void resume(BA ba, Object[] result) throws Exception{
    while (true) {
        switch (state) {
case -1:
return;
case 0:
this.state = 1;
break;

case 1:
this.state = 6;
// A failed check or a running call ends the flow here without touching _busy.
if (Common.Not(parent._check()) || parent._busy) { 
this.state = 3;
}
break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
break;

case 7:
this.state = 10;
// MySQL and PostgreSQL need a database to list tables, so a blank one stops the flow before any
// call; for SQL Server, _url just leaves the database out.
if ((parent._kind.equals("mysql") || parent._kind.equals("pgsql")) && (parent._tfdb.getText().trim()).equals("")) { 
this.state = 9;
}
break;

case 9:
this.state = 10;
parent._status("Enter the database, or click List and pick one.",Common.True);
return;

case 10:
this.state = 11;
// From here every path must clear _busy again; each failure branch below does so.
parent._busy = Common.True;
parent._pendingtable = "";
parent._lblconn.setText("");
break;

case 11:
this.state = 16;
if ((parent._kind).equals("sqlite")) { 
this.state = 13;
}else {
this.state = 15;
}
break;

case 13:
this.state = 16;
parent._status("Opening the database... (a file on a network drive is copied to this PC once; later reads are instant)",Common.False);
break;

case 15:
this.state = 16;
parent._status("Connecting...",Common.False);
break;

case 16:
this.state = 17;
// The map arrives as result[0] in state 51; a failed info call ends the flow with its error text.
Common.WaitFor("complete", ba, this, parent._dbcall("info",Common.ArrayToList(new Object[]{(Object)(parent._driver()),(Object)(parent._url(Common.True)),(Object)(parent._user()),(Object)(parent._pass())})));
this.state = 51;
return;
case 51:
this.state = 17;
_info = (anywheresoftware.b4a.objects.collections.Map) result[0];
break;

case 17:
this.state = 20;
if (Common.Not(parent._okof(_info))) { 
this.state = 19;
}
break;

case 19:
this.state = 20;
parent._busy = Common.False;
parent._status(BA.ObjectToString(_info.Get((Object)("error"))),Common.True);
return;

case 20:
this.state = 21;
// The info value is shown as the connection line, and the table listing reuses the same connection
// arguments.
parent._lblconn.setText("Connected: "+BA.ObjectToString(_info.Get((Object)("value"))));
Common.WaitFor("complete", ba, this, parent._dbcall("list",Common.ArrayToList(new Object[]{(Object)(parent._driver()),(Object)(parent._url(Common.True)),(Object)(parent._user()),(Object)(parent._pass()),(Object)("tables"),(Object)("")})));
this.state = 52;
return;
case 52:
this.state = 21;
_tb = (anywheresoftware.b4a.objects.collections.Map) result[0];
// Cleared before the result is checked, so both the error path and the success path leave _busy
// off.
parent._busy = Common.False;
break;

case 21:
this.state = 24;
if (Common.Not(parent._okof(_tb))) { 
this.state = 23;
}
break;

case 23:
this.state = 24;
parent._lblconn.setText("");
parent._status(BA.ObjectToString(_tb.Get((Object)("error"))),Common.True);
return;

case 24:
this.state = 25;
_tables = new anywheresoftware.b4a.objects.collections.List();
_tables = (anywheresoftware.b4a.objects.collections.List) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_tb.Get((Object)("value"))));
// _loading stops the list and combo handlers from reacting while items are replaced.
parent._loading = Common.True;
// Both lists are cleared together so their indexes stay aligned.
parent._tableitems.Clear();
parent._lvtables.getItems().Clear();
break;

case 25:
this.state = 40;
group32 = _tables;
index32 = 0;
groupLen32 = group32.getSize();
this.state = 53;
break;

case 53:
this.state = 40;
if (index32 < groupLen32) {
this.state = 27;
_tbl = BA.ObjectToString(group32.Get(index32));}
break;

case 54:
this.state = 53;
index32++;
break;

case 27:
this.state = 28;
// each table comes as "schema|name|type"
_p = Common.Regex.Split("\\|",_tbl);
parent._tableitems.Add((Object)(_tbl));
// The list shows the bare name unless the schema is non-empty and not dbo, main or public, the
// default schemas of SQL Server, SQLite and PostgreSQL: dbo|Staff|TABLE shows Staff, while
// hr|Staff|VIEW shows hr.Staff   (view).
_shown = _p[(int) (1)];
break;

case 28:
this.state = 33;
if (_p[(int) (0)].equals("") == false && _p[(int) (0)].equals("dbo") == false && _p[(int) (0)].equals("main") == false && _p[(int) (0)].equals("public") == false) { 
this.state = 30;
}
break;

case 30:
this.state = 33;
_shown = _p[(int) (0)]+"."+_p[(int) (1)];
break;

case 33:
this.state = 34;
break;

case 34:
this.state = 39;
if (_p.length>2 && (_p[(int) (2)]).equals("VIEW")) { 
this.state = 36;
}
break;

case 36:
this.state = 39;
_shown = _shown+"   (view)";
break;

case 39:
this.state = 54;
parent._lvtables.getItems().Add((Object)(_shown));
break;

case 40:
this.state = 41;
// A new connection drops any loaded table, so its columns are cleared and each combo is cut back
// to (not used).
parent._currenttable = "";
parent._columns.Clear();
parent._columntypes.Clear();
break;

case 41:
this.state = 44;
group43 = parent._mapcombos.Keys();
index43 = 0;
groupLen43 = group43.getSize();
this.state = 55;
break;

case 55:
this.state = 44;
if (index43 < groupLen43) {
this.state = 43;
_fld = BA.ObjectToString(group43.Get(index43));}
break;

case 56:
this.state = 55;
index43++;
break;

case 43:
this.state = 56;
_cb = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cb = (anywheresoftware.b4j.objects.ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ComboBoxWrapper(), (javafx.scene.control.ComboBox)(parent._mapcombos.Get((Object)(_fld))));
_cb.getItems().Clear();
_cb.getItems().Add((Object)("(not used)"));
_cb.setSelectedIndex((int) (0));
break;

case 44:
this.state = 45;
// The SQL and the preview are emptied, and _loading is released only after every combo has been
// reset.
parent._tasql.setText("");
parent._tvpreview.getItems().Clear();
parent._loading = Common.False;
parent._status(BA.NumberToString(_tables.getSize())+" tables / views - pick the one with your people.",Common.False);
break;

case 45:
this.state = 50;
// A name the user typed is kept; otherwise one is built from the connection, without a table yet.
if ((parent._tfname.getText().trim()).equals("")) { 
this.state = 47;
}
break;

case 47:
this.state = 50;
parent._tfname.setText(parent._defaultname(""));
break;

case 50:
this.state = -1;
break;

default:
break;
        }
    }
}
}
/**
 * Runs one engine operation without blocking the UI and returns a wrapper that the caller waits on
 * with WaitFor complete. Once the job has started, the result is a map with ok, value and error:
 * ok is true and value set when dbResult returned, or ok is false with the cleaned exception
 * message when dbResult threw.
 */
public Common.ResumableSubWrapper  _dbcall(String _op,anywheresoftware.b4a.objects.collections.List _args) throws Exception{
ResumableSub_DbCall rsub = new ResumableSub_DbCall(this,_op,_args);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_DbCall extends BA.ResumableSub {
public ResumableSub_DbCall(com.elranex.garmedor.sourcewizard parent,String _op,anywheresoftware.b4a.objects.collections.List _args) {
this.parent = parent;
this._op = _op;
this._args = _args;
}
com.elranex.garmedor.sourcewizard parent;
String _op;
anywheresoftware.b4a.objects.collections.List _args;
int _id = 0;
boolean _finished = false;
anywheresoftware.b4a.objects.collections.Map _res = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{
while (true) {
try {

        while (true) {
            switch (state) {
                case -1:
Common.ReturnFromResumableSub(this, null);
return;
case 0:
this.state = 1;
// the engine runs the call in the background; poll until it is done
_id = (int) (BA.ObjectToNumber(parent._main._eng.RunMethod("dbStart",new Object[]{(Object)(_op),(Object)(_args.getObject())})));
_finished = Common.False;
break;

case 1:
this.state = 4;
if (!_finished) {
this.state = 3;
}
break;

case 3:
this.state = 1;
// Polls every 30 ms; Sleep yields, so the form stays responsive while the job runs.
Common.Sleep(ba,this,(int) (30));
this.state = 11;
return;
case 11:
this.state = 1;
_finished = BA.ObjectToBoolean(parent._main._eng.RunMethod("dbDone",new Object[]{(Object)(_id)}));
break;

case 4:
this.state = 5;
_res = new anywheresoftware.b4a.objects.collections.Map();
// Starts as a failure with an empty error, so a throwing dbResult leaves ok false.
_res = Common.createMap(new Object[] {(Object)("ok"),(Object)(Common.False),(Object)("value"),Common.Null,(Object)("error"),(Object)("")});
break;

case 5:
this.state = 10;
// catchState 9 sends any exception from dbResult to state 9 instead of letting it propagate.
this.catchState = 9;
this.state = 7;
break;

case 7:
this.state = 10;
this.catchState = 9;
_res.Put((Object)("value"),parent._main._eng.RunMethod("dbResult",new Object[]{(Object)(_id)}));
_res.Put((Object)("ok"),(Object)(Common.True));
break;

case 9:
this.state = 10;
this.catchState = 0;
// The exception text, with the class prefix removed by _clean, becomes the error that callers
// show.
_res.Put((Object)("error"),(Object)(parent._clean(Common.LastException(ba).getMessage())));
break;

case 10:
this.state = -1;
this.catchState = 0;
Common.ReturnFromResumableSub(this, _res);
return;

default:
break;
            }
        }
    }
    catch (Exception e) {
		// With catchState 0 the exception propagates; otherwise the machine jumps to the catch
		// state and records the exception for LastException.
		if (catchState == 0) 
            { throw e;} 
		this.state = catchState;
		ba.setLastException(e);
		}
}
}
}
/**
 * Builds a readable source name from the current fields. SQL Server SRV with database HR and table
 * Staff gives SRV / HR - Staff; a SQLite file gives its file name; ODBC gives the DSN from the
 * connection string, or ODBC when there is none; JDBC gives JDBC. An empty table adds nothing.
 */
public String  _defaultname(String _table) throws Exception{
String _n = "";
_n = "";
switch (BA.switchObjectToInt(_kind,"sqlite","mssql","mysql","pgsql","odbc")) {
case 0:
_n = anywheresoftware.b4a.keywords.Common.File.GetName(_tffile.getText().trim());
 break;
case 1:
_n = _tfserver.getText().trim();
if ((_tfdb.getText().trim()).equals("") == false) { 
_n = _n+" / "+_tfdb.getText().trim();};
 break;
case 2:
case 3:
_n = _tfhost.getText().trim();
if ((_tfdb.getText().trim()).equals("") == false) { 
_n = _n+" / "+_tfdb.getText().trim();};
 break;
case 4:
_n = _odbcname();
if ((_n).equals("")) { 
_n = "ODBC";};
 break;
default:
_n = "JDBC";
 break;
}
;
if ((_table).equals("") == false) { 
_n = _n+" - "+_table;};
return _n;
}
/**
 * JDBC driver class for the current kind; ODBC goes through the engine's own bridge class, and the
 * JDBC kind uses the class the user typed.
 */
public String  _driver() throws Exception{
switch (BA.switchObjectToInt(_kind,"sqlite","mssql","mysql","pgsql","odbc")) {
case 0:
return "org.sqlite.JDBC";
case 1:
return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
case 2:
return "org.mariadb.jdbc.Driver";
case 3:
return "org.postgresql.Driver";
case 4:
return "garmedor.engine.OdbcJdbc";
default:
return _tfdriver.getText().trim();
}
}
public void  _findservers() throws Exception{
new ResumableSub_FindServers(this).resume(ba, null);
}
/**
 * Asks the engine to discover SQL Server instances and lists each one in _lvservers, then reports
 * how many answered or gives a hint when none did.
 */
public static class ResumableSub_FindServers extends BA.ResumableSub {
public ResumableSub_FindServers(com.elranex.garmedor.sourcewizard parent) {
this.parent = parent;
}
com.elranex.garmedor.sourcewizard parent;
anywheresoftware.b4a.objects.collections.Map _res;
anywheresoftware.b4a.objects.collections.List _found = null;
String _s = "";
String[] _sp = null;
String _line = "";
anywheresoftware.b4a.BA.IterableList group12;
int index12;
int groupLen12;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
return;
case 0:
this.state = 1;
break;

case 1:
this.state = 6;
// Only the busy flag is checked, because finding servers needs no form fields.
if (parent._busy) { 
this.state = 3;
}
break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
parent._busy = Common.True;
parent._status("Searching the network for SQL Server instances (SQL Server Browser, UDP 1434)...",Common.False);
Common.WaitFor("complete", ba, this, parent._dbcall("discover",Common.ArrayToList(new Object[]{(Object)(2500)})));
this.state = 32;
return;
case 32:
this.state = 7;
_res = (anywheresoftware.b4a.objects.collections.Map) result[0];
// Cleared before the result is checked, so both branches end with _busy off.
parent._busy = Common.False;
break;

case 7:
this.state = 10;
if (Common.Not(parent._okof(_res))) { 
this.state = 9;
}
break;

case 9:
this.state = 10;
parent._status(BA.ObjectToString(_res.Get((Object)("error"))),Common.True);
return;

case 10:
this.state = 11;
_found = new anywheresoftware.b4a.objects.collections.List();
_found = (anywheresoftware.b4a.objects.collections.List) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_res.Get((Object)("value"))));
parent._lvservers.getItems().Clear();
break;

case 11:
this.state = 26;
group12 = _found;
index12 = 0;
groupLen12 = group12.getSize();
this.state = 33;
break;

case 33:
this.state = 26;
if (index12 < groupLen12) {
this.state = 13;
_s = BA.ObjectToString(group12.Get(index12));}
break;

case 34:
this.state = 33;
index12++;
break;

case 13:
this.state = 14;
// each server comes as "name|port|version"
_sp = Common.Regex.Split("\\|",_s);
// The name always comes first; port and version are appended only when present and non-empty, so
// SRV|1433|16.0 shows as SRV   port 1433   v16.0.
_line = _sp[(int) (0)];
break;

case 14:
this.state = 19;
if (_sp.length>1 && (_sp[(int) (1)]).equals("") == false) { 
this.state = 16;
}
break;

case 16:
this.state = 19;
_line = _line+"   port "+_sp[(int) (1)];
break;

case 19:
this.state = 20;
break;

case 20:
this.state = 25;
if (_sp.length>2 && (_sp[(int) (2)]).equals("") == false) { 
this.state = 22;
}
break;

case 22:
this.state = 25;
_line = _line+"   v"+_sp[(int) (2)];
break;

case 25:
this.state = 34;
// The three-space separators matter: _lvsrv_selectedindexchanged cuts the line at the first of
// them to get the name back.
parent._lvservers.getItems().Add((Object)(_line));
break;

case 26:
this.state = 31;
// An empty result is not an error, so it gets a hint in the status line instead.
if (_found.getSize()==0) { 
this.state = 28;
}else {
this.state = 30;
}
break;

case 28:
this.state = 31;
parent._status("No servers answered. Type the server name, e.g. OFFICE-02\\SQLEXPRESS (the SQL Server Browser service must be running and UDP 1434 open to be found).",Common.True);
break;

case 30:
this.state = 31;
parent._status(BA.NumberToString(_found.getSize())+" server(s) found - click one to use it.",Common.False);
break;

case 31:
this.state = -1;
break;

default:
break;
            }
        }
    }
}
/**
 * Rebuilds the SELECT from the mapping. Mapped columns come first, in _fields order, as quoted
 * column AS quoted field; then every other column except binary ones; then FROM the quoted table.
 * For SQL Server, with FirstName mapped to fname and the columns notes and pic (VARBINARY)
 * unmapped in dbo|Staff|TABLE, it writes SELECT [fname] AS [FirstName], [notes] FROM
 * [dbo].[Staff]. Does nothing while no table is loaded.
 */
public String  _generatesql() throws Exception{
String[] _pr = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
anywheresoftware.b4a.objects.collections.Map _used = null;
String _f = "";
anywheresoftware.b4j.objects.ComboBoxWrapper _cb = null;
String _col = "";
String _from = "";
if ((_currenttable).equals("")) { 
return "";};
_pr = anywheresoftware.b4a.keywords.Common.Regex.Split("\\|",_currenttable);
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
_used = new anywheresoftware.b4a.objects.collections.Map();
_used.Initialize();
{
final String[] group7 = anywheresoftware.b4a.keywords.Common.Regex.Split(",",_fields);
final int groupLen7 = group7.length
;int index7 = 0;
;
for (; index7 < groupLen7;index7++){
_f = group7[index7];
_cb = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cb = (anywheresoftware.b4j.objects.ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ComboBoxWrapper(), (javafx.scene.control.ComboBox)(_mapcombos.Get((Object)(_f))));
// Index 0 is (not used) and -1 is no selection; both skip the field.
if (_cb.getSelectedIndex()<=0) { 
continue;}
_col = BA.ObjectToString(_cb.getItems().Get(_cb.getSelectedIndex()));
if (_sb.getLength()>0) { 
_sb.Append(", ");};
_sb.Append(_q(_col)).Append(" AS ").Append(_q(_f));
// Both the column and the field name are marked used, case-insensitively, so an unmapped column
// named like a mapped field is not added again under the same output name: with Email mapped from
// mail, a column Email is skipped.
_used.Put((Object)(_col.toLowerCase(Common.stringLocale)),(Object)(anywheresoftware.b4a.keywords.Common.True));
_used.Put((Object)(_f.toLowerCase(Common.stringLocale)),(Object)(anywheresoftware.b4a.keywords.Common.True));
 }
};
// the other columns are kept as they are, except binary ones
{
final anywheresoftware.b4a.BA.IterableList group25 = _columns;
final int groupLen25 = group25.getSize();
int index25 = 0;
;
for (; index25 < groupLen25;index25++){
_col = BA.ObjectToString(group25.Get(index25));
if (_used.ContainsKey((Object)(_col.toLowerCase(Common.stringLocale)))) { 
continue;};
// A column with no known type defaults to empty and is kept.
if (_isbinarytype(BA.ObjectToString(_columntypes.GetDefault((Object)(_col),(Object)(""))))) { 
continue;};
if (_sb.getLength()>0) { 
_sb.Append(", ");};
_sb.Append(_q(_col));
_used.Put((Object)(_col.toLowerCase(Common.stringLocale)),(Object)(anywheresoftware.b4a.keywords.Common.True));
 }
};
// With no columns at all the query becomes SELECT * FROM the table.
if (_sb.getLength()==0) { 
_sb.Append("*");};
_from = _q(_pr[(int) (1)]);
// SQLite tables, and tables with an empty schema, are addressed without a schema.
if (_pr[(int) (0)].equals("")==false && (_kind).equals("sqlite") == false) { 
_from = _q(_pr[(int) (0)])+"."+_from;};
_tasql.setText("SELECT "+_sb.ToString()+" FROM "+_from);
return "";
}
public String  _hosturl(boolean _withdb) throws Exception{
String _h = "";
String _port = "";
String _db = "";
_h = _tfhost.getText().trim();
_port = _tfhostport.getText().trim();
if ((_port).equals("")) { 
_port = BA.ObjectToString(((_kind.equals("pgsql")) ? ("5432") : ("3306")));};
// withdb false, used when listing databases, leaves the database out of the URL.
_db = BA.ObjectToString(((_withdb) ? (_tfdb.getText().trim()) : ("")));
if ((_kind).equals("pgsql")) { 
if ((_db).equals("")) { 
_db = "postgres";};
return "jdbc:postgresql://"+_h+":"+_port+"/"+_db+"?connectTimeout=10&stringtype=unspecified"+BA.ObjectToString(((_chkssl.getChecked()) ? ("&sslmode=require") : ("")));
 }
return "jdbc:mariadb://"+_h+":"+_port+"/"+_db+"?connectTimeout=10000"+BA.ObjectToString(((_chkssl.getChecked()) ? ("&useSsl=true") : ("&allowPublicKeyRetrieval=true")));
}
public void  _importnow() throws Exception{
new ResumableSub_ImportNow(this).resume(ba, null);
}
/**
 * Imports every row the SQL box returns into the local cardholder table after a confirmation. The
 * rows come from one fetch call and are then upserted one by one inside a transaction that is
 * committed after each 200 saved people. A failure rolls back only the open batch and reports how
 * many were saved before it. The added, updated and skipped counts go to the status line, the
 * audit log and a toast.
 */
public static class ResumableSub_ImportNow extends BA.ResumableSub {
public ResumableSub_ImportNow(com.elranex.garmedor.sourcewizard parent) {
this.parent = parent;
}
com.elranex.garmedor.sourcewizard parent;
String _msg = "";
com.elranex.garmedor.dialog _d = null;
anywheresoftware.b4a.objects.collections.Map _res;
anywheresoftware.b4a.objects.collections.List _data = null;
String[] _head = null;
int _added = 0;
int _updated = 0;
int _skipped = 0;
int _saved = 0;
int _ri = 0;
Object[] _row = null;
anywheresoftware.b4a.objects.collections.Map _m = null;
int _i = 0;
int step25;
int limit25;
int step34;
int limit34;

@Override
public void resume(BA ba, Object[] result) throws Exception{
while (true) {
try {

        while (true) {
            switch (state) {
                case -1:
return;
case 0:
this.state = 1;
break;

case 1:
this.state = 6;
// _readytouse may show its own dialog and answers false when the user stops there.
if (parent._busy || Common.Not(parent._readytouse())) { 
this.state = 3;
}
break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
_msg = "Copy every row returned by the query into the local cardholder database?"+"\n"+"\n";
// The key field named in the question is the one _keyfield picks from the mapping, the same one
// later passed to the upsert.
_msg = _msg+"People whose "+parent._keyfield()+" already exists are updated; new people are added. Photos are imported when a column is mapped to Photo.";
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Import cardholders","",(double) (520));
_d._setownerform(parent._frm);
break;

case 7:
this.state = 12;
if (Common.Not(_d._confirm(_msg,"Import",Common.False))) { 
this.state = 9;
}
break;

case 9:
this.state = 12;
return;

case 12:
this.state = 13;
parent._busy = Common.True;
parent._status("Reading the rows (photos are cropped to 3:4 while reading)...",Common.False);
// Same connection arguments as the preview, with the SQL text and True; the status line says
// photos are cropped during this read.
Common.WaitFor("complete", ba, this, parent._dbcall("fetch",Common.ArrayToList(new Object[]{(Object)(parent._driver()),(Object)(parent._url(Common.True)),(Object)(parent._user()),(Object)(parent._pass()),(Object)(parent._tasql.getText()),(Object)(Common.True)})));
this.state = 58;
return;
case 58:
this.state = 13;
_res = (anywheresoftware.b4a.objects.collections.Map) result[0];
// Busy is cleared as soon as the rows arrive; the save loop below makes no engine calls.
parent._busy = Common.False;
break;

case 13:
this.state = 16;
if (Common.Not(parent._okof(_res))) { 
this.state = 15;
}
break;

case 15:
this.state = 16;
parent._status("Import failed: "+BA.ObjectToString(_res.Get((Object)("error"))),Common.True);
// A table clicked during the fetch is loaded now.
parent._runpending();
return;

case 16:
this.state = 17;
_data = new anywheresoftware.b4a.objects.collections.List();
_data = (anywheresoftware.b4a.objects.collections.List) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_res.Get((Object)("value"))));
// row 0 holds the column names
_head = (String[])(_data.Get((int) (0)));
parent._status("Saving "+BA.NumberToString(_data.getSize()-1)+" cardholders...",Common.False);
// The short sleep lets the status label repaint before the save loop, which does not yield until
// it ends.
Common.Sleep(ba,this,(int) (20));
this.state = 59;
return;
case 59:
this.state = 17;
_added = 0;
_updated = 0;
_skipped = 0;
_saved = 0;
// The first batch opens here, and the next state arms catchState 52 so any exception in the loop
// goes to the rollback branch.
parent._db._sql1.BeginTransaction();
break;

case 17:
this.state = 57;
this.catchState = 52;
this.state = 19;
break;

case 19:
this.state = 20;
this.catchState = 52;
break;

case 20:
this.state = 50;
this.step25 = 1;
// Row 0 is the header, so data rows run from 1 to size-1; with only a header the loop does not run
// and the empty transaction is committed.
this.limit25 = (int) (_data.getSize()-1);
_ri = (int) (1) ;
this.state = 60;
break;

case 60:
this.state = 50;
if ((this.step25 > 0 && _ri <= this.limit25) || (this.step25 < 0 && _ri >= this.limit25)) this.state = 22;
break;

case 61:
this.state = 60;
_ri = ((int)(0 + _ri + this.step25)) ;
break;

case 22:
this.state = 23;
break;

case 23:
this.state = 26;
// commit every 200 saved people so a later failure keeps them
if (_added + _updated > _saved && (_added + _updated) % 200 == 0) {
this.state = 25;
}
break;

case 25:
this.state = 26;
// Checked before each row. After 200 rows are added or updated, the next row commits them and sets
// _saved to 200. Skipped rows do not change the count, and while the count equals _saved the same
// batch cannot be committed twice.
parent._db._sql1.TransactionSuccessful();
_saved = _added + _updated;
parent._db._sql1.BeginTransaction();
break;

case 26:
this.state = 27;
_row = (Object[])(_data.Get(_ri));
_m = new anywheresoftware.b4a.objects.collections.Map();
_m.Initialize();
break;

case 27:
this.state = 42;
this.step34 = 1;
this.limit34 = (int) (_head.length-1);
_i = (int) (0) ;
this.state = 62;
break;

case 62:
this.state = 42;
if ((this.step34 > 0 && _i <= this.limit34) || (this.step34 < 0 && _i >= this.limit34)) this.state = 29;
break;

case 63:
this.state = 62;
_i = ((int)(0 + _i + this.step34)) ;
break;

case 29:
this.state = 30;
break;

case 30:
this.state = 41;
// A header spelled Photo in any case is stored under the key photo, and only when its value is not
// null; every other column keeps its header as the key, null values included.
if (_head[_i].equalsIgnoreCase("Photo")) { 
this.state = 32;
}else {
this.state = 40;
}
break;

case 32:
this.state = 33;
break;

case 33:
this.state = 38;
if (_row[_i]!= null) { 
this.state = 35;
}
break;

case 35:
this.state = 38;
_m.Put((Object)("photo"),_row[_i]);
break;

case 38:
this.state = 41;
break;

case 40:
this.state = 41;
_m.Put((Object)(_head[_i]),_row[_i]);
break;

case 41:
this.state = 63;
break;

case 42:
this.state = 49;
// 1 = added, 2 = updated, anything else = skipped
switch (BA.switchObjectToInt(parent._db._upsertholderfromrecord(_m,parent._keyfield()),1,2)) {
case 0:
this.state = 44;
break;
case 1:
this.state = 46;
break;
default:
this.state = 48;
break;
}
break;

case 44:
this.state = 49;
_added = (int) (_added+1);
break;

case 46:
this.state = 49;
_updated = (int) (_updated+1);
break;

case 48:
this.state = 49;
_skipped = (int) (_skipped+1);
break;

case 49:
this.state = 61;
break;

case 50:
this.state = 57;
// The last, possibly partial, batch is committed once every row has been handled.
parent._db._sql1.TransactionSuccessful();
break;

case 52:
this.state = 53;
this.catchState = 0;
// Only the open batch is rolled back; batches committed earlier stay saved.
parent._db._sql1.Rollback();
parent._status("Import failed: "+parent._clean(Common.LastException(ba).getMessage())+BA.ObjectToString(((_saved>0) ? (" (the first "+BA.NumberToString(_saved)+" people were saved)") : (""))),Common.True);
break;

case 53:
this.state = 56;
if (_saved>0) { 
this.state = 55;
}
break;

case 55:
this.state = 56;
parent._changed = Common.True;
// Logged only when something was saved, so the audit records a partial import with its count and
// the error.
parent._audit._rec("Cardholders","Imported from a database (stopped)",parent._db._safeurl(parent._url(Common.True)),BA.NumberToString(_saved)+" saved before: "+Common.LastException(ba).getMessage());
break;

case 56:
this.state = 57;
parent._runpending();
// This path returns without the success status, audit entry and toast, which belong to state 57.
return;

case 57:
this.state = -1;
this.catchState = 0;
// Makes _show report a change.
parent._changed = Common.True;
parent._status("Imported: "+BA.NumberToString(_added)+" added, "+BA.NumberToString(_updated)+" updated, "+BA.NumberToString(_skipped)+" skipped.",Common.False);
parent._audit._rec("Cardholders","Imported from a database",parent._db._safeurl(parent._url(Common.True)),BA.NumberToString(_added)+" added, "+BA.NumberToString(_updated)+" updated, "+BA.NumberToString(_skipped)+" skipped");
parent._main._toast("Imported "+BA.NumberToString(_added)+" new and "+BA.NumberToString(_updated)+" updated cardholders","success");
parent._runpending();
break;

default:
break;
            }
        }
    }
    catch (Exception e) {
		if (catchState == 0) 
            { throw e;} 
		this.state = catchState;
		ba.setLastException(e);
		}
}
}
}
/**
 * innerInitialize resets all fields, then the collections it created are initialized; the form
 * itself is built later by _show.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
_authbtns.Initialize();
_tableitems.Initialize();
_columns.Initialize();
_columntypes.Initialize();
_mapcombos.Initialize();
_odbcrows.Initialize();
return "";
}
/**
 * Upper-cases the type name and looks for BLOB, BINARY, IMAGE, BYTEA or RAW anywhere in it, so
 * VARBINARY(MAX) and LONG RAW count as binary and an empty type does not.
 */
public boolean  _isbinarytype(String _t) throws Exception{
_t = _t.toUpperCase(Common.stringLocale);
return _t.contains("BLOB") || _t.contains("BINARY") || _t.contains("IMAGE") || _t.contains("BYTEA") || _t.contains("RAW");
}
/**
 * Returns the first of EmployeeID, CardNumber and Email that has a mapped column, so with only
 * Email mapped it returns Email; with none of them mapped it still returns EmployeeID.
 */
public String  _keyfield() throws Exception{
String[] _priority = null;
String _pr = "";
anywheresoftware.b4j.objects.ComboBoxWrapper _cb = null;
_priority = new String[]{"EmployeeID","CardNumber","Email"};
{
final String[] group3 = _priority;
final int groupLen3 = group3.length
;int index3 = 0;
;
for (; index3 < groupLen3;index3++){
_pr = group3[index3];
_cb = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cb = (anywheresoftware.b4j.objects.ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ComboBoxWrapper(), (javafx.scene.control.ComboBox)(_mapcombos.Get((Object)(_pr))));
if (_cb.getSelectedIndex()>0) { 
return _pr;};
 }
};
return "EmployeeID";
}
/**
 * Display name for a kind code; any other code, such as odbc or jdbc, is returned unchanged.
 */
public String  _kindlabel(String _k) throws Exception{
switch (BA.switchObjectToInt(_k,"mssql","mysql","pgsql","sqlite")) {
case 0:
return "SQL Server";
case 1:
return "MySQL / MariaDB";
case 2:
return "PostgreSQL";
case 3:
return "SQLite";
default:
return _k;
}
}
public void  _listdatabases() throws Exception{
new ResumableSub_ListDatabases(this).resume(ba, null);
}
/**
 * Lists the databases on the server into _lvdbs, using the URL built without a database so it
 * works before one is chosen.
 */
public static class ResumableSub_ListDatabases extends BA.ResumableSub {
public ResumableSub_ListDatabases(com.elranex.garmedor.sourcewizard parent) {
this.parent = parent;
}
com.elranex.garmedor.sourcewizard parent;
anywheresoftware.b4a.objects.collections.Map _res;
anywheresoftware.b4a.objects.collections.List _dbs = null;
String _n = "";
anywheresoftware.b4a.BA.IterableList group12;
int index12;
int groupLen12;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
return;
case 0:
this.state = 1;
break;

case 1:
this.state = 6;
if (Common.Not(parent._check()) || parent._busy) { 
this.state = 3;
}
break;

case 3:
this.state = 6;
return;

case 6:
this.state = 7;
parent._busy = Common.True;
parent._status("Listing databases...",Common.False);
// _url(False) leaves the database out of the connection URL.
Common.WaitFor("complete", ba, this, parent._dbcall("list",Common.ArrayToList(new Object[]{(Object)(parent._driver()),(Object)(parent._url(Common.False)),(Object)(parent._user()),(Object)(parent._pass()),(Object)("databases"),(Object)("")})));
this.state = 15;
return;
case 15:
this.state = 7;
_res = (anywheresoftware.b4a.objects.collections.Map) result[0];
parent._busy = Common.False;
break;

case 7:
this.state = 10;
if (Common.Not(parent._okof(_res))) { 
this.state = 9;
}
break;

case 9:
this.state = 10;
parent._status(BA.ObjectToString(_res.Get((Object)("error"))),Common.True);
return;

case 10:
this.state = 11;
_dbs = new anywheresoftware.b4a.objects.collections.List();
_dbs = (anywheresoftware.b4a.objects.collections.List) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_res.Get((Object)("value"))));
parent._lvdbs.getItems().Clear();
break;

case 11:
this.state = 14;
group12 = _dbs;
index12 = 0;
groupLen12 = group12.getSize();
this.state = 16;
break;

case 16:
this.state = 14;
if (index12 < groupLen12) {
this.state = 13;
_n = BA.ObjectToString(group12.Get(index12));}
break;

case 17:
this.state = 16;
index12++;
break;

case 13:
this.state = 17;
parent._lvdbs.getItems().Add((Object)(_n));
break;

case 14:
this.state = -1;
// Zero databases still counts as success and only updates the count.
parent._status(BA.NumberToString(_dbs.getSize())+" database(s) - click one to use it.",Common.False);
break;

default:
break;
            }
        }
    }
}
/**
 * Reads the ODBC data sources and drivers from the engine. Each source row is split on |, and rows
 * with fewer than 8 parts are skipped entirely, so _odbcrows and the list stay index-aligned. The
 * label says whether the app reads the source with its own driver (part 5 holds a kind) or gives
 * the ODBC driver state from part 6. Drivers come as name|bits, and only those marked 64 are named
 * in the note.
 */
public String  _loadodbcsources() throws Exception{
anywheresoftware.b4a.objects.collections.List _sources = null;
anywheresoftware.b4a.objects.collections.List _drivers = null;
anywheresoftware.b4a.BA.IterableList group3;
int index3;
int groupLen3;
String _row = "";
String[] _p = null;
String _state = "";
anywheresoftware.b4a.keywords.StringBuilderWrapper _bits = null;
anywheresoftware.b4a.BA.IterableList group19;
int index19;
int groupLen19;
String _note = "";
// Marked as loaded first so _setkind does not load again; the Refresh button calls this directly.
_odbcloaded = anywheresoftware.b4a.keywords.Common.True;
_odbcrows.Clear();
_lvodbc.getItems().Clear();
_sources = new anywheresoftware.b4a.objects.collections.List();
_sources.setObject((java.util.List)(_main._eng.RunMethod("odbcSources",(Object[])(anywheresoftware.b4a.keywords.Common.Null))));
group3 = _sources;
groupLen3 = group3.getSize();
index3 = 0;
;
for (; index3 < groupLen3;index3++){
_row = BA.ObjectToString(group3.Get(index3));
// fields: 0 key, 1 name, 2 driver, 5 own-driver kind, 6 driver state
_p = anywheresoftware.b4a.keywords.Common.Regex.Split("\\|",_row);
if (_p.length<8) { 
continue;};
_odbcrows.Add((Object)(_row));
_state = "";
if ((_p[(int) (5)]).equals("") == false) { 
// A kind in part 5 wins over the driver state: part 5 mssql shows SQL Server, the app's own
// driver.
_state = _kindlabel(_p[(int) (5)])+", the app's own driver";
 }else if((_p[(int) (6)]).equals("yes")) { 
_state = "ODBC: "+_p[(int) (2)];
 }else if((_p[(int) (6)]).equals("32bit")) { 
_state = _p[(int) (2)]+" (32-bit only)";
 }else if((_p[(int) (6)]).equals("nomanager")) { 
_state = _p[(int) (2)]+" (ODBC isn't installed)";
 }else {
_state = _p[(int) (2)]+" (not installed)";
 };
_lvodbc.getItems().Add((Object)(_p[(int) (1)]+"  -  "+_state));
 }
;
_bits = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_bits.Initialize();
_drivers = new anywheresoftware.b4a.objects.collections.List();
_drivers.setObject((java.util.List)(_main._eng.RunMethod("odbcDrivers",(Object[])(anywheresoftware.b4a.keywords.Common.Null))));
group19 = _drivers;
groupLen19 = group19.getSize();
index19 = 0;
;
for (; index19 < groupLen19;index19++){
_row = BA.ObjectToString(group19.Get(index19));
_p = anywheresoftware.b4a.keywords.Common.Regex.Split("\\|",_row);
if (_p.length>=2 && (_p[(int) (1)]).equals("64")) { 
if (_bits.getLength()>0) { 
_bits.Append(", ");};
_bits.Append(_p[(int) (0)]);
 };
 }
;
_note = "Click a data source to use it.";
// With no sources the note explains how to add one; the 64-bit driver list is appended in both
// cases.
if (_odbcrows.getSize()==0) { 
_note = "No ODBC data sources on this computer: add one in ODBC settings, or type a connection string below.";};
if (_bits.getLength()>0) { 
_note = _note+" ODBC drivers here: "+_bits.ToString()+".";};
_odbcnote(_note,anywheresoftware.b4a.keywords.Common.False);
return "";
}
public void  _loadtable(String _item) throws Exception{
new ResumableSub_LoadTable(this,_item).resume(ba, null);
}
/**
 * Loads one table's columns and prepares the mapping. If a call is running, the item is parked in
 * _pendingtable, replacing any earlier one, and nothing else happens. Otherwise it lists the
 * columns, fills every combo with (not used) plus the columns, preselects the guess from
 * _bestcolumn, rebuilds the SQL and runs the preview. _busy stays set until the preview ends, so
 * further clicks are parked too.
 */
public static class ResumableSub_LoadTable extends BA.ResumableSub {
public ResumableSub_LoadTable(com.elranex.garmedor.sourcewizard parent,String _item) {
this.parent = parent;
this._item = _item;
}
com.elranex.garmedor.sourcewizard parent;
String _item;
String[] _p = null;
anywheresoftware.b4a.objects.collections.Map _res;
anywheresoftware.b4a.objects.collections.List _cols = null;
String _c = "";
String[] _cp = null;
String _fld = "";
anywheresoftware.b4j.objects.ComboBoxWrapper _cb = null;
int _best = 0;
boolean _done;
anywheresoftware.b4a.BA.IterableList group20;
int index20;
int groupLen20;
anywheresoftware.b4a.BA.IterableList group26;
int index26;
int groupLen26;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
return;
case 0:
this.state = 1;
break;

case 1:
this.state = 4;
if (parent._busy) { 
this.state = 3;
}
break;

case 3:
this.state = 4;
// remembered and loaded once the running call has finished
parent._pendingtable = _item;
return;

case 4:
this.state = 5;
parent._busy = Common.True;
parent._pendingtable = "";
_p = Common.Regex.Split("\\|",_item);
parent._status("Reading the columns of "+_p[(int) (1)]+"...",Common.False);
// The columns call gets schema|name; the type part of the item is dropped.
Common.WaitFor("complete", ba, this, parent._dbcall("list",Common.ArrayToList(new Object[]{(Object)(parent._driver()),(Object)(parent._url(Common.True)),(Object)(parent._user()),(Object)(parent._pass()),(Object)("columns"),(Object)(_p[(int) (0)]+"|"+_p[(int) (1)])})));
this.state = 23;
return;
case 23:
this.state = 5;
_res = (anywheresoftware.b4a.objects.collections.Map) result[0];
break;

case 5:
this.state = 8;
if (Common.Not(parent._okof(_res))) { 
this.state = 7;
}
break;

case 7:
this.state = 8;
parent._busy = Common.False;
parent._status(BA.ObjectToString(_res.Get((Object)("error"))),Common.True);
// _currenttable is left as it was on failure, so the previous table stays loaded and a parked
// click runs next.
parent._runpending();
return;

case 8:
this.state = 9;
// Set only after success; _generatesql reads it for the FROM clause.
parent._currenttable = _item;
_cols = new anywheresoftware.b4a.objects.collections.List();
_cols = (anywheresoftware.b4a.objects.collections.List) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_res.Get((Object)("value"))));
parent._columns.Clear();
parent._columntypes.Clear();
break;

case 9:
this.state = 18;
group20 = _cols;
index20 = 0;
groupLen20 = group20.getSize();
this.state = 24;
break;

case 24:
this.state = 18;
if (index20 < groupLen20) {
this.state = 11;
_c = BA.ObjectToString(group20.Get(index20));}
break;

case 25:
this.state = 24;
index20++;
break;

case 11:
this.state = 12;
// each column comes as "name|type"
_cp = Common.Regex.Split("\\|",_c);
parent._columns.Add((Object)(_cp[(int) (0)]));
break;

case 12:
this.state = 17;
// A column without a type part gets no entry, and _generatesql then treats it as non-binary.
if (_cp.length>1) { 
this.state = 14;
}
break;

case 14:
this.state = 17;
parent._columntypes.Put((Object)(_cp[(int) (0)]),(Object)(_cp[(int) (1)]));
break;

case 17:
this.state = 25;
break;

case 18:
this.state = 19;
// Stops _map_selectedindexchanged from rebuilding the SQL once per combo.
parent._loading = Common.True;
break;

case 19:
this.state = 22;
group26 = parent._mapcombos.Keys();
index26 = 0;
groupLen26 = group26.getSize();
this.state = 26;
break;

case 26:
this.state = 22;
if (index26 < groupLen26) {
this.state = 21;
_fld = BA.ObjectToString(group26.Get(index26));}
break;

case 27:
this.state = 26;
index26++;
break;

case 21:
this.state = 27;
_cb = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cb = (anywheresoftware.b4j.objects.ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ComboBoxWrapper(), (javafx.scene.control.ComboBox)(parent._mapcombos.Get((Object)(_fld))));
_cb.getItems().Clear();
_cb.getItems().Add((Object)("(not used)"));
_cb.getItems().AddAll(parent._columns);
_best = parent._bestcolumn(_fld);
// best + 1 skips the (not used) item, and a -1 from _bestcolumn gives 0, which is (not used).
_cb.setSelectedIndex((int) (_best+1));
break;

case 22:
this.state = -1;
parent._loading = Common.False;
// The name field always takes the default name for the new table, replacing any typed name.
parent._tfname.setText(parent._defaultname(_p[(int) (1)]));
parent._generatesql();
Common.WaitFor("complete", ba, this, parent._runpreview());
this.state = 28;
return;
case 28:
this.state = -1;
_done = (Boolean) result[0];
// Busy is released only after the preview, and then a table clicked meanwhile is loaded.
parent._busy = Common.False;
parent._runpending();
break;

default:
break;
            }
        }
    }
}
/**
 * An index of -1 means the selection was cleared and is ignored.
 */
public String  _lvdb_selectedindexchanged(int _index) throws Exception{
if (_index<0) { 
return "";};
_tfdb.setText(BA.ObjectToString(_lvdbs.getItems().Get(_index)));
return "";
}
/**
 * Bounds are checked against _odbcrows, the raw rows behind the list.
 */
public String  _lvodbc_selectedindexchanged(int _index) throws Exception{
if (_index<0 || _index>=_odbcrows.getSize()) { 
return "";};
_pickodbc(BA.ObjectToString(_odbcrows.Get(_index)));
return "";
}
/**
 * A server listed without port and version has no separator, so its whole text is used.
 */
public String  _lvsrv_selectedindexchanged(int _index) throws Exception{
String _s = "";
if (_index<0) { 
return "";};
_s = BA.ObjectToString(_lvservers.getItems().Get(_index));
// the list shows "name   port ...   v..."; only the name goes into the field
_tfserver.setText(((_s.contains("   ")) ? (_s.substring((int) (0),_s.indexOf("   "))) : (_s)).trim());
return "";
}
/**
 * Ignored while lists are refilled and when the index is no longer the selected one, so only the
 * current selection loads a table; the index maps into _tableitems, not into the text shown.
 */
public String  _lvtbl_selectedindexchanged(int _index) throws Exception{
if (_index<0 || _index>=_tableitems.getSize() || _loading) { 
return "";};
if (_index!=_lvtables.getSelectedIndex()) { 
return "";};
_loadtable(BA.ObjectToString(_tableitems.Get(_index)));
return "";
}
/**
 * Rebuilds the SQL on every mapping change once a table is loaded, replacing any hand edit in the
 * SQL box.
 */
public String  _map_selectedindexchanged(int _index,Object _value) throws Exception{
if (_loading || (_currenttable).equals("")) { 
return "";};
_generatesql();
return "";
}
/**
 * True when FirstName, LastName or FullName has a mapped column, or when the lower-cased SQL text
 * contains one of those names, so hand-written SQL such as SELECT fname AS FirstName also counts.
 */
public boolean  _namemapped() throws Exception{
String _sql = "";
String[] _names = null;
String _n = "";
anywheresoftware.b4j.objects.ComboBoxWrapper _cb = null;
_sql = _tasql.getText().toLowerCase(Common.stringLocale);
_names = new String[]{"FirstName","LastName","FullName"};
{
final String[] group3 = _names;
final int groupLen3 = group3.length
;int index3 = 0;
;
for (; index3 < groupLen3;index3++){
_n = group3[index3];
_cb = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cb = (anywheresoftware.b4j.objects.ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ComboBoxWrapper(), (javafx.scene.control.ComboBox)(_mapcombos.Get((Object)(_n))));
if (_cb.getSelectedIndex()>0 || _sql.contains(_n.toLowerCase(Common.stringLocale))) { 
return anywheresoftware.b4a.keywords.Common.True;};
 }
};
return anywheresoftware.b4a.keywords.Common.False;
}
/**
 * Text fields get no event name; their text is read only when needed.
 */
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper  _newtf(String _prompt) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _t = null;
_t = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_t.Initialize(ba,"");
_t.setPromptText(_prompt);
return _t;
}
/**
 * Lower-cases first, then keeps only a-z and 0-9: Emp_No becomes empno and First Name becomes
 * firstname.
 */
public String  _norm(String _s) throws Exception{
return anywheresoftware.b4a.keywords.Common.Regex.Replace("[^a-z0-9]",_s.toLowerCase(Common.stringLocale),"");
}
/**
 * Finds DSN= at the start of the connection string or after a semicolon, ignoring case and
 * allowing spaces around =, and returns its value trimmed with the braces removed.
 * Driver=x;DSN={Sales DB} gives Sales DB, and a string without a DSN gives empty.
 */
public String  _odbcname() throws Exception{
anywheresoftware.b4a.keywords.Regex.MatcherWrapper _m = null;
_m = new anywheresoftware.b4a.keywords.Regex.MatcherWrapper();
_m = anywheresoftware.b4a.keywords.Common.Regex.Matcher2("(?i)(?:^|;)\\s*DSN\\s*=\\s*(\\{[^}]*\\}|[^;]*)",(int) (0),_tfodbc.getText());
if (anywheresoftware.b4a.keywords.Common.Not(_m.Find())) { 
return "";};
return _m.Group((int) (1)).replace("{","").replace("}","").trim();
}
/**
 * Same error-style switch as _status, but for the ODBC label.
 */
public String  _odbcnote(String _s,boolean _bad) throws Exception{
_lblodbc.setText(_s);
if (_bad) { 
_ui._style(_lblodbc.getObject(),"-fx-text-fill: #DC2626;");}
else {
_ui._style(_lblodbc.getObject(),"");};
return "";
}
/**
 * Reads the ok entry that every _dbcall result carries.
 */
public boolean  _okof(anywheresoftware.b4a.objects.collections.Map _m) throws Exception{
return BA.ObjectToBoolean(_m.Get((Object)("ok")));
}
/**
 * SQLite sends an empty password; the password is not trimmed, unlike the user name.
 */
public String  _pass() throws Exception{
return BA.ObjectToString(((_kind.equals("sqlite")) ? ("") : (_tfpass.getText())));
}
/**
 * Applies a clicked ODBC source row. When part 5 names a kind the app has its own driver for, the
 * engine's takeover settings are used instead of ODBC, unless Always use the ODBC driver is ticked
 * and the driver state is yes. An empty takeover list also falls back to ODBC. On the ODBC path
 * the connection string becomes DSN=name, and the ODBC label explains the driver state.
 */
public String  _pickodbc(String _row) throws Exception{
String[] _p = null;
String _dsn = "";
String _drv = "";
String _state = "";
anywheresoftware.b4a.objects.collections.List _nv = null;
_p = anywheresoftware.b4a.keywords.Common.Regex.Split("\\|",_row);
_dsn = _p[(int) (1)];
_drv = _p[(int) (2)];
_state = _p[(int) (6)];
// a database the app has its own driver for is taken over, unless the ODBC driver is asked for and usable
if ((_p[(int) (5)]).equals("") == false) { 
if (anywheresoftware.b4a.keywords.Common.Not(_chkodbcdirect.getChecked()) || (_state).equals("yes") == false) { 
_nv = new anywheresoftware.b4a.objects.collections.List();
_nv.Initialize2((java.util.List)(_main._eng.RunMethod("odbcTakeover",new Object[]{(Object)(_p[(int) (0)])})));
if (_nv.getSize()>0) { 
// The last argument tells the hint whether the ODBC driver itself is usable.
_applytakeover(_dsn,_drv,_nv,(_state).equals("yes"));
return "";};
 };
 };
// This source is used through ODBC, so the takeover note is cleared.
_odbcfrom = "";
// A name containing ; or a brace is wrapped in braces with } doubled, so a}b becomes DSN={a}}b}; a
// plain name is written as DSN=name.
if (_dsn.contains(";") || _dsn.contains("{") || _dsn.contains("}")) { 
_tfodbc.setText("DSN={"+_dsn.replace("}","}}")+"}");
 }else {
_tfodbc.setText("DSN="+_dsn);
 };
// Any state other than yes, 32bit and nomanager is reported as a driver that is not installed.
switch (BA.switchObjectToInt(_state,"yes","32bit","nomanager")) {
case 0:
_odbcnote(_dsn+" connects through its ODBC driver ("+_drv+"). Enter a user name and password if it needs them, then click Connect and list tables.",anywheresoftware.b4a.keywords.Common.False);
 break;
case 1:
_odbcnote(_drv+" is a 32-bit ODBC driver: ID Badge Designer is 64-bit and can't use it. Install the 64-bit driver from the database's maker, then set the data source up in ODBC settings (64-bit).",anywheresoftware.b4a.keywords.Common.True);
 break;
case 2:
_odbcnote("ODBC isn't installed on this computer: install the ODBC driver for this database (its installer adds ODBC).",anywheresoftware.b4a.keywords.Common.True);
 break;
default:
_odbcnote("The ODBC driver this data source uses ("+_drv+") isn't installed on this computer.",anywheresoftware.b4a.keywords.Common.True);
 break;
}
;
return "";
}
public void  _previewnow() throws Exception{
new ResumableSub_PreviewNow(this).resume(ba, null);
}
/**
 * Runs the preview on request: it holds _busy while the preview runs, then loads any table clicked
 * meanwhile.
 */
public static class ResumableSub_PreviewNow extends BA.ResumableSub {
public ResumableSub_PreviewNow(com.elranex.garmedor.sourcewizard parent) {
this.parent = parent;
}
com.elranex.garmedor.sourcewizard parent;
boolean _done;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
return;
case 0:
this.state = 1;
break;

case 1:
this.state = 6;
if (parent._busy) { 
this.state = 3;
}
break;

case 3:
this.state = 6;
return;

case 6:
this.state = -1;
parent._busy = Common.True;
Common.WaitFor("complete", ba, this, parent._runpreview());
this.state = 7;
return;
case 7:
this.state = -1;
_done = (Boolean) result[0];
parent._busy = Common.False;
parent._runpending();
break;

default:
break;
            }
        }
    }
}
/**
 * Doubles the quote character inside the name. SQL Server uses brackets (a]b becomes [a]]b]),
 * MySQL and JDBC URLs starting with jdbc:mysql: or jdbc:mariadb: use backticks, and everything
 * else uses double quotes. For ODBC the engine reports the quote string for the connection, and
 * when it reports none the name is left unquoted.
 */
public String  _q(String _n) throws Exception{
String _q = "";
String _urlpart = "";
// quotes an identifier the way the database expects
if ((_kind).equals("odbc")) { 
// The engine is asked on each call, with the full connection URL.
_q = BA.ObjectToString(_main._eng.RunMethod("odbcQuote",new Object[]{(Object)(_url(anywheresoftware.b4a.keywords.Common.True))}));
if ((_q).equals("")) { 
return _n;};
return _q+_n.replace(_q,_q+_q)+_q;
 };
if ((_kind).equals("mssql")) { 
return "["+_n.replace("]","]]")+"]";
 }else if((_kind).equals("mysql")) { 
return "`"+_n.replace("`","``")+"`";
 }
_urlpart = _tfurl.getText().trim().toLowerCase(Common.stringLocale);
if ((_kind).equals("jdbc") && (_urlpart.startsWith("jdbc:mysql:") || _urlpart.startsWith("jdbc:mariadb:"))) { 
return "`"+_n.replace("`","``")+"`";
 }
return ""+anywheresoftware.b4a.keywords.Common.QUOTE+_n.replace(anywheresoftware.b4a.keywords.Common.QUOTE,anywheresoftware.b4a.keywords.Common.QUOTE+anywheresoftware.b4a.keywords.Common.QUOTE)+anywheresoftware.b4a.keywords.Common.QUOTE;
}
/**
 * Gate for import and save: it needs a loaded table and non-blank SQL, and if no name field is
 * mapped it asks the user to confirm; false stops the action.
 */
public boolean  _readytouse() throws Exception{
com.elranex.garmedor.dialog _d = null;
if ((_currenttable).equals("") || (_tasql.getText().trim()).equals("")) { 
_status("Connect and pick a table first.",anywheresoftware.b4a.keywords.Common.True);
return anywheresoftware.b4a.keywords.Common.False;
 };
if (anywheresoftware.b4a.keywords.Common.Not(_namemapped())) { 
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"No name column","",(double) (520));
_d._setownerform(_frm);
if (anywheresoftware.b4a.keywords.Common.Not(_d._confirm("No column is mapped to FirstName, LastName or FullName, so {FirstName}, {LastName} and {FullName} will be blank on badges."+"\n"+"\n"+"Continue anyway?","Continue",anywheresoftware.b4a.keywords.Common.False))) { 
return anywheresoftware.b4a.keywords.Common.False;
 };
 };
return anywheresoftware.b4a.keywords.Common.True;
}
/**
 * Takes and clears the parked table first, then loads it unless it is already the current table,
 * so a repeated click on the loaded table does nothing.
 */
public String  _runpending() throws Exception{
String _pend = "";
if ((_pendingtable).equals("")) { 
return "";};
_pend = _pendingtable;
_pendingtable = "";
if ((_pend).equals(_currenttable) == false) { 
_loadtable(_pend);};
return "";
}
/**
 * Runs the SQL through a preview call and shows the rows in _tvpreview. The wrapper yields True
 * when rows were shown and False when the SQL is blank or the call failed. It does not touch
 * _busy; _loadtable and _previewnow handle that.
 */
public Common.ResumableSubWrapper  _runpreview() throws Exception{
ResumableSub_RunPreview rsub = new ResumableSub_RunPreview(this);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_RunPreview extends BA.ResumableSub {
public ResumableSub_RunPreview(com.elranex.garmedor.sourcewizard parent) {
this.parent = parent;
}
com.elranex.garmedor.sourcewizard parent;
anywheresoftware.b4a.objects.collections.Map _res;
anywheresoftware.b4a.objects.collections.List _rows = null;
String[] _head = null;
int _i = 0;
String[] _r = null;
Object[] _o = null;
int _k = 0;
int step11;
int limit11;
int step15;
int limit15;
int step18;
int limit18;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
Common.ReturnFromResumableSub(this, null);
return;
case 0:
this.state = 1;
break;

case 1:
this.state = 6;
if ((parent._tasql.getText().trim()).equals("")) { 
this.state = 3;
}
break;

case 3:
this.state = 6;
Common.ReturnFromResumableSub(this, Common.False);
return;

case 6:
this.state = 7;
parent._status("Running the preview...",Common.False);
Common.WaitFor("complete", ba, this, parent._dbcall("preview",Common.ArrayToList(new Object[]{(Object)(parent._driver()),(Object)(parent._url(Common.True)),(Object)(parent._user()),(Object)(parent._pass()),(Object)(parent._tasql.getText()),(Object)(20)})));
this.state = 28;
return;
case 28:
this.state = 7;
_res = (anywheresoftware.b4a.objects.collections.Map) result[0];
break;

case 7:
this.state = 10;
if (Common.Not(parent._okof(_res))) { 
this.state = 9;
}
break;

case 9:
this.state = 10;
parent._status(BA.ObjectToString(_res.Get((Object)("error"))),Common.True);
Common.ReturnFromResumableSub(this, Common.False);
return;

case 10:
this.state = 11;
_rows = new anywheresoftware.b4a.objects.collections.List();
_rows = (anywheresoftware.b4a.objects.collections.List) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_res.Get((Object)("value"))));
// row 0 holds the column names
_head = (String[])(_rows.Get((int) (0)));
// The table's columns are named after the header row, and each is set 120 wide.
parent._tvpreview.SetColumns(Common.ArrayToList(_head));
break;

case 11:
this.state = 14;
this.step11 = 1;
this.limit11 = (int) (_head.length-1);
_i = (int) (0) ;
this.state = 29;
break;

case 29:
this.state = 14;
if ((this.step11 > 0 && _i <= this.limit11) || (this.step11 < 0 && _i >= this.limit11)) this.state = 13;
break;

case 30:
this.state = 29;
_i = ((int)(0 + _i + this.step11)) ;
break;

case 13:
this.state = 30;
parent._tvpreview.SetColumnWidth(_i,120.0);
break;

case 14:
this.state = 15;
parent._tvpreview.getItems().Clear();
break;

case 15:
this.state = 22;
this.step15 = 1;
this.limit15 = (int) (_rows.getSize()-1);
_i = (int) (1) ;
this.state = 31;
break;

case 31:
this.state = 22;
if ((this.step15 > 0 && _i <= this.limit15) || (this.step15 < 0 && _i >= this.limit15)) this.state = 17;
break;

case 32:
this.state = 31;
_i = ((int)(0 + _i + this.step15)) ;
break;

case 17:
this.state = 18;
// Each data row arrives as a String array and is copied element by element into an Object array,
// the row type the table view holds.
_r = (String[])(_rows.Get(_i));
_o = new Object[_r.length];
{
int d0 = _o.length;
for (int i0 = 0;i0 < d0;i0++) {
_o[i0] = new Object();
}
}
;
break;

case 18:
this.state = 21;
this.step18 = 1;
this.limit18 = (int) (_r.length-1);
_k = (int) (0) ;
this.state = 33;
break;

case 33:
this.state = 21;
if ((this.step18 > 0 && _k <= this.limit18) || (this.step18 < 0 && _k >= this.limit18)) this.state = 20;
break;

case 34:
this.state = 33;
_k = ((int)(0 + _k + this.step18)) ;
break;

case 20:
this.state = 34;
_o[_k] = (Object)(_r[_k]);
break;

case 21:
this.state = 32;
parent._tvpreview.getItems().Add(_o);
break;

case 22:
this.state = 27;
// The preview still succeeds when no name column is mapped, but the status is shown in the error
// style as a warning; otherwise it gives the row count and the key field.
if (Common.Not(parent._namemapped())) { 
this.state = 24;
}else {
this.state = 26;
}
break;

case 24:
this.state = 27;
parent._status("Preview OK - no name column mapped (FirstName, LastName or FullName). You can still save.",Common.True);
break;

case 26:
this.state = 27;
parent._status("Preview OK - first "+BA.NumberToString(_rows.getSize()-1)+" row(s). Key field: "+parent._keyfield()+".",Common.False);
break;

case 27:
this.state = -1;
Common.ReturnFromResumableSub(this, Common.True);
return;

default:
break;
            }
        }
    }
}
/**
 * Saves the current connection and SQL as a source and closes the form. Every source is stored
 * with kind jdbc plus the driver class and URL built here, so SQL Server, SQLite and ODBC sources
 * differ only in those values. The note records the time, and whether a Windows account, ODBC or
 * an ODBC takeover was used.
 */
public String  _savesource() throws Exception{
String _n = "";
anywheresoftware.b4a.keywords.StringBuilderWrapper _note = null;
anywheresoftware.b4a.objects.collections.List _id = null;
int _sid = 0;
if (anywheresoftware.b4a.keywords.Common.Not(_readytouse())) { 
return "";};
_n = _tfname.getText().trim();
if ((_n).equals("")) { 
_n = _defaultname("");};
_note = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_note.Initialize();
_note.Append("Created by the connection wizard ").Append(_db._now());
if ((_kind).equals("mssql") && (_authmode).equals("ntlm")) { 
_note.Append(" (Windows account)");};
if ((_kind).equals("odbc")) { 
_note.Append(" (ODBC)");}
else if((_odbcfrom).equals("") == false) { 
_note.Append(" - from the ODBC data source "+_odbcfrom+", with the app's own driver");};
// Returns without saving when _auth._lostadmin() is true.
if (_auth._lostadmin()) { 
return "";};
_db._savesource((int) (0),anywheresoftware.b4a.keywords.Common.createMap(new Object[] {(Object)("name"),(Object)(_n),(Object)("kind"),(Object)("jdbc"),(Object)("driver"),(Object)(_driver()),(Object)("url"),(Object)(_url(anywheresoftware.b4a.keywords.Common.True)),(Object)("username"),(Object)(_user()),(Object)("password"),(Object)(_pass()),(Object)("query"),(Object)(_tasql.getText().trim()),(Object)("key_field"),(Object)(_keyfield()),(Object)("notes"),(Object)(_note.ToString())}));
_id = new anywheresoftware.b4a.objects.collections.List();
// The new source's id is read back as the highest id in sources.
_sid = (int)(Double.parseDouble(_db._scalar("SELECT MAX(id) FROM sources",_id)));
// Use now makes the new source the active one and refreshes the main window's source list and side
// footer.
if (_chkactivate.getChecked()) { 
_db._setactivesource(_sid);
_main._reloadsources();
_main._refreshsidefooter();
 };
_changed = anywheresoftware.b4a.keywords.Common.True;
_main._toast("Data source "+anywheresoftware.b4a.keywords.Common.QUOTE+_n+anywheresoftware.b4a.keywords.Common.QUOTE+" saved"+BA.ObjectToString((_chkactivate.getChecked() ? (" and in use") : (""))),"success");
_frm.Close();
return "";
}
/**
 * Switches the authentication mode: each button gets the toggle-on class only when its key
 * matches, and the domain field is shown only for ntlm.
 */
public String  _setauth(String _m) throws Exception{
String _k = "";
_authmode = _m;
{
final anywheresoftware.b4a.BA.IterableList group2 = _authbtns.Keys();
final int groupLen2 = group2.getSize()
;int index2 = 0;
;
for (; index2 < groupLen2;index2++){
_k = BA.ObjectToString(group2.Get(index2));
_ui._setclass(_authbtns.Get((Object)(_k)),"toggle-on",_k.equals(_m));
 }
};
_showsection(_secdomain,_m.equals("ntlm"));
return "";
}
/**
 * Switches the form to a kind: it sets _kind first, selects the matching combo item, then shows
 * only the sections for that kind. Login is hidden for SQLite, the database field and list appear
 * only for SQL Server, MySQL and PostgreSQL, and the port prompt shows 5432 or 3306. Switching to
 * ODBC loads the sources the first time.
 */
public String  _setkind(String _k) throws Exception{
String[] _kk = null;
int _i = 0;
boolean _showdb = false;
_kind = _k;
_kk = anywheresoftware.b4a.keywords.Common.Regex.Split(",",_kinds);
{
final int step2 = 1;
final int limit2 = (int) (_kk.length-1);
_i = (int) (0) ;
for (;(step2 > 0 && _i <= limit2) || (step2 < 0 && _i >= limit2) ;_i = ((int)(0 + _i + step2))) {
// _kind is already set, so if this raises the combo's selection event, the handler sees no change
// and does not call back here.
if ((_kk[_i]).equals(_k) && _cbkind.getSelectedIndex()!=_i) { 
_cbkind.setSelectedIndex(_i);};
 }
};
_showsection(_secsqlite,_k.equals("sqlite"));
_showsection(_secmssql,_k.equals("mssql"));
_showsection(_sechost,_k.equals("mysql") || _k.equals("pgsql"));
_showsection(_secjdbc,_k.equals("jdbc"));
_showsection(_secodbc,_k.equals("odbc"));
_showsection(_seclogin,(_k).equals("sqlite") == false);
_tfhostport.setPromptText(BA.ObjectToString(((_k.equals("pgsql")) ? ("5432") : ("3306"))));
_showdb = (_k.equals("mssql") || _k.equals("mysql") || _k.equals("pgsql"));
// The list is passed through _ui._j to get the JavaObject that _showsection expects.
_showsection(_ui._j(_lvdbs.getObject()),_showdb);
_showsection(_fielddb,_showdb);
if ((_k).equals("odbc") && anywheresoftware.b4a.keywords.Common.Not(_odbcloaded)) { 
_loadodbcsources();};
return "";
}
/**
 * Builds the form and applies the current kind and authentication to the new widgets, then blocks
 * in ShowAndWait until the form closes. Engine connections are closed afterwards, and the result
 * is true when a source was saved or rows were imported.
 */
public boolean  _show() throws Exception{
_build();
_setkind(_kind);
_setauth(_authmode);
_main._setoverlay(anywheresoftware.b4a.keywords.Common.True);
_frm.ShowAndWait();
_main._setoverlay(anywheresoftware.b4a.keywords.Common.False);
_main._eng.RunMethod("dbCloseAll",(Object[])(anywheresoftware.b4a.keywords.Common.Null));
return _changed;
}
/**
 * Setting managed to false as well as invisible means a hidden section takes no space in the
 * layout.
 */
public String  _showsection(anywheresoftware.b4j.object.JavaObject _jo,boolean _show) throws Exception{
_jo.RunMethod("setVisible",new Object[]{(Object)(_show)});
_jo.RunMethod("setManaged",new Object[]{(Object)(_show)});
return "";
}
/**
 * An error gets a text-fill style; any other message clears it.
 */
public String  _status(String _s,boolean _err) throws Exception{
_lblstatus.setText(_s);
if (_err) { 
_ui._style(_lblstatus.getObject(),"-fx-text-fill: #DC2626;");}
else {
_ui._style(_lblstatus.getObject(),"");};
return "";
}
public String  _url(boolean _db) throws Exception{
String _s = "";
anywheresoftware.b4a.keywords.StringBuilderWrapper _u = null;
switch (BA.switchObjectToInt(_kind,"sqlite","mssql","mysql","pgsql","odbc")) {
case 0:
return "jdbc:sqlite:"+_tffile.getText().trim();
case 1:
_s = _tfserver.getText().trim();
_u = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_u.Initialize();
_u.Append("jdbc:sqlserver://");
// Only the first backslash splits server from instance; the rest, backslashes included, goes into
// instanceName.
if (_s.contains("\\")) { 
_u.Append(";serverName=").Append(_s.substring((int) (0),_s.indexOf("\\")));
_u.Append(";instanceName=").Append(_s.substring((int) (_s.indexOf("\\")+1)));
}else {
_u.Append(";serverName=").Append(_s);
};
if ((_tfport.getText().trim()).equals("") == false) { 
_u.Append(";portNumber=").Append(_tfport.getText().trim());};
if (_db && (_tfdb.getText().trim()).equals("") == false) { 
_u.Append(";databaseName=").Append(_tfdb.getText().trim());};
_u.Append(";encrypt=").Append(BA.ObjectToString((_chkencrypt.getChecked() ? ("true") : ("false"))));
_u.Append(";trustServerCertificate=").Append(BA.ObjectToString((_chktrust.getChecked() ? ("true") : ("false"))));
_u.Append(";loginTimeout=10");
if ((_authmode).equals("ntlm")) { 
_u.Append(";integratedSecurity=true;authenticationScheme=NTLM");
if ((_tfdomain.getText().trim()).equals("") == false) { 
_u.Append(";domain=").Append(_tfdomain.getText().trim());};
 };
return _u.ToString();
case 2:
case 3:
return _hosturl(_db);
case 4:
return "jdbc:odbc:"+_tfodbc.getText().trim();
default:
return _tfurl.getText().trim();
}
}
/**
 * SQLite sends an empty user; other kinds send the trimmed user name.
 */
public String  _user() throws Exception{
return BA.ObjectToString(((_kind.equals("sqlite")) ? ("") : (_tfuser.getText().trim())));
}
/**
 * Dispatches every wizard button by its tag: auth:<mode> tags switch authentication, and every
 * other tag maps to one action. Browse leaves the path field unchanged when the chooser is
 * cancelled. ODBC settings calls the engine's odbcAdmin; an empty reply shows a hint, and any
 * other reply is shown as an error.
 */
public String  _wz_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
String _tag = "";
anywheresoftware.b4j.objects.FileChooserWrapper _fc = null;
String _path = "";
String _err = "";
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (javafx.scene.control.Button)(anywheresoftware.b4a.keywords.Common.Sender(ba)));
_tag = BA.ObjectToString(_b.getTag());
if (_tag.startsWith("auth:")) { 
// substring(5) drops the auth: prefix, leaving sql or ntlm.
_setauth(_tag.substring((int) (5)));
return "";};
switch (BA.switchObjectToInt(_tag,"cancel","browse","find","dbs","connect","regen","preview","save","import","odbcrefresh","odbcadmin")) {
case 0:
_frm.Close();
 break;
case 1:
_fc = new anywheresoftware.b4j.objects.FileChooserWrapper();
_fc.Initialize();
_fc.setTitle("Choose a SQLite database");
// The last filter pattern, *.*, lets any file be picked.
_fc.SetExtensionFilter("SQLite database",anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"*.db","*.sqlite","*.sqlite3","*.db3","*.*"}));
_path = _fc.ShowOpen(_frm);
if ((_path).equals("") == false) { 
_tffile.setText(_path);};
 break;
case 2:
_findservers();
 break;
case 3:
_listdatabases();
 break;
case 4:
_connectandlisttables();
 break;
case 5:
_generatesql();
 break;
case 6:
_previewnow();
 break;
case 7:
_savesource();
 break;
case 8:
_importnow();
 break;
case 9:
_loadodbcsources();
 break;
case 10:
_err = BA.ObjectToString(_main._eng.RunMethod("odbcAdmin",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
if ((_err).equals("")) { 
_status("Set the data source up in the ODBC settings window, then click Refresh.",anywheresoftware.b4a.keywords.Common.False);}
else {
_status(_err,anywheresoftware.b4a.keywords.Common.True);};
 break;
default:
 break;
}
;
return "";
}
}
