/*
 * Builds a scrollable page of four report tables, two per row, and fills them from SQL over the
 * cardholders, departments and print_log tables. _initialize lays the tables out once through
 * _newtable, and _activate calls _refresh, which clears and reloads every table each time. _fill
 * turns each query row into an array of shown values plus a trailing row key, while the expiry
 * table is built by hand from one aggregate row. _initialize must run before _activate, because
 * innerInitialize runs _class_globals, which creates the table wrappers that _newtable initializes
 * and _refresh fills.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.FxBA;

/**
 * Reports page: figures from this PC's own tables - people by status and by department, cards by
 * expiry, and badges printed per month from print_log. Every figure is re-read on Activate.
 */
public class pagereports extends B4AClass.ImplB4AClass implements BA.SubDelegator{

    public pagereports() {}
    /**
     * Shared by every instance: the first instance's innerInitialize loads the sub table, and
     * later instances reuse it.
     */
    public static java.util.HashMap<String, java.lang.reflect.Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.pagereports", this);
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            ba.htSubs = htSubs;
        }
        // Both branches end in _class_globals, which creates the JFX object, the root wrapper and
        // the four table wrappers before anything else touches them.
        if (BA.isShellModeRuntimeCheck(ba))
			this.getClass().getMethod("_class_globals", pagereports.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX _fx = null;
/**
 * Replaced in _initialize by the scroll pane that wraps the whole page; _root hands back the node
 * it holds.
 */
public anywheresoftware.b4j.object.JavaObject _rootnode = null;
/**
 * Four tables filled by _refresh: status and department counts, expiry bands, and monthly print
 * figures.
 */
public anywheresoftware.b4j.objects.TableViewWrapper _tvstatus = null;
public anywheresoftware.b4j.objects.TableViewWrapper _tvdept = null;
public anywheresoftware.b4j.objects.TableViewWrapper _tvexpiry = null;
public anywheresoftware.b4j.objects.TableViewWrapper _tvprints = null;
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
 * Runs each time the page is shown, so the figures reflect the database at that moment.
 */
public String  _activate() throws Exception{
_refresh();
return "";
}
public String  _class_globals() throws Exception{
_fx = new anywheresoftware.b4j.objects.JFX();
_rootnode = new anywheresoftware.b4j.object.JavaObject();
_tvstatus = new anywheresoftware.b4j.objects.TableViewWrapper();
_tvdept = new anywheresoftware.b4j.objects.TableViewWrapper();
_tvexpiry = new anywheresoftware.b4j.objects.TableViewWrapper();
_tvprints = new anywheresoftware.b4j.objects.TableViewWrapper();
return "";
}
/**
 * Fills a table from query rows; _cols are the row keys shown, the first one is also the row key.
 */
public String  _fill(anywheresoftware.b4j.objects.TableViewWrapper _tv,List _rows,String[] _cols) throws Exception{
_tv.getItems().Clear();
for (int _i = 0;_i < _rows.getSize();_i++) {
// Each query row is a java.util.Map keyed by the SQL column aliases, which is why _cols holds
// names such as "s" and "n".
Map _r = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(_rows.Get(_i))));
// One slot more than the shown columns: for cols {"s","n"} and a row with s "Active" and n 5, the
// array holds the two values and then "Active" again as the row key.
Object[] _v = new Object[_cols.length+1];
for (int _c = 0;_c < _cols.length;_c++) {
// A column the row lacks is read as null and passed through _db._nz like any other value.
_v[_c] = (Object)(_db._nz(_r.Get((Object)(_cols[_c]))));
 }
_v[_cols.length] = _v[0];
_tv.getItems().Add((Object)(_v));
 }
// Refilling clears the items, so the table's sort is applied again afterwards through
// _ui._resorttable.
_ui._resorttable(_tv);
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
anywheresoftware.b4j.object.JavaObject _page = null;
anywheresoftware.b4j.object.JavaObject _row1 = null;
anywheresoftware.b4j.object.JavaObject _row2 = null;
_page = _ui._newvbox((double) (16));
_row1 = _ui._newhbox((double) (16));
_row2 = _ui._newhbox((double) (16));
// Status and department tables go in the first row, expiry and prints in the second; each gets its
// own empty-table text.
_newtable(_row1,_tvstatus,"People by status",new String[]{"Status","People"},"No cardholders yet");
_newtable(_row1,_tvdept,"People by department",new String[]{"Department","People","Active"},"No cardholders yet");
_newtable(_row2,_tvexpiry,"Cards by expiry",new String[]{"Valid until","Cards"},"No cardholders yet");
_newtable(_row2,_tvprints,"Badges printed per month",new String[]{"Month","Badges printed","Print jobs","Not printed"},"Nothing printed in the last 12 months");
_ui._add(_page.getObject(),_row1.getObject());
_ui._add(_page.getObject(),_row2.getObject());
// The page is wrapped in a scroll pane, and _root returns that pane rather than the VBox.
_rootnode = _ui._newscroll(_page.getObject());
return "";
}
public String  _newtable(anywheresoftware.b4j.object.JavaObject _row,anywheresoftware.b4j.objects.TableViewWrapper _tv,String _title,String[] _cols,String _empty) throws Exception{
anywheresoftware.b4j.object.JavaObject _c = null;
_c = _ui._card(_title);
// All four tables share the event name "tv".
_tv.Initialize(ba,"tv");
_tv.SetColumns(__c.ArrayToList(_cols));
for (int _i = 0;_i < _cols.length;_i++) {
// The first column gets width 180 and every other column 120.
_tv.SetColumnWidth(_i,(double) ((_i==0)?(180):(120)));
 }
_ui._smartsort(_tv);
_ui._tableplaceholder(_tv,_empty);
// Sets the table's height to 280 and passes -1 for the width.
_ui._prefsize(_tv.getObject(),(double) (-1),(double) (280));
_ui._add(_c.getObject(),_tv.getObject());
_ui._hgrow(_c.getObject());
_ui._add(_row.getObject(),_c.getObject());
return "";
}
/**
 * Expiry follows the dashboard: inactive people are left out, dates are compared as yyyy-MM-dd text.
 */
