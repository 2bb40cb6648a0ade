/*
 * Runs the badge printing page: a table of cardholders from the data source tied to the chosen
 * card template, narrowed by search text and site, beside a settings card with template, printer
 * profile, copies, side options, live front and back previews and print controls. Activate refills
 * the template and profile lists and then calls Refresh, which reloads rows asynchronously and
 * reapplies any pending selection. UpdateSummary recomputes the card count, previews and magstripe
 * line whenever the selection or a setting changes. StartPrint copies the selection into the job
 * fields and enables the timer, whose tick polls the engine, logs history, saves card dates and
 * refreshes with the printed people reselected. While _jobid is non-zero, editing, a second
 * PrintPeople call and the data-refreshed reload are refused, and the print button stays disabled.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.FxBA;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Page object reached through callSub with the names listed below. One instance holds all widget,
 * selection and job state in the fields that follow, and every method reads and writes those same
 * fields.
 */
public class pageprint extends B4AClass.ImplB4AClass implements BA.SubDelegator{

	//Subs called by name: ACTIVATE, DATAREFRESHED, DOWNLOADPROGRESS, PRESELECT, PRINTPEOPLE, ROOT, SUBTITLE, TESTACTION, TITLE
    public static HashMap<String, Method> htSubs;
    /**
     * Creates the BA context only on first use and then runs class_globals, either by reflection
     * in shell mode or as a raised event. Either path resets every field to its default, so it has
     * to run before _initialize builds any widget.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pageprint", this);
    if (htSubs == null) {
        ba.loadHtSubs(this.getClass());
        htSubs = ba.htSubs;
    }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba))
			   this.getClass().getMethod("_class_globals", pageprint.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public com.elranex.garmedor.quickmenu _quick = null;
public anywheresoftware.b4j.objects.JFX _fx = null;
public anywheresoftware.b4j.object.JavaObject _rootnode = null;
public anywheresoftware.b4j.objects.TableViewWrapper _tv = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbtpl = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbprinter = null;
public anywheresoftware.b4a.objects.collections.List _tplids = null;
public anywheresoftware.b4a.objects.collections.List _printerrows = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfcopies = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chkduplex = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chkmag = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chkrotate = null;
public anywheresoftware.b4j.objects.ImageViewWrapper _ivfront = null;
public anywheresoftware.b4j.objects.ImageViewWrapper _ivback = null;
/**
 * Key of the record drawn in the previews, or empty when the sample record is shown. The preview
 * double-click passes it on to the designer.
 */
public String _shownkey = "";
public anywheresoftware.b4j.objects.LabelWrapper _lblmag = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblsummary = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblstatus = null;
public anywheresoftware.b4j.objects.ProgressIndicatorWrapper.ProgressBarWrapper _pb = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnprint = null;
/**
 * Key -> raw record map for the rows now in the table, rebuilt by each Refresh. Printing, export,
 * editing and the previews look records up here, so a key that is not in the table has no entry.
 */
public anywheresoftware.b4a.objects.collections.Map _records = null;
/**
 * Keys to select after the next Refresh. Refresh applies them once and then replaces the list with
 * an empty one.
 */
public anywheresoftware.b4a.objects.collections.List _pending = null;
/**
 * Polls the engine's job status every 400 ms, a period set in _initialize. It is enabled by
 * StartPrint and disabled by the tick once the job reaches a final state.
 */
public anywheresoftware.b4a.objects.Timer _tmr = null;
/**
 * Engine job id of the running print, 0 when idle. It works as the busy flag for editing,
 * printing, data refreshes and the print button.
 */
public int _jobid = 0;
/**
 * Records as sent to the printer, with photo and card dates applied. _joborig holds the untouched
 * records at the same indexes, and SaveCardDates pairs the two lists by index.
 */
public anywheresoftware.b4a.objects.collections.List _jobrecs = null;
public anywheresoftware.b4a.objects.collections.List _joborig = null;
public String _jobtpl = "";
public String _jobprinter = "";
public int _jobcopies = 0;
/**
 * Cards the printer produces, people times copies. Above 1, the batch note is shown and a "not
 * responding" status is reworded.
 */
public int _jobcards = 0;
public boolean _jobduplex = false;
/**
 * True while Activate refills the combo boxes, so their change events and UpdateSummary return at
 * once.
 */
public boolean _loading = false;
/**
 * Start template id seen on the last Activate. When it changes, the combo falls back to the new
 * start template instead of keeping the user's choice.
 */
public int _seenstarttpl = 0;
/**
 * Data source of the rows in the table. Each Refresh sets it from the template's source, and _pds
 * falls back to the main source before the first one.
 */
public com.elranex.garmedor.datasource _printds = null;
/**
 * True only when both the Department and Status columns accepted rich cell renderers. It decides
 * how Refresh builds those two cells.
 */
public boolean _richcells = false;
public anywheresoftware.b4j.objects.LabelWrapper _lblsource = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbsite = null;
/**
 * Lower-case site keys running parallel to the site combo items. Index 0 is "*" for all sites.
 */
public anywheresoftware.b4a.objects.collections.List _sitekeys = null;
/**
 * Source id the site list was last built for. The value -999 matches no source, so the next
 * Refresh rebuilds the list.
 */
public int _sitesfor = 0;
/**
 * Lower-case site key the table is filtered to, or "*" for no filter.
 */
public String _appliedsite = "";
/**
 * Set by picking a site, so the next Refresh selects every row it lists unless pending keys take
 * over.
 */
public boolean _selectallnext = false;
/**
 * Incremented by each Refresh. A running Refresh stops after a load if a newer one has started
 * since.
 */
public int _refreshseq = 0;
/**
 * Set by PrintPeople. The next Refresh clears it and starts printing if any of the pending people
 * were found.
 */
public boolean _printnext = false;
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
 * Refills the template and printer profile combos from the database, keeping earlier choices where
 * possible, then reloads the table. _loading silences the combo events raised while items are
 * swapped.
 */
public String  _activate() throws Exception{
int _start = 0;
int _keep = 0;
int _pick = 0;
anywheresoftware.b4a.objects.collections.List _tpls = null;
int _i = 0;
int _id = 0;
anywheresoftware.b4a.objects.collections.Map _t = null;
int _keepprofile = 0;
anywheresoftware.b4a.objects.collections.List _profiles = null;
int _j = 0;
anywheresoftware.b4a.objects.collections.Map _p = null;
String _dev = "";
_loading = __c.True;
_start = _db._starttemplateid();
_keep = _start;
// keep the chosen template unless the start template has changed since the last visit
if (_cbtpl.getSelectedIndex()>=0 && _start==_seenstarttpl) { 
// The combo index maps to a template id through _tplids, which is filled in the same order as the
// combo items.
_keep = (int)(BA.ObjectToNumber(_tplids.Get(_cbtpl.getSelectedIndex())));};
_seenstarttpl = _start;
_cbtpl.getItems().Clear();
_tplids.Clear();
_pick = 0;
_tpls = new anywheresoftware.b4a.objects.collections.List();
_tpls = _db._templates();
{
final int limit = (int) (_tpls.getSize()-1);
for (_i = 0; _i <= limit; _i++) {
_t = new anywheresoftware.b4a.objects.collections.Map();
_t = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_tpls.Get(_i)));
_cbtpl.getItems().Add(_t.Get((Object)("name")));
_id = (int) (BA.ObjectToNumber(_t.Get((Object)("id"))));
_tplids.Add((Object)(_id));
// Finds the position of the kept id in the new list. For example, ids [4, 7, 9] with keep 7 give
// pick 1. If the id is gone, pick stays 0 and the first template is chosen.
if (_id==_keep) { 
_pick = (int) (_tplids.getSize()-1);};
 }
};
if (_cbtpl.getItems().getSize()>0) { 
_cbtpl.setSelectedIndex(_pick);};
// The profile is kept by position, not by id. With 3 profiles now loaded, an old index of 5
// becomes Min(5, 2) = 2, and an old index of -1 (nothing chosen) becomes Max(0, -1) = 0.
_keepprofile = _cbprinter.getSelectedIndex();
_cbprinter.getItems().Clear();
_printerrows = _db._printerprofiles();
_profiles = new anywheresoftware.b4a.objects.collections.List();
_profiles = _printerrows;
{
final int limit = (int) (_profiles.getSize()-1);
for (_j = 0; _j <= limit; _j++) {
_p = new anywheresoftware.b4a.objects.collections.Map();
_p = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_profiles.Get(_j)));
_dev = _db._nz(_p.Get((Object)("device")));
if ((_dev).equals("")) { 
// A profile with no device still gets a combo entry so the indexes stay aligned with _printerrows.
_dev = "printer not chosen";};
_cbprinter.getItems().Add(BA.ObjectToString(_p.Get((Object)("name")))+"  ("+_dev+")");
 }
};
if (_cbprinter.getItems().getSize()>0) { 
_cbprinter.setSelectedIndex((int) (__c.Max(0,__c.Min(_keepprofile,_cbprinter.getItems().getSize()-1))));};
// Each visit resets the copies and side checkboxes to the chosen profile's stored defaults, so
// changes made on an earlier visit are dropped.
_applyprofiledefaults();
_loading = __c.False;
// Done after _loading is cleared, so the summary Refresh triggers is not skipped. The -999 forces
// the site list to be rebuilt from the current source.
_sitesfor = (int) (-999);
_refresh();
return "";
}
/**
 * Every toolbar button shares the "tb" event and is told apart in _tb_click by the action stored
 * as its tag.
 */
public anywheresoftware.b4j.objects.ButtonWrapper  _addtb(anywheresoftware.b4j.object.JavaObject _box,String _action,String _label,String _iconname,String _style) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)(_action));
_ui._btn(_b,_label,_iconname,_style);
_ui._add(_box.getObject(),_b.getObject());
if (true) return _b;
return null;
}
/**
 * Copies the selected profile's defaults into the checkboxes and the copies field. With no
 * profile, the empty map leaves all of them as they are.
 */
public String  _applyprofiledefaults() throws Exception{
anywheresoftware.b4a.objects.collections.Map _p = null;
_p = new anywheresoftware.b4a.objects.collections.Map();
_p = _currentprofile();
if (_p.getSize()==0) { 
if (true) return "";};
_chkduplex.setChecked(_db._istrue(_p.Get((Object)("duplex"))));
_chkrotate.setChecked(_db._istrue(_p.Get((Object)("rotate_back"))));
// Magstripe starts ticked only when the profile names a mag profile other than "none" and its
// mag_default is true.
_chkmag.setChecked((_db._nz(_p.Get((Object)("mag_profile"))).equals("none") == false && _db._istrue(_p.Get((Object)("mag_default")))));
_tfcopies.setText(_db._nz(_p.GetDefault((Object)("copies"),(Object)(1))));
// A blank stored copies value is turned back into "1", so _copies never reads an empty field set
// here.
if ((_tfcopies.getText()).equals("")) { 
_tfcopies.setText("1");};
return "";
}
/**
 * Returns the batch wait notice only for jobs of 2 or more cards. Its text starts with a line
 * break so it can be appended to a status message.
 */
public String  _batchnote() throws Exception{
if (_jobcards<=1) { 
if (true) return "";};
if (true) return __c.CRLF+"Printing several cards: with some printers the next card can take up to 30 seconds to start while the printer finishes the one before - that's normal, leave it to finish.";
return "";
}
/**
 * Reads the template's sourceId as text. A value IsNumber rejects, or a missing one, becomes id 0;
 * a value such as "3.0" is parsed and cut to 3 before main._datafor resolves the source.
 */
