package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.randomaccessfile.B4XSerializator;
import anywheresoftware.b4j.objects.SQL;

/**
 * Wraps the current cardholder source: field lists, flag and hidden-field rules, search matching
 * and download progress text. Local and external sources take different paths; _islocal decides
 * which.
 */
/**
 * Holds one data source: its connection settings in _source, a cache of loaded rows and the known
 * column names. Its long-running steps are resumable subs that wait on engine jobs.
 */
/**
 * Data-source wrapper that keeps the column names of the last fetch, the last error text and the
 * state of a running JDBC download.
 */
// ============================================================
// DATA SOURCE: access to the badge list's records and fields through the source map
// ("kind" "driver" "url" "username" "password" "query") and a cache of normalised rows.
// ============================================================
public class datasource extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new anywheresoftware.b4j.objects.FxBA("com.elranex.garmedor", "com.elranex.garmedor.datasource", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba))
            this.getClass().getMethod("_class_globals", datasource.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
/**
 * The keys read from this map are driver, url, username and password, plus query. Each value goes
 * through _nz before it is sent to the engine.
 */
public anywheresoftware.b4a.objects.collections.Map _source = null;
/**
 * A list of row maps, each matched by its "_key" entry. DeleteRecords removes rows from it in
 * place.
 */
public anywheresoftware.b4a.objects.collections.List _cache = null;
/**
 * Source id that _cache was filled for. It is compared with _sourceid() to decide whether a refill
 * is needed.
 */
public int _cachesourceid = 0;
/**
 * When this list is empty, AddDateColumns reloads the field names after adding columns.
 */
public anywheresoftware.b4a.objects.collections.List _sourcecolumns = null;
public anywheresoftware.b4a.objects.collections.Map _hiddencache = null;
public String _hiddensig = "";
public boolean _ourfetch = false;
public com.elranex.garmedor.main _main = null;
public com.elranex.garmedor.db _db = null;
    public int _fixedid = 0;
    public List _plan = null;
    public archive _archive = null;
    public audit _audit = null;
    public diag _diag = null;
    public sharing _sharing = null;
/**
 * Only while this is true does a "fetch" job call _downloadstep during polling and _pullpartial
 * once the job is done.
 */
    /**
     * Set to true when a JDBC fetch job starts and back to false as soon as its result arrives,
     * whether or not the job succeeded.
     */
public boolean _downloading = false;
public com.elranex.garmedor.ui _ui = null;
    public String _lasterror = "";
    public List _partial = null;
    public int _partstart = 0;
    /**
     * Reset to -1 at the start of every JDBC fetch.
     */
    public int _partserial = 0;
    public int _partfrom = 0;
    public Map _partctx = null;
    public String _partkey = "";
/**
 * Shared by all running loads so that only one external fetch runs at a time. A fetch older than
 * ten minutes is ignored.
 */
public boolean _fetching = false;
public long _fetchstarted = 0L;
/**
 * Read before and after an external fetch. If it changed in between, the fetched rows are
 * discarded and the load starts over.
 */
public int _gen = 0;
public String _lastkey = "";
public String _class_globals() throws Exception{
_source = new anywheresoftware.b4a.objects.collections.Map();
_cache = new anywheresoftware.b4a.objects.collections.List();
// no source has this id, so the first load fetches
_cachesourceid = (int) (-1);
_sourcecolumns = new anywheresoftware.b4a.objects.collections.List();
_sourcecolumns.Initialize();
_hiddencache = new anywheresoftware.b4a.objects.collections.Map();
_hiddencache.Initialize();
_hiddensig = "";
_ourfetch = __c.False;
_fixedid = (int) (0);
// left uninitialised so that writeplan computes it on demand
_plan = new List();
_downloading = __c.False;
_lasterror = "";
_partial = new List();
_partstart = (int) (0);
_partserial = (int) (0);
_partfrom = (int) (0);
_partctx = new Map();
_partkey = "";
_fetching = __c.False;
_fetchstarted = 0L;
_gen = (int) (0);
_lastkey = "";
return "";
}
/**
 * Reads a progress list by position: 0 stage, 4 elapsed ms, 5 and 6 people done and total, 7 bytes
 * received, 8 fixed byte total, 9 bytes for the people done. Indices 1 to 3 are not read.
 */
public Map  _downloadinfo(anywheresoftware.b4a.objects.collections.List _s) throws Exception{
String _stage = BA.ObjectToString(_s.Get((int) (0)));
long _elapsed = BA.ObjectToLongNumber(_s.Get((int) (4)));
long _inc_done = BA.ObjectToLongNumber(_s.Get((int) (5)));
long _inc_total = BA.ObjectToLongNumber(_s.Get((int) (6)));
long _recvd = BA.ObjectToLongNumber(_s.Get((int) (7)));
long _rel_total = BA.ObjectToLongNumber(_s.Get((int) (8)));
long _inc_bytes = BA.ObjectToLongNumber(_s.Get((int) (9)));
// estimated total size of the download, -1 while unknown
double _abs_total = -1;
// Adds a per-person byte estimate to the fixed total. For example, fixed 1000, 500 bytes over 10
// of 40 people gives 1000 + 500/10*40 = 3000.
if (_rel_total>=0 && _inc_total>0) { 
_abs_total = _rel_total;
if (_inc_done>0) { 
_abs_total += (double)(_inc_bytes)/_inc_done*_inc_total;};
}else if(_inc_total>0 && _inc_done>0) { 
_abs_total = (double)(_recvd)/_inc_done*_inc_total;
};
double _fraction = -1;
if (_abs_total>0) { 
// Capped at 0.99 so the display never reads 100% while "done" is still false.
_fraction = __c.Min(0.99,_recvd/_abs_total);
}else if(_inc_total>0) { 
_fraction = __c.Min(0.99,(double)(_inc_done)/_inc_total);
};
anywheresoftware.b4a.objects.collections.Map _m = null;
_m = new anywheresoftware.b4a.objects.collections.Map();
_m.Initialize();
_m.Put((Object)("ds"),(Object)(this));
_m.Put((Object)("fraction"),(Object)(_fraction));
_m.Put((Object)("done"),(Object)(__c.False));
// Returns early here, so this map has no "brief" key.
if ((_stage).equals("connect") && _inc_done==0) { 
_m.Put((Object)("head"),(Object)("Connecting to "+_name()+"..."));
_m.Put((Object)("short"),(Object)("Connecting to the data source"));
String _detail = "";
if (_inc_total>0) { 
_detail = __c.NumberFormat2(_inc_total,(int) (1),(int) (0),(int) (0),__c.True)+" people"+BA.ObjectToString((_abs_total>0?" - "+_main._mbtext(_abs_total):""))+" to download";
}else { 
_detail = "working out the download...";
};
_m.Put((Object)("detail"),(Object)(_detail));
return _m;
};
String _completepart = "";
if (_fraction>=0) { 
_completepart = " "+BA.NumberToString(__c.Round(_fraction*100))+"%";};
_m.Put((Object)("head"),(Object)("Downloading the cardholders from "+_name()+_completepart));
_m.Put((Object)("short"),(Object)("Downloading cardholders"+_completepart));
anywheresoftware.b4a.keywords.StringBuilderWrapper _b = null;
_b = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_b.Initialize();
_b.Append(__c.NumberFormat2(_inc_done,(int) (1),(int) (0),(int) (0),__c.True));
if (_inc_total>0) { 
_b.Append(" of ").Append(__c.NumberFormat2(_inc_total,(int) (1),(int) (0),(int) (0),__c.True));};
_b.Append(" people - ").Append(_main._mbtext(_recvd));
if (_abs_total>0) { 
_b.Append(" of ").Append(_main._mbtext(_abs_total));};
String _brief = _main._mbtext(_recvd);
if (_abs_total>0) { 
_brief = _main._mbpair(_recvd,_abs_total);};
// Rate and time left only after 1.5 s with some bytes in. For example, 3,000,000 bytes in 2000 ms
// is 1,500,000/s, and 6,000,000 still to come is about 4 s.
if (_elapsed>1500 && _recvd>0) { 
double _rate = _recvd/(_elapsed/1000.0);
_b.Append(" - ").Append(_main._mbtext(_rate)).Append("/s");
// No time-left text once the received bytes reach the estimate.
if (_abs_total>_recvd) { 
_b.Append(" - about ").Append(_lefttext((_abs_total-_recvd)/_rate)).Append(" left");
_brief = _brief+" - "+_lefttext((_abs_total-_recvd)/_rate)+" left";
};
};
_m.Put((Object)("detail"),(Object)(_b.ToString()));
_m.Put((Object)("brief"),(Object)(_brief));
return _m;
}
/**
 * Pulls partial results first, then shows progress only for a fetch this object started.
 */
public String  _downloadstep() throws Exception{
anywheresoftware.b4a.objects.collections.List _s = null;
String _stage = "";
_pullpartial();
if (__c.Not(_ourfetch)) { 
if (true) return "";};
// A failure while polling is logged and swallowed, so a bad progress read doesn't end the polling.
try { 
_s = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_main._eng.RunMethod("dbProgress",(Object[]) Common.Null)));
_stage = BA.ObjectToString(_s.Get((int) (0)));
// Other stages produce no progress display.
if ((_stage).equals("connect") || (_stage).equals("download")) { 
_main._showdownload(_downloadinfo(_s));
 };
 } 
       catch (Exception e24) {
			ba.setLastException(e24);
Common.LogImpl("015400968","Download progress: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
 };
if (true) return "";
return "";
}
public String  _dropsite(String _siteid) throws Exception{
String _field = "";
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _o = null;
// Only touches a cache that belongs to the current source.
if (_cachesourceid!=_sourceid()) { 
if (true) return "";};
_field = _sitefield();
// without a site column the rows can't be told apart by site
if ((_field).equals("")) { 
if (true) return "";};
{
// Walks backwards so RemoveAt doesn't shift rows that are still to be checked. The trimmed cell
// must equal _siteid exactly.
final int step3 = -1;
final int limit3 = (int) (0);
_i = (int) (_cache.getSize()-1) ;
for (;(step3 > 0 && _i <= limit3) || (step3 < 0 && _i >= limit3) ;_i = ((int)(0 + _i + step3))  ) {
_o = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_cache.Get(_i)));
if (_db._nz(_o.Get((Object)(_field))).trim().equals(_siteid)) { 
_cache.RemoveAt(_i);};
 }
};
if (true) return "";
return "";
}
public String  _expiryfield() throws Exception{
if (_islocal()) { 
if (true) return "ValidUntil";};
// External sources pick the first matching candidate name from their own columns, giving "" when
// none match.
if (true) return _datefieldin(_sourcecolumns,"expirydate,expiry,expires,expireson,expirationdate,cardexpiry,cardexpires,validuntil,validto");
return "";
}
public Common.ResumableSubWrapper  _fetchexternal(anywheresoftware.b4a.objects.collections.Map _src) throws Exception{
ResumableSub_FetchExternal rsub = new ResumableSub_FetchExternal(this,_src);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
/**
 * Lists source columns first, then the fields the program fills in itself, each name only once.
 */
public List  _fieldnames() throws Exception{
List _out = null;
anywheresoftware.b4a.BA.IterableList group11;
int index11;
int groupLen11;
String _n = "";
anywheresoftware.b4a.objects.collections.List _synth = null;
anywheresoftware.b4a.BA.IterableList group19;
int index19;
int groupLen19;
String _nm = "";
if (_islocal()) { 
if (true) return _db._fieldnames();};
_out = new List();
_out.Initialize();
_n = "";
group11 = _sourcecolumns;
index11 = 0;
groupLen11 = group11.getSize();
while (index11 < groupLen11) {
_n = BA.ObjectToString(group11.Get(index11));
index11++;
// Photo, underscore-prefixed and hidden columns are never offered.
if (_n.equalsIgnoreCase("photo") || _n.startsWith("_") || _ishiddenfield(_n)) { 
if (true) continue;};
// The duplicate check ignores case, so "email" and "Email" appear once.
if (_hasfield(_out,_n)==__c.False) { 
_out.Add((Object)(_n));};
 }
;
// fields the program fills in itself
_synth = new anywheresoftware.b4a.objects.collections.List();
_synth.Initialize();
_synth.Add((Object)("FullName"));
// FirstName and LastName are offered only when the source has a name column.
if (_hasfield(_sourcecolumns,"FullName") || _hasfield(_sourcecolumns,"FirstName") || _hasfield(_sourcecolumns,"LastName")) { 
_synth.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("FirstName"),(Object)("LastName")}));};
if (_hasfield(_sourcecolumns,"Department")) { 
_synth.Add((Object)("DeptColour"));};
_synth.AddAll(anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("IssueDate"),(Object)("ExpiryDate"),(Object)("OrgName"),(Object)("OrgAddress"),(Object)("OrgPhone"),(Object)("Today"),(Object)("Year")}));
_nm = "";
group19 = _synth;
index19 = 0;
groupLen19 = group19.getSize();
while (index19 < groupLen19) {
_nm = BA.ObjectToString(group19.Get(index19));
index19++;
// A source column with the same name keeps its place and is not added again.
if (_hasfield(_out,_nm)==__c.False) { 
_out.Add((Object)(_nm));};
 }
;
if (true) return _out;
return null;
}
public Common.ResumableSubWrapper  _findbyemployeeid(String _empid) throws Exception{
ResumableSub_FindByEmployeeId rsub = new ResumableSub_FindByEmployeeId(this,_empid);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
/**
 * Returns two "value|Label" entries whose values follow the spelling of the current or sample
 * value.
 */
public List  _flagoptions(String _field,String _current) throws Exception{
String _v = "";
anywheresoftware.b4a.objects.collections.Map _r = null;
_v = _current.trim();
// with no current value, take the first non-blank one from the cache as the pattern
if ((_v).equals("") && _cache.IsInitialized() && _cachesourceid==_sourceid()) { 
{
final anywheresoftware.b4a.BA.IterableList group6 = _cache;
final int groupLen6 = group6.getSize()
;int index6 = 0;
;
for (; index6 < groupLen6;index6++){
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group6.Get(index6)));
_v = _db._nz(_r.Get((Object)(_field))).trim();
if (!(_v).equals("")) { 
if (true) break;};
 }
};
 };
if (true) return anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_yesnolike(_v,__c.True)+"|Yes"),(Object)(_yesnolike(_v,__c.False)+"|No")});
return null;
}
public boolean  _hasemployeeidcolumn() throws Exception{
String _n = "";
anywheresoftware.b4a.BA.IterableList group2;
int index2;
int groupLen2;
_n = "";
group2 = _sourcecolumns;
index2 = 0;
groupLen2 = group2.getSize();
while (index2 < groupLen2) {
_n = BA.ObjectToString(group2.Get(index2));
index2++;
// Lower-cases and strips everything but a-z and 0-9, so "Employee_ID" and "employee id" both
// become "employeeid".
if (__c.Regex.Replace("[^a-z0-9]",_n.toLowerCase(Common.stringLocale),"").equals("employeeid")) { 
if (true) return __c.True;};
 }
;
if (__c.Not(_source.IsInitialized())) { 
if (true) return __c.False;};
// With no matching column, the query text is checked for the same word.
if (true) return (__c.Regex.Replace("[^a-z0-9]",_db._nz(_source.Get((Object)("query"))).toLowerCase(Common.stringLocale),"")).contains("employeeid");
return false;
}
/**
 * Ignores case; an empty list gives false.
 */
public boolean  _hasfield(anywheresoftware.b4a.objects.collections.List _l,String _k) throws Exception{
String _o = "";
anywheresoftware.b4a.BA.IterableList group2;
int index2;
int groupLen2;
_o = "";
group2 = _l;
index2 = 0;
groupLen2 = group2.getSize();
while (index2 < groupLen2) {
_o = BA.ObjectToString(group2.Get(index2));
index2++;
if (_o.equalsIgnoreCase(_k)) { 
if (true) return __c.True;};
 }
;
if (true) return __c.False;
return false;
}
public boolean  _hiddenfor(String _n,String _key,boolean _haseid) throws Exception{
String _c = "";
// Same normalisation as _hasemployeeidcolumn, so "Site_ID" is always hidden.
_c = __c.Regex.Replace("[^a-z0-9]",_n.toLowerCase(Common.stringLocale),"");
if ((_c).equals("siteid")) { 
if (true) return __c.True;};
if ((_c).equals("empid")) { 
// only hidden when an EmployeeID column exists and this one isn't the key
if (_haseid) { 
if (true) return _n.equalsIgnoreCase(_key)==__c.False;};
 };
if (true) return __c.False;
return false;
}
public String  _initialize(anywheresoftware.b4a.BA ba) throws Exception{
innerInitialize(ba);
// Loads the source before the object is used.
_reload();
return "";
}
public Common.ResumableSubWrapper  _insertmany(anywheresoftware.b4a.objects.collections.List _rows) throws Exception{
ResumableSub_InsertMany rsub = new ResumableSub_InsertMany(this,_rows);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
public boolean  _isflagfield(String _field) throws Exception{
anywheresoftware.b4a.objects.collections.Map _r = null;
int _i = 0;
String _v = "";
anywheresoftware.b4a.objects.collections.List _flags = null;
boolean _anyflag = false;
// Local sources never have flag fields.
if (_islocal()) { 
if (true) return __c.False;};
// A missing or stale cache can't vouch for any column.
if (_cache.IsInitialized()==__c.False || _cachesourceid!=_sourceid()) { 
if (true) return __c.False;};
if (_field.equalsIgnoreCase(_keyfield()) || _field.equalsIgnoreCase(_sitefield())) { 
// the key / site are ids, not flags
if (true) return __c.False;};
// Compared after trim and lower-casing, so "Yes", " TRUE " and "Y" all count.
_flags = anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("1"),(Object)("0"),(Object)("-1"),(Object)("true"),(Object)("false"),(Object)("yes"),(Object)("no"),(Object)("y"),(Object)("n"),(Object)("t"),(Object)("f")});
_anyflag = __c.False;
{
final int step5 = 1;
final int limit5 = (int) (_cache.getSize()-1);
_i = (int) (0) ;
for (;(step5 > 0 && _i <= limit5) || (step5 < 0 && _i >= limit5) ;_i = ((int)(0 + _i + step5))  ) {
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_cache.Get(_i)));
_v = _db._nz(_r.Get((Object)(_field))).trim().toLowerCase(Common.stringLocale);
// blanks don't disprove a flag column
if ((_v).equals("")) { 
if (true) continue;};
// A single value outside the list rules the column out.
if (_flags.IndexOf((Object)(_v))<0) { 
if (true) return __c.False;};
_anyflag = __c.True;
 }
};
// need at least one non-blank flag value
if (true) return _anyflag;
return false;
}
public boolean  _ishiddenfield(String _n) throws Exception{
String _s = "";
boolean _v = false;
// signature of the things the hidden state depends on; a change clears the cache
_s = BA.NumberToString(_sourceid())+":"+BA.NumberToString(_sourcecolumns.getSize())+":"+_keyfield()+":"+BA.NumberToString(_db._nz(_source.Get((Object)("query"))).length());
if ((_s).equals(_hiddensig)==__c.False) { 
// Drops every cached answer for the old signature.
_hiddencache.Initialize();
_hiddensig = _s;};
if (_hiddencache.ContainsKey((Object)(_n))) { 
if (true) return BA.ObjectToBoolean(_hiddencache.Get((Object)(_n)));};
_v = _hiddenfor(_n,_keyfield(),_hasemployeeidcolumn());
_hiddencache.Put((Object)(_n),(Object)(_v));
if (true) return _v;
return false;
}
public boolean  _islocal() throws Exception{
// A source with no kind counts as local.
if (true) return _db._nz(_source.Get((Object)("kind"))).equals("local") || _db._nz(_source.Get((Object)("kind"))).equals("");
return false;
}
public String  _issuefield() throws Exception{
if (_islocal()) { 
if (true) return "ValidFrom";};
if (true) return _datefieldin(_sourcecolumns,"issuedate,dateissued,issued,issuedon,cardissued,cardissuedate,cardissuedon,validfrom");
return "";
}
public String  _keyfield() throws Exception{
String _k = "";
_k = _db._nz(_source.Get((Object)("key_field")));
if ((_k).equals("")) { 
// With no key_field set, EmployeeID is the key.
_k = "EmployeeID";};
if (true) return _k;
return "";
}
/**
 * Under a minute shows at least "1 s". Under an hour shows rounded minutes. Beyond that, 5400
 * gives "1 h 30 min".
 */
