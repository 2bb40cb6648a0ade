package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.FxBA;

/**
 * Holds all editor state in instance fields; _initialize must run before _show, because it creates
 * ba, runs _class_globals and makes the three maps usable.
 */
public class imageeditor extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Method table shared by every instance; it is loaded by loadHtSubs on the first
     * initialization and then reused.
     */
    public static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    /**
     * Creates the FxBA for this instance only once, then resets all fields through class_globals,
     * by reflection in shell mode and as a raised event otherwise.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.imageeditor", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(ba))
			   this.getClass().getMethod("_class_globals", imageeditor.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX _fx = null;
public anywheresoftware.b4j.objects.Form _frm = null;
/**
 * Source picture bytes given to _show; they are sent to the engine on every render, and a length
 * of 0 stops the timer tick from rendering.
 */
public byte[] _src = null;
/**
 * Bytes returned by _show; emptied at the start of each _show and only replaced by a successful
 * _applyedit.
 */
public byte[] _result = null;
/**
 * Source pixel width and height from imageInfo; _rotatedfull turns them into the size of the
 * rotated, padded picture.
 */
public int _origw = 0;
public int _origh = 0;
/**
 * Whether the source has transparency; it only sets the starting state of the PNG checkbox.
 */
public boolean _srcalpha = false;
/**
 * Longest-side cap for the saved output in pixels; 0 means no cap.
 */
public int _maxout = 0;
/**
 * Right-angle turns, kept in 0..3 by the modulo in ed_Click; added to _straighten to form the
 * rotate angle.
 */
public int _quarterturns = 0;
/**
 * Extra rotation in degrees from the straighten slider, -45..45, rounded to one decimal.
 */
public double _straighten = 0;
public boolean _fliph = false;
public boolean _flipv = false;
/**
 * Crop ratio width/height: 0 is free, -1 follows the preview's own ratio, any positive value is
 * fixed.
 */
public double _aspect = 0;
/**
 * Padding added on each side as a fraction of the picture, 0..0.5, set by zoom below 100%; for
 * example 0.5 doubles both sides because sizes are multiplied by 1+2*pad.
 */
public double _pad = 0;
/**
 * True when _show got an output cap; the output size panel is then left out of the form.
 */
public boolean _photomode = false;
/**
 * Crop rectangle in preview pixels; _clampcrop keeps it inside the preview and at least 10 x 10.
 */
public double _cropl = 0;
public double _cropt = 0;
public double _cropr = 0;
public double _cropb = 0;
public anywheresoftware.b4j.objects.PaneWrapper.ConcretePaneWrapper _croppane = null;
public anywheresoftware.b4j.objects.ImageViewWrapper _iv = null;
/**
 * Size at which the preview is drawn; 0 before the first render, so code that divides by it checks
 * first.
 */
public double _dispw = 0;
public double _disph = 0;
/**
 * Four dimming rectangles that cover the area outside the crop.
 */
public anywheresoftware.b4j.object.JavaObject[] _masks = null;
public anywheresoftware.b4j.object.JavaObject _border = null;
/**
 * Four thin rectangles forming the rule-of-thirds lines inside the crop.
 */
public anywheresoftware.b4j.object.JavaObject[] _grid = null;
/**
 * Handle rectangles keyed by the compass names that _handleat returns.
 */
public anywheresoftware.b4a.objects.collections.Map _handles = null;
/**
 * Current drag kind: "" when idle, "new", "move" or a handle name; set on press, cleared on
 * release.
 */
public String _dragmode = "";
/**
 * Press point clamped to the preview; drag offsets are measured from it.
 */
public double _dragx = 0;
public double _dragy = 0;
/**
 * Crop at the moment of the press; each drag step rebuilds the crop from these plus the total
 * offset, so errors do not build up.
 */
public double _sl = 0;
public double _st = 0;
public double _sr = 0;
public double _sb = 0;
/**
 * Last cursor set on the crop pane, so setCursor is only called when the cursor must change.
 */
public String _lastcursor = "";
public anywheresoftware.b4j.objects.SliderWrapper _slstraighten = null;
public anywheresoftware.b4j.objects.SliderWrapper _slscale = null;
public anywheresoftware.b4j.objects.SliderWrapper _slbright = null;
public anywheresoftware.b4j.objects.SliderWrapper _slcontrast = null;
public anywheresoftware.b4j.objects.SliderWrapper _slzoom = null;
public anywheresoftware.b4j.objects.SliderWrapper _slclean = null;
public anywheresoftware.b4j.objects.SliderWrapper _slsharpen = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfw = null;
public anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tfh = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chkpng = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblinfo = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblstraighten = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblscale = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblbright = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblcontrast = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblzoom = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblclean = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblsharpen = null;
/**
 * Aspect value text to button node, used to highlight the chosen ratio.
 */
public anywheresoftware.b4a.objects.collections.Map _aspectbtns = null;
/**
 * While true, the slider and size-field handlers return at once, so values set by code do not
 * trigger renders.
 */
public boolean _updating = false;
/**
 * Value the zoom slider was last moved to by _synczoom; -1 when no such move is pending.
 */
public double _zoombycode = 0;
/**
 * Space available for the preview: the canvas stack size minus a 20 px margin, starting at 600 x
 * 520.
 */
public double _canvasw = 0;
public double _canvash = 0;
/**
 * Canvas stack whose current size the timer tick reads.
 */
public anywheresoftware.b4j.object.JavaObject _canvashost = null;
/**
 * 150 ms one-shot timer that delays the redraw after the canvas is resized.
 */
public anywheresoftware.b4a.objects.Timer _tmrcanvas = null;
/**
 * White background toggle; sent to the engine as bg "white".
 */
public boolean _bgwhite = false;
/**
 * True only when the AiPhotoTools setting is on and the engine reports the AI tools available.
 */
public boolean _aion = false;
public anywheresoftware.b4j.objects.ButtonWrapper _btnwhite = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblbg = null;
/**
 * Set while a slow engine call waits behind a 40 ms sleep; clicks arriving meanwhile are ignored.
 */
public boolean _busy = false;
/**
 * Slider tag to the value _setslider gave it; the next change event for that tag consumes the
 * entry.
 */
public anywheresoftware.b4a.objects.collections.Map _bycode = null;
/**
 * Handle size in pixels, also used as the hit tolerance in _handleat.
 */
public double _hs = 0;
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
 * Produces the final picture; on success it stores the bytes and closes the form, on failure it
 * shows the message and leaves the form open with _result unchanged.
 */
public String  _applyedit() throws Exception{
anywheresoftware.b4a.objects.collections.Map _opts = null;
_opts = new anywheresoftware.b4a.objects.collections.Map();
// The non-preview options add the crop fractions, output size and format.
_opts = _opts(anywheresoftware.b4a.keywords.Common.False);
// scale the output down so its longest side fits the budget
if (_maxout>0) { 
final int _ow = (int)(anywheresoftware.b4a.BA.ObjectToNumber(_opts.Get((Object)("outW"))));
final int _oh = (int)(anywheresoftware.b4a.BA.ObjectToNumber(_opts.Get((Object)("outH"))));
// Scales both sides by one factor so the ratio holds; for example 3000 x 2000 with a cap of 1200
// gives s = 0.4 and 1200 x 800, never below 1 px.
if (anywheresoftware.b4a.keywords.Common.Max(_ow,_oh)>_maxout) { 
final double _s = (double)(_maxout/(double)anywheresoftware.b4a.keywords.Common.Max(_ow,_oh));
_opts.Put((Object)("outW"),(Object)(anywheresoftware.b4a.keywords.Common.Max(1,anywheresoftware.b4a.keywords.Common.Round(_ow*_s))));
_opts.Put((Object)("outH"),(Object)(anywheresoftware.b4a.keywords.Common.Max(1,anywheresoftware.b4a.keywords.Common.Round(_oh*_s))));
 };
 };
try { 
_result = (byte[])(_main._eng.RunMethod("editImage",new Object[]{(Object)(_src),(Object)(_opts.getObject())}));
// Closing ends the ShowAndWait in _show, which then returns _result.
_frm.Close();
 } 
       catch (Exception e) {
			ba.setLastException(e);_lblinfo.setText("Could not apply: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage());
 };
return "";
}
/**
 * Sets the crop for a zoom of z percent (100 or more): the crop becomes the reference box divided
 * by z/100, centred on the old crop centre and pushed back inside the preview.
 */
public String  _applyzoom(double _z) throws Exception{
double[] _full = null;
double _fw = 0;
double _fh = 0;
double _cx = 0;
double _cy = 0;
_full = _fullbox();
// For example a 600 x 400 reference box at z = 200 gives a 300 x 200 crop; with the centre at
// (300, 200) the left and top become 150 and 100.
_fw = _full[(int) (0)]*100/(double)_z;
_fh = _full[(int) (1)]*100/(double)_z;
_cx = (_cropl+_cropr)/(double)2;
_cy = (_cropt+_cropb)/(double)2;
_cropl = anywheresoftware.b4a.keywords.Common.Max(0,anywheresoftware.b4a.keywords.Common.Min(_dispw-_fw,_cx-_fw/(double)2));
_cropt = anywheresoftware.b4a.keywords.Common.Max(0,anywheresoftware.b4a.keywords.Common.Min(_disph-_fh,_cy-_fh/(double)2));
_cropr = _cropl+_fw;
_cropb = _cropt+_fh;
_drawcrop();
return "";
}
/**
 * Makes one aspect button; its tag "aspect:" plus the value is parsed by ed_Click, and the value
 * text is the map key that _setaspectbuttons parses as a number.
 */
public String  _aspectbtn(anywheresoftware.b4j.object.JavaObject _row,String _val,String _txt,String _cls) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"ed");
_b.setTag((Object)("aspect:"+_val));
_ui._btn(_b,_txt,"",_cls);
_aspectbtns.Put((Object)(_val),_b.getObject());
_ui._add(_row.getObject(),_b.getObject());
return "";
}
/**
 * Builds the whole form on each call, with _updating set so the change events raised while sliders
 * are created and set return without rendering.
 */
