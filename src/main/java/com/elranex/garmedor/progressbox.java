/*
 * Shows a borderless, transparent progress window drawn as a card with an icon, a title, a
 * headline, a progress bar, a detail line, an optional fixed note and a hide button. Callers run
 * _initialize first, then _show, then _update as work advances, and _close at the end. Two flags
 * hold the state: _isshowing guards closing and refitting, and _washidden, once the hide button
 * sets it, makes every later _show return without opening the window again. The window height is
 * measured from the content rather than fixed, and it is measured again when the headline text
 * changes.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.Node;

/**
 * The only sub this class dispatches by name through callSub is FITHEIGHT.
 */
public class progressbox extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Static, so the sub table is loaded by the first instance and every later instance reuses it.
     */
    public static HashMap<String, Method> htSubs;
    /**
     * A new FxBA is created only when this instance has none yet. Every call then runs
     * _class_globals, either by reflection in shell mode or as a raised event, so each _initialize
     * resets all fields to their defaults.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.progressbox", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
            
        }
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", progressbox.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.Form _frm = null;
public anywheresoftware.b4j.object.JavaObject _outer = null;
public anywheresoftware.b4j.objects.LabelWrapper _lblhead = null;
public anywheresoftware.b4j.objects.LabelWrapper _lbldetail = null;
public anywheresoftware.b4j.objects.ProgressIndicatorWrapper.ProgressBarWrapper _bar = null;
public double _card_w = 0;
public boolean _isshowing = false;
/**
 * Set only by the hide button; only _class_globals clears it.
 */
