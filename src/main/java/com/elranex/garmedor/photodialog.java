package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;

/**
 * Modal photo dialog with two modes: live camera capture, and crop of an existing file. Both
 * return JPEG bytes cut to 3:4 from the zoom and pan sliders.
 */
public class photodialog extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new anywheresoftware.b4j.objects.FxBA("com.elranex.garmedor", "com.elranex.garmedor.photodialog", this);
            // The sub table is static: it is loaded once per class and shared by every instance's
            // ba.
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
            
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
			   this.getClass().getMethod("_class_globals", com.elranex.garmedor.photodialog.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX _fx = null;
public anywheresoftware.b4j.objects.Form _frm = null;
public anywheresoftware.b4j.objects.Form _owner = null;
public anywheresoftware.b4j.objects.ImageViewWrapper _iv = null;
public anywheresoftware.b4j.objects.ComboBoxWrapper _cbcam = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btnstart = null;
public anywheresoftware.b4j.objects.ButtonWrapper _btncapture = null;
public anywheresoftware.b4j.objects.SliderWrapper _slzoom = null;
public anywheresoftware.b4j.objects.SliderWrapper _slpanx = null;
public anywheresoftware.b4j.objects.SliderWrapper _slpany = null;
public anywheresoftware.b4j.objects.CheckboxWrapper _chkmirror = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblinfo = null;
public anywheresoftware.b4a.objects.Timer _tmr = null;
public byte[] _srcbytes = null;
public boolean _live = false;
public byte[] _result = null;
public double _aspect = 0;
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
 * Builds a fresh form on every call, so one instance can open the dialog again. The camera
 * controls are created only when camera is true; in crop mode cbcam, btnStart, btnCapture and
 * chkMirror stay uninitialized.
 */
public String  _build(boolean _camera) throws Exception{
boolean _okcam = false;
anywheresoftware.b4j.object.JavaObject _br = null;
anywheresoftware.b4j.object.JavaObject _hd = null;
anywheresoftware.b4j.object.JavaObject _body = null;
anywheresoftware.b4j.object.JavaObject _stack = null;
anywheresoftware.b4j.object.JavaObject _c = null;
anywheresoftware.b4j.object.JavaObject _rb = null;
anywheresoftware.b4j.objects.LabelWrapper _fl = null;
anywheresoftware.b4j.objects.LabelWrapper _nc = null;
anywheresoftware.b4j.object.JavaObject _foot = null;
anywheresoftware.b4j.objects.ButtonWrapper _bc = null;
anywheresoftware.b4j.objects.ButtonWrapper _bu = null;
anywheresoftware.b4j.object.JavaObject _jh = null;
 //BA.debugLineNum = 63;BA.debugLine="Public Sub Build(camera As Boolean)";
 //BA.debugLineNum = 64;BA.debugLine="Private okCam As Boolean";
_okcam = false;
 //BA.debugLineNum = 65;BA.debugLine="result = Array As Byte()";
_result = new byte[(int) (0)];
 //BA.debugLineNum = 66;BA.debugLine="frm.Initialize(\"frm\", 760, 600)";
_frm.Initialize(ba,"frm",(double) (760),(double) (600));
 //BA.debugLineNum = 67;BA.debugLine="frm.Title = IIf(camera, \"Take photo\", \"Crop photo";
_frm.setTitle(BA.ObjectToString((Object)(_camera?"Take photo":"Crop photo")));
 //BA.debugLineNum = 68;BA.debugLine="frm.Resizable = False";
_frm.setResizable(__c.False);
 //BA.debugLineNum = 69;BA.debugLine="frm.SetOwner(owner)";
_frm.SetOwner(_owner);
 //BA.debugLineNum = 70;BA.debugLine="ui.ThemeForm(frm)";
_ui._themeform(_frm);
 //BA.debugLineNum = 71;BA.debugLine="Dim jh As JavaObject";
_jh = new anywheresoftware.b4j.object.JavaObject();
 //BA.debugLineNum = 72;BA.debugLine="jh = ui.J(frm).GetField(\"stage\")";
_jh = _ui._j(_frm).GetFieldJO("stage");
 //BA.debugLineNum = 73;BA.debugLine="jh.RunMethod(\"initModality\", Array(ui.EnumValue(\"";
_jh.RunMethod("initModality",new Object[]{_ui._enumvalue("javafx.stage.Modality","APPLICATION_MODAL")});
 //BA.debugLineNum = 75;BA.debugLine="Dim br As JavaObject : br = ui.newBorder";
_br = new anywheresoftware.b4j.object.JavaObject();
_br = _ui._newborder();
 //BA.debugLineNum = 76;BA.debugLine="ui.AddClass(br, \"modal-root\")";
_ui._addclass((javafx.scene.Node)(_br.getObject()),"modal-root");
 //BA.debugLineNum = 77;BA.debugLine="Dim hd As JavaObject : hd = ui.newVBox(2)";
_hd = new anywheresoftware.b4j.object.JavaObject();
_hd = _ui._newvbox(2);
 //BA.debugLineNum = 78;BA.debugLine="ui.AddClass(hd, \"modal-header\")";
_ui._addclass((javafx.scene.Node)(_hd.getObject()),"modal-header");
 //BA.debugLineNum = 79;BA.debugLine="ui.Add(hd, ui.lbl(frm.Title, \"modal-title\"))";
_ui._add((javafx.scene.Node)(_hd.getObject()),_ui._lbl(_frm.getTitle(),"modal-title").getObject());
 //BA.debugLineNum = 80;BA.debugLine="ui.Add(hd, ui.lbl(\"Frame the face inside the 3:4";
_ui._add((javafx.scene.Node)(_hd.getObject()),_ui._lbl("Frame the face inside the 3:4 area. What you see is what is saved.","muted").getObject());
 //BA.debugLineNum = 81;BA.debugLine="br.RunMethod(\"setTop\", Array(hd))";
_br.RunMethod("setTop",new Object[]{(Object)(_hd.getObject())});
 //BA.debugLineNum = 83;BA.debugLine="Dim body As JavaObject : body = ui.newHBox(20)";
_body = new anywheresoftware.b4j.object.JavaObject();
_body = _ui._newhbox(20);
 //BA.debugLineNum = 84;BA.debugLine="ui.AddClass(body, \"modal-body\")";
_ui._addclass((javafx.scene.Node)(_body.getObject()),"modal-body");
 //BA.debugLineNum = 85;BA.debugLine="ui.Align(body, \"TOP_LEFT\")";
_ui._align((javafx.scene.Node)(_body.getObject()),"TOP_LEFT");
 //BA.debugLineNum = 87;BA.debugLine="Dim stack As JavaObject : stack = ui.newStack";
_stack = new anywheresoftware.b4j.object.JavaObject();
_stack = _ui._newstack();
 //BA.debugLineNum = 88;BA.debugLine="ui.AddClass(stack, \"photo-frame\")";
_ui._addclass((javafx.scene.Node)(_stack.getObject()),"photo-frame");
 //BA.debugLineNum = 89;BA.debugLine="ui.PrefSize(stack, 300, 400)";
_ui._prefsize((javafx.scene.Node)(_stack.getObject()),(double) (300),(double) (400));
 //BA.debugLineNum = 90;BA.debugLine="iv.Initialize(\"\")";
_iv.Initialize(ba,"");
 //BA.debugLineNum = 91;BA.debugLine="ui.fitImageView(iv, 296, 396)";
_ui._fitimageview(_iv,(double) (296),(double) (396));
 //BA.debugLineNum = 92;BA.debugLine="ui.Add(stack, iv)";
_ui._add((javafx.scene.Node)(_stack.getObject()),(javafx.scene.Node)(_iv.getObject()));
 //BA.debugLineNum = 93;BA.debugLine="ui.Add(body, stack)";
_ui._add((javafx.scene.Node)(_body.getObject()),(javafx.scene.Node)(_stack.getObject()));
 //BA.debugLineNum = 95;BA.debugLine="Dim c As JavaObject : c = ui.newVBox(12)";
_c = new anywheresoftware.b4j.object.JavaObject();
_c = _ui._newvbox(12);
 //BA.debugLineNum = 96;BA.debugLine="ui.hGrow(c)";
_ui._hgrow((javafx.scene.Node)(_c.getObject()));
 //BA.debugLineNum = 97;BA.debugLine="If camera Then";
if (_camera) { 
 //BA.debugLineNum = 98;BA.debugLine="cbcam.Initialize(\"\")";
_cbcam.Initialize(ba,"");
 //BA.debugLineNum = 99;BA.debugLine="okCam = main.eng.RunMethod(\"cameraAvailable\", N";
_okcam = BA.ObjectToBoolean(_main._eng.RunMethod("cameraAvailable",(Object[])(__c.Null)));
 //BA.debugLineNum = 100;BA.debugLine="If okCam Then";
if (_okcam) { 
 //BA.debugLineNum = 101;BA.debugLine="For Each s As String In main.eng.RunMethod(\"cam";
{
// Runs only when the camera library reports itself available. Otherwise the combo stays empty, and
// btnStart is disabled below.
final String[] group7 = (String[])(_main._eng.RunMethod("cameras",(Object[])(__c.Null)));
final int groupLen7 = group7.length
;int index7 = 0;
;
for (; index7 < groupLen7;index7++){
String _s = group7[index7];
 //BA.debugLineNum = 102;BA.debugLine="cbcam.Items.Add(s)";
_cbcam.getItems().Add((Object)(_s));
 }
};
 //BA.debugLineNum = 104;BA.debugLine="If cbcam.Items.Size > 0 Then cbcam.SelectedInde";
if (_cbcam.getItems().getSize()>0) { 
// Preselects the first camera, so Start can open it without a manual choice.
_cbcam.setSelectedIndex((int) (0));};
 };
 //BA.debugLineNum = 106;BA.debugLine="ui.Add(c, ui.field(\"Camera\", cbcam))";
_ui._add((javafx.scene.Node)(_c.getObject()),_ui._field("Camera",_cbcam.getObject()).getObject());
 //BA.debugLineNum = 107;BA.debugLine="btnStart.Initialize(\"pbtn\") : btnStart.Tag = \"st";
_btnstart.Initialize(ba,"pbtn");
_btnstart.setTag((Object)("start"));
 //BA.debugLineNum = 108;BA.debugLine="ui.btn(btnStart, \"Start camera\", \"camera\", \"\")";
_ui._btn(_btnstart,"Start camera","camera","");
 //BA.debugLineNum = 109;BA.debugLine="btnCapture.Initialize(\"pbtn\") : btnCapture.Tag";
_btncapture.Initialize(ba,"pbtn");
_btncapture.setTag((Object)("capture"));
 //BA.debugLineNum = 110;BA.debugLine="ui.btn(btnCapture, \"Capture\", \"camera\", \"btn-pr";
_ui._btn(_btncapture,"Capture","camera","btn-primary");
 //BA.debugLineNum = 111;BA.debugLine="btnCapture.Enabled = False";
_btncapture.setEnabled(__c.False);
 //BA.debugLineNum = 112;BA.debugLine="Dim rb As JavaObject : rb = ui.newHBox(8)";
_rb = new anywheresoftware.b4j.object.JavaObject();
_rb = _ui._newhbox(8);
 //BA.debugLineNum = 113;BA.debugLine="ui.Add(rb, btnStart)";
_ui._add((javafx.scene.Node)(_rb.getObject()),(javafx.scene.Node)(_btnstart.getObject()));
 //BA.debugLineNum = 114;BA.debugLine="ui.Add(rb, btnCapture)";
_ui._add((javafx.scene.Node)(_rb.getObject()),(javafx.scene.Node)(_btncapture.getObject()));
 //BA.debugLineNum = 115;BA.debugLine="ui.Add(c, rb)";
_ui._add((javafx.scene.Node)(_c.getObject()),(javafx.scene.Node)(_rb.getObject()));
 //BA.debugLineNum = 116;BA.debugLine="chkMirror.Initialize(\"pchk\") : chkMirror.Text =";
_chkmirror.Initialize(ba,"pchk");
_chkmirror.setText(BA.ObjectToString("Mirror preview"));
 //BA.debugLineNum = 117;BA.debugLine="chkMirror.Checked = True";
_chkmirror.setChecked(__c.True);
 //BA.debugLineNum = 118;BA.debugLine="ui.Add(c, chkMirror)";
_ui._add((javafx.scene.Node)(_c.getObject()),(javafx.scene.Node)(_chkmirror.getObject()));
 //BA.debugLineNum = 119;BA.debugLine="If Not(okCam) Then";
if (__c.Not(_okcam)) { 
 //BA.debugLineNum = 120;BA.debugLine="btnStart.Enabled = False";
_btnstart.setEnabled(__c.False);
 //BA.debugLineNum = 121;BA.debugLine="Dim fl As Label : fl = ui.lbl(\"Camera library n";
_fl = new anywheresoftware.b4j.objects.LabelWrapper();
_fl = _ui._lbl("Camera library not found (openpnp-capture jar - see README). You can still use Choose file.","banner banner-warn");
 //BA.debugLineNum = 123;BA.debugLine="fl.WrapText = True : ui.Add(c, fl)";
_fl.setWrapText(__c.True);
_ui._add((javafx.scene.Node)(_c.getObject()),(javafx.scene.Node)(_fl.getObject()));
 }else if(_cbcam.getItems().getSize()==0) { 
 //BA.debugLineNum = 125;BA.debugLine="Dim nc As Label : nc = ui.lbl(\"No camera found.";
_nc = new anywheresoftware.b4j.objects.LabelWrapper();
_nc = _ui._lbl("No camera found. Plug one in and reopen this window (macOS: allow ID Badge Designer in System Settings > Privacy & Security > Camera).","banner banner-warn");
 //BA.debugLineNum = 127;BA.debugLine="nc.WrapText = True : ui.Add(c, nc)";
_nc.setWrapText(__c.True);
_ui._add((javafx.scene.Node)(_c.getObject()),(javafx.scene.Node)(_nc.getObject()));
 };
 };
 //BA.debugLineNum = 130;BA.debugLine="slZoom.Initialize(\"psl\") : slZoom.MinValue = 1 :";
_slzoom.Initialize(ba,"psl");
_slzoom.setMinValue(1);
_slzoom.setMaxValue(3);
_slzoom.setValue(1);
 //BA.debugLineNum = 131;BA.debugLine="slPanX.Initialize(\"psl\") : slPanX.MinValue = -1";
_slpanx.Initialize(ba,"psl");
_slpanx.setMinValue(-1);
_slpanx.setMaxValue(1);
_slpanx.setValue(0);
 //BA.debugLineNum = 132;BA.debugLine="slPanY.Initialize(\"psl\") : slPanY.MinValue = -1";
_slpany.Initialize(ba,"psl");
_slpany.setMinValue(-1);
_slpany.setMaxValue(1);
_slpany.setValue(0);
 //BA.debugLineNum = 133;BA.debugLine="ui.Add(c, ui.field(\"Zoom\", slZoom))";
_ui._add((javafx.scene.Node)(_c.getObject()),_ui._field("Zoom",_slzoom.getObject()).getObject());
 //BA.debugLineNum = 134;BA.debugLine="ui.Add(c, ui.field(\"Move left / right\", slPanX))";
_ui._add((javafx.scene.Node)(_c.getObject()),_ui._field("Move left / right",_slpanx.getObject()).getObject());
 //BA.debugLineNum = 135;BA.debugLine="ui.Add(c, ui.field(\"Move up / down\", slPanY))";
_ui._add((javafx.scene.Node)(_c.getObject()),_ui._field("Move up / down",_slpany.getObject()).getObject());
 //BA.debugLineNum = 136;BA.debugLine="lblInfo = ui.lbl(\"\", \"muted small\") : lblInfo.Wr";
_lblinfo = _ui._lbl("","muted small");
_lblinfo.setWrapText(__c.True);
 //BA.debugLineNum = 137;BA.debugLine="If camera And okCam Then lblInfo.Text = \"Camera";
if (_camera && _okcam) { 
_lblinfo.setText(BA.ObjectToString("Camera library: "+BA.ObjectToString(_main._eng.RunMethod("cameraBackend",(Object[])(__c.Null)))));};
 //BA.debugLineNum = 138;BA.debugLine="ui.Add(c, lblInfo)";
_ui._add((javafx.scene.Node)(_c.getObject()),(javafx.scene.Node)(_lblinfo.getObject()));
 //BA.debugLineNum = 139;BA.debugLine="ui.Add(body, c)";
_ui._add((javafx.scene.Node)(_body.getObject()),(javafx.scene.Node)(_c.getObject()));
 //BA.debugLineNum = 140;BA.debugLine="br.RunMethod(\"setCenter\", Array(body))";
_br.RunMethod("setCenter",new Object[]{(Object)(_body.getObject())});
 //BA.debugLineNum = 142;BA.debugLine="Dim foot As JavaObject : foot = ui.newHBox(10)";
_foot = new anywheresoftware.b4j.object.JavaObject();
_foot = _ui._newhbox(10);
 //BA.debugLineNum = 143;BA.debugLine="ui.AddClass(foot, \"modal-footer\")";
_ui._addclass((javafx.scene.Node)(_foot.getObject()),"modal-footer");
 //BA.debugLineNum = 144;BA.debugLine="ui.Add(foot, ui.spacer)";
_ui._add((javafx.scene.Node)(_foot.getObject()),(javafx.scene.Node)(_ui._spacer().getObject()));
 //BA.debugLineNum = 145;BA.debugLine="Dim bC As Button : bC.Initialize(\"pbtn\") : bC.Tag";
_bc = new anywheresoftware.b4j.objects.ButtonWrapper();
_bc.Initialize(ba,"pbtn");
_bc.setTag((Object)("cancel"));
 //BA.debugLineNum = 146;BA.debugLine="ui.btn(bC, \"Cancel\", \"\", \"\")";
_ui._btn(_bc,"Cancel","","");
 //BA.debugLineNum = 147;BA.debugLine="Dim bU As Button : bU.Initialize(\"pbtn\") : bU.Tag";
_bu = new anywheresoftware.b4j.objects.ButtonWrapper();
_bu.Initialize(ba,"pbtn");
_bu.setTag((Object)("use"));
 //BA.debugLineNum = 148;BA.debugLine="ui.btn(bU, \"Use photo\", \"check\", \"btn-primary\")";
_ui._btn(_bu,"Use photo","check","btn-primary");
 //BA.debugLineNum = 149;BA.debugLine="ui.Add(foot, bC)";
_ui._add((javafx.scene.Node)(_foot.getObject()),(javafx.scene.Node)(_bc.getObject()));
 //BA.debugLineNum = 150;BA.debugLine="ui.Add(foot, bU)";
_ui._add((javafx.scene.Node)(_foot.getObject()),(javafx.scene.Node)(_bu.getObject()));
 //BA.debugLineNum = 151;BA.debugLine="br.RunMethod(\"setBottom\", Array(foot))";
_br.RunMethod("setBottom",new Object[]{(Object)(_foot.getObject())});
 //BA.debugLineNum = 152;BA.debugLine="frm.RootPane.AddNode(br, 0, 0, 760, 600)";
_frm.getRootPane().AddNode((javafx.scene.Node)(_br.getObject()),(double) (0),(double) (0),(double) (760),(double) (600));
 //BA.debugLineNum = 153;BA.debugLine="ui.Anchor(br, 0, 0, 0, 0) : ui.SizeLimits(frm, 7";
_ui._anchor((javafx.scene.Node)(_br.getObject()),0,0,0,0);
// Pins the fixed 760 x 600 size that Initialize and AddNode also use.
_ui._sizelimits(_frm,760,600);
 //BA.debugLineNum = 154;BA.debugLine="tmr.Initialize(\"tmr\", 90)";
_tmr.Initialize(ba,"tmr",(long) (90));
 //BA.debugLineNum = 155;BA.debugLine="End Sub";
return "";
}
/**
 * Opens the camera dialog and returns the cropped bytes. It returns an empty array on Cancel, on
 * window close, or in test mode, where the dialog is never shown.
 */
public byte[]  _capture() throws Exception{
 //BA.debugLineNum = 37;BA.debugLine="Public Sub Capture() As Byte()";
 //BA.debugLineNum = 38;BA.debugLine="build(True)";
_build(__c.True);
 //BA.debugLineNum = 39;BA.debugLine="If main.TestMode Then Return result";
if (_main._testmode) { 
if (true) return _result;};
 //BA.debugLineNum = 40;BA.debugLine="frm.ShowAndWait";
_frm.ShowAndWait();
 //BA.debugLineNum = 41;BA.debugLine="stopCamera";
_stopcamera();
 //BA.debugLineNum = 42;BA.debugLine="Return result";
if (true) return _result;
 //BA.debugLineNum = 43;BA.debugLine="End Sub";
return null;
}
/**
 * Defaults for every instance. aspect 0.75 is width over height for the 3:4 badge photo.
 */
public String  _class_globals() throws Exception{
 //BA.debugLineNum = 8;BA.debugLine="Sub Class_Globals";
 //BA.debugLineNum = 10;BA.debugLine="Public fx As JFX";
_fx = new anywheresoftware.b4j.objects.JFX();
 //BA.debugLineNum = 11;BA.debugLine="Private frm As Form, owner As Form, iv As ImageVi";
_frm = new anywheresoftware.b4j.objects.Form();
_owner = new anywheresoftware.b4j.objects.Form();
_iv = new anywheresoftware.b4j.objects.ImageViewWrapper();
_cbcam = new anywheresoftware.b4j.objects.ComboBoxWrapper();
_btnstart = new anywheresoftware.b4j.objects.ButtonWrapper();
_btncapture = new anywheresoftware.b4j.objects.ButtonWrapper();
_slzoom = new anywheresoftware.b4j.objects.SliderWrapper();
_slpanx = new anywheresoftware.b4j.objects.SliderWrapper();
_slpany = new anywheresoftware.b4j.objects.SliderWrapper();
_chkmirror = new anywheresoftware.b4j.objects.CheckboxWrapper();
_lblinfo = new anywheresoftware.b4j.objects.LabelWrapper();
_tmr = new anywheresoftware.b4a.objects.Timer();
 //BA.debugLineNum = 12;BA.debugLine="Private srcBytes() As Byte, live As Boolean";
_srcbytes = new byte[(int) (0)];
_live = false;
 //BA.debugLineNum = 13;BA.debugLine="Private result() As Byte";
_result = new byte[(int) (0)];
 //BA.debugLineNum = 14;BA.debugLine="Private aspect As Double = 0.75";
_aspect = 0.75;
 //BA.debugLineNum = 16;BA.debugLine="End Sub";
return "";
}
/**
 * Loads the file and returns its crop. In test mode it returns the default crop (zoom 1, pan 0,
 * size 900) without showing the dialog.
 */
public byte[]  _cropfile(String _path) throws Exception{
 //BA.debugLineNum = 45;BA.debugLine="Public Sub CropFile(path As String) As Byte()";
 //BA.debugLineNum = 46;BA.debugLine="build(False)";
_build(__c.False);
 //BA.debugLineNum = 47;BA.debugLine="srcBytes = main.eng.RunMethod(\"fileBytes\", Array(";
_srcbytes = (byte[])(_main._eng.RunMethod("fileBytes",new Object[]{(Object)(_path)}));
 //BA.debugLineNum = 48;BA.debugLine="refresh";
_refresh();
 //BA.debugLineNum = 49;BA.debugLine="If main.TestMode Then";
if (_main._testmode) { 
 //BA.debugLineNum = 50;BA.debugLine="result = main.eng.RunMethod(\"cropImage\", Array(s";
_result = (byte[])(_main._eng.RunMethod("cropImage",new Object[]{(Object)(_srcbytes),(Object)(_aspect),(Object)(_slzoom.getValue()),(Object)(_slpanx.getValue()),(Object)(_slpany.getValue()),(Object)(900)}));
 //BA.debugLineNum = 51;BA.debugLine="Return result";
if (true) return _result;
 }else {
 //BA.debugLineNum = 53;BA.debugLine="frm.ShowAndWait";
_frm.ShowAndWait();
 //BA.debugLineNum = 54;BA.debugLine="Return result";
if (true) return _result;
 };
 //BA.debugLineNum = 56;BA.debugLine="End Sub";
return null;
}
/**
 * innerInitialize must run before owner is set, because it creates ba and runs Class_Globals,
 * which overwrites owner with a new Form.
 */
public String  _initialize(anywheresoftware.b4a.BA _ba,anywheresoftware.b4j.objects.Form _o) throws Exception{
innerInitialize(_ba);
 //BA.debugLineNum = 31;BA.debugLine="Public Sub Initialize(o As Form)";
 //BA.debugLineNum = 32;BA.debugLine="owner = o";
_owner = _o;
 //BA.debugLineNum = 33;BA.debugLine="End Sub";
return "";
}
/**
 * Start, Capture, Cancel and Use all share the pbtn event and are told apart only by their Tag
 * strings. Those strings must match the switch cases exactly.
 */
public String  _pbtn_click() throws Exception{
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
byte[] _fr = null;
String _camname = "";
String _err = "";
 //BA.debugLineNum = 157;BA.debugLine="Private Sub pbtn_Click";
 //BA.debugLineNum = 158;BA.debugLine="Dim b As Button = Sender";
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b = (anywheresoftware.b4j.objects.ButtonWrapper)(anywheresoftware.b4a.AbsObjectWrapper.ConvertToWrapper(new anywheresoftware.b4j.objects.ButtonWrapper(), (javafx.scene.control.Button)(__c.Sender(ba))));
 //BA.debugLineNum = 159;BA.debugLine="Select b.Tag";
switch (BA.switchObjectToInt(_b.getTag(),(Object)("start"),(Object)("capture"),(Object)("cancel"),(Object)("use"))) {
case 0: {
 //BA.debugLineNum = 161;BA.debugLine="If live Then";
if (_live) { 
 //BA.debugLineNum = 162;BA.debugLine="stopCamera";
_stopcamera();
 //BA.debugLineNum = 163;BA.debugLine="btnStart.Text = \"Start camera\"";
_btnstart.setText(BA.ObjectToString("Start camera"));
_btncapture.setEnabled(__c.False);
 }else {
 //BA.debugLineNum = 165;BA.debugLine="Dim camName As String = \"\"";
_camname = "";
 //BA.debugLineNum = 166;BA.debugLine="If cbcam.SelectedIndex >= 0 Then camName = cbc";
if (_cbcam.getSelectedIndex()>=0) { 
_camname = BA.ObjectToString(_cbcam.getItems().Get(_cbcam.getSelectedIndex()));};
 //BA.debugLineNum = 167;BA.debugLine="Dim err As String = main.eng.RunMethod(\"camera";
_err = BA.ObjectToString(_main._eng.RunMethod("cameraOpen",new Object[]{(Object)(_camname)}));
 //BA.debugLineNum = 168;BA.debugLine="If err <> \"\" Then lblInfo.Text = err : Return";
if ((_err).equals("") == false) { 
_lblinfo.setText(BA.ObjectToString(_err));
if (true) return "";};
 //BA.debugLineNum = 169;BA.debugLine="live = True";
_live = __c.True;
 //BA.debugLineNum = 170;BA.debugLine="btnStart.Text = \"Stop camera\"";
_btnstart.setText(BA.ObjectToString("Stop camera"));
 //BA.debugLineNum = 171;BA.debugLine="btnCapture.Enabled = True";
_btncapture.setEnabled(__c.True);
 //BA.debugLineNum = 172;BA.debugLine="btnCapture.Text = \"Capture\"";
_btncapture.setText(BA.ObjectToString("Capture"));
 //BA.debugLineNum = 173;BA.debugLine="lblInfo.Text = main.eng.RunMethod(\"cameraInfo\",";
_lblinfo.setText(BA.ObjectToString(_main._eng.RunMethod("cameraInfo",(Object[])(__c.Null))));
 //BA.debugLineNum = 174;BA.debugLine="tmr.Enabled = True";
_tmr.setEnabled(__c.True);
 };
 break; }
case 1: {
 //BA.debugLineNum = 177;BA.debugLine="If live Then";
if (_live) { 
 //BA.debugLineNum = 178;BA.debugLine="Dim fr() As Byte = main.eng.RunMethod(\"camera";
_fr = (byte[])(_main._eng.RunMethod("cameraSnapshot",new Object[]{(Object)(_chkmirror.getChecked())}));
 //BA.debugLineNum = 179;BA.debugLine="If fr = Null Or fr.Length = 0 Then lblInfo.Te";
if (_fr== null || _fr.length==0) { 
_lblinfo.setText(BA.ObjectToString("No picture from the camera yet - wait a moment and try again."));
 return "";};
 //BA.debugLineNum = 180;BA.debugLine="srcBytes = fr";
_srcbytes = _fr;
 //BA.debugLineNum = 181;BA.debugLine="live = False";
_live = __c.False;
 //BA.debugLineNum = 182;BA.debugLine="tmr.Enabled = False";
_tmr.setEnabled(__c.False);
 //BA.debugLineNum = 183;BA.debugLine="refresh";
_refresh();
 //BA.debugLineNum = 184;BA.debugLine="btnCapture.Text = \"Retake\"";
_btncapture.setText(BA.ObjectToString("Retake"));
 //BA.debugLineNum = 185;BA.debugLine="lblInfo.Text = \"Captured - adjust zoom and posi";
_lblinfo.setText(BA.ObjectToString("Captured - adjust zoom and position, then Use photo."));
 }else {
 //BA.debugLineNum = 187;BA.debugLine="live = True";
_live = __c.True;
 //BA.debugLineNum = 188;BA.debugLine="tmr.Enabled = True";
_tmr.setEnabled(__c.True);
 //BA.debugLineNum = 189;BA.debugLine="btnCapture.Text = \"Capture\"";
_btncapture.setText(BA.ObjectToString("Capture"));
 };
 break; }
case 2: {
 //BA.debugLineNum = 192;BA.debugLine="frm.Close";
_frm.Close();
 break; }
case 3: {
 //BA.debugLineNum = 194;BA.debugLine="If live Then";
if (_live) { 
 //BA.debugLineNum = 195;BA.debugLine="Dim fr() As Byte = main.eng.RunMethod(\"camera";
_fr = (byte[])(_main._eng.RunMethod("cameraSnapshot",new Object[]{(Object)(_chkmirror.getChecked())}));
 //BA.debugLineNum = 196;BA.debugLine="If fr <> Null And fr.Length > 0 Then srcBytes";
if (_fr!= null && _fr.length>0) { 
_srcbytes = _fr;};
 };
 //BA.debugLineNum = 198;BA.debugLine="If srcBytes = Null Or srcBytes.Length = 0 Then";
if (_srcbytes== null || _srcbytes.length==0) { 
_lblinfo.setText(BA.ObjectToString("No image yet."));
 return "";};
 //BA.debugLineNum = 199;BA.debugLine="result = main.eng.RunMethod(\"cropImage\", Array";
_result = (byte[])(_main._eng.RunMethod("cropImage",new Object[]{(Object)(_srcbytes),(Object)(_aspect),(Object)(_slzoom.getValue()),(Object)(_slpanx.getValue()),(Object)(_slpany.getValue()),(Object)(900)}));
 //BA.debugLineNum = 200;BA.debugLine="frm.Close";
_frm.Close();
 break; }
}
;
 //BA.debugLineNum = 202;BA.debugLine="End Sub";
return "";
}
public String  _pchk_checkedchange(boolean _v) throws Exception{
 // The mirror setting is read directly on each preview tick and snapshot.
return "";
}
/**
 * Any change to zoom or pan redraws the still. During live preview, refresh returns at once and
 * the next timer tick applies the new values.
 */
public String  _psl_valuechange(double _v) throws Exception{
 //BA.debugLineNum = 211;BA.debugLine="Private Sub psl_ValueChange";
 //BA.debugLineNum = 212;BA.debugLine="refresh";
_refresh();
 //BA.debugLineNum = 213;BA.debugLine="End Sub";
return "";
}
/**
 * While live, the timer owns the image view, so this only renders the still source. The preview is
 * cropped at size 420 with the same aspect, zoom and pan that produce the saved 900 result, so
 * preview and output frame the same region.
 */
public String  _refresh() throws Exception{
byte[] _jpg = null;
 //BA.debugLineNum = 57;BA.debugLine="Private Sub refresh";
 //BA.debugLineNum = 58;BA.debugLine="If live Then Return";
if (_live) { 
if (true) return "";};
 //BA.debugLineNum = 59;BA.debugLine="If srcBytes = Null Or srcBytes.Length = 0 Then Re";
if (_srcbytes== null || _srcbytes.length==0) { 
if (true) return "";};
 //BA.debugLineNum = 60;BA.debugLine="Dim jpg() As Byte = main.eng.RunMethod(\"cropImage";
_jpg = (byte[])(_main._eng.RunMethod("cropImage",new Object[]{(Object)(_srcbytes),(Object)(_aspect),(Object)(_slzoom.getValue()),(Object)(_slpanx.getValue()),(Object)(_slpany.getValue()),(Object)(420)}));
 //BA.debugLineNum = 61;BA.debugLine="ui.setIV(iv, jpg)";
_ui._setiv(_iv,_jpg);
 //BA.debugLineNum = 62;BA.debugLine="End Sub";
return "";
}
/**
 * The camera is closed when live is set or btnStart was initialized. btnStart is initialized only
 * in camera mode, so a crop-only dialog never calls cameraClose. The timer is checked first
 * because it is only initialized at the end of Build.
 */
public String  _stopcamera() throws Exception{
 //BA.debugLineNum = 217;BA.debugLine="Private Sub stopCamera";
 //BA.debugLineNum = 218;BA.debugLine="If tmr.IsInitialized Then tmr.Enabled = False";
if (_tmr.IsInitialized()) { 
_tmr.setEnabled(__c.False);};
 //BA.debugLineNum = 219;BA.debugLine="If live Or btnStart.IsInitialized Then main.eng.R";
if (_live || _btnstart.IsInitialized()) { 
_main._eng.RunMethod("cameraClose",(Object[])(__c.Null));};
 //BA.debugLineNum = 220;BA.debugLine="live = False";
_live = __c.False;
 //BA.debugLineNum = 221;BA.debugLine="End Sub";
return "";
}
/**
 * Each tick asks for an already cropped FX image. A null frame leaves the previous picture on
 * screen.
 */
public String  _tmr_tick() throws Exception{
Object _img = null;
 //BA.debugLineNum = 204;BA.debugLine="Private Sub tmr_Tick";
 //BA.debugLineNum = 205;BA.debugLine="If Not(live) Then Return";
if (__c.Not(_live)) { 
if (true) return "";};
 //BA.debugLineNum = 206;BA.debugLine="Dim img As Object = main.eng.RunMethod(\"cameraPre";
_img = _main._eng.RunMethod("cameraPreviewFx",new Object[]{(Object)(_chkmirror.getChecked()),(Object)(_aspect),(Object)(_slzoom.getValue()),(Object)(_slpanx.getValue()),(Object)(_slpany.getValue()),(Object)(420)});
 //BA.debugLineNum = 207;BA.debugLine="If img <> Null Then";
if (_img!= null) { 
 //BA.debugLineNum = 208;BA.debugLine="ui.j(iv.Object).RunMethod(\"setImage\", Array(img)";
_ui._j(_iv.getObject()).RunMethod("setImage",new Object[]{(Object)(_img)});
 };
 //BA.debugLineNum = 210;BA.debugLine="End Sub";
return "";
}
/**
 * sender is stored first so that Sender inside the sub can see it. Only refresh is dispatched
 * here; every other name yields SubNotFound.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub,"REFRESH")) return _refresh();
return BA.SubDelegator.SubNotFound;
}
}