public String  _build(anywheresoftware.b4j.objects.Form _owner,String _title) throws Exception{
anywheresoftware.b4j.object.JavaObject _st = null;
anywheresoftware.b4j.object.JavaObject _root = null;
anywheresoftware.b4j.object.JavaObject _hdr = null;
anywheresoftware.b4j.object.JavaObject _body = null;
anywheresoftware.b4j.object.JavaObject _stack = null;
Object _listener = null;
int _i = 0;
anywheresoftware.b4j.object.JavaObject _h = null;
anywheresoftware.b4j.object.JavaObject _side = null;
anywheresoftware.b4j.object.JavaObject _rot = null;
anywheresoftware.b4j.object.JavaObject _ar = null;
anywheresoftware.b4j.objects.LabelWrapper _note = null;
anywheresoftware.b4j.object.JavaObject _sr = null;
anywheresoftware.b4j.object.JavaObject _outp = null;
anywheresoftware.b4j.objects.LabelWrapper _note2 = null;
anywheresoftware.b4j.object.JavaObject _sizerow = null;
anywheresoftware.b4j.object.JavaObject _wf = null;
anywheresoftware.b4j.object.JavaObject _hf = null;
anywheresoftware.b4j.object.JavaObject _scroll = null;
anywheresoftware.b4j.object.JavaObject _ftr = null;
_updating = anywheresoftware.b4a.keywords.Common.True;
_frm.Initialize(ba,"frm",(double)(1060),(double)(720));
_frm.setTitle(_title);
_frm.setResizable(anywheresoftware.b4a.keywords.Common.True);
_frm.SetOwner(_owner);
_ui._themeform(_frm);
_st = new anywheresoftware.b4j.object.JavaObject();
_st = (anywheresoftware.b4j.object.JavaObject)(_ui._j(_frm).GetFieldJO("stage"));
// Application modality blocks the other windows while ShowAndWait runs.
_st.RunMethod("initModality",new Object[]{(Object)(_ui._enumvalue("javafx.stage.Modality","APPLICATION_MODAL"))});
_root = new anywheresoftware.b4j.object.JavaObject();
_root = _ui._newborder();
_ui._addclass(_root.getObject(),"modal-root");
_hdr = new anywheresoftware.b4j.object.JavaObject();
_hdr = _ui._newvbox(2);
_ui._addclass(_hdr.getObject(),"modal-header");
_ui._add(_hdr.getObject(),_ui._lbl(_title,"modal-title").getObject());
_ui._add(_hdr.getObject(),_ui._lbl("Drag on the picture to crop, use the handles to resize the crop. Rotate, flip, adjust and set the output size on the right.","muted").getObject());
_root.RunMethod("setTop",new Object[]{(Object)(_hdr.getObject())});
_body = new anywheresoftware.b4j.object.JavaObject();
_body = _ui._newhbox(16);
_ui._addclass(_body.getObject(),"modal-body");
_ui._align(_body.getObject(),"TOP_LEFT");
_stack = new anywheresoftware.b4j.object.JavaObject();
_stack = _ui._newstack();
_ui._addclass(_stack.getObject(),"canvas-bg");
// The stack is the canvas size plus 20 px, matching the 20 px the timer tick subtracts.
_ui._prefsize(_stack.getObject(),_canvasw+20,_canvash+20);
_ui._minwidth(_stack.getObject(),_canvasw+20);
_ui._j(_stack.getObject()).RunMethod("setMinHeight",new Object[]{(Object)(_canvash+20)});
_ui._hgrow(_stack.getObject());
_canvashost = _stack;
// resize of the canvas area restarts the redraw timer
_listener = _stack.CreateEventFromUI(ba,"javafx.beans.value.ChangeListener","canvassize",anywheresoftware.b4a.keywords.Common.Null);
// Width and height changes share one listener, both raising canvassize.
_stack.RunMethodJO("widthProperty",(Object[])(anywheresoftware.b4a.keywords.Common.Null)).RunMethod("addListener",new Object[]{_listener});
_stack.RunMethodJO("heightProperty",(Object[])(anywheresoftware.b4a.keywords.Common.Null)).RunMethod("addListener",new Object[]{_listener});
_tmrcanvas.Initialize(ba,"tmrCanvas",(long)(150));
_croppane.Initialize(ba,"crop");
_iv.Initialize(ba,"");
// The image view is added first, so the masks, grid, border and handles drawn later sit above it;
// its 10 x 10 size is replaced by _renderpreview.
_croppane.AddNode(_iv.getObject(),0,0,10,10);
// Masks have a fill and no stroke; like all shapes from _shape they ignore the mouse, so the crop
// pane gets the presses.
for (_i = 0; _i <= 3; _i++) {
_masks[_i] = _shape("rgba(15,23,42,0.55)","",0);
_ui._add(_croppane.getObject(),_masks[_i].getObject());
}
for (_i = 0; _i <= 3; _i++) {
_grid[_i] = _shape("","rgba(255,255,255,0.55)",1);
_ui._add(_croppane.getObject(),_grid[_i].getObject());
}
_border = _shape("","#FFFFFF",2);
_ui._add(_croppane.getObject(),_border.getObject());
// These keys are the names _handleat returns; the drag code tests them with contains, so "nw"
// counts as both n and w.
for (String _k : new String[]{"nw","n","ne","e","se","s","sw","w"}) {
_h = new anywheresoftware.b4j.object.JavaObject();
_h = _shape("#FFFFFF","#2563EB",1.5);
_handles.Put((Object)(_k),(Object)(_h.getObject()));
_ui._add(_croppane.getObject(),_h.getObject());
}
_ui._add(_stack.getObject(),_croppane.getObject());
_ui._add(_body.getObject(),_stack.getObject());
_side = new anywheresoftware.b4j.object.JavaObject();
_side = _ui._newvbox(10);
_ui._hgrow(_side.getObject());
_ui._add(_side.getObject(),_ui._lbl("ROTATE & FLIP","panel-title").getObject());
_rot = new anywheresoftware.b4j.object.JavaObject();
_rot = _ui._newhbox(6);
// Buttons with empty text become icon buttons; the last argument is used as their tooltip text.
_ui._add(_rot.getObject(),_tb("rotl","","undo","Rotate left 90").getObject());
_ui._add(_rot.getObject(),_tb("rotr","","redo","Rotate right 90").getObject());
_ui._add(_rot.getObject(),_tb("fliph","Flip H","flip","Flip horizontally").getObject());
_ui._add(_rot.getObject(),_tb("flipv","Flip V","flip","Flip vertically").getObject());
_ui._add(_side.getObject(),_rot.getObject());
_lblstraighten = _ui._lbl("Straighten 0 degrees","field-label");
_ui._add(_side.getObject(),_lblstraighten.getObject());
_slstraighten = _newslider("straighten",-45,45,0);
_ui._add(_side.getObject(),_slstraighten.getObject());
_ui._add(_side.getObject(),_ui._lbl("CROP","panel-title").getObject());
_ar = new anywheresoftware.b4j.object.JavaObject();
_ar = _ui._newhbox(0);
// "0" is free and "-1" the preview's own ratio; every key must parse as a number for
// _setaspectbuttons.
_aspectbtn(_ar,"0","Free","seg seg-left");
_aspectbtn(_ar,"0.75","3:4","seg");
_aspectbtn(_ar,"1","1:1","seg");
_aspectbtn(_ar,"1.333333","4:3","seg");
_aspectbtn(_ar,"1.777778","16:9","seg");
_aspectbtn(_ar,"-1","Original","seg seg-right");
_ui._add(_side.getObject(),_ar.getObject());
_lblzoom = _ui._lbl("Zoom 100%","field-label");
_ui._add(_side.getObject(),_lblzoom.getObject());
// The range 50..400 matches the clamp in _synczoom.
_slzoom = _newslider("zoom",50,400,100);
_ui._add(_side.getObject(),_slzoom.getObject());
_note = new anywheresoftware.b4j.objects.LabelWrapper();
_note = _ui._lbl("Over 100 % the picture gets bigger in its frame, under 100 % smaller (its edge colour fills round it).","muted small");
_note.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_side.getObject(),_note.getObject());
_ui._add(_side.getObject(),_tb("resetcrop","Select whole picture","rect","").getObject());
_ui._add(_side.getObject(),_ui._lbl("ADJUST","panel-title").getObject());
_lblbright = _ui._lbl("Brightness 0","field-label");
_ui._add(_side.getObject(),_lblbright.getObject());
_slbright = _newslider("bright",-100,100,0);
_ui._add(_side.getObject(),_slbright.getObject());
_lblcontrast = _ui._lbl("Contrast 0","field-label");
_ui._add(_side.getObject(),_lblcontrast.getObject());
_slcontrast = _newslider("contrast",-100,100,0);
_ui._add(_side.getObject(),_slcontrast.getObject());
_lblclean = _ui._lbl("Clean up 0","field-label");
_ui._add(_side.getObject(),_lblclean.getObject());
_slclean = _newslider("clean",0,100,0);
_ui._add(_side.getObject(),_slclean.getObject());
_lblsharpen = _ui._lbl("Sharpen 0","field-label");
_ui._add(_side.getObject(),_lblsharpen.getObject());
_slsharpen = _newslider("sharpen",0,100,0);
_ui._add(_side.getObject(),_slsharpen.getObject());
_ui._add(_side.getObject(),_tb("crisp","Make crisper","","Clean up 25 + Sharpen 50 - for a soft or grainy photo").getObject());
_ui._add(_side.getObject(),_ui._lbl("BACKGROUND","panel-title").getObject());
_sr = new anywheresoftware.b4j.object.JavaObject();
_sr = _ui._newhbox(8);
_btnwhite = _tb("white","White background","image","Keep the person, make everything else white");
_ui._add(_sr.getObject(),_btnwhite.getObject());
// The Portrait button is only offered when the AI tools are on.
if (_aion) { 
_ui._add(_sr.getObject(),_tb("portrait","Portrait","user","Professional portrait: white background, head and shoulders framed 3:4, tone evened out - the face itself is not changed").getObject());
 };
