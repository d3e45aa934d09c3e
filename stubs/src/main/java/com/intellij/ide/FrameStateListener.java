// Stand-in for the IDE: told when an IDE frame gains or loses activation.
package com.intellij.ide;

public interface FrameStateListener {
  void onFrameActivated();

  void onFrameDeactivated();
}
