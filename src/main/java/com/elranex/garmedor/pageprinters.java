/*
 * Builds and runs a JavaFX page of printer profiles. On the left is a toolbar over a table of
 * saved profiles; on the right is a card listing the printers the engine reports. _initialize lays
 * out the nodes and _activate fills both lists. Toolbar clicks reach _tb_click, which routes on
 * the clicked button's tag to editing, deleting, setting the default, test printing, driver
 * settings, and import or export. Each table row carries its profile id as a hidden last value,
 * and the handlers read it back from the selected row. A test print stores its job id and enables
 * a 500 ms timer, whose ticks poll that job until it reaches a final state.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Page object whose public subs are reached by name through callSub; the page's other methods are
 * called directly or fired as events ("tb", "tv", "tmr") by the wrappers that were initialized
 * with those event names.
 */
public class pageprinters extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Static, so the sub lookup table is built once from the class and then shared by every later
     * instance of this page.
     */
    public static HashMap<String, Method> htSubs;
	/**
	 * Creates the runtime context on first use, then runs _class_globals so the widget fields
	 * exist before _initialize builds the layout.
	 */
	private void innerInitialize(BA _ba) throws Exception {
        // A second call on the same instance keeps the existing context and only reruns the
        // globals.
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pageprinters", this);
            // Only the first instance reflects over the class; later instances reuse the cached
            // table below.
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        // In shell mode, _class_globals is invoked by reflection; otherwise it is raised as the
        // "class_globals" event. Either path creates fresh wrappers and resets _jobid to 0.
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", pageprinters.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

public anywheresoftware.b4a.keywords.Common __c = null;
/**
 * Used to open an external document from _printerproperties.
 */
public anywheresoftware.b4j.objects.JFX _fx = null;
/**
 * Top-level HBox returned by _root; it holds the table column on the left and the printers card on
 * the right.
 */
public anywheresoftware.b4j.object.JavaObject _rootnode = null;
/**
 * Profile table; row values follow the seven columns set in _initialize, plus the profile id as an
 * eighth, column-less value.
 */
public anywheresoftware.b4j.objects.TableViewWrapper _tv = null;
/**
 * Right-hand list of installed printers; it holds one HBox node per printer, or a single "No
 * printers found" label.
 */
public anywheresoftware.b4j.objects.ListViewWrapper _lvdevices = null;
/**
 * Polls the status of the last test print; it is enabled by _testcard and disabled by _tmr_tick
 * once a final state comes back.
 */
public anywheresoftware.b4a.objects.Timer _tmr = null;
/**
 * Job id returned by the engine's printTest call; it is read by _tmr_tick and reported by
 * _testaction "jobid".
 */
public int _jobid = 0;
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
 * Called when the page is shown; it reloads the profiles from storage and requeries the installed
 * printers, so each visit reflects current data.
 */
public String  _activate() throws Exception{
_refresh();
_refreshdevices();
return "";
}
/**
 * Creates one toolbar button tagged with the action name, styles it with the given text, icon and
 * style class, and appends it to the bar. Every such button shares the "tb" event, so the tag is
 * the only thing _tb_click can route on. The button is returned so callers can attach a tooltip.
 */
public anywheresoftware.b4j.objects.ButtonWrapper  _addtb(anywheresoftware.b4j.object.JavaObject _bar,String _act,String _txt,String _ico,String _cls) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)(_act));
_ui._btn(_b,_txt,_ico,_cls);
_ui._noshrink(_b.getObject());
_ui._add(_bar.getObject(),_b.getObject());
return _b;
}
/**
 * Guard used before any action that needs a selected row; getSelectedRow is negative when nothing
 * is selected, and in that case the user gets a toast and false.
 */
public boolean  _checksel() throws Exception{
if (_tv.getSelectedRow()<0) { 
_main._toast("Select a printer profile first","");
return __c.False;
 };
return __c.True;
}
/**
 * Resets the page's widgets to new, uninitialized wrappers; _initialize must run afterwards to
 * build and wire them.
 */
public String  _class_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
_rootnode = new anywheresoftware.b4j.object.JavaObject();
_tv = new anywheresoftware.b4j.objects.TableViewWrapper();
_lvdevices = new anywheresoftware.b4j.objects.ListViewWrapper();
_tmr = new anywheresoftware.b4a.objects.Timer();
_jobid = 0;
return "";
}
/**
 * Expects a selected row (callers check first, except _testaction "delete"). Column 0 of the row
 * supplies the profile name shown in the prompt, and the hidden key supplies the id to delete.
 */
public String  _delete() throws Exception{
Object[] _row = null;
dialog _d = null;
_row = _tv.getSelectedRowValues();
_d = new dialog();
_d._initialize(ba,"Delete printer profile","",480);
// Nothing is deleted or refreshed unless the user confirms; the table is reloaded only after a
// confirmed delete.
if (_d._confirm(("Delete the profile "+"\""+BA.ObjectToString(_row[(int) (0)])+"\""+"? The printer driver itself is not affected."),"Delete",__c.True)) { 
_db._deleteprinter((int)(BA.ObjectToNumber(_ui._rowkey(_row))));
_main._toast("Printer profile deleted","success");
_refresh();
 };
return "";
}
/**
 * Handles both New (id 0 or below) and Edit (positive id). It shows a dialog prefilled from the
 * stored row, writes back the result, and reloads the table. A new profile starts from the
 * GetDefault fallbacks in the field calls, such as duplex and rotate_back ticked, scale 1 and
 * copies 1.
 */
