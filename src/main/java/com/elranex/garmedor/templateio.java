/*
 * Moves card designs in and out of the application: it exports a design to a JSON package with its
 * pictures embedded as Base64, reads such packages or plain design JSON files, and lists and
 * imports designs held in another database file of the same kind. Imports collect the design's
 * picture references, copy the pictures into the assets folder under names that do not collide,
 * and rewrite the references through a rename map. Packages and rows from another database also
 * have their data source bound again by name. Results come back as return values. LastError holds
 * the reason for a failure and LastNote gathers warnings, and each entry point clears the field it
 * reports through before using it.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.SQL;

public class templateio {
	public static templateio mostCurrent = new templateio();
/**
 * Runtime context for this static module; raised events and the last caught exception both go
 * through it.
 */
public static BA ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.templateio", null);

static {
ba.loadHtSubs(templateio.class);
if (ba.getClass().getName().endsWith("ShellBA")) {
ba.raiseEvent2(null, true, "SHELL", false);
ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.templateio", ba);
}
}

public static anywheresoftware.b4a.keywords.Common __c = null;
public static anywheresoftware.b4j.objects.JFX _fx = null;
/**
 * Written into every exported package as its "format" value; a file that is read is treated as a
 * package only when its "format" equals this.
 */
public static String _pkg_format = "";
/**
 * Reason for the last failure, set by DesignsIn, ImportFromDb and ReadDesignFile.
 */
public static String _lasterror = "";
/**
 * Warnings gathered through AddNote, joined with "; ".
 */
public static String _lastnote = "";
/**
 * Limits set in Process_Globals: 104,857,600 bytes (100 MiB) for a whole file, 20,971,520 bytes
 * (20 MiB) for one picture, and 500 pictures in one package.
 */
public static int _max_file = 0;
public static int _max_image = 0;
public static int _max_images = 0;
/**
 * Dots sit on both ends so a lookup of ".jpg." matches a whole extension only; ".pn." is not found
 * inside ".png.".
 */
public static String _image_exts = "";
public static com.elranex.garmedor.main _main = null;
public static com.elranex.garmedor.auth _auth = null;
public static com.elranex.garmedor.archive _archive = null;
public static com.elranex.garmedor.accesssync _accesssync = null;
public static com.elranex.garmedor.audit _audit = null;
public static com.elranex.garmedor.db _db = null;
public static com.elranex.garmedor.diag _diag = null;
public static com.elranex.garmedor.licence _licence = null;
public static com.elranex.garmedor.printerio _printerio = null;
public static com.elranex.garmedor.sharing _sharing = null;
public static com.elranex.garmedor.ui _ui = null;
public static com.elranex.garmedor.updates _updates = null;
public static com.elranex.garmedor.httputils2service _httputils2service = null;

public static Class<?> getObject() {
return templateio.class;
}
/**
 * Appends a warning to LastNote: from empty, "a" gives "a", and adding "b" then gives "a; b".
 */
public static String  _addnote(String _note) throws Exception{
if ((_lastnote).equals("") == false) { 
_lastnote = _lastnote+"; ";};
_lastnote = _lastnote+_note;
return "";
}
/**
 * Adds one picture reference to refs, once. Values are trimmed, so " logo.png" and "logo.png"
 * count as the same reference; null, empty, "data:" values in any case and values starting with
 * "{" are left out.
 */
public static String  _addref(anywheresoftware.b4a.objects.collections.List _refs,Object _value) throws Exception{
String _ref = "";
if (_value== null) { 
if (true) return "";};
_ref = BA.ObjectToString(_value).trim();
// inline pictures carry no file name to look up
if ((_ref).equals("") || _ref.startsWith("{") || _ref.toLowerCase(Common.stringLocale).startsWith("data:")) { 
if (true) return "";
 };
if (_refs.IndexOf((Object)(_ref))==-1) { 
_refs.Add((Object)(_ref));};
return "";
}
/**
 * Rewrites bgImage on the front and back and the src of every element through the renames map, in
 * place. An absent side or element list is skipped. Keys must be trimmed references as ImageRefs
 * produces them, because Rename trims each value before it looks it up.
 */
