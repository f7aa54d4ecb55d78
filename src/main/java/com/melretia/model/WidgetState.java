/*
 * Tracks one app widget: its definition, bound session, cached remote views and two timestamps,
 * layoutDue for the next full rebuild and nextUpdate for the next update. The definition is held
 * either as a built message or as a builder, and serialize and editBuilder swap it between the two
 * forms. scheduleLayout or setLayoutDue must set layoutDue before setNextUpdate or alignToPeriod,
 * since nextUpdate is clamped to it. run calls refresh, rebuilding once layoutDue has passed, then
 * reposts itself on the background handler for nextUpdate. refresh keeps one base layout per
 * widget type in currentViews and pushes updated clones of it.
 */
package com.melretia.model;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.ResStrings;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.appwidget.AnalogClockWidget;
import com.melretia.appwidget.BasicNoticeViews;
import com.melretia.appwidget.IconNoticeViews;
import com.melretia.appwidget.RemoteViewsUpdater;
import com.melretia.appwidget.WidgetViewBuilder;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;

/**
 * Holds an app widget's definition, session and scheduling state. When run, it refreshes the widget's
 * remote views and, while animating, reschedules itself for the next update.
 */
public class WidgetState implements Runnable
{
    private static final String TAG = WidgetState.class.getSimpleName();
    
    /**
     * Scratch values shared by WidgetViewBuilder between building the progress layout and each
     * later update.
     */
    int[] viewArgs = new int[5];
    /**
     * Clones of this are what get updated and pushed, so the actions of one update never
     * accumulate on the cached base.
     */
    RemoteViews currentViews = null; // cache contents
    private boolean disabled = false;
    /**
     * -2 means unset; hasWidgetId and hasSessionId report true only for values above 0.
     */
    private long widgetId = -2L;
    private long sessionId = -2L;
    private SessionWrapper session = null;
    private PBL.WidgetDefOrBuilder widgetDef = null;
    private long layoutDue = 0L;
    /**
     * Far-future default, so nothing is due until a schedule is set.
     */
    private long nextUpdate = 999999999999999999L;
    private int slot = -2;
    /**
     * Starts equal to slot but is changed only through setLayoutSlot; every view builder gets this
     * value, not slot.
     */
    private int layoutSlot;
    private CharSequence message;
    /**
     * Set by requestRefresh and consumed by the next refresh; while it is set, run does not repost
     * itself.
     */
    private boolean forceRefresh;

    public WidgetState(int slot)
    {
        this.slot = slot;
        this.layoutSlot = slot;
        this.widgetDef = PBL.WidgetDef.newBuilder();
    }

    public WidgetState(int slot, long widgetId, long sessionId, PBL.WidgetDefOrBuilder widgetDef)
    {
        this.slot = slot;
        this.layoutSlot = slot;
        this.widgetId = widgetId;
        this.sessionId = sessionId;
        this.widgetDef = widgetDef;
    }

    public byte[] serialize()
    {
        // The built message replaces the builder, so a later editBuilder starts from a fresh
        // builder copied from it.
        if(!(widgetDef instanceof PBL.WidgetDef))
            widgetDef = ((PBL.WidgetDef.Builder)widgetDef).build();
        return ((PBL.WidgetDef)widgetDef).toByteArray();
    }

    public WidgetState withWidgetType(int widgetType)
    {
        PBL.WidgetDef.Builder newDef;
        // The copy leaves this state's definition untouched: a builder is cloned and a built
        // message is copied into a new builder, and "smart" is the default update method.
        if(widgetDef == null)
        {
            DebugUtils.logCrashFormat("possible??");
            newDef = PBL.WidgetDef.newBuilder().setUpdateMethod("smart");
        }
        else
        {
            if(widgetDef instanceof PBL.WidgetDef.Builder)
                newDef = ((PBL.WidgetDef.Builder) widgetDef).clone();
            else
            {
                DebugUtils.assertWithMessage(widgetDef instanceof PBL.WidgetDef, "what is it?? %s", widgetDef);
                newDef = PBL.WidgetDef.newBuilder((PBL.WidgetDef) widgetDef);
            }
        }
        newDef.setWidgetType(widgetType);
        if(!newDef.hasUpdateMethod())
            newDef.setUpdateMethod("smart");
        // The new state shares slot, ids and session, but its layoutSlot resets to slot and its
        // cached views and times start from defaults.
        final WidgetState widgetState = new WidgetState(this.slot, this.widgetId,this.sessionId, newDef);
        widgetState.setSession(this.session);
        widgetState.sessionId = this.sessionId;
        return widgetState;
    }

