// Stand-in for the IDE: marks a window as an IDE project frame.
package com.intellij.openapi.wm;

public interface IdeFrame {
}
