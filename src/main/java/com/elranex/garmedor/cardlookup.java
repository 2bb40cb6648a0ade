/*
 * Shows who a card placed on a reader belongs to, in a borderless window owned by the main form,
 * and lets the user link an unlinked card to a cardholder through a modal picker. `_showcard`
 * takes the reader's result map and builds the window once. It looks the card up by UID in any
 * data source, then falls back to the employee ID stored on the chip. It fills the shared body box
 * through `_showmessage` or `_showperson`, and `_present` sizes, places and raises the window. The
 * footer buttons send their clicks to `_lkbtn_click`, which tells them apart by tag. The link
 * button runs `_linktoholder`, which reads the UID fields `_showcard` stored, opens `_pickholder`
 * (searched by `_dosearch`), confirms any conflict in a dialog, links the card and shows the
 * person. The asynchronous steps compare a saved copy of `_seq` or `_pickseq` after each wait and
 * stop if a newer lookup, a hide or a newer search has bumped the counter since.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

public class cardlookup extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Shared by every instance: the method table is loaded from the first instance created and
     * reused by later ones.
     */
    public static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    /**
     * Creates the `FxBA` context only once per instance, then resets all fields through
     * `class_globals`, by reflection in shell mode and by raising the event otherwise.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.cardlookup", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", cardlookup.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX _fx = null;
public anywheresoftware.b4j.objects.Form _frm = null;
public anywheresoftware.b4j.object.JavaObject _outerbox = null;
public anywheresoftware.b4j.object.JavaObject _bodybox = null;
/**
 * Set by `_build` so the window and its controls are made only on the first lookup; later calls
 * reuse them.
 */
public boolean _built = false;
/**
 * True while `_frm` is on screen; set by `_present`, cleared by `_hide` and `_frm_closed`, and
 * used to decide whether to reposition and show again.
 */
public boolean _showing = false;
/**
 * Generation counter bumped by each card lookup, by `_hide` and by the reload after a link;
 * resumable subs keep a copy and drop their result when it no longer matches.
 */
public int _seq = 0;
/**
 * Record key of the person on the card, read by the Open and Print buttons; `_showmessage` empties
 * it.
 */
public String _shownkey = "";
public anywheresoftware.b4j.objects.ButtonWrapper _btnopen = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnprint = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnclose = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnlink = null;
/**
 * These three hold the last unlinked card; only `ResumableSub_ShowCard` writes them, and
 * `ResumableSub_LinkToHolder` reads them.
 */
public String _linkuidhex = "";
public String _linkuidtext = "";
public String _linktype = "";
public anywheresoftware.b4j.objects.Form _pfrm = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _ptf = null;
public anywheresoftware.b4j.objects.TableViewWrapper _ptv = null;
public anywheresoftware.b4j.objects.LabelWrapper _plbl = null;
public anywheresoftware.b4j.objects.ButtonWrapper _pbtnlink = null;
/**
 * Maps each listed record key to its full record, so a chosen table row can be turned back into
 * the record.
 */
public anywheresoftware.b4a.objects.collections.Map _pickrows = null;
/**
 * Result of `_pickholder`; it stays an uninitialized map unless a row is chosen, which callers
 * test with `IsInitialized`.
 */
public anywheresoftware.b4a.objects.collections.Map _picked = null;
/**
 * Search generation counter for the picker, so a slow search that finishes after a newer one is
 * discarded.
 */
public int _pickseq = 0;
/**
 * Width of the card content; window widths add 40 for the 20-pixel padding on each side, e.g. 480
 * + 40 = 520.
 */
public double _card_w = 0;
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
 * Builds the transparent card window on first use; `_showmessage`, `_showperson` and `_present`
 * need `_bodybox`, `_outerbox` and the buttons it creates.
 */
public String  _build() throws Exception{
anywheresoftware.b4j.object.JavaObject _vb = null;
anywheresoftware.b4j.object.JavaObject _hb = null;
anywheresoftware.b4j.object.JavaObject _stage = null;
// Second and later calls return at once, so the window is never rebuilt.
if (_built) { 
if (true) return "";};
_built = __c.True;
// The height of 300 is only a start; `_present` replaces it with the content's preferred height.
_frm.Initialize(ba,"frm",_card_w+40d,(double) (300d));
_frm.setTitle("Card on the reader");
_frm.setResizable(__c.False);
_frm.SetOwner(_main._mainform);
_ui._themeform(_frm);
_stage = new anywheresoftware.b4j.object.JavaObject();
_stage = (anywheresoftware.b4j.object.JavaObject) (_ui._j(_frm).GetFieldJO("stage"));
// JavaFX accepts a stage style only before the stage is first shown, so this must stay ahead of
// any `Show`.
_stage.RunMethod("initStyle",new Object[]{_ui._enumvalue("javafx.stage.StageStyle","TRANSPARENT")});
// A null scene fill together with the transparent root below leaves only the styled card box
// visible.
_stage.RunMethodJO("getScene",(Object[])(__c.Null)).RunMethod("setFill",new Object[]{(Object)(__c.Null)});
_frm.getRootPane().setStyle("-fx-background-color: transparent;");
_vb = new anywheresoftware.b4j.object.JavaObject();
_vb = (anywheresoftware.b4j.object.JavaObject) (_ui._newvbox((double) (16)));
_ui._addclass(_vb.getObject(),"msg-card");
_bodybox = (anywheresoftware.b4j.object.JavaObject) (_ui._newvbox((double) (10)));
_ui._add(_vb.getObject(),_bodybox.getObject());
_hb = new anywheresoftware.b4j.object.JavaObject();
_hb = (anywheresoftware.b4j.object.JavaObject) (_ui._newhbox((double) (8)));
_ui._align(_hb.getObject(),"CENTER_RIGHT");
// The buttons are added left to right in an HBox aligned to the right, so Open ends up rightmost.
_btnclose = _footerbtn(_hb,"close","Close","","");
// As the cancel button, Close also fires when Escape is pressed.
_ui._j(_btnclose.getObject()).RunMethod("setCancelButton",new Object[]{(Object)(__c.True)});
_btnprint = _footerbtn(_hb,"print","Print badge","print","");
_btnlink = _footerbtn(_hb,"link","Link to a cardholder...","contactless","btn-primary");
// The link button starts hidden; only the unlinked-card branch of `ResumableSub_ShowCard` can make
// it visible.
_showbtn(_btnlink,__c.False);
_btnopen = _footerbtn(_hb,"open","Open cardholder","user","btn-primary");
_ui._add(_vb.getObject(),_hb.getObject());
_outerbox = (anywheresoftware.b4j.object.JavaObject) (_ui._newstack());
_ui._padding(_outerbox.getObject(),(double) (20),(double) (20),(double) (20),(double) (20));
_ui._add(_outerbox.getObject(),_vb.getObject());
// A height of -1 leaves the height to the node; the anchors on the next line then stretch it to
// the root's edges.
_frm.getRootPane().AddNode((javafx.scene.Node)(_outerbox.getObject()),(double) (0),(double) (0),_card_w+40d,(double) (-1));
_ui._anchor(_outerbox.getObject(),(double) (0),(double) (0),(double) (0),(double) (0));
_frm.setWindowWidth(_card_w+40d);
_ui._edgeresize(_frm,(double) (20));
return "";
}
/**
 * Turns the selected picker row into `_picked` and closes the picker, which ends the `ShowAndWait`
 * in `_pickholder`.
 */
