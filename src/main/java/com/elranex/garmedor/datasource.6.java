package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.randomaccessfile.B4XSerializator;
import anywheresoftware.b4j.objects.SQL;

public class datasource extends B4AClass.ImplB4AClass implements BA.SubDelegator{

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4a.objects.collections.Map _source = null;
public anywheresoftware.b4a.objects.collections.List _cache = null;
/**
 * Source id that _cache was filled for. It is compared with _sourceid() to decide whether a refill
 * is needed.
 */
public int _cachesourceid = 0;
/**
 * Shared by all running loads so that only one external fetch runs at a time. A fetch older than
 * ten minutes is ignored.
 */
public boolean _fetching = false;
public long _fetchstarted = 0L;
/**
 * Read before and after an external fetch. If it changed in between, the fetched rows are
 * discarded and the load starts over.
 */
public int _gen = 0;
public com.elranex.garmedor.main _main = null;
public com.elranex.garmedor.archive _archive = null;
public com.elranex.garmedor.audit _audit = null;
public com.elranex.garmedor.db _db = null;

    /**
     * Loads the record list for the current source, filtered by search and status, and returns it
     * as a List of maps. A local source queries the database on every call. An external source is
     * served from the shared _cache. A failed local query returns an empty list.
     */
    public static class ResumableSub_LoadRecords extends BA.ResumableSub {
        datasource parent;
        String _search;
        int _deptid;
        String _status;
        boolean _force;
        List _out = null;
        Map _hq = null;
        Object _sf = null;
        boolean _success;
        SQL.ResultSetWrapper _crsr;
        List _rowslocal = null;
        Map _hm = null;
        int _ci = 0;
        Map _m = null;
        Map _r = null;
        int _mygen = 0;
        List _rows;
        int step16;
        int limit16;
        BA.IterableList group22;
        int index22;
        int groupLen22;
        BA.IterableList group49;
        int index49;
        int groupLen49;

