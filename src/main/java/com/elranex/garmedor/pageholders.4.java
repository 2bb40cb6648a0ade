package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;

public class pageholders extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public Common __c = null;
    public main _main = null;
    public audit _audit = null;
    public db _db = null;

    public String _importcsv() throws Exception {
        dialog dlg = new dialog();
        dlg._initialize(ba, "Import cardholders", "Load people from a CSV file (first row = column headings).",
                600.0);
        List fileTypes = Common.ArrayToList(new Object[]{"*.csv", "*.txt"});
        dlg._addfile("file", "CSV file", "", fileTypes, true);
        List separators = Common.ArrayToList(new Object[]{",|Comma", ";|Semicolon", "TAB|Tab"});
        dlg._addcombo("sep", "Separator", ",", separators, true, true);
        dlg._addcheck("update", "Update existing (match on Employee ID)", true, true);
        dlg._addinfo("Recognised headings: EmployeeID, FirstName, LastName, FullName (or Name), JobTitle, Department, Email, Phone, CardNumber, AccessLevel, ValidFrom, ValidUntil, Status, Custom1-3, Notes, PhotoFile (image path, absolute or relative to the CSV). Unknown departments are created automatically.",
                false);
        dlg._setsavebutton("Import", "upload", false);
        Map values = dlg._show();
        // Not initialized when the dialog was cancelled
        if (!values.IsInitialized()) {
            return "";
        }
        String path = BA.ObjectToString(values.Get("file"));
        String separator = BA.ObjectToString(values.Get("sep"));
        // The combo returns the word TAB, which must become the real tab character for the parser.
        if (separator.equals("TAB")) {
            separator = "\t";
        }
        String message = _importcsvfrom(path, separator, BA.ObjectToBoolean(values.Get("update")));
        // Failures come back prefixed with "ERROR:", which is cut off for display. The list still
        // refreshes because earlier batches may already be committed.
        if (message.startsWith("ERROR:")) {
            dialog failDlg = new dialog();
            failDlg._initialize(ba, "Import failed", "", 480.0);
            failDlg._alert(message.substring(6).trim());
            _refresh(false);
            return "";
        }
        main._toast(message, "success");
        _refresh(false);
        return "";
    }

    /**
     * Returns a summary line, or a message starting with "ERROR:". Saves run in one transaction
     * that is committed every 200 people.
     */
    public String _importcsvfrom(String path, String separator, boolean updateExisting) throws Exception {
        List headers = new List();
        headers.Initialize();
        List rows = new List();
        rows.Initialize();
        try {
            List parsed = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    (java.util.List) main._eng.RunMethod("csvRows", new Object[]{path, separator}));
            if (parsed.getSize() > 0) {
                // The first parsed row is the heading row. An empty file leaves no headings and
                // fails the name-column check below with an empty "Found:" list.
                String[] headerCells = (String[]) parsed.Get(0);
                for (String cell : headerCells) {
                    headers.Add(cell);
                }
                int last = parsed.getSize() - 1;
                for (int r = 1; r <= last; r++) {
                    rows.Add(parsed.Get(r));
                }
            }
        } catch (Exception e) {
            ba.setLastException(e);
            // Read failures return before any transaction is opened, so nothing is saved.
            return "ERROR: Could not read the file: " + Common.LastException(ba).getMessage();
        }
        // Normalised heading -> holder field
        Map aliases = Common.createMap(new Object[]{"employeeid", "employee_id", "empid", "employee_id", "staffid",
                "employee_id", "id", "employee_id", "payrollno", "employee_id", "firstname", "first_name", "forename",
                "first_name", "first", "first_name", "givenname", "first_name", "lastname", "last_name", "surname",
                "last_name", "last", "last_name", "familyname", "last_name", "fullname", "full_name", "name",
                "full_name", "displayname", "full_name", "employeename", "full_name", "staffname", "full_name",
                "jobtitle", "job_title", "title", "job_title", "role", "job_title", "position", "job_title",
                "department", "department", "dept", "department", "email", "email", "phone", "phone", "mobile", "phone",
                "cardnumber", "card_number", "card", "card_number", "cardno", "card_number", "accesslevel",
                "access_level", "validfrom", "valid_from", "startdate", "valid_from", "validuntil", "valid_until",
                "validto", "valid_until", "expiry", "valid_until", "expires", "valid_until", "status", "status",
                "custom1", "custom1", "custom2", "custom2", "custom3", "custom3", "company", "custom1", "host",
                "custom2", "notes", "notes", "photofile", "photofile", "photo", "photofile", "image", "photofile"});
        List fields = new List();
        fields.Initialize();
        BA.IterableList headerList = headers;
        int headerCount = headerList.getSize();
        for (int h = 0; h < headerCount; h++) {
            // Headings with no alias map to "" and their columns are ignored.
            fields.Add(aliases.GetDefault(_headerkey(BA.ObjectToString(headerList.Get(h))), ""));
        }
        // When several columns map to the same field, keep one; an exact heading match wins over an alias
        Map fieldColumn = new Map();
        fieldColumn.Initialize();
        int lastField = fields.getSize() - 1;
        for (int col = 0; col <= lastField; col++) {
            String field = BA.ObjectToString(fields.Get(col));
            if (!field.equals("")) {
                if (!fieldColumn.ContainsKey(field)) {
                    fieldColumn.Put(field, col);
                } else if (_headerkey(BA.ObjectToString(headers.Get(col))).equals(field.replace("_", ""))
                        && !_headerkey(BA.ObjectToString(headers.Get((int) BA.ObjectToNumber(fieldColumn.Get(field)))))
                        .equals(field.replace("_", ""))) {
                    fields.Set((int) BA.ObjectToNumber(fieldColumn.Get(field)), "");
                    fieldColumn.Put(field, col);
                } else {
                    fields.Set(col, "");
                }
            }
        }
        // At least one name column is required before any row is read.
        if (fields.IndexOf("first_name") == -1 && fields.IndexOf("last_name") == -1 && fields.IndexOf("full_name") == -1) {
            StringBuilderWrapper found = new StringBuilderWrapper();
            found.Initialize();
            BA.IterableList foundList = headers;
            int foundCount = foundList.getSize();
            for (int h = 0; h < foundCount; h++) {
                String heading = BA.ObjectToString(foundList.Get(h));
                if (found.getLength() > 0) {
                    found.Append(", ");
                }
                found.Append(heading);
            }
            return "ERROR: The file needs a name column (FirstName / LastName, or FullName). Found: "
                    + found.ToString();
        }
        boolean fullNameOnly = fields.IndexOf("full_name") > -1 && fields.IndexOf("first_name") == -1
                && fields.IndexOf("last_name") == -1;
        int added = 0;
        int updated = 0;
        int skipped = 0;
        int committed = 0;
        db._sql1.BeginTransaction();
        try {
            BA.IterableList rowList = rows;
            int rowCount = rowList.getSize();
            for (int r = 0; r < rowCount; r++) {
                Object row = rowList.Get(r);
                // Commit every 200 saved people
                if (added + updated > committed && (added + updated) % 200 == 0) {
                    db._sql1.TransactionSuccessful();
                    committed = added + updated;
                    db._sql1.BeginTransaction();
                }
                String[] cells = (String[]) row;
                Map holder = new Map();
                holder.Initialize();
                String photoFile = "";
                // Rows shorter than the heading row read only the cells they have, and cells
                // beyond the last heading are ignored.
                int lastCol = (int) (Common.Min(cells.length, fields.getSize()) - 1.0);
                for (int col = 0; col <= lastCol; col++) {
                    String field = BA.ObjectToString(fields.Get(col));
                    if (!field.equals("")) {
                        String value = cells[col].trim();
                        // Drop the quote that guards formula-like values
                        if (value.length() > 1 && value.startsWith("'") && "=+-@".contains(value.substring(1, 2))) {
                            value = value.substring(1);
                        }
                        if (field.equals("department")) {
                            // Department names are stored as a department_id, not as text.
                            holder.Put("department_id", db._departmentidbyname(value));
                        } else if (field.equals("photofile")) {
                            photoFile = value;
                        } else {
                            holder.Put(field, value);
                        }
                    }
                }
                // Rows with no first, last or full name are counted as skipped and not saved.
                if (db._nz(holder.Get("first_name")).equals("")) {
                    if (db._nz(holder.Get("last_name")).equals("")) {
                        if (db._nz(holder.Get("full_name")).equals("")) {
                            skipped++;
                            continue;
                        }
                    }
                }
                // With only a full-name column, first and last names are stored empty. On update
                // this also clears the stored first and last names.
                if (fullNameOnly) {
                    holder.Put("first_name", "");
                    holder.Put("last_name", "");
                }
                // A blank status cell also becomes Active, which overwrites an existing person's
                // status on update.
                if (db._nz(holder.Get("status")).equals("")) {
                    holder.Put("status", "Active");
                }
                if (!photoFile.equals("")) {
                    String photoPath = photoFile;
                    String photoDir = File.GetFileParent(photoPath);
                    // Fall back to a path relative to the CSV file
                    if (!File.Exists(photoDir, File.GetName(photoPath))) {
                        photoPath = File.Combine(File.GetFileParent(path), photoFile);
                    }
                    String dir = File.GetFileParent(photoPath);
                    if (File.Exists(dir, File.GetName(photoPath))) {
                        JavaObject eng = main._eng;
                        Object[] cropArgs = new Object[6];
                        cropArgs[0] = main._eng.RunMethod("fileBytes", new Object[]{photoPath});
                        cropArgs[1] = 0.75;
                        cropArgs[2] = 1;
                        cropArgs[3] = 0;
                        cropArgs[4] = 0;
                        cropArgs[5] = 900;
                        holder.Put("photo", eng.RunMethod("cropImage", cropArgs));
                    }
                }
                int existingId = 0;
                // Rows without an employee ID are never matched and are always added as new
                // people.
                if (!db._nz(holder.Get("employee_id")).equals("")) {
                    existingId = db._findholderbyemployeeid(BA.ObjectToString(holder.Get("employee_id")));
                }
                if (existingId > 0) {
                    if (updateExisting) {
                        Map existing = db._holder(existingId);
                        BA.IterableList keys = holder.Keys();
                        int keyCount = keys.getSize();
                        for (int k = 0; k < keyCount; k++) {
                            String key = BA.ObjectToString(keys.Get(k));
                            existing.Put(key, holder.Get(key));
                        }
                        // The stored photo stays out of the saved map unless this row supplied a
                        // new one.
                        existing.Remove("photo");
                        if (holder.ContainsKey("photo")) {
                            existing.Put("photo", holder.Get("photo"));
                        }
                        db._saveholder(existingId, existing);
                        updated++;
                    } else {
                        skipped++;
                    }
                } else {
                    db._saveholder(0, holder);
                    added++;
                }
            }
            db._sql1.TransactionSuccessful();
        } catch (Exception e) {
            ba.setLastException(e);
            // Rows committed in earlier batches stay saved, so the message and audit entry report
            // how many.
            db._sql1.Rollback();
            if (committed > 0) {
                String fileName = File.GetName(path);
                String savedCount = BA.NumberToString(committed);
                audit._rec("Cardholders", "Imported CSV (stopped)", fileName,
                        savedCount + " saved before: " + Common.LastException(ba).getMessage());
            }
            return "ERROR: " + Common.LastException(ba).getMessage()
                    + BA.ObjectToString(committed > 0 ? " (the first " + BA.NumberToString(committed) + " people were saved)" : "");
        }
        audit._rec("Cardholders", "Imported CSV", File.GetName(path),
                BA.NumberToString(added) + " added, " + BA.NumberToString(updated) + " updated, " + BA.NumberToString(skipped)
                + " skipped" + BA.ObjectToString(updateExisting ? "" : " (existing people not updated)"));
        return "Imported: " + BA.NumberToString(added) + " added, " + BA.NumberToString(updated) + " updated, "
                + BA.NumberToString(skipped) + " skipped";
    }
}
