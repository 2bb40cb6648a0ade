/*
 * Exports chosen printer profiles from the printers table to a JSON settings file and imports such
 * a file back, using dialogs to choose profiles, targets and local printers. On export, _export
 * lists the rows of _db._printerprofiles as checks, and _writefile converts each ticked row with
 * _entry and writes the document. On import, _import reads and checks the file through _readfile,
 * which passes every profile through _clean, then calls _applyone for each ticked profile to
 * insert or overwrite a row. _lasterror carries a read failure's reason back to _import, and
 * _lastids holds the ids written by the latest import. _process_globals must run before _import,
 * because _import initializes _lastids.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.BA;

public class printerio {
    public static printerio mostCurrent = new printerio();
/**
 * Context passed to every dialog built here; caught exceptions are stored on it with
 * setLastException so that LastException(ba) can report their messages.
 */
public static BA ba = new anywheresoftware.b4j.objects.FxBA("com.elranex.garmedor", "com.elranex.garmedor.printerio", null);

static {
ba.loadHtSubs(printerio.class);
// The SHELL and CREATE events are raised only when ba's class name ends in ShellBA; otherwise
// loading the subs is all this block does.
if (ba.getClass().getName().endsWith("ShellBA")) {
ba.raiseEvent2(null, true, "SHELL", false);
ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.printerio", ba);
}
}

public static anywheresoftware.b4a.keywords.Common __c = null;
/**
 * Set to garmedor-printers by _process_globals; _writefile stores it under format, and _readfile
 * rejects any file whose format differs.
 */
public static String _file_format = "";
/**
 * Extension without the dot, used in the file chooser filters and appended by _export to a chosen
 * name that lacks it.
 */
public static String _file_ext = "";
/**
 * Reason for the last failed _readfile, worded to follow 'was not imported: ' in _import's alert;
 * reset to empty at the start of each read.
 */
public static String _lasterror = "";
/**
 * Ids returned by _applyone during the latest _import; re-initialized at the start of each import,
 * so a cancelled or failed import leaves it empty.
 */
public static anywheresoftware.b4a.objects.collections.List _lastids = null;
/**
 * Module references; the calls in this module go through _main, _auth, _audit, _db and _ui.
 */
public static com.elranex.garmedor.main _main = null;
public static com.elranex.garmedor.auth _auth = null;
public static com.elranex.garmedor.archive _archive = null;
public static com.elranex.garmedor.accesssync _accesssync = null;
public static com.elranex.garmedor.audit _audit = null;
public static com.elranex.garmedor.db _db = null;
public static com.elranex.garmedor.diag _diag = null;
public static com.elranex.garmedor.licence _licence = null;
public static com.elranex.garmedor.sharing _sharing = null;
public static com.elranex.garmedor.templateio _templateio = null;
public static com.elranex.garmedor.ui _ui = null;
public static com.elranex.garmedor.updates _updates = null;
public static com.elranex.garmedor.httputils2service _httputils2service = null;

public static Class<?> getObject() {
return printerio.class;
}
/**
 * Writes one profile map, as produced by _clean, into the printers table and returns the id of the
 * row written. _targetid is 'new' or a row id, and _targetrow turns it into the existing row or an
 * empty map. The size of that map alone decides between overwriting and inserting. _andink says
 * whether the profile's ink values are written too, while _filename and _frompc only go into the
 * saved note and the audit text.
 */
public static int  _applyone(anywheresoftware.b4a.objects.collections.Map _set,String _targetid,String _device,boolean _andink,String _filename,String _frompc) throws Exception{
anywheresoftware.b4a.objects.collections.Map _old = null;
int _pid = 0;
String _dev = "";
anywheresoftware.b4a.objects.collections.Map _vals = null;
String _when = "";
anywheresoftware.b4a.keywords.StringBuilderWrapper _by = null;
String[] _parts = null;
String _detail = "";
_old = new anywheresoftware.b4a.objects.collections.Map();
// An id that is not a number, or that names no row, yields an empty map and so a new profile.
_old = _targetrow(_targetid);
_pid = (int) (0);
if (_old.getSize()>0) { 
_pid = (int) (BA.ObjectToNumber(_old.Get((Object)("id"))));};
_dev = _device;
// no printer chosen in the dialog: keep the one this computer already uses for the profile
if ((_dev).equals("") && _pid>0) { 
// Example: overwriting row 7 with no device picked reads the local key printer.7.device and falls
// back to the row's own device column.
_dev = _db._localget("printer."+BA.NumberToString(_pid)+".device",_db._nz(_old.Get((Object)("device"))));};
// Taken before anything is written; used below to decide whether the old use_driver value
// survives.
boolean _haswin = _set.ContainsKey((Object)("driver_windows"));
boolean _hascups = _set.ContainsKey((Object)("driver_cups"));
_vals = new anywheresoftware.b4a.objects.collections.Map();
// Every key read from _set here is always put by _clean, so each map from _readfile supplies it;
// name is added separately by the branch below.
_vals = anywheresoftware.b4a.keywords.Common.createMap(new Object[]{(Object)("device"),(Object)(_dev),(Object)("mag_profile"),_set.Get((Object)("mag_profile")),(Object)("mag_t1"),_set.Get((Object)("mag_t1")),(Object)("mag_t2"),_set.Get((Object)("mag_t2")),(Object)("mag_t3"),_set.Get((Object)("mag_t3")),(Object)("duplex"),_set.Get((Object)("duplex")),(Object)("rotate_back"),_set.Get((Object)("rotate_back")),(Object)("offset_x"),_set.Get((Object)("offset_x")),(Object)("offset_y"),_set.Get((Object)("offset_y")),(Object)("scale"),_set.Get((Object)("scale")),(Object)("copies"),_set.Get((Object)("copies")),(Object)("notes"),_set.Get((Object)("notes")),(Object)("mag_default"),_set.Get((Object)("mag_default")),(Object)("app_orientation"),_set.Get((Object)("app_orientation")),(Object)("use_driver"),_set.Get((Object)("use_driver"))});
if (_pid>0) { 
// Overwriting keeps the existing profile's name, whatever name the file carries.
_vals.Put((Object)("name"),_old.Get((Object)("name")));
// without driver settings in the file the existing choice to use the driver stays
if (_haswin==anywheresoftware.b4a.keywords.Common.False && _hascups==anywheresoftware.b4a.keywords.Common.False) { 
_vals.Put((Object)("use_driver"),_old.Get((Object)("use_driver")));};
_db._saveprinter(_pid,_vals);
 }else {
// A new profile gets the file's name made unique by _freename, and it keeps the file's use_driver
// value even when the file brings no driver settings.
_vals.Put((Object)("name"),(Object)(_freename(BA.ObjectToString(_set.Get((Object)("name"))))));
_db._saveprinter((int) (0),_vals);
// The new row's id is read back as the highest id in printers; the scalar comes back as text and
// is parsed through double to int.
_pid = (int)(Double.parseDouble(_db._scalar("SELECT MAX(id) FROM printers",(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(anywheresoftware.b4a.keywords.Common.Null))))));
// Only a new profile writes the device under the local key printer.<id>.device, the same key that
// the overwrite path reads above.
_db._localput("printer."+BA.NumberToString(_pid)+".device",_dev);
 };
