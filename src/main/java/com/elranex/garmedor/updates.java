package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;

/**
 * Static module for program updates. The engine's Updater fetches and verifies the signed
 * latest.json and downloads the installer on its own thread; this module polls it, keeps the state
 * the top-bar pill, the update dialog and Settings read, and starts the installer.
 */
public class updates {
    public static updates mostCurrent = new updates();
    public static BA ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.updates", null);
    public static Common __c;
    public static JFX _fx;
    public static String _api;
    public static String _key;
    public static String _state;
    public static Map _available;
    public static int _percent;
    public static long _bytesdone;
    public static long _bytesall;
    public static String _lasterror;
    public static boolean _launched;
    public static String _file;
    public static boolean _manual;
    public static Timer _tmrpoll;
    public static main _main;
    public static auth _auth;
    public static archive _archive;
    public static accesssync _accesssync;
    public static audit _audit;
    public static db _db;
    public static diag _diag;
    public static licence _licence;
    public static printerio _printerio;
    public static sharing _sharing;
    public static templateio _templateio;
    public static ui _ui;
    public static httputils2service _httputils2service;

    static {
        ba.loadHtSubs(updates.class);
        if (ba.getClass().getName().endsWith("ShellBA")) {
            ba.raiseEvent2(null, true, "SHELL", false);
            ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.updates", ba);
        }
        __c = null;
        _fx = null;
        _api = "";
        _key = "";
        _state = "";
        _available = null;
        _percent = 0;
        _bytesdone = 0L;
        _bytesall = 0L;
        _lasterror = "";
        _launched = false;
        _file = "";
        _manual = false;
        _tmrpoll = null;
    }

    public static Class<?> getObject() {
        return updates.class;
    }

    /**
     * The update server and the public key that signs its latest.json are per-PC settings:
     * -Dgarmedor.updateApi points the check at another server (runs and tests: the local
     * stand-in), -Dgarmedor.updateKey gives the key. With no key no update is trusted.
     */
    public static String _process_globals() throws Exception {
        _fx = new JFX();
        _api = Common.GetSystemProperty("garmedor.updateApi", "https://updates.northwind.example/");
        _key = Common.GetSystemProperty("garmedor.updateKey", "").trim();
        _state = "";
        _available = new Map();
        _percent = 0;
        _bytesdone = 0L;
        _bytesall = 0L;
        _lasterror = "";
        _launched = false;
        _file = "";
        _manual = false;
        _tmrpoll = new Timer();
        return "";
    }

    public static boolean _autoinstall() throws Exception {
        return db._localget("autoUpdate", "1").equals("1");
    }

    /** The engine runs one task at a time; a check or download in flight keeps the timer on. */
    public static boolean _busy() throws Exception {
        return _tmrpoll.IsInitialized() && _tmrpoll.getEnabled();
    }

    /**
     * Starts a check of the signed latest.json. A manual check reports its outcome; a found version
     * opens the update dialog.
     */
    public static String _checknow(boolean _m) throws Exception {
        if (_busy()) {
            if (_m) {
                main._toast("An update check or download is already running", "");
            }
            return "";
        }
        if (_key.equals("")) {
            diag._add("Update", "no update signing key is set on this PC - updates are not checked");
            if (_m) {
                main._toast("Updates can't be checked: no update signing key is set on this PC, so no update would be trusted", "error");
            }
            return "";
        }
        _manual = _m;
        main._eng.RunMethod("updateFetch", new Object[]{_api, _key, _useragent()});
        _startpoll();
        return "";
    }

