package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import javafx.scene.control.Button;

/**
 * Cardholders page: a filterable table of records, a card preview with a front/back toggle, and a
 * strip that reports the active data check.
 */
public class pageholders extends B4AClass.ImplB4AClass implements BA.SubDelegator {
	public Common __c = null;
	public JavaObject _rootnode = null;
	public TableViewWrapper _tv = null;
	public TextInputControlWrapper.TextFieldWrapper _tfsearch = null;
	public ComboBoxWrapper _cbdept = null;
	public ComboBoxWrapper _cbstatus = null;
	public ComboBoxWrapper _cbtpl = null;
	public Map _records = null;
	public ButtonWrapper _btnfront = null;
	public ButtonWrapper _btnback = null;
	public String _side = "";
	public String _selkey = "";
	public boolean _waiting = false;
	public Map _waitargs = null;
	public String _check = "";
	public JavaObject _checkstrip = null;
	public LabelWrapper _lblcheck = null;
	public LabelWrapper _lblcheckdetail = null;
	public String _ckidfield = "";
	public String _cksitefield = "";
	public main _main = null;
	public auth _auth = null;
	public db _db = null;
	public ui _ui = null;

	// Offers the next free id for a record that has none; fills it into the record and the dialog when accepted.
	public boolean _offernextid(dialog editor, Map values, String field, String idnoun) throws Exception {
		// An empty id means none can be offered; the user is not asked.
		String nextid = _nextfreeid(field);
		if (nextid.equals("")) {
			return false;
		}
		String note = db._nextidnote;
		dialog ask = new dialog();
		ask._initialize(ba, "No " + idnoun + " yet", "", 480.0);
		String notetext;
		if (!note.equals("")) {
			notetext = "\n" + "(" + note + ")";
		} else {
			notetext = "";
		}
		String message = "This person has no " + idnoun + " yet." + "\n" + "\n" + "Use the next free one: " + nextid + "?"
				+ BA.ObjectToString(notetext);
		String okcaption = "Use " + nextid;
		boolean accepted = ask._ask("question", message, okcaption, false);
		if (!accepted) {
			return false;
		}
		// Both the values map and the open dialog get the id, so saving and the visible field
		// agree.
		values.Put(field, nextid);
		editor._settext(field, nextid);
		return true;
	}

	public String _partialrows(datasource source, List rows) throws Exception {
		// Rows are shown only for the current source and only while a wait is pending; all other
		// calls do nothing.
		if (source.equals(main._ds)) {
			if (_waiting) {
				_showpartial(rows);
				return "";
			}
		}
		return "";
	}

	public String _personlabel(Map record) throws Exception {
		if (!record.IsInitialized()) {
			return "";
		}
		String fullname = db._nz(record.Get("FullName")).trim();
		if (!fullname.equals("")) {
			return fullname;
		}
		// Before _preparechecks has run, the id field defaults to EmployeeID.
		String idfield = BA.ObjectToString(_ckidfield.equals("") ? "EmployeeID" : _ckidfield);
		String id = db._nz(record.Get(idfield)).trim();
		if (!id.equals("")) {
			// A record with an id but no name is labelled e.g. "1042 (no name)"; one with neither
			// gets "".
			return id + " (no name)";
		}
		return "";
	}

	public String _preparechecks() throws Exception {
		// Reset on every call, so a change of source is picked up before the checks are counted.
		_ckidfield = "EmployeeID";
		// Remote sources without an EmployeeID column use their key field as the id.
		if (!main._ds._islocal()) {
			if (main._ds._fieldnames().IndexOf("EmployeeID") < 0) {
				_ckidfield = main._ds._keyfield();
			}
		}
		_cksitefield = main._ds._sitefield();
		return "";
	}

	public String _readcard() throws Exception {
		cardencoder encoder = new cardencoder();
		encoder._initialize(ba);
		Map result = encoder._read(db._findelement(_currenttemplate(), "chip"));
		// The table jumps only when the reader result carries an "_open" key.
		if (result.IsInitialized() && result.ContainsKey("_open")) {
			_focuskey(BA.ObjectToString(result.Get("_open")));
		}
		return "";
	}

