/*
 * Builds and runs the Settings page: four tab pages (general, data and backup, card reader, about)
 * are made once in _initialize, kept in _tabpages, and swapped into a single scroll pane by
 * _showtab. Text fields are registered by setting key in _fields, so _loadvalues, _savesettings
 * and _unsavedtext all walk the same map and compare it with the _loaded snapshot. Buttons made by
 * _act share the "act" event, and _act_click dispatches them by tag. Checkboxes and combo boxes
 * store their value at once, skip unchanged values, and restart the card watch where the reader
 * depends on them. Compaction runs as a resumable state machine whose _compacting flag stops
 * _showdbsize from overwriting its progress text.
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
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.CheckboxWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.DirectoryChooserWrapper;
import anywheresoftware.b4j.objects.FileChooserWrapper;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * The host reaches the page through callSub (Activate, Root, Title, Subtitle, TestAction).
 * _initialize must run first, because it builds every node those calls read.
 */
public class pagesettings extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    /**
     * Shared by every instance: the first innerInitialize loads the sub table by reflection, and
     * later instances reuse it instead of scanning the class again.
     */
    public static HashMap<String, Method> htSubs;
    public Common __c = null;
    public JFX _fx = null;
    public JavaObject _rootnode = null;
    /**
     * Maps a setting key (for example "OrgName") to its TextField node. Loading, saving and the
     * unsaved check all iterate these keys, so a field added through _fld is handled by all three
     * without further code.
     */
    public Map _fields = null;
    public ImageViewWrapper _ivlogo = null;
    public LabelWrapper _lbldatamode = null;
    public LabelWrapper _lbldbsize = null;
    /**
     * True while the blocking compaction calls run. _showdbsize returns early when it is set, so
     * the "Compacting the database..." text stays visible until the routine clears it.
     */
    public boolean _compacting = false;
    /**
     * Fallback values for keys that have no stored setting yet. Only the two network-light limits
     * have one; every other field falls back to an empty string.
     */
    public Map _defaults = null;
    public ComboBoxWrapper _cbvalidity = null;
    /**
     * Validity in months as it was last loaded or saved, as text ("0", "12", ...). _unsavedtext
     * compares the combo's current value with it.
     */
    public String _loadedvalidity = "";
    /**
     * Trimmed field text per key as last loaded or saved. A key whose current trimmed text differs
     * from this makes the page count as unsaved.
     */
    public Map _loaded = null;
    public ComboBoxWrapper _cbreader = null;
    public ComboBoxWrapper _cbuidfmt = null;
    /**
     * Reader names in the same order as the reader combo's items, so a combo index maps straight
     * to a stored name. Index 0 holds an empty name, and a name marked "(not connected)" is kept
     * here without that suffix.
     */
    public List _readernames = null;
    public LabelWrapper _lblreaders = null;
    public CheckboxWrapper _chkautoupdate = null;
    public CheckboxWrapper _chkautolookup = null;
    public CheckboxWrapper _chkaiphoto = null;
    /**
     * Tab key ("general", "data", "reader", "about") to the page node shown in the scroll pane.
     */
    public Map _tabpages = null;
    /**
     * Tab key to its tab-strip button, so _showtab can highlight the active one.
     */
    public Map _tabbtns = null;
    public JavaObject _tabscroll = null;
    /**
     * Key of the tab on screen. The compaction poll and _activate read it to decide whether the
     * size or diagnostics labels need refreshing.
     */
    public String _currenttab = "";
    public LabelWrapper _lbldiaglog = null;
    public LabelWrapper _lbldiagaudit = null;
    public String _uid_formats = "";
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
     * Creates the framework context on the first call only. In shell mode the globals are set up
     * by a reflective call to _class_globals, otherwise through the class_globals event. Both
     * paths have to finish before _initialize touches any map or wrapper.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pagesettings", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba))
            this.getClass().getMethod("_class_globals", com.elranex.garmedor.pagesettings.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

    // State machine for the Sleep-based compact routine: compact the database and archive,
    // then poll the background compaction of the local data-source copies.
    public static class ResumableSub_CompactDatabase extends BA.ResumableSub {
        public ResumableSub_CompactDatabase(com.elranex.garmedor.pagesettings parent) {
            this.parent = parent;
        }
        pagesettings parent;
        /**
         * Text returned by db._compact. A leading "!" marks a failure, and the message follows it.
         */
        String _r = "";
        /**
         * Value returned by dbCacheCompactNow. Anything above 0 means a background compaction of
         * the local copies started and should be polled.
         */
        int _started = 0;
        /**
         * Number of 2-second waits done so far, capped at 300 in the poll loop.
         */
        int _polls = 0;
        /**
         * Latest dbCacheInfo text, tested for a "compacting..." ending to detect when the
         * background work has finished.
         */
        String _st = "";

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            // Each case sets the next state before continuing. A case that calls Sleep returns,
            // and the framework later calls resume again, which picks up at the state set just
            // before that return.
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        this.state = 1;
                        continue;
                    case 1:
                        this.state = 6;
                        // A second click while a compaction is already running goes to state 3,
                        // which ends this run without touching the database.
                        if (parent._compacting) {
                            this.state = 3;
                        }
                        continue;
                    case 3:
                        this.state = 6;
                        return;
                    case 6:
                        this.state = 7;
                        parent._compacting = true;
                        // The flag is set before the text so that any _showdbsize call in the
                        // meantime leaves this message alone.
                        parent._lbldbsize.setText("Compacting the database...");
                        // The 40 ms pause returns control to the UI so the label can repaint
                        // before the blocking compaction calls run.
                        Common.Sleep(ba, this, 40);
                        this.state = 34;
                        return;
                    case 34:
                        this.state = 7;
                        // The database and the archive are compacted one after the other. The
                        // background compaction of the local copies is then started, and its
                        // return value says whether there is anything to poll.
                        _r = db._compact();
                        archive._compact();
                        _started = (int) BA.ObjectToNumber(main._eng.RunMethod("dbCacheCompactNow", (Object[]) Common.Null));
                        // Cleared before the result is shown, because _showdbsize in state 12
                        // would otherwise return without updating the label.
                        parent._compacting = false;
                        continue;
                    case 7:
                        this.state = 12;
                        // Chooses the error toast for a "!" result and the success toast for any
                        // other.
                        if (_r.startsWith("!")) {
                            this.state = 9;
                        } else {
                            this.state = 11;
                        }
                        continue;
                    case 9:
                        this.state = 12;
                        main._toast("Could not compact the database: " + _r.substring(1), "error");
                        continue;
                    case 11:
                        this.state = 12;
                        // With _started 0 the toast ends after the compaction result; with 1 it
                        // adds the note about the background work.
                        main._toast("Database compacted: " + _r + (_started > 0
                                ? " - the local copies of the data source are being compacted in the background"
                                : ""), "success");
                        continue;
                    case 12:
                        this.state = 13;
                        parent._showdbsize();
                        // The counter is reset here, after the result toast, so the poll limit
                        // counts only the background phase.
                        _polls = 0;
                        continue;
                    case 13:
                        this.state = 28;
                        // Polls only when background work started. 300 polls of 2 seconds each
                        // stop the loop after about 10 minutes even if the state never changes.
                        if (_started > 0 && _polls < 300) {
                            this.state = 15;
                        }
                        continue;
                    case 15:
                        this.state = 16;
                        Common.Sleep(ba, this, 2000);
                        this.state = 35;
                        return;
                    case 35:
                        this.state = 16;
                        _polls++;
                        continue;
                    case 16:
                        this.state = 21;
                        // The size label is refreshed only when the data tab is on screen; on
                        // other tabs the poll just checks the state.
                        if (parent._currenttab.equals("data")) {
                            this.state = 18;
                        }
                        continue;
                    case 18:
                        this.state = 21;
                        parent._showdbsize();
                        continue;
                    case 21:
                        this.state = 22;
                        _st = BA.ObjectToString(main._eng.RunMethod("dbCacheInfo", (Object[]) Common.Null));
                        continue;
                    case 22:
                        this.state = 27;
                        // Any state text that does not end in "compacting..." means the background
                        // work is over, so the loop leaves through state 28. Otherwise it goes
                        // back to state 13 for the next wait.
                        if (!_st.endsWith("compacting...")) {
                            this.state = 24;
                        }
                        continue;
                    case 24:
                        this.state = 27;
                        this.state = 28;
                        continue;
                    case 27:
                        this.state = 13;
                        continue;
                    case 28:
                        this.state = 33;
                        // One last refresh after the loop, so the data tab shows the compacted
                        // size and the final state.
                        if (_started > 0 && parent._currenttab.equals("data")) {
                            this.state = 30;
                        }
                        continue;
                    case 30:
                        this.state = 33;
                        parent._showdbsize();
                        continue;
                    case 33:
                        this.state = -1;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Adds a "label: link" row to card _c. The link is a styled Label whose "aboutlink" event
     * leads to _aboutlink_mouseclicked. Always returns "".
     */
    public String _aboutlink(JavaObject _c, String _label, String _text, String _url) throws Exception {
        JavaObject _row = null;
        LabelWrapper _lbl = null;
        LabelWrapper _lnk = null;
        _row = ui._newhbox(12.0);
        ui._align(_row.getObject(), "TOP_LEFT");
        _lbl = ui._lbl(_label, "muted");
        ui._prefsize(_lbl.getObject(), 120.0, -1.0);
        ui._minwidth(_lbl.getObject(), 120.0);
        ui._add(_row.getObject(), _lbl.getObject());
        // the link's tag holds the address opened on click
        _lnk = new LabelWrapper();
        // The event prefix "aboutlink" is what ties the click to _aboutlink_mouseclicked.
        _lnk.Initialize(ba, "aboutlink");
        _lnk.setText(_text);
        _lnk.setTag(_url);
        ui._style(_lnk.getObject(), "-fx-text-fill: -bs-accent; -fx-underline: true; -fx-cursor: hand;");
        ui._add(_row.getObject(), _lnk.getObject());
        ui._add(_c.getObject(), _row.getObject());
        return "";
    }

    /**
     * Finds the clicked label through Sender and opens the address stored in its tag with the
     * desktop's default handler. A failure is caught and shown as an error toast naming the link
     * text, so a bad address does not end the event.
     */
    public String _aboutlink_mouseclicked(NodeWrapper.MouseEventWrapper _ex) throws Exception {
        LabelWrapper _lnk = null;
        _lnk = new LabelWrapper();
        _lnk = (LabelWrapper) AbsObjectWrapper.ConvertToWrapper(_lnk, (Label) Common.Sender(ba));
        try {
            _fx.ShowExternalDocument(BA.ObjectToString(_lnk.getTag()));
        } catch (Exception e6) {
            ba.setLastException(e6);
            main._toast("Could not open " + _lnk.getText(), "error");
        }
        return "";
    }

    /**
     * Adds a "label: value" row with a fixed 120-pixel label column to card _c. It returns the
     * value label so callers can update it later, as _buildabout does for the two diagnostics
     * labels.
     */
    public LabelWrapper _aboutrow(JavaObject _c, String _label, String _value) throws Exception {
        LabelWrapper _v = null;
        JavaObject _row = null;
        LabelWrapper _lbl = null;
        _row = ui._newhbox(12.0);
        ui._align(_row.getObject(), "TOP_LEFT");
        _lbl = new LabelWrapper();
        _lbl = ui._lbl(_label, "muted");
        ui._prefsize(_lbl.getObject(), 120.0, -1.0);
        ui._minwidth(_lbl.getObject(), 120.0);
        ui._add(_row.getObject(), _lbl.getObject());
        _v = new LabelWrapper();
        _v = ui._lbl(_value, "");
        _v.setWrapText(true);
        ui._add(_row.getObject(), _v.getObject());
        ui._hgrow(_v.getObject());
        ui._add(_c.getObject(), _row.getObject());
        return _v;
    }

    /**
     * Adds a button to _row whose tag selects its action in _act_click. Every button made here
     * shares the "act" event.
     */
    public String _act(JavaObject _row, String _tag, String _text, String _icon) throws Exception {
        ButtonWrapper _btn = null;
        _btn = new ButtonWrapper();
        _btn.Initialize(ba, "act");
        _btn.setTag(_tag);
        ui._btn(_btn, _text, _icon, "");
        ui._add(_row.getObject(), _btn.getObject());
        return "";
    }

    /**
     * One handler for every "act" button. The sender's tag picks the action, and an unknown tag
     * falls to the default case and does nothing.
     */
    public String _act_click() throws Exception {
        ButtonWrapper _b = null;
        String _rel = "";
        FileChooserWrapper _f = null;
        Map _st = null;
        termsviewer _tv = null;
        cardencoder _cp = null;
        _b = new ButtonWrapper();
        // switchObjectToInt returns the position of the tag in the list that follows ("save" is 0,
        // "backup" is 20) and -1 when none matches. The case numbers depend on that order, so a
        // new tag must be added in step with its case.
        switch (BA.switchObjectToInt(((ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(_b, (Button) Common.Sender(ba))).getTag(),
                "save", "revert", "licence", "logo", "selftest", "updates", "readers", "testwrite", "terms", "diagview",
                "diaglogview", "diagsave", "diaglogs", "auditlog", "copyinfo", "testreader", "shared", "localdata", "open",
                "compact", "backup")) {
            case 0: {
                _savesettings();
                break; }
            case 1: {
                _loadvalues();
                break; }
            case 2: {
                licence._showdialog();
                break; }
            case 3: {
                _f = new FileChooserWrapper();
                _f.Initialize();
                _f.SetExtensionFilter("PNG image", Common.ArrayToList(new String[]{"*.png"}));
                _rel = _f.ShowOpen(main._mainform);
                // An empty path means the chooser was cancelled.
                if (_rel.equals("")) {
                    return "";
                }
                // The chosen PNG is copied over logo.png in db._assetsdir, whatever the source
                // file was called.
                File.Copy(File.GetFileParent(_rel), File.GetName(_rel), db._assetsdir, "logo.png");
                // Reloading refreshes the logo preview, and it also writes the stored settings
                // back into the text fields.
                _loadvalues();
                audit._rec("Settings", "Logo changed", _rel, "");
                main._toast("Logo updated", "success");
                break; }
            case 4: {
                main._runselftest();
                break; }
            case 5: {
                updates._checknow(true);
                break; }
            case 6: {
                _loadreaders();
                break; }
            case 7: {
                _testwrite();
                break; }
            case 8: {
                _tv = new termsviewer();
                _tv._initialize(ba);
                _tv._show(main._mainform);
                break; }
            case 9: {
                _tv = new termsviewer();
                _tv._initialize(ba);
                audit._rec("Diagnostics", "Report viewed", "", "");
                // Shows the diag report in a text viewer. The suggested file name comes from
                // _diagname, and viewing it is recorded in the audit log first.
                _tv._showtext(main._mainform, "Diagnostics", "ID Badge Designer " + main._app_version + " on " + db._pcname() + "  -  " + db._now() + "  -  select, copy, save or print it for support", diag._report(), _diagname() + ".txt");
                break; }
            case 10: {
                _showlog();
                break; }
            case 11: {
                _savediagbundle();
                break; }
            case 12: {
                try {
                    // The log folder is created first so it can be opened even before any log has
                    // been written. A failure of either step ends in an error toast.
                    File.MakeDir(diag._logdir, "");
                    _fx.ShowExternalDocument(File.GetUri(diag._logdir, ""));
                } catch (Exception e23) {
                    ba.setLastException(e23);
                    main._toast("Could not open " + diag._logdir, "error");
                }
                break; }
            case 13: {
                main._showpage("audit");
                break; }
            case 14: {
                // Puts the text of _supportdetails on the clipboard for pasting into an email.
                JFX.ClipboardWrapper.SetString(_supportdetails());
                main._toast("Details copied - paste them into your support email", "success");
                break; }
            case 15: {
                _cp = new cardencoder();
                _cp._initialize(ba);
                _st = new Map();
                // Reads a card using the chip element of the start template. When the result holds
                // "_open", that value is passed to main._opencardholder to show the matching
                // cardholder.
                _st = _cp._read(db._findelement(db._templatejson(db._starttemplateid()), "chip"));
                if (_st.IsInitialized() && _st.ContainsKey("_open")) {
                    main._opencardholder(BA.ObjectToString(_st.Get("_open")));
                }
                break; }
            case 16: {
                // True asks for a shared folder; the "localdata" case below passes false to go
                // back to this PC's own data.
                _choosedatafolder(true);
                break; }
            case 17: {
                _choosedatafolder(false);
                break; }
            case 18: {
                _fx.ShowExternalDocument(File.GetUri(db._datadir, ""));
                break; }
            case 19: {
                _compactdatabase();
                break; }
            case 20: {
                _f = new FileChooserWrapper();
                _f.Initialize();
                // Only the suggested name is set here; the user can change it in the dialog.
                _f.setInitialFileName("garmedor-backup-" + db._today() + ".db");
                _rel = _f.ShowSave(main._mainform);
                if (_rel.equals("")) {
                    return "";
                }
                // The database goes to the chosen path. For the archive next to it, a final ".db"
                // in any letter case is removed before "-archive.db" is added: "staff.DB" gives
                // "staff-archive.db", and "staff" also gives "staff-archive.db".
                db._backupto(File.GetFileParent(_rel), File.GetName(_rel));
                // the archive copy sits next to the backup, named after it
                archive._backupto(File.GetFileParent(_rel), (File.GetName(_rel).toLowerCase(Common.stringLocale).endsWith(".db") ? File.GetName(_rel).substring(0, File.GetName(_rel).length() - 3) : File.GetName(_rel)) + "-archive.db");
                main._toast("Backup saved", "success");
                break; }
            default:
                break;
        }
        return "";
    }

    /**
     * Called by the host through callSub when the page is shown. It reloads stored settings and
     * readers, which discards unsaved field edits, and it refreshes the diagnostics labels only
     * when the About tab is the current one.
     */
    public String _activate() throws Exception {
        _loadvalues();
        _loadreaders();
        if (_currenttab.equals("about")) {
            _showdiagstate();
        }
        return "";
    }

    /**
     * Stores the AI photo setting as "1" or "0" through db._putsetting. If the new value equals
     * the stored one, nothing is written and no toast appears, so setting the checkbox from code
     * to its stored state stays silent.
     */
    public String _aiphoto_checkedchange(boolean _v) throws Exception {
        String _new_a = "";
        _new_a = _v ? "1" : "0";
        if (_new_a.equals(db._getsetting("AiPhotoTools", "1"))) {
            return "";
        }
        db._putsetting("AiPhotoTools", _new_a);
        main._toast(_v
                ? "AI photo tools on - White background works on any backdrop, and Portrait is in Edit photo"
                : "AI photo tools off - White background only for a plain backdrop, no Portrait", "success");
        return "";
    }

    /**
     * Stores the auto-update choice through db._localput, the same store the reader choice uses,
     * while AiPhotoTools goes through db._putsetting. Equal values return early, as in the other
     * checkbox handlers.
     */
    public String _autoupd_checkedchange(boolean _v) throws Exception {
        String _new_a = "";
        _new_a = _v ? "1" : "0";
        if (_new_a.equals(db._localget("autoUpdate", "1"))) {
            return "";
        }
        db._localput("autoUpdate", _new_a);
        if (_v) {
            // Turning auto-update on while a version is already announced starts its download at
            // once instead of waiting for the next check.
            if (updates._state.equals("available")) {
                updates._startdownload();
            }
        }
        main._toast(_v ? "New versions now download by themselves"
                : "New versions are only announced in the top bar", "success");
        return "";
    }

    /**
     * Builds the About page from four cards: identity and contact, updates, this installation, and
     * diagnostics. It also initializes _chkautoupdate, _lbldiaglog and _lbldiagaudit, so it has to
     * run (from _initialize) before anything reads those controls.
     */
    public JavaObject _buildabout() throws Exception {
        JavaObject _page = null;
        JavaObject _c = null;
        JavaObject _logo = null;
        ImageViewWrapper _iv = null;
        JavaObject _who = null;
        JavaObject _tags = null;
        LabelWrapper _l = null;
        String _st = "";
        boolean _lbcode = false;
        String _rt = "";
        boolean _cam = false;
        ButtonWrapper _t = null;
        ButtonWrapper _b = null;
        JavaObject _row = null;
        JavaObject _lx = null;
        _page = new JavaObject();
        _page = ui._newvbox(16.0);
        _c = new JavaObject();
        _c = ui._card("");
        _logo = new JavaObject();
        _logo = ui._newhbox(16.0);
        ui._align(_logo.getObject(), "CENTER_LEFT");
        _iv = new ImageViewWrapper();
        _iv.Initialize(ba, "");
        try {
            // The About logo is read from the application assets (File.getDirAssets). The General
            // tab preview is read from db._assetsdir, so a changed logo shows there but not here.
            _iv.SetImage(JFX.LoadImage(File.getDirAssets(), "logo.png").getObject());
        } catch (Exception e6) {
            ba.setLastException(e6);
            // A missing or unreadable logo is only logged; the card is still built, with an empty
            // image.
            Common.LogImpl("06881290", "About logo: " + Common.LastException(ba).getMessage(), 0);
        }
        ui._fitimageview(_iv, 64.0, 64.0);
        ui._add(_logo.getObject(), _iv.getObject());
        _who = new JavaObject();
        _who = ui._newvbox(2.0);
        ui._add(_who.getObject(), ui._lbl("Northvale ID Badge Designer", "page-title").getObject());
        ui._add(_who.getObject(), ui._lbl("ID badge design, printing and card encoding", "muted").getObject());
        ui._add(_who.getObject(), ui._lbl("Version " + main._app_version + "   -   built " + main._app_build, "muted small").getObject());
        ui._add(_logo.getObject(), _who.getObject());
        ui._add(_c.getObject(), _logo.getObject());
        ui._add(_c.getObject(), ui._lbl("DETAILS", "form-section").getObject());
        _aboutrow(_c, "Version", main._app_version);
        _aboutrow(_c, "Build date", main._app_build + "  (UK time)");
        // The engine version is asked from main._eng each time the page is built.
        _aboutrow(_c, "Engine", BA.ObjectToString(main._eng.RunMethod("version", (Object[]) Common.Null)));
        _aboutrow(_c, "Copyright", main._app_copyright);
        _aboutrow(_c, "Author", main._app_author);
        _st = db._getsetting("OrgName", "");
        if (!_st.equals("")) {
            _aboutrow(_c, "Organisation", _st);
        }
        // Refreshed first so the licence message shown is current when the page is built.
        licence._refresh();
        _aboutrow(_c, "Licence", db._nz(licence._status.Get("message")));
        ui._add(_c.getObject(), ui._lbl("CONTACT", "form-section").getObject());
        _aboutlink(_c, "Website", main._app_website, "https://" + main._app_website);
        // The subject carries the app version, with spaces encoded as %20 as the mailto form
        // requires.
        _aboutlink(_c, "Support", main._app_support_email, "mailto:" + main._app_support_email + "?subject=Badge%20Studio%20" + main._app_version);
        _tags = new JavaObject();
        _tags = ui._newhbox(8.0);
        ui._padding(_tags.getObject(), 6.0, 0.0, 0.0, 0.0);
        _t = new ButtonWrapper();
        _t.Initialize(ba, "act");
        _t.setTag("terms");
        ui._btn(_t, "Terms and conditions", "info", "btn-primary");
        ui._add(_tags.getObject(), _t.getObject());
        _act(_tags, "licence", "Licence...", "key");
        _act(_tags, "copyinfo", "Copy details for support", "copy");
        ui._add(_c.getObject(), _tags.getObject());
        ui._add(_page.getObject(), _c.getObject());

        _c = new JavaObject();
        _c = ui._card("Updates");
        _l = new LabelWrapper();
        _l = ui._lbl("ID Badge Designer " + main._app_version + " - checked after sign-in and every 6 hours", "muted");
        _l.setWrapText(true);
        ui._add(_c.getObject(), _l.getObject());
        // The announced version replaces the default line only when update information exists and
        // its state is not empty.
        if (updates._available.IsInitialized() && !updates._state.equals("")) {
            _l.setText("ID Badge Designer " + db._nz(updates._available.Get("version")) + " is available (this PC has " + main._app_version + ")");
        }
        _row = new JavaObject();
        _row = ui._newhbox(8.0);
        _b = new ButtonWrapper();
        _b.Initialize(ba, "act");
        _b.setTag("updates");
        ui._btn(_b, "Check for updates", "download", "btn-primary");
        ui._noshrink(_b.getObject());
        ui._add(_row.getObject(), _b.getObject());
        ui._add(_c.getObject(), _row.getObject());
        // The "autoupd" event routes changes to _autoupd_checkedchange.
        _chkautoupdate.Initialize(ba, "autoupd");
        _chkautoupdate.setText("Download new versions automatically - they install when ID Badge Designer closes or you click Restart to update (this PC)");
        _lx = ui._j(_chkautoupdate.getObject());
        _lx.RunMethod("setWrapText", new Object[]{true});
        // Set from updates._autoinstall(), not from the local "autoUpdate" value that the handler
        // compares with.
        _chkautoupdate.setChecked(updates._autoinstall());
        ui._add(_c.getObject(), _chkautoupdate.getObject());
        ui._add(_page.getObject(), _c.getObject());

        _c = new JavaObject();
        _c = ui._card("This installation");
        // Both capability checks go to main._eng and decide which texts are shown in the webcam
        // and barcode rows.
        _cam = BA.ObjectToBoolean(main._eng.RunMethod("cameraAvailable", (Object[]) Common.Null));
        _lbcode = BA.ObjectToBoolean(main._eng.RunMethod("zxingAvailable", (Object[]) Common.Null));
        _aboutrow(_c, "This PC", db._pcname());
        _aboutrow(_c, "Data folder", db._datadir + (db._shared ? "  (shared)" : ""));
        _rt = Common.GetSystemProperty("java.version", "") + "  -  " + Common.GetSystemProperty("os.name", "") + " " + Common.GetSystemProperty("os.arch", "");
        _aboutrow(_c, "Runtime", _rt);
        _aboutrow(_c, "Barcodes", "QR, Code 128, Code 39, EAN-13" + (_lbcode ? ", Data Matrix, PDF417, Aztec" : "  (Data Matrix / PDF417 not included in this build)"));
        // The camera backend is asked for only when a camera library is available; otherwise a
        // fixed text is shown.
        _aboutrow(_c, "Webcam", BA.ObjectToString(_cam ? main._eng.RunMethod("cameraBackend", (Object[]) Common.Null) : "camera library not found"));
        _aboutrow(_c, "Printing", "Any installed card printer driver (Windows, macOS, Linux), duplex, magnetic stripe, driver settings per profile");
        ui._add(_page.getObject(), _c.getObject());

        _c = new JavaObject();
        _c = ui._card("Diagnostics");
        _l = new LabelWrapper();
        _l = ui._lbl("Everything support needs to find a fault: versions, this PC, the data folder and database health, the data source, printers and profiles, card readers, camera, settings, the log file and the latest activity. Passwords are never included. Save the bundle and attach it to an email to support.", "muted small");
        _l.setWrapText(true);
        ui._add(_c.getObject(), _l.getObject());
        // The returned value labels are kept so _showdiagstate can fill them later; they start
        // empty.
        _lbldiaglog = _aboutrow(_c, "Log file", "");
        _lbldiagaudit = _aboutrow(_c, "Audit log", "");
        _row = new JavaObject();
        _row = ui._newhbox(8.0);
        ui._padding(_row.getObject(), 6.0, 0.0, 0.0, 0.0);
        _b = new ButtonWrapper();
        _b.Initialize(ba, "act");
        _b.setTag("diagview");
        ui._btn(_b, "View diagnostics", "info", "btn-primary");
        ui._noshrink(_b.getObject());
        ui._add(_row.getObject(), _b.getObject());
        _act(_row, "diagsave", "Save diagnostics bundle...", "download");
        _act(_row, "diaglogview", "View log", "info");
        _act(_row, "diaglogs", "Open log folder", "folder");
        _act(_row, "auditlog", "Audit log", "eye");
        ui._add(_c.getObject(), _row.getObject());
        ui._add(_page.getObject(), _c.getObject());
        return _page;
    }

    public String _cardauto_checkedchange(boolean _v) throws Exception {
        String _new_a = "";
        _new_a = _v ? "1" : "0";
        if (_new_a.equals(db._localget("CardAutoLookup", "1"))) {
            return "";
        }
        db._localput("CardAutoLookup", _new_a);
        main._startcardwatch();
        main._toast(_v ? "Cards placed on the reader now show their cardholder"
                : "Cards placed on the reader are no longer looked up", "success");
        return "";
    }

    /**
     * With _shared true the user picks a folder. An existing garmedor.db there is joined;
     * otherwise the confirm decides whether this PC's data is copied, and cancelling it still goes
     * ahead without the copy. With _shared false an empty folder is passed, meaning this PC's own
     * data. Every successful change exits the application.
     */
    public String _choosedatafolder(boolean _shared) throws Exception {
        DirectoryChooserWrapper _d = null;
        String _rel = "";
        boolean _copy = false;
        boolean _join = false;
        dialog _dg = null;
        String _err = "";
        _copy = false;
        _rel = "";
        // With _shared true the user picks a folder; a cancelled picker returns before any dialog
        // is shown.
        if (_shared) {
            _d = new DirectoryChooserWrapper();
            _d.Initialize();
            _d.setTitle("Shared ID Badge Designer folder (e.g. on the server: \\\\server\\GarmeDor)");
            _rel = _d.Show(main._mainform);
            if (_rel.equals("")) {
                return "";
            }
            _dg = new dialog();
            _dg._initialize(ba, "Shared data folder", "", 600.0);
            // An existing garmedor.db marks a folder that already holds shared data, so the
            // question is whether to join it rather than whether to copy.
            if (File.Exists(_rel, "garmedor.db")) {
                _join = _dg._confirm("Join the shared ID Badge Designer data in" + "\n" + _rel + "?" + "\n" + "\n" + "This PC's own data stays where it is but is not used while the shared folder is in use.", "Use shared data", false);
                if (!_join) {
                    return "";
                }
            } else {
                _copy = _dg._confirm("There is no ID Badge Designer data in" + "\n" + _rel + "\n" + "yet. Copy this PC's cards, cardholders, photos, printer profiles and settings there so everyone starts with them?" + "\n" + "\n" + "Cancel = start the shared folder with the sample data.", "Copy my data", false);
            }
        } else {
            // Going back is refused only when this PC already uses its own data and there was no
            // startup warning. With a warning set, the user can still confirm the switch.
            if (!db._shared && db._startupwarning.equals("")) {
                main._toast("Already using this PC's own data", "");
                return "";
            }
            _dg = new dialog();
            _dg._initialize(ba, "Use this PC only", "", 560.0);
            _join = _dg._confirm("Stop using the shared folder and go back to this PC's own data?" + "\n" + "\n" + "Shared data is not copied back.", "Use this PC only", false);
            if (!_join) {
                return "";
            }
        }
        // An empty _rel asks for this PC's own data, and _copy matters only for a new shared
        // folder. An empty result means success; any other text is the error shown in the alert.
        _err = db._usedatafolder(_rel, _copy);
        _dg = new dialog();
        if (!_err.equals("")) {
            _dg._initialize(ba, "Data folder not changed", "", 520.0);
            _dg._alert(_err);
            return "";
        }
        _dg._initialize(ba, "Restart needed", "", 520.0);
        _dg._alert("Done. ID Badge Designer will close now - open it again to use " + (_rel.equals("") ? "this PC's own data" : _rel) + ".");
        // The app exits after the alert, so the new folder is first used on the next start.
        Common.ExitApplication();
        return "";
    }

    /**
     * Creates every wrapper and map used by the page and sets the starting values. innerInitialize
     * runs it before _initialize builds any UI.
     */
    public String _class_globals() throws Exception {
        _fx = new JFX();
        _rootnode = new JavaObject();
        _fields = new Map();
        _ivlogo = new ImageViewWrapper();
        _lbldatamode = new LabelWrapper();
        _lbldbsize = new LabelWrapper();
        _compacting = false;
        _defaults = new Map();
        // Only the network-light limits have defaults: green from 5 MB/s, amber from 0.5 MB/s.
        _defaults = Common.createMap(new Object[] {"SpeedGreenMBs", "5", "SpeedAmberMBs", "0.5"});
        _cbvalidity = new ComboBoxWrapper();
        _loadedvalidity = "";
        _loaded = new Map();
        _cbreader = new ComboBoxWrapper();
        _cbuidfmt = new ComboBoxWrapper();
        _readernames = new List();
        _lblreaders = new LabelWrapper();
        _chkautoupdate = new CheckboxWrapper();
        _chkautolookup = new CheckboxWrapper();
        _chkaiphoto = new CheckboxWrapper();
        _tabpages = new Map();
        _tabbtns = new Map();
        _tabscroll = new JavaObject();
        // The page opens on the General tab.
        _currenttab = "general";
        _lbldiaglog = new LabelWrapper();
        _lbldiagaudit = new LabelWrapper();
        // code|display text pairs for the card number format combo
        _uid_formats = "hex|Hex as read (04A1B2C3D4E5F6),hexrev|Hex reversed (F6E5D4C3B2A104),dec|Decimal,decrev|Decimal reversed,dec10|10-digit decimal (as keyboard NFC readers type it)";
        return "";
    }

    /**
     * Starts the compaction routine. The call returns at the routine's first Sleep, and the rest
     * runs later on the UI thread.
     */
    public void _compactdatabase() throws Exception {
        ResumableSub_CompactDatabase rsub = new ResumableSub_CompactDatabase(this);
        rsub.resume(ba, null);
    }

    /**
     * Builds a file name base from the PC name and the current time. Characters outside letters,
     * digits, "_" and "-" are removed from the PC name, so "Front Desk #2" becomes "FrontDesk2".
     * In the time, colons are dropped and spaces become hyphens.
     */
    public String _diagname() throws Exception {
        String _pc = "";
        _pc = Regex.Replace("[^A-Za-z0-9_-]", db._pcname(), "");
        return "garmedor-diagnostics-" + _pc + "-" + db._now().replace(":", "").replace(" ", "-");
    }

    /**
     * Creates a text field, registers it in _fields under setting key _k, and returns the labelled
     * field node for the caller to place. _fields must already be initialized.
     */
    public Object _fld(String _k, String _label) throws Exception {
        TextInputControlWrapper.TextFieldWrapper _tf = null;
        _tf = new TextInputControlWrapper.TextFieldWrapper();
        _tf.Initialize(ba, "");
        _fields.Put(_k, _tf.getObject());
        return ui._field(_label, _tf.getObject()).getObject();
    }

    /**
     * Builds the whole page once. innerInitialize has to run first because it creates the maps and
     * wrappers that are initialized and filled here.
     */
    public String _initialize(BA _ba) throws Exception {
        innerInitialize(_ba);
        JavaObject _p = null;
        JavaObject _row = null;
        JavaObject _c = null;
        JavaObject _logo = null;
        JavaObject _pic = null;
        JavaObject _who = null;
        ButtonWrapper _b = null;
        JavaObject _row2 = null;
        JavaObject _srow = null;
        Object _f1 = null;
        Object _f2 = null;
        JavaObject _lxa = null;
        JavaObject _p2 = null;
        LabelWrapper _warn = null;
        LabelWrapper _l = null;
        JavaObject _p3 = null;
        JavaObject _tabs = null;
        // These maps must be ready before the first _fld or _tabbtn call stores entries in them.
        _fields.Initialize();
        _tabpages.Initialize();
        _tabbtns.Initialize();

        // General tab
        _p = new JavaObject();
        _p = ui._newvbox(16.0);
        _row = new JavaObject();
        _row = ui._newhbox(16.0);
        ui._align(_row.getObject(), "TOP_LEFT");
        _c = new JavaObject();
        _c = ui._card("Organisation");
        ui._hgrow(_c.getObject());
        // Each key passed to _fld is the setting name used to load and save that field.
        ui._add(_c.getObject(), _fld("OrgName", "Organisation name  {OrgName}"));
        ui._add(_c.getObject(), _fld("OrgAddress", "Address  {OrgAddress}"));
        ui._add(_c.getObject(), _fld("OrgPhone", "Phone  {OrgPhone}"));
        _logo = new JavaObject();
        _logo = ui._newhbox(14.0);
        _pic = new JavaObject();
        _pic = ui._newstack();
        ui._addclass(_pic.getObject(), "photo-frame");
        ui._prefsize(_pic.getObject(), 84.0, 84.0);
        _ivlogo.Initialize(ba, "");
        ui._fitimageview(_ivlogo, 72.0, 72.0);
        ui._add(_pic.getObject(), _ivlogo.getObject());
        ui._add(_logo.getObject(), _pic.getObject());
        _who = new JavaObject();
        _who = ui._newvbox(6.0);
        ui._add(_who.getObject(), ui._lbl("Logo (logo.png) - used by every template that shows the organisation logo", "muted small").getObject());
        _b = new ButtonWrapper();
        _b.Initialize(ba, "act");
        _b.setTag("logo");
        ui._btn(_b, "Change logo", "upload", "");
        ui._add(_who.getObject(), _b.getObject());
        ui._add(_logo.getObject(), _who.getObject());
        ui._add(_c.getObject(), _logo.getObject());
        ui._add(_row.getObject(), _c.getObject());
        _c = new JavaObject();
        _c = ui._card("Cardholder fields & defaults");
        ui._hgrow(_c.getObject());
        ui._add(_c.getObject(), _fld("Custom1Label", "Label for {Custom1}"));
        ui._add(_c.getObject(), _fld("Custom2Label", "Label for {Custom2}"));
        ui._add(_c.getObject(), _fld("Custom3Label", "Label for {Custom3}"));
        // The validity combo is created empty here; _loadvalidity fills it and picks the entry.
        _cbvalidity.Initialize(ba, "");
        ui._maxwidthinfinite(_cbvalidity.getObject());
        ui._add(_c.getObject(), ui._field("Default card validity (cardholders without their own on the form)", _cbvalidity.getObject()).getObject());
        _srow = new JavaObject();
        _srow = ui._newhbox(12.0);
        // Both speed fields share one row and grow equally. _savesettings checks them as numbers
        // with green above amber.
        _f1 = _fld("SpeedGreenMBs", "Network light: green from (MB/s)");
        _f2 = _fld("SpeedAmberMBs", "amber from (MB/s) - below is red");
        ui._add(_srow.getObject(), _f1);
        ui._add(_srow.getObject(), _f2);
        ui._hgrow(_f1);
        ui._hgrow(_f2);
        ui._add(_c.getObject(), _srow.getObject());
        // The "aiphoto" event routes changes to _aiphoto_checkedchange.
        _chkaiphoto.Initialize(ba, "aiphoto");
        _chkaiphoto.setText("AI photo tools - find the person in a photo for White background on any backdrop and Professional portrait (runs on this PC, photos never leave it; off = plain-backdrop White background only)");
        _lxa = ui._j(_chkaiphoto.getObject());
        _lxa.RunMethod("setWrapText", new Object[]{true});
        // Any stored value other than "1" leaves the box unchecked; the default is "1".
        _chkaiphoto.setChecked(db._getsetting("AiPhotoTools", "1").equals("1"));
        ui._add(_c.getObject(), _chkaiphoto.getObject());
        ui._add(_row.getObject(), _c.getObject());
        ui._add(_p.getObject(), _row.getObject());
        _row2 = new JavaObject();
        _row2 = ui._newhbox(8.0);
        _b = new ButtonWrapper();
        _b.Initialize(ba, "act");
        _b.setTag("save");
        ui._btn(_b, "Save settings", "save", "btn-primary");
        ui._add(_row2.getObject(), _b.getObject());
        _b = new ButtonWrapper();
        _b.Initialize(ba, "act");
        _b.setTag("revert");
        ui._btn(_b, "Revert", "undo", "");
        ui._add(_row2.getObject(), _b.getObject());
        ui._add(_p.getObject(), _row2.getObject());

        // Data & backup tab
        _p2 = new JavaObject();
        _p2 = ui._newvbox(16.0);
        _c = new JavaObject();
        _c = ui._card("Data folder & backup");
        // A startup warning from the data layer is shown as a banner at the top of the data card.
        if (!db._startupwarning.equals("")) {
            _warn = new LabelWrapper();
            _warn = ui._lbl(db._startupwarning, "banner banner-warn");
            _warn.setWrapText(true);
            ui._add(_c.getObject(), _warn.getObject());
        }
        _lbldatamode = ui._lbl("", "muted");
        _lbldatamode.setWrapText(true);
        ui._add(_c.getObject(), _lbldatamode.getObject());
        // Fills the data-mode text right after its label has been created and added.
        _showdatamode();
        _row = new JavaObject();
        _row = ui._newhbox(8.0);
        _act(_row, "shared", "Use a shared folder...", "people");
        _act(_row, "localdata", "Use this PC only", "settings");
        ui._add(_c.getObject(), _row.getObject());
        _row = new JavaObject();
        _row = ui._newhbox(8.0);
        _act(_row, "open", "Open data folder", "folder");
        _act(_row, "backup", "Back up database", "download");
        _act(_row, "selftest", "Run self-test", "check");
        ui._add(_c.getObject(), _row.getObject());
        ui._add(_p2.getObject(), _c.getObject());
        _c = new JavaObject();
        _c = ui._card("Database size");
        _lbldbsize = ui._lbl("", "muted");
        _lbldbsize.setWrapText(true);
        ui._add(_c.getObject(), _lbldbsize.getObject());
        _row = new JavaObject();
        _row = ui._newhbox(8.0);
        _act(_row, "compact", "Compact database", "database");
        ui._add(_c.getObject(), _row.getObject());
        ui._add(_p2.getObject(), _c.getObject());

        // Card reader tab
        _c = new JavaObject();
        _c = ui._card("Card reader (NFC / RFID)");
        // Must be ready before _loadreaders clears and fills it.
        _readernames.Initialize();
        // The "rdr" event routes reader changes to _rdr_selectedindexchanged.
        _cbreader.Initialize(ba, "rdr");
        _row = new JavaObject();
        _row = ui._newhbox(8.0);
        ui._add(_row.getObject(), _cbreader.getObject());
        ui._hgrow(_cbreader.getObject());
        ui._maxwidthinfinite(_cbreader.getObject());
        _act(_row, "readers", "Refresh", "refresh");
        // The reader combo and its Refresh button sit in one row under a single field label.
        ui._add(_c.getObject(), ui._field("Reader used on this PC (kept per PC)", _row.getObject()).getObject());
        // The "cardauto" event routes changes to _cardauto_checkedchange. Its checked state is set
        // later, in _loadreaders.
        _chkautolookup.Initialize(ba, "cardauto");
        _chkautolookup.setText("Show the cardholder when a card is placed on the reader (this PC)");
        ui._add(_c.getObject(), _chkautolookup.getObject());
        _row = new JavaObject();
        _row = ui._newhbox(8.0);
        _act(_row, "testreader", "Test - read a card", "contactless");
        _act(_row, "testwrite", "Test - write a card", "nfc");
        ui._add(_c.getObject(), _row.getObject());
        _lblreaders = ui._lbl("", "muted small");
        _lblreaders.setWrapText(true);
        ui._add(_c.getObject(), _lblreaders.getObject());
        // Only the text after "|" is shown; the code before it is recovered by index in the change
        // handler. The combo order therefore has to match the order in _uid_formats.
        _cbuidfmt.Initialize(ba, "uidfmt");
        for (String _fmt : Regex.Split(",", _uid_formats)) {
            _cbuidfmt.getItems().Add(_fmt.substring(_fmt.indexOf("|") + 1));
        }
        ui._prefsize(_cbuidfmt.getObject(), 380.0, -1.0);
        ui._add(_c.getObject(), ui._field("Card number format (shown, stored and matched - set it to what your access-control system uses)", _cbuidfmt.getObject()).getObject());
        _l = new LabelWrapper();
        _l = ui._lbl("Any PC/SC reader: ACS ACR122U / ACR1252U, HID Omnikey 5022 / 5422 / 5427, Identiv uTrust and others, on Windows, macOS and Linux (Linux needs pcscd). A printer's contactless encoder works when it is listed here. Writes MIFARE Classic and NTAG / Ultralight; reads the number of any NFC card (DESFire, iCLASS, ISO 15693). Keyboard-style readers (125 kHz prox, magnetic stripe) need no setup - use the box in the Encode / Read card window.", "muted small");
        _l.setWrapText(true);
        ui._add(_c.getObject(), _l.getObject());
        _p3 = new JavaObject();
        _p3 = ui._newvbox(16.0);
        ui._add(_p3.getObject(), _c.getObject());

        // Pages are stored by the same keys used for the tab buttons and _showtab.
        _tabpages.Put("general", _p.getObject());
        _tabpages.Put("data", _p2.getObject());
        _tabpages.Put("reader", _p3.getObject());
        _tabpages.Put("about", _buildabout().getObject());

        // tab strip above a scroll pane whose content is swapped by showTab
        _rootnode = ui._newvbox(14.0);
        _tabs = new JavaObject();
        _tabs = ui._newhbox(0.0);
        _tabbtn(_tabs, "general", "General", "settings", "seg seg-left");
        _tabbtn(_tabs, "data", "Data & backup", "database", "seg");
        _tabbtn(_tabs, "reader", "Card reader", "contactless", "seg");
        _tabbtn(_tabs, "about", "About", "info", "seg seg-right");
        ui._add(_rootnode.getObject(), _tabs.getObject());
        // The scroll pane is created with the General page, and _showtab then sets the content,
        // the highlight and _currenttab to match.
        _tabscroll = ui._newscroll(_p.getObject());
        ui._add(_rootnode.getObject(), _tabscroll.getObject());
        ui._vgrow(_tabscroll.getObject());
        _showtab("general");
        return "";
    }

    /**
     * Rebuilds the reader combo and the parallel _readernames list, then selects the stored
     * reader. It also selects the stored card-number format and the auto-lookup checkbox state.
     */
    public String _loadreaders() throws Exception {
        List _found = null;
        List _rlist = null;
        int _i2 = 0;
        String _nm = "";
        String _cur = "";
        String _uf = "";
        String[] _un = null;
        int _sel = 0;
        int _i = 0;
        _cur = db._cardreadername();
        _readernames.Clear();
        _cbreader.getItems().Clear();
        // index 0 stands for any connected reader (empty name)
        _readernames.Add("");
        _cbreader.getItems().Add("Any connected reader");
        _found = new List();
        // nfcReaders returns a java.util.List of reader names, which is wrapped here without
        // copying its entries.
        _found.setObject((java.util.List) main._eng.RunMethod("nfcReaders", (Object[]) Common.Null));
        _rlist = new List();
        _rlist = _found;
        for (_i2 = 0; _i2 < _rlist.getSize(); _i2++) {
            _nm = BA.ObjectToString(_rlist.Get(_i2));
            _readernames.Add(_nm);
            _cbreader.getItems().Add(_nm);
        }
        // A stored reader that is not connected is kept as a choice, marked "(not connected)", so
        // reloading the list does not lose it.
        if (!_cur.equals("") && _readernames.IndexOf(_cur) < 0) {
            _readernames.Add(_cur);
            _cbreader.getItems().Add(_cur + "  (not connected)");
        }
        // IndexOf gives -1 for a name not in the list, and Max turns that into 0, the "any reader"
        // entry. A stored empty name also selects index 0.
        _cbreader.setSelectedIndex((int) Common.Max(0, _readernames.IndexOf(_cur)));
        // With no reader found, the label shows the engine's nfcError text instead of a count.
        if (_rlist.getSize() == 0) {
            _lblreaders.setText(BA.ObjectToString(main._eng.RunMethod("nfcError", (Object[]) Common.Null)));
        } else {
            // For example 1 reader gives "1 reader found" and 3 give "3 readers found".
            _lblreaders.setText(BA.NumberToString(_rlist.getSize()) + " reader" + (_rlist.getSize() == 1 ? "" : "s") + " found");
        }
        _uf = db._carduidformat();
        _un = Regex.Split(",", _uid_formats);
        _sel = 0;
        for (_i = 0; _i <= _un.length - 1; _i++) {
            // The "|" in the test keeps codes that share a prefix apart. A stored "dec" matches
            // "dec|Decimal" (index 2) but not "decrev|" or "dec10|". A stored code that matches
            // nothing leaves index 0, "hex".
            if (_un[_i].startsWith(_uf + "|")) {
                _sel = _i;
            }
        }
        _cbuidfmt.setSelectedIndex(_sel);
        _chkautolookup.setChecked(db._localget("CardAutoLookup", "1").equals("1"));
        return "";
    }

    /**
     * Fills the validity combo with the four standard periods and selects the stored default. It
     * then records that value as _loadedvalidity.
     */
    public String _loadvalidity() throws Exception {
        int _m = 0;
        int _idx = 0;
        _cbvalidity.getItems().Clear();
        _cbvalidity.getItems().AddAll(Common.ArrayToList(new Object[]{"No expiry", "12 months from printing", "24 months from printing", "36 months from printing"}));
        _m = db._defaultvaliditymonths();
        _idx = 0;
        switch (_m) {
            case 0:
                _idx = 0;
                break;
            case 12:
                _idx = 1;
                break;
            case 24:
                _idx = 2;
                break;
            case 36:
                _idx = 3;
                break;
            // For example, a stored 18 months adds "18 months from printing" at index 4 and
            // selects it, so the combo shows the real value instead of a wrong standard entry.
            default:
                // a non-standard period gets its own entry
                _cbvalidity.getItems().Add(BA.NumberToString(_m) + " months from printing");
                _idx = 4;
                break;
        }
        _cbvalidity.setSelectedIndex(_idx);
        // The value is read back from the combo rather than from _m, so it is in the same form
        // _unsavedtext will later compare.
        _loadedvalidity = _validityvalue();
        return "";
    }

    /**
     * Loads every registered field from stored settings, records the trimmed text as the unsaved
     * baseline, refreshes the logo preview and reloads the validity combo. Any edits on screen are
     * replaced.
     */
    public String _loadvalues() throws Exception {
        String _k = "";
        TextInputControlWrapper.TextFieldWrapper _tf = null;
        _loaded.Initialize();
        final BA.IterableList group4 = _fields.Keys();
        final int groupLen4 = group4.getSize();
        for (int index4 = 0; index4 < groupLen4; index4++) {
            _k = BA.ObjectToString(group4.Get(index4));
            _tf = new TextInputControlWrapper.TextFieldWrapper();
            _tf = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(_tf, (TextField) _fields.Get(_k));
            // A key with no stored value uses _defaults, or an empty string when it has no
            // default.
            _tf.setText(db._getsetting(_k, BA.ObjectToString(_defaults.GetDefault(_k, ""))));
            // The baseline is the trimmed text, matching how _unsavedtext and _savesettings trim
            // before comparing or storing.
            _loaded.Put(_k, _tf.getText().trim());
        }
        // The preview is replaced only when logo.png exists; otherwise the previous image stays.
        if (File.Exists(db._assetsdir, "logo.png")) {
            _ivlogo.SetImage(JFX.LoadImage(db._assetsdir, "logo.png").getObject());
        }
        _loadvalidity();
        return "";
    }

    /**
     * Maps the combo index to its raw reader name through _readernames. An index out of range,
     * such as -1 while the items are cleared, changes nothing. An unchanged name returns early, so
     * reselection during a reload writes nothing.
     */
    public String _rdr_selectedindexchanged(int _idx, Object _item) throws Exception {
        String _new_a = "";
        if (_idx >= 0 && _idx < _readernames.getSize()) {
            _new_a = BA.ObjectToString(_readernames.Get(_idx));
        } else {
            return "";
        }
        if (_new_a.equals(db._cardreadername())) {
            return "";
        }
        db._localput("CardReader", _new_a);
        // The card watch is restarted so the new reader is used at once.
        main._startcardwatch();
        main._toast(_new_a.equals("") ? "Card reader: any connected reader" : "Card reader: " + _new_a, "success");
        return "";
    }

    /**
     * The page's top node, for the host to place in its window. It is valid only after
     * _initialize.
     */
    public Object _root() throws Exception {
        return _rootnode.getObject();
    }

    /**
     * Asks whether to include a database copy, then for a .zip path, and saves the bundle through
     * diag._savebundle. Cancelling either dialog returns without saving.
     */
    public String _savediagbundle() throws Exception {
        dialog _d = null;
        Map _r = null;
        boolean _withdb = false;
        FileChooserWrapper _f = null;
        String _rel = "";
        boolean _e = false;
        String _err = "";
        dialog _d2 = null;
        _d = new dialog();
        _d._initialize(ba, "Save diagnostics bundle", "One zip file for support: the diagnostics report, the log file, the full audit trail and the print history.", 580.0);
        _d._addcheck("withdb", "Include a copy of the database", false, false);
        _d._addinfo("The database copy holds cardholder names, details and photos (personal data). Passwords, sign-in tokens and printer driver settings are removed from the copy. Only include it when support asks for it, and send it securely.", true);
        _d._setsavebutton("Choose where to save...", "download", false);
        _r = new Map();
        _r = _d._show();
        // An uninitialized result map means the options dialog was cancelled.
        if (!_r.IsInitialized()) {
            return "";
        }
        _withdb = db._istrue(_r.Get("withdb"));
        _f = new FileChooserWrapper();
        _f.Initialize();
        _f.setTitle("Save diagnostics bundle");
        _f.setInitialFileName(_diagname() + ".zip");
        _f.SetExtensionFilter("Zip file", Common.ArrayToList(new String[]{"*.zip"}));
        _rel = _f.ShowSave(main._mainform);
        if (_rel.equals("")) {
            return "";
        }
        // ".zip" is added only when missing, checked in any letter case: "report" becomes
        // "report.zip", while "report.ZIP" is kept.
        _e = _rel.toLowerCase(Common.stringLocale).endsWith(".zip");
        if (!_e) {
            _rel = _rel + ".zip";
        }
        // An empty result means success; any other text is the reason shown in the error dialog.
        _err = diag._savebundle(_rel, _withdb);
        if (!_err.equals("")) {
            _d2 = new dialog();
            _d2._initialize(ba, "Diagnostics bundle", "", 520.0);
            _d2._alertkind("error", "The bundle could not be saved: " + _err);
            return "";
        }
        // The log labels are refreshed afterwards so the About tab shows the current log size.
        _showdiagstate();
        main._toast("Saved " + File.GetName(_rel) + " - attach it to an email to " + main._app_support_email, "success");
        return "";
    }

    /**
     * Validates the network-light limits, then stores every registered field and the validity
     * choice. Returns false, with nothing stored, when validation fails, and true after a full
     * save.
     */
    public boolean _savesettings() throws Exception {
        TextInputControlWrapper.TextFieldWrapper _g = null;
        TextInputControlWrapper.TextFieldWrapper _a = null;
        double _gv = 0.0;
        double _av = 0.0;
        String _k = "";
        TextInputControlWrapper.TextFieldWrapper _tf = null;
        _g = new TextInputControlWrapper.TextFieldWrapper();
        _g = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(_g, (TextField) _fields.Get("SpeedGreenMBs"));
        _a = new TextInputControlWrapper.TextFieldWrapper();
        _a = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(_a, (TextField) _fields.Get("SpeedAmberMBs"));
        // Both values are checked as numbers before parsing, so parseDouble is not reached with
        // text such as "fast".
        if (!Common.IsNumber(_g.getText().trim()) || !Common.IsNumber(_a.getText().trim())) {
            main._toast("Network light limits must be numbers (MB/s, e.g. 5 and 0.5)", "error");
            return false;
        }
        _gv = Double.parseDouble(_g.getText().trim());
        _av = Double.parseDouble(_a.getText().trim());
        // amber 0.5 with green 5 passes. Amber 0, green equal to amber (0.5 and 0.5) or green
        // below amber are rejected.
        if (_av <= 0.0 || _gv <= _av) {
            main._toast("Network light: green must be above amber, and amber above 0", "error");
            return false;
        }
        // Each field is saved as trimmed text, and the baseline is updated with the same text so
        // _unsavedtext reports nothing afterwards.
        final BA.IterableList group8 = _fields.Keys();
        final int groupLen8 = group8.getSize();
        for (int index8 = 0; index8 < groupLen8; index8++) {
            _k = BA.ObjectToString(group8.Get(index8));
            _tf = new TextInputControlWrapper.TextFieldWrapper();
            _tf = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(_tf, (TextField) _fields.Get(_k));
            db._putsetting(_k, _tf.getText().trim());
            _loaded.Put(_k, _tf.getText().trim());
        }
        // The combo's month count is stored as ExpiryMonths, with "0" for no expiry.
        db._putsetting("ExpiryMonths", _validityvalue());
        _loadedvalidity = _validityvalue();
        main._toast("Settings saved", "success");
        // Tells the main module the limits may have changed, after they have been stored.
        main._speedsettingschanged();
        return true;
    }

    public boolean _saveunsaved() throws Exception {
        // Returns true when nothing differs. Otherwise the fields are saved as typed, without
        // showing the page (its Activate would load the stored values back), and false is returned
        // when the save is refused.
        if (_unsavedtext().equals("")) {
            return true;
        }
        return _savesettings();
    }

    /**
     * Sets the data-mode text from db._shared and db._datadir as they are now. It is called while
     * the page is built, and the app restarts after any folder change.
     */
    public String _showdatamode() throws Exception {
        if (db._shared) {
            _lbldatamode.setText("Shared folder (multi-user): " + db._datadir + "\n" + "Cards, cardholders, photos, printer profiles, departments and print history are shared by every PC using this folder. Printer choice, last card and active data source are kept per PC.");
        } else {
            _lbldatamode.setText("This PC only: " + db._datadir + "\n" + "To let several PCs work on the same cards and cardholders, put the data in a shared network folder.");
        }
        return "";
    }

    /**
     * Fills the size label from db._sizeinfo and the engine's dbCacheInfo. It does nothing before
     * the label exists or while _compacting is set, and any exception ends in an "unavailable"
     * message instead of being thrown.
     */
    public String _showdbsize() throws Exception {
        Map _d = null;
        long _dbbytes = 0L;
        long _wal = 0L;
        long _archivebytes = 0L;
        int _pct = 0;
        StringBuilderWrapper _s = null;
        String[] _ci = null;
        long _capacity = 0L;
        if (!_lbldbsize.IsInitialized() || _compacting) {
            return "";
        }
        try {
            _d = new Map();
            _d = db._sizeinfo();
            _dbbytes = BA.ObjectToLongNumber(_d.Get("db"));
            _wal = BA.ObjectToLongNumber(_d.Get("wal"));
            _archivebytes = BA.ObjectToLongNumber(_d.Get("archive"));
            // "unused" is the share of the database not in use, as a whole percentage.
            _pct = (int) BA.ObjectToNumber(_d.Get("unused"));
            _s = new StringBuilderWrapper();
            _s.Initialize();
            _s.Append("Database ").Append(_sizetext(_dbbytes));
            // The change-log size is shown only when above zero.
            if (_wal > 0L) {
                _s.Append(" + change log ").Append(_sizetext(_wal));
            }
            _s.Append(" (").Append(BA.NumberToString(_pct)).Append("% unused)");
            if (_archivebytes > 0L) {
                _s.Append(", archive ").Append(_sizetext(_archivebytes));
            }
            // dbCacheInfo is a '|'-separated record: size, a count, and the compaction state
            _ci = Regex.Split("\\|", BA.ObjectToString(main._eng.RunMethod("dbCacheInfo", (Object[]) Common.Null)));
            // The local-copies line appears only when the record has at least two parts and its
            // second part is not "0".
            if (_ci.length >= 2 && !_ci[1].equals("0")) {
                // The first part is parsed as a double and then truncated, so "1048576.0" gives
                // 1048576 bytes.
                _capacity = (long) Double.parseDouble(_ci[0]);
                _s.Append(Common.CRLF).Append("Local copies of the data source on this PC: ").Append(_sizetext(_capacity));
                if (_ci.length >= 3 && !_ci[2].equals("")) {
                    // The special "compacting..." state gets its own wording; any other non-empty
                    // state is shown as the last compaction time.
                    _s.Append(" - ").Append(_ci[2].equals("compacting...") ? "compacting in the background..." : "last compacted: " + _ci[2]);
                }
                _s.Append(" (compacted at each start; the data source itself is not changed)");
            }
            // The hint appears once the change log passes 64 MiB (67,108,864 bytes) or at least
            // 15% of the database is unused.
            if (_wal > 64 * 1024 * 1024 || _pct >= 15) {
                _s.Append(Common.CRLF).Append("Lots of changes since it was last compacted - Compact database gives the space back.");
            }
            if (db._shared) {
                _s.Append(Common.CRLF).Append("Shared folder: compact when the other PCs are not printing or editing.");
            }
            _lbldbsize.setText(_s.ToString());
        } catch (Exception e34) {
            ba.setLastException(e34);
            _lbldbsize.setText("Database size unavailable - " + Common.LastException(ba).getMessage());
        }
        return "";
    }

    /**
     * Fills the log-file and audit labels on the About tab. It returns early when the About page
     * has not been built. A failure reading the log is caught and shown in the label, and the
     * audit count is still updated.
     */
    public String _showdiagstate() throws Exception {
        String _path = "";
        long _b = 0L;
        boolean _rotated = false;
        double _n = 0;
        if (!_lbldiaglog.IsInitialized()) {
            return "";
        }
        try {
            _path = BA.ObjectToString(main._eng.RunMethod("diagLogPath", (Object[]) Common.Null));
            // An empty log path means logging has not started; the label then shows where the log
            // will be written.
            if (_path.equals("")) {
                _lbldiaglog.setText("Not started on this PC (" + File.Combine(diag._logdir, diag._log_name) + ")");
            } else {
                _b = BA.ObjectToLongNumber(main._eng.RunMethod("diagLogBytes", (Object[]) Common.Null));
                _rotated = BA.ObjectToBoolean(main._eng.RunMethod("diagLogRotated", (Object[]) Common.Null));
                // When the log has rotated, the label points to the ".1" file that holds the older
                // lines.
                _lbldiaglog.setText(_path + "  -  " + _sizetext(_b) + (_rotated ? ", older lines in " + diag._log_name + ".1" : ""));
            }
        } catch (Exception e13) {
            ba.setLastException(e13);
            _lbldiaglog.setText("Unavailable - " + Common.LastException(ba).getMessage());
        }
        _n = audit._count();
        // The count is formatted with grouping and no decimals, so 12345 reads "12,345" in an
        // English locale.
        _lbldiagaudit.setText(Common.NumberFormat2(_n, 1, 0, 0, true) + " entries in the shared database (never edited or deleted)");
        return "";
    }

    /**
     * Reads the log path and its tail from the engine and opens them in a viewer scrolled to the
     * end. A read failure puts the error in the body instead, and an empty path falls back to the
     * expected log location.
     */
    public String _showlog() throws Exception {
        String _path = "";
        String _body = "";
        termsviewer _tv = null;
        _path = "";
        _body = "";
        try {
            _path = BA.ObjectToString(main._eng.RunMethod("diagLogPath", (Object[]) Common.Null));
            _body = BA.ObjectToString(main._eng.RunMethod("diagLogTail", new Object[]{300000}));
        } catch (Exception e5) {
            ba.setLastException(e5);
            _body = "(the log could not be read: " + Common.LastException(ba).getMessage() + ")";
        }
        if (_path.equals("")) {
            _path = File.Combine(diag._logdir, diag._log_name);
        }
        // Viewing the log is recorded in the audit trail even when the log could not be read.
        audit._rec("Diagnostics", "Log viewed", "", "");
        _tv = new termsviewer();
        _tv._initialize(ba);
        _tv._scrolltoend = true;
        // The suggested file name reuses _diagname with "-diagnostics-" replaced by "-log-".
        _tv._showtext(main._mainform, "Log file", _path + "  -  newest lines at the bottom", _body, _diagname().replace("-diagnostics-", "-log-") + ".txt");
        return "";
    }

    /**
     * Switches the scroll pane to the page for _key and scrolls back to the top. It highlights
     * only the matching tab button, records _currenttab, and refreshes the live labels of the
     * About and Data tabs. An unknown key changes nothing.
     */
    public String _showtab(String _key) throws Exception {
        String _k = "";
        if (!_tabpages.ContainsKey(_key)) {
            return "";
        }
        _tabscroll.RunMethod("setContent", new Object[]{_tabpages.Get(_key)});
        _tabscroll.RunMethod("setVvalue", new Object[]{0.0});
        final BA.IterableList group2 = _tabbtns.Keys();
        final int groupLen2 = group2.getSize();
        for (int index2 = 0; index2 < groupLen2; index2++) {
            _k = BA.ObjectToString(group2.Get(index2));
            // "toggle-on" is set on the matching button and removed from every other one.
            ui._setclass(_tabbtns.Get(_k), "toggle-on", _k.equals(_key));
        }
        _currenttab = _key;
        if (_key.equals("about")) {
            _showdiagstate();
        }
        if (_key.equals("data")) {
            _showdbsize();
        }
        return "";
    }

    /**
     * Formats a byte count. Below 1024 it gives bytes (512 gives "512 bytes"). Below 1 MiB it
     * gives KB with up to one decimal (1536 gives "1.5 KB", 2048 gives "2 KB"). Above that it
     * gives MB with exactly one decimal (5242880 gives "5.0 MB").
     */
    public String _sizetext(long _b) throws Exception {
        if (_b < 1024L) {
            return BA.NumberToString(_b) + " bytes";
        }
        if (_b < 1024L * 1024L) {
            return Common.NumberFormat2(_b / 1024.0, 1, 0, 0, false) + " KB";
        }
        return Common.NumberFormat2(_b / 1048576.0, 1, 1, 1, false) + " MB";
    }

    public String _subtitle() throws Exception {
        return "Organisation, data & backup, card reader, and about ID Badge Designer";
    }

    /**
     * Four lines for support: app version and build with engine version, runtime and OS, PC name
     * and data folder (marked when shared), and the signed-in user.
     */
    public String _supportdetails() throws Exception {
        String _os = "";
        _os = Common.GetSystemProperty("os.name", "") + " " + Common.GetSystemProperty("os.version", "") + " " + Common.GetSystemProperty("os.arch", "");
        return "ID Badge Designer " + main._app_version + " (build " + main._app_build + "), engine " + BA.ObjectToString(main._eng.RunMethod("version", (Object[]) Common.Null)) + "\n" + "Runtime " + Common.GetSystemProperty("java.version", "") + ", " + _os + "\n" + "PC " + db._pcname() + ", data folder " + db._datadir + (db._shared ? " (shared)" : "") + "\n" + "Signed in as " + db._currentuser();
    }

    /**
     * The tab key is read from the clicked button's tag, set in _tabbtn.
     */
    public String _tab_click() throws Exception {
        ButtonWrapper _b = null;
        _b = new ButtonWrapper();
        _showtab(BA.ObjectToString(((ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(_b, (Button) Common.Sender(ba))).getTag()));
        return "";
    }

    /**
     * Adds a segment button to the tab strip, tags it with _key for _tab_click, and registers it
     * in _tabbtns so _showtab can highlight it.
     */
    public String _tabbtn(JavaObject _row, String _key, String _text, String _icon, String _seg) throws Exception {
        ButtonWrapper _b = null;
        _b = new ButtonWrapper();
        _b.Initialize(ba, "tab");
        _b.setTag(_key);
        ui._btn(_b, _text, _icon, _seg);
        ui._noshrink(_b.getObject());
        ui._add(_row.getObject(), _b.getObject());
        _tabbtns.Put(_key, _b.getObject());
        return "";
    }

    /**
     * String-keyed entry point reached through callSub. Some actions return a value (field text,
     * size text, terms text, support details, diagnostics labels, file name base); the others
     * return "". An unknown action does nothing.
     */
    public Object _testaction(String _a, Object _arg) throws Exception {
        termsviewer _tv = null;
        switch (BA.switchObjectToInt(_a, "load", "value", "backup", "dbsize", "testwrite", "tab", "terms", "showterms", "support", "diagstate", "diagview", "diagname", "diaglogview")) {
            case 0:
                _loadvalues();
                break;
            case 1:
                // "value" expects _arg to be a key registered in _fields and returns that field's
                // untrimmed text.
                return ((TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(), (TextField) _fields.Get(_arg))).getText();
            case 2:
                // Backs up only the main database to the path in _arg, with no archive copy,
                // unlike the backup button.
                db._backupto(File.GetFileParent(BA.ObjectToString(_arg)), File.GetName(BA.ObjectToString(_arg)));
                break;
            case 3:
                _showdbsize();
                return _lbldbsize.getText();
            case 4:
                _testwrite();
                break;
            case 5:
                _showtab(BA.ObjectToString(_arg));
                break;
            case 6:
                _tv = new termsviewer();
                _tv._initialize(ba);
                return _tv._termstext();
            case 7:
                _tv = new termsviewer();
                _tv._initialize(ba);
                _tv._show(main._mainform);
                break;
            case 8:
                return _supportdetails();
            case 9:
                _showdiagstate();
                // The two diagnostics labels are returned joined by " | ".
                return _lbldiaglog.getText() + " | " + _lbldiagaudit.getText();
            case 10:
                _tv = new termsviewer();
                _tv._initialize(ba);
                _tv._showtext(main._mainform, "Diagnostics", "self-test", diag._report(), _diagname() + ".txt");
                break;
            case 11:
                return _diagname();
            case 12:
                _showlog();
                break;
            default:
                break;
        }
        return "";
    }

    /**
     * Asks for test data and card options, using the start template's chip element as defaults. It
     * re-shows the form until _testwriteproblem finds nothing wrong or the user cancels, then
     * hands the options to cardencoder._writetest.
     */
    public String _testwrite() throws Exception {
        Map _ch = null;
        dialog _d = null;
        List _fmt = null;
        List _ka = null;
        Map _r = null;
        String _err = "";
        Map _opts = null;
        cardencoder _cp = null;
        _ch = new Map();
        _ch = db._findelement(db._templatejson(db._starttemplateid()), "chip");
        // When the template has no chip element, an empty map is used so each GetDefault falls
        // back to its literal default, such as sector 1 and key A.
        if (!_ch.IsInitialized()) {
            _ch.Initialize();
        }
        _d = new dialog();
        _d._initialize(ba, "Test - write a card", "Writes to the card on the reader, then reads it back. Use a blank or test card - its data area is overwritten.", 580.0);
        _d._addtext("data", "Test data to write", "ID Badge Designer test " + db._now(), true, false);
        _d._addhint("data", "NTAG / Ultralight 48-byte tags hold about 39 characters");
        _fmt = new List();
        _fmt = Common.ArrayToList(new Object[]{"text|Text (UTF-8)", "hex|Hex bytes (e.g. 0102A0FF)"});
        _d._addcombo("dataFormat", "Format", _ch.GetDefault("dataFormat", "text"), _fmt, true, true);
        _ka = new List();
        _ka = Common.ArrayToList(new Object[]{"A|Key A", "B|Key B"});
        _d._addcombo("keyType", "MIFARE Classic key", _ch.GetDefault("keyType", "A"), _ka, true, true);
        _d._addnumber("sector", "MIFARE Classic start sector (1 - 39)", _ch.GetDefault("sector", 1), true, true);
        _d._addtext("key", "MIFARE Classic key (12 hex digits)", _ch.GetDefault("key", "FFFFFFFFFFFF"), true, true);
        _d._addinfo("MIFARE Classic: written from the start sector (never block 0 or the key blocks). NTAG / Ultralight: written as an NFC text record - a phone shows it when the card is tapped. DESFire, iCLASS and 125 kHz prox: only the card number is read.", false);
        _r = new Map();
        // re-show the dialog with the problem until the input is valid or cancelled
        _r = _d._show();
        // An uninitialized result means cancel; both the first show and every retry can end the
        // loop that way.
        while (_r.IsInitialized()) {
            _err = _testwriteproblem(_r);
            if (_err.equals("")) {
                break;
            }
            _r = _d._showwitherror(_err);
        }
        if (!_r.IsInitialized()) {
            return "";
        }
        // "enabled" is always true here, and the other options are passed exactly as entered.
        _opts = Common.createMap(new Object[] {"enabled", true, "data", _r.Get("data"), "dataFormat", _r.Get("dataFormat"), "sector", _r.Get("sector"), "key", _r.Get("key"), "keyType", _r.Get("keyType")});
        _cp = new cardencoder();
        _cp._initialize(ba);
        _cp._writetest(_opts);
        return "";
    }

    /**
     * Returns the first problem with a test-write form, or "" when it is valid. Sector, key and
     * hex data are checked in that order.
     */
    public String _testwriteproblem(Map _r) throws Exception {
        double _n = 0;
        String _d = "";
        _d = db._nz(_r.Get("sector"));
        if (!Common.IsNumber(_d)) {
            return "Start sector must be a number from 1 to 39";
        }
        _n = Double.parseDouble(_d);
        // The sector must be a whole number from 1 to 39: "40" and "2.5" are refused, and "3"
        // passes.
        if (_n < 1 || _n > 39 || _n != Common.Floor(_n)) {
            return "Start sector must be a number from 1 to 39";
        }
        // Regex.IsMatch must match the whole text. Spaces are removed first, so "FF FF FF FF FF
        // FF" passes while 11 or 13 hex digits fail.
        if (!Regex.IsMatch("[0-9A-Fa-f]{12}", db._nz(_r.Get("key")).replace(" ", ""))) {
            return "The MIFARE key must be 12 hex digits, e.g. FFFFFFFFFFFF";
        }
        // Only checked for hex format: "0102A0FF" passes, while an odd count such as "012" fails,
        // and so does empty data, because at least one pair is required.
        if (_r.Get("dataFormat").equals("hex") && !Regex.IsMatch("([0-9A-Fa-f]{2})+", db._nz(_r.Get("data")).replace(" ", ""))) {
            return "Hex data must be pairs of hex digits, e.g. 0102A0FF";
        }
        return "";
    }

    public String _title() throws Exception {
        return "Settings";
    }

    /**
     * Maps the combo index back to its format code through _uid_formats; index 4 gives "dec10".
     * Out-of-range indexes and an unchanged code return without storing. A change is stored, and
     * the card watch restarts so cards read from then on use it.
     */
    public String _uidfmt_selectedindexchanged(int _idx, Object _item) throws Exception {
        String[] _fm = null;
        String _f = "";
        if (_idx < 0) {
            return "";
        }
        _fm = Regex.Split(",", _uid_formats);
        if (_idx >= _fm.length) {
            return "";
        }
        _f = _fm[_idx].substring(0, _fm[_idx].indexOf("|"));
        if (_f.equals(db._carduidformat())) {
            return "";
        }
        db._putsetting("CardUidFormat", _f);
        main._startcardwatch();
        main._toast("Card number format saved - used for cards read from now on", "success");
        return "";
    }

    /**
     * Returns "Settings (not saved yet)" when any field's trimmed text or the validity choice
     * differs from what was last loaded or saved, and "" otherwise. Before the first _loadvalues,
     * the baseline is not initialized and nothing counts as unsaved.
     */
    public String _unsavedtext() throws Exception {
        String _k = "";
        TextInputControlWrapper.TextFieldWrapper _tf = null;
        _tf = new TextInputControlWrapper.TextFieldWrapper();
        if (!_loaded.IsInitialized()) {
            return "";
        }
        final BA.IterableList group2 = _fields.Keys();
        final int groupLen2 = group2.getSize();
        for (int index2 = 0; index2 < groupLen2; index2++) {
            _k = BA.ObjectToString(group2.Get(index2));
            // One wrapper is reused, pointed at each field's node in turn.
            _tf.setObject((TextField) _fields.Get(_k));
            if (!_tf.getText().trim().equals(db._nz(_loaded.Get(_k)))) {
                return "Settings (not saved yet)";
            }
        }
        // Validity is compared only once the combo exists, using the same text form stored in
        // _loadedvalidity.
        if (_cbvalidity.IsInitialized() && !_validityvalue().equals(_loadedvalidity)) {
            return "Settings (not saved yet)";
        }
        return "";
    }

    /**
     * Converts the selected validity text to a month count as text. "No expiry" gives "0", and "24
     * months from printing" gives "24" (the text before the first space). With nothing selected,
     * the stored default is used.
     */
    public String _validityvalue() throws Exception {
        String _v = "";
        if (_cbvalidity.getSelectedIndex() < 0) {
            return BA.NumberToString(db._defaultvaliditymonths());
        }
        _v = BA.ObjectToString(_cbvalidity.getItems().Get(_cbvalidity.getSelectedIndex()));
        if (_v.equals("No expiry")) {
            return "0";
        }
        return _v.substring(0, _v.indexOf(" "));
    }

    /**
     * Framework dispatch for calls by name. Setting the sender holder first makes Common.Sender
     * work inside the called method. Names other than the five listed return SubNotFound.
     */
    @Override
    public Object callSub(String sub, Object sender, Object[] args) throws Exception {
        BA.senderHolder.set(sender);
        if (BA.fastSubCompare(sub, "ACTIVATE")) {
            return _activate();
        }
        if (BA.fastSubCompare(sub, "ROOT")) {
            return _root();
        }
        if (BA.fastSubCompare(sub, "SUBTITLE")) {
            return _subtitle();
        }
        if (BA.fastSubCompare(sub, "TESTACTION")) {
            // TESTACTION expects args[0] to be the action name and args[1] its argument.
            return _testaction((String) args[0], args[1]);
        }
        if (BA.fastSubCompare(sub, "TITLE")) {
            return _title();
        }
        return BA.SubDelegator.SubNotFound;
    }
}
