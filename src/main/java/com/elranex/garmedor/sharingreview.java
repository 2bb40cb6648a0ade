/*
 * Shows a review dialog of changes a sharing partner made, with one table row and one Apply
 * checkbox per new person, changed field, photo change or deletion. The caller must call
 * _initialize with the source id, person id and partner name, then _show. _show runs the
 * ResumableSub_Show state machine, which loads the items, builds the dialog, calls _fill to turn
 * _items into rows, waits for the user, and then groups the ticked rows into one decision per
 * item. It passes those decisions to sharing._apply and reports the counts and errors it gets
 * back. The same row maps in _rows are shared by the table, the tick handlers, the count label and
 * the decision loop.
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
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;

/**
 * Holds the dialog state that the table events, the checkbox and button handlers and the Show
 * state machine all read and write. Events are routed by name, so prefixes "cb", "rb" and "tvr"
 * reach _cb_checkedchange, _rb_click and _tvr_selectedrowchanged.
 */
public class sharingreview extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    /**
     * Filled once from this class on the first innerInitialize and then shared by every instance,
     * so later instances skip the reflection scan.
     */
    public static HashMap<String, Method> htSubs;
    public Common __c = null;
    public JFX _fx = null;
    /**
     * Set by _initialize and sent both to the shareItems engine call and to sharing._apply, so all
     * of them refer to the same person and source.
     */
    public int _sourceid = 0;
    public String _pid = "";
    /**
     * Used in the dialog title, in the last column header and in the explanation text.
     */
    public String _partnername = "";
    /**
     * Each table row's item array ends with that row's map, which is how the selection handler
     * finds the row behind a click.
     */
    public TableViewWrapper _tv = null;
    /**
     * One map per table row, in display order, with keys id, kind, field, cb, hasPhoto and
     * suggested. _fill rebuilds it; _showcount, _rb_click and the decision loop read it.
     */
    public List _rows = null;
    /**
     * List returned by shareItems. Each element is a map with kind, id, label, hasPhoto and
     * fields, plus an optional photo map for changes.
     */
    public List _items = null;
    public LabelWrapper _lblcount = null;
    public ImageViewWrapper _ivphoto = null;
    public LabelWrapper _lblphoto = null;
    /**
     * Set in Show from the data source's write permission before _fill runs. When true, checkboxes
     * start unticked and disabled, the tick buttons change nothing, and Show returns false without
     * applying.
     */
    public boolean _readonly = false;
    /**
     * Assigned the Show dialog just before FitWindow is queued, so _fitwindow can reach its window
     * when it runs later.
     */
    public dialog _dlg = null;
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
     * Creates the BA only once per instance, but runs _class_globals on every call. Calling
     * _initialize again therefore resets every field to a fresh object.
     */
    private void innerInitialize(BA ba) throws Exception {
        if (this.ba == null) {
            this.ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.sharingreview", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", sharingreview.class).invoke(this, new Object[]{null});
        } else {
            this.ba.raiseEvent2(null, true, "class_globals", false);
        }
    }

    /**
     * Always returns "". The checkbox gets event prefix "cb", so every toggle refreshes the count.
     * The same row map goes into _rows and into the last cell of the table row, so both paths see
     * one checkbox.
     */
    public String _addrow(String _id, String _kind, String _field, boolean _suggested, String _change,
            String _person, String _detail, String _here, String _theirs, boolean _hasphoto) throws Exception {
        CheckboxWrapper cb = new CheckboxWrapper();
        cb.Initialize(ba, "cb");
        // Ticked only if suggested and writable: suggested=true with _readonly=false gives ticked;
        // with _readonly=true the box is unticked whatever was suggested.
        cb.setChecked(_suggested && !_readonly);
        cb.setEnabled(!_readonly);
        // The suggested flag is kept so the Suggested button can restore each row's starting tick
        // later.
        Map row = Common.createMap(new Object[]{"id", _id, "kind", _kind, "field", _field, "cb", cb.getObject(),
                "hasPhoto", _hasphoto, "suggested", _suggested});
        _rows.Add(row.getObject());
        // The last column carries the row map so the selection handler can find it.
        _tv.getItems().Add(new Object[]{cb.getObject(), _change, _person, _detail, _here, _theirs, row.getObject()});
        return "";
    }

    /**
     * Shared by every row's checkbox; it only recounts, because the decisions are read from the
     * checkboxes after the dialog closes.
     */
    public String _cb_checkedchange(boolean checked) throws Exception {
        _showcount();
        return "";
    }

    /**
     * Gives every field a fresh object. _rows is only created here and is initialized in
     * _initialize; _items is replaced in Show.
     */
    public String _class_globals() throws Exception {
        _fx = new JFX();
        _sourceid = 0;
        _pid = "";
        _partnername = "";
        _tv = new TableViewWrapper();
        _rows = new List();
        _items = new List();
        _lblcount = new LabelWrapper();
        _ivphoto = new ImageViewWrapper();
        _lblphoto = new LabelWrapper();
        _readonly = false;
        _dlg = new dialog();
        return "";
    }

    /**
     * Rebuilds _rows and the table from _items, so earlier rows and ticks are dropped. A "new"
     * item gives one suggested row, a "change" gives one row per field plus one for a photo
     * change, and a "delete" gives one unsuggested row. Any other kind adds no row but still
     * counts as a person in the label.
     */
    public String _fill() throws Exception {
        _rows.Clear();
        _tv.getItems().Clear();
        BA.IterableList itemList = _items;
        int itemCount = itemList.getSize();
        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
            Map item = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) itemList.Get(itemIndex));
            String kind = BA.ObjectToString(item.Get("kind"));
            String id = db._nz(item.Get("id"));
            String name = BA.ObjectToString(item.Get("label"));
            boolean hasPhoto = db._istrue(item.Get("hasPhoto"));
            BA.IterableList fields = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    (java.util.List) item.Get("fields"));
            switch (BA.switchObjectToInt(kind, "new", "change", "delete")) {
                case 0:
                    {
                        // Builds the Theirs cell for a new person as "Label: value" pairs joined
                        // by " · ". For example, fields PhoneNumber=123 and Town=X give "Phone
                        // number: 123 · Town: X".
                        StringBuilderWrapper preview = new StringBuilderWrapper();
                        preview.Initialize();
                        int fieldCount = fields.getSize();
                        for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                            Map field = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                    (java.util.Map) fields.Get(fieldIndex));
                            String fieldName = BA.ObjectToString(field.Get("f"));
                            // Name fields are already shown in the Person column.
                            if (!fieldName.equals("FirstName") && !fieldName.equals("LastName")
                                    && !fieldName.equals("FullName")) {
                                if (preview.getLength() > 0) {
                                    preview.Append(" \u00b7 ");
                                }
                                preview.Append(_pretty(fieldName)).Append(": ")
                                        .Append(BA.ObjectToString(field.Get("theirs")));
                            }
                        }
                        // The separator is added only if text already exists, so a new person with
                        // only name fields and a photo previews as just "photo".
                        if (hasPhoto) {
                            preview.Append(BA.ObjectToString(preview.getLength() > 0 ? " \u00b7 " : "")).Append("photo");
                        }
                        // A new person has no single field, so field is empty. Here shows "-"
                        // because nothing exists locally, and the row starts ticked.
                        _addrow(id, kind, "", true, "New person", name, "", "-", preview.ToString(), hasPhoto);
                        break;
                    }
                case 1:
                    {
                        int fieldCount = fields.getSize();
                        for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                            Map field = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                    (java.util.Map) fields.Get(fieldIndex));
                            // A "k" of "both" marks a field edited on both sides. Such rows start
                            // unticked so the local value is kept unless the user chooses theirs;
                            // fields changed only there start ticked.
                            boolean both = db._nz(field.Get("k")).equals("both");
                            String fieldName = BA.ObjectToString(field.Get("f"));
                            // The field name is stored in the row so the decision loop can add it
                            // to the item's taken list when it is ticked.
                            _addrow(id, kind, fieldName, !both,
                                    BA.ObjectToString(both ? "Changed on both sides" : "Changed there"), name,
                                    _pretty(BA.ObjectToString(field.Get("f"))), _shown(field.Get("mine")),
                                    _shown(field.Get("theirs")), hasPhoto);
                        }
                        // A missing photo entry means the photo did not change, so no photo row is
                        // added.
                        Object photoObject = item.Get("photo");
                        if (photoObject != null) {
                            Map photo = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) photoObject);
                            boolean both = db._nz(photo.Get("k")).equals("both");
                            String change = BA.ObjectToString(both ? "Photo changed on both sides" : "New photo there");
                            String here = BA.ObjectToString(db._istrue(photo.Get("mine")) ? "has a photo" : "no photo");
                            // The field "_photo" marks the photo row. The decision loop turns it
                            // into the item's photo flag instead of a taken field.
                            _addrow(id, kind, "_photo", !both, change, name, "Photo", here,
                                    BA.ObjectToString(db._istrue(photo.Get("removed")) ? "removed" : "new photo"),
                                    hasPhoto);
                        }
                        break;
                    }
                case 2:
                    {
                        // Deletions are never suggested, so nothing is deleted locally unless the
                        // user ticks the row. hasPhoto is false, so selecting the row shows the
                        // no-photo text.
                        _addrow(id, kind, "", false, "Deleted there", name, "", "", "deleted - tick to delete here too",
                                false);
                        break;
                    }
                default:
                    break;
            }
        }
        _showcount();
        return "";
    }

    /**
     * Reached through callSub "FITWINDOW" after Show queues it. It grows the window to min(780,
     * 88% of the screen height), but only when it is smaller, and centres it vertically.
     */
    public String _fitwindow() throws Exception {
        try {
            Form form = _dlg._window();
            double maxY = JFX.getPrimaryScreen().getMaxY();
            double screenHeight = maxY - JFX.getPrimaryScreen().getMinY();
            // With minY 0 and maxY 1080, 0.88×1080 = 950.4, so want is 780. A window 600 high
            // becomes 780 high with its top at (1080-780)/2 = 150.
            double want = Common.Min(780.0, screenHeight * 0.88);
            if (form.getWindowHeight() < want) {
                form.setWindowHeight(want);
                double minY = JFX.getPrimaryScreen().getMinY();
                form.setWindowTop(minY + Common.Max(0.0, (screenHeight - want) / 2.0));
            }
        } catch (Exception e) {
            // A failure is only logged, so the dialog still opens at its own size.
            ba.setLastException(e);
            Common.LogImpl("097255434", "Review window size: " + Common.LastException(ba).getMessage(), 0);
        }
        return "";
    }

    /**
     * Must run before _show. It resets all fields through innerInitialize and then stores the ids
     * and name. It initializes _rows but not _items, which Show fills.
     */
    public String _initialize(BA _ba, int _sid, String _id, String _nm) throws Exception {
        innerInitialize(_ba);
        _sourceid = _sid;
        _pid = _id;
        _partnername = _nm;
        _rows.Initialize();
        return "";
    }

    /**
     * For example, "PhoneNumber" becomes "Phone Number" and then "Phone number", and "FirstName"
     * becomes "First name". A capital that follows another capital gets no space, so a run of
     * capitals stays one word.
     */
    public String _pretty(String _f) throws Exception {
        // Splits camel case into words; words after the first are lowercased unless they are acronyms.
        String[] parts = Regex.Split(" ", Regex.Replace("([a-z0-9])([A-Z])", _f, "$1 $2"));
        StringBuilderWrapper sb = new StringBuilderWrapper();
        sb.Initialize();
        int last = parts.length - 1;
        for (int i = 0; i <= last; i++) {
            String word = parts[i];
            if (i > 0) {
                sb.Append(" ");
                // A word that equals its own upper case, such as an all-capitals run or digits,
                // keeps its case.
                if (!word.equals(word.toUpperCase(Common.stringLocale))) {
                    word = word.toLowerCase(Common.stringLocale);
                }
            }
            sb.Append(word);
        }
        return sb.ToString();
    }

    /**
     * All three top buttons use event prefix "rb". The sender's tag, set by _topbutton, picks all,
     * none or default, and default restores each row's suggested flag.
     */
    public String _rb_click() throws Exception {
        ButtonWrapper button = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(),
                (Button) Common.Sender(ba));
        BA.IterableList rowList = _rows;
        int rowCount = rowList.getSize();
        for (int i = 0; i < rowCount; i++) {
            Map row = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) rowList.Get(i));
            CheckboxWrapper cb = (CheckboxWrapper) AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(),
                    (CheckBox) row.Get("cb"));
            // In read-only mode no checkbox changes, but the count is still refreshed. An unknown
            // tag also changes nothing.
            if (!_readonly) {
                switch (BA.switchObjectToInt(button.getTag(), "all", "none", "default")) {
                    case 0:
                        cb.setChecked(true);
                        break;
                    case 1:
                        cb.setChecked(false);
                        break;
                    case 2:
                        cb.setChecked(BA.ObjectToBoolean(row.Get("suggested")));
                        break;
                    default:
                        break;
                }
            }
        }
        _showcount();
        return "";
    }

    /**
     * Runs the state machine until its first wait and returns a wrapper the caller can wait on.
     * Its result is false when the dialog is cancelled or read-only, and true once the apply
     * finishes.
     */
    public Common.ResumableSubWrapper _show() throws Exception {
        ResumableSub_Show show = new ResumableSub_Show(this);
        show.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), show);
    }

    public void _complete(Map map) throws Exception {}

    /**
     * Counts people from _items but rows from _rows, so one change item with three fields counts
     * as 1 person and 3 rows. For example, 2 items, 4 rows and 1 ticked box give "2 people - 4
     * rows, 1 ticked"; a single item and row give "1 person - 1 row, 0 ticked".
     */
    public String _showcount() throws Exception {
        int ticked = 0;
        BA.IterableList rowList = _rows;
        int rowCount = rowList.getSize();
        for (int i = 0; i < rowCount; i++) {
            Map row = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) rowList.Get(i));
            if (((CheckboxWrapper) AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(), (CheckBox) row.Get("cb")))
                    .getChecked()) {
                ticked++;
            }
        }
        _lblcount.setText(BA.NumberToString(_items.getSize()) + " "
                + BA.ObjectToString(_items.getSize() == 1 ? "person" : "people") + " - "
                + BA.NumberToString(_rows.getSize()) + " row" + BA.ObjectToString(_rows.getSize() == 1 ? "" : "s")
                + ", " + BA.NumberToString(ticked) + " ticked");
        return "";
    }

    /**
     * An empty value is shown as "(blank)" so the user can tell a cleared field from an empty
     * cell.
     */
    public String _shown(Object _o) throws Exception {
        String s = db._nz(_o);
        if (s.equals("")) {
            return "(blank)";
        }
        return s;
    }

    /**
     * The role goes into the button's tag, and _rb_click reads it back to choose what to tick.
     */
    public String _topbutton(JavaObject _to, String _role, String _label) throws Exception {
        ButtonWrapper button = new ButtonWrapper();
        button.Initialize(ba, "rb");
        button.setTag(_role);
        ui._btn(button, _label, "", "");
        ui._add(_to.getObject(), button.getObject());
        return "";
    }

    /**
     * Takes the row map from the last cell added by _addrow. An empty or null selection leaves the
     * current photo as it is.
     */
    public String _tvr_selectedrowchanged(int _row, Object[] _v) throws Exception {
        if (_v != null && _v.length != 0) {
            Map row = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _v[_v.length - 1]);
            // hasPhoto is the item's flag, so every row of a person with a photo shows the same
            // image. The bytes come from the engine's shareItemPhoto call with the sharing
            // database path and the item id.
            if (db._istrue(row.Get("hasPhoto"))) {
                JavaObject eng = main._eng;
                Object[] args = new Object[2];
                args[0] = sharing._dbpath();
                args[1] = row.Get("id");
                byte[] photo = (byte[]) eng.RunMethod("shareItemPhoto", args);
                ui._setiv(_ivphoto, photo);
                _lblphoto.setText("Their photo");
            } else {
                ui._cleariv(_ivphoto);
                _lblphoto.setText("No photo from them for this person");
            }
            return "";
        }
        return "";
    }

    @Override
    public Object callSub(String sub, Object sender, Object[] args) throws Exception {
        // The sender is stored first so Sender works inside the called sub. Only FITWINDOW is
        // dispatched here; any other name returns SubNotFound.
        BA.senderHolder.set(sender);
        if (BA.fastSubCompare(sub, "FITWINDOW")) {
            return _fitwindow();
        }
        return BA.SubDelegator.SubNotFound;
    }

    // State machine generated for the resumable Show sub.
    public static class ResumableSub_Show extends BA.ResumableSub {
        /**
         * The review whose fields this state machine fills, reads and hands to the handlers.
         */
        sharingreview parent;
        datasource _ds = null;
        dialog _d = null;
        JavaObject _top = null;
        JavaObject _mid = null;
        int[] _w = null;
        int _i = 0;
        JavaObject _side = null;
        Map _r = null;
        /**
         * Decision maps keyed by item id, with keys id, kind, apply, taken and photo; several rows
         * of one change item update the same map.
         */
        Map _byitem = null;
        Map _row = null;
        String _id = "";
        List _taken = null;
        Map _dec = null;
        CheckboxWrapper _cb = null;
        String _f = "";
        List _tk = null;
        List _decisions = null;
        String _k = "";
        Map _res;
        int _failed = 0;
        String _summary = "";
        List _errs = null;
        StringBuilderWrapper _sb = null;
        dialog _a = null;
        /**
         * The loop bounds and indexes are fields because each loop spreads over several states and
         * the values must survive a return and resume.
         */
        int colStep;
        int colLimit;
        BA.IterableList rowGroup;
        int rowIndex;
        int rowCount;
        BA.IterableList keyGroup;
        int keyIndex;
        int keyCount;
        int errStep;
        int errLimit;

        public ResumableSub_Show(sharingreview parent) {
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
                        {
                            state = 1;
                            // Read-only is decided before the table is filled, so _addrow sees it
                            // when it sets the checkbox state.
                            _ds = main._datafor(this.parent._sourceid);
                            this.parent._readonly = !_ds._canwrite();
                            Object[] args = new Object[3];
                            args[0] = sharing._dbpath();
                            args[1] = this.parent._sourceid;
                            args[2] = this.parent._pid;
                            // shareItems receives the sharing database path, the source id and the
                            // person id, and its list becomes _items for _fill.
                            this.parent._items = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                    (java.util.List) main._eng.RunMethod("shareItems", args));
                            _d = new dialog();
                            _d._initialize(ba, "Changes from " + this.parent._partnername,
                                    "Ticked rows are applied to " + "\"" + _ds._name() + "\""
                                    + "; unticked rows keep it as it is", 1180.0);
                            _d._seticon("share");
                            _top = new JavaObject();
                            _top = ui._newhbox(8.0);
                            this.parent._lblcount = ui._lbl("", "");
                            ui._add(_top.getObject(), this.parent._lblcount.getObject());
                            ui._add(_top.getObject(), ui._spacer().getObject());
                            this.parent._topbutton(_top, "all", "Tick all");
                            this.parent._topbutton(_top, "none", "Untick all");
                            this.parent._topbutton(_top, "default", "Suggested");
                            _d._addnode(_top.getObject());
                            _mid = new JavaObject();
                            _mid = ui._newhbox(12.0);
                            ui._align(_mid.getObject(), "TOP_LEFT");
                            this.parent._tv.Initialize(ba, "tvr");
                            this.parent._tv.SetColumns(Common.ArrayToList(new String[]{"Apply", "Change", "Person",
                                    "Detail", "Here", this.parent._partnername}));
                            // The six widths total 990, the same as the table's preferred width
                            // set in state 4, so all columns fit without scrolling.
                            _w = new int[]{58, 178, 200, 104, 200, 250};
                            continue;
                        }
                    case 1:
                        state = 4;
                        // Loops _i from 0 to 5 in steps of 1 through states 60, 3 and 61, giving
                        // each column its width.
                        colStep = 1;
                        colLimit = _w.length - 1;
                        _i = 0;
                        state = 60;
                        continue;
                    case 3:
                        state = 61;
                        this.parent._tv.SetColumnWidth(_i, _w[_i]);
                        continue;
                    case 4:
                        state = 5;
                        ui._prefsize(this.parent._tv.getObject(), 990.0, 470.0);
                        ui._hgrow(this.parent._tv.getObject());
                        ui._add(_mid.getObject(), this.parent._tv.getObject());
                        _side = new JavaObject();
                        _side = ui._newvbox(6.0);
                        this.parent._ivphoto.Initialize(ba, "");
                        ui._fitimageview(this.parent._ivphoto, 130.0, 160.0);
                        ui._add(_side.getObject(), this.parent._ivphoto.getObject());
                        this.parent._lblphoto = ui._lbl("Select a row to see their photo", "muted");
                        this.parent._lblphoto.setWrapText(true);
                        ui._prefsize(this.parent._lblphoto.getObject(), 130.0, -1.0);
                        ui._add(_side.getObject(), this.parent._lblphoto.getObject());
                        ui._add(_mid.getObject(), _side.getObject());
                        _d._addnode(_mid.getObject());
                        continue;
                    case 5:
                        state = 10;
                        // A read-only source gets a warning explaining why nothing can be written;
                        // otherwise the user is told what unticked rows mean.
                        if (this.parent._readonly) {
                            state = 7;
                            continue;
                        }
                        state = 9;
                        continue;
                    case 7:
                        state = 10;
                        _d._addinfo("\"" + _ds._name() + "\"" + " is read-only here (" + _ds._writereason()
                                + ") - these changes can't be written to it.", true);
                        continue;
                    case 9:
                        state = 10;
                        _d._addinfo("Unticked: this database keeps its own details - they are sent to "
                                + this.parent._partnername
                                + ", who decides there. A person you don't add, or a deletion you don't make, isn't offered again (Sharing > More can).",
                                false);
                        continue;
                    case 10:
                        state = 11;
                        // _fill needs the table initialized with columns and _items loaded, which
                        // the states above have done.
                        this.parent._fill();
                        _d._setsavebutton("Apply ticked", "check", false);
                        this.parent._dlg = _d;
                        // _dlg is set on the line above because the queued FitWindow reads it when
                        // it runs.
                        Common.CallSubDelayed(ba, this.parent, "FitWindow");
                        _r = new Map();
                        _r = _d._show();
                        continue;
                    case 11:
                        state = 16;
                        // Only the initialized check on the returned map is used. A writable
                        // source with an initialized result goes on to the decisions; anything
                        // else returns false.
                        if (_r.IsInitialized() && !this.parent._readonly) {
                            continue;
                        }
                        state = 13;
                        continue;
                    case 13:
                        state = 16;
                        Common.ReturnFromResumableSub(this, false);
                        return;
                    case 16:
                        state = 17;
                        _byitem = new Map();
                        _byitem.Initialize();
                        continue;
                    case 17:
                        state = 40;
                        _row = new Map();
                        rowGroup = this.parent._rows;
                        rowIndex = 0;
                        rowCount = rowGroup.getSize();
                        state = 62;
                        continue;
                    case 19:
                        state = 20;
                        // The first row of each item creates its decision with apply false, an
                        // empty taken list and photo false; later rows of that item reuse it.
                        _id = BA.ObjectToString(_row.Get("id"));
                        continue;
                    case 20:
                        state = 23;
                        if (!_byitem.ContainsKey(_id)) {
                            state = 22;
                        }
                        continue;
                    case 22:
                        {
                            state = 23;
                            _taken = new List();
                            _taken.Initialize();
                            Object[] entry = new Object[10];
                            entry[0] = "id";
                            entry[1] = _id;
                            entry[2] = "kind";
                            entry[3] = _row.Get("kind");
                            entry[4] = "apply";
                            entry[5] = false;
                            entry[6] = "taken";
                            entry[7] = _taken.getObject();
                            entry[8] = "photo";
                            entry[9] = false;
                            _byitem.Put(_id, Common.createMap(entry).getObject());
                            continue;
                        }
                    case 23:
                        state = 24;
                        _dec = new Map();
                        _dec = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _byitem.Get(_id));
                        _cb = new CheckboxWrapper();
                        _cb = (CheckboxWrapper) AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(),
                                (CheckBox) _row.Get("cb"));
                        _f = BA.ObjectToString(_row.Get("field"));
                        continue;
                    case 24:
                        state = 39;
                        // Change items always get apply=true whatever is ticked. A ticked field
                        // row adds its field to taken, a ticked photo row sets photo=true, and
                        // unticked fields stay out of taken. For example, Phone ticked, Email
                        // unticked and the photo ticked give {apply:true, taken:[Phone],
                        // photo:true}.
                        switch (BA.switchObjectToInt(db._nz(_row.Get("kind")), "change")) {
                            case 0:
                                state = 26;
                                continue;
                            default:
                                state = 38;
                                continue;
                        }
                    case 26:
                        state = 27;
                        _dec.Put("apply", true);
                        continue;
                    case 27:
                        state = 36;
                        if (_cb.getChecked()) {
                            state = 29;
                        }
                        continue;
                    case 29:
                        state = 30;
                        continue;
                    case 30:
                        state = 35;
                        if (_f.equals("_photo")) {
                            state = 32;
                            continue;
                        }
                        state = 34;
                        continue;
                    case 32:
                        state = 35;
                        _dec.Put("photo", true);
                        continue;
                    case 34:
                        state = 35;
                        _tk = new List();
                        _tk = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _dec.Get("taken"));
                        _tk.Add(_f);
                        continue;
                    case 35:
                        state = 36;
                        continue;
                    case 36:
                        state = 39;
                        continue;
                    case 38:
                        state = 39;
                        // New and delete items have one row each, so apply is simply that row's
                        // tick.
                        _dec.Put("apply", _cb.getChecked());
                        continue;
                    case 39:
                        state = 63;
                        continue;
                    case 40:
                        state = 41;
                        _decisions = new List();
                        _decisions.Initialize();
                        continue;
                    case 41:
                        state = 44;
                        // Every item seen in the rows gets one decision, including those with
                        // apply false, so _apply receives the unticked choices too.
                        keyGroup = _byitem.Keys();
                        keyIndex = 0;
                        keyCount = keyGroup.getSize();
                        state = 64;
                        continue;
                    case 43:
                        state = 65;
                        _decisions.Add(_byitem.Get(_k));
                        continue;
                    case 44:
                        state = 45;
                        main._toast("Applying " + BA.NumberToString(_decisions.getSize()) + " decision"
                                + BA.ObjectToString(_decisions.getSize() == 1 ? "" : "s") + "...", "");
                        // The next state is set before returning so that the resume after the
                        // "complete" wait continues at state 66 with the apply result.
                        Common.WaitFor("complete", ba, this,
                                sharing._apply(this.parent._sourceid, this.parent._pid, _decisions));
                        state = 66;
                        return;
                    case 45:
                        state = 59;
                        if (_failed > 0) {
                            state = 47;
                            continue;
                        }
                        state = 58;
                        continue;
                    case 47:
                        state = 48;
                        _errs = new List();
                        _errs = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                (java.util.List) _res.Get("errors"));
                        _sb = new StringBuilderWrapper();
                        _sb.Initialize();
                        continue;
                    case 48:
                        state = 51;
                        errStep = 1;
                        // Lists at most the first 10 errors. For example, 14 errors list indexes
                        // 0–9 followed by "... and 4 more"; with no errors errLimit is -1 and none
                        // are listed.
                        errLimit = (int) Common.Min(9, _errs.getSize() - 1);
                        _i = 0;
                        state = 67;
                        continue;
                    case 50:
                        state = 68;
                        _sb.Append("\n").Append("  ").Append(BA.ObjectToString(_errs.Get(_i)));
                        continue;
                    case 51:
                        state = 56;
                        if (_errs.getSize() > 10) {
                            state = 53;
                        }
                        continue;
                    case 53:
                        state = 56;
                        _sb.Append("\n").Append("  ... and ").Append(BA.NumberToString(_errs.getSize() - 10))
                                .Append(" more");
                        continue;
                    case 56:
                        state = 59;
                        _a = new dialog();
                        _a._initialize(ba, "Some changes were not applied", "", 620.0);
                        // The warning shows the summary, the failure count and the listed errors
                        // in one alert.
                        _a._alertkind("warning",
                                _summary + "." + "\n" + "\n" + BA.NumberToString(_failed)
                                + " could not be applied - they stay in the list:" + _sb.ToString());
                        continue;
                    case 58:
                        state = 59;
                        main._toast("Done - " + _summary, "success");
                        continue;
                    case 59:
                        state = -1;
                        // Returns true even when some decisions failed, since the others were
                        // applied.
                        Common.ReturnFromResumableSub(this, true);
                        return;
                    case 60:
                        state = 4;
                        // General step test: with step 1 it runs while _i ≤ limit; a negative step
                        // would run down to the limit instead.
                        if (colStep > 0 && _i <= colLimit || colStep < 0 && _i >= colLimit) {
                            state = 3;
                        }
                        continue;
                    case 61:
                        state = 60;
                        _i = 0 + _i + colStep;
                        continue;
                    case 62:
                        state = 40;
                        if (rowIndex < rowCount) {
                            state = 19;
                            _row = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                    (java.util.Map) rowGroup.Get(rowIndex));
                        }
                        continue;
                    case 63:
                        state = 62;
                        rowIndex++;
                        continue;
                    case 64:
                        state = 44;
                        if (keyIndex < keyCount) {
                            state = 43;
                            _k = BA.ObjectToString(keyGroup.Get(keyIndex));
                        }
                        continue;
                    case 65:
                        state = 64;
                        keyIndex++;
                        continue;
                    case 66:
                        state = 45;
                        // result[0] is the apply result map, with failed, added, changed, deleted
                        // and errors.
                        _res = (Map) result[0];
                        _failed = (int) BA.ObjectToNumber(_res.Get("failed"));
                        // For example, added 2, changed 1 and deleted 0 give "2 added, 1 changed,
                        // 0 deleted", which is used in both the toast and the warning.
                        _summary = BA.ObjectToString(_res.Get("added")) + " added, "
                                + BA.ObjectToString(_res.Get("changed")) + " changed, "
                                + BA.ObjectToString(_res.Get("deleted")) + " deleted";
                        continue;
                    case 67:
                        state = 51;
                        if (errStep > 0 && _i <= errLimit || errStep < 0 && _i >= errLimit) {
                            state = 50;
                        }
                        continue;
                    case 68:
                        state = 67;
                        _i = 0 + _i + errStep;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }
}
