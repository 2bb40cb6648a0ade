package com.elranex.garmedor;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

/**
 * Cardholders page: a filter bar, toolbars, a hidden download strip, a hidden missing-data strip
 * and a banner above the table, with a badge preview card on the right.
 */
public class pageholders extends B4AClass.ImplB4AClass implements BA.SubDelegator{
 public anywheresoftware.b4a.keywords.Common __c = null;
public com.elranex.garmedor.quickmenu _quick = null;
public anywheresoftware.b4j.object.JavaObject _rootnode = null;
public anywheresoftware.b4j.objects.TableViewWrapper _tv = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbdept = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbstatus = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbtpl = null;
public anywheresoftware.b4a.objects.collections.List _deptids = null;
public anywheresoftware.b4a.objects.collections.List _tplids = null;
public anywheresoftware.b4a.objects.collections.Map _records = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblbanner = null;
public anywheresoftware.b4a.objects.collections.List _editbuttons = null;
public anywheresoftware.b4j.objects.ImageViewWrapper _ivpreview = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblname = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblmeta = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnfront = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnback = null;
public boolean _richcells = false;
public com.elranex.garmedor.datasource _editds = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnaccess = null;
public anywheresoftware.b4j.object.JavaObject _dlstrip = null;
public anywheresoftware.b4j.objects.LabelWrapper _lbldl = null;
public anywheresoftware.b4j.objects.LabelWrapper _lbldldetail = null;
public anywheresoftware.b4j.objects.ProgressIndicatorWrapper.ProgressBarWrapper _bardl = null;
public anywheresoftware.b4j.object.JavaObject _checkstrip = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblcheck = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblcheckdetail = null;
public String _ckidfield = "";
public String _cksitefield = "";
public anywheresoftware.b4a.objects.collections.List _ckshown = null;
public com.elranex.garmedor.db _db = null;
public com.elranex.garmedor.ui _ui = null;
/**
 * Builds the whole page. Children are added in display order, top to bottom and left to right.
 */
public String _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
anywheresoftware.b4j.object.JavaObject _main = null;
anywheresoftware.b4j.object.JavaObject _filters = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnrefresh = null;
anywheresoftware.b4j.object.JavaObject _tb = null;
anywheresoftware.b4j.object.JavaObject _edit = null;
anywheresoftware.b4j.object.JavaObject _io = null;
anywheresoftware.b4j.object.JavaObject _dlrow = null;
anywheresoftware.b4j.object.JavaObject _cr = null;
anywheresoftware.b4j.object.JavaObject _crtext = null;
anywheresoftware.b4j.object.JavaObject _crb = null;
anywheresoftware.b4j.object.JavaObject _pc = null;
anywheresoftware.b4j.object.JavaObject _side = null;
anywheresoftware.b4j.object.JavaObject _stack = null;
anywheresoftware.b4j.object.JavaObject _pact = null;
anywheresoftware.b4j.objects.ButtonWrapper _btn = null;
anywheresoftware.b4j.object.JavaObject _cardrow = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnencode = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnread = null;
anywheresoftware.b4j.objects.ButtonWrapper _btnprint = null;
_quick._initialize(ba,this);
// These lists must exist before the _addtb calls below add buttons to _editbuttons.
_records.Initialize();
_deptids.Initialize();
_tplids.Initialize();
_editbuttons.Initialize();
_rootnode = _ui._newhbox((double) (16));
_ui._align(_rootnode.getObject(),"TOP_LEFT");
_main = _ui._newvbox((double) (12));
_ui._hgrow(_main.getObject());
_filters = _ui._newhbox((double) (8));
_tfsearch.Initialize(ba,"flt");
_tfsearch.setPromptText("Search name, ID, site, card number, email");
_ui._addclass(_tfsearch.getObject(),"search");
_ui._prefsize(_tfsearch.getObject(),(double) (320),(double) (-1));
// department and status filters share one event name
_cbdept.Initialize(ba,"fltcb");
_ui._prefsize(_cbdept.getObject(),(double) (190),(double) (-1));
_cbstatus.Initialize(ba,"fltcb");
_cbstatus.getItems().Add((Object)("Current (hide inactive)"));
_cbstatus.getItems().Add((Object)("All statuses"));
// Statuses from _db._statuses come after the two fixed entries, so real statuses start at index 2.
for (String _st : anywheresoftware.b4a.keywords.Common.Regex.Split(",",_db._statuses)) {
_cbstatus.getItems().Add((Object)(_st));
}
// default: current
_cbstatus.setSelectedIndex((int) (0));
_ui._prefsize(_cbstatus.getObject(),(double) (190),(double) (-1));
_ui._add(_filters.getObject(),_tfsearch.getObject());
_ui._add(_filters.getObject(),_cbdept.getObject());
_ui._add(_filters.getObject(),_cbstatus.getObject());
_ui._add(_filters.getObject(),_ui._spacer().getObject());
_btnrefresh = _addtb(_filters,"refresh","","refresh","");
_ui._iconbtn(_btnrefresh,"refresh","Reload records");
_ui._add(_main.getObject(),_filters.getObject());
_tb = _ui._newtoolbar();
_edit = _ui._newhbox((double) (8));
_editbuttons.Add((Object)(_addtb(_edit,"add","New cardholder","add","btn-primary").getObject()));
_editbuttons.Add((Object)(_addtb(_edit,"edit","Edit","edit","").getObject()));
_editbuttons.Add((Object)(_addtb(_edit,"delete","Delete","delete","").getObject()));
_addtb(_edit,"photo","Photo","camera","");
_addtb(_edit,"check","Missing data","warning","");
_io = _ui._newhbox((double) (8));
_editbuttons.Add((Object)(_addtb(_io,"import","Import CSV","upload","").getObject()));
_editbuttons.Add((Object)(_addtb(_io,"dbimport","Import from database","database","").getObject()));
_addtb(_io,"export","Export CSV","download","");
_btnaccess = _addtb(_io,"access","Access control","key","");
_addtb(_io,"print","Print selected","print","btn-primary");
_ui._add(_tb.getObject(),_edit.getObject());
_ui._add(_tb.getObject(),_io.getObject());
_ui._add(_main.getObject(),_tb.getObject());
// download progress strip, hidden until used
_dlstrip = _ui._newvbox((double) (5));
_ui._addclass(_dlstrip.getObject(),"download-strip");
_dlrow = _ui._newhbox((double) (10));
_ui._add(_dlrow.getObject(),_ui._icon("download",(double) (16)).getObject());
_lbldl = _ui._lbl("","download-head");
_ui._add(_dlrow.getObject(),_lbldl.getObject());
_bardl.Initialize(ba,"");
_ui._prefsize(_bardl.getObject(),(double) (200),(double) (-1));
_ui._maxwidthinfinite(_bardl.getObject());
_ui._hgrow(_bardl.getObject());
_ui._add(_dlrow.getObject(),_bardl.getObject());
_ui._add(_dlstrip.getObject(),_dlrow.getObject());
_lbldldetail = _ui._lbl("","muted small");
_ui._add(_dlstrip.getObject(),_lbldldetail.getObject());
// Hidden and unmanaged together, so the empty strip takes no space in the layout. setVisible alone
// would leave a gap.
_dlstrip.RunMethod("setVisible",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
_dlstrip.RunMethod("setManaged",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
_ui._add(_main.getObject(),_dlstrip.getObject());
// missing-data strip, hidden until used
_checkstrip = _ui._newvbox((double) (8));
_ui._addclass(_checkstrip.getObject(),"download-strip");
_ui._addclass(_checkstrip.getObject(),"check-strip");
_cr = _ui._newhbox((double) (10));
_ui._align(_cr.getObject(),"TOP_LEFT");
_ui._add(_cr.getObject(),_ui._icon("warning",(double) (16)).getObject());
_crtext = _ui._newvbox((double) (2));
_lblcheck = _ui._lbl("","download-head");
_lblcheckdetail = _ui._lbl("","muted small");
_lblcheckdetail.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_crtext.getObject(),_lblcheck.getObject());
_ui._add(_crtext.getObject(),_lblcheckdetail.getObject());
_ui._hgrow(_crtext.getObject());
_ui._add(_cr.getObject(),_crtext.getObject());
_ui._add(_checkstrip.getObject(),_cr.getObject());
_crb = _ui._newhbox((double) (8));
// The left inset of 26 lines the buttons up under the text column: a 16 px warning icon plus the
// row's 10 px spacing.
_ui._padding(_crb.getObject(),(double) (0),(double) (0),(double) (0),(double) (26));
_addtb(_crb,"chkall","Select all","check","");
// This delete button goes into _editbuttons with the toolbar's add, edit, delete and import
// buttons. Photo, export and print are not collected there.
_editbuttons.Add((Object)(_addtb(_crb,"delete","Delete selected","delete","btn-danger").getObject()));
_addtb(_crb,"chkoff","Show everyone","close","");
_ui._add(_checkstrip.getObject(),_crb.getObject());
_checkstrip.RunMethod("setVisible",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
_checkstrip.RunMethod("setManaged",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
_ui._add(_main.getObject(),_checkstrip.getObject());
_ckshown.Initialize();
_lblbanner = _ui._lbl("","banner banner-warn");
_lblbanner.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_lblbanner.setVisible(anywheresoftware.b4a.keywords.Common.False);
_ui._j(_lblbanner.getObject()).RunMethod("setManaged",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
_ui._add(_main.getObject(),_lblbanner.getObject());
_tv.Initialize(ba,"tv");
_tv.SetColumns(anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"Name","Employee ID","Job title","Site","Department","Card number","Issued","Expires","Status","Printed"}));
_tv.SetColumnWidth((int) (0),210);
_tv.SetColumnWidth((int) (1),110);
_tv.SetColumnWidth((int) (2),170);
_tv.SetColumnWidth((int) (3),170);
_tv.SetColumnWidth((int) (4),140);
_tv.SetColumnWidth((int) (5),150);
_tv.SetColumnWidth((int) (6),95);
_tv.SetColumnWidth((int) (7),95);
_tv.SetColumnWidth((int) (8),100);
_tv.SetColumnWidth((int) (9),70);
_ui._smartsort(_tv);
// True only when all three columns accept rich cells. The && stops at the first failure, so later
// columns are then left plain. Columns 0, 4 and 8 are Name, Department and Status; reordering the
// column list below means updating these indexes and the widths.
_richcells = (_ui._richcolumn(_tv,(int) (0),"avatar") && _ui._richcolumn(_tv,(int) (4),"pill") && _ui._richcolumn(_tv,(int) (8),"status"));
_ui._sorttableby(_tv,(int) (0),anywheresoftware.b4a.keywords.Common.True);
_ui._tablemultiselect(_tv);
_ui._tableplaceholder(_tv,"No cardholders match - click New cardholder or Import CSV.");
_ui._add(_main.getObject(),_tv.getObject());
_ui._vgrow(_tv.getObject());
_ui._add(_rootnode.getObject(),_main.getObject());
// badge preview card on the right
_pc = _ui._card("Badge preview");
_ui._prefsize(_pc.getObject(),(double) (380),(double) (-1));
_ui._minwidth(_pc.getObject(),(double) (380));
_cbtpl.Initialize(ba,"tplcb");
_ui._maxwidthinfinite(_cbtpl.getObject());
_ui._add(_pc.getObject(),_cbtpl.getObject());
_side = _ui._newhbox((double) (0));
// Front and Back share the "side" event. Their tags "front" and "back" are what tell them apart.
_btnfront.Initialize(ba,"side");
_btnfront.setTag((Object)("front"));
_ui._btn(_btnfront,"Front","","seg seg-left toggle-on");
_btnback.Initialize(ba,"side");
_btnback.setTag((Object)("back"));
_ui._btn(_btnback,"Back","","seg seg-right");
_ui._add(_side.getObject(),_btnfront.getObject());
_ui._add(_side.getObject(),_btnback.getObject());
_ui._add(_pc.getObject(),_side.getObject());
_stack = _ui._newstack();
_ui._addclass(_stack.getObject(),"canvas-bg");
_ui._prefsize(_stack.getObject(),(double) (348),(double) (300));
_ivpreview.Initialize(ba,"");
_ui._addclass(_ivpreview.getObject(),"card-shadow");
_ui._add(_stack.getObject(),_ivpreview.getObject());
_ui._add(_pc.getObject(),_stack.getObject());
_lblname = _ui._lbl("Select a cardholder","card-title");
_lblmeta = _ui._lbl("","muted");
_lblmeta.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_pc.getObject(),_lblname.getObject());
_ui._add(_pc.getObject(),_lblmeta.getObject());
_pact = _ui._newhbox((double) (8));
_btn = _addtb(_pact,"edit","Edit","edit","");
_editbuttons.Add((Object)(_btn.getObject()));
_addtb(_pact,"photo","Photo","camera","");
_addtb(_pact,"editphoto","Edit photo","edit","");
_ui._add(_pc.getObject(),_pact.getObject());
_cardrow = _ui._newhbox((double) (8));
_btnencode = _addtb(_cardrow,"encode","Encode card","nfc","");
_btnread = _addtb(_cardrow,"readcard","Read card","contactless","");
_ui._hgrow(_btnencode.getObject());
_ui._hgrow(_btnread.getObject());
_ui._maxwidthinfinite(_btnencode.getObject());
_ui._maxwidthinfinite(_btnread.getObject());
_ui._tooltip(_btnencode.getObject(),"Write this person's data to an NFC / RFID card and link the card to them");
_ui._tooltip(_btnread.getObject(),"Tap a card to see who it belongs to");
_ui._add(_pc.getObject(),_cardrow.getObject());
_btnprint = _addtb(_pc,"printone","Print badge","print","btn-primary");
_ui._maxwidthinfinite(_btnprint.getObject());
_ui._add(_rootnode.getObject(),_pc.getObject());
return "";
}
/**
 * Takes the first letters of the first and last names, e.g. "ada" and "" give "A". FullName is
 * used only when both are empty.
 */
public String  _initials(anywheresoftware.b4a.objects.collections.Map _hm) throws Exception{
String _fn = "";
String _ln = "";
String _s = "";
_fn = _db._nz(_hm.Get((Object)("FirstName")));
_ln = _db._nz(_hm.Get((Object)("LastName")));
_s = "";
if (_fn.length()>0) { 
_s = _s+BA.ObjectToString(_fn.charAt((int) (0)));};
if (_ln.length()>0) { 
_s = _s+BA.ObjectToString(_ln.charAt((int) (0)));};
// fall back to the full name when first and last name are empty
if ((_s).equals("")) { 
// Reads parts[0] and parts[1], so _splitfullname must return at least two elements, even for an
// empty name.
final String[] parts = _db._splitfullname(_db._nz(_hm.Get((Object)("FullName"))));
if (parts[(int) (0)].length()>0) { 
_s = _s+BA.ObjectToString(parts[(int) (0)].charAt((int) (0)));};
if (parts[(int) (1)].length()>0) { 
_s = _s+BA.ObjectToString(parts[(int) (1)].charAt((int) (0)));};
 };
return _s.toUpperCase(anywheresoftware.b4a.keywords.Common.stringLocale);
}
/**
 * Blank or whitespace-only values count as missing. "empty" holds only when name, ID and photo are
 * all missing. An unknown check name never reports a gap.
 */
public boolean  _lacks(anywheresoftware.b4a.objects.collections.Map _m,String _check) throws Exception{
switch (BA.switchObjectToInt(_check,"empty","name","id","photo","job","dept","site","card","expiry")) {
case 0: {
if (true) return (_lacks(_m,"name") && _lacks(_m,"id") && _lacks(_m,"photo"));
 break; }
case 1: {
if (true) return _db._nz(_m.Get((Object)("FullName"))).trim().equals("");
 break; }
case 2: {
if (true) return _db._nz(_m.Get((Object)(_ckidfield))).trim().equals("");
 break; }
case 3: {
if (true) return __c.Not(_db._istrue(_m.Get((Object)("HasPhoto"))));
 break; }
case 4: {
if (true) return _db._nz(_m.Get((Object)("JobTitle"))).trim().equals("");
 break; }
case 5: {
if (true) return _db._nz(_m.Get((Object)("Department"))).trim().equals("");
 break; }
case 6: {
// With no site field configured (_cksitefield empty), "site" never counts as missing.
if (_cksitefield.equals("")==__c.False && _db._nz(_m.Get((Object)(_cksitefield))).trim().equals("")) { 
if (true) return __c.True;
 };
if (true) return __c.False;
 break; }
case 7: {
if (true) return _db._nz(_m.Get((Object)("CardNumber"))).trim().equals("");
 break; }
case 8: {
if (true) return _db._nz(_m.Get((Object)("ExpiryDate"))).trim().equals("");
 break; }
default: {
if (true) return __c.False;
 break; }
}
;
return false;
}
public anywheresoftware.b4a.objects.collections.List  _localjobtitles() throws Exception{
anywheresoftware.b4j.objects.SQL.ResultSetWrapper _rs = null;
anywheresoftware.b4a.objects.collections.List _out = null;
_out = new anywheresoftware.b4a.objects.collections.List();
_out.Initialize();
try {
// LIMIT 151 reads one row past the 150 cap, so the check below can tell "exactly 150" from "more
// than 150". Titles are grouped on their trimmed, lower-cased form and MIN keeps one spelling, so
// "Nurse" and " nurse " yield a single entry.
_rs = _db._sql1.ExecQuery("SELECT MIN(TRIM(job_title)) AS t FROM cardholders WHERE TRIM(IFNULL(job_title, '')) <> '' GROUP BY LOWER(TRIM(job_title)) ORDER BY t COLLATE NOCASE LIMIT 151");
while (_rs.NextRow()) {
_out.Add((Object)(_rs.GetString("t")));
 }
;
_rs.Close();
 } 
       catch (Exception e23) {
			ba.setLastException(e23);
__c.LogImpl("072155146","Job titles: "+__c.LastException(ba).getMessage(),0);
 };
// more than 150 distinct titles: offer none
if (_out.getSize()>150) { 
_out.Clear();};
return _out;
}
/**
 * Always returns ""; the new or existing site reaches the caller through _parent._selectchoice. A
 * cancelled dialog (uninitialized result) or a blank name changes nothing.
 */
public String  _newsite(com.elranex.garmedor.dialog _parent,String _tag) throws Exception{
com.elranex.garmedor.dialog _d = null;
anywheresoftware.b4a.objects.collections.Map _r = null;
String _name = "";
String _id = "";
_d = new com.elranex.garmedor.dialog();
_d._initialize(ba,"New site","Offered in the Site list from now on - e.g. Mobile, for cleaners who work at many sites.",(double) (480));
_d._setownerform(_parent._window());
_d._addtext("name","Site name","",__c.True,__c.False);
_r = _d._show();
if (_r.IsInitialized()==__c.False) { 
if (true) return "";};
// Trims and collapses inner whitespace, e.g. "  North   Wing " becomes "North Wing".
_name = __c.Regex.Replace("\\s+",_db._nz(_r.Get((Object)("name"))).trim()," ");
if ((_name).equals("")) { 
if (true) return "";};
// An existing choice with this name is reused, so no second site row is added for it.
_id = _parent._findchoice(_tag,_name);
if ((_id).equals("")) { 
_id = _db._addsite(_name);};
_parent._selectchoice(_tag,_id);
return "";
}
public String  _nextfreeid(String _field) throws Exception{
// Employee IDs come from the local table when no edit datasource is set or it is local. Every
// other case asks _editds for the IDs it already uses.
if ((_field).equals("employee_id") && (_editds.IsInitialized()==__c.False || _editds._islocal())) { 
if (true) return _db._nextidfrom(_db._localemployeeids());
 };
if (true) return _db._nextidfrom(_editds._usedids(_field));
return "";
}
}