_when = _db._now();
_by = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_by.Initialize();
// Produces text like 'imported <now> by <user> from <pc>', which is appended to the saved note of
// each driver kind below.
_by.Append("imported ").Append(_when).Append(" by ").Append(_db._currentuser()).Append(" from ").Append(_frompc);
// The driver columns are set with direct UPDATEs after the profile is saved, so they apply to the
// id just obtained in either branch. A file carrying both kinds updates both column pairs.
if (_set.ContainsKey((Object)("driver_windows"))) { 
_db._sql1.ExecNonQuery2("UPDATE printers SET driver_settings = ?, driver_saved = ? WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{_set.Get((Object)("driver_windows")),(Object)(_savedtext(_set.Get((Object)("driver_windows_saved")),_by.ToString())),(Object)(_pid)}));
 };
if (_set.ContainsKey((Object)("driver_cups"))) { 
_db._sql1.ExecNonQuery2("UPDATE printers SET driver_cups = ?, driver_cups_saved = ? WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{_set.Get((Object)("driver_cups")),(Object)(_savedtext(_set.Get((Object)("driver_cups_saved")),_by.ToString())),(Object)(_pid)}));
 };
if (_andink) { 
// _clean's _inktext always yields three comma-separated integers, so indexes 0 to 2 exist.
_parts = anywheresoftware.b4a.keywords.Common.Regex.Split(",",BA.ObjectToString(_set.Get((Object)("ink"))));
// The name passed is the one just saved: the old name when overwriting, or the _freename result
// for a new profile.
_db._setprinterink(_pid,_parts[(int) (0)],_parts[(int) (1)],_parts[(int) (2)],BA.ObjectToString(_vals.Get((Object)("name"))));
 };
_detail = "";
if (_set.ContainsKey((Object)("driver_windows"))) { 
_detail = "Windows";};
if (_set.ContainsKey((Object)("driver_cups"))) { 
// Example: both kinds present gives 'Windows + Mac / Linux'; only cups gives 'Mac / Linux'.
_detail = _detail+BA.ObjectToString((_detail.equals("") ? "" : " + "))+"Mac / Linux";};
// Example detail: 'x.badgeprinters from PC1, as a new profile, printer not chosen, driver settings
// none in the file'. The colour adjustment part is added only when _andink is true.
_audit._rec("Printers","Settings imported",BA.ObjectToString(_vals.Get((Object)("name"))),_filename+" from "+_frompc+BA.ObjectToString((_old.getSize()>0 ? ", over the profile here" : ", as a new profile"))+", printer "+BA.ObjectToString((_dev.equals("") ? "not chosen" : _dev))+", driver settings "+BA.ObjectToString((_detail.equals("") ? "none in the file" : _detail))+BA.ObjectToString((_andink ? ", colour adjustment "+BA.ObjectToString(_set.Get((Object)("ink"))) : "")));
if (true) return _pid;
return 0;
}
/**
 * Turns one raw profile map from a file into a map with a fixed set of keys and bounded values;
 * _readfile applies it to each profile before anything reaches the dialog or _applyone. Text
 * fields pass through _db._nz and _db._cut with length limits, flags go through _db._b2i, and
 * numbers go through _ui._todouble and _limit. Driver settings are copied only when they pass
 * their checks, so their keys may be absent, and callers test for them with ContainsKey.
 */
public static anywheresoftware.b4a.objects.collections.Map  _clean(anywheresoftware.b4a.objects.collections.Map _src) throws Exception{
anywheresoftware.b4a.objects.collections.Map _m = null;
String _x = "";
String _magp = "";
String _v = "";
int _i = 0;
String _d = "";
double _s = 0;
_m = new anywheresoftware.b4a.objects.collections.Map();
_m.Initialize();
// Name and printer are trimmed and given to _db._cut with limits of 100 and 260 characters.
_m.Put((Object)("name"),(Object)(_db._cut(_db._nz(_src.GetDefault((Object)("name"),(Object)(""))).trim(),(int) (100))));
_m.Put((Object)("printer"),(Object)(_db._cut(_db._nz(_src.GetDefault((Object)("printer"),(Object)(""))).trim(),(int) (260))));
_m.Put((Object)("default"),(Object)(_db._istrue(_src.GetDefault((Object)("default"),(Object)(anywheresoftware.b4a.keywords.Common.False)))));
{
// These four flags default to 0 when the file lacks them.
final String[] group5 = new String[]{"duplex","rotate_back","mag_default","use_driver"};
final int groupLen5 = group5.length
;int index5 = 0;
;
for (; index5 < groupLen5;index5++){
_x = group5[index5];
_m.Put((Object)(_x),(Object)(_db._b2i(_src.GetDefault((Object)(_x),(Object)(0)))));
 }
};
// A missing or blank app_orientation becomes 1; any other text goes through _db._b2i.
_m.Put((Object)("app_orientation"),(Object)((_db._nz(_src.GetDefault((Object)("app_orientation"),(Object)(""))).equals("") ? 1 : _db._b2i(_db._nz(_src.GetDefault((Object)("app_orientation"),(Object)("")))))));
// Example: ' Custom ' becomes 'custom' and is kept; 'foo' is not one of _knownmag's names and
// becomes 'magicard'.
_magp = _db._nz(_src.GetDefault((Object)("mag_profile"),(Object)(""))).toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale).trim();
if (_knownmag(_magp)==anywheresoftware.b4a.keywords.Common.False) { 
_magp = "magicard";};
_m.Put((Object)("mag_profile"),(Object)(_magp));
{
final int step18 = 1;
final int limit18 = (int) (3);
// Tracks 1 to 3 are read from the keys mag_t1, mag_t2 and mag_t3.
for (_i = (int) (1) ; (step18 > 0 && _i <= limit18) || (step18 < 0 && _i >= limit18); _i = ((int)(0 + _i + step18)) ) {
_v = _db._nz(_src.GetDefault((Object)("mag_t"+BA.NumberToString(_i)),(Object)("")));
// far longer than any magnetic track: dropped
if (_v.length()>1000) { 
_v = "";};
_m.Put((Object)("mag_t"+BA.NumberToString(_i)),(Object)(_v));
 }
};
// Offsets are clamped to -50..50: 72 becomes 50 and -80 becomes -50.
_m.Put((Object)("offset_x"),(Object)(_limit(_ui._todouble(_src.GetDefault((Object)("offset_x"),(Object)(0)),0),(double) (-50),(double) (50))));
_m.Put((Object)("offset_y"),(Object)(_limit(_ui._todouble(_src.GetDefault((Object)("offset_y"),(Object)(0)),0),(double) (-50),(double) (50))));
_s = _ui._todouble(_src.GetDefault((Object)("scale"),(Object)(1)),1);
// an out-of-range scale falls back to 1
if (_s<=0 || _s>5) { 
// Example: 0, -2 and 6 all give 1; exactly 5 and 2.5 are kept.
_s = 1;};
_m.Put((Object)("scale"),(Object)(_s));
// Copies are rounded and then clamped to 1..99: 2.6 gives 3, 0 gives 1 and 150 gives 99.
_m.Put((Object)("copies"),(Object)((int)(_limit(anywheresoftware.b4a.keywords.Common.Round(_ui._todouble(_src.GetDefault((Object)("copies"),(Object)(1)),1)),(double) (1),(double) (99)))));
_m.Put((Object)("notes"),(Object)(_db._cut(_db._nz(_src.GetDefault((Object)("notes"),(Object)(""))),(int) (2000))));
_d = _db._nz(_src.GetDefault((Object)("driver_windows"),(Object)("")));
// Windows settings are kept only when longer than 4 and shorter than 200000 characters and
// matching the win: pattern of letters, digits, +, / and =. Otherwise neither driver_windows nor
// driver_windows_saved is put.
if (_d.length()>4 && _d.length()<200000 && anywheresoftware.b4a.keywords.Common.Regex.IsMatch("win:[A-Za-z0-9+/=]+",_d)) { 
_m.Put((Object)("driver_windows"),(Object)(_d));
_m.Put((Object)("driver_windows_saved"),(Object)(_db._cut(_db._nz(_src.GetDefault((Object)("driver_windows_saved"),(Object)(""))),(int) (200))));
 };
_d = _db._nz(_src.GetDefault((Object)("driver_cups"),(Object)("")));
// Cups settings need the cups: prefix and the same length cap. The text after those five
// characters must also be accepted by _cupsok.
if (_d.startsWith("cups:") && _d.length()<200000 && _cupsok(_d.substring((int) (5)))) { 
_m.Put((Object)("driver_cups"),(Object)(_d));
_m.Put((Object)("driver_cups_saved"),(Object)(_db._cut(_db._nz(_src.GetDefault((Object)("driver_cups_saved"),(Object)(""))),(int) (200))));
 };
// Ink is reduced by _inktext to three integers or to 0,0,0, and _applyone, _import and _inkwords
// rely on that form.
_m.Put((Object)("ink"),(Object)(_inktext(_db._nz(_src.GetDefault((Object)("ink"),(Object)(""))))));
if (true) return _m;
return null;
}
/**
 * Returns true only when _db._parsejson gives an initialized map; any exception it throws is
 * recorded on ba and yields false.
 */
public static boolean  _cupsok(String _json) throws Exception{
anywheresoftware.b4a.objects.collections.Map _m = null;
try { 
_m = new anywheresoftware.b4a.objects.collections.Map();
_m = _db._parsejson(_json);
if (true) return _m.IsInitialized();
 } 
       catch (Exception e10) {
			ba.setLastException(e10);
if (true) return anywheresoftware.b4a.keywords.Common.False;
 };
return false;
}
/**
 * True when the profile brings driver settings only for the other system. On Windows that means
 * cups without Windows settings, and elsewhere Windows without cups. Neither kind, or both kinds,
 * gives false. _import uses the result to flag the driver note and to add a line to its closing
 * message.
 */
