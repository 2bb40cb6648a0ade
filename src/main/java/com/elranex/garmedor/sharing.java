/*
 * Holds the process-wide state and coroutines for exchanging cardholder records between databases.
 * Engine methods on main._eng keep points, partners and review items in garmedor.db, while server
 * calls go through licence._post with bodies from _body; _failtext turns every answer into "" or a
 * message. _start launches the background loop once, and every five minutes it runs CheckNow: a
 * hello that refreshes _info and the partner rows, then fetching, verifying and receiving new
 * packages, then SendTo for each due partner. _busy keeps the loop from starting a check while one
 * runs, and _lasterror and _lastnote keep the latest outcome.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;

/**
 * Static module for sharing people between databases. The engine (Engine.share*) keeps the keys,
 * partners and review queue in garmedor.db; packages travel through the licence server, posted with
 * licence._post as "share..." operations that carry the licence token and this PC's id.
 */
public class sharing {
    public static sharing mostCurrent = new sharing();
    public static BA ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.sharing", null);
    public static Common __c;
    public static JFX _fx;
    /**
     * The answer Map from the last successful hello; _visible, _syncpartners and CheckNow read its
     * "points" and "packages" entries.
     */
    public static Map _info;
    /**
     * Time of the last successful hello, in DateTime ticks.
     */
    public static long _lastcheck;
    public static String _lasterror;
    public static String _lastnote;
    /**
     * True from the start of CheckNow until it finishes or its hello fails; the background loop
     * skips its turn while it is set.
     */
    public static boolean _busy;
    /**
     * Guards _start so the background loop is created only once per process.
     */
    public static boolean _started;
    /**
     * Comma-separated record field names, assigned in _process_globals.
     */
    public static String _local_fields;
    public static main _main;
    public static auth _auth;
    public static archive _archive;
    public static accesssync _accesssync;
    public static audit _audit;
    public static db _db;
    public static diag _diag;
    public static licence _licence;
    public static printerio _printerio;
    public static templateio _templateio;
    public static ui _ui;
    public static updates _updates;
    public static httputils2service _httputils2service;

    static {
        // In the shell runtime the module's SHELL and CREATE events are raised here; the static
        // values that follow are reset again by _process_globals.
        ba.loadHtSubs(sharing.class);
        if (ba.getClass().getName().endsWith("ShellBA")) {
            ba.raiseEvent2(null, true, "SHELL", false);
            ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.sharing", ba);
        }
        __c = null;
        _fx = null;
        _info = null;
        _lastcheck = 0L;
        _lasterror = "";
        _lastnote = "";
        _busy = false;
        _started = false;
        _local_fields = "";
    }

    public static Class<?> getObject() {
        return sharing.class;
    }

    /**
     * _info stays uninitialized until a hello is answered.
     */
    public static String _process_globals() throws Exception {
        _fx = new JFX();
        _info = new Map();
        _lastcheck = 0L;
        _lasterror = "";
        _lastnote = "";
        _busy = false;
        _started = false;
        _local_fields = "EmployeeID,FirstName,LastName,FullName,JobTitle,Department,Email,Phone,CardNumber,AccessLevel,ValidFrom,ValidUntil,Status,Custom1,Custom2,Custom3";
        return "";
    }

    // event stub for "Wait For ... Complete"
    public static void _complete(Object _r) throws Exception {
    }

    public static String _dbpath() throws Exception {
        // Every engine call in this module gets this path to garmedor.db in the data directory.
        return Common.File.Combine(db._datadir, "garmedor.db");
    }

    public static String _init() throws Exception {
        main._eng.RunMethod("shareInit", new Object[]{_dbpath()});
        return "";
    }

    /**
     * Starts the 5-minute exchange once, however often people sign in.
     */
    public static String _start() throws Exception {
        // The flag is set before the loop starts, so a second call during sign-in finds it already
        // true.
        if (!_started) {
            _started = true;
            // The module is static, so its coroutines get a null parent and use the static fields
            // directly.
            new ResumableSub_Background(null).resume(ba, null);
        }
        return "";
    }

    public static boolean _licensed() throws Exception {
        // Without a loaded licence status, sharing counts as unlicensed.
        if (!licence._status.IsInitialized()) {
            return false;
        }
        String _st = db._nz(licence._status.Get("state"));
        // A lapsed licence still allows sharing; any other state does not.
        return _st.equals("licensed") || _st.equals("lapsed");
    }

