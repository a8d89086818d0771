/*
 * Pairs a permission area with the actions allowed on it. Each of the nested enums keeps a string
 * name equal to its constant's name and offers a lookup from that string.
 */
package com.raldetia.mcaliper.model.dto;

public class Permission {

    private Type type;
    private Action[] actions;

    public Permission(Type type, Action[] actions) {
        this.type = type;
        this.actions = actions;
    }

    public Type getType() {
        return type;
    }

    public Action[] getActions() {
        return actions;
    }

    public enum Type {
        TEMPLATE("TEMPLATE"),
        MEASUREMENT("MEASUREMENT"),
        MY_MEASUREMENT("MY_MEASUREMENT"),
        MY_MEASUREMENT_STATISTICS("MY_MEASUREMENT_STATISTICS"),
        USER("USER"),
        ROLE("ROLE"),
        TOOL("TOOL"),
        TOOL_TYPE("TOOL_TYPE"),
        BUSINESS("BUSINESS"),
        MY_TEMPLATE("MY_TEMPLATE"),
        MEASUREMENT_STATISTICS("MEASUREMENT_STATISTICS"),
        CUSTOM_FIELDS("CUSTOM_FIELDS");

        private String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Scans all constants for an exact, case-sensitive match on the name and returns null when
         * nothing matches.
         */
        public static Type getByName(String name) {
            for (Type item : Type.values()) {
                if (item.getName().equals(name)) {
                    return item;
                }
            }
            return null;
        }
    }

    public enum  Action {
        EXPORT("EXPORT"),
        VIEW("VIEW"),
        WRITE("WRITE"),
        DELETE("DELETE");

        private String name;

        Action(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Works the same way as Type.getByName: an exact string match is required, and unknown
         * names give null.
         */
        public static Action getByName(String name) {
            for (Action item : Action.values()) {
                if (item.getName().equals(name)) {
                    return item;
                }
            }
            return null;
        }
    }
}
