/*
 * Builds and drives a JavaFX page that sends people, their cards and their access levels to an
 * external access control system. The Set-up tab has a system picker, a connection form built from
 * the chosen system's setting specs, a table mapping local access levels to the system's levels,
 * and switches for automatic sending; the Sent tab lists people already sent. Initialize builds
 * the widget tree, and Activate loads the saved config, rebuilds the form and keeps a JSON
 * snapshot so unsavedtext can spot edits by comparing a fresh collect against it. Form controls
 * live in ctls keyed by setting key, with the stored values of choice settings in choicevals, and
 * formvalues reads them back in specs order. Network work (test, read levels, read card types,
 * send) runs in resumable state machines that set busy while they wait, and the click handlers
 * check busy before starting anything new.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

/**
 * Page object whose fields hold both its widgets and the working state shared by the handlers
 * below; outside callers reach it by name through callSub.
 */
public class pageaccess extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Sub lookup table shared by all instances: loaded by reflection from this class when the
     * first instance initializes, then handed to each later instance's context.
     */
    public static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    /**
     * Creates the runtime context on first use, then runs class_globals, by reflection in shell
     * mode or through raiseEvent2 otherwise, so every field is reset before Initialize's own body
     * runs.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new anywheresoftware.b4j.objects.FxBA("com.elranex.garmedor", "com.elranex.garmedor.pageaccess", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
            
        }
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", pageaccess.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }
public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX _fx = null;
/**
 * Root VBox of the page; root() hands its node to whoever hosts the page.
 */
public anywheresoftware.b4j.object.JavaObject _rootnode = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbsystem = null;
/**
 * System ids kept parallel to cbsystem's items, so a combo index maps straight to an id; index 0
 * is always the empty id of "Not connected".
 */
public anywheresoftware.b4a.objects.collections.List _sysids = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblnote = null;
public anywheresoftware.b4j.object.JavaObject _formbox = null;
/**
 * Setting key to the JavaFX control built for it by buildform; cleared and refilled on every
 * rebuild, so it only holds keys of the current system.
 */
public anywheresoftware.b4a.objects.collections.Map _ctls = null;
/**
 * For choice settings only: setting key to the list of stored values, in the same order as the
 * captions shown in that key's combo box.
 */
public anywheresoftware.b4a.objects.collections.Map _choicevals = null;
/**
 * Setting specs of the current system, each a map with key, type, def, label, required, options
 * and hint; empty when no system is chosen.
 */
public anywheresoftware.b4a.objects.collections.List _specs = null;
/**
 * Id of the selected system; an empty string means not connected, and many methods below return
 * early in that case.
 */
public String _cursystem = "";
/**
 * Config as last loaded by Activate or written by Save; collect and workingsettings work on a deep
 * copy of it.
 */
public anywheresoftware.b4a.objects.collections.Map _cfg = null;
/**
 * JSON of collect() taken right after Activate or Save; unsavedtext compares against it, and an
 * empty value (before any Activate) counts as nothing unsaved.
 */
public String _savedjson = "";
public anywheresoftware.b4j.objects.TableViewWrapper _tvlevels = null;
public anywheresoftware.b4j.objects.LabelWrapper _lbllevels = null;
/**
 * Level maps (id, name) read from the system by loadlevels; when empty, chooselevels first tries
 * to read them and otherwise falls back to typed ids.
 */
public anywheresoftware.b4a.objects.collections.List _syslevels = null;
/**
 * Distinct access level names found in the current data source's records, filled by
 * loadsourcelevels and capped at 200.
 */
public anywheresoftware.b4a.objects.collections.List _sourcelevels = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chkprint = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chkcard = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chkinactive = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chksave = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbcardfrom = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblstatus = null;
public anywheresoftware.b4j.objects.TableViewWrapper _tvsent = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblsent = null;
/**
 * True while a request is waiting for the system or the data source; tb_click, cardtypes_click,
 * tvl_mouseclicked and activate do nothing while it is set.
 */
public boolean _busy = false;
/**
 * Tab id ("setup" or "sent") to its Button, filled by tabbtn; showtab styles them and refreshsent
 * rewrites the "sent" caption with counts.
 */
public anywheresoftware.b4a.objects.collections.Map _tabbtns = null;
public anywheresoftware.b4j.object.JavaObject _setupscroll = null;
public anywheresoftware.b4j.object.JavaObject _sentbox = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btntest = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnsave = null;
public String _app_levels = "";
/**
 * Keys are wrapped in commas so buildform's contains(","+key+",") matches whole keys only:
 * "cardType" matches, while a key "card" would not.
 */
public String _card_type_keys = "";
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
 * Reloads the page from the saved config: system list, selected system, automatic switches, card
 * source, form, snapshot, levels and the Sent list.
 */
public String  _activate() throws Exception{
anywheresoftware.b4a.objects.collections.Map _s = null;
// Nothing is rebuilt while a request is running, so its pending result is not applied to a rebuilt
// form.
if (_busy) { 
if (true) return "";};
_cfg = _accesssync._config();
_cbsystem.getItems().Clear();
_sysids.Clear();
// The "Not connected" entry is added first with an empty id, keeping items and sysids at the same
// indexes.
_cbsystem.getItems().Add((Object)("Not connected"));
_sysids.Add((Object)(""));
final anywheresoftware.b4a.BA.IterableList group18 = _accesssync._systems();
final int groupLen18 = group18.getSize()
;int index18 = 0;
;
for (; index18 < groupLen18;index18++){
// Each system entry is a map; its "name" is shown and its "id" stored at the same index of sysids.
_s = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group18.Get(index18)));
_cbsystem.getItems().Add((Object)(_s.Get((Object)("name"))));
_sysids.Add(_s.Get((Object)("id")));
 }
;
_cursystem = _db._nz(_cfg.Get((Object)("system")));
// A saved id not among the offered systems falls back to not connected: IndexOf gives -1,
// cursystem becomes "" and index 0 is selected next.
if (_sysids.IndexOf((Object)(_cursystem))<0) { 
_cursystem = "";};
_cbsystem.setSelectedIndex(_sysids.IndexOf((Object)(_cursystem)));
_chkprint.setChecked(_db._istrue(_cfg.Get((Object)("autoPrint"))));
_chkcard.setChecked(_db._istrue(_cfg.Get((Object)("autoCard"))));
_chkinactive.setChecked(_db._istrue(_cfg.Get((Object)("autoInactive"))));
_chksave.setChecked(_db._istrue(_cfg.Get((Object)("autoSave"))));
// "field" selects item 1 and any other value, including a missing one, selects item 0; collect
// maps index 1 back to "field" and anything else to "linked".
_cbcardfrom.setSelectedIndex((int) (BA.ObjectToNumber((_db._nz(_cfg.Get((Object)("cardFrom"))).equals("field")) ? (1) : (0))));
// Levels read for an earlier system must not be offered for this one; chooselevels reads them
// again when the list is empty.
_syslevels.Clear();
_buildform();
// The snapshot is taken right after the form is filled from cfg, so an untouched page compares
// equal in unsavedtext.
_savedjson = _db._tojson(_collect());
_note("",__c.False);
_refreshlevels();
_refreshsent();
// Runs asynchronously; it refreshes the levels table itself once the data source has answered.
_loadsourcelevels();
return "";
}
/**
 * Adds a toolbar button whose clicks go to tb_click; the tag carries the action id that tb_click
 * switches on.
 */
public anywheresoftware.b4j.objects.ButtonWrapper  _addtb(anywheresoftware.b4j.object.JavaObject _box,String _id,String _caption,String _icon,String _style) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)(_id));
_ui._btn(_b,_caption,_icon,_style);
_ui._noshrink(_b.getObject());
_ui._add(_box.getObject(),_b.getObject());
if (true) return _b;
return null;
}
/**
 * Lists the local access levels shown in the mapping table, in order: built-ins, levels used in
 * the cardholders table, levels from the data source, then level map keys. Each is trimmed and
 * kept once ignoring case, with the first spelling winning: "Visitor" built in and "visitor" in
 * the table give one row "Visitor".
 */
public anywheresoftware.b4a.objects.collections.List  _applevels(anywheresoftware.b4a.objects.collections.Map _lm) throws Exception{
anywheresoftware.b4a.objects.collections.List _o = null;
anywheresoftware.b4a.objects.collections.List _seen = null;
anywheresoftware.b4a.objects.collections.List _c = null;
anywheresoftware.b4a.objects.collections.List _dd = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _l = "";
String _k = "";
_o = new anywheresoftware.b4a.objects.collections.List();
_seen = new anywheresoftware.b4a.objects.collections.List();
_c = new anywheresoftware.b4a.objects.collections.List();
_o.Initialize();
_seen.Initialize();
_c.Initialize();
// built-in levels first, then those in use locally, in the data source and in the map
_c.AddAll(__c.ArrayToList(__c.Regex.Split(",",_app_levels)));
// Distinct trimmed non-blank levels, at most 200 rows, with no query parameters; the result is
// checked with IsInitialized before it is read.
_dd = _db._query("SELECT DISTINCT TRIM(access_level) AS a FROM cardholders WHERE TRIM(IFNULL(access_level, '')) <> '' LIMIT 200",(anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(__c.Null)));
if (_dd.IsInitialized()) { 
final anywheresoftware.b4a.BA.IterableList group6 = _dd;
final int groupLen6 = group6.getSize()
;int index6 = 0;
;
for (; index6 < groupLen6;index6++){
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group6.Get(index6)));
_c.Add((Object)(_db._nz(_r.Get((Object)("a")))));
 }
};
_c.AddAll(_sourcelevels);
final anywheresoftware.b4a.BA.IterableList group17 = _lm.Keys();
final int groupLen17 = group17.getSize()
;int index17 = 0;
;
for (; index17 < groupLen17;index17++){
_k = BA.ObjectToString(group17.Get(index17));
// "*" is the Everyone else key; refreshlevels adds that row separately at the end.
if ((_k).equals("*") == false) { 
_c.Add((Object)(_k));};
 }
;
// drop blanks and case-insensitive duplicates
final anywheresoftware.b4a.BA.IterableList group21 = _c;
final int groupLen21 = group21.getSize()
;int index21 = 0;
;
for (; index21 < groupLen21;index21++){
_l = BA.ObjectToString(group21.Get(index21));
_l = _l.trim();
// seen holds lower-case forms only, so the check ignores case while o keeps the original text.
if ((_l).equals("") == false && _seen.IndexOf((Object)(_l.toLowerCase(__c.stringLocale)))<0) { 
_seen.Add((Object)(_l.toLowerCase(__c.stringLocale)));
_o.Add((Object)(_l));
 };
 }
;
if (true) return _o;
return null;
}
/**
 * Click handler of the Browse buttons on file settings; the button's tag is the setting key that
 * finds its text field in ctls.
 */
public String  _browse_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
String _key = "";
anywheresoftware.b4j.objects.FileChooserWrapper _fc = null;
String _p = "";
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tf = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (javafx.scene.control.Button)(__c.Sender(ba)));
_key = BA.ObjectToString(_b.getTag());
_fc = new anywheresoftware.b4j.objects.FileChooserWrapper();
_fc.Initialize();
_fc.setTitle("Client certificate");
_fc.SetExtensionFilter("Certificate (.p12 / .pfx)",__c.ArrayToList(new String[]{"*.p12","*.pfx"}));
_p = _fc.ShowOpen(_main._mainform);
// Writes only when a file was chosen (a cancelled chooser returns "") and the key still has a
// control on the form.
if ((_p).equals("") == false && _ctls.ContainsKey((Object)(_key))) { 
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tf = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (javafx.scene.control.TextField)(_ctls.Get((Object)(_key))));
_tf.setText(_p);
 };
return "";
}
/**
 * Rebuilds the connection form for the current system: clears the old controls and maps, then for
 * each spec builds a control by type, fills it with the saved value or the spec default, and
 * records it in ctls. With no system it shows the not-connected text and leaves specs empty, so
 * formvalues and missingfields then see nothing.
 */