public String  _choosepicked() throws Exception{
String _rk = "";
// With no selection, or with a key that is not among the current rows, nothing happens and the
// picker stays open.
if (_ptv.getSelectedRow()<0) { 
if (true) return "";};
// The key comes from the row values, whose last entry `ResumableSub_DoSearch` fills with the
// record's `_key`.
_rk = _db._nz(_ui._rowkey(_ptv.getSelectedRowValues()));
if (_pickrows.ContainsKey((Object)(_rk))==__c.False) { 
if (true) return "";};
_picked = (anywheresoftware.b4a.objects.collections.Map) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_pickrows.Get((Object)(_rk)))));
_pfrm.Close();
return "";
}
/**
 * Resets every field to its starting value; it runs from `innerInitialize`, so a fresh instance
 * starts unbuilt and hidden.
 */
public String  _class_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
_frm = new anywheresoftware.b4j.objects.Form();
_outerbox = new anywheresoftware.b4j.object.JavaObject();
_bodybox = new anywheresoftware.b4j.object.JavaObject();
_built = false;
_showing = false;
_seq = 0;
_shownkey = "";
_btnopen = new anywheresoftware.b4j.objects.ButtonWrapper();
_btnprint = new anywheresoftware.b4j.objects.ButtonWrapper();
_btnclose = new anywheresoftware.b4j.objects.ButtonWrapper();
_btnlink = new anywheresoftware.b4j.objects.ButtonWrapper();
_linkuidhex = "";
_linkuidtext = "";
_linktype = "";
_pfrm = new anywheresoftware.b4j.objects.Form();
_ptf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_ptv = new anywheresoftware.b4j.objects.TableViewWrapper();
_plbl = new anywheresoftware.b4j.objects.LabelWrapper();
_pbtnlink = new anywheresoftware.b4j.objects.ButtonWrapper();
_pickrows = new anywheresoftware.b4a.objects.collections.Map();
_picked = new anywheresoftware.b4a.objects.collections.Map();
_pickseq = 0;
_card_w = 480d;
return "";
}
/**
 * Starts the search; the code runs at once up to its first wait, then finishes when the records
 * arrive.
 */
public void  _dosearch() throws Exception{
ResumableSub_DoSearch rsub = new ResumableSub_DoSearch(this);
rsub.resume(ba, null);
}
/**
 * Fills the picker table from a record search. It keeps at most 300 rows, skips records without a
 * key and reports the count in `_plbl`.
 */
public static class ResumableSub_DoSearch extends BA.ResumableSub {
public ResumableSub_DoSearch(com.elranex.garmedor.cardlookup parent) {
this.parent = parent;
}
com.elranex.garmedor.cardlookup parent;
int _myseq = 0;
String _q = "";
anywheresoftware.b4a.objects.collections.List _rows;
anywheresoftware.b4a.objects.collections.Map _linked = null;
String _sitekey = "";
int _shown = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _key = "";
String _site = "";
String _cardstxt = "";
anywheresoftware.b4a.BA.IterableList group13;
int index13;
int groupLen13;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
{
return;}
case 0:
this.state = 1;
// Each search claims a new number; only the search holding the latest number may fill the table.
parent._pickseq = (int) (parent._pickseq+1);
_myseq = parent._pickseq;
_q = parent._ptf.getText().trim();
parent._plbl.setText("Searching...");
// Pauses until the data source returns the matching records; `result[0]` then holds the list.
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, (java.lang.Object)(parent._main._ds._loadrecords(_q,(int) (0),"",parent.__c.False)));
this.state = 45;
return;
case 45:
this.state = 1;
_rows = (anywheresoftware.b4a.objects.collections.List) result[0];
if (true) break;

case 1:
//if
this.state = 6;
// a newer search has started meanwhile
if (_myseq!=parent._pickseq) { 
this.state = 3;
;}
if (true) break;

case 3:
this.state = 6;
if (true) return ;
if (true) break;

case 6:
this.state = 7;
// The table, the row map and the link button are reset together, so no stale row can still be
// chosen.
parent._ptv.getItems().Clear();
parent._pickrows.Clear();
parent._pbtnlink.setEnabled(parent.__c.False);
_linked = new anywheresoftware.b4a.objects.collections.Map();
// Holder key to comma-separated card UIDs, used for the "Card(s) already linked" column.
_linked = parent._linkedcards();
_sitekey = parent._main._ds._sitefield();
_shown = (int) (0);
if (true) break;

case 7:
//for
this.state = 34;
_r = new anywheresoftware.b4a.objects.collections.Map();
group13 = _rows;
index13 = 0;
groupLen13 = group13.getSize();
this.state = 46;
if (true) break;

case 9:
this.state = 10;
if (true) break;

case 10:
//if
this.state = 15;
// stop listing after 300 rows
if (_shown>=300) { 
this.state = 12;
}if (true) break;

case 12:
// Jumps straight to the summary, ending the loop with the remaining records unlisted.
this.state = 15;
this.state = 34;
if (true) break;

case 15:
this.state = 16;
_key = parent._db._nz(_r.Get((Object)("_key")));
if (true) break;

case 16:
//if
this.state = 21;
// Records with an empty key are skipped, since a row without a key could not be chosen.
if ((_key).equals("")) { 
this.state = 18;
;}
if (true) break;

case 18:
this.state = 21;
this.state = 47;
if (true) break;

case 21:
this.state = 22;
// Stored before the row is added, so every listed row's key is found by `_choosepicked`.
parent._pickrows.Put((Object)(_key),_r.getObject());
_site = "";
if (true) break;

case 22:
//if
this.state = 27;
if ((_sitekey).equals("") == false) { 
this.state = 24;
;}
if (true) break;

case 24:
this.state = 27;
_site = parent._db._nz(_r.Get((Object)(_sitekey)));
 if (true) break;

case 27:
this.state = 28;
_cardstxt = "";
if (true) break;

case 28:
//if
this.state = 33;
if (_linked.ContainsKey((Object)(_key))) { 
this.state = 30;
;}
if (true) break;

case 30:
this.state = 33;
_cardstxt = BA.ObjectToString(_linked.Get((Object)(_key)));
 if (true) break;

case 33:
this.state = 47;
// Seven values for six columns: the trailing `_key` has no column of its own and serves only to
// identify the row.
parent._ptv.getItems().Add((Object)(new Object[]{(Object)(parent._db._nz(_r.Get((Object)("FullName")))),(Object)(parent._db._nz(_r.Get((Object)("EmployeeID")))),(Object)(parent._db._nz(_r.Get((Object)("Department")))),(Object)(_site),(Object)(parent._db._nz(_r.Get((Object)("Status")))),(Object)(_cardstxt),(Object)(_key)}));
_shown = (int) (_shown+1);
if (true) break;

case 34:
//if
this.state = 41;
// For example, 450 records give 300 rows and "Showing 300 of 450". Skipped keyless records also
// make the total exceed the count shown, which leads to the same message.
if (_rows.getSize()==0) { 
this.state = 36;
}else if(_rows.getSize()>_shown) { 
this.state = 38;
}else {
this.state = 40;
}if (true) break;

case 36:
this.state = 41;
parent._plbl.setText("Nobody found for "+parent.__c.Chr((int) (34))+_q+parent.__c.Chr((int) (34))+" - try part of the name or the employee ID.");
 if (true) break;

case 38:
this.state = 41;
parent._plbl.setText("Showing "+BA.NumberToString(_shown)+" of "+BA.NumberToString(_rows.getSize())+" - type more of the name or ID to narrow it down. Double-click a person to link the card.");
 if (true) break;

case 40:
this.state = 41;
parent._plbl.setText(BA.NumberToString(_rows.getSize())+" found. Double-click a person (or select and Link card) to link the card.");
 if (true) break;

