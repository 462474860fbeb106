/*
 * Stand-in for the AuxServer, the product's native process that the Java server (JServer) reaches
 * at AUXHOST:AUXPORT through RawServerAutoReconnect and AuxServerContext.  It is no part of this
 * tree, so this small replacement speaks what those classes send, with the project's ASAD
 * classes: the negotiate exchange, SKID mutual authentication with the key "tta.server.localpeer"
 * of INSTALLDIR/var/info/server.keys (made here when absent, as the install would), or with the
 * key of that file that the caller names (the JServer's .../_user namespace logs in as
 * tta.server.peer), then the
 * directory operations no-op, lookup, create (bind/rebind), delete, modify and search over the
 * objects bound to it, kept in memory.  Change-notify requests are accepted; every creation,
 * modification and deletion is sent to the JServer's own connection (SKID id tta.server.localpeer) as a
 * change event (command 13), as the JServer's session model learns of application sessions under
 * .../_session/<pe id>/<session id> from those events (the client stand-in makes such an entry as a protocol
 * engine would: a connection that starts with "SESSION ", see session(), taking the rest from its launch's
 * .../_launch/<session id>).  At start it holds .../_key/server.keystore, whose scottakeydatabase64 is the keystore
 * password of the install (INSTALLDIR/var/info/key).  The host's user accounts (.../_user, which
 * the login authorities search by uid and userPassword "{plain}<password>") are the objects created
 * there; no system account is read.  A password login (credential type 1) of such an account opens a
 * connection for that user; on the JServer's SKID connection the JServer logs in the names of a user it
 * has signed in (its resource login for the user's own objects), and those are taken as given.  Loopback only.
 *
 * Usage: java standin.auxserver.AuxServer PORT INSTALLDIR
 */
