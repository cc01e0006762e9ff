/*
 * Robolectric tests that drive the calculator app's real screens the way a user would: they tap
 * labelled buttons, read views and inspect the app's SharedPreferences. Each test calls start() to
 * launch the activity, then uses type, calculate, save and tap, which find views by their exact
 * text in the activity's window. Every tap is followed by a main-looper idle, so posted UI work is
 * done before the asserts run. Stored entries live in the preferences as a count plus numbered
 * name/value keys, and assertSlots checks that layout directly.
 */
package jp.eldeza.apli.memorycalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ERROR = "式・値に誤りがあります";

    /**
     * Replaced on every start(), so helpers always look at the most recently launched instance.
     */
    private Activity activity;

    // ---- the start, as the launcher does it (job 1; the README's start command runs this) ----

    @Test
    public void launcherStartsMainScreen() throws Exception {
        // A missing label makes view() throw, so this loop fails on the first key or button the
        // start screen lacks.
        start();
        for (String text : new String[] {"式・値：", "Back\nSpace", "結果：", "All\nClear", "式・値一覧",
                "式・値保存", " １ ", " ． ", " ％ ", " ÷ ", "　計　算　", " （ ", " ） "}) {
            view(text);
        }
        // The helpers read the expression field as the first EditText on the screen and the result
        // as the view next to the result label.
        assertEquals("", expression().getText().toString());
        assertEquals("未", result());
    }

    // ---- one test a job ----

    @Test
    public void keysInsertAtCursor() throws Exception {
        start();
        type("1234567890.%+-*/()");
        assertEquals("1234567890.%+-*/()", expression().getText().toString());
        // With the cursor after the first character, typing 5 turns "1234..." into "15234..." and
        // moves the cursor from 1 to 2.
        expression().setSelection(1);
        type("5");
        assertEquals("15234567890.%+-*/()", expression().getText().toString());
        assertEquals(2, expression().getSelectionStart());
    }

    @Test
    public void backSpaceRemovesCharacterBeforeCursor() throws Exception {
        start();
        type("123");
        expression().setSelection(2);
        tap("Back\nSpace");
        assertEquals("13", expression().getText().toString());
        assertEquals(1, expression().getSelectionStart());
        // At position 0 there is nothing before the cursor, so the text must stay "13".
        expression().setSelection(0);
        tap("Back\nSpace");
        assertEquals("13", expression().getText().toString());
    }

    @Test
    public void allClearEmptiesExpressionAndResult() throws Exception {
        start();
        calculate("12");
        assertEquals("12.0", result());
        tap("All\nClear");
        assertEquals("", expression().getText().toString());
        assertEquals("未", result());
    }

    @Test
    public void calculateShowsResultOrErrorToast() throws Exception {
        start();
        calculate("1+2*3");
        assertEquals("7.0", result());
        tap("All\nClear");
        calculate("50%");
        assertEquals("0.5", result());
        // A lone operator is rejected, and the previous result (0.5) must stay on screen.
        calculate("+");
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals("0.5", result());
    }

    @Test
    public void saveStoresNamedExpression() throws Exception {
        start();
        tap("式・値保存");
        assertEquals("入力されていません", ShadowToast.getTextOfLatestToast());
        type("1+2");
        tap("式・値保存");
        // The preview line on the save screen shows the expression with two leading spaces.
        view("  1+2");
        tap("戻　る");
        assertEquals("1+2", expression().getText().toString());
        tap("式・値保存");
        // On the save screen the first EditText is the name field, not the expression.
        editTexts().get(0).setText("x");
        tap("消去");
        assertEquals("", editTexts().get(0).getText().toString());
        tap("保　存");
        assertEquals("式・値名が入力されていません", ShadowToast.getTextOfLatestToast());
        editTexts().get(0).setText("sum");
        tap("保　存");
        // Saving writes slot 0 and raises the count to 1; the next assert shows that the
        // expression is cleared afterwards.
        assertEquals(1, prefs().getInt("expressionMax", 0));
        assertEquals("sum", prefs().getString("expressionName0", null));
        assertEquals("1+2", prefs().getString("expressionValue0", null));
        assertEquals("", expression().getText().toString());
        view("式・値一覧");
    }

    @Test
    public void listShowsSortedEntries() throws Exception {
        start();
        tap("式・値一覧");
        assertEquals("式・値はありません", ShadowToast.getTextOfLatestToast());
        save("2", "b");
        save("1", "a");
        tap("式・値一覧");
        // Row 0 is a header, so entries start at row 1, sorted by name: "a" comes before "b" even
        // though "b" was saved first.
        assertEquals("《式・値一覧》", rowText(0));
        assertEquals("  No.1 式・値名:a\n式・値:1", rowText(1));
        assertEquals("  No.2 式・値名:b\n式・値:2", rowText(2));
        // This checks that the two-line row text is neither cut off nor ellipsised by its layout.
        TextView shown = (TextView) listView().getChildAt(1).findViewById(R.id.TextView01);
        assertEquals(2, shown.getLineCount());
        assertEquals(0, shown.getLayout().getEllipsisCount(1));
        assertTrue(shown.getHeight() >= shown.getLayout().getHeight());
        // Tapping the header row returns to the main screen.
        row(0).findViewById(R.id.TextView01).performClick();
        view("式・値保存");
    }

    @Test
    public void tappingEntryAppendsItsValue() throws Exception {
        start();
        save("1", "a");
        save("4*5", "b");
        type("3+");
        tap("式・値一覧");
        row(2).findViewById(R.id.TextView01).performClick();
        assertEquals("3+4*5", expression().getText().toString());
        // The value is appended at the end, so the cursor lands after "3+4*5", at index 5.
        assertEquals(5, expression().getSelectionStart());
    }

    @Test
    public void editRenamesAndChangesValue() throws Exception {
        start();
        save("1", "a");
        save("2", "b");
        tap("式・値一覧");
        // On the edit screen the first EditText holds the value and the second holds the name.
        row(2).findViewById(R.id.btnEdt).performClick();
        tap("戻　る");
        assertEquals("  No.2 式・値名:b\n式・値:2", rowText(2));
        row(2).findViewById(R.id.btnEdt).performClick();
        assertEquals("2", editTexts().get(0).getText().toString());
        assertEquals("b", editTexts().get(1).getText().toString());
        tap("消去");
        tap("保　存");
        assertEquals("式・値名が入力されていません", ShadowToast.getTextOfLatestToast());
        editTexts().get(1).setText("c");
        editTexts().get(0).setText("");
        tap("保　存");
        assertEquals("式・値が入力されていません", ShadowToast.getTextOfLatestToast());
        editTexts().get(0).setText("5");
        tap("保　存");
        assertEquals("  No.1 式・値名:a\n式・値:1", rowText(1));
        assertEquals("  No.2 式・値名:c\n式・値:5", rowText(2));
        row(0).findViewById(R.id.TextView01).performClick();
        // A second entry named "a" is added next to the existing "a" (1). Renaming row 1 to "d"
        // then leaves "a" with value 4 at row 1, which shows that saving under an existing name
        // does not overwrite the first entry.
        save("4", "a");
        tap("式・値一覧");
        row(1).findViewById(R.id.btnEdt).performClick();
        editTexts().get(1).setText("d");
        tap("保　存");
        assertEquals("  No.1 式・値名:a\n式・値:4", rowText(1));
    }

    @Test
    public void deleteAsksThenRemovesEntry() throws Exception {
        start();
        save("1", "a");
        save("2", "b");
        tap("式・値一覧");
        row(1).findViewById(R.id.btnDel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("削除確認", shadowOf(dialog).getTitle().toString());
        // Cancelling must leave the header plus both entries, which gives 3 adapter rows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, listView().getAdapter().getCount());
        row(1).findViewById(R.id.btnDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, listView().getAdapter().getCount());
        assertEquals("  No.1 式・値名:b\n式・値:2", rowText(1));
        row(0).findViewById(R.id.TextView01).performClick();
        // This creates a second "b" next to "b"=2. Deleting row 1 then removes the older one, and
        // only b=3 is left in slot 0.
        save("3", "b");
        tap("式・値一覧");
        row(1).findViewById(R.id.btnDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertSlots("b=3");
        row(1).findViewById(R.id.TextView01).performClick();
        assertEquals("3", expression().getText().toString());
    }

    @Test
    public void storedEntriesSurviveRestart() throws Exception {
        start();
        save("7", "seven");
        // Launching a new activity reuses the same preferences, so the saved entry must reappear.
        start();
        tap("式・値一覧");
        assertEquals("  No.1 式・値名:seven\n式・値:7", rowText(1));
    }

    @Test
    public void optionsMenuReturnsAndOpensWebPages() throws Exception {
        start();
        // Menu item 1 (the return item) is offered only while the list is shown.
        assertNull(preparedMenu().findItem(1));
        save("1", "a");
        tap("式・値一覧");
        assertEquals("戻る", preparedMenu().findItem(1).getTitle().toString());
        shadowOf(activity).clickMenuItem(1);
        view("式・値保存");
        assertNull(preparedMenu().findItem(1));

        // Menu.FIRST is 1, so the two web items are ids 2 and 3.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://apps.example/android_appli/ex/privacy_policy.html",
                shadowOf(web).getLastLoadedUrl());
        // The first page loads with JavaScript off and the second with it on; each menu item
        // replaces the WebView, which is why it is looked up again.
        assertFalse(web.getSettings().getJavaScriptEnabled());
        shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
        web = activity.findViewById(R.id.webview);
        assertEquals("https://apps.example/home/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    // ---- the rules that the jobs rest on ----

    @Test
    public void calculationFollowsPrecedenceBracketsPercentDecimalsAndSigns() throws Exception {
        start();
        // The cases cover left-to-right order for minus and divide, precedence, brackets, percent
        // as division by 100 (200*5% = 200*0.05 = 10), a trailing dot, unary minus, and that
        // results print as doubles.
        String[][] cases = {{"8-3-2", "3.0"}, {"2+3*4", "14.0"}, {"8/4/2", "1.0"},
                {"(2+3)*4", "20.0"}, {"200*5%", "10.0"}, {"1.25+0.5", "1.75"}, {"3.", "3.0"},
                {"2*-3", "-6.0"}, {"-2+5", "3.0"}, {"305", "305.0"}};
        for (String[] c : cases) {
            tap("All\nClear");
            calculate(c[0]);
            assertEquals(c[0], c[1], result());
        }
    }

    @Test
    public void badExpressionsShowErrorAndKeepResult() throws Exception {
        start();
        // The empty expression, unbalanced or adjacent brackets, trailing operators, division by
        // zero, minus before a bracket, a double decimal point and a number after percent must all
        // fail.
        String[] bad = {"", "(1+2", "(1)2", "(1)(2)", "2(3)", "1+", "1*", "1/0",
                "1/(2-2)", "-(2)", "()", "1.2.3", "5%3"};
        for (String expr : bad) {
            tap("All\nClear");
            // Calculating 9 sets a known result, and Back Space removes the 9 again, so the bad
            // expression is typed into an empty field.
            calculate("9");
            int toasts = ShadowToast.shownToastCount();
            tap("Back\nSpace");
            calculate(expr);
            assertEquals(expr, toasts + 1, ShadowToast.shownToastCount());
            assertEquals(expr, ERROR, ShadowToast.getTextOfLatestToast());
            assertEquals(expr, "9.0", result());
        }
    }

    @Test
    public void storedSlotsStayContiguousAfterEditAndDelete() throws Exception {
        start();
        // Saving c, a, b stores slots sorted as a, b, c. The rename to "z" keeps slot 0, and
        // deleting "c" (row 2 in the sorted list b, c, z) leaves two slots with no gap.
        save("3", "c");
        save("1", "a");
        save("2", "b");
        tap("式・値一覧");
        row(1).findViewById(R.id.btnEdt).performClick();
        editTexts().get(1).setText("z");
        tap("保　存");
        assertSlots("z=1", "b=2", "c=3");
        row(2).findViewById(R.id.btnDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertSlots("b=2", "z=1");
        start();
        tap("式・値一覧");
        assertEquals("  No.1 式・値名:b\n式・値:2", rowText(1));
        assertEquals("  No.2 式・値名:z\n式・値:1", rowText(2));
        // One header plus two entries.
        assertEquals(3, listView().getAdapter().getCount());
    }

    // ---- driving the screen ----

    private void start() throws Exception {
        // The activity class is found through the manifest's launcher intent rather than named
        // directly.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.eldeza.apli.memorycalculator");
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // on return.
        activity = Robolectric.buildActivity(cls, intent).setup().get();
    }

    private void idle() {
        // Runs the tasks queued on the main looper, such as work posted by dialog buttons.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> views() {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        return all;
    }

    private static void collect(View v, List<View> all) {
        all.add(v);
        // ListView children are skipped because rows are read through the adapter by row(). For
        // this reason view() never matches the text inside a row.
        if (v instanceof ViewGroup && !(v instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), all);
            }
        }
    }

    /**
     * Returns the first TextView, in depth-first order, whose text equals the given text exactly,
     * including spaces and line breaks; buttons match because they are TextViews.
     */
    private TextView view(String text) {
        for (View v : views()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                return (TextView) v;
            }
        }
        throw new AssertionError("not on screen: " + text);
    }

    private void tap(String text) {
        view(text).performClick();
        idle();
    }

    private void type(String keys) {
        // Maps each ASCII key to its full-width button label with a space on each side: '*' sits
        // at index 14 in both strings, so it taps " × ". A character missing from `from` makes
        // indexOf return -1, and charAt then throws.
        String from = "0123456789.%+-*/()", to = "０１２３４５６７８９．％＋－×÷（）";
        for (char c : keys.toCharArray()) {
            tap(" " + to.charAt(from.indexOf(c)) + " ");
        }
    }

    private void calculate(String expr) {
        type(expr);
        tap("　計　算　");
    }

    /**
     * Leaves the main screen with the expression typed, writes the name into the save screen's
     * first field and confirms.
     */
    private void save(String expr, String name) {
        type(expr);
        tap("式・値保存");
        editTexts().get(0).setText(name);
        tap("保　存");
    }

    private List<EditText> editTexts() {
        List<EditText> found = new ArrayList<>();
        for (View v : views()) {
            if (v instanceof EditText) found.add((EditText) v);
        }
        return found;
    }

    /**
     * Only valid on the main screen, where the expression field is the first EditText.
     */
    private EditText expression() {
        return editTexts().get(0);
    }

    private String result() {
        // The result value is taken as the second child of the result label's parent.
        return ((TextView) ((ViewGroup) view("結果：").getParent()).getChildAt(1)).getText().toString();
    }

    private ListView listView() {
        for (View v : views()) {
            if (v instanceof ListView) return (ListView) v;
        }
        throw new AssertionError("no list on screen");
    }

    private View row(int position) {
        ListView list = listView();
        // Builds a fresh row view with no view to recycle, so off-screen positions can be read as
        // well.
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.TextView01)).getText().toString();
    }

    private Menu preparedMenu() {
        // An empty menu is passed to onPrepareOptionsMenu, so the result shows only the items the
        // current screen adds.
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("memorycalculator", Context.MODE_PRIVATE);
    }

    /**
     * Checks the stored count and each numbered slot as "name=value", in storage order, so any gap
     * or stale slot fails.
     */
    private void assertSlots(String... entries) {
        assertEquals(entries.length, prefs().getInt("expressionMax", 0));
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], prefs().getString("expressionName" + i, null) + "="
                    + prefs().getString("expressionValue" + i, null));
        }
    }
}
