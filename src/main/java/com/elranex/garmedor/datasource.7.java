package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;

public class datasource extends B4AClass.ImplB4AClass implements BA.SubDelegator{
public Common __c = null;
public Map _source = null;
public anywheresoftware.b4a.objects.collections.List _cache = null;
public anywheresoftware.b4a.objects.collections.List _sourcecolumns = null;
public String _lastkey = "";
public com.elranex.garmedor.main _main = null;
public com.elranex.garmedor.audit _audit = null;
public com.elranex.garmedor.db _db = null;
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
}
