package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;

/**
 * Holds one data source: its connection settings in _source, a cache of loaded rows and the known
 * column names. Its long-running steps are resumable subs that wait on engine jobs.
 */
public class datasource extends B4AClass.ImplB4AClass implements BA.SubDelegator{

 public anywheresoftware.b4a.keywords.Common __c = null;
/**
 * The keys read from this map are driver, url, username and password, plus query. Each value goes
 * through _nz before it is sent to the engine.
 */
public anywheresoftware.b4a.objects.collections.Map _source = null;
/**
 * A list of row maps, each matched by its "_key" entry. DeleteRecords removes rows from it in
 * place.
 */
public anywheresoftware.b4a.objects.collections.List _cache = null;
/**
 * When this list is empty, AddDateColumns reloads the field names after adding columns.
 */
public anywheresoftware.b4a.objects.collections.List _sourcecolumns = null;
/**
 * Only while this is true does a "fetch" job call _downloadstep during polling and _pullpartial
 * once the job is done.
 */
public boolean _downloading = false;
public com.elranex.garmedor.main _main = null;
public com.elranex.garmedor.archive _archive = null;
public com.elranex.garmedor.audit _audit = null;
public com.elranex.garmedor.db _db = null;
public com.elranex.garmedor.ui _ui = null;

// Adds missing IssueDate / ExpiryDate columns, then reloads the field names if none are known yet.
public static class ResumableSub_AddDateColumns extends BA.ResumableSub {
    public ResumableSub_AddDateColumns(com.elranex.garmedor.datasource parent) {
        this.parent = parent;
    }
    com.elranex.garmedor.datasource parent;
    boolean _needissue = false;
    boolean _needexpiry = false;
    String _err1 = "";
    String _err2 = "";
    anywheresoftware.b4a.objects.collections.List _names = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
            Common.ReturnFromResumableSub(this,null);return;
            case 0:
                this.state = 1;
                // Both checks run before any column is added. An empty field name means that
                // column is treated as missing.
                _needissue = parent._issuefield().equals("");
                _needexpiry = parent._expiryfield().equals("");
                 if (true) break;
            case 1:
                this.state = 10;
                if (_needissue) { 
                    this.state = 3;
                }if (true) break;
            case 3:
                this.state = 4;
                Common.WaitFor("complete", ba, this, parent._addcolumn("IssueDate"));
                this.state = 23;
                return;
            case 4:
                this.state = 9;
                // If adding IssueDate fails, its message is returned straight away and ExpiryDate
                // is not attempted.
                if (_err1.equals("") == false) { 
                    this.state = 6;
                }if (true) break;
            case 6:
                this.state = 9;
                if (true) {
                    Common.ReturnFromResumableSub(this,_err1);return;
                }
                 if (true) break;
            case 9:
                this.state = 10;
                 if (true) break;
            case 10:
                this.state = 19;
                if (_needexpiry) { 
                    this.state = 12;
                }if (true) break;
            case 12:
                this.state = 13;
                Common.WaitFor("complete", ba, this, parent._addcolumn("ExpiryDate"));
                this.state = 24;
                return;
            case 13:
                this.state = 18;
                if (_err2.equals("") == false) { 
                    this.state = 15;
                }if (true) break;
            case 15:
                this.state = 18;
                if (true) {
                    Common.ReturnFromResumableSub(this,_err2);return;
                }
                 if (true) break;
            case 18:
                this.state = 19;
                 if (true) break;
            case 19:
                this.state = 22;
                // Field names are reloaded only when none are known. A list that already has
                // entries is left as it is.
                if (parent._sourcecolumns.getSize() == 0) { 
                    this.state = 21;
                }if (true) break;
            case 21:
                this.state = 22;
                Common.WaitFor("complete", ba, this, parent._loadfieldnames());
                this.state = 25;
                return;
            case 22:
                this.state = -1;
                if (true) {
                    // An empty string means both columns are present or were added.
                    Common.ReturnFromResumableSub(this,"");return;
                }
                if (true) break;
            case 23:
                this.state = 4;
                _err1 = (String) result[0];
                ;
                 if (true) break;

            case 24:
                this.state = 13;
                _err2 = (String) result[0];
                ;
                 if (true) break;

