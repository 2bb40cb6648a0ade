/*
 * Copies cardholders from one data source to another without creating duplicates. _show runs the
 * flow: it checks admin rights, offers a from/to choice, then awaits _prepare, which reads both
 * sources, sorts every source person into a row with a kind, a reason and a checkbox, and notes
 * columns the target lacks. The user ticks rows in a table. _copyrows then writes the ticked rows
 * in one of three ways, depending on the target, and _carryappdata copies each person's print
 * count, expiry, encoded cards and access links to the new key. _prepare must run before the table
 * and _copyrows, because both read the instance fields it fills (_fromds, _tods, _rows, _missing,
 * _already, _readerror).
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.CheckboxWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;

/**
 * Class instance whose subs are looked up by name through the BA runtime, and which also answers
 * delayed calls through callSub.
 */
public class copyholders extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Sub lookup table, filled once and shared by every instance of this class.
     */
    public static HashMap<String, Method> htSubs;
    /**
     * Builds the FxBA and sub table on the first call only, then runs _class_globals, through
     * reflection in shell mode and otherwise as a raised event.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (this.ba == null) {
            this.ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.copyholders", this);
            // Only the first instance pays for loading the sub table; later instances reuse the
            // static copy.
            if (htSubs == null) {
                this.ba.loadHtSubs(this.getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        // Shell mode invokes _class_globals by reflection; otherwise it is raised as the
        // class_globals event, so the fields are always reset either way.
        if (BA.isShellModeRuntimeCheck(this.ba))
            this.getClass().getMethod("_class_globals", copyholders.class).invoke(this, new Object[] {null});
        else
            this.ba.raiseEvent2(null, true, "class_globals", false);
    }

public Common __c = null;
public JFX _fx = null;
/**
 * Source and target of the current comparison; _prepare sets both and every later step reads them.
 */
public datasource _fromds = null;
public datasource _tods = null;
/**
 * One map per source person who is not already in the target, with keys rec (source record), kind,
 * why (reason text), key (target key, may be empty) and cb (the row's CheckBox).
 */
public List _rows = null;
/**
 * Number of source people that _prepare found already present in the target; they get no row.
 */
public int _already = 0;
/**
 * Column names the target lacks but ticked-by-default records carry values for, filled by
 * _findmissing.
 */
public List _missing = null;
/**
 * Count label in the compare dialog; until it is initialized _showcount does nothing.
 */
public LabelWrapper _lblcount = null;
public TableViewWrapper _tv = null;
/**
 * Compare dialog kept so the delayed _fitwindow can find its window.
 */
public dialog _dlg = null;
/**
 * Each item is an Object array holding a source id and a display name, built by _loadchoices.
 */
public List _choices = null;
/**
 * Message set by _prepare when a source can't be read or has no cardholders; empty means the
 * comparison succeeded.
 */
public String _readerror = "";
public main _main = null;
public auth _auth = null;
public archive _archive = null;
public accesssync _accesssync = null;
public audit _audit = null;
public db _db = null;
public diag _diag = null;
public licence _licence = null;
public printerio _printerio = null;
public sharing _sharing = null;
public templateio _templateio = null;
public ui _ui = null;
public updates _updates = null;
public httputils2service _httputils2service = null;

/**
 * Returns true as soon as one record has a non-blank value for field _f; an empty list returns
 * false.
 */
public boolean _anyvalue(List _recs, String _f) throws Exception {
Map _r = new Map();
final BA.IterableList group1 = _recs;
final int groupLen1 = group1.getSize();
for (int index1 = 0; index1 < groupLen1; index1++) {
_r.setObject((java.util.Map) (group1.Get(index1)));
// Values go through _db._nz and trim, so null and whitespace-only values both count as blank.
if (_db._nz(_r.Get((Object) (_f))).trim().equals("") == false) {
return true;
}
}
return false;
}

/**
 * Copies app-side data kept under the source record's key over to _newkey in the target. Any
 * failure is caught and logged to the diagnostics, so the copied person stays copied without that
 * data; statements that already ran are not undone here.
 */
public String _carryappdata(Map _s, String _newkey, boolean _restorecounts) throws Exception {
String _oldkey = _db._nz(_s.Get((Object) ("_key")));
// Source ids of both data sources; the app tables below are keyed by source id plus record key.
int _old = _fromds._sourceid();
int _nw = _tods._sourceid();
try {
// A non-numeric or missing PrintCount becomes 0 through the 0.0 default.
int _pr = (int) (_ui._todouble(_s.Get((Object) ("PrintCount")), 0.0));
String _pc = _db._nz(_s.Get((Object) ("LastPrinted")));
// A local target keeps the count on the cardholders row itself, while other targets use
// print_carry, which is only written when there is something to carry (count above 0 or a
// last-printed value).
if (_tods._islocal()) {
_db._sql1.ExecNonQuery2("UPDATE cardholders SET print_count = ?, last_printed = ? WHERE id = ?", Common.ArrayToList(new Object[]{(Object) (_pr), (_pc.equals("") ? Common.Null : (Object) (_pc)), (Object) (_newkey)}));
} else if ((_pr > 0) || (_pc.equals("") == false)) {
// INSERT OR REPLACE, so copying the same key again overwrites the earlier carried values.
_db._sql1.ExecNonQuery2("INSERT OR REPLACE INTO print_carry (source_id, rec_key, printed, last_ts) VALUES (?, ?, ?, ?)", Common.ArrayToList(new Object[]{(Object) (_nw), (Object) (_newkey), (Object) (_pr), (Object) (_pc)}));
}
// Copies the expiry months from the old key, stamped with the current time and user; OR IGNORE
// keeps any row the new key already has.
_db._sql1.ExecNonQuery2("INSERT OR IGNORE INTO card_expiry (source_id, rec_key, months, updated_at, updated_by) SELECT ?, ?, months, ?, ? FROM card_expiry WHERE source_id = ? AND rec_key = ?", Common.ArrayToList(new Object[]{(Object) (_nw), (Object) (_newkey), (Object) (_db._now()), (Object) (_db._currentuser()), (Object) (_old), (Object) (_oldkey)}));
// Only active encoded cards are copied, and this is a plain INSERT, so each call adds new card_ids
// rows.
_db._sql1.ExecNonQuery2("INSERT INTO card_ids (source_id, holder_key, holder_name, employee_id, uid_hex, uid_text, card_type, data, written, active, encoded_at, encoded_by, pc) SELECT ?, ?, holder_name, employee_id, uid_hex, uid_text, card_type, data, written, active, encoded_at, encoded_by, pc FROM card_ids WHERE source_id = ? AND holder_key = ? AND active = 1", Common.ArrayToList(new Object[]{(Object) (_nw), (Object) (_newkey), (Object) (_old), (Object) (_oldkey)}));
// the access links table only exists once access sync has been set up
if (_db._scalar("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'access_links'", (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null)).equals("1")) {
// OR IGNORE leaves an existing link for the new key untouched.
_db._sql1.ExecNonQuery2("INSERT OR IGNORE INTO access_links (source_id, person_key, system, person_name, employee_id, user_ref, card_ref, card_number, revoked, state, last_op, last_ok, last_result, last_sync, synced_by) SELECT ?, ?, system, person_name, employee_id, user_ref, card_ref, card_number, revoked, state, last_op, last_ok, last_result, last_sync, synced_by FROM access_links WHERE source_id = ? AND person_key = ?", Common.ArrayToList(new Object[]{(Object) (_nw), (Object) (_newkey), (Object) (_old), (Object) (_oldkey)}));
}
// With _restorecounts set and a non-local target, the source photo is cached locally under the new
// key; _copyrows passes true only when the photo was not written to the target.
if (_restorecounts && _tods._islocal() == false) {
Map _blob = new Map();
_blob = _fromds._withphoto(_s);
if (_blob.ContainsKey((Object) ("Photo"))) {
_db._setcachedphoto(_nw, _newkey, ((byte[]) _blob.Get((Object) ("Photo"))));
}
}
} catch (Exception e) {
// Records the exception so LastException in the next line reports it.
ba.setLastException(e);
_diag._add("Copy", _who(_s) + ": app details not carried over - " + Common.LastException(ba).getMessage());
}
return "";
}

/**
 * Event of every row checkbox; keeps the count label in step with the ticks.
 */
public String _cbc_checkedchange(boolean _checked) throws Exception {
_showcount();
return "";
}

/**
 * Handles both top buttons. Their tag tells them apart: "all" ticks exactly the enabled rows of
 * kind new and unticks other enabled rows, and any other tag unticks every enabled row. Disabled
 * rows keep their state.
 */
public String _cbt_click() throws Exception {
Map _r = null;
CheckboxWrapper _cb = null;
ButtonWrapper _b = null;
_r = new Map();
_cb = new CheckboxWrapper();
_b = new ButtonWrapper();
_b = (ButtonWrapper) (AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(), (Button) (Common.Sender(ba))));
final BA.IterableList group3 = _rows;
final int groupLen3 = group3.getSize();
for (int index3 = 0; index3 < groupLen3; index3++) {
_r.setObject((java.util.Map) (group3.Get(index3)));
_cb.setObject((CheckBox) (_r.Get((Object) ("cb"))));
if (_cb.getEnabled()) {
// The tag check yields true only for the "all" button, so "none" always unticks.
_cb.setChecked((_b.getTag().equals((Object) ("all"))) && ((_r.Get((Object) ("kind"))).equals((Object) ("new"))));
}
}
_showcount();
return "";
}

/**
 * Reads the id, the first element of the choice array, at position _i.
 */
public int _choiceid(int _i) throws Exception {
return (int) (BA.ObjectToNumber(((Object[]) _choices.Get(_i))[0]));
}

