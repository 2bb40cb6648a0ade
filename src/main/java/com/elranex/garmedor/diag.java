/*
 * Collects diagnostic information and packages it into a zip bundle. _start sets the log folder,
 * clears leftover work folders and asks the script engine held in _main._eng to open the log file;
 * only a successful start sets _started, which _add needs before it forwards lines to the engine.
 * _report builds a plain-text report one section at a time through _head and _kv, reading counts
 * from db, state from auth and main, and many probes from the engine. Most sections catch their
 * own failures, so a broken probe marks only that part unavailable. _savebundle makes a temp work
 * folder, has _buildbundle write the report, the audit and print-history CSVs and an optional
 * scrubbed database copy, passes the file lists to the engine to zip, then deletes the work folder
 * and records a successful save in the audit trail.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.SQL;

import javafx.stage.Screen;

public class diag {
	public static diag mostCurrent = new diag();
	/**
	 * Every catch below stores its exception on this runtime object and reads it back through
	 * Common.LastException(ba) to build its message.
	 */
	public static BA ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.diag", null);
	static {
		ba.loadHtSubs(diag.class);
		// The SHELL and CREATE events are raised only when the runtime object's class name ends
		// with "ShellBA"; otherwise the static setup ends after the subs are loaded.
		if (ba.getClass().getName().endsWith("ShellBA")) {
			ba.raiseEvent2(null, true, "SHELL", false);
			ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.diag", ba);
		}
		
	}
    public static Class<?> getObject() {
		return diag.class;
	}
 
        public static Common __c = null;
        public static JFX _fx = null;
        /**
         * Stays false until the engine's diagStart returns an empty string, so _add drops every
         * line sent before _start or after a failed start.
         */
        public static boolean _started = false;
        public static String _logdir = "";
        /**
         * Set by _process_globals and reused by _buildbundle as the name of the log entries inside
         * the zip, with the rotated copy named by adding ".1".
         */
        public static String _log_name = "";
        public static main _main = null;
        public static auth _auth = null;
        public static archive _archive = null;
        public static accesssync _accesssync = null;
        public static audit _audit = null;
        public static db _db = null;
        public static licence _licence = null;
        public static printerio _printerio = null;
        public static sharing _sharing = null;
        public static templateio _templateio = null;
        public static ui _ui = null;
        public static updates _updates = null;
        public static httputils2service _httputils2service = null;
public static String  _add(String _src,String _msg) throws Exception{
// Returns at once while the log is not started, so early or failed-start calls cost nothing and
// raise nothing.
if (__c.Not(_started)) { 
return "";};
try { 
_main._eng.RunMethod("diagLog",new Object[]{(Object)(_src),(Object)(_msg)});
 } 
       catch (Exception e8) {
			// A failure to write the log goes only to the console and is not rethrown, so logging
			// never interrupts the caller.
			ba.setLastException(e8);Common.LogImpl("060620805","Diag: "+Common.LastException(ba).getMessage(),0);
 };
return "";
}
/**
 * Writes the bundle files into folder and returns the engine's diagZip result; _savebundle treats
 * an empty string as success and any other text as the error message.
 */