public String  _buildform() throws Exception{
anywheresoftware.b4a.objects.collections.Map _s = null;
anywheresoftware.b4a.objects.collections.Map _saved = null;
String _k = "";
String _t = "";
String _v = "";
String _lab = "";
anywheresoftware.b4j.objects.CheckboxWrapper _cb = null;
anywheresoftware.b4j.objects.ComboBoxWrapper _cbo = null;
anywheresoftware.b4a.objects.collections.List _k2 = null;
String _o = "";
int _i = 0;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper _ta = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tf = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _pf = null;
anywheresoftware.b4j.object.JavaObject _ph = null;
anywheresoftware.b4j.object.JavaObject _row = null;
anywheresoftware.b4j.objects.ButtonWrapper _bb = null;
String _h = "";
anywheresoftware.b4j.objects.LabelWrapper _hh = null;
_s = new anywheresoftware.b4a.objects.collections.Map();
_k = "";
_t = "";
_v = "";
_ui._clear(_formbox.getObject());
_ctls.Clear();
_choicevals.Clear();
_specs.Clear();
if ((_cursystem).equals("")) { 
_lblnote.setText("ID Badge Designer can send people, their cards and their access levels to your access control system when badges are printed or cards are encoded, and switch lost cards and leavers off there. Choose the system - each needs its API switched on (often a licence) by its supplier.");
_ui._add(_formbox.getObject(),_ui._lbl("Not connected - nothing is sent. Choose your system at the top.","muted").getObject());
if (true) return "";
 };
_s = new anywheresoftware.b4a.objects.collections.Map();
_s = _accesssync._systembyid(_cursystem);
_lblnote.setText("Needs: "+_db._nz(_s.Get((Object)("note"))));
// Specs are copied from the system description's "settings" list into specs, which formvalues and
// missingfields read later.
_specs.AddAll((anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_s.Get((Object)("settings")))));
_s = new anywheresoftware.b4a.objects.collections.Map();
_s = _accesssync._systempart(_cfg,_cursystem);
_saved = new anywheresoftware.b4a.objects.collections.Map();
// Saved values of this system, from its part of cfg; they take precedence over each spec's
// default.
_saved = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_s.Get((Object)("settings"))));
_k = "";
_t = "";
_v = "";
// one control per setting of the chosen system
final anywheresoftware.b4a.BA.IterableList group14 = _specs;
final int groupLen14 = group14.getSize()
;int index14 = 0;
;
for (; index14 < groupLen14;index14++){
_s = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group14.Get(index14)));
_k = BA.ObjectToString(_s.Get((Object)("key")));
_t = _db._nz(_s.Get((Object)("type")));
_v = _db._nz(_s.Get((Object)("def")));
// A saved key wins even when its value is empty, so a field the user cleared stays cleared instead
// of going back to the default.
if (_saved.ContainsKey((Object)(_k))) { 
_v = _db._nz(_saved.Get((Object)(_k)));};
// Required settings get "  *" after their label; missingfields uses the plain label without it.
_lab = _db._nz(_s.Get((Object)("label")))+BA.ObjectToString((_db._istrue(_s.Get((Object)("required")))?"  *":""));
// Types password, bool, choice, textarea and file get their own control; any other type, such as
// url or text, takes the default branch.
switch (BA.switchObjectToInt(_t,"password","bool","choice","textarea","file")) {
case 0: {
_ph = new anywheresoftware.b4j.object.JavaObject();
// The PasswordField is created through JavaObject and handled as a TextField, so formvalues reads
// it through the same trimmed text path as plain fields.
_ph.InitializeNewInstance("javafx.scene.control.PasswordField",(Object[])(__c.Null));
_pf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_pf = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (javafx.scene.control.TextField)(_ph.getObject()));
_pf.setText(_v);
_ctls.Put((Object)(_k),(Object)(_pf.getObject()));
_ui._add(_formbox.getObject(),_ui._field(_lab,_pf.getObject()).getObject());
 break; }
case 1: {
_cb = new anywheresoftware.b4j.objects.CheckboxWrapper();
_cb.Initialize(ba,"");
_cb.setText(_db._nz(_s.Get((Object)("label"))));
// The box is ticked for "true" in any case or "1"; any other value leaves it unticked.
_cb.setChecked((_v.toLowerCase(__c.stringLocale).equals("true") || (_v).equals("1")));
_ui._j(_cb.getObject()).RunMethod("setWrapText",new Object[]{(Object)(__c.True)});
_ctls.Put((Object)(_k),(Object)(_cb.getObject()));
_ui._add(_formbox.getObject(),_cb.getObject());
 break; }
case 2: {
_cbo = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cbo.Initialize(ba,"");
_k2 = new anywheresoftware.b4a.objects.collections.List();
_k2.Initialize();
// options are "value|caption" or just "value", separated by ;
final anywheresoftware.b4a.BA.IterableList group24 = __c.ArrayToList(__c.Regex.Split(";",_db._nz(_s.Get((Object)("options")))));
final int groupLen24 = group24.getSize()
;int index24 = 0;
;
for (; index24 < groupLen24;index24++){
_o = BA.ObjectToString(group24.Get(index24));
if ((_o.trim()).equals("")) { 
if (true) continue;};
// Splits at the first "|": "a|Alpha" stores "a" and shows "Alpha", while "b" both stores and shows
// "b".
_i = _o.indexOf("|");
if (_i>-1) { 
_k2.Add((Object)(_o.substring((int) (0),_i)));
_cbo.getItems().Add((Object)(_o.substring((int) (_i+1))));
 }else {
_k2.Add((Object)(_o));
_cbo.getItems().Add((Object)(_o));
 };
 }
;
// Selection falls back from the saved value to the spec default to the first option; with options
// "a|A;b|B", saved "c" and default "b" this selects index 1.
_i = _k2.IndexOf((Object)(_v));
if (_i<0) { 
_i = _k2.IndexOf((Object)(_db._nz(_s.Get((Object)("def")))));};
// With no options the index stays -1 and nothing is selected, which formvalues reads back as "".
if (_i<0 && _k2.getSize()>0) { 
_i = (int) (0);};
_cbo.setSelectedIndex(_i);
// Stored value lists let formvalues turn the selected index back into a value rather than a
// caption.
_choicevals.Put((Object)(_k),(Object)(_k2.getObject()));
_ctls.Put((Object)(_k),(Object)(_cbo.getObject()));
_ui._add(_formbox.getObject(),_ui._field(_lab,_cbo.getObject()).getObject());
 break; }
case 3: {
_ta = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper();
_ta.Initialize(ba,"");
_ta.setText(_v);
// -1 leaves the width free while the height is set to 150.
_ui._prefsize(_ta.getObject(),-1.0,150.0);
_ctls.Put((Object)(_k),(Object)(_ta.getObject()));
_ui._add(_formbox.getObject(),_ui._field(_lab,_ta.getObject()).getObject());
 break; }
// File settings get a text field plus a Browse button tagged with the key, which browse_click uses
// to find the field again.
case 4: {
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tf.Initialize(ba,"");
_tf.setText(_v);
_ctls.Put((Object)(_k),(Object)(_tf.getObject()));
_row = new anywheresoftware.b4j.object.JavaObject();
_row = _ui._newhbox(6);
_ui._add(_row.getObject(),_tf.getObject());
_ui._hgrow(_tf.getObject());
_bb = new anywheresoftware.b4j.objects.ButtonWrapper();
_bb.Initialize(ba,"browse");
_bb.setTag((Object)(_k));
_ui._btn(_bb,"Browse...","folder","");
_ui._noshrink(_bb.getObject());
_ui._add(_row.getObject(),_bb.getObject());
_ui._add(_formbox.getObject(),_ui._field(_lab,_row.getObject()).getObject());
 break; }
default: {
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tf.Initialize(ba,"");
_tf.setText(_v);
if ((_t).equals("url")) { 
// Only a hint in the empty field; the value stays empty until typed.
_tf.setPromptText("https://...");};
_ctls.Put((Object)(_k),(Object)(_tf.getObject()));
// Listed keys get a Choose... button tagged with the key, whose click reads the system's card
// types into this field.
if (_card_type_keys.contains(","+_k+",")) { 
_row = new anywheresoftware.b4j.object.JavaObject();
_row = _ui._newhbox(6);
_ui._add(_row.getObject(),_tf.getObject());
_ui._hgrow(_tf.getObject());
_bb = new anywheresoftware.b4j.objects.ButtonWrapper();
_bb.Initialize(ba,"cardtypes");
_bb.setTag((Object)(_k));
_ui._btn(_bb,"Choose...","card","");
_ui._noshrink(_bb.getObject());
_ui._add(_row.getObject(),_bb.getObject());
_ui._add(_formbox.getObject(),_ui._field(_lab,_row.getObject()).getObject());
 }else {
_ui._add(_formbox.getObject(),_ui._field(_lab,_tf.getObject()).getObject());
 };
 }
}
;
// The hint label follows the spec's own control in the form.
_h = _db._nz(_s.Get((Object)("hint")));
if ((_h).equals("") == false) { 
_hh = new anywheresoftware.b4j.objects.LabelWrapper();
_hh = _ui._lbl(_h,"muted small");
_hh.setWrapText(__c.True);
_ui._add(_formbox.getObject(),_hh.getObject());
 };
 }
;
return "";
}
/**
 * Click handler of the card type Choose... buttons; the tag is the setting key whose field
 * receives the chosen type.
 */
public String  _cardtypes_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (javafx.scene.control.Button)(__c.Sender(ba)));
if (_busy) { 
if (true) return "";};
_pickcardtype(BA.ObjectToString(_b.getTag()));
return "";
}
/**
 * Gate used before any system action: with no system it shows a toast and returns false.
 */
public boolean  _checksystem() throws Exception{
if ((_cursystem).equals("")) { 
_main._toast("Choose a system first","");
if (true) return __c.False;
 };
if (true) return __c.True;
return false;
}
/**
 * Adds a wrapping checkbox with no event prefix to box; its state is only read, by collect.
 */
public anywheresoftware.b4j.objects.CheckboxWrapper  _chk(anywheresoftware.b4j.object.JavaObject _box,String _text) throws Exception{
anywheresoftware.b4j.objects.CheckboxWrapper _cb = null;
_cb = new anywheresoftware.b4j.objects.CheckboxWrapper();
_cb.Initialize(ba,"");
_cb.setText(_text);
_ui._j(_cb.getObject()).RunMethod("setWrapText",new Object[]{(Object)(__c.True)});
_ui._add(_box.getObject(),_cb.getObject());
if (true) return _cb;
return null;
}
/**
 * Opens the mapping dialog for one local level, or "*" for Everyone else, and writes the chosen
 * system level ids into the level map. When no levels have been read it first waits for
 * loadlevels; if still none, the dialog takes a typed comma list instead of checkboxes. Completes
 * with false on cancel and true after writing.
 */
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _chooselevels(String _app) throws Exception{
ResumableSub_ChooseLevels rsub = new ResumableSub_ChooseLevels(this,_app);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public void _complete(boolean _value) throws Exception {
}
/**
 * State machine behind chooselevels: resume advances state until it returns a result or parks on
 * WaitFor, and is called again with the awaited result.
 */
public static class ResumableSub_ChooseLevels extends BA.ResumableSub {
public ResumableSub_ChooseLevels(com.elranex.garmedor.pageaccess parent,String _app) {
this.parent = parent;
this._app = _app;
}
/**
 * Locals are kept as fields so they survive between resume calls.
 */
com.elranex.garmedor.pageaccess parent;
String _app;
anywheresoftware.b4a.objects.collections.Map _part = null;
anywheresoftware.b4a.objects.collections.Map _lm = null;
anywheresoftware.b4a.objects.collections.List _cur = null;
String _label = "";
com.elranex.garmedor.dialog _d = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
String _id = "";
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _m = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
anywheresoftware.b4a.objects.collections.List _ids = null;
int _j = 0;
anywheresoftware.b4a.objects.collections.Map _m2 = null;
boolean _ok = false;
anywheresoftware.b4a.BA.IterableList group14;
int index14;
int groupLen14;
anywheresoftware.b4a.BA.IterableList group23;
int index23;
int groupLen23;
int step35;
int limit35;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
parent.__c.ReturnFromResumableSub(this,null);
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 4;
// State 3 reads the levels first when none are loaded yet; otherwise go straight to building the
// dialog.
if (parent._syslevels.getSize()==0) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
// WaitFor registers this object, and resume restarts in state 54, which moves on to state 4
// whatever loadlevels returned, so a failed read still opens the dialog with typed ids.
parent.__c.WaitFor("complete", ba, this, parent._loadlevels());
this.state = 54;
return;

case 4:
this.state = 5;
_part = new anywheresoftware.b4a.objects.collections.Map();
_part = parent._accesssync._systempart(parent._cfg,parent._cursystem);
_lm = new anywheresoftware.b4a.objects.collections.Map();
_lm = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_part.Get((Object)("levelMap"))));
_cur = new anywheresoftware.b4a.objects.collections.List();
// idsof accepts both a stored list and a comma or semicolon string, so either shape in the level
// map gives the current ids.
_cur = parent._idsof(_lm.Get((Object)(_app)));
// The "*" key is shown to the user as "Everyone else".
_label = BA.ObjectToString((_app.equals("*")?"Everyone else":_app));
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Access level: "+_label,"What it gives in "+parent._systemlabel(),600.0);
_d._seticon("key");
if (true) break;