public String  _lefttext(double _secs) throws Exception{
if (_secs<60) { 
if (true) return BA.NumberToString(__c.Max(1,__c.Round(_secs)))+" s";};
if (_secs<3600) { 
if (true) return BA.NumberToString(__c.Round(_secs/(double)60))+" min";};
if (true) return BA.NumberToString(__c.Floor(__c.Round(_secs/(double)60)/(double)60))+" h "+BA.NumberToString(__c.Round(_secs/(double)60) % 60)+" min";
return "";
}
public Common.ResumableSubWrapper  _loadfieldnames() throws Exception{
ResumableSub_LoadFieldNames rsub = new ResumableSub_LoadFieldNames(this);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
public Common.ResumableSubWrapper  _loadrecords(String _search,int _limit,String _status,boolean _print) throws Exception{
ResumableSub_LoadRecords rsub = new ResumableSub_LoadRecords(this,_search,_limit,_status,_print);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
public void  _hq_querycomplete(boolean _success,SQL.ResultSetWrapper _rs) throws Exception{
}
public Map  _lookupcontext() throws Exception{
Map _depts = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
anywheresoftware.b4a.objects.collections.List _empty = null;
anywheresoftware.b4a.objects.collections.Map _photos = null;
anywheresoftware.b4a.objects.collections.Map _prints = null;
anywheresoftware.b4a.objects.collections.Map _carry = null;
_depts = new anywheresoftware.b4a.objects.collections.Map();
_depts.Initialize();
_r = new anywheresoftware.b4a.objects.collections.Map();
// no query arguments
_empty = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(Common.Null));
{
// Department names are lower-cased, so lookups by name must lower-case too.
final anywheresoftware.b4a.BA.IterableList group2 = _db._query("SELECT name, colour FROM departments",_empty);
final int groupLen2 = group2.getSize()
;int index2 = 0;
;
for (; index2 < groupLen2;index2++){
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group2.Get(index2)));
_depts.Put((Object)(_db._nz(_r.Get((Object)("name"))).toLowerCase(Common.stringLocale)),(Object)(_db._nz(_r.Get((Object)("colour")))));
 }
};
_photos = new anywheresoftware.b4a.objects.collections.Map();
_photos.Initialize();
{
// Only keys with a stored photo for this source are listed.
final anywheresoftware.b4a.BA.IterableList group6 = _db._query("SELECT key FROM photo_cache WHERE source_id = ? AND photo IS NOT NULL",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_sourceid())}));
final int groupLen6 = group6.getSize()
;int index6 = 0;
;
for (; index6 < groupLen6;index6++){
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group6.Get(index6)));
_photos.Put((Object)(_db._nz(_r.Get((Object)("key")))),(Object)(__c.True));
 }
};
_prints = new anywheresoftware.b4a.objects.collections.Map();
_prints.Initialize();
_empty = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(Common.Null));
{
// Per holder_key, "printed" counts only rows with status 'Printed', while last_ts spans every
// status.
final anywheresoftware.b4a.BA.IterableList group10 = _db._query("SELECT holder_key, SUM(CASE WHEN status = 'Printed' THEN 1 ELSE 0 END) AS printed, MAX(ts) AS last_ts FROM print_log GROUP BY holder_key",_empty);
final int groupLen10 = group10.getSize()
;int index10 = 0;
;
for (; index10 < groupLen10;index10++){
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group10.Get(index10)));
// Stores the raw row map with keys holder_key, printed and last_ts.
_prints.Put((Object)(_db._nz(_r.Get((Object)("holder_key")))),(Object)(_r.getObject()));
 }
};
_carry = new anywheresoftware.b4a.objects.collections.Map();
_carry.Initialize();
{
// Carried print counts are scoped to this source by rec_key.
final anywheresoftware.b4a.BA.IterableList group14 = _db._query("SELECT rec_key, printed, last_ts FROM print_carry WHERE source_id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_sourceid())}));
final int groupLen14 = group14.getSize()
;int index14 = 0;
;
for (; index14 < groupLen14;index14++){
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group14.Get(index14)));
_carry.Put((Object)(_db._nz(_r.Get((Object)("rec_key")))),(Object)(_r.getObject()));
 }
};
if (true) return Common.createMap(new Object[] {(Object)("depts"),_depts.getObject(),(Object)("photos"),_photos.getObject(),(Object)("prints"),_prints.getObject(),(Object)("carry"),_carry.getObject()});
return null;
}
public boolean  _matches(anywheresoftware.b4a.objects.collections.Map _r,String _search,String _status) throws Exception{
String _q = "";
// Search ignores case and surrounding spaces; a blank search matches every row.
_q = _search.trim().toLowerCase(Common.stringLocale);
if ((_q).equals("") == false) { 
if (_anyfieldcontains(_r,_q)==__c.False) { 
if (true) return __c.False;}};
// The current-status filter drops only "Inactive"; blank and other statuses pass.
if ((_status).equals(_db._status_current)) { 
if (_db._nz(_r.Get((Object)("Status"))).equals("Inactive")) { 
if (true) return __c.False;};
 }else if ((_status).equals("") == false && (_status).equals("All statuses") == false) { 
// rows without a status are not filtered out
if (_db._nz(_r.Get((Object)("Status"))).equals("") == false && _db._nz(_r.Get((Object)("Status"))).equals(_status) == false) { 
if (true) return __c.False;};
 };
if (true) return __c.True;
return false;
}
public String  _name() throws Exception{
if (true) return _db._nz(_source.Get((Object)("name")));
return "";
}
public boolean  _needsdatecolumns() throws Exception{
if (_islocal()) { 
if (true) return __c.False;};
// External sources that can't take a new column never need date columns.
if (_canaddcolumn()==__c.False) { 
if (true) return __c.False;};
if (true) return (_issuefield()).equals("") || (_expiryfield()).equals("");
return false;
}
/**
 * True for fields that must never become a list: names, ids and numbers, and free text such as
 * dates and contacts.
 */
public boolean  _neveralist(String _fieldname) throws Exception{
String _f = "";
anywheresoftware.b4a.objects.collections.List _exact = null;
String[] _contains = null;
String _k = "";
// Normalised like the other checks, so "First Name" becomes "firstname".
_f = __c.Regex.Replace("[^a-z0-9]",_fieldname.toLowerCase(Common.stringLocale),"");
_exact = anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("name"),(Object)("fullname"),(Object)("firstname"),(Object)("lastname"),(Object)("surname"),(Object)("forename"),(Object)("forenames"),(Object)("middlename"),(Object)("knownas"),(Object)("preferredname"),(Object)("displayname")});
if (_exact.IndexOf((Object)(_f))>=0) { 
if (true) return __c.True;};
// For example, "StaffNo", "PayrollNumber" and "Site Ref" all end in a listed suffix.
if (_f.endsWith("id") || _f.endsWith("no") || _f.endsWith("number") || _f.endsWith("num") || _f.endsWith("ref")) { 
if (true) return __c.True;};
// Substring tests catch mixed names, so "CardHolderName" (card) and "DateOfBirth" (date) both
// return true.
_contains = new String[]{"date","email","mail","phone","mobile","tel","fax","address","postcode","zip","note","comment","photo","card","badge","dob","birth","guid","uid","pin","valid","expir","password"};
{
final String[] group14 = _contains;
final int groupLen14 = group14.length
;int index14 = 0;
;
for (; index14 < groupLen14;index14++){
_k = group14[index14];
if (_f.contains(_k)) { 
if (true) return __c.True;};
 }
};
if (true) return __c.False;
return false;
}

    /**
     * Local rows key the photo by the integer holder key. Other rows cache it under the current
     * source id and the row key. The cached copy is stored first in both branches, so withphoto
     * finds it whether or not the source can take the photo.
     */
    public String  _setphoto(anywheresoftware.b4a.objects.collections.Map _row,byte[] _path) throws Exception{
if (_db._istrue(_row.Get((Object)("_local")))) { 
_db._setholderphoto((int)(BA.ObjectToNumber(_row.Get((Object)("_key")))),_path);}
else {
_db._setcachedphoto(_sourceid(),_db._nz(_row.Get((Object)("_key"))),_path);
if (anywheresoftware.b4a.keywords.Common.Not(_canwritephoto())) { 
_audit._rec("Cardholders","Photo changed (kept in ID Badge Designer)",(_db._nz(_row.Get((Object)("EmployeeID")))+" "+_db._nz(_row.Get((Object)("FullName")))).trim(),_name()+" has no photo column ID Badge Designer can write");};
if (_canwritephoto()) { 
_writephotoback(_db._nz(_row.Get((Object)("_key"))),_path);};
};
return "";
    }
    /**
     * The new query is stored in the sources table and in the given map before the current-source
     * check, so other sources are updated but not reloaded.
     */
    public String  _setquery(anywheresoftware.b4a.objects.collections.Map _src,String _newquery,boolean _immediate) throws Exception{
int _id = 0;
// Parsed through a double so that an id stored as "3.0" is accepted.
_id = (int)(Double.parseDouble(_db._nz(_src.Get((Object)("id")))));
_db._sql1.ExecNonQuery2("UPDATE sources SET query = ? WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_newquery),(Object)(_id)}));
_src.Put((Object)("query"),(Object)(_newquery));
// only the source currently in use needs refreshing
if (_id!=_sourceid()) { 
return "";};
if (_immediate) { 
_reload();}
else {
_source.Put((Object)("query"),(Object)(_newquery));
// left uninitialised so that writeplan recomputes it on demand
_plan = new List();
try { 
// Failure to register the upload is only logged to diag, so the query change still stands.
_main._eng.RunMethod("outboxRegister",new Object[]{_source.Get((Object)("id")),(Object)(_name()),(Object)(_db._nz(_source.Get((Object)("driver")))),(Object)(_db._nz(_source.Get((Object)("url")))),(Object)(_db._nz(_source.Get((Object)("username")))),(Object)(_db._nz(_source.Get((Object)("password")))),(Object)(_newquery),(Object)(_keyfield())});
 } 
       catch (Exception e8) {
			ba.setLastException(e8);
_diag._add("Source","upload queue: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage());
 };};
return "";
    }
    /**
     * Local sources return the fixed comma-separated list from sharing, with no filtering.
     * Otherwise source columns are filtered and duplicates are dropped.
     */
    public List  _sharefields() throws Exception{
List _fields = null;
String _f = "";
int _i = 0;
String _c = "";
String _n = "";
_fields = new List();
_fields.Initialize();
if (_islocal()) { 
{
final String[] group2 = anywheresoftware.b4a.keywords.Common.Regex.Split(",",_sharing._local_fields);
final int groupLen2 = group2.length
;int index2 = 0;
;
for (; index2 < groupLen2;index2++){
_f = group2[index2];
_fields.Add((Object)(_f));
 }
};
return _fields;
 };
{
final int step3 = 1;
final int limit3 = (int) (_sourcecolumns.getSize()-1);
_i = (int) (0) ;
for (;_i <= limit3 ;_i = _i + step3 ) {
_c = BA.ObjectToString(_sourcecolumns.Get(_i));
_n = anywheresoftware.b4a.keywords.Common.Regex.Replace("[^a-z0-9]",_c.toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale),"");
if (_c.equalsIgnoreCase("photo")) { 
continue;};
if (_c.startsWith("_")) { 
continue;};
if (_ishiddenfield(_c)) { 
continue;};
if (_n.equals("id") || _n.endsWith("rowid")) { 
continue;};
// the key column is only shared when it is the employee id
if (_c.equalsIgnoreCase(_keyfield()) && (_n.equals("employeeid")==false)) { 
continue;};
if (anywheresoftware.b4a.keywords.Common.Not(_hasfield(_fields,_c))) { 
_fields.Add((Object)(_c));};
 }
};
// FullName is offered even when the source has no such column, as long as a first or last name is
// present.
if (anywheresoftware.b4a.keywords.Common.Not(_hasfield(_fields,"FullName")) && (_hasfield(_fields,"FirstName") || _hasfield(_fields,"LastName"))) { 
_fields.Add((Object)("FullName"));};
return _fields;
    }
    public String  _sitefield() throws Exception{
List _names = null;
String _found = "";
int _best = 0;
BA.IterableList group1;
int index1;
int groupLen1;
String _c = "";
int _i = 0;
if (_islocal()) { 
return "";};
// candidate column names, most specific first
_names = anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("sitename"),(Object)("site"),(Object)("sitedescription"),(Object)("sitetitle"),(Object)("location"),(Object)("locationname"),(Object)("branch"),(Object)("depot")});
_found = "";
// Sentinel above any list index, so the first candidate found is always taken.
_best = (int) (999);
group1 = _fieldnames();
index1 = 0;
groupLen1 = group1.getSize();
for (; index1 < groupLen1;index1++){
_c = BA.ObjectToString(group1.Get(index1));
_i = _names.IndexOf((Object)(anywheresoftware.b4a.keywords.Common.Regex.Replace("[^a-z0-9]",_c.toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale),"")));
if (_i>=0 && _i<_best) { 
_found = _c;_best = _i;};
 }
;
return _found;
    }
    /**
     * Returns the first column, in write plan order, whose normalised name is "siteid", or "" if
     * there is none.
     */
    public String  _siteidcolumn() throws Exception{
List _cols = null;
int _i = 0;
String _c = "";
BA.IterableList group2;
int index2;
int groupLen2;
String _col = "";
_cols = _writeplan();
// element 0 of the write plan is the reason text, the columns follow
{
final int step2 = 1;
final int limit2 = (int) (_cols.getSize()-1);
_i = (int) (1) ;
for (;_i <= limit2 ;_i = _i + step2 ) {
_c = BA.ObjectToString(_cols.Get(_i));
if ((_c).equals("*")) { 
// "*" stands for every column of the source
group2 = _sourcecolumns;
index2 = 0;
groupLen2 = group2.getSize();
for (; index2 < groupLen2;index2++){
_col = BA.ObjectToString(group2.Get(index2));
if ((anywheresoftware.b4a.keywords.Common.Regex.Replace("[^a-z0-9]",_col.toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale),"")).equals("siteid")) { 
return _col;};
 }
;
 }else {
if ((anywheresoftware.b4a.keywords.Common.Regex.Replace("[^a-z0-9]",_c.toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale),"")).equals("siteid")) { 
return _c;};
 };
 }
};
return "";
    }
    /**
     * Returns the most frequent non-empty value of the site id column among cached rows whose site
     * field matches the given name, ignoring case and surrounding spaces. Returns "" when the
     * cache is not loaded or belongs to another source. On a tie the value counted first keeps the
     * lead, since only a strictly higher count replaces it.
     */
    public String  _siteidfor(String _sitename,String _sidcol) throws Exception{
String _result = "";
String _sitefield = "";
Map _n = null;
int _best = 0;
int _count = 0;
Map _r = null;
BA.IterableList group5;
int index5;
int groupLen5;
String _v = "";
if (anywheresoftware.b4a.keywords.Common.Not(_cache.IsInitialized()) || _cachesourceid!=_sourceid()) { 
return "";};
_sitefield = _sitefield();
// how often each site id value occurs among the rows of this site
_n = new Map();
_n.Initialize();
_result = "";
_best = 0;
group5 = _cache;
index5 = 0;
groupLen5 = group5.getSize();
for (; index5 < groupLen5;index5++){
_r = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) group5.Get(index5));
if (_db._nz(_r.Get((Object)(_sitefield))).trim().equalsIgnoreCase(_sitename.trim())) { 
_v = _db._nz(_r.Get((Object)(_sidcol))).trim();
if (anywheresoftware.b4a.keywords.Common.Not(_v.equals(""))) { 
// Numbers read back as doubles end in ".0", so "12.0" and "12" are counted as the same value.
if (_v.endsWith(".0")) { 
_v = _v.substring((int) (0),(int) (_v.length()-2));};
_count = (int)(BA.ObjectToNumber(_n.GetDefault((Object)(_v),(Object)(0)))+1);
_n.Put((Object)(_v),(Object)(_count));
if (_count>_best) { 
_result = _v;_best = _count;};
 };
 };
 }
;
return _result;
    }
    /**
     * At or above 1073741824 bytes, shows GB with one decimal (1610612736 gives "1.5 GB").
     * Otherwise shows whole MB with grouping (5242880 gives "5 MB").
     */
    public String  _sizetext(double _b) throws Exception{
if (_b>=1024*1024*1024) { 
return anywheresoftware.b4a.keywords.Common.NumberFormat2(_b/(double)(1024*1024*1024),1,1,1,false)+" GB";};
return anywheresoftware.b4a.keywords.Common.NumberFormat2(_b/(double)(1024*1024),1,0,0,anywheresoftware.b4a.keywords.Common.True)+" MB";
    }
    public int  _sourceid() throws Exception{
return (int)(Double.parseDouble(_db._nz(_source.Get((Object)("id")))));
    }
    public Common.ResumableSubWrapper  _test(anywheresoftware.b4a.objects.collections.Map _src) throws Exception{
ResumableSub_Test rsub = new ResumableSub_Test(this,_src);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}

/**
 * Under a minute, rounds but never shows less than 1 s (0.2 gives "1 s"). Otherwise 125.4 gives "2
 * min 5 s".
 */
public String  _timetext(double _secs) throws Exception{
if (_secs<60) { 
return BA.NumberToString(anywheresoftware.b4a.keywords.Common.Max(1,anywheresoftware.b4a.keywords.Common.Round(_secs)))+" s";};
return BA.NumberToString(anywheresoftware.b4a.keywords.Common.Floor(anywheresoftware.b4a.keywords.Common.Round(_secs)/(double)60))+" min "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_secs) % 60)+" s";
    }
    /**
     * A fixed id of -1 selects the built-in source on reload.
     */
    public String  _usebuiltin() throws Exception{
_fixedid = (int) (-1);
_reload();
return "";
    }
    /**
     * Cached values are used only while the cache belongs to the current source. Archived ids are
     * always appended. Duplicates between the two are kept.
     */
    public anywheresoftware.b4a.objects.collections.List  _usedids(String _idcol) throws Exception{
Map _r = null;
anywheresoftware.b4a.objects.collections.List _out = null;
BA.IterableList group2;
int index2;
int groupLen2;
String _v = "";
_out = new anywheresoftware.b4a.objects.collections.List();
_out.Initialize();
if (_cache.IsInitialized() && _cachesourceid==_sourceid()) { 
group2 = _cache;
index2 = 0;
groupLen2 = group2.getSize();
for (; index2 < groupLen2;index2++){
_r = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) group2.Get(index2));
_v = _db._nz(_r.Get((Object)(_idcol))).trim();
if ((_v).equals("") == false) { 
_out.Add((Object)(_v));};
 }
;
 };
_out.AddAll(_archive._usedids(_sourceid()));
return _out;
    }
    /**
     * Pins the given source id and reloads from it.
     */
    public String  _usesource(int _id) throws Exception{
_fixedid = _id;
_reload();
return "";
    }
    /**
     * Returns a new map, so the caller's row keeps its own keys. A stored photo takes precedence
     * over one carried in the row.
     */
    public Map  _withphoto(anywheresoftware.b4a.objects.collections.Map _row) throws Exception{
anywheresoftware.b4a.objects.collections.Map _out = null;
BA.IterableList group2;
int index2;
int groupLen2;
String _fld = "";
byte[] _p = null;
_out = new anywheresoftware.b4a.objects.collections.Map();
_out.Initialize();
group2 = _row.Keys();
index2 = 0;
groupLen2 = group2.getSize();
for (; index2 < groupLen2;index2++){
_fld = BA.ObjectToString(group2.Get(index2));
_out.Put((Object)(_fld),_row.Get((Object)(_fld)));
 }
;
if (_db._istrue(_row.Get((Object)("_local")))) { 
_p = _db._holderphoto((int)(BA.ObjectToNumber(_row.Get((Object)("_key")))));
 }else {
_p = _db._cachedphoto(_sourceid(),_db._nz(_row.Get((Object)("_key"))));
// fall back to the photo carried in the row itself
if ((_p == null || _p.length==0) && _row.ContainsKey((Object)("_photo"))) { 
_p = (byte[])(_row.Get((Object)("_photo")));};
 };
// An empty byte array counts as no photo, so "Photo" is then removed rather than left empty.
if (_p != null && _p.length>0) { 
_out.Put((Object)("Photo"),(Object)(_p));}
else {
_out.Remove((Object)("Photo"));};
// The internal "_photo" key never reaches the result.
_out.Remove((Object)("_photo"));
_db._addorgfields(_out);
_db._addbadgeid(_out);
return _out;
    }
    /**
     * Empty unless the source is writable and not local. Excludes photo, id, any column ending in
     * "rowid" and hidden fields, and keeps the first occurrence of each name.
     */
    public anywheresoftware.b4a.objects.collections.List  _writablefields() throws Exception{
anywheresoftware.b4a.objects.collections.List _out = null;
anywheresoftware.b4a.objects.collections.List _candidates = null;
anywheresoftware.b4a.objects.collections.List _cols = null;
int _i = 0;
String _c = "";
BA.IterableList group2;
int index2;
int groupLen2;
_out = new anywheresoftware.b4a.objects.collections.List();
_out.Initialize();
if (_canwrite() && _islocal()==anywheresoftware.b4a.keywords.Common.False) { 
_candidates = new anywheresoftware.b4a.objects.collections.List();
_candidates.Initialize();
_cols = _writeplan();
// element 0 of the write plan is the reason text, "*" stands for every source column
{
final int step4 = 1;
final int limit4 = (int) (_cols.getSize()-1);
_i = (int) (1) ;
for (;_i <= limit4 ;_i = _i + step4 ) {
_c = BA.ObjectToString(_cols.Get(_i));
if ((_c).equals("*")) { 
_candidates.AddAll(_sourcecolumns);
 }else {
_candidates.Add((Object)(_c));
 };
 }
};
group2 = _candidates;
index2 = 0;
groupLen2 = group2.getSize();
for (; index2 < groupLen2;index2++){
_c = BA.ObjectToString(group2.Get(index2));
if (!_c.equalsIgnoreCase("photo") && !_c.equalsIgnoreCase("id") && !_c.toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale).endsWith("rowid") && !_ishiddenfield(_c)) { 
if (anywheresoftware.b4a.keywords.Common.Not(_hasfield(_out,_c))) { 
_out.Add((Object)(_c));};
 };
 }
;
 };
return _out;
    }
    public void  _writephotoback(String _key,byte[] _path) throws Exception{
ResumableSub_WritePhotoBack rsub = new ResumableSub_WritePhotoBack(this,_key,_path);
rsub.resume(ba, null);
}

/**
 * Computed once and reused until _plan is replaced by an uninitialised list. If the query cannot
 * be read, the plan holds only the reason text, so element 0 is present in that case.
 */
public List  _writeplan() throws Exception{
if (_plan.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
try { 
_plan = (anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List) _main._eng.RunMethod("dbWritePlan",new Object[]{(Object)(_db._nz(_source.Get((Object)("query"))))})));
 } 
       catch (Exception e4) {
			ba.setLastException(e4);
_plan = anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("the query could not be read")});
 };
 };
return _plan;
    }
    public String  _writereason() throws Exception{
if (_islocal()) { 
return "";};
// Sources of any kind other than jdbc get this fixed reason without consulting the write plan.
if ((_db._nz(_source.Get((Object)("kind")))).equals("jdbc")==anywheresoftware.b4a.keywords.Common.False) { 
return "jRDC2 sources are read-only";};
// the first element of the write plan is the reason, empty if writable
return BA.ObjectToString(_writeplan().Get((int) (0)));
    }
    /**
     * Returns 1 for yes, 0 for no and -1 when the value is not recognised. An empty string gives
     * -1.
     */
    public int  _yesno(String _value) throws Exception{
String _v = "";
_v = _value.trim().toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale);
switch (BA.switchObjectToInt(_v,"1","-1","true","yes","y","t","active","on","current","live","0","false","no","n","f","inactive","off","leaver","left")) {
case 0: 
// "-1" counts as yes.
case 1: 
case 2: 
case 3: 
case 4: 
case 5: 
case 6: 
case 7: 
case 8: 
case 9:
return (int) (1);
case 10: 
case 11: 
case 12: 
case 13: 
case 14: 
case 15: 
case 16: 
case 17: 
case 18:
return (int) (0);
default:
// any other number counts as yes unless it is zero; anything else is unknown
if (anywheresoftware.b4a.keywords.Common.IsNumber(_v)) { 
if (Double.parseDouble(_v)==0) { 
return (int) (0);};
return (int) (1);};
return (int) (-1);
}
    }
    /**
     * The on/off value is written in the same words as the old value. "-1" is answered as
     * "-1"/"0". Anything unrecognised, including an empty value, becomes "1"/"0".
     */
    public String  _yesnolike(String _value,boolean _on) throws Exception{
String _t = "";
String _r = "";
_t = _value.trim();
// answer in the same vocabulary as the existing value
switch (BA.switchObjectToInt(_t.toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale),"true","false","yes","no","y","n","t","f","active","inactive","-1")) {
case 0: 
case 1: 
_r = BA.ObjectToString((_on?"true":"false"));
 break;
case 2: 
case 3: 
_r = BA.ObjectToString((_on?"yes":"no"));
 break;
case 4: 
case 5: 
_r = BA.ObjectToString((_on?"y":"n"));
 break;
case 6: 
case 7: 
_r = BA.ObjectToString((_on?"t":"f"));
 break;
case 8: 
case 9: 
_r = BA.ObjectToString((_on?"active":"inactive"));
 break;
case 10: 
_r = BA.ObjectToString((_on?"-1":"0"));
 break;
default:
// Returns here, so numeric answers never reach the capitalisation step below.
return BA.ObjectToString((_on?"1":"0"));
}
;
// keep the capitalisation of the existing value
if (_t.length()>0 && (_t.substring((int) (0),(int) (1))).equals(_t.substring((int) (0),(int) (1)).toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale))==anywheresoftware.b4a.keywords.Common.False) { 
// An all-capitals old value gives an all-capitals answer ("YES" gives "NO"). An old value with
// only the first letter capitalised gives a capitalised answer ("Active" gives "Inactive").
if ((_t).equals(_t.toUpperCase(anywheresoftware.b4a.keywords.Common.stringLocale))) { 
_r = _r.toUpperCase(anywheresoftware.b4a.keywords.Common.stringLocale);}
else {
_r = _r.substring((int) (0),(int) (1)).toUpperCase(anywheresoftware.b4a.keywords.Common.stringLocale)+_r.substring((int) (1));};
 };
