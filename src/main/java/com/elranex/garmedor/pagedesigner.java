/*
 * Implements the card designer page. It builds a three-column JavaFX view: element tools and a
 * layer list on the left, a zoomable canvas in the middle, and a properties panel on the right.
 * The canvas shows the template as the engine renders it, with a cardholder record merged in, and
 * the properties panel is rebuilt for whatever is selected. Each edit goes through _pushundo, then
 * changes the in-memory template map _tpl (sides "front" and "back", each holding an "elements"
 * list), then calls _markdirty and _render; JSON snapshots of _tpl provide undo and redo. Property
 * controls are registered by key in _propctl, and their change events feed _setprop;
 * _updatingprops silences those events while the panel is rebuilt. Opening a template binds its
 * data source, whose field names and records load asynchronously and then feed the record
 * navigator and the insert-field lists. _initialize must run before _activate, which uses up any
 * open request stored by _prepareopen.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.CheckboxWrapper;
import anywheresoftware.b4j.objects.ColorPickerWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FileChooserWrapper;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.ListViewWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.PaneWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;

/*
 * pagedesigner - the card designer: edits the elements of a template on the
 * front and back of the card, with a live preview of the cardholder records.
 */
public class pagedesigner extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    /**
     * Sub lookup table shared by every instance; the first innerInitialize fills it from this
     * class and later instances reuse it.
     */
    public static HashMap<String, Method> htSubs;
	//================  STATE  ================
    public Common __c = null;
    public JFX _fx = null;
    /**
     * Root HBox built by _initialize and handed to the host through _root.
     */
    public JavaObject _rootnode = null;
    /**
     * Template picker; its items run in the same order as _tplids.
     */
    public ComboBoxWrapper _cbtpl = null;
    public ComboBoxWrapper _cbzoom = null;
    public ComboBoxWrapper _cbrecord = null;
    /**
     * Template ids in the same order as the _cbtpl items, so a combo index maps straight to an id.
     */
    public List _tplids = null;
    /**
     * Record maps for the window currently shown in _cbrecord, index for index with its items.
     */
    public List _recordkeys = null;
    // the records of the bound source, unfiltered
    public List _allrecs = null;
    /**
     * Open request from _prepareopen; the Activate sub reads its "id", "rec" and "side" and then
     * replaces it with an uninitialized map, so each request is used once.
     */
    public Map _pendingopen = null;
    // _key of the cardholder to open on
    public String _pendingreckey = "";
    // _allrecs after the typed search
    public List _filteredrecs = null;
    // current record, 0-based, in _filteredrecs
    public int _recpos = 0;
    /**
     * Index in _filteredrecs of the first _cbrecord item; -1 forces the next _fillrecordcombo to
     * rebuild, and record-combo events are ignored while it is -1.
     */
    public int _combostart = 0;
    public TextInputControlWrapper.TextFieldWrapper _tfrecsearch = null;
    public LabelWrapper _lblrecpos = null;
    public ButtonWrapper _btnrecprev = null;
    public ButtonWrapper _btnrecnext = null;
    /**
     * Number of records the record combo holds at once; _class_globals sets it to 300.
     */
    public int _combo_window = 0;
    /**
     * Id of the open template; 0 means it is not stored, so _savechecked saves it as a new
     * template.
     */
    public int _tplid = 0;
    // working copy of the card, with "front" and "back" sides
    public Map _tpl = null;
    /**
     * "front" or "back"; selects which side map _elements, rendering and hit-testing work on.
     */
    public String _side = "";
    // selected element on the current side, -1 for none
    public int _selindex = 0;
    /**
     * Set by _markdirty, cleared when a template is opened or saved; drives the unsaved-changes
     * prompts and the subtitle.
     */
    public boolean _dirty = false;
    // record shown in the live preview
    public Map _previewrec = null;
    /**
     * Screen pixels per millimetre, recomputed by _render from the zoom; mouse positions are
     * divided by it to get card millimetres.
     */
    public double _pxpermm = 0.0;
    /**
     * Stack pane that holds the card shadow and the card pane, clipped to its own bounds.
     */
    public JavaObject _canvashost = null;
    /**
     * White rounded box behind the card, sized and styled in _render to the card's pixel size.
     */
    public JavaObject _shadowbox = null;
    /**
     * Time of the last status refresh during a drag; refreshes are held to one per 100 ms.
     */
    public long _laststatusupdate = 0L;
    /**
     * Pane that receives the canvas mouse events and keyboard focus; it holds _iv and the _ivdrag
     * overlay.
     */
    public PaneWrapper.ConcretePaneWrapper _cardpane = null;
    /**
     * Shows the rendered card side.
     */
    public ImageViewWrapper _iv = null;
    /**
     * Overlay showing only the element being moved; a move shifts it by translation instead of
     * re-rendering the card.
     */
    public ImageViewWrapper _ivdrag = null;
    /**
     * Time of the last full render during a resize; renders are held to one per 40 ms.
     */
    public long _lastdragrender = 0L;
    /**
     * Layer list; row 0 is the last element, so rows run in reverse element order.
     */
    public ListViewWrapper _lvlayers = null;
    /**
     * VBox the properties panel is built into.
     */
    public JavaObject _propsbox = null;
    /**
     * Property key to the control that edits it (text field, text area, combo or checkbox);
     * handlers compare the event sender with this entry to ignore controls left over from an
     * earlier rebuild. "_source" holds the data source combo.
     */
    public Map _propctl = null;
    // background chosen in the backgrounds dialog
    public String _pickedbg = "";
    public dialog _bgdialog = null;
    /**
     * Property key to its option list of "value" or "value|label" strings, index for index with
     * the combo items.
     */
    public Map _propopts = null;
    /**
     * Property key to the text field of each numeric row; used to find which one has focus for
     * arrow-key stepping.
     */
    public Map _propnum = null;
    /**
     * Property key to the colour picker of each colour row.
     */
    public Map _proppick = null;
    /**
     * Property key to the colour swatch node, updated as the colour text is typed.
     */
    public Map _propswatch = null;
    /**
     * Map the properties panel edits: the selected element, or the current side map when nothing
     * is selected.
     */
    public Map _target = null;
    // suppresses listener loops while the properties are rebuilt
    public boolean _updatingprops = false;
    /**
     * Set while the layer list is refilled or its selection is set from code, so
     * _layers_selectedindexchanged ignores the events this raises.
     */
    public boolean _updatinglayers = false;
    /**
     * Set while the template and record combos are filled from code, so their change events are
     * ignored; callers restore the previous value so nested loads work.
     */
    public boolean _loading = false;
    public ButtonWrapper _btnfront = null;
    public ButtonWrapper _btnback = null;
    public LabelWrapper _lblstatus = null;
    /**
     * Auto-fit hint label; replaced by an uninitialized wrapper on each rebuild, so _updatefithint
     * does nothing unless a text element in auto mode created it.
     */
    public LabelWrapper _lblfithint = null;
    /**
     * Last _fieldsig value; the properties panel is rebuilt for field changes only when this
     * changes.
     */
    public String _lastfieldsig = "";
    // data source backing this card
    public datasource _cardds = null;
    // source id _cardds is currently bound to
    public int _boundsourceid = 0;
    /**
     * Stored version "v" of the template when it was opened or last saved here; _savechecked
     * compares it with the database to detect saves by others.
     */
    public String _openedversion = "";
    /**
     * Source ids in the same order as the source combo items; entry 0 is 0, meaning the active
     * data source.
     */
    public List _sourceoptids = null;
    /**
     * JSON snapshots of _tpl, newest last, at most 100.
     */
    public List _undostack = null;
    /**
     * Snapshots popped by undo; any new _pushundo clears it.
     */
    public List _redostack = null;
    /**
     * Key and time of the last undo step; successive "prop:" edits of one key within 1.5 s reuse
     * that step.
     */
    public String _lastundokey = "";
    public long _lastundotime = 0L;
    /**
     * "" when idle, "move" or "resize" while a mouse drag is in progress; set on press and cleared
     * on release.
     */
    public String _dragmode = "";
    /**
     * Pointer position in mm at the press; drag offsets are measured from it.
     */
    public double _dragx = 0.0;
    public double _dragy = 0.0;
    /**
     * Element geometry at the press; each drag event applies the whole offset to these values, so
     * rounding does not build up across events.
     */
    public double _startx = 0.0;
    public double _starty = 0.0;
    public double _startw = 0.0;
    public double _starth = 0.0;
    /**
     * Set once the pointer has passed the 0.3 mm threshold; the undo step and dirty mark are taken
     * at that moment.
     */
    public boolean _dragmoved = false;
    // resize handle being dragged: nw n ne e se s sw w, or start / end of a line
    public String _draghandle = "";
    /**
     * Cursor name last applied to the card pane, so setCursor runs only when it changes.
     */
    public String _lastcursor = "";
    /**
     * Set after the scene key filter is installed, so _hookkeys installs it once per instance.
     */
    public boolean _keyshooked = false;
    public String _numeric = "";
    /**
     * Font names from the engine, offered in the text font combo.
     */
    public List _fonts = null;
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
     * Creates the FxBA on the first call only, shares the sub table across instances, then runs
     * class_globals: by reflection in shell mode, otherwise through raiseEvent2.
     */
    private void innerInitialize(BA ba) throws Exception {
        if (this.ba == null) {
            this.ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pagedesigner", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", pagedesigner.class).invoke(this, new Object[]{null});
        } else {
            this.ba.raiseEvent2(null, true, "class_globals", false);
        }
    }

    /**
     * Starts the Activate state machine; it runs until its first Sleep and then resumes on its
     * own.
     */
    public void _activate() throws Exception {
        new ResumableSub_Activate(this).resume(ba, null);
    }

    /**
     * Copies a picture chosen by the user into the backgrounds folder, logs it in the audit trail
     * and shows a toast.
     */
    public String _addbackgroundfile() throws Exception {
        FileChooserWrapper chooser = new FileChooserWrapper();
        chooser.Initialize();
        chooser.setTitle("Add a background picture");
        chooser.SetExtensionFilter("Images",
                Common.ArrayToList(new String[]{"*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"}));
        // An empty result means the chooser was cancelled.
        String picked = chooser.ShowOpen(main._mainform);
        if (picked.equals("")) {
            return "";
        }
        String dir = db._backgroundsdir();
        // Makes sure the "backgrounds" folder exists under the assets directory before the copy.
        File.MakeDir(db._assetsdir, "backgrounds");
        // Characters other than letters, digits, "_", "." and "-" become "_", e.g. "my pic
        // (1).png" becomes "my_pic__1_.png".
        String name = Regex.Replace("[^A-Za-z0-9_.-]", File.GetName(picked), "_");
        if (File.Exists(dir, name)) {
            // keep the existing background; prefix the copy with the time
            name = BA.NumberToString(DateTime.getNow()) + "_" + name;
        }
        String src = File.GetFileParent(picked);
        File.Copy(src, File.GetName(picked), dir, name);
        audit._rec("Designer", "Background added", name, picked);
        main._toast("Added to the backgrounds: " + name, "success");
        return "";
    }

    /**
     * Adds a chip or magnetic stripe, unless one already exists on either side; in that case it
     * switches to that side and selects it instead.
     */
    public String _addcardfeature(String type) throws Exception {
        // a card holds at most one of each feature: select the existing one
        for (String sideName : new String[]{"front", "back"}) {
            Map sideMap = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _tpl.Get(sideName));
            List sideElements = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    (java.util.List) sideMap.Get("elements"));
            // Scans the front first, then the back; the first element of the same type found wins.
            int last = sideElements.getSize() - 1;
            for (int i = 0; i <= last; i++) {
                Map element = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) sideElements.Get(i));
                if (db._nz(element.Get("type")).equals(type)) {
                    _showside(sideName);
                    _selectelement(i);
                    _refreshlayers();
                    main._toast(BA.ObjectToString(type.equals("chip") ? "This card already has its chip - selected it"
                            : "This card already has its magnetic stripe - selected it"), "");
                    return "";
                }
            }
        }
        Map element = _newelement(type);
        // The stripe goes on the back: _elements returns the list of the side being shown, so the
        // side must be switched before the add.
        if (type.equals("magstripe")) {
            _showside("back");
        }
        _pushundo("add");
        // Appended last, so the new element is drawn on top of the others.
        _elements().Add(element.getObject());
        _selindex = _elements().getSize() - 1;
        _markdirty();
        _render();
        _refreshlayers();
        _buildprops();
        if (type.equals("magstripe")) {
            main._toast("Magnetic stripe added to the back of the card - set the track data on the right", "");
        } else {
            main._toast("Chip added - set what to write on the right, then encode cards from Cardholders > Encode card",
                    "");
        }
        return "";
    }

    /**
     * Buttons use the "tool" event name, so clicks reach _tool_click with the element kind as the
     * tag.
     */
    public String _addtool(JavaObject box, String tag, String label, String icon) throws Exception {
        ButtonWrapper button = new ButtonWrapper();
        button.Initialize(ba, "tool");
        button.setTag(tag);
        ui._btn(button, label, icon, "tool-btn");
        ui._maxwidthinfinite(button.getObject());
        ui._add(box.getObject(), button.getObject());
        return "";
    }

    /**
     * Shared tail of undo and redo after _tpl has been replaced by a snapshot.
     */
    public String _afterhistory() throws Exception {
        // Clearing the key makes the next property edit start a new undo step instead of merging
        // into a restored one.
        _lastundokey = "";
        // The restored snapshot may name another data source, so the source is rebound only when
        // the id differs.
        if (_tplsourceid() != _boundsourceid) {
            _bindcardsource();
        }
        // The restored element list can be shorter than the current one; a selection past its end
        // is dropped.
        if (_selindex >= _elements().getSize()) {
            _selindex = -1;
        }
        _markdirty();
        _render();
        _refreshlayers();
        _buildprops();
        return "";
    }

    /**
     * Buttons use the "tb" event name; _tb_click sends the tags "al" to "ab" to _alignsel.
     */
    public String _alignbtn(JavaObject box, String tag, String icon, String tip) throws Exception {
        ButtonWrapper button = new ButtonWrapper();
        button.Initialize(ba, "tb");
        button.setTag(tag);
        ui._iconbtn(button, icon, tip);
        ui._add(box.getObject(), button.getObject());
        return "";
    }

    /**
     * Moves the selected element to a card edge or centre along one axis. With an 85.6 mm card and
     * w 30, "ac" gives x = 27.8 and "ar" gives x = 85.6 - 30 - 3 = 52.6.
     */
    public String _alignsel(String mode) throws Exception {
        Map element = _selel();
        if (!element.IsInitialized()) {
            main._toast("Select an element to align", "");
            return "";
        }
        _pushundo("align");
        double w = ui._todouble(element.Get("w"), 0.0);
        double h = ui._todouble(element.Get("h"), 0.0);
        // distance kept from the card edge, in mm
        double margin = 3.0;
        // al, ac and ar set x; at, am and ab set y; any other mode changes nothing, though an undo
        // step has already been pushed.
        switch (BA.switchObjectToInt(mode, "al", "ac", "ar", "at", "am", "ab")) {
            case 0:
                element.Put("x", margin);
                break;
            case 1:
                element.Put("x", (_cardw() - w) / 2.0);
                break;
            case 2:
                element.Put("x", _cardw() - w - margin);
                break;
            case 3:
                element.Put("y", margin);
                break;
            case 4:
                element.Put("y", (_cardh() - h) / 2.0);
                break;
            case 5:
                element.Put("y", _cardh() - h - margin);
                break;
            default:
                break;
        }
        _markdirty();
        _render();
        _syncgeometryfields();
        return "";
    }

    /**
     * Rebuilds _filteredrecs from _allrecs using the search box and picks which record to show.
     * "initial" is true after records load, when a pending cardholder key may choose the record.
     */
    public String _applyrecordfilter(boolean initial) throws Exception {
        String query = _tfrecsearch.getText().trim().toLowerCase(Common.stringLocale);
        Map current = new Map();
        // Keeps the record being shown, so the preview can stay on it if it still matches.
        if (!initial && _recpos >= 0 && _recpos < _filteredrecs.getSize()) {
            current = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _filteredrecs.Get(_recpos));
        }
        List matches = new List();
        matches.Initialize();
        BA.IterableList records = _allrecs;
        int size = records.getSize();
        for (int i = 0; i < size; i++) {
            Map rec = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) records.Get(i));
            if (query.equals("") || _recordmatches(rec, query)) {
                matches.Add(rec.getObject());
            }
        }
        _filteredrecs = matches;
        int showPos = 0;
        if (current.IsInitialized()) {
            // Looks for the kept record in the new result; if it is gone, the first match is
            // shown.
            int found = _filteredrecs.IndexOf(current.getObject());
            if (found >= 0) {
                showPos = found;
            }
        }
        // Only on the initial load: a cardholder requested through _prepareopen is looked up by
        // its "_key" field, and the result is written to the diagnostics log.
        if (initial && !_pendingreckey.equals("")) {
            int found = -1;
            int last = _filteredrecs.getSize() - 1;
            for (int i = 0; i <= last; i++) {
                Map rec = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _filteredrecs.Get(i));
                if (db._nz(rec.Get("_key")).equals(_pendingreckey)) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                showPos = found;
                diag._add("Designer",
                        "cardholder " + _pendingreckey + " on the card (" + BA.NumberToString(found + 1) + " of "
                        + BA.NumberToString(_filteredrecs.getSize()) + ")");
            } else {
                String firstKey = "";
                if (_filteredrecs.getSize() > 0) {
                    Map first = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _filteredrecs.Get(0));
                    firstKey = db._nz(first.Get("_key"));
                }
                diag._add("Designer",
                        "cardholder " + _pendingreckey + " is not among the "
                        + BA.NumberToString(_filteredrecs.getSize()) + " records of " + _cds()._name() + " (first key "
                        + firstKey + ")");
            }
        }
        // -1 cannot equal any window start, so _fillrecordcombo rebuilds its items for the new
        // result.
        _combostart = -1;
        // With no match, the preview falls back to the sample record and the navigator shows an
        // empty position.
        if (_filteredrecs.getSize() == 0) {
            _recpos = -1;
            _fillrecordcombo();
            _previewrec = db._samplerecord();
            _updaterecnav();
            _render();
        } else {
            _showrecord(showPos);
        }
        return "";
    }

    /**
     * Updates the element's geometry during a resize drag from the offset since the press, given
     * in card mm. Lines move one end point; boxes keep the edge opposite the dragged handle fixed,
     * even when rotated.
     */
    public String _applyresize(Map element, double dx, double dy) throws Exception {
        // The start point moves and w and h are recomputed so the end point (x+w, y+h) stays put;
        // w and h may turn negative for a line.
        if (_draghandle.equals("start")) {
            double x = _snap(_startx + dx);
            double y = _snap(_starty + dy);
            element.Put("x", x);
            element.Put("y", y);
            element.Put("w", _startx + _startw - x);
            element.Put("h", _starty + _starth - y);
            return "";
        }
        // The end point follows the snapped pointer, while the start stays at _startx, _starty.
        if (_draghandle.equals("end")) {
            element.Put("w", _snap(_startx + _startw + dx) - _startx);
            element.Put("h", _snap(_starty + _starth + dy) - _starty);
            return "";
        }
        // left, top, right and bottom are edge positions relative to the unrotated box at press
        // time; only the edges named in _draghandle move.
        double rotation = ui._todouble(element.Get("rotation"), 0.0);
        // pointer movement in the element's own (unrotated) axes
        double localDx = dx * Common.CosD(-rotation) - dy * Common.SinD(-rotation);
        double localDy = dx * Common.SinD(-rotation) + dy * Common.CosD(-rotation);
        double left = 0.0;
        double top = 0.0;
        double right = _startw;
        double bottom = _starth;
        if (_draghandle.contains("w")) {
            left = localDx;
        }
        if (_draghandle.contains("e")) {
            right = _startw + localDx;
        }
        if (_draghandle.contains("n")) {
            top = localDy;
        }
        if (_draghandle.contains("s")) {
            bottom = _starth + localDy;
        }
        // Snapping happens only at zero rotation, when the local edges line up with the card axes
        // that _snap rounds.
        if (rotation == 0.0) {
            if (_draghandle.contains("w")) {
                left = _snap(_startx + left) - _startx;
            }
            if (_draghandle.contains("e")) {
                right = _snap(_startx + right) - _startx;
            }
            if (_draghandle.contains("n")) {
                top = _snap(_starty + top) - _starty;
            }
            if (_draghandle.contains("s")) {
                bottom = _snap(_starty + bottom) - _starty;
            }
        }
        // Keeps each side at least 0.5 mm by moving the edge being dragged, e.g. dragging "w" past
        // the right edge stops with left = right - 0.5.
        double minSize = 0.5;
        if (right - left < minSize) {
            if (_draghandle.contains("w")) {
                left = right - minSize;
            } else {
                right = left + minSize;
            }
        }
        if (bottom - top < minSize) {
            if (_draghandle.contains("n")) {
                top = bottom - minSize;
            } else {
                bottom = top + minSize;
            }
        }
        // move the centre back into card axes so the opposite edge stays put
        double offX = (left + right) / 2.0 - _startw / 2.0;
        double offY = (top + bottom) / 2.0 - _starth / 2.0;
        // Example at rotation 0 with handle "se", _startw 30 and a local dx of 2.3: right = 32.3
        // and offX = 16.15 - 15 = 1.15, so centerX = _startx + 16.15 and x = centerX - 16.15 =
        // _startx; the left edge holds.
        double centerX = _startx + _startw / 2.0 + offX * Common.CosD(rotation) - offY * Common.SinD(rotation);
        double centerY = _starty + _starth / 2.0 + offX * Common.SinD(rotation) + offY * Common.CosD(rotation);
        double w = right - left;
        double h = bottom - top;
        element.Put("x", centerX - w / 2.0);
        element.Put("y", centerY - h / 2.0);
        element.Put("w", w);
        element.Put("h", h);
        return "";
    }

    /**
     * Stores the clicked tile's file name and closes the backgrounds dialog; _pbglib_click reads
     * _pickedbg after _show returns.
     */
    public String _bgtile_click() throws Exception {
        ButtonWrapper tile = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(),
                (Button) Common.Sender(ba));
        _pickedbg = BA.ObjectToString(tile.getTag());
        _bgdialog._window().Close();
        return "";
    }

    /**
     * Step used with Shift (arrow keys) and passed to the wheel stepper; the listed keys have
     * fixed steps, others use ten times _stepfor, e.g. "x" 0.5 becomes 5.
     */
    public double _bigstepfor(String prop) throws Exception {
        switch (BA.switchObjectToInt(prop, "rotation", "shadowAngle", "shadowOpacity")) {
            case 0:
                return 15.0;
            case 1:
                return 45.0;
            case 2:
                return 20.0;
            default:
                return _stepfor(prop) * 10.0;
        }
    }

    /**
     * Binds the template's data source, then starts the field-name and record loads; both return
     * at their WaitFor and finish later.
     */
    public String _bindcardsource() throws Exception {
        _boundsourceid = _tplsourceid();
        _cardds = main._datafor(_boundsourceid);
        _loadcardfields();
        _loadrecords();
        return "";
    }

    /**
     * Rebuilds the properties panel with _updatingprops set, so building controls does not write
     * back to the template; an error is logged and the flag is still cleared.
     */
    public String _buildprops() throws Exception {
        _updatingprops = true;
        try {
            _buildpropsinner();
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("033030149", "BuildProps: " + Common.LastException(ba).getMessage(), 0);
        }
        _updatingprops = false;
        return "";
    }

/**
 * Clears all control registries and fills the panel for the selection: with nothing selected it
 * edits the card side (data source, background, template info), otherwise it shows the rows for
 * the element type, then position, behaviour and delete.
 */
