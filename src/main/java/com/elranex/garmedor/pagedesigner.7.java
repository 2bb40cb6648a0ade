package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.CheckboxWrapper;
import anywheresoftware.b4j.objects.ColorPickerWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FileChooserWrapper;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;

public class pagedesigner extends B4AClass.ImplB4AClass implements BA.SubDelegator {
    public Common __c = null;
    public JFX _fx = null;
    public int _tplid = 0;
    public Map _tpl = null;
    public String _side = "";
    public int _selindex = 0;
    public boolean _dirty = false;
    public Map _propctl = null;
    public String _pickedbg = "";
    public dialog _bgdialog = null;
    public Map _propopts = null;
    public Map _proppick = null;
    public Map _propswatch = null;
    public Map _target = null;
    public boolean _updatingprops = false;
    public String _openedversion = "";
    public List _undostack = null;
    public List _redostack = null;
    public main _main = null;
    public db _db = null;
    public ui _ui = null;

    /**
     * Opening a template resets the selection, side, undo and redo history and the dirty flag. The
     * version is read before rendering.
     */
    public String _opentemplate(int tplid) throws Exception {
        _tplid = tplid;
        db._setlasttemplate(tplid);
        _tpl = db._templatejson(tplid);
        _openedversion = _versionof(tplid);
        _bindcardsource();
        _selindex = -1;
        _side = "front";
        _setsidebuttons();
        _dirty = false;
        _undostack.Clear();
        _redostack.Clear();
        _render();
        _refreshlayers();
        _buildprops();
        main._setsubtitle(_subtitle());
        return "";
    }

    // === Backgrounds folder: visual picker + import ===
    // Opens a thumbnail grid of everything in the backgrounds folder, listing first the ones whose
    // orientation matches the current card. Picking one stores it in the field named by the button's tag.
    public String _pbglib_click() throws Exception {
ButtonWrapper b = new ButtonWrapper();
b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(b, (Button) Common.Sender(ba));
        String field = BA.ObjectToString(b.getTag());
        // after a picture has been added the picker opens again
        while (true) {
        List files = db._backgroundfiles();
        String bgDir = db._backgroundsdir();
        // A square card counts as wide. Example: 1000x1000 gives true.
        boolean matchWide = _cardw() >= _cardh();
        List matching = new List();
        matching.Initialize();
        List others = new List();
        others.Initialize();
        Map images = new Map();
        images.Initialize();
        for (int i = 0; i < files.getSize(); i++) {
            String fn = BA.ObjectToString(files.Get(i));
            try {
                // Thumbnails are sampled down to at most 340x340. A file that fails to load is
                // logged and left out of the grid, though the title count still includes it.
                ImageViewWrapper.ImageWrapper iw = JFX.LoadImageSample(bgDir, fn, 340, 340);
                images.Put(fn, iw.getObject());
                boolean isWide = iw.getWidth() >= iw.getHeight();
                if (isWide == matchWide) matching.Add(fn); else others.Add(fn);
            } catch (Exception e) {
                ba.setLastException(e);
                Common.LogImpl("035323923", "Background " + fn + ": " + Common.LastException(ba).getMessage(), 0);
            }
        }
        matching.AddAll(others);
        // Cleared on every pass, so a pick from an earlier pass can't be applied again.
        _pickedbg = ""; // set by a tile click
        dialog dl = new dialog();
        dl._initialize(ba, "Backgrounds", BA.NumberToString(files.getSize()) + " in " + bgDir + " - click one to use it on the " + ((_side.equals("front")) ? "front" : "back") + " of the card", 860);
        JavaObject grid = ui._newtoolbar();
        for (Object o : matching.getObject()) {
            String fn = BA.ObjectToString(o);
            ButtonWrapper tile = new ButtonWrapper();
            tile.Initialize(ba, "bgtile");
            tile.setTag(fn);
            JavaObject box = ui._newvbox(4);
            ui._align(box.getObject(), "CENTER");
            ImageViewWrapper iv = new ImageViewWrapper();
            iv.Initialize(ba, "");
            iv.SetImage((Image)(images.Get(fn)));
            ui._fitimageview(iv, 170, 110);
            ui._add(box.getObject(), iv.getObject());
            // The caption drops the extension and turns underscores into spaces. "blue_wave.png"
            // becomes "blue wave".
            ui._add(box.getObject(), ui._lbl(Regex.Replace("\\.[^.]+$", fn, "").replace("_", " "), "small").getObject());
            ui._j(tile.getObject()).RunMethod("setGraphic", new Object[]{box.getObject()});
            ui._j(tile.getObject()).RunMethod("setPrefWidth", new Object[]{190.0});
            ui._add(grid.getObject(), tile.getObject());
        }
        // matching holds every loaded file at this point, so this shows only when nothing loaded.
        if (matching.getSize() == 0) ui._add(grid.getObject(), ui._lbl("No backgrounds yet - add a picture.", "muted").getObject());
        JavaObject sp = ui._newscroll(grid.getObject());
        sp.RunMethod("setFitToWidth", new Object[]{true});
        sp.RunMethod("setPrefViewportHeight", new Object[]{440.0});
        dl._addnode(sp.getObject());
        dl._addfooterbutton("add", "Add a picture...", "upload", "btn-ghost");
        dl._addfooterbutton("none", "No background", "", "btn-ghost");
        dl._setsavebutton("Close", "", false);
        _bgdialog = dl;
        Map r = dl._show();
        // A tile pick is checked before the dialog result and wins over it.
        if (_pickedbg.equals("") == false) {
            // Stored as a path relative to the data folder, under "backgrounds/".
            _setbgfield(field, "backgrounds/" + _pickedbg);
            return "";
        }
        // An uninitialized result means the dialog was dismissed without a choice.
        if (r.IsInitialized() == false) return "";
        String act = db._nz(r.Get((Object)("_choice")));
        if (act.equals("none")) {
            _setbgfield(field, "");
            return "";
        }
        // Only "add" loops back to reopen the picker. Close and any other choice just return.
        if (act.equals("add") == false) return "";
        _addbackgroundfile();
        }
    }

