package com.tencent.qnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.ui.MainActivity;

import org.junit.Test;

public class AppFrameTest extends QnetTestBase {

    @Test
    public void launchShowsMainScreenWithPresets() {
        MainActivity main = launchSignedIn();
        ListView list = main.findViewById(R.id.net_config_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.button_start_test), ((Button) main.findViewById(R.id.buttonTest)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.toolbar_title)).getText().toString().endsWith("[test]"));
    }
}
