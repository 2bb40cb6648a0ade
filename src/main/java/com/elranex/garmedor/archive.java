/*
 * Reads and maintains a separate SQLite archive of people records held in the tables
 * archived_people, archived_values, archive_batches and archive_log. Every query goes through
 * _conn, which opens the file lazily, and _rows, which turns a result set into a List of
 * column-name-to-string Maps; _queryonearc, _people, _sites, _history, _idsofsite and _usedids are
 * built on _rows. _purge deletes people inside one transaction and writes one log row per site,
 * while _backupto, _compact and _cleanuptest do whole-file maintenance. _process_globals must run
 * before any query, because _conn uses the SQL object it creates.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.SQL;

/**
 * Static module over the SQLite file garmedor-archive.db in the db module's data directory. All
 * members are static and share one cached connection.
 */
public class archive {

	public static archive mostCurrent = new archive();

   public static BA ba;
   public static Common __c;
   public static JFX _fx;
   /**
    * Null until _process_globals creates it; _conn then opens and keeps it, and _openedpath
    * records the file path it was opened on.
    */
   public static SQL _asql;
   public static String _openedpath;
   /**
    * Sentinel site value, set to "<all>" by _process_globals; passing it as the site to _people
    * turns off the site filter.
    */
   public static String _all_sites;
   public static main _main;
   public static auth _auth;
   public static accesssync _accesssync;
   public static audit _audit;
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
		// Builds the runtime context for this module and, only under a ShellBA context, raises the
		// SHELL and CREATE events before the fields are reset below.
		ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.archive", null);
		ba.loadHtSubs(archive.class);
		if (ba.getClass().getName().endsWith("ShellBA")) {
			ba.raiseEvent2(null, true, "SHELL", false);
			ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.archive", ba);
		}
		// Every module reference starts null here, and the methods below dereference _db, _main,
		// _audit and _ui through mostCurrent, so those must be assigned before any method is
		// called.
		__c = null;
		_fx = null;
		_asql = null;
		_openedpath = "";
		_all_sites = "";
		_main = null;
		_auth = null;
		_accesssync = null;
		_audit = null;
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
		return com.elranex.garmedor.archive.class;
	}



/**
 * Writes a standalone copy of the archive to _outdir/_filename and always returns an empty string,
 * whether the copy succeeded or not.
 */
public static String  _backupto(String _outdir,String _filename) throws Exception{
// With no archive file there is nothing to copy, so it returns without touching the target.
if (anywheresoftware.b4a.keywords.Common.File.Exists(mostCurrent._db._datadir,"garmedor-archive.db")==anywheresoftware.b4a.keywords.Common.False) { 
return "";
 };
// VACUUM INTO refuses to write into an existing non-empty file, so any earlier copy is removed
// first.
if (anywheresoftware.b4a.keywords.Common.File.Exists(_outdir,_filename)) { 
anywheresoftware.b4a.keywords.Common.File.Delete(_outdir,_filename);};
// The destination path is passed as a bound parameter, so the path text is never spliced into the
// SQL.
try { _conn().ExecNonQuery2("VACUUM INTO ?",anywheresoftware.b4a.keywords.Common.ArrayToList((Object[])(new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.File.Combine(_outdir,_filename))})));
 } 
       catch (Exception e) {
			ba.setLastException(e);
anywheresoftware.b4a.keywords.Common.LogImpl("020840455","Archive backup: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
// fall back to a plain file copy when VACUUM INTO fails
anywheresoftware.b4a.keywords.Common.File.Copy(mostCurrent._db._datadir,"garmedor-archive.db",_outdir,_filename);
 };
return "";
}
/**
 * Deletes only rows whose site starts with "ZZ " and whose source_name starts with "ZZ SelfTest",
 * in all four archive tables, and logs any error without rethrowing it.
 */