public com.elranex.garmedor.datasource  _cardsource() throws Exception{
anywheresoftware.b4a.objects.collections.Map _t = null;
String _v = "";
int _id = 0;
_t = new anywheresoftware.b4a.objects.collections.Map();
_t = _currenttemplate();
_v = _db._nz(_t.Get((Object)("sourceId")));
_id = (int) (0);
if (__c.IsNumber(_v)) { 
_id = (int) (Double.parseDouble(_v));};
if (true) return _main._datafor(_id);
return null;
}
/**
 * Resets every field to its starting value. _seenstarttpl starts at -1 and _sitesfor at -999 so
 * that the first Activate and the first Refresh treat nothing as already seen.
 */
public String  _class_globals() throws Exception{
_quick = new com.elranex.garmedor.quickmenu();
_fx = new anywheresoftware.b4j.objects.JFX();
_rootnode = new anywheresoftware.b4j.object.JavaObject();
_tv = new anywheresoftware.b4j.objects.TableViewWrapper();
_tfsearch = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_cbtpl = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cbprinter = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_tplids = new anywheresoftware.b4a.objects.collections.List();
_printerrows = new anywheresoftware.b4a.objects.collections.List();
_tfcopies = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_chkduplex = new anywheresoftware.b4j.objects.CheckboxWrapper();
_chkmag = new anywheresoftware.b4j.objects.CheckboxWrapper();
_chkrotate = new anywheresoftware.b4j.objects.CheckboxWrapper();
_ivfront = new anywheresoftware.b4j.objects.ImageViewWrapper();
_ivback = new anywheresoftware.b4j.objects.ImageViewWrapper();
_shownkey = "";
_lblmag = new anywheresoftware.b4j.objects.LabelWrapper();
_lblsummary = new anywheresoftware.b4j.objects.LabelWrapper();
_lblstatus = new anywheresoftware.b4j.objects.LabelWrapper();
_pb = new anywheresoftware.b4j.objects.ProgressIndicatorWrapper.ProgressBarWrapper();
_btnprint = new anywheresoftware.b4j.objects.ButtonWrapper();
_records = new anywheresoftware.b4a.objects.collections.Map();
_pending = new anywheresoftware.b4a.objects.collections.List();
_tmr = new anywheresoftware.b4a.objects.Timer();
_jobid = 0;
_jobrecs = new anywheresoftware.b4a.objects.collections.List();
_joborig = new anywheresoftware.b4a.objects.collections.List();
_jobtpl = "";
_jobprinter = "";
_jobcopies = 0;
_jobcards = 0;
_jobduplex = false;
_loading = false;
_seenstarttpl = (int) (-1);
_printds = new com.elranex.garmedor.datasource();
_richcells = false;
_lblsource = new anywheresoftware.b4j.objects.LabelWrapper();
_cbsite = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_sitekeys = new anywheresoftware.b4a.objects.collections.List();
_sitesfor = (int) (-999);
_appliedsite = "*";
_selectallnext = false;
_refreshseq = 0;
_printnext = false;
return "";
}
/**
 * Reads the copies field and clamps it to 1..50. Text IsNumber rejects gives 1; "120" gives 50;
 * "0" gives 1; "3.7" gives 3 after the cast.
 */
public int  _copies() throws Exception{
String _t = "";
_t = _tfcopies.getText().trim();
if (__c.Not(__c.IsNumber(_t))) { 
if (true) return (int) (1);};
if (true) return (int) (__c.Max(1,__c.Min(50,(double)(Double.parseDouble(_t)))));
return 0;
}
public String  _copies_textchanged(String _old,String _new) throws Exception{
_updatesummary();
return "";
}
/**
 * Returns the profile row matching the printer combo index. When nothing is chosen, or the index
 * is past _printerrows, it returns an initialized empty map, which callers test by size 0.
 */
public anywheresoftware.b4a.objects.collections.Map  _currentprofile() throws Exception{
anywheresoftware.b4a.objects.collections.Map _m = null;
if (_cbprinter.getSelectedIndex()>=0 && _cbprinter.getSelectedIndex()<_printerrows.getSize()) { 
if (true) return (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_printerrows.Get(_cbprinter.getSelectedIndex())));};
_m = new anywheresoftware.b4a.objects.collections.Map();
_m.Initialize();
if (true) return _m;
return null;
}
/**
 * With no template chosen, a new "Blank" template from the database stands in, so the callers
 * always get a map with the same shape.
 */
public anywheresoftware.b4a.objects.collections.Map  _currenttemplate() throws Exception{
if (_cbtpl.getSelectedIndex()<0) { 
if (true) return _db._newtemplate("Blank",__c.False);};
if (true) return _db._templatejson((int)(BA.ObjectToNumber(_tplids.Get(_cbtpl.getSelectedIndex()))));
return null;
}
/**
 * Ignored while a job runs. Otherwise the current selection becomes pending, so the same people
 * are reselected after the reload.
 */
public String  _datarefreshed() throws Exception{
if (_jobid>0) { 
if (true) return "";};
_pending = _selectedkeys();
_refresh();
return "";
}
public String  _downloadprogress(anywheresoftware.b4a.objects.collections.Map _p) throws Exception{
// Updates the empty-table placeholder only for progress events from this page's source, and only
// while the table has no rows, so a filled table is not overwritten.
if (_printds.IsInitialized() && (_p.Get((Object)("ds"))).equals((Object)(_printds)) && _tv.getItems().getSize()<=0) {
if (_db._istrue(_p.Get((Object)("done")))) {
_ui._tableplaceholder(_tv,"No cardholders.");
 }else {
_ui._tableplaceholder(_tv,BA.ObjectToString(_p.Get((Object)("head")))+" - "+BA.ObjectToString(_p.Get((Object)("detail"))));
 };
 };
return "";
}
/**
 * Starts the edit flow, which suspends while a remote record is edited.
 */
public void  _editperson(String _key) throws Exception{
new ResumableSub_EditPerson(this,_key).resume(ba, null);
}
/**
 * State machine for EditPerson: each case is one step, and returning with state set lets the
 * awaited "complete" event resume at that state with its result.
 */
public static class ResumableSub_EditPerson extends BA.ResumableSub {
public ResumableSub_EditPerson(com.elranex.garmedor.pageprint parent,String _key) {
this.parent = parent;
this._key = _key;
}
com.elranex.garmedor.pageprint parent;
String _key;
com.elranex.garmedor.datasource _ds = null;
anywheresoftware.b4a.objects.collections.List _keep = null;
com.elranex.garmedor.pageholders _ph = null;
String _saved = "";
anywheresoftware.b4a.objects.collections.Map _known = null;
String _savedkey;
int _pos = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
//C
this.state = 1;
if (true) break;

case 1:
//if
this.state = 6;
// An empty key ends the flow without any message.
if ((_key).equals("")) { 
this.state = 3;
}if (true) break;

case 3:
//C
this.state = 6;
return;

case 6:
//C
this.state = 7;
if (true) break;

case 7:
//if
this.state = 10;
// Editing is refused while a print job runs, since a refresh would rebuild the records the job
// still reads.
if (parent._jobid>0) { 
this.state = 9;
}if (true) break;

case 9:
//C
this.state = 10;
parent._main._toast("Wait until the print job has finished","");
return;

case 10:
//if
this.state = 13;
// Editing needs permission to open the cardholders page, besides a writable source checked next.
if (parent.__c.Not(parent._auth._canopen("cardholders"))) { 
this.state = 12;
}if (true) break;

case 12:
//C
this.state = 13;
parent._main._toast("Your account can't edit cardholders","error");
return;

case 13:
//C
this.state = 14;
_ds = parent._pds();
if (true) break;

case 14:
//if
this.state = 17;
if (parent.__c.Not(_ds._canwrite())) { 
this.state = 16;
}if (true) break;

case 16:
//C
this.state = 17;
parent._main._toast("This data source is read-only: "+_ds._writereason(),"error");
return;

case 17:
//C
this.state = 18;
// the selection is restored after the edit
_keep = new anywheresoftware.b4a.objects.collections.List();
_keep = parent._selectedkeys();
_ph = parent._main._holderspage();
_saved = "";
if (true) break;

case 18:
//if
this.state = 29;
// Local records are edited synchronously and the call returns the saved key. Other sources go
// through the awaited editrecord, which receives the row already in the table, or an empty map
// when the key is not listed.
if (_ds._islocal()) { 
this.state = 20;
}else {
this.state = 22;
}if (true) break;

case 20:
//C
this.state = 29;
_saved = _ph._editlocal(_key);
 if (true) break;

case 22:
//C
this.state = 23;
_known = new anywheresoftware.b4a.objects.collections.Map();
_known.Initialize();
if (true) break;

case 23:
//if
this.state = 28;
if (parent._records.ContainsKey((Object)(_key))) { 
this.state = 25;
}if (true) break;

case 25:
//C
this.state = 28;
_known = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(parent._records.Get((Object)(_key))));
 if (true) break;

case 28:
//C
this.state = 29;
// Suspends until editrecord completes; case 43 stores its first result as the saved key and goes
// on at case 29.
parent.__c.WaitFor("complete", ba, this, _ph._editrecord(_ds,_key,_known));
this.state = 43;
return;

case 29:
//if
this.state = 34;
// An empty saved key means nothing was saved, so neither the selection nor the table is touched.
if ((_saved).equals("")) { 
this.state = 31;
}if (true) break;

case 31:
//C
this.state = 34;
return;

case 34:
//C
this.state = 35;
// The saved key can differ from the old one. With a selection [a, b] and b saved as b2, the list
// becomes [a, b2]; if the edited person was not selected, b2 is appended so they end up selected.
_pos = _keep.IndexOf((Object)(_key));
if (true) break;

case 35:
//if
this.state = 42;
if (_pos>=0) { 
this.state = 37;
}else {
this.state = 39;
}if (true) break;

case 37:
//C
this.state = 42;
_keep.Set(_pos,(Object)(_saved));
if (true) break;

case 39:
//C
this.state = 42;
_keep.Add((Object)(_saved));
if (true) break;

case 42:
//C
this.state = -1;
// The adjusted selection becomes pending and is reapplied by the Refresh that follows.
parent._pending = _keep;
parent._refresh();
if (true) break;

case 43:
//C
this.state = 29;
_savedkey = (String) result[0];
_saved = _savedkey;
if (true) break;
            }
        }
    }
}
public void  _complete(String _ignore) throws Exception{
}
/**
 * Exports the selected people's cards as PNG files into a folder the user picks. It stops with a
 * toast when nothing is selected, stops when the licence check refuses, and returns quietly when
 * the folder dialog is closed without a choice.
 */
public String  _exportpng() throws Exception{
anywheresoftware.b4a.objects.collections.List _keys = null;
anywheresoftware.b4j.objects.DirectoryChooserWrapper _dlg = null;
String _folder = "";
int _n = 0;
_keys = new anywheresoftware.b4a.objects.collections.List();
_keys = _selectedkeys();
if (_keys.getSize()==0) { 
_main._toast("Select cardholders first","");
 return "";};
if (__c.Not(_licence._requireprint("Exporting card images"))) { 
return "";};
_dlg = new anywheresoftware.b4j.objects.DirectoryChooserWrapper();
_dlg.Initialize();
_dlg.setTitle("Export card images (300 dpi)");
_folder = _dlg.Show(_main._mainform);
// An empty result means the folder chooser was closed without a choice.
if ((_folder).equals("")) { 
if (true) return "";};
_n = _exportpngto(_folder,_keys);
_main._toast("Exported "+BA.NumberToString(_n)+" card image(s)","success");
return "";
}
/**
 * Writes one front image per key, plus a back image when the duplex checkbox is enabled, which
 * UpdateSummary does only when the template has a back. It returns the number of keys, not the
 * number of files written.
 */
