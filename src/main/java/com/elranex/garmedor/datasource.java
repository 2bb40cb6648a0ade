package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.SQL;

/**
 * Wraps the current cardholder source: field lists, flag and hidden-field rules, search matching
 * and download progress text. Local and external sources take different paths; _islocal decides
 * which.
 */
public class datasource extends B4AClass.ImplB4AClass implements BA.SubDelegator{

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4a.objects.collections.Map _source = null;
public anywheresoftware.b4a.objects.collections.List _cache = null;
public int _cachesourceid = 0;
public anywheresoftware.b4a.objects.collections.List _sourcecolumns = null;
public anywheresoftware.b4a.objects.collections.Map _hiddencache = null;
public String _hiddensig = "";
public boolean _ourfetch = false;
public com.elranex.garmedor.main _main = null;
public com.elranex.garmedor.db _db = null;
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
if (true) return BA.NumberToString(__c.Floor(_secs/(double)3600))+" h "+BA.NumberToString(__c.Round((_secs-__c.Floor(_secs/(double)3600)*3600)/(double)60))+" min";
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
}