public static String  _cleanuptest() throws Exception{
String _w = "";
if (anywheresoftware.b4a.keywords.Common.File.Exists(mostCurrent._db._datadir,"garmedor-archive.db")==anywheresoftware.b4a.keywords.Common.False) { 
return "";
 };
try { _w = "site LIKE 'ZZ %' AND source_name LIKE 'ZZ SelfTest%'";
// Values go first because their subquery finds person ids in archived_people, and those rows are
// deleted by the next statement.
_conn().ExecNonQuery("DELETE FROM archived_values WHERE person_id IN (SELECT id FROM archived_people WHERE "+_w+")");
// The direct _asql calls are valid because the _conn call just above has opened the connection.
mostCurrent._asql.ExecNonQuery("DELETE FROM archived_people WHERE "+_w);
mostCurrent._asql.ExecNonQuery("DELETE FROM archive_batches WHERE "+_w);
mostCurrent._asql.ExecNonQuery("DELETE FROM archive_log WHERE "+_w);
 } 
       catch (Exception e) {
			ba.setLastException(e);
anywheresoftware.b4a.keywords.Common.LogImpl("020971530","Archive cleanup: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
 };
return "";
}
/**
 * Runs a plain VACUUM to rebuild the archive file; a missing file is skipped and errors are only
 * logged.
 */
public static String  _compact() throws Exception{
if (anywheresoftware.b4a.keywords.Common.File.Exists(mostCurrent._db._datadir,"garmedor-archive.db")==anywheresoftware.b4a.keywords.Common.False) { 
return "";
 };
try { _conn().ExecNonQuery("VACUUM");
 } 
       catch (Exception e) {
			ba.setLastException(e);
anywheresoftware.b4a.keywords.Common.LogImpl("020905990","Archive compact: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
 };
return "";
}
/**
 * Opens the archive, or reuses the cached connection, and returns it.
 */
public static SQL  _conn() throws Exception{
// reuse the open connection unless the archive file location changed
if (mostCurrent._asql.IsInitialized()) { 
if ((mostCurrent._openedpath).equals(_filepath())) { 
return mostCurrent._asql;};
mostCurrent._asql.Close();
 };
// archiveInit runs on the main module's engine object with the full file path before the file is
// opened.
mostCurrent._main._eng.RunMethod("archiveInit",new Object[]{_filepath()});
// CreateIfNecessary is False, so the file must already exist when this line runs.
mostCurrent._asql.InitializeSQLite(mostCurrent._db._datadir,"garmedor-archive.db",anywheresoftware.b4a.keywords.Common.False);
mostCurrent._asql.ExecQuerySingleResult("PRAGMA busy_timeout=15000");
mostCurrent._openedpath = _filepath();
return mostCurrent._asql;
}
public static String  _filepath() throws Exception{
return anywheresoftware.b4a.keywords.Common.File.Combine(mostCurrent._db._datadir,"garmedor-archive.db");
}
/**
 * Returns the newest archive_log entries, newest first; Max(1, _limit) turns 0 or a negative limit
 * into 1 row.
 */
public static anywheresoftware.b4a.objects.collections.List  _history(int _limit) throws Exception{
// The Null-backed list is uninitialized, so _rows takes its plain ExecQuery branch.
return _rows("SELECT ts, action, source_name, site, people, by_user, detail FROM archive_log ORDER BY id DESC LIMIT "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Max(1,_limit)),(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(anywheresoftware.b4a.keywords.Common.Null))));
}
/**
 * Returns archived_people ids for one source and site; the ids come back as strings, because _rows
 * reads every column with GetString2.
 */