public int  _exportpngto(String _folder,anywheresoftware.b4a.objects.collections.List _keys) throws Exception{
anywheresoftware.b4a.objects.collections.Map _t = null;
anywheresoftware.b4a.objects.collections.Map _back = null;
anywheresoftware.b4a.objects.collections.List _bel = null;
int _i = 0;
String _key = "";
anywheresoftware.b4a.objects.collections.Map _r = null;
String _base = "";
byte[] _png = null;
_t = new anywheresoftware.b4a.objects.collections.Map();
_t = _currenttemplate();
_back = new anywheresoftware.b4a.objects.collections.Map();
_back = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_t.Get((Object)("back"))));
_bel = new anywheresoftware.b4a.objects.collections.List();
_bel = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_back.Get((Object)("elements"))));
{
final int limit = (int) (_keys.getSize()-1);
for (_i = 0; _i <= limit; _i++) {
_key = BA.ObjectToString(_keys.Get(_i));
_r = new anywheresoftware.b4a.objects.collections.Map();
// Keys are looked up in _records, so they must come from the current table.
_r = _pds()._withphoto((anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_records.Get((Object)(_key)))));
// file names keep only safe characters
_base = __c.Regex.Replace("[^A-Za-z0-9_-]",_db._nz(_r.Get((Object)("EmployeeID")))+"_"+_db._nz(_r.Get((Object)("LastName"))),"_");
// The engine renders the given side at 300 dpi and returns PNG bytes, which are written as they
// are.
_png = (byte[])(_main._eng.RunMethod("exportPng",new Object[]{(Object)(_t.getObject()),(Object)("front"),(Object)(_r.getObject()),(Object)(300)}));
__c.File.WriteBytes(_folder,_base+"_front.png",_png);
if (_chkduplex.getEnabled()) { 
_png = (byte[])(_main._eng.RunMethod("exportPng",new Object[]{(Object)(_t.getObject()),(Object)("back"),(Object)(_r.getObject()),(Object)(300)}));
__c.File.WriteBytes(_folder,_base+"_back.png",_png);
 };
 }
};
// One audit entry covers the whole export, with the template name, the count and the target
// folder.
_audit._rec("Printing","Exported PNG",_db._nz(_t.Get((Object)("name"))),BA.NumberToString(_keys.getSize())+" cardholder(s) to "+_folder);
if (true) return _keys.getSize();
return 0;
}
/**
 * Rebuilds the site combo from all rows, grouping sites case-insensitively after trimming. Rows
 * "North", "north ", "South" and a blank site give the entries all sites (4), then (no site) 1,
 * North 2, South 1, sorted by key.
 */
public String  _fillsites(anywheresoftware.b4a.objects.collections.List _rows,String _sitefield) throws Exception{
anywheresoftware.b4a.objects.collections.Map _counts = null;
anywheresoftware.b4a.objects.collections.Map _names = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _site = "";
String _k = "";
anywheresoftware.b4a.objects.collections.List _keys = null;
anywheresoftware.b4a.BA.IterableList _group;
int _index;
int _groupcount;
int _i = 0;
int _sel = 0;
_counts = new anywheresoftware.b4a.objects.collections.Map();
_counts.Initialize();
// lower-case key -> the site name as first seen
_names = new anywheresoftware.b4a.objects.collections.Map();
_names.Initialize();
_r = new anywheresoftware.b4a.objects.collections.Map();
_site = "";
_k = "";
_group = _rows;
_groupcount = _group.getSize();
for (_index = 0;_index < _groupcount;_index++){
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_group.Get(_index)));
_site = _db._nz(_r.Get((Object)(_sitefield))).trim();
_k = _site.toLowerCase(__c.stringLocale);
// The first spelling met is the one shown, so "North" before "north" displays as North.
if (__c.Not(_names.ContainsKey((Object)(_k)))) { 
_names.Put((Object)(_k),(Object)(_site));};
_counts.Put((Object)(_k),(Object)(BA.ObjectToNumber(_counts.GetDefault((Object)(_k),(Object)(0)))+1));
 }
;
_keys = new anywheresoftware.b4a.objects.collections.List();
_keys.Initialize();
_group = _names.Keys();
_groupcount = _group.getSize();
for (_index = 0;_index < _groupcount;_index++){
_k = BA.ObjectToString(_group.Get(_index));
_keys.Add((Object)(_k));
}
;
_keys.SortCaseInsensitive(__c.True);
_sitekeys.Clear();
_cbsite.getItems().Clear();
_sitekeys.Add((Object)("*"));
_cbsite.getItems().Add((Object)("All sites   ("+BA.NumberToString(_rows.getSize())+")"));
_sel = (int) (0);
{
final int limit = (int) (_keys.getSize()-1);
for (_i = 0; _i <= limit; _i++) {
_k = BA.ObjectToString(_keys.Get(_i));
_sitekeys.Add((Object)(_k));
_site = BA.ObjectToString(_names.Get((Object)(_k)));
// The blank site key sorts first and is shown as "(no site)".
if ((_site).equals("")) { 
_site = "(no site)";};
_cbsite.getItems().Add((Object)(_site+"   ("+BA.ObjectToString(_counts.Get((Object)(_k)))+")"));
// Keeps the applied site selected if it still exists under this source.
if ((_k).equals(_appliedsite)) { 
_sel = (int) (_sitekeys.getSize()-1);};
 }
};
// A site that no longer exists falls back to all sites.
if (_sel==0) { 
_appliedsite = "*";};
// This raises the site event, but _site_selectedindexchanged returns early because the key at _sel
// already equals _appliedsite, so no second Refresh starts.
_cbsite.setSelectedIndex(_sel);
return "";
}
/**
 * Each keystroke in the search box starts a Refresh. The sequence check drops the older ones still
 * waiting on their loads.
 */
public String  _flt_textchanged(String _old,String _new) throws Exception{
_refresh();
return "";
}
/**
 * Builds the page once: a table column on the left and a fixed-width settings card on the right.
 * Lists are initialized here because class_globals only creates them.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
anywheresoftware.b4j.object.JavaObject _coltbl = null;
anywheresoftware.b4j.object.JavaObject _filterrow = null;
anywheresoftware.b4j.object.JavaObject _settingscard = null;
anywheresoftware.b4j.object.JavaObject _copiesrow = null;
anywheresoftware.b4j.object.JavaObject _checkboxes = null;
anywheresoftware.b4j.object.JavaObject _previewrow = null;
anywheresoftware.b4j.object.JavaObject _frontstack = null;
anywheresoftware.b4j.object.JavaObject _backstack = null;
anywheresoftware.b4j.object.JavaObject _cursorcls = null;
anywheresoftware.b4j.object.JavaObject _exportrow = null;
_quick._initialize(ba,this);
_records.Initialize();
_tplids.Initialize();
_printerrows.Initialize();
_pending.Initialize();
_rootnode = _ui._newhbox((double) (16));
_ui._align(_rootnode.getObject(),"TOP_LEFT");
_coltbl = new anywheresoftware.b4j.object.JavaObject();
_coltbl = _ui._newvbox((double) (12));
_ui._hgrow(_coltbl.getObject());
_filterrow = new anywheresoftware.b4j.object.JavaObject();
_filterrow = _ui._newhbox((double) (8));
_tfsearch.Initialize(ba,"flt");
_tfsearch.setPromptText("Search name, ID, site, job title...");
_ui._addclass(_tfsearch.getObject(),"search");
_ui._prefsize(_tfsearch.getObject(),(double) (280),(double) (-1));
_ui._add(_filterrow.getObject(),_tfsearch.getObject());
_sitekeys.Initialize();
_cbsite.Initialize(ba,"site");
_ui._prefsize(_cbsite.getObject(),(double) (260),(double) (-1));
_ui._tooltip(_cbsite.getObject(),"Pick a site to list and select everyone at it");
_ui._add(_filterrow.getObject(),_cbsite.getObject());
_ui._add(_filterrow.getObject(),_ui._spacer().getObject());
_addtb(_filterrow,"all","Select all","check","");
_addtb(_filterrow,"none","Clear","close","");
_ui._add(_coltbl.getObject(),_filterrow.getObject());
_tv.Initialize(ba,"tv");
// Seven visible columns. Each row array also carries the record key after them, which Refresh
// appends.
_tv.SetColumns(__c.ArrayToList(new String[]{"Name","Employee ID","Site","Department","Status","Photo","Printed"}));
_ui._smartsort(_tv);
// Column 3 is Department and column 4 is Status. Rich cells are used only if both succeed.
_richcells = (_ui._richcolumn(_tv,(int) (3),"pill")) && (_ui._richcolumn(_tv,(int) (4),"status"));
_tv.SetColumnWidth((int) (0),(double) (220));
_tv.SetColumnWidth((int) (1),(double) (110));
_tv.SetColumnWidth((int) (2),(double) (170));
_tv.SetColumnWidth((int) (3),(double) (140));
_tv.SetColumnWidth((int) (4),(double) (100));
_tv.SetColumnWidth((int) (5),(double) (60));
_tv.SetColumnWidth((int) (6),(double) (70));
_ui._tablemultiselect(_tv);
_ui._tableplaceholder(_tv,"No cardholders.");
_ui._add(_coltbl.getObject(),_tv.getObject());
_ui._vgrow(_tv.getObject());
_ui._add(_coltbl.getObject(),_ui._lbl("Tip: Ctrl / Cmd + click or Shift + click to choose several people. Each person prints as one card.","muted small").getObject());
_ui._add(_rootnode.getObject(),_coltbl.getObject());
_settingscard = new anywheresoftware.b4j.object.JavaObject();
_settingscard = _ui._card("Print settings");
_ui._prefsize(_settingscard.getObject(),(double) (400),(double) (-1));
_ui._minwidth(_settingscard.getObject(),(double) (400));
// Template and printer combos share the "opt" event. _opt_selectedindexchanged tells them apart by
// the tag set next.
_cbtpl.Initialize(ba,"opt");
_cbtpl.setTag((Object)("tpl"));
_ui._add(_settingscard.getObject(),_ui._field("Card template",_cbtpl.getObject()).getObject());
_lblsource = _ui._lbl("","muted small");
_lblsource.setWrapText(__c.True);
_ui._add(_settingscard.getObject(),_lblsource.getObject());
_cbprinter.Initialize(ba,"opt");
_cbprinter.setTag((Object)("printer"));
_ui._add(_settingscard.getObject(),_ui._field("Printer profile",_cbprinter.getObject()).getObject());
_copiesrow = new anywheresoftware.b4j.object.JavaObject();
_copiesrow = _ui._newhbox((double) (12));
_tfcopies.Initialize(ba,"copies");
_ui._prefsize(_tfcopies.getObject(),(double) (70),(double) (-1));
_ui._add(_copiesrow.getObject(),_ui._field("Copies",_tfcopies.getObject()).getObject());
_checkboxes = new anywheresoftware.b4j.object.JavaObject();
_checkboxes = _ui._newvbox((double) (6));
_ui._padding(_checkboxes.getObject(),(double) (18),(double) (0),(double) (0),(double) (0));
// Duplex and magstripe only update the summary. Rotate gets its own "rotchk" event because
// changing it writes to the printer profile.
_chkduplex.Initialize(ba,"optchk");
_chkduplex.setText("Double-sided");
_chkmag.Initialize(ba,"optchk");
_chkmag.setText("Encode magnetic stripe");
_chkrotate.Initialize(ba,"rotchk");
_chkrotate.setText("Rotate back 180\u00b0");
_ui._tooltip(_chkrotate.getObject(),"Turns the back of the card round (the printer turns the card over upside down). Saved in the printer profile; it means the same on Windows and Mac, and the driver's own back rotation is left off for each job.");
_ui._add(_checkboxes.getObject(),_chkduplex.getObject());
_ui._add(_checkboxes.getObject(),_chkrotate.getObject());
_ui._add(_checkboxes.getObject(),_chkmag.getObject());
_ui._add(_copiesrow.getObject(),_checkboxes.getObject());
_ui._add(_settingscard.getObject(),_copiesrow.getObject());
_previewrow = new anywheresoftware.b4j.object.JavaObject();
_previewrow = _ui._newhbox((double) (10));
_ui._align(_previewrow.getObject(),"CENTER");
_frontstack = new anywheresoftware.b4j.object.JavaObject();
_frontstack = _ui._newstack();
_ui._addclass(_frontstack.getObject(),"canvas-bg");
_ui._prefsize(_frontstack.getObject(),(double) (178),(double) (140));
_ivfront.Initialize(ba,"pviv");
// The tags "front" and "back" are sent to the designer as the side to open when a preview is
// double-clicked.
_ivfront.setTag((Object)("front"));
_ui._addclass(_ivfront.getObject(),"card-shadow");
_ui._add(_frontstack.getObject(),_ivfront.getObject());
_backstack = new anywheresoftware.b4j.object.JavaObject();
_backstack = _ui._newstack();
_ui._addclass(_backstack.getObject(),"canvas-bg");
_ui._prefsize(_backstack.getObject(),(double) (178),(double) (140));
_ivback.Initialize(ba,"pviv");
_ivback.setTag((Object)("back"));
_ui._addclass(_ivback.getObject(),"card-shadow");
_cursorcls = new anywheresoftware.b4j.object.JavaObject();
_cursorcls.InitializeStatic("javafx.scene.Cursor");
_ui._j(_ivfront.getObject()).RunMethod("setCursor",new Object[]{_cursorcls.GetField("HAND")});
_ui._j(_ivback.getObject()).RunMethod("setCursor",new Object[]{_cursorcls.GetField("HAND")});
_ui._tooltip(_ivfront.getObject(),"Double-click to open this card in the Card designer");
_ui._tooltip(_ivback.getObject(),"Double-click to open this card in the Card designer");
_ui._add(_backstack.getObject(),_ivback.getObject());
_ui._add(_previewrow.getObject(),_frontstack.getObject());
_ui._add(_previewrow.getObject(),_backstack.getObject());
_ui._add(_settingscard.getObject(),_previewrow.getObject());
_lblmag = _ui._lbl("","muted small");
_ui._style(_lblmag.getObject(),"-fx-font-family: 'Monospaced';");
_lblmag.setWrapText(__c.True);
_ui._add(_settingscard.getObject(),_lblmag.getObject());
_lblsummary = _ui._lbl("","card-title");
_ui._add(_settingscard.getObject(),_lblsummary.getObject());
// The print button shares the toolbar "tb" event, with the tag "print".
_btnprint.Initialize(ba,"tb");
_btnprint.setTag((Object)("print"));
_ui._btn(_btnprint,"Print cards","print","btn-primary btn-lg");
_ui._maxwidthinfinite(_btnprint.getObject());
_ui._add(_settingscard.getObject(),_btnprint.getObject());
_exportrow = new anywheresoftware.b4j.object.JavaObject();
_exportrow = _ui._newhbox((double) (8));
_addtb(_exportrow,"export","Export PNG","download","");
_addtb(_exportrow,"cancel","Cancel job","close","btn-ghost");
_ui._add(_settingscard.getObject(),_exportrow.getObject());
_pb.Initialize(ba,"");
_pb.setProgress((double) (0));
_ui._maxwidthinfinite(_pb.getObject());
_ui._add(_settingscard.getObject(),_pb.getObject());
_lblstatus = _ui._lbl("Ready","muted");
_lblstatus.setWrapText(__c.True);
_ui._add(_settingscard.getObject(),_lblstatus.getObject());
_ui._add(_rootnode.getObject(),_settingscard.getObject());
// Created disabled. StartPrint enables it for the length of a job.
_tmr.Initialize(ba,"tmr",(long) (400));
// set last: its event updates the summary from the settings built above
_tfcopies.setText("1");
return "";
}
/**
 * Reacts to a template or printer change. A printer change first reapplies that profile's
 * defaults; the summary is then recomputed.
 */