return _r;
    }
    // ---- members that none of the pieces held, written from their callers ----
    public String  _reload() throws Exception{
// -1 pins the built-in database, a positive id pins that source, 0 follows the active source
if (_fixedid==-1) { 
_source = Common.createMap(new Object[]{(Object)("id"),(Object)(0),(Object)("name"),(Object)("Local database"),(Object)("kind"),(Object)("local")});}
else if (_fixedid>0) { 
_source = _db._sourcebyid(_fixedid);}
else {
_source = _db._activesource();};
// a load still fetching for the old settings sees the new generation and starts over
_gen = (int) (_gen+1);
_cache = new List();
_cache.Initialize();
_cachesourceid = (int) (-1);
_sourcecolumns.Initialize();
_plan = new List();
_hiddencache.Initialize();
_hiddensig = "";
if ((_db._nz(_source.Get((Object)("kind")))).equals("jdbc")) { 
try { 
// the upload queue writes with the query it was given, so it learns a changed one
_main._eng.RunMethod("outboxRegister",new Object[]{_source.Get((Object)("id")),(Object)(_name()),(Object)(_db._nz(_source.Get((Object)("driver")))),(Object)(_db._nz(_source.Get((Object)("url")))),(Object)(_db._nz(_source.Get((Object)("username")))),(Object)(_db._nz(_source.Get((Object)("password")))),(Object)(_db._nz(_source.Get((Object)("query")))),(Object)(_keyfield())});
 } 
       catch (Exception e1) {
			ba.setLastException(e1);
_diag._add("Source","upload queue: "+Common.LastException(ba).getMessage());
 };};
return "";
    }
    /**
     * Local sources are always writable; others only when the write plan gives no reason.
     */
    public boolean  _canwrite() throws Exception{
return (_writereason()).equals("");
    }
    public boolean  _canwritephoto() throws Exception{
List _cols = null;
int _i = 0;
String _c = "";
if (_islocal()) { 
return Common.True;};
if (Common.Not(_canwrite())) { 
return Common.False;};
_cols = _writeplan();
for (_i = 1; _i <= _cols.getSize()-1; _i++) {
_c = BA.ObjectToString(_cols.Get(_i));
if (_c.equalsIgnoreCase("photo") || ((_c).equals("*") && _hasfield(_sourcecolumns,"photo"))) { 
return Common.True;};
 }
;
return Common.False;
    }
    public boolean  _canaddcolumn() throws Exception{
// only a writable jdbc source: the engine refuses ALTER TABLE on anything else
return Common.Not(_islocal()) && _canwrite();
    }
    /**
     * Writes to SQLite file sources go through the upload queue (outbox.db).
     */
    public boolean  _queued() throws Exception{
if ((_db._nz(_source.Get((Object)("kind")))).equals("jdbc")==Common.False) { 
return Common.False;};
return BA.ObjectToBoolean(_main._eng.RunMethod("outboxQueued",new Object[]{(Object)(_db._nz(_source.Get((Object)("url"))))}));
    }
    /**
     * A row without a key value has a "\u0001<index>" key in the cache. The engine addresses
     * such a row by its values: the row token followed by the JSON of its source columns.
     */
    public String  _rowkeyfor(String _key) throws Exception{
Map _r = null;
Map _raw = null;
Map _vals = null;
String _col = "";
if (_key.startsWith("\u0001")==Common.False) { 
return _key;};
_r = _peekrecord(_key);
if (Common.Not(_r.IsInitialized())) { 
return _key;};
_raw = _r;
if (_r.ContainsKey((Object)("_raw"))) { 
_raw = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_r.Get((Object)("_raw"))));};
_vals = new Map();
_vals.Initialize();
for (int _i = 0; _i < _sourcecolumns.getSize(); _i++) {
_col = BA.ObjectToString(_sourcecolumns.Get(_i));
if (_col.equalsIgnoreCase("photo")==Common.False && _raw.ContainsKey((Object)(_col))) { 
_vals.Put((Object)(_col),(Object)(_db._nz(_raw.Get((Object)(_col)))));};
 }
;
return "\u0001row:"+_db._tojson(_vals);
    }
    public boolean  _cachehaskey(String _key) throws Exception{
return _peekrecord(_key).IsInitialized();
    }
    /**
     * Record from the current cache without loading; uninitialised when it is not there.
     */
    public Map  _peekrecord(String _key) throws Exception{
Map _r = null;
_r = new Map();
if (_cache.IsInitialized() && _cachesourceid==_sourceid()) { 
for (int _i = 0; _i < _cache.getSize(); _i++) {
_r = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_cache.Get(_i)));
if (_db._nz(_r.Get((Object)("_key"))).equals(_key)) { 
return _r;};
 }
;};
return new Map();
    }
    /**
     * Finds in names (with their normalised spellings in norm) the first of the comma-separated
     * candidates; "" if none.
     */
    public String  _pick(List _names,List _norm,String _candidates) throws Exception{
int _i = 0;
for (String _c : Common.Regex.Split(",",_candidates)) {
_i = _norm.IndexOf((Object)(_c));
if (_i>=0) { 
return BA.ObjectToString(_names.Get(_i));};
 }
;
return "";
    }
    /**
     * Names compared lower-cased with everything but a-z and 0-9 removed, so "Issue_Date" matches
     * "issuedate". Earlier candidates win.
     */
    public String  _datefieldin(List _cols,String _candidates) throws Exception{
List _norm = null;
_norm = new List();
_norm.Initialize();
for (int _i = 0; _i < _cols.getSize(); _i++) {
_norm.Add((Object)(Common.Regex.Replace("[^a-z0-9]",BA.ObjectToString(_cols.Get(_i)).toLowerCase(Common.stringLocale),"")));
 }
;
return _pick(_cols,_norm,_candidates);
    }
    /**
     * Builds a record from a raw row (source columns as text, photo bytes under _photo): the
     * columns stay, the fields the app uses are added.
     */
    public Map  _normalise(Map _raw,String _keycol,int _index,Map _ctx) throws Exception{
Map _r = null;
List _names = null;
List _norm = null;
String _k = "";
String _key = "";
String _f = "";
String _full = "";
String _first = "";
String _last = "";
String[] _nm = null;
String _v = "";
int _yn = 0;
Map _look = null;
Map _p = null;
Map _c = null;
int _printed = 0;
String _lastts = "";
_r = new Map();
_r.Initialize();
_names = new List();
_names.Initialize();
_norm = new List();
_norm.Initialize();
for (int _i = 0; _i < _raw.getSize(); _i++) {
_k = BA.ObjectToString(_raw.GetKeyAt(_i));
if ((_k).equals("_photo")) { 
continue;};
_r.Put((Object)(_k),_raw.GetValueAt(_i));
_names.Add((Object)(_k));
_norm.Add((Object)(Common.Regex.Replace("[^a-z0-9]",_k.toLowerCase(Common.stringLocale),"")));
if (_k.equalsIgnoreCase(_keycol) && (_key).equals("")) { 
_key = _db._nz(_raw.GetValueAt(_i)).trim();};
 }
;
// rows without a key value get one from their position
if ((_key).equals("")) { 
_key = "\u0001"+BA.NumberToString(_index);};
_r.Put((Object)("_key"),(Object)(_key));
_r.Put((Object)("_raw"),_raw.getObject());
if (_raw.Get((Object)("_photo")) instanceof byte[] && ((byte[])(_raw.Get((Object)("_photo")))).length>0) { 
_r.Put((Object)("_photo"),_raw.Get((Object)("_photo")));};
// names
_full = _db._nz(_r.Get((Object)(_pick(_names,_norm,"fullname,name,displayname,employeename")))).trim();
_first = _db._nz(_r.Get((Object)(_pick(_names,_norm,"firstname,forename,forenames,givenname")))).trim();
_last = _db._nz(_r.Get((Object)(_pick(_names,_norm,"lastname,surname,familyname")))).trim();
if ((_first).equals("") && (_last).equals("") && (_full).equals("")==Common.False) { 
_nm = _db._splitfullname(_full);
_first = _nm[0];
_last = _nm[1];};
if ((_full).equals("")) { 
_full = (_first+" "+_last).trim();};
if (Common.Not(_r.ContainsKey((Object)("FullName")))) { 
_r.Put((Object)("FullName"),(Object)(_full));};
if (Common.Not(_r.ContainsKey((Object)("FirstName")))) { 
_r.Put((Object)("FirstName"),(Object)(_first));};
if (Common.Not(_r.ContainsKey((Object)("LastName")))) { 
_r.Put((Object)("LastName"),(Object)(_last));};
if (Common.Not(_r.ContainsKey((Object)("EmployeeID")))) { 
_f = _pick(_names,_norm,"employeeid");
if ((_f).equals("")==Common.False) { 
_r.Put((Object)("EmployeeID"),_r.Get((Object)(_f)));};};
if (Common.Not(_r.ContainsKey((Object)("Department")))) { 
_r.Put((Object)("Department"),(Object)(_db._nz(_r.Get((Object)(_pick(_names,_norm,"department,dept,departmentname,deptname"))))));};
// lookups: department colours, cached photos, print counts
_look = _ctxpart(_ctx,"depts");
_v = _db._nz(_look.Get((Object)(_db._nz(_r.Get((Object)("Department"))).trim().toLowerCase(Common.stringLocale))));
_r.Put((Object)("DeptColour"),(Object)(((_v).equals("") ? ("#2563EB") : (_v))));
_r.Put((Object)("HasPhoto"),(Object)(_r.ContainsKey((Object)("_photo")) || _ctxpart(_ctx,"photos").ContainsKey((Object)(_key)) || _db._istrue(_raw.Get((Object)("HasPhoto")))));
// card dates from the source's own columns
_f = _issuefield();
if (Common.Not(_r.ContainsKey((Object)("IssueDate")))) { 
_r.Put((Object)("IssueDate"),(Object)(((_f).equals("") ? ("") : (_db._nz(_r.Get((Object)(_f)))))));};
_f = _expiryfield();
if (Common.Not(_r.ContainsKey((Object)("ExpiryDate")))) { 
_r.Put((Object)("ExpiryDate"),(Object)(((_f).equals("") ? ("") : (_db._nz(_r.Get((Object)(_f)))))));};
if (Common.Not(_r.ContainsKey((Object)("ValidFrom")))) { 
_r.Put((Object)("ValidFrom"),_r.Get((Object)("IssueDate")));};
if (Common.Not(_r.ContainsKey((Object)("ValidUntil")))) { 
_r.Put((Object)("ValidUntil"),_r.Get((Object)("ExpiryDate")));};
// Status: a status column, else an on/off column, as Active / Inactive
if (Common.Not(_r.ContainsKey((Object)("Status")))) { 
_f = _pick(_names,_norm,"status");
if ((_f).equals("")) { 
_f = _pick(_names,_norm,"active,isactive,enabled,isenabled,current,iscurrent,live,islive");};
_v = _db._nz(_r.Get((Object)(_f))).trim();
_yn = (int) ((((_f).equals("") || (_v).equals("")) ? (-1) : (_yesno(_v))));
_r.Put((Object)("Status"),(Object)(((_yn==1) ? ("Active") : ((_yn==0) ? ("Inactive") : (_v)))));};
// print counts: the print history plus counts carried over from another source
_printed = (int) (0);
_lastts = "";
_p = _ctxpart(_ctx,"prints");
if (_p.ContainsKey((Object)(_key))) { 
_c = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_p.Get((Object)(_key))));
_printed = (int) (_printed+(int)(ui._todouble(_c.Get((Object)("printed")),0)));
_lastts = _db._nz(_c.Get((Object)("last_ts")));};
_p = _ctxpart(_ctx,"carry");
if (_p.ContainsKey((Object)(_key))) { 
_c = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_p.Get((Object)(_key))));
_printed = (int) (_printed+(int)(ui._todouble(_c.Get((Object)("printed")),0)));
if (_db._nz(_c.Get((Object)("last_ts"))).compareTo(_lastts)>0) { 
_lastts = _db._nz(_c.Get((Object)("last_ts")));};};
_r.Put((Object)("PrintCount"),(Object)(_printed));
_r.Put((Object)("LastPrinted"),(Object)(_lastts));
return _r;
    }
    /**
     * One lookup map of a context from _lookupcontext; empty when the context lacks it.
     */
    public Map  _ctxpart(Map _ctx,String _name) throws Exception{
if (_ctx.IsInitialized() && _ctx.Get((Object)(_name)) != null) { 
return (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_ctx.Get((Object)(_name))));};
return Common.createMap(new Object[]{});
    }
    /**
     * Records from an engine sheet: row 0 is the String[] header, then one Object[] per row. The
     * photo cell holds bytes (a partial row has TRUE instead).
     */
    public List  _rowsfrom(List _sheet,String _keycol,int _start,Map _ctx) throws Exception{
List _out = null;
String[] _head = null;
Object[] _row = null;
Map _m = null;
_out = new List();
_out.Initialize();
if (_sheet.getSize()==0) { 
return _out;};
_head = (String[])(_sheet.Get((int) (0)));
for (int _i = 1; _i < _sheet.getSize(); _i++) {
_row = (Object[])(_sheet.Get(_i));
_m = new Map();
_m.Initialize();
for (int _c = 0; _c < _head.length; _c++) {
if (_head[_c].equalsIgnoreCase("photo")) { 
if (_row[_c] instanceof byte[]) { 
_m.Put((Object)("_photo"),_row[_c]);}
else if(Boolean.TRUE.equals(_row[_c])) { 
_m.Put((Object)("HasPhoto"),(Object)(Common.True));};}
else {
_m.Put((Object)(_head[_c]),(Object)(_db._nz(_row[_c])));};
 }
;
_out.Add(_normalise(_m,_keycol,(int) (_start+_i-1),_ctx).getObject());
 }
;
return _out;
    }
    /**
     * Runs once the columns were read from a fresh header: what was worked out from the old
     * columns is dropped.
     */
    public String  _adoptcolumns(Map _src) throws Exception{
_plan = new List();
_hiddensig = "";
return "";
    }
    /**
     * Takes the rows the running fetch has published since the last call, turns them into
     * records and hands them to the pages.
     */
    public String  _pullpartial() throws Exception{
List _p = null;
int _serial = 0;
String[] _head = null;
List _sheet = null;
List _rows = null;
if (Common.Not(_partial.IsInitialized())) { 
return "";};
try { 
_p = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_main._eng.RunMethod("dbFetchPart",new Object[]{(Object)(_partfrom)})));
_serial = (int)(BA.ObjectToNumber(_p.Get((int) (0))));
// only a part started after this fetch began, and for this source
if (_serial<=_partstart || (BA.ObjectToString(_p.Get((int) (1)))).equals(BA.NumberToString(_sourceid()))==Common.False) { 
return "";};
if (_partserial!=-1 && _partserial!=_serial) { 
return "";};
_partserial = _serial;
_ourfetch = Common.True;
if (_p.getSize()<=3) { 
return "";};
_head = (String[])(_p.Get((int) (2)));
if (_sourcecolumns.getSize()==0) { 
for (String _h : _head) {
_sourcecolumns.Add((Object)(_h));
 }
;};
_sheet = new List();
_sheet.Initialize();
_sheet.Add((Object)(_head));
for (int _i = 3; _i < _p.getSize(); _i++) {
_sheet.Add(_p.Get(_i));
 }
;
_rows = _rowsfrom(_sheet,_partkey,_partial.getSize(),_partctx);
_partfrom = (int) (_partfrom+_p.getSize()-3);
_partial.AddAll(_rows);
_main._sourcerowsarrived(this,_rows);
 } 
       catch (Exception e1) {
			ba.setLastException(e1);
Common.LogImpl("015400969","People so far: "+Common.LastException(ba).getMessage(),0);
 };
return "";
    }
    /**
     * While the engine copies a SQLite source file to this PC, shows and updates the copy box.
     * True once the box was shown for this job.
     */
    public boolean  _copyprogress() throws Exception{
List _s = null;
double _done = 0;
double _total = 0;
double _elapsed = 0;
String _detail = "";
try { 
_s = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_main._eng.RunMethod("dbProgress",(Object[]) Common.Null)));
if ((BA.ObjectToString(_s.Get((int) (0)))).equals("copy")==Common.False) { 
return Common.False;};
if (Common.Not(_main._copybox._isshowing)) { 
// hidden by the user: keep loading in the background
if (_main._copybox.IsInitialized() && _main._copybox._washidden) { 
return Common.True;};
_main._copybox._initialize(ba,"Opening "+_name(),"Copying "+BA.ObjectToString(_s.Get((int) (3)))+" to this PC...","A checked copy of the file is kept on this PC, so the list opens quickly next time.");
_main._copybox._show();
};
_done = BA.ObjectToNumber(_s.Get((int) (1)));
_total = BA.ObjectToNumber(_s.Get((int) (2)));
_elapsed = BA.ObjectToNumber(_s.Get((int) (4)));
_detail = _main._mbtext(_done)+BA.ObjectToString(((_total>0) ? (" of "+_main._mbtext(_total)) : ("")));
if (_elapsed>1500 && _done>0 && _total>_done) { 
_detail = _detail+" - about "+_timetext((_total-_done)/(_done/(_elapsed/1000.0)))+" left";};
_main._copybox._update("Copying "+BA.ObjectToString(_s.Get((int) (3)))+" to this PC...",((_total>0) ? (_done/_total) : (-1)),_detail);
return Common.True;
 } 
       catch (Exception e1) {
			ba.setLastException(e1);
Common.LogImpl("015400970","Copy progress: "+Common.LastException(ba).getMessage(),0);
return Common.False;
 }
    }
    public String  _closecopyprogress() throws Exception{
_main._copybox._close();
// the next job shows the box again
_main._copybox._washidden = Common.False;
return "";
    }
    /**
     * Smaller photos can be written back only to a jdbc source that is not a SQLite file and has
     * a photo column the app can write.
     */
    public boolean  _optimisable() throws Exception{
return (_db._nz(_source.Get((Object)("kind")))).equals("jdbc") && _db._nz(_source.Get((Object)("url"))).toLowerCase(Common.stringLocale).startsWith("jdbc:sqlite:")==Common.False && _canwritephoto();
    }
    /**
     * Per PC and per source: the originals of photos replaced by smaller copies.
     */
    public String  _photobackupdir() throws Exception{
return File.Combine(File.Combine(_main._appfolder,"photo-originals"),BA.NumberToString(_sourceid()));
    }
    /**
     * Asks once per source whether the large photos of the last download are saved back as
     * smaller copies, and starts that when the answer is yes.
     */
    public String  _offerphotooptimise() throws Exception{
List _st = null;
long _n = 0L;
String _key = "";
dialog _d = null;
boolean _yes = false;
_st = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_main._eng.RunMethod("dbPhotoStats",(Object[]) Common.Null)));
_n = BA.ObjectToLongNumber(_st.Get((int) (0)));
_key = "photoOptimise."+BA.NumberToString(_sourceid());
// nothing to offer, or already answered
if (_n<=0 || (_db._getsetting(_key,"")).equals("")==Common.False) { 
return "";};
_d = new dialog();
_d._initialize(ba,"Make the photos smaller?","",540.0);
_yes = _d._ask("question",Common.NumberFormat2(_n,1,0,0,Common.True)+" photos in "+Common.QUOTE+_name()+Common.QUOTE+" are large ("+_main._mbtext(BA.ObjectToNumber(_st.Get((int) (1))))+"). Save smaller copies ("+_main._mbtext(BA.ObjectToNumber(_st.Get((int) (2))))+") back into the database, so every PC downloads the list faster? The originals are kept on this PC.","Save smaller photos",Common.False);
_db._putsetting(_key,BA.ObjectToString((_yes ? ("on") : ("off"))));
_audit._rec("Data sources",BA.ObjectToString((_yes ? ("Smaller photos: yes") : ("Smaller photos: no"))),_name(),"answered after a download");
if (_yes) { 
_main._eng.RunMethod("photoOptimiseStart",new Object[]{(Object)(((_db._localget("photoKeep."+BA.NumberToString(_sourceid()),"1")).equals("1") ? (_photobackupdir()) : ("")))});};
return "";
    }
    /**
     * q is already trimmed and lower-cased. Only text values count; internal and colour fields
     * are skipped.
     */
    public boolean  _anyfieldcontains(Map _r,String _q) throws Exception{
String _k = "";
Object _v = null;
for (int _i = 0; _i < _r.getSize(); _i++) {
_k = BA.ObjectToString(_r.GetKeyAt(_i));
_v = _r.GetValueAt(_i);
if (_k.startsWith("_") || (_k).equals("DeptColour") || (_v instanceof String)==Common.False) { 
continue;};
if (((String)(_v)).toLowerCase(Common.stringLocale).contains(_q)) { 
return Common.True;};
 }
;
return Common.False;
    }
    /**
     * An on/off column among the keys, in the sense "on = active" (SetActive writes yes for
     * active); "" if none.
     */
    public String  _activefieldof(Map _fields) throws Exception{
List _names = null;
List _norm = null;
_names = new List();
_names.Initialize();
_norm = new List();
_norm.Initialize();
for (int _i = 0; _i < _fields.getSize(); _i++) {
_names.Add(_fields.GetKeyAt(_i));
_norm.Add((Object)(Common.Regex.Replace("[^a-z0-9]",BA.ObjectToString(_fields.GetKeyAt(_i)).toLowerCase(Common.stringLocale),"")));
 }
;
return _pick(_names,_norm,"active,isactive,enabled,isenabled,current,iscurrent,live,islive");
    }
    /**
     * "" or the reason people of this source can't be archived by site.
     */
    public String  _archiveproblem() throws Exception{
if (_islocal()) { 
return "Archiving by site works on a connected data source with a site column - not on the built-in database";};
if (Common.Not(_canwrite())) { 
return Common.QUOTE+_name()+Common.QUOTE+" can't be changed: "+_writereason();};
if ((_sitefield()).equals("")) { 
return Common.QUOTE+_name()+Common.QUOTE+" has no site column (such as Site, Location or Branch)";};
return "";
    }
    /**
     * Distinct non-blank values of the field in the cache, sorted; uninitialised when there are
     * none or the field must never become a list.
     */
    public List  _choicevalues(String _field) throws Exception{
List _out = null;
Map _seen = null;
Map _r = null;
String _v = "";
_out = new List();
if (_neveralist(_field) || Common.Not(_cache.IsInitialized()) || _cachesourceid!=_sourceid()) { 
return _out;};
_seen = new Map();
_seen.Initialize();
for (int _i = 0; _i < _cache.getSize(); _i++) {
_r = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_cache.Get(_i)));
_v = _db._nz(_r.Get((Object)(_field))).trim();
if ((_v).equals("")==Common.False && Common.Not(_seen.ContainsKey((Object)(_v.toLowerCase(Common.stringLocale))))) { 
_seen.Put((Object)(_v.toLowerCase(Common.stringLocale)),(Object)(_v));};
 }