        public ResumableSub_LoadRecords(datasource parent, String search, int deptid, String status, boolean force) {
            this.parent = parent;
            _search = search;
            _deptid = deptid;
            _status = status;
            _force = force;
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
                        _out = new List();
                        _out.Initialize();
                        continue;
                    case 1:
                        state = 20;
                        // The local path returns from inside its own branch and never reads or
                        // fills _cache.
                        if (parent._islocal()) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        // local source: query the cardholders table directly
                        state = 4;
                        _hq = new Map();
                        _hq = db._holdersquery(_search, _deptid, _status);
                        // The async query resumes at the result-reading step, where result[0] is
                        // the success flag and result[1] is the cursor.
                        _sf = db._sql1.ExecQueryAsync(ba, "hq", BA.ObjectToString(_hq.Get("sql")),
                                (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                (java.util.List) _hq.Get("args")));
                        Common.WaitFor("hq_querycomplete", ba, this, _sf);
                        state = 49;
                        return;
                    case 4:
                        state = 7;
                        if (!_success) {
                            state = 6;
                        }
                        continue;
                    case 6:
                        state = 7;
                        // On failure the cursor is never read, and the still-empty _out is
                        // returned.
                        Common.LogImpl("014811145", "Cardholder list: " + Common.LastException(ba).getMessage(), 0);
                        Common.ReturnFromResumableSub(this, _out);
                        return;
                    case 7:
                        state = 8;
                        _rowslocal = new List();
                        _rowslocal.Initialize();
                        continue;
                    case 8:
                        state = 15;
                        if (_crsr.NextRow()) {
                            state = 10;
                        }
                        continue;
                    case 10:
                        state = 11;
                        _hm = new Map();
                        _hm.Initialize();
                        continue;
                    case 11:
                        state = 14;
                        step16 = 1;
                        // The column loop is inclusive of its limit, so a 3-column row reads
                        // indexes 0, 1 and 2, and a row with no columns yields an empty map.
                        limit16 = _crsr.getColumnCount() - 1;
                        _ci = 0;
                        state = 50;
                        continue;
                    case 13:
                        state = 51;
                        // Every value is read as a string and keyed by column name, so a repeated
                        // column name keeps only its last value.
                        _hm.Put(_crsr.GetColumnName(_ci), _crsr.GetString2(_ci));
                        continue;
                    case 14:
                        state = 8;
                        _rowslocal.Add(_hm.getObject());
                        continue;
                    case 15:
                        state = 16;
                        // The cursor is closed only after every row has been copied into plain
                        // maps. Building the records below therefore no longer depends on it.
                        _crsr.Close();
                        continue;
                    case 16:
                        state = 19;
                        _m = new Map();
                        group22 = _rowslocal;
                        index22 = 0;
                        groupLen22 = group22.getSize();
                        state = 52;
                        continue;
                    case 18:
                        state = 53;
                        _r = new Map();
                        // No photo bytes are passed here. HasPhoto is true only when has_photo,
                        // after _nz, is exactly "1".
                        _r = db._recordfromholder(_m, (byte[]) Common.Null);
                        _r.Put("HasPhoto", db._nz(_m.Get("has_photo")).equals("1"));
                        _r.Put("PrintCount", db._nz(_m.Get("print_count")));
                        _r.Put("LastPrinted", db._nz(_m.Get("last_printed")));
                        _r.Put("DeptId", db._nz(_m.Get("department_id")));
                        _r.Put("Notes", db._nz(_m.Get("notes")));
                        _out.Add(_r.getObject());
                        continue;
                    case 19:
                        state = 20;
                        Common.ReturnFromResumableSub(this, _out);
                        return;
                    case 20:
                        // external source: refill the cache unless it is current
                        state = 39;
                        // The cache is refilled only when forced or when it was filled for a
                        // different source id. _deptid is not applied on this path; cached records
                        // are filtered by search and status only.
                        if (!_force && parent._cachesourceid == parent._sourceid()) {
                            continue;
                        }
                        state = 22;
                        continue;
                    case 22:
                        state = 23;
                        continue;
                    case 23:
                        state = 28;
                        // a fetch running for more than ten minutes is treated as stuck
                        if (parent._fetching) {
                            // Ten minutes is 600000 ms. Past that, the flag is cleared so this
                            // call can take over the fetch.
                            long l = DateTime.getNow() - parent._fetchstarted;
                            if (l > 10L * 60000L) {
                                state = 25;
                            }
                        }
                        continue;
                    case 25:
                        state = 28;
                        parent._fetching = false;
                        continue;
                    case 28:
                        state = 29;
                        continue;
                    case 29:
                        state = 32;
                        // While another call is fetching, this one sleeps 50 ms and goes back to
                        // the cache check. If that fetch filled the cache for the same source, no
                        // second fetch is made.
                        if (parent._fetching) {
                            state = 31;
                        }
                        continue;
                    case 31:
                        state = 32;
                        Common.Sleep(ba, this, 50);
                        state = 54;
                        return;
                    case 32:
                        state = 33;
                        // The flag and start time are set before waiting, so concurrent calls see
                        // the fetch as running. The generation is captured to detect a source
                        // change during the fetch.
                        parent._fetching = true;
                        parent._fetchstarted = DateTime.getNow();
                        _mygen = parent._gen;
                        Common.WaitFor("complete", ba, this, parent._fetchexternal(parent._source));
                        state = 55;
                        return;
                    case 33:
                        state = 38;
                        // the source changed while fetching: start over
                        if (_mygen != parent._gen) {
                            state = 35;
                        }
                        continue;
                    case 35:
                        state = 38;
                        state = 20;
                        continue;
                    case 38:
                        state = 20;
                        parent._fetching = false;
                        // The cache is tagged with the source id read after the fetch. Clearing
                        // _force is required: the loop returns to the cache check, which would
                        // otherwise fetch again forever.
                        parent._cache = _rows;
                        parent._cachesourceid = parent._sourceid();
                        _force = false;
                        continue;
                    case 39:
                        state = 48;
                        _r = new Map();
                        group49 = parent._cache;
                        index49 = 0;
                        groupLen49 = group49.getSize();
                        state = 56;
                        continue;
                    case 41:
                        state = 42;
                        continue;
                    case 42:
                        state = 47;
                        // Each cached record is added only if _matches accepts it for the given
                        // search and status.
                        if (parent._matches(_r, _search, _status)) {
                            state = 44;
                        }
                        continue;
                    case 44:
                        state = 47;
                        _out.Add(_r.getObject());
                        continue;
                    case 47:
                        state = 57;
                        continue;
                    case 48:
                        state = -1;
                        Common.ReturnFromResumableSub(this, _out);
                        return;
                    case 49:
                        state = 4;
                        // Result layout of the query completion: success flag first, cursor
                        // second.
                        _success = (Boolean) result[0];
                        _crsr = (SQL.ResultSetWrapper) result[1];
                        continue;
                    case 50:
                        state = 14;
                        // This is a general for-loop test. With step16 fixed at 1, only the
                        // ascending branch applies.
                        if (step16 > 0 && _ci <= limit16 || step16 < 0 && _ci >= limit16) {
                            state = 13;
                        }
                        continue;
                    case 51:
                        state = 50;
                        _ci = 0 + _ci + step16;
                        continue;
                    case 52:
                        state = 19;
                        if (index22 < groupLen22) {
                            state = 18;
                            _m = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                    (java.util.Map) group22.Get(index22));
                        }
                        continue;
                    case 53:
                        state = 52;
                        index22++;
                        continue;
                    case 54:
                        state = 32;
                        state = 20;
                        continue;
                    case 55:
                        state = 33;
                        _rows = (List) result[0];
                        continue;
                    case 56:
                        state = 48;
                        if (index49 < groupLen49) {
                            state = 41;
                            _r = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                    (java.util.Map) group49.Get(index49));
                        }
                        continue;
                    case 57:
                        state = 56;
                        index49++;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Posts a named parameterless command to a jRDC2 endpoint and returns the deserialized
     * main._dbresult. On an HTTP failure it shows a toast and returns a new main._dbresult that
     * was not filled from any response.
     */
    public static class ResumableSub_RdcQuery extends BA.ResumableSub {
        datasource parent;
        String _link;
        String _command;
        main._dbcommand _cmd = null;
        B4XSerializator _ser = null;
        byte[] _data = null;
        httpjob _j;
        main._dbresult _res = null;
        byte[] _bytes = null;