public static boolean  _driverkindmissing(anywheresoftware.b4a.objects.collections.Map _e) throws Exception{
boolean _win = false;
boolean _cups = false;
_win = _e.ContainsKey((Object)("driver_windows"));
_cups = _e.ContainsKey((Object)("driver_cups"));
if (_db._onwindows()) { 
if (true) return (_cups && _win==anywheresoftware.b4a.keywords.Common.False);
 }else {
if (true) return (_win && _cups==anywheresoftware.b4a.keywords.Common.False);
 };
return false;
}
/**
 * Picks the driver sentence shown under each profile in the import dialog. The kind for this
 * system is chosen with _db._onwindows. If that kind is present, use_driver decides between the
 * 'used' and 'saved, not used' texts. If neither kind is present, the driver-defaults text is
 * returned. If only the other kind is present, _kindword names both systems. Example on a Mac: a
 * profile with only driver_windows gets 'Its driver settings are for Windows and can't be used on
 * this Mac / Linux computer...'.
 */
public static String  _drivernote(anywheresoftware.b4a.objects.collections.Map _e) throws Exception{
boolean _win = false;
boolean _cups = false;
boolean _mine = false;
String _other = "";
_win = _e.ContainsKey((Object)("driver_windows"));
_cups = _e.ContainsKey((Object)("driver_cups"));
_mine = false;
if (_db._onwindows()) { 
_mine = _win;}
else {
_mine = _cups;};
if (_mine) { 
if (_db._istrue(_e.Get((Object)("use_driver")))) { 
if (true) return "Its driver settings (ribbon, overlay / HoloKote, colour...) come with it and are used for its print jobs here.";
 }else {
if (true) return "Its driver settings come with it - saved, not used (as on the other computer).";
 };
 }else {
if (_win==anywheresoftware.b4a.keywords.Common.False && _cups==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "No driver settings in the file - the printer driver's own defaults are used (as on the other computer).";
 }else {
_other = "";
if (_win) { 
_other = _kindword(anywheresoftware.b4a.keywords.Common.True);}
else {
_other = _kindword(anywheresoftware.b4a.keywords.Common.False);};
if (true) return "Its driver settings are for "+_other+" and can't be used on this "+_kindword(_db._onwindows())+" computer - the rest of the profile is imported. Choose them here once with Driver settings.";
 };
 };
return "";
}
/**
 * Converts a printers row into the portable map written to the file, the reverse of what _clean
 * reads. Columns are renamed: device to printer, is_default to default, driver_settings to
 * driver_windows and driver_saved to driver_windows_saved. Values are not clamped here, except
 * that copies is rounded and forced to at least 1. Ink comes from _db._printerink for the row's
 * id.
 */
public static anywheresoftware.b4a.objects.collections.Map  _entry(anywheresoftware.b4a.objects.collections.Map _p) throws Exception{
anywheresoftware.b4a.objects.collections.Map _m = null;
int _i = 0;
String _d = "";
int _pid = 0;
_m = new anywheresoftware.b4a.objects.collections.Map();
_m.Initialize();
_m.Put((Object)("name"),(Object)(_db._nz(_p.Get((Object)("name")))));
_m.Put((Object)("printer"),(Object)(_db._nz(_p.Get((Object)("device")))));
_m.Put((Object)("default"),(Object)(_db._istrue(_p.Get((Object)("is_default")))));
_m.Put((Object)("duplex"),(Object)(_db._b2i(_p.Get((Object)("duplex")))));
_m.Put((Object)("rotate_back"),(Object)(_db._b2i(_p.Get((Object)("rotate_back")))));
// A blank app_orientation is written as 1, matching the default that _clean applies on import.
_m.Put((Object)("app_orientation"),(Object)((_db._nz(_p.Get((Object)("app_orientation"))).equals("") ? 1 : _db._b2i(_p.Get((Object)("app_orientation"))))));
_m.Put((Object)("mag_profile"),(Object)(_db._nz(_p.Get((Object)("mag_profile")))));
_m.Put((Object)("mag_default"),(Object)(_db._b2i(_p.Get((Object)("mag_default")))));
{
final int step11 = 1;
final int limit11 = (int) (3);
for (_i = (int) (1) ; (step11 > 0 && _i <= limit11) || (step11 < 0 && _i >= limit11); _i = ((int)(0 + _i + step11)) ) {
_m.Put((Object)("mag_t"+BA.NumberToString(_i)),(Object)(_db._nz(_p.Get((Object)("mag_t"+BA.NumberToString(_i))))));
 }
};
_m.Put((Object)("offset_x"),(Object)(_ui._todouble(_p.Get((Object)("offset_x")),0)));
_m.Put((Object)("offset_y"),(Object)(_ui._todouble(_p.Get((Object)("offset_y")),0)));
_m.Put((Object)("scale"),(Object)(_ui._todouble(_p.Get((Object)("scale")),1)));
_m.Put((Object)("copies"),(Object)((int)(anywheresoftware.b4a.keywords.Common.Max(1,anywheresoftware.b4a.keywords.Common.Round(_ui._todouble(_p.Get((Object)("copies")),1))))));
_m.Put((Object)("notes"),(Object)(_db._nz(_p.Get((Object)("notes")))));
_m.Put((Object)("use_driver"),(Object)(_db._b2i(_p.Get((Object)("use_driver")))));
_d = _db._nz(_p.Get((Object)("driver_settings")));
// Driver text is exported only when it carries its prefix; otherwise the driver keys are absent
// from the file.
if (_d.startsWith("win:")) { 
_m.Put((Object)("driver_windows"),(Object)(_d));
_m.Put((Object)("driver_windows_saved"),(Object)(_db._nz(_p.Get((Object)("driver_saved")))));
 };
_d = _db._nz(_p.Get((Object)("driver_cups")));
if (_d.startsWith("cups:")) { 
_m.Put((Object)("driver_cups"),(Object)(_d));
_m.Put((Object)("driver_cups_saved"),(Object)(_db._nz(_p.Get((Object)("driver_cups_saved")))));
 };
_pid = (int) (_ui._todouble(_p.Get((Object)("id")),0));
_m.Put((Object)("ink"),(Object)(_db._printerink(_pid)));
if (true) return _m;
return null;
}
/**
 * Shows a checklist of all printer profiles, writes the ticked ones to a file and returns how many
 * were written. It returns 0 when there are no profiles, the dialog or the save chooser is
 * cancelled, nothing is ticked, or the write fails. A non-empty _path skips the chooser. _only
 * lists profile ids to pre-tick; when it is uninitialized or empty, every profile starts ticked.
 */
public static int  _export(String _path,anywheresoftware.b4a.objects.collections.List _only) throws Exception{
anywheresoftware.b4a.objects.collections.List _rows = null;
com.elranex.garmedor.dialog _d = null;
int _missing = 0;
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _p = null;
boolean _t = false;
anywheresoftware.b4a.objects.collections.List _sel = null;
anywheresoftware.b4j.objects.FileChooserWrapper _fc = null;
String _suggest = "";
String _target = "";
anywheresoftware.b4a.objects.collections.Map _res = null;
_rows = new anywheresoftware.b4a.objects.collections.List();
_rows = _db._printerprofiles();
if (_rows.getSize()==0) { 
_main._toast("No printer profiles to export yet - add one with New profile","error");
if (true) return (int) (0);
 };
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Export printer settings","Saves printer profiles to a file. On the other PC or Mac: Printers > Import settings.",(double) (620));
_d._seticon("download");
// profiles without driver settings for this system
_missing = (int) (0);
{
final int step8 = 1;
final int limit8 = (int) (_rows.getSize()-1);
for (_i = (int) (0) ; (step8 > 0 && _i <= limit8) || (step8 < 0 && _i >= limit8); _i = ((int)(0 + _i + step8)) ) {
_p = new anywheresoftware.b4a.objects.collections.Map();
_p = (anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_rows.Get(_i))));
_t = anywheresoftware.b4a.keywords.Common.True;
if (_only.IsInitialized() && _only.getSize()>0) { 
// Ids are compared as text, so _only must hold them as strings.
_t = (_only.IndexOf((Object)((""+BA.ObjectToString(_p.Get((Object)("id"))))))>=0);};
// Check keys are p plus the row index, so the second loop below reads each row's answer by the
// same index.
_d._addcheck("p"+BA.NumberToString(_i),_db._nz(_p.Get((Object)("name"))),_t,anywheresoftware.b4a.keywords.Common.False);
_d._addhint("p"+BA.NumberToString(_i),_exporthint(_p));
// Counts profiles without driver settings for this system, for the warning shown below.
if (_hasdriverhere(_p)==anywheresoftware.b4a.keywords.Common.False) { 
_missing = (int) (_missing+1);};
 }
};
_d._addinfo("Each profile takes its settings along: double-sided, rotate back, orientation, magnetic encoding, offsets, scale, copies, notes, its driver settings (ribbon, overlay / HoloKote, colour...) and this PC's colour adjustment. The printer is chosen on the other computer; its Printer properties (ports, installed options) are not in the file.",anywheresoftware.b4a.keywords.Common.False);
// Example: three such profiles on Windows give '3 profiles have no driver settings saved on this
// Windows computer - ...'.
if (_missing>0) { 
_d._addinfo(BA.ObjectToString(((BA.ObjectToString((_missing==1 ? "A profile has" : BA.NumberToString(_missing)+" profiles have")))+" no driver settings saved on this "+_kindword(_db._onwindows())+" computer - it prints with the driver's own defaults. If you chose the ribbon, overlay or colour in the printer's Printing Preferences, select the profile, click Driver settings and OK first: that saves them with the profile, so they are exported too.")),anywheresoftware.b4a.keywords.Common.True);
 };
