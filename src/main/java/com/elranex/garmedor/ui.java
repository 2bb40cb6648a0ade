package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.ColorPickerWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.*;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;

/**
 * Static module every screen builds its nodes through: layout helpers, node factories, colours,
 * images, forms, tables and value conversions. Nodes are passed as raw JavaFX objects.
 */
public class ui {

	public static ui mostCurrent = new ui();

   public static BA ba;
   public static Common __c;
   public static JFX _fx;
   public static Map _icons;
   public static main _main;

   static {
		ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.ui", null);
		ba.loadHtSubs(ui.class);
		if (ba.getClass().getName().endsWith("ShellBA")) {
			ba.raiseEvent2(null, true, "SHELL", false);
			ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.ui", ba);
		}
		__c = null;
		_fx = null;
		_icons = null;
		_main = null;
	}

public static Class<?> getObject() {
		return com.elranex.garmedor.ui.class;
	}

public static String  _process_globals() throws Exception{
_fx = new JFX();
_icons = new Map();
return "";
}
/**
 * One-time set-up: the icon shapes (24 x 24 SVG paths, filled even-odd). _icon loads them itself
 * when it runs first.
 */
public static String  _init() throws Exception{
String[] _d = null;
int _i = 0;
if (_icons == null) { 
_icons = new Map();};
if (_icons.IsInitialized()) { 
return "";};
_icons.Initialize();
_d = new String[] {
"add","M11 4h2v7h7v2h-7v7h-2v-7H4v-2h7z",
"alignbottom","M3 19h18v2H3zM6 7h4v10H6zM14 3h4v14h-4z",
"aligncenter","M6 4h12v4H6zM3 10h18v4H3zM8 16h8v4H8z",
"alignleft","M3 3h2v18H3zM7 6h10v4H7zM7 14h14v4H7z",
"alignmiddle","M4 6h4v12H4zM10 3h4v18h-4zM16 8h4v8h-4z",
"alignright","M19 3h2v18h-2zM7 6h10v4H7zM3 14h14v4H3z",
"aligntop","M3 3h18v2H3zM6 7h4v10H6zM14 7h4v14h-4z",
"barcode","M3 5h2v14H3zM6 5h1v14H6zM8 5h3v14H8zM12 5h1v14h-1zM14 5h2v14h-2zM17 5h1v14h-1zM19 5h2v14h-2z",
"building","M4 2h12v20H4zM16 8h4v14h-4zM7 5h2v2H7zM11 5h2v2h-2zM7 9h2v2H7zM11 9h2v2h-2zM7 13h2v2H7zM11 13h2v2h-2zM9 18h2v4H9z",
"camera","M3 7h4l2-3h6l2 3h4v13H3zM12 9a4 4 0 1 0 0 8a4 4 0 1 0 0-8z",
"card","M2 5h20v14H2zM4 7v10h16V7zM6 9h5v6H6zM13 10h5v1.5h-5zM13 13h4v1.5h-4z",
"chart","M3 19h18v2H3zM5 11h3v7H5zM10.5 6h3v12h-3zM16 9h3v9h-3z",
"check","M9 16.2L4.8 12l-1.4 1.4L9 19 21 7l-1.4-1.4z",
"clock","M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18zM12 5a7 7 0 1 1 0 14a7 7 0 1 1 0-14zM11 7h2v5l3.5 2.1-1 1.7L11 13z",
"close","M5.6 4.2L12 10.6l6.4-6.4 1.4 1.4L13.4 12l6.4 6.4-1.4 1.4L12 13.4l-6.4 6.4-1.4-1.4L10.6 12 4.2 5.6z",
"contactless","M6 7.5l1.5-1c2.5 3.5 2.5 7.5 0 11L6 16.5c2-3 2-6 0-9zM10 5l1.5-1c3.6 5 3.6 11 0 16L10 19c3-4.3 3-9.7 0-14zM14 2.5l1.5-1c4.7 6.5 4.7 14.5 0 21l-1.5-1c4.2-5.8 4.2-13.2 0-19z",
"copy","M8 2h12v14H8zM10 4v10h8V4zM4 6h2v14h10v2H4z",
"dashboard","M3 3h8v10H3zM13 3h8v6h-8zM13 11h8v10h-8zM3 15h8v6H3z",
"database","M12 2c4.4 0 8 1.3 8 3v14c0 1.7-3.6 3-8 3s-8-1.3-8-3V5c0-1.7 3.6-3 8-3zM4 9c0 1.7 3.6 3 8 3s8-1.3 8-3v1.5c0 1.7-3.6 3-8 3s-8-1.3-8-3z",
"delete","M6 7h12l-1 14H7zM4 4h5l1-1h4l1 1h5v2H4z",
"design","M20.7 3.3a1 1 0 0 0-1.4 0L9 13.6 10.4 15 20.7 4.7a1 1 0 0 0 0-1.4zM7.5 15C5.6 15 4 16.6 4 18.5c0 1-.8 1.5-2 1.5 1 1.4 2.7 2 4.5 2 2.5 0 4.5-2 4.5-4.5 0-1.9-1.6-3.5-3.5-3.5z",
"down","M12 20l-7-7 1.4-1.4 4.6 4.6V4h2v12.2l4.6-4.6L19 13z",
"download","M11 3h2v10l3.6-3.6L18 10.8l-6 6-6-6 1.4-1.4L11 13zM4 19h16v2H4z",
"edit","M3 17.2V21h3.8L17.8 10l-3.8-3.8zM20.7 7.1a1 1 0 0 0 0-1.4l-2.4-2.4a1 1 0 0 0-1.4 0l-1.8 1.8 3.8 3.8z",
"ellipse","M12 5c5 0 10 3 10 7s-5 7-10 7S2 16 2 12s5-7 10-7zM12 7c-4 0-8 2.2-8 5s4 5 8 5 8-2.2 8-5-4-5-8-5z",
"error","M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM11 6h2v8h-2zM11 16h2v2h-2z",
"eye","M12 5C7 5 3 8.5 1 12c2 3.5 6 7 11 7s9-3.5 11-7c-2-3.5-6-7-11-7zM12 8a4 4 0 1 0 0 8a4 4 0 1 0 0-8zM12 10a2 2 0 1 1 0 4a2 2 0 1 1 0-4z",
"field","M2 7h20v10H2zM4 9v6h16V9zM6 10h2v4H6z",
"flip","M11 2h2v20h-2zM9 5v14H2zM15 5l7 14h-7z",
"folder","M2 5h7l2 2h11v13H2z",
"history","M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18zM12 5a7 7 0 1 1 0 14a7 7 0 1 1 0-14zM11 7h2v5l3.5 2.1-1 1.7L11 13z",
"image","M3 4h18v16H3zM5 6v12h14V6zM6 17l4-5 3 3.5 2-2.5 3 4z",
"info","M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM11 10h2v7h-2zM11 6h2v2h-2z",
"key","M7 7a5 5 0 1 0 4.6 7H14v2h3v-2h2v-3h-7.4A5 5 0 0 0 7 7zM7 10a2 2 0 1 1 0 4a2 2 0 1 1 0-4z",
"line","M4 18.6L18.6 4 20 5.4 5.4 20z",
"lock","M6 10h12v11H6zM8 10V7a4 4 0 0 1 8 0v3h-2V7a2 2 0 0 0-4 0v3z",
"logout","M4 3h9v2H6v14h7v2H4zM16 7l5 5-5 5-1.4-1.4 2.6-2.6H9v-2h8.2l-2.6-2.6z",
"monitor","M2 4h20v13H2zM4 6v9h16V6zM8 19h8v2H8z",
"moon","M12 3a9 9 0 1 0 9 9 7 7 0 0 1-9-9z",
"next","M9 5l7 7-7 7-1.4-1.4 5.6-5.6-5.6-5.6z",
"nfc","M4 4h16v16H4zM6 6v12h12V6zM8 8h2l4 5V8h2v8h-2l-4-5v5H8z",
"people","M9 5a3.5 3.5 0 1 0 0 7a3.5 3.5 0 1 0 0-7zM2 20c0-3.5 3-5.5 7-5.5s7 2 7 5.5zM16 6a3 3 0 1 0 0 6a3 3 0 1 0 0-6zM17.5 14.2c2.8.5 4.5 2.3 4.5 5.8h-4.5c0-2.3-.6-4.2-1.8-5.4z",
"photo","M4 3h16v18H4zM6 5v14h12V5zM12 7a3 3 0 1 0 0 6a3 3 0 1 0 0-6zM7 18c0-2.5 2.2-4 5-4s5 1.5 5 4z",
"pin","M12 2a7 7 0 0 0-7 7c0 5 7 13 7 13s7-8 7-13a7 7 0 0 0-7-7zM12 6.5a2.5 2.5 0 1 1 0 5a2.5 2.5 0 1 1 0-5z",
"prev","M15 5l-7 7 7 7 1.4-1.4-5.6-5.6 5.6-5.6z",
"print","M6 3h12v5H6zM3 9h18v8h-3v4H6v-4H3zM8 14v5h8v-5z",
"printer","M6 3h12v5H6zM3 9h18v8h-3v4H6v-4H3zM8 14v5h8v-5z",
"qr","M3 3h8v8H3zM5 5v4h4V5zM13 3h8v8h-8zM15 5v4h4V5zM3 13h8v8H3zM5 15v4h4v-4zM13 13h3v3h-3zM17 17h4v4h-4zM13 18h3v3h-3zM18 13h3v3h-3z",
"question","M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM11 16h2v2h-2zM12 6a4 4 0 0 0-4 4h2a2 2 0 1 1 2 2h-1v3h2v-1.2A4 4 0 0 0 12 6z",
"rect","M3 5h18v14H3zM5 7v10h14V7z",
"redo","M11.5 8c2.7 0 5.1 1 7 2.6L22 7v9h-9l3.6-3.6c-1.4-1.2-3.2-1.9-5.1-1.9-3.5 0-6.5 2.3-7.6 5.5l-2.4-.8C3 11.9 6.9 8 11.5 8z",
"refresh","M12 4a8 8 0 1 0 7.7 10h-2.1A6 6 0 1 1 12 6c1.7 0 3.1.7 4.2 1.8L13 11h7V4l-2.4 2.4A8 8 0 0 0 12 4z",
"save","M4 3h13l4 4v14H4zM7 5v5h9V5zM12 13a3 3 0 1 0 0 6a3 3 0 1 0 0-6z",
"search","M10 3a7 7 0 1 0 0 14a7 7 0 1 0 0-14zM10 5a5 5 0 1 1 0 10a5 5 0 1 1 0-10zM15.2 16.6l1.4-1.4 5 5-1.4 1.4z",
"settings","M12 5a7 7 0 1 0 0 14a7 7 0 1 0 0-14zM12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6zM11 1h2v4h-2zM11 19h2v4h-2zM1 11h4v2H1zM19 11h4v2h-4z",
"share","M18 2a3 3 0 1 0 0 6a3 3 0 1 0 0-6zM6 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6zM18 16a3 3 0 1 0 0 6a3 3 0 1 0 0-6zM8.8 10.4l6.4-3.8.8 1.4-6.4 3.8zM9.6 12.2l6.4 3.7-.8 1.4-6.4-3.7z",
"shield","M12 2l8 3v6c0 5-3.4 9.7-8 11-4.6-1.3-8-6-8-11V5z",
"star","M12 2l3 6.9 7.5.6-5.7 4.9 1.8 7.3L12 17.8l-6.6 3.9 1.8-7.3-5.7-4.9L9 8.9z",
"success","M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM10 17l-5-5 1.4-1.4 3.6 3.6 7.6-7.6L19 8z",
"sun","M12 7a5 5 0 1 0 0 10a5 5 0 1 0 0-10zM11 1h2v4h-2zM11 19h2v4h-2zM1 11h4v2H1zM19 11h4v2h-4z",
"text","M4 4h16v3h-6.5v13h-3V7H4z",
"undo","M12.5 8c-2.7 0-5.1 1-7 2.6L2 7v9h9l-3.6-3.6c1.4-1.2 3.2-1.9 5.1-1.9 3.5 0 6.5 2.3 7.6 5.5l2.4-.8C21 11.9 17.1 8 12.5 8z",
"up","M12 4l7 7-1.4 1.4L13 7.8V20h-2V7.8l-4.6 4.6L5 11z",
"upload","M11 17h2V7l3.6 3.6L18 9.2l-6-6-6 6 1.4 1.4L11 7zM4 19h16v2H4z",
"user","M12 4a4 4 0 1 0 0 8a4 4 0 1 0 0-8zM4 20c0-4 4-6 8-6s8 2 8 6z",
"warning","M12 2L1 21h22zM11 9h2v6h-2zM11 17h2v2h-2z"};
for (_i = 0; _i < _d.length; _i += 2) { 
_icons.Put((Object)(_d[_i]),(Object)(_d[_i+1]));};
return "";
}
public static String  _setappicon(Form _frm) throws Exception{
// Runs before _init: only the logo is needed.
_frm.stage.getIcons().add(new Image(File.GetUri(File.getDirAssets(),"logo.png")));
return "";
}
/**
 * Gives a secondary window the app's stylesheets (dark.css too in dark mode) and its icon.
 */
public static String  _themeform(Form _frm) throws Exception{
_frm.getStylesheets().Add((Object)(File.GetUri(File.getDirAssets(),"app.css")));
if (main._darkmode) { 
_frm.getStylesheets().Add((Object)(File.GetUri(File.getDirAssets(),"dark.css")));};
_setappicon(_frm);
return "";
}
public static String  _sizelimits(Form _frm,double _minw,double _minh) throws Exception{
_frm.SetWindowSizeLimits(_minw,_minh,10000,10000);
return "";
}
/**
 * Lets a transparent or undecorated window be resized from a margin along its edges.
 */
public static String  _edgeresize(Form _frm,double _margin) throws Exception{
main._eng.RunMethod("resizableUndecorated",new Object[]{(Object)(_frm.stage),(Object)(_margin)});
return "";
}
/**
 * Wraps the object as it is; a Form wrapped this way exposes its field "stage".
 */
public static JavaObject  _j(Object _o) throws Exception{
return (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _o);
}
/**
 * An enum constant by name, or a public static field of a class that is not an enum (Cursor).
 */
public static Object  _enumvalue(String _classname,String _name) throws Exception{
Class<?> _c = Class.forName(_classname);
if (_c.isEnum()) { 
for (Object _k : _c.getEnumConstants()) { 
if (((Enum<?>) _k).name().equals(_name)) { 
return _k;};
};
};
return _c.getField(_name).get(null);
}
public static String  _add(Object _parent,Object _child) throws Exception{
((Pane) _parent).getChildren().add((Node) _child);
return "";
}
public static String  _clear(Object _node) throws Exception{
((Pane) _node).getChildren().clear();
return "";
}
/**
 * Adds each space-separated style class once.
 */
public static String  _addclass(Object _node,String _classes) throws Exception{
javafx.collections.ObservableList<String> _sc = ((javafx.css.Styleable) _node).getStyleClass();
for (String _c : _classes.split(" ")) { 
if ((_c).equals("") == false && _sc.contains(_c) == false) { 
_sc.add(_c);};
};
return "";
}
public static String  _removeclass(Object _node,String _cls) throws Exception{
((javafx.css.Styleable) _node).getStyleClass().removeAll(_cls);
return "";
}
public static String  _setclass(Object _node,String _cls,boolean _on) throws Exception{
if (_on) { 
_addclass(_node,_cls);}
else {
_removeclass(_node,_cls);};
return "";
}
/**
 * Pos name such as CENTER_LEFT on any node that has setAlignment(Pos).
 */
public static String  _align(Object _node,String _pos) throws Exception{
_node.getClass().getMethod("setAlignment",Pos.class).invoke(_node,Pos.valueOf(_pos));
return "";
}
/**
 * AnchorPane anchors in the order left, top, right, bottom; a negative value leaves that side free.
 */
public static String  _anchor(Object _node,double _l,double _t,double _r,double _b) throws Exception{
Node _n = (Node) _node;
AnchorPane.setLeftAnchor(_n,_l < 0 ? null : _l);
AnchorPane.setTopAnchor(_n,_t < 0 ? null : _t);
AnchorPane.setRightAnchor(_n,_r < 0 ? null : _r);
AnchorPane.setBottomAnchor(_n,_b < 0 ? null : _b);
return "";
}
public static String  _padding(Object _node,double _t,double _r,double _b,double _l) throws Exception{
((Region) _node).setPadding(new Insets(_t,_r,_b,_l));
return "";
}
/**
 * Preferred width and height; -1 leaves that one as it is.
 */
public static String  _prefsize(Object _node,double _w,double _h) throws Exception{
if (_w >= 0) { 
((Region) _node).setPrefWidth(_w);};
if (_h >= 0) { 
((Region) _node).setPrefHeight(_h);};
return "";
}
public static String  _minwidth(Object _node,double _w) throws Exception{
((Region) _node).setMinWidth(_w);
return "";
}
public static String  _maxwidthinfinite(Object _node) throws Exception{
((Region) _node).setMaxWidth(Double.MAX_VALUE);
return "";
}
/**
 * The node never gets narrower than its preferred width (buttons keep their full text).
 */
public static String  _noshrink(Object _node) throws Exception{
((Region) _node).setMinWidth(Region.USE_PREF_SIZE);
return "";
}
public static String  _hgrow(Object _node) throws Exception{
HBox.setHgrow((Node) _node,Priority.ALWAYS);
return "";
}
public static String  _vgrow(Object _node) throws Exception{
VBox.setVgrow((Node) _node,Priority.ALWAYS);
return "";
}
public static String  _style(Object _node,String _css) throws Exception{
((Node) _node).setStyle(_css);
return "";
}
public static String  _tooltip(Object _node,String _text) throws Exception{
if (_node instanceof Control) { 
((Control) _node).setTooltip(new Tooltip(_text));}
else {
Tooltip.install((Node) _node,new Tooltip(_text));};
return "";
}
public static JavaObject  _newvbox(double _spacing) throws Exception{
return _j(new VBox(_spacing));
}
public static JavaObject  _newhbox(double _spacing) throws Exception{
return _j(new HBox(_spacing));
}
public static JavaObject  _newstack() throws Exception{
return _j(new StackPane());
}
public static JavaObject  _newborder() throws Exception{
return _j(new BorderPane());
}
/**
 * A scroll pane that fits its content to the width.
 */
public static JavaObject  _newscroll(Object _content) throws Exception{
ScrollPane _sp = new ScrollPane((Node) _content);
_sp.setFitToWidth(true);
return _j(_sp);
}
public static JavaObject  _newtoolbar() throws Exception{
// a flow: the button groups (and the designer's background tiles) wrap to a new row when narrow
FlowPane _hb = new FlowPane(8, 8);
_hb.setAlignment(Pos.CENTER_LEFT);
_hb.getStyleClass().add("toolbar");
return _j(_hb);
}
/**
 * A region that grows sideways and pushes the items after it to the right.
 */
public static JavaObject  _spacer() throws Exception{
Region _r = new Region();
HBox.setHgrow(_r,Priority.ALWAYS);
return _j(_r);
}
/**
 * A panel (class "card") that starts with a title label when the title is not empty.
 */
public static JavaObject  _card(String _title) throws Exception{
JavaObject _c = _newvbox(10);
_addclass(_c.getObject(),"card");
if ((_title).equals("") == false) { 
_add(_c.getObject(),_lbl(_title,"card-title").getObject());};
return _c;
}
/**
 * A label (class "field-label") over the node, as dialog._fld builds it.
 */
public static JavaObject  _field(String _label,Object _node) throws Exception{
JavaObject _b = _newvbox(5);
_add(_b.getObject(),_lbl(_label,"field-label").getObject());
_add(_b.getObject(),_node);
_maxwidthinfinite(_node);
return _b;
}
public static LabelWrapper  _lbl(String _text,String _classes) throws Exception{
LabelWrapper _l = new LabelWrapper();
_l.setObject(new Label(_text));
_addclass(_l.getObject(),_classes);
return _l;
}
/**
 * Text, the icon as graphic when one is named, and the style classes on an initialised button.
 */
public static String  _btn(ButtonWrapper _b,String _text,String _icon,String _classes) throws Exception{
Labeled _n = (Labeled) _b.getObject();
_n.setText(_text);
if ((_icon).equals("") == false) { 
_n.setGraphic((Node) _icon(_icon,16).getObject());};
_addclass(_n,_classes);
return "";
}
public static String  _iconbtn(ButtonWrapper _b,String _icon,String _tooltip) throws Exception{
Labeled _n = (Labeled) _b.getObject();
_n.setText("");
_n.setGraphic((Node) _icon(_icon,16).getObject());
_addclass(_n,"icon-btn");
if ((_tooltip).equals("") == false) { 
_tooltip(_n,_tooltip);};
return "";
}
/**
 * A square node of the given size whose first child is the icon's SVGPath (class "icon-shape").
 * Unknown names show a plain dot.
 */
public static JavaObject  _icon(String _name,double _size) throws Exception{
SVGPath _p = new SVGPath();
StackPane _s = new StackPane();
if (_icons == null || _icons.IsInitialized() == false) { 
_init();};
_p.setContent(BA.ObjectToString(_icons.GetDefault((Object)(_name),(Object)("M12 7a5 5 0 1 0 0 10a5 5 0 1 0 0-10z"))));
_p.setFillRule(FillRule.EVEN_ODD);
_p.getStyleClass().add("icon-shape");
_p.setScaleX(_size/24.0);
_p.setScaleY(_size/24.0);
_s.getChildren().add(_p);
_s.getStyleClass().add("icon");
_s.setMinSize(_size,_size);
_s.setPrefSize(_size,_size);
_s.setMaxSize(_size,_size);
return _j(_s);
}
/**
 * A rounded label coloured by the hex colour.
 */
public static LabelWrapper  _pill(String _text,String _colour) throws Exception{
LabelWrapper _l = _lbl(_text,"pill");
if (_colour.startsWith("#")) { 
_l.getObject().setStyle("-fx-background-color: "+_colour+";");};
return _l;
}
/**
 * A pill styled by status ("pill status-OnHold" for "On Hold"), as the engine's status cells.
 */
public static LabelWrapper  _statuspill(String _status) throws Exception{
return _lbl(_status,"pill status-"+_status.replace(" ",""));
}
/**
 * A round photo when there are bytes, else the initials on a circle of the colour.
 */
public static JavaObject  _avatar(byte[] _bytes,String _initials,String _colour,double _size) throws Exception{
StackPane _s = new StackPane();
_s.getStyleClass().add("avatar");
if (_bytes != null && _bytes.length > 0) { 
ImageView _iv = new ImageView(new Image(new java.io.ByteArrayInputStream(_bytes)));
_iv.setFitWidth(_size);
_iv.setFitHeight(_size);
_iv.setPreserveRatio(false);
_iv.setSmooth(true);
_iv.setClip(new Circle(_size/2.0,_size/2.0,_size/2.0));
_s.getChildren().add(_iv);}
else {
Label _l = new Label(_initials);
if (_ishexcolour(_colour) == false) { 
_colour = main._accent;};
_s.getChildren().add(new Circle(_size/2.0,Color.web(_colour)));
_l.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: "+BA.NumberToString(Math.round(_size*0.4))+"px;");
_s.getChildren().add(_l);
};
_s.setMinSize(_size,_size);
_s.setMaxSize(_size,_size);
return _j(_s);
}
public static JavaObject  _hextocolour(String _hex) throws Exception{
return _j(Color.web(_hex));
}
/**
 * The node to lay out for a colour picker: the picker itself, shown as a swatch of the colour.
 */
public static JavaObject  _colourswatch(ColorPickerWrapper _cp,String _hex) throws Exception{
StackPane _s = new StackPane(_cp.getObject());
_s.getStyleClass().add("swatch");
_cp.getObject().setStyle("-fx-color-label-visible: false;");
_setswatch(_j(_s),_hex);
return _j(_s);
}
/**
 * Shows typed hex text on the swatch's picker; text that is not a colour is ignored.
 */
public static String  _setswatch(JavaObject _swatch,String _hex) throws Exception{
ColorPicker _cp = (ColorPicker) ((Pane) _swatch.getObject()).getChildren().get(0);
if (_hex.trim().startsWith("#")) { 
try {
_cp.setValue(Color.web(_hex.trim()));
} catch (IllegalArgumentException _e) {
}
};
return "";
}
public static String  _colourtohex(JFX.PaintWrapper _p) throws Exception{
Color _c = (Color) _p.getObject();
return String.format("#%02X%02X%02X",Math.round(_c.getRed()*255),Math.round(_c.getGreen()*255),Math.round(_c.getBlue()*255));
}
/**
 * Whether two colour texts name the same colour, whatever their case or format.
 */
public static boolean  _samecolour(String _a,String _b) throws Exception{
try {
return Color.web(_a.trim()).equals(Color.web(_b.trim()));
} catch (IllegalArgumentException _e) {
return _a.trim().equalsIgnoreCase(_b.trim());
}
}
public static boolean  _ishexcolour(String _s) throws Exception{
return _s != null && _s.matches("#[0-9A-Fa-f]{6}");
}
public static String  _setiv(ImageViewWrapper _iv,byte[] _b) throws Exception{
if (_b == null || _b.length == 0) { 
return _cleariv(_iv);};
_iv.getObject().setImage(new Image(new java.io.ByteArrayInputStream(_b)));
return "";
}
public static String  _cleariv(ImageViewWrapper _iv) throws Exception{
_iv.getObject().setImage(null);
return "";
}
public static String  _fitimageview(ImageViewWrapper _iv,double _w,double _h) throws Exception{
ImageView _v = _iv.getObject();
_v.setFitWidth(_w);
_v.setFitHeight(_h);
_v.setPreserveRatio(true);
_v.setSmooth(true);
return "";
}
public static String  _tableplaceholder(TableViewWrapper _tv,String _text) throws Exception{
_tv.getObject().setPlaceholder(_lbl(_text,"muted").getObject());
return "";
}
public static String  _smartsort(TableViewWrapper _tv) throws Exception{
main._eng.RunMethod("tableSmartSort",new Object[]{(Object)(_tv.getObject())});
return "";
}
/**
 * The flag goes to the engine unchanged; TableSort.sortBy reads it as "ascending".
 */
public static String  _sorttableby(TableViewWrapper _tv,int _col,boolean _ascending) throws Exception{
main._eng.RunMethod("tableSortBy",new Object[]{(Object)(_tv.getObject()),(Object)(_col),(Object)(_ascending)});
return "";
}
/**
 * Applies the current sort again after the items were replaced.
 */
public static String  _resorttable(TableViewWrapper _tv) throws Exception{
_tv.getObject().sort();
return "";
}
/**
 * Rich cells of the mode on the column; false when the engine could not install them.
 */
public static boolean  _richcolumn(TableViewWrapper _tv,int _col,String _mode) throws Exception{
try {
main._eng.RunMethod("tableRichColumn",new Object[]{(Object)(_tv.getObject()),(Object)(_col),(Object)(_mode)});
return true;
} catch (Exception e) {
ba.setLastException(e);
return false;
}
}
public static Object  _richavatar(String _text,String _initials,String _colour) throws Exception{
return (Object)(_text+"\u001F"+_initials+"\u001F"+_colour);
}
public static Object  _richpill(String _text,String _colour) throws Exception{
return (Object)(_text+"\u001F"+_colour);
}
public static String  _tablemultiselect(TableViewWrapper _tv) throws Exception{
_tv.getObject().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
return "";
}
public static String  _setcolumnvisible(TableViewWrapper _tv,int _col,boolean _visible) throws Exception{
_tv.getObject().getColumns().get(_col).setVisible(_visible);
return "";
}
/**
 * The selected rows' values (Object[]) in selection order.
 */
public static List  _tableselectedrows(TableViewWrapper _tv) throws Exception{
List _l = new List();
_l.Initialize();
for (Object _r : ((TableView<?>) _tv.getObject()).getSelectionModel().getSelectedItems()) { 
_l.Add(_r);};
return _l;
}
/**
 * Selects and shows the row whose key equals the key as text. Returns whether one was found.
 */
public static boolean  _tableselectkey(TableViewWrapper _tv,Object _key) throws Exception{
TableView<?> _t = (TableView<?>) _tv.getObject();
String _k = _nz(_key);
int _i = 0;
for (_i = 0; _i < _t.getItems().size(); _i++) { 
if (_nz(_rowkey(_t.getItems().get(_i))).equals(_k)) { 
_t.getSelectionModel().clearAndSelect(_i);
_t.scrollTo(_i);
return true;};
};
return false;
}
/**
 * Selects every row whose key is in the list (compared as text). Returns the number selected.
 */
public static int  _tableselectkeys(TableViewWrapper _tv,List _keys) throws Exception{
TableView<?> _t = (TableView<?>) _tv.getObject();
java.util.HashSet<String> _want = new java.util.HashSet<String>();
int _i = 0;
int _n = 0;
for (_i = 0; _i < _keys.getSize(); _i++) { 
_want.add(_nz(_keys.Get(_i)));};
_t.getSelectionModel().clearSelection();
for (_i = 0; _i < _t.getItems().size(); _i++) { 
if (_want.contains(_nz(_rowkey(_t.getItems().get(_i))))) { 
if (_n == 0) { 
_t.scrollTo(_i);};
_t.getSelectionModel().select(_i);
_n = _n + 1;};
};
return _n;
}
/**
 * The row's key: its last value. "" for no row or an empty one.
 */
public static Object  _rowkey(Object _row) throws Exception{
if (_row instanceof Object[] && ((Object[]) _row).length > 0) { 
return ((Object[]) _row)[((Object[]) _row).length-1];};
return "";
}
/**
 * The values of the table row under the mouse (the selection is not changed); empty when none.
 */
public static Object[]  _rowatevent(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
Object _n = ((MouseEvent) _e.getObject()).getPickResult().getIntersectedNode();
while (_n instanceof Node && (_n instanceof TableRow) == false) { 
_n = ((Node) _n).getParent();};
if (_n instanceof TableRow && ((TableRow<?>) _n).getItem() instanceof Object[]) { 
return (Object[]) ((TableRow<?>) _n).getItem();};
return new Object[0];
}
public static boolean  _issecondaryclick(anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper _e) throws Exception{
MouseEvent _m = (MouseEvent) _e.getObject();
return _m.getButton() == MouseButton.SECONDARY || _m.isPopupTrigger();
}
/**
 * "" for null, else the text of the value; whole numbers show without a decimal part.
 */
public static String  _nz(Object _o) throws Exception{
if (_o == null) { 
return "";};
if (_o instanceof Double || _o instanceof Float) { 
return BA.NumberToString(((Number) _o).doubleValue());};
return String.valueOf(_o);
}
/**
 * A number from a Number or numeric text; the default for null, blank or other text.
 */
public static double  _todouble(Object _o,double _default) throws Exception{
if (_o instanceof Number) { 
return ((Number) _o).doubleValue();};
try {
return Double.parseDouble(_nz(_o).trim());
} catch (NumberFormatException _e) {
return _default;
}
}
public static List  _arrtolist(String[] _a) throws Exception{
return Common.ArrayToList((Object[]) _a);
}
}
