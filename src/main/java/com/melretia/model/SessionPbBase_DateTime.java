/*
 * Computes when a recurring, date-anchored session is next due and builds the protobuf calls and
 * capsules that activate, edit, dismiss or convert such sessions. calcTimeTo resets a
 * ProgressTimer, and calcTimeTo_testable then walks the recurrence rule's occurrences from an
 * anchor start, moving the timer's position and offset until an occurrence passes now, and sets
 * its end time from that. If the walk runs too long, a watchdog hands off to a rescue method that
 * estimates the position arithmetically in days, months or years. mCachedNearDueIteration is the
 * shared cached result: it is filled from user-selected fields or copied from another timer, and
 * convertPbWTypeIfNeeded compares its end time to decide whether to swap between FromTimeSession
 * and DateTimeSession.
 */
package com.melretia.model;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.MenuItem;

import com.evvivio.util.ProgressTimer;
import com.evvivio.util.RecurrenceUtils;
import com.evvivio.util.SessionUtil;
import com.melretia.DebugUtils;
import com.melretia.RatingDialog;
import com.melretia.UXReceiver;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;

import java.text.ParseException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

@Keep
abstract public class SessionPbBase_DateTime extends SessionModel {
  private static final String TAG = SessionPbBase_DateTime.class.getSimpleName();
  /**
   * cacheRRule stores this rule in place of a null rule.
   */
  public static final String RRULE_ONE_SHOT = "FREQ=DAILY;COUNT=1";

  // breaking out of calcTimeTo iteration
  static private final long tooMuch = 2500;

  /**
   * restoreOrSetDefaultHM_setCache treats an elapsed time of -1 millis here as unset and falls
   * back to the system clock.
   */
  ProgressTimer mCachedNearDueIteration = new ProgressTimer(-1, -1);

  public SessionPbBase_DateTime(long streamId, long creationTs, PB.SessionPbOrBuilder pb) {
    super(streamId, creationTs, pb);
  }

  public abstract void fillSw(SessionWrapper cleanSw, long now, long offset);

