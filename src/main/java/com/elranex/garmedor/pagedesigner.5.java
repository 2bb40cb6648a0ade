package com.elranex.garmedor;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FileChooserWrapper;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.ListViewWrapper;
import anywheresoftware.b4j.objects.PaneWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

public class pagedesigner extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    
	//================  STATE  ================
	public Common __c = null;
	public JavaObject _rootnode = null;
	public ComboBoxWrapper _cbtpl = null;
	public ComboBoxWrapper _cbzoom = null;
	public ComboBoxWrapper _cbrecord = null;
	public List _tplids = null;
	public List _recordkeys = null;
	public List _allrecs = null;
	public List _filteredrecs = null;
	public TextInputControlWrapper.TextFieldWrapper _tfrecsearch = null;
	public LabelWrapper _lblrecpos = null;
	public ButtonWrapper _btnrecprev = null;
	public ButtonWrapper _btnrecnext = null;
	public JavaObject _canvashost = null;
	public JavaObject _shadowbox = null;
	public PaneWrapper.ConcretePaneWrapper _cardpane = null;
	public ImageViewWrapper _iv = null;
	public ImageViewWrapper _ivdrag = null;
	public ListViewWrapper _lvlayers = null;
	public JavaObject _propsbox = null;
	public Map _propctl = null;
	public Map _propopts = null;
	public Map _propnum = null;
	public Map _proppick = null;
	public Map _propswatch = null;
	public ButtonWrapper _btnfront = null;
	public ButtonWrapper _btnback = null;
	public LabelWrapper _lblstatus = null;
	public List _sourceoptids = null;
	public List _undostack = null;
	public List _redostack = null;
	public List _fonts = null;
	public main _main = null;
	public templateio _templateio = null;
	public ui _ui = null;
    
    //==========  IMPORT AND EXPORT  ==========
    
    /** Pick a card-design file through the user-friendly importer (file or database). */
    public String _importtemplate() throws Exception {
anywheresoftware.b4a.objects.collections.Map r;
String fp;
dialog d = new dialog();
d._initialize(ba, "Import card designs",
	"From a design file, or from another ID Badge Designer installation.", 580);
d._addcombo("from", "Import from", "file", Common.ArrayToList(new Object[]{
	"file|A design file (.badge, or an older .json export)",
	"db|Another ID Badge Designer database (garmedor.db or a backup .db)"}), true, false);
d._addinfo("A .badge file carries its pictures. From a database, the pictures are taken from the assets folder next to it. A picture with the same name as a different one here is imported under a new name - nothing here is overwritten. The data source is matched by name.", false);
d._setsavebutton("Choose file", "upload", false);
r = d._show();
// An uninitialized result means the dialog was closed without choosing a source.
if (!r.IsInitialized()) return "";
FileChooserWrapper fc = new FileChooserWrapper();
fc.Initialize();
fp = "";
if (r.Get("from").equals("db")) {
	fc.setTitle("Choose an ID Badge Designer database");
	fc.SetExtensionFilter("ID Badge Designer database", Common.ArrayToList(new String[]{"*.db"}));
	fp = fc.ShowOpen(_main._mainform);
	// An empty path means the chooser was cancelled, and nothing is imported.
	if (fp.equals("")) return "";
	_importfromdatabase(fp);
} else {
	fc.setTitle("Choose a card design file");
	fc.SetExtensionFilter("Card design", Common.ArrayToList(new String[]{"*.badge", "*.json"}));
	fp = fc.ShowOpen(_main._mainform);
	if (fp.equals("")) return "";
	_importtemplatefrom(fp);
}
// Always returns an empty string. The import routines report their own outcome.
return "";
}
/** Import a card design file (.badge, or an older JSON export). Returns the new template id, or 0. */
public int _importtemplatefrom(String fp) throws Exception {
int id = 0;
try {
	Map m = _templateio._readdesignfile(fp);
	if (m.IsInitialized()) id = _templateio._saveimported(m, fp);
} catch (Exception e) {
	// A read or save failure leaves id at 0 and records the reason, so the alert below names it.
	ba.setLastException(e);
	_templateio._lasterror = "it is not a valid card design (" + Common.LastException(ba).getMessage() + ")";
}
// Any path that produced no id ends here with the file name in the message and returns 0.
if (id == 0) {
	dialog d = new dialog();
	d._initialize(ba, "Import failed", "", 500);
	d._alert("\"" + File.GetName(fp) + "\"" + " was not imported: " + _templateio._lasterror + ".");
	return 0;
}
_openimported(id);
// A non-empty note means the import succeeded with caveats. The warning dialog replaces the
// success toast, and the design is opened first in either case.
if (!_templateio._lastnote.equals("")) {
	dialog d = new dialog();
	d._initialize(ba, "Design imported", "", 540);
	d._alertkind("warning", "Imported, but " + _templateio._lastnote + ".");
} else {
	_main._toast("Card design imported", "success");
}
return id;
}
public String  _initialize(BA ba) throws Exception{
innerInitialize(ba);
// Every list and map is initialized here, before any builder below uses it.
_tplids.Initialize();_recordkeys.Initialize();_allrecs.Initialize();_filteredrecs.Initialize();
_propctl.Initialize();_propopts.Initialize();_propnum.Initialize();_sourceoptids.Initialize();
_proppick.Initialize();_propswatch.Initialize();_undostack.Initialize();_redostack.Initialize();_fonts.Initialize();
// Font names are read from the engine once, when the designer is built.
for (String lid : (String[])_main._eng.RunMethod("fonts", (Object[]) Common.Null)) _fonts.Add(lid);
_rootnode = _ui._newhbox(14);
_ui._align(_rootnode.getObject(), "TOP_LEFT");
// left column: tools and layers
JavaObject col=new JavaObject(); 
col=_ui._newvbox(14);
_ui._padding(col.getObject(), 0,6,0,0);
JavaObject c=new JavaObject();
c=_ui._card("Add to card");
_addtool(c,"text","Text","text");
_addtool(c,"field","Data field","field");
_addtool(c,"photo","Photo","photo");
_addtool(c,"logo","Logo / image","image");
_addtool(c,"barcode","Barcode","barcode");
_addtool(c,"qr","QR code","qr");
_addtool(c,"rect","Rectangle","rect");
_addtool(c,"ellipse","Ellipse","ellipse");
_addtool(c,"line","Line","line");
_addtool(c,"magstripe","Magnetic stripe","card");
_addtool(c,"chip","NFC / RFID chip","nfc");
_ui._add(col.getObject(), c.getObject());
c=_ui._card("Layers");
_lvlayers.Initialize(this.ba,"layers");
_ui._prefsize(_lvlayers.getObject(), -1,200);
// The minimum height keeps the layer list usable when the left column is short. Vertical grow
// still lets it take spare height.
_ui._j(_lvlayers.getObject()).RunMethod("setMinHeight", new Object[]{96.0});
_ui._add(c.getObject(), _lvlayers.getObject());_ui._vgrow(_lvlayers.getObject());
JavaObject lbtns=new JavaObject();
lbtns=_ui._newhbox(4);
_layerbtn(lbtns,"up","up","Bring forward");_layerbtn(lbtns,"down","down","Send backward");
_layerbtn(lbtns,"dup","copy","Duplicate (Ctrl+D)");_layerbtn(lbtns,"lock","lock","Lock / unlock");_layerbtn(lbtns,"del","delete","Delete (Del)");
_ui._add(c.getObject(), lbtns.getObject());_ui._add(col.getObject(), c.getObject());
_ui._vgrow(c.getObject());
JavaObject scr=new JavaObject();
scr=_ui._newscroll(col.getObject());
scr.RunMethod("setFitToHeight", new Object[]{Common.True});
// No horizontal bar, and a fixed 230 width, so the tool column never scrolls sideways or squeezes
// the canvas.
scr.RunMethod("setHbarPolicy", new Object[]{_ui._enumvalue("javafx.scene.control.ScrollPane$ScrollBarPolicy","NEVER")});
scr.RunMethod("setStyle", new Object[]{"-fx-padding: 0; -fx-background-insets: 0; -fx-background-color: transparent;"});
scr.RunMethod("setFocusTraversable", new Object[]{Common.False});
_ui._prefsize(scr.getObject(), 230,-1);_ui._minwidth(scr.getObject(), 230);
_ui._add(_rootnode.getObject(), scr.getObject());
// middle column: toolbars, canvas and status line
JavaObject mid=new JavaObject();
mid=_ui._newvbox(10);_ui._hgrow(mid.getObject());
JavaObject canvasbar=new JavaObject();
canvasbar=_ui._newhbox(6);
// The strings passed to Initialize are the event prefixes that route this control's events to
// handlers. Renaming one breaks that wiring.
_cbtpl.Initialize(this.ba,"tplcb");_ui._prefsize(_cbtpl.getObject(), 220,-1);_ui._add(canvasbar.getObject(), _cbtpl.getObject());
_tbicon(canvasbar,"new","add","New template");
_tbicon(canvasbar,"duplicate","copy","Duplicate template");
_tbicon(canvasbar,"props","edit","Template properties (name, size, orientation)");
_tbicon(canvasbar,"deltpl","delete","Delete template");
_tbicon(canvasbar,"import","upload","Import card designs (a .badge file, or another ID Badge Designer database)");
_tbicon(canvasbar,"export","download","Export this design with its pictures (.badge)");
_ui._add(canvasbar.getObject(), _ui._spacer().getObject());
_tb(canvasbar,"save","Save","save","btn-primary");_ui._add(mid.getObject(), canvasbar.getObject());
JavaObject recbar=new JavaObject();
recbar=_ui._newhbox(6);
// Front starts marked on, so the card opens on its front side.
_btnfront=_tb(recbar,"front","Front","","seg seg-left toggle-on");
_btnback=_tb(recbar,"back","Back","","seg seg-right");
_tfrecsearch.Initialize(this.ba,"recsearch");_tfrecsearch.setPromptText("Search name, ID, any field");
_ui._addclass(_tfrecsearch.getObject(), "search");
_ui._prefsize(_tfrecsearch.getObject(), 190,-1);
_ui._tooltip(_tfrecsearch.getObject(), "Finds people by any field - full name, employee ID, site, card number...");
_ui._add(recbar.getObject(), _tfrecsearch.getObject());
_btnrecprev=_tbicon(recbar,"recprev","prev","Previous record (Page Up)");
_cbrecord.Initialize(this.ba,"reccb");
_ui._prefsize(_cbrecord.getObject(), 190,-1);_ui._tooltip(_cbrecord.getObject(), "Preview with this cardholder's data");
_ui._add(recbar.getObject(), _cbrecord.getObject());
_btnrecnext=_tbicon(recbar,"recnext","next","Next record (Page Down)");
_lblrecpos=_ui._lbl("","muted small");
_ui._minwidth(_lblrecpos.getObject(), 70);_ui._add(recbar.getObject(), _lblrecpos.getObject());
_ui._add(recbar.getObject(), _ui._spacer().getObject());
_tbicon(recbar,"undo","undo","Undo (Ctrl+Z)");
_tbicon(recbar,"redo","redo","Redo (Ctrl+Y)");
_cbzoom.Initialize(this.ba,"zoomcb");_cbzoom.getItems().AddAll(Common.ArrayToList(new Object[]{"Fit","75%","100%","150%","200%","300%"}));
// Index 0 is "Fit", so the card first appears fitted to the canvas.
_cbzoom.setSelectedIndex(0);_ui._prefsize(_cbzoom.getObject(), 84,-1);_ui._add(recbar.getObject(), _cbzoom.getObject());
_ui._add(mid.getObject(), recbar.getObject());
_canvashost=_ui._newstack();
_ui._addclass(_canvashost.getObject(), "canvas-bg");
_shadowbox=_ui._newstack();
_ui._addclass(_shadowbox.getObject(), "card-shadow");
// Mouse-transparent so presses on the shadow fall through to the card pane stacked above it. It is
// added to the host first, so it sits behind the card.
_ui._j(_shadowbox.getObject()).RunMethod("setMouseTransparent", new Object[]{Common.True});
_ui._j(_shadowbox.getObject()).RunMethod("setCache", new Object[]{Common.True});
_ui._add(_canvashost.getObject(), _shadowbox.getObject());
_cardpane.Initialize(this.ba,"canvas");
_iv.Initialize(this.ba,"");
_cardpane.AddNode(_iv.getObject(), 0, 0, 100, 60);
// The drag image is added after the main image, so it draws on top of it. It stays hidden and
// mouse-transparent, so clicks still reach the card pane beneath.
_ivdrag.Initialize(this.ba,"");
_ivdrag.setVisible(Common.False);
_ui._j(_ivdrag.getObject()).RunMethod("setMouseTransparent", new Object[]{Common.True});
 _cardpane.AddNode(_ivdrag.getObject(), 0, 0, 100, 60);
// Lets the card pane take keyboard focus.
_ui._j(_cardpane.getObject()).RunMethod("setFocusTraversable", new Object[]{Common.True});
_ui._add(_canvashost.getObject(), _cardpane.getObject());
_ui._add(mid.getObject(), _canvashost.getObject());_ui._vgrow(_canvashost.getObject());
_lblstatus=_ui._lbl("","muted small");
// A zero minimum and a small preferred width let a long status text be clipped instead of widening
// the middle column. The unbounded maximum still lets the label fill the row.
_ui._j(_lblstatus.getObject()).RunMethod("setMinWidth", new Object[]{0.0});
_ui._j(_lblstatus.getObject()).RunMethod("setPrefWidth", new Object[]{10.0});
_ui._maxwidthinfinite(_lblstatus.getObject());
_ui._add(mid.getObject(), _lblstatus.getObject());_ui._add(_rootnode.getObject(), mid.getObject());
// right column: properties
c=_ui._card("Properties");
// Fixed at 290 so the properties column keeps its width when the window narrows.
_ui._prefsize(c.getObject(), 290,-1);_ui._minwidth(c.getObject(), 290);
_propsbox=_ui._newvbox(10);
scr=_ui._newscroll(_propsbox.getObject());
_ui._add(c.getObject(), scr.getObject());_ui._vgrow(scr.getObject());
_ui._add(_rootnode.getObject(), c.getObject());
return "";
}
}
