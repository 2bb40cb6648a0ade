/*
 * Builds the dashboard page as a JavaFX node tree with four count tiles, an expiring-soon table, a
 * recent-prints table, quick-action buttons and a default-printer card. _initialize must run
 * first: it creates the globals, lays out the page and registers the tiles in _kpis and the
 * buttons in _qabuttons, which _activate and _setkpi read later. _activate, also reached through
 * datarefreshed and the callSub dispatcher, shows or hides buttons by permission and fills the
 * printed count and recent prints. It then starts _loadpeople for the other counts and
 * _showprinterstate to poll the first printer profile. Both background routines bump a shared
 * sequence counter, so a newer run makes older runs stop before they write results.
 */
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
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

public class pagedashboard extends B4AClass.ImplB4AClass implements BA.SubDelegator {
	
	/**
	 * Static sub lookup table shared by every instance; only the first instance to initialise
	 * loads it, and later instances reuse it.
	 */
	public static HashMap<String, Method> htSubs;
	public Common __c = null;
	public quickmenu _quick = null;
	public JFX _fx = null;
	public JavaObject _rootnode = null;
	/**
	 * Tile key to the JavaFX Label showing its value; filled by _addkpi and read by _setkpi, so a
	 * key must be registered before it is set.
	 */
	public Map _kpis = null;
	public TableViewWrapper _tvexp = null;
	public TableViewWrapper _tvrecent = null;
	public LabelWrapper _lblprinter = null;
	public LabelWrapper _lblprinterinfo = null;
	/**
	 * Quick-action key to its Button, filled by _qa; _activate walks these keys to apply
	 * permissions.
	 */
	public Map _qabuttons = null;
	/**
	 * Incremented at the start of each LoadPeople run; a run whose snapshot no longer matches
	 * stops before writing counts or rows.
	 */
	public int _loadseq = 0;
	/**
	 * Incremented by _activate and by each ShowPrinterState run; a polling run whose snapshot no
	 * longer matches stops at its next check.
	 */
	public int _printerseq = 0;
	public main _main = null;
	public auth _auth = null;
	public archive _archive = null;
	public accesssync _accesssync = null;
	public audit _audit = null;
	public db _db = null;
	public diag _diag = null;
	public licence _licence = null;
	public printerio _printerio = null;
	public sharing _sharing = null;
	public templateio _templateio = null;
	public ui _ui = null;
	public updates _updates = null;
	public httputils2service _httputils2service = null;
	
