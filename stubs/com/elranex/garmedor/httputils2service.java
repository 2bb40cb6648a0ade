// Stand-in for the HTTP library's service module (HttpUtils2Service), written from the callers, on java.net.http:
// it sends the jobs of httpjob and hands each result back to its job on the FX thread.
package com.elranex.garmedor;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.FxBA;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

public class httputils2service {
	public static httputils2service mostCurrent = new httputils2service();
	public static BA ba = new FxBA("com.elranex.garmedor", "com.elranex.garmedor.httputils2service", null);
	static {
		ba.loadHtSubs(httputils2service.class);
	}
    public static Class<?> getObject() {
		return httputils2service.class;
	}

        public static Common __c = null;
        public static HttpClient _hc = null;
public static String  _process_globals() throws Exception{
_hc = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
return "";
}
/**
 * Sends the job's request. A 2xx answer is a success with the body kept in the job; any other
 * status fails with the body text (or the status) as the error message; no answer fails with the
 * exception's text.
 */
public static String  _submitjob(final httpjob _job) throws Exception{
if (_hc == null) { 
_process_globals();};
_hc.sendAsync(_job._req.build(),HttpResponse.BodyHandlers.ofByteArray()).whenComplete((_res, _err) -> FxBA.runLater(() -> {
try { 
if (_err != null) { 
_completejob(_job,false,null,String.valueOf(_err.getCause() != null ? _err.getCause() : _err));}
else if (_res.statusCode() / 100 == 2) { 
_completejob(_job,true,_res.body(),"");}
else { 
String _txt = new String(_res.body(),StandardCharsets.UTF_8);
_completejob(_job,false,null,_txt.trim().equals("") ? "HTTP " + _res.statusCode() : _txt);};
 } 
       catch (Exception e) {
			BA.printException(e,true);
 };
}));
return "";
}
public static String  _completejob(httpjob _job,boolean _success,byte[] _body,String _errormessage) throws Exception{
_job._success = _success;
_job._response = _body;
_job._errormessage = _errormessage;
_job._complete();
return "";
}
}
