package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;

public class datasource extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public Common __c = null;
    public Map _source = null;
    public List _cache = null;
    public int _cachesourceid = 0;
    public List _sourcecolumns = null;
    public int _fixedid = 0;
    public List _plan = null;
    public main _main = null;
    public archive _archive = null;
    public audit _audit = null;
    public db _db = null;
    public diag _diag = null;
    public sharing _sharing = null;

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
return BA.NumberToString(anywheresoftware.b4a.keywords.Common.Floor(_secs/(double)60))+" min "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_secs) % 60)+" s";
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

}