_ui._add(_side.getObject(),_sr.getObject());
_lblbg = _ui._lbl(BA.ObjectToString(((_aion)?("The person is found by the AI person finder on this PC - the photo never leaves it."):("Works on a plain wall or screen. The AI person finder (any background, and Portrait) is in Settings > AI photo tools."))),"muted small");
_lblbg.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_side.getObject(),_lblbg.getObject());
_outp = new anywheresoftware.b4j.object.JavaObject();
_outp = _ui._newvbox(10);
_ui._add(_outp.getObject(),_ui._lbl("OUTPUT SIZE","panel-title").getObject());
_lblscale = _ui._lbl("Resize 100%","field-label");
_ui._add(_outp.getObject(),_lblscale.getObject());
// Resize percent from 5 to 200; _size_textchanged clamps typed sizes to this range.
_slscale = _newslider("scale",5,200,100);
_ui._add(_outp.getObject(),_slscale.getObject());
_note2 = new anywheresoftware.b4j.objects.LabelWrapper();
_note2 = _ui._lbl("The pixels saved - it doesn't change how big the picture shows on the card. To make it bigger in its frame, use Zoom.","muted small");
_note2.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_outp.getObject(),_note2.getObject());
_sizerow = new anywheresoftware.b4j.object.JavaObject();
_sizerow = _ui._newhbox(8);
// Both size fields raise the same event and are told apart by the tag "w" or "h".
_tfw.Initialize(ba,"size");
_tfw.setTag((Object)("w"));
_tfh.Initialize(ba,"size");
_tfh.setTag((Object)("h"));
_wf = new anywheresoftware.b4j.object.JavaObject();
_wf = _ui._field("Width px",_tfw.getObject());
_hf = new anywheresoftware.b4j.object.JavaObject();
_hf = _ui._field("Height px",_tfh.getObject());
_ui._hgrow(_wf.getObject());
_ui._hgrow(_hf.getObject());
_ui._add(_sizerow.getObject(),_wf.getObject());
_ui._add(_sizerow.getObject(),_hf.getObject());
_ui._add(_outp.getObject(),_sizerow.getObject());
_chkpng.Initialize(ba,"");
_chkpng.setText("Keep transparency (PNG)");
_chkpng.setChecked(_srcalpha);
_ui._add(_outp.getObject(),_chkpng.getObject());
// the output size panel is hidden when an output budget is set
if (anywheresoftware.b4a.keywords.Common.Not(_photomode)) { 
_ui._add(_side.getObject(),_outp.getObject());
 };
_lblinfo = _ui._lbl("","muted small");
_lblinfo.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._add(_side.getObject(),_lblinfo.getObject());
_scroll = new anywheresoftware.b4j.object.JavaObject();
_scroll = _ui._newscroll(_side.getObject());
// The side panel is scrolled and at least 376 px wide.
_ui._prefsize(_scroll.getObject(),376,-1);
_ui._minwidth(_scroll.getObject(),376);
_ui._add(_body.getObject(),_scroll.getObject());
_root.RunMethod("setCenter",new Object[]{(Object)(_body.getObject())});
_ftr = new anywheresoftware.b4j.object.JavaObject();
_ftr = _ui._newhbox(10);
_ui._addclass(_ftr.getObject(),"modal-footer");
_ui._add(_ftr.getObject(),_tb("resetall","Reset all","refresh","btn-ghost").getObject());
_ui._add(_ftr.getObject(),_ui._spacer().getObject());
_ui._add(_ftr.getObject(),_tb("cancel","Cancel","","").getObject());
_ui._add(_ftr.getObject(),_tb("apply","Apply","check","btn-primary").getObject());
_root.RunMethod("setBottom",new Object[]{(Object)(_ftr.getObject())});
_frm.getRootPane().AddNode((javafx.scene.Node)(_root.getObject()),0,0,1060,720);
_ui._anchor(_root.getObject(),0,0,0,0);
_ui._sizelimits(_frm,1060,720);
// Highlights the aspect preset passed to _show before the form appears.
_setaspectbuttons();
_updating = anywheresoftware.b4a.keywords.Common.False;
return "";
}
/**
 * Raised for width and height changes of the canvas stack; it only restarts the timer and returns
 * null to the listener.
 */
public Object  _canvassize_event(String _eventname,Object[] _eventargs) throws Exception{
// restart the timer so the preview is redrawn once resizing settles
_tmrcanvas.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_tmrcanvas.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return null;
}
/**
 * Forces the crop inside the preview and at least 10 px each way; left and top are limited first
 * so right and bottom have room, for example left 595 on a 600 preview becomes 590 and right
 * becomes 600.
 */
public String  _clampcrop() throws Exception{
_cropl = anywheresoftware.b4a.keywords.Common.Max(0,anywheresoftware.b4a.keywords.Common.Min(_cropl,_dispw-10));
_cropt = anywheresoftware.b4a.keywords.Common.Max(0,anywheresoftware.b4a.keywords.Common.Min(_cropt,_disph-10));
_cropr = anywheresoftware.b4a.keywords.Common.Max(_cropl+10,anywheresoftware.b4a.keywords.Common.Min(_cropr,_dispw));
_cropb = anywheresoftware.b4a.keywords.Common.Max(_cropt+10,anywheresoftware.b4a.keywords.Common.Min(_cropb,_disph));
return "";
}
/**
 * Resets every field: empty byte arrays, new unfilled wrappers, zoom marker -1, canvas 600 x 520
 * and handle size 10.
 */
public String  _class_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
_frm = new anywheresoftware.b4j.objects.Form();
_src = new byte[(int) (0)];
;
_result = new byte[(int) (0)];
;
_origw = 0;
_origh = 0;
_srcalpha = false;
_maxout = 0;
_quarterturns = 0;
_straighten = 0;
_fliph = false;
_flipv = false;
_aspect = 0;
_pad = 0;
_photomode = false;
_cropl = 0;
_cropt = 0;
_cropr = 0;
_cropb = 0;
_croppane = new anywheresoftware.b4j.objects.PaneWrapper.ConcretePaneWrapper();
_iv = new anywheresoftware.b4j.objects.ImageViewWrapper();
_dispw = 0;
_disph = 0;
// The arrays get empty wrappers here; _build replaces them with real rectangles.
_masks = new anywheresoftware.b4j.object.JavaObject[(int) (4)];
{
int d0 = _masks.length;
for (int i0 = 0;i0 < d0;i0++) {
_masks[i0] = new anywheresoftware.b4j.object.JavaObject();
}
}
;
_border = new anywheresoftware.b4j.object.JavaObject();
_grid = new anywheresoftware.b4j.object.JavaObject[(int) (4)];
{
int d0 = _grid.length;
for (int i0 = 0;i0 < d0;i0++) {
_grid[i0] = new anywheresoftware.b4j.object.JavaObject();
}
}
;
_handles = new anywheresoftware.b4a.objects.collections.Map();
_dragmode = "";
_dragx = 0;
_dragy = 0;
_sl = 0;
_st = 0;
_sr = 0;
_sb = 0;
_lastcursor = "";
_slstraighten = new anywheresoftware.b4j.objects.SliderWrapper();
_slscale = new anywheresoftware.b4j.objects.SliderWrapper();
_slbright = new anywheresoftware.b4j.objects.SliderWrapper();
_slcontrast = new anywheresoftware.b4j.objects.SliderWrapper();
_slzoom = new anywheresoftware.b4j.objects.SliderWrapper();
_slclean = new anywheresoftware.b4j.objects.SliderWrapper();
_slsharpen = new anywheresoftware.b4j.objects.SliderWrapper();
_tfw = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tfh = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_chkpng = new anywheresoftware.b4j.objects.CheckboxWrapper();
_lblinfo = new anywheresoftware.b4j.objects.LabelWrapper();
_lblstraighten = new anywheresoftware.b4j.objects.LabelWrapper();
_lblscale = new anywheresoftware.b4j.objects.LabelWrapper();
_lblbright = new anywheresoftware.b4j.objects.LabelWrapper();
_lblcontrast = new anywheresoftware.b4j.objects.LabelWrapper();
_lblzoom = new anywheresoftware.b4j.objects.LabelWrapper();
_lblclean = new anywheresoftware.b4j.objects.LabelWrapper();
_lblsharpen = new anywheresoftware.b4j.objects.LabelWrapper();
_aspectbtns = new anywheresoftware.b4a.objects.collections.Map();
_updating = false;
_zoombycode = (double)(-1);
_canvasw = 600;
_canvash = 520;
_canvashost = new anywheresoftware.b4j.object.JavaObject();
_tmrcanvas = new anywheresoftware.b4a.objects.Timer();
_bgwhite = false;
_aion = false;
_btnwhite = new anywheresoftware.b4j.objects.ButtonWrapper();
_lblbg = new anywheresoftware.b4j.objects.LabelWrapper();
_busy = false;
_bycode = new anywheresoftware.b4a.objects.collections.Map();
_hs = (double)(10);
return "";
}
/**
 * Rebuilds the crop from the crop saved at the press plus the pointer offset, in one of three
 * modes: move, new rectangle, or resize by a handle.
 */
