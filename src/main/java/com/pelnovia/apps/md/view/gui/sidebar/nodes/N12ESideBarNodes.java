/*
 * Declares a memberless final class whose only constructor is private, so other classes cannot
 * instantiate or extend it.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

public final class N12ESideBarNodes {
    private N12ESideBarNodes() {
    }

} /* com.pelnovia.apps.md.view.gui.sidebar.nodes.N12ESideBarNodes */