public String  _edit(int _id) throws Exception{
anywheresoftware.b4a.objects.collections.Map _m = null;
anywheresoftware.b4a.objects.collections.Map _data = null;
dialog _d = null;
anywheresoftware.b4a.objects.collections.List _devs = null;
String[] _names = null;
String _n = "";
String[] _i = null;
_m = new anywheresoftware.b4a.objects.collections.Map();
_m.Initialize();
// Only an existing profile is read from storage; for a new one, _m stays an empty map, so every
// field uses its default.
if (_id>0) { 
_m = _db._queryone("SELECT * FROM printers WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)}));
// Replaces device in the map with what _localget returns for the key printer.<id>.device, given
// the stored column as its second argument. For example, id 7 gives the key printer.7.device. The
// Printer combo below is prefilled from this value.
_m.Put((Object)("device"),(Object)(_db._localget("printer."+BA.NumberToString(_id)+".device",_db._nz(_m.Get((Object)("device"))))));};
_devs = new anywheresoftware.b4a.objects.collections.List();
_devs.Initialize();
// The engine's current printer names become the choices of the Printer combo.
_names = (String[])(main._eng.RunMethod("printers",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
{
final String[] group6 = _names;
final int groupLen6 = group6.length
;int index6 = 0;
;
for (; index6 < groupLen6;index6++){
_n = group6[index6];
_devs.Add((Object)(_n));
 }
};
_d = new dialog();
// The title depends on whether an id was given, so the same dialog serves both New profile and
// Edit profile.
_d._initialize(ba,BA.ObjectToString((_id>0 ? (Object)("Edit printer profile") : (Object)("New printer profile"))),"Link a profile to an installed printer driver.",600);
_d._addtext("name","Profile name",_m.GetDefault((Object)("name"),(Object)("Magicard Rio Pro Duo")),anywheresoftware.b4a.keywords.Common.True,anywheresoftware.b4a.keywords.Common.True);
_d._addcombo("device","Printer",_m.Get((Object)("device")),_devs,anywheresoftware.b4a.keywords.Common.True,anywheresoftware.b4a.keywords.Common.True);
// A missing duplex value defaults to 1, so a new profile opens with Double-sided ticked.
_d._addcheck("duplex","Double-sided (duplex)",_db._istrue(_m.GetDefault((Object)("duplex"),(Object)(1))),anywheresoftware.b4a.keywords.Common.True);
_d._addcheck("rotate_back","Rotate back side 180 degrees (Magicard double-sided: on)",_db._istrue(_m.GetDefault((Object)("rotate_back"),(Object)(1))),anywheresoftware.b4a.keywords.Common.True);
// an unset app_orientation counts as ticked
_d._addcheck("app_orientation","Application determines orientation - landscape cards are turned onto the printer's portrait card (Mac). Untick to leave it to the printer driver",BA.ObjectToBoolean((_db._nz(_m.Get((Object)("app_orientation"))).equals("") ? (Object)(__c.True) : (Object)(_db._istrue(_m.Get((Object)("app_orientation")))))),anywheresoftware.b4a.keywords.Common.False);
// Each choice is written as "value|label". An unset mag_profile starts on "magicard"; "none" is
// the choice that _magtext shows as None in the table.
_d._addcombo("mag_profile","Magnetic encoding syntax",_m.GetDefault((Object)("mag_profile"),(Object)("magicard")),anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)("magicard|Magicard (Rio Pro / Enduro / Pronto) - ISO"),(Object)("magicard-short|Magicard - short ~1 form"),(Object)("fargo|HID Fargo"),(Object)("evolis|Evolis"),(Object)("zebra|Zebra ZC / ZXP"),(Object)("datacard|Entrust Datacard"),(Object)("custom|Custom patterns"),(Object)("none|No magnetic encoding")}),__c.True,anywheresoftware.b4a.keywords.Common.False);
_d._addcheck("mag_default","Encode the magnetic stripe by default (Print badges starts with it ticked)",_db._istrue(_m.GetDefault((Object)("mag_default"),(Object)(0))),anywheresoftware.b4a.keywords.Common.False);
_d._addtext("mag_t1","Track 1 pattern (optional)",_m.Get((Object)("mag_t1")),anywheresoftware.b4a.keywords.Common.False,anywheresoftware.b4a.keywords.Common.False);
_d._addhint("mag_t1","e.g. ~1,BPI210,MPC7,COE{coe},{data}");
_d._addtext("mag_t2","Track 2 pattern (optional)",_m.Get((Object)("mag_t2")),anywheresoftware.b4a.keywords.Common.False,anywheresoftware.b4a.keywords.Common.True);
_d._addtext("mag_t3","Track 3 pattern (optional)",_m.Get((Object)("mag_t3")),anywheresoftware.b4a.keywords.Common.False,anywheresoftware.b4a.keywords.Common.True);
// The offsets, scale and copies fields default to 0, 0, 1 and 1 when the profile has no value;
// blank answers are given the same values again after the dialog closes.
_d._addnumber("offset_x","Offset X (mm)",_m.GetDefault((Object)("offset_x"),(Object)(0)),anywheresoftware.b4a.keywords.Common.False,anywheresoftware.b4a.keywords.Common.True);
_d._addnumber("offset_y","Offset Y (mm)",_m.GetDefault((Object)("offset_y"),(Object)(0)),anywheresoftware.b4a.keywords.Common.False,anywheresoftware.b4a.keywords.Common.True);
_d._addnumber("scale","Scale",_m.GetDefault((Object)("scale"),(Object)(1)),anywheresoftware.b4a.keywords.Common.False,anywheresoftware.b4a.keywords.Common.True);
_d._addnumber("copies","Default copies",_m.GetDefault((Object)("copies"),(Object)(1)),anywheresoftware.b4a.keywords.Common.False,anywheresoftware.b4a.keywords.Common.True);
_d._addsection("Colour on this PC");
// ink corrections come as "cyan,magenta,yellow"
_i = anywheresoftware.b4a.keywords.Common.Regex.Split(",",_db._printerink(_id));
// Relies on _printerink returning at least three comma-separated parts; a shorter string would
// make the index 1 or 2 fail.
_d._addnumber("ink_c","Cyan %",(Object)(_i[(int) (0)]),anywheresoftware.b4a.keywords.Common.False,anywheresoftware.b4a.keywords.Common.True);
_d._addnumber("ink_m","Magenta %",(Object)(_i[(int) (1)]),anywheresoftware.b4a.keywords.Common.False,anywheresoftware.b4a.keywords.Common.True);
_d._addnumber("ink_y","Yellow %",(Object)(_i[(int) (2)]),anywheresoftware.b4a.keywords.Common.False,anywheresoftware.b4a.keywords.Common.True);
// Span 3 makes the three ink fields share one row of the dialog's layout.
_d._setspan("ink_c",(int) (3));
_d._setspan("ink_m",(int) (3));
_d._setspan("ink_y",(int) (3));
_d._addinfo("0 = as designed. -50 to +100: more ink of that colour on the card. Teal or green printing blue: Yellow +30 to +40. Photos, backgrounds and text all change; white and pure black don't.",anywheresoftware.b4a.keywords.Common.False);
_d._addcheck("use_driver","Print with this profile's own driver settings",_db._istrue(_m.Get((Object)("use_driver"))),anywheresoftware.b4a.keywords.Common.False);
// The note depends on whether the profile has saved driver settings. When it has, the note names
// the current platform as reported by _onwindows and shows the saved text from
// _profiledriversaved.
if ((_db._profiledriversettings(_m)).equals("") == false) { 
_d._addinfo(("Driver settings for "+BA.ObjectToString(((_db._onwindows() ? (Object)("Windows") : (Object)("Mac / Linux"))))+" saved "+_db._profiledriversaved(_m)+". Change them with Driver settings on the Printers toolbar; untick to print with the driver's defaults."),anywheresoftware.b4a.keywords.Common.False);
 }else {
_d._addinfo("No driver settings saved yet - the driver's defaults are used. Choose them with Driver settings on the Printers toolbar.",anywheresoftware.b4a.keywords.Common.False);
 };
_d._addmultiline("notes","Notes",_m.Get((Object)("notes")),anywheresoftware.b4a.keywords.Common.False);
_data = new anywheresoftware.b4a.objects.collections.Map();
// An uninitialized map means the dialog was closed without saving, so nothing is written and the
// table is left as it is.
_data = _d._show();
if (_data.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
return "";};
// Blank numeric fields are stored as their defaults rather than as empty text; for example, a
// cleared Scale field is saved as 1.
if ((_db._nz(_data.Get((Object)("offset_x")))).equals("")) { 
_data.Put((Object)("offset_x"),(Object)(0));};
if ((_db._nz(_data.Get((Object)("offset_y")))).equals("")) { 
_data.Put((Object)("offset_y"),(Object)(0));};
if ((_db._nz(_data.Get((Object)("scale")))).equals("")) { 
_data.Put((Object)("scale"),(Object)(1));};
if ((_db._nz(_data.Get((Object)("copies")))).equals("")) { 
_data.Put((Object)("copies"),(Object)(1));};
// Called with the original id; a value of 0 or below marks a new profile for _saveprinter.
_db._saveprinter(_id,_data);
// a new profile gets the id just inserted
if (_id<=0) { 
// Reads MAX(id) as text and converts it through a double; for example, "12" becomes 12.0 and then
// the int 12. It is needed because _setprinterink below must have a real id.
_id = (int)(Double.parseDouble(_db._scalar("SELECT MAX(id) FROM printers",(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(anywheresoftware.b4a.keywords.Common.Null))))));};
// Ink values are stored separately from the profile row, keyed by the id and passed the profile
// name, so they are saved only after the id is known.
_db._setprinterink(_id,_data.Get((Object)("ink_c")),_data.Get((Object)("ink_m")),_data.Get((Object)("ink_y")),_db._nz(_data.Get((Object)("name"))));
// the only profile becomes the default
if (_db._printerprofiles().getSize()==1) { 
// For example, after the first profile ever is saved, the list size is 1 and that row's id is made
// the default.
_db._setdefaultprinter((int)(Double.parseDouble(_db._scalar("SELECT id FROM printers LIMIT 1",(anywheresoftware.b4a.objects.collections.List)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(anywheresoftware.b4a.keywords.Common.Null)))))));};
_main._toast("Printer profile saved","success");
_refresh();
return "";
}
/**
 * Runs the driver-settings flow as a resumable sub, so the Windows branch can sleep between polls
 * without blocking the UI thread; this method returns at the sub's first wait or exit.
 */
