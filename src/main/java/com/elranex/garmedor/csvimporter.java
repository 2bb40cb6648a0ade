/*
 * Runs a modal dialog that turns a delimited text file into a SQLite table and registers that
 * table as a jdbc data source. Reading a file goes through _readfile, _readnow (engine csvPeek),
 * _buildcolumns and _fillkeys, and then _refresh redraws the preview. Every per-column control is
 * kept in four parallel lists that are indexed like the peeked columns. The shared _loading flag
 * silences control events while code sets values, and _peek stays uninitialized until a file has
 * been read, which gates the preview, the key info and the import. Importing runs as a resumable
 * sub that starts csvBuild, polls csvPoll, then saves the source and closes the form.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.CheckboxWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FileChooserWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.ProgressIndicatorWrapper;
import anywheresoftware.b4j.objects.TableViewWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;
import anywheresoftware.b4j.objects.collections.JSONParser;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/* ==============================================================================
 *  csvimporter - import a CSV / text file as a new data source.
 *
 *  The work is the engine's "csv*" commands: csvPeek profiles a file (columns,
 *  types, sample values) for this dialog's preview, csvBuild writes the SQLite
 *  table in the background (followed with csvPoll), and the result is saved as
 *  a jdbc data source.
 * ============================================================================= */
public class csvimporter extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    /**
     * Sub table shared by every instance of this class: the first instance to initialize loads it
     * and later ones reuse it.
     */
    public static HashMap<String, Method> htSubs;
    public Common __c = null;
    public JFX _fx = null;
    public Form _frm = null;
    public TextInputControlWrapper.TextFieldWrapper _tffile = null;
    public TextInputControlWrapper.TextFieldWrapper _tfdb = null;
    public TextInputControlWrapper.TextFieldWrapper _tftable = null;
    public TextInputControlWrapper.TextFieldWrapper _tfname = null;
    public ComboBoxWrapper _cbenc = null;
    public ComboBoxWrapper _cbsep = null;
    public ComboBoxWrapper _cbkey = null;
    public ComboBoxWrapper _cbmode = null;
    public CheckboxWrapper _chkheader = null;
    public CheckboxWrapper _chkdates = null;
    public CheckboxWrapper _chkactivate = null;
    public LabelWrapper _lblinfo = null;
    public LabelWrapper _lblkeyinfo = null;
    public LabelWrapper _lblproblems = null;
    public LabelWrapper _lbldbinfo = null;
    public LabelWrapper _lblstatus = null;
    public JavaObject _colsbox = null;
    public JavaObject _moderow = null;
    public TableViewWrapper _tvpreview = null;
    public ProgressIndicatorWrapper.ProgressBarWrapper _pb = null;
    public ButtonWrapper _btnimport = null;
    /**
     * Parsed csvPeek result for the current file; its rows, columns and sample entries feed the
     * key checks and the preview. A new, uninitialized map means no readable file yet.
     */
    public Map _peek = null;
    /**
     * Column profiles from csvPeek (heading, name, type, example, filled, distinct). Position c
     * here matches position c in the four row lists below.
     */
    public List _peekcols = null;
    /**
     * Parallel lists of the JavaFX nodes built per column: tick box, name field, type combo and
     * badge-field combo. Index r in each list refers to the same file column.
     */
    public List _rowchk = null;
    public List _rowname = null;
    public List _rowtype = null;
    public List _rowuse = null;
    /**
     * True while code itself changes controls, so event handlers return early and one change
     * doesn't cascade into refills and refreshes. Every place that sets it clears it again
     * afterwards; left true, all column, key and option handlers would stay silent.
     */
    public boolean _loading = false;
    /**
     * True while csvBuild runs in the background; Close and the window's close request are
     * refused, and a second import press is ignored until polling ends.
     */
    public boolean _busy = false;
    /**
     * Set once an import has been saved as a data source; _show returns it so the caller knows the
     * sources changed.
     */
    public boolean _changed = false;
    /**
     * These three flags mark fields the user has typed in (or, for the database, chosen with Save
     * as). While a flag is false, _readnow and table-name edits may overwrite that field with a
     * default derived from the file name.
     */
    public boolean _dbedited = false;
    public boolean _tableedited = false;
    public boolean _nameedited = false;
    /**
     * Type list as CODE|Label pairs; its order is the item order of every type combo, so
     * _typeindex and _typeofrow convert between a combo index and a code such as DATE.
     */
    public String _types = "";
    /**
     * Badge fields offered in each column's badge combo after the (own name) entry at index 0; a
     * field's combo index is its position here plus one.
     */
    public String _uses = "";
    /**
     * Item 0 of every badge combo; choosing it keeps the column's own name, which is why index 0
     * counts as no badge field.
     */
    public String _no_use = "";
    /**
     * Always the last item in the key combo; selecting it makes _keyrow return -1, so the table is
     * keyed by row numbers.
     */
    public String _no_key = "";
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
     * Creates the FxBA only on the first call, then runs the class globals: by reflection in shell
     * mode, otherwise through the class_globals event. Either way the controls and lists exist
     * before _initialize initializes its lists.
     */
    private void innerInitialize(BA ba) throws Exception {
        if (this.ba == null) {
            this.ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.csvimporter", this);
            if (htSubs == null) {
                this.ba.loadHtSubs(getClass());
                htSubs = this.ba.htSubs;
            }
            this.ba.htSubs = htSubs;
        }
        if (BA.isShellModeRuntimeCheck(this.ba)) {
            getClass().getMethod("_class_globals", csvimporter.class).invoke(this, new Object[]{null});
        } else {
            this.ba.raiseEvent2(null, true, "class_globals", false);
        }
    }

    /**
     * Every button made here uses the csv event prefix, so all clicks arrive in _csv_click, and
     * the tag (cancel, browse, dbbrowse, import) tells them apart.
     */
    public ButtonWrapper _btn(String _act, String _caption, String _icon, String _style) throws Exception {
        ButtonWrapper _b = new ButtonWrapper();
        _b.Initialize(ba, "csv");
        _b.setTag(_act);
        ui._btn(_b, _caption, _icon, _style);
        return _b;
    }

    /**
     * Lays out the four cards (file, columns, preview, database) and a footer with the status
     * line, progress bar and buttons. It only creates controls and reads nothing; the per-column
     * rows are added later into _colsbox by _buildcolumns.
     */
    public String _build() throws Exception {
        _frm.Initialize(ba, "csvfrm", 1120.0, 800.0);
        _frm.setTitle("Import a CSV file");
        _frm.SetOwner(main._mainform);
        ui._themeform(_frm);
        JavaObject _stage = ui._j(_frm).GetFieldJO("stage");
        // An application-modal stage keeps the application's other windows unusable while the
        // dialog is open, which pairs with ShowAndWait in _show.
        _stage.RunMethod("initModality",
                new Object[]{ui._enumvalue("javafx.stage.Modality", "APPLICATION_MODAL")});

        JavaObject _root = ui._newborder();
        ui._addclass(_root.getObject(), "modal-root");
        ui._style(_root.getObject(), "-bs-accent: " + main._accent + ";");

        JavaObject _head = ui._newvbox(2.0);
        ui._addclass(_head.getObject(), "modal-header");
        ui._add(_head.getObject(), ui._lbl("Import a CSV file", "modal-title").getObject());
        LabelWrapper _note = ui._lbl("Builds a SQLite database from the file - the columns you choose become its fields - and adds it as a data source: edit, print and archive its people like any other source.",
                "muted");
        _note.setWrapText(true);
        ui._add(_head.getObject(), _note.getObject());
        _root.RunMethod("setTop", new Object[]{_head.getObject()});

        JavaObject _body = ui._newvbox(14.0);
        ui._addclass(_body.getObject(), "modal-body");

        // 1. File
        JavaObject _filecard = ui._card("1. File");
        JavaObject _filerow = ui._newhbox(6.0);
        // Created with the db event prefix like the other text fields, so typing here reaches
        // _db_textchanged, which matches none of its branches for this field; a file is read only
        // through Choose file or by changing an option.
        _tffile = _newtf("C:\\path\\to\\people.csv");
        ui._add(_filerow.getObject(), _tffile.getObject());
        ui._hgrow(_tffile.getObject());
        ui._add(_filerow.getObject(), _btn("browse", "Choose file", "folder", "btn-primary").getObject());
        ui._add(_filecard.getObject(),
                ui._field("CSV or text file (first row = column names)", _filerow.getObject()).getObject());
        JavaObject _optrow = ui._newhbox(12.0);
        ui._align(_optrow.getObject(), "CENTER_LEFT");
        // The encoding and separator combos share the opt prefix, so changing either one re-reads
        // the file; index 0 (Detect) sends an empty value so the engine decides.
        _cbenc.Initialize(ba, "opt");
        _cbenc.getItems().AddAll(Common.ArrayToList(new Object[]{"Detect", "UTF-8", "windows-1252", "UTF-16"}));
        _cbenc.setSelectedIndex(0);
        _cbsep.Initialize(ba, "opt");
        _cbsep.getItems().AddAll(Common.ArrayToList(new Object[]{"Detect", "Comma ,", "Semicolon ;", "Tab", "Bar |"}));
        _cbsep.setSelectedIndex(0);
        // Toggling the header option re-reads the file, since it changes the column names and the
        // row count.
        _chkheader.Initialize(ba, "hdr");
        _chkheader.setText("First row has the column names");
        _chkheader.setChecked(true);
        ui._add(_optrow.getObject(), ui._field("Text encoding", _cbenc.getObject()).getObject());
        ui._add(_optrow.getObject(), ui._field("Separator", _cbsep.getObject()).getObject());
        ui._add(_optrow.getObject(), _chkheader.getObject());
        ui._add(_filecard.getObject(), _optrow.getObject());
        _lblinfo = ui._lbl("Choose a file.", "muted");
        _lblinfo.setWrapText(true);
        ui._add(_filecard.getObject(), _lblinfo.getObject());
        ui._add(_body.getObject(), _filecard.getObject());

        // 2. Columns
        JavaObject _colscard = ui._card("2. Columns");
        JavaObject _headrow = ui._newhbox(10.0);
        // These header widths (60, 300, 210, 140, 170) match the preferred widths given to each
        // row's controls in _buildcolumns, which keeps the headings above their columns.
        ui._add(_headrow.getObject(), _colhead("Import", 60.0).getObject());
        ui._add(_headrow.getObject(), _colhead("In the file (example)", 300.0).getObject());
        ui._add(_headrow.getObject(), _colhead("Name in the database", 210.0).getObject());
        ui._add(_headrow.getObject(), _colhead("Type", 140.0).getObject());
        ui._add(_headrow.getObject(), _colhead("Badge field", 170.0).getObject());
        ui._add(_colscard.getObject(), _headrow.getObject());
        _colsbox = ui._newvbox(6.0);
        ui._add(_colscard.getObject(), _colsbox.getObject());
        JavaObject _keybox = ui._newhbox(12.0);
        ui._align(_keybox.getObject(), "CENTER_LEFT");
        // Key combo; _fillkeys rebuilds its items whenever columns, names or types change.
        _cbkey.Initialize(ba, "key");
        ui._prefsize(_cbkey.getObject(), 260.0, -1.0);
        ui._add(_keybox.getObject(), ui._field("Key - different for every person", _cbkey.getObject()).getObject());
        _lblkeyinfo = ui._lbl("", "muted small");
        _lblkeyinfo.setWrapText(true);
        ui._add(_keybox.getObject(), _lblkeyinfo.getObject());
        ui._hgrow(_lblkeyinfo.getObject());
        ui._add(_colscard.getObject(), _keybox.getObject());
        ui._add(_body.getObject(), _colscard.getObject());

        // 3. Preview
        JavaObject _previewcard = ui._card("3. Preview");
        // Empty event prefix: the preview raises no handled events, and _refresh refills its
        // columns and rows.
        _tvpreview.Initialize(ba, "");
        ui._prefsize(_tvpreview.getObject(), -1.0, 190.0);
        ui._tableplaceholder(_tvpreview, "The first rows appear here");
        ui._add(_previewcard.getObject(), _tvpreview.getObject());
        _lblproblems = ui._lbl("", "muted");
        _lblproblems.setWrapText(true);
        ui._add(_previewcard.getObject(), _lblproblems.getObject());
        ui._add(_body.getObject(), _previewcard.getObject());

        // 4. Database
        JavaObject _dbcard = ui._card("4. Database");
        JavaObject _dbrow = ui._newhbox(6.0);
        _tfdb = _newtf("");
        ui._add(_dbrow.getObject(), _tfdb.getObject());
        ui._hgrow(_tfdb.getObject());
        ui._add(_dbrow.getObject(), _btn("dbbrowse", "Save as...", "folder", "").getObject());
        ui._add(_dbcard.getObject(),
                ui._field("Database file (made when it doesn't exist)", _dbrow.getObject()).getObject());
        JavaObject _namerow = ui._newhbox(12.0);
        _tftable = _newtf("people");
        _tfname = _newtf("Data source name");
        JavaObject _tablefield = ui._field("Table", _tftable.getObject());
        JavaObject _namefield = ui._field("Data source name", _tfname.getObject());
        ui._hgrow(_tablefield.getObject());
        ui._hgrow(_namefield.getObject());
        ui._add(_namerow.getObject(), _tablefield.getObject());
        ui._add(_namerow.getObject(), _namefield.getObject());
        ui._add(_dbcard.getObject(), _namerow.getObject());
        _lbldbinfo = ui._lbl("", "muted small");
        _lbldbinfo.setWrapText(true);
        ui._add(_dbcard.getObject(), _lbldbinfo.getObject());
        // only shown when the chosen table already exists (see checkdb)
        _moderow = ui._newhbox(0.0);
        _cbmode.Initialize(ba, "");
        // Index 0 is merge and index 1 is replace; ImportNow only tests for index 0, so the item
        // order must stay as it is.
        _cbmode.getItems()
                .AddAll(Common.ArrayToList(new Object[]{"Add new people and update existing ones (by the key)",
                "Replace the table (its rows are deleted first)"}));
        _cbmode.setSelectedIndex(0);
        ui._maxwidthinfinite(_cbmode.getObject());
        JavaObject _modefield = ui._field("The file already has this table", _cbmode.getObject());
        ui._hgrow(_modefield.getObject());
        ui._add(_moderow.getObject(), _modefield.getObject());
        ui._add(_dbcard.getObject(), _moderow.getObject());
        // Hidden until _checkdb finds the table already in the file; _shownode also unmanages the
        // row so it takes no space.
        _shownode(_moderow.getObject(), false);
        _chkdates.Initialize(ba, "");
        _chkdates.setText("Add IssueDate and ExpiryDate columns (the issue date is filled in when a card is printed)");
        // When ticked, ImportNow sends IssueDate,ExpiryDate to csvBuild as extra columns.
        _chkdates.setChecked(true);
        ui._add(_dbcard.getObject(), _chkdates.getObject());
        _chkactivate.Initialize(ba, "");
        _chkactivate.setText("Use this data source on this PC now");
        // When ticked and the saved source has a positive id, ImportNow makes it the active
        // source.
        _chkactivate.setChecked(true);
        ui._add(_dbcard.getObject(), _chkactivate.getObject());
        ui._add(_body.getObject(), _dbcard.getObject());
        _root.RunMethod("setCenter", new Object[]{ui._newscroll(_body.getObject()).getObject()});

        JavaObject _footer = ui._newhbox(10.0);
        ui._addclass(_footer.getObject(), "modal-footer");
        ui._align(_footer.getObject(), "CENTER_LEFT");
        _lblstatus = ui._lbl("", "muted");
        _lblstatus.setWrapText(true);
        ui._add(_footer.getObject(), _lblstatus.getObject());
        ui._hgrow(_lblstatus.getObject());
        ui._maxwidthinfinite(_lblstatus.getObject());
        _pb.Initialize(ba, "");
        ui._prefsize(_pb.getObject(), 180.0, -1.0);
        _pb.setVisible(false);
        ui._add(_footer.getObject(), _pb.getObject());
        ButtonWrapper _close = _btn("cancel", "Close", "", "");
        // The cancel flag lets Escape press Close; _csv_click still refuses to close while an
        // import runs.
        ui._j(_close.getObject()).RunMethod("setCancelButton", new Object[]{true});
        ui._add(_footer.getObject(), _close.getObject());
        _btnimport = _btn("import", "Import and build the database", "upload", "btn-primary");
        // Stays disabled until _readnow reads a file successfully; a failed read disables it
        // again.
        _btnimport.setEnabled(false);
        ui._add(_footer.getObject(), _btnimport.getObject());
        _root.RunMethod("setBottom", new Object[]{_footer.getObject()});
        // The root is added at the full form size and anchored on all sides so it follows
        // resizing; _sizelimits gets the same 1120 by 800.
        _frm.getRootPane().AddNode((Node) _root.getObject(), 0.0, 0.0, 1120.0, 800.0);
        ui._anchor(_root.getObject(), 0.0, 0.0, 0.0, 0.0);
        ui._sizelimits(_frm, 1120.0, 800.0);
        return "";
    }

    /**
     * Rebuilds one row of controls per peeked column and guesses a badge field for each column
     * from its heading. Each control's tag is its column index, so handlers can find the matching
     * entry in the row lists and in _peekcols. The method ends by resetting the key choice, since
     * the old key may not exist among the new columns.
     */
    public String _buildcolumns() throws Exception {
        // setting the boxes below fires their events
        _loading = true;
        ui._clear(_colsbox.getObject());
        _rowchk.Clear();
        _rowname.Clear();
        _rowtype.Clear();
        _rowuse.Clear();
        // badge fields already guessed for an earlier column
        Map _used = new Map();
        _used.Initialize();
        // Split once before the loop; these names fill every badge combo after the (own name)
        // item, which gives all rows the same item order.
        String[] _usenames = Regex.Split(",", _uses);
        int _last = _peekcols.getSize() - 1;
        for (int _c = 0; _c <= _last; _c++) {
            Map _pick = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _peekcols.Get(_c));
            JavaObject _hb = ui._newhbox(10.0);
            ui._align(_hb.getObject(), "CENTER_LEFT");
            CheckboxWrapper _chk = new CheckboxWrapper();
            _chk.Initialize(ba, "colchk");
            _chk.setChecked(true);
            // The tag carries the column index; the coluse handler reads it back from its sender,
            // and the same index addresses _peekcols.
            _chk.setTag(_c);
            ui._prefsize(_chk.getObject(), 60.0, -1.0);
            ui._minwidth(_chk.getObject(), 60.0);
            ui._add(_hb.getObject(), _chk.getObject());
            JavaObject _sample = ui._newvbox(0.0);
            ui._prefsize(_sample.getObject(), 300.0, -1.0);
            ui._minwidth(_sample.getObject(), 300.0);
            ui._add(_sample.getObject(), ui._lbl(db._nz(_pick.Get("heading")), "").getObject());
            int _filled = (int) BA.ObjectToNumber(_pick.Get("filled"));
            String _ex = db._nz(_pick.Get("example"));
            // Line breaks in the example become spaces so the sample label stays on one line; an
            // empty example shows as (empty), giving for instance "(empty)  -  0 filled".
            _ex = _ex.replace(BA.ObjectToString(Character.valueOf(Common.Chr(10))), " ");
            _ex = _ex.replace(BA.ObjectToString(Character.valueOf(Common.Chr(13))), " ");
            LabelWrapper _dl = ui._lbl(BA.ObjectToString(_ex.equals("") ? "(empty)" : _ex) + "  -  "
                    + BA.NumberToString(_filled) + " filled", "muted small");
            ui._add(_sample.getObject(), _dl.getObject());
            ui._add(_hb.getObject(), _sample.getObject());
            TextInputControlWrapper.TextFieldWrapper _name = new TextInputControlWrapper.TextFieldWrapper();
            _name.Initialize(ba, "colname");
            _name.setTag(_c);
            ui._prefsize(_name.getObject(), 210.0, -1.0);
            ui._add(_hb.getObject(), _name.getObject());
            ComboBoxWrapper _cb = new ComboBoxWrapper();
            _cb.Initialize(ba, "coltype");
            _cb.setTag(_c);
            // Only the label after the bar goes into the combo, so PHOTO|Photo file shows as Photo
            // file; the item index still lines up with _types.
            for (String _x : Regex.Split(",", _types)) {
                _cb.getItems().Add(_x.substring(_x.indexOf("|") + 1));
            }
            // The engine's guessed type code picks the starting item; an unknown code falls back
            // to index 0, Text.
            _cb.setSelectedIndex(_typeindex(db._nz(_pick.Get("type"))));
            ui._prefsize(_cb.getObject(), 140.0, -1.0);
            ui._add(_hb.getObject(), _cb.getObject());
            ComboBoxWrapper _use = new ComboBoxWrapper();
            _use.Initialize(ba, "coluse");
            _use.setTag(_c);
            _use.getItems().Add(_no_use);
            _use.getItems().AddAll(Common.ArrayToList(_usenames));
            String _heading = db._nz(_pick.Get("heading"));
            String _guess = _guessuse(_heading, db._nz(_pick.Get("type")));
            // A guess is taken only by the first column that produces it; a later column with the
            // same guess keeps (own name) and its peeked name. Taking a badge field also renames
            // the column to that field and, for Photo or the two date fields, forces the matching
            // type.
            if (!_guess.equals("") && !_used.ContainsKey(_guess)) {
                // map only one column to each badge field
                _used.Put(_guess, true);
                _use.setSelectedIndex(_use.getItems().IndexOf(_guess));
                _name.setText(_guess);
                if (_guess.equals("Photo")) {
                    _cb.setSelectedIndex(_typeindex("PHOTO"));
                }
                if (_guess.equals("IssueDate") || _guess.equals("ExpiryDate")) {
                    _cb.setSelectedIndex(_typeindex("DATE"));
                }
            } else {
                _use.setSelectedIndex(0);
                _name.setText(db._nz(_pick.Get("name")));
            }
            ui._prefsize(_use.getObject(), 170.0, -1.0);
            ui._add(_hb.getObject(), _use.getObject());
            ui._add(_colsbox.getObject(), _hb.getObject());
            // Appended in column order, so position c in each list matches position c in _peekcols
            // and the tag c set above.
            _rowchk.Add(_chk.getObject());
            _rowname.Add(_name.getObject());
            _rowtype.Add(_cb.getObject());
            _rowuse.Add(_use.getObject());
        }
        _loading = false;
        // Passing true discards the previous key, so the choice is made afresh for the new
        // columns.
        _fillkeys(true);
        return "";
    }

    /**
     * Asks the engine about the chosen database file and table, then updates the info line and the
     * merge/replace row. With either field empty, the row is hidden, the info is cleared and no
     * engine call is made.
     */
    public String _checkdb() throws Exception {
        String _file = _tfdb.getText().trim();
        String _tbl = _tftable.getText().trim();
        if (_file.equals("") || _tbl.equals("")) {
            _shownode(_moderow.getObject(), false);
            _lbldbinfo.setText("");
            return "";
        }
        // The csvTableInfo reply gives whether the table exists, its row count and its column
        // list; only existence and the two counts are shown here.
        Map _info = db._parsejson(BA.ObjectToString(main._eng.RunMethod("csvTableInfo", new Object[]{_file, _tbl})));
        boolean _exists = db._istrue(_info.Get("exists"));
        _shownode(_moderow.getObject(), _exists);
        if (_exists) {
            List _cs = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _info.Get("columns"));
            _lbldbinfo.setText(File.GetName(_file) + " already has a table " + _tbl + " with "
                    + BA.ObjectToString(_info.Get("rows")) + " row(s) and " + BA.NumberToString(_cs.getSize())
                    + " column(s).");
        } else {
            // When the table is missing, the message tells an existing database file, which gets
            // the new table, apart from one that doesn't exist yet.
            if (File.Exists(File.GetFileParent(_file), File.GetName(_file))) {
                _lbldbinfo.setText("The table " + _tbl + " is added to " + File.GetName(_file) + ".");
            } else {
                _lbldbinfo.setText("A new database file is made.");
            }
        }
        return "";
    }

    /**
     * Creates fresh wrappers and resets every flag and list; the lists still need Initialize,
     * which _initialize does.
     */
    public String _class_globals() throws Exception {
        _fx = new JFX();
        _frm = new Form();
        _tffile = new TextInputControlWrapper.TextFieldWrapper();
        _tfdb = new TextInputControlWrapper.TextFieldWrapper();
        _tftable = new TextInputControlWrapper.TextFieldWrapper();
        _tfname = new TextInputControlWrapper.TextFieldWrapper();
        _cbenc = new ComboBoxWrapper();
        _cbsep = new ComboBoxWrapper();
        _cbkey = new ComboBoxWrapper();
        _cbmode = new ComboBoxWrapper();
        _chkheader = new CheckboxWrapper();
        _chkdates = new CheckboxWrapper();
        _chkactivate = new CheckboxWrapper();
        _lblinfo = new LabelWrapper();
        _lblkeyinfo = new LabelWrapper();
        _lblproblems = new LabelWrapper();
        _lbldbinfo = new LabelWrapper();
        _lblstatus = new LabelWrapper();
        _colsbox = new JavaObject();
        _moderow = new JavaObject();
        _tvpreview = new TableViewWrapper();
        _pb = new ProgressIndicatorWrapper.ProgressBarWrapper();
        _btnimport = new ButtonWrapper();
        _peek = new Map();
        _peekcols = new List();
        _rowchk = new List();
        _rowname = new List();
        _rowtype = new List();
        _rowuse = new List();
        _loading = false;
        _busy = false;
        _changed = false;
        _dbedited = false;
        _tableedited = false;
        _nameedited = false;
        _types = "TEXT|Text,INTEGER|Whole number,REAL|Number,DATE|Date,PHOTO|Photo file";
        // Custom1 to Custom3 have no aliases in _guessuse, so only a manual pick maps a column to
        // them.
        _uses = "EmployeeID,FirstName,LastName,FullName,JobTitle,Department,Site,Email,Phone,CardNumber,AccessLevel,IssueDate,ExpiryDate,Status,Custom1,Custom2,Custom3,Photo";
        _no_use = "(own name)";
        _no_key = "(none - number the rows)";
        return "";
    }

    /**
     * Ticking or unticking a column changes which names can be keys, so the key list is rebuilt
     * before the preview is redrawn.
     */
    public String _colchk_checkedchange(boolean _checked) throws Exception {
        if (_loading) {
            return "";
        }
        // keep your key if it is still ticked
        _fillkeys(false);
        _refresh();
        return "";
    }

    /**
     * Heading label fixed at the given width; the min width equals the preferred width, so a
     * narrow window can't squeeze it out of line with the rows.
     */
    public LabelWrapper _colhead(String _s, double _w) throws Exception {
        LabelWrapper _l = ui._lbl(_s, "field-label");
        ui._prefsize(_l.getObject(), _w, -1.0);
        ui._minwidth(_l.getObject(), _w);
        return _l;
    }

    /**
     * A renamed column changes the key list entries and the preview headings, so each keystroke
     * refills both.
     */
    public String _colname_textchanged(String _oldtext, String _newtext) throws Exception {
        if (_loading) {
            return "";
        }
        _fillkeys(false);
        _refresh();
        return "";
    }

    /**
     * Switching a column to or from Photo file changes whether it can be a key, hence the key list
     * rebuild.
     */
    public String _coltype_selectedindexchanged(int _index, Object _value) throws Exception {
        if (_loading) {
            return "";
        }
        _fillkeys(false);
        _refresh();
        return "";
    }

    /**
     * Maps a column to a badge field and keeps each field on one column only. Index 0 means (own
     * name): then no other row is touched and the column's name stays as typed.
     */
    public String _coluse_selectedindexchanged(int _index, Object _value) throws Exception {
        if (_loading) {
            return "";
        }
        ComboBoxWrapper _sender = (ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new ComboBoxWrapper(),
                (ComboBox) Common.Sender(ba));
        // The sender's tag is the column index set in _buildcolumns.
        int _c = (int) BA.ObjectToNumber(_sender.getTag());
        if (_index > 0) {
            String _pick = BA.ObjectToString(_value);
            _loading = true;
            // a badge field belongs to one column only: free it elsewhere
            int _last = _rowuse.getSize() - 1;
            // All badge combos share the same items, so comparing selected indexes compares field
            // names. Any other row holding the same field goes back to (own name) and its peeked
            // name; for example, picking Email on column 3 while column 1 had it resets column 1.
            for (int _r = 0; _r <= _last; _r++) {
                ComboBoxWrapper _o = (ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new ComboBoxWrapper(),
                        (ComboBox) _rowuse.Get(_r));
                if (_r != _c && _o.getSelectedIndex() == _index) {
                    _o.setSelectedIndex(0);
                    TextInputControlWrapper.TextFieldWrapper _othername = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(),
                            (TextField) _rowname.Get(_r));
                    Map _col = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _peekcols.Get(_r));
                    _othername.setText(db._nz(_col.Get("name")));
                }
            }
            ((TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(),
                    (TextField) _rowname.Get(_c))).setText(_pick);
            // The column gets the type its field needs: Photo forces Photo file, and IssueDate and
            // ExpiryDate force Date; other fields keep the current type.
            ComboBoxWrapper _type = (ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new ComboBoxWrapper(),
                    (ComboBox) _rowtype.Get(_c));
            if (_pick.equals("Photo")) {
                _type.setSelectedIndex(_typeindex("PHOTO"));
            }
            if (_pick.equals("IssueDate") || _pick.equals("ExpiryDate")) {
                _type.setSelectedIndex(_typeindex("DATE"));
            }
            // A column given a badge field is ticked so that it is imported.
            CheckboxWrapper _chk = (CheckboxWrapper) AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(),
                    (CheckBox) _rowchk.Get(_c));
            _chk.setChecked(true);
            _loading = false;
        }
        // Runs with _loading false again, so the key list and the preview see all the changes
        // above at once.
        _fillkeys(false);
        _refresh();
        return "";
    }

    /**
     * Dispatches every csv-prefixed button by its tag string.
     */
    public String _csv_click() throws Exception {
        ButtonWrapper _b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(),
                (Button) Common.Sender(ba));
        switch (BA.switchObjectToInt(_b.getTag(), "cancel", "browse", "dbbrowse", "import")) {
            case 0:
                // Close is refused while an import runs; the close-request handler also refuses
                // the window's own close button in that case.
                if (!_busy) {
                    _frm.Close();
                }
                break;
            case 1:
                {
                    FileChooserWrapper _fc = new FileChooserWrapper();
                    _fc.Initialize();
                    _fc.setTitle("Choose a CSV file");
                    _fc.SetExtensionFilter("CSV / text",
                            Common.ArrayToList(new String[]{"*.csv", "*.txt", "*.tsv", "*.*"}));
                    // ShowOpen returns an empty string when the user cancels, which leaves the
                    // current file and columns unchanged.
                    String _f = _fc.ShowOpen(_frm);
                    if (!_f.equals("")) {
                        _tffile.setText(_f);
                        _readfile();
                    }
                    break;
                }
            case 2:
                {
                    FileChooserWrapper _fc2 = new FileChooserWrapper();
                    _fc2.Initialize();
                    _fc2.setTitle("Where to save the database");
                    _fc2.SetExtensionFilter("SQLite database", Common.ArrayToList(new String[]{"*.db"}));
                    // When a path is already set, its folder is created first, and the chooser
                    // opens there with the file name filled in.
                    if (!_tfdb.getText().trim().equals("")) {
                        File.MakeDir(File.GetFileParent(_tfdb.getText().trim()), "");
                        _fc2.setInitialDirectory(File.GetFileParent(_tfdb.getText().trim()));
                        _fc2.setInitialFileName(File.GetName(_tfdb.getText().trim()));
                    }
                    String _f2 = _fc2.ShowSave(_frm);
                    if (!_f2.equals("")) {
                        // A .db extension is added when it is missing, matching the check
                        // ImportNow makes before building.
                        if (!_f2.toLowerCase(Common.stringLocale).endsWith(".db")) {
                            _f2 = _f2 + ".db";
                        }
                        // Marks the database as chosen, so later file reads and table renames no
                        // longer replace it.
                        _dbedited = true;
                        _tfdb.setText(_f2);
                        _checkdb();
                    }
                    break;
                }
            case 3:
                _importnow();
                break;
            default:
                break;
        }
        return "";
    }

    /**
     * Consuming the close request keeps the window open while _busy is true, that is, during the
     * background build.
     */
    public String _csvfrm_closerequest(NodeWrapper.ConcreteEventWrapper _event) throws Exception {
        if (_busy) {
            _event.Consume();
        }
        return "";
    }

    /**
     * Handles text changes of the database, table and name fields; _loading guards the cases where
     * code fills them in.
     */
    public String _db_textchanged(String _oldtext, String _newtext) throws Exception {
        if (_loading) {
            return "";
        }
        TextInputControlWrapper.TextFieldWrapper _b = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(),
                (TextField) Common.Sender(ba));
        if (_b.equals(_tfdb)) {
            _dbedited = true;
            _checkdb();
        } else if (_b.equals(_tftable)) {
            _tableedited = true;
            // the database file follows the table's name until you choose one
            if (!_dbedited && !_newtext.trim().equals("")) {
                _loading = true;
                // With no database chosen, typing a table name sets the path to the data dir's
                // sources folder plus the cleaned name and .db. _loading stops this setText from
                // marking the database as edited.
                _tfdb.setText(File.Combine(File.Combine(db._datadir, "sources"),
                        BA.ObjectToString(main._eng.RunMethod("csvCleanName", new Object[]{_newtext.trim()})) + ".db"));
                _loading = false;
            }
            _checkdb();
        } else if (_b.equals(_tfname)) {
            // Once the name has been typed, _readnow leaves the name, table and database defaults
            // alone.
            _nameedited = true;
        }
        return "";
    }

    /**
     * Index 0 (Detect) or no selection gives an empty string; otherwise the item text itself, such
     * as UTF-8, is passed to the engine.
     */
    public String _encodingvalue() throws Exception {
        if (_cbenc.getSelectedIndex() <= 0) {
            return "";
        }
        return BA.ObjectToString(_cbenc.getItems().Get(_cbenc.getSelectedIndex()));
    }

    /**
     * Rebuilds the key combo from ticked, named, non-photo columns and then picks one. Order of
     * preference: the previous key when reset is false and it is still listed; then a column
     * mapped to EmployeeID, CardNumber or Email; then the first column filled and distinct in
     * every peeked row; and finally the no-key entry.
     */
    public String _fillkeys(boolean _reset) throws Exception {
        String _previous = "";
        // The old selection is read before Clear, since clearing drops it.
        if (_cbkey.getSelectedIndex() >= 0) {
            _previous = BA.ObjectToString(_cbkey.getItems().Get(_cbkey.getSelectedIndex()));
        }
        _loading = true;
        // Clearing and refilling would fire the key handler; _loading keeps it quiet until the
        // final selection is made.
        _cbkey.getItems().Clear();
        // a key has to be a ticked, named column that isn't a photo
        int _last = _rowchk.getSize() - 1;
        for (int _r = 0; _r <= _last; _r++) {
            CheckboxWrapper _k = (CheckboxWrapper) AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(),
                    (CheckBox) _rowchk.Get(_r));
            TextInputControlWrapper.TextFieldWrapper _zz = (TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(),
                    (TextField) _rowname.Get(_r));
            if (_k.getChecked() && !_zz.getText().trim().equals("") && !_typeofrow(_r).equals("PHOTO")) {
                _cbkey.getItems().Add(_zz.getText().trim());
            }
        }
        // The no-key entry is always present, so the final IndexOf always finds a selectable item.
        _cbkey.getItems().Add(_no_key);
        String _chose = "";
        // Reset true (a newly read file) ignores the old key even when a column of the same name
        // exists.
        if (!_reset && _cbkey.getItems().IndexOf(_previous) >= 0) {
            _chose = _previous;
        }
        if (_chose.equals("")) {
            // The preferred fields are tried in this order, each only when its row is currently in
            // the key list.
            String[] _preferred = {"EmployeeID", "CardNumber", "Email"};
            for (String _field : _preferred) {
                int _r = _rowusing(_field);
                if (_r >= 0 && _cbkey.getItems().IndexOf(_nameofrow(_r)) >= 0) {
                    _chose = _nameofrow(_r);
                    break;
                }
            }
        }
        // otherwise the first column filled in and different in every row
        if (_chose.equals("") && _peek.IsInitialized()) {
            // Uses the profile's counts. For example, with 250 rows, a column that is filled 250
            // times with 250 distinct values qualifies, but one filled 249 times or with 248
            // distinct values doesn't. _n also serves as a row index because the rows follow the
            // peeked column order.
            int _nrows = (int) BA.ObjectToNumber(_peek.Get("rows"));
            int _lastcol = _peekcols.getSize() - 1;
            for (int _n = 0; _n <= _lastcol; _n++) {
                Map _pick = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _peekcols.Get(_n));
                int _filled = (int) BA.ObjectToNumber(_pick.Get("filled"));
                int _distinct = (int) BA.ObjectToNumber(_pick.Get("distinct"));
                // With zero rows, every column's filled and distinct counts would equal the row
                // count, so the rows > 0 test stops an empty file from choosing a key.
                if (_nrows > 0 && _filled == _nrows && _distinct == _nrows
                        && _cbkey.getItems().IndexOf(_nameofrow(_n)) >= 0) {
                    _chose = _nameofrow(_n);
                    break;
                }
            }
        }
        if (_chose.equals("")) {
            _chose = _no_key;
        }
        _cbkey.setSelectedIndex(_cbkey.getItems().IndexOf(_chose));
        _loading = false;
        _showkeyinfo();
        return "";
    }

    /**
     * Matches a heading to a badge field through alias lists. The heading is lower-cased and
     * stripped of everything but a-z and 0-9 before an exact match, so Employee No. becomes
     * employeeno and gives EmployeeID, and E-mail becomes email. With no alias match, a column the
     * engine typed PHOTO still maps to Photo; otherwise the result is empty.
     */
    public String _guessuse(String _heading, String _typ) throws Exception {
        String _n = Regex.Replace("[^a-z0-9]", _heading.toLowerCase(Common.stringLocale), "");
        Map _as = Common.createMap(new Object[]{"EmployeeID",
                "employeeid,empid,empno,employeeno,employeenumber,staffid,staffno,staffnumber,payrollno,payrollnumber,personnelno,personnelnumber,employeecode,staffcode,id",
                "FirstName", "firstname,forename,forenames,givenname,first,fname", "LastName",
                "lastname,surname,familyname,last,lname", "FullName",
                "fullname,displayname,employeename,staffname,personname,name", "JobTitle",
                "jobtitle,title,position,role,job,jobrole", "Department",
                "department,dept,departmentname,deptname,division,team", "Site",
                "sitename,site,location,locationname,branch,depot", "Email", "email,emailaddress,mail,workemail",
                "Phone", "phone,telephone,mobile,tel,phonenumber,mobilenumber", "CardNumber",
                "cardnumber,cardno,card,badgenumber,badgeno,cardid,proxnumber,cardserial", "AccessLevel",
                "accesslevel,access,accessgroup,securitylevel", "IssueDate",
                "issuedate,dateissued,issued,issuedon,validfrom", "ExpiryDate",
                "expirydate,expiry,expires,expireson,validuntil,validto,expirationdate", "Status",
                "status,employeestatus,state", "Photo",
                "photo,picture,image,photograph,img,headshot,photofile,photopath"});
        // Each key's comma list is split and compared as whole words, so a heading that only
        // partly matches an alias, such as emails, matches nothing.
        BA.IterableList _keys = _as.Keys();
        int _size = _keys.getSize();
        for (int _i = 0; _i < _size; _i++) {
            String _k = BA.ObjectToString(_keys.Get(_i));
            String[] _s = Regex.Split(",", BA.ObjectToString(_as.Get(_k)));
            for (String _a : _s) {
                if (_n.equals(_a)) {
                    return _k;
                }
            }
        }
        if (_typ.equals("PHOTO")) {
            return "Photo";
        }
        return "";
    }

    /**
     * Re-reads only when a file path is present; the header flag changes how csvPeek separates
     * names from data.
     */
    public String _hdr_checkedchange(boolean _checked) throws Exception {
        if (!_loading && !_tffile.getText().trim().equals("")) {
            _readfile();
        }
        return "";
    }

    /**
     * Starts the import state machine; it runs until its first wait and then returns, and the rest
     * continues on later callbacks.
     */
    public void _importnow() throws Exception {
        new ResumableSub_ImportNow(this).resume(ba, null);
    }

    /**
     * The lists are initialized here, but _peek is left uninitialized, which is how the other
     * methods know that no file has been read.
     */
    public String _initialize(BA ba) throws Exception {
        innerInitialize(ba);
        _rowchk.Initialize();
        _rowname.Initialize();
        _rowtype.Initialize();
        _rowuse.Initialize();
        _peekcols.Initialize();
        return "";
    }

    /**
     * A user pick only changes the explanation under the key; the preview doesn't depend on the
     * key.
     */
    public String _key_selectedindexchanged(int _index, Object _value) throws Exception {
        if (_loading) {
            return "";
        }
        _showkeyinfo();
        return "";
    }

    /** The ticked column chosen as the key, or -1 for row numbers. */
    public int _keyrow() throws Exception {
        // Maps the key combo's text back to a column: the first ticked row whose trimmed name
        // equals it, ignoring case. A selection that no longer matches any ticked row also yields
        // -1.
        if (_cbkey.getSelectedIndex() < 0) {
            return -1;
        }
        String _name = BA.ObjectToString(_cbkey.getItems().Get(_cbkey.getSelectedIndex()));
        if (_name.equals(_no_key)) {
            return -1;
        }
        int _last = _rowname.getSize() - 1;
        for (int _r = 0; _r <= _last; _r++) {
            if (((CheckboxWrapper) AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(), (CheckBox) _rowchk.Get(_r)))
                    .getChecked() && _nameofrow(_r).equalsIgnoreCase(_name)) {
                return _r;
            }
        }
        return -1;
    }

    /**
     * The row's name field, trimmed; this is the typed name, and callers pass it through
     * csvCleanName when they need the table column form.
     */
    public String _nameofrow(int _r) throws Exception {
        return ((TextInputControlWrapper.TextFieldWrapper) AbsObjectWrapper.ConvertToWrapper(new TextInputControlWrapper.TextFieldWrapper(),
                (TextField) _rowname.Get(_r))).getText().trim();
    }

    /**
     * All text fields use the db prefix, so their changes go through _db_textchanged.
     */
    public TextInputControlWrapper.TextFieldWrapper _newtf(String _prompt) throws Exception {
        TextInputControlWrapper.TextFieldWrapper _t = new TextInputControlWrapper.TextFieldWrapper();
        _t.Initialize(ba, "db");
        _t.setPromptText(_prompt);
        return _t;
    }

    /**
     * Encoding or separator changes re-read the file only when a path is entered.
     */
    public String _opt_selectedindexchanged(int _index, Object _value) throws Exception {
        if (!_loading && !_tffile.getText().trim().equals("")) {
            _readfile();
        }
        return "";
    }

    /**
     * Builds the problems line for the preview. Empty names and duplicate cleaned names (compared
     * ignoring case) block the import, while the missing-name and photo notes are advice only.
     * ImportNow tells these apart by searching the text, so changing a message's wording changes
     * what blocks an import.
     */
    public String _problems() throws Exception {
        StringBuilderWrapper _ps = new StringBuilderWrapper();
        _ps.Initialize();
        // catches two columns with the same cleaned name
        Map _names = new Map();
        _names.Initialize();
        int _last = _rowchk.getSize() - 1;
        for (int _j = 0; _j <= _last; _j++) {
            boolean _checked = ((CheckboxWrapper) AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(),
                    (CheckBox) _rowchk.Get(_j))).getChecked();
            if (_checked) {
                // Duplicates are checked on the engine's cleaned name, since that is what becomes
                // the table column. For example, two ticked columns both named Email produce one
                // Two columns are called sentence, at the second one.
                String _p = BA.ObjectToString(main._eng.RunMethod("csvCleanName", new Object[]{_nameofrow(_j)}));
                if (_nameofrow(_j).equals("")) {
                    // Column numbers count from 1 for the user.
                    _ps.Append("Column ").Append(BA.NumberToString(_j + 1)).Append(" has no name. ");
                } else if (_names.ContainsKey(_p.toLowerCase(Common.stringLocale))) {
                    _ps.Append("Two columns are called ").Append(_p).Append(" - rename one. ");
                }
                _names.Put(_p.toLowerCase(Common.stringLocale), true);
            }
        }
        // Having no name field mapped only gives a warning; the import can still go ahead.
        if (_rowusing("FirstName") < 0 && _rowusing("LastName") < 0 && _rowusing("FullName") < 0) {
            _ps.Append("No column is the first name, last name or full name - {FullName} will be blank on cards. ");
        }
        int _photorow = _rowusing("Photo");
        if (_photorow >= 0) {
            _ps.Append("Photos: the files named in ").Append(_nameofrow(_photorow))
                    .Append(" are read into the database (a path can be relative to the CSV's folder). ");
        }
        // An empty builder means no remarks and shows Ready to import.; otherwise the trailing
        // space of the last sentence is trimmed.
        if (_ps.getLength() == 0) {
            return "Ready to import.";
        }
        return _ps.ToString().trim();
    }

    /**
     * Runs the resumable reader, which shows a status first and reads the file on the next turn of
     * the message loop.
     */
    public void _readfile() throws Exception {
        new ResumableSub_ReadFile(this).resume(ba, null);
    }

    /**
     * Reads and profiles the file through csvPeek and rebuilds the dialog from the result. On
     * failure, every derived state is cleared and the import is disabled. On success, the column
     * rows, key, defaults, table check and preview are rebuilt in that order, each using what the
     * step before it set.
     */
    public String _readnow() throws Exception {
        String _file = _tffile.getText().trim();
        if (_file.equals("")) {
            return "";
        }
        // Empty encoding and separator values let the engine detect them.
        String _j = BA.ObjectToString(main._eng.RunMethod("csvPeek",
                new Object[]{_file, _encodingvalue(), _separatorvalue(), _chkheader.getChecked(), 20}));
        Map _info = db._parsejson(_j);
        // The reply's ok flag decides the outcome; on failure the error text is shown in the file
        // info line.
        if (!db._istrue(_info.Get("ok"))) {
            _peek = new Map();
            _peekcols.Clear();
            ui._clear(_colsbox.getObject());
            _cbkey.getItems().Clear();
            _tvpreview.getItems().Clear();
            _lblinfo.setText("The file can't be read: " + db._nz(_info.Get("error")));
            _status("", false);
            _btnimport.setEnabled(false);
            return "";
        }
        _peek = _info;
        _peekcols = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _info.Get("columns"));
        String _dj = db._nz(_info.Get("delimiter"));
        // The detected delimiter is shown by name for comma, semicolon and bar; any other
        // delimiter, such as tab, is shown as the engine returned it.
        switch (BA.switchObjectToInt(_dj, ",", ";", "|")) {
            case 0:
                _dj = "comma";
                break;
            case 1:
                _dj = "semicolon";
                break;
            case 2:
                _dj = "bar";
                break;
            default:
                break;
        }
        int _rows = (int) BA.ObjectToNumber(_info.Get("rows"));
        // The row count is grouped, for example 12500 shows as 12,500 in an English locale.
        String _nrows = Common.NumberFormat2(_rows, 1, 0, 0, true);
        String _ncols = BA.NumberToString(_peekcols.getSize());
        _lblinfo.setText(_nrows + " row(s), " + _ncols + " column(s) - " + db._nz(_info.Get("encoding")) + ", " + _dj
                + "-separated.");
        _buildcolumns();
        // All three defaults depend on the name flag: once the name has been typed, neither the
        // table nor the database is changed here, even if they were never edited.
        if (!_nameedited) {
            // the defaults follow the file's name until you type your own
            _loading = true;
            // Only the last extension is dropped, so people.list.csv gives people.list.
            String _ln = File.GetName(_file);
            if (_ln.contains(".")) {
                _ln = _ln.substring(0, _ln.lastIndexOf("."));
            }
            _tfname.setText(_ln);
            // The table name is the cleaned, lower-cased file name, and the database path below
            // then uses that table text.
            if (!_tableedited) {
                _tftable.setText(BA.ObjectToString(main._eng.RunMethod("csvCleanName",
                        new Object[]{_ln.toLowerCase(Common.stringLocale)})));
            }
            if (!_dbedited) {
                _tfdb.setText(File.Combine(File.Combine(db._datadir, "sources"), _tftable.getText() + ".db"));
            }
            _loading = false;
        }
        // Runs after the defaults are set, so the table check sees the new path and table.
        _checkdb();
        _refresh();
        _status("", false);
        _btnimport.setEnabled(true);
        return "";
    }

    /**
     * Redraws the preview from the peeked sample rows, using only ticked, named columns with their
     * cleaned names as headings, then updates the problems and key lines. Does nothing before a
     * file has been read.
     */
    public String _refresh() throws Exception {
        if (!_peek.IsInitialized()) {
            return "";
        }
        // the columns to import and their cleaned names
        List _ls = new List();
        _ls.Initialize();
        List _heads = new List();
        _heads.Initialize();
        int _last = _rowchk.getSize() - 1;
        // _ls keeps the source column index of each shown column, so row cells are picked by their
        // position in the file, not by their position in the preview.
        for (int _u = 0; _u <= _last; _u++) {
            if (((CheckboxWrapper) AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(), (CheckBox) _rowchk.Get(_u)))
                    .getChecked() && !_nameofrow(_u).equals("")) {
                _ls.Add(_u);
                _heads.Add(main._eng.RunMethod("csvCleanName", new Object[]{_nameofrow(_u)}));
            }
        }
        _tvpreview.getItems().Clear();
        // With nothing to show, a placeholder heading replaces the columns and the problems line
        // is not computed.
        if (_heads.getSize() == 0) {
            _tvpreview.SetColumns(Common.ArrayToList(new String[]{"(no columns)"}));
            _lblproblems.setText("Tick at least one column to import.");
            return "";
        }
        String[] _headnames = new String[_heads.getSize()];
        Arrays.fill(_headnames, "");
        int _lasthead = _heads.getSize() - 1;
        for (int _h = 0; _h <= _lasthead; _h++) {
            _headnames[_h] = BA.ObjectToString(_heads.Get(_h));
        }
        _tvpreview.SetColumns(Common.ArrayToList(_headnames));
        int _lastwidth = _headnames.length - 1;
        for (int _w = 0; _w <= _lastwidth; _w++) {
            _tvpreview.SetColumnWidth(_w, 130.0);
        }
        // Sample rows are lists of cell strings from csvPeek.
        BA.IterableList _sample = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) _peek.Get("sample"));
        int _size = _sample.getSize();
        for (int _s = 0; _s < _size; _s++) {
            List _is = (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) _sample.Get(_s));
            Object[] _row = new Object[_ls.getSize()];
            int _length = _row.length;
            for (int _k = 0; _k < _length; _k++) {
                _row[_k] = new Object();
            }
            int _lastcol = _ls.getSize() - 1;
            for (int _u = 0; _u <= _lastcol; _u++) {
                int _src = (int) BA.ObjectToNumber(_ls.Get(_u));
                String _cellval = "";
                // A short sample row yields empty cells rather than an index error; for example, a
                // row with 3 cells shows an empty cell for a column taken from file position 5.
                if (_src < _is.getSize()) {
                    _cellval = BA.ObjectToString(_is.Get(_src));
                }
                // Line feeds inside a cell become spaces, so each preview row stays one line high.
                _row[_u] = _cellval.replace(BA.ObjectToString(Character.valueOf(Common.Chr(10))), " ");
            }
            _tvpreview.getItems().Add(_row);
        }
        _lblproblems.setText(_problems());
        _showkeyinfo();
        return "";
    }

    /** The row whose badge field is the given one, or -1. */
    public int _rowusing(String _u) throws Exception {
        // Index 0 is (own name), so only an index above 0 counts as a badge field; the first
        // matching row wins.
        int _last = _rowuse.getSize() - 1;
        for (int _r = 0; _r <= _last; _r++) {
            ComboBoxWrapper _x = (ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new ComboBoxWrapper(),
                    (ComboBox) _rowuse.Get(_r));
            if (_x.getSelectedIndex() > 0 && _x.getItems().Get(_x.getSelectedIndex()).equals(_u)) {
                return _r;
            }
        }
        return -1;
    }

    /**
     * Registers the built table as a jdbc source. The query lists the table's actual columns,
     * double-quoted with inner quotes doubled, and falls back to SELECT * when there are no
     * columns. An existing source with the same URL whose query reads from the same quoted table
     * is updated in place; otherwise a new source is added and the highest id is returned as its
     * id.
     */
    public int _saveassource(String _dbpath, String _tbl, String _keyname) throws Exception {
        Map _info = db._parsejson(BA.ObjectToString(main._eng.RunMethod("csvTableInfo", new Object[]{_dbpath, _tbl})));
        BA.IterableList _cs = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) _info.Get("columns"));
        StringBuilderWrapper _cl = new StringBuilderWrapper();
        _cl.Initialize();
        int _size = _cs.getSize();
        for (int _c = 0; _c < _size; _c++) {
            String _x = BA.ObjectToString(_cs.Get(_c));
            if (_cl.getLength() > 0) {
                _cl.Append(", ");
            }
            // For example, a column named Job "Title" is written as "Job ""Title""".
            _cl.Append("\"").Append(_x.replace("\"", "\"" + "\"")).Append("\"");
        }
        if (_cl.getLength() == 0) {
            _cl.Append("*");
        }
        String _t = _tbl.replace("\"", "\"" + "\"");
        String _tblq = "\"" + _t + "\"";
        // For example, a table people with columns FirstName and Email gives SELECT "FirstName",
        // "Email" FROM "people".
        String _query = "SELECT " + _cl.ToString() + " FROM " + _tblq;
        String _url = "jdbc:sqlite:" + _dbpath;
        // An empty source name falls back to the table name.
        String _nm = _tfname.getText().trim();
        if (_nm.equals("")) {
            _nm = _tbl;
        }
        String _ln = File.GetName(_tffile.getText().trim());
        Map _s = Common.createMap(new Object[]{"name", _nm, "kind", "jdbc", "driver", "org.sqlite.JDBC",
                "url", _url, "username", "", "password", "", "query", _query, "key_field", _keyname,
                "notes", "Imported from " + _ln + " " + db._now()});
        // the same table imported before is updated, not added twice
        BA.IterableList _exist = db._sources();
        int _count = _exist.getSize();
        for (int _i = 0; _i < _count; _i++) {
            Map _s2 = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _exist.Get(_i));
            // URL matching ignores case; the table test looks for from "table" in the lower-cased
            // query, which is the form this method writes.
            if (db._nz(_s2.Get("url")).equalsIgnoreCase(_url)) {
                if (db._nz(_s2.Get("query")).toLowerCase(Common.stringLocale)
                        .contains("from " + _tblq.toLowerCase(Common.stringLocale))) {
                    int _id = (int) BA.ObjectToNumber(_s2.Get("id"));
                    db._savesource(_id, _s);
                    return _id;
                }
            }
        }
        // Id 0 saves a new source; its id is then read back as MAX(id) from sources.
        db._savesource(0, _s);
        return (int) Double.parseDouble(db._scalar("SELECT MAX(id) FROM sources",
                (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null)));
    }

    /**
     * Indexes 1 to 4 map to the delimiter sent to csvPeek and csvBuild: comma, semicolon, the word
     * tab, or bar. Detect (index 0) or no selection sends an empty string.
     */
    public String _separatorvalue() throws Exception {
        switch (BA.switchObjectToInt(_cbsep.getSelectedIndex(), 1, 2, 3, 4)) {
            case 0:
                return ",";
            case 1:
                return ";";
            case 2:
                return "tab";
            case 3:
                return "|";
            default:
                return "";
        }
    }

    /**
     * Builds the form, sets the main window's overlay, and blocks in ShowAndWait until the dialog
     * closes; it returns true only after an import was saved as a data source.
     */
    public boolean _show() throws Exception {
        _build();
        main._setoverlay(true);
        _frm.ShowAndWait();
        main._setoverlay(false);
        return _changed;
    }

    /**
     * Explains the chosen key using the peeked counts. For example, 100 rows with the key filled
     * 95 times and 90 distinct values gives 5 rows left out and 5 values used more than once.
     * ImportNow copies this text into its confirmation when it contains left out or more than
     * once.
     */
    public String _showkeyinfo() throws Exception {
        if (!_peek.IsInitialized()) {
            return "";
        }
        int _nrows = (int) BA.ObjectToNumber(_peek.Get("rows"));
        int _ki = _keyrow();
        if (_ki < 0) {
            _lblkeyinfo.setText("Each row gets a number (RowID) as its key. Fine for a one-off list; to add or update people from another file later, choose a column instead.");
            return "";
        }
        Map _k = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _peekcols.Get(_ki));
        int _filled = (int) BA.ObjectToNumber(_k.Get("filled"));
        int _dist = (int) BA.ObjectToNumber(_k.Get("distinct"));
        StringBuilderWrapper _msg = new StringBuilderWrapper();
        _msg.Initialize();
        // Only filled equal to the row count and distinct equal to filled counts as a good key.
        if (_filled == _nrows && _dist == _filled) {
            _msg.Append("Filled in every row and different every time - a good key.");
        } else {
            if (_filled < _nrows) {
                _msg.Append(BA.NumberToString(_nrows - _filled)).Append(" row(s) have no ").Append(_nameofrow(_ki))
                        .Append(" - they are left out. ");
            }
            if (_dist < _filled) {
                _msg.Append(BA.NumberToString(_filled - _dist))
                        .Append(" value(s) are used more than once - the last row of each is kept.");
            }
        }
        _lblkeyinfo.setText(_msg.ToString().trim());
        return "";
    }

    /**
     * Visible and managed are set together, so a hidden node also gives up its layout space.
     */
    public String _shownode(Object _n, boolean _show) throws Exception {
        ui._j(_n).RunMethod("setVisible", new Object[]{_show});
        ui._j(_n).RunMethod("setManaged", new Object[]{_show});
        return "";
    }

    /**
     * Errors show in red; otherwise the inline style is cleared, which removes any earlier red.
     */
    public String _status(String _s, boolean _err) throws Exception {
        _lblstatus.setText(_s);
        if (_err) {
            ui._style(_lblstatus.getObject(), "-fx-text-fill: #DC2626;");
        } else {
            ui._style(_lblstatus.getObject(), "");
        }
        return "";
    }

    /**
     * Runs a whole import without user choices: it builds the form, reads the file, fixes the
     * database and table, then sends csvBuild in replace mode with both date columns and detected
     * encoding and separator. The returned wrapper lets a caller wait for the result map, which
     * gets the key name added.
     */
    public Common.ResumableSubWrapper _testimport(String _path, String _dbpath, String _tbl) throws Exception {
        ResumableSub_TestImport _rsub = new ResumableSub_TestImport(this, _path, _dbpath, _tbl);
        _rsub.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), _rsub);
    }

    /** The position of a type (TEXT, DATE, ...) in the type boxes. */
    public int _typeindex(String _t) throws Exception {
        String[] _pick = Regex.Split(",", _types);
        int _last = _pick.length - 1;
        for (int _j = 0; _j <= _last; _j++) {
            // The bar in the prefix stops a code from matching a longer code with the same start;
            // an unknown code gives 0, Text.
            if (_pick[_j].startsWith(_t + "|")) {
                return _j;
            }
        }
        return 0;
    }

    public String _typeofrow(int _r) throws Exception {
        ComboBoxWrapper _cb = (ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(new ComboBoxWrapper(),
                (ComboBox) _rowtype.Get(_r));
        String[] _p = Regex.Split(",", _types);
        // Max with 0 turns no selection (-1) into the first type, TEXT. For example, index 3 gives
        // DATE|Date, returned as DATE.
        String _type = _p[(int) Common.Max(0, _cb.getSelectedIndex())];
        return _type.substring(0, _type.indexOf("|"));
    }

    /**
     * Only REFRESH is answered by name; any other sub name reports not found.
     */
    @Override
    public Object callSub(String sub, Object sender, Object[] args) throws Exception {
        BA.senderHolder.set(sender);
        if (BA.fastSubCompare(sub, "REFRESH")) {
            return _refresh();
        }
        return BA.SubDelegator.SubNotFound;
    }

    /**
     * State machine behind _importnow: each case is one step, and state names the next step; a
     * return either ends the run or waits for a Sleep. Validation, confirmation and the start of
     * csvBuild happen in one pass; then it sleeps 200 ms and calls csvPoll in a loop until the
     * build stops, and finally reports, saves the source and closes the form.
     */
    public static class ResumableSub_ImportNow extends BA.ResumableSub {
        csvimporter parent;
        String _issues = "";
        List _cols = null;
        int _i = 0;
        CheckboxWrapper _chk = null;
        String _dbpath = "";
        String _tbl = "";
        String _keyname = "";
        int _ki = 0;
        Map _info = null;
        boolean _exists = false;
        String _mode = "";
        int _nrows = 0;
        StringBuilderWrapper _msg = null;
        dialog _d = null;
        JSONParser.JSONGenerator _jg = null;
        String _extras = "";
        boolean _started = false;
        List _r = null;
        boolean _runningnow = false;
        long _donerows = 0L;
        long _allrows = 0L;
        Map _res = null;
        int _srcid = 0;
        String _summary = "";
        int _nokey = 0;
        int _dupes = 0;
        int _photos = 0;
        int _missing = 0;
        int _baddates = 0;
        int _badnums = 0;
        dialog _a = null;
        /**
         * Step and upper bound of the column loop, kept as fields so the loop survives across
         * state changes and returns.
         */
        int step9;
        int limit9;

        public ResumableSub_ImportNow(csvimporter parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        continue;
                    case 1:
                        state = 6;
                        // A second press while busy, or an import before any file was read, ends
                        // quietly.
                        if (parent._busy || !parent._peek.IsInitialized()) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        return;
                    case 6:
                        state = 7;
                        _issues = parent._problems();
                        continue;
                    case 7:
                        state = 10;
                        // Only the blocking problems stop the run here; these text tests must
                        // match the wording in _problems.
                        if (_issues.contains("has no name") || _issues.contains("Two columns are called")
                                || _issues.startsWith("Tick")) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        state = 10;
                        parent._status(_issues, true);
                        return;
                    case 10:
                        state = 11;
                        // what is sent to csvBuild
                        _cols = new List();
                        _cols.Initialize();
                        continue;
                    case 11:
                        state = 20;
                        step9 = 1;
                        limit9 = parent._rowchk.getSize() - 1;
                        _i = 0;
                        state = 139;
                        continue;
                    case 13:
                        state = 14;
                        _chk = (CheckboxWrapper) AbsObjectWrapper.ConvertToWrapper(new CheckboxWrapper(),
                                (CheckBox) parent._rowchk.Get(_i));
                        continue;
                    case 14:
                        state = 19;
                        // Only ticked columns with a name are sent; each entry holds the source
                        // index, the cleaned name and the type code.
                        if (_chk.getChecked() && !parent._nameofrow(_i).equals("")) {
                            state = 16;
                        }
                        continue;
                    case 16:
                        state = 19;
                        _cols.Add(Common.createMap(new Object[]{"src", _i, "name",
                                main._eng.RunMethod("csvCleanName", new Object[]{parent._nameofrow(_i)}),
                                "type", parent._typeofrow(_i)}).getObject());
                        continue;
                    case 19:
                        state = 140;
                        continue;
                    case 20:
                        state = 23;
                        // Reached when every column is unticked or has no name.
                        if (_cols.getSize() == 0) {
                            state = 22;
                        }
                        continue;
                    case 22:
                        state = 23;
                        parent._status("Tick at least one column to import.", true);
                        return;
                    case 23:
                        state = 24;
                        _dbpath = parent._tfdb.getText().trim();
                        // The table name is cleaned for building, but the empty test below uses
                        // the raw text.
                        _tbl = BA.ObjectToString(main._eng.RunMethod("csvCleanName",
                                new Object[]{parent._tftable.getText().trim()}));
                        continue;
                    case 24:
                        state = 27;
                        if (_dbpath.equals("") || parent._tftable.getText().trim().equals("")) {
                            state = 26;
                        }
                        continue;
                    case 26:
                        state = 27;
                        parent._status("Choose the database file and the table's name.", true);
                        return;
                    case 27:
                        state = 32;
                        // .db is added when missing, as Save as does.
                        if (!_dbpath.toLowerCase(Common.stringLocale).endsWith(".db")) {
                            state = 29;
                        }
                        continue;
                    case 29:
                        state = 32;
                        _dbpath = _dbpath + ".db";
                        continue;
                    case 32:
                        state = 33;
                        _keyname = "";
                        // With no key, the name stays empty, which the confirmation shows as RowID
                        // (row numbers).
                        _ki = parent._keyrow();
                        continue;
                    case 33:
                        state = 38;
                        if (_ki >= 0) {
                            state = 35;
                        }
                        continue;
                    case 35:
                        state = 38;
                        _keyname = BA.ObjectToString(main._eng.RunMethod("csvCleanName",
                                new Object[]{parent._nameofrow(_ki)}));
                        continue;
                    case 38:
                        state = 39;
                        // Mode starts as replace and becomes merge only when the table exists and
                        // the first mode item is selected; a new table is always built with
                        // replace.
                        _info = db._parsejson(BA.ObjectToString(main._eng.RunMethod("csvTableInfo",
                                new Object[]{_dbpath, _tbl})));
                        _exists = db._istrue(_info.Get("exists"));
                        _mode = "replace";
                        continue;
                    case 39:
                        state = 44;
                        if (_exists && parent._cbmode.getSelectedIndex() == 0) {
                            state = 41;
                        }
                        continue;
                    case 41:
                        state = 44;
                        _mode = "merge";
                        continue;
                    case 44:
                        state = 45;
                        _nrows = (int) BA.ObjectToNumber(parent._peek.Get("rows"));
                        _msg = new StringBuilderWrapper();
                        _msg.Initialize();
                        _msg.Append(BA.ObjectToString(_mode.equals("merge")
                                ? "Add and update people in " : "Build ")).Append("the table ").Append(_tbl)
                                .Append(" in").Append("\n").Append(_dbpath).Append("\n").Append("\n");
                        _msg.Append("from ").Append(Common.NumberFormat2(_nrows, 1, 0, 0, true))
                                .Append(" row(s) of ")
                                .Append(File.GetName(parent._tffile.getText().trim())).Append(", ")
                                .Append(BA.NumberToString(_cols.getSize())).Append(" column(s), key ")
                                .Append(BA.ObjectToString(_keyname.equals("") ? "RowID (row numbers)" : _keyname))
                                .Append("?");
                        continue;
                    case 45:
                        state = 50;
                        // Replacing an existing table adds its row count to the message, and the
                        // same condition is passed as the confirm dialog's last argument.
                        if (_exists && _mode.equals("replace")) {
                            state = 47;
                        }
                        continue;
                    case 47:
                        state = 50;
                        _msg.Append("\n").Append("\n").Append("The table's ").Append(BA.ObjectToString(_info.Get("rows")))
                                .Append(" row(s) are deleted first.");
                        continue;
                    case 50:
                        state = 51;
                        continue;
                    case 51:
                        state = 56;
                        // The key warnings are recognised by phrases from the text of _showkeyinfo
                        // and repeated in the confirmation.
                        if (parent._lblkeyinfo.getText().contains("left out")
                                || parent._lblkeyinfo.getText().contains("more than once")) {
                            state = 53;
                        }
                        continue;
                    case 53:
                        state = 56;
                        _msg.Append("\n").Append("\n").Append(parent._lblkeyinfo.getText());
                        continue;
                    case 56:
                        state = 57;
                        continue;
                    case 57:
                        state = 62;
                        if (_issues.contains("{FullName} will be blank")) {
                            state = 59;
                        }
                        continue;
                    case 59:
                        state = 62;
                        _msg.Append("\n").Append("\n").Append("No column is a name, so {FullName} will be blank on cards.");
                        continue;
                    case 62:
                        state = 63;
                        _d = new dialog();
                        _d._initialize(ba, "Import the CSV file", "", 560.0);
                        _d._setownerform(parent._frm);
                        continue;
                    case 63:
                        state = 68;
                        // Declining ends the run with nothing built.
                        if (!_d._confirm(_msg.ToString(),
                                BA.ObjectToString(_mode.equals("merge") ? "Add and update" : "Build the database"),
                                _exists && _mode.equals("replace"))) {
                            state = 65;
                        }
                        continue;
                    case 65:
                        state = 68;
                        return;
                    case 68:
                        state = 69;
                        continue;
                    case 69:
                        state = 74;
                        // When auth._lostadmin() is true, the run ends here, before anything is
                        // sent to the engine.
                        if (auth._lostadmin()) {
                            state = 71;
                        }
                        continue;
                    case 71:
                        state = 74;
                        return;
                    case 74:
                        state = 75;
                        _jg = new JSONParser.JSONGenerator();
                        // The columns go to the engine as a JSON array of src/name/type maps.
                        _jg.Initialize2(_cols);
                        _extras = BA.ObjectToString(parent._chkdates.getChecked() ? "IssueDate,ExpiryDate" : "");
                        _started = BA.ObjectToBoolean(main._eng.RunMethod("csvBuild",
                                new Object[]{parent._tffile.getText().trim(), parent._encodingvalue(),
                                parent._separatorvalue(), parent._chkheader.getChecked(), _jg.ToString(),
                                _keyname, _dbpath, _tbl, _mode, _extras}));
                        continue;
                    case 75:
                        state = 78;
                        // csvBuild returns false when it didn't start, which is reported as
                        // another import still running.
                        if (!_started) {
                            state = 77;
                        }
                        continue;
                    case 77:
                        state = 78;
                        parent._status("Another import is still running - wait for it to finish.", true);
                        return;
                    case 78:
                        state = 79;
                        // From here until the poll loop ends, the form refuses to close and the
                        // Import button is off.
                        parent._busy = true;
                        parent._btnimport.setEnabled(false);
                        parent._pb.setVisible(true);
                        parent._pb.setProgress(0.0);
                        _r = new List();
                        continue;
                    case 79:
                        // poll the background import until it stops running
                        state = 81;
                        continue;
                    case 81:
                        state = 82;
                        // Waits 200 ms without blocking the UI; the next resume continues at the
                        // poll step.
                        Common.Sleep(ba, this, 200);
                        state = 141;
                        return;
                    case 82:
                        state = 87;
                        // Progress is set only when the total is known, which avoids dividing by
                        // zero; for example, 500 of 2000 rows gives 0.25.
                        if (_allrows > 0L) {
                            state = 84;
                        }
                        continue;
                    case 84:
                        state = 87;
                        parent._pb.setProgress((double) _donerows / _allrows);
                        continue;
                    case 87:
                        state = 88;
                        parent._status("Importing... " + Common.NumberFormat2(_donerows, 1, 0, 0, true) + " of "
                                + Common.NumberFormat2(_allrows, 1, 0, 0, true) + " row(s)", false);
                        continue;
                    case 88:
                        state = 93;
                        // Once the engine reports it has stopped, the last poll's fourth entry
                        // holds the result JSON read below.
                        if (!_runningnow) {
                            state = 90;
                        }
                        continue;
                    case 90:
                        state = 94;
                        continue;
                    case 93:
                        state = 79;
                        continue;
                    case 94:
                        state = 95;
                        parent._busy = false;
                        parent._pb.setVisible(false);
                        parent._btnimport.setEnabled(true);
                        // The busy state is undone before the result is read, so a failed import
                        // still leaves the form usable.
                        _res = db._parsejson(BA.ObjectToString(_r.Get(3)));
                        continue;
                    case 95:
                        state = 98;
                        if (!db._istrue(_res.Get("ok"))) {
                            state = 97;
                        }
                        continue;
                    case 97:
                        state = 98;
                        parent._status("The import failed: " + db._nz(_res.Get("error")), true);
                        return;
                    case 98:
                        state = 99;
                        // The saved source uses the database, table and key that the engine
                        // reports back, not the text fields.
                        _srcid = parent._saveassource(db._nz(_res.Get("db")), db._nz(_res.Get("table")),
                                db._nz(_res.Get("key")));
                        parent._changed = true;
                        // Summary example: 120 added, 0 updated, 3 left out (no EmployeeID), 2
                        // repeated key(s) (last row kept); each extra part is added only when its
                        // count is above zero.
                        _summary = BA.ObjectToString(_res.Get("added")) + " added, "
                                + BA.ObjectToString(_res.Get("updated")) + " updated";
                        _nokey = (int) BA.ObjectToNumber(_res.Get("noKey"));
                        _dupes = (int) BA.ObjectToNumber(_res.Get("duplicates"));
                        _photos = (int) BA.ObjectToNumber(_res.Get("photos"));
                        _missing = (int) BA.ObjectToNumber(_res.Get("missingPhotos"));
                        _baddates = (int) BA.ObjectToNumber(_res.Get("badDates"));
                        _badnums = (int) BA.ObjectToNumber(_res.Get("badNumbers"));
                        continue;
                    case 99:
                        state = 104;
                        if (_nokey > 0) {
                            state = 101;
                        }
                        continue;
                    case 101:
                        state = 104;
                        _summary = _summary + ", " + BA.NumberToString(_nokey) + " left out (no "
                                + db._nz(_res.Get("key")) + ")";
                        continue;
                    case 104:
                        state = 105;
                        continue;
                    case 105:
                        state = 110;
                        if (_dupes > 0) {
                            state = 107;
                        }
                        continue;
                    case 107:
                        state = 110;
                        _summary = _summary + ", " + BA.NumberToString(_dupes) + " repeated key(s) (last row kept)";
                        continue;
                    case 110:
                        state = 111;
                        continue;
                    case 111:
                        state = 116;
                        if (_photos > 0) {
                            state = 113;
                        }
                        continue;
                    case 113:
                        state = 116;
                        _summary = _summary + ", " + BA.NumberToString(_photos) + " photo(s)";
                        continue;
                    case 116:
                        state = 117;
                        continue;
                    case 117:
                        state = 122;
                        if (_missing > 0) {
                            state = 119;
                        }
                        continue;
                    case 119:
                        state = 122;
                        _summary = _summary + ", " + BA.NumberToString(_missing) + " photo file(s) not found";
                        continue;
                    case 122:
                        state = 123;
                        continue;
                    case 123:
                        state = 128;
                        if (_baddates > 0) {
                            state = 125;
                        }
                        continue;
                    case 125:
                        state = 128;
                        _summary = _summary + ", " + BA.NumberToString(_baddates)
                                + " date(s) not recognised (kept as typed)";
                        continue;
                    case 128:
                        state = 129;
                        continue;
                    case 129:
                        state = 134;
                        if (_badnums > 0) {
                            state = 131;
                        }
                        continue;
                    case 131:
                        state = 134;
                        _summary = _summary + ", " + BA.NumberToString(_badnums) + " number(s) kept as text";
                        continue;
                    case 134:
                        state = 135;
                        // The summary is written to the audit log under Data sources before any
                        // activation.
                        audit._rec("Data sources", "CSV imported", parent._tfname.getText().trim(),
                                File.GetName(parent._tffile.getText().trim()) + " -> "
                                + File.GetName(db._nz(_res.Get("db"))) + " table "
                                + BA.ObjectToString(_res.Get("table")) + ": " + _summary);
                        continue;
                    case 135:
                        state = 138;
                        // A source id of 0 or less is not activated.
                        if (parent._chkactivate.getChecked() && _srcid > 0) {
                            state = 137;
                        }
                        continue;
                    case 137:
                        state = 138;
                        db._setactivesource(_srcid);
                        continue;
                    case 138:
                        state = -1;
                        // The main window reloads its source list before the success message; then
                        // the dialog closes and _show returns true.
                        main._reloadsources();
                        main._refreshsidefooter();
                        _a = new dialog();
                        _a._initialize(ba, "CSV imported", "", 560.0);
                        _a._setownerform(parent._frm);
                        _a._alertkind("success",
                                "The table " + BA.ObjectToString(_res.Get("table")) + " in "
                                + File.GetName(db._nz(_res.Get("db"))) + " is ready: " + _summary + "." + "\n" + "\n"
                                + "It is the data source " + "\"" + parent._tfname.getText().trim() + "\""
                                + BA.ObjectToString(parent._chkactivate.getChecked()
                                ? ", now in use on this PC."
                                : " - Use this source on the Data sources page to work with it."));
                        parent._frm.Close();
                        continue;
                    case 139:
                        state = 20;
                        // Loop test for the column loop above; with step 1 it runs from row 0 to
                        // the last row, then moves on to state 20.
                        if (step9 > 0 && _i <= limit9 || step9 < 0 && _i >= limit9) {
                            state = 13;
                        }
                        continue;
                    case 140:
                        state = 139;
                        _i = 0 + _i + step9;
                        continue;
                    case 141:
                        state = 82;
                        // running, rows done, all rows, result JSON
                        _r = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                (java.util.List) main._eng.RunMethod("csvPoll", (Object[]) Common.Null));
                        _runningnow = BA.ObjectToBoolean(_r.Get(0));
                        _donerows = BA.ObjectToLongNumber(_r.Get(1));
                        _allrows = BA.ObjectToLongNumber(_r.Get(2));
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Shows a Reading status and yields once with a zero sleep, then calls _readnow; an empty path
     * ends it at once.
     */
    public static class ResumableSub_ReadFile extends BA.ResumableSub {
        csvimporter parent;

        public ResumableSub_ReadFile(csvimporter parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        continue;
                    case 1:
                        state = 6;
                        if (parent._tffile.getText().trim().equals("")) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        return;
                    case 6:
                        state = -1;
                        parent._status("Reading " + File.GetName(parent._tffile.getText().trim()) + "...", false);
                        // lets the status paint before the file is read
                        Common.Sleep(ba, this, 0);
                        state = 7;
                        return;
                    case 7:
                        state = -1;
                        parent._readnow();
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    public static class ResumableSub_TestImport extends BA.ResumableSub {
        csvimporter parent;
        String _path;
        String _dbpath;
        String _table;
        List _cols = null;
        int _i = 0;
        String _keyname = "";
        JSONParser.JSONGenerator _jg = null;
        List _r = null;
        boolean _runningnow = false;
        Map _res = null;
        int step11;
        int limit11;

        public ResumableSub_TestImport(csvimporter parent, String _path, String _dbpath, String _tbl) {
            this.parent = parent;
            this._path = _path;
            this._dbpath = _dbpath;
            this._table = _tbl;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        state = 1;
                        // Builds the form without showing it and reads the file, so _readnow fills
                        // in its defaults first.
                        parent._build();
                        parent._tffile.setText(_path);
                        parent._readnow();
                        // Setting the edited flags before the texts keeps the table change from
                        // rewriting the database path given by the caller.
                        parent._dbedited = true;
                        parent._tableedited = true;
                        parent._nameedited = true;
                        parent._tfdb.setText(_dbpath);
                        parent._tftable.setText(_table);
                        _cols = new List();
                        _cols.Initialize();
                        continue;
                    case 1:
                        state = 4;
                        step11 = 1;
                        limit11 = parent._rowchk.getSize() - 1;
                        _i = 0;
                        state = 21;
                        continue;
                    case 3:
                        state = 22;
                        // Unlike ImportNow, every column is sent here, whether or not it is
                        // ticked.
                        _cols.Add(Common.createMap(new Object[]{"src", _i, "name",
                                main._eng.RunMethod("csvCleanName", new Object[]{parent._nameofrow(_i)}),
                                "type", parent._typeofrow(_i)}).getObject());
                        continue;
                    case 4:
                        state = 5;
                        _keyname = "";
                        continue;
                    case 5:
                        state = 10;
                        // The key is the automatic choice that _fillkeys made during _readnow,
                        // passed as its typed name.
                        if (parent._keyrow() >= 0) {
                            state = 7;
                        }
                        continue;
                    case 7:
                        state = 10;
                        _keyname = parent._nameofrow(parent._keyrow());
                        continue;
                    case 10:
                        state = 11;
                        _jg = new JSONParser.JSONGenerator();
                        _jg.Initialize2(_cols);
                        main._eng.RunMethod("csvBuild", new Object[]{_path, "", "", true, _jg.ToString(),
                                _keyname, _dbpath, _table, "replace", "IssueDate,ExpiryDate"});
                        _r = new List();
                        continue;
                    case 11:
                        state = 13;
                        continue;
                    case 13:
                        state = 14;
                        // Polls every 50 ms until csvPoll reports that the build has stopped.
                        Common.Sleep(ba, this, 50);
                        state = 23;
                        return;
                    case 14:
                        state = 19;
                        if (!_runningnow) {
                            state = 16;
                        }
                        continue;
                    case 16:
                        state = 20;
                        continue;
                    case 19:
                        state = 11;
                        continue;
                    case 20:
                        state = -1;
                        // The build's result map, with the key name added under key, is handed to
                        // whoever waits on the wrapper.
                        _res = db._parsejson(BA.ObjectToString(_r.Get(3)));
                        _res.Put("key", _keyname);
                        Common.ReturnFromResumableSub(this, _res);
                        return;
                    case 21:
                        state = 4;
                        if (step11 > 0 && _i <= limit11 || step11 < 0 && _i >= limit11) {
                            state = 3;
                        }
                        continue;
                    case 22:
                        state = 21;
                        _i = 0 + _i + step11;
                        continue;
                    case 23:
                        state = 14;
                        _r = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                (java.util.List) main._eng.RunMethod("csvPoll", (Object[]) Common.Null));
                        _runningnow = BA.ObjectToBoolean(_r.Get(0));
                        continue;
                    default:
                        continue;
                }
            }
        }
    }
}