	/**
	 * Creates the BA for this instance once, attaches the shared sub table, then runs
	 * class_globals either by reflection or as a raised event, so every field wrapper exists
	 * before _initialize uses it.
	 */
	private void innerInitialize(BA _ba) throws Exception {
		if (ba == null) {
			ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pagedashboard", this);
			if (htSubs == null) {
				ba.loadHtSubs(this.getClass());
				htSubs = ba.htSubs;
			}
			ba.htSubs = htSubs;
		}
		if (BA.isShellModeRuntimeCheck(ba)) {
			this.getClass().getMethod("_class_globals", pagedashboard.class).invoke(this, new Object[] {null});
		} else {
			ba.raiseEvent2(null, true, "class_globals", false);
		}
	}
	 
/**
 * Refreshes the counts, the recent prints table and the default printer state.
 */

public String _activate() throws Exception{
String _k = "";
String _c = "";
ButtonWrapper _bt = null;
Map _r = null;
String _st = "";
List _printers = null;
Map _p = null;
String _dev = "";
{
// Hides each quick-action button the user may not open, checking permission by the page name the
// button leads to.
final BA.IterableList group1 = _qabuttons.Keys();
final int groupLen1 = group1.getSize()
;int index1 = 0;
;
for (; index1 < groupLen1;index1++){
_k = BA.ObjectToString(group1.Get(index1));
// quick action keys that differ from the page name they open
_c = _k;
if ((_k).equals("new")) { 
_c = "cardholders";};
if ((_k).equals("design")) { 
_c = "designer";};
_bt = new ButtonWrapper();
_bt = (ButtonWrapper)(AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(), (Button)(_qabuttons.Get((Object)(_k)))));
_bt.setVisible(_auth._canopen(_c));
// Ties the managed flag to visibility so a hidden button leaves no gap in its row.
_ui._j((Button)(_bt.getObject())).RunMethod("setManaged",new Object[]{(Object)(_bt.getVisible())});
 }
};
// copies printed since the first day of the current month
_setkpi("printed",_db._scalar("SELECT COALESCE(SUM(copies), 0) FROM print_log WHERE status = 'Printed' AND ts >= ?",Common.ArrayToList(new Object[]{(Object)(_db._today().substring((int) (0),(int) (8))+"01")})));
// Returns as soon as LoadPeople reaches its first wait, so the recent table and printer card are
// filled before the records arrive.
_loadpeople();
_tvrecent.getItems().Clear();
_r = new Map();
{
// Takes the 12 newest log rows by id, newest first.
final BA.IterableList group31 = _db._query("SELECT * FROM print_log ORDER BY id DESC LIMIT 12",(List) (AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(Common.Null))));
final int groupLen31 = group31.getSize()
;int index31 = 0;
;
for (; index31 < groupLen31;index31++){
_r = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(group31.Get(index31))));
_st = _db._nz(_r.Get((Object)("status")));
// Each row holds five values for four columns; the extra holder_key is what _tvrecent_mouseclicked
// reads back through _ui._rowkey. The pill gets one colour when status is exactly Printed and
// another for any other value, including empty.
_tvrecent.getItems().Add((Object)(new Object[]{_r.Get((Object)("ts")),_r.Get((Object)("holder_name")),_r.Get((Object)("printer")),(Object)(_ui._pill(_st,(BA.ObjectToString((_st).equals("Printed") ? "#059669" : "#DC2626"))).getObject()),(Object)(_db._nz(_r.Get((Object)("holder_key"))))}));
 }
};
_printers = new List();
_printers = _db._printerprofiles();
// Bumping the counter here makes any poll still running from an earlier call drop out after its
// next sleep, even when this call starts no new poll because no printer or device is set.
_printerseq = (int) (_printerseq+1);
if (_printers.getSize()==0) { 
_lblprinter.setText("No printer configured");
_lblprinterinfo.setText("Add a printer profile to start printing.");
 }else {
_p = new Map();
// Only the first profile in the list is treated as the default printer.
_p = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_printers.Get((int) (0)))));
_lblprinter.setText(BA.ObjectToString(_p.Get((Object)("name"))));
_dev = _db._nz(_p.Get((Object)("device")));
if ((_dev).equals("")) { 
_lblprinterinfo.setText("No printer selected yet - open Printer settings.");
 }else {
_showprinterstate(_p,_dev);
 };
 };
return "";
}
/**
 * Builds one tile card with a tinted icon and a value label over a caption, adds it to the row,
 * and registers the value label under the key; the value starts at 0 until _setkpi replaces it.
 */
public String  _addkpi(JavaObject _row,String _key,String _label,String _ico,String _fill) throws Exception{
JavaObject _stack = null;
JavaObject _body = null;
JavaObject _svg = null;
JavaObject _shape = null;
LabelWrapper _lv = null;
JavaObject _c = null;
JavaObject _r = null;
_c = new JavaObject();
_c = _ui._card("");
_ui._hgrow((javafx.scene.Node)(_c.getObject()));
_ui._prefsize((javafx.scene.Node)(_c.getObject()),220,-1);
_r = new JavaObject();
_r = _ui._newhbox(14);
_stack = new JavaObject();
_stack = _ui._newstack();
_ui._addclass((javafx.scene.Node)(_stack.getObject()),"kpi-icon");
// the icon background is the fill colour with a low alpha suffix
_ui._style((javafx.scene.Node)(_stack.getObject()),"-fx-background-color: "+_fill+"22;");
_svg = new JavaObject();
_svg = _ui._icon(_ico,22);
_shape = new JavaObject();
// The fill colour is applied to the icon's first child rather than to the icon node itself.
_shape = (JavaObject)(AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _svg.RunMethodJO("getChildren",(Object[])(Common.Null)).RunMethod("get",new Object[]{(Object)(0)})));
_ui._style((javafx.scene.Node)(_shape.getObject()),"-fx-fill: "+_fill+";");
_ui._add((javafx.scene.layout.Pane)(_stack.getObject()),(javafx.scene.Node)(_svg.getObject()));
_body = new JavaObject();
_body = _ui._newvbox(0);
_lv = new LabelWrapper();
_lv = _ui._lbl("0","kpi-value");
_ui._add((javafx.scene.layout.Pane)(_body.getObject()),(javafx.scene.Node)(_lv.getObject()));
_ui._add((javafx.scene.layout.Pane)(_body.getObject()),(javafx.scene.Node)(_ui._lbl(_label,"kpi-label").getObject()));
_ui._add((javafx.scene.layout.Pane)(_r.getObject()),(javafx.scene.Node)(_stack.getObject()));
_ui._add((javafx.scene.layout.Pane)(_r.getObject()),(javafx.scene.Node)(_body.getObject()));
_ui._add((javafx.scene.layout.Pane)(_c.getObject()),(javafx.scene.Node)(_r.getObject()));
_ui._add((javafx.scene.layout.Pane)(_row.getObject()),(javafx.scene.Node)(_c.getObject()));
_kpis.Put((Object)(_key),(Object)(_lv.getObject()));
return "";
}
/**
 * Creates empty wrappers only; the two Maps are initialised in _initialize before anything is put
 * into them.
 */
