/*
 * Acts as the JavaFX entry point and the controller of the main window. start wraps the stage in a
 * Form and raises appstart, which prepares the data folder, database, native engine and shell,
 * then either resumes a session or shows the sign-in page. Almost all state is held in static
 * fields shared with the other modules. Pages are built lazily by name and driven through named
 * subs such as Activate, Deactivate, Title, Root and UnsavedText. Timers poll the engine for
 * speed, the upload queue, photo saving and card reads, and feed the top-bar pills and status-bar
 * lights.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.B4XViewWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.MenuItemWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.PaneWrapper;
import anywheresoftware.b4j.objects.ProgressIndicatorWrapper;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Extends Application only so that launch can create an instance and call start; every field and
 * every other method is static, so the instance itself carries nothing.
 */
public class main extends Application {
    public static main mostCurrent = new main();
    /**
     * The one BA context passed to every Initialize, raised event and CallSub in this class. Event
     * names such as nav_click, pm_action and the timer ticks are resolved against the subs it
     * loads in the static block.
     */
    public static BA ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.main", null);
    public static Common __c;
    public static JFX _fx;
    public static Form _mainform;
    public static String _app_version;
    public static String _app_build;
    public static String _app_copyright;
    public static String _app_author;
    public static String _app_website;
    public static String _app_support_email;
    /**
     * Handle to the native engine, bound to its class by InitializeStatic in _appstart. Every
     * engine call (speed checks, upload queue, card watch, photo saving, address lookup) goes
     * through RunMethod on this object.
     */
    public static JavaObject _eng;
    public static B4XViewWrapper.XUI _xui;
    public static String _appfolder;
    /**
     * The datasource object for the source the app works from. Extra datasource objects for other
     * source ids are cached in _sourceds by _datafor, keyed by source id, and that cache is
     * emptied by _reloadsources.
     */
    public static datasource _ds;
    public static progressbox _copybox;
    public static Map _sourceds;
    public static JavaObject _contenthost;
    public static PaneWrapper.ConcretePaneWrapper _overlay;
    public static LabelWrapper _toastlbl;
    public static Timer _toasttimer;
    /**
     * Page name to the JavaFX Button built by _addnav; _applyrole hides entries and _showpage
     * marks the active one with the nav-active class.
     */
    public static Map _navbtns;
    /**
     * Page name to icon name, read by _showpage to draw the badge next to the page title, falling
     * back to the dashboard icon.
     */
    public static Map _navicons;
    /**
     * Page name to the plain nav label, so _setnavbadge can rebuild the text with or without a
     * count suffix.
     */
    public static Map _navtexts;
    /**
     * Page name to accent colour, filled at the start of _buildshell and read through _pagecolour,
     * which falls back to a default when a name is missing.
     */
    public static Map _pagecolours;
    public static JavaObject _maincol;
    public static JavaObject _pagebadge;
    /**
     * The accent colour of the current page, written into the -bs-accent style variable of the
     * main column each time _showpage runs.
     */
    public static String _accent;
    public static boolean _darkmode;
    public static ButtonWrapper _btntheme;
    /**
     * Page objects keyed by page name, created on first use by _showpage, _holderspage or
     * _opendesigner. Broadcasts such as DownloadProgress and PartialRows reach only pages that are
     * already in this map.
     */
    public static Map _pages;
    public static LabelWrapper _lbltitle;
    public static LabelWrapper _lblsub;
    public static JavaObject _statusbar;
    public static JavaObject _statustip;
    public static LabelWrapper _lblstsource;
    public static LabelWrapper _lblstprinter;
    public static LabelWrapper _lblstuser;
    public static LabelWrapper _lblstpc;
    public static LabelWrapper _lblstversion;
    public static LabelWrapper _lblstclock;
    /**
     * Empty, amber or red, as last set by _showsync; _updatelights reads it to colour the upload
     * light.
     */
    public static String _synclevel;
    public static JavaObject _lightconn;
    public static JavaObject _lightdown;
    public static JavaObject _lightup;
    public static JavaObject _tipconn;
    public static JavaObject _tipdown;
    public static JavaObject _tipup;
    public static JavaObject _statusact;
    public static LabelWrapper _lblstact;
    public static LabelWrapper _lblstactdetail;
    public static ProgressIndicatorWrapper.ProgressBarWrapper _barstact;
    /**
     * Number of reads currently running, raised by _activitybegin and lowered by _activityend; any
     * value above zero makes the download light active and blinking.
     */
    public static int _actdown;
    /**
     * Number of writes currently running, kept the same way as _actdown and used for the upload
     * light.
     */
    public static int _actup;
    /**
     * Error text of the last finished read; while it is not empty the connection light is shown in
     * the error colour with this text in its tooltip.
     */
    public static String _acterror;
    public static boolean _syncuploading;
    public static Timer _blinktimer;
    public static boolean _blinkon;
    /**
     * True while the engine is still resolving the data source address; the sync timer then calls
     * _refreshsidefooter on each tick until the address is known.
     */
    public static boolean _statusaddrpending;
    /**
     * Uninitialized when no download is running. When initialized it holds the short, fraction and
     * detail or brief keys that _updateactivity shows in the status-bar activity row.
     */
    public static Map _downloadinfo;
    /**
     * Whether photo saving was running at the last check; compared with the new state to detect
     * the end of a run and to keep the upload light active.
     */
    public static boolean _photooptwas;
    public static Map _photooptinfo;
    /**
     * Name of the page shown in the content area, or empty when none is shown (before sign-in and
     * after sign-out).
     */
    public static String _currentpage;
    /**
     * Nesting count for the busy overlay. Card pop-ups, the account re-check and snapshot
     * refreshes are held back while it is above zero.
     */
    public static int _overlaycount;
    /**
     * Set by the self-test; while true, card reads are polled but no pop-up is shown. Sign-out
     * clears it.
     */
    public static boolean _testmode;
    public static String _testdialogaction;
    public static int _testdialogcount;
    public static String _testlastdialog;
    public static String _testlastdialogerror;
    public static String _lastencodeduid;
    public static String _lastencodedkey;
    public static String _lastspeedtext;
    public static Timer _cardwatchtimer;
    public static cardlookup _cardpopup;
    public static selftest _st;
    public static JavaObject _shellroot;
    public static pagelogin _loginpage;
    public static ButtonWrapper _btnprofile;
    public static ButtonWrapper _btnnet;
    public static JavaObject _netdot;
    public static JavaObject _nettip;
    public static JavaObject _profiletip;
    public static Timer _speedtimer;
    public static Timer _speedpoll;
    /**
     * Bytes per second at or above which the speed counts as good; read from settings in megabytes
     * per second by _speedlimit and passed to the engine.
     */
    public static double _greenbps;
    /**
     * Bytes per second at or above which the speed counts as slow rather than poor, read the same
     * way as _greenbps.
     */
    public static double _amberbps;
    /**
     * The last speed kind reported by the engine (green, amber, red or other), used by
     * _updatelights and to slow the account re-check.
     */
    public static String _speedlevel;
    /**
     * Consecutive speed-timer ticks spent at the red level; reset to zero on any other level.
     */
    public static int _redticks;
    /**
     * Cached list of speed targets built by _speedtargets; _speedcfgat holds the time it was
     * built, and setting that to zero forces a rebuild on the next check.
     */
    public static List _speedcfg;
    public static long _speedcfgat;
    public static boolean _pendingselftest;
    public static ButtonWrapper _btnsync;
    public static JavaObject _synctip;
    public static Timer _synctimer;
    /**
     * Last snapshot generation seen from the engine; a different value on a sync tick means the
     * source data changed and pages must refresh.
     */
    public static int _syncgen;
    /**
     * Count of sync-timer ticks since start, used to run slower jobs every 30th and every 10800th
     * tick.
     */
    public static int _syncticks;
    /**
     * Set just before the window is closed by code, so the close request handler lets that close
     * through instead of asking again.
     */
    public static boolean _closingnow;
    public static ButtonWrapper _btnupdate;
    public static ButtonWrapper _btnlicence;
    public static LabelWrapper _lbltoday;
    public static JavaObject _licencetip;
    public static JavaObject _updatetip;
    public static auth _auth;
    public static archive _archive;
    public static accesssync _accesssync;
    public static audit _audit;
    public static db _db;
    public static diag _diag;
    public static licence _licence;
    public static printerio _printerio;
    public static sharing _sharing;
    public static templateio _templateio;
    public static ui _ui;
    public static updates _updates;
    public static httputils2service _httputils2service;
    private static boolean processGlobalsRun;

    static {
        // Registers this class's subs with the BA context so that events raised by name can find
        // them.
        ba.loadHtSubs(main.class);
        // When the context's class name ends in ShellBA, the SHELL and CREATE events are raised to
        // it at once, before any field below is reset.
        if (ba.getClass().getName().endsWith("ShellBA")) {
            ba.raiseEvent2(null, true, "SHELL", false);
            ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.main", ba);
        }
        // This block runs after the two field initializers above, so these assignments reset every
        // other field to null, empty or zero; their working values are set later by
        // _process_globals.
        __c = null;
        _fx = null;
        _mainform = null;
        _app_version = "";
        _app_build = "";
        _app_copyright = "";
        _app_author = "";
        _app_website = "";
        _app_support_email = "";
        _eng = null;
        _xui = null;
        _appfolder = "";
        _ds = null;
        _copybox = null;
        _sourceds = null;
        _contenthost = null;
        _overlay = null;
        _toastlbl = null;
        _toasttimer = null;
        _navbtns = null;
        _navicons = null;
        _navtexts = null;
        _pagecolours = null;
        _maincol = null;
        _pagebadge = null;
        _accent = "";
        _darkmode = false;
        _btntheme = null;
        _pages = null;
        _lbltitle = null;
        _lblsub = null;
        _statusbar = null;
        _statustip = null;
        _lblstsource = null;
        _lblstprinter = null;
        _lblstuser = null;
        _lblstpc = null;
        _lblstversion = null;
        _lblstclock = null;
        _synclevel = "";
        _lightconn = null;
        _lightdown = null;
        _lightup = null;
        _tipconn = null;
        _tipdown = null;
        _tipup = null;
        _statusact = null;
        _lblstact = null;
        _lblstactdetail = null;
        _barstact = null;
        _actdown = 0;
        _actup = 0;
        _acterror = "";
        _syncuploading = false;
        _blinktimer = null;
        _blinkon = false;
        _statusaddrpending = false;
        _downloadinfo = null;
        _photooptwas = false;
        _photooptinfo = null;
        _currentpage = "";
        _overlaycount = 0;
        _testmode = false;
        _testdialogaction = "";
        _testdialogcount = 0;
        _testlastdialog = "";
        _testlastdialogerror = "";
        _lastencodeduid = "";
        _lastencodedkey = "";
        _lastspeedtext = "";
        _cardwatchtimer = null;
        _cardpopup = null;
        _st = null;
        _shellroot = null;
        _loginpage = null;
        _btnprofile = null;
        _btnnet = null;
        _netdot = null;
        _nettip = null;
        _profiletip = null;
        _speedtimer = null;
        _speedpoll = null;
        _greenbps = 0.0;
        _amberbps = 0.0;
        _speedlevel = "";
        _redticks = 0;
        _speedcfg = null;
        _speedcfgat = 0L;
        _pendingselftest = false;
        _btnsync = null;
        _synctip = null;
        _synctimer = null;
        _syncgen = 0;
        _syncticks = 0;
        _closingnow = false;
        _btnupdate = null;
        _btnlicence = null;
        _licencetip = null;
        _updatetip = null;
        _auth = null;
        _archive = null;
        _accesssync = null;
        _audit = null;
        _db = null;
        _diag = null;
        _licence = null;
        _printerio = null;
        _sharing = null;
        _templateio = null;
        _ui = null;
        _updates = null;
        _httputils2service = null;
    }

    /**
     * Returns the class object used as the target of CallSubDelayed, so delayed calls such as
     * RunSelfTest and ReportLastUpdate run a static sub of this class.
     */
    public static Class<?> getObject() {
        return main.class;
    }

    /**
     * launch makes JavaFX create an instance of this class and call start on its application
     * thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

    public void start(Stage stage) {
        try {
            // Turns off LCD sub-pixel text rendering in the Prism pipeline; set first so it is in
            // place before any node is drawn.
            System.setProperty("prism.lcdtext", "false");
            FxBA.application = this;
            // Scales layout by the primary screen's DPI before any view is built.
            Common.setDensity(Screen.getPrimary().getDpi());
            Common.LogDebug("Program started.");
            // Fills the static fields of this and every other module once; the Form created next
            // and the appstart handler depend on those values.
            initializeProcessGlobals();
            Form form = new Form();
            // The window opens at 1440 by 860; _appstart then sets the lower size limit to 1280 by
            // 760.
            form.initWithStage(ba, stage, 1440.0, 860.0);
            // Hands the form and the raw command-line arguments to _appstart, which scans them for
            // the self-test flag.
            ba.raiseEvent(null, "appstart", form, (String[]) getParameters().getRaw().toArray(new String[0]));
        } catch (Throwable e) {
            // Any failure during start-up is printed and ends the process with exit code 1 rather
            // than leaving a window half built.
            BA.printException(e, true);
            System.exit(1);
        }
    }

    /**
     * Marks the start of a read or write; _isup picks the counter. The lights update at once, so
     * the matching light turns active and starts blinking.
     */
    public static String _activitybegin(boolean _isup) throws Exception {
        if (_isup) {
            _actup++;
        } else {
            _actdown++;
        }
        _updatelights();
        return "";
    }

    /**
     * Counterpart of _activitybegin. A count never drops below zero: an extra end with _actup at 0
     * leaves it at 0. Only a read's end stores _errortext, so a read that ends with empty text
     * clears an earlier read error from the connection light.
     */
    public static String _activityend(boolean _isup, String _errortext) throws Exception {
        if (_isup) {
            _actup = (int) Common.Max(0, _actup - 1);
        } else {
            _actdown = (int) Common.Max(0, _actdown - 1);
        }
        if (!_isup) {
            _acterror = _errortext;
        }
        _updatelights();
        return "";
    }

    /**
     * Adds one item to a context menu. The event prefix pm routes its click to _pm_action, which
     * reads _id back from the tag; the icon is drawn at 16 pixels as the item's graphic.
     */
    public static String _addmenu(MenuItemWrapper.ContextMenuWrapper _cm, String _id, String _text, String _icon)
            throws Exception {
        MenuItemWrapper.ConcreteMenuItemWrapper _it = new MenuItemWrapper.ConcreteMenuItemWrapper();
        _it.Initialize(ba, _text, "pm");
        _it.setTag(_id);
        JavaObject _jo = ui._j(_it.getObject());
        _jo.RunMethod("setGraphic", new Object[]{ui._icon(_icon, 16.0).getObject()});
        _cm.getMenuItems().Add(_it.getObject());
        return "";
    }

    /**
     * Adds a plain SeparatorMenuItem, created through reflection with no arguments.
     */
    public static String _addmenusep(MenuItemWrapper.ContextMenuWrapper _cm) throws Exception {
        JavaObject _sp = new JavaObject();
        _sp.InitializeNewInstance("javafx.scene.control.SeparatorMenuItem", (Object[]) Common.Null);
        _cm.getMenuItems().Add(_sp.getObject());
        return "";
    }

    /**
     * Creates the sidebar button for one page and records it under the page name in three maps:
     * the button for _applyrole and _showpage, the icon for the page badge, and the text for
     * _setnavbadge. The nav prefix sends clicks to _nav_click, which opens the page named in the
     * tag. _pagecolours must already be filled, or every button gets the default colour.
     */
    public static String _addnav(JavaObject _box, String _page, String _text, String _icon) throws Exception {
        ButtonWrapper _b = new ButtonWrapper();
        _b.Initialize(ba, "nav");
        _b.setTag(_page);
        ui._btn(_b, _text, _icon, "nav-btn");
        // The -nav-c variable carries the page colour into the stylesheet for this button only.
        ui._style(_b.getObject(), "-nav-c: " + _pagecolour(_page) + ";");
        ui._maxwidthinfinite(_b.getObject());
        ui._add(_box.getObject(), _b.getObject());
        _navbtns.Put(_page, _b.getObject());
        _navicons.Put(_page, _icon);
        _navtexts.Put(_page, _text);
        return "";
    }