    public String _pbrowse_click() throws Exception {
ButtonWrapper b = new ButtonWrapper();
b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(b, (Button) Common.Sender(ba));
        FileChooserWrapper fc = new FileChooserWrapper();
        fc.Initialize();
        fc.SetExtensionFilter("Images", Common.ArrayToList(new String[]{"*.png","*.jpg","*.jpeg","*.gif","*.bmp"}));
        String path = fc.ShowOpen(main._mainform);
        if (path.equals("")) return "";
        TextInputControlWrapper.TextFieldWrapper tf = new TextInputControlWrapper.TextFieldWrapper();
        // The button's tag names the property whose text field receives the imported asset name.
        tf = (TextInputControlWrapper.TextFieldWrapper)(AbsObjectWrapper.ConvertToWrapper(tf, (TextField)(_propctl.Get(b.getTag()))));
        tf.setText(_importasset(path));
        return "";
    }

    public String _pcb_selectedindexchanged(int newindex, Object oldvalue) throws Exception {
ComboBoxWrapper cb = new ComboBoxWrapper();
String key;
        // A negative index comes from a cleared selection and is ignored.
        if (newindex < 0) return "";
        // Changes made while the panel is being filled are not written back.
        if (_updatingprops) return "";
        cb = (ComboBoxWrapper) AbsObjectWrapper.ConvertToWrapper(cb, (ComboBox) Common.Sender(ba));
        key = BA.ObjectToString(cb.getTag());
        if (_propopts.ContainsKey((Object)(key)) == false) return "";
        // Ignores events from a combo that is no longer the registered control for this key, such
        // as one replaced when the panel was rebuilt.
        if (_propctl.Get((Object)(key)).equals(Common.Sender(ba)) == false) return "";
        List opts = new List();
        opts = (List) AbsObjectWrapper.ConvertToWrapper(opts, (java.util.List) _propopts.Get((Object)(key)));
        // Guards against an index beyond the stored options.
        if (newindex >= opts.getSize()) return "";
        String value = BA.ObjectToString(opts.Get(newindex));
        // Options are stored as "value|label"; only the part before the first "|" is saved.
        if (value.contains("|")) value = value.substring(0, value.indexOf("|"));
        String currentVal = db._nz(_target.Get((Object)(key)));
        // textFit is compared through _valstr rather than the raw stored entry.
        if (key.equals("textFit")) currentVal = _valstr(key);
        if (currentVal.equals(value)) return "";
        _setprop(key, (Object)(value));
        // textFit changes which controls apply, so the panel is rebuilt.
        if (key.equals("textFit")) _buildprops();
        return "";
    }