public String  _class_globals() throws Exception{
_quick = new quickmenu();
_fx = new JFX();
_rootnode = new JavaObject();
_kpis = new Map();
_tvexp = new TableViewWrapper();
_tvrecent = new TableViewWrapper();
_lblprinter = new LabelWrapper();
_lblprinterinfo = new LabelWrapper();
_qabuttons = new Map();
_loadseq = 0;
_printerseq = 0;
return "";
}

/**
 * Reloads every part of the page by running the full activation again.
 */
public String  _datarefreshed() throws Exception{
_activate();
return "";
}

/**
 * Ignores progress from any data source other than the current one. Done events change nothing,
 * and progress text replaces the expiring table's placeholder only while that table has no rows,
 * shown as short - detail.
 */
public String  _downloadprogress(Map _e) throws Exception{
if (!(_e.Get((Object)("ds"))).equals((Object)(_main._ds))) { 
if (true) return "";};
if (_db._istrue(_e.Get((Object)("done")))) { 
 }else {
if (_tvexp.getItems().getSize()==0) { 
_ui._tableplaceholder(_tvexp,BA.ObjectToString(_e.Get((Object)("short")))+" - "+BA.ObjectToString(_e.Get((Object)("detail"))));};
 };
return "";
}
/**
 * innerInitialize must come first so the fields exist, and both Maps must be initialised before
 * _addkpi and _qa put entries in them.
 */