case 41:
//if
this.state = 44;
// A single result is selected automatically and the link button is enabled, so one click links the
// card.
if (_shown==1) { 
this.state = 43;
}if (true) break;

case 43:
this.state = 44;
parent._ptv.setSelectedRow((int) (0));
parent._pbtnlink.setEnabled(parent.__c.True);
 if (true) break;

case 44:
this.state = -1;
if (true) break;
case 46:
//for
this.state = 34;
// Loop test: while records remain, the next one is converted to a Map and processed from case 9;
// otherwise control goes to the summary in case 34.
if (index13 < groupLen13) {
this.state = 9;
_r = (anywheresoftware.b4a.objects.collections.Map) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group13.Get(index13))));}
if (true) break;

case 47:
// Advances to the next record and goes back to the loop test.
this.state = 46;
index13++;
if (true) break;
}
}
}
}
public void  _complete(anywheresoftware.b4a.objects.collections.List _rows) throws Exception{
}
/**
 * Makes a label wrap within width `w`; the minimum height equals the preferred height, so the
 * wrapped lines are not cut short.
 */
public String  _fixw(anywheresoftware.b4j.objects.LabelWrapper _l,double _w) throws Exception{
anywheresoftware.b4j.object.JavaObject _region = null;
_l.setWrapText(__c.True);
_ui._j(_l.getObject()).RunMethod("setPrefWidth",new Object[]{(Object)(_w)});
_ui._maxwidthinfinite(_l.getObject());
_region = new anywheresoftware.b4j.object.JavaObject();
_region.InitializeStatic("javafx.scene.layout.Region");
_ui._j(_l.getObject()).RunMethod("setMinHeight",new Object[]{_region.GetField("USE_PREF_SIZE")});
return "";
}
/**
 * Every footer button shares the event prefix "lkbtn", so all clicks reach `_lkbtn_click`, which
 * tells them apart by the tag set here.
 */
public anywheresoftware.b4j.objects.ButtonWrapper  _footerbtn(anywheresoftware.b4j.object.JavaObject _hb,String _tag,String _text,String _icon,String _kind) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"lkbtn");
_b.setTag((Object)(_tag));
_ui._btn(_b,_text,_icon,_kind);
_ui._noshrink(_b.getObject());
_ui._add(_hb.getObject(),_b.getObject());
if (true) return _b;
return null;
}
/**
 * Runs however the card window closes, so the next `_present` positions and shows it again.
 */
public String  _frm_closed() throws Exception{
_showing = __c.False;
return "";
}
/**
 * Bumping `_seq` makes any lookup or link still waiting drop its result at its next check, so a
 * hidden card cannot reappear.
 */
public String  _hide() throws Exception{
_seq = (int) (_seq+1);
if (_showing) { 
_frm.Close();};
_showing = __c.False;
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
return "";
}
/**
 * Builds up to two uppercase initials for the avatar: the first letters of `FirstName` and
 * `LastName`, else of the first two parts of `FullName`.
 */
public String  _initials(anywheresoftware.b4a.objects.collections.Map _r) throws Exception{
String _fn = "";
String _ln = "";
String _i = "";
String[] _parts = null;
_fn = _db._nz(_r.Get((Object)("FirstName")));
_ln = _db._nz(_r.Get((Object)("LastName")));
_i = "";
if (_fn.length()>0) { 
_i = _i+BA.ObjectToString(_fn.charAt((int) (0)));};
if (_ln.length()>0) { 
_i = _i+BA.ObjectToString(_ln.charAt((int) (0)));};
// Reached only when both name fields are empty. If the split returns "jo" and "smith", the result
// is "JS". The split must return at least two elements.
if ((_i).equals("")) { 
_parts = _db._splitfullname(_db._nz(_r.Get((Object)("FullName"))));
if (_parts[(int) (0)].length()>0) { 
_i = _i+BA.ObjectToString(_parts[(int) (0)].charAt((int) (0)));};
if (_parts[(int) (1)].length()>0) { 
_i = _i+BA.ObjectToString(_parts[(int) (1)].charAt((int) (0)));};
 };
if (true) return _i.toUpperCase(__c.stringLocale);
return "";
}
/**
 * Maps each holder key to the UIDs of that holder's active cards in the current data source,
 * joined with ", ".
 */
public anywheresoftware.b4a.objects.collections.Map  _linkedcards() throws Exception{
anywheresoftware.b4a.objects.collections.Map _out = null;
anywheresoftware.b4a.BA.IterableList _rows = null;
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _hk = "";
_out = new anywheresoftware.b4a.objects.collections.Map();
_out.Initialize();
// Newest rows come first, so within each list the latest card is listed first; for example, id 9
// (uid B) and id 7 (uid A) give "B, A".
_rows = _db._query("SELECT holder_key, uid_text FROM card_ids WHERE active = 1 AND source_id = ? ORDER BY id DESC",__c.ArrayToList(new Object[]{(Object)(_main._ds._sourceid())}));
{
final int step9 = 1;
final int limit9 = (int) (_rows.getSize()-1);
for (_i = (int) (0) ; (step9 > 0 && _i <= limit9) || (step9 < 0 && _i >= limit9); _i = ((int)(0 + _i + step9)) ) {
_r = new anywheresoftware.b4a.objects.collections.Map();
_r = (anywheresoftware.b4a.objects.collections.Map) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_rows.Get(_i))));
_hk = _db._nz(_r.Get((Object)("holder_key")));
// A repeated holder key appends to the existing text instead of replacing it.
if (_out.ContainsKey((Object)(_hk))) { 
_out.Put((Object)(_hk),(Object)(BA.ObjectToString(_out.Get((Object)(_hk)))+", "+_db._nz(_r.Get((Object)("uid_text")))));
 }else {
_out.Put((Object)(_hk),(Object)(_db._nz(_r.Get((Object)("uid_text")))));
 };
 }
};
if (true) return _out;
return null;
}
/**
 * Starts the link flow for the card stored by the last unlinked lookup. It runs synchronously
 * through the picker and dialog, and waits only when it reloads the record.
 */
public void  _linktoholder() throws Exception{
ResumableSub_LinkToHolder rsub = new ResumableSub_LinkToHolder(this);
rsub.resume(ba, null);
}
/**
 * Links the stored card to a holder chosen in the picker. It warns when the card already has an
 * owner or the holder already has cards, and can retire the holder's old cards.
 */