;
if (_seen.getSize()==0) { 
return _out;};
_out.Initialize();
_out.AddAll(_seen.Values());
_out.SortCaseInsensitive(Common.True);
return _out;
    }
    /**
     * Restored rows (a sheet as the engine fetches it) replace or join the cached rows.
     */
    public String  _addfetched(List _sheet) throws Exception{
List _rows = null;
Map _rec = null;
Map _c = null;
int _at = 0;
if (Common.Not(_cache.IsInitialized()) || _cachesourceid!=_sourceid()) { 
return "";};
_rows = _rowsfrom(_sheet,_keyfield(),_cache.getSize(),_lookupcontext());
for (int _i = 0; _i < _rows.getSize(); _i++) {
_rec = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_rows.Get(_i)));
_at = (int) (-1);
for (int _j = 0; _j < _cache.getSize(); _j++) {
_c = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_cache.Get(_j)));
if (_db._nz(_c.Get((Object)("_key"))).equals(_db._nz(_rec.Get((Object)("_key"))))) { 
_at = _j;
break;};
 }
;
if (_at>=0) { 
_cache.Set(_at,_rec.getObject());}
else {
_cache.Add(_rec.getObject());};
 }
;
return "";
    }
    /**
     * Re-reads print history and carried counts into the cached rows.
     */
    public String  _refreshprintcounts() throws Exception{
Map _ctx = null;
Map _c = null;
Map _rec = null;
if (Common.Not(_cache.IsInitialized()) || _cachesourceid!=_sourceid()) { 
return "";};
_ctx = _lookupcontext();
for (int _i = 0; _i < _cache.getSize(); _i++) {
_c = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_cache.Get(_i)));
if (Common.Not(_c.ContainsKey((Object)("_raw")))) { 
continue;};
_rec = _normalise((Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_c.Get((Object)("_raw")))),_keyfield(),_i,_ctx);
// keyless rows keep the key they were listed under
_rec.Put((Object)("_key"),_c.Get((Object)("_key")));
_cache.Set(_i,_rec.getObject());
 }
;
return "";
    }
    /**
     * Puts the card's issue and expiry dates into the copy sent to the printer, under the app's
     * names and the source's own columns.
     */
    public String  _applycarddates(Map _rec,String _issue,String _expiry) throws Exception{
_rec.Put((Object)("IssueDate"),(Object)(_issue));
_rec.Put((Object)("ExpiryDate"),(Object)(_expiry));
if (_islocal()) { 
_rec.Put((Object)("ValidFrom"),(Object)(_issue));
_rec.Put((Object)("ValidUntil"),(Object)(_expiry));
return "";};
if ((_issuefield()).equals("")==Common.False) { 
_rec.Put((Object)(_issuefield()),(Object)(_issue));};
if ((_expiryfield()).equals("")==Common.False) { 
_rec.Put((Object)(_expiryfield()),(Object)(_expiry));};
return "";
    }
    public Common.ResumableSubWrapper  _addcolumn(String _col) throws Exception{
ResumableSub_AddColumn rsub = new ResumableSub_AddColumn(this,_col);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
    public Common.ResumableSubWrapper  _addcolumnkeeplist(String _col) throws Exception{
ResumableSub_AddColumnKeepList rsub = new ResumableSub_AddColumnKeepList(this,_col);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
    public Common.ResumableSubWrapper  _adddatecolumns() throws Exception{
ResumableSub_AddDateColumns rsub = new ResumableSub_AddDateColumns(this);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
    public Common.ResumableSubWrapper  _archivesite(String _site,String _note) throws Exception{
ResumableSub_ArchiveSite rsub = new ResumableSub_ArchiveSite(this,_site,_note);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
    public Common.ResumableSubWrapper  _dbjob(String _op,List _args) throws Exception{
ResumableSub_DbJob rsub = new ResumableSub_DbJob(this,_op,_args);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
    public Common.ResumableSubWrapper  _deleterecords(List _keys) throws Exception{
ResumableSub_DeleteRecords rsub = new ResumableSub_DeleteRecords(this,_keys);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
    public Common.ResumableSubWrapper  _rdcquery(String _link,String _command) throws Exception{
ResumableSub_RdcQuery rsub = new ResumableSub_RdcQuery(this,_link,_command);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
    public Common.ResumableSubWrapper  _recordbykey(String _key) throws Exception{
ResumableSub_RecordByKey rsub = new ResumableSub_RecordByKey(this,_key);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
    public Common.ResumableSubWrapper  _restorearchived(List _ids) throws Exception{
ResumableSub_RestoreArchived rsub = new ResumableSub_RestoreArchived(this,_ids);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
    public Common.ResumableSubWrapper  _saverecord(String _oldkey,Map _values,Map _original) throws Exception{
ResumableSub_SaveRecord rsub = new ResumableSub_SaveRecord(this,_oldkey,_values,_original);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
    public Common.ResumableSubWrapper  _setactive(String _key,Map _rec,boolean _active) throws Exception{
ResumableSub_SetActive rsub = new ResumableSub_SetActive(this,_key,_rec,_active);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
    public Common.ResumableSubWrapper  _savecarddates(String _key,Map _orig,String _issue,String _expiry) throws Exception{
ResumableSub_SaveCardDates rsub = new ResumableSub_SaveCardDates(this,_key,_orig,_issue,_expiry);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
    /**
     * Only OFFERPHOTOOPTIMISE can be called by name. Any other name returns SubNotFound.
     */
    @Override
	public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "OFFERPHOTOOPTIMISE")) {
return _offerphotooptimise();
}
return BA.SubDelegator.SubNotFound;
	}
/**
 * Resolves to the job's error when the column could not be added, and to "" on success. Callers
 * tell the two apart by that value.
 */
public static class ResumableSub_AddColumn extends BA.ResumableSub {
public ResumableSub_AddColumn(com.elranex.garmedor.datasource parent,String _col) {
this.parent = parent;
this._col = _col;
}
com.elranex.garmedor.datasource parent;
String _col;
Map _job;
boolean _ok = false;
String _q = "";

@Override
public void resume(final BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this,null);
return;

case 0:
this.state = 1;
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, (Object)(parent._dbjob("addcolumn",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(parent._db._nz(parent._source.Get((Object)("driver")))),(Object)(parent._db._nz(parent._source.Get((Object)("url")))),(Object)(parent._db._nz(parent._source.Get((Object)("username")))),(Object)(parent._db._nz(parent._source.Get((Object)("password")))),(Object)(parent._db._nz(parent._source.Get((Object)("query")))),(Object)(_col)}))));
this.state = 7;
return;
case 7:
this.state = 1;
_job = (anywheresoftware.b4a.objects.collections.Map) result[0];
_ok = BA.ObjectToBoolean(_job.Get((Object)("ok")));
break;

case 1:
this.state = 6;
if (anywheresoftware.b4a.keywords.Common.Not(_ok)) { 
this.state = 3;
}
break;

case 3:
this.state = 6;
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this,_job.Get((Object)("error")));
return;

case 6:
this.state = -1;
_q = BA.ObjectToString(_job.Get((Object)("value")));
// Passing true reloads the rows, so the new column comes from the source.
parent._setquery(parent._source,_q,anywheresoftware.b4a.keywords.Common.True);
parent._audit._rec("Data sources","Column added",parent._name(),_col+" column added to the source table and its query");
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this,"");
return;
}
}
}
}

/**
 * Same as AddColumn, but the loaded rows are kept and only the column list is extended.
 */
public static class ResumableSub_AddColumnKeepList extends BA.ResumableSub {
public ResumableSub_AddColumnKeepList(com.elranex.garmedor.datasource parent,String _col) {
this.parent = parent;
this._col = _col;
}
com.elranex.garmedor.datasource parent;
String _col;
Map _job;
boolean _ok = false;
String _q = "";

@Override
public void resume(final BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this,null);
return;

case 0:
this.state = 1;
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, (Object)(parent._dbjob("addcolumn",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(parent._db._nz(parent._source.Get((Object)("driver")))),(Object)(parent._db._nz(parent._source.Get((Object)("url")))),(Object)(parent._db._nz(parent._source.Get((Object)("username")))),(Object)(parent._db._nz(parent._source.Get((Object)("password")))),(Object)(parent._db._nz(parent._source.Get((Object)("query")))),(Object)(_col)}))));
this.state = 13;
return;
case 13:
this.state = 1;
_job = (anywheresoftware.b4a.objects.collections.Map) result[0];
_ok = BA.ObjectToBoolean(_job.Get((Object)("ok")));
break;

case 1:
this.state = 6;
if (anywheresoftware.b4a.keywords.Common.Not(_ok)) { 
this.state = 3;
}
break;

case 3:
this.state = 6;
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this,_job.Get((Object)("error")));
return;

case 6:
this.state = 7;
_q = BA.ObjectToString(_job.Get((Object)("value")));
// keep the loaded list; the new column is only appended to it
parent._setquery(parent._source,_q,anywheresoftware.b4a.keywords.Common.False);
break;

case 7:
this.state = 12;
// Appended only when absent, so repeating the call does not list the column twice.
if (anywheresoftware.b4a.keywords.Common.Not(parent._hasfield(parent._sourcecolumns,_col))) { 
this.state = 9;
}
break;

case 9:
this.state = 12;
parent._sourcecolumns.Add((Object)(_col));
break;

case 12:
this.state = -1;
parent._audit._rec("Data sources","Column added",parent._name(),_col+" column added to the source table and its query (Copy cardholders)");
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this,"");
return;
}
}
}
}

// Adds missing IssueDate / ExpiryDate columns, then reloads the field names if none are known yet.
public static class ResumableSub_AddDateColumns extends BA.ResumableSub {
    public ResumableSub_AddDateColumns(com.elranex.garmedor.datasource parent) {
        this.parent = parent;
    }
    com.elranex.garmedor.datasource parent;
    boolean _needissue = false;
    boolean _needexpiry = false;
    String _err1 = "";
    String _err2 = "";
    anywheresoftware.b4a.objects.collections.List _names = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
            Common.ReturnFromResumableSub(this,null);return;
            case 0:
                this.state = 1;
                // Both checks run before any column is added. An empty field name means that
                // column is treated as missing.
                _needissue = parent._issuefield().equals("");
                _needexpiry = parent._expiryfield().equals("");
                 if (true) break;
            case 1:
                this.state = 10;
                if (_needissue) { 
                    this.state = 3;
                }if (true) break;
            case 3:
                this.state = 4;
                Common.WaitFor("complete", ba, this, parent._addcolumn("IssueDate"));
                this.state = 23;
                return;
            case 4:
                this.state = 9;
                // If adding IssueDate fails, its message is returned straight away and ExpiryDate
                // is not attempted.
                if (_err1.equals("") == false) { 
                    this.state = 6;
                }if (true) break;
            case 6:
                this.state = 9;
                if (true) {
                    Common.ReturnFromResumableSub(this,_err1);return;
                }
                 if (true) break;
            case 9:
                this.state = 10;
                 if (true) break;
            case 10:
                this.state = 19;
                if (_needexpiry) { 
                    this.state = 12;
                }if (true) break;
            case 12:
                this.state = 13;
                Common.WaitFor("complete", ba, this, parent._addcolumn("ExpiryDate"));
                this.state = 24;
                return;
            case 13:
                this.state = 18;
                if (_err2.equals("") == false) { 
                    this.state = 15;
                }if (true) break;
            case 15:
                this.state = 18;
                if (true) {
                    Common.ReturnFromResumableSub(this,_err2);return;
                }
                 if (true) break;
            case 18:
                this.state = 19;
                 if (true) break;
            case 19:
                this.state = 22;
                // Field names are reloaded only when none are known. A list that already has
                // entries is left as it is.
                if (parent._sourcecolumns.getSize() == 0) { 
                    this.state = 21;
                }if (true) break;
            case 21:
                this.state = 22;
                Common.WaitFor("complete", ba, this, parent._loadfieldnames());
                this.state = 25;
                return;
            case 22:
                this.state = -1;
                if (true) {
                    // An empty string means both columns are present or were added.
                    Common.ReturnFromResumableSub(this,"");return;
                }
                if (true) break;
            case 23:
                this.state = 4;
                _err1 = (String) result[0];
                ;
                 if (true) break;

            case 24:
                this.state = 13;
                _err2 = (String) result[0];
                ;
                 if (true) break;