public static String  _buildbundle(String _folder,String _zippath,boolean _includedb) throws Exception{
String _dbname = "";
SQL _copy = null;
List _files = null;
List _paths = null;
String _live = "";
// files holds the names inside the zip, paths the matching files on disk
_files = new List();
_files.Initialize();
_paths = new List();
_paths.Initialize();
_live = "";
Common.File.MakeDir(_folder,"");
Common.File.WriteString(_folder,"diagnostics.txt",_report());
_files.Add((Object)("diagnostics.txt"));
_paths.Add((Object)(Common.File.Combine(_folder,"diagnostics.txt")));
// An empty path from the engine means there is no live log file, and both log entries are then
// left out of the zip.
_live = BA.ObjectToString(_main._eng.RunMethod("diagLogPath",(Object[])(Common.Null)));
if ((_live).equals("") == false) { 
_files.Add((Object)("log/"+_log_name));
_paths.Add((Object)(_live));
// The rotated copy is paired by adding ".1" to both the zip entry name and the path on disk.
_files.Add((Object)("log/"+_log_name+".1"));
_paths.Add((Object)(_live+".1"));
 };
// The audit trail is exported with all five extra arguments as empty strings and written straight
// into the work folder.
_audit._exportcsv(Common.File.Combine(_folder,"audit-trail.csv"),"","","","","");
_files.Add((Object)("audit-trail.csv"));
_paths.Add((Object)(Common.File.Combine(_folder,"audit-trail.csv")));
_writeprinthistory(Common.File.Combine(_folder,"print-history.csv"));
_files.Add((Object)("print-history.csv"));
_paths.Add((Object)(Common.File.Combine(_folder,"print-history.csv")));
if (_includedb) { 
// VACUUM INTO writes a compacted copy of the live database into the work folder and leaves the
// original untouched; single quotes in the path are doubled so the path stays one SQL string
// literal.
_dbname = "garmedor-copy.db";
// Copy the live database, then blank passwords, tokens and driver settings in the copy
_db._sql1.ExecNonQuery("VACUUM INTO '"+Common.File.Combine(_folder,_dbname).replace("'","''")+"'");
_copy = new SQL();
// The create flag is false because VACUUM INTO has already written the file at this path.
_copy.InitializeSQLite(_folder,_dbname,__c.False);
try {
_copy.ExecNonQuery("UPDATE sources SET password = ''");
_copy.ExecNonQuery("UPDATE users SET pass_hash = ''");
_copy.ExecNonQuery("DELETE FROM user_tokens");
_copy.ExecNonQuery("UPDATE printers SET driver_settings = '', driver_cups = ''");
_scrubcopy(_copy);
// The final VACUUM rebuilds the copy, so the rows deleted and the values overwritten above no
// longer sit in free pages of the file.
_copy.ExecNonQuery("VACUUM");
} finally {
// The copy is closed even when a scrub step throws; that exception then reaches _savebundle, which
// returns its message and still removes the work folder.
_copy.Close();
}
_files.Add((Object)(_dbname));
_paths.Add((Object)(Common.File.Combine(_folder,_dbname)));
 };
// The wrapped lists are unwrapped with getObject so the engine receives plain Java lists, with the
// zip names and disk paths matched by index.
return BA.ObjectToString(_main._eng.RunMethod("diagZip",new Object[]{(Object)(_zippath),(Object)(_files.getObject()),(Object)(_paths.getObject())}));
}
public static String  _head(anywheresoftware.b4a.keywords.StringBuilderWrapper _sb,String _title) throws Exception{
// Writes a banner such as "---- DATA ----" with a line break before and after it, so each section
// starts after a blank line.
_sb.Append(__c.CRLF).Append("---- ").Append(_title).Append(" ----").Append(__c.CRLF);
return "";
}
/**
 * Linear search that ignores case and returns the first matching index or -1; for an empty array
 * the limit is -1, the loop never runs and the result is -1.
 */
public static int  _indexofname(String[] _arr,String _name) throws Exception{
int _i = 0;
{
final int step2 = 1;
final int limit2 = (int) (_arr.length-1);
_i = (int) (0) ;
for (;_i <= limit2 ;_i = _i + step2 ) {
if (_arr[_i].equalsIgnoreCase(_name)) { 
return _i;};
 }
};
return -1;
}
public static String  _kv(anywheresoftware.b4a.keywords.StringBuilderWrapper _sb,String _k,Object _v) throws Exception{
// Pad the key to 14 characters so the values line up
while (_k.length()<14) {
_k = _k+" ";
}
;
// The value passes through db's _nz before it is appended, so callers can hand in raw objects,
// numbers or booleans.
_sb.Append(_k).Append(": ").Append(_db._nz(_v)).Append(__c.CRLF);
return "";
}
/**
 * Calls Runtime.maxMemory through reflection, divides by 1048576 and casts to long, which
 * truncates to whole MB; for example, 268435456 bytes gives 256.
 */
public static long  _maxmemorymb() throws Exception{
JavaObject _rt = null;
JavaObject _jo = null;
_rt = new JavaObject();
_jo = new JavaObject();
_rt.InitializeStatic("java.lang.Runtime");
_jo = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _rt.RunMethod("getRuntime",(Object[])(__c.Null)));
return (long) (BA.ObjectToLongNumber(_jo.RunMethod("maxMemory",(Object[])(__c.Null)))/(double)1048576);
}
public static String  _memorytext() throws Exception{
JavaObject _rt = null;
JavaObject _jo = null;
long _total = 0L;
long _freem = 0L;
_rt = new JavaObject();
_jo = new JavaObject();
_rt.InitializeStatic("java.lang.Runtime");
_jo = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _rt.RunMethod("getRuntime",(Object[])(__c.Null)));
// Used memory is total minus free: with 200 MB total and 50 MB free the text reads "memory used
// 150 of 256 MB", because the format allows no decimals.
_total = BA.ObjectToLongNumber(_jo.RunMethod("totalMemory",(Object[])(__c.Null)));
_freem = BA.ObjectToLongNumber(_jo.RunMethod("freeMemory",(Object[])(__c.Null)));
return "memory used "+__c.NumberFormat2(((_total-_freem)/(double)1048576),1,0,0,__c.False)+" of "+BA.NumberToString(_maxmemorymb())+" MB";
}
/**
 * Runs one scalar query; any failure turns into "?", so a missing table or a bad query blanks only
 * that one count in the report.
 */
public static String  _num(String _sql) throws Exception{
try {
return _db._scalar(_sql,(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(__c.Null))));
 } 
       catch (Exception e5) {
			ba.setLastException(e5);return "?";
 }
}
public static String  _process_globals() throws Exception{
_fx = new JFX();
_started = false;
_logdir = "";
// Sets the fixed log file name used by _start and by the zip entry names in _buildbundle.
_log_name = "garmedor.log";
return "";
}
/**
 * Reads availableProcessors through reflection; _start writes the count into the log at startup.
 */