_d._setsavebutton("Export","download",anywheresoftware.b4a.keywords.Common.False);
_res = new anywheresoftware.b4a.objects.collections.Map();
_res = _d._show();
// An uninitialized result means the dialog was closed without Export.
if (_res.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return (int) (0);};
_sel = new anywheresoftware.b4a.objects.collections.List();
_sel.Initialize();
{
final int step29 = 1;
final int limit29 = (int) (_rows.getSize()-1);
for (_i = (int) (0) ; (step29 > 0 && _i <= limit29) || (step29 < 0 && _i >= limit29); _i = ((int)(0 + _i + step29)) ) {
// Rows are taken in their original order, so the file lists profiles in the order
// _db._printerprofiles returned them.
if (_db._istrue(_res.Get((Object)("p"+BA.NumberToString(_i))))) { 
_sel.Add(_rows.Get(_i));};
 }
};
if (_sel.getSize()==0) { 
_main._toast("Nothing exported - tick a profile","error");
if (true) return (int) (0);
 };
_target = _path;
if ((_target).equals("")) { 
_fc = new anywheresoftware.b4j.objects.FileChooserWrapper();
_fc.Initialize();
_fc.setTitle("Export printer settings");
_fc.SetExtensionFilter("Printer settings",anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"*."+_file_ext}));
// The suggested name looks like 'Printer settings - PC1 - <today>.badgeprinters', with characters
// that file names reject replaced by _safefilename.
_suggest = _safefilename("Printer settings - "+_db._pcname()+" - "+_db._today())+"."+_file_ext;
_fc.setInitialFileName(_suggest);
_target = _fc.ShowSave(_main._mainform);
if ((_target).equals("")) { 
if (true) return (int) (0);};
// A name ending in neither the settings extension nor .json gets the extension: 'C:\x\cards'
// becomes 'C:\x\cards.badgeprinters'.
if (_target.toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale).endsWith("."+_file_ext)==anywheresoftware.b4a.keywords.Common.False && _target.toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale).endsWith(".json")==anywheresoftware.b4a.keywords.Common.False) { 
_target = _target+"."+_file_ext;};
 };
try { 
// Any exception from building or writing the file lands here and shows an alert naming the path
// and the message; nothing is counted as exported.
_writefile(_sel,_target);
 } 
       catch (Exception e49) {
			ba.setLastException(e49);
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Export failed","",(double) (520));
_d._alert("The printer settings could not be saved to "+_target+": "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage());
if (true) return (int) (0);
 };
_main._toast(BA.NumberToString(_sel.getSize())+((_sel.getSize()==1 ? " printer profile" : " printer profiles"))+" exported - on the other computer: Printers > Import settings","success");
if (true) return _sel.getSize();
return 0;
}
/**
 * Builds the hint under each export check, for example 'Front Desk - double-sided - driver
 * settings for Windows and Mac / Linux (saved, not used)'. The bracketed suffix is added only when
 * driver settings exist and use_driver is false.
 */
public static String  _exporthint(anywheresoftware.b4a.objects.collections.Map _p) throws Exception{
anywheresoftware.b4a.keywords.StringBuilderWrapper _s = null;
String _dev = "";
anywheresoftware.b4a.objects.collections.List _dr = null;
_s = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_s.Initialize();
_dev = _db._nz(_p.Get((Object)("device")));
_s.Append(BA.ObjectToString(((_dev.equals("") ? "no printer chosen here" : _dev))));
_s.Append(" - ").Append(BA.ObjectToString(((_db._istrue(_p.Get((Object)("duplex"))) ? "double-sided" : "single-sided"))));
_dr = new anywheresoftware.b4a.objects.collections.List();
_dr.Initialize();
if (_db._nz(_p.Get((Object)("driver_settings"))).startsWith("win:")) { 
_dr.Add((Object)("Windows"));};
if (_db._nz(_p.Get((Object)("driver_cups"))).startsWith("cups:")) { 
_dr.Add((Object)("Mac / Linux"));};
if (_dr.getSize()==0) { 
_s.Append(" - no driver settings saved (the driver's defaults)");}
else {
_s.Append(" - driver settings for ").Append(BA.ObjectToString(_dr.Get((int) (0))));
if (_dr.getSize()>1) { 
_s.Append(" and ").Append(BA.ObjectToString(_dr.Get((int) (1))));};
if (_db._istrue(_p.Get((Object)("use_driver")))==anywheresoftware.b4a.keywords.Common.False) { 
_s.Append(" (saved, not used)");};
 };
if (true) return _s.ToString();
return "";
}
/**
 * Returns _name unchanged when no profile has that name, compared case-insensitively; otherwise it
 * returns the first free numbered variant. With 'Desk' and 'desk (2)' taken, the result is 'Desk
 * (3)'. Numbering starts at 2, and the loop ends only when a count of 0 comes back.
 */
public static String  _freename(String _name) throws Exception{
String _base = "";
int _n = 0;
String _candidate = "";
_base = _name;
_n = (int) (2);
_candidate = _base;
// first free name of base, "base (2)", "base (3)"...
while (true) {
if ((_db._scalar("SELECT COUNT(*) FROM printers WHERE LOWER(name) = LOWER(?)",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_candidate)}))).equals("0")) { 
if (true) return _candidate;
 };
_candidate = _base+" ("+BA.NumberToString(_n)+")";
_n = (int) (_n+1);
 }
}
/**
 * Checks the row's stored driver column for this system: driver_settings starting with win: on
 * Windows, and driver_cups starting with cups: elsewhere.
 */
public static boolean  _hasdriverhere(anywheresoftware.b4a.objects.collections.Map _e) throws Exception{
if (_db._onwindows()) { 
if (true) return _db._nz(_e.Get((Object)("driver_settings"))).startsWith("win:");
 }else {
if (true) return _db._nz(_e.Get((Object)("driver_cups"))).startsWith("cups:");
 };
return false;
}
/**
 * Runs a whole import: it picks a file when _path is empty, reads it with _readfile, shows one
 * section per profile and applies the ticked ones with _applyone. It returns the summary sentence,
 * or an empty string when the chooser or dialog is cancelled, the file is rejected,
 * _auth._lostadmin() is true, or nothing is ticked. _lastids ends up holding the written ids in
 * file order.
 */
public static String  _import(String _path) throws Exception{
String _chosen = "";
anywheresoftware.b4j.objects.FileChooserWrapper _fc = null;
anywheresoftware.b4a.objects.collections.Map _file = null;
anywheresoftware.b4a.objects.collections.List _prof = null;
String _frompc = "";
anywheresoftware.b4a.objects.collections.List _sysps = null;
String[] _pr = null;
int _i = 0;
anywheresoftware.b4a.objects.collections.List _dropsrc = null;
anywheresoftware.b4a.objects.collections.List _targets = null;
com.elranex.garmedor.dialog _d = null;
boolean _hink = false;
int _defrow = 0;
anywheresoftware.b4a.objects.collections.Map _p = null;
String _s = "";
anywheresoftware.b4a.objects.collections.List _opts = null;
String _why = "";
String _sel = "";
anywheresoftware.b4a.objects.collections.Map _rs = null;
String _defprinter = "";
anywheresoftware.b4a.objects.collections.Map _res = null;
boolean _ok = false;
int _added = 0;
int _updated = 0;
int _newdef = 0;
anywheresoftware.b4a.keywords.StringBuilderWrapper _msgs = null;
String _here = "";
String _pid = "";
boolean _isnew = false;
int _id = 0;
String _pn = "";
String _exported = "";
String _summary = "";
// Needs _process_globals to have created _lastids; initializing it here drops the ids of any
// earlier import.
_lastids.Initialize();
_chosen = _path;
if ((_chosen).equals("")) { 
_fc = new anywheresoftware.b4j.objects.FileChooserWrapper();
_fc.Initialize();
_fc.setTitle("Import printer settings");
// The chooser also offers .json files, matching the names that _export leaves unchanged.
_fc.SetExtensionFilter("Printer settings",anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"*."+_file_ext,"*.json"}));
_chosen = _fc.ShowOpen(_main._mainform);
if ((_chosen).equals("")) { 
if (true) return "";};
 };