            case 25:
                this.state = 22;
                _names = (anywheresoftware.b4a.objects.collections.List) result[0];
                ;
                 if (true) break;
            }
        }
    }
}public static class ResumableSub_ArchiveSite extends BA.ResumableSub {
    /**
     * Archives the rows of one site through an "archive" job, then writes an audit entry and
     * notifies main. If _archiveproblem gives a reason, no job starts.
     */
    public ResumableSub_ArchiveSite(com.elranex.garmedor.datasource parent,String _site,String _note) {
        this.parent = parent;
        this._site = _site;
        this._note = _note;
    }
    com.elranex.garmedor.datasource parent;
    String _site;
    String _note;
    String _why = "";
    anywheresoftware.b4a.objects.collections.Map _job = null;
    boolean _ok = false;
    anywheresoftware.b4a.objects.collections.List _res = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
        try {
            switch (state) {
                case -1:
            Common.ReturnFromResumableSub(this,null);return;
            case 0:
                this.state = 1;
                _why = parent._archiveproblem();
                 if (true) break;
            case 1:
                this.state = 6;
                if (_why.equals("") == false) { 
                    this.state = 3;
                }if (true) break;
            case 3:
                this.state = 6;
                if (true) {
                    // This map has the same ok/value/error shape as a DbJob result, so callers can
                    // handle both the same way.
                    Common.ReturnFromResumableSub(this,anywheresoftware.b4a.keywords.Common.createMap(new Object[] {"ok",(Object)(Common.False),"value",(Object)(Common.Null),"error",(Object)(_why)}));return;
                }
                 if (true) break;
            case 6:
                this.state = 7;
                // A positional argument list, so the order matters to the receiver. It holds the
                // five source settings, then the key and site fields, site, archive file, local
                // database path, source id, name, note and user.
                Common.WaitFor("complete", ba, this, parent._dbjob("archive",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[] {(Object)(parent._db._nz(parent._source.Get((Object)("driver")))),(Object)(parent._db._nz(parent._source.Get((Object)("url")))),(Object)(parent._db._nz(parent._source.Get((Object)("username")))),(Object)(parent._db._nz(parent._source.Get((Object)("password")))),(Object)(parent._db._nz(parent._source.Get((Object)("query")))),(Object)(parent._keyfield()),(Object)(parent._sitefield()),(Object)(_site),(Object)(parent._archive._filepath()),(Object)(Common.File.Combine(parent._db._datadir,"garmedor.db")),(Object)(parent._sourceid()),(Object)(parent._name()),(Object)(_note),(Object)(parent._db._currentuser())})));
                this.state = 17;
                return;
            case 7:
                this.state = 16;
                if (_ok) { 
                    this.state = 9;
                }if (true) break;
            case 9:
                this.state = 10;
                if (true) break;
            case 10:
                this.state = 15;
                // Errors in the audit or the main callback are only logged. The job map is still
                // returned with ok true, because the archive itself succeeded.
                this.catchState = 14;
                this.state = 12;
                if (true) break;
            case 12:
                this.state = 15;
                this.catchState = 14;
                _res = new anywheresoftware.b4a.objects.collections.List();
                // On success the value is a list. Index 0 is the count reported as moved, and
                // index 2 is passed to _afterarchive as an int.
                _res = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_job.Get((Object)("value"))));
                // An empty site is recorded as "(no site)". The note is added after " - " only
                // when it is not empty.
                parent._audit._rec("Archive","Site archived",BA.ObjectToString((_site.equals("") ? "(no site)" : _site)),parent._name()+": "+BA.ObjectToString(_res.Get((int) (0)))+" people moved to the archive"+BA.ObjectToString((_note.equals("") ? "" : " - "+_note)));
                parent._main._afterarchive(parent._sourceid(),_site,(int) (BA.ObjectToNumber(_res.Get((int) (2)))));
                 if (true) break;
            case 14:
                this.state = 15;
                this.catchState = 0;
                Common.LogImpl("014614541","After archive: "+Common.LastException(ba).getMessage(),0);
                 if (true) break;
            case 15:
                this.state = 16;
                this.catchState = 0;
                 if (true) break;
            case 16:
                this.state = -1;
                if (true) {
                    Common.ReturnFromResumableSub(this,_job);return;
                }
                 if (true) break;
            case 17:
                this.state = 7;
                _job = (anywheresoftware.b4a.objects.collections.Map) result[0];
                ;
                _ok = BA.ObjectToBoolean(_job.Get((Object)("ok")));
                 if (true) break;
            }
        } 
       catch (Exception e) {
            // A catchState of 0 means no try block is active, so the exception goes to the caller.
            // Otherwise the sub resumes at the catch state with the exception stored as
            // LastException.
            if (this.catchState == 0)
                throw e;
            this.state = this.catchState;
			ba.setLastException(e);}
        }
    }
}
// Starts a database job in the engine, polls until it is done and returns a map with ok, value and error.
public static class ResumableSub_DbJob extends BA.ResumableSub {
    public ResumableSub_DbJob(com.elranex.garmedor.datasource parent,String _op,anywheresoftware.b4a.objects.collections.List _args) {
        this.parent = parent;
        this._op = _op;
        this._args = _args;
    }
    com.elranex.garmedor.datasource parent;
    String _op;
    anywheresoftware.b4a.objects.collections.List _args;
    boolean _writes = false;
    int _id = 0;
    boolean _finished = false;
    int _polls = 0;
    boolean _openedbox = false;
    Map _res = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
        try {
            switch (state) {
                case -1:
            Common.ReturnFromResumableSub(this,null);return;
            case 0:
                this.state = 1;
                // These ops change data. The same flag goes to both _activitybegin and
                // _activityend so the two calls match.
                _writes = _op.equals("save") || _op.equals("delete") || _op.equals("addcolumn") || _op.equals("insertmany") || _op.equals("archive") || _op.equals("restore");
                parent._main._activitybegin(_writes);
                // The returned id identifies this job in the later dbDone and dbResult calls.
                _id = (int) (BA.ObjectToNumber(parent._main._eng.RunMethod("dbStart",new Object[] {(Object)(_op),_args.getObject()})));
                _finished = Common.False;
                _polls = 0;
                _openedbox = Common.False;
                 if (true) break;
            case 1:
                this.state = 20;
                if (_finished == Common.False) { 
                    this.state = 3;
                }if (true) break;
            case 3:
                this.state = 4;
                // The job is checked every 30 ms.
                Common.Sleep(ba, this, 30);
                this.state = 38;
                return;
            case 4:
                this.state = 19;
                // _polls goes up after each dbDone, so these checks first run at poll 10 and then
                // every 10 polls, about every 300 ms. They are skipped once the job has finished.
                if (_finished == Common.False && _polls % 10==0) { 
                    this.state = 6;
                }if (true) break;
            case 6:
                this.state = 7;
                if (true) break;
            case 7:
                this.state = 12;
                if (parent._copyprogress()) { 
                    this.state = 9;
                }if (true) break;
            case 9:
                this.state = 12;
                // This flag stays set once the progress box has shown. The box is then closed
                // after the job, even if later checks return false.
                _openedbox = Common.True;
                 if (true) break;
            case 12:
                this.state = 13;
                if (true) break;
            case 13:
                this.state = 18;
                if (_op.equals("fetch") && parent._downloading) { 
                    this.state = 15;
                }if (true) break;
            case 15:
                this.state = 18;
                parent._downloadstep();
                 if (true) break;
            case 18:
                this.state = 19;
                 if (true) break;
            case 19:
                this.state = 1;
                 if (true) break;
            case 20:
                this.state = 25;
                // A download fetch gets one last _pullpartial after the job completes.
                if (_op.equals("fetch") && parent._downloading) { 
                    this.state = 22;
                }if (true) break;
            case 22:
                this.state = 25;
                parent._pullpartial();
                 if (true) break;
            case 25:
                this.state = 26;
                if (true) break;
            case 26:
                this.state = 31;
                if (_openedbox) { 
                    this.state = 28;
                }if (true) break;
            case 28:
                this.state = 31;
                parent._closecopyprogress();
                 if (true) break;
            case 31:
                this.state = 32;
                _res = new Map();
                // The defaults are ok false and an empty error. Callers always get all three keys.
                _res = Common.createMap(new Object[] {"ok",(Object)(Common.False),"value",(Object)(Common.Null),"error",(Object)("")});
                 if (true) break;
            case 32:
                this.state = 37;
                this.catchState = 36;
                this.state = 34;
                if (true) break;
            case 34:
                this.state = 37;
                this.catchState = 36;
                _res.Put((Object)("value"),parent._main._eng.RunMethod("dbResult",new Object[] {(Object)(_id)}));
                // ok is set only after dbResult returns, so if dbResult throws, ok stays false and
                // the error is filled in.
                _res.Put((Object)("ok"),(Object)(Common.True));
                 if (true) break;
            case 36:
                this.state = 37;
                this.catchState = 0;
                // The "java.lang.RuntimeException: " prefix is removed so only the engine's
                // message is shown.
                _res.Put((Object)("error"),(Object)(Common.LastException(ba).getMessage().replace("java.lang.RuntimeException: ","")));
                 if (true) break;
            case 37:
                this.state = -1;
                this.catchState = 0;
                // This is reached on both success and failure, with an empty error on success, so
                // every _activitybegin is matched.
                parent._main._activityend(_writes,BA.ObjectToString(_res.Get((Object)("error"))));
                if (true) {
                    Common.ReturnFromResumableSub(this,_res);return;
                }
                if (true) break;
            case 38:
                this.state = 4;
                _finished = BA.ObjectToBoolean(parent._main._eng.RunMethod("dbDone",new Object[] {(Object)(_id)}));
                _polls++;
                 if (true) break;
            }
        } 
       catch (Exception e) {
            if (this.catchState == 0)
                throw e;
            this.state = this.catchState;
			ba.setLastException(e);}
        }
    }
}public static class ResumableSub_DeleteRecords extends BA.ResumableSub {
    /**
     * Deletes the given keys, either queued in the outbox or run now as a "delete" job. It then
     * drops the keys from the cache and the photo store, audits the delete and returns "" or an
     * error message.
     */
    public ResumableSub_DeleteRecords(com.elranex.garmedor.datasource parent,anywheresoftware.b4a.objects.collections.List _keys) {
        this.parent = parent;
        this._keys = _keys;
    }
    com.elranex.garmedor.datasource parent;
    anywheresoftware.b4a.objects.collections.List _keys;
    anywheresoftware.b4a.objects.collections.List _send = null;
    String _k0 = "";
    anywheresoftware.b4a.objects.collections.Map _job = null;
    boolean _ok = false;
    int _i = 0;
    anywheresoftware.b4a.objects.collections.Map _c = null;
    String _k = "";
    anywheresoftware.b4a.BA.IterableList group3;
    int index3;
    int groupLen3;
    int step17;
    int limit17;
    anywheresoftware.b4a.BA.IterableList group21;
    int index21;
    int groupLen21;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
        try {
            switch (state) {
                case -1:
            Common.ReturnFromResumableSub(this,null);return;
            case 0:
                this.state = 1;
                _send = new anywheresoftware.b4a.objects.collections.List();
                _send.Initialize();
                 if (true) break;
            case 1:
                this.state = 4;
                group3 = _keys;
                index3 = 0;
                groupLen3 = group3.getSize();
                this.state = 34;
                 if (true) break;
            case 3:
                this.state = 35;
                // The engine gets the row keys from _rowkeyfor. The cache and photo updates below
                // use the original keys.
                _send.Add((Object)(parent._rowkeyfor(_k0)));
                 if (true) break;
            case 4:
                this.state = 21;
                // When queued, the delete is stored in the outbox rather than run now. The cache
                // and photos are still updated right away.
                if (parent._queued()) { 
                    this.state = 6;
                }else {
                    this.state = 14;
                }if (true) break;
            case 6:
                this.state = 7;
                if (true) break;
            case 7:
                this.state = 12;
                this.catchState = 11;
                this.state = 9;
                if (true) break;
            case 9:
                this.state = 12;
                this.catchState = 11;
                parent._main._eng.RunMethod("outboxAdd",new Object[] {(Object)(parent._sourceid()),(Object)("delete"),(Object)(""),(Object)(""),(Object)(Common.Null),(Object)(Common.Null),(Object)(_send.getObject()),(Object)("delete "+BA.NumberToString(_keys.getSize())+BA.ObjectToString((_keys.getSize()==1 ? " person" : " people")))});
                 if (true) break;
            case 11:
                this.state = 12;
                this.catchState = 0;
                // If adding to the outbox fails, its message is returned and the cache is left as
                // it was.
                Common.ReturnFromResumableSub(this,Common.LastException(ba).getMessage());return;
            case 12:
                this.state = 21;
                this.catchState = 0;
                if (true) break;
            case 14:
                this.state = 15;
                Common.WaitFor("complete", ba, this, parent._dbjob("delete",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[] {(Object)(parent._db._nz(parent._source.Get((Object)("driver")))),(Object)(parent._db._nz(parent._source.Get((Object)("url")))),(Object)(parent._db._nz(parent._source.Get((Object)("username")))),(Object)(parent._db._nz(parent._source.Get((Object)("password")))),(Object)(parent._db._nz(parent._source.Get((Object)("query")))),(Object)(parent._keyfield()),(Object)(_send.getObject())})));
                this.state = 36;
                return;
            case 15:
                this.state = 20;
                if (_ok==Common.False) { 
                    this.state = 17;
                }if (true) break;
            case 17:
                this.state = 20;
                if (true) {
                    // If the job fails, its error is returned and the cache and photos are not
                    // changed.
                    Common.ReturnFromResumableSub(this,_job.Get((Object)("error")));return;
                }
                 if (true) break;
            case 20:
                this.state = 21;
                 if (true) break;
            case 21:
                this.state = 30;
                step17 = -1;
                limit17 = (int) (0);
                // The cache is walked from the last index down to 0, so RemoveAt does not shift
                // rows that are still to be checked. With 3 rows the order is 2, 1, 0.
                _i = (int) (parent._cache.getSize()-1);
                this.state = 37;
                 if (true) break;
            case 23:
                this.state = 24;
                _c = new anywheresoftware.b4a.objects.collections.Map();
                _c = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(parent._cache.Get(_i)));
                 if (true) break;
            case 24:
                this.state = 29;
                if (_keys.IndexOf((Object)(parent._db._nz(_c.Get((Object)("_key")))))>=0) { 
                    this.state = 26;
                }if (true) break;
            case 26:
                this.state = 29;
                parent._cache.RemoveAt(_i);
                 if (true) break;
            case 29:
                this.state = 38;
                 if (true) break;
            case 30:
                this.state = 33;
                group21 = _keys;
                index21 = 0;
                groupLen21 = group21.getSize();
                this.state = 39;
                 if (true) break;
            case 32:
                this.state = 40;
                // Null photo bytes are stored for every requested key, whether or not a matching
                // row was in the cache.
                parent._db._setcachedphoto(parent._sourceid(),_k,(byte[])(Common.Null));
                 if (true) break;
            case 33:
                this.state = -1;
                // The key text in the audit is cut to 500 characters. "person" is used only when
                // exactly one key is given.
                parent._audit._rec("Cardholders","Deleted",BA.NumberToString(_keys.getSize())+BA.ObjectToString((_keys.getSize()==1 ? " person" : " people")),parent._name()+": keys "+parent._db._cut(parent._ui._nz(_keys.getObject()),(int) (500)));
                if (true) {
                    // An empty key list still sends the delete and records "0 people".
                    Common.ReturnFromResumableSub(this,"");return;
                }
                if (true) break;
            case 34:
                this.state = 4;
                if (index3 < groupLen3) {
                    this.state = 3;
                    _k0 = BA.ObjectToString(group3.Get(index3));}
                if (true) break;
            case 35:
                this.state = 34;
                index3++;
                if (true) break;
            case 36:
                this.state = 15;
                _job = (anywheresoftware.b4a.objects.collections.Map) result[0];
                ;
                _ok = BA.ObjectToBoolean(_job.Get((Object)("ok")));
                 if (true) break;
            case 37:
                this.state = 30;
                if ((step17 > 0 && (_i <= limit17)) || (step17 < 0 && (_i >= limit17))) { 
                    this.state = 23;
                }if (true) break;
            case 38:
                this.state = 37;
                _i = _i + step17 ;
                 if (true) break;
            case 39:
                this.state = 33;
                if (index21 < groupLen21) {
                    this.state = 32;
                    _k = BA.ObjectToString(group21.Get(index21));}
                if (true) break;
            case 40:
                this.state = 39;
                index21++;
                if (true) break;
            }
        } 
       catch (Exception e) {
            if (this.catchState == 0)
                throw e;
            this.state = this.catchState;
			ba.setLastException(e);}
        }
    }
}

    /**
     * Fetches all rows of an external source as a state machine that can pause at each WaitFor.
     * Kinds "jrdc2" and "jdbc" are read; any other kind completes with an empty list. Failures are
     * written to _lasterror and the rows read so far are returned, so the caller always gets a
     * list.
     */
    public static class ResumableSub_FetchExternal extends BA.ResumableSub {
        datasource parent;
        Map _src;
        List _rows = null;
        String _kind = "";
        String _keycol = "";
        Map _ctx = null;
        main._dbresult _res;
        String _colname = "";
        Object _rowobj = null;
        Object[] _row = null;
        Map _m2 = null;
        String _col2 = "";
        int _idx = 0;
        long _fetchstart = 0L;
        List _pg0 = null;
        boolean _optimise = false;
        String _keepin = "";
        Map _job;
        boolean _ok = false;
        List _data = null;
        String[] _head = null;
        String _h = "";
        BA.IterableList _colkeys;
        int _colindex;
        int _colcount;
        BA.IterableList _rowlist;
        int _rowindex;
        int _rowcount;
        BA.IterableList _cellkeys;
        int _cellindex;
        int _cellcount;
        String[] _headarr;
        int _headindex;
        int _headcount;

        public ResumableSub_FetchExternal(datasource parent, Map _src) {
            this.parent = parent;
            this._src = _src;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            // States run while catchState is non-zero jump to catchState when they throw. With
            // catchState 0 the exception leaves the sub.
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                Common.ReturnFromResumableSub(this, null);
                                return;
                            case 0:
                                state = 1;
                                _rows = new List();
                                _rows.Initialize();
                                // Cleared first so a stale message from an earlier fetch is never
                                // read as this run's error.
                                this.parent._lasterror = "";
                                _kind = db._nz(_src.Get("kind"));
                                _keycol = db._nz(_src.Get("key_field"));
                                continue;
                            case 1:
                                state = 6;
                                // A blank key_field falls back to "EmployeeID".
                                if (_keycol.equals("")) {
                                    state = 3;
                                }
                                continue;
                            case 3:
                                state = 6;
                                _keycol = "EmployeeID";
                                continue;
                            case 6:
                                state = 7;
                                _ctx = new Map();
                                continue;
                            case 7:
                                // Only the lookup-context call is guarded, so a lookup failure
                                // cannot stop the fetch.
                                state = 12;
                                catchState = 11;
                                state = 9;
                                continue;
                            case 9:
                                state = 12;
                                catchState = 11;
                                _ctx = this.parent._lookupcontext();
                                continue;
                            case 11:
                                // lookups failed: carry on with empty lookup maps
                                state = 12;
                                catchState = 0;
                                diag._add("Source", "lookups failed: " + Common.LastException(ba).getMessage());
                                // The fallback keeps the same four keys as a normal context, each
                                // with an empty map, so _normalise sees the same shape either way.
                                _ctx = Common.createMap(new Object[] {
                                        "depts", Common.createMap(new Object[0]).getObject(),
                                        "photos", Common.createMap(new Object[0]).getObject(),
                                        "prints", Common.createMap(new Object[0]).getObject(),
                                        "carry", Common.createMap(new Object[0]).getObject() });
                                continue;
                            case 12:
                                state = 41;
                                catchState = 0;
                                if (_kind.equals("jrdc2")) {
                                    state = 14;
                                }
                                continue;
                            case 14:
                                state = 15;
                                // The reply is stored in state 78, which then goes on to state 15.
                                Common.WaitFor("complete", ba, this, this.parent._rdcquery(
                                        db._nz(_src.Get("url")), db._nz(_src.Get("query"))));
                                state = 78;
                                return;
                            case 15:
                                state = 18;
                                // An uninitialised result counts as no reply: the empty list is
                                // returned with an error set.
                                if (!_res.IsInitialized) {
                                    state = 17;
                                }
                                continue;
                            case 17:
                                state = 18;
                                this.parent._lasterror = "no answer from the jRDC2 server";
                                Common.ReturnFromResumableSub(this, _rows);
                                return;
                            case 18:
                                state = 40;
                                catchState = 39;
                                state = 20;
                                continue;
                            case 20:
                                state = 21;
                                catchState = 39;
                                // Column names are rebuilt from this result only.
                                this.parent._sourcecolumns.Initialize();
                                continue;
                            case 21:
                                state = 24;
                                // Columns maps each column name to its position in the row array,
                                // which is how state 29 finds each cell.
                                _colkeys = _res.Columns.Keys();
                                _colindex = 0;
                                _colcount = _colkeys.getSize();
                                state = 79;
                                continue;
                            case 23:
                                state = 80;
                                this.parent._sourcecolumns.Add(_colname);
                                continue;
                            case 24:
                                state = 37;
                                _rowlist = _res.Rows;
                                _rowindex = 0;
                                _rowcount = _rowlist.getSize();
                                state = 81;
                                continue;
                            case 26:
                                state = 27;
                                // Each jRDC2 row is an Object array indexed by the column
                                // positions.
                                _row = (Object[]) _rowobj;
                                _m2 = new Map();
                                _m2.Initialize();
                                continue;
                            case 27:
                                state = 36;
                                _cellkeys = _res.Columns.Keys();
                                _cellindex = 0;
                                _cellcount = _cellkeys.getSize();
                                state = 83;
                                continue;
                            case 29:
                                state = 30;
                                _idx = (int) BA.ObjectToNumber(_res.Columns.Get(_col2));
                                continue;
                            case 30:
                                state = 35;
                                // The photo column is matched ignoring case and is stored under
                                // "_photo" without going through db._nz. All other cells are
                                // passed through db._nz.
                                if (_col2.toLowerCase(Common.stringLocale).equals("photo")) {
                                    state = 32;
                                    continue;
                                }
                                state = 34;
                                continue;
                            case 32:
                                // photo column keeps its raw value
                                state = 35;
                                _m2.Put("_photo", _row[_idx]);
                                continue;
                            case 34:
                                state = 35;
                                _m2.Put(_col2, db._nz(_row[_idx]));
                                continue;
                            case 35:
                                state = 84;
                                continue;
                            case 36:
                                state = 82;
                                // The row's 0-based position is the list size before the add. For
                                // the third row this is 2.
                                _rows.Add(this.parent._normalise(_m2, _keycol, _rows.getSize(), _ctx).getObject());
                                continue;
                            case 37:
                                state = 40;
                                continue;
                            case 39:
                                state = 40;
                                catchState = 0;
                                // A failure part way through keeps the rows already added and
                                // returns them together with the error text.
                                diag._add("Source", "rows could not be read: " + Common.LastException(ba).getMessage());
                                this.parent._lasterror = Common.LastException(ba).getMessage();
                                continue;
                            case 40:
                                state = 41;
                                catchState = 0;
                                Common.ReturnFromResumableSub(this, _rows);
                                return;
                            case 41:
                                state = 46;
                                // Any kind other than "jdbc" ends here with an empty list,
                                // including kinds that are empty or unknown.
                                if (!_kind.equals("jdbc")) {
                                    state = 43;
                                }
                                continue;
                            case 43:
                                state = 46;
                                Common.ReturnFromResumableSub(this, _rows);
                                return;
                            case 46:
                                state = 47;
                                _fetchstart = DateTime.getNow();
                                _pg0 = new List();
                                _pg0 = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                        (java.util.List) main._eng.RunMethod("dbProgress", (Object[]) Common.Null));
                                // The partial-download fields are reset before the job starts.
                                // partstart is read from index 10 of the list returned by
                                // dbProgress. The context and key column are kept on the instance
                                // for the length of the download.
                                this.parent._partstart = (int) BA.ObjectToNumber(_pg0.Get(10));
                                this.parent._partserial = -1;
                                this.parent._partfrom = 0;
                                this.parent._partial.Initialize();
                                this.parent._partctx = _ctx;
                                this.parent._partkey = _keycol;
                                this.parent._ourfetch = false;
                                this.parent._downloading = true;
                                // Photo optimisation is used only when the source allows it and
                                // the "photoOptimise.<source id>" setting is exactly "on".
                                _optimise = this.parent._optimisable()
                                        && db._getsetting("photoOptimise." + BA.NumberToString(this.parent._sourceid()), "")
                                                .equals("on");
                                _keepin = "";
                                continue;
                            case 47:
                                state = 52;
                                // A photo backup folder is passed only when optimising and the
                                // local "photoKeep.<source id>" value is "1". It counts as "1"
                                // when it was never set.
                                if (_optimise && db._localget("photoKeep." + BA.NumberToString(this.parent._sourceid()), "1")
                                        .equals("1")) {
                                    state = 49;
                                }
                                continue;
                            case 49:
                                state = 52;
                                _keepin = this.parent._photobackupdir();
                                continue;
                            case 52:
                                state = 53;
                                // The job reads these arguments by position, so their order must
                                // not change.
                                Common.WaitFor("complete", ba, this, this.parent._dbjob("fetch", Common.ArrayToList(new Object[] {
                                        db._nz(_src.Get("driver")),
                                        db._nz(_src.Get("url")),
                                        db._nz(_src.Get("username")),
                                        db._nz(_src.Get("password")),
                                        db._nz(_src.Get("query")),
                                        false,
                                        1200,
                                        this.parent._sourceid(),
                                        this.parent._keyfield(),
                                        "Department",
                                        true,
                                        _optimise,
                                        _keepin,
                                        this.parent._name() })));
                                state = 85;
                                return;
                            case 53:
                                state = 58;
                                catchState = 57;
                                state = 55;
                                continue;
                            case 55:
                                state = 58;
                                catchState = 57;
                                // Clearing the partial parts is best effort. A failure is only
                                // logged and the fetch carries on.
                                main._eng.RunMethod("dbFetchPartClear", new Object[] { this.parent._partserial });
                                continue;
                            case 57:
                                state = 58;
                                catchState = 0;
                                Common.LogImpl("015925319", "People so far: " + Common.LastException(ba).getMessage(), 0);
                                continue;
                            case 58:
                                state = 59;
                                catchState = 0;
                                // The partial rows are dropped and the download view is told the
                                // fetch is done before the result is checked, so this also happens
                                // when the job failed.
                                this.parent._partial.Initialize();
                                main._showdownload(Common.createMap(new Object[] { "ds", this.parent, "done", true }));
                                _ok = BA.ObjectToBoolean(_job.Get("ok"));
                                continue;
                            case 59:
                                state = 62;
                                // When the job fails, the error is logged, stored and shown to the
                                // user, and the empty list is returned.
                                if (!_ok) {
                                    state = 61;
                                }
                                continue;
                            case 61:
                                state = 62;
                                diag._add("Source", "error: " + BA.ObjectToString(_job.Get("error")));
                                this.parent._lasterror = BA.ObjectToString(_job.Get("error"));
                                main._toast("Data source error: " + BA.ObjectToString(_job.Get("error")), "error");
                                Common.ReturnFromResumableSub(this, _rows);
                                return;
                            case 62:
                                // offer photo optimisation once, when it has never been chosen
                                state = 67;
                                // The offer is made only while "photoOptimise.<source id>" is
                                // still empty. Once the setting holds any value, it is not offered
                                // again.
                                if (!_optimise && this.parent._optimisable()
                                        && db._getsetting("photoOptimise." + BA.NumberToString(this.parent._sourceid()), "")
                                                .equals("")) {
                                    state = 64;
                                }
                                continue;
                            case 64:
                                state = 67;
                                // CallSubDelayed runs OfferPhotoOptimise later, so it does not
                                // hold up the rows being returned.
                                Common.CallSubDelayed(ba, this.parent, "OfferPhotoOptimise");
                                continue;
                            case 67:
                                state = 68;
                                continue;
                            case 68:
                                state = 77;
                                catchState = 76;
                                state = 70;
                                continue;
                            case 70:
                                // first element of the fetched data is the header row
                                state = 71;
                                catchState = 76;
                                _data = new List();
                                _data = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                        (java.util.List) _job.Get("value"));
                                // If the job returns no data, Get(0) throws. This is caught in
                                // state 76 and the empty list is returned.
                                _head = (String[]) _data.Get(0);
                                this.parent._sourcecolumns.Initialize();
                                continue;
                            case 71:
                                state = 74;
                                _headarr = _head;
                                _headindex = 0;
                                _headcount = _headarr.length;
                                state = 86;
                                continue;
                            case 73:
                                state = 87;
                                this.parent._sourcecolumns.Add(_h);
                                continue;
                            case 74:
                                state = 77;
                                // The source columns are filled from the header before
                                // _adoptcolumns and _rowsfrom run.
                                this.parent._adoptcolumns(_src);
                                // _rowsfrom gets the whole list, header included, and _rows is
                                // replaced only if it succeeds.
                                _rows = this.parent._rowsfrom(_data, _keycol, 0, _ctx);
                                // The elapsed time is shown with exactly one decimal. For example,
                                // 12000 ms appears as "12.0 s".
                                diag._add("Source", db._nz(_src.Get("name")) + ": " + BA.NumberToString(_rows.getSize())
                                        + " people loaded in "
                                        + Common.NumberFormat2((DateTime.getNow() - _fetchstart) / 1000.0, 1, 1, 1, false)
                                        + " s (copy + read in the log lines above), " + diag._memorytext());
                                continue;
                            case 76:
                                state = 77;
                                catchState = 0;
                                diag._add("Source", "rows could not be read: " + Common.LastException(ba).getMessage());
                                // If the failure came from _rowsfrom, _rows is still the empty
                                // list from the start of the fetch.
                                this.parent._lasterror = Common.LastException(ba).getMessage();
                                continue;
                            case 77:
                                state = -1;
                                catchState = 0;
                                Common.ReturnFromResumableSub(this, _rows);
                                return;
                            case 78:
                                state = 15;
                                _res = (main._dbresult) result[0];
                                continue;
                            case 79:
                                state = 24;
                                if (_colindex < _colcount) {
                                    state = 23;
                                    _colname = BA.ObjectToString(_colkeys.Get(_colindex));
                                }
                                continue;
                            case 80:
                                state = 79;
                                _colindex++;
                                continue;
                            case 81:
                                state = 37;
                                if (_rowindex < _rowcount) {
                                    state = 26;
                                    _rowobj = _rowlist.Get(_rowindex);
                                }
                                continue;
                            case 82:
                                state = 81;
                                _rowindex++;
                                continue;
                            case 83:
                                state = 36;
                                if (_cellindex < _cellcount) {
                                    state = 29;
                                    _col2 = BA.ObjectToString(_cellkeys.Get(_cellindex));
                                }
                                continue;
                            case 84:
                                state = 83;
                                _cellindex++;
                                continue;
                            // _downloading is cleared here, right when the result arrives, so it
                            // is already false when the success or failure paths run.
                            case 85:
                                state = 53;
                                _job = (Map) result[0];
                                this.parent._downloading = false;
                                continue;
                            case 86:
                                state = 74;
                                if (_headindex < _headcount) {
                                    state = 73;
                                    _h = _headarr[_headindex];
                                }
                                continue;
                            case 87:
                                state = 86;
                                _headindex++;
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }

    /**
     * Returns the record whose EmployeeID matches, or _none when none is found. _none is created
     * but never initialised in this method.
     */
    public static class ResumableSub_FindByEmployeeId extends BA.ResumableSub {
        datasource parent;
        String _empid;
        Map _none = null;
        String _e = "";
        int _id = 0;
        Map _one;
        List _rows;
        Map _r = null;
        BA.IterableList _rowlist;
        int _rowindex;
        int _rowcount;

        public ResumableSub_FindByEmployeeId(datasource parent, String _empid) {
            this.parent = parent;
            this._empid = _empid;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        _none = new Map();
                        // The ID is trimmed before use. An empty or all-blank ID returns _none
                        // without any query.
                        _e = _empid.trim();
                        continue;
                    case 1:
                        state = 6;
                        if (_e.equals("")) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 6:
                        state = 7;
                        continue;
                    case 7:
                        state = 16;
                        // A local source looks the holder up by ID. Every other source loads all
                        // records and scans them.
                        if (this.parent._islocal()) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        // local source: look the holder up directly
                        state = 10;
                        _id = db._findholderbyemployeeid(_e);
                        continue;
                    case 10:
                        state = 15;
                        // An ID of 0 or below means the holder was not found.
                        if (_id <= 0) {
                            state = 12;
                        }
                        continue;
                    case 12:
                        state = 15;
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 15:
                        state = 16;
                        // The record found by key is returned exactly as _recordbykey delivers it.
                        Common.WaitFor("complete", ba, this, this.parent._recordbykey(BA.NumberToString(_id)));
                        state = 27;
                        return;
                    case 16:
                        // other sources: load everything and scan
                        state = 17;
                        Common.WaitFor("complete", ba, this, this.parent._loadrecords("", 0, "All statuses", false));
                        state = 28;
                        return;
                    case 17:
                        state = 26;
                        _r = new Map();
                        _rowlist = _rows;
                        _rowindex = 0;
                        _rowcount = _rowlist.getSize();
                        state = 29;
                        continue;
                    case 19:
                        state = 20;
                        continue;
                    case 20:
                        state = 25;
                        // The match ignores case and surrounding spaces on both sides. The first
                        // match wins, so later rows with the same ID are never reached.
                        if (db._nz(_r.Get("EmployeeID")).trim().equalsIgnoreCase(_e)) {
                            state = 22;
                        }
                        continue;
                    case 22:
                        state = 25;
                        Common.ReturnFromResumableSub(this, _r);
                        return;
                    case 25:
                        state = 30;
                        continue;
                    case 26:
                        state = -1;
                        // Reached when no row matched, including when the load returned no rows.
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 27:
                        state = 16;
                        _one = (Map) result[0];
                        Common.ReturnFromResumableSub(this, _one);
                        return;
                    case 28:
                        state = 17;
                        _rows = (List) result[0];
                        continue;
                    case 29:
                        state = 26;
                        if (_rowindex < _rowcount) {
                            state = 19;
                            _r = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                    (java.util.Map) _rowlist.Get(_rowindex));
                        }
                        continue;
                    case 30:
                        state = 29;
                        _rowindex++;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

// Inserts the given records through a db job and returns one "ok|..." or "error|..." line per record.
public static class ResumableSub_InsertMany extends BA.ResumableSub {
public ResumableSub_InsertMany(datasource parent,List _records) {
this.parent = parent;
this._records = _records;
}
datasource parent;
List _records;
List _out = null;
int _i = 0;
List _fields = null;
String _sf = "";
String _idcol = "";
boolean _photook = false;
List _recs = null;
Map _r = null;
Map _vals = null;
String _k = "";
String _sid = "";
Map _job = null;
boolean _ok = false;
List _res = null;
boolean _inlist = false;
Map _ctx = null;
String _one = "";
Map _saved = null;
Map _m = null;
String _k2 = "";
int step1;
int limit1;
BA.IterableList group16;
int index16;
int groupLen16;
BA.IterableList group20;
int index20;
int groupLen20;
int step2;
int limit2;
int step3;
int limit3;
BA.IterableList group79;
int index79;
int groupLen79;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
Common.ReturnFromResumableSub(this, null);
return;
case 0:
this.state = 1;
_out = new List();
_out.Initialize();
if (true) break;

case 1:
this.state = 8;
// When the source cannot be written, nothing is sent to the database. Every record gets the same
// write reason, and the sub returns early.
if (!parent._canwrite()) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
if (true) break;

case 4:
// not writable: one error line per record
this.state = 7;
step1 = 1;
// With an empty record list the limit is -1, so the loop never runs and an empty list is returned.
limit1 = _records.getSize()-1;
_i = 0;
this.state = 94;
if (true) break;

case 6:
this.state = 95;
_out.Add("error|"+parent._writereason());
 if (true) break;

case 7:
this.state = 8;
Common.ReturnFromResumableSub(this, _out);
return;

case 8:
this.state = 9;
_fields = new List();
_fields = parent._writablefields();
_sf = parent._sitefield();
_idcol = "";
if (true) break;

case 9:
this.state = 14;
// The site id column is looked up only when a site field exists. An empty site field leaves _idcol
// empty, and that turns off the site id step below.
if ((_sf).equals("") == false) { 
this.state = 11;
}if (true) break;

case 11:
this.state = 14;
_idcol = parent._siteidcolumn();
 if (true) break;

case 14:
this.state = 15;
_photook = parent._canwritephoto();
_recs = new List();
_recs.Initialize();
if (true) break;

case 15:
this.state = 48;
_r = new Map();
group16 = _records;
index16 = 0;
groupLen16 = group16.getSize();
this.state = 96;
if (true) break;

case 17:
this.state = 18;
_vals = new Map();
_vals.Initialize();
if (true) break;

case 18:
this.state = 33;
group20 = _r.Keys();
index20 = 0;
groupLen20 = group20.getSize();
this.state = 98;
if (true) break;

case 20:
this.state = 21;
 if (true) break;

case 21:
this.state = 26;
if ((_k).equals("Photo")) { 
this.state = 23;
}if (true) break;

case 23:
// the photo is handled apart
this.state = 26;
this.state = 99;
 if (true) break;

case 26:
this.state = 27;
if (true) break;

case 27:
this.state = 32;
// The key field is kept even if it is not writable, matched without regard to case. Any other key
// that is not a writable field is dropped.
if ((_k).equalsIgnoreCase(parent._keyfield()) || parent._hasfield(_fields,_k)) { 
this.state = 29;
}if (true) break;

case 29:
this.state = 32;
// Every kept value except the photo is passed through db._nz and trimmed.
_vals.Put(_k,db._nz(_r.Get(_k)).trim());
 if (true) break;

case 32:
this.state = 99;
 if (true) break;

case 33:
this.state = 42;
// The site id is filled only when the record carries the site field. If the lookup returns "", any
// value for _idcol that came in through a writable field stays as given.
if ((_idcol).equals("") == false && _vals.ContainsKey(_sf)) { 
this.state = 35;
}if (true) break;

case 35:
this.state = 36;
_sid = parent._siteidfor(BA.ObjectToString(_vals.Get(_sf)),_idcol);
if (true) break;

case 36:
this.state = 41;
if ((_sid).equals("") == false) { 
this.state = 38;
}if (true) break;

case 38:
this.state = 41;
_vals.Put(_idcol,_sid);
 if (true) break;

case 41:
this.state = 42;
 if (true) break;

case 42:
this.state = 47;
// The photo is copied untrimmed, and only when photo writes are allowed. Otherwise it is dropped
// even if the record has one.
if (_photook && _r.ContainsKey("Photo")) { 
this.state = 44;
}if (true) break;

case 44:
this.state = 47;
_vals.Put("Photo",_r.Get("Photo"));
 if (true) break;

case 47:
this.state = 97;
// A map is added for every record, even one left empty, so _recs stays index-aligned with _records
// and with the results.
_recs.Add(_vals.getObject());
 if (true) break;

case 48:
this.state = 49;
// Arguments go in this order: driver, url, username, password, query, key field, built records.
// The reply map is read in state 100.
Common.WaitFor("complete", ba, this, parent._dbjob("insertmany",Common.ArrayToList(new Object[]{(Object)(db._nz(parent._source.Get("driver"))),(Object)(db._nz(parent._source.Get("url"))),(Object)(db._nz(parent._source.Get("username"))),(Object)(db._nz(parent._source.Get("password"))),(Object)(db._nz(parent._source.Get("query"))),(Object)(parent._keyfield()),(Object)(_recs.getObject())})));
this.state = 100;
return;

case 49:
this.state = 56;
if (!_ok) { 
this.state = 51;
}if (true) break;

case 51:
this.state = 52;
 if (true) break;

case 52:
// job failed: its error for every record
this.state = 55;
step2 = 1;
limit2 = _records.getSize()-1;
_i = 0;
this.state = 101;
if (true) break;

case 54:
this.state = 102;
_out.Add("error|"+BA.ObjectToString(_job.Get("error")));
 if (true) break;

case 55:
this.state = 56;
Common.ReturnFromResumableSub(this, _out);
return;

case 56:
this.state = 57;
_res = new List();
_res = (List)(AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(_job.Get("value"))));
// This is checked after the job returns, so it reflects the cache as it stands when the new rows
// are added.
_inlist = parent._cache.IsInitialized() && parent._cachesourceid==parent._sourceid();
_ctx = new Map();
if (true) break;

case 57:
this.state = 62;
if (_inlist) { 
this.state = 59;
}if (true) break;

case 59:
this.state = 62;
_ctx = parent._lookupcontext();
 if (true) break;

case 62:
this.state = 63;
if (true) break;

case 63:
this.state = 93;
step3 = 1;
limit3 = _recs.getSize()-1;
_i = 0;
this.state = 103;
if (true) break;

case 65:
this.state = 66;
_one = "error|no answer";
 if (true) break;

case 66:
this.state = 71;
// If the job returns fewer results than records, the missing ones become "error|no answer". Extra
// results are ignored, so _out has exactly one line per record.
if (_i<_res.getSize()) { 
this.state = 68;
}if (true) break;

case 68:
this.state = 71;
_one = BA.ObjectToString(_res.Get(_i));
 if (true) break;

case 71:
this.state = 72;
_out.Add(_one);
if (true) break;

case 72:
// only records inserted while the cache holds this source are added to it
this.state = 77;
if (!(_one.startsWith("ok|") && _inlist)) { 
this.state = 74;
}if (true) break;

case 74:
this.state = 77;
this.state = 104;
 if (true) break;

case 77:
this.state = 78;
_saved = new Map();
_saved = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_recs.Get(_i))));
_m = new Map();
_m.Initialize();
if (true) break;