    @Override
    public String toString()
    {
        return widgetDef.getWidgetType() + " @" + hashCode() + " \u2379" + slot
                + (session == null ? "\u222e=null" : session.debugId());
    }

    public String describeTimes(long now)
    {
        // Each time is followed by its distance from now in milliseconds.
        return "nextUpdate=" + nextUpdate + "(\ud835\udeab" + (nextUpdate-now) + ") nextUpdate="
                + layoutDue + "(\ud835\udeab" + (layoutDue-now) + ")";
    }

    public PBL.WidgetDef.Builder editBuilder(boolean flush)
    {
        // The builder is stored back, so edits through the returned builder change this state's
        // definition.
        if(!(widgetDef instanceof PBL.WidgetDef.Builder))
            widgetDef = PBL.WidgetDef.newBuilder((PBL.WidgetDef) widgetDef);
        return (PBL.WidgetDef.Builder)widgetDef;
    }

    public PBL.WidgetDefOrBuilder getWidgetDef()
    {
        return widgetDef;
    }

    public PBL.WidgetDef buildWidgetDef()
    {
        // Unlike serialize, the built result is not stored, so the builder stays in place.
        return widgetDef instanceof PBL.WidgetDef ? (PBL.WidgetDef) widgetDef
                : ((PBL.WidgetDef.Builder) widgetDef).build();
    }

    public void setWidgetDef(PBL.WidgetDef widgetDef)
    {
        this.widgetDef = widgetDef;
    }

    public int getSlot()
    {
        return slot;
    }

    public void setSlot(int slot)
    {
        this.slot = slot;
    }

    public long getWidgetId()
    {
        return widgetId;
    }

    /**
     * forces a full rebuild on the next refresh and cancels the pending scheduled run
     */

    public void requestRefresh()
    {
        forceRefresh = true;
        BackgroundHandler.cancel(this);
    }

    /**
     * Builds (or reuses the cached) remote views for the widget type and hands a fresh copy of them to the
     * updater, if one is given. The views are rebuilt when requested or when a refresh was forced.
     * @param remoteViewsUpdater - receives the updated views, may be null
     */
    public void refresh(Context context, boolean rebuild, RemoteViewsUpdater remoteViewsUpdater)
    {
        // Consumed here so a forced refresh rebuilds exactly once.
        if(forceRefresh) {
            forceRefresh = false;
            rebuild = true;
        }
        final SessionWrapper sessionWrapper = session;
        // Type 1 and the overlay's -1 fall into the progress layout when they have a real session;
        // types 4 and 5 share the analog clock layout.
        switch (widgetDef.getWidgetType())
        {
            case -1:
            case 1:
                // Only types 1 and -1 show no_alarm for a NoSession; other types go straight to
                // the progress branch.
                if (sessionWrapper instanceof NoSession)
                {
                    showMessage(context, ResStrings.getString(R.string.no_alarm), remoteViewsUpdater);
                    break;
                }
                // otherwise falls through to the progress layout
            default:
                if (sessionWrapper != null)
                {
                    final long remaining;
                    // A rebuild reads getRemainingMillis(false), an update reads getTimeToMid. The
                    // value picks the screen: 0 or more shows progress, between -1h and 0 (e.g.
                    // -30 min) shows past_due, and -1h or less (e.g. -2 h) shows no_alarm.
                    if(rebuild)
                        remaining = sessionWrapper.getRemainingMillis(false);
                    else
                        remaining = sessionWrapper.getTimeToMid();
                    if (remaining >= 0L)
                    {
                        // The layout is rebuilt when asked, when nothing is cached, or when the
                        // cache holds another layout, such as a message notice.
                        if (rebuild || currentViews == null || currentViews.getLayoutId() != R.layout.aw_generic_progress)
                        {
                            currentViews = WidgetViewBuilder.buildProgressViews(context, this, sessionWrapper, viewArgs, layoutSlot);
                            DebugUtils.assertWithMessage(layoutDue != 0L, "must set nextLayout.. %s", this);
                        }
                        final RemoteViews remoteViews = currentViews.clone();
                        WidgetViewBuilder.updateWidget(context, remoteViews, this, sessionWrapper, viewArgs);
                        if (remoteViewsUpdater != null)
                            remoteViewsUpdater.apply(remoteViews);
                    }
                    else if (remaining > -3600000L)
                        showMessage(context, ResStrings.getString(R.string.past_due), remoteViewsUpdater);
                    else
                        showMessage(context, ResStrings.getString(R.string.no_alarm), remoteViewsUpdater);
                }
                else
                    showMessage(context, ResStrings.getString(R.string.loading), remoteViewsUpdater);
                break;
            case 3:
            {
                // The session is passed as is, even when null.
                if (rebuild || currentViews == null || currentViews.getLayoutId() != R.layout.aw_notice)
                {
                    currentViews = BasicNoticeViews.buildNoticeViews(context, this, sessionWrapper, layoutSlot);
                    DebugUtils.assertWithMessage(layoutDue != 0L, "must set nextLayout.. %s", this);
                }
                RemoteViews remoteViews = currentViews.clone();
                BasicNoticeViews.pushUpdate(context, remoteViews, this);
                if (remoteViewsUpdater != null)
                    remoteViewsUpdater.apply(remoteViews);
                break;
            }
            case 4:
            case 5:
            {
                if (rebuild || currentViews == null || currentViews.getLayoutId() != R.layout.aw_analog_clock)
                {
                    currentViews = AnalogClockWidget.buildRemoteViews(context, this, sessionWrapper, layoutSlot);
                    DebugUtils.assertWithMessage(layoutDue != 0L, "must set nextLayout.. %s", this);
                }
                RemoteViews remoteViews = currentViews.clone();
                AnalogClockWidget.updateWidget(context, remoteViews, sessionWrapper, this);
                if (remoteViewsUpdater != null)
                    remoteViewsUpdater.apply(remoteViews);
                break;
            }
        }
    }