            case 25:
                this.state = 22;
                _names = (anywheresoftware.b4a.objects.collections.List) result[0];
                ;
                 if (true) break;
            }
        }
    }
}public static class ResumableSub_ArchiveSite extends BA.ResumableSub {
    /**
     * Archives the rows of one site through an "archive" job, then writes an audit entry and
     * notifies main. If _archiveproblem gives a reason, no job starts.
     */
    public ResumableSub_ArchiveSite(com.elranex.garmedor.datasource parent,String _site,String _note) {
        this.parent = parent;
        this._site = _site;
        this._note = _note;
    }
    com.elranex.garmedor.datasource parent;
    String _site;
    String _note;
    String _why = "";
    anywheresoftware.b4a.objects.collections.Map _job = null;
    boolean _ok = false;
    anywheresoftware.b4a.objects.collections.List _res = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
        try {
            switch (state) {
                case -1:
            Common.ReturnFromResumableSub(this,null);return;
            case 0:
                this.state = 1;
                _why = parent._archiveproblem();
                 if (true) break;
            case 1:
                this.state = 6;
                if (_why.equals("") == false) { 
                    this.state = 3;
                }if (true) break;
            case 3:
                this.state = 6;
                if (true) {
                    // This map has the same ok/value/error shape as a DbJob result, so callers can
                    // handle both the same way.
                    Common.ReturnFromResumableSub(this,anywheresoftware.b4a.keywords.Common.createMap(new Object[] {"ok",(Object)(Common.False),"value",(Object)(Common.Null),"error",(Object)(_why)}));return;
                }
                 if (true) break;
            case 6:
                this.state = 7;
                // A positional argument list, so the order matters to the receiver. It holds the
                // five source settings, then the key and site fields, site, archive file, local
                // database path, source id, name, note and user.
                Common.WaitFor("complete", ba, this, parent._dbjob("archive",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[] {(Object)(parent._db._nz(parent._source.Get((Object)("driver")))),(Object)(parent._db._nz(parent._source.Get((Object)("url")))),(Object)(parent._db._nz(parent._source.Get((Object)("username")))),(Object)(parent._db._nz(parent._source.Get((Object)("password")))),(Object)(parent._db._nz(parent._source.Get((Object)("query")))),(Object)(parent._keyfield()),(Object)(parent._sitefield()),(Object)(_site),(Object)(parent._archive._filepath()),(Object)(Common.File.Combine(parent._db._datadir,"garmedor.db")),(Object)(parent._sourceid()),(Object)(parent._name()),(Object)(_note),(Object)(parent._db._currentuser())})));
                this.state = 17;
                return;
            case 7:
                this.state = 16;
                if (_ok) { 
                    this.state = 9;
                }if (true) break;
            case 9:
                this.state = 10;
                if (true) break;
            case 10:
                this.state = 15;
                // Errors in the audit or the main callback are only logged. The job map is still
                // returned with ok true, because the archive itself succeeded.
                this.catchState = 14;
                this.state = 12;
                if (true) break;
            case 12:
                this.state = 15;
                this.catchState = 14;
                _res = new anywheresoftware.b4a.objects.collections.List();
                // On success the value is a list. Index 0 is the count reported as moved, and
                // index 2 is passed to _afterarchive as an int.
                _res = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_job.Get((Object)("value"))));
                // An empty site is recorded as "(no site)". The note is added after " - " only
                // when it is not empty.
                parent._audit._rec("Archive","Site archived",BA.ObjectToString((_site.equals("") ? "(no site)" : _site)),parent._name()+": "+BA.ObjectToString(_res.Get((int) (0)))+" people moved to the archive"+BA.ObjectToString((_note.equals("") ? "" : " - "+_note)));
                parent._main._afterarchive(parent._sourceid(),_site,(int) (BA.ObjectToNumber(_res.Get((int) (2)))));
                 if (true) break;
            case 14:
                this.state = 15;
                this.catchState = 0;
                Common.LogImpl("014614541","After archive: "+Common.LastException(ba).getMessage(),0);
                 if (true) break;
            case 15:
                this.state = 16;
                this.catchState = 0;
                 if (true) break;
            case 16:
                this.state = -1;
                if (true) {
                    Common.ReturnFromResumableSub(this,_job);return;
                }
                 if (true) break;
            case 17:
                this.state = 7;
                _job = (anywheresoftware.b4a.objects.collections.Map) result[0];
                ;
                _ok = BA.ObjectToBoolean(_job.Get((Object)("ok")));
                 if (true) break;
            }
        } 
       catch (Exception e) {
            // A catchState of 0 means no try block is active, so the exception goes to the caller.
            // Otherwise the sub resumes at the catch state with the exception stored as
            // LastException.
            if (this.catchState == 0)
                throw e;
            this.state = this.catchState;
			ba.setLastException(e);}
        }
    }
}
// Starts a database job in the engine, polls until it is done and returns a map with ok, value and error.
public static class ResumableSub_DbJob extends BA.ResumableSub {
    public ResumableSub_DbJob(com.elranex.garmedor.datasource parent,String _op,anywheresoftware.b4a.objects.collections.List _args) {
        this.parent = parent;
        this._op = _op;
        this._args = _args;
    }
    com.elranex.garmedor.datasource parent;
    String _op;
    anywheresoftware.b4a.objects.collections.List _args;
    boolean _writes = false;
    int _id = 0;
    boolean _finished = false;
    int _polls = 0;
    boolean _openedbox = false;
    Map _res = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
        try {
            switch (state) {
                case -1:
            Common.ReturnFromResumableSub(this,null);return;
            case 0:
                this.state = 1;
                // These ops change data. The same flag goes to both _activitybegin and
                // _activityend so the two calls match.
                _writes = _op.equals("save") || _op.equals("delete") || _op.equals("addcolumn") || _op.equals("insertmany") || _op.equals("archive") || _op.equals("restore");
                parent._main._activitybegin(_writes);
                // The returned id identifies this job in the later dbDone and dbResult calls.
                _id = (int) (BA.ObjectToNumber(parent._main._eng.RunMethod("dbStart",new Object[] {(Object)(_op),_args.getObject()})));
                _finished = Common.False;
                _polls = 0;
                _openedbox = Common.False;
                 if (true) break;
            case 1:
                this.state = 20;
                if (_finished == Common.False) { 
                    this.state = 3;
                }if (true) break;
            case 3:
                this.state = 4;
                // The job is checked every 30 ms.
                Common.Sleep(ba, this, 30);
                this.state = 38;
                return;
            case 4:
                this.state = 19;
                // _polls goes up after each dbDone, so these checks first run at poll 10 and then
                // every 10 polls, about every 300 ms. They are skipped once the job has finished.
                if (_finished == Common.False && _polls % 10==0) { 
                    this.state = 6;
                }if (true) break;
            case 6:
                this.state = 7;
                if (true) break;
            case 7:
                this.state = 12;
                if (parent._copyprogress()) { 
                    this.state = 9;
                }if (true) break;
            case 9:
                this.state = 12;
                // This flag stays set once the progress box has shown. The box is then closed
                // after the job, even if later checks return false.
                _openedbox = Common.True;
                 if (true) break;
            case 12:
                this.state = 13;
                if (true) break;
            case 13:
                this.state = 18;
                if (_op.equals("fetch") && parent._downloading) { 
                    this.state = 15;
                }if (true) break;
            case 15:
                this.state = 18;
                parent._downloadstep();
                 if (true) break;
            case 18:
                this.state = 19;
                 if (true) break;
            case 19:
                this.state = 1;
                 if (true) break;
            case 20:
                this.state = 25;
                // A download fetch gets one last _pullpartial after the job completes.
                if (_op.equals("fetch") && parent._downloading) { 
                    this.state = 22;
                }if (true) break;
            case 22:
                this.state = 25;
                parent._pullpartial();
                 if (true) break;
            case 25:
                this.state = 26;
                if (true) break;
            case 26:
                this.state = 31;
                if (_openedbox) { 
                    this.state = 28;
                }if (true) break;
            case 28:
                this.state = 31;
                parent._closecopyprogress();
                 if (true) break;
            case 31:
                this.state = 32;
                _res = new Map();
                // The defaults are ok false and an empty error. Callers always get all three keys.
                _res = Common.createMap(new Object[] {"ok",(Object)(Common.False),"value",(Object)(Common.Null),"error",(Object)("")});
                 if (true) break;
            case 32:
                this.state = 37;
                this.catchState = 36;
                this.state = 34;
                if (true) break;
            case 34:
                this.state = 37;
                this.catchState = 36;
                _res.Put((Object)("value"),parent._main._eng.RunMethod("dbResult",new Object[] {(Object)(_id)}));
                // ok is set only after dbResult returns, so if dbResult throws, ok stays false and
                // the error is filled in.
                _res.Put((Object)("ok"),(Object)(Common.True));
                 if (true) break;
            case 36:
                this.state = 37;
                this.catchState = 0;
                // The "java.lang.RuntimeException: " prefix is removed so only the engine's
                // message is shown.
                _res.Put((Object)("error"),(Object)(Common.LastException(ba).getMessage().replace("java.lang.RuntimeException: ","")));
                 if (true) break;
            case 37:
                this.state = -1;
                this.catchState = 0;
                // This is reached on both success and failure, with an empty error on success, so
                // every _activitybegin is matched.
                parent._main._activityend(_writes,BA.ObjectToString(_res.Get((Object)("error"))));
                if (true) {
                    Common.ReturnFromResumableSub(this,_res);return;
                }
                if (true) break;
            case 38:
                this.state = 4;
                _finished = BA.ObjectToBoolean(parent._main._eng.RunMethod("dbDone",new Object[] {(Object)(_id)}));
                _polls++;
                 if (true) break;
            }
        } 
       catch (Exception e) {
            if (this.catchState == 0)
                throw e;
            this.state = this.catchState;
			ba.setLastException(e);}
        }
    }
}public static class ResumableSub_DeleteRecords extends BA.ResumableSub {
    /**
     * Deletes the given keys, either queued in the outbox or run now as a "delete" job. It then
     * drops the keys from the cache and the photo store, audits the delete and returns "" or an
     * error message.
     */
    public ResumableSub_DeleteRecords(com.elranex.garmedor.datasource parent,anywheresoftware.b4a.objects.collections.List _keys) {
        this.parent = parent;
        this._keys = _keys;
    }
    com.elranex.garmedor.datasource parent;
    anywheresoftware.b4a.objects.collections.List _keys;
    anywheresoftware.b4a.objects.collections.List _send = null;
    String _k0 = "";
    anywheresoftware.b4a.objects.collections.Map _job = null;
    boolean _ok = false;
    int _i = 0;
    anywheresoftware.b4a.objects.collections.Map _c = null;
    String _k = "";
    anywheresoftware.b4a.BA.IterableList group3;
    int index3;
    int groupLen3;
    int step17;
    int limit17;
    anywheresoftware.b4a.BA.IterableList group21;
    int index21;
    int groupLen21;

@Override
public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
        try {
            switch (state) {
                case -1:
            Common.ReturnFromResumableSub(this,null);return;
            case 0:
                this.state = 1;
                _send = new anywheresoftware.b4a.objects.collections.List();
                _send.Initialize();
                 if (true) break;
            case 1:
                this.state = 4;
                group3 = _keys;
                index3 = 0;
                groupLen3 = group3.getSize();
                this.state = 34;
                 if (true) break;
            case 3:
                this.state = 35;
                // The engine gets the row keys from _rowkeyfor. The cache and photo updates below
                // use the original keys.
                _send.Add((Object)(parent._rowkeyfor(_k0)));
                 if (true) break;
            case 4:
                this.state = 21;
                // When queued, the delete is stored in the outbox rather than run now. The cache
                // and photos are still updated right away.
                if (parent._queued()) { 
                    this.state = 6;
                }else {
                    this.state = 14;
                }if (true) break;
            case 6:
                this.state = 7;
                if (true) break;
            case 7:
                this.state = 12;
                this.catchState = 11;
                this.state = 9;
                if (true) break;
            case 9:
                this.state = 12;
                this.catchState = 11;
                parent._main._eng.RunMethod("outboxAdd",new Object[] {(Object)(parent._sourceid()),(Object)("delete"),(Object)(""),(Object)(""),(Object)(Common.Null),(Object)(Common.Null),(Object)(_send.getObject()),(Object)("delete "+BA.NumberToString(_keys.getSize())+BA.ObjectToString((_keys.getSize()==1 ? " person" : " people")))});
                 if (true) break;
            case 11:
                this.state = 12;
                this.catchState = 0;
                // If adding to the outbox fails, its message is returned and the cache is left as
                // it was.
                Common.ReturnFromResumableSub(this,Common.LastException(ba).getMessage());return;
            case 12:
                this.state = 21;
                this.catchState = 0;
                if (true) break;
            case 14:
                this.state = 15;
                Common.WaitFor("complete", ba, this, parent._dbjob("delete",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[] {(Object)(parent._db._nz(parent._source.Get((Object)("driver")))),(Object)(parent._db._nz(parent._source.Get((Object)("url")))),(Object)(parent._db._nz(parent._source.Get((Object)("username")))),(Object)(parent._db._nz(parent._source.Get((Object)("password")))),(Object)(parent._db._nz(parent._source.Get((Object)("query")))),(Object)(parent._keyfield()),(Object)(_send.getObject())})));
                this.state = 36;
                return;
            case 15:
                this.state = 20;
                if (_ok==Common.False) { 
                    this.state = 17;
                }if (true) break;
            case 17:
                this.state = 20;
                if (true) {
                    // If the job fails, its error is returned and the cache and photos are not
                    // changed.
                    Common.ReturnFromResumableSub(this,_job.Get((Object)("error")));return;
                }
                 if (true) break;
            case 20:
                this.state = 21;
                 if (true) break;
            case 21:
                this.state = 30;
                step17 = -1;
                limit17 = (int) (0);
                // The cache is walked from the last index down to 0, so RemoveAt does not shift
                // rows that are still to be checked. With 3 rows the order is 2, 1, 0.
                _i = (int) (parent._cache.getSize()-1);
                this.state = 37;
                 if (true) break;
            case 23:
                this.state = 24;
                _c = new anywheresoftware.b4a.objects.collections.Map();
                _c = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(parent._cache.Get(_i)));
                 if (true) break;
            case 24:
                this.state = 29;
                if (_keys.IndexOf((Object)(parent._db._nz(_c.Get((Object)("_key")))))>=0) { 
                    this.state = 26;
                }if (true) break;
            case 26:
                this.state = 29;
                parent._cache.RemoveAt(_i);
                 if (true) break;
            case 29:
                this.state = 38;
                 if (true) break;
            case 30:
                this.state = 33;
                group21 = _keys;
                index21 = 0;
                groupLen21 = group21.getSize();
                this.state = 39;
                 if (true) break;
            case 32:
                this.state = 40;
                // Null photo bytes are stored for every requested key, whether or not a matching
                // row was in the cache.
                parent._db._setcachedphoto(parent._sourceid(),_k,(byte[])(Common.Null));
                 if (true) break;
            case 33:
                this.state = -1;
                // The key text in the audit is cut to 500 characters. "person" is used only when
                // exactly one key is given.
                parent._audit._rec("Cardholders","Deleted",BA.NumberToString(_keys.getSize())+BA.ObjectToString((_keys.getSize()==1 ? " person" : " people")),parent._name()+": keys "+parent._db._cut(parent._ui._nz(_keys.getObject()),(int) (500)));
                if (true) {
                    // An empty key list still sends the delete and records "0 people".
                    Common.ReturnFromResumableSub(this,"");return;
                }
                if (true) break;
            case 34:
                this.state = 4;
                if (index3 < groupLen3) {
                    this.state = 3;
                    _k0 = BA.ObjectToString(group3.Get(index3));}
                if (true) break;
            case 35:
                this.state = 34;
                index3++;
                if (true) break;
            case 36:
                this.state = 15;
                _job = (anywheresoftware.b4a.objects.collections.Map) result[0];
                ;
                _ok = BA.ObjectToBoolean(_job.Get((Object)("ok")));
                 if (true) break;
            case 37:
                this.state = 30;
                if ((step17 > 0 && (_i <= limit17)) || (step17 < 0 && (_i >= limit17))) { 
                    this.state = 23;
                }if (true) break;
            case 38:
                this.state = 37;
                _i = _i + step17 ;
                 if (true) break;
            case 39:
                this.state = 33;
                if (index21 < groupLen21) {
                    this.state = 32;
                    _k = BA.ObjectToString(group21.Get(index21));}
                if (true) break;
            case 40:
                this.state = 39;
                index21++;
                if (true) break;
            }
        } 
       catch (Exception e) {
            if (this.catchState == 0)
                throw e;
            this.state = this.catchState;
			ba.setLastException(e);}
        }
    }
}
}