	// Copies of the given records without their photo data, each with its "_key".
	public List _recordsof(List keys) throws Exception {
		List result = new List();
		result.Initialize();
		BA.IterableList keylist = keys;
		int size = keylist.getSize();
		for (int i = 0; i < size; i++) {
			String key = BA.ObjectToString(keylist.Get(i));
			// Keys with no loaded record are skipped, so the result can be shorter than the input.
			if (_records.ContainsKey(key)) {
				Map record = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _records.Get(key));
				Map copy = new Map();
				copy.Initialize();
				BA.IterableList fields = record.Keys();
				int fieldcount = fields.getSize();
				for (int j = 0; j < fieldcount; j++) {
					String field = BA.ObjectToString(fields.Get(j));
					// Both photo fields are dropped, whichever one a source uses.
					if (!field.equals("Photo") && !field.equals("_photo")) {
						copy.Put(field, record.Get(field));
					}
				}
				// A "_key" already in the record is kept; the lookup key is added only when it is
				// absent.
				if (!copy.ContainsKey("_key")) {
					copy.Put("_key", key);
				}
				result.Add(copy.getObject());
			}
		}
		return result;
	}

	public void _refresh(boolean fromdb) throws Exception {
		new ResumableSub_Refresh(this, fromdb).resume(ba, null);
	}

	public Object _root() throws Exception {
		return _rootnode.getObject();
	}

	public String _searchfor(String text) throws Exception {
		// The check filter and department selection are cleared before the text is set, so the
		// search runs over all people.
		_check = "";
		if (_cbdept.getSelectedIndex() > 0) {
			_cbdept.setSelectedIndex(0);
		}
		_tfsearch.setText(text);
		return "";
	}

	public List _selectedrowkeys() throws Exception {
		List keys = new List();
		keys.Initialize();
		BA.IterableList rows = ui._tableselectedrows(_tv);
		int size = rows.getSize();
		for (int i = 0; i < size; i++) {
			Object[] row = (Object[]) rows.Get(i);
			keys.Add(BA.ObjectToString(ui._rowkey(row)));
		}
		return keys;
	}

	public String _showcheckstrip() throws Exception {
		boolean visible = !_check.equals("");
		if (visible) {
			int size = _tv.getItems().getSize();
			String headline;
			String detail;
			// "empty" and "any" have their own wording; any other check name is phrased through
			// _checknoun, e.g. "2 people without a photo".
			switch (BA.switchObjectToInt(_check, "empty", "any")) {
				case 0:
					// The count is the rows currently in the table, so it already reflects the
					// search and department filters; the note below says so.
					headline = BA.NumberToString(size) + (size == 1 ? " empty record" : " empty records");
					detail = "No name, " + _idcaption() + " or photo. ";
					break;
				case 1:
					headline = BA.NumberToString(size) + (size == 1 ? " person" : " people")
							+ " missing something";
					detail = "Missing " + _checkwords() + ". ";
					break;
				default:
					headline = BA.NumberToString(size) + (size == 1 ? " person" : " people") + " without "
							+ _witharticle(_checknoun(_check));
					detail = "";
					break;
			}
			if (!main._ds._canwrite()) {
				String sourcename = main._ds._name();
				detail = detail + "\"" + sourcename + "\"" + " is read-only here - fill in or remove them in the database itself.";
			} else if (_check.equals("empty")) {
				detail = detail + "To delete them: Select all, then Delete selected.";
			} else {
				detail = detail + "Edit to fill it in - or click one (Ctrl+click for more, or Select all) and Delete selected.";
			}
			if (!_tfsearch.getText().trim().equals("") || _cbdept.getSelectedIndex() > 0) {
				detail = detail + " Only people matching the search and department are listed.";
			}
			_lblcheck.setText(headline);
			_lblcheckdetail.setText(detail);
		}
		// setManaged follows visibility, so a hidden strip leaves no gap in the layout.
		_checkstrip.RunMethod("setVisible", new Object[]{visible});
		_checkstrip.RunMethod("setManaged", new Object[]{visible});
		return "";
	}

	// Adds rows that arrived while the source is still downloading, filtered like the full list.
	public String _showpartial(List rows) throws Exception {
		if (rows.getSize() == 0) {
			return "";
		}
		String sitefield = main._ds._sitefield();
		// Column visibility is set once, when the first batch lands in an empty table.
		if (_tv.getItems().getSize() == 0) {
			_showsourcecolumns(sitefield);
		}
		// The batch is filtered with the search, status and department saved when the wait began,
		// not the live controls.
		int dept = (int) BA.ObjectToNumber(_waitargs.Get("dept"));
		BA.IterableList rowlist = rows;
		int size = rowlist.getSize();
		for (int i = 0; i < size; i++) {
			Map record = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) rowlist.Get(i));
			if (main._ds._matches(record, BA.ObjectToString(_waitargs.Get("search")),
					BA.ObjectToString(_waitargs.Get("status")))) {
				_addrow(record, dept, sitefield);
			}
		}
		// Each batch is re-sorted, so rows stay ordered as they stream in.
		ui._resorttable(_tv);
		// An existing selection is kept. Otherwise the remembered key is tried, then the first
		// row.
		if (_tv.getSelectedRow() < 0 && _tv.getItems().getSize() > 0) {
			if (!_selkey.equals("")) {
				ui._tableselectkey(_tv, _selkey);
			}
			if (_tv.getSelectedRow() < 0) {
				_tv.setSelectedRow(0);
			}
		}
		if (main._currentpage.equals("cardholders")) {
			String count = BA.NumberToString(_tv.getItems().getSize());
			main._setsubtitle(count + " cardholders so far - downloading from " + main._ds._name());
		}
		return "";
	}

	public String _showsourcecolumns(String sitefield) throws Exception {
		List fieldnames = main._ds._fieldnames();
		// Local sources always show every column; remote ones only those they have.
		boolean remote = !main._ds._islocal();
		// Column 3 depends only on whether the source has a site field. Columns 4 and 5 always
		// show for local sources.
		ui._setcolumnvisible(_tv, 3, !sitefield.equals(""));
		ui._setcolumnvisible(_tv, 4, !remote || fieldnames.IndexOf("Department") >= 0);
		ui._setcolumnvisible(_tv, 5, !remote || fieldnames.IndexOf("CardNumber") >= 0);
		return "";
	}

	public String _side_click() throws Exception {
		ButtonWrapper sender = new ButtonWrapper();
		_side = BA.ObjectToString(((ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(sender,
				(Button) Common.Sender(ba))).getTag());
		ui._setclass(_btnfront.getObject(), "toggle-on", _side.equals("front"));
		ui._setclass(_btnback.getObject(), "toggle-on", _side.equals("back"));
		_updatepreview();
		return "";
	}

	// Site names from the source, the known sites and the current value, without case duplicates, sorted.
	public List _sitechoices(datasource source, String field, String current) throws Exception {
		Map bylower = new Map();
		bylower.Initialize();
		List values = source._choicevalues(field);
		if (values.IsInitialized()) {
			BA.IterableList valuelist = values;
			int size = valuelist.getSize();
			for (int i = 0; i < size; i++) {
				String value = BA.ObjectToString(valuelist.Get(i));
				if (!value.trim().equals("")) {
					// Keys are lower-cased trimmed names, so source values win. Known sites and
					// the current value are added only when no case variant exists, e.g. source
					// "north" keeps its spelling over a known site "North".
					bylower.Put(value.trim().toLowerCase(Common.stringLocale), value.trim());
				}
			}
		}
		BA.IterableList sites = db._sites();
		int sitecount = sites.getSize();
		for (int i = 0; i < sitecount; i++) {
			String site = BA.ObjectToString(sites.Get(i));
			if (!bylower.ContainsKey(site.toLowerCase(Common.stringLocale))) {
				bylower.Put(site.toLowerCase(Common.stringLocale), site);
			}
		}
		if (!current.trim().equals("")) {
			if (!bylower.ContainsKey(current.trim().toLowerCase(Common.stringLocale))) {
				bylower.Put(current.trim().toLowerCase(Common.stringLocale), current.trim());
			}
		}
		List result = new List();
		result.Initialize();
		BA.IterableList names = bylower.Values();
		int namecount = names.getSize();
		for (int i = 0; i < namecount; i++) {
			result.Add(BA.ObjectToString(names.Get(i)));
		}
		// Sorting comes last because the map's values carry no useful order.
		result.SortCaseInsensitive(true);
		return result;
	}

	public boolean _stilldownloading() throws Exception {
		if (!main._ds._downloading) {
			return false;
		}
		// Returning true tells the caller to abort the action.
		main._toast("Still downloading the cardholders - try again when it has finished (the bar above the list shows how far it got)",
				"");
		return true;
	}

	public String _subtitle() throws Exception {
		return "People who carry your cards";
	}

	public String _takephoto() throws Exception {
		photodialog camera = new photodialog();
		camera._initialize(ba, main._mainform);
		// The overlay covers the window only while the camera dialog is open.
		main._setoverlay(true);
		byte[] photo = camera._capture();
		main._setoverlay(false);
		// A null or empty capture counts as cancelled; nothing is saved or refreshed.
		if (photo != null && photo.length > 0) {
			// Assumes _selkey names a loaded record; the toolbar path checks the selection first.
			main._ds._setphoto((Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _records.Get(_selkey)),
					photo);
			main._toast("Photo saved", "success");
			_refresh(false);
		}
		return "";
	}

	public String _tb_click() throws Exception {
		ButtonWrapper sender = new ButtonWrapper();
		ButtonWrapper b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(sender,
				(Button) Common.Sender(this.ba));
		// While a download runs, every toolbar action except refresh is refused after a toast.
		if (!b.getTag().equals("refresh") && _stilldownloading()) {
			return "";
		}
		switch (BA.switchObjectToInt(b.getTag(), "refresh", "add", "edit", "delete", "photo", "editphoto",
				"encode", "readcard", "dbimport", "import", "export", "access", "check", "chkall", "chkoff", "print",
				"printone")) {
			case 0:
				_refresh(true);
				break;
			case 1:
				_edit("");
				break;
			case 2:
				if (_checksel()) {
					_edit(_selkey);
				}
				break;
			case 3:
				_delete();
				break;
			case 4:
				if (_checksel()) {
					_takephoto();
				}
				break;
			case 5:
				if (_checksel()) {
					_editphoto();
				}
				break;
			case 6:
				if (_checksel()) {
					_encodecard();
				}
				break;
			case 7:
				_readcard();
				break;
			case 8:
				{
					// The source wizard is only opened after the admin check passes.
					if (auth._lostadmin()) {
						return "";
					}
					sourcewizard w = new sourcewizard();
					w._initialize(this.ba);
					if (w._show()) {
						_activate();
					}
					break;
				}
			case 9:
				_importcsv();
				break;
			case 10:
				_exportcsv();
				break;
			case 11:
				_accessmenu(b);
				break;
			case 12:
				_checkmenu(b);
				break;
			case 13:
				{
					JavaObject table = ui._j(_tv.getObject());
					JavaObject selection = table.RunMethodJO("getSelectionModel", (Object[]) Common.Null);
					selection.RunMethod("selectAll", (Object[]) Common.Null);
					break;
				}
			case 14:
				_check = "";
				_refresh(false);
				break;
			case 15:
			case 16:
				{
					List targets = new List();
					targets.Initialize();
					// "printone" sends only the focused record; "print" sends every selected row.
					// An empty target list stops with a toast.
					if (b.getTag().equals("printone")) {
						if (!_selkey.equals("")) {
							targets.Add(_selkey);
						}
					} else {
						BA.IterableList rows = ui._tableselectedrows(_tv);
						int size = rows.getSize();
						for (int i = 0; i < size; i++) {
							Object[] row = (Object[]) rows.Get(i);
							targets.Add(ui._rowkey(row));
						}
					}
					if (targets.getSize() == 0) {
						main._toast("Select one or more cardholders first", "");
						return "";
					}
					main._showpage("print");
					Common.CallSubNew2(this.ba, main._getpage("print"), "Preselect", targets);
					break;
				}
			default:
				break;
		}
		return "";
	}

	// Runs a named page action for automated tests and returns its result.
	public Object _testaction(String cmd, Object arg) throws Exception {
		switch (BA.switchObjectToInt(cmd, "refresh", "search", "dept", "status", "deptcount", "tpl", "tplcount", "side",
				"select", "selectkeys", "edit", "add", "delete", "photo", "encode", "readcard", "idfield", "export",
				"import", "count", "check", "shownkeys", "checkcounts", "keys")) {
			case 0:
				_refresh(true);
				break;
			case 1:
				_tfsearch.setText(BA.ObjectToString(arg));
				break;
			case 2:
				// Indexes at or beyond the item count are ignored and leave the selection
				// unchanged.
				if (_cbdept.getItems().getSize() > BA.ObjectToNumber(arg)) {
					_cbdept.setSelectedIndex((int) BA.ObjectToNumber(arg));
				}
				break;
			case 3:
				if (_cbstatus.getItems().getSize() > BA.ObjectToNumber(arg)) {
					_cbstatus.setSelectedIndex((int) BA.ObjectToNumber(arg));
				}
				break;
			case 4:
				return _cbdept.getItems().getSize();
			case 5:
				if (_cbtpl.getItems().getSize() > BA.ObjectToNumber(arg)) {
					_cbtpl.setSelectedIndex((int) BA.ObjectToNumber(arg));
				}
				_updatepreview();
				break;
			case 6:
				return _cbtpl.getItems().getSize();
			case 7:
				_side = BA.ObjectToString(arg);
				ui._setclass(_btnfront.getObject(), "toggle-on", _side.equals("front"));
				ui._setclass(_btnback.getObject(), "toggle-on", _side.equals("back"));
				_updatepreview();
				break;
			case 8:
				_selkey = BA.ObjectToString(arg);
				// Selects by key, then updates the preview for that key.
				ui._tableselectkey(_tv, arg);
				_updatepreview();
				break;
			case 9:
				{
					List keys = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) arg);
					if (keys.getSize() > 0) {
						// The first key becomes the focused record; the return value comes from
						// the table helper.
						_selkey = BA.ObjectToString(keys.Get(0));
					}
					return ui._tableselectkeys(_tv, keys);
				}
			case 10:
				_edit(BA.ObjectToString(arg));
				break;
			case 11:
				_edit("");
				break;
			case 12:
				_delete();
				break;
			case 13:
				_takephoto();
				break;
			case 14:
				_encodecard();
				break;
			case 15:
				_readcard();
				break;
			case 16:
				return _idfieldof((List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) arg));
			case 17:
				return _exportcsvto(BA.ObjectToString(arg));
			case 18:
				{
					// Expects a three-element array: two strings, then a boolean.
					Object[] args = (Object[]) arg;
					return _importcsvfrom(BA.ObjectToString(args[0]), BA.ObjectToString(args[1]), BA.ObjectToBoolean(args[2]));
				}
			case 19:
				return _tv.getItems().getSize();
			case 20:
				_check = BA.ObjectToString(arg);
				_refresh(false);
				break;
			case 21:
				{
					List shown = new List();
					shown.Initialize();
					BA.IterableList items = _tv.getItems();
					int size = items.getSize();
					for (int i = 0; i < size; i++) {
						Object[] row = (Object[]) items.Get(i);
						shown.Add(ui._nz(ui._rowkey(row)));
					}
					return shown.getObject();
				}
			case 22:
				// The id and site fields are recomputed first, so the counts match the current
				// source.
				_preparechecks();
				return _countchecks().getObject();
			case 23:
				{
					List keys = new List();
					keys.Initialize();
					BA.IterableList recordkeys = _records.Keys();
					int size = recordkeys.getSize();
					for (int i = 0; i < size; i++) {
						keys.Add(BA.ObjectToString(recordkeys.Get(i)));
					}
					return keys.getObject();
				}
			default:
				break;
		}
		// Actions without a result return "".
		return "";
	}

	public String _title() throws Exception {
		return "Cardholders";
	}
}