public void  _editdriversettings(int _id) throws Exception{
new ResumableSub_EditDriverSettings(this,_id).resume(ba, null);
}
/**
 * Builds the whole page once. innerInitialize must run first, because the widget fields it creates
 * are initialized and placed here.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
anywheresoftware.b4j.object.JavaObject _left = null;
anywheresoftware.b4j.object.JavaObject _bar = null;
anywheresoftware.b4j.object.JavaObject _editgroup = null;
anywheresoftware.b4j.object.JavaObject _printgroup = null;
anywheresoftware.b4j.object.JavaObject _filegroup = null;
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
anywheresoftware.b4j.object.JavaObject _card = null;
anywheresoftware.b4j.objects.LabelWrapper _note = null;
anywheresoftware.b4j.object.JavaObject _devbar = null;
anywheresoftware.b4j.objects.LabelWrapper _banner = null;
anywheresoftware.b4j.object.JavaObject _region = null;
// Root row with 16 px spacing; the left column is set to grow horizontally, so extra width goes to
// the table rather than the card.
_rootnode = _ui._newhbox((double) (16));
_ui._align(_rootnode.getObject(),"TOP_LEFT");
_left = _ui._newvbox((double) (14));
_ui._hgrow(_left.getObject());
_bar = _ui._newtoolbar();
// Actions are split into three HBox groups (edit, print, file) placed in one toolbar.
_editgroup = _ui._newhbox((double) (8));
_addtb(_editgroup,"add","New profile","add","btn-primary");
_addtb(_editgroup,"edit","Edit","edit","");
_addtb(_editgroup,"delete","Delete","delete","");
_addtb(_editgroup,"driver","Driver settings","settings","");
_printgroup = _ui._newhbox((double) (8));
_addtb(_printgroup,"default","Set default","star","");
_addtb(_printgroup,"test","Print test card","print","");
_filegroup = _ui._newhbox((double) (8));
// _addtb returns the button, so the tooltip can be attached in the same expression.
_ui._tooltip(_addtb(_filegroup,"export","Export settings","download","").getObject(),"Save printer profiles with their driver settings to a file - to set up another PC or Mac the same way");
_ui._tooltip(_addtb(_filegroup,"import","Import settings","upload","").getObject(),"Printer profiles from a file saved with Export settings on another PC or Mac");
_ui._add(_bar.getObject(),_editgroup.getObject());
_ui._add(_bar.getObject(),_printgroup.getObject());
_ui._add(_bar.getObject(),_filegroup.getObject());
_ui._add(_left.getObject(),_bar.getObject());
// Event name "tv" wires double clicks to _tv_mouseclicked.
_tv.Initialize(ba,"tv");
// Seven visible columns. _refresh adds an eighth value to each row, the id, which has no column
// and is read back through _rowkey.
_tv.SetColumns(anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"Profile","System printer","Sides","Magstripe","Driver settings","Offset (mm)","Default"}));
_ui._smartsort(_tv);
_tv.SetColumnWidth((int) (0),190.0);
_tv.SetColumnWidth((int) (1),230.0);
_tv.SetColumnWidth((int) (2),80.0);
_tv.SetColumnWidth((int) (3),110.0);
_tv.SetColumnWidth((int) (4),130.0);
_tv.SetColumnWidth((int) (5),100.0);
_tv.SetColumnWidth((int) (6),80.0);
// Text shown while the table has no rows.
_ui._tableplaceholder(_tv,"No printer profiles - click New profile.");
_ui._add(_left.getObject(),_tv.getObject());
// The table takes the spare height of the left column, below the toolbar.
_ui._vgrow(_tv.getObject());
_ui._add(_rootnode.getObject(),_left.getObject());
// Fixed-width side card; its preferred width is 320 with a 300 minimum, and -1 leaves its height
// to the layout.
_card = _ui._card("Printers on this computer");
_ui._prefsize(_card.getObject(),(double) (320),(double) (-1));
_ui._minwidth(_card.getObject(),(double) (300));
_note = _ui._lbl(("Any card printer with an installed driver can be used: Magicard, Zebra, Evolis, HID Fargo, Entrust Datacard, IDP, Matica and more."),"muted small");
_note.setWrapText(__c.True);
_ui._add(_card.getObject(),_note.getObject());
// Empty event name: the device list raises no events and is only filled by _refreshdevices.
_lvdevices.Initialize(ba,"");
_ui._prefsize(_lvdevices.getObject(),(double) (-1),(double) (300));
_ui._add(_card.getObject(),_lvdevices.getObject());
_ui._vgrow(_lvdevices.getObject());
_devbar = _ui._newtoolbar();
// These two buttons are built here rather than through _addtb because they go into the card's
// toolbar. They still use the "tb" event, with the tags "refresh" and "props".
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)("refresh"));
_ui._btn(_b,"Refresh list","refresh","");
_ui._noshrink(_b.getObject());
_ui._add(_devbar.getObject(),_b.getObject());
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"tb");
_b.setTag((Object)("props"));
_ui._btn(_b,"Printer properties","printer","");
_ui._noshrink(_b.getObject());
_ui._tooltip(_b.getObject(),"The printer's own properties window (ports, installed encoders, device options) for the selected profile");
_ui._add(_devbar.getObject(),_b.getObject());
_ui._add(_card.getObject(),_devbar.getObject());
_banner = _ui._lbl(("Driver settings: select a profile and click Driver settings to choose ribbon, overlay / HoloKote, colour, magnetic encoding and other options in the driver's own window. They are saved with the profile and used for its print jobs instead of the driver's defaults, so you can keep one profile per setup. Magicard Rio Pro Duo: tick Double-sided on the profile. Another PC or Mac the same way: Export settings here, then Import settings there."),"banner");
_banner.setWrapText(__c.True);
// keep the wrapped banner from being squeezed below its text height
_region = new anywheresoftware.b4j.object.JavaObject();
// Region.USE_PREF_SIZE as the minimum height means the banner cannot be shrunk below the height
// its wrapped text needs.
_region.InitializeStatic("javafx.scene.layout.Region");
_ui._j(_banner.getObject()).RunMethod("setMinHeight",new Object[]{_region.GetField("USE_PREF_SIZE")});
// A minimum of 90 px keeps part of the device list visible when the card is squeezed.
_ui._j(_lvdevices.getObject()).RunMethod("setMinHeight",new Object[]{(Object)(90.0)});
_ui._add(_card.getObject(),_banner.getObject());
_ui._add(_rootnode.getObject(),_card.getObject());
// The timer fires "tmr" every 500 ms once enabled; it stays disabled until _testcard enables it.
_tmr.Initialize(ba,"tmr",(long) (500));
return "";
}
/**
 * Builds the Magstripe column text. An empty or "none" profile gives "None"; otherwise the profile
 * value is followed by on or off, depending on mag_default. For example, "fargo" with mag_default
 * true gives "fargo - on".
 */
