/*
 * Builds a JavaFX page that moves everyone at one site out of the live data into an archive, and
 * moves archived people back. `_initialize` builds the layout once, and `_activate` reloads both
 * lists. Every toolbar button raises `_tb_click`, which picks an action by the button's tag.
 * Archiving, loading sites and restoring run as resumable subs that pause on a "complete" event
 * and continue in their `resume` state machine. They share `_sitevalues`/`_sitecounts` (kept
 * index-aligned with `cbSite`), `_filterkeys` (aligned with `cbFilter`), `_rowsource` (filled by
 * `_refreshtable`, read by `_restoreselected`), and the `_busy` and `_loadseq` guards.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

/**
 * Implements BA.SubDelegator so that `callSub` can run the exposed subs by name.
 */
public class pagearchive extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Static, so the sub table is loaded from the class on the first instance and shared by every
     * later instance.
     */
    public static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    /**
     * Creates the FxBA only when this instance has none, and reuses the static sub table. It then
     * runs `_class_globals`, so the field wrappers exist before `_initialize` uses them.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new anywheresoftware.b4j.objects.FxBA("com.elranex.garmedor", "com.elranex.garmedor.pagearchive", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        // In shell mode `_class_globals` is invoked by reflection; otherwise it is raised as an
        // event through the BA.
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", com.elranex.garmedor.pagearchive.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX _fx = null;
public anywheresoftware.b4j.object.JavaObject _rootnode = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbsite = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbfilter = null;
/**
 * Raw site value for each `cbSite` entry; an empty string stands for people without a site and is
 * shown as "(no site)".
 */
public anywheresoftware.b4a.objects.collections.List _sitevalues = null;
public anywheresoftware.b4a.objects.collections.List _sitecounts = null;
public anywheresoftware.b4a.objects.collections.List _filterkeys = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblsource = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblcount = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnarchive = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
public anywheresoftware.b4j.objects.TableViewWrapper _tv = null;
public anywheresoftware.b4a.objects.collections.Map _rowsource = null;
/**
 * True while an archive or restore is running. `_tb_click` ignores every button while it is set,
 * and the archive button stays disabled.
 */
public boolean _busy = false;
/**
 * Incremented by each `_loadsites` run. A run whose captured number no longer matches after its
 * wait drops its result.
 */
public int _loadseq = 0;
public com.elranex.garmedor.main _main = null;
public com.elranex.garmedor.auth _auth = null;
public com.elranex.garmedor.archive _archive = null;
public com.elranex.garmedor.accesssync _accesssync = null;
public com.elranex.garmedor.audit _audit = null;
public com.elranex.garmedor.db _db = null;
public com.elranex.garmedor.diag _diag = null;
public com.elranex.garmedor.licence _licence = null;
public com.elranex.garmedor.printerio _printerio = null;
public com.elranex.garmedor.sharing _sharing = null;
public com.elranex.garmedor.templateio _templateio = null;
public com.elranex.garmedor.ui _ui = null;
public com.elranex.garmedor.updates _updates = null;
public com.elranex.garmedor.httputils2service _httputils2service = null;
/**
 * Reloads the archive synchronously, then starts the live-site load, which fills `cbSite` later
 * when its wait completes.
 */
public String  _activate() throws Exception{
_refresharchive();
_loadsites();
return "";
}
/**
 * Every toolbar button uses the "tb" event prefix, so all clicks reach `_tb_click` and the tag
 * chooses the action. Callers ignore the returned button.
 */
public anywheresoftware.b4j.objects.ButtonWrapper  _addtb(anywheresoftware.b4j.object.JavaObject _bar,String _tag,String _text,String _icon,String _cls) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)(_tag));
_ui._btn(_b,_text,_icon,_cls);
_ui._noshrink(_b.getObject());
_ui._add(_bar.getObject(),_b.getObject());
if (true) return _b;
return null;
}
/**
 * Opens a 560-wide dialog with an empty subtitle to show a message; the result is not used.
 */
public String  _alert(String _title,String _message) throws Exception{
com.elranex.garmedor.dialog _d = null;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,_title,"",(double)(560));
_d._alert(_message);
return "";
}
/**
 * Starts the archive flow. Control returns here at the first wait, or earlier when the flow ends
 * before reaching it.
 */
public void  _archiveselectedsite() throws Exception{
ResumableSub_ArchiveSelectedSite rsub = new ResumableSub_ArchiveSelectedSite(this);
rsub.resume(ba, null);
}
/**
 * Locals are kept as fields so they survive across the wait. `state` selects the case that runs on
 * the next `resume`.
 */