  /**
   * Static and driven only by its arguments, so it can run without a session instance. A targetTs
   * of -2 means no target bound, and any other value is treated as an end instant for counted
   * rules.
   */
  public static void calcTimeTo_testable(ProgressTimer time, PB.TimeToDefOrBuilder timeToDef,
      long now, long targetTs) throws ParseException {
    final boolean upcomingInstance = timeToDef.getAdvanceStart();
    String rrule = timeToDef.getRRule();
    final boolean hitcount_preincrementstarts = timeToDef.getStartCountAtZero();
    final long rruleCount = RecurrenceUtils.getRruleCount(rrule);
    final PB.DateTimePartialOrBuilder anchor = timeToDef.getDateTimePartialOfStartOrBuilder();

    final long ts = timeToDef.getInstanceTs();
    final long cycle = timeToDef.getInstanceCycle();
    long pos;  // total hit count
    long startTs;
    // With a cached instance, pos starts one below the stored cycle. For example, cycle 4 gives
    // pos 3, so the first advance in the loop lands back on 4. A new session starts at now, with
    // pos 0 when the start is advanced and -1 otherwise.
    if (timeToDef.hasInstanceTs()) {
      pos = cycle - 1; // go back to previous.
      startTs = ts;
    } else /* just created */ {
      pos = upcomingInstance ? 0 : -1;
      startTs = now;
    }
    // Both the hour and the minute are required, because every start computation and rescue path
    // reads them from the anchor.
    DebugUtils.assertWithMessage(anchor.hasHourOfDay(), "%s", anchor);
    DebugUtils.assertWithMessage(anchor.hasMinuteOfHour(), "%s", anchor);
    DateTime instance;
    // The anchor time is applied to the start time. Only MONTHLY and WEEKLY rules then move the
    // date; YEARLY and DAILY rules only get their anchor fields checked.
    if (upcomingInstance) {
      // for initial period, overwrite time. In regards to year, this is for upcoming alarms.
      instance = RecurrenceUtils.toDateTime(startTs, anchor, false);

      if (rrule.contains("YEARLY")) {

        DebugUtils.assertWithMessage(!anchor.hasYear(), "%s", timeToDef);
        DebugUtils.assertWithMessage(anchor.hasMonthOfYear(), "%s", timeToDef);
        DebugUtils.assertWithMessage(anchor.hasDayOfMonth(), "%s", timeToDef);
      } else if (rrule.contains("MONTHLY")) {
        if (anchor.hasDayOfMonth()) {
          instance = instance.withDayOfMonth(anchor.getDayOfMonth());
        }
      } else if (rrule.contains("WEEKLY")) {
        // The start moves forward to the first day the rule lists, as the iterator counts it.
        final int[] byDay = RecurrenceUtils.parseByDay(rrule);
        // The smallest value daysBetweenWeekdays returns over the listed days, capped at 7, is
        // added to the start date. Without a BYDAY list the date is unchanged.
        if (byDay != null) {
          int days = 7;
          for (int day : byDay) days = Math.min(days, RecurrenceUtils.daysBetweenWeekdays(day, instance.getDayOfWeek()));
          instance = instance.plusDays(days);
        }
      } else {
        DebugUtils.assertWithMessage(rrule.contains("DAILY"), "%s", timeToDef);

        DebugUtils.assertWithMessage(!rrule.contains("YEARLY"), "%s", timeToDef);
        DebugUtils.assertWithMessage(!rrule.contains("MONTHLY"), "%s", timeToDef);
        DebugUtils.assertWithMessage(!rrule.contains("WEEKLY"), "%s", timeToDef);
      }
    } else { /* set sod/midnight */
      // When the start is not advanced, the anchor's full date and time are used instead.
      instance = RecurrenceUtils.toDateTimeWithDate(startTs, anchor);
    }

    // For an advanced start with a COUNT, the count is removed from the rule and hitlimit becomes
    // -1, so the loop never stops on the count. Instead, the branch after now walks the remaining
    // rruleCount occurrences itself.
    long hitlimit = rruleCount;
    if (upcomingInstance && rruleCount != 0) {
      // NOTE: for TimeToDef based sessions, count is not and cannot be respected 100% correct. Just a convenience.
      rrule = RecurrenceUtils.removeRruleCount(rrule);
      hitlimit = -1;
    } else if (cycle > 0) {
      /**
       * continue from an arbitrary spot in the cycle.
       * NOTE: for TimeToDef based sessions, count is not and cannot be respected 100% correct. Just a convenience.
       */
      final long interval = RecurrenceUtils.getRruleInterval(rrule);
      // Steps back cycle times interval units from the cached instance. For example, cycle 3 with
      // interval 2 on a YEARLY rule puts the marker 6 years before ts.
      final int num = (int) (cycle * interval);
      if (rrule.contains("YEARLY")) {  // todo test
        time.setMarker(new DateTime(ts).minusYears(num).getMillis());
      } else if (rrule.contains("MONTHLY")) {  // todo test
        time.setMarker(new DateTime(ts).minusMonths(num).getMillis());
      } else if (rrule.contains("WEEKLY")) {
        DebugUtils.logCrashFormat("todo: dow support. %s", timeToDef);
      } else {

        DebugUtils.assertWithMessage(rrule.contains("DAILY"), "%s", timeToDef);
      }
    }
    // The iterable is built with the computed instance as dtstart, in the device's default time
    // zone.
    final com.google.ical.compat.jodatime.DateTimeIterable rec =
        com.google.ical.compat.jodatime.DateTimeIteratorFactory.createDateTimeIterable("RRULE:" + rrule, /* dtstart */ instance, DateTimeZone.getDefault(), false);

    int iterations = 0;
    com.google.ical.compat.jodatime.DateTimeIterator i = rec.iterator();
    // The timer is set to the start instance and starting position before the first occurrence is
    // read.
    time.setOffsetAndPosition(instance, pos);

    for (; i.hasNext(); ) {
      DateTime next = i.next();

      // todo: end and hitlimit in the same rule. ugh.
      // todo for any but unlimited count, logic isn't perfect - when reaching end of limit early, the DateTime/Lib needs to peek instead
      if (hitlimit > 0 && (targetTs != -2 && next.isAfter(targetTs) || hitlimit < time.getPosition() + 1)) {
        time.setEndTime(time.getElapsed().getMillis());
        return;
      }

      // Only a start that is not advanced moves the position on each occurrence.
      if (!upcomingInstance) time.advance();

      time.setOffset(next);

      if (next.isAfter(now)) { // first instance after now reached
        // Here the COUNT was stripped, so the walk continues to the last counted occurrence, and
        // the end time becomes that occurrence. For example, with rruleCount 5, position 2 and
        // StartCountAtZero false, hit starts at 3, and the loop consumes two more occurrences
        // before stopping at 5.
        if (hitlimit < 0) {
          if (rruleCount > 0) {
            final boolean incompat_xxx_todo = hitcount_preincrementstarts == false;

            long hit = time.getPosition();


            if (incompat_xxx_todo) hit++; // didnt start at 0! aka "this is go 1st hit day"
            for (; hit < rruleCount && i.hasNext(); hit++) {
              next = i.next();
            }
          }

          time.setEndTime(next.getMillis());
        } else if (hitlimit != 0 && hitlimit < 1000 && time.getEndTime() == 33000000000000l/* a default new sentinel */) {
          for (; i.hasNext(); ) {
            if (iterations++ > tooMuch) {
              next = new DateTime(33000000000000l);
              break;
            } else {
              next = i.next();
            }
          }

          time.setEndTime(next.getMillis());
        }
        return;
      }
      // The check runs before the counter increments, so it first fires with iterations equal to
      // 2501. It measures the span from the start to the current offset in years, then months,
      // then days. The first unit above the cap picks the rescue method, and breaking out of the
      // label skips the rest. If none qualifies, it only logs.
      if (iterations > tooMuch) {
        // WATCHDOG hit. we can only guess now.
        // we need to find something right now.

        rescuer:
        {
          {
            final org.joda.time.Years yearish = org.joda.time.Years.yearsBetween(instance, time.getElapsed());
            if (yearish.getYears() > tooMuch) {
              rescueYears(yearish.getYears(), iterations, anchor, now, instance, time, timeToDef);
              break rescuer;
            }
          }
          {
            final org.joda.time.Months monthish = org.joda.time.Months.monthsBetween(instance, time.getElapsed());
            if (monthish.getMonths() > tooMuch) {
              rescueMonths(monthish.getMonths(), iterations, anchor, now, instance, time, timeToDef);
              break rescuer;
            }
          }
          {
            final Days dayish = Days.daysBetween(instance, time.getElapsed());
            if (dayish.getDays() > tooMuch) {
              rescueDays(dayish.getDays(), iterations, anchor, now, instance, time, timeToDef);
              break rescuer;
            }
          }

          DebugUtils.logCrashFormat("watchdog caught iteration#%s: ever here? %s  after (%s)", iterations, timeToDef, now);
        }
        return;
      }
      iterations++;
    }
    // The rule ran out without any occurrence after now, so the end time becomes the last offset
    // reached.
    time.setEndTime(time.getElapsed().getMillis());
  }

