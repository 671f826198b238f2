/*
 * Shows the codec lists held by CodecManager. The screen opens on the default list, and three
 * buttons swap between the default, Wi-Fi and 3G lists by building a new adapter and changing the
 * title. Reset calls CodecManager.reset and then closes the application.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.codec.CodecManager;
import com.oblezo.android.pico.listadapter.CodecsListAdapter;
import com.oblezo.android.pico.logout.LogoutManager;

import java.util.List;

public class CodecActivity extends BaseToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.codecs_layout);
        final TextView title = (TextView) findViewById(R.id.codec_title);
        List<CodecManager.CodecRow> codecs = CodecManager.getInstance().codecsDefalut;
        // A null default list finishes the screen before any view or button is wired.
        if (codecs == null) {
            finish();
        } else {
            final ListView lv = (ListView) findViewById(R.id.codecs_list);
            CodecsListAdapter cla = new CodecsListAdapter(this, codecs);
            lv.setAdapter(cla);
            title.setText(R.string.codec_default);

            Button reset = (Button) findViewById(R.id.reset_button);
            reset.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The reset is followed by closing the application. The shown list is not
                    // refreshed first.
                    CodecManager.getInstance().reset();
                    LogoutManager.closeApplication(true);
                }
            });

            Button btn = (Button) findViewById(R.id.codec_default);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each click re-reads the manager's field and builds a fresh adapter. The list
                    // shown is therefore whatever the field holds at click time, not what it held
                    // in onCreate.
                    List<CodecManager.CodecRow> codecs = CodecManager.getInstance().codecsDefalut;
                    CodecsListAdapter cla = new CodecsListAdapter(CodecActivity.this, codecs);
                    lv.setAdapter(cla);
                    title.setText(R.string.codec_default);
                }
            });

            btn = (Button) findViewById(R.id.codec_wifi);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Wi-Fi list, paired with the codec_wifi title.
                    List<CodecManager.CodecRow> codecs = CodecManager.getInstance().codecsWifi;
                    CodecsListAdapter cla = new CodecsListAdapter(CodecActivity.this, codecs);
                    lv.setAdapter(cla);
                    title.setText(R.string.codec_wifi);

                }
            });

            btn = (Button) findViewById(R.id.codec_3g);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 3G list, paired with the codec_3g title.
                    List<CodecManager.CodecRow> codecs = CodecManager.getInstance().codecs3g;
                    CodecsListAdapter cla = new CodecsListAdapter(CodecActivity.this, codecs);
                    lv.setAdapter(cla);
                    title.setText(R.string.codec_3g);
                }
            });
        }

    }
}
