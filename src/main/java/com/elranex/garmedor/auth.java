/*
 * Keeps the signed-in account for this process and handles password sign-in, per-PC "keep me
 * signed in" tokens, account upkeep and role checks over the users and user_tokens tables through
 * the db module. A sign-in goes _signin → _verify → _begin: a PC-wide pause and a per-account lock
 * are checked first, and a success clears both counters, stores the account in _user, writes the
 * audit log and creates or drops this PC's token. _user is the shared state read by _signedin,
 * _role, _userid and _signedinname, and edits to the signed-in account reload it. Hashing,
 * verifying and token creation run through methods called on _main._eng. _process_globals has to
 * run first, since the other methods read _user and the limits it sets.
 */
package com.elranex.garmedor;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.SQL;

public class auth 
{
public static auth mostCurrent = new auth();
public static BA ba;
static {
		// Builds the BA for this module and registers its subs; under a shell BA the SHELL and
		// CREATE events are raised as well.
		ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.auth", null);
		ba.loadHtSubs(auth.class);
		if (ba.getClass().getName().endsWith("ShellBA")) {
			ba.raiseEvent2(null, true, "SHELL", false);
			ba.raiseEvent2(null, true, "CREATE", true, "com.elranex.garmedor.auth", ba);
		}
}

public static Common __c = null;
public static JFX _fx = null;
public static Map _user = null;
public static String  _role_admin = "";
public static String  _role_operator = "";
public static int _min_password = 0;
public static int _token_days = 0;
/**
 * Counts failed sign-ins in this process over all usernames, not per account; it is reset on a
 * success and each time it reaches 5.
 */
public static int _failures = 0;
/**
 * Tick time until which _signin refuses every attempt on this PC; it is held only in memory, so a
 * restart clears it.
 */
public static long _lockeduntil = 0L;
/**
 * Computed the first time _verify needs it and then reused for the rest of the process.
 */
public static String  _dummyhash = "";
public static main _main = null;
public static archive _archive = null;
public static accesssync _accesssync = null;
public static audit _audit = null;
public static db _db = null;
public static diag _diag = null;
public static licence _licence = null;
public static printerio _printerio = null;
public static sharing _sharing = null;
public static templateio _templateio = null;
public static ui _ui = null;
public static updates _updates = null;
public static httputils2service _httputils2service = null;
public static Class<?> getObject() {
return auth.class;
}
public static String  _process_globals() throws Exception{
_fx = new JFX();
// the signed-in account; empty when nobody is signed in
_user = new Map();
_role_admin = "admin";
_role_operator = "operator";
_min_password = (int) (8);
_token_days = (int) (30);
_failures = 0;
_lockeduntil = 0L;
_dummyhash = "";
return "";
}
public static boolean  _nousers() throws Exception{
// Compares _scalar's text with "0"; the Null list means the query has no parameters.
return _db._scalar("SELECT COUNT(*) FROM users",(List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null)).equals("0");
}
public static boolean  _signedin() throws Exception{
return _user.IsInitialized() && _user.getSize()>0;
}
public static Map  _userbyid(int _id) throws Exception{
return _loaduser(_id);
}
public static Map  _loaduser(int _id) throws Exception{
// pass_hash is left out, so the cached _user never holds a hash; pw_changed is kept so _recheck
// can spot a password change. Callers treat an empty map as "no such account".
return _db._queryone("SELECT id, username, full_name, role, colour, active, pw_changed FROM users WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)}));
}
public static List  _users() throws Exception{
// The avatar blob is reduced to a 0/1 has_avatar flag. Rows sort by full name, or by username when
// the full name is NULL or empty, ignoring case.
return _db._query("SELECT id, username, full_name, role, colour, active, last_login, updated_at, updated_by, CASE WHEN avatar IS NULL THEN 0 ELSE 1 END AS has_avatar FROM users ORDER BY COALESCE(NULLIF(full_name, ''), username) COLLATE NOCASE",(List) AbsObjectWrapper.ConvertToWrapper(new List(), (java.util.List) Common.Null));
}
/**
 * Returns the milliseconds left on the account's lock, or 0 when the username is unknown,
 * locked_until is NULL or not numeric, or the lock has passed. Example: locked_until = now +
 * 120000 gives 120000, which _signin shows as Ceil(120000/60000) = 2 min.
 */
public static long  _accountlockedfor(String _username) throws Exception{
String _v = "";
long _lockedu = 0L;
_v = _db._scalar("SELECT locked_until FROM users WHERE username = ? COLLATE NOCASE",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_username.trim())}));
if (anywheresoftware.b4a.keywords.Common.Not(anywheresoftware.b4a.keywords.Common.IsNumber(_v))) { 
return (long) (0);}
_lockedu = (long) (Double.parseDouble(_v));
return (long) (anywheresoftware.b4a.keywords.Common.Max(0,_lockedu-anywheresoftware.b4a.keywords.Common.DateTime.getNow()));
}
/**
 * _user is set before anything else because _rememberthispc reads the id from it. A sign-in
 * without "stay in" still calls _forgetthispc, so a token left by an earlier sign-in on this PC is
 * removed.
 */