public String  _initialize(BA _ba) throws Exception{
innerInitialize(_ba);
JavaObject _page = null;
JavaObject _row1 = null;
JavaObject _body = null;
JavaObject _c1 = null;
JavaObject _row23 = null;
JavaObject _c2 = null;
JavaObject _actions = null;
JavaObject _qb = null;
JavaObject _c3 = null;
JavaObject _printerbox = null;
_quick._initialize(ba,this);
_kpis.Initialize();
_qabuttons.Initialize();
_page = new JavaObject();
_page = _ui._newvbox(18);
_row1 = new JavaObject();
_row1 = _ui._newhbox(16);
_row1.RunMethod("setFillHeight",new Object[]{(Object)(Common.True)});
// These four keys are the only ones _setkpi can later update.
_addkpi(_row1,"total","Cardholders","people","#2563EB");
_addkpi(_row1,"active","Active cards","check","#059669");
_addkpi(_row1,"expiring","Expiring in 30 days","warning","#D97706");
_addkpi(_row1,"printed","Printed this month","print","#7C3AED");
_ui._add((javafx.scene.layout.Pane)(_page.getObject()),(javafx.scene.Node)(_row1.getObject()));
_body = new JavaObject();
_body = _ui._newhbox(16);
_ui._align((javafx.scene.layout.Pane)(_body.getObject()),"TOP_LEFT");
_c1 = new JavaObject();
_c1 = _ui._card("Expiring soon");
_tvexp.Initialize(ba,"tvexp");
// Three visible columns; each row added by LoadPeople carries a fourth hidden value with the
// cardholder key.
_tvexp.SetColumns(Common.ArrayToList(new String[]{"Name","Department","Expires"}));
_ui._smartsort(_tvexp);
_tvexp.SetColumnWidth((int) (0),200);
_tvexp.SetColumnWidth((int) (1),150);
_tvexp.SetColumnWidth((int) (2),110);
_ui._tableplaceholder(_tvexp,"No cards expire in the next 30 days");
_ui._tooltip((javafx.scene.Node)(_tvexp.getObject()),"Click a person to open them in Cardholders");
_ui._prefsize((javafx.scene.Node)(_tvexp.getObject()),-1,260);
_ui._add((javafx.scene.layout.Pane)(_c1.getObject()),(javafx.scene.Node)(_tvexp.getObject()));
_ui._hgrow((javafx.scene.Node)(_c1.getObject()));
_ui._add((javafx.scene.layout.Pane)(_body.getObject()),(javafx.scene.Node)(_c1.getObject()));
_c2 = new JavaObject();
_c2 = _ui._card("Recent prints");
_tvrecent.Initialize(ba,"tvrecent");
_tvrecent.SetColumns(Common.ArrayToList(new String[]{"When","Cardholder","Printer","Status"}));
_ui._smartsort(_tvrecent);
_tvrecent.SetColumnWidth((int) (0),140);
_tvrecent.SetColumnWidth((int) (1),170);
_tvrecent.SetColumnWidth((int) (2),160);
_tvrecent.SetColumnWidth((int) (3),90);
_ui._tableplaceholder(_tvrecent,"Nothing printed yet");
_ui._prefsize((javafx.scene.Node)(_tvrecent.getObject()),-1,260);
_ui._add((javafx.scene.layout.Pane)(_c2.getObject()),(javafx.scene.Node)(_tvrecent.getObject()));
_ui._hgrow((javafx.scene.Node)(_c2.getObject()));
_ui._add((javafx.scene.layout.Pane)(_body.getObject()),(javafx.scene.Node)(_c2.getObject()));
_ui._add((javafx.scene.layout.Pane)(_page.getObject()),(javafx.scene.Node)(_body.getObject()));
_row23 = new JavaObject();
_row23 = _ui._newhbox(16);
_ui._align((javafx.scene.layout.Pane)(_row23.getObject()),"TOP_LEFT");
_actions = new JavaObject();
_actions = _ui._card("Quick actions");
_qb = new JavaObject();
_qb = _ui._newhbox(10);
// The keys new, design, print and printers match the cases in _qa_click; printers lives in the
// printer card but is still permission-checked by _activate.
_qa(_qb,"new","New cardholder","add","btn-primary");
_qa(_qb,"design","Design a card","design","");
_qa(_qb,"print","Print badges","print","");
_ui._add((javafx.scene.layout.Pane)(_actions.getObject()),(javafx.scene.Node)(_qb.getObject()));
_ui._hgrow((javafx.scene.Node)(_actions.getObject()));
_ui._add((javafx.scene.layout.Pane)(_row23.getObject()),(javafx.scene.Node)(_actions.getObject()));
_c3 = new JavaObject();
_c3 = _ui._card("Default printer");
_lblprinter = _ui._lbl("","card-title");
_lblprinterinfo = _ui._lbl("","muted");
_lblprinterinfo.setWrapText(Common.True);
_ui._add((javafx.scene.layout.Pane)(_c3.getObject()),(javafx.scene.Node)(_lblprinter.getObject()));
_ui._add((javafx.scene.layout.Pane)(_c3.getObject()),(javafx.scene.Node)(_lblprinterinfo.getObject()));
_printerbox = new JavaObject();
_printerbox = _ui._newhbox(8);
_qa(_printerbox,"printers","Printer settings","settings","");
_ui._add((javafx.scene.layout.Pane)(_c3.getObject()),(javafx.scene.Node)(_printerbox.getObject()));
_ui._prefsize((javafx.scene.Node)(_c3.getObject()),420,-1);
_ui._add((javafx.scene.layout.Pane)(_row23.getObject()),(javafx.scene.Node)(_c3.getObject()));
_ui._add((javafx.scene.layout.Pane)(_page.getObject()),(javafx.scene.Node)(_row23.getObject()));
// The whole page is wrapped in a scroll container, and _root hands this node out.
_rootnode = _ui._newscroll((javafx.scene.Node)(_page.getObject()));
return "";
}
public void  _loadpeople() throws Exception{
ResumableSub_LoadPeople rsub = new ResumableSub_LoadPeople(this);
rsub.resume(this.ba, null);
}
/**
 * Resumable state machine: each case sets the next state before breaking, and the loops over tile
 * keys, records, the soon list and the sort order run through the state pairs 76/77, 79/80, 81/82
 * and 83/84. A return inside a waiting state suspends the routine until the awaited event resumes
 * it with a result.
 */
