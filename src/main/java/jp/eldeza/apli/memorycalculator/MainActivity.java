/*
 * Implements a button-driven calculator that evaluates typed arithmetic and keeps named
 * expressions or values in SharedPreferences. onCreate loads the stored name and value slots into
 * a sorted name list and a name-to-value table, then dspScrnMain builds the keypad screen once and
 * reuses it, so the expression field keeps its text while the list, save and edit screens replace
 * the content view. The calculate button checks brackets, appends "=" and runs a static
 * recursive-descent parser (expression, term, factor, number) over the shared fields ch, pos and
 * oStr, which must be set and primed with readCh before expression() is called. The list, save,
 * edit and delete paths all read and rewrite the same numbered preference slots, the count key and
 * the in-memory list and table.
 */
package jp.eldeza.apli.memorycalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Every screen is built in code and swapped in with setContentView on this one activity; the
 * fields below hold the views and data those screens share.
 */
public class MainActivity extends Activity {

    /**
     * Menu.FIRST, so it does not clash with the ids Menu.FIRST+1 and Menu.FIRST+2 used below.
     */
    private final int MENU_RETURN = Menu.FIRST;

    /**
     * Shorthands for the layout-param constants passed to TableRow.LayoutParams when nested tables
     * are added.
     */
    private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;

    //screen objects
    private TableLayout  mainLayout   = null;
    /**
     * Reassigned to three nested tables while dspScrnMain builds the screen; once the build ends
     * it refers to the last one, the calculate-and-bracket row.
     */
    private TableLayout  subLayout    = null;
    /**
     * Lives inside mainLayout, which is built once, so its text and cursor survive trips to the
     * list, save and edit screens and back.
     */
    private EditText     etExpression = null;
    /**
     * Shows "未" until a calculation succeeds; All Clear puts that text back.
     */
    private TextView     tvDeme       = null;
    private Button       btSikiSave   = null;
    private TextView     tvExpression = null;
    private TextView     tvDeme2      = null;
    private ArrayList<Button> buttons = null;
    /**
     * The activity itself, passed as the Toast context from inside anonymous listeners, where this
     * would mean the listener.
     */
    private Activity     acty         = null;

    private int SCREEN_WIDTH  = 0; //スクリーン幅
    /**
     * Counts up as the nine digit buttons are created, so each listener picks up the next digit, 1
     * through 9.
     */
    private int num           = 0;

    // 永続データ
    private SharedPreferences sharedPreferences = null;
    /**
     * One editor is reused for every write; each save or delete path ends with commit so the slots
     * and count are stored together.
     */
    private SharedPreferences.Editor editor     = null;

    /**
     * Kept sorted and may hold the same name twice; list row p (from 1) shows the name at index
     * p-1.
     */
    private ArrayList<String> expressionNames = null;    //式・値名　一覧
    /**
     * True only while the list screen is showing; onPrepareOptionsMenu adds the return item when
     * it is set.
     */
    private boolean menuflg                   = false;   //true:menu ボタン　表示

    /**
     * Created on the main thread in onCreate, so Runnables posted to it run on that thread.
     */
    private Handler  handler  = null;
    /**
     * One value per name: where a name occurs twice in expressionNames, both rows read this single
     * value.
     */
    private Hashtable<String, String> hashdata = null; //式・値マップ

    /**
     * Number of stored slots, keys expressionName0..expressionMax-1; after each save, edit or
     * delete it equals expressionNames.size().
     */
    private int  expressionMax = 0;        //最大式・値
    /**
     * Rows of the list screen; index 0 is the header, index p is the entry at expressionNames
     * index p-1.
     */
    private List<String> lItem = new ArrayList<>(); //項目

    /**
     * Handed from dspDialogDelData to its OK listener, which copies it when the dialog is built.
     */
    private int delPos = 0;  //削除用　項目
    private EditText etTeisuuMei = null;    //式・値名
    private EditText etTeisuu    = null;    //式・値
    /**
     * Index into expressionNames of the entry being edited, set by dspNaiyouHensyu2 and read when
     * its save button is pressed.
     */
    private int editnum          = 0;    //編集・表示用

    //parser
    static int ch;
    /**
     * Parser state is static: pos is the index of the next character of oStr to read, and ch is
     * the last one read.
     */
    static int pos;
    /**
     * The expression text with "=" appended, so the parser always ends on a known sentinel.
     */
    static String oStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //全画面
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Together with clearing FLAG_FORCE_NOT_FULLSCREEN, hides the status bar for the whole
        // activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ダークテーマとする
        // Set before dspScrnMain() calls setContentView, so the views built there use this theme.
        setTheme(android.R.style.Theme_Holo);

        //スクリーン幅
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Used to size the expression field and result view to SCREEN_WIDTH-400 pixels, leaving
        // room for the label and side buttons.
        SCREEN_WIDTH  = wm.getDefaultDisplay().getWidth();

        // 永続データの読み込み
        sharedPreferences = this.getSharedPreferences("memorycalculator", MODE_PRIVATE);
        // Editor taken once here and kept in a field for every later write.
        editor = sharedPreferences.edit();

        // A missing count key gives 0, so a fresh install starts with no entries and the loop
        // below reads nothing.
        expressionMax = sharedPreferences.getInt("expressionMax", 0);

        hashdata         = new Hashtable<>(); //式・値データ
        expressionNames  = new ArrayList<>(); //式・値名

        String tmp   = "";
        String value = "";
        // Reads slots in order; a missing key reads as "". If two slots share a name, the later
        // slot's value overwrites the earlier in hashdata, e.g. slot0 a=1, slot1 a=2 leaves a→2
        // for both rows.
        for(int i=0; i<expressionMax; i++){

            tmp   = sharedPreferences.getString("expressionName"+i, "");
            expressionNames.add(tmp);
            value = sharedPreferences.getString("expressionValue"+i, "");
            hashdata.put(tmp, value);
        }

        // Values are looked up by name, so sorting changes only the row order on the list screen,
        // not which value a row shows.
        Collections.sort(expressionNames);

        // Handler　インスタンス作成
        handler = new Handler();