public String  _buildpropsinner() throws Exception{
Map _el = null;
String _type = "";
LabelWrapper _l = null;
List _li = null;
String[] _arr = null;
int _i = 0;
String _k = "";
TextInputControlWrapper.TextFieldWrapper _tf = null;
String _fit = "";
String _sizecap = "";
JavaObject _sizectl = null;
JavaObject _row = null;
Object _ctl = null;
BA.IterableList _names = null;
int _size = 0;
String _f = "";
ButtonWrapper _del = null;
ButtonWrapper _b = null;
_updatingprops = __c.True;
// Clearing the registries with the panel means events from old controls fail the sender check and
// are ignored.
_ui._clear(_propsbox.getObject());
_propctl.Clear();
_propopts.Clear();
_propnum.Clear();
_proppick.Clear();
_propswatch.Clear();
// Reset to an uninitialized label, so _updatefithint stays quiet unless the auto-fit branch below
// creates one.
_lblfithint = new LabelWrapper();
_el = new Map();
_el = _selel();
if (_el.IsInitialized()==__c.False) { 
 // nothing selected: edit the current card side itself
_target = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(),(java.util.Map)(_tpl.Get((Object)(_side)))));
_ui._add(_propsbox.getObject(),_ui._lbl("CARD DATA","panel-title").getObject());
// Data source combo; its selection handler changes the template's "sourceId".
_row1("Data source (fields + preview records)",_psourcecombo().getObject());
_l = new LabelWrapper();
_l = _ui._lbl(BA.NumberToString(_cds()._fieldnames().getSize())+" data fields from "+"\""+_cds()._name()+"\""+" - used by Insert data field and when printing this card.","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
_ui._add(_propsbox.getObject(),_ui._lbl(BA.ObjectToString(_side.equals("front") ? "FRONT" : "BACK")+" BACKGROUND","panel-title").getObject());
// In this branch _target is the side map, so these controls edit the side's bgColor, bgColor2 and
// the other background keys.
_row2("Colour",_pcolour("bgColor"),"Gradient to",_pcolour("bgColor2"));
_row1("Background image",_pfile("bgImage"));
_li = __c.ArrayToList(new Object[]{(Object)("cover|Fill the card (crop edges)"),(Object)("contain|Whole picture"),(Object)("stretch|Stretch to the card")});
_row2("Fit",_pcombo("bgFit",_li,__c.False),"Size %",_pnum("bgScale"));
_row2("Move right (mm)",_pnum("bgX"),"Move down (mm)",_pnum("bgY"));
 // key|default value shown as the field's prompt
_arr = new String[]{"bgScale|100","bgX|0","bgY|0"};
{
final int step4 = 1;
final int limit4 = (int) (_arr.length-1);
_i = (int) (0) ;
for (;_i <= limit4 ;_i = _i + step4 ) {
_k = _arr[_i].substring((int) (0),_arr[_i].indexOf("|"));
_tf = new TextInputControlWrapper.TextFieldWrapper();
// The three fields were registered in _propctl by the _pnum calls above, so they exist when the
// prompts are set.
_tf = (TextInputControlWrapper.TextFieldWrapper)(AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(),(TextField)(_propctl.Get((Object)(_k)))));
_tf.setPromptText(_arr[_i].substring((int) (_arr[_i].indexOf("|")+1)));
 }
};
_ui._add(_propsbox.getObject(),_ui._lbl("TEMPLATE","panel-title").getObject());
_l = new LabelWrapper();
_l = _ui._lbl(BA.ObjectToString(_tpl.Get((Object)("name")))+__c.CRLF+__c.NumberFormat2(_cardw(),(int) (1),(int) (2),(int) (0),__c.False)+" x "+__c.NumberFormat2(_cardh(),(int) (1),(int) (2),(int) (0),__c.False)+" mm"+__c.CRLF+"Double-sided: "+BA.ObjectToString(_db._istrue(_tpl.Get((Object)("duplex"))) ? "yes" : "no"),"muted");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
_l = new LabelWrapper();
_l = _ui._lbl("Click an element on the card to edit it, or add one from the left. Use {FieldName} in any text, barcode or QR data to merge cardholder data.","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
_updatingprops = __c.False;
// The card-side panel ends here; the element rows below need a selected element.
if (true) return "";
 };
// _target must be set before any row is built, because _pcheck, _pcombo, _valstr and _clampprop
// all read it.
_target = _el;
_type = BA.ObjectToString(_el.Get((Object)("type")));
_row1("Name",_ptext("name",__c.False));
switch (BA.switchObjectToInt(_type,"text","photo","logo","image","barcode","qr","rect","ellipse","line","magstripe","chip")) {
case 0: {
_row1("Text  (use {Field} to merge)",_ptext("text",__c.True));
_row1("",_pinsertfield("text"));
_row1("Font",_pcombo("font",_fonts,__c.True));
// _valstr maps the older "shrink" flag, so old elements show "fixed" or "shrink" here.
_fit = _valstr("textFit");
_sizecap = "Size (pt)";
if ((_fit).equals("shrink")) { 
_sizecap = "Max size (pt)";};
_sizectl = new JavaObject();
// _pnum returns the row node; it is wrapped so it can be disabled in auto mode.
_sizectl = (JavaObject)(AbsObjectWrapper.ConvertToWrapper(new JavaObject(),_pnum("size")));
 // auto-fit picks the size itself
if ((_fit).equals("auto")) { 
_sizectl.RunMethod("setDisable",new Object[]{(Object)(__c.True)});};
_li = __c.ArrayToList(new Object[]{(Object)("fixed|Fixed size"),(Object)("shrink|Shrink to fit"),(Object)("auto|Auto-fit box")});
_row2("Text size",_pcombo("textFit",_li,__c.False),_sizecap,_sizectl.getObject());
// The hint label is created only in auto mode and filled from the engine right away.
if ((_fit).equals("auto")) { 
_lblfithint = _ui._lbl("","muted small");
_ui._add(_propsbox.getObject(),(Object)(_lblfithint.getObject()));
_updatefithint();
 };
_row2("Colour",_pcolour("color"),"Outline colour",_pcolour("outline"));
_row = new JavaObject();
_row = _ui._newhbox(10.0);
_ui._add(_row.getObject(),(Object)(_pcheck("bold","Bold").getObject()));
_ui._add(_row.getObject(),(Object)(_pcheck("italic","Italic").getObject()));
_ui._add(_row.getObject(),(Object)(_pcheck("underline","Underline").getObject()));
_ui._add(_propsbox.getObject(),(Object)(_row.getObject()));
_ctl = _pcombo("align",__c.ArrayToList(new Object[]{(Object)("left"),(Object)("center"),(Object)("right")}),__c.False);
_row2("Align",_ctl,"Vertical",_pcombo("valign",__c.ArrayToList(new Object[]{(Object)("top"),(Object)("middle"),(Object)("bottom")}),__c.False));
_row = new JavaObject();
_row = _ui._newhbox(10.0);
_ui._add(_row.getObject(),(Object)(_pcheck("wrap","Wrap").getObject()));
_ui._add(_row.getObject(),(Object)(_pcheck("upper","CAPS").getObject()));
_ui._add(_propsbox.getObject(),(Object)(_row.getObject()));
_row2("Background",_pcolour("bgColor"),"Corner radius",_pnum("radius"));
_row2("Letter spacing",_pnum("spacing"),"Line spacing",_pnum("lineSpacing"));
_row2("Padding (mm)",_pnum("padding"),"",__c.Null);
 break; }
case 1: {
// allowcustom lets a field name typed into an older element appear even though only "Photo" is
// listed.
_row1("Photo field",_pcombo("field",__c.ArrayToList(new Object[]{(Object)("Photo")}),__c.True));
_ctl = _pcombo("fit",__c.ArrayToList(new Object[]{(Object)("cover"),(Object)("contain"),(Object)("stretch")}),__c.False);
_row2("Fit",_ctl,"Shape",_pcombo("shape",__c.ArrayToList(new Object[]{(Object)("rect"),(Object)("circle")}),__c.False));
_row2("Corner radius",_pnum("radius"),"Border width",_pnum("borderWidth"));
_row1("Border colour",_pcolour("borderColor"));
_ui._add(_propsbox.getObject(),(Object)(_pcheck("grayscale","Black & white").getObject()));
 break; }
case 2: 
case 3: {
_row1("Image file",_pfile("src"));
_ctl = _pcombo("fit",__c.ArrayToList(new Object[]{(Object)("contain"),(Object)("cover"),(Object)("stretch")}),__c.False);
_row2("Fit",_ctl,"Shape",_pcombo("shape",__c.ArrayToList(new Object[]{(Object)("rect"),(Object)("circle")}),__c.False));
_row2("Corner radius",_pnum("radius"),"Border width",_pnum("borderWidth"));
_row1("Border colour",_pcolour("borderColor"));
_ui._add(_propsbox.getObject(),(Object)(_pcheck("grayscale","Black & white").getObject()));
 break; }
case 4: {
_li = new List();
_li.Initialize();
_li.AddAll(__c.ArrayToList(new Object[]{(Object)("CODE128"),(Object)("CODE39"),(Object)("EAN13")}));
 // 2D symbologies need ZXing
if (BA.ObjectToBoolean(_main._eng.RunMethod("zxingAvailable",(Object[])(__c.Null)))) { 
// The 2D formats are added only when the engine reports it can encode them.
_li.AddAll(__c.ArrayToList(new Object[]{(Object)("DATA_MATRIX"),(Object)("PDF_417"),(Object)("AZTEC")}));};
_row1("Symbology",_pcombo("format",_li,__c.False));
_row1("Data",_ptext("data",__c.False));
_row1("",_pinsertfield("data"));
_row2("Bar colour",_pcolour("color"),"Background",_pcolour("bg"));
_ui._add(_propsbox.getObject(),(Object)(_pcheck("showText","Show human-readable text").getObject()));
 break; }
case 5: {
_row1("Data (text, URL, vCard...)",_ptext("data",__c.True));
_row1("",_pinsertfield("data"));
// Each option is "value|label"; only the letter before "|" is stored in "ecc".
_li = __c.ArrayToList(new Object[]{(Object)("L|L - 7%"),(Object)("M|M - 15%"),(Object)("Q|Q - 25%"),(Object)("H|H - 30% (logo overlay)")});
_row1("Error correction",_pcombo("ecc",_li,__c.False));
_row2("Colour",_pcolour("color"),"Background",_pcolour("bg"));
 break; }
case 6: 
case 7: {
_row2("Fill",_pcolour("fill"),"Gradient to",_pcolour("fill2"));
_row2("Border",_pcolour("stroke"),"Border width",_pnum("strokeWidth"));
if ((_type).equals("rect")) { 
_row1("Corner radius (mm)",_pnum("radius"));};
_ui._add(_propsbox.getObject(),_ui._lbl("SHADOW","panel-title").getObject());
_ui._add(_propsbox.getObject(),(Object)(_pcheck("shadow","Drop shadow").getObject()));
// Shadow rows appear only when shadow is on; toggling the checkbox rebuilds the panel through
// _pchk_checkedchange.
if (_db._istrue(_el.Get((Object)("shadow")))) { 
_row2("Shadow colour",_pcolour("shadowColor"),"Opacity %",_pnum("shadowOpacity"));
_row2("Distance (mm)",_pnum("shadowDistance"),"Angle (\u00b0)",_pnum("shadowAngle"));
_row2("Softness (mm)",_pnum("shadowBlur"),"Thickness (mm)",_pnum("shadowSize"));
_l = new LabelWrapper();
_l = _ui._lbl("Angle: where the shadow falls - 0\u00b0 right, 45\u00b0 down-right, 90\u00b0 down, 180\u00b0 left, 270\u00b0 up (it stays there when the shape is rotated). Thickness spreads the shadow past the shape's edge; softness blurs its edge (0 = sharp).","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
 };
 break; }
case 8: {
_row2("Colour",_pcolour("stroke"),"Thickness (mm)",_pnum("strokeWidth"));
 break; }
case 9: {
_ui._add(_propsbox.getObject(),(Object)(_pcheck("enabled","Encode this stripe when printing").getObject()));
_li = __c.ArrayToList(new Object[]{(Object)("H|HiCo (2750 Oe) - most cards"),(Object)("L|LoCo (300 Oe)")});
_row1("Coercivity",_pcombo("coercivity",_li,__c.False));
_row1("Track 1  (letters and numbers, max 76)",_ptext("t1",__c.False));
_row1("",_pinsertfield("t1"));
_row1("Track 2  (numbers only, max 37)",_ptext("t2",__c.False));
_row1("",_pinsertfield("t2"));
_row1("Track 3  (numbers only, max 104)",_ptext("t3",__c.False));
_row1("",_pinsertfield("t3"));
_ui._add(_propsbox.getObject(),(Object)(_pcheck("sentinels","Add ISO start / end sentinels").getObject()));
_l = new LabelWrapper();
_l = _ui._lbl("e.g. Track 1 {EmployeeID}^{LastName}/{FirstName}, Track 2 {CardNumber}. The printer encodes the stripe while the card prints: turn on Magnetic Encoding in the printer driver's Printing Preferences, otherwise the track data prints on the card as text.","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
 break; }
case 10: {
_ui._add(_propsbox.getObject(),(Object)(_pcheck("enabled","Write data to the chip when encoding").getObject()));
_row1("Data to write  (use {Field} to merge)",_ptext("data",__c.False));
_row1("",_pinsertfield("data"));
_li = __c.ArrayToList(new Object[]{(Object)("text|Text (UTF-8)"),(Object)("hex|Hex bytes")});
_row1("Data format",_pcombo("dataFormat",_li,__c.False));
_ui._add(_propsbox.getObject(),_ui._lbl("MIFARE CLASSIC","panel-title").getObject());
_ctl = _pnum("sector");
_row2("Start sector",_ctl,"Key",_pcombo("keyType",__c.ArrayToList(new Object[]{(Object)("A|Key A"),(Object)("B|Key B")}),__c.False));
_row1("Key (12 hex digits - new cards FFFFFFFFFFFF)",_ptext("key",__c.False));
_l = new LabelWrapper();
_l = _ui._lbl("MIFARE Classic: written from this sector on (never block 0 or the key blocks). NTAG / Ultralight: written as an NFC text record that phones can read. DESFire, iCLASS and 125 kHz prox: the card number (UID) is captured, nothing is written. Encode cards from Cardholders > Encode card.","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
 break; }
default:
 break;
}
;
// Every type except the stripe and chip gets alignment, geometry, rotation, opacity, visibility,
// lock, print and delete rows.
if (!(_type).equals("magstripe") && !(_type).equals("chip")) { 
_ui._add(_propsbox.getObject(),_ui._lbl("POSITION (mm)","panel-title").getObject());
_row = new JavaObject();
_row = _ui._newhbox(4.0);
_alignbtn(_row,"al","alignleft","Align left");
_alignbtn(_row,"ac","aligncenter","Centre horizontally");
_alignbtn(_row,"ar","alignright","Align right");
_alignbtn(_row,"at","aligntop","Align top");
_alignbtn(_row,"am","alignmiddle","Centre vertically");
_alignbtn(_row,"ab","alignbottom","Align bottom");
_ui._add(_propsbox.getObject(),(Object)(_row.getObject()));
_row2("X",_pnum("x"),"Y",_pnum("y"));
_row2("Width",_pnum("w"),"Height",_pnum("h"));
_row2("Rotation",_pnum("rotation"),"Opacity 0-1",_pnum("opacity"));
_ui._add(_propsbox.getObject(),_ui._lbl("BEHAVIOUR","panel-title").getObject());
_li = new List();
_li.Initialize();
// Empty value means always visible; the other entries store the field name the element depends on.
_li.Add((Object)("|Always show"));
_names = _cds()._fieldnames();
_size = _names.getSize();
{
final int step88 = 1;
final int limit88 = (int) (_size-1);
_i = (int) (0) ;
for (;_i <= limit88 ;_i = _i + step88 ) {
// One option per field of the bound source, e.g. "Photo|Only if Photo has a value".
_f = BA.ObjectToString(_names.Get(_i));
_li.Add((Object)(_f+"|Only if "+_f+" has a value"));
 }
};
_row1("Visibility",_pcombo("visibleIf",_li,__c.False));
_row = new JavaObject();
_row = _ui._newhbox(10.0);
_ui._add(_row.getObject(),(Object)(_pcheck("locked","Locked").getObject()));
_ui._add(_row.getObject(),(Object)(_pcheck("noPrint","Guide only (don't print)").getObject()));
_ui._add(_propsbox.getObject(),(Object)(_row.getObject()));
_del = new ButtonWrapper();
_del.Initialize(ba,"layerbtn");
_del.setTag((Object)("del"));
_ui._btn(_del,"Delete element","delete","btn-ghost");
_ui._add(_propsbox.getObject(),(Object)(_del.getObject()));
_updatingprops = __c.False;
// The stripe and chip rows below are skipped for every other type.
if (true) return "";
 };
 // magstripe and chip: position only
_ui._add(_propsbox.getObject(),_ui._lbl("POSITION (mm)","panel-title").getObject());
// The chip gets free geometry, while the stripe offers only the axis across the card's long side.
if ((_type).equals("chip")) { 
_row2("X",_pnum("x"),"Y",_pnum("y"));
_row2("Width",_pnum("w"),"Height",_pnum("h"));
_l = new LabelWrapper();
_l = _ui._lbl("The chip is inside the card: this box only marks it in the designer and is never printed.","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
 }else {
 // the stripe runs along the card's longer side
if (_cardw()>=_cardh()) { 
_row2("From top edge",_pnum("y"),"Height",_pnum("h"));
 }else {
_row2("From left edge",_pnum("x"),"Width",_pnum("w"));
 };
_b = new ButtonWrapper();
_b.Initialize(ba,"pmagiso");
_ui._btn(_b,"Standard ISO position","refresh","");
_ui._add(_propsbox.getObject(),(Object)(_b.getObject()));
_l = new LabelWrapper();
_l = _ui._lbl("Shown on the card preview, never printed. ISO 7811: 5.54 to 15.82 mm in from the edge.","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
 };
// The stripe and chip panels have just Locked and Delete as behaviour controls.
_ui._add(_propsbox.getObject(),(Object)(_pcheck("locked","Locked").getObject()));
_del = new ButtonWrapper();
_del.Initialize(ba,"layerbtn");
_del.setTag((Object)("del"));
_ui._btn(_del,"Delete element","delete","btn-ghost");
_ui._add(_propsbox.getObject(),(Object)(_del.getObject()));
_updatingprops = __c.False;
return "";
}

/**
 * A double click with a text element selected moves focus to its text box; other element types
 * have no "text" control and are left alone.
 */
public String _canvas_mouseclicked(NodeWrapper.MouseEventWrapper _e) throws Exception{
JavaObject _tf = null;
if (_e.getClickCount()==2 && _propctl.ContainsKey((Object)("text"))) { 
_tf = (JavaObject)(AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _propctl.Get((Object)("text"))));
_tf.RunMethod("requestFocus",(Object[])(Common.Null));
 };
return "";
}
/**
 * Drag handler: converts the pointer to card mm, starts the undo step once past a small threshold,
 * then moves via the overlay or resizes with throttled renders.
 */
public String  _canvas_mousedragged(NodeWrapper.MouseEventWrapper _e) throws Exception{
Map _sel = null;
double _dxmm = 0;
double _dymm = 0;
double _nx = 0;
double _ny = 0;
if ((_dragmode).equals("")) { 
if (true) return "";};
_sel = _selel();
if (_sel.IsInitialized()==__c.False) { 
if (true) return "";};
// Offset in mm from the press, e.g. pointer x 400 px at 8 px/mm is 50 mm; minus a press at 47.5 mm
// gives 2.5 mm.
_dxmm = _e.getX()/(double)_pxpermm-_dragx;
_dymm = _e.getY()/(double)_pxpermm-_dragy;
if (_dragmoved==__c.False) { 
 //ignore tiny movements so a plain click does not count as a drag
if (Common.Abs(_dxmm)<0.3 && Common.Abs(_dymm)<0.3) { 
if (true) return "";};
// The single undo snapshot for the whole drag is taken here, before the first change.
_pushundo("drag");
_dragmoved = __c.True;
_markdirty();
if ((_dragmode).equals("move")) { 
 //the moved element is drawn on its own image view on top of the rest
_renderinto(_iv,"without",_selindex,(double) (_pxpermm*1.5));
// The base image shows every element but the moved one, and the overlay shows only that element,
// both at 1.5 times the display scale.
_renderinto(_ivdrag,"only",_selindex,(double) (_pxpermm*1.5));
_ivdrag.setVisible(__c.True);
 };
 };
if ((_dragmode).equals("move")) { 
// Position comes from the press position plus the offset, snapped to 0.25 mm.
_nx = _snap(_startx+_dxmm);
_ny = _snap(_starty+_dymm);
 //a magnetic stripe only moves across the card's long side
if (_db._nz(_sel.Get((Object)("type"))).equals("magstripe")) {
if (_cardw()>=_cardh()) { 
_nx = _startx;}
else {
_ny = _starty;};};
_sel.Put((Object)("x"),(Object)(_nx));
_sel.Put((Object)("y"),(Object)(_ny));
// The overlay is shifted by the snapped pixel offset, so the card is not re-rendered while moving.
_ui._j(_ivdrag.getObject()).RunMethod("setTranslateX",new Object[]{(Object)((_nx-_startx)*_pxpermm)});
_ui._j(_ivdrag.getObject()).RunMethod("setTranslateY",new Object[]{(Object)((_ny-_starty)*_pxpermm)});
 }
else {
// A resize changes w and h, so the whole card is re-rendered into _iv at display scale.
_applyresize(_sel,_dxmm,_dymm);
 //throttle full re-renders while resizing
if (DateTime.getNow()-_lastdragrender>40) { 
_lastdragrender = DateTime.getNow();
_renderinto(_iv,"all",(int) (-1),_pxpermm);
 };
 };
// The status line with the live x, y, w, h is refreshed at most every 100 ms.
if (DateTime.getNow()-_laststatusupdate>100) { 
_laststatusupdate = DateTime.getNow();
_updatestatus();
 };
return "";
}
/**
 * Picks the cursor from what is under the pointer: a resize cursor over a handle of the selected
 * unlocked element, MOVE over its body, DEFAULT elsewhere.
 */
public String  _canvas_mousemoved(NodeWrapper.MouseEventWrapper _e) throws Exception{
String _want = "";
Map _sel = null;
double _mxmm = 0;
double _mymm = 0;
 //drags handle the cursor themselves
if ((_dragmode).equals("") == false) { 
if (true) return "";};
_want = "DEFAULT";
_sel = _selel();
if (_sel.IsInitialized() && _db._istrue(_sel.Get((Object)("locked")))==__c.False) { 
_mxmm = _e.getX()/(double)_pxpermm;
_mymm = _e.getY()/(double)_pxpermm;
// Opposite corners and opposite edges share one cursor, as they resize along the same axis; line
// ends use a crosshair.
switch (BA.switchObjectToInt(_handleat(_sel,_mxmm,_mymm),"nw","se","ne","sw","n","s","e","w","start","end")) {
case 0:
case 1:
_want = "NW_RESIZE";
 break;
case 2:
case 3:
_want = "NE_RESIZE";
 break;
case 4:
case 5:
_want = "N_RESIZE";
 break;
case 6:
case 7:
_want = "E_RESIZE";
 break;
case 8:
case 9:
_want = "CROSSHAIR";
 break;
default:
// Away from any handle, the engine's hitTest returns the topmost element under the pointer; MOVE
// is shown only when that is the selection.
if ((int)(BA.ObjectToNumber(main._eng.RunMethod("hitTest",new Object[]{_tpl.getObject(),(Object)(_side),(Object)(_mxmm),(Object)(_mymm),(Object)(_previewrec.getObject())})))==_selindex) { 
_want = "MOVE";
 };
 break;
}
;
 };
// setCursor runs only when the wanted cursor changes.
if ((_want).equals(_lastcursor) == false) { 
_lastcursor = _want;
_ui._j(_cardpane.getObject()).RunMethod("setCursor",new Object[]{_ui._enumvalue("javafx.scene.Cursor",_want)});
 };
return "";
}
/**
 * Press handler: a handle of the selected unlocked element starts a resize, otherwise the element
 * under the pointer is selected and, unless locked, starts a move; the starting geometry is stored
 * for the drag.
 */
public String  _canvas_mousepressed(NodeWrapper.MouseEventWrapper _e) throws Exception{
double _mxmm = 0;
double _mymm = 0;
Map _sel = null;
int _hit = 0;
// Focus on the card pane lets the scene key filter treat the card as focused for shortcuts.
_ui._j(_cardpane.getObject()).RunMethod("requestFocus",(Object[])(Common.Null));
_mxmm = _e.getX()/(double)_pxpermm;
_mymm = _e.getY()/(double)_pxpermm;
_dragmode = "";
_dragmoved = __c.False;
_draghandle = "";
 //a handle of the selected, unlocked element starts a resize
_sel = _selel();
if (_sel.IsInitialized() && _db._istrue(_sel.Get((Object)("locked")))==__c.False) { 
_draghandle = _handleat(_sel,_mxmm,_mymm);
if ((_draghandle).equals("") == false) { 
_dragmode = "resize";};
 };
if ((_dragmode).equals("")) { 
// The engine hit-tests the current side with the preview record, so merged content sizes count.
_hit = (int)(BA.ObjectToNumber(main._eng.RunMethod("hitTest",new Object[]{_tpl.getObject(),(Object)(_side),(Object)(_mxmm),(Object)(_mymm),(Object)(_previewrec.getObject())})));
if (_hit!=_selindex) { 
_selindex = _hit;
_render();
_synclayerselection();
_buildprops();
_ui._j(_cardpane.getObject()).RunMethod("requestFocus",(Object[])(Common.Null));
 };
// A press on empty space leaves _selindex at -1 and starts no drag. A locked element is selected
// but not moved.
if (_selindex>=0 && _db._istrue(_selel().Get((Object)("locked")))==__c.False) { 
_dragmode = "move";};
 };
// Stores the press point and geometry that _applyresize and the move branch measure from.
if ((_dragmode).equals("") == false) { 
_sel = _selel();
_dragx = _mxmm;
_dragy = _mymm;
_startx = _ui._todouble(_sel.Get((Object)("x")),(double) (0));
_starty = _ui._todouble(_sel.Get((Object)("y")),(double) (0));
_startw = _ui._todouble(_sel.Get((Object)("w")),(double) (0));
_starth = _ui._todouble(_sel.Get((Object)("h")),(double) (0));
 };
return "";
}
/**
 * Only a drag that passed the movement threshold re-renders the full card (hiding the overlay) and
 * copies the final geometry into the fields.
 */
public String  _canvas_mousereleased(NodeWrapper.MouseEventWrapper _e) throws Exception{
boolean _wasdrag = false;
_wasdrag = (((_dragmode).equals("") == false) && _dragmoved);
_dragmode = "";
if (_wasdrag) { 
_render();
_syncgeometryfields();
 };
return "";
}
/**
 * Falls back to 53.98 mm when the template has no usable "heightMm"; the CR80 choice in
 * _templateprops uses the same value.
 */
public double  _cardh() throws Exception{
if (true) return _ui._todouble(_tpl.Get((Object)("heightMm")),53.98);
return 0;
}
/**
 * Falls back to 85.6 mm, the CR80 width in _templateprops.
 */
public double  _cardw() throws Exception{
if (true) return _ui._todouble(_tpl.Get((Object)("widthMm")),85.6);
return 0;
}
/**
 * An unbound card source falls back to the main data source, so callers always get a datasource.
 */
public datasource  _cds() throws Exception{
if (_cardds.IsInitialized()==__c.False) { 
_cardds = main._ds;};
if (true) return _cardds;
return null;
}
/**
 * Clamps a numeric property to its allowed range, e.g. "opacity" 1.4 gives 1, "sector" 40.6 rounds
 * to 41 and gives 39, "bgScale" 2 gives 5. _pnum also calls it with ±1000000 to read each key's
 * limits.
 */
public double  _clampprop(String _k,double _v) throws Exception{
boolean _isline = false;
// Reads _target, so results depend on the element the panel is editing.
_isline = (_target.IsInitialized() && _db._nz(_target.Get((Object)("type"))).equals("line"));
switch (BA.switchObjectToInt(_k,"w","h","size","sector","bgScale","opacity","shadowOpacity","shadowDistance","shadowBlur","shadowSize","rotation","shadowAngle","x","y","spacing")) {
case 0:
case 1:
// A line stores its end offset in w and h, which may be zero or negative, so it is not clamped.
if (_isline) { 
if (true) return _v;};
if (true) return Common.Max(0.5,_v);
 case 2:
if (true) return Common.Max(1.0,_v);
 case 3:
if (true) return Common.Max(1.0,Common.Min(39.0,Common.Round(_v)));
 case 4:
if (true) return Common.Max(5.0,Common.Min(1000.0,_v));
 case 5:
if (true) return Common.Max(0.0,Common.Min(1.0,_v));
 case 6:
if (true) return Common.Max(0.0,Common.Min(100.0,_v));
 case 7:
case 8:
case 9:
if (true) return Common.Max(0.0,Common.Min(20.0,_v));
 case 10:
case 11:
// Values past a full turn are shifted by one turn, e.g. 375 gives 15 and -370 gives -10.
if (_v>360.0) { 
if (true) return _v-360.0;};
if (_v<-360.0) { 
if (true) return _v+360.0;};
if (true) return _v;
 // x, y and letter spacing may be negative and are passed through unchanged.
 case 12:
case 13:
case 14:
if (true) return _v;
 // Every other numeric key is only kept at zero or above.
 default:
return Common.Max(0.0,_v);
 }
}
/**
 * Sets every field to its starting value; it runs inside innerInitialize before _initialize builds
 * the view.
 */
public String  _class_globals() throws Exception{
_fx = new JFX();
_rootnode = new JavaObject();
_cbtpl = new ComboBoxWrapper();
_cbzoom = new ComboBoxWrapper();
_cbrecord = new ComboBoxWrapper();
_tplids = new List();
_recordkeys = new List();
_allrecs = new List();
_pendingopen = new Map();
_pendingreckey = "";
_filteredrecs = new List();
// -1 means no record is shown yet.
_recpos = (int) (-1);
_combostart = (int) (0);
_tfrecsearch = new TextInputControlWrapper.TextFieldWrapper();
_lblrecpos = new LabelWrapper();
_btnrecprev = new ButtonWrapper();
_btnrecnext = new ButtonWrapper();
_combo_window = (int) (300);
_tplid = 0;
_tpl = new Map();
_side = "front";
// -1 means nothing is selected, so the panel edits the card side.
_selindex = (int) (-1);
_dirty = false;
_previewrec = new Map();
// Starting scale until the first _render computes it from the zoom.
_pxpermm = 8;
_canvashost = new JavaObject();
_shadowbox = new JavaObject();
_laststatusupdate = (long) (0);
_cardpane = new PaneWrapper.ConcretePaneWrapper();
_iv = new ImageViewWrapper();
_ivdrag = new ImageViewWrapper();
_lastdragrender = (long) (0);
_lvlayers = new ListViewWrapper();
_propsbox = new JavaObject();
_propctl = new Map();
_pickedbg = "";
_bgdialog = new dialog();
_propopts = new Map();
_propnum = new Map();
_proppick = new Map();
_propswatch = new Map();
_target = new Map();
_updatingprops = false;
_updatinglayers = false;
_loading = false;
_btnfront = new ButtonWrapper();
_btnback = new ButtonWrapper();
_lblstatus = new LabelWrapper();
_lblfithint = new LabelWrapper();
_lastfieldsig = "";
_cardds = new datasource();
// -1 never equals a source id from _tplsourceid, which is 0 or more, so the first comparison
// always rebinds.
_boundsourceid = (int) (-1);
_openedversion = "";
_sourceoptids = new List();
_undostack = new List();
_redostack = new List();
_lastundokey = "";
_lastundotime = (long) (0);
_dragmode = "";
_dragx = 0;
_dragy = 0;
_startx = 0;
_starty = 0;
_startw = 0;
_starth = 0;
_dragmoved = false;
_draghandle = "";
_lastcursor = "";
_keyshooked = false;
 //comma-delimited list of the numeric property keys
_numeric = ",x,y,w,h,rotation,opacity,size,radius,strokeWidth,borderWidth,spacing,padding,lineSpacing,sector,bgScale,bgX,bgY,shadowOpacity,shadowDistance,shadowAngle,shadowBlur,shadowSize,";
_fonts = new List();
return "";
}
/**
 * Value assumed by _stepprop when a numeric field is empty or not a number, e.g. "opacity" 1 and
 * "size" 10; other keys start from 0.
 */
public double  _defaultfor(String _k) throws Exception{
switch (BA.switchObjectToInt(_k,"opacity","size","lineSpacing","sector","shadowOpacity","shadowDistance","shadowAngle","shadowBlur")) {
case 0:
if (true) return (double) (1);
 case 1:
if (true) return (double) (10);
 case 2:
if (true) return (double) (1.1);
 case 3:
if (true) return (double) (1);
 case 4:
if (true) return (double) (40);
 case 5:
if (true) return (double) (0.80);
 case 6:
if (true) return (double) (45);
 case 7:
if (true) return (double) (1);
 default:
return (double) (0);
 }
}
/**
 * Removes the selected element after an undo snapshot; does nothing when nothing is selected.
 */
public String  _deleteelement() throws Exception{
if (_selindex<0) { 
if (true) return "";};
_pushundo("delete");
_elements().RemoveAt(_selindex);
_selindex = (int) (-1);
_markdirty();
_render();
_refreshlayers();
_buildprops();
// Focus returns to the card, since the delete button that was clicked has just been removed with
// the panel.
_ui._j(_cardpane.getObject()).RunMethod("requestFocus",(Object[])(Common.Null));
return "";
}
/**
 * Deletes the open template after confirmation; refused when it is the only one.
 */
public String  _deletetemplate() throws Exception{
dialog _dlg = null;
String _msg = "";
if (_tplids.getSize()<=1) { 
main._toast("You need at least one template","error");
if (true) return "";
 };
_dlg = new dialog();
_dlg._initialize(ba,"Delete template","",(double) (480));
_msg = "Delete the template "+Common.QUOTE+BA.ObjectToString(_tpl.Get((Object)("name")))+Common.QUOTE+"? Cardholders and print history are not affected.";
if (_dlg._confirm(_msg,"Delete",__c.True)) { 
_db._deletetemplate(_tplid);
// Clearing the id and dirty flag before reloading means no unsaved-changes prompt for the deleted
// card.
_tplid = (int) (0);
_dirty = __c.False;
_loadtemplatelist(_db._starttemplateid());
_opentemplate(_db._starttemplateid());
main._toast("Template deleted","success");
 };
return "";
}
/**
 * Copies the selected element with a 2 mm offset, unlocked, at the top of the layers; the stripe
 * and chip cannot be copied.
 */
public String  _duplicateelement() throws Exception{
Map _sel = null;
Map _copy = null;
_sel = _selel();
if (_sel.IsInitialized()==__c.False) { 
if (true) return "";};
 //the chip and the magnetic stripe exist only once per card
if (_db._isguideonly(_sel)) { 
main._toast("A card has one "+BA.ObjectToString((_sel.Get((Object)("type")).equals((Object)("chip"))?("chip"):("magnetic stripe"))),"");
if (true) return "";
 };
_pushundo("dup");
// Deep copy, so editing the copy's nested values leaves the original unchanged.
_copy = _db._deepcopy(_sel);
_copy.Put((Object)("x"),(Object)(_ui._todouble(_copy.Get((Object)("x")),(double) (0))+2));
_copy.Put((Object)("y"),(Object)(_ui._todouble(_copy.Get((Object)("y")),(double) (0))+2));
// A missing name becomes "Element copy".
_copy.Put((Object)("name"),(Object)(BA.ObjectToString(_copy.GetDefault((Object)("name"),(Object)("Element")))+" copy"));
_copy.Put((Object)("locked"),(Object)(__c.False));
_elements().Add((Object)(_copy.getObject()));
_selindex = _elements().getSize()-1;
_markdirty();
_render();
_refreshlayers();
_buildprops();
return "";
}
/**
 * Saves a deep copy of the whole template under a new name as a new template and opens it.
 */
public String  _duplicatetemplate() throws Exception{
dialog _dlg = null;
Map _res = null;
Map _copy = null;
int _nid = 0;
_dlg = new dialog();
_dlg._initialize(ba,"Duplicate template","",(double) (480));
_dlg._addtext("name","New name","Copy of "+BA.ObjectToString(_tpl.Get((Object)("name"))),__c.True,__c.False);
_dlg._setsavebutton("Duplicate","copy",__c.False);
_res = _dlg._show();
if (_res.IsInitialized()==__c.False) { 
if (true) return "";};
_copy = _db._deepcopy(_tpl);
_copy.Put((Object)("name"),_res.Get((Object)("name")));
// Id 0 makes the save create a new record; the returned id is used to select and open it.
_nid = _db._savetemplate((int) (0),_copy);
_loadtemplatelist(_nid);
_opentemplate(_nid);
main._toast("Template duplicated","success");
return "";
}

/**
 * Resolves _tpl, then the side named by _side, then its "elements" list; the returned list wraps
 * the same list, so adding or removing through it changes the template.
 */
public anywheresoftware.b4a.objects.collections.List  _elements() throws Exception{
anywheresoftware.b4a.objects.collections.Map _sidemap = null;
// the elements list of the side being edited
_sidemap = (anywheresoftware.b4a.objects.collections.Map) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_tpl.Get((Object)(_side))));
return (anywheresoftware.b4a.objects.collections.List) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_sidemap.Get((Object)("elements"))));
}
/**
 * Asks for a save path and exports the design package; a write error shows an alert and a note
 * from the exporter shows a warning.
 */