/**
 * Resets every per-comparison field to a fresh object; _initialize then initializes the lists.
 */
public String _class_globals() throws Exception {
_fx = new JFX();
_fromds = new datasource();
_tods = new datasource();
_rows = new List();
_already = 0;
_missing = new List();
_lblcount = new LabelWrapper();
_tv = new TableViewWrapper();
_dlg = new dialog();
_choices = new List();
_readerror = "";
return "";
}

/**
 * Starts the copy state machine and returns its wrapper so a caller can Wait For its result map.
 */
public Common.ResumableSubWrapper _copyrows(List _todo, boolean _addcols, progressbox _box) throws Exception {
ResumableSub_CopyRows rsub = new ResumableSub_CopyRows(this, _todo, _addcols, _box);
// The first resume runs synchronously until the first Wait For or Sleep.
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
/**
 * Copy state machine. Each case number is a step, loop counters live in fields so they survive a
 * suspension, and a resume with a result re-enters at the stored state.
 */
public static class ResumableSub_CopyRows extends BA.ResumableSub {
public ResumableSub_CopyRows(copyholders parent, List _todo, boolean _addcols, progressbox _box) {
this.parent = parent;
this._todo = _todo;
this._addcols = _addcols;
this._box = _box;
}
copyholders parent;
List _todo;
boolean _addcols;
progressbox _box;
/**
 * Messages for people or columns that failed; returned to _show as "errors".
 */
List _errs = null;
int _copied = 0;
int _photos = 0;
String _f = "";
String _err = "";
int _i = 0;
Map _row = null;
Map _s = null;
Map _wp = null;
byte[] _photo = null;
int _newid = 0;
Map _vals = null;
Map _noorig = null;
int _pos = 0;
List _batch = null;
List _batchrows = null;
int _j = 0;
List _results = null;
String _res = "";
datasource _d = null;
BA.IterableList group13;
int index13;
int groupLen13;
int step19;
int limit19;
int step34;
int limit34;
int step51;
int limit51;
int step72;
int limit72;
BA.IterableList group97;
int index97;
int groupLen97;

@Override
public void resume(BA ba, Object[] result) throws Exception {

    // Loops through states until a Wait For, Sleep or return hands control back.
    while (true) {
        try {
        switch (state) {
            case -1:
// State -1 finishes without a value; it is reached only if resumed after completion.
Common.ReturnFromResumableSub(this, null);
return;

case 0:
state = 1;
// Counters start at zero and count successes only.
_errs = new List();
_errs.Initialize();
_copied = 0;
_photos = 0;
break;

case 1:
state = 20;
// Columns are added first, and only when asked to and the target is not local; otherwise control
// jumps straight to the copy, state 20.
if (_addcols && parent._tods._islocal() == false) {
state = 3;
}
break;

case 3:
state = 4;
break;

case 4:
state = 19;
// Iterates _missing; state 116 tests the index and 117 advances it.
group13 = parent._missing;
index13 = 0;
groupLen13 = group13.getSize();
state = 116;
break;

case 116:
state = 19;
if (index13 < groupLen13) {
state = 6;
_f = BA.ObjectToString(group13.Get(index13));
}
break;

case 117:
state = 116;
index13++;
break;

case 6:
state = 7;
break;

case 7:
state = 12;
// Progress text is shown only when a progress box was passed and initialized.
if (_box.IsInitialized()) {
state = 9;
}
break;

case 9:
state = 12;
_box._update("Adding the " + _f + " column to " + parent._tods._name() + "...", (double) (-1), "");
break;

case 12:
state = 13;
// Waits for the target to add the column; the result is an error string, empty on success.
Common.WaitFor("complete", ba, this, parent._tods._addcolumnkeeplist(_f));
state = 118;
return;
case 118:
state = 13;
// Result slot 0 carries the error text of the awaited call.
_err = (String) result[0];
break;

case 13:
state = 18;
// A failed column is logged as an error but the copy still goes ahead.
if ((_err).equals("") == false) {
state = 15;
}
break;

case 15:
state = 18;
_errs.Add((Object) (_f + " column: " + _err));
break;

case 18:
state = 117;
break;

case 19:
state = 20;
break;

case 20:
state = 101;
// Picks the write path: local database row by row, queued target row by row with saverecord,
// otherwise batched inserts.
if (parent._tods._islocal()) {
state = 22;
} else if (parent._tods._queued()) {
state = 52;
} else {
state = 70;
}
break;

case 22:
state = 23;
break;

case 23:
state = 50;
step19 = 1;
limit19 = _todo.getSize() - 1;
_i = 0;
state = 119;
break;

case 119:
state = 50;
// Counts _i from 0 to size-1; an empty _todo skips the loop because the limit is -1.
if ((step19 > 0 && _i <= limit19) || (step19 < 0 && _i >= limit19)) state = 25;
break;

case 120:
state = 119;
_i = ((int) (0 + _i + step19));
break;

case 25:
state = 26;
_row = new Map();
_row = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (_todo.Get(_i))));
_s = new Map();
_s = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (_row.Get((Object) ("rec")))));
break;

case 26:
state = 43;
// From here to state 43 any exception jumps to state 42, so one bad row doesn't stop the rest.
this.catchState = 42;
state = 28;
break;

case 28:
state = 29;
this.catchState = 42;
_wp = new Map();
// The source record plus its photo, when the source has one under the "Photo" key.
_wp = parent._fromds._withphoto(_s);
_photo = new byte[0];
break;

case 29:
state = 34;
if (_wp.ContainsKey((Object) ("Photo"))) {
state = 31;
}
break;

case 31:
state = 34;
_photo = (byte[]) (_wp.Get((Object) ("Photo")));
break;

case 34:
state = 35;
// Inserts the person into the local database and gets back the new numeric id, which becomes the
// key for the carried app data.
_newid = parent._localinsert(_s, _photo);
// False: a local target stores the photo in the row itself, so nothing is cached.
parent._carryappdata(_s, BA.NumberToString(_newid), false);
_copied = (int) (_copied + 1);
break;

case 35:
state = 40;
// Only a non-empty photo counts toward the photo total.
if (_photo != null && _photo.length > 0) {
state = 37;
}
break;

case 37:
state = 40;
_photos = (int) (_photos + 1);
break;

case 40:
state = 43;
break;

case 42:
state = 43;
this.catchState = 0;
// Failure message starts with the person's ID and name from _who.
_errs.Add((Object) (parent._who(_s) + ": " + Common.LastException(ba).getMessage()));
break;

case 43:
state = 44;
this.catchState = 0;
// Reports rows done as _i + 1, so the bar reaches 100% on the last row.
parent._progress(_box, (int) (_i + 1), _todo.getSize());
break;

case 44:
state = 49;
// give the UI a moment every 20 rows
if (_i % 20 == 19) {
state = 46;
}
break;

case 46:
state = 49;
// A zero-length sleep hands control back to the UI thread and resumes at state 121; with _i % 20
// == 19 this happens after rows 20, 40, 60 and so on.
Common.Sleep(ba, this, 0);
this.state = 121;
return;
case 121:
state = 49;
break;

case 49:
state = 120;
break;

case 50:
state = 101;
break;

case 52:
state = 53;
break;

case 53:
state = 68;
step34 = 1;
// Same 0 to size-1 loop as the local path, for the queued target.
limit34 = _todo.getSize() - 1;
_i = 0;
state = 122;
break;

case 122:
state = 68;
if ((step34 > 0 && _i <= limit34) || (step34 < 0 && _i >= limit34)) state = 55;
break;

case 123:
state = 122;
_i = ((int) (0 + _i + step34));
break;

case 55:
state = 56;
_row = new Map();
_row = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (_todo.Get(_i))));
_s = new Map();
_s = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (_row.Get((Object) ("rec")))));
_vals = new Map();
// Builds the target's field map for this row, including its assigned key and photo.
_vals = parent._valuesfor(_row);
_noorig = new Map();
// Saves as a new record (empty first argument) with an empty original-values map; the result is an
// error string.
Common.WaitFor("complete", ba, this, parent._tods._saverecord("", _vals, _noorig));
this.state = 124;
return;
case 124:
state = 56;
_err = (String) result[0];
break;

case 56:
state = 67;
// An empty error means success, and the target's _lastkey is then the key to carry the app data
// to.
if ((_err).equals("")) {
state = 58;
} else {
state = 66;
}
break;

case 58:
state = 59;
// Caches the photo locally only when _vals had none to send.
parent._carryappdata(_s, parent._tods._lastkey, !_vals.ContainsKey((Object) ("Photo")));
_copied = (int) (_copied + 1);
break;

case 59:
state = 64;
if (_vals.ContainsKey((Object) ("Photo"))) {
state = 61;
}
break;

case 61:
state = 64;
_photos = (int) (_photos + 1);
break;

case 64:
state = 67;
break;

case 66:
state = 67;
_errs.Add((Object) (parent._who(_s) + ": " + _err));
break;

case 67:
state = 123;
parent._progress(_box, (int) (_i + 1), _todo.getSize());
break;

case 68:
state = 101;
break;

case 70:
state = 71;
_pos = 0;
break;

case 71:
state = 100;
// Outer loop over batch start positions; _pos moves on by each batch's size.
if (_pos < _todo.getSize()) {
state = 73;
}
break;

case 73:
state = 74;
_batch = new List();
_batchrows = new List();
_batch.Initialize();
_batchrows.Initialize();
break;

case 74:
state = 77;
step51 = 1;
// rows are sent in batches of 25
limit51 = (int) (Common.Min(_todo.getSize(), _pos + 25) - 1);
// E.g. with 60 rows the batches cover rows 0-24, 25-49 and 50-59.
_j = _pos;
state = 125;
break;

