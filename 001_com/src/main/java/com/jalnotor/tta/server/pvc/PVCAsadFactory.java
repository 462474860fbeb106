/*
 * Produces one-line summaries of ASAD packets for packet-capture listeners and wraps captured data
 * as BetterAsadMessage objects. getPacketDescription reads the header values (command, transaction
 * id, error code, flags) and, for a BetterAsadMessage, picks a detail string from the request or
 * response fields that match the command. A plain AsadMessage contributes only header values. For
 * either type the summary is the zero-padded hex transaction id, the command name, then an error
 * name, the detail, or just request/response.
 */
package com.jalnotor.tta.server.pvc;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacket;
import com.jalnotor.cid.pvc.PVCPacketFactory;
import com.jalnotor.tta.common.asad.AsadMessage;
import com.jalnotor.tta.common.asad.AsadValues;
import com.jalnotor.tta.common.asad.BetterAsadMessage;

public class PVCAsadFactory implements PVCPacketFactory {

  public WriteablePacket getWriteablePacket(TvPacket tp) {
    return new BetterAsadMessage(tp.copy());
  }

  /**
   * Returns "<NOT VALID>" for an invalid packet and an empty string for any other packet type;
   * every other result is assembled at the end from the values gathered below.
   */
  public String getPacketDescription(WriteablePacket packet) {
    // Stays null unless a command-specific branch sets it; a null description makes the summary
    // end in "request" or "response" instead.
    Object description = null;
    int command = 0;
    int error = 0;
    int trans = 0;
    byte response_expected = 0;
    byte encrypted = 0;
    byte compressed = 0;

    if (!packet.isValid()) {
      return "<NOT VALID>";
    }

    if (packet instanceof BetterAsadMessage) {
      BetterAsadMessage asad = (BetterAsadMessage) packet;
      command = asad.command().command();
      response_expected = asad.flag_response_expected();
      trans = asad.transactionid();
      error = asad.errorcode();
      encrypted = asad.flag_encrypted();
      compressed = asad.flag_compressed();
      // Change notification event
      if (encrypted != 0 || compressed != 0) {} else if (command == 11) {
        // Only infolevel 1 events are described: the event name, the old object's name, "to", and
        // the new object's name, so with both set this reads "EVENT old to new" and with only the
        // new one "EVENT new".
        if (asad.cnotify_param_event().infolevel() == 1) {
          java.lang.StringBuilder desc_buf = new java.lang.StringBuilder();
          desc_buf.append(AsadValues.stringOfEvent(asad.cnotify_param_event().event()));
          if (asad.cnotify_param_event().old_object_set() != 0) {
            desc_buf.append(' ').append(asad.cnotify_param_event().old_object().header().name());
            if (asad.cnotify_param_event().new_object_set() != 0) {
              desc_buf.append(" to");
            }
          }
          if (asad.cnotify_param_event().new_object_set() != 0) {
            desc_buf.append(' ').append(asad.cnotify_param_event().new_object().header().name());
          }
          description = desc_buf;
        }
      // Auxiliary change notification event
      } else if (command == 13) {
        // Auxiliary events are described only at infolevel 0, as the event name and the one
        // object's name.
        if (asad.auxcnotify_param_event().infolevel() == 0) {
          java.lang.StringBuilder desc_buf = new java.lang.StringBuilder();
          desc_buf.append(AsadValues.stringOfEvent(asad.auxcnotify_param_event().event()));
          desc_buf.append(' ').append(asad.auxcnotify_param_event().object().header().name());
          description = desc_buf;
        }
      } else if (response_expected == 1) {
        // For requests the detail comes from the request parameters matching the command number;
        // unlisted commands keep a null description.
        switch (command) {
          case 5:
            {
              String cancel = "";
              if (asad.command().cancel() != 0) {
                cancel = "(Cancel request) ";
              }
              // Below protocol version 3 no detail is built, so the cancel prefix is dropped too
              // and the summary shows "request".
              if (asad.protocol_version() >= 3) {
                description = cancel + asad.search_param_request_v2().root()
                    + " " + asad.search_param_request_v2().search_spec();
              }
              break;
            }
          case 6:
            description = asad.create_param_request().parent().toString() + "/"
                + asad.create_param_request().object().header().name();
            break;
          case 10:
            // Levels 0 and 2 show the name and search spec, level 2 prefixed with "(& search)";
            // level 1 is shown as a deregistration; other levels leave the detail null.
            if (asad.cnotify_param_request().notifylevel() == 0) {
              description = asad.cnotify_param_request().name().toString() + " "
                  + asad.cnotify_param_request().search_spec();
            } else if (asad.cnotify_param_request().notifylevel() == 2) {
              description = "(& search) " + asad.cnotify_param_request().name().toString() + " "
                  + asad.cnotify_param_request().search_spec();
            } else if (asad.cnotify_param_request().notifylevel() == 1) {
              description = "Deregister request";
            }
            break;
          case 7:
            description = asad.delete_param_request().name();
            break;
          case 14:
            description = asad.resourcelogin_param_request().resource().toString()
                + " " + asad.resourcelogin_param_request().name();
            break;
          case 1:
            description = asad.login_param_request().basename();
            // Credential type 3 replaces the base name with a logout marker.
            if (command == 1
                && asad.login_param_request().credential_type() == 3) {
              description = "(Logout request)";
            }
            break;
          case 4:
            description = asad.lookup_param_request().name();
            break;
          case 9:
            description = asad.modify_param_request().name();
            break;
          case 8:
            description = asad.rename_param_request().from().toString()
                + " to " + asad.rename_param_request().toparent().toString();
            break;
          default:
            break;
        }
      } else {
        // Response details are only gathered when the error code is not 18; with any nonzero error
        // the summary shows the error name rather than the detail.
        if (error != 18) {
          switch (command) {
            case 1:
              if (asad.login_param_response().names_length() > 0) {
                description = asad.login_param_response().names().elementAt(0);
              }
              break;
            case 5:
              // Only paged search responses get a detail: when the estimated count equals the
              // objects in this response it is the last page, otherwise a paged one.
              if (asad.command().paged_results() != 0) {
                if (asad.search_param_response().estimated_number_exist() == asad
                    .search_param_response().objects_length()) {
                  description = "(Last response)";
                } else {
                  description = "(Paged response)";
                }
              }
              break;
            case 6:
              description = asad.create_param_response().name();
              break;
            default:
              break;
          }
        }
      }
    } else if (packet instanceof AsadMessage) {
      AsadMessage asad = (AsadMessage) packet;
      command = asad.command().command();
      response_expected = asad.flag_response_expected();
      trans = asad.transactionid();
      error = asad.errorcode();
      encrypted = asad.flag_encrypted();
      compressed = asad.flag_compressed();
    } else {
      return "";
    }
    StringBuilder buf = null;
    // Pads the id to four hex digits below 0x10000, otherwise eight, by inserting the hex text
    // before the zeros and truncating: 42 gives "002a00", cut to "002a".
    if (trans < 0x010000) {
      buf = new StringBuilder("0000");
    } else {
      buf = new StringBuilder("00000000");
    }
    int bufpos = buf.length();
    String hex = Integer.toHexString(trans);
    buf.insert(bufpos - hex.length(), hex);
    buf.setLength(bufpos);
    buf.append(": ").append(AsadValues.stringOfCommand(command)).append(' ');
    if (encrypted != 0) {
      buf.append("[ENCRYPTED] ");
    }
    // An error code takes precedence over the description, so a failed response shows only the
    // bracketed error name.
    if (error != 0) {
      buf.append("[").append(AsadValues.stringOfError(error)).append("]");
    } else if (description == null) {
      buf.append((response_expected > 0 ? "request" : "response"));
    } else {
      buf.append(description);
    }
    return buf.toString();
  }
}
