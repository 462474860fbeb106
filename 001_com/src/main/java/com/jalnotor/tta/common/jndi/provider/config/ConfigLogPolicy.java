/*
 * Defines the log events of the configuration category, all reached through one shared instance.
 * Each event has three parts: an Event method that picks its level name, a Message method that
 * builds the LogMessage text and structured fields, and a void method that builds and logs the
 * message only when the event's test passes. The events cover array-wide configuration
 * synchronisation (the incoming config, purging and restoring a backup directory, and their
 * failures) and audit records of objects created, changed or deleted in a JNDI namespace. Events
 * that take files also accept String paths, which are wrapped in new File before delegating.
 */
package com.jalnotor.tta.common.jndi.provider.config;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.JServerLogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.io.File;

import javax.naming.Name;
import javax.naming.directory.Attributes;

/**
 * Holds no state of its own. Every method reads only its arguments and the inherited helpers, so
 * the single POLICY instance is shared by all callers.
 */
public class ConfigLogPolicy extends LogPolicy {
        /**
         * This is the sole instance, because the constructor is private; callers reach every event
         * through ConfigLogPolicy.POLICY.
         */
        public static final ConfigLogPolicy POLICY = new ConfigLogPolicy();
        /**
         * Category name passed to the LogPolicy constructor, so it is fixed for the whole life of
         * POLICY.
         */
        public static final String CATEGORY = "common/config";

        /**
         * Private, so no second policy object can be created outside this class.
         */
        private ConfigLogPolicy() {
                super(CATEGORY);
        }

        // @treton.code(0) message="Synchronizing array-wide configuration from a primary
        // server.\n\n" msgext.begin() msgext.value("The old (outgoing) config is:\n")
        // msgext.String(josi_object__old) msgext.value("\n\nThe new (incoming) config is:\n")
        // msgext.String(josi_object__new) msgext.end()
        // event="synchroniseIn" field="josi-object",josi_object__old,josi_object__new
        public final LogEvent synchroniseInEvent() {
                // The four synchronisation progress events (synchroniseIn, purging, purged,
                // restoredFromBackup) all return the "moreinfo" level; changing the name here
                // affects only this event.
                return getLogEvent("moreinfo");
        }

        /**
         * Builds the message without consulting the event's test, so a direct caller pays for it
         * even when the event would be suppressed; the void synchroniseIn wrapper avoids that.
         * Both configs go under the single field "josi-object" as a two-element array, old first
         * and new second.
         */
        public final LogMessage synchroniseInMessage(final String josi_object__old, final String josi_object__new) {
                // Each setter's result is chained, so the value returned by the last setField call
                // is what the caller receives.
                return getMessage()
                                .setExplanation(
                                                getExplanation(
                                                                new Object() {
                                                                        // The explanation is an anonymous object, so the
                                                                        // concatenation below runs each time its toString is
                                                                        // called rather than when the message is built. The
                                                                        // parameters it reads must be final, or effectively
                                                                        // final, for the anonymous class to capture them.
                                                                        public String toString() {
                                                                                // Example: with the old and new configs rendered as
                                                                                // A and B, the text is the fixed header, a blank
                                                                                // line, "The old (outgoing) config is:", a newline
                                                                                // and A, then a blank line, "The new (incoming)
                                                                                // config is:", a newline and B.
                                                                                return (new StringBuffer(
                                                                                ))
                                                                                                .append("Synchronizing array-wide configuration from a primary server.\n\nThe old (outgoing) config is:\n")
                                                                                                .append(LogPolicy.toString(
                                                                                                                josi_object__old))
                                                                                                .append("\n\nThe new (incoming) config is:\n")
                                                                                                .append(LogPolicy.toString(
                                                                                                                josi_object__new))
                                                                                                .toString();
                                                                        }
                                                                }))
                                .setField("event", "synchroniseIn").setField("josi-object", new String[] { josi_object__old,
                                                josi_object__new });
        }

        /**
         * Entry point for callers. It fetches the event and, only when the test passes, builds and
         * logs the message, so a suppressed event creates no message object or fields.
         */
        public final void synchroniseIn(String josi_object__old, String josi_object__new) {
                LogEvent event = synchroniseInEvent();

                // The test guards the construction of the message; doing the steps in the other
                // order would build the message even when nothing is logged.
                if (event.test()) {
                        event.log(synchroniseInMessage(josi_object__old, josi_object__new));
                }
        }

        // @treton.code(0) message="Purging backup under: " msgext.File(file__backup)
        // msgext.value("\nand moving config\nfrom: ") msgext.File(file__root) msgext.value("\nto: ")
        // msgext.File(file__backup) msgext.value(" ") msgext.end() event="purging"
        // field="file",file__root,file__backup
        public final LogEvent purgingEvent() {
                // Uses the same "moreinfo" level as synchroniseInEvent; purgedEvent and
                // restoredFromBackupEvent below use it as well.
                return getLogEvent("moreinfo");
        }