    /**
     * Brings every datasource bound to the archived source up to date: when rows were pulled back
     * they reload in full, otherwise only the archived table's site data is dropped from them.
     */
    public static String _afterarchive(int _sourceid, String _table, int _pulled) throws Exception {
        BA.IterableList group = _datasourcesof(_sourceid);
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            datasource _dx = (datasource) group.Get(index);
            if (_pulled > 0) {
                _dx._reload();
            } else {
                _dx._dropsite(_table);
            }
        }
        return "";
    }

    /**
     * Brings the datasources of a source up to date after a restore; nothing happens when no rows
     * were imported.
     */
    public static String _afterrestore(int _sourceid, int _imported, List _touched) throws Exception {
        if (_imported <= 0) {
            return "";
        }
        BA.IterableList group = _datasourcesof(_sourceid);
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            datasource _dx = (datasource) group.Get(index);
            // The fetched rows are added in place only when the touched list has exactly one more
            // entry than the import count; for example 3 imported with 4 touched adds them, while
            // 3 imported with 2 touched reloads instead.
            if (_touched.IsInitialized() && _touched.getSize() == _imported + 1) {
                _dx._addfetched(_touched);
            } else {
                _dx._reload();
            }
        }
        return "";
    }

    /**
     * Runs after a successful sign-in or a resumed session and switches from the sign-in page to
     * the shell. The role is applied before the first page is shown, so nav buttons the user can't
     * open are already hidden.
     */
    public static String _aftersignin() throws Exception {
        // The theme is applied again because _themechoice now reads the signed-in user's own key,
        // which can differ from the global choice used on the sign-in page.
        _applytheme(_themechoice());
        _loginpage._hide();
        _shellroot.RunMethod("setVisible", new Object[]{true});
        _applyrole();
        _refreshprofile();
        _updatetitle();
        // force a fresh open of the first page
        _currentpage = "";
        _showpage("dashboard");
        // Background work starts only here: the speed timer and first check, the card watcher, an
        // update check and sharing; _signoutnow stops the timers and the card watcher again.
        _startspeed();
        _startcardwatch();
        updates._checknow(false);
        sharing._start();
        // The welcome toast is skipped when there is a start-up or schema warning, so it does not
        // replace that error toast.
        if (db._startupwarning.equals("") && db._schemawarning.equals("")) {
            _toast("Signed in as " + auth._displayname(auth._user), "success");
        }
        // The flag comes from a --selftest argument in _appstart and is cleared here, so the test
        // is requested at most once per start.
        if (_pendingselftest) {
            _pendingselftest = false;
            if (auth._isadmin()) {
                // Delayed so the self-test starts after this sub has returned and the dashboard is
                // in place.
                Common.CallSubDelayed(ba, getObject(), "RunSelfTest");
            } else {
                _toast("The self-test needs an administrator account", "error");
            }
        }
        return "";
    }

    /**
     * Returns the main datasource first, then each cached source datasource that is not already in
     * the list, so each object appears once even if the same one is cached under several ids.
     */
    public static List _alldatasources() throws Exception {
        List _l = new List();
        _l.Initialize();
        _l.Add(_ds);
        BA.IterableList group = _sourceds.Values();
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            datasource _dx = (datasource) group.Get(index);
            if (_l.IndexOf(_dx) == -1) {
                _l.Add(_dx);
            }
        }
        return _l;
    }

    /**
     * Shows only the nav buttons the current role can open, then leaves the current page if the
     * role has lost access to it.
     */
    public static String _applyrole() throws Exception {
        BA.IterableList group = _navbtns.Keys();
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            String _k = BA.ObjectToString(group.Get(index));
            ButtonWrapper _b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(),
                    (Button) _navbtns.Get(_k));
            boolean _v = auth._canopen(_k);
            _b.setVisible(_v);
            // Making the hidden button unmanaged removes its space from the sidebar layout, so no
            // gap is left where it was.
            ui._j(_b.getObject()).RunMethod("setManaged", new Object[]{_v});
        }
        // the current page may no longer be open to this role
        if (!_currentpage.equals("") && !auth._canopen(_currentpage)) {
            _showpage("dashboard");
        }
        return "";
    }

    /**
     * Applies light, dark or system (the computer's own setting) by adding or removing the dark
     * stylesheet on the main form. Called before the shell exists, in which case only the
     * stylesheet and _darkmode change.
     */
    public static String _applytheme(String _choice) throws Exception {
        boolean _dark = _choice.equals("dark");
        if (_choice.equals("system")) {
            try {
                // If the engine cannot tell the system mode, light mode is used.
                _dark = BA.ObjectToBoolean(_eng.RunMethod("systemDarkMode", (Object[]) Common.Null));
            } catch (Exception e) {
                ba.setLastException(e);
                _dark = false;
            }
        }
        _darkmode = _dark;
        String _uri = File.GetUri(File.getDirAssets(), "dark.css");
        // The stylesheet's index decides both steps, so applying the same theme twice neither adds
        // a second copy nor removes a missing one.
        int _i = _mainform.getStylesheets().IndexOf(_uri);
        if (_dark && _i == -1) {
            _mainform.getStylesheets().Add(_uri);
        }
        if (!_dark && _i >= 0) {
            _mainform.getStylesheets().RemoveAt(_i);
        }
        // The theme button is only initialized once _buildshell has run; it then shows the icon
        // and hint for switching to the other mode.
        if (_btntheme.IsInitialized()) {
            ui._j(_btntheme.getObject()).RunMethod("setGraphic",
                    new Object[]{ui._icon(BA.ObjectToString(_dark ? "sun" : "moon"), 16.0).getObject()});
            _btntheme.setTooltipText(BA.ObjectToString(_dark ? "Switch to light mode" : "Switch to dark mode"));
        }
        return "";
    }

    /**
     * Start-up sequence for the window and all modules; the order matters because each step uses
     * what the steps before it set up. It ends by resuming a saved session or showing the sign-in
     * page.
     */
    public static String _appstart(Form _form, String[] _args) throws Exception {
        _app_copyright = "\u00a9 " + BA.NumberToString(DateTime.GetYear(DateTime.getNow()))
                + " Example Vendor Ltd. All rights reserved.";
        _mainform = _form;
        // A first title; _updatetitle later adds the shared-data folder and the signed-in name.
        _mainform.setTitle("Northwind ID Badge Designer " + _app_version + "  (build " + _app_build + ")");
        _mainform.getStylesheets().Add(File.GetUri(File.getDirAssets(), "app.css"));
        // The engine class is bound before its first call, which asks for the taskbar app id; an
        // empty id means none was set, and only a non-empty one is logged.
        _eng.InitializeStatic("garmedor.engine.Engine");
        String _appid = BA.ObjectToString(_eng.RunMethod("windowsAppId", new Object[]{"ExampleVendor.GarmeDor"}));
        if (!_appid.equals("")) {
            Common.LogImpl("065547", "Taskbar id: " + _appid, 0);
        }
        ui._setappicon(_mainform);
        // Keeps the window from shrinking below 1280 by 760, the size the shell layout is built
        // for.
        _mainform.SetWindowSizeLimits(1280.0, 760.0, 10000.0, 10000.0);
        ui._init();
        _eng.InitializeStatic("garmedor.engine.Engine");
        // The app folder is fixed before diagnostics start and before the engine's cache and
        // outbox paths are derived from it.
        _appfolder = _resolveappfolder();
        diag._start();
        // The engine's database cache folder is set before db._init opens the data.
        _eng.RunMethod("dbCacheDir", new Object[]{File.Combine(_appfolder, "cache")});
        db._init();
        sharing._init();
        audit._rec("App", "Started", "ID Badge Designer " + _app_version,
                "build " + _app_build + ", data folder " + db._datadir
                + BA.ObjectToString(db._shared ? " (shared)" : ""));
        _eng.RunMethod("setAssetsDir", new Object[]{db._assetsdir});
        // The upload queue file lives in this PC's app folder, so queued changes stay with this
        // computer even when the data folder is shared.
        _eng.RunMethod("outboxOpen", new Object[]{File.Combine(_appfolder, "outbox.db")});
        // Registering sync sources queries the sources table, so it must follow db._init.
        _registersyncsources();
        // stylesheet before the shell is built
        _applytheme(_themechoice());
        // The main datasource and the maps are initialized here because _buildshell fills the nav
        // map and _showpage fills the pages map.
        _ds._initialize(ba);
        _sourceds.Initialize();
        _navbtns.Initialize();
        _pages.Initialize();
        _buildshell();
        // Both speed timers are only created here, not enabled; _startspeed and _checkspeednow
        // enable them after sign-in.
        _speedtimer.Initialize(ba, "SpeedTimer", 30000L);
        _speedpoll.Initialize(ba, "SpeedPoll", 500L);
        // The current snapshot generation is recorded before the sync timer starts, so its first
        // tick does not mistake the existing data for a change.
        _syncgen = (int) BA.ObjectToNumber(_eng.RunMethod("dbSnapshotGen", (Object[]) Common.Null));
        // Runs every two seconds for the life of the app, signed in or not; _synctimer_tick
        // derives its slower schedules from this interval.
        _synctimer.Initialize(ba, "SyncTimer", 2000L);
        _synctimer.setEnabled(true);
        licence._init();
        _mainform.Show();
        _bringtofront();
        _setwindowsicon(_appid);
        // The self-test flag is matched case-insensitively, so --SelfTest also counts.
        for (String _arg : _args) {
            if (_arg.toLowerCase(Common.stringLocale).equals("--selftest")) {
                _pendingselftest = true;
            }
        }
        _updatetitle();
        if (!db._startupwarning.equals("")) {
            _toast(db._startupwarning, "error");
        }
        if (!db._schemawarning.equals("")) {
            // When both warnings exist, the second toast carries both texts joined by a line
            // break, since it replaces the first toast's text.
            _toast(db._startupwarning.equals("") ? db._schemawarning : db._startupwarning + "\n" + db._schemawarning, "error");
        }
        // A remembered session skips the sign-in page and goes straight to _aftersignin.
        if (auth._resumesession()) {
            _aftersignin();
        } else {
            _showlogin("");
        }
        // Reporting the last installed update is delayed until this start-up sub has finished.
        Common.CallSubDelayed(ba, getObject(), "ReportLastUpdate");
        return "";
    }

    /**
     * Runs every 450 ms while a light is busy; each tick flips between full and 0.3 opacity, so a
     * busy light completes one blink every 900 ms. Only lights that are currently active are
     * dimmed; _updatelights restores the others to full opacity.
     */
    public static String _blinktimer_tick() throws Exception {
        _blinkon = Common.Not(_blinkon);
        double _dim = 1.0;
        if (_blinkon) {
            _dim = 0.3;
        }
        if (_actdown > 0 || _downloadinfo.IsInitialized()) {
            _lightdown.RunMethod("setOpacity", new Object[]{_dim});
        }
        if (_actup > 0 || _photooptwas || _syncuploading) {
            _lightup.RunMethod("setOpacity", new Object[]{_dim});
        }
        return "";
    }

    /**
     * Starts the resumable sub that raises the window; this call returns at its first Sleep.
     */
    public static void _bringtofront() throws Exception {
        new ResumableSub_BringToFront(null).resume(ba, null);
    }

    /**
     * Builds the whole signed-in shell once, at start-up: a border pane with the sidebar on the
     * left, the top bar and content area in the centre and the status bar at the bottom. The
     * sign-in page, busy overlay and toast are then stacked above it in the form's root pane, in
     * that order, so a later node covers an earlier one.
     */
    public static String _buildshell() throws Exception {
        _navicons.Initialize();
        _navtexts.Initialize();
        // Each nav key maps to its accent colour; a key missing here gets the default colour from
        // _pagecolour.
        _pagecolours = Common.createMap(new Object[]{"dashboard", "#4F46E5", "cardholders", "#0369A1", "designer",
                "#7C3AED", "print", "#047857", "departments", "#B45309", "sites", "#1D4ED8", "printers", "#4D7C0F",
                "sources", "#0F766E", "log", "#C2410C", "archive", "#57534E", "users", "#BE185D", "settings", "#475569",
                "audit", "#B91C1C", "reports", "#0E7490", "sharing", "#7E22CE", "access", "#9F1239"});
        JavaObject _border = ui._newborder();
        JavaObject _side = ui._newvbox(2.0);
        ui._addclass(_side.getObject(), "sidebar");
        // The sidebar keeps a fixed 232-pixel width, so the nav labels do not get squeezed when
        // the window narrows.
        ui._prefsize(_side.getObject(), 232.0, -1.0);
        ui._minwidth(_side.getObject(), 232.0);
        JavaObject _brand = ui._newhbox(10.0);
        ui._addclass(_brand.getObject(), "brand");
        ImageViewWrapper _logo = new ImageViewWrapper();
        _logo.Initialize(ba, "");
        _logo.SetImage(JFX.LoadImage(File.getDirAssets(), "logo.png").getObject());
        ui._fitimageview(_logo, 34.0, 34.0);
        JavaObject _titles = ui._newvbox(0.0);
        ui._add(_titles.getObject(), ui._lbl("Northwind", "brand-title").getObject());
        ui._add(_titles.getObject(), ui._lbl("ID Badge Designer", "brand-sub").getObject());
        ui._add(_brand.getObject(), _logo.getObject());
        ui._add(_brand.getObject(), _titles.getObject());
        ui._add(_side.getObject(), _brand.getObject());
        // the nav list scrolls when the window is short
        JavaObject _nav = ui._newvbox(3.0);
        JavaObject _sidescroll = ui._newscroll(_nav.getObject());
        ui._addclass(_sidescroll.getObject(), "side-scroll");
        // No horizontal scroll bar; only vertical scrolling is allowed in the nav list.
        _sidescroll.RunMethod("setHbarPolicy",
                new Object[]{ui._enumvalue("javafx.scene.control.ScrollPane$ScrollBarPolicy", "NEVER")});
        // Keeps keyboard focus from stopping on the scroll pane itself when tabbing through the
        // nav buttons.
        _sidescroll.RunMethod("setFocusTraversable", new Object[]{false});
        ui._vgrow(_sidescroll.getObject());
        ui._add(_side.getObject(), _sidescroll.getObject());
        ui._add(_nav.getObject(), ui._lbl("WORKSPACE", "nav-section").getObject());
        // Nav buttons appear in call order, and each page key must match a name handled in the
        // switch of _showpage, or the button opens nothing.
        _addnav(_nav, "dashboard", "Dashboard", "dashboard");
        _addnav(_nav, "cardholders", "Cardholders", "people");
        _addnav(_nav, "designer", "Card designer", "design");
        _addnav(_nav, "print", "Print badges", "print");
        ui._add(_nav.getObject(), ui._lbl("MANAGE", "nav-section").getObject());
        _addnav(_nav, "departments", "Departments", "building");
        _addnav(_nav, "sites", "Sites", "pin");
        _addnav(_nav, "printers", "Printers", "card");
        _addnav(_nav, "sources", "Data sources", "database");
        _addnav(_nav, "sharing", "Sharing", "share");
        _addnav(_nav, "access", "Access control", "key");
        _addnav(_nav, "log", "Print history", "history");
        _addnav(_nav, "reports", "Reports", "chart");
        _addnav(_nav, "archive", "Archive", "folder");
        _addnav(_nav, "users", "Users", "shield");
        _addnav(_nav, "audit", "Audit log", "eye");
        _addnav(_nav, "settings", "Settings", "settings");
        // The main column is kept in _maincol so _showpage can set the accent colour on everything
        // inside it.
        _border.RunMethod("setLeft", new Object[]{_side.getObject()});

        JavaObject _col = ui._newvbox(0.0);
        _maincol = _col;
        JavaObject _topbar = ui._newhbox(12.0);
        ui._addclass(_topbar.getObject(), "topbar");
        ui._align(_topbar.getObject(), "CENTER_LEFT");
        // The page badge is emptied and refilled with the current page's icon by _showpage.
        _pagebadge = ui._newstack();
        ui._addclass(_pagebadge.getObject(), "page-badge");
        ui._add(_topbar.getObject(), _pagebadge.getObject());
        JavaObject _pagetitles = ui._newvbox(1.0);
        _lbltitle = ui._lbl("", "page-title");
        _lblsub = ui._lbl("", "page-sub");
        ui._add(_pagetitles.getObject(), _lbltitle.getObject());
        ui._add(_pagetitles.getObject(), _lblsub.getObject());
        ui._add(_topbar.getObject(), _pagetitles.getObject());
        ui._add(_topbar.getObject(), ui._spacer().getObject());
        // The date label is refreshed by _updatestatusclock whenever the minute changes, so it
        // rolls over at midnight.
        _lbltoday = ui._lbl(db._today(), "muted");
        ui._add(_topbar.getObject(), _lbltoday.getObject());
        // The themebtn prefix routes clicks to _themebtn_click; the icon follows _darkmode, which
        // _applytheme has already set.
        _btntheme.Initialize(ba, "themebtn");
        ui._iconbtn(_btntheme, BA.ObjectToString(_darkmode ? "sun" : "moon"),
                BA.ObjectToString(_darkmode ? "Switch to light mode" : "Switch to dark mode"));
        ui._add(_topbar.getObject(), _btntheme.getObject());

        // network speed pill
        _btnnet.Initialize(ba, "netbtn");
        // The netbtn prefix routes clicks to _netbtn_click; _showspeed replaces the placeholder
        // text and recolours the dot.
        ui._btn(_btnnet, "checking...", "", "net-pill");
        // A circle of radius 5 serves as the coloured status dot inside the pill.
        _netdot.InitializeNewInstance("javafx.scene.shape.Circle", new Object[]{5.0});
        _netdot.RunMethod("setFill", new Object[]{ui._hextocolour("#94A3B8").getObject()});
        ui._j(_btnnet.getObject()).RunMethod("setGraphic", new Object[]{_netdot.getObject()});
        _nettip.InitializeNewInstance("javafx.scene.control.Tooltip", new Object[]{"Network speed - checking..."});
        ui._j(_btnnet.getObject()).RunMethod("setTooltip", new Object[]{_nettip.getObject()});
        ui._add(_topbar.getObject(), _btnnet.getObject());

        // upload queue pill, hidden until something is waiting
        _btnsync.Initialize(ba, "syncbtn");
        // The syncbtn prefix routes clicks to _syncbtn_click; _showsync sets the text and shows or
        // hides the pill.
        ui._btn(_btnsync, "", "", "net-pill");
        _synctip.InitializeNewInstance("javafx.scene.control.Tooltip", new Object[]{""});
        ui._j(_btnsync.getObject()).RunMethod("setTooltip", new Object[]{_synctip.getObject()});
        _btnsync.setVisible(false);
        ui._j(_btnsync.getObject()).RunMethod("setManaged", new Object[]{false});
        ui._add(_topbar.getObject(), _btnsync.getObject());

        // The updatebtn prefix routes clicks to _updatebtn_click; _showupdatepill fills it in.
        // Hidden and unmanaged, it takes no room in the top bar until shown.
        _btnupdate.Initialize(ba, "updatebtn");
        ui._btn(_btnupdate, "", "download", "net-pill");
        _updatetip.InitializeNewInstance("javafx.scene.control.Tooltip", new Object[]{""});
        ui._j(_btnupdate.getObject()).RunMethod("setTooltip", new Object[]{_updatetip.getObject()});
        _btnupdate.setVisible(false);
        ui._j(_btnupdate.getObject()).RunMethod("setManaged", new Object[]{false});
        ui._add(_topbar.getObject(), _btnupdate.getObject());

        // The licencebtn prefix routes clicks to _licencebtn_click; _showlicencepill shows it when
        // the licence is missing or does not allow printing.
        _btnlicence.Initialize(ba, "licencebtn");
        ui._btn(_btnlicence, "", "key", "net-pill");
        _licencetip.InitializeNewInstance("javafx.scene.control.Tooltip", new Object[]{""});
        ui._j(_btnlicence.getObject()).RunMethod("setTooltip", new Object[]{_licencetip.getObject()});
        _btnlicence.setVisible(false);
        ui._j(_btnlicence.getObject()).RunMethod("setManaged", new Object[]{false});
        ui._add(_topbar.getObject(), _btnlicence.getObject());

        // The profile button's graphic and tooltip are filled in after sign-in by _refreshprofile;
        // the profilebtn prefix opens the menu built in _profilebtn_click.
        _btnprofile.Initialize(ba, "profilebtn");
        ui._btn(_btnprofile, "", "", "profile-btn");
        _profiletip.InitializeNewInstance("javafx.scene.control.Tooltip", new Object[]{""});
        ui._j(_btnprofile.getObject()).RunMethod("setTooltip", new Object[]{_profiletip.getObject()});
        ui._add(_topbar.getObject(), _btnprofile.getObject());
        // the date, buttons and pills keep their width; the page titles give way when space is short
        for (Object _n : ((javafx.scene.layout.Pane) _topbar.getObject()).getChildren()) {
            if (_n != _pagetitles.getObject()) {
                ui._noshrink(_n);
            }
        }
        ui._add(_col.getObject(), _topbar.getObject());

        // The stack pane that holds the current page's root node; _showpage clears it and adds the
        // new page.
        _contenthost = ui._newstack();
        ui._addclass(_contenthost.getObject(), "page-content");
        ui._align(_contenthost.getObject(), "TOP_LEFT");
        ui._add(_col.getObject(), _contenthost.getObject());
        ui._vgrow(_contenthost.getObject());
        // the content area can shrink and clips pages to its bounds
        double _zero = 0.0;
        _contenthost.RunMethod("setMinHeight", new Object[]{_zero});
        _contenthost.RunMethod("setMinWidth", new Object[]{_zero});
        // A rectangle whose width and height are bound to the content host's size, so the clip
        // follows every resize and content is never drawn outside the host.
        JavaObject _cliprect = new JavaObject();
        _cliprect.InitializeNewInstance("javafx.scene.shape.Rectangle", (Object[]) Common.Null);
        _cliprect.RunMethodJO("widthProperty", (Object[]) Common.Null)
                .RunMethod("bind",
                new Object[]{_contenthost.RunMethodJO("widthProperty", (Object[]) Common.Null).getObject()});
        _cliprect.RunMethodJO("heightProperty", (Object[]) Common.Null)
                .RunMethod("bind",
                new Object[]{_contenthost.RunMethodJO("heightProperty", (Object[]) Common.Null).getObject()});
        _contenthost.RunMethod("setClip", new Object[]{_cliprect.getObject()});
        _border.RunMethod("setCenter", new Object[]{_col.getObject()});
        _border.RunMethod("setBottom", new Object[]{_buildstatusbar().getObject()});
        // The border goes into the root pane first and is anchored on all sides to fill the
        // window.
        _mainform.getRootPane().AddNode((Node) _border.getObject(), 0.0, 0.0, 1380.0, 860.0);
        ui._anchor(_border.getObject(), 0.0, 0.0, 0.0, 0.0);
        // The shell stays hidden until _aftersignin makes it visible; _showlogin hides it again.
        _shellroot = _border;
        _shellroot.RunMethod("setVisible", new Object[]{false});

        // The sign-in page is added after the shell, so it covers the shell when both are visible.
        _loginpage._initialize(ba);
        JavaObject _loginroot = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _loginpage._root());
        _mainform.getRootPane().AddNode((Node) _loginroot.getObject(), 0.0, 0.0, 1380.0, 860.0);
        ui._anchor(_loginroot.getObject(), 0.0, 0.0, 0.0, 0.0);

        // shared busy overlay
        _overlay.Initialize(ba, "");
        ui._addclass(_overlay.getObject(), "overlay");
        // Hidden until _setoverlay raises the count above zero.
        _overlay.setVisible(false);
        _mainform.getRootPane().AddNode(_overlay.getObject(), 0.0, 0.0, 1380.0, 860.0);
        ui._anchor(_overlay.getObject(), 0.0, 0.0, 0.0, 0.0);
        // The toast label is added last, so it shows above the overlay; it is anchored by offsets
        // only and keeps its own size.
        _toastlbl = ui._lbl("", "toast");
        _toastlbl.setVisible(false);
        _mainform.getRootPane().AddNode(_toastlbl.getObject(), 0.0, 0.0, -1.0, -1.0);
        ui._anchor(_toastlbl.getObject(), -1.0, -1.0, 24.0, 52.0);
        // Each toast stays visible for 2.8 seconds; _toast restarts this timer.
        _toasttimer.Initialize(ba, "ToastTimer", 2800L);
        // The status bar exists at this point, so the source and printer labels can be filled.
        _refreshsidefooter();
        return "";
    }

    /**
     * Builds the status bar left to right: three lights, the data source, a hidden activity row,
     * the printer, a spacer, then user, PC name, version and clock. _statusbar is assigned first
     * because _statusitem appends straight into it.
     */
    public static JavaObject _buildstatusbar() throws Exception {
        _statusbar = ui._newhbox(0.0);
        ui._addclass(_statusbar.getObject(), "statusbar");
        // one light each for connection, download and upload
        JavaObject _lights = ui._newhbox(2.0);
        ui._addclass(_lights.getObject(), "statusbar-lights");
        // The lights are created in this order: connection, download and upload, each with its own
        // tooltip.
        _lightconn = _statuslight(_lights);
        _tipconn = _lighttip(_lights, _lightconn);
        _lightdown = _statuslight(_lights);
        _tipdown = _lighttip(_lights, _lightdown);
        _lightup = _statuslight(_lights);
        _tipup = _lighttip(_lights, _lightup);
        ui._add(_statusbar.getObject(), _lights.getObject());
        // The source label gets its own tooltip object, kept in _statustip, which
        // _refreshsidefooter later rewrites.
        _lblstsource = _statusitem("database", false);
        _statustip.InitializeNewInstance("javafx.scene.control.Tooltip", new Object[]{""});
        ui._j(_lblstsource.getObject()).RunMethod("setTooltip", new Object[]{_statustip.getObject()});

        // activity row, shown only while something is running
        _statusact = ui._newhbox(8.0);
        ui._addclass(_statusact.getObject(), "statusbar-act");
        // A separator region opens the activity row, so it stays apart from the source label.
        JavaObject _sep = new JavaObject();
        _sep.InitializeNewInstance("javafx.scene.layout.Region", (Object[]) Common.Null);
        ui._addclass(_sep.getObject(), "statusbar-sep");
        ui._add(_statusact.getObject(), _sep.getObject());
        _lblstact = ui._lbl("", "statusbar-item statusbar-act-head");
        ui._j(_lblstact.getObject()).RunMethod("setGraphic", new Object[]{ui._icon("download", 13.0).getObject()});
        ui._add(_statusact.getObject(), _lblstact.getObject());
        // The progress bar takes the fraction from the download or photo-saving info; a value of
        // -1 puts it in the indeterminate state.
        _barstact.Initialize(ba, "");
        ui._addclass(_barstact.getObject(), "statusbar-bar");
        ui._prefsize(_barstact.getObject(), 110.0, -1.0);
        ui._add(_statusact.getObject(), _barstact.getObject());
        _lblstactdetail = ui._lbl("", "statusbar-item");
        ui._add(_statusact.getObject(), _lblstactdetail.getObject());
        _statusact.RunMethod("setVisible", new Object[]{false});
        _statusact.RunMethod("setManaged", new Object[]{false});
        ui._add(_statusbar.getObject(), _statusact.getObject());

        _lblstprinter = _statusitem("printer", false);
        ui._tooltip(_lblstprinter.getObject(), "The default printer (Printers)");
        // The spacer takes up the free width, pushing the user, PC, version and clock items to the
        // right end.
        ui._add(_statusbar.getObject(), ui._spacer().getObject());
        // The user item is created muted, so no separator is placed between it and the spacer.
        _lblstuser = _statusitem("user", true);
        _lblstpc = _statusitem("monitor", false);
        String _pcname = db._pcname();
        // Falls back to the text This PC when the computer's name is empty.
        _lblstpc.setText(BA.ObjectToString(_pcname.equals("") ? "This PC" : _pcname));
        ui._tooltip(_lblstpc.getObject(), "This computer's name");
        _lblstversion = _statusitem("info", false);
        _lblstversion.setText("Version " + _app_version + " (build " + _app_build + ")");
        _lblstclock = _statusitem("clock", false);
        JavaObject _region = new JavaObject();
        _region.InitializeStatic("javafx.scene.layout.Region");
        // Setting the minimum width to USE_PREF_SIZE keeps these labels at their full text width
        // instead of truncating them when the bar is short of space.
        double _usepref = BA.ObjectToNumber(_region.GetField("USE_PREF_SIZE"));
        for (LabelWrapper _lb : new LabelWrapper[]{_lblstuser, _lblstpc, _lblstversion, _lblstclock, _lblstact,
                _lblstsource}) {
            ui._j(_lb.getObject()).RunMethod("setMinWidth", new Object[]{_usepref});
        }
        // The source label alone is capped at 360 pixels, since a long address could otherwise
        // push the other items out.
        double _maxwidth = 360.0;
        ui._j(_lblstsource.getObject()).RunMethod("setMaxWidth", new Object[]{_maxwidth});
        _updatestatusclock();
        // The blink timer is only created here; _updatelights enables it while a light is busy.
        _blinktimer.Initialize(ba, "BlinkTimer", 450L);
        _updatelights();
        return _statusbar;
    }

    /**
     * Polls the engine's card watcher every 300 ms; an empty result means no new card. Reads that
     * arrive during the self-test or while the overlay is up are consumed without a pop-up.
     */
    public static String _cardwatchtimer_tick() throws Exception {
        String _json = BA.ObjectToString(_eng.RunMethod("nfcWatchPoll", (Object[]) Common.Null));
        if (_json.equals("")) {
            return "";
        }
        if (!_testmode && _overlaycount <= 0) {
            // The pop-up is created on the first card read and reused after that.
            if (!_cardpopup.IsInitialized()) {
                _cardpopup._initialize(ba);
            }
            _cardpopup._showcard(db._parsejson(_json));
            return "";
        }
        return "";
    }

    /**
     * Asks for the current password and the new one twice, and keeps the dialog open with an error
     * until the change succeeds or the user cancels.
     */
    public static String _changemypassword() throws Exception {
        dialog _d = new dialog();
        _d._initialize(ba, "Change password", "At least " + BA.NumberToString(auth._min_password) + " characters",
                480.0);
        _d._addpassword("current", "Current password", "", false);
        _d._addpassword("new1", "New password", "", false);
        _d._addpassword("new2", "Repeat new password", "", false);
        _d._setsavebutton("Change password", "key", false);
        String _err;
        // An uninitialized result means the dialog was cancelled and ends the loop; otherwise it
        // is shown again with the error from this round.
        for (Map _r = _d._show(); _r.IsInitialized(); _r = _d._showwitherror(_err)) {
            String _new1 = BA.ObjectToString(_r.Get("new1"));
            String _new2 = BA.ObjectToString(_r.Get("new2"));
            // A mismatch is reported without calling auth, so the current password is only checked
            // when both new entries agree.
            if (!_new1.equals(_new2)) {
                _err = "The two new passwords are different.";
            } else {
                _err = auth._changeownpassword(BA.ObjectToString(_r.Get("current")), _new1);
            }
            if (_err.equals("")) {
                _toast("Password changed", "success");
                return "";
            }
        }
        return "";
    }

    /**
     * Reads the engine's photo-saving status each sync tick. While a run is going on it prepares
     * the activity-row text; on the first tick after a run ends it reports the result once,
     * through toasts and the audit log.
     */
    public static String _checkphotosaving() throws Exception {
        try {
            List _s = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    (java.util.List) _eng.RunMethod("photoOptStatus", (Object[]) Common.Null));
            // Status positions: 0 running, 1 done, 2 photo count, 3 made smaller, 4 changed
            // meanwhile, 5 failed, 6 bytes saved, 7 source name, 8 error text.
            boolean _running = BA.ObjectToBoolean(_s.Get(0));
            int _done = (int) BA.ObjectToNumber(_s.Get(1));
            int _photos = (int) BA.ObjectToNumber(_s.Get(2));
            long _pbytes = BA.ObjectToLongNumber(_s.Get(6));
            if (_running) {
                // -1 means no photos counted yet
                double _frac = -1.0;
                // For example 30 done of 120 photos gives a fraction of 0.25 for the progress bar.
                if (_photos > 0) {
                    _frac = (double) _done / _photos;
                }
                _photooptinfo = Common.createMap(new Object[]{"short",
                        "Saving smaller photos to " + BA.ObjectToString(_s.Get(7)), "fraction", _frac, "detail",
                        Common.NumberFormat2(_done, 1, 0, 0, true) + " of " + Common.NumberFormat2(_photos, 1, 0, 0, true)
                        + " - " + _mbtext(_pbytes) + " less to download"});
            } else if (_photooptwas) {
                // Reached on only one tick per run, because _photooptwas is still true here and is
                // set to false just below.
                int _pmade = (int) BA.ObjectToNumber(_s.Get(3));
                int _pmiss = (int) BA.ObjectToNumber(_s.Get(4));
                int _perr = (int) BA.ObjectToNumber(_s.Get(5));
                String _err = BA.ObjectToString(_s.Get(8));
                if (_pmade > 0) {
                    _toast(Common.NumberFormat2(_pmade, 1, 0, 0, true) + " photos in " + BA.ObjectToString(_s.Get(7))
                            + " are smaller now - " + _mbtext(_pbytes) + " less to download", "success");
                }
                // The error toast is shown only when no photo was made smaller; a partly
                // successful run reports its success instead.
                if (_pmade == 0 && !_err.equals("")) {
                    _toast("The smaller photos could not be saved to " + BA.ObjectToString(_s.Get(7)) + ": " + _err,
                            "error");
                }
                audit._rec("Data sources", "Photos made smaller", BA.ObjectToString(_s.Get(7)),
                        BA.NumberToString(_pmade) + " photo(s) replaced by smaller copies (" + _mbtext(_pbytes) + " less), "
                        + BA.NumberToString(_pmiss) + " changed meanwhile (left as they were), " + BA.NumberToString(_perr)
                        + " failed" + BA.ObjectToString(!_err.equals("") ? " - " + _err : ""));
            }
            // The upload light is redrawn only when the running state actually changes.
            if (_running != _photooptwas) {
                _photooptwas = _running;
                _updatelights();
            }
            _updateactivity();
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("02621467", "Photo saving: " + Common.LastException(ba).getMessage(), 0);
        }
        return "";
    }

    /**
     * Starts a speed check in the engine for signed-in users and turns on the poll that collects
     * its result. Failures are only logged.
     */
    public static String _checkspeednow() throws Exception {
        if (!auth._signedin()) {
            return "";
        }
        try {
            // re-read the limits and targets at most every five minutes
            if (!_speedcfg.IsInitialized() || DateTime.getNow() - _speedcfgat > 5L * 60000L) {
                _greenbps = _speedlimit("SpeedGreenMBs", 5.0);
                _amberbps = _speedlimit("SpeedAmberMBs", 0.5);
                _speedcfg = _speedtargets();
                _speedcfgat = DateTime.getNow();
            }
            // The thresholds travel with each request, so a change in settings takes effect once
            // the cached values are re-read.
            _eng.RunMethod("speedStart", new Object[]{_speedcfg.getObject(), _greenbps, _amberbps});
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("05898251", "Speed check: " + Common.LastException(ba).getMessage(), 0);
        }
        // The poll is enabled even when starting the check failed; its first tick then reads
        // whatever result the engine has and stops itself.
        _speedpoll.setEnabled(true);
        return "";
    }

    /**
     * Copies this PC's data from the old folder to the new one, but only when the new folder holds
     * no data yet and the old one does. Nothing is deleted from the old folder.
     */
    public static String _copyolddata(String _olddir, String _newdir) throws Exception {
        // this PC already has its own data
        if (File.Exists(_newdir, "local.json") || File.Exists(_newdir, "garmedor.db")) {
            return "";
        }
        // Nothing to copy when the old folder has neither the settings file nor the database.
        if (!File.Exists(_olddir, "local.json") && !File.Exists(_olddir, "garmedor.db")) {
            return "";
        }
        try {
            // The database's write-ahead log is copied with it when present.
            for (String _f : new String[]{"local.json", "garmedor.db", "garmedor.db-wal"}) {
                if (File.Exists(_olddir, _f)) {
                    File.Copy(_olddir, _f, _newdir, _f);
                }
            }
            // Only files directly in the assets folder are copied; subfolders inside it are
            // skipped.
            if (File.IsDirectory(_olddir, "assets")) {
                String _olda = File.Combine(_olddir, "assets");
                File.MakeDir(_newdir, "assets");
                BA.IterableList _members = File.ListFiles(_olda);
                int _size = _members.getSize();
                for (int _i = 0; _i < _size; _i++) {
                    String _m = BA.ObjectToString(_members.Get(_i));
                    if (!File.IsDirectory(_olda, _m)) {
                        File.Copy(_olda, _m, File.Combine(_newdir, "assets"), _m);
                    }
                }
            }
            Common.LogImpl("0393230", "ID Badge Designer: this PC's data copied from " + _olddir + " to " + _newdir, 0);
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("0393232",
                    "ID Badge Designer: this PC's data not copied from " + _olddir + ": "
                    + Common.LastException(ba).getMessage(), 0);
        }
        return "";
    }

    /**
     * Returns the datasource for a source id. An id of zero or below, the main source's own id, or
     * an id with no row in the sources table all give the main datasource; any other id gets one
     * cached datasource, created on first request.
     */
    public static datasource _datafor(int _sourceid) throws Exception {
        if (_sourceid > 0 && _sourceid != _ds._sourceid()) {
            if (_sourceds.ContainsKey(_sourceid)) {
                return (datasource) _sourceds.Get(_sourceid);
            }
            if (db._sourcebyid(_sourceid).getSize() == 0) {
                return _ds;
            }
            datasource _dx = new datasource();
            _dx._initialize(ba);
            _dx._usesource(_sourceid);
            _sourceds.Put(_sourceid, _dx);
            return _dx;
        }
        return _ds;
    }

    /**
     * Returns every loaded datasource bound to a source id, the main one first when it matches,
     * with no object listed twice; the list is empty when none is loaded.
     */
    public static List _datasourcesof(int _sourceid) throws Exception {
        List _l = new List();
        _l.Initialize();
        if (_ds._sourceid() == _sourceid) {
            _l.Add(_ds);
        }
        BA.IterableList group = _sourceds.Values();
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            datasource _dx = (datasource) group.Get(index);
            if (_dx._sourceid() == _sourceid && _l.IndexOf(_dx) == -1) {
                _l.Add(_dx);
            }
        }
        return _l;
    }

    /**
     * Lets the signed-in user change their name, initials colour and picture; nothing happens when
     * the user record is not found or the dialog is cancelled. _profilechanged then redraws
     * everything that shows the profile.
     */
    public static String _editmyprofile() throws Exception {
        Map _u = auth._userbyid(auth._userid());
        if (_u.getSize() == 0) {
            return "";
        }
        dialog _d = new dialog();
        _d._initialize(ba, "My profile", db._currentuser() + "  -  " + auth._rolename(auth._role()), 560.0);
        _d._addphoto("avatar", "Profile picture", auth._avatar(auth._userid()));
        _d._addtext("full_name", "Your name", _u.Get("full_name"), true, true);
        _d._addcolour("colour", "Initials colour (when there is no picture)", db._nz(_u.Get("colour")), true);
        Map _r = _d._show();
        if (!_r.IsInitialized()) {
            return "";
        }
        auth._saveownprofile(BA.ObjectToString(_r.Get("full_name")), BA.ObjectToString(_r.Get("colour")),
                _r.Get("avatar"));
        _profilechanged();
        _toast("Profile saved", "success");
        return "";
    }

    /**
     * Starts the resumable sub that waits for queued uploads and then closes the window.
     */
    public static void _flushthenclose() throws Exception {
        new ResumableSub_FlushThenClose(null).resume(ba, null);
    }

    public static void _complete(boolean _success) throws Exception {}

    /**
     * Returns the page object for a name, or Null when that page has not been built yet.
     */
    public static Object _getpage(String _name) throws Exception {
        if (!_pages.ContainsKey(_name)) {
            return Common.Null;
        }
        return _pages.Get(_name);
    }

    public static String _hidecardpopup() throws Exception {
        if (_cardpopup.IsInitialized()) {
            _cardpopup._hide();
        }
        return "";
    }

    /**
     * Returns the cardholders page, building and storing it without showing it when it does not
     * exist yet.
     */
    public static pageholders _holderspage() throws Exception {
        if (!_pages.ContainsKey("cardholders")) {
            pageholders _p = new pageholders();
            _p._initialize(ba);
            _pages.Put("cardholders", _p);
        }
        return (pageholders) _pages.Get("cardholders");
    }

    public static String _licencebtn_click() throws Exception {
        licence._showdialog();
        return "";
    }

    /**
     * Wraps a light in a stack pane, adds it to the parent and installs a fresh empty tooltip on
     * the pane. Returns the tooltip so its text can be changed later.
     */
    public static JavaObject _lighttip(JavaObject _parent, JavaObject _light) throws Exception {
        // the box gives the small light a larger hover area
        JavaObject _box = ui._newstack();
        ui._addclass(_box.getObject(), "status-light-box");
        ui._add(_box.getObject(), _light.getObject());
        ui._add(_parent.getObject(), _box.getObject());
        JavaObject _tip = new JavaObject();
        _tip.InitializeNewInstance("javafx.scene.control.Tooltip", new Object[]{""});
        JavaObject _tooltipclass = new JavaObject();
        _tooltipclass.InitializeStatic("javafx.scene.control.Tooltip");
        _tooltipclass.RunMethod("install", new Object[]{_box.getObject(), _tip.getObject()});
        return _tip;
    }

    /**
     * Runs after the window has closed: records the close in the audit log with the number of
     * changes still queued, then closes the camera and the speed checker.
     */
    public static String _mainform_closed() throws Exception {
        int _left = _outboxwaiting();
        audit._rec("App", "Closed", "ID Badge Designer " + _app_version,
                BA.ObjectToString(_left > 0 ? BA.NumberToString(_left) + " change(s) still queued on this PC" : ""));
        _eng.RunMethod("cameraClose", (Object[]) Common.Null);
        _eng.RunMethod("speedClose", (Object[]) Common.Null);
        try {
            // a downloaded update installs when the app closes
            if (updates._state.equals("ready") && !updates._launched) {
                // Installs a downloaded update that has not been launched yet; a failure is only
                // logged so closing can finish.
                updates._install(false);
            }
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("01835017", "Update at close: " + Common.LastException(ba).getMessage(), 0);
        }
        return "";
    }

    /**
     * Decides whether a close request may go ahead. Unsaved pages are handled first; queued
     * uploads then hold the window open while _flushthenclose waits for them.
     */
    public static String _mainform_closerequest(NodeWrapper.ConcreteEventWrapper _eventdata) throws Exception {
        // Set just before a close made by code, so that close is let through without asking again.
        if (_closingnow) {
            return "";
        }
        // When the unsaved-changes check says no, it has already consumed the event, so the window
        // stays open.
        if (auth._signedin() && !_pagesreadytoclose(_eventdata)) {
            return "";
        }
        // With nothing queued the event is left alone and the window closes at once.
        if (_outboxwaiting() > 0) {
            _eventdata.Consume();
            _flushthenclose();
        }
        return "";
    }

    /**
     * Forwards a window resize to the designer page only while it is the page on screen; the call
     * is delayed until the current event has finished.
     */
    public static String _mainform_resize(double _width, double _height) throws Exception {
        if (_currentpage.equals("designer") && _pages.ContainsKey("designer")) {
            Common.CallSubDelayed(ba, _pages.Get("designer"), "OnResize");
        }
        return "";
    }

    /**
     * Formats a done and total byte pair in the unit chosen by the total. For example 5,000,000 of
     * 20,000,000 bytes: the total is at least 10,485,760, so both are shown in whole megabytes as
     * 5 / 19 MB.
     */
    public static String _mbpair(double _doneb, double _totalb) throws Exception {
        if (_totalb >= 1.073741824E09) {
            return Common.NumberFormat2(_doneb / 1.073741824E09, 1, 1, 1, false) + " / "
                    + Common.NumberFormat2(_totalb / 1.073741824E09, 1, 1, 1, false) + " GB";
        }
        // From 10 MiB up, megabytes are shown without decimals; between 1 MiB and 10 MiB with one
        // decimal.
        if (_totalb >= 1.048576E07) {
            return Common.NumberFormat2(_doneb / 1.048576E06, 1, 0, 0, true) + " / "
                    + Common.NumberFormat2(_totalb / 1.048576E06, 1, 0, 0, true) + " MB";
        }
        if (_totalb >= 1.048576E06) {
            return Common.NumberFormat2(_doneb / 1.048576E06, 1, 1, 1, false) + " / "
                    + Common.NumberFormat2(_totalb / 1.048576E06, 1, 1, 1, false) + " MB";
        }
        // Below 1 MiB the pair is shown in whole kilobytes, e.g. 512,000 of 900,000 bytes gives
        // 500 / 879 KB.
        return Common.NumberFormat2(_doneb / 1024.0, 1, 0, 0, true) + " / "
                + Common.NumberFormat2(_totalb / 1024.0, 1, 0, 0, true) + " KB";
    }

    /**
     * Formats one byte count with the same thresholds as _mbpair; for example 1,500,000 bytes lies
     * between 1 MiB and 10 MiB and gives 1.4 MB.
     */
    public static String _mbtext(double _b) throws Exception {
        if (_b >= 1.073741824E09) {
            return Common.NumberFormat2(_b / 1.073741824E09, 1, 1, 1, false) + " GB";
        }
        if (_b >= 1.048576E07) {
            return Common.NumberFormat2(_b / 1.048576E06, 1, 0, 0, true) + " MB";
        }
        if (_b >= 1.048576E06) {
            return Common.NumberFormat2(_b / 1.048576E06, 1, 1, 1, false) + " MB";
        }
        // A negative count is shown as 0 KB.
        return Common.NumberFormat2(Common.Max(0.0, _b) / 1024.0, 1, 0, 0, true) + " KB";
    }

    /**
     * Opens the page whose name is stored in the clicked nav button's tag.
     */
    public static String _nav_click() throws Exception {
        ButtonWrapper _b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(),
                (Button) Common.Sender(ba));
        _showpage(BA.ObjectToString(_b.getTag()));
        return "";
    }

    /**
     * Zeroing the config time makes the next check re-read the thresholds and targets before
     * starting.
     */
    public static String _netbtn_click() throws Exception {
        _toast("Checking the connection...", "");
        _speedcfgat = 0L;
        _checkspeednow();
        return "";
    }

    /**
     * Opens the cardholders page and asks it to focus one record; an empty key does nothing.
     */
    public static String _opencardholder(String _key) throws Exception {
        if (_key.equals("")) {
            return "";
        }
        _showpage("cardholders");
        // _showpage refuses pages the role can't open, so the current page is checked before
        // calling the page.
        if (!_currentpage.equals("cardholders")) {
            return "";
        }
        Common.CallSubNew2(ba, _pages.Get("cardholders"), "FocusKey", _key);
        return "";
    }

    /**
     * Opens the designer with a request map, provided the role allows it.
     */
    public static String _opendesigner(Map _request) throws Exception {
        if (!auth._canopen("designer")) {
            _toast("Your account can't open the Card designer", "error");
            return "";
        }
        if (!_pages.ContainsKey("designer")) {
            pagedesigner _p = new pagedesigner();
            _p._initialize(ba);
            _pages.Put("designer", _p);
        }
        // PrepareOpen is called before _showpage so the request is in place when the page's
        // Activate runs.
        Common.CallSubNew2(ba, _pages.Get("designer"), "PrepareOpen", _request);
        _showpage("designer");
        return "";
    }

    /**
     * Returns the number of changes waiting in the upload queue, taken from position 0 of the
     * engine's status list. Any error counts as zero, so closing does not wait on a queue that
     * can't be read.
     */
    public static int _outboxwaiting() throws Exception {
        try {
            List _s = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    (java.util.List) _eng.RunMethod("outboxStatus", (Object[]) Common.Null));
            return (int) BA.ObjectToNumber(_s.Get(0));
        } catch (Exception e) {
            ba.setLastException(e);
            return 0;
        }
    }

    /**
     * Returns the page's accent colour, or the default colour before _buildshell has filled the
     * map or for a name missing from it.
     */
    public static String _pagecolour(String _page) throws Exception {
        if (!_pagecolours.IsInitialized()) {
            return "#2563EB";
        }
        return BA.ObjectToString(_pagecolours.GetDefault(_page, "#2563EB"));
    }

    /**
     * Returns true when closing may go on. Lists each page with unsaved work and asks to save,
     * discard or cancel; cancel, or any page that fails to save, consumes the event and returns
     * false.
     */
    public static boolean _pagesreadytoclose(NodeWrapper.ConcreteEventWrapper _eventdata) throws Exception {
        List _pg = _unsavedpages();
        if (_pg.getSize() == 0) {
            return true;
        }
        StringBuilderWrapper _text = new StringBuilderWrapper();
        _text.Initialize();
        BA.IterableList group = _pg;
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            String _p = BA.ObjectToString(group.Get(index));
            // Each unsaved page is called for its description, which becomes one line of the
            // dialog text.
            String _r = BA.ObjectToString(Common.CallSubNew(ba, _pages.Get(_p), "UnsavedText"));
            _text.Append("\n").Append("  -  ").Append(_r);
        }
        dialog _d = new dialog();
        _d._initialize(ba, "Save changes before closing?", "", 480.0);
        _d._addfooterbutton("discard", "Don't save", "", "btn-ghost");
        // The choice is cancel, discard (the extra footer button), or the save button's result.
        String _choice = _d._askchoice("warning", "Not saved yet:" + _text.ToString(), "Save and close", false);
        if (_choice.equals("cancel")) {
            _eventdata.Consume();
            return false;
        }
        if (_choice.equals("discard")) {
            return true;
        }
        // Pages are saved in the same order as listed, and saving stops at the first page that
        // fails.
        for (int index = 0; index < groupLen; index++) {
            String _k = BA.ObjectToString(group.Get(index));
            if (!BA.ObjectToBoolean(Common.CallSubNew(ba, _pages.Get(_k), "SaveUnsaved"))) {
                _eventdata.Consume();
                return false;
            }
        }
        return true;
    }

    /**
     * Handles a click on any profile-menu item, using the tag set by _addmenu.
     */
    public static String _pm_action() throws Exception {
        MenuItemWrapper.ConcreteMenuItemWrapper _it = (MenuItemWrapper.ConcreteMenuItemWrapper) AbsObjectWrapper
                .ConvertToWrapper(new MenuItemWrapper.ConcreteMenuItemWrapper(), (MenuItem) Common.Sender(ba));
        String _id = BA.ObjectToString(_it.getTag());
        // Theme ids carry the choice after a six-character prefix, so theme:dark passes dark to
        // _settheme.
        if (_id.startsWith("theme:")) {
            _settheme(_id.substring(6));
            return "";
        }
        // The remaining ids map in order to the cases 0 to 3; any other tag does nothing.
        switch (BA.switchObjectToInt(_it.getTag(), "profile", "password", "users", "signout")) {
            case 0:
                _editmyprofile();
                break;
            case 1:
                _changemypassword();
                break;
            case 2:
                _showpage("users");
                break;
            case 3:
                _signoutnow("");
                break;
            default:
                break;
        }
        return "";
    }

    /**
     * Runs the process-globals setup of this class and each module exactly once, guarded by the
     * flag; a checked exception from any of them is rethrown unchecked and ends start.
     */
    public static void initializeProcessGlobals() {
        if (!processGlobalsRun) {
            processGlobalsRun = true;
            try {
                _process_globals();
                auth._process_globals();
                archive._process_globals();
                accesssync._process_globals();
                audit._process_globals();
                db._process_globals();
                diag._process_globals();
                licence._process_globals();
                printerio._process_globals();
                sharing._process_globals();
                templateio._process_globals();
                ui._process_globals();
                updates._process_globals();
                httputils2service._process_globals();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Sets the working initial values of all shared fields: fresh wrapper objects, the version and
     * build strings, the default accent and the test defaults. Collections and timers are created
     * here but initialized later, in _appstart and _buildshell.
     */
    public static String _process_globals() throws Exception {
        _fx = new JFX();
        _mainform = new Form();
        _app_version = "1.21.20";
        _app_build = "2026-10-23 15:24";
        _app_copyright = "";
        _app_author = "Northwind is a division of Example Vendor Ltd";
        _app_website = "www.vendor.example";
        _app_support_email = "support@vendor.example";
        _eng = new JavaObject();
        _xui = new B4XViewWrapper.XUI();
        _appfolder = "";
        _ds = new datasource();
        _copybox = new progressbox();
        _sourceds = new Map();
        _contenthost = new JavaObject();
        _overlay = new PaneWrapper.ConcretePaneWrapper();
        _toastlbl = new LabelWrapper();
        _toasttimer = new Timer();
        _navbtns = new Map();
        _navicons = new Map();
        _navtexts = new Map();
        _pagecolours = new Map();
        _maincol = new JavaObject();
        _pagebadge = new JavaObject();
        _accent = "#2563EB";
        _darkmode = false;
        _btntheme = new ButtonWrapper();
        _pages = new Map();
        _lbltitle = new LabelWrapper();
        _lblsub = new LabelWrapper();
        _statusbar = new JavaObject();
        _statustip = new JavaObject();
        _lblstsource = new LabelWrapper();
        _lblstprinter = new LabelWrapper();
        _lblstuser = new LabelWrapper();
        _lblstpc = new LabelWrapper();
        _lblstversion = new LabelWrapper();
        _lblstclock = new LabelWrapper();
        _synclevel = "";
        _lightconn = new JavaObject();
        _lightdown = new JavaObject();
        _lightup = new JavaObject();
        _tipconn = new JavaObject();
        _tipdown = new JavaObject();
        _tipup = new JavaObject();
        _statusact = new JavaObject();
        _lblstact = new LabelWrapper();
        _lblstactdetail = new LabelWrapper();
        _barstact = new ProgressIndicatorWrapper.ProgressBarWrapper();
        _actdown = 0;
        _actup = 0;
        _acterror = "";
        _syncuploading = false;
        _blinktimer = new Timer();
        _blinkon = false;
        _statusaddrpending = false;
        // A new Map left uninitialized, which is how the code marks no running download.
        _downloadinfo = new Map();
        _photooptwas = false;
        _photooptinfo = new Map();
        _currentpage = "";
        _overlaycount = 0;
        _testmode = false;
        // The default action for dialogs answered automatically during the self-test.
        _testdialogaction = "save";
        _testdialogcount = 0;
        _testlastdialog = "";
        _testlastdialogerror = "";
        _lastencodeduid = "";
        _lastencodedkey = "";
        _lastspeedtext = "not checked yet";
        _cardwatchtimer = new Timer();
        _cardpopup = new cardlookup();
        _st = new selftest();
        _shellroot = new JavaObject();
        _loginpage = new pagelogin();
        _btnprofile = new ButtonWrapper();
        _btnnet = new ButtonWrapper();
        _netdot = new JavaObject();
        _nettip = new JavaObject();
        _profiletip = new JavaObject();
        _speedtimer = new Timer();
        _speedpoll = new Timer();
        _greenbps = 0.0;
        _amberbps = 0.0;
        _speedlevel = "";
        _redticks = 0;
        _speedcfg = new List();
        _speedcfgat = 0L;
        _pendingselftest = false;
        _btnsync = new ButtonWrapper();
        _synctip = new JavaObject();
        _synctimer = new Timer();
        _syncgen = 0;
        _syncticks = 0;
        _closingnow = false;
        _btnupdate = new ButtonWrapper();
        _btnlicence = new ButtonWrapper();
        _licencetip = new JavaObject();
        _updatetip = new JavaObject();
        return "";
    }

    /**
     * Builds a fresh context menu on each click: a profile header, profile and password items,
     * user management for administrators, the three theme choices with the current one marked, and
     * sign-out. Does nothing when no one is signed in.
     */
    public static String _profilebtn_click() throws Exception {
        if (!auth._signedin()) {
            return "";
        }
        MenuItemWrapper.ContextMenuWrapper _cm = new MenuItemWrapper.ContextMenuWrapper();
        _cm.Initialize(ba, "pm");
        Map _map1 = auth._user;
        JavaObject _head = ui._newhbox(10.0);
        ui._addclass(_head.getObject(), "menu-head");
        ui._align(_head.getObject(), "CENTER_LEFT");
        byte[] _avatar = auth._avatar(auth._userid());
        String _initials = auth._initialsof(_map1);
        ui._add(_head.getObject(), ui._avatar(_avatar, _initials, auth._colourof(_map1), 44.0).getObject());
        JavaObject _body = ui._newvbox(1.0);
        ui._add(_body.getObject(), ui._lbl(auth._displayname(_map1), "profile-name").getObject());
        ui._add(_body.getObject(), ui._lbl(db._currentuser(), "profile-role").getObject());
        String _rolename = auth._rolename(auth._role());
        ui._add(_body.getObject(),
                ui._lbl(_rolename + BA.ObjectToString(auth._remembered() ? "  -  kept signed in on this PC" : ""),
                "profile-role").getObject());
        ui._add(_head.getObject(), _body.getObject());
        JavaObject _full = new JavaObject();
        // A CustomMenuItem created with hideOnClick false holds the header, so clicking the header
        // does not close the menu.
        _full.InitializeNewInstance("javafx.scene.control.CustomMenuItem", new Object[]{_head.getObject(), false});
        _cm.getMenuItems().Add(_full.getObject());
        _addmenusep(_cm);
        _addmenu(_cm, "profile", "My profile...", "user");
        _addmenu(_cm, "password", "Change password...", "key");
        if (auth._isadmin()) {
            _addmenu(_cm, "users", "Manage users...", "shield");
        }
        _addmenusep(_cm);
        String _theme = _themechoice();
        // The entry matching the stored choice gets a marker character appended after three
        // spaces.
        _addmenu(_cm, "theme:system",
                "Same as this computer" + BA.ObjectToString(_theme.equals("system")
                ? "   " + BA.ObjectToString(Character.valueOf(Common.Chr(10003))) : ""), "monitor");
        _addmenu(_cm, "theme:light",
                "Light mode" + BA.ObjectToString(_theme.equals("light")
                ? "   " + BA.ObjectToString(Character.valueOf(Common.Chr(10003))) : ""), "sun");
        _addmenu(_cm, "theme:dark",
                "Dark mode" + BA.ObjectToString(_theme.equals("dark")
                ? "   " + BA.ObjectToString(Character.valueOf(Common.Chr(10003))) : ""), "moon");
        _addmenusep(_cm);
        _addmenu(_cm, "signout", "Sign out", "logout");
        JavaObject _jo = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _cm.getObject());
        // Opens the menu below the profile button, four pixels lower.
        _jo.RunMethod("show", new Object[]{_btnprofile.getObject(), ui._enumvalue("javafx.geometry.Side", "BOTTOM"),
                0.0, 4.0});
        return "";
    }

    /**
     * Redraws everything that depends on the signed-in user: nav visibility, the profile button
     * and the window title.
     */
    public static String _profilechanged() throws Exception {
        _applyrole();
        _refreshprofile();
        _updatetitle();
        return "";
    }

    /**
     * Builds one card per queued change with its summary, a state pill, saved time, source,
     * attempt count and any error. More than four cards are wrapped in a scroll pane 380 pixels
     * high.
     */
    public static JavaObject _queuelist(List _items, double _width) throws Exception {
        JavaObject _list = ui._newvbox(8.0);
        BA.IterableList group = _items;
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            Map _it = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) group.Get(index));
            // A change in the conflict state gets a red border, a red pill and its message in red.
            boolean _conflict = db._nz(_it.Get("state")).equals("conflict");
            JavaObject _row = ui._newvbox(4.0);
            ui._style(_row.getObject(),
                    "-fx-background-color: -bs-surface; -fx-background-radius: 8; -fx-border-radius: 8; -fx-padding: 10 12 10 12; -fx-border-color: "
                    + BA.ObjectToString(_conflict ? "#F87171" : "-bs-border") + ";");
            JavaObject _head = ui._newhbox(10.0);
            ui._align(_head.getObject(), "CENTER_LEFT");
            LabelWrapper _summary = ui._lbl(db._nz(_it.Get("summary")), "card-title");
            _summary.setWrapText(true);
            ui._add(_head.getObject(), _summary.getObject());
            ui._hgrow(_summary.getObject());
            ui._maxwidthinfinite(_summary.getObject());
            ui._add(_head.getObject(),
                    ui._pill(BA.ObjectToString(_conflict ? "Needs a decision" : "Waiting"),
                    BA.ObjectToString(_conflict ? "#DC2626" : "#D97706")).getObject());
            ui._add(_row.getObject(), _head.getObject());
            // The attempt count is shown only when it is numeric and not 0; 1 reads tried 1 time,
            // any other number times.
            String _attempts = db._nz(_it.Get("attempts"));
            String _created = db._nz(_it.Get("created"));
            LabelWrapper _meta = ui._lbl("Saved on this PC " + _created + "  -  " + db._nz(_it.Get("source"))
                    + BA.ObjectToString(Common.IsNumber(_attempts) && !_attempts.equals("0")
                    ? "  -  tried " + _attempts + BA.ObjectToString(_attempts.equals("1") ? " time" : " times") : ""),
                    "muted small");
            _meta.setWrapText(true);
            ui._add(_row.getObject(), _meta.getObject());
            String _text = db._nz(_it.Get("error")).trim();
            if (!_text.equals("")) {
                if (_conflict) {
                    // keep only the first sentence of a conflict message
                    int _cut = _text.indexOf(". Close this form");
                    if (_cut > 0) {
                        // Keeps the text up to and including the full stop: a message reading Row
                        // changed. Close this form... becomes Row changed.
                        _text = _text.substring(0, _cut + 1);
                    }
                } else {
                    _text = "Not uploaded yet: " + _text;
                }
                LabelWrapper _err = ui._lbl(_text, "");
                _err.setWrapText(true);
                if (_conflict) {
                    ui._style(_err.getObject(), "-fx-text-fill: #DC2626;");
                }
                ui._add(_row.getObject(), _err.getObject());
            }
            // The summary is narrowed by 160 pixels to leave room for the pill beside it; the
            // other lines are narrowed by 26 pixels for the card padding.
            _wrapat(_summary.getObject(), _width - 160.0);
            _wrapat(_meta.getObject(), _width - 26.0);
            if (!_text.equals("")) {
                // The error label is the row's third child, after the header and the meta line,
                // and is only present when there is error text.
                _wrapat(_row.RunMethodJO("getChildren", (Object[]) Common.Null).RunMethod("get", new Object[]{2}),
                        _width - 26.0);
            }
            ui._add(_list.getObject(), _row.getObject());
        }
        if (_items.getSize() <= 4) {
            return _list;
        }
        JavaObject _sc = ui._newscroll(_list.getObject());
        _sc.RunMethod("setPrefViewportHeight", new Object[]{380.0});
        _sc.RunMethod("setHbarPolicy",
                new Object[]{ui._enumvalue("javafx.scene.control.ScrollPane$ScrollBarPolicy", "NEVER")});
        ui._addclass(_sc.getObject(), "msg-scroll");
        return _sc;
    }

    /**
     * Rebuilds the profile button's graphic from the current user: a 32-pixel avatar, name and
     * role, and a drop-down arrow. Also updates its tooltip and the user item in the status bar.
     */
    public static String _refreshprofile() throws Exception {
        if (!auth._signedin()) {
            return "";
        }
        Map _map1 = auth._user;
        JavaObject _row = ui._newhbox(8.0);
        ui._align(_row.getObject(), "CENTER_LEFT");
        byte[] _avatar = auth._avatar(auth._userid());
        String _initials = auth._initialsof(_map1);
        ui._add(_row.getObject(), ui._avatar(_avatar, _initials, auth._colourof(_map1), 32.0).getObject());
        JavaObject _body = ui._newvbox(0.0);
        ui._add(_body.getObject(), ui._lbl(auth._displayname(_map1), "profile-name").getObject());
        ui._add(_body.getObject(), ui._lbl(auth._rolename(auth._role()), "profile-role").getObject());
        ui._add(_row.getObject(), _body.getObject());
        ui._add(_row.getObject(), ui._icon("down", 16.0).getObject());
        _btnprofile.setText("");
        ui._j(_btnprofile.getObject()).RunMethod("setGraphic", new Object[]{_row.getObject()});
        _profiletip.RunMethod("setText", new Object[]{"Signed in as " + db._currentuser()
                + "\nClick for your profile, password or to sign out"});
        if (_lblstuser.IsInitialized()) {
            String _name = auth._displayname(_map1);
            _lblstuser.setText(_name + " (" + auth._rolename(auth._role()) + ")");
        }
        return "";
    }

    /**
     * Refreshes the data-source and printer items in the status bar; returns at once until the
     * status bar has been built.
     */
    public static String _refreshsidefooter() throws Exception {
        if (!_lblstsource.IsInitialized()) {
            return "";
        }
        String _source = _sourcekindtext(_ds._source);
        String _addr = "This PC";
        String _kind = "Built-in";
        _statusaddrpending = false;
        if (_ds._islocal()) {
            if (db._shared) {
                // A shared local data folder is shown by its network path.
                _addr = BA.ObjectToString(_eng.RunMethod("uncPath", new Object[]{db._datadir}));
            }
        } else {
            try {
                // The engine returns the address, a kind text and a resolved flag; a pending flag
                // makes the sync timer call this again on its next tick.
                List _dest = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                        (java.util.List) _eng.RunMethod("sourceAddress",
                        new Object[]{db._nz(_ds._source.Get("kind")), db._nz(_ds._source.Get("url"))}));
                _addr = BA.ObjectToString(_dest.Get(0));
                _kind = BA.ObjectToString(_dest.Get(1));
                // "0" while the address is still being resolved
                _statusaddrpending = _dest.Get(2).equals("0");
            } catch (Exception e) {
                ba.setLastException(e);
                // Any failure falls back to the datasource's name and the kind text from
                // _sourcekindtext.
                _addr = _ds._name();
                _kind = _source;
            }
        }
        _lblstsource.setText(_addr + " - " + _kind);
        // The tooltip shows the database file for local data, or the URL passed through
        // db._safeurl for a remote source.
        String _url = File.Combine(db._datadir, "garmedor.db");
        if (!_ds._islocal()) {
            _url = db._safeurl(db._nz(_ds._source.Get("url")));
        }
        _statustip.RunMethod("setText", new Object[]{"Data source on this PC: " + _ds._name() + " (" + _source + ")\n"
                + _url});
        // The first printer profile is shown as the printer; the status reads none set up when the
        // list is empty.
        List _lst = db._printerprofiles();
        if (_lst.getSize() > 0) {
            Map _m = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) _lst.Get(0));
            _lblstprinter.setText("Printer: " + BA.ObjectToString(_m.Get("name")));
        } else {
            _lblstprinter.setText("Printer: none set up");
        }
        return "";
    }

    /**
     * Registers every JDBC source with the engine's upload queue, then prunes queue sources whose
     * ids are no longer in the table. Failures are only logged.
     */
    public static String _registersyncsources() throws Exception {
        try {
            List _src = new List();
            _src.Initialize();
            BA.IterableList group = db._query("SELECT * FROM sources WHERE kind = 'jdbc'",
                    (List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
            int groupLen = group.getSize();
            for (int index = 0; index < groupLen; index++) {
                Map _s = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) group.Get(index));
                String _keyfield = db._nz(_s.Get("key_field"));
                if (_keyfield.equals("")) {
                    // Sources with no key field use EmployeeID.
                    _keyfield = "EmployeeID";
                }
                _eng.RunMethod("outboxRegister", new Object[]{_s.Get("id"), db._nz(_s.Get("name")),
                        db._nz(_s.Get("driver")), db._nz(_s.Get("url")), db._nz(_s.Get("username")),
                        db._nz(_s.Get("password")), db._nz(_s.Get("query")), _keyfield});
                _src.Add(_s.Get("id"));
            }
            // Pruning gets the full list of ids just registered, so it is always passed the
            // current set even when that set is empty.
            _eng.RunMethod("outboxPrune", new Object[]{_src.getObject()});
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("0720908", "Upload queue sources: " + Common.LastException(ba).getMessage(), 0);
        }
        return "";
    }

    /**
     * Re-reads sources after they changed: refreshes the upload queue's sources, reloads the main
     * datasource, drops the cached per-source datasources so _datafor rebuilds them, and closes
     * the speed checker so the next check starts from new targets.
     */
    public static String _reloadsources() throws Exception {
        _registersyncsources();
        _ds._reload();
        _sourceds.Clear();
        _eng.RunMethod("speedClose", (Object[]) Common.Null);
        _speedcfgat = 0L;
        return "";
    }

    /**
     * Called delayed from _appstart to report the result of the last update install.
     */
    public static String _reportlastupdate() throws Exception {
        updates._reportlastinstall();
        return "";
    }

    /**
     * When the default data folder is the working folder, data moves to ".GarmeDor" in the home
     * folder, or in the working folder when user.home is missing. The old files are copied there.
     */
    public static String _resolveappfolder() throws Exception {
        // Sets the data folder name before the default folder is read, so the folder returned
        // below already includes it.
        B4XViewWrapper.XUI.SetDataFolder("GarmeDor");
        String _dir = B4XViewWrapper.XUI.getDefaultFolder();
        String _old = Common.GetSystemProperty("user.dir", "");
        // running from the install folder: keep this PC's data in the home folder instead
        if (!_old.equals("") && _samepath(_dir, _old)) {
            String _home = File.Combine(Common.GetSystemProperty("user.home", _old), ".GarmeDor");
            File.MakeDir(_home, "");
            _copyolddata(_old, _home);
            _dir = _home;
        }
        // The chosen folder is created when missing and returned as the app folder.
        File.MakeDir(_dir, "");
        return _dir;
    }

    /**
     * Starts the resumable sub that saves pages, waits for uploads and installs a ready update.
     */
    public static void _restartforupdate() throws Exception {
        new ResumableSub_RestartForUpdate(null).resume(ba, null);
    }

    /**
     * Starts the resumable sub that runs the self-test; it is called by name through
     * CallSubDelayed.
     */
    public static void _runselftest() throws Exception {
        new ResumableSub_RunSelfTest(null).resume(ba, null);
    }

    /**
     * Compares two paths by their canonical forms, ignoring case; when resolving fails, the raw
     * strings are compared ignoring case.
     */
    public static boolean _samepath(String _a, String _b) throws Exception {
        try {
            JavaObject _fa = new JavaObject();
            JavaObject _fb = new JavaObject();
            _fa.InitializeNewInstance("java.io.File", new Object[]{_a});
            _fb.InitializeNewInstance("java.io.File", new Object[]{_b});
            return BA.ObjectToString(_fa.RunMethod("getCanonicalPath", (Object[]) Common.Null))
                    .equalsIgnoreCase(BA.ObjectToString(_fb.RunMethod("getCanonicalPath", (Object[]) Common.Null)));
        } catch (Exception e) {
            ba.setLastException(e);
            return _a.equalsIgnoreCase(_b);
        }
    }

    /**
     * Appends a count to a nav button's base text, or restores the base text when the count is
     * zero: Print history with 3 becomes Print history  (3). Unknown pages are ignored.
     */
    public static String _setnavbadge(String _page, int _count) throws Exception {
        if (_navbtns.IsInitialized() && _navbtns.ContainsKey(_page)) {
            ButtonWrapper _b = (ButtonWrapper) AbsObjectWrapper.ConvertToWrapper(new ButtonWrapper(),
                    (Button) _navbtns.Get(_page));
            _b.setText(BA.ObjectToString(_navtexts.GetDefault(_page, _b.getText()))
                    + BA.ObjectToString(_count > 0 ? "  (" + BA.NumberToString(_count) + ")" : ""));
            return "";
        }
        return "";
    }

    public static String _setoverlay(boolean _on) throws Exception {
        // ref-counted so nested busy states keep the overlay up
        if (_on) {
            _overlaycount++;
        } else {
            // The count is clamped at zero, so an extra off call can't leave it negative and block
            // the next on.
            _overlaycount = (int) Common.Max(0, _overlaycount - 1);
        }
        _overlay.setVisible(_overlaycount > 0);
        return "";
    }

    public static String _setsubtitle(String _s) throws Exception {
        _lblsub.setText(_s);
        return "";
    }

    /**
     * Stores the theme choice both globally and under the signed-in user's lower-cased name, the
     * key _themechoice reads, then applies it.
     */
    public static String _settheme(String _choice) throws Exception {
        db._localput("theme", _choice);
        if (auth._signedin()) {
            db._localput("theme." + auth._signedinname().toLowerCase(Common.stringLocale), _choice);
        }
        _applytheme(_choice);
        return "";
    }

    /**
     * On Windows only, copies the icon file into the app folder and asks the engine to set it on
     * the window found by the current title. Results and errors go to the diagnostics log.
     */
    public static String _setwindowsicon(String _appid) throws Exception {
        try {
            if (!BA.ObjectToString(_eng.RunMethod("updatePlatform", (Object[]) Common.Null)).equals("windows")) {
                return "";
            }
            diag._add("App", "taskbar id ExampleVendor.GarmeDor: " + BA.ObjectToString(_appid.equals("") ? "set" : _appid));
            // The icon is copied out of the assets so the engine gets an ordinary file path.
            File.Copy(File.getDirAssets(), "logo.ico", _appfolder, "appicon.ico");
            String _result = BA.ObjectToString(_eng.RunMethod("windowsWindowIcon",
                    new Object[]{_mainform.getTitle(), File.Combine(_appfolder, "appicon.ico")}));
            diag._add("App", "window icon " + _result);
        } catch (Exception e) {
            ba.setLastException(e);
            diag._add("App", "window icon: " + Common.LastException(ba).getMessage());
        }
        return "";
    }

    /**
     * Receives download progress. A map marked done clears the download info; otherwise it becomes
     * the current info. The activity row and lights are then redrawn, and the map is passed on to
     * every built page that has a DownloadProgress sub.
     */
    public static String _showdownload(Map _m) throws Exception {
        if (db._istrue(_m.Get("done"))) {
            _downloadinfo = new Map();
        } else {
            _downloadinfo = _m;
        }
        _updateactivity();
        _updatelights();
        BA.IterableList group = _pages.Values();
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            Object _ctrl = group.Get(index);
            if (Common.SubExists(ba, _ctrl, "DownloadProgress")) {
                Common.CallSubNew2(ba, _ctrl, "DownloadProgress", _m);
            }
        }
        return "";
    }

    /**
     * Shows the licence pill when the state is not licensed or printing is not allowed; returns
     * early until both the pill and the licence status exist.
     */
    public static String _showlicencepill() throws Exception {
        if (!_btnlicence.IsInitialized() || !licence._status.IsInitialized()) {
            return "";
        }
        String _state = db._nz(licence._status.Get("state"));
        boolean _canprint = db._istrue(licence._status.Get("canPrint"));
        boolean _show = !_state.equals("licensed") || !_canprint;
        if (_show) {
            // A trial that still allows printing is shown as amber with the days left; every other
            // shown case is red with Licence needed.
            boolean _trial = _state.equals("trial") && _canprint;
            if (_trial) {
                _btnlicence.setText("Trial: " + BA.ObjectToString(licence._status.Get("daysLeft")) + " days left");
            } else {
                _btnlicence.setText("Licence needed");
            }
            ui._setclass(_btnlicence.getObject(), "net-amber", _trial);
            ui._setclass(_btnlicence.getObject(), "net-red", !_trial);
            _licencetip.RunMethod("setText", new Object[]{db._nz(licence._status.Get("message"))
                    + " - click to register, buy or enter a licence key"});
        }
        // Visibility and management change together and only when the state differs.
        if (_btnlicence.getVisible() != _show) {
            _btnlicence.setVisible(_show);
            ui._j(_btnlicence.getObject()).RunMethod("setManaged", new Object[]{_show});
        }
        return "";
    }

    /**
     * Applies the theme without a user (the global choice after sign-out), hides the shell and
     * shows the sign-in page with an optional message.
     */
    public static String _showlogin(String _message) throws Exception {
        _applytheme(_themechoice());
        _shellroot.RunMethod("setVisible", new Object[]{false});
        _loginpage._show(_message);
        _updatetitle();
        return "";
    }

    /**
     * Shows a page by name, building it on first use. Refused names show an error toast only to
     * signed-in users; an unknown name returns without changing anything. The previous page is
     * deactivated before the new one is activated.
     */
    public static String _showpage(String _name) throws Exception {
        if (!auth._canopen(_name)) {
            if (auth._signedin()) {
                _toast("Only an administrator can open that page", "error");
            }
            return "";
        }
        if (!_pages.ContainsKey(_name)) {
            // pages are built on first use
            B4AClass.ImplB4AClass _pg;
            // The case names must match the keys given to _addnav; the order picks the case
            // number.
            switch (BA.switchObjectToInt(_name, "dashboard", "cardholders", "designer", "print", "departments",
                    "printers", "sources", "log", "settings", "users", "archive", "audit", "sites", "reports", "sharing",
                    "access")) {
                case 0: {
                    pagedashboard _pd = new pagedashboard();
                    _pd._initialize(ba);
                    _pg = _pd;
                    break;
                }
                case 1: {
                    pageholders _ph = new pageholders();
                    _ph._initialize(ba);
                    _pg = _ph;
                    break;
                }
                case 2: {
                    pagedesigner _pds = new pagedesigner();
                    _pds._initialize(ba);
                    _pg = _pds;
                    break;
                }
                case 3: {
                    pageprint _pp = new pageprint();
                    _pp._initialize(ba);
                    _pg = _pp;
                    break;
                }
                case 4: {
                    pagedepartments _pgd = new pagedepartments();
                    _pgd._initialize(ba);
                    _pg = _pgd;
                    break;
                }
                case 5: {
                    pageprinters _pgp = new pageprinters();
                    _pgp._initialize(ba);
                    _pg = _pgp;
                    break;
                }
                case 6: {
                    pagesources _ps = new pagesources();
                    _ps._initialize(ba);
                    _pg = _ps;
                    break;
                }
                case 7: {
                    pagelog _pl = new pagelog();
                    _pl._initialize(ba);
                    _pg = _pl;
                    break;
                }
                case 8: {
                    pagesettings _psettings = new pagesettings();
                    _psettings._initialize(ba);
                    _pg = _psettings;
                    break;
                }
                case 9: {
                    pageusers _pu = new pageusers();
                    _pu._initialize(ba);
                    _pg = _pu;
                    break;
                }
                case 10: {
                    pagearchive _pa = new pagearchive();
                    _pa._initialize(ba);
                    _pg = _pa;
                    break;
                }
                case 11: {
                    pageaudit _pau = new pageaudit();
                    _pau._initialize(ba);
                    _pg = _pau;
                    break;
                }
                case 12: {
                    pagesites _pgs = new pagesites();
                    _pgs._initialize(ba);
                    _pg = _pgs;
                    break;
                }
                case 13: {
                    pagereports _pr = new pagereports();
                    _pr._initialize(ba);
                    _pg = _pr;
                    break;
                }
                case 14: {
                    pagesharing _pshare = new pagesharing();
                    _pshare._initialize(ba);
                    _pg = _pshare;
                    break;
                }
                case 15: {
                    pageaccess _pacc = new pageaccess();
                    _pacc._initialize(ba);
                    _pg = _pacc;
                    break;
                }
                default:
                    return "";
            }
            _pages.Put(_name, _pg);
        }
        Object _p = _pages.Get(_name);
        // Only a different, already built page is deactivated; opening the current page again
        // skips Deactivate but still calls Activate.
        if (!_currentpage.equals("") && !_currentpage.equals(_name) && _pages.ContainsKey(_currentpage)) {
            Object _prev = _pages.Get(_currentpage);
            if (Common.SubExists(ba, _prev, "Deactivate")) {
                Common.CallSubNew(ba, _prev, "Deactivate");
            }
        }
        _currentpage = _name;
        BA.IterableList group = _navbtns.Keys();
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            String _k = BA.ObjectToString(group.Get(index));
            // Exactly one nav button gets the active class.
            ui._setclass(_navbtns.Get(_k), "nav-active", _k.equals(_name));
        }
        // The page's colour becomes the accent of the whole main column.
        _accent = _pagecolour(_name);
        _maincol.RunMethod("setStyle", new Object[]{"-bs-accent: " + _accent + ";"});
        ui._clear(_pagebadge.getObject());
        ui._add(_pagebadge.getObject(),
                ui._icon(BA.ObjectToString(_navicons.GetDefault(_name, "dashboard")), 20.0).getObject());
        // Title, Subtitle and Root are subs each page class must provide, since they are called
        // without checking.
        _lbltitle.setText(BA.ObjectToString(Common.CallSubNew(ba, _p, "Title")));
        _lblsub.setText(BA.ObjectToString(Common.CallSubNew(ba, _p, "Subtitle")));
        ui._clear(_contenthost.getObject());
        ui._add(_contenthost.getObject(), Common.CallSubNew(ba, _p, "Root"));
        // Activate runs after the page's root is in the content area.
        Common.CallSubNew(ba, _p, "Activate");
        _refreshsidefooter();
        return "";
    }

    /**
     * Shows a speed result from the engine. Positions: 1 check time, 2 kind, 3 short text, 4
     * detail; the kind picks the dot colour and description, and also becomes _speedlevel.
     */
    public static String _showspeed(List _r) throws Exception {
        String _kind = BA.ObjectToString(_r.Get(2));
        _speedlevel = _kind;
        String _text = BA.ObjectToString(_r.Get(3));
        String _detail = BA.ObjectToString(_r.Get(4));
        long _t = BA.ObjectToLongNumber(_r.Get(1));
        String _color = "#94A3B8";
        String _describe = "checking...";
        // A kind other than green, amber or red keeps the neutral colour and the checking text.
        switch (BA.switchObjectToInt(_kind, "green", "amber", "red")) {
            case 0:
                _color = "#059669";
                _describe = "good";
                break;
            case 1:
                _color = "#D97706";
                _describe = "slow";
                break;
            case 2:
                _color = "#DC2626";
                _describe = "poor or no connection";
                break;
            default:
                break;
        }
        _btnnet.setText(_text);
        // Kept for other views of the last result, for example 12 MB/s (good) - data folder.
        _lastspeedtext = _text + " (" + _describe + ")" + BA.ObjectToString(!_detail.equals("") ? " - " + _detail : "");
        _netdot.RunMethod("setFill", new Object[]{ui._hextocolour(_color).getObject()});
        for (String _k : new String[]{"green", "amber", "red"}) {
            ui._setclass(_btnnet.getObject(), "net-" + _k, _k.equals(_kind));
        }
        // The thresholds are formatted by the engine for the tooltip.
        String _levels = "Green from " + BA.ObjectToString(_eng.RunMethod("formatRate", new Object[]{_greenbps}))
                + ", amber from " + BA.ObjectToString(_eng.RunMethod("formatRate", new Object[]{_amberbps}))
                + ", red below (Settings).";
        String _stamp = "";
        // A check time of zero or less leaves out the Checked at part.
        if (_t > 0L) {
            _stamp = "Checked at " + DateTime.Time(_t) + " - ";
        }
        _nettip.RunMethod("setText",
                new Object[]{"Network speed: " + _describe + "\n" + _detail + "\n\n" + _levels + "\n" + _stamp
                + "click to check again"});
        _updatelights();
        return "";
    }

    /**
     * Shows the upload-queue pill from the engine's status. Positions: 0 waiting, 1 conflicts, 2
     * unreachable, 3 reason. Conflicts take priority, then waiting changes, then the offline note;
     * with none of these the pill is hidden.
     */
    public static String _showsync(List _r, String _offlinenote) throws Exception {
        int _wait = (int) BA.ObjectToNumber(_r.Get(0));
        int _conflicts = (int) BA.ObjectToNumber(_r.Get(1));
        boolean _unreachable = BA.ObjectToBoolean(_r.Get(2));
        String _text = "";
        String _kind = "amber";
        String _tip = "";
        if (_conflicts > 0) {
            _text = BA.NumberToString(_conflicts)
                    + BA.ObjectToString(_conflicts == 1 ? " change needs a decision" : " changes need a decision");
            _kind = "red";
            _tip = "Another user changed the same person. Click to keep yours or theirs.";
        } else if (_wait > 0) {
            _text = BA.NumberToString(_wait) + " waiting to upload";
            _tip = BA.ObjectToString(_unreachable
                    ? "The cardholder database can't be reached: " + BA.ObjectToString(_r.Get(3))
                    + "\nYour changes are kept on this PC and upload when it is back."
                    : "Saved on this PC, uploading to the cardholder database...");
        } else if (!_offlinenote.equals("")) {
            _text = "Offline copy";
            _tip = _offlinenote;
        }
        boolean _show = !_text.equals("");
        if (_show) {
            _btnsync.setText(_text);
            _synctip.RunMethod("setText", new Object[]{_tip + "\nClick for details."});
            for (String _k : new String[]{"green", "amber", "red"}) {
                ui._setclass(_btnsync.getObject(), "net-" + _k, _k.equals(_kind));
            }
        }
        if (_btnsync.getVisible() != _show) {
            _btnsync.setVisible(_show);
            ui._j(_btnsync.getObject()).RunMethod("setManaged", new Object[]{_show});
        }
        _synclevel = BA.ObjectToString(_show ? _kind : "");
        // Counts as uploading only when changes are waiting, the database is reachable and nothing
        // needs a decision; the upload light blinks on this.
        _syncuploading = _wait > 0 && !_unreachable && _conflicts == 0;
        _updatelights();
        return "";
    }

    /**
     * Shows the update pill for the available, downloading, ready and managed states, with a text
     * and tooltip for each. Any other state, or an update already launched, hides it.
     */
    public static String _showupdatepill() throws Exception {
        if (!_btnupdate.IsInitialized()) {
            return "";
        }
        String _version = "";
        if (updates._available.IsInitialized()) {
            _version = db._nz(updates._available.Get("version"));
        }
        String _text = "";
        String _tip = "";
        switch (BA.switchObjectToInt(updates._state, "available", "downloading", "ready", "managed")) {
            case 0:
                _text = "Update " + _version;
                _tip = "ID Badge Designer " + _version + " is available. Click to download it.";
                break;
            case 1:
                _text = "Downloading update " + BA.NumberToString(updates._percent) + "%";
                _tip = "ID Badge Designer " + _version + " is downloading in the background - keep working.";
                break;
            case 2:
                _text = "Restart to update";
                _tip = "ID Badge Designer " + _version
                        + " is ready. Click to restart now, or it installs when you close ID Badge Designer.";
                break;
            case 3:
                _text = "Update " + _version + " available";
                _tip = "ID Badge Designer " + _version + " is available. Click for details.";
                break;
            default:
                break;
        }
        // After the update has been launched, the pill stays hidden whatever the state.
        boolean _show = !_text.equals("") && !updates._launched;
        if (_show) {
            _btnupdate.setText(_text);
            _updatetip.RunMethod("setText", new Object[]{_tip});
            ui._setclass(_btnupdate.getObject(), "net-green", true);
        }
        if (_btnupdate.getVisible() != _show) {
            _btnupdate.setVisible(_show);
            ui._j(_btnupdate.getObject()).RunMethod("setManaged", new Object[]{_show});
        }
        return "";
    }

    public static String _signoutnow(String _message) throws Exception {
        // a voluntary sign-out gives the designer a chance to save first
        if (_message.equals("") && _pages.ContainsKey("designer")
                && !BA.ObjectToBoolean(Common.CallSubNew(ba, _pages.Get("designer"), "SaveBeforeLeaving"))) {
            return "";
        }
        // The page on screen is deactivated before the content area is cleared.
        if (!_currentpage.equals("") && _pages.ContainsKey(_currentpage)) {
            Object _p = _pages.Get(_currentpage);
            if (Common.SubExists(ba, _p, "Deactivate")) {
                Common.CallSubNew(ba, _p, "Deactivate");
            }
        }
        _currentpage = "";
        ui._clear(_contenthost.getObject());
        // Both speed timers stop; _aftersignin starts them again on the next sign-in.
        _speedtimer.setEnabled(false);
        _speedpoll.setEnabled(false);
        _stopcardwatch();
        _testmode = false;
        // The session ends before the sign-in page shows, so _showlogin applies the global theme.
        auth._signout();
        _showlogin(_message);
        return "";
    }

    /**
     * Runs when the source data may have changed: reloads each datasource that _queued reports
     * true for, then tells the page on screen through DataRefreshed if it has that sub.
     */
    public static String _sourcedatarefreshed() throws Exception {
        BA.IterableList group = _alldatasources();
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            datasource _dx = (datasource) group.Get(index);
            if (_dx._queued()) {
                _dx._reload();
            }
        }
        if (!_currentpage.equals("") && _pages.ContainsKey(_currentpage)) {
            Object _page = _pages.Get(_currentpage);
            if (Common.SubExists(ba, _page, "DataRefreshed")) {
                Common.CallSubNew(ba, _page, "DataRefreshed");
            }
        }
        return "";
    }

    /**
     * Names the kind of a source for display. Non-JDBC kinds read as built-in, with a note when
     * the folder is shared; a JDBC URL is matched by prefix, ignoring case, so jdbc:odbc:Badges
     * gives ODBC and an unknown prefix gives JDBC.
     */
    public static String _sourcekindtext(Map _src) throws Exception {
        String _kind = db._nz(_src.Get("kind"));
        if (_kind.equals("jrdc2")) {
            return "jRDC2 server";
        }
        if (!_kind.equals("jdbc")) {
            return BA.ObjectToString(db._shared ? "built-in, shared folder" : "built-in");
        }
        String _u = db._nz(_src.Get("url")).toLowerCase(Common.stringLocale);
        if (_u.startsWith("jdbc:sqlserver:") || _u.startsWith("jdbc:jtds:")) {
            return "SQL Server";
        } else if (_u.startsWith("jdbc:mariadb:") || _u.startsWith("jdbc:mysql:")) {
            return "MySQL / MariaDB";
        } else if (_u.startsWith("jdbc:postgresql:")) {
            return "PostgreSQL";
        } else if (_u.startsWith("jdbc:sqlite:")) {
            return "SQLite file";
        } else if (_u.startsWith("jdbc:odbc:")) {
            return "ODBC";
        } else {
            return "JDBC";
        }
    }

    /**
     * Passes rows that have partly arrived to every built page that has a PartialRows sub.
     */
    public static String _sourcerowsarrived(datasource _dx, List _rows) throws Exception {
        BA.IterableList group = _pages.Values();
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            Object _page = group.Get(index);
            if (Common.SubExists(ba, _page, "PartialRows")) {
                Common.CallSubNew3(ba, _page, "PartialRows", _dx, _rows);
            }
        }
        return "";
    }

    /**
     * Reads a threshold in megabytes per second and returns bytes per second: a setting of 2.5
     * gives 2,500,000, and a non-numeric setting gives the default, e.g. 5.0 gives 5,000,000.
     */
    public static double _speedlimit(String _key, double _default) throws Exception {
        String _v = db._getsetting(_key, "");
        if (Common.IsNumber(_v)) {
            return Double.parseDouble(_v) * 1E06;
        }
        return _default * 1E06;
    }

    /**
     * Runs every 500 ms while a check is going on and shows each result; when position 0 reports
     * the check finished, or reading fails, the poll stops itself.
     */
    public static String _speedpoll_tick() throws Exception {
        try {
            List _r = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    (java.util.List) _eng.RunMethod("speedResult", (Object[]) Common.Null));
            _showspeed(_r);
            if (!BA.ObjectToBoolean(_r.Get(0))) {
                _speedpoll.setEnabled(false);
            }
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("06291463", "Speed result: " + Common.LastException(ba).getMessage(), 0);
            _speedpoll.setEnabled(false);
        }
        return "";
    }

    /**
     * Called after speed settings change: forces a re-read and starts a check at once.
     */
    public static String _speedsettingschanged() throws Exception {
        _speedcfgat = 0L;
        _checkspeednow();
        return "";
    }

    /**
     * Builds the speed-check targets as kind|label|target strings: the data folder always comes
     * first, followed by the active source when it is not local and has a URL. Failures are
     * logged, leaving at least the folder entry.
     */
    public static List _speedtargets() throws Exception {
        List _l = new List();
        _l.Initialize();
        // Pipes in the label are replaced with slashes so the three-field format stays intact.
        _l.Add("dir|Data folder (" + db._datadir.replace("|", "/") + ")|" + db._datadir);
        try {
            Map _src = db._activesource();
            String _kind = db._nz(_src.Get("kind"));
            String _u = db._nz(_src.Get("url"));
            if (!_kind.equals("local") && !_kind.equals("") && !_u.equals("")) {
                String _target = BA.ObjectToString(_eng.RunMethod("speedTargetFor", new Object[]{_u}));
                String _name = ("Data source " + db._nz(_src.Get("name"))).replace("|", "/");
                if (_target.equals("jdbc")) {
                    String _driver = db._nz(_src.Get("driver"));
                    // A JDBC target packs driver, URL, user name and password into one field,
                    // separated by the character with code 31.
                    _l.Add("jdbc|" + _name + "|" + _driver + BA.ObjectToString(Common.Chr(31)) + _u
                            + BA.ObjectToString(Common.Chr(31)) + db._nz(_src.Get("username"))
                            + BA.ObjectToString(Common.Chr(31)) + db._nz(_src.Get("password")));
                } else if (_target.contains("|")) {
                    // A target such as dir|path becomes dir|Data source name (path)|path.
                    String _path = _target.substring(_target.indexOf("|") + 1);
                    _l.Add(_target.substring(0, _target.indexOf("|")) + "|" + _name + " (" + _path.replace("|", "/")
                            + ")|" + _path);
                }
            }
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("06029331", "Speed targets: " + Common.LastException(ba).getMessage(), 0);
        }
        return _l;
    }

    public static String _speedtimer_tick() throws Exception {
        // Counts consecutive red ticks. With the timer at 30 seconds, a red streak re-checks the
        // account on ticks 10, 20 and so on, once every five minutes.
        if (_speedlevel.equals("red")) {
            _redticks++;
        } else {
            _redticks = 0;
        }
        // on a poor connection the account check runs only every tenth tick
        if (_overlaycount == 0 && (!_speedlevel.equals("red") || _redticks % 10 == 0)) {
            try {
                String _status = auth._recheck();
                // A removed account or a changed password signs the user out with a message; any
                // other change only redraws the profile.
                if (_status.equals("gone")) {
                    _signoutnow("You were signed out: your account was disabled or removed by an administrator.");
                    return "";
                }
                if (_status.equals("password")) {
                    _signoutnow("You were signed out: your password was changed. Sign in with the new password.");
                    return "";
                }
                if (_status.equals("changed")) {
                    _profilechanged();
                }
            } catch (Exception e) {
                ba.setLastException(e);
                Common.LogImpl("06225937", "Account check: " + Common.LastException(ba).getMessage(), 0);
            }
        }
        // A speed check starts on every tick, whether or not the account check ran.
        _checkspeednow();
        return "";
    }

    /**
     * Starts watching the card reader when automatic lookup is on (the default); otherwise stops
     * any watch. The reader name, the chip element of the start template and the UID format are
     * passed to the engine.
     */
    public static String _startcardwatch() throws Exception {
        if (!_cardwatchtimer.IsInitialized()) {
            _cardwatchtimer.Initialize(ba, "CardWatchTimer", 300L);
        }
        if (!db._localget("CardAutoLookup", "1").equals("1")) {
            _stopcardwatch();
            return "";
        }
        try {
            // When the template has no chip element, an empty map is sent instead.
            Map _uidel = db._findelement(db._templatejson(db._starttemplateid()), "chip");
            if (!_uidel.IsInitialized()) {
                _uidel.Initialize();
            }
            _eng.RunMethod("nfcWatchStart", new Object[]{db._cardreadername(), _uidel.getObject(), db._carduidformat()});
            _cardwatchtimer.setEnabled(true);
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("04718605", "Card watcher: " + Common.LastException(ba).getMessage(), 0);
        }
        return "";
    }

    /**
     * Disabling then enabling the timer restarts its 30-second countdown from now.
     */
    public static String _startspeed() throws Exception {
        _speedtimer.setEnabled(false);
        _speedtimer.setEnabled(true);
        // force a fresh read of the targets
        _speedcfgat = 0L;
        _checkspeednow();
        return "";
    }

    /**
     * Returns the status bar's bottom edge and the scene height as text, e.g. 838 of 860, or the
     * error message when they can't be read.
     */
    public static String _statusbarplacement() throws Exception {
        try {
            JavaObject _bounds = _statusbar.RunMethodJO("localToScene",
                    new Object[]{_statusbar.RunMethod("getBoundsInLocal", (Object[]) Common.Null)});
            double _sceneh = BA.ObjectToNumber(_statusbar.RunMethodJO("getScene", (Object[]) Common.Null)
                    .RunMethod("getHeight", (Object[]) Common.Null));
            return BA.NumberToString(Common.Round(BA.ObjectToNumber(_bounds.RunMethod("getMaxY", (Object[]) Common.Null))))
                    + " of " + BA.NumberToString(Common.Round(_sceneh));
        } catch (Exception e) {
            ba.setLastException(e);
            return Common.LastException(ba).getMessage();
        }
    }

    /**
     * Adds a status-bar label with an optional 13-pixel icon, preceded by a separator unless
     * muted, and returns it.
     */
    public static LabelWrapper _statusitem(String _icon, boolean _mute) throws Exception {
        if (!_mute) {
            JavaObject _sep = new JavaObject();
            _sep.InitializeNewInstance("javafx.scene.layout.Region", (Object[]) Common.Null);
            ui._addclass(_sep.getObject(), "statusbar-sep");
            ui._add(_statusbar.getObject(), _sep.getObject());
        }
        LabelWrapper _lb = ui._lbl("", "statusbar-item");
        if (!_icon.equals("")) {
            ui._j(_lb.getObject()).RunMethod("setGraphic", new Object[]{ui._icon(_icon, 13.0).getObject()});
        }
        ui._add(_statusbar.getObject(), _lb.getObject());
        return _lb;
    }

    /**
     * Creates one status light, a 4.5-radius circle with a neutral fill; the caller adds it to a
     * parent through _lighttip.
     */
    public static JavaObject _statuslight(JavaObject _parent) throws Exception {
        JavaObject _light = new JavaObject();
        _light.InitializeNewInstance("javafx.scene.shape.Circle", new Object[]{4.5});
        _light.RunMethod("setFill", new Object[]{ui._hextocolour("#475569").getObject()});
        ui._addclass(_light.getObject(), "status-light");
        return _light;
    }

    /**
     * Joins the texts of six status-bar items with vertical bars; returns empty until the status
     * bar exists.
     */
    public static String _statussummary() throws Exception {
        if (!_lblstsource.IsInitialized()) {
            return "";
        }
        StringBuilderWrapper _sb = new StringBuilderWrapper();
        _sb.Initialize();
        for (LabelWrapper _lb : new LabelWrapper[]{_lblstsource, _lblstprinter, _lblstuser, _lblstpc,
                _lblstversion, _lblstclock}) {
            if (_sb.getLength() > 0) {
                _sb.Append(" | ");
            }
            _sb.Append(_lb.getText());
        }
        return _sb.ToString();
    }

    /**
     * Turns off the card-watch timer when it exists, stops the engine's watcher and hides any
     * pop-up.
     */
    public static String _stopcardwatch() throws Exception {
        if (_cardwatchtimer.IsInitialized()) {
            _cardwatchtimer.setEnabled(false);
        }
        _eng.RunMethod("nfcWatchStop", (Object[]) Common.Null);
        _hidecardpopup();
        return "";
    }

    /**
     * Opens the upload-queue dialog. With conflicts it offers keep-theirs and keep-mine buttons;
     * otherwise it lists waiting changes or says nothing is waiting. The result triggers a retry,
     * an overwrite or a discard.
     */
    public static String _syncbtn_click() throws Exception {
        List _items = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                (java.util.List) _eng.RunMethod("outboxItems", (Object[]) Common.Null));
        String _why = BA.ObjectToString(_eng.RunMethod("dbOfflineNote", (Object[]) Common.Null));
        // Conflicts are counted from the item states to choose the dialog's title, icon and
        // buttons.
        int _inconflict = 0;
        BA.IterableList group = _items;
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            Map _i = (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), (java.util.Map) group.Get(index));
            if (db._nz(_i.Get("state")).equals("conflict")) {
                _inconflict++;
            }
        }
        double _ww = 760.0;
        dialog _d = new dialog();
        if (_inconflict > 0) {
            _d._initialize(ba,
                    BA.NumberToString(_inconflict)
                    + BA.ObjectToString(_inconflict == 1 ? " change needs a decision" : " changes need a decision"),
                    "Another user changed the same person in the cardholder database after this PC saved its change.",
                    _ww);
            _d._seticon("warning");
        } else {
            _d._initialize(ba, "Changes waiting to upload",
                    "Saved on this PC first, then written to the cardholder database one person at a time - nothing is lost if the network drops.",
                    _ww);
            _d._seticon("upload");
        }
        if (_items.getSize() == 0) {
            // With an empty queue, the offline note is shown as a warning when there is one,
            // otherwise a message that nothing is waiting.
            _d._addinfo(BA.ObjectToString(!_why.equals("") ? _why
                    : "Nothing is waiting - every change has reached the cardholder database."), !_why.equals(""));
        } else {
            if (_inconflict > 0) {
                _d._addinfo("Keep mine: your change is written over the other user's values.\nKeep theirs: your change is dropped and the database's values are shown again.\nThe choice applies to every change that needs a decision. Changes waiting behind them follow on their own.",
                        true);
            }
            _d._addnode(_queuelist(_items, _ww - 58.0).getObject());
            if (!_why.equals("")) {
                _d._addinfo(_why, true);
            }
        }
        if (_inconflict > 0) {
            _d._addfooterbutton("discard", "Keep theirs (drop mine)", "close", "btn-ghost");
            _d._addfooterbutton("overwrite", "Keep mine (overwrite)", "upload", "");
        }
        // The main button reads OK on an empty queue and Try again now otherwise.
        _d._setsavebutton(BA.ObjectToString(_items.getSize() == 0 ? "OK" : "Try again now"),
                BA.ObjectToString(_items.getSize() == 0 ? "check" : "refresh"), false);
        Map _r = _d._show();
        if (!_r.IsInitialized()) {
            return "";
        }
        // The save button gives no _choice key, so it counts as ok; a retry is sent only when
        // something is queued.
        switch (BA.switchObjectToInt(BA.ObjectToString(_r.GetDefault("_choice", "ok")), "ok", "overwrite", "discard")) {
            case 0:
                if (_items.getSize() > 0) {
                    _eng.RunMethod("outboxRetry", (Object[]) Common.Null);
                }
                break;
            case 1: {
                int _n = (int) BA.ObjectToNumber(_eng.RunMethod("outboxResolve", new Object[]{"overwrite"}));
                audit._rec("Cardholders", "Upload conflict - kept this PC's version",
                        BA.NumberToString(_n) + " change(s)", "overwrote another user's newer values");
                break;
            }
            case 2: {
                int _n = (int) BA.ObjectToNumber(_eng.RunMethod("outboxResolve", new Object[]{"discard"}));
                audit._rec("Cardholders", "Upload conflict - kept the other user's version",
                        BA.NumberToString(_n) + " change(s)", "this PC's changes dropped");
                // show the database's values again straight away
                _sourcedatarefreshed();
                break;
            }
            default:
                break;
        }
        return "";
    }

    /**
     * Runs every two seconds: updates the clock, a pending address, photo saving and the upload
     * pill, then checks for changed source data and runs slower jobs. Errors after the photo check
     * are logged and the tick ends.
     */
    public static String _synctimer_tick() throws Exception {
        _updatestatusclock();
        if (_statusaddrpending) {
            _refreshsidefooter();
        }
        _checkphotosaving();
        try {
            _showsync((List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    (java.util.List) _eng.RunMethod("outboxStatus", (Object[]) Common.Null)),
                    BA.ObjectToString(_eng.RunMethod("dbOfflineNote", (Object[]) Common.Null)));
            int _g = (int) BA.ObjectToNumber(_eng.RunMethod("dbSnapshotGen", (Object[]) Common.Null));
            // A data change seen while the overlay is up is left for a later tick, since the
            // generation is not stored until then.
            if (_g != _syncgen && _overlaycount == 0) {
                _syncgen = _g;
                _sourcedatarefreshed();
            }
            _syncticks++;
            // Every 10,800 ticks of two seconds, that is every six hours, checks for an update
            // while someone is signed in.
            if (_syncticks % 10800 == 0 && auth._signedin()) {
                updates._checknow(false);
            }
            // Every 30 ticks, once a minute, asks the engine to check each queued datasource's URL
            // for changes.
            if (_syncticks % 30 == 0 && auth._signedin()) {
                BA.IterableList group = _alldatasources();
                int groupLen = group.getSize();
                for (int index = 0; index < groupLen; index++) {
                    datasource _dx = (datasource) group.Get(index);
                    if (_dx._queued()) {
                        _eng.RunMethod("dbRefreshCheck", new Object[]{db._nz(_dx._source.Get("url"))});
                    }
                }
            }
        } catch (Exception e) {
            ba.setLastException(e);
            Common.LogImpl("01310742", "Upload queue status: " + Common.LastException(ba).getMessage(), 0);
        }
        return "";
    }

    /**
     * Switches to the opposite of the mode on screen; a system choice therefore becomes an
     * explicit light or dark choice.
     */
    public static String _themebtn_click() throws Exception {
        _settheme(BA.ObjectToString(_darkmode ? "light" : "dark"));
        return "";
    }

    /**
     * Returns the theme to apply: the global choice, default system, overridden by the signed-in
     * user's own stored choice when there is one.
     */
    public static String _themechoice() throws Exception {
        String _t = db._localget("theme", "system");
        if (auth._signedin()) {
            return db._localget("theme." + auth._signedinname().toLowerCase(Common.stringLocale), _t);
        }
        return _t;
    }

    /**
     * Shows a message in the single toast label, styled by kind (error, success or empty for
     * plain). Restarting the timer gives each new toast the full 2.8 seconds.
     */
    public static String _toast(String _message, String _kind) throws Exception {
        _toastlbl.setText(_message);
        ui._removeclass(_toastlbl.getObject(), "toast-error");
        ui._removeclass(_toastlbl.getObject(), "toast-success");
        if (!_kind.equals("")) {
            ui._addclass(_toastlbl.getObject(), "toast-" + _kind);
        }
        _toastlbl.setVisible(true);
        _toasttimer.setEnabled(false);
        _toasttimer.setEnabled(true);
        return "";
    }

    /**
     * Hides the toast and stops the timer, so it fires once per toast.
     */
    public static String _toasttimer_tick() throws Exception {
        _toasttimer.setEnabled(false);
        _toastlbl.setVisible(false);
        return "";
    }

    /**
     * Returns the names of built pages whose UnsavedText sub returns non-empty text; pages without
     * that sub are skipped.
     */
    public static List _unsavedpages() throws Exception {
        List _pg = new List();
        _pg.Initialize();
        BA.IterableList group = _pages.Keys();
        int groupLen = group.getSize();
        for (int index = 0; index < groupLen; index++) {
            String _k = BA.ObjectToString(group.Get(index));
            Object _p = _pages.Get(_k);
            if (Common.SubExists(ba, _p, "UnsavedText")
                    && !BA.ObjectToString(Common.CallSubNew(ba, _p, "UnsavedText")).equals("")) {
                _pg.Add(_k);
            }
        }
        return _pg;
    }

    /**
     * Shows the activity row for a running download or, failing that, a photo-saving run, and
     * hides it when neither is active.
     */
    public static String _updateactivity() throws Exception {
        if (!_statusact.IsInitialized()) {
            return "";
        }
        Map _show = new Map();
        if (_downloadinfo.IsInitialized()) {
            _show = _downloadinfo;
        } else if (_photooptwas && _photooptinfo.IsInitialized()) {
            _show = _photooptinfo;
        }
        boolean _on = _show.IsInitialized();
        if (_on) {
            _lblstact.setText(BA.ObjectToString(_show.Get("short")));
            _barstact.setProgress(BA.ObjectToNumber(_show.Get("fraction")));
            // A brief text, when present, is shown in place of the detail.
            _lblstactdetail.setText(BA.ObjectToString(_show.GetDefault("brief", _show.Get("detail"))));
        }
        _statusact.RunMethod("setVisible", new Object[]{_on});
        _statusact.RunMethod("setManaged", new Object[]{_on});
        return "";
    }

    public static String _updatebtn_click() throws Exception {
        updates._showdialog();
        return "";
    }

    /**
     * Recolours the three status lights and their tooltips and starts or stops blinking. Returns
     * early until the status bar exists.
     */
    public static String _updatelights() throws Exception {
        if (!_lightconn.IsInitialized()) {
            return "";
        }
        String _level = "#64748B";
        String _tip = "Connection: not checked yet";
        switch (BA.switchObjectToInt(_speedlevel, "green", "amber", "red")) {
            case 0:
                _level = "#22C55E";
                _tip = "Connection: good";
                break;
            case 1:
                _level = "#F59E0B";
                _tip = "Connection: slow";
                break;
            case 2:
                _level = "#EF4444";
                _tip = "Connection: poor or no connection";
                break;
            default:
                break;
        }
        // A read error overrides any speed level on the connection light.
        if (!_acterror.equals("")) {
            _level = "#EF4444";
            _tip = "Connection: reading from the data source failed - " + db._cut(_acterror, 160);
        }
        _lightconn.RunMethod("setFill", new Object[]{ui._hextocolour(_level).getObject()});
        _tipconn.RunMethod("setText",
                new Object[]{_tip + "\n(the network light at the top: speed to the data folder / data source)"});
        boolean _downactive = _actdown > 0 || _downloadinfo.IsInitialized();
        _lightdown.RunMethod("setFill",
                new Object[]{ui._hextocolour(BA.ObjectToString(_downactive ? "#38BDF8" : "#334155")).getObject()});
        _tipdown.RunMethod("setText",
                new Object[]{_downactive ? "Download: reading from the data source" : "Download: nothing being read"});
        boolean _upactive = _actup > 0 || _photooptwas || _syncuploading;
        String _colour = "#334155";
        String _tip2 = "Upload: nothing waiting";
        // The upload light's priority is a conflict first, then waiting changes that are not
        // uploading, then active writing.
        if (_synclevel.equals("red")) {
            _colour = "#EF4444";
            _tip2 = "Upload: a change needs a decision - click the pill at the top";
        } else if (_synclevel.equals("amber") && !_syncuploading) {
            _colour = "#F59E0B";
            _tip2 = "Upload: changes are waiting to upload - the pill at the top says how many";
        } else if (_upactive) {
            _colour = "#38BDF8";
            _tip2 = "Upload: saving to the data source";
            if (_photooptwas && _actup == 0 && !_syncuploading) {
                _tip2 = "Upload: saving smaller photos to the data source";
            }
        }
        _lightup.RunMethod("setFill", new Object[]{ui._hextocolour(_colour).getObject()});
        _tipup.RunMethod("setText", new Object[]{_tip2});
        boolean _busy = _downactive || _upactive;
        // Blinking runs only while the download or upload light is active.
        if (_blinktimer.IsInitialized() && _blinktimer.getEnabled() != _busy) {
            _blinktimer.setEnabled(_busy);
        }
        // a light that has stopped blinking returns to full opacity
        double _full = 1.0;
        if (!_downactive) {
            _lightdown.RunMethod("setOpacity", new Object[]{_full});
        }
        if (!_upactive) {
            _lightup.RunMethod("setOpacity", new Object[]{_full});
        }
        return "";
    }

    /**
     * Shows the time as two-digit hours and minutes. The date label is refreshed only when the
     * clock text changes, at most once a minute.
     */
    public static String _updatestatusclock() throws Exception {
        if (!_lblstclock.IsInitialized()) {
            return "";
        }
        long _now = DateTime.getNow();
        String _clock = Common.NumberFormat(DateTime.GetHour(_now), 2, 0) + ":"
                + Common.NumberFormat(DateTime.GetMinute(_now), 2, 0);
        if (!_lblstclock.getText().equals(_clock)) {
            _lblstclock.setText(_clock);
            _lbltoday.setText(db._today());
        }
        return "";
    }

    /**
     * Rebuilds the window title from the version and build, the shared data folder when shared,
     * and the signed-in user's name.
     */
    public static String _updatetitle() throws Exception {
        String _t = "Northwind ID Badge Designer " + _app_version + "  (build " + _app_build + ")";
        if (db._shared) {
            _t = _t + "  -  shared data: " + db._datadir;
        }
        if (auth._signedin()) {
            _t = _t + "  -  " + auth._displayname(auth._user);
        }
        _mainform.setTitle(_t);
        return "";
    }

    /**
     * Starts waiting for queued uploads and returns a wrapper that callers can Wait For; its
     * result says whether leaving may go ahead.
     */
    public static Common.ResumableSubWrapper _uploadsbeforeleaving(String _what) throws Exception {
        ResumableSub_UploadsBeforeLeaving rsub = new ResumableSub_UploadsBeforeLeaving(null, _what);
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * Gives a node a preferred width and sets its minimum height to its preferred height, so
     * wrapped text grows taller instead of being cut.
     */
    public static String _wrapat(Object _node, double _w) throws Exception {
        JavaObject _jo = (JavaObject) AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _node);
        _jo.RunMethod("setPrefWidth", new Object[]{_w});
        JavaObject _region = new JavaObject();
        _region.InitializeStatic("javafx.scene.layout.Region");
        _jo.RunMethod("setMinHeight", new Object[]{_region.GetField("USE_PREF_SIZE")});
        return "";
    }

    /**
     * Raises the main window once: restores it if minimised, keeps it on top for 600 ms while it
     * takes the front and focus, then clears always-on-top. An error is logged and the same delay
     * and reset still follow.
     */
    public static class ResumableSub_BringToFront extends BA.ResumableSub {
        main parent;
        JavaObject _stg = null;
        boolean _minimised = false;

        public ResumableSub_BringToFront(main parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                return;
                            case 0:
                                state = 1;
                                continue;
                            case 1:
                                state = 12;
                                catchState = 11;
                                state = 3;
                                continue;
                            case 3:
                                state = 4;
                                catchState = 11;
                                // The JavaFX stage is read from the form's stage field.
                                _stg = ui._j(main._mainform).GetFieldJO("stage");
                                _minimised = BA.ObjectToBoolean(_stg.RunMethod("isIconified",
                                        (Object[]) Common.Null));
                                continue;
                            case 4:
                                state = 9;
                                if (_minimised) {
                                    state = 6;
                                }
                                continue;
                            case 6:
                                state = 9;
                                _stg.RunMethod("setIconified", new Object[]{false});
                                continue;
                            case 9:
                                state = 12;
                                // Always-on-top is set before toFront so the window stays above
                                // others until the delay ends.
                                main._mainform.setAlwaysOnTop(true);
                                _stg.RunMethod("toFront", (Object[]) Common.Null);
                                _stg.RunMethod("requestFocus", (Object[]) Common.Null);
                                continue;
                            // An error in the steps above lands here, is logged, and flows into
                            // the same wait and reset.
                            case 11:
                                state = 12;
                                catchState = 0;
                                Common.LogImpl("0196617", "BringToFront: " + Common.LastException(ba).getMessage(), 0);
                                continue;
                            case 12:
                                state = -1;
                                catchState = 0;
                                // Resumes in case 13 after 600 ms.
                                Common.Sleep(ba, this, 600);
                                state = 13;
                                return;
                            case 13:
                                state = -1;
                                main._mainform.setAlwaysOnTop(false);
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    ba.setLastException(e);
                }
            }
        }
    }

    /**
     * Waits for queued uploads before closing; when the user chooses not to close anyway, the
     * window simply stays open.
     */
    public static class ResumableSub_FlushThenClose extends BA.ResumableSub {
        main parent;
        boolean _go;

        public ResumableSub_FlushThenClose(main parent) {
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
                        // Resumes in case 7 with the boolean from _uploadsbeforeleaving.
                        Common.WaitFor("complete", ba, this, main._uploadsbeforeleaving("close"));
                        state = 7;
                        return;
                    case 1:
                        state = 6;
                        if (!_go) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        return;
                    case 6:
                        state = -1;
                        // Set before Close so the close handler lets this close through instead of
                        // waiting for uploads again.
                        main._closingnow = true;
                        main._mainform.Close();
                        continue;
                    case 7:
                        state = 1;
                        _go = (Boolean) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Restarts the app to install a ready update: saves each unsaved page, waits for queued
     * uploads, then installs and exits. A page that fails to save, a choice not to leave, or an
     * install error stops the restart.
     */
    public static class ResumableSub_RestartForUpdate extends BA.ResumableSub {
        main parent;
        String _saver = "";
        String _k = "";
        boolean _saved = false;
        boolean _go;
        String _err = "";
        dialog _d = null;
        BA.IterableList group2;
        int index2;
        int groupLen2;

        public ResumableSub_RestartForUpdate(main parent) {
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
                        _saver = "SaveUnsaved";
                        continue;
                    case 1:
                        state = 8;
                        // Loops over the unsaved pages through states 19, 3, 4, 7 and 20, and
                        // moves on to the upload wait once the list is done.
                        group2 = main._unsavedpages();
                        index2 = 0;
                        groupLen2 = group2.getSize();
                        state = 19;
                        continue;
                    case 3:
                        state = 4;
                        // Each page is asked to save; a false result stops the restart with a
                        // toast.
                        _saved = BA.ObjectToBoolean(Common.CallSubNew(ba, main._pages.Get(_k), _saver));
                        continue;
                    case 4:
                        state = 7;
                        if (!_saved) {
                            state = 6;
                        }
                        continue;
                    case 6:
                        state = 7;
                        main._toast("Not restarted - save or discard your changes first", "error");
                        return;
                    case 7:
                        state = 20;
                        continue;
                    case 8:
                        state = 9;
                        // Resumes in case 21 with whether leaving may go ahead.
                        Common.WaitFor("complete", ba, this, main._uploadsbeforeleaving("update"));
                        state = 21;
                        return;
                    case 9:
                        state = 14;
                        if (!_go) {
                            state = 11;
                        }
                        continue;
                    case 11:
                        state = 14;
                        return;
                    case 14:
                        state = 15;
                        // An empty string from install means it started; any other text is the
                        // error shown in the dialog.
                        _err = updates._install(true);
                        continue;
                    case 15:
                        state = 18;
                        if (!_err.equals("")) {
                            state = 17;
                        }
                        continue;
                    case 17:
                        state = 18;
                        _d = new dialog();
                        _d._initialize(ba, "Update not started", "", 520.0);
                        _d._alertkind("error", "The update could not be started: " + _err);
                        return;
                    case 18:
                        state = -1;
                        // Set so the close handler does not hold this close, then the app exits.
                        main._closingnow = true;
                        main._mainform.Close();
                        Common.ExitApplication();
                        continue;
                    case 19:
                        state = 8;
                        if (index2 < groupLen2) {
                            state = 3;
                            _k = BA.ObjectToString(group2.Get(index2));
                        }
                        continue;
                    case 20:
                        state = 19;
                        index2++;
                        continue;
                    case 21:
                        state = 9;
                        _go = (Boolean) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Runs the self-test unless one is already running, and records its start and end in the audit
     * log.
     */
    public static class ResumableSub_RunSelfTest extends BA.ResumableSub {
        main parent;
        boolean _ok;

        public ResumableSub_RunSelfTest(main parent) {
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
                        // A second request while a test is running ends here without doing
                        // anything.
                        if (main._st.IsInitialized() && main._st._running) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        return;
                    case 6:
                        state = -1;
                        main._st._initialize(ba);
                        audit._rec("Self-test", "Started", "", "");
                        // Resumes in case 7 with the test's boolean result; a failure adds a
                        // pointer to the report in the audit entry.
                        Common.WaitFor("complete", ba, this, main._st._run());
                        state = 7;
                        return;
                    case 7:
                        state = -1;
                        _ok = (Boolean) result[0];
                        audit._rec("Self-test", "Finished", "", BA.ObjectToString(_ok ? "" : "see the report"));
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Waits up to 20 seconds for queued uploads, polling every 300 ms. It stops early when the
     * queue empties, or after 3 seconds while the status says the database is unreachable. Returns
     * true when nothing is left; otherwise asks whether to close or update anyway and returns that
     * answer.
     */
    public static class ResumableSub_UploadsBeforeLeaving extends BA.ResumableSub {
        main parent;
        String _what;
        long _t0 = 0L;
        List _qs = null;
        boolean _failing = false;
        int _left = 0;
        List _qs2 = null;
        boolean _isupdate = false;
        dialog _d = null;
        String _msg = "";
        boolean _go2 = false;

        public ResumableSub_UploadsBeforeLeaving(main parent, String _what) {
            this.parent = parent;
            this._what = _what;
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
                        continue;
                    case 1:
                        state = 6;
                        // An empty queue returns true at once, with no toast or retry.
                        if (main._outboxwaiting() == 0) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        Common.ReturnFromResumableSub(this, true);
                        return;
                    case 6:
                        state = 7;
                        main._toast("Uploading " + BA.NumberToString(main._outboxwaiting())
                                + " change(s) to the cardholder database before closing...", "");
                        // A retry is requested once, and the loop then only watches the count.
                        main._eng.RunMethod("outboxRetry", (Object[]) Common.Null);
                        _t0 = DateTime.getNow();
                        continue;
                    case 7:
                        // keep trying for up to 20 seconds
                        state = 22;
                        if (DateTime.getNow() - _t0 < 20000L) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        state = 10;
                        // Resumes in case 29 after each 300 ms pause, which leads back to the
                        // count check.
                        Common.Sleep(ba, this, 300);
                        state = 29;
                        return;
                    case 10:
                        state = 15;
                        if (main._outboxwaiting() == 0) {
                            state = 12;
                        }
                        continue;
                    case 12:
                        state = 15;
                        state = 22;
                        continue;
                    case 15:
                        state = 16;
                        _qs = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                (java.util.List) main._eng.RunMethod("outboxStatus", (Object[]) Common.Null));
                        // Position 2 of the queue status says whether the database is unreachable.
                        _failing = BA.ObjectToBoolean(_qs.Get(2));
                        continue;
                    case 16:
                        // give up early when the database is unreachable
                        state = 21;
                        if (_failing && DateTime.getNow() - _t0 > 3000L) {
                            state = 18;
                        }
                        continue;
                    case 18:
                        state = 21;
                        state = 22;
                        continue;
                    case 21:
                        state = 7;
                        continue;
                    case 22:
                        state = 23;
                        // The count is read once more after the loop, whichever way it ended.
                        _left = main._outboxwaiting();
                        continue;
                    case 23:
                        state = 28;
                        if (_left == 0) {
                            state = 25;
                        }
                        continue;
                    case 25:
                        state = 28;
                        Common.ReturnFromResumableSub(this, true);
                        return;
                    case 28:
                        state = -1;
                        _qs2 = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                                (java.util.List) main._eng.RunMethod("outboxStatus", (Object[]) Common.Null));
                        _isupdate = _what.equals("update");
                        _d = new dialog();
                        _d._initialize(ba, "Changes not uploaded yet", "", 540.0);
                        _msg = BA.NumberToString(_left) + " change(s) could not reach the cardholder database yet ("
                                + BA.ObjectToString(_qs2.Get(3))
                                + ").\n\nThey are kept safely on this PC and upload the next time ID Badge Designer starts here. "
                                + BA.ObjectToString(_isupdate ? "Update anyway?" : "Close anyway?");
                        // The dialog's wording follows _what, update or close; its answer becomes
                        // the sub's result.
                        _go2 = _d._ask("warning", _msg, BA.ObjectToString(_isupdate ? "Update" : "Close"), false);
                        Common.ReturnFromResumableSub(this, _go2);
                        return;
                    case 29:
                        state = 10;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Holds a database result: a map of column names and a list of rows, plus a free tag;
     * Initialize creates empty ones and marks the value as set.
     */
    public static class _dbresult {
        public boolean IsInitialized;
        public Object Tag;
        public Map Columns;
        public List Rows;

        public void Initialize() {
            IsInitialized = true;
            Tag = new Object();
            Columns = new Map();
            Rows = new List();
        }

        @Override
        public String toString() {
            return BA.TypeToString(this, false);
        }
    }

    /**
     * Holds a named database command with its parameters; Initialize sets an empty name and an
     * empty parameter array.
     */
    public static class _dbcommand {
        public boolean IsInitialized;
        public String Name;
        public Object[] Parameters;

        public void Initialize() {
            IsInitialized = true;
            Name = "";
            Parameters = new Object[0];
            for (int i = 0; i < Parameters.length; i++) {
                Parameters[i] = new Object();
            }
        }

        @Override
        public String toString() {
            return BA.TypeToString(this, false);
        }
    }
}