case 125:
state = 77;
if ((step51 > 0 && _j <= limit51) || (step51 < 0 && _j >= limit51)) state = 76;
break;

case 126:
state = 125;
_j = ((int) (0 + _j + step51));
break;

case 76:
state = 126;
_row = new Map();
_row = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (_todo.Get(_j))));
// _batch holds value maps and _batchrows the matching rows at the same positions, so results can
// be matched back by index.
_batch.Add((Object) (parent._valuesfor(_row).getObject()));
_batchrows.Add((Object) (_row.getObject()));
break;

case 77:
state = 78;
// Result is a list with one entry per sent row, "ok|<key>" on success.
Common.WaitFor("complete", ba, this, parent._tods._insertmany(_batch));
this.state = 127;
return;
case 127:
state = 78;
_results = (List) result[0];
break;

case 78:
state = 99;
step72 = 1;
// Walks the rows of this batch, not the results, so a short result list can't skip anyone.
limit72 = _batchrows.getSize() - 1;
_j = 0;
state = 128;
break;

case 128:
state = 99;
if ((step72 > 0 && _j <= limit72) || (step72 < 0 && _j >= limit72)) state = 80;
break;

case 129:
state = 128;
_j = ((int) (0 + _j + step72));
break;

case 80:
state = 81;
_row = new Map();
_row = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (_batchrows.Get(_j))));
_s = new Map();
_s = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (_row.Get((Object) ("rec")))));
// Default for a row that gets no result entry, so it is reported as failed.
_res = "error|no answer";
break;

case 81:
state = 86;
// Uses the result only when one exists at this index.
if (_j < _results.getSize()) {
state = 83;
}
break;

case 83:
state = 86;
_res = BA.ObjectToString(_results.Get(_j));
break;

case 86:
state = 87;
break;

case 87:
state = 98;
// After the "ok|" prefix the rest of the string is the new key, e.g. "ok|A17" gives A17.
if (_res.startsWith("ok|")) {
state = 89;
} else {
state = 97;
}
break;

case 89:
state = 90;
_vals = new Map();
_vals = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (_batch.Get(_j))));
parent._carryappdata(_s, _res.substring(3), !_vals.ContainsKey((Object) ("Photo")));
// Each added person is audited with key and name, trimmed in case the name is empty.
parent._audit._rec("Cardholders", "Added", (_res.substring(3) + " " + parent._db._nz(_s.Get((Object) ("FullName")))).trim(), parent._tods._name() + ": copied from " + parent._fromds._name());
_copied = (int) (_copied + 1);
break;

case 90:
state = 95;
if (_vals.ContainsKey((Object) ("Photo"))) {
state = 92;
}
break;

case 92:
state = 95;
_photos = (int) (_photos + 1);
break;

case 95:
state = 98;
break;

case 97:
state = 98;
// Strips up to 6 leading characters, the length of "error|", e.g. "error|no answer" becomes "no
// answer"; shorter strings become empty.
_errs.Add((Object) (parent._who(_s) + ": " + _res.substring((int) (Common.Min(_res.length(), 6)))));
break;

case 98:
state = 129;
break;

case 99:
state = 71;
// Progress is reported per batch here rather than per row.
_pos = (int) (_pos + _batch.getSize());
parent._progress(_box, _pos, _todo.getSize());
break;

case 100:
state = 101;
break;

case 101:
state = 110;
// Other datasource objects open on the same source id are reloaded so they see the new people; the
// target object itself is skipped.
group97 = parent._main._datasourcesof(parent._tods._sourceid());
index97 = 0;
groupLen97 = group97.getSize();
state = 130;
break;

case 130:
state = 110;
if (index97 < groupLen97) {
state = 103;
_d = (datasource) group97.Get(index97);
}
break;

case 131:
state = 130;
index97++;
break;

case 103:
state = 104;
break;

case 104:
state = 109;
// Compares objects, so a separate datasource for the same source still reloads.
if (_d.equals(parent._tods) == false) {
state = 106;
}
break;

case 106:
state = 109;
_d._reload();
break;

case 109:
state = 131;
break;

case 110:
state = 115;
// Non-local targets reload the carried print counts.
if (parent._tods._islocal() == false) {
state = 112;
}
break;

case 112:
state = 115;
parent._tods._refreshprintcounts();
break;

case 115:
state = -1;
// One audit line for the whole copy, e.g. "12 copied, 2 not; columns added: Email, Phone".
parent._audit._rec("Data sources", "Cardholders copied", parent._fromds._name() + " -> " + parent._tods._name(), BA.NumberToString(_copied) + " copied" + BA.ObjectToString(_errs.getSize() > 0 ? ", " + BA.NumberToString(_errs.getSize()) + " not" : "") + BA.ObjectToString((_addcols && parent._missing.getSize() > 0) ? "; columns added: " + parent._joinlist(parent._missing, ", ") : ""));
// Returns the map _show reads: copied, photos and errors (the raw error list).
Common.ReturnFromResumableSub(this, Common.createMap(new Object[]{(Object) ("copied"), (Object) (_copied), (Object) ("photos"), (Object) (_photos), (Object) ("errors"), (Object) (_errs.getObject())}));
return;

            }
        } catch (Exception e) {
            // Outside the local path's protected block catchState is 0 and the exception
            // propagates; inside, control moves to the catch state with the exception recorded.
            if (this.catchState == 0) {
                throw e;
            }
            state = this.catchState;
            ba.setLastException(e);
        }
    }
}
}

public void _complete(String _ok) throws Exception {
}

/**
 * Fills _missing with columns the target lacks, judged only by rows of kind new. A local target
 * can only be missing Site; other targets are compared against their writable field names without
 * regard to case.
 */
public String _findmissing() throws Exception {
List _newrecs = null;
Map _r = null;
BA.IterableList _wf = null;
Map _exists = null;
String _f = "";
String _ps = "";
// Cleared first, so calling it again doesn't duplicate entries.
_missing.Clear();
_newrecs = new List();
_newrecs.Initialize();
_r = new Map();
final BA.IterableList group3 = _rows;
final int groupLen3 = group3.getSize();
for (int index3 = 0; index3 < groupLen3; index3++) {
_r.setObject((java.util.Map) (group3.Get(index3)));
// Rows of other kinds (name, twice and so on) don't affect which columns count as missing.
if ((_r.Get((Object) ("kind"))).equals((Object) ("new"))) {
_newrecs.Add(_r.Get((Object) ("rec")));
}
}
// For the local database only the site column is checked, and only when the source has a site
// field with values.
if (_tods._islocal()) {
if (_fromds._sitefield().equals("") == false && _anyvalue(_newrecs, _fromds._sitefield())) {
_missing.Add((Object) ("Site"));
}
return "";
}
// Writable field names go into a lower-cased set, so "email" in the target satisfies "Email".
_wf = _tods._writablefields();
_exists = new Map();
_exists.Initialize();
final BA.IterableList group16 = _wf;
final int groupLen16 = group16.getSize();
for (int index16 = 0; index16 < groupLen16; index16++) {
_f = BA.ObjectToString(group16.Get(index16));
_exists.Put((Object) (_f.toLowerCase(Common.stringLocale)), (Object) (true));
}
// Plain detail fields; each counts only if some new record has a value for it.
final String[] group19 = new String[]{"JobTitle", "Department", "Email", "Phone", "CardNumber", "AccessLevel", "Custom1", "Custom2", "Custom3", "Notes"};
final int groupLen19 = group19.length;
for (int index19 = 0; index19 < groupLen19; index19++) {
_f = group19[index19];
if (_exists.ContainsKey((Object) (_f.toLowerCase(Common.stringLocale))) == false && _anyvalue(_newrecs, _f)) {
_missing.Add((Object) (_f));
}
}
// Site is missing when the source has a site field, the target has none, and some new record uses
// it.
if (_fromds._sitefield().equals("") == false && _tods._sitefield().equals("") && _anyvalue(_newrecs, _fromds._sitefield())) {
_missing.Add((Object) ("Site"));
}
// Either name for a date column satisfies the target, matching the aliases _sourcevalue resolves.
if (_exists.ContainsKey((Object) ("issuedate")) == false && _exists.ContainsKey((Object) ("validfrom")) == false && _anyvalue(_newrecs, "IssueDate")) {
_missing.Add((Object) ("IssueDate"));
}
if (_exists.ContainsKey((Object) ("expirydate")) == false && _exists.ContainsKey((Object) ("validuntil")) == false && _anyvalue(_newrecs, "ExpiryDate")) {
_missing.Add((Object) ("ExpiryDate"));
}
// A missing Status column matters only if some new record has a status other than blank or Active;
// one such record is enough.
if (_exists.ContainsKey((Object) ("status")) == false) {
final BA.IterableList group39 = _newrecs;
final int groupLen39 = group39.getSize();
for (int index39 = 0; index39 < groupLen39; index39++) {
_r.setObject((java.util.Map) (group39.Get(index39)));
_ps = _db._nz(_r.Get((Object) ("Status")));
if (_ps.equals("") == false && _ps.equals("Active") == false) {
_missing.Add((Object) ("Status"));
break;
}
}
}
// Photo is listed once when the target can't store photos and at least one new record has one.
if (_tods._canwritephoto() == false) {
final BA.IterableList group44 = _newrecs;
final int groupLen44 = group44.getSize();
for (int index44 = 0; index44 < groupLen44; index44++) {
_r.setObject((java.util.Map) (group44.Get(index44)));
if (_db._istrue(_r.Get((Object) ("HasPhoto")))) {
_missing.Add((Object) ("Photo"));
break;
}
}
}
return "";
}

