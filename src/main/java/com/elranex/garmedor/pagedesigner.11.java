package com.elranex.garmedor;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

/**
 * Designer page state: _tpl and _tplid are the open card and _side is the side being edited.
 * _recpos indexes _filteredrecs, the searched subset of _allrecs used for the preview.
 */
public class pagedesigner extends B4AClass.ImplB4AClass implements BA.SubDelegator{
public Common __c = null;
public List _allrecs = null;
public Map _pendingopen = null;
public String _pendingreckey = "";
public List _filteredrecs = null;
public int _recpos = 0;
public TextInputControlWrapper.TextFieldWrapper _tfrecsearch = null;
public LabelWrapper _lblrecpos = null;
public ButtonWrapper _btnrecprev = null;
public ButtonWrapper _btnrecnext = null;
public int _tplid = 0;
public Map _tpl = null;
public String _side = "";
public int _selindex = 0;
public boolean _dirty = false;
public Map _previewrec = null;
public Map _target = null;
public boolean _loading = false;
public LabelWrapper _lblstatus = null;
public LabelWrapper _lblfithint = null;
public String _numeric = "";
public main _main = null;
public db _db = null;
public diag _diag = null;

public String _updatefithint() throws Exception {
    if (_lblfithint.IsInitialized() && _target.IsInitialized()) {
        // For elements other than text, the hint label is left unchanged, not cleared.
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

public String _updaterecnav() throws Exception {
    int size = _filteredrecs.getSize();
    if (size == 0) {
        // An empty filtered list means either that no records exist or that the search matches
        // none.
        _lblrecpos.setText(_allrecs.getSize() == 0 ? "no records" : "no match");
    } else {
        // _recpos is zero-based and shown one-based. With 5 matches and _recpos 4, the label shows
        // "5 / 5" and Next is disabled.
        String pos = Common.NumberFormat2(_recpos + 1, 1, 0, 0, true);
        _lblrecpos.setText(pos + " / " + Common.NumberFormat2(size, 1, 0, 0, true));
    }
    _btnrecprev.setEnabled(_recpos > 0);
    // When size is 0, the upper bound is -1, so Next is always disabled.
    _btnrecnext.setEnabled(_recpos >= 0 && _recpos < size - 1);
    return "";
}

public String _updatestatus() throws Exception {
    String width = Common.NumberFormat2(_cardw(), 1, 2, 0, false);
    String status = width + " x " + Common.NumberFormat2(_cardh(), 1, 2, 0, false) + " mm  -  " + _side + " side  -  "
            + BA.NumberToString(_elements().getSize()) + " elements";
    Map el = _selel();
    if (el.IsInitialized()) {
        // When an element has no "name", its type is shown.
        status = status + "  -  selected: " + BA.ObjectToString(el.GetDefault("name", el.Get("type"))) + "  x "
                + _f2(el.Get("x")) + "  y " + _f2(el.Get("y")) + "  w " + _f2(el.Get("w")) + "  h "
                + _f2(el.Get("h"));
    }
    _lblstatus.setText(status
            + "      Arrows nudge 0.5 mm (Shift = 2 mm), Del removes, Ctrl+Z / Ctrl+Y undo / redo, Ctrl+S saves");
    return "";
}

public String _valstr(String key) throws Exception {
    // older elements carry a "shrink" flag instead of "textFit"
    if (key.equals("textFit") && !_target.ContainsKey("textFit")) {
        // With no "textFit", an element has "fixed" only when its "shrink" flag exists and is
        // false. A missing flag or a true flag gives "shrink".
        if (_target.ContainsKey("shrink") && !db._istrue(_target.Get("shrink"))) {
            return "fixed";
        }
        return "shrink";
    }
    Object value = _target.Get(key);
    if (value == null) {
        return "";
    }
    // _numeric is a comma-separated key list that is read with surrounding commas. Wrapping the
    // key in commas makes "x" match ",x," but not a longer key that contains x. Numeric values
    // show at most two decimals and no grouping, so 3.10 shows as "3.1".
    if (_numeric.contains("," + key + ",") && Common.IsNumber(BA.ObjectToString(value))) {
        return Common.NumberFormat2(BA.ObjectToNumber(value), 1, 2, 0, false);
    }
    return BA.ObjectToString(value);
}

public String _versionof(int id) throws Exception {
    Map version = db._templateversion(id);
    // A template with no version row gives an empty string.
    if (version.getSize() == 0) {
        return "";
    }
    return db._nz(version.Get("v"));
}

public String _zoomcb_selectedindexchanged(int index, Object value) throws Exception {
    _render();
    return "";
}

@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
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
                    parent._hookkeys();
                    // take the pending open request and clear it with an uninitialized map
                    _po = parent._pendingopen;
                    _noopen = new Map();
                    parent._pendingopen = _noopen;
                    _wantid = 0;
                    continue;
                case 1:
                    // The list selection prefers the requested card, then the card already open,
                    // then db._starttemplateid().
                    state = 18;
                    if (_po.IsInitialized()) {
                        state = 3;
                    }
                    continue;
                case 3:
                    state = 4;
                    _wantid = (int) BA.ObjectToNumber(_po.Get("id"));
                    parent._pendingreckey = db._nz(_po.Get("rec"));
                    diag._add("Designer",
                            "Print badges: card " + BA.NumberToString(_wantid) + ", " + db._nz(_po.Get("side"))
                            + ", cardholder " + parent._pendingreckey + " (the designer had card "
                            + BA.NumberToString(parent._tplid) + ")");
                    continue;
                case 4:
                    state = 17;
                    // The save prompt appears only when a different card is requested while the
                    // open one has unsaved changes. Choosing Cancel leaves _wantid set, so the
                    // other card still opens and the changes are discarded, as the message says.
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
                    // _loading is true only while the template list is being filled.
                    parent._loading = true;
                    parent._loadtemplatelist(_listid);
                    parent._loading = false;
                    continue;
                case 31:
                    // A requested card that differs from the open one is opened. An already open
                    // card is only rebound and redrawn. With neither, the start template is
                    // opened.
                    state = 38;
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
                    // The side is changed only for the exact values "front" or "back", and only if
                    // it differs from the current side. Any other value, including empty, leaves
                    // the side alone.
                    if (!_sd.equals("front") && !_sd.equals("back") || _sd.equals(parent._side)) {
                        continue;
                    }
                    state = 43;
                    continue;
                case 43:
                    state = 44;
                    parent._side = _sd;
                    // Selection indexes refer to the previous side's elements, so the selection is
                    // cleared before the side's views are rebuilt.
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
                    // A second render runs 80 ms later, after this event has returned.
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
                    Common.WaitFor("complete", ba, this, _ds._loadfieldnames());
                    // The "complete" result arrives at state 7. That state stores it and then goes
                    // to state 1, where the source check runs.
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
                    Common.WaitFor("complete", ba, this, _ds._loadrecords("", 0, "", false));
                    // The loaded rows arrive at state 13, which stores them and then returns to
                    // the source check in state 1.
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
                    // _allrecs is replaced only when the card source is the same one the load
                    // started with.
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