public String  _exporttemplate() throws Exception{
String _path = "";
int _pics = 0;
anywheresoftware.b4j.objects.FileChooserWrapper _fc = null;
com.elranex.garmedor.dialog _d = null;
_fc = new anywheresoftware.b4j.objects.FileChooserWrapper();
_fc.Initialize();
_fc.setTitle("Export card design");
// Suggested name keeps letters, digits, "_" and "-", e.g. "Staff ID" gives "Staff_ID.badge".
_fc.setInitialFileName(__c.Regex.Replace("[^A-Za-z0-9_-]",BA.ObjectToString(_tpl.Get((Object)("name"))),"_")+".badge");
_fc.SetExtensionFilter("Card design",__c.ArrayToList(new String[]{"*.badge"}));
_path = _fc.ShowSave(_main._mainform);
if ((_path).equals("")) { 
return "";};
// A path ending in ".badge" or ".json" is kept; anything else gets ".badge" added.
if (__c.Not(_path.toLowerCase(__c.stringLocale).endsWith(".badge")) && __c.Not(_path.toLowerCase(__c.stringLocale).endsWith(".json"))) { 
_path = _path+".badge";};
try {
_pics = _exporttemplateto(_path);
 } 
       catch (Exception e) {
			ba.setLastException(e);
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Export failed","",500.0);
_d._alert("The design could not be written to "+_path+": "+__c.LastException(ba).getMessage());
return "";
 };
// A non-empty note means the export finished with something to report, so a warning dialog
// replaces the toast.
if ((_templateio._lastnote).equals("") == false) { 
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Design exported","",540.0);
_d._alertkind("warning","Exported, but "+_templateio._lastnote+".");
 }else {
_main._toast("Design exported with "+BA.NumberToString(_pics)+" picture(s) - import it on any ID Badge Designer","success");
 };
return "";
}
/**
 * Exports and logs to the audit trail; returns the picture count reported by the exporter.
 * Exceptions from the exporter reach the caller.
 */
public int  _exporttemplateto(String _path) throws Exception{
int _pics = 0;
_pics = _templateio._exportpackage(_tpl,_path);
_audit._rec("Card designs","Exported",_db._nz(_tpl.Get((Object)("name"))),_path+" ("+BA.NumberToString(_pics)+" pictures)"+BA.ObjectToString((_templateio._lastnote).equals("")==false ? " - "+_templateio._lastnote : ""));
return _pics;
}
/**
 * Number with at least one integer digit, up to two decimals and no grouping, e.g. 3.14159 gives
 * "3.14"; non-numbers count as 0.
 */
public String  _f2(Object _v) throws Exception{
return __c.NumberFormat2(_ui._todouble(_v,0),(int) (1),(int) (2),(int) (0),__c.False);
}
/**
 * Signature of the bound source and its fields, e.g. source 3 with FirstName and LastName gives
 * "3:FirstName,LastName,".
 */
public String  _fieldsig() throws Exception{
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
anywheresoftware.b4a.BA.IterableList _names;
int _idx;
int _count;
String _f = "";
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
_sb.Append(BA.NumberToString(_cds()._sourceid())).Append(":");
_names = _cds()._fieldnames();
_count = _names.getSize();
for (_idx = 0; _idx < _count; _idx++) {
_f = BA.ObjectToString(_names.Get(_idx));
_sb.Append(_f).Append(",");
}
return _sb.ToString();
}
/**
 * Shows in _cbrecord the window of up to 300 records that contains _recpos, rebuilding only when
 * the window changes, then selects the current record.
 */
public String  _fillrecordcombo() throws Exception{
int _s = 0;
int _last = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
int _i = 0;
boolean _wasloading = false;
_s = 0;
_last = 0;
_i = 0;
_r = new anywheresoftware.b4a.objects.collections.Map();
_wasloading = _loading;
_loading = __c.True;
_s = (int) (0);
// the combo only holds one window of records, starting at a multiple of combo_window
if (_recpos>=0) { 
// Window start is the multiple of the window size at or below _recpos, e.g. _recpos 650 gives 600;
// the combo then holds records 600 to 899, or up to the last record.
_s = (int) (__c.Floor(_recpos/(double)_combo_window)*_combo_window);};
if (_s!=_combostart) { 
_combostart = _s;
_cbrecord.getItems().Clear();
_recordkeys.Clear();
_last = (int) (__c.Min(_filteredrecs.getSize(),_s+_combo_window)-1);
for (_i = _s; _i <= _last; _i++) {
_r.Initialize();
_r.setObject((java.util.Map)(_filteredrecs.Get(_i)));
_cbrecord.getItems().Add(_recordlabel(_r));
_recordkeys.Add(_r.getObject());
 }
 };
// The combo index is the position inside the window, e.g. 650 - 600 = 50.
if (_recpos>=0 && _recpos-_combostart<_cbrecord.getItems().getSize()) { 
_cbrecord.setSelectedIndex(_recpos-_combostart);};
// Restores the previous flag instead of clearing it, so a caller that had already set it keeps it.
_loading = _wasloading;
return "";
}
/**
 * Runs on each render: a magnetic stripe spans the full card along the long side and cannot be
 * rotated; other elements are untouched.
 */
public String  _fixbands() throws Exception{
int _isl = 0;
Object _olde = null;
int _ei = 0;
anywheresoftware.b4a.objects.collections.Map _e = null;
// 1 when the card is landscape or square, so the stripe runs across the width.
_isl = (int) ((_cardw()>=_cardh())?1:0);
{
final anywheresoftware.b4a.BA.IterableList group2 = _elements();
final int groupLen2 = group2.getSize()
;int index2 = 0;
;
for (; index2 < groupLen2;index2++){
_olde = group2.Get(index2);
_e = new anywheresoftware.b4a.objects.collections.Map();
_e.setObject((java.util.Map)(_olde));
if ((_db._nz(_e.Get((Object)("type")))).equals("magstripe")) { 
// landscape: the stripe spans the full width; portrait: the full height
if (_isl!=0) { 
// Writes happen only when a value differs, e.g. x 2 becomes 0 and w becomes the card width.
if (_ui._todouble(_e.Get((Object)("x")),-1)!=0) { 
_e.Put((Object)("x"),(Object)(0.0));};
if (_ui._todouble(_e.Get((Object)("w")),-1)!=_cardw()) { 
_e.Put((Object)("w"),(Object)(_cardw()));};
 }else {
if (_ui._todouble(_e.Get((Object)("y")),-1)!=0) { 
_e.Put((Object)("y"),(Object)(0.0));};
if (_ui._todouble(_e.Get((Object)("h")),-1)!=_cardh()) { 
_e.Put((Object)("h"),(Object)(_cardh()));};
 };
// Any rotation is dropped, as the stripe always stays parallel to the long side.
if (_e.ContainsKey((Object)("rotation"))) { 
_e.Remove((Object)("rotation"));};
 }}
};
return "";
}
/**
 * Returns the key of the numeric property field that has focus, or "" when none does.
 */
public String  _focusednumkey() throws Exception{
String _k = "";
anywheresoftware.b4a.BA.IterableList _keys;
int _idx;
int _count;
anywheresoftware.b4j.object.JavaObject _tf = null;
_keys = _propnum.Keys();
_count = _keys.getSize();
for (_idx = 0; _idx < _count; _idx++) {
_k = BA.ObjectToString(_keys.Get(_idx));
_tf = new anywheresoftware.b4j.object.JavaObject();
_tf.setObject((java.lang.Object)(_propnum.Get((Object)(_k))));
if (BA.ObjectToBoolean(_tf.RunMethod("isFocused",(Object[]) __c.Null))) { 
return _k;}
}
return "";
}
/**
 * True when the focused control is a text area, list view or table view, which scroll with Page Up
 * and Page Down; those keys are then left to the control.
 */
public boolean  _focusscrolls() throws Exception{
anywheresoftware.b4j.object.JavaObject _sc = null;
Object _fo = null;
anywheresoftware.b4j.object.JavaObject _cls = null;
String _s = "";
try {
_sc = new anywheresoftware.b4j.object.JavaObject();
_sc = _ui._j((Object)(_cardpane.getObject())).RunMethodJO("getScene",(Object[]) __c.Null);
_fo = _sc.RunMethod("getFocusOwner",(Object[]) __c.Null);
if (_fo== null) { 
return __c.False;};
_cls = new anywheresoftware.b4j.object.JavaObject();
_cls = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _ui._j(_fo).RunMethod("getStyleClass",(Object[]) __c.Null));
_s = BA.ObjectToString(_cls.RunMethod("toString",(Object[]) __c.Null));
// Matches the control's style class names; any error ends in false.
return _s.contains("text-area") || _s.contains("list-view") || _s.contains("table-view");
 } 
       catch (Exception e) {
			ba.setLastException(e); };
return __c.False;
}
/**
 * Returns which handle of the element lies under a point in card mm: "start" or "end" for lines,
 * otherwise a corner or edge-middle name, or "" for none.
 */
public String  _handleat(anywheresoftware.b4a.objects.collections.Map _e,double _dx,double _dy) throws Exception{
double _ex = 0;
double _ey = 0;
double _ew = 0;
double _eh = 0;
double _tol = 0;
double _ang = 0;
double _cx = 0;
double _cy = 0;
double _lx = 0;
double _ly = 0;
boolean _nl = false;
boolean _nr = false;
boolean _nt = false;
boolean _nb = false;
boolean _nmx = false;
boolean _nmy = false;
_ex = _ui._todouble(_e.Get((Object)("x")),0);
_ey = _ui._todouble(_e.Get((Object)("y")),0);
_ew = _ui._todouble(_e.Get((Object)("w")),0);
_eh = _ui._todouble(_e.Get((Object)("h")),0);
_tol = __c.Max(1.2,9/(double)_pxpermm);
// A line's end point is (x+w, y+h).
if (_e.Get((Object)("type")).equals((Object)("line"))) { 
if (__c.Abs(_dx-_ex)<_tol && __c.Abs(_dy-_ey)<_tol) { 
return "start";};
if (__c.Abs(_dx-(_ex+_ew))<_tol && __c.Abs(_dy-(_ey+_eh))<_tol) { 
return "end";};
return "";
 };
_ang = _ui._todouble(_e.Get((Object)("rotation")),0);
_cx = _ex+_ew/(double)2;
_cy = _ey+_eh/(double)2;
// rotate the point back into the element's unrotated frame
_lx = _cx+(_dx-_cx)*__c.CosD(-_ang)-(_dy-_cy)*__c.SinD(-_ang);
_ly = _cy+(_dx-_cx)*__c.SinD(-_ang)+(_dy-_cy)*__c.CosD(-_ang);
_nl = __c.Abs(_lx-_ex)<_tol;
_nr = __c.Abs(_lx-(_ex+_ew))<_tol;
_nt = __c.Abs(_ly-_ey)<_tol;
_nb = __c.Abs(_ly-(_ey+_eh))<_tol;
_nmx = __c.Abs(_lx-_cx)<_tol;
_nmy = __c.Abs(_ly-_cy)<_tol;
// Corners are tested before edge middles, so a point near both counts as a corner.
if (_nt && _nl) { 
return "nw";};
if (_nt && _nr) { 
return "ne";};
if (_nb && _nl) { 
return "sw";};
if (_nb && _nr) { 
return "se";};
if (_nt && _nmx) { 
return "n";};
if (_nb && _nmx) { 
return "s";};
if (_nl && _nmy) { 
return "w";};
if (_nr && _nmy) { 
return "e";};
return "";
}
/**
 * Installs one scene-wide key-pressed filter on the main form; the guard flag keeps repeat
 * activations from adding more.
 */
public String  _hookkeys() throws Exception{
anywheresoftware.b4j.object.JavaObject _h = null;
anywheresoftware.b4j.object.JavaObject _j = null;
Object _f = null;
anywheresoftware.b4j.object.JavaObject _ke = null;
if (_keyshooked) { 
return "";};
_keyshooked = __c.True;
_h = new anywheresoftware.b4j.object.JavaObject();
_h = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), pagedesigner.this);
// The handler's events come back to _keys_event under the name "Keys".
_f = _h.CreateEvent(ba,"javafx.event.EventHandler","Keys",__c.Null);
_j = new anywheresoftware.b4j.object.JavaObject();
_j = (anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _ui._j((Object)(_main._mainform.getRootPane().getObject())).RunMethod("getScene",(Object[]) __c.Null));
_ke = new anywheresoftware.b4j.object.JavaObject();
_ke.InitializeStatic("javafx.scene.input.KeyEvent");
// a scene-wide filter sees the keys before the focused control does
_j.RunMethod("addEventFilter",new Object[]{_ke.GetField("KEY_PRESSED"),_f});
return "";
}
/**
 * Icon name for a layer row; "magstripe" shows "card", "chip" shows "nfc", and "rect" or any
 * unknown type shows "rect".
 */
public String  _iconfor(String _t) throws Exception{
switch (BA.switchObjectToInt(_t,"text","photo","logo","image","barcode","qr","ellipse","line","magstripe","chip")) {
case 0: {
return "text";
 }
case 1: {
return "photo";
 }
case 2: 
case 3: {
return "image";
 }
case 4: {
return "barcode";
 }
case 5: {
return "qr";
 }
case 6: {
return "ellipse";
 }
case 7: {
return "line";
 }
case 8: {
return "card";
 }
case 9: {
return "nfc";
 }
default: {
return "rect";
 }
}
}
/**
 * Copies a picked file into the assets folder under a new name, e.g. "my logo.png" stored as the
 * current time in ms, then "_my_logo.png"; the stored name is returned for the template.
 */