public static class ResumableSub_LoadPeople extends BA.ResumableSub {
public ResumableSub_LoadPeople(pagedashboard parent) {
this.parent = parent;
}
pagedashboard parent;
int _myseq = 0;
String _k = "";
List _recs;
String _today = "";
String _in30 = "";
int _total = 0;
int _active = 0;
int _expiring = 0;
int _dated = 0;
List _soon = null;
Map _r = null;
String _st = "";
String _vu = "";
List _order = null;
int _i = 0;
Object[] _pair = null;
String _ok = "";
Object[] _pr = null;
String _vd = "";
Map _r2 = null;
Object _dp = null;
LabelWrapper _vl = null;
String[] kpiKeys;
int kpiIndex;
int kpiCount;
BA.IterableList recordIter;
int recordIndex;
int recordCount;
int step;
int limit;
BA.IterableList orderIter;
int orderIndex;
int orderCount;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;
case 0:
this.state = 1;
parent._loadseq = (int) (parent._loadseq+1);
_myseq = parent._loadseq;
if (true) break;

case 1:
this.state = 4;
// While records load, the three people tiles show ... instead of stale numbers.
kpiKeys = new String[]{"total","active","expiring"};
kpiIndex = 0;
kpiCount = kpiKeys.length;
this.state = 76;
if (true) break;

case 3:
this.state = 77;
parent._setkpi(_k,"...");
if (true) break;

case 4:
this.state = 5;
parent._ui._tableplaceholder(parent._tvexp,"Loading...");
// Suspends until the object returned by _loadrecords raises complete; the loaded records come back
// as result[0] in state 78.
parent.__c.WaitFor("complete", ba, this, parent._main._ds._loadrecords("",(int) (0),"",Common.False));
this.state = 78;
return;
case 78:
this.state = 5;
_recs = (List) result[0];
if (true) break;

case 5:
// a newer load has started meanwhile; drop this one
this.state = 10;
// Staleness is checked only here, right after the wait; the counting that follows runs without
// yielding.
if (_myseq!=parent._loadseq) { 
this.state = 7;
}if (true) break;

case 7:
this.state = 10;
return;

case 10:
this.state = 11;
_today = parent._db._today();
// The date 30 days ahead, used as an inclusive upper bound in text comparisons with each record's
// date key.
_in30 = DateTime.Date(DateTime.Add(DateTime.getNow(),(int) (0),(int) (0),(int) (30)));
_total = (int) (0);
_active = (int) (0);
_expiring = (int) (0);
_dated = (int) (0);
_soon = new List();
_soon.Initialize();
if (true) break;

case 11:
this.state = 44;
_r = new Map();
recordIter = _recs;
recordIndex = 0;
recordCount = recordIter.getSize();
this.state = 79;
if (true) break;

case 13:
this.state = 14;
_st = parent._db._nz(_r.Get((Object)("Status")));
if (true) break;

case 14:
this.state = 19;
// Inactive records are skipped entirely and do not count towards the total.
if ((_st).equals("Inactive")) { 
this.state = 16;
}if (true) break;

case 16:
this.state = 19;
this.state = 80;
continue;

case 19:
this.state = 20;
_total = (int) (_total+1);
// An empty date key means the record has no expiry date.
_vu = parent._db._datekey(parent._db._nz(_r.Get((Object)("ValidUntil"))));
if (true) break;

case 20:
this.state = 25;
if ((_vu).equals("") == false) { 
this.state = 22;
}if (true) break;

case 22:
this.state = 25;
_dated = (int) (_dated+1);
if (true) break;

case 25:
this.state = 26;
if (true) break;

case 26:
this.state = 31;
// Active means status Active and either no date or a date of today or later; a card expiring today
// still counts.
if ((_st).equals("Active") && ((_vu).equals("") || (_vu).compareTo(_today)>=0)) { 
this.state = 28;
}if (true) break;

case 28:
this.state = 31;
_active = (int) (_active+1);
if (true) break;

case 31:
this.state = 32;
if (true) break;

case 32:
this.state = 37;
// Expiring requires status Active and a date from today up to and including the date 30 days
// ahead.
if ((_st).equals("Active") && (_vu).equals("") == false && (_vu).compareTo(_today)>=0 && (_vu).compareTo(_in30)<=0) { 
this.state = 34;
}if (true) break;

case 34:
this.state = 37;
_expiring = (int) (_expiring+1);
if (true) break;

case 37:
this.state = 38;
if (true) break;

case 38:
this.state = 43;
// The soon list takes any dated record up to the 30-day bound except Lost ones, including cards
// already expired and non-Active ones. An Active card that expired yesterday therefore appears in
// the table but counts as neither active nor expiring.
if ((_vu).equals("") == false && (_vu).compareTo(_in30)<=0 && (_st).equals("Lost") == false) { 
this.state = 40;
}if (true) break;

case 40:
this.state = 43;
_soon.Add((Object)(new Object[]{(Object)(_vu),(Object)(_r.getObject())}));
if (true) break;

case 43:
this.state = 80;
if (true) break;

case 44:
this.state = 45;
// The tiles are written only after every record has been counted.
parent._setkpi("total",BA.NumberToString(_total));
parent._setkpi("active",BA.NumberToString(_active));
parent._setkpi("expiring",BA.NumberToString(_expiring));
_order = new List();
_order.Initialize();
if (true) break;

case 45:
this.state = 48;
step = 1;
limit = (int) (_soon.getSize()-1);
_i = (int) (0) ;
this.state = 81;
if (true) break;

case 47:
this.state = 82;
_pair = (Object[])(_soon.Get(_i));
// sort key is the date, followed by the zero-padded index into soon
_order.Add((Object)(BA.ObjectToString(_pair[(int) (0)])+"|"+Common.NumberFormat2(_i,(int) (6),(int) (0),(int) (0),Common.False)));
if (true) break;

case 48:
this.state = 49;
_order.Sort(Common.True);
parent._tvexp.getItems().Clear();
if (true) break;

case 49:
this.state = 70;
orderIter = _order;
orderIndex = 0;
orderCount = orderIter.getSize();
this.state = 83;
if (true) break;

case 51:
this.state = 52;
_ok = BA.ObjectToString(orderIter.Get(orderIndex));
if (true) break;

case 52:
this.state = 57;
// The table is capped at 50 rows; the jump to state 70 leaves the loop early.
if (parent._tvexp.getItems().getSize()>=50) { 
this.state = 54;
}if (true) break;

case 54:
this.state = 57;
this.state = 70;
continue;

case 57:
this.state = 58;
// Recovers the position in soon from the text after the separator.
_pr = (Object[])(_soon.Get((int) (Double.parseDouble(_ok.substring((int) (_ok.indexOf("|")+1))))));
_vd = BA.ObjectToString(_pr[(int) (0)]);
_r2 = new Map();
_r2 = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_pr[(int) (1)])));
_dp = (Object)("");
if (true) break;