public static int  _processors() throws Exception{
JavaObject _rt = null;
JavaObject _jo = null;
_rt = new JavaObject();
_jo = new JavaObject();
_rt.InitializeStatic("java.lang.Runtime");
_jo = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _rt.RunMethod("getRuntime",(Object[])(__c.Null)));
return (int) (BA.ObjectToNumber(_jo.RunMethod("availableProcessors",(Object[])(__c.Null))));
}
public static String  _quickcheck() throws Exception{
try { 
// SQLite's quick_check result is returned as it is; a failed check returns the exception text
// after "failed: " instead of throwing.
return _db._scalar("PRAGMA quick_check",(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(__c.Null))));
 } 
       catch (Exception e3) {
			ba.setLastException(e3);return "failed: "+Common.LastException(ba).getMessage();
 }
}
/**
 * Deletes only folders whose names start with "garmedor-diag-", and only one level deep. Any
 * failure is logged and never thrown, so startup goes on.
 */
public static String  _removestalework() throws Exception{
BA.IterableList group2;
int index2;
int groupLen2;
String _d = "";
BA.IterableList group4;
int index4;
int groupLen4;
String _f = "";
// Delete work folders that earlier bundles left in the temp folder
try { 
group2 = Common.File.ListFiles(Common.File.getDirTemp());
index2 = 0;
groupLen2 = group2.getSize();
for (; index2 < groupLen2;index2++){
_d = BA.ObjectToString(group2.Get(index2));
// Only directories with the prefix are entered; plain files whose names start the same way are
// skipped.
if (_d.startsWith("garmedor-diag-") && Common.File.IsDirectory(Common.File.getDirTemp(),_d)) { 
group4 = Common.File.ListFiles(Common.File.Combine(Common.File.getDirTemp(),_d));
index4 = 0;
groupLen4 = group4.getSize();
for (; index4 < groupLen4;index4++){
_f = BA.ObjectToString(group4.Get(index4));
Common.File.Delete(Common.File.Combine(Common.File.getDirTemp(),_d),_f);
 }
;
// The folder itself is deleted only after the loop above has removed its files.
Common.File.Delete(Common.File.Combine(Common.File.getDirTemp(),_d),"");
 };
 }
 } 
       catch (Exception e14) {
			ba.setLastException(e14);Common.LogImpl("061407244","Diag cleanup: "+Common.LastException(ba).getMessage(),0);
 };
return "";
}
/**
 * Builds the whole report text in one StringBuilder; each _kv line holds one key and its value,
 * and _head starts each section.
 */
