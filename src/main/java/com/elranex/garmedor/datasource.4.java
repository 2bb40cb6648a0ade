package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;

/**
 * Data-source wrapper that keeps the column names of the last fetch, the last error text and the
 * state of a running JDBC download.
 */
public class datasource extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public Common __c = null;
    public List _sourcecolumns = null;
    public String _lasterror = "";
    /**
     * Set to true when a JDBC fetch job starts and back to false as soon as its result arrives,
     * whether or not the job succeeded.
     */
    public boolean _downloading = false;
    public List _partial = null;
    public int _partstart = 0;
    /**
     * Reset to -1 at the start of every JDBC fetch.
     */
    public int _partserial = 0;
    public int _partfrom = 0;
    public Map _partctx = null;
    public String _partkey = "";
    public boolean _ourfetch = false;
    public main _main = null;
    public db _db = null;
    public diag _diag = null;

    /**
     * Fetches all rows of an external source as a state machine that can pause at each WaitFor.
     * Kinds "jrdc2" and "jdbc" are read; any other kind completes with an empty list. Failures are
     * written to _lasterror and the rows read so far are returned, so the caller always gets a
     * list.
     */
    public static class ResumableSub_FetchExternal extends BA.ResumableSub {
        datasource parent;
        Map _src;
        List _rows = null;
        String _kind = "";
        String _keycol = "";
        Map _ctx = null;
        main._dbresult _res;
        String _colname = "";
        Object _rowobj = null;
        Object[] _row = null;
        Map _m2 = null;
        String _col2 = "";
        int _idx = 0;
        long _fetchstart = 0L;
        List _pg0 = null;
        boolean _optimise = false;
        String _keepin = "";
        Map _job;
        boolean _ok = false;
        List _data = null;
        String[] _head = null;
        String _h = "";
        BA.IterableList _colkeys;
        int _colindex;
        int _colcount;
        BA.IterableList _rowlist;
        int _rowindex;
        int _rowcount;
        BA.IterableList _cellkeys;
        int _cellindex;
        int _cellcount;
        String[] _headarr;
        int _headindex;
        int _headcount;

        public ResumableSub_FetchExternal(datasource parent, Map _src) {
            this.parent = parent;
            this._src = _src;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            // States run while catchState is non-zero jump to catchState when they throw. With
            // catchState 0 the exception leaves the sub.
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                Common.ReturnFromResumableSub(this, null);
                                return;
                            case 0:
                                state = 1;
                                _rows = new List();
                                _rows.Initialize();
                                // Cleared first so a stale message from an earlier fetch is never
                                // read as this run's error.
                                this.parent._lasterror = "";
                                _kind = db._nz(_src.Get("kind"));
                                _keycol = db._nz(_src.Get("key_field"));
                                continue;
                            case 1:
                                state = 6;
                                // A blank key_field falls back to "EmployeeID".
                                if (_keycol.equals("")) {
                                    state = 3;
                                }
                                continue;
                            case 3:
                                state = 6;
                                _keycol = "EmployeeID";
                                continue;
                            case 6:
                                state = 7;
                                _ctx = new Map();
                                continue;
                            case 7:
                                // Only the lookup-context call is guarded, so a lookup failure
                                // cannot stop the fetch.
                                state = 12;
                                catchState = 11;
                                state = 9;
                                continue;
                            case 9:
                                state = 12;
                                catchState = 11;
                                _ctx = this.parent._lookupcontext();
                                continue;
                            case 11:
                                // lookups failed: carry on with empty lookup maps
                                state = 12;
                                catchState = 0;
                                diag._add("Source", "lookups failed: " + Common.LastException(ba).getMessage());
                                // The fallback keeps the same three keys as a normal context, each
                                // with an empty map, so _normalise sees the same shape either way.
                                _ctx = Common.createMap(new Object[] {
                                        "depts", Common.createMap(new Object[0]).getObject(),
                                        "photos", Common.createMap(new Object[0]).getObject(),
                                        "prints", Common.createMap(new Object[0]).getObject() });
                                continue;
                            case 12:
                                state = 41;
                                catchState = 0;
                                if (_kind.equals("jrdc2")) {
                                    state = 14;
                                }
                                continue;
                            case 14:
                                state = 15;
                                // The reply is stored in state 78, which then goes on to state 15.
                                Common.WaitFor("complete", ba, this, this.parent._rdcquery(
                                        db._nz(_src.Get("url")), db._nz(_src.Get("query"))));
                                state = 78;
                                return;
                            case 15:
                                state = 18;
                                // An uninitialised result counts as no reply: the empty list is
                                // returned with an error set.
                                if (!_res.IsInitialized) {
                                    state = 17;
                                }
                                continue;
                            case 17:
                                state = 18;
                                this.parent._lasterror = "no answer from the jRDC2 server";
                                Common.ReturnFromResumableSub(this, _rows);
                                return;
                            case 18:
                                state = 40;
                                catchState = 39;
                                state = 20;
                                continue;
                            case 20:
                                state = 21;
                                catchState = 39;
                                // Column names are rebuilt from this result only.
                                this.parent._sourcecolumns.Initialize();
                                continue;
                            case 21:
                                state = 24;
                                // Columns maps each column name to its position in the row array,
                                // which is how state 29 finds each cell.
                                _colkeys = _res.Columns.Keys();
                                _colindex = 0;
                                _colcount = _colkeys.getSize();
                                state = 79;
                                continue;
                            case 23:
                                state = 80;
                                this.parent._sourcecolumns.Add(_colname);
                                continue;
                            case 24:
                                state = 37;
                                _rowlist = _res.Rows;
                                _rowindex = 0;
                                _rowcount = _rowlist.getSize();
                                state = 81;
                                continue;
                            case 26:
                                state = 27;
                                // Each jRDC2 row is an Object array indexed by the column
                                // positions.
                                _row = (Object[]) _rowobj;
                                _m2 = new Map();
                                _m2.Initialize();
                                continue;
                            case 27:
                                state = 36;
                                _cellkeys = _res.Columns.Keys();
                                _cellindex = 0;
                                _cellcount = _cellkeys.getSize();
                                state = 83;
                                continue;
                            case 29:
                                state = 30;
                                _idx = (int) BA.ObjectToNumber(_res.Columns.Get(_col2));
                                continue;
                            case 30:
                                state = 35;
                                // The photo column is matched ignoring case and is stored under
                                // "_photo" without going through db._nz. All other cells are
                                // passed through db._nz.
                                if (_col2.toLowerCase(Common.stringLocale).equals("photo")) {
                                    state = 32;
                                    continue;
                                }
                                state = 34;
                                continue;
                            case 32:
                                // photo column keeps its raw value
                                state = 35;
                                _m2.Put("_photo", _row[_idx]);
                                continue;
                            case 34:
                                state = 35;
                                _m2.Put(_col2, db._nz(_row[_idx]));
                                continue;
                            case 35:
                                state = 84;
                                continue;
                            case 36:
                                state = 82;
                                // The row's 0-based position is the list size before the add. For
                                // the third row this is 2.
                                _rows.Add(this.parent._normalise(_m2, _keycol, _rows.getSize(), _ctx).getObject());
                                continue;
                            case 37:
                                state = 40;
                                continue;
                            case 39:
                                state = 40;
                                catchState = 0;
                                // A failure part way through keeps the rows already added and
                                // returns them together with the error text.
                                diag._add("Source", "rows could not be read: " + Common.LastException(ba).getMessage());
                                this.parent._lasterror = Common.LastException(ba).getMessage();
                                continue;
                            case 40:
                                state = 41;
                                catchState = 0;
                                Common.ReturnFromResumableSub(this, _rows);
                                return;
                            case 41:
                                state = 46;
                                // Any kind other than "jdbc" ends here with an empty list,
                                // including kinds that are empty or unknown.
                                if (!_kind.equals("jdbc")) {
                                    state = 43;
                                }
                                continue;
                            case 43:
                                state = 46;
                                Common.ReturnFromResumableSub(this, _rows);
                                return;
                            case 46:
                                state = 47;
                                _fetchstart = DateTime.getNow();
                                _pg0 = new List();
                                _pg0 = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                        (java.util.List) main._eng.RunMethod("dbProgress", (Object[]) Common.Null));
                                // The partial-download fields are reset before the job starts.
                                // partstart is read from index 10 of the list returned by
                                // dbProgress. The context and key column are kept on the instance
                                // for the length of the download.
                                this.parent._partstart = (int) BA.ObjectToNumber(_pg0.Get(10));
                                this.parent._partserial = -1;
                                this.parent._partfrom = 0;
                                this.parent._partial.Initialize();
                                this.parent._partctx = _ctx;
                                this.parent._partkey = _keycol;
                                this.parent._ourfetch = false;
                                this.parent._downloading = true;
                                // Photo optimisation is used only when the source allows it and
                                // the "photoOptimise.<source id>" setting is exactly "on".
                                _optimise = this.parent._optimisable()
                                        && db._getsetting("photoOptimise." + BA.NumberToString(this.parent._sourceid()), "")
                                                .equals("on");
                                _keepin = "";
                                continue;
                            case 47:
                                state = 52;
                                // A photo backup folder is passed only when optimising and the
                                // local "photoKeep.<source id>" value is "1". It counts as "1"
                                // when it was never set.
                                if (_optimise && db._localget("photoKeep." + BA.NumberToString(this.parent._sourceid()), "1")
                                        .equals("1")) {
                                    state = 49;
                                }
                                continue;
                            case 49:
                                state = 52;
                                _keepin = this.parent._photobackupdir();
                                continue;
                            case 52:
                                state = 53;
                                // The job reads these arguments by position, so their order must
                                // not change.
                                Common.WaitFor("complete", ba, this, this.parent._dbjob("fetch", Common.ArrayToList(new Object[] {
                                        db._nz(_src.Get("driver")),
                                        db._nz(_src.Get("url")),
                                        db._nz(_src.Get("username")),
                                        db._nz(_src.Get("password")),
                                        db._nz(_src.Get("query")),
                                        false,
                                        1200,
                                        this.parent._sourceid(),
                                        this.parent._keyfield(),
                                        "Department",
                                        true,
                                        _optimise,
                                        _keepin,
                                        this.parent._name() })));
                                state = 85;
                                return;
                            case 53:
                                state = 58;
                                catchState = 57;
                                state = 55;
                                continue;
                            case 55:
                                state = 58;
                                catchState = 57;
                                // Clearing the partial parts is best effort. A failure is only
                                // logged and the fetch carries on.
                                main._eng.RunMethod("dbFetchPartClear", new Object[] { this.parent._partserial });
                                continue;
                            case 57:
                                state = 58;
                                catchState = 0;
                                Common.LogImpl("015925319", "People so far: " + Common.LastException(ba).getMessage(), 0);
                                continue;
                            case 58:
                                state = 59;
                                catchState = 0;
                                // The partial rows are dropped and the download view is told the
                                // fetch is done before the result is checked, so this also happens
                                // when the job failed.
                                this.parent._partial.Initialize();
                                main._showdownload(Common.createMap(new Object[] { "ds", this.parent, "done", true }));
                                _ok = BA.ObjectToBoolean(_job.Get("ok"));
                                continue;
                            case 59:
                                state = 62;
                                // When the job fails, the error is logged, stored and shown to the
                                // user, and the empty list is returned.
                                if (!_ok) {
                                    state = 61;
                                }
                                continue;
                            case 61:
                                state = 62;
                                diag._add("Source", "error: " + BA.ObjectToString(_job.Get("error")));
                                this.parent._lasterror = BA.ObjectToString(_job.Get("error"));
                                main._toast("Data source error: " + BA.ObjectToString(_job.Get("error")), "error");
                                Common.ReturnFromResumableSub(this, _rows);
                                return;
                            case 62:
                                // offer photo optimisation once, when it has never been chosen
                                state = 67;
                                // The offer is made only while "photoOptimise.<source id>" is
                                // still empty. Once the setting holds any value, it is not offered
                                // again.
                                if (!_optimise && this.parent._optimisable()
                                        && db._getsetting("photoOptimise." + BA.NumberToString(this.parent._sourceid()), "")
                                                .equals("")) {
                                    state = 64;
                                }
                                continue;
                            case 64:
                                state = 67;
                                // CallSubDelayed runs OfferPhotoOptimise later, so it does not
                                // hold up the rows being returned.
                                Common.CallSubDelayed(ba, this.parent, "OfferPhotoOptimise");
                                continue;
                            case 67:
                                state = 68;
                                continue;
                            case 68:
                                state = 77;
                                catchState = 76;
                                state = 70;
                                continue;
                            case 70:
                                // first element of the fetched data is the header row
                                state = 71;
                                catchState = 76;
                                _data = new List();
                                _data = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                        (java.util.List) _job.Get("value"));
                                // If the job returns no data, Get(0) throws. This is caught in
                                // state 76 and the empty list is returned.
                                _head = (String[]) _data.Get(0);
                                this.parent._sourcecolumns.Initialize();
                                continue;
                            case 71:
                                state = 74;
                                _headarr = _head;
                                _headindex = 0;
                                _headcount = _headarr.length;
                                state = 86;
                                continue;
                            case 73:
                                state = 87;
                                this.parent._sourcecolumns.Add(_h);
                                continue;
                            case 74:
                                state = 77;
                                // The source columns are filled from the header before
                                // _adoptcolumns and _rowsfrom run.
                                this.parent._adoptcolumns(_src);
                                // _rowsfrom gets the whole list, header included, and _rows is
                                // replaced only if it succeeds.
                                _rows = this.parent._rowsfrom(_data, _keycol, 0, _ctx);
                                // The elapsed time is shown with exactly one decimal. For example,
                                // 12000 ms appears as "12.0 s".
                                diag._add("Source", db._nz(_src.Get("name")) + ": " + BA.NumberToString(_rows.getSize())
                                        + " people loaded in "
                                        + Common.NumberFormat2((DateTime.getNow() - _fetchstart) / 1000.0, 1, 1, 1, false)
                                        + " s (copy + read in the log lines above), " + diag._memorytext());
                                continue;
                            case 76:
                                state = 77;
                                catchState = 0;
                                diag._add("Source", "rows could not be read: " + Common.LastException(ba).getMessage());
                                // If the failure came from _rowsfrom, _rows is still the empty
                                // list from the start of the fetch.
                                this.parent._lasterror = Common.LastException(ba).getMessage();
                                continue;
                            case 77:
                                state = -1;
                                catchState = 0;
                                Common.ReturnFromResumableSub(this, _rows);
                                return;
                            case 78:
                                state = 15;
                                _res = (main._dbresult) result[0];
                                continue;
                            case 79:
                                state = 24;
                                if (_colindex < _colcount) {
                                    state = 23;
                                    _colname = BA.ObjectToString(_colkeys.Get(_colindex));
                                }
                                continue;
                            case 80:
                                state = 79;
                                _colindex++;
                                continue;
                            case 81:
                                state = 37;
                                if (_rowindex < _rowcount) {
                                    state = 26;
                                    _rowobj = _rowlist.Get(_rowindex);
                                }
                                continue;
                            case 82:
                                state = 81;
                                _rowindex++;
                                continue;
                            case 83:
                                state = 36;
                                if (_cellindex < _cellcount) {
                                    state = 29;
                                    _col2 = BA.ObjectToString(_cellkeys.Get(_cellindex));
                                }
                                continue;
                            case 84:
                                state = 83;
                                _cellindex++;
                                continue;
                            // _downloading is cleared here, right when the result arrives, so it
                            // is already false when the success or failure paths run.
                            case 85:
                                state = 53;
                                _job = (Map) result[0];
                                this.parent._downloading = false;
                                continue;
                            case 86:
                                state = 74;
                                if (_headindex < _headcount) {
                                    state = 73;
                                    _h = _headarr[_headindex];
                                }
                                continue;
                            case 87:
                                state = 86;
                                _headindex++;
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }

    /**
     * Returns the record whose EmployeeID matches, or _none when none is found. _none is created
     * but never initialised in this method.
     */
    public static class ResumableSub_FindByEmployeeId extends BA.ResumableSub {
        datasource parent;
        String _empid;
        Map _none = null;
        String _e = "";
        int _id = 0;
        Map _one;
        List _rows;
        Map _r = null;
        BA.IterableList _rowlist;
        int _rowindex;
        int _rowcount;

        public ResumableSub_FindByEmployeeId(datasource parent, String _empid) {
            this.parent = parent;
            this._empid = _empid;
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
                        _none = new Map();
                        // The ID is trimmed before use. An empty or all-blank ID returns _none
                        // without any query.
                        _e = _empid.trim();
                        continue;
                    case 1:
                        state = 6;
                        if (_e.equals("")) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 6:
                        state = 7;
                        continue;
                    case 7:
                        state = 16;
                        // A local source looks the holder up by ID. Every other source loads all
                        // records and scans them.
                        if (this.parent._islocal()) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        // local source: look the holder up directly
                        state = 10;
                        _id = db._findholderbyemployeeid(_e);
                        continue;
                    case 10:
                        state = 15;
                        // An ID of 0 or below means the holder was not found.
                        if (_id <= 0) {
                            state = 12;
                        }
                        continue;
                    case 12:
                        state = 15;
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 15:
                        state = 16;
                        // The record found by key is returned exactly as _recordbykey delivers it.
                        Common.WaitFor("complete", ba, this, this.parent._recordbykey(BA.NumberToString(_id)));
                        state = 27;
                        return;
                    case 16:
                        // other sources: load everything and scan
                        state = 17;
                        Common.WaitFor("complete", ba, this, this.parent._loadrecords("", 0, "All statuses", false));
                        state = 28;
                        return;
                    case 17:
                        state = 26;
                        _r = new Map();
                        _rowlist = _rows;
                        _rowindex = 0;
                        _rowcount = _rowlist.getSize();
                        state = 29;
                        continue;
                    case 19:
                        state = 20;
                        continue;
                    case 20:
                        state = 25;
                        // The match ignores case and surrounding spaces on both sides. The first
                        // match wins, so later rows with the same ID are never reached.
                        if (db._nz(_r.Get("EmployeeID")).trim().equalsIgnoreCase(_e)) {
                            state = 22;
                        }
                        continue;
                    case 22:
                        state = 25;
                        Common.ReturnFromResumableSub(this, _r);
                        return;
                    case 25:
                        state = 30;
                        continue;
                    case 26:
                        state = -1;
                        // Reached when no row matched, including when the load returned no rows.
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 27:
                        state = 16;
                        _one = (Map) result[0];
                        Common.ReturnFromResumableSub(this, _one);
                        return;
                    case 28:
                        state = 17;
                        _rows = (List) result[0];
                        continue;
                    case 29:
                        state = 26;
                        if (_rowindex < _rowcount) {
                            state = 19;
                            _r = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                    (java.util.Map) _rowlist.Get(_rowindex));
                        }
                        continue;
                    case 30:
                        state = 29;
                        _rowindex++;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }
}