public String  _importasset(String _src) throws Exception{
String _stored = "";
_stored = BA.NumberToString(__c.DateTime.getNow())+"_"+__c.Regex.Replace("[^A-Za-z0-9_.-]",__c.File.GetName(_src),"_");
__c.File.Copy(__c.File.GetFileParent(_src),__c.File.GetName(_src),_db._assetsdir,_stored);
return _stored;
}
/**
 * Lists the designs in another database, lets the user tick the ones to import, imports each,
 * opens the last one imported and reports any problems.
 */
public String  _importfromdatabase(String _path) throws Exception{
anywheresoftware.b4a.objects.collections.List _designs = null;
com.elranex.garmedor.dialog _d = null;
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _upd = "";
anywheresoftware.b4a.objects.collections.Map _picked = null;
int _assets = 0;
int _good = 0;
anywheresoftware.b4a.keywords.StringBuilderWrapper _probs = null;
int _a = 0;
_designs = new anywheresoftware.b4a.objects.collections.List();
_designs = _templateio._designsin(_path);
// An uninitialized list means the database could not be read; an empty list means it holds no
// designs.
if (_designs.IsInitialized()==__c.False || _designs.getSize()==0) { 
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,BA.ObjectToString(_designs.IsInitialized() ? "No card designs" : "Import failed"),"",500.0);
if (_designs.IsInitialized()) { 
_d._alert("There are no card designs in "+"\""+__c.File.GetName(_path)+"\""+".");
 }else {
_d._alert("\""+__c.File.GetName(_path)+"\""+" can't be used: "+_templateio._lasterror+".");
 };
return "";
 };
// the user ticks which designs to import
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Import card designs",BA.NumberToString(_designs.getSize())+" design(s) in "+_path+" - tick the ones to import.",620.0);
for (_i = 0; _i <= _designs.getSize()-1; _i++) {
_r = new anywheresoftware.b4a.objects.collections.Map();
_r.setObject((java.util.Map)(_designs.Get(_i)));
_upd = _db._nz(_r.Get((Object)("updated_at")));
// Each design gets a checkbox named "d" plus its index, ticked at first; the index links the
// result back to _designs.
_d._addcheck("d"+BA.NumberToString(_i),BA.ObjectToString(_r.Get((Object)("name")))+BA.ObjectToString(((_upd).equals("") ? (Object)("") : (Object)("   (saved "+_upd+")"))),__c.True,__c.False);
 }
_d._addinfo("Each design is added as a new card design (a name already used here gets (2), (3)...). Nothing in the other database is changed.",__c.False);
_d._setsavebutton("Import","upload",__c.False);
_picked = new anywheresoftware.b4a.objects.collections.Map();
_picked.setObject((java.util.Map)(_d._show().getObject()));
if (_picked.IsInitialized()==__c.False) { 
return "";};
_assets = (int) (0);
_good = (int) (0);
_probs = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_probs.Initialize();
for (_i = 0; _i <= _designs.getSize()-1; _i++) {
// The imports return a positive id on success; the last success is kept to open after the loop.
if (_db._istrue(_picked.Get((Object)("d"+BA.NumberToString(_i))))) { 
_r = new anywheresoftware.b4a.objects.collections.Map();
_r.setObject((java.util.Map)(_designs.Get(_i)));
_a = _templateio._importfromdb(_r,_path);
if (_a>0) { 
_assets = _a;
_good = (int) (_good+1);
if ((_templateio._lastnote).equals("") == false) { 
_probs.Append("\n").Append("- ").Append(BA.ObjectToString(_r.Get((Object)("name")))).Append(": ").Append(_templateio._lastnote);};
 }else {
_probs.Append("\n").Append("- ").Append(BA.ObjectToString(_r.Get((Object)("name")))).Append(": not imported - ").Append(_templateio._lasterror);
 };
 };
 }
if (_assets>0) { 
_openimported(_assets);};
// Any problem switches the summary to a warning dialog that lists each problem; otherwise a toast
// reports the count.
if (_probs.getLength()>0) { 
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Some designs need attention","",600.0);
_d._alertkind("warning",BA.NumberToString(_good)+" design(s) imported."+_probs.ToString());
 }else if(_good>0) { 
_main._toast(BA.NumberToString(_good)+" card design(s) imported","success");
 };
return "";
}
    
    //==========  IMPORT AND EXPORT  ==========
    
    /** Pick a card-design file through the user-friendly importer (file or database). */
    public String _importtemplate() throws Exception {
anywheresoftware.b4a.objects.collections.Map r;
String fp;
dialog d = new dialog();
d._initialize(ba, "Import card designs",
	"From a design file, or from another ID Badge Designer installation.", 580);
d._addcombo("from", "Import from", "file", Common.ArrayToList(new Object[]{
	"file|A design file (.badge, or an older .json export)",
	"db|Another ID Badge Designer database (garmedor.db or a backup .db)"}), true, false);
d._addinfo("A .badge file carries its pictures. From a database, the pictures are taken from the assets folder next to it. A picture with the same name as a different one here is imported under a new name - nothing here is overwritten. The data source is matched by name.", false);
d._setsavebutton("Choose file", "upload", false);
r = d._show();
if (!r.IsInitialized()) return "";
FileChooserWrapper fc = new FileChooserWrapper();
fc.Initialize();
fp = "";
// "db" imports from a database file; "file" and anything else imports a design file.
if (r.Get("from").equals("db")) {
	fc.setTitle("Choose an ID Badge Designer database");
	fc.SetExtensionFilter("ID Badge Designer database", Common.ArrayToList(new String[]{"*.db"}));
	fp = fc.ShowOpen(_main._mainform);
	if (fp.equals("")) return "";
	_importfromdatabase(fp);
} else {
	fc.setTitle("Choose a card design file");
	fc.SetExtensionFilter("Card design", Common.ArrayToList(new String[]{"*.badge", "*.json"}));
	fp = fc.ShowOpen(_main._mainform);
	if (fp.equals("")) return "";
	_importtemplatefrom(fp);
}
return "";
}
/** Import a card design file (.badge, or an older JSON export). Returns the new template id, or 0. */
public int _importtemplatefrom(String fp) throws Exception {
int id = 0;
try {
	Map m = _templateio._readdesignfile(fp);
	// The read returns an uninitialized map when the file cannot be used; then id stays 0.
	if (m.IsInitialized()) id = _templateio._saveimported(m, fp);
} catch (Exception e) {
	ba.setLastException(e);
	// A parse failure becomes the error text shown in the alert below.
	_templateio._lasterror = "it is not a valid card design (" + Common.LastException(ba).getMessage() + ")";
}
// 0 means nothing was imported; the alert shows the importer's last error.
if (id == 0) {
	dialog d = new dialog();
	d._initialize(ba, "Import failed", "", 500);
	d._alert("\"" + File.GetName(fp) + "\"" + " was not imported: " + _templateio._lasterror + ".");
	return 0;
}
_openimported(id);
if (!_templateio._lastnote.equals("")) {
	dialog d = new dialog();
	d._initialize(ba, "Design imported", "", 540);
	d._alertkind("warning", "Imported, but " + _templateio._lastnote + ".");
} else {
	_main._toast("Card design imported", "success");
}
return id;
}
/**
 * Initializes the collections, loads the font list, and builds the three columns; the controls'
 * event names route events to the handlers in this class.
 */
public String  _initialize(BA ba) throws Exception{
innerInitialize(ba);
_tplids.Initialize();_recordkeys.Initialize();_allrecs.Initialize();_filteredrecs.Initialize();
_propctl.Initialize();_propopts.Initialize();_propnum.Initialize();_sourceoptids.Initialize();
_proppick.Initialize();_propswatch.Initialize();_undostack.Initialize();_redostack.Initialize();_fonts.Initialize();
// The engine returns the font names as a String array.
for (String lid : (String[])_main._eng.RunMethod("fonts", (Object[]) Common.Null)) _fonts.Add(lid);
_rootnode = _ui._newhbox(14);
_ui._align(_rootnode.getObject(), "TOP_LEFT");
// left column: tools and layers
JavaObject col=new JavaObject(); 
col=_ui._newvbox(14);
_ui._padding(col.getObject(), 0,6,0,0);
JavaObject c=new JavaObject();
c=_ui._card("Add to card");
_addtool(c,"text","Text","text");
_addtool(c,"field","Data field","field");
_addtool(c,"photo","Photo","photo");
_addtool(c,"logo","Logo / image","image");
_addtool(c,"barcode","Barcode","barcode");
_addtool(c,"qr","QR code","qr");
_addtool(c,"rect","Rectangle","rect");
_addtool(c,"ellipse","Ellipse","ellipse");
_addtool(c,"line","Line","line");
_addtool(c,"magstripe","Magnetic stripe","card");
_addtool(c,"chip","NFC / RFID chip","nfc");
_ui._add(col.getObject(), c.getObject());
c=_ui._card("Layers");
// Event name "layers" sends selection changes to _layers_selectedindexchanged.
_lvlayers.Initialize(this.ba,"layers");
_ui._prefsize(_lvlayers.getObject(), -1,200);
_ui._j(_lvlayers.getObject()).RunMethod("setMinHeight", new Object[]{96.0});
_ui._add(c.getObject(), _lvlayers.getObject());_ui._vgrow(_lvlayers.getObject());
JavaObject lbtns=new JavaObject();
lbtns=_ui._newhbox(4);
// Layer buttons use the "layerbtn" event name and tags up, down, dup, lock and del.
_layerbtn(lbtns,"up","up","Bring forward");_layerbtn(lbtns,"down","down","Send backward");
_layerbtn(lbtns,"dup","copy","Duplicate (Ctrl+D)");_layerbtn(lbtns,"lock","lock","Lock / unlock");_layerbtn(lbtns,"del","delete","Delete (Del)");
_ui._add(c.getObject(), lbtns.getObject());_ui._add(col.getObject(), c.getObject());
_ui._vgrow(c.getObject());
JavaObject scr=new JavaObject();
scr=_ui._newscroll(col.getObject());
scr.RunMethod("setFitToHeight", new Object[]{Common.True});
scr.RunMethod("setHbarPolicy", new Object[]{_ui._enumvalue("javafx.scene.control.ScrollPane$ScrollBarPolicy","NEVER")});
scr.RunMethod("setStyle", new Object[]{"-fx-padding: 0; -fx-background-insets: 0; -fx-background-color: transparent;"});
scr.RunMethod("setFocusTraversable", new Object[]{Common.False});
// The left column keeps a fixed 230 px width.
_ui._prefsize(scr.getObject(), 230,-1);_ui._minwidth(scr.getObject(), 230);
_ui._add(_rootnode.getObject(), scr.getObject());
// middle column: toolbars, canvas and status line
JavaObject mid=new JavaObject();
mid=_ui._newvbox(10);_ui._hgrow(mid.getObject());
JavaObject canvasbar=new JavaObject();
canvasbar=_ui._newhbox(6);
// Template combo events go to _tplcb_selectedindexchanged.
_cbtpl.Initialize(this.ba,"tplcb");_ui._prefsize(_cbtpl.getObject(), 220,-1);_ui._add(canvasbar.getObject(), _cbtpl.getObject());
_tbicon(canvasbar,"new","add","New template");
_tbicon(canvasbar,"duplicate","copy","Duplicate template");
_tbicon(canvasbar,"props","edit","Template properties (name, size, orientation)");
_tbicon(canvasbar,"deltpl","delete","Delete template");
_tbicon(canvasbar,"import","upload","Import card designs (a .badge file, or another ID Badge Designer database)");
_tbicon(canvasbar,"export","download","Export this design with its pictures (.badge)");
_ui._add(canvasbar.getObject(), _ui._spacer().getObject());
_tb(canvasbar,"save","Save","save","btn-primary");_ui._add(mid.getObject(), canvasbar.getObject());
JavaObject recbar=new JavaObject();
recbar=_ui._newhbox(6);
// Front and Back are toolbar buttons with tags "front" and "back", styled as a two-part toggle.
_btnfront=_tb(recbar,"front","Front","","seg seg-left toggle-on");
_btnback=_tb(recbar,"back","Back","","seg seg-right");
_tfrecsearch.Initialize(this.ba,"recsearch");_tfrecsearch.setPromptText("Search name, ID, any field");
_ui._addclass(_tfrecsearch.getObject(), "search");
_ui._prefsize(_tfrecsearch.getObject(), 190,-1);
_ui._tooltip(_tfrecsearch.getObject(), "Finds people by any field - full name, employee ID, site, card number...");
_ui._add(recbar.getObject(), _tfrecsearch.getObject());
_btnrecprev=_tbicon(recbar,"recprev","prev","Previous record (Page Up)");
_cbrecord.Initialize(this.ba,"reccb");
_ui._prefsize(_cbrecord.getObject(), 190,-1);_ui._tooltip(_cbrecord.getObject(), "Preview with this cardholder's data");
_ui._add(recbar.getObject(), _cbrecord.getObject());
_btnrecnext=_tbicon(recbar,"recnext","next","Next record (Page Down)");
_lblrecpos=_ui._lbl("","muted small");
_ui._minwidth(_lblrecpos.getObject(), 70);_ui._add(recbar.getObject(), _lblrecpos.getObject());
_ui._add(recbar.getObject(), _ui._spacer().getObject());
_tbicon(recbar,"undo","undo","Undo (Ctrl+Z)");
_tbicon(recbar,"redo","redo","Redo (Ctrl+Y)");
// Item order matters: _render reads the selected index, where 0 is fit-to-window and 1 to 5 are
// fixed scales.
_cbzoom.Initialize(this.ba,"zoomcb");_cbzoom.getItems().AddAll(Common.ArrayToList(new Object[]{"Fit","75%","100%","150%","200%","300%"}));
_cbzoom.setSelectedIndex(0);_ui._prefsize(_cbzoom.getObject(), 90,-1);_ui._add(recbar.getObject(), _cbzoom.getObject());
// Front, Back and the zoom keep their text; the search and record boxes give way when the row is short.
_ui._noshrink(_btnfront.getObject());_ui._noshrink(_btnback.getObject());_ui._noshrink(_cbzoom.getObject());
_ui._add(mid.getObject(), recbar.getObject());
_canvashost=_ui._newstack();
_ui._addclass(_canvashost.getObject(), "canvas-bg");
// A zero minimum and a clip to its bounds let a zoomed card be clipped instead of widening the middle column.
_canvashost.RunMethod("setMinSize", new Object[]{0.0, 0.0});
// The clip rectangle's size is bound to the host's size, so it follows every resize.
JavaObject hostclip=new JavaObject(); hostclip.InitializeNewInstance("javafx.scene.shape.Rectangle", (Object[]) Common.Null);
hostclip.RunMethodJO("widthProperty", (Object[]) Common.Null).RunMethod("bind", new Object[]{_canvashost.RunMethodJO("widthProperty", (Object[]) Common.Null).getObject()});
hostclip.RunMethodJO("heightProperty", (Object[]) Common.Null).RunMethod("bind", new Object[]{_canvashost.RunMethodJO("heightProperty", (Object[]) Common.Null).getObject()});
_canvashost.RunMethod("setClip", new Object[]{hostclip.getObject()});
_shadowbox=_ui._newstack();
_ui._addclass(_shadowbox.getObject(), "card-shadow");
// Clicks pass through the shadow to the card pane above it.
_ui._j(_shadowbox.getObject()).RunMethod("setMouseTransparent", new Object[]{Common.True});
_ui._j(_shadowbox.getObject()).RunMethod("setCache", new Object[]{Common.True});
_ui._add(_canvashost.getObject(), _shadowbox.getObject());
// Event name "canvas" sends mouse events to the _canvas_mouse handlers.
_cardpane.Initialize(this.ba,"canvas");
_iv.Initialize(this.ba,"");
_cardpane.AddNode(_iv.getObject(), 0, 0, 100, 60);
_ivdrag.Initialize(this.ba,"");
_ivdrag.setVisible(Common.False);
// The drag overlay passes mouse events through, so the pane keeps receiving them during a move.
_ui._j(_ivdrag.getObject()).RunMethod("setMouseTransparent", new Object[]{Common.True});
 // Added after _iv, so the overlay is drawn above the rendered card.
 _cardpane.AddNode(_ivdrag.getObject(), 0, 0, 100, 60);
// The pane must take focus for the card-only keyboard shortcuts in _keys_event.
_ui._j(_cardpane.getObject()).RunMethod("setFocusTraversable", new Object[]{Common.True});
_ui._add(_canvashost.getObject(), _cardpane.getObject());
_ui._add(mid.getObject(), _canvashost.getObject());_ui._vgrow(_canvashost.getObject());
_lblstatus=_ui._lbl("","muted small");
// A zero minimum width and small preferred width let the long status text be cut off instead of
// widening the middle column.
_ui._j(_lblstatus.getObject()).RunMethod("setMinWidth", new Object[]{0.0});
_ui._j(_lblstatus.getObject()).RunMethod("setPrefWidth", new Object[]{10.0});
_ui._maxwidthinfinite(_lblstatus.getObject());
_ui._add(mid.getObject(), _lblstatus.getObject());_ui._add(_rootnode.getObject(), mid.getObject());
// right column: properties
c=_ui._card("Properties");
// The properties card keeps a fixed 290 px width; its content scrolls.
_ui._prefsize(c.getObject(), 290,-1);_ui._minwidth(c.getObject(), 290);
_propsbox=_ui._newvbox(10);
scr=_ui._newscroll(_propsbox.getObject());
_ui._add(c.getObject(), scr.getObject());_ui._vgrow(scr.getObject());
_ui._add(_rootnode.getObject(), c.getObject());
return "";
}

/**
 * Scene key filter: acts only while the designer page is current. Arrow keys step a focused
 * numeric field; Page Up and Down move through records; Ctrl+S saves anywhere; other shortcuts
 * need the card or layer list focused. Handled keys are consumed.
 */
public Object _keys_event(String _eventname,Object[] _args) throws Exception{
JavaObject _ev = null;
String _key = "";
boolean _ctrl = false;
boolean _shift = false;
String _entryfield = "";
boolean _cardfocused = false;
boolean _layersfocused = false;
boolean _handled = false;
double _step = 0;
// The filter stays installed on the scene after leaving the page, so this check ignores keys
// elsewhere.
if (_main._currentpage .equals("designer") == false) { 
return __c.Null;};
_ev = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _args[(int) (0)]);
_key = BA.ObjectToString(_ev.RunMethod("getCode",(Object[])(__c.Null)));
_ctrl = BA.ObjectToBoolean(_ev.RunMethod("isShortcutDown",(Object[])(__c.Null)));
_shift = BA.ObjectToBoolean(_ev.RunMethod("isShiftDown",(Object[])(__c.Null)));
// While a numeric property field has focus, the arrow keys step its value
_entryfield = _focusednumkey();
// A focused numeric field takes every key: only Up and Down are acted on, and other keys go to the
// field unchanged.
if ((_entryfield).equals("") == false) { 
if ((_key).equals("UP") || (_key).equals("DOWN")) { 
// Up adds one step and Down subtracts one; Shift uses the big step.
_stepprop(_entryfield,(int) (BA.ObjectToNumber((_key.equals("UP") ? (Object)(1) : (Object)(-1)))),_shift);
_ev.RunMethod("consume",(Object[])(__c.Null));
 };
return __c.Null;
 };
// Page keys move through records unless the focused control scrolls with them.
if ((_key).equals("PAGE_UP") || (_key).equals("PAGE_DOWN")) { 
if (_focusscrolls()==__c.False) { 
_steprecord((int) (BA.ObjectToNumber((_key.equals("PAGE_UP") ? (Object)(-1) : (Object)(1)))));
_ev.RunMethod("consume",(Object[])(__c.Null));
return __c.Null;
 };
 };
_cardfocused = BA.ObjectToBoolean(_ui._j((Object)(_cardpane.getObject())).RunMethod("isFocused",(Object[])(__c.Null)));
_layersfocused = BA.ObjectToBoolean(_ui._j((Object)(_lvlayers.getObject())).RunMethod("isFocused",(Object[])(__c.Null)));
// Editing shortcuts only apply while the card or the layer list has focus; save works everywhere
if (_cardfocused==__c.False && _layersfocused==__c.False) { 
if (_ctrl && _key.equals("S")) { 
_savetemplate();
_ev.RunMethod("consume",(Object[])(__c.Null));
 };
return __c.Null;
 };
_handled = __c.True;
// Nudge step in mm: 0.5, or 2 with Shift.
_step = BA.ObjectToNumber((_shift ? (Object)(2) : (Object)(0.5)));
if (_ctrl && _key.equals("Z")) { 
_undo();
 }else if(_ctrl && _key.equals("Y")) { 
_redo();
 }else if(_ctrl && _key.equals("S")) { 
_savetemplate();
 }else if(_ctrl && _key.equals("D")) { 
_duplicateelement();
 }else if((_key).equals("DELETE") || (_key).equals("BACK_SPACE")) { 
_deleteelement();
 }else if((_key).equals("ESCAPE")) { 
_selectelement((int) (-1));
 }else if((_key).equals("LEFT")) { 
_nudge(-_step,0);
 }else if((_key).equals("RIGHT")) { 
_nudge(_step,0);
 }else if((_key).equals("UP") && _cardfocused) { 
_nudge(0,-_step);
 }else if((_key).equals("DOWN") && _cardfocused) { 
_nudge(0,_step);
 }else {
_handled = __c.False;
 };
if (_handled) { 
_ev.RunMethod("consume",(Object[])(__c.Null));};
return __c.Null;
}
/**
 * Icon button with the "layerbtn" event name, so clicks go to _layerbtn_click with its code as
 * tag.
 */
public String  _layerbtn(JavaObject _p,String _code,String _icon,String _tip) throws Exception{
ButtonWrapper _b = null;
_b = new ButtonWrapper();
_b.Initialize(ba,"layerbtn");
_b.setTag((Object)(_code));
_ui._iconbtn(_b,_icon,_tip);
_ui._add(_p.getObject(),(Object)(_b.getObject()));
return "";
}
/**
 * "up" moves the selection one place later in the element list, which is drawn above; "down" one
 * place earlier.
 */
public String  _layerbtn_click() throws Exception{
ButtonWrapper _b = null;
Map _e = null;
_b = new ButtonWrapper();
_b.setObject((Button)(__c.Sender(ba)));
switch (BA.switchObjectToInt(_b.getTag(),(Object)("up"),(Object)("down"),(Object)("dup"),(Object)("del"),(Object)("lock"))) {
case 0:
_movelayer((int) (1));
 break;
case 1:
_movelayer((int) (-1));
 break;
case 2:
_duplicateelement();
 break;
case 3:
_deleteelement();
 break;
case 4:
_e = _selel();
if (_e.IsInitialized()) { 
_pushundo("lock");
// Flips the flag; an element with no "locked" value counts as unlocked and becomes locked.
_e.Put((Object)("locked"),(Object)(__c.Not(_db._istrue(_e.Get((Object)("locked"))))));
_markdirty();
_refreshlayers();
_buildprops();};
break;
default:
break;
}
;
return "";
}
/**
 * Selects the element shown in a clicked layer row; events raised while the list is updated from
 * code are ignored.
 */
public String  _layers_selectedindexchanged(int _i) throws Exception{
int _idx = 0;
if (_updatinglayers || _i<0) { 
return "";};
// The layer list shows the topmost element first
_idx = _elements().getSize()-1-_i;
if (_idx==_selindex) { 
return "";};
_selindex = _idx;
_render();
_buildprops();
return "";
}
/**
 * Starts loading field names for the bound source; the state machine finishes after the load
 * reports completion.
 */
public void  _loadcardfields() throws Exception{
new ResumableSub_LoadCardFields(this).resume(ba, null);
}
public void  _complete(List _list) throws Exception{
}
/**
 * Starts loading the bound source's records; the state machine applies them once they arrive.
 */
public void  _loadrecords() throws Exception{
new ResumableSub_LoadRecords(this).resume(ba, null);
}
/**
 * Fills the template combo from the database and selects the entry whose id is selectid, or the
 * first one if none matches.
 */
public String  _loadtemplatelist(int _selectid) throws Exception{
boolean _wasloading = false;
int _sel = 0;
BA.IterableList _group = null;
int _groupsize = 0;
Map _t = null;
int _id = 0;
_wasloading = _loading;
_loading = __c.True;
_cbtpl.getItems().Clear();
_tplids.Clear();
_sel = 0;
_group = _db._templates();
_groupsize = _group.getSize();
for (int _index = 0; _index < _groupsize; _index++) {
_t = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_group.Get(_index)));
_cbtpl.getItems().Add(_t.Get((Object)("name")));
_id = (int) (BA.ObjectToNumber(_t.Get((Object)("id"))));
_tplids.Add((Object)(_id));
if (_id==_selectid) { 
_sel = _tplids.getSize()-1;};
}
;
if (_cbtpl.getItems().getSize()>0) { 
_cbtpl.setSelectedIndex(_sel);};
_loading = _wasloading;
return "";
}
/**
 * Marks the design changed and updates the main window subtitle.
 */