_file = new anywheresoftware.b4a.objects.collections.Map();
_file = _readfile(_chosen);
// On rejection the alert gives _lasterror, set by _readfile, as the reason.
if (_file.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Import failed","",(double) (520));
_d._alert("\""+anywheresoftware.b4a.keywords.Common.File.GetName(_chosen)+"\" was not imported: "+_lasterror+".");
if (true) return "";
 };
_prof = new anywheresoftware.b4a.objects.collections.List();
_prof = (anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_file.Get((Object)("profiles")))));
_frompc = BA.ObjectToString(_file.Get((Object)("pc")));
// A file without a pc value is shown as coming from 'the other computer'.
if ((_frompc).equals("")) { 
_frompc = "the other computer";};
_sysps = new anywheresoftware.b4a.objects.collections.List();
_sysps.Initialize();
// The printers installed here come from a printers method run through _main._eng, and are copied
// into _sysps for matching and for the device combo.
_pr = (String[])(_main._eng.RunMethod("printers",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
{
final int step21 = 1;
final int limit21 = (int) (_pr.length-1);
for (_i = (int) (0) ; (step21 > 0 && _i <= limit21) || (step21 < 0 && _i >= limit21); _i = ((int)(0 + _i + step21)) ) {
_sysps.Add((Object)(_pr[_i]));
 }
};
_dropsrc = new anywheresoftware.b4a.objects.collections.List();
_dropsrc.Initialize();
// This first device option has an empty value. Leaving it selected passes an empty device to
// _applyone, which then keeps the locally stored device when overwriting and leaves a new
// profile's device blank.
_dropsrc.Add((Object)("|(choose it later with Edit)"));
_dropsrc.AddAll(_sysps);
_targets = new anywheresoftware.b4a.objects.collections.List();
_targets = _db._printerprofiles();
_exported = BA.ObjectToString(_file.Get((Object)("exported")));
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Import printer settings",BA.NumberToString(_prof.getSize())+((_prof.getSize()==1 ? " printer profile" : " printer profiles"))+" from "+_frompc+BA.ObjectToString((!(_exported).equals("") ? ", saved "+_exported : ""))+".",(double) (660));
_d._seticon("upload");
_hink = anywheresoftware.b4a.keywords.Common.False;
_defrow = (int) (-1);
{
final int step52 = 1;
final int limit52 = (int) (_prof.getSize()-1);
for (_i = (int) (0) ; (step52 > 0 && _i <= limit52) || (step52 < 0 && _i >= limit52); _i = ((int)(0 + _i + step52)) ) {
_p = new anywheresoftware.b4a.objects.collections.Map();
_p = (anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_prof.Get(_i))));
_s = BA.ObjectToString(_p.Get((Object)("name")));
_d._addsection(_s);
// Per-profile dialog keys are i<i> for the include check, t<i> for the target and d<i> for the
// device, all indexed by the profile's position in the file.
_d._addcheck("i"+BA.NumberToString(_i),"Import this profile",anywheresoftware.b4a.keywords.Common.True,anywheresoftware.b4a.keywords.Common.False);
_d._addhint("i"+BA.NumberToString(_i),_summary(_p));
_opts = new anywheresoftware.b4a.objects.collections.List();
_opts.Initialize();
// Options are 'value|label' strings. The preselected value passed is 'new' or a row id, and the
// t<i> result is read back as the same kind of value for _targetrow.
_opts.Add((Object)("new|As a new profile"));
_why = "new";
_sel = "";
_rs = new anywheresoftware.b4a.objects.collections.Map();
{
final anywheresoftware.b4a.BA.IterableList group87 = _targets;
final int groupLen87 = group87.getSize()
;int index87 = 0;
;
for (; index87 < groupLen87;index87++){
_rs = (anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group87.Get(index87))));
_opts.Add((Object)(BA.ObjectToString(_rs.Get((Object)("id")))+"|Over \""+BA.ObjectToString(_rs.Get((Object)("name")))+"\" (its settings replaced)"));
// a profile here with the same name is preselected as the target
if ((_why).equals("new")) { 
// Only the first same-name row counts, and _sel keeps that row's device so it can be preselected
// below.
if (_db._nz(_rs.Get((Object)("name"))).equalsIgnoreCase(_s)) { 
_why = BA.ObjectToString(_rs.Get((Object)("id")));
_sel = _db._nz(_rs.Get((Object)("device")));
 };
 };
 }
};
_d._addcombo("t"+BA.NumberToString(_i),"Import",_why,_opts,anywheresoftware.b4a.keywords.Common.True,anywheresoftware.b4a.keywords.Common.True);
// The guessed local printer comes from _matchprinter, but the device of a same-name target wins
// when it is installed here.
_defprinter = _matchprinter(_p.Get((Object)("printer")),_sysps);
if (_sel.equals("") == false && _sysps.IndexOf((Object)(_sel))>=0) { 
_defprinter = _sel;};
_d._addcombo("d"+BA.NumberToString(_i),"Printer on this computer",_defprinter,_dropsrc,anywheresoftware.b4a.keywords.Common.False,anywheresoftware.b4a.keywords.Common.True);
// The note is flagged by the second argument when the file's driver settings are only for the
// other system.
_d._addinfo(_drivernote(_p),_driverkindmissing(_p));
// _defrow is the first profile in the file marked as default; later ones are ignored.
if (_db._istrue(_p.Get((Object)("default"))) && _defrow<0) { 
_defrow = _i;};
// _clean normalizes ink, so any adjustment at all differs from the exact text 0,0,0.
if ((_p.Get((Object)("ink"))).equals((Object)("0,0,0")) == false) { 
_hink = anywheresoftware.b4a.keywords.Common.True;};
 }
};
// The 'This computer' section appears only when there is an ink choice, a default choice or a
// shared data folder to explain.
if (_hink || _defrow>=0 || _db._shared) { 
_d._addsection("This computer");};
if (_hink) { 
_d._addcheck("ink","Use the colour adjustment from "+_frompc,anywheresoftware.b4a.keywords.Common.True,anywheresoftware.b4a.keywords.Common.False);
_d._addhint("ink",_inkwords(_prof)+" - kept for this computer only (each card printer prints colour a little differently).");
 };
if (_defrow>=0) { 
_d._addcheck("def","Make \""+BA.ObjectToString(((anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_prof.Get(_defrow))))).Get((Object)("name")))+"\" the default printer profile, as on "+_frompc,anywheresoftware.b4a.keywords.Common.True,anywheresoftware.b4a.keywords.Common.False);
 };
