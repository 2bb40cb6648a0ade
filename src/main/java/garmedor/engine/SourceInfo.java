/*
 * Turns a connector's driver name and connection URL into the four strings the connectors page
 * shows: display text, protocol label, a "1"/"0" flag and the raw host or path. Each URL family is
 * parsed down to a host or file path, then hosts go through server(), which splits off brackets,
 * port and instance. ipOf() resolves the host to an IP on a background thread, caching results,
 * while unc() turns mapped Windows drives into network paths through the mpr library. Both keep
 * static caches shared by all callers.
 */
package garmedor.engine;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Source (host / path / file) display for the Data Connectors page (only). */
final class SourceInfo {
private SourceInfo(){}

/** {@code [display, protocol, resolved("1"|"0"), raw]} for a connector. */
static String[] of(String driver, String url){
    // A null or blank driver becomes "", which is neither "jdbc" nor "jrdc2", so it is reported as
    // Built-in.
    String d=driver==null?"":driver.trim().toLowerCase(Locale.ROOT);
    // u keeps its original case for the output, while l is used only for the case-insensitive
    // prefix tests.
    String u=url==null?"":url.trim(), l=u.toLowerCase(Locale.ROOT);
    if(d.equals("jrdc2")) return server(hostOfHttp(u),"jRDC2",-1);
    if(!d.equals("jdbc")) return new String[]{"","Built-in","1",""};
    if(l.startsWith("jdbc:sqlserver:")) return sqlServer(u);
    if(l.startsWith("jdbc:jtds:"))     return server(afterSlashes(u,"/;"),"MSSQL",1433);
    if(l.startsWith("jdbc:mariadb:"))  return server(afterSlashes(u,"/?,"),"MariaDB",3306);
    if(l.startsWith("jdbc:mysql:"))    return server(afterSlashes(u,"/?,"),"MySQL",3306);
    if(l.startsWith("jdbc:postgresql:"))
        return server(l.startsWith("jdbc:postgresql://")?afterSlashes(u,"/?,"):"localhost","PostgreSQL",5432);
    if(l.startsWith("jdbc:sqlite:")){
        // The file path is whatever follows the prefix, minus an optional "file:" scheme and any
        // "?query" part.
        String f=u.substring("jdbc:sqlite:".length());
        if(f.toLowerCase(Locale.ROOT).startsWith("file:")) f=f.substring(5);
        int q=f.indexOf('?'); if(q>=0) f=f.substring(0,q);
        return new String[]{unc(f),"SQLite","1",f};
    }
    if(l.startsWith("jdbc:odbc:"))     return odbc(u.substring("jdbc:odbc:".length()));
    if(l.startsWith("jdbc:oracle:")){
        Matcher m=Pattern.compile("(?i)host\\s*=\\s*([^)\\s]+)").matcher(u);
        String host=m.find()?m.group(1):"";
        // Without a HOST= descriptor, the host is the text after '@' up to the first ':' or '/';
        // for example "@//ora1:1521/svc" gives "ora1".
        if(host.isEmpty()){ int at=u.indexOf('@'); if(at>=0) host=u.substring(at+1).replaceFirst("^//","").replaceFirst("[:/].*$",""); }
        return server(host,"Oracle",-1);
    }
    // Any other URL with "//" is treated as a server URL; without one, the whole URL is shown and
    // flagged "1".
    String raw=l.contains("://")?afterSlashes(u,"/;?,"):"";
    String label=l.startsWith("jdbc:") && l.indexOf(':',5)>5 ? u.substring(5,l.indexOf(':',5)) : "JDBC";
    return raw.isEmpty()?new String[]{u,label,"1",u}:server(raw,label,-1);
}

static String[] sqlServer(String u){
    String body=u.substring("jdbc:sqlserver:".length());
    String rest=body.startsWith("//")?body.substring(2):body;
    int semi=rest.indexOf(';');
    String props=semi>=0?rest.substring(semi+1):"";
    String host=semi>=0?rest.substring(0,semi):rest;
    // Handles URLs whose host is given only as a property. Example:
    // ";serverName=db1;instanceName=SQLX;portNumber=1500" gives "db1\SQLX:1500", which server()
    // shows as IP-or-db1 + "\SQLX:1500".
    if(host.isEmpty()) host=prop(props,"serverName","server","address");
    String inst=prop(props,"instanceName"), port=prop(props,"portNumber","port");
    if(!inst.isEmpty() && !host.contains("\\")) host=host+"\\"+inst;
    // A host that already ends in ":digits" keeps that port, and the property is ignored.
    if(!port.isEmpty() && !host.matches(".*:\\d+$")) host=host+":"+port;
    return server(host,"MSSQL",1433);
}

/**
 * Splits props on ';' and returns the trimmed value of the first pair whose key equals any of
 * keys, ignoring case. Pairs with no '=' or an empty key are skipped, and "" means not found.
 */
static String prop(String props,String... keys){
    for(String p:props.split(";")){ int e=p.indexOf('='); if(e>0){ String k=p.substring(0,e).trim();
        for(String key:keys) if(k.equalsIgnoreCase(key)) return p.substring(e+1).trim(); } }
    return "";
}

static String afterSlashes(String u,String stops){
    int i=u.indexOf("//"); if(i<0) return "";
    String s=u.substring(i+2); int cut=s.length();
    for(char c:stops.toCharArray()){ int k=s.indexOf(c); if(k>=0 && k<cut) cut=k; }
    s=s.substring(0,cut);
    int at=s.lastIndexOf('@'); return at>=0?s.substring(at+1):s;
}

static String hostOfHttp(String u){
    // A URL without an http(s) scheme is scanned from its start, so a bare "host:port/x" still
    // yields "host:port".
    String s=u.replaceFirst("(?i)^https?://",""); int cut=s.length();
    for(char c:"/?#".toCharArray()){ int k=s.indexOf(c); if(k>=0 && k<cut) cut=k; }
    s=s.substring(0,cut); int at=s.lastIndexOf('@'); return at>=0?s.substring(at+1):s;
}

static String[] odbc(String raw){
    java.util.Map<String,String> a=new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    a.putAll(Odbc.parse(raw));
    String dsn=Odbc.first(a,"DSN","FILEDSN");
    if(!dsn.isEmpty()){
        try{ for(Odbc.Dsn r:Odbc.dataSources()) if(r.name.equalsIgnoreCase(dsn)){
                java.util.Map<String,String> m=new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                // The named data source's attributes go in first and the connection string's
                // attributes go over them, so explicit attributes win. Any failure while listing
                // data sources leaves a unchanged.
                m.putAll(r.attrs); m.putAll(a); a=m; break; } }catch(Throwable ignore){}
    }
    String dbq=Odbc.first(a,"DBQ","DbName");
    String server=Odbc.first(a,"Server","Servername","Server Name","Host","Hostname","Address","Addr","Network Address");
    String ds=Odbc.first(a,"Data Source","DataSource","Database");
    if(server.isEmpty() && dbq.isEmpty() && looksLikeFile(ds)) dbq=ds;           // data source given as a file path
    // Only a value present under Data Source/DataSource becomes the server; a bare Database
    // attribute never does.
    if(server.isEmpty() && dbq.isEmpty() && !ds.isEmpty() && !Odbc.first(a,"Data Source","DataSource").isEmpty()) server=ds;
    if(!dbq.isEmpty()) return new String[]{unc(dbq),"ODBC","1",dbq};
    if(!server.isEmpty()){
        // Drops a tcp:/np:/lpc: prefix and reads the "host,port" form. Example: "tcp:db2,1444"
        // gives "db2:1444" unless a Port attribute overrides it.
        String s=server.replaceFirst("(?i)^(tcp|np|lpc):",""), port=Odbc.first(a,"Port","PortNumber");
        int comma=s.indexOf(',');
        if(comma>=0){ if(port.isEmpty()) port=s.substring(comma+1).trim(); s=s.substring(0,comma).trim(); }
        if(!port.isEmpty() && port.matches("\\d{1,5}")) s=s+":"+port;
        return server(s,"ODBC",-1);
    }
    // With no file and no server, the display falls back to the DSN name, then the Driver name,
    // then the raw string.
    String name=!dsn.isEmpty()?dsn:Odbc.first(a,"Driver");
    return new String[]{name.isEmpty()?raw:name,"ODBC","1",name};
}

/**
 * True for drive-letter paths, paths starting with "\\" or "/", and names ending in one of the
 * listed data-file extensions.
 */
static boolean looksLikeFile(String s){
    return s!=null && (s.matches("(?i)^[a-z]:[\\\\/].*") || s.startsWith("\\\\") || s.startsWith("/")
            || s.toLowerCase(Locale.ROOT).matches(".*\\.(db|sqlite|sqlite3|mdb|accdb|dbf|xls|xlsx|csv)$"));
}

/** Compose [display, protocol, resolved, raw]: display = IP (+\instance) (+:port), else the hostname. */
static String[] server(String host,String proto,int defPort){
    // A blank host is shown as localhost, and raw keeps the trimmed input unsplit.
    String raw=host==null?"":host.trim(); if(raw.isEmpty()) raw="localhost";
    String h=raw, port="", path="";
    // "[::1]:5433" gives h "::1" and port "5433". An unbracketed host is split only if it has
    // exactly one colon followed by 1–5 digits, so a bare IPv6 address stays whole.
    if(h.startsWith("[")){ int e=h.indexOf(']'); if(e>0){ String rest=h.substring(e+1); h=h.substring(1,e); if(rest.startsWith(":")) port=rest.substring(1);} }
    else { int c=h.lastIndexOf(':'); if(c>0 && h.indexOf(':')==c && h.substring(c+1).matches("\\d{1,5}")){ port=h.substring(c+1); h=h.substring(0,c);} }
    // A SQL Server instance after '\' is moved into path, so it is kept after the IP, before the
    // port.
    int bs=h.indexOf('\\'); if(bs>=0){ path=h.substring(bs); h=h.substring(0,bs); }
    if(!port.isEmpty() && defPort>0 && port.equals(String.valueOf(defPort))) port="";   // hide default port
    String ip=ipOf(h), disp=(ip!=null && !ip.isEmpty()?ip:h)+path+(port.isEmpty()?"":":"+port);
    // The flag is "0" only while a DNS lookup is still pending; then the hostname is shown and a
    // later call can pick up the IP.
    return new String[]{disp,proto,ip!=null?"1":"0",raw};
}

/**
 * Lowercased host to resolved IP, or "" when resolution failed. Nothing removes entries, so each
 * result lasts for the process.
 */
private static final Map<String,String> IPS = new java.util.concurrent.ConcurrentHashMap<>();
/**
 * Hosts with a lookup in flight; putIfAbsent ensures at most one resolver thread per host.
 */
private static final Map<String,Boolean> LOOKING = new java.util.concurrent.ConcurrentHashMap<>();
/** Non-blocking lookup preferring IPv4: cached ip, "" if unresolved (→ hostname), or null while resolving. */
static String ipOf(String host){
    if(host.isEmpty()) return "";
    // The host here has its port and instance already stripped; a dotted quad, or anything with a
    // colon, is returned as-is.
    if(host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":")) return host;        // already an IP
    String key=host.toLowerCase(Locale.ROOT), hit=IPS.get(key); if(hit!=null) return hit;
    if(LOOKING.putIfAbsent(key,Boolean.TRUE)==null){
        // The daemon thread does not keep the JVM alive. It takes the first IPv4 address, else the
        // first address of any kind, and "" on failure.
        Thread t=new Thread(() -> {
            String ip="";
            try{ java.net.InetAddress[] all=java.net.InetAddress.getAllByName(host);
                for(java.net.InetAddress a:all) if(a instanceof java.net.Inet4Address){ ip=a.getHostAddress(); break; }
                if(ip.isEmpty() && all.length>0) ip=all[0].getHostAddress();
            }catch(Throwable ignore){}
            // The cache entry is written before the in-flight flag is cleared, so a concurrent
            // caller sees one or the other and never starts a second lookup.
            IPS.put(key,ip); LOOKING.remove(key);
        },"source-dns"); t.setDaemon(true); t.start();
    }
    return null;                                                                              // resolving
}

