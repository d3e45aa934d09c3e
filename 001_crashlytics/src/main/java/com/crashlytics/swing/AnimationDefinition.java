/*
 * Holds the frame count, image folder and per-frame length of a PNG frame animation.
 * AnimationLabel treats the length as milliseconds.
 */
package com.crashlytics.swing;

public class AnimationDefinition {
  private final int _numFrames;
  private final String _folderPath;
  private final int _frameLength;
  
  public AnimationDefinition(String folderPath, int numFrames, int frameLength) {
    _folderPath = folderPath;
    _numFrames = numFrames;
    _frameLength = frameLength;
  }
  
  /**
   * Example: folder "spin" and frame 3 give "spin/3.png".
   */
  public String getPath(int frame) {
    return _folderPath + "/" + frame + ".png";
  }
  
  public int getFrames() {
    return _numFrames;
  }
  
  public int getFrameLength() {
    return _frameLength;
  }
}