if (_db._shared) { 
_d._addinfo("This computer uses a shared data folder: the profiles imported are there for every PC using it. The printer chosen and the colour adjustment are for this computer only.",anywheresoftware.b4a.keywords.Common.False);};
_d._setsavebutton("Import","upload",anywheresoftware.b4a.keywords.Common.False);
_res = new anywheresoftware.b4a.objects.collections.Map();
_res = _d._show();
if (_res.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
if (_auth._lostadmin()) { 
if (true) return "";};
// When no ink check was shown the key is absent and the default False applies, so no ink is
// written.
_ok = _db._istrue(_res.GetDefault((Object)("ink"),(Object)(anywheresoftware.b4a.keywords.Common.False)));
_added = (int) (0);
_updated = (int) (0);
_newdef = (int) (0);
_msgs = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_msgs.Initialize();
// Name of this system, used below to word the other kind in messages.
_here = _systemname();
{
final int step78 = 1;
final int limit78 = (int) (_prof.getSize()-1);
for (_i = (int) (0) ; (step78 > 0 && _i <= limit78) || (step78 < 0 && _i >= limit78); _i = ((int)(0 + _i + step78)) ) {
if (_db._istrue(_res.GetDefault((Object)("i"+BA.NumberToString(_i)),(Object)(anywheresoftware.b4a.keywords.Common.False)))) { 
_p = new anywheresoftware.b4a.objects.collections.Map();
_p = (anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_prof.Get(_i))));
// Missing results default to 'new' for the target and to an empty device.
_why = BA.ObjectToString(_res.GetDefault((Object)("t"+BA.NumberToString(_i)),(Object)("new")));
_pid = BA.ObjectToString(_res.GetDefault((Object)("d"+BA.NumberToString(_i)),(Object)("")));
// Mirrors the test that _applyone makes, so a target id whose row no longer exists is counted as
// added.
_isnew = (_targetrow(_why).getSize()==0);
_id = _applyone(_p,_why,_pid,_ok,anywheresoftware.b4a.keywords.Common.File.GetName(_chosen),_frompc);
_lastids.Add((Object)(_id));
if (_isnew) { 
_added = (int) (_added+1);}
else {
_updated = (int) (_updated+1);};
// The default choice applies only to the profile at _defrow, and only when def was ticked.
if (_i==_defrow && _db._istrue(_res.GetDefault((Object)("def"),(Object)(anywheresoftware.b4a.keywords.Common.False)))) { 
_newdef = _id;};
_pn = _db._scalar("SELECT name FROM printers WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)}));
// A note is added only when neither the row's device nor the local key printer.<id>.device holds a
// printer.
if ((_db._nz(_db._scalar("SELECT device FROM printers WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)})))).equals("")) { 
if ((_db._localget("printer."+BA.NumberToString(_id)+".device","")).equals("")) { 
_msgs.Append(anywheresoftware.b4a.keywords.Common.CRLF).Append("- ").Append(_pn).Append(": no printer chosen on this computer yet - select it and click Edit.");
 };
 };
// _kindword gets true when this system is not Windows, so the message names the other system:
// Windows on a Mac or Linux, and Mac / Linux on Windows.
if (_driverkindmissing(_p)) { 
_msgs.Append(anywheresoftware.b4a.keywords.Common.CRLF).Append("- ").Append(_pn).Append(": its driver settings are for ").Append(_kindword(_here.equals("Windows")==false)).Append(" - choose them here once with Driver settings.");};
 };
 }
};
if (_lastids.getSize()==0) { 
_main._toast("Nothing imported - tick a profile","error");
if (true) return "";
 };
// The chosen default is set before the check below, so that check adds a default only when none
// exists afterwards.
if (_newdef>0) { 
_db._setdefaultprinter(_newdef);};
// make sure there is still a default profile
if ((_db._scalar("SELECT COUNT(*) FROM printers WHERE is_default = 1",(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(anywheresoftware.b4a.keywords.Common.Null))))).equals("0")) { 
// The first profile written in this import becomes the default.
_db._setdefaultprinter((int)(BA.ObjectToNumber(_lastids.Get((int) (0)))));};
// Example: '3 printer profiles imported from PC1 (1 added, 2 updated).'
_summary = BA.NumberToString(_lastids.getSize())+((_lastids.getSize()==1 ? " printer profile" : " printer profiles"))+" imported from "+_frompc+" ("+BA.NumberToString(_added)+" added, "+BA.NumberToString(_updated)+" updated).";
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Printer settings imported","",(double) (560));
// Any collected notes turn the closing alert into a warning that lists them under the summary.
if (_msgs.getLength()>0) { 
_d._alertkind("warning",_summary+_msgs.ToString()+"\n\nThen print a test card with each one (Print test card) to check.");
 }else {
_d._alertkind("success",_summary+"\n\nPrint a test card with each one (Print test card) to check.");
 };
if (true) return _summary;
return "";
}
/**
 * Normalizes an ink text to three comma-separated integers. Each part is trimmed, loses a leading
 * +, must pass IsNumber, and is then rounded and clamped to -50..100. Any other count of parts, or
 * any part that is not a number, gives 0,0,0. Example: '10, +20.4,150' gives '10,20,100', and
 * '10,20' gives '0,0,0'.
 */
public static String  _inktext(String _t) throws Exception{
String[] _p = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _s = null;
int _i = 0;
String _x = "";
int _n = 0;
_p = anywheresoftware.b4a.keywords.Common.Regex.Split(",",_t);
if (_p.length!=3) { 
if (true) return "0,0,0";};
_s = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_s.Initialize();
{
final int step3 = 1;
final int limit3 = (int) (2);
for (_i = (int) (0) ; (step3 > 0 && _i <= limit3) || (step3 < 0 && _i >= limit3); _i = ((int)(0 + _i + step3)) ) {
_x = _p[_i].trim();
if (_x.startsWith("+")) { 
_x = _x.substring((int) (1));};
if (anywheresoftware.b4a.keywords.Common.IsNumber(_x)==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "0,0,0";};
_n = (int) (_limit(anywheresoftware.b4a.keywords.Common.Round(Double.parseDouble(_x)),(double) (-50),(double) (100)));
if (_i>0) { 
_s.Append(",");};
_s.Append(BA.NumberToString(_n));
 }
};
if (true) return _s.ToString();
return "";
}
/**
 * Describes each profile whose ink is not 0,0,0 and joins them with '; ', for example 'Front: cyan
 * +10 %, magenta 0 %, yellow -5 %'. It splits ink into three parts, which holds for profiles from
 * _readfile. An empty result means no profile has an adjustment.
 */
public static String  _inkwords(anywheresoftware.b4a.objects.collections.List _rows) throws Exception{
anywheresoftware.b4a.keywords.StringBuilderWrapper _s = null;
anywheresoftware.b4a.objects.collections.Map _p = null;
String _ink = "";
String[] _c = null;
_s = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_s.Initialize();
{
final anywheresoftware.b4a.BA.IterableList group3 = _rows;
final int groupLen3 = group3.getSize()
;int index3 = 0;
;
for (; index3 < groupLen3;index3++){
_p = (anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group3.Get(index3))));
_ink = BA.ObjectToString(_p.Get((Object)("ink")));
if ((_ink).equals(("0,0,0")) == false) { 
_c = anywheresoftware.b4a.keywords.Common.Regex.Split(",",_ink);
if (_s.getLength()>0) { 
_s.Append("; ");};
_s.Append(BA.ObjectToString(_p.Get((Object)("name")))).Append(": cyan ").Append(_signed(_c[(int) (0)])).Append(", magenta ").Append(_signed(_c[(int) (1)])).Append(", yellow ").Append(_signed(_c[(int) (2)]));
 };
 }
};
if (true) return _s.ToString();
return "";
}
/**
 * true gives 'Windows' and false gives 'Mac / Linux'.
 */
public static String  _kindword(boolean _wanted) throws Exception{
if (true) return ((_wanted ? "Windows" : "Mac / Linux"));
return "";
}
/**
 * Accepts exactly these eight names as given, so _clean lowercases and trims before calling.
 */
public static boolean  _knownmag(String _p) throws Exception{
switch (BA.switchObjectToInt(_p,"magicard","magicard-short","fargo","evolis","zebra","datacard","custom","none")) {
case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
if (true) return anywheresoftware.b4a.keywords.Common.True;
 break;
default:
if (true) return anywheresoftware.b4a.keywords.Common.False;
 break;
}
;
return false;
}
/**
 * Clamps _v into _lo.._hi with Min and then Max; for example, _limit(72, -50, 50) is 50. If _lo
 * exceeds _hi, the result is _lo.
 */
public static double  _limit(double _v,double _lo,double _hi) throws Exception{
if (true) return anywheresoftware.b4a.keywords.Common.Max(_lo,anywheresoftware.b4a.keywords.Common.Min(_hi,_v));
return 0;
}
/**
 * Finds the printer here that best corresponds to a printer name from the other computer, or
 * returns an empty string. It tries three passes in order: a case-insensitive exact name, equal
 * _squash forms, and then the printer sharing the most _namewords words. Example: '\\server\Desk
 * Card Printer (Copy 1)' squashes to 'deskcardprinter' and so matches a local 'Desk Card Printer'.
 */