public static String  _applynames(Map _design,Map _renames) throws Exception{
if (_renames.getSize()==0) { 
if (true) return "";};
{
final String[] group4 = new String[]{"front","back"};
final int groupLen4 = group4.length
;int index4 = 0;
;
for (; index4 < groupLen4;index4++){
String _side = group4[index4];
Map _p = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _design.Get((Object)(_side)));
if (_p.IsInitialized()==__c.False) { 
if (true) continue;};
_rename(_p,"bgImage",_renames);
List _elems = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _p.Get((Object)("elements")));
if (_elems.IsInitialized()==__c.False) { 
if (true) continue;};
{
final anywheresoftware.b4a.BA.IterableList group10 = _elems;
final int groupLen10 = group10.getSize()
;int index10 = 0;
;
for (; index10 < groupLen10;index10++){
Map _e = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) group10.Get(index10));
_rename(_e,"src",_renames);
 }
};
 }
};
return "";
}
/**
 * Returns the last path segment for either slash style, trimmed: "C:\pics\logo.png" gives
 * "logo.png", and a name with no slash comes back trimmed.
 */
public static String  _basename(String _path) throws Exception{
String _p = "";
int _i = 0;
_p = _path.replace("\\","/");
_i = _p.lastIndexOf("/");
if (_i>=0) { 
_p = _p.substring((int) (_i+1));};
return _p.trim();
}
/**
 * Makes a design's pictures available from the assets folder before the design is saved. Each
 * reference is looked up in folders through FindFile. A found file of at most MaxImage bytes is
 * copied with PlaceImage, and the reference is renamed to the placed name. Whatever still does not
 * render after the renames is reported through AddNote.
 */
public static String  _bringimages(Map _design,anywheresoftware.b4a.objects.collections.List _folders) throws Exception{
anywheresoftware.b4a.objects.collections.List _refs = null;
int _i = 0;
String _ref = "";
String _src = "";
String _name = "";
anywheresoftware.b4a.objects.collections.Map _renames = null;
anywheresoftware.b4a.objects.collections.List _missing = null;
_refs = _imagerefs(_design);
_renames = new anywheresoftware.b4a.objects.collections.Map();
_renames.Initialize();
{
final int step3 = 1;
final int limit3 = (int) (_refs.getSize()-1);
_i = (int) (0) ;
for (;(step3 > 0 && _i <= limit3) || (step3 < 0 && _i >= limit3) ;_i = ((int)(0 + _i + step3))  ) {
_ref = BA.ObjectToString(_refs.Get(_i));
// A reference to an absolute path that exists already renders as it stands, so it is left
// untouched.
if (_isabsolute(_ref) && _isfile(_ref)) { 
if (true) continue;};
_src = _findfile(_ref,_folders);
_name = _basename(_ref);
if ((_src).equals("") == false) { 
// A found file over 20 MiB is not copied, and its reference stays as it was.
if (__c.File.Size(__c.File.GetFileParent(_src),__c.File.GetName(_src))<=_max_image) { 
String _new = "";
_new = _placeimage(_name,__c.File.ReadBytes(__c.File.GetFileParent(_src),__c.File.GetName(_src)));
if ((_new).equals(_ref) == false) { 
_renames.Put((Object)(_ref),(Object)(_new));};
 };
 }else if(_renders(_ref)==__c.False && (_name).equals("") == false) { 
// the picture may already be in the assets folder under its plain name
if (__c.File.Exists(_db._assetsdir,_name)) { 
// This runs only when nothing was found in folders and the reference does not render as it stands.
_renames.Put((Object)(_ref),(Object)(_name));};
 };
 }
};
_applynames(_design,_renames);
_missing = _missingrefs(_design);
if (_missing.getSize()>0) { 
_addnote(BA.NumberToString(_missing.getSize())+" picture(s) not found - choose them again in the designer: "+_joinlist(_missing));};
return "";
}
/**
 * Closes the connection if it is open; an error while closing is logged and not thrown.
 */
public static String  _closequietly(SQL _sql) throws Exception{
try { 
if (_sql.IsInitialized()) { 
_sql.Close();};
 } 
       catch (Exception e6) {
			ba.setLastException(e6);
__c.LogImpl("0102891524","TemplateIO: close - "+__c.LastException(ba).getMessage(),0);
 };
return "";
}
/**
 * Lists the designs held in another database file without writing to it. On success each item is a
 * map of id, name, updated_at, json and source. Source is the name of the design's data source in
 * that file, or "". On any failure the returned list is left uninitialized and LastError says why.
 */