public String  _opt_selectedindexchanged(int _ix,Object _ignore) throws Exception{
anywheresoftware.b4j.objects.ComboBoxWrapper _b = null;
// setting items while loading raises this event too
if (_loading) { 
if (true) return "";};
_b = new anywheresoftware.b4j.objects.ComboBoxWrapper();
// The sender is the combo that raised the event, read through its wrapper so its tag can be
// compared.
_b = (anywheresoftware.b4j.objects.ComboBoxWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_b, (javafx.scene.control.ComboBox)(__c.Sender(ba))));
if ((_b.getTag()).equals((Object)("printer"))) { 
_applyprofiledefaults();};
// A template whose source differs from the shown rows needs a full Refresh, which itself ends with
// UpdateSummary, so the direct call is skipped.
if ((_b.getTag()).equals((Object)("tpl")) && _printds.IsInitialized() && _cardsource()._sourceid()!=_printds._sourceid()) { 
_refresh();
if (true) return "";};
_updatesummary();
return "";
}
public String  _optchk_checkedchange(boolean _checked) throws Exception{
_updatesummary();
return "";
}
/**
 * Before the first Refresh has set _printds, the main data source is used.
 */
public com.elranex.garmedor.datasource  _pds() throws Exception{
if (__c.Not(_printds.IsInitialized())) { 
_printds = _main._ds;};
if (true) return _printds;
return null;
}
/**
 * Makes the keys pending and clears the site filter. No Refresh starts here: the site event
 * returns early because _appliedsite is already "*", so the keys wait for the next Refresh.
 */
public String  _preselect(anywheresoftware.b4a.objects.collections.List _keys) throws Exception{
_pending = _keys;
_appliedsite = "*";
if (_cbsite.getItems().getSize()>0) { 
_cbsite.setSelectedIndex((int) (0));};
return "";
}
/**
 * Queues printing for the given people. It is refused while a job runs; otherwise the print starts
 * once a Refresh has selected at least one of them.
 */
public String  _printpeople(anywheresoftware.b4a.objects.collections.List _keys) throws Exception{
if (_jobid>0) { 
_main._toast("A print job is still running - wait for it to finish","error");
 return "";};
// printing starts once the refreshed list has selected these people
_printnext = __c.True;
_preselect(_keys);
// Clearing a non-empty search raises the search event, whose Refresh applies the pending keys and
// then starts the print. With an empty search, the next Refresh from another cause does this
// instead.
if ((_tfsearch.getText()).equals("") == false) { 
_tfsearch.setText("");};
return "";
}
/**
 * Opens the designer on a preview double-click, passing the template id, the side from the image's
 * tag, and the shown record key, which is empty when the sample was shown.
 */
public String  _pviv_mouseclicked(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
anywheresoftware.b4j.objects.ImageViewWrapper _iv = null;
String _rec = "";
if (_e.getClickCount()!=2) { 
if (true) return "";};
// A missing or out-of-range template selection has no id to open, so the click is ignored.
if (_cbtpl.getSelectedIndex()<0 || _cbtpl.getSelectedIndex()>=_tplids.getSize()) { 
return "";};
_iv = new anywheresoftware.b4j.objects.ImageViewWrapper();
_iv = (anywheresoftware.b4j.objects.ImageViewWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_iv, (javafx.scene.image.ImageView)(__c.Sender(ba))));
_rec = _shownkey;
_diag._add("Print","preview double-click: card "+BA.ObjectToString(_tplids.Get(_cbtpl.getSelectedIndex()))+", "+BA.ObjectToString(_iv.getTag())+", cardholder "+BA.ObjectToString((_rec).equals("") ? "(list empty - the sample is shown)" : _rec+BA.ObjectToString(_selectedkeys().getSize()==0 ? " (first in the list, none selected)" : "")));
_main._opendesigner(__c.createMap(new Object[]{(Object)("id"),_tplids.Get(_cbtpl.getSelectedIndex()),(Object)("side"),_iv.getTag(),(Object)("rec"),(Object)(_rec)}));
return "";
}
/**
 * Starts a table reload; it runs in the background, suspending at each record load.
 */
public void  _refresh() throws Exception{
new ResumableSub_Refresh(this).resume(ba, null);
}
/**
 * State machine for Refresh. Cases 81 and 82 store the two awaited load results; cases 83 to 86
 * drive the row loop and the selection loop.
 */