public static anywheresoftware.b4a.objects.collections.List  _idsofsite(int _sourceid,String _site) throws Exception{
anywheresoftware.b4a.objects.collections.List _l = null;
anywheresoftware.b4a.objects.collections.List _rows = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
int _i = 0;
_l = new anywheresoftware.b4a.objects.collections.List();
_l.Initialize();
_rows = new anywheresoftware.b4a.objects.collections.List();
_r = new anywheresoftware.b4a.objects.collections.Map();
_rows = _rows("SELECT id FROM archived_people WHERE source_id = ? AND site = ?",anywheresoftware.b4a.keywords.Common.ArrayToList((Object[])(new Object[]{(Object)(_sourceid),(Object)(_site)})));
{
final int step10 = 1;
final int limit10 = (int) (_rows.getSize()-1);
for (_i = (int) (0) ; (step10 > 0 && _i <= limit10) || (step10 < 0 && _i >= limit10); _i = ((int)(0 + _i + step10)) ) {
// One Map wrapper is reused and pointed at each row in turn; the values it holds were already
// added to _l.
_r.setObject((java.util.Map)(_rows.Get(_i)));
_l.Add(_r.Get((Object)("id")));
 }
};
return _l;
}
/**
 * Builds the filter dynamically: _sourceid <= 0 means any source, _all_sites means any site, and a
 * blank search means no text match. For example (0, "<all>", "") adds no parameters, so every
 * person is returned, sorted by site and then name.
 */
public static anywheresoftware.b4a.objects.collections.List  _people(int _sourceid,String _site,String _search) throws Exception{
String _sql = "";
anywheresoftware.b4a.objects.collections.List _pars = null;
String _q = "";
// has_photo is 0 or 1 so the listing never loads the cached_photo blob itself.
_sql = "SELECT id, source_id, source_name, site, rec_key, full_name, employee_id, note, archived_at, archived_by, CASE WHEN cached_photo IS NULL THEN 0 ELSE 1 END AS has_photo FROM archived_people WHERE 1 = 1";
_pars = new anywheresoftware.b4a.objects.collections.List();
_pars.Initialize();
if (_sourceid>0) { 
_sql = _sql+" AND source_id = ?";
_pars.Add((Object)(_sourceid));
 };
if ((_site).equals(_all_sites) == false) { 
_sql = _sql+" AND site = ?";
_pars.Add((Object)(_site));
 };
if ((_search.trim()).equals("") == false) { 
// The trimmed term is wrapped as a contains-match, e.g. "ann" becomes "%ann%", and the same value
// is bound to all five LIKE placeholders.
_q = "%"+_search.trim()+"%";
_sql = _sql+" AND (full_name LIKE ? OR employee_id LIKE ? OR rec_key LIKE ? OR site LIKE ? OR note LIKE ?)";
_pars.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList((Object[])(new Object[]{(Object)(_q),(Object)(_q),(Object)(_q),(Object)(_q),(Object)(_q)})));
 };
_sql = _sql+" ORDER BY site COLLATE NOCASE, full_name COLLATE NOCASE";
return _rows(_sql,_pars);
}
public static int  _peoplecount() throws Exception{
// COUNT(*) comes back as text and is parsed via double to int.
return (int)(Double.parseDouble(_conn().ExecQuerySingleResult("SELECT COUNT(*) FROM archived_people")));
}
public static String  _process_globals() throws Exception{
_all_sites = "<all>";
_fx = new anywheresoftware.b4j.objects.JFX();
_asql = new SQL();
_openedpath = "";
return "";
}
/**
 * Permanently removes the given archived_people ids and their values, then logs one archive_log
 * row per affected site. Errors roll back the transaction and are only logged, so the caller
 * cannot tell success from failure.
 */