public static anywheresoftware.b4a.objects.collections.List  _designsin(String _path) throws Exception{
Map _sourcenames = null;
anywheresoftware.b4a.objects.collections.List _out = null;
anywheresoftware.b4a.objects.collections.List _found = null;
SQL _sql = null;
SQL.ResultSetWrapper _rs = null;
Map _mess = null;
String _json = "";
String _sid = "";
String _source = "";
_lasterror = "";
_out = new anywheresoftware.b4a.objects.collections.List();
// Opening this installation's own database would only list designs that are already here.
if (_samefile(_path,__c.File.Combine(_db._datadir,"garmedor.db"))) { 
_lasterror = "that is the database this installation is using - its designs are already here";
if (true) return _out;
 };
if (_isfile(_path)==__c.False) { 
_lasterror = "the file was not found";
if (true) return _out;
 };
_sql = new SQL();
try { 
_sql.InitializeSQLite(__c.File.GetFileParent(_path),__c.File.GetName(_path),__c.False);
// Makes the connection read-only, so nothing is written to the other file.
_sql.ExecNonQuery("PRAGMA query_only = 1");
if (_sql.ExecQuerySingleResult("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'templates'").equals("0")) { 
_lasterror = "it is not an ID Badge Designer database (it has no card designs)";
 }else {
_sourcenames = new Map();
_sourcenames.Initialize();
// A file without a sources table still lists its designs, each with an empty source name.
if (_sql.ExecQuerySingleResult("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'sources'").equals("0")==false) { 
_rs = new SQL.ResultSetWrapper();
_rs = (SQL.ResultSetWrapper) _sql.ExecQuery("SELECT id, name FROM sources");
while (_rs.NextRow()) {
_sourcenames.Put((Object)(_db._nz(_rs.GetString("id"))),(Object)(_db._nz(_rs.GetString("name"))));
 }
;
_rs.Close();
 };
_found = new anywheresoftware.b4a.objects.collections.List();
_found.Initialize();
_rs = new SQL.ResultSetWrapper();
_rs = (SQL.ResultSetWrapper) _sql.ExecQuery("SELECT id, name, updated_at, json FROM templates ORDER BY name COLLATE NOCASE");
while (_rs.NextRow()) {
_json = _db._nz(_rs.GetString("json"));
// The source id lives inside each design's JSON, so each row is parsed to find it.
_sid = _sourceidof(_json);
_source = "";
if ((_sid).equals("") == false) { 
_source = BA.ObjectToString(_sourcenames.GetDefault((Object)(_sid),(Object)("")));};
_mess = new Map();
_mess = __c.createMap(new Object[] {(Object)("id"),(Object)(_db._nz(_rs.GetString("id"))),(Object)("name"),(Object)(_db._nz(_rs.GetString("name"))),(Object)("updated_at"),(Object)(_db._nz(_rs.GetString("updated_at"))),(Object)("json"),(Object)(_json),(Object)("source"),(Object)(_source)});
_found.Add((Object)(_mess.getObject()));
 }
;
_rs.Close();
_out = _found;
 };
 } 
       catch (Exception e61) {
			ba.setLastException(e61);
_lasterror = "it could not be read ("+__c.LastException(ba).getMessage()+")";
 };
// Runs after success and after an error alike, so the file is released in both cases.
_closequietly(_sql);
return _out;
}
/**
 * Writes the design to path as a package and returns the number of pictures embedded. It works on
 * a deep copy, so the caller's design keeps its own references. Each picture is taken from an
 * existing absolute path or else from the assets folder. Pictures that are missing or too large
 * are named in LastNote.
 */
