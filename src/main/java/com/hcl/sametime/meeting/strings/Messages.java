/*
 * Supplies text for the meeting-launch preference labels and launch messages as public static
 * string fields, which the static block fills when the class initializes by passing the bundle
 * name and this class to the inherited initializeMessages.
 */
package com.hcl.sametime.meeting.strings;

import com.ibm.collaboration.realtime.ui.RtcMessages;

@SuppressWarnings("nls")
public final class Messages extends RtcMessages {
  private static final String BUNDLE_NAME = "com.hcl.sametime.meeting.strings.messages";
  
  static {
    initializeMessages(BUNDLE_NAME, Messages.class);
  }
  
  /**
   * The private constructor stops instantiation, so callers read only the static fields.
   */
  private Messages() {
  }

  public static String prefsLaunchMeeting;
  public static String prefsLaunchMeetingLabel;
  public static String prefsLaunchMeetingEnabled;
  public static String prefsLaunchMeetingUrlLabel;
  public static String prefsLaunchMeetingUrlInvalidLabel;
  public static String prefsLaunchMeetingCustomInviteLabel;
  public static String prefsLaunchMeetingInviteMessageLabel;
  public static String prefsLaunchMeetingHelpLabel;

  public static String launchMessageDefault;
  public static String launchMessagePlain;
  public static String launchMessageRich;
}