  /**
   * This is only reached from the watchdog, with iterations equal to 2501 and a span above 2500,
   * so the estimated step reducedElapsed is at least 1. The method takes today at the anchor time,
   * or tomorrow if that has passed, then rounds up to a whole step. For example, a step of 7 and
   * elapsed 3000 gives remainder 4. mod is then 3, so 3 days are added, and the position is 3000 /
   * 7 = 428. A remainder of 0 adds nothing.
   */
  private static void rescueDays(long rawreducedElapsed, int iterations, PB.DateTimePartialOrBuilder anchor, long s_now, org.joda.time.ReadableInstant sInstance, ProgressTimer s_time, PB.TimeToDefOrBuilder timeToDef) {
    final long reducedElapsed = rawreducedElapsed / iterations;

    DateTime next = new DateTime(s_now);
    next = next.withHourOfDay(anchor.getHourOfDay());
    next = next.withMinuteOfHour(anchor.getMinuteOfHour());
    next = next.withSecondOfMinute(anchor.getSecondOfMinute());
    next = next.withMillisOfSecond(0);
    if (next.isBefore(s_now)) {
      next = next.plusDays(1);
    }
    final int elapsed = Days.daysBetween(sInstance, next).getDays();
    if (reducedElapsed > 1) {
      long mod = elapsed % reducedElapsed;
      mod = (reducedElapsed - mod) % reducedElapsed; // i dont want 0 box remainders. otherwise this is a algebraic identity
      next = next.plusDays((int) mod);
      DebugUtils.logCrashFormat("todo - test.. %s, %s, %s, ==> %s", s_time, elapsed, timeToDef, next);
    }
    s_time.setOffsetAndPosition(next, elapsed / reducedElapsed);
  }