public static int  _exportpackage(Map _design,String _path) throws Exception{
Map _export = null;
Map _images = null;
Map _renames = null;
anywheresoftware.b4a.objects.collections.List _missing = null;
StringUtils _s = null;
anywheresoftware.b4a.objects.collections.List _refs = null;
String _ref = "";
String _src = "";
String _bytes = "";
String _saveas = "";
int _i = 0;
String _sid = "";
Map _pkg = null;
_lastnote = "";
_export = new Map();
_export = _db._deepcopy(_design);
_images = new Map();
_images.Initialize();
_renames = new anywheresoftware.b4a.objects.collections.Map();
_renames.Initialize();
_missing = new anywheresoftware.b4a.objects.collections.List();
_missing.Initialize();
_s = new StringUtils();
_refs = _imagerefs(_export);
{
final anywheresoftware.b4a.BA.IterableList group11 = _refs;
final int groupLen11 = group11.getSize()
;int index11 = 0;
;
for (; index11 < groupLen11;index11++){
_ref = BA.ObjectToString(group11.Get(index11));
_src = _findfile(_ref,__c.ArrayToList(new Object[]{(Object)(_db._assetsdir)}));
if ((_src).equals("")) { 
_missing.Add((Object)(_ref));
 }else if(__c.File.Size(__c.File.GetFileParent(_src),__c.File.GetName(_src))>_max_image) { 
_missing.Add((Object)(_ref+" (larger than 20 MB)"));
 }else {
_bytes = _s.EncodeBase64(__c.File.ReadBytes(__c.File.GetFileParent(_src),__c.File.GetName(_src)));
// Package keys are safe file names. Two references with the same safe name but different bytes are
// numbered, so "a/logo.png" and "b/logo.png" become "logo.png" and "logo-2.png". An identical
// second copy ends the loop and reuses "logo.png".
_saveas = _safename(_ref);
_i = (int) (2);
while (_images.ContainsKey((Object)(_saveas))) {
// the same picture under the same name is stored once
if ((_images.Get((Object)(_saveas))).equals((Object)(_bytes))) { 
if (true) break;};
_saveas = _stem(_safename(_ref))+"-"+BA.NumberToString(_i)+"."+_ext(_safename(_ref));
_i = (int) (_i+1);
 }
;
_images.Put((Object)(_saveas),(Object)(_bytes));
// The exported template must point at the package keys, because the reader looks its pictures up
// by those keys.
if ((_saveas).equals(_ref) == false) { 
_renames.Put((Object)(_ref),(Object)(_saveas));};
 };
 }
};
_applynames(_export,_renames);
// the data source travels by name, as ids differ between installations
_src = "";
_sid = _db._nz(_export.Get((Object)("sourceId")));
// A non-numeric id leaves the exported source name empty.
if (__c.IsNumber(_sid)) { 
_src = _db._scalar("SELECT name FROM sources WHERE id = ?",__c.ArrayToList(new Object[]{(Object)(_sid)}));};
_export.Remove((Object)("sourceId"));
_pkg = new Map();
// "version" is fixed at 1, and "images" maps each package key to Base64 text.
_pkg = __c.createMap(new Object[] {(Object)("format"),(Object)(_pkg_format),(Object)("version"),(Object)(1),(Object)("app"),(Object)("Examplesoft ID Badge Designer "+_main._app_version),(Object)("exported"),(Object)(_db._now()),(Object)("source"),(Object)(_src),(Object)("template"),(Object)(_export.getObject()),(Object)("images"),(Object)(_images.getObject())});
__c.File.WriteString(__c.File.GetFileParent(_path),__c.File.GetName(_path),_db._tojson(_pkg));
if (_missing.getSize()>0) { 
_lastnote = BA.NumberToString(_missing.getSize())+" picture(s) not found, so not included: "+_joinlist(_missing);};
return _images.getSize();
}
/**
 * Returns the extension without its dot. It returns "" when there is no dot or the only dot is the
 * first character: "photo.jpg" gives "jpg", ".png" gives "".
 */
public static String  _ext(String _path) throws Exception{
int _i = 0;
_i = _path.lastIndexOf(".");
if (_i<=0) { 
if (true) return "";};
return _path.substring((int) (_i+1));
}
/**
 * Resolves a picture reference to an existing file path, or returns "" if none is found. An
 * existing absolute path comes back as it is. Otherwise, folder by folder in list order, it tries
 * the reference relative to the folder and then its bare file name, so "pics/logo.png" in folder D
 * tries D/pics/logo.png before D/logo.png. Empty folder entries are skipped.
 */
public static String  _findfile(String _ref,anywheresoftware.b4a.objects.collections.List _folders) throws Exception{
String _src = "";
String _name = "";
String _f = "";
_src = "";
if (_isabsolute(_ref) && _isfile(_ref)) { 
if (true) return _ref;};
_name = _basename(_ref);
{
final anywheresoftware.b4a.BA.IterableList group5 = _folders;
final int groupLen5 = group5.getSize()
;int index5 = 0;
;
for (; index5 < groupLen5;index5++){
_f = BA.ObjectToString(group5.Get(index5));
if ((_f).equals("")) { 
if (true) continue;};
// relative paths are only followed when they cannot leave the folder
if (_isabsolute(_ref)==__c.False && _ref.contains("..")==__c.False && _ref.contains(":")==__c.False) { 
if (_isfile(__c.File.Combine(_f,_ref))) { 
if (true) return __c.File.Combine(_f,_ref);};
 };
if ((_name).equals("") == false) { 
if (_isfile(__c.File.Combine(_f,_name))) { 
if (true) return __c.File.Combine(_f,_name);};
 };
 }
};
return _src;
}
/**
 * Collects picture references in this order: front bgImage, the front elements' src, back bgImage,
 * the back elements' src, with no duplicates. A side that is not a map, or that has no element
 * list, adds only what it holds.
 */