    public CheckboxWrapper _pcheck(String key,String caption) throws Exception {
CheckboxWrapper c = new CheckboxWrapper();
        c.Initialize(ba,"pchk");
        c.setTag((Object)(key));
        c.setText(caption);
        boolean val = false;
        // wrap and shrink count as on when the key is absent; every other flag defaults to off.
        if ((key.equals("wrap") || key.equals("shrink")) && _target.ContainsKey((Object)(key)) == false) val = true;
        if (_target.ContainsKey((Object)(key))) val = db._istrue(_target.Get((Object)(key)));
        c.setChecked(val);
        // The control is registered only after setChecked, so a change event from the initial
        // state fails the _propctl check in _pchk_checkedchange.
        _propctl.Put((Object)(key),c.getObject());
        return c;
    }

    public String _pchk_checkedchange(boolean newvalue) throws Exception {
CheckboxWrapper c = new CheckboxWrapper();
c = (CheckboxWrapper) AbsObjectWrapper.ConvertToWrapper(c, (CheckBox) Common.Sender(ba));
String key;
        key = BA.ObjectToString(c.getTag());
        if (_propctl.ContainsKey((Object)(key)) == false) return "";
        if (_propctl.Get((Object)(key)).equals(Common.Sender(ba)) == false) return "";
        _setprop(key, (Object)(newvalue));
        if (key.equals("shadow")) {
            // Defaults and the rebuild run only when the stored shadow flag now equals the new
            // state. Defaults are applied only when switching on.
            if (db._istrue(_target.Get((Object)("shadow"))) == newvalue) {
                if (newvalue) _shadowdefaults();
                _buildprops();
            }
        }
        return "";
    }

    public String _pcol_valuechanged(JFX.PaintWrapper value) throws Exception {
ColorPickerWrapper cp = new ColorPickerWrapper();
String key,col;
        if (_updatingprops) return "";
        cp = (ColorPickerWrapper) AbsObjectWrapper.ConvertToWrapper(cp, (ColorPicker) Common.Sender(ba));
        key = BA.ObjectToString(cp.getTag());
        if (_propctl.ContainsKey((Object)(key)) == false) return "";
        // Only the picker registered for this key is honoured, not a stale one from an earlier
        // build.
        if (_proppick.Get((Object)(key)).equals(Common.Sender(ba)) == false) return "";
        TextInputControlWrapper.TextFieldWrapper tf = new TextInputControlWrapper.TextFieldWrapper();
        tf = (TextInputControlWrapper.TextFieldWrapper)(AbsObjectWrapper.ConvertToWrapper(tf, (TextField)(_propctl.Get((Object)(key)))));
        if (tf.IsInitialized() == false) return "";
        col = ui._colourtohex(value);
        // The text field is left alone when it already holds the same colour.
        if (ui._samecolour(tf.getText(), col)) return "";
        tf.setText(col);
        return "";
    }

    public Object _pcolour(String key) throws Exception {
JavaObject r = new JavaObject();
        r = ui._newhbox(4);
        ui._align(r.getObject(),"CENTER_LEFT");
        TextInputControlWrapper.TextFieldWrapper tf = new TextInputControlWrapper.TextFieldWrapper();
        tf.Initialize(ba,"ptf");
        tf.setTag((Object)(key));
        tf.setText(_valstr(key));
        tf.setPromptText("none");
        ui._prefsize(tf.getObject(),80,-1);
        ColorPickerWrapper cp = new ColorPickerWrapper();
        cp.Initialize(ba,"pcol");
        cp.setTag((Object)(key));
        JavaObject sw = ui._colourswatch(cp,tf.getText());
        ui._add(r.getObject(),tf.getObject());
        ui._hgrow(tf.getObject());
        ui._add(r.getObject(),sw.getObject());
        // The text field holds the value. The picker and swatch are kept in their own maps under
        // the same key.
        _propctl.Put((Object)(key),tf.getObject());
        _proppick.Put((Object)(key),cp.getObject());
        _propswatch.Put((Object)(key),sw.getObject());
        return r.getObject();
    }