  /**
   * This is the monthly counterpart of rescueDays. It also applies the anchor's day of month, and
   * its month when both are present, before stepping one month past now and rounding up to a
   * multiple of the estimated step.
   */
  private static void rescueMonths(long rawreducedElapsed, int iterations, PB.DateTimePartialOrBuilder anchor, long s_now, org.joda.time.ReadableInstant sInstance, ProgressTimer s_time, PB.TimeToDefOrBuilder timeToDef) {
    final long reducedElapsed = rawreducedElapsed / iterations;
    DateTime next = new DateTime(s_now);
    next = next.withHourOfDay(anchor.getHourOfDay());
    next = next.withMinuteOfHour(anchor.getMinuteOfHour());
    next = next.withSecondOfMinute(anchor.getSecondOfMinute());
    next = next.withMillisOfSecond(0);
    if (anchor.hasDayOfMonth()) {
      next = next.withDayOfMonth(anchor.getDayOfMonth());
      if (anchor.hasMonthOfYear()) {
        DebugUtils.logCrashFormat("this method is just guesses. what to do? If I crash here it means I have an example to test.. %s, %s", timeToDef, sInstance);
        next = next.withMonthOfYear(anchor.getMonthOfYear());
      }
    }
    if (next.isBefore(s_now)) {
      next = next.plusMonths(1);
    }
    final int elapsed = org.joda.time.Months.monthsBetween(sInstance, next).getMonths();
    if (reducedElapsed > 1) {
      long mod = elapsed % reducedElapsed;
      mod = (reducedElapsed - mod) % reducedElapsed; // i dont want 0 remainders. otherwise this is a algebraic identity
      next = next.plusMonths((int) mod);
      DebugUtils.logCrashFormat("todo - test.. %s, %s, %s, ==> %s", s_time, elapsed, timeToDef, next);
    }
    s_time.setOffsetAndPosition(next, elapsed / reducedElapsed);
  }

  /**
   * This is the yearly counterpart, using the anchor's day and month if set. It moves one year
   * ahead if the result is before now, then rounds the year difference up to a multiple of the
   * estimated step.
   */
  private static void rescueYears(long rawreducedElapsed, int iterations, PB.DateTimePartialOrBuilder anchor, long s_now, org.joda.time.ReadableInstant sInstance, ProgressTimer s_time, PB.TimeToDefOrBuilder timeToDef) {
    final long reducedElapsed = rawreducedElapsed / iterations;
    DateTime next = new DateTime(s_now);
    next = next.withHourOfDay(anchor.getHourOfDay());
    next = next.withMinuteOfHour(anchor.getMinuteOfHour());
    next = next.withSecondOfMinute(anchor.getSecondOfMinute());
    next = next.withMillisOfSecond(0);
    if (anchor.hasDayOfMonth()) {
      next = next.withDayOfMonth(anchor.getDayOfMonth());
      if (anchor.hasMonthOfYear()) {
        next = next.withMonthOfYear(anchor.getMonthOfYear());
      }
    }
    if (next.isBefore(s_now)) {
      next = next.plusYears(1);
    }
    final int elapsed = org.joda.time.Years.yearsBetween(sInstance, next).getYears();
    if (reducedElapsed > 1) {
      long mod = elapsed % reducedElapsed;
      mod = (reducedElapsed - mod) % reducedElapsed; // i dont want 0 remainders. otherwise this is a algebraic identity
      next = next.plusYears((int) mod);
      DebugUtils.logCrashFormat("todo - test.. %s, %s, %s, ==> %s", s_time, elapsed, timeToDef, next);
    }
    s_time.setOffsetAndPosition(next, elapsed / reducedElapsed);
  }

