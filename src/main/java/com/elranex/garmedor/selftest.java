package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.FxBA;

/**
 * Self-test (Settings > Run self-test, or --selftest at start). In test mode every dialog answers
 * itself (main._testdialogaction), so it opens each page through the pages' TestAction hooks, checks
 * the shell and the engine's own self-tests, adds and removes "ZZ SelfTest" data, writes each result
 * to the audit trail and the log, and shows the diagnostics report. Completes with True when all passed.
 */
public class selftest extends B4AClass.ImplB4AClass implements BA.SubDelegator{

    public selftest() {}
    public static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.selftest", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", selftest.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

public anywheresoftware.b4a.keywords.Common __c = null;
public boolean _running = false;
public int _failed = 0;
public int _passed = 0;
public String _prevaction = "";
public String _rowspage = "";
public static final String _testname = "ZZ SelfTest department";
public static final String[] _pagenames = new String[]{"dashboard", "cardholders", "designer", "print", "departments", "printers", "sources", "log", "users", "archive", "audit", "sites", "reports", "sharing", "access", "settings"};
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
public String  _class_globals() throws Exception{
_running = false;
_failed = 0;
_passed = 0;
_prevaction = "";
_rowspage = "";
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
return "";
}
/**
 * One result: audit trail ("Self-test", Passed/Failed, check, detail) and the diagnostics log.
 */
public String  _check(String _name,boolean _ok,String _detail) throws Exception{
if (_ok) { 
_passed = (int) (_passed+1);}
else {
_failed = (int) (_failed+1);};
_audit._rec("Self-test",BA.ObjectToString(((_ok)?("Passed"):("Failed"))),_name,_detail);
_diag._add("Self-test",BA.ObjectToString(((_ok)?("PASS "):("FAIL ")))+_name+BA.ObjectToString((((_detail).equals(""))?(""):(" - "+_detail))));
return "";
}
public Object  _act(String _page,String _op,Object _arg) throws Exception{
return Common.CallSubNew3(ba,_main._pages.Get((Object)(_page)),"TestAction",(Object)(_op),_arg);
}
public int  _count(String _page,String _op) throws Exception{
return (int) (BA.ObjectToNumber(_act(_page,_op,__c.Null)));
}
public String  _engine(String _method) throws Exception{
return _db._nz(_main._eng.RunMethod(_method,(Object[])(__c.Null)));
}
public String  _removetestdata() throws Exception{
for (Object _r : ((java.util.List<Object>)(_db._query("SELECT id FROM departments WHERE name LIKE ?",__c.ArrayToList(new Object[]{(Object)("ZZ SelfTest%")})).getObject()))) {
_db._deletedepartment((int) (BA.ObjectToNumber(((java.util.Map)(_r)).get("id"))));
 }
_archive._cleanuptest();
return "";
}
/**
 * Step 0 checks the shell, 1 the engine, 2 .. 17 open each page, 18 the dialog auto-answers and
 * the test department, 19 the settings page's own checks.
 */
public String  _step(int _i) throws Exception{
String _s = "";
String[] _p = null;
int _n = 0;
int _id = 0;
int _k = 0;
if (_i==0) { 
_main._showpage("dashboard");
_s = _main._statusbarplacement();
_p = _s.split(" of ");
_check("Status bar at the window bottom",_p.length==2 && _p[0].equals(_p[1]),_s);
_s = _main._statussummary();
_check("Status bar",(_s).equals("") == false,_s);
 }else if(_i==1) { 
for (String _m : new String[]{"shadowSelfTest","shareSelfTest","nfcSelfTest"}) {
try { 
_s = _engine(_m);
_check("Engine "+_m,(_s).equals(""),_s);
 } 
       catch (Exception e) {
			ba.setLastException(e);
_check("Engine "+_m,__c.False,Common.LastException(ba).getMessage());
 };
 }
 }else if(_i<2+_pagenames.length) { 
_s = _pagenames[_i-2];
_main._showpage(_s);
_check("Page "+_s,(_main._currentpage).equals(_s) && _main._pages.ContainsKey((Object)(_s)),"");
switch (BA.switchObjectToInt(_s,"cardholders","designer","print","departments","printers","sources","log","users","archive","audit","sites","sharing")) {
case 0: case 3: case 4: case 5: case 6: case 8: case 10: {
// counted by _checkrows once the reload is over
_act(_s,"refresh",__c.Null);
_rowspage = _s;
 break; }
case 7: case 9: {
_act(_s,"refresh",__c.Null);
_n = _count(_s,"count");
_check("Page "+_s+" rows",_n>0,BA.NumberToString(_n));
 break; }
case 1: {
// the side on show holds the open template's elements as saved (unsaved edits aside)
_n = _count(_s,"count");
_k = ((java.util.List)((java.util.Map)_db._templatejson((int) (BA.ObjectToNumber(_act(_s,"tplid",__c.Null)))).Get(_act(_s,"sideof",__c.Null))).get("elements")).size();
_check("Designer elements",_n==_k || BA.ObjectToBoolean(_act(_s,"dirty",__c.Null)),BA.NumberToString(_n)+" of "+BA.NumberToString(_k));
 break; }
case 2: {
_n = _count(_s,"tplcount");
_check("Print templates",_n>0,BA.NumberToString(_n));
 break; }
case 11: {
// the partners of the active data source that aren't switched off, none while it doesn't share
_act(_s,"refresh",__c.Null);
_k = 0;
if (_sharing._pointof(_main._ds._sourceid()).getSize()>0) { 
for (Object _pt : ((java.util.List<Object>)(_sharing._partners(_main._ds._sourceid()).getObject()))) {
if ((_db._nz(((java.util.Map)(_pt)).get("state"))).equals("off") == false) { 
_k = _k+1;};
 }
 };
_n = _count(_s,"partners");
_check("Sharing partners",_n==_k,BA.NumberToString(_n)+" of "+BA.NumberToString(_k));
 break; }
}
;
 }else if(_i==2+_pagenames.length) { 
_main._showpage("departments");
_n = _count("departments","count");
_main._testdialogaction = "cancel";
_act("departments","edit",(Object)(0));
_check("Dialog answers Cancel",(_main._testlastdialog).equals("New department") && _count("departments","count")==_n,_main._testlastdialog);
_main._testdialogaction = "save";
_act("departments","edit",(Object)(0));
_check("Dialog refuses an empty required field",(_main._testlastdialogerror).equals("") == false && _count("departments","count")==_n,_main._testlastdialogerror);
_db._savedepartment((int) (0),Common.createMap(new Object[]{(Object)("name"),(Object)(_testname),(Object)("code"),(Object)("ZZST"),(Object)("colour"),(Object)("#2563EB"),(Object)("notes"),(Object)("")}));
_id = _db._departmentidbyname(_testname);
_act("departments","search",(Object)(_testname));
_check("Test department listed",_count("departments","count")==1 && BA.ObjectToBoolean(_act("departments","select",(Object)(_id))),"id "+BA.NumberToString(_id));
_act("departments","delete",__c.Null);
_check("Test department deleted (Delete confirmed)",_count("departments","count")==0 && (_db._scalar("SELECT COUNT(*) FROM departments WHERE name = ?",__c.ArrayToList(new Object[]{(Object)(_testname)}))).equals("0"),_main._testlastdialog);
_act("departments","search",(Object)(""));
 }else { 
_main._showpage("settings");
_check("Database size",(_db._nz(_act("settings","dbsize",__c.Null))).equals("") == false,_db._nz(_act("settings","dbsize",__c.Null)));
_check("Support details",(_db._nz(_act("settings","support",__c.Null))).equals("") == false,"");
_check("Dialogs answered in test mode",_main._testdialogcount>=3,BA.NumberToString(_main._testdialogcount));
 };
return "";
}
/**
 * True while the page's rows are still on their way from the data source: the cardholders' reload,
 * or the people the sites are counted from.
 */
public boolean  _reloading(String _page) throws Exception{
Object _pg = _main._pages.Get((Object)(_page));
if (_pg instanceof pageholders) { 
return ((pageholders)(_pg))._waiting;};
if (_pg instanceof pagesites) { 
return ((pagesites)(_pg))._recs.IsInitialized()==__c.False && (((pagesites)(_pg))._sitefieldname()).equals("") == false;};
return __c.False;
}
/**
 * The rows the page's table holds with its filters empty: what the store gives it, or for the
 * cardholders what the reload brought and for the sites the rows it built.
 */
public int  _stored(String _page) throws Exception{
Object _pg = _main._pages.Get((Object)(_page));
switch (BA.switchObjectToInt(_page,"cardholders","departments","printers","sources","log","archive","sites")) {
case 0: return ((pageholders)(_pg))._loadedrows.getSize();
case 1: return _db._departments().getSize();
case 2: return _db._printerprofiles().getSize();
case 3: return _db._sources().getSize();
case 4: return _db._printlogpage("","","",((pagelog)(_pg))._pagelimit).getSize();
case 5: return _archive._people((int) (0),_archive._all_sites,"").getSize();
case 6: return ((java.util.Map)(_act(_page,"rows",__c.Null))).size();
}
;
return -1;
}
/**
 * "Page <name> rows" for the page _step refreshed: its table holds the stored rows.
 */
public String  _checkrows() throws Exception{
int _n = 0;
int _m = 0;
if ((_rowspage).equals("")) { 
return "";};
try { 
_n = _count(_rowspage,"count");
_m = _stored(_rowspage);
_check("Page "+_rowspage+" rows",_n==_m,BA.NumberToString(_n)+" of "+BA.NumberToString(_m));
 } 
       catch (Exception e) {
			ba.setLastException(e);
_check("Page "+_rowspage+" rows",__c.False,Common.LastException(ba).getMessage());
 };
_rowspage = "";
return "";
}
public Common.ResumableSubWrapper  _run() throws Exception{
ResumableSub_Run rsub = new ResumableSub_Run(this);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_Run extends BA.ResumableSub {
public ResumableSub_Run(selftest parent) {
this.parent = parent;
}
selftest parent;
int _i = 0;
int _steps = 0;
int _waited = 0;
boolean _ok = false;

@Override
public void resume(BA ba, Object[] result) throws Exception{
while (true) {
switch (state) {
case -1:
return;
case 0:
// test mode: dialogs and viewers close by themselves, with the answer in _testdialogaction
parent._running = true;
parent._passed = 0;
parent._failed = 0;
parent._prevaction = parent._main._testdialogaction;
parent._main._testmode = true;
parent._main._testdialogaction = "save";
parent._main._testdialogcount = 0;
parent._removetestdata();
_steps = 4+parent._pagenames.length;
_i = 0;
state = 1;
continue;
case 1:
if (_i>=_steps) { 
state = 3;
continue;};
try { 
parent._step(_i);
 } 
       catch (Exception e) {
			ba.setLastException(e);
parent._check("Step "+BA.NumberToString(_i),Common.False,Common.LastException(ba).getMessage());
 };
_i = _i+1;
_waited = 0;
// the page gets laid out before the next step reads it
Common.Sleep(ba,this,(int) (200));
state = 2;
return;
case 2:
// a page's rows are counted once its reload is over (up to 30 s)
if ((parent._rowspage).equals("") == false && parent._reloading(parent._rowspage) && _waited<300) { 
_waited = _waited+1;
Common.Sleep(ba,this,(int) (100));
return;};
parent._checkrows();
state = 1;
continue;
case 3:
parent._main._testdialogaction = "save";
parent._removetestdata();
parent._main._testmode = false;
parent._main._testdialogaction = parent._prevaction;
_ok = parent._failed==0;
parent._diag._add("Self-test",BA.NumberToString(parent._passed)+" passed, "+BA.NumberToString(parent._failed)+" failed");
parent._main._toast("Self-test: "+BA.NumberToString(parent._passed)+" passed, "+BA.NumberToString(parent._failed)+" failed",BA.ObjectToString(((_ok)?("success"):("error"))));
parent._running = false;
Common.ReturnFromResumableSub(this,(Object)(_ok));
// the report (with the results in its audit section) shows once the run is over
parent._main._showpage("settings");
parent._act("settings","diagview",(Object)(""));
state = -1;
return;
}
}
}
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