public static class ResumableSub_ArchiveSelectedSite extends BA.ResumableSub {
public ResumableSub_ArchiveSelectedSite(com.elranex.garmedor.pagearchive parent) {
this.parent = parent;
}
com.elranex.garmedor.pagearchive parent;
String _site = "";
int _n = 0;
String _shown = "";
String _who = "";
com.elranex.garmedor.dialog _d = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
anywheresoftware.b4a.objects.collections.Map _job = null;
boolean _ok = false;
anywheresoftware.b4a.objects.collections.List _res = null;
int _moved = 0;
int _nokey = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    // Each `break` falls back to this loop and runs the case named by `state`. A `return` either
    // ends the sub or parks it until the awaited event calls `resume` again.
    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 4;
// The index is -1 when nothing is chosen. The upper bound rejects an index left over after
// `_loadsites` cleared the lists.
if (parent._cbsite.getSelectedIndex()<0 || parent._cbsite.getSelectedIndex()>=parent._sitevalues.getSize()) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
parent._main._toast("Choose a site first","");
if (true) return ;
 if (true) break;
;

case 4:
this.state = 5;
// Site and count are read from the parallel lists by the combo index, so both lists must match the
// combo items one to one.
_site = BA.ObjectToString(parent._sitevalues.Get(parent._cbsite.getSelectedIndex()));
_n = (int) (BA.ObjectToNumber(parent._sitecounts.Get(parent._cbsite.getSelectedIndex())));
_shown = BA.ObjectToString(((_site.equals("") ? (Object)("(no site)") : (Object)(_site))));
// For example, n = 1 gives "1 person" and n = 3 gives "3 people"; this text is reused in the
// question and the save button.
_who = BA.NumberToString(_n)+BA.ObjectToString(((_n==1 ? (Object)(" person") : (Object)(" people"))));
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Archive site",_shown,(double)(580));
// Chr(34) is the double quote, so the site and the live data name appear quoted in the question.
_d._addinfo("Move "+_who+" at "+BA.ObjectToString(parent.__c.Chr((int) (34)))+_shown+BA.ObjectToString(parent.__c.Chr((int) (34)))+" out of "+BA.ObjectToString(parent.__c.Chr((int) (34)))+parent._main._ds._name()+BA.ObjectToString(parent.__c.Chr((int) (34)))+" into the archive?"+anywheresoftware.b4a.keywords.Common.CRLF+anywheresoftware.b4a.keywords.Common.CRLF+"They are removed from the live table (every column and photo is kept in the archive) and stop loading on every PC. Restore the whole site or individual people from this page at any time.",parent.__c.True);
// The field key "note" is the same key read back from the result map when archiving.
_d._addtext("note","Reason / note (optional)","",parent.__c.False,parent.__c.False);
_d._addhint("note","e.g. Contract ended 31/03/2027");
_d._setsavebutton("Archive "+_who,"folder",parent.__c.True);
_r = new anywheresoftware.b4a.objects.collections.Map();
_r = _d._show();

case 5:
this.state = 10;
// An uninitialized result map ends the flow without archiving anything or setting busy.
if (_r.IsInitialized()==parent.__c.False) { 
this.state = 7;
}if (true) break;

case 7:
this.state = 10;
if (true) return ;
if (true) break;

case 10:
this.state = 11;
// Busy is set before the wait, so the archive button is disabled and toolbar clicks are ignored
// until the job returns.
parent._setbusy(parent.__c.True);
parent._main._toast("Archiving "+_shown+"...","");
// Suspends until a "complete" event arrives for the archive call. `resume` then continues at case
// 21 with the job map in result[0]. The note is passed through `_db._nz` first.
parent.__c.WaitFor("complete", ba, this, parent._main._ds._archivesite(_site,parent._db._nz(_r.Get((Object)("note")))));
this.state = 21;
return;
case 21:
this.state = 11;
_job = (anywheresoftware.b4a.objects.collections.Map) result[0];
;
// Busy is cleared before `ok` is checked, so the page is usable again on both success and failure.
parent._setbusy(parent.__c.False);
_ok = BA.ObjectToBoolean(_job.Get((Object)("ok")));

case 11:
this.state = 14;
if (_ok==parent.__c.False) { 
this.state = 13;
}if (true) break;

case 13:
this.state = 14;
// On failure the job's error text is shown, and the lists are not reloaded.
parent._alert("Not archived",BA.ObjectToString(_job.Get((Object)("error"))));
if (true) return ;
 if (true) break;
;

case 14:
this.state = 15;
_res = new anywheresoftware.b4a.objects.collections.List();
// `value` is a list. Index 0 is the number moved and index 2 is the number left behind; index 1 is
// not used here.
_res = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_job.Get((Object)("value"))));
_moved = (int) (BA.ObjectToNumber(_res.Get((int) (0))));
_nokey = (int) (BA.ObjectToNumber(_res.Get((int) (2))));
parent._main._toast("Archived "+BA.NumberToString(_moved)+" from "+_shown,"success");
if (true) break;

case 15:
this.state = 20;
// A positive count of people without a key gets its own alert after the success toast.
if (_nokey>0) { 
this.state = 17;
}if (true) break;

case 17:
this.state = 20;
parent._alert("Some people were left in the live data",BA.NumberToString(_nokey)+" people at "+_shown+" have no "+parent._main._ds._keyfield()+", so they could not be archived safely and are still in the live data.");
 if (true) break;
;

case 20:
this.state = -1;
// Reloading both lists makes the archived site appear in the filter combo, and its people no
// longer count in the live site list.
parent._refresharchive();
parent._loadsites();
if (true) break;

            }
        }
    }
}
/**
 * Empty handler named after the event that every WaitFor in this class waits on.
 */
public void  _complete(anywheresoftware.b4a.objects.collections.Map _job) throws Exception{
}
/**
 * Only creates empty wrappers and resets the flags. The lists and the map are initialized later in
 * `_initialize`.
 */
public String  _class_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
_rootnode = new anywheresoftware.b4j.object.JavaObject();
// sites that still have people in the live data
_cbsite = new anywheresoftware.b4j.objects.ComboBoxWrapper();
// filter over the archived sites
_cbfilter = new anywheresoftware.b4j.objects.ComboBoxWrapper();
// same order as cbSite
_sitevalues = new anywheresoftware.b4a.objects.collections.List();
// Number of people per site, at the same index as the site value.
_sitecounts = new anywheresoftware.b4a.objects.collections.List();
// same order as cbFilter, "sourceId|site" per entry
_filterkeys = new anywheresoftware.b4a.objects.collections.List();
_lblsource = new anywheresoftware.b4j.objects.LabelWrapper();
_lblcount = new anywheresoftware.b4j.objects.LabelWrapper();
_btnarchive = new anywheresoftware.b4j.objects.ButtonWrapper();
_tfsearch = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tv = new anywheresoftware.b4j.objects.TableViewWrapper();
// archive row id -> id of the data source it came from
_rowsource = new anywheresoftware.b4a.objects.collections.Map();
// The page starts idle, with no load started.
_busy = false;
_loadseq = 0;
return "";
}
/**
 * Raised by the "flt" search field. Every text change reruns the archive query.
 */