/**
 * Makes the compare dialog at least min(760, 88% of screen height) tall and centres it vertically.
 * E.g. a 1080-pixel screen gives min(760, 950.4) = 760 and a top of minY + 160. It never shrinks a
 * taller window, and failures are only logged.
 */
public String _fitwindow() throws Exception {
Form _w = null;
double _scr = 0;
double _want = 0;
try {
_w = _dlg._window();
_scr = _fx.getPrimaryScreen().getMaxY() - _fx.getPrimaryScreen().getMinY();
// 88% of the screen height, capped at 760.
_want = Common.Min(760, _scr * 0.88);
if (_w.getWindowHeight() < _want) {
_w.setWindowHeight(_want);
// Max(0, ...) keeps the top from going above the screen's top edge.
_w.setWindowTop(_fx.getPrimaryScreen().getMinY() + Common.Max(0, (_scr - _want) / (double) 2));
}
} catch (Exception e11) {
ba.setLastException(e11);
Common.LogImpl("048758794", "Copy window size: " + Common.LastException(ba).getMessage(), 0);
}
return "";
}

/**
 * Must run before use: innerInitialize creates fresh lists through _class_globals, and these lines
 * then initialize them.
 */
public String _initialize(BA _ba) throws Exception {
innerInitialize(_ba);
_rows.Initialize();
_missing.Initialize();
_choices.Initialize();
return "";
}

/**
 * True for id 0 or a source whose kind is "local" or blank; note that _sourcebyid is still called
 * for every non-zero id.
 */
public boolean _isbuiltin(int _id) throws Exception {
String _kind = "";
// id 0 is the built-in local database
if (_id == 0) {
return true;
}
_kind = _db._nz(_db._sourcebyid(_id).Get((Object) ("kind")));
// A blank kind counts as built-in, the same rule _loadchoices uses.
return _kind.equals("local") || _kind.equals("");
}

/**
 * Joins the items' string forms with _sep between them; an empty list gives "".
 */
public String _joinlist(List _l, String _sep) throws Exception {
StringBuilderWrapper _sb = null;
Object _v = null;
_sb = new StringBuilderWrapper();
_sb.Initialize();
final BA.IterableList group2 = _l;
final int groupLen2 = group2.getSize();
for (int index2 = 0; index2 < groupLen2; index2++) {
_v = group2.Get(index2);
// The separator goes before every item except the first.
if (_sb.getLength() > 0) {
_sb.Append(_sep);
}
_sb.Append(BA.ObjectToString(_v));
}
return _sb.ToString();
}

/**
 * Rebuilds _choices from the configured sources with unique display names. Two passes are needed:
 * the first only decides whether a built-in entry exists before any item is added.
 */
public String _loadchoices() throws Exception {
boolean _hasbuiltin = false;
Map _seen = null;
BA.IterableList _ds = null;
Map _r = null;
String _kind = "";
String _nm = "";
_choices.Clear();
_hasbuiltin = false;
_seen = new Map();
_seen.Initialize();
_r = new Map();
// First pass over the sources only looks for a built-in one.
_ds = _db._sources();
final BA.IterableList group4 = _ds;
final int groupLen4 = group4.getSize();
for (int index4 = 0; index4 < groupLen4; index4++) {
_r.setObject((java.util.Map) (group4.Get(index4)));
_kind = _db._nz(_r.Get((Object) ("kind")));
if (_kind.equals("local") || _kind.equals("")) {
_hasbuiltin = true;
}
}
// With no built-in source configured, a synthetic entry with id 0 is placed first, which
// _sourcefor treats as the built-in database.
if (_hasbuiltin == false) {
_choices.Add((Object) (new Object[]{(Object) (0), (Object) ("Local database (built-in)")}));
}
_ds = _db._sources();
final BA.IterableList group13 = _ds;
final int groupLen13 = group13.getSize();
for (int index13 = 0; index13 < groupLen13; index13++) {
_r.setObject((java.util.Map) (group13.Get(index13)));
_kind = _db._nz(_r.Get((Object) ("kind")));
_nm = _db._nz(_r.Get((Object) ("name")));
// Built-in sources are labelled so the combo shows which one is local.
if (_kind.equals("local") || _kind.equals("")) {
_nm = _nm + " (built-in)";
}
// a repeated name gets its id added
if (_seen.ContainsKey((Object) (_nm.toLowerCase(Common.stringLocale)))) {
// Names are compared lower-cased, so "HR" and "hr" clash and the second becomes, say, "hr (7)".
_nm = _nm + " (" + BA.ObjectToString(_r.Get((Object) ("id"))) + ")";
}
_seen.Put((Object) (_nm.toLowerCase(Common.stringLocale)), (Object) (true));
_choices.Add((Object) (new Object[]{_r.Get((Object) ("id")), (Object) (_nm)}));
}
return "";
}

/**
 * Writes one source record into the local cardholders table through _db._saveholder with id 0 and
 * returns the id that call gives back. Values come from _sourcevalue, so the source's field names
 * are matched without regard to case and dates are resolved through their aliases.
 */
public int _localinsert(Map _s, byte[] _photo) throws Exception {
Map _map = null;
Map _vals = null;
BA.IterableList _group = null;
String _k = "";
String _fv = "";
_map = new Map();
// Pairs of source field name and local column name.
_map = Common.createMap(new Object[]{(Object) ("EmployeeID"), (Object) ("employee_id"), (Object) ("FirstName"), (Object) ("first_name"), (Object) ("LastName"), (Object) ("last_name"), (Object) ("FullName"), (Object) ("full_name"), (Object) ("JobTitle"), (Object) ("job_title"), (Object) ("Email"), (Object) ("email"), (Object) ("Phone"), (Object) ("phone"), (Object) ("CardNumber"), (Object) ("card_number"), (Object) ("AccessLevel"), (Object) ("access_level"), (Object) ("Status"), (Object) ("status"), (Object) ("Custom1"), (Object) ("custom1"), (Object) ("Custom2"), (Object) ("custom2"), (Object) ("Custom3"), (Object) ("custom3"), (Object) ("Notes"), (Object) ("notes")});
_vals = new Map();
_vals.Initialize();
_group = _map.Keys();
final int groupLen6 = _group.getSize();
for (int index6 = 0; index6 < groupLen6; index6++) {
_k = BA.ObjectToString(_group.Get(index6));
// Every mapped column gets a value, "" when the source lacks the field.
_vals.Put(_map.Get((Object) (_k)), (Object) (_sourcevalue(_s, _k)));
}
final String[] group8 = new String[]{"valid_from", "valid_until"};
final int groupLen8 = group8.length;
for (int index8 = 0; index8 < groupLen8; index8++) {
_k = group8[index8];
// ValidFrom and ValidUntil are looked up, which _sourcevalue also fills from IssueDate and
// ExpiryDate.
_fv = _sourcevalue(_s, BA.ObjectToString(_k.equals("valid_from") ? "ValidFrom" : "ValidUntil"));
// keep only the date part of a date-time
if (Regex.IsMatch("\\d{4}-\\d{2}-\\d{2}.*", _fv)) {
// A value that starts yyyy-MM-dd keeps its first 10 characters, and anything else is stored as is.
_fv = _fv.substring(0, 10);
}
_vals.Put((Object) (_k), (Object) (_fv));
}
// A person without a status is stored as Active.
if (_db._nz(_vals.Get((Object) ("status"))).equals("")) {
_vals.Put((Object) ("status"), (Object) ("Active"));
}
// The department is turned into a local department id by its name.
_vals.Put((Object) ("department_id"), (Object) (_db._departmentidbyname(_sourcevalue(_s, "Department"))));
if (_photo != null && _photo.length > 0) {
_vals.Put((Object) ("photo"), (Object) (_photo));
}
// Id 0 asks _saveholder for a new row.
return _db._saveholder(0, _vals);
}

/**
 * Normalises an employee id for matching: trimmed, lower-cased, and a trailing ".0" removed, so "
 * E12 " and "e12" match.
 */
public String _normid(Object _v) throws Exception {
String _s = "";
_s = _db._nz(_v).trim().toLowerCase(Common.stringLocale);
// ids read as numbers come back as "12.0"
if (_s.endsWith(".0")) {
_s = _s.substring(0, _s.length() - 2);
}
return _s;
}

/**
 * Name used for matching: FullName, or else first and last name, lower-cased with whitespace runs
 * collapsed, so "Ann  Lee" gives "ann lee"; blank when no name is known.
 */
public String _normname(Map _r) throws Exception {
String _n = "";
_n = _db._nz(_r.Get((Object) ("FullName"))).trim();
if (_n.equals("")) {
_n = (_db._nz(_r.Get((Object) ("FirstName"))) + " " + _db._nz(_r.Get((Object) ("LastName")))).trim();
}
// Collapsing runs to one space lets names that differ only in spacing match.
return Regex.Replace("\\s+", _n.toLowerCase(Common.stringLocale), " ");
}

/**
 * Starts the comparison state machine; its result map gives the counts new, check and already.
 */