    public static Map _wrap(Object _o) throws Exception {
        Map _m = new Map();
        // Anything that isn't a java.util.Map (null, a list, a string) becomes an empty,
        // initialized Map, so callers can call Get and getSize without checking.
        if (_o instanceof java.util.Map) {
            _m = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _o);
        } else {
            _m.Initialize();
        }
        return _m;
    }

    public static Map _pointof(int _srcid) throws Exception {
        // An empty label with false reads the existing point; _setup passes true to create it, and
        // _rename passes the new label with false.
        return _wrap(main._eng.RunMethod("sharePoint", new Object[]{_dbpath(), _srcid, "", false}));
    }

    public static boolean _haspoints() throws Exception {
        // True when any data source on this PC has a point.
        return !db._scalar("SELECT COUNT(*) FROM share_point", new List()).equals("0");
    }

    public static List _partners(int _srcid) throws Exception {
        return (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) main._eng.RunMethod("sharePartners", new Object[]{_dbpath(), _srcid}));
    }

    public static String _partnerlabel(int _srcid, String _pid) throws Exception {
        String _l = db._scalar("SELECT label FROM share_partner WHERE source_id = ? AND pid = ?",
                Common.ArrayToList(new Object[]{_srcid, _pid}));
        // With no stored label the pid itself is returned.
        return _l.equals("") ? _pid : _l;
    }

    /**
     * The database with that pid from the last hello; an empty map when it isn't listed.
     */
    public static Map _visible(String _pid) throws Exception {
        // Before the first successful hello _info is uninitialized, so every pid counts as
        // unlisted.
        if (_info.IsInitialized() && _info.Get("points") instanceof java.util.List) {
            for (Object _o : (java.util.List) _info.Get("points")) {
                Map _p = _wrap(_o);
                if (db._nz(_p.Get("pid")).equals(_pid)) {
                    return _p;
                }
            }
        }
        return _wrap(null);
    }

    public static String _defaultlabel(datasource _ds) throws Exception {
        String _who = licence._status.IsInitialized() ? licence._who() : "";
        // With a licence holder named W and a source named S the label is "W - S"; without a
        // holder it is just S.
        return _who.equals("") ? _ds._name() : _who + " - " + _ds._name();
    }

    public static String _refreshbadge() throws Exception {
        // The sharing entry's navigation badge shows the engine's count of items waiting for
        // review.
        main._setnavbadge("sharing", (int) BA.ObjectToNumber(main._eng.RunMethod("shareReviewCount", new Object[]{_dbpath()})));
        return "";
    }

    /**
     * The request body every share operation carries: licence token, machine and app version.
     */
    public static Map _body(Object[] _kv) throws Exception {
        // _kv is read as key, value pairs, so it must have an even length; a pair with the key
        // "token", "machine" or "app" replaces the default value.
        Map _b = Common.createMap(new Object[]{"token", main._eng.RunMethod("licenceToken", (Object[]) Common.Null),
                "machine", licence._machine(), "app", main._app_version});
        for (int _i = 0; _i < _kv.length; _i += 2) {
            _b.Put(_kv[_i], _kv[_i + 1]);
        }
        return _b;
    }

    /**
     * "" when the server answered ok; otherwise the text for the user.
     */
    public static String _failtext(Map _r) throws Exception {
        // An uninitialized answer is treated as the server being unreachable.
        if (!_r.IsInitialized()) {
            return "The licence server can't be reached";
        }
        if (db._istrue(_r.Get("ok"))) {
            return "";
        }
        // Any answer whose "ok" isn't true is a refusal, with the server's error text when it
        // sends one.
        String _e = db._nz(_r.Get("error"));
        return _e.equals("") ? "The licence server refused the request" : _e;
    }

    /**
     * Makes partner rows current from the last hello: known partners get their label and key
     * checked, and databases that connected to one of ours get a row.
     */
    public static String _syncpartners() throws Exception {
        // Before any hello, or when the answer lists no points, no partner rows are touched.
        if (!(_info.Get("points") instanceof java.util.List)) {
            return "";
        }
        // Every local point is matched against every listed database, so each pair of source and
        // listed pid is checked once.
        List _own = db._query("SELECT source_id, pid FROM share_point", new List());
        for (int _i = 0; _i < _own.getSize(); _i++) {
            Map _me = _wrap(_own.Get(_i));
            int _srcid = (int) BA.ObjectToNumber(_me.Get("source_id"));
            String _mypid = db._nz(_me.Get("pid"));
            for (Object _o : (java.util.List) _info.Get("points")) {
                Map _p = _wrap(_o);
                String _pid = db._nz(_p.Get("pid"));
                // A database never partners with itself, and entries without a pid are ignored.
                if (_pid.equals(_mypid) || _pid.equals("")) {
                    continue;
                }
                boolean _known = !db._scalar("SELECT COUNT(*) FROM share_partner WHERE source_id = ? AND pid = ?",
                        Common.ArrayToList(new Object[]{_srcid, _pid})).equals("0");
                // A listed database whose "connected" list holds this point's pid has connected to
                // us, so it gets a row even if we never connected to it.
                boolean _tome = _p.Get("connected") instanceof java.util.List && ((java.util.List) _p.Get("connected")).contains(_mypid);
                if (_known || _tome) {
                    // The engine receives the listed label, company and public key for the partner
                    // row of this source.
                    main._eng.RunMethod("sharePartner", new Object[]{_dbpath(), _srcid, _pid, db._nz(_p.Get("label")),
                            db._nz(_p.Get("company")), db._nz(_p.Get("pub"))});
                }
            }
        }
        return "";
    }

    public static void _disconnect(int _srcid, String _pid) throws Exception {
        // The label is read first so the audit entry names the partner; without a stored label the
        // pid is used.
        String _label = _partnerlabel(_srcid, _pid);
        // Passes false as the last argument, whereas StopPoint passes true for each partner it
        // removes.
        main._eng.RunMethod("sharePartnerForget", new Object[]{_dbpath(), _srcid, _pid, false});
        audit._rec("Sharing", "Disconnected", _label, "source " + BA.NumberToString(_srcid));
    }

    /**
     * Runs the coroutine at once up to its first wait, then returns the wrapper callers use with
     * Wait For ... Complete.
     */
    public static Common.ResumableSubWrapper _rs(BA.ResumableSub _rsub) throws Exception {
        _rsub.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), _rsub);
    }

    public static Common.ResumableSubWrapper _hello() throws Exception {
        return _rs(new ResumableSub_Hello(null));
    }

    public static Common.ResumableSubWrapper _checknow(boolean _manual) throws Exception {
        return _rs(new ResumableSub_CheckNow(null, _manual));
    }

    public static Common.ResumableSubWrapper _sendto(int _srcid, String _pid, boolean _full, boolean _force) throws Exception {
        return _rs(new ResumableSub_SendTo(null, _srcid, _pid, _full, _force));
    }

    public static Common.ResumableSubWrapper _apply(int _srcid, String _pid, List _decisions) throws Exception {
        return _rs(new ResumableSub_Apply(null, _srcid, _pid, _decisions));
    }

    /**
     * Registers this data source's point (made here with fresh keys) with the server; "" or the
     * server's error, with the local point kept.
     */
    public static Common.ResumableSubWrapper _setup(datasource _ds, String _label) throws Exception {
        Map _pt = _wrap(main._eng.RunMethod("sharePoint", new Object[]{_dbpath(), _ds._sourceid(), _label, true}));
        audit._rec("Sharing", "Set up", _label, "data source " + _ds._name());
        // Asked as "text", so the caller receives "" on success or the server's error, while the
        // local point made above stays in place.
        return _rs(new ResumableSub_Ask(null, "shareregister", _body(new Object[]{"pid", _pt.Get("pid"), "label", _pt.Get("label"),
                "pub", _pt.Get("pub")}), "text"));
    }

    public static Common.ResumableSubWrapper _rename(int _srcid, String _label) throws Exception {
        Map _pt = _wrap(main._eng.RunMethod("sharePoint", new Object[]{_dbpath(), _srcid, _label, false}));
        audit._rec("Sharing", "Renamed", _label, "source " + BA.NumberToString(_srcid));
        // Asked as "bool": the caller learns only whether the server accepted the new label.
        return _rs(new ResumableSub_Ask(null, "shareregister", _body(new Object[]{"pid", _pt.Get("pid"), "label", _pt.Get("label"),
                "pub", _pt.Get("pub")}), "bool"));
    }

    public static Common.ResumableSubWrapper _stoppoint(int _srcid) throws Exception {
        return _rs(new ResumableSub_StopPoint(null, _srcid));
    }

    public static Common.ResumableSubWrapper _connect(int _srcid, String _pid) throws Exception {
        return _rs(new ResumableSub_Connect(null, _srcid, _pid));
    }

    public static Common.ResumableSubWrapper _invite(String _email, String _note) throws Exception {
        audit._rec("Sharing", "Invited a company", _email, _note);
        // Asked as "map", so the caller gets the raw server answer; the audit entry is written
        // before the request is sent.
        return _rs(new ResumableSub_Ask(null, "shareinvite", _body(new Object[]{"email", _email, "note", _note}), "map"));
    }

    public static Common.ResumableSubWrapper _answer(long _id, boolean _accept, String _company) throws Exception {
        audit._rec("Sharing", _accept ? "Accepted an invitation" : "Declined an invitation", _company, "");
        return _rs(new ResumableSub_Ask(null, "shareanswer", _body(new Object[]{"id", _id, "accept", _accept}), "map"));
    }

    public static Common.ResumableSubWrapper _endcompany(long _id, String _company) throws Exception {
        audit._rec("Sharing", "Stopped sharing with a company", _company, "");
        return _rs(new ResumableSub_Ask(null, "shareend", _body(new Object[]{"id", _id}), "map"));
    }

    /**
     * Record field -> cardholders column, for writing shared values into the built-in table.
     */
    public static Map _holdercolumns(Map _cur, Map _vals) throws Exception {
        // Only the fields listed here map to columns; Department is converted to an id, and any
        // other field, Photo included, is ignored. _cur is changed in place and also returned.
        Map _cols = Common.createMap(new Object[]{"EmployeeID", "employee_id", "FirstName", "first_name", "LastName", "last_name",
                "FullName", "full_name", "JobTitle", "job_title", "Email", "email", "Phone", "phone", "CardNumber", "card_number",
                "AccessLevel", "access_level", "ValidFrom", "valid_from", "ValidUntil", "valid_until", "Status", "status",
                "Custom1", "custom1", "Custom2", "custom2", "Custom3", "custom3"});
        for (int _i = 0; _i < _vals.getSize(); _i++) {
            String _k = BA.ObjectToString(_vals.GetKeyAt(_i));
            if (_cols.ContainsKey(_k)) {
                _cur.Put(_cols.Get(_k), db._nz(_vals.GetValueAt(_i)));
            } else if (_k.equals("Department")) {
                // The department name is turned into an id through _db._departmentidbyname.
                _cur.Put("department_id", db._departmentidbyname(db._nz(_vals.GetValueAt(_i))));
            }
        }
        return _cur;
    }

    /**
     * Every 5 minutes, while someone is signed in and the licence allows sharing, and only when
     * this PC has a point: collect, receive and send.
     */
    public static class ResumableSub_Background extends BA.ResumableSub {
        sharing parent;

        public ResumableSub_Background(sharing parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        // The sleep state is set first, so when any condition below fails the loop
                        // falls through to the five-minute wait.
                        state = 2;
                        // Checks run only for a signed-in user with a licensed or lapsed licence,
                        // when no check is running and at least one point exists.
                        if (auth._signedin() && _licensed() && !_busy && _haspoints()) {
                            // The result of CheckNow isn't looked at; its outcome stays in
                            // _lasterror and _lastnote.
                            Common.WaitFor("complete", ba, this, _checknow(false));
                            state = 1;
                            return;
                        }
                        continue;
                    case 1:
                        state = 2;
                        continue;
                    case 2:
                        state = 0;
                        // After the wait the state goes back to 0, so the loop has no exit and
                        // runs for the life of the process.
                        Common.Sleep(ba, this, 300000);
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * One server call; completes with the answer Map ("map"), "" or the error ("text"), or whether
     * it went through ("bool"). _lasterror is set either way.
     */
    public static class ResumableSub_Ask extends BA.ResumableSub {
        sharing parent;
        String _op;
        Map _b;
        String _as;

        public ResumableSub_Ask(sharing parent, String _op, Map _b, String _as) {
            this.parent = parent;
            this._op = _op;
            this._b = _b;
            this._as = _as;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        // licence._post completes with the answer Map, which arrives in result[0]
                        // when the coroutine resumes.
                        Common.WaitFor("complete", ba, this, licence._post(_op, _b));
                        return;
                    case 1:
                        state = -1;
                        Map _r = (Map) result[0];
                        _lasterror = _failtext(_r);
                        // "text" returns "" or the error, "bool" whether the error is empty, and
                        // any other value returns the Map itself.
                        if (_as.equals("text")) {
                            Common.ReturnFromResumableSub(this, _lasterror);
                        } else if (_as.equals("bool")) {
                            Common.ReturnFromResumableSub(this, _lasterror.equals(""));
                        } else {
                            Common.ReturnFromResumableSub(this, _r);
                        }
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    public static class ResumableSub_Hello extends BA.ResumableSub {
        sharing parent;

        public ResumableSub_Hello(sharing parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        // The request lists every local point with its pid, label and public key.
                        Common.WaitFor("complete", ba, this, licence._post("sharehello", _body(new Object[]{"points",
                                db._query("SELECT pid, label, pub FROM share_point", new List()).getObject()})));
                        return;
                    case 1:
                        state = -1;
                        Map _r = (Map) result[0];
                        _lasterror = _failtext(_r);
                        // Only a successful answer replaces _info, so a failed hello leaves the
                        // previous list of points and packages in place.
                        if (_lasterror.equals("")) {
                            _info = _r;
                            _lastcheck = DateTime.getNow();
                            // Partner rows are brought up to date from the answer just stored.
                            _syncpartners();
                        }
                        Common.ReturnFromResumableSub(this, _lasterror.equals(""));
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Hello, then download and receive every waiting package for this PC's points (each once, noted
     * in share_inbox), then send to partners that are on and automatic or want a reply.
     */
    public static class ResumableSub_CheckNow extends BA.ResumableSub {
        sharing parent;
        boolean _manual;
        List _pk = null;
        int _i = 0;
        int _part = 0;
        int _n = 0;
        int _received = 0;
        int _sent = 0;
        Map _p = null;
        int _srcid = 0;
        List _parts = null;
        byte[] _bytes = null;
        datasource _ds = null;
        int _job = 0;
        List _due = null;

        public ResumableSub_CheckNow(sharing parent, boolean _manual) {
            this.parent = parent;
            this._manual = _manual;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        // Set before the first wait, so the background loop sees the check as
                        // running from the start.
                        _busy = true;
                        Common.WaitFor("complete", ba, this, _hello());
                        return;
                    case 1:
                        // A failed hello ends the run with false; _busy is cleared and _lasterror
                        // keeps the hello's failure text.
                        if (!((Boolean) result[0])) {
                            _busy = false;
                            state = -1;
                            Common.ReturnFromResumableSub(this, false);
                            return;
                        }
                        // An answer without "packages" gives an uninitialized list, which is
                        // initialized empty so the loop below simply finds nothing.
                        _pk = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _info.Get("packages"));
                        if (!_pk.IsInitialized()) {
                            _pk.Initialize();
                        }
                        _i = 0;
                        state = 2;
                        continue;
                    case 2:
                        if (_i >= _pk.getSize()) {
                            state = 10;
                            continue;
                        }
                        _p = _wrap(_pk.Get(_i));
                        // A package is handled only when its "to" pid is one of this PC's points
                        // and its id isn't yet in share_inbox.
                        String _sid = db._scalar("SELECT source_id FROM share_point WHERE pid = ?",
                                Common.ArrayToList(new Object[]{db._nz(_p.Get("to"))}));
                        if (_sid.equals("") || !db._scalar("SELECT COUNT(*) FROM share_inbox WHERE xid = ?",
                                Common.ArrayToList(new Object[]{db._nz(_p.Get("id"))})).equals("0")) {
                            _i++;
                            continue;
                        }
                        // The source id arrives as text from _db._scalar, so it is parsed as a
                        // number first.
                        _srcid = (int) Double.parseDouble(_sid);
                        _parts = new List();
                        _parts.Initialize();
                        _part = 0;
                        // A package without a "parts" count is fetched as a single part.
                        _n = (int) BA.ObjectToNumber(_p.GetDefault("parts", 1));
                        state = 3;
                        continue;
                    case 3:
                        if (_part >= _n) {
                            state = 5;
                            continue;
                        }
                        state = 4;
                        // Parts are fetched one after another, by index from 0 to _n - 1.
                        Common.WaitFor("complete", ba, this, licence._post("sharefetch", _body(new Object[]{"id", _p.Get("id"), "part", _part})));
                        return;
                    case 4:
                        Map _r = (Map) result[0];
                        String _e = _failtext(_r);
                        // A failed fetch drops the parts collected so far and moves to the next
                        // package; nothing is noted, so this package is tried again on a later
                        // check.
                        if (!_e.equals("")) {
                            _lasterror = _e;
                            _i++;
                            state = 2;
                            continue;
                        }
                        _parts.Add(_r.Get("data"));
                        _part++;
                        state = 3;
                        continue;
                    case 5:
                        // The joined bytes must match the package's sha, compared as text without
                        // regard to case, before anything is received.
                        _bytes = (byte[]) main._eng.RunMethod("shareJoin", new Object[]{_parts.getObject()});
                        if (!BA.ObjectToString(main._eng.RunMethod("shareSha256", new Object[]{_bytes})).equalsIgnoreCase(db._nz(_p.Get("sha")))) {
                            _lasterror = "A package from " + db._nz(_p.Get("label")) + " arrived damaged - it is collected again next time";
                            _i++;
                            state = 2;
                            continue;
                        }
                        _ds = main._datafor(_srcid);
                        state = 6;
                        // Loads all the data source's records with the same arguments SendTo uses,
                        // so the engine can compare the package with the current data.
                        Common.WaitFor("complete", ba, this, _ds._loadrecords("", 0, "All statuses", false));
                        return;
                    case 6:
                        List _recs = (List) result[0];
                        // The engine runs the receive as a job that this coroutine polls by its
                        // number.
                        _job = (int) BA.ObjectToNumber(main._eng.RunMethod("shareStart", new Object[]{"receive", Common.ArrayToList(new Object[]{
                                _dbpath(), _srcid, db._nz(_p.Get("from")), _bytes, _recs.getObject(), _ds._sharefields().getObject(), _ds._islocal()}).getObject()}));
                        state = 7;
                        continue;
                    case 7:
                        // Polls every 200 ms until the engine reports the job done, with no limit
                        // on the wait.
                        if (!BA.ObjectToBoolean(main._eng.RunMethod("shareDone", new Object[]{_job}))) {
                            Common.Sleep(ba, this, 200);
                            return;
                        }
                        Map _res = _wrap(main._eng.RunMethod("shareResult", new Object[]{_job}));
                        if (!db._istrue(_res.Get("ok"))) {
                            // not noted in share_inbox, so the package is tried again next time
                            _lasterror = db._nz(_res.Get("error"));
                            _i++;
                            state = 2;
                            continue;
                        }
                        _received++;
                        // Noting the package id as received is what keeps later checks from
                        // receiving it again; the note records how many records came in.
                        db._sql1.ExecNonQuery2("INSERT OR REPLACE INTO share_inbox (xid, source_id, partner, state, by_pc, ts, note) VALUES (?, ?, ?, ?, ?, ?, ?)",
                                Common.ArrayToList(new Object[]{db._nz(_p.Get("id")), _srcid, db._nz(_p.Get("from")), "received", db._pcname(),
                                        DateTime.getNow(), BA.NumberToString(BA.ObjectToNumber(_res.GetDefault("recs", 0))) + " records"}));
                        state = 8;
                        // The sharedone answer isn't checked: state 8 just moves to the next
                        // package.
                        Common.WaitFor("complete", ba, this, licence._post("sharedone", _body(new Object[]{"id", _p.Get("id")})));
                        return;
                    case 8:
                        _i++;
                        state = 2;
                        continue;
                    case 10:
                        // Due partners are switched on and either automatic or waiting for a
                        // reply, and their source must still have a point.
                        _due = db._query("SELECT p.source_id, p.pid FROM share_partner p JOIN share_point s ON s.source_id = p.source_id WHERE p.state = 'on' AND (p.auto = 1 OR p.reply_wanted = 1)", new List());
                        _i = 0;
                        state = 11;
                        continue;
                    case 11:
                        if (_i >= _due.getSize()) {
                            state = 13;
                            continue;
                        }
                        Map _d = _wrap(_due.Get(_i));
                        state = 12;
                        // Each due partner gets an ordinary send, with full and force both false.
                        Common.WaitFor("complete", ba, this, _sendto((int) BA.ObjectToNumber(_d.Get("source_id")), db._nz(_d.Get("pid")), false, false));
                        return;
                    case 12:
                        // "" counts as sent and "-" means nothing to send; any other text becomes
                        // _lasterror, and the loop continues with the next partner.
                        String _err = (String) result[0];
                        if (_err.equals("")) {
                            _sent++;
                        } else if (!_err.equals("-")) {
                            _lasterror = _err;
                        }
                        _i++;
                        state = 11;
                        continue;
                    case 13:
                        state = -1;
                        // For example, two packages received and one send gives "2 package(s)
                        // collected, 1 sent".
                        _lastnote = BA.NumberToString(_received) + " package(s) collected, " + BA.NumberToString(_sent) + " sent";
                        _busy = false;
                        _refreshbadge();
                        // Finishes with true even when some packages or sends failed; those show
                        // only in _lasterror.
                        Common.ReturnFromResumableSub(this, true);
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Prepares what the partner hasn't got, uploads it in pieces and commits it once the server
     * took every piece; "" (sent), "-" (nothing to send) or the error.
     */
    public static class ResumableSub_SendTo extends BA.ResumableSub {
        sharing parent;
        int _srcid;
        String _pid;
        boolean _full;
        boolean _force;
        datasource _ds = null;
        List _recs = null;
        String _mypid = "";
        int _job = 0;
        Map _res = null;
        List _parts = null;
        String _sha = "";
        String _upload = "";
        int _part = 0;
        boolean _sentany = false;

        public ResumableSub_SendTo(sharing parent, int _srcid, String _pid, boolean _full, boolean _force) {
            this.parent = parent;
            this._srcid = _srcid;
            this._pid = _pid;
            this._full = _full;
            this._force = _force;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        // With no point for this source nothing is loaded or sent.
                        _mypid = db._nz(_pointof(_srcid).Get("pid"));
                        if (_mypid.equals("")) {
                            state = -1;
                            Common.ReturnFromResumableSub(this, "This database isn't set up for sharing");
                            return;
                        }
                        _ds = main._datafor(_srcid);
                        state = 1;
                        // Records are loaded once and reused for every round of preparing when a
                        // package reports "more".
                        Common.WaitFor("complete", ba, this, _ds._loadrecords("", 0, "All statuses", false));
                        return;
                    case 1:
                        _recs = (List) result[0];
                        state = 2;
                        continue;
                    // Each round asks the engine to prepare a package and then polls the job every
                    // 200 ms until it is done.
                    case 2:
                        // options go as a Map: the engine reads full and force only from one
                        _job = (int) BA.ObjectToNumber(main._eng.RunMethod("shareStart", new Object[]{"prepare", Common.ArrayToList(new Object[]{
                                _dbpath(), _srcid, _pid, _recs.getObject(), _ds._sharefields().getObject(), _ds._islocal(),
                                Common.createMap(new Object[]{"full", _full, "force", _force, "app", main._app_version}).getObject()}).getObject()}));
                        state = 3;
                        continue;
                    case 3:
                        if (!BA.ObjectToBoolean(main._eng.RunMethod("shareDone", new Object[]{_job}))) {
                            Common.Sleep(ba, this, 200);
                            return;
                        }
                        _res = _wrap(main._eng.RunMethod("shareResult", new Object[]{_job}));
                        // A failed prepare returns the engine's error; an empty one returns ""
                        // when an earlier round already committed a package and "-" otherwise. For
                        // example, a first round with "more" committed and an empty second round
                        // gives "".
                        if (!db._istrue(_res.Get("ok")) || db._istrue(_res.Get("empty"))) {
                            state = -1;
                            Common.ReturnFromResumableSub(this, !db._istrue(_res.Get("ok")) ? db._nz(_res.Get("error")) : _sentany ? "" : "-");
                            return;
                        }
                        byte[] _bytes = (byte[]) _res.Get("bytes");
                        // The package is split by shareParts with 1000000 as the size, and the sha
                        // is taken over the whole package, not the parts.
                        _parts = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                (java.util.List) main._eng.RunMethod("shareParts", new Object[]{_bytes, 1000000}));
                        _sha = BA.ObjectToString(main._eng.RunMethod("shareSha256", new Object[]{_bytes}));
                        // The first part goes with an empty upload id; each answer's "upload"
                        // value is sent with the next part.
                        _upload = "";
                        _part = 0;
                        state = 4;
                        continue;
                    case 4:
                        if (_part >= _parts.getSize()) {
                            state = 6;
                            continue;
                        }
                        state = 5;
                        // Every part carries the package's seq and sha, the upload id, its own
                        // index and the total number of parts.
                        Common.WaitFor("complete", ba, this, licence._post("shareupload", _body(new Object[]{"from", _mypid, "to", _pid,
                                "seq", _res.Get("seq"), "sha", _sha, "upload", _upload, "part", _part, "parts", _parts.getSize(),
                                "data", _parts.Get(_part)})));
                        return;
                    case 5:
                        Map _r = (Map) result[0];
                        String _e = _failtext(_r);
                        if (!_e.equals("")) {
                            // A refused part makes the engine forget the pending package by its
                            // token, so nothing is committed and the error is returned.
                            main._eng.RunMethod("shareForgetPending", new Object[]{_res.Get("token")});
                            state = -1;
                            Common.ReturnFromResumableSub(this, _e);
                            return;
                        }
                        _upload = db._nz(_r.Get("upload"));
                        _part++;
                        state = 4;
                        continue;
                    case 6:
                        // The package is committed only after the server has accepted every part.
                        main._eng.RunMethod("shareCommit", new Object[]{_dbpath(), _res.Get("token")});
                        _sentany = true;
                        // a package that didn't hold everything says "more": the rest goes next
                        _full = false;
                        // With "more", the next round prepares the rest from the same records, no
                        // longer as a full send.
                        if (db._istrue(_res.Get("more"))) {
                            state = 2;
                            continue;
                        }
                        state = -1;
                        Common.ReturnFromResumableSub(this, "");
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Connects to a listed database; a partner disconnected before is switched on again.
     */
    public static class ResumableSub_Connect extends BA.ResumableSub {
        sharing parent;
        int _srcid;
        String _pid;

        public ResumableSub_Connect(sharing parent, int _srcid, String _pid) {
            this.parent = parent;
            this._srcid = _srcid;
            this._pid = _pid;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        // Only a database listed in the last hello can be connected; otherwise the
                        // caller is asked to check again.
                        Map _v = _visible(_pid);
                        if (_v.getSize() == 0) {
                            state = -1;
                            Common.ReturnFromResumableSub(this, "That database isn't listed any more - check again");
                            return;
                        }
                        // sharePartner returns the partner's state; "off" means it was
                        // disconnected before, so it is switched on again.
                        String _r = BA.ObjectToString(main._eng.RunMethod("sharePartner", new Object[]{_dbpath(), _srcid, _pid,
                                db._nz(_v.Get("label")), db._nz(_v.Get("company")), db._nz(_v.Get("pub"))}));
                        if (_r.equals("off")) {
                            main._eng.RunMethod("sharePartnerSet", new Object[]{_dbpath(), _srcid, _pid, "state", "on"});
                        }
                        // The audit entry records the security code the engine derives from the
                        // partner's public key.
                        audit._rec("Sharing", "Connected", db._nz(_v.Get("label")), "security code " + BA.ObjectToString(main._eng.RunMethod("shareFingerprint", new Object[]{db._nz(_v.Get("pub"))})));
                        state = 1;
                        // The server is told which of our points connects to which listed
                        // database.
                        Common.WaitFor("complete", ba, this, licence._post("shareconnect", _body(new Object[]{"from",
                                _pointof(_srcid).Get("pid"), "to", _pid})));
                        return;
                    case 1:
                        String _e = _failtext((Map) result[0]);
                        if (!_e.equals("")) {
                            _lasterror = _e;
                            state = -1;
                            Common.ReturnFromResumableSub(this, _e);
                            return;
                        }
                        state = 2;
                        // Once the server accepts, a forced send follows, and its "", "-" or error
                        // becomes Connect's result.
                        Common.WaitFor("complete", ba, this, _sendto(_srcid, _pid, false, true));
                        return;
                    case 2:
                        state = -1;
                        Common.ReturnFromResumableSub(this, result[0]);
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * The server drops the point and its packages first; then every partner, the point and its
     * photo hashes go here.
     */
    public static class ResumableSub_StopPoint extends BA.ResumableSub {
        sharing parent;
        int _srcid;

        public ResumableSub_StopPoint(sharing parent, int _srcid) {
            this.parent = parent;
            this._srcid = _srcid;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        // The request names this source's point by its pid.
                        Common.WaitFor("complete", ba, this, licence._post("sharestop", _body(new Object[]{"pid", _pointof(_srcid).Get("pid")})));
                        return;
                    case 1:
                        state = -1;
                        _lasterror = _failtext((Map) result[0]);
                        // Local rows are removed only after the server agrees; on failure the
                        // partners, point and photo hashes all stay and the error is returned.
                        if (_lasterror.equals("")) {
                            List _ps = _partners(_srcid);
                            for (int _i = 0; _i < _ps.getSize(); _i++) {
                                main._eng.RunMethod("sharePartnerForget", new Object[]{_dbpath(), _srcid, _wrap(_ps.Get(_i)).Get("pid"), true});
                            }
                            db._sql1.ExecNonQuery2("DELETE FROM share_point WHERE source_id = ?", Common.ArrayToList(new Object[]{_srcid}));
                            // Photo hashes for the source are stored under the scope "c" plus its
                            // id, for example "c4" for source 4.
                            db._sql1.ExecNonQuery2("DELETE FROM share_photo WHERE scope = ?", Common.ArrayToList(new Object[]{"c" + BA.NumberToString(_srcid)}));
                            audit._rec("Sharing", "Stopped sharing", "source " + BA.NumberToString(_srcid), "");
                        }
                        Common.ReturnFromResumableSub(this, _lasterror);
                        return;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Writes the ticked decisions into the data source, then lets the engine move the baselines.
     * A write that fails leaves its item waiting.
     */
    public static class ResumableSub_Apply extends BA.ResumableSub {
        sharing parent;
        int _srcid;
        String _pid;
        List _decisions;
        datasource _ds = null;
        boolean _local = false;
        List _fields = null;
        Map _items = null;
        List _errors = null;
        int _added = 0;
        int _changed = 0;
        int _deleted = 0;
        int _i = 0;
        Map _dec = null;
        Map _item = null;
        Map _theirs = null;
        Map _vals = null;
        Map _mine = null;
        String _kind = "";
        String _mykey = "";
        long _id = 0L;
        boolean _photo = false;
        List _taken = null;

        public ResumableSub_Apply(sharing parent, int _srcid, String _pid, List _decisions) {
            this.parent = parent;
            this._srcid = _srcid;
            this._pid = _pid;
            this._decisions = _decisions;
        }

        /**
         * Reports the decision on the current item (_id and _item) to the engine, with the key,
         * the record after the write, the field list and the photo flag. A non-empty answer is
         * added to _errors with the item's label and returned.
         */
        public String _decided(boolean _take, String _key, Map _after, List _keep, boolean _tookphoto) throws Exception {
            String _e = BA.ObjectToString(main._eng.RunMethod("shareDecided", new Object[]{_dbpath(), _srcid, _local, _id, _take, _key,
                    _after == null ? null : _after.getObject(), _fields.getObject(), _keep.getObject(), _tookphoto}));
            if (!_e.equals("")) {
                _errors.Add(db._nz(_item.Get("label")) + ": " + _e);
            }
            return _e;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        _ds = main._datafor(_srcid);
                        _local = _ds._islocal();
                        _fields = _ds._sharefields();
                        _errors = new List();
                        _errors.Initialize();
                        _items = new Map();
                        _items.Initialize();
                        // Items waiting from this partner are keyed by id, so a decision naming an
                        // unknown id is skipped without error.
                        for (Object _o : (java.util.List) main._eng.RunMethod("shareItems", new Object[]{_dbpath(), _srcid, _pid})) {
                            _items.Put(db._nz(_wrap(_o).Get("id")), _o);
                        }
                        _i = 0;
                        state = 1;
                        continue;
                    case 1:
                        if (_i >= _decisions.getSize()) {
                            state = 20;
                            continue;
                        }
                        _dec = _wrap(_decisions.Get(_i));
                        _i++;
                        _item = _wrap(_items.Get(db._nz(_dec.Get("id"))));
                        if (_item.getSize() == 0) {
                            continue;
                        }
                        _id = (long) BA.ObjectToNumber(_item.Get("id"));
                        _kind = db._nz(_item.Get("kind"));
                        _mykey = db._nz(_item.Get("myKey"));
                        // The photo flag and the list of taken fields come from the decision; a
                        // decision without "taken" gets an empty list.
                        _photo = db._istrue(_dec.Get("photo"));
                        _taken = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _dec.Get("taken"));
                        if (!_taken.IsInitialized()) {
                            _taken.Initialize();
                        }
                        // A decision that isn't applied is reported as not taken, with no write to
                        // the data source.
                        if (!db._istrue(_dec.Get("apply"))) {
                            _decided(false, _mykey, null, _taken, false);
                            continue;
                        }
                        // Their version of the record comes from the engine; only fields it holds
                        // are copied below.
                        _theirs = _wrap(main._eng.RunMethod("shareItemRecord", new Object[]{_dbpath(), _id}));
                        _vals = new Map();
                        _vals.Initialize();
                        if (_kind.equals("delete")) {
                            state = 8;
                            continue;
                        }
                        // A new record takes every shared field, while a change takes only the
                        // fields the user ticked.
                        List _which = _kind.equals("new") ? _fields : _taken;
                        for (int _k = 0; _k < _which.getSize(); _k++) {
                            Object _f = _which.Get(_k);
                            if (_theirs.ContainsKey(_f)) {
                                _vals.Put(_f, db._nz(_theirs.Get(_f)));
                            }
                        }
                        Object _pb = null;
                        Map _ph = _wrap(_item.Get("photo"));
                        // The photo is fetched for every new record, and for a change only when it
                        // is ticked, present and not marked removed.
                        if (_kind.equals("new") || (_photo && _ph.getSize() > 0 && !db._istrue(_ph.Get("removed")))) {
                            _pb = main._eng.RunMethod("shareItemPhoto", new Object[]{_dbpath(), _id});
                        }
                        // A new record whose photo came back counts as taking the photo.
                        _photo = _photo || (_kind.equals("new") && _pb != null);
                        if (_kind.equals("new")) {
                            state = 4;
                        } else {
                            state = 2;
                        }
                        // When the photo is ticked but not fetched, Photo is written as null.
                        if (_photo) {
                            _vals.Put("Photo", _pb);
                        }
                        continue;
                    case 2:
                        state = 3;
                        // A change needs the current record, both to check it still exists and as
                        // the base for the after-image.
                        Common.WaitFor("complete", ba, this, _ds._recordbykey(_mykey));
                        return;
                    case 3:
                        _mine = (Map) result[0];
                        // A record deleted here since the package came leaves the item waiting,
                        // with an error naming it.
                        if (_mine == null || !_mine.IsInitialized() || _mine.getSize() == 0) {
                            _errors.Add(db._nz(_item.Get("label")) + ": not found here any more");
                            state = 1;
                            continue;
                        }
                        // nothing taken: the decision is recorded, the record isn't saved again or counted
                        if (_vals.getSize() == 0) {
                            _decided(true, _mykey, _mine, _taken, false);
                            state = 1;
                            continue;
                        }
                        state = 4;
                        continue;
                    case 4:
                        // the built-in table is written directly, other sources through their save
                        if (_local) {
                            // Any exception in the direct write turns into the error text handled
                            // by state 6, just like a failed save.
                            try {
                                // A new record is saved with id 0 and gets its id from
                                // _db._saveholder; a change parses the key as the holder id.
                                int _hid = _kind.equals("new") ? 0 : (int) Double.parseDouble(_mykey);
                                // New holders start as Active; the stored photo is taken out so
                                // the save doesn't carry it, and a new one goes through
                                // _db._setholderphoto.
                                Map _cur = _hid == 0 ? Common.createMap(new Object[]{"status", "Active"}) : db._holder(_hid);
                                _cur.Remove("photo");
                                _hid = db._saveholder(_hid, _holdercolumns(_cur, _vals));
                                if (_vals.ContainsKey("Photo")) {
                                    db._setholderphoto(_hid, _vals.Get("Photo"));
                                }
                                _mykey = BA.NumberToString(_hid);
                                state = 6;
                                // result is filled by hand so state 6 handles the direct write and
                                // a data source's save the same way.
                                result = new Object[]{""};
                            } catch (Exception e) {
                                ba.setLastException(e);
                                state = 6;
                                result = new Object[]{Common.LastException(ba).getMessage()};
                            }
                            continue;
                        }
                        Map _orig = new Map();
                        if (!_kind.equals("new")) {
                            // A change passes the current record as the original, while a new
                            // record passes an uninitialized Map.
                            _orig = _mine;
                        }
                        state = 6;
                        Common.WaitFor("complete", ba, this, _ds._saverecord(_kind.equals("new") ? "" : _mykey, _vals, _orig));
                        return;
                    case 6:
                        state = 1;
                        String _err = db._nz(result[0]);
                        if (!_err.equals("")) {
                            _errors.Add(db._nz(_item.Get("label")) + ": " + _err);
                            continue;
                        }
                        if (_kind.equals("new")) {
                            if (!_local) {
                                // For other sources the new record's key comes from the data
                                // source's _lastkey after the save.
                                _mykey = _ds._lastkey;
                            }
                            _mine = new Map();
                            _mine.Initialize();
                        }
                        // The photo is left out of the after-image; the other written values are
                        // merged over the current record, or over an empty Map for a new one.
                        _vals.Remove("Photo");
                        for (int _k = 0; _k < _vals.getSize(); _k++) {
                            _mine.Put(_vals.GetKeyAt(_k), _vals.GetValueAt(_k));
                        }
                        // Added and changed are counted only when the engine accepts the decision.
                        if (_decided(true, _mykey, _mine, _kind.equals("new") ? _fields : _taken, _photo).equals("")) {
                            if (_kind.equals("new")) {
                                _added++;
                            } else {
                                _changed++;
                            }
                        }
                        continue;
                    case 8:
                        if (_local) {
                            // The built-in table deletes by the numeric holder id; the answer goes
                            // through state 9 like a data source's delete.
                            String _de = db._deleteholders(Common.ArrayToList(new Object[]{(int) Double.parseDouble(_mykey)}));
                            state = 9;
                            result = new Object[]{_de};
                            continue;
                        }
                        state = 9;
                        Common.WaitFor("complete", ba, this, _ds._deleterecords(Common.ArrayToList(new Object[]{_mykey})));
                        return;
                    case 9:
                        state = 1;
                        String _derr = db._nz(result[0]);
                        if (!_derr.equals("")) {
                            _errors.Add(db._nz(_item.Get("label")) + ": " + _derr);
                            continue;
                        }
                        // A deletion is reported with no after-image, and counted only when the
                        // engine accepts it.
                        if (_decided(true, _mykey, null, _taken, false).equals("")) {
                            _deleted++;
                        }
                        continue;
                    case 20:
                        state = -1;
                        // The summary reads, for example, "2 added, 1 changed, 0 deleted, 1
                        // failed".
                        audit._rec("Sharing", "Applied changes", _partnerlabel(_srcid, _pid), BA.NumberToString(_added) + " added, "
                                + BA.NumberToString(_changed) + " changed, " + BA.NumberToString(_deleted) + " deleted, "
                                + BA.NumberToString(_errors.getSize()) + " failed");
                        _refreshbadge();
                        // The caller receives the counts and the list of error texts, each
                        // prefixed with the item's label.
                        Common.ReturnFromResumableSub(this, Common.createMap(new Object[]{"failed", _errors.getSize(), "added", _added,
                                "changed", _changed, "deleted", _deleted, "errors", _errors.getObject()}));
                        return;
                    default:
                        continue;
                }
            }
        }
    }
}