public static anywheresoftware.b4a.objects.collections.List  _imagerefs(Map _design) throws Exception{
anywheresoftware.b4a.objects.collections.List _refs = null;
_refs = new anywheresoftware.b4a.objects.collections.List();
_refs.Initialize();
{
final String[] group2 = new String[]{"front","back"};
final int groupLen2 = group2.length
;int index2 = 0;
;
for (; index2 < groupLen2;index2++){
String _side = group2[index2];
Map _p = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _design.Get((Object)(_side)));
List _es = null;
if (_p.IsInitialized()==__c.False) { 
if (true) continue;};
_addref(_refs,_p.Get((Object)("bgImage")));
_es = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _p.Get((Object)("elements")));
if (_es.IsInitialized()==__c.False) { 
if (true) continue;};
{
final anywheresoftware.b4a.BA.IterableList group9 = _es;
final int groupLen9 = group9.getSize()
;int index9 = 0;
;
for (; index9 < groupLen9;index9++){
Map _e = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) group9.Get(index9));
_addref(_refs,_e.Get((Object)("src")));
 }
};
 }
};
return _refs;
}
/**
 * Imports one row as returned by DesignsIn, from the file at path. It returns the new design's id,
 * or 0 with LastError set. Pictures are looked for only in an "assets" folder beside that file,
 * and the data source is matched by the row's source name.
 */
public static int  _importfromdb(Map _row,String _path) throws Exception{
Map _d = null;
_lasterror = "";
_lastnote = "";
try { 
_d = new Map();
_d = _db._parsejson(BA.ObjectToString(_row.Get((Object)("json"))));
if (_isdesign(_d)==__c.False) { 
_lasterror = "it is not a card design";
if (true) return (int) (0);
 }else {
_bringimages(_d,__c.ArrayToList(new Object[]{(Object)(__c.File.Combine(__c.File.GetFileParent(_path),"assets"))}));
_resolvesource(_d,_db._nz(_row.Get((Object)("source"))));
if (true) return _saveimported(_d,_path);
 };
 } 
       catch (Exception e8) {
			ba.setLastException(e8);
_lasterror = __c.LastException(ba).getMessage();
 };
return 0;
}
/**
 * Uses java.io.File.isAbsolute, so the answer follows the path rules of the running platform.
 */
public static boolean  _isabsolute(String _p) throws Exception{
anywheresoftware.b4j.object.JavaObject _jo = null;
_jo = new anywheresoftware.b4j.object.JavaObject();
_jo.InitializeNewInstance("java.io.File",new Object[]{(Object)(_p)});
return BA.ObjectToBoolean(_jo.RunMethod("isAbsolute",(Object[])(__c.Null)));
}
/**
 * A parsed map counts as a design when its front is itself a map or it has a widthMm key.
 */
public static boolean  _isdesign(Map _d) throws Exception{
if (_d.IsInitialized()==__c.False) { 
if (true) return __c.False;};
return _d.Get((Object)("front")) instanceof java.util.Map || _d.ContainsKey((Object)("widthMm"));
}
/**
 * True only for an existing regular file; a folder gives false.
 */
public static boolean  _isfile(String _p) throws Exception{
anywheresoftware.b4j.object.JavaObject _jo = null;
_jo = new anywheresoftware.b4j.object.JavaObject();
_jo.InitializeNewInstance("java.io.File",new Object[]{(Object)(_p)});
return BA.ObjectToBoolean(_jo.RunMethod("isFile",(Object[])(__c.Null)));
}
/**
 * Joins the items with ", "; an empty list gives "".
 */
public static String  _joinlist(anywheresoftware.b4a.objects.collections.List _l) throws Exception{
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
String _item = "";
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
{
final anywheresoftware.b4a.BA.IterableList group2 = _l;
final int groupLen2 = group2.getSize()
;int index2 = 0;
;
for (; index2 < groupLen2;index2++){
_item = BA.ObjectToString(group2.Get(index2));
if (_sb.getLength()>0) { 
_sb.Append(", ");};
_sb.Append(_item);
 }
};
return _sb.ToString();
}
/**
 * Returns the references from ImageRefs that do not render, as checked by Renders.
 */
public static anywheresoftware.b4a.objects.collections.List  _missingrefs(Map _design) throws Exception{
anywheresoftware.b4a.objects.collections.List _missing = null;
anywheresoftware.b4a.objects.collections.List _refs = null;
String _ref = "";
_missing = new anywheresoftware.b4a.objects.collections.List();
_missing.Initialize();
_refs = _imagerefs(_design);
{
final anywheresoftware.b4a.BA.IterableList group2 = _refs;
final int groupLen2 = group2.getSize()
;int index2 = 0;
;
for (; index2 < groupLen2;index2++){
_ref = BA.ObjectToString(group2.Get(index2));
if (_renders(_ref)==__c.False) { 
_missing.Add((Object)(_ref));};
 }
};
return _missing;
}
/**
 * Writes bytes into the assets folder under a free name derived from name and returns that name.
 * It tries the safe name, then stem-2.ext up to stem-999.ext. An existing file of the same length
 * and the same bytes is reused instead of writing a copy. If all 999 names are taken, the current
 * time in ticks and an underscore are put in front of the safe name.
 */