public Common.ResumableSubWrapper _prepare(datasource _src, datasource _target) throws Exception {
ResumableSub_Prepare rsub = new ResumableSub_Prepare(this, _src, _target);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
/**
 * Comparison state machine. It loads both sources, indexes the target, then classifies each source
 * record, filling the parent's _rows, _already and _missing.
 */
public static class ResumableSub_Prepare extends BA.ResumableSub {
public ResumableSub_Prepare(copyholders parent, datasource _src, datasource _target) {
this.parent = parent;
this._src = _src;
this._target = _target;
}
copyholders parent;
datasource _src;
datasource _target;
List _fromrows;
List _torows;
datasource _bad = null;
List _names;
/**
 * Target records indexed by normalised id, normalised name and lower-cased key; for ids and names
 * the first record wins.
 */
Map _tids = null;
Map _tnames = null;
Map _tkeys = null;
/**
 * Raw employee ids from both sides, so newly assigned ids avoid all of them.
 */
List _used = null;
Map _t = null;
String _tid = "";
String _tn = "";
Map _s = null;
String _sid = "";
boolean _needsid = false;
/**
 * Normalised ids of source rows already classified, used to spot repeats within the source.
 */
Map _seen = null;
int _nnew = 0;
int _ncheck = 0;
String _sn = "";
String _kind = "";
String _why = "";
String _key = "";
Map _nm = null;
CheckboxWrapper _cb = null;
BA.IterableList group44;
int index44;
int groupLen44;
BA.IterableList group45;
int index45;
int groupLen45;
BA.IterableList group47;
int index47;
int groupLen47;

@Override
public void resume(BA ba, Object[] result) throws Exception {

    while (true) {
        switch (state) {
            case -1:
Common.ReturnFromResumableSub(this, null);
return;

case 0:
this.state = 1;
// Resets all shared state before loading, so a failed comparison leaves no old rows behind.
parent._fromds = _src;
parent._tods = _target;
parent._rows.Clear();
parent._missing.Clear();
parent._already = 0;
parent._readerror = "";
// Loads all records of every status from the source, then from the target; each result is a list
// of record maps.
Common.WaitFor("complete", ba, this, parent._fromds._loadrecords("", 0, "All statuses", (parent._fromds._lasterror).equals("") == false));
this.state = 110;
return;
case 110:
this.state = 1;
_fromrows = (List) result[0];
Common.WaitFor("complete", ba, this, parent._tods._loadrecords("", 0, "All statuses", (parent._tods._lasterror).equals("") == false));
this.state = 111;
return;
case 111:
this.state = 1;
_torows = (List) result[0];
break;

case 1:
this.state = 4;
// Either source reporting an error stops the comparison with zero counts and a _readerror message
// for _show.
if ((parent._fromds._lasterror).equals("") && (parent._tods._lasterror).equals("")) {
break;
}
this.state = 3;
break;

case 3:
this.state = 4;
// The source is blamed first when both failed.
_bad = (datasource) ((parent._fromds._lasterror).equals("") == false ? parent._fromds : parent._tods);
parent._readerror = Common.QUOTE + _bad._name() + Common.QUOTE + " could not be read: " + _bad._lasterror;
Common.ReturnFromResumableSub(this, Common.createMap(new Object[]{(Object) ("new"), (Object) (0), (Object) ("check"), (Object) (0), (Object) ("already"), (Object) (0)}));
return;

case 4:
this.state = 7;
// An empty source also ends with zero counts and a message.
if (_fromrows.getSize() == 0) {
this.state = 6;
}
break;

case 6:
this.state = 7;
parent._readerror = "There are no cardholders in " + Common.QUOTE + parent._fromds._name() + Common.QUOTE + " to copy.";
Common.ReturnFromResumableSub(this, Common.createMap(new Object[]{(Object) ("new"), (Object) (0), (Object) ("check"), (Object) (0), (Object) ("already"), (Object) (0)}));
return;

case 7:
this.state = 10;
// Field names are loaded only for a non-local target.
if (parent._tods._islocal() == false) {
this.state = 9;
}
break;

case 9:
this.state = 10;
Common.WaitFor("complete", ba, this, parent._tods._loadfieldnames());
this.state = 112;
return;
case 112:
this.state = 10;
_names = (List) result[0];
break;

case 10:
this.state = 11;
_tids = new Map();
_tnames = new Map();
_tkeys = new Map();
_tids.Initialize();
_tnames.Initialize();
_tkeys.Initialize();
_used = new List();
_used.Initialize();
break;

case 11:
this.state = 36;
_t = new Map();
group44 = _torows;
index44 = 0;
groupLen44 = group44.getSize();
this.state = 113;
break;

case 113:
this.state = 36;
if (index44 < groupLen44) {
this.state = 13;
_t = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (group44.Get(index44))));
}
break;

case 114:
this.state = 113;
index44++;
break;

case 13:
this.state = 14;
// First pass: index the target by id and name, and by key when it is not local.
_tid = parent._normid(_t.Get((Object) ("EmployeeID")));
break;

case 14:
this.state = 23;
if ((_tid).equals("") == false) {
this.state = 16;
}
break;

case 16:
this.state = 17;
break;

case 17:
this.state = 22;
// The first target record with an id is kept if the id appears twice.
if (_tids.ContainsKey((Object) (_tid)) == false) {
this.state = 19;
}
break;

case 19:
this.state = 22;
_tids.Put((Object) (_tid), (Object) (_t.getObject()));
break;

case 22:
this.state = 23;
// Non-blank target ids are recorded as already used.
_used.Add((Object) (parent._db._nz(_t.Get((Object) ("EmployeeID"))).trim()));
break;

case 23:
this.state = 24;
_tn = parent._normname(_t);
break;

case 24:
this.state = 29;
// Blank names aren't indexed, so nameless people never match by name.
if (_tn.equals("") == false && _tnames.ContainsKey((Object) (_tn)) == false) {
this.state = 26;
}
break;

case 26:
this.state = 29;
_tnames.Put((Object) (_tn), (Object) (_t.getObject()));
break;

case 29:
this.state = 30;
break;

case 30:
this.state = 35;
if (parent._tods._islocal() == false) {
this.state = 32;
}
break;

case 32:
this.state = 35;
// Keys are indexed lower-cased to catch key clashes in the third pass.
_tkeys.Put((Object) (parent._db._nz(_t.Get((Object) ("_key"))).trim().toLowerCase(Common.stringLocale)), (Object) (_t.getObject()));
break;

case 35:
this.state = 114;
break;

case 36:
this.state = 45;
_s = new Map();
group45 = _fromrows;
index45 = 0;
groupLen45 = group45.getSize();
this.state = 115;
break;

case 115:
this.state = 45;
if (index45 < groupLen45) {
this.state = 38;
_s = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (group45.Get(index45))));
}
break;

case 116:
this.state = 115;
index45++;
break;

case 38:
this.state = 39;
_sid = parent._normid(_s.Get((Object) ("EmployeeID")));
break;

case 39:
this.state = 44;
if ((_sid).equals("") == false) {
this.state = 41;
}
break;

case 41:
this.state = 44;
// Second pass: source ids are reserved as well, so a generated id can't reuse one of them.
_used.Add((Object) (parent._db._nz(_s.Get((Object) ("EmployeeID"))).trim()));
break;

case 44:
this.state = 116;
break;

case 45:
this.state = 46;
// Ids must be generated when a non-local target is keyed by EmployeeID, compared without regard to
// case.
_needsid = parent._tods._islocal() == false && (parent._tods._keyfield()).equalsIgnoreCase("EmployeeID");
_seen = new Map();
_seen.Initialize();
_nnew = 0;
_ncheck = 0;
break;

case 46:
this.state = 109;
_s = new Map();
group47 = _fromrows;
index47 = 0;
groupLen47 = group47.getSize();
this.state = 117;
break;

case 117:
this.state = 109;
if (index47 < groupLen47) {
this.state = 48;
_s = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (group47.Get(index47))));
}
break;

case 118:
this.state = 117;
index47++;
break;

case 48:
this.state = 49;
_sid = parent._normid(_s.Get((Object) ("EmployeeID")));
_sn = parent._normname(_s);
break;

case 49:
this.state = 54;
// A record with neither id nor name is skipped with no row and not counted.
if (_sn.equals("") && _sid.equals("")) {
this.state = 51;
}
break;

case 51:
this.state = 118;
break;

case 54:
this.state = 55;
_kind = "new";
_why = "New - will be added";
_key = "";
break;

case 55:
this.state = 68;
// Checks run in order: repeated source id (twice), id found in target, no id but name found
// (already), then name found despite a different id (name); otherwise it stays new.
if (_sid.equals("") == false && _seen.ContainsKey((Object) (_sid))) {
this.state = 57;
} else if (_sid.equals("") == false && _tids.ContainsKey((Object) (_sid))) {
this.state = 59;
} else if (_sid.equals("") && _tnames.ContainsKey((Object) (_sn))) {
this.state = 65;
} else if (_sn.equals("") == false && _tnames.ContainsKey((Object) (_sn))) {
this.state = 67;
}
break;

case 57:
this.state = 68;
_kind = "twice";
_why = "Employee ID " + BA.ObjectToString(_s.Get((Object) ("EmployeeID"))) + " is twice in " + Common.QUOTE + parent._fromds._name() + Common.QUOTE + " - the first one is copied";
break;

case 59:
this.state = 60;
_t = new Map();
_t = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (_tids.Get((Object) (_sid)))));
break;

case 60:
this.state = 63;
// same id but a different name is a clash, otherwise the person is already there
if (_sn.equals("") == false && parent._normname(_t).equals("") == false && _sn.equals(parent._normname(_t)) == false) {
// Names differ and both are known, so the row becomes a clash; when either name is blank the id
// alone decides and the person counts as already there.
break;
}
this.state = 62;
break;

case 62:
// Counted and skipped: no row, and the id is not marked as seen.
parent._already = (int) (parent._already + 1);
this.state = 118;
break;

case 63:
this.state = 68;
_kind = "clash";
_why = "Employee ID " + BA.ObjectToString(_s.Get((Object) ("EmployeeID"))) + " belongs to " + parent._db._nz(_t.Get((Object) ("FullName"))) + " there - not copied (check which is right)";
break;

case 65:
// No id but the name matches, so the person counts as already there and is skipped.
parent._already = (int) (parent._already + 1);
this.state = 118;
break;