public String  _crop_mousedragged(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
if ((_dragmode).equals("")) { 
return "";};
// The pointer is clamped to the preview, so dragging past the edge stops the crop at the edge.
double _x = anywheresoftware.b4a.keywords.Common.Max(0,anywheresoftware.b4a.keywords.Common.Min(_dispw,_e.getX()));
double _y = anywheresoftware.b4a.keywords.Common.Max(0,anywheresoftware.b4a.keywords.Common.Min(_disph,_e.getY()));
double _dx = _x-_dragx;
double _dy = _y-_dragy;
double _nl = 0;
double _nt = 0;
double _nr = 0;
double _nb = 0;
_nl = _sl;
_nt = _st;
_nr = _sr;
_nb = _sb;
double _ar = _effectiveaspect();
// Moving keeps the size and clamps the position; for example a 200 px crop at left 350 in a 600 px
// preview dragged 100 right stops at left 400.
if ((_dragmode).equals("move")) { 
double _w = _sr-_sl;
double _h = _sb-_st;
_nl = anywheresoftware.b4a.keywords.Common.Max(0,anywheresoftware.b4a.keywords.Common.Min(_dispw-_w,_sl+_dx));
_nt = anywheresoftware.b4a.keywords.Common.Max(0,anywheresoftware.b4a.keywords.Common.Min(_disph-_h,_st+_dy));
_nr = _nl+_w;
_nb = _nt+_h;
 }else if((_dragmode).equals("new")) { 
// ignore tiny moves so a plain click does not start a new crop
if (anywheresoftware.b4a.keywords.Common.Abs(_dx)<3 && anywheresoftware.b4a.keywords.Common.Abs(_dy)<3) { 
return "";};
// The new rectangle spans the press point and the pointer in any direction.
_nl = anywheresoftware.b4a.keywords.Common.Min(_dragx,_x);
_nr = anywheresoftware.b4a.keywords.Common.Max(_dragx,_x);
_nt = anywheresoftware.b4a.keywords.Common.Min(_dragy,_y);
_nb = anywheresoftware.b4a.keywords.Common.Max(_dragy,_y);
// With a fixed ratio the height follows the width and grows away from the press row; for example
// ratio 0.75 and width 150 give height 200.
if (_ar>0) { 
double _h = (_nr-_nl)/(double)_ar;
if (_y>=_dragy) { 
_nb = _nt+_h;}
else {
_nt = _nb-_h;};
 };
 }else {
// Each letter in the handle name moves its edge by the offset, so corner handles move two edges.
if (_dragmode.contains("w")) { 
_nl = _sl+_dx;};
if (_dragmode.contains("e")) { 
_nr = _sr+_dx;};
if (_dragmode.contains("n")) { 
_nt = _st+_dy;};
if (_dragmode.contains("s")) { 
_nb = _sb+_dy;};
// A crop squeezed below 10 px is held at 10 by moving the dragged edge back, not the fixed one.
if (_nr-_nl<10) { 
if (_dragmode.contains("w")) { 
_nl = _nr-10;}
else {
_nr = _nl+10;};
 };
if (_nb-_nt<10) { 
if (_dragmode.contains("n")) { 
_nt = _nb-10;}
else {
_nb = _nt+10;};
 };
if (_ar>0) { 
// keep the fixed aspect: edge handles resize around the centre, corners follow the width
if ((_dragmode).equals("n") || (_dragmode).equals("s")) { 
double _w = (_nb-_nt)*_ar;
double _mx = (_sl+_sr)/(double)2;
_nl = _mx-_w/(double)2;
_nr = _mx+_w/(double)2;
 }else if((_dragmode).equals("e") || (_dragmode).equals("w")) { 
double _h = (_nr-_nl)/(double)_ar;
double _my = (_st+_sb)/(double)2;
_nt = _my-_h/(double)2;
_nb = _my+_h/(double)2;
 }else {
double _h = (_nr-_nl)/(double)_ar;
if (_dragmode.contains("n")) { 
_nt = _nb-_h;}
else {
_nb = _nt+_h;};
 };
 };
 };
// a fixed-aspect crop that would leave the picture is rejected
if (_ar>0 && (_dragmode).equals("move") == false) { 
if (_nl<-0.5 || _nt<-0.5 || _nr>_dispw+0.5 || _nb>_disph+0.5) { 
return "";};
 };
// Free crops are clipped to the preview here.
_cropl = anywheresoftware.b4a.keywords.Common.Max(0,_nl);
_cropt = anywheresoftware.b4a.keywords.Common.Max(0,_nt);
_cropr = anywheresoftware.b4a.keywords.Common.Min(_dispw,_nr);
_cropb = anywheresoftware.b4a.keywords.Common.Min(_disph,_nb);
// Crops clipped below 10 px each way are not redrawn.
if (_cropr-_cropl<10 || _cropb-_cropt<10) { 
return "";};
_drawcrop();
return "";
}
/**
 * Shows a cursor for what a press would do; opposite corners and opposite edges share one resize
 * cursor, and outside the crop the cursor is a crosshair.
 */
public String  _crop_mousemoved(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
String _h = _handleat(_e.getX(),_e.getY());
String _c = "CROSSHAIR";
switch (BA.switchObjectToInt(_h,"nw","se","ne","sw","n","s","e","w","move")) {
case 0:
case 1: {
_c = "NW_RESIZE";
 break; }
case 2:
case 3: {
_c = "NE_RESIZE";
 break; }
case 4:
case 5: {
_c = "N_RESIZE";
 break; }
case 6:
case 7: {
_c = "E_RESIZE";
 break; }
case 8: {
_c = "MOVE";
 break; }
}
;
if ((_c).equals(_lastcursor) == false) { 
_lastcursor = _c;
_ui._j(_croppane.getObject()).RunMethod("setCursor",new Object[]{_ui._enumvalue("javafx.scene.Cursor",_c)});
 };
return "";
}
/**
 * Starts a drag: an empty hit means a new crop is drawn, and the current crop is saved as the
 * start for the drag steps.
 */
public String  _crop_mousepressed(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
_dragx = anywheresoftware.b4a.keywords.Common.Max(0,anywheresoftware.b4a.keywords.Common.Min(_dispw,_e.getX()));
_dragy = anywheresoftware.b4a.keywords.Common.Max(0,anywheresoftware.b4a.keywords.Common.Min(_disph,_e.getY()));
_dragmode = _handleat(_dragx,_dragy);
if ((_dragmode).equals("")) { 
_dragmode = "new";};
_sl = _cropl;
_st = _cropt;
_sr = _cropr;
_sb = _cropb;
return "";
}
/**
 * Ends the drag, so later drag events return at once until the next press.
 */
public String  _crop_mousereleased(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
_dragmode = "";
return "";
}
/**
 * Converts the crop to source-scale pixels of the rotated, padded picture: the crop's fraction of
 * the preview times the full size; for example 300 of 600 preview px on a 4000 px wide picture
 * gives 2000.
 */
public int[]  _cropfull() throws Exception{
double[] _full = null;
int[] _out = null;
_full = _rotatedfull();
_out = new int[(int) (2)];
;
_out[(int) (0)] = (int) (anywheresoftware.b4a.keywords.Common.Max(1,anywheresoftware.b4a.keywords.Common.Round((_cropr-_cropl)/(double)_dispw*_full[(int) (0)])));
_out[(int) (1)] = (int) (anywheresoftware.b4a.keywords.Common.Max(1,anywheresoftware.b4a.keywords.Common.Round((_cropb-_cropt)/(double)_disph*_full[(int) (1)])));
return _out;
}
/**
 * Places the masks, border, grid and handles for the current crop, then resyncs the zoom slider
 * and the size readout.
 */
public String  _drawcrop() throws Exception{
// Top and bottom masks span the full width; the side masks only span the crop's height, so no two
// masks overlap.
_setrect(_masks[(int) (0)],0,0,_dispw,_cropt);
_setrect(_masks[(int) (1)],0,_cropb,_dispw,_disph-_cropb);
_setrect(_masks[(int) (2)],0,_cropt,_cropl,_cropb-_cropt);
_setrect(_masks[(int) (3)],_cropr,_cropt,_dispw-_cropr,_cropb-_cropt);
_setrect(_border,_cropl,_cropt,_cropr-_cropl,_cropb-_cropt);
double _cw = (_cropr-_cropl)/(double)3;
double _ch = (_cropb-_cropt)/(double)3;
// Grid lines are rectangles 0.01 px thick; their stroke gives them a visible width.
_setrect(_grid[(int) (0)],_cropl+_cw,_cropt,0.01,_cropb-_cropt);
_setrect(_grid[(int) (1)],_cropl+_cw*2,_cropt,0.01,_cropb-_cropt);
_setrect(_grid[(int) (2)],_cropl,_cropt+_ch,_cropr-_cropl,0.01);
_setrect(_grid[(int) (3)],_cropl,_cropt+_ch*2,_cropr-_cropl,0.01);
double _cx = (_cropl+_cropr)/(double)2;
double _cy = (_cropt+_cropb)/(double)2;
_placehandle("nw",_cropl,_cropt);
_placehandle("n",_cx,_cropt);
_placehandle("ne",_cropr,_cropt);
_placehandle("e",_cropr,_cy);
_placehandle("se",_cropr,_cropb);
_placehandle("s",_cx,_cropb);
_placehandle("sw",_cropl,_cropb);
_placehandle("w",_cropl,_cy);
_synczoom();
_updateinfo();
return "";
}
/**
 * Handles every button made with the "ed" event; a resumable sub lets slow actions sleep before
 * running.
 */
