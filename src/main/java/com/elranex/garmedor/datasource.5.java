package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;

// ============================================================
// DATA SOURCE: access to the badge list's records and fields through the source map
// ("kind" "driver" "url" "username" "password" "query") and a cache of normalised rows.
// ============================================================
public class datasource extends B4AClass.ImplB4AClass implements BA.SubDelegator {
public Common __c = null;
public Map _source = null;
public List _cache = null;
public int _cachesourceid = 0;
public List _sourcecolumns = null;
public db _db = null;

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
}