public boolean _washidden = false;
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
public String _class_globals() throws Exception{
_frm = new anywheresoftware.b4j.objects.Form();
_outer = new anywheresoftware.b4j.object.JavaObject();
_lblhead = new anywheresoftware.b4j.objects.LabelWrapper();
_lbldetail = new anywheresoftware.b4j.objects.LabelWrapper();
_bar = new anywheresoftware.b4j.objects.ProgressIndicatorWrapper.ProgressBarWrapper();
// The window is 40 wider than the card (500), which matches the 20 padding on each side set on
// _outer.
_card_w = 460;
_isshowing = anywheresoftware.b4a.keywords.Common.False;
_washidden = anywheresoftware.b4a.keywords.Common.False;
return "";
}
public String  _close() throws Exception{
// The form is closed only if it is open, but the flag is cleared in either case.
if (_isshowing) { 
_frm.Close();};
_isshowing = anywheresoftware.b4a.keywords.Common.False;
return "";
}
public String  _fitheight() throws Exception{
double _h = 0;
// resize the window to the preferred height of the content
_outer.RunMethod("applyCss",(Object[])(__c.Null));
// This is the preferred height at the full window width of 500, so wrapped labels are measured at
// their real width.
_h = BA.ObjectToNumber(_outer.RunMethod("prefHeight",new Object[]{(Object)(_card_w+40)}));
_ui._sizelimits(_frm,(double)(_card_w+40),_h);
_frm.setWindowWidth(_card_w+40);
_frm.setWindowHeight(_h);
return "";
}
public String  _fixwidth(anywheresoftware.b4j.objects.LabelWrapper _l,double _w) throws Exception{
anywheresoftware.b4j.object.JavaObject _nodew = null;
_l.setWrapText(anywheresoftware.b4a.keywords.Common.True);
_ui._j((Object)(_l.getObject())).RunMethod("setPrefWidth",new Object[]{(Object)(_w)});
_ui._maxwidthinfinite(_l.getObject());
_nodew = new anywheresoftware.b4j.object.JavaObject();
_nodew.InitializeStatic("javafx.scene.layout.Region");
// keep the wrapped label from being squeezed below its preferred height
_ui._j((Object)(_l.getObject())).RunMethod("setMinHeight",new Object[]{_nodew.GetField("USE_PREF_SIZE")});
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba,String _title,String _head,String _detail) throws Exception{
innerInitialize(_ba);
anywheresoftware.b4j.object.JavaObject _stage = null;
anywheresoftware.b4j.object.JavaObject _scene = null;
anywheresoftware.b4j.object.JavaObject _vb = null;
anywheresoftware.b4j.object.JavaObject _row = null;
anywheresoftware.b4j.object.JavaObject _ibox = null;
double _textw = 0;
anywheresoftware.b4j.object.JavaObject _col = null;
anywheresoftware.b4j.objects.LabelWrapper _t = null;
anywheresoftware.b4j.objects.LabelWrapper _m = null;
anywheresoftware.b4j.object.JavaObject _brow = null;
anywheresoftware.b4j.objects.ButtonWrapper _b = null;
// The starting height of 220 is replaced by _fitheight once the content is built.
_frm.Initialize(ba,"pbox",(double)(_card_w+40),220);
_frm.setTitle(_title);
_frm.setResizable(__c.False);
_frm.SetOwner(_main._mainform);
_ui._themeform(_frm);
// transparent stage and scene so only the card is drawn
_stage = new anywheresoftware.b4j.object.JavaObject();
_stage = _ui._j(_frm).GetFieldJO("stage");
_stage.RunMethod("initStyle",new Object[]{_ui._enumvalue("javafx.stage.StageStyle","TRANSPARENT")});
_scene = new anywheresoftware.b4j.object.JavaObject();
_scene = _stage.RunMethodJO("getScene",(Object[])(__c.Null));
_scene.RunMethod("setFill",new Object[]{(Object)(__c.Null)});
_frm.getRootPane().setStyle("-fx-background-color: transparent;");
_vb = new anywheresoftware.b4j.object.JavaObject();
_vb = _ui._newvbox(16);
_ui._addclass(_vb.getObject(),"msg-card");
_row = new anywheresoftware.b4j.object.JavaObject();
_row = _ui._newhbox(16);
_ui._align(_row.getObject(),"TOP_LEFT");
_ibox = new anywheresoftware.b4j.object.JavaObject();
_ibox = _ui._newstack();
_ui._addclass(_ibox.getObject(),"msg-icon kind-info");
_ui._add(_ibox.getObject(),_ui._icon("download",22).getObject());
_ui._add(_row.getObject(),_ibox.getObject());
// 460 - 44 - 44 - 16 = 356, the width shared by the title, the labels and the bar.
_textw = _card_w-44-44-16;
_col = new anywheresoftware.b4j.object.JavaObject();
_col = _ui._newvbox(8);
_t = new anywheresoftware.b4j.objects.LabelWrapper();
_t = _ui._lbl(_title,"msg-title");
_fixwidth(_t,_textw);
_ui._add(_col.getObject(),_t.getObject());
_lblhead = _ui._lbl(_head,"msg-text");
_fixwidth(_lblhead,_textw);
_ui._add(_col.getObject(),_lblhead.getObject());
_bar.Initialize(ba,"");
_ui._j((Object)(_bar.getObject())).RunMethod("setPrefWidth",new Object[]{(Object)(_textw)});
_ui._maxwidthinfinite(_bar.getObject());
// -1 puts the JavaFX bar in indeterminate mode until _update passes a value.
_bar.setProgress(-1);
_ui._add(_col.getObject(),_bar.getObject());
// A single space rather than empty text keeps the line at full height, so later detail changes
// never alter the layout height.
_lbldetail = _ui._lbl(" ","muted small");
_fixwidth(_lbldetail,_textw);
_ui._add(_col.getObject(),_lbldetail.getObject());
// The extra note is added only when it is non-empty, and _update never changes it.
if ((_detail).equals("") == false) { 
_m = new anywheresoftware.b4j.objects.LabelWrapper();
_m = _ui._lbl(_detail,"muted small");
_fixwidth(_m,_textw);
_ui._add(_col.getObject(),_m.getObject());
 };
_ui._hgrow(_col.getObject());
_ui._add(_row.getObject(),_col.getObject());
_ui._vgrow(_row.getObject());
_ui._add(_vb.getObject(),_row.getObject());
_brow = new anywheresoftware.b4j.object.JavaObject();
_brow = _ui._newhbox(8);
_ui._align(_brow.getObject(),"CENTER_RIGHT");
_b = new anywheresoftware.b4j.objects.ButtonWrapper();
_b.Initialize(ba,"pboxhide");
_ui._btn(_b,"Hide - keep loading in the background","","");
_ui._noshrink(_b.getObject());
// As the cancel button it also fires on Escape, which reaches _pboxhide_click.
_ui._j((Object)(_b.getObject())).RunMethod("setCancelButton",new Object[]{(Object)(__c.True)});
_ui._add(_brow.getObject(),_b.getObject());
_ui._add(_vb.getObject(),_brow.getObject());
_outer = _ui._newstack();
_ui._padding(_outer.getObject(),20,20,20,20);
_ui._style(_outer.getObject(),"-fx-background-color: transparent; -bs-accent: "+_main._accent+";");
_ui._add(_outer.getObject(),_vb.getObject());
// A height of -1 leaves the height to layout, and the anchors on the next line stretch _outer to
// the whole pane.
_frm.getRootPane().AddNode((Node)(_outer.getObject()),0,0,_card_w+40,-1);
_ui._anchor(_outer.getObject(),(double) (0),(double) (0),(double) (0),(double) (0));
// The height is measured only after every node is in the scene.
_fitheight();
_ui._edgeresize(_frm,(double) (20));
return "";
}
/**
 * _washidden is set before closing, so a later _show is ignored while loading goes on.
 */
public String  _pboxhide_click() throws Exception{
_washidden = anywheresoftware.b4a.keywords.Common.True;
_close();
_main._toast("Still loading in the background - the list fills in by itself when it is ready","");
return "";
}
public String  _show() throws Exception{
// A second _show while open, or any _show after hiding, does nothing.
if (_isshowing || _washidden) { 
if (true) return "";};
_isshowing = anywheresoftware.b4a.keywords.Common.True;
_frm.Show();
return "";
}
public String  _update(String _head,double _progress,String _detail) throws Exception{
// Comparing with the current text avoids a costly refit on every progress tick. The refit is done
// only while the window is open.
if ((_lblhead.getText()).equals(_head) == false) { 
_lblhead.setText(_head);
if (_isshowing) { 
_fitheight();};
 };
// The value goes straight to the JavaFX bar, where 0 to 1 is a fraction and -1 stays
// indeterminate.
_bar.setProgress(_progress);
// Empty detail becomes a space, for the same stable height as at setup.
_lbldetail.setText(BA.ObjectToString(((_detail).equals("") ? (" ") : (_detail))));
return "";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
// The sender is stored before dispatch, and any sub name other than FITHEIGHT returns SubNotFound.
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "FITHEIGHT"))
	return _fitheight();
return BA.SubDelegator.SubNotFound;
}
}
