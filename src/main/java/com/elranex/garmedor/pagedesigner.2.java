package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;
import javafx.scene.control.TextField;

/**
 * Builds the right-hand properties panel of the badge page designer: the template (_tpl), the card
 * side being edited (_side) and the property controls made for the current target.
 */
public class pagedesigner extends B4AClass.ImplB4AClass implements BA.SubDelegator{
public Common __c = null;
public Map _tpl = null;
public String _side = "";
public JavaObject _propsbox = null;
public Map _propctl = null;
public Map _propopts = null;
public Map _propnum = null;
public Map _proppick = null;
public Map _propswatch = null;
public Map _target = null;
public boolean _updatingprops = false;
public LabelWrapper _lblfithint = null;
public List _fonts = null;
public main _main = null;
public db _db = null;
public ui _ui = null;

/**
 * Rebuilds the whole panel for the selected element, or for the current card side when nothing is
 * selected. _updatingprops is true for the whole rebuild and set back to false before each of the
 * three returns.
 */
public String  _buildpropsinner() throws Exception{
Map _el = null;
String _type = "";
LabelWrapper _l = null;
List _li = null;
String[] _arr = null;
int _i = 0;
String _k = "";
TextInputControlWrapper.TextFieldWrapper _tf = null;
String _fit = "";
String _sizecap = "";
JavaObject _sizectl = null;
JavaObject _row = null;
Object _ctl = null;
BA.IterableList _names = null;
int _size = 0;
String _f = "";
ButtonWrapper _del = null;
ButtonWrapper _b = null;
_updatingprops = __c.True;
_ui._clear(_propsbox.getObject());
// Emptied before any control is made, so the lookups below, such as _propctl.Get at line 87, only
// find controls from this build.
_propctl.Clear();
_propopts.Clear();
_propnum.Clear();
_proppick.Clear();
_propswatch.Clear();
// A fresh label that is added to the panel only in auto-fit text mode (line 124); in every other
// case it stays detached.
_lblfithint = new LabelWrapper();
_el = new Map();
_el = _selel();
if (_el.IsInitialized()==__c.False) { 
 // nothing selected: edit the current card side itself
_target = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(),(java.util.Map)(_tpl.Get((Object)(_side)))));
_ui._add(_propsbox.getObject(),_ui._lbl("CARD DATA","panel-title").getObject());
_row1("Data source (fields + preview records)",_psourcecombo().getObject());
_l = new LabelWrapper();
_l = _ui._lbl(BA.NumberToString(_cds()._fieldnames().getSize())+" data fields from "+"\""+_cds()._name()+"\""+" - used by Insert data field and when printing this card.","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
_ui._add(_propsbox.getObject(),_ui._lbl(BA.ObjectToString(_side.equals("front") ? "FRONT" : "BACK")+" BACKGROUND","panel-title").getObject());
_row2("Colour",_pcolour("bgColor"),"Gradient to",_pcolour("bgColor2"));
_row1("Background image",_pfile("bgImage"));
_li = __c.ArrayToList(new Object[]{(Object)("cover|Fill the card (crop edges)"),(Object)("contain|Whole picture"),(Object)("stretch|Stretch to the card")});
_row2("Fit",_pcombo("bgFit",_li,__c.False),"Size %",_pnum("bgScale"));
_row2("Move right (mm)",_pnum("bgX"),"Move down (mm)",_pnum("bgY"));
 // key|default value shown as the field's prompt
_arr = new String[]{"bgScale|100","bgX|0","bgY|0"};
{
final int step4 = 1;
final int limit4 = (int) (_arr.length-1);
_i = (int) (0) ;
for (;_i <= limit4 ;_i = _i + step4 ) {
// Each entry is key|prompt, e.g. "bgScale|100" gives key "bgScale" and prompt "100". The key must
// already have a number field from lines 76-77, and every entry needs a "|".
_k = _arr[_i].substring((int) (0),_arr[_i].indexOf("|"));
_tf = new TextInputControlWrapper.TextFieldWrapper();
_tf = (TextInputControlWrapper.TextFieldWrapper)(AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(),(TextField)(_propctl.Get((Object)(_k)))));
_tf.setPromptText(_arr[_i].substring((int) (_arr[_i].indexOf("|")+1)));
 }
};
_ui._add(_propsbox.getObject(),_ui._lbl("TEMPLATE","panel-title").getObject());
_l = new LabelWrapper();
// Shows at least one integer digit, at most two decimals and no grouping, so 85.6 shows as "85.6"
// and 54.00 as "54".
_l = _ui._lbl(BA.ObjectToString(_tpl.Get((Object)("name")))+__c.CRLF+__c.NumberFormat2(_cardw(),(int) (1),(int) (2),(int) (0),__c.False)+" x "+__c.NumberFormat2(_cardh(),(int) (1),(int) (2),(int) (0),__c.False)+" mm"+__c.CRLF+"Double-sided: "+BA.ObjectToString(_db._istrue(_tpl.Get((Object)("duplex"))) ? "yes" : "no"),"muted");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
_l = new LabelWrapper();
_l = _ui._lbl("Click an element on the card to edit it, or add one from the left. Use {FieldName} in any text, barcode or QR data to merge cardholder data.","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
_updatingprops = __c.False;
if (true) return "";
 };
_target = _el;
_type = BA.ObjectToString(_el.Get((Object)("type")));
_row1("Name",_ptext("name",__c.False));
// The index follows the order of the names, so case numbers must move with this list. An unknown
// type adds no type rows and still gets the common position and behaviour rows below.
switch (BA.switchObjectToInt(_type,"text","photo","logo","image","barcode","qr","rect","ellipse","line","magstripe","chip")) {
case 0: {
_row1("Text  (use {Field} to merge)",_ptext("text",__c.True));
_row1("",_pinsertfield("text"));
_row1("Font",_pcombo("font",_fonts,__c.True));
_fit = _valstr("textFit");
_sizecap = "Size (pt)";
// Only the caption changes for shrink, while auto disables the field.
if ((_fit).equals("shrink")) { 
_sizecap = "Max size (pt)";};
_sizectl = new JavaObject();
// Wrapped so that setDisable can be called through RunMethod.
_sizectl = (JavaObject)(AbsObjectWrapper.ConvertToWrapper(new JavaObject(),_pnum("size")));
 // auto-fit picks the size itself
if ((_fit).equals("auto")) { 
_sizectl.RunMethod("setDisable",new Object[]{(Object)(__c.True)});};
_li = __c.ArrayToList(new Object[]{(Object)("fixed|Fixed size"),(Object)("shrink|Shrink to fit"),(Object)("auto|Auto-fit box")});
_row2("Text size",_pcombo("textFit",_li,__c.False),_sizecap,_sizectl.getObject());
if ((_fit).equals("auto")) { 
_lblfithint = _ui._lbl("","muted small");
_ui._add(_propsbox.getObject(),(Object)(_lblfithint.getObject()));
_updatefithint();
 };
_row2("Colour",_pcolour("color"),"Outline colour",_pcolour("outline"));
_row = new JavaObject();
_row = _ui._newhbox(10.0);
_ui._add(_row.getObject(),(Object)(_pcheck("bold","Bold").getObject()));
_ui._add(_row.getObject(),(Object)(_pcheck("italic","Italic").getObject()));
_ui._add(_row.getObject(),(Object)(_pcheck("underline","Underline").getObject()));
_ui._add(_propsbox.getObject(),(Object)(_row.getObject()));
_ctl = _pcombo("align",__c.ArrayToList(new Object[]{(Object)("left"),(Object)("center"),(Object)("right")}),__c.False);
_row2("Align",_ctl,"Vertical",_pcombo("valign",__c.ArrayToList(new Object[]{(Object)("top"),(Object)("middle"),(Object)("bottom")}),__c.False));
_row = new JavaObject();
_row = _ui._newhbox(10.0);
_ui._add(_row.getObject(),(Object)(_pcheck("wrap","Wrap").getObject()));
_ui._add(_row.getObject(),(Object)(_pcheck("upper","CAPS").getObject()));
_ui._add(_propsbox.getObject(),(Object)(_row.getObject()));
_row2("Background",_pcolour("bgColor"),"Corner radius",_pnum("radius"));
_row2("Letter spacing",_pnum("spacing"),"Line spacing",_pnum("lineSpacing"));
_row2("Padding (mm)",_pnum("padding"),"",__c.Null);
 break; }
case 1: {
_row1("Photo field",_pcombo("field",__c.ArrayToList(new Object[]{(Object)("Photo")}),__c.True));
_ctl = _pcombo("fit",__c.ArrayToList(new Object[]{(Object)("cover"),(Object)("contain"),(Object)("stretch")}),__c.False);
_row2("Fit",_ctl,"Shape",_pcombo("shape",__c.ArrayToList(new Object[]{(Object)("rect"),(Object)("circle")}),__c.False));
_row2("Corner radius",_pnum("radius"),"Border width",_pnum("borderWidth"));
_row1("Border colour",_pcolour("borderColor"));
_ui._add(_propsbox.getObject(),(Object)(_pcheck("grayscale","Black & white").getObject()));
 break; }
case 2: 
case 3: {
_row1("Image file",_pfile("src"));
_ctl = _pcombo("fit",__c.ArrayToList(new Object[]{(Object)("contain"),(Object)("cover"),(Object)("stretch")}),__c.False);
_row2("Fit",_ctl,"Shape",_pcombo("shape",__c.ArrayToList(new Object[]{(Object)("rect"),(Object)("circle")}),__c.False));
_row2("Corner radius",_pnum("radius"),"Border width",_pnum("borderWidth"));
_row1("Border colour",_pcolour("borderColor"));
_ui._add(_propsbox.getObject(),(Object)(_pcheck("grayscale","Black & white").getObject()));
 break; }
case 4: {
// A list of its own, so the 2D formats can be appended at line 168.
_li = new List();
_li.Initialize();
_li.AddAll(__c.ArrayToList(new Object[]{(Object)("CODE128"),(Object)("CODE39"),(Object)("EAN13")}));
 // 2D symbologies need ZXing
if (BA.ObjectToBoolean(_main._eng.RunMethod("zxingAvailable",(Object[])(__c.Null)))) { 
_li.AddAll(__c.ArrayToList(new Object[]{(Object)("DATA_MATRIX"),(Object)("PDF_417"),(Object)("AZTEC")}));};
_row1("Symbology",_pcombo("format",_li,__c.False));
_row1("Data",_ptext("data",__c.False));
_row1("",_pinsertfield("data"));
_row2("Bar colour",_pcolour("color"),"Background",_pcolour("bg"));
_ui._add(_propsbox.getObject(),(Object)(_pcheck("showText","Show human-readable text").getObject()));
 break; }
case 5: {
_row1("Data (text, URL, vCard...)",_ptext("data",__c.True));
_row1("",_pinsertfield("data"));
// Combo entries are value|label, and only the letter before "|" is the value.
_li = __c.ArrayToList(new Object[]{(Object)("L|L - 7%"),(Object)("M|M - 15%"),(Object)("Q|Q - 25%"),(Object)("H|H - 30% (logo overlay)")});
_row1("Error correction",_pcombo("ecc",_li,__c.False));
_row2("Colour",_pcolour("color"),"Background",_pcolour("bg"));
 break; }
case 6: 
case 7: {
_row2("Fill",_pcolour("fill"),"Gradient to",_pcolour("fill2"));
_row2("Border",_pcolour("stroke"),"Border width",_pnum("strokeWidth"));
if ((_type).equals("rect")) { 
_row1("Corner radius (mm)",_pnum("radius"));};
_ui._add(_propsbox.getObject(),_ui._lbl("SHADOW","panel-title").getObject());
_ui._add(_propsbox.getObject(),(Object)(_pcheck("shadow","Drop shadow").getObject()));
// Read once at build time, so the shadow detail rows appear only when the panel is rebuilt with
// shadow on.
if (_db._istrue(_el.Get((Object)("shadow")))) { 
_row2("Shadow colour",_pcolour("shadowColor"),"Opacity %",_pnum("shadowOpacity"));
_row2("Distance (mm)",_pnum("shadowDistance"),"Angle (\u00b0)",_pnum("shadowAngle"));
_row2("Softness (mm)",_pnum("shadowBlur"),"Thickness (mm)",_pnum("shadowSize"));
_l = new LabelWrapper();
_l = _ui._lbl("Angle: where the shadow falls - 0\u00b0 right, 45\u00b0 down-right, 90\u00b0 down, 180\u00b0 left, 270\u00b0 up (it stays there when the shape is rotated). Thickness spreads the shadow past the shape's edge; softness blurs its edge (0 = sharp).","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
 };
 break; }
case 8: {
_row2("Colour",_pcolour("stroke"),"Thickness (mm)",_pnum("strokeWidth"));
 break; }
case 9: {
_ui._add(_propsbox.getObject(),(Object)(_pcheck("enabled","Encode this stripe when printing").getObject()));
_li = __c.ArrayToList(new Object[]{(Object)("H|HiCo (2750 Oe) - most cards"),(Object)("L|LoCo (300 Oe)")});
_row1("Coercivity",_pcombo("coercivity",_li,__c.False));
_row1("Track 1  (letters and numbers, max 76)",_ptext("t1",__c.False));
_row1("",_pinsertfield("t1"));
_row1("Track 2  (numbers only, max 37)",_ptext("t2",__c.False));
_row1("",_pinsertfield("t2"));
_row1("Track 3  (numbers only, max 104)",_ptext("t3",__c.False));
_row1("",_pinsertfield("t3"));
_ui._add(_propsbox.getObject(),(Object)(_pcheck("sentinels","Add ISO start / end sentinels").getObject()));
_l = new LabelWrapper();
_l = _ui._lbl("e.g. Track 1 {EmployeeID}^{LastName}/{FirstName}, Track 2 {CardNumber}. The printer encodes the stripe while the card prints: turn on Magnetic Encoding in the printer driver's Printing Preferences, otherwise the track data prints on the card as text.","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
 break; }
case 10: {
_ui._add(_propsbox.getObject(),(Object)(_pcheck("enabled","Write data to the chip when encoding").getObject()));
_row1("Data to write  (use {Field} to merge)",_ptext("data",__c.False));
_row1("",_pinsertfield("data"));
_li = __c.ArrayToList(new Object[]{(Object)("text|Text (UTF-8)"),(Object)("hex|Hex bytes")});
_row1("Data format",_pcombo("dataFormat",_li,__c.False));
_ui._add(_propsbox.getObject(),_ui._lbl("MIFARE CLASSIC","panel-title").getObject());
_ctl = _pnum("sector");
_row2("Start sector",_ctl,"Key",_pcombo("keyType",__c.ArrayToList(new Object[]{(Object)("A|Key A"),(Object)("B|Key B")}),__c.False));
_row1("Key (12 hex digits - new cards FFFFFFFFFFFF)",_ptext("key",__c.False));
_l = new LabelWrapper();
_l = _ui._lbl("MIFARE Classic: written from this sector on (never block 0 or the key blocks). NTAG / Ultralight: written as an NFC text record that phones can read. DESFire, iCLASS and 125 kHz prox: the card number (UID) is captured, nothing is written. Encode cards from Cardholders > Encode card.","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
 break; }
default:
 break;
}
;
// Magstripe and chip skip alignment, rotation, opacity, visibility and guide-only, and get only
// the short position block after this branch.
if (!(_type).equals("magstripe") && !(_type).equals("chip")) { 
_ui._add(_propsbox.getObject(),_ui._lbl("POSITION (mm)","panel-title").getObject());
_row = new JavaObject();
_row = _ui._newhbox(4.0);
_alignbtn(_row,"al","alignleft","Align left");
_alignbtn(_row,"ac","aligncenter","Centre horizontally");
_alignbtn(_row,"ar","alignright","Align right");
_alignbtn(_row,"at","aligntop","Align top");
_alignbtn(_row,"am","alignmiddle","Centre vertically");
_alignbtn(_row,"ab","alignbottom","Align bottom");
_ui._add(_propsbox.getObject(),(Object)(_row.getObject()));
_row2("X",_pnum("x"),"Y",_pnum("y"));
_row2("Width",_pnum("w"),"Height",_pnum("h"));
_row2("Rotation",_pnum("rotation"),"Opacity 0-1",_pnum("opacity"));
_ui._add(_propsbox.getObject(),_ui._lbl("BEHAVIOUR","panel-title").getObject());
_li = new List();
_li.Initialize();
// Options are value|label. Each data field adds one option, e.g. 3 fields give 4 entries.
_li.Add((Object)("|Always show"));
_names = _cds()._fieldnames();
_size = _names.getSize();
{
final int step88 = 1;
// With no data fields the limit is -1 and the loop does not run, leaving only "Always show".
final int limit88 = (int) (_size-1);
_i = (int) (0) ;
for (;_i <= limit88 ;_i = _i + step88 ) {
_f = BA.ObjectToString(_names.Get(_i));
_li.Add((Object)(_f+"|Only if "+_f+" has a value"));
 }
};
_row1("Visibility",_pcombo("visibleIf",_li,__c.False));
_row = new JavaObject();
_row = _ui._newhbox(10.0);
_ui._add(_row.getObject(),(Object)(_pcheck("locked","Locked").getObject()));
_ui._add(_row.getObject(),(Object)(_pcheck("noPrint","Guide only (don't print)").getObject()));
_ui._add(_propsbox.getObject(),(Object)(_row.getObject()));
_del = new ButtonWrapper();
// Both delete buttons share the "layerbtn" event, and the "del" tag is what tells them apart from
// other buttons on it.
_del.Initialize(ba,"layerbtn");
_del.setTag((Object)("del"));
_ui._btn(_del,"Delete element","delete","btn-ghost");
_ui._add(_propsbox.getObject(),(Object)(_del.getObject()));
_updatingprops = __c.False;
if (true) return "";
 };
 // magstripe and chip: position only
_ui._add(_propsbox.getObject(),_ui._lbl("POSITION (mm)","panel-title").getObject());
// The chip gets a free position and size box, because it is never printed.
if ((_type).equals("chip")) { 
_row2("X",_pnum("x"),"Y",_pnum("y"));
_row2("Width",_pnum("w"),"Height",_pnum("h"));
_l = new LabelWrapper();
_l = _ui._lbl("The chip is inside the card: this box only marks it in the designer and is never printed.","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
 }else {
 // the stripe runs along the card's longer side
if (_cardw()>=_cardh()) { 
// On a landscape card the stripe spans the full width, so only its vertical offset and height can
// be edited. On a portrait card only x and width can.
_row2("From top edge",_pnum("y"),"Height",_pnum("h"));
 }else {
_row2("From left edge",_pnum("x"),"Width",_pnum("w"));
 };
_b = new ButtonWrapper();
// "pmagiso" is the event name for this button.
_b.Initialize(ba,"pmagiso");
_ui._btn(_b,"Standard ISO position","refresh","");
_ui._add(_propsbox.getObject(),(Object)(_b.getObject()));
_l = new LabelWrapper();
_l = _ui._lbl("Shown on the card preview, never printed. ISO 7811: 5.54 to 15.82 mm in from the edge.","muted small");
_l.setWrapText(__c.True);
_ui._add(_propsbox.getObject(),(Object)(_l.getObject()));
 };
_ui._add(_propsbox.getObject(),(Object)(_pcheck("locked","Locked").getObject()));
_del = new ButtonWrapper();
_del.Initialize(ba,"layerbtn");
_del.setTag((Object)("del"));
_ui._btn(_del,"Delete element","delete","btn-ghost");
_ui._add(_propsbox.getObject(),(Object)(_del.getObject()));
_updatingprops = __c.False;
return "";
}
}
