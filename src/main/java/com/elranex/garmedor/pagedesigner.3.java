package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.ListViewWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.PaneWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

public class pagedesigner extends B4AClass.ImplB4AClass implements BA.SubDelegator
{
public Common __c = null;
public JFX _fx = null;
public JavaObject _rootnode = null;
public ComboBoxWrapper _cbtpl = null;
public ComboBoxWrapper _cbzoom = null;
public ComboBoxWrapper _cbrecord = null;
public List _tplids = null;
public List _recordkeys = null;
public List _allrecs = null;
public Map _pendingopen = null;
public String _pendingreckey = "";
public List _filteredrecs = null;
public int _recpos = 0;
public int _combostart = 0;
public TextInputControlWrapper.TextFieldWrapper _tfrecsearch = null;
public LabelWrapper _lblrecpos = null;
public ButtonWrapper _btnrecprev = null;
public ButtonWrapper _btnrecnext = null;
public int _combo_window = 0;
public int _tplid = 0;
public Map _tpl = null;
public String _side = "";
public int _selindex = 0;
public boolean _dirty = false;
public Map _previewrec = null;
public double _pxpermm = 0.0;
public JavaObject _canvashost = null;
public JavaObject _shadowbox = null;
public long _laststatusupdate = 0L;
public PaneWrapper.ConcretePaneWrapper _cardpane = null;
public ImageViewWrapper _iv = null;
public ImageViewWrapper _ivdrag = null;
public long _lastdragrender = 0L;
public ListViewWrapper _lvlayers = null;
public JavaObject _propsbox = null;
public Map _propctl = null;
public String _pickedbg = "";
public dialog _bgdialog = null;
public Map _propopts = null;
public Map _propnum = null;
public Map _proppick = null;
public Map _propswatch = null;
public Map _target = null;
public boolean _updatingprops = false;
public boolean _updatinglayers = false;
public boolean _loading = false;
public ButtonWrapper _btnfront = null;
public ButtonWrapper _btnback = null;
public LabelWrapper _lblstatus = null;
public LabelWrapper _lblfithint = null;
public String _lastfieldsig = "";
public datasource _cardds = null;
public int _boundsourceid = 0;
public String _openedversion = "";
public List _sourceoptids = null;
public List _undostack = null;
public List _redostack = null;
public String _lastundokey = "";
public long _lastundotime = 0L;
public String _dragmode = "";
public double _dragx = 0.0;
public double _dragy = 0.0;
public double _startx = 0.0;
public double _starty = 0.0;
public double _startw = 0.0;
public double _starth = 0.0;
public boolean _dragmoved = false;
public String _draghandle = "";
public String _lastcursor = "";
public boolean _keyshooked = false;
public String _numeric = "";
public List _fonts = null;
public main _main = null;
public db _db = null;
public ui _ui = null;

public String _canvas_mouseclicked(NodeWrapper.MouseEventWrapper _e) throws Exception{
JavaObject _tf = null;
// A double click focuses the text property field, only when the selected element has one.
if (_e.getClickCount()==2 && _propctl.ContainsKey((Object)("text"))) { 
_tf = (JavaObject)(AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _propctl.Get((Object)("text"))));
_tf.RunMethod("requestFocus",(Object[])(Common.Null));
 };
return "";
}
/**
 * Runs on every drag event; does nothing unless a press on a handle or element started a move or
 * resize.
 */