public void  _ed_click() throws Exception{
ResumableSub_ed_Click rsub = new ResumableSub_ed_Click(this);
rsub.resume(ba, null);
}
/**
 * State 0 runs the click; states 1, 2 and 3 run after the 40 ms sleep for white background,
 * portrait and apply.
 */
public static class ResumableSub_ed_Click extends BA.ResumableSub {
public ResumableSub_ed_Click(com.elranex.garmedor.imageeditor parent) {
this.parent = parent;
}
com.elranex.garmedor.imageeditor parent;
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
String _tag = "";

@Override
public void resume(BA ba, Object[] result) throws Exception{
while (true) {
switch (state) {
case -1:
return;
case 0: {
state = -1;
// one slow preview at a time
if (parent._busy) { 
return;};
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
// The clicked button comes from Sender; its tag selects the action.
_b = (anywheresoftware.b4j.objects.ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (javafx.scene.control.Button)(anywheresoftware.b4a.keywords.Common.Sender(ba)));
_tag = BA.ObjectToString(_b.getTag());
// Aspect buttons carry the value after the 7-character prefix, for example "aspect:1.333333" gives
// 1.333333; the crop is refitted to the largest centred box of that ratio.
if (_tag.startsWith("aspect:")) { 
parent._aspect = (double)(Double.parseDouble(_tag.substring((int) (7))));
parent._setaspectbuttons();
parent._fitaspectcrop();
parent._drawcrop();
return;
 };
switch (BA.switchObjectToInt(_tag,"rotl","rotr","fliph","flipv","crisp","resetcrop","white","portrait","resetall","cancel","apply")) {
case 0: {
// Adding 3 modulo 4 turns left without going negative: 0 becomes 3.
parent._quarterturns = (int) ((parent._quarterturns+3)%4);
// A turn changes the preview's shape, so the crop is refitted; flips keep the proportional crop.
parent._renderpreview(anywheresoftware.b4a.keywords.Common.True);
 break; }
case 1: {
parent._quarterturns = (int) ((parent._quarterturns+1)%4);
parent._renderpreview(anywheresoftware.b4a.keywords.Common.True);
 break; }
case 2: {
parent._fliph = anywheresoftware.b4a.keywords.Common.Not(parent._fliph);
parent._renderpreview(anywheresoftware.b4a.keywords.Common.False);
 break; }
case 3: {
parent._flipv = anywheresoftware.b4a.keywords.Common.Not(parent._flipv);
parent._renderpreview(anywheresoftware.b4a.keywords.Common.False);
 break; }
case 4: {
// _updating blocks both slider events so only one render runs; the labels are then set by hand.
parent._updating = anywheresoftware.b4a.keywords.Common.True;
parent._slclean.setValue(25);
parent._slsharpen.setValue(50);
parent._updating = anywheresoftware.b4a.keywords.Common.False;
parent._lblclean.setText("Clean up 25");
parent._lblsharpen.setText("Sharpen 50");
parent._renderpreview(anywheresoftware.b4a.keywords.Common.False);
 break; }
case 5: {
parent._aspect = (double)(0);
parent._setaspectbuttons();
// With padding from a zoom under 100%, removing it changes the preview, so it is re-rendered with
// a refitted crop; otherwise the crop is refitted directly.
if (parent._pad>0) { 
parent._pad = (double)(0);
parent._renderpreview(anywheresoftware.b4a.keywords.Common.True);}
else {
parent._fitaspectcrop();
parent._drawcrop();};
 break; }
case 6: {
// Turning white on takes the slow path after the sleep; turning it off renders at once.
parent._bgwhite = anywheresoftware.b4a.keywords.Common.Not(parent._bgwhite);
parent._ui._setclass(parent._btnwhite.getObject(),"toggle-on",parent._bgwhite);
if (parent._bgwhite) { 
parent._busy = anywheresoftware.b4a.keywords.Common.True;
parent._lblbg.setText("Finding the person...");
// let the note paint before the slow render
anywheresoftware.b4a.keywords.Common.Sleep(ba,this,(int) (40));
// Continues in state 1 after the sleep.
state = 1;
return;
 }else {
parent._renderpreview(anywheresoftware.b4a.keywords.Common.False);
parent._lblbg.setText("White background off.");
 };
 break; }
case 7: {
parent._busy = anywheresoftware.b4a.keywords.Common.True;
parent._lblbg.setText("Finding the person and framing the portrait...");
anywheresoftware.b4a.keywords.Common.Sleep(ba,this,(int) (40));
state = 2;
return; }
case 8: {
// Resets rotation, flips, padding, background and all sliders, leaving the aspect choice; the
// straighten field and labels are set by hand because the slider events are suppressed.
parent._quarterturns = (int) (0);
parent._fliph = anywheresoftware.b4a.keywords.Common.False;
parent._flipv = anywheresoftware.b4a.keywords.Common.False;
parent._pad = (double)(0);
parent._bgwhite = anywheresoftware.b4a.keywords.Common.False;
parent._ui._setclass(parent._btnwhite.getObject(),"toggle-on",anywheresoftware.b4a.keywords.Common.False);
parent._updating = anywheresoftware.b4a.keywords.Common.True;
parent._slstraighten.setValue((double)(0));
parent._slbright.setValue((double)(0));
parent._slcontrast.setValue((double)(0));
parent._slscale.setValue(100);
parent._slclean.setValue((double)(0));
parent._slsharpen.setValue((double)(0));
parent._updating = anywheresoftware.b4a.keywords.Common.False;
parent._lblclean.setText("Clean up 0");
parent._lblsharpen.setText("Sharpen 0");
parent._straighten = (double)(0);
parent._lblstraighten.setText("Straighten 0 degrees");
parent._lblbright.setText("Brightness 0");
parent._lblcontrast.setText("Contrast 0");
parent._renderpreview(anywheresoftware.b4a.keywords.Common.True);
 break; }
case 9: {
// Closing without Apply leaves _result empty.
parent._frm.Close();
 break; }
case 10: {
// The saving note is painted during the sleep before the slow final edit.
parent._busy = anywheresoftware.b4a.keywords.Common.True;
parent._lblinfo.setText("Saving the picture...");
anywheresoftware.b4a.keywords.Common.Sleep(ba,this,(int) (40));
state = 3;
return; }
}
;
// Every state sets -1 first, so continuing returns from the resumable sub.
continue; }
case 1: {
state = -1;
// After the white render, the engine's note may turn the toggle back off.
parent._renderpreview(anywheresoftware.b4a.keywords.Common.False);
parent._busy = anywheresoftware.b4a.keywords.Common.False;
parent._showbgnote("White background on - the person is kept, everything else is white.");
continue; }
case 2: {
state = -1;
parent._makeportrait();
parent._busy = anywheresoftware.b4a.keywords.Common.False;
continue; }
case 3: {
state = -1;
// Apply closes the form only when the edit succeeds.
parent._applyedit();
parent._busy = anywheresoftware.b4a.keywords.Common.False;
continue; }
}
}
}
}
/**
 * Returns the crop ratio width/height to enforce, or 0 or less for free.
 */
public double  _effectiveaspect() throws Exception{
// -1 means the aspect of the preview itself
if (_aspect==-1) { 
// For example a 600 x 450 preview gives 1.333.
return _dispw/(double)_disph;};
return _aspect;
}
/**
 * Sets the crop to the largest box of the enforced ratio centred in the preview; for example ratio
 * 1 in a 600 x 450 preview gives 450 x 450 starting at left 75.
 */
public String  _fitaspectcrop() throws Exception{
double _ar = 0;
_ar = _effectiveaspect();
// free aspect selects the whole preview
if (_ar<=0) { 
_cropl = 0;
_cropt = 0;
_cropr = _dispw;
_cropb = _disph;
return "";
 };
double _w = _dispw;
double _h = _w/(double)_ar;
if (_h>_disph) { 
_h = _disph;
_w = _h*_ar;};
_cropl = (_dispw-_w)/(double)2;
_cropt = (_disph-_h)/(double)2;
_cropr = _cropl+_w;
_cropb = _cropt+_h;
return "";
}
/**
 * Returns the largest box of the crop's ratio that fits the preview; _synczoom and _applyzoom
 * treat it as 100% zoom. In free mode the crop's own ratio is used, with the height floored at 1
 * to avoid dividing by zero.
 */
