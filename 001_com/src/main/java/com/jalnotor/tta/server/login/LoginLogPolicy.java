/*
 * Provides one shared log policy for the "server/login" category that turns login, logout,
 * password, token and loader happenings into structured log messages. Each event follows the same
 * three-method pattern. An ...Event method passes a level name to getLogEvent, and a ...Message
 * method builds a LogMessage with an explanation and named fields. A void method fetches the
 * event, calls test(), and builds and logs the message only when test() returns true.
 * Informational messages build their text lazily inside an anonymous object's toString, while
 * error messages pass three eagerly concatenated strings (what happened, its effect, what to do)
 * to getErrorExplanation. Primitive int and long overloads box their argument and delegate to the
 * wrapper-typed versions.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.net.InetAddress;

/**
 * Log messages to do with logging in/out. This includes logging of user
 * mapping, password verification, user credentials etc.
 *
 * @see LogPolicy
 */
public class LoginLogPolicy extends LogPolicy {

    /**
     * The constructor is private, so this is the only instance, and callers reach every event
     * through it, e.g. LoginLogPolicy.POLICY.loginAttempt(user, attrs). It is created during class
     * initialization, textually before CATEGORY. That works only because CATEGORY is a
     * compile-time constant that the compiler inlines. If CATEGORY were computed at run time, this
     * constructor would pass null to LogPolicy.
     */
    public static final LoginLogPolicy POLICY = new LoginLogPolicy();

    /**
     * A static final String set from a literal is a constant expression, so its value is already
     * fixed when the POLICY initializer above runs the constructor.
     */
    public static final String CATEGORY = "server/login";

    /**
     * Constructor. Registers the policy under the login category.
     */
    private LoginLogPolicy() {
        // Hands the category to LogPolicy once; after this, every event method below supplies only
        // a level name string to getLogEvent.
        super(CATEGORY);
    }