public String  _canvas_mousedragged(NodeWrapper.MouseEventWrapper _e) throws Exception{
Map _sel = null;
double _dxmm = 0;
double _dymm = 0;
double _nx = 0;
double _ny = 0;
if ((_dragmode).equals("")) { 
if (true) return "";};
_sel = _selel();
if (_sel.IsInitialized()==__c.False) { 
if (true) return "";};
// Offsets in mm from the press point, e.g. a 20 px move at 8 px/mm gives 2.5 mm.
_dxmm = _e.getX()/(double)_pxpermm-_dragx;
_dymm = _e.getY()/(double)_pxpermm-_dragy;
if (_dragmoved==__c.False) { 
 //ignore tiny movements so a plain click does not count as a drag
if (Common.Abs(_dxmm)<0.3 && Common.Abs(_dymm)<0.3) { 
if (true) return "";};
// Undo is pushed once per drag, and only after the threshold is passed, so a plain click leaves
// the undo stack untouched.
_pushundo("drag");
_dragmoved = __c.True;
_markdirty();
if ((_dragmode).equals("move")) { 
 //the moved element is drawn on its own image view on top of the rest
_renderinto(_iv,"without",_selindex,(double) (_pxpermm*1.5));
_renderinto(_ivdrag,"only",_selindex,(double) (_pxpermm*1.5));
_ivdrag.setVisible(__c.True);
 };
 };
if ((_dragmode).equals("move")) { 
_nx = _snap(_startx+_dxmm);
_ny = _snap(_starty+_dymm);
 //a magnetic stripe only moves across the card's long side
if (_db._nz(_sel.Get((Object)("type"))).equals("magstripe")) {
// On a landscape card (width >= height) x is held at its start value and only y changes; on a
// portrait card y is held instead.
if (_cardw()>=_cardh()) { 
_nx = _startx;}
else {
_ny = _starty;};};
_sel.Put((Object)("x"),(Object)(_nx));
_sel.Put((Object)("y"),(Object)(_ny));
// The overlay is shifted by the snapped offset in pixels rather than re-rendered, e.g. 2.5 mm at 8
// px/mm shifts it 20 px.
_ui._j(_ivdrag.getObject()).RunMethod("setTranslateX",new Object[]{(Object)((_nx-_startx)*_pxpermm)});
_ui._j(_ivdrag.getObject()).RunMethod("setTranslateY",new Object[]{(Object)((_ny-_starty)*_pxpermm)});
 }
else {
_applyresize(_sel,_dxmm,_dymm);
 //throttle full re-renders while resizing
if (DateTime.getNow()-_lastdragrender>40) { 
_lastdragrender = DateTime.getNow();
_renderinto(_iv,"all",(int) (-1),_pxpermm);
 };
 };
// Status text is refreshed at most every 100 ms during any drag.
if (DateTime.getNow()-_laststatusupdate>100) { 
_laststatusupdate = DateTime.getNow();
_updatestatus();
 };
return "";
}
public String  _canvas_mousemoved(NodeWrapper.MouseEventWrapper _e) throws Exception{
String _want = "";
Map _sel = null;
double _mxmm = 0;
double _mymm = 0;
 //drags handle the cursor themselves
if ((_dragmode).equals("") == false) { 
if (true) return "";};
_want = "DEFAULT";
_sel = _selel();
// Locked elements show no resize cursor.
if (_sel.IsInitialized() && _db._istrue(_sel.Get((Object)("locked")))==__c.False) { 
_mxmm = _e.getX()/(double)_pxpermm;
_mymm = _e.getY()/(double)_pxpermm;
// Opposite corners share a diagonal cursor (nw/se, ne/sw), as do opposite edges; "start" and "end"
// use a crosshair.
switch (BA.switchObjectToInt(_handleat(_sel,_mxmm,_mymm),"nw","se","ne","sw","n","s","e","w","start","end")) {
case 0:
case 1:
_want = "NW_RESIZE";
 break;
case 2:
case 3:
_want = "NE_RESIZE";
 break;
case 4:
case 5:
_want = "N_RESIZE";
 break;
case 6:
case 7:
_want = "E_RESIZE";
 break;
case 8:
case 9:
_want = "CROSSHAIR";
 break;
default:
// The move cursor shows only over the selected element itself, not over other elements.
if ((int)(BA.ObjectToNumber(main._eng.RunMethod("hitTest",new Object[]{_tpl.getObject(),(Object)(_side),(Object)(_mxmm),(Object)(_mymm)})))==_selindex) { 
_want = "MOVE";
 };
 break;
}
;
 };
// The cursor is set only when it changes, not on every mouse move.
if ((_want).equals(_lastcursor) == false) { 
_lastcursor = _want;
_ui._j(_cardpane.getObject()).RunMethod("setCursor",new Object[]{_ui._enumvalue("javafx.scene.Cursor",_want)});
 };
return "";
}
public String  _canvas_mousepressed(NodeWrapper.MouseEventWrapper _e) throws Exception{
double _mxmm = 0;
double _mymm = 0;
Map _sel = null;
int _hit = 0;
_ui._j(_cardpane.getObject()).RunMethod("requestFocus",(Object[])(Common.Null));
_mxmm = _e.getX()/(double)_pxpermm;
_mymm = _e.getY()/(double)_pxpermm;
_dragmode = "";
_dragmoved = __c.False;
_draghandle = "";
 //a handle of the selected, unlocked element starts a resize
_sel = _selel();
if (_sel.IsInitialized() && _db._istrue(_sel.Get((Object)("locked")))==__c.False) { 
_draghandle = _handleat(_sel,_mxmm,_mymm);
if ((_draghandle).equals("") == false) { 
_dragmode = "resize";};
 };
if ((_dragmode).equals("")) { 
_hit = (int)(BA.ObjectToNumber(main._eng.RunMethod("hitTest",new Object[]{_tpl.getObject(),(Object)(_side),(Object)(_mxmm),(Object)(_mymm)})));
if (_hit!=_selindex) { 
_selindex = _hit;
_render();
_synclayerselection();
_buildprops();
_ui._j(_cardpane.getObject()).RunMethod("requestFocus",(Object[])(Common.Null));
 };
// A press on empty space leaves _selindex at -1 and starts no drag.
if (_selindex>=0) { 
_dragmode = "move";};
 };
if ((_dragmode).equals("") == false) { 
// Re-read because the selection may have just changed; missing geometry values count as 0.
_sel = _selel();
_dragx = _mxmm;
_dragy = _mymm;
_startx = _ui._todouble(_sel.Get((Object)("x")),(double) (0));
_starty = _ui._todouble(_sel.Get((Object)("y")),(double) (0));
_startw = _ui._todouble(_sel.Get((Object)("w")),(double) (0));
_starth = _ui._todouble(_sel.Get((Object)("h")),(double) (0));
 };
return "";
}
public String  _canvas_mousereleased(NodeWrapper.MouseEventWrapper _e) throws Exception{
boolean _wasdrag = false;
// A press released without passing the drag threshold skips the re-render and field sync.
_wasdrag = (((_dragmode).equals("") == false) && _dragmoved);
_dragmode = "";
if (_wasdrag) { 
_render();
_syncgeometryfields();
 };
return "";
}
/**
 * Defaults, 85.6 x 53.98 mm, are the ID-1 card size, used when the template lacks them.
 */