public static class ResumableSub_LinkToHolder extends BA.ResumableSub {
public ResumableSub_LinkToHolder(com.elranex.garmedor.cardlookup parent) {
this.parent = parent;
}
com.elranex.garmedor.cardlookup parent;
String _uh = "";
String _ut = "";
String _ct = "";
anywheresoftware.b4a.objects.collections.Map _r = null;
String _key = "";
String _nm = "";
anywheresoftware.b4a.objects.collections.Map _other = null;
anywheresoftware.b4a.objects.collections.List _cards = null;
boolean _replaceold = false;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
anywheresoftware.b4a.objects.collections.Map _c = null;
com.elranex.garmedor.dialog _d = null;
String _choice = "";
anywheresoftware.b4a.objects.collections.List _oldcards = null;
anywheresoftware.b4a.objects.collections.Map _c2 = null;
String _prev = "";
int _myseq = 0;
anywheresoftware.b4a.objects.collections.Map _rec;
anywheresoftware.b4a.objects.collections.Map _own = null;
anywheresoftware.b4a.BA.IterableList group21;
int index21;
int groupLen21;
anywheresoftware.b4a.BA.IterableList group36;
int index36;
int groupLen36;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
{
return;}
case 0:
this.state = 1;
_uh = parent._linkuidhex;
_ut = parent._linkuidtext;
_ct = parent._linktype;
if (true) break;

case 1:
//if
this.state = 6;
// With no stored UID there is no card to link, so the flow ends without showing anything.
if ((_uh).equals("") && (_ut).equals("")) { 
this.state = 3;
;}if (true) break;

case 3:
this.state = 6;
if (true) return ;
if (true) break;

case 6:
this.state = 7;
_r = new anywheresoftware.b4a.objects.collections.Map();
// Blocks until the modal picker closes; an uninitialized map means it was cancelled or closed
// without a choice.
_r = parent._pickholder(_ut,_ct);
if (true) break;

case 7:
//if
this.state = 12;
if (_r.IsInitialized()==parent.__c.False) { 
this.state = 9;
;}if (true) break;

case 9:
this.state = 12;
if (true) return ;
if (true) break;

case 12:
this.state = 13;
_key = parent._db._nz(_r.Get((Object)("_key")));
_nm = parent._db._nz(_r.Get((Object)("FullName")));
_other = new anywheresoftware.b4a.objects.collections.Map();
// `_other` is the card's existing owner in any source, and `_cards` lists the cards the chosen
// holder already has in the current source.
_other = parent._db._cardownerany(_uh,_ut);
_cards = new anywheresoftware.b4a.objects.collections.List();
_cards = parent._db._cardsof(parent._main._ds._sourceid(),_key);
_replaceold = parent.__c.False;
if (true) break;

case 13:
//if
this.state = 45;
// With neither conflict the dialog is skipped and the card is linked directly.
if (_cards.getSize()>0 || _other.getSize()>0) { 
this.state = 15;
}if (true) break;

case 15:
this.state = 16;
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
if (true) break;

case 16:
//if
this.state = 19;
if (_other.getSize()>0) { 
this.state = 18;
}if (true) break;

case 18:
this.state = 19;
_sb.Append("This card is linked to ").Append(parent._db._nz(_other.Get((Object)("holder_name")))).Append(" in another data source - linking it here moves it to ").Append(_nm).Append(".");
 if (true) break;

case 19:
//if
this.state = 32;
if (_cards.getSize()>0) { 
this.state = 21;
}if (true) break;

case 21:
this.state = 22;
if (true) break;

case 22:
//if
this.state = 27;
// Puts a blank line between the owner warning and the list of existing cards only when both are
// present.
if (_sb.getLength()>0) { 
this.state = 24;
;}if (true) break;

case 24:
this.state = 27;
_sb.Append(parent.__c.CRLF).Append(parent.__c.CRLF);
 if (true) break;

case 27:
this.state = 28;
// One existing card reads "a card", and three read "3 cards".
_sb.Append(_nm).Append(" already has ").Append(BA.ObjectToString(_cards.getSize()==1 ? "a card" : BA.NumberToString(_cards.getSize())+" cards")).Append(":");
if (true) break;

case 28:
//for
this.state = 31;
_c = new anywheresoftware.b4a.objects.collections.Map();
group21 = _cards;
index21 = 0;
groupLen21 = group21.getSize();
this.state = 70;
if (true) break;

case 30:
this.state = 71;
_sb.Append(parent.__c.CRLF).Append("  -  Card ").Append(parent._db._nz(_c.Get((Object)("uid_text")))).Append("  (").Append(parent._db._nz(_c.Get((Object)("card_type")))).Append("), linked ").Append(parent._db._nz(_c.Get((Object)("encoded_at")))).Append(" by ").Append(parent._db._nz(_c.Get((Object)("encoded_by"))));
 if (true) break;

case 31:
this.state = 32;
_sb.Append(parent.__c.CRLF).Append(parent.__c.CRLF).Append("Replace: the old card no longer finds ").Append(_nm).Append(" (e.g. it was lost). Keep both: either card finds them.");
 if (true) break;

case 32:
this.state = 33;
_d = new com.elranex.garmedor.dialog();
// The title depends on whether the holder already has cards, even when both conflicts are
// described.
_d._initialize(ba,BA.ObjectToString(_cards.getSize()>0 ? "Cardholder already has a card" : "Card linked to someone else"),"Card "+_ut+"  -  "+_ct,560d);
if (true) break;

case 33:
//if
this.state = 38;
if (_cards.getSize()>0) { 
this.state = 35;
;}if (true) break;

case 35:
this.state = 38;
// "Keep both" is offered only when the holder already has cards; a conflict with the other owner
// alone offers just the main choice and cancel.
_d._addfooterbutton("both","Keep both","","");
 if (true) break;

case 38:
this.state = 39;
_choice = _d._askchoice("warning",_sb.ToString(),BA.ObjectToString(_cards.getSize()>0 ? "Replace the old card" : "Link it to "+_nm),parent.__c.False);
if (true) break;

case 39:
//if
this.state = 44;
// Cancel ends the flow before anything is changed.
if ((_choice).equals("cancel")) { 
this.state = 41;
;}if (true) break;

case 41:
this.state = 44;
if (true) return ;
if (true) break;

case 44:
this.state = 45;
// Old cards are retired only when the holder had some and the main button was chosen; "both" keeps
// them.
_replaceold = _cards.getSize()>0 && (_choice).equals("ok");
 if (true) break;

case 45:
this.state = 46;
_oldcards = new anywheresoftware.b4a.objects.collections.List();
// Always initialized, because `_cardreplaced` receives it even when nothing was retired.
_oldcards.Initialize();
if (true) break;

case 46:
//if
this.state = 53;
if (_replaceold) { 
this.state = 48;
;}if (true) break;

case 48:
this.state = 49;
if (true) break;

case 49:
//for
this.state = 52;
_c2 = new anywheresoftware.b4a.objects.collections.Map();
group36 = _cards;
index36 = 0;
groupLen36 = group36.getSize();
this.state = 72;
if (true) break;

case 51:
this.state = 73;
// The UID is recorded before the card is retired, so access sync learns which cards stopped
// working.
_oldcards.Add((Object)(parent._db._nz(_c2.Get((Object)("uid_text")))));
parent._db._retirecard((int) (BA.ObjectToNumber(_c2.Get((Object)("id")))));
 if (true) break;

case 52:
this.state = 53;
if (true) break;

case 53:
this.state = 54;
_prev = parent._db._linkcard(parent._main._ds._sourceid(),_key,_nm,parent._db._nz(_r.Get((Object)("EmployeeID"))),_uh,_ut,_ct,"",parent.__c.False);
if (true) break;

case 54:
//if
this.state = 57;
// a leading "!" marks an error message
if (_prev.startsWith("!")) { 
this.state = 56;
;}if (true) break;

case 56:
this.state = 57;
// The leading marker character is dropped before the message is shown.
parent._main._toast("The card could not be linked: "+_prev.substring((int) (1)),"error");
if (true) return ;
 if (true) break;

case 57:
this.state = 58;
parent._main._toast("Card "+_ut+" linked to "+_nm+BA.ObjectToString(_replaceold ? " (the old card no longer finds them)" : ""),"success");
// Tells access sync which holder got a new card and which old UIDs were retired.
parent._accesssync._cardreplaced(parent._main._ds._sourceid(),_key,_oldcards);
// The reload is a new generation; a lookup or hide during the wait makes the result below be
// dropped.
parent._seq = (int) (parent._seq+1);
_myseq = parent._seq;
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, (java.lang.Object)(parent._main._ds._recordbykey(_key)));
this.state = 74;
return;
case 74:
this.state = 58;
_rec = (anywheresoftware.b4a.objects.collections.Map) result[0];
if (true) break;

case 58:
//if
this.state = 63;
// The link is already saved, but the card is not shown if something newer happened or the user
// signed out.
if (_myseq!=parent._seq || parent.__c.Not(parent._auth._signedin())) { 
this.state = 60;
;}if (true) break;