case 58:
this.state = 63;
// Rows without a department get an empty cell instead of a pill.
if ((parent._db._nz(_r2.Get((Object)("Department")))).equals("") == false) { 
this.state = 60;
}if (true) break;

case 60:
this.state = 63;
_dp = (Object)(parent._ui._pill(BA.ObjectToString(_r2.Get((Object)("Department"))),parent._db._nz(_r2.Get((Object)("DeptColour")))).getObject());
if (true) break;

case 63:
this.state = 64;
_vl = new LabelWrapper();
// Rearranges a date key by fixed positions, so YYYY-MM-DD becomes DD/MM/YYYY; the key must be at
// least ten characters long.
_vl = parent._ui._lbl(_vd.substring((int) (8),(int) (10))+"/"+_vd.substring((int) (5),(int) (7))+"/"+_vd.substring((int) (0),(int) (4)),"");
if (true) break;

case 64:
this.state = 69;
// Dates before today are styled in bold with a distinct colour to mark them as already expired.
if ((_vd).compareTo(_today)<0) { 
this.state = 66;
}if (true) break;

case 66:
this.state = 69;
parent._ui._style((javafx.scene.Node)(_vl.getObject()),"-fx-text-fill: #DC2626; -fx-font-weight: bold;");
if (true) break;

case 69:
this.state = 84;
parent._tvexp.getItems().Add((Object)(new Object[]{(Object)(parent._db._nz(_r2.Get((Object)("FullName")))),_dp,(Object)(_vl.getObject()),(Object)(parent._db._nz(_r2.Get((Object)("_key"))))}));
if (true) break;

case 70:
this.state = 75;
// When records exist but none has a Valid until date, the placeholder names the data source in
// double quotes; with no records at all, or some dated ones, the generic message is used.
if (_dated==0 && _recs.getSize()>0) { 
this.state = 72;
}else {
this.state = 74;
}if (true) break;

case 72:
this.state = 75;
parent._ui._tableplaceholder(parent._tvexp,BA.ObjectToString((char)(34))+parent._main._ds._name()+BA.ObjectToString((char)(34))+" has no Valid until dates");
if (true) break;

case 74:
this.state = 75;
parent._ui._tableplaceholder(parent._tvexp,"No cards expire in the next 30 days");
if (true) break;