case 78:
this.state = 87;
group79 = _saved.Keys();
index79 = 0;
groupLen79 = group79.getSize();
this.state = 105;
if (true) break;

case 80:
this.state = 81;
 if (true) break;

case 81:
this.state = 86;
if ((_k2).equals("Photo") == false) { 
this.state = 83;
}if (true) break;

case 83:
this.state = 86;
_m.Put(_k2,_saved.Get(_k2));
 if (true) break;

case 86:
this.state = 106;
 if (true) break;

case 87:
this.state = 92;
if (_saved.ContainsKey("Photo")) { 
this.state = 89;
}if (true) break;

case 89:
this.state = 92;
// In the cache row, the photo is stored under "_photo" instead of "Photo".
_m.Put("_photo",_saved.Get("Photo"));
 if (true) break;

case 92:
this.state = 104;
// The current cache size is the new row's index, so the row takes the next position.
parent._cache.Add(parent._normalise(_m,parent._keyfield(),parent._cache.getSize(),_ctx).getObject());
 if (true) break;

case 93:
this.state = -1;
Common.ReturnFromResumableSub(this, _out);
return;

case 94:
this.state = 7;
if (step1 > 0 && _i <= limit1 || step1 < 0 && _i >= limit1) {
this.state = 6;
}
 if (true) break;

case 95:
this.state = 94;
_i = 0 + _i + step1;
 if (true) break;

case 96:
this.state = 48;
if (index16 < groupLen16) {
this.state = 17;
_r = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group16.Get(index16))));
}
if (true) break;

case 97:
this.state = 96;
index16++;
if (true) break;

case 98:
this.state = 33;
if (index20 < groupLen20) {
this.state = 20;
_k = BA.ObjectToString(group20.Get(index20));
}
if (true) break;

case 99:
this.state = 98;
index20++;
if (true) break;

case 100:
this.state = 49;
_job = (Map) result[0];
_ok = BA.ObjectToBoolean(_job.Get("ok"));
if (true) break;

case 101:
this.state = 55;
if (step2 > 0 && _i <= limit2 || step2 < 0 && _i >= limit2) {
this.state = 54;
}
if (true) break;

case 102:
this.state = 101;
_i = 0 + _i + step2;
if (true) break;

case 103:
this.state = 93;
if (step3 > 0 && _i <= limit3 || step3 < 0 && _i >= limit3) {
this.state = 65;
}
if (true) break;

case 104:
this.state = 103;
_i = 0 + _i + step3;
if (true) break;

case 105:
this.state = 87;
if (index79 < groupLen79) {
this.state = 80;
_k2 = BA.ObjectToString(group79.Get(index79));
}
if (true) break;

case 106:
this.state = 105;
index79++;
if (true) break;

default:
if (true) break;
            }
        }
    }
}