public static String  _report() throws Exception{
StringBuilderWrapper _sb = null;
anywheresoftware.b4a.objects.collections.Map _x = null;
BA.IterableList _ls = null;
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _src = null;
String[] _installed = null;
StringBuilderWrapper _sb2 = null;
String _s = "";
BA.IterableList _profiles = null;
anywheresoftware.b4a.objects.collections.Map _pr = null;
boolean _inst = false;
String _ovr = "";
String _dev = "";
List _ra = null;
String _st = "";
BA.IterableList _settings = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
_sb = new StringBuilderWrapper();
_sb.Initialize();
_sb.Append("BADGE STUDIO DIAGNOSTICS").Append(__c.CRLF);
_sb.Append("========================").Append(__c.CRLF);
_kv(_sb,"app","Sampleco Pass Maker "+_main._app_version+"  (build "+_main._app_build+" UK time)");
_kv(_sb,"engine",_safe("version"));
_kv(_sb,"generatedAt",_db._now()+"  ("+_utcoffset()+")");
_kv(_sb,"copyright",_main._app_copyright);
_kv(_sb,"support",_main._app_support_email+"  -  "+_main._app_website);
_head(_sb,"THIS PC");
_kv(_sb,"pc",_db._pcname());
try { 
// The engine's system text is appended as it is, not through _kv, so its own line layout and line
// breaks are kept.
_sb.Append(BA.ObjectToString(_main._eng.RunMethod("diagSystemInfo",(Object[])(__c.Null))));
 } 
       catch (Exception e6) {
			ba.setLastException(e6);_kv(_sb,"system","unavailable: "+Common.LastException(ba).getMessage());
 };
_kv(_sb,"screens",_screens());
_kv(_sb,"theme",BA.ObjectToString(((_main._darkmode)?("dark"):("light"))));
_kv(_sb,"network",_main._lastspeedtext);
_head(_sb,"SIGNED IN");
_kv(_sb,"user",_auth._signedinname()+"  ("+_auth._rolename(_auth._role())+")");
_kv(_sb,"keptSignedIn",_auth._remembered());
// Each of the three counts goes through _num on its own, so any one of them can show "?" while the
// others still show numbers.
_kv(_sb,"accounts",_num("SELECT COUNT(*) FROM users")+" ("+_num("SELECT COUNT(*) FROM users WHERE role = 'admin' AND active = 1")+" active administrators, "+_num("SELECT COUNT(*) FROM users WHERE active = 0")+" disabled)");
_head(_sb,"DATA");
_kv(_sb,"dataFolder",_db._datadir+BA.ObjectToString(((_db._shared)?("  (shared)"):("  (this PC only)"))));
if ((_db._startupwarning).equals("") == false) { 
_kv(_sb,"WARNING",_db._startupwarning);};
_kv(_sb,"reachable",_db._folderreachable(_db._datadir));
_kv(_sb,"disk",_safe2("diagDiskSpace",_db._datadir));
_kv(_sb,"database",_sizeof(_db._datadir,"garmedor.db")+", journal "+BA.ObjectToString(_db._scalar("PRAGMA journal_mode",(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(__c.Null)))))+", check "+_quickcheck());
_kv(_sb,"rows","cardholders "+_num("SELECT COUNT(*) FROM cardholders")+", photos "+_num("SELECT COUNT(*) FROM holder_photos")+", card designs "+_num("SELECT COUNT(*) FROM templates")+", printer profiles "+_num("SELECT COUNT(*) FROM printers")+", data sources "+_num("SELECT COUNT(*) FROM sources")+", departments "+_num("SELECT COUNT(*) FROM departments"));
_kv(_sb,"history","print log "+_num("SELECT COUNT(*) FROM print_log")+" (last "+BA.ObjectToString(_db._scalar("SELECT MAX(ts) FROM print_log",(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(__c.Null)))))+")"+", audit "+_num("SELECT COUNT(*) FROM audit_log")+", linked cards "+_num("SELECT COUNT(*) FROM card_ids WHERE active = 1"));
_kv(_sb,"archive",_sizeof(_db._datadir,"garmedor-archive.db"));
_kv(_sb,"assets",BA.NumberToString(Common.File.ListFiles(_db._assetsdir).getSize())+" files");
_head(_sb,"DATA SOURCE");
_kv(_sb,"active",_main._ds._name()+BA.ObjectToString(((_main._ds._islocal())?("  (built-in database)"):(""))));
// Kind, address, query and field details are printed only for an external source; the built-in
// database shows only the "active" line.
if (_main._ds._islocal()==__c.False) { 
_x = new anywheresoftware.b4a.objects.collections.Map();
_x = _db._sourcebyid(_main._ds._sourceid());
_kv(_sb,"kind",_db._nz(_x.Get((Object)("kind")))+"  "+_db._nz(_x.Get((Object)("driver"))));
// The address passes through db's _safeurl, the same function _scrubcopy applies to the source
// URLs in the database copy.
_kv(_sb,"address",_db._safeurl(_db._nz(_x.Get((Object)("url")))));
_kv(_sb,"query",_db._cut(_db._nz(_x.Get((Object)("query"))),(int) (300)));
_kv(_sb,"keyField",_main._ds._keyfield()+BA.ObjectToString(((_main._ds._sitefield()).equals(""))?(", site field (none)"):(", site field "+_main._ds._sitefield())));
_kv(_sb,"writable",BA.ObjectToString(((_main._ds._canwrite())?("yes"):("no - "+_main._ds._writereason()))));
_kv(_sb,"fields",_main._ds._fieldnames().getSize());
 };
