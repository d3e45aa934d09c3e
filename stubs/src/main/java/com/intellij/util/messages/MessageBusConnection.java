// Stand-in for the IDE: one subscriber's connection to a message bus.
package com.intellij.util.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class made only by MessageBus.connect here, though the IDE's MessageBusConnection is an
 * interface.
 */
public class MessageBusConnection {
  private final MessageBus _bus;
  private final Map<Topic<?>, List<Object>> _handlers = new ConcurrentHashMap<Topic<?>, List<Object>>();

  MessageBusConnection(MessageBus bus) {
    _bus = bus;
  }

  public <L> void subscribe(Topic<L> topic, L handler) {
    _handlers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<Object>()).add(handler);
  }

  public void disconnect() {
    _bus.disconnect(this);
  }

  List<Object> getHandlers(Topic<?> topic) {
    List<Object> handlers = _handlers.get(topic);
    return handlers == null ? new ArrayList<Object>() : handlers;
  }
}