public String  _refresh() throws Exception{
String _today = "";
String _in30 = "";
String _in90 = "";
String _from = "";
Map _e = null;
// An empty or null status is grouped as '(none)'; groups come largest first, and the null argument
// means no query parameters.
_fill(_tvstatus,_db._query("SELECT COALESCE(NULLIF(status, ''), '(none)') AS s, COUNT(*) AS n FROM cardholders GROUP BY s ORDER BY n DESC",(List)(AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List)(__c.Null)))),new String[]{"s","n"});
// The LEFT JOIN keeps people with no or unknown department under '(no department)'; column a
// counts only rows whose status equals the bound "Active".
_fill(_tvdept,_db._query("SELECT COALESCE(d.name, '(no department)') AS dn, COUNT(*) AS n, SUM(CASE WHEN c.status = ? THEN 1 ELSE 0 END) AS a FROM cardholders c LEFT JOIN departments d ON d.id = c.department_id GROUP BY dn ORDER BY n DESC",__c.ArrayToList(new Object[]{(Object)("Active")})),new String[]{"dn","n","a"});
_today = _db._today();
_in30 = DateTime.Date(DateTime.Add(DateTime.getNow(),(int) (0),(int) (0),(int) (30)));
_in90 = DateTime.Date(DateTime.Add(DateTime.getNow(),(int) (0),(int) (0),(int) (90)));
// Bands: past is before today, d30 is today through today+30 inclusive, d90 is after today+30
// through today+90, later is after today+90, and none is an empty or null date. A card valid until
// today counts in d30, one valid until today+31 in d90. The seven parameters bind in that order,
// ending with "Inactive".
_e = _db._queryone("SELECT COUNT(*) AS n, SUM(CASE WHEN COALESCE(valid_until, '') = '' THEN 1 ELSE 0 END) AS none, SUM(CASE WHEN valid_until <> '' AND valid_until < ? THEN 1 ELSE 0 END) AS past, SUM(CASE WHEN valid_until >= ? AND valid_until <= ? THEN 1 ELSE 0 END) AS d30, SUM(CASE WHEN valid_until > ? AND valid_until <= ? THEN 1 ELSE 0 END) AS d90, SUM(CASE WHEN valid_until > ? THEN 1 ELSE 0 END) AS later FROM cardholders WHERE COALESCE(status, '') <> ?",__c.ArrayToList(new Object[]{(Object)(_today),(Object)(_today),(Object)(_in30),(Object)(_in30),(Object)(_in90),(Object)(_in90),(Object)("Inactive")}));
_tvexpiry.getItems().Clear();
// With no matching people every SUM comes back NULL, so the table is left empty and its
// placeholder shows instead of five blank rows.
if (BA.ObjectToNumber(_e.GetDefault((Object)("n"),(Object)(0)))>0) { 
// The third item is the row key, matching the trailing slot that _fill adds.
_tvexpiry.getItems().Add((Object)(new Object[]{(Object)("Expired"),_e.Get((Object)("past")),(Object)("past")}));
_tvexpiry.getItems().Add((Object)(new Object[]{(Object)("Within 30 days"),_e.Get((Object)("d30")),(Object)("d30")}));
_tvexpiry.getItems().Add((Object)(new Object[]{(Object)("In 31 - 90 days"),_e.Get((Object)("d90")),(Object)("d90")}));
_tvexpiry.getItems().Add((Object)(new Object[]{(Object)("Later"),_e.Get((Object)("later")),(Object)("later")}));
_tvexpiry.getItems().Add((Object)(new Object[]{(Object)("No date"),_e.Get((Object)("none")),(Object)("none")}));
 };
// the current month and the eleven before it
_from = DateTime.Date(DateTime.Add(DateTime.getNow(),(int) (0),(int) (-11),(int) (0))).substring((int) (0),(int) (8))+"01";
// Months come from the first seven characters of ts; p adds copies for Printed jobs, with a null
// copies counted as 1, j counts all jobs and f the jobs not marked Printed. The ts >= _from filter
// is a text comparison.
_fill(_tvprints,_db._query("SELECT substr(ts, 1, 7) AS m, SUM(CASE WHEN status = ? THEN COALESCE(copies, 1) ELSE 0 END) AS p, COUNT(*) AS j, SUM(CASE WHEN status = ? THEN 0 ELSE 1 END) AS f FROM print_log WHERE ts >= ? GROUP BY m ORDER BY m DESC",__c.ArrayToList(new Object[]{(Object)("Printed"),(Object)("Printed"),(Object)(_from)})),new String[]{"m","p","j","f"});
return "";
}
public Object  _root() throws Exception{
return _rootnode.getObject();
}
public String  _subtitle() throws Exception{
return "Figures from the cardholders, departments and print history on this PC";
}
public String  _title() throws Exception{
return "Reports";
}
@Override
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "ACTIVATE"))
	return _activate();
if (BA.fastSubCompare(sub, "ROOT"))
	return _root();
if (BA.fastSubCompare(sub, "SUBTITLE"))
	return _subtitle();
if (BA.fastSubCompare(sub, "TITLE"))
	return _title();
return BA.SubDelegator.SubNotFound;
}
}