public static String  _begin(Map _u,boolean _stayin) throws Exception{
_user = _u;
_audit._rec("Sign-in","Signed in",_db._nz(_u.Get((Object)("username"))),_rolename(_db._nz(_u.Get((Object)("role"))))+BA.ObjectToString(((_stayin)?(", kept signed in on this PC"):(""))));
_db._sql1.ExecNonQuery2("UPDATE users SET last_login = ? WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_db._now()),_u.Get((Object)("id"))}));
_db._localput("lastUser",BA.ObjectToString(_u.Get((Object)("username"))));
if (_stayin) { 
_rememberthispc();}
else {
_forgetthispc();}
return "";
}
public static String  _signin(String _username,String _password,boolean _keepin) throws Exception{
long _wait = 0L;
Map _u = null;
long _locked = 0L;
// Example: 12400 ms left gives Ceil(12.4) = 13 s in the message.
if (anywheresoftware.b4a.keywords.Common.DateTime.getNow()<_lockeduntil) { 
_wait = (long) (_lockeduntil-anywheresoftware.b4a.keywords.Common.DateTime.getNow());
return "Too many failed attempts - wait "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Ceil(_wait/(double)1000))+" s and try again.";
}
// The account lock is checked before the password, so a correct password cannot get round an
// active lock.
_locked = _accountlockedfor(_username);
if (_locked>0) { 
return "Too many wrong passwords for this account - try again in "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Ceil(_locked/(double)60000))+" min, or ask an administrator.";
}
_u = new Map();
_u = _verify(_username,_password);
if (_u.ContainsKey((Object)("_error"))) { 
// Example: after four failures the fifth sets _failures back to 0 and starts the 30 s pause; the
// sixth failure starts counting again from 1.
_failures = (int) (_failures+1);
boolean _locallocked = _failures>=5;
if (_locallocked) { 
_failures = (int) (0);
// every 5th failure pauses sign-in on this PC for 30 s
_lockeduntil = (long) (anywheresoftware.b4a.keywords.Common.DateTime.getNow()+30000);
}
// Also runs for unknown usernames; the UPDATE then matches no row and the result is false.
boolean _acctlocked = _countfailure(_username);
boolean _known = _db._scalar("SELECT COUNT(*) FROM users WHERE username = ? COLLATE NOCASE",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_username.trim())})).equals("0") == false;
// an unknown username is logged by its length only
_audit._rec("Sign-in","Failed sign-in",BA.ObjectToString(((_known)?(_username.trim()):("(unknown username, "+BA.NumberToString(_username.trim().length())+" characters)"))),BA.ObjectToString(_u.Get((Object)("_error")))+BA.ObjectToString(((_locallocked)?(" - sign-in on this PC locked for 30 s"):("")))+BA.ObjectToString(((_acctlocked)?(" - account locked for 5 min"):(""))));
return BA.ObjectToString(_u.Get((Object)("_error")));
}
// A success clears both the process counter and the account's stored fails and lock.
_failures = (int) (0);
_db._sql1.ExecNonQuery2("UPDATE users SET fails = 0, locked_until = NULL WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{_u.Get((Object)("id"))}));
_begin(_u,_keepin);
return "";
}
/**
 * Returns the account as _loaduser gives it, or a map whose only key is "_error". The username is
 * trimmed and matched without regard to case.
 */
