/*
 * Fragment page that edits a session's fields in a list and reacts to numeric session messages
 * routed through handleSessionMessage. setSession must run before the fragment resumes; it calls
 * ensureCloneAsPb, and the edited pb is later committed in onEditReturned or saved on the
 * background handler in saveAndClose. Both then send message 265 with backTo as the page to return
 * to. refreshPage pops the back stack and then refreshes the open event editor ("ee"), the
 * operation chooser ("oc") or the list adapter, in that priority. The nested EditorButtons
 * supplies the action buttons, and its mode decides whether Ok is shown.
 */
package com.melretia.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvivio.svg.SvgButton;
import com.evvivio.svg.SvgLabelButton;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.melretia.BaseDashChild;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.SessionPage;
import com.melretia.pb.PB;
import com.melretia.presenter.R;
import com.melretia.ui.ActionButtonFactory;
import com.melretia.ui.EventEditorDialog;
import com.melretia.ui.OperationChooserDialog;
import com.melretia.ui.SessionFieldsAdapter;

import java.util.ArrayList;

public class SessionPrefsFragment extends Fragment implements SessionPage
{
    protected static final String TAG = SessionPrefsFragment.class.getSimpleName();
    /**
     * Row view from the last list click; saveAndClose clears its focus before posting the save.
     */
    View focusedView;
    SessionWrapper session = null;
    EditorButtons buttons = new EditorButtons();
    long editorId = -1L;
    private SessionFieldsAdapter adapter = null;
    /**
     * 990 means no return page was given; message 243 sets it from arg1, and onEditReturned,
     * saveAndClose and onSaveInstanceState all use 991 in its place.
     */
    private int backTo = 990;
    private ViewGroup rootView = null;
    private ListView listView = null;