case 60:
this.state = 63;
if (true) return ;
if (true) break;

case 63:
this.state = 64;
if (true) break;

case 64:
//if
this.state = 69;
// If the record cannot be loaded, the flow ends quietly after the success toast.
if (_rec.IsInitialized()==parent.__c.False) { 
this.state = 66;
;}if (true) break;

case 66:
this.state = 69;
if (true) return ;
if (true) break;

case 69:
this.state = -1;
_own = new anywheresoftware.b4a.objects.collections.Map();
// The owner row just written supplies when and by whom the card was linked.
_own = parent._db._cardowner(_uh,_ut);
parent._showperson(parent._main._ds._withphoto(_rec),_ut,_ct,"Card linked "+parent._db._nz(_own.Get((Object)("encoded_at")))+" by "+parent._db._nz(_own.Get((Object)("encoded_by"))));
if (true) break;
case 70:
//for
this.state = 31;
// Loop over the holder's existing cards, adding one line each to the warning text.
if (index21 < groupLen21) {
this.state = 30;
_c = (anywheresoftware.b4a.objects.collections.Map) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group21.Get(index21))));}
if (true) break;

case 71:
this.state = 70;
index21++;
if (true) break;

case 72:
//for
this.state = 52;
// Loop over the holder's existing cards for retirement; it runs only when `_replaceold` is true.
if (index36 < groupLen36) {
this.state = 51;
_c2 = (anywheresoftware.b4a.objects.collections.Map) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group36.Get(index36))));}
if (true) break;

case 73:
this.state = 72;
index36++;
if (true) break;
}
}
}
}
/**
 * One handler for every card-window footer button, chosen by tag.
 */
public String  _lkbtn_click() throws Exception{
String _key = "";
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
anywheresoftware.b4a.objects.collections.List _pre = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_b, (javafx.scene.control.Button)(__c.Sender(ba))));
// Read before `_hide` runs, so Open and Print use the person who was on the card.
_key = _shownkey;
switch (BA.switchObjectToInt(_b.getTag(),(Object)("open"),(Object)("print"),(Object)("close"),(Object)("link"))) {
case 0:
_hide();
_main._opencardholder(_key);
 break;
case 1:
_hide();
_main._showpage("print");
_pre = new anywheresoftware.b4a.objects.collections.List();
_pre.Initialize();
_pre.Add((Object)(_key));
// Calls the print page's `Preselect` with a one-item list holding this person's key.
__c.CallSubNew2(ba,_main._getpage("print"),"Preselect",(Object)(_pre));
 break;
case 2:
_hide();
 break;
case 3:
// Link keeps the card window open, so it can show the person once the link succeeds.
_linktoholder();
 break;
}
;
return "";
}
/**
 * Picker buttons: Search reruns the query, Cancel closes the picker with `_picked` left unset, and
 * Link card chooses the selected row.
 */
public String  _lkpbtn_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) (anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_b, (javafx.scene.control.Button)(__c.Sender(ba))));
switch (BA.switchObjectToInt(_b.getTag(),(Object)("search"),(Object)("cancel"),(Object)("link"))) {
case 0:
_dosearch();
 break;
case 1:
_pfrm.Close();
 break;
case 2:
_choosepicked();
 break;
}
;
return "";
}
public String  _lkpick_mouseclicked(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
// A double-click chooses the row only when one is selected, so double-clicking empty space does
// nothing.
if (_e.getClickCount()==2 && _ptv.getSelectedRow()>=0) { 
_choosepicked();};
return "";
}
public String  _lkpick_selectedrowchanged(int _row,Object[] _data) throws Exception{
// The link button is enabled only while a row is selected; -1 means no selection.
_pbtnlink.setEnabled(_row>=0);
return "";
}
/**
 * Pressing Enter in the search field runs the same search as the Search button.
 */
public String  _lkq_action() throws Exception{
_dosearch();
return "";
}
/**
 * Builds a new modal picker each time and blocks until it closes, then returns `_picked`, which is
 * initialized only if a row was chosen.
 */