public String  _flt_textchanged(String _old,String _new) throws Exception{
_refreshtable();
return "";
}
/**
 * Raised by the "fltcb" filter combo. A new filter choice redraws the table.
 */
public String  _fltcb_selectedindexchanged(int _idx,Object _value) throws Exception{
_refreshtable();
return "";
}
/**
 * `innerInitialize` must run first so that `ba` exists and `_class_globals` has created the
 * wrappers used below.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
anywheresoftware.b4j.object.JavaObject _de = null;
anywheresoftware.b4j.objects.LabelWrapper _info = null;
anywheresoftware.b4j.object.JavaObject _bar = null;
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
anywheresoftware.b4j.object.JavaObject _ag = null;
anywheresoftware.b4j.object.JavaObject _tr = null;
anywheresoftware.b4j.object.JavaObject _tbar = null;
anywheresoftware.b4j.object.JavaObject _left = null;
anywheresoftware.b4j.object.JavaObject _right = null;
// These collections must be initialized before `_loadsites`, `_refresharchive` or `_refreshtable`
// run.
_sitevalues.Initialize();
_sitecounts.Initialize();
_filterkeys.Initialize();
_rowsource.Initialize();
_rootnode = _ui._newvbox(14.0);
_de = _ui._card("Archive a site (contract lost)");
_info = _ui._lbl("Moves everyone at the site out of the live data into the archive (garmedor-archive.db in the data folder). They stop loading in Cardholders, Print and the designer on every PC, and can be restored at any time - the whole site, or just the people who come back.","muted");
_info.setWrapText(__c.True);
_ui._add(_de.getObject(),_info.getObject());
_bar = _ui._newhbox(8.0);
_ui._align(_bar.getObject(),"CENTER_LEFT");
// No handler in this class reacts to `cbSite`. Its index is read only when archiving starts.
_cbsite.Initialize(ba,"");
_ui._prefsize(_cbsite.getObject(),420.0,-1.0);
_ui._add(_bar.getObject(),_cbsite.getObject());
// Tagged "archive" for `_tb_click`. It starts disabled until `_loadsites` finds at least one site.
_btnarchive.Initialize(ba,"tb");
_btnarchive.setTag((Object)("archive"));
_ui._btn(_btnarchive,"Archive site...","folder","btn-danger");
_ui._noshrink(_btnarchive.getObject());
_btnarchive.setEnabled(__c.False);
_ui._add(_bar.getObject(),_btnarchive.getObject());
// The "sites" tag makes `_tb_click` reload the live data and then call `_loadsites`.
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)("sites"));
_ui._iconbtn(_b,"refresh","Read the sites again");
_ui._add(_bar.getObject(),_b.getObject());
_ui._add(_de.getObject(),_bar.getObject());
_lblsource = _ui._lbl("","muted small");
_lblsource.setWrapText(__c.True);
_ui._add(_de.getObject(),_lblsource.getObject());
_ui._add(_rootnode.getObject(),_de.getObject());
_ag = _ui._card("Archived people");
_ui._vgrow(_ag.getObject());
_tr = _ui._newhbox(8.0);
_ui._align(_tr.getObject(),"CENTER_LEFT");
// The "flt" prefix routes text changes to `_flt_textchanged`.
_tfsearch.Initialize(ba,"flt");
_tfsearch.setPromptText("Search name, ID, site, note");
_ui._addclass(_tfsearch.getObject(),"search");
_ui._prefsize(_tfsearch.getObject(),280.0,-1.0);
// The "fltcb" prefix routes selection changes to `_fltcb_selectedindexchanged`.
_cbfilter.Initialize(ba,"fltcb");
_ui._prefsize(_cbfilter.getObject(),360.0,-1.0);
_ui._add(_tr.getObject(),_tfsearch.getObject());
_ui._add(_tr.getObject(),_cbfilter.getObject());
_ui._add(_ag.getObject(),_tr.getObject());
_tbar = _ui._newtoolbar();
_left = _ui._newhbox(8.0);
// The tags restore, restoresite, purge and history are the keys matched in `_tb_click`.
_addtb(_left,"restore","Restore selected","undo","btn-primary");
_addtb(_left,"restoresite","Restore whole site","refresh","");
_right = _ui._newhbox(8.0);
_addtb(_right,"purge","Delete from archive","delete","");
_addtb(_right,"history","History","history","");
_ui._add(_tbar.getObject(),_left.getObject());
_ui._add(_tbar.getObject(),_right.getObject());
_ui._add(_ag.getObject(),_tbar.getObject());
_tv.Initialize(ba,"tv");
// Seven visible columns. Each row built by `_refreshtable` carries the archive id as an eighth
// element.
_tv.SetColumns(__c.ArrayToList(new String[]{"Name","Employee ID","Site","From","Archived","By","Note"}));
_ui._smartsort(_tv);
_tv.SetColumnWidth((int) (0),220.0);
_tv.SetColumnWidth((int) (1),120.0);
_tv.SetColumnWidth((int) (2),180.0);
_tv.SetColumnWidth((int) (3),170.0);
_tv.SetColumnWidth((int) (4),150.0);
_tv.SetColumnWidth((int) (5),160.0);
_tv.SetColumnWidth((int) (6),260.0);
// Several rows can be selected, so restore and purge can act on many people at once.
_ui._tablemultiselect(_tv);
_ui._tableplaceholder(_tv,"Nobody is archived.");
_ui._add(_ag.getObject(),_tv.getObject());
_ui._vgrow(_tv.getObject());
_lblcount = _ui._lbl("","muted small");
_ui._add(_ag.getObject(),_lblcount.getObject());
_ui._add(_rootnode.getObject(),_ag.getObject());
return "";
}
/**
 * Starts the site load. Its results arrive in `cbSite` when the wait completes.
 */
