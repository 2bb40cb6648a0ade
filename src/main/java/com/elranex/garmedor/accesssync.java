/*
 * Links the app's people records to an external access-control system run through the engine in
 * main._eng, and keeps a local table of what was last sent for each person. The config map from
 * _config names the chosen system and the auto flags. Entry points such as _sendnow, _leaver,
 * _lostcard, _afterprint, _personsaved, _peopledeleted and _cardreplaced check that config, build
 * op maps with _ops and hand them to _run. ResumableSub_Run goes through each item and each op: it
 * builds the person map with _person from the record and its access_links row, runs it through
 * _job, which polls the engine until it is done, then writes the reply with _store. The system
 * list and the table-ready flag are shared static state that _process_globals resets, and each
 * method that queries access_links calls _ensuretable first.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;

/**
 * Static module between the UI and the engine's access-control connectors. The config lives in the
 * settings table under "accessConfig"; what was sent to which system is kept in access_links,
 * created on first use.
 */
public class accesssync {
    public static accesssync mostCurrent = new accesssync();
    public static BA ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.accesssync", null);
    public static Common __c;
    public static JFX _fx;
    /**
     * Cache of the engine's system list, filled by _systems; an empty list counts as not loaded,
     * so the engine is asked again until it returns at least one system.
     */
    public static List _syslist;
    /**
     * Set once the CREATE TABLE in _ensuretable has run in this process, so later calls skip the
     * statement.
     */
    public static boolean _tableready;
    public static main _main;
    public static auth _auth;
    public static archive _archive;
    public static audit _audit;
    public static db _db;
    public static diag _diag;
    public static licence _licence;
    public static printerio _printerio;
    public static sharing _sharing;
    public static templateio _templateio;
    public static ui _ui;
    public static updates _updates;
    public static httputils2service _httputils2service;

    static {
        ba.loadHtSubs(accesssync.class);
        if (ba.getClass().getName().endsWith("ShellBA")) {
            ba.raiseEvent2(null, true, "SHELL", false);
            ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.accesssync", ba);
        }
        __c = null;
        _fx = null;
        _syslist = null;
        _tableready = false;
    }

    public static Class<?> getObject() {
        return accesssync.class;
    }

    public static String _process_globals() throws Exception {
        _fx = new JFX();
        // A new, empty list means the first _systems call asks the engine; clearing _tableready
        // makes the next access_links query run CREATE TABLE IF NOT EXISTS again.
        _syslist = new List();
        _tableready = false;
        return "";
    }

    // event stub for "Wait For ... Complete"
    public static void _complete(Object _r) throws Exception {
    }

    /**
     * The stored config with its defaults filled in. Each call gives a fresh copy.
     */
    public static Map _config() throws Exception {
        Map _m = new Map();
        String _s = db._getsetting("accessConfig", "");
        // With no stored value the map stays uninitialized and is set up below; a stored value
        // that fails to parse is logged to diag and replaced with an empty map, so only the
        // defaults apply.
        if (!_s.equals("")) {
            try {
                _m = db._parsejson(_s);
            } catch (Exception e) {
                ba.setLastException(e);
                diag._add("Access", "config unreadable: " + Common.LastException(ba).getMessage());
                _m = new Map();
            }
        }
        if (!_m.IsInitialized()) {
            _m.Initialize();
        }
        // Key and value pairs, read two at a time; only missing keys are filled, so a stored false
        // is kept. For example a stored {"system":"x"} comes back with autoPrint, autoCard,
        // autoInactive and autoSave false and cardFrom "linked".
        Object[] _defs = new Object[]{"system", "", "autoPrint", false, "autoCard", false, "autoInactive", false,
                "autoSave", false, "cardFrom", "linked"};
        for (int _i = 0; _i < _defs.length; _i += 2) {
            if (!_m.ContainsKey(_defs[_i])) {
                _m.Put(_defs[_i], _defs[_i + 1]);
            }
        }
        return _m;
    }

    /**
     * Written straight to settings, not through db._putsetting, whose audit line would carry the
     * keys and passwords; the audit gets the caller's summary instead.
     */
    public static String _saveconfig(Map _cfg, String _logtext) throws Exception {
        // INSERT OR REPLACE overwrites the whole JSON row keyed by accessConfig, so the caller
        // must pass the complete config, as built from _config, or keys left out are lost.
        db._sql1.ExecNonQuery2("INSERT OR REPLACE INTO settings (k, v) VALUES (?, ?)",
                Common.ArrayToList(new Object[]{"accessConfig", db._tojson(_cfg)}));
        String _name = _systemname(_cfg);
        // The audit's subject is the system's display name, or Not connected when no system id is
        // set; _logtext is the caller's description of the change.
        audit._rec("Access control", "Settings saved", _name.equals("") ? "Not connected" : _name, _logtext);
        return "";
    }