// Every configured source is listed here, whether or not it is active, with ", default" added when
// is_active is true.
_ls = _db._sources();
{
final int step21 = 1;
final int limit21 = (int) (_ls.getSize()-1);
_i = (int) (0) ;
for (;_i <= limit21 ;_i = _i + step21 ) {
_src = new anywheresoftware.b4a.objects.collections.Map();
_src = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_ls.Get(_i)));
_kv(_sb,"source",_db._nz(_src.Get((Object)("name")))+"  ("+_db._nz(_src.Get((Object)("kind")))+BA.ObjectToString(((_db._istrue(_src.Get((Object)("is_active"))))?(", default"):("")))+")");
 }
};
_head(_sb,"PRINTERS");
try { 
// The installed printer names are also used below to check whether each profile's device exists on
// this machine.
_installed = (String[])(_main._eng.RunMethod("printers",(Object[])(__c.Null)));
_sb2 = new StringBuilderWrapper();
_sb2.Initialize();
_s = "";
final String[] group46 = _installed;
final int groupLen46 = group46.length;
int index46 = 0;
;
for (; index46 < groupLen46;index46++){
_s = group46[index46];
// "; " goes only between entries, because nothing has been appended yet when the first name is
// written.
_sb2.Append(BA.ObjectToString(((_sb2.getLength()>0)?("; "):("")))).Append(_s);
 }
;
_kv(_sb,"installed",BA.ObjectToString(((_installed.length==0)?("(none)"):(_sb2.ToString()))));
_kv(_sb,"osDefault",_main._eng.RunMethod("defaultPrinter",(Object[])(__c.Null)));
_profiles = _db._printerprofiles();
{
final int step48 = 1;
final int limit48 = (int) (_profiles.getSize()-1);
_i = (int) (0) ;
for (;_i <= limit48 ;_i = _i + step48 ) {
_pr = new anywheresoftware.b4a.objects.collections.Map();
_pr = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_profiles.Get(_i)));
_dev = _db._nz(_pr.Get((Object)("device")));
// A profile counts as installed only when its device is not empty and _indexofname finds it,
// ignoring case, among the names the engine returned.
_inst = ((_dev.equals("") == false && (_indexofname(_installed,_dev)>=0)));
_ovr = "off";
// "own driver settings" shows on only when use_driver is true and _profiledriversettings returns
// text; use_driver true with empty settings still shows off.
if (_db._istrue(_pr.Get((Object)("use_driver")))) { 
_ovr = BA.ObjectToString(((_db._profiledriversettings(_pr).equals(""))?("off"):("on")));
 };
_kv(_sb,"profile",_db._nz(_pr.Get((Object)("name")))+BA.ObjectToString(((_db._istrue(_pr.Get((Object)("is_default"))))?(" (default)"):("")))+"  ->  "+BA.ObjectToString(((_dev.equals(""))?("no printer chosen"):(_dev+BA.ObjectToString(((_inst)?(""):("  NOT INSTALLED HERE"))))))+", "+BA.ObjectToString(((_db._istrue(_pr.Get((Object)("duplex"))))?("double"):("single")))+"-sided, magstripe "+_db._nz(_pr.Get((Object)("mag_profile")))+", offset "+_db._nz(_pr.Get((Object)("offset_x")))+"/"+_db._nz(_pr.Get((Object)("offset_y")))+", own driver settings "+BA.ObjectToString(_ovr));
 }
};
_kv(_sb,"driverSettings",_safe("driverKind"));
 } 
       catch (Exception e47) {
			// If any call in this block throws, one "printers" line replaces the rest of the
			// section, and the lines already appended stay above it.
			ba.setLastException(e47);_kv(_sb,"printers","unavailable: "+Common.LastException(ba).getMessage());
 };
_head(_sb,"CARD READER (NFC / RFID)");
try { 
_ra = new anywheresoftware.b4a.objects.collections.List();
_ra = (anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_main._eng.RunMethod("nfcReaders",(Object[])(__c.Null)))));
// An empty reader list shows the engine's nfcError text instead of an empty value.
_kv(_sb,"readers",((_ra.getSize()==0)?(_main._eng.RunMethod("nfcError",(Object[])(__c.Null))):((Object)(_ui._nz(_ra.getObject())))));
_kv(_sb,"chosen",BA.ObjectToString(((_db._cardreadername()).equals(""))?("any connected reader"):(_db._cardreadername())));
_kv(_sb,"numberFormat",_db._carduidformat());
// CardAutoLookup falls back to "1" when it is not set locally, so the popup is reported as on by
// default.
_kv(_sb,"cardPopup",BA.ObjectToString(((_db._localget("CardAutoLookup","1").equals("1"))?("on"):("off")))+", watcher "+BA.ObjectToString(((_db._istrue(_main._eng.RunMethod("nfcWatchRunning",(Object[])(__c.Null))))?("running"):("stopped"))));
_st = BA.ObjectToString(_main._eng.RunMethod("nfcSelfTest",(Object[])(__c.Null)));
// An empty self-test result is reported as a pass; any other text is printed as it is.
_kv(_sb,"selfTest",BA.ObjectToString(((_st).equals(""))?("passed (simulated cards)"):(_st)));
 } 
       catch (Exception e59) {
			ba.setLastException(e59);_kv(_sb,"reader","unavailable: "+Common.LastException(ba).getMessage());
 };
_head(_sb,"CAMERA, BARCODES");
try { 
_kv(_sb,"camera",BA.ObjectToString(((_db._istrue(_main._eng.RunMethod("cameraAvailable",(Object[])(__c.Null))))?(_safe("cameraBackend")):("camera library not found"))));
_kv(_sb,"zxing",BA.ObjectToString(((_db._istrue(_main._eng.RunMethod("zxingAvailable",(Object[])(__c.Null))))?("yes (Data Matrix, PDF417, Aztec)"):("no"))));
 } 
       catch (Exception e64) {
			ba.setLastException(e64);_kv(_sb,"camera","unavailable: "+Common.LastException(ba).getMessage());
 };
