package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FileChooserWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;
import java.util.Arrays;

public class pageholders extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public Common __c = null;
    public TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
    public ComboBoxWrapper _cbdept = null;
    public ComboBoxWrapper _cbstatus = null;
    public Map _records = null;
    public String _selkey = "";
    public boolean _scrolltosel = false;
    public String _editkey = "";
    public String _editname = "";
    public String _editidfield = "";
    public String _editsavedid = "";
    public datasource _editds = null;
    public String _check = "";
    public String _ckidfield = "";
    public main _main = null;
    public accesssync _accesssync = null;
    public audit _audit = null;
    public db _db = null;
    public ui _ui = null;

    public String _editlocal(String key) throws Exception {
        _editds = main._ds;
        String savedKey = "";
        // An empty key means a new cardholder. Any other key must parse as a number, or the parse
        // throws.
        boolean isNew = key.equals("");
        Map holder = new Map();
        holder.Initialize();
        byte[] photo = new byte[0];
        String version = "";
        // set once the user has been warned that someone else changed the record
        boolean conflictWarned = false;
        if (!isNew) {
            holder = db._holder((int) Double.parseDouble(key));
            photo = db._holderphoto((int) Double.parseDouble(key));
            version = db._nz(db._holderversion((int) Double.parseDouble(key)).Get("v"));
        } else {
            holder.Put("status", "Active");
            holder.Put("access_level", "Standard");
            holder.Put("employee_id", "");
        }
        List departments = new List();
        departments.Initialize();
        // Entries are "id|label". The empty id before the bar stands for no department.
        departments.Add("|(none)");
        BA.IterableList departmentRows = db._departments();
        int size = departmentRows.getSize();
        for (int i = 0; i < size; i++) {
            Map department = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) departmentRows.Get(i));
            departments.Add(BA.ObjectToString(department.Get("id")) + "|" + BA.ObjectToString(department.Get("name")));
        }
        dialog dialogVar = new dialog();
        String title = isNew ? "New cardholder" : "Edit cardholder";
        String subtitle;
        if (isNew) {
            subtitle = "Add a person who needs an ID card.";
        } else {
            subtitle = db._displayname(holder);
        }
        dialogVar._initialize(ba, title, subtitle, 800.0);
        dialogVar._setlayout(true, true);
        dialogVar._addphoto("photo", "Photo", photo);
        dialogVar._addsection("Person");
        dialogVar._addtext("first_name", "First name", holder.Get("first_name"), false, true);
        dialogVar._addtext("last_name", "Last name", holder.Get("last_name"), false, true);
        dialogVar._addtext("full_name", "Full name (optional)", holder.Get("full_name"), false, false);
        dialogVar._addhint("full_name", "Leave blank to use first + last name");
        dialogVar._addsection("Work");
        dialogVar._addtext("employee_id", "Employee ID", holder.Get("employee_id"), false, true);
        dialogVar._addhint("employee_id", "Blank = next free ID");
        dialogVar._setfieldbutton("employee_id", "add", "Use the next free Employee ID", this, "UseNextId");
        List jobTitles = _localjobtitles();
        if (jobTitles.getSize() > 0) {
            String jobTitle = db._nz(holder.Get("job_title"));
            dialogVar._addchoice("job_title", "Job title", jobTitle, jobTitles, true, false, true);
        } else {
            dialogVar._addtext("job_title", "Job title", holder.Get("job_title"), false, true);
        }
        String departmentId = db._nz(holder.Get("department_id"));
        dialogVar._addcombo("department_id", "Department", departmentId, departments, false, true);
        dialogVar._addtext("email", "Email", holder.Get("email"), false, true);
        dialogVar._addtext("phone", "Phone", holder.Get("phone"), false, true);
        dialogVar._addsection("Card");
        // db._statuses is a comma-separated list.
        List statuses = ui._arrtolist(Regex.Split(",", db._statuses));
        dialogVar._addcombo("status", "Status", holder.Get("status"), statuses, true, true);
        // For a new cardholder the key is "".
        String expiryRule = db._expiryruletext(main._ds._sourceid(), key);
        String validUntil = db._nz(holder.Get("valid_until"));
        _addexpiryfields(dialogVar, expiryRule, validUntil, db._nz(holder.Get("valid_from")));
        List accessLevels = Common.ArrayToList(new Object[]{"Standard", "Restricted", "All areas", "Contractor", "Visitor"});
        dialogVar._addcombo("access_level", "Access level", holder.Get("access_level"), accessLevels, true, true);
        dialogVar._addtext("card_number", "Card / mag number", holder.Get("card_number"), false, true);
        // These edit fields are set only for existing records, together with the NFC action.
        if (!isNew) {
            _editkey = key;
            _editname = db._displayname(holder);
            _editidfield = "employee_id";
            _editsavedid = db._nz(holder.Get("employee_id"));
            dialogVar._addaction("nfc", "NFC card", "Write to NFC card", "nfc",
                    "Writes the Employee ID to the card on the reader and links the card to this person", this,
                    "WriteIdCard");
        }
        dialogVar._addsection("More");
        dialogVar._addtext("custom1", db._getsetting("Custom1Label", "Custom 1"), holder.Get("custom1"), false, true);
        dialogVar._addtext("custom2", db._getsetting("Custom2Label", "Custom 2"), holder.Get("custom2"), false, true);
        dialogVar._addtext("custom3", db._getsetting("Custom3Label", "Custom 3"), holder.Get("custom3"), false, true);
        dialogVar._addmultiline("notes", "Notes", holder.Get("notes"), false);
        String[] spanFields = {"employee_id", "job_title", "department_id", "status", "_expiry", "_expiryDate",
                "access_level", "card_number", "custom1", "custom2", "custom3"};
        for (String field : spanFields) {
            dialogVar._setspan(field, 3);
        }
        Map result = dialogVar._show();
        // the dialog returns an uninitialized map when cancelled
        while (result.IsInitialized()) {
            // A name is required only when first, last and full name are all blank. Any one of
            // them is enough.
            if (db._nz(result.Get("first_name")).trim().equals("")) {
                if (db._nz(result.Get("last_name")).trim().equals("")) {
                    if (db._nz(result.Get("full_name")).trim().equals("")) {
                        result = dialogVar._showwitherror("A name is required - enter a first name, last name or full name.");
                        continue;
                    }
                }
            }
            if (db._nz(result.Get("employee_id")).trim().equals("")) {
                // If the next-ID offer is accepted, validation goes on with whatever employee_id
                // the result then holds.
                boolean offered = _offernextid(dialogVar, result, "employee_id", "Employee ID");
                if (!offered) {
                    result = dialogVar._showwitherror("Employee ID is required - type one, or click + for the next free one.");
                    continue;
                }
            }
            int existingId = db._findholderbyemployeeid(BA.ObjectToString(result.Get("employee_id")));
            int holderId = 0;
            if (!isNew) {
                holderId = (int) Double.parseDouble(key);
            }
            // holderId is 0 for new records, so any match counts as a clash. When editing, a match
            // on this same cardholder is allowed.
            if (existingId > 0 && existingId != holderId) {
                result = dialogVar._showwitherror("Employee ID " + BA.ObjectToString(result.Get("employee_id"))
                        + " is already used by another cardholder.");
                continue;
            }
            if (holderId > 0) {
                // The version check runs only until the first conflict warning, so a second Save
                // overwrites the other user's edit. After that warning, a deletion is no longer
                // checked either.
                if (!conflictWarned) {
                    // detect edits made by another user while the form was open
                    Map current = db._holderversion(holderId);
                    if (current.getSize() == 0) {
                        result = dialogVar._showwitherror("This cardholder was deleted by another user. Cancel to close this form.");
                        continue;
                    }
                    // Versions are compared as text, taken as "v" when the form opened.
                    if (!db._nz(current.Get("v")).equals(version)) {
                        conflictWarned = true;
                        String updatedBy = db._nz(current.Get("updated_by"));
                        result = dialogVar._showwitherror("Changed by " + updatedBy + " at " + db._nz(current.Get("updated_at"))
                                + " while this form was open. Save again to replace their changes with yours, or Cancel and reopen to see them.");
                        continue;
                    }
                }
            }
            // The comparison uses the stored valid_until, not the value shown in the form.
            String[] expiry = _expiryfromform(result, expiryRule, db._nz(holder.Get("valid_until")));
            if (!expiry[2].equals("")) {
                result = dialogVar._showwitherror(expiry[2]);
                continue;
            }
            // valid_from is always saved from the stored record, so it is blank for new
            // cardholders.
            result.Put("valid_from", db._nz(holder.Get("valid_from")));
            result.Put("valid_until", expiry[1]);
            int savedId = db._saveholder(holderId, result);
            // The expiry option is stored per data source and saved ID, after the save that
            // produces that ID.
            db._setexpiryrule(main._ds._sourceid(), BA.NumberToString(savedId), expiry[0]);
            if (!isNew) {
                // This runs only for edits and passes the status as it was before this save.
                accesssync._personsaved(main._ds, BA.NumberToString(savedId), db._nz(holder.Get("status")));
            }
            savedKey = BA.NumberToString(savedId);
            main._toast(isNew ? "Cardholder added" : "Cardholder saved", "success");
            break;
        }
        return savedKey;
    }

    public String _editphoto() throws Exception {
        Map record = main._ds._withphoto((Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                (java.util.Map) _records.Get(_selkey)));
        // Editing needs an existing photo under "Photo" on the selected record in _records.
        if (!record.ContainsKey("Photo")) {
            main._toast("This cardholder has no photo yet - use Photo first", "");
            return "";
        }
        byte[] photo = (byte[]) record.Get("Photo");
        imageeditor editor = new imageeditor();
        editor._initialize(ba);
        byte[] edited = editor._show(main._mainform, photo, 0.75, 900,
                "Edit photo - " + BA.ObjectToString(record.Get("FullName")));
        // an empty result means the editor was cancelled
        if (edited.length > 0) {
            main._ds._setphoto((Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _records.Get(_selkey)),
                    edited);
            main._toast("Photo updated", "success");
            _refresh(false);
        }
        return "";
    }

    public Common.ResumableSubWrapper _editrecord(datasource datasource, String str, Map map) throws Exception {
        // The sub starts running at once. The wrapper lets callers wait for it to finish.
        ResumableSub_EditRecord resumableSub_EditRecord = new ResumableSub_EditRecord(this, datasource, str, map);
        resumableSub_EditRecord.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), resumableSub_EditRecord);
    }

    public String _encodecard() throws Exception {
        Map record = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _records.Get(_selkey));
        cardencoder encoder = new cardencoder();
        encoder._initialize(ba);
        Map template = _currenttemplate();
        String fullName = db._nz(record.Get("FullName"));
        // An initialized result means the card was linked. Otherwise the preview and toast are
        // skipped.
        if (encoder._encode(record, template, _selkey, fullName, main._ds._sourceid()).IsInitialized()) {
            _updatepreview();
            main._toast("Card linked to " + db._nz(record.Get("FullName")), "success");
        }
        return "";
    }

    // Returns {expiry option, valid-until date, error message}.
    public String[] _expiryfromform(Map map, String rule, String previousUntil) throws Exception {
        String option = db._nz(map.Get("_expiry"));
        if (option.equals("")) {
            option = "default";
        }
        String enteredDate = db._nz(map.Get("_expiryDate")).trim();
        String enteredKey = db._datekey(enteredDate);
        String previousKey = db._datekey(previousUntil);
        // A non-blank entry that gives an empty date key is rejected. Every error return carries
        // previousUntil's key, not the typed value.
        if (!enteredDate.equals("") && enteredKey.equals("")) {
            return new String[]{option, previousKey, "The expiry date isn't a date - use YYYY-MM-DD, or pick it."};
        }
        // a changed date means a fixed expiry date unless "never" was chosen
        if (!enteredKey.equals("") && !enteredKey.equals(previousKey) && !option.equals("0")) {
            option = "-1";
        }
        String validUntil = "";
        if (option.equals("-1")) {
            if (enteredKey.equals("")) {
                return new String[]{option, previousKey, "Choose the expiry date, or another Card expiry option."};
            }
            validUntil = enteredKey;
        } else if (option.equals("0")) {
            validUntil = "";
        } else if (option.equals(rule) && !enteredKey.equals("")) {
            validUntil = previousKey;
        }
        return new String[]{option, validUntil, ""};
    }

    public String _exportcsv() throws Exception {
        FileChooserWrapper chooser = new FileChooserWrapper();
        chooser.Initialize();
        chooser.setInitialFileName("cardholders-" + db._today() + ".csv");
        chooser.SetExtensionFilter("CSV", Common.ArrayToList(new String[]{"*.csv"}));
        String path = chooser.ShowSave(main._mainform);
        // An empty path means the save dialog was cancelled.
        if (path.equals("")) {
            return "";
        }
        main._toast("Exported " + BA.NumberToString(_exportcsvto(path)) + " cardholders", "success");
        return "";
    }

    /**
     * Each column name is both the record key read and the CSV header, in the same order. Returns
     * the number of rows written from _records.
     */
    public int _exportcsvto(String path) throws Exception {
        List columns = Common.ArrayToList(new Object[]{"EmployeeID", "FirstName", "LastName", "JobTitle", "Department",
                "Email", "Phone", "CardNumber", "AccessLevel", "ValidFrom", "ValidUntil", "Status", "Custom1",
                "Custom2", "Custom3", "FullName"});
        List rows = new List();
        rows.Initialize();
        BA.IterableList values = _records.Values();
        int size = values.getSize();
        for (int i = 0; i < size; i++) {
            Map record = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) values.Get(i));
            String[] row = new String[columns.getSize()];
            Arrays.fill(row, "");
            int last = columns.getSize() - 1;
            for (int c = 0; c <= last; c++) {
                row[c] = db._csvcell(record.Get(columns.Get(c)));
            }
            rows.Add(row);
        }
        String[] headers = new String[columns.getSize()];
        Arrays.fill(headers, "");
        int lastHeader = columns.getSize() - 1;
        for (int c = 0; c <= lastHeader; c++) {
            headers[c] = BA.ObjectToString(columns.Get(c));
        }
        StringUtils.SaveCSV2(File.GetFileParent(path), File.GetName(path), BA.ObjectToChar(","), rows, Common.ArrayToList(headers));
        // The audit entry is written only after the file has been saved.
        audit._rec("Cardholders", "Exported CSV", path, BA.NumberToString(rows.getSize()) + " people from " + main._ds._name());
        return rows.getSize();
    }

    public String _flt_textchanged(String str, String str2) throws Exception {
        _refresh(false);
        return "";
    }

    public String _fltcb_selectedindexchanged(int i, Object obj) throws Exception {
        _refresh(false);
        return "";
    }

    public String _focuskey(String key) throws Exception {
        _selkey = key;
        _scrolltosel = true;
        _check = "";
        // clear filters that could hide the focused record
        if (!_tfsearch.getText().equals("")) {
            _tfsearch.setText("");
        }
        if (_cbdept.getSelectedIndex() > 0) {
            _cbdept.setSelectedIndex(0);
        }
        // Status indexes 0 and 1 are kept. Higher indexes reset to 0, as do any search text and
        // department filter.
        if (_cbstatus.getSelectedIndex() > 1) {
            _cbstatus.setSelectedIndex(0);
        }
        _refresh(false);
        return "";
    }

    // Converts YYYY-MM-DD to DD/MM/YYYY; other values are returned unchanged.
    public String _formatdate(Object value) throws Exception {
        String text = db._nz(value);
        if (Regex.IsMatch("\\d{4}-\\d{2}-\\d{2}.*", text)) {
            return text.substring(8, 10) + "/" + text.substring(5, 7) + "/" + text.substring(0, 4);
        }
        return text;
    }

    public boolean _hasdeptfield(List list) throws Exception {
        BA.IterableList fields = list;
        int size = fields.getSize();
        for (int i = 0; i < size; i++) {
            // The match is on the whole name, ignoring case.
            if (BA.ObjectToString(fields.Get(i)).equalsIgnoreCase("Department")) {
                return true;
            }
        }
        return false;
    }

    public String _headerkey(String header) throws Exception {
        // For example, "Employee_ID" and "employee-id" both become "employeeid".
        return header.toLowerCase(Common.stringLocale).replace(" ", "").replace("_", "").replace("-", "");
    }

    public String _idcaption() throws Exception {
        // A blank field or "EmployeeID" falls back to the default caption.
        if (!_ckidfield.equals("") && !_ckidfield.equals("EmployeeID")) {
            return _ckidfield;
        }
        return "Employee ID";
    }

    // Picks the field whose normalised name ranks best among the known ID column names.
    public String _idfieldof(List list) throws Exception {
        List knownNames = Common.ArrayToList(new Object[]{"employeeid", "empid", "employeeno", "employeenumber", "empno",
                "staffid", "staffno", "staffnumber", "payrollno", "payrollnumber", "personnelno", "badgeid"});
        String best = "";
        int bestRank = 999;
        BA.IterableList fields = list;
        int size = fields.getSize();
        for (int i = 0; i < size; i++) {
            String field = BA.ObjectToString(fields.Get(i));
            // Everything except a-z and 0-9 is stripped after lowercasing.
            int rank = knownNames.IndexOf(Regex.Replace("[^a-z0-9]", field.toLowerCase(Common.stringLocale), ""));
            if (rank >= 0 && rank < bestRank) {
                best = field;
                bestRank = rank;
            }
        }
        return best;
    }

    public String _import() throws Exception {
        // Importing is allowed only into a local data source.
        if (main._ds._islocal()) {
            _importcsv();
        } else {
            main._toast("The active data source is read-only", "error");
        }
        return "";
    }
}
