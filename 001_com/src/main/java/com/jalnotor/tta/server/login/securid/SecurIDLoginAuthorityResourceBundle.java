/*
 * Holds the user-facing texts that SecurIDLoginAuthority looks up by key. Prompts with {0} and {1}
 * are filled through MessageFormat with a PIN or with the minimum and maximum length.
 */
package com.jalnotor.tta.server.login.securid;

import java.util.ListResourceBundle;

public class SecurIDLoginAuthorityResourceBundle extends ListResourceBundle {
        /**
         * Each key the authority passes to getString must appear here, or getString throws
         * MissingResourceException. Values joined with "@" hold several labels in one string, as
         * in "Yes@No".
         */
        static final Object[][] contents= {
                {"before_next_tokencode_prompt", "Wait until the tokencode (the " +
                    "number on your RSA SecurID token) changes, then enter " +
                    "that new tokencode.<br /> " +
                    "Note: It may take a minute or more for the tokencode to change."
                },
                {"before_next_tokencode", "Next Tokencode:"},
                {"after_user_pin_change", "Your PIN was successfully changed. Please wait for the next tokencode, and then log in again.<br /> Note: It may take a minute or more for the tokencode to change."},
                {"after_system_pin_change", "Your new PIN is {0}.  Wait for the next tokencode, and then log in again."},
                {"after_forced_pin_change", "The system has changed your PIN to {0}. Please remember this new PIN, wait for the next tokencode, and then log in again."},
                {"user_numeric_pin_prompt", "Please type your new numeric PIN (between {0,number,integer} and {1,number,integer} digits)."},
                {"user_alphanumeric_pin_prompt", "Please type your new alphanumeric PIN (between {0,number,integer} and {1,number,integer} characters)."},
                {"before_system_pin_change", "The system has generated a new PIN for you. It will be displayed when you click OK. Be ready to remember it."},
                {"before_user_pin_change", "Do you want the system to generate a new PIN?"},
                {"user_response_match", "y*"},
                {"mismatched_pins", "The new PIN and confirmation don't match. Try again."},
                {"yesno_labels", "Yes@No"},
                {"okonly_labels", "OK@<dontshow>"},
                {"pin_rejected", "PIN Rejected"},
                {"pinlabels", "<dontshow>@<dontshow>@New PIN@Confirm New PIN"},
                {"dialog_title", "SecurID Authentication for Lorranix"},
                {"badpinvalue", "You need to supply a numeric PIN: no letters, punctuation or spaces."},
        };

        @Override
        public Object[][] getContents() {
                // The shared static array is returned; ListResourceBundle builds its key lookup
                // from it.
                return contents;
        };
}
