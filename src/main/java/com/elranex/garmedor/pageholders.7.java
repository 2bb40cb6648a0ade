package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;

public class pageholders extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public Common __c = null;
    /**
     * Edit context for the current record, read by the dialog's button callbacks such as
     * WriteIdCard.
     */
    public String _editkey = "";
    public String _editname = "";
    public String _editidfield = "";
    public String _editsavedid = "";
    public datasource _editds = null;
    public main _main = null;
    public accesssync _accesssync = null;
    public db _db = null;

    // Resumable routine behind the cardholder edit dialog: checks the data source, builds the
    // form fields, shows the dialog until the input is valid and saves the record.
    public static class ResumableSub_EditRecord extends BA.ResumableSub {
        pageholders parent;
        datasource _ds;
        String _key;
        Map _known;
        boolean _isnew = false;
        Map _rec = null;
        String _bk = "";
        String _keyfield = "";
        dialog _d = null;
        byte[] _oldphoto = null;
        List _fields = null;
        String _sitef = "";
        String _idf = "";
        String _isf = "";
        String _exf = "";
        String _f = "";
        boolean _iskeyf = false;
        String _cur = "";
        List _choices = null;
        boolean _isdept = false;
        boolean _issite = false;
        String _yesopt = "";
        List _fo = null;
        boolean _deptadd = false;
        List _deptlist = null;
        String _wasrule = "";
        String _curexp = "";
        String _curiss = "";
        Map _r = null;
        dialog _qd = null;
        String _adderr;
        boolean _same = false;
        String[] _exr = null;
        dialog _qx = null;
        String _dateerr;
        String _err;
        String _newkey = "";
        BA.IterableList group30;
        int index30;
        int groupLen30;

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            // Each case is one step; "continue" moves to the next state, and "return" after
            // WaitFor suspends the routine until the awaited event resumes it at 214, 215 or 216,
            // with the event's first result in result[0].
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        continue;
                    case 1:
                        state = 4;
                        if (!_ds._canwrite()) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        // A read-only source ends with an empty key, the same result as a
                        // cancelled dialog.
                        main._toast("The data source is read-only: " + _ds._writereason(), "error");
                        Common.ReturnFromResumableSub(this, "");
                        return;
                    case 4:
                        state = 5;
                        // Stored on the parent before any field is built, so dialog callbacks
                        // reach this source.
                        parent._editds = _ds;
                        // An empty key marks a new record.
                        _isnew = _key.equals("");
                        _rec = new Map();
                        _rec.Initialize();
                        continue;
                    case 5:
                        state = 10;
                        // Only an existing record with a non-empty _known map is preloaded. A new
                        // record, or an edit with nothing known, starts from an empty map.
                        if (!_isnew && _known.IsInitialized() && _known.getSize() > 0) {
                            state = 7;
                        }
                        continue;
                    case 7:
                        state = 10;
                        _rec = _ds._withphoto(_known);
                        continue;
                    case 10:
                        state = 11;
                        continue;
                    case 11:
                        state = 22;
                        if (_rec.ContainsKey("_badgeAuto")) {
                            state = 13;
                        }
                        continue;
                    case 13:
                        state = 14;
                        // The value of "_badgeAuto" names another entry in the record. That entry
                        // is restored from _known, or removed if _known lacks it. The marker
                        // itself is then dropped so it is neither shown nor saved.
                        _bk = BA.ObjectToString(_rec.Get("_badgeAuto"));
                        continue;
                    case 14:
                        if (_known.ContainsKey(_bk)) {
                            state = 16;
                        } else {
                            state = 18;
                        }
                        continue;
                    case 16:
                        state = 21;
                        // Every error path sets _r from _showwitherror and jumps back here, so all
                        // checks below run again from the top on the corrected input. Cancelling
                        // the error dialog also ends the routine with "".
                        _rec.Put(_bk, _known.Get(_bk));
                        continue;
                    case 18:
                        state = 21;
                        _rec.Remove(_bk);
                        continue;
                    case 21:
                        state = 22;
                        _rec.Remove("_badgeAuto");
                        continue;
                    case 22:
                        state = 23;
                        _keyfield = _ds._keyfield();
                        _d = new dialog();
                        _d._initialize(ba, BA.ObjectToString(_isnew ? "New cardholder" : "Edit cardholder"),
                                "Saved into " + "\"" + _ds._name() + "\"", 800.0);
                        _d._setlayout(true, true);
                        // Starts empty so the photo comparison below always has a non-null
                        // operand, even when the source cannot write photos.
                        _oldphoto = new byte[0];
                        continue;
                    case 23:
                        state = 32;
                        if (_ds._canwritephoto()) {
                            state = 25;
                        }
                        continue;
                    case 25:
                        state = 26;
                        continue;
                    case 26:
                        state = 31;
                        if (_rec.ContainsKey("Photo")) {
                            state = 28;
                        }
                        continue;
                    case 28:
                        state = 31;
                        // The stored photo must be a byte array. Any other type throws here.
                        _oldphoto = (byte[]) _rec.Get("Photo");
                        continue;
                    case 31:
                        state = 32;
                        _d._addphoto("Photo", "Photo", _oldphoto);
                        continue;
                    case 32:
                        state = 33;
                        _fields = new List();
                        _fields = _ds._writablefields();
                        _sitef = _ds._sitefield();
                        _idf = parent._idfieldof(_fields);
                        continue;
                    case 33:
                        state = 38;
                        // The key is used as the ID field only when no ID field was found and the
                        // key is itself writable.
                        if (_idf.equals("") && _fields.IndexOf(_keyfield) >= 0) {
                            state = 35;
                        }
                        continue;
                    case 35:
                        state = 38;
                        // the key itself serves as the ID field
                        _idf = _keyfield;
                        continue;
                    case 38:
                        state = 39;
                        _isf = _ds._issuefield();
                        _exf = _ds._expiryfield();
                        continue;
                    case 39:
                        // loop over the writable fields
                        group30 = _fields;
                        index30 = 0;
                        groupLen30 = group30.getSize();
                        state = 212;
                        continue;
                    case 41:
                        state = 42;
                        continue;
                    case 42:
                        state = 47;
                        // issue and expiry dates get their own expiry fields
                        if (_f.equalsIgnoreCase(_isf) || _f.equalsIgnoreCase(_exf)) {
                            state = 44;
                        }
                        continue;
                    case 44:
                        state = 213;
                        continue;
                    case 47:
                        state = 48;
                        _iskeyf = _f.equalsIgnoreCase(_keyfield);
                        _cur = db._nz(_rec.Get(_f));
                        // Left uninitialized on purpose, so IsInitialized is false at the dispatch
                        // below unless a choice list was assigned.
                        _choices = new List();
                        continue;
                    case 48:
                        state = 53;
                        // The key field never gets a choice list, and it is never treated as a
                        // flag field.
                        if (!_iskeyf) {
                            state = 50;
                        }
                        continue;
                    case 50:
                        state = 53;
                        _choices = _ds._choicevalues(_f);
                        continue;
                    case 53:
                        state = 54;
                        _isdept = _f.equalsIgnoreCase("Department");
                        continue;
                    case 54:
                        state = 59;
                        if (_isdept) {
                            state = 56;
                        }
                        continue;
                    case 56:
                        state = 59;
                        _choices = parent._deptchoices(_ds, _f, _cur);
                        continue;
                    case 59:
                        state = 60;
                        _issite = !_sitef.equals("") && _f.equalsIgnoreCase(_sitef);
                        continue;
                    case 60:
                        state = 65;
                        if (_issite) {
                            state = 62;
                        }
                        continue;
                    case 62:
                        state = 65;
                        // Assigned after the department list, so if the site field is also named
                        // Department, the site choices win.
                        _choices = parent._sitechoices(_ds, _f, _cur);
                        continue;
                    case 65:
                        state = 66;
                        continue;
                    case 66:
                        // Priority order: flag combo, then choice list, then the ID field with a
                        // next-ID button, then plain text.
                        if (!_iskeyf && _ds._isflagfield(_f)) {
                            state = 68;
                        } else if (_choices.IsInitialized() && _choices.getSize() > 0) {
                            state = 74;
                        } else if (_f.equalsIgnoreCase(_idf)) {
                            state = 82;
                        } else {
                            state = 84;
                        }
                        continue;
                    case 68:
                        state = 69;
                        continue;
                    case 69:
                        state = 72;
                        if (_isnew && _cur.equals("")) {
                            state = 71;
                        }
                        continue;
                    case 71:
                        state = 72;
                        // new records default to the first flag option's value
                        _yesopt = BA.ObjectToString(_ds._flagoptions(_f, "").Get(0));
                        // Keeps the part before the first "|", so an option "A|B" yields "A". The
                        // first option must contain "|", or substring is given -1 and throws.
                        _cur = _yesopt.substring(0, _yesopt.indexOf("|"));
                        continue;
                    case 72:
                        state = 85;
                        _fo = new List();
                        _fo = _ds._flagoptions(_f, _cur);
                        _d._addcombo(_f, parent._caption(_f), _cur, _fo, false, true);
                        continue;
                    case 74:
                        state = 75;
                        _d._addchoice(_f, parent._caption(_f), _cur, _choices, !_issite && !_isdept, false, true);
                        continue;
                    case 75:
                        state = 80;
                        if (_issite) {
                            state = 77;
                        }
                        continue;
                    case 77:
                        state = 80;
                        _d._setfieldbutton(_f, "add", "New site (e.g. Mobile)", parent, "NewSite");
                        continue;
                    case 80:
                        state = 85;
                        continue;
                    case 82:
                        state = 85;
                        _d._addtext(_f, parent._caption(_f), _cur, false, true);
                        _d._addhint(_f, "Blank = next free ID");
                        _d._setfieldbutton(_f, "add", "Use the next free " + parent._caption(_f), parent,
                                "UseNextId");
                        continue;
                    case 84:
                        state = 85;
                        _d._addtext(_f, parent._caption(_f), _cur, _iskeyf, true);
                        continue;
                    case 85:
                        state = 90;
                        // With more than six fields, every field, including Department and the
                        // expiry fields, spans 3 columns, so the layout stays uniform.
                        if (_fields.getSize() > 6) {
                            state = 87;
                        }
                        continue;
                    case 87:
                        state = 90;
                        _d._setspan(_f, 3);
                        continue;
                    case 90:
                        state = 213;
                        continue;
                    case 91:
                        state = 92;
                        // true when a new Department column is offered on the form
                        _deptadd = false;
                        continue;
                    case 92:
                        state = 105;
                        // Department is offered as a new column only when there are writable
                        // fields, none of them is a department field, the source can add columns,
                        // and there are department choices to show.
                        if (_fields.getSize() > 0 && !parent._hasdeptfield(_fields) && _ds._canaddcolumn()) {
                            state = 94;
                        }
                        continue;
                    case 94:
                        state = 95;
                        _deptlist = new List();
                        _deptlist = parent._deptchoices(_ds, "Department", "");
                        continue;
                    case 95:
                        state = 104;
                        if (_deptlist.getSize() > 0) {
                            state = 97;
                        }
                        continue;
                    case 97:
                        state = 98;
                        _deptadd = true;
                        _d._addchoice("Department", "Department", "", _deptlist, false, false, true);
                        _d._addhint("Department", "New: added to " + _ds._name() + " when you save");
                        continue;
                    case 98:
                        state = 103;
                        if (_fields.getSize() > 6) {
                            state = 100;
                        }
                        continue;
                    case 100:
                        state = 103;
                        _d._setspan("Department", 3);
                        continue;
                    case 103:
                        state = 104;
                        continue;
                    case 104:
                        state = 105;
                        continue;
                    case 105:
                        state = 106;
                        // For a new record _key is "", so the rule is looked up under an empty
                        // key.
                        _wasrule = db._expiryruletext(_ds._sourceid(), _key);
                        _curexp = "";
                        _curiss = "";
                        continue;
                    case 106:
                        state = 111;
                        if (!_exf.equals("")) {
                            state = 108;
                        }
                        continue;
                    case 108:
                        state = 111;
                        _curexp = db._nz(_rec.Get(_exf));
                        continue;
                    case 111:
                        state = 112;
                        continue;
                    case 112:
                        state = 117;
                        if (!_isf.equals("")) {
                            state = 114;
                        }
                        continue;
                    case 114:
                        state = 117;
                        _curiss = db._nz(_rec.Get(_isf));
                        continue;
                    case 117:
                        state = 118;
                        // Called after the loop, so the expiry fields always follow the regular
                        // fields.
                        parent._addexpiryfields(_d, _wasrule, _curexp, _curiss);
                        continue;
                    case 118:
                        state = 121;
                        if (_fields.getSize() > 6) {
                            state = 120;
                        }
                        continue;
                    case 120:
                        state = 121;
                        _d._setspan("_expiry", 3);
                        _d._setspan("_expiryDate", 3);
                        continue;
                    case 121:
                        state = 124;
                        // The NFC action and the parent's edit fields apply only to existing
                        // records. For new records the parent fields keep whatever the previous
                        // edit left.
                        if (!_isnew) {
                            state = 123;
                        }
                        continue;
                    case 123:
                        state = 124;
                        parent._editkey = _key;
                        parent._editname = db._nz(_rec.Get("FullName"));
                        // Computed from _fields directly, so it does not include the fallback to
                        // the key field that _idf may have taken.
                        parent._editidfield = parent._idfieldof(_fields);
                        parent._editsavedid = db._nz(_rec.Get("EmployeeID"));
                        _d._addaction("nfc", "NFC card", "Write to NFC card", "nfc",
                                "Writes the Employee ID to the card on the reader and links the card to this person",
                                parent, "WriteIdCard");
                        continue;
                    case 124:
                        state = 125;
                        _r = new Map();
                        // A result that is not initialized means the dialog was closed without
                        // saving.
                        _r = _d._show();
                        continue;
                    case 125:
                        // an uninitialized result means the dialog was cancelled
                        state = 211;
                        if (_r.IsInitialized()) {
                            state = 127;
                        }
                        continue;
                    case 127:
                        state = 128;
                        continue;
                    case 128:
                        state = 135;
                        if (!_idf.equals("") && db._nz(_r.Get(_idf)).trim().equals("")) {
                            state = 130;
                        }
                        continue;
                    case 130:
                        state = 131;
                        continue;
                    case 131:
                        state = 134;
                        // A blank ID is rejected only when no next ID is filled in and the ID
                        // field is also the key. A blank non-key ID goes through, matching the
                        // hint "Blank = next free ID".
                        if (!parent._offernextid(_d, _r, _idf, parent._caption(_idf))
                                && _idf.equalsIgnoreCase(_keyfield)) {
                            state = 133;
                        }
                        continue;
                    case 133:
                        _r = _d._showwitherror(parent._caption(_idf)
                                + " is required - type one, or click + for the next free one.");
                        state = 125;
                        continue;
                    case 134:
                        state = 135;
                        continue;
                    case 135:
                        state = 154;
                        if (_deptadd && _r.ContainsKey("Department")) {
                            state = 137;
                        }
                        continue;
                    case 137:
                        state = 138;
                        continue;
                    case 138:
                        // A blank Department is dropped without asking, so no column is added for
                        // an empty value.
                        if (db._nz(_r.Get("Department")).trim().equals("")) {
                            state = 140;
                        } else {
                            state = 142;
                        }
                        continue;
                    case 140:
                        state = 153;
                        _r.Remove("Department");
                        continue;
                    case 142:
                        state = 143;
                        _qd = new dialog();
                        _qd._initialize(ba, "Add a Department column?", "", 520.0);
                        continue;
                    case 143:
                        if (_qd._ask("question", _ds._name() + " has no Department column yet." + "\n" + "\n"
                                + "Add one to its table, so each person's department is saved there and every PC shows it? Nothing else in the file changes.",
                                "Add Department", false)) {
                            state = 145;
                        } else {
                            state = 151;
                        }
                        continue;
                    case 145:
                        state = 146;
                        // Suspends until "complete". The error text arrives at state 214, where an
                        // empty string means success.
                        Common.WaitFor("complete", ba, this, _ds._addcolumn("Department"));
                        state = 214;
                        return;
                    case 146:
                        state = 149;
                        if (!_adderr.equals("")) {
                            state = 148;
                        }
                        continue;
                    case 148:
                        _r = _d._showwitherror("The Department column could not be added: " + _adderr);
                        state = 125;
                        continue;
                    case 149:
                        state = 152;
                        // Cleared after a successful add, so a later error and retry keeps the
                        // Department value but does not ask about the column again.
                        _deptadd = false;
                        continue;
                    case 151:
                        state = 152;
                        // Declining keeps the save going without the Department value, because the
                        // source has no column to hold it.
                        _r.Remove("Department");
                        continue;
                    case 152:
                        state = 153;
                        continue;
                    case 153:
                        state = 154;
                        continue;
                    case 154:
                        state = 163;
                        if (_r.ContainsKey("Photo")) {
                            state = 156;
                        }
                        continue;
                    case 156:
                        state = 157;
                        // Bytes are compared through the engine's sameBytes, not by reference.
                        _same = BA.ObjectToBoolean(main._eng.RunMethod("sameBytes",
                                new Object[]{_r.Get("Photo"), _oldphoto}));
                        continue;
                    case 157:
                        state = 162;
                        // An unchanged photo is dropped from _r so the save does not rewrite it.
                        // _oldphoto is never null here, since it starts as an empty array when no
                        // photo was loaded.
                        if (_same) {
                            state = 159;
                        }
                        continue;
                    case 159:
                        state = 162;
                        _r.Remove("Photo");
                        continue;
                    case 162:
                        state = 163;
                        continue;
                    case 163:
                        state = 164;
                        // [0] = rule, [1] = expiry date, [2] = error message
                        _exr = parent._expiryfromform(_r, _wasrule, _curexp);
                        continue;
                    case 164:
                        // A non-empty third element means the expiry input failed to parse or
                        // validate. The dialog is reshown with that message.
                        state = 167;
                        if (!_exr[2].equals("")) {
                            state = 166;
                        }
                        continue;
                    case 166:
                        _r = _d._showwitherror(_exr[2]);
                        state = 125;
                        continue;
                    case 167:
                        state = 168;
                        // These two keys come from the expiry fields and are removed before
                        // saving. _exr already holds what they produced.
                        _r.Remove("_expiry");
                        _r.Remove("_expiryDate");
                        continue;
                    case 168:
                        state = 185;
                        // The expiry column is queried again instead of using _exf, so a column
                        // added further down during this dialog can be picked up on a retry.
                        if (_ds._expiryfield().equals("") && !_exr[1].equals("")) {
                            state = 170;
                        }
                        continue;
                    case 170:
                        state = 171;
                        continue;
                    case 171:
                        if (_ds._canaddcolumn()) {
                            state = 173;
                        } else {
                            state = 183;
                        }
                        continue;
                    case 173:
                        state = 174;
                        _qx = new dialog();
                        _qx._initialize(ba, "Add IssueDate and ExpiryDate columns?", "", 520.0);
                        continue;
                    case 174:
                        state = 177;
                        if (!_qx._ask("question", _ds._name() + " has no expiry date column yet." + "\n" + "\n"
                                + "Add IssueDate and ExpiryDate to its table, so each card's dates are saved with the person and every PC shows them? Nothing else in the file changes.",
                                "Add the columns", false)) {
                            state = 176;
                        }
                        continue;
                    case 176:
                        // Declining the columns is not allowed when a date was chosen. The user
                        // must pick a months option or No expiry instead.
                        _r = _d._showwitherror("The expiry date can't be saved without an ExpiryDate column - choose a months option or No expiry, or add the columns.");
                        state = 125;
                        continue;
                    case 177:
                        state = 178;
                        // Suspends until "complete". The error text arrives at state 215.
                        Common.WaitFor("complete", ba, this, _ds._adddatecolumns());
                        state = 215;
                        return;
                    case 178:
                        state = 181;
                        if (!_dateerr.equals("")) {
                            state = 180;
                        }
                        continue;
                    case 180:
                        _r = _d._showwitherror("The date columns could not be added: " + _dateerr);
                        state = 125;
                        continue;
                    case 181:
                        state = 184;
                        continue;
                    case 183:
                        _r = _d._showwitherror(_ds._name()
                                + " has no expiry date column and the app can't add one - choose a months option or No expiry.");
                        state = 125;
                        continue;
                    case 184:
                        state = 185;
                        continue;
                    case 185:
                        state = 190;
                        if (!_ds._expiryfield().equals("")) {
                            state = 187;
                        }
                        continue;
                    case 187:
                        state = 190;
                        // Written even when _exr[1] is empty, so choosing No expiry stores an
                        // empty expiry date.
                        _r.Put(_ds._expiryfield(), _exr[1]);
                        continue;
                    case 190:
                        state = 191;
                        main._toast("Saving to " + _ds._name() + "...", "");
                        // The original values in _rec are passed along with the edited _r. The
                        // error text arrives at state 216.
                        Common.WaitFor("complete", ba, this, _ds._saverecord(_key, _r, _rec));
                        state = 216;
                        return;
                    case 191:
                        state = 194;
                        if (!_err.equals("")) {
                            state = 193;
                        }
                        continue;
                    case 193:
                        _r = _d._showwitherror(_err);
                        state = 125;
                        continue;
                    case 194:
                        state = 195;
                        // Falls back to the old key when the key field is blank or absent from _r.
                        // For a new record this leaves "", the same value returned on cancel.
                        _newkey = db._nz(_r.Get(_keyfield));
                        continue;
                    case 195:
                        state = 200;
                        if (_newkey.equals("")) {
                            state = 197;
                        }
                        continue;
                    case 197:
                        state = 200;
                        _newkey = _key;
                        continue;
                    case 200:
                        state = 201;
                        continue;
                    case 201:
                        state = 206;
                        // Only an existing record whose key changed moves its rule, so the rule
                        // set next lands under the new key without a stale copy under the old one.
                        if (!_key.equals("") && !_newkey.equals(_key)) {
                            state = 203;
                        }
                        continue;
                    case 203:
                        state = 206;
                        db._moveexpiryrule(_ds._sourceid(), _key, _newkey);
                        continue;
                    case 206:
                        state = 207;
                        // Runs for every successful save, including new records.
                        db._setexpiryrule(_ds._sourceid(), _newkey, _exr[0]);
                        continue;
                    case 207:
                        state = 210;
                        if (!_isnew) {
                            state = 209;
                        }
                        continue;
                    case 209:
                        state = 210;
                        accesssync._keychanged(_ds._sourceid(), _key, _newkey);
                        // Status is read from _rec, the values loaded before the edit, not from
                        // the submitted _r.
                        accesssync._personsaved(_ds, _newkey, db._nz(_rec.Get("Status")));
                        continue;
                    case 210:
                        state = 125;
                        main._toast(BA.ObjectToString(_isnew ? "Cardholder added to " : "Saved to ") + _ds._name(),
                                "success");
                        // Returns the key the record was saved under, or the old key if no new one
                        // came back.
                        Common.ReturnFromResumableSub(this, _newkey);
                        return;
                    case 211:
                        state = -1;
                        Common.ReturnFromResumableSub(this, "");
                        return;
                    // Loop header over _fields. When the loop ends, control goes to the Department
                    // and expiry section at 91.
                    case 212:
                        state = 91;
                        if (index30 < groupLen30) {
                            state = 41;
                            _f = BA.ObjectToString(group30.Get(index30));
                        }
                        continue;
                    case 213:
                        state = 212;
                        index30++;
                        continue;
                    case 214:
                        state = 146;
                        _adderr = (String) result[0];
                        continue;
                    case 215:
                        state = 178;
                        _dateerr = (String) result[0];
                        continue;
                    case 216:
                        state = 191;
                        _err = (String) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }
}