        public ResumableSub_RdcQuery(datasource parent, String link, String command) {
            this.parent = parent;
            _link = link;
            _command = command;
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
                        _cmd = new main._dbcommand();
                        _cmd.Initialize();
                        _cmd.Name = _command;
                        _cmd.Parameters = new Object[0];
                        _ser = new B4XSerializator();
                        // The request map is serialized with B4XSerializator. The response is
                        // decoded with the same serializer instance, so both sides must use that
                        // format.
                        _data = _ser.ConvertObjectToBytes(Common.createMap(new Object[]{"command", _cmd,
                                "limit", 0, "version", 2}).getObject());
                        _j = new httpjob();
                        _j._initialize(ba, "", parent);
                        // The query is sent with the query2 method as a POST body.
                        _j._postbytes(_link + "?method=query2", _data);
                        Common.WaitFor("jobdone", ba, this, _j);
                        state = 7;
                        return;
                    case 1:
                        state = 6;
                        if (_j._success) {
                            state = 3;
                            continue;
                        }
                        state = 5;
                        continue;
                    case 3:
                        state = 6;
                        // The whole response stream is read into memory before it is deserialized.
                        _bytes = Bit.InputStreamToBytes(_j._getinputstream().getObject());
                        _res = (main._dbresult) _ser.ConvertBytesToObject(_bytes);
                        continue;
                    case 5:
                        state = 6;
                        main._toast("jRDC2: " + _j._errormessage, "error");
                        continue;
                    case 6:
                        state = -1;
                        // The job is released on both the success path and the failure path before
                        // returning.
                        _j._release();
                        Common.ReturnFromResumableSub(this, _res);
                        return;
                    case 7:
                        state = 1;
                        _j = (httpjob) result[0];
                        // This default stays in place when the job fails.
                        _res = new main._dbresult();
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Finds one record by its key. Every miss returns _none, which is constructed here but never
     * initialized.
     */
    public static class ResumableSub_RecordByKey extends BA.ResumableSub {
        datasource parent;
        String _key;
        Map _none = null;
        Map _m = null;
        Map _r = null;
        List _rows;
        Map _r2 = null;
        BA.IterableList group14;
        int index14;
        int groupLen14;

        public ResumableSub_RecordByKey(datasource parent, String key) {
            this.parent = parent;
            _key = key;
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
                        continue;
                    case 1:
                        state = 6;
                        // An empty key is a miss, with no lookup.
                        if (_key.equals("")) {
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
                        state = 22;
                        if (parent._islocal()) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        state = 10;
                        continue;
                    case 10:
                        state = 15;
                        // local keys are numeric holder ids
                        if (!Common.IsNumber(_key)) {
                            state = 12;
                        }
                        continue;
                    case 12:
                        state = 15;
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 15:
                        state = 16;
                        _m = new Map();
                        // IsNumber accepts decimals, and the parsed value is truncated, so "12.7"
                        // looks up holder 12.
                        _m = db._holder((int) Double.parseDouble(_key));
                        continue;
                    case 16:
                        state = 21;
                        // An empty map from _holder means no such holder.
                        if (_m.getSize() == 0) {
                            state = 18;
                        }
                        continue;
                    case 18:
                        state = 21;
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 21:
                        state = 22;
                        _r = new Map();
                        // The local record carries HasPhoto, PrintCount and LastPrinted, but not
                        // DeptId or Notes, unlike the list built by _loadrecords.
                        _r = db._recordfromholder(_m, (byte[]) Common.Null);
                        _r.Put("HasPhoto", db._nz(_m.Get("has_photo")).equals("1"));
                        _r.Put("PrintCount", db._nz(_m.Get("print_count")));
                        _r.Put("LastPrinted", db._nz(_m.Get("last_printed")));
                        Common.ReturnFromResumableSub(this, _r);
                        return;
                    case 22:
                        // external source: look the key up in the full record list
                        state = 23;
                        // This loads every record with no search, department 0, all statuses and
                        // no forced refresh, so a cache that is current for this source is reused.
                        Common.WaitFor("complete", ba, this, parent._loadrecords("", 0, "All statuses", false));
                        state = 33;
                        return;
                    case 23:
                        state = 32;
                        _r2 = new Map();
                        group14 = _rows;
                        index14 = 0;
                        groupLen14 = group14.getSize();
                        state = 34;
                        continue;
                    case 25:
                        state = 26;
                        continue;
                    case 26:
                        state = 31;
                        // Keys are compared as _nz strings. The first matching record wins if keys
                        // repeat.
                        if (db._nz(_r2.Get("_key")).equals(_key)) {
                            state = 28;
                        }
                        continue;
                    case 28:
                        state = 31;
                        Common.ReturnFromResumableSub(this, _r2);
                        return;
                    case 31:
                        state = 35;
                        continue;
                    case 32:
                        state = -1;
                        Common.ReturnFromResumableSub(this, _none);
                        return;
                    case 33:
                        state = 23;
                        _rows = (List) result[0];
                        continue;
                    case 34:
                        state = 32;
                        if (index14 < groupLen14) {
                            state = 25;
                            _r2 = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(),
                                    (java.util.Map) group14.Get(index14));
                        }
                        continue;
                    case 35:
                        state = 34;
                        index14++;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Runs a "restore" database job for the given archived ids and returns the job map (ok, value,
     * error). Local sources and unwritable external sources get a refusal map instead, with ok
     * false and value Null.
     */
    public static class ResumableSub_RestoreArchived extends BA.ResumableSub {
        datasource parent;
        List _ids;
        Map _job;
        boolean _ok = false;
        List _res = null;

        public ResumableSub_RestoreArchived(datasource parent, List ids) {
            this.parent = parent;
            _ids = ids;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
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
                                // Only a writable external source goes on to run the job.
                                if (!parent._islocal()) {
                                    if (parent._canwrite()) {
                                        continue;
                                    }
                                }
                                state = 3;
                                continue;
                            case 3:
                                {
                                    state = 6;
                                    Object[] args = new Object[6];
                                    args[0] = "ok";
                                    args[1] = false;
                                    args[2] = "value";
                                    args[3] = Common.Null;
                                    args[4] = "error";
                                    String name = parent._name();
                                    // For example, a source named Staff yields "Staff" can't be
                                    // written to (reason). The parenthesised reason is added only
                                    // for external sources.
                                    args[5] = "\"" + name + "\"" + " can't be written to"
                                            + BA.ObjectToString(parent._islocal() ? ""
                                            : " (" + parent._writereason() + ")");
                                    Common.ReturnFromResumableSub(this, Common.createMap(args));
                                    return;
                                }
                            case 6:
                                {
                                    state = 7;
                                    Object[] args = new Object[11];
                                    // These eleven values go to the job as a positional list, so
                                    // their order is part of what the restore job reads.
                                    args[0] = db._nz(parent._source.Get("driver"));
                                    args[1] = db._nz(parent._source.Get("url"));
                                    args[2] = db._nz(parent._source.Get("username"));
                                    args[3] = db._nz(parent._source.Get("password"));
                                    args[4] = db._nz(parent._source.Get("query"));
                                    args[5] = parent._keyfield();
                                    args[6] = archive._filepath();
                                    // Path of the local database file inside db._datadir.
                                    args[7] = File.Combine(db._datadir, "garmedor.db");
                                    args[8] = parent._sourceid();
                                    args[9] = _ids.getObject();
                                    args[10] = db._currentuser();
                                    Common.WaitFor("complete", ba, this,
                                            parent._dbjob("restore", Common.ArrayToList(args)));
                                    state = 17;
                                    return;
                                }
                            case 7:
                                state = 16;
                                if (_ok) {
                                    state = 9;
                                }
                                continue;
                            case 9:
                                state = 10;
                                continue;
                            case 10:
                                state = 15;
                                // Errors in the follow-up work (audit entry, main._afterrestore)
                                // are caught and logged. The job map is still returned with ok
                                // true.
                                catchState = 14;
                                state = 12;
                                continue;
                            case 12:
                                // value: restored count, count left in the archive, -, restored keys
                                state = 15;
                                catchState = 14;
                                _res = new List();
                                _res = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                        (java.util.List) _job.Get("value"));
                                audit._rec("Archive", "Restored", BA.ObjectToString(_res.Get(0)) + " people",
                                        parent._name() + ": " + BA.ObjectToString(_res.Get(1))
                                        + " left in the archive");
                                // The restored count is passed as an int, together with the list
                                // of restored keys from position 3 of value.
                                main._afterrestore(parent._sourceid(), (int) BA.ObjectToNumber(_res.Get(0)),
                                        (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                        (java.util.List) _res.Get(3)));
                                continue;
                            case 14:
                                state = 15;
                                catchState = 0;
                                Common.LogImpl("014680075",
                                        "After restore: " + Common.LastException(ba).getMessage(), 0);
                                continue;
                            case 15:
                                state = 16;
                                catchState = 0;
                                continue;
                            case 16:
                                state = -1;
                                Common.ReturnFromResumableSub(this, _job);
                                return;
                            case 17:
                                state = 7;
                                _job = (Map) result[0];
                                _ok = BA.ObjectToBoolean(_job.Get("ok"));
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    // catchState 0 means the failure happened outside the guarded block, so it is
                    // rethrown to the caller.
                    if (catchState == 0) {
                        throw e;
                    }
                    // Execution resumes at the handler state. LastException is set so the handler
                    // can log the message.
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }
}