public static Map  _verify(String _username,String _password) throws Exception{
int _id = 0;
String _hash = "";
boolean _active = false;
boolean _matches = false;
SQL.ResultSetWrapper _rs = null;
_rs = _db._sql1.ExecQuery2("SELECT id, pass_hash, active FROM users WHERE username = ? COLLATE NOCASE",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_username.trim())}));
if (_rs.NextRow()) { 
_id = _rs.GetInt("id");
_hash = _db._nz(_rs.GetString("pass_hash"));
_active = _db._nz(_rs.GetString("active")).equals("1");
}
_rs.Close();
// an unknown account is checked against a dummy hash so it is not answered faster
if (_dummyhash.equals("")) { 
_dummyhash = BA.ObjectToString(_main._eng.RunMethod("authHash",new Object[]{(Object)("not-a-password")}));
}
// authVerify runs whether or not the account was found, so the time taken gives no sign of whether
// the username exists.
_matches = BA.ObjectToBoolean(_main._eng.RunMethod("authVerify",new Object[]{(Object)(_password),(Object)((_hash.equals(""))?(_dummyhash):(_hash))}));
// All three conditions must hold. A disabled account is only reported after a correct password, so
// a wrong password on a disabled account gets the general message.
if (_id!=0 && _hash.equals("") == false && _matches) { 
if (_active == false) { 
return anywheresoftware.b4a.keywords.Common.createMap(new Object[]{(Object)("_error"),(Object)("This account is disabled - ask an administrator.")});
}
try { 
if (BA.ObjectToBoolean(_main._eng.RunMethod("authNeedsRehash",new Object[]{(Object)(_hash)}))) { 
// The extra "pass_hash = ?" condition leaves the row alone if its hash changed after it was read
// above.
_db._sql1.ExecNonQuery2("UPDATE users SET pass_hash = ? WHERE id = ? AND pass_hash = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{_main._eng.RunMethod("authHash",new Object[]{(Object)(_password)}),(Object)(_id),(Object)(_hash)}));
}
} 
       catch (Exception e15) {
			ba.setLastException(e15);
anywheresoftware.b4a.keywords.Common.LogImpl("09961493","Password hash upgrade: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
 }
return _loaduser(_id);
}
return anywheresoftware.b4a.keywords.Common.createMap(new Object[]{(Object)("_error"),(Object)("Wrong username or password.")});
}
/**
 * Returns true when this PC's stored token still matches an active account on this host, and then
 * signs that account in. The raw token stays in local storage and only its sha256 is looked up.
 */
public static boolean  _resumesession() throws Exception{
String _token = "";
String _token_hash = "";
String _cutoff = "";
Map _row = null;
_token = _db._localget("authToken","");
if ((_token).equals("")) { 
return anywheresoftware.b4a.keywords.Common.False;}
try { 
_token_hash = BA.ObjectToString(_main._eng.RunMethod("sha256",new Object[]{(Object)(_token)}));
// tokens unused for TOKEN_DAYS are dropped
_cutoff = anywheresoftware.b4a.keywords.Common.DateTime.Date(anywheresoftware.b4a.keywords.Common.DateTime.getNow()-(long)(_token_days*anywheresoftware.b4a.keywords.Common.DateTime.TicksPerDay))+" 00:00:00";
// last_used and the cutoff are compared as text by SQL.
_db._sql1.ExecNonQuery2("DELETE FROM user_tokens WHERE last_used < ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_cutoff)}));
// a token is never accepted more than 90 days after it was created
_cutoff = anywheresoftware.b4a.keywords.Common.DateTime.Date(anywheresoftware.b4a.keywords.Common.DateTime.getNow()-(long)(90*anywheresoftware.b4a.keywords.Common.DateTime.TicksPerDay))+" 00:00:00";
_row = new Map();
// The host must match this PC's name, ignoring case, so a token copied to another PC is refused.
_row = _db._queryone("SELECT t.user_id FROM user_tokens t JOIN users u ON u.id = t.user_id WHERE t.token_hash = ? AND u.active = 1 AND t.host = ? COLLATE NOCASE AND t.created_at >= ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_token_hash),(Object)(_db._pcname()),(Object)(_cutoff)}));
// An unmatched token is removed from local storage so later starts do not try it again.
if (_row.getSize()==0) { 
_db._localput("authToken","");
return anywheresoftware.b4a.keywords.Common.False;
}
// Updating last_used moves the TOKEN_DAYS window forward; the 90-day limit from created_at does
// not move.
_db._sql1.ExecNonQuery2("UPDATE user_tokens SET last_used = ? WHERE token_hash = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_db._now()),(Object)(_token_hash)}));
_user = _loaduser((int)(BA.ObjectToNumber(_row.Get((Object)("user_id")))));
_audit._rec("Sign-in","Signed in (kept signed in)",_signedinname(),"");
_db._sql1.ExecNonQuery2("UPDATE users SET last_login = ? WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_db._now()),_user.Get((Object)("id"))}));
// Returns false if the account row disappeared between the join and _loaduser.
return _signedin();
} 
       catch (Exception e18) {
			ba.setLastException(e18);
anywheresoftware.b4a.keywords.Common.LogImpl("010092563","Resume session: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
return anywheresoftware.b4a.keywords.Common.False;
 }
}
/**
 * The audit entry is written first, while _signedinname still has the name; then the token is
 * removed and _user is emptied.
 */
public static String  _signout() throws Exception{
if (_signedin()) { 
_audit._rec("Sign-in","Signed out",_signedinname(),"");}
_forgetthispc();
_user = new Map();
return "";
}
/**
 * The checks run in order, and the first problem found is returned as the message. An empty return
 * means the admin was created and signed in without being kept signed in. A non-empty
 * _db._startupwarning blocks creation.
 */
public static String  _createfirstadmin(String _username,String _fullname,String _password,String _confirm) throws Exception{
String _pid = "";
Map _u = null;
int _id = 0;
if (_db._startupwarning.equals("") == false) { 
return "The shared data folder can't be reached - restart ID Badge Designer when it is available.";}
if (_nousers()==__c.False) { 
return "An account already exists - sign in instead.";}
// Id 0 makes the duplicate check cover every existing account.
_pid = _usernameproblem(_username.trim(),(int) (0));
if ((_pid).equals("") == false) { 
return _pid;}
if (_fullname.trim().equals("")) { 
return "Enter your name.";}
_pid = _passwordproblem(_password);
if ((_pid).equals("") == false) { 
return _pid;}
if ((_password).equals(_confirm) == false) { 
return "The two passwords are different.";}
// The "password" key makes _saveuser call _setpassword, which stores only the hash.
_u = anywheresoftware.b4a.keywords.Common.createMap(new Object[]{(Object)("username"),(Object)(_username.trim()),(Object)("full_name"),(Object)(_fullname.trim()),(Object)("role"),(Object)(_role_admin),(Object)("colour"),(Object)(""),(Object)("active"),(Object)(__c.True),(Object)("password"),(Object)(_password)});
_id = _saveuser((int) (0),_u);
_begin(_loaduser(_id),__c.False);
return "";
}
/**
 * Returns "" on success or a message. The current password goes through _verify, so a wrong guess
 * here is not counted toward any lock.
 */
public static String  _changeownpassword(String _current,String _newpassword) throws Exception{
String _problem = "";
boolean _wasremembered = false;
if (_signedin()==__c.False) { 
return "Not signed in.";}
if (_verify(_signedinname(),_current).ContainsKey((Object)("_error"))) { 
return "The current password is wrong.";}
_problem = _passwordproblem(_newpassword);
if ((_problem).equals("") == false) { 
return _problem;}
_wasremembered = _remembered();
// _setpassword deletes every token of this account, including this PC's, and reloads _user with
// the new pw_changed, so _recheck will not report "password" for this session.
_setpassword(_userid(),_newpassword);
_db._localput("authToken","");
// setting the password dropped every token, so this PC gets a fresh one
if (_wasremembered) { 
_rememberthispc();}
return "";
}
/**
 * Sets a new password for the account with the given id, clears its lock and makes it an active
 * administrator; every token of that account is deleted. It returns a message, or "" when done.
 */
public static String  _resetwithsupportcode(int _id,String _password,String _confirm,String _note) throws Exception{
String _problem = "";
String _username = "";
String _hash = "";
if (_db._startupwarning.equals("") == false) { 
return "The shared data folder can't be reached - restart ID Badge Designer when it is available.";}
_problem = _passwordproblem(_password);
if ((_problem).equals("") == false) { 
return _problem;}
if ((_password).equals(_confirm) == false) { 
return "The two passwords are different.";}
_username = _db._scalar("SELECT username FROM users WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)}));
// _scalar gives "" for a missing row, and this is taken as a deleted account.
if (_username.equals("")) { 
return "That account no longer exists.";}
_hash = BA.ObjectToString(_main._eng.RunMethod("authHash",new Object[]{(Object)(_password)}));
// the account is also made an active administrator again
_db._sql1.ExecNonQuery2("UPDATE users SET pass_hash = ?, pw_changed = ?, fails = 0, locked_until = NULL, role = ?, active = 1, updated_at = ?, updated_by = ? WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_hash),(Object)(_db._now()+" "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime.getNow())),(Object)(_role_admin),(Object)(_db._now()),(Object)("Acme support reset"),(Object)(_id)}));
_forgettokens(_id);
_audit._rec("Users","Administrator reset with an Acme support code",_username,_note);
return "";
}
/**
 * Creates the account when id <= 0, otherwise updates it, and returns the row id. Any role other
 * than admin is saved as operator. The avatar is written only when the map has the key, and the
 * password only when it is non-empty. No username or last-administrator check runs here.
 */
public static int  _saveuser(int _id,Map _f) throws Exception{
boolean _isnew = false;
int _active = 0;
String _role = "";
Map _u = null;
_isnew = _id<=0;
// a map without "active" saves an active account
_active = (int) (BA.ObjectToNumber(((_f.ContainsKey((Object)("active")) == false || _db._istrue(_f.Get((Object)("active"))))?((Object)(1)):((Object)(0)))));
_role = _db._nz(_f.Get((Object)("role")));
if ((_role).equals(_role_admin) == false) { 
_role = _role_operator;}
if (_id>0) { 
_db._sql1.ExecNonQuery2("UPDATE users SET username = ?, full_name = ?, role = ?, colour = ?, active = ?, updated_at = ?, updated_by = ? WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_db._nz(_f.Get((Object)("username"))).trim()),(Object)(_db._nz(_f.Get((Object)("full_name"))).trim()),(Object)(_role),(Object)(_db._nz(_f.Get((Object)("colour")))),(Object)(_active),(Object)(_db._now()),(Object)(_db._currentuser()),(Object)(_id)}));
 }else {
_db._sql1.ExecNonQuery2("INSERT INTO users (username, full_name, role, colour, active, created_at, updated_at, updated_by) VALUES (?,?,?,?,?,?,?,?)",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_db._nz(_f.Get((Object)("username"))).trim()),(Object)(_db._nz(_f.Get((Object)("full_name"))).trim()),(Object)(_role),(Object)(_db._nz(_f.Get((Object)("colour")))),(Object)(_active),(Object)(_db._now()),(Object)(_db._now()),(Object)(_db._currentuser())}));
// last_insert_rowid() comes back as text and is parsed into the new id.
_id = (int)(Double.parseDouble(_db._sql1.ExecQuerySingleResult("SELECT last_insert_rowid()")));
 }
if (_f.ContainsKey((Object)("avatar"))) { 
_setavatar(_id,_f.Get((Object)("avatar")));}
if ((_db._nz(_f.Get((Object)("password")))).equals("") == false) { 
_setpassword(_id,BA.ObjectToString(_f.Get((Object)("password"))));}
// a disabled account is signed out on every PC
if (_active==0) { 
_forgettokens(_id);}
_audit._rec("Users",BA.ObjectToString((((_isnew)?("Account added"):("Account updated")))),_db._nz(_f.Get((Object)("username"))).trim(),_rolename(_role)+", "+BA.ObjectToString((((_active==1)?("active"):("disabled"))))+BA.ObjectToString((((_db._nz(_f.Get((Object)("full_name")))).equals(""))?(""):((", "+_db._nz(_f.Get((Object)("full_name"))).trim())))));
// Ids are compared as text; when the saved account is the signed-in one, _user is reloaded so the
// cached name, role and colour stay current.
if (_signedin() && ((_db._nz(_user.Get((Object)("id")))).equals((""+BA.NumberToString(_id))))) { 
_u = new Map();
_u = _loaduser(_id);
if (_u.getSize()>0) { 
_user = _u;}
 }
return _id;
}
/**
 * Hashes and stores the password, clears fails and lock, and then signs the account out on every
 * PC by deleting its tokens.
 */
public static String  _setpassword(int _id,String _password) throws Exception{
String _hash = "";
Map _u = null;
_hash = BA.ObjectToString(_main._eng.RunMethod("authHash",new Object[]{(Object)(_password)}));
// pw_changed combines _db._now() with the current ticks, so two changes made in the same second
// still leave different values for _recheck to compare.
_db._sql1.ExecNonQuery2("UPDATE users SET pass_hash = ?, pw_changed = ?, fails = 0, locked_until = NULL, updated_at = ?, updated_by = ? WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_hash),(Object)(_db._now()+" "+BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime.getNow())),(Object)(_db._now()),(Object)(_db._currentuser()),(Object)(_id)}));
_audit._rec(BA.ObjectToString("Users"),BA.ObjectToString("Password set"),_db._scalar("SELECT username FROM users WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)})),BA.ObjectToString("signed out on every PC"));
_forgettokens(_id);
// Reloading the signed-in account updates the cached pw_changed, so this session is not treated as
// stale after its own change.
if (_signedin() && ((_db._nz(_user.Get((Object)("id")))).equals((""+BA.NumberToString(_id))))) { 
_u = new Map();
_u = _loaduser(_id);
if (_u.getSize()>0) { 
_user = _u;}
 }
return "";
}
public static String  _setavatar(int _id,Object _jpeg) throws Exception{
boolean _has = false;
// null and a zero-length array both clear the avatar.
_has = _jpeg!=null && ((byte[])_jpeg).length>0;
if (_has) { 
_db._sql1.ExecNonQuery2("UPDATE users SET avatar = ? WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_jpeg),(Object)(_id)}));
 }else {
_db._sql1.ExecNonQuery2("UPDATE users SET avatar = NULL WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)}));
 }
return "";
}
public static byte[]  _avatar(int _id) throws Exception{
byte[] _b = null;
SQL.ResultSetWrapper _rs = null;
// A missing row or a NULL avatar gives an empty array, never null.
_b = new byte[(int) (0)];
_rs = new SQL.ResultSetWrapper();
_rs = _db._sql1.ExecQuery2("SELECT avatar FROM users WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)}));
if (_rs.NextRow()) { 
byte[] _d = null;
_d = _rs.GetBlob2((int) (0));
if (_d!=null) { 
_b = _d;}}
_rs.Close();
return _b;
}
/**
 * Does nothing and returns "" when nobody is signed in. Name and colour are saved only while the
 * account is active, and then _user is reloaded.
 */
public static String  _saveownprofile(String _fullname,String _colour,Object _avatar) throws Exception{
Map _u = null;
if (_signedin()==__c.False) { 
return "";}
_db._sql1.ExecNonQuery2("UPDATE users SET full_name = ?, colour = ?, updated_at = ?, updated_by = ? WHERE id = ? AND active = 1",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_fullname.trim()),(Object)(_colour),(Object)(_db._now()),(Object)(_db._currentuser()),(Object)(_userid())}));
// The avatar is always passed on, so null or empty clears the stored picture.
_setavatar(_userid(),_avatar);
_audit._rec(BA.ObjectToString("Users"),BA.ObjectToString("Own profile updated"),_signedinname(),_fullname.trim());
_u = new Map();
_u = _loaduser(_userid());
if (_u.getSize()>0) { 
_user = _u;}
return "";
}
public static String  _deleteuser(int _id) throws Exception{
// Written before the delete, while the username can still be read.
_audit._rec("Users","Account deleted",_db._scalar("SELECT username FROM users WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)})),"");
// Tokens and the account row are deleted together; on an error both are rolled back and the
// message is returned.
_db._sql1.BeginTransaction();
try { 
_db._sql1.ExecNonQuery2("DELETE FROM user_tokens WHERE user_id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)}));
_db._sql1.ExecNonQuery2("DELETE FROM users WHERE id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)}));
_db._sql1.TransactionSuccessful();
} 
       catch (Exception e9) {
			ba.setLastException(e9);
_db._sql1.Rollback();
anywheresoftware.b4a.keywords.Common.LogImpl("011730953","Delete user: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
return "The account could not be deleted: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage();
 }
return "";
}
public static String  _forgettokens(int _id) throws Exception{
_db._sql1.ExecNonQuery2("DELETE FROM user_tokens WHERE user_id = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_id)}));
return "";
}
public static boolean  _remembered() throws Exception{
return _db._localget("authToken","").equals("") == false;
}
/**
 * Gives the signed-in account a new token for this PC; _user must already hold the account.
 * Removing any earlier token first leaves at most one token from this PC in local storage.
 */
public static String  _rememberthispc() throws Exception{
String _token = "";
String _token_hash = "";
_forgetthispc();
_token = BA.ObjectToString(_main._eng.RunMethod("authToken",(Object[]) Common.Null));
// only the hash of the token is stored in the shared database
_token_hash = BA.ObjectToString(_main._eng.RunMethod("sha256",new Object[]{(Object)(_token)}));
_db._sql1.ExecNonQuery2("INSERT OR REPLACE INTO user_tokens (token_hash, user_id, host, created_at, last_used) VALUES (?,?,?,?,?)",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_token_hash),_user.Get((Object)("id")),(Object)(_db._pcname()),(Object)(_db._now()),(Object)(_db._now())}));
_db._localput("authToken",_token);
return "";
}
/**
 * A failed database delete is only logged; the local token is cleared either way, so this PC stops
 * resuming the session.
 */
public static String  _forgetthispc() throws Exception{
String _t = "";
_t = _db._localget("authToken","");
if ((_t).equals("")) { 
return "";}
try { 
_db._sql1.ExecNonQuery2("DELETE FROM user_tokens WHERE token_hash = ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{_main._eng.RunMethod("sha256",new Object[]{(Object)(_t)})}));
 } 
       catch (Exception e8) {
			ba.setLastException(e8);
anywheresoftware.b4a.keywords.Common.LogImpl("010289158","Forget token: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
 }
_db._localput("authToken","");
return "";
}
/**
 * Returns "" when the change may go ahead, or a message. Ids <= 0 are new accounts and always
 * pass.
 */
public static String  _adminproblem(int _id,String _role,boolean _active,boolean _willactive) throws Exception{
if (_id<=0) { 
return "";}
if ((_role).equals(_role_admin) && _active && !_willactive) { 
return "";}
// The count leaves out the account being changed. Example: with exactly one active admin, id 3,
// the query for id 3 gives "0" and the change is refused.
if ((_db._scalar("SELECT COUNT(*) FROM users WHERE role = ? AND active = 1 AND id <> ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_role_admin),(Object)(_id)})).equals("0"))) { 
return "There must always be at least one active administrator.";
 }
return "";
}
/**
 * Returns true, after showing an error toast, when the signed-in account can no longer act as an
 * administrator, so the caller can stop the action.
 */
public static boolean  _lostadmin() throws Exception{
if (_stilladmin()) { 
return false;}
_main._toast("Not done - this account is no longer an administrator","error");
return true;
}
public static boolean  _stilladmin() throws Exception{
String _state = "";
// reads the account again from the database instead of trusting the cached copy
_state = "ok";
try { 
// If the check throws, _state stays "ok" and the cached role decides the result.
_state = _recheck();
 } 
       catch (Exception e7) {
			ba.setLastException(e7);
anywheresoftware.b4a.keywords.Common.LogImpl("010551301","Account check: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
 }
if ((_state).equals("gone") || (_state).equals("password")) { 
return false;}
if ((_state).equals("changed")) { 
// _recheck has already stored the fresh row; ProfileChanged is queued on main to run after the
// current code finishes.
anywheresoftware.b4a.keywords.Common.CallSubDelayed(ba,_main.getObject(),"ProfileChanged");}
return _isadmin();
}
public static String  _usernameproblem(String _username,int _id) throws Exception{
// Regex.IsMatch has to match the whole string. Example: "jo.smith" passes, while "j" and "jo
// smith" fail.
if (anywheresoftware.b4a.keywords.Common.Regex.IsMatch("[A-Za-z0-9._@-]{2,40}",_username) == false) { 
return "Username: 2 to 40 letters, digits or . _ - @ (no spaces).";}
// Excludes the account's own id, so saving an account under its unchanged name is not a duplicate.
if (_db._scalar("SELECT id FROM users WHERE username = ? COLLATE NOCASE AND id <> ?",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_username),(Object)(_id)})).equals("") == false) { 
return "The username "+_username+" is already used.";}
return "";
}
public static boolean  _rolecanopen(String _role,String _screen) throws Exception{
// administrators can open every screen
if ((_role).equals(_role_admin)) { 
return true;}
// Operators can open these four screens only. Any other role, including the "" that _role gives
// when signed out, opens none.
switch (BA.switchObjectToInt(_screen,"dashboard","cardholders","print","log")) {
case 0: case 1: case 2: case 3:
return (_role).equals(_role_operator);
default:
return anywheresoftware.b4a.keywords.Common.False;
}
}
public static boolean  _canopen(String _screen) throws Exception{
return _rolecanopen(_role(),_screen);
}
/**
 * Adds one to the account's stored failure count and returns true when this failure locked the
 * account. Errors are logged and return false.
 */
public static boolean  _countfailure(String _username) throws Exception{
String _fails = "";
try { 
_db._sql1.ExecNonQuery2("UPDATE users SET fails = COALESCE(fails, 0) + 1 WHERE username = ? COLLATE NOCASE",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_username.trim())}));
_fails = _db._scalar("SELECT fails FROM users WHERE username = ? COLLATE NOCASE",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(_username.trim())}));
// 10 wrong passwords lock the account for 5 minutes
if (anywheresoftware.b4a.keywords.Common.IsNumber(_fails) && Double.parseDouble(_fails)>=10) { 
// locked_until is saved as tick text (now + 300000 ms), which _accountlockedfor parses; fails
// starts from 0 again.
_db._sql1.ExecNonQuery2("UPDATE users SET fails = 0, locked_until = ? WHERE username = ? COLLATE NOCASE",anywheresoftware.b4a.keywords.Common.ArrayToList(new Object[]{(Object)(""+BA.NumberToString(anywheresoftware.b4a.keywords.Common.DateTime.getNow()+5*60*1000L)),(Object)(_username.trim())}));
return anywheresoftware.b4a.keywords.Common.True;
 }
return anywheresoftware.b4a.keywords.Common.False;
 } 
       catch (Exception e11) {
			ba.setLastException(e11);
anywheresoftware.b4a.keywords.Common.LogImpl("09895945","Sign-in failure count: "+anywheresoftware.b4a.keywords.Common.LastException(ba).getMessage(),0);
return anywheresoftware.b4a.keywords.Common.False;
 }
}
/**
 * Uses the first letters of the first and last words of the display name, otherwise its first two
 * characters, in upper case. Example: "Ana Maria Lopez" → "AL", "bob" → "BO", "x" → "X".
 */
public static String  _initialsof(Map _u) throws Exception{
String _name = "";
String[] _parts = null;
String _i = "";
_name = _displayname(_u);
_parts = anywheresoftware.b4a.keywords.Common.Regex.Split("\\s+",_name.trim());
if (_parts.length>=2) { 
_i = BA.ObjectToString(_parts[(int) (0)].charAt((int) (0)))+BA.ObjectToString(_parts[_parts.length-1].charAt((int) (0)));
 }else 
{ 
if (_name.length()>=2) { 
_i = _name.substring((int) (0),(int) (2));}
else {
_i = _name;}
 }
return _i.toUpperCase(anywheresoftware.b4a.keywords.Common.stringLocale);
}
public static String  _displayname(Map _u) throws Exception{
String _n = "";
_n = _db._nz(_u.Get((Object)("full_name"))).trim();
if (_n.equals("")) { 
_n = _db._nz(_u.Get((Object)("username")));}
return _n;
}
/**
 * Reloads the signed-in account and returns "ok", "gone" (row missing or inactive), "password"
 * (pw_changed differs) or "changed" (username, full name, role or colour differ). The fresh row
 * replaces _user only in the last two cases, "ok" and "changed"; after "gone" or "password" the
 * cached copy stays as it was.
 */
public static String  _recheck() throws Exception{
Map _u = null;
int _changed = 0;
String _f = "";
if (_signedin()==anywheresoftware.b4a.keywords.Common.False) { 
return "ok";}
_u = new Map();
_u = _loaduser((int)(BA.ObjectToNumber(_user.Get((Object)("id")))));
if (_u.getSize()==0 || _db._nz(_u.Get((Object)("active"))).equals("1") == false) { 
return "gone";}
if ((_db._nz(_u.Get((Object)("pw_changed")))).equals(_db._nz(_user.Get((Object)("pw_changed")))) == false) { 
return "password";}
_changed = 0;
final String[] _fields = new String[]{"username","full_name","role","colour"};
final int _fieldslen = _fields.length;
 for (int _fieldsi = 0;_fieldsi < _fieldslen;_fieldsi++) {
_f = _fields[_fieldsi];
if ((_db._nz(_u.Get((Object)(_f)))).equals(_db._nz(_user.Get((Object)(_f)))) == false) { 
_changed = 1;}
 }
_user = _u;
return BA.ObjectToString((((_changed!=0)?("changed"):("ok"))));
}
public static String  _colourof(Map _u) throws Exception{
String _c = "";
int _i = 0;
_c = _db._nz(_u.Get((Object)("colour")));
if (_ui._ishexcolour(_c)) { 
return _c;}
// without a colour of its own, the account id picks one from the palette
final String[] _palette = new String[]{"#2563EB","#7C3AED","#059669","#D97706","#DC2626","#0891B2","#DB2777","#4F46E5"};
if (anywheresoftware.b4a.keywords.Common.IsNumber(BA.ObjectToString(_u.Get((Object)("id"))))) { 
_i = (int)(BA.ObjectToNumber(_u.Get((Object)("id"))));}
// Example: id 10 gives 10 % 8 = 2, so "#059669". A non-numeric id uses 0 and so the first colour,
// and Abs keeps a negative id inside the palette.
return _palette[(int) (anywheresoftware.b4a.keywords.Common.Abs(_i)%_palette.length)];
}
public static String  _passwordproblem(String _password) throws Exception{
// Spaces count toward the length, so eight spaces pass this check and are then caught by the next
// one.
if (_password.length()<_min_password) { 
return "The password needs at least "+BA.NumberToString(_min_password)+" characters.";}
if (_password.trim().length()==0) { 
return "The password can't be only spaces.";}
return "";
}
public static String  _rolename(String _r) throws Exception{
return BA.ObjectToString((((_r).equals(_role_admin)?("Administrator"):("Operator"))));
}
/**
 * Read from the cached _user, so it only changes after _recheck or a reload.
 */
public static String  _role() throws Exception{
if (_signedin()==anywheresoftware.b4a.keywords.Common.False) { 
return "";}
return _db._nz(_user.Get((Object)("role")));
}
public static boolean  _isadmin() throws Exception{
return (_role()).equals(_role_admin);
}
/**
 * 0 means nobody is signed in.
 */
public static int  _userid() throws Exception{
if (_signedin()==anywheresoftware.b4a.keywords.Common.False) { 
return (int) (0);}
return (int)(BA.ObjectToNumber(_user.Get((Object)("id"))));
}
/**
 * Returns the username, not the display name; audit entries use it to name the account.
 */
public static String  _signedinname() throws Exception{
if (_signedin()==anywheresoftware.b4a.keywords.Common.False) { 
return "";}
return _db._nz(_user.Get((Object)("username")));
}
}