/** Expand a Windows mapped drive (Q:\...) to its UNC (\\host\share\...) via the
 *  WNet API; unchanged elsewhere, or when the drive isn't mapped / not Windows. */
private static volatile Mpr mpr; private static volatile boolean mprFailed;
/**
 * Drive letter to [UNC root or "", lookup time in ms]; an entry older than 60 000 ms is queried
 * again.
 */
private static final Map<String,String[]> UNC = new java.util.concurrent.ConcurrentHashMap<>(); // drive → [unc, t]
public interface Mpr extends com.sun.jna.Library { int WNetGetConnectionW(com.sun.jna.WString l, char[] r, com.sun.jna.ptr.IntByReference n); }
static String unc(String p){
    if(p==null) return ""; String s=p.trim();
    // Only drive-letter paths on Windows are expanded; everything else is returned trimmed.
    if(!s.matches("(?i)^[a-z]:[\\\\/].*") || !System.getProperty("os.name","").toLowerCase(Locale.ROOT).startsWith("win")) return s;
    String drive=s.substring(0,2).toUpperCase(Locale.ROOT);
    String[] hit=UNC.get(drive); long now=System.currentTimeMillis();
    if(hit==null || now-Long.parseLong(hit[1])>60000){
        String unc="";
        try{
            // The library is loaded on first use; any throw sets mprFailed, after which no further
            // load or query is attempted.
            if(mpr==null && !mprFailed) mpr=com.sun.jna.Native.load("mpr",Mpr.class);   // lazy
            if(mpr!=null){
                char[] buf=new char[1024]; com.sun.jna.ptr.IntByReference n=new com.sun.jna.ptr.IntByReference(buf.length);
                // A return of 0 is success; Native.toString reads buf up to its first NUL.
                if(mpr.WNetGetConnectionW(new com.sun.jna.WString(drive),buf,n)==0) unc=com.sun.jna.Native.toString(buf);
            }
        }catch(Throwable t){ mprFailed=true; }
        // Failures are cached as "" too, so an unmapped drive is not re-queried for a minute.
        hit=new String[]{unc,String.valueOf(now)}; UNC.put(drive,hit);
    }
    if(hit[0].isEmpty()) return s;                    // not a mapped network drive
    String tail=s.substring(2).replace('/','\\');
    // Trailing backslashes are removed from the mapping to avoid "\\". Example: "Q:/data/a.db"
    // with Q mapped to "\\srv\share" gives "\\srv\share\data\a.db".
    return hit[0].replaceAll("\\\\+$","")+tail;
}

}