    public static String _checkdone(String _json, String _err) throws Exception {
        if (!_err.equals("")) {
            diag._add("Update", "check failed: " + _err);
            if (_manual) {
                main._toast("Update check failed: " + _err, "error");
            }
            return "";
        }
        Map _m = db._parsejson(_json);
        String _v = db._nz(_m.Get("version"));
        if (!_isnewer(_v, main._app_version)) {
            _state = "";
            _available = new Map();
            main._showupdatepill();
            if (_manual) {
                main._toast("ID Badge Designer is up to date (" + main._app_version + ")", "success");
            }
            return "";
        }
        // A download running or finished for this same version is kept.
        boolean _same = _available.IsInitialized() && db._nz(_available.Get("version")).equals(_v);
        if (!(_same && (_state.equals("downloading") || _state.equals("ready")))) {
            _available = _m;
            _lasterror = "";
            _state = _entry().IsInitialized() ? "available" : "managed";
            diag._add("Update", "version " + _v + " is offered (" + _state + ")");
            main._showupdatepill();
            if (_state.equals("available") && _autoinstall()) {
                _startdownload();
            }
        }
        if (_manual) {
            // shown once the poll's tick has returned
            Common.CallSubDelayed(ba, updates.getObject(), "ShowDialog");
        }
        return "";
    }

    /** Logs of the installer helper sit with the diagnostics log. */
    public static String _dir(String _sub) throws Exception {
        String _d = Common.File.Combine(main._appfolder, _sub);
        Common.File.MakeDir(_d, "");
        return _d;
    }

    public static String _downloaddone(String _result, String _err) throws Exception {
        if (!_err.equals("")) {
            _state = "available";
            _lasterror = _err;
        } else {
            _state = "ready";
            _file = _result;
            _percent = 100;
            audit._rec("Update", "Downloaded", db._nz(_available.Get("version")), "");
        }
        main._showupdatepill();
        return "";
    }

    public static long _downloadsize() throws Exception {
        Map _e = _entry();
        return _e.IsInitialized() ? (long) BA.ObjectToNumber(_e.GetDefault("size", 0)) : 0L;
    }

    /**
     * This install's entry in latest.json. Uninitialised when this copy can't install updates
     * itself (Linux, an install by IT) or the release has no installer for it.
     */
    public static Map _entry() throws Exception {
        Map _e = new Map();
        String _k = BA.ObjectToString(main._eng.RunMethod("updateEntryKey", (Object[]) Common.Null));
        if (_available.IsInitialized() && !_k.equals("")
                && BA.ObjectToBoolean(main._eng.RunMethod("updateCanSelfInstall", (Object[]) Common.Null))
                && _available.Get(_k) instanceof java.util.Map) {
            _e.setObject((java.util.Map) _available.Get(_k));
        }
        return _e;
    }

    /**
     * Starts the installer for the downloaded file. It returns "" once the helper is on its way, so
     * _launched keeps a second one from starting when the window then closes.
     */
    public static String _install(boolean _relaunch) throws Exception {
        if (_launched) {
            return "";
        }
        if (!_state.equals("ready")) {
            return "the update is not downloaded yet";
        }
        Map _e = _entry();
        String _logs = _dir("logs");
        String _at = BA.ObjectToString(main._eng.RunMethod("updateInstalledAt", (Object[]) Common.Null));
        String _r;
        switch (BA.switchObjectToInt(main._eng.RunMethod("updateEntryKey", (Object[]) Common.Null), "windows", "windowsmsi", "mac", "macpkg")) {
            case 0:
            case 1:
                _r = BA.ObjectToString(main._eng.RunMethod("updateInstallWindows", new Object[]{_file, _relaunch, _installlog()}));
                break;
            case 2:
                _r = BA.ObjectToString(main._eng.RunMethod("updateInstallMac", new Object[]{_file, _at, db._nz(_e.Get("teamId")), _relaunch, _logs}));
                break;
            case 3:
                _r = BA.ObjectToString(main._eng.RunMethod("updateInstallMacPkg", new Object[]{_file, _at,
                        _e.GetDefault("app", _at), db._nz(_e.Get("teamId")), _relaunch, _logs, db._nz(_available.Get("version"))}));
                break;
            default:
                _r = "this copy can't install updates itself";
                break;
        }
        if (_r.equals("")) {
            _launched = true;
            audit._rec("Update", "Installer started", db._nz(_available.Get("version")), "");
            main._showupdatepill();
        } else {
            diag._add("Update", "installer not started: " + _r);
        }
        return _r;
    }