public static class ResumableSub_Refresh extends BA.ResumableSub {
public ResumableSub_Refresh(com.elranex.garmedor.pageprint parent) {
this.parent = parent;
}
com.elranex.garmedor.pageprint parent;
com.elranex.garmedor.datasource _ds = null;
int _myseq = 0;
String _sf = "";
anywheresoftware.b4a.objects.collections.List _allrows;
anywheresoftware.b4a.objects.collections.List _rows;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _site = "";
String _key = "";
Object _dp = null;
Object _stc = null;
int _found = 0;
anywheresoftware.b4j.object.JavaObject _sm = null;
int _i = 0;
Object[] _row = null;
anywheresoftware.b4a.objects.collections.List _empty = null;
anywheresoftware.b4a.BA.IterableList rowgroup;
int rowindex;
int rowcount;
int selstep;
int sellimit;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
//C
this.state = 1;
// The table's source follows the chosen template and is recorded as the page source before
// anything is loaded.
_ds = parent._cardsource();
parent._printds = _ds;
parent._refreshseq = (int) (parent._refreshseq+1);
// only the latest refresh may fill the table
_myseq = parent._refreshseq;
parent._lblsource.setText("Cardholders from: "+_ds._name());
_sf = _ds._sitefield();
// Without a site field, the Site column is hidden, and the site combo is hidden and unmanaged so
// it takes no room in the filter row.
parent._ui._setcolumnvisible(parent._tv,(int) (2),(_sf).equals("") == false);
parent._ui._j(parent._cbsite.getObject()).RunMethod("setVisible",new Object[]{(Object)(_sf.equals("")==false)});
parent._ui._j(parent._cbsite.getObject()).RunMethod("setManaged",new Object[]{(Object)(_sf.equals("")==false)});
if (true) break;

case 1:
//if
this.state = 12;
// Three cases: no site field resets the filter; a site list built for another source needs all
// current rows loaded first; otherwise the site list is reused.
if ((_sf).equals("")) { 
this.state = 3;
}else if (parent._sitesfor!=_ds._sourceid()) { 
this.state = 5;
}if (true) break;

case 3:
//C
this.state = 12;
parent._appliedsite = "*";
 if (true) break;

case 5:
//C
this.state = 6;
// Loads every current record with an empty search so the site counts cover the whole source. Case
// 81 stores the rows in _allrows.
parent.__c.WaitFor("complete", ba, this, _ds._loadrecords("",(int) (0),parent._db._status_current,parent.__c.False));
this.state = 81;
return;

case 6:
//if
this.state = 11;
// A newer Refresh has started meanwhile, so this one stops without touching the table.
if (_myseq!=parent._refreshseq) { 
this.state = 8;
}if (true) break;

case 8:
//C
this.state = 11;
return;

case 11:
//C
this.state = 12;
parent._fillsites(_allrows,_sf);
parent._sitesfor = _ds._sourceid();
 if (true) break;

case 12:
//C
this.state = 13;
// The second load applies the search text. The site filter is applied afterwards in the row loop.
parent.__c.WaitFor("complete", ba, this, _ds._loadrecords(parent._tfsearch.getText(),(int) (0),parent._db._status_current,parent.__c.False));
this.state = 82;
return;

case 13:
//if
this.state = 18;
if (_myseq!=parent._refreshseq) { 
this.state = 15;
}if (true) break;

case 15:
//C
this.state = 18;
return;

case 18:
//C
this.state = 19;
if (true) break;

case 19:
//if
this.state = 24;
// Stops if the page source was replaced while waiting, so rows from one source never fill the
// table for another.
if (_ds._sourceid()!=parent._printds._sourceid()) { 
this.state = 21;
}if (true) break;

case 21:
//C
this.state = 24;
return;

case 24:
//C
this.state = 25;
// Records and rows are cleared only after both loads have returned, so the old rows stay visible
// while waiting.
parent._records.Clear();
parent._tv.getItems().Clear();
if (true) break;

case 25:
//for
this.state = 52;
_r = new anywheresoftware.b4a.objects.collections.Map();
rowgroup = _rows;
rowindex = 0;
rowcount = rowgroup.getSize();
this.state = 83;
if (true) break;

case 27:
//C
this.state = 28;
_site = "";
if (true) break;

case 28:
//if
this.state = 33;
if ((_sf).equals("")==false) { 
this.state = 30;
}if (true) break;

case 30:
//C
this.state = 33;
_site = parent._db._nz(_r.Get((Object)(_sf))).trim();
 if (true) break;

case 33:
//C
this.state = 34;
if (true) break;

case 34:
//if
this.state = 39;
// Compares in lower case after trimming. With _appliedsite "north", a row with site "North " is
// kept and one with "South" is skipped.
if ((parent._appliedsite).equals("*")==false && (_site.toLowerCase(parent.__c.stringLocale)).equals(parent._appliedsite)==false) { 
this.state = 36;
}if (true) break;

case 36:
//C
this.state = 84;
if (true) break;

case 39:
//C
this.state = 40;
_key = BA.ObjectToString(_r.Get((Object)("_key")));
// Only rows that pass the site filter enter _records, so hidden rows cannot be printed or
// previewed.
parent._records.Put((Object)(_key),(Object)(_r.getObject()));
_dp = (Object)("");
_stc = (Object)(parent._db._nz(_r.Get((Object)("Status"))));
 if (true) break;

case 40:
//if
this.state = 51;
// Rich cells get a pill value for Department even when it is blank, and Status stays plain text.
// Otherwise nodes are built: a Department pill only if it is non-blank, and a status pill.
if (parent._richcells) { 
this.state = 42;
}else {
this.state = 44;
}if (true) break;

case 42:
//C
this.state = 51;
_dp = parent._ui._richpill(parent._db._nz(_r.Get((Object)("Department"))),parent._db._nz(_r.Get((Object)("DeptColour"))));
 if (true) break;

case 44:
//C
this.state = 45;
if (true) break;

case 45:
//if
this.state = 50;
if (parent._db._nz(_r.Get((Object)("Department"))).equals("") == false) { 
this.state = 47;
}if (true) break;

case 47:
//C
this.state = 50;
_dp = (Object)(parent._ui._pill(BA.ObjectToString(_r.Get((Object)("Department"))),BA.ObjectToString(_r.Get((Object)("DeptColour")))).getObject());
 if (true) break;

case 50:
//C
this.state = 51;
_stc = (Object)(parent._ui._statuspill(BA.ObjectToString(_r.Get((Object)("Status")))).getObject());
 if (true) break;

case 51:
//C
this.state = 84;
// The record key follows the seven displayed values so selected rows can be mapped back to
// records.
parent._tv.getItems().Add((Object)(new Object[]{_r.Get((Object)("FullName")),_r.Get((Object)("EmployeeID")),(Object)(_site),_dp,_stc,(Object)(parent._db._istrue(_r.Get((Object)("HasPhoto")))?("Yes"):("-")),parent._db._nz(_r.Get((Object)("PrintCount"))),(Object)(_key)}));
 if (true) break;

case 52:
//C
this.state = 53;
parent._ui._resorttable(parent._tv);
if (true) break;

case 53:
//if
this.state = 58;
// Select-all from a site pick applies only when no pending keys exist, so pending keys take
// precedence.
if (parent._selectallnext && parent._pending.getSize()==0) { 
this.state = 55;
}if (true) break;

case 55:
//C
this.state = 58;
parent._ui._j(parent._tv.getObject()).RunMethodJO("getSelectionModel",(Object[])(parent.__c.Null)).RunMethod("selectAll",(Object[])(parent.__c.Null));
 if (true) break;

case 58:
//C
this.state = 59;
parent._selectallnext = parent.__c.False;
_found = (int) (0);
if (true) break;

case 59:
//if
this.state = 70;
if (parent._pending.getSize()>0) { 
this.state = 61;
}if (true) break;

case 61:
//C
this.state = 62;
_sm = new anywheresoftware.b4j.object.JavaObject();
// The existing selection is cleared first, so only pending people end up selected.
_sm = (anywheresoftware.b4j.object.JavaObject) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), parent._ui._j(parent._tv.getObject()).RunMethod("getSelectionModel",(Object[])(parent.__c.Null)));
_sm.RunMethod("clearSelection",(Object[])(parent.__c.Null));
if (true) break;

case 62:
//for
this.state = 69;
selstep = 1;
sellimit = (int) (parent._tv.getItems().getSize()-1);
_i = (int) (0) ;
this.state = 85;
if (true) break;

case 64:
//C
this.state = 65;
_row = (Object[])(parent._tv.getItems().Get(_i));
if (true) break;

case 65:
//if
this.state = 68;
// Pending keys whose rows were filtered out or not loaded are dropped silently; _found counts only
// the matches.
if (parent._pending.IndexOf(parent._ui._rowkey(_row))>=0) { 
this.state = 67;
}if (true) break;

case 67:
//C
this.state = 68;
// Selects the single index _i; the empty array adds no further indexes.
_sm.RunMethod("selectIndices",new Object[]{(Object)(_i),new int[0]});
_found = (int) (_found+1);
 if (true) break;

case 68:
//C
this.state = 86;
if (true) break;

case 69:
//C
this.state = 70;
// the pending keys are used once
_empty = new anywheresoftware.b4a.objects.collections.List();
_empty.Initialize();
parent._pending = _empty;
 if (true) break;

case 70:
//C
this.state = 71;
// Recomputed after the selection is final, so the count and previews match it.
parent._updatesummary();
if (true) break;

case 71:
//if
this.state = 80;
// The print request is used once. With no matching person found, it is dropped with a message
// instead of printing an empty job.
if (parent._printnext) { 
this.state = 73;
}if (true) break;

case 73:
//C
this.state = 74;
parent._printnext = parent.__c.False;
if (true) break;

case 74:
//if
this.state = 79;
if (_found>0) { 
this.state = 76;
}else {
this.state = 78;
}if (true) break;

case 76:
//C
this.state = 79;
parent._startprint();
 if (true) break;

case 78:
//C
this.state = 79;
parent._main._toast("That person is not in the print list for this card - inactive people get no badge (make them active first)","error");
 if (true) break;

case 79:
//C
this.state = 80;
if (true) break;

case 80:
//C
this.state = -1;
if (true) break;

case 81:
//C
this.state = 6;
_allrows = (anywheresoftware.b4a.objects.collections.List) result[0];
if (true) break;

case 82:
//C
this.state = 13;
_rows = (anywheresoftware.b4a.objects.collections.List) result[0];
if (true) break;

case 83:
//C
this.state = 52;
// Row loop header: wraps the next row as a map and enters case 27, or leaves for the re-sort at
// case 52.
if (rowindex < rowcount) {
this.state = 27;
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(rowgroup.Get(rowindex)));}
if (true) break;

case 84:
//C
this.state = 83;
rowindex++;
if (true) break;

case 85:
//C
this.state = 69;
// Selection loop test over every table index, stepping up by 1.
if ((selstep > 0 && _i <= sellimit) || (selstep < 0 && _i >= sellimit)) this.state = 64;
if (true) break;

case 86:
//C
this.state = 85;
_i = ((int)(0 + _i + selstep)) ;
if (true) break;
}
}
}
}
public Object  _root() throws Exception{
if (true) return _rootnode.getObject();
return null;
}
/**
 * Saves the rotate setting straight into the selected profile, since the rotation is part of the
 * profile rather than of one job.
 */
public String  _rotchk_checkedchange(boolean _checked) throws Exception{
anywheresoftware.b4a.objects.collections.Map _p = null;
int _n = 0;
// back rotation is stored in the printer profile
_p = new anywheresoftware.b4a.objects.collections.Map();
_p = _currentprofile();
// With no profile chosen, the tick has no row to save to.
if (_p.getSize()==0) { 
if (true) return "";};
// An unchanged value writes nothing. This is what keeps ApplyProfileDefaults, which sets the
// checkbox from the profile, from writing back or toasting.
if (_db._istrue(_p.Get((Object)("rotate_back")))==_checked) { 
if (true) return "";};
_n = 0;
if (_checked) { 
_n = 1;};
_db._sql1.ExecNonQuery2("UPDATE printers SET rotate_back = ? WHERE id = ?",__c.ArrayToList(new Object[]{Integer.valueOf(_n),_p.Get((Object)("id"))}));
// The cached profile row is updated too, so later reads of rotate_back agree with the database
// without reloading.
_p.Put((Object)("rotate_back"),(Object)(_n));
_audit._rec("Printers","Profile updated",_db._nz(_p.Get((Object)("name"))),"rotate back 180 "+BA.ObjectToString((_checked?("on"):("off")))+" (Print badges)");
_main._toast(BA.ObjectToString(_checked ? "The back now prints turned round 180\u00b0" : "The back now prints as designed")+" - saved for "+_db._nz(_p.Get((Object)("name"))),"success");
return "";
}
/**
 * Saves each printed card's issue and expiry dates back to its person. The returned wrapper lets a
 * caller wait on it; the timer tick starts it without waiting.
 */
public Common.ResumableSubWrapper  _savecarddates(anywheresoftware.b4a.objects.collections.List _recs,anywheresoftware.b4a.objects.collections.List _origs) throws Exception{
ResumableSub_SaveCardDates rsub = new ResumableSub_SaveCardDates(this,_recs,_origs);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
/**
 * State machine for SaveCardDates: case 20 tests the loop, case 21 steps it, and case 22 stores
 * each save's error text.
 */
public static class ResumableSub_SaveCardDates extends BA.ResumableSub {
public ResumableSub_SaveCardDates(com.elranex.garmedor.pageprint parent,anywheresoftware.b4a.objects.collections.List _recs,anywheresoftware.b4a.objects.collections.List _origs) {
this.parent = parent;
this._recs = _recs;
this._origs = _origs;
}
com.elranex.garmedor.pageprint parent;
anywheresoftware.b4a.objects.collections.List _recs;
anywheresoftware.b4a.objects.collections.List _origs;
com.elranex.garmedor.datasource _dsnow = null;
int _notsaved = 0;
String _why = "";
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
anywheresoftware.b4a.objects.collections.Map _o = null;
String _key = "";
String _err;
int loopstep;
int looplimit;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
{
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this,null);return;}
case 0:
//C
this.state = 1;
_dsnow = parent._pds();
_notsaved = (int) (0);
_why = "";
if (true) break;

case 1:
//for
this.state = 14;
loopstep = 1;
looplimit = (int) (_recs.getSize()-1);
_i = (int) (0) ;
this.state = 20;
if (true) break;

case 3:
//C
this.state = 4;
// the card as printed and the untouched record
_r = new anywheresoftware.b4a.objects.collections.Map();
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_recs.Get(_i)));
_o = new anywheresoftware.b4a.objects.collections.Map();
_o = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_origs.Get(_i)));
_key = parent._db._nz(_r.Get((Object)("_key")));
if (true) break;

case 4:
//if
this.state = 9;
// A record without a key is skipped.
if ((_key).equals("")) { 
this.state = 6;
}if (true) break;

case 6:
//C
this.state = 21;
if (true) break;