public anywheresoftware.b4a.objects.collections.Map  _pickholder(String _uidtext,String _cardtype) throws Exception{
anywheresoftware.b4j.object.JavaObject _stage = null;
anywheresoftware.b4j.object.JavaObject _root = null;
anywheresoftware.b4j.object.JavaObject _hdr = null;
anywheresoftware.b4j.object.JavaObject _hbadge = null;
anywheresoftware.b4j.object.JavaObject _ht = null;
anywheresoftware.b4j.object.JavaObject _body = null;
anywheresoftware.b4j.object.JavaObject _sr = null;
anywheresoftware.b4j.objects.ButtonWrapper _bsearch = null;
anywheresoftware.b4j.objects.ButtonWrapper _bcancel = null;
anywheresoftware.b4j.object.JavaObject _foot = null;
// left uninitialized until a row is chosen
_picked = new anywheresoftware.b4a.objects.collections.Map();
// Emptied here, so rows from an earlier picker cannot be chosen.
_pickrows.Initialize();
_pfrm.Initialize(ba,"pfrm",820d,560d);
_pfrm.setTitle("Link card to a cardholder");
_pfrm.SetOwner(_main._mainform);
_ui._themeform(_pfrm);
_stage = new anywheresoftware.b4j.object.JavaObject();
_stage = (anywheresoftware.b4j.object.JavaObject) (_ui._j(_pfrm).GetFieldJO("stage"));
// Application-modal, and set before showing, so the main window takes no input while the picker is
// open.
_stage.RunMethod("initModality",new Object[]{_ui._enumvalue("javafx.stage.Modality","APPLICATION_MODAL")});
_root = new anywheresoftware.b4j.object.JavaObject();
_root = (anywheresoftware.b4j.object.JavaObject) (_ui._newborder());
_ui._addclass(_root.getObject(),"modal-root");
_ui._style(_root.getObject(),"-bs-accent: "+_main._accent+";");
_hdr = new anywheresoftware.b4j.object.JavaObject();
_hdr = (anywheresoftware.b4j.object.JavaObject) (_ui._newhbox((double) (14)));
_ui._addclass(_hdr.getObject(),"modal-header");
_hbadge = new anywheresoftware.b4j.object.JavaObject();
_hbadge = (anywheresoftware.b4j.object.JavaObject) (_ui._newstack());
_ui._addclass(_hbadge.getObject(),"modal-badge");
_ui._add(_hbadge.getObject(),_ui._icon("contactless",(double) (20)).getObject());
_ui._add(_hdr.getObject(),_hbadge.getObject());
_ht = new anywheresoftware.b4j.object.JavaObject();
_ht = (anywheresoftware.b4j.object.JavaObject) (_ui._newvbox((double) (2)));
_ui._add(_ht.getObject(),_ui._lbl("Link card to a cardholder","modal-title").getObject());
_ui._add(_ht.getObject(),_ui._lbl("Card "+_uidtext+"  -  "+_cardtype+". Search by name, employee ID, department or site.","muted").getObject());
_ui._hgrow(_ht.getObject());
_ui._add(_hdr.getObject(),_ht.getObject());
_root.RunMethod("setTop",new Object[]{(Object)(_hdr.getObject())});
_body = new anywheresoftware.b4j.object.JavaObject();
_body = (anywheresoftware.b4j.object.JavaObject) (_ui._newvbox((double) (10)));
_ui._addclass(_body.getObject(),"modal-body");
_sr = new anywheresoftware.b4j.object.JavaObject();
_sr = (anywheresoftware.b4j.object.JavaObject) (_ui._newhbox((double) (8)));
_ptf.Initialize(ba,"lkq");
_ptf.setPromptText("Name, employee ID, department or site");
_ui._hgrow(_ptf.getObject());
_ui._maxwidthinfinite(_ptf.getObject());
_ui._add(_sr.getObject(),_ptf.getObject());
_bsearch = new anywheresoftware.b4j.objects.ButtonWrapper();
_bsearch.Initialize(ba,"lkpbtn");
_bsearch.setTag((Object)("search"));
_ui._btn(_bsearch,"Search","search","");
_ui._noshrink(_bsearch.getObject());
_ui._add(_sr.getObject(),_bsearch.getObject());
_ui._add(_body.getObject(),_sr.getObject());
_ptv.Initialize(ba,"lkpick");
// Column widths total 780 within the 820-pixel window.
_ptv.SetColumns(__c.ArrayToList(new String[]{"Name","Employee ID","Department","Site","Status","Card(s) already linked"}));
_ptv.SetColumnWidth((int) (0),200);
_ptv.SetColumnWidth((int) (1),100);
_ptv.SetColumnWidth((int) (2),130);
_ptv.SetColumnWidth((int) (3),120);
_ptv.SetColumnWidth((int) (4),80);
_ptv.SetColumnWidth((int) (5),150);
_ui._tableplaceholder(_ptv,"Search for the person this card belongs to");
_ui._vgrow(_ptv.getObject());
_ui._add(_body.getObject(),_ptv.getObject());
_plbl = _ui._lbl("Type part of a name or ID, then Search (or press Enter). Double-click a person to link the card.","muted small");
_plbl.setWrapText(__c.True);
_ui._add(_body.getObject(),_plbl.getObject());
_root.RunMethod("setCenter",new Object[]{(Object)(_body.getObject())});
_foot = new anywheresoftware.b4j.object.JavaObject();
_foot = (anywheresoftware.b4j.object.JavaObject) (_ui._newhbox((double) (10)));
_ui._addclass(_foot.getObject(),"modal-footer");
_bcancel = new anywheresoftware.b4j.objects.ButtonWrapper();
_bcancel.Initialize(ba,"lkpbtn");
_bcancel.setTag((Object)("cancel"));
_ui._btn(_bcancel,"Cancel","","");
_ui._j(_bcancel.getObject()).RunMethod("setCancelButton",new Object[]{(Object)(__c.True)});
_ui._add(_foot.getObject(),_bcancel.getObject());
// Starts disabled; a row selection, or a single search result, enables it.
_pbtnlink.Initialize(ba,"lkpbtn");
_pbtnlink.setTag((Object)("link"));
_ui._btn(_pbtnlink,"Link card","check","btn-primary");
_pbtnlink.setEnabled(__c.False);
_ui._add(_foot.getObject(),_pbtnlink.getObject());
_root.RunMethod("setBottom",new Object[]{(Object)(_foot.getObject())});
_pfrm.getRootPane().AddNode((javafx.scene.Node)(_root.getObject()),(double) (0),(double) (0),(double) (820),(double) (560));
_ui._anchor(_root.getObject(),(double) (0),(double) (0),(double) (0),(double) (0));
_ui._sizelimits(_pfrm,(double) (820),(double) (560));
// In test mode the window is built but never shown, and the uninitialized `_picked` is returned,
// so callers see a cancelled pick.
if (_main._testmode) { 
if (true) return _picked;};
_main._setoverlay(__c.True);
// Blocks here until the picker closes through Cancel, `_choosepicked` or the window's close
// button.
_pfrm.ShowAndWait();
_main._setoverlay(__c.False);
if (true) return _picked;
return null;
}
/**
 * Sizes the card window to its current content and brings it to the front. It shows and positions
 * the window only when it is not already showing.
 */
public String  _present() throws Exception{
double _h = 0;
anywheresoftware.b4j.object.JavaObject _sp = null;
_ui._style(_outerbox.getObject(),"-fx-background-color: transparent; -bs-accent: "+_main._accent+";");
// CSS and layout are applied first, so the preferred height below reflects the new content and not
// the old.
_outerbox.RunMethod("applyCss",(Object[])(__c.Null));
_outerbox.RunMethod("layout",(Object[])(__c.Null));
// The preferred height at the fixed window width becomes both the window height and its size
// limit.
_h = (double)(BA.ObjectToNumber(_outerbox.RunMethod("prefHeight",new Object[]{(Object)(_card_w+40d)})));
_ui._sizelimits(_frm,_card_w+40d,_h);
_frm.setWindowHeight(_h);
if (_showing==__c.False) { 
// first showing: place near the top right corner of the main window
_frm.setWindowLeft(__c.Max(0d,_main._mainform.getWindowLeft()+_main._mainform.getWindowWidth()-_card_w-40d-24d));
_frm.setWindowTop(_main._mainform.getWindowTop()+64d);
_frm.Show();
_showing = __c.True;
 };
_sp = new anywheresoftware.b4j.object.JavaObject();
_sp = (anywheresoftware.b4j.object.JavaObject) (_ui._j(_frm).GetFieldJO("stage"));
// Raised on every call, so an already open card returns to the front when another card is read.
_sp.RunMethod("toFront",(Object[])(__c.Null));
return "";
}
/**
 * Hides or shows a button; turning managed off as well means a hidden button takes no space in the
 * footer row.
 */
public String  _showbtn(anywheresoftware.b4j.objects.ButtonWrapper _b,boolean _show) throws Exception{
_b.setVisible(_show);
_ui._j(_b.getObject()).RunMethod("setManaged",new Object[]{(Object)(_show)});
return "";
}
/**
 * Entry point for a reader result: starts the lookup, which shows a message at once and the person
 * once found.
 */
public void  _showcard(anywheresoftware.b4a.objects.collections.Map _r) throws Exception{
ResumableSub_ShowCard rsub = new ResumableSub_ShowCard(this,_r);
rsub.resume(ba, null);
}
/**
 * Resolves a read card to a person: first through the card's link in the current source, then
 * through the employee ID on the chip, otherwise explains that the card is unlinked.
 */