    public Object _pcombo(String key,List options,boolean allowcustom) throws Exception {
// Works on a copy, so inserting a custom value never changes the caller's list.
List opts = new List();
        opts.Initialize();
        opts.AddAll(options);
        ComboBoxWrapper cb = new ComboBoxWrapper();
        cb.Initialize(ba,"pcb");
        cb.setTag((Object)(key));
        String cur = _valstr(key);
        int sel = -1;
        for (int i = 0; i <= opts.getSize() - 1; i++) {
            String raw = BA.ObjectToString(opts.Get(i));
            String val = raw,label = raw;
            if (raw.contains("|")) {
                val = raw.substring(0, raw.indexOf("|"));
                label = raw.substring(raw.indexOf("|") + 1);
            }
            cb.getItems().Add(label);
            if (val.equalsIgnoreCase(cur)) sel = i;
        }
        // An unlisted current value is kept by inserting it at index 0 of both the items and opts,
        // so indices stay aligned. Example: cur "justify" with ["left|Left","center|Center"] gives
        // items ["justify","Left","Center"] and selects 0.
        if (sel == -1 && cur.equals("") == false && allowcustom) {
            cb.getItems().InsertAt(0,cur);
            opts.InsertAt(0,(Object)(cur));
            sel = 0;
        }
        // With no match and no custom entry, the first option is shown.
        if (sel == -1) sel = 0;
        cb.setSelectedIndex(sel);
        // Both maps are filled only after setSelectedIndex, so a change event raised by that
        // initial selection fails the _propopts check in _pcb_selectedindexchanged and writes
        // nothing.
        _propopts.Put((Object)(key),opts.getObject());
        _propctl.Put((Object)(key),cb.getObject());
        return cb.getObject();
    }

    // === Image editor: edit the chosen picture and save a copy to assets ===
    // Works on the file named in the field's textbox (a name found in the assets folder wins,
    // otherwise the text is taken as a path), then saves the result as a new
    // "<name>_edit_<timestamp>" file in assets and points the field at it.
    public String _pedit_click() throws Exception {
ButtonWrapper b = new ButtonWrapper();
b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(b, (Button) Common.Sender(ba));
String field;
TextInputControlWrapper.TextFieldWrapper tf;
String nm,path;
byte[] bytes;
imageeditor ed;
byte[] out;
String ext,stem;
        field = BA.ObjectToString(b.getTag());
        if (_propctl.ContainsKey((Object)(field)) == false) return "";
        tf = new TextInputControlWrapper.TextFieldWrapper();
        tf = (TextInputControlWrapper.TextFieldWrapper)(AbsObjectWrapper.ConvertToWrapper(tf, (TextField)(_propctl.Get((Object)(field)))));
        nm = tf.getText().trim();
        if (nm.equals("")) {
            main._toast("Choose an image first","");
            return "";
        }
        path = nm;
        // A name found in the assets folder wins over reading the text as a path.
        if (File.Exists(db._assetsdir,nm)) path = File.Combine(db._assetsdir,nm);
        if (File.Exists(File.GetFileParent(path),File.GetName(path)) == false) {
            main._toast("Image file not found: " + nm,"error");
            return "";
        }
        bytes = (byte[])(main._eng.RunMethod("fileBytes",new Object[]{(Object)(path)}));
        ed = new imageeditor();
        ed._initialize(ba);
        out = ed._show(main._mainform,bytes,0,0,"Edit image");
        if (out.length == 0) return "";
          //cancelled
        ext = ".jpg";
        // Byte 80 is ASCII 'P' at index 1 of the PNG signature. Any other output is saved as .jpg.
        if (out.length > 4 && out[1] == 80) ext = ".png";
          //PNG magic
        stem = File.GetName(path);
        if (stem.contains(".")) stem = stem.substring(0,stem.lastIndexOf("."));
        // Cuts an earlier edit suffix so repeated edits don't stack. "logo_edit_<ms>.png" edited
        // again becomes "logo_edit_<ms2>.png".
        if (stem.contains("_edit_")) stem = stem.substring(0,stem.indexOf("_edit_"));
        nm = stem + "_edit_" + BA.NumberToString(DateTime.getNow()) + ext;
        // Written into assets, so the field holds a bare name that the assets lookup above finds
        // first.
        File.WriteBytes(db._assetsdir,nm,out);
        tf.setText(nm);
          //point the field at the edited copy
        main._toast("Image updated","success");
        return "";
    }

}