public void  _loadsites() throws Exception{
ResumableSub_LoadSites rsub = new ResumableSub_LoadSites(this);
rsub.resume(ba, null);
}
public static class ResumableSub_LoadSites extends BA.ResumableSub {
public ResumableSub_LoadSites(com.elranex.garmedor.pagearchive parent) {
this.parent = parent;
}
com.elranex.garmedor.pagearchive parent;
/**
 * The `_loadseq` value this run claimed, compared again after the wait.
 */
int _myseq = 0;
anywheresoftware.b4a.objects.collections.List _recs = null;
String _why = "";
String _sf = "";
anywheresoftware.b4a.objects.collections.Map _counts = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _s = "";
anywheresoftware.b4a.objects.collections.List _names = null;
String _k = "";
String _k2 = "";
int _n = 0;
BA.IterableList group10;
int index10;
int groupLen10;
BA.IterableList group13;
int index13;
int groupLen13;
BA.IterableList group18;
int index18;
int groupLen18;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
// Example: two quick refreshes start runs 1 and 2. Run 1 resumes with `_myseq` 1 while `_loadseq`
// is 2 and returns, so only run 2 fills the combo.
parent._loadseq = parent._loadseq+1;
_myseq = parent._loadseq;
// The lists are cleared and the button disabled before the wait, so no stale index can be archived
// while records load.
parent._cbsite.getItems().Clear();
parent._sitevalues.Clear();
parent._sitecounts.Clear();
parent._btnarchive.setEnabled(parent.__c.False);
parent._lblsource.setText("Reading the sites of "+BA.ObjectToString(parent.__c.Chr((int) (34)))+parent._main._ds._name()+BA.ObjectToString(parent.__c.Chr((int) (34)))+"...");
// Suspends until "complete". Case 23 takes the record list from result[0].
parent.__c.WaitFor("complete", ba, this, parent._main._ds._loadrecords("",(int) (0),"",parent.__c.False));
this.state = 23;
return;
case 23:
this.state = 1;
_recs = (anywheresoftware.b4a.objects.collections.List) result[0];
;
if (true) break;

case 1:
// a newer load was started in the meantime
this.state = 6;
if (_myseq!=parent._loadseq) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
if (true) return ;
if (true) break;

case 6:
this.state = 7;
// A non-empty problem text replaces the source label and ends the run. The archive button stays
// disabled from the earlier step.
_why = parent._main._ds._archiveproblem();
if (true) break;

case 7:
this.state = 10;
if ((_why).equals("") == false) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 10;
parent._lblsource.setText(_why);
if (true) return ;
 if (true) break;

case 10:
this.state = 11;
// The field name read from each record to get its site.
_sf = parent._main._ds._sitefield();
_counts = new anywheresoftware.b4a.objects.collections.Map();
_counts.Initialize();
if (true) break;

case 11:
this.state = 14;
_r = new anywheresoftware.b4a.objects.collections.Map();
group10 = _recs;
index10 = 0;
groupLen10 = group10.getSize();
this.state = 24;
if (true) break;

case 24:
this.state = 14;
if (index10 < groupLen10) {
this.state = 13;
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group10.Get(index10)));}
if (true) break;

case 13:
this.state = 25;
// Values are trimmed, so "North " and "North" are counted as one site.
_s = parent._db._nz(_r.Get((Object)(_sf))).trim();
// A missing key starts at 0. For example, records with sites A, A, B give {A: 2, B: 1}.
_counts.Put((Object)(_s),(Object)(BA.ObjectToNumber(_counts.GetDefault((Object)(_s),(Object)(0)))+1));
 if (true) break;

case 25:
this.state = 24;
index10++;
if (true) break;

case 14:
this.state = 15;
;
_names = new anywheresoftware.b4a.objects.collections.List();
_names.Initialize();
if (true) break;

case 15:
this.state = 18;
_k = "";
group13 = _counts.Keys();
index13 = 0;
groupLen13 = group13.getSize();
this.state = 26;
if (true) break;

case 26:
this.state = 18;
if (index13 < groupLen13) {
this.state = 17;
_k = BA.ObjectToString(group13.Get(index13));}
if (true) break;

case 17:
this.state = 27;
_names.Add((Object)(_k));
 if (true) break;

case 27:
this.state = 26;
index13++;
if (true) break;

case 18:
this.state = 19;
;
// Case-insensitive ascending sort, so the empty site comes first and appears as "(no site)".
_names.SortCaseInsensitive(parent.__c.True);
if (true) break;

case 19:
this.state = 22;
_k2 = "";
group18 = _names;
index18 = 0;
groupLen18 = group18.getSize();
this.state = 28;
if (true) break;

case 28:
this.state = 22;
if (index18 < groupLen18) {
this.state = 21;
_k2 = BA.ObjectToString(group18.Get(index18));}
if (true) break;

case 21:
this.state = 29;
_n = (int) (BA.ObjectToNumber(_counts.Get((Object)(_k2))));
parent._sitevalues.Add((Object)(_k2));
parent._sitecounts.Add((Object)(_n));
// Example combo text: "North   -   2 people". The raw value goes into `_sitevalues` at the same
// index.
parent._cbsite.getItems().Add((Object)(BA.ObjectToString(((_k2.equals("") ? (Object)("(no site)") : (Object)(_k2))))+"   -   "+BA.NumberToString(_n)+BA.ObjectToString(((_n==1 ? (Object)(" person") : (Object)(" people"))))));
 if (true) break;

case 29:
this.state = 28;
index18++;
if (true) break;

case 22:
this.state = -1;
;
// Reports the number of distinct sites and the total record count.
parent._lblsource.setText("Live data: "+parent._main._ds._name()+"  -  site field "+_sf+"  -  "+BA.NumberToString(_names.getSize())+" sites, "+BA.NumberToString(_recs.getSize())+" people");
// Enabled only when there is a site and no archive or restore is running.
parent._btnarchive.setEnabled((boolean)((_names.getSize()>0 && parent._busy==parent.__c.False)));
if (true) break;

            }
        }
    }
}
/**
 * Runs synchronously: takes the selected ids, asks for confirmation, then purges. Only the archive
 * list is reloaded, not the live sites.
 */
