// Stand-in for the operator's SMS billing: JSR-120 is not served by MicroEmulator. Connector finds
// this class for "sms://"; it takes the message, runs a test's whileSending hook, and answers NOT
// PAID (send throws) unless a test has called answerPaid(true).
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
  private static boolean paid;
  /** Run inside send, while the charge is under way. */
  public static Runnable whileSending;

  /** Only a test calls this. */
  public static void answerPaid(boolean answer) {
    paid = answer;
  }

  public javax.microedition.io.Connection open(String name) {
    return this;
  }

  public Message newMessage(String type) {
    return new TextMessage() {
      public void setAddress(String a) {
      }

      public void setPayloadText(String t) {
      }
    };
  }

  /**
   * Sends nothing and throws unless answerPaid(true), unlike JSR-120, where send delivers the
   * message.
   */
  public void send(Message msg) throws IOException {
    if (whileSending != null) {
      whileSending.run();
    }
    if (!paid) {
      throw new IOException("not paid");
    }
  }

  public void close() {
  }
}