case 5:
this.state = 24;
if (parent._syslevels.getSize()==0) { 
this.state = 7;
}else {
this.state = 19;
}if (true) break;

case 7:
// no levels read from the system: the ids are typed in
this.state = 8;
// The typed-id field is prefilled with the current ids joined by ", ".
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
if (true) break;

case 8:
this.state = 17;
group14 = _cur;
index14 = 0;
groupLen14 = group14.getSize();
this.state = 55;
if (true) break;

case 10:
this.state = 11;
if (true) break;

case 11:
this.state = 16;
// ", " goes before every id but the first: ids [3, 7] give "3, 7".
if (_sb.getLength()>0) { 
this.state = 13;
};
 if (true) break;

case 13:
this.state = 16;
_sb.Append(", ");
 if (true) break;

case 16:
this.state = 56;
_sb.Append(_id);
 if (true) break;

case 17:
this.state = 24;
// The field key "ids" is what state 33 reads back from the dialog result.
_d._addtext("ids","Access level ids (comma separated)",_sb.ToString(),parent.__c.False,parent.__c.False);
_d._addhint("ids","As "+parent._systemlabel()+" knows them");
 if (true) break;

case 19:
this.state = 20;
// Chr(34) puts the level name in double quotes; the text says what an empty choice means for "*"
// versus any other level.
_d._addinfo("Tick what "+parent.__c.Chr((int) (34))+_label+parent.__c.Chr((int) (34))+" gives. Nothing ticked: "+BA.ObjectToString((_app.equals("*")?"nothing.":"Everyone else's.")),parent.__c.False);
_i = (int) (0);
if (true) break;

case 20:
this.state = 23;
_m = new anywheresoftware.b4a.objects.collections.Map();
group23 = parent._syslevels;
index23 = 0;
groupLen23 = group23.getSize();
this.state = 57;
if (true) break;

case 22:
this.state = 58;
// Checkbox keys are "l" plus the position in syslevels (l0, l1, ...); a box is ticked when that
// level's id is among the current ids.
_d._addcheck("l"+BA.NumberToString(_i),parent._db._nz(_m.Get((Object)("name"))),_cur.IndexOf((Object)(parent._db._nz(_m.Get((Object)("id")))))>-1,parent.__c.True);
_i++;
 if (true) break;

case 23:
this.state = 24;
 if (true) break;

case 24:
this.state = 25;
_r = new anywheresoftware.b4a.objects.collections.Map();
// The result map is left uninitialized when the dialog is cancelled, which state 25 checks.
_r = _d._show();
if (true) break;

case 25:
this.state = 30;
// A cancel leaves the level map untouched and completes with false.
if (parent.__c.Not(_r.IsInitialized())) { 
this.state = 27;
}if (true) break;

case 27:
this.state = 30;
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 30:
this.state = 31;
_ids = new anywheresoftware.b4a.objects.collections.List();
_ids.Initialize();
if (true) break;

case 31:
this.state = 46;
if (parent._syslevels.getSize()==0) { 
this.state = 33;
}else {
this.state = 35;
}if (true) break;

case 33:
this.state = 46;
// Typed ids are split on commas or semicolons and trimmed by idsof.
_ids = parent._idsof(_r.Get((Object)("ids")));
 if (true) break;

case 35:
this.state = 36;
if (true) break;

case 36:
this.state = 45;
step35 = 1;
// Walks syslevels by index in the same order the checkboxes were added, so l<j> matches index j:
// ticking the second box sets l1 and adds the id of syslevels(1).
limit35 = (int) (parent._syslevels.getSize()-1);
_j = (int) (0) ;
this.state = 59;
if (true) break;

case 38:
this.state = 39;
_m2 = new anywheresoftware.b4a.objects.collections.Map();
_m2 = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(parent._syslevels.Get(_j)));
 if (true) break;

case 39:
this.state = 44;
if (parent._db._istrue(_r.Get((Object)("l"+BA.NumberToString(_j))))) { 
this.state = 41;
}if (true) break;

case 41:
this.state = 44;
_ids.Add((Object)(parent._db._nz(_m2.Get((Object)("id")))));
 if (true) break;

case 44:
this.state = 60;
 if (true) break;

case 45:
this.state = 46;
 if (true) break;

case 46:
this.state = 53;
// An empty choice removes the key rather than storing an empty list; describe then shows "-" for
// that row.
if (_ids.getSize()==0) { 
this.state = 48;
}else {
this.state = 50;
}if (true) break;

case 48:
this.state = 53;
_lm.Remove((Object)(_app));
 if (true) break;

case 50:
this.state = 53;
_lm.Put((Object)(_app),(Object)(_ids.getObject()));
 if (true) break;

case 53:
this.state = -1;
parent._refreshlevels();
// Only the in-memory level map changed; the user still has to Save.
parent._note("Not saved yet - click Save.",parent.__c.False);
parent.__c.ReturnFromResumableSub(this,parent.__c.True);
return;

// Resume point after loadlevels; its result is read and the flow continues to state 4 either way.
case 54:
this.state = 4;
_ok = (Boolean) result[0];
 if (true) break;

// Loop head over the current ids for the typed field: state 10 per id, state 17 when done.
case 55:
this.state = 17;
if (index14 < groupLen14) {
this.state = 10;
_id = BA.ObjectToString(group14.Get(index14));}
if (true) break;

case 56:
this.state = 55;
index14++;
if (true) break;

// Loop head over syslevels adding one checkbox each (state 22), then state 23 when done.
case 57:
this.state = 23;
if (index23 < groupLen23) {
this.state = 22;
_m = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group23.Get(index23)));}
if (true) break;

case 58:
this.state = 57;
index23++;
if (true) break;

// Counted-loop test; step is 1, so j runs from 0 to size-1 and the loop is skipped when syslevels
// is empty.
case 59:
this.state = 45;
if (step35 > 0 && _j <= limit35 || step35 < 0 && _j >= limit35) this.state = 38;
if (true) break;

case 60:
this.state = 59;
_j = 0 + _j + step35 ;
if (true) break;
}
}
}
}
/**
 * Resets every field to a new object or default value; run by innerInitialize before Initialize's
 * body, which then initializes the collections before they are used.
 */
public String  _class_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
_rootnode = new anywheresoftware.b4j.object.JavaObject();
_cbsystem = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_sysids = new anywheresoftware.b4a.objects.collections.List();
_lblnote = new anywheresoftware.b4j.objects.LabelWrapper();
_formbox = new anywheresoftware.b4j.object.JavaObject();
_ctls = new anywheresoftware.b4a.objects.collections.Map();
_choicevals = new anywheresoftware.b4a.objects.collections.Map();
_specs = new anywheresoftware.b4a.objects.collections.List();
_cursystem = "";
_cfg = new anywheresoftware.b4a.objects.collections.Map();
_savedjson = "";
_tvlevels = new anywheresoftware.b4j.objects.TableViewWrapper();
_lbllevels = new anywheresoftware.b4j.objects.LabelWrapper();
_syslevels = new anywheresoftware.b4a.objects.collections.List();
_sourcelevels = new anywheresoftware.b4a.objects.collections.List();
_chkprint = new anywheresoftware.b4j.objects.CheckboxWrapper();
_chkcard = new anywheresoftware.b4j.objects.CheckboxWrapper();
_chkinactive = new anywheresoftware.b4j.objects.CheckboxWrapper();
_chksave = new anywheresoftware.b4j.objects.CheckboxWrapper();
_cbcardfrom = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_lblstatus = new anywheresoftware.b4j.objects.LabelWrapper();
_tvsent = new anywheresoftware.b4j.objects.TableViewWrapper();
_tfsearch = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_lblsent = new anywheresoftware.b4j.objects.LabelWrapper();
_busy = false;
_tabbtns = new anywheresoftware.b4a.objects.collections.Map();
_setupscroll = new anywheresoftware.b4j.object.JavaObject();
_sentbox = new anywheresoftware.b4j.object.JavaObject();
_btntest = new anywheresoftware.b4j.objects.ButtonWrapper();
_btnsave = new anywheresoftware.b4j.objects.ButtonWrapper();
// Built-in local access levels, always offered first in the mapping table.
_app_levels = "Standard,Restricted,All areas,Contractor,Visitor";
// setting keys that get a card type picker
_card_type_keys = ",cardType,cardFormat,credentialFormat,";
return "";
}
/**
 * Builds the config Save would write: a deep copy of cfg with the chosen system, that system's
 * form values, the four automatic switches and the card number source. Save calls it, and
 * unsavedtext calls it to compare with the snapshot.
 */
public anywheresoftware.b4a.objects.collections.Map  _collect() throws Exception{
anywheresoftware.b4a.objects.collections.Map _x = null;
_x = new anywheresoftware.b4a.objects.collections.Map();
_x = _db._deepcopy(_cfg);
_x.Put((Object)("system"),(Object)(_cursystem));
// Form settings go into the copy only when a system is chosen; with none, every stored system part
// of the copy stays as it was.
if ((_cursystem).equals("") == false) { 
_accesssync._systempart(_x,_cursystem).Put((Object)("settings"),(Object)(_formvalues().getObject()));
 };
_x.Put((Object)("autoPrint"),(Object)(_chkprint.getChecked()));
_x.Put((Object)("autoCard"),(Object)(_chkcard.getChecked()));
_x.Put((Object)("autoInactive"),(Object)(_chkinactive.getChecked()));
_x.Put((Object)("autoSave"),(Object)(_chksave.getChecked()));
// Item 1 of cbcardfrom maps to "field" and anything else, including no selection, to "linked",
// matching activate's reading.
_x.Put((Object)("cardFrom"),(Object)((_cbcardfrom.getSelectedIndex()==1?"field":"linked")));
if (true) return _x;
return null;
}
/**
 * Text for the second column of the levels table: each mapped id replaced by its name, or "id X"
 * when no name is known, joined with ", ", and "-" when none are mapped. Ids "4;9" with names {4:
 * "Main doors"} give "Main doors, id 9".
 */
public String  _describe(Object _ids,anywheresoftware.b4a.objects.collections.Map _names) throws Exception{
anywheresoftware.b4a.objects.collections.List _l = null;
anywheresoftware.b4a.keywords.StringBuilderWrapper _sb = null;
String _id = "";
_l = new anywheresoftware.b4a.objects.collections.List();
_l = _idsof(_ids);
if (_l.getSize()==0) { 
if (true) return "-";};
_sb = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_sb.Initialize();
final anywheresoftware.b4a.BA.IterableList group23 = _l;
final int groupLen23 = group23.getSize()
;int index23 = 0;
;
for (; index23 < groupLen23;index23++){
_id = BA.ObjectToString(group23.Get(index23));
if (_sb.getLength()>0) { 
_sb.Append(", ");};
if (_names.ContainsKey((Object)(_id))) { 
_sb.Append(BA.ObjectToString(_names.Get((Object)(_id))));
}else {
_sb.Append("id ").Append(_id);
};
 }
;
if (true) return _sb.ToString();
return "";
}
/**
 * Reads the form into a map keyed by setting key, in specs order, skipping specs without a
 * control. Booleans become "true"/"false", choices their stored value rather than caption, text
 * areas raw text, and every other control trimmed text.
 */