    public static String _installlog() throws Exception {
        return Common.File.Combine(_dir("logs"), "update-install.log");
    }

    public static boolean _ismacpkg() throws Exception {
        return BA.ObjectToString(main._eng.RunMethod("updateEntryKey", (Object[]) Common.Null)).equals("macpkg");
    }

    public static boolean _ismsicopy() throws Exception {
        return BA.ObjectToString(main._eng.RunMethod("updateEntryKey", (Object[]) Common.Null)).equals("windowsmsi");
    }

    /** Dotted versions compared part by part as numbers: "1.21.20" is newer than "1.21.9". */
    public static boolean _isnewer(String _a, String _b) throws Exception {
        String[] _pa = Regex.Split("\\.", _a.trim());
        String[] _pb = Regex.Split("\\.", _b.trim());
        for (int _i = 0; _i < Math.max(_pa.length, _pb.length); _i++) {
            long _x = _i < _pa.length ? _leadnumber(_pa[_i]) : 0;
            long _y = _i < _pb.length ? _leadnumber(_pb[_i]) : 0;
            if (_x != _y) {
                return _x > _y;
            }
        }
        return false;
    }

    public static long _leadnumber(String _s) throws Exception {
        Regex.MatcherWrapper _m = Common.Regex.Matcher("^\\d+", _s.trim());
        return _m.Find() ? Long.parseLong(_m.Group(0)) : 0L;
    }

    /** The lead of an item is the text before its first ": ". */
    public static String _notelead(String _item) throws Exception {
        int _i = _item.indexOf(": ");
        return _i > 0 ? _item.substring(0, _i).trim() : "";
    }

    /** The first sentence, cut to about 90 characters at a word break. */
    public static String _noteshort(String _body) throws Exception {
        String _s = _body.trim();
        int _i = _s.indexOf(". ");
        if (_i > 0) {
            _s = _s.substring(0, _i + 1);
        }
        if (_s.length() > 90) {
            _i = _s.lastIndexOf(" ", 90);
            _s = _s.substring(0, _i > 40 ? _i : 90).trim() + "...";
        }
        return _s;
    }

    public static String _opendownload() throws Exception {
        _fx.ShowExternalDocument(db._nz(_available.GetDefault("page", "https://" + main._app_website)));
        return "";
    }

    public static String _platform() throws Exception {
        return BA.ObjectToString(main._eng.RunMethod("updatePlatform", (Object[]) Common.Null));
    }

    /**
     * Release notes as published: a line starting with a version ("1.22.0 (2026-11-02)",
     * "Version 1.22.0 - 2026-11-02") opens a release, and the lines under it ("- item") are its
     * items. Lines before any heading belong to the offered version. Newest first.
     */
    public static List _releasenotes(String _notes, String _newver) throws Exception {
        List _out = new List();
        _out.Initialize();
        Map _cur = new Map();
        for (String _line : Regex.Split("\\r?\\n", _notes)) {
            String _t = _line.trim();
            if (_t.equals("")) {
                continue;
            }
            Regex.MatcherWrapper _h = Common.Regex.Matcher("^(?:#+\\s*)?(?:[Vv]ersion\\s+|[Vv])?(\\d+(?:\\.\\d+)+)\\b(.*)$", _t);
            if (_h.Find()) {
                Regex.MatcherWrapper _d = Common.Regex.Matcher("\\d{4}-\\d{2}-\\d{2}", _h.Group(2));
                _cur = Common.createMap(new Object[]{"ver", _h.Group(1), "date", _d.Find() ? _d.Group(0) : "", "items", new java.util.ArrayList<Object>()});
                _out.Add(_cur.getObject());
                continue;
            }
            if (!_cur.IsInitialized()) {
                _cur = Common.createMap(new Object[]{"ver", _newver, "date", "", "items", new java.util.ArrayList<Object>()});
                _out.Add(_cur.getObject());
            }
            ((java.util.List<Object>) _cur.Get("items")).add(Common.Regex.Replace("^[-*\u2022]\\s*", _t, ""));
        }
        // newest first
        for (int _i = 1; _i < _out.getSize(); _i++) {
            for (int _j = _i; _j > 0 && _isnewer(BA.ObjectToString(((java.util.Map) _out.Get(_j)).get("ver")),
                    BA.ObjectToString(((java.util.Map) _out.Get(_j - 1)).get("ver"))); _j--) {
                Object _x = _out.Get(_j);
                _out.Set(_j, _out.Get(_j - 1));
                _out.Set(_j - 1, _x);
            }
        }
        return _out;
    }