case 67:
this.state = 68;
_nm = new Map();
_nm = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (_tnames.Get((Object) (_sn)))));
_kind = "name";
// Shows the target person's id, or "none" when that record has none.
_why = "Same name there (Employee ID " + BA.ObjectToString(parent._db._nz(_nm.Get((Object) ("EmployeeID"))).equals("") ? (Object) ("none") : _nm.Get((Object) ("EmployeeID"))) + ") - tick to copy anyway";
break;

case 68:
this.state = 73;
if ((_sid).equals("") == false) {
this.state = 70;
}
break;

case 70:
this.state = 73;
// Only rows that got a row of their own mark their id as seen, so a later duplicate becomes
// "twice".
_seen.Put((Object) (_sid), (Object) (true));
break;

case 73:
this.state = 74;
break;

case 74:
this.state = 96;
// Only new and name rows get a target key, and only for a non-local target; the local database
// assigns its own ids.
if (_kind.equals("new") == false && _kind.equals("name") == false) {
break;
}
if (parent._tods._islocal() == false) {
this.state = 76;
}
break;

case 76:
this.state = 77;
// Key is the source's value for the target's key field, looked up through _sourcevalue.
_key = parent._sourcevalue(_s, parent._tods._keyfield());
break;

case 77:
this.state = 90;
// No key and the target needs EmployeeID, so the next free id after those in _used is generated.
if ((_key).equals("") && _needsid) {
this.state = 79;
}
break;

case 79:
this.state = 80;
// Resulting key may still be empty, which leads to the nokey kind below.
_key = parent._db._nextidfrom(_used);
break;

case 80:
this.state = 89;
if ((_key).equals("") == false) {
this.state = 82;
}
break;

case 82:
this.state = 83;
// Reserving each assigned key keeps two new people from getting the same generated id.
_used.Add((Object) (_key));
break;

case 83:
this.state = 88;
if ((_kind).equals("new")) {
this.state = 85;
}
break;

case 85:
this.state = 88;
_why = "New - gets Employee ID " + _key;
break;

case 88:
this.state = 89;
break;

case 89:
this.state = 90;
break;

case 90:
this.state = 95;
// Without a key the target can't take the person; a key already in the target is a clash.
if ((_key).equals("")) {
this.state = 92;
} else if (_tkeys.ContainsKey((Object) (_key.toLowerCase(Common.stringLocale)))) {
this.state = 94;
}
break;

case 92:
this.state = 95;
_kind = "nokey";
_why = "No " + parent._tods._keyfield() + " - " + Common.QUOTE + parent._tods._name() + Common.QUOTE + " needs one to add them";
break;

case 94:
this.state = 95;
_kind = "clash";
_why = parent._tods._keyfield() + " " + _key + " is already used there - not copied";
break;

case 95:
this.state = 96;
break;

case 96:
this.state = 97;
_cb = new CheckboxWrapper();
// Each checkbox raises the cbc event, which refreshes the count label.
_cb.Initialize(ba, "cbc");
_cb.setChecked((_kind.equals("new")));
// Only new rows start ticked; clash and nokey rows can't be ticked at all.
_cb.setEnabled((_kind.equals("new") || _kind.equals("name") || _kind.equals("twice")));
break;

case 97:
this.state = 100;
// Inactive new people start unticked and say so in their reason.
if ((_kind.equals("new")) && (parent._db._nz(_s.Get((Object) ("Status"))).equals("Inactive"))) {
this.state = 99;
}
break;

case 99:
this.state = 100;
_cb.setChecked(false);
_why = _why + " - inactive in " + Common.QUOTE + parent._fromds._name() + Common.QUOTE + " (tick to copy)";
break;

case 100:
this.state = 101;
// Stores the row in the shape _rows documents; the table, the buttons and _copyrows all read these
// keys.
parent._rows.Add((Object) (Common.createMap(new Object[]{(Object) ("rec"), (Object) (_s.getObject()), (Object) ("kind"), (Object) (_kind), (Object) ("why"), (Object) (_why), (Object) ("key"), (Object) (_key), (Object) ("cb"), (Object) (_cb.getObject())}).getObject()));
break;

case 101:
this.state = 108;
// New rows count as new and every other kind as "to check".
if ((_kind.equals("new"))) {
this.state = 103;
} else {
this.state = 105;
}
break;

case 103:
this.state = 108;
_nnew = (int) (_nnew + 1);
break;

case 105:
this.state = 108;
_ncheck = (int) (_ncheck + 1);
break;

case 108:
this.state = 118;
break;

case 109:
this.state = -1;
// _missing depends on the finished _rows, so it is worked out last.
parent._findmissing();
Common.ReturnFromResumableSub(this, Common.createMap(new Object[]{(Object) ("new"), (Object) (_nnew), (Object) ("check"), (Object) (_ncheck), (Object) ("already"), (Object) (parent._already)}));
return;

            }
        }
    }
}

/**
 * Updates the progress box when there is one. The fraction is _i over _total, with Max(1, ...)
 * guarding against a zero total: 5 of 20 gives 0.25.
 */
public String _progress(progressbox _box, int _i, int _total) throws Exception {
if (_box.IsInitialized() == false) {
return "";
}
_box._update("Copying to " + _tods._name() + "...", (double) (_i / Common.Max(1, _total)), BA.NumberToString(_i) + " of " + BA.NumberToString(_total));
return "";
}

/**
 * Runs the whole copy dialog flow; its result is true only when at least one person was copied.
 */