    /**
     * Uses the "moreinfo" level name, like every candidate, filter and loader event through
     * altSecondaryAuthorityLoaded. A caller can fetch this event and call test() itself before
     * preparing costly arguments.
     */
    public final LogEvent loginAttemptEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Starts from getMessage, attaches an explanation, then records "event" = "loginAttempt", the
     * user and the disambiguation-attribute array as fields. The parameters are final so the
     * anonymous class below can capture them.
     */
    public final LogMessage loginAttemptMessage(final String user, final String[] disambiguation_attribute) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            // Calls inside this anonymous Object subclass are
                                            // qualified as LogPolicy.toString. An unqualified
                                            // toString(x) here would find only the zero-argument
                                            // Object.toString, and the compiler stops looking at
                                            // that scope, so the call would not compile. The
                                            // concatenation runs each time this toString is
                                            // invoked, not when the message is built.
                                            public String toString() {

                                                // With user "alice" and attributes {"mail"}, the
                                                // text is "Attempted login for  " (two spaces), then
                                                // LogPolicy's rendering of alice, a newline, the
                                                // attribute array's rendering and a full stop.
                                                return "Attempted login for  "
                                                        + LogPolicy.toString(user)
                                                        + "\nusing disambiguation attributes "
                                                        + LogPolicy.toString(disambiguation_attribute)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "loginAttempt")
            .setField("user", user)
            .setField("disambiguation-attribute", disambiguation_attribute);
    }

    /**
     * The test comes first, so when test() returns false no LogMessage, anonymous object or field
     * is created; only getLogEvent and test() run.
     */
    public final void loginAttempt( final String user,  final String[] disambiguation_attribute) {
        
        LogEvent event = loginAttemptEvent();
        // Every void logger in this class repeats this guard; the message builder is called only
        // inside it.
        if (event.test()) {
            event.log(loginAttemptMessage(user, disambiguation_attribute));
        }
    }

    /**
     * Same "moreinfo" level; each event repeats its level literal, so changing one event's level
     * touches only its own ...Event method.
     */
    public final LogEvent potentialMatchEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Records the candidate user as a String and the reporting component as a plain Object, both
     * under their own field names ("user", "component").
     */
    public final LogMessage potentialMatchMessage(final String user, final Object component) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // Reads "The login authority <component>", a
                                                // newline, "has found a potential login candidate",
                                                // another newline, then the user and a full stop.
                                                return  "The login authority "
                                                        + LogPolicy.toString(component)
                                                        + "\nhas found a potential login candidate \n"
                                                        + LogPolicy.toString(user)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "potentialMatch")
            .setField("user", user)
            .setField("component", component);
    }

    /**
     * The user must come first: any String passed in the component slot compiles, since component
     * is typed Object, so swapped arguments would go unnoticed by the compiler.
     */
    public final void potentialMatch( final String user,  final Object component) {
        
        LogEvent event = potentialMatchEvent();
        if (event.test()) {
            event.log(potentialMatchMessage(user, component));
        }
    }

    /**
     * Level "moreinfo", shared with the other authority-progress events above.
     */
    public final LogEvent passwordCheckedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Same fields and argument order as potentialMatchMessage; only the event name
     * "passwordChecked" and the wording, which says the password was verified, differ.
     */
    public final LogMessage passwordCheckedMessage(final String user, final Object component) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // The text adds a space before each newline after
                                                // the component ("... \nhas verified the password
                                                // for\n"), so the first line ends in a space.
                                                return  "The login authority "
                                                        + LogPolicy.toString(component)
                                                        + " \nhas verified the password for\n"
                                                        + LogPolicy.toString(user)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "passwordChecked")
            .setField("user", user)
            .setField("component", component);
    }

    /**
     * Forwards user and component unchanged; nothing is built when test() returns false.
     */
    public final void passwordChecked( final String user,  final Object component) {
        
        LogEvent event = passwordCheckedEvent();
        if (event.test()) {
            event.log(passwordCheckedMessage(user, component));
        }
    }

    /**
     * "moreinfo" level for the transformer's name-change report.
     */
    public final LogEvent transformerModifiedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Both names share one "tfn-name" key as a two-element array, original at index 0 and new at
     * index 1. Readers of that field depend on this position order, since no separate keys exist.
     * The array is created only when this builder runs.
     */
    public final LogMessage transformerModifiedMessage(final String tfn_name__orig, final String tfn_name__new, final Object component) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // Here the component is the transformer. The text
                                                // shows the original name and then, after "to", the
                                                // new name, each rendered through
                                                // LogPolicy.toString.
                                                return  "The login transformer "
                                                        + LogPolicy.toString(component)
                                                        + " \nchanged the fully qualified name of "
                                                        + LogPolicy.toString(tfn_name__orig)
                                                        + " "
                                                        + "\nto "
                                                        + LogPolicy.toString(tfn_name__new)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "transformerModified")
            .setField("tfn-name", new String[]{tfn_name__orig, tfn_name__new})
            .setField("component", component);
    }

    /**
     * Takes original name, new name, then component; both names are Strings, so only position
     * keeps them apart at call sites.
     */
    public final void transformerModified( final String tfn_name__orig,  final String tfn_name__new,  final Object component) {
        
        LogEvent event = transformerModifiedEvent();
        if (event.test()) {
            event.log(transformerModifiedMessage(tfn_name__orig, tfn_name__new, component));
        }
    }

    /**
     * "moreinfo" level; this is the single-candidate form of a filter rejection.
     */
    public final LogEvent candidateRejectedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Stores one name as a plain String under "tfn-name". loginRejectedMessage stores a String
     * array under the same key, so consumers of that field may see either type.
     */
    public final LogMessage candidateRejectedMessage(final String tfn_name, final Object component) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // Names the filter component first and then the name
                                                // whose login it disallowed.
                                                return  "The login filter "
                                                        + LogPolicy.toString(component)
                                                        + " \ndisallowed login for "
                                                        + LogPolicy.toString(tfn_name)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "candidateRejected")
            .setField("tfn-name", tfn_name)
            .setField("component", component);
    }

    /**
     * Forwards name then component to candidateRejectedMessage once test() passes.
     */
    public final void candidateRejected( final String tfn_name,  final Object component) {
        
        LogEvent event = candidateRejectedEvent();
        if (event.test()) {
            event.log(candidateRejectedMessage(tfn_name, component));
        }
    }

    /**
     * "moreinfo" level for the filter vetoing every remaining candidate at once.
     */
    public final LogEvent loginRejectedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Takes all rejected candidates as one array and puts that same array into both the
     * explanation and the "tfn-name" field. Only the event name separates this from
     * candidateRejected.
     */
    public final LogMessage loginRejectedMessage(final String[] tfn_name, final Object component) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // The array is rendered by LogPolicy.toString in a
                                                // single position after "all potential logins".
                                                return  "The login filter "
                                                        + LogPolicy.toString(component)
                                                        + " \ndisallowed logins for all potential logins "
                                                        + LogPolicy.toString(tfn_name)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "loginRejected")
            .setField("tfn-name", tfn_name)
            .setField("component", component);
    }

    /**
     * Note the array parameter comes first and the component second, mirroring candidateRejected's
     * order.
     */
    public final void loginRejected( final String[] tfn_name,  final Object component) {
        
        LogEvent event = loginRejectedEvent();
        if (event.test()) {
            event.log(loginRejectedMessage(tfn_name, component));
        }
    }

    /**
     * "moreinfo" level for an address-based filter veto.
     */
    public final LogEvent candidateIPFilteredEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Adds the connection's InetAddress under "ip-address" and the matching filter action string
     * under "ip-filter-action" to the usual name and component fields.
     */
    public final LogMessage candidateIPFilteredMessage(final String tfn_name, final Object component, final InetAddress ip_address,
            final String ip_filter_action) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // The text order is component, name, filter action,
                                                // then address, which differs from the parameter
                                                // order (name, component, address, action).
                                                return  "The login filter "
                                                        + LogPolicy.toString(component)
                                                        + "\ndisallowed login for "
                                                        + LogPolicy.toString(tfn_name)
                                                        + " \nbecause the connection type specification "
                                                        + LogPolicy.toString(ip_filter_action)
                                                        + " \nmatched the address "
                                                        + LogPolicy.toString(ip_address)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "candidateIPFiltered")
            .setField("tfn-name", tfn_name)
            .setField("component", component)
            .setField("ip-address", ip_address)
            .setField("ip-filter-action", ip_filter_action);
    }

    /**
     * Forwards all four arguments in declaration order. tfn_name and ip_filter_action are both
     * Strings, so swapping them would compile and put each value under the other's field.
     */
    public final void candidateIPFiltered( final String tfn_name,  final Object component,  final InetAddress ip_address,
                                    final String ip_filter_action) {
        
        LogEvent event = candidateIPFilteredEvent();
        if (event.test()) {
            event.log(candidateIPFilteredMessage(tfn_name, component, ip_address, ip_filter_action));
        }
    }

    /**
     * "moreinfo" level for a veto caused by the connection's security type.
     */
    public final LogEvent candidateConnectionInsufficientEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * The wanted and actual security types share the "security-type" key as a two-element array,
     * wanted at index 0 and actual at index 1. For wanted "A" and actual "B" the field holds {"A",
     * "B"}.
     */
    public final LogMessage candidateConnectionInsufficientMessage(final String tfn_name, final Object component, final InetAddress ip_address,
            final String security_type__wanted, final String security_type__has) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // The text mentions the actual type ("had connection
                                                // type") before the required one, the reverse of the
                                                // array's order, and ends with the address.
                                                return  "The login filter "
                                                        + LogPolicy.toString(component)
                                                        + " \ndisallowed login for "
                                                        + LogPolicy.toString(tfn_name)
                                                        + ".\nThe user had connection type "
                                                        + LogPolicy.toString(security_type__has)
                                                        + "\nbut required "
                                                        + LogPolicy.toString(security_type__wanted)
                                                        + " \nfrom address "
                                                        + LogPolicy.toString(ip_address)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "candidateConnectionInsufficient")
            .setField("tfn-name", tfn_name)
            .setField("component", component)
            .setField("ip-address", ip_address)
            .setField("security-type", new String[]{security_type__wanted, security_type__has});
    }

    /**
     * Both security types are Strings, so the wanted-before-has order is kept only by argument
     * position.
     */
    public final void candidateConnectionInsufficient( final String tfn_name,  final Object component,  final InetAddress ip_address,
                                            final String security_type__wanted,  final String security_type__has) {
        
        LogEvent event = candidateConnectionInsufficientEvent();
        if (event.test()) {
            event.log(candidateConnectionInsufficientMessage(tfn_name, component, ip_address, security_type__wanted, security_type__has));
        }
    }

    /**
     * "moreinfo" level for an ambiguous name that will lead to a prompt.
     */
    public final LogEvent loginDisambiguationRequiredEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Component comes first here, unlike most builders. The candidate names arrive as an array,
     * while the attribute to prompt for is a single String. That String is stored under
     * "disambiguation-attribute", the same key loginAttemptMessage fills with an array.
     */
    public final LogMessage loginDisambiguationRequiredMessage(final Object component, final String[] tfn_name,
            final String disambiguation_attribute) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // The text begins "Ambiguous username.", lists the
                                                // candidates, then names the attribute the user will
                                                // be prompted for.
                                                return  "Ambiguous username. The login authority "
                                                        + LogPolicy.toString(component)
                                                        + "\nhas found the following candidates for login:\n"
                                                        + LogPolicy.toString(tfn_name)
                                                        + ".\nThe user will be prompted for the "
                                                        + LogPolicy.toString(disambiguation_attribute)
                                                        + " attribute.";
                                            }
                                        }))
            .setField("event", "loginDisambiguationRequired")
            .setField("component", component)
            .setField("tfn-name", tfn_name)
            .setField("disambiguation-attribute", disambiguation_attribute);
    }

    /**
     * Forwards component, candidate array and attribute in that order.
     */
    public final void loginDisambiguationRequired( final Object component,  final String[] tfn_name,  final String disambiguation_attribute) {
        
        LogEvent event = loginDisambiguationRequiredEvent();
        if (event.test()) {
            event.log(loginDisambiguationRequiredMessage(component, tfn_name, disambiguation_attribute));
        }
    }

    /**
     * "moreinfo" level; the four loader reports that follow use the same level.
     */
    public final LogEvent authorityLoadedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Packs both components into one "component" field as an Object array, the authority at index
     * 0 and the component it serves at index 1.
     */
    public final LogMessage authorityLoadedMessage(final Object component__authority, final Object component__other) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // Reads "Loaded <authority>", a newline, "for
                                                // verifying passwords for", a newline, then the
                                                // other component.
                                                return  "Loaded "
                                                        + LogPolicy.toString(component__authority)
                                                        + "\nfor verifying passwords for\n"
                                                        + LogPolicy.toString(component__other)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "authorityLoaded")
            .setField("component", new Object[]{component__authority, component__other});
    }

    /**
     * Both parameters are Objects, so the authority-then-other order is kept only by position.
     */
    public final void authorityLoaded( final Object component__authority,  final Object component__other) {
        
        LogEvent event = authorityLoadedEvent();
        if (event.test()) {
            event.log(authorityLoadedMessage(component__authority, component__other));
        }
    }

    /**
     * "moreinfo" level for the filter loader report.
     */
    public final LogEvent filterLoadedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Same layout as authorityLoadedMessage: the filter at index 0 of the "component" array and
     * the component it serves at index 1.
     */
    public final LogMessage filterLoadedMessage(final Object component__filter, final Object component__other) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Loaded "
                                                        + LogPolicy.toString(component__filter)
                                                        + "\nfor filtering logins for\n"
                                                        + LogPolicy.toString(component__other)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "filterLoaded")
            .setField("component", new Object[]{component__filter, component__other});
    }

    /**
     * Forwards filter then other component once test() passes.
     */
    public final void filterLoaded( final Object component__filter,  final Object component__other) {
        
        LogEvent event = filterLoadedEvent();
        if (event.test()) {
            event.log(filterLoadedMessage(component__filter, component__other));
        }
    }

    /**
     * "moreinfo" level for the handler loader report.
     */
    public final LogEvent handlerLoadedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Handler at index 0 and served component at index 1 of the "component" array; the text says
     * "for handling logins for".
     */
    public final LogMessage handlerLoadedMessage(final Object component__handler, final Object component__other) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Loaded "
                                                        + LogPolicy.toString(component__handler)
                                                        + "\nfor handling logins for\n"
                                                        + LogPolicy.toString(component__other)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "handlerLoaded")
            .setField("component", new Object[]{component__handler, component__other});
    }

    /**
     * Filter, handler and transformer loaders share this exact forwarding shape.
     */
    public final void handlerLoaded( final Object component__handler,  final Object component__other) {
        
        LogEvent event = handlerLoadedEvent();
        if (event.test()) {
            event.log(handlerLoadedMessage(component__handler, component__other));
        }
    }

    /**
     * "moreinfo" level for the transformer loader report.
     */
    public final LogEvent transformerLoadedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Transformer at index 0 and served component at index 1 of the "component" array; the text
     * says "for handling login transformations for".
     */
    public final LogMessage transformerLoadedMessage(final Object component__transformer, final Object component__other) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Loaded "
                                                        + LogPolicy.toString(component__transformer)
                                                        + "\nfor handling login transformations for\n"
                                                        + LogPolicy.toString(component__other)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "transformerLoaded")
            .setField("component", new Object[]{component__transformer, component__other});
    }

    /**
     * Forwards transformer then other component.
     */
    public final void transformerLoaded( final Object component__transformer,  final Object component__other) {
        
        LogEvent event = transformerLoadedEvent();
        if (event.test()) {
            event.log(transformerLoadedMessage(component__transformer, component__other));
        }
    }

    /**
     * "moreinfo" level for a secondary authority load.
     */
    public final LogEvent secondaryAuthorityLoadedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * The "component" array keeps parameter order {component__0, component__1}. The explanation
     * names component__1 as the loaded authority and component__0 as the one whose passwords it
     * verifies, so in the field index 1 is the loaded one.
     */
    public final LogMessage secondaryAuthorityLoadedMessage(final Object component__0, final Object component__1) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // The text renders component__1 before component__0,
                                                // the reverse of the field array.
                                                return  "Loaded "
                                                        + LogPolicy.toString(component__1)
                                                        + "\nfor verifying passwords for\n"
                                                        + LogPolicy.toString(component__0)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "secondaryAuthorityLoaded")
            .setField("component", new Object[]{component__0, component__1});
    }

    /**
     * Arguments keep their numbered order here; the swap happens only inside the explanation text.
     */
    public final void secondaryAuthorityLoaded( final Object component__0,  final Object component__1) {
        
        LogEvent event = secondaryAuthorityLoadedEvent();
        if (event.test()) {
            event.log(secondaryAuthorityLoadedMessage(component__0, component__1));
        }
    }

    /**
     * Last "moreinfo" event before the "info" block.
     */
    public final LogEvent altSecondaryAuthorityLoadedEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Extends secondaryAuthorityLoadedMessage with a java_class String, shown in the text as
     * "(instead of ...)" and stored under "java-class". The component array ordering matches
     * secondaryAuthorityLoadedMessage.
     */
    public final LogMessage altSecondaryAuthorityLoadedMessage(final Object component__0, final Object component__1, final String java_class) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // Reads "Loaded <component__1>", a newline,
                                                // "(instead of <java_class>)", a newline, then "for
                                                // verifying passwords for" and component__0.
                                                return  "Loaded "
                                                        + LogPolicy.toString(component__1)
                                                        + "\n(instead of "
                                                        + LogPolicy.toString(java_class)
                                                        + ")"
                                                        + "\nfor verifying passwords for\n"
                                                        + LogPolicy.toString(component__0)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "altSecondaryAuthorityLoaded")
            .setField("component", new Object[]{component__0, component__1})
            .setField("java-class", java_class);
    }

    /**
     * Forwards both components and the class name; only the class name is a String.
     */
    public final void altSecondaryAuthorityLoaded( final Object component__0,  final Object component__1,  final String java_class) {
        
        LogEvent event = altSecondaryAuthorityLoadedEvent();
        if (event.test()) {
            event.log(altSecondaryAuthorityLoadedMessage(component__0, component__1, java_class));
        }
    }

    /**
     * Level name switches to "info" here; outcome and housekeeping events through filterAnonLogin
     * use it.
     */
    public final LogEvent userLoggedInEvent() {
        return getLogEvent("info");
    }

    /**
     * Username and profile share the "tfn-name" array, username at index 0 and profile at index 1.
     * The address goes under "ip-address".
     */
    public final LogMessage userLoggedInMessage(final String tfn_name__username, final String tfn_name__profile, final InetAddress ip_address) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // The text has three lines: user, "logged in using
                                                // profile", then the profile followed by "from" and
                                                // the address.
                                                return  "User "
                                                        + LogPolicy.toString(tfn_name__username)
                                                        + " \nlogged in using profile\n"
                                                        + LogPolicy.toString(tfn_name__profile)
                                                        + " \nfrom "
                                                        + LogPolicy.toString(ip_address)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "userLoggedIn")
            .setField("tfn-name", new String[]{tfn_name__username, tfn_name__profile})
            .setField("ip-address", ip_address);
    }

    /**
     * Username and profile are both Strings; their order must match the array layout in the
     * builder.
     */
    public final void userLoggedIn( final String tfn_name__username,  final String tfn_name__profile,  final InetAddress ip_address) {
        
        LogEvent event = userLoggedInEvent();
        if (event.test()) {
            event.log(userLoggedInMessage(tfn_name__username, tfn_name__profile, ip_address));
        }
    }

    /**
     * Same "info" level as the plain login event.
     */
    public final LogEvent userLoggedInAuthTokenEvent() {
        return getLogEvent("info");
    }

    /**
     * Fields and argument order are identical to userLoggedInMessage. Only the event name
     * "userLoggedInAuthToken" and the words "via an authentication token" tell the two apart.
     */
    public final LogMessage userLoggedInAuthTokenMessage(final String tfn_name__username, final String tfn_name__profile, final InetAddress ip_address) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "User "
                                                        + LogPolicy.toString(tfn_name__username)
                                                        + " \nlogged in via an authentication token using profile\n"
                                                        + LogPolicy.toString(tfn_name__profile)
                                                        + " \nfrom "
                                                        + LogPolicy.toString(ip_address)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "userLoggedInAuthToken")
            .setField("tfn-name", new String[]{tfn_name__username, tfn_name__profile})
            .setField("ip-address", ip_address);
    }

    /**
     * Forwards username, profile and address unchanged.
     */
    public final void userLoggedInAuthToken( final String tfn_name__username,  final String tfn_name__profile,  final InetAddress ip_address) {
        
        LogEvent event = userLoggedInAuthTokenEvent();
        if (event.test()) {
            event.log(userLoggedInAuthTokenMessage(tfn_name__username, tfn_name__profile, ip_address));
        }
    }

    /**
     * "info" level for logout.
     */
    public final LogEvent userLoggedOutEvent() {
        return getLogEvent("info");
    }

    /**
     * Takes one name and stores it as a plain String under "tfn-name", not the two-element array
     * the login events use.
     */
    public final LogMessage userLoggedOutMessage(final String tfn_name) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "User "
                                                        + LogPolicy.toString(tfn_name)
                                                        + " logged out.";
                                            }
                                        }))
            .setField("event", "userLoggedOut")
            .setField("tfn-name", tfn_name);
    }

    /**
     * One-argument logger; the whole message is built only when test() passes.
     */
    public final void userLoggedOut( final String tfn_name) {
        
        LogEvent event = userLoggedOutEvent();
        if (event.test()) {
            event.log(userLoggedOutMessage(tfn_name));
        }
    }

    /**
     * Logged at "info" even though it reports a failure. The text states the login attempt
     * continues, so the condition does not end the login.
     */
    public final LogEvent serverCtxFailureEvent() {
        return getLogEvent("info");
    }

    /**
     * Records only the user; the explanation is the sole place that says the attempt goes on.
     */
    public final LogMessage serverCtxFailureMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Unable to obtain a serverCtx for login of "
                                                        + LogPolicy.toString(user)
                                                        + ".\nThe login attempt will continue.";
                                            }
                                        }))
            .setField("event", "serverCtxFailure")
            .setField("user", user);
    }

    /**
     * Forwards the user to serverCtxFailureMessage.
     */
    public final void serverCtxFailure( final String user) {
        
        LogEvent event = serverCtxFailureEvent();
        if (event.test()) {
            event.log(serverCtxFailureMessage(user));
        }
    }

    /**
     * "info" level for a login refused for lack of a user mapping.
     */
    public final LogEvent noUserMappingEvent() {
        return getLogEvent("info");
    }

    /**
     * User-only message; the text reads "Unable to log in <user> as no user mapping is defined."
     */
    public final LogMessage noUserMappingMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Unable to log in "
                                                        + LogPolicy.toString(user)
                                                        + " as no user mapping is defined.";
                                            }
                                        }))
            .setField("event", "noUserMapping")
            .setField("user", user);
    }

    /**
     * Single-argument logger guarded by test().
     */
    public final void noUserMapping( final String user) {
        
        LogEvent event = noUserMappingEvent();
        if (event.test()) {
            event.log(noUserMappingMessage(user));
        }
    }

    /**
     * "info" level for an expired password that cannot be changed.
     */
    public final LogEvent passwordUnchangeableEvent() {
        return getLogEvent("info");
    }

    /**
     * Records both the name the user gave ("user") and the name it was mapped to ("tfn-name") as
     * separate String fields.
     */
    public final LogMessage passwordUnchangeableMessage(final String user, final String tfn_name) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // The mapped name appears in parentheses after
                                                // "mapped to", then a newline before the reason.
                                                return  "Failed to log in "
                                                        + LogPolicy.toString(user)
                                                        + " (mapped to "
                                                        + LogPolicy.toString(tfn_name)
                                                        + ")"
                                                        + "\nas the password has expired and can't be changed.";
                                            }
                                        }))
            .setField("event", "passwordUnchangeable")
            .setField("user", user)
            .setField("tfn-name", tfn_name);
    }

    /**
     * user comes first and tfn_name second; both are Strings, so only position keeps them apart.
     */
    public final void passwordUnchangeable( final String user,  final String tfn_name) {
        
        LogEvent event = passwordUnchangeableEvent();
        if (event.test()) {
            event.log(passwordUnchangeableMessage(user, tfn_name));
        }
    }

    /**
     * "info" level for the disabled anonymous authority.
     */
    public final LogEvent anonLoginDisabledEvent() {
        return getLogEvent("info");
    }

    /**
     * Takes no arguments, so the explanation is a fixed literal and the only field is the event
     * name.
     */
    public final LogMessage anonLoginDisabledMessage() {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return "Login failed: the anonymous user login authority is disabled.";
                                            }
                                        }))
            .setField("event", "anonLoginDisabled");
    }

    /**
     * Even with nothing to format, the test still guards creation of the message.
     */
    public final void anonLoginDisabled() {
        
        LogEvent event = anonLoginDisabledEvent();
        if (event.test()) {
            event.log(anonLoginDisabledMessage());
        }
    }

    /**
     * "info" level for a connection to the standard port when a secure one is required.
     */
    public final LogEvent unsecureLoginEvent() {
        return getLogEvent("info");
    }

    /**
     * User-only message; the three-line text ends by saying the client should reconnect using a
     * secure connection.
     */
    public final LogMessage unsecureLoginMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "User "
                                                        + LogPolicy.toString(user)
                                                        + " has connected using the standard port when a"
                                                        + "\nsecure connection is required."
                                                        + "\nClient should attempt to reconnect using a secure connection.";
                                            }
                                        }))
            .setField("event", "unsecureLogin")
            .setField("user", user);
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void unsecureLogin( final String user) {
        
        LogEvent event = unsecureLoginEvent();
        if (event.test()) {
            event.log(unsecureLoginMessage(user));
        }
    }

    /**
     * "info" level for a vetoed duplicate login.
     */
    public final LogEvent dupLoginErrorEvent() {
        return getLogEvent("info");
    }

    /**
     * Records only the user; the text explains that duplicate logins are not allowed and the login
     * was vetoed.
     */
    public final LogMessage dupLoginErrorMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "User "
                                                        + LogPolicy.toString(user)
                                                        + " tried to login to the server while already "
                                                        + "\nlogged in. Duplicate logins are currently not allowed, so the "
                                                        + "\nlogin was vetoed.";
                                            }
                                        }))
            .setField("event", "dupLoginError")
            .setField("user", user);
    }

    /**
     * One of four duplicate-login loggers (error, bypass, allow, disallow), each taking only a
     * user.
     */
    public final void dupLoginError( final String user) {
        
        LogEvent event = dupLoginErrorEvent();
        if (event.test()) {
            event.log(dupLoginErrorMessage(user));
        }
    }

    /**
     * "info" level for a veto whose cause is unknown.
     */
    public final LogEvent unknownLoginErrorEvent() {
        return getLogEvent("info");
    }

    /**
     * User-only message whose text begins directly with the rendered user, with no leading words.
     */
    public final LogMessage unknownLoginErrorMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  LogPolicy.toString(user)
                                                        + " login has been vetoed. The error returned is unknown.";
                                            }
                                        }))
            .setField("event", "unknownLoginError")
            .setField("user", user);
    }

    /**
     * Forwards the user to unknownLoginErrorMessage.
     */
    public final void unknownLoginError( final String user) {
        
        LogEvent event = unknownLoginErrorEvent();
        if (event.test()) {
            event.log(unknownLoginErrorMessage(user));
        }
    }

    /**
     * "info" level for a disabled account.
     */
    public final LogEvent userAccountDisabledEvent() {
        return getLogEvent("info");
    }

    /**
     * Stores the account name under "tfn-name" as a plain String rather than under "user".
     */
    public final LogMessage userAccountDisabledMessage(final String tfn_name) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Account disabled. Unable to log in "
                                                        + LogPolicy.toString(tfn_name)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "userAccountDisabled")
            .setField("tfn-name", tfn_name);
    }

    /**
     * Single-name logger guarded by test().
     */
    public final void userAccountDisabled( final String tfn_name) {
        
        LogEvent event = userAccountDisabledEvent();
        if (event.test()) {
            event.log(userAccountDisabledMessage(tfn_name));
        }
    }

    /**
     * "info" level for skipping duplicate-login prevention.
     */
    public final LogEvent dupLoginBypassEvent() {
        return getLogEvent("info");
    }

    /**
     * User-only message with a one-line literal text around the rendered user.
     */
    public final LogMessage dupLoginBypassMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return "Bypassing duplicate login prevention for user " + LogPolicy.toString(user) + ".";
                                            }
                                        }))
            .setField("event", "dupLoginBypass")
            .setField("user", user);
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void dupLoginBypass( final String user) {
        
        LogEvent event = dupLoginBypassEvent();
        if (event.test()) {
            event.log(dupLoginBypassMessage(user));
        }
    }

    /**
     * "info" level for a login allowed because no existing session was found.
     */
    public final LogEvent dupLoginAllowEvent() {
        return getLogEvent("info");
    }

    /**
     * The text begins with the user and mentions that no existing webtop session exists, so login
     * continues.
     */
    public final LogMessage dupLoginAllowMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  LogPolicy.toString(user)
                                                        + " does not have an existing webtop session."
                                                        + "\nAllowing login to continue.";
                                            }
                                        }))
            .setField("event", "dupLoginAllow")
            .setField("user", user);
    }

    /**
     * Forwards the user to dupLoginAllowMessage.
     */
    public final void dupLoginAllow( final String user) {
        
        LogEvent event = dupLoginAllowEvent();
        if (event.test()) {
            event.log(dupLoginAllowMessage(user));
        }
    }

    /**
     * "info" level for a duplicate login refused because a session exists.
     */
    public final LogEvent dupLoginDisallowEvent() {
        return getLogEvent("info");
    }

    /**
     * dupLoginAllow, dupLoginDisallow, dupLoginBypass and dupLoginError all record only "user", so
     * the "event" field alone separates these outcomes.
     */
    public final LogMessage dupLoginDisallowMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  LogPolicy.toString(user)
                                                        + " has an existing webtop session."
                                                        + "\nDisallowing duplicate login.";
                                            }
                                        }))
            .setField("event", "dupLoginDisallow")
            .setField("user", user);
    }

    /**
     * Forwards the user to dupLoginDisallowMessage.
     */
    public final void dupLoginDisallow( final String user) {
        
        LogEvent event = dupLoginDisallowEvent();
        if (event.test()) {
            event.log(dupLoginDisallowMessage(user));
        }
    }

    /**
     * "info" level although it carries an exception; the text treats it as a wrong or expired
     * password.
     */
    public final LogEvent authenticationExceptionEvent() {
        return getLogEvent("info");
    }

    /**
     * Exception comes first and user second, the reverse of failedDSLoginGroupCheck. The Throwable
     * is stored whole under "java-exception" and also rendered into the text.
     */
    public final LogMessage authenticationExceptionMessage(final Throwable java_exception, final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "The password for "
                                                        + LogPolicy.toString(user)
                                                        + " was incorrect or has expired."
                                                        + "\nException was: "
                                                        + LogPolicy.toString(java_exception);
                                            }
                                        }))
            .setField("event", "authenticationException")
            .setField("java-exception", java_exception)
            .setField("user", user);
    }

    /**
     * Keeps the exception-then-user order when forwarding.
     */
    public final void authenticationException( final Throwable java_exception,  final String user) {
        
        LogEvent event = authenticationExceptionEvent();
        if (event.test()) {
            event.log(authenticationExceptionMessage(java_exception, user));
        }
    }

    /**
     * "info" level for a successful directory password change.
     */
    public final LogEvent changedLdapPasswordSuccessfullyEvent() {
        return getLogEvent("info");
    }

    /**
     * User-only message; the text is "Changed password for <user>."
     */
    public final LogMessage changedLdapPasswordSuccessfullyMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return "Changed password for " + LogPolicy.toString(user) + ".";
                                            }
                                        }))
            .setField("event", "changedLdapPasswordSuccessfully")
            .setField("user", user);
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void changedLdapPasswordSuccessfully( final String user) {
        
        LogEvent event = changedLdapPasswordSuccessfullyEvent();
        if (event.test()) {
            event.log(changedLdapPasswordSuccessfullyMessage(user));
        }
    }

    /**
     * "info" level for a veto because the user is in none of the DS login groups.
     */
    public final LogEvent userNotInDSLoginGroupEvent() {
        return getLogEvent("info");
    }

    /**
     * User-only message; the text begins with the user followed by the veto reason.
     */
    public final LogMessage userNotInDSLoginGroupMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  LogPolicy.toString(user)
                                                        + " login has been vetoed. User is not in any of the DS login groups.";
                                            }
                                        }))
            .setField("event", "userNotInDSLoginGroup")
            .setField("user", user);
    }

    /**
     * Forwards the user to userNotInDSLoginGroupMessage.
     */
    public final void userNotInDSLoginGroup( final String user) {
        
        LogEvent event = userNotInDSLoginGroupEvent();
        if (event.test()) {
            event.log(userNotInDSLoginGroupMessage(user));
        }
    }

    /**
     * "info" level even though the group check itself failed with an exception.
     */
    public final LogEvent failedDSLoginGroupCheckEvent() {
        return getLogEvent("info");
    }

    /**
     * User first, exception second, each under its own field; the text shows the rendered
     * exception after "Exception was".
     */
    public final LogMessage failedDSLoginGroupCheckMessage(final String user, final Throwable java_exception) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Failed to check DS login groups for "
                                                        + LogPolicy.toString(user)
                                                        + ".\nException was "
                                                        + LogPolicy.toString(java_exception);
                                            }
                                        }))
            .setField("event", "failedDSLoginGroupCheck")
            .setField("user", user)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards user then exception, the reverse of authenticationException's argument order.
     */
    public final void failedDSLoginGroupCheck( final String user,  final Throwable java_exception) {
        
        LogEvent event = failedDSLoginGroupCheckEvent();
        if (event.test()) {
            event.log(failedDSLoginGroupCheckMessage(user, java_exception));
        }
    }

    /**
     * Last "info" event before the "auditinfo" login-result block.
     */
    public final LogEvent filterAnonLoginEvent() {
        return getLogEvent("info");
    }

    /**
     * Records the filter component and the name it refused; the text says anonymous logins are not
     * allowed while named user licensing is being used.
     */
    public final LogMessage filterAnonLoginMessage(final String tfn_name, final Object component) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "The login filter "
                                                        + LogPolicy.toString(component)
                                                        + " \ndisallowed the login for "
                                                        + LogPolicy.toString(tfn_name)
                                                        + "\nAnonymous logins are not allowed while named user licensing"
                                                        + "\nis being used.";
                                            }
                                        }))
            .setField("event", "filterAnonLogin")
            .setField("tfn-name", tfn_name)
            .setField("component", component);
    }

    /**
     * Name first and component second, matching candidateRejected.
     */
    public final void filterAnonLogin( final String tfn_name,  final Object component) {
        
        LogEvent event = filterAnonLoginEvent();
        if (event.test()) {
            event.log(filterAnonLoginMessage(tfn_name, component));
        }
    }

    /**
     * The "auditinfo" level is used by the loginResult events, except loginResultSuccess.
     */
    public final LogEvent loginResultReconnectEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * Besides "event" and "user", sets "keyword" to "loginFailure". Every failing loginResult
     * builder sets this same value, so all failed outcomes share one field value whatever their
     * event name.
     */
    public final LogMessage loginResultReconnectMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + "."
                                                        + "\nThe server has requested that the client reconnect on a different port."
                                                        + "\nProbable cause: the client was using a secure connection and needs"
                                                        + "\nonly a standard connection.";
                                            }
                                        }))
            .setField("event", "loginResultReconnect")
            .setField("user", user)
            .setField("keyword", "loginFailure");
    }

    /**
     * Forwards the user to loginResultReconnectMessage.
     */
    public final void loginResultReconnect( final String user) {
        
        LogEvent event = loginResultReconnectEvent();
        if (event.test()) {
            event.log(loginResultReconnectMessage(user));
        }
    }

    /**
     * "auditinfo" level for the case where no enabled authority authenticated the user.
     */
    public final LogEvent loginResultFailedEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * Sets the shared "loginFailure" keyword alongside the user; the text gives the reason on its
     * second line.
     */
    public final LogMessage loginResultFailedMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + "."
                                                        + "\nLogin failed: none of the enabled login authorities authenticated the user.";
                                            }
                                        }))
            .setField("event", "loginResultFailed")
            .setField("user", user)
            .setField("keyword", "loginFailure");
    }

    /**
     * Single-argument logger guarded by test().
     */
    public final void loginResultFailed( final String user) {
        
        LogEvent event = loginResultFailedEvent();
        if (event.test()) {
            event.log(loginResultFailedMessage(user));
        }
    }

    /**
     * "auditinfo" level for an invalid authentication token.
     */
    public final LogEvent loginResultAuthTokenFailedEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * Same three fields as the other failed results: event, user and the "loginFailure" keyword.
     */
    public final LogMessage loginResultAuthTokenFailedMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + "."
                                                        + "\nLogin failed: invalid authentication token supplied.";
                                            }
                                        }))
            .setField("event", "loginResultAuthTokenFailed")
            .setField("user", user)
            .setField("keyword", "loginFailure");
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void loginResultAuthTokenFailed( final String user) {
        
        LogEvent event = loginResultAuthTokenFailedEvent();
        if (event.test()) {
            event.log(loginResultAuthTokenFailedMessage(user));
        }
    }

    /**
     * "auditinfo" level for a login vetoed by a filter.
     */
    public final LogEvent loginResultRejectedEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * Unlike its siblings, the user and the first line's full stop are joined with the newline in
     * one literal (".\nLogin failed"); the output is the same shape.
     */
    public final LogMessage loginResultRejectedMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + ".\nLogin failed: vetoed by a login filter.";
                                            }
                                        }))
            .setField("event", "loginResultRejected")
            .setField("user", user)
            .setField("keyword", "loginFailure");
    }

    /**
     * Forwards the user to loginResultRejectedMessage.
     */
    public final void loginResultRejected( final String user) {
        
        LogEvent event = loginResultRejectedEvent();
        if (event.test()) {
            event.log(loginResultRejectedMessage(user));
        }
    }

    /**
     * "auditinfo" level for a server not accepting connections.
     */
    public final LogEvent loginResultDisabledEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * Carries the "loginFailure" keyword; the reason text says the server is not currently
     * accepting connections.
     */
    public final LogMessage loginResultDisabledMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + "."
                                                        + "\nLogin failed: server is not currently accepting connections.";
                                            }
                                        }))
            .setField("event", "loginResultDisabled")
            .setField("user", user)
            .setField("keyword", "loginFailure");
    }

    /**
     * Single-argument logger guarded by test().
     */
    public final void loginResultDisabled( final String user) {
        
        LogEvent event = loginResultDisabledEvent();
        if (event.test()) {
            event.log(loginResultDisabledMessage(user));
        }
    }

    /**
     * "auditinfo" level for an invalid web token.
     */
    public final LogEvent loginResultInvalidWebTokenEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * Web-token counterpart of loginResultAuthTokenFailedMessage, with the same fields and
     * keyword.
     */
    public final LogMessage loginResultInvalidWebTokenMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + "."
                                                        + "\nLogin failed: invalid web token presented.";
                                            }
                                        }))
            .setField("event", "loginResultInvalidWebToken")
            .setField("user", user)
            .setField("keyword", "loginFailure");
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void loginResultInvalidWebToken( final String user) {
        
        LogEvent event = loginResultInvalidWebTokenEvent();
        if (event.test()) {
            event.log(loginResultInvalidWebTokenMessage(user));
        }
    }

    /**
     * "auditinfo" level for an ambiguous login the server will not resolve.
     */
    public final LogEvent loginResultNoAmbigEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * The text says ambiguous logins are not supported. loginResultAmbiguousMessage instead asks
     * the client to retry with more information, and the event name separates the two.
     */
    public final LogMessage loginResultNoAmbigMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + "."
                                                        + "\nLogin failed: ambiguous. The server does not support ambiguous logins.";
                                            }
                                        }))
            .setField("event", "loginResultNoAmbig")
            .setField("user", user)
            .setField("keyword", "loginFailure");
    }

    /**
     * Forwards the user to loginResultNoAmbigMessage.
     */
    public final void loginResultNoAmbig( final String user) {
        
        LogEvent event = loginResultNoAmbigEvent();
        if (event.test()) {
            event.log(loginResultNoAmbigMessage(user));
        }
    }

    /**
     * Unlike the other loginResult events, success is logged at "info" rather than "auditinfo".
     */
    public final LogEvent loginResultSuccessEvent() {
        return getLogEvent("info");
    }

    /**
     * No "keyword" field is set, so filtering on keyword "loginFailure" never returns successful
     * logins.
     */
    public final LogMessage loginResultSuccessMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + ".\nLogin successful.";
                                            }
                                        }))
            .setField("event", "loginResultSuccess")
            .setField("user", user);
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void loginResultSuccess( final String user) {
        
        LogEvent event = loginResultSuccessEvent();
        if (event.test()) {
            event.log(loginResultSuccessMessage(user));
        }
    }

    /**
     * "auditinfo" level for an ambiguous login the client may retry.
     */
    public final LogEvent loginResultAmbiguousEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * Failure keyword plus user; the two-line reason asks the client to try again with more
     * disambiguation information.
     */
    public final LogMessage loginResultAmbiguousMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + "."
                                                        + "\nLogin failed: ambiguous. The client should try again with more"
                                                        + "\ndisambiguation information.";
                                            }
                                        }))
            .setField("event", "loginResultAmbiguous")
            .setField("user", user)
            .setField("keyword", "loginFailure");
    }

    /**
     * Single-argument logger guarded by test().
     */
    public final void loginResultAmbiguous( final String user) {
        
        LogEvent event = loginResultAmbiguousEvent();
        if (event.test()) {
            event.log(loginResultAmbiguousMessage(user));
        }
    }

    /**
     * "auditinfo" level for an unsupported anonymous login.
     */
    public final LogEvent loginResultAnonymousEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * Same field set as the other failed results; only the reason text differs.
     */
    public final LogMessage loginResultAnonymousMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + "."
                                                        + "\nLogin failed: anonymous logins not supported.";
                                            }
                                        }))
            .setField("event", "loginResultAnonymous")
            .setField("user", user)
            .setField("keyword", "loginFailure");
    }

    /**
     * Forwards the user to loginResultAnonymousMessage.
     */
    public final void loginResultAnonymous( final String user) {
        
        LogEvent event = loginResultAnonymousEvent();
        if (event.test()) {
            event.log(loginResultAnonymousMessage(user));
        }
    }

    /**
     * "auditinfo" level for a user who needs a secure connection but reached the standard port.
     */
    public final LogEvent loginResultNoSecurityEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * Outcome counterpart of the informational unsecureLoginMessage, here tagged with the
     * "loginFailure" keyword.
     */
    public final LogMessage loginResultNoSecurityMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + "."
                                                        + "\nLogin failed: the user requires a secure connection, but the connection"
                                                        + "\nwas made to the standard port.";
                                            }
                                        }))
            .setField("event", "loginResultNoSecurity")
            .setField("user", user)
            .setField("keyword", "loginFailure");
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void loginResultNoSecurity( final String user) {
        
        LogEvent event = loginResultNoSecurityEvent();
        if (event.test()) {
            event.log(loginResultNoSecurityMessage(user));
        }
    }

    /**
     * "auditinfo" level for a login whose target user could not be determined.
     */
    public final LogEvent loginResultUnresolveableEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * Failure keyword plus user. The event value keeps the spelling "loginResultUnresolveable",
     * and readers of the field must match it exactly.
     */
    public final LogMessage loginResultUnresolveableMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + "."
                                                        + "\nLogin failed: unable to resolve which user the login was for.";
                                            }
                                        }))
            .setField("event", "loginResultUnresolveable")
            .setField("user", user)
            .setField("keyword", "loginFailure");
    }

    /**
     * Forwards the user to loginResultUnresolveableMessage.
     */
    public final void loginResultUnresolveable( final String user) {
        
        LogEvent event = loginResultUnresolveableEvent();
        if (event.test()) {
            event.log(loginResultUnresolveableMessage(user));
        }
    }

    /**
     * "auditinfo" level for an unexpected login result without a code.
     */
    public final LogEvent loginResultUnknownEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * Code-less form; loginResultUnknownExMessage adds the numeric result under "login-code".
     */
    public final LogMessage loginResultUnknownMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + "."
                                                        + "\nLogin failed: unable to process unexpected login result.";
                                            }
                                        }))
            .setField("event", "loginResultUnknown")
            .setField("user", user)
            .setField("keyword", "loginFailure");
    }

    /**
     * Single-argument logger guarded by test().
     */
    public final void loginResultUnknown( final String user) {
        
        LogEvent event = loginResultUnknownEvent();
        if (event.test()) {
            event.log(loginResultUnknownMessage(user));
        }
    }

    /**
     * "auditinfo" level for an unexpected login result with its code.
     */
    public final LogEvent loginResultUnknownExEvent() {
        return getLogEvent("auditinfo");
    }

    /**
     * Stores the unhandled result as an Integer under "login-code" along with the user and the
     * failure keyword. For code 7 the text ends "unable to process login result ", then
     * LogPolicy's rendering of 7, then a full stop.
     */
    public final LogMessage loginResultUnknownExMessage(final String user, final Integer login_code) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // The first line has no full stop after the user,
                                                // unlike the other loginResult texts.
                                                return  "Login attempt for "
                                                        + LogPolicy.toString(user)
                                                        + "\nLogin failed: unable to process login result "
                                                        + LogPolicy.toString(login_code)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "loginResultUnknownEx")
            .setField("user", user)
            .setField("login-code", login_code)
            .setField("keyword", "loginFailure");
    }

    /**
     * Wrapper-typed logger; the primitive overloads below funnel into it.
     */
    public final void loginResultUnknownEx( final String user,  final Integer login_code) {
        
        LogEvent event = loginResultUnknownExEvent();
        if (event.test()) {
            event.log(loginResultUnknownExMessage(user, login_code));
        }
    }

    /**
     * Boxes with Integer.valueOf and delegates. A call with int 7 picks this overload, because
     * Java matches an exact primitive parameter before it tries boxing, and ends in the Integer
     * builder.
     */
    public final LogMessage loginResultUnknownExMessage(final String user, final int login_code) {
        return loginResultUnknownExMessage(user, Integer.valueOf(login_code));
    }

    /**
     * Same boxing hand-off for logging. A null Integer can reach only the wrapper overload, since
     * an int parameter cannot accept null.
     */
    public final void loginResultUnknownEx(final String user, final int login_code) {
        loginResultUnknownEx(user, Integer.valueOf(login_code));
    }

    /**
     * First non-informational level: "warningerror" here and for unresolvableLogin, then "error"
     * for the load and failure events that follow.
     */
    public final LogEvent memoryLimitApproachingEvent() {
        return getLogEvent("warningerror");
    }

    /**
     * Error messages start from getErrorMessage and pass getErrorExplanation three Strings: what
     * happened, its effect and what to do. Unlike the informational builders, these strings are
     * concatenated as soon as this method runs; here all three are literals.
     */
    public final LogMessage memoryLimitApproachingMessage() {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The server has detected high memory usage.",
                                                            "Future logins may cause the server to exhaust its available"
                                                            + "\nmemory. If this occurs the server will need to restart with "
                                                            + "\nmore memory.",
                                                            "Check the Tuning properties for this server."
                                                            + "\nYou may need to change the Server JVM Size settings, and then"
                                                            + "\nuse lorranix restart --warm to perform a warm restart."))
            .setField("event", "memoryLimitApproaching");
    }

    /**
     * No arguments; the guard still skips building the three-part explanation when test() returns
     * false.
     */
    public final void memoryLimitApproaching() {
        
        LogEvent event = memoryLimitApproachingEvent();
        if (event.test()) {
            event.log(memoryLimitApproachingMessage());
        }
    }

    /**
     * "warningerror" level for an ambiguity that could not be resolved.
     */
    public final LogEvent unresolvableLoginEvent() {
        return getLogEvent("warningerror");
    }

    /**
     * The three strings are built immediately and call the inherited one-argument toString on user
     * twice. That work is why loggers test first: none of it happens when test() returns false.
     */
    public final LogMessage unresolvableLoginMessage(final String user) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Ambiguous username. There are multiple matches for the login attempt"
                                                            + "\nby "
                                                            + toString(user)
                                                            + ". Attempts to resolve the ambiguity have failed.",
                                                            "The user "
                                                            + toString(user)
                                                            + " will be unable to log in.",
                                                            "Modify the Secure Global Desktop datastore or LDAP directory to remove"
                                                            + "\nthe ambiguity. Alternatively, the user can log in using their"
                                                            + "\nfull TFN name, for example .../_ens/o=Organization/cn=Indigo Jones."))
            .setField("event", "unresolvableLogin")
            .setField("user", user);
    }

    /**
     * Forwards the user to unresolvableLoginMessage.
     */
    public final void unresolvableLogin( final String user) {
        
        LogEvent event = unresolvableLoginEvent();
        if (event.test()) {
            event.log(unresolvableLoginMessage(user));
        }
    }

    /**
     * "error" level; the loader-failure events that follow share it.
     */
    public final LogEvent authorityNotLoadedEvent() {
        return getLogEvent("error");
    }

    /**
     * Unqualified toString(tfn_name) works here because this code runs in the policy class itself,
     * not inside an anonymous Object, so the one-argument toString inherited from LogPolicy is
     * found.
     */
    public final LogMessage authorityNotLoadedMessage(final String tfn_name, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failed to load "
                                                            + toString(tfn_name)
                                                            + ".\nException was: "
                                                            + toString(java_exception)
                                                            + ".",
                                                            "Users may not be able to log in to Secure Global Desktop.",
                                                            "Check that all login authorities are correctly configured."))
            .setField("event", "authorityNotLoaded")
            .setField("tfn-name", tfn_name)
            .setField("java-exception", java_exception);
    }

    /**
     * Name first, exception second, the order shared by the filter, transformer and handler load
     * failures.
     */
    public final void authorityNotLoaded( final String tfn_name,  final Throwable java_exception) {
        
        LogEvent event = authorityNotLoadedEvent();
        if (event.test()) {
            event.log(authorityNotLoadedMessage(tfn_name, java_exception));
        }
    }

    /**
     * "error" level for an alternate secondary authority that failed to load.
     */
    public final LogEvent altSecondaryAuthorityNotLoadedEvent() {
        return getLogEvent("error");
    }

    /**
     * Component comes first, then the failed name and the exception, each under its own field.
     * This differs from authorityNotLoaded, which has no component.
     */
    public final LogMessage altSecondaryAuthorityNotLoadedMessage(final Object component, final String tfn_name,
            final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failed to load "
                                                            + toString(tfn_name)
                                                            + "\nfor checking passwords for "
                                                            + toString(component)
                                                            + ".\nException was: "
                                                            + toString(java_exception)
                                                            + ".",
                                                            "Users may not be able to log in to Secure Global Desktop.",
                                                            "Check that all login authorities are correctly configured."))
            .setField("event", "altSecondaryAuthorityNotLoaded")
            .setField("component", component)
            .setField("tfn-name", tfn_name)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards component, name and exception in that order.
     */
    public final void altSecondaryAuthorityNotLoaded( final Object component,  final String tfn_name,  final Throwable java_exception) {
        
        LogEvent event = altSecondaryAuthorityNotLoadedEvent();
        if (event.test()) {
            event.log(altSecondaryAuthorityNotLoadedMessage(component, tfn_name, java_exception));
        }
    }

    /**
     * "error" level for a filter that failed to load.
     */
    public final LogEvent filterNotLoadedEvent() {
        return getLogEvent("error");
    }

    /**
     * Same fields and first line as authorityNotLoadedMessage; only the remedy text points at
     * login filters.
     */
    public final LogMessage filterNotLoadedMessage(final String tfn_name, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failed to load "
                                                            + toString(tfn_name)
                                                            + ".\nException was: "
                                                            + toString(java_exception)
                                                            + ".",
                                                            "Users may not be able to log in to Secure Global Desktop.",
                                                            "Check that all login filters are correctly configured."))
            .setField("event", "filterNotLoaded")
            .setField("tfn-name", tfn_name)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards name then exception once test() passes.
     */
    public final void filterNotLoaded( final String tfn_name,  final Throwable java_exception) {
        
        LogEvent event = filterNotLoadedEvent();
        if (event.test()) {
            event.log(filterNotLoadedMessage(tfn_name, java_exception));
        }
    }

    /**
     * "error" level for a transformer that failed to load.
     */
    public final LogEvent transformerNotLoadedEvent() {
        return getLogEvent("error");
    }

    /**
     * Same shape as the other loader failures; the remedy names login transformers.
     */
    public final LogMessage transformerNotLoadedMessage(final String tfn_name, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failed to load "
                                                            + toString(tfn_name)
                                                            + ".\nException was: "
                                                            + toString(java_exception)
                                                            + ".",
                                                            "Users may not be able to log in to Secure Global Desktop.",
                                                            "Check that all login transformers are correctly configured."))
            .setField("event", "transformerNotLoaded")
            .setField("tfn-name", tfn_name)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards name then exception to transformerNotLoadedMessage.
     */
    public final void transformerNotLoaded( final String tfn_name,  final Throwable java_exception) {
        
        LogEvent event = transformerNotLoadedEvent();
        if (event.test()) {
            event.log(transformerNotLoadedMessage(tfn_name, java_exception));
        }
    }

    /**
     * "error" level for a handler that failed to load.
     */
    public final LogEvent handlerNotLoadedEvent() {
        return getLogEvent("error");
    }

    /**
     * The effect text mentions logging out as well as logging in, the only loader failure that
     * does.
     */
    public final LogMessage handlerNotLoadedMessage(final String tfn_name, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failed to load "
                                                            + toString(tfn_name)
                                                            + ".\nException was: "
                                                            + toString(java_exception)
                                                            + ".",
                                                            "Users may not be able to log in or out of Secure Global Desktop.",
                                                            "Check that all login handlers are correctly configured."))
            .setField("event", "handlerNotLoaded")
            .setField("tfn-name", tfn_name)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards name then exception once test() passes.
     */
    public final void handlerNotLoaded( final String tfn_name,  final Throwable java_exception) {
        
        LogEvent event = handlerNotLoadedEvent();
        if (event.test()) {
            event.log(handlerNotLoadedMessage(tfn_name, java_exception));
        }
    }

    /**
     * "error" level for a secondary authority that failed to load.
     */
    public final LogEvent secondaryAuthorityNotLoadedEvent() {
        return getLogEvent("error");
    }

    /**
     * Same fields as altSecondaryAuthorityNotLoadedMessage, but the text says "for verifying
     * passwords for" on its own line instead of "for checking passwords for".
     */
    public final LogMessage secondaryAuthorityNotLoadedMessage(final Object component, final String tfn_name, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failed to load "
                                                            + toString(tfn_name)
                                                            + "\nfor verifying passwords for\n"
                                                            + toString(component)
                                                            + ".\nException was: "
                                                            + toString(java_exception)
                                                            + ".",
                                                            "Users may not be able to log in to Secure Global Desktop.",
                                                            "Check that all login authorities are correctly configured."))
            .setField("event", "secondaryAuthorityNotLoaded")
            .setField("component", component)
            .setField("tfn-name", tfn_name)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards component, name and exception in that order.
     */
    public final void secondaryAuthorityNotLoaded( final Object component,  final String tfn_name,  final Throwable java_exception) {
        
        LogEvent event = secondaryAuthorityNotLoadedEvent();
        if (event.test()) {
            event.log(secondaryAuthorityNotLoadedMessage(component, tfn_name, java_exception));
        }
    }

    /**
     * "error" level for an ambiguous login that was refused.
     */
    public final LogEvent ambiguousLoginVetoEvent() {
        return getLogEvent("error");
    }

    /**
     * The candidate array appears inside the effect string rather than the first one, and is also
     * stored whole under "tfn-name" with the component.
     */
    public final LogMessage ambiguousLoginVetoMessage(final Object component, final String[] tfn_name) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Vetoed ambiguous login attempt.",
                                                            "Users may not log in to Secure Global Desktop if they don't provide"
                                                            + "\nenough information to be uniquely identified. The server denies"
                                                            + "\naccess as if the user had typed the wrong password or username."
                                                            + "\nThe following users match the information supplied:\n"
                                                            + toString(tfn_name)
                                                            + ".",
                                                            "Ensure that every user can uniquely identify themselves to Secure Global Desktop."))
            .setField("event", "ambiguousLoginVeto")
            .setField("component", component)
            .setField("tfn-name", tfn_name);
    }

    /**
     * Component first, candidate array second.
     */
    public final void ambiguousLoginVeto( final Object component,  final String[] tfn_name) {
        
        LogEvent event = ambiguousLoginVetoEvent();
        if (event.test()) {
            event.log(ambiguousLoginVetoMessage(component, tfn_name));
        }
    }

    /**
     * "error" level for a Global Administrators role with no members.
     */
    public final LogEvent noGlobalAdminstratorsEvent() {
        return getLogEvent("error");
    }

    /**
     * The users given temporary privileges arrive as an array. They are rendered at the end of the
     * effect string and stored under "tfn-name", and the event value is exactly
     * "noGlobalAdminstrators".
     */
    public final LogMessage noGlobalAdminstratorsMessage(final String[] tfn_name) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The Global Administrators role object has no members.",
                                                            "Until the problem is fixed, the following users have temporary"
                                                            + "\nglobal administration privileges:\n"
                                                            + toString(tfn_name),
                                                            "Add some Global Administrators."))
            .setField("event", "noGlobalAdminstrators")
            .setField("tfn-name", tfn_name);
    }

    /**
     * Single-array logger guarded by test().
     */
    public final void noGlobalAdminstrators( final String[] tfn_name) {
        
        LogEvent event = noGlobalAdminstratorsEvent();
        if (event.test()) {
            event.log(noGlobalAdminstratorsMessage(tfn_name));
        }
    }

    /**
     * "error" level for every administrator being denied access.
     */
    public final LogEvent noEnabledAdministratorsEvent() {
        return getLogEvent("error");
    }

    /**
     * No arguments; all three explanation strings are literals and the only field is the event
     * name.
     */
    public final LogMessage noEnabledAdministratorsMessage() {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("All Global Administrators are denied access by a combination of"
                                                            + "\ntheir person object settings and the login authorities available.",
                                                            "Secure Global Desktop Administrators may be unable to log in.",
                                                            "Stop the server and make users Administrators. Check that all required"
                                                            + "\nlogin authorities are enabled."))
            .setField("event", "noEnabledAdministrators");
    }

    /**
     * The guard still skips building the message when test() returns false.
     */
    public final void noEnabledAdministrators() {
        
        LogEvent event = noEnabledAdministratorsEvent();
        if (event.test()) {
            event.log(noEnabledAdministratorsMessage());
        }
    }

    /**
     * "error" level for a failing login handler.
     */
    public final LogEvent loginHandlerFailureEvent() {
        return getLogEvent("error");
    }

    /**
     * The effect text says the user will still be logged in. The name, handler component and
     * exception are each stored under their own field.
     */
    public final LogMessage loginHandlerFailureMessage(final String tfn_name, final Object component, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The login handler "
                                                            + toString(component)
                                                            + " failed for user "
                                                            + toString(tfn_name)
                                                            + ".\nException was: "
                                                            + toString(java_exception),
                                                            "The user will be successfully logged in, but certain functionality"
                                                            + "\nmay be missing.",
                                                            "Report the problem to Support."))
            .setField("event", "loginHandlerFailure")
            .setField("tfn-name", tfn_name)
            .setField("component", component)
            .setField("java-exception", java_exception);
    }

    /**
     * Name, component, exception: the same order as logoutHandlerFailure.
     */
    public final void loginHandlerFailure( final String tfn_name,  final Object component,  final Throwable java_exception) {
        
        LogEvent event = loginHandlerFailureEvent();
        if (event.test()) {
            event.log(loginHandlerFailureMessage(tfn_name, component, java_exception));
        }
    }

    /**
     * "error" level for a failing logout handler.
     */
    public final LogEvent logoutHandlerFailureEvent() {
        return getLogEvent("error");
    }

    /**
     * Mirrors loginHandlerFailureMessage with logout wording; the effect says logout still
     * succeeds.
     */
    public final LogMessage logoutHandlerFailureMessage(final String tfn_name, final Object component, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The logout handler "
                                                            + toString(component)
                                                            + " "
                                                            + "\nfailed for user "
                                                            + toString(tfn_name)
                                                            + ".\nException was: "
                                                            + toString(java_exception),
                                                            "The user will be successfully logged out, but there may be a problem " + "\nin the configuration of your server.",
                                                            "Report the problem to Support."))
            .setField("event", "logoutHandlerFailure")
            .setField("tfn-name", tfn_name)
            .setField("component", component)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards name, component and exception once test() passes.
     */
    public final void logoutHandlerFailure( final String tfn_name,  final Object component,  final Throwable java_exception) {
        
        LogEvent event = logoutHandlerFailureEvent();
        if (event.test()) {
            event.log(logoutHandlerFailureMessage(tfn_name, component, java_exception));
        }
    }

    /**
     * "error" level for a network error inside an authority.
     */
    public final LogEvent communicationErrorEvent() {
        return getLogEvent("error");
    }

    /**
     * The user value is recorded under "tfn-name", not "user", so readers filtering on "user" will
     * not find it. The component and exception get their usual keys.
     */
    public final LogMessage communicationErrorMessage(final String user, final Object component, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The login authority "
                                                            + toString(component)
                                                            + " "
                                                            + "\nencountered a network error while attempting to log in "
                                                            + "\nuser "
                                                            + toString(user)
                                                            + ".\nException was: "
                                                            + toString(java_exception),
                                                            "There may be a problem with a directory service, or its configuration"
                                                            + "\nin Secure Global Desktop.",
                                                            "Verify that the directory service is running correctly and that " + "\nSecure Global Desktop is configured correctly."))
            .setField("event", "communicationError")
            .setField("tfn-name", user)
            .setField("component", component)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards user, component and exception to communicationErrorMessage.
     */
    public final void communicationError( final String user,  final Object component,  final Throwable java_exception) {
        
        LogEvent event = communicationErrorEvent();
        if (event.test()) {
            event.log(communicationErrorMessage(user, component, java_exception));
        }
    }

    /**
     * "error" level for a security error inside an authority.
     */
    public final LogEvent authorisationErrorEvent() {
        return getLogEvent("error");
    }

    /**
     * Like communicationErrorMessage, this stores the user under "tfn-name"; the remedy asks for
     * the directory server's URL, username and password to be checked.
     */
    public final LogMessage authorisationErrorMessage(final String user, final Object component, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The login authority "
                                                            + toString(component)
                                                            + "\nencountered a security error while attempting to log in user "
                                                            + "\n"
                                                            + toString(user)
                                                            + ".\nException was: "
                                                            + toString(java_exception),
                                                            "There may be a problem with the configuration of Secure Global Desktop for your"
                                                            + "\ndirectory server.",
                                                            "Check that the Secure Global Desktop server has the"
                                                            + "\ncorrect URL, Username and Password for the directory server."))
            .setField("event", "authorisationError")
            .setField("tfn-name", user)
            .setField("component", component)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards user, component and exception once test() passes.
     */
    public final void authorisationError( final String user,  final Object component,  final Throwable java_exception) {
        
        LogEvent event = authorisationErrorEvent();
        if (event.test()) {
            event.log(authorisationErrorMessage(user, component, java_exception));
        }
    }

    /**
     * "error" level for a general authority error.
     */
    public final LogEvent loginAuthorityErrorEvent() {
        return getLogEvent("error");
    }

    /**
     * Component and exception only; no user or name field is recorded.
     */
    public final LogMessage loginAuthorityErrorMessage(final Object component, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The login authority "
                                                            + toString(component)
                                                            + " "
                                                            + "encountered an error.\nException was: "
                                                            + toString(java_exception),
                                                            "There may be a problem with the configuration of Secure Global Desktop or your " + "\nenvironment.",
                                                            "Report the problem to Support."))
            .setField("event", "loginAuthorityError")
            .setField("component", component)
            .setField("java-exception", java_exception);
    }

    /**
     * Component first, exception second.
     */
    public final void loginAuthorityError( final Object component,  final Throwable java_exception) {
        
        LogEvent event = loginAuthorityErrorEvent();
        if (event.test()) {
            event.log(loginAuthorityErrorMessage(component, java_exception));
        }
    }

    /**
     * "error" level for a general filter error.
     */
    public final LogEvent loginFilterErrorEvent() {
        return getLogEvent("error");
    }

    /**
     * Same fields and wording as loginAuthorityErrorMessage with "login filter" in place of "login
     * authority".
     */
    public final LogMessage loginFilterErrorMessage(final Object component, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The login filter "
                                                            + toString(component)
                                                            + " "
                                                            + "encountered an error.\nException was: "
                                                            + toString(java_exception),
                                                            "There may be a problem with the configuration of Secure Global Desktop or your " + "\nenvironment.",
                                                            "Report the problem to Support."))
            .setField("event", "loginFilterError")
            .setField("component", component)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards component then exception.
     */
    public final void loginFilterError( final Object component,  final Throwable java_exception) {
        
        LogEvent event = loginFilterErrorEvent();
        if (event.test()) {
            event.log(loginFilterErrorMessage(component, java_exception));
        }
    }

    /**
     * "error" level for an unknown authentication type in a request.
     */
    public final LogEvent unknownAuthTypeEvent() {
        return getLogEvent("error");
    }

    /**
     * User-only error message; the effect and remedy are fixed literals about client
     * compatibility.
     */
    public final LogMessage unknownAuthTypeMessage(final String user) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Received an unknown authentication type in the login request for"
                                                            + "\nuser "
                                                            + toString(user)
                                                            + ".",
                                                            "The client may not be compatible with this server.",
                                                            "Check the client version."))
            .setField("event", "unknownAuthType")
            .setField("user", user);
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void unknownAuthType( final String user) {
        
        LogEvent event = unknownAuthTypeEvent();
        if (event.test()) {
            event.log(unknownAuthTypeMessage(user));
        }
    }

    /**
     * "error" level for a null login result.
     */
    public final LogEvent noLoginAuthEvent() {
        return getLogEvent("error");
    }

    /**
     * Records only the user; the text states the login result was null and links that to no
     * authorities being loaded.
     */
    public final LogMessage noLoginAuthMessage(final String user) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The login result for "
                                                            + toString(user)
                                                            + " is null.",
                                                            "This should only happen if no login authorities have been loaded.",
                                                            "Check that all required login authorities are enabled."))
            .setField("event", "noLoginAuth")
            .setField("user", user);
    }

    /**
     * Single-argument logger guarded by test().
     */
    public final void noLoginAuth( final String user) {
        
        LogEvent event = noLoginAuthEvent();
        if (event.test()) {
            event.log(noLoginAuthMessage(user));
        }
    }

    /**
     * "error" level for multiple candidates during credential verification.
     */
    public final LogEvent multipleCandidatesFoundEvent() {
        return getLogEvent("error");
    }

    /**
     * User-only message; the user is rendered once, in the first string.
     */
    public final LogMessage multipleCandidatesFoundMessage(final String user) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Multiple candidates found for "
                                                            + toString(user)
                                                            + " when verifying their credentials.",
                                                            "Unable to verify user credentials.",
                                                            "Report the problem to Support."))
            .setField("event", "multipleCandidatesFound")
            .setField("user", user);
    }

    /**
     * Forwards the user to multipleCandidatesFoundMessage.
     */
    public final void multipleCandidatesFound( final String user) {
        
        LogEvent event = multipleCandidatesFoundEvent();
        if (event.test()) {
            event.log(multipleCandidatesFoundMessage(user));
        }
    }

    /**
     * "error" level for an authority that found no password for the user.
     */
    public final LogEvent noPasswordFoundEvent() {
        return getLogEvent("error");
    }

    /**
     * The user is rendered twice, in the description and the effect, and is stored under
     * "tfn-name" rather than "user".
     */
    public final LogMessage noPasswordFoundMessage(final String user, final Object component) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The login authority "
                                                            + toString(component)
                                                            + " was unable to find a password"
                                                            + "\nfor the user "
                                                            + toString(user)
                                                            + ".",
                                                            "The user "
                                                            + toString(user)
                                                            + " will be unable to log in.",
                                                            "For ENS users: check the Username of the person object is correct."
                                                            + "\nFor LDAP or other types of user: check the configuration of the " + "\nSecure Global Desktop server."))
            .setField("event", "noPasswordFound")
            .setField("tfn-name", user)
            .setField("component", component);
    }

    /**
     * User first, component second.
     */
    public final void noPasswordFound( final String user,  final Object component) {
        
        LogEvent event = noPasswordFoundEvent();
        if (event.test()) {
            event.log(noPasswordFoundMessage(user, component));
        }
    }

    /**
     * "error" level for a Windows NT authentication failure.
     */
    public final LogEvent ntAuthFailedEvent() {
        return getLogEvent("error");
    }

    /**
     * Exception-only message; it appears in the first string and under "java-exception".
     */
    public final LogMessage ntAuthFailedMessage(final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("There was an error with the Windows NT authentication mechanism."
                                                            + "\nException: "
                                                            + toString(java_exception),
                                                            "Users will not be able to log in to the Secure Global Desktop server" + "\nusing their Windows NT credentials.",
                                                            "Check that the Windows NT Domain setting is correct."))
            .setField("event", "ntAuthFailed")
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards the exception once test() passes.
     */
    public final void ntAuthFailed( final Throwable java_exception) {
        
        LogEvent event = ntAuthFailedEvent();
        if (event.test()) {
            event.log(ntAuthFailedMessage(java_exception));
        }
    }

    /**
     * "error" level for a name that could not be made valid.
     */
    public final LogEvent dupBadNameEvent() {
        return getLogEvent("error");
    }

    /**
     * The name appears in both the description and the effect, which says login will be vetoed for
     * it.
     */
    public final LogMessage dupBadNameMessage(final String tfn_name, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Could not make a valid name from "
                                                            + toString(tfn_name)
                                                            + "\nException: "
                                                            + toString(java_exception),
                                                            "Login will be vetoed for "
                                                            + toString(tfn_name),
                                                            "Ensure that both the user name and the location of the webtop session objects are correct."))
            .setField("event", "dupBadName")
            .setField("tfn-name", tfn_name)
            .setField("java-exception", java_exception);
    }

    /**
     * Name first, exception second.
     */
    public final void dupBadName( final String tfn_name,  final Throwable java_exception) {
        
        LogEvent event = dupBadNameEvent();
        if (event.test()) {
            event.log(dupBadNameMessage(tfn_name, java_exception));
        }
    }

    /**
     * "error" level for a new password that could not be encoded.
     */
    public final LogEvent cannotEncodeNewLdapPasswordEvent() {
        return getLogEvent("error");
    }

    /**
     * Exception is the first parameter here, as in authenticationException; the fields are
     * "java-exception" then "user".
     */
    public final LogMessage cannotEncodeNewLdapPasswordMessage(final Throwable java_exception, final String user) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Unable to encode the new password for user "
                                                            + toString(user)
                                                            + ".\nException: "
                                                            + toString(java_exception),
                                                            "The user will be unable to change their password.",
                                                            "Use a password containing only 7-bit characters or contact Support."))
            .setField("event", "cannotEncodeNewLdapPassword")
            .setField("java-exception", java_exception)
            .setField("user", user);
    }

    /**
     * Keeps the exception-then-user order when forwarding.
     */
    public final void cannotEncodeNewLdapPassword( final Throwable java_exception,  final String user) {
        
        LogEvent event = cannotEncodeNewLdapPasswordEvent();
        if (event.test()) {
            event.log(cannotEncodeNewLdapPasswordMessage(java_exception, user));
        }
    }

    /**
     * "error" level for a password change that failed.
     */
    public final LogEvent failedToChangePasswordEvent() {
        return getLogEvent("error");
    }

    /**
     * User then exception; the remedy text is split across three literals joined with newlines.
     */
    public final LogMessage failedToChangePasswordMessage(final String user, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Unable to change the password for user "
                                                            + toString(user)
                                                            + ".\nException: "
                                                            + toString(java_exception),
                                                            "Users will be unable to change their passwords.",
                                                            "Ensure that the LDAP connection is correctly configured (using SSL"
                                                            + "\nas appropriate), and that the new password passes any directory server" + "\nconstraints."))
            .setField("event", "failedToChangePassword")
            .setField("user", user)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards user then exception to failedToChangePasswordMessage.
     */
    public final void failedToChangePassword( final String user,  final Throwable java_exception) {
        
        LogEvent event = failedToChangePasswordEvent();
        if (event.test()) {
            event.log(failedToChangePasswordMessage(user, java_exception));
        }
    }

    /**
     * "error" level for an LDAP password update that failed.
     */
    public final LogEvent failedToUpdateLDAPPasswordEvent() {
        return getLogEvent("error");
    }

    /**
     * The second argument is a String, not a Throwable, stored under "external-info" and shown
     * after "Error : ".
     */
    public final LogMessage failedToUpdateLDAPPasswordMessage(final String user, final String external_info) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failed to update the password for "
                                                            + toString(user)
                                                            + ".\nError : "
                                                            + toString(external_info),
                                                            "This user's password has not been updated. ",
                                                            "Check that the password-update-mode configuration allows user "
                                                            + "\npassword updates. "))
            .setField("event", "failedToUpdateLDAPPassword")
            .setField("user", user)
            .setField("external-info", external_info);
    }

    /**
     * User and info are both Strings, so their order is kept only by position.
     */
    public final void failedToUpdateLDAPPassword( final String user,  final String external_info) {
        
        LogEvent event = failedToUpdateLDAPPasswordEvent();
        if (event.test()) {
            event.log(failedToUpdateLDAPPasswordMessage(user, external_info));
        }
    }

    /**
     * "error" level for an LDAP password change that failed.
     */
    public final LogEvent failedToChangeLDAPPasswordEvent() {
        return getLogEvent("error");
    }

    /**
     * Same fields as failedToChangePasswordMessage; the remedy also mentions the privileged user's
     * privileges.
     */
    public final LogMessage failedToChangeLDAPPasswordMessage(final String user, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Unable to change the password for user "
                                                            + toString(user)
                                                            + ".\nException: "
                                                            + toString(java_exception),
                                                            "Users will be unable to change their passwords.",
                                                            "Ensure that the LDAP connection is correctly configured (using SSL" + "\nas appropriate), that the privileged user has sufficient privileges " + "\nto perform the operation and that the new password passes any " + "\ndirectory server constraints."))
            .setField("event", "failedToChangeLDAPPassword")
            .setField("user", user)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards user then exception once test() passes.
     */
    public final void failedToChangeLDAPPassword( final String user,  final Throwable java_exception) {
        
        LogEvent event = failedToChangeLDAPPasswordEvent();
        if (event.test()) {
            event.log(failedToChangeLDAPPasswordMessage(user, java_exception));
        }
    }

    /**
     * "error" level for an AD password change that failed.
     */
    public final LogEvent failedToChangeADPasswordEvent() {
        return getLogEvent("error");
    }

    /**
     * Carries both a reason String ("external-info") and a Throwable ("java-exception"), shown on
     * separate lines after "Reason:" and "Exception:".
     */
    public final LogMessage failedToChangeADPasswordMessage(final String user, final String external_info,
            final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Unable to change the password for user "
                                                            + toString(user)
                                                            + ".\nReason: "
                                                            + toString(external_info)
                                                            + "\nException: "
                                                            + toString(java_exception),
                                                            "Users will be unable to change their passwords.",
                                                            "Ensure that the AD connection is correctly configured ( admin_server" + "\nsetting and  \"kpasswd_protocol = SET_CHANGE\" in krb5.conf, as appropriate)," + "\nand that the new password passes any directory server constraints."))
            .setField("event", "failedToChangeADPassword")
            .setField("user", user)
            .setField("external-info", external_info)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards user, reason and exception in that order.
     */
    public final void failedToChangeADPassword( final String user,  final String external_info,
                                     final Throwable java_exception) {
        
        LogEvent event = failedToChangeADPasswordEvent();
        if (event.test()) {
            event.log(failedToChangeADPasswordMessage(user, external_info, java_exception));
        }
    }

    /**
     * "info" level for a presented web token.
     */
    public final LogEvent tokenPresentedEvent() {
        return getLogEvent("info");
    }

    /**
     * The timestamp is a Long stored under "utime". The name argument is rendered after a colon
     * and newline and stored under "tfn-name".
     */
    public final LogMessage tokenPresentedMessage(final String user, final Long utime, final String tfn_name) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                // For utime 5 the text is "Got web token for user
                                                // <user> with timestamp ", the rendering of 5, a
                                                // colon, a newline and the name.
                                                return  "Got web token for user "
                                                        + LogPolicy.toString(user)
                                                        + " with timestamp "
                                                        + LogPolicy.toString(utime)
                                                        + ":\n"
                                                        + LogPolicy.toString(tfn_name);
                                            }
                                        }))
            .setField("event", "tokenPresented")
            .setField("user", user)
            .setField("utime", utime)
            .setField("tfn-name", tfn_name);
    }

    /**
     * Wrapper-typed logger that the long overload below delegates to.
     */
    public final void tokenPresented( final String user,  final Long utime,  final String tfn_name) {
        
        LogEvent event = tokenPresentedEvent();
        if (event.test()) {
            event.log(tokenPresentedMessage(user, utime, tfn_name));
        }
    }

    /**
     * Boxes with Long.valueOf and delegates; a long argument picks this overload before boxing is
     * considered.
     */
    public final LogMessage tokenPresentedMessage(final String user, final long utime, final String tfn_name) {
        return tokenPresentedMessage(user, Long.valueOf(utime), tfn_name);
    }

    /**
     * Same boxing hand-off for logging; a null Long can reach only the wrapper overload.
     */
    public final void tokenPresented(final String user, final long utime, final String tfn_name) {
        tokenPresented(user, Long.valueOf(utime), tfn_name);
    }

    /**
     * "info" level for a stored token being found.
     */
    public final LogEvent foundStoredTokenEvent() {
        return getLogEvent("info");
    }

    /**
     * Same fields and layout as tokenPresentedMessage with "Found a stored token" wording.
     */
    public final LogMessage foundStoredTokenMessage(final String user, final Long utime, final String tfn_name) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Found a stored token for user "
                                                        + LogPolicy.toString(user)
                                                        + " with timestamp "
                                                        + LogPolicy.toString(utime)
                                                        + ":\n"
                                                        + LogPolicy.toString(tfn_name);
                                            }
                                        }))
            .setField("event", "foundStoredToken")
            .setField("user", user)
            .setField("utime", utime)
            .setField("tfn-name", tfn_name);
    }

    /**
     * Wrapper-typed logger that the long overload below delegates to.
     */
    public final void foundStoredToken( final String user,  final Long utime,  final String tfn_name) {
        
        LogEvent event = foundStoredTokenEvent();
        if (event.test()) {
            event.log(foundStoredTokenMessage(user, utime, tfn_name));
        }
    }

    /**
     * Boxes the primitive timestamp and delegates to the Long builder.
     */
    public final LogMessage foundStoredTokenMessage(final String user, final long utime, final String tfn_name) {
        return foundStoredTokenMessage(user, Long.valueOf(utime), tfn_name);
    }

    /**
     * Boxes and delegates to the Long logger, so the test and build happen there.
     */
    public final void foundStoredToken(final String user, final long utime, final String tfn_name) {
        foundStoredToken(user, Long.valueOf(utime), tfn_name);
    }

    /**
     * "info" level; the delegate search events that follow all use it.
     */
    public final LogEvent delegateSearchENSEvent() {
        return getLogEvent("info");
    }

    /**
     * User-only message: "Searching ENS for user <user>."
     */
    public final LogMessage delegateSearchENSMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return "Searching ENS for user " + LogPolicy.toString(user) + ".";
                                            }
                                        }))
            .setField("event", "delegateSearchENS")
            .setField("user", user);
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void delegateSearchENS( final String user) {
        
        LogEvent event = delegateSearchENSEvent();
        if (event.test()) {
            event.log(delegateSearchENSMessage(user));
        }
    }

    /**
     * "info" level for a found match.
     */
    public final LogEvent delegateFoundMatchEvent() {
        return getLogEvent("info");
    }

    /**
     * User-only message with a single literal line around the user.
     */
    public final LogMessage delegateFoundMatchMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return "Found a match for user " + LogPolicy.toString(user) + ".";
                                            }
                                        }))
            .setField("event", "delegateFoundMatch")
            .setField("user", user);
    }

    /**
     * Forwards the user to delegateFoundMatchMessage.
     */
    public final void delegateFoundMatch( final String user) {
        
        LogEvent event = delegateFoundMatchEvent();
        if (event.test()) {
            event.log(delegateFoundMatchMessage(user));
        }
    }

    /**
     * "info" level for no match.
     */
    public final LogEvent delegateNoMatchEvent() {
        return getLogEvent("info");
    }

    /**
     * User-only message; the event field separates it from delegateNoENSMatch and
     * delegateNoLDAPMatch.
     */
    public final LogMessage delegateNoMatchMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return "Found no match for user " + LogPolicy.toString(user) + ".";
                                            }
                                        }))
            .setField("event", "delegateNoMatch")
            .setField("user", user);
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void delegateNoMatch( final String user) {
        
        LogEvent event = delegateNoMatchEvent();
        if (event.test()) {
            event.log(delegateNoMatchMessage(user));
        }
    }

    /**
     * "info" level: taking the first of several matches is logged as informational, while
     * delegateAmbiguousMatch is an error.
     */
    public final LogEvent delegateTakeFirstMatchEvent() {
        return getLogEvent("info");
    }

    /**
     * Records only the user; the text says several ENS matches were found and the first is used.
     */
    public final LogMessage delegateTakeFirstMatchMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Found multiple ENS matches for user "
                                                        + LogPolicy.toString(user)
                                                        + ".\nUsing the first match.";
                                            }
                                        }))
            .setField("event", "delegateTakeFirstMatch")
            .setField("user", user);
    }

    /**
     * Forwards the user to delegateTakeFirstMatchMessage.
     */
    public final void delegateTakeFirstMatch( final String user) {
        
        LogEvent event = delegateTakeFirstMatchEvent();
        if (event.test()) {
            event.log(delegateTakeFirstMatchMessage(user));
        }
    }

    /**
     * "info" level for use of the default delegating profile.
     */
    public final LogEvent delegateDefaultProfileEvent() {
        return getLogEvent("info");
    }

    /**
     * User-only message; the text names web or third-party as the delegating kinds.
     */
    public final LogMessage delegateDefaultProfileMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Using default delegating (i.e. web or thirdparty) profile for user "
                                                        + LogPolicy.toString(user)
                                                        + ".";
                                            }
                                        }))
            .setField("event", "delegateDefaultProfile")
            .setField("user", user);
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void delegateDefaultProfile( final String user) {
        
        LogEvent event = delegateDefaultProfileEvent();
        if (event.test()) {
            event.log(delegateDefaultProfileMessage(user));
        }
    }

    /**
     * "info" level for no ENS profile match.
     */
    public final LogEvent delegateNoENSMatchEvent() {
        return getLogEvent("info");
    }

    /**
     * User-only message: "Found no matching ENS profile for user <user>."
     */
    public final LogMessage delegateNoENSMatchMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return "Found no matching ENS profile for user " + LogPolicy.toString(user) + ".";
                                            }
                                        }))
            .setField("event", "delegateNoENSMatch")
            .setField("user", user);
    }

    /**
     * Forwards the user to delegateNoENSMatchMessage.
     */
    public final void delegateNoENSMatch( final String user) {
        
        LogEvent event = delegateNoENSMatchEvent();
        if (event.test()) {
            event.log(delegateNoENSMatchMessage(user));
        }
    }

    /**
     * "info" level for no LDAP profile match.
     */
    public final LogEvent delegateNoLDAPMatchEvent() {
        return getLogEvent("info");
    }

    /**
     * LDAP counterpart of delegateNoENSMatchMessage with the same single field.
     */
    public final LogMessage delegateNoLDAPMatchMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return "Found no matching LDAP profile for user " + LogPolicy.toString(user) + ".";
                                            }
                                        }))
            .setField("event", "delegateNoLDAPMatch")
            .setField("user", user);
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void delegateNoLDAPMatch( final String user) {
        
        LogEvent event = delegateNoLDAPMatchEvent();
        if (event.test()) {
            event.log(delegateNoLDAPMatchMessage(user));
        }
    }

    /**
     * "error" level for a token made with an out-of-date key.
     */
    public final LogEvent invalidTokenEvent() {
        return getLogEvent("error");
    }

    /**
     * No arguments, so nothing identifies the user or token; all three strings are literals.
     */
    public final LogMessage invalidTokenMessage() {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The token presented is invalid.\nThis is because the key used to generate it is out of date.",
                                                            "The user will be unable to log in.",
                                                            "The user should try to reconnect (restarting their web browser if" + "\nappropriate)."))
            .setField("event", "invalidToken");
    }

    /**
     * Argument-less logger guarded by test().
     */
    public final void invalidToken() {
        
        LogEvent event = invalidTokenEvent();
        if (event.test()) {
            event.log(invalidTokenMessage());
        }
    }

    /**
     * "error" level for a token no newer than a previous one.
     */
    public final LogEvent resubmittedTokenEvent() {
        return getLogEvent("error");
    }

    /**
     * Literal-only message; its effect and remedy match invalidTokenMessage.
     */
    public final LogMessage resubmittedTokenMessage() {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The token presented is either older than or the same age as a previous"
                                                            + "\ntoken presented by the user.",
                                                            "The user will be unable to log in.",
                                                            "The user should try to reconnect (restarting their web browser if" + "\nappropriate)."))
            .setField("event", "resubmittedToken");
    }

    /**
     * Argument-less logger guarded by test().
     */
    public final void resubmittedToken() {
        
        LogEvent event = resubmittedTokenEvent();
        if (event.test()) {
            event.log(resubmittedTokenMessage());
        }
    }

    /**
     * "error" level for matches that cannot be told apart.
     */
    public final LogEvent delegateAmbiguousMatchEvent() {
        return getLogEvent("error");
    }

    /**
     * User-only message; the remedy refers to the Administration Guide.
     */
    public final LogMessage delegateAmbiguousMatchMessage(final String user) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Found multiple matches for user "
                                                            + toString(user)
                                                            + " and can't disambiguate them.",
                                                            "The user will be unable to log in.",
                                                            "You should change your datastore so that the user is unambiguous."
                                                            + "\nFor details about ambiguous logins and how to prevent them,"
                                                            + "\nsee the Administration Guide."))
            .setField("event", "delegateAmbiguousMatch")
            .setField("user", user);
    }

    /**
     * Forwards the user to delegateAmbiguousMatchMessage.
     */
    public final void delegateAmbiguousMatch( final String user) {
        
        LogEvent event = delegateAmbiguousMatchEvent();
        if (event.test()) {
            event.log(delegateAmbiguousMatchMessage(user));
        }
    }

    /**
     * "error" level for an expired web token.
     */
    public final LogEvent webauthExpiredTokenEvent() {
        return getLogEvent("error");
    }

    /**
     * Exception-only message; the first string ends in a trailing space after the rendered
     * exception.
     */
    public final LogMessage webauthExpiredTokenMessage(final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The web token presented has expired.\nException: "
                                                            + toString(java_exception)
                                                            + " ",
                                                            "The user will be unable to log in.",
                                                            "The user should try to reconnect (restarting their web browser if"
                                                            + "\nappropriate).\nYou may need to increase the token validity period for web authentication."))
            .setField("event", "webauthExpiredToken")
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards the exception once test() passes.
     */
    public final void webauthExpiredToken( final Throwable java_exception) {
        
        LogEvent event = webauthExpiredTokenEvent();
        if (event.test()) {
            event.log(webauthExpiredTokenMessage(java_exception));
        }
    }

    /**
     * "error" level for an invalid web token.
     */
    public final LogEvent webauthIllegalTokenEvent() {
        return getLogEvent("error");
    }

    /**
     * Exception-only message with the same effect and remedy as invalidTokenMessage.
     */
    public final LogMessage webauthIllegalTokenMessage(final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Invalid web token presented.\nException: "
                                                            + toString(java_exception),
                                                            "The user will be unable to log in.",
                                                            "The user should try to reconnect (restarting their web browser if" + "\nappropriate)."))
            .setField("event", "webauthIllegalToken")
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards the exception to webauthIllegalTokenMessage.
     */
    public final void webauthIllegalToken( final Throwable java_exception) {
        
        LogEvent event = webauthIllegalTokenEvent();
        if (event.test()) {
            event.log(webauthIllegalTokenMessage(java_exception));
        }
    }

    /**
     * "error" level for a failure while processing a web token.
     */
    public final LogEvent webauthFailureEvent() {
        return getLogEvent("error");
    }

    /**
     * Despite its name, tfn_name is shown in the text as the token presented; it is also stored
     * under "tfn-name" with the exception.
     */
    public final LogMessage webauthFailureMessage(final String tfn_name, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failure while processing a web token.\nThe token presented was:\n"
                                                            + toString(tfn_name)
                                                            + "\nException: "
                                                            + toString(java_exception),
                                                            "The user will be unable to log in.",
                                                            "Make sure your configuration is correct, including your LDAP settings" 
                                                            + "\nand ENS database if appropriate."))
            .setField("event", "webauthFailure")
            .setField("tfn-name", tfn_name)
            .setField("java-exception", java_exception);
    }

    /**
     * Token text first, exception second.
     */
    public final void webauthFailure( final String tfn_name,  final Throwable java_exception) {
        
        LogEvent event = webauthFailureEvent();
        if (event.test()) {
            event.log(webauthFailureMessage(tfn_name, java_exception));
        }
    }

    /**
     * "error" level for a missing directory services license.
     */
    public final LogEvent noLDAPLicenseEvent() {
        return getLogEvent("error");
    }

    /**
     * Literal-only message; the event name is its only field.
     */
    public final LogMessage noLDAPLicenseMessage() {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("You need a Directory services integration license to use the LDAP login" + "\nauthority.",
                                                            "Users with passwords only in LDAP will not be able to log in.",
                                                            "Install a license key including the Directory Services component."))
            .setField("event", "noLDAPLicense");
    }

    /**
     * Argument-less logger guarded by test().
     */
    public final void noLDAPLicense() {
        
        LogEvent event = noLDAPLicenseEvent();
        if (event.test()) {
            event.log(noLDAPLicenseMessage());
        }
    }

    /**
     * "info" level for the LDAP authority becoming licensed while running.
     */
    public final LogEvent LDAPLicensedWhileRunningEvent() {
        return getLogEvent("info");
    }

    /**
     * Uses the lazy anonymous-object explanation even though the text is a constant, so toString
     * returns the same literal each time.
     */
    public final LogMessage LDAPLicensedWhileRunningMessage() {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return "The LDAP login authority is now licensed.";
                                            }
                                        }))
            .setField("event", "LDAPLicensedWhileRunning");
    }

    /**
     * Argument-less logger guarded by test().
     */
    public final void LDAPLicensedWhileRunning() {
        
        LogEvent event = LDAPLicensedWhileRunningEvent();
        if (event.test()) {
            event.log(LDAPLicensedWhileRunningMessage());
        }
    }

    /**
     * "error" level for no super users being defined.
     */
    public final LogEvent thirdPartyNoSuperUserEvent() {
        return getLogEvent("error");
    }

    /**
     * Literal-only message; the only field is the event name.
     */
    public final LogMessage thirdPartyNoSuperUserMessage() {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("No super users are defined for this server.",
                                                            "The user will fail to login.",
                                                            "Edit your configuration to define a super user if appropriate."))
            .setField("event", "thirdPartyNoSuperUser");
    }

    /**
     * Argument-less logger guarded by test().
     */
    public final void thirdPartyNoSuperUser() {
        
        LogEvent event = thirdPartyNoSuperUserEvent();
        if (event.test()) {
            event.log(thirdPartyNoSuperUserMessage());
        }
    }

    /**
     * "error" level for a super user with no match.
     */
    public final LogEvent thirdPartyNoSuperUserMatchEvent() {
        return getLogEvent("error");
    }

    /**
     * Records the super user value under "user"; the effect and remedy are literals.
     */
    public final LogMessage thirdPartyNoSuperUserMatchMessage(final String user) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("No match found for the super user provided "
                                                            + toString(user)
                                                            + ".",
                                                            "The user will fail to login.",
                                                            "Edit your configuration to include the super user if appropriate."))
            .setField("event", "thirdPartyNoSuperUserMatch")
            .setField("user", user);
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void thirdPartyNoSuperUserMatch( final String user) {
        
        LogEvent event = thirdPartyNoSuperUserMatchEvent();
        if (event.test()) {
            event.log(thirdPartyNoSuperUserMatchMessage(user));
        }
    }

    /**
     * "error" level for an authority that refuses administrator logins.
     */
    public final LogEvent thirdPartyNoAdminEvent() {
        return getLogEvent("error");
    }

    /**
     * Component-only message; the component is rendered in the first string and stored under
     * "component".
     */
    public final LogMessage thirdPartyNoAdminMessage(final Object component) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The login authority "
                                                            + toString(component)
                                                            + " has been configured to disallow adminstrator logins",
                                                            "The adminstrator will fail to login.",
                                                            "Please use another method to authenticate adminstrators."))
            .setField("event", "thirdPartyNoAdmin")
            .setField("component", component);
    }

    /**
     * Forwards the component to thirdPartyNoAdminMessage.
     */
    public final void thirdPartyNoAdmin( final Object component) {
        
        LogEvent event = thirdPartyNoAdminEvent();
        if (event.test()) {
            event.log(thirdPartyNoAdminMessage(component));
        }
    }

    /**
     * "error" level for an authority that accepts only ENS users.
     */
    public final LogEvent thirdPartyNoNonEnsEvent() {
        return getLogEvent("error");
    }

    /**
     * Component-only message with the same shape as thirdPartyNoAdminMessage.
     */
    public final LogMessage thirdPartyNoNonEnsMessage(final Object component) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The login authority "
                                                            + toString(component)
                                                            + " has been configured to only accept users in the ENS database.",
                                                            "The user will fail to login.",
                                                            "Please use another method to authenticate."))
            .setField("event", "thirdPartyNoNonEns")
            .setField("component", component);
    }

    /**
     * Forwards the component once test() passes.
     */
    public final void thirdPartyNoNonEns( final Object component) {
        
        LogEvent event = thirdPartyNoNonEnsEvent();
        if (event.test()) {
            event.log(thirdPartyNoNonEnsMessage(component));
        }
    }

    /**
     * "error" level for a session token that could not be created.
     */
    public final LogEvent webtopSessionTokenFailureEvent() {
        return getLogEvent("error");
    }

    /**
     * The effect says users can usually still log in but automatic reconnection may fail. The name
     * and exception are stored under their usual keys.
     */
    public final LogMessage webtopSessionTokenFailureMessage(final String tfn_name, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failed to create a webtop session token for user "
                                                            + toString(tfn_name)
                                                            + " because of java-exception "
                                                            + toString(java_exception)
                                                            + ".",
                                                            "In most cases users can still login, however automatic reconnection of webtop sessions may fail.",
                                                            "Contact support."))
            .setField("event", "webtopSessionTokenFailure")
            .setField("tfn-name", tfn_name)
            .setField("java-exception", java_exception);
    }

    /**
     * Name first, exception second.
     */
    public final void webtopSessionTokenFailure( final String tfn_name,  final Throwable java_exception) {
        
        LogEvent event = webtopSessionTokenFailureEvent();
        if (event.test()) {
            event.log(webtopSessionTokenFailureMessage(tfn_name, java_exception));
        }
    }

    /**
     * "error" level for a user who authenticated but was not found in the directory.
     */
    public final LogEvent failedToFindEvent() {
        return getLogEvent("error");
    }

    /**
     * The second argument is shown in the text as the search filter used and is stored under
     * "command-line". The user is rendered twice, once in the description and once in the remedy.
     */
    public final LogMessage failedToFindMessage(final String user, final String command_line) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("The user :"
                                                            + toString(user)
                                                            + ": was authenticated but was not found within ldap.",
                                                            "The Active Directory login authority and LDAP webtop would not work\nin this situation. The search filter used for this search was :\n\""
                                                            + toString(command_line)
                                                            + "\"",
                                                            "Check the userPrincipalName is correct and valid for user "
                                                            + toString(user)
                                                            + " \n"
                                                            + "in the Active Directory."))
            .setField("event", "failedToFind")
            .setField("user", user)
            .setField("command-line", command_line);
    }

    /**
     * User and search filter are both Strings, so their order is kept only by position.
     */
    public final void failedToFind( final String user,  final String command_line) {
        
        LogEvent event = failedToFindEvent();
        if (event.test()) {
            event.log(failedToFindMessage(user, command_line));
        }
    }

    /**
     * "info" level for a Kerberos timeout that is retried.
     */
    public final LogEvent kerberosTimeoutEvent() {
        return getLogEvent("info");
    }

    /**
     * User-only message whose text ends with "retrying."
     */
    public final LogMessage kerberosTimeoutMessage(final String user) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return  "Kerberos caught communication timeout exception for "
                                                        + LogPolicy.toString(user)
                                                        + ": retrying.";
                                            }
                                        }))
            .setField("event", "kerberosTimeout")
            .setField("user", user);
    }

    /**
     * Forwards the user once test() passes.
     */
    public final void kerberosTimeout( final String user) {
        
        LogEvent event = kerberosTimeoutEvent();
        if (event.test()) {
            event.log(kerberosTimeoutMessage(user));
        }
    }

    /**
     * "error" level for reaching the session limit.
     */
    public final LogEvent maxWebtopSessionsReachedEvent() {
        return getLogEvent("error");
    }

    /**
     * The limit is an Integer stored under "session-number"; for 50 the text says it is currently
     * set to the rendering of 50 followed by " sessions.".
     */
    public final LogMessage maxWebtopSessionsReachedMessage(final Integer session_number) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("You have reached the maximum number of webtop sessions allowed for this server."
                                                            + "\n"
                                                            + "This is currently set to "
                                                            + toString(session_number)
                                                            + " sessions.",
                                                            "Users will fail to login.",
                                                            "You can change this number in the server specific tuning configuration"))
            .setField("event", "maxWebtopSessionsReached")
            .setField("session-number", session_number);
    }

    /**
     * Wrapper-typed logger that the int overload below delegates to.
     */
    public final void maxWebtopSessionsReached( final Integer session_number) {
        
        LogEvent event = maxWebtopSessionsReachedEvent();
        if (event.test()) {
            event.log(maxWebtopSessionsReachedMessage(session_number));
        }
    }

    /**
     * Boxes with Integer.valueOf and delegates; an int argument picks this overload before boxing
     * is considered.
     */
    public final LogMessage maxWebtopSessionsReachedMessage(final int session_number) {
        return maxWebtopSessionsReachedMessage(Integer.valueOf(session_number));
    }

    /**
     * Same boxing hand-off for logging; a null Integer can reach only the wrapper overload.
     */
    public final void maxWebtopSessionsReached(final int session_number) {
        maxWebtopSessionsReached(Integer.valueOf(session_number));
    }

    /**
     * "error" level for serialized data that could not be decoded.
     */
    public final LogEvent failedToDecodeSerializedDataEvent() {
        return getLogEvent("error");
    }

    /**
     * User then exception; the exception is rendered on its own line with no label, and the effect
     * says the login request will be rejected.
     */
    public final LogMessage failedToDecodeSerializedDataMessage(final String user, final Throwable java_exception) {
        return getErrorMessage()
            .setExplanation(getErrorExplanation("Failed to decode serialized data for "
                                                            + toString(user)
                                                            + ".\n"
                                                            + toString(java_exception),
                                                            "The login request will be rejected.   ",
                                                            "Contact Support."))
            .setField("event", "failedToDecodeSerializedData")
            .setField("user", user)
            .setField("java-exception", java_exception);
    }

    /**
     * Forwards user then exception once test() passes.
     */
    public final void failedToDecodeSerializedData( final String user,  final Throwable java_exception) {
        
        LogEvent event = failedToDecodeSerializedDataEvent();
        if (event.test()) {
            event.log(failedToDecodeSerializedDataMessage(user, java_exception));
        }
    }

    /**
     * Back to the "moreinfo" level used by the candidate and loader events near the top.
     */
    public final LogEvent generalMessageEvent() {
        return getLogEvent("moreinfo");
    }

    /**
     * Free-form message: the caller's state string is prefixed with "Login: " in the text and
     * stored whole under "state".
     */
    public final LogMessage generalMessageMessage(final String state) {
        return getMessage()
            .setExplanation(getExplanation(new Object () {
                                            public String toString() {

                                                return "Login: " + LogPolicy.toString(state);
                                            }
                                        }))
            .setField("event", "generalMessage")
            .setField("state", state);
    }

    /**
     * Forwards the state string to generalMessageMessage only when test() returns true.
     */
    public final void generalMessage( final String state) {
        
        LogEvent event = generalMessageEvent();
        if (event.test()) {
            event.log(generalMessageMessage(state));
        }
    }
}