public double  _cardh() throws Exception{
if (true) return _ui._todouble(_tpl.Get((Object)("heightMm")),53.98);
return 0;
}
public double  _cardw() throws Exception{
if (true) return _ui._todouble(_tpl.Get((Object)("widthMm")),85.6);
return 0;
}
/**
 * Falls back to the shared main data source when this page has no initialized one.
 */
public datasource  _cds() throws Exception{
if (_cardds.IsInitialized()==__c.False) { 
_cardds = main._ds;};
if (true) return _cardds;
return null;
}
/**
 * Returns the stored value for property _k; x, y and spacing pass through unclamped and may be
 * negative.
 */
public double  _clampprop(String _k,double _v) throws Exception{
boolean _isline = false;
_isline = (_target.IsInitialized() && _db._nz(_target.Get((Object)("type"))).equals("line"));
switch (BA.switchObjectToInt(_k,"w","h","size","sector","bgScale","opacity","shadowOpacity","shadowDistance","shadowBlur","shadowSize","rotation","shadowAngle","x","y","spacing")) {
case 0:
case 1:
// A line's w and h are not clamped, so they may be zero or negative; other elements keep at least
// 0.5 mm.
if (_isline) { 
if (true) return _v;};
if (true) return Common.Max(0.5,_v);
 case 2:
if (true) return Common.Max(1.0,_v);
 case 3:
// Rounded to a whole number in 1..39.
if (true) return Common.Max(1.0,Common.Min(39.0,Common.Round(_v)));
 case 4:
if (true) return Common.Max(5.0,Common.Min(1000.0,_v));
 case 5:
if (true) return Common.Max(0.0,Common.Min(1.0,_v));
 case 6:
if (true) return Common.Max(0.0,Common.Min(100.0,_v));
 case 7:
case 8:
case 9:
if (true) return Common.Max(0.0,Common.Min(20.0,_v));
 case 10:
case 11:
// Wraps only once: 400 becomes 40, but 800 becomes 440.
if (_v>360.0) { 
if (true) return _v-360.0;};
if (_v<-360.0) { 
if (true) return _v+360.0;};
if (true) return _v;
 case 12:
case 13:
case 14:
if (true) return _v;
 default:
// Any other key is only kept from going negative.
return Common.Max(0.0,_v);
 }
}
public String  _class_globals() throws Exception{
_fx = new JFX();
_rootnode = new JavaObject();
_cbtpl = new ComboBoxWrapper();
_cbzoom = new ComboBoxWrapper();
_cbrecord = new ComboBoxWrapper();
_tplids = new List();
_recordkeys = new List();
_allrecs = new List();
_pendingopen = new Map();
_pendingreckey = "";
_filteredrecs = new List();
// -1 means no record position, like -1 for _selindex (no selection) and _boundsourceid.
_recpos = (int) (-1);
_combostart = (int) (0);
_tfrecsearch = new TextInputControlWrapper.TextFieldWrapper();
_lblrecpos = new LabelWrapper();
_btnrecprev = new ButtonWrapper();
_btnrecnext = new ButtonWrapper();
_combo_window = (int) (300);
_tplid = 0;
_tpl = new Map();
_side = "front";
_selindex = (int) (-1);
_dirty = false;
_previewrec = new Map();
_pxpermm = 8;
_canvashost = new JavaObject();
_shadowbox = new JavaObject();
_laststatusupdate = (long) (0);
_cardpane = new PaneWrapper.ConcretePaneWrapper();
_iv = new ImageViewWrapper();
_ivdrag = new ImageViewWrapper();
_lastdragrender = (long) (0);
_lvlayers = new ListViewWrapper();
_propsbox = new JavaObject();
_propctl = new Map();
_pickedbg = "";
_bgdialog = new dialog();
_propopts = new Map();
_propnum = new Map();
_proppick = new Map();
_propswatch = new Map();
_target = new Map();
_updatingprops = false;
_updatinglayers = false;
_loading = false;
_btnfront = new ButtonWrapper();
_btnback = new ButtonWrapper();
_lblstatus = new LabelWrapper();
_lblfithint = new LabelWrapper();
_lastfieldsig = "";
_cardds = new datasource();
_boundsourceid = (int) (-1);
_openedversion = "";
_sourceoptids = new List();
_undostack = new List();
_redostack = new List();
_lastundokey = "";
_lastundotime = (long) (0);
_dragmode = "";
_dragx = 0;
_dragy = 0;
_startx = 0;
_starty = 0;
_startw = 0;
_starth = 0;
_dragmoved = false;
_draghandle = "";
_lastcursor = "";
_keyshooked = false;
 //comma-delimited list of the numeric property keys
_numeric = ",x,y,w,h,rotation,opacity,size,radius,strokeWidth,borderWidth,spacing,padding,lineSpacing,sector,bgScale,bgX,bgY,shadowOpacity,shadowDistance,shadowAngle,shadowBlur,shadowSize,";
_fonts = new List();
return "";
}
/**
 * Value used when an element lacks property _k; unlisted keys get 0.
 */