public static String  _placeimage(String _name,byte[] _bytes) throws Exception{
String _safe = "";
String _stem = "";
String _ext = "";
int _i = 0;
String _try = "";
String _stamped = "";
_safe = _safename(_name);
_stem = _stem(_safe);
_ext = _ext(_safe);
{
final int step3 = 1;
final int limit3 = (int) (999);
_i = (int) (1) ;
for (;(step3 > 0 && _i <= limit3) || (step3 < 0 && _i >= limit3) ;_i = ((int)(0 + _i + step3))  ) {
_try = _safe;
if (_i>1) { 
_try = _stem+"-"+BA.NumberToString(_i)+"."+_ext;};
// A taken name is reused only when it is a file, not a folder, and its size equals the length of
// bytes; only then are the contents compared.
if (__c.File.Exists(_db._assetsdir,_try)==__c.False) { 
__c.File.WriteBytes(_db._assetsdir,_try,_bytes);
if (true) return _try;
 }else if(__c.File.IsDirectory(_db._assetsdir,_try)==__c.False && __c.File.Size(_db._assetsdir,_try)==_bytes.length) { 
// an identical picture already in the assets folder is reused
if (BA.ObjectToBoolean(_main._eng.RunMethod("sameBytes",new Object[]{(Object)(__c.File.ReadBytes(_db._assetsdir,_try)),(Object)(_bytes)}))) { 
if (true) return _try;
 };
 };
 }
};
_stamped = BA.NumberToString(__c.DateTime.getNow())+"_"+_safe;
__c.File.WriteBytes(_db._assetsdir,_stamped,_bytes);
return _stamped;
}
/**
 * Sets the module constants and clears both message fields.
 */
public static String  _process_globals() throws Exception{
_fx = new JFX();
_pkg_format = "garmedor-template";
_lasterror = "";
_lastnote = "";
_max_file = (int) (100*1024*1024);
_max_image = (int) (20*1024*1024);
_max_images = (int) (500);
_image_exts = ".png.jpg.jpeg.gif.bmp.";
return "";
}
/**
 * Reads the design file at path and returns the design map, with its pictures placed in the assets
 * folder and its references renamed to match. It accepts a package whose format equals PkgFormat,
 * or a plain design JSON.
 */
public static Map  _readdesignfile(String _path) throws Exception{
Map _result = null;
String _dir = "";
String _name = "";
Map _pkgmap = null;
String _sid = "";
Map _design = null;
Map _images = null;
Map _renames = null;
StringUtils _s = null;
anywheresoftware.b4a.objects.collections.List _bad = null;
String _old = "";
String _new = "";
anywheresoftware.b4a.objects.collections.List _missing = null;
// an uninitialized Map means failure; LastError tells why
_result = new Map();
_lasterror = "";
_lastnote = "";
_dir = __c.File.GetFileParent(_path);
_name = __c.File.GetName(_path);
if (_isfile(_path)==__c.False) { 
_lasterror = "the file was not found";
if (true) return _result;
 };
// The size is checked before reading, so an oversized file is never loaded.
if (__c.File.Size(_dir,_name)>_max_file) { 
_lasterror = "the file is larger than 100 MB";
if (true) return _result;
 };
_pkgmap = new Map();
try { 
_pkgmap = _db._parsejson(__c.File.ReadString(_dir,_name));
 } 
       catch (Exception e7) {
			ba.setLastException(e7);
_lasterror = "it is not a card design file ("+__c.LastException(ba).getMessage()+")";
if (true) return _result;
 };
// a plain design file rather than a package: its pictures are looked for beside it
if ((_db._nz(_pkgmap.Get((Object)("format")))).equals(_pkg_format) == false) { 
if (_isdesign(_pkgmap)==__c.False) { 
_lasterror = "it is not a card design file";
if (true) return _result;
 }else {
// A plain design's pictures are searched for beside the file and in its assets subfolder.
_bringimages(_pkgmap,__c.ArrayToList(new Object[]{(Object)(_dir),(Object)(__c.File.Combine(_dir,"assets"))}));
_sid = _db._nz(_pkgmap.Get((Object)("sourceId")));
if ((_sid).equals("") == false) { 
// A plain file keeps its source id only when the id is numeric and that source exists here;
// otherwise the id is removed.
if (__c.IsNumber(_sid)==__c.False || _db._sourcebyid((int)(Double.parseDouble(_sid))).getSize()==0) { 
_pkgmap.Remove((Object)("sourceId"));};
 };
if (true) return _pkgmap;
 };
 };
_design = new Map();
_design = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _pkgmap.Get((Object)("template")));
if (_isdesign(_design)==__c.False) { 
_lasterror = "the file holds no card design";
if (true) return _result;
 };