public static class ResumableSub_ShowCard extends BA.ResumableSub {
public ResumableSub_ShowCard(com.elranex.garmedor.cardlookup parent,anywheresoftware.b4a.objects.collections.Map _r) {
this.parent = parent;
this._r = _r;
}
com.elranex.garmedor.cardlookup parent;
anywheresoftware.b4a.objects.collections.Map _r;
int _myseq = 0;
String _uidhex = "";
String _uidtext = "";
String _cardtype = "";
String _chipdata = "";
anywheresoftware.b4a.objects.collections.Map _owner = null;
anywheresoftware.b4a.objects.collections.Map _rec = null;
String _how = "";
int _sid = 0;
anywheresoftware.b4a.objects.collections.Map _bykey;
anywheresoftware.b4a.objects.collections.Map _byid;
String _detail = "";
boolean _canlink = false;
anywheresoftware.b4a.objects.collections.Map _full = null;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
{
return;}
case 0:
this.state = 1;
// `_build` runs before anything else, because `_showmessage` needs the window it creates.
parent._build();
parent._seq = (int) (parent._seq+1);
_myseq = parent._seq;
_uidhex = parent._db._nz(_r.Get((Object)("uidHex")));
_uidtext = parent._db._nz(_r.Get((Object)("uid")));
_cardtype = parent._db._nz(_r.Get((Object)("cardType")));
_chipdata = parent._db._nz(_r.Get((Object)("data"))).trim();
if (true) break;

case 1:
//if
this.state = 4;
// A failed read shows the reader's message and stops before any lookup.
if (parent._db._istrue(_r.Get((Object)("ok")))==parent.__c.False) { 
this.state = 3;
;}if (true) break;

case 3:
this.state = 4;
parent._showmessage("error","error","The card could not be read",parent._db._nz(_r.Get((Object)("message"))));
if (true) return ;
 if (true) break;

case 4:
this.state = 5;
// Shown at once as a placeholder while the record loads.
parent._showmessage("info","contactless","Looking up the card...","Card "+_uidtext+"  -  "+_cardtype);
_owner = new anywheresoftware.b4a.objects.collections.Map();
_owner = parent._db._cardownerany(_uidhex,_uidtext);
_rec = new anywheresoftware.b4a.objects.collections.Map();
_how = "";
if (true) break;

case 5:
//if
this.state = 12;
if (_owner.getSize()>0) { 
this.state = 7;
}if (true) break;

case 7:
this.state = 8;
// A missing or unreadable source id becomes 0.
_sid = (int) (parent._ui._todouble(_owner.Get((Object)("source_id")),(double) (0)));
if (true) break;

case 8:
//if
this.state = 11;
// The record is loaded only when the owner belongs to the current data source; an owner elsewhere
// is mentioned in the unlinked message instead.
if (_sid==parent._main._ds._sourceid()) { 
this.state = 10;
;}if (true) break;

case 10:
this.state = 11;
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, (java.lang.Object)(parent._main._ds._recordbykey(parent._db._nz(_owner.Get((Object)("holder_key"))))));
this.state = 45;
return;
case 45:
this.state = 11;
_bykey = (anywheresoftware.b4a.objects.collections.Map) result[0];
_rec = _bykey;
_how = "Card linked "+parent._db._nz(_owner.Get((Object)("encoded_at")))+" by "+parent._db._nz(_owner.Get((Object)("encoded_by")));
if (true) break;

case 11:
this.state = 12;
 if (true) break;

case 12:
//if
this.state = 15;
// not linked here: try the employee ID stored on the chip
if (_rec.IsInitialized()==parent.__c.False && (_chipdata).equals("")==parent.__c.False) { 
this.state = 14;
}if (true) break;

case 14:
this.state = 15;
anywheresoftware.b4a.keywords.Common.WaitFor("complete", ba, this, (java.lang.Object)(parent._main._ds._findbyemployeeid(_chipdata)));
this.state = 46;
return;
case 46:
this.state = 15;
_byid = (anywheresoftware.b4a.objects.collections.Map) result[0];
_rec = _byid;
_how = "Found by the Employee ID on the chip ("+_chipdata+") - the card itself is not linked yet";
if (true) break;

case 15:
//if
this.state = 20;
// Checked after the waits: a newer card, a hide or a sign-out since then drops this result.
if (_myseq!=parent._seq || parent.__c.Not(parent._auth._signedin())) { 
this.state = 17;
}if (true) break;

case 17:
this.state = 20;
if (true) return ;
if (true) break;

case 20:
this.state = 21;
// Every lookup that gets this far is audited, whether a person was found or not.
parent._audit._rec("Cards","Card placed on the reader",_uidtext,_cardtype+" - "+BA.ObjectToString(_rec.IsInitialized() ? "showed "+(parent._db._nz(_rec.Get((Object)("EmployeeID")))+" "+parent._db._nz(_rec.Get((Object)("FullName")))).trim() : "not linked"));
if (true) break;

case 21:
//if
this.state = 38;
if (_rec.IsInitialized()==parent.__c.False) { 
this.state = 23;
}if (true) break;

case 23:
this.state = 24;
_detail = "Card "+_uidtext+"  -  "+_cardtype;
if (true) break;

case 24:
//if
this.state = 29;
if ((_chipdata).equals("")==parent.__c.False) { 
this.state = 26;
;}if (true) break;

case 26:
this.state = 29;
_detail = _detail+parent.__c.CRLF+"Data on the chip: "+_chipdata;
 if (true) break;

case 29:
this.state = 30;
// Viewing cardholders is the permission that also allows linking from this card.
_canlink = parent._auth._canopen("cardholders");
if (true) break;

case 30:
//if
this.state = 37;
if (_owner.getSize()>0) { 
this.state = 32;
}else if(_canlink) { 
this.state = 34;
}else {
this.state = 36;
}if (true) break;

case 32:
this.state = 37;
// When the owner is in another source, the text always suggests switching sources, and adds
// linking here only with permission.
_detail = _detail+parent.__c.CRLF+parent.__c.CRLF+"Linked to "+parent._db._nz(_owner.Get((Object)("holder_name")))+" in another data source - switch to it to see them"+BA.ObjectToString(_canlink ? ", or link it to someone here." : ".");
 if (true) break;

case 34:
this.state = 37;
_detail = _detail+parent.__c.CRLF+parent.__c.CRLF+"Link it to a cardholder here, or use Cardholders > Encode card / Edit cardholder > Write to NFC card.";
 if (true) break;

case 36:
this.state = 37;
_detail = _detail+parent.__c.CRLF+parent.__c.CRLF+"Link it to a person with Cardholders > Encode card, or Edit cardholder > Write to NFC card.";
 if (true) break;

case 37:
this.state = 38;
// `_showmessage` hides all footer buttons, so the stored UID fields and the link button are set
// after it.
parent._showmessage("warning","warning","This card is not linked to anyone",_detail);
parent._linkuidhex = _uidhex;
parent._linkuidtext = _uidtext;
parent._linktype = _cardtype;
parent._showbtn(parent._btnlink,_canlink);
if (true) return ;
 if (true) break;

case 38:
this.state = 39;
_full = new anywheresoftware.b4a.objects.collections.Map();
_full = parent._main._ds._withphoto(_rec);
if (true) break;

case 39:
//if
this.state = 44;
// Checked again after the photo is loaded, just before the person is shown.
if (_myseq!=parent._seq || parent.__c.Not(parent._auth._signedin())) { 
this.state = 41;
;}if (true) break;

case 41:
this.state = 44;
if (true) return ;
if (true) break;

case 44:
this.state = -1;
parent._showperson(_full,_uidtext,_cardtype,_how);
if (true) break;
}
}
}
}
/**
 * Any other string is returned unchanged.
 */
public String  _showdate(String _v) throws Exception{
// yyyy-mm-dd... is shown as dd/mm/yyyy
if (_v.matches("\\d{4}-\\d{2}-\\d{2}.*")) { 
if (true) return _v.substring((int) (8),(int) (10))+"/"+_v.substring((int) (5),(int) (7))+"/"+_v.substring((int) (0),(int) (4));
 };
if (true) return _v;
return "";
}
/**
 * Replaces the card body with an icon, a title and detail text. It clears `_shownkey`, hides all
 * three action buttons and presents the window.
 */