        /**
         * The "file" field holds a two-element array in the order root, backup. The text names the
         * backup twice: first as the directory being purged, and again as the target of the move.
         */
        public final LogMessage purgingMessage(final File file__root, final File file__backup) {
                return getMessage()
                                .setExplanation(
                                                getExplanation(
                                                                new Object() {
                                                                        // The text is built only when the explanation object
                                                                        // is turned into a String, not when purgingMessage
                                                                        // returns.
                                                                        public String toString() {
                                                                                // Example: with root rendered as R and backup as B,
                                                                                // the lines read "Purging backup under: B", "and
                                                                                // moving config", "from: R" and "to: B ", including
                                                                                // the single trailing space appended last.
                                                                                return (new StringBuffer(
                                                                                ))
                                                                                                .append("Purging backup under: ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                file__backup))
                                                                                                .append("\nand moving config\nfrom: ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                file__root))
                                                                                                .append("\nto: ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                file__backup))
                                                                                                .append(" ")
                                                                                                .toString();
                                                                        }
                                                                }))
                                .setField("event", "purging").setField("file", new File[] { file__root, file__backup });
        }

        /**
         * Checks the event, then builds the message. Every String and mixed overload of purging
         * below funnels into this File, File version, so the test happens in one place.
         */
        public final void purging(File file__root, File file__backup) {
                LogEvent event = purgingEvent();

                if (event.test()) {
                        event.log(purgingMessage(file__root, file__backup));
                }
        }

        /**
         * Converts the root path with new File, which throws NullPointerException on a null string
         * before any message is built.
         */
        public final LogMessage purgingMessage(String file__root, File file__backup) {
                return purgingMessage(new File(file__root), file__backup);
        }

        /**
         * Wraps both paths. A null in either one throws NullPointerException from the File
         * constructor.
         */
        public final LogMessage purgingMessage(String file__root, String file__backup) {
                return purgingMessage(new File(file__root), new File(file__backup));
        }

        /**
         * Unlike purging(File, File), this creates the root File before the event test runs, so a
         * null root string throws even when the event is suppressed.
         */
        public final void purging(String file__root, File file__backup) {
                purging(new File(file__root), file__backup);
        }

        /**
         * Both paths are wrapped before delegating, so a null in either one throws regardless of
         * the log level.
         */
        public final void purging(String file__root, String file__backup) {
                purging(new File(file__root), new File(file__backup));
        }

        /**
         * Mirror of the String-root overload, converting only the backup path.
         */
        public final LogMessage purgingMessage(File file__root, String file__backup) {
                return purgingMessage(file__root, new File(file__backup));
        }

        /**
         * Converts only the backup path, then relies on purging(File, File) for the test and the
         * logging.
         */
        public final void purging(File file__root, String file__backup) {
                purging(file__root, new File(file__backup));
        }

        // @treton.code(0) message="Successfully purged backup under: " msgext.File(file__backup)
        // msgext.value("\nand moved config\nfrom: ") msgext.File(file__root) msgext.value("\nto: ")
        // msgext.File(file__backup) msgext.value(" ") msgext.end() event="purged"
        // field="file",file__root,file__backup
        public final LogEvent purgedEvent() {
                // Returns the event at the "moreinfo" level, like purgingEvent. The two differ
                // only in the "event" field value and the past-tense wording.
                return getLogEvent("moreinfo");
        }

        /**
         * Same structure and field layout as purgingMessage, with root then backup in "file". Only
         * the wording and the "event" value "purged" differ, so anything that tells the two apart
         * must read the "event" field.
         */
        public final LogMessage purgedMessage(final File file__root, final File file__backup) {
                return getMessage()
                                .setExplanation(
                                                getExplanation(
                                                                new Object() {
                                                                        // As in the other informational messages, this
                                                                        // toString runs only when the explanation is read.
                                                                        public String toString() {
                                                                                // Example: with backup B and root R, the lines read
                                                                                // "Successfully purged backup under: B", "and moved
                                                                                // config", "from: R" and "to: B ", ending with a
                                                                                // space.
                                                                                return (new StringBuffer(
                                                                                ))
                                                                                                .append("Successfully purged backup under: ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                file__backup))
                                                                                                .append("\nand moved config\nfrom: ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                file__root))
                                                                                                .append("\nto: ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                file__backup))
                                                                                                .append(" ")
                                                                                                .toString();
                                                                        }
                                                                }))
                                .setField("event", "purged").setField("file", new File[] { file__root, file__backup });
        }

        /**
         * Logs the purged event only when its test passes. Each String overload of purged
         * delegates here, and each String overload of purgedMessage delegates to
         * purgedMessage(File, File).
         */
        public final void purged(File file__root, File file__backup) {
                LogEvent event = purgedEvent();

                if (event.test()) {
                        event.log(purgedMessage(file__root, file__backup));
                }
        }

        /**
         * A null root string throws from new File before delegation.
         */
        public final LogMessage purgedMessage(String file__root, File file__backup) {
                return purgedMessage(new File(file__root), file__backup);
        }

        /**
         * Wraps both paths and returns the same message purgedMessage(File, File) would build for
         * those File objects.
         */
        public final LogMessage purgedMessage(String file__root, String file__backup) {
                return purgedMessage(new File(file__root), new File(file__backup));
        }

        /**
         * Converts the root before the event test, so a null string throws even when the event is
         * suppressed.
         */
        public final void purged(String file__root, File file__backup) {
                purged(new File(file__root), file__backup);
        }

        /**
         * Both paths are wrapped before purged(File, File) checks the event.
         */
        public final void purged(String file__root, String file__backup) {
                purged(new File(file__root), new File(file__backup));
        }

        /**
         * Converts only the backup path before delegating to the File, File form.
         */
        public final LogMessage purgedMessage(File file__root, String file__backup) {
                return purgedMessage(file__root, new File(file__backup));
        }

        /**
         * Converts only the backup path, then lets purged(File, File) test and log.
         */
        public final void purged(File file__root, String file__backup) {
                purged(file__root, new File(file__backup));
        }

        // @treton.code(0) message="Successfully restored the array-wide configuration backup\nfrom: "
        // msgext.File(file__backup) msgext.value(" \nto: ") msgext.File(file__root) msgext.end()
        // event="restoredFromBackup" field="file",file__root,file__backup
        public final LogEvent restoredFromBackupEvent() {
                // Restoring from a backup is reported at "moreinfo", not at the "error" level used
                // by the restore failure events below.
                return getLogEvent("moreinfo");
        }

        /**
         * The field order stays root, backup, as in the purge events, but the text reverses it:
         * the backup is the source ("from") and the root is the destination ("to").
         */
        public final LogMessage restoredFromBackupMessage(final File file__root, final File file__backup) {
                return getMessage().setExplanation(getExplanation(new Object() {
                        // The text is deferred inside toString, as in the other informational
                        // messages.
                        public String toString() {
                                // Example: backup B and root R give "Successfully restored the
                                // array-wide configuration backup", then "from: B " followed by a
                                // newline, then "to: R". The space sits before that newline, and
                                // nothing follows R.
                                return (new StringBuffer()).append(
                                                "Successfully restored the array-wide configuration backup\nfrom: ")
                                                .append(LogPolicy.toString(file__backup))
                                                .append(" \nto: ").append(LogPolicy.toString(file__root)).toString();
                        }
                })).setField("event", "restoredFromBackup").setField("file", new File[] { file__root,
                                file__backup });
        }

        /**
         * Same test-then-log pattern. The String overloads below wrap their paths and delegate
         * here.
         */
        public final void restoredFromBackup(File file__root, File file__backup) {
                LogEvent event = restoredFromBackupEvent();

                if (event.test()) {
                        event.log(restoredFromBackupMessage(file__root, file__backup));
                }
        }

        /**
         * A null root string throws NullPointerException from new File.
         */
        public final LogMessage restoredFromBackupMessage(String file__root, File file__backup) {
                return restoredFromBackupMessage(new File(file__root), file__backup);
        }

        /**
         * Wraps both paths before building the message.
         */
        public final LogMessage restoredFromBackupMessage(String file__root, String file__backup) {
                return restoredFromBackupMessage(new File(file__root), new File(file__backup));
        }

        /**
         * Converts the root before the event test, so a null string fails even when the event is
         * off.
         */
        public final void restoredFromBackup(String file__root, File file__backup) {
                restoredFromBackup(new File(file__root), file__backup);
        }

        /**
         * Both strings become File objects first, then restoredFromBackup(File, File) checks the
         * event.
         */
        public final void restoredFromBackup(String file__root, String file__backup) {
                restoredFromBackup(new File(file__root), new File(file__backup));
        }

        /**
         * Converts only the backup path.
         */
        public final LogMessage restoredFromBackupMessage(File file__root, String file__backup) {
                return restoredFromBackupMessage(file__root, new File(file__backup));
        }

        /**
         * Converts only the backup path, then delegates for the test and the logging.
         */
        public final void restoredFromBackup(File file__root, String file__backup) {
                restoredFromBackup(file__root, new File(file__backup));
        }

        // @treton.code(0) message="Failed to purge the directory: " msgext.File(file__directory)
        // msgext.value("\nThe error reported was:\n") msgext.Throwable(javaException__e) msgext.end()
        // solution="Make sure there's enough free disk space." event="purgeFailed" field="file",file__directory
        // field="java-exception",javaException__e
        public final LogEvent purgeFailedEvent() {
                // First of the error-level events. The events that follow for failures and for the
                // host object also return "error".
                return getLogEvent("error");
        }

        /**
         * Unlike the informational messages, the text is concatenated at once and handed to
         * getErrorExplanation as a plain String, so the cost is paid on every call. Here "file"
         * holds the single directory, not a two-element array, so anything reading that field must
         * handle both shapes across events.
         */
        public final LogMessage purgeFailedMessage(final File file__directory, final Throwable javaException__e) {
                // getErrorExplanation receives three texts in order: what failed, its consequence
                // (synchronisation has failed), then the remedy. The other error messages below
                // keep the same order.
                return getErrorMessage()
                                .setExplanation(
                                                getErrorExplanation(
                                                                (new StringBuffer()).append("Failed to purge the directory: ")
                                                                                .append(toString(file__directory))
                                                                                .append("\nThe error reported was:\n")
                                                                                .append(toString(javaException__e))
                                                                                .toString(),
                                                                "Synchronization of array-wide configuration has failed.",
                                                                "Make sure there's enough free disk space."))
                                .setField("event", "purgeFailed").setField("file", file__directory).setField("java-exception",
                                                javaException__e);
        }

        /**
         * Logs the failure only when the error event's test passes; the exception goes into the
         * "java-exception" field exactly as given.
         */
        public final void purgeFailed(File file__directory, Throwable javaException__e) {
                LogEvent event = purgeFailedEvent();

                if (event.test()) {
                        event.log(purgeFailedMessage(file__directory, javaException__e));
                }
        }

        /**
         * Converts the directory path with new File before delegating; a null string throws
         * NullPointerException here.
         */
        public final LogMessage purgeFailedMessage(String file__directory, Throwable javaException__e) {
                return purgeFailedMessage(new File(file__directory), javaException__e);
        }

        /**
         * The path is wrapped before purgeFailed(File, Throwable) runs its event test, so a null
         * string throws even when the event is off.
         */
        public final void purgeFailed(String file__directory, Throwable javaException__e) {
                purgeFailed(new File(file__directory), javaException__e);
        }

        // @treton.code(0) message="Failed to recreate config files during synchronization.\nThe error reported
        // was:\n" msgext.Throwable(javaException__e) msgext.end()
        // solution="Make sure there's enough free disk space. Global configuration will\nbe restored from a
        // backup." event="createFailed" field="java-exception",javaException__e
        public final LogEvent createFailedEvent() {
                // Error level. This event carries no file, only the exception.
                return getLogEvent("error");
        }

        /**
         * Only the exception is recorded as a field. The consequence line is the same as in
         * purgeFailedMessage, and the remedy text says the global configuration will be restored
         * from a backup.
         */
        public final LogMessage createFailedMessage(final Throwable javaException__e) {
                // The text is built eagerly, as in purgeFailedMessage, with the exception rendered
                // after a fixed two-line header.
                return getErrorMessage()
                                .setExplanation(
                                                getErrorExplanation(
                                                                (new StringBuffer()).append(
                                                                                "Failed to recreate config files during synchronization.\nThe error reported was:\n")
                                                                                .append(toString(javaException__e))
                                                                                .toString(),
                                                                "Synchronization of array-wide configuration has failed.",
                                                                "Make sure there's enough free disk space. Global configuration will\nbe restored from a backup."))
                                .setField("event", "createFailed").setField("java-exception", javaException__e);
        }

        /**
         * Has no String overload because it takes no path.
         */
        public final void createFailed(Throwable javaException__e) {
                LogEvent event = createFailedEvent();

                if (event.test()) {
                        event.log(createFailedMessage(javaException__e));
                }
        }

        // @treton.code(0) message="Failed to remove files during restoration from the backup."
        // solution="Array-wide configuration information may be corrupt." msgext.begin()
        // msgext.value("Try to fix manually: \nrm -rf ") msgext.File(file__root) msgext.value("\nmv ")
        // msgext.File(file__backup) msgext.value(" ") msgext.File(file__root) msgext.end()
        // event="purgeKidsFailed" field="file",file__root,file__backup
        public final LogEvent purgeKidsFailedEvent() {
                // Error level, reported when removing files during a restore from the backup
                // fails.
                return getLogEvent("error");
        }

        /**
         * The detail text is fixed, and the paths appear only in the remedy, which spells out two
         * shell commands: remove the root tree, then move the backup onto the root.
         */
        public final LogMessage purgeKidsFailedMessage(final File file__root, final File file__backup) {
                // Example: root R and backup B give the remedy "Try to fix manually: ", then "rm
                // -rf R" on a new line, then "mv B R" on the next. The root is appended before the
                // backup in the rm line and after it in the mv line, to match that command order.
                return getErrorMessage()
                                .setExplanation(
                                                getErrorExplanation(
                                                                "Failed to remove files during restoration from the backup.",
                                                                "Array-wide configuration information may be corrupt.",
                                                                (new StringBuffer()).append(
                                                                                "Try to fix manually: \nrm -rf ")
                                                                                .append(toString(file__root))
                                                                                .append("\nmv ")
                                                                                .append(toString(file__backup))
                                                                                .append(" ")
                                                                                .append(toString(file__root))
                                                                                .toString()))
                                .setField("event", "purgeKidsFailed").setField("file",
                                                new File[] { file__root, file__backup });
        }

        /**
         * Test-then-log for the failed restore cleanup. The String overloads below convert their
         * paths and delegate here.
         */
        public final void purgeKidsFailed(File file__root, File file__backup) {
                LogEvent event = purgeKidsFailedEvent();

                if (event.test()) {
                        event.log(purgeKidsFailedMessage(file__root, file__backup));
                }
        }

        /**
         * A null root string throws from new File before the message is built.
         */
        public final LogMessage purgeKidsFailedMessage(String file__root, File file__backup) {
                return purgeKidsFailedMessage(new File(file__root), file__backup);
        }

        /**
         * Wraps both paths before building the message.
         */
        public final LogMessage purgeKidsFailedMessage(String file__root, String file__backup) {
                return purgeKidsFailedMessage(new File(file__root), new File(file__backup));
        }

        /**
         * Converts the root before the event test, so a null string throws even when the event is
         * suppressed.
         */
        public final void purgeKidsFailed(String file__root, File file__backup) {
                purgeKidsFailed(new File(file__root), file__backup);
        }

        /**
         * Both paths are wrapped first; the File, File form does the test.
         */
        public final void purgeKidsFailed(String file__root, String file__backup) {
                purgeKidsFailed(new File(file__root), new File(file__backup));
        }

        /**
         * Converts only the backup path.
         */
        public final LogMessage purgeKidsFailedMessage(File file__root, String file__backup) {
                return purgeKidsFailedMessage(file__root, new File(file__backup));
        }

        /**
         * Converts only the backup path, then delegates.
         */
        public final void purgeKidsFailed(File file__root, String file__backup) {
                purgeKidsFailed(file__root, new File(file__backup));
        }

        // @treton.code(0) message="Failed to remove files during restoration from the backup.\nRenaming the
        // directory\nfrom: " msgext.File(file__backup) msgext.value(" \nto: ") msgext.File(file__root)
        // msgext.value(" failed.") msgext.end()
        // solution="Array-wide configuration information may be corrupt." msgext.begin()
        // msgext.value("Try to fix manually: \nrm -rf ") msgext.File(file__root) msgext.value("\nmv ")
        // msgext.File(file__backup) msgext.value(" ") msgext.File(file__root) msgext.end()
        // event="restoreBackupDirFailed" field="file",file__root,file__backup
        public final LogEvent restoreBackupDirFailedEvent() {
                // Error level, like purgeKidsFailedEvent. The two share the consequence and remedy
                // texts and differ in the detail.
                return getLogEvent("error");
        }

        /**
         * The detail names the failed rename from the backup to the root and ends with " failed.".
         * The remedy repeats the rm and mv commands of purgeKidsFailedMessage, so a change to one
         * remedy should be matched in the other.
         */
        public final LogMessage restoreBackupDirFailedMessage(final File file__root, final File file__backup) {
                // Example: backup B and root R give "Failed to remove files during restoration
                // from the backup.", "Renaming the directory", "from: B " and "to: R failed." on
                // successive lines.
                return getErrorMessage()
                                .setExplanation(
                                                getErrorExplanation(
                                                                (new StringBuffer()).append(
                                                                                "Failed to remove files during restoration from the backup.\nRenaming the directory\nfrom: ")
                                                                                .append(toString(file__backup))
                                                                                .append(" \nto: ")
                                                                                .append(toString(file__root))
                                                                                .append(" failed.")
                                                                                .toString(),
                                                                "Array-wide configuration information may be corrupt.",
                                                                (new StringBuffer()).append(
                                                                                "Try to fix manually: \nrm -rf ")
                                                                                .append(toString(file__root))
                                                                                .append("\nmv ")
                                                                                .append(toString(file__backup))
                                                                                .append(" ")
                                                                                .append(toString(file__root))
                                                                                .toString()))
                                .setField("event", "restoreBackupDirFailed").setField("file",
                                                new File[] { file__root, file__backup });
        }

        /**
         * Logs the rename failure only when the error event's test passes.
         */
        public final void restoreBackupDirFailed(File file__root, File file__backup) {
                LogEvent event = restoreBackupDirFailedEvent();

                if (event.test()) {
                        event.log(restoreBackupDirFailedMessage(file__root, file__backup));
                }
        }

        /**
         * A null root string throws NullPointerException from new File.
         */
        public final LogMessage restoreBackupDirFailedMessage(String file__root, File file__backup) {
                return restoreBackupDirFailedMessage(new File(file__root), file__backup);
        }

        /**
         * Wraps both paths before building the message.
         */
        public final LogMessage restoreBackupDirFailedMessage(String file__root, String file__backup) {
                return restoreBackupDirFailedMessage(new File(file__root), new File(file__backup));
        }

        /**
         * Converts the root before the event test.
         */
        public final void restoreBackupDirFailed(String file__root, File file__backup) {
                restoreBackupDirFailed(new File(file__root), file__backup);
        }

        /**
         * Both strings become File objects before restoreBackupDirFailed(File, File) checks the
         * event.
         */
        public final void restoreBackupDirFailed(String file__root, String file__backup) {
                restoreBackupDirFailed(new File(file__root), new File(file__backup));
        }

        /**
         * Converts only the backup path.
         */
        public final LogMessage restoreBackupDirFailedMessage(File file__root, String file__backup) {
                return restoreBackupDirFailedMessage(file__root, new File(file__backup));
        }

        /**
         * Converts only the backup path, then delegates for the test and the logging.
         */
        public final void restoreBackupDirFailed(File file__root, String file__backup) {
                restoreBackupDirFailed(file__root, new File(file__backup));
        }

        // @treton.code(0) message="" msgext.String(tfnName__tfn_name) msgext.value(" \ncreated an object in ")
        // msgext.String(jndiName__namespace) msgext.value(":\n") msgext.JNDIname(jndiName__jndi_name)
        // msgext.begin() msgext.value("\n\n") msgext.Attributes(javaObject__attributes) msgext.end()
        // event="createSuccess"
        // field="namespace",jndiName__namespace
        // field="tfn-name",tfnName__tfn_name
        // field="jndi-name",jndiName__jndi_name
        // field="java-object",javaObject
        // field="attributes",javaObject__attributes
        // field="keyword","createSuccess"
        public final LogEvent createSuccessEvent() {
                // The six audit events all use the "auditinfo" level, for successes and failures
                // alike.
                return getLogEvent("auditinfo");
        }

        /**
         * The text names the actor, the namespace and the JNDI name, then a blank line and the
         * attributes. javaObject is recorded only in the "java-object" field, never in the text.
         * The "keyword" field repeats the event name, as in every audit event.
         */
        public final LogMessage createSuccessMessage(final String jndiName__namespace,
                        final String tfnName__tfn_name, final Name jndiName__jndi_name, Object javaObject,
                        Attributes javaObject__attributes) {
                return getMessage()
                                .setExplanation(
                                                getExplanation(
                                                                new Object() {
                                                                        // The explanation text is deferred until toString is
                                                                        // called.
                                                                        public String toString() {
                                                                                // Example: tfn name T, namespace N, name J and
                                                                                // attributes A give "T " and a newline, "created an
                                                                                // object in N:" and a newline, then J, a blank line
                                                                                // and A.
                                                                                return (new StringBuffer(
                                                                                ))
                                                                                                .append(LogPolicy.toString(
                                                                                                                tfnName__tfn_name))
                                                                                                .append(" \ncreated an object in ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                jndiName__namespace))
                                                                                                .append(":\n")
                                                                                                .append(LogPolicy.toString(
                                                                                                                jndiName__jndi_name))
                                                                                                .append("\n\n")
                                                                                                .append(LogPolicy.toString(
                                                                                                                javaObject__attributes))
                                                                                                .toString();
                                                                        }
                                                                }))
                                .setField("event", "createSuccess").setField("namespace", jndiName__namespace)
                                .setField("tfn-name", tfnName__tfn_name).setField("jndi-name", jndiName__jndi_name)
                                .setField("java-object", javaObject)
                                .setField("attributes", javaObject__attributes)
                                .setField("keyword", "createSuccess");
        }

        /**
         * Audit entry point. All five values are forwarded unchanged once the event test passes.
         */
        public final void createSuccess(String jndiName__namespace, String tfnName__tfn_name,
                        Name jndiName__jndi_name, Object javaObject, Attributes javaObject__attributes) {
                LogEvent event = createSuccessEvent();

                if (event.test()) {
                        event.log(createSuccessMessage(jndiName__namespace, tfnName__tfn_name, jndiName__jndi_name,
                                        javaObject, javaObject__attributes));
                }
        }

        // @treton.code(0) message="" msgext.String(tfnName__tfn_name) msgext.value(" failed to create an object in ")
        // msgext.String(jndiName__namespace) msgext.value(": ") msgext.JNDIname(jndiName__jndi_name)
        // msgext.end()
        // event="createFailure"
        // field="namespace",jndiName__namespace
        // field="tfn-name",tfnName__tfn_name
        // field="jndi-name",jndiName__jndi_name
        // field="java-object",javaObject
        // field="attributes",javaObject__attributes
        // field="java-exception",javaException__javaException
        // field="keyword","createFailure"
        public final LogEvent createFailureEvent() {
                // Failures are audited at "auditinfo", the same level as successes, and are built
                // through getMessage rather than getErrorMessage.
                return getLogEvent("auditinfo");
        }

        /**
         * The exception and the object's attributes appear only as fields. The text stops at the
         * JNDI name, so the cause can be found only in "java-exception".
         */
        public final LogMessage createFailureMessage(final String jndiName__namespace,
                        final String tfnName__tfn_name, final Name jndiName__jndi_name, Object javaObject,
                        Attributes javaObject__attributes, final Throwable javaException__javaException) {
                return getMessage()
                                .setExplanation(
                                                getExplanation(
                                                                new Object() {
                                                                        // The explanation text is deferred until toString is
                                                                        // called.
                                                                        public String toString() {
                                                                                // Example: T, N and J give "T failed to create an
                                                                                // object in N: J" on a single line.
                                                                                return (new StringBuffer(
                                                                                ))
                                                                                                .append(LogPolicy.toString(
                                                                                                                tfnName__tfn_name))
                                                                                                .append(" failed to create an object in ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                jndiName__namespace))
                                                                                                .append(": ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                jndiName__jndi_name))
                                                                                                .toString();
                                                                        }
                                                                }))
                                .setField("event", "createFailure").setField("namespace", jndiName__namespace)
                                .setField("tfn-name", tfnName__tfn_name).setField("jndi-name", jndiName__jndi_name)
                                .setField("java-object", javaObject)
                                .setField("attributes", javaObject__attributes)
                                .setField("java-exception", javaException__javaException)
                                .setField("keyword", "createFailure");
        }

        /**
         * Forwards all six arguments to createFailureMessage only when the event's test passes.
         */
        public final void createFailure(String jndiName__namespace, String tfnName__tfn_name,
                        Name jndiName__jndi_name, Object javaObject, Attributes javaObject__attributes,
                        Throwable javaException__javaException) {
                LogEvent event = createFailureEvent();

                if (event.test()) {
                        event.log(createFailureMessage(jndiName__namespace, tfnName__tfn_name, jndiName__jndi_name,
                                        javaObject, javaObject__attributes, javaException__javaException));
                }
        }

        // @treton.code(0) message="" msgext.String(tfnName__tfn_name) msgext.value("\nchanged an object in ")
        // msgext.String(jndiName__namespace) msgext.value(":\n")
        // msgext.JNDIname(jndiName__jndi_name) msgext.begin() msgext.value("\n\nRemoved:\n")
        // msgext.Attributes(javaObject__attributes__removed) msgext.begin() msgext.value("\n\nAdded:\n")
        // msgext.Attributes(javaObject__attributes__added) msgext.end() event="modifySuccess"
        // field="namespace",jndiName__namespace
        // field="tfn-name",tfnName__tfn_name
        // field="jndi-name",jndiName__jndi_name
        // field="java-object",javaObject,javaObject__1
        // field="attributes",javaObject__2,javaObject__3,javaObject__attributes__removed,javaObject__attributes__added
        // field="keyword","modifySuccess"
        public final LogEvent modifySuccessEvent() {
                // Same "auditinfo" level as the other five audit events.
                return getLogEvent("auditinfo");
        }

        /**
         * Takes two objects and four attribute sets. Only the removed and added sets appear in the
         * text. javaObject and javaObject__1 form a two-element "java-object" array, and all four
         * attribute sets form one "attributes" array in argument order.
         */
        public final LogMessage modifySuccessMessage(final String jndiName__namespace,
                        final String tfnName__tfn_name, final Name jndiName__jndi_name, Object javaObject,
                        Object javaObject__1, Attributes javaObject__2, Attributes javaObject__3,
                        final Attributes javaObject__attributes__removed,
                        final Attributes javaObject__attributes__added) {
                return getMessage()
                                .setExplanation(
                                                getExplanation(
                                                                new Object() {
                                                                        // The explanation text is deferred until toString is
                                                                        // called.
                                                                        public String toString() {
                                                                                // Example: T, N, J, removed set Rm and added set Ad
                                                                                // give "T", "changed an object in N:" and J on
                                                                                // separate lines, then a blank line, "Removed:" and
                                                                                // Rm, then a blank line, "Added:" and Ad.
                                                                                return (new StringBuffer(
                                                                                ))
                                                                                                .append(LogPolicy.toString(
                                                                                                                tfnName__tfn_name))
                                                                                                .append("\nchanged an object in ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                jndiName__namespace))
                                                                                                .append(":\n")
                                                                                                .append(LogPolicy.toString(
                                                                                                                jndiName__jndi_name))
                                                                                                .append("\n\nRemoved:\n")
                                                                                                .append(LogPolicy.toString(
                                                                                                                javaObject__attributes__removed))
                                                                                                .append("\n\nAdded:\n")
                                                                                                .append(LogPolicy.toString(
                                                                                                                javaObject__attributes__added))
                                                                                                .toString();
                                                                        }
                                                                }))
                                .setField("event", "modifySuccess").setField("namespace", jndiName__namespace)
                                .setField("tfn-name", tfnName__tfn_name).setField("jndi-name", jndiName__jndi_name)
                                .setField("java-object", new Object[] { javaObject, javaObject__1 })
                                .setField("attributes",
                                                new Attributes[] { javaObject__2, javaObject__3,
                                                                javaObject__attributes__removed,
                                                                javaObject__attributes__added })
                                .setField("keyword", "modifySuccess");
        }

        /**
         * Passes all nine arguments through in the same order. Swapping javaObject__2 and
         * javaObject__3 changes only their order in the "attributes" array, not the text.
         */
        public final void modifySuccess(String jndiName__namespace, String tfnName__tfn_name,
                        Name jndiName__jndi_name, Object javaObject, Object javaObject__1,
                        Attributes javaObject__2, Attributes javaObject__3,
                        Attributes javaObject__attributes__removed, Attributes javaObject__attributes__added) {
                // The event is fetched fresh on every call rather than cached.
                LogEvent event = modifySuccessEvent();

                if (event.test()) {
                        event.log(modifySuccessMessage(jndiName__namespace, tfnName__tfn_name, jndiName__jndi_name,
                                        javaObject, javaObject__1, javaObject__2, javaObject__3,
                                        javaObject__attributes__removed, javaObject__attributes__added));
                }
        }

        // @treton.code(0) message="" msgext.String(tfnName__tfn_name) msgext.value(" \nfailed to change an object in ")
        // msgext.String(jndiName__namespace) msgext.value(":\n")
        // msgext.JNDIname(jndiName__jndi_name) msgext.end() event="modifyFailure"
        // field="namespace",jndiName__namespace
        // field="tfn-name",tfnName__tfn_name
        // field="jndi-name",jndiName__jndi_name
        // field="java-exception",javaException__javaException
        // field="keyword","modifyFailure"
        public final LogEvent modifyFailureEvent() {
                // Failure to change is audited at "auditinfo", like every audit event.
                return getLogEvent("auditinfo");
        }

        /**
         * Records no object or attributes, only the names and the exception; the exception appears
         * only as a field.
         */
        public final LogMessage modifyFailureMessage(final String jndiName__namespace,
                        final String tfnName__tfn_name, final Name jndiName__jndi_name,
                        final Throwable javaException__javaException) {
                return getMessage()
                                .setExplanation(
                                                getExplanation(
                                                                new Object() {
                                                                        // The explanation text is deferred until toString is
                                                                        // called.
                                                                        public String toString() {
                                                                                // Example: T, N and J give "T " and a newline, then
                                                                                // "failed to change an object in N:" and a newline,
                                                                                // then J.
                                                                                return (new StringBuffer(
                                                                                ))
                                                                                                .append(LogPolicy.toString(
                                                                                                                tfnName__tfn_name))
                                                                                                .append(" \nfailed to change an object in ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                jndiName__namespace))
                                                                                                .append(":\n")
                                                                                                .append(LogPolicy.toString(
                                                                                                                jndiName__jndi_name))
                                                                                                .toString();
                                                                        }
                                                                }))
                                .setField("event", "modifyFailure").setField("namespace", jndiName__namespace)
                                .setField("tfn-name", tfnName__tfn_name).setField("jndi-name", jndiName__jndi_name)
                                .setField("java-exception", javaException__javaException)
                                .setField("keyword", "modifyFailure");
        }

        /**
         * Builds and logs the message only when the event's test passes.
         */
        public final void modifyFailure(String jndiName__namespace, String tfnName__tfn_name,
                        Name jndiName__jndi_name, Throwable javaException__javaException) {
                LogEvent event = modifyFailureEvent();

                if (event.test()) {
                        event.log(modifyFailureMessage(jndiName__namespace, tfnName__tfn_name, jndiName__jndi_name,
                                        javaException__javaException));
                }
        }

        // @treton.code(0) message="" msgext.String(tfnName__tfn_name) msgext.value("\ndeleted an object in ")
        // msgext.String(jndiName__namespace) msgext.value(":\n")
        // msgext.JNDIname(jndiName__jndi_name) msgext.begin() msgext.value("\n\n")
        // msgext.Attributes(javaObject__attributes) msgext.end() event="deleteSuccess"
        // field="namespace",jndiName__namespace
        // field="tfn-name",tfnName__tfn_name
        // field="jndi-name",jndiName__jndi_name
        // field="java-object",javaObject
        // field="attributes",javaObject__attributes
        // field="keyword","deleteSuccess"
        public final LogEvent deleteSuccessEvent() {
                // Deletion success uses the "auditinfo" level.
                return getLogEvent("auditinfo");
        }

        /**
         * Mirrors createSuccessMessage in its fields and layout; only the verb and the "event" and
         * "keyword" values differ.
         */
        public final LogMessage deleteSuccessMessage(final String jndiName__namespace,
                        final String tfnName__tfn_name, final Name jndiName__jndi_name, Object javaObject,
                        Attributes javaObject__attributes) {
                return getMessage()
                                .setExplanation(
                                                getExplanation(
                                                                new Object() {
                                                                        // The explanation text is deferred until toString is
                                                                        // called.
                                                                        public String toString() {
                                                                                // Example: T, N, J and A give "T", "deleted an
                                                                                // object in N:" and J on separate lines, then a
                                                                                // blank line and A.
                                                                                return (new StringBuffer(
                                                                                ))
                                                                                                .append(LogPolicy.toString(
                                                                                                                tfnName__tfn_name))
                                                                                                .append("\ndeleted an object in ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                jndiName__namespace))
                                                                                                .append(":\n")
                                                                                                .append(LogPolicy.toString(
                                                                                                                jndiName__jndi_name))
                                                                                                .append("\n\n")
                                                                                                .append(LogPolicy.toString(
                                                                                                                javaObject__attributes))
                                                                                                .toString();
                                                                        }
                                                                }))
                                .setField("event", "deleteSuccess").setField("namespace", jndiName__namespace)
                                .setField("tfn-name", tfnName__tfn_name).setField("jndi-name", jndiName__jndi_name)
                                .setField("java-object", javaObject)
                                .setField("attributes", javaObject__attributes)
                                .setField("keyword", "deleteSuccess");
        }

        /**
         * Forwards all five values once the event's test passes.
         */
        public final void deleteSuccess(String jndiName__namespace, String tfnName__tfn_name,
                        Name jndiName__jndi_name, Object javaObject, Attributes javaObject__attributes) {
                LogEvent event = deleteSuccessEvent();

                if (event.test()) {
                        event.log(deleteSuccessMessage(jndiName__namespace, tfnName__tfn_name, jndiName__jndi_name,
                                        javaObject, javaObject__attributes));
                }
        }

        // @treton.code(0) message="" msgext.String(tfnName__tfn_name) msgext.value(" \nfailed to delete an object in ")
        // msgext.String(jndiName__namespace) msgext.value(": \n")
        // msgext.JNDIname(jndiName__jndi_name) msgext.end() event="deleteFailure"
        // field="namespace",jndiName__namespace
        // field="tfn-name",tfnName__tfn_name
        // field="jndi-name",jndiName__jndi_name
        // field="java-exception",javaException__javaException
        // field="keyword","deleteFailure"
        public final LogEvent deleteFailureEvent() {
                // Deletion failure is audited at "auditinfo".
                return getLogEvent("auditinfo");
        }

        /**
         * Same shape as modifyFailureMessage, but the separator after the namespace is ": "
         * followed by a newline.
         */
        public final LogMessage deleteFailureMessage(final String jndiName__namespace,
                        final String tfnName__tfn_name, final Name jndiName__jndi_name,
                        final Throwable javaException__javaException) {
                return getMessage()
                                .setExplanation(
                                                getExplanation(
                                                                new Object() {
                                                                        // The explanation text is deferred until toString is
                                                                        // called.
                                                                        public String toString() {
                                                                                // Example: T, N and J give "T " and a newline, then
                                                                                // "failed to delete an object in N: " and a newline,
                                                                                // then J.
                                                                                return (new StringBuffer(
                                                                                ))
                                                                                                .append(LogPolicy.toString(
                                                                                                                tfnName__tfn_name))
                                                                                                .append(" \nfailed to delete an object in ")
                                                                                                .append(LogPolicy.toString(
                                                                                                                jndiName__namespace))
                                                                                                .append(": \n")
                                                                                                .append(LogPolicy.toString(
                                                                                                                jndiName__jndi_name))
                                                                                                .toString();
                                                                        }
                                                                }))
                                .setField("event", "deleteFailure").setField("namespace", jndiName__namespace)
                                .setField("tfn-name", tfnName__tfn_name).setField("jndi-name", jndiName__jndi_name)
                                .setField("java-exception", javaException__javaException)
                                .setField("keyword", "deleteFailure");
        }

        /**
         * Builds and logs the message only when the event's test passes.
         */
        public final void deleteFailure(String jndiName__namespace, String tfnName__tfn_name, Name jndiName__jndi_name,
                        Throwable javaException__javaException) {
                LogEvent event = deleteFailureEvent();

                if (event.test()) {
                        event.log(deleteFailureMessage(jndiName__namespace, tfnName__tfn_name, jndiName__jndi_name,
                                        javaException__javaException));
                }
        }

        // @treton.code(0) message="An attempt has been made to delete the local host object." msgext.begin()
        // msgext.Field("localhost") msgext.value(" will be detached from it's current array.") msgext.end()
        // solution="" msgext.begin() msgext.Field("localhost") msgext.value(" can be added back into the array
        // using the \n'# tarantell array join' command.") msgext.end() event="hostObjectDeleted"
        public final LogEvent hostObjectDeletedEvent() {
                // Error level, even though the event records an attempt rather than an exception.
                return getLogEvent("error");
        }

        /**
         * Takes no arguments; the host named in the text is read from the message's own
         * "localhost" field.
         */
        public final LogMessage hostObjectDeletedMessage() {
                // Kept in a local instead of chained, because the consequence and remedy texts
                // below read the "localhost" field from this same message before setExplanation is
                // called.
                JServerLogMessage message = getErrorMessage();

                // Three texts in the usual order: what was attempted, that the host is detached
                // from its array, and how to add it back. Only the "event" field is set here.
                return message.setExplanation(
                                getErrorExplanation(
                                                "An attempt has been made to delete the local host object.",
                                                (new StringBuffer()).append(toString(message.getField("localhost")))
                                                                .append(" will be detached from it's current array.")
                                                                .toString(),
                                                (new StringBuffer()).append(toString(message.getField("localhost")))
                                                                .append(" can be added back into the array using the \n'# tarantell array join' command.")
                                                                .toString()))
                                .setField("event", "hostObjectDeleted");
        }

        /**
         * Test-then-log with no arguments; the message is built only when the test passes.
         */
        public final void hostObjectDeleted() {
                LogEvent event = hostObjectDeletedEvent();

                if (event.test()) {
                        event.log(hostObjectDeletedMessage());
                }
        }

}