_head(_sb,"SETTINGS");
// Every settings row is listed sorted by key, with each value cut to 120 characters by db's _cut.
_settings = _db._query("SELECT k, v FROM settings ORDER BY k",(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(__c.Null))));
{
final int step69 = 1;
final int limit69 = (int) (_settings.getSize()-1);
_i = (int) (0) ;
for (;_i <= limit69 ;_i = _i + step69 ) {
_r = new anywheresoftware.b4a.objects.collections.Map();
_r = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_settings.Get(_i)));
_kv(_sb,_db._nz(_r.Get((Object)("k"))),_db._cut(_db._nz(_r.Get((Object)("v"))),(int) (120)));
 }
};
_head(_sb,"LOG FILE");
_kv(_sb,"file",_safe("diagLogPath"));
// The log size is bytes divided by 1024 with no decimals, so 153600 bytes shows as "150 KB".
_kv(_sb,"size",__c.NumberFormat2(BA.ObjectToLongNumber(_main._eng.RunMethod("diagLogBytes",(Object[])(__c.Null)))/(double)1024,1,0,0,__c.False)+" KB");
_kv(_sb,"olderRotated",BA.ObjectToString(((_db._istrue(_main._eng.RunMethod("diagLogRotated",(Object[])(__c.Null))))?("yes - older lines are in garmedor.log.1"):("no - the log holds everything since it started"))));
_head(_sb,"LATEST ACTIVITY (audit trail, newest first)");
// The audit text is built by _astext with 200 as its argument and appended without _kv padding.
_sb.Append(_audit._astext((int) (200)));
return _sb.ToString();
}
/**
 * Calls an engine method by name with no arguments; a failure becomes "unavailable: " plus the
 * message, so a single probe cannot end the report.
 */
public static String  _safe(String _code) throws Exception{
try { 
return _db._nz(_main._eng.RunMethod(_code,(Object[])(__c.Null)));
 } 
       catch (Exception e3) {
			ba.setLastException(e3);return "unavailable: "+Common.LastException(ba).getMessage();
 }
}
/**
 * Same as _safe but passes one argument, which the report uses to ask for disk space in the data
 * folder.
 */