public anywheresoftware.b4a.objects.collections.Map  _formvalues() throws Exception{
anywheresoftware.b4a.objects.collections.Map _x = null;
anywheresoftware.b4a.objects.collections.Map _s = null;
String _k = "";
anywheresoftware.b4a.objects.collections.Map _saved = null;
String _key = "";
anywheresoftware.b4j.objects.CheckboxWrapper _cb = null;
anywheresoftware.b4j.objects.ComboBoxWrapper _cbo = null;
anywheresoftware.b4a.objects.collections.List _k2 = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper _ta = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tf = null;
_x = new anywheresoftware.b4a.objects.collections.Map();
_x.Initialize();
final anywheresoftware.b4a.BA.IterableList group11 = _specs;
final int groupLen11 = group11.getSize()
;int index11 = 0;
;
for (; index11 < groupLen11;index11++){
_s = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group11.Get(index11)));
_k = BA.ObjectToString(_s.Get((Object)("key")));
// A spec without a control is skipped here; a saved value for it is still carried over by the loop
// further down.
if (_ctls.ContainsKey((Object)(_k))==__c.False) { 
if (true) continue;};
switch (BA.switchObjectToInt(_db._nz(_s.Get((Object)("type"))),"bool","choice","textarea")) {
case 0: {
_cb = new anywheresoftware.b4j.objects.CheckboxWrapper();
_cb = (anywheresoftware.b4j.objects.CheckboxWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.CheckboxWrapper(), (javafx.scene.control.CheckBox)(_ctls.Get((Object)(_k))));
_x.Put((Object)(_k),(Object)((_cb.getChecked()?"true":"false")));
 break; }
case 1: {
_cbo = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_cbo = (anywheresoftware.b4j.objects.ComboBoxWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ComboBoxWrapper(), (javafx.scene.control.ComboBox)(_ctls.Get((Object)(_k))));
_k2 = new anywheresoftware.b4a.objects.collections.List();
_k2 = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_choicevals.Get((Object)(_k))));
// An index of -1 or one past the value list gives "" instead of a lookup error.
if (_cbo.getSelectedIndex()>=0 && _cbo.getSelectedIndex()<_k2.getSize()) { 
_x.Put((Object)(_k),_k2.Get(_cbo.getSelectedIndex()));
 }else {
_x.Put((Object)(_k),(Object)(""));
 };
 break; }
case 2: {
_ta = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper();
_ta = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextAreaWrapper(), (javafx.scene.control.TextArea)(_ctls.Get((Object)(_k))));
_x.Put((Object)(_k),(Object)(_ta.getText()));
 break; }
default: {
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tf = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (javafx.scene.control.TextField)(_ctls.Get((Object)(_k))));
// Password and file fields take this branch too, so their text is trimmed as well.
_x.Put((Object)(_k),(Object)(_tf.getText().trim()));
 break; }
}
;
 }
;
if ((_cursystem).equals("") == false) { 
// keep saved settings that have no control on the form
_saved = new anywheresoftware.b4a.objects.collections.Map();
// Keys already read from the form are left alone; only keys missing from x are filled from the
// saved settings of the current system.
_saved = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_accesssync._systempart(_cfg,_cursystem).Get((Object)("settings"))));
final anywheresoftware.b4a.BA.IterableList group15 = _saved.Keys();
final int groupLen15 = group15.getSize()
;int index15 = 0;
;
for (; index15 < groupLen15;index15++){
_key = BA.ObjectToString(group15.Get(index15));
if (_x.ContainsKey((Object)(_key))==__c.False) { 
_x.Put((Object)(_key),_saved.Get((Object)(_key)));};
 }
;
 };
if (true) return _x;
return null;
}
/**
 * Turns a level map value into a list of trimmed, non-blank ids. Null gives an empty list, a
 * java.util.List is used item by item, and anything else is turned to text and split on commas or
 * semicolons: " 3; ,7" gives ["3", "7"].
 */
public anywheresoftware.b4a.objects.collections.List  _idsof(Object _v) throws Exception{
anywheresoftware.b4a.objects.collections.List _o = null;
String _t = "";
Object _x = null;
_o = new anywheresoftware.b4a.objects.collections.List();
_o.Initialize();
if (_v== null) { 
if (true) return _o;};
if (_v instanceof java.util.List) { 
final anywheresoftware.b4a.BA.IterableList group18 = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_v));
final int groupLen18 = group18.getSize()
;int index18 = 0;
;
for (; index18 < groupLen18;index18++){
_x = group18.Get(index18);
if ((_db._nz(_x).trim()).equals("") == false) { 
_o.Add((Object)(_db._nz(_x).trim()));};
 }
;
 }else {
final anywheresoftware.b4a.BA.IterableList group18 = __c.ArrayToList(__c.Regex.Split("[,;]",_db._nz(_v)));
final int groupLen18 = group18.getSize()
;int index18 = 0;
;
for (; index18 < groupLen18;index18++){
_t = BA.ObjectToString(group18.Get(index18));
if ((_t.trim()).equals("") == false) { 
_o.Add((Object)(_t.trim()));};
 }
;
 };
if (true) return _o;
return null;
}
/**
 * Builds the page's widget tree: a top bar with the two tab buttons and the Test and Save buttons,
 * the scrolling set-up area, and the Sent area. The collections are initialized first because
 * class_globals only created them and later code adds to them. It ends on the set-up tab and loads
 * no data; Activate does that.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
anywheresoftware.b4j.object.JavaObject _bar = null;
anywheresoftware.b4j.object.JavaObject _tabs = null;
anywheresoftware.b4j.object.JavaObject _setupbox = null;
anywheresoftware.b4j.object.JavaObject _sysbox = null;
anywheresoftware.b4j.object.JavaObject _r1 = null;
anywheresoftware.b4j.object.JavaObject _cols = null;
anywheresoftware.b4j.object.JavaObject _left = null;
anywheresoftware.b4j.object.JavaObject _lcard = null;
anywheresoftware.b4j.object.JavaObject _right = null;
anywheresoftware.b4j.object.JavaObject _autocard = null;
anywheresoftware.b4j.object.JavaObject _sbar = null;
anywheresoftware.b4j.object.JavaObject _psr = null;
_ctls.Initialize();
_choicevals.Initialize();
_sysids.Initialize();
_syslevels.Initialize();
_sourcelevels.Initialize();
_specs.Initialize();
_cfg.Initialize();
_tabbtns.Initialize();
_rootnode = _ui._newvbox((double) (14));
_bar = new anywheresoftware.b4j.object.JavaObject();
_bar = _ui._newhbox((double) (8));
_ui._align(_bar.getObject(),"CENTER_LEFT");
_tabs = new anywheresoftware.b4j.object.JavaObject();
_tabs = _ui._newhbox((double) (0));
// Tab buttons register themselves in tabbtns, which showtab and refreshsent use later.
_tabbtn(_tabs,"setup","Set-up","settings","seg seg-left");
_tabbtn(_tabs,"sent","Sent","people","seg seg-right");
_ui._add(_bar.getObject(),_tabs.getObject());
_ui._add(_bar.getObject(),_ui._spacer().getObject());
// Test and Save are kept in fields so showtab can hide them on the Sent tab.
_btntest = _addtb(_bar,"test","Test connection","refresh","");
_btnsave = _addtb(_bar,"save","Save","save","btn-primary");
_ui._add(_rootnode.getObject(),_bar.getObject());
_setupbox = new anywheresoftware.b4j.object.JavaObject();
_setupbox = _ui._newvbox((double) (14));
_sysbox = new anywheresoftware.b4j.object.JavaObject();
_sysbox = _ui._newhbox((double) (8));
_ui._align(_sysbox.getObject(),"CENTER_LEFT");
_ui._add(_sysbox.getObject(),_ui._lbl("System","field-label").getObject());
// The "sys" event prefix routes selection changes to sys_selectedindexchanged.
_cbsystem.Initialize(ba,"sys");
_ui._prefsize(_cbsystem.getObject(),(double) (340),(double) (-1));
_ui._add(_sysbox.getObject(),_cbsystem.getObject());
_ui._add(_setupbox.getObject(),_sysbox.getObject());
_lblnote = _ui._lbl("","banner");
_lblnote.setWrapText(__c.True);
_ui._add(_setupbox.getObject(),_lblnote.getObject());
_lblstatus = _ui._lbl("","muted");
_lblstatus.setWrapText(__c.True);
_ui._add(_setupbox.getObject(),_lblstatus.getObject());
// An empty note hides the status line and takes it out of the layout until something is reported.
_note("",__c.False);
_cols = new anywheresoftware.b4j.object.JavaObject();
_cols = _ui._newhbox((double) (16));
_ui._align(_cols.getObject(),"TOP_LEFT");
_left = new anywheresoftware.b4j.object.JavaObject();
_left = _ui._card("Connection");
_ui._hgrow(_left.getObject());
_ui._prefsize(_left.getObject(),(double) (470),(double) (-1));
// formbox is the container buildform clears and fills with the connection controls.
_formbox = _ui._newvbox((double) (8));
_ui._add(_left.getObject(),_formbox.getObject());
_ui._add(_cols.getObject(),_left.getObject());
_right = new anywheresoftware.b4j.object.JavaObject();
_right = _ui._newvbox((double) (16));
_ui._hgrow(_right.getObject());
_ui._prefsize(_right.getObject(),(double) (470),(double) (-1));
_lcard = new anywheresoftware.b4j.object.JavaObject();
_lcard = _ui._card("Access levels");
_lbllevels = _ui._lbl("","muted small");
_lbllevels.setWrapText(__c.True);
_ui._add(_lcard.getObject(),_lbllevels.getObject());
// The "tvl" prefix routes mouse clicks to tvl_mouseclicked.
_tvlevels.Initialize(ba,"tvl");
_tvlevels.SetColumns(__c.ArrayToList(new Object[]{(Object)("Access level"),(Object)("Gives in the access control system")}));
_tvlevels.SetColumnWidth((int) (0),170.0);
_tvlevels.SetColumnWidth((int) (1),270.0);
_ui._prefsize(_tvlevels.getObject(),(double) (-1),(double) (230));
_ui._tableplaceholder(_tvlevels,"Choose a system first.");
_ui._add(_lcard.getObject(),_tvlevels.getObject());
_r1 = new anywheresoftware.b4j.object.JavaObject();
_r1 = _ui._newhbox((double) (8));
// Tags "levels", "choose" and "clear" select the matching cases of tb_click.
_addtb(_r1,"levels","Read access levels","download","");
_addtb(_r1,"choose","Choose...","edit","");
_addtb(_r1,"clear","Clear","close","");
_ui._add(_lcard.getObject(),_r1.getObject());
_ui._add(_right.getObject(),_lcard.getObject());
_autocard = new anywheresoftware.b4j.object.JavaObject();
_autocard = _ui._card("Automatic");
_chkprint = _chk(_autocard,"Send people when their badge is printed");
_chkcard = _chk(_autocard,"Send a card when it is encoded or linked to someone (a card it replaces is switched off)");
_chkinactive = _chk(_autocard,"End access when someone sent is made Inactive, Suspended or Expired, or is deleted - and switch their card off when their status is set to Lost");
_chksave = _chk(_autocard,"Send people again when they are saved with changes (people sent before)");
_cbcardfrom.Initialize(ba,"");
// Item 0 is stored as "linked" and item 1 as "field" by collect.
_cbcardfrom.getItems().AddAll(__c.ArrayToList(new Object[]{(Object)("The newest card linked in ID Badge Designer, else the Card number field"),(Object)("The Card number field, else the newest card linked")}));
_cbcardfrom.setSelectedIndex((int) (0));
_ui._add(_autocard.getObject(),_ui._field("Card number sent",_cbcardfrom.getObject()).getObject());
_ui._add(_right.getObject(),_autocard.getObject());
_ui._add(_cols.getObject(),_right.getObject());
_ui._add(_setupbox.getObject(),_cols.getObject());
_sbar = new anywheresoftware.b4j.object.JavaObject();
// The scroll pane is kept in setupscroll so showtab can hide the whole set-up area at once.
_sbar = _ui._newscroll(_setupbox.getObject());
_setupscroll = _sbar;
_ui._add(_rootnode.getObject(),_sbar.getObject());
_ui._vgrow(_sbar.getObject());
_sentbox = _ui._newvbox((double) (10));
_psr = new anywheresoftware.b4j.object.JavaObject();
_psr = _ui._newhbox((double) (8));
// The "search" prefix sends every text change to search_textchanged, which reloads the Sent list.
_tfsearch.Initialize(ba,"search");
_tfsearch.setPromptText("Search name, employee ID or card");
_ui._addclass(_tfsearch.getObject(),"search");
_ui._prefsize(_tfsearch.getObject(),(double) (300),(double) (-1));
_ui._add(_psr.getObject(),_tfsearch.getObject());
_ui._add(_psr.getObject(),_ui._spacer().getObject());
_addtb(_psr,"everyone","Send everyone...","upload","");
_addtb(_psr,"again","Send again","refresh","");
_addtb(_psr,"show","Show in Cardholders","people","");
_ui._add(_sentbox.getObject(),_psr.getObject());
_lblsent = _ui._lbl("","muted small");
_lblsent.setWrapText(__c.True);
_ui._add(_sentbox.getObject(),_lblsent.getObject());
_tvsent.Initialize(ba,"tvs");
// Seven visible columns; refreshsent adds an eighth value to each row holding "source id|person
// key".
_tvsent.SetColumns(__c.ArrayToList(new Object[]{(Object)("Name"),(Object)("Employee ID"),(Object)("Card"),(Object)("State"),(Object)("Last result"),(Object)("When"),(Object)("By")}));
_tvsent.SetColumnWidth((int) (0),190.0);
_tvsent.SetColumnWidth((int) (1),100.0);
_tvsent.SetColumnWidth((int) (2),120.0);
_tvsent.SetColumnWidth((int) (3),170.0);
_tvsent.SetColumnWidth((int) (4),360.0);
_tvsent.SetColumnWidth((int) (5),140.0);
_tvsent.SetColumnWidth((int) (6),110.0);
_ui._smartsort(_tvsent);
_ui._tablemultiselect(_tvsent);
_ui._tableplaceholder(_tvsent,"No one sent yet - Cardholders > Access control, or Send everyone.");
_ui._add(_sentbox.getObject(),_tvsent.getObject());
_ui._vgrow(_tvsent.getObject());
_ui._add(_rootnode.getObject(),_sentbox.getObject());
_ui._vgrow(_sentbox.getObject());
// The page opens on the set-up tab; showtab also hides the Sent area.
_showtab("setup");
return "";
}
/**
 * Reads the system's access levels using the unsaved form settings, fills syslevels, records each
 * id's name in the stored levelNames map and reports the count. Completes with false when no
 * system is chosen, required fields are blank or the read fails.
 */
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _loadlevels() throws Exception{
ResumableSub_LoadLevels rsub = new ResumableSub_LoadLevels(this);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_LoadLevels extends BA.ResumableSub {
public ResumableSub_LoadLevels(com.elranex.garmedor.pageaccess parent) {
this.parent = parent;
}
com.elranex.garmedor.pageaccess parent;
anywheresoftware.b4a.objects.collections.Map _st = null;
String _miss = "";
anywheresoftware.b4a.objects.collections.Map _arg = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
anywheresoftware.b4a.objects.collections.List _items = null;
anywheresoftware.b4a.objects.collections.Map _names = null;
anywheresoftware.b4a.objects.collections.Map _m = null;
anywheresoftware.b4a.BA.IterableList group22;
int index22;
int groupLen22;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
parent.__c.ReturnFromResumableSub(this,null);
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 6;
if (parent._checksystem()==parent.__c.False) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 6:
this.state = 7;
_st = new anywheresoftware.b4a.objects.collections.Map();
// Working settings come from the form as it is now, so levels can be read before Save.
_st = parent._workingsettings();
_miss = parent._missingfields(_st);
if (true) break;

case 7:
this.state = 10;
if ((_miss).equals("") == false) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 10;
parent._note("Fill in first: "+_miss,parent.__c.True);
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 10:
this.state = 11;
// busy is set before waiting and cleared in state 30 as soon as the reply arrives, before it is
// checked.
parent._busy = parent.__c.True;
parent._note("Reading the access levels from "+parent._systemlabel()+"...",parent.__c.False);
_arg = new anywheresoftware.b4a.objects.collections.Map();
_arg.Initialize();
parent.__c.WaitFor("complete", ba, this, parent._accesssync._job("levels",parent._cursystem,_st,_arg));
this.state = 30;
return;

case 11:
this.state = 14;
// On failure the error is shown in red and syslevels keeps what it held before.
if (parent._db._istrue(_r.Get((Object)("ok")))==parent.__c.False) { 
this.state = 13;
}if (true) break;

case 13:
this.state = 14;
parent._note("Access levels not read - "+parent._db._nz(_r.Get((Object)("error"))),parent.__c.True);
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 14:
this.state = 15;
// syslevels is cleared only after a successful reply; items missing from the reply leave it empty.
parent._syslevels.Clear();
_items = new anywheresoftware.b4a.objects.collections.List();
_items = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_r.Get((Object)("items"))));
if (true) break;