public double[]  _fullbox() throws Exception{
double _ar = 0;
_ar = _effectiveaspect();
if (_ar<=0) { 
_ar = (_cropr-_cropl)/(double)anywheresoftware.b4a.keywords.Common.Max(1,_cropb-_cropt);};
double _w = _dispw;
double _h = _w/(double)_ar;
if (_h>_disph) { 
_h = _disph;
_w = _h*_ar;};
return new double[]{_w,_h};
}
public String  _handleat(double _x,double _y) throws Exception{
// name of the handle under the point, "move" inside the crop, "" outside
double _hs = this._hs;
double _mx = (_cropl+_cropr)/(double)2;
double _my = (_cropt+_cropb)/(double)2;
boolean _l = anywheresoftware.b4a.keywords.Common.Abs(_x-_cropl)<=_hs;
boolean _r = anywheresoftware.b4a.keywords.Common.Abs(_x-_cropr)<=_hs;
boolean _t = anywheresoftware.b4a.keywords.Common.Abs(_y-_cropt)<=_hs;
boolean _b = anywheresoftware.b4a.keywords.Common.Abs(_y-_cropb)<=_hs;
if (_t && _l) { 
return "nw";};
if (_t && _r) { 
return "ne";};
if (_b && _l) { 
return "sw";};
if (_b && _r) { 
return "se";};
if (_t && anywheresoftware.b4a.keywords.Common.Abs(_x-_mx)<=_hs) { 
return "n";};
if (_b && anywheresoftware.b4a.keywords.Common.Abs(_x-_mx)<=_hs) { 
return "s";};
if (_l && anywheresoftware.b4a.keywords.Common.Abs(_y-_my)<=_hs) { 
return "w";};
if (_r && anywheresoftware.b4a.keywords.Common.Abs(_y-_my)<=_hs) { 
return "e";};
// Strictly inside the crop counts as a move.
if (_x>_cropl && _x<_cropr && _y>_cropt && _y<_cropb) { 
return "move";};
return "";
}
/**
 * Asks the node for isFocused, used to tell typing apart from text set by code.
 */
public boolean  _hasfocus(Object _n) throws Exception{
anywheresoftware.b4j.object.JavaObject _j = null;
_j = new anywheresoftware.b4j.object.JavaObject();
_j = _ui._j(_n);
return BA.ObjectToBoolean(_j.RunMethod("isFocused",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
}
/**
 * Runs the field reset, then makes the three maps ready for Put and Get.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
_handles.Initialize();
_aspectbtns.Initialize();
_bycode.Initialize();
return "";
}
/**
 * Asks the engine for a portrait frame; on success it switches on white background, sets 3:4,
 * takes brightness and contrast from the reply, lifts clean up and sharpen to at least 15 and 35,
 * renders and applies the suggested crop.
 */
public String  _makeportrait() throws Exception{
String _r = "";
String[] _p = null;
_r = BA.ObjectToString(_main._eng.RunMethod("portraitSuggest",new Object[]{(Object)(_src),_opts(anywheresoftware.b4a.keywords.Common.True).getObject(),(Object)(800)}));
// reply: ok|x|y|w|h|brightness|contrast, otherwise a status and a reason
_p = anywheresoftware.b4a.keywords.Common.Regex.Split("\\|",_r);
// On a failed reply the label shows the second field, or the whole reply when it has none, and
// nothing else changes.
if (_p.length<7 || (_p[(int) (0)]).equals("ok") == false) { 
if (_p.length>1) { 
_lblbg.setText("Portrait: "+_p[(int) (1)]+".");}
else {
_lblbg.setText("Portrait: "+_r);};
return "";
 };
_bgwhite = anywheresoftware.b4a.keywords.Common.True;
_ui._setclass(_btnwhite.getObject(),"toggle-on",anywheresoftware.b4a.keywords.Common.True);
_pad = (double)(0);
_aspect = 0.75;
_setaspectbuttons();
double _br = (double)(Double.parseDouble(_p[(int) (5)]));
double _co = (double)(Double.parseDouble(_p[(int) (6)]));
// _setslider records each value so its change event does not start its own render; one render
// follows below.
_setslider(_slbright,_br);
_setslider(_slcontrast,_co);
_setslider(_slclean,anywheresoftware.b4a.keywords.Common.Max(_slclean.getValue(),15));
_setslider(_slsharpen,anywheresoftware.b4a.keywords.Common.Max(_slsharpen.getValue(),35));
_lblbright.setText("Brightness "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_br)));
_lblcontrast.setText("Contrast "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_co)));
_lblclean.setText("Clean up "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_slclean.getValue())));
_lblsharpen.setText("Sharpen "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_slsharpen.getValue())));
// The render comes before the crop, because it sets the preview size the crop fractions are scaled
// by.
_renderpreview(anywheresoftware.b4a.keywords.Common.True);
// Fields 1 to 4 are fractions of the preview; for example 0.2 on a 600 px wide preview puts the
// left at 120.
_cropl = Double.parseDouble(_p[(int) (1)])*_dispw;
_cropt = Double.parseDouble(_p[(int) (2)])*_disph;
_cropr = _cropl+Double.parseDouble(_p[(int) (3)])*_dispw;
_cropb = _cropt+Double.parseDouble(_p[(int) (4)])*_disph;
_clampcrop();
_drawcrop();
_showbgnote("Professional portrait: white background, head and shoulders framed, tone evened out - change anything you like, then Apply. The face itself is not changed.");
return "";
}
/**
 * Sliders share the "sl" event and are told apart by tag in _sl_valuechange.
 */
public anywheresoftware.b4j.objects.SliderWrapper  _newslider(String _tag,double _a,double _b,double _v) throws Exception{
anywheresoftware.b4j.objects.SliderWrapper _s = null;
_s = new anywheresoftware.b4j.objects.SliderWrapper();
_s.Initialize(ba,"sl");
_s.setTag((Object)(_tag));
_s.setMinValue(_a);
_s.setMaxValue(_b);
_s.setValue(_v);
_ui._maxwidthinfinite(_s.getObject());
return _s;
}
/**
 * Builds the option map for the engine; rotate is quarter turns times 90 plus straighten, for
 * example 1 turn and -3.5 give 86.5, and slider values are rounded.
 */
public anywheresoftware.b4a.objects.collections.Map  _opts(boolean _forpreview) throws Exception{
anywheresoftware.b4a.objects.collections.Map _m = null;
int[] _o = null;
_m = new anywheresoftware.b4a.objects.collections.Map();
_m = anywheresoftware.b4a.keywords.Common.createMap(new Object[] {(Object)("rotate"),(Object)(_quarterturns*90+_straighten),(Object)("flipH"),(Object)(_fliph),(Object)("flipV"),(Object)(_flipv),(Object)("pad"),(Object)(_pad),(Object)("brightness"),(Object)(anywheresoftware.b4a.keywords.Common.Round(_slbright.getValue())),(Object)("contrast"),(Object)(anywheresoftware.b4a.keywords.Common.Round(_slcontrast.getValue())),(Object)("denoise"),(Object)(anywheresoftware.b4a.keywords.Common.Round(_slclean.getValue())),(Object)("sharpen"),(Object)(anywheresoftware.b4a.keywords.Common.Round(_slsharpen.getValue())),(Object)("bg"),(Object)((_bgwhite?"white":"")),(Object)("bgMode"),(Object)((_aion?"ai":"plain"))});
// the preview is rendered uncropped; the final edit also gets crop, size and format
if (_forpreview==anywheresoftware.b4a.keywords.Common.False) { 
// Crop as fractions of the preview, for example a left of 150 in 600 px gives 0.25.
_m.Put((Object)("cx"),(Object)(_cropl/(double)_dispw));
_m.Put((Object)("cy"),(Object)(_cropt/(double)_disph));
_m.Put((Object)("cw"),(Object)((_cropr-_cropl)/(double)_dispw));
_m.Put((Object)("ch"),(Object)((_cropb-_cropt)/(double)_disph));
_o = _outputsize();
_m.Put((Object)("outW"),(Object)(_o[(int) (0)]));
_m.Put((Object)("outH"),(Object)(_o[(int) (1)]));
_m.Put((Object)("format"),(Object)(((_chkpng.getChecked())?("png"):("jpg"))));
 };
return _m;
}
/**
 * Applies the resize percent to the crop size, at least 1 px each way; for example 2000 x 1500 at
 * 50% gives 1000 x 750.
 */
public int[]  _outputsize() throws Exception{
int[] _c = null;
double _p = 0;
int[] _out = null;
_c = _cropfull();
_p = _slscale.getValue()/(double)100;
_out = new int[(int) (2)];
;
_out[(int) (0)] = (int) (anywheresoftware.b4a.keywords.Common.Max(1,anywheresoftware.b4a.keywords.Common.Round(_c[(int) (0)]*_p)));
_out[(int) (1)] = (int) (anywheresoftware.b4a.keywords.Common.Max(1,anywheresoftware.b4a.keywords.Common.Round(_c[(int) (1)]*_p)));
return _out;
}
/**
 * Centres a square of the handle size on the point.
 */
public String  _placehandle(String _k,double _x,double _y) throws Exception{
_setrect((anywheresoftware.b4j.object.JavaObject) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.object.JavaObject(), _handles.Get((Object)(_k))),_x-_hs/(double)2,_y-_hs/(double)2,_hs,_hs);
return "";
}
/**
 * Renders the preview through the engine and refits it to the canvas; with resetcrop the crop is
 * refitted to the aspect, otherwise it keeps the same fractions of the preview.
 */
