/*
 * Lets the user pick a sleep timer length on two scrolling wheels, hours 0–2 and minutes 00–59,
 * and sends it to the device through the shared SS201_BLEData object. onCreate builds both wheels
 * with initPicker. On the first layout it pads them so one 30dp row sits centred, then calls
 * updateSleepTime to show the running countdown or the last setting. Scroll stops and row taps
 * both go through updateIndex, which snaps the wheel and nudges the other one so the total stays
 * between 1 and 120 minutes. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, enables or greys out the cancel button as the countdown changes.
 */
package ss201;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Common;
import com.activity.R;
import com.bluetooth.SS201_BLEData;

import java.util.ArrayList;
import java.util.Locale;

import ss201.adapter.timeListAdapter;

//
// スリープ設定
//
public class ss201SleepSetting extends BaseActivity {

    ////////////////////////////////////////////////
    //
    // 変数
    //
    ////////////////////

    SS201_BLEData bleData;                  // BLEデータクラス

    RecyclerView mRecyclerViewHour;         // 時間部分
    RecyclerView mRecyclerViewMin;          // 分部分

    int pickerMinuteNumberOfRow;            // 分の値の種類数
    /**
     * 10000 rows of repeating 00–59 labels make the minute wheel look endless; getMinute folds any
     * row back into a minute with modulo.
     */
    int pickerMinuteVirtualRowCount;        // 余裕を見て沢山行をつくっておく
    /**
     * Row index that is a multiple of 60 near the middle of the virtual list, so setMinute lands
     * on a block with room to scroll both ways; onCreate computes (10000/60/2)*60 = 83*60 = 4980.
     */
    int pickerMinuteVirtualRowCountMiddleIdx;

    private TextView txtHour;
    private static String localeId;

    ////////////////////////////////////////////////
    //
    // 基本関数
    //
    ////////////////////

    // 現在の時間を取得
    byte getHour() {
        byte    ret;
        int     rowHeight   = Common.dpToPx(30);        // ロウ一個の高さ
        int     margin      = rowHeight/2;              // 中央に来たかの判断用マージン
        int     top         = mRecyclerViewHour.computeVerticalScrollOffset(); // 上端から選択までの距離

        // Adding half a row before dividing rounds the scroll offset to the nearest row, e.g. an
        // offset of 50px with 60px rows gives (50+30)/60 = 1.
        ret = (byte)((top+margin)/rowHeight);

        return ret;
    }
    // 現在の分を取得
    byte getMinute() {
        byte    ret;
        int     rowHeight   = Common.dpToPx(30);        // ロウ一個の高さ
        int     margin      = rowHeight/2;              // 中央に来たかの判断用マージン
        int     top         = mRecyclerViewMin.computeVerticalScrollOffset(); // 上端から選択までの距離

        // Same nearest-row rounding as getHour, then modulo 60 because the labels repeat, so
        // virtual row 4985 reads as minute 5.
        ret = (byte)((top+margin)/rowHeight%pickerMinuteNumberOfRow);

        return ret;
    }
    void setMinute(int no) {
        // updateIndex passes raw virtual row indexes here, so the modulo maps them into the middle
        // block; minute 7 scrolls to row 4987.
        mRecyclerViewMin.scrollToPosition(pickerMinuteVirtualRowCountMiddleIdx+(no%pickerMinuteNumberOfRow));
    }
    void setHour(int no) {
        // Hour rows hold 0, 1 and 2, so the hour value is its own row position.
        mRecyclerViewHour.scrollToPosition(no);
    }

