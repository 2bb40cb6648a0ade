/*
 * Shows a page of the sites people work at, built by merging site rows stored by the app
 * (db._siterows) with the site names found in the site column of the current data source's
 * records, and counts people per site. _initialize builds the search box, toolbar and table once;
 * _activate then calls _refresh at once and starts LoadPeople, which fills _recs and calls
 * _refresh again. _refresh rebuilds the shared _rows map and the table, and Edit and Delete use
 * that map. When a site with people is renamed or deleted, Edit and Delete wait on MovePeople,
 * which rewrites each matching record's site field in the data source. While MovePeople saves,
 * _busy blocks the toolbar and double-click editing.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.Button;

public class pagesites extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    /**
     * Static, so the sub lookup table is loaded once and then shared by every instance of this
     * page.
     */
    public static HashMap<String, Method> htSubs;
    public Common __c = null;
    public JFX _fx = null;
    public JavaObject _rootnode = null;
    public TableViewWrapper _tv = null;
    public TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
    public LabelWrapper _lblnote = null;
    /**
     * Records loaded from the data source. The List is left uninitialized until LoadPeople runs,
     * and _refresh reads that state as "still counting".
     */
    public List _recs = null;
    /**
     * Maps each site's trimmed, lower-cased name to a site map holding name, code, address,
     * contact, phone, notes, id, count, inApp and inSource. _refresh rebuilds it, and Edit, Delete
     * and the People button look sites up in it by that key.
     */
    public Map _rows = null;
    /**
     * True only while MovePeople is saving records. _tb_click and _tv_mouseclicked check it so
     * that a second edit or move cannot start in the middle of one.
     */
    public boolean _busy = false;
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
     * Creates the FxBA context only on the first call, so later calls just run the class globals
     * again. The static sub table is attached to every new context.
     */
    private void innerInitialize(BA ba) throws Exception {
        if (this.ba == null) {
            this.ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pagesites", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        // In shell mode _class_globals is called through reflection. Otherwise it is reached by
        // raising the class_globals event.
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", pagesites.class).invoke(this, new Object[]{null});
        } else {
            this.ba.raiseEvent2(null, true, "class_globals", false);
        }
    }

    /**
     * _refresh runs first, so the table shows the app's sites at once with whatever _recs holds.
     * LoadPeople is started but not awaited, and it calls _refresh again once the records arrive.
     */
    public String _activate() throws Exception {
        _refresh();
        _loadpeople();
        return "";
    }

    /**
     * Every button is initialized with the event prefix "tb", so all clicks arrive in _tb_click.
     * The tag is what tells the buttons apart there.
     */
    public ButtonWrapper _addtb(JavaObject parent, String tag, String text, String icon, String styleClass)
            throws Exception {
        ButtonWrapper button = new ButtonWrapper();
        button.Initialize(ba, "tb");
        button.setTag(tag);
        ui._btn(button, text, icon, styleClass);
        ui._add(parent.getObject(), button.getObject());
        return button;
    }

    /**
     * Moving people is allowed only when all three conditions hold: a site field exists, the data
     * source can be written, and that field is in its writable field list. Edit and Delete check
     * this before they change anyone's site.
     */
    public boolean _canmove() throws Exception {
        String sf = _sitefieldname();
        if (!sf.equals("")) {
            if (main._ds._canwrite()) {
                return main._ds._writablefields().IndexOf(sf) >= 0;
            }
        }
        return false;
    }

    /**
     * Creates new wrappers for every field. _recs is not initialized here, which makes the first
     * _refresh show the counting note.
     */
    public String _class_globals() throws Exception {
        _fx = new JFX();
        _rootnode = new JavaObject();
        _tv = new TableViewWrapper();
        _tfsearch = new TextInputControlWrapper.TextFieldWrapper();
        _lblnote = new LabelWrapper();
        _recs = new List();
        _rows = new Map();
        _busy = false;
        return "";
    }

    /**
     * Starts the Delete state machine, which runs until its first dialog or wait and continues on
     * later resumes. The wrapper lets a caller wait for its Boolean result: true when the site was
     * deleted, false when it was not.
     */
    public Common.ResumableSubWrapper _delete(String lk) throws Exception {
        ResumableSub_Delete delete = new ResumableSub_Delete(this, lk);
        delete.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), delete);
    }

    public void _complete(int moved) throws Exception {}

    /**
     * Starts the Edit state machine. An empty key opens the form for a new site, and any other key
     * edits the site stored under that key in _rows.
     */
    public Common.ResumableSubWrapper _edit(String lk) throws Exception {
        ResumableSub_Edit edit = new ResumableSub_Edit(this, lk);
        edit.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), edit);
    }

    /**
     * Must run before any other sub, because it initializes _rows and creates every control. The
     * layout is a vertical box with 14 units of spacing holding a toolbar row, a wrapping note
     * label and the table, which grows to fill the page.
     */
    public String _initialize(BA ba) throws Exception {
        innerInitialize(ba);
        _rows.Initialize();
        _rootnode = ui._newvbox(14.0);
        JavaObject row = ui._newhbox(8.0);
        // The "search" event prefix sends each text change to _search_textchanged.
        _tfsearch.Initialize(this.ba, "search");
        _tfsearch.setPromptText("Search sites");
        ui._addclass(_tfsearch.getObject(), "search");
        // The -1 height passed to ui._prefsize is the value used for the search box's height.
        ui._prefsize(_tfsearch.getObject(), 300.0, -1.0);
        ui._add(row.getObject(), _tfsearch.getObject());
        ui._add(row.getObject(), ui._spacer().getObject());
        // The tags "add", "edit", "delete" and "people" are the strings _tb_click switches on, so
        // a tag and its case must change together.
        _addtb(row, "add", "New site", "add", "btn-primary");
        _addtb(row, "edit", "Edit", "edit", "");
        _addtb(row, "delete", "Delete", "delete", "");
        _addtb(row, "people", "People at this site", "people", "");
        ui._add(_rootnode.getObject(), row.getObject());
        _lblnote = ui._lbl("", "banner");
        _lblnote.setWrapText(true);
        ui._add(_rootnode.getObject(), _lblnote.getObject());
        // The "tv" event prefix sends mouse clicks to _tv_mouseclicked.
        _tv.Initialize(this.ba, "tv");
        // The column order must match the first eight values of each item array built in _refresh.
        _tv.SetColumns(Common.ArrayToList(new String[]{"Site", "Code", "People", "Address", "Contact", "Phone", "Notes",
                "Kept in"}));
        ui._smartsort(_tv);
        _tv.SetColumnWidth(0, 240.0);
        _tv.SetColumnWidth(1, 90.0);
        _tv.SetColumnWidth(2, 80.0);
        _tv.SetColumnWidth(3, 260.0);
        _tv.SetColumnWidth(4, 150.0);
        _tv.SetColumnWidth(5, 130.0);
        _tv.SetColumnWidth(6, 220.0);
        _tv.SetColumnWidth(7, 150.0);
        ui._tableplaceholder(_tv, "No sites yet - click New site.");
        ui._add(_rootnode.getObject(), _tv.getObject());
        ui._vgrow(_tv.getObject());
        return "";
    }

    /**
     * Starts LoadPeople without waiting. The returned wrapper lets a caller wait for it, and it
     * yields false when the data source has no site column.
     */
    public Common.ResumableSubWrapper _loadpeople() throws Exception {
        ResumableSub_LoadPeople loadPeople = new ResumableSub_LoadPeople(this);
        loadPeople.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(),
                loadPeople);
    }

    /**
     * Starts MovePeople, which moves every record whose site matches fromSite, ignoring case, to
     * toSite. An empty toSite means no site. The wrapper yields the number of records saved.
     */
    public Common.ResumableSubWrapper _movepeople(String fromSite, String toSite) throws Exception {
        ResumableSub_MovePeople movePeople = new ResumableSub_MovePeople(this, fromSite, toSite);
        movePeople.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(),
                movePeople);
    }

    /**
     * Rebuilds _rows from the app's stored sites and the loaded records, sets the note, then
     * refills the table with the rows that match the search text. It runs on every search
     * keystroke, so each keystroke also reads db._siterows again.
     */
    public String _refresh() throws Exception {
        // Cleared first so that sites deleted or renamed since the last call do not linger.
        _rows.Clear();
        // Sites kept in the app
        BA.IterableList siteRows = db._siterows();
        int siteCount = siteRows.getSize();
        for (int i = 0; i < siteCount; i++) {
            Map site = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) siteRows.Get(i));
            String name = db._nz(site.Get("name")).trim();
            if (!name.equals("")) {
                // Counts start at zero on each call because the source loop below adds to them.
                // Without this reset, people would be counted again on every refresh.
                site.Put("count", 0);
                site.Put("inApp", true);
                site.Put("inSource", false);
                // A site with a blank name is skipped. The lower-cased key makes "HQ" and "hq" one
                // site, and because app sites are added first, their spelling is the one
                // displayed.
                _rows.Put(name.toLowerCase(Common.stringLocale), site.getObject());
            }
        }
        // Sites and head counts found in the data source's site column
        String sf = _sitefieldname();
        // This part is skipped until LoadPeople has set _recs, or when the data source has no site
        // column. In that case every row keeps a count of 0.
        if (!sf.equals("") && _recs.IsInitialized()) {
            BA.IterableList people = _recs;
            int peopleCount = people.getSize();
            for (int i = 0; i < peopleCount; i++) {
                Map person = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) people.Get(i));
                String site = db._nz(person.Get(sf)).trim();
                if (!site.equals("")) {
                    String key = site.toLowerCase(Common.stringLocale);
                    // A site seen only in the records gets id 0 and empty details. Delete and Edit
                    // read id 0 as "nothing stored in the app". The spelling of the first record
                    // seen becomes its display name.
                    if (!_rows.ContainsKey(key)) {
                        _rows.Put(key, Common.createMap(new Object[]{
                                "id", 0,
                                "name", site,
                                "code", "",
                                "address", "",
                                "contact", "",
                                "phone", "",
                                "notes", "",
                                "count", 0,
                                "inApp", false,
                                "inSource", true}).getObject());
                    }
                    Map row = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _rows.Get(key));
                    // For example, an app site "Head Office" plus two records with "head office "
                    // adds 1 twice under the key "head office", ending with count 2 and both inApp
                    // and inSource true.
                    row.Put("count", (int) BA.ObjectToNumber(row.Get("count")) + 1);
                    row.Put("inSource", true);
                }
            }
        }
        // Three notes are possible: no site column, records not yet loaded, or the normal case
        // that warns that renames and deletes write to the data source.
        if (sf.equals("")) {
            _lblnote.setText("\"" + main._ds._name() + "\""
                    + " has no site column (Sitename, Site, Location, Branch or Depot), so no one is counted here. The sites are kept in the app and offered when the data source has one.");
        } else if (!_recs.IsInitialized()) {
            _lblnote.setText("Counting the people at each site in " + "\"" + main._ds._name() + "\"" + "...");
        } else {
            _lblnote.setText("Sites from the app and from " + "\"" + main._ds._name() + "\"" + " (its " + sf
                    + " column). Renaming or deleting a site with people changes their " + sf
                    + " in the data source.");
        }
        _tv.getItems().Clear();
        List keys = new List();
        keys.Initialize();
        BA.IterableList rowKeys = _rows.Keys();
        int rowKeyCount = rowKeys.getSize();
        for (int i = 0; i < rowKeyCount; i++) {
            keys.Add(BA.ObjectToString(rowKeys.Get(i)));
        }
        // The keys are already lower case, so this sort gives alphabetical rows before any column
        // sort is applied.
        keys.SortCaseInsensitive(true);
        // An empty filter shows every row.
        String filter = _tfsearch.getText().trim().toLowerCase(Common.stringLocale);
        BA.IterableList sortedKeys = keys;
        int keyCount = sortedKeys.getSize();
        for (int i = 0; i < keyCount; i++) {
            String key = BA.ObjectToString(sortedKeys.Get(i));
            Map row = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _rows.Get(key));
            if (!filter.equals("")) {
                // Only name, code, address and contact are searched, so text that appears only in
                // the phone or notes fields does not match. For example, "yard" matches a site
                // whose address is "2 Yard Lane".
                boolean matches = (db._nz(row.Get("name")) + " " + db._nz(row.Get("code")) + " "
                        + db._nz(row.Get("address")) + " " + db._nz(row.Get("contact")))
                        .toLowerCase(Common.stringLocale).contains(filter);
                if (!matches) {
                    continue;
                }
            }
            boolean inApp = BA.ObjectToBoolean(row.Get("inApp"));
            boolean inSource = BA.ObjectToBoolean(row.Get("inSource"));
            // For example, inApp true with inSource false shows "App". A source-only row shows
            // "Data source".
            String keptIn = inApp && inSource ? "App + data source" : inApp ? "App" : "Data source";
            // Nine values for eight columns. The last value is the _rows key, and the toolbar and
            // double-click handlers get it back through ui._rowkey from the selected row's values.
            _tv.getItems().Add(new Object[]{
                    row.Get("name"),
                    db._nz(row.Get("code")),
                    row.Get("count"),
                    db._nz(row.Get("address")).replace("\n", ", "),
                    db._nz(row.Get("contact")),
                    db._nz(row.Get("phone")),
                    db._nz(row.Get("notes")).replace("\n", " "),
                    keptIn,
                    key});
        }
        ui._resorttable(_tv);
        return "";
    }

    public Object _root() throws Exception {
        return _rootnode.getObject();
    }

    public String _search_textchanged(String old, String value) throws Exception {
        // The rows are rebuilt and re-filtered on every change of the search text.
        _refresh();
        return "";
    }

    public String _sitefieldname() throws Exception {
        // Returns an empty string when the data source has no site column, and every caller reads
        // that as "no site column".
        return main._ds._sitefield();
    }

    public String _subtitle() throws Exception {
        return "Where people work - the Site list on the cardholder form and {Site} on cards";
    }

    public String _tb_click() throws Exception {
        // This check comes before the selection check, so no action starts while MovePeople is
        // running.
        if (_busy) {
            main._toast("People are still being moved - wait a moment", "");
            return "";
        }
        ButtonWrapper button = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(),
                (Button) Common.Sender(this.ba));
        // Every button except "add" works on the selected row. With nothing selected, a toast is
        // shown and nothing else happens.
        if (!button.getTag().equals("add") && _tv.getSelectedRow() < 0) {
            main._toast("Select a site first", "");
            return "";
        }
        switch (BA.switchObjectToInt(button.getTag(), "add", "edit", "delete", "people")) {
            case 0:
                _edit("");
                break;
            case 1:
                _edit(BA.ObjectToString(ui._rowkey(_tv.getSelectedRowValues())));
                break;
            case 2:
                _delete(BA.ObjectToString(ui._rowkey(_tv.getSelectedRowValues())));
                break;
            case 3: {
                // Shows the cardholders page. SearchFor is queued with the site name only if that
                // page actually became current, so it runs after this handler returns.
                Map row = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                        (java.util.Map) _rows.Get(ui._rowkey(_tv.getSelectedRowValues())));
                main._showpage("cardholders");
                if (main._currentpage.equals("cardholders")) {
                    Common.CallSubDelayed2(this.ba, main._getpage("cardholders"), "SearchFor",
                            db._nz(row.Get("name")));
                }
                break;
            }
            default:
                break;
        }
        return "";
    }

    /**
     * Lets an external caller drive the page by name. "search" sets the search text and then
     * refreshes, "count" returns the number of visible rows, "select" delegates to
     * ui._tableselectkey and "rows" returns the raw _rows map. Any other action returns "".
     */
    public Object _testaction(String action, Object arg) throws Exception {
        switch (BA.switchObjectToInt(action, "refresh", "search", "count", "select", "rows")) {
            case 0:
                _refresh();
                break;
            case 1:
                _tfsearch.setText(BA.ObjectToString(arg));
                _refresh();
                break;
            case 2:
                return _tv.getItems().getSize();
            case 3:
                return ui._tableselectkey(_tv, arg);
            case 4:
                return _rows.getObject();
            default:
                break;
        }
        return "";
    }

    public String _title() throws Exception {
        return "Sites";
    }

    public String _tv_mouseclicked(NodeWrapper.MouseEventWrapper event) throws Exception {
        // A double click opens the editor only when a row is selected and no move is running,
        // which mirrors the checks in _tb_click.
        if (event.getClickCount() == 2 && _tv.getSelectedRow() >= 0 && !_busy) {
            _edit(BA.ObjectToString(ui._rowkey(_tv.getSelectedRowValues())));
        }
        return "";
    }

    /**
     * Dispatches by upper-case name to six of this page's subs only: activate, refresh, root,
     * subtitle, testaction and title. The sender is stored first so that Sender works inside them.
     * Any other name returns SubNotFound.
     */
    @Override
    public Object callSub(String sub, Object sender, Object[] args) throws Exception {
        BA.senderHolder.set(sender);
        if (BA.fastSubCompare(sub, "ACTIVATE")) {
            return _activate();
        }
        if (BA.fastSubCompare(sub, "REFRESH")) {
            return _refresh();
        }
        if (BA.fastSubCompare(sub, "ROOT")) {
            return _root();
        }
        if (BA.fastSubCompare(sub, "SUBTITLE")) {
            return _subtitle();
        }
        if (BA.fastSubCompare(sub, "TESTACTION")) {
            // The testaction args must contain the action name as a String at index 0 and the
            // argument at index 1.
            return _testaction((String) args[0], args[1]);
        }
        if (BA.fastSubCompare(sub, "TITLE")) {
            return _title();
        }
        return BA.SubDelegator.SubNotFound;
    }

    /**
     * Deletes a site. A site with no people is deleted after a simple confirmation. A site with
     * people first has them moved, through MovePeople, to a site the user chooses or to no site.
     * The fields keep the state across suspensions.
     */
    public static class ResumableSub_Delete extends BA.ResumableSub {
        pagesites parent;
        String _lk;
        Map _cur = null;
        String _nm = "";
        int _people = 0;
        int _id = 0;
        dialog _d = null;
        dialog _a = null;
        List _others = null;
        String _k = "";
        Map _om = null;
        Map _r = null;
        String _target = "";
        int _moved;
        BA.IterableList keysList;
        int keysIndex;
        int keysLen;

        public ResumableSub_Delete(pagesites parent, String lk) {
            this.parent = parent;
            _lk = lk;
        }

        /**
         * Each case sets the next state and continues the loop. A case returns to suspend or to
         * finish. After a WaitFor, the next resume begins at the state set right after that
         * WaitFor.
         */
        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        continue;
                    case 1:
                        state = 6;
                        // If the key is no longer in _rows, for example after a refresh, the
                        // result is false and nothing is deleted.
                        if (!parent._rows.ContainsKey(_lk)) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        Common.ReturnFromResumableSub(this, false);
                        return;
                    case 6:
                        state = 7;
                        _cur = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                (java.util.Map) parent._rows.Get(_lk));
                        _nm = BA.ObjectToString(_cur.Get("name"));
                        // The people count and id come from the site map as it was at the last
                        // _refresh.
                        _people = (int) BA.ObjectToNumber(_cur.Get("count"));
                        _id = (int) BA.ObjectToNumber(_cur.Get("id"));
                        _d = new dialog();
                        _d._initialize(ba, "Delete site", _nm, 520.0);
                        continue;
                    case 7:
                        state = 22;
                        // With no people at the site, the confirmation path is taken. Otherwise
                        // the flow jumps to state 22 to check whether people can be moved.
                        if (_people == 0) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        state = 10;
                        continue;
                    case 10:
                        state = 15;
                        // Declining the confirmation returns false without changing anything.
                        if (!_d._confirm("Delete the site " + "\"" + _nm + "\"" + "? Nobody is at it.", "Delete",
                                true)) {
                            state = 12;
                        }
                        continue;
                    case 12:
                        state = 15;
                        Common.ReturnFromResumableSub(this, false);
                        return;
                    case 15:
                        state = 16;
                        continue;
                    case 16:
                        state = 21;
                        // Only a site stored in the app (id above 0) is deleted from the db.
                        if (_id > 0) {
                            state = 18;
                        }
                        continue;
                    case 18:
                        state = 21;
                        db._deletesite(_id);
                        continue;
                    case 21:
                        state = 22;
                        main._toast("Site deleted", "success");
                        // Refreshing drops the site from the table, unless records still name it.
                        parent._refresh();
                        Common.ReturnFromResumableSub(this, true);
                        return;
                    case 22:
                        state = 25;
                        // If the people's site field cannot be written, an alert shows the data
                        // source's reason and the result is false.
                        if (!parent._canmove()) {
                            state = 24;
                        }
                        continue;
                    case 24:
                        state = 25;
                        _a = new dialog();
                        _a._initialize(ba, "Delete site", "", 520.0);
                        _a._alert(BA.NumberToString(_people) + " " + (_people == 1 ? "person is" : "people are")
                                + " still at " + "\"" + _nm + "\"" + ", and their site can't be changed in " + "\""
                                + main._ds._name() + "\"" + " (" + main._ds._writereason() + ").");
                        Common.ReturnFromResumableSub(this, false);
                        return;
                    case 25:
                        state = 26;
                        // Builds the list of destination choices from every other site in _rows.
                        _others = new List();
                        _others.Initialize();
                        continue;
                    case 26:
                        state = 35;
                        // The key loop runs as states 54, 28, 29, 31 and 55, with keysIndex kept
                        // in a field so the loop survives the state machine. State 54 ends the
                        // loop by moving on to state 35.
                        keysList = parent._rows.Keys();
                        keysIndex = 0;
                        keysLen = keysList.getSize();
                        state = 54;
                        continue;
                    case 28:
                        state = 29;
                        _om = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) parent._rows.Get(_k));
                        continue;
                    case 29:
                        state = 34;
                        // The site being deleted is left out, so people cannot be moved onto it.
                        if (!_k.equals(_lk)) {
                            state = 31;
                        }
                        continue;
                    case 31:
                        state = 34;
                        _others.Add(db._nz(_om.Get("name")));
                        continue;
                    case 34:
                        state = 55;
                        continue;
                    case 35:
                        state = 36;
                        _others.SortCaseInsensitive(true);
                        // "(no site)" is put first, after sorting, so it stays at the top of the
                        // list.
                        _others.InsertAt(0, "(no site)");
                        _d._addinfo(BA.NumberToString(_people) + " " + (_people == 1 ? "person is" : "people are")
                                + " at this site in " + "\"" + main._ds._name() + "\""
                                + ". Choose where they go - their site is changed in the data source.", true);
                        _d._addchoice("target", "Move them to", "", _others, false, true, false);
                        _d._setsavebutton("Move and delete", "delete", true);
                        // The dialog result map is uninitialized when the user cancels, and that
                        // leads to a false result.
                        _r = _d._show();
                        continue;
                    case 36:
                        state = 41;
                        if (!_r.IsInitialized()) {
                            state = 38;
                        }
                        continue;
                    case 38:
                        state = 41;
                        Common.ReturnFromResumableSub(this, false);
                        return;
                    case 41:
                        state = 42;
                        _target = db._nz(_r.Get("target"));
                        continue;
                    case 42:
                        state = 47;
                        // The "(no site)" choice becomes an empty target, and MovePeople writes an
                        // empty target into the site field.
                        if (_target.equals("(no site)")) {
                            state = 44;
                        }
                        continue;
                    case 44:
                        state = 47;
                        _target = "";
                        continue;
                    case 47:
                        state = 48;
                        // Suspends until MovePeople finishes. State 56 then reads the moved count
                        // from result[0].
                        Common.WaitFor("complete", ba, this, parent._movepeople(_nm, _target));
                        state = 56;
                        return;
                    case 48:
                        state = 53;
                        // This db delete runs only after the move has finished. _moved is used
                        // only in the toast.
                        if (_id > 0) {
                            state = 50;
                        }
                        continue;
                    case 50:
                        state = 53;
                        db._deletesite(_id);
                        continue;
                    case 53:
                        state = -1;
                        // For example, with 3 people moved to "Depot", the toast reads "Site
                        // deleted - 3 people moved to Depot".
                        main._toast("Site deleted - " + BA.NumberToString(_moved) + " "
                                + (_moved == 1 ? "person" : "people") + " moved"
                                + (_target.equals("") ? " to no site" : " to " + _target),
                                "success");
                        parent._refresh();
                        Common.ReturnFromResumableSub(this, true);
                        return;
                    case 54:
                        state = 35;
                        // The loop test lives in state 54. Once keysIndex reaches keysLen, the
                        // flow goes to state 35 to build the dialog.
                        if (keysIndex < keysLen) {
                            state = 28;
                            _k = BA.ObjectToString(keysList.Get(keysIndex));
                        }
                        continue;
                    case 55:
                        state = 54;
                        keysIndex++;
                        continue;
                    case 56:
                        state = 48;
                        _moved = (Integer) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Creates a site or edits one. The name is normalized and checked against the other sites, and
     * if a site with people is renamed, the user must confirm and MovePeople rewrites those
     * people's site. The form is shown again until a valid name is saved or the form is cancelled.
     */
    public static class ResumableSub_Edit extends BA.ResumableSub {
        pagesites parent;
        String _lk;
        Map _cur = null;
        String _oldname = "";
        int _people = 0;
        dialog _d = null;
        Map _r = null;
        String _nm = "";
        Map _twin = null;
        boolean _renamed = false;
        dialog _q = null;
        int _id = 0;
        int _moved;

        public ResumableSub_Edit(pagesites parent, String lk) {
            this.parent = parent;
            _lk = lk;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        // Starts with an empty site map, so a new site gets empty fields, zero
                        // people and no id.
                        _cur = new Map();
                        _cur.Initialize();
                        continue;
                    case 1:
                        state = 6;
                        // A key that is missing from _rows is handled like a new site, although
                        // the dialog title still reads "Edit site".
                        if (!_lk.equals("") && parent._rows.ContainsKey(_lk)) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        _cur = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) parent._rows.Get(_lk));
                        continue;
                    case 6:
                        state = 7;
                        _oldname = db._nz(_cur.Get("name"));
                        _people = 0;
                        continue;
                    case 7:
                        state = 12;
                        // Only maps built by _refresh have a count. An empty map keeps _people at
                        // 0.
                        if (_cur.ContainsKey("count")) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        state = 12;
                        _people = (int) BA.ObjectToNumber(_cur.Get("count"));
                        continue;
                    case 12:
                        state = 13;
                        _d = new dialog();
                        _d._initialize(ba, _lk.equals("") ? "New site" : "Edit site",
                                _lk.equals("")
                                        ? "Offered in the cardholder form's Site list - e.g. Mobile, for cleaners who work at many sites."
                                        : _oldname, 560.0);
                        _d._addtext("name", "Site name", _oldname, true, false);
                        _d._addtext("code", "Short code", _cur.Get("code"), false, true);
                        _d._addtext("phone", "Phone", _cur.Get("phone"), false, true);
                        _d._addtext("contact", "Contact", _cur.Get("contact"), false, false);
                        _d._addmultiline("address", "Address", _cur.Get("address"), false);
                        _d._addmultiline("notes", "Notes", _cur.Get("notes"), false);
                        continue;
                    case 13:
                        state = 18;
                        // The note about people is added only when someone is at the site.
                        if (_people > 0) {
                            state = 15;
                        }
                        continue;
                    case 15:
                        state = 18;
                        _d._addinfo(BA.NumberToString(_people) + " " + (_people == 1 ? "person is" : "people are")
                                + " at this site in " + "\"" + main._ds._name() + "\""
                                + ". A new name moves them too.", false);
                        continue;
                    case 18:
                        state = 19;
                        // States 19 to 38 form the form loop. Each error path calls _showwitherror
                        // or _show again and returns to state 19 to test the new result.
                        _r = _d._show();
                        continue;
                    case 19:
                        state = 51;
                        // A cancelled form, with an uninitialized result, skips saving and goes to
                        // state 51, which still refreshes and returns true.
                        if (_r.IsInitialized()) {
                            state = 21;
                        }
                        continue;
                    case 21:
                        state = 22;
                        // Collapse runs of whitespace in the name to single spaces
                        _nm = Regex.Replace("\\s+", db._nz(_r.Get("name")).trim(), " ");
                        continue;
                    case 22:
                        state = 25;
                        // After whitespace is collapsed, "  North   Yard " becomes "North Yard". A
                        // name made only of spaces becomes "" and the form is shown again with an
                        // error.
                        if (_nm.equals("")) {
                            state = 24;
                        }
                        continue;
                    case 24:
                        state = 25;
                        _r = _d._showwitherror("The site needs a name.");
                        state = 19;
                        continue;
                    case 25:
                        state = 28;
                        // A name that matches another site's key is rejected, whatever its case.
                        // Renaming "Depot" to "DEPOT" passes, because its lower-cased form equals
                        // this site's own key.
                        if (parent._rows.ContainsKey(_nm.toLowerCase(Common.stringLocale))
                                && !_nm.toLowerCase(Common.stringLocale).equals(_lk)) {
                            state = 27;
                        }
                        continue;
                    case 27:
                        state = 28;
                        _twin = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                (java.util.Map) parent._rows.Get(_nm.toLowerCase(Common.stringLocale)));
                        _r = _d._showwitherror("There is already a site called " + "\"" + db._nz(_twin.Get("name"))
                                + "\"" + ".");
                        state = 19;
                        continue;
                    case 28:
                        state = 29;
                        // Renamed compares exactly, so "Depot" to "DEPOT" counts as a rename.
                        // MovePeople then matches the old site by ignoring case and rewrites those
                        // records with the new spelling.
                        _renamed = !_lk.equals("") && !_nm.equals(_oldname);
                        continue;
                    case 29:
                        state = 40;
                        if (_renamed && _people > 0) {
                            state = 31;
                        }
                        continue;
                    case 31:
                        state = 32;
                        continue;
                    case 32:
                        state = 35;
                        // If the people's site cannot be written, the rename is refused and the
                        // form is shown again with the data source's reason.
                        if (!parent._canmove()) {
                            state = 34;
                        }
                        continue;
                    case 34:
                        state = 35;
                        _r = _d._showwitherror("The name can't change: its people's site can't be changed in "
                                + "\"" + main._ds._name() + "\"" + " (" + main._ds._writereason() + ").");
                        state = 19;
                        continue;
                    case 35:
                        state = 36;
                        _q = new dialog();
                        _q._initialize(ba, "Rename the site", "", 520.0);
                        continue;
                    case 36:
                        state = 39;
                        // A second dialog asks the user to confirm the rename and names how many
                        // people will move.
                        if (!_q._confirm("Rename " + "\"" + _oldname + "\"" + " to " + "\"" + _nm + "\"" + "?" + "\n"
                                + "\n" + "The " + BA.NumberToString(_people) + " " + (_people == 1 ? "person" : "people")
                                + " at it are moved to the new name in " + "\"" + main._ds._name() + "\"" + ".",
                                "Rename", false)) {
                            state = 38;
                        }
                        continue;
                    case 38:
                        state = 39;
                        // Declining the rename shows the edit form again instead of saving.
                        _r = _d._show();
                        state = 19;
                        continue;
                    case 39:
                        state = 40;
                        continue;
                    case 40:
                        state = 41;
                        // The normalized name replaces the name as typed before saving.
                        _r.Put("name", _nm);
                        _id = 0;
                        continue;
                    case 41:
                        state = 46;
                        // _id stays 0 for a new site and for a site found only in the data source.
                        // db._savesite receives that id together with the old name.
                        if (_cur.ContainsKey("id")) {
                            state = 43;
                        }
                        continue;
                    case 43:
                        state = 46;
                        _id = (int) BA.ObjectToNumber(_cur.Get("id"));
                        continue;
                    case 46:
                        state = 47;
                        db._savesite(_id, _r, _oldname);
                        continue;
                    case 47:
                        state = 50;
                        // People are moved only after the site is saved, and only when the name
                        // changed and someone is at the site.
                        if (_renamed && _people > 0) {
                            state = 49;
                        }
                        continue;
                    case 49:
                        state = 50;
                        // Suspends until MovePeople finishes. State 52 stores its count in _moved
                        // and then goes on to the toast.
                        Common.WaitFor("complete", ba, this, parent._movepeople(_oldname, _nm));
                        state = 52;
                        return;
                    case 50:
                        main._toast(_lk.equals("") ? "Site created" : "Site saved", "success");
                        state = 51;
                        continue;
                    case 51:
                        state = -1;
                        // Every ending passes through here: cancel, save, or save and move.
                        parent._refresh();
                        Common.ReturnFromResumableSub(this, true);
                        return;
                    case 52:
                        state = 50;
                        _moved = (Integer) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Loads the data source's records into _recs so _refresh can count people per site. Its result
     * is false when there is no site column and true when records were loaded.
     */
    public static class ResumableSub_LoadPeople extends BA.ResumableSub {
        pagesites parent;
        List _names;
        List _none = null;
        List _people;

        public ResumableSub_LoadPeople(pagesites parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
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
                        // A remote source may need its field names before the site column is known
                        if (main._ds._sitefield().equals("") && !main._ds._islocal()) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        // Suspends until the field names are loaded. State 8 keeps them in _names
                        // and goes back to state 4 to check the site field again.
                        Common.WaitFor("complete", ba, this, main._ds._loadfieldnames());
                        state = 8;
                        return;
                    case 4:
                        state = 7;
                        // If there is still no site field, no records are loaded.
                        if (main._ds._sitefield().equals("")) {
                            state = 6;
                        }
                        continue;
                    case 6:
                        state = 7;
                        _none = new List();
                        // Here _recs gets a List that is not initialized, and _refresh then shows
                        // the "no site column" note because the site field name is empty.
                        parent._recs = _none;
                        parent._refresh();
                        Common.ReturnFromResumableSub(this, false);
                        return;
                    case 7:
                        state = -1;
                        // Loads the records with the arguments "", 0, "" and false. State 9
                        // receives the list when loading completes.
                        Common.WaitFor("complete", ba, this, main._ds._loadrecords("", 0, "", false));
                        state = 9;
                        return;
                    case 8:
                        state = 4;
                        _names = (List) result[0];
                        continue;
                    case 9:
                        state = -1;
                        _people = (List) result[0];
                        // Replacing _recs and refreshing fills in the People column and the "Kept
                        // in" values from the data source.
                        parent._recs = _people;
                        parent._refresh();
                        Common.ReturnFromResumableSub(this, true);
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Rewrites the site field of each loaded record at fromSite to toSite. It first collects the
     * matching records, then saves them one at a time, waiting for each save. It returns the
     * number saved, or 0 when there is no site column or no records have been loaded.
     */
    public static class ResumableSub_MovePeople extends BA.ResumableSub {
        pagesites parent;
        String _fromsite;
        String _tosite;
        String _sf = "";
        List _todo = null;
        Map _r = null;
        int _moved = 0;
        int _failed = 0;
        String _lasterr = "";
        Map _r2 = null;
        String _err;
        BA.IterableList recsList;
        int recsIndex;
        int recsLen;
        BA.IterableList todoList;
        int todoIndex;
        int todoLen;

        public ResumableSub_MovePeople(pagesites parent, String fromSite, String toSite) {
            this.parent = parent;
            _fromsite = fromSite;
            _tosite = toSite;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        // The site field name is read once at the start and used for the match,
                        // the save and the local update.
                        _sf = parent._sitefieldname();
                        continue;
                    case 1:
                        state = 6;
                        if (_sf.equals("") || !parent._recs.IsInitialized()) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        Common.ReturnFromResumableSub(this, 0);
                        return;
                    case 6:
                        state = 7;
                        // The first pass, states 38, 9, 10, 12, 15 and 39, only collects matches.
                        // Its size is the total shown in the progress note.
                        _todo = new List();
                        _todo.Initialize();
                        continue;
                    case 7:
                        state = 16;
                        _r = new Map();
                        recsList = parent._recs;
                        recsIndex = 0;
                        recsLen = recsList.getSize();
                        state = 38;
                        continue;
                    case 9:
                        state = 10;
                        continue;
                    case 10:
                        state = 15;
                        // The record's site is trimmed and compared to fromSite ignoring case, so
                        // " head office" matches "Head Office". fromSite itself is not trimmed.
                        if (db._nz(_r.Get(_sf)).trim().equalsIgnoreCase(_fromsite)) {
                            state = 12;
                        }
                        continue;
                    case 12:
                        state = 15;
                        _todo.Add(_r.getObject());
                        continue;
                    case 15:
                        state = 39;
                        continue;
                    case 16:
                        state = 17;
                        // _busy is set before the first save suspends, and it blocks the toolbar
                        // until state 31 clears it.
                        parent._busy = true;
                        _moved = 0;
                        _failed = 0;
                        _lasterr = "";
                        continue;
                    case 17:
                        state = 31;
                        _r2 = new Map();
                        todoList = _todo;
                        todoIndex = 0;
                        todoLen = todoList.getSize();
                        state = 40;
                        continue;
                    case 19:
                        state = 20;
                        // Each save sends only the site field, keyed by the record's "_key" value,
                        // along with the whole record. State 42 reads the error string from
                        // result[0].
                        Common.WaitFor("complete", ba, this,
                                main._ds._saverecord(db._nz(_r2.Get("_key")),
                                        Common.createMap(new Object[]{_sf, _tosite}), _r2));
                        state = 42;
                        return;
                    case 20:
                        // An empty error string means the save succeeded.
                        if (_err.equals("")) {
                            state = 22;
                            continue;
                        }
                        state = 24;
                        continue;
                    case 22:
                        state = 25;
                        // The loaded record is updated too, so the next _refresh counts this
                        // person under the new site without reloading.
                        _r2.Put(_sf, _tosite);
                        _moved++;
                        continue;
                    case 24:
                        state = 25;
                        _failed++;
                        _lasterr = _err;
                        continue;
                    case 25:
                        state = 30;
                        // Update the progress note every 20 people
                        if ((_moved + _failed) % 20 == 0) {
                            state = 27;
                        }
                        continue;
                    case 27:
                        state = 30;
                        // The note reads, for example, "Moving people: 40 of 57..." after the 40th
                        // record, whether those saves succeeded or failed.
                        parent._lblnote.setText("Moving people: " + BA.NumberToString(_moved + _failed) + " of "
                                + BA.NumberToString(_todo.getSize()) + "...");
                        continue;
                    case 30:
                        state = 41;
                        continue;
                    case 31:
                        state = 32;
                        // _busy is cleared before the audit entry and any error toast, so the
                        // toolbar works again once the loop has ended.
                        parent._busy = false;
                        // The audit entry names both sites, shows an empty target as "(no site)",
                        // and adds the failure count and the last error when any save failed.
                        audit._rec("Sites", "People moved",
                                _fromsite + " -> " + (_tosite.equals("") ? "(no site)" : _tosite),
                                BA.NumberToString(_moved) + " moved"
                                        + (_failed > 0 ? ", " + BA.NumberToString(_failed) + " not moved: " + _lasterr : "")
                                        + " in " + main._ds._name());
                        continue;
                    case 32:
                        state = 37;
                        // Only the last error message is shown, together with the number of
                        // failures.
                        if (_failed > 0) {
                            state = 34;
                        }
                        continue;
                    case 34:
                        state = 37;
                        main._toast(BA.NumberToString(_failed) + " " + (_failed == 1 ? "person" : "people")
                                + " could not be moved: " + _lasterr, "error");
                        continue;
                    case 37:
                        state = -1;
                        // Callers waiting on "complete" read this count as result[0].
                        Common.ReturnFromResumableSub(this, _moved);
                        return;
                    case 38:
                        state = 16;
                        if (recsIndex < recsLen) {
                            state = 9;
                            _r = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) recsList.Get(recsIndex));
                        }
                        continue;
                    case 39:
                        state = 38;
                        recsIndex++;
                        continue;
                    case 40:
                        state = 31;
                        if (todoIndex < todoLen) {
                            state = 19;
                            _r2 = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                    (java.util.Map) todoList.Get(todoIndex));
                        }
                        continue;
                    case 41:
                        state = 40;
                        todoIndex++;
                        continue;
                    case 42:
                        state = 20;
                        _err = (String) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }
}