    public int getWidgetType2()
    {
        return getWidgetDef().getWidgetType();
    }

    private void showMessage(Context context, String message, RemoteViewsUpdater updater)
    {
        this.message = message;
        // Any cached aw_notice view is reused, including one built by the type 3 branch.
        if(currentViews == null || currentViews.getLayoutId() != R.layout.aw_notice)
            currentViews = IconNoticeViews.buildIconNoticeViews(context, this, layoutSlot);
        // Message screens push the next update one hour (3,600,000 ms) out; delayUpdate, unlike
        // setNextUpdate, is not clamped to layoutDue.
        delayUpdate(60L * 60L * 1000L);
        RemoteViews warning = currentViews.clone();
        IconNoticeViews.updateNoticeWarning(warning, this);
        DebugUtils.assertWithMessage(warning.getLayoutId() == currentViews.getLayoutId(), "%d!=%d", warning.getLayoutId(), currentViews.getLayoutId());
        if (updater != null)
            updater.apply(warning);
    }

    public int sessionStateOf(SessionWrapper sessionWrapper)
    {
        // Returns -1 for no session, otherwise the session's progress percent.
        return sessionWrapper == null ? -1 : sessionWrapper.getProgressPercent();
    }

    public View applyViews(Context context, FrameLayout layout, RemoteViews views)
    {
        DebugUtils.assertCondition(views != null);
        return views.apply(context, layout);
    }
    
    public long getNextUpdate()
    {
        return nextUpdate;
    }

    public void delayUpdate(long delay)
    {
        nextUpdate = System.currentTimeMillis()+delay;
    }

    public void setNextUpdate(long nextUpdate)
    {
        DebugUtils.assertCondition(nextUpdate != 0L);
        DebugUtils.assertWithMessage(layoutDue != 0L, "must call schedLayout prior to this. %s", toString());
        // Clamped so a rebuild is not skipped: asking for now+60 s with layoutDue at now+10 s
        // gives now+10 s.
        this.nextUpdate = Math.min(nextUpdate, this.layoutDue);
    }

    public long getLayoutDue()
    {
        return layoutDue;
    }

    public void setLayoutDue(long layoutDue)
    {
        final long now = System.currentTimeMillis();
        // A due time at or before now is replaced by the far-future value, so no rebuild gets
        // scheduled in the past.
        if(layoutDue > now)
            this.layoutDue = layoutDue;
        else
            this.layoutDue = 33000000000000L;
    }

    @Override
    public void run()
    {
        final long timeNow = System.currentTimeMillis();
        if(!disabled)
        {
            // A full rebuild happens only once layoutDue is reached; otherwise the cached layout
            // is only updated.
            refresh(CdApplication.appContext, timeNow >= layoutDue, null);
            // Reschedules only while screenOn and not forced; a forced refresh waits for an
            // explicit trigger.
            if (DebugUtils.screenOn && !forceRefresh && nextUpdate != 0L)
            {
                // The assertion allows nextUpdate to lie up to 500,000 ms in the past.
                DebugUtils.assertWithMessage(nextUpdate + 500000L >= timeNow, "invalid update: %d+500K < %d  that's%dms ago. %s",
                        nextUpdate, timeNow, timeNow - nextUpdate, this);
                // The delay is taken from a fresh clock read, so the time spent in refresh is not
                // added.
                BackgroundHandler.postCheckedWithDelay(this, nextUpdate - System.currentTimeMillis(), true);
            }
        }
    }

