// Stand-in for the IDE: a notification, a small window (closed with its button, or expired) whose links reach the listener.
package com.intellij.notification;

import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

public class Notification {
  private final String _groupId;
  private final String _title;
  private final String _content;
  private final NotificationType _type;
  private final NotificationListener _listener;
  private JDialog _dialog;
  private boolean _expired;

  public Notification(String groupId, String title, String content, NotificationType type,
                      NotificationListener listener) {
    _groupId = groupId;
    _title = title;
    _content = content;
    _type = type;
    _listener = listener;
  }

  public void expire() {
    SwingUtilities.invokeLater(() -> {
      _expired = true;
      if (_dialog != null) {
        _dialog.dispose();
      }
    });
  }

  void show() {
    SwingUtilities.invokeLater(() -> {
      if (_expired) {
        return;
      }
      IdeFrame[] frames = WindowManager.getInstance().getAllProjectFrames();
      Window owner = frames.length > 0 ? (Window) frames[0] : null;
      JEditorPane text = new JEditorPane("text/html", "<html><body><b>" + _title + "</b><br>" + _content + "</body></html>");
      text.setEditable(false);
      text.addHyperlinkListener(event -> {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && _listener != null) {
          _listener.hyperlinkUpdate(this, event);
        }
      });
      // A JDialog stands in for the IDE's balloon. It sits 440 by 200 pixels in from the first
      // project frame's bottom-right corner, or wherever Swing puts it when no frame is open.
      _dialog = new JDialog(owner, _type + ": " + _groupId);
      // The balloon's close control: it hides the notification, which stays unexpired.
      JOptionPane pane = new JOptionPane(text, _type == NotificationType.ERROR ? JOptionPane.ERROR_MESSAGE
          : JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[] {"Close"});
      pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, event -> _dialog.dispose());
      _dialog.add(pane);
      _dialog.setSize(420, 180);
      if (owner != null) {
        Rectangle bounds = owner.getBounds();
        _dialog.setLocation(bounds.x + bounds.width - 440, bounds.y + bounds.height - 200);
      }
      _dialog.setVisible(true);
    });
  }
}