// Fills _sourcecolumns for a non-local source if still empty, then returns the field names.
public static class ResumableSub_LoadFieldNames extends BA.ResumableSub {
public ResumableSub_LoadFieldNames(datasource parent) {
this.parent = parent;
}
datasource parent;
Map _job = null;
boolean _ok = false;
String[] _head = null;
String _h = "";
List _rows = null;
String[] group9;
int index9;
int groupLen9;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
Common.ReturnFromResumableSub(this, null);
return;
case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 20;
// A local source, or one whose columns are already known, skips straight to returning the field
// names.
if (!parent._islocal() && parent._sourcecolumns.getSize()==0) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
if (true) break;

case 4:
this.state = 19;
if ((db._nz(parent._source.Get("kind"))).equals("jdbc")) { 
this.state = 6;
}else {
this.state = 18;
}if (true) break;

case 6:
this.state = 7;
Common.WaitFor("complete", ba, this, parent._dbjob("columns",Common.ArrayToList(new Object[]{(Object)(db._nz(parent._source.Get("driver"))),(Object)(db._nz(parent._source.Get("url"))),(Object)(db._nz(parent._source.Get("username"))),(Object)(db._nz(parent._source.Get("password"))),(Object)(db._nz(parent._source.Get("query")))})));
this.state = 21;
return;

case 7:
this.state = 16;
// The list is checked again after the wait. If it was filled meanwhile, the returned header is
// dropped so names are not added twice.
if (_ok && parent._sourcecolumns.getSize()==0) { 
this.state = 9;
}else if(!_ok) { 
this.state = 15;
}if (true) break;

case 9:
this.state = 10;
// On success the job's "value" holds the column names as a String array.
_head = (String[])(_job.Get("value"));
if (true) break;

case 10:
this.state = 13;
group9 = _head;
index9 = 0;
groupLen9 = group9.length;
this.state = 22;
if (true) break;

case 12:
this.state = 23;
parent._sourcecolumns.Add(_h);
 if (true) break;

case 13:
this.state = 16;
 if (true) break;

case 15:
this.state = 16;
Common.LogImpl("012582923","Data source columns: "+BA.ObjectToString(_job.Get("error")),0);
 if (true) break;

case 16:
this.state = 19;
 if (true) break;

case 18:
// other sources learn their columns by loading the records
this.state = 19;
Common.WaitFor("complete", ba, this, parent._loadrecords("",0,"",false));
this.state = 24;
return;

case 19:
this.state = 20;
 if (true) break;

case 20:
this.state = -1;
// Field names are returned whether or not anything was loaded. If the job failed, they can be
// empty.
Common.ReturnFromResumableSub(this, parent._fieldnames());
return;

case 21:
this.state = 7;
_job = (Map) result[0];
_ok = BA.ObjectToBoolean(_job.Get("ok"));
if (true) break;

case 22:
this.state = 13;
if (index9 < groupLen9) {
this.state = 12;
_h = group9[index9];
}
if (true) break;

case 23:
this.state = 22;
index9++;
if (true) break;

case 24:
this.state = 19;
_rows = (List) result[0];
 if (true) break;

default:
if (true) break;
            }
        }
    }
}

    /**
     * Loads the record list for the current source, filtered by search and status, and returns it
     * as a List of maps. A local source queries the database on every call. An external source is
     * served from the shared _cache. A failed local query returns an empty list.
     */
    public static class ResumableSub_LoadRecords extends BA.ResumableSub {
        datasource parent;
        String _search;
        int _deptid;
        String _status;
        boolean _force;
        List _out = null;
        Map _hq = null;
        Object _sf = null;
        boolean _success;
        SQL.ResultSetWrapper _crsr;
        List _rowslocal = null;
        Map _hm = null;
        int _ci = 0;
        Map _m = null;
        Map _r = null;
        int _mygen = 0;
        List _rows;
        int step16;
        int limit16;
        BA.IterableList group22;
        int index22;
        int groupLen22;
        BA.IterableList group49;
        int index49;
        int groupLen49;

        public ResumableSub_LoadRecords(datasource parent, String search, int deptid, String status, boolean force) {
            this.parent = parent;
            _search = search;
            _deptid = deptid;
            _status = status;
            _force = force;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        _out = new List();
                        _out.Initialize();
                        continue;
                    case 1:
                        state = 20;
                        // The local path returns from inside its own branch and never reads or
                        // fills _cache.
                        if (parent._islocal()) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        // local source: query the cardholders table directly
                        state = 4;
                        _hq = new Map();
                        _hq = db._holdersquery(_search, _deptid, _status);
                        // The async query resumes at the result-reading step, where result[0] is
                        // the success flag and result[1] is the cursor.
                        _sf = db._sql1.ExecQueryAsync(ba, "hq", BA.ObjectToString(_hq.Get("sql")),
                                (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                (java.util.List) _hq.Get("args")));
                        Common.WaitFor("hq_querycomplete", ba, this, _sf);
                        state = 49;
                        return;
                    case 4:
                        state = 7;
                        if (!_success) {
                            state = 6;
                        }
                        continue;
                    case 6:
                        state = 7;
                        // On failure the cursor is never read, and the still-empty _out is
                        // returned.
                        Common.LogImpl("014811145", "Cardholder list: " + Common.LastException(ba).getMessage(), 0);
                        Common.ReturnFromResumableSub(this, _out);
                        return;
                    case 7:
                        state = 8;
                        _rowslocal = new List();
                        _rowslocal.Initialize();
                        continue;
                    case 8:
                        state = 15;
                        if (_crsr.NextRow()) {
                            state = 10;
                        }
                        continue;
                    case 10:
                        state = 11;
                        _hm = new Map();
                        _hm.Initialize();
                        continue;
                    case 11:
                        state = 14;
                        step16 = 1;
                        // The column loop is inclusive of its limit, so a 3-column row reads
                        // indexes 0, 1 and 2, and a row with no columns yields an empty map.
                        limit16 = _crsr.getColumnCount() - 1;
                        _ci = 0;
                        state = 50;
                        continue;
                    case 13:
                        state = 51;
                        // Every value is read as a string and keyed by column name, so a repeated
                        // column name keeps only its last value.
                        _hm.Put(_crsr.GetColumnName(_ci), _crsr.GetString2(_ci));
                        continue;
                    case 14:
                        state = 8;
                        _rowslocal.Add(_hm.getObject());
                        continue;
                    case 15:
                        state = 16;
                        // The cursor is closed only after every row has been copied into plain
                        // maps. Building the records below therefore no longer depends on it.
                        _crsr.Close();
                        continue;
                    case 16:
                        state = 19;
                        _m = new Map();
                        group22 = _rowslocal;
                        index22 = 0;
                        groupLen22 = group22.getSize();
                        state = 52;
                        continue;
                    case 18:
                        state = 53;
                        _r = new Map();
                        // No photo bytes are passed here. HasPhoto is true only when has_photo,
                        // after _nz, is exactly "1".
                        _r = db._recordfromholder(_m, (byte[]) Common.Null);
                        _r.Put("HasPhoto", db._nz(_m.Get("has_photo")).equals("1"));
                        _r.Put("PrintCount", db._nz(_m.Get("print_count")));
                        _r.Put("LastPrinted", db._nz(_m.Get("last_printed")));
                        _r.Put("DeptId", db._nz(_m.Get("department_id")));
                        _r.Put("Notes", db._nz(_m.Get("notes")));
                        _out.Add(_r.getObject());
                        continue;
                    case 19:
                        state = 20;
                        Common.ReturnFromResumableSub(this, _out);
                        return;
                    case 20:
                        // external source: refill the cache unless it is current
                        state = 39;
                        // The cache is refilled only when forced or when it was filled for a
                        // different source id. _deptid is not applied on this path; cached records
                        // are filtered by search and status only.
                        if (!_force && parent._cachesourceid == parent._sourceid()) {
                            continue;
                        }
                        state = 22;
                        continue;
                    case 22:
                        state = 23;
                        continue;
                    case 23:
                        state = 28;
                        // a fetch running for more than ten minutes is treated as stuck
                        if (parent._fetching) {
                            // Ten minutes is 600000 ms. Past that, the flag is cleared so this
                            // call can take over the fetch.
                            long l = DateTime.getNow() - parent._fetchstarted;
                            if (l > 10L * 60000L) {
                                state = 25;
                            }
                        }
                        continue;
                    case 25:
                        state = 28;
                        parent._fetching = false;
                        continue;
                    case 28:
                        state = 29;
                        continue;
                    case 29:
                        state = 32;
                        // While another call is fetching, this one sleeps 50 ms and goes back to
                        // the cache check. If that fetch filled the cache for the same source, no
                        // second fetch is made.
                        if (parent._fetching) {
                            state = 31;
                        }
                        continue;
                    case 31:
                        state = 32;
                        Common.Sleep(ba, this, 50);
                        state = 54;
                        return;
                    case 32:
                        state = 33;
                        // The flag and start time are set before waiting, so concurrent calls see
                        // the fetch as running. The generation is captured to detect a source
                        // change during the fetch.
                        parent._fetching = true;
                        parent._fetchstarted = DateTime.getNow();
                        _mygen = parent._gen;
                        Common.WaitFor("complete", ba, this, parent._fetchexternal(parent._source));
                        state = 55;
                        return;
                    case 33:
                        state = 38;
                        // the source changed while fetching: start over
                        if (_mygen != parent._gen) {
                            state = 35;
                        }
                        continue;
                    case 35:
                        state = 38;
                        // this call's fetch is over, so loads waiting on it can go on
                        parent._fetching = false;
                        state = 20;
                        continue;
                    case 38:
                        state = 20;
                        parent._fetching = false;
                        // The cache is tagged with the source id read after the fetch. Clearing
                        // _force is required: the loop returns to the cache check, which would
                        // otherwise fetch again forever.
                        parent._cache = _rows;
                        parent._cachesourceid = parent._sourceid();
                        _force = false;
                        continue;
                    case 39:
                        state = 48;
                        _r = new Map();
                        group49 = parent._cache;
                        index49 = 0;
                        groupLen49 = group49.getSize();
                        state = 56;
                        continue;
                    case 41:
                        state = 42;
                        continue;
                    case 42:
                        state = 47;
                        // Each cached record is added only if _matches accepts it for the given
                        // search and status.
                        if (parent._matches(_r, _search, _status)) {
                            state = 44;
                        }
                        continue;
                    case 44:
                        state = 47;
                        _out.Add(_r.getObject());
                        continue;
                    case 47:
                        state = 57;
                        continue;
                    case 48:
                        state = -1;
                        Common.ReturnFromResumableSub(this, _out);
                        return;
                    case 49:
                        state = 4;
                        // Result layout of the query completion: success flag first, cursor
                        // second.
                        _success = (Boolean) result[0];
                        _crsr = (SQL.ResultSetWrapper) result[1];
                        continue;
                    case 50:
                        state = 14;
                        // This is a general for-loop test. With step16 fixed at 1, only the
                        // ascending branch applies.
                        if (step16 > 0 && _ci <= limit16 || step16 < 0 && _ci >= limit16) {
                            state = 13;
                        }
                        continue;
                    case 51:
                        state = 50;
                        _ci = 0 + _ci + step16;
                        continue;
                    case 52:
                        state = 19;
                        if (index22 < groupLen22) {
                            state = 18;
                            _m = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                    (java.util.Map) group22.Get(index22));
                        }
                        continue;
                    case 53:
                        state = 52;
                        index22++;
                        continue;
                    case 54:
                        state = 32;
                        state = 20;
                        continue;
                    case 55:
                        state = 33;
                        _rows = (List) result[0];
                        continue;
                    case 56:
                        state = 48;
                        if (index49 < groupLen49) {
                            state = 41;
                            _r = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                    (java.util.Map) group49.Get(index49));
                        }
                        continue;
                    case 57:
                        state = 56;
                        index49++;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Posts a named parameterless command to a jRDC2 endpoint and returns the deserialized
     * main._dbresult. On an HTTP failure it shows a toast and returns a new main._dbresult that
     * was not filled from any response.
     */
    public static class ResumableSub_RdcQuery extends BA.ResumableSub {
        datasource parent;
        String _link;
        String _command;
        main._dbcommand _cmd = null;
        B4XSerializator _ser = null;
        byte[] _data = null;
        httpjob _j;
        main._dbresult _res = null;
        byte[] _bytes = null;

        public ResumableSub_RdcQuery(datasource parent, String link, String command) {
            this.parent = parent;
            _link = link;
            _command = command;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        _cmd = new main._dbcommand();
                        _cmd.Initialize();
                        _cmd.Name = _command;
                        _cmd.Parameters = new Object[0];
                        _ser = new B4XSerializator();
                        // The request map is serialized with B4XSerializator. The response is
                        // decoded with the same serializer instance, so both sides must use that
                        // format.
                        _data = _ser.ConvertObjectToBytes(Common.createMap(new Object[]{"command", _cmd,
                                "limit", 0, "version", 2}).getObject());
                        _j = new httpjob();
                        _j._initialize(ba, "", parent);
                        // The query is sent with the query2 method as a POST body.
                        _j._postbytes(_link + "?method=query2", _data);
                        Common.WaitFor("jobdone", ba, this, _j);
                        state = 7;
                        return;
                    case 1:
                        state = 6;
                        if (_j._success) {
                            state = 3;
                            continue;
                        }
                        state = 5;
                        continue;
                    case 3:
                        state = 6;
                        // The whole response stream is read into memory before it is deserialized.
                        try {
                            _bytes = Bit.InputStreamToBytes(_j._getinputstream().getObject());
                            _res = (main._dbresult) _ser.ConvertBytesToObject(_bytes);
                        } catch (Exception e) {
                            ba.setLastException(e);
                            main._toast("jRDC2: " + e.getMessage(), "error");
                        }
                        continue;
                    case 5:
                        state = 6;
                        main._toast("jRDC2: " + _j._errormessage, "error");
                        continue;
                    case 6:
                        state = -1;
                        // The job is released on both the success path and the failure path before
                        // returning.
                        _j._release();
                        Common.ReturnFromResumableSub(this, _res);
                        return;
                    case 7:
                        state = 1;
                        _j = (httpjob) result[0];
                        // This default stays in place when the job fails.
                        _res = new main._dbresult();
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Finds one record by its key. Every miss returns _none, which is constructed here but never
     * initialized.
     */
    public static class ResumableSub_RecordByKey extends BA.ResumableSub {
        datasource parent;
        String _key;
        Map _none = null;
        Map _m = null;
        Map _r = null;
        List _rows;
        Map _r2 = null;
        BA.IterableList group14;
        int index14;
        int groupLen14;

        public ResumableSub_RecordByKey(datasource parent, String key) {
            this.parent = parent;
            _key = key;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        _none = new Map();
                        continue;
                    case 1:
                        state = 6;
                        // An empty key is a miss, with no lookup.
                        if (_key.equals("")) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 6:
                        state = 7;
                        continue;
                    case 7:
                        state = 22;
                        if (parent._islocal()) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        state = 10;
                        continue;
                    case 10:
                        state = 15;
                        // local keys are numeric holder ids
                        if (!Common.IsNumber(_key)) {
                            state = 12;
                        }
                        continue;
                    case 12:
                        state = 15;
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 15:
                        state = 16;
                        _m = new Map();
                        // IsNumber accepts decimals, and the parsed value is truncated, so "12.7"
                        // looks up holder 12.
                        _m = db._holder((int) Double.parseDouble(_key));
                        continue;
                    case 16:
                        state = 21;
                        // An empty map from _holder means no such holder.
                        if (_m.getSize() == 0) {
                            state = 18;
                        }
                        continue;
                    case 18:
                        state = 21;
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 21:
                        state = 22;
                        _r = new Map();
                        // The local record carries HasPhoto, PrintCount and LastPrinted, but not
                        // DeptId or Notes, unlike the list built by _loadrecords.
                        _r = db._recordfromholder(_m, (byte[]) Common.Null);
                        _r.Put("HasPhoto", db._nz(_m.Get("has_photo")).equals("1"));
                        _r.Put("PrintCount", db._nz(_m.Get("print_count")));
                        _r.Put("LastPrinted", db._nz(_m.Get("last_printed")));
                        Common.ReturnFromResumableSub(this, _r);
                        return;
                    case 22:
                        // external source: look the key up in the full record list
                        state = 23;
                        // This loads every record with no search, department 0, all statuses and
                        // no forced refresh, so a cache that is current for this source is reused.
                        Common.WaitFor("complete", ba, this, parent._loadrecords("", 0, "All statuses", false));
                        state = 33;
                        return;
                    case 23:
                        state = 32;
                        _r2 = new Map();
                        group14 = _rows;
                        index14 = 0;
                        groupLen14 = group14.getSize();
                        state = 34;
                        continue;
                    case 25:
                        state = 26;
                        continue;
                    case 26:
                        state = 31;
                        // Keys are compared as _nz strings. The first matching record wins if keys
                        // repeat.
                        if (db._nz(_r2.Get("_key")).equals(_key)) {
                            state = 28;
                        }
                        continue;
                    case 28:
                        state = 31;
                        Common.ReturnFromResumableSub(this, _r2);
                        return;
                    case 31:
                        state = 35;
                        continue;
                    case 32:
                        state = -1;
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 33:
                        state = 23;
                        _rows = (List) result[0];
                        continue;
                    case 34:
                        state = 32;
                        if (index14 < groupLen14) {
                            state = 25;
                            _r2 = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                    (java.util.Map) group14.Get(index14));
                        }
                        continue;
                    case 35:
                        state = 34;
                        index14++;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Runs a "restore" database job for the given archived ids and returns the job map (ok, value,
     * error). Local sources and unwritable external sources get a refusal map instead, with ok
     * false and value Null.
     */
    public static class ResumableSub_RestoreArchived extends BA.ResumableSub {
        datasource parent;
        List _ids;
        Map _job;
        boolean _ok = false;
        List _res = null;

        public ResumableSub_RestoreArchived(datasource parent, List ids) {
            this.parent = parent;
            _ids = ids;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                Common.ReturnFromResumableSub(this, null);
                                return;
                            case 0:
                                state = 1;
                                continue;
                            case 1:
                                state = 6;
                                // Only a writable external source goes on to run the job.
                                if (!parent._islocal()) {
                                    if (parent._canwrite()) {
                                        continue;
                                    }
                                }
                                state = 3;
                                continue;
                            case 3:
                                {
                                    state = 6;
                                    Object[] args = new Object[6];
                                    args[0] = "ok";
                                    args[1] = false;
                                    args[2] = "value";
                                    args[3] = Common.Null;
                                    args[4] = "error";
                                    String name = parent._name();
                                    // For example, a source named Staff yields "Staff" can't be
                                    // written to (reason). The parenthesised reason is added only
                                    // for external sources.
                                    args[5] = "\"" + name + "\"" + " can't be written to"
                                            + BA.ObjectToString(parent._islocal() ? ""
                                            : " (" + parent._writereason() + ")");
                                    Common.ReturnFromResumableSub(this, Common.createMap(args));
                                    return;
                                }
                            case 6:
                                {
                                    state = 7;
                                    Object[] args = new Object[11];
                                    // These eleven values go to the job as a positional list, so
                                    // their order is part of what the restore job reads.
                                    args[0] = db._nz(parent._source.Get("driver"));
                                    args[1] = db._nz(parent._source.Get("url"));
                                    args[2] = db._nz(parent._source.Get("username"));
                                    args[3] = db._nz(parent._source.Get("password"));
                                    args[4] = db._nz(parent._source.Get("query"));
                                    args[5] = parent._keyfield();
                                    args[6] = archive._filepath();
                                    // Path of the local database file inside db._datadir.
                                    args[7] = File.Combine(db._datadir, "garmedor.db");
                                    args[8] = parent._sourceid();
                                    args[9] = _ids.getObject();
                                    args[10] = db._currentuser();
                                    Common.WaitFor("complete", ba, this,
                                            parent._dbjob("restore", Common.ArrayToList(args)));
                                    state = 17;
                                    return;
                                }
                            case 7:
                                state = 16;
                                if (_ok) {
                                    state = 9;
                                }
                                continue;
                            case 9:
                                state = 10;
                                continue;
                            case 10:
                                state = 15;
                                // Errors in the follow-up work (audit entry, main._afterrestore)
                                // are caught and logged. The job map is still returned with ok
                                // true.
                                catchState = 14;
                                state = 12;
                                continue;
                            case 12:
                                // value: restored count, count left in the archive, -, restored keys
                                state = 15;
                                catchState = 14;
                                _res = new List();
                                _res = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                        (java.util.List) _job.Get("value"));
                                audit._rec("Archive", "Restored", BA.ObjectToString(_res.Get(0)) + " people",
                                        parent._name() + ": " + BA.ObjectToString(_res.Get(1))
                                        + " left in the archive");
                                // The restored count is passed as an int, together with the list
                                // of restored keys from position 3 of value.
                                main._afterrestore(parent._sourceid(), (int) BA.ObjectToNumber(_res.Get(0)),
                                        (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                        (java.util.List) _res.Get(3)));
                                continue;
                            case 14:
                                state = 15;
                                catchState = 0;
                                Common.LogImpl("014680075",
                                        "After restore: " + Common.LastException(ba).getMessage(), 0);
                                continue;
                            case 15:
                                state = 16;
                                catchState = 0;
                                continue;
                            case 16:
                                state = -1;
                                Common.ReturnFromResumableSub(this, _job);
                                return;
                            case 17:
                                state = 7;
                                _job = (Map) result[0];
                                _ok = BA.ObjectToBoolean(_job.Get("ok"));
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    // catchState 0 means the failure happened outside the guarded block, so it is
                    // rethrown to the caller.
                    if (catchState == 0) {
                        throw e;
                    }
                    // Execution resumes at the handler state. LastException is set so the handler
                    // can log the message.
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }

/**
 * Save runs as a state machine resumed by BA. It returns "" on success or an error message, for
 * example a missing or duplicate key.
 */
public static class ResumableSub_SaveRecord extends BA.ResumableSub {
public ResumableSub_SaveRecord(com.elranex.garmedor.datasource parent,String _oldkey,anywheresoftware.b4a.objects.collections.Map _values,anywheresoftware.b4a.objects.collections.Map _original) {
this.parent = parent;
this._oldkey = _oldkey;
this._values = _values;
this._original = _original;
}
com.elranex.garmedor.datasource parent;
String _oldkey;
anywheresoftware.b4a.objects.collections.Map _values;
anywheresoftware.b4a.objects.collections.Map _original;
anywheresoftware.b4a.objects.collections.Map _vals = null;
anywheresoftware.b4a.objects.collections.Map _orig = null;
String _f = "";
String _sfsave = "";
String _idcol = "";
String _wassite = "";
String _nowsite = "";
String _sid = "";
boolean _hasphoto = false;
String _newkey = "";
boolean _viaqueue = false;
String _engold = "";
boolean _nokeyrow = false;
String _kf = "";
String _what = "";
String _engnew = "";
anywheresoftware.b4a.objects.collections.Map _job;
boolean _ok = false;
boolean _stillnokey = false;
anywheresoftware.b4a.keywords.StringBuilderWrapper _ch = null;
String _was = "";
String _who = "";
anywheresoftware.b4a.objects.collections.Map _m = null;
int _idx = 0;
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _c = null;
anywheresoftware.b4a.objects.collections.Map _had = null;
String _col = "";
String _k = "";
byte[] _pb = null;
anywheresoftware.b4a.objects.collections.Map _rec = null;
int step74;
int limit74;
BA.IterableList group5;
int index5;
int groupLen5;
BA.IterableList group34;
int index34;
int groupLen34;
BA.IterableList group57;
int index57;
int groupLen57;
BA.IterableList group80;
int index80;
int groupLen80;
BA.IterableList group88;
int index88;
int groupLen88;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
    try {
    while (true) {
        switch (state) {
            case -1:
{
Common.ReturnFromResumableSub(this, null);
return;}
case 0:
this.state = 1;
_vals = new anywheresoftware.b4a.objects.collections.Map();
_vals.Initialize();
_orig = new anywheresoftware.b4a.objects.collections.Map();
_orig.Initialize();
if (true) break;

case 1:
// copy the writable fields that were supplied (and their original values)
this.state = 20;
group5 = parent._writablefields();
index5 = 0;
groupLen5 = group5.getSize();
this.state = 221;
if (true) break;

case 3:
this.state = 4;
if (true) break;

case 4:
this.state = 9;
if (_values.ContainsKey(_f)) { 
this.state = 6;
}if (true) break;

case 6:
this.state = 9;
// Only writable fields the caller supplied are written, trimmed; null becomes whatever _nz
// returns.
_vals.Put((Object)(_f),(Object)(parent._db._nz(_values.Get((Object)(_f))).trim()));
 if (true) break;

case 9:
this.state = 10;
 if (true) break;

case 10:
this.state = 19;
// Original values are only kept for existing records; new records queue an empty original map.
if (_original.IsInitialized() && _oldkey.equals("") == false) { 
this.state = 12;
}if (true) break;

case 12:
this.state = 13;
if (true) break;

case 13:
this.state = 18;
if (_original.ContainsKey(_f)) { 
this.state = 15;
}if (true) break;

case 15:
this.state = 18;
_orig.Put((Object)(_f),(Object)(parent._db._nz(_original.Get((Object)(_f)))));
 if (true) break;

case 18:
this.state = 19;
 if (true) break;

case 19:
this.state = 222;
 if (true) break;

case 20:
this.state = 21;
_sfsave = parent._sitefield();
if (true) break;

case 21:
this.state = 48;
if (_sfsave.equals("") == false && _vals.ContainsKey((Object)(_sfsave))) { 
this.state = 23;
}if (true) break;

case 23:
this.state = 24;
_idcol = parent._siteidcolumn();
if (true) break;

case 24:
this.state = 47;
if (_idcol.equals("") == false) { 
this.state = 26;
}if (true) break;

case 26:
this.state = 27;
_wassite = "";
 if (true) break;

case 27:
this.state = 32;
if (_original.IsInitialized()) { 
this.state = 29;
}if (true) break;

case 29:
this.state = 32;
// The old site is read even for new records when an original map is given; the lookup below also
// runs whenever _oldkey is empty.
_wassite = parent._db._nz(_original.Get((Object)(_sfsave))).trim();
 if (true) break;

case 32:
this.state = 33;
_nowsite = BA.ObjectToString(_vals.Get((Object)(_sfsave)));
if (true) break;

case 33:
// look up the site id only for new records or when the site changed
this.state = 46;
if (_oldkey.equals("") || _nowsite.equals(_wassite) == false) { 
this.state = 35;
}if (true) break;

case 35:
this.state = 36;
_sid = parent._siteidfor(_nowsite,_idcol);
if (true) break;

case 36:
this.state = 45;
// An empty lookup result leaves the site id column unwritten.
if (_sid.equals("") == false) { 
this.state = 38;
}if (true) break;

case 38:
this.state = 39;
_vals.Put((Object)(_idcol),(Object)(_sid));
if (true) break;

case 39:
this.state = 44;
if (_original.IsInitialized() && _oldkey.equals("") == false && _original.ContainsKey((Object)(_idcol))) { 
this.state = 41;
}if (true) break;

case 41:
this.state = 44;
_orig.Put((Object)(_idcol),(Object)(parent._db._nz(_original.Get((Object)(_idcol)))));
 if (true) break;

case 44:
this.state = 45;
 if (true) break;

case 45:
this.state = 46;
 if (true) break;

case 46:
this.state = 47;
 if (true) break;

case 47:
this.state = 48;
 if (true) break;

case 48:
this.state = 49;
// The photo is written only if supplied and the source allows photo writes.
_hasphoto = _values.ContainsKey((Object)("Photo")) && parent._canwritephoto();
if (true) break;

case 49:
this.state = 54;
if (_hasphoto) { 
this.state = 51;
}if (true) break;

case 51:
this.state = 54;
_vals.Put((Object)("Photo"),_values.Get((Object)("Photo")));
 if (true) break;

case 54:
this.state = 55;
_newkey = _oldkey;
_viaqueue = parent._queued();
_engold = parent._rowkeyfor(_oldkey);
// True when _rowkeyfor maps the old key to a different value; the save then addresses the row by
// that value, not by _oldkey.
_nokeyrow = _engold.equals(_oldkey) == false;
if (true) break;

case 55:
this.state = 105;
if (_viaqueue) { 
this.state = 57;
}else {
this.state = 92;
}if (true) break;

case 57:
this.state = 58;
if (true) break;

case 58:
this.state = 67;
group34 = _vals.Keys();
index34 = 0;
groupLen34 = group34.getSize();
this.state = 223;
if (true) break;

case 60:
this.state = 61;
if (true) break;

case 61:
this.state = 66;
// The key field is matched case-insensitively. If it is not among the written fields, _newkey
// stays _oldkey.
if (_kf.equalsIgnoreCase(parent._keyfield())) { 
this.state = 63;
}if (true) break;

case 63:
this.state = 66;
_newkey = parent._db._nz(_vals.Get((Object)(_kf))).trim();
 if (true) break;

case 66:
this.state = 224;
 if (true) break;

case 67:
this.state = 72;
// This also rejects new records that don't supply the key field, because _newkey then stays empty.
if (_newkey.equals("")) { 
this.state = 69;
}if (true) break;

case 69:
this.state = 72;
Common.ReturnFromResumableSub(this, parent._keyfield()+" is required");
return;

case 72:
this.state = 73;
if (true) break;

case 73:
this.state = 78;
// Duplicates are checked only for new records or changed keys, and only against the cache, so
// saving an unchanged key never clashes with itself.
if ((_oldkey.equals("") || _newkey.equals(_oldkey)==false) && parent._cachehaskey(_newkey)) { 
this.state = 75;
}if (true) break;

case 75:
this.state = 78;
Common.ReturnFromResumableSub(this, parent._keyfield()+" "+_newkey+" is already used by another record");
return;

case 78:
this.state = 79;
// "photo" is used only when the photo is the only written value.
_what = BA.ObjectToString(((_oldkey.equals("")) ? ("new person") : ((_hasphoto && _vals.getSize()==1) ? ("photo") : ("changes"))));
_engnew = _newkey;
if (true) break;

case 79:
this.state = 84;
if (_nokeyrow && _newkey.equals(_oldkey)) { 
this.state = 81;
}if (true) break;

case 81:
this.state = 84;
_engnew = "";
 if (true) break;

case 84:
this.state = 85;
if (true) break;

case 85:
this.state = 90;
// An exception from outboxAdd lands in state 89, which returns its message instead of failing the
// save.
this.catchState = 89;
this.state = 87;
if (true) break;

case 87:
this.state = 90;
this.catchState = 89;
parent._main._eng.RunMethod("outboxAdd",new Object[]{(Object)(parent._sourceid()),(Object)("save"),(Object)(_engold),(Object)(_engnew),(Object)(_vals.getObject()),(Object)(_orig.getObject()),(Object)(Common.Null),(Object)(BA.ObjectToString(((_engnew.equals("")) ? ("(no "+parent._keyfield()+")") : (_newkey)))+" "+parent._db._nz(_values.GetDefault((Object)("FullName"),(Object)("")))+" - "+_what)});
 if (true) break;

case 89:
this.state = 90;
this.catchState = 0;
Common.ReturnFromResumableSub(this, Common.LastException(ba).getMessage());
return;

case 90:
this.state = 105;
this.catchState = 0;
 if (true) break;

case 92:
this.state = 93;
// Saves directly through a database job with the source connection settings and waits for its
// result map.
Common.WaitFor("complete", ba, this, parent._dbjob("save",Common.ArrayToList(new Object[]{(Object)(parent._db._nz(parent._source.Get((Object)("driver")))),(Object)(parent._db._nz(parent._source.Get((Object)("url")))),(Object)(parent._db._nz(parent._source.Get((Object)("username")))),(Object)(parent._db._nz(parent._source.Get((Object)("password")))),(Object)(parent._db._nz(parent._source.Get((Object)("query")))),(Object)(parent._keyfield()),(Object)(_engold),(Object)(_vals.getObject()),(Object)(_orig.getObject())})));
this.state = 225;
return;

case 93:
this.state = 98;
if (_ok == false) { 
this.state = 95;
}if (true) break;

case 95:
this.state = 98;
Common.ReturnFromResumableSub(this, _job.Get((Object)("error")));
return;

case 98:
this.state = 99;
// The job returns the stored key; an empty value for a row without a key falls back to _oldkey so
// the cache row can still be matched.
_newkey = BA.ObjectToString(_job.Get((Object)("value")));
if (true) break;

case 99:
this.state = 104;
if (_newkey.equals("") && _nokeyrow) { 
this.state = 101;
}if (true) break;

case 101:
this.state = 104;
_newkey = _oldkey;
 if (true) break;

case 104:
this.state = 105;
 if (true) break;

case 105:
this.state = 106;
// True when the row had no key and none was assigned; such rows keep _oldkey as their cache key
// and get no photo cache entry.
_stillnokey = _nokeyrow && _newkey.equals(_oldkey);
_ch = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_ch.Initialize();
if (true) break;

case 106:
// build the change description for the audit log
this.state = 125;
group57 = _vals.Keys();
index57 = 0;
groupLen57 = group57.getSize();
this.state = 226;
if (true) break;

case 108:
this.state = 109;
 if (true) break;

case 109:
this.state = 114;
// Photo bytes are left out here and reported once as "photo changed".
if (_f.equals("Photo")) { 
this.state = 111;
}if (true) break;

case 111:
this.state = 114;
this.state = 227;
if (true) break;

case 114:
this.state = 115;
_was = parent._db._nz(_orig.Get((Object)(_f)));
if (true) break;

case 115:
this.state = 124;
// New records log every field. Updates log only changed fields, as "Dept: Sales -> Finance", each
// value cut to 60 characters.
if (_oldkey.equals("") || _was.equals(parent._db._nz(_vals.Get((Object)(_f))))==false) { 
this.state = 117;
}if (true) break;

case 117:
this.state = 118;
_ch.Append(BA.ObjectToString(((_ch.getLength()>0) ? ("; ") : ("")))).Append(_f).Append(": ");
 if (true) break;

case 118:
this.state = 123;
if (_oldkey.equals("")==false) { 
this.state = 120;
}if (true) break;

case 120:
this.state = 123;
_ch.Append(parent._db._cut(_was,(int) (60))).Append(" -> ");
 if (true) break;

case 123:
this.state = 124;
_ch.Append(parent._db._cut(parent._db._nz(_vals.Get((Object)(_f))),(int) (60)));
 if (true) break;

case 124:
this.state = 227;
 if (true) break;

case 125:
this.state = 130;
if (_hasphoto) { 
this.state = 127;
}if (true) break;

case 127:
this.state = 130;
_ch.Append(BA.ObjectToString(((_ch.getLength()>0) ? ("; ") : ("")))).Append("photo changed");
 if (true) break;

case 130:
this.state = 131;
_who = BA.ObjectToString(((_stillnokey) ? ("(no "+parent._keyfield()+")") : (_newkey)));
 if (true) break;

case 131:
this.state = 136;
if (_original.IsInitialized() && parent._db._nz(_original.Get((Object)("FullName"))).equals("")==false) { 
this.state = 133;
}if (true) break;

case 133:
this.state = 136;
_who = _who+" "+parent._db._nz(_original.Get((Object)("FullName")));
 if (true) break;

case 136:
this.state = 137;
if (true) break;

case 137:
this.state = 142;
// Updates that changed nothing write no audit entry.
if (_oldkey.equals("") || _ch.getLength()>0) { 
this.state = 139;
}if (true) break;

case 139:
this.state = 142;
parent._audit._rec("Cardholders",BA.ObjectToString(((_oldkey.equals("")) ? ("Added") : ("Updated"))),_who,parent._name()+BA.ObjectToString(((_viaqueue) ? (" (saved on this PC, uploading)") : ("")))+": "+_ch.ToString());
 if (true) break;

case 142:
this.state = 143;
_m = new anywheresoftware.b4a.objects.collections.Map();
_m.Initialize();
// -1 means the old row wasn't found in the cache, so the new record is appended.
_idx = (int) (-1);
if (true) break;

case 143:
this.state = 175;
if (_oldkey.equals("")==false) { 
this.state = 145;
}if (true) break;

case 145:
this.state = 146;
if (true) break;

case 146:
// find the cached row of the old key and keep its source columns
this.state = 174;
step74 = 1;
// An empty cache gives a limit of -1, so the loop doesn't run and _idx stays -1.
limit74 = (int) (parent._cache.getSize()-1);
_i = (int) (0) ;
this.state = 228;
if (true) break;

case 148:
this.state = 149;
_c = new anywheresoftware.b4a.objects.collections.Map();
_c = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(parent._cache.Get(_i)));
 if (true) break;

case 149:
this.state = 173;
if (parent._db._nz(_c.Get((Object)("_key"))).equals(_oldkey)) { 
this.state = 151;
}if (true) break;

case 151:
this.state = 152;
_idx = _i;
_had = new anywheresoftware.b4a.objects.collections.Map();
_had = _c;
if (true) break;

case 152:
this.state = 157;
// The unnormalised row is preferred when present, so source columns keep their raw values.
if (_c.ContainsKey((Object)("_raw"))) { 
this.state = 154;
}if (true) break;

case 154:
this.state = 157;
_had = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_c.Get((Object)("_raw"))));
 if (true) break;

case 157:
this.state = 158;
if (true) break;

case 158:
this.state = 167;
group80 = parent._sourcecolumns;
index80 = 0;
groupLen80 = group80.getSize();
this.state = 230;
if (true) break;

case 160:
this.state = 161;
 if (true) break;

case 161:
this.state = 166;
if (_had.ContainsKey((Object)(_col))) { 
this.state = 163;
}if (true) break;

case 163:
this.state = 166;
// Only source columns are copied; derived fields are rebuilt by _normalise.
_m.Put((Object)(_col),_had.Get((Object)(_col)));
 if (true) break;

case 166:
this.state = 231;
 if (true) break;

case 167:
this.state = 172;
if (_c.ContainsKey((Object)("_photo"))) { 
this.state = 169;
}if (true) break;

case 169:
this.state = 172;
_m.Put((Object)("_photo"),_c.Get((Object)("_photo")));
 if (true) break;

// Only the first row with a matching key is used; jumping to 174 ends the loop.
case 172:
this.state = 173;
this.state = 174;
if (true) break;

case 173:
this.state = 229;
 if (true) break;

case 174:
this.state = 175;
 if (true) break;

case 175:
this.state = 184;
group88 = _vals.Keys();
index88 = 0;
groupLen88 = group88.getSize();
this.state = 232;
if (true) break;

case 177:
this.state = 178;
if (true) break;

case 178:
this.state = 183;
// The photo is kept as bytes under "_photo", never as a column value.
if (_k.equals("Photo")==false) { 
this.state = 180;
}if (true) break;

case 180:
this.state = 183;
_m.Put((Object)(_k),_vals.Get((Object)(_k)));
 if (true) break;

case 183:
this.state = 233;
 if (true) break;

case 184:
this.state = 201;
if (_hasphoto) { 
this.state = 186;
}if (true) break;

case 186:
this.state = 187;
_pb = (byte[])(_values.Get((Object)("Photo")));
 if (true) break;

case 187:
this.state = 194;
// A null or empty byte array removes the photo rather than storing zero bytes.
if (_pb!= null && _pb.length>0) { 
this.state = 189;
}else {
this.state = 191;
}if (true) break;

case 189:
this.state = 194;
_m.Put((Object)("_photo"),(Object)(_pb));
 if (true) break;

case 191:
this.state = 194;
_m.Remove((Object)("_photo"));
 if (true) break;

case 194:
this.state = 195;
if (true) break;

case 195:
this.state = 200;
if (_stillnokey == false) { 
this.state = 197;
}if (true) break;

case 197:
this.state = 200;
// A null or empty photo is passed on as is, so the cached photo follows the removal.
parent._db._setcachedphoto(parent._sourceid(),_newkey,_pb);
 if (true) break;

case 200:
this.state = 201;
 if (true) break;

case 201:
this.state = 206;
// When the key changes, photo cache rows move from the old key to the new key.
if (_oldkey.equals("")==false && _oldkey.equals(_newkey)==false) { 
this.state = 203;
}if (true) break;

case 203:
this.state = 206;
parent._db._sql1.ExecNonQuery2("UPDATE photo_cache SET key = ? WHERE source_id = ? AND key = ?",Common.ArrayToList(new Object[]{(Object)(_newkey),(Object)(parent._sourceid()),(Object)(_oldkey)}));
 if (true) break;

case 206:
this.state = 207;
_rec = new anywheresoftware.b4a.objects.collections.Map();
// The current cache size is passed as the index for this record.
_rec = parent._normalise(_m,parent._keyfield(),(int) (parent._cache.getSize()),parent._lookupcontext());
if (true) break;

case 207:
this.state = 212;
if (_stillnokey) { 
this.state = 209;
}if (true) break;

case 209:
this.state = 212;
// Rows that still have no key keep _oldkey so later lookups find the same cache row.
_rec.Put((Object)("_key"),(Object)(_oldkey));
 if (true) break;

case 212:
this.state = 213;
if (true) break;

case 213:
this.state = 220;
if (_idx>=0) { 
this.state = 215;
}else {
this.state = 217;
}if (true) break;

case 215:
this.state = 220;
// Replace the row in place when found, else append it.
parent._cache.Set(_idx,(Object)(_rec.getObject()));
 if (true) break;

case 217:
this.state = 220;
parent._cache.Add((Object)(_rec.getObject()));
 if (true) break;

case 220:
this.state = -1;
// Remembered as the last saved key; an empty return value means success.
parent._lastkey = _newkey;
Common.ReturnFromResumableSub(this, "");
return;

// loop steps of the For Each / For loops above
case 221:
this.state = 20;
if (index5 < groupLen5) {
this.state = 3;
_f = BA.ObjectToString(group5.Get(index5));
}if (true) break;

case 222:
this.state = 221;
index5++;
if (true) break;

case 223:
this.state = 67;
if (index34 < groupLen34) {
this.state = 60;
_kf = BA.ObjectToString(group34.Get(index34));
}if (true) break;

case 224:
this.state = 223;
index34++;
if (true) break;

case 225:
this.state = 93;
_job = (anywheresoftware.b4a.objects.collections.Map) result[0];
_ok = BA.ObjectToBoolean(_job.Get((Object)("ok")));
if (true) break;

case 226:
this.state = 125;
if (index57 < groupLen57) {
this.state = 108;
_f = BA.ObjectToString(group57.Get(index57));
}if (true) break;

case 227:
this.state = 226;
index57++;
if (true) break;

case 228:
this.state = 174;
if (step74 > 0 && _i <= limit74 || step74 < 0 && _i >= limit74) this.state = 148;
if (true) break;

case 229:
this.state = 228;
_i = ((int)(0 + _i + step74)) ;
if (true) break;

case 230:
this.state = 167;
if (index80 < groupLen80) {
this.state = 160;
_col = BA.ObjectToString(group80.Get(index80));
}if (true) break;

case 231:
this.state = 230;
index80++;
if (true) break;

case 232:
this.state = 184;
if (index88 < groupLen88) {
this.state = 177;
_k = BA.ObjectToString(group88.Get(index88));
}if (true) break;

case 233:
this.state = 232;
index88++;
if (true) break;

default:
if (true) break;
}
}
    } catch (Exception e) {
        // catchState 0 means no Try block is active, so the exception propagates; otherwise
        // execution resumes at the catch state with LastException set.
        if (catchState == 0) {
            throw e;
        }
        state = catchState;
        ba.setLastException(e);
    }
    }
}
}

    // Marks a record active or inactive by writing its Status column, or the column that
    // ActiveFieldOf picks when there is none; resumes with "" on success or an error text.
    public static class ResumableSub_SetActive extends BA.ResumableSub {
        datasource parent;
        String _key;
        Map _rec;
        boolean _active;
        List _fields = null;
        String _target = "";
        String _f = "";
        String _value = "";
        Map _m = null;
        String _f2 = "";
        String _err;
        BA.IterableList group4;
        int index4;
        int groupLen4;
        BA.IterableList group13;
        int index13;
        int groupLen13;

        public ResumableSub_SetActive(datasource parent, String key, Map rec, boolean active) {
            this.parent = parent;
            _key = key;
            _rec = rec;
            _active = active;
        }

        @Override
        public void resume(final BA ba, final Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        this.state = 1;
                        continue;
                    case 1:
                        this.state = 6;
                        // A read-only source returns before any field lookup, and the reason is
                        // part of the message.
                        if (!parent._canwrite()) {
                            this.state = 3;
                        }
                        continue;
                    case 3:
                        this.state = 6;
                        Common.ReturnFromResumableSub(this, "this data source is read-only: " + parent._writereason());
                        return;
                    case 6:
                        this.state = 7;
                        _fields = new List();
                        _fields = parent._writablefields();
                        _target = "";
                        continue;
                    case 7:
                        // first pass over the writable fields: look for a Status column
                        this.state = 16;
                        group4 = _fields;
                        index4 = 0;
                        // The size is read once, before the loop, and the index is compared
                        // against that number.
                        groupLen4 = group4.getSize();
                        this.state = 37;
                        continue;
                    case 9:
                        this.state = 10;
                        continue;
                    case 10:
                        this.state = 15;
                        // There is no break, so if several fields match Status ignoring case, the
                        // last one wins. The field's own spelling is kept as the target.
                        if (_f.equalsIgnoreCase("Status")) {
                            this.state = 12;
                        }
                        continue;
                    case 12:
                        this.state = 15;
                        _target = _f;
                        continue;
                    case 15:
                        this.state = 38;
                        continue;
                    case 16:
                        this.state = 17;
                        _value = "";
                        continue;
                    case 17:
                        this.state = 32;
                        if (!_target.equals("")) {
                            this.state = 19;
                        } else {
                            this.state = 21;
                        }
                        continue;
                    case 19:
                        this.state = 32;
                        _value = BA.ObjectToString(_active ? "Active" : "Inactive");
                        continue;
                    case 21:
                        this.state = 22;
                        _m = new Map();
                        _m.Initialize();
                        continue;
                    case 22:
                        // second pass: collect the field names so ActiveFieldOf can pick one
                        this.state = 25;
                        group13 = _fields;
                        index13 = 0;
                        groupLen13 = group13.getSize();
                        this.state = 39;
                        continue;
                    case 24:
                        this.state = 40;
                        // Only the keys matter here; the values are all empty. Duplicate field
                        // names collapse into one key.
                        _m.Put(_f2, "");
                        continue;
                    case 25:
                        this.state = 26;
                        _target = parent._activefieldof(_m);
                        continue;
                    case 26:
                        this.state = 31;
                        // This also covers an empty writable-field list: the map is then empty,
                        // and an empty answer ends with the error below.
                        if (_target.equals("")) {
                            this.state = 28;
                        }
                        continue;
                    case 28:
                        this.state = 31;
                        Common.ReturnFromResumableSub(this, "the data source has no Status or Active column the app can write");
                        return;
                    case 31:
                        this.state = 32;
                        // The written value is built from the record's current value in the chosen
                        // column together with the requested state, rather than a fixed text.
                        _value = parent._yesnolike(db._nz(_rec.Get(_target)), _active);
                        continue;
                    case 32:
                        this.state = 33;
                        // Only the one target column is sent, and the loaded record goes along as
                        // the original. The result comes back in state 41 as the error text.
                        Common.WaitFor("complete", ba, this, parent._saverecord(_key, Common.createMap(new Object[] {_target, _value}), _rec));
                        this.state = 41;
                        return;
                    case 33:
                        this.state = 36;
                        if (_err.equals("")) {
                            this.state = 35;
                        }
                        continue;
                    case 35:
                        this.state = 36;
                        // The in-memory record changes only after the save reports no error; on
                        // failure it keeps its old values.
                        _rec.Put(_target, _value);
                        // Status is always set to the Active or Inactive text, even when the saved
                        // column was a different one, so readers of "Status" see the new state.
                        // Map keys are case-sensitive, so a column such as "STATUS" leaves both
                        // keys in the record.
                        _rec.Put("Status", _active ? "Active" : "Inactive");
                        continue;
                    case 36:
                        this.state = -1;
                        Common.ReturnFromResumableSub(this, _err);
                        return;
                    case 37:
                        this.state = 16;
                        if (index4 < groupLen4) {
                            this.state = 9;
                            _f = BA.ObjectToString(group4.Get(index4));
                        }
                        continue;
                    case 38:
                        this.state = 37;
                        index4++;
                        continue;
                    case 39:
                        this.state = 25;
                        if (index13 < groupLen13) {
                            this.state = 24;
                            _f2 = BA.ObjectToString(group13.Get(index13));
                        }
                        continue;
                    case 40:
                        this.state = 39;
                        index13++;
                        continue;
                    case 41:
                        this.state = 33;
                        _err = (String) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    // Checks a source definition; resumes with "" for local sources, "OK:<count>" on success,
    // or an error text.
    public static class ResumableSub_Test extends BA.ResumableSub {
        datasource parent;
        Map _src;
        String _kind = "";
        main._dbresult _res;
        Map _job;
        boolean _ok = false;

        public ResumableSub_Test(datasource parent, Map src) {
            this.parent = parent;
            _src = src;
        }

        @Override
        public void resume(final BA ba, final Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        this.state = 1;
                        _kind = db._nz(_src.Get("kind"));
                        continue;
                    case 1:
                        this.state = 4;
                        // A missing kind counts as local. Both cases resume with "" rather than
                        // "OK:", so callers must treat "" as nothing to test.
                        if (_kind.equals("local") || _kind.equals("")) {
                            this.state = 3;
                        }
                        continue;
                    case 3:
                        this.state = 4;
                        Common.ReturnFromResumableSub(this, "");
                        return;
                    case 4:
                        this.state = 13;
                        // Kind names are compared case-sensitively. "JDBC", for example, falls
                        // through to "Unknown source type".
                        if (_kind.equals("jrdc2")) {
                            this.state = 6;
                        }
                        continue;
                    case 6:
                        this.state = 7;
                        Common.WaitFor("complete", ba, this, parent._rdcquery(db._nz(_src.Get("url")), db._nz(_src.Get("query"))));
                        this.state = 23;
                        return;
                    case 7:
                        this.state = 12;
                        // An uninitialized result is the only sign of no reply. A reply with zero
                        // rows still gives "OK:0".
                        if (!_res.IsInitialized) {
                            this.state = 9;
                        }
                        continue;
                    case 9:
                        this.state = 12;
                        Common.ReturnFromResumableSub(this, "No response from jRDC2 server");
                        return;
                    case 12:
                        this.state = 13;
                        // The number is the count of rows the query returned; no separate count is
                        // requested.
                        Common.ReturnFromResumableSub(this, "OK:" + BA.NumberToString(_res.Rows.getSize()));
                        return;
                    case 13:
                        this.state = 22;
                        if (_kind.equals("jdbc")) {
                            this.state = 15;
                        }
                        continue;
                    case 15:
                        this.state = 16;
                        // The job reads its arguments by position: driver, url, username,
                        // password, query. Reordering this list changes what each one means.
                        Common.WaitFor("complete", ba, this, parent._dbjob("count", Common.ArrayToList(new Object[] {db._nz(_src.Get("driver")), db._nz(_src.Get("url")), db._nz(_src.Get("username")), db._nz(_src.Get("password")), db._nz(_src.Get("query"))})));
                        this.state = 24;
                        return;
                    case 16:
                        this.state = 21;
                        if (!_ok) {
                            this.state = 18;
                        }
                        continue;
                    case 18:
                        this.state = 21;
                        // On failure, the job map's "error" entry is passed on as the result.
                        Common.ReturnFromResumableSub(this, _job.Get("error"));
                        return;
                    case 21:
                        this.state = 22;
                        Common.ReturnFromResumableSub(this, "OK:" + BA.ObjectToString(_job.Get("value")));
                        return;
                    case 22:
                        this.state = -1;
                        Common.ReturnFromResumableSub(this, "Unknown source type");
                        return;
                    case 23:
                        this.state = 7;
                        _res = (main._dbresult) result[0];
                        continue;
                    case 24:
                        this.state = 16;
                        _job = (Map) result[0];
                        // Success is decided only by the job's "ok" entry. "value" is read only
                        // when that entry is true.
                        _ok = BA.ObjectToBoolean(_job.Get("ok"));
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    // Saves the photo bytes back to the source; on failure only shows a toast.
    public static class ResumableSub_WritePhotoBack extends BA.ResumableSub {
        datasource parent;
        String _key;
        byte[] _bytes;
        Map _nooriginal = null;
        String _err;

        public ResumableSub_WritePhotoBack(datasource parent, String key, byte[] bytes) {
            this.parent = parent;
            _key = key;
            _bytes = bytes;
        }

        @Override
        public void resume(final BA ba, final Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    // This sub never calls ReturnFromResumableSub, so a caller that waits gets no
                    // error text. The toast is the only report.
                    case -1:
                        return;
                    case 0:
                        this.state = 1;
                        // An empty map is passed where SetActive passes the loaded record.
                        _nooriginal = new Map();
                        // The bytes always go to a column named "Photo".
                        Common.WaitFor("complete", ba, this, parent._saverecord(_key, Common.createMap(new Object[] {"Photo", _bytes}), _nooriginal));
                        this.state = 7;
                        return;
                    case 1:
                        this.state = 6;
                        if (!_err.equals("")) {
                            this.state = 3;
                        }
                        continue;
                    case 3:
                        this.state = 6;
                        // The toast is the only effect of a failure. The photo is kept on this PC,
                        // and nothing is retried.
                        main._toast("Photo kept on this PC only - could not save it to " + parent._name() + ": " + _err, "error");
                        continue;
                    case 6:
                        this.state = -1;
                        continue;
                    case 7:
                        this.state = 1;
                        _err = (String) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Saves the issue and expiry dates a card was printed with: on the holder row for the
     * built-in database, else in the source's own date columns through SaveRecord. Resolves to ""
     * or the error.
     */
    public static class ResumableSub_SaveCardDates extends BA.ResumableSub {
        datasource parent;
        String _key;
        Map _orig;
        String _issue;
        String _expiry;
        Map _vals = null;
        String _f = "";
        String _err;

        public ResumableSub_SaveCardDates(datasource parent, String key, Map orig, String issue, String expiry) {
            this.parent = parent;
            _key = key;
            _orig = orig;
            _issue = issue;
            _expiry = expiry;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        if (parent._islocal()) {
                            // local keys are numeric holder ids
                            db._setholderdates((int) Double.parseDouble(_key), _issue, _expiry);
                            Common.ReturnFromResumableSub(this, "");
                            return;
                        }
                        // only the date columns the source has, and only when they change
                        _vals = new Map();
                        _vals.Initialize();
                        _f = parent._issuefield();
                        if (!_f.equals("") && !db._nz(_orig.Get(_f)).equals(_issue)) {
                            _vals.Put(_f, _issue);
                        }
                        _f = parent._expiryfield();
                        if (!_f.equals("") && !db._nz(_orig.Get(_f)).equals(_expiry)) {
                            _vals.Put(_f, _expiry);
                        }
                        if (_vals.getSize() == 0) {
                            Common.ReturnFromResumableSub(this, "");
                            return;
                        }
                        if (!parent._canwrite()) {
                            Common.ReturnFromResumableSub(this, parent._writereason());
                            return;
                        }
                        Common.WaitFor("complete", ba, this, parent._saverecord(_key, _vals, _orig));
                        return;
                    case 1:
                        state = -1;
                        _err = (String) result[0];
                        Common.ReturnFromResumableSub(this, _err);
                        return;
                    default:
                        continue;
                }
            }
        }
    }
}