case 9:
//C
this.state = 10;
// The untouched record is passed with the printed dates, and an empty result means the save
// succeeded.
parent.__c.WaitFor("complete", ba, this, _dsnow._savecarddates(_key,_o,parent._db._nz(_r.Get((Object)("IssueDate"))),parent._db._nz(_r.Get((Object)("ExpiryDate")))));
this.state = 22;
return;

case 10:
//if
this.state = 13;
// Only the count and the last error are kept. For example, three failures are reported as "3
// card(s)" with the reason from the third.
if ((_err).equals("") == false) { 
this.state = 12;
}if (true) break;

case 12:
//C
this.state = 13;
_notsaved = (int) (_notsaved+1);
_why = _err;
 if (true) break;

case 13:
//C
this.state = 21;
if (true) break;

case 14:
//if
this.state = 19;
if (_notsaved>0) { 
this.state = 16;
}if (true) break;

case 16:
//C
this.state = 19;
parent._diag._add("Print",BA.NumberToString(_notsaved)+" card(s): issue / expiry date not saved to the person - "+_why);
 if (true) break;

case 19:
//C
this.state = -1;
// Completes with True even when saves failed; failures are only written to the diagnostics log.
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this,parent.__c.True);
return;

case 20:
//for
this.state = 14;
if ((loopstep > 0 && _i <= looplimit) || (loopstep < 0 && _i >= looplimit)) this.state = 3;
if (true) break;

case 21:
//C
this.state = 20;
_i = ((int)(0 + _i + loopstep)) ;
if (true) break;

case 22:
//C
this.state = 10;
_err = (String) result[0];
if (true) break;
}
}
}
}
/**
 * Collects the key of each selected row. With nothing selected, it returns an initialized empty
 * list.
 */
public anywheresoftware.b4a.objects.collections.List  _selectedkeys() throws Exception{
anywheresoftware.b4a.objects.collections.List _keys = null;
anywheresoftware.b4a.BA.IterableList _group;
int _index;
int _groupcount;
Object[] _row = null;
_keys = new anywheresoftware.b4a.objects.collections.List();
_keys.Initialize();
_group = _ui._tableselectedrows(_tv);
_groupcount = _group.getSize();
for (_index = 0;_index < _groupcount;_index++){
_row = (Object[])(_group.Get(_index));
_keys.Add(_ui._rowkey(_row));
 }
;
if (true) return _keys;
return null;
}
/**
 * Applies a site choice. Index -1, raised when the combo is cleared, and indexes past _sitekeys
 * are ignored.
 */
public String  _site_selectedindexchanged(int _ix,Object _ignore) throws Exception{
String _k = "";
if (_ix<0 || _ix>=_sitekeys.getSize()) { 
if (true) return "";};
_k = BA.ObjectToString(_sitekeys.Get(_ix));
// Re-picking the applied site does nothing, which also stops the event that FillSites raises from
// starting another Refresh.
if ((_k).equals(_appliedsite)) { 
if (true) return "";};
_appliedsite = _k;
// picking a site selects everyone listed there
_selectallnext = (_k).equals("*") == false;
_refresh();
return "";
}
/**
 * Starts the print flow, which suspends on the confirmation and on adding date columns.
 */
public void  _startprint() throws Exception{
new ResumableSub_StartPrint(this).resume(ba, null);
}
/**
 * State machine for StartPrint. Cases 71 and 72 walk the warning loop, 74 and 75 walk the job
 * loop, and 73 stores the result of adding columns.
 */
public static class ResumableSub_StartPrint extends BA.ResumableSub {
public ResumableSub_StartPrint(com.elranex.garmedor.pageprint parent) {
this.parent = parent;
}
com.elranex.garmedor.pageprint parent;
anywheresoftware.b4a.objects.collections.List _keys = null;
anywheresoftware.b4a.objects.collections.Map _p = null;
com.elranex.garmedor.dialog _a = null;
int _expired = 0;
int _nophoto = 0;
String _k = "";
anywheresoftware.b4a.objects.collections.Map _r = null;
anywheresoftware.b4a.objects.collections.Map _tpl = null;
anywheresoftware.b4a.objects.collections.Map _back = null;
anywheresoftware.b4a.objects.collections.List _backels = null;
boolean _duplex = false;
int _n = 0;
String _msg = "";
com.elranex.garmedor.dialog _d = null;
com.elranex.garmedor.datasource _dsnow = null;
com.elranex.garmedor.dialog _qd = null;
String _adderr;
anywheresoftware.b4a.objects.collections.Map _orig = null;
anywheresoftware.b4a.objects.collections.Map _jr = null;
String[] _dates = null;
anywheresoftware.b4a.objects.collections.Map _opts = null;
anywheresoftware.b4a.BA.IterableList checkgroup;
int checkindex;
int checkcount;
anywheresoftware.b4a.BA.IterableList jobgroup;
int jobindex;
int jobcount;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
//C
this.state = 1;
_keys = new anywheresoftware.b4a.objects.collections.List();
_keys = parent._selectedkeys();
if (true) break;

case 1:
//if
this.state = 6;
// With nothing selected, the flow ends without a message.
if (_keys.getSize()==0) { 
this.state = 3;
}if (true) break;

case 3:
//C
this.state = 6;
return;

case 6:
//C
this.state = 7;
if (true) break;

case 7:
//if
this.state = 12;
// In test mode the licence check is skipped.
if (parent.__c.Not(parent._main._testmode) && parent.__c.Not(parent._licence._requireprint("Printing badges"))) { 
this.state = 9;
}if (true) break;

case 9:
//C
this.state = 12;
return;

case 12:
//C
this.state = 13;
_p = new anywheresoftware.b4a.objects.collections.Map();
_p = parent._currentprofile();
if (true) break;

case 13:
//if
this.state = 16;
// A missing profile or one without a device stops the flow with an alert before any dialog about
// the cards.
if (_p.getSize()==0 || parent._db._nz(_p.Get((Object)("device"))).equals("")) { 
this.state = 15;
}if (true) break;

case 15:
//C
this.state = 16;
_a = new com.elranex.garmedor.dialog();
_a._initialize(ba,"Printer not set up","",480.0);
_a._alert("Choose a printer for this profile on the Printers page first.");
return;

case 16:
//C
this.state = 17;
_expired = (int) (0);
_nophoto = (int) (0);
if (true) break;

case 17:
//for
this.state = 32;
checkgroup = _keys;
checkindex = 0;
checkcount = checkgroup.getSize();
this.state = 71;
if (true) break;

case 19:
//C
this.state = 20;
_r = new anywheresoftware.b4a.objects.collections.Map();
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(parent._records.Get((Object)(_k))));
if (true) break;

case 20:
//if
this.state = 25;
// Non-Active and photo-less people are only counted for the warning; they are still printed if the
// user confirms.
if (parent._db._nz(_r.Get((Object)("Status"))).equals("Active")==false) { 
this.state = 22;
}if (true) break;

case 22:
//C
this.state = 25;
_expired = (int) (_expired+1);
if (true) break;

case 25:
//C
this.state = 26;
if (true) break;

case 26:
//if
this.state = 31;
if (parent.__c.Not(parent._db._istrue(_r.Get((Object)("HasPhoto"))))) { 
this.state = 28;
}if (true) break;

case 28:
//C
this.state = 31;
_nophoto = (int) (_nophoto+1);
 if (true) break;

case 31:
//C
this.state = 72;
if (true) break;

case 32:
//C
this.state = 33;
_tpl = new anywheresoftware.b4a.objects.collections.Map();
_tpl = parent._currenttemplate();
_back = new anywheresoftware.b4a.objects.collections.Map();
_back = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_tpl.Get((Object)("back"))));
_backels = new anywheresoftware.b4a.objects.collections.List();
_backels = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_back.Get((Object)("elements"))));
// Double-sided is used only when it is ticked and enabled: the summary enables it when the template
// has a back worth printing, as the engine decides.
_duplex = parent._chkduplex.getChecked() && parent._chkduplex.getEnabled();
// Cards shown in the prompt: 4 people at 2 copies give "Print 8 cards".
_n = (int) (_keys.getSize()*parent._copies());
_msg = "Print "+BA.NumberToString(_n)+" card"+BA.ObjectToString(_n==1 ? "" : "s")+" on "+BA.ObjectToString(_p.Get((Object)("device")))+" using "+parent.__c.QUOTE+BA.ObjectToString(_tpl.Get((Object)("name")))+parent.__c.QUOTE+" ("+BA.ObjectToString(_duplex ? "double-sided" : "single-sided")+")?";
if (true) break;

case 33:
//if
this.state = 38;
if (_expired>0) { 
this.state = 35;
}if (true) break;

case 35:
//C
this.state = 38;
_msg = _msg+parent.__c.CRLF+parent.__c.CRLF+BA.NumberToString(_expired)+" selected cardholder(s) are not Active.";
 if (true) break;

case 38:
//C
this.state = 39;
if (true) break;

case 39:
//if
this.state = 44;
if (_nophoto>0) { 
this.state = 41;
}if (true) break;

case 41:
//C
this.state = 44;
_msg = _msg+parent.__c.CRLF+BA.NumberToString(_nophoto)+" selected cardholder(s) have no photo.";
 if (true) break;

case 44:
//C
this.state = 45;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Confirm print","",520.0);
if (true) break;

case 45:
//if
this.state = 50;
if (parent.__c.Not(_d._confirm(_msg,"Print",parent.__c.False))) { 
this.state = 47;
}if (true) break;

case 47:
//C
this.state = 50;
return;

case 50:
//C
this.state = 51;
_dsnow = parent._pds();
if (true) break;

case 51:
//if
this.state = 66;
// Asked once per source: a No is stored under the source id and stops later prompts, while a Yes
// adds the columns.
if (_dsnow._needsdatecolumns() && parent._db._localget("noDateColumns."+BA.NumberToString(_dsnow._sourceid()),"").equals("1")==false) { 
this.state = 53;
}if (true) break;

case 53:
//C
this.state = 54;
_qd = new com.elranex.garmedor.dialog();
_qd._initialize(ba,"Save issue and expiry dates?","",540.0);
if (true) break;

case 54:
//if
this.state = 65;
// Names only the missing columns. With no issue field but an expiry field, it asks about IssueDate
// and says "it"; with both missing, "IssueDate / ExpiryDate" and "them".
if (_qd._ask("question",parent.__c.QUOTE+_dsnow._name()+parent.__c.QUOTE+" has no "+BA.ObjectToString(_dsnow._issuefield().equals("") ? "IssueDate" : "")+BA.ObjectToString(_dsnow._issuefield().equals("") && _dsnow._expiryfield().equals("") ? " / " : "")+BA.ObjectToString(_dsnow._expiryfield().equals("") ? "ExpiryDate" : "")+" column yet."+parent.__c.CRLF+parent.__c.CRLF+"Add "+BA.ObjectToString(_dsnow._issuefield().equals("") && _dsnow._expiryfield().equals("") ? "them" : "it")+" to its table, so each card's issue date (the day it is printed) and expiry date are saved with the person and shown on every PC? Nothing else in the file changes.","Add the columns",parent.__c.False)) { 
this.state = 56;
}else {
this.state = 64;
}if (true) break;

case 56:
//C
this.state = 57;
parent.__c.WaitFor("complete", ba, this, _dsnow._adddatecolumns());
this.state = 73;
return;

case 57:
//if
this.state = 62;
// A failure to add the columns is reported, but the print still goes ahead.
if ((_adderr).equals("") == false) { 
this.state = 59;
}if (true) break;

case 59:
//C
this.state = 62;
parent._main._toast("The date columns could not be added: "+_adderr,"error");
 if (true) break;

case 62:
//C
this.state = 65;
if (true) break;

case 64:
//C
this.state = 65;
// remember the answer for this source
parent._db._localput("noDateColumns."+BA.NumberToString(_dsnow._sourceid()),"1");
 if (true) break;

case 65:
//C
this.state = 66;
if (true) break;