public String  _magtext(anywheresoftware.b4a.objects.collections.Map _p) throws Exception{
String _prof = "";
_prof = _db._nz(_p.Get((Object)("mag_profile")));
if ((_prof).equals("") || (_prof).equals("none")) { 
return "None";};
return (_prof+BA.ObjectToString(((_db._istrue(_p.Get((Object)("mag_default"))) ? (Object)(" - on") : (Object)(" - off")))));
}
/**
 * Opens the printer's own properties for the profile's device. When the engine's driverProperties
 * call returns non-empty text, a local web page for that printer is opened instead.
 */
public String  _printerproperties(int _id) throws Exception{
anywheresoftware.b4a.objects.collections.Map _p = null;
String _dev = "";
_p = new anywheresoftware.b4a.objects.collections.Map();
_p = _profilebyid(_id);
// An unknown id returns an empty map from _profilebyid, so the device is empty and the user gets
// the error toast.
_dev = _db._nz(_p.Get((Object)("device")));
if ((_dev).equals("")) { 
_main._toast("Choose the printer for this profile first (Edit)","error");
return "";
 };
// a non-empty answer means the driver has no window of its own: open the CUPS page instead
if ((BA.ObjectToString(_main._eng.RunMethod("driverProperties",new Object[]{(Object)(_dev)}))).equals("") == false) { 
// Spaces in the device name are replaced with %20 so the name fits into the page path.
_fx.ShowExternalDocument(("http://localhost:631/printers/"+_dev.replace(" ","%20")));
 };
return "";
}
/**
 * Linear search of _printerprofiles for the row whose id, compared as text, equals _id; for
 * example, id 5 matches a row whose id gives "5". The first match is returned. With no match, the
 * result is an empty, initialized map rather than null, so callers can call Get on it safely.
 */