public static String  _safe2(String _code,Object _arg) throws Exception{
try { 
return _db._nz(_main._eng.RunMethod(_code,new Object[]{_arg}));
 } 
       catch (Exception e3) {
			ba.setLastException(e3);return "unavailable: "+Common.LastException(ba).getMessage();
 }
}
public static String  _savebundle(String _zippath,boolean _includedb) throws Exception{
String _folder = "";
String _err = "";
BA.IterableList group51;
int index51;
int groupLen51;
String _f = "";
// The name must keep the "garmedor-diag-" prefix, because _removestalework only deletes folders
// that match it. The millisecond tick count makes the name unique for each call.
_folder = Common.File.Combine(Common.File.getDirTemp(),"garmedor-diag-"+BA.NumberToString(DateTime.getNow()));
_err = "";
// A failed build is caught into _err rather than thrown, so the cleanup below always runs.
try { 
_err = _buildbundle(_folder,_zippath,_includedb);
 } 
       catch (Exception e5) {
			ba.setLastException(e5);_err = Common.LastException(ba).getMessage();
 };
try { 
// The work folder holds only the flat files _buildbundle wrote, because the log files are read
// from their own location; emptying one level is enough before the folder itself is deleted.
if (Common.File.Exists(_folder,"")) { 
group51 = Common.File.ListFiles(_folder);
index51 = 0;
groupLen51 = group51.getSize();
for (; index51 < groupLen51;index51++){
_f = BA.ObjectToString(group51.Get(index51));
Common.File.Delete(_folder,_f);
 }
;
Common.File.Delete(_folder,"");
 };
 } 
       catch (Exception e13) {
			ba.setLastException(e13);Common.LogImpl("061472785","Diag cleanup: "+Common.LastException(ba).getMessage(),0);
 };
// The save is recorded in the audit trail only on success; the caller receives an empty string or
// the error message.
if ((_err).equals("")) { 
_audit._rec("Diagnostics","Bundle saved",_zippath,BA.ObjectToString(((_includedb)?("with a database copy (passwords removed)"):("without the database"))));};
return _err;
}
public static String  _screens() throws Exception{
int _count = 0;
int _i = 0;
JFX.ScreenWrapper _s = null;
double _zoom = 0;
StringBuilderWrapper _sb = null;
int _w = 0;
int _h = 0;
try { 
// Each screen adds "width x height at zoom%" to one line, and the parts are joined with "; ".
_count = _fx.getScreens().getSize();
_sb = new StringBuilderWrapper();
_sb.Initialize();
{
final int step5 = 1;
final int limit5 = (int) (_count-1);
_i = (int) (0) ;
for (;_i <= limit5 ;_i = _i + step5 ) {
_s = new JFX.ScreenWrapper();
_s = (JFX.ScreenWrapper) (JFX.ScreenWrapper.ConvertToWrapper(new JFX.ScreenWrapper(), (Screen)(_fx.getScreens().Get(_i))));
// Zoom starts at 1 so that a screen whose getOutputScaleX call fails is shown at 100% and not left
// out.
_zoom = 1;
try { 
_zoom = BA.ObjectToNumber(_ui._j(_s.getObject()).RunMethod("getOutputScaleX",(Object[])(__c.Null)));
 } 
       catch (Exception e10) {
			ba.setLastException(e10);
 };
_w = (int) (_s.getMaxX()-_s.getMinX());
_h = (int) (_s.getMaxY()-_s.getMinY());
_sb.Append(BA.ObjectToString(((_sb.getLength()>0)?("; "):("")))).Append(BA.NumberToString(_w)).Append(" x ").Append(BA.NumberToString(_h)).Append(" at ").Append(BA.NumberToString(__c.Round(_zoom*100))).Append("%");
 }
};
return _sb.ToString();
 } 
       catch (Exception e19) {
			// Any failure while listing the screens gives "?" for the whole screens line.
			ba.setLastException(e19);return "?";
 }
}
public static String  _scrubcopy(SQL _copy) throws Exception{
List _list = null;
SQL.ResultSetWrapper _rs = null;
BA.IterableList group2;
int index2;
int groupLen2;
Object[] _pair = null;
List _tpls = null;
BA.IterableList group6;
int index6;
int groupLen6;
Object[] _pair2 = null;
Map _tpl = null;
boolean _changed = false;
String _b = "";
Map _side = null;
List _els = null;
BA.IterableList group19;
int index19;
int groupLen19;
Object _el = null;
Map _m = null;
// Store each data source address in its safe form
_list = new List();
_list.Initialize();
// All rows are read into a list and the result set is closed before any update runs, so no write
// happens while the query is still open.
_rs = _copy.ExecQuery("SELECT id, url FROM sources");
while (_rs.NextRow()) {
// Each pair is stored as safe URL, then id, the same order as the two placeholders in the UPDATE
// below.
_list.Add((Object)(new Object[]{(Object)(_db._safeurl(_db._nz(_rs.GetString("url")))),(Object)(_rs.GetInt("id"))}));
}
;
_rs.Close();
group2 = _list;
index2 = 0;
groupLen2 = group2.getSize();
for (; index2 < groupLen2;index2++){
_pair = (Object[])(group2.Get(index2));
_copy.ExecNonQuery2("UPDATE sources SET url = ? WHERE id = ?",__c.ArrayToList(new Object[]{_pair[(int) (0)],_pair[(int) (1)]}));
 }
;
// Blank the keys of chip elements in the card designs
_tpls = new List();
_tpls.Initialize();
_rs = _copy.ExecQuery("SELECT id, json FROM templates");
while (_rs.NextRow()) {
_tpls.Add((Object)(new Object[]{(Object)(_rs.GetInt("id")),(Object)(_db._nz(_rs.GetString("json")))}));
}
;
_rs.Close();
group6 = _tpls;
index6 = 0;
groupLen6 = group6.getSize();
for (; index6 < groupLen6;index6++){
_pair2 = (Object[])(group6.Get(index6));
// Each design gets its own try, so one unreadable design does not stop the others from being
// scrubbed.
try { 
_tpl = new Map();
_tpl = _db._parsejson(BA.ObjectToString(_pair2[(int) (1)]));
_changed = __c.False;
{
// Only the "front" and "back" sides are searched; a side or an elements list that is missing is
// skipped by the IsInitialized checks.
final String[] group12 = new String[]{"front","back"};
final int groupLen12 = group12.length;
int index12 = 0;
;
for (; index12 < groupLen12;index12++){
_b = group12[index12];
_side = new Map();
_side = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_tpl.Get((Object)(_b))));
if (_side.IsInitialized()) { 
_els = new List();
_els = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_side.Get((Object)("elements"))));
if (_els.IsInitialized()) { 
group19 = _els;
index19 = 0;
groupLen19 = group19.getSize();
for (; index19 < groupLen19;index19++){
_el = group19.Get(index19);
// Elements that are not maps are skipped, and only chip elements that already have a key get the
// "(removed)" marker; the key field itself stays in place.
if (_el instanceof java.util.Map) { 
_m = new Map();
_m = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_el));
if (_db._nz(_m.Get((Object)("type"))).equals("chip") && _m.ContainsKey("key")) { 
_m.Put((Object)("key"),(Object)("(removed)"));
_changed = __c.True;
 };
 };
 }
};
 };
 }
};
// A design is written back only when a key was replaced, so designs without chip keys are left
// unchanged.
if (_changed) { 
_copy.ExecNonQuery2("UPDATE templates SET json = ? WHERE id = ?",__c.ArrayToList(new Object[]{(Object)(_db._tojson(_tpl)),_pair2[(int) (0)]}));
 };
 } 
       catch (Exception e33) {
			// If parsing or writing a design fails, its JSON is replaced with an empty object, so
			// that design's keys cannot stay in the copy.
			ba.setLastException(e33);_copy.ExecNonQuery2("UPDATE templates SET json = '{}' WHERE id = ?",__c.ArrayToList(new Object[]{_pair2[(int) (0)]}));
 };
 }