public String  _markdirty() throws Exception{
_dirty = __c.True;
_main._setsubtitle(_subtitle());
return "";
}
/**
 * Moves the selected element by delta places in draw order, e.g. _selindex 2 with delta 1 becomes
 * 3; moves past either end are ignored without an undo step.
 */
public String  _movelayer(int _delta) throws Exception{
int _target = 0;
Object _el = null;
if (_selindex<0) { 
return "";};
_target = _selindex+_delta;
if (_target<0 || _target>=_elements().getSize()) { 
return "";};
_pushundo("order");
_el = _elements().Get(_selindex);
_elements().RemoveAt(_selindex);
// The removed element is re-inserted at the target index; the list is shorter by one at that
// moment, so target is still a valid position.
_elements().InsertAt(_target,_el);
_selindex = _target;
_markdirty();
_render();
_refreshlayers();
return "";
}
/**
 * Builds a new element map for a tool kind with default position and style in card mm; an unknown
 * kind or a cancelled image choice returns an uninitialized map, which callers skip.
 */
public Map  _newelement(String _kind) throws Exception{
double _cx = 0;
double _cy = 0;
int _n = 0;
FileChooserWrapper _fc = null;
String _path = "";
String _src = "";
Map _mag = null;
_cx = _cardw()/(double)2;
_cy = _cardh()/(double)2;
// Number used in default names, e.g. the 4th element on a side becomes "Text 4".
_n = (int) (_elements().getSize()+1);
switch (BA.switchObjectToInt(_kind,"text","field","photo","logo","barcode","qr","rect","ellipse","line","magstripe","chip")) {
case 0:
return __c.createMap(new Object[] {(Object)("type"),(Object)("text"),(Object)("name"),(Object)("Text "+BA.NumberToString(_n)),(Object)("x"),(Object)(_cx-20),(Object)("y"),(Object)(_cy-3.5),(Object)("w"),(Object)(40),(Object)("h"),(Object)(7),(Object)("text"),(Object)("Your text"),(Object)("font"),(Object)("SansSerif"),(Object)("size"),(Object)(10),(Object)("color"),(Object)("#0F172A"),(Object)("align"),(Object)("left"),(Object)("valign"),(Object)("middle"),(Object)("wrap"),(Object)(__c.True),(Object)("textFit"),(Object)("shrink")});
case 1:
// The "field" tool makes a text element with merge placeholders, bold and unwrapped.
return __c.createMap(new Object[] {(Object)("type"),(Object)("text"),(Object)("name"),(Object)("Field "+BA.NumberToString(_n)),(Object)("x"),(Object)(_cx-20),(Object)("y"),(Object)(_cy-3.5),(Object)("w"),(Object)(40),(Object)("h"),(Object)(7),(Object)("text"),(Object)("{FirstName} {LastName}"),(Object)("font"),(Object)("SansSerif"),(Object)("size"),(Object)(11),(Object)("bold"),(Object)(__c.True),(Object)("color"),(Object)("#0F172A"),(Object)("align"),(Object)("left"),(Object)("valign"),(Object)("middle"),(Object)("wrap"),(Object)(__c.False),(Object)("textFit"),(Object)("shrink")});
case 2:
return __c.createMap(new Object[] {(Object)("type"),(Object)("photo"),(Object)("name"),(Object)("Photo"),(Object)("x"),(Object)(4),(Object)("y"),(Object)(_cy-15),(Object)("w"),(Object)(23),(Object)("h"),(Object)(30),(Object)("field"),(Object)("Photo"),(Object)("fit"),(Object)("cover"),(Object)("radius"),(Object)(1.5)});
case 3:
_fc = new FileChooserWrapper();
_fc.Initialize();
_fc.setTitle("Choose logo or image");
_fc.SetExtensionFilter("Images",__c.ArrayToList(new String[]{"*.png","*.jpg","*.jpeg","*.gif","*.bmp"}));
_path = _fc.ShowOpen(_main._mainform);
// Cancelled: an uninitialized map means nothing is added
if ((_path).equals("")) { 
return new Map();};
_src = _importasset(_path);
return __c.createMap(new Object[] {(Object)("type"),(Object)("logo"),(Object)("name"),(Object)(File.GetName(_path)),(Object)("x"),(Object)(3),(Object)("y"),(Object)(3),(Object)("w"),(Object)(14),(Object)("h"),(Object)(14),(Object)("src"),(Object)(_src),(Object)("fit"),(Object)("contain")});
case 4:
// Placed near the bottom edge: on a 53.98 mm card y = 39.98.
return __c.createMap(new Object[] {(Object)("type"),(Object)("barcode"),(Object)("name"),(Object)("Barcode"),(Object)("x"),(Object)(_cx-15),(Object)("y"),(Object)(_cardh()-14),(Object)("w"),(Object)(30),(Object)("h"),(Object)(10),(Object)("format"),(Object)("CODE128"),(Object)("data"),(Object)("{EmployeeID}"),(Object)("color"),(Object)("#000000")});
case 5:
// 18 mm square with a 3 mm margin at the bottom right, e.g. on 85.6 x 53.98 it lands at x 64.6, y
// 32.98.
return __c.createMap(new Object[] {(Object)("type"),(Object)("qr"),(Object)("name"),(Object)("QR code"),(Object)("x"),(Object)(_cardw()-21),(Object)("y"),(Object)(_cardh()-21),(Object)("w"),(Object)(18),(Object)("h"),(Object)(18),(Object)("data"),(Object)("{EmployeeID}"),(Object)("ecc"),(Object)("M"),(Object)("color"),(Object)("#000000")});
case 6:
return __c.createMap(new Object[] {(Object)("type"),(Object)("rect"),(Object)("name"),(Object)("Rectangle "+BA.NumberToString(_n)),(Object)("x"),(Object)(_cx-15),(Object)("y"),(Object)(_cy-7.5),(Object)("w"),(Object)(30),(Object)("h"),(Object)(15),(Object)("fill"),(Object)("#E2E8F0"),(Object)("stroke"),(Object)(""),(Object)("strokeWidth"),(Object)(0),(Object)("radius"),(Object)(1)});
case 7:
return __c.createMap(new Object[] {(Object)("type"),(Object)("ellipse"),(Object)("name"),(Object)("Ellipse "+BA.NumberToString(_n)),(Object)("x"),(Object)(_cx-7.5),(Object)("y"),(Object)(_cy-7.5),(Object)("w"),(Object)(15),(Object)("h"),(Object)(15),(Object)("fill"),(Object)("#DBEAFE"),(Object)("stroke"),(Object)("#2563EB"),(Object)("strokeWidth"),(Object)(0.3)});
case 8:
return __c.createMap(new Object[] {(Object)("type"),(Object)("line"),(Object)("name"),(Object)("Line "+BA.NumberToString(_n)),(Object)("x"),(Object)(_cx-15),(Object)("y"),(Object)(_cy),(Object)("w"),(Object)(30),(Object)("h"),(Object)(0),(Object)("stroke"),(Object)("#94A3B8"),(Object)("strokeWidth"),(Object)(0.3)});
case 9:
// The stripe is built from the template's "mag" settings.
_mag = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_tpl.Get((Object)("mag"))));
return _db._newmagstripe(_tpl,_mag);
case 10:
// 16 x 10 mm, 3 mm in from the top right corner.
return __c.createMap(new Object[] {(Object)("type"),(Object)("chip"),(Object)("name"),(Object)("NFC / RFID chip"),(Object)("x"),(Object)(_cardw()-19),(Object)("y"),(Object)(3),(Object)("w"),(Object)(16),(Object)("h"),(Object)(10),(Object)("enabled"),(Object)(__c.True),(Object)("data"),(Object)("{EmployeeID}"),(Object)("dataFormat"),(Object)("text"),(Object)("sector"),(Object)(1),(Object)("key"),(Object)("FFFFFFFFFFFF"),(Object)("keyType"),(Object)("A")});
default:
return new Map();
}
}
/**
 * Dialog for a new template from a blank card, a preset file in the assets, or a copy of the
 * current one; the result is renamed, saved as new and opened.
 */
public String  _newtemplatedlg() throws Exception{
dialog _dlg = null;
List _starts = null;
Map _res = null;
String _start = "";
Map _t = null;
int _id = 0;
_dlg = new dialog();
_dlg._initialize(ba,"New template","Start from a blank card or one of the presets.",520);
_dlg._addtext("name","Template name","",__c.True,__c.False);
// Each entry is "value|label"; other values are asset file names
_starts = __c.ArrayToList(new Object[]{(Object)("blank-l|Blank - landscape CR80"),(Object)("blank-p|Blank - portrait CR80"),(Object)("tpl_staff_landscape.json|Preset - staff ID landscape (double-sided)"),(Object)("tpl_staff_portrait.json|Preset - staff ID portrait"),(Object)("tpl_visitor.json|Preset - visitor pass"),(Object)("copy|Copy of the current template")});
_dlg._addcombo("start","Start from","blank-l",_starts,__c.True,__c.False);
_dlg._setsavebutton("Create","add",__c.False);
_res = _dlg._show();
if (_res.IsInitialized()==__c.False) { 
return "";};
_start = BA.ObjectToString(_res.Get((Object)("start")));
switch (BA.switchObjectToInt(_start,"blank-l","blank-p","copy")) {
case 0:
// The two blank choices differ only in the flag passed, false for landscape and true for portrait.
_t = _db._newtemplate(BA.ObjectToString(_res.Get((Object)("name"))),__c.False);
break;
case 1:
_t = _db._newtemplate(BA.ObjectToString(_res.Get((Object)("name"))),__c.True);
break;
case 2:
_t = _db._deepcopy(_tpl);
break;
default:
// Other values name a preset JSON file, which is parsed and normalised before saving.
_t = _db._normalisetemplate(_db._parsejson(File.ReadString(File.getDirAssets(),_start)));
break;
}
;
// The typed name replaces any name carried by the preset or copy.
_t.Put((Object)("name"),_res.Get((Object)("name")));
_id = _db._savetemplate((int) (0),_t);
_loadtemplatelist(_id);
_opentemplate(_id);
_main._toast("Template created","success");
return "";
}
/**
 * Moves the selected element by dx, dy mm without snapping; locked or missing selections are
 * ignored.
 */
public String  _nudge(double _dx,double _dy) throws Exception{
Map _e = null;
_e = _selel();
if (_e.IsInitialized()==__c.False || _db._istrue(_e.Get((Object)("locked")))) { 
return "";};
// The "prop:" key merges a run of arrow presses within 1.5 s of each other into one undo step.
_pushundo("prop:nudge");
_e.Put((Object)("x"),(Object)(_ui._todouble(_e.Get((Object)("x")),0)+_dx));
_e.Put((Object)("y"),(Object)(_ui._todouble(_e.Get((Object)("y")),0)+_dy));
_markdirty();
_render();
_syncgeometryfields();
return "";
}
public String  _onresize() throws Exception{
// Only the fit-to-window zoom depends on the window size
if (_cbzoom.getSelectedIndex()==0) { 
_render();};
return "";
}
/**
 * Opens an imported template, first offering to save unsaved changes; declining discards them.
 */
public String  _openimported(int _id) throws Exception{
dialog _dlg = null;
if (_dirty && _tpl.IsInitialized()) { 
_dlg = new dialog();
_dlg._initialize(ba,"Unsaved changes","",480);
if (_dlg._confirm("Save the changes to "+"\""+BA.ObjectToString(_tpl.Get((Object)("name")))+"\""+" before opening the imported design? Choose Cancel to discard them.","Save",__c.False)) { 
// A failed or refused save reselects the current template in the combo and stays on it.
if (_savechecked()==__c.False) { 
_loadtemplatelist(_tplid);
return "";
 };
 };
 };
_loadtemplatelist(_id);
_opentemplate(_id);
return "";
}

    /**
     * Loads a template from the database and resets the editing state: source bound, front side
     * shown, nothing selected, clean, empty undo history.
     */
    public String _opentemplate(int tplid) throws Exception {
        _tplid = tplid;
        db._setlasttemplate(tplid);
        _tpl = db._templatejson(tplid);
        _openedversion = _versionof(tplid);
        // Bound before rendering, so the preview record and field lists belong to this template's
        // source.
        _bindcardsource();
        _selindex = -1;
        _side = "front";
        _setsidebuttons();
        _dirty = false;
        // Snapshots from another template must not be restored onto this one.
        _undostack.Clear();
        _redostack.Clear();
        _render();
        _refreshlayers();
        _buildprops();
        main._setsubtitle(_subtitle());
        return "";
    }

    // === Backgrounds folder: visual picker + import ===
    // Opens a thumbnail grid of everything in the backgrounds folder, listing first the ones whose
    // orientation matches the current card. Picking one stores it in the field named by the button's tag.
    public String _pbglib_click() throws Exception {
ButtonWrapper b = new ButtonWrapper();
b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(b, (Button) Common.Sender(ba));
        // Tag of the clicked button is the property key to fill, "bgImage".
        String field = BA.ObjectToString(b.getTag());
        // after a picture has been added the picker opens again
        while (true) {
        List files = db._backgroundfiles();
        String bgDir = db._backgroundsdir();
        // Landscape or square cards match landscape or square pictures.
        boolean matchWide = _cardw() >= _cardh();
        List matching = new List();
        matching.Initialize();
        List others = new List();
        others.Initialize();
        Map images = new Map();
        images.Initialize();
        for (int i = 0; i < files.getSize(); i++) {
            String fn = BA.ObjectToString(files.Get(i));
            try {
                // Each picture is loaded as a thumbnail of at most 340 px; one that fails to load
                // is logged and left out of the grid.
                ImageViewWrapper.ImageWrapper iw = JFX.LoadImageSample(bgDir, fn, 340, 340);
                images.Put(fn, iw.getObject());
                boolean isWide = iw.getWidth() >= iw.getHeight();
                if (isWide == matchWide) matching.Add(fn); else others.Add(fn);
            } catch (Exception e) {
                ba.setLastException(e);
                Common.LogImpl("035323923", "Background " + fn + ": " + Common.LastException(ba).getMessage(), 0);
            }
        }
        // Matching orientation first, then the rest.
        matching.AddAll(others);
        _pickedbg = ""; // set by a tile click
        dialog dl = new dialog();
        dl._initialize(ba, "Backgrounds", BA.NumberToString(files.getSize()) + " in " + bgDir + " - click one to use it on the " + ((_side.equals("front")) ? "front" : "back") + " of the card", 860);
        JavaObject grid = ui._newtoolbar();
        for (Object o : matching.getObject()) {
            String fn = BA.ObjectToString(o);
            ButtonWrapper tile = new ButtonWrapper();
            tile.Initialize(ba, "bgtile");
            tile.setTag(fn);
            JavaObject box = ui._newvbox(4);
            ui._align(box.getObject(), "CENTER");
            ImageViewWrapper iv = new ImageViewWrapper();
            iv.Initialize(ba, "");
            iv.SetImage((Image)(images.Get(fn)));
            ui._fitimageview(iv, 170, 110);
            ui._add(box.getObject(), iv.getObject());
            // Caption drops the extension and shows "_" as spaces, e.g. "blue_wave.jpg" gives
            // "blue wave".
            ui._add(box.getObject(), ui._lbl(Regex.Replace("\\.[^.]+$", fn, "").replace("_", " "), "small").getObject());
            ui._j(tile.getObject()).RunMethod("setGraphic", new Object[]{box.getObject()});
            ui._j(tile.getObject()).RunMethod("setPrefWidth", new Object[]{190.0});
            ui._add(grid.getObject(), tile.getObject());
        }
        if (matching.getSize() == 0) ui._add(grid.getObject(), ui._lbl("No backgrounds yet - add a picture.", "muted").getObject());
        JavaObject sp = ui._newscroll(grid.getObject());
        sp.RunMethod("setFitToWidth", new Object[]{true});
        sp.RunMethod("setPrefViewportHeight", new Object[]{440.0});
        dl._addnode(sp.getObject());
        dl._addfooterbutton("add", "Add a picture...", "upload", "btn-ghost");
        dl._addfooterbutton("none", "No background", "", "btn-ghost");
        dl._setsavebutton("Close", "", false);
        // Kept in a field so _bgtile_click can close this dialog.
        _bgdialog = dl;
        Map r = dl._show();
        // A tile click ends the dialog with _pickedbg set; the value stored is relative to the
        // assets, e.g. "backgrounds/blue_wave.jpg".
        if (_pickedbg.equals("") == false) {
            _setbgfield(field, "backgrounds/" + _pickedbg);
            return "";
        }
        // An uninitialized result means the dialog was closed without a choice.
        if (r.IsInitialized() == false) return "";
        String act = db._nz(r.Get((Object)("_choice")));
        if (act.equals("none")) {
            _setbgfield(field, "");
            return "";
        }
        if (act.equals("add") == false) return "";
        // After adding a picture the loop runs again and reopens the picker with the new file.
        _addbackgroundfile();
        }
    }

    /**
     * Lets the user choose an image, copies it into the assets and puts the stored name in the
     * field named by the button's tag; the text change then updates the property.
     */
    public String _pbrowse_click() throws Exception {
ButtonWrapper b = new ButtonWrapper();
b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(b, (Button) Common.Sender(ba));
        FileChooserWrapper fc = new FileChooserWrapper();
        fc.Initialize();
        fc.SetExtensionFilter("Images", Common.ArrayToList(new String[]{"*.png","*.jpg","*.jpeg","*.gif","*.bmp"}));
        String path = fc.ShowOpen(main._mainform);
        if (path.equals("")) return "";
        TextInputControlWrapper.TextFieldWrapper tf = new TextInputControlWrapper.TextFieldWrapper();
        // The tag is the property key the browse button was built for.
        tf = (TextInputControlWrapper.TextFieldWrapper)(AbsObjectWrapper.ConvertToWrapper(tf, (TextField)(_propctl.Get(b.getTag()))));
        tf.setText(_importasset(path));
        return "";
    }

    /**
     * Writes a combo choice to the edited map; the stored value is the part before "|".
     */
    public String _pcb_selectedindexchanged(int newindex, Object oldvalue) throws Exception {
ComboBoxWrapper cb = new ComboBoxWrapper();
String key;
        if (newindex < 0) return "";
        if (_updatingprops) return "";
        cb = (ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(cb, (ComboBox) Common.Sender(ba));
        key = BA.ObjectToString(cb.getTag());
        // The sender check ignores combos left over from an earlier panel build.
        if (_propopts.ContainsKey((Object)(key)) == false) return "";
        if (_propctl.Get((Object)(key)).equals(Common.Sender(ba)) == false) return "";
        List opts = new List();
        opts = (List) AbsObjectWrapper.ConvertToWrapper(opts, (java.util.List) _propopts.Get((Object)(key)));
        // Guards against an index beyond the option list.
        if (newindex >= opts.getSize()) return "";
        String value = BA.ObjectToString(opts.Get(newindex));
        if (value.contains("|")) value = value.substring(0, value.indexOf("|"));
        String currentVal = db._nz(_target.Get((Object)(key)));
        // For "textFit" the current value comes from _valstr, so older "shrink" elements compare
        // correctly.
        if (key.equals("textFit")) currentVal = _valstr(key);
        if (currentVal.equals(value)) return "";
        _setprop(key, (Object)(value));
        // Changing the fit mode rebuilds the panel to update the size caption, the disabled size
        // field and the hint.
        if (key.equals("textFit")) _buildprops();
        return "";
    }

    /**
     * Creates a checkbox for a boolean key, shows the current value and registers it.
     */
    public CheckboxWrapper _pcheck(String key,String caption) throws Exception {
CheckboxWrapper c = new CheckboxWrapper();
        c.Initialize(ba,"pchk");
        c.setTag((Object)(key));
        c.setText(caption);
        boolean val = false;
        // wrap, shrink and enabled count as on when the key is absent; every other flag defaults to off.
        if ((key.equals("wrap") || key.equals("shrink") || key.equals("enabled")) && _target.ContainsKey((Object)(key)) == false) val = true;
        // A stored value always wins over the default above.
        if (_target.ContainsKey((Object)(key))) val = db._istrue(_target.Get((Object)(key)));
        c.setChecked(val);
        _propctl.Put((Object)(key),c.getObject());
        return c;
    }

    /**
     * Writes a checkbox change; a shadow change also rebuilds the panel.
     */
    public String _pchk_checkedchange(boolean newvalue) throws Exception {
CheckboxWrapper c = new CheckboxWrapper();
c = (CheckboxWrapper) AbsObjectWrapper.ConvertToWrapper(c, (CheckBox) Common.Sender(ba));
String key;
        key = BA.ObjectToString(c.getTag());
        if (_propctl.ContainsKey((Object)(key)) == false) return "";
        // Ignores checkboxes from an earlier build of the panel.
        if (_propctl.Get((Object)(key)).equals(Common.Sender(ba)) == false) return "";
        _setprop(key, (Object)(newvalue));
        if (key.equals("shadow")) {
            // Acts only if the new value was stored; turning shadow on fills missing shadow
            // settings before the panel is rebuilt.
            if (db._istrue(_target.Get((Object)("shadow"))) == newvalue) {
                if (newvalue) _shadowdefaults();
                _buildprops();
            }
        }
        return "";
    }

    /**
     * Copies a picked colour as hex into the colour's text field; that field's text change then
     * updates the property and swatch.
     */
    public String _pcol_valuechanged(JFX.PaintWrapper value) throws Exception {
ColorPickerWrapper cp = new ColorPickerWrapper();
String key,col;
        if (_updatingprops) return "";
        cp = (ColorPickerWrapper) AbsObjectWrapper.ConvertToWrapper(cp, (ColorPicker) Common.Sender(ba));
        key = BA.ObjectToString(cp.getTag());
        if (_propctl.ContainsKey((Object)(key)) == false) return "";
        // The picker must be the one currently registered for this key.
        if (_proppick.Get((Object)(key)).equals(Common.Sender(ba)) == false) return "";
        TextInputControlWrapper.TextFieldWrapper tf = new TextInputControlWrapper.TextFieldWrapper();
        tf = (TextInputControlWrapper.TextFieldWrapper)(AbsObjectWrapper.ConvertToWrapper(tf, (TextField)(_propctl.Get((Object)(key)))));
        if (tf.IsInitialized() == false) return "";
        col = ui._colourtohex(value);
        // No write when the text already holds the same colour, which avoids a second undo entry.
        if (ui._samecolour(tf.getText(), col)) return "";
        tf.setText(col);
        return "";
    }

    /**
     * Colour row: a hex text field (the registered control for the key) with a swatch built from a
     * colour picker; empty text shows the "none" prompt.
     */
    public Object _pcolour(String key) throws Exception {
JavaObject r = new JavaObject();
        r = ui._newhbox(4);
        ui._align(r.getObject(),"CENTER_LEFT");
        TextInputControlWrapper.TextFieldWrapper tf = new TextInputControlWrapper.TextFieldWrapper();
        tf.Initialize(ba,"ptf");
        tf.setTag((Object)(key));
        tf.setText(_valstr(key));
        tf.setPromptText("none");
        ui._prefsize(tf.getObject(),80,-1);
        ColorPickerWrapper cp = new ColorPickerWrapper();
        cp.Initialize(ba,"pcol");
        cp.setTag((Object)(key));
        // The swatch starts from the current colour text.
        JavaObject sw = ui._colourswatch(cp,tf.getText());
        ui._add(r.getObject(),tf.getObject());
        ui._hgrow(tf.getObject());
        ui._add(r.getObject(),sw.getObject());
        // All three parts are registered under the same key, so text, picker and swatch can find
        // each other.
        _propctl.Put((Object)(key),tf.getObject());
        _proppick.Put((Object)(key),cp.getObject());
        _propswatch.Put((Object)(key),sw.getObject());
        return r.getObject();
    }

    /**
     * Builds a combo for a key from "value|label" options; the current value is matched ignoring
     * case, and with allowcustom an unlisted value is added at the top.
     */
    public Object _pcombo(String key,List options,boolean allowcustom) throws Exception {
List opts = new List();
        opts.Initialize();
        // A copy, so inserting a custom value does not change the caller's list.
        opts.AddAll(options);
        ComboBoxWrapper cb = new ComboBoxWrapper();
        cb.Initialize(ba,"pcb");
        cb.setTag((Object)(key));
        String cur = _valstr(key);
        // An absent key shows the value the renderer uses for it.
        if (cur.equals("")) cur = key.equals("fit") ? "contain" : key.equals("valign") ? "middle" : key.equals("ecc") ? "M" : key.equals("font") ? "SansSerif" : "";
        int sel = -1;
        for (int i = 0; i <= opts.getSize() - 1; i++) {
            String raw = BA.ObjectToString(opts.Get(i));
            String val = raw,label = raw;
            if (raw.contains("|")) {
                val = raw.substring(0, raw.indexOf("|"));
                label = raw.substring(raw.indexOf("|") + 1);
            }
            cb.getItems().Add(label);
            if (val.equalsIgnoreCase(cur)) sel = i;
        }
        // An unlisted value such as a font name not in _fonts becomes item 0 and is selected.
        if (sel == -1 && cur.equals("") == false && allowcustom) {
            cb.getItems().InsertAt(0,cur);
            opts.InsertAt(0,(Object)(cur));
            sel = 0;
        }
        // With no match and no custom entry, the first option is shown.
        if (sel == -1) sel = 0;
        cb.setSelectedIndex(sel);
        // Stored with the same order as the items, so _pcb_selectedindexchanged can map an index
        // back to its value.
        _propopts.Put((Object)(key),opts.getObject());
        _propctl.Put((Object)(key),cb.getObject());
        return cb.getObject();
    }

    // === Image editor: edit the chosen picture and save a copy to assets ===
    // Works on the file named in the field's textbox (a name found in the assets folder wins,
    // otherwise the text is taken as a path), then saves the result as a new
    // "<name>_edit_<timestamp>" file in assets and points the field at it.
    public String _pedit_click() throws Exception {
ButtonWrapper b = new ButtonWrapper();
b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(b, (Button) Common.Sender(ba));
String field;
TextInputControlWrapper.TextFieldWrapper tf;
String nm,path;
byte[] bytes;
imageeditor ed;
byte[] out;
String ext,stem;
        // Tag of the clicked button is the property key whose text names the picture.
        field = BA.ObjectToString(b.getTag());
        if (_propctl.ContainsKey((Object)(field)) == false) return "";
        tf = new TextInputControlWrapper.TextFieldWrapper();
        tf = (TextInputControlWrapper.TextFieldWrapper)(AbsObjectWrapper.ConvertToWrapper(tf, (TextField)(_propctl.Get((Object)(field)))));
        nm = tf.getText().trim();
        if (nm.equals("")) {
            main._toast("Choose an image first","");
            return "";
        }
        path = nm;
        // A name found in the assets folder is preferred; otherwise the text is used as a full
        // path.
        if (File.Exists(db._assetsdir,nm)) path = File.Combine(db._assetsdir,nm);
        if (File.Exists(File.GetFileParent(path),File.GetName(path)) == false) {
            main._toast("Image file not found: " + nm,"error");
            return "";
        }
        bytes = (byte[])(main._eng.RunMethod("fileBytes",new Object[]{(Object)(path)}));
        ed = new imageeditor();
        ed._initialize(ba);
        // The editor returns the edited bytes, or an empty array when cancelled.
        out = ed._show(main._mainform,bytes,0,0,"Edit image");
        if (out.length == 0) return "";
          //cancelled
        ext = ".jpg";
        if (out.length > 4 && out[1] == 80) ext = ".png";
          //PNG magic
        stem = File.GetName(path);
        // Strips the extension and any earlier edit suffix, e.g. "logo_edit_1700.png" gives stem
        // "logo", so repeated edits do not stack suffixes.
        if (stem.contains(".")) stem = stem.substring(0,stem.lastIndexOf("."));
        if (stem.contains("_edit_")) stem = stem.substring(0,stem.indexOf("_edit_"));
        nm = stem + "_edit_" + BA.NumberToString(DateTime.getNow()) + ext;
        // The original file is kept; the edit is written as a new asset.
        File.WriteBytes(db._assetsdir,nm,out);
        tf.setText(nm);
          //point the field at the edited copy
        main._toast("Image updated","success");
        return "";
    }

/**
 * Image row: a text field with the asset name, a browse button, an edit button and, for "bgImage"
 * only, a backgrounds library button.
 */
public Object  _pfile(String _pname) throws Exception{
JavaObject _row = null;
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
anywheresoftware.b4j.objects.ButtonWrapper _be = null;
anywheresoftware.b4j.objects.ButtonWrapper _bg = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _t = null;
_row = new JavaObject();
_row = _ui._newhbox((double) (4));
_ui._align(_row.getObject(),"CENTER_LEFT");
_t = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_t.Initialize(ba,"ptf");
_t.setTag((Object)(_pname));
_t.setText(_valstr(_pname));
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"pbrowse");
_b.setTag((Object)(_pname));
_ui._iconbtn(_b,"folder","Choose image");
_be = new anywheresoftware.b4j.objects.ButtonWrapper();
_be.Initialize(ba,"pedit");
_be.setTag((Object)(_pname));
_ui._iconbtn(_be,"edit","Edit image (crop, rotate, resize, adjust)");
_ui._add(_row.getObject(),_t.getObject());
_ui._hgrow(_t.getObject());
if ((_pname).equals("bgImage")) { 
_bg = new anywheresoftware.b4j.objects.ButtonWrapper();
_bg.Initialize(ba,"pbglib");
_bg.setTag((Object)(_pname));
_ui._iconbtn(_bg,"image","Backgrounds library - the demo backgrounds and any you add");
_ui._add(_row.getObject(),_bg.getObject());
 };
_ui._add(_row.getObject(),_b.getObject());
_ui._add(_row.getObject(),_be.getObject());
// The text field is the registered control, so browse, edit and library results set its text and
// the property follows.
_propctl.Put((Object)(_pname),_t.getObject());
if (true) return _row.getObject();
return null;
}
/**
 * Inserts the chosen "{Field}" into the text control of the same key, then resets the combo to its
 * prompt.
 */
