package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

public class pageholders extends B4AClass.ImplB4AClass implements BA.SubDelegator{

public static class ResumableSub_Refresh extends BA.ResumableSub {
    public ResumableSub_Refresh(pageholders parent,boolean _force) {
        this.parent = parent;
        this._force = _force;
    }
    pageholders parent;
    boolean _force;
    int _dept = 0;
    String _status = "";
    int _myseq = 0;
    List _rows;
    int _cktotal = 0;
    Map _cc = null;
    String _sitekey = "";
    int _selindex = 0;
    Map _r = null;
    int _i = 0;
    Object[] _row = null;
    String _rk = "";
    int _showfrom = 0;
    // state of the "For Each r In rows" loop
    BA.IterableList group;
    int index;
    int groupLen;
    // state of the "For i = 0 To tv.Items.Size - 1" loop
    int step;
    int limit;

    @Override
    public void resume(BA ba, Object[] result) throws Exception{

        while (true) {
            switch (state) {
                case -1:
return;

case 0:
this.state = 1;
//BA.debugLine="Private Sub Refresh(force As Boolean)"
//BA.debugLine="If loading Then Return"
if (true) break;

case 1:
this.state = 6;
// Returns while loading without bumping loadSeq, so an earlier pending refresh is not made stale.
if (parent._loading) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 6;
if (true) return ;
if (true) break;

case 6:
this.state = 7;
;
//BA.debugLine="Dim dept As Int = 0"
_dept = (int) (0);
//BA.debugLine="If cbDept.SelectedIndex > 0 Then dept = deptIds.Get(cbDept.SelectedIndex)"
if (true) break;

case 7:
this.state = 12;
// deptIds is read with the combo's index, so its entries must line up with cbDept's items. Index 0
// leaves dept at 0.
if (parent._cbdept.getSelectedIndex()>0) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 12;
_dept = (int)(BA.ObjectToNumber(parent._deptids.Get(parent._cbdept.getSelectedIndex())));
if (true) break;

case 12:
this.state = 13;
;
//BA.debugLine="Dim status As String = \"\""
_status = "";
//BA.debugLine="If cbStatus.SelectedIndex <= 0 Then"
if (true) break;

case 13:
this.state = 18;
// Index 0 or below maps to db's current-status value. Index 1 leaves status as "". Higher indexes
// pass the item text itself.
if (parent._cbstatus.getSelectedIndex()<=0) { 
this.state = 15;
}else if(parent._cbstatus.getSelectedIndex()>1) { 
this.state = 17;
}if (true) break;

case 15:
this.state = 18;
_status = db._status_current;
if (true) break;

case 17:
this.state = 18;
_status = BA.ObjectToString(parent._cbstatus.getItems().Get(parent._cbstatus.getSelectedIndex()));
if (true) break;

// loadSeq is bumped on every refresh and this call keeps its own copy in mySeq. After the wait, a
// mismatch at 176 means a newer refresh began meanwhile, so these rows are dropped and never
// overwrite the newer results.
case 18:
this.state = 19;
;
//BA.debugLine="loadSeq = loadSeq + 1"
parent._loadseq = (int) (parent._loadseq+1);
//BA.debugLine="Dim mySeq As Int = loadSeq"
_myseq = parent._loadseq;
//BA.debugLine="preparechecks"
parent._preparechecks();
//BA.debugLine="waiting = True"
parent._waiting = Common.True;
//BA.debugLine="waitArgs = CreateMap(\"search\": tfSearch.Text, \"dept\": dept, \"status\": status)"
parent._waitargs = Common.createMap(new Object[] {(Object)("search"),(Object)(parent._tfsearch.getText()),(Object)("dept"),(Object)(_dept),(Object)("status"),(Object)(_status)});
//BA.debugLine="If ds.downloading And ds.partial.IsInitialized Then"
if (true) break;

case 19:
this.state = 22;
// While a download is still running, any partial rows are shown at once. The placeholder at 154 is
// used only if the table is still empty.
if (main._ds._downloading && main._ds._partial.IsInitialized()) { 
this.state = 21;
}if (true) break;

case 21:
this.state = 22;
//BA.debugLine="records.Clear"
parent._records.Clear();
//BA.debugLine="tv.Items.Clear"
parent._tv.getItems().Clear();
//BA.debugLine="showPartial(ds.partial)"
parent._showpartial(main._ds._partial);
if (true) break;

case 22:
this.state = 27;
;
//BA.debugLine="If tv.Items.Size = 0 Then"
if (parent._tv.getItems().getSize()==0) { 
this.state = 24;
;}if (true) break;

case 24:
this.state = 27;
//BA.debugLine="ui.TablePlaceholder(tv, IIf(ds.islocal, \"Loading cardholders...\", \"Downloading the cardholders...\"))"
ui._tableplaceholder(parent._tv,BA.ObjectToString((main._ds._islocal()?"Loading cardholders...":"Downloading the cardholders...")));
if (true) break;

case 27:
this.state = 28;
;
//BA.debugLine="Wait For (ds.loadRecords(tfSearch.Text, dept, status, force)) Complete (rows As List)"
Common.WaitFor("complete", ba, this, main._ds._loadrecords(parent._tfsearch.getText(),_dept,_status,_force));
this.state = 84;
return;
case 84:
this.state = 28;
_rows = (List) result[0];
;
//BA.debugLine="If mySeq <> loadSeq Then Return"
if (true) break;

case 28:
this.state = 33;
// This stale-call check comes before waiting is cleared and loadedRows is stored, so only the
// latest refresh finishes.
if (_myseq!=parent._loadseq) { 
this.state = 30;
;}if (true) break;

case 30:
this.state = 33;
if (true) return ;
if (true) break;

case 33:
this.state = 34;
;
//BA.debugLine="waiting = False"
parent._waiting = Common.False;
//BA.debugLine="loadedRows = rows"
parent._loadedrows = _rows;
//BA.debugLine="loadedDept = dept"
parent._loadeddept = _dept;
//BA.debugLine="Dim cktotal As Int = -1"
_cktotal = (int) (-1);
//BA.debugLine="If check <> \"\" Then" - verifies that the remembered check still exists
if (true) break;

case 34:
this.state = 43;
// cktotal stays -1 when no check is set, which makes the subtitle at 320 fall back to the plain
// count.
if (parent._check.equals("") == false) { 
this.state = 36;
}if (true) break;

case 36:
this.state = 37;
//BA.debugLine="If check <> \"any\" And checklist.IndexOf(check) < 0 Then check = \"\""
if (true) break;

case 37:
this.state = 42;
// "any" is always kept. Any other check is cleared once it is no longer in checklist.
if (parent._check.equals("any")==false && parent._checklist().IndexOf((Object)(parent._check))<0) { 
this.state = 39;
}if (true) break;

case 39:
this.state = 42;
parent._check = "";
if (true) break;

case 42:
this.state = 43;
;
//BA.debugLine="Dim cc As Map = countchecks"
_cc = new Map();
// The new Map created just above is replaced by countchecks' result right away.
_cc = parent._countchecks();
//BA.debugLine="cktotal = cc.Get(\"all\")"
_cktotal = (int)(BA.ObjectToNumber(_cc.Get((Object)("all"))));
if (true) break;

// The "no match" placeholder is set before the table is cleared and refilled, so an empty result
// shows it.
case 43:
this.state = 44;
;
//BA.debugLine="ui.TablePlaceholder(tv, \"No cardholders match - click New cardholder or Import CSV.\")"
ui._tableplaceholder(parent._tv,"No cardholders match - click New cardholder or Import CSV.");
//BA.debugLine="Dim siteKey As String = ds.siteField"
_sitekey = main._ds._sitefield();
//BA.debugLine="ShowSourceColumns(siteKey)"
parent._showsourcecolumns(_sitekey);
//BA.debugLine="records.Clear"
parent._records.Clear();
//BA.debugLine="tv.Items.Clear"
parent._tv.getItems().Clear();
//BA.debugLine="Dim selIndex As Int = -1"
_selindex = (int) (-1);
if (true) break;

case 44:
this.state = 47;
//BA.debugLine="For Each r As Map In rows"
_r = new Map();
this.group = _rows;
this.index = 0;
this.groupLen = this.group.getSize();
;
this.state = 85;
if (true) break;

case 46:
this.state = 86;
//BA.debugLine="addRow(r, dept, siteKey)"
parent._addrow(_r,_dept,_sitekey);
if (true) break;

case 47:
this.state = 48;
;
//BA.debugLine="ui.ResortTable(tv)"
ui._resorttable(parent._tv);
//BA.debugLine="For i = 0 To tv.Items.Size - 1"
if (true) break;

case 48:
this.state = 55;
this.step = 1;
// The limit is taken once, after ResortTable, so selIndex refers to the sorted order. An empty
// table gives a limit of -1, and the loop then runs zero times.
this.limit = (int) (parent._tv.getItems().getSize()-1);
_i = (int) (0) ;
this.state = 87;
if (true) break;

case 50:
this.state = 51;
_row = (Object[])(parent._tv.getItems().Get(_i));
//BA.debugLine="Dim rk As String = ui.RowKey(row)"
_rk = BA.ObjectToString(ui._rowkey(_row));
if (true) break;

case 51:
this.state = 54;
if (_rk.equals(parent._selkey)) { 
this.state = 53;
}if (true) break;

case 53:
this.state = 54;
_selindex = _i;
// The first row whose key matches selKey wins. Jumping to state 55 leaves the loop early.
this.state = 55;
if (true) break;

case 54:
this.state = 88;
;
if (true) break;

case 55:
this.state = 64;
;
//BA.debugLine="If currentPage = \"cardholders\" Then"
if (main._currentpage.equals("cardholders")) { 
this.state = 57;
}if (true) break;

case 57:
this.state = 58;
//BA.debugLine="If check <> \"\" And cktotal >= 0 Then"
if (true) break;

case 58:
this.state = 63;
if (parent._check.equals("")==false && _cktotal>=0) { 
this.state = 60;
}else {
this.state = 62;
}if (true) break;

case 60:
this.state = 63;
//BA.debugLine="setSubtitle(tv.Items.Size & \" of \" & cktotal & \" cardholders - \" & ds.name)"
main._setsubtitle(BA.NumberToString(parent._tv.getItems().getSize())+" of "+BA.NumberToString(_cktotal)+" cardholders - "+main._ds._name());
if (true) break;

case 62:
this.state = 63;
//BA.debugLine="setSubtitle(tv.Items.Size & \" cardholder\" & IIf(tv.Items.Size = 1, \"\", \"s\") & \" - \" & ds.name)"
main._setsubtitle(BA.NumberToString(parent._tv.getItems().getSize())+" cardholder"+BA.ObjectToString((parent._tv.getItems().getSize()==1?"":"s"))+" - "+main._ds._name());
if (true) break;

case 63:
this.state = 64;
;
if (true) break;

case 64:
this.state = 65;
;
//BA.debugLine="showCheckStrip"
parent._showcheckstrip();
//BA.debugLine="If selIndex < 0 And scrollToSel Then"
if (true) break;

case 65:
this.state = 72;
// The remembered row was not found. If the status filter is not yet index 1, the sub switches to
// it and returns with scrollToSel still True, so a later refresh can still scroll to it. If the
// filter is already index 1, it gives up and shows a toast.
if (_selindex<0 && parent._scrolltosel) { 
this.state = 67;
}if (true) break;

case 67:
this.state = 68;
//BA.debugLine="If cbStatus.SelectedIndex <> 1 Then cbStatus.SelectedIndex = 1 : Return"
if (true) break;

case 68:
this.state = 71;
if (parent._cbstatus.getSelectedIndex()!=1) { 
this.state = 70;
}if (true) break;

case 70:
this.state = 71;
parent._cbstatus.setSelectedIndex((int) (1));
if (true) return ;
if (true) break;

case 71:
this.state = 72;
;
//BA.debugLine="scrollToSel = False"
parent._scrolltosel = Common.False;
//BA.debugLine="toast(\"That person is not in \" & QUOTE & ds.name & QUOTE, \"error\")"
main._toast("That person is not in "+"\""+main._ds._name()+"\"","error");
if (true) break;

case 72:
this.state = 83;
if (_selindex>=0) { 
this.state = 74;
}else if(parent._tv.getItems().getSize()>0) { 
this.state = 80;
}else {
this.state = 82;
}if (true) break;

case 74:
this.state = 75;
//BA.debugLine="tv.SelectedRow = selIndex"
parent._tv.setSelectedRow(_selindex);
//BA.debugLine="If scrollToSel Then"
if (true) break;

case 75:
this.state = 78;
if (parent._scrolltosel) { 
this.state = 77;
}if (true) break;

case 77:
this.state = 78;
//BA.debugLine="scrollToSel = False"
parent._scrolltosel = Common.False;
//BA.debugLine="Dim showFrom As Int = Max(0, selIndex - 3)"
_showfrom = (int) (Common.Max(0,_selindex-3));
//BA.debugLine="j(tv).RunMethod(\"scrollTo\", Array(showFrom))"
ui._j(parent._tv.getObject()).RunMethod("scrollTo",new Object[]{(Object)(_showfrom)});
if (true) break;

case 78:
this.state = 83;
;
if (true) break;

case 80:
this.state = 83;
//BA.debugLine="tv.SelectedRow = 0"
parent._tv.setSelectedRow((int) (0));
if (true) break;

// When the table is empty, selKey is cleared so that the preview does not keep showing a row that
// is gone.
case 82:
this.state = 83;
//BA.debugLine="selKey = \"\""
parent._selkey = "";
//BA.debugLine="updatepreview"
parent._updatepreview();
if (true) break;

case 83:
this.state = -1;
;
//BA.debugLine="End Sub"
if (true) break;

case 85:
this.state = 47;
if (this.index < this.groupLen) {
this.state = 46;
// Each raw row is wrapped as a Map before addRow sees it.
_r = (Map)(AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map)(this.group.Get(index))));}
if (true) break;

case 86:
this.state = 85;
this.index++;
if (true) break;

case 87:
this.state = 55;
if ((step > 0 && _i <= limit) || (step < 0 && _i >= limit)) this.state = 50;
if (true) break;

case 88:
this.state = 87;
_i = ((int)(0 + _i + step)) ;
if (true) break;
}
}
}
}

public Common __c = null;
public TableViewWrapper _tv = null;
public TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
public ComboBoxWrapper _cbdept = null;
public ComboBoxWrapper _cbstatus = null;
public List _deptids = null;
public Map _records = null;
public String _selkey = "";
public boolean _loading = false;
public int _loadseq = 0;
public boolean _scrolltosel = false;
public boolean _waiting = false;
public Map _waitargs = null;
public String _check = "";
public List _loadedrows = null;
public int _loadeddept = 0;
public com.elranex.garmedor.main _main = null;
public com.elranex.garmedor.db _db = null;
public com.elranex.garmedor.ui _ui = null;
}
