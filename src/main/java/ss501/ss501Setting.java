/*
 * Shows a settings screen with a toolbar up button, a version label and one toggle whose state is
 * kept as the string "ON" or "OFF" under key "SwitchData" in the private preferences file
 * "DataStore". The toggle is restored from that stored value in onCreate and again in onRestart.
 * Each change is written back with commit and passed as 1 or 0 to the ss501Activity instance
 * created in onCreate. A button handler reopens SelectActivity as the only activity in a fresh
 * task.
 */
package ss501;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Common;
import com.activity.R;
import com.activity.SelectActivity;

public class ss501Setting extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private ss501Activity ma;
    private SharedPreferences openappSwitchStore;
    private String openappswitchData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ss501_setting);

        /////////// toolbar ///////////
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // toolbarにタイトルをセット
        toolbar.setTitle("ClockSync");

        // toolbarにアップボタンを設置
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // toolbarのアップボタンを有効化
        getSupportActionBar().setHomeButtonEnabled(true);

        /////////// toggle ///////////
        ToggleButton toggle = findViewById(R.id.toggleButton);
        // This activity is the listener, so every later setChecked call that changes the toggle's
        // state also runs onCheckedChanged.
        toggle.setOnCheckedChangeListener(this);

        TextView versionText = findViewById(R.id.versionText);
        versionText.setText("ver 2.0.0");

        ma = new ss501Activity();
        openappSwitchStore = getSharedPreferences("DataStore", MODE_PRIVATE); //インスタンスを作る
        openappswitchData = openappSwitchStore.getString("SwitchData", "OFF");

        // Anything other than exactly "ON", including the "OFF" default for a missing key, leaves
        // the toggle unchecked. Checking it here fires onCheckedChanged, which re-sends 1 and
        // rewrites "ON"; ma and openappSwitchStore are already assigned above, so that call can
        // use them.
        if (openappswitchData.equals("ON")) {
            // スイッチがONの場合
            toggle.setChecked(true);
        } else{
            // スイッチがOFFの場合
            toggle.setChecked(false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        ToggleButton toggle = findViewById(R.id.toggleButton);
        // 前回のswitchの内容を復元する
        openappSwitchStore = getSharedPreferences("DataStore", MODE_PRIVATE); //インスタンスを作る
        // The stored value is read again so the toggle matches the stored value when the screen is
        // shown again.
        openappswitchData = openappSwitchStore.getString("SwitchData", "OFF");

        if (openappswitchData.equals("ON")) {
            // スイッチがONの場合
            toggle.setChecked(true);
        } else{
            // スイッチがOFFの場合
            toggle.setChecked(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;

        int id = item.getItemId();

        // Returning true marks the up button as handled after closing this screen.
        if (id == android.R.id.home) {	// toolbarのアップボタン押下
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // commit writes the change synchronously, before the method returns.
        SharedPreferences.Editor editor = openappSwitchStore.edit();

        if(isChecked){
            // スイッチがONの場合
            ma.receiveSettingData(1);
            editor.putString("SwitchData", "ON");
            editor.commit();
        } else{
            // スイッチがOFFの場合
            ma.receiveSettingData(0);
            editor.putString("SwitchData", "OFF");
            editor.commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        Common.NSLog("localed changed in select activity");

        Common.doRestart(this);
    }

    /**
     * Public with a single View parameter, the form Android needs for a click handler named in a
     * layout.
     */
    public void PushModelChange(View v){
        Intent intent = new Intent(this, SelectActivity.class);

        // 新しいタスクで開始し、既存のタスクをクリアする
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // インテントを投げる
        startActivity(intent);

        finish();
    }
}