public String  _pins_selectedindexchanged(int _idx,Object _value) throws Exception{
anywheresoftware.b4j.objects.ComboBoxWrapper _cb = null;
String _key = "";
String _text = "";
Object _txt = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper _ta = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _t = null;
// Index 0 is the prompt; the reset below raises an event with index 0, which is ignored here.
if (_idx<=0 || _updatingprops) { 
if (true) return "";};
_cb = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cb = (anywheresoftware.b4j.objects.ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ComboBoxWrapper(), (ComboBox)(Common.Sender(ba)));
_key = BA.ObjectToString(_cb.getTag());
_text = BA.ObjectToString(_value);
if (__c.Not(_propctl.ContainsKey((Object)(_key)))) { 
if (true) return "";};
_txt = _propctl.Get((Object)(_key));
if (_txt instanceof TextArea) { 
_ta = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper();
_ta = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper(), (TextArea)(_txt));
// A text area gets the field after a space; a text field has it appended directly; both are
// trimmed.
_ta.setText((_ta.getText()+" "+_text).trim());
 }else {
_t = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_t = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (TextField)(_txt));
_t.setText((_t.getText()+_text).trim());
 };
// Reset to the "+ Insert data field..." prompt entry
_cb.setSelectedIndex((int) (0));
return "";
}
/**
 * Combo listing "{Field}" for each field of the bound source after a prompt entry.
 */
public Object  _pinsertfield(String _key) throws Exception{
anywheresoftware.b4j.objects.ComboBoxWrapper _cb = null;
String _f = "";
anywheresoftware.b4a.BA.IterableList _fields = null;
int _j = 0;
_cb = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cb.Initialize(ba,"pins");
_cb.setTag((Object)(_key));
_cb.getItems().Add((Object)("+ Insert data field..."));
_fields = _cds()._fieldnames();
{
final int step4 = 1;
final int limit4 = (int) (_fields.getSize()-1);
_j = (int) (0) ;
for (;_j <= limit4 ;_j = _j + step4 ) {
_f = BA.ObjectToString(_fields.Get(_j));
_cb.getItems().Add((Object)("{"+_f+"}"));
 }
};
_cb.setSelectedIndex((int) (0));
if (true) return _cb.getObject();
return null;
}
/**
 * Resets the selected stripe to the standard position by copying x, y, w and h from a new stripe
 * built with no saved settings.
 */
public String  _pmagiso_click() throws Exception{
anywheresoftware.b4a.objects.collections.Map _el = null;
anywheresoftware.b4a.objects.collections.Map _def = null;
anywheresoftware.b4a.objects.collections.Map _newel = null;
String _geom = null;
int _gi = 0;
_el = new anywheresoftware.b4a.objects.collections.Map();
_el = _selel();
if (_el.IsInitialized()==__c.False) { 
if (true) return "";};
if (_db._nz(_el.Get((Object)("type"))).equals("magstripe") == false) { 
if (true) return "";};
_def = new anywheresoftware.b4a.objects.collections.Map();
_newel = new anywheresoftware.b4a.objects.collections.Map();
// An empty map of settings gives the default stripe geometry.
_newel = _db._newmagstripe(_tpl,_def);
_pushundo("prop:iso");
// Copy only the geometry of a fresh magstripe onto the selected element
{
final String[] group16 = new String[]{"x","y","w","h"};
final int groupLen16 = group16.length
;int index16 = 0;
;
for (; index16 < groupLen16;index16++){
_geom = group16[index16];
_el.Put((Object)(_geom),_newel.Get((Object)(_geom)));
 }
};
_markdirty();
_render();
_syncgeometryfields();
return "";
}
/**
 * Numeric row: a text field with up and down step buttons, plus mouse-wheel stepping installed by
 * the engine within the key's limits.
 */
public Object  _pnum(String _pname) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _t = null;
JavaObject _row = null;
JavaObject _side = null;
anywheresoftware.b4j.objects.ButtonWrapper _bp = null;
anywheresoftware.b4j.objects.ButtonWrapper _bm = null;
double _bigstep = 0;
double _pmin = 0;
double _pmax = 0;
_t = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_t = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (TextField)(_ptext(_pname,__c.False)));
_propnum.Put((Object)(_pname),_t.getObject());
try {
_bigstep = _bigstepfor(_pname);
// The key's limits come from _clampprop applied to huge values, e.g. "opacity" gives 0 and 1 and
// "size" gives 1 and 1000000.
_pmin = _clampprop(_pname,-1000000);
_pmax = _clampprop(_pname,1000000);
if ((_pname).equals("rotation") || (_pname).equals("shadowAngle")) { 
_pmin = -360;
_pmax = 360;
 };
_main._eng.RunMethod("installWheelStepper",new Object[]{(Object)(_t.getObject()),(Object)(_stepfor(_pname)),(Object)(_bigstep),(Object)(_pmin),(Object)(_pmax)});
 } 
       catch (Exception e40) {
			// A failure is only logged; the field still works for typing and the step buttons.
			ba.setLastException(e40);__c.LogImpl("033488910","Wheel stepping unavailable: "+__c.LastException(ba).getMessage(),0);};
_row = new JavaObject();
_row = _ui._newhbox((double) (3));
_ui._align(_row.getObject(),"CENTER_LEFT");
_ui._add(_row.getObject(),_t.getObject());
_ui._hgrow(_t.getObject());
_side = new JavaObject();
_side = _ui._newvbox((double) (0));
// Step buttons carry "property|direction" in their tag
_bp = new anywheresoftware.b4j.objects.ButtonWrapper();
_bp.Initialize(ba,"pstep");
// Tag holds key and direction, e.g. "size|1" and "size|-1", which _pstep_click splits.
_bp.setTag((Object)(_pname+"|1"));
_bp.setText("");
_ui._j(_bp.getObject()).RunMethod("setGraphic",new Object[]{(Object)(_ui._icon("up",12).getObject())});
_ui._addclass(_bp.getObject(),"step-btn");
_ui._j(_bp.getObject()).RunMethod("setFocusTraversable",new Object[]{(Object)(__c.False)});
_bm = new anywheresoftware.b4j.objects.ButtonWrapper();
_bm.Initialize(ba,"pstep");
_bm.setTag((Object)(_pname+"|-1"));
_bm.setText("");
_ui._j(_bm.getObject()).RunMethod("setGraphic",new Object[]{(Object)(_ui._icon("down",12).getObject())});
_ui._addclass(_bm.getObject(),"step-btn");
_ui._j(_bm.getObject()).RunMethod("setFocusTraversable",new Object[]{(Object)(__c.False)});
_ui._add(_side.getObject(),_bp.getObject());
_ui._add(_side.getObject(),_bm.getObject());
_ui._add(_row.getObject(),_side.getObject());
if (true) return _row.getObject();
return null;
}
/**
 * Stores a request for the next activation: template id, side and cardholder key.
 */
public String  _prepareopen(anywheresoftware.b4a.objects.collections.Map _ds) throws Exception{
_pendingopen = _ds;
return "";
}
/**
 * Source combo: entry 0 uses the active data source, then each stored source; the template's
 * current source is preselected.
 */
public anywheresoftware.b4j.objects.ComboBoxWrapper  _psourcecombo() throws Exception{
anywheresoftware.b4j.objects.ComboBoxWrapper _cb = null;
int _keep = 0;
int _idx = 0;
anywheresoftware.b4a.objects.collections.Map _s = null;
int _id = 0;
_cb = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cb.Initialize(ba,"psrc");
_sourceoptids.Clear();
_keep = _tplsourceid();
_idx = (int) (0);
// Entry 0 means "use the active data source"
_cb.getItems().Add((Object)("Active data source  ("+_main._ds._name()+")"));
_sourceoptids.Add((Object)(0));
_s = new anywheresoftware.b4a.objects.collections.Map();
{
final anywheresoftware.b4a.BA.IterableList group5 = _db._sources();
final int groupLen5 = group5.getSize()
;int index5 = 0;
;
for (; index5 < groupLen5;index5++){
_s = (anywheresoftware.b4a.objects.collections.Map) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group5.Get(index5)));
_id = (int) (BA.ObjectToNumber(_s.Get((Object)("id"))));
// Sources whose name starts with "ZZ SelfTest" are left out.
if (_db._nz(_s.Get((Object)("name"))).startsWith("ZZ SelfTest")) { 
if (true) continue;
 };
_cb.getItems().Add(_s.Get((Object)("name")));
_sourceoptids.Add((Object)(_id));
// Preselects the template's source; a source not found keeps entry 0.
if (_id==_keep) { 
_idx = (int) (_sourceoptids.getSize()-1);};
 }
};
_cb.setSelectedIndex(_idx);
// Registered under "_source" so the selection handler can check its sender.
_propctl.Put((Object)("_source"),(Object)(_cb.getObject()));
if (true) return _cb;
return null;
}
/**
 * Changes the template's data source after an undo snapshot, then rebinds and reports the new
 * source.
 */
public String  _psrc_selectedindexchanged(int _idx,Object _v) throws Exception{
int _newid = 0;
// Ignores rebuild events, out-of-range indexes, a missing template and combos from earlier builds.
if (_updatingprops || _idx<0 || _idx>=_sourceoptids.getSize() || _tpl.IsInitialized()==__c.False || _propctl.ContainsKey((Object)("_source"))==__c.False || (_propctl.Get((Object)("_source"))).equals(Common.Sender(ba)) == false) { 
if (true) return "";};
_newid = (int) (BA.ObjectToNumber(_sourceoptids.Get(_idx)));
if (_newid==_tplsourceid()) { 
if (true) return "";};
_pushundo("prop:sourceId");
// 0 removes "sourceId", so the template follows the active source.
if (_newid==0) { 
_tpl.Remove((Object)("sourceId"));
 }else {
_tpl.Put((Object)("sourceId"),(Object)(_newid));
 };
_markdirty();
// Rebinding reloads fields and records, which later rebuilds the panel.
_bindcardsource();
_main._toast("Card data source: "+_cds()._name(),"");
return "";
}
/**
 * Step button click: splits the tag "key|direction" and steps that property by one normal step.
 */
public String  _pstep_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
String[] _parts = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (Button)(Common.Sender(ba)));
_parts = Common.Regex.Split("\\|",BA.ObjectToString(_b.getTag()));
// The direction is parsed from text, e.g. "-1" gives -1.
_stepprop(_parts[(int) (0)],(int) (Double.parseDouble(_parts[(int) (1)])),__c.False);
return "";
}
/**
 * Text area edits go straight to _setprop when the area is the registered control for its key.
 */
public String  _pta_textchanged(String _old,String _new) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper _sender = null;
String _key = "";
_sender = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper();
_sender = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper(), (TextArea)(Common.Sender(ba)));
_key = BA.ObjectToString(_sender.getTag());
if (_propctl.ContainsKey((Object)(_key)) && (_propctl.Get((Object)(_key))).equals(Common.Sender(ba))) { 
_setprop(_key,(Object)(_new));
 };
return "";
}
/**
 * Text control for a key: a wrapping 64 px text area when multiline, otherwise a text field;
 * either is registered under the key.
 */
public Object  _ptext(String _pname,boolean _multiline) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper _ta = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _t = null;
if (_multiline) { 
_ta = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper();
_ta.Initialize(ba,"pta");
_ta.setTag((Object)(_pname));
_ta.setText(_valstr(_pname));
_ta.setWrapText(__c.True);
_ui._prefsize(_ta.getObject(),-1.0,64.0);
_propctl.Put((Object)(_pname),_ta.getObject());
if (true) return _ta.getObject();
 }else {
_t = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_t.Initialize(ba,"ptf");
_t.setTag((Object)(_pname));
_t.setText(_valstr(_pname));
_propctl.Put((Object)(_pname),_t.getObject());
if (true) return (Object)(_t.getObject());
 };
return null;
}
/**
 * Text field edits go to _setprop; a colour field also updates its swatch.
 */
public String  _ptf_textchanged(String _old,String _new) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _sender = null;
String _key = "";
_sender = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_sender = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (TextField)(Common.Sender(ba)));
_key = BA.ObjectToString(_sender.getTag());
if (_propctl.ContainsKey((Object)(_key)) && (_propctl.Get((Object)(_key))).equals(Common.Sender(ba))) { 
_setprop(_key,(Object)(_new));
if (_propswatch.ContainsKey((Object)(_key))) { 
_ui._setswatch((JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _propswatch.Get((Object)(_key))),_new);};
 };
return "";
}
/**
 * Pushes a JSON snapshot of _tpl before a change and clears redo. Example: typing "12", then "125"
 * into "size" within 1.5 s gives one snapshot for "prop:size"; a pause or a different key starts a
 * new one.
 */
public String  _pushundo(String _key) throws Exception{
// Repeated edits of the same property within 1.5 s share one undo step
if (_key.startsWith("prop:") && (_key).equals(_lastundokey) && DateTime.getNow()-_lastundotime<1500) { 
_lastundotime = DateTime.getNow();
if (true) return "";
 };
_lastundokey = _key;
_lastundotime = DateTime.getNow();
// The snapshot is serialized text, so later edits to _tpl cannot change it.
_undostack.Add((Object)(_db._tojson(_tpl)));
// The oldest snapshot is dropped past 100.
if (_undostack.getSize()>100) { 
_undostack.RemoveAt((int) (0));};
_redostack.Clear();
return "";
}
/**
 * Shows the chosen record, adding the window start to the combo index; programmatic changes and
 * unchanged positions are ignored.
 */
public String  _reccb_selectedindexchanged(int _idx,Object _value) throws Exception{
if (_loading || _idx<0 || _idx>=_recordkeys.getSize() || _combostart<0) { 
if (true) return "";};
// Only events for the combo's actual selection are acted on.
if (_idx!=_cbrecord.getSelectedIndex()) { 
if (true) return "";};
if (_combostart+_idx==_recpos) { 
if (true) return "";};
// A manual choice cancels any pending cardholder request.
_pendingreckey = "";
_showrecord(_combostart+_idx);
return "";
}
/**
 * Combo label: FullName, with " - " and EmployeeID added when that differs; EmployeeID alone when
 * there is no name; "(no name)" when both are empty.
 */
public String  _recordlabel(anywheresoftware.b4a.objects.collections.Map _rec) throws Exception{
String _nm = "";
String _eid = "";
_nm = _db._nz(_rec.Get((Object)("FullName")));
_eid = _db._nz(_rec.Get((Object)("EmployeeID")));
if ((_nm).equals("")) { 
_nm = _eid;};
if ((_eid).equals("") == false && (_eid).equals(_nm) == false) { 
_nm = _nm+"  -  "+_eid;};
if ((_nm).equals("")) { 
_nm = "(no name)";};
if (true) return _nm;
return "";
}
/**
 * True when any searchable value contains the lower-case query, e.g. "ana" matches a value
 * "Diana".
 */
public boolean  _recordmatches(anywheresoftware.b4a.objects.collections.Map _rec,String _filterlc) throws Exception{
String _k = "";
Object _v = null;
{
final anywheresoftware.b4a.BA.IterableList group2 = _rec.Keys();
final int groupLen2 = group2.getSize()
;int index2 = 0;
;
for (; index2 < groupLen2;index2++){
_k = BA.ObjectToString(group2.Get(index2));
// Skip internal, photo and hidden fields
if (_k.startsWith("_") || (_k).equals("Photo") || (_k).equals("HasPhoto") || _cds()._ishiddenfield(_k)) { 
if (true) continue;};
_v = _rec.Get((Object)(_k));
if (_v== null) { 
if (true) continue;};
// Only strings and values whose text is a number are searched; other objects are skipped.
if (_v instanceof String || __c.IsNumber(BA.ObjectToString(_v))) { 
if (BA.ObjectToString(_v).toLowerCase(Common.stringLocale).contains(_filterlc)) { 
if (true) return __c.True;
 };
 };
 }
};
if (true) return __c.False;
return false;
}
/**
 * Enter in the search box jumps to the first match.
 */
public String  _recsearch_action() throws Exception{
if (_filteredrecs.getSize()>0) { 
_showrecord((int) (0));};
return "";
}
/**
 * Each keystroke refilters, keeping the current record where it still matches.
 */
public String  _recsearch_textchanged(String _old,String _new) throws Exception{
_applyrecordfilter(__c.False);
return "";
}
/**
 * Moves the newest redo snapshot into _tpl, saving the present state to the undo stack first.
 */
public String  _redo() throws Exception{
if (_redostack.getSize()==0) { 
if (true) return "";};
_undostack.Add((Object)(_db._tojson(_tpl)));
_tpl = new anywheresoftware.b4a.objects.collections.Map();
_tpl = _db._parsejson(BA.ObjectToString(_redostack.Get((int) (_redostack.getSize()-1))));
_redostack.RemoveAt((int) (_redostack.getSize()-1));
_afterhistory();
return "";
}
/**
 * Rebuilds the properties panel when the source or its field names changed, so insert-field and
 * visibility lists stay current.
 */
public String  _refreshfieldlists() throws Exception{
String _sig = "";
_sig = _fieldsig();
if ((_sig).equals(_lastfieldsig) == false) { 
_lastfieldsig = _sig;
// No rebuild without a template, or while a rebuild is already running.
if (_tpl.IsInitialized() && _updatingprops==__c.False) { 
_buildprops();};
 };
return "";
}

/**
 * Refills the layer list top element first, each row with the type icon, name and a lock icon when
 * locked, then selects the row of the current element.
 */
public String  _refreshlayers() throws Exception{
anywheresoftware.b4a.objects.collections.Map _el = null;
anywheresoftware.b4j.object.JavaObject _item = null;
anywheresoftware.b4a.objects.collections.List _elements = null;
int _i = 0;
_updatinglayers = __c.True;
_lvlayers.getItems().Clear();
_elements = new anywheresoftware.b4a.objects.collections.List();
_elements = _elements();
// topmost element first
{
final int _step = -1;
final int _limit = (int) (0);
_i = (int) (_elements.getSize()-1) ;
for (;_i >= _limit ;_i = _i + _step ) {
_el = new anywheresoftware.b4a.objects.collections.Map();
_el.setObject((java.util.Map)(_elements.Get(_i)));
_item = new anywheresoftware.b4j.object.JavaObject();
_item = _ui._newhbox((double) (8));
_ui._add(_item.getObject(),_ui._icon(_iconfor(BA.ObjectToString(_el.Get((Object)("type")))),(double) (14)).getObject());
// A row with no "name" shows the element type.
_ui._add(_item.getObject(),_ui._lbl(BA.ObjectToString(_el.GetDefault((Object)("name"),_el.Get((Object)("type")))),"").getObject());
if (_db._istrue(_el.Get((Object)("locked")))) { 
_ui._add(_item.getObject(),_ui._spacer().getObject());
_ui._add(_item.getObject(),_ui._icon("lock",(double) (12)).getObject());
 };
_lvlayers.getItems().Add((Object)(_item.getObject()));
 }
};
_updatinglayers = __c.False;
_synclayerselection();
return "";
}
/**
 * Recomputes the scale from the zoom, fixes stripe geometry, renders the side and sizes the card
 * pane, shadow and clip to the card's pixel size.
 */