_images = new Map();
_images = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _pkgmap.Get((Object)("images")));
_renames = new anywheresoftware.b4a.objects.collections.Map();
_renames.Initialize();
if (_images.IsInitialized()) { 
// More than 500 entries rejects the whole file before any picture is written.
if (_images.getSize()>_max_images) { 
_lasterror = "the file holds more than "+BA.NumberToString(_max_images)+" pictures";
if (true) return _result;
 };
_s = new StringUtils();
_bad = new anywheresoftware.b4a.objects.collections.List();
_bad.Initialize();
{
final anywheresoftware.b4a.BA.IterableList group18 = _images.Keys();
final int groupLen18 = group18.getSize()
;int index18 = 0;
;
for (; index18 < groupLen18;index18++){
_old = BA.ObjectToString(group18.Get(index18));
try { 
final byte[] _bytes = _s.DecodeBase64(BA.ObjectToString(_images.Get((Object)(_old))));
// Empty pictures, pictures over 20 MiB and Base64 that cannot be decoded are skipped, and each is
// listed in LastNote.
if (_bytes.length==0 || _bytes.length>_max_image) { 
_bad.Add((Object)(_old));
 }else {
// When PlaceImage picks a different name, that rename is recorded so the template's references
// follow it.
_new = _placeimage(_old,_bytes);
if ((_new).equals(_old) == false) { 
_renames.Put((Object)(_old),(Object)(_new));};
 };
 } 
       catch (Exception e35) {
			ba.setLastException(e35);
_bad.Add((Object)(_old));
 };
 }
};
if (_bad.getSize()>0) { 
_addnote(BA.NumberToString(_bad.getSize())+" picture(s) in the file could not be read: "+_joinlist(_bad));};
 };
_applynames(_design,_renames);
_resolvesource(_design,_db._nz(_pkgmap.Get((Object)("source"))));
_missing = _missingrefs(_design);
if (_missing.getSize()>0) { 
_addnote(BA.NumberToString(_missing.getSize())+" picture(s) not found - choose them again in the designer: "+_joinlist(_missing));};
return _design;
}
/**
 * Replaces m(key) with its new name when the trimmed value is a key in renames; a missing key or
 * an unmatched value is left alone.
 */
public static String  _rename(Map _m,String _key,anywheresoftware.b4a.objects.collections.Map _renames) throws Exception{
String _ref = "";
if (_m.Get((Object)(_key)) == null) { 
if (true) return "";};
_ref = BA.ObjectToString(_m.Get((Object)(_key))).trim();
if (_renames.ContainsKey((Object)(_ref))) { 
_m.Put((Object)(_key),_renames.Get((Object)(_ref)));};
return "";
}
/**
 * A relative reference is taken as relative to the assets folder, which is where imported pictures
 * are placed.
 */
public static boolean  _renders(String _ref) throws Exception{
if (_isabsolute(_ref)) { 
if (true) return _isfile(_ref);};
return _isfile(__c.File.Combine(_db._assetsdir,_ref));
}
/**
 * Binds the design to the local source with this name, matched without regard to case; among
 * duplicates the lowest id wins. The old id is removed first, because ids from another
 * installation mean nothing here. An empty name leaves the design without a source, and an unknown
 * name adds a note.
 */
public static String  _resolvesource(Map _design,String _name) throws Exception{
String _id = "";
_design.Remove((Object)("sourceId"));
if ((_name).equals("")) { 
if (true) return "";};
_id = _db._scalar("SELECT id FROM sources WHERE name = ? COLLATE NOCASE ORDER BY id LIMIT 1",__c.ArrayToList(new Object[]{(Object)(_name)}));
if ((_id).equals("") == false) { 
_design.Put((Object)("sourceId"),(Object)((int) (Double.parseDouble(_id))));}else {
_addnote("its data source \""+_name+"\" is not set up here, so it uses the active data source");};
return "";
}
/**
 * Turns any file name into one usable in the assets folder: "My Logo!.JPG" gives "My_Logo_.JPG",
 * "scan.webp" gives "scan.webp.png", and "con.png" gives "img_con.png".
 */