package standin.auxserver;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.security.jceprovider.TtaProvider;
import com.jalnotor.jndi.search.EvalFilter;
import com.jalnotor.tta.client.common.StringUtils;
import com.jalnotor.tta.common.asad.AsadActor;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadAuxServerChangeNotifyParamEvent;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadCommand;
import com.jalnotor.tta.common.asad.AsadCreateParamRequest;
import com.jalnotor.tta.common.asad.AsadCreateParamResponse;
import com.jalnotor.tta.common.asad.AsadDeleteParamRequest;
import com.jalnotor.tta.common.asad.AsadDeleteParamResponse;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadLoginParamRequest;
import com.jalnotor.tta.common.asad.AsadLoginParamResponse;
import com.jalnotor.tta.common.asad.AsadLookupParamRequest;
import com.jalnotor.tta.common.asad.AsadLookupParamResponse;
import com.jalnotor.tta.common.asad.AsadModifyParamRequest;
import com.jalnotor.tta.common.asad.AsadModifyParamResponse;
import com.jalnotor.tta.common.asad.AsadName;
import com.jalnotor.tta.common.asad.AsadNegotiateParamRequest;
import com.jalnotor.tta.common.asad.AsadNegotiateParamResponse;
import com.jalnotor.tta.common.asad.AsadObject;
import com.jalnotor.tta.common.asad.AsadObjectHeader;
import com.jalnotor.tta.common.asad.AsadSearchParamRequest_V2;
import com.jalnotor.tta.common.asad.AsadSearchParamResponse;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asadutils.AsadConvert;
import com.jalnotor.tta.common.connection.asad.XAsadMessage;
import com.jalnotor.tta.server.server.asad.AsadSKIDServerContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.CompositeName;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class AuxServer {
    static final String SKID_ID = "tta.server.localpeer";

    /** Bound objects by their full name, names compared without case. */
    final Map<String, AsadObject> objects = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Key skidKey;
    /** The JServer's connections (SKID id tta.server.localpeer), which are told of every change. */
    final List<OutputStream> watchers = new ArrayList<>();
    long changes;
    /** The install's key file, whose other SKID keys (tta.server.peer) the JServer may log in with. */
    File keyFile;

    AuxServer(Key skidKey) {
        this.skidKey = skidKey;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File installDir = new File(args[1]);
        Security.addProvider(new TtaProvider());
        AuxServer server = new AuxServer(localPeerKey(new File(installDir, "var/info/server.keys")));
        server.keyFile = new File(installDir, "var/info/server.keys");
        String keystoreKey = new String(Files.readAllBytes(new File(installDir, "var/info/key").toPath())).trim();
        server.bind(".../_key/server.keystore", "scottakeydatabase64", keystoreKey);
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("AuxServer stand-in listening on " + listener.getLocalSocketAddress());
            while (true) {
                Socket socket = listener.accept();
                new Thread(() -> server.serve(socket), "auxserver " + socket.getPort()).start();
            }
        }
    }

    /** The SKID key shared with the JServer, made and stored when the key file has none. */
    static Key localPeerKey(File keyFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("fks", "Lorranix");
        if (keyFile.exists()) {
            try (InputStream in = new FileInputStream(keyFile)) {
                keyStore.load(in, null);
            }
        } else {
            keyStore.load(null, null);
        }
        Key key = keyStore.getKey(SKID_ID, null);
        if (key == null) {
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            keyStore.setKeyEntry(SKID_ID, raw, null);
            try (OutputStream out = new FileOutputStream(keyFile)) {
                keyStore.store(out, null);
            }
            key = keyStore.getKey(SKID_ID, null);
        }
        return key;
    }

    /** The SKID key of the id, read from the key file as the JServer keeps it there. */
    Key key(String id) throws Exception {
        if (SKID_ID.equals(id) || keyFile == null) {
            return skidKey;
        }
        KeyStore keyStore = KeyStore.getInstance("fks", "Lorranix");
        try (InputStream in = new FileInputStream(keyFile)) {
            keyStore.load(in, null);
        }
        Key key = keyStore.getKey(id, null);
        return key != null ? key : skidKey;
    }

    AsadObject bind(String name, String attribute, String value) {
        AsadObject object = objects.get(name);
        if (object == null) {
            object = new AsadObject();
            AsadObjectHeader header = new AsadObjectHeader();
            header.typeatom(1);
            header.name(new AsadName(name));
            object.header(header);
        }
        AsadAttribute attr = named(object.attributes(), attribute);
        if (attr == null) {
            attr = new AsadAttribute();
            attr.name(new AsadString(attribute));
            object.attributes().add(attr);
        }
        attr.values().reset();
        attr.values().add(AsadConvert.mapToAsadValue(value));
        attr.values_length(attr.values().length());
        object.attributes_length(object.attributes().length());
        objects.put(name, object);
        return object;
    }

    /**
     * An application session's entry as a protocol engine makes it once the native client has launched
     * (the client stand-in's doLaunch): "SESSION " then lines of the name and of attribute=value; the
     * JServer learns of it by the change event.
     */
    void session(InputStream in) throws IOException {
        String[] lines = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n");
        synchronized (objects) {
            boolean existed = objects.containsKey(lines[0]);
            AsadObject object = null;
            for (int i = 1; i < lines.length; i++) {
                int at = lines[i].indexOf('=');
                object = bind(lines[0], lines[i].substring(0, at), lines[i].substring(at + 1));
            }
            // the engine takes its launch's policy (.../_launch/<session id>, made by the JServer; a resume makes it anew) and runs it on the policy's first host
            AsadObject launch = objects.remove(".../_launch/" + lines[0].substring(lines[0].lastIndexOf('/') + 1));
            AsadList policy = launch == null ? new AsadList(AsadAttribute.class) : launch.attributes();
            for (Enumeration e = policy.enumerator(); e.hasMoreElements();) {
                AsadAttribute attr = (AsadAttribute) e.nextElement();
                Object[] v = values(attr.values());
                if (named(object.attributes(), attr.name().toString()) == null && !(v.length == 1 && "".equals(v[0]))) {
                    object.attributes().add(attr);
                }
            }
            AsadAttribute hosts = named(policy, "scottahosts");
            if (hosts != null && hosts.values().length() > 0 && named(object.attributes(), "scottasessionlaunchhostens") == null) {
                String host = values(hosts.values())[0].toString();
                bind(lines[0], "scottasessionlaunchhostens", host);
                AsadAttribute candidate = named(policy, host);
                for (Object param : candidate == null ? new Object[0] : values(candidate.values())) {
                    if (param.toString().startsWith("hostaddress=")) {
                        bind(lines[0], "scottasessionlaunchhostname", param.toString().substring(12));
                    }
                }
            }
            object.attributes_length(object.attributes().length());
            // what the engine runs: the application, on its host, with its arguments (a document viewer's: the document's URL)
            System.out.println("AuxServer stand-in: session " + lines[0] + " runs " + first(object, "scottasessionappname")
                    + " on " + first(object, "scottasessionlaunchhostens") + " with the arguments " + first(object, "scottaarguments"));
            changed(existed ? 8 : 1, object);
        }
    }

    void serve(Socket socket) {
        OutputStream watched = null;
        try (Socket s = socket) {
            InputStream raw = new java.io.BufferedInputStream(s.getInputStream());
            raw.mark(8);
            if (new String(raw.readNBytes(8), "ISO-8859-1").equals("SESSION ")) {
                session(raw);
                return;
            }
            raw.reset();
            DataInputStream in = new DataInputStream(raw);
            OutputStream out = s.getOutputStream();
            write(out, negotiate(read(in)));
            AsadSKIDServerContext skid = null;
            String skidId = null;
            boolean user = false;
            while (true) {
                XAsadMessage request = read(in);
                XAsadMessage response = reply(request);
                if (request.command().command() == 1
                        && new AsadLoginParamRequest(request.param().copy()).credential_type() == 1) {
                    boolean trusted = skid != null && skid.loginSuccess();
                    user = userLogin(new AsadLoginParamRequest(request.param().copy()), trusted, response);
                    write(out, response);
                    continue;
                }
                if (request.command().command() == 1) {
                    if (skid == null) {
                        skidId = new AsadLoginParamRequest(request.param().copy()).basename().toString();
                        skid = new AsadSKIDServerContext(key(skidId), skidId);
                    }
                    AsadLoginParamRequest login = new AsadLoginParamRequest(request.param().copy());
                    boolean done = skid.getResponse(request, login, response);
                    write(out, response);
                    if (done && !skid.loginSuccess()) {
                        return;
                    }
                    if (done && SKID_ID.equals(skidId)) {
                        synchronized (objects) {
                            watchers.add(watched = out);
                        }
                    }
                    continue;
                }
                if (!user && (skid == null || !skid.loginSuccess())) {
                    return; // only the authenticated JServer and logged-in users are served
                }
                synchronized (objects) {
                    operate(request, response);
                }
                if (request.isResponseExpected()) {
                    write(out, response);
                }
            }
        } catch (IOException e) {
            // the connection is gone; the JServer reconnects
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            synchronized (objects) {
                watchers.remove(watched);
            }
        }
    }

    /** Tells the JServer's connections of a change: event 1 created, 2 deleted, 8 modified (command 13). */
    void changed(int event, AsadObject object) {
        AsadAuxServerChangeNotifyParamEvent change = new AsadAuxServerChangeNotifyParamEvent();
        change.infolevel(0);
        change.change_id(++changes);
        change.event(event);
        change.object(object);
        XAsadMessage message = new XAsadMessage();
        message.protocol_version(3);
        message.flag_response_expected((byte) 0);
        AsadCommand command = new AsadCommand();
        command.command(13);
        message.command(command);
        message.actors(new AsadList(AsadActor.class));
        message.actors_length(0);
        message.param_length(change.howBig());
        message.param(change);
        for (OutputStream out : new ArrayList<>(watchers)) {
            try {
                write(out, message);
            } catch (IOException gone) {
                watchers.remove(out);
            }
        }
    }

    /**
     * A user's resource login (credential type 1, the password masked with Penc): the account is the
     * .../_user object of that name, or the one whose uid is the name, with userPassword "{plain}<password>".
     * On a connection the JServer has authenticated by SKID, the JServer logs in the names of a user it has
     * signed in (the account, the user's profile) with no password: there each name is taken as it is given.
     */
    boolean userLogin(AsadLoginParamRequest login, boolean trusted, XAsadMessage response) throws NamingException {
        String name = login.basename().toString();
        String password = new AsadBinary(StringUtils.Penc(login.credential_value().toByteArray())).toUTF8String();
        String account = trusted ? name : null;
        synchronized (objects) {
            for (AsadObject object : trusted ? new ArrayList<AsadObject>() : below(".../_user", 1)) {
                Attributes attrs = attributes(object);
                String full = object.header().name().toString();
                if (full.equalsIgnoreCase(name) || attrs.get("uid") != null && attrs.get("uid").contains(name)) {
                    account = attrs.get("userPassword") != null
                            && attrs.get("userPassword").contains("{plain}" + password) ? full : null;
                    break;
                }
            }
        }
        AsadLoginParamResponse result = new AsadLoginParamResponse();
        AsadList names = new AsadList(AsadString.class);
        if (account != null) {
            names.add(new AsadString(account));
        }
        result.names_length(names.length());
        result.names(names);
        AsadActor actor = new AsadActor();
        actor.id(account == null ? 0 : 1);
        result.actor(actor);
        result.disambiguation_length(0);
        result.disambiguation(new AsadList(new AsadAttribute()));
        result.has_features(0);
        response.param_length(result.howBig());
        response.param(result);
        response.errorcode(account == null ? 12 : 0); // 12: login refused
        return account != null;
    }

    XAsadMessage negotiate(XAsadMessage request) throws IOException {
        if (request.command().command() != 0) {
            throw new IOException("expected a negotiate request");
        }
        AsadNegotiateParamRequest param = new AsadNegotiateParamRequest(request.param().copy());
        XAsadMessage response = reply(request);
        response.protocol_version(Math.min(3, param.max_version_supported()));
        AsadNegotiateParamResponse result = new AsadNegotiateParamResponse();
        result.type(param.type());
        result.versiontouse(response.protocol_version());
        result.max_transaction_history(param.max_transaction_history());
        result.servertfnprefix(new AsadName(""));
        result.software(new AsadString("AuxServer stand-in"));
        result.version(param.version());
        response.param_length(result.howBig());
        response.param(result);
        return response;
    }

    /** Carries out one directory operation and puts its result in the response. */
    void operate(XAsadMessage request, XAsadMessage response) {
        TvPacket result = null;
        try {
            switch (request.command().command()) {
            case 2: // no-op
                break;
            case 4: { // lookup
                AsadLookupParamRequest param = new AsadLookupParamRequest(request.param().copy());
                AsadLookupParamResponse lookup = new AsadLookupParamResponse();
                lookup.infolevel(param.infolevel());
                lookup.obj(find(param.name().toString()));
                result = lookup;
                break;
            }
            case 6: { // create, rebind
                AsadCreateParamRequest param = new AsadCreateParamRequest(request.param().copy());
                String name = join(param.parent().toString(), param.object().header().name().toString());
                if (objects.containsKey(name) && request.command().rebind() == 0) {
                    throw new NameAlreadyBoundException(name);
                }
                param.object().header().name(new AsadName(name));
                boolean existed = objects.put(name, param.object()) != null;
                changed(existed ? 8 : 1, param.object());
                AsadCreateParamResponse create = new AsadCreateParamResponse();
                create.name(new AsadName(name));
                result = create;
                break;
            }
            case 7: { // delete
                AsadDeleteParamRequest param = new AsadDeleteParamRequest(request.param().copy());
                AsadDeleteParamResponse delete = new AsadDeleteParamResponse();
                AsadObject deleted = objects.remove(param.name().toString());
                delete.number_of_items_deleted(deleted == null ? 0 : 1);
                if (deleted != null) {
                    changed(2, deleted);
                }
                result = delete;
                break;
            }
            case 9: { // modify
                AsadModifyParamRequest param = new AsadModifyParamRequest(request.param().copy());
                AsadObject object = find(param.name().toString());
                object.attributes(modify(object.attributes(), param.modify_level(), param.attributes()));
                object.attributes_length(object.attributes().length());
                changed(8, object);
                AsadModifyParamResponse modify = new AsadModifyParamResponse();
                modify.num_succeeded(param.attributes_length());
                result = modify;
                break;
            }
            case 5: { // search
                AsadSearchParamRequest_V2 param = new AsadSearchParamRequest_V2(request.param().copy());
                EvalFilter filter = new EvalFilter(param.search_spec().toString(), values(param.search_values()));
                AsadSearchParamResponse search = new AsadSearchParamResponse();
                search.infolevel(param.infolevel());
                for (AsadObject object : below(param.root().toString(), param.levels())) {
                    CompositeName name = new CompositeName(object.header().name().toString());
                    if (filter.evaluate(new String[] {name.get(name.size() - 1)}, false, attributes(object))) {
                        search.objects().add(object);
                    }
                }
                search.objects_length(search.objects().length());
                search.estimated_number_exist(search.objects_length());
                result = search;
                break;
            }
            case 14: // change notify: accepted, no change is ever reported
                break;
            default:
                response.errorcode(AsadConvert.mapToAsadError(new javax.naming.OperationNotSupportedException()));
                return;
            }
        } catch (NamingException e) {
            response.errorcode(AsadConvert.mapToAsadError(e));
            return;
        }
        if (result != null) {
            response.param_length(result.howBig());
            response.param(result);
        }
    }

    AsadObject find(String name) throws NameNotFoundException {
        AsadObject object = objects.get(name);
        if (object == null) {
            throw new NameNotFoundException(name);
        }
        return object;
    }

    /** Objects below root, at most levels components down (0: root itself). */
    List<AsadObject> below(String root, int levels) throws NamingException {
        int depth = new CompositeName(root).size();
        List<AsadObject> found = new ArrayList<>();
        for (Map.Entry<String, AsadObject> e : objects.entrySet()) {
            CompositeName name = new CompositeName(e.getKey());
            int down = name.size() - depth;
            if (down >= 0 && down <= levels
                    && name.getPrefix(depth).toString().equalsIgnoreCase(new CompositeName(root).toString())) {
                found.add(e.getValue());
            }
        }
        return found;
    }

    /** Modify levels as AbstractAsadContext sends them: 0 replace, 1 add values, 2 remove, 4 remove values. */
    static AsadList modify(AsadList current, int level, AsadList changes) {
        AsadList result = new AsadList(AsadAttribute.class);
        for (Enumeration e = current.enumerator(); e.hasMoreElements();) {
            AsadAttribute attr = (AsadAttribute) e.nextElement();
            AsadAttribute change = named(changes, attr.name().toString());
            if (change == null || level == 1) {
                result.add(level == 1 && change != null ? union(attr, change) : attr);
            } else if (level == 4) {
                result.add(minus(attr, change));
            }
        }
        for (Enumeration e = changes.enumerator(); e.hasMoreElements();) {
            AsadAttribute change = (AsadAttribute) e.nextElement();
            if ((level == 0 || level == 1) && (level == 0 || named(current, change.name().toString()) == null)) {
                result.add(change);
            }
        }
        return result;
    }

    static AsadAttribute named(AsadList attrs, String name) {
        for (Enumeration e = attrs.enumerator(); e.hasMoreElements();) {
            AsadAttribute attr = (AsadAttribute) e.nextElement();
            if (attr.name().toString().equalsIgnoreCase(name)) {
                return attr;
            }
        }
        return null;
    }

    /** The first value of the object's attribute, "" when it has none. */
    static Object first(AsadObject object, String name) {
        AsadAttribute attr = named(object.attributes(), name);
        Object[] v = attr == null ? new Object[0] : values(attr.values());
        return v.length == 0 ? "" : v[0];
    }

    static AsadAttribute union(AsadAttribute attr, AsadAttribute more) {
        for (Enumeration e = more.values().enumerator(); e.hasMoreElements();) {
            attr.values().add((TvPacket) e.nextElement());
        }
        attr.values_length(attr.values().length());
        return attr;
    }

    static AsadAttribute minus(AsadAttribute attr, AsadAttribute less) {
        AsadList kept = new AsadList(attr.values());
        for (Enumeration e = attr.values().enumerator(); e.hasMoreElements();) {
            Object value = AsadConvert.mapFromAsadValue((com.jalnotor.tta.common.asad.AsadValue) e.nextElement());
            boolean drop = false;
            for (Enumeration l = less.values().enumerator(); l.hasMoreElements();) {
                drop |= value.equals(AsadConvert.mapFromAsadValue((com.jalnotor.tta.common.asad.AsadValue) l.nextElement()));
            }
            if (!drop) {
                kept.add(AsadConvert.mapToAsadValue(value));
            }
        }
        attr.values(kept);
        attr.values_length(kept.length());
        return attr;
    }

    static Attributes attributes(AsadObject object) {
        Attributes attrs = new BasicAttributes(true);
        for (Enumeration e = object.attributes().enumerator(); e.hasMoreElements();) {
            AsadAttribute attr = (AsadAttribute) e.nextElement();
            BasicAttribute basic = new BasicAttribute(attr.name().toString());
            for (Enumeration v = attr.values().enumerator(); v.hasMoreElements();) {
                basic.add(AsadConvert.mapFromAsadValue((com.jalnotor.tta.common.asad.AsadValue) v.nextElement()));
            }
            attrs.put(basic);
        }
        return attrs;
    }

    static Object[] values(AsadList values) {
        List<Object> result = new ArrayList<>();
        for (Enumeration e = values.enumerator(); e.hasMoreElements();) {
            result.add(AsadConvert.mapFromAsadValue((com.jalnotor.tta.common.asad.AsadValue) e.nextElement()));
        }
        return result.toArray();
    }

    static String join(String parent, String leaf) {
        return parent.isEmpty() ? leaf : parent + "/" + leaf;
    }

    /** A response header for the request: same command, transaction and actors. */
    static XAsadMessage reply(XAsadMessage request) {
        XAsadMessage response = new XAsadMessage();
        response.protocol_version(request.protocol_version());
        response.flag_response_expected((byte) 0);
        response.command(request.command());
        response.transactionid(request.transactionid());
        response.prerequisite_transaction_id(request.prerequisite_transaction_id());
        response.errorcode(0);
        response.locale(0);
        response.actors_length(request.actors_length());
        response.actors(request.actors());
        return response;
    }

    /** One frame: "ASAD", the little-endian length of the whole message, the rest. */
    static XAsadMessage read(DataInputStream in) throws IOException {
        byte[] head = new byte[8];
        in.readFully(head);
        if (head[0] != 'A' || head[1] != 'S' || head[2] != 'A' || head[3] != 'D') {
            throw new IOException("not an ASAD message");
        }
        int length = (head[4] & 0xff) | (head[5] & 0xff) << 8 | (head[6] & 0xff) << 16 | (head[7] & 0xff) << 24;
        if (length <= 8) {
            throw new IOException("bad ASAD length " + length);
        }
        byte[] message = new byte[length];
        System.arraycopy(head, 0, message, 0, 8);
        in.readFully(message, 8, length - 8);
        return new XAsadMessage(new TvPacket(message));
    }

    static void write(OutputStream out, XAsadMessage message) throws IOException {
        synchronized (out) {
            out.write(message.getBytes(), 0, message.getLength());
            out.flush();
        }
    }
}