public String  _showmessage(String _kind,String _icon,String _title,String _detail) throws Exception{
anywheresoftware.b4j.object.JavaObject _row = null;
anywheresoftware.b4j.object.JavaObject _ic = null;
anywheresoftware.b4j.object.JavaObject _col = null;
anywheresoftware.b4j.objects.LabelWrapper _t = null;
anywheresoftware.b4j.objects.LabelWrapper _d = null;
_ui._clear(_bodybox.getObject());
_row = new anywheresoftware.b4j.object.JavaObject();
_row = (anywheresoftware.b4j.object.JavaObject) (_ui._newhbox((double) (16)));
_ui._align(_row.getObject(),"TOP_LEFT");
_ic = new anywheresoftware.b4j.object.JavaObject();
_ic = (anywheresoftware.b4j.object.JavaObject) (_ui._newstack());
// The kind becomes a `kind-` style class on the icon, e.g. "warning" gives "kind-warning".
_ui._addclass(_ic.getObject(),"msg-icon kind-"+_kind);
_ui._add(_ic.getObject(),_ui._icon(_icon,(double) (22)).getObject());
_ui._add(_row.getObject(),_ic.getObject());
_col = new anywheresoftware.b4j.object.JavaObject();
_col = (anywheresoftware.b4j.object.JavaObject) (_ui._newvbox((double) (6)));
_t = new anywheresoftware.b4j.objects.LabelWrapper();
_t = _ui._lbl(_title,"msg-title");
// 480 - 44 - 44 - 16 = 376 pixels, the width of the text column beside the icon.
_fixw(_t,_card_w-44d-44d-16d);
_ui._add(_col.getObject(),_t.getObject());
_d = new anywheresoftware.b4j.objects.LabelWrapper();
_d = _ui._lbl(_detail,"msg-text");
_fixw(_d,_card_w-44d-44d-16d);
_ui._add(_col.getObject(),_d.getObject());
_ui._hgrow(_col.getObject());
_ui._add(_row.getObject(),_col.getObject());
_ui._add(_bodybox.getObject(),_row.getObject());
// Clearing the key and hiding the buttons keep Open and Print from acting on a person no longer
// shown.
_shownkey = "";
_showbtn(_btnopen,__c.False);
_showbtn(_btnprint,__c.False);
_showbtn(_btnlink,__c.False);
_present();
return "";
}
/**
 * Replaces the card body with the person's avatar and details, keeps their key for Open and Print,
 * and shows those buttons as permissions allow.
 */
public String  _showperson(anywheresoftware.b4a.objects.collections.Map _r,String _uidtext,String _cardtype,String _how) throws Exception{
anywheresoftware.b4j.object.JavaObject _row = null;
byte[] _ph = null;
anywheresoftware.b4j.object.JavaObject _col = null;
double _cw = 0;
anywheresoftware.b4j.objects.LabelWrapper _nm = null;
String _line = "";
anywheresoftware.b4j.object.JavaObject _pl = null;
anywheresoftware.b4j.objects.LabelWrapper _dl = null;
String _sfield = "";
String _vt = "";
boolean _expired = false;
String _tk = "";
anywheresoftware.b4j.objects.LabelWrapper _v = null;
anywheresoftware.b4j.objects.LabelWrapper _cl = null;
anywheresoftware.b4j.objects.LabelWrapper _hl = null;
_ui._clear(_bodybox.getObject());
_row = new anywheresoftware.b4j.object.JavaObject();
_row = (anywheresoftware.b4j.object.JavaObject) (_ui._newhbox((double) (18)));
_ui._align(_row.getObject(),"TOP_LEFT");
// Without a stored photo the empty array is passed, and the avatar uses the initials and
// department colour.
_ph = new byte[(int) (0)];
;
if (_r.ContainsKey((Object)("Photo")) && _r.Get((Object)("Photo"))!= null) { 
_ph = (byte[])(_r.Get((Object)("Photo")));};
_ui._add(_row.getObject(),_ui._avatar(_ph,_initials(_r),_db._nz(_r.Get((Object)("DeptColour"))),(double) (104)).getObject());
// 480 - 44 - 104 - 18 = 314 pixels, what remains beside the 104-pixel avatar and its 18-pixel gap.
_cw = _card_w-44d-104d-18d;
_col = new anywheresoftware.b4j.object.JavaObject();
_col = (anywheresoftware.b4j.object.JavaObject) (_ui._newvbox((double) (6)));
_nm = new anywheresoftware.b4j.objects.LabelWrapper();
_nm = _ui._lbl(_db._nz(_r.Get((Object)("FullName"))),"msg-title");
_ui._style(_nm.getObject(),"-fx-font-size: 18px;");
_fixw(_nm,_cw);
_ui._add(_col.getObject(),_nm.getObject());
_line = _db._nz(_r.Get((Object)("EmployeeID")));
if ((_db._nz(_r.Get((Object)("JobTitle")))).equals("")==__c.False) { 
// The separator appears only when both parts are present; with an ID alone or a job title alone,
// no dash is shown.
_line = _line+BA.ObjectToString((_line).equals("") ? "" : "  -  ")+_db._nz(_r.Get((Object)("JobTitle")));};
if ((_line).equals("") == false) { 
_dl = new anywheresoftware.b4j.objects.LabelWrapper();
_dl = _ui._lbl(_line,"muted");
_fixw(_dl,_cw);
_ui._add(_col.getObject(),_dl.getObject());
 };
_pl = new anywheresoftware.b4j.object.JavaObject();
_pl = (anywheresoftware.b4j.object.JavaObject) (_ui._newhbox((double) (6)));
if ((_db._nz(_r.Get((Object)("Department")))).equals("") == false) { 
_ui._add(_pl.getObject(),_ui._pill(BA.ObjectToString(_r.Get((Object)("Department"))),_db._nz(_r.Get((Object)("DeptColour")))).getObject());};
if ((_db._nz(_r.Get((Object)("Status")))).equals("") == false) { 
_ui._add(_pl.getObject(),_ui._statuspill(BA.ObjectToString(_r.Get((Object)("Status")))).getObject());};
_ui._add(_col.getObject(),_pl.getObject());
_sfield = _main._ds._sitefield();
// The site line needs both a configured site field and a value in it.
if ((_sfield).equals("") == false && (_db._nz(_r.Get((Object)(_sfield)))).equals("") == false) { 
_dl = new anywheresoftware.b4j.objects.LabelWrapper();
_dl = _ui._lbl("Site: "+_db._nz(_r.Get((Object)(_sfield))),"");
_fixw(_dl,_cw);
_ui._add(_col.getObject(),_dl.getObject());
 };
_vt = _db._nz(_r.Get((Object)("ValidUntil")));
if ((_vt).equals("") == false) { 
_expired = __c.False;
_tk = _db._datekey(_vt);
if ((_tk).equals("") == false) { 
// The date keys are compared as strings, so a key earlier than today's counts as expired; an empty
// key is never treated as expired.
_expired = (_tk).compareTo(_db._today())<0;};
_v = new anywheresoftware.b4j.objects.LabelWrapper();
_v = _ui._lbl(BA.ObjectToString(_expired ? "EXPIRED - was valid until " : "Valid until ")+_showdate(_vt),BA.ObjectToString(_expired ? "field-error" : ""));
if (_expired) { 
_ui._style(_v.getObject(),"-fx-font-weight: bold;");};
_ui._add(_col.getObject(),_v.getObject());
 };
_cl = new anywheresoftware.b4j.objects.LabelWrapper();
_cl = _ui._lbl("Card "+_uidtext+"  -  "+_cardtype,"muted small");
_fixw(_cl,_cw);
_ui._add(_col.getObject(),_cl.getObject());
if ((_how).equals("") == false) { 
_hl = new anywheresoftware.b4j.objects.LabelWrapper();
_hl = _ui._lbl(_how,"muted small");
_fixw(_hl,_cw);
_ui._add(_col.getObject(),_hl.getObject());
 };
_ui._hgrow(_col.getObject());
_ui._add(_row.getObject(),_col.getObject());
_ui._add(_bodybox.getObject(),_row.getObject());
// Set only after the body is built; the link button stays hidden because this card is already
// linked.
_shownkey = _db._nz(_r.Get((Object)("_key")));
_showbtn(_btnlink,__c.False);
_showbtn(_btnopen,_auth._canopen("cardholders"));
_showbtn(_btnprint,_auth._canopen("print"));
_present();
return "";
}
/**
 * Records the sender and reports every sub name as not found here.
 */
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