  public ProgressTimer getCachedMutableIteration() {
    return mCachedNearDueIteration;
  }

  /**
   * The cached instant is overlaid with the user-selected date fields, and seconds and millis are
   * zeroed unless the user set them. Without both an hour and a minute, the time rounds up to the
   * top of the next hour, for example 14:37 to 15:00. That hour and minute are then written back
   * into the user builder, so later calls reuse them.
   */
  public void restoreOrSetDefaultHM_setCache(long now) {
    // then from UserSelectedDateTime
    final org.joda.time.ReadableDateTime build = mCachedNearDueIteration.getElapsed();
    final org.joda.time.MutableDateTime final_next = new org.joda.time.MutableDateTime();

    if (build.getMillis() == -1) {
      final_next.setMillis(System.currentTimeMillis());
    } else {
      final_next.setMillis(build);
    }

    final PB.DateTimePartial.Builder user = getUserSelectedDateTimeBuilder();
    if (user.hasYear()) {
      final_next.setYear(user.getYear());
    }
    if (user.hasMonthOfYear()) {
      final_next.setMonthOfYear(user.getMonthOfYear());
    }
    if (user.hasDayOfMonth()) {
      final_next.setDayOfMonth(user.getDayOfMonth());
    }

    // don't want anything to mess with secs/millis
    if (user.hasSecondOfMinute()) {
      final_next.setSecondOfMinute(user.getSecondOfMinute());
    } else {
      final_next.setSecondOfMinute(0);
    }
    if (user.hasMillisecondsOfOneSecond()) {
      final_next.setMillisOfSecond(user.getMillisecondsOfOneSecond());
    } else {
      final_next.setMillisOfSecond(0);
    }

    if (user.hasHourOfDay() && user.hasMinuteOfHour()) {
      final_next.setHourOfDay(user.getHourOfDay());
      final_next.setMinuteOfHour(user.getMinuteOfHour());
    } else {
      final_next.addHours(1);
      final_next.setMinuteOfHour(0);
      final_next.setSecondOfMinute(0);
      final_next.setMillisOfSecond(0);
      user.setHourOfDay(final_next.getHourOfDay()).setMinuteOfHour(final_next.getMinuteOfHour());
    }

    mCachedNearDueIteration.setOffsetAndPosition(final_next, now);
  }

  /**
   * Edit session time falls through to the code after the switch, and so does activate in
   * all_mode. Activate otherwise returns 2, after sending an activation UxCall when ux is set.
   * Start another always returns -2. All other items go to the superclass.
   */
  @Override
  protected int onMenuActionClicked(Context ctx, MenuItem action, SessionWrapper clean, SessionModel pb, int menuItemIndex, long timerForBar, boolean has_alarms, boolean ux, boolean all_mode) {
    switch (action.getItemId()) {
      case R.id.menu_sop_edit_session_time:
        break;
      case R.id.menu_sop_activate:
        if (all_mode) break;
        if (ux) {
          UXReceiver.sendUxCall(ctx,
              pb.onActivate_GenerateUxCall(clean == null ? new MockSession() : clean, timerForBar));
        }
        return 2;
      case R.id.menu_sop_start_another:
        if (all_mode) return -2;
        if (ux) {
          DebugUtils.logCrashFormat("relevant only in PBKEY_INTERVAL");
        }
        return -2;
      default:
        return super.onMenuActionClicked(ctx, action, clean, pb, menuItemIndex, timerForBar, has_alarms, ux, all_mode);
    }
    // edit session time
    if (!all_mode) {
      if (ux) {
        final PBL.UxCall.Builder call = PBL.UxCall.newBuilder();
        call.setUserAction(15);
        call.setPbKey(pb.getPbKey());
        call.setBaseSessionPbKey(pb.getPbKey());
        call.setSessionId(-1L);
        final PBL.SessionCapsule.Builder capsule = PBL.SessionCapsule.newBuilder();
        capsule.setInterval(pb.getSessionTimeDef().getDurationByFields().getMilliseconds());
        call.setSessionCapsule(capsule);
        call.setTimestamp(0L);
        UXReceiver.sendUxCall(ctx, call.build());
      }
      return 2;
    }
    return super.onMenuActionClicked(ctx, action, clean, pb, menuItemIndex, timerForBar, has_alarms, ux, all_mode);
  }