case 15:
this.state = 20;
if (_items.IsInitialized()) { 
this.state = 17;
}if (true) break;

case 17:
this.state = 20;
parent._syslevels.AddAll(_items);
 if (true) break;

case 20:
this.state = 21;
_names = new anywheresoftware.b4a.objects.collections.Map();
// levelNames of the system's part of cfg gets id to name for every level read, overwriting earlier
// names, which describe uses to label mapped ids.
_names = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(parent._accesssync._systempart(parent._cfg,parent._cursystem).Get((Object)("levelNames"))));
if (true) break;

case 21:
this.state = 24;
_m = new anywheresoftware.b4a.objects.collections.Map();
group22 = parent._syslevels;
index22 = 0;
groupLen22 = group22.getSize();
this.state = 31;
if (true) break;

case 23:
this.state = 32;
_names.Put((Object)(parent._db._nz(_m.Get((Object)("id")))),(Object)(parent._db._nz(_m.Get((Object)("name")))));
 if (true) break;

case 24:
this.state = 29;
if (parent._syslevels.getSize()==0) { 
this.state = 26;
}else {
this.state = 28;
}if (true) break;

case 26:
this.state = 29;
// For the "rest" system an empty list adds a hint about the Access levels path and typing ids with
// Choose.
parent._note(parent._systemlabel()+" lists no access levels"+BA.ObjectToString((parent._cursystem.equals("rest")?" (no Access levels path set) - type the ids with Choose.":".")),parent.__c.False);
 if (true) break;

case 28:
this.state = 29;
// Example: 12 levels give "12 access level(s) read from ..." followed by the system's name.
parent._note(BA.NumberToString(parent._syslevels.getSize())+" access level(s) read from "+parent._systemlabel()+" - select a row and Choose.",parent.__c.False);
 if (true) break;

case 29:
this.state = -1;
parent._refreshlevels();
parent.__c.ReturnFromResumableSub(this,parent.__c.True);
return;

case 30:
this.state = 11;
_r = (anywheresoftware.b4a.objects.collections.Map) result[0];
parent._busy = parent.__c.False;
 if (true) break;

case 31:
this.state = 24;
if (index22 < groupLen22) {
this.state = 23;
_m = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group22.Get(index22)));}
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
 * Collects distinct AccessLevel values from the current data source's records for the mapping
 * table, ignoring case and stopping at 200 names. It is skipped, completing with false, when the
 * data source reports itself local.
 */
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _loadsourcelevels() throws Exception{
ResumableSub_LoadSourceLevels rsub = new ResumableSub_LoadSourceLevels(this);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_LoadSourceLevels extends BA.ResumableSub {
public ResumableSub_LoadSourceLevels(com.elranex.garmedor.pageaccess parent) {
this.parent = parent;
}
com.elranex.garmedor.pageaccess parent;
anywheresoftware.b4a.objects.collections.List _rows = null;
anywheresoftware.b4a.objects.collections.List _seen = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _a = "";
anywheresoftware.b4a.BA.IterableList group6;
int index6;
int groupLen6;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
parent.__c.ReturnFromResumableSub(this,null);
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 6;
if (parent._main._ds._islocal()) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 6:
this.state = 7;
parent.__c.WaitFor("complete", ba, this, parent._main._ds._loadrecords("",0,"All statuses",parent.__c.False));
this.state = 23;
return;

case 7:
this.state = 22;
_r = new anywheresoftware.b4a.objects.collections.Map();
group6 = _rows;
index6 = 0;
groupLen6 = group6.getSize();
this.state = 24;
if (true) break;

case 9:
this.state = 10;
_a = parent._db._nz(_r.Get((Object)("AccessLevel"))).trim();
 if (true) break;

case 10:
this.state = 15;
// Blank values and names already seen in another case skip to the next record via state 12.
if (_a.equals("") || _seen.IndexOf((Object)(_a.toLowerCase(parent.__c.stringLocale)))>-1) { 
this.state = 12;
}if (true) break;

case 12:
this.state = 15;
this.state = 25;
 if (true) break;

case 15:
this.state = 16;
_seen.Add((Object)(_a.toLowerCase(parent.__c.stringLocale)));
parent._sourcelevels.Add((Object)(_a));
 if (true) break;

case 16:
this.state = 21;
// Once the list reaches 200 names the loop ends through state 22, which still refreshes the table.
if (parent._sourcelevels.getSize()>=200) { 
this.state = 18;
}if (true) break;

case 18:
this.state = 21;
this.state = 22;
 if (true) break;

case 21:
this.state = 25;
 if (true) break;

case 22:
this.state = -1;
parent._refreshlevels();
parent.__c.ReturnFromResumableSub(this,parent.__c.True);
return;

case 23:
this.state = 7;
_rows = (anywheresoftware.b4a.objects.collections.List) result[0];
// The old list is cleared only once the records have arrived, so the table keeps its rows while
// loading.
parent._sourcelevels.Clear();
_seen = new anywheresoftware.b4a.objects.collections.List();
_seen.Initialize();
if (true) break;

case 24:
this.state = 22;
if (index6 < groupLen6) {
this.state = 9;
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group6.Get(index6)));}
if (true) break;

case 25:
this.state = 24;
index6++;
if (true) break;
}
}
}
}
/**
 * Comma-separated labels of required specs whose value in st is blank after trimming; empty when
 * all are filled. Two blank required fields labelled "Server URL" and "API key" give "Server URL,
 * API key".
 */
public String  _missingfields(anywheresoftware.b4a.objects.collections.Map _st) throws Exception{
anywheresoftware.b4a.keywords.StringBuilderWrapper _m = null;
anywheresoftware.b4a.objects.collections.Map _s = null;
_m = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_m.Initialize();
final anywheresoftware.b4a.BA.IterableList group6 = _specs;
final int groupLen6 = group6.getSize()
;int index6 = 0;
;
for (; index6 < groupLen6;index6++){
_s = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group6.Get(index6)));
if (_db._istrue(_s.Get((Object)("required")))&& _db._nz(_st.Get(_s.Get((Object)("key")))).trim().equals("")) { 
if (_m.getLength()>0) { 
_m.Append(", ");};
_m.Append(_db._nz(_s.Get((Object)("label"))));
 };
 }
;
if (true) return _m.ToString();
return "";
}
/**
 * Shows text on the status line. Empty text hides the line and stops it taking layout space; err
 * switches its style between field-error and muted.
 */
