// Stand-in for the operator's SMS billing: JSR-120 is not served by MicroEmulator, so this is the
// API part the game calls; the stand-in behind it (org.microemu.cldc.sms.Connection) answers unpaid.
package javax.wireless.messaging;

/**
 * Only setAddress here; JSR-120's Message also has getAddress and getTimestamp.
 */
public interface Message {
  void setAddress(String address);
}
