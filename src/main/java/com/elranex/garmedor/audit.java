/*
 * Records user actions into the audit_log table of the main database and reads them back for
 * display, text dumps and CSV export. _rec writes one row per action, filling in the signed-in
 * user, the PC name and the time, and also mirrors the entry to the diag log. _rows is the single
 * filtered query that _astext and _exportcsv build on, while _areas and _usernames supply the
 * distinct values for filter choices. Values are shortened with db._cut before they are stored or
 * shown.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;

public class audit {

	public static audit mostCurrent = new audit();

   public static BA ba;
   public static Common __c;
   public static JFX _fx;
   public static main _main;
   public static auth _auth;
   public static archive _archive;
   public static accesssync _accesssync;
   public static db _db;
   public static diag _diag;
   public static licence _licence;
   public static printerio _printerio;
   public static sharing _sharing;
   public static templateio _templateio;
   public static ui _ui;
   public static updates _updates;
   public static httputils2service _httputils2service;

   static {
		ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.audit", null);
		ba.loadHtSubs(audit.class);
		if (ba.getClass().getName().endsWith("ShellBA")) {
			ba.raiseEvent2(null, true, "SHELL", false);
			ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.audit", ba);
		}
		__c = null;
		_fx = null;
		_main = null;
		_auth = null;
		_archive = null;
		_accesssync = null;
		_db = null;
		_diag = null;
		_licence = null;
		_printerio = null;
		_sharing = null;
		_templateio = null;
		_ui = null;
		_updates = null;
		_httputils2service = null;
	}

public static Class<?> getObject() {
		return com.elranex.garmedor.audit.class;
	}



/**
 * Returns every distinct non-empty area in the audit log, in ascending order.
 */
public static anywheresoftware.b4a.objects.collections.List  _areas() throws Exception{
anywheresoftware.b4a.objects.collections.List _l = null;
anywheresoftware.b4a.objects.collections.List _rows = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
int _i = 0;
_l = new anywheresoftware.b4a.objects.collections.List();
_l.Initialize();
_rows = new anywheresoftware.b4a.objects.collections.List();
_r = new anywheresoftware.b4a.objects.collections.Map();
_rows = mostCurrent._db._query("SELECT DISTINCT area FROM audit_log WHERE area <> '' ORDER BY area",(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(anywheresoftware.b4a.keywords.Common.Null))));
{
final int step5 = 1;
final int limit5 = (int) (_rows.getSize()-1);
for (_i = (int) (0) ; (step5 > 0 && _i <= limit5) || (step5 < 0 && _i >= limit5); _i = ((int)(0 + _i + step5)) ) {
_r.setObject((java.util.Map)(_rows.Get(_i)));
_l.Add(_r.Get((Object)("area")));
 }
};
return _l;
}
/**
 * Formats the newest _limit entries, unfiltered, as lines of the form "ts  user@pc  area - action
 * - target - detail", each ending in CRLF.
 */
public static String  _astext(int _limit) throws Exception{
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
anywheresoftware.b4a.objects.collections.List _rows = null;
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
_rows = new anywheresoftware.b4a.objects.collections.List();
_r = new anywheresoftware.b4a.objects.collections.Map();
_rows = _rows("","","","","",_limit);
{
final int step5 = 1;
final int limit6 = (int) (_rows.getSize()-1);
for (_i = (int) (0) ; (step5 > 0 && _i <= limit6) || (step5 < 0 && _i >= limit6); _i = ((int)(0 + _i + step5)) ) {
_r.setObject((java.util.Map)(_rows.Get(_i)));
_sb.Append(mostCurrent._db._nz(_r.Get((Object)("ts")))).Append("  ");
_sb.Append(mostCurrent._db._nz(_r.Get((Object)("user_name")))).Append("@").Append(mostCurrent._db._nz(_r.Get((Object)("pc")))).Append("  ");
_sb.Append(mostCurrent._db._nz(_r.Get((Object)("area")))).Append(" - ").Append(mostCurrent._db._nz(_r.Get((Object)("action"))));
// Target and detail segments are added only when non-empty, and the detail is cut to 200
// characters.
if ((mostCurrent._db._nz(_r.Get((Object)("target")))).equals("") == false) { 
_sb.Append(" - ").Append(mostCurrent._db._nz(_r.Get((Object)("target"))));};
if ((mostCurrent._db._nz(_r.Get((Object)("detail")))).equals("") == false) { 
_sb.Append(" - ").Append(mostCurrent._db._cut(mostCurrent._db._nz(_r.Get((Object)("detail"))),(int) (200)));};
_sb.Append(anywheresoftware.b4a.keywords.Common.CRLF);
 }
};
// No rows produce an empty builder, which becomes a placeholder line instead of an empty string.
if (_sb.getLength()==0) { 
return "(no audit entries)\n";};
return _sb.ToString();
}
public static int  _count() throws Exception{
String _v = "";
// The Null-backed list is passed in place of query parameters; an empty result string maps to 0
// before parsing.
_v = mostCurrent._db._scalar("SELECT COUNT(*) FROM audit_log",(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(anywheresoftware.b4a.keywords.Common.Null))));
if ((_v).equals("")) { 
return 0;};
return (int)(Double.parseDouble(_v));
}
/**
 * Writes the matching audit rows to a comma-separated file at _path with a fixed header and
 * returns the number of data rows written.
 */