public String  _renderpreview(boolean _resetcrop) throws Exception{
Object _img = null;
int _vw = 0;
int _vh = 0;
// remember the crop relative to the old preview size
double _ca = 0;
double _cb = 0;
double _cc = 0;
double _cd = 0;
// Before the first render the size is 0, so the fractions stay 0; that render resets the crop.
if (_dispw>0 && _disph>0) { 
_ca = _cropl/(double)_dispw;
_cb = _cropt/(double)_disph;
_cc = _cropr/(double)_dispw;
_cd = _cropb/(double)_disph;
 };
_img = _main._eng.RunMethod("editPreviewFx",new Object[]{(Object)(_src),_opts(anywheresoftware.b4a.keywords.Common.True).getObject(),(Object)(800)});
// The engine's last render size gives the pixel size of the preview just made.
_vw = (int)(BA.ObjectToNumber(_main._eng.RunMethod("lastWidth",(Object[])(anywheresoftware.b4a.keywords.Common.Null))));
_vh = (int)(BA.ObjectToNumber(_main._eng.RunMethod("lastHeight",(Object[])(anywheresoftware.b4a.keywords.Common.Null))));
// Scale to fit both ways; for example 800 x 600 in a 600 x 520 canvas gives 0.75 and 600 x 450,
// and 200 x 150 would give 3, cut to 2 below.
double _dw = anywheresoftware.b4a.keywords.Common.Min(_canvasw/(double)_vw,_canvash/(double)_vh);
// upscale at most 2x
_dw = anywheresoftware.b4a.keywords.Common.Min(2,_dw);
_dispw = _vw*_dw;
_disph = _vh*_dw;
_ui._j(_iv.getObject()).RunMethod("setImage",new Object[]{_img});
_ui._fitimageview(_iv,_dispw,_disph);
// Without the ratio lock the image fills the preview size exactly, so crop coordinates match the
// picture.
_ui._j(_iv.getObject()).RunMethod("setPreserveRatio",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.False)});
// Fixing the pane to the preview size makes mouse coordinates equal preview coordinates.
_ui._j(_croppane.getObject()).RunMethod("setMinSize",new Object[]{(Object)(_dispw),(Object)(_disph)});
_ui._j(_croppane.getObject()).RunMethod("setMaxSize",new Object[]{(Object)(_dispw),(Object)(_disph)});
_ui._j(_croppane.getObject()).RunMethod("setPrefSize",new Object[]{(Object)(_dispw),(Object)(_disph)});
if (_resetcrop) { 
_fitaspectcrop();
 }else {
_cropl = _ca*_dispw;
_cropt = _cb*_disph;
_cropr = _cc*_dispw;
_cropb = _cd*_disph;
_clampcrop();
 };
_drawcrop();
return "";
}
/**
 * Returns the bounding box of the rotated picture grown by the padding; for example 4000 x 3000 at
 * 30 degrees gives about 4964 x 4598, and at 90 degrees 3000 x 4000.
 */
public double[]  _rotatedfull() throws Exception{
double _a = 0;
double _fw = 0;
double _fh = 0;
// size of the rotated (and padded) picture in source pixels
_a = _quarterturns*90+_straighten;
_fw = ((_origw*anywheresoftware.b4a.keywords.Common.Abs(anywheresoftware.b4a.keywords.Common.CosD(_a))+_origh*anywheresoftware.b4a.keywords.Common.Abs(anywheresoftware.b4a.keywords.Common.SinD(_a)))*(1+2*_pad));
_fh = ((_origw*anywheresoftware.b4a.keywords.Common.Abs(anywheresoftware.b4a.keywords.Common.SinD(_a))+_origh*anywheresoftware.b4a.keywords.Common.Abs(anywheresoftware.b4a.keywords.Common.CosD(_a)))*(1+2*_pad));
return new double[]{_fw,_fh};
}
/**
 * Highlights the button whose value is within 0.001 of the current aspect and clears the others,
 * so 1.333333 matches the 4:3 button.
 */
public String  _setaspectbuttons() throws Exception{
anywheresoftware.b4a.BA.IterableList _keys;
int _index;
int _count;
String _k = "";
_keys = _aspectbtns.Keys();
_index = 0;
_count = _keys.getSize();
for (; _index < _count;_index++){
_k = BA.ObjectToString(_keys.Get(_index));
double _v = (double)(Double.parseDouble(_k));
_ui._setclass(_aspectbtns.Get((Object)(_k)),"toggle-on",anywheresoftware.b4a.keywords.Common.Abs(_v-_aspect)<0.001);
 }
;
return "";
}
/**
 * Negative sizes become 0, for example the mask above a crop that starts at the top.
 */
public String  _setrect(anywheresoftware.b4j.object.JavaObject _n,double _x,double _y,double _w,double _h) throws Exception{
_n.RunMethod("setX",new Object[]{(Object)(_x)});
_n.RunMethod("setY",new Object[]{(Object)(_y)});
_n.RunMethod("setWidth",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.Max(0,_w))});
_n.RunMethod("setHeight",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.Max(0,_h))});
return "";
}
/**
 * Sets a slider by code; an unchanged value returns first, since no change event would come to
 * consume a recorded entry.
 */
public String  _setslider(anywheresoftware.b4j.objects.SliderWrapper _s,double _v) throws Exception{
if (anywheresoftware.b4a.keywords.Common.Abs(_s.getValue()-_v)<0.0001) { 
return "";};
// remember the value so the change event it causes is ignored
_bycode.Put(_s.getTag(),(Object)(_v));
// The change handler ignores this value either while _updating is set or by matching the recorded
// entry.
_updating = anywheresoftware.b4a.keywords.Common.True;
_s.setValue(_v);
_updating = anywheresoftware.b4a.keywords.Common.False;
return "";
}
/**
 * Below 100% the picture is padded by (100/z - 1)/2 per side, up to 0.5, for example 80% gives
 * 0.125; at 100% or more the padding is 0 and the crop shrinks instead.
 */
public String  _setzoom(double _z) throws Exception{
double _np = 0;
// under 100% the picture is padded instead of cropped
_np = 0;
if (_z<100) { 
_np = anywheresoftware.b4a.keywords.Common.Min(0.5,(100/(double)_z-1)/(double)2);};
// The preview is only re-rendered when the padding really changes, and then with a refitted crop.
if (anywheresoftware.b4a.keywords.Common.Abs(_np-_pad)>0.0005) { 
_pad = _np;
_renderpreview(anywheresoftware.b4a.keywords.Common.True);
 };
if (_z>=100) { 
_applyzoom(_z);};
return "";
}
/**
 * Makes a rectangle styled by CSS: an empty fill becomes transparent and the stroke is only set
 * when given. It ignores the mouse so the crop pane does the hit testing.
 */
public anywheresoftware.b4j.object.JavaObject  _shape(String _fill,String _stroke,double _w) throws Exception{
anywheresoftware.b4j.object.JavaObject _r = null;
String _s = "";
_r = new anywheresoftware.b4j.object.JavaObject();
_r.InitializeNewInstance("javafx.scene.shape.Rectangle",(Object[])(anywheresoftware.b4a.keywords.Common.Null));
_s = "-fx-fill: "+BA.ObjectToString((((_fill).equals("")) ? ("transparent") : (_fill)))+";";
if ((_stroke).equals("") == false) { 
_s = _s+" -fx-stroke: "+_stroke+"; -fx-stroke-width: "+BA.NumberToString(_w)+";";};
_r.RunMethod("setStyle",new Object[]{(Object)(_s)});
_r.RunMethod("setMouseTransparent",new Object[]{(Object)(anywheresoftware.b4a.keywords.Common.True)});
return _r;
}
/**
 * Edits the bytes in the modal form and returns the result, or an empty array for empty input, an
 * unreadable picture, Cancel or test mode. The preset aspect uses the same coding as _aspect, and
 * a cap above 0 limits the output and hides the size panel.
 */
public byte[]  _show(anywheresoftware.b4j.objects.Form _owner,byte[] _bytes,double _presetaspect,int _outcap,String _title) throws Exception{
String _info = "";
String[] _p = null;
dialog _d = null;
_result = new byte[]{};
if (_bytes== null || _bytes.length==0) { 
return _result;};
// An empty info reply means the engine cannot read the bytes; an alert is shown instead of the
// editor.
_info = BA.ObjectToString(_main._eng.RunMethod("imageInfo",new Object[]{(Object)(_bytes)}));
if ((_info).equals("")) { 
_d = new dialog();
_d._initialize(ba,"Edit picture","",460);
_d._setownerform(_owner);
_d._alert("That file is not a picture the editor can open (use PNG, JPG, GIF or BMP).");
return _result;
 };
// info: width|height|has alpha
_p = anywheresoftware.b4a.keywords.Common.Regex.Split("\\|",_info);
_origw = (int)(Double.parseDouble(_p[(int) (0)]));
_origh = (int)(Double.parseDouble(_p[(int) (1)]));
_srcalpha = anywheresoftware.b4a.keywords.Common.False;
if ((_p[(int) (2)]).equals("1")) { 
_srcalpha = anywheresoftware.b4a.keywords.Common.True;};
_src = _bytes;
_maxout = _outcap;
_photomode = (_outcap>0);
// The setting defaults to "1", and the engine must also report the AI tools available.
_aion = ((_db._getsetting("AiPhotoTools","1")).equals("1"));
if (_aion) { 
_aion = BA.ObjectToBoolean(_main._eng.RunMethod("aiPhotoAvailable",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));};
_aspect = _presetaspect;
// The form is built before the render because the render reads the sliders and fills the image
// view.
_build(_owner,_title);
_renderpreview(anywheresoftware.b4a.keywords.Common.True);
if (_main._testmode) { 
return _result;};
// The main window overlay is shown only while the modal form is open.
_main._setoverlay(anywheresoftware.b4a.keywords.Common.True);
_frm.ShowAndWait();
_main._setoverlay(anywheresoftware.b4a.keywords.Common.False);
return _result;
}
/**
 * Shows the engine's note about the last background render, or the fallback when there is none; a
 * note ending in "unchanged." also turns the white toggle off.
 */