    /** Tells the user about the previous installer run when it failed or is still running. */
    public static String _reportlastinstall() throws Exception {
        List _r = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) main._eng.RunMethod("updateLastInstall", new Object[]{_installlog()}));
        String _st = BA.ObjectToString(_r.Get(0));
        if (_st.equals("failed")) {
            dialog _d = new dialog();
            _d._initialize(ba, "Update not installed", "", 520.0);
            _d._alertkind("error", BA.ObjectToString(_r.Get(1)));
        } else if (_st.equals("installing")) {
            main._toast(BA.ObjectToString(_r.Get(1)), "");
        }
        return "";
    }

    public static String _showdialog() throws Exception {
        // The dialog reads _available unchecked, so with nothing offered it checks instead.
        if (_state.equals("") || !_available.IsInitialized()) {
            return _checknow(true);
        }
        updatedialog _d = new updatedialog();
        _d._initialize(ba);
        _d._show();
        return "";
    }

    public static String _startdownload() throws Exception {
        Map _e = _entry();
        if (!_state.equals("available") || _busy() || !_e.IsInitialized()) {
            return "";
        }
        String _name = db._nz(_e.Get("file"));
        _bytesall = _downloadsize();
        _bytesdone = 0L;
        _percent = 0;
        _lasterror = "";
        main._eng.RunMethod("updateDownload", new Object[]{_api, _name, db._nz(_e.Get("sha256")), _bytesall,
                Common.File.Combine(_dir("updates"), _name), _useragent()});
        _state = "downloading";
        main._showupdatepill();
        _startpoll();
        return "";
    }

    public static String _startpoll() throws Exception {
        _tmrpoll.Initialize(ba, "tmrPoll", 250L);
        _tmrpoll.setEnabled(true);
        return "";
    }

    /** Poll of the engine task: {running, task, done, total, result, error}. */
    public static String _tmrpoll_tick() throws Exception {
        List _p = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) main._eng.RunMethod("updatePoll", (Object[]) Common.Null));
        String _task = BA.ObjectToString(_p.Get(1));
        if (BA.ObjectToBoolean(_p.Get(0))) {
            if (_task.equals("download")) {
                _bytesdone = (long) BA.ObjectToNumber(_p.Get(2));
                _bytesall = (long) BA.ObjectToNumber(_p.Get(3));
                int _pc = _bytesall > 0 ? (int) (_bytesdone * 100 / _bytesall) : 0;
                if (_pc != _percent) {
                    _percent = _pc;
                    main._showupdatepill();
                }
            }
            return "";
        }
        _tmrpoll.setEnabled(false);
        if (_task.equals("check")) {
            _checkdone(BA.ObjectToString(_p.Get(4)), BA.ObjectToString(_p.Get(5)));
        } else if (_task.equals("download")) {
            _downloaddone(BA.ObjectToString(_p.Get(4)), BA.ObjectToString(_p.Get(5)));
        }
        return "";
    }

    public static String _useragent() throws Exception {
        return "ID Badge Designer/" + main._app_version + " (" + _platform() + ")";
    }
}
