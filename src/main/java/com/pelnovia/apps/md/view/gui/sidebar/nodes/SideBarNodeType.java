package com.pelnovia.apps.md.view.gui.sidebar.nodes;

/**
 * The kinds of node in the side bar. A node's settings store its type by name (toString), and
 * fromString reads it back.
 */
public enum SideBarNodeType {
    ROOT,
    HEADER,
    ACCOUNT,
    CATEGORY,
    INCOME,
    EXPENSE,
    HOME_PAGE,
    BUDGET,
    REPGRAPH,
    GRAPH,
    REPORT,
    REMINDERS;

    /**
     * Returns the type with the given stored name, or null when the name is null or unknown.
     */
    public static SideBarNodeType fromString(String name) {
        if (name == null) return null;
        for (SideBarNodeType type : values()) {
            if (type.name().equals(name)) return type;
        }
        return null;
    }
}
