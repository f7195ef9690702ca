package com.calvetix.callrecorder.Fragment;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvetix.R;
import com.calvetix.callrecorder.AppTest;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.model.Call;
import com.calvetix.callrecorder.utils.CallDatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The call lists, search, play screen, bottom sheet, history and selection mode, run from MainActivity. */
@Config(qualifiers = "w360dp-h1000dp")
public class CallListTest extends AppTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private MainActivity activity;
    private final long now = System.currentTimeMillis();

    @Test
    public void tabsGroupCallsByDayWithTodayFirst() throws Exception {
        storeCall("555", 1, now);
        storeCall("777", 2, now - 1000);
        storeCall("999", 1, now - 2 * DAY);
        String old = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(new Date(now - 2 * DAY));
        activity = startMain();
        assertEquals(asList("Today", "555", "777", old, "999"), rows(tab(0)));
        assertEquals(asList("Today", "555", old, "999"), rows(tab(1)));
        assertEquals(asList("Today", "777"), rows(tab(2)));
        assertEquals(asList("No favourite recordings"), rows(tab(3)));
    }

    @Test
    public void pullToRefreshShowsNewCalls() throws Exception {
        storeCall("555", 1, now - 1000);
        activity = startMain();
        assertEquals(asList("No outgoing call recordings"), rows(tab(2)));
        View all = tab(0);
        storeCall("777", 2, now);
        assertEquals(asList("Today", "555"), rows(all));
        SwipeRefreshLayout refresh = all.findViewById(R.id.refresh_layout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        idle(500);
        assertEquals(asList("Today", "777", "555"), rows(all));
        assertEquals(asList("Today", "777"), rows(tab(2)));
        // A second pull before the first load is shown: the list still ends loading.
        all = tab(0);
        refresh = all.findViewById(R.id.refresh_layout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        idle(500);
        assertFalse(refresh.isRefreshing());
        assertEquals(asList("Today", "777", "555"), rows(all));
    }

    @Test
    public void searchByPartOfNumberAndDeleteSelected() throws Exception {
        storeCall("5551234", 1, now);
        storeCall("5559999", 2, now - 1000);
        storeCall("777", 1, now - 2000);
        activity = startMain();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        idle(500);
        assertTrue(current() instanceof SearchFragment);
        search("555");
        assertEquals(asList("Today", "5551234", "5559999"), rows(screen()));
        search("12");
        assertEquals(asList("Today", "5551234"), rows(screen()));
        search("000");
        assertEquals(asList("No recordings found"), rows(screen()));
        search("555");
        row(screen(), 0).performLongClick();
        idle(100);
        assertEquals("1", mode().getTitle());
        action(R.id.action_select_all);
        assertEquals("2", mode().getTitle());
        action(R.id.action_delete);
        answer(null);
        assertEquals(asList("No recordings found"), rows(screen()));
        assertEquals(1, db().getAllCalls().size());
        assertEquals("777", db().getAllCalls().get(0).getPhoneNumber());
    }

    @Test
    public void playScreenPlaysPausesSeeksAndStepsThroughTheNumbersCalls() throws Exception {
        Call a = storeCall("555", 1, now), b = storeCall("555", 2, now - 1000), c = storeCall("555", 1, now - 2000);
        storeCall("777", 1, now - 3000);
        media(a, 3000);
        media(b, 6000);
        media(c, 9000);
        activity = startMain();
        View list = tab(0);
        assertEquals(4, texts(list, R.id.text_new).size());
        row(list, 1).performClick();
        idle(100);
        View play = screen();
        assertTrue(current() instanceof FragmentPlayRecord);
        assertEquals(asList("555", "555", "555"), texts(play, R.id.text_phone_number));
        assertEquals(asList("555", "0:06"), texts(play, R.id.text_people_name, R.id.text_duration).subList(0, 2));
        assertEquals(asList("1", "3"), texts(play, R.id.text_position));
        assertEquals(2, texts(play, R.id.text_new).size());
        idle(2500);
        assertEquals("0:02", text(play, R.id.text_current_duration));
        play.findViewById(R.id.btn_play_pause).performClick();
        idle(2000);
        assertEquals("0:02", text(play, R.id.text_current_duration));
        SeekBar seekBar = play.findViewById(R.id.seek_bar_duration);
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("0:03", text(play, R.id.text_current_duration));
        play.findViewById(R.id.btn_play_pause).performClick();
        idle(1500);
        assertEquals("0:04", text(play, R.id.text_current_duration));
        play.findViewById(R.id.btn_next).performClick();
        idle(100);
        assertEquals("0:09", text(play, R.id.text_duration));
        assertEquals(asList("1", "2"), texts(play, R.id.text_position));
        assertEquals(1, texts(play, R.id.text_new).size());
        play.findViewById(R.id.btn_next).performClick();
        play.findViewById(R.id.btn_pre).performClick();
        play.findViewById(R.id.btn_pre).performClick();
        play.findViewById(R.id.btn_pre).performClick();
        idle(100);
        assertEquals("0:03", text(play, R.id.text_duration));
        assertEquals(asList("2", "3"), texts(play, R.id.text_position));
        assertEquals(0, texts(play, R.id.text_new).size());
        play.findViewById(R.id.btn_back).performClick();
        idle(500);
        assertEquals(asList("NEW"), texts(tab(0), R.id.text_new));
    }

    @Test
    public void bottomSheetFavouriteNoteAndDetail() throws Exception {
        Call call = storeCall("555", 1, now);
        activity = startMain();
        Dialog sheet = more(tab(0), 0);
        assertEquals(asList("555", "Add to favourites"), texts(sheet.getWindow().getDecorView(), R.id.text_people_name, R.id.text_fav));
        tap(sheet, R.id.action_add_to_fav);
        assertEquals("Add to favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(db().getCallById(call.getId()).isFavorite());
        View favourites = tab(3);
        assertEquals(asList("Today", "555"), rows(favourites));
        Dialog again = more(favourites, 0);
        assertEquals("Remove from favourites", text(again.getWindow().getDecorView(), R.id.text_fav));
        tap(again, R.id.action_add_to_fav);
        assertEquals(asList("No favourite recordings"), rows(favourites));
        View all = tab(0);
        tap(more(all, 0), R.id.action_edit);
        answer("call back");
        assertEquals(asList("call back"), texts(all, R.id.text_note));
        assertEquals("call back", db().getCallById(call.getId()).getNote());
        assertEquals(asList("call back"), texts(tab(1), R.id.text_note));
        tap(more(all, 0), R.id.action_detail);
        String detail = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
        assertTrue(detail, detail.startsWith("Number: 555\nTime: ") && detail.endsWith("Duration: 0:05\nFile: " + call.getFilePath()));
    }

    @Test
    public void bottomSheetRenamesPlaceholderNumber() throws Exception {
        Call call = storeCall("Incoming", 1, now);
        activity = startMain();
        View all = tab(0);
        Dialog sheet = more(all, 0);
        assertEquals(View.GONE, sheet.findViewById(R.id.action_call).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.action_history).getVisibility());
        tap(sheet, R.id.action_rename);
        answer("Bob");
        assertEquals("Renamed", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Bob", "Incoming"), texts(all, R.id.text_people_name, R.id.text_phone_number));
        assertEquals("Bob", db().getCallById(call.getId()).getPeopleName());
        assertEquals(asList("Bob"), texts(tab(1), R.id.text_people_name));
    }

    @Test
    public void bottomSheetDeleteRemovesRowFileAndOtherTabsRow() throws Exception {
        Call call = storeCall("555", 1, now);
        storeCall("777", 1, now - 1000);
        activity = startMain();
        View all = tab(0);
        tap(more(all, 0), R.id.action_delete);
        answer(null);
        assertEquals("Recording deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Today", "777"), rows(all));
        assertFalse(new File(call.getFilePath()).exists());
        assertNull(db().getCallById(call.getId()));
        assertEquals(asList("Today", "777"), rows(tab(1)));
    }

    @Test
    public void bottomSheetSharesOpensWithAndCalls() throws Exception {
        Call call = storeCall("555", 1, now);
        activity = startMain();
        View all = tab(0);
        Uri uri = Uri.parse("content://com.callrecorder.procallrecorder.provider/files/" + new File(call.getFilePath()).getName());
        tap(more(all, 0), R.id.action_share);
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        tap(more(all, 0), R.id.action_open_with);
        Intent open = chosen();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri, open.getData());
        tap(more(all, 0), R.id.action_call);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:555", dial.getDataString());
        // Turned with the sheet open: the list it reported to is gone, so only the actions that
        // need no list are offered.
        more(all, 0);
        activity = rotate();
        Dialog restored = ((FragmentActionBottom) activity.getSupportFragmentManager().findFragmentByTag(FragmentActionBottom.TAG)).getDialog();
        for (int id : new int[]{R.id.action_add_to_fav, R.id.action_edit, R.id.action_delete, R.id.action_cut, R.id.action_rename}) {
            assertEquals(View.GONE, restored.findViewById(id).getVisibility());
        }
        tap(restored, R.id.action_share);
        assertEquals(uri, chosen().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void historyShowsTheNumbersCallsCallsAndDeletesSelected() throws Exception {
        storeCall("555", 1, now);
        storeCall("777", 2, now - 1000);
        storeCall("555", 2, now - 2000);
        activity = startMain();
        tap(more(tab(0), 0), R.id.action_history);
        assertTrue(current() instanceof CallHistoryFragment);
        Toolbar toolbar = screen().findViewById(R.id.toolbar);
        assertEquals("555", toolbar.getTitle());
        assertEquals(asList("Today", "555", "555"), rows(screen()));
        toolbar.getMenu().performIdentifierAction(R.id.action_call, 0);
        assertEquals("tel:555", shadowOf(activity).getNextStartedActivity().getDataString());
        row(screen(), 1).performLongClick();
        idle(100);
        action(R.id.action_select_all);
        assertEquals("2", mode().getTitle());
        action(R.id.action_delete);
        answer(null);
        assertEquals(asList("No recordings yet"), rows(screen()));
        assertEquals(1, db().getAllCalls().size());
    }

    @Test
    public void selectionModeOnMainListDeletesSelectedCalls() throws Exception {
        Call a = storeCall("555", 1, now);
        storeCall("777", 1, now - 1000);
        Call c = storeCall("999", 2, now - 2000);
        activity = startMain();
        View all = tab(0);
        row(all, 0).performLongClick();
        idle(100);
        assertEquals("1", mode().getTitle());
        action(R.id.action_select_all);
        assertEquals("3", mode().getTitle());
        row(all, 1).performClick();
        idle(100);
        assertEquals("2", mode().getTitle());
        action(R.id.action_delete);
        answer(null);
        assertNull(mode());
        assertEquals("Recording deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Today", "777"), rows(all));
        assertFalse(new File(a.getFilePath()).exists() || new File(c.getFilePath()).exists());
        assertEquals(asList("Today", "777"), rows(tab(1)));
        all = tab(0);
        row(all, 0).performLongClick();
        action(R.id.action_delete);
        answer(null);
        assertEquals(asList("No recordings yet"), rows(all));
        assertEquals(asList("No incoming call recordings"), rows(tab(1)));
        assertTrue(db().getAllCalls().isEmpty());
    }

    // ---- what the user does and sees

    private CallDatabaseHelper db() {
        return CallDatabaseHelper.getInstance(app);
    }

    private android.support.v4.app.Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private View screen() {
        return current().getView();
    }

    /** Taps a tab of the main screen and returns its list. */
    private View tab(int i) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(i).select();
        idle(500);
        return ((FragmentMain) current()).getCallListFragment(i).getView();
    }

    private void search(String text) {
        ((SearchView) screen().findViewById(R.id.search)).setQuery(text, false);
        idle(500);
    }

    private static void media(Call call, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(call.getFilePath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** Opens the bottom sheet of the n-th row. */
    private static Dialog more(View list, int n) {
        row(list, n).findViewById(R.id.btn_more).performClick();
        idle(500);
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog sheet, int id) {
        sheet.findViewById(id).performClick();
        idle(500);
    }

    /** Types the text (if any) into the latest dialog and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        }
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle(500);
    }

    /** The intent inside the chooser that was started last. */
    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private ActionMode mode() {
        return ReflectionHelpers.getField(activity, "actionMode");
    }

    private void action(int id) {
        mode().getMenu().performIdentifierAction(id, 0);
        idle(500);
    }

    /** Headers, numbers and the empty message shown in a list. */
    private static List<String> rows(View list) {
        return texts(list, R.id.section_text, R.id.text_phone_number, R.id.text_no_record);
    }

    private static View row(View list, int n) {
        return find(list, new ArrayList<>(), R.id.item_call).get(n);
    }

    private static String text(View root, int id) {
        return texts(root, id).get(0);
    }

    private static List<String> texts(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        for (View view : find(root, new ArrayList<>(), ids)) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The shown views with these ids, in screen order. */
    private static List<View> find(View view, List<View> found, int... ids) {
        if (!view.isShown()) {
            return found;
        }
        for (int id : ids) {
            if (view.getId() == id) {
                found.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), found, ids);
            }
        }
        return found;
    }
}
