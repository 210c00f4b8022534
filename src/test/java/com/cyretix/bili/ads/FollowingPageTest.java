/*
 * Tests the module's following-feed filter and the settings UI it adds to the ExhibitionFragment
 * toolbar. DynAllReply's getDynamicList and its static parseFrom overloads are called through
 * Framework.call on a fixed nine-item feed. The result is read back as a string of single-letter
 * item ids. Filter settings are written three ways: with FollowingFilterConfig.save, with raw
 * SharedPreferences, or by tapping through the settings dialog. Each test calls HostProcess.start
 * first, so the config reads the current Application.
 */
package com.cyretix.bili.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import com.bapis.bilibili.app.dynamic.v2.AdditionalGoods;
import com.bapis.bilibili.app.dynamic.v2.Description;
import com.bapis.bilibili.app.dynamic.v2.DynAllReply;
import com.bapis.bilibili.app.dynamic.v2.DynamicItem;
import com.bapis.bilibili.app.dynamic.v2.DynamicList;
import com.bapis.bilibili.app.dynamic.v2.Extend;
import com.bapis.bilibili.app.dynamic.v2.GoodsItem;
import com.bapis.bilibili.app.dynamic.v2.MdlDynArchive;
import com.bapis.bilibili.app.dynamic.v2.MdlDynForward;
import com.bapis.bilibili.app.dynamic.v2.Module;
import com.bapis.bilibili.app.dynamic.v2.ModuleAdditional;
import com.bapis.bilibili.app.dynamic.v2.ModuleDesc;
import com.bapis.bilibili.app.dynamic.v2.ModuleDynamic;
import com.bapis.bilibili.app.dynamic.v2.ModuleOpusSummary;
import com.bapis.bilibili.app.dynamic.v2.Paragraph;
import com.bapis.bilibili.app.dynamic.v2.TextNode;
import com.bapis.bilibili.app.dynamic.v2.TextParagraph;
import com.bapis.bilibili.app.dynamic.v2.WordNode;
import com.bilibili.bplus.following.home.ui.exhibition.ExhibitionFragment;
import com.cyretix.bili.ads.settings.FollowingFilterConfig;
import com.cyretix.bili.ads.settings.FollowingFilterConfig.Rule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.framework.Framework;

/** Jobs 7-9: the following feed filter, the toolbar's settings button and its dialog. */
@RunWith(RobolectricTestRunner.class)
public class FollowingPageTest {
    /**
     * Looked up by reflection in start() and always called through Framework.call, so the module's
     * changes to these methods apply.
     */
    private Method getDynamicList;
    private Method onCreateView;
    private LayoutInflater inflater;