public static String  _purge(anywheresoftware.b4a.objects.collections.List _ids) throws Exception{
anywheresoftware.b4a.objects.collections.Map _pm = null;
anywheresoftware.b4a.objects.collections.Map _counts = null;
anywheresoftware.b4a.objects.collections.Map _snames = null;
anywheresoftware.b4a.BA.IterableList _skeys = null;
int _i = 0;
int _j = 0;
String _site = "";
// The audit entry is written before the empty check, so even an empty id list is audited; the id
// list text is cut to 500 characters.
mostCurrent._audit._rec("Archive","Deleted from the archive",BA.NumberToString(_ids.getSize())+" people","archive ids "+mostCurrent._db._cut(mostCurrent._ui._nz(_ids.getObject()),(int) (500)));
if (_ids.getSize()==0) { 
return "";};
_counts = new anywheresoftware.b4a.objects.collections.Map();
_counts.Initialize();
_snames = new anywheresoftware.b4a.objects.collections.Map();
_snames.Initialize();
_conn().BeginTransaction();
try { {
final int step9 = 1;
final int limit9 = (int) (_ids.getSize()-1);
for (_i = (int) (0) ; (step9 > 0 && _i <= limit9) || (step9 < 0 && _i >= limit9); _i = ((int)(0 + _i + step9)) ) {
final Object _id = _ids.Get(_i);
_pm = new anywheresoftware.b4a.objects.collections.Map();
// Ids with no matching row are skipped and are neither counted nor logged.
_pm = _queryonearc("SELECT site, source_name FROM archived_people WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList((Object[])(new Object[]{_id})));
if (_pm.getSize()==0) { 
continue;};
_site = mostCurrent._db._nz(_pm.Get((Object)("site")));
// Tallies people per site; for example, ids 7 and 8 in site "North" plus an unknown id 9 give
// {North: 2} and one log row with people = 2.
_counts.Put((Object)(_site),(Object)(BA.ObjectToNumber(_counts.GetDefault((Object)(_site),(Object)(0)))+1));
// Keyed by site only, so the source_name of the last person seen in that site is the one that gets
// logged.
_snames.Put((Object)(_site),(Object)(mostCurrent._db._nz(_pm.Get((Object)("source_name")))));
// Values are removed before the person row inside the same transaction, so a rollback restores
// both.
_asql.ExecNonQuery2("DELETE FROM archived_values WHERE person_id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList((Object[])(new Object[]{_id})));
_asql.ExecNonQuery2("DELETE FROM archived_people WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList((Object[])(new Object[]{_id})));
 }
};
// drop batches that no longer have any people
_asql.ExecNonQuery("DELETE FROM archive_batches WHERE id NOT IN (SELECT DISTINCT batch_id FROM archived_people)");
_skeys = _counts.Keys();
{
final int step17 = 1;
final int limit17 = (int) (_skeys.getSize()-1);
for (_j = (int) (0) ; (step17 > 0 && _j <= limit17) || (step17 < 0 && _j >= limit17); _j = ((int)(0 + _j + step17)) ) {
_site = BA.ObjectToString(_skeys.Get(_j));
// Each log row carries the current time, the action "delete", the site's people count and the
// current user from db.
_asql.ExecNonQuery2("INSERT INTO archive_log (ts, action, source_name, site, people, by_user, detail) VALUES (?,?,?,?,?,?,?)",anywheresoftware.b4a.keywords.Common.ArrayToList((Object[])(new Object[]{(Object)(mostCurrent._db._now()),(Object)("delete"),_snames.Get((Object)(_site)),(Object)(_site),_counts.Get((Object)(_site)),(Object)(mostCurrent._db._currentuser()),(Object)("deleted from the archive")})));
 }
};
_asql.TransactionSuccessful();
 } 
       catch (Exception e) {
			ba.setLastException(e);
_asql.Rollback();
anywheresoftware.b4a.keywords.Common.LogImpl("020709403","Archive purge: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
 };
return "";
}
/**
 * Returns the first result row as a Map, or an empty initialized Map when there is none, so
 * callers test getSize() == 0 instead of checking for null.
 */
public static anywheresoftware.b4a.objects.collections.Map  _queryonearc(String _sql,anywheresoftware.b4a.objects.collections.List _params) throws Exception{
anywheresoftware.b4a.objects.collections.List _rows = null;
anywheresoftware.b4a.objects.collections.Map _m = null;
_rows = new anywheresoftware.b4a.objects.collections.List();
_rows = _rows(_sql,_params);
if (_rows.getSize()==0) { 
_m = new anywheresoftware.b4a.objects.collections.Map();
_m.Initialize();
return _m;};
return (anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_rows.Get((int) (0)))));
}
/**
 * Runs a query on the archive connection and copies each row into a Map keyed by column name, with
 * every value read as a string.
 */
public static anywheresoftware.b4a.objects.collections.List  _rows(String _sql,anywheresoftware.b4a.objects.collections.List _params) throws Exception{
anywheresoftware.b4a.objects.collections.List _out = null;
anywheresoftware.b4a.objects.collections.Map _add = null;
SQL _con = null;
SQL.ResultSetWrapper _rs = null;
int _last = 0;
_out = new anywheresoftware.b4a.objects.collections.List();
_out.Initialize();
_con = _conn();
// An uninitialized or empty parameter list selects ExecQuery, so callers without parameters can
// pass a Null-backed List.
if (_params.IsInitialized() && _params.getSize()>0) { 
_rs = _con.ExecQuery2(_sql,_params);
} else { 
_rs = _con.ExecQuery(_sql);
};
while (_rs.NextRow()) {
_add = new anywheresoftware.b4a.objects.collections.Map();
_add.Initialize();
_last = _rs.getColumnCount()-1;
for (int _c = 0; _c <= _last; _c++) {
_add.Put((Object)(_rs.GetColumnName(_c)),(Object)(_rs.GetString2(_c)));
 }
;
_out.Add((Object)(_add.getObject()));
 }
;
// The cursor is closed only on the normal path; an exception thrown while reading skips this line.
_rs.Close();
return _out;
}
/**
 * Groups people by source and site, returning one row per pair with its count, a source name and
 * the latest archived_at, ordered by site without regard to case.
 */
public static anywheresoftware.b4a.objects.collections.List  _sites() throws Exception{
return _rows("SELECT source_id, MAX(source_name) AS source_name, site, COUNT(*) AS people, MAX(archived_at) AS archived_at FROM archived_people GROUP BY source_id, site ORDER BY site COLLATE NOCASE",(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(anywheresoftware.b4a.keywords.Common.Null))));
}
/**
 * Collects the trimmed, non-empty employee_id values already archived for one source, so
 * duplicates can appear in the list.
 */
public static anywheresoftware.b4a.objects.collections.List  _usedids(int _sourceid) throws Exception{
anywheresoftware.b4a.objects.collections.List _out = null;
anywheresoftware.b4a.objects.collections.List _rows = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
int _i = 0;
String _eid = "";
_out = new anywheresoftware.b4a.objects.collections.List();
_out.Initialize();
// Returns an empty list rather than opening a missing archive file.
if (anywheresoftware.b4a.keywords.Common.File.Exists(mostCurrent._db._datadir,"garmedor-archive.db")==anywheresoftware.b4a.keywords.Common.False) { 
return _out;
 };
try { _rows = new anywheresoftware.b4a.objects.collections.List();
_r = new anywheresoftware.b4a.objects.collections.Map();
_rows = _rows("SELECT employee_id FROM archived_people WHERE source_id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList((Object[])(new Object[]{(Object)(_sourceid)})));
{
final int step5 = 1;
final int limit5 = (int) (_rows.getSize()-1);
for (_i = (int) (0) ; (step5 > 0 && _i <= limit5) || (step5 < 0 && _i >= limit5); _i = ((int)(0 + _i + step5)) ) {
_r.setObject((java.util.Map)(_rows.Get(_i)));
_eid = mostCurrent._db._nz(_r.Get((Object)("employee_id"))).trim();
if ((_eid).equals("") == false) { 
_out.Add((Object)(_eid));};
 }
};
 } 
       catch (Exception e) {
			ba.setLastException(e);
// On error the ids gathered before the failure are still returned.
anywheresoftware.b4a.keywords.Common.LogImpl("020381706","Archive IDs: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
 };
return _out;
}
}