public String  _purgeselected() throws Exception{
anywheresoftware.b4a.objects.collections.List _ids = null;
com.elranex.garmedor.dialog _d = null;
_ids = new anywheresoftware.b4a.objects.collections.List();
_ids.Initialize();
_ids = _selectedids();
// An empty selection shows a hint and skips the dialog.
if (_ids.getSize()==0) { 
_main._toast("Select the people to delete from the archive","");
if (true) return "";
 };
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Delete from archive","",(double)(520));
// A false answer from the confirmation leaves the archive untouched.
if (_d._confirm("Permanently delete "+BA.NumberToString(_ids.getSize())+BA.ObjectToString(((_ids.getSize()==1 ? (Object)(" person") : (Object)(" people"))))+" from the archive?"+anywheresoftware.b4a.keywords.Common.CRLF+anywheresoftware.b4a.keywords.Common.CRLF+"They can't be restored afterwards. Their print history is kept.","Delete",anywheresoftware.b4a.keywords.Common.True)==__c.False) { 
if (true) return "";
 };
_archive._purge(_ids);
_main._toast("Deleted from the archive","success");
_refresharchive();
return "";
}
/**
 * Rebuilds the filter combo from the archived site summaries, keeps the previous choice by its
 * key, and then redraws the table.
 */
public String  _refresharchive() throws Exception{
String _oldkey = "";
Object _recs = null;
int _total = 0;
anywheresoftware.b4a.objects.collections.Map _ar = null;
anywheresoftware.b4a.objects.collections.Map _s = null;
String _site = "";
BA.IterableList group18;
int index18;
int groupLen18;
BA.IterableList group32;
int index32;
int groupLen32;
_oldkey = "";
// Index 0 is the "All" entry with key "", so `_oldkey` stays "" when it was selected.
if (_cbfilter.getSelectedIndex()>0 && _cbfilter.getSelectedIndex()<_filterkeys.getSize()) { 
_oldkey = BA.ObjectToString(_filterkeys.Get(_cbfilter.getSelectedIndex()));};
_cbfilter.getItems().Clear();
_filterkeys.Clear();
_recs = new Object();
// If the archive cannot be read, the error goes into the count label. The filter stays empty and
// the table is not refreshed.
try {
_recs = _archive._sites();
 } 
       catch (Exception e) {
			ba.setLastException(e);
_lblcount.setText("The archive can't be read: "+__c.LastException(ba).getMessage());
if (true) return "";
 };
_total = (int) (0);
_ar = new anywheresoftware.b4a.objects.collections.Map();
group18 = ((BA.IterableList)(_recs));
index18 = 0;
groupLen18 = group18.getSize();
for (; index18 < groupLen18;index18++){
_ar = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group18.Get(index18)));
// Sums the people count of every archived site. For example, sites with 3 and 5 people give 8.
_total = (int) (_total+(double)(Double.parseDouble(_db._nz(_ar.Get((Object)("people"))))));
 }
;
_cbfilter.getItems().Add((Object)("All archived sites   -   "+BA.NumberToString(_total)+BA.ObjectToString(((_total==1 ? (Object)(" person") : (Object)(" people"))))));
// The "All" entry always comes first with key "", which `_refreshtable` and `_restorewholesite`
// treat as no single site.
_filterkeys.Add((Object)(""));
_s = new anywheresoftware.b4a.objects.collections.Map();
group32 = ((BA.IterableList)(_recs));
index32 = 0;
groupLen32 = group32.getSize();
for (; index32 < groupLen32;index32++){
_s = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group32.Get(index32)));
_site = _db._nz(_s.Get((Object)("site")));
_cbfilter.getItems().Add((Object)(BA.ObjectToString(((_site.equals("") ? (Object)("(no site)") : (Object)(_site))))+"   -   "+BA.ObjectToString(_s.Get((Object)("people")))+"   ("+_db._nz(_s.Get((Object)("source_name")))+")"));
// The key is the source id and the site joined by "|", for example "2|North", or "2|" for a blank
// site.
_filterkeys.Add((Object)(BA.ObjectToString(_s.Get((Object)("source_id")))+"|"+_site));
 }
;
// If the old key no longer exists, IndexOf gives -1 and Max turns it into 0, so the filter falls
// back to "All".
_cbfilter.setSelectedIndex((int) (__c.Max(0,_filterkeys.IndexOf((Object)(_oldkey)))));
_refreshtable();
return "";
}
/**
 * Reloads the table for the current filter and search text, and rebuilds the row id to source id
 * map at the same time.
 */