public String  _render() throws Exception{
double _cvw = 0;
double _cvh = 0;
double _cw = 0;
double _ch = 0;
anywheresoftware.b4j.object.JavaObject _clip = null;
double _r = 0;
if (_tpl.IsInitialized()==__c.False) { 
if (true) return "";};
// A missing preview record is replaced by the sample record.
if (_previewrec.IsInitialized()==__c.False) { 
_previewrec = _db._samplerecord();};
switch (BA.switchObjectToInt(_cbzoom.getSelectedIndex(),(int) (0),(int) (1),(int) (2),(int) (3),(int) (4),(int) (5))) {
case 0: {
// fit the card into the canvas, keeping a margin
_cvw = BA.ObjectToNumber(_ui._j((Object)(_canvashost.getObject())).RunMethod("getWidth",(Object[])(__c.Null)));
_cvh = BA.ObjectToNumber(_ui._j((Object)(_canvashost.getObject())).RunMethod("getHeight",(Object[])(__c.Null)));
// Before layout gives the host a real size, 8 px/mm is used.
if (_cvw<50 || _cvh<50) { 
_pxpermm = 8;
 }else {
// Fits the card inside the host less 60 px, e.g. host 800 x 500 with 85.6 x 53.98 mm: 740/85.6 =
// 8.64 and 440/53.98 = 8.15, so 8.15 px/mm.
_pxpermm = __c.Min((_cvw-60)/(double)_cardw(),(_cvh-60)/(double)_cardh());
 };
 break; }
case 1: {
_pxpermm = 4.5;
 break; }
case 2: {
_pxpermm = 6;
 break; }
case 3: {
_pxpermm = 9;
 break; }
case 4: {
_pxpermm = 12;
 break; }
case 5: {
_pxpermm = 18;
 break; }
}
;
// Never below 2 px/mm, however small the host.
_pxpermm = __c.Max(2,_pxpermm);
_fixbands();
// Renders at 1.5 times the display scale, then fits the image to the card's pixel size.
_renderinto(_iv,"all",(int) (-1),_pxpermm*1.5);
// A full render shows every element, so the drag overlay is hidden.
_ivdrag.setVisible(__c.False);
_cw = _cardw()*_pxpermm;
_ch = _cardh()*_pxpermm;
_cardpane.setPrefWidth(_cw);
_cardpane.setPrefHeight(_ch);
// Fixed minimum and maximum size keep the pane exactly the card's pixel size.
_ui._j((Object)(_cardpane.getObject())).RunMethod("setMaxSize",new Object[]{(Object)(_cw),(Object)(_ch)});
_ui._j((Object)(_cardpane.getObject())).RunMethod("setMinSize",new Object[]{(Object)(_cw),(Object)(_ch)});
_ui._j((Object)(_shadowbox.getObject())).RunMethod("setMaxSize",new Object[]{(Object)(_cw),(Object)(_ch)});
_ui._j((Object)(_shadowbox.getObject())).RunMethod("setMinSize",new Object[]{(Object)(_cw),(Object)(_ch)});
_ui._j((Object)(_shadowbox.getObject())).RunMethod("setPrefSize",new Object[]{(Object)(_cw),(Object)(_ch)});
// corner radius in mm scaled to pixels
_r = 3.18*_pxpermm;
_ui._style((Object)(_shadowbox.getObject()),"-fx-background-color: white; -fx-background-radius: "+__c.NumberFormat2(_r,(int) (1),(int) (1),(int) (0),__c.False)+";");
_clip = new anywheresoftware.b4j.object.JavaObject();
// Clip to the card size, so content past the card edges is hidden.
_clip.InitializeNewInstance("javafx.scene.shape.Rectangle",new Object[]{(Object)(_cw),(Object)(_ch)});
_ui._j((Object)(_cardpane.getObject())).RunMethod("setClip",new Object[]{(Object)(_clip.getObject())});
_updatefithint();
_updatestatus();
return "";
}
/**
 * Asks the engine for an image of the current side with the preview record, then fits it to the
 * card's pixel size and clears any drag offset; "part" and "idx" choose all elements, all but one,
 * or only one.
 */
public String  _renderinto(anywheresoftware.b4j.objects.ImageViewWrapper _imgview,String _part,int _idx,double _scale) throws Exception{
Object _jimg = null;
_jimg = _main._eng.RunMethod("renderFx",new Object[]{_tpl.getObject(),(Object)(_side),(Object)(_previewrec.getObject()),(Object)(_scale),(Object)(_selindex),(Object)(__c.True),(Object)(_part),(Object)(_idx)});
_ui._j((Object)(_imgview.getObject())).RunMethod("setImage",new Object[]{_jimg});
// Display size comes from _pxpermm, not from the render scale.
_ui._fitimageview(_imgview,_cardw()*_pxpermm,_cardh()*_pxpermm);
_ui._j((Object)(_imgview.getObject())).RunMethod("setTranslateX",new Object[]{(Object)(0.0)});
_ui._j((Object)(_imgview.getObject())).RunMethod("setTranslateY",new Object[]{(Object)(0.0)});
return "";
}
public Object  _root() throws Exception{
return _rootnode.getObject();
}
/**
 * With an empty label the control is added directly at full width, e.g. the insert-field combo
 * under its text box.
 */
public String  _row1(String _label,Object _control) throws Exception{
if ((_label).equals("")) { 
_ui._add(_propsbox.getObject(),_control);
_ui._maxwidthinfinite(_control);
 }else {
_ui._add(_propsbox.getObject(),_ui._field(_label,_control).getObject());
 };
return "";
}
/**
 * Two labelled fields side by side at equal width; a null second control leaves an empty half.
 */
public String  _row2(String _la,Object _ca,String _lb,Object _cb) throws Exception{
anywheresoftware.b4j.object.JavaObject _row = null;
anywheresoftware.b4j.object.JavaObject _ja = null;
anywheresoftware.b4j.object.JavaObject _jb = null;
_row = new anywheresoftware.b4j.object.JavaObject();
_row = _ui._newhbox((double) (8));
_ui._align(_row.getObject(),"TOP_LEFT");
_ja = new anywheresoftware.b4j.object.JavaObject();
_ja = _ui._field(_la,_ca);
_jb = new anywheresoftware.b4j.object.JavaObject();
// an empty box keeps the first field at half width
if (_cb== null) { 
_jb = _ui._newvbox((double) (0));}
else {
_jb = _ui._field(_lb,_cb);};
_ui._prefsize(_ja.getObject(),(double) (130),(double) (-1));
_ui._prefsize(_jb.getObject(),(double) (130),(double) (-1));
_ui._hgrow(_ja.getObject());
_ui._hgrow(_jb.getObject());
_ui._add(_row.getObject(),_ja.getObject());
_ui._add(_row.getObject(),_jb.getObject());
_ui._add(_propsbox.getObject(),_row.getObject());
return "";
}
/**
 * Compares a stored value with a new one as the panel would show them: numeric keys by value
 * within 1e-7, booleans through _db._istrue, others as text. E.g. "12.50" and 12.5 are equal, so
 * no undo step is taken.
 */
public boolean  _samevalue(Object _a,Object _b,String _key) throws Exception{
String _sa = "";
String _sb = "";
double _da = 0;
double _dbl = 0;
_sa = _db._nz(_a);
_sb = _db._nz(_b);
// The key is wrapped in commas, so "x" does not match inside another key.
if (_numeric.contains(","+_key+",")) { 
if (__c.IsNumber(_sa) && __c.IsNumber(_sb)) { 
_da = (double)(Double.parseDouble(_sa));
_dbl = (double)(Double.parseDouble(_sb));
if (true) return __c.Abs(_da-_dbl)<0.0000001;
 };
 };
if ((_sa).equals("true") || (_sa).equals("false") || (_sb).equals("true") || (_sb).equals("false")) { 
if (true) return _db._istrue(_a)==_db._istrue(_b);
 };
return (_sa).equals(_sb);
}
/**
 * Asks before sign-out whether to save, discard or stay; returns false to cancel the sign-out.
 */
public boolean  _savebeforeleaving() throws Exception{
String _nm = "";
dialog _save = null;
dialog _discard = null;
if (_dirty==__c.False || _tpl.IsInitialized()==__c.False) { 
if (true) return __c.True;};
_nm = BA.ObjectToString(_tpl.Get((Object)("name")));
_save = new dialog();
_save._initialize(ba,"Unsaved changes","",500);
// Save choice: the result of the checked save decides whether sign-out continues.
if (_save._confirm("Save the changes to "+__c.Chr(34)+_nm+__c.Chr(34)+" before signing out?","Save and sign out",__c.False)) { 
if (true) return _savechecked();};
_discard = new dialog();
_discard._initialize(ba,"Unsaved changes","",500);
// Declining the discard question cancels the sign-out.
if (_discard._confirm("Sign out without saving? The changes to "+__c.Chr(34)+_nm+__c.Chr(34)+" will be lost.","Discard and sign out",__c.True)==__c.False) { 
if (true) return __c.False;};
_dirty = __c.False;
// reload the stored version to drop the discarded edits
if (_tplid>0) { 
_opentemplate(_tplid);};
return __c.True;
}
/**
 * Saves _tpl, checking for deletion or a newer save by someone else first; returns false when the
 * user keeps the other version or cancels.
 */
public boolean  _savechecked() throws Exception{
anywheresoftware.b4a.objects.collections.Map _rows = null;
String _whom = "";
dialog _ow = null;
dialog _theirs = null;
if (_tplid>0) { 
// An empty version result means the row is gone, so the design is saved as a new template.
if (_db._templateversion(_tplid).getSize()==0) { 
_tplid = (int) (0);
_main._toast("This card was deleted by another user - it is saved as a new card","");
 };
 };
// someone else saved the card after it was opened here
if (_tplid>0 && (_openedversion).equals("") == false) { 
_rows = new anywheresoftware.b4a.objects.collections.Map();
_rows = _db._templateversion(_tplid);
if (_rows.getSize()>0) { 
// A stored version different from the one opened means someone else saved in between.
if ((_db._nz(_rows.Get((Object)("v")))).equals(_openedversion) == false) { 
_whom = _db._nz(_rows.Get((Object)("updated_by")));
if ((_whom).equals("")) { 
_whom = "another user";
 };
_ow = new dialog();
_ow._initialize(ba,"Card changed by someone else","",560);
// Refusing to overwrite offers to load their version; either way this save stops.
if (_ow._confirm(__c.Chr(34)+BA.ObjectToString(_tpl.Get((Object)("name")))+__c.Chr(34)+" was saved by "+_whom+" at "+_db._nz(_rows.Get((Object)("updated_at")))+" after you opened it."+__c.CRLF+""+__c.CRLF+"Save yours anyway? Their changes will be replaced.","Save mine",__c.True)==__c.False) { 
_theirs = new dialog();
_theirs._initialize(ba,"Card changed by someone else","",560);
if (_theirs._confirm("Load their version instead? Your unsaved changes to this card will be lost.","Load theirs",__c.False)) { 
_dirty = __c.False;
_opentemplate(_tplid);};
if (true) return __c.False;
 };
 };
 };
 };
// Saves and takes the returned id, which is new when _tplid was 0.
_tplid = (int) (_db._savetemplate(_tplid,_tpl));
_openedversion = _versionof(_tplid);
_db._setlasttemplate(_tplid);
_dirty = __c.False;
return __c.True;
}
/**
 * Saves, then refreshes the template list for a possibly new name or id, the subtitle and a toast.
 */
public String  _savetemplate() throws Exception{
if (_savechecked()==__c.False) { 
if (true) return "";};
_loadtemplatelist(_tplid);
_main._setsubtitle(_subtitle());
_main._toast("Template saved","success");
return "";
}
/**
 * Saves only when there are unsaved changes; returns false if that save did not happen.
 */
public boolean  _saveunsaved() throws Exception{
if (_dirty && _tpl.IsInitialized()) { 
if (true) return _savechecked();};
return __c.True;
}
/**
 * Selects an element by index (-1 for none) and updates canvas, layer list and panel.
 */
public String  _selectelement(int _i) throws Exception{
_selindex = _i;
_render();
_synclayerselection();
_buildprops();
return "";
}
/**
 * Selected element, or an uninitialized map when nothing valid is selected; callers test
 * IsInitialized.
 */
public anywheresoftware.b4a.objects.collections.Map  _selel() throws Exception{
if (_selindex<0 || _selindex>=_elements().getSize()) { 
if (true) return new anywheresoftware.b4a.objects.collections.Map();
 };
return (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_elements().Get(_selindex)));
}
/**
 * Sets the text of the registered field for a key; its text change then writes the property.
 */
public String  _setbgfield(String _key,String _value) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tf = null;
if (_propctl.ContainsKey((Object)(_key))==__c.False) { 
if (true) return "";};
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tf = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (javafx.scene.control.TextField)(_propctl.Get((Object)(_key))));
_tf.setText(_value);
return "";
}
/**
 * Writes one property into _target with an undo step, re-renders, and refreshes layers for name
 * and lock.
 */
public String  _setprop(String _key,Object _value) throws Exception{
String _v = "";
double _n = 0;
// Does nothing while the panel is rebuilt or when nothing is targeted.
if (_updatingprops || _target.IsInitialized()==__c.False) { 
if (true) return "";};
// Unchanged values are skipped, so setting the same text adds no undo step.
if (_samevalue(_target.Get((Object)(_key)),_value,_key)) { 
if (true) return "";};
if (_numeric.contains(","+_key+",")) { 
_v = BA.ObjectToString(_value);
// an empty numeric field removes the property
if ((_v.trim()).equals("")) { 
_pushundo("prop:"+_key);
_target.Remove((Object)(_key));
 }else {
// Unparsable numeric text is ignored until it becomes a number, e.g. "1." while typing "1.5".
if (__c.IsNumber(_v)==__c.False) { 
if (true) return "";};
_pushundo("prop:"+_key);
_n = (double)(Double.parseDouble(_v));
_target.Put((Object)(_key),(Object)(_n));
 };
 }else {
_pushundo("prop:"+_key);
_target.Put((Object)(_key),_value);
 };
_markdirty();
_render();
// Only the name and lock flag appear in the layer list.
if ((_key).equals("name") || (_key).equals("locked")) { 
_refreshlayers();};
return "";
}
/**
 * Highlights the Front or Back button that matches _side.
 */
public String  _setsidebuttons() throws Exception{
_ui._setclass((Object)(_btnfront.getObject()),"toggle-on",_side.equals("front"));
_ui._setclass((Object)(_btnback.getObject()),"toggle-on",_side.equals("back"));
return "";
}
/**
 * Fills missing or empty shadow settings with defaults, e.g. opacity 40 and angle 45, keeping
 * values already set.
 */
public String  _shadowdefaults() throws Exception{
anywheresoftware.b4a.objects.collections.Map _defs = null;
anywheresoftware.b4a.BA.IterableList _keys;
int _keyindex;
int _keycount;
String _k = "";
double _n = 0;
_defs = new anywheresoftware.b4a.objects.collections.Map();
// Numbers are stored as doubles, like those from the properties panel.
_defs = __c.createMap(new Object[] {(Object)("shadowColor"),(Object)("#000000"),(Object)("shadowOpacity"),(Object)(40),(Object)("shadowDistance"),(Object)(0.8),(Object)("shadowAngle"),(Object)(45),(Object)("shadowBlur"),(Object)(1),(Object)("shadowSize"),(Object)(0)});
_keys = _defs.Keys();
_keyindex = 0;
_keycount = _keys.getSize();
while (_keyindex < _keycount) {
_k = BA.ObjectToString(_keys.Get(_keyindex));
_keyindex++;
// keep values that are already set
if (_target.ContainsKey((Object)(_k)) && (_db._nz(_target.Get((Object)(_k)))).equals("") == false) { 
if (true) continue;};
if ((_k).equals("shadowColor")) { 
_target.Put((Object)(_k),_defs.Get((Object)(_k)));
 }else {
_n = BA.ObjectToNumber(_defs.Get((Object)(_k)));
_target.Put((Object)(_k),(Object)(_n));
 };
 }
;
return "";
}
/**
 * Shows a record by clamping the index into the filtered list, updating the combo window, preview
 * (with photo loaded) and navigator.
 */
public String  _showrecord(int _i) throws Exception{
if (_filteredrecs.getSize()==0) { 
if (true) return "";};
// Out-of-range indexes are clamped, e.g. 10 with 5 records shows record 4.
_i = (int) (__c.Max(0,__c.Min(_filteredrecs.getSize()-1,_i)));
_recpos = _i;
_fillrecordcombo();
// The record is passed through the source to add its photo before preview.
_previewrec = _cds()._withphoto((anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_filteredrecs.Get(_i))));
_updaterecnav();
_render();
return "";
}
/**
 * Switches to the other side, clearing the selection; asking for the side already shown does
 * nothing.
 */
public String  _showside(String _s) throws Exception{
if (_side.equals(_s)) { 
if (true) return "";};
_side = _s;
_selindex = (int) (-1);
_setsidebuttons();
_render();
_refreshlayers();
_buildprops();
return "";
}
/**
 * Rounds to the nearest 0.25 mm, e.g. 12.37 becomes 49.48 quarters, rounded to 49, which is 12.25.
 */
public double  _snap(double _v) throws Exception{
// round to the nearest quarter
return (double)(__c.Round(_v*4)/(double)4);
}
/**
 * Normal step per key: 0.5 mm for geometry and text size, 1 for rotation, sector and scale, 15°
 * for shadow angle, 5 for shadow opacity, 0.05 for opacity and line spacing, 0.01 for letter
 * spacing, 0.1 for the rest.
 */
public double  _stepfor(String _prop) throws Exception{
switch (BA.switchObjectToInt(_prop,"x","y","w","h","size","rotation","sector","bgScale","shadowAngle","shadowOpacity","bgX","bgY","opacity","lineSpacing","spacing")) {
case 0: 
case 1: 
case 2: 
case 3: 
case 4: {
return 0.5;
 }
case 5: 
case 6: 
case 7: {
return 1;
 }
case 8: {
return 15;
 }
case 9: {
return 5;
 }
case 10: 
case 11: {
return 0.5;
 }
case 12: 
case 13: {
return 0.05;
 }
case 14: {
return 0.01;
 }
default: {
return 0.1;
 }
}
}

/**
 * Steps a numeric field and writes the result into its text, which raises the text-change event
 * that stores the property.
 */
public String  _stepprop(String _k,int _direction,boolean _big) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tf = null;
double _step = 0;
double _cur = 0;
if (__c.Not(_propctl.ContainsKey((Object)(_k)))) { 
return "";};
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tf = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_tf, (javafx.scene.control.TextField)(_propctl.Get((Object)(_k)))));
_step = _stepfor(_k);
if (_big) { 
_step = _bigstepfor(_k);};
// An empty or non-number field starts from the key's default, e.g. empty "opacity" stepped down
// gives 1 - 0.05 = 0.95.
_cur = _ui._todouble(_tf.getText(),_defaultfor(_k))+_direction*_step;
// Rounded to 3 decimals before clamping, so repeated 0.05 steps do not drift.
_cur = _clampprop(_k,__c.Round2(_cur,(int) (3)));
_tf.setText(__c.NumberFormat2(_cur,(int) (1),(int) (3),(int) (0),__c.False));
// Focus and full selection keep the field ready for arrow keys or typing over.
_ui._j((Object)(_tf.getObject())).RunMethod("requestFocus",(Object[])(__c.Null));
_ui._j((Object)(_tf.getObject())).RunMethod("selectAll",(Object[])(__c.Null));
return "";
}
/**
 * Moves the preview record by dir; a step past either end is ignored, and any pending cardholder
 * key is dropped.
 */
public String  _steprecord(int _dir) throws Exception{
int _target = 0;
_pendingreckey = "";
if (_filteredrecs.getSize()==0) { 
return "";};
_target = (int) (_recpos+_dir);
// steps past either end of the filtered records are ignored
if (_target>=0 && _target<_filteredrecs.getSize()) { 
_showrecord(_target);};
return "";
}
/**
 * Subtitle for the main window: template name plus an unsaved marker, or a default text with no
 * template.
 */
public String  _subtitle() throws Exception{
if (_tpl.IsInitialized()) { 
return BA.ObjectToString(_tpl.Get((Object)("name")))+BA.ObjectToString(_dirty ? "  - unsaved changes" : "");
 };
return "Design front and back of your cards";
}
/**
 * Selects and opens a template by id; called through callSub as "SwitchTemplate".
 */
public String  _switchtemplate(int _targetid) throws Exception{
_loadtemplatelist(_targetid);
_opentemplate(_targetid);
return "";
}
/**
 * Copies the selected element's x, y, w and h into their fields after a drag, nudge or align, with
 * _updatingprops set so the text changes do not call _setprop.
 */
public String  _syncgeometryfields() throws Exception{
String _k = "";
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tf = null;
_updatingprops = __c.True;
{
final String[] group2 = new String[]{"x","y","w","h"};
final int groupLen2 = group2.length
;int index2 = 0;
;
for (; index2 < groupLen2;index2++){
_k = group2[index2];
if (_propctl.ContainsKey((Object)(_k))) { 
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tf = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_tf, (javafx.scene.control.TextField)(_propctl.Get((Object)(_k)))));
_tf.setText(_valstr(_k));
 };
 }
};
_updatingprops = __c.False;
_updatestatus();
return "";
}
/**
 * Selects the layer row matching _selindex, or clears the selection, with _updatinglayers set so
 * the change event is ignored.
 */
public String  _synclayerselection() throws Exception{
anywheresoftware.b4j.object.JavaObject _jv = null;
_updatinglayers = __c.True;
if (_selindex<0) { 
_jv = _ui._j((Object)(_lvlayers.getObject()));
_jv.RunMethodJO("getSelectionModel",(Object[])(__c.Null)).RunMethod("clearSelection",(Object[])(__c.Null));
 }else {
// the layer list shows the topmost element first
_lvlayers.setSelectedIndex((int) (_elements().getSize()-1-_selindex));
 };
_updatinglayers = __c.False;
return "";
}
/**
 * Text button with the "tb" event name; its tag is the action _tb_click dispatches on.
 */
public anywheresoftware.b4j.objects.ButtonWrapper  _tb(anywheresoftware.b4j.object.JavaObject _parent,String _tag,String _caption,String _icon,String _color) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)(_tag));
_ui._btn(_b,_caption,_icon,_color);
_ui._add(_parent.getObject(),(Object)(_b.getObject()));
return _b;
}
/**
 * Dispatches toolbar button clicks by tag to record navigation, side switch, undo/redo, alignment
 * and template actions.
 */
public String  _tb_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_b, (javafx.scene.control.Button)(__c.Sender(ba))));
switch (BA.switchObjectToInt(_b.getTag(),(Object)("recprev"),(Object)("recnext"),(Object)("front"),(Object)("back"),(Object)("undo"),(Object)("redo"),(Object)("al"),(Object)("ac"),(Object)("ar"),(Object)("at"),(Object)("am"),(Object)("ab"),(Object)("save"),(Object)("new"),(Object)("duplicate"),(Object)("props"),(Object)("deltpl"),(Object)("import"),(Object)("export"))) {
case 0: {
_steprecord((int) (-1));
 break; }
case 1: {
_steprecord((int) (1));
 break; }
case 2: 
case 3: {
// The tag itself is the side name, "front" or "back".
_side = BA.ObjectToString(_b.getTag());
_selindex = (int) (-1);
_setsidebuttons();
_render();
_refreshlayers();
_buildprops();
 break; }
case 4: {
_undo();
 break; }
case 5: {
_redo();
 break; }
case 6: 
case 7: 
case 8: 
case 9: 
case 10: 
case 11: {
_alignsel(BA.ObjectToString(_b.getTag()));
 break; }
case 12: {
_savetemplate();
 break; }
case 13: {
_newtemplatedlg();
 break; }
case 14: {
_duplicatetemplate();
 break; }
case 15: {
_templateprops();
 break; }
case 16: {
_deletetemplate();
 break; }
case 17: {
_importtemplate();
 break; }
case 18: {
_exporttemplate();
 break; }
}
;
return "";
}
/**
 * Icon button with the "tb" event name; the last argument goes to _ui._iconbtn where _alignbtn
 * passes its tooltip, and callers pass tooltip text.
 */
public anywheresoftware.b4j.objects.ButtonWrapper  _tbicon(anywheresoftware.b4j.object.JavaObject _parent,String _tag,String _iconname,String _color) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)(_tag));
_ui._iconbtn(_b,_iconname,_color);
_ui._add(_parent.getObject(),(Object)(_b.getObject()));
return _b;
}
/**
 * Edits name, description, size, orientation, sides and default flag, then saves the template at
 * once.
 */