    @Override
    public void handleSessionMessage(int message, Message msg, SessionWrapper sessionWrapper)
    {
        // Codes 11 and 14 both end the edit by committing, 13 saves and closes, and 255 refreshes
        // the whole page.
        switch (message)
        {
            case 11:
            case 14:
                onEditReturned();
                break;
            case 13:
                saveAndClose();
                break;
            case 25:
                buttons.refreshLayout();
                break;
            case 243:
                backTo = msg.arg1;
                DebugUtils.assertWithMessage(backTo != 990, "%s", msg);
                break;
            case 249:
                FragmentManager fm = getFragmentManager();
                Fragment fragment = fm.findFragmentByTag("ee");
                // With no event editor open, the list is invalidated so it rebinds its rows;
                // otherwise only the editor dialog is refreshed.
                if (fragment == null)
                    adapter.notifyDataSetInvalidated();
                else
                    ((EventEditorDialog) fragment).refresh();
                break;
            case 254:
                // arg1 picks one bit, e.g. arg1 = 3 gives 0x08; arg2 == 1 sets it in mode,
                // anything else clears it by masking with 0xffff ^ mask, which also drops bits
                // above 16.
                final int selectMask = 0x01 << msg.arg1;
                if (msg.arg2 == 1)
                    buttons.mode |= selectMask;
                else
                    buttons.mode &= 0xffff ^ selectMask;
                // Whatever the bit step left, mode ends as 1 here, so fillButtons will include the
                // Ok button.
                buttons.mode = 1;
                // The operation chooser is closed before message 261 is sent.
                dismissOverlay();
                SessionUtil.sendSessionMessage(261, null, 0L);
                break;
            case 255:
                refreshPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void handleMessage2(int message, Message msg)
    {

    }

    @Override
    public void setSession(SessionWrapper session)
    {
        // Precondition: at least one of the wrapper's key, its pb's key or the pb's parent key is
        // non-zero.
        DebugUtils.assertWithMessage(session.getPbKey() != 0L || session.getPb().getPbKey() != 0L || session.getPb().getParentPbKey() != 0L, "%s", session);
        this.session = session;
        // Called on every set, and again on every refreshPage, before the assertions that the
        // session is not snoozing and has a non-negative key.
        this.session.ensureCloneAsPb();
        DebugUtils.assertCondition(this.session != null);
        DebugUtils.assertWithMessage(!this.session.isSnoozing(), "need to edit the source pb. %s", this.session);
        DebugUtils.assertWithMessage(this.session.getPbKey() >= 0L, "snoozing?? %s", this.session);
    }

    @Override
    public SessionWrapper getSession()
    {
        return session;
    }

    @Override
    public boolean isSessionActive()
    {
        // Active means onCreateView has run and assigned rootView.
        return rootView != null;
    }

    /**
     * refreshes the open event editor or operation chooser, or else the list
     */
    @Override
    public void refreshPage()
    {
        // One back-stack entry is always popped first; with no session, the method logs and pops a
        // second entry instead of refreshing anything.
        getFragmentManager().popBackStack();
        if(session == null)
        {
            DebugUtils.logCrashFormat("why?");
            getFragmentManager().popBackStack();
        }
        else
        {
            DebugUtils.assertCondition(session != null);
            DebugUtils.assertCondition(adapter != null);
            DebugUtils.assertWithMessage(session.getPbKey() >= 0L, "snoozing?? %s", session);
            session.ensureCloneAsPb();
            final FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentByTag("ee");
            // Unlike message 249, this path checks the "ee" fragment's type before casting; an
            // "ee" fragment of another type leaves the chooser and adapter untouched.
            if (fragment != null)
            {
                if (fragment instanceof EventEditorDialog)
                    ((EventEditorDialog) fragment).refresh();
            }
            else if ((fragment = fm.findFragmentByTag("oc")) != null)
                ((OperationChooserDialog)fragment).refresh();
            else
                adapter.setSession(session);
        }
    }

    private void dismissOverlay()
    {
        final FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("oc");
        // dismissAllowingStateLoss lets this run even after the fragment's state has been saved.
        if (fragment != null)
            ((OperationChooserDialog) fragment).dismissAllowingStateLoss();
    }

    private void onEditReturned()
    {
        // The pb is committed before the return message is queued with the current session.
        session.commitPb();
        if(backTo == 990)
            backTo = 991;
        DebugUtils.assertWithMessage(backTo != 990, "NPE, coming back from edit on session from quick list?");
        SessionUtil.sendSessionMessageDelayed(265, backTo, 0, null, -3L, session, 0L, true);
    }

    private void saveAndClose()
    {
        if(focusedView != null)
            focusedView.clearFocus();
        // The target is fixed now, so a later message 243 cannot change where the posted save
        // sends the user.
        final int target = backTo == 990 ? 991 : backTo;
        BackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the background handler: the pb's editor-ok save runs first, an active
                // session is saved through SessionUtil, an inactive one only gets the same 265
                // message as onEditReturned, and in both cases the pending pb is cleared last.
                session.getPb().saveOpOnEditorOk();
                if (session.isActive())
                    SessionUtil.saveSession(getActivity(), session, target, true);
                else
                    SessionUtil.sendSessionMessageDelayed(265, target,
                            0, null, -3L, session, 0L, true);
                session.clearPendingPb();
            }
        });
    }

    @Override
    public int getPageId()
    {
        return R.layout.layout_session_prefs_editor;
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Starting at 0 keeps the Ok button out of the bar until message 254 sets mode.
        buttons.mode = 0;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (ViewGroup)inflater.inflate(R.layout.layout_session_prefs_editor, container, false);
        buttons.setView(rootView);
        listView = (ListView) rootView.findViewById(R.id.lvw);
        // The adapter uses the child fragment manager, so dialogs it shows are looked up in that
        // manager, not in getFragmentManager.
        adapter = new SessionFieldsAdapter(getChildFragmentManager());
        listView.setAdapter(adapter);
        listView.setSelected(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Clicks only record the row; editing is handled by the adapter's own views.
                focusedView = view;
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Buttons are attached here, once the activity exists, and detached in onDestroyView.
        buttons.attach(getActivity(), savedInstanceState);
        if(savedInstanceState != null)
        {
            Log.v(TAG, "onActivityCreated.. (TODO: get saved stuff from bundle)");
            // A restored fragment with no session asks the cache for it; onFound then sets it and
            // refreshes, while onNotFound only logs the id.
            if(session == null)
                SessionCache.restoreSession(savedInstanceState, new SessionCache.SessionCallback()
                {
                    @Override
                    public void onFound(SessionWrapper sessionWrapper)
                    {
                        setSession(sessionWrapper);
                        refreshPage();
                    }

                    @Override
                    public void onNotFound(long id)
                    {
                        DebugUtils.logCrashFormat("%s", id);
                    }
                });
            // Bundle.getInt returns 0 when the key is absent, which happens when state was saved
            // with no session.
            backTo = savedInstanceState.getInt("backto");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Without a session the page cannot refresh, since refreshPage needs both session and
        // adapter, so it logs and asks for a global refresh.
        if(session == null)
        {
            DebugUtils.logCrashFormat("abnormal condition, bailing out.. ");
            SessionUtil.notifyRefresh();
        }
        else
            refreshPage();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if(session != null)
        {
            SessionCache.saveSession(savedInstanceState, session);
            // 990 is never written, so a restored fragment always has a concrete return page.
            savedInstanceState.putInt("backto", backTo == 990 ? 991 : backTo);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(session != null)
        {
        }
        // The keyboard is hidden on every pause, with or without a session.
        SessionUtil.hideKeyboard(rootView);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        buttons.detach();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    /**
     * Button provider for the dashboard; mode > 0 adds Ok, and the session and dashMain it uses
     * are inherited from BaseDashChild.
     */
    static class EditorButtons extends BaseDashChild
    {
        SvgButton backButton = null;
        int mode = 0;
        SvgButton cancelButton = null;
        SvgButton okButton = null;
        @Override
        public void refreshLayout()
        {
            // Only checks that dashMain was set; it lays nothing out.
            DebugUtils.assertWithMessage(dashMain != null, "NPE, didn't call setDashPair");
        }

        @Override
        public boolean isRoot()
        {
            return false;
        }

        @Override
        public boolean isReady()
        {
            return false;
        }

        @Override
        public void fillButtons(ArrayList<SvgButton> buttons)
        {
            // Buttons are added in the order Ok (only when mode > 0), Cancel, Back and config; Ok,
            // Cancel and Back are created once and reused on later calls.
            if(mode > 0)
            {
                if (okButton == null)
                {
                    final PB.ActionButton actionButton = ActionButtonFactory.getButton("Ok");
                    okButton = BaseDashChild.createActionButton(session, actionButton);
                }
                buttons.add(okButton);
            }
            if (cancelButton == null)
            {
                final PB.ActionButton actionButton = ActionButtonFactory.getButton("Cancel");
                cancelButton = BaseDashChild.createActionButton(session, actionButton);
            }
            buttons.add(cancelButton);
            final SvgButton svgButton;
            if (backButton != null)
            {
                svgButton = backButton;
                // Only the reused Back button is re-bound to the current session; Ok and Cancel
                // keep the session they were created with.
                svgButton.setSession(session);
            }
            else
            {
                final PB.ActionButton actionButton = ActionButtonFactory.getButton("Back");
                svgButton = backButton = BaseDashChild.createActionButton(session, actionButton);
            }
            buttons.add(svgButton);
            // The config label button, id 11, is built anew on every call.
            final PB.ActionButton configButton = ActionButtonFactory.buildLabelButton(11, "config");
            buttons.add(new SvgLabelButton(configButton));
        }

        @Override
        public boolean hasBottomBar()
        {
            return false;
        }
    }
}