public Common.ResumableSubWrapper _show() throws Exception {
ResumableSub_Show rsub = new ResumableSub_Show(this);
rsub.resume(ba, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
/**
 * Dialog flow state machine. Every early exit returns false, and the final state returns whether
 * anything was copied.
 */
public static class ResumableSub_Show extends BA.ResumableSub {
public ResumableSub_Show(copyholders parent) {
this.parent = parent;
}
copyholders parent;
List _opts = null;
int _fromid = 0;
boolean _inuse = false;
Object[] _choice = null;
int _cid = 0;
int _toid = 0;
dialog _d = null;
Map _r = null;
datasource _fds = null;
datasource _tds = null;
Map _summary;
dialog _dError = null;
dialog _dNothing = null;
dialog _dCompare = null;
JavaObject _top = null;
int[] _colWidths = null;
int _i = 0;
Map _row = null;
Map _rec = null;
boolean _canadd = false;
String _ml = "";
Map _compareResult = null;
boolean _addcols = false;
List _todo = null;
CheckboxWrapper _cb = null;
progressbox _box = null;
Map _boxResult;
int _copied = 0;
int _photos = 0;
List _errs = null;
dialog _dDone = null;
StringBuilderWrapper _sb = null;
BA.IterableList group1;
int index1;
int groupLen1;
int step21;
int limit21;
BA.IterableList group35;
int index35;
int groupLen35;
BA.IterableList group37;
int index37;
int groupLen37;
int step125;
int limit125;

@Override
public void resume(BA ba, Object[] result) throws Exception {

    while (true) {
        switch (state) {
            case -1:
Common.ReturnFromResumableSub(this, null);
return;

case 0:
state = 1;
break;

case 1:
state = 4;
// Only administrators may start; others get an error toast.
if (parent._auth._isadmin() == false) {
state = 3;
}
break;

case 3:
state = 4;
parent._main._toast("Only an administrator can copy cardholders between data sources", "error");
Common.ReturnFromResumableSub(this, false);
return;

case 4:
state = 5;
// Choices are rebuilt on every call, so newly added sources appear.
parent._loadchoices();
break;

case 5:
state = 8;
// Fewer than two choices leaves nothing to copy between.
if (parent._choices.getSize() < 2) {
state = 7;
}
break;

case 7:
state = 8;
parent._main._toast("Add a second data source first - Connect to a database", "");
Common.ReturnFromResumableSub(this, false);
return;

case 8:
state = 9;
_opts = new List();
_opts.Initialize();
// -1 means no default "from" has been picked yet.
_fromid = -1;
_inuse = false;
break;

case 9:
state = 24;
group1 = parent._choices;
index1 = 0;
groupLen1 = group1.getSize();
this.state = 117;
break;

case 117:
this.state = 24;
if (index1 < groupLen1) {
this.state = 11;
_choice = (Object[]) (group1.Get(index1));
}
break;

case 118:
this.state = 117;
index1++;
break;

case 11:
this.state = 12;
// combo items are "id|name"
_opts.Add((Object) (BA.ObjectToString(_choice[0]) + "|" + BA.ObjectToString(_choice[1])));
_cid = (int) (BA.ObjectToNumber(_choice[0]));
break;

case 12:
state = 17;
// Default "from" is the first built-in choice.
if (_fromid == -1 && parent._isbuiltin(_cid)) {
state = 14;
}
break;

case 14:
state = 17;
_fromid = _cid;
break;

case 17:
state = 18;
break;

case 18:
state = 23;
// Notes whether the data source currently open in the app is among the choices.
if (_cid == parent._main._ds._sourceid()) {
state = 20;
}
break;

case 20:
state = 23;
_inuse = true;
break;

case 23:
state = 118;
break;

case 24:
state = 29;
// Without a built-in choice, the first choice becomes "from".
if (_fromid == -1) {
state = 26;
}
break;

case 26:
state = 29;
_fromid = parent._choiceid(0);
break;

case 29:
state = 30;
// Default "to" is the open data source, kept only when it is listed and differs from "from".
_toid = parent._main._ds._sourceid();
break;

case 30:
state = 35;
// Otherwise "to" becomes whichever of the first two choices isn't "from".
if (_inuse && _toid != _fromid) {
break;
}
state = 32;
break;

case 32:
state = 35;
// E.g. with choices 0 and 5 and from = 0, "to" becomes 5.
_toid = (int) (BA.ObjectToNumber(parent._choiceid(0) == _fromid ? Integer.valueOf(parent._choiceid(1)) : Integer.valueOf(parent._choiceid(0))));
break;

case 35:
state = 36;
_d = new dialog();
_d._initialize(ba, "Copy cardholders", "People one data source has and the other hasn't are added to it - nobody twice", (double) (660));
_d._seticon("people");
_d._addcombo("from", "Copy from", "" + BA.NumberToString(_fromid), _opts, true, true);
_d._addcombo("to", "Copy to", "" + BA.NumberToString(_toid), _opts, true, true);
_d._addinfo("Someone counts as already there when the Employee ID matches - or, for someone without one, the full name. You see who is missing before anything is copied. Their photo, print count, card dates and encoded cards go with them.", false);
_d._setsavebutton("Compare", "search", false);
_r = new Map();
// An uninitialized result is treated as cancelled.
_r = _d._show();
break;

case 36:
state = 41;
if (_r.IsInitialized() == false) {
state = 38;
}
break;

case 38:
state = 41;
Common.ReturnFromResumableSub(this, false);
return;

case 41:
state = 42;
// The user's picks replace the defaults.
_fromid = (int) (BA.ObjectToNumber(_r.Get((Object) ("from"))));
_toid = (int) (BA.ObjectToNumber(_r.Get((Object) ("to"))));
break;

case 42:
state = 45;
// two built-in entries are the same local database
if (_fromid != _toid && (parent._isbuiltin(_fromid) == false || parent._isbuiltin(_toid) == false)) {
break;
}
state = 44;
break;

case 44:
state = 45;
parent._main._toast("Choose two different data sources", "error");
Common.ReturnFromResumableSub(this, false);
return;

case 45:
state = 46;
// Creates datasources for both ids, reusing the app's open one when the id matches.
_fds = parent._sourcefor(_fromid);
_tds = parent._sourcefor(_toid);
break;

case 46:
state = 49;
// Stops before reading anything when the target refuses writes, showing its reason.
if (_tds._canwrite() == false) {
state = 48;
}
break;

case 48:
state = 49;
parent._main._toast(Common.QUOTE + _tds._name() + Common.QUOTE + " can't be added to: " + _tds._writereason(), "error");
Common.ReturnFromResumableSub(this, false);
return;

case 49:
state = 50;
parent._main._toast("Reading " + _fds._name() + " and " + _tds._name() + "...", "");
// Waits for the comparison; its counts map is kept, though the dialogs below read the parent's
// fields instead.
Common.WaitFor("complete", ba, this, parent._prepare(_fds, _tds));
this.state = 119;
return;
case 119:
this.state = 50;
_summary = (Map) result[0];
break;

case 50:
state = 53;
// A read error or empty source ends here with an error dialog.
if ((parent._readerror).equals("") == false) {
state = 52;
}
break;

case 52:
state = 53;
_dError = new dialog();
_dError._initialize(ba, "Could not compare the cardholders", "", (double) (600));
_dError._alertkind("error", parent._readerror + Common.CRLF + Common.CRLF + "Nothing was copied.");
Common.ReturnFromResumableSub(this, false);
return;

case 53:
state = 56;
// No rows means everyone is already in the target.
if (parent._rows.getSize() == 0) {
state = 55;
}
break;

case 55:
state = 56;
_dNothing = new dialog();
_dNothing._initialize(ba, "Nothing to copy", "", (double) (560));
_dNothing._alertkind("success", "Everyone in " + Common.QUOTE + parent._fromds._name() + Common.QUOTE + " is already in " + Common.QUOTE + parent._tods._name() + Common.QUOTE + " (" + BA.NumberToString(parent._already) + " " + BA.ObjectToString((parent._already == 1 ? "person" : "people")) + ").");
Common.ReturnFromResumableSub(this, false);
return;

case 56:
state = 57;
_dCompare = new dialog();
_dCompare._initialize(ba, "Copy to " + parent._tods._name(), BA.NumberToString(parent._already) + " " + BA.ObjectToString((parent._already == 1 ? "person is" : "people are")) + " already in " + Common.QUOTE + parent._tods._name() + Common.QUOTE + " - not listed, not copied", (double) (1100));
_dCompare._seticon("people");
_top = new JavaObject();
_top = parent._ui._newhbox(8);
parent._lblcount = parent._ui._lbl("", "");
parent._ui._add(_top.getObject(), parent._lblcount.getObject());
parent._ui._add(_top.getObject(), parent._ui._spacer().getObject());
// Tags "all" and "none" drive _cbt_click.
parent._topbutton(_top, "all", "Tick all new");
parent._topbutton(_top, "none", "Untick all");
_dCompare._addnode(_top.getObject());
parent._tv.Initialize(ba, "tvc");
parent._tv.SetColumns(Common.ArrayToList(new String[]{"Copy", "Person", "Employee ID", "Department", "In " + parent._tods._name()}));
// Widths for the five columns, in order.
_colWidths = new int[]{54, 210, 120, 150, 500};
break;

case 57:
state = 60;
step21 = 1;
limit21 = _colWidths.length - 1;
_i = 0;
state = 120;
break;

case 120:
state = 60;
if ((step21 > 0 && _i <= limit21) || (step21 < 0 && _i >= limit21)) state = 59;
break;

case 121:
state = 120;
_i = ((int) (0 + _i + step21));
break;

case 59:
state = 121;
parent._tv.SetColumnWidth(_i, _colWidths[_i]);
break;

case 60:
state = 61;
parent._ui._prefsize(parent._tv.getObject(), (double) (1040), (double) (420));
break;

case 61:
state = 64;
_row = new Map();
group35 = parent._rows;
index35 = 0;
groupLen35 = group35.getSize();
this.state = 122;
break;

case 122:
this.state = 64;
if (index35 < groupLen35) {
this.state = 63;
_row = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (group35.Get(index35))));
}
break;

case 123:
this.state = 122;
index35++;
break;

case 63:
this.state = 123;
_rec = new Map();
_rec = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (_row.Get((Object) ("rec")))));
// Five visible cells come first; the row map rides along as a sixth element.
parent._tv.getItems().Add((Object) (new Object[]{_row.Get((Object) ("cb")), (Object) (parent._db._nz(_rec.Get((Object) ("FullName")))), (Object) (parent._db._nz(_rec.Get((Object) ("EmployeeID")))), (Object) (parent._db._nz(_rec.Get((Object) ("Department")))), _row.Get((Object) ("why")), (Object) (_row.getObject())}));
break;

case 64:
state = 65;
_dCompare._addnode(parent._tv.getObject());
// Asked once; the same answer decides both the checkbox offered here and _addcols later.
_canadd = parent._tods._canaddcolumn();
break;

case 65:
state = 74;
// When columns are missing, either offers to add them (ticked by default) or explains that those
// details stay in the source.
if (parent._missing.getSize() > 0) {
state = 67;
}
break;

case 67:
state = 68;
_ml = parent._joinlist(parent._missing, ", ");
break;

case 68:
state = 73;
// The addcols checkbox is offered only if the target can add columns.
if (_canadd) {
state = 70;
} else {
state = 72;
}
break;

case 70:
state = 73;
_dCompare._addcheck("addcols", "First add the columns " + Common.QUOTE + parent._tods._name() + Common.QUOTE + " doesn't have yet: " + _ml, true, false);
break;

case 72:
state = 73;
_dCompare._addinfo(Common.QUOTE + parent._tods._name() + Common.QUOTE + " has no column for: " + _ml + " - those details stay in " + Common.QUOTE + parent._fromds._name() + Common.QUOTE + BA.ObjectToString(parent._missing.IndexOf((Object) ("Photo")) >= 0 ? " (ID Badge Designer keeps the photos for it)" : "") + ".", true);
break;

case 73:
state = 74;
break;

case 74:
state = 75;
_dCompare._setsavebutton("Copy ticked", "check", false);
// Stored so _fitwindow can reach the window, and _showcount runs now to fill the label before
// showing.
parent._dlg = _dCompare;
parent._showcount();
// Queued rather than called, so it runs later through callSub's FITWINDOW entry.
Common.CallSubDelayed(ba, parent, "FitWindow");
_compareResult = new Map();
_compareResult = _dCompare._show();
break;

case 75:
state = 80;
// Closing the compare dialog without confirming ends here with nothing copied.
if (_compareResult.IsInitialized() == false) {
state = 77;
}
break;

case 77:
state = 80;
Common.ReturnFromResumableSub(this, false);
return;

case 80:
state = 81;
break;

case 81:
state = 86;
// Rights are checked again because the dialog may have stayed open a long time.
if (parent._auth._lostadmin()) {
state = 83;
}
break;

case 83:
state = 86;
Common.ReturnFromResumableSub(this, false);
return;

case 86:
state = 87;
// Adds columns only when they could be added and the checkbox came back true.
_addcols = _canadd && _compareResult.ContainsKey((Object) ("addcols")) && parent._db._istrue(_compareResult.Get((Object) ("addcols")));
_todo = new List();
_todo.Initialize();
break;

case 87:
state = 96;
_row = new Map();
group37 = parent._rows;
index37 = 0;
groupLen37 = group37.getSize();
this.state = 124;
break;

case 124:
this.state = 96;
if (index37 < groupLen37) {
this.state = 89;
_row = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (group37.Get(index37))));
}
break;

case 125:
this.state = 124;
index37++;
break;

case 89:
this.state = 90;
_cb = new CheckboxWrapper();
_cb = (CheckboxWrapper) (AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(), (CheckBox) (_row.Get((Object) ("cb")))));
break;

case 90:
state = 95;
// Only rows whose checkbox is ticked are copied.
if (_cb.getChecked()) {
state = 92;
}
break;