public anywheresoftware.b4a.objects.collections.Map  _profilebyid(int _id) throws Exception{
anywheresoftware.b4a.objects.collections.Map _m = null;
anywheresoftware.b4a.BA.IterableList _l = null;
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
_l = _db._printerprofiles();
{
final int step4 = 1;
final int limit4 = (int) (_l.getSize()-1);
// Walks indexes 0 to size-1; an empty list gives a limit of -1, so the loop body is skipped.
for (_i = (int) (0) ; (step4 > 0 && _i <= limit4) || (step4 < 0 && _i >= limit4); _i = ((int)(0 + _i + step4))  ) {
_r = new anywheresoftware.b4a.objects.collections.Map();
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_l.Get(_i)));
if ((_db._nz(_r.Get((Object)("id")))).equals(""+BA.NumberToString(_id))) { 
return _r;};
 }
};
_m = new anywheresoftware.b4a.objects.collections.Map();
_m.Initialize();
return _m;
}
/**
 * Rebuilds every table row from _printerprofiles, then updates the main window's side footer. Any
 * current selection is lost, because the items are cleared first.
 */
public String  _refresh() throws Exception{
anywheresoftware.b4a.BA.IterableList _l = null;
int _i = 0;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _dev = "";
Object _st = null;
String _dr = "";
_tv.getItems().Clear();
_l = _db._printerprofiles();
{
final int step4 = 1;
final int limit4 = (int) (_l.getSize()-1);
for (_i = (int) (0) ; (step4 > 0 && _i <= limit4) || (step4 < 0 && _i >= limit4); _i = ((int)(0 + _i + step4))  ) {
_r = new anywheresoftware.b4a.objects.collections.Map();
_r = (anywheresoftware.b4a.objects.collections.Map) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.Map(), (java.util.Map)(_l.Get(_i)));
_dev = _db._nz(_r.Get((Object)("device")));
if ((_dev).equals("")) { 
// A profile without a chosen printer shows a placeholder instead of an empty cell.
_dev = "(not selected)";};
_st = (Object)("");
// The Default cell holds either an empty string or a pill node, so the column can show a badge.
if (_db._istrue(_r.Get((Object)("is_default")))) { 
_st = (Object)(_ui._pill("Default","#2563EB").getObject());};
// Driver column has three outcomes: "Printer defaults" when nothing is saved, "Own settings" when
// saved and use_driver is set, and "Saved (not used)" when saved but unused.
_dr = "Printer defaults";
if ((_db._profiledriversettings(_r)).equals("") == false) { 
_dr = BA.ObjectToString(((_db._istrue(_r.Get((Object)("use_driver"))) ? (Object)("Own settings") : (Object)("Saved (not used)"))));};
// the last value is the row key and has no column
_tv.getItems().Add((Object)(new Object[]{_r.Get((Object)("name")),(Object)(_dev),(Object)(((_db._istrue(_r.Get((Object)("duplex"))) ? (Object)("Double") : (Object)("Single")))),(Object)(_magtext(_r)),(Object)(_dr),(Object)(anywheresoftware.b4a.keywords.Common.NumberFormat2(_ui._todouble(_r.Get((Object)("offset_x")),0),1,1,1,false)+" / "+anywheresoftware.b4a.keywords.Common.NumberFormat2(_ui._todouble(_r.Get((Object)("offset_y")),0),1,1,1,false)),_st,_r.Get((Object)("id"))}));
 }
};
_main._refreshsidefooter();
return "";
}
/**
 * Rebuilds the device list from the engine's printer names, adding a Duplex pill or a Driver not
 * answering pill to each row depending on its info string.
 */