public String  _refreshtable() throws Exception{
int _srcid = 0;
String _site = "";
String _k = "";
Object _recs = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _s = "";
BA.IterableList group17;
int index17;
int groupLen17;
// Both are cleared together, so `_rowsource` only holds ids of rows currently shown.
_tv.getItems().Clear();
_rowsource.Clear();
_srcid = (int) (0);
// A source id of 0 with `_archive._all_sites` is what is passed when "All" is chosen.
_site = _archive._all_sites;
_k = "";
if (_cbfilter.getSelectedIndex()>0 && _cbfilter.getSelectedIndex()<_filterkeys.getSize()) { 
_k = BA.ObjectToString(_filterkeys.Get(_cbfilter.getSelectedIndex()));
 };
// the filter key is "sourceId|site"
if (_k.equals("") == false) { 
// Splits at the first "|". For example, "2|North" gives source 2 and site "North"; anything after
// that first bar stays in the site.
_srcid = (int) (Double.parseDouble(_k.substring((int) (0),_k.indexOf("|"))));
_site = _k.substring((int) (_k.indexOf("|")+1));
 };
_recs = new Object();
try {
// The search text is passed unchanged, so an empty box applies no text filter here.
_recs = _archive._people(_srcid,_site,_tfsearch.getText());
_r = new anywheresoftware.b4a.objects.collections.Map();
group17 = ((BA.IterableList)(_recs));
index17 = 0;
groupLen17 = group17.getSize();
for (; index17 < groupLen17;index17++){
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group17.Get(index17)));
_s = _db._nz(_r.Get((Object)("site")));
// The archive id is appended after the seven column values.
_tv.getItems().Add((Object)(new Object[]{(Object)(_db._nz(_r.Get((Object)("full_name")))),(Object)(_db._nz(_r.Get((Object)("employee_id")))),(Object)(((_s.equals("") ? (Object)("(no site)") : (Object)(_s)))),(Object)(_db._nz(_r.Get((Object)("source_name")))),(Object)(_db._nz(_r.Get((Object)("archived_at")))),(Object)(_db._nz(_r.Get((Object)("archived_by")))),(Object)(_db._nz(_r.Get((Object)("note")))),_r.Get((Object)("id"))}));
// Keyed by the id after `_db._nz`, the same conversion `_restoreselected` uses when it looks ids
// up.
_rowsource.Put((Object)(_db._nz(_r.Get((Object)("id")))),(Object)(_db._nz(_r.Get((Object)("source_id")))));
 }
 } 
       catch (Exception e) {
			ba.setLastException(e);
_lblcount.setText("The archive can't be read: "+__c.LastException(ba).getMessage());
if (true) return "";
 };
// Applies the table's sort again after the items were replaced.
_ui._resorttable(_tv);
_lblcount.setText(BA.NumberToString(_tv.getItems().getSize())+" shown  -  archive file: "+_archive._filepath());
return "";
}
/**
 * `_groups` maps a source id string to a list of archive ids. `_what` is the phrase used in the
 * confirmation, such as "3 people".
 */
public void  _restoregroups(anywheresoftware.b4a.objects.collections.Map _groups,String _what) throws Exception{
ResumableSub_RestoreGroups rsub = new ResumableSub_RestoreGroups(this,_groups,_what);
rsub.resume(ba, null);
}
/**
 * Restores each group with the data source it came from, adds up the restored and left counts, and
 * collects messages for a single alert at the end.
 */
public static class ResumableSub_RestoreGroups extends BA.ResumableSub {
public ResumableSub_RestoreGroups(com.elranex.garmedor.pagearchive parent,anywheresoftware.b4a.objects.collections.Map _groups,String _what) {
this.parent = parent;
this._groups = _groups;
this._what = _what;
}
com.elranex.garmedor.pagearchive parent;
anywheresoftware.b4a.objects.collections.Map _groups;
String _what;
com.elranex.garmedor.dialog _d = null;
int _restored = 0;
int _left = 0;
anywheresoftware.b4a.keywords.StringBuilderWrapper _msgs = null;
String _sk = "";
anywheresoftware.b4a.objects.collections.List _ids = null;
int _sid = 0;
com.elranex.garmedor.datasource _ds = null;
anywheresoftware.b4a.objects.collections.Map _job = null;
boolean _ok = false;
anywheresoftware.b4a.objects.collections.List _res = null;
int _nok = 0;
int _nleft = 0;
String _more = "";
BA.IterableList group22;
int index22;
int groupLen22;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Restore","",(double)(520));
if (true) break;

case 1:
this.state = 6;
// Cancelling ends the sub before busy is set or anything changes.
if (_d._confirm("Move "+_what+" back into the live data?"+anywheresoftware.b4a.keywords.Common.CRLF+anywheresoftware.b4a.keywords.Common.CRLF+"Anyone whose key is already in the live data again is left in the archive.","Restore",parent.__c.False)==parent.__c.False) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
if (true) return ;
 if (true) break;

case 6:
this.state = 7;
;
parent._setbusy(parent.__c.True);
parent._main._toast("Restoring...","");
_restored = (int) (0);
_left = (int) (0);
// Collects one line per problem or extra note across all groups.
_msgs = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_msgs.Initialize();
if (true) break;

case 7:
// one group per data source id
this.state = 24;
_sk = "";
// Cases 31 and 32 form the loop head and the increment over the group keys; case 9 handles one
// group.
group22 = _groups.Keys();
index22 = 0;
groupLen22 = group22.getSize();
this.state = 31;
if (true) break;

case 9:
this.state = 10;
_ids = new anywheresoftware.b4a.objects.collections.List();
_ids = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_groups.Get((Object)(_sk))));
// The key is parsed as a number. The fallback key "0" from `_restoreselected` fails the next
// check.
_sid = (int) (Double.parseDouble(_sk));
if (true) break;

case 10:
this.state = 13;
// A non-positive id, or one with no matching source record, cannot be restored.
if (_sid<=0 || parent._db._sourcebyid(_sid).getSize()==0) { 
this.state = 12;
}if (true) break;

case 12:
this.state = 13;
// These people count as left. `continue` jumps to the increment, so the other groups still run.
_left = (int) (_left+_ids.getSize());
_msgs.Append(BA.NumberToString(_ids.getSize())+" archived from a data source that no longer exists - add it again (same database) to restore them.").Append(parent.__c.CRLF);
this.state = 32;
if (true) continue;
 if (true) break;

case 13:
this.state = 14;
;
_ds = parent._main._datafor(_sid);
// Suspends until the restore job for this source completes. Case 33 reads the job map.
parent.__c.WaitFor("complete", ba, this, _ds._restorearchived(_ids));
this.state = 33;
return;
case 33:
this.state = 14;
_job = (anywheresoftware.b4a.objects.collections.Map) result[0];
;
_ok = BA.ObjectToBoolean(_job.Get((Object)("ok")));
if (true) break;