case 66:
//C
this.state = 67;
// Both job lists are rebuilt from the selection, in the same order.
parent._jobrecs.Initialize();
parent._joborig.Initialize();
if (true) break;

case 67:
//for
this.state = 70;
jobgroup = _keys;
jobindex = 0;
jobcount = jobgroup.getSize();
this.state = 74;
if (true) break;

case 69:
//C
this.state = 75;
_orig = new anywheresoftware.b4a.objects.collections.Map();
_orig = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(parent._records.Get((Object)(_k))));
_jr = new anywheresoftware.b4a.objects.collections.Map();
_jr = _dsnow._withphoto(_orig);
// The database supplies two dates for this card, using the record's current expiry; both are
// applied to the copy that is printed, while _orig stays untouched.
_dates = parent._db._carddates(_dsnow._sourceid(),_k,parent._db._nz(_orig.Get((Object)("ExpiryDate"))));
_dsnow._applycarddates(_jr,_dates[(int) (0)],_dates[(int) (1)]);
parent._jobrecs.Add((Object)(_jr.getObject()));
parent._joborig.Add((Object)(_orig.getObject()));
 if (true) break;

case 70:
//C
this.state = -1;
// Settings are copied into the job fields so the tick logs what was sent even if the user changes
// the controls during the job.
parent._jobtpl = BA.ObjectToString(_tpl.Get((Object)("name")));
parent._jobprinter = BA.ObjectToString(_p.Get((Object)("device")));
parent._jobcopies = parent._copies();
parent._jobduplex = _duplex;
_opts = new anywheresoftware.b4a.objects.collections.Map();
_opts = parent._db._printeroptions(_p,_duplex,parent._jobcopies,parent._chkmag.getChecked());
_opts.Put((Object)("rotateBack"),(Object)(parent._chkrotate.getChecked()));
_opts.Put((Object)("jobName"),(Object)("ID Badge Designer - "+parent._jobtpl));
// The engine queues the job and returns its id, which turns on the busy state and is polled by the
// timer.
parent._jobid = (int) (BA.ObjectToNumber(parent._main._eng.RunMethod("print",new Object[]{(Object)(parent._jobprinter),_tpl.getObject(),parent._jobrecs.getObject(),_opts.getObject()})));
parent._audit._rec("Printing","Print job started",parent._jobtpl,BA.NumberToString(_n)+" card(s) on "+parent._jobprinter+" (profile "+parent._db._nz(_p.Get((Object)("name")))+"), "+BA.NumberToString(parent._jobcopies)+" copies each"+BA.ObjectToString(_duplex ? ", double-sided" : "")+BA.ObjectToString(parent._chkmag.getChecked() ? ", magstripe on" : "")+BA.ObjectToString(_opts.ContainsKey((Object)("driverSettings")) ? ", own driver settings" : ""));
parent._btnprint.setEnabled(parent.__c.False);
// A negative progress shows the bar as indeterminate until the tick reports a final state.
parent._pb.setProgress(-1.0);
// each copy is a card of its own at the printer
parent._jobcards = (int) (_n*parent.__c.Max(1,parent._jobcopies));
parent._lblstatus.setText("Sending "+BA.NumberToString(_n)+" card(s) to "+parent._jobprinter+"..."+parent._batchnote());
parent._tmr.setEnabled(parent.__c.True);
 if (true) break;

case 71:
//C
this.state = 32;
if (checkindex < checkcount) {
this.state = 19;
_k = BA.ObjectToString(checkgroup.Get(checkindex));}
if (true) break;

case 72:
//C
this.state = 71;
checkindex++;
if (true) break;

case 73:
//C
this.state = 57;
_adderr = (String) result[0];
if (true) break;

case 74:
//C
this.state = 70;
if (jobindex < jobcount) {
this.state = 69;
_k = BA.ObjectToString(jobgroup.Get(jobindex));}
if (true) break;

case 75:
//C
this.state = 74;
jobindex++;
if (true) break;
}
}
}
}
public String  _subtitle() throws Exception{
if (true) return "Batch print to any installed card printer";
return "";
}
/**
 * Dispatches every toolbar button by its tag. Select-all and clear update the summary at once;
 * print and export start their flows.
 */
public String  _tb_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_b, (javafx.scene.control.Button)(__c.Sender(ba))));
switch (BA.switchObjectToInt(_b.getTag(),"all","none","print","cancel","export")) {
case 0:
_ui._j(_tv.getObject()).RunMethodJO("getSelectionModel",(Object[])(__c.Null)).RunMethod("selectAll",(Object[])(__c.Null));
_updatesummary();
 break;
case 1:
_ui._j(_tv.getObject()).RunMethodJO("getSelectionModel",(Object[])(__c.Null)).RunMethod("clearSelection",(Object[])(__c.Null));
_updatesummary();
 break;
case 2:
_startprint();
 break;
case 3:
// Cancel does something only during a job. The engine reports the outcome on a later tick as
// cancelled.
if (_jobid>0) { 
_main._eng.RunMethod("cancelJob",new Object[]{(Object)(_jobid)});};
 break;
case 4:
_exportpng();
 break;
}
;
return "";
}
/**
 * Drives the page by action name and returns a value for the query actions. Names not listed fall
 * through and return an empty string.
 */
public Object  _testaction(String _action,Object _arg) throws Exception{
int _kc = 0;
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _row = null;
Object[] _openargs = null;
switch (BA.switchObjectToInt(_action,"refresh","selectall","selectkeys","none","copies","duplex","mag","tpl","tplcount","printerindexof","summary","keys","exportpng","print","jobid","status","sitecount","site")) {
case 0:
_refresh();
 break;
case 1:
_ui._j(_tv.getObject()).RunMethodJO("getSelectionModel",(Object[])(__c.Null)).RunMethod("selectAll",(Object[])(__c.Null));
_updatesummary();
 break;
case 2:
_kc = _ui._tableselectkeys(_tv,(anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_arg)));
_updatesummary();
if (true) return (Object)(_kc);
 break;
case 3:
_ui._j(_tv.getObject()).RunMethodJO("getSelectionModel",(Object[])(__c.Null)).RunMethod("clearSelection",(Object[])(__c.Null));
_updatesummary();
 break;
case 4:
_tfcopies.setText(BA.ObjectToString(_arg));
 break;
case 5:
_chkduplex.setChecked(BA.ObjectToBoolean(_arg));
 break;
case 6:
_chkmag.setChecked(BA.ObjectToBoolean(_arg));
 break;
case 7:
// An index not below the item count is ignored instead of being applied.
if (_cbtpl.getItems().getSize()>BA.ObjectToNumber(_arg)) { 
_cbtpl.setSelectedIndex((int) (BA.ObjectToNumber(_arg)));};
 break;
case 8:
if (true) return (Object)(_cbtpl.getItems().getSize());
 break;
// Finds a profile by id, comparing both sides as text, then selects it and applies its defaults.
// It returns its index, or -1 when no profile has that id.
case 9:
{
final int limit = (int) (_printerrows.getSize()-1);
for (_i = 0; _i <= limit; _i++) {
_row = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_printerrows.Get(_i)));
if ((_db._nz(_row.Get((Object)("id")))).equals(_db._nz(_arg))) { 
_cbprinter.setSelectedIndex(_i);
_applyprofiledefaults();
if (true) return (Object)(_i);
 };
 }
};
if (true) return (Object)(-1);
 break;
case 10:
_updatesummary();
if (true) return (Object)(_lblsummary.getText()+" | "+_lblmag.getText());
 break;
case 11:
if (true) return (Object)(_selectedkeys().getObject());
 break;
case 12:
_openargs = (Object[])(_arg);
// The argument is an array holding the folder and a list of keys.
if (true) return (Object)(_exportpngto(BA.ObjectToString(_openargs[(int) (0)]),(anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_openargs[(int) (1)]))));
 break;
case 13:
_startprint();
 break;
case 14:
if (true) return (Object)(_jobid);
 break;
case 15:
if (true) return (Object)(_lblstatus.getText());
 break;
case 16:
if (true) return (Object)(_cbsite.getItems().getSize());
 break;
case 17:
if (_cbsite.getItems().getSize()>BA.ObjectToNumber(_arg)) { 
_cbsite.setSelectedIndex((int) (BA.ObjectToNumber(_arg)));};
 break;
}
;
return "";
}
public String  _title() throws Exception{
if (true) return "Print badges";
return "";
}
/**
 * Polls the running job. The engine's status text is split on "|"; part 0 is the state and part 3,
 * when present, is the detail.
 */
public String  _tmr_tick() throws Exception{
String[] _parts = null;
String _state = "";
String _detail = "";
String _done = "";
String _prefix = "";
com.elranex.garmedor.dialog _a = null;
anywheresoftware.b4a.objects.collections.List _recs = null;
anywheresoftware.b4a.objects.collections.List _orig = null;
anywheresoftware.b4a.objects.collections.List _newrecs = null;
anywheresoftware.b4a.objects.collections.List _neworig = null;
String _sitefield = "";
com.elranex.garmedor.datasource _dsnow = null;
String _tplname = "";
String _printer = "";
int _copies = 0;
boolean _duplex = false;
String _key = "";
anywheresoftware.b4a.objects.collections.List _keys = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _site = "";
anywheresoftware.b4a.BA.IterableList _group;
int _index;
int _groupcount;
_parts = __c.Regex.Split("\\|",BA.ObjectToString(_main._eng.RunMethod("jobStatus",new Object[]{(Object)(_jobid)})));
_state = _parts[(int) (0)];
// Queued and printing need no update, and the timer keeps polling.
if ((_state).equals("queued") || (_state).equals("printing")) { 
if (true) return "";};
// Watching refreshes the status line and keeps polling. The detail replaces "waiting in the queue"
// when one is given.
if ((_state).equals("watching")) { 
_done = "waiting in the queue";
if (_parts.length>3 && (_parts[(int) (3)]).equals("") == false) { 
_done = _parts[(int) (3)];};
// in a batch a busy printer shows as not responding while it finishes the previous card
if (_jobcards>1 && _done.toLowerCase(__c.stringLocale).contains("not responding")) { 
// For example, "Card printer: not responding" becomes "Card printer - waiting for the printer to
// finish the card before"; without a colon the prefix is dropped.
_prefix = "";
if (_done.contains(":")) { 
_prefix = _done.substring((int) (0),_done.indexOf(":"))+" - ";};
_done = _prefix+"waiting for the printer to finish the card before";
 };
_lblstatus.setText("At the printer: "+_done+_batchnote());
if (true) return "";};
// Every other state is final, so polling stops here.
_tmr.setEnabled(__c.False);
_detail = "";
if (_parts.length>3) { 
_detail = _parts[(int) (3)];};
_done = "";
// Any state other than done, warning or cancelled is treated as a failure.
switch (BA.switchObjectToInt(_state,"done","warning","cancelled")) {
case 0:
_done = "Printed";
_pb.setProgress(1);
_lblstatus.setText("Sent to printer at "+__c.DateTime.Time(__c.DateTime.getNow()));
_main._toast(BA.NumberToString(_jobrecs.getSize())+" card(s) sent to "+_jobprinter,"success");
 break;
case 1:
// the cards are in the queue, only the printer cannot print them yet
_done = "Sent - printer problem";
_pb.setProgress(1);
_lblstatus.setText("Sent, but: "+_detail);
_a = new com.elranex.garmedor.dialog();
_a._initialize(ba,"Printer problem","",560.0);
_a._alertkind("warning","The card(s) went to "+_jobprinter+"'s queue, but it can't print them now:"+__c.CRLF+"\n"+_detail+__c.CRLF+"\n"+"Fix the printer (power, cable, ribbon, cards, paused queue), then resume the queue - the card(s) print from there. Don't print again or you get them twice.");
 break;
case 2:
_done = "Cancelled";
_pb.setProgress(0);
_lblstatus.setText("Cancelled");
 break;
default:
_done = "Failed";
_pb.setProgress(0);
_lblstatus.setText("Failed: "+_detail);
_main._toast("Print failed","error");
 break;
}
;
// The job id is cleared and the job lists are swapped for fresh ones before the follow-up work.
// The locals keep the finished job's records for what follows.
_jobid = (int) (0);
_recs = new anywheresoftware.b4a.objects.collections.List();
_recs = _jobrecs;
_orig = new anywheresoftware.b4a.objects.collections.List();
_orig = _joborig;
_newrecs = new anywheresoftware.b4a.objects.collections.List();
_newrecs.Initialize();
_jobrecs = _newrecs;
_neworig = new anywheresoftware.b4a.objects.collections.List();
_neworig.Initialize();
_joborig = _neworig;
if ((_done).equals("Printed")) { 
// Card dates are saved only for a printed job, and the save runs on its own while the history is
// written.
_savecarddates(_recs,_orig);
 };
_dsnow = _pds();
_sitefield = _dsnow._sitefield();
_tplname = _jobtpl;
_printer = _jobprinter;
_copies = _jobcopies;
_duplex = _jobduplex;
// one transaction for the whole print history
_db._sql1.BeginTransaction();
try {
_group = _recs;
_groupcount = _group.getSize();
for (_index = 0; _index < _groupcount;_index++){
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_group.Get(_index)));
_site = "";
if ((_sitefield).equals("") == false) { 
_site = _db._nz(_r.Get((Object)(_sitefield)));};
// A history row is logged for every outcome, including cancelled and failed jobs, with the job's
// settings and status detail.
_db._logprint(BA.ObjectToString(_r.Get((Object)("_key"))),BA.ObjectToString(_r.Get((Object)("FullName"))),_tplname,_printer,_copies,_duplex,_done,_detail,_site,_db._nz(_r.Get((Object)("Department"))));
// Only local records that printed are marked as printed in the database.
if ((_done).equals("Printed") && _db._istrue(_r.Get((Object)("_local")))) { 
_db._markprinted((int) (BA.ObjectToNumber(_r.Get((Object)("_key")))));};
 }