public String  _refreshdevices() throws Exception{
String[] _names = null;
String _n = "";
long _t = 0L;
String _s = "";
String[] _f = null;
anywheresoftware.b4j.object.JavaObject _pn = null;
anywheresoftware.b4j.objects.LabelWrapper _l = null;
_lvdevices.getItems().Clear();
_names = (String[])(_main._eng.RunMethod("printers",(Object[])(__c.Null)));
// start all queries first, then collect the answers within two seconds in total
{
final String[] group3 = _names;
final int groupLen3 = group3.length
;int index3 = 0;
;
for (; index3 < groupLen3;index3++){
_n = group3[index3];
// First pass: a wait of 0 for every printer, so all the info requests start before any answer is
// waited on.
_main._eng.RunMethod("printerInfoWait",new Object[]{(Object)(_n),(Object)(0)});
 }
};
// Start of the shared time budget for the second pass.
_t = anywheresoftware.b4a.keywords.Common.DateTime.getNow();
{
final String[] group6 = _names;
final int groupLen6 = group6.length
;int index6 = 0;
;
for (; index6 < groupLen6;index6++){
_n = group6[index6];
// Waits only for what is left of 2000 ms. For example, if 1500 ms have passed, this printer gets
// 500; once 2000 or more have passed, Max clamps the wait to 0 instead of a negative value.
_s = BA.ObjectToString(_main._eng.RunMethod("printerInfoWait",new Object[]{(Object)(_n),(Object)(anywheresoftware.b4a.keywords.Common.Max(0,2000-(anywheresoftware.b4a.keywords.Common.DateTime.getNow()-_t)))}));
// The info is pipe-separated; field 1 equal to "1" marks a duplex-capable printer, and a shorter
// answer simply gets no pill.
_f = anywheresoftware.b4a.keywords.Common.Regex.Split("\\|",_s);
_pn = _ui._newhbox((double) (8));
_ui._add(_pn.getObject(),_ui._icon("printer",(double) (16)).getObject());
_l = _ui._lbl(_n,"");
_ui._add(_pn.getObject(),_l.getObject());
_ui._add(_pn.getObject(),_ui._spacer().getObject());
if (_f.length>1 && (_f[(int) (1)]).equals("1")) { 
_ui._add(_pn.getObject(),_ui._pill("Duplex","#059669").getObject());};
// An empty answer means no reply arrived within the budget, so the row is flagged instead.
if ((_s).equals("")) { 
_ui._add(_pn.getObject(),_ui._pill("Driver not answering","#D97706").getObject());};
_lvdevices.getItems().Add((Object)(_pn.getObject()));
 }
};
// Keeps the list from being blank when the engine reports no printers.
if (_names.length==0) { 
_lvdevices.getItems().Add((Object)(_ui._lbl("No printers found","muted").getObject()));};
return "";
}
public Object  _root() throws Exception{
return (Object)(_rootnode.getObject());
}
/**
 * After an import, reloads the table and selects the first id that _printerio recorded in
 * _lastids, if it holds any.
 */
public String  _showimported() throws Exception{
_refresh();
if (_printerio._lastids.IsInitialized() && _printerio._lastids.getSize()>0) { 
_ui._tableselectkey(_tv,_printerio._lastids.Get((int) (0)));};
return "";
}
public String  _subtitle() throws Exception{
return "Printer profiles, driver settings and calibration";
}
/**
 * Single handler for every toolbar button. The Sender is cast to a Button, and its tag string
 * picks the action.
 */
public String  _tb_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
anywheresoftware.b4a.objects.collections.List _ids = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(_b, (javafx.scene.control.Button)(anywheresoftware.b4a.keywords.Common.Sender(ba)));
// A tag not in this list gives -1 and matches no case, so the click does nothing.
switch (BA.switchObjectToInt(_b.getTag(),(Object)("add"),(Object)("edit"),(Object)("delete"),(Object)("default"),(Object)("test"),(Object)("refresh"),(Object)("driver"),(Object)("props"),(Object)("export"),(Object)("import"))) {
case 0: {
_edit((int) (0));
 break; }
case 1: {
// Actions on an existing profile check for a selection first, then pass the hidden id from the
// selected row.
if (_checksel()) { 
_edit((int)(BA.ObjectToNumber(_ui._rowkey(_tv.getSelectedRowValues()))));};
 break; }
case 2: {
if (_checksel()) { 
_delete();};
 break; }
case 3: {
if (_checksel()) { 
_db._setdefaultprinter((int)(BA.ObjectToNumber(_ui._rowkey(_tv.getSelectedRowValues()))));
_main._toast("Default printer updated","success");
_refresh();
 };
 break; }
case 4: {
if (_checksel()) { 
_testcard();};
 break; }
case 5: {
_refreshdevices();
 break; }
case 6: {
if (_checksel()) { 
_editdriversettings((int)(BA.ObjectToNumber(_ui._rowkey(_tv.getSelectedRowValues()))));};
 break; }
case 7: {
if (_checksel()) { 
_printerproperties((int)(BA.ObjectToNumber(_ui._rowkey(_tv.getSelectedRowValues()))));};
 break; }
case 8: {
_ids = new anywheresoftware.b4a.objects.collections.List();
_printerio._export("",_ids);
 break; }
case 9: {
// A non-empty result from _import is treated as success, and the table is refreshed with the first
// imported profile selected.
if ((_printerio._import("")).equals("") == false) { 
_showimported();};
 break; }
}
;
return "";
}
/**
 * Scriptable entry point, reachable through callSub as "testaction". Command names map to the same
 * operations as the buttons but take their argument from _v instead of the selection. Some
 * commands return a value (counts, job id, driver kind, export or import result); the rest return
 * "". An unknown command does nothing and also returns "".
 */