case 75:
this.state = -1;
return;

case 76:
this.state = 4;
if (kpiIndex < kpiCount) {
this.state = 3;
_k = kpiKeys[kpiIndex];}
if (true) break;

case 77:
this.state = 76;
kpiIndex= kpiIndex + 1 ;
if (true) break;

case 79:
this.state = 44;
if (recordIndex < recordCount) {
this.state = 13;
_r = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(recordIter.Get(recordIndex))));}
if (true) break;

case 80:
this.state = 79;
recordIndex= recordIndex + 1 ;
if (true) break;

case 81:
this.state = 48;
if ((step > 0 && _i <= limit)  || (step < 0 && _i >= limit)) { 
this.state = 47;
}if (true) break;

case 82:
this.state = 81;
_i = ((int)(0 + _i + step)) ;
if (true) break;

case 83:
this.state = 70;
if (orderIndex < orderCount) {
this.state = 51;
}
if (true) break;

case 84:
this.state = 83;
orderIndex= orderIndex + 1 ;
if (true) break;
}
    }
}
}
public void  _complete(List _rows) throws Exception{
}
/**
 * Creates a button raising events under the qa prefix, tags it with its key for _qa_click, and
 * registers it in _qabuttons.
 */
public String  _qa(JavaObject _parent,String _key,String _text,String _ico,String _style) throws Exception{
ButtonWrapper _b = null;
_b = new ButtonWrapper();
_b.Initialize(ba,"qa");
_b.setTag((Object)(_key));
_ui._btn(_b,_text,_ico,_style);
_ui._add((javafx.scene.layout.Pane)(_parent.getObject()),(javafx.scene.Node)(_b.getObject()));
_qabuttons.Put((Object)(_key),(Object)(_b.getObject()));
return "";
}

/**
 * Every quick-action button shares this handler, which switches on the sender's tag; a tag
 * matching no case does nothing.
 */
public String  _qa_click() throws Exception{
ButtonWrapper _b = null;
_b = new ButtonWrapper();
_b = (ButtonWrapper)(AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(), (Button)(Common.Sender(ba))));
switch (BA.switchObjectToInt(_b.getTag(),"new","design","print","printers")) {
case 0:
_main._showpage("cardholders");
// For new, AddNew is queued on the cardholders page with CallSubDelayed, so it runs after this
// event finishes and the page has been shown.
Common.CallSubDelayed(ba,_main._getpage("cardholders"),"AddNew");
 break;
case 1:
_main._showpage("designer");
 break;
case 2:
_main._showpage("print");
 break;
case 3:
_main._showpage("printers");
 break;
}
;
return "";
}
public Object  _root() throws Exception{
return _rootnode.getObject();
}
/**
 * Name-based entry point for the subs other modules call on this page; it records the sender
 * first, and any name not listed returns SubNotFound.
 */
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "ACTIVATE"))
	return _activate();
if (BA.fastSubCompare(sub, "DATAREFRESHED"))
	return _datarefreshed();
if (BA.fastSubCompare(sub, "DOWNLOADPROGRESS"))
	return _downloadprogress((Map) args[0]);
if (BA.fastSubCompare(sub, "ROOT"))
	return _root();
if (BA.fastSubCompare(sub, "SUBTITLE"))
	return _subtitle();
if (BA.fastSubCompare(sub, "TITLE"))
	return _title();
return BA.SubDelegator.SubNotFound;
}
/**
 * An empty value is shown as 0; for example, _setkpi("printed", "") displays 0. The key must have
 * been registered by _addkpi.
 */
public String  _setkpi(String _key,String _v) throws Exception{
LabelWrapper _lv = null;
_lv = new LabelWrapper();
_lv = (LabelWrapper)(AbsObjectWrapper.ConvertToWrapper(new LabelWrapper(), (Label)(_kpis.Get((Object)(_key)))));
if ((_v).equals("")) { 
_v = "0";};
_lv.setText(_v);
return "";
}
public void  _showprinterstate(Map _p,String _dev) throws Exception{
ResumableSub_ShowPrinterState rsub = new ResumableSub_ShowPrinterState(this,_p,_dev);
rsub.resume(this.ba, null);
}
/**
 * Asks the print engine about the device, polls every 250 ms until it answers or 20 seconds pass,
 * then writes a single status line under the printer name. The answer maps to Connected when it
 * starts with 1|, to a driver-not-answering hint when it is still empty, and to Not found on this
 * computer otherwise.
 */