;
return "";
}
public static String  _sizeof(String _folder,String _name) throws Exception{
long _n = 0L;
// A missing file gives "(none)" instead of a size.
if (Common.File.Exists(_folder,_name)==__c.False) { 
return "(none)";};
_n = Common.File.Size(_folder,_name);
// From 1048576 bytes up the size is shown in MB with exactly one decimal, for example 2621440
// bytes gives "2.5 MB"; below that it is whole KB, so 512000 bytes gives "500 KB" and 1048575
// bytes rounds to "1024 KB".
if (_n>=1048576) { 
return __c.NumberFormat2(_n/(double)1048576,1,(int) (1),(int) (1),__c.False)+" MB";};
return __c.NumberFormat2(_n/(double)1024,1,(int) (0),(int) (0),__c.False)+" KB";
}
public static String  _start() throws Exception{
String _err = "";
// The log folder is a "logs" folder under the app folder; the engine receives it as a path
// together with the file name.
_logdir = Common.File.Combine(_main._appfolder,"logs");
// Stale work folders are cleared before logging starts, and that step never throws.
_removestalework();
try { 
// The engine returns error text, with an empty string meaning success, and only that empty result
// sets _started.
_err = BA.ObjectToString(_main._eng.RunMethod("diagStart",new Object[]{(Object)(_logdir),(Object)(_log_name),(Object)(1048576)}));
_started = (_err).equals("");
if ((_err).equals("") == false) { 
Common.LogImpl("060358662","Diagnostics log not started: "+_err,0);};
 } 
       catch (Exception e8) {
			ba.setLastException(e8);Common.LogImpl("060358664","Diagnostics log not started: "+Common.LastException(ba).getMessage(),0);
 };
// These two lines reach the log only if the start above succeeded, because _add checks _started.
_add("App","Sampleco Pass Maker "+_main._app_version+" (build "+_main._app_build+") starting - "+Common.GetSystemProperty("os.name","")+", Java "+Common.GetSystemProperty("java.version",""));
_add("App","running from "+Common.GetSystemProperty("java.home","?")+" ("+Common.GetSystemProperty("java.vm.info","")+"), "+BA.NumberToString(_processors())+" processors, memory up to "+BA.NumberToString(_maxmemorymb())+" MB");
// The window watchdog is started only when the log is running, and a failure to start it is
// written into that log.
if (_started) { 
try { 
_main._eng.RunMethod("uiWatchdogStart",(Object[])(__c.Null));
 } 
       catch (Exception e12) {
			ba.setLastException(e12);_add("App","window watchdog not started: "+Common.LastException(ba).getMessage());
 };
 };
return "";
}
public static String  _utcoffset() throws Exception{
double _o = 0;
// The offset comes back in hours as a double: -3.5 gives sign "-", 3 whole hours and 30 minutes,
// so "UTC-03:30"; 5.75 gives "UTC+05:45".
_o = DateTime.GetTimeZoneOffsetAt(DateTime.getNow());
final String _sign = BA.ObjectToString(((_o<0)?("-"):("+")));
final double _a = Common.Abs(_o);
final int _whole = (int) (Common.Floor(_a));
final int _mins = (int) (Common.Round((_a-_whole)*60));
// Both hours and minutes are padded to at least two digits.
return "UTC"+_sign+__c.NumberFormat(_whole,(int) (2),(int) (0))+":"+__c.NumberFormat(_mins,(int) (2),(int) (0));
}
public static String  _writeprinthistory(String _path) throws Exception{
anywheresoftware.b4a.objects.collections.List _rows = null;
BA.IterableList _page = null;
BA.IterableList group3;
int index3;
int groupLen3;
anywheresoftware.b4a.objects.collections.Map _o = null;
_rows = new anywheresoftware.b4a.objects.collections.List();
_rows.Initialize();
// One page is requested from _printlogpage with three empty strings and 100000 as its last
// argument.
_page = _db._printlogpage("","","",(int) (100000));
group3 = _page;
index3 = 0;
groupLen3 = group3.getSize();
for (; index3 < groupLen3;index3++){
_o = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group3.Get(index3)));
// Every row passes each of its ten fields through db's _csvcell, in the same order as the header
// columns below.
_rows.Add((Object)(new String[]{_db._csvcell(_o.Get((Object)("ts"))),_db._csvcell(_o.Get((Object)("holder_name"))),_db._csvcell(_o.Get((Object)("holder_key"))),_db._csvcell(_o.Get((Object)("template"))),_db._csvcell(_o.Get((Object)("printer"))),_db._csvcell(_o.Get((Object)("copies"))),_db._csvcell(_o.Get((Object)("duplex"))),_db._csvcell(_o.Get((Object)("status"))),_db._csvcell(_o.Get((Object)("detail"))),_db._csvcell(_o.Get((Object)("printed_by")))}));
 }
;
// The path is split into its parent folder and file name for SaveCSV2, which writes a
// comma-separated file whose first line is the header.
StringUtils.SaveCSV2(Common.File.GetFileParent(_path),Common.File.GetName(_path),BA.ObjectToChar(","),_rows,__c.ArrayToList(new String[]{"Timestamp","Cardholder","Key","Template","Printer","Copies","Duplex","Status","Detail","Printed by"}));
return "";
}
}