public Object  _testaction(String _a,Object _v) throws Exception{
anywheresoftware.b4a.objects.collections.List _args = null;
anywheresoftware.b4a.objects.collections.List _ids = null;
String _ex = "";
switch (BA.switchObjectToInt(_a,"refresh","devices","edit","select","delete","default","test","jobid","count","driverkind","exportto","importfrom")) {
case 0: {
_refresh();
 break; }
case 1: {
_refreshdevices();
// Returns the number of nodes in the device list after rebuilding it; with no printers this is 1,
// because of the "No printers found" label.
return _lvdevices.getItems().getSize();
 }
case 2: {
_edit((int)(BA.ObjectToNumber(_v)));
 break; }
case 3: {
// Selects the table row whose key equals _v and returns the result of _tableselectkey.
return _ui._tableselectkey(_tv,_v);
 }
case 4: {
// Unlike the button path, no selection check is made here, so a row must already be selected.
_delete();
 break; }
case 5: {
_db._setdefaultprinter((int)(BA.ObjectToNumber(_v)));
_refresh();
 break; }
case 6: {
_testcard();
 break; }
case 7: {
return (Object)(_jobid);
 }
case 8: {
// Number of rows in the profile table.
return (Object)(_tv.getItems().getSize());
 }
case 9: {
return _main._eng.RunMethod("driverKind",(Object[])(anywheresoftware.b4a.keywords.Common.Null));
 }
case 10: {
// v holds the target file and the profile id
_args = (anywheresoftware.b4a.objects.collections.List) anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4a.objects.collections.List(), (java.util.List)(_v));
_ids = new anywheresoftware.b4a.objects.collections.List();
_ids.Initialize();
_ids.Add((Object)(""+BA.ObjectToString(_args.Get((int) (1)))));
return _printerio._export(BA.ObjectToString(_args.Get((int) (0))),_ids);
 }
case 11: {
// Imports from the path in _v, refreshes and selects on a non-empty result, and returns that
// result to the caller.
_ex = _printerio._import(BA.ObjectToString(_v));
if ((_ex).equals("") == false) { 
_showimported();};
return (Object)(_ex);
 }
}
;
return (Object)("");
}
/**
 * Prints a test card for the selected profile and starts polling the job. It reads the profile by
 * the selected row's key, applies the same device lookup as _edit, builds the options with
 * _printeroptions, sends an ISO ID-1 sized job, records an audit entry, and enables the timer.
 */
public String  _testcard() throws Exception{
anywheresoftware.b4a.objects.collections.Map _p = null;
boolean _duplex = false;
anywheresoftware.b4a.objects.collections.Map _o = null;
_p = new anywheresoftware.b4a.objects.collections.Map();
_p = _db._queryone("SELECT * FROM printers WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{_ui._rowkey(_tv.getSelectedRowValues())}));
// Same device substitution as in _edit, with the key built from this row's id.
_p.Put((Object)("device"),(Object)(_db._localget("printer."+BA.ObjectToString(_p.Get((Object)("id")))+".device",_db._nz(_p.Get((Object)("device"))))));
// Without a device, nothing is sent and the timer stays off.
if ((_db._nz(_p.Get((Object)("device")))).equals("")) { 
_main._toast("Choose the printer for this profile first","error");
return "";
 };
_duplex = _db._istrue(_p.Get((Object)("duplex")));
_o = new anywheresoftware.b4a.objects.collections.Map();
_o = _db._printeroptions(_p,_duplex,1,anywheresoftware.b4a.keywords.Common.False);
// card size in mm (ISO ID-1)
_jobid = (int)(BA.ObjectToNumber(_main._eng.RunMethod("printTest",new Object[]{_p.Get((Object)("device")),(Object)(85.6),(Object)(53.98),_o.getObject()})));
_main._toast((""+BA.ObjectToString(((_duplex ? (Object)("Double-sided") : (Object)("Single-sided"))))+" test card sent to "+BA.ObjectToString(_p.Get((Object)("device")))),"");
// The audit detail is the device, followed by ", double-sided" when duplex is set.
_audit._rec("Printers","Test card printed",_db._nz(_p.Get((Object)("name"))),(_db._nz(_p.Get((Object)("device")))+BA.ObjectToString(((_duplex ? (Object)(", double-sided") : (Object)(""))))));
// Polling starts only after the job id is stored, so the first tick asks about this job.
_tmr.setEnabled(__c.True);
return "";
}
public String  _title() throws Exception{
return "Printers";
}
/**
 * Each tick asks the engine for the status of _jobid and stops polling once the state is done,
 * warning, error, cancelled or unknown. Any other first field leaves the timer on, so it asks
 * again 500 ms later.
 */
public String  _tmr_tick() throws Exception{
String[] _s = null;
// job status comes as "state|...|...|message"
_s = anywheresoftware.b4a.keywords.Common.Regex.Split("\\|",BA.ObjectToString(_main._eng.RunMethod("jobStatus",new Object[]{(Object)(_jobid)})));
switch (BA.switchObjectToInt(_s[(int) (0)],(Object)("done"),(Object)("warning"),(Object)("error"),(Object)("cancelled"),(Object)("unknown"))) {
case 0: {
_tmr.setEnabled(__c.False);
_main._toast("Test card sent to the printer","success");
 break; }
case 1: {
_tmr.setEnabled(__c.False);
// The message is field 3, or empty when the status has fewer than four fields; for example, a
// status with only the state gives "Test card sent, but: ".
_main._toast(("Test card sent, but: "+BA.ObjectToString(((_s.length>3 ? (Object)(_s[(int) (3)]) : (Object)(""))))+""),"error");
 break; }
case 2: {
_tmr.setEnabled(__c.False);
_main._toast(("Print failed: "+BA.ObjectToString(((_s.length>3 ? (Object)(_s[(int) (3)]) : (Object)(""))))+""),"error");
 break; }
// Cancelled and unknown stop polling without a toast.
case 3:
case 4: {
_tmr.setEnabled(__c.False);
 break; }
}
;
return "";
}
/**
 * A double click on the table opens the selected profile for editing; a double click with no row
 * selected is ignored.
 */
public String  _tv_mouseclicked(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
if (_e.getClickCount()==2 && _tv.getSelectedRow()>=0) { 
_edit((int)(BA.ObjectToNumber(_ui._rowkey(_tv.getSelectedRowValues()))));};
return "";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "ACTIVATE"))
	return _activate();
if (BA.fastSubCompare(sub, "REFRESH"))
	return _refresh();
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
/**
 * Holds the locals of the driver-settings flow across waits. Each call to resume continues from
 * the saved state number until it returns or reaches -1.
 */