public static String  _matchprinter(Object _exportname,anywheresoftware.b4a.objects.collections.List _sysps) throws Exception{
String _exp = "";
String _expsq = "";
anywheresoftware.b4a.objects.collections.List _words = null;
String _best = "";
int _bestn = 0;
anywheresoftware.b4a.objects.collections.List _pw = null;
String _n = "";
int _count = 0;
boolean _unique = false;
String _w = "";
_exp = _db._nz(_exportname).trim();
// A blank name or an uninitialized printer list matches nothing.
if ((_exp).equals("") || _sysps.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
if (true) return "";};
// exact name first
{
final anywheresoftware.b4a.BA.IterableList group3 = _sysps;
final int groupLen3 = group3.getSize()
;int index3 = 0;
;
for (; index3 < groupLen3;index3++){
_n = BA.ObjectToString(group3.Get(index3));
if (_n.equalsIgnoreCase(_exp)) { 
if (true) return _n;};
 }
};
// then the name without share, copy number and punctuation
_expsq = _squash(_exp);
// A squashed name under three characters is too short to match on, and it also ends the search
// before the word pass.
if (_expsq.length()<3) { 
if (true) return "";};
{
final anywheresoftware.b4a.BA.IterableList group11 = _sysps;
final int groupLen11 = group11.getSize()
;int index11 = 0;
;
for (; index11 < groupLen11;index11++){
_n = BA.ObjectToString(group11.Get(index11));
if (_squash(_n).equals(_expsq)) { 
if (true) return _n;};
 }
};
// last, the printer sharing most words, at least two and one of them not a number
_words = new anywheresoftware.b4a.objects.collections.List();
_words = _namewords(_exp);
_best = "";
_bestn = (int) (0);
{
final anywheresoftware.b4a.BA.IterableList group17 = _sysps;
final int groupLen17 = group17.getSize()
;int index17 = 0;
;
for (; index17 < groupLen17;index17++){
_n = BA.ObjectToString(group17.Get(index17));
_pw = new anywheresoftware.b4a.objects.collections.List();
_pw = _namewords(_n);
_count = (int) (0);
_unique = anywheresoftware.b4a.keywords.Common.False;
{
final anywheresoftware.b4a.BA.IterableList group20 = _words;
final int groupLen20 = group20.getSize()
;int index20 = 0;
;
for (; index20 < groupLen20;index20++){
_w = BA.ObjectToString(group20.Get(index20));
if (_pw.IndexOf((Object)(_w))>=0) { 
_count = (int) (_count+1);
if (anywheresoftware.b4a.keywords.Common.IsNumber(_w)==anywheresoftware.b4a.keywords.Common.False) { 
_unique = anywheresoftware.b4a.keywords.Common.True;};
 };
 }
};
// Example: 'Lobby CX300 Card Printer' gives the words lobby and cx300. A local 'CX300 Lobby USB'
// shares both, one of them not a number, so it qualifies. The strict > keeps the first printer on
// a tie.
if (_count>=2 && _unique && _count>_bestn) { 
_bestn = _count;
_best = _n;
 };
 }
};
if (true) return _best;
return "";
}
/**
 * Splits a printer name into distinct lowercase words for _matchprinter. The share prefix of a
 * network name is dropped, splitting happens on any run of characters other than a-z and 0-9, and
 * common words are dropped as noise. Example: '\\srv\Front Desk 2 on USB001' gives front, desk, 2
 * and usb001.
 */
public static anywheresoftware.b4a.objects.collections.List  _namewords(String _s) throws Exception{
anywheresoftware.b4a.objects.collections.List _out = null;
String _clean = "";
String[] _p = null;
String _w = "";
boolean _noise = false;
_out = new anywheresoftware.b4a.objects.collections.List();
_out.Initialize();
_clean = _s.toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale);
// a network printer name keeps only the part after the last backslash
if (_clean.startsWith("\\\\")) { 
_clean = _clean.substring((int) (_clean.lastIndexOf("\\")+1));};
// Letters outside a-z split words just as punctuation does, since only a-z and 0-9 are kept.
_p = anywheresoftware.b4a.keywords.Common.Regex.Split("[^a-z0-9]+",_clean);
{
final String[] group6 = _p;
final int groupLen6 = group6.length
;int index6 = 0;
;
for (; index6 < groupLen6;index6++){
_w = group6[index6];
// A name that starts with a separator yields an empty first part, which is skipped here.
if ((_w).equals("")) { 
if (true) continue;};
_noise = anywheresoftware.b4a.keywords.Common.False;
switch (BA.switchObjectToInt(_w,"copy","on","the","printer","printers","card","cards","series","usb","driver","redirected","id")) {
case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11:
_noise = anywheresoftware.b4a.keywords.Common.True;
 break;
}
;
// Duplicates are kept out, so a repeated word counts only once in _matchprinter's score.
if (_noise==anywheresoftware.b4a.keywords.Common.False && _out.IndexOf((Object)(_w))<0) { 
_out.Add((Object)(_w));};
 }
};
if (true) return _out;
return null;
}
/**
 * Formats a number with at least one integer digit, up to two decimals and no grouping: 1.5 gives
 * '1.5', 2 gives '2' and 0.333 gives '0.33'.
 */
public static String  _num(Object _v) throws Exception{
if (true) return anywheresoftware.b4a.keywords.Common.NumberFormat2(_ui._todouble(_v,0),(int) (1),(int) (2),(int) (0),anywheresoftware.b4a.keywords.Common.False);
return "";
}
/**
 * Sets the module's fixed values; _lastids is only created here and is initialized by _import.
 */
public static String  _process_globals() throws Exception{
_file_format = "garmedor-printers";
_file_ext = "badgeprinters";
_lasterror = "";
_lastids = new anywheresoftware.b4a.objects.collections.List();
return "";
}
/**
 * Reads and checks a printer settings file. On success it returns a map with pc, system, exported,
 * app and profiles, where profiles holds only maps from _clean that have a non-empty name. On any
 * failure it returns a map that was never initialized and sets _lasterror, so callers test
 * IsInitialized.
 */
public static anywheresoftware.b4a.objects.collections.Map  _readfile(String _path) throws Exception{
anywheresoftware.b4a.objects.collections.Map _none = null;
String _text = "";
anywheresoftware.b4a.objects.collections.Map _root = null;
String _format = "";
Object _raw = null;
Object _item = null;
anywheresoftware.b4a.objects.collections.List _list = null;
anywheresoftware.b4a.objects.collections.List _out = null;
anywheresoftware.b4a.objects.collections.Map _p = null;
anywheresoftware.b4a.objects.collections.Map _c = null;
anywheresoftware.b4a.objects.collections.Map _results = null;
_lasterror = "";
_none = new anywheresoftware.b4a.objects.collections.Map();
_text = "";
try { 
// Files over 5242880 bytes (5 MiB) are refused before they are read.
if (anywheresoftware.b4a.keywords.Common.File.Size(anywheresoftware.b4a.keywords.Common.File.GetFileParent(_path),anywheresoftware.b4a.keywords.Common.File.GetName(_path))>5242880L) { 
_lasterror = "it is not a printer settings file (it is far too big for one)";
if (true) return _none;
 };
_text = anywheresoftware.b4a.keywords.Common.File.ReadString(anywheresoftware.b4a.keywords.Common.File.GetFileParent(_path),anywheresoftware.b4a.keywords.Common.File.GetName(_path));
 } 
       catch (Exception e11) {
			ba.setLastException(e11);
_lasterror = "it could not be read ("+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage()+")";
if (true) return _none;
 };
// drop a byte order mark
if (_text.startsWith(BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (0xfeff))))) { 
_text = _text.substring((int) (1));};
_root = new anywheresoftware.b4a.objects.collections.Map();
try { 
// Any parse exception, or a result that is not an initialized map, is reported as not a printer
// settings file.
_root = _db._parsejson(_text);
 } 
       catch (Exception e17) {
			ba.setLastException(e17);
_lasterror = "it is not a printer settings file";
if (true) return _none;
 };
if (_root.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
_lasterror = "it is not a printer settings file";
if (true) return _none;
 };
_format = _db._nz(_root.GetDefault((Object)("format"),(Object)("")));
// A card design file gets its own message pointing to the designer.
if (_format.equals("garmedor-template")) { 
_lasterror = "it is a card design - import it in the Card designer";
if (true) return _none;
 };
if (_format.equals(_file_format)==anywheresoftware.b4a.keywords.Common.False) { 
_lasterror = "it is not a printer settings file";
if (true) return _none;
 };
// A missing version counts as 1; only a version above 1 is refused.
if (_ui._todouble(_root.GetDefault((Object)("version"),(Object)(1)),1)>1) { 
_lasterror = "it was saved by a newer ID Badge Designer ("+_db._nz(_root.GetDefault((Object)("app"),(Object)("")))+") - update this one first";
if (true) return _none;
 };
_out = new anywheresoftware.b4a.objects.collections.List();
_out.Initialize();
_raw = _root.GetDefault((Object)("profiles"),anywheresoftware.b4a.keywords.Common.Null);
// A profiles value that is missing or not a list leaves _out empty, so the read fails below; list
// items that are not maps are skipped.
if (_raw instanceof java.util.List) { 
_list = new anywheresoftware.b4a.objects.collections.List();
_list = (anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_raw)));
{
final anywheresoftware.b4a.BA.IterableList group38 = _list;
final int groupLen38 = group38.getSize()
;int index38 = 0;
;
for (; index38 < groupLen38;index38++){
_item = group38.Get(index38);
if (_item instanceof java.util.Map) { 
_p = (anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_item)));
_c = _clean(_p);
// Profiles whose name is blank after _clean are dropped.
if ((_db._nz(_c.Get((Object)("name")))).equals("") == false) { 
_out.Add((Object)(_c.getObject()));};
 };
 }
};
 };
if (_out.getSize()==0) { 
_lasterror = "there are no printer profiles in it";
if (true) return _none;
 };