;
_db._sql1.TransactionSuccessful();
 } 
       catch (Exception e) {
			ba.setLastException(e);
// On any error, every history row of this job is rolled back, and the message is logged and shown.
_db._sql1.Rollback();
__c.LogImpl("019726405","Print history: "+__c.LastException(ba).getMessage(),0);
_main._toast("Printed, but the print history could not be saved: "+__c.LastException(ba).getMessage(),"error");
 };
if ((_done).equals("Printed")) { 
// Follow-up sync runs only for printed jobs and receives the records as sent.
_accesssync._afterprint(_dsnow,_recs);};
_keys = new anywheresoftware.b4a.objects.collections.List();
_keys.Initialize();
_group = _recs;
_groupcount = _group.getSize();
for (_index = 0; _index < _groupcount;_index++){
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_group.Get(_index)));
_key = _db._nz(_r.Get((Object)("_key")));
// Duplicate and empty keys are left out of the reselection list.
if ((_key).equals("") == false && _keys.IndexOf((Object)(_key))==-1) { 
_keys.Add((Object)(_key));};
 }
;
// the printed people stay selected after the refresh
_pending = _keys;
_refresh();
return "";
}
/**
 * Gives the quick menu the first chance at the click, passing the current template id, or 0 when
 * none is chosen. A double-click it does not take opens the clicked person for editing.
 */
public String  _tv_mouseclicked(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
Object[] _row = null;
int _tpl = 0;
_tpl = (int) (0);
if (_cbtpl.getSelectedIndex()>=0 && _cbtpl.getSelectedIndex()<_tplids.getSize()) { 
_tpl = (int) (BA.ObjectToNumber(_tplids.Get(_cbtpl.getSelectedIndex())));};
if (_quick._handleclick(_e,_pds(),(int) (-1),(int) (0),_tpl)) { 
if (true) return "";};
if (_e.getClickCount()==2 && _tv.getSelectedRow()>=0) { 
_row = (Object[])(_tv.getItems().Get(_tv.getSelectedRow()));
_editperson(BA.ObjectToString(_ui._rowkey(_row)));
 };
return "";
}
public String  _tv_selectedrowchanged(int _row,Object[] _rowdata) throws Exception{
_updatesummary();
return "";
}
/**
 * Recomputes everything that depends on the selection and settings: the duplex availability, the
 * card count and print button, both previews and the magstripe line. It returns at once while
 * _loading is set.
 */
public String  _updatesummary() throws Exception{
anywheresoftware.b4a.objects.collections.List _keys = null;
anywheresoftware.b4a.objects.collections.Map _tpl = null;
anywheresoftware.b4a.objects.collections.Map _back = null;
anywheresoftware.b4a.objects.collections.List _belks = null;
int _elcount = 0;
anywheresoftware.b4a.objects.collections.Map _o = null;
boolean _hasback = false;
boolean _duplex = false;
int _n = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _key = "";
double _w = 0;
double _h = 0;
double _scale = 0;
anywheresoftware.b4a.objects.collections.Map _mag = null;
anywheresoftware.b4a.objects.collections.Map _p = null;
anywheresoftware.b4a.objects.collections.Map _opts = null;
anywheresoftware.b4a.BA.IterableList _group;
int _index;
int _groupcount;
if (_loading) { 
if (true) return "";};
_keys = new anywheresoftware.b4a.objects.collections.List();
_keys = _selectedkeys();
_tpl = new anywheresoftware.b4a.objects.collections.Map();
_tpl = _currenttemplate();
_back = new anywheresoftware.b4a.objects.collections.Map();
_back = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_tpl.Get((Object)("back"))));
_belks = new anywheresoftware.b4a.objects.collections.List();
_belks = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_back.Get((Object)("elements"))));
_elcount = (int) (0);
_o = new anywheresoftware.b4a.objects.collections.Map();
_group = _belks;
_groupcount = _group.getSize();
for (_index = 0; _index < _groupcount;_index++){
_o = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_group.Get(_index)));
// Guide-only elements do not count as content for the back side.
if (__c.Not(_db._isguideonly(_o))) { 
_elcount = (int) (_elcount+1);};
 }
;
// the template has a back worth printing
_hasback = (_db._istrue(_tpl.Get((Object)("duplex"))) || _elcount>0 || (_db._nz(_back.Get((Object)("bgImage")))).equals("") == false);
// Rotate is enabled only when double-sided is available and ticked, since it affects only the
// back.
_chkduplex.setEnabled(_hasback);
_duplex = _hasback && _chkduplex.getChecked();
_chkrotate.setEnabled(_duplex);
_n = (int) (_keys.getSize()*_copies());
_lblsummary.setText(BA.NumberToString(_n)+" card"+BA.ObjectToString(_n==1 ? "" : "s")+"  -  "+BA.ObjectToString(_duplex ? "double-sided" : "single-sided"));
_btnprint.setText(BA.ObjectToString(_n>0 ? "Print "+BA.NumberToString(_n)+" card"+BA.ObjectToString(_n==1 ? "" : "s") : "Select cardholders to print"));
// The print button stays disabled while a job runs, even with people selected.
_btnprint.setEnabled((_n>0 && _jobid==0));
// preview the first selected person, else the first in the list, else the sample
_r = new anywheresoftware.b4a.objects.collections.Map();
_key = "";
if (_keys.getSize()>0) { 
_key = BA.ObjectToString(_keys.Get((int) (0)));}
else if(_tv.getItems().getSize()>0) { 
_key = BA.ObjectToString(_ui._rowkey((Object[])(_tv.getItems().Get((int) (0)))));};
if ((_key).equals("") == false && _records.ContainsKey((Object)(_key))) { 
_r = _pds()._withphoto((anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_records.Get((Object)(_key)))));
_shownkey = _key;
 }else {
_r = _db._samplerecord();
_shownkey = "";
 };
_w = BA.ObjectToNumber(_tpl.GetDefault((Object)("widthMm"),(Object)(85.6)));
_h = BA.ObjectToNumber(_tpl.GetDefault((Object)("heightMm"),(Object)(53.98)));
// Fits the card into a 166 x 128 box. With the defaults of 85.6 x 53.98 mm, the scale is
// Min(1.939, 2.371) = 1.939, giving a preview of about 166 x 104.7.
_scale = __c.Min(166/(double)_w,128/(double)_h);
// Rendered at twice the display scale and then fitted to the display size, so the preview stays
// sharp on denser screens.
_ui._setiv(_ivfront,(byte[])(_main._eng.RunMethod("renderPng",new Object[]{(Object)(_tpl.getObject()),(Object)("front"),(Object)(_r.getObject()),(Object)(_scale*2),(Object)(-1),(Object)(__c.False)})));
_ui._fitimageview(_ivfront,_w*_scale,_h*_scale);
if (_hasback) { 
_ui._setiv(_ivback,(byte[])(_main._eng.RunMethod("renderPng",new Object[]{(Object)(_tpl.getObject()),(Object)("back"),(Object)(_r.getObject()),(Object)(_scale*2),(Object)(-1),(Object)(__c.False)})));
_ui._fitimageview(_ivback,_w*_scale,_h*_scale);
 }else {
_ui._cleariv(_ivback);
 };
_mag = new anywheresoftware.b4a.objects.collections.Map();
_mag = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_tpl.Get((Object)("mag"))));
// The magstripe preview uses the profile's options for one copy, with encoding forced on, to get
// its mag profile and patterns.
if (_chkmag.getChecked() && _mag.IsInitialized() && _db._istrue(_mag.Get((Object)("enabled")))) {
_p = new anywheresoftware.b4a.objects.collections.Map();
_p = _currentprofile();
_opts = new anywheresoftware.b4a.objects.collections.Map();
_opts = _db._printeroptions(_p,_duplex,(int) (1),__c.True);
_lblmag.setText("Magstripe -> "+BA.ObjectToString(_main._eng.RunMethod("magPreview",new Object[]{(Object)(_mag.getObject()),(Object)(_r.getObject()),_opts.Get((Object)("magProfile")),_opts.Get((Object)("magPatterns"))})));
return "";
 };
// Otherwise the text says whether the stripe exists but is switched off, or whether the template
// has no enabled stripe.
_lblmag.setText(BA.ObjectToString(_mag.IsInitialized() && _db._istrue(_mag.Get((Object)("enabled"))) ? "Magstripe encoding off" : "No magnetic stripe on this card (add one in the card designer)"));
return "";
}
/**
 * Dispatches the named entry points. The sender is stored first for Sender-based handlers, and a
 * name that matches none of them returns SubNotFound.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "ACTIVATE"))
	return _activate();
if (BA.fastSubCompare(sub, "DATAREFRESHED"))
	return _datarefreshed();
if (BA.fastSubCompare(sub, "DOWNLOADPROGRESS"))
	return _downloadprogress((anywheresoftware.b4a.objects.collections.Map) args[0]);
if (BA.fastSubCompare(sub, "PRESELECT"))
	return _preselect((anywheresoftware.b4a.objects.collections.List) args[0]);
if (BA.fastSubCompare(sub, "PRINTPEOPLE"))
	return _printpeople((anywheresoftware.b4a.objects.collections.List) args[0]);
if (BA.fastSubCompare(sub, "ROOT"))
	return _root();
if (BA.fastSubCompare(sub, "SUBTITLE"))
	return _subtitle();
if (BA.fastSubCompare(sub, "TESTACTION"))
	return _testaction((String) args[0], args[1]);
if (BA.fastSubCompare(sub, "TITLE"))
	return _title();
return BA.SubDelegator.SubNotFound;
}
}
