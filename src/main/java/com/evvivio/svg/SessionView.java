/*
 * A button whose numeric value is the session's repetition count, shown as its label and used to
 * choose its button mode. As a picker source it takes values from 0 to 1000, writes each changed
 * one back into the session model and then sends a session message. Clicks send the current mode's
 * action, and long clicks send its alternative action when one exists.
 */
package com.evvivio.svg;

import com.evvivio.util.SessionUtil;
import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.ui.PickerSource;

public class SessionView extends SvgButton implements PickerSource {
  protected static final String TAG12 = SessionView.class.getSimpleName();

  public SessionView(PB.ActionButton buttonCfg, SessionWrapper session) {
    super(buttonCfg, session, -1);
    value = getMinValue();
    setValue(session.getRepetitionCount());
  }

  @Override
  public void setSession(SessionWrapper session) {
    super.setSession(session);
    setValue(session.getRepetitionCount());
  }

  @Override
  public void  performClick(SvgButton v, int buttonIndex) {
    DebugUtils.logMessage("actioncar click " + v.getDisplayName() + " " + buttonIndex);
    SessionUtil.sendSessionMessage(button.getButtonMode(modeIndex).getAction(), this, 0);
  }

    @Override
  public boolean handleLongClick(SvgButton v) {
    DebugUtils.logMessage("actioncar click " + v.getDisplayName());
    if (button.getButtonMode(modeIndex).hasAltAction()) {
      SessionUtil.sendSessionMessage(button.getButtonMode(modeIndex).getAltAction(), this, 0);
    }
    return true;
  }

  @Override
  public void onTimeUpdate(long value) {
    session.getPb().setRepetitionValue((int) value);
    SessionUtil.sendSessionMessage(255, session, 0);
  }

  @Override
  public void updateMode() {
    long value = this.value;
    // The mode is looked up from the session settings for the current value, so it has to run
    // after value changes, as setValue does.
    int mode = session.getPb().getButtonModeForRepetition(value);
    selectMode(mode);
  }

  @Override
  public int getPickerType() {
    return 1;
  }

  private long value;

  public void setValue(long value) {
    this.value = value;
    updateMode();
    setLabelText(Long.toString(this.value));
    invalidateSelf();
  }
  @Override
  public int getMinValue() {
    return 0;
  }

  @Override
  public int getMaxValue() {
    return 1000;
  }

  @Override
  public void setPickerValue(int value, Object userdata) {
    // Repeating the current value is ignored, so nothing is written back or sent.
    if (this.value != value) {
      setValue(value);
      onTimeUpdate(value);
    }
  }
}