public String  _templateprops() throws Exception{
int _sz = 0;
String _cur = "";
double _mx = 0;
com.elranex.garmedor.dialog _d = null;
anywheresoftware.b4a.objects.collections.Map _m = null;
double _cw = 0;
double _ch = 0;
double _lo = 0;
double _sh = 0;
double _w = 0;
double _h = 0;
// 1 when the card is taller than wide, used to preselect portrait.
_sz = (int) ((_cardh()>_cardw()?1:0));
_cur = "custom";
// the longer side identifies a standard card size
_mx = __c.Max(_cardw(),_cardh());
// Longer side within 0.2 mm of a standard size, e.g. 85.6 gives "CR80"; anything else is "custom".
if (__c.Abs(_mx-85.6)<0.2) { 
_cur = "CR80";};
if (__c.Abs(_mx-83.9)<0.2) { 
_cur = "CR79";};
if (__c.Abs(_mx-98.5)<0.2) { 
_cur = "CR100";};
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Template properties","Name, card size, orientation and sides.",(double) (560));
_d._addtext("name","Template name",_tpl.Get((Object)("name")),__c.True,__c.False);
_d._addmultiline("description","Description",_tpl.Get((Object)("description")),__c.False);
_d._addcombo("size","Card size",_cur,__c.ArrayToList(new Object[]{(Object)("CR80|CR80 - 85.6 x 54 mm (standard ID)"),(Object)("CR79|CR79 - 83.9 x 52.1 mm (adhesive)"),(Object)("CR100|CR100 - 98.5 x 67 mm (oversized)"),(Object)("custom|Custom size")}),__c.True,__c.True);
_d._addcombo("orientation","Orientation",(_sz != 0 ? "portrait" : "landscape"),__c.ArrayToList(new Object[]{(Object)("landscape|Landscape"),(Object)("portrait|Portrait")}),__c.True,__c.True);
_d._addnumber("w","Custom width (mm)",__c.NumberFormat2(_cardw(),(int) (1),(int) (2),(int) (0),__c.False),__c.False,__c.True);
_d._addnumber("h","Custom height (mm)",__c.NumberFormat2(_cardh(),(int) (1),(int) (2),(int) (0),__c.False),__c.False,__c.True);
_d._addcheck("duplex","Double-sided (print the back)",_db._istrue(_tpl.Get((Object)("duplex"))),__c.True);
_d._addcheck("default","Default template",__c.False,__c.True);
_m = new anywheresoftware.b4a.objects.collections.Map();
_m = _d._show();
if (__c.Not(_m.IsInitialized())) { 
return "";};
// The undo step is taken before the changes, though the template is saved right after.
_pushundo("props");
_tpl.Put((Object)("name"),_m.Get((Object)("name")));
_tpl.Put((Object)("description"),_m.Get((Object)("description")));
_tpl.Put((Object)("duplex"),_m.Get((Object)("duplex")));
_cw = 0;
_ch = 0;
switch (BA.switchObjectToInt(_m.Get((Object)("size")),(Object)("CR80"),(Object)("CR79"),(Object)("CR100"))) {
case 0: {
_cw = 85.6;
_ch = 53.98;
 break; }
case 1: {
_cw = 83.9;
_ch = 52.1;
 break; }
case 2: {
_cw = 98.5;
_ch = 67;
 break; }
default: {
// Custom sizes are clamped to 20 to 200 mm; a non-number falls back to the CR80 size.
_lo = __c.Max(20,__c.Min(200,_ui._todouble(_m.Get((Object)("w")),85.6)));
_sh = __c.Max(20,__c.Min(200,_ui._todouble(_m.Get((Object)("h")),53.98)));
// The longer side becomes the width, e.g. custom w 50, h 90 gives 90 x 50 before orientation.
_cw = __c.Max(_lo,_sh);
_ch = __c.Min(_lo,_sh);
 break; }
}
;
_w = _cw;
_h = _ch;
// Portrait swaps the two, so 90 x 50 becomes 50 x 90.
if ((_m.Get((Object)("orientation"))).equals((Object)("portrait"))) { 
_w = _ch;
_h = _cw;
 };
_tpl.Put((Object)("widthMm"),(Object)(_w));
_tpl.Put((Object)("heightMm"),(Object)(_h));
_markdirty();
_savetemplate();
// The default template is set after saving, so a new template already has its id.
if (_db._istrue(_m.Get((Object)("default")))) { 
_db._setdefaulttemplate(_tplid);};
_render();
_buildprops();
return "";
}
/**
 * Runs a named designer action with one argument and returns a result where the action produces
 * one, otherwise "".
 */
public Object  _testaction(String _action,Object _arg) throws Exception{
anywheresoftware.b4a.objects.collections.Map _el = null;
anywheresoftware.b4a.objects.collections.Map _pr = null;
switch (BA.switchObjectToInt(_action,(Object)("open"),(Object)("tplid"),(Object)("getsource"),(Object)("setsource"),(Object)("fields"),(Object)("count"),(Object)("add"),(Object)("addmap"),(Object)("select"),(Object)("setprop"),(Object)("getprop"),(Object)("align"),(Object)("move"),(Object)("dup"),(Object)("del"),(Object)("nudge"),(Object)("undo"),(Object)("redo"),(Object)("side"),(Object)("zoom"),(Object)("record"),(Object)("recsearch"),(Object)("recstep"),(Object)("mag"),(Object)("chip"),(Object)("sideof"),(Object)("props"),(Object)("save"),(Object)("new"),(Object)("duplicate"),(Object)("deltpl"),(Object)("export"),(Object)("import"),(Object)("dirty"),(Object)("hit"))) {
case 0: {
_switchtemplate((int) (BA.ObjectToNumber(_arg)));
 break; }
case 1: {
return (Object)(_tplid);
 }
case 2: {
// bound data source (0 = none)
return (Object)(_tplsourceid());
 }
case 3: {
if ((_arg).equals((Object)(0))) { 
_tpl.Remove((Object)("sourceId"));}
else {
_tpl.Put((Object)("sourceId"),_arg);};
_bindcardsource();
 break; }
case 4: {
return (Object)(_cds()._fieldnames().getObject());
 }
case 5: {
return (Object)(_elements().getSize());
 }
case 6: {
_el = new anywheresoftware.b4a.objects.collections.Map();
_el = _newelement(BA.ObjectToString(_arg));
if (_el.IsInitialized()) { 
_pushundo("add");
_elements().Add(_el.getObject());
_selindex = (int) (_elements().getSize()-1);
_markdirty();
_render();
_refreshlayers();
_buildprops();
 };
 break; }
case 7: {
_pushundo("add");
_elements().Add(_arg);
_selectelement((int) (_elements().getSize()-1));
 break; }
case 8: {
_selectelement((int) (BA.ObjectToNumber(_arg)));
 break; }
case 9: {
Object[] _args = null;
_args = (Object[])(_arg);
_setprop(BA.ObjectToString(_args[(int) (0)]),_args[(int) (1)]);
 break; }
case 10: {
_pr = new anywheresoftware.b4a.objects.collections.Map();
_pr = _selel();
if (_pr.IsInitialized()) { 
return _pr.Get(_arg);};
 break; }
case 11: {
_alignsel(BA.ObjectToString(_arg));
 break; }
case 12: {
_movelayer((int) (BA.ObjectToNumber(_arg)));
 break; }
case 13: {
_duplicateelement();
 break; }
case 14: {
_deleteelement();
 break; }
case 15: {
_nudge((double) (BA.ObjectToNumber(_arg)),(double) (BA.ObjectToNumber(_arg)));
 break; }
case 16: {
_undo();
 break; }
case 17: {
_redo();
 break; }
case 18: {
_side = BA.ObjectToString(_arg);
_selindex = (int) (-1);
_setsidebuttons();
_render();
_refreshlayers();
_buildprops();
 break; }
case 19: {
_cbzoom.setSelectedIndex((int) (BA.ObjectToNumber(_arg)));
_render();
 break; }
case 20: {
if (_cbrecord.getItems().getSize()>BA.ObjectToNumber(_arg)) { 
_cbrecord.setSelectedIndex((int) (BA.ObjectToNumber(_arg)));};
 break; }
case 21: {
_tfrecsearch.setText(BA.ObjectToString(_arg));
_applyrecordfilter(__c.False);
return (Object)(_filteredrecs.getSize());
 }
case 22: {
_steprecord((int) (BA.ObjectToNumber(_arg)));
return (Object)(_recpos);
 }
case 23: {
_addcardfeature("magstripe");
 break; }
case 24: {
_addcardfeature("chip");
 break; }
case 25: {
return (Object)(_side);
 }
case 26: {
_templateprops();
 break; }
case 27: {
_savetemplate();
 break; }
case 28: {
_newtemplatedlg();
 break; }
case 29: {
_duplicatetemplate();
 break; }
case 30: {
_deletetemplate();
 break; }
case 31: {
return (Object)(_exporttemplateto(BA.ObjectToString(_arg)));
 }
case 32: {
return (Object)(_importtemplatefrom(BA.ObjectToString(_arg)));
 }
case 33: {
return (Object)(_dirty);
 }
case 34: {
// Argument is an array of the x and y in mm to hit-test on the current side.
return main._eng.RunMethod("hitTest",new Object[]{_tpl.getObject(),(Object)(_side),(Object)(((Object[])(_arg))[(int) (0)]),(Object)(((Object[])(_arg))[(int) (1)]),(Object)(_previewrec.getObject())});
 }
}
;
return "";
}
/**
 * Page title shown by the host.
 */
public String  _title() throws Exception{
return "Card designer";
}
/**
 * Tool button click: the stripe and chip go through _addcardfeature; other kinds add a new element
 * on top, select it and focus the card.
 */
public String  _tool_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
String _t = "";
anywheresoftware.b4a.objects.collections.Map _el = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_b, (javafx.scene.control.Button)(__c.Sender(ba))));
_t = BA.ObjectToString(_b.getTag());
if ((_t).equals("magstripe") || (_t).equals("chip")) { 
_addcardfeature(_t);return "";};
_el = new anywheresoftware.b4a.objects.collections.Map();
_el = _newelement(_t);
if (__c.Not(_el.IsInitialized())) { 
return "";};
_pushundo("add");
_elements().Add(_el.getObject());
_selindex = (int) (_elements().getSize()-1);
_markdirty();
_render();
_refreshlayers();
_buildprops();
_ui._j((Object)(_cardpane.getObject())).RunMethod("requestFocus",(Object[])(__c.Null));
return "";
}
/**
 * Switches templates from the combo, offering to save unsaved changes first; declining discards
 * them.
 */
public String  _tplcb_selectedindexchanged(int _index,Object _tag) throws Exception{
int _newid = 0;
com.elranex.garmedor.dialog _d = null;
boolean _doit = false;
_newid = 0;
// Programmatic combo fills are ignored.
if (_loading || _index<0) { 
return "";};
_newid = (int) (BA.ObjectToNumber(_tplids.Get(_index)));
if (_newid==_tplid) { 
return "";};
// the records being stepped belong to the current template
_pendingreckey = "";
if (_dirty) { 
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Unsaved changes","",(double) (480));
_doit = _d._confirm("Save the changes to "+__c.QUOTE+BA.ObjectToString(_tpl.Get((Object)("name")))+__c.QUOTE+" before switching? Choose Cancel to discard them.","Save",__c.False);
if (_doit) { 
// A failed or refused save puts the combo back on the open template.
if (_savechecked()==__c.False) { 
_loadtemplatelist(_tplid);
return "";};
 };
 };
// The switch is deferred until the current event has finished, then runs through callSub as
// "SwitchTemplate".
__c.CallSubDelayed2(ba,this,"SwitchTemplate",(Object)(_newid));
return "";
}
/**
 * Template's "sourceId" as an int; missing or non-numeric values give 0, meaning the active
 * source.
 */
public int  _tplsourceid() throws Exception{
String _sid = "";
if (_tpl.IsInitialized()==__c.False) { 
return (int) (0);};
_sid = _db._nz(_tpl.Get((Object)("sourceId")));
if (__c.IsNumber(_sid)) { 
return (int)(Double.parseDouble(_sid));};
return (int) (0);
}
/**
 * Restores the newest undo snapshot, saving the present state to redo first.
 */
public String  _undo() throws Exception{
if (_undostack.getSize()==0) { 
return "";};
_redostack.Add((Object)(_db._tojson(_tpl)));
_tpl = _db._parsejson(BA.ObjectToString(_undostack.Get((int) (_undostack.getSize()-1))));
_undostack.RemoveAt((int) (_undostack.getSize()-1));
_afterhistory();
return "";
}
/**
 * Text naming the unsaved design for the host, or "" when nothing is unsaved.
 */
public String  _unsavedtext() throws Exception{
if (_dirty && _tpl.IsInitialized()) { 
return "Card design "+__c.QUOTE+BA.ObjectToString(_tpl.Get((Object)("name")))+__c.QUOTE;};
return "";
}

/**
 * Shows the size that auto-fit would use for the edited text element with the current preview
 * record; an engine error empties the hint.
 */
public String _updatefithint() throws Exception {
    // Acts only when the hint label exists, which is only for a text element in auto mode.
    if (_lblfithint.IsInitialized() && _target.IsInitialized()) {
        if (!db._nz(_target.Get("type")).equals("text")) {
            return "";
        }
        try {
            // the engine computes the point size that fills the text box for the preview record
            double sizePt = BA.ObjectToNumber(main._eng.RunMethod("textSizePt",
                    new Object[]{_target.getObject(), _previewrec.getObject()}));
            _lblfithint.setText("Auto size: " + Common.NumberFormat2(sizePt, 1, 1, 1, false) + " pt  (fills the box)");
        } catch (Exception e) {
            ba.setLastException(e);
            _lblfithint.setText("");
        }
        return "";
    }
    return "";
}

/**
 * Shows "position / count" with grouping, or "no records" or "no match", and enables the previous
 * and next buttons only when a step is possible.
 */
public String _updaterecnav() throws Exception {
    int size = _filteredrecs.getSize();
    if (size == 0) {
        _lblrecpos.setText(_allrecs.getSize() == 0 ? "no records" : "no match");
    } else {
        String pos = Common.NumberFormat2(_recpos + 1, 1, 0, 0, true);
        _lblrecpos.setText(pos + " / " + Common.NumberFormat2(size, 1, 0, 0, true));
    }
    // Previous needs a record before the current one; next needs a record after it.
    _btnrecprev.setEnabled(_recpos > 0);
    _btnrecnext.setEnabled(_recpos >= 0 && _recpos < size - 1);
    return "";
}

/**
 * Status line: card size, side, element count and, with a selection, its name and geometry in mm,
 * followed by the keyboard hints.
 */
public String _updatestatus() throws Exception {
    String width = Common.NumberFormat2(_cardw(), 1, 2, 0, false);
    String status = width + " x " + Common.NumberFormat2(_cardh(), 1, 2, 0, false) + " mm  -  " + _side + " side  -  "
            + BA.NumberToString(_elements().getSize()) + " elements";
    Map el = _selel();
    if (el.IsInitialized()) {
        status = status + "  -  selected: " + BA.ObjectToString(el.GetDefault("name", el.Get("type"))) + "  x "
                + _f2(el.Get("x")) + "  y " + _f2(el.Get("y")) + "  w " + _f2(el.Get("w")) + "  h "
                + _f2(el.Get("h"));
    }
    _lblstatus.setText(status
            + "      Arrows nudge 0.5 mm (Shift = 2 mm), Del removes, Ctrl+Z / Ctrl+Y undo / redo, Ctrl+S saves");
    return "";
}

/**
 * Current value of a key as text for a control; numbers use up to two decimals, missing values
 * give "".
 */
public String _valstr(String key) throws Exception {
    // older elements carry a "shrink" flag instead of "textFit"
    if (key.equals("textFit") && !_target.ContainsKey("textFit")) {
        if (_target.ContainsKey("shrink") && !db._istrue(_target.Get("shrink"))) {
            return "fixed";
        }
        return "shrink";
    }
    Object value = _target.Get(key);
    if (value == null) {
        return "";
    }
    // Numeric keys are formatted, e.g. 12.3456 shows "12.35" with a minimum of one integer digit.
    if (_numeric.contains("," + key + ",") && Common.IsNumber(BA.ObjectToString(value))) {
        return Common.NumberFormat2(BA.ObjectToNumber(value), 1, 2, 0, false);
    }
    return BA.ObjectToString(value);
}

/**
 * Stored version "v" of a template, or "" when the database has no row for it.
 */
public String _versionof(int id) throws Exception {
    Map version = db._templateversion(id);
    if (version.getSize() == 0) {
        return "";
    }
    return db._nz(version.Get("v"));
}

/**
 * Any zoom choice re-renders at the new scale.
 */
public String _zoomcb_selectedindexchanged(int index, Object value) throws Exception {
    _render();
    return "";
}

/**
 * Entry point for calls by name from other modules; only these seven subs are reachable this way,
 * and others return SubNotFound.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
    // The sender is set before dispatch, so Sender reads work inside the called sub.
    BA.senderHolder.set(sender);
    if (BA.fastSubCompare(sub, "ONRESIZE")) {
        return _onresize();
    }
    if (BA.fastSubCompare(sub, "PREPAREOPEN")) {
        return _prepareopen((Map) args[0]);
    }
    if (BA.fastSubCompare(sub, "ROOT")) {
        return _root();
    }
    if (BA.fastSubCompare(sub, "SUBTITLE")) {
        return _subtitle();
    }
    if (BA.fastSubCompare(sub, "SWITCHTEMPLATE")) {
        return _switchtemplate(((Number) args[0]).intValue());
    }
    if (BA.fastSubCompare(sub, "TESTACTION")) {
        return _testaction((String) args[0], args[1]);
    }
    if (BA.fastSubCompare(sub, "TITLE")) {
        return _title();
    }
    return BA.SubDelegator.SubNotFound;
}

/**
 * State machine for the page's activation: takes the open request, may save first, fills the
 * template list, opens the right template, applies the side and re-renders after a short sleep.
 */
public static class ResumableSub_Activate extends BA.ResumableSub {
    pagedesigner parent;
    Map _po = null;
    Map _noopen = null;
    int _wantid = 0;
    dialog _d = null;
    int _listid = 0;
    String _sd = "";

    public ResumableSub_Activate(pagedesigner parent) {
        this.parent = parent;
    }

    @Override
    public void resume(BA ba, Object[] args) throws Exception {
        while (true) {
            switch (state) {
                case -1:
                    return;
                case 0:
                    state = 1;
                    // The key filter is hooked on the first activation; later ones return at once
                    // through the guard.
                    parent._hookkeys();
                    // take the pending open request and clear it with an uninitialized map
                    _po = parent._pendingopen;
                    _noopen = new Map();
                    parent._pendingopen = _noopen;
                    _wantid = 0;
                    continue;
                case 1:
                    state = 18;
                    // With a request, its id, record and side are read; without one, states 3 to
                    // 17 are skipped.
                    if (_po.IsInitialized()) {
                        state = 3;
                    }
                    continue;
                case 3:
                    state = 4;
                    _wantid = (int) BA.ObjectToNumber(_po.Get("id"));
                    // The cardholder key is kept for _applyrecordfilter to find once records load.
                    parent._pendingreckey = db._nz(_po.Get("rec"));
                    diag._add("Designer",
                            "Print badges: card " + BA.NumberToString(_wantid) + ", " + db._nz(_po.Get("side"))
                            + ", cardholder " + parent._pendingreckey + " (the designer had card "
                            + BA.NumberToString(parent._tplid) + ")");
                    continue;
                case 4:
                    state = 17;
                    // A different template with unsaved changes triggers the save prompt;
                    // declining discards them.
                    if (_wantid > 0 && _wantid != parent._tplid && parent._dirty && parent._tpl.IsInitialized()) {
                        state = 6;
                    }
                    continue;
                case 6:
                    state = 7;
                    _d = new dialog();
                    _d._initialize(ba, "Unsaved changes", "", 480.0);
                    continue;
                case 7:
                    state = 16;
                    String msg = "Save the changes to " + "\"" + BA.ObjectToString(parent._tpl.Get("name")) + "\""
                            + " before opening the other card? Choose Cancel to discard them.";
                    if (_d._confirm(msg, "Save", false)) {
                        state = 9;
                    }
                    continue;
                case 9:
                    state = 10;
                    continue;
                case 10:
                    state = 15;
                    // A failed or refused save clears the wanted id, so the current card stays
                    // open.
                    if (!parent._savechecked()) {
                        state = 12;
                    }
                    continue;
                case 12:
                    // saving failed: stay on the current card
                    state = 15;
                    _wantid = 0;
                    continue;
                case 15:
                    state = 16;
                    continue;
                case 16:
                    state = 17;
                    continue;
                case 17:
                    state = 18;
                    continue;
                // Combo selection falls back to the start template, then the open one, then the
                // requested one.
                case 18:
                    state = 19;
                    _listid = db._starttemplateid();
                    continue;
                case 19:
                    state = 24;
                    if (parent._tplid > 0) {
                        state = 21;
                    }
                    continue;
                case 21:
                    state = 24;
                    _listid = parent._tplid;
                    continue;
                case 24:
                    state = 25;
                    continue;
                case 25:
                    state = 30;
                    if (_wantid > 0) {
                        state = 27;
                    }
                    continue;
                case 27:
                    state = 30;
                    _listid = _wantid;
                    continue;
                case 30:
                    state = 31;
                    // _loading is set so filling the combo does not trigger a switch.
                    parent._loading = true;
                    parent._loadtemplatelist(_listid);
                    parent._loading = false;
                    continue;
                case 31:
                    state = 38;
                    // A request for another template opens it; else an open template is rebound
                    // and re-rendered; else the start template is opened.
                    if (_wantid > 0 && _wantid != parent._tplid) {
                        state = 33;
                        continue;
                    }
                    if (parent._tpl.IsInitialized() && parent._tplid != 0) {
                        state = 37;
                        continue;
                    }
                    state = 35;
                    continue;
                case 33:
                    state = 38;
                    parent._opentemplate(_wantid);
                    continue;
                case 35:
                    state = 38;
                    parent._opentemplate(db._starttemplateid());
                    continue;
                case 37:
                    state = 38;
                    // Rebinding refreshes fields and records, which may have changed while the
                    // page was hidden.
                    parent._bindcardsource();
                    parent._render();
                    continue;
                case 38:
                    state = 45;
                    if (_po.IsInitialized()) {
                        state = 40;
                    }
                    continue;
                case 40:
                    state = 41;
                    _sd = db._nz(_po.Get("side"));
                    continue;
                case 41:
                    state = 44;
                    // Only "front" or "back" that differs from the current side changes it.
                    if (!_sd.equals("front") && !_sd.equals("back") || _sd.equals(parent._side)) {
                        continue;
                    }
                    state = 43;
                    continue;
                case 43:
                    state = 44;
                    parent._side = _sd;
                    parent._selindex = -1;
                    parent._setsidebuttons();
                    parent._render();
                    parent._refreshlayers();
                    parent._buildprops();
                    continue;
                case 44:
                    state = 45;
                    continue;
                case 45:
                    state = -1;
                    // The 80 ms sleep returns control so the layout can size the canvas; the
                    // render after it uses that size for fit-to-window.
                    Common.Sleep(ba, this, 80);
                    state = 46;
                    return;
                case 46:
                    state = -1;
                    parent._render();
                    continue;
                default:
                    continue;
            }
        }
    }
}

/**
 * Loads the bound source's field names and refreshes the field lists, unless the source changed
 * while loading.
 */
public static class ResumableSub_LoadCardFields extends BA.ResumableSub {
    pagedesigner parent;
    datasource _ds = null;
    List _fields;

    public ResumableSub_LoadCardFields(pagedesigner parent) {
        this.parent = parent;
    }

    @Override
    public void resume(BA ba, Object[] args) throws Exception {
        while (true) {
            switch (state) {
                case -1:
                    return;
                case 0:
                    state = 1;
                    _ds = parent._cds();
                    // Waits for the load's completion event; the result arrives at state 7, which
                    // then continues at state 1.
                    Common.WaitFor("complete", ba, this, _ds._loadfieldnames());
                    state = 7;
                    return;
                case 1:
                    state = 6;
                    // the card source changed while loading: drop the result
                    if (_ds._sourceid() != parent._cds()._sourceid()) {
                        state = 3;
                    }
                    continue;
                case 3:
                    state = 6;
                    return;
                case 6:
                    state = -1;
                    // Field names are ready, so lists and the panel are rebuilt if the signature
                    // changed.
                    parent._refreshfieldlists();
                    continue;
                case 7:
                    state = 1;
                    _fields = (List) args[0];
                    continue;
                default:
                    continue;
            }
        }
    }
}

/**
 * Loads the bound source's records, then filters them and picks the record to show, unless the
 * source changed while loading.
 */
public static class ResumableSub_LoadRecords extends BA.ResumableSub {
    pagedesigner parent;
    datasource _ds = null;
    List _rows;

    public ResumableSub_LoadRecords(pagedesigner parent) {
        this.parent = parent;
    }

    @Override
    public void resume(BA ba, Object[] args) throws Exception {
        while (true) {
            switch (state) {
                case -1:
                    return;
                case 0:
                    state = 1;
                    _ds = parent._cds();
                    // Loads every record of the source; the result comes back at state 13.
                    Common.WaitFor("complete", ba, this, _ds._loadrecords("", 0, "", false));
                    state = 13;
                    return;
                case 1:
                    state = 6;
                    // the card source changed while loading: drop the result
                    if (_ds._sourceid() != parent._cds()._sourceid()) {
                        state = 3;
                    }
                    continue;
                case 3:
                    state = 6;
                    return;
                case 6:
                    state = 7;
                    // The loaded list replaces _allrecs.
                    parent._allrecs = _rows;
                    continue;
                case 7:
                    state = 12;
                    // a pending record must not be hidden by an old search
                    if (!parent._pendingreckey.equals("") && !parent._tfrecsearch.getText().equals("")) {
                        state = 9;
                    }
                    continue;
                case 9:
                    state = 12;
                    parent._tfrecsearch.setText("");
                    continue;
                case 12:
                    state = -1;
                    // initial = true lets the pending cardholder key choose the record.
                    parent._applyrecordfilter(true);
                    parent._refreshfieldlists();
                    continue;
                case 13:
                    state = 1;
                    _rows = (List) args[0];
                    continue;
                default:
                    continue;
            }
        }
    }
}
}
