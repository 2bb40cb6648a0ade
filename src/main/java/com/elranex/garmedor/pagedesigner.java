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
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FileChooserWrapper;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.ListViewWrapper;
import anywheresoftware.b4j.objects.PaneWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.Button;

/*
 * pagedesigner - the card designer: edits the elements of a template on the
 * front and back of the card, with a live preview of the cardholder records.
 */
public class pagedesigner extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public static HashMap<String, Method> htSubs;
    public Common __c = null;
    public JFX _fx = null;
    public JavaObject _rootnode = null;
    public ComboBoxWrapper _cbtpl = null;
    public ComboBoxWrapper _cbzoom = null;
    public ComboBoxWrapper _cbrecord = null;
    public List _tplids = null;
    public List _recordkeys = null;
    // the records of the bound source, unfiltered
    public List _allrecs = null;
    public Map _pendingopen = null;
    // _key of the cardholder to open on
    public String _pendingreckey = "";
    // _allrecs after the typed search
    public List _filteredrecs = null;
    // current record, 0-based, in _filteredrecs
    public int _recpos = 0;
    public int _combostart = 0;
    public TextInputControlWrapper.TextFieldWrapper _tfrecsearch = null;
    public LabelWrapper _lblrecpos = null;
    public ButtonWrapper _btnrecprev = null;
    public ButtonWrapper _btnrecnext = null;
    public int _combo_window = 0;
    public int _tplid = 0;
    // working copy of the card, with "front" and "back" sides
    public Map _tpl = null;
    public String _side = "";
    // selected element on the current side, -1 for none
    public int _selindex = 0;
    public boolean _dirty = false;
    // record shown in the live preview
    public Map _previewrec = null;
    public double _pxpermm = 0.0;
    public JavaObject _canvashost = null;
    public JavaObject _shadowbox = null;
    public long _laststatusupdate = 0L;
    public PaneWrapper.ConcretePaneWrapper _cardpane = null;
    public ImageViewWrapper _iv = null;
    public ImageViewWrapper _ivdrag = null;
    public long _lastdragrender = 0L;
    public ListViewWrapper _lvlayers = null;
    public JavaObject _propsbox = null;
    public Map _propctl = null;
    // background chosen in the backgrounds dialog
    public String _pickedbg = "";
    public dialog _bgdialog = null;
    public Map _propopts = null;
    public Map _propnum = null;
    public Map _proppick = null;
    public Map _propswatch = null;
    public Map _target = null;
    // suppresses listener loops while the properties are rebuilt
    public boolean _updatingprops = false;
    public boolean _updatinglayers = false;
    public boolean _loading = false;
    public ButtonWrapper _btnfront = null;
    public ButtonWrapper _btnback = null;
    public LabelWrapper _lblstatus = null;
    public LabelWrapper _lblfithint = null;
    public String _lastfieldsig = "";
    // data source backing this card
    public datasource _cardds = null;
    // source id _cardds is currently bound to
    public int _boundsourceid = 0;
    public String _openedversion = "";
    public List _sourceoptids = null;
    public List _undostack = null;
    public List _redostack = null;
    public String _lastundokey = "";
    public long _lastundotime = 0L;
    public String _dragmode = "";
    public double _dragx = 0.0;
    public double _dragy = 0.0;
    public double _startx = 0.0;
    public double _starty = 0.0;
    public double _startw = 0.0;
    public double _starth = 0.0;
    public boolean _dragmoved = false;
    // resize handle being dragged: nw n ne e se s sw w, or start / end of a line
    public String _draghandle = "";
    public String _lastcursor = "";
    public boolean _keyshooked = false;
    public String _numeric = "";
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

    private void innerInitialize(BA ba) throws Exception {
        if (this.ba == null) {
            this.ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pagedesigner", this);
            // The sub table is static. It is loaded by the first instance and shared by the rest.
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

    public void _activate() throws Exception {
        new ResumableSub_Activate(this).resume(ba, null);
    }

    public String _addbackgroundfile() throws Exception {
        FileChooserWrapper chooser = new FileChooserWrapper();
        chooser.Initialize();
        chooser.setTitle("Add a background picture");
        chooser.SetExtensionFilter("Images",
                Common.ArrayToList(new String[]{"*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"}));
        String picked = chooser.ShowOpen(main._mainform);
        // ShowOpen returns "" when the dialog is cancelled.
        if (picked.equals("")) {
            return "";
        }
        String dir = db._backgroundsdir();
        File.MakeDir(db._assetsdir, "backgrounds");
        // Every character outside letters, digits, "_", "." and "-" becomes "_". Example: "My Logo
        // (1).png" becomes "My_Logo__1_.png".
        String name = Regex.Replace("[^A-Za-z0-9_.-]", File.GetName(picked), "_");
        // An existing background with the same name is never overwritten. The copy gets the
        // current time in milliseconds as a prefix.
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

    public String _addcardfeature(String type) throws Exception {
        // a card holds at most one of each feature: select the existing one
        for (String sideName : new String[]{"front", "back"}) {
            Map sideMap = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _tpl.Get(sideName));
            List sideElements = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    (java.util.List) sideMap.Get("elements"));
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
        // The side is switched before _elements() is read below.
        if (type.equals("magstripe")) {
            _showside("back");
        }
        // The undo snapshot is taken before the element is added, so undo removes it.
        _pushundo("add");
        _elements().Add(element.getObject());
        // The new element is appended last, so it becomes the selection.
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

    public String _addtool(JavaObject box, String tag, String label, String icon) throws Exception {
        ButtonWrapper button = new ButtonWrapper();
        button.Initialize(ba, "tool");
        button.setTag(tag);
        ui._btn(button, label, icon, "tool-btn");
        ui._maxwidthinfinite(button.getObject());
        ui._add(box.getObject(), button.getObject());
        return "";
    }

    public String _afterhistory() throws Exception {
        _lastundokey = "";
        // The restored template may point to another data source. In that case the fields and
        // records are reloaded for it.
        if (_tplsourceid() != _boundsourceid) {
            _bindcardsource();
        }
        // The restored side may have fewer elements, so a selection past the end is cleared.
        if (_selindex >= _elements().getSize()) {
            _selindex = -1;
        }
        _markdirty();
        _render();
        _refreshlayers();
        _buildprops();
        return "";
    }

    public String _alignbtn(JavaObject box, String tag, String icon, String tip) throws Exception {
        ButtonWrapper button = new ButtonWrapper();
        button.Initialize(ba, "tb");
        button.setTag(tag);
        ui._iconbtn(button, icon, tip);
        ui._add(box.getObject(), button.getObject());
        return "";
    }

    public String _alignsel(String mode) throws Exception {
        Map element = _selel();
        if (!element.IsInitialized()) {
            main._toast("Select an element to align", "");
            return "";
        }
        // Undo is recorded before x or y is changed.
        _pushundo("align");
        double w = ui._todouble(element.Get("w"), 0.0);
        double h = ui._todouble(element.Get("h"), 0.0);
        // distance kept from the card edge, in mm
        double margin = 3.0;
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

    public String _applyrecordfilter(boolean initial) throws Exception {
        String query = _tfrecsearch.getText().trim().toLowerCase(Common.stringLocale);
        Map current = new Map();
        // The shown record is kept across a new search if it still matches. IndexOf works because
        // matches holds the same map objects as _allrecs.
        if (!initial && _recpos >= 0 && _recpos < _filteredrecs.getSize()) {
            current = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _filteredrecs.Get(_recpos));
        }
        List matches = new List();
        matches.Initialize();
        BA.IterableList records = _allrecs;
        int size = records.getSize();
        for (int i = 0; i < size; i++) {
            Map rec = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) records.Get(i));
            // An empty query keeps every record.
            if (query.equals("") || _recordmatches(rec, query)) {
                matches.Add(rec.getObject());
            }
        }
        _filteredrecs = matches;
        int showPos = 0;
        if (current.IsInitialized()) {
            int found = _filteredrecs.IndexOf(current.getObject());
            if (found >= 0) {
                showPos = found;
            }
        }
        // The pending cardholder key is applied only on the first filter after loading. When it
        // does not match any record, the first record is shown and the miss is logged to diag.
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
        _combostart = -1;
        // When nothing matches, _recpos becomes -1 and the preview falls back to db's sample
        // record, so the card still renders.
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

    public String _applyresize(Map element, double dx, double dy) throws Exception {
        // For a line, x and y are the start point and w and h are the offset to the end point.
        // Moving the start keeps the end at startx + startw. Example: startx 10, startw 20, start
        // moved to 14 gives w 16. w and h turn negative once the start passes the end.
        if (_draghandle.equals("start")) {
            double x = _snap(_startx + dx);
            double y = _snap(_starty + dy);
            element.Put("x", x);
            element.Put("y", y);
            element.Put("w", _startx + _startw - x);
            element.Put("h", _starty + _starth - y);
            return "";
        }
        // Only the end point moves. x and y stay at their start values.
        if (_draghandle.equals("end")) {
            element.Put("w", _snap(_startx + _startw + dx) - _startx);
            element.Put("h", _snap(_starty + _starth + dy) - _starty);
            return "";
        }
        double rotation = ui._todouble(element.Get("rotation"), 0.0);
        // pointer movement in the element's own (unrotated) axes
        double localDx = dx * Common.CosD(-rotation) - dy * Common.SinD(-rotation);
        double localDy = dx * Common.SinD(-rotation) + dy * Common.CosD(-rotation);
        // left, top, right and bottom are the element's edges in its own axes, measured from its
        // unrotated top-left corner. Only the edges named by the handle letters move.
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
        // Snapping happens only at zero rotation. On a rotated element the edges do not run along
        // the card's grid axes.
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
        // No side can shrink below 0.5. The edge being dragged gives way, so a "w" handle pulled
        // past the east edge stops 0.5 short of it.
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

    public String _bgtile_click() throws Exception {
        ButtonWrapper tile = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(),
                (Button) Common.Sender(ba));
        // The tile's tag holds the background file name. It is read back from _pickedbg after the
        // dialog closes.
        _pickedbg = BA.ObjectToString(tile.getTag());
        _bgdialog._window().Close();
        return "";
    }

    public double _bigstepfor(String prop) throws Exception {
        switch (BA.switchObjectToInt(prop, "rotation", "shadowAngle", "shadowOpacity")) {
            case 0:
                return 15.0;
            case 1:
                return 45.0;
            case 2:
                return 20.0;
            default:
                // Properties not listed here take ten times their small step.
                return _stepfor(prop) * 10.0;
        }
    }

    public String _bindcardsource() throws Exception {
        // _boundsourceid is set first so that _afterhistory compares against the source actually
        // loaded. Fields load before records.
        _boundsourceid = _tplsourceid();
        _cardds = main._datafor(_boundsourceid);
        _loadcardfields();
        _loadrecords();
        return "";
    }

    public String _buildprops() throws Exception {
        // The flag stays set while the property controls are rebuilt, so their change listeners
        // can ignore the rebuild. A failure is logged and not rethrown, so the flag is always
        // cleared.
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
}