    @Before
    public void start() throws Exception {
        HostProcess.start("tv.danmaku.bili");
        getDynamicList = DynAllReply.class.getDeclaredMethod("getDynamicList");
        onCreateView = ExhibitionFragment.class.getDeclaredMethod("onCreateView",
                LayoutInflater.class, ViewGroup.class, Bundle.class);
        // The inflater comes from a set-up Activity, so views created by onCreateView have an
        // Activity context.
        inflater = LayoutInflater.from(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void feedLosesExactlyTheMatchedItems() throws Throwable {
        // The two switches come first, then the keyword rule 广告 and the regex rule BV\d.
        FollowingFilterConfig.save(true, true, List.of(new Rule("广告", false), new Rule("BV\\d", true)));
        // Trace for this setting: b and c are removed by the goods switch and d by the
        // forwarded-lottery switch. f and h contain 广告, and g matches BV\d. e is kept because it
        // is not a forward, and i matches no rule.
        assertEquals("aei", filtered());
        byte[] wire = feed().toByteArray();
        int overloads = 0;
        // Runs the filter through each static parseFrom as well, so a feed parsed from bytes or a
        // stream is filtered too.
        for (Method parseFrom : DynAllReply.class.getDeclaredMethods()) {
            if (!parseFrom.getName().equals("parseFrom") || !Modifier.isStatic(parseFrom.getModifiers())) continue;
            // A byte[] overload gets the raw bytes; any other overload gets the same bytes as a
            // stream.
            Object input = parseFrom.getParameterTypes()[0] == byte[].class ? wire : new ByteArrayInputStream(wire);
            assertEquals("aei", ids(((DynAllReply) Framework.call(parseFrom, null, input)).getDynamicList()));
            overloads++;
        }
        // Exactly two overloads are expected, so adding or removing one fails the test.
        assertEquals(2, overloads);

        FollowingFilterConfig.save(false, false, List.of());
        DynAllReply reply = feed();
        // With both switches off and no rules, the very same list instance comes back, not a
        // filtered copy.
        assertSame(reply.getDynamicList(), Framework.call(getDynamicList, reply));

        // a stored rule that no longer compiles is skipped, the next one still applies
        Application app = RuntimeEnvironment.getApplication();
        // Only rules_json is written, so both switches stay off from the save above. The first
        // rule, "(", fails to compile and is skipped; the keyword rule still removes f and h.
        assertTrue(app.getSharedPreferences(FollowingFilterConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("rules_json", "[{\"text\":\"(\",\"regex\":true},{\"text\":\"广告\"}]").commit());
        assertEquals("abcdegi", filtered());
    }

    @Test
    public void toolbarGetsOneSettingsButton() throws Throwable {
        ExhibitionFragment fragment = new ExhibitionFragment();
        // The root view from onCreateView is expected to hold exactly one view whose text contains
        // 设置.
        View root = (View) Framework.call(onCreateView, fragment, inflater, null, null);
        assertEquals(1, withText(root, "设置").size());
        // A second onCreateView on the same fragment returns the same root and still holds one
        // button, so the button is not added twice.
        assertSame(root, Framework.call(onCreateView, fragment, inflater, null, null));
        assertEquals(1, withText(root, "设置").size());
        // Runs posted main-looper work before the layout check, because the button width is
        // compared only after that.
        idle();
        View button = withText(root, "设置").get(0);
        // The button's width equals the start margin given to the tab strip.
        assertEquals(button.getLayoutParams().width, marginStart(root));

        // publish menu moved out of the tab strip's row: another shape, left as it is
        View other = (View) Framework.call(onCreateView, new ExhibitionFragment() {
            @Override
            protected View onCreateToolbar(Context context) {
                ViewGroup bar = (ViewGroup) super.onCreateToolbar(context);
                View menu = bar.findViewById(FO_PUBLISH_MENU);
                ((ViewGroup) menu.getParent()).removeView(menu);
                bar.addView(menu);
                return bar;
            }
        }, inflater, null, null);
        idle();
        assertEquals(0, withText(other, "设置").size());
        assertEquals(0, marginStart(other));
    }

    @Test
    public void settingsDialogSavesEachChangeAtOnce() throws Throwable {
        // Robolectric gives each test a new Application with empty preferences, so nothing is
        // filtered at first and all nine ids come back.
        View root = (View) Framework.call(onCreateView, new ExhibitionFragment(), inflater, null, null);
        withText(root, "设置").get(0).performClick();
        idle();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(settings).getView();
        assertEquals("abcdefghi", filtered());

        // Adding 广告 removes f and h; the rule dialog closes once the rule is saved.
        withText(form, "添加关键词").get(0).performClick();
        assertFalse(saveRule("广告", false).isShowing());
        assertEquals("abcdegi", filtered());
        withText(form, "添加关键词").get(0).performClick();
        // Adding BV\d also removes g.
        saveRule("BV\\d", true);
        assertEquals("abcdei", filtered());

        // Tapping rule 1 opens an item list. Item 0 leads to an editor whose save replaces 广告 with
        // 风景, so f and h return and i, whose forwarded original says 风景, goes.
        withText(form, "1. [关键词] 广告").get(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        saveRule("风景", false);
        assertEquals("abcdefh", filtered());
        // The row is found by prefix, because findViewsWithText matches part of the text. Item 1
        // followed by the positive button removes rule 2, so g comes back.
        withText(form, "2. [正则]").get(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("abcdefgh", filtered());

        // The first switch removes the goods items b and c; the second removes the forwarded
        // lottery d.
        views(form, Switch.class).get(0).performClick();
        assertEquals("adefgh", filtered());
        views(form, Switch.class).get(1).performClick();
        assertEquals("aefgh", filtered());

        // an empty rule and a bad regex are refused on the field; the dialog stays open
        withText(form, "添加关键词").get(0).performClick();
        // A blank text is rejected with an error on the input field, and the editor stays open.
        AlertDialog editor = saveRule(" ", false);
        EditText input = views(shadowOf(editor).getView(), EditText.class).get(0);
        assertEquals("规则不能为空", String.valueOf(input.getError()));
        assertTrue(editor.isShowing());
        // The editor is still the latest dialog, so saveRule fills it again, this time with an
        // invalid regex.
        saveRule("(", true);
        assertTrue(String.valueOf(input.getError()), String.valueOf(input.getError()).startsWith("正则错误"));
        assertTrue(editor.isShowing());
        // Only the 风景 rule is stored; neither refused entry was saved.
        assertEquals(1, FollowingFilterConfig.load().rules.size());
        assertTrue(settings.isShowing());
    }

    /** Fills the open rule dialog and taps 保存. */
    private static AlertDialog saveRule(String text, boolean regex) {
        // Runs posted work first so the dialog opened by the last click is the latest one. The
        // dialog is returned so callers can check whether it closed.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(dialog).getView();
        views(form, EditText.class).get(0).setText(text);
        views(form, CheckBox.class).get(0).setChecked(regex);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private String filtered() throws Throwable {
        // A fresh feed is built for each call, so earlier filtering never changes the input.
        return ids((DynamicList) Framework.call(getDynamicList, feed()));
    }

    /** a plain, b/c UP recommend, d forwarded lottery, e the lottery post, f-i text rules. */
    private static DynAllReply feed() {
        // Nine items with ids a to i; d, h and i wrap an inner item through a forward module.
        return new DynAllReply(new DynamicList(List.of(
                item("a", desc("日常分享")),
                item("b", desc("好物"), new Module(Module.ADDITIONAL, new ModuleAdditional(
                        ModuleAdditional.GOODS, new AdditionalGoods("UP主的推荐", List.of())))),
                item("c", new Module(Module.ADDITIONAL, new ModuleAdditional(ModuleAdditional.GOODS,
                        new AdditionalGoods(null, List.of(new GoodsItem("up主 推荐")))))),
                item("d", desc("转发"), forward(item("d0", desc("关注转发抽奖送手机")))),
                item("e", desc("关注转发抽奖送手机")),
                item("f", new Module(Module.OPUS_SUMMARY, new ModuleOpusSummary(List.of(new Paragraph(
                        new TextParagraph(List.of(new TextNode("今天", null), new TextNode("", new WordNode("恰饭广告")))))),
                        null))),
                item("g", new Module(Module.DYNAMIC, new ModuleDynamic(ModuleDynamic.ARCHIVE, new MdlDynArchive("BV1 测评")))),
                new DynamicItem(new Extend("h", List.of(new Description("恰饭广告", null))),
                        List.of(desc("转发"), forward(item("h0")))),
                item("i", desc("转发"), forward(item("i0", desc("风景")))))));
    }

    private static DynamicItem item(String id, Module... modules) {
        // The id is given no description list; h is built by hand to carry one.
        return new DynamicItem(new Extend(id, null), Arrays.asList(modules));
    }

    private static Module desc(String text) {
        return new Module(Module.DESC, new ModuleDesc(text));
    }

    private static Module forward(DynamicItem original) {
        return new Module(Module.DYNAMIC, new ModuleDynamic(ModuleDynamic.FORWARD, new MdlDynForward(original)));
    }

    /**
     * Every id is one letter, so "aei" means items a, e and i, in that order.
     */
    private static String ids(DynamicList list) {
        StringBuilder out = new StringBuilder();
        for (DynamicItem item : list.getListList()) out.append(item.getExtend().getDynIdStr());
        return out.toString();
    }

    private static int marginStart(View root) {
        // Start margin of the tab strip view, which the module sets to the settings button's
        // width.
        return ((ViewGroup.MarginLayoutParams) root.findViewById(ExhibitionFragment.TOOLBAR_TABS)
                .getLayoutParams()).getMarginStart();
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case, not
     * only exact matches.
     */
    private static List<View> withText(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out;
    }

    /**
     * Depth-first walk that keeps only views whose class is exactly type, not subclasses; get(0)
     * is the first such view in tree order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (root.getClass() == type) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /**
     * Runs every task queued on the main looper, such as dialogs and layout posted by clicks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