public static class ResumableSub_ShowPrinterState extends BA.ResumableSub {
public ResumableSub_ShowPrinterState(pagedashboard parent,Map _p,String _dev) {
this.parent = parent;
this._p = _p;
this._dev = _dev;
}
pagedashboard parent;
Map _p;
String _dev;
int _myseq = 0;
String _tail = "";
String _info = "";
long _t0 = 0L;
String _statetext = "";

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;
case 0:
this.state = 1;
parent._printerseq = (int) (parent._printerseq+1);
_myseq = parent._printerseq;
// Duplex and magstripe details are appended to every message this routine writes.
_tail = "  -  "+BA.ObjectToString(((parent._db._istrue(_p.Get((Object)("duplex")))) ? ((Object)("double-sided")) : ((Object)("single-sided"))))+"  -  magstripe: "+parent._db._nz(_p.Get((Object)("mag_profile")));
_info = BA.ObjectToString(parent._main._eng.RunMethod("printerInfoWait",new Object[]{(Object)(_dev),(Object)(0)}));
if (true) break;

case 1:
this.state = 6;
if ((_info).equals("")) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
// An interim message is shown only when the first query returns nothing.
parent._lblprinterinfo.setText(_dev+Common.CRLF+"Checking the printer..."+_tail);
if (true) break;

case 6:
this.state = 7;
_t0 = DateTime.getNow();
if (true) break;

case 7:
// poll until the printer answers or 20 seconds have passed
this.state = 16;
// With no answer, this allows about 80 sleeps of 250 ms before the routine gives up.
if ((_info).equals("") && DateTime.getNow()-_t0<20000) {
this.state = 9;
}
if (true) break;

case 9:
this.state = 10;
Common.Sleep(ba,this,(int) (250));
this.state = 23;
return;
case 23:
this.state = 10;
if (true) break;

case 10:
// a newer printer check has started meanwhile; drop this one
this.state = 15;
if (_myseq!=parent._printerseq) { 
this.state = 12;
}if (true) break;

case 12:
this.state = 15;
return;

case 15:
this.state = 7;
// The engine is queried again after every sleep that survived the staleness check.
_info = BA.ObjectToString(parent._main._eng.RunMethod("printerInfoWait",new Object[]{(Object)(_dev),(Object)(0)}));
if (true) break;

case 16:
this.state = 17;
_statetext = "Not found on this computer";
if (true) break;

case 17:
this.state = 22;
if ((_info).equals("")) { 
this.state = 19;
}else if(_info.startsWith("1|")) { 
this.state = 21;
}if (true) break;

case 19:
this.state = 22;
_statetext = "The printer driver is not answering - if the printer is on and ready, restart the Print Spooler service (or the PC)";
if (true) break;

case 21:
this.state = 22;
_statetext = "Connected";
if (true) break;

case 22:
this.state = -1;
// Device, state text and details are written together, with the device on its own line.
parent._lblprinterinfo.setText(_dev+Common.CRLF+_statetext+_tail);
return;
}
    }
}
}
public String  _subtitle() throws Exception{
return "Welcome back - here is your card estate at a glance";
}

public String  _title() throws Exception{
return "Dashboard";
}
/**
 * Opens the cardholder whose row was clicked.
 */
public String  _tvexp_mouseclicked(NodeWrapper.MouseEventWrapper _e) throws Exception{
// The quick-click helper gets the first chance at the event; when it reports the click as handled,
// the row is not opened.
if (_quick._handleclick(_e,_main._ds,(int) (-1),(int) (0),(int) (0))) { 
if (true) return "";};
// A click that leaves no row selected is ignored.
if (_tvexp.getSelectedRow()<0) { 
if (true) return "";};
_main._opencardholder(_db._nz(_ui._rowkey((Object[])(_tvexp.getSelectedRowValues()))));
return "";
}
public String  _tvrecent_mouseclicked(NodeWrapper.MouseEventWrapper _e) throws Exception{
String _k = "";
if (_quick._handleclick(_e,_main._ds,(int) (-1),(int) (1),(int) (0))) { 
if (true) return "";};
if (_tvrecent.getSelectedRow()<0) { 
if (true) return "";};
_k = _db._nz(_ui._rowkey((Object[])(_tvrecent.getSelectedRowValues())));
// A row with an empty key does nothing, for example a log entry without a holder_key.
if (!(_k).equals("")) { 
_main._opencardholder(_k);};
return "";
}
}