public String  _showbgnote(String _fallback) throws Exception{
String _n = "";
_n = BA.ObjectToString(_main._eng.RunMethod("editNote",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
if ((_n).equals("")) { 
_lblbg.setText(_fallback);
 }else {
_lblbg.setText(_n);
if (_n.endsWith("unchanged.")) { 
_bgwhite = anywheresoftware.b4a.keywords.Common.False;
_ui._setclass(_btnwhite.getObject(),"toggle-on",anywheresoftware.b4a.keywords.Common.False);
 };
 };
return "";
}
/**
 * When a width or height is typed, sets the resize percent so that side matches and fills in the
 * other side; for example on a 2000 x 1500 crop, width 500 gives 25% and height 375.
 */
public String  _size_textchanged(String _old,String _new) throws Exception{
anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper _tf = null;
double _v = 0;
int[] _c = null;
double _p = 0;
int[] _o = null;
if (_updating) { 
return "";};
_tf = new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper();
_tf = (anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.TextInputControlWrapper.TextFieldWrapper(), (javafx.scene.control.TextField)(anywheresoftware.b4a.keywords.Common.Sender(ba)));
// only react to typing, not to text set by code
if (_hasfocus((_tf.getObject()))==anywheresoftware.b4a.keywords.Common.False) { 
return "";};
if (anywheresoftware.b4a.keywords.Common.Not(anywheresoftware.b4a.keywords.Common.IsNumber(_new))) { 
return "";};
_v = (double)(Double.parseDouble(_new));
// Values under 1 px are ignored.
if (_v<1) { 
return "";};
_c = _cropfull();
_p = 0;
if ((_tf.getTag()).equals((Object)("w"))) { 
_p = _v/(double)_c[(int) (0)]*100;}
else {
_p = _v/(double)_c[(int) (1)]*100;};
// The percent is held to the slider range, so 5000 on a 2000 px crop gives 200%, not 250%.
_p = anywheresoftware.b4a.keywords.Common.Max(_slscale.getMinValue(),anywheresoftware.b4a.keywords.Common.Min(_slscale.getMaxValue(),_p));
_updating = anywheresoftware.b4a.keywords.Common.True;
_slscale.setValue(_p);
_updating = anywheresoftware.b4a.keywords.Common.False;
_lblscale.setText("Resize "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_p))+"%");
_o = _outputsize();
// _updating makes the other field's change return at once.
_updating = anywheresoftware.b4a.keywords.Common.True;
if ((_tf.getTag()).equals((Object)("w"))) { 
_tfh.setText(BA.NumberToString(_o[(int) (1)]));}
else {
_tfw.setText(BA.NumberToString(_o[(int) (0)]));};
_updating = anywheresoftware.b4a.keywords.Common.False;
return "";
}
/**
 * Shared handler for every slider; it filters out changes made by code, then renders or updates
 * the readout depending on the tag.
 */
public String  _sl_valuechange(double _value) throws Exception{
anywheresoftware.b4j.objects.SliderWrapper _s = null;
String _tag = "";
double _b = 0;
if (_updating) { 
return "";};
_s = new anywheresoftware.b4j.objects.SliderWrapper();
_s = (anywheresoftware.b4j.objects.SliderWrapper) AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.SliderWrapper(), (javafx.scene.control.Slider)(anywheresoftware.b4a.keywords.Common.Sender(ba)));
// stale event: the slider has already moved on
if (anywheresoftware.b4a.keywords.Common.Abs(_value-_s.getValue())>0.0001) { 
return "";};
_tag = BA.ObjectToString(_s.getTag());
// zoom slider moved by SyncZoom
if ((_tag).equals("zoom")) { 
if (anywheresoftware.b4a.keywords.Common.Abs(_value-_zoombycode)<0.0001) { 
_zoombycode = (double)(-1);
return "";};
 };
// value set by SetSlider
if (_bycode.ContainsKey((Object)(_tag))) { 
_b = BA.ObjectToNumber(_bycode.Get((Object)(_tag)));
_bycode.Remove((Object)(_tag));
if (anywheresoftware.b4a.keywords.Common.Abs(_value-_b)<0.0001) { 
return "";};
 };
switch (BA.switchObjectToInt(_tag,"straighten","bright","contrast","clean","sharpen","zoom")) {
case 0: {
_straighten = anywheresoftware.b4a.keywords.Common.Round2(_value,1);
_lblstraighten.setText("Straighten "+BA.NumberToString(_straighten)+" degrees");
_renderpreview(anywheresoftware.b4a.keywords.Common.False);
 break; }
case 1: {
_lblbright.setText("Brightness "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_value)));
_renderpreview(anywheresoftware.b4a.keywords.Common.False);
 break; }
case 2: {
_lblcontrast.setText("Contrast "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_value)));
_renderpreview(anywheresoftware.b4a.keywords.Common.False);
 break; }
case 3: {
_lblclean.setText("Clean up "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_value)));
_renderpreview(anywheresoftware.b4a.keywords.Common.False);
 break; }
case 4: {
_lblsharpen.setText("Sharpen "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_value)));
_renderpreview(anywheresoftware.b4a.keywords.Common.False);
 break; }
case 5: {
// Zoom changes padding or crop instead of tone, so it goes through _setzoom.
_setzoom(_value);
 break; }
// The resize slider only changes output pixels, so the readout is updated without a render.
default: {
_updateinfo();
 break; }
}
;
return "";
}
/**
 * Derives the zoom from the crop: the reference box width over the crop width, divided by 1+2*pad;
 * for example a 300 px crop in a 600 px box gives 200%, and a padding of 0.125 with a full crop
 * gives 80%.
 */
public String  _synczoom() throws Exception{
double[] _full = null;
double _z = 0;
_full = _fullbox();
_z = 100;
if (_cropr-_cropl>0) { 
_z = _full[(int) (0)]/(double)(_cropr-_cropl)*100;};
_z = _z/(double)(1+2*_pad);
_z = anywheresoftware.b4a.keywords.Common.Max(50,anywheresoftware.b4a.keywords.Common.Min(400,_z));
// The slider only moves for differences over 0.5; the marker and the saved _updating flag keep
// this move from feeding back.
if (anywheresoftware.b4a.keywords.Common.Abs(_slzoom.getValue()-_z)>0.5) { 
boolean _u = _updating;
_updating = anywheresoftware.b4a.keywords.Common.True;
// mark the slider move as made by code
_zoombycode = _z;
_slzoom.setValue(_z);
_updating = _u;
 };
_lblzoom.setText("Zoom "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_z))+"%");
return "";
}
/**
 * Makes a button routed to ed_Click by its tag.
 */
public ButtonWrapper  _tb(String _tag,String _txt,String _glyph,String _cls) throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"ed");
_b.setTag((Object)(_tag));
// cls is a style class when it starts with "btn-", otherwise a tooltip
if ((_txt).equals("")) { 
_ui._iconbtn(_b,_glyph,_cls);}
else if(_cls.startsWith("btn-") || (_cls).equals("")) { 
_ui._btn(_b,_txt,_glyph,_cls);}
else {
_ui._btn(_b,_txt,_glyph,"");
_ui._tooltip(_b.getObject(),_cls);};
return _b;
}
/**
 * Runs once per resize burst: it stops itself, ignores sizes under 100 px while layout settles and
 * changes under 2 px, and re-renders keeping the crop fractions when a picture is loaded.
 */
public String  _tmrcanvas_tick() throws Exception{
double _w = 0;
double _h = 0;
_tmrcanvas.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_w = BA.ObjectToNumber(_canvashost.RunMethod("getWidth",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
_h = BA.ObjectToNumber(_canvashost.RunMethod("getHeight",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
if (_w<100 || _h<100) { 
return "";};
if (anywheresoftware.b4a.keywords.Common.Abs((_w-20)-_canvasw)<2 && anywheresoftware.b4a.keywords.Common.Abs((_h-20)-_canvash)<2) { 
return "";};
_canvasw = _w-20;
_canvash = _h-20;
if (_src.length>0) { 
_renderpreview(anywheresoftware.b4a.keywords.Common.False);};
return "";
}
/**
 * Refreshes the size fields, leaving a focused field alone so typing is not overwritten, and
 * writes the original, crop and output sizes plus a note when the cap will shrink the output in
 * _applyedit.
 */
public String  _updateinfo() throws Exception{
int[] _c = null;
int[] _o = null;
String _t = "";
_c = _cropfull();
_o = _outputsize();
_updating = anywheresoftware.b4a.keywords.Common.True;
if (_hasfocus((_tfw.getObject()))==anywheresoftware.b4a.keywords.Common.False) { 
_tfw.setText(BA.NumberToString(_o[(int) (0)]));};
if (_hasfocus((_tfh.getObject()))==anywheresoftware.b4a.keywords.Common.False) { 
_tfh.setText(BA.NumberToString(_o[(int) (1)]));};
_updating = anywheresoftware.b4a.keywords.Common.False;
_lblscale.setText("Resize "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Round(_slscale.getValue()))+"%");
_t = "";
_t = "Original "+BA.NumberToString(_origw)+" x "+BA.NumberToString(_origh)+" px  -  crop "+BA.NumberToString(_c[(int) (0)])+" x "+BA.NumberToString(_c[(int) (1)])+" px  -  output "+BA.NumberToString(_o[(int) (0)])+" x "+BA.NumberToString(_o[(int) (1)])+" px";
if (_maxout>0) { 
if (anywheresoftware.b4a.keywords.Common.Max(_o[(int) (0)],_o[(int) (1)])>_maxout) { 
_t = _t+"\n"+"Will be reduced to fit "+BA.NumberToString(_maxout)+" px on the longest side.";
 };
 };
_lblinfo.setText(_t);
return "";
}
/**
 * Records the sender and returns SubNotFound for every name, so no sub runs from here.
 */
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