        // Set before dspScrnMain so listeners built there can use it.
        acty = this;
        //メイン画面表示
        dspScrnMain();
    }

    public void displayMessage(String message){
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    // 画面　表示
    public void dspScrnMain() {
        // Cleared on every return here so the menu stops offering the return item.
        menuflg = false;

        // After the first build the same view tree is shown again, keeping the expression, result
        // and the digit listeners already bound to num.
        if (mainLayout != null) {
            setContentView(mainLayout);
            return;
        } //end if

        //テーブルレイアウト作成
        mainLayout = new TableLayout(this);
        mainLayout.setBackgroundColor(Color.WHITE);
        mainLayout.setGravity(Gravity.CENTER);

        buttons = new ArrayList<>();

        // 1) 式・値部 --------------------------------------------------------------------------------
        //テーブルレイアウト作成
        TableRow tableRow = new TableRow(this);
        tableRow.setGravity(Gravity.CENTER);

        // 1-1: 式・値 LABEL
        tvExpression = new TextView(this); // テキストを追加
        tvExpression.setText("式・値：");
        tvExpression.setGravity(Gravity.LEFT);
        tvExpression.setSingleLine();
        tvExpression.setBackgroundColor(Color.WHITE);
        tvExpression.setTextColor(Color.BLACK);
        tvExpression.setTextSize(16);
        tableRow.addView(tvExpression);

        // 1-2: 式・値
        etExpression = new EditText(this); // テキストを追加
        etExpression.setText("");
        etExpression.setGravity(Gravity.LEFT);
        etExpression.setSingleLine();
        etExpression.setBackgroundColor(Color.LTGRAY);
        etExpression.setTextColor(Color.BLACK);
        etExpression.setTextSize(16);
        // Pixel width; on narrow screens this value can be small or negative, which the code does
        // not adjust.
        etExpression.setWidth(SCREEN_WIDTH - 400);
        // Text changes only through the keypad via pushEvent, backspace, All Clear, and the list
        // screen's append.
        etExpression.setInputType(InputType.TYPE_NULL);//ソフトキーボードを出さない
        tableRow.addView(etExpression);

        // 1-3: BACKSPACE（式・値）
        Button btnBackSpace = new Button(this);
        buttons.add(btnBackSpace);
        btnBackSpace.setTextColor(Color.BLACK);
        btnBackSpace.setText("Back\nSpace");
        btnBackSpace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //TextViewの現在のカーソル位置
                int intIdx = etExpression.getSelectionStart();
                //TextViewの全文字列
                String strTarget = etExpression.getText().toString();
                // At cursor 0 nothing is deleted. For "12+3" with cursor 3, "12" and "3" are
                // joined to "123" and the cursor moves to 2.
                if (intIdx != 0) {
                    //カーソルの1つ前から先頭
                    String strCursorS = strTarget.substring(0, intIdx - 1);
                    //カーソルより末尾まで
                    String strCursorE = strTarget.substring(intIdx);
                    //カーソルの1つ前の文字を除いて連結する
                    etExpression.setText(strCursorS + strCursorE);
                    //Cursor位置を削除位置に移動
                    etExpression.setSelection(intIdx - 1);
                }
            }
        });
        tableRow.addView(btnBackSpace);

        // Rows 1 and 2 each hold three cells (label, field, button), which is why nested tables
        // below span 3 columns.
        mainLayout.addView(tableRow);//表示行

        // 2) 結果部 ----------------------------------------------------------------------------------
        //テーブルレイアウト作成
        tableRow = new TableRow(this);
        tableRow.setGravity(Gravity.CENTER);

        // 2-1: 結果 LABEL
        tvDeme2 = new TextView(this); // テキストを追加
        tvDeme2.setText("結果：");
        tvDeme2.setGravity(Gravity.LEFT);
        tvDeme2.setSingleLine();
        tvDeme2.setBackgroundColor(Color.WHITE);
        tvDeme2.setTextColor(Color.BLACK);
        tvDeme2.setTextSize(16);
        tableRow.addView(tvDeme2);

        // 2-2: 結果
        tvDeme = new TextView(this); // テキストを追加
        tvDeme.setText("未");
        tvDeme.setGravity(Gravity.LEFT);
        tvDeme.setSingleLine();
        tvDeme.setBackgroundColor(Color.WHITE);
        tvDeme.setTextColor(Color.RED);
        tvDeme.setTextSize(20);
        tvDeme.setWidth(SCREEN_WIDTH - 400);
        tableRow.addView(tvDeme);

        // 2-3: ALL CLEAR
        Button btnAllClear = new Button(this);
        buttons.add(btnAllClear);
        btnAllClear.setTextColor(Color.BLACK);
        btnAllClear.setText("All\nClear");
        // Clears only the text; the stored entries and the parser fields are untouched.
        btnAllClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                etExpression.setText("");
                tvDeme.setText("未");
            }
        });
        tableRow.addView(btnAllClear);

        mainLayout.addView(tableRow);//表示行

        // 3) ボタン部（数字 + 演算子）---------------------------------------------------------------------------
        //ボタン名
        String[][] itemNames = {{" １ ", " ２ ", " ３ ", " ＋ "},
                                {" ４ ", " ５ ", " ６ ", " － "},
                                {" ７ ", " ８ ", " ９ ", " × "},
                                {" ０ ", " ． ", " ％ ", " ÷ "}};

        // 4) ボタン部 - ボタン名 -------------------------------------------------------------------------------
        //ボタン名
        String[] btnNames = {"式・値一覧", "式・値保存" };

        // Spanning three columns lets a whole nested table sit in one cell across the width of the
        // rows above.
        TableRow.LayoutParams paramAddToTable2 = new TableRow.LayoutParams(FP, WC);
        paramAddToTable2.span = 3;

        // First nested table: holds the list and save buttons.
        subLayout = new TableLayout(this);
        subLayout.setBackgroundColor(Color.WHITE);
        subLayout.setGravity(Gravity.CENTER);

        TableRow tableRow2 = new TableRow(this);
        tableRow2.setGravity(Gravity.CENTER);

        tableRow2.addView(subLayout, paramAddToTable2);

        mainLayout.addView(tableRow2);

        //テーブルレイアウト作成
        tableRow = new TableRow(this);
        tableRow.setLayoutParams(new TableRow.LayoutParams(FP, WC));
        tableRow.setGravity(Gravity.CENTER);

        //表示行
        subLayout.addView(tableRow);

        // A) 式・値一覧  ----------------------------------------------------------------------------------
        Button btnKoumoku = new Button(this);
        buttons.add(btnKoumoku);
        btnKoumoku.setTextColor(Color.BLACK);
        btnKoumoku.setText(btnNames[0]);
        btnKoumoku.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Checks the count, not the list, so this relies on expressionMax and
                // expressionNames staying in step.
                if(expressionMax==0){
                    displayMessage("式・値はありません");
                    return;
                }

                // 式・値一覧画面へ遷移
                dspScrnList();
            }
        });
        tableRow.addView(btnKoumoku);

        // B) 式・値保存  ----------------------------------------------------------------------------------
        btSikiSave = new Button(this);
        btSikiSave.setTextColor(Color.BLACK);
        btSikiSave.setText(btnNames[1]);
        btSikiSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Only emptiness is checked; text that would not parse can still be saved.
                if("".equals(etExpression.getText().toString())){
                    displayMessage("入力されていません");
                    return;
                }

                // 式・値編集画面へ遷移
                dspNaiyouHensyu();
            }
        });
        tableRow.addView(btSikiSave);

        // 5) ボタン部（数字 + 演算子）---------------------------------------------------------------------------
        TableRow.LayoutParams paramAddToTable3 = new TableRow.LayoutParams(FP, WC);
        paramAddToTable3.span = 3;

        // Second nested table: the 4 by 4 keypad, preceded by a blank spacer row.
        subLayout = new TableLayout(this);
        subLayout.setBackgroundColor(Color.WHITE);
        subLayout.setGravity(Gravity.CENTER);

        TableRow tableRow3 = new TableRow(this);
        tableRow3.setGravity(Gravity.CENTER);

        tableRow3.addView(subLayout, paramAddToTable3);

        mainLayout.addView(tableRow3);

        // 空行
        br(subLayout);

        // Rows 0-2 hold digits in columns 0-2 and an operator in column 3; row 3 holds 0, '.', '%'
        // and '/'.
        for (int i = 0; i < 4; i++) {
            //テーブルレイアウト作成
            tableRow2 = new TableRow(this);
            tableRow2.setLayoutParams(new TableRow.LayoutParams(FP, WC));
            tableRow2.setGravity(Gravity.CENTER);

            //表示行
            subLayout.addView(tableRow2);

            for (int j = 0; j < itemNames[0].length; j++) {

                Button btnCtrl = new Button(this);
                btnCtrl.setTextColor(Color.BLACK);
                btnCtrl.setText(itemNames[i][j]);

                // Labels are full-width characters, but the listeners insert ASCII: "×" inserts
                // "*", "÷" inserts "/", "－" inserts "-", which is what the parser reads.
                if (i == 3) { //0 . % /

                    switch (j) {
                        case 0://0
                            btnCtrl.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    pushEvent("0");
                                }
                            });
                            break;
                        case 1://.
                            buttons.add(btnCtrl);
                            btnCtrl.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    pushEvent(".");
                                }
                            });
                            break;
                        case 2://%
                            buttons.add(btnCtrl);
                            btnCtrl.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    pushEvent("%");
                                }
                            });
                            break;
                        case 3:// /
                            buttons.add(btnCtrl);
                            btnCtrl.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    pushEvent("/");
                                }
                            });
                            break;
                    }//END:（switch (j)）

                } else { //1-9, + - * /
                    // Column 3 of rows 0-2 holds +, - and *; any other cell of those rows is a
                    // digit.
                    if (j == 3) {

                        switch (i) {
                            case 0:// +
                                buttons.add(btnCtrl);
                                btnCtrl.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        pushEvent("+");
                                    }
                                });
                                break;
                            case 1:// -
                                buttons.add(btnCtrl);
                                btnCtrl.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        pushEvent("-");
                                    }
                                });
                                break;
                            case 2:// *
                                buttons.add(btnCtrl);
                                btnCtrl.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        pushEvent("*");
                                    }
                                });
                                break;
                        }//END: (switch (i))

                    } else {
                        // Cells are visited row by row, so (0,0) gets 1, (0,2) gets 3 and (2,2)
                        // gets 9, matching the labels.
                        num = num +1;    // 1～9 の数字ボタン
                        btnCtrl.setOnClickListener(new View.OnClickListener() {
                            // The field initializer runs when the listener is created, so each
                            // listener keeps the value num had then, not its later value.
                            String strNum = ""+num;
                        public void onClick(View view) {
                                pushEvent(strNum);
                            }
                        });

                    }//END: if (j==3)

                }

                //表示行
                tableRow2.addView(btnCtrl);

            }//END: for (int j=0; j<itemNames[0].length; j++) {

        }//END: for (int i=0; i<4; i++) {

        TableRow.LayoutParams paramAddToTable6 = new TableRow.LayoutParams(FP, WC);
        paramAddToTable6.span = 3;

        subLayout = new TableLayout(this);
        subLayout.setBackgroundColor(Color.WHITE);
        subLayout.setGravity(Gravity.CENTER);

        TableRow tableRow6 = new TableRow(this);
        tableRow6.setGravity(Gravity.CENTER);

        tableRow6.addView(subLayout, paramAddToTable6);

        mainLayout.addView(tableRow6);

        //テーブルレイアウト作成
        tableRow = new TableRow(this);
        tableRow.setLayoutParams(new TableRow.LayoutParams(FP, WC));
        tableRow.setGravity(Gravity.CENTER);

        //表示行
        subLayout.addView(tableRow);

        // Runs a bracket pre-check, then the parser, then shows the result with a short yellow
        // flash.
        Button btnCalc = new Button(this);
        buttons.add(btnCalc);
        btnCalc.setTextColor(Color.BLACK);
        btnCalc.setText("　計　算　");
        btnCalc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String pStr ="";

                String orStr = etExpression.getText().toString();

                //　括弧の検査 -------------------------------------------------------------------
                // 括弧の対応と、")" の直後の数字・"("・"D" を誤りとする
                //-------------------------------------------------------------------------------
                ch = 0;
                // Resets the parser index before the pre-check; the parse below sets pos again
                // after building oStr.
                pos = 0;

                // start is both the loop's first index and a flag: -1 means the previous character
                // was ")".
                int start = 0;
                int kakko = 0;

                // Examples: "(1+2)3" and "(1)(2)" are rejected here, while "(1+2)*3" passes since
                // "*" after ")" clears the flag.
                for(int i=start; i<orStr.length(); ){
                    pStr = orStr.substring(i, i+1);
                    i++;

                    if ("(".equals(pStr))
                        kakko++;

                    if (")".equals(pStr)) {
                        kakko--;
                        // Only the character right after ")" is checked; a later character resets
                        // the flag to 0 unless it is another ")".
                        start = -1;

                    } else if (start==-1) {

                        if(Character.isDigit(pStr.charAt(0)) || "(".equals(pStr) || "D".equals(pStr)) {
                            displayMessage("式・値に誤りがあります");
                            return;

                        } else {
                            start = 0;
                        }
                    }

                }

                // An unclosed "(1+2" ends at 1 and is rejected. Mismatched order such as "1)+(2"
                // ends at 0 and passes here, but the parser stops at ")" and the end check below
                // rejects it.
                if(kakko != 0){
                    displayMessage("式・値に誤りがあります");
                    return;
                }

                // パースする（末尾の "=" まで読めなければ、式の後に文字が残っている）
                oStr = orStr + "=";
                pos = 0;
                // Primes ch with the first character; expression() assumes ch already holds the
                // current character.
                readCh();

                double dResult = 0;
                try {
                    // Any parse error, text left after the expression or division by zero lands in
                    // the catch below and shows the same message. The result is shown as a double,
                    // e.g. "1+2" shows 3.0.
                    dResult = expression();
                    // Catches text left after a complete expression, such as "1+2)" where the
                    // parse returns at ")".
                    if (ch != '=' || pos != oStr.length()) {
                        throw new Exception();
                    }
                    // Shown as a double with no rounding of the overall result, e.g. "1/4" shows
                    // 0.25.
                    tvDeme.setText(""+dResult);

                    //   再表示 --------------------------
                    tvDeme.setBackgroundColor(Color.YELLOW);
                    // The thread only posts to handler; the posted Runnable runs on the handler's
                    // thread, so the 100 ms pause and the reset to white both happen there.
                    Thread thread = new Thread(new Runnable(){
                        @Override
                        public void run() {
                            // get the handler
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    // sleep a bit
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e){
                                        // there was a problem...
                                    }
                                    //   再表示
                                    tvDeme.setBackgroundColor(Color.WHITE);
                                }
                            });
                        }
                    });
                    thread.start();

                } catch (Exception e){
                    displayMessage("式・値に誤りがあります");
                }

            }
        });
        tableRow.addView(btnCalc);

        //括弧 (
        Button btnKakko1 = new Button(this);
        btnKakko1.setTextColor(Color.BLACK);
        btnKakko1.setText(" （ ");
        buttons.add(btnKakko1);
        btnKakko1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pushEvent("(");
            }
        });
        tableRow.addView(btnKakko1);

        //括弧 )
        Button btnKakko2 = new Button(this);
        btnKakko2.setText(" ） ");
        btnKakko2.setTextColor(Color.BLACK);
        buttons.add(btnKakko2);
        btnKakko2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pushEvent(")");
            }
        });
        tableRow.addView(btnKakko2);

        // Runs only on the first build; later calls return at the reuse check above.
        setContentView(mainLayout);
    }//END: （public void dspScrnMain()）

    //
    // 式・値一覧 画面
    //
    public void dspScrnList() {

        // Rebuilt on every visit so deletes, edits and saves show at once.
        lItem = new ArrayList<>(); //項目

        // Enables the return item in the options menu, the list screen's way back besides tapping
        // the header.
        menuflg = true;   //menu ボタン　表示

        //ヘッダー　追加
        lItem.add("《保存されている式・値の一覧》\n※MENUボタン押下、「戻る」選択で戻ります");

        // Numbering starts at 1 so the row number matches the adapter position of each entry.
        int i=1;
        String value = "";
        // Iterates the sorted names, so a duplicated name appears as two rows both showing the one
        // value in hashdata.
        for(String key : expressionNames ){
            value = hashdata.get(key);
            lItem.add("No." + i +" 式・値名:"+ key +"\n式・値:" + value);

            i++;
        }

        // 個数分、作る
        KoumokuHensyuArrayAdapter adapter = new KoumokuHensyuArrayAdapter(this, R.layout.listview);

        //表示
        for(int j = 0 ; j< lItem.size();j++){
            // Header first, then entries, keeping the rule that position p maps to expressionNames
            // index p-1.
            adapter.add(lItem.get(j));
        }

        // A new ListView each time; nothing from a previous list screen is reused.
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        setContentView(listView);
    }

    //削除・変更・表示 KoumokuHensyuArrayAdapter
    private class KoumokuHensyuArrayAdapter extends ArrayAdapter<String> {

        /**
         * Layout resource id passed in, inflated for each row not supplied through convertView.
         */
        private LayoutInflater inflater;
        /**
         * Set to the row position just before that row's listeners are built, so their field
         * initializers copy it.
         */
        private int selKoumokuNum = 0;
        private int layout;

        /**
         * Stores the inflater and the layout id; rows come from the add calls made by dspScrnList.
         */
        public KoumokuHensyuArrayAdapter(Context context, int layoutId) {
            super(context, layoutId);

            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layout = layoutId;

        }

        /**
         * Position 0 draws the header with its buttons hidden; any other position draws an entry
         * with delete, edit and append actions bound to that position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled view may have been the header or another row, so each branch below resets
            // enablement, visibility, text and listeners.
            if(null == convertView){
                convertView = this.inflater.inflate(this.layout, null);
            }

            //ICON +TEXT
            if(position ==0){
                //ヘッダー
                ((Button) convertView.findViewById(R.id.btnDel)).setEnabled(false);
                ((Button) convertView.findViewById(R.id.btnDel)).setVisibility(View.INVISIBLE);
                ((Button) convertView.findViewById(R.id.btnEdt)).setEnabled(false);
                ((Button) convertView.findViewById(R.id.btnEdt)).setVisibility(View.INVISIBLE);

                ((TextView) convertView.findViewById(R.id.TextView01)).setText("《式・値一覧》");
                ((TextView) convertView.findViewById(R.id.TextView01)).setGravity(Gravity.CENTER);
                ((TextView) convertView.findViewById(R.id.TextView01)).setTextSize(20);
                ((TextView) convertView.findViewById(R.id.TextView01)).setOnClickListener(new TextView.OnClickListener() {
                    // Tapping the header returns to the calculator screen.
                    public void onClick(View view) {
                        dspScrnMain();
                    }});

            } else {

                // For position 2 the listeners below hold 2 and act on expressionNames index 1.
                selKoumokuNum = position;

                ((Button) convertView.findViewById(R.id.btnDel)).setEnabled(true);
                ((Button) convertView.findViewById(R.id.btnDel)).setVisibility(View.VISIBLE);
                ((Button) convertView.findViewById(R.id.btnDel)).setText("削除");
                ((Button) convertView.findViewById(R.id.btnDel)).setOnClickListener(new Button.OnClickListener() {
                    //OnClickListenerクラスのonClickメソッドをクリックしたときに呼ばれるメソッドとして実装します。
                    //このメソッドの引数(View view)はクリックしたビューが入っています。
                    private int pos = selKoumokuNum;
                    // Opens a confirmation dialog rather than deleting at once.
                    public void onClick(View view) {
                        dspDialogDelData(pos);
                    }});

                ((Button) convertView.findViewById(R.id.btnEdt)).setEnabled(true);
                ((Button) convertView.findViewById(R.id.btnEdt)).setVisibility(View.VISIBLE);
                ((Button) convertView.findViewById(R.id.btnEdt)).setText("修正");
                ((Button) convertView.findViewById(R.id.btnEdt)).setOnClickListener(new Button.OnClickListener() {
                    // Copies the row position when this listener is created, not when it is
                    // clicked.
                    private int pos = selKoumokuNum;
                    public void onClick(View view) {
                        //式・値編集画面
                        dspNaiyouHensyu2(pos);
                    }});

                // text
                ((TextView) convertView.findViewById(R.id.TextView01)).setGravity(Gravity.LEFT);
                ((TextView) convertView.findViewById(R.id.TextView01)).setText("  "+lItem.get(position));
                ((TextView) convertView.findViewById(R.id.TextView01)).setTextSize(20);
                ((TextView) convertView.findViewById(R.id.TextView01)).setOnClickListener(new TextView.OnClickListener() {
                    // Tapping the entry text inserts its value into the expression.
                    private int pos = selKoumokuNum;
                    public void onClick(View view) {

                        String exp = etExpression.getText().toString();

                        // Looks the value up by name, so with duplicate names either row yields
                        // the single stored value.
                        String nStr = expressionNames.get(pos-1);
                        String val  = hashdata.get(nStr);

                        // Appends at the end of the expression regardless of the cursor, then puts
                        // the cursor after the inserted text.
                        etExpression.setText(exp+val);
                        etExpression.setSelection(exp.length()+val.length());

                        //メーン画面へ戻る
                        dspScrnMain();
                    }});
            }

            // The same view is returned whether it was inflated or recycled.
            return convertView;
        }

        /**
         * Forwards to ArrayAdapter.add.
         */
        public void add(String str){
            super.add(str);
        }
    }

    /**
     * Shows an OK/cancel dialog; OK deletes the entry at list position number and redraws the
     * list.
     */
    private void dspDialogDelData(int number){

        // Going through the field lets the OK listener capture the position when the dialog is
        // built.
        delPos = number;

        AlertDialog.Builder adlgBuilder = new AlertDialog.Builder(this);
        adlgBuilder.setTitle("削除確認");
        adlgBuilder.setMessage("削除します。\nよろしいですか？");
        adlgBuilder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    // Copied once, so another dialog opened later cannot change which entry this
                    // one deletes.
                    private int pos = delPos;
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The list is re-sorted and every slot from 0 to the new count minus 1 is
                        // rewritten, so the stored entries stay contiguous. The old last slot
                        // stays in the preferences but lies beyond expressionMax and is never
                        // read.
                        // Another entry may share the name, and then keeps the shared value.
                        String dname = expressionNames.remove(pos-1);
                        // Example: names [a, a, b], delete row 1 removes the first "a"; "a"
                        // remains, so hashdata keeps its value.
                        if (!expressionNames.contains(dname))
                            hashdata.remove(dname);
                        Collections.sort(expressionNames);

                        //Save
                        expressionMax = expressionNames.size();
                        // The reduced count is written first; the loop then rewrites slots
                        // 0..count-1 from the sorted list.
                        editor.putInt("expressionMax", expressionMax);

                        String kmei = "";
                        // Values are taken from hashdata, so names sharing a value are stored with
                        // that one value in every slot.
                        for(int i=0; i<expressionMax; i++){

                            kmei = expressionNames.get(i);
                            editor.putString("expressionName"+i, kmei);
                            editor.putString("expressionValue"+i, hashdata.get(kmei));

                        }
                        // commit writes synchronously, so the stored data matches memory before
                        // the list is redrawn.
                        editor.commit();

                        // If the last entry was deleted, the list shows only the header and the
                        // list button later reports no entries.
                        dspScrnList();
                    } // end onClick()
                } // end OnClickListeners
        );

        // Cancel closes the dialog and leaves everything as it was.
        adlgBuilder.setNegativeButton(
                "キャンセル",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );

        // The dialog appears over the list screen, which stays in place until OK redraws it.
        AlertDialog alertDialog = adlgBuilder.create();
        alertDialog.show();
    }

    /**
     * Inserts expBtn at the cursor of etExpression and moves the cursor just past it; example:
     * "12" with cursor 1 and "+" gives "1+2", cursor 2.
     */
    public void pushEvent(String expBtn) {
        int intIdx  = etExpression.getSelectionStart();
        String strTarget = etExpression.getText().toString();
        // Splits the text at the cursor so the new character goes between the two parts.
        String strCursorS = strTarget.substring(0, intIdx);
        String strCursorE = strTarget.substring(intIdx);

        etExpression.setText(strCursorS + expBtn + strCursorE);
        // Adding 1 assumes expBtn is one character, which holds for every keypad caller.
        etExpression.setSelection(intIdx + 1);
    }

    /**
     * Adds an empty single-line TextView to parent as a blank spacer row.
     */
    public void br( ViewGroup parent ) {
        TextView tv = new TextView(this);
        tv.setText("");
        tv.setSingleLine();
        parent.addView(tv);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Both menu methods build the same items; onPrepareOptionsMenu clears and rebuilds before
        // each showing, so it tracks menuflg.
        super.onCreateOptionsMenu(menu);

        // The return item appears only while menuflg is set by dspScrnList.
        if(menuflg)
            menu.add(Menu.NONE, MENU_RETURN, Menu.NONE, "戻る");

        menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, "プライバシーポリシー");
        menu.add(Menu.NONE, Menu.FIRST+2, Menu.NONE, "Sample Apps Home Page");

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Clearing first avoids duplicate items, since this runs each time the menu opens.
        menu.clear(); // MENUをクリアする。

        if(menuflg)
            menu.add(Menu.NONE, MENU_RETURN, Menu.NONE, "戻る");

        menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, "プライバシーポリシー");
        menu.add(Menu.NONE, Menu.FIRST+2, Menu.NONE, "Sample Apps Home Page");

        return true;
    }

    // Menuが選択された時に実行されるメソッドをオーバーライドする。
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true marks the item as handled; unknown ids fall through to false.
        switch(item.getItemId()) {

            // Back to the calculator screen, whose layout and text were kept.
            case MENU_RETURN :

                //メイン画面
                dspScrnMain();

                return true;

            // Replaces the screen with R.layout.main and loads the privacy page into its WebView.
            case Menu.FIRST+1 :

                // The content view changes but menuflg does not, so the menu keeps whatever return
                // item the previous screen had.
                setContentView(R.layout.main);
                WebView webView1 = findViewById(R.id.webview);
                webView1.loadUrl("https://apps.example/android_appli/ex/privacy_policy.html");

                return true;

            // Same layout as the privacy item, but with JavaScript enabled before loading the
            // page.
            case Menu.FIRST+2:

                setContentView(R.layout.main);
                WebView webView2 = findViewById(R.id.webview);
                // getSettings() インスタンスを登録
                WebSettings settings = webView2.getSettings();
                // javascriptを有効にする
                settings.setJavaScriptEnabled(true);

                webView2.loadUrl("https://apps.example/home/");

                return true;
        }
        // Unhandled ids are left to the framework.
        return false;
    }

    //式・値保存画面
    private void dspNaiyouHensyu() {

        //レイアウト
        LinearLayout layout = new LinearLayout(this);
        // Builds the save screen: back and save buttons, the current expression shown as text, and
        // a name field.
        layout.setOrientation(LinearLayout.VERTICAL);

        //Button 0
        Button button0 = new Button(this);
        button0.setText("戻　る");
        button0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //メイン画面へ
                dspScrnMain();
            }
        });

        //Button 1
        Button button1 = new Button(this);
        button1.setText("保　存");
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // etTeisuuMei is recreated each time this screen is built, so this reads the field
                // on the screen now showing.
                Editable sb1 = etTeisuuMei.getText();

                //Check
                if("".equals(sb1.toString())){
                    Toast.makeText(acty, "式・値名が入力されていません", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The value saved is the expression text as typed, unchanged and unparsed.
                Editable sb = etExpression.getText();

                // Write
                editor.putString("expressionName"+expressionMax, sb1.toString());
                // Appends to the next free slot, index expressionMax, then raises the count, e.g.
                // with 2 stored entries the new one goes to slot 2 and the count becomes 3.
                editor.putString("expressionValue"+expressionMax, sb.toString());

                expressionMax = expressionMax+1;

                editor.putInt("expressionMax", expressionMax);  //最大式・値　カウント
                // Slots and count are committed before the reload below reads them back.
                editor.commit();

                //Read
                hashdata = new Hashtable<>(); //式・値データ
                expressionNames = new ArrayList<>(); //式・値名

                String tmp = "";
                String value = "";

                // Rebuilds list and table from storage, so a reused name keeps the newest slot's
                // value for all rows with that name.
                for (int i = 0; i < expressionMax; i++) {

                    tmp = sharedPreferences.getString("expressionName" + i, "");
                    expressionNames.add(tmp);

                    value = sharedPreferences.getString("expressionValue" + i, "");
                    hashdata.put(tmp, value);
                }

                // Sorted to the same order onCreate produces, keeping row positions consistent
                // with the list screen.
                Collections.sort(expressionNames);

                // Clears the expression once it is stored, so the calculator starts empty after a
                // save.
                etExpression.setText("");

                //メインへ
                dspScrnMain();
            }
        });

        //Button
        TableLayout tableButton = new TableLayout(this);
        tableButton.setGravity(Gravity.CENTER);

        //ボタン行
        TableRow tableRowButton = new TableRow(this);

        tableRowButton.addView(button0);
        tableRowButton.addView(button1);
        tableButton.addView(tableRowButton);

        layout.addView(tableButton);

        //Text
        layout.addView(new TextView(this));

        //Text
        TextView textView1_1 = new TextView(this);
        textView1_1.setText("【式・値】");

        //式・値
        TextView textView1_3 = new TextView(this);
        // A snapshot of the expression when the screen is built; it is read-only here.
        textView1_3.setText("  "+etExpression.getText());

        //Text 式・値名
        TextView textView3 = new TextView(this);
        textView3.setText("【式・値名】");

        //式・値名 編集用
        etTeisuuMei = new EditText(this);
        etTeisuuMei.setMaxLines(1);
        etTeisuuMei.setInputType(InputType.TYPE_CLASS_TEXT);
        etTeisuuMei.setText("");
        // Pixel width, fixed regardless of screen size.
        etTeisuuMei.setWidth(400);

        //Button 式・値名　消去
        Button button1_2 = new Button(this);
        button1_2.setText("消去");
        button1_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                etTeisuuMei.setText("");
            }
        });

        //Text
        layout.addView(new TextView(this));

        TableLayout tableLayoutSikiti = new TableLayout(this);
        tableLayoutSikiti.setGravity(Gravity.CENTER);

        //式・値
        TableRow tableRowSikiti = new TableRow(this);
        tableRowSikiti.addView(textView1_1);
        tableLayoutSikiti.addView(tableRowSikiti);

        //Value
        TableRow tableRowSikiti2 = new TableRow(this);
        tableRowSikiti2.addView(textView1_3);
        tableLayoutSikiti.addView(tableRowSikiti2);

        layout.addView(tableLayoutSikiti);

        //Text
        layout.addView(new TextView(this));
        layout.addView(new TextView(this));

        TableLayout tableLayoutSikitiMei = new TableLayout(this);
        tableLayoutSikitiMei.setGravity(Gravity.CENTER);

        TableRow tableRow23 = new TableRow(this);
        //ラベル・ボタン追加
        tableRow23.addView(textView3);
        tableRow23.addView(button1_2);
        tableLayoutSikitiMei.addView(tableRow23);

        //式・値名 入力行
        TableRow tableRow24 = new TableRow(this);
        tableRow24.addView(etTeisuuMei);
        tableLayoutSikitiMei.addView(tableRow24);

        layout.addView(tableLayoutSikitiMei);

        // Replaces the calculator view; mainLayout and its text stay alive for the return.
        setContentView(layout);
    }

    //式・値編集画面
    private void dspNaiyouHensyu2(int number) {

        //レイアウト
        LinearLayout layout = new LinearLayout(this);
        // Builds the edit screen for list position number, with fields prefilled from the current
        // name and value.
        layout.setOrientation(LinearLayout.VERTICAL);

        //Button
        Button button0 = new Button(this);
        button0.setText("戻　る");
        button0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //項目一覧へ
                dspScrnList();
            }
        });

        //Button1
        Button button1 = new Button(this);
        button1.setText("保　存");
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Name and value must both be non-empty; each empty field gets its own message.
                Editable sb1 = etTeisuuMei.getText();

                //Check
                if("".equals(sb1.toString())){
                    Toast.makeText(acty, "式・値名が入力されていません", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Unlike the save screen, the value here is free text edited directly, not taken
                // from the expression field.
                Editable sb = etTeisuu.getText();

                //Check
                if("".equals(sb.toString())){
                    Toast.makeText(acty, "式・値が入力されていません", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Write
                //削除（同じ名前の別の式・値があれば、その値は残す）
                String oldName = expressionNames.get(editnum);
                // Equal first and last index means this is the only entry with the old name, so
                // its value can leave the table.
                if (expressionNames.indexOf(oldName) == expressionNames.lastIndexOf(oldName))
                    hashdata.remove(oldName);

                //リネーム
                expressionNames.set(editnum, sb1.toString());

                //書き込み
                hashdata.put(sb1.toString(), sb.toString());

                // By here the old name has left the map, unless another entry still uses it, and the
                // new name maps to the value. If the new name equals another entry's name, both rows
                // now share this value. The count is unchanged because nothing was added.
                expressionMax = expressionNames.size();

                // The loop rewrites every slot 0..count-1 from the list in its current order,
                // before the sort below.
                editor.putInt("expressionMax", expressionMax);  //最大式・値　カウント

                String kmei = "";
                // Each slot's value comes from hashdata by name, so a name shared with another
                // entry stores the same value twice.
                for(int i=0; i<expressionMax; i++){

                    kmei = expressionNames.get(i);
                    editor.putString("expressionName"+i, kmei);
                    editor.putString("expressionValue"+i, hashdata.get(kmei));

                }

                // Committed before sorting; onCreate and the save path sort on load, so the stored
                // order does not affect display.
                editor.commit();

                // Re-sorts after a rename so the list screen shows the new name in order.
                Collections.sort(expressionNames);

                //式・値一覧へ
                dspScrnList();
            }
        });

        // Row position is 1-based past the header, so row 1 edits index 0; the save listener reads
        // editnum when clicked.
        editnum = number-1;
        String nStr = expressionNames.get(editnum);
        String val  = hashdata.get(nStr);

        //Button
        TableLayout tableButton = new TableLayout(this);
        tableButton.setGravity(Gravity.CENTER);

        //ボタン行
        TableRow tableRowButton = new TableRow(this);
        tableRowButton.addView(button0);
        tableRowButton.addView(button1);
        tableButton.addView(tableRowButton);

        layout.addView(tableButton);

        //Text
        layout.addView(new TextView(this));

        //Text 式・値　LABEL
        TextView textView1_1 = new TextView(this);
        textView1_1.setText("【式・値】");

        //式・値　編集用
        etTeisuu = new EditText(this);
        // The "" prefix turns a missing table entry into the text "null" instead of failing.
        etTeisuu.setText(""+val);

        //Text 式・値名　LABEL
        TextView textView3 = new TextView(this);
        textView3.setText("【式・値名】");

        //式・値名 編集用
        etTeisuuMei = new EditText(this);
        etTeisuuMei.setMaxLines(1);
        etTeisuuMei.setInputType(InputType.TYPE_CLASS_TEXT);
        // Prefilled with the current name; leaving it unchanged keeps the name and updates only
        // the value.
        etTeisuuMei.setText(""+nStr);
        etTeisuuMei.setWidth(400);

        //Button 式・値名　消去
        Button button1_2 = new Button(this);
        button1_2.setText("消去");
        button1_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                etTeisuuMei.setText("");
            }
        });

        //Text
        layout.addView(new TextView(this));

        TableLayout tableLayoutSikiti = new TableLayout(this);
        tableLayoutSikiti.setGravity(Gravity.CENTER);

        //式・値　LABEL
        TableRow tableRow15 = new TableRow(this);
        tableRow15.addView(textView1_1);
        tableLayoutSikiti.addView(tableRow15);

        //編集
        TableRow tableRow16 = new TableRow(this);
        tableRow16.addView(etTeisuu);
        tableLayoutSikiti.addView(tableRow16);

        layout.addView(tableLayoutSikiti);

        //Text
        layout.addView(new TextView(this));
        layout.addView(new TextView(this));

        TableLayout tableLayoutSikitiMei = new TableLayout(this);
        tableLayoutSikitiMei.setGravity(Gravity.CENTER);

        TableRow tableRow23 = new TableRow(this);
        //ラベル・ボタン追加
        tableRow23.addView(textView3);
        tableRow23.addView(button1_2);
        tableLayoutSikitiMei.addView(tableRow23);

        //式・値名 入力行
        TableRow tableRow24 = new TableRow(this);
        tableRow24.addView(etTeisuuMei);
        tableLayoutSikitiMei.addView(tableRow24);

        layout.addView(tableLayoutSikitiMei);

        // Save and back both return to the list screen, which is rebuilt.
        setContentView(layout);
    }

    /*
     次の1文字を読む（末尾では ch を変えない）
     */
    static void readCh() {
        // Because ch is not cleared at the end, number() compares pos with the length before
        // reading. An empty expression reaches number() with ch on the closing "=", which it
        // rejects.
        if (oStr.length() == pos) return;
        // Reads the character at pos and then advances pos, so pos always points one past ch.
        ch = oStr.charAt(pos);
        pos++;
    }

    /*
     expression → term {("+" | "-") term}
     term       → factor {("*" | "/") factor}
     factor     → "(" expression ")" | number
     number     → ["+" | "-"] D {D} ["." {D}] ["%"]

       D → (0|1|2|3|4|5|6|7|8|9)
    */
    static double expression() throws Exception{
        // Left-associative: "8-3-2" gives (8-3)-2 = 3, because each term is applied to the running
        // sum as it is read.
        double sum = term();
        while (true) {
            if (ch == '+') {
                readCh();
                sum += term();
            } else if (ch == '-') {
                readCh();
                sum -= term();
            } else {
                return sum;
            }
        }
    }

    /* term → factor {("*" | "/") factor}. 0 除算は誤り */
    static double term() throws Exception{
        // Multiplication and division bind tighter than + and - because expression() calls term()
        // for each operand.
        double prod = factor();
        while (true) {
            if (ch == '*') {
                readCh();
                prod = prod * factor();
            } else if (ch == '/') {
                readCh();
                double n = factor();
                // Zero divisors, exact or produced by rounding in number(), raise an exception
                // that the caller shows as an error.
                if (n != 0.0) {
                    prod = prod / n;
                } else {
                    throw new Exception();
                }
            } else {
                return prod;
            }
        }
    }

    /* 括弧 または 数値 */
    static double factor() throws Exception{
        // Nested brackets recurse through expression(); the closing ")" must follow, or the parse
        // fails.
        if (ch == '(') {
            readCh();
            // expression() returns on any character it does not handle, so the ")" check decides
            // whether the bracket closed.
            double p = expression();
            if (ch == ')') {
                readCh();
                return p;
            } else {
                throw new Exception();
            }
        }
        return number();
    }

    /**
     * Reads an optional sign, an integer part, an optional fraction and an optional percent; e.g.
     * "-12.5%" returns -0.125.
     */
    static double number() throws Exception{
        double sum = 0;
        // Holds the sign character's code; only '-' changes the result.
        int sgn = '+';
        // A sign is taken here, so "2*-3" gives -6 and "2--3" gives 2-(-3) = 5; a sign before a
        // bracket, as in "-(1)", fails below.
        if (ch == '+' || ch == '-') {
            sgn = ch;
            readCh();
        }
        // A number must start with a digit after any sign, so ".5" or an empty expression is
        // rejected.
        if (!Character.isDigit((char) ch)) {
            throw new Exception();
        }
        // First digit's value; each later digit shifts it left, e.g. "12" goes 1 then 10*1+2 = 12.
        sum = ch - '0';
        while (true) {
            if (oStr.length() == pos) {
                //末尾
                break;
            }

            readCh();
            // Rejects a digit followed directly by "(", e.g. "2(3)", which the bracket pre-check
            // lets through.
            if (ch == '(') { //数字の直後の括弧はパース不可
                throw new Exception();
            }

            // The first non-digit ends the integer part and stays in ch for the fraction, percent
            // or caller checks.
            if (!Character.isDigit((char) ch)) {
                break;
            }

            //二の位以上
            sum = 10 * sum + ch - '0';

        }

        // A '.' with nothing after it, as in "3.", still yields 3, since the character after it
        // is no digit and the loop ends at once.
        if (ch == '.') {
            //小数部
            double dpoint = 1;
            // Each fractional digit adds digit*dpoint with dpoint shrinking tenfold, e.g. "3.25"
            // adds 0.2 then 0.05.
            while (true) {
                readCh();
                if (Character.isDigit((char) ch)) {
                    dpoint /= 10;
                    sum += (ch - '0') * dpoint;

                    if (oStr.length() != pos) {
                        continue;
                    }
                }

                // Rounds only numbers written with a '.', to 9 decimal places, smoothing the error
                // from adding fractions; 0.0000000001 rounds to 0, so "1/0.0000000001" fails as
                // division by zero.
                BigDecimal bd = new BigDecimal(String.valueOf(sum));
                sum = bd.setScale(9, BigDecimal.ROUND_HALF_UP).doubleValue(); //四捨五入
                break;

            }//END:while (true) {
        }

        // Percent divides by 100 after the fraction, so "200*10%" gives 200*0.1 = 20.
        if (ch == '%') {
            //百分率
            readCh();
            sum /= 100;
        }
        // The sign is applied last, after the percent, so "-50%" gives -0.5.
        return (sgn == '+') ? sum : -sum;
    }
}