    public CharSequence getMessage()
    {
        return message;
    }

    public SessionWrapper getSession()
    {
        return session;
    }

    public void setSession(SessionWrapper session)
    {
        SessionWrapper.checkSession(session);
        this.session = session;
    }

    public boolean hasWidgetId()
    {
        return widgetId > 0L;
    }

    public boolean hasSessionId()
    {
        return sessionId > 0L;
    }

    public long getSessionId()
    {
        return sessionId;
    }

    /**
     * The stored pb key lock (column spbkl), as loaded; a new widget has none.
     */
    public long getSpbKeyLock()
    {
        // The value returned is widgetId, so it is above 0 exactly when hasWidgetId is true.
        return widgetId;
    }

    public void setLayoutSlot(int slot)
    {
        this.layoutSlot = slot;
    }

    public void alignToPeriod(long timeLeft, long due, long period)
    {
        // The update is set where the remaining time is a multiple of period. With due=1000 and
        // period=100: timeLeft=250 gives now=750 and next 800 (200 left); timeLeft=-250 gives
        // now=1250 and next 1300 (300 overdue). An exact multiple overdue moves a full period
        // ahead.
        final long now = due - timeLeft;
        if(due > now)
            setNextUpdate((due-now)%period+now);
        else
            setNextUpdate(now+period-((now-due)%period));
        DebugUtils.assertWithMessage(nextUpdate >= now, "%d<%d (diff=%d) due=%d", nextUpdate, now, nextUpdate - now, due);
        DebugUtils.assertWithMessage(nextUpdate-now < 5L*period, "%d-%d>5 [lsd] (diff=%d) .. timeLeft=%d", nextUpdate, now, (nextUpdate-now), timeLeft);
    }

    public void scheduleLayout(long timeLeft, long due)
    {
        final long now = System.currentTimeMillis();
        if(timeLeft >= 0L)
        {
            DebugUtils.assertWithMessage(due >= now, "timeLeft=%s, future due in the past?? due=%s < now=%s  (diff=%s)", timeLeft, due, now, due-now);
            // Before due, the rebuild is set where the next band starts: e.g. timeLeft of 2 h
            // (7,200,000 ≥ 3,599,000) gives due-3,599,000, just inside the last hour.
            if(timeLeft > 2400L*3600000L) // more than 100d away
                this.layoutDue = due-2400L*3600000L;
            else if(timeLeft > 240L*3600000L) // (10d, 100d]
                this.layoutDue = due-240L*3600000L;
            else if(timeLeft >= 86340000L) // [1d-1min, 10d]
                this.layoutDue = due+60L*1000L - 24L*3600000L;
            else if(timeLeft >= 3599000L) // [1h-1s, 1d-1min) detailed layout on last hour
                this.layoutDue = due+1000L-3600000L;
            else if(due >= now)
                this.layoutDue = due; // lay out when we hit zero
            else
                this.layoutDue = now + 60L*1000L; // lay out in one minute
        }
        else
        {
            // After due, the rebuild is set at the next overdue band; e.g. 30 min overdue gives
            // due+3,599,000, when it becomes about an hour overdue.
            if(-timeLeft < 3599000L) // less than 1h-1s overdue
                this.layoutDue = due + 3600000L-1000L;
            else if(-timeLeft < 86340000L) // less than 1d-1min overdue
                this.layoutDue = due + 24L*3600000L-60L*1000L;
            else if(-timeLeft < 240L*3600000L) // less than 10d overdue
                this.layoutDue = due+240L*3600000L;
            else if(-timeLeft < 2400L*3600000L) // less than 100d overdue
                this.layoutDue = due+2400L*3600000L;
            else
                this.layoutDue = 33000000000000L;
        }
        DebugUtils.assertWithMessage(this.layoutDue > now, "timeLeft=%s, nextLayout=%s, due=%s, now=%s", timeLeft, layoutDue, due, now);
    }

    public void setDisabled(boolean disable)
    {
        // While disabled, run neither refreshes nor reposts; refresh called directly still works.
        this.disabled = disable;
    }
}
