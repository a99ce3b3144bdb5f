/*
 * Gathers what one screen parse found for autofill: the first username and password view nodes,
 * plus text values and a domain set by callers. getAutofillIds gives both field ids only when both
 * nodes were found, and callers use that to decide whether a screen can be filled or saved.
 */
package cn.jalnevan.passport.autofill;

import android.annotation.TargetApi;
import android.app.assist.AssistStructure;
import android.os.Build;
import android.view.autofill.AutofillId;

@TargetApi(Build.VERSION_CODES.O)
public final class AutofillFieldMetadataCollection {
        public String domain;
        public String username;
        public String password;
        /**
         * Set only through addNode; the values and domain are set separately and play no part in
         * getAutofillIds.
         */
        public AssistStructure.ViewNode passwordNode;
        public AssistStructure.ViewNode usernameNode;

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public AutofillId[] getAutofillIds() {
        // Null unless both nodes are present; otherwise it returns the username id first and the
        // password id second.
        if (passwordNode == null || usernameNode == null) return null;
            return new AutofillId[]{usernameNode.getAutofillId(), passwordNode.getAutofillId()};
        }

    public String getDomain() {
        return domain;
    }

    public String getPassword() {
        return password;
    }
        public enum AutoFillDataType {
            Username,
            Password;

            AutoFillDataType() {
            }
        }

        // Keeps the first node found for each field type
        public void addNode(AssistStructure.ViewNode node, AutoFillDataType type) {
            // A later node of the same type is ignored once a slot is filled; adding a null node
            // leaves the slot open for the next one.
            switch (type) {
                case Username:
                   if (usernameNode == null) {
                        usernameNode = node;
                   }
                    break;
                case Password:
                    if (passwordNode == null) {
                        passwordNode = node;
                    }
                    break;
                default:
                    break;
            }

        }
    }