  @Override
  final public PBL.SessionCapsule generateResumeCapsule(SessionWrapper clean, long timerForBar) {
    DebugUtils.logCrashFormat("only Interval & PBKEY_STOPWATCH have impl for resume. %s", clean);
    return null;
  }

  @Override
  public void doUpdateVariablesOnDismissOrSnooze(SessionWrapper clean, long timerForBar, int userAction) {
    if ((clean.getStartTime2() + 2 * 60 * 60000L) < System.currentTimeMillis())
      RatingDialog.recordLaunch();

    // overdue. change now() under my feet, or rapidly multiple times within the same 10 ms, and
    // you could fire off this assertion.

    if (clean.hasActiveRepeat()) {
      DebugUtils.assertWithMessage(clean.getDueTime() >= System.currentTimeMillis(), "need to update");
      DebugUtils.assertWithMessage(clean.getStartTime2() <= System.currentTimeMillis(), "need to update");
      DebugUtils.assertWithMessage(clean.getMidDue() >= System.currentTimeMillis(), "need to update");
      SessionDatabase.getInstance().updateSession(clean, System.currentTimeMillis());
    } else {
      // normal expiration
      if (clean.getState() == 46) {
        DebugUtils.assertWithMessage(clean.getExpiration() <= System.currentTimeMillis(), "repeating not expired! %s", clean);
      }
      // sometimes 'already complete' is ok too. but where?
      DebugUtils.assertWithMessage(clean.getState() != 12, "Already complete ok...? %s", clean);
      clean.setStateInternal(12, timerForBar, true, true);
    }

    SessionUtil.sendSessionMessage(270, null, 0);
    Log.v(TAG, "finish#dismiss");
  }

  @Override
  public void calcSetSwVarsForActivation_FromUX(SessionWrapper clean, PBL.UxCall uxCall) {
    clean.loadCapsule(uxCall.getSessionCapsuleOrBuilder());
  }

  /**
   * Does a dry run with targetTs -2 on a new timer. A ParseException is logged, and the method
   * continues with the timer's reset state.
   */
  @Override
  public void calcSetVarsForActivation_OnStartSet(PBL.SessionCapsule.Builder capsule, long now) {
    final ProgressTimer dry_elapsed = new ProgressTimer(-1, -1);

    try {
      SessionPbBase_DateTime.this.calcTimeTo(dry_elapsed, now, -2);
    } catch (ParseException e1) {
      e1.printStackTrace();
      DebugUtils.logCrashFormat("%s, %s", capsule, getSessionTimeDef());
    }


    // An expired dry run fills the capsule using the end time and the sentinel, and switches the
    // session type to st_from_time. Otherwise the capsule carries the elapsed time, end time and
    // position, and the type is st_to_time.
    if (dry_elapsed.isExpired()) {
      SessionWrapper.fillCapsuleTimes(capsule, now, dry_elapsed.getEndTime(),
          dry_elapsed.getEndTime(),
          0, 0,
          33000000000000l /* see calcTimeTo */,
          0);
      capsule.setChangeTo("st_from_time");
    } else {
      SessionWrapper.fillCapsuleTimes(capsule, now, 0, now, 0, dry_elapsed.getElapsed().getMillis(), dry_elapsed.getEndTime(), dry_elapsed.getPosition());
      capsule.setChangeTo("st_to_time");
    }
  }

  @Override
  final public PBL.UxCall onActivate_GenerateUxCall(SessionWrapper clean, long creationTs) {
    final PBL.UxCall.Builder ret = PBL.UxCall.newBuilder();
    ret.setUserAction(7);
    ret.setParentSessionId(clean.getTimerId());
    ret.setSessionPb(getPbBuilt());

    clean.setCreationTs(creationTs);

    // activate is a save
    final PBL.SessionCapsule.Builder b = PBL.SessionCapsule.newBuilder();
    clean.saveCapsule(b);
    ret.setSessionCapsule(b);

    ret.setTimestamp(creationTs);
    return ret.build();
  }