case 14:
this.state = 17;
if (_ok==parent.__c.False) { 
this.state = 16;
}if (true) break;

case 16:
this.state = 17;
// A failed group counts wholly as left, and its error is added to the messages.
_left = (int) (_left+_ids.getSize());
_msgs.Append(BA.ObjectToString(_job.Get((Object)("error")))).Append(parent.__c.CRLF);
this.state = 32;
if (true) continue;
 if (true) break;
;

case 17:
this.state = 18;
_res = new anywheresoftware.b4a.objects.collections.List();
_res = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_job.Get((Object)("value"))));
// Result list: index 0 is the number restored, 1 the number left in the archive, and 2 an optional
// extra message.
_nok = (int) (BA.ObjectToNumber(_res.Get((int) (0))));
_nleft = (int) (BA.ObjectToNumber(_res.Get((int) (1))));
_restored = (int) (_restored+_nok);
_left = (int) (_left+_nleft);
_more = BA.ObjectToString(_res.Get((int) (2)));
if (true) break;

case 18:
this.state = 23;
if ((_more).equals("") == false) { 
this.state = 20;
}if (true) break;

case 20:
this.state = 23;
_msgs.Append(_more).Append(parent.__c.CRLF);
 if (true) break;

case 23:
this.state = 32;
;
 if (true) break;
;

// Runs after the last group. For example, 5 restored and 2 left gives "Restored 5 - 2 left in the
// archive"; nothing restored uses the "error" style.
case 24:
this.state = 25;
parent._setbusy(parent.__c.False);
parent._main._toast("Restored "+BA.NumberToString(_restored)+BA.ObjectToString((_left>0 ? (Object)(" - "+BA.NumberToString(_left)+" left in the archive") : (Object)(""))),BA.ObjectToString(((_restored>0 ? (Object)("success") : (Object)("error")))));
if (true) break;

case 25:
this.state = 30;
// The alert appears only when some group produced a message.
if (_msgs.getLength()>0) { 
this.state = 27;
}if (true) break;

case 27:
this.state = 30;
parent._alert("Restore",_msgs.ToString());
 if (true) break;
;

case 30:
this.state = -1;
// Both lists are reloaded so restored people leave the table and count again in the live sites.
parent._refresharchive();
parent._loadsites();
if (true) break;

// Loops while keys remain; after the last key it goes to the summary in case 24.
case 31:
this.state = 24;
if (index22 < groupLen22) {
this.state = 9;
_sk = BA.ObjectToString(group22.Get(index22));}
if (true) break;

case 32:
this.state = 31;
index22++;
if (true) break;

            }
        }
    }
}
/**
 * Groups the selected archive ids by the source id recorded in `_rowsource`, then hands them to
 * `_restoregroups`.
 */
public String  _restoreselected() throws Exception{
anywheresoftware.b4a.objects.collections.List _ids = null;
anywheresoftware.b4a.objects.collections.Map _groups = null;
Object _id = null;
String _sk = "";
anywheresoftware.b4a.objects.collections.List _nl = null;
_ids = new anywheresoftware.b4a.objects.collections.List();
_ids.Initialize();
_ids = _selectedids();
if (_ids.getSize()==0) { 
_main._toast("Select the people to restore (Ctrl / Shift + click for several)","");
if (true) return "";
 };
// selected ids grouped by the data source they came from
_groups = new anywheresoftware.b4a.objects.collections.Map();
_groups.Initialize();
{
final anywheresoftware.b4a.BA.IterableList group7 = _ids;
final int groupLen7 = group7.getSize()
;int index7 = 0;
;
for (; index7 < groupLen7;index7++){
_id = group7.Get(index7);
// An id missing from `_rowsource` falls into group "0", which `_restoregroups` reports as a
// missing source.
_sk = BA.ObjectToString(_rowsource.GetDefault((Object)(_db._nz(_id)),(Object)("0")));
if (_groups.ContainsKey((Object)(_sk))==__c.False) { 
_nl = new anywheresoftware.b4a.objects.collections.List();
_nl.Initialize();
_groups.Put((Object)(_sk),(Object)(_nl.getObject()));
 };
((anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_groups.Get((Object)(_sk))))).Add(_id);
 }
};
// The count phrase counts every selected id, including any in group "0".
_restoregroups(_groups,BA.NumberToString(_ids.getSize())+BA.ObjectToString(((_ids.getSize()==1 ? (Object)(" person") : (Object)(" people")))));
return "";
}
/**
 * Restores every archived person of the site chosen in the filter combo, as a single group keyed
 * by its source id.
 */
public String  _restorewholesite() throws Exception{
String _k = "";
int _sid = 0;
String _site = "";
anywheresoftware.b4a.objects.collections.List _ids = null;
anywheresoftware.b4a.objects.collections.Map _groups = null;
_k = "";
if (_cbfilter.getSelectedIndex()>0 && _cbfilter.getSelectedIndex()<_filterkeys.getSize()) { 
_k = BA.ObjectToString(_filterkeys.Get(_cbfilter.getSelectedIndex()));};
// "All" (index 0) or no selection gives an empty key and is refused with a hint.
if ((_k).equals("")) { 
_main._toast("Choose the archived site in the list above the table first","");
if (true) return "";
 };
// Same split as in `_refreshtable`: "2|North" gives source 2 and site "North".
_sid = (int) (Double.parseDouble(_k.substring((int) (0),_k.indexOf("|"))));
_site = _k.substring((int) (_k.indexOf("|")+1));
_ids = new anywheresoftware.b4a.objects.collections.List();
_ids = _archive._idsofsite(_sid,_site);
// When no ids are found for the site, the method returns without a message.
if (_ids.getSize()==0) { 
if (true) return "";};
_groups = new anywheresoftware.b4a.objects.collections.Map();
_groups.Initialize();
// Prefixing "" turns the id into a string key, for example 2 becomes "2", matching the string keys
// `_restoregroups` parses.
_groups.Put((Object)(""+BA.NumberToString(_sid)),(Object)(_ids.getObject()));
_restoregroups(_groups,"everyone archived from "+BA.ObjectToString(__c.Chr((int) (34)))+BA.ObjectToString(((_site.equals("") ? (Object)("(no site)") : (Object)(_site))))+BA.ObjectToString(__c.Chr((int) (34)))+" ("+BA.NumberToString(_ids.getSize())+")");
return "";
}
/**
 * Returns the page's top node so the caller can place it.
 */