public static String  _safename(String _srcname) throws Exception{
String _name = "";
String _ext = "";
_name = __c.Regex.Replace("[^A-Za-z0-9_.-]",_basename(_srcname),"_");
// A longer name keeps its last 120 characters, so the extension survives.
if (_name.length()>120) { 
_name = _name.substring((int) (_name.length()-120));};
// Leading dots are dropped so the name keeps a stem; "..." becomes "" and then "image".
while (_name.startsWith(".")) {
_name = _name.substring((int) (1));
 }
;
if ((_name).equals("")) { 
_name = "image";};
// device names reserved on Windows
if (__c.Regex.IsMatch2("(con|prn|aux|nul|com[0-9]|lpt[0-9])",__c.Regex.CASE_INSENSITIVE,_stem(_name))) { 
_name = "img_"+_name;};
_ext = _ext(_name).toLowerCase(Common.stringLocale);
// An unknown or absent extension gets ".png" appended; the old extension is not replaced.
if ((_ext).equals("") || _image_exts.contains("."+_ext+".")==__c.False) { 
_name = _name+".png";};
return _name;
}
/**
 * Compares canonical paths without regard to case; if making a canonical path throws, the raw
 * strings are compared the same way.
 */
public static boolean  _samefile(String _p1,String _p2) throws Exception{
anywheresoftware.b4j.object.JavaObject _f1 = null;
anywheresoftware.b4j.object.JavaObject _f2 = null;
try { 
_f1 = new anywheresoftware.b4j.object.JavaObject();
_f2 = new anywheresoftware.b4j.object.JavaObject();
_f1.InitializeNewInstance("java.io.File",new Object[]{(Object)(_p1)});
_f2.InitializeNewInstance("java.io.File",new Object[]{(Object)(_p2)});
return BA.ObjectToString(_f1.RunMethod("getCanonicalPath",(Object[])(__c.Null))).equalsIgnoreCase(BA.ObjectToString(_f2.RunMethod("getCanonicalPath",(Object[])(__c.Null))));
 } 
       catch (Exception e8) {
			ba.setLastException(e8);
return _p1.equalsIgnoreCase(_p2);
 }
}
/**
 * Saves an imported design as a new record and returns its id. The name is made unique: if "Badge"
 * and "Badge (2)" both exist, the loop checks "Badge" and moves to "Badge (2)", checks that and
 * moves to "Badge (3)", which is free. An empty name becomes "Imported design".
 */
public static int  _saveimported(Map _design,String _path) throws Exception{
Map _clean = null;
String _name = "";
String _base = "";
int _i = 0;
_clean = new Map();
_clean = _db._normalisetemplate(_design);
_base = _db._nz(_clean.Get((Object)("name"))).trim();
if ((_base).equals("")) { 
_base = "Imported design";};
_name = _base;
{
final int step5 = 1;
final int limit5 = (int) (999);
_i = (int) (2) ;
for (;(step5 > 0 && _i <= limit5) || (step5 < 0 && _i >= limit5) ;_i = ((int)(0 + _i + step5))  ) {
if ((_db._scalar("SELECT COUNT(*) FROM templates WHERE name = ? COLLATE NOCASE",__c.ArrayToList(new Object[]{(Object)(_name)}))).equals("0")) { 
if (true) break;
 };
_name = _base+" ("+BA.NumberToString(_i)+")";
 }
};
_clean.Put((Object)("name"),(Object)(_name));
int _id = 0;
_id = _db._savetemplate((int) (0),_clean);
// The audit entry carries the source path and, when there are any, the import notes.
_audit._rec("Card designs","Imported",_name,_path+(""+BA.ObjectToString((_lastnote.equals("") ? (Object)("") : (Object)(" - "+_lastnote)))+""));
return _id;
}
/**
 * Returns a design JSON's source id as text, or "" when the id is absent or the JSON cannot be
 * read; a read failure is also logged.
 */
public static String  _sourceidof(String _json) throws Exception{
Map _d = null;
try { 
_d = new Map();
_d = _db._parsejson(_json);
return _db._nz(_d.Get((Object)("sourceId")));
 } 
       catch (Exception e6) {
			ba.setLastException(e6);
__c.LogImpl("0102236164","TemplateIO: unreadable design - "+__c.LastException(ba).getMessage(),0);
return "";
 }
}
/**
 * Returns the name without its last extension: "a.b.png" gives "a.b". A name with no dot, or with
 * only a leading dot, comes back whole.
 */
public static String  _stem(String _path) throws Exception{
int _i = 0;
_i = _path.lastIndexOf(".");
if (_i<=0) { 
if (true) return _path;};
return _path.substring((int) (0),_i);
}
}