  /**
   * Resetting the timer to now first means calcTimeTo_testable never starts from state left by an
   * earlier run.
   */
  public void calcTimeTo(ProgressTimer this_or_that, long now, long targetTs) throws ParseException {
    DebugUtils.assertWithMessage(targetTs > 0 || targetTs == -2, "-2 is the magic number %s", targetTs);
    final PB.TimeToDefOrBuilder timeToDef = getSessionTimeDef().getTimeToDefOrBuilder();
    this_or_that.resetTo(now);
    calcTimeTo_testable(this_or_that, timeToDef, now, targetTs);
  }

  public PB.DateTimePartial.Builder getUserSelectedDateTimeBuilder() {
    return getTimeToDefBuilder().getDateTimePartialOfStartBuilder();
  }

  public PB.TimeToDef.Builder getTimeToDefBuilder() {
    return getBuilder().getSessionTimeDefBuilder().getTimeToDefBuilder();
  }

  /**
   * The stored cycle and timestamp are what calcTimeTo_testable reads as hasInstanceTs and cycle
   * to resume mid-sequence.
   */
  protected void setCachedInstance(long cycle, long ts) {
    DebugUtils.assertWithMessage(getSessionTimeDef().hasTimeToDef(), "(%s)", getSessionTimeDef());

    getTimeToDefBuilder().setInstanceCycle(cycle).setInstanceTs(ts);
  }

  public void overrideCachedMutableDue(ProgressTimer timer) {
    mCachedNearDueIteration.copyFrom(timer);
  }

  public PB.TimeToDefOrBuilder getCachedTimeToDef() {
    return getSessionTimeDef().getTimeToDefOrBuilder();
  }

  public String getCachedRRule() {
    return getSessionTimeDef().getTimeToDef().getRRule();
  }

  public void cacheRRule(String rrule) {
    if (rrule == null)
      getTimeToDefBuilder().setRRule(RRULE_ONE_SHOT);
    else
      getTimeToDefBuilder().setRRule(rrule);
  }

  public void setStartCountAtZero(boolean startCountAtZero) {
    getTimeToDefBuilder().setStartCountAtZero(startCountAtZero);
  }

  /**
   * A FromTimeSession migrates to DateTimeSession when the target is st_to_time, or when the
   * target names neither type and its cached end time is at least v. A DateTimeSession migrates
   * the other way when the target is st_from_time, or when the target names neither type and its
   * end time is below v. The new session gets the time def, a null repetition and the cached
   * timer. Any other type is returned unchanged.
   */
  public static SessionPbBase_DateTime convertPbWTypeIfNeeded(SessionPbBase_DateTime this_or_that, long v, String targetType) {
    {
      boolean migrateRequired = false;
      if (this_or_that instanceof FromTimeSession) {
        if (!"st_from_time".equals(targetType))
          if ("st_to_time".equals(targetType))
            migrateRequired = true;
          else if (this_or_that.getCachedMutableIteration().getEndTime() >= v)
            migrateRequired = true;

        if (migrateRequired) {
          DateTimeSession out = DateTimeSession.createFromPb(this_or_that.getPbOrBuilder());
          out.cacheUserSelectedTimeDef(this_or_that.getOrCreateSessionTimeDefBuilder()); // xxx just enough state to get ux call to go far enough for a worker
          out.setRepetition(null);
          out.overrideCachedMutableDue(this_or_that.getCachedMutableIteration());
          this_or_that = out;
        }
      } else if (this_or_that instanceof DateTimeSession) {
        if (!"st_to_time".equals(targetType))
          if ("st_from_time".equals(targetType))
            migrateRequired = true;
          else if (this_or_that.getCachedMutableIteration().getEndTime() < v)
            migrateRequired = true;

        if (migrateRequired) {
          final FromTimeSession out = FromTimeSession.create(this_or_that.getPbOrBuilder());
          out.cacheUserSelectedTimeDef(this_or_that.getOrCreateSessionTimeDefBuilder()); // xxx just enough state to get ux call to go far enough for a worker
          out.setRepetition(null);
          out.overrideCachedMutableDue(this_or_that.getCachedMutableIteration());
          this_or_that = out;
        }
      }
    }
    return this_or_that;
  }


}