public String  _note(String _text,boolean _err) throws Exception{
_lblstatus.setText(_text);
_lblstatus.setVisible((_text).equals("") == false);
_ui._j(_lblstatus.getObject()).RunMethod("setManaged",new Object[]{(Object)((_text).equals("") == false)});
_ui._setclass(_lblstatus.getObject(),"field-error",_err);
_ui._setclass(_lblstatus.getObject(),"muted",_err==__c.False);
return "";
}
public String  _onoff(boolean _v) throws Exception{
if (true) return BA.ObjectToString((_v?"on":"off"));
return "";
}
/**
 * Reads the system's card types with the working settings and lets the user pick one into the text
 * field of setting key. Completes with false when required fields are blank, the read fails or no
 * names come back.
 */
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _pickcardtype(String _key) throws Exception{
ResumableSub_PickCardType rsub = new ResumableSub_PickCardType(this,_key);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_PickCardType extends BA.ResumableSub {
public ResumableSub_PickCardType(com.elranex.garmedor.pageaccess parent,String _key) {
this.parent = parent;
this._key = _key;
}
com.elranex.garmedor.pageaccess parent;
String _key;
anywheresoftware.b4a.objects.collections.Map _st = null;
String _miss = "";
anywheresoftware.b4a.objects.collections.Map _arg = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
anywheresoftware.b4a.objects.collections.List _names = null;
anywheresoftware.b4a.objects.collections.List _items = null;
anywheresoftware.b4a.objects.collections.Map _m = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tf = null;
String _cur = "";
com.elranex.garmedor.dialog _d = null;
anywheresoftware.b4a.BA.IterableList group21;
int index21;
int groupLen21;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
parent.__c.ReturnFromResumableSub(this,null);
return;

case 0:
this.state = 1;
_st = new anywheresoftware.b4a.objects.collections.Map();
_st = parent._workingsettings();
_miss = parent._missingfields(_st);
if (true) break;

case 1:
this.state = 4;
if ((_miss).equals("") == false) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
parent._note("Fill in first: "+_miss,parent.__c.True);
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 4:
this.state = 5;
parent._busy = parent.__c.True;
parent._note("Reading the card types from "+parent._systemlabel()+"...",parent.__c.False);
_arg = new anywheresoftware.b4a.objects.collections.Map();
_arg.Initialize();
parent.__c.WaitFor("complete", ba, this, parent._accesssync._job("cardtypes",parent._cursystem,_st,_arg));
this.state = 38;
return;

case 5:
this.state = 8;
// On failure the error is shown in red and the field is left unchanged.
if (parent._db._istrue(_r.Get((Object)("ok")))==parent.__c.False) { 
this.state = 7;
}if (true) break;

case 7:
this.state = 8;
parent._note("Card types not read - "+parent._db._nz(_r.Get((Object)("error"))),parent.__c.True);
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 8:
this.state = 9;
_names = new anywheresoftware.b4a.objects.collections.List();
_names.Initialize();
_items = new anywheresoftware.b4a.objects.collections.List();
_items = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_r.Get((Object)("items"))));
if (true) break;

case 9:
this.state = 22;
if (_items.IsInitialized()) { 
this.state = 11;
}if (true) break;

case 11:
this.state = 12;
if (true) break;

case 12:
this.state = 21;
_m = new anywheresoftware.b4a.objects.collections.Map();
group21 = _items;
index21 = 0;
groupLen21 = group21.getSize();
this.state = 39;
if (true) break;

case 14:
this.state = 15;
if (true) break;

case 15:
this.state = 20;
// Card types without a name are left out of the choices.
if (parent._db._nz(_m.Get((Object)("name"))).equals("")==parent.__c.False) { 
this.state = 17;
}if (true) break;

case 17:
this.state = 20;
_names.Add((Object)(parent._db._nz(_m.Get((Object)("name")))));
 if (true) break;

case 20:
this.state = 40;
 if (true) break;

case 21:
this.state = 22;
 if (true) break;

case 22:
this.state = 25;
if (_names.getSize()==0) { 
this.state = 24;
}if (true) break;

case 24:
this.state = 25;
parent._note(parent._systemlabel()+" lists no card types.",parent.__c.False);
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 25:
this.state = 26;
parent._note("",parent.__c.False);
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
// The field is found by the key carried on the clicked button's tag.
_tf = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (javafx.scene.control.TextField)(parent._ctls.Get((Object)(_key))));
_cur = _tf.getText().trim();
if (true) break;

case 26:
this.state = 31;
// The current text is preselected when it is one of the names; otherwise the first name is, e.g.
// "Prox" when the field is empty and the names are ["Prox", "Mifare"].
if (_names.IndexOf((Object)(_cur))<0) { 
this.state = 28;
}if (true) break;

case 28:
this.state = 31;
_cur = BA.ObjectToString(_names.Get((int) (0)));
 if (true) break;

case 31:
this.state = 32;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Card type","As "+parent._systemlabel()+" has them",560.0);
_d._seticon("card");
_d._addcombo("t","Card type",_cur,_names,parent.__c.True,parent.__c.False);
_r = new anywheresoftware.b4a.objects.collections.Map();
_r = _d._show();
if (true) break;

case 32:
this.state = 37;
// A cancelled dialog leaves the field as it was.
if (_r.IsInitialized()) { 
this.state = 34;
}if (true) break;

case 34:
this.state = 37;
// Only the form field changes; the value reaches the config on Save.
_tf.setText(parent._db._nz(_r.Get((Object)("t"))));
 if (true) break;

case 37:
this.state = -1;
parent.__c.ReturnFromResumableSub(this,parent.__c.True);
return;

case 38:
this.state = 5;
_r = (anywheresoftware.b4a.objects.collections.Map) result[0];
parent._busy = parent.__c.False;
 if (true) break;

case 39:
this.state = 21;
if (index21 < groupLen21) {
this.state = 14;
_m = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group21.Get(index21)));}
if (true) break;

case 40:
this.state = 39;
index21++;
if (true) break;
}
}
}
}
/**
 * Refills the levels table with one row per local level from applevels and a final Everyone else
 * row. Each row holds the level, describe of its mapped ids and the level again as row key, which
 * Choose, Clear and double-click read.
 */
public String  _refreshlevels() throws Exception{
anywheresoftware.b4a.objects.collections.Map _st = null;
anywheresoftware.b4a.objects.collections.Map _m = null;
anywheresoftware.b4a.objects.collections.Map _names = null;
anywheresoftware.b4a.objects.collections.List _o = null;
String _t = "";
_tvlevels.getItems().Clear();
if ((_cursystem).equals("")) { 
_lbllevels.setText("Which access level(s) in your system each access level here gives - once a system is chosen.");
if (true) return "";
 };
_st = new anywheresoftware.b4a.objects.collections.Map();
_st = _accesssync._systempart(_cfg,_cursystem);
_m = new anywheresoftware.b4a.objects.collections.Map();
_m = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_st.Get((Object)("levelMap"))));
_names = new anywheresoftware.b4a.objects.collections.Map();
_names = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_st.Get((Object)("levelNames"))));
_lbllevels.setText("What each person's Access level gives in "+_systemlabel()+". Read access levels, select a row, Choose. Everyone else: people whose level has nothing chosen (leave it empty to give them nothing).");
_o = new anywheresoftware.b4a.objects.collections.List();
_o = _applevels(_m);
// the third column is the row key
final anywheresoftware.b4a.BA.IterableList group5 = _o;
final int groupLen5 = group5.getSize()
;int index5 = 0;
;
for (; index5 < groupLen5;index5++){
_t = BA.ObjectToString(group5.Get(index5));
_tvlevels.getItems().Add((Object)(new Object[]{(Object)(_t),(Object)(_describe(_m.Get((Object)(_t)),_names)),(Object)(_t)}));
 }
;
// Everyone else is always the last row and uses "*" as its key in the level map.
_tvlevels.getItems().Add((Object)(new Object[]{(Object)("Everyone else"),(Object)(_describe(_m.Get((Object)("*")),_names)),(Object)("*")}));
return "";
}
/**
 * Reloads the Sent list for the current system, filtered by the search text and capped at 1000
 * rows. Rows whose last_ok is "0" are counted as failed and their state rewritten; the tab caption
 * and summary line then show the totals.
 */
public String  _refreshsent() throws Exception{
anywheresoftware.b4a.objects.collections.List _l = null;
int _failed = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _st = "";
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_tvsent.getItems().Clear();
if ((_cursystem).equals("")) { 
// With no system the list stays empty and the tab caption loses any counts.
_lblsent.setText("Not connected.");
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (javafx.scene.control.Button)(_tabbtns.Get((Object)("sent"))));
_b.setText("Sent");
if (true) return "";
 };
_l = new anywheresoftware.b4a.objects.collections.List();
_l = _accesssync._recentlinks(_cursystem,_tfsearch.getText(),1000);
_failed = (int) (0);
final anywheresoftware.b4a.BA.IterableList group10 = _l;
final int groupLen10 = group10.getSize()
;int index10 = 0;
;
for (; index10 < groupLen10;index10++){
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group10.Get(index10)));
_st = _db._nz(_r.Get((Object)("state")));
if (_db._nz(_r.Get((Object)("last_ok"))).equals("0")) { 
_failed = (int) (_failed+1);
// State "Active" with last_op "update" becomes "FAILED (update) - was Active"; an empty or "Not
// sent" state gives just "FAILED (update)".
_st = "FAILED ("+_db._nz(_r.Get((Object)("last_op")))+")"+BA.ObjectToString((_st.equals("")==false && _st.equals("Not sent")==false?" - was "+_st:""));
 };
// the last column is the row key: source id | person key
_tvsent.getItems().Add((Object)(new Object[]{(Object)(_db._nz(_r.Get((Object)("person_name")))),(Object)(_db._nz(_r.Get((Object)("employee_id")))),(Object)(_db._nz(_r.Get((Object)("card_number")))),(Object)(_st),(Object)(_db._nz(_r.Get((Object)("last_result")))),(Object)(_db._nz(_r.Get((Object)("last_sync")))),(Object)(_db._nz(_r.Get((Object)("synced_by")))),(Object)(_db._nz(_r.Get((Object)("source_id")))+"|"+_db._nz(_r.Get((Object)("person_key"))))}));
 }
;
_ui._resorttable(_tvsent);
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (javafx.scene.control.Button)(_tabbtns.Get((Object)("sent"))));
// 1000 rows with 3 failed give "Sent  (1000+) - 3 failed"; the "+" marks that the 1000-row cap was
// reached.
_b.setText("Sent"+BA.ObjectToString((_l.getSize()>0?"  ("+BA.NumberToString(_l.getSize())+BA.ObjectToString((_l.getSize()>=1000?"+":""))+")":""))+BA.ObjectToString((_failed>0?" - "+BA.NumberToString(_failed)+" failed":"")));
_lblsent.setText(BA.NumberToString(_l.getSize())+" "+BA.ObjectToString((_l.getSize()==1?"person":"people"))+" sent to "+_systemlabel()+BA.ObjectToString((_failed>0?" - "+BA.NumberToString(_failed)+" failed last time (select them, Send again)":""))+BA.ObjectToString((_l.getSize()>=1000?" - the newest 1000 shown":"")));
return "";
}
public Object  _root() throws Exception{
if (true) return _rootnode.getObject();
return null;
}
/**
 * Validates the chosen system's required settings, writes the collected config with a summary for
 * the log, then adopts it as cfg and retakes the snapshot. Returns false without writing when
 * required fields are blank; with no system chosen it saves access control as switched off.
 */
public boolean  _save() throws Exception{
anywheresoftware.b4a.objects.collections.Map _x = null;
anywheresoftware.b4a.objects.collections.Map _s = null;
anywheresoftware.b4a.objects.collections.Map _lm = null;
String _miss = "";
int _n = 0;
String _p = "";
String _c = "";
String _v = "";
String _sv = "";
_x = new anywheresoftware.b4a.objects.collections.Map();
_x = _collect();
if ((_cursystem).equals("") == false) { 
_s = new anywheresoftware.b4a.objects.collections.Map();
_s = _accesssync._systempart(_x,_cursystem);
// Required fields are checked against the settings in the collected copy, which already hold the
// form values.
_miss = _missingfields((anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_s.Get((Object)("settings")))));
if ((_miss).equals("") == false) { 
_note("Fill in first: "+_miss,__c.True);
return __c.False;};
 };
_n = (int) (0);
if ((_cursystem).equals("") == false) { 
_lm = new anywheresoftware.b4a.objects.collections.Map();
_lm = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_accesssync._systempart(_x,_cursystem).Get((Object)("levelMap"))));
// n counts the level map's keys, including "*" when Everyone else is mapped.
_n = _lm.getSize();
 };