public static class ResumableSub_EditDriverSettings extends BA.ResumableSub {
public ResumableSub_EditDriverSettings(com.elranex.garmedor.pageprinters parent,int _id) {
this.parent = parent;
this._id = _id;
}
com.elranex.garmedor.pageprinters parent;
int _id;
anywheresoftware.b4a.objects.collections.Map _m = null;
String _dev = "";
String _kind = "";
String _res = "";
boolean _busy = false;
com.elranex.garmedor.driverdialog _dd = null;
anywheresoftware.b4a.objects.collections.Map _dr = null;
com.elranex.garmedor.dialog _d = null;

@Override
public void resume(anywheresoftware.b4a.BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
state = 1;
_m = new anywheresoftware.b4a.objects.collections.Map();
// Loads the profile by id; an unknown id gives an empty map and so an empty device.
_m = parent._profilebyid(_id);
_dev = parent._db._nz(_m.Get((Object)("device")));
continue;

case 1:
state = 4;
// Without a chosen printer, the flow toasts and stops.
if ((_dev).equals("")) { 
state = 3;
}
continue;

case 3:
state = 4;
parent._main._toast("Choose the printer for this profile first (Edit)","error");
return;

case 4:
state = 5;
// The engine reports which kind of driver dialog is available; "windows" and "cups" are handled,
// and any other value ends with an error toast.
_kind = BA.ObjectToString(parent._main._eng.RunMethod("driverKind",(Object[])(parent.__c.Null)));
_res = "";
continue;

case 5:
state = 28;
if ((_kind).equals("windows")) { 
state = 7;
continue;
}
if ((_kind).equals("cups")) { 
state = 13;
continue;
}
state = 27;
continue;

case 7:
// Windows: the driver's own dialog runs in the engine; poll until it is closed
state = 8;
// Passes the device and the profile's current saved settings to the engine. The overlay is then
// shown, and _busy is set so the loop below polls at least once.
parent._main._eng.RunMethod("driverEditStart",new Object[]{(Object)(_dev),parent._db._profiledriversettings(_m)});
parent._main._setoverlay(parent.__c.True);
_busy = parent.__c.True;
continue;

case 8:
state = 11;
// Loop head: while the engine reports busy, sleep; once it does not, read the result.
if (_busy) { 
state = 10;
}
continue;

case 10:
state = 8;
// Sleeps 200 ms. The state is set to 38 before returning, so the next resume first reads
// driverEditBusy and then comes back to this check.
parent.__c.Sleep(ba,this,200);
state = 38;
return;

case 11:
state = 28;
// The overlay is cleared before the result is read, so the page is usable again whatever the
// result is.
parent._main._setoverlay(parent.__c.False);
_res = BA.ObjectToString(parent._main._eng.RunMethod("driverEditResult",(Object[])(parent.__c.Null)));
continue;

case 13:
// CUPS: the app's own driver dialog
state = 14;
_dd = new com.elranex.garmedor.driverdialog();
// app_orientation uses the same rule as the edit dialog: an unset value counts as ticked. The
// duplex flag is passed as well.
_dd._initialize(ba,_dev,parent._db._profiledriversettings(_m),parent._db._nz(_m.Get((Object)("name"))),BA.ObjectToBoolean((parent._db._nz(_m.Get((Object)("app_orientation"))).equals("") ? (Object)(parent.__c.True) : (Object)(parent._db._istrue(_m.Get((Object)("app_orientation")))))),parent._db._istrue(_m.Get((Object)("duplex"))));
_dr = new anywheresoftware.b4a.objects.collections.Map();
_dr = _dd._show();
continue;

case 14:
state = 19;
// A dialog closed without an answer gives an uninitialized map, and the flow ends without saving.
if (_dr.IsInitialized()==parent.__c.False) { 
state = 16;
}
continue;

case 16:
state = 19;
return;

case 19:
state = 20;
continue;

case 20:
state = 25;
// An error from the dialog is turned into an "error:"-prefixed result, so it takes the shared
// error path below.
if (_dr.ContainsKey((Object)("error"))) { 
state = 22;
continue;
}
state = 24;
continue;

case 22:
state = 25;
_res = "error:"+BA.ObjectToString(_dr.Get((Object)("error")));
continue;

case 24:
state = 25;
_res = BA.ObjectToString(_dr.Get((Object)("settings")));
// The orientation choice is saved at once, before the empty-result and error checks further on.
parent._db._setapporientation(_id,BA.ObjectToBoolean(_dr.Get((Object)("appOrientation"))));
continue;

case 25:
state = 28;
continue;

case 27:
state = 28;
parent._main._toast(("Driver settings need JNA, which comes with the openpnp-capture jar - add it to the project"),"error");
return;

case 28:
// an empty result means the dialog was cancelled
state = 33;
if ((_res).equals("")) { 
state = 30;
}
continue;

case 30:
state = 33;
return;

case 33:
state = 34;
continue;

case 34:
state = 37;
// An error result shows an alert and ends without saving; substring(6) removes the six-character
// "error:" prefix, so "error:X" displays as "X".
if ((_res).startsWith("error:")) { 
state = 36;
}
continue;

case 36:
state = 37;
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"Driver settings",_dev,520);
_d._alertkind("error",_res.substring((int) (6)));
return;

case 37:
state = -1;
// Any other result is stored as the profile's driver settings; the table is then refreshed so the
// Driver column updates, and state -1 ends the flow.
parent._db._savedriversettings(_id,_res);
parent._main._toast(("Driver settings saved with "+"\""+BA.ObjectToString(_m.Get((Object)("name")))+"\""+" - its print jobs use them"),"success");
parent._refresh();
continue;

case 38:
state = 8;
// Reads the engine's busy flag after each sleep; state 8 then decides whether to sleep again.
_busy = BA.ObjectToBoolean(parent._main._eng.RunMethod("driverEditBusy",(Object[])(parent.__c.Null)));
continue;

default:
continue;
}
}
}
}
}