    ////////////////////////////////////////////////
    //
    // 各種コントロールイベント
    //
    ////////////////////
    private BroadcastReceiver sleepReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                // 時間がかわった
                case "com.SS201.SLEEP.COUNT_DOWN_CHANGED": {
                    // キャンセルボタンの有効/無効を切りかえる
                    TextView    txt     =  findViewById(R.id.SleepCancel);
                    // A zero countdown means no timer is running, so cancel is greyed out and
                    // disabled.
                    if (bleData.BLEDATA_SLEEP_COUNT_DOWN == 0) {
                        txt.setTextColor(Color.GRAY);
                        txt.setEnabled(false);
                    }
                    else {
                        txt.setTextColor(Color.WHITE);
                        txt.setEnabled(true);
                    }
                  }
                break;
            }
        }
    };

    ////////////////////////////////////////////////
    //
    // コールバック
    //
    ////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ss201_sleep_setting);

        bleData = SS201_BLEData.shared();

        screen = Common.ScreenState.ScreenState_SLEEP;

        txtHour = findViewById(R.id.txtHour);

        // 画面の準備
        pickerMinuteNumberOfRow = 60;
        pickerMinuteVirtualRowCount = 10000;
        pickerMinuteVirtualRowCountMiddleIdx = (pickerMinuteVirtualRowCount/pickerMinuteNumberOfRow/2)*pickerMinuteNumberOfRow;

        final ArrayList<String> listMin = new ArrayList<>();
        for (int j = 0; j < pickerMinuteVirtualRowCount; j++) {
            // Each label is a two-digit minute, cycling 00–59 across all virtual rows.
            listMin.add(String.format(Locale.JAPAN, "%02d", (j%pickerMinuteNumberOfRow)));
        }
        mRecyclerViewMin = findViewById(R.id.recycleMin);
        // updateIndex tells the wheels apart by this tag, "1" for minutes and "2" for hours.
        mRecyclerViewMin.setTag("1");
        initPicker(mRecyclerViewMin,listMin,false);

        // 時間はプラスαつけておく(hourが0のときも1時間と判定するため)
        mRecyclerViewHour = findViewById(R.id.recycleHour);
        mRecyclerViewHour.setTag("2");
        final ArrayList<String> listHour = new ArrayList<>();
        listHour.clear();
        // Three hour rows, 0 to 2, cap the wheel at two hours.
        for (int j = 0; j < 3; j++) {
            listHour.add(String.valueOf(j));
        }
        // true gives the hour labels a 58dp right offset.
        initPicker(mRecyclerViewHour,listHour,true);

        // レイアウト確定後に選択行が中央に来るようパディングを設定
        final ConstraintLayout layout = findViewById(R.id.ss201_sleep_setting);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Padding of half the wheel height minus half a row lets the first and last rows
                // reach the centre, e.g. a 300px wheel with 60px rows gives 150-30 = 120, applied
                // as 116 top and 125 bottom.
                int pt = (mRecyclerViewHour.getHeight()/2) - (Common.dpToPx(30)/2);
                mRecyclerViewHour.setPadding(0, pt-4, 0,pt+5);
                pt = (mRecyclerViewMin.getHeight()/2) - (Common.dpToPx(30)/2);
                mRecyclerViewMin.setPadding(0, pt-4, 0,pt+5);

                // 一度だけ実行する
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Runs only after the wheels have their final height and padding, so the scroll
                // positions set here line up with the centred row.
                updateSleepTime();  // スリープ時間の反映
            }
        });

        localeId = Locale.getDefault().toString();

        // 受信設定
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.SS201.SLEEP.COUNT_DOWN_CHANGED");

        registerReceiver(sleepReceiver, intentFilter);


        ImageButton ib =  findViewById(R.id.SleepStart);
        // Only the exact locale string ja_JP gets the Japanese start image; every other locale
        // gets the default one.
        if(localeId.equals("ja_JP")){
            ib.setImageResource(R.drawable.toggle_btn_sleep_start_jp);
        }else{
            ib.setImageResource(R.drawable.toggle_btn_sleep_start);
        }

    }
    private void updateLabelPLural(final int hour){
        // Only exactly one hour uses the singular label; 0 and 2 use the plural.
        if(hour == 1){
            txtHour.setText(R.string.hour);
        }else{
            txtHour.setText(R.string.hours);
        }
    }
    /**
     * Snaps the wheel named by its tag to row idx, which is a virtual row on the minute wheel, and
     * adjusts the other wheel so the choice is neither 0:00 nor over 2:00.
     */
    private void updateIndex(@NonNull RecyclerView rec,int idx) {
        if(rec.getTag() == "1"){    // 分のIndexのときに
            int minute = idx % 60;
            byte hour = getHour();
            // Two hours with nonzero minutes would exceed 120 minutes, and zero hours with zero
            // minutes would be empty, so both cases move the hour wheel to 1.
            if (hour == 2 && minute != 0) {
                // 最後でないひとつまえでべつのところさわったら、戻す
                setHour(1);
                updateLabelPLural(1); // 単数形に変更
            } else if (hour == 0 && minute == 0) {
                // firstMargnかなにかで最初が0になるときだけ
                setHour(1);
                updateLabelPLural(1); // 単数形に変更
            }
            setMinute(idx);
        }else {
            // Choosing 2 hours forces minutes to 00, and choosing 0 hours while minutes read 00
            // bumps minutes to 01.
            if (idx == 2) {
                // 以降も不正操作が続くが、スクロールしつつ戻す
                setMinute(0);
            } else if ((idx == 0) && (getMinute() == 0)) {
                setMinute(1); // 分を戻す
            }
            rec.scrollToPosition(idx);
            updateLabelPLural(idx);
        }
    }
    /**
     * Wires one wheel: it builds the adapter, sends row taps and idle scroll stops to updateIndex,
     * and attaches a vertical LinearLayoutManager.
     */
    private void initPicker(RecyclerView view,ArrayList<String> listData,boolean numFlag) {
        timeListAdapter adapter = new timeListAdapter(listData);
        if(numFlag){
            adapter.pixelOffsetRight = Common.convertDPToPX(58);
        }
        adapter.callback = new timeListAdapter.itemListAdapterCB() {
            // ライン選択のコールバック
            @Override
            public void itemClicked(View v) {
                // The adapter hands over the row's item view, whose parent is this RecyclerView;
                // its layout position is the tapped row index.
                RecyclerView    rview   = (RecyclerView) v.getParent();
                int             idx     = rview.getChildLayoutPosition(v);

                updateIndex(rview,idx);
            }
        };
        view.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                {
                    Common.NSLog("scroll + " + newState);
                    // Once scrolling stops, the nearest row is picked and the limits are applied.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // 巻き戻しチェック
                        int rowHeight   = Common.dpToPx(30);        // ロウ一個の高さ
                        int margin      = rowHeight/2;              // 中央に来たかの判断用マージン
                        int top         = recyclerView.computeVerticalScrollOffset(); // 上端から選択までの距離
                        // Nearest-row rounding as in getHour; on the minute wheel this stays a raw
                        // virtual index, and updateIndex applies the modulo.
                        int idx = (top + margin)/ rowHeight;
                        updateIndex(recyclerView,idx);
                    }
                }
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        view.setLayoutManager(manager);
        view.setAdapter(adapter);
    }
    // 画面が表示されるたびに呼ばれる
    @Override
    protected void onResume() {
        super.onResume();
        Common.appScreen = Common.ScreenState.ScreenState_SLEEP;
        // The device is told which screen is showing each time this one comes to the front.
        bleData.sendScreenState(Common.ScreenState.ScreenState_SLEEP.getNumVal());

        requestLocationWhenActive();
    }
    // 画面が閉じられる直前に１回だけ呼ばれる
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(sleepReceiver);
    }

    ////////////////////////////////////////////////
    //
    // アプリの処理
    //
    ////////////////////

    // スリープ時間の更新
    void updateSleepTime() {
        byte    sleepTime;
        // A running countdown is shown in preference to the last chosen length, and cancel is
        // enabled only while the countdown is nonzero.
        if (bleData.BLEDATA_SLEEP_COUNT_DOWN == 0) {
            sleepTime = bleData.BLEDATA_SLEEP_MIN;
            TextView    txt     =  findViewById(R.id.SleepCancel);
            txt.setTextColor(Color.GRAY);
            txt.setEnabled(false);
        }
        else {
            sleepTime = bleData.BLEDATA_SLEEP_COUNT_DOWN;
            TextView    txt     =  findViewById(R.id.SleepCancel);
            txt.setTextColor(Color.WHITE);
            txt.setEnabled(true);
        }
        // The value is in minutes, e.g. 95 becomes hour row 1 and minute 35.
        setMinute(sleepTime%60);
        mRecyclerViewHour.scrollToPosition((byte)(sleepTime/60));
        updateLabelPLural((byte)(sleepTime/60));
    }


    ////////////////////////////////////////////////
    //
    // イベント
    //
    ////////////////////

    // 前の画面に戻る
    public void pushBackDisp(View view) {
        finish();
    }
    // Sleep設定
    public void pushStart(View view) {
        // The wheels are combined into minutes, e.g. 1 hour and 30 minutes gives 90. After the
        // byte cast, totals at or below 0 or above 120 are ignored.
        byte sleepTime = (byte) (getHour()*60+getMinute());
        if (sleepTime <= 0) {
            return;
        }
        if (sleepTime > 120) {
            return;
        }
        // The countdown and the remembered length are both set before sending, so updateSleepTime
        // shows this value later.
        bleData.BLEDATA_SLEEP_COUNT_DOWN = sleepTime;
        bleData.BLEDATA_SLEEP_MIN = bleData.BLEDATA_SLEEP_COUNT_DOWN;
        bleData.sendSleepData();
    }
    // Sleepキャンセル
    public void pushCancel(View view) {
        TextView    txt     =  findViewById(R.id.SleepCancel);
        txt.setTextColor(Color.GRAY);
        txt.setEnabled(false);
        // Cancel is disabled and the countdown cleared locally before the cancel is sent.
        bleData.BLEDATA_SLEEP_COUNT_DOWN = 0;
        bleData.sendSleepCancel();
    }


}