public Object  _root() throws Exception{
if (true) return _rootnode.getObject();
return null;
}
/**
 * Collects, for each selected table row, the value `_ui._rowkey` returns. Restore and purge use
 * these as archive ids.
 */
public anywheresoftware.b4a.objects.collections.List  _selectedids() throws Exception{
Object[] _r = null;
anywheresoftware.b4a.objects.collections.List _l = null;
_l = new anywheresoftware.b4a.objects.collections.List();
_l.Initialize();
{
final anywheresoftware.b4a.BA.IterableList group3 = _ui._tableselectedrows(_tv);
final int groupLen3 = group3.getSize()
;int index3 = 0;
;
for (; index3 < groupLen3;index3++){
_r = (Object[])(group3.Get(index3));
_l.Add((Object)(_ui._rowkey(_r)));
 }
};
if (true) return _l;
return null;
}
public String  _setbusy(boolean _b) throws Exception{
_busy = _b;
// The archive button is enabled only when idle and at least one live site is loaded.
_btnarchive.setEnabled((boolean)((_b==__c.False && _sitevalues.getSize()>0)));
return "";
}
/**
 * Builds one text line per history record and shows them all in an alert.
 */
public String  _showhistory() throws Exception{
BA.IterableList _recs = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _b = null;
anywheresoftware.b4a.objects.collections.Map _h = null;
String _site = "";
BA.IterableList group11;
int index11;
int groupLen11;
_b = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_b.Initialize();
_recs = _archive._history((int) (40));
_h = new anywheresoftware.b4a.objects.collections.Map();
group11 = _recs;
index11 = 0;
groupLen11 = group11.getSize();
for (; index11 < groupLen11;index11++){
_h = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group11.Get(index11)));
_site = _db._nz(_h.Get((Object)("site")));
_b.Append(BA.ObjectToString(_h.Get((Object)("ts")))).Append("   ").Append(BA.ObjectToString(_h.Get((Object)("action")))).Append("   ").Append(BA.ObjectToString(((_site.equals("") ? (Object)("(no site)") : (Object)(_site))))).Append("   ").Append(BA.ObjectToString(_h.Get((Object)("people")))).Append("   ").Append(_db._nz(_h.Get((Object)("source_name")))).Append("   by ").Append(_db._nz(_h.Get((Object)("by_user"))));
// The detail part is added only when it is non-empty.
if ((_db._nz(_h.Get((Object)("detail")))).equals("") == false) { 
_b.Append("   - ").Append(BA.ObjectToString(_h.Get((Object)("detail"))));};
_b.Append(__c.CRLF);
 }
;
// With no records the alert shows a fixed message instead of an empty box.
if (_b.getLength()==0) { 
_b.Append("Nothing archived yet.");};
_alert("Archive history (newest first)",_b.ToString());
return "";
}
public String  _subtitle() throws Exception{
if (true) return "Lost contracts: archive a site, restore the site or individual people";
return "";
}
/**
 * Non-admins and clicks during a running archive or restore get no response at all.
 */
public String  _tb_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
if (_auth._isadmin()==__c.False || _busy) { 
if (true) return "";};
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
// The sender is cast to a Button, so only Button controls may use the "tb" prefix.
_b = (anywheresoftware.b4j.objects.ButtonWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_b, (javafx.scene.control.Button)(__c.Sender(ba)));
switch (BA.switchObjectToInt(_b.getTag(),(Object)("archive"),(Object)("sites"),(Object)("restore"),(Object)("restoresite"),(Object)("purge"),(Object)("history"))) {
case 0: {
_archiveselectedsite();
 break; }
case 1: {
// Reloads the live data before the sites are counted again.
_main._ds._reload();
_loadsites();
 break; }
case 2: {
_restoreselected();
 break; }
case 3: {
_restorewholesite();
 break; }
case 4: {
_purgeselected();
 break; }
case 5: {
_showhistory();
 break; }
}
;
return "";
}
/**
 * "refresh" reloads the archive, "count" returns the table row count, and "sites" returns the raw
 * site list. Every other name, and "refresh" itself, returns "".
 */
public Object  _testaction(String _m,Object _a) throws Exception{
switch (BA.switchObjectToInt(_m,(Object)("refresh"),(Object)("count"),(Object)("sites"))) {
case 0: {
_refresharchive();
 break; }
case 1: {
if (true) return (Object)(_tv.getItems().getSize());
 break; }
case 2: {
if (true) return (Object)(_sitevalues.getObject());
 break; }
}
;
if (true) return (Object)("");
return "";
}
public String  _title() throws Exception{
if (true) return "Archive";
return "";
}
/**
 * Only five subs can be called by name from outside. Any other name returns SubNotFound.
 */
@Override
public Object callSub(String sub, Object sender, Object[] _args) throws Exception {
// The sender is stored first, so subs that read Sender see the caller's object.
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "ACTIVATE"))
	return _activate();
if (BA.fastSubCompare(sub, "ROOT"))
	return _root();
if (BA.fastSubCompare(sub, "SUBTITLE"))
	return _subtitle();
if (BA.fastSubCompare(sub, "TESTACTION"))
	return _testaction((String) _args[0], _args[1]);
if (BA.fastSubCompare(sub, "TITLE"))
	return _title();
return BA.SubDelegator.SubNotFound;
}
}
