/*
 * Result of a permission check built in code: the permission name, whether it is allowed, and a
 * nested form carrying a name, a token and possibly rows.
 */
package com.prinorix.network.content;

import com.prinorix.manager.configuration.forms.RowInForm;

import java.util.List;

public class PermissionCheckContent extends BaseContent {

    private final String permission;

    private final boolean allowed;

    private final Form form;

    public PermissionCheckContent(String permission, boolean allowed, Form form) {
        this.permission = permission;
        this.allowed = allowed;
        this.form = form;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public Form getForm() {
        return form;
    }

    /**
     * Distinct from the configuration Form classes; its constructors are package-private, so only
     * code in this package creates instances.
     */
    public static class Form {

        private final String name;

        private final String token;

        private final List<RowInForm> rows;

        /**
         * Forms built without rows return null from getRows, not an empty list.
         */
        Form(String name, String token) {
            this.name = name;
            this.token = token;
            this.rows = null;
        }

        Form(String name, String token, List<RowInForm> rows) {
            this.name = name;
            this.token = token;
            this.rows = rows;
        }

        public String getName() {
            return name;
        }

        public String getToken() {
            return token;
        }

        public List<RowInForm> getRows() {
            return rows;
        }
    }
}