public static int  _exportcsv(String _path,String _search,String _datefrom,String _dateto,String _area,String _user) throws Exception{
anywheresoftware.b4a.objects.collections.List _rows = null;
anywheresoftware.b4a.objects.collections.List _data = null;
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
_rows = new anywheresoftware.b4a.objects.collections.List();
_data = new anywheresoftware.b4a.objects.collections.List();
// A limit of 10,000,000 rows makes the export take in all matches in practice.
_rows = _rows(_search,_datefrom,_dateto,_area,_user,(int) (10000000));
_data.Initialize();
_r = new anywheresoftware.b4a.objects.collections.Map();
// rows come newest first; write them oldest first
{
final int step6 = -1;
final int limit6 = (int) (0);
for (_i = (int) (_rows.getSize()-1) ; (step6 > 0 && _i <= limit6) || (step6 < 0 && _i >= limit6); _i = ((int)(0 + _i + step6)) ) {
_r.setObject((java.util.Map)(_rows.Get(_i)));
// Each column goes through db._csvcell, and the array order must match the header list below.
_data.Add((Object)(new String[]{mostCurrent._db._csvcell(_r.Get((Object)("id"))),mostCurrent._db._csvcell(_r.Get((Object)("ts"))),mostCurrent._db._csvcell(_r.Get((Object)("user_name"))),mostCurrent._db._csvcell(_r.Get((Object)("pc"))),mostCurrent._db._csvcell(_r.Get((Object)("area"))),mostCurrent._db._csvcell(_r.Get((Object)("action"))),mostCurrent._db._csvcell(_r.Get((Object)("target"))),mostCurrent._db._csvcell(_r.Get((Object)("detail")))}));
 }
};
anywheresoftware.b4a.objects.StringUtils.SaveCSV2(anywheresoftware.b4a.keywords.Common.File.GetFileParent(_path),anywheresoftware.b4a.keywords.Common.File.GetName(_path),BA.ObjectToChar(","),_data,anywheresoftware.b4a.keywords.Common.ArrayToList((Object[])(new String[]{"Id","Date / time","User","PC","Area","Action","What","Details"})));
return _data.getSize();
}
public static String  _process_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
return "";
}
/**
 * Appends one audit row and one diag line for an action; a failed insert is logged but not thrown,
 * so the diag line is still written.
 */
