package com.elranex.garmedor;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;

public class datasource extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public Common __c = null;
    public main _main = null;
    public db _db = null;

    // Marks a record active or inactive by writing its Status column, or the column that
    // ActiveFieldOf picks when there is none; resumes with "" on success or an error text.
    public static class ResumableSub_SetActive extends BA.ResumableSub {
        datasource parent;
        String _key;
        Map _rec;
        boolean _active;
        List _fields = null;
        String _target = "";
        String _f = "";
        String _value = "";
        Map _m = null;
        String _f2 = "";
        String _err;
        BA.IterableList group4;
        int index4;
        int groupLen4;
        BA.IterableList group13;
        int index13;
        int groupLen13;

        public ResumableSub_SetActive(datasource parent, String key, Map rec, boolean active) {
            this.parent = parent;
            _key = key;
            _rec = rec;
            _active = active;
        }

        @Override
        public void resume(final BA ba, final Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        this.state = 1;
                        continue;
                    case 1:
                        this.state = 6;
                        // A read-only source returns before any field lookup, and the reason is
                        // part of the message.
                        if (!parent._canwrite()) {
                            this.state = 3;
                        }
                        continue;
                    case 3:
                        this.state = 6;
                        Common.ReturnFromResumableSub(this, "this data source is read-only: " + parent._writereason());
                        return;
                    case 6:
                        this.state = 7;
                        _fields = new List();
                        _fields = parent._writablefields();
                        _target = "";
                        continue;
                    case 7:
                        // first pass over the writable fields: look for a Status column
                        this.state = 16;
                        group4 = _fields;
                        index4 = 0;
                        // The size is read once, before the loop, and the index is compared
                        // against that number.
                        groupLen4 = group4.getSize();
                        this.state = 37;
                        continue;
                    case 9:
                        this.state = 10;
                        continue;
                    case 10:
                        this.state = 15;
                        // There is no break, so if several fields match Status ignoring case, the
                        // last one wins. The field's own spelling is kept as the target.
                        if (_f.equalsIgnoreCase("Status")) {
                            this.state = 12;
                        }
                        continue;
                    case 12:
                        this.state = 15;
                        _target = _f;
                        continue;
                    case 15:
                        this.state = 38;
                        continue;
                    case 16:
                        this.state = 17;
                        _value = "";
                        continue;
                    case 17:
                        this.state = 32;
                        if (!_target.equals("")) {
                            this.state = 19;
                        } else {
                            this.state = 21;
                        }
                        continue;
                    case 19:
                        this.state = 32;
                        _value = BA.ObjectToString(_active ? "Active" : "Inactive");
                        continue;
                    case 21:
                        this.state = 22;
                        _m = new Map();
                        _m.Initialize();
                        continue;
                    case 22:
                        // second pass: collect the field names so ActiveFieldOf can pick one
                        this.state = 25;
                        group13 = _fields;
                        index13 = 0;
                        groupLen13 = group13.getSize();
                        this.state = 39;
                        continue;
                    case 24:
                        this.state = 40;
                        // Only the keys matter here; the values are all empty. Duplicate field
                        // names collapse into one key.
                        _m.Put(_f2, "");
                        continue;
                    case 25:
                        this.state = 26;
                        _target = parent._activefieldof(_m);
                        continue;
                    case 26:
                        this.state = 31;
                        // This also covers an empty writable-field list: the map is then empty,
                        // and an empty answer ends with the error below.
                        if (_target.equals("")) {
                            this.state = 28;
                        }
                        continue;
                    case 28:
                        this.state = 31;
                        Common.ReturnFromResumableSub(this, "the data source has no Status or Active column the app can write");
                        return;
                    case 31:
                        this.state = 32;
                        // The written value is built from the record's current value in the chosen
                        // column together with the requested state, rather than a fixed text.
                        _value = parent._yesnolike(db._nz(_rec.Get(_target)), _active);
                        continue;
                    case 32:
                        this.state = 33;
                        // Only the one target column is sent, and the loaded record goes along as
                        // the original. The result comes back in state 41 as the error text.
                        Common.WaitFor("complete", ba, this, parent._saverecord(_key, Common.createMap(new Object[] {_target, _value}), _rec));
                        this.state = 41;
                        return;
                    case 33:
                        this.state = 36;
                        if (_err.equals("")) {
                            this.state = 35;
                        }
                        continue;
                    case 35:
                        this.state = 36;
                        // The in-memory record changes only after the save reports no error; on
                        // failure it keeps its old values.
                        _rec.Put(_target, _value);
                        // Status is always set to the Active or Inactive text, even when the saved
                        // column was a different one, so readers of "Status" see the new state.
                        // Map keys are case-sensitive, so a column such as "STATUS" leaves both
                        // keys in the record.
                        _rec.Put("Status", _active ? "Active" : "Inactive");
                        continue;
                    case 36:
                        this.state = -1;
                        Common.ReturnFromResumableSub(this, _err);
                        return;
                    case 37:
                        this.state = 16;
                        if (index4 < groupLen4) {
                            this.state = 9;
                            _f = BA.ObjectToString(group4.Get(index4));
                        }
                        continue;
                    case 38:
                        this.state = 37;
                        index4++;
                        continue;
                    case 39:
                        this.state = 25;
                        if (index13 < groupLen13) {
                            this.state = 24;
                            _f2 = BA.ObjectToString(group13.Get(index13));
                        }
                        continue;
                    case 40:
                        this.state = 39;
                        index13++;
                        continue;
                    case 41:
                        this.state = 33;
                        _err = (String) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    // Checks a source definition; resumes with "" for local sources, "OK:<count>" on success,
    // or an error text.
    public static class ResumableSub_Test extends BA.ResumableSub {
        datasource parent;
        Map _src;
        String _kind = "";
        main._dbresult _res;
        Map _job;
        boolean _ok = false;

        public ResumableSub_Test(datasource parent, Map src) {
            this.parent = parent;
            _src = src;
        }

        @Override
        public void resume(final BA ba, final Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        this.state = 1;
                        _kind = db._nz(_src.Get("kind"));
                        continue;
                    case 1:
                        this.state = 4;
                        // A missing kind counts as local. Both cases resume with "" rather than
                        // "OK:", so callers must treat "" as nothing to test.
                        if (_kind.equals("local") || _kind.equals("")) {
                            this.state = 3;
                        }
                        continue;
                    case 3:
                        this.state = 4;
                        Common.ReturnFromResumableSub(this, "");
                        return;
                    case 4:
                        this.state = 13;
                        // Kind names are compared case-sensitively. "JDBC", for example, falls
                        // through to "Unknown source type".
                        if (_kind.equals("jrdc2")) {
                            this.state = 6;
                        }
                        continue;
                    case 6:
                        this.state = 7;
                        Common.WaitFor("complete", ba, this, parent._rdcquery(db._nz(_src.Get("url")), db._nz(_src.Get("query"))));
                        this.state = 23;
                        return;
                    case 7:
                        this.state = 12;
                        // An uninitialized result is the only sign of no reply. A reply with zero
                        // rows still gives "OK:0".
                        if (!_res.IsInitialized) {
                            this.state = 9;
                        }
                        continue;
                    case 9:
                        this.state = 12;
                        Common.ReturnFromResumableSub(this, "No response from jRDC2 server");
                        return;
                    case 12:
                        this.state = 13;
                        // The number is the count of rows the query returned; no separate count is
                        // requested.
                        Common.ReturnFromResumableSub(this, "OK:" + BA.NumberToString(_res.Rows.getSize()));
                        return;
                    case 13:
                        this.state = 22;
                        if (_kind.equals("jdbc")) {
                            this.state = 15;
                        }
                        continue;
                    case 15:
                        this.state = 16;
                        // The job reads its arguments by position: driver, url, username,
                        // password, query. Reordering this list changes what each one means.
                        Common.WaitFor("complete", ba, this, parent._dbjob("count", Common.ArrayToList(new Object[] {db._nz(_src.Get("driver")), db._nz(_src.Get("url")), db._nz(_src.Get("username")), db._nz(_src.Get("password")), db._nz(_src.Get("query"))})));
                        this.state = 24;
                        return;
                    case 16:
                        this.state = 21;
                        if (!_ok) {
                            this.state = 18;
                        }
                        continue;
                    case 18:
                        this.state = 21;
                        // On failure, the job map's "error" entry is passed on as the result.
                        Common.ReturnFromResumableSub(this, _job.Get("error"));
                        return;
                    case 21:
                        this.state = 22;
                        Common.ReturnFromResumableSub(this, "OK:" + BA.ObjectToString(_job.Get("value")));
                        return;
                    case 22:
                        this.state = -1;
                        Common.ReturnFromResumableSub(this, "Unknown source type");
                        return;
                    case 23:
                        this.state = 7;
                        _res = (main._dbresult) result[0];
                        continue;
                    case 24:
                        this.state = 16;
                        _job = (Map) result[0];
                        // Success is decided only by the job's "ok" entry. "value" is read only
                        // when that entry is true.
                        _ok = BA.ObjectToBoolean(_job.Get("ok"));
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    // Saves the photo bytes back to the source; on failure only shows a toast.
    public static class ResumableSub_WritePhotoBack extends BA.ResumableSub {
        datasource parent;
        String _key;
        byte[] _bytes;
        Map _nooriginal = null;
        String _err;

        public ResumableSub_WritePhotoBack(datasource parent, String key, byte[] bytes) {
            this.parent = parent;
            _key = key;
            _bytes = bytes;
        }

        @Override
        public void resume(final BA ba, final Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    // This sub never calls ReturnFromResumableSub, so a caller that waits gets no
                    // error text. The toast is the only report.
                    case -1:
                        return;
                    case 0:
                        this.state = 1;
                        // An empty map is passed where SetActive passes the loaded record.
                        _nooriginal = new Map();
                        // The bytes always go to a column named "Photo".
                        Common.WaitFor("complete", ba, this, parent._saverecord(_key, Common.createMap(new Object[] {"Photo", _bytes}), _nooriginal));
                        this.state = 7;
                        return;
                    case 1:
                        this.state = 6;
                        if (!_err.equals("")) {
                            this.state = 3;
                        }
                        continue;
                    case 3:
                        this.state = 6;
                        // The toast is the only effect of a failure. The photo is kept on this PC,
                        // and nothing is retried.
                        main._toast("Photo kept on this PC only - could not save it to " + parent._name() + ": " + _err, "error");
                        continue;
                    case 6:
                        this.state = -1;
                        continue;
                    case 7:
                        this.state = 1;
                        _err = (String) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }
}
