package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.MenuItemWrapper;
import anywheresoftware.b4j.objects.ProgressIndicatorWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;
import javafx.scene.control.MenuItem;

public class pageholders extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public anywheresoftware.b4a.keywords.Common __c = null;
    
public quickmenu _quick = null;
public JFX _fx = null;
public JavaObject _rootnode = null;
public TableViewWrapper _tv = null;
public TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
public ComboBoxWrapper _cbdept = null;
public ComboBoxWrapper _cbstatus = null;
public ComboBoxWrapper _cbtpl = null;
public anywheresoftware.b4a.objects.collections.List _deptids = null;
public anywheresoftware.b4a.objects.collections.List _tplids = null;
public anywheresoftware.b4a.objects.collections.Map _records = null;
public LabelWrapper _lblbanner = null;
public anywheresoftware.b4a.objects.collections.List _editbuttons = null;
public ImageViewWrapper _ivpreview = null;
public LabelWrapper _lblname = null;
public LabelWrapper _lblmeta = null;
public ButtonWrapper _btnfront = null;
public ButtonWrapper _btnback = null;
public String _side = "";
public String _selkey = "";
public boolean _loading = false;
public int _seenstarttpl = 0;
public boolean _richcells = false;
public int _loadseq = 0;
public boolean _scrolltosel = false;
public String _editkey = "";
public String _editname = "";
public String _editidfield = "";
public String _editsavedid = "";
public datasource _editds = null;
public ButtonWrapper _btnaccess = null;
public anywheresoftware.b4a.objects.collections.List _ackeys = null;
public JavaObject _dlstrip = null;
public LabelWrapper _lbldl = null;
public LabelWrapper _lbldldetail = null;
public ProgressIndicatorWrapper.ProgressBarWrapper _bardl = null;
public boolean _waiting = false;
public anywheresoftware.b4a.objects.collections.Map _waitargs = null;
public String _check = "";
public JavaObject _checkstrip = null;
public LabelWrapper _lblcheck = null;
public LabelWrapper _lblcheckdetail = null;
public anywheresoftware.b4a.objects.collections.List _loadedrows = null;
public int _loadeddept = 0;
public String _ckidfield = "";
public String _cksitefield = "";
public anywheresoftware.b4a.objects.collections.List _ckshown = null;
public main _main = null;
public accesssync _accesssync = null;
public db _db = null;
public ui _ui = null;

    // Human-readable name of a data check.
    public String _checknoun(String key) throws Exception {
        // "id" uses the configurable ID caption. An unknown key is returned unchanged as its own
        // noun.
        switch (BA.switchObjectToInt(key, "id", "job", "dept", "card", "expiry")) {
            case 0:
                return _idcaption();
            case 1:
                return "job title";
            case 2:
                return "department";
            case 3:
                return "card number";
            case 4:
                return "expiry date";
            default:
                return key;
        }
    }

    // True if the record fails the active check ("any" means any of the shown checks except "empty").
    public boolean _checkpasses(Map record) throws Exception {
        // "any" skips "empty" so that a blank record is not reported again under every other
        // check. Any other key, "empty" included, goes straight to _lacks.
        if (_check.equals("any")) {
            int size = _ckshown.getSize();
            for (int i = 0; i < size; i++) {
                String key = BA.ObjectToString(_ckshown.Get(i));
                if (!key.equals("empty") && _lacks(record, key)) {
                    return true;
                }
            }
            return false;
        }
        return _lacks(record, _check);
    }

    public boolean _checksel() throws Exception {
        // The key must still exist in _records. A selection left over from an earlier load is
        // treated as no selection.
        if (!_selkey.equals("")) {
            if (_records.ContainsKey(_selkey)) {
                return true;
            }
        }
        main._toast("Select a cardholder first", "");
        return false;
    }

    // Joins the shown checks into a phrase like "an ID, job title or department".
    public String _checkwords() throws Exception {
        StringBuilderWrapper sb = new StringBuilderWrapper();
        sb.Initialize();
        List nouns = new List();
        nouns.Initialize();
        int size = _ckshown.getSize();
        for (int i = 0; i < size; i++) {
            String key = BA.ObjectToString(_ckshown.Get(i));
            if (!key.equals("empty")) {
                nouns.Add(_checknoun(key));
            }
        }
        // With no nouns, last is -1, the loop never runs and the result is "". Only the first noun
        // gets an article. For example, [ID, job title, department] gives "an ID, job title or
        // department".
        int last = nouns.getSize() - 1;
        for (int i = 0; i <= last; i++) {
            if (i > 0) {
                // " or " goes before the final noun and ", " before the others. Two nouns read "a
                // X or Y".
                sb.Append(BA.ObjectToString(i == nouns.getSize() - 1 ? " or " : ", "));
            }
            sb.Append(BA.ObjectToString(i == 0 ? _witharticle(BA.ObjectToString(nouns.Get(i))) : nouns.Get(i)));
        }
        return sb.ToString();
    }

    public String _chkm_action() throws Exception {
        MenuItemWrapper.ConcreteMenuItemWrapper item = new MenuItemWrapper.ConcreteMenuItemWrapper();
        // The menu item's tag carries the check key to activate.
        _check = BA.ObjectToString(((MenuItemWrapper.ConcreteMenuItemWrapper) AbsObjectWrapper.ConvertToWrapper(item,
                (MenuItem) Common.Sender(ba))).getTag());
        // Refreshing rebuilds the list with the newly chosen check.
        _refresh(false);
        return "";
    }

    public String _class_globals() throws Exception {
        _quick = new quickmenu();
        _fx = new JFX();
        _rootnode = new JavaObject();
        _tv = new TableViewWrapper();
        _tfsearch = new TextInputControlWrapper.TextFieldWrapper();
        _cbdept = new ComboBoxWrapper();
        _cbstatus = new ComboBoxWrapper();
        _cbtpl = new ComboBoxWrapper();
        _deptids = new List();
        _tplids = new List();
        _records = new Map();
        _lblbanner = new LabelWrapper();
        _editbuttons = new List();
        _ivpreview = new ImageViewWrapper();
        _lblname = new LabelWrapper();
        _lblmeta = new LabelWrapper();
        _btnfront = new ButtonWrapper();
        _btnback = new ButtonWrapper();
        _side = "front";
        _selkey = "";
        _loading = false;
        // -1 marks that no starting template has been seen yet.
        _seenstarttpl = -1;
        _richcells = false;
        _loadseq = 0;
        _scrolltosel = false;
        _editkey = "";
        _editname = "";
        _editidfield = "";
        _editsavedid = "";
        _editds = new datasource();
        _btnaccess = new ButtonWrapper();
        _ackeys = new List();
        _dlstrip = new JavaObject();
        _lbldl = new LabelWrapper();
        _lbldldetail = new LabelWrapper();
        _bardl = new ProgressIndicatorWrapper.ProgressBarWrapper();
        _waiting = false;
        _waitargs = new Map();
        _check = "";
        _checkstrip = new JavaObject();
        _lblcheck = new LabelWrapper();
        _lblcheckdetail = new LabelWrapper();
        _loadedrows = new List();
        _loadeddept = 0;
        _ckidfield = "";
        _cksitefield = "";
        _ckshown = new List();
        return "";
    }

    // Counts failing records per check, plus "any" (records failing a shown check) and "all" (records in the department).
    public Map _countchecks() throws Exception {
        Map counts = new Map();
        counts.Initialize();
        List checks = _checklist();
        int total = 0;
        if (_loadedrows.IsInitialized()) {
            int size = _loadedrows.getSize();
            for (int i = 0; i < size; i++) {
                Map record = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _loadedrows.Get(i));
                if (_deptok(record)) {
                    total++;
                    int checkCount = checks.getSize();
                    for (int j = 0; j < checkCount; j++) {
                        String key = BA.ObjectToString(checks.Get(j));
                        if (_lacks(record, key)) {
                            // Counts accumulate as doubles from a default of 0. "any" and "all"
                            // are put as ints.
                            counts.Put(key, BA.ObjectToNumber(counts.GetDefault(key, 0)) + 1.0);
                        }
                    }
                }
            }
        }
        // Card and expiry checks are hidden when every record fails them, unless currently selected.
        _ckshown.Clear();
        int checkCount = checks.getSize();
        for (int i = 0; i < checkCount; i++) {
            String key = BA.ObjectToString(checks.Get(i));
            int failing = (int) BA.ObjectToNumber(counts.GetDefault(key, 0));
            // Card and expiry stay listed only while at least one record passes them or one of
            // them is the active check. With no records, total is 0, so both are hidden unless
            // selected.
            if (!key.equals("card") && !key.equals("expiry") || failing != total || _check.equals(key)) {
                _ckshown.Add(key);
            }
        }
        // This second pass must run after _ckshown is rebuilt, because "any" counts only the
        // checks still shown. The break counts each record once, however many checks it fails.
        int anyFailing = 0;
        if (_loadedrows.IsInitialized()) {
            int size = _loadedrows.getSize();
            for (int i = 0; i < size; i++) {
                Map record = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _loadedrows.Get(i));
                if (_deptok(record)) {
                    int shownCount = _ckshown.getSize();
                    for (int j = 0; j < shownCount; j++) {
                        String key = BA.ObjectToString(_ckshown.Get(j));
                        if (!key.equals("empty") && _lacks(record, key)) {
                            anyFailing++;
                            break;
                        }
                    }
                }
            }
        }
        counts.Put("any", anyFailing);
        counts.Put("all", total);
        return counts;
    }

    public Map _currenttemplate() throws Exception {
        // With no template selected, a new template named "Blank" is used instead of a stored one.
        if (_cbtpl.getSelectedIndex() < 0) {
            return db._newtemplate("Blank", false);
        }
        // _tplids is indexed in step with the combo box items.
        return db._templatejson((int) BA.ObjectToNumber(_tplids.Get(_cbtpl.getSelectedIndex())));
    }

    public String _datarefreshed() throws Exception {
        // Reloads without scrolling to the selection.
        _refresh(false);
        return "";
    }

    public String _delete() throws Exception {
        // Non-local sources delete through a resumable sub and skip the local confirmation below.
        if (!main._ds._islocal()) {
            _deleteexternal();
            return "";
        }
        List rows = ui._tableselectedrows(_tv);
        if (rows.getSize() == 0) {
            main._toast("Select one or more cardholders first", "");
            return "";
        }
        List keys = new List();
        keys.Initialize();
        int size = rows.getSize();
        for (int i = 0; i < size; i++) {
            // Keys come from the selected table rows, not from _selkey, so multi-selection is
            // honoured.
            Object[] row = (Object[]) rows.Get(i);
            keys.Add(BA.ObjectToString(ui._rowkey(row)));
        }
        dialog confirmDialog = new dialog();
        // The title, question and names list all pluralise on the number of keys.
        confirmDialog._initialize(ba, "Delete cardholder" + BA.ObjectToString(keys.getSize() == 1 ? "" : "s"), "", 500.0);
        String question = "Permanently delete " + BA.NumberToString(keys.getSize()) + " cardholder"
                + BA.ObjectToString(keys.getSize() == 1 ? "" : "s") + " and their photo"
                + BA.ObjectToString(keys.getSize() == 1 ? "" : "s") + "?" + _deletenames(keys);
        if (confirmDialog._confirm(question, "Delete", true)) {
            // Records are collected before deletion so access sync can be told who was removed.
            List deleted = _recordsof(keys);
            String error = db._deleteholders(keys);
            // On failure nothing is deleted, the selection is kept and no refresh happens.
            if (!error.equals("")) {
                main._toast("Nothing deleted - " + error, "error");
                return "";
            }
            // The selection is cleared because the selected record may no longer exist.
            _selkey = "";
            main._toast("Deleted " + BA.NumberToString(keys.getSize()), "success");
            // Access sync is told only after the database delete succeeds.
            accesssync._peopledeleted(main._ds, deleted);
            _refresh(false);
        }
        return "";
    }

    public void _deleteexternal() throws Exception {
        new ResumableSub_DeleteExternal(this).resume(ba, null);
    }

    // Lists up to five names of the records to delete, then summarises the rest and the empty ones.
    public String _deletenames(List keys) throws Exception {
        StringBuilderWrapper sb = new StringBuilderWrapper();
        sb.Initialize();
        int named = 0;
        int empty = 0;
        int size = keys.getSize();
        for (int i = 0; i < size; i++) {
            String key = BA.ObjectToString(keys.Get(i));
            String label = _personlabel((Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                    (java.util.Map) _records.Get(key)));
            if (label.equals("")) {
                empty++;
            } else {
                // named keeps counting past five, so the overflow line can report the rest. For
                // example, 8 named and 1 empty give five names, "... and 3 more" and "1 empty
                // record (no name or ID)".
                if (named < 5) {
                    sb.Append("\n").Append("  -  ").Append(label);
                }
                named++;
            }
        }
        if (named > 5) {
            sb.Append("\n").Append("  ... and ").Append(BA.NumberToString(named - 5)).Append(" more");
        }
        if (empty > 0) {
            sb.Append("\n").Append("  -  ").Append(BA.NumberToString(empty))
                    .Append(BA.ObjectToString(empty == 1 ? " empty record" : " empty records")).Append(" (no name or ID)");
        }
        return sb.ToString();
    }

    // Merges known departments, the source's choice values and the current value, de-duplicated case-insensitively.
    public List _deptchoices(datasource ds, String field, String current) throws Exception {
        // Keys are lower-cased names, so the first spelling seen wins. Known departments take
        // precedence, then choice values, then the current value.
        Map byLower = new Map();
        byLower.Initialize();
        List departments = db._departments();
        int size = departments.getSize();
        for (int i = 0; i < size; i++) {
            Map dept = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) departments.Get(i));
            String name = db._nz(dept.Get("name")).trim();
            if (!name.equals("")) {
                byLower.Put(name.toLowerCase(Common.stringLocale), name);
            }
        }
        List values = ds._choicevalues(field);
        if (values.IsInitialized()) {
            int count = values.getSize();
            for (int i = 0; i < count; i++) {
                String value = BA.ObjectToString(values.Get(i));
                if (!byLower.ContainsKey(value.toLowerCase(Common.stringLocale))) {
                    byLower.Put(value.toLowerCase(Common.stringLocale), value);
                }
            }
        }
        // The current value is trimmed before use. A blank current value adds nothing.
        if (!current.trim().equals("")) {
            if (!byLower.ContainsKey(current.trim().toLowerCase(Common.stringLocale))) {
                byLower.Put(current.trim().toLowerCase(Common.stringLocale), current.trim());
            }
        }
        List choices = new List();
        choices.Initialize();
        List names = byLower.Values();
        int count = names.getSize();
        for (int i = 0; i < count; i++) {
            choices.Add(BA.ObjectToString(names.Get(i)));
        }
        // Sorting happens after merging because the map keeps insertion order, not alphabetical
        // order.
        choices.SortCaseInsensitive(true);
        return choices;
    }

    // External sources load all rows, so the department filter is applied here.
    public boolean _deptok(Map record) throws Exception {
        // A _loadeddept of 0 means no department filter. Every record is accepted.
        if (_loadeddept != 0) {
            if (!main._ds._islocal()) {
                // The record's Department text must match the selected combo item exactly, case
                // included. This assumes a valid selection whenever _loadeddept is non-zero.
                return db._nz(record.Get("Department"))
                        .equals(BA.ObjectToString(_cbdept.getItems().Get(_cbdept.getSelectedIndex())));
            }
        }
        return true;
    }

    public String _downloadprogress(Map progress) throws Exception {
        // Progress from any data source other than the current one is ignored.
        if (!progress.Get("ds").equals(main._ds)) {
            return "";
        }
        boolean showStrip = !db._istrue(progress.Get("done"));
        if (showStrip) {
            _lbldl.setText(BA.ObjectToString(progress.Get("head")));
            _bardl.setProgress(BA.ObjectToNumber(progress.Get("fraction")));
            _lbldldetail.setText(BA.ObjectToString(progress.Get("detail")));
            // The placeholder is set only while the table is empty, so loaded rows are never
            // hidden by progress text.
            if (_tv.getItems().getSize() == 0) {
                ui._tableplaceholder(_tv, BA.ObjectToString(progress.Get("head")));
            }
        }
        // The strip is hidden and unmanaged once done, so it stops taking layout space.
        _dlstrip.RunMethod("setVisible", new Object[]{showStrip});
        _dlstrip.RunMethod("setManaged", new Object[]{showStrip});
        return "";
    }

    public String _edit(String key) throws Exception {
        // Non-local sources edit through a resumable sub.
        if (!main._ds._islocal()) {
            _editexternal(key);
            return "";
        }
        String savedKey = _editlocal(key);
        // An empty result means nothing was saved, so the selection is kept. The table is
        // refreshed either way.
        if (!savedKey.equals("")) {
            _selkey = savedKey;
        }
        _refresh(false);
        return "";
    }

    public void _editexternal(String key) throws Exception {
        new ResumableSub_EditExternal(this, key).resume(ba, null);
    }
}
