// Stand-in for the IDE: a message bus topic, named by its listener interface.
package com.intellij.util.messages;

public class Topic<L> {
  private final String _name;
  private final Class<L> _listenerClass;

  public Topic(String name, Class<L> listenerClass) {
    _name = name;
    _listenerClass = listenerClass;
  }

  public Class<L> getListenerClass() {
    return _listenerClass;
  }

  @Override
  public String toString() {
    return _name;
  }
}