    /**
     * The engine's list of systems ({id, name, note, settings}), read once.
     */
    public static List _systems() throws Exception {
        // Asked again while the cached list is uninitialized or empty, so an empty first reply
        // doesn't stay cached.
        if (!_syslist.IsInitialized() || _syslist.getSize() == 0) {
            String _txt = BA.ObjectToString(main._eng.RunMethod("acSystems", (Object[]) Common.Null));
            // db._parsejson reads objects only, so the array is wrapped in one.
            _syslist = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    (java.util.List) db._parsejson("{\"systems\":" + _txt + "}").Get("systems"));
        }
        return _syslist;
    }

    /**
     * Linear scan comparing each entry's id as text with _id; the first match wins. When nothing
     * matches, an initialized empty map is returned, so callers can call Get on it without a
     * check.
     */
    public static Map _systembyid(String _id) throws Exception {
        List _l = _systems();
        for (int _i = 0; _i < _l.getSize(); _i++) {
            Map _s = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _l.Get(_i));
            if (db._nz(_s.Get("id")).equals(_id)) {
                return _s;
            }
        }
        Map _none = new Map();
        _none.Initialize();
        return _none;
    }

    /**
     * Display name for the configured system: empty when no system id is set, the engine's name
     * when the id is listed, else the raw id, so a system missing from the engine's list still
     * shows as its id.
     */
    public static String _systemname(Map _cfg) throws Exception {
        String _id = db._nz(_cfg.Get("system"));
        if (_id.equals("")) {
            return "";
        }
        String _n = db._nz(_systembyid(_id).Get("name"));
        return _n.equals("") ? _id : _n;
    }

    /**
     * Reads the config afresh on each call; connected means any non-empty system id, whether or
     * not the engine lists it.
     */
    public static boolean _ison() throws Exception {
        return !db._nz(_config().Get("system")).equals("");
    }

    /**
     * The live part of cfg for one system (kept under the system id), with its settings, levelMap
     * and levelNames maps made when missing. Changes to it show in cfg.
     */
    public static Map _systempart(Map _cfg, String _systemid) throws Exception {
        // A missing or non-map entry is replaced with an empty map stored in cfg, so the wrapper
        // made below writes through to cfg. Example: cfg {system: s1} gains s1: {settings: {},
        // levelMap: {}, levelNames: {}}.
        if (!(_cfg.Get(_systemid) instanceof java.util.Map)) {
            Map _n = new Map();
            _n.Initialize();
            _cfg.Put(_systemid, _n.getObject());
        }
        Map _part = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _cfg.Get(_systemid));
        // Each of the three sub-maps is checked on its own, so a part saved with only settings
        // still gets an empty levelMap and levelNames.
        for (String _k : new String[]{"settings", "levelMap", "levelNames"}) {
            if (!(_part.Get(_k) instanceof java.util.Map)) {
                Map _n = new Map();
                _n.Initialize();
                _part.Put(_k, _n.getObject());
            }
        }
        return _part;
    }

    /**
     * Flat settings for the engine: every setting at the top level plus levelMap.
     */
    public static Map _enginesettings(Map _part) throws Exception {
        Map _out = new Map();
        _out.Initialize();
        // Settings are copied key by key to the top level; levelNames is left out, so only the
        // settings and levelMap reach the engine.
        Map _s = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _part.Get("settings"));
        if (_s.IsInitialized()) {
            for (int _i = 0; _i < _s.getSize(); _i++) {
                _out.Put(_s.GetKeyAt(_i), _s.GetValueAt(_i));
            }
        }
        // levelMap is put after the settings, so a setting that is itself named levelMap is
        // overwritten by the part's map. Example: settings {host: h, port: 1} plus a levelMap give
        // {host: h, port: 1, levelMap: {...}}.
        Object _lm = _part.Get("levelMap");
        if (_lm != null) {
            _out.Put("levelMap", _lm);
        }
        return _out;
    }

    /**
     * Runs one connector operation on the engine's workers and completes with the reply Map.
     */
    public static Common.ResumableSubWrapper _job(String _op, String _systemid, Map _settings, Map _person) throws Exception {
        // The resumable sub starts at once and runs until its first Sleep; callers Wait For the
        // returned wrapper to receive the reply map.
        ResumableSub_Job rsub = new ResumableSub_Job(null, _op, _systemid, _settings, _person);
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    public static String _ensuretable() throws Exception {
        // Guarded by _tableready so CREATE TABLE runs once per process; the primary key
        // (source_id, person_key, system) allows one row per person per system, which the INSERT
        // OR IGNORE in _store relies on.
        if (_tableready) {
            return "";
        }
        db._sql1.ExecNonQuery("CREATE TABLE IF NOT EXISTS access_links (source_id INTEGER NOT NULL, person_key TEXT NOT NULL, system TEXT NOT NULL, person_name TEXT, employee_id TEXT, user_ref TEXT, card_ref TEXT, card_number TEXT, revoked INTEGER DEFAULT 0, state TEXT, last_op TEXT, last_ok INTEGER, last_result TEXT, last_sync TEXT, synced_by TEXT, PRIMARY KEY (source_id, person_key, system))");
        _tableready = true;
        return "";
    }

    /**
     * The link row for one person and system; an empty map when there is none.
     */
    public static Map _link(int _sourceid, String _key, String _systemid) throws Exception {
        // Creates the table first, so the SELECT also works on a database that never had one.
        _ensuretable();
        return db._queryone("SELECT * FROM access_links WHERE source_id = ? AND person_key = ? AND system = ?",
                Common.ArrayToList(new Object[]{_sourceid, _key, _systemid}));
    }

    public static List _recentlinks(String _systemid, String _search, int _limit) throws Exception {
        _ensuretable();
        // The trimmed search is wrapped in % on both sides and matched against name, employee id
        // and card number, newest sync first; the limit is raised to at least 1, so 0 or a
        // negative value gives one row.
        String _q = "%" + _search.trim() + "%";
        return db._query("SELECT * FROM access_links WHERE system = ? AND (person_name LIKE ? OR employee_id LIKE ? OR card_number LIKE ?) ORDER BY last_sync DESC LIMIT ?",
                Common.ArrayToList(new Object[]{_systemid, _q, _q, _q, (int) Common.Max(1, _limit)}));
    }

    /**
     * The data source with that id; a new, uninitialized one when the id is unknown.
     */
    public static datasource _sourcefor(int _sourceid) throws Exception {
        // The open source is returned as is when its id matches; an id unknown to _sourcebyid
        // gives an uninitialized datasource, which _cardreplaced tests with IsInitialized; any
        // other id goes to main._datafor.
        if (main._ds._sourceid() == _sourceid) {
            return main._ds;
        }
        if (db._sourcebyid(_sourceid).getSize() == 0) {
            return new datasource();
        }
        return main._datafor(_sourceid);
    }

    public static boolean _isactivestatus(String _status) throws Exception {
        // A blank status counts as active, as does Active in any case after trimming; Inactive or
        // Lost do not.
        return _status.trim().equals("") || _status.trim().equalsIgnoreCase("Active");
    }

    /**
     * Builds a one-op list: the key and value pairs become a map and op is put last, so it wins
     * over any op key in _kv. Example: _ops("revoke", "reason", "lost") gives [{reason: lost, op:
     * revoke}].
     */
    public static List _ops(String _op, Object... _kv) throws Exception {
        Map _m = Common.createMap(_kv);
        _m.Put("op", _op);
        return Common.ArrayToList(new Object[]{_m.getObject()});
    }

    /**
     * Sends the people with those keys and reports; completes with True when none failed.
     */
    public static Common.ResumableSubWrapper _sendnow(datasource _ds, List _keys) throws Exception {
        // One upsert per key, why "send" for the log, no progress callback, and verb "sent" with
        // quiet false, so the run shows its own toast or dialog.
        ResumableSub_Run rsub = new ResumableSub_Run(null, _ds, _keys, _ops("upsert"), "send", null, "", "sent", false);
        // callers wait for a Boolean here: True when nobody failed
        rsub._asflag = true;
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    public static Common.ResumableSubWrapper _sendrecords(datasource _ds, List _records, String _why, Object _caller, String _progresssub) throws Exception {
        // Unlike _sendnow, no verb is given, so nothing is reported; the caller gets the totals
        // map and can name a sub on _caller to be called with (done, total) after each item.
        return _run(_ds, _records, _ops("upsert"), _why, _caller, _progresssub, "", false);
    }

    public static void _leaver(datasource _ds, List _keys) throws Exception {
        dialog _d = new dialog();
        _d._initialize(ba, "End access", "", 540.0);
        _d._seticon("lock");
        // Wording for the prompt: one key gives this person's, three keys give 3 people's.
        String _who = _keys.getSize() == 1 ? "this person's" : BA.NumberToString(_keys.getSize()) + " people's";
        // Only a confirmed dialog starts the run; each key gets a disable op with reason leaver,
        // and the outcome is reported with verb ended.
        if (_d._ask("warning", "End " + _who + " access in " + _systemname(_config())
                + "? Their cards stop opening doors.", "End access", true)) {
            _run(_ds, _keys, _ops("disable", "reason", "leaver"), "leaver", null, "", "ended", false);
        }
    }

    public static void _lostcard(datasource _ds, String _key) throws Exception {
        Map _cfg = _config();
        // The card on record for this person in the configured system is named in the prompt; with
        // no link row or no card number the prompt says the card sent.
        Map _l = _link(_ds._sourceid(), _key, db._nz(_cfg.Get("system")));
        String _card = db._nz(_l.Get("card_number"));
        dialog _d = new dialog();
        _d._initialize(ba, "Card lost or stolen", "", 540.0);
        _d._seticon("card");
        _d._addfooterbutton("stolen", "Stolen", "warning", "");
        String _c = _d._askchoice("warning", "Switch off " + (_card.equals("") ? "the card sent" : "card " + _card)
                + " in " + _systemname(_cfg) + "? Was it lost or stolen?", "Lost", true);
        // The default button, labelled Lost, returns ok and the footer button returns stolen; any
        // other answer, such as closing the dialog, sends nothing.
        if (_c.equals("ok") || _c.equals("stolen")) {
            // The old card number goes in the op so the engine knows which card to switch off; the
            // reason and the why text follow the answer, lost or stolen.
            _run(_ds, Common.ArrayToList(new Object[]{_key}), _ops("revoke", "reason", _c.equals("ok") ? "lost" : "stolen",
                    "oldCardNumber", _card), "card " + (_c.equals("ok") ? "lost" : "stolen"), null, "", "revoked", false);
        }
    }

    /**
     * Shows a batch outcome: quiet reports only failures, as a toast.
     */
    public static String _report(Map _totals, boolean _quiet, String _verb) throws Exception {
        // Missing totals count as 0.
        int _n = (int) BA.ObjectToNumber(_totals.GetDefault("total", 0));
        int _failed = (int) BA.ObjectToNumber(_totals.GetDefault("failed", 0));
        String _to = _systemname(_config());
        // With no failures a quiet run says nothing; otherwise it toasts, e.g. 1 person sent -
        // followed by the system name, or Nobody to send for an empty batch.
        if (_failed == 0) {
            if (!_quiet) {
                main._toast(_n == 0 ? "Nobody to send" : BA.NumberToString(_n) + (_n == 1 ? " person " : " people ") + _verb + " - " + _to, "success");
            }
            return "";
        }
        // When the totals come from _run, a failure always leaves at least one message, since
        // every failed item adds one, so Get(0) below has an entry.
        List _errs = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _totals.Get("errors"));
        if (_quiet) {
            main._toast(_to + ": " + BA.NumberToString(_failed) + " of " + BA.NumberToString(_n) + " failed - " + db._nz(_errs.Get(0)), "error");
            return "";
        }
        StringBuilderWrapper _sb = new StringBuilderWrapper();
        _sb.Initialize();
        // Example: total 5 with 2 failures starts with 3 sent, 2 failed: and then each error on
        // its own indented line.
        _sb.Append(BA.NumberToString(_n - _failed) + " " + _verb + ", " + BA.NumberToString(_failed) + " failed:");
        // At most 10 errors are listed; with 13 the text ends in ... and 3 more.
        for (int _i = 0; _i < Common.Min(10, _errs.getSize()); _i++) {
            _sb.Append("\n  ").Append(db._nz(_errs.Get(_i)));
        }
        if (_errs.getSize() > 10) {
            _sb.Append("\n  ... and " + BA.NumberToString(_errs.getSize() - 10) + " more");
        }
        dialog _d = new dialog();
        _d._initialize(ba, _to, "", 620.0);
        _d._alertkind("warning", _sb.ToString());
        return "";
    }

    public static void _afterprint(datasource _ds, List _printed) throws Exception {
        Map _cfg = _config();
        // Only with a system set and autoPrint on; the run is quiet, so only failures are shown.
        if (!db._nz(_cfg.Get("system")).equals("") && db._istrue(_cfg.Get("autoPrint"))) {
            _run(_ds, _printed, _ops("upsert"), "after printing", null, "", "sent", true);
        }
    }

    public static void _personsaved(datasource _ds, String _key, String _previousstatus) throws Exception {
        // Nothing waits for the returned result; any run it starts reports itself quietly.
        new ResumableSub_PersonSaved(null, _ds, _key, _previousstatus).resume(ba, null);
    }

    public static void _peopledeleted(datasource _ds, List _records) throws Exception {
        Map _cfg = _config();
        String _sys = db._nz(_cfg.Get("system"));
        // Needs both a system and autoInactive.
        if (_sys.equals("") || !db._istrue(_cfg.Get("autoInactive"))) {
            return;
        }
        List _linked = new List();
        _linked.Initialize();
        // Only records that already have a link row for this system are disabled, so people never
        // sent cause no engine call.
        for (int _i = 0; _i < _records.getSize(); _i++) {
            Map _r = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _records.Get(_i));
            if (_link(_ds._sourceid(), db._nz(_r.Get("_key")), _sys).getSize() > 0) {
                _linked.Add(_r.getObject());
            }
        }
        if (_linked.getSize() > 0) {
            // Quiet run with verb ended, so only failures are shown.
            _run(_ds, _linked, _ops("disable", "reason", "leaver"), "deleted", null, "", "ended", true);
        }
    }

    public static String _keychanged(int _sourceid, String _oldkey, String _newkey) throws Exception {
        _ensuretable();
        // Moves the person's link rows in every system to the new key. OR IGNORE skips a row whose
        // move would collide with an existing row under the new key in the same system, and that
        // row keeps the old key.
        db._sql1.ExecNonQuery2("UPDATE OR IGNORE access_links SET person_key = ? WHERE source_id = ? AND person_key = ?",
                Common.ArrayToList(new Object[]{_newkey, _sourceid, _oldkey}));
        return "";
    }

    public static void _cardlinked(int _sourceid, String _holderkey) throws Exception {
        // With no old cards, the replace path only sends the person with the newest linked card.
        _cardreplaced(_sourceid, _holderkey, Common.ArrayToList(new Object[0]));
    }

    /**
     * autoCard: each replaced card is revoked, then the person is sent with the newest linked card.
     */
    public static void _cardreplaced(int _sourceid, String _key, List _oldcards) throws Exception {
        Map _cfg = _config();
        datasource _ds = _sourcefor(_sourceid);
        // Stops when no system is set, autoCard is off, or the source id is unknown, for which
        // _sourcefor gives an uninitialized datasource.
        if (db._nz(_cfg.Get("system")).equals("") || !db._istrue(_cfg.Get("autoCard")) || !_ds.IsInitialized()) {
            return;
        }
        // The local list named _ops doesn't hide the method _ops, since Java keeps variable and
        // method names apart. Two old cards give three ops: revoke, revoke, then upsert.
        List _ops = new List();
        _ops.Initialize();
        for (int _i = 0; _i < _oldcards.getSize(); _i++) {
            _ops.AddAll(_ops("revoke", "reason", "replaced", "oldCardNumber", db._nz(_oldcards.Get(_i))));
        }
        // cardFrom linked overrides the config for this send only, so the linked card is preferred
        // over the record's CardNumber field.
        _ops.AddAll(_ops("upsert", "cardFrom", "linked"));
        _run(_ds, Common.ArrayToList(new Object[]{_key}), _ops, "card linked", null, "", "sent", true);
    }

    /**
     * The person JSON the engine reads (AcPerson), from a record, its link and the op's overrides.
     */
    public static Map _person(datasource _ds, Map _rec, Map _link, Map _cfg, Map _op) throws Exception {
        Map _p = new Map();
        _p.Initialize();
        String _key = db._nz(_rec.Get("_key"));
        // Pairs of person key and record column; the loop copies the column named second into the
        // key named first, e.g. EmployeeID into employeeId.
        String[] _f = {"employeeId", "EmployeeID", "firstName", "FirstName", "lastName", "LastName", "fullName", "FullName",
                "email", "Email", "phone", "Phone", "department", "Department", "jobTitle", "JobTitle",
                "accessLevel", "AccessLevel", "validFrom", "ValidFrom", "validUntil", "ValidUntil"};
        _p.Put("key", _key);
        for (int _i = 0; _i < _f.length; _i += 2) {
            _p.Put(_f[_i], db._nz(_rec.Get(_f[_i + 1])));
        }
        // site comes from the column the datasource names as its site field, and is blank when it
        // names none.
        String _sf = _ds._sitefield();
        _p.Put("site", _sf.equals("") ? "" : db._nz(_rec.Get(_sf)));
        String _linked = "";
        List _cards = db._cardsof(_ds._sourceid(), _key);
        if (_cards.getSize() > 0) {
            // The first entry from _cardsof is taken as the linked card.
            _linked = db._nz(((java.util.Map) _cards.Get(0)).get("uid_text"));
        }
        String _field = db._nz(_rec.Get("CardNumber"));
        String _from = db._nz(_op.GetDefault("cardFrom", _cfg.Get("cardFrom")));
        // cardFrom from the op overrides the config. With field, the record's CardNumber is used
        // and the linked card only when it is blank; otherwise the linked card is preferred.
        // Example: field 123 and linked ABC give 123 under field and ABC under linked.
        String _card = _from.equals("field") ? (_field.equals("") ? _linked : _field) : (_linked.equals("") ? _field : _linked);
        // The card revoked in this system (lost, stolen or replaced) isn't sent again; a different card is.
        _p.Put("cardNumber", db._istrue(_link.Get("revoked")) && _card.trim().equals(db._nz(_link.Get("card_number"))) ? "" : _card);
        _p.Put("active", _isactivestatus(db._nz(_rec.Get("Status"))));
        // References the system returned on earlier sends, read back from the link row so the
        // engine can address the same user and card.
        _p.Put("userRef", db._nz(_link.Get("user_ref")));
        _p.Put("cardRef", db._nz(_link.Get("card_ref")));
        if (db._nz(_op.Get("op")).equals("revoke") && db._nz(_op.Get("oldCardNumber")).equals("")) {
            _p.Put("oldCardNumber", db._nz(_link.Get("card_number")));
        }
        // All op keys except op and cardFrom are copied last, so an op's values, such as reason or
        // oldCardNumber, replace the fields built above.
        for (int _i = 0; _i < _op.getSize(); _i++) {
            String _k = BA.ObjectToString(_op.GetKeyAt(_i));
            if (!_k.equals("op") && !_k.equals("cardFrom")) {
                _p.Put(_k, _op.GetValueAt(_i));
            }
        }
        return _p;
    }

    /**
     * Name used in error lines and in the link row: fullName, else first and last name joined and
     * trimmed, else the key.
     */
    public static String _nameof(Map _person) throws Exception {
        String _name = db._nz(_person.Get("fullName"));
        if (_name.equals("")) {
            _name = (db._nz(_person.Get("firstName")) + " " + db._nz(_person.Get("lastName"))).trim();
        }
        return _name.equals("") ? db._nz(_person.Get("key")) : _name;
    }

    /**
     * Records one outcome in access_links: a failure keeps what was sent before and marks last_ok 0.
     */
    public static String _store(int _sourceid, String _systemid, Map _person, String _op, Map _r) throws Exception {
        _ensuretable();
        String _key = db._nz(_person.Get("key"));
        String _name = _nameof(_person);
        // Makes sure the row exists so both UPDATEs below find it; a new row starts as Not sent
        // and not revoked, and an existing row is left as it is.
        db._sql1.ExecNonQuery2("INSERT OR IGNORE INTO access_links (source_id, person_key, system, state, revoked) VALUES (?, ?, ?, 'Not sent', 0)",
                Common.ArrayToList(new Object[]{_sourceid, _key, _systemid}));
        String _when = db._now();
        String _by = db._currentuser();
        // On failure only the name, employee id and last_* columns change; user_ref, card_ref,
        // card_number, revoked and state keep what the last success stored.
        if (!db._istrue(_r.Get("ok"))) {
            db._sql1.ExecNonQuery2("UPDATE access_links SET person_name = ?, employee_id = ?, last_op = ?, last_ok = 0, last_result = ?, last_sync = ?, synced_by = ? WHERE source_id = ? AND person_key = ? AND system = ?",
                    Common.ArrayToList(new Object[]{_name, db._nz(_person.Get("employeeId")), _op, db._nz(_r.Get("error")), _when, _by, _sourceid, _key, _systemid}));
            return "";
        }
        String _msg = db._nz(_r.Get("message"));
        // Non-empty warnings are appended to the message: message M with warnings w1 and w2 gives
        // M - w1; w2.
        if (_r.Get("warnings") instanceof java.util.List && !((java.util.List) _r.Get("warnings")).isEmpty()) {
            _msg = _msg + " - " + String.join("; ", (java.util.List<String>) ((java.util.List) _r.Get("warnings")));
        }
        // State follows the op: disable gives Access ended, revoke gives Card revoked, and any
        // other op gives Active or Inactive from the person's active flag.
        String _state = _op.equals("disable") ? "Access ended" : _op.equals("revoke") ? "Card revoked"
                : db._istrue(_person.Get("active")) ? "Active" : "Inactive";
        // The card is kept as the record holds it, before "Card number sent as", which the engine
        // applies on every send; the next send and a lost card's revoke start from this number.
        String _card = db._nz(_person.Get("cardNumber")).trim();
        // An upsert that sent no card keeps the card on record and its revoked mark.
        String _cardop = _card.equals("") ? "" : _op;
        // user_ref changes only when the reply carries one; card_ref changes on an upsert whose
        // reply has a card ref; card_number is replaced only on an upsert that sent a card;
        // revoked becomes 1 on a revoke and 0 on an upsert that sent a card, else it stays. The
        // parameters follow the placeholders in order, so _op and _cardop must stay in their
        // slots.
        db._sql1.ExecNonQuery2("UPDATE access_links SET person_name = ?, employee_id = ?, user_ref = COALESCE(NULLIF(?, ''), user_ref), card_ref = CASE WHEN ? = 'upsert' THEN COALESCE(NULLIF(?, ''), card_ref) ELSE card_ref END, card_number = CASE WHEN ? = 'upsert' THEN ? ELSE card_number END, revoked = CASE WHEN ? = 'revoke' THEN 1 WHEN ? = 'upsert' THEN 0 ELSE revoked END, state = ?, last_op = ?, last_ok = 1, last_result = ?, last_sync = ?, synced_by = ? WHERE source_id = ? AND person_key = ? AND system = ?",
                Common.ArrayToList(new Object[]{_name, db._nz(_person.Get("employeeId")), db._nz(_r.Get("userRef")), _op, db._nz(_r.Get("cardRef")),
                        _cardop, _card, _op, _cardop, _state, _op, _msg, _when, _by, _sourceid, _key, _systemid}));
        return "";
    }

    /**
     * Runs the ops for each item (a record Map or a key) in turn; completes with the totals Map
     * {total, sent, failed, errors, why}. A verb makes it report the outcome itself.
     */
    public static Common.ResumableSubWrapper _run(datasource _ds, List _items, List _oplist, String _why, Object _caller, String _progresssub, String _verb, boolean _quiet) throws Exception {
        // Starts at once; callers that need the totals Wait For the wrapper, others ignore it.
        ResumableSub_Run rsub = new ResumableSub_Run(null, _ds, _items, _oplist, _why, _caller, _progresssub, _verb, _quiet);
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * State machine for _job: state 0 starts the engine job, 1 polls acDone, 3 reads and parses
     * acResult, and -1 ends.
     */
    public static class ResumableSub_Job extends BA.ResumableSub {
        accesssync parent;
        String _op;
        String _systemid;
        Map _settings;
        Map _person;
        /**
         * Engine job id from acStart, passed to acDone and acResult.
         */
        int _id = 0;
        Map _r = null;

        public ResumableSub_Job(accesssync parent, String _op, String _systemid, Map _settings, Map _person) {
            this.parent = parent;
            this._op = _op;
            this._systemid = _systemid;
            this._settings = _settings;
            this._person = _person;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        // The engine takes (op, system, settings JSON, person JSON) in this order.
                        _id = (int) BA.ObjectToNumber(main._eng.RunMethod("acStart", new Object[]{_op, _systemid,
                                db._tojson(_settings), db._tojson(_person)}));
                        continue;
                    case 1:
                        if (BA.ObjectToBoolean(main._eng.RunMethod("acDone", new Object[]{_id}))) {
                            state = 3;
                            continue;
                        }
                        state = 1;
                        // Sleep hands control back and resume is called again in state 1 after 150
                        // ms, so the polling doesn't hold the caller.
                        Common.Sleep(ba, this, 150);
                        return;
                    case 3:
                        state = -1;
                        try {
                            // A reply that can't be parsed becomes a map with ok false and an
                            // error, so _store and the run treat it like any engine failure.
                            _r = db._parsejson(BA.ObjectToString(main._eng.RunMethod("acResult", new Object[]{_id})));
                        } catch (Exception e) {
                            ba.setLastException(e);
                            _r = Common.createMap(new Object[]{"ok", false, "error", "Unreadable reply: " + Common.LastException(ba).getMessage(), "fingerprint", ""});
                        }
                        Common.ReturnFromResumableSub(this, _r);
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * State machine for _run: 0 sets up, 1 takes the next item, 2 receives a looked-up record, 3
     * and 4 loop over the ops, 5 stores each reply, 10 closes an item, and 20 builds the totals.
     */
    public static class ResumableSub_Run extends BA.ResumableSub {
        accesssync parent;
        datasource _ds;
        List _items;
        List _oplist;
        String _why;
        Object _caller;
        String _progresssub;
        String _verb;
        boolean _quiet;
        /**
         * Set by _sendnow before the first resume; makes the run complete with a Boolean instead
         * of the totals map.
         */
        boolean _asflag = false;
        Map _cfg = null;
        String _sys = "";
        Map _settings = null;
        Map _totals = null;
        List _errors = null;
        int _i = 0;
        int _j = 0;
        /**
         * Counts items, not ops: an item counts once however many of its ops fail.
         */
        int _failed = 0;
        boolean _itemfailed = false;
        Map _rec = null;
        Map _person = null;
        String _op = "";

        public ResumableSub_Run(accesssync parent, datasource _ds, List _items, List _oplist, String _why, Object _caller, String _progresssub, String _verb, boolean _quiet) {
            this.parent = parent;
            this._ds = _ds;
            this._items = _items;
            this._oplist = _oplist;
            this._why = _why;
            this._caller = _caller;
            this._progresssub = _progresssub;
            this._verb = _verb;
            this._quiet = _quiet;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        _cfg = _config();
                        _sys = db._nz(_cfg.Get("system"));
                        _errors = new List();
                        _errors.Initialize();
                        _totals = Common.createMap(new Object[]{"total", _items.getSize(), "why", _why});
                        // With no system every item counts as failed under one shared error and
                        // the run goes straight to the totals; a run of zero items then fails
                        // none.
                        if (_sys.equals("")) {
                            _errors.Add("No access control system is set up");
                            _failed = _items.getSize();
                            state = 20;
                            continue;
                        }
                        // Engine settings are built once per run from this run's copy of the
                        // config.
                        _settings = _enginesettings(_systempart(_cfg, _sys));
                        _i = 0;
                        continue;
                    case 1:
                        if (_i >= _items.getSize()) {
                            state = 20;
                            continue;
                        }
                        _itemfailed = false;
                        // A record map is used as is; anything else is taken as a key and looked
                        // up with _recordbykey, whose result comes back in state 2 through Wait
                        // For complete.
                        if (_items.Get(_i) instanceof java.util.Map) {
                            _rec = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _items.Get(_i));
                            state = 3;
                            continue;
                        }
                        state = 2;
                        Common.WaitFor("complete", ba, this, _ds._recordbykey(db._nz(_items.Get(_i))));
                        return;
                    case 2:
                        _rec = (Map) result[0];
                        state = 3;
                        // A missing or empty record fails the item and skips all its ops.
                        if (_rec == null || !_rec.IsInitialized() || _rec.getSize() == 0) {
                            _itemfailed = true;
                            _errors.Add(db._nz(_items.Get(_i)) + ": not found in " + _ds._name());
                            state = 10;
                        }
                        continue;
                    case 3:
                        _j = 0;
                        state = 4;
                        continue;
                    case 4:
                        if (_j >= _oplist.getSize()) {
                            state = 10;
                            continue;
                        }
                        Map _o = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _oplist.Get(_j));
                        _op = db._nz(_o.Get("op"));
                        // The link row is read again for each op, so a later op sees what _store
                        // wrote for an earlier op of the same item.
                        _person = _person(_ds, _rec, _link(_ds._sourceid(), db._nz(_rec.Get("_key")), _sys), _cfg, _o);
                        state = 5;
                        Common.WaitFor("complete", ba, this, _job(_op, _sys, _settings, _person));
                        return;
                    case 5:
                        Map _r = (Map) result[0];
                        // Each reply is stored, success or not, before the next op runs.
                        _store(_ds._sourceid(), _sys, _person, _op, _r);
                        // A failed op doesn't stop the remaining ops for the same item.
                        if (!db._istrue(_r.Get("ok"))) {
                            _itemfailed = true;
                            _errors.Add(_nameof(_person) + ": " + db._nz(_r.Get("error")));
                        }
                        _j++;
                        state = 4;
                        continue;
                    case 10:
                        if (_itemfailed) {
                            _failed++;
                        }
                        _i++;
                        // Progress is reported as (items done, total), and only when both a caller
                        // and a sub name are given.
                        if (_caller != null && !_progresssub.equals("")) {
                            Common.CallSubNew3(ba, _caller, _progresssub, _i, _items.getSize());
                        }
                        state = 1;
                        continue;
                    case 20:
                        state = -1;
                        _totals.Put("failed", _failed);
                        _totals.Put("sent", _items.getSize() - _failed);
                        _totals.Put("errors", _errors.getObject());
                        // Only the first error goes to diag; the full list is in the totals.
                        if (_failed > 0) {
                            diag._add("Access", _why + ": " + BA.NumberToString(_failed) + " failed - " + db._nz(_errors.Get(0)));
                        }
                        if (!_verb.equals("")) {
                            _report(_totals, _quiet, _verb);
                        }
                        Common.ReturnFromResumableSub(this, _asflag ? (Object) (_failed == 0) : _totals);
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Only people sent before are touched: with autoInactive a move to Lost revokes the card and a
     * move to Inactive, Suspended or Expired ends access; autoSave sends the rest again.
     */
    public static class ResumableSub_PersonSaved extends BA.ResumableSub {
        accesssync parent;
        datasource _ds;
        String _key;
        String _previousstatus;
        Map _cfg = null;
        String _sys = "";

        public ResumableSub_PersonSaved(accesssync parent, datasource _ds, String _key, String _previousstatus) {
            this.parent = parent;
            this._ds = _ds;
            this._key = _key;
            this._previousstatus = _previousstatus;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = -1;
                        _cfg = _config();
                        _sys = db._nz(_cfg.Get("system"));
                        // Nothing happens for people with no link row in the configured system,
                        // whatever the flags say.
                        if (_sys.equals("") || _link(_ds._sourceid(), _key, _sys).getSize() == 0) {
                            return;
                        }
                        state = 1;
                        Common.WaitFor("complete", ba, this, _ds._recordbykey(_key));
                        return;
                    case 1:
                        state = -1;
                        Map _rec = (Map) result[0];
                        if (_rec == null || !_rec.IsInitialized() || _rec.getSize() == 0) {
                            return;
                        }
                        String _st = db._nz(_rec.Get("Status")).trim();
                        // The status comparison ignores case and surrounding spaces, so Active to
                        // active is no change.
                        boolean _changed = !_st.equalsIgnoreCase(_previousstatus.trim());
                        List _o = null;
                        // The branches are tried in order: a changed status with autoInactive
                        // checks Lost first, then inactive, suspended or expired against the comma
                        // list; otherwise autoSave sends an upsert. Example: Active to Suspended
                        // with autoInactive gives disable, and an unchanged Lost with autoSave
                        // gives upsert.
                        if (_changed && db._istrue(_cfg.Get("autoInactive")) && _st.equalsIgnoreCase("Lost")) {
                            _o = _ops("revoke", "reason", "lost");
                        } else if (_changed && db._istrue(_cfg.Get("autoInactive"))
                                && ",inactive,suspended,expired,".contains("," + _st.toLowerCase() + ",")) {
                            _o = _ops("disable", "reason", "leaver");
                        } else if (db._istrue(_cfg.Get("autoSave"))) {
                            _o = _ops("upsert");
                        }
                        if (_o != null) {
                            // The fetched record map is passed, so _run skips the lookup by key;
                            // the run is quiet with verb updated.
                            _run(_ds, Common.ArrayToList(new Object[]{_rec.getObject()}), _o, "saved", null, "", "updated", true);
                        }
                        return;
                    default:
                        continue;
                }
            }
        }
    }
}
