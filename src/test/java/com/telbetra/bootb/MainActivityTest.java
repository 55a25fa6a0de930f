package com.telbetra.bootb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainActivity под Robolectric на образе телефона в $BOOTB_DEVICE, su — это stubs/su. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final File PHONE = new File(System.getenv("BOOTB_DEVICE"));
    private static final File MISC = new File(PHONE, "dev/block/by-name/misc");

    private Button boot;
    private Button refresh;
    private TextView status;

    @Test
    public void startsFromLauncher() throws Exception {
        phone("_a", misc(0x3f, 0x0e), true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telbetra.bootb");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        assertEquals(R.drawable.ic_launcher, a.getApplicationInfo().icon);
        assertNotNull(a.getDrawable(R.drawable.ic_launcher));
        views(a);
        assertEquals("Загрузить iOS один раз (слот B)", boot.getText().toString());
        assertEquals("Обновить", refresh.getText().toString());
        assertEquals("Читаю misc (нужен root)…", text());
        assertFalse(boot.isEnabled());
        settle();
        assertTrue(boot.isEnabled());
    }

    /** Экран: ScrollView → LinearLayout с кнопкой загрузки, «Обновить» и статусом. */
    private void views(MainActivity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root = (ViewGroup) root.getChildAt(0);
        boot = (Button) root.getChildAt(0);
        refresh = (Button) root.getChildAt(1);
        status = (TextView) root.getChildAt(2);
    }

    /** Ждёт, пока поток su не сменит текст «Читаю…»/«Пишу…». */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String busy = text();
        for (int i = 0; i < 1000 && text().equals(busy) && busy.matches("(Читаю|Пишу) misc.*"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text() {
        return status.getText().toString();
    }

    /** 8 KiB misc с блоком A/B по +2048: суффикс _a, BCAB, version 1, nb_slot 2, верный CRC. */
    private static byte[] misc(int a, int b) {
        byte[] m = new byte[8192];
        for (int i = 0; i < m.length; i++) m[i] = (byte) (i * 7);
        Arrays.fill(m, 2048, 2048 + 32, (byte) 0);
        System.arraycopy("_a".getBytes(StandardCharsets.US_ASCII), 0, m, 2048, 2);
        System.arraycopy("BCAB".getBytes(StandardCharsets.US_ASCII), 0, m, 2048 + 4, 4);
        m[2048 + 8] = 1;
        m[2048 + 9] = 2;
        m[2048 + 12] = (byte) a;
        m[2048 + 13] = 1;
        m[2048 + 14] = (byte) b;
        m[2048 + 15] = 1;
        crc(m);
        return m;
    }

    private static void crc(byte[] m) {
        CRC32 c = new CRC32();
        c.update(m, 2048, 28);
        for (int i = 0; i < 4; i++) m[2048 + 28 + i] = (byte) (c.getValue() >> (8 * i));
    }

    /** Пишет образ телефона: слот, misc и boot_b (с SWEETXNU после первых 4 KiB или без). */
    private static void phone(String slot, byte[] misc, boolean shim) throws Exception {
        if (PHONE.exists()) {
            Files.walk(PHONE.toPath()).sorted((x, y) -> y.compareTo(x)).forEach(p -> p.toFile().delete());
        }
        MISC.getParentFile().mkdirs();
        Files.write(new File(PHONE, "default.prop").toPath(),
                ("ro.boot.slot_suffix=" + slot + "\n").getBytes(StandardCharsets.US_ASCII));
        Files.write(MISC.toPath(), misc);
        byte[] bootB = new byte[16384];
        if (shim) System.arraycopy("SWEETXNU".getBytes(StandardCharsets.US_ASCII), 0, bootB, 6000, 8);
        Files.write(new File(MISC.getParentFile(), "boot_b").toPath(), bootB);
    }
}