public double  _defaultfor(String _k) throws Exception{
switch (BA.switchObjectToInt(_k,"opacity","size","lineSpacing","sector","shadowOpacity","shadowDistance","shadowAngle","shadowBlur")) {
case 0:
if (true) return (double) (1);
 case 1:
if (true) return (double) (10);
 case 2:
if (true) return (double) (1.1);
 case 3:
if (true) return (double) (1);
 case 4:
if (true) return (double) (40);
 case 5:
if (true) return (double) (0.80);
 case 6:
if (true) return (double) (45);
 case 7:
if (true) return (double) (1);
 default:
return (double) (0);
 }
}
public String  _deleteelement() throws Exception{
if (_selindex<0) { 
if (true) return "";};
// Undo is pushed before removal so the element can be restored.
_pushundo("delete");
_elements().RemoveAt(_selindex);
// The removed index no longer refers to this element, so the selection is cleared.
_selindex = (int) (-1);
_markdirty();
_render();
_refreshlayers();
_buildprops();
_ui._j(_cardpane.getObject()).RunMethod("requestFocus",(Object[])(Common.Null));
return "";
}
public String  _deletetemplate() throws Exception{
dialog _dlg = null;
String _msg = "";
// The last remaining template cannot be deleted.
if (_tplids.getSize()<=1) { 
main._toast("You need at least one template","error");
if (true) return "";
 };
_dlg = new dialog();
_dlg._initialize(ba,"Delete template","",(double) (480));
_msg = "Delete the template "+Common.QUOTE+BA.ObjectToString(_tpl.Get((Object)("name")))+Common.QUOTE+"? Cardholders and print history are not affected.";
if (_dlg._confirm(_msg,"Delete",__c.True)) { 
_db._deletetemplate(_tplid);
// The deleted template is no longer treated as open or modified while the start template loads.
_tplid = (int) (0);
_dirty = __c.False;
_loadtemplatelist(_db._starttemplateid());
_opentemplate(_db._starttemplateid());
main._toast("Template deleted","success");
 };
return "";
}
public String  _duplicateelement() throws Exception{
Map _sel = null;
Map _copy = null;
_sel = _selel();
if (_sel.IsInitialized()==__c.False) { 
if (true) return "";};
 //the chip and the magnetic stripe exist only once per card
if (_db._isguideonly(_sel)) { 
main._toast("A card has one "+BA.ObjectToString((_sel.Get((Object)("type")).equals((Object)("chip"))?("chip"):("magnetic stripe"))),"");
if (true) return "";
 };
_pushundo("dup");
_copy = _db._deepcopy(_sel);
// The copy is offset 2 mm in each direction so it does not sit exactly over the original.
_copy.Put((Object)("x"),(Object)(_ui._todouble(_copy.Get((Object)("x")),(double) (0))+2));
_copy.Put((Object)("y"),(Object)(_ui._todouble(_copy.Get((Object)("y")),(double) (0))+2));
_copy.Put((Object)("name"),(Object)(BA.ObjectToString(_copy.GetDefault((Object)("name"),(Object)("Element")))+" copy"));
// A copy is always unlocked, even when the source was locked.
_copy.Put((Object)("locked"),(Object)(__c.False));
_elements().Add((Object)(_copy.getObject()));
// The copy is appended last and becomes the selection.
_selindex = _elements().getSize()-1;
_markdirty();
_render();
_refreshlayers();
_buildprops();
return "";
}
public String  _duplicatetemplate() throws Exception{
dialog _dlg = null;
Map _res = null;
Map _copy = null;
int _nid = 0;
_dlg = new dialog();
_dlg._initialize(ba,"Duplicate template","",(double) (480));
_dlg._addtext("name","New name","Copy of "+BA.ObjectToString(_tpl.Get((Object)("name"))),__c.True,__c.False);
_dlg._setsavebutton("Duplicate","copy",__c.False);
_res = _dlg._show();
if (_res.IsInitialized()==__c.False) { 
if (true) return "";};
// Deep copy so renaming the duplicate does not change the open template.
_copy = _db._deepcopy(_tpl);
_copy.Put((Object)("name"),_res.Get((Object)("name")));
// Id 0 is passed for the duplicate; the returned id is used to list and open it.
_nid = _db._savetemplate((int) (0),_copy);
_loadtemplatelist(_nid);
_opentemplate(_nid);
main._toast("Template duplicated","success");
return "";
}
}
