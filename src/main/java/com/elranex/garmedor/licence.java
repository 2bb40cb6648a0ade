/*
 * Manages the application's licence on the client side. A status map held in _status comes from
 * named methods on main._eng, and a licence server is reached with JSON POST requests through
 * _post. _init loads the status once and starts the Background loop, which runs CheckNow at once
 * and again six hours after each check ends; CheckNow either renews a licence with a "check"
 * request or asks for a trial token, and hands any token to _savetoken, which replaces _status.
 * ShowDialog branches to KeyFlow, to RegisterFlow then VerifyFlow then _payflow, to ResendFlow and
 * to Deactivate. Each ResumableSub class is a state machine that resume runs until a return; Sleep
 * or WaitFor brings it back at the state assigned just before that return, and _checking keeps two
 * CheckNow runs from overlapping.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.collections.JSONParser;

public class licence {
    public static licence mostCurrent = new licence();
    /**
     * Framework context for this module: every resumable sub here is resumed with it, and dialogs,
     * HTTP jobs, Sleep and WaitFor all receive it.
     */
    public static BA ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.licence", null);
    public static Common __c;
    public static JFX _fx;
    /**
     * Base address of the licence server; _post appends the operation name directly, so the value
     * needs a trailing slash for requests such as base plus "check".
     */
    public static String _api;
    /**
     * Last status map parsed from the engine's JSON. It is read for the keys state, canPrint,
     * message, company, name, email, seats, key5, daysLeft and needsCheck, and is replaced
     * wholesale by _init, _refresh and a successful _savetoken.
     */
    public static Map _status;
    /**
     * True while a CheckNow run is between its start and its final state; a second run that starts
     * meanwhile returns false at once instead of sending a request.
     */
    public static boolean _checking;
    /**
     * Set by the first _init so the six-hour Background loop is started only once, however often
     * _init is called.
     */
    public static boolean _started;
    public static main _main;
    public static auth _auth;
    public static archive _archive;
    public static accesssync _accesssync;
    public static audit _audit;
    public static db _db;
    public static diag _diag;
    public static printerio _printerio;
    public static sharing _sharing;
    public static templateio _templateio;
    public static ui _ui;
    public static updates _updates;
    public static httputils2service _httputils2service;

    static {
        // Registers this class's subs with the framework so events such as "complete" and
        // "jobdone" can be dispatched to the waiting resumable subs.
        ba.loadHtSubs(licence.class);
        // The SHELL and CREATE events are raised only when the context's class name ends in
        // ShellBA; with the plain FxBA this block just sets the fields.
        if (ba.getClass().getName().endsWith("ShellBA")) {
            ba.raiseEvent2(null, true, "SHELL", false);
            ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.licence", ba);
        }
        // Every field starts empty or false here; _process_globals gives _fx, _api and _status
        // their working values.
        __c = null;
        _fx = null;
        _api = "";
        _status = null;
        _checking = false;
        _started = false;
        _main = null;
        _auth = null;
        _archive = null;
        _accesssync = null;
        _audit = null;
        _db = null;
        _diag = null;
        _printerio = null;
        _sharing = null;
        _templateio = null;
        _ui = null;
        _updates = null;
        _httputils2service = null;
    }

    /**
     * Returns the class itself; _post passes it to httpjob._initialize along with ba.
     */
    public static Class<?> getObject() {
        return licence.class;
    }

    /**
     * Starts the endless check loop; nothing waits on it, so the call returns as soon as the first
     * request has been sent.
     */
    public static void _background() throws Exception {
        new ResumableSub_Background(null).resume(ba, null);
    }

    // event stub for "Wait For ... Complete"
    public static void _complete(boolean _done) throws Exception {
    }

    /**
     * Refreshes the status first so the answer reflects the engine's current view rather than the
     * last cached map.
     */
    public static boolean _canprint() throws Exception {
        _refresh();
        return db._istrue(_status.Get("canPrint"));
    }

    /**
     * Returns a wrapper that callers can wait on with WaitFor("complete"); the value delivered is
     * a Boolean telling whether the server gave any readable answer.
     */
    public static Common.ResumableSubWrapper _checknow(boolean _manual) throws Exception {
        ResumableSub_CheckNow rsub = new ResumableSub_CheckNow(null, _manual);
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * Runs the deactivation dialog and request; callers get no result and do not wait for it.
     */
    public static void _deactivate() throws Exception {
        new ResumableSub_Deactivate(null).resume(ba, null);
    }

    /**
     * Loads the licence state for this app folder and then starts background checking; safe to
     * repeat, since only the first call starts the loop.
     */
    public static String _init() throws Exception {
        try {
            // The engine gets the application folder and returns the status as JSON text, which
            // db._parsejson turns into the map.
            _status = db._parsejson(BA.ObjectToString(main._eng.RunMethod("licenceInit", new Object[]{main._appfolder})));
        } catch (Exception e) {
            ba.setLastException(e);
            diag._add("Licence", "could not be read: " + Common.LastException(ba).getMessage());
            // When the engine fails, the status falls back to an expired state with printing
            // blocked, so _canprint returns false instead of reading a missing map.
            _status = Common.createMap(new Object[]{"state", "expired", "canPrint", false, "message",
                    "The licence could not be read"});
        }
        main._showlicencepill();
        // _started guards the loop: a second _init refreshes the status and the pill but never
        // starts a second six-hour loop.
        if (!_started) {
            _started = true;
            _background();
        }
        return "";
    }

    /**
     * Asks for a licence key and activates this PC with it; does not wait, so callers carry on
     * while the dialog flow runs.
     */
    public static void _keyflow() throws Exception {
        new ResumableSub_KeyFlow(null).resume(ba, null);
    }

    /**
     * Machine identifier from the engine; sent with check, trial, register, activate and
     * deactivate requests so the server can tie a licence to this PC.
     */
    public static String _machine() throws Exception {
        return BA.ObjectToString(main._eng.RunMethod("licenceMachine", (Object[]) Common.Null));
    }

    /**
     * Shown after a confirmed email address. _r is the server's verify answer: payUrl and price
     * shape the buy paragraph, and licences counts keys the address already owns.
     */
    public static String _payflow(Map _r) throws Exception {
        String _payurl = db._nz(_r.Get("payUrl"));
        String _price = db._nz(_r.Get("price"));
        // A missing "licences" entry counts as 0, which drops the paragraph about existing keys.
        int _licences = (int) BA.ObjectToNumber(_r.GetDefault("licences", 0));
        String _body = "Thank you - your email address is confirmed.\n\n";
        if (!_payurl.equals("")) {
            // The price is added in brackets only when present, e.g. a price "49 EUR" gives "Buy
            // online (49 EUR): ..." and an empty price gives "Buy online: ...".
            _body = _body + "Buy online" + BA.ObjectToString(!_price.equals("") ? " (" + _price + ")" : "")
                    + ": the secure payment page opens in your web browser - choose how many PCs. Your licence key is emailed to you as soon as the payment has gone through.\n\n";
        }
        if (_licences > 0) {
            _body = _body + "This address already has " + BA.NumberToString(_licences)
                    + " licence key(s) - choose Enter licence key (or Email me my key in the Licence window).\n\n";
        }
        // The invoice paragraph is always added, so the body is never empty even without a pay
        // link or existing keys.
        _body = _body + "Paying by invoice instead? Email " + main._app_support_email
                + " and we send the key once it is paid.";
        dialog _d = new dialog();
        _d._initialize(ba, "Email confirmed", "", 580.0);
        _d._seticon("key");
        // The extra "Enter licence key" button is needed only with a pay link, because without one
        // the main button already carries that label.
        if (!_payurl.equals("")) {
            _d._addfooterbutton("key", "Enter licence key", "key", "");
        }
        // The main button returns "ok"; its label depends on payUrl, so "ok" means either "buy" or
        // "enter key" as traced below.
        String _choice = _d._askchoice("success", _body,
                BA.ObjectToString(!_payurl.equals("") ? "Buy licence" : "Enter licence key"), false);
        // With a pay link, "ok" opens the payment page in the default browser and leaves key entry
        // for later via the toast's directions.
        if (_choice.equals("ok") && !_payurl.equals("")) {
            _fx.ShowExternalDocument(_payurl);
            main._toast("When the email with your licence key arrives: Settings > About > Licence > Enter licence key",
                    "");
        } else if (_choice.equals("key") || _choice.equals("ok") && _payurl.equals("")) {
            _keyflow();
        }
        return "";
    }

    /**
     * Every server call goes through here. The wrapper delivers a Map that is uninitialized when
     * no JSON object came back, which every caller checks before reading keys.
     */
    public static Common.ResumableSubWrapper _post(String _op, Map _body) throws Exception {
        ResumableSub_Post rsub = new ResumableSub_Post(null, _op, _body);
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * Event stub for WaitFor("jobdone") in ResumableSub_Post.
     */
    public static void _jobdone(httpjob _j) throws Exception {
    }

    /**
     * Sets the working values; _status becomes an empty map so _who and _requireprint can read it
     * before any engine call has succeeded.
     */
    public static String _process_globals() throws Exception {
        _fx = new JFX();
        // -Dgarmedor.licenceApi points the client at another server (runs and tests: the local stand-in).
        _api = Common.GetSystemProperty("garmedor.licenceApi", "https://updates.northwind.example/licence/api/");
        _status = new Map();
        _checking = false;
        _started = false;
        return "";
    }

    /**
     * Reloads the status from the engine and updates the licence pill in the main window even when
     * the reload failed.
     */
    public static String _refresh() throws Exception {
        try {
            _status = db._parsejson(BA.ObjectToString(main._eng.RunMethod("licenceStatus", (Object[]) Common.Null)));
        } catch (Exception e) {
            ba.setLastException(e);
            diag._add("Licence", "status: " + Common.LastException(ba).getMessage());
        }
        main._showlicencepill();
        return "";
    }

    public static void _registerflow() throws Exception {
        new ResumableSub_RegisterFlow(null).resume(ba, null);
    }

    /**
     * Gate for features that need a licence. It returns true straight away when printing is
     * allowed; otherwise it explains why and returns false whatever the user picks.
     */
    public static boolean _requireprint(String _feature) throws Exception {
        if (_canprint()) {
            return true;
        }
        dialog _d = new dialog();
        _d._initialize(ba, "Licence needed", "", 540.0);
        _d._seticon("key");
        // The status message is followed by ". ", so a message without a final full stop reads as
        // one sentence, e.g. "Trial ended." plus the feature line.
        if (_d._ask("warning",
                db._nz(_status.Get("message")) + ".\n\n" + _feature
                + " needs a licence - designing cards and managing cardholders keep working.", "Licence...", false)) {
            // Only the "Licence..." button opens the licence dialog; the return value stays false
            // because the dialog runs on its own without being waited for.
            _showdialog();
        }
        return false;
    }

    public static void _resendflow() throws Exception {
        new ResumableSub_ResendFlow(null).resume(ba, null);
    }

    /**
     * Stores a token returned by the server; kind is "licence" or "trial". Returns "" on success
     * or a message for the user when the engine rejects the token.
     */
    public static String _savetoken(String _kind, Object _token) throws Exception {
        try {
            // The engine gets the kind and the token text (db._nz of the token) and returns the
            // new status JSON, which replaces _status only when parsing succeeds.
            _status = db._parsejson(BA.ObjectToString(main._eng.RunMethod("licenceSave",
                    new Object[]{_kind, db._nz(_token)})));
            main._showlicencepill();
            return "";
        } catch (Exception e) {
            ba.setLastException(e);
            diag._add("Licence", "token refused: " + Common.LastException(ba).getMessage());
            // On failure _status is left unchanged, so KeyFlow shows this text in its dialog and
            // stays on the key entry.
            return "The licence server's answer isn't valid for this PC - contact Northwind";
        }
    }

    /**
     * Main licence window; reached from _requireprint and from the settings menu.
     */
    public static void _showdialog() throws Exception {
        new ResumableSub_ShowDialog(null).resume(ba, null);
    }

    /**
     * _reg is the registration map built in RegisterFlow; its "email" is used for the code check
     * and it is sent again when a new code is asked for.
     */
    public static void _verifyflow(Map _reg) throws Exception {
        new ResumableSub_VerifyFlow(null, _reg).resume(ba, null);
    }

    /**
     * The display name: the company when it is non-empty, otherwise the person's name, otherwise
     * "".
     */
    public static String _who() throws Exception {
        String _name = db._nz(_status.Get("company"));
        if (_name.equals("")) {
            _name = db._nz(_status.Get("name"));
        }
        return _name;
    }

    /**
     * Endless loop: check, wait six hours, check again. The state machine never reaches its end
     * state, so the loop lasts as long as the application.
     */
    public static class ResumableSub_Background extends BA.ResumableSub {
        licence parent;
        boolean _done;

        public ResumableSub_Background(licence parent) {
            this.parent = parent;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            // Each pass runs one case; "continue" goes straight to the next state, while "return"
            // hands control back until Sleep or WaitFor resumes it.
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        continue;
                    case 1:
                        state = 3;
                        continue;
                    case 3:
                        state = 1;
                        // WaitFor resumes this sub at state 5 when CheckNow completes; the state =
                        // 1 set just before is overwritten by the following assignment.
                        Common.WaitFor("complete", ba, this, licence._checknow(false));
                        state = 5;
                        return;
                    case 4:
                        state = -1;
                        continue;
                    case 5:
                        state = 1;
                        // The check's answered flag; the loop sleeps the same six hours whether or
                        // not the server could be reached.
                        _done = (Boolean) result[0];
                        // every 6 hours
                        Common.Sleep(ba, this, 21600000);
                        // After the sleep, state 6 sends the loop back to state 1 and then 3,
                        // starting the next check.
                        state = 6;
                        return;
                    case 6:
                        state = 1;
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * One licence check. With a licence ("licensed" or "lapsed") it asks the server to confirm it;
     * in any other state it asks for a trial token. The result is true when the server sent a
     * readable JSON answer, even one that refuses.
     */
    public static class ResumableSub_CheckNow extends BA.ResumableSub {
        licence parent;
        boolean _manual;
        /**
         * Set only when a reply map is initialized; a timeout or a non-JSON answer leaves it
         * false, which ShowDialog reports as "can't be reached".
         */
        boolean _answered = false;
        String _st = "";
        Map _p;
        String _code = "";
        Map _msg;

        public ResumableSub_CheckNow(licence parent, boolean _manual) {
            this.parent = parent;
            this._manual = _manual;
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
                        // Another check is already running; this run returns false without
                        // touching _checking, so it does not clear the first run's flag.
                        if (licence._checking) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        Common.ReturnFromResumableSub(this, false);
                        return;
                    case 6:
                        state = 7;
                        // _checking is cleared only in state 40, the common exit of both branches.
                        licence._checking = true;
                        licence._refresh();
                        _answered = false;
                        _st = db._nz(licence._status.Get("state"));
                        continue;
                    case 7:
                        state = 40;
                        // Any state besides "licensed" and "lapsed", such as "trial" or "expired",
                        // goes to the trial request in state 29.
                        if (!_st.equals("licensed") && !_st.equals("lapsed")) {
                            state = 29;
                            continue;
                        }
                        state = 9;
                        continue;
                    case 9:
                        state = 10;
                        continue;
                    case 10:
                        state = 27;
                        // Automatic checks post only when the status says needsCheck; a manual
                        // check from the dialog always posts. Example: manual false and needsCheck
                        // false skip straight to state 27 and on to 40.
                        if (!_manual) {
                            if (!db._istrue(licence._status.Get("needsCheck"))) {
                                continue;
                            }
                        }
                        state = 12;
                        continue;
                    case 12:
                        state = 13;
                        // The stored token, machine id and app version go to the "check"
                        // operation; the reply arrives in state 41 and is stored in _p.
                        Common.WaitFor("complete", ba, this, licence._post("check", Common.createMap(new Object[]{
                                "token", main._eng.RunMethod("licenceToken", (Object[]) Common.Null),
                                "machine", licence._machine(),
                                "app", main._app_version})));
                        state = 41;
                        return;
                    case 13:
                        // not initialized: offline - keep the current licence state
                        state = 26;
                        if (_p.IsInitialized()) {
                            state = 15;
                        }
                        continue;
                    case 15:
                        state = 16;
                        _answered = true;
                        continue;
                    case 16:
                        state = 25;
                        // A confirmed licence comes back with a fresh token, which _savetoken
                        // stores and which replaces _status.
                        if (db._istrue(_p.Get("ok"))) {
                            state = 18;
                            continue;
                        }
                        state = 20;
                        continue;
                    case 18:
                        state = 25;
                        licence._savetoken("licence", _p.Get("token"));
                        continue;
                    case 20:
                        state = 21;
                        _code = db._nz(_p.Get("code"));
                        continue;
                    case 21:
                        state = 24;
                        // Only the codes revoked, deactivated and invalid make this PC forget its
                        // licence; any other refusal code leaves the stored licence in place.
                        if (!_code.equals("revoked") && !_code.equals("deactivated") && !_code.equals("invalid")) {
                            continue;
                        }
                        state = 23;
                        continue;
                    case 23:
                        state = 24;
                        // Forgetting happens before the error is logged and shown, so the final
                        // refresh in state 40 already shows the unlicensed state.
                        main._eng.RunMethod("licenceForget", (Object[]) Common.Null);
                        diag._add("Licence", "the licence server says: " + db._nz(_p.Get("error")));
                        main._toast(db._nz(_p.Get("error")), "error");
                        continue;
                    case 24:
                        state = 25;
                        continue;
                    case 25:
                        state = 26;
                        continue;
                    case 26:
                        state = 27;
                        continue;
                    case 27:
                        state = 40;
                        continue;
                    case 29:
                        state = 30;
                        // Asks for a trial token with the machine id, app version and the engine's
                        // local start value; the reply is stored in _msg in state 42.
                        Common.WaitFor("complete", ba, this, licence._post("trial", Common.createMap(new Object[]{
                                "machine", licence._machine(),
                                "app", main._app_version,
                                "localStart", main._eng.RunMethod("licenceLocalStart", (Object[]) Common.Null)})));
                        state = 42;
                        return;
                    case 30:
                        state = 39;
                        if (_msg.IsInitialized()) {
                            state = 32;
                        }
                        continue;
                    case 32:
                        state = 33;
                        _answered = true;
                        continue;
                    case 33:
                        state = 38;
                        // A refused trial request is not shown to the user; the status simply
                        // stays as the engine reports it.
                        if (db._istrue(_msg.Get("ok"))) {
                            state = 35;
                        }
                        continue;
                    case 35:
                        state = 38;
                        // The trial token goes through the same _savetoken path as a licence
                        // token, only with kind "trial".
                        licence._savetoken("trial", _msg.Get("token"));
                        continue;
                    case 38:
                        state = 39;
                        continue;
                    case 39:
                        state = 40;
                        continue;
                    // Shared exit: clears the guard and refreshes the status so the pill reflects
                    // any token saved or licence forgotten above.
                    case 40:
                        state = -1;
                        licence._checking = false;
                        licence._refresh();
                        Common.ReturnFromResumableSub(this, _answered);
                        return;
                    case 41:
                        state = 13;
                        // The Map that _post returned; it is uninitialized when the server could
                        // not be reached.
                        _p = (Map) result[0];
                        continue;
                    case 42:
                        state = 30;
                        _msg = (Map) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Releases this PC's licence after confirmation. The local licence is forgotten only after the
     * server agrees, or when it calls the licence invalid.
     */
    public static class ResumableSub_Deactivate extends BA.ResumableSub {
        licence parent;
        dialog _q = null;
        Map _res;

        public ResumableSub_Deactivate(licence parent) {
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
                        _q = new dialog();
                        _q._initialize(ba, "Deactivate this PC?", "", 520.0);
                        continue;
                    case 1:
                        state = 6;
                        // Cancelling the confirmation ends the flow without any request.
                        if (!_q._confirm("This PC stops being licensed and the key can be used on another PC.\n\nKeep the email with the licence key - you need it to license a PC again.",
                                "Deactivate", true)) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        // Returns without state -1; nothing waits on this sub, so it is simply
                        // left behind.
                        return;
                    case 6:
                        state = 7;
                        Common.WaitFor("complete", ba, this, licence._post("deactivate", Common.createMap(new Object[]{
                                "token", main._eng.RunMethod("licenceToken", (Object[]) Common.Null),
                                "machine", licence._machine()})));
                        state = 14;
                        return;
                    case 7:
                        state = 10;
                        // Without a reply the local licence is kept, since the server could
                        // otherwise still count this PC as a seat.
                        if (!_res.IsInitialized()) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        state = 10;
                        main._toast("The licence server can't be reached - deactivating needs the internet",
                                "error");
                        return;
                    case 10:
                        // an "invalid" answer still forgets the licence on this PC
                        state = 13;
                        // Example: ok false with code "invalid" skips the error and goes to state
                        // 13, forgetting the licence; ok false with any other code shows the
                        // server's error and stops.
                        if (!db._istrue(_res.Get("ok"))) {
                            if (!db._nz(_res.Get("code")).equals("invalid")) {
                                state = 12;
                            }
                        }
                        continue;
                    case 12:
                        state = 13;
                        main._toast(db._nz(_res.Get("error")), "error");
                        return;
                    case 13:
                        state = -1;
                        // Forget comes first so that the audit line and the refresh below record
                        // the deactivated state.
                        main._eng.RunMethod("licenceForget", (Object[]) Common.Null);
                        // The audit entry uses _who and the machine name, and is read before
                        // _refresh changes _status.
                        audit._rec("App", "Licence deactivated", licence._who(),
                                "on " + BA.ObjectToString(main._eng.RunMethod("licenceMachineName",
                                (Object[]) Common.Null)));
                        licence._refresh();
                        main._toast("This PC is deactivated - the key can now be used on another PC", "success");
                        continue;
                    case 14:
                        state = 7;
                        _res = (Map) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Key entry and activation. Every failure reopens the same dialog with an error and jumps back
     * to state 1, so the user can retry until they cancel or succeed.
     */
    public static class ResumableSub_KeyFlow extends BA.ResumableSub {
        licence parent;
        dialog _d = null;
        Map _r = null;
        String _k = "";
        Map _body = null;
        Map _res;
        String _err = "";

        public ResumableSub_KeyFlow(licence parent) {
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
                        _d = new dialog();
                        _d._initialize(ba, "Enter licence key", "The 30-character key in the email from Northwind",
                                560.0);
                        _d._seticon("key");
                        // The single "key" field; its text is passed to the engine's licenceKey
                        // method in state 3.
                        _d._addtext("key", "Licence key", "", true, false);
                        _d._addhint("key", "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX-XXXXX - copy and paste it from the email");
                        _d._setsavebutton("Activate this PC", "check", false);
                        _r = new Map();
                        // The dialog result; an uninitialized map (dialog closed) leads to state
                        // 19 and ends the flow.
                        _r = _d._show();
                        continue;
                    case 1:
                        state = 19;
                        if (_r.IsInitialized()) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        // The engine turns the raw input into a key or returns "" when it is not
                        // one; only a non-empty result is sent to the server.
                        _k = BA.ObjectToString(main._eng.RunMethod("licenceKey", new Object[]{db._nz(_r.Get("key"))}));
                        continue;
                    case 4:
                        state = 7;
                        if (_k.equals("")) {
                            state = 6;
                        }
                        continue;
                    case 6:
                        state = 7;
                        // _showwitherror reopens the dialog with the message and returns the new
                        // input, which state 1 checks again.
                        _r = _d._showwitherror("That isn't a licence key - check it (30 letters and numbers) and try again");
                        state = 1;
                        continue;
                    case 7:
                        state = 8;
                        main._toast("Activating...", "");
                        _body = new Map();
                        // Activation request: normalized key, machine id and name, OS name and
                        // version joined by a space, and the app version.
                        _body = Common.createMap(new Object[]{
                                "key", _k,
                                "machine", licence._machine(),
                                "machineName", main._eng.RunMethod("licenceMachineName", (Object[]) Common.Null),
                                "os", Common.GetSystemProperty("os.name", "") + " "
                                        + Common.GetSystemProperty("os.version", ""),
                                "app", main._app_version});
                        Common.WaitFor("complete", ba, this, licence._post("activate", _body));
                        state = 20;
                        return;
                    case 8:
                        state = 11;
                        // No readable answer: the dialog reopens with the connection message,
                        // keeping the key the user typed.
                        if (!_res.IsInitialized()) {
                            state = 10;
                        }
                        continue;
                    case 10:
                        state = 11;
                        _r = _d._showwitherror("The licence server can't be reached - check this PC's internet connection and try again");
                        state = 1;
                        continue;
                    case 11:
                        state = 14;
                        // A refusal from the server shows its own "error" text in the dialog.
                        if (!db._istrue(_res.Get("ok"))) {
                            state = 13;
                        }
                        continue;
                    case 13:
                        state = 14;
                        _r = _d._showwitherror(db._nz(_res.Get("error")));
                        state = 1;
                        continue;
                    case 14:
                        state = 15;
                        // An empty string from _savetoken means the token was stored and _status
                        // now holds the licensed state.
                        _err = licence._savetoken("licence", _res.Get("token"));
                        continue;
                    case 15:
                        state = 18;
                        if (!_err.equals("")) {
                            state = 17;
                        }
                        continue;
                    case 17:
                        state = 18;
                        _r = _d._showwitherror(_err);
                        state = 1;
                        continue;
                    case 18:
                        state = 1;
                        // Keeps the key text from index 25 on, so a 30-character key logs only its
                        // last five characters, e.g. "...ABCDE".
                        audit._rec("App", "Licence activated", licence._who(),
                                "key ending " + _k.substring(25) + " on "
                                + BA.ObjectToString(main._eng.RunMethod("licenceMachineName",
                                (Object[]) Common.Null)));
                        // _who is read after _savetoken, so it shows the company or name from the
                        // new licence.
                        main._toast("ID Badge Designer is licensed to " + licence._who() + " - thank you",
                                "success");
                        return;
                    case 19:
                        state = -1;
                        continue;
                    case 20:
                        state = 8;
                        _res = (Map) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Sends one JSON request to the licence server and returns the parsed reply. Connection
     * errors, error bodies and non-JSON answers all end as an uninitialized Map, plus a log line.
     */
    public static class ResumableSub_Post extends BA.ResumableSub {
        licence parent;
        String _op;
        Map _body;
        JSONParser.JSONGenerator _gen = null;
        String _bodytext = "";
        httpjob _job;
        Map _parsed = null;
        String _txt = "";

        public ResumableSub_Post(licence parent, String _op, Map _body) {
            this.parent = parent;
            this._op = _op;
            this._body = _body;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                Common.ReturnFromResumableSub(this, null);
                                return;
                            case 0:
                                state = 1;
                                _gen = new JSONParser.JSONGenerator();
                                // The body map is turned into JSON text once; the same text is
                                // both sent and signed, so it must not be re-encoded between these
                                // steps.
                                _gen.Initialize(_body);
                                _bodytext = _gen.ToString();
                                _job = new httpjob();
                                _job._initialize(ba, "", licence.getObject());
                                // URL is the base plus the operation, e.g. base + "register".
                                _job._poststring(licence._api + _op, _bodytext);
                                _job._getrequest().SetContentType("application/json");
                                // The engine's licenceClientSig gets the operation and the exact
                                // body text, so any change to either after this point would send a
                                // header that no longer matches the body.
                                _job._getrequest().SetHeader("X-Licence-Client",
                                        BA.ObjectToString(main._eng.RunMethod("licenceClientSig",
                                        new Object[]{_op, _bodytext})));
                                // 20000 ms, i.e. 20 seconds, before the request gives up and the
                                // job reports failure.
                                _job._getrequest().setTimeout(20000);
                                // Resumes at state 24 with the finished job as result[0].
                                Common.WaitFor("jobdone", ba, this, _job);
                                state = 24;
                                return;
                            case 1:
                                state = 6;
                                // A failed job's error message is tested the same way as a success
                                // body, so a JSON text carried there is parsed as the answer too.
                                if (_job._success) {
                                    state = 3;
                                    continue;
                                }
                                state = 5;
                                continue;
                            case 3:
                                state = 6;
                                _txt = _job._getstring();
                                continue;
                            case 5:
                                state = 6;
                                _txt = _job._errormessage;
                                continue;
                            case 6:
                                state = 7;
                                // The job is released before parsing, since only _txt is needed
                                // from here on.
                                _job._release();
                                continue;
                            case 7:
                                state = 9;
                                // From here to state 15 any exception moves to state 17 instead of
                                // propagating, so a bad JSON body cannot stop the caller's flow.
                                catchState = 17;
                                continue;
                            case 9:
                                state = 10;
                                catchState = 17;
                                continue;
                            case 10:
                                state = 15;
                                // Only text starting with "{" after trimming is parsed. Example: "
                                // {\"ok\":true}" is parsed; an HTML error page is not, so _parsed
                                // stays uninitialized.
                                if (_txt.trim().startsWith("{")) {
                                    state = 12;
                                }
                                continue;
                            case 12:
                                state = 15;
                                // The assignment happens only when parsing returns, so a parse
                                // error leaves the uninitialized map from state 24.
                                _parsed = db._parsejson(_txt);
                                continue;
                            case 15:
                                state = 18;
                                continue;
                            // Logs the unreadable answer and falls through to state 18, which then
                            // also logs the server as unreachable because _parsed is still
                            // uninitialized.
                            case 17:
                                state = 18;
                                catchState = 0;
                                diag._add("Licence", _op + ": unreadable answer");
                                continue;
                            case 18:
                                state = 23;
                                // Exceptions after this point are thrown to the caller again,
                                // since catchState 0 disables the jump.
                                catchState = 0;
                                if (!_parsed.IsInitialized()) {
                                    state = 20;
                                }
                                continue;
                            case 20:
                                state = 23;
                                diag._add("Licence",
                                        _op + ": the licence server can't be reached (" + db._cut(_txt, 120) + ")");
                                continue;
                            case 23:
                                state = -1;
                                // Callers receive either the parsed map or the uninitialized one
                                // set in state 24; no other value is returned.
                                Common.ReturnFromResumableSub(this, _parsed);
                                return;
                            case 24:
                                state = 1;
                                _job = (httpjob) result[0];
                                // _parsed starts uninitialized on each run, so every path that
                                // does not parse returns the "no answer" marker.
                                _parsed = new Map();
                                _txt = "";
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    // The retry loop around the switch: with catchState 0 the exception
                    // propagates, otherwise the machine restarts at catchState with the exception
                    // recorded in ba.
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
     * Collects contact details and asks the server to email a confirmation code, then hands over
     * to VerifyFlow. Errors reopen the form until the user cancels or the server accepts.
     */
    public static class ResumableSub_RegisterFlow extends BA.ResumableSub {
        licence parent;
        dialog _d = null;
        Map _r = null;
        Map _reg = null;
        Map _res;

        public ResumableSub_RegisterFlow(licence parent) {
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
                        _d = new dialog();
                        _d._initialize(ba, "Register ID Badge Designer",
                                "We email you a 6-digit code to confirm your address", 600.0);
                        _d._seticon("key");
                        _d._addtext("name", "Your name", db._localget("LicName", ""), true, true);
                        // Company defaults to the stored registration value, falling back to the
                        // OrgName setting when none has been saved yet.
                        _d._addtext("company", "Company",
                                db._localget("LicCompany", db._getsetting("OrgName", "")), false, true);
                        _d._addtext("email", "Email", db._localget("LicEmail", ""), true, true);
                        _d._addtext("phone", "Phone", db._localget("LicPhone", ""), false, true);
                        _d._addinfo("Your details are used for your licence and support only.", false);
                        _d._setsavebutton("Send code", "", false);
                        _r = new Map();
                        _r = _d._show();
                        continue;
                    case 1:
                        state = 11;
                        if (_r.IsInitialized()) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        _reg = new Map();
                        _reg = Common.createMap(new Object[]{
                                "name", db._nz(_r.Get("name")).trim(),
                                "company", db._nz(_r.Get("company")).trim(),
                                "email", db._nz(_r.Get("email")).trim(),
                                "phone", db._nz(_r.Get("phone")).trim(),
                                "machine", licence._machine(),
                                "app", main._app_version});
                        // The details are saved locally before the request, so the form is
                        // prefilled next time even when the server cannot be reached.
                        db._localput("LicName", BA.ObjectToString(_reg.Get("name")));
                        db._localput("LicCompany", BA.ObjectToString(_reg.Get("company")));
                        db._localput("LicEmail", BA.ObjectToString(_reg.Get("email")));
                        db._localput("LicPhone", BA.ObjectToString(_reg.Get("phone")));
                        // The reply arrives in state 12 as _res.
                        Common.WaitFor("complete", ba, this, licence._post("register", _reg));
                        state = 12;
                        return;
                    case 4:
                        state = 7;
                        // No readable answer reopens the form with the connection message.
                        if (!_res.IsInitialized()) {
                            state = 6;
                        }
                        continue;
                    case 6:
                        state = 7;
                        _r = _d._showwitherror("The licence server can't be reached - check this PC's internet connection and try again");
                        state = 1;
                        continue;
                    case 7:
                        // "wait" means a code was already sent - go on to the code entry
                        state = 10;
                        if (!db._istrue(_res.Get("ok"))) {
                            if (!db._nz(_res.Get("code")).equals("wait")) {
                                state = 9;
                            }
                        }
                        continue;
                    case 9:
                        state = 10;
                        _r = _d._showwitherror(db._nz(_res.Get("error")));
                        state = 1;
                        continue;
                    case 10:
                        state = 1;
                        // VerifyFlow gets the same map that was sent, so a "Send a new code"
                        // request repeats exactly this registration.
                        licence._verifyflow(_reg);
                        return;
                    case 11:
                        state = -1;
                        continue;
                    case 12:
                        state = 4;
                        _res = (Map) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Asks the server to email again the keys bought with an address; the outcome is shown only as
     * a toast.
     */
    public static class ResumableSub_ResendFlow extends BA.ResumableSub {
        licence parent;
        dialog _d = null;
        Map _r = null;
        Map _res;

        public ResumableSub_ResendFlow(licence parent) {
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
                        _d = new dialog();
                        _d._initialize(ba, "Email me my licence key",
                                "The keys bought with this address are emailed to it again", 520.0);
                        _d._seticon("key");
                        _d._addtext("email", "Email", db._localget("LicEmail", ""), true, false);
                        _d._setsavebutton("Send", "", false);
                        _r = new Map();
                        _r = _d._show();
                        continue;
                    case 1:
                        state = 6;
                        // Closing the dialog returns without any request.
                        if (!_r.IsInitialized()) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 6;
                        return;
                    case 6:
                        state = 7;
                        // Only the trimmed email is sent.
                        Common.WaitFor("complete", ba, this, licence._post("resend",
                                Common.createMap(new Object[]{"email", db._nz(_r.Get("email")).trim()})));
                        state = 13;
                        return;
                    case 7:
                        state = 12;
                        if (_res.IsInitialized()) {
                            state = 9;
                            continue;
                        }
                        state = 11;
                        continue;
                    case 9:
                        state = 12;
                        // The toast shows "message" when the reply has one, otherwise "error",
                        // styled as success or error by the "ok" flag.
                        main._toast(db._nz(_res.GetDefault("message", _res.Get("error"))),
                                BA.ObjectToString(db._istrue(_res.Get("ok")) ? "success" : "error"));
                        continue;
                    case 11:
                        state = 12;
                        main._toast("The licence server can't be reached - check the internet connection", "error");
                        continue;
                    case 12:
                        state = -1;
                        continue;
                    case 13:
                        state = 7;
                        _res = (Map) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * The licence window. Licensed and lapsed states show the licence details with Deactivate and
     * Check now buttons; every other state shows the trial or expiry text with register, resend
     * and key entry choices.
     */
    public static class ResumableSub_ShowDialog extends BA.ResumableSub {
        licence parent;
        String _st = "";
        dialog _d = null;
        StringBuilderWrapper _sb = null;
        int _seats = 0;
        String _choice = "";
        boolean _checkok;
        String _ic = "";

        public ResumableSub_ShowDialog(licence parent) {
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
                        // Refreshes first so the dialog and the state branch use the engine's
                        // current status.
                        licence._refresh();
                        _st = db._nz(licence._status.Get("state"));
                        _d = new dialog();
                        _d._initialize(ba, "Licence", db._nz(licence._status.Get("message")), 580.0);
                        _d._seticon("key");
                        _sb = new StringBuilderWrapper();
                        _sb.Initialize();
                        continue;
                    case 1:
                        state = 34;
                        // Anything besides "licensed" and "lapsed" jumps to state 34, the
                        // unlicensed layout.
                        if (!_st.equals("licensed") && !_st.equals("lapsed")) {
                            continue;
                        }
                        state = 3;
                        continue;
                    case 3:
                        state = 4;
                        _sb.Append("Licensed to: ").Append(licence._who()).Append("\n");
                        continue;
                    case 4:
                        state = 9;
                        // When a company is set, _who shows the company, so the person's name gets
                        // its own line; without a company, _who already is the name.
                        if (!db._nz(licence._status.Get("company")).equals("")) {
                            state = 6;
                        }
                        continue;
                    case 6:
                        state = 9;
                        _sb.Append("Name: ").Append(db._nz(licence._status.Get("name"))).Append("\n");
                        continue;
                    case 9:
                        state = 10;
                        _sb.Append("Email: ").Append(db._nz(licence._status.Get("email"))).Append("\n");
                        // A status without "seats" counts as one PC.
                        _seats = (int) BA.ObjectToNumber(licence._status.GetDefault("seats", 1));
                        // Example: key5 "ABCDE" with 3 seats gives "Licence key: ending ABCDE  (3
                        // PCs)"; 1 seat gives "(1 PC)".
                        _sb.Append("Licence key: ending ").Append(db._nz(licence._status.Get("key5"))).Append("  (")
                                .Append(BA.NumberToString(_seats))
                                .Append(BA.ObjectToString(_seats == 1 ? " PC" : " PCs")).Append(")").Append("\n")
                                .Append("\n");
                        _sb.Append("The licence is checked with Northwind automatically every 7 days and keeps working for 30 days without the internet.");
                        continue;
                    case 10:
                        state = 15;
                        // A lapsed licence adds the status message, which is also the dialog's
                        // subtitle from state 0.
                        if (_st.equals("lapsed")) {
                            state = 12;
                        }
                        continue;
                    case 12:
                        state = 15;
                        _sb.Append("\n").Append("\n").Append(db._nz(licence._status.Get("message")));
                        continue;
                    case 15:
                        state = 16;
                        _sb.Append("\n").Append("\n")
                                .Append("Moving to another PC? Deactivate this PC first - the key then works on the new one.");
                        _d._addfooterbutton("deact", "Deactivate this PC", "close", "");
                        _d._addfooterbutton("check", "Check now", "refresh", "");
                        // The icon is "success" only for "licensed"; "lapsed" gets "warning".
                        _choice = _d._askchoice(BA.ObjectToString(_st.equals("licensed") ? "success" : "warning"),
                                _sb.ToString(), "OK", false);
                        continue;
                    case 16:
                        state = 21;
                        if (_choice.equals("deact")) {
                            state = 18;
                        }
                        continue;
                    case 18:
                        state = 21;
                        // Deactivate starts its own confirmation dialog; this dialog does not wait
                        // for it and ends in state 33.
                        licence._deactivate();
                        continue;
                    case 21:
                        state = 22;
                        continue;
                    case 22:
                        state = 33;
                        if (_choice.equals("check")) {
                            state = 24;
                        }
                        continue;
                    case 24:
                        state = 25;
                        main._toast("Checking the licence...", "");
                        // A manual check always posts to the server, even when needsCheck is
                        // false; the Boolean result comes back in state 48.
                        Common.WaitFor("complete", ba, this, licence._checknow(true));
                        state = 48;
                        return;
                    case 25:
                        state = 32;
                        // False also comes back when another check is running, so that case shows
                        // the same "can't be reached" toast.
                        if (_checkok) {
                            state = 27;
                            continue;
                        }
                        state = 29;
                        continue;
                    case 27:
                        state = 32;
                        // After a successful check the status has been refreshed, so the toast
                        // shows the server-confirmed message.
                        main._toast(db._nz(licence._status.Get("message")), "success");
                        continue;
                    case 29:
                        state = 32;
                        main._toast("The licence server can't be reached - check the internet connection", "error");
                        continue;
                    case 32:
                        state = 33;
                        continue;
                    case 33:
                        state = 34;
                        return;
                    case 34:
                        state = 39;
                        if (_st.equals("trial")) {
                            state = 36;
                            continue;
                        }
                        state = 38;
                        continue;
                    case 36:
                        state = 39;
                        // daysLeft is shown as the status holds it, e.g. 9 gives "9 day(s) left".
                        _sb.Append("ID Badge Designer is in its 14-day trial: ")
                                .Append(BA.ObjectToString(licence._status.Get("daysLeft")))
                                .Append(" day(s) left. Everything works during the trial.");
                        continue;
                    case 38:
                        state = 39;
                        // Covers expired and any other non-trial state: the status message, then
                        // which features stay usable.
                        _sb.Append(db._nz(licence._status.Get("message"))).Append(".").Append("\n")
                                .Append("Designing cards and managing cardholders keep working; printing, exporting card images and encoding cards need a licence.");
                        continue;
                    case 39:
                        state = 40;
                        _sb.Append("\n").Append("\n").Append("To license ID Badge Designer:").Append("\n");
                        _sb.Append("1.  Register - we email you a code to confirm your address").Append("\n");
                        _sb.Append("2.  Buy a licence for the number of PCs you need (online, or ask Northwind for an invoice)")
                                .Append("\n");
                        _sb.Append("3.  Enter the licence key from the email we send you");
                        // These two buttons are added only in the unlicensed layout; the main
                        // "Enter licence key" button returns "ok".
                        _d._addfooterbutton("register", "Register and buy", "people", "");
                        _d._addfooterbutton("resend", "Email me my key", "", "");
                        _ic = _d._askchoice("info", _sb.ToString(), "Enter licence key", false);
                        continue;
                    case 40:
                        state = 47;
                        // "ok" leads to key entry, "register" to registration, "resend" to the key
                        // email; any other choice, such as closing the dialog, ends the flow.
                        switch (BA.switchObjectToInt(_ic, "ok", "register", "resend")) {
                            case 0:
                                state = 42;
                                continue;
                            case 1:
                                state = 44;
                                continue;
                            case 2:
                                state = 46;
                                continue;
                            default:
                                continue;
                        }
                    case 42:
                        state = 47;
                        licence._keyflow();
                        continue;
                    case 44:
                        state = 47;
                        licence._registerflow();
                        continue;
                    case 46:
                        state = 47;
                        licence._resendflow();
                        continue;
                    case 47:
                        state = -1;
                        continue;
                    case 48:
                        state = 25;
                        _checkok = (Boolean) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Confirms the email address with the 6-digit code. Asking for a new code repeats the
     * registration request and reopens the dialog with a note; a correct code leads on to
     * _payflow.
     */
    public static class ResumableSub_VerifyFlow extends BA.ResumableSub {
        licence parent;
        Map _reg;
        String _email = "";
        dialog _d = null;
        Map _r = null;
        Map _resent;
        String _note = "";
        Map _res;

        public ResumableSub_VerifyFlow(licence parent, Map _reg) {
            this.parent = parent;
            this._reg = _reg;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                switch (state) {
                    case -1:
                        return;
                    case 0:
                        state = 1;
                        // The address comes from the registration map and is used both in the
                        // subtitle and in the "verify" request.
                        _email = BA.ObjectToString(_reg.Get("email"));
                        _d = new dialog();
                        _d._initialize(ba, "Confirm your email", "We sent a 6-digit code to " + _email, 520.0);
                        _d._seticon("key");
                        _d._addtext("code", "Code", "", true, false);
                        _d._addhint("code", "Not there after a minute? Check the junk folder, or send a new code");
                        // This button's result map carries the "_choice" key checked in state 4.
                        _d._addfooterbutton("again", "Send a new code", "", "");
                        _d._setsavebutton("Confirm", "check", false);
                        _r = new Map();
                        _r = _d._show();
                        continue;
                    case 1:
                        state = 27;
                        if (_r.IsInitialized()) {
                            state = 3;
                        }
                        continue;
                    case 3:
                        state = 4;
                        continue;
                    case 4:
                        // "_choice" is set when the "Send a new code" button was pressed
                        state = 19;
                        // Without that key the input is a code to verify in state 19.
                        if (_r.ContainsKey("_choice")) {
                            state = 6;
                        }
                        continue;
                    case 6:
                        state = 7;
                        // A new code is requested by sending the stored registration again,
                        // through the same "register" operation.
                        Common.WaitFor("complete", ba, this, licence._post("register", _reg));
                        state = 28;
                        return;
                    case 7:
                        state = 18;
                        if (_resent.IsInitialized()) {
                            state = 9;
                        }
                        continue;
                    case 9:
                        state = 10;
                        continue;
                    case 10:
                        state = 17;
                        if (db._istrue(_resent.Get("ok"))) {
                            state = 12;
                            continue;
                        }
                        state = 14;
                        continue;
                    case 12:
                        state = 17;
                        _note = "A new code is on its way to " + _email;
                        continue;
                    case 14:
                        state = 17;
                        _note = db._nz(_resent.Get("error"));
                        continue;
                    case 17:
                        state = 18;
                        continue;
                    case 18:
                        state = 19;
                        // Reopens the dialog with the note from states 12, 14 or 28 and loops back
                        // to state 1 with the new input.
                        _r = _d._showwitherror(_note);
                        state = 1;
                        continue;
                    case 19:
                        state = 20;
                        // The code is sent as typed; the server decides whether it matches.
                        Common.WaitFor("complete", ba, this, licence._post("verify", Common.createMap(new Object[]{
                                "email", _email,
                                "code", db._nz(_r.Get("code"))})));
                        state = 29;
                        return;
                    case 20:
                        state = 23;
                        if (!_res.IsInitialized()) {
                            state = 22;
                        }
                        continue;
                    case 22:
                        state = 23;
                        _r = _d._showwitherror("The licence server can't be reached - check this PC's internet connection and try again");
                        state = 1;
                        continue;
                    case 23:
                        state = 26;
                        if (!db._istrue(_res.Get("ok"))) {
                            state = 25;
                        }
                        continue;
                    case 25:
                        state = 26;
                        _r = _d._showwitherror(db._nz(_res.Get("error")));
                        state = 1;
                        continue;
                    case 26:
                        state = 1;
                        // The audit entry names the confirmed address rather than _who, since no
                        // licence exists yet.
                        audit._rec("App", "Licence registration", _email, "email confirmed");
                        // The verify answer carries payUrl, price and licences, which _payflow
                        // reads to build its text.
                        licence._payflow(_res);
                        return;
                    case 27:
                        state = -1;
                        continue;
                    case 28:
                        state = 7;
                        _resent = (Map) result[0];
                        // The default note is set first, so a missing reply shows this text while
                        // states 12 and 14 replace it when a reply came back.
                        _note = "The licence server can't be reached - try again";
                        continue;
                    case 29:
                        state = 20;
                        _res = (Map) result[0];
                        continue;
                    default:
                        continue;
                }
            }
        }
    }
}
