// Stand-in for the IDE: when queued work may run relative to modal dialogs.
package com.intellij.openapi.application;

public class ModalityState {
  public static final ModalityState NON_MODAL = new ModalityState();
}
