// Stand-in for the IDE: a project's message bus; a topic's messages reach all its subscribers.
package com.intellij.util.messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
  private final List<MessageBusConnection> _connections = new CopyOnWriteArrayList<MessageBusConnection>();

  public MessageBusConnection connect() {
    MessageBusConnection connection = new MessageBusConnection(this);
    _connections.add(connection);
    return connection;
  }

  void disconnect(MessageBusConnection connection) {
    _connections.remove(connection);
  }

  /**
   * @return a listener whose calls are delivered, on the calling thread, to each subscribed handler
   */
  public <L> L syncPublisher(final Topic<L> topic) {
    Object publisher = Proxy.newProxyInstance(topic.getListenerClass().getClassLoader(),
        new Class<?>[] {topic.getListenerClass()}, (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
          }
          for (MessageBusConnection connection : _connections) {
            for (Object handler : connection.getHandlers(topic)) {
              try {
                method.invoke(handler, args);
              } catch (InvocationTargetException e) {
                throw e.getCause();
              }
            }
          }
          return null;
        });
    return topic.getListenerClass().cast(publisher);
  }
}