public static String  _rec(String _area,String _action,String _target,String _detail) throws Exception{
String _u = "";
_u = mostCurrent._auth._signedinname();
if ((_u).equals("")) { 
// With nobody signed in, the OS account is shown in parentheses, e.g. "(admin)", or "(?)" when
// user.name is unavailable.
_u = "("+anywheresoftware.b4a.keywords.Common.GetSystemProperty("user.name","?")+")";};
// Target is cut to 300 characters and detail to 4000 before they are stored.
try { mostCurrent._db._sql1.ExecNonQuery2("INSERT INTO audit_log (ts, user_name, pc, area, action, target, detail) VALUES (?,?,?,?,?,?,?)",anywheresoftware.b4a.keywords.Common.ArrayToList((Object[])(new Object[]{(Object)(mostCurrent._db._now()),(Object)(_u),(Object)(mostCurrent._db._pcname()),(Object)(_area),(Object)(_action),(Object)(mostCurrent._db._cut(_target,(int) (300))),(Object)(mostCurrent._db._cut(_detail,(int) (4000)))})));
 } 
       catch (Exception e) {
			ba.setLastException(e);
anywheresoftware.b4a.keywords.Common.LogImpl("043712519","Audit not written: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
 };
// The diag line joins user, area and action, and adds " - target" and " - detail" (detail cut to
// 300) only when they are non-empty.
mostCurrent._diag._add("AUDIT",_u+" - "+_area+" - "+_action+BA.ObjectToString(((_target).equals("") ? (Object)("") : (Object)(" - "+_target)))+BA.ObjectToString(((_detail).equals("") ? (Object)("") : (Object)(" - "+mostCurrent._db._cut(_detail,(int) (300))))));
return "";
}
/**
 * Builds one filtered query in which each empty argument drops its condition, and returns the rows
 * newest first, up to _limit.
 */
public static anywheresoftware.b4a.objects.collections.List  _rows(String _search,String _datefrom,String _dateto,String _area,String _user,int _limit) throws Exception{
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
anywheresoftware.b4a.objects.collections.List _params = null;
String _s = "";
int _i = 0;
String _k1 = "";
String _k2 = "";
int _lim = 0;
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
_sb.Append("SELECT id, ts, user_name, pc, area, action, target, detail FROM audit_log WHERE 1 = 1");
_params = new anywheresoftware.b4a.objects.collections.List();
_params.Initialize();
_s = _search.trim();
if ((_s).equals("") == false) { 
// The same "%term%" value is bound to all six LIKE placeholders, for example "print" becomes
// "%print%" six times.
_sb.Append(" AND (user_name LIKE ? OR pc LIKE ? OR area LIKE ? OR action LIKE ? OR target LIKE ? OR detail LIKE ?)");
{
final int step7 = 1;
final int limit7 = (int) (6);
for (_i = (int) (1) ; (step7 > 0 && _i <= limit7) || (step7 < 0 && _i >= limit7); _i = ((int)(0 + _i + step7)) ) {
_params.Add((Object)("%"+_s+"%"));
}
};
 };
// db._datekey turns the input into the comparison key; an empty key means that bound is left open.
_k1 = mostCurrent._db._datekey(_datefrom);
if ((_k1).equals("") == false) { 
_sb.Append(" AND ts >= ?");_params.Add((Object)(_k1));};
_k2 = mostCurrent._db._datekey(_dateto);
if ((_k2).equals("") == false) { 
// Appending " 23:59:59" makes the upper bound cover the whole end day, since ts is compared as
// text.
_sb.Append(" AND ts <= ?");_params.Add((Object)(_k2+" 23:59:59"));};
if ((_area).equals("") == false) { 
_sb.Append(" AND area = ?");_params.Add((Object)(_area));};
if ((_user).equals("") == false) { 
_sb.Append(" AND user_name = ?");_params.Add((Object)(_user));};
// A _limit of 0 or less still returns one row.
_lim = (int) (anywheresoftware.b4a.keywords.Common.Max(1,_limit));
_sb.Append(" ORDER BY id DESC LIMIT ").Append(BA.NumberToString(_lim));
return mostCurrent._db._query(_sb.ToString(),_params);
}
/**
 * Returns every distinct non-empty user name in the audit log, sorted without regard to case.
 */
public static anywheresoftware.b4a.objects.collections.List  _usernames() throws Exception{
anywheresoftware.b4a.objects.collections.List _l = null;
anywheresoftware.b4a.objects.collections.List _rows = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
int _i = 0;
_l = new anywheresoftware.b4a.objects.collections.List();
_l.Initialize();
_rows = new anywheresoftware.b4a.objects.collections.List();
_r = new anywheresoftware.b4a.objects.collections.Map();
_rows = mostCurrent._db._query("SELECT DISTINCT user_name FROM audit_log WHERE user_name <> '' ORDER BY user_name COLLATE NOCASE",(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(anywheresoftware.b4a.keywords.Common.Null))));
{
final int step5 = 1;
final int limit5 = (int) (_rows.getSize()-1);
for (_i = (int) (0) ; (step5 > 0 && _i <= limit5) || (step5 < 0 && _i >= limit5); _i = ((int)(0 + _i + step5)) ) {
_r.setObject((java.util.Map)(_rows.Get(_i)));
_l.Add(_r.Get((Object)("user_name")));
 }
};
return _l;
}
}