_p = _onoff(_chkprint.getChecked());
_c = _onoff(_chkcard.getChecked());
_v = _onoff(_chkinactive.getChecked());
_sv = _onoff(_chksave.getChecked());
// The summary holds only the switches, card number source and mapping count, not the connection
// settings.
_accesssync._saveconfig(_x,"automatic: print "+_p+", card "+_c+", inactive / deleted "+_v+", saved "+_sv+"; card number: "+_db._nz(_x.Get((Object)("cardFrom")))+" first; "+BA.NumberToString(_n)+" access level(s) mapped (keys and passwords not logged)");
// cfg is replaced before the snapshot is retaken from collect, so unsavedtext returns "" right
// after a save.
_cfg = _x;
_savedjson = _db._tojson(_collect());
_note(BA.ObjectToString((_cursystem.equals("")?"Saved - access control is off.":"Saved.")),__c.False);
_main._toast(BA.ObjectToString((_cursystem.equals("")?"Access control switched off":"Access control saved - "+_systemlabel())),"success");
_refreshsent();
if (true) return __c.True;
return false;
}
/**
 * Returns true when nothing is unsaved. Otherwise it returns Save's result, which is false when
 * required fields are missing. The page is not shown: its Activate would rebuild the form from the
 * saved settings. So a refusal's reason, on this page's status line, is shown as a toast too.
 */
public boolean  _saveunsaved() throws Exception{
if ((_unsavedtext()).equals("")) { 
if (true) return __c.True;};
if (_save()) { 
if (true) return __c.True;};
_main._toast(_title()+": "+_lblstatus.getText(),"error");
return false;
}
/**
 * Every change of the search text reloads the Sent list with the new filter.
 */
public String  _search_textchanged(String _oldvalue,String _newvalue) throws Exception{
_refreshsent();
return "";
}
/**
 * Sends the selected Sent rows again. Requires a system and no unsaved edits, groups the selected
 * rows' person keys by data source id taken from each row key, then calls sendnow for each source
 * in turn and waits for it.
 */
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _sendagain() throws Exception{
ResumableSub_SendAgain rsub = new ResumableSub_SendAgain(this);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_SendAgain extends BA.ResumableSub {
public ResumableSub_SendAgain(com.elranex.garmedor.pageaccess parent) {
this.parent = parent;
}
com.elranex.garmedor.pageaccess parent;
anywheresoftware.b4a.objects.collections.Map _bysource = null;
Object _ro = null;
Object[] _row = null;
String[] _k = null;
anywheresoftware.b4a.objects.collections.List _l = null;
anywheresoftware.b4a.objects.collections.List _keys = null;
String _sid = "";
com.elranex.garmedor.datasource _ds = null;
boolean _done = false;
anywheresoftware.b4a.BA.IterableList group8;
int index8;
int groupLen8;
anywheresoftware.b4a.BA.IterableList group25;
int index25;
int groupLen25;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
parent.__c.ReturnFromResumableSub(this,null);
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 6;
if (parent._checksystem()==parent.__c.False) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 6:
this.state = 7;
if (true) break;

case 7:
this.state = 10;
if ((parent._unsavedtext()).equals("")==parent.__c.False) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 10;
parent._note("Save first - people are sent with the saved settings.",parent.__c.True);
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 10:
// selected rows grouped by data source
this.state = 11;
_bysource = new anywheresoftware.b4a.objects.collections.Map();
_bysource.Initialize();
if (true) break;

case 11:
this.state = 24;
group8 = parent._ui._tableselectedrows(parent._tvsent);
index8 = 0;
groupLen8 = group8.getSize();
this.state = 38;
if (true) break;

case 13:
this.state = 14;
_row = (Object[]) (_ro);
// The row key "source id|person key" is split: "2|E1001" gives source "2" and person "E1001".
_k = parent.__c.Regex.Split("\\|",BA.ObjectToString(parent._ui._rowkey(_row)));
if (true) break;

case 14:
this.state = 19;
// A key with fewer than two parts is skipped by going straight to the next row.
if (_k.length<2) { 
this.state = 16;
}if (true) break;

case 16:
this.state = 19;
this.state = 39;
if (true) break;

case 19:
this.state = 20;
if (true) break;

case 20:
this.state = 23;
// Each source id gets one list of person keys, so every source is sent in one call.
if (_bysource.ContainsKey((Object)(_k[(int) (0)]))==parent.__c.False) { 
this.state = 22;
}if (true) break;

case 22:
this.state = 23;
_l = new anywheresoftware.b4a.objects.collections.List();
_l.Initialize();
_bysource.Put((Object)(_k[(int) (0)]),(Object)(_l.getObject()));
 if (true) break;

case 23:
this.state = 39;
_keys = new anywheresoftware.b4a.objects.collections.List();
_keys = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_bysource.Get((Object)(_k[(int) (0)]))));
_keys.Add((Object)(_k[(int) (1)]));
 if (true) break;

case 24:
this.state = 27;
if (_bysource.getSize()==0) { 
this.state = 26;
}if (true) break;

case 26:
this.state = 27;
parent._main._toast("Select one or more people in the list first","");
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 27:
this.state = 28;
// busy stays set across all sources and is cleared in state 37 after the last one.
parent._busy = parent.__c.True;
if (true) break;

case 28:
this.state = 37;
group25 = _bysource.Keys();
index25 = 0;
groupLen25 = group25.getSize();
this.state = 40;
if (true) break;

case 30:
this.state = 31;
// The source id text is parsed as a number; a source that comes back uninitialized is skipped.
_ds = parent._accesssync._sourcefor((int)(Double.parseDouble(_sid)));
 if (true) break;

case 31:
this.state = 36;
if (_ds.IsInitialized()==parent.__c.False) { 
this.state = 33;
}if (true) break;

case 33:
this.state = 36;
this.state = 41;
 if (true) break;

case 36:
this.state = 41;
parent.__c.WaitFor("complete", ba, this, parent._accesssync._sendnow(_ds,(anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_bysource.Get((Object)(_sid))))));
this.state = 42;
return;

case 37:
this.state = -1;
parent._busy = parent.__c.False;
parent._refreshsent();
parent.__c.ReturnFromResumableSub(this,parent.__c.True);
return;

case 38:
this.state = 24;
if (index8 < groupLen8) {
this.state = 13;
_ro = group8.Get(index8);}
if (true) break;

case 39:
this.state = 38;
index8++;
if (true) break;

case 40:
this.state = 37;
if (index25 < groupLen25) {
this.state = 30;
_sid = BA.ObjectToString(group25.Get(index25));}
if (true) break;

case 41:
this.state = 40;
index25++;
if (true) break;

// Resume point after each source's send; moves on to the next source.
case 42:
this.state = 41;
_done = (Boolean) result[0];
 if (true) break;
}
}
}
}
/**
 * Sends every person with an active status in the current data source after a confirmation.
 * Refuses when there are unsaved edits or when the saved system differs from the selected one.
 */
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _sendeveryone() throws Exception{
ResumableSub_SendEveryone rsub = new ResumableSub_SendEveryone(this);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_SendEveryone extends BA.ResumableSub {
public ResumableSub_SendEveryone(com.elranex.garmedor.pageaccess parent) {
this.parent = parent;
}
com.elranex.garmedor.pageaccess parent;
com.elranex.garmedor.datasource _ds = null;
anywheresoftware.b4a.objects.collections.List _rows;
anywheresoftware.b4a.objects.collections.List _act = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
com.elranex.garmedor.dialog _d = null;
anywheresoftware.b4a.objects.collections.Map _t = null;
anywheresoftware.b4a.BA.IterableList group13;
int index13;
int groupLen13;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
parent.__c.ReturnFromResumableSub(this,null);
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 6;
if (parent._checksystem()==parent.__c.False) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 6:
this.state = 7;
if (true) break;

case 7:
this.state = 10;
// Either unsaved edits or a saved system that differs from the one selected makes the user save
// first.
if ((parent._unsavedtext()).equals("")==parent.__c.False || (parent._db._nz(parent._accesssync._config().Get((Object)("system")))).equals(parent._cursystem)==parent.__c.False) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 10;
parent._note("Save first - people are sent with the saved settings.",parent.__c.True);
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 10:
this.state = 11;
_ds = parent._main._ds;
parent._busy = parent.__c.True;
parent._note("Reading the people in "+_ds._name()+"...",parent.__c.False);
// busy covers the record load and is cleared in state 28 when the rows arrive.
parent.__c.WaitFor("complete", ba, this, _ds._loadrecords("",0,"All statuses",parent.__c.False));
this.state = 28;
return;

case 11:
this.state = 20;
_r = new anywheresoftware.b4a.objects.collections.Map();
group13 = _rows;
index13 = 0;
groupLen13 = group13.getSize();
this.state = 29;
if (true) break;

case 13:
this.state = 14;
if (true) break;

case 14:
this.state = 19;
// Only records whose Status isactivestatus accepts are sent; the confirmation text says the rest
// are left out.
if (parent._accesssync._isactivestatus(parent._db._nz(_r.Get((Object)("Status"))))) { 
this.state = 16;
}if (true) break;

case 16:
this.state = 19;
_act.Add(_r.getObject());
 if (true) break;

case 19:
this.state = 30;
 if (true) break;

case 20:
this.state = 23;
if (_act.getSize()==0) { 
this.state = 22;
}if (true) break;

case 22:
this.state = 23;
parent._note("No current people in "+_ds._name()+".",parent.__c.False);
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 23:
this.state = 24;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Send everyone",parent._systemlabel(),560.0);
if (true) break;

case 24:
this.state = 27;
// Declining clears the note and completes with false, sending nothing.
if (_d._confirm("Send the "+BA.NumberToString(_act.getSize())+" current people in "+"\""+_ds._name()+"\""+" to "+parent._systemlabel()+"? Each is added or updated there with their card and access levels."+"\n"+"\n"+"Inactive, suspended and expired people are left out. This can take a few minutes for many people.","Send "+BA.NumberToString(_act.getSize()),parent.__c.False)==parent.__c.False) { 
this.state = 26;
}if (true) break;

case 26:
this.state = 27;
parent._note("",parent.__c.False);
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 27:
this.state = -1;
parent._busy = parent.__c.True;
// This page and the name "SendProgress" are passed along, matching sendprogress(done, total) below
// for progress updates.
parent.__c.WaitFor("complete", ba, this, parent._accesssync._sendrecords(_ds,_act,"send everyone",parent,"SendProgress"));
this.state = 31;
return;

case 28:
this.state = 11;
_rows = (anywheresoftware.b4a.objects.collections.List) result[0];
parent._busy = parent.__c.False;
_act = new anywheresoftware.b4a.objects.collections.List();
_act.Initialize();
if (true) break;

case 29:
this.state = 20;
if (index13 < groupLen13) {
this.state = 13;
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(group13.Get(index13)));}
if (true) break;

case 30:
this.state = 29;
index13++;
if (true) break;

case 31:
this.state = -1;
// The summary map from sendrecords goes to report after busy is cleared and the Sent list is
// reloaded.
_t = (anywheresoftware.b4a.objects.collections.Map) result[0];
parent._busy = parent.__c.False;
parent._note("",parent.__c.False);
parent._refreshsent();
parent._accesssync._report(_t,parent.__c.False,"sent");
parent.__c.ReturnFromResumableSub(this,parent.__c.True);
return;
}
}
}
}
/**
 * Example: 40 of 250 done shows "Sending to <system>: 40 of 250...".
 */
public String  _sendprogress(int _done,int _total) throws Exception{
_note("Sending to "+_systemlabel()+": "+BA.NumberToString(_done)+" of "+BA.NumberToString(_total)+"...",__c.False);
return "";
}
/**
 * Shows one of the two tabs; any value other than "sent" shows set-up.
 */
