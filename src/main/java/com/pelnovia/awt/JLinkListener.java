package com.pelnovia.awt;

import java.awt.event.InputEvent;

/**
 * Told when a link (JLinkLabel, MDLabel) is clicked: gets the link's target object and the
 * input event that completed the click.
 */
public interface JLinkListener {
  public void linkActivated(Object linkTarget, InputEvent evt);
}