_results = new anywheresoftware.b4a.objects.collections.Map();
// Only these five keys are passed on; other top-level values in the file, such as by, are not.
_results = anywheresoftware.b4a.keywords.Common.createMap(new Object[]{(Object)("pc"),(Object)(_db._nz(_root.GetDefault((Object)("pc"),(Object)("")))),(Object)("system"),(Object)(_db._nz(_root.GetDefault((Object)("system"),(Object)("")))),(Object)("exported"),(Object)(_db._nz(_root.GetDefault((Object)("exported"),(Object)("")))),(Object)("app"),(Object)(_db._nz(_root.GetDefault((Object)("app"),(Object)("")))),(Object)("profiles"),(Object)(_out.getObject())});
if (true) return _results;
return null;
}
/**
 * Replaces each of \ / : * ? " < > | with a dash and trims the result: 'PC/1: test' gives 'PC-1-
 * test'.
 */
public static String  _safefilename(String _s) throws Exception{
if (true) return anywheresoftware.b4a.keywords.Common.Regex.Replace("[\\\\/:*?\"<>|]",_s,"-").trim();
return "";
}
/**
 * Appends a note to an earlier saved text: an empty text with note N gives N, and 'A' gives 'A,
 * N'. Each repeated import appends another note.
 */
public static String  _savedtext(Object _had,String _shortnote) throws Exception{
String _old = "";
_old = _db._nz(_had);
if ((_old).equals("")) { 
if (true) return _shortnote;};
if (true) return _old+", "+_shortnote;
return "";
}
/**
 * Formats a percentage with an explicit plus for positive values: '10' gives '+10 %', '0' gives '0
 * %' and '-5' gives '-5 %'. The int cast drops any fraction, so '2.7' gives '+2 %'.
 */
public static String  _signed(String _p) throws Exception{
int _n = 0;
_n = (int) (_ui._todouble(_p,0));
if (_n>0) { 
if (true) return "+"+BA.NumberToString(_n)+" %";}
else {
if (true) return BA.NumberToString(_n)+" %";};
return "";
}
/**
 * Reduces a printer name to a comparable key. It lowercases, drops the share prefix, removes
 * '(copy N)' or '(redirected N)' and a trailing ' on <port>', then strips everything except a-z
 * and 0-9. Example: 'Office Laser (redirected 2)' gives 'officelaser'.
 */
public static String  _squash(String _s) throws Exception{
String _t = "";
_t = _s.toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale).trim();
if (_t.startsWith("\\\\")) { 
_t = _t.substring((int) (_t.lastIndexOf("\\")+1));};
// The copy pattern runs before the port removal, so 'X (Copy 1) on USB001' loses both parts and
// becomes 'x'.
_t = anywheresoftware.b4a.keywords.Common.Regex.Replace("\\((copy|redirected) \\d+\\)",_t,"");
// drop a trailing " on <port>"
_t = anywheresoftware.b4a.keywords.Common.Regex.Replace(" on [^ ]+$",_t,"");
_t = anywheresoftware.b4a.keywords.Common.Regex.Replace("[^a-z0-9]",_t,"");
if (true) return _t;
return "";
}
/**
 * Builds the hint under each import check, for example 'Double-sided, back turned 180, magnetic
 * stripe custom (on by default), offset 1.5 / 0 mm, 2 copies. Its printer there: X'. Scale appears
 * only when it is not 1, and copies only when above 1.
 */
public static String  _summary(anywheresoftware.b4a.objects.collections.Map _p) throws Exception{
anywheresoftware.b4a.keywords.StringBuilderWrapper _s = null;
String _mp = "";
int _copies = 0;
_s = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_s.Initialize();
_s.Append(BA.ObjectToString(((_db._istrue(_p.Get((Object)("duplex"))) ? "Double-sided" : "Single-sided"))));
if (_db._istrue(_p.Get((Object)("rotate_back")))) { 
_s.Append(", back turned 180");};
_mp = BA.ObjectToString(_p.Get((Object)("mag_profile")));
if ((_mp).equals("none")) { 
_s.Append(", no magnetic encoding");}
else {
_s.Append(", magnetic stripe ").Append(_mp).Append(BA.ObjectToString((_db._istrue(_p.Get((Object)("mag_default"))) ? " (on by default)" : "")));
 };
_s.Append(", offset ").Append(_num(_p.Get((Object)("offset_x")))).Append(" / ").Append(_num(_p.Get((Object)("offset_y")))).Append(" mm");
if (_ui._todouble(_p.Get((Object)("scale")),1)!=1) { 
_s.Append(", scale ").Append(_num(_p.Get((Object)("scale"))));};
_copies = (int)(BA.ObjectToNumber(_p.Get((Object)("copies"))));
if (_copies>1) { 
_s.Append(", ").Append(BA.NumberToString(_copies)).Append(" copies");};
if ((_db._nz(_p.Get((Object)("printer")))).equals("") == false) { 
_s.Append(". Its printer there: ").Append(BA.ObjectToString(_p.Get((Object)("printer"))));};
if (true) return _s.ToString();
return "";
}
/**
 * Maps os.name to Windows, Mac or Linux; any name that neither starts with windows nor contains
 * mac counts as Linux.
 */
public static String  _systemname() throws Exception{
String _o = "";
_o = anywheresoftware.b4a.keywords.Common.GetSystemProperty("os.name","").toLowerCase(anywheresoftware.b4a.keywords.Common.stringLocale);
if (_o.startsWith("windows")) { 
if (true) return "Windows";};
if (_o.contains("mac")) { 
if (true) return "Mac";}
else {
if (true) return "Linux";};
return "";
}
/**
 * Returns an initialized empty map for 'new' or any key that is not a number, and otherwise the
 * row from _db._queryone for that id. _applyone and _import treat an empty result as a new
 * profile.
 */
public static anywheresoftware.b4a.objects.collections.Map  _targetrow(String _key) throws Exception{
anywheresoftware.b4a.objects.collections.Map _empty = null;
if ((_key).equals("new") || anywheresoftware.b4a.keywords.Common.IsNumber(_key)==anywheresoftware.b4a.keywords.Common.False) { 
_empty = new anywheresoftware.b4a.objects.collections.Map();
_empty.Initialize();
if (true) return _empty;
 }else {
if (true) return _db._queryone("SELECT * FROM printers WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_key)}));
 };
return null;
}
/**
 * Converts the selected rows with _entry into a JSON document with format, version, app version,
 * time, pc, system, user and profiles, and writes it pretty-printed with a two-space indent. It
 * then records an audit entry listing the names and the path. Exceptions from writing are not
 * caught here; _export reports them.
 */
public static String  _writefile(anywheresoftware.b4a.objects.collections.List _sel,String _path) throws Exception{
anywheresoftware.b4a.objects.collections.List _profiles = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _names = null;
anywheresoftware.b4a.objects.collections.Map _p = null;
anywheresoftware.b4a.objects.collections.Map _doc = null;
anywheresoftware.b4j.objects.collections.JSONParser.JSONGenerator _json = null;
_profiles = new anywheresoftware.b4a.objects.collections.List();
_profiles.Initialize();
_names = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_names.Initialize();
_p = new anywheresoftware.b4a.objects.collections.Map();
{
final anywheresoftware.b4a.BA.IterableList group3 = _sel;
final int groupLen3 = group3.getSize()
;int index3 = 0;
;
for (; index3 < groupLen3;index3++){
_p = (anywheresoftware.b4a.objects.collections.Map)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group3.Get(index3))));
_profiles.Add((Object)(_entry(_p).getObject()));
if (_names.getLength()>0) { 
_names.Append(", ");};
_names.Append(_db._nz(_p.Get((Object)("name"))));
 }
};
_doc = new anywheresoftware.b4a.objects.collections.Map();
// The version is written as 1, the highest value _readfile accepts.
_doc = anywheresoftware.b4a.keywords.Common.createMap(new Object[]{(Object)("format"),(Object)(_file_format),(Object)("version"),(Object)(1),(Object)("app"),(Object)(_main._app_version),(Object)("exported"),(Object)(_db._now()),(Object)("pc"),(Object)(_db._pcname()),(Object)("system"),(Object)(_systemname()),(Object)("by"),(Object)(_db._currentuser()),(Object)("profiles"),(Object)(_profiles.getObject())});
_json = new anywheresoftware.b4j.objects.collections.JSONParser.JSONGenerator();
_json.Initialize(_doc);
anywheresoftware.b4a.keywords.Common.File.WriteString(anywheresoftware.b4a.keywords.Common.File.GetFileParent(_path),anywheresoftware.b4a.keywords.Common.File.GetName(_path),_json.ToPrettyString((int) (2)));
_audit._rec("Printers","Settings exported",_names.ToString(),_path);
return "";
}
}