public String  _showtab(String _which) throws Exception{
boolean _setup = false;
String _key = "";
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_setup = (_which.equals("sent")==false);
// Visible and managed are both toggled, so the hidden area also takes no layout space.
_setupscroll.RunMethod("setVisible",new Object[]{(Object)(_setup)});
_setupscroll.RunMethod("setManaged",new Object[]{(Object)(_setup)});
_sentbox.RunMethod("setVisible",new Object[]{(Object)(_setup==__c.False)});
_sentbox.RunMethod("setManaged",new Object[]{(Object)(_setup==__c.False)});
final anywheresoftware.b4a.BA.IterableList group29 = _tabbtns.Keys();
final int groupLen29 = group29.getSize()
;int index29 = 0;
;
for (; index29 < groupLen29;index29++){
_key = BA.ObjectToString(group29.Get(index29));
_ui._setclass(_tabbtns.Get((Object)(_key)),"toggle-on",(_key).equals(BA.ObjectToString((_setup?"setup":"sent"))));
 }
;
// Test connection and Save only belong to the set-up tab
final anywheresoftware.b4j.objects.ButtonWrapper[] group30 = new anywheresoftware.b4j.objects.ButtonWrapper[]{_btntest,_btnsave};
final int groupLen30 = group30.length
;int index30 = 0;
;
for (; index30 < groupLen30;index30++){
_b = group30[index30];
_b.setVisible(_setup);
_ui._j(_b.getObject()).RunMethod("setManaged",new Object[]{(Object)(_setup)});
 }
;
if (_setup==__c.False) { 
// Switching to Sent reloads its list each time.
_refreshsent();};
return "";
}
public String  _subtitle() throws Exception{
if (true) return "People, their cards and access levels sent to your door access system - lost cards and leavers switched off";
return "";
}
/**
 * Switches the working system. The old system's form values go into its part of cfg via systempart
 * before cursystem changes, because buildform then clears the controls. Nothing is saved until
 * Save.
 */
public String  _sys_selectedindexchanged(int _index,Object _value) throws Exception{
String _newid = "";
// Indexes outside sysids, such as -1 when nothing is selected, are ignored.
if (_index<0 || _index>=_sysids.getSize()) { 
return "";};
_newid = BA.ObjectToString(_sysids.Get(_index));
// Re-selecting the same system keeps the form as it is.
if ((_newid).equals(_cursystem)) { 
if (true) return "";};
if ((_cursystem).equals("") == false) { 
_accesssync._systempart(_cfg,_cursystem).Put((Object)("settings"),(Object)(_formvalues().getObject()));
 };
_cursystem = _newid;
// Levels read from the old system are dropped.
_syslevels.Clear();
_buildform();
_refreshlevels();
_refreshsent();
if ((_newid).equals("")) { 
_note("Save to switch access control off (the settings are kept).",__c.False);
 }else {
_note("Fill in the connection, Test connection, then Save.",__c.False);
 };
return "";
}
/**
 * Display name of the current system, or a generic phrase when none is chosen, used in notes,
 * dialogs and toasts.
 */
public String  _systemlabel() throws Exception{
anywheresoftware.b4a.objects.collections.Map _s = null;
if ((_cursystem).equals("")) { 
if (true) return "the access control system";};
_s = new anywheresoftware.b4a.objects.collections.Map();
_s = _accesssync._systembyid(_cursystem);
if (true) return _db._nz(_s.Get((Object)("name")));
return "";
}
/**
 * Click handler of both tab buttons; the tag holds "setup" or "sent".
 */
public String  _tab_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (javafx.scene.control.Button)(__c.Sender(ba)));
_showtab(BA.ObjectToString(_b.getTag()));
return "";
}
/**
 * Like addtb, but its clicks go to tab_click and the button is kept in tabbtns under its id.
 */
public String  _tabbtn(anywheresoftware.b4j.object.JavaObject _box,String _id,String _caption,String _icon,String _style) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tab");
_b.setTag((Object)(_id));
_ui._btn(_b,_caption,_icon,_style);
_ui._noshrink(_b.getObject());
_ui._add(_box.getObject(),_b.getObject());
_tabbtns.Put((Object)(_id),(Object)(_b.getObject()));
return "";
}
/**
 * Dispatches every toolbar button by its tag. While busy it only shows a toast, so two requests
 * never overlap.
 */
public String  _tb_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
anywheresoftware.b4a.objects.collections.Map _lm = null;
String[] _k = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (javafx.scene.control.Button)(__c.Sender(ba)));
if (_busy) { 
_main._toast("Wait for "+_systemlabel()+" to answer","");
if (true) return "";
 };
switch (BA.switchObjectToInt(_b.getTag(),"test","save","levels","choose","clear","everyone","again","show")) {
case 0: {
_testnow();
 break; }
case 1: {
_save();
 break; }
case 2: {
_loadlevels();
 break; }
case 3: {
if (_checksystem()==__c.False) { 
if (true) return "";};
// Choose needs a selected row; its row key is the local level, or "*" for Everyone else.
if (_tvlevels.getSelectedRow()<0) { 
_main._toast("Select an access level in the list first","");
if (true) return "";
 };
_chooselevels(BA.ObjectToString(_ui._rowkey(_tvlevels.getSelectedRowValues())));
 break; }
case 4: {
if (_checksystem()==__c.False || _tvlevels.getSelectedRow()<0) { 
if (true) return "";};
_lm = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_accesssync._systempart(_cfg,_cursystem).Get((Object)("levelMap"))));
// Clear drops the selected level's mapping from the level map and refreshes; Save still has to
// follow.
_lm.Remove(_ui._rowkey(_tvlevels.getSelectedRowValues()));
_refreshlevels();
_note("Not saved yet - click Save.",__c.False);
 break; }
case 5: {
_sendeveryone();
 break; }
case 6: {
_sendagain();
 break; }
case 7: {
if (_tvsent.getSelectedRow()<0) { 
_main._toast("Select someone in the list first","");
if (true) return "";
 };
// row key is source id | person key
_k = __c.Regex.Split("\\|",BA.ObjectToString(_ui._rowkey(_tvsent.getSelectedRowValues())));
// Only people in the current data source can be opened: key "3|E1" while the current source is 2
// gives the toast instead.
if (_k.length<2 || (_k[(int) (0)]).equals(""+BA.NumberToString(_main._ds._sourceid()))==__c.False) { 
_main._toast("They are in another data source - switch to it on Data sources first","");
if (true) return "";
 };
_main._opencardholder(_k[(int) (1)]);
 break; }
}
;
return "";
}
/**
 * Tests the connection with the working settings. On a certificate error that carries a
 * fingerprint, when the form has a certPin setting, it asks whether to trust it; on yes it writes
 * the fingerprint into certPin and tests again, completing with that result.
 */
public anywheresoftware.b4a.keywords.Common.ResumableSubWrapper  _testnow() throws Exception{
ResumableSub_TestNow rsub = new ResumableSub_TestNow(this);
rsub.resume(ba, null);
return (anywheresoftware.b4a.keywords.Common.ResumableSubWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.keywords.Common.ResumableSubWrapper(), rsub);
}
public static class ResumableSub_TestNow extends BA.ResumableSub {
public ResumableSub_TestNow(com.elranex.garmedor.pageaccess parent) {
this.parent = parent;
}
com.elranex.garmedor.pageaccess parent;
anywheresoftware.b4a.objects.collections.Map _st = null;
String _miss = "";
anywheresoftware.b4a.objects.collections.Map _arg = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _err = "";
String _fp = "";
com.elranex.garmedor.dialog _d = null;
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tf = null;
boolean _again = false;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
parent.__c.ReturnFromResumableSub(this,null);
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 6;
if (parent._checksystem()==parent.__c.False) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 6:
this.state = 7;
_st = new anywheresoftware.b4a.objects.collections.Map();
_st = parent._workingsettings();
_miss = parent._missingfields(_st);
if (true) break;

case 7:
this.state = 10;
if ((_miss).equals("") == false) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 10;
parent._note("Fill in first: "+_miss,parent.__c.True);
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 10:
this.state = 11;
parent._busy = parent.__c.True;
parent._note("Connecting to "+parent._systemlabel()+"...",parent.__c.False);
_arg = new anywheresoftware.b4a.objects.collections.Map();
_arg.Initialize();
parent.__c.WaitFor("complete", ba, this, parent._accesssync._job("test",parent._cursystem,_st,_arg));
this.state = 23;
return;

case 11:
this.state = 14;
if (parent._db._istrue(_r.Get((Object)("ok")))) { 
this.state = 13;
}if (true) break;

case 13:
this.state = 14;
parent._note("Connected - "+parent._db._nz(_r.Get((Object)("info"))),parent.__c.False);
parent._main._toast("Connected to "+parent._systemlabel(),"success");
parent.__c.ReturnFromResumableSub(this,parent.__c.True);
return;

case 14:
this.state = 15;
_err = parent._db._nz(_r.Get((Object)("error")));
_fp = parent._db._nz(_r.Get((Object)("fingerprint")));
if (true) break;

case 15:
// an unknown certificate can be pinned once the user confirms its fingerprint
this.state = 22;
// All three must hold: a fingerprint came back, the form has a certPin field, and the error
// mentions "certificate".
if ((_fp).equals("") == false && parent._ctls.ContainsKey((Object)("certPin")) && _err.toLowerCase(parent.__c.stringLocale).contains("certificate")) { 
this.state = 17;
}if (true) break;

case 17:
this.state = 18;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Trust this certificate?",parent._systemlabel(),620.0);
if (true) break;

case 18:
this.state = 21;
if (_d._ask("warning",_err+"\n"+"\n"+"The server showed a certificate with this SHA-256 fingerprint:"+"\n"+_fp+"\n"+"\n"+"Trust it only if this is your access control server - compare the fingerprint with the one on the server (ask whoever looks after it). From then on only this certificate is accepted.","Trust this certificate",parent.__c.False)) { 
this.state = 20;
}if (true) break;

case 20:
this.state = 21;
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tf = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (javafx.scene.control.TextField)(parent._ctls.Get((Object)("certPin"))));
// The fingerprint only fills the form field; the nested test uses it through workingsettings, and
// Save is still needed to keep it.
_tf.setText(_fp);
parent.__c.WaitFor("complete", ba, this, parent._testnow());
this.state = 24;
return;

case 21:
this.state = 22;
 if (true) break;

case 22:
this.state = -1;
parent._note("Not connected - "+_err,parent.__c.True);
// Reached when the user declines or no pinning applies; the error is shown in red.
parent.__c.ReturnFromResumableSub(this,parent.__c.False);
return;

case 23:
this.state = 11;
_r = (anywheresoftware.b4a.objects.collections.Map) result[0];
parent._busy = parent.__c.False;
 if (true) break;

case 24:
this.state = 21;
_again = (Boolean) result[0];
parent.__c.ReturnFromResumableSub(this,_again);
return;
}
}
}
}
public String  _title() throws Exception{
if (true) return "Access control";
return "";
}
/**
 * A double-click on a row opens the same mapping dialog as Choose, with the same busy and system
 * checks.
 */
public String  _tvl_mouseclicked(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
if (_e.getClickCount()==2 && _tvlevels.getSelectedRow()>=0 && _busy==__c.False && (_cursystem).equals("")==__c.False) { 
_chooselevels(BA.ObjectToString(_ui._rowkey(_tvlevels.getSelectedRowValues())));
 };
return "";
}
/**
 * Returns a label when collect now differs from the snapshot: ticking a switch changes autoPrint,
 * so the JSON differs and "Access control (not saved yet)" is returned. Save, sendagain and
 * sendeveryone use it.
 */
public String  _unsavedtext() throws Exception{
if ((_savedjson).equals("")) { 
if (true) return "";};
if ((_db._tojson(_collect())).equals(_savedjson)==__c.False) { 
if (true) return "Access control (not saved yet)";};
if (true) return "";
return "";
}
/**
 * Settings for a request made from the unsaved form: the current system's part of a deep copy of
 * cfg with the form values as its settings, then passed through enginesettings.
 */
public anywheresoftware.b4a.objects.collections.Map  _workingsettings() throws Exception{
anywheresoftware.b4a.objects.collections.Map _st = null;
_st = new anywheresoftware.b4a.objects.collections.Map();
_st = _accesssync._systempart(_db._deepcopy(_cfg),_cursystem);
_st.Put((Object)("settings"),(Object)(_formvalues().getObject()));
if (true) return _accesssync._enginesettings(_st);
return null;
}
/**
 * Name-based dispatch for the four subs callers reach from outside: activate, root, subtitle and
 * title; any other name returns SubNotFound.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
// The sender is stored first, so a called sub can read it through Sender.
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "ACTIVATE"))
	return _activate();
if (BA.fastSubCompare(sub, "ROOT"))
	return _root();
if (BA.fastSubCompare(sub, "SUBTITLE"))
	return _subtitle();
if (BA.fastSubCompare(sub, "TITLE"))
	return _title();
return BA.SubDelegator.SubNotFound;
}
}