case 92:
state = 95;
_todo.Add((Object) (_row.getObject()));
break;

case 95:
state = 125;
break;

case 96:
state = 101;
// Nothing ticked means nothing to copy, so the flow returns false.
if (_todo.getSize() == 0) {
state = 98;
}
break;

case 98:
state = 101;
Common.ReturnFromResumableSub(this, false);
return;

case 101:
state = 102;
_box = new progressbox();
_box._initialize(ba, "Copying cardholders", "Copying " + BA.NumberToString(_todo.getSize()) + " " + BA.ObjectToString((_todo.getSize() == 1 ? "person" : "people")) + " to " + parent._tods._name() + "...", "");
_box._show();
// Waits for _copyrows, then closes the progress box and reads its copied, photos and errors keys.
Common.WaitFor("complete", ba, this, parent._copyrows(_todo, _addcols, _box));
this.state = 126;
return;
case 126:
this.state = 102;
_boxResult = (Map) result[0];
_box._close();
_copied = (int) (BA.ObjectToNumber(_boxResult.Get((Object) ("copied"))));
_photos = (int) (BA.ObjectToNumber(_boxResult.Get((Object) ("photos"))));
_errs = new List();
_errs = (List) (AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) (_boxResult.Get((Object) ("errors")))));
_dDone = new dialog();
break;

case 102:
state = 116;
// Without errors a success summary is shown; otherwise a warning lists errors.
if (_errs.getSize() == 0) {
state = 104;
} else {
state = 106;
}
break;

case 104:
state = 116;
_dDone._initialize(ba, "Cardholders copied", "", (double) (600));
_dDone._alertkind("success", BA.NumberToString(_copied) + " " + BA.ObjectToString((_copied == 1 ? "person" : "people")) + " copied to " + Common.QUOTE + parent._tods._name() + Common.QUOTE + BA.ObjectToString(_photos > 0 ? " (" + BA.NumberToString(_photos) + " with a photo)" : "") + ". Their print counts, card expiry and encoded cards went with them.");
break;

case 106:
state = 107;
_sb = new StringBuilderWrapper();
_sb.Initialize();
break;

case 107:
state = 110;
step125 = 1;
// at most 10 errors are listed
limit125 = (int) (Common.Min(9, _errs.getSize() - 1));
_i = 0;
state = 127;
break;

case 127:
state = 110;
if ((step125 > 0 && _i <= limit125) || (step125 < 0 && _i >= limit125)) state = 109;
break;

case 128:
state = 127;
_i = ((int) (0 + _i + step125));
break;

case 109:
state = 128;
_sb.Append(Common.CRLF).Append("  ").Append(BA.ObjectToString(_errs.Get(_i)));
break;

case 110:
state = 115;
if (_errs.getSize() > 10) {
state = 112;
}
break;

case 112:
state = 115;
// E.g. 13 errors show the first 10, then "... and 3 more".
_sb.Append(Common.CRLF).Append("  ... and ").Append(BA.NumberToString((_errs.getSize() - 10))).Append(" more");
break;

case 115:
state = 116;
_dDone._initialize(ba, "Some cardholders were not copied", "", (double) (640));
_dDone._alertkind("warning", BA.NumberToString(_copied) + " copied to " + Common.QUOTE + parent._tods._name() + Common.QUOTE + "; " + BA.NumberToString(_errs.getSize()) + " not:" + _sb.ToString());
break;

case 116:
state = -1;
// The caller learns whether anything changed in the target.
Common.ReturnFromResumableSub(this, _copied > 0);
return;

            }
        }
    }
}

/**
 * Refreshes the count label from the rows: total rows, ticked rows, and rows that aren't new
 * (shown as "to check" when there are any).
 */
public String _showcount() throws Exception {
int _ticked = 0;
int _checks = 0;
Map _r = null;
CheckboxWrapper _cb = null;
// The label exists only while the compare dialog is built, so calls before that are ignored.
if (_lblcount.IsInitialized() == false) {
return "";
}
_ticked = 0;
_checks = 0;
_r = new Map();
_cb = new CheckboxWrapper();
final BA.IterableList group3 = _rows;
final int groupLen3 = group3.getSize();
for (int index3 = 0; index3 < groupLen3; index3++) {
_r.setObject((java.util.Map) (group3.Get(index3)));
_cb.setObject((CheckBox) (_r.Get((Object) ("cb"))));
if (_cb.getChecked()) {
_ticked = (int) (_ticked + 1);
}
// Every kind other than new counts as to check, ticked or not.
if ((_r.Get((Object) ("kind"))).equals((Object) ("new")) == false) {
_checks = (int) (_checks + 1);
}
}
// E.g. "8 not in "HR" - 5 ticked to copy, 3 to check".
_lblcount.setText(BA.NumberToString(_rows.getSize()) + " not in " + Common.QUOTE + _tods._name() + Common.QUOTE + " - " + BA.NumberToString(_ticked) + " ticked to copy" + BA.ObjectToString((_checks > 0 ? ", " + BA.NumberToString(_checks) + " to check" : "")));
return "";
}

/**
 * Returns a datasource for a choice id: the app's open one when the id matches, else a new one
 * bound to the built-in database for id 0 or to the source id.
 */
public datasource _sourcefor(int _id) throws Exception {
datasource _d = null;
// Reusing the open datasource means the copy writes through the object the app already shows.
if (_main._ds._sourceid() == _id) {
return _main._ds;
}
_d = new datasource();
_d._initialize(ba);
if (_id == 0) {
_d._usebuiltin();
} else {
_d._usesource(_id);
}
return _d;
}

/**
 * Reads field _f from a source record as trimmed text. The lookup order is: exact key, the source
 * site field for the target's site field, date aliases, then any key equal ignoring case; "" if
 * nothing matches.
 */
public String _sourcevalue(Map _s, String _f) throws Exception {
String _k = "";
// An exact key wins even when its value is blank.
if (_s.ContainsKey((Object) (_f))) {
return _db._nz(_s.Get((Object) (_f))).trim();
}
// the target's site field takes the source's site field
if (_tods._sitefield().equals("") == false && _f.equalsIgnoreCase(_tods._sitefield()) && _fromds._sitefield().equals("") == false) {
return _db._nz(_s.Get((Object) (_fromds._sitefield()))).trim();
}
// Issue and expiry dates are found under either name on the source side.
switch (BA.switchObjectToInt(_f.toLowerCase(Common.stringLocale), "issuedate", "validfrom", "expirydate", "validuntil")) {
case 0:
case 1:
// IssueDate is used when that key exists, otherwise ValidFrom.
return _db._nz(_s.GetDefault((Object) ("IssueDate"), _s.Get((Object) ("ValidFrom")))).trim();
case 2:
case 3:
return _db._nz(_s.GetDefault((Object) ("ExpiryDate"), _s.Get((Object) ("ValidUntil")))).trim();
default:
// Last resort is a key matching without regard to case, e.g. "email" finding "Email".
final BA.IterableList group6 = _s.Keys();
final int groupLen6 = group6.getSize();
for (int index6 = 0; index6 < groupLen6; index6++) {
_k = BA.ObjectToString(group6.Get(index6));
if (_k.equalsIgnoreCase(_f)) {
return _db._nz(_s.Get((Object) (_k))).trim();
}
}
return "";
}
}

/**
 * Adds a button whose tag tells _cbt_click what to do; all of them share the cbt event.
 */
public String _topbutton(JavaObject _top, String _tag, String _cap) throws Exception {
ButtonWrapper _b = null;
_b = new ButtonWrapper();
_b.Initialize(ba, "cbt");
_b.setTag((Object) (_tag));
_ui._btn(_b, _cap, "", "");
_ui._add(_top.getObject(), _b.getObject());
return "";
}

/**
 * Builds the field map sent to a non-local target: each writable field that has a non-blank source
 * value, the row's assigned key, and the photo when the target can store it.
 */
public Map _valuesfor(Map _row) throws Exception {
Map _s = null;
Map _vals = null;
String _f = "";
String _v = "";
String _pk = "";
Map _blob = null;
_s = new Map();
_s = (Map) (AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) (_row.Get((Object) ("rec")))));
_vals = new Map();
_vals.Initialize();
final BA.IterableList group4 = _tods._writablefields();
final int groupLen4 = group4.getSize();
for (int index4 = 0; index4 < groupLen4; index4++) {
_f = BA.ObjectToString(group4.Get(index4));
// Blank values are left out rather than sent empty.
_v = _sourcevalue(_s, _f);
if ((_v).equals("") == false) {
_vals.Put((Object) (_f), (Object) (_v));
}
}
// A key assigned in _prepare overrides any value already read for the key field.
_pk = BA.ObjectToString(_row.Get((Object) ("key")));
if ((_pk).equals("") == false) {
_vals.Put((Object) (_tods._keyfield()), (Object) (_pk));
}
// The presence of "Photo" in the result is what _copyrows uses to count photos and to decide on
// local caching.
if (_tods._canwritephoto()) {
_blob = new Map();
_blob = _fromds._withphoto(_s);
if (_blob.ContainsKey((Object) ("Photo"))) {
_vals.Put((Object) ("Photo"), _blob.Get((Object) ("Photo")));
}
}
return _vals;
}

/**
 * Label for messages: employee id and full name, trimmed, so a missing part leaves no stray space.
 */
public String _who(Map _s) throws Exception {
return (_db._nz(_s.Get((Object) ("EmployeeID"))) + " " + _db._nz(_s.Get((Object) ("FullName")))).trim();
}

/**
 * Handles subs called by name; FITWINDOW is the only one handled here, and any other name returns
 * SubNotFound.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "FITWINDOW")) {
return _fitwindow();
}
return BA.SubDelegator.SubNotFound;
}
}
